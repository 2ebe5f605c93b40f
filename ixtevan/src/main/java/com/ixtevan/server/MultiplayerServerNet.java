/*
 * Relays mod packets between connected clients and the shared LinkManager instance. Each inbound
 * client packet is queued as a server task that forwards its fields to one LinkManager method, and
 * the join, disconnect, end-of-tick and server-stopped events feed the same instance. Outbound
 * packets go through send, with sendTo, broadcast and broadcastPlayerList built on it.
 * ServerSideInit calls register once, behind its initialized flag, because each extra call would
 * attach another set of event listeners.
 */
package com.ixtevan.server;

import com.ixtevan.network.ModPayloads;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side relay for the multiplayer pairing protocol.
 *
 * <p>Registers the C2S payload types on the listed packet receivers and wires
 * up player join/leave + server lifecycle events so the {@link LinkManager}
 * stays in sync. Outgoing S2C packets are sent through {@link #send} which
 * silently no-ops when the target client did not advertise the mod channel
 * (Fabric's {@code canSend}); callers can therefore broadcast unconditionally.
 *
 * <p>The integrated singleplayer host is treated as having the mod, so the
 * features here double as singleplayer-host multiplayer support.
 */
public final class MultiplayerServerNet {

    private MultiplayerServerNet() {
    }

    /**
     * Each receiver wraps its work in ctx.server().execute, so a packet's LinkManager call runs as
     * a queued server task rather than inside the receiver callback. The acting player always
     * comes from ctx.player(). UUIDs carried inside a payload, such as target or senderUuid, are
     * passed on as other arguments and never replace the sender.
     */
    public static void register() {
        // C2S packet handlers
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.HELLO_C2S,
                (ModPayloads.HelloC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().hello(ctx.player().getUUID(), payload.hasHardware())));

        // Carries the same hasHardware flag as the hello packet but sends it to a separate
        // LinkManager method, hardwareState.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.HARDWARE_STATE_C2S,
                (ModPayloads.HardwareStateC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().hardwareState(ctx.player().getUUID(), payload.hasHardware())));

        // Both channel strengths and the event value are forwarded as received; this method
        // applies no range check to them.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.STRENGTH_C2S,
                (ModPayloads.StrengthC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().relayStrength(
                                ctx.player().getUUID(), payload.strengthA(), payload.strengthB(), payload.event())));

        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.SET_MODE_C2S,
                (ModPayloads.SetModeC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().setMode(ctx.player().getUUID(), payload.mode())));

        // This and syncPreset pass the whole ServerPlayer, while the other receivers pass only its
        // UUID.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.REQUEST_LINK_C2S,
                (ModPayloads.RequestLinkC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().request(
                                ctx.player(), payload.target(), payload.randomPool())));

        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.RESPOND_C2S,
                (ModPayloads.RespondC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().respond(
                                ctx.player().getUUID(), payload.requestId(), payload.accept())));

        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.BREAK_LINK_C2S,
                (ModPayloads.BreakLinkC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().breakLink(ctx.player().getUUID())));

        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.BREAK_INCOMING_C2S,
                (ModPayloads.BreakIncomingC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().breakIncoming(ctx.player().getUUID())));

        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.LEAVE_RANDOM_POOL_C2S,
                (ModPayloads.LeaveRandomPoolC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().leaveRandomPool(ctx.player().getUUID())));

        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.PARTICIPATE_C2S,
                (ModPayloads.ParticipateC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().setAllowNoHardware(
                                ctx.player().getUUID(), payload.allowNoHardware())));

        // The payload field is named mode, as in SET_MODE_C2S, but this packet is routed to
        // setRule.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.SET_RULE_C2S,
                (ModPayloads.SetRuleC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().setRule(ctx.player().getUUID(), payload.mode())));

        // The preset JSON string is passed through unparsed, together with the channel mode.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.SYNC_PRESET_C2S,
                (ModPayloads.SyncPresetC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().syncPreset(
                                ctx.player(), payload.presetJson(), payload.channelMode())));

        // The responder is the connection's player, and the payload's senderUuid becomes the
        // second argument.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.Types.PRESET_SYNC_RESPONSE_C2S,
                (ModPayloads.PresetSyncResponseC2S payload, ServerPlayNetworking.Context ctx) ->
                        ctx.server().execute(() -> LinkManager.get().presetSyncResponse(
                                ctx.player().getUUID(), payload.senderUuid(), payload.accepted())));

        // Player lifecycle
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            // A player has the mod if it accepts the mod channel; the integrated
            // singleplayer host always counts as having the mod.
            boolean hasMod = ServerPlayNetworking.canSend(player, ModPayloads.Types.HELLO_C2S);
            // For example, on an integrated server a host whose channel check fails still counts
            // as having the mod when the singleplayer profile id equals the joining UUID. Other
            // players joining that world are judged by canSend alone. The null check on the
            // profile comes before id() is read.
            if (!hasMod && server.isSingleplayer() && server.getSingleplayerProfile() != null
                    && server.getSingleplayerProfile().id().equals(player.getUUID())) {
                hasMod = true;
            }
            // LinkManager receives the player together with the computed flag, so it does not run
            // the channel check itself.
            LinkManager.get().onPlayerJoin(player, hasMod);
        });
        // Only the UUID is forwarded, because the player is leaving.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LinkManager.get().onPlayerLeave(handler.getPlayer().getUUID()));

        // Server tick and shutdown
        ServerTickEvents.END_SERVER_TICK.register(server -> LinkManager.get().tick());
        // Registered for after the server has stopped, so the reset happens before any later
        // server in the same process starts using the instance.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LinkManager.get().reset());
    }

    /** Send a custom packet to a player only if they advertised the mod channel. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // A null player returns quietly, so callers such as sendTo and broadcast need no check of
        // their own.
        if (player == null) return;
        // The check is made per payload type, so a client is skipped when it has not registered
        // this particular type, even if it accepts others.
        if (!ServerPlayNetworking.canSend(player, payload.type())) {
            return;
        }
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendTo(UUID uuid, CustomPacketPayload payload) {
        // An unknown or offline UUID makes findPlayer return null, and then nothing is sent.
        ServerPlayer p = LinkManager.get().findPlayer(uuid);
        if (p != null) send(p, payload);
    }

    public static void broadcast(MinecraftServer server, CustomPacketPayload payload) {
        if (server == null) return;
        // Each online player passes through send's own channel check, so clients without the mod
        // are skipped while the others still receive the packet.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) send(p, payload);
    }

    public static void broadcastPlayerList(MinecraftServer server) {
        // The list is rebuilt from LinkManager on every call and sent to every online player who
        // accepts the type.
        broadcast(server, new ModPayloads.PlayerListS2C(LinkManager.get().buildPlayerList()));
    }
}
