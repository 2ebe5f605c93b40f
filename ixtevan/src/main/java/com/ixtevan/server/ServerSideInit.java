package com.ixtevan.server;

import com.ixtevan.network.ModNetworking;

/**
 * Server/multiplayer-host init: registers the networking channels, the relay
 * that lets two clients pair their DG-LAB hardware through the host, and the
 * damage hook.
 */
public final class ServerSideInit {

    private static boolean initialized = false;

    private ServerSideInit() {
    }

    public static synchronized void ensureInit() {
        if (initialized) {
            return;
        }
        // Set before the registrations, so a failure partway through is not retried on a later
        // call.
        initialized = true;

        // Comes before the receivers, because Fabric needs payload types registered first.
        ModNetworking.init();
        MultiplayerServerNet.register();
        DamageTransferHandler.register();
    }
}
