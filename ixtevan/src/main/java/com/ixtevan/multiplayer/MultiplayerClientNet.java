/*
 * Client-side networking for the damage-link multiplayer feature. Calling register installs
 * receivers for server-to-client payloads, and each receiver hands its work to the client thread,
 * where it updates the shared LinkClientState singleton, opens a screen or prints a chat message.
 * The send helpers wrap config and device values into client-to-server payloads. Joining a server
 * resets link state and the notification caches, records the local player's UUID and sends hello,
 * rule and mode. Disconnecting resets the same state. Incoming partner strength is filtered for
 * duplicates and throttled before any chat notice.
 */
package com.ixtevan.multiplayer;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.StrengthPreset;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler;
import com.ixtevan.network.ModPayloads;
import com.ixtevan.screen.LinkRequestScreen;
import com.ixtevan.screen.PresetSyncScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MultiplayerClientNet {
    /**
     * The last event sequence number notified per source player, so a repeated seq from the same
     * source is shown once; it is cleared on join and disconnect.
     */
    private static final Map<UUID, Long> lastSeqBySource = new HashMap<>();
    /**
     * The wall-clock time in milliseconds of the last continuous-damage notice shown per source
     * player.
     */
    private static final Map<UUID, Long> lastContinuousNotifyTime = new HashMap<>();
    private static final long CONTINUOUS_NOTIFY_INTERVAL_MS = 2000;

    /**
     * Null means the policy has not been sent since the last reset, so the next tick sends it even
     * if the value is unchanged.
     */
    private static Boolean lastAllowNoHardware = null;

    private MultiplayerClientNet(){}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.PLAYER_LIST_S2C, (payload, ctx) -> ctx.client().execute(
                () -> LinkClientState.get().setPlayers(payload.players())
        ));
        // Payload values are copied into locals first. The state change and screen work then run
        // inside execute on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.LINK_REQUEST_S2C, (payload, ctx) -> {
            final long requestId = payload.requestId();
            final String fromName = payload.fromName();
            final boolean randomPool = payload.randomPool();
            ctx.client().execute(() -> {
                // The request is always queued. A screen opens only when no LinkRequestScreen is
                // showing, so a request that arrives while one is open waits in the queue. The
                // current screen becomes the fallback to return to.
                LinkClientState.get().enqueuePendingRequest(requestId, fromName, randomPool);
                Minecraft client = ctx.client();
                if (!(com.ixtevan.compat.CompatHelper.getCurrentScreen(client) instanceof LinkRequestScreen)) {
                    showNextLinkRequest(client, com.ixtevan.compat.CompatHelper.getCurrentScreen(client));
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.LINK_RESULT_S2C, (payload, ctx) -> ctx.client().execute(() -> {
            String targetName = payload.targetName();
            boolean accepted = payload.accepted();
            String msg = accepted
                    ? ("§a" + targetName + " 接受了你的伤害互换请求。")
                    : ("§c" + targetName + " 拒绝了你的伤害互换请求。");
            // The player can be null, for example while no world is loaded; the notice is then
            // dropped.
            if (ctx.client().player != null) {
                ctx.client().player.sendSystemMessage(Component.literal(msg));
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.LINK_STATUS_S2C, (payload, ctx) -> {
            final UUID partnerUuid = payload.partnerUuid();
            final String partnerName = payload.partnerName();
            final boolean linked = payload.linked();
            ctx.client().execute(() -> {
                LinkClientState st = LinkClientState.get();
                if (linked) st.onBound(partnerUuid, partnerName);
                else st.onUnbound();
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.MODE_S2C, (payload, ctx) -> ctx.client().execute(
                () -> LinkClientState.get().setLinkMode(payload.mode())
        ));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.RANDOM_POOL_S2C, (payload, ctx) -> ctx.client().execute(
                () -> LinkClientState.get().setRandomPool(payload.members())
        ));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.CHAIN_S2C, (payload, ctx) -> ctx.client().execute(
                () -> LinkClientState.get().setChain(payload.hasUp(), payload.upUuid(), payload.upName(), payload.hasDown(), payload.downUuid(), payload.downName())
        ));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.TOPOLOGY_S2C, (payload, ctx) -> ctx.client().execute(
                () -> LinkClientState.get().setTopology(payload.edges())
        ));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.PARTNER_STRENGTH_S2C, (payload, ctx) -> {
            int sA = payload.strengthA();
            int sB = payload.strengthB();
            UUID sourceUuid = payload.sourceUuid();
            String sourceName = payload.sourceName();
            final int durationMs = payload.event().durationMs();
            final long eventSeq = payload.event().eventSeq();
            final boolean continuous = payload.event().continuous();
            ctx.client().execute(() -> {
                // The steps run in order: store the received values, pass them to
                // GameEventHandler, then decide whether to show a chat notice.
                LinkClientState.get().setReceivedStrength(sA, sB, sourceUuid, sourceName);

                GameEventHandler.onPartnerStrength(sA, sB);

                notifyIncomingStrength(ctx.client(), sA, sB, sourceUuid, sourceName, durationMs, eventSeq, continuous);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.TOAST_S2C, (payload, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().player != null) {
                ctx.client().player.sendSystemMessage(Component.literal("§e" + payload.message()));
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.PRESET_SYNC_S2C, (payload, ctx) -> {
            final String fromName = payload.fromName();
            final UUID fromUuid = payload.fromUuid();
            final String presetJson = payload.presetJson();
            final String channelMode = payload.channelMode();
            ctx.client().execute(() -> {
                // Whatever screen is open becomes the parent of the sync prompt.
                Screen parent = com.ixtevan.compat.CompatHelper.getCurrentScreen(ctx.client());
                com.ixtevan.compat.CompatHelper.setScreen(ctx.client(), new PresetSyncScreen(parent, fromName, fromUuid, presetJson, channelMode));
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.PRESET_SYNC_RESULT_S2C, (payload, ctx) -> ctx.client().execute(() -> {
            LinkClientState st = LinkClientState.get();
            // The result is recorded even when there is no player. The message lists every
            // accepted and rejected name gathered since sendSyncPreset last cleared them, not only
            // this response.
            st.addPresetResult(payload.responderName(), payload.accepted());
            if (ctx.client().player == null) return;
            java.util.List<String> acc = st.getPresetAccepted();
            java.util.List<String> rej = st.getPresetRejected();
            StringBuilder sb = new StringBuilder("§6[全局预设同步] 结果反馈：");
            if (!acc.isEmpty()) sb.append("\n§a接受：§f" ).append(String.join("、", acc));
            if (!rej.isEmpty()) sb.append("\n§c拒绝：§f" ).append(String.join("、", rej));
            if (acc.isEmpty() && rej.isEmpty()) sb.append("§7暂无");
            ctx.client().player.sendSystemMessage(Component.literal(sb.toString()));
        }));
        ClientPlayNetworking.registerGlobalReceiver(ModPayloads.Types.ENTRY_CHECK_S2C, (payload, ctx) ->{

        });
        // The state is reset before setSelf, so the new UUID is not wiped, and before sendHello,
        // so the server's replies land in fresh state.
        ClientPlayConnectionEvents.JOIN.register((h, s, client) -> {
            LinkClientState.get().reset();
            resetNotifyState();
            if (client.player != null) LinkClientState.get().setSelf(client.player.getUUID());
            sendHello();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> {
            LinkClientState.get().reset();
            resetNotifyState();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // This runs every client tick, but syncNoHardwarePolicy only sends when the config
            // value changes.
            syncNoHardwarePolicy();
        });
    }


    /**
     * Sends the participate flag only on the first tick with a player after a reset, or when the
     * config value flips. For example, after joining with true it sends once, later ticks with
     * true send nothing, and switching to false sends again.
     */
    private static void syncNoHardwarePolicy() {
        Minecraft client = Minecraft.getInstance();
        // With no player, nothing is sent and lastAllowNoHardware stays unchanged, so a pending
        // first send waits until a player exists.
        if (client == null || client.player == null) return;

        boolean allowNoHardware = IxteVanConfig.INSTANCE.allowNoHardwareControl;

        if (lastAllowNoHardware != null && lastAllowNoHardware == allowNoHardware) {
            return;
        }

        lastAllowNoHardware = allowNoHardware;
        sendParticipate(allowNoHardware);
    }

    /**
     * Sends three payloads in a fixed order: hardware presence from DeviceManager, then the join
     * rule, then the link mode.
     */
    public static void sendHello() {
        boolean hasHardware = DeviceManager.getInstance().isConnected();
        sendC2S(new ModPayloads.HelloC2S(hasHardware));
        sendRule();
        sendMode();
    }
    public static void sendRule() {
        sendC2S(new ModPayloads.SetRuleC2S(IxteVanConfig.INSTANCE.allowUnextendedJoin));
    }
    public static void sendMode() {
        sendC2S(new ModPayloads.SetModeC2S(IxteVanConfig.INSTANCE.linkMode));
    }
    public static void sendStrength(int strengthA, int strengthB, int durationMs, long eventSeq, boolean continuous) {
        sendC2S(new ModPayloads.StrengthC2S(strengthA, strengthB, new ModPayloads.DamageEventInfo(durationMs, eventSeq, continuous)));
    }
    public static void sendHardwareState(boolean hasHardware) {
        sendC2S(new ModPayloads.HardwareStateC2S(hasHardware));
    }
    public static void sendParticipate(boolean allowNoHardware) {
        sendC2S(new ModPayloads.ParticipateC2S(allowNoHardware));
    }
    public static void sendRequestLink(UUID target, boolean randomPool) {
        sendC2S(new ModPayloads.RequestLinkC2S(target, randomPool));
    }
    public static void sendRespond(long requestId, boolean accept) {
        sendC2S(new ModPayloads.RespondC2S(requestId, accept));
    }
    public static void sendBreakLink() {
        sendC2S(new ModPayloads.BreakLinkC2S());
    }

    public static void sendBreakIncoming() {
        sendC2S(new ModPayloads.BreakIncomingC2S());
    }
    public static void sendLeaveRandomPool() {
        sendC2S(new ModPayloads.LeaveRandomPoolC2S());
    }

    /**
     * Clearing the old results first means later feedback messages only list responses to this
     * sync. The preset is built from config using maxStrength and sent as JSON together with the
     * channel mode enum name.
     */
    public static void sendSyncPreset() {
        LinkClientState.get().clearPresetResults();
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        StrengthPreset preset = StrengthPreset.createFromConfig("全局同步", cfg.maxStrength);
        sendC2S(new ModPayloads.SyncPresetC2S(preset.exportJson(), cfg.channelMode.name()));
    }
    public static void sendPresetSyncResponse(UUID senderUuid, boolean accepted) {
        sendC2S(new ModPayloads.PresetSyncResponseC2S(senderUuid, accepted));
    }

    private static void sendC2S(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // If the server has not registered this payload type, the payload is silently dropped
        // instead of sent.
        if (ClientPlayNetworking.canSend(payload.type())) {
            ClientPlayNetworking.send(payload);
        }
    }

    private static void resetNotifyState() {
        lastSeqBySource.clear();
        lastContinuousNotifyTime.clear();
        // Resetting to null forces the participate policy to be sent again on the first tick after
        // the next join.
        lastAllowNoHardware = null;
    }

    /**
     * Checks run in this order: config and player, negative seq, zero strength, per-source
     * duplicate seq, then the continuous-damage throttle. Any failed check returns without a
     * message.
     */
    private static void notifyIncomingStrength(Minecraft client,
                                               int strengthA,
                                               int strengthB,
                                               UUID sourceUuid,
                                               String sourceName,
                                               int durationMs,
                                               long eventSeq,
                                               boolean continuous) {
        if (!IxteVanConfig.INSTANCE.notifyIncomingStrength || client.player == null) {
            return;
        }

        // 序号为负时不提示，也不记入去重缓存。
        if (eventSeq < 0) {
            return;
        }

        // 两个通道强度都不大于0就不提示
        if (strengthA <= 0 && strengthB <= 0) {
            return;
        }

        // 同一来源的同一 seq 只提示一次
        Long prev = sourceUuid == null ? null : lastSeqBySource.get(sourceUuid);
        if (prev != null && prev == eventSeq) {
            return;
        }
        // The seq is stored before the throttle check, so an event the throttle suppresses still
        // counts as seen.
        if (sourceUuid != null) {
            lastSeqBySource.put(sourceUuid, eventSeq);
        }

        long now = System.currentTimeMillis();

        // 持续受伤：至少间隔2秒再提示
        if (continuous && sourceUuid != null) {
            Long last = lastContinuousNotifyTime.get(sourceUuid);
            if (last != null && now - last < CONTINUOUS_NOTIFY_INTERVAL_MS) {
                return;
            }
            lastContinuousNotifyTime.put(sourceUuid, now);
        }

        // An unnamed source falls back to a generic teammate label.
        String src = (sourceName == null || sourceName.isEmpty()) ? "队友" : sourceName;
        String secs = formatSeconds(durationMs);

        // Continuous events label the duration as approximate, while single events label it as the
        // exact duration.
        String msg = continuous
                ? ("§6[联机伤害] §f" + src + " §7持续受伤，传给您的强度：§cA=" + strengthA + " §bB=" + strengthB + " §7(约" + secs + ")")
                : ("§6[联机伤害] §f" + src + " §7受伤，传给您的强度：§cA=" + strengthA + " §bB=" + strengthB + " §7(持续" + secs + ")");
        client.player.sendSystemMessage(Component.literal(msg));
    }
    /**
     * Negative values are clamped to 0. A value within 0.05 s of a whole number prints as an
     * integer, so 2000 and 1980 both give 2秒. Otherwise it prints one decimal place in ROOT
     * locale, so 1500 gives 1.5秒 and 1949 gives 1.9秒.
     */
    private static String formatSeconds(int ms) {
        double s = Math.max(0, ms) / 1000.0;
        if (Math.abs(s - Math.round(s)) < 0.05) {
            return Math.round(s) + "秒";
        }
        return String.format(java.util.Locale.ROOT, "%.1f秒", s);
    }
    /**
     * Opens a LinkRequestScreen for whatever peekPendingRequest returns, with fallback as its
     * parent. If nothing is pending, it restores fallback, which can itself be null. A null client
     * does nothing.
     */
    public static void showNextLinkRequest(Minecraft client, Screen fallback) {
        if (client == null) return;
        var next = LinkClientState.get().peekPendingRequest();
        if (next != null) {
            com.ixtevan.compat.CompatHelper.setScreen(client, new LinkRequestScreen(fallback, next.id(), next.fromName(), next.randomPool()));
        } else {
            com.ixtevan.compat.CompatHelper.setScreen(client, fallback);
        }
    }
}
