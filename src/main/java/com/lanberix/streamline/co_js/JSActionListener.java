package com.lanberix.streamline.co_js;

import org.mozilla.javascript.Function;

/**
 * Interface which provide contract between UI layer and {@code CO_Library}
 * Any UI component, initiator of the user's decision to open window/view or to start any kind of visualisation process should implement
 * {@code JSActionListener} interface.
 * Interface to perform different actions, connected/initiated by some {@code JSEnvironment}s
 * method {@code onFunctionCall()} used as an entry point for any {@code JSEnvironment} based action
 * Listener will help to initiate any UI based actions based on {@code JSEnvironment}
 * Before {@code JSActionListener} is attached to some {@code JSEnvironment} it should be able to provide <code>View/Window</code> or
 * other {@code UI} object itself so - please think about any new UI to be attached to {@code JSEnvironment} as to observable.
 */
public interface JSActionListener {

    /**
     * Default closure-callbacks
     */
    String ON_FIELD_VALUE_CHANGED = "on_field_value_changed";
    /**
     * These values are matched as plain strings in onFunctionCall and addOnChangeNativeCallback,
     * so both sides must use the same literal.
     */
    String ACTION_CALL_FUNCTION_CHANGE_VALUE = "field_change_value";

    /**
     * The main method to call different {@code JSEnvironment}'s internal native JS functions.
     * Method should call a {@code JSModel} action which can be and can NOT be related to an {@code UI} in any kind.
     * Additional parameters will help to identify the specific nature of the procedure
     *
     * @param actionName the name of the required action
     * @param args       The additional data which a specific action requires
     * @return true on any success
     */
    boolean onFunctionCall(String actionName, Object... args);

    /**
     * Method is used to provide Javascript NativeFunction holder in set and sent to {@code JSEnvironmentCore} in
     * {@link #onFunctionCall} method
     *
     * @param actionName - name of call to interest in
     * @param function   - closure to call from {@link #onFunctionCall(String, Object...)} method implementation as a listener
     */
    void addOnChangeNativeCallback(String actionName, Function function);
}
