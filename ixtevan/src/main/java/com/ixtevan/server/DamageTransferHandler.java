/*
 * Adds one listener to Fabric's allow-damage event through the static register call; the listener
 * ignores the entity, source and amount it receives.
 */
package com.ixtevan.server;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Registers a pass-through {@code ServerLivingEntityEvents.ALLOW_DAMAGE}
 * listener that never cancels damage.
 */
public final class DamageTransferHandler {

    private DamageTransferHandler() {
    }

    public static void register() {
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(DamageTransferHandler::onAllowDamage);
    }

    /**
     * Fabric cancels damage when any listener returns false, so returning true here leaves that
     * decision to other listeners.
     */
    private static boolean onAllowDamage(LivingEntity entity, DamageSource source, float amount) {
        return true;
    }
}
