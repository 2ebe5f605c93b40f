// Stand-in for Minecraft's ServerPlayer: a player as the server has it, with its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final ServerLevel level;

    public ServerPlayer(GameProfile profile, ServerLevel level, ServerGamePacketListenerImpl connection) {
        super(profile);
        this.level = level;
        this.connection = connection;
    }

    public ServerLevel level() {
        return level;
    }

    /** The message goes to the player's client chat. */
    @Override
    public void sendSystemMessage(Component message) {
        connection.link().send("chat", message.getString());
    }
}
