// Stand-in for YACL's GsonConfigSerializerBuilder: builds the serializer that keeps a config object's
// @SerialEntry fields as one JSON object in a file, each field under its name, written with the Gson
// that the appended GsonBuilder steps make (type adapters and the like).
package dev.isxander.yacl3.config.v2.api.serializer;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.ConfigSerializer;
import dev.isxander.yacl3.config.v2.api.SerialEntry;

public final class GsonConfigSerializerBuilder<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("YACL");

    private final ConfigClassHandler<T> config;
    private Path path;
    private UnaryOperator<GsonBuilder> gsonBuilder = UnaryOperator.identity();

    private GsonConfigSerializerBuilder(ConfigClassHandler<T> config) {
        this.config = config;
    }

    public static <T> GsonConfigSerializerBuilder<T> create(ConfigClassHandler<T> config) {
        return new GsonConfigSerializerBuilder<>(config);
    }

    public GsonConfigSerializerBuilder<T> setPath(Path path) {
        this.path = path;
        return this;
    }

    /** Adds a step that configures the GsonBuilder, after the steps added before. */
    public GsonConfigSerializerBuilder<T> appendGsonBuilder(UnaryOperator<GsonBuilder> step) {
        UnaryOperator<GsonBuilder> before = gsonBuilder;
        gsonBuilder = b -> step.apply(before.apply(b));
        return this;
    }

    public ConfigSerializer<T> build() {
        // Starts from a GsonBuilder with only pretty printing, then runs the appended steps, so a
        // Component field needs a type adapter step of its own, whereas YACL's builder already
        // registers adapters for Component, Style and Color.
        Gson gson = gsonBuilder.apply(new GsonBuilder().setPrettyPrinting()).create();
        return new GsonConfigSerializer<>(config, path, gson);
    }

    private static final class GsonConfigSerializer<T> implements ConfigSerializer<T> {
        private final ConfigClassHandler<T> config;
        private final Path path;
        private final Gson gson;
        private final List<Field> entries = new ArrayList<>();

        GsonConfigSerializer(ConfigClassHandler<T> config, Path path, Gson gson) {
            this.config = config;
            this.path = path;
            this.gson = gson;
            for (Field field : config.configClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(SerialEntry.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    entries.add(field);
                }
            }
        }

        /** A missing file is written with the defaults; an unreadable one is left as it is. */
        @Override
        public void load(T into) {
            if (!Files.exists(path)) {
                LOGGER.info("{}: {} is missing, writing the defaults", config.id(), path);
                save(into);
                return;
            }
            JsonObject json;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | JsonParseException | IllegalStateException e) {
                LOGGER.error("{}: cannot read {} ({}), using the defaults", config.id(), path, e.getMessage());
                return;
            }
            for (Field field : entries) {
                JsonElement value = json.get(field.getName());
                if (value == null || value.isJsonNull()) continue;
                Object read = read(value, field);
                if (read == null) {
                    LOGGER.warn("{}: {} in {} is not a valid {}, keeping the default",
                            config.id(), field.getName(), path, field.getType().getSimpleName());
                    continue;
                }
                try {
                    field.set(into, read);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** The value as the field's type, or null if it does not read as one. */
        private Object read(JsonElement value, Field field) {
            try {
                return gson.fromJson(value, field.getGenericType());
            } catch (JsonParseException e) {
                return null;
            }
        }

        @Override
        public void save(T from) {
            JsonObject json = new JsonObject();
            for (Field field : entries) {
                try {
                    json.add(field.getName(), gson.toJsonTree(field.get(from), field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Path dir = path.toAbsolutePath().getParent();
                if (dir != null) Files.createDirectories(dir);
                Files.writeString(path, gson.toJson(json), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOGGER.error("{}: cannot write {}", config.id(), path, e);
            }
        }
    }
}
