/*
 * Calls the mod's attack hook each time the client game mode finishes processing a player attack,
 * so the event handler learns of attacks without any other changes to the game code.
 */
package com.ixtevan.mixin;

import com.ixtevan.event.GameEventHandler;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 监听玩家攻击事件
 * 通过注入 MultiPlayerGameMode.attack 来检测攻击行为
 */
@Mixin(MultiPlayerGameMode.class)
public class MinecraftAttackMixin {

    /**
     * Injecting at RETURN runs the hook after attack's body completes on each normal return; the
     * player and target it receives are not passed on.
     */
    @Inject(method = "attack", at = @At("RETURN"))
    private void ixtevan$onAttack(Player player, Entity target, CallbackInfo ci) {
        GameEventHandler.onPlayerAttack();
    }
}
