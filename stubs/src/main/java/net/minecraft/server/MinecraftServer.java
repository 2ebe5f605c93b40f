// Stand-in for Minecraft's server (dedicated, or the integrated server of a client's world): it
// listens on loopback, lets players join and leave, runs a 20-tick-a-second server thread, and
// passes payloads between the players' clients and the mod's receivers.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import game.Link;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final GameProfile singleplayerProfile;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel level = new ServerLevel(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerSocket socket;
    private volatile boolean running;

    /** A dedicated server when the profile is null; else the integrated server that player owns (and is OP on). */
    public MinecraftServer(GameProfile singleplayerProfile) {
        this.singleplayerProfile = singleplayerProfile;
        if (singleplayerProfile != null) playerList.op(new NameAndId(singleplayerProfile));
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isSingleplayer() {
        return singleplayerProfile != null;
    }

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and starts the server thread; returns the port. */
    public int start(int port) throws IOException {
        // Binds only to loopback; a Minecraft server listens on its configured address, all
        // interfaces by default.
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        running = true;
        Thread accept = new Thread(this::acceptLoop, "Server-Accept");
        accept.setDaemon(true);
        accept.start();
        Thread thread = new Thread(this::tickLoop, "Server thread");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    private void tickLoop() {
        while (running) {
            long start = System.currentTimeMillis();
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
            // Only END_SERVER_TICK fires here; with Fabric on a real server START_SERVER_TICK also
            // fires at the start of each tick.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "Server-Connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client: hello (name and channels) and welcome, then its messages until it leaves. */
    private void serve(Socket s) {
        Link link;
        try {
            link = new Link(s);
        } catch (IOException e) {
            return;
        }
        Link.Message hello = link.read();
        if (hello == null || !hello.kind().equals("hello")) {
            link.close();
            return;
        }
        String name = hello.fields().get(0);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(link,
                new HashSet<>(hello.fields().subList(1, hello.fields().size())));
        // Every player gets the offline id made from its name; a Minecraft server in online mode
        // uses the authenticated account id instead.
        ServerPlayer player = new ServerPlayer(new GameProfile(offlineId(name), name), level, handler);
        handler.setPlayer(player);
        link.send("welcome", new ArrayList<>(PayloadTypeRegistry.channels()), new byte[0]);
        execute(() -> {
            playerList.getPlayers().add(player);
            System.out.println("[server] " + name + " joined the game");
            broadcastPlayers();
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, this);
        });
        Link.Message m;
        while ((m = link.read()) != null) {
            if (!m.kind().equals("payload")) continue;
            var codec = PayloadTypeRegistry.playC2S().codec(m.fields().get(0));
            if (codec != null) ServerPlayNetworking.receive(player, (CustomPacketPayload) Link.decode(codec, m.bytes()));
        }
        execute(() -> {
            playerList.getPlayers().remove(player);
            System.out.println("[server] " + name + " left the game");
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
            broadcastPlayers();
        });
    }

    /** The tab list: every client gets the id and name of each player online. */
    private void broadcastPlayers() {
        List<String> fields = new ArrayList<>();
        for (ServerPlayer p : playerList.getPlayers()) {
            fields.add(p.getUUID().toString());
            fields.add(p.getGameProfile().name());
        }
        for (ServerPlayer p : playerList.getPlayers()) p.connection.link().send("players", fields, new byte[0]);
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (ServerPlayer p : playerList.getPlayers()) p.connection.link().close();
        // Only SERVER_STOPPED fires here, and nothing is saved; with Fabric on a real server
        // SERVER_STOPPING fires first.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
