// Stand-in for YACL's TickBoxControllerBuilder: a boolean, shown as 开/关, with a button that toggles it.
package dev.isxander.yacl3.api.controller;

import java.util.List;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {

    private TickBoxControllerBuilder() {
    }

    /** The button changes the option's pending value, which the screen hands it. */
    public static TickBoxControllerBuilder create(Option<Boolean> option) {
        return new TickBoxControllerBuilder();
    }

    @Override
    public Controller<Boolean> build() {
        return new Controller<>(v -> v ? "开" : "关", List.of(new Controller.ValueButton<>("切换", v -> !v)));
    }
}
