// Stand-in for YACL's ConfigCategory: one tab of the config screen, holding options, button options
// and option groups in the order they were added.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class ConfigCategory {
    private final Component name;
    private final List<Object> entries;

    private ConfigCategory(Component name, List<Object> entries) {
        this.name = name;
        this.entries = List.copyOf(entries);
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component name() {
        return name;
    }

    /** Each entry is an {@link Option}, a {@link ButtonOption} or an {@link OptionGroup}. */
    public List<Object> entries() {
        return entries;
    }

    /** The options of the category, those in its groups included. */
    public List<Option<?>> options() {
        List<Option<?>> options = new ArrayList<>();
        for (Object entry : entries) {
            if (entry instanceof Option<?> option) options.add(option);
            else if (entry instanceof OptionGroup group) options.addAll(group.options());
        }
        return options;
    }

    public static final class Builder {
        private Component name;
        private final List<Object> entries = new ArrayList<>();

        private Builder() {
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder option(Option<?> option) {
            entries.add(option);
            return this;
        }

        public Builder option(ButtonOption option) {
            entries.add(option);
            return this;
        }

        public Builder group(OptionGroup group) {
            entries.add(group);
            return this;
        }

        public ConfigCategory build() {
            return new ConfigCategory(name, entries);
        }
    }
}
