// Stand-in for YACL's IntegerSliderControllerBuilder: an integer in a range, shown as a number, with
// "-" and "+" buttons that step it by the step and keep it within the range.
package dev.isxander.yacl3.api.controller;

import java.util.List;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    private int min;
    private int max;
    private int step;

    private IntegerSliderControllerBuilder() {
    }

    /** The buttons change the option's pending value, which the screen hands them. */
    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        return new IntegerSliderControllerBuilder();
    }

    public IntegerSliderControllerBuilder range(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(int step) {
        this.step = step;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        int lo = min;
        int hi = max;
        int by = step;
        return new Controller<>(String::valueOf, List.of(
                new Controller.ValueButton<>("-", v -> Math.max(lo, Math.min(hi, v - by))),
                new Controller.ValueButton<>("+", v -> Math.max(lo, Math.min(hi, v + by)))));
    }
}
