// Stand-in for Fabric API's AttackBlockCallback: called when the player starts breaking a block;
// the first result other than PASS wins. Level, hand, position and face are passed as the game has them.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = Event.create(list -> (player, level, hand, pos, direction) -> {
        for (AttackBlockCallback l : list) {
            InteractionResult result = l.interact(player, level, hand, pos, direction);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Object level, Object hand, Object pos, Object direction);
}
