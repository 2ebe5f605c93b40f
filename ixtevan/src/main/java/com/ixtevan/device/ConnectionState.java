/*
 * States delivered to ConnectionListener.onStateChanged; game feedback pulses are sent only while
 * CONNECTED.
 */
package com.ixtevan.device;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
