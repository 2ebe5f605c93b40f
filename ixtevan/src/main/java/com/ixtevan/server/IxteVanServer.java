package com.ixtevan.server;

import net.fabricmc.api.DedicatedServerModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated-server (or multiplayer host) entry point. Ensures that the common
 * networking setup, the multiplayer relay, and the damage-transfer hook are
 * registered on the physical server side.
 */
public class IxteVanServer implements DedicatedServerModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("ixtevan");

    @Override
    public void onInitializeServer() {
        LOGGER.info("Blank DG-LAB server initializing...");
        // Goes through the idempotent ensureInit, so any other init path calling it does not
        // register listeners twice.
        ServerSideInit.ensureInit();
        LOGGER.info("Blank DG-LAB server initialized.");
    }
}
