// Stand-in for YACL's EnumControllerBuilder: one constant of an enum, shown by its toString, with
// "<" and ">" buttons that cycle through the constants in order.
package dev.isxander.yacl3.api.controller;

import java.util.List;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;

public final class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private Class<E> enumClass;

    private EnumControllerBuilder() {
    }

    /** The buttons change the option's pending value, which the screen hands them. */
    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) {
        return new EnumControllerBuilder<>();
    }

    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    @Override
    public Controller<E> build() {
        E[] values = enumClass.getEnumConstants();
        return new Controller<>(String::valueOf, List.of(
                new Controller.ValueButton<>("<", v -> values[(v.ordinal() + values.length - 1) % values.length]),
                new Controller.ValueButton<>(">", v -> values[(v.ordinal() + 1) % values.length])));
    }
}
