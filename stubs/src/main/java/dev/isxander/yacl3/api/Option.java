// Stand-in for YACL's Option: one setting on the config screen. It keeps a pending value, read from
// its binding when built, that the screen's buttons and requestSet change; each change is told to the
// event listeners. The screen's Save applies the pending value through the binding's setter.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import net.minecraft.network.chat.Component;

public final class Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final Controller<T> controller;
    private final List<OptionEventListener<T>> listeners = new ArrayList<>();
    private T pendingValue;
    private boolean available = true;

    private Option(Builder<T> builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.getter = builder.getter;
        this.setter = builder.setter;
        this.pendingValue = getter.get();
        this.controller = builder.controller.apply(this).build();
    }

    public static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    public Component name() {
        return name;
    }

    public Controller<T> controller() {
        return controller;
    }

    public T pendingValue() {
        return pendingValue;
    }

    /** Sets the pending value; if it changed, each listener hears STATE_CHANGE. */
    public void requestSet(T value) {
        if (Objects.equals(value, pendingValue)) return;
        pendingValue = value;
        for (OptionEventListener<T> listener : List.copyOf(listeners)) {
            listener.onEvent(this, OptionEventListener.Event.STATE_CHANGE);
        }
    }

    public void addEventListener(OptionEventListener<T> listener) {
        listeners.add(listener);
    }

    /** Whether the screen lets the user change the option. */
    public boolean available() {
        return available;
    }

    public void setAvailable(boolean available) {
        // Tells no listener here, unlike YACL, which sends listeners an availability event.
        this.available = available;
    }

    /** Gives the pending value to the binding's setter if it differs from the bound value. */
    public void applyValue() {
        // Returns nothing here; YACL's applyValue returns whether it changed the value.
        if (!Objects.equals(pendingValue, getter.get())) setter.accept(pendingValue);
    }

    public static final class Builder<T> {
        private Component name;
        private OptionDescription description;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;

        private Builder() {
        }

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        /** The default is what YACL offers to reset to; this stand-in's screen has no reset button. */
        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Option<T> build() {
            return new Option<>(this);
        }
    }
}
