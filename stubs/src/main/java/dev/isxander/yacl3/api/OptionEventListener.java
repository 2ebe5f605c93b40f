// Stand-in for YACL's OptionEventListener: told of each change of an option's pending value.
package dev.isxander.yacl3.api;

@FunctionalInterface
public interface OptionEventListener<T> {
    void onEvent(Option<T> option, Event event);

    /**
     * Only STATE_CHANGE here; YACL's Event has more constants.
     */
    enum Event {
        /** The pending value changed. */
        STATE_CHANGE
    }
}
