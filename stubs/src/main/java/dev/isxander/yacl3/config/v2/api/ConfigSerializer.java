// Stand-in for YACL's ConfigSerializer: reads and writes the @SerialEntry fields of a config object.
package dev.isxander.yacl3.config.v2.api;

public interface ConfigSerializer<T> {
    /** Fills {@code into} (the config object, reset to the defaults) from the stored config. */
    void load(T into);

    /** Stores the @SerialEntry fields of {@code from}. */
    void save(T from);
}
