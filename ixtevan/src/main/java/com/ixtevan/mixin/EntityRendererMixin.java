/*
 * Adds the device-status glyph to the name tag of any entity that is a Player, when
 * showNametagCoyoteIcon is enabled. Other entities, and a null vanilla tag, keep the vanilla
 * result.
 */
package com.ixtevan.mixin;

import com.ixtevan.client.CoyoteBadge;
import com.ixtevan.config.IxteVanConfig;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 给所有玩家 nametag 前加一个郊狼设备状态图标。 */
@Mixin(EntityRenderer.class)
public class EntityRendererMixin {

    /**
     * This runs at RETURN, so it wraps whatever tag vanilla computed. cancellable must be true for
     * setReturnValue to be allowed.
     */
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true)
    private void ixtevan$coyoteIcon(Entity entity, CallbackInfoReturnable<Component> cir) {
        if (!IxteVanConfig.INSTANCE.showNametagCoyoteIcon) return;
        if (entity instanceof Player player) {
            Component decorated = CoyoteBadge.decorate(cir.getReturnValue(), player.getUUID());
            // decorate returns null only when vanilla returned null. Leaving that null in place
            // keeps an absent tag absent.
            if (decorated != null) cir.setReturnValue(decorated);
        }
    }
}
