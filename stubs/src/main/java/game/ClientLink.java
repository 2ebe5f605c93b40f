// Part of the game stand-in: the client end of a connection to a server. It offers the channels
// this side registered, receives payloads, chat, the tab list and a kick, and fires the client's
// join and disconnect events on the client thread.
package game;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientLink {
    private static volatile ClientLink current;

    private final Link link;
    private final Set<String> serverChannels;
    private volatile List<PlayerInfo> players = List.of();

    private ClientLink(Link link, Set<String> serverChannels) {
        this.link = link;
        this.serverChannels = serverChannels;
    }

    public static ClientLink current() {
        return current;
    }

    /** Joins the server as the named player; the join event runs on the client thread. */
    public static ClientLink connect(String host, int port, String name) throws IOException {
        Link link = new Link(new Socket(host, port));
        List<String> hello = new ArrayList<>();
        hello.add(name);
        hello.addAll(PayloadTypeRegistry.channels());
        link.send("hello", hello, new byte[0]);
        Link.Message welcome = link.read();
        if (welcome == null) throw new IOException("server closed the connection");
        ClientLink client = new ClientLink(link, new HashSet<>(welcome.fields()));
        current = client;
        Minecraft mc = Minecraft.getInstance();
        // The join event gets this link as its handler and null as its packet sender, whereas
        // Fabric passes the connection's packet listener and a working sender.
        mc.execute(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client, null, mc));
        Thread reader = new Thread(client::readLoop, "Client-Connection");
        reader.setDaemon(true);
        reader.start();
        return client;
    }

    public boolean canSend(String channel) {
        return serverChannels.contains(channel);
    }

    public void send(CustomPacketPayload payload) {
        link.sendPayload(payload, PayloadTypeRegistry.playC2S().codec(payload.type().id().toString()));
    }

    public List<PlayerInfo> players() {
        return players;
    }

    public void disconnect() {
        link.close();
    }

    private void readLoop() {
        Minecraft mc = Minecraft.getInstance();
        Link.Message m;
        while ((m = link.read()) != null) {
            switch (m.kind()) {
                case "payload" -> {
                    var codec = PayloadTypeRegistry.playS2C().codec(m.fields().get(0));
                    if (codec != null) ClientPlayNetworking.receive((CustomPacketPayload) Link.decode(codec, m.bytes()));
                }
                case "chat" -> {
                    String text = m.fields().get(0);
                    mc.execute(() -> mc.player.sendSystemMessage(Component.literal(text)));
                }
                case "players" -> {
                    List<PlayerInfo> list = new ArrayList<>();
                    for (int i = 0; i + 1 < m.fields().size(); i += 2) {
                        list.add(new PlayerInfo(new GameProfile(UUID.fromString(m.fields().get(i)), m.fields().get(i + 1))));
                    }
                    players = list;
                }
                // A kick only prints its reason, whereas the game would also show a disconnected
                // screen; the session here ends only when the server closes the socket.
                case "disconnect" -> System.out.println("[disconnected] " + m.fields().get(0));
                default -> { }
            }
        }
        mc.execute(() -> {
            if (current == this) current = null;
            System.out.println("[game] left the server");
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, mc);
        });
    }
}
