package com.ixtevan.device;

/**
 * DG-LAB connection state change listener interface.
 */
public interface ConnectionListener {
    void onStateChanged(ConnectionState newState);

    void onStrengthChanged(int strengthA, int strengthB);

    /**
     * This does nothing by default, so implementers override it only when they need the id.
     */
    default void onClientIdReceived(String clientId) {
    }
}
