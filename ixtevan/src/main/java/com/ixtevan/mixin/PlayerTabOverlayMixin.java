/*
 * Adds the same device-status glyph to each tab-list name when showTablistCoyoteIcon is enabled,
 * by wrapping the return value of getNameForDisplay.
 */
package com.ixtevan.mixin;

import com.ixtevan.client.CoyoteBadge;
import com.ixtevan.config.IxteVanConfig;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 给 Tab 列表中的每个玩家名前加一个郊狼设备状态图标。 */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void ixtevan$coyoteIcon(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        if (!IxteVanConfig.INSTANCE.showTablistCoyoteIcon) return;
        if (info == null) return;
        // The profile id is the key that CoyoteBadge matches against the local player and the
        // server's player list.
        Component decorated = CoyoteBadge.decorate(cir.getReturnValue(), info.getProfile().id());
        if (decorated != null) cir.setReturnValue(decorated);
    }
}
