// Stand-in for YACL's Controller: how the config screen shows an option's value and the buttons
// that change it (each button computes the new value from the current pending one).
package dev.isxander.yacl3.api;

import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public record Controller<T>(Function<T, String> formatter, List<ValueButton<T>> buttons) {

    /**
     * A String here; YACL's formatValue gives a Component.
     */
    public String formatValue(T value) {
        return formatter.apply(value);
    }

    public record ValueButton<T>(String label, UnaryOperator<T> change) {
    }
}
