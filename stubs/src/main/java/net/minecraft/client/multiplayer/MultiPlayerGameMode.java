// Stand-in for Minecraft's MultiPlayerGameMode: the local player's attacks (mixins applied).
package net.minecraft.client.multiplayer;

import game.Mixins;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    public void attack(Player player, Entity target) {
        Mixins.onReturnVoid(this, "attack", player, target);
    }
}
