// Stand-in for YACL's FloatSliderControllerBuilder: a float in a range, shown with as many decimals
// as the step has, with "-" and "+" buttons that move it to the neighbouring step (min + n * step)
// within the range.
package dev.isxander.yacl3.api.controller;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class FloatSliderControllerBuilder implements ControllerBuilder<Float> {
    private float min;
    private float max;
    private float step;

    private FloatSliderControllerBuilder() {
    }

    /** The buttons change the option's pending value, which the screen hands them. */
    public static FloatSliderControllerBuilder create(Option<Float> option) {
        return new FloatSliderControllerBuilder();
    }

    public FloatSliderControllerBuilder range(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public FloatSliderControllerBuilder step(float step) {
        this.step = step;
        return this;
    }

    @Override
    public Controller<Float> build() {
        BigDecimal lo = new BigDecimal(Float.toString(min));
        BigDecimal by = new BigDecimal(Float.toString(step));
        long last = Math.round((max - min) / step);
        int decimals = Math.max(0, by.stripTrailingZeros().scale());
        return new Controller<>(
                v -> new BigDecimal(Float.toString(v)).setScale(decimals, RoundingMode.HALF_UP).toPlainString(),
                List.of(new Controller.ValueButton<>("-", v -> stepped(v, -1, lo, by, last)),
                        new Controller.ValueButton<>("+", v -> stepped(v, 1, lo, by, last))));
    }

    private float stepped(float value, int direction, BigDecimal lo, BigDecimal by, long last) {
        long index = Math.round((value - min) / step) + direction;
        index = Math.max(0, Math.min(last, index));
        return lo.add(by.multiply(BigDecimal.valueOf(index))).floatValue();
    }
}
