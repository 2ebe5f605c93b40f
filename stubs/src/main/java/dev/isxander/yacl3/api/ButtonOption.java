// Stand-in for YACL's ButtonOption: a button on the config screen that runs its action.
package dev.isxander.yacl3.api;

import java.util.function.BiConsumer;

import dev.isxander.yacl3.gui.YACLScreen;
import net.minecraft.network.chat.Component;

/**
 * Holds a button's name, description and action; the description has no getter here, while YACL's
 * ButtonOption exposes it.
 */
public final class ButtonOption {
    private final Component name;
    private final OptionDescription description;
    private final BiConsumer<YACLScreen, ButtonOption> action;

    private ButtonOption(Component name, OptionDescription description, BiConsumer<YACLScreen, ButtonOption> action) {
        this.name = name;
        this.description = description;
        this.action = action;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component name() {
        return name;
    }

    public BiConsumer<YACLScreen, ButtonOption> action() {
        return action;
    }

    public static final class Builder {
        private Component name;
        private OptionDescription description;
        private BiConsumer<YACLScreen, ButtonOption> action;

        private Builder() {
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) {
            this.action = action;
            return this;
        }

        public ButtonOption build() {
            return new ButtonOption(name, description, action);
        }
    }
}
