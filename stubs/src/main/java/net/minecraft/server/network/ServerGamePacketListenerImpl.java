// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's connection,
// with the channels that player's client offered.
package net.minecraft.server.network;

import java.util.Set;

import game.Link;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Link link;
    private final Set<String> clientChannels;
    private ServerPlayer player;

    public ServerGamePacketListenerImpl(Link link, Set<String> clientChannels) {
        this.link = link;
        this.clientChannels = clientChannels;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Link link() {
        return link;
    }

    public boolean canSend(String channel) {
        return clientChannels.contains(channel);
    }

    public void send(CustomPacketPayload payload) {
        link.sendPayload(payload, PayloadTypeRegistry.playS2C().codec(payload.type().id().toString()));
    }

    public void disconnect(Component reason) {
        link.send("disconnect", reason.getString());
        link.close();
    }
}
