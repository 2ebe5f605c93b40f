// Stand-in for YACL's ConfigClassHandler: holds the object of a config class and its defaults, and
// loads and saves the object's @SerialEntry fields through its serializer.
package dev.isxander.yacl3.config.v2.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class ConfigClassHandler<T> {
    private final Class<T> configClass;
    private final Identifier id;
    private final T defaults;
    private final ConfigSerializer<T> serializer;
    private final T instance;

    private ConfigClassHandler(Class<T> configClass, Identifier id,
                               Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer) {
        this.configClass = configClass;
        this.id = id;
        this.defaults = newInstance();
        this.instance = newInstance();
        this.serializer = serializer.apply(this);
    }

    public static <T> Builder<T> createBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public Class<T> configClass() {
        return configClass;
    }

    public Identifier id() {
        return id;
    }

    /** The current config object; {@link #load()} refills it, so what is bound to it stays bound. */
    public T instance() {
        return instance;
    }

    /** An object holding the class's default values. */
    public T defaults() {
        return defaults;
    }

    /** Reads the stored config into the current object, defaults where it or a value is missing. */
    public void load() {
        T fresh = newInstance();
        for (Field field : configClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                field.set(instance, field.get(fresh));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        serializer.load(instance);
    }

    public void save() {
        serializer.save(instance);
    }

    private T newInstance() {
        try {
            return configClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(id + ": cannot create " + configClass.getName(), e);
        }
    }

    public static final class Builder<T> {
        private final Class<T> configClass;
        private Identifier id;
        private Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer;

        private Builder(Class<T> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> id(Identifier id) {
            this.id = id;
            return this;
        }

        public Builder<T> serializer(Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer) {
            this.serializer = serializer;
            return this;
        }

        public ConfigClassHandler<T> build() {
            return new ConfigClassHandler<>(configClass, id, serializer);
        }
    }
}
