/*
 * Keeps the server-side state for players who forward their damage strength to other players, and
 * relays that strength. A single instance holds maps keyed by player UUID: directed links (source
 * to receiver), a random forwarding pool, per-player mod and hardware flags, pending invitations
 * and throttling timestamps. Client messages reach the public methods, which change these maps and
 * answer through MultiplayerServerNet. In RANDOM mode each new damage event from a pool member
 * goes to a randomly picked pool member; in the other modes it follows the sender's link. After
 * most changes, enforceLinksFor drops pairs that fail canLink and refreshChains resends each
 * modded player's chain and topology. Nothing is broadcast until bind or onPlayerJoin supplies the
 * server.
 */
package com.ixtevan.server;

import com.ixtevan.network.ModPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Only get() is synchronized; every map here is a plain HashMap with no locking of its own.
 */
public final class LinkManager {
    /**
     * Created lazily by get(); reset() clears the fields but keeps this same instance.
     */
    private static LinkManager INSTANCE;

    /** 提供强度的一侧 -> 接收转发的对端。 */
    private final Map<UUID, UUID> targets = new HashMap<>();
    /** 随机转发池。 */
    private final Set<UUID> randomPool = new HashSet<>();
    /** 随机模式下每名参与者当前的接收者。 */
    private final Map<UUID, UUID> randomReceiver = new HashMap<>();
    /**
     * Last eventSeq seen from each sender in random mode; a different seq marks a new event and
     * triggers a fresh receiver pick.
     */
    private final Map<UUID, Long> lastRandomSeq = new HashMap<>();
    /**
     * Time of the last "forwarded" toast sent to each sender for continuous damage, read by
     * allowForwardNotify.
     */
    private final Map<UUID, Long> lastForwardNotify = new HashMap<>();
    /**
     * Open invitations keyed by id. Entries leave on respond, when either side leaves, or when
     * enforceLinksFor finds the pair no longer passes canLink.
     */
    private final Map<Long, PendingRequest> pendingRequests = new HashMap<>();
    /**
     * A missing entry counts as false through hasModOf.
     */
    private final Map<UUID, Boolean> hasMod = new HashMap<>();
    /**
     * Set to false on join and updated only by hello and hardwareState.
     */
    private final Map<UUID, Boolean> hasHardware = new HashMap<>();

    /** 每名玩家是否允许未佩戴 DG-LAB 硬件的玩家参与自己的联机链路（默认允许）。 */
    private final Map<UUID, Boolean> allowNoHardware = new HashMap<>();

    /** 未安装模组处理规则。 */
    private ModPayloads.UnextendedMode ruleMode = ModPayloads.UnextendedMode.ALLOW;

    /** 当前联机模式。 */
    private ModPayloads.LinkMode linkMode = ModPayloads.LinkMode.RANDOM;
    /**
     * Deadline in epoch milliseconds for players who joined without a confirmed mod while the rule
     * is not ALLOW; tick applies the rule once it passes, unless hello arrives first.
     */
    private final Map<UUID, Long> pendingPolicy = new HashMap<>();
    /**
     * Time of each OP's last accepted preset broadcast, used for the cooldown in syncPreset.
     */
    private final Map<UUID, Long> lastPresetSync = new HashMap<>();

    /**
     * Null until bind or the first join; most broadcasting methods do nothing while it is null.
     */
    private MinecraftServer server;
    /**
     * Pre-incremented in request, so request ids start at 1.
     */
    private long requestCounter = 0L;
    private final Random random = new Random();

    /**
     * Minimum gap between two preset broadcasts from the same sender.
     */
    private static final long PRESET_SYNC_COOLDOWN_MS = 10_000L;
    /**
     * Grace period a joining player has to send hello before tick applies the rule.
     */
    private static final long PENDING_POLICY_MS = 3_000L;
    /**
     * Minimum gap between "forwarded" toasts caused by continuous damage events.
     */
    private static final long FORWARD_NOTIFY_INTERVAL_MS = 2_000L;

    /**
     * randomPool tells an invitation to join the random pool apart from a direct link request.
     * fromName is captured when the request is made, so respond can still use it if the requester
     * has gone offline.
     */
    private record PendingRequest(long id, UUID from, String fromName, UUID target, boolean randomPool) {}

    private LinkManager() {
    }

    public static synchronized LinkManager get() {
        if (INSTANCE == null) INSTANCE = new LinkManager();
        return INSTANCE;
    }

    public void bind(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Also nulls server, so later broadcasts need bind or a new join to restore it. Mode and rule
     * return to RANDOM and ALLOW.
     */
    public void reset() {
        this.server = null;
        targets.clear();
        randomPool.clear();
        randomReceiver.clear();
        lastRandomSeq.clear();
        lastForwardNotify.clear();
        pendingRequests.clear();
        pendingPolicy.clear();
        lastPresetSync.clear();
        hasMod.clear();
        hasHardware.clear();
        allowNoHardware.clear();
        linkMode = ModPayloads.LinkMode.RANDOM;
        ruleMode = ModPayloads.UnextendedMode.ALLOW;
    }

    public UUID getTarget(UUID uuid) {
        return targets.get(uuid);
    }

    public boolean isLinked(UUID uuid) {
        return targets.containsKey(uuid);
    }

    public void onPlayerJoin(ServerPlayer player, boolean hasModChecked) {
        // The join-time mod check is recorded; hardware counts as absent until the client reports
        // it.
        hasMod.put(player.getUUID(), hasModChecked);
        hasHardware.put(player.getUUID(), false);
        if (server == null) server = player.level().getServer();

        // A grace deadline is set only when the mod is unconfirmed and the rule is not ALLOW;
        // otherwise any stale deadline is removed.
        if (!hasModChecked && ruleMode != ModPayloads.UnextendedMode.ALLOW) {
            pendingPolicy.put(player.getUUID(), System.currentTimeMillis() + PENDING_POLICY_MS);
        } else {
            pendingPolicy.remove(player.getUUID());
        }

        // Everyone receives the full list and mode, so existing players see the newcomer.
        MultiplayerServerNet.broadcast(server, new ModPayloads.PlayerListS2C(buildPlayerList()));
        MultiplayerServerNet.broadcast(server, new ModPayloads.ModeS2C(linkMode));
        broadcastRandomPool();
        refreshChains();
    }

    public void tick() {
        // Cheap exit for the usual case with nothing pending.
        if (pendingPolicy.isEmpty() || server == null) return;
        long now = System.currentTimeMillis();
        var it = pendingPolicy.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID uuid = e.getKey();
            // The player confirmed the mod during the grace period, so the entry is dropped
            // without applying any rule.
            if (hasModOf(uuid)) {
                it.remove();
                continue;
            }
            // Deadline not reached yet; the entry stays for a later tick.
            if (now < e.getValue()) continue;
            it.remove();
            ServerPlayer p = findPlayer(uuid);
            // The player already left; the entry is removed and nothing else happens.
            if (p == null) continue;
            // The rule is read now rather than at join, so a rule change during the grace period
            // takes effect here.
            switch (ruleMode) {
                case DENY -> p.connection.disconnect(Component.literal("服务器不允许未安装 Blank DG-LAB 模组的玩家加入。"));
                case ALLOW_NOTICE -> p.sendSystemMessage(Component.literal("你未安装 Blank DG-LAB 模组，部分联机功能不可用。"));
                default -> {
                    // ALLOW：静默放行。
                }
            }
        }
    }

    public void hello(UUID uuid, boolean hasHardwareFlag) {
        // A hello proves the mod is present, which ends any grace period.
        hasMod.put(uuid, true);
        hasHardware.put(uuid, hasHardwareFlag);
        pendingPolicy.remove(uuid);
        // 硬件状态可能影响链路合法性：立即对该玩家相关链路做一次校验。
        enforceLinksFor(uuid);
        if (server != null) MultiplayerServerNet.broadcastPlayerList(server);
        refreshChains();
    }

    public void hardwareState(UUID uuid, boolean hasHardwareFlag) {
        // Unlike hello, this does not refresh chains unless enforceLinksFor actually removes
        // something.
        hasHardware.put(uuid, hasHardwareFlag);
        // 任意一方硬件状态变化都可能让现有链路不再合法：自动断链并通知相关方。
        enforceLinksFor(uuid);
        if (server != null) MultiplayerServerNet.broadcastPlayerList(server);
    }

    /** 设置自己是否允许未佩戴硬件的玩家参与自己的联机。 */
    public void setAllowNoHardware(UUID uuid, boolean value) {
        // Lowering the setting can make existing links of this player fail canLink;
        // enforceLinksFor removes them.
        allowNoHardware.put(uuid, value);
        enforceLinksFor(uuid);
    }

    private boolean allowNoHardwareOf(UUID uuid) {
        // Players who never set the option count as allowing players without hardware.
        return allowNoHardware.getOrDefault(uuid, true);
    }

    /**
     * 联机链路双侧合法性：若任意一方当前未佩戴硬件，则双方都必须开启「允许无硬件玩家参与自己的联机」，
     * 否则拒绝该链路。两侧均已连接硬件则始终合法。
     */
    private boolean canLink(UUID a, UUID b) {
        if (a == null || b == null) return false;
        if (hasHardwareOf(a) && hasHardwareOf(b)) return true;
        // Example: A has hardware, B has none, A allows but B does not, so the second check fails
        // and the link is refused.
        return allowNoHardwareOf(a) && allowNoHardwareOf(b);
    }

    /** 当某玩家硬件/设置状态改变时，自动拆除所有因该玩家导致不合法的联机链路并通知双方。 */
    private void enforceLinksFor(UUID uuid) {
        // Without a server nothing is checked or removed.
        if (server == null) return;
        boolean changed = false;
        var it = targets.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            UUID from = e.getKey();
            UUID to = e.getValue();
            // Only links where this player is the source or the receiver are examined.
            if (!(from.equals(uuid) || to.equals(uuid))) continue;
            if (canLink(from, to)) continue;
            // Removal through the iterator avoids a ConcurrentModificationException during the
            // loop.
            it.remove();
            changed = true;
            String msg = noHardwareDropMsg(from, to);
            MultiplayerServerNet.sendTo(from, new ModPayloads.ToastS2C(msg));
            MultiplayerServerNet.sendTo(to, new ModPayloads.ToastS2C(msg));
            // 通知链路发起方链路已断开。
            MultiplayerServerNet.sendTo(from, new ModPayloads.LinkStatusS2C(from, "", false));
        }
        // 同时清理因硬件不合规而无法建立的待确认请求。
        boolean reqChanged = pendingRequests.entrySet().removeIf(pr ->
                (pr.getValue().from().equals(uuid) || pr.getValue().target().equals(uuid))
                        && !canLink(pr.getValue().from(), pr.getValue().target())
        );
        // Lists and chains are resent only when a link or request was actually removed.
        if (changed || reqChanged) {
            MultiplayerServerNet.broadcastPlayerList(server);
            refreshChains();
        }
    }

    private String noHardwareDropMsg(UUID a, UUID b) {
        // Names a if a lacks hardware, otherwise b; when both lack it, a is named.
        UUID noHw = !hasHardwareOf(a) ? a : b;
        return "§e「" + nameOf(noHw) + "」未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」，已自动断开该联机链路（请其连接设备或更换玩家）。";
    }

    public void onPlayerLeave(UUID uuid) {
        // Only the leaver's outgoing link is removed here; because hasMod is removed below, any
        // link still aiming at this player is filtered out of relays and chains by hasModOf.
        targets.remove(uuid);
        boolean wasInPool = randomPool.remove(uuid);
        randomReceiver.remove(uuid);
        // Senders that currently forward to the leaver lose that receiver and pick a new one on
        // their next relay.
        randomReceiver.entrySet().removeIf(e -> e.getValue().equals(uuid));
        lastRandomSeq.remove(uuid);
        lastForwardNotify.remove(uuid);
        pendingRequests.entrySet().removeIf(e -> e.getValue().from().equals(uuid) || e.getValue().target().equals(uuid));
        pendingPolicy.remove(uuid);
        lastPresetSync.remove(uuid);
        hasMod.remove(uuid);
        hasHardware.remove(uuid);
        allowNoHardware.remove(uuid);
        // The pool is rebroadcast only if membership changed.
        if (wasInPool) broadcastRandomPool();
        if (server != null) MultiplayerServerNet.broadcastPlayerList(server);
        refreshChains();
    }

    public void request(ServerPlayer requester, UUID targetUuid, boolean randomPoolInvite) {
        UUID from = requester.getUUID();
        // Checks run in order: self, online, target has the mod, canLink, both already in pool,
        // duplicate; the first failure sends one toast and stops.
        if (from.equals(targetUuid)) {
            MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("不能对自己发起邀请。"));
            return;
        }
        ServerPlayer target = findPlayer(targetUuid);
        if (target == null) {
            MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("目标玩家不在线。"));
            return;
        }
        if (!Boolean.TRUE.equals(hasMod.getOrDefault(targetUuid, false))) {
            MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("目标玩家未安装模组，无法转发强度。"));
            return;
        }
        // 双侧硬件/设置合法性校验
        if (!canLink(from, targetUuid)) {
            MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("无法建立链路：任一方未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」。"));
            return;
        }
        // A random invite is refused only when both players are already in the pool; if one of
        // them is, it goes ahead.
        if (randomPoolInvite && randomPool.contains(from) && randomPool.contains(targetUuid)) {
            MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("你和对方都已在随机转发池中。"));
            return;
        }
        // A duplicate is the same source and target pair whatever its randomPool flag; a request
        // in the reverse direction is still allowed.
        for (PendingRequest pr : pendingRequests.values()) {
            if (pr.from().equals(from) && pr.target().equals(targetUuid)) {
                MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("你已向对方发送过请求，等待确认中。"));
                return;
            }
        }
        long id = ++requestCounter;
        String fromName = requester.getGameProfile().name();
        // The request is stored before the target is asked, so the id in LinkRequestS2C can be
        // resolved in respond.
        pendingRequests.put(id, new PendingRequest(id, from, fromName, targetUuid, randomPoolInvite));
        MultiplayerServerNet.send(target, new ModPayloads.LinkRequestS2C(id, fromName, randomPoolInvite));
    }

    public void respond(UUID responderUuid, long requestId, boolean accept) {
        PendingRequest req = pendingRequests.get(requestId);
        // Unknown ids and replies from anyone other than the invited player are ignored.
        if (req == null || !req.target().equals(responderUuid)) return;
        // Removed before the re-check, so a failed canLink still uses up the request.
        pendingRequests.remove(requestId);
        ServerPlayer requester = findPlayer(req.from());
        String responderName = nameOf(responderUuid);
        String requesterName = req.fromName();

        if (!accept) {
            // An offline requester gets nothing, but the request is still discarded.
            if (requester != null) {
                if (req.randomPool()) {
                    // 随机参与邀请被拒绝：提示发起方
                    MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C(responderName + " 拒绝了随机参与邀请。"));
                } else {
                    MultiplayerServerNet.send(requester, new ModPayloads.LinkResultS2C(responderName, false));
                }
            }
            return;
        }

        // 接受时再次校验双侧硬件/设置（可能在请求期间状态变化）
        if (!canLink(req.from(), responderUuid)) {
            if (requester != null) {
                MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("无法建立链路：任一方未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」。"));
            }
            return;
        }

        // Accepting a pool invite adds both players to the pool and creates no entry in targets.
        if (req.randomPool()) {
            randomPool.add(req.from());
            randomPool.add(responderUuid);
            broadcastRandomPool();
            if (requester != null) MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C(responderName + " 接受了随机参与邀请，你们已加入随机转发池。"));
            MultiplayerServerNet.sendTo(responderUuid, new ModPayloads.ToastS2C("你已加入随机转发池。"));
            return;
        }

        // 普通接受：设置发起方的转发目标。
        targets.put(req.from(), responderUuid);
        // The put above replaces any previous target of the requester: each player has at most one
        // outgoing link, while many players can point at the same receiver.
        ServerPlayer responderPlayer = findPlayer(responderUuid);
        MultiplayerServerNet.send(requester, new ModPayloads.LinkStatusS2C(responderUuid, responderName, true));
        MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("已设置转发目标：" + responderName + "。"));
        // The link is stored in any mode; in RANDOM mode only the requester is told it has no
        // effect and the responder is not told.
        if (linkMode == ModPayloads.LinkMode.RANDOM) {
            MultiplayerServerNet.send(requester, new ModPayloads.ToastS2C("当前为随机转发模式，转发目标不生效。"));
        } else {
            MultiplayerServerNet.send(responderPlayer, new ModPayloads.ToastS2C(requesterName + " 将你设为转发目标。"));
        }
        refreshChains();
    }

    public void breakLink(UUID uuid) {
        // Only this player's outgoing link is removed; the disconnected status is sent even when
        // no link existed.
        targets.remove(uuid);
        MultiplayerServerNet.sendTo(uuid, new ModPayloads.LinkStatusS2C(uuid, "", false));
        if (server != null) MultiplayerServerNet.broadcastPlayerList(server);
        refreshChains();
    }

    /**
     * 断开所有将其作为「转发接收方」的链路：即把所有 target == uuid 的条目移除。
     * 这样该玩家不再接收任何转发来的强度。
     */
    public void breakIncoming(UUID uuid) {
        // Collects every source whose link points at this player, removing those links as it goes.
        List<UUID> controllers = new ArrayList<>();
        var it = targets.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().equals(uuid)) {
                controllers.add(e.getKey());
                it.remove();
            }
        }
        if (controllers.isEmpty()) {
            // 没有传入链路时也向该玩家回送断开状态。
            MultiplayerServerNet.sendTo(uuid, new ModPayloads.LinkStatusS2C(uuid, "", false));
            return;
        }
        // 向所有控制方推送「已无目标」状态。
        for (UUID controller : controllers) {
            MultiplayerServerNet.sendTo(controller, new ModPayloads.LinkStatusS2C(controller, "", false));
        }
        if (server != null) MultiplayerServerNet.broadcastPlayerList(server);
        refreshChains();
    }

    /** 随机模式下允许玩家单方退出随机转发池。 */
    public void leaveRandomPool(UUID uuid) {
        // Clears the player both as a sender and as the current receiver of others, so affected
        // senders pick again on their next relay.
        boolean removed = randomPool.remove(uuid);
        randomReceiver.remove(uuid);
        randomReceiver.entrySet().removeIf(e -> e.getValue().equals(uuid));
        lastRandomSeq.remove(uuid);
        lastForwardNotify.remove(uuid);
        if (removed) {
            broadcastRandomPool();
            MultiplayerServerNet.sendTo(uuid, new ModPayloads.ToastS2C("你已退出随机转发池。"));
        } else {
            MultiplayerServerNet.sendTo(uuid, new ModPayloads.ToastS2C("你当前不在随机转发池中。"));
        }
    }

    private void broadcastRandomPool() {
        if (server == null) return;
        MultiplayerServerNet.broadcast(server, new ModPayloads.RandomPoolS2C(new ArrayList<>(randomPool)));
    }

    /** 切换联机模式。 */
    public void setMode(UUID uuid, ModPayloads.LinkMode mode) {
        // A null mode is ignored. Leaving CHAIN makes refreshChains send empty edges and an
        // unlinked chain to everyone.
        if (mode == null) return;
        this.linkMode = mode;
        if (server != null) MultiplayerServerNet.broadcast(server, new ModPayloads.ModeS2C(linkMode));
        refreshChains();
    }

    /** 由房主或 OP 设置未安装模组情况下的玩家处理规则。 */
    public void setRule(UUID uuid, ModPayloads.UnextendedMode mode) {
        // The owner is the host of a single-player server whose profile id matches the caller.
        boolean isOwner = server != null && server.isSingleplayer()
                && server.getSingleplayerProfile() != null
                && server.getSingleplayerProfile().id().equals(uuid);
        boolean isOp = false;
        ServerPlayer p = findPlayer(uuid);
        if (server != null && p != null) {
            isOp = server.getPlayerList().isOp(new NameAndId(p.getGameProfile()));
        }
        // Callers who are neither owner nor OP are ignored silently.
        if (!isOwner && !isOp) return;
        // Only players still in pendingPolicy, or those joining later, are affected by the new
        // rule.
        this.ruleMode = mode;
        if (server != null) MultiplayerServerNet.broadcastPlayerList(server);
    }

    /** OP 请求下发全局预设。 */
    public void syncPreset(ServerPlayer sender, String presetJson, String channelMode) {
        if (server == null || sender == null) return;
        UUID uuid = sender.getUUID();
        if (!server.getPlayerList().isOp(new NameAndId(sender.getGameProfile()))) {
            MultiplayerServerNet.send(sender, new ModPayloads.ToastS2C("只有 OP 才能执行全局预设同步。"));
            return;
        }
        if (presetJson == null || presetJson.isBlank()) {
            MultiplayerServerNet.send(sender, new ModPayloads.ToastS2C("预设内容为空，无法同步。"));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastPresetSync.get(uuid);
        if (last != null && now - last < PRESET_SYNC_COOLDOWN_MS) {
            // Rounds the remaining wait up. Example: 3,500 ms since the last sync leaves 6,500 ms,
            // and (6,500 + 999) / 1,000 gives 7 seconds.
            long waitSec = (PRESET_SYNC_COOLDOWN_MS - (now - last) + 999) / 1000L;
            MultiplayerServerNet.send(sender, new ModPayloads.ToastS2C("全局预设同步过于频繁，请 " + waitSec + " 秒后再试。"));
            return;
        }
        // The timestamp is stored before sending, so the cooldown starts even if no one receives
        // the preset.
        lastPresetSync.put(uuid, now);
        String fromName = sender.getGameProfile().name();
        String channel = channelMode == null ? "" : channelMode;
        int count = 0;
        // The sender and players without the mod are skipped; count reports how many got it.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.getUUID().equals(uuid) && hasModOf(p.getUUID())) {
                MultiplayerServerNet.send(p, new ModPayloads.PresetSyncS2C(fromName, uuid, presetJson, channel));
                count++;
            }
        }
        MultiplayerServerNet.send(sender, new ModPayloads.ToastS2C("已向 " + count + " 名玩家发送全局预设同步。"));
    }

    /** 接收方回应预设同步。 */
    public void presetSyncResponse(UUID responderUuid, UUID senderUuid, boolean accepted) {
        if (senderUuid == null) return;
        // The responder's name resolves to the fallback text if they are offline.
        MultiplayerServerNet.sendTo(senderUuid, new ModPayloads.PresetSyncResultS2C(nameOf(responderUuid), accepted));
    }

    // 服务端拓扑下发

    private void refreshChains() {
        if (server == null) return;
        // Edges are built once per refresh and the same list goes to every modded player.
        List<ModPayloads.ChainEdge> edges = linkMode == ModPayloads.LinkMode.CHAIN ? buildEdges() : List.of();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID uuid = p.getUUID();
            // Players without the mod get neither message.
            if (!hasModOf(uuid)) continue;
            MultiplayerServerNet.send(p, chainOf(uuid));
            // 下发拓扑边（方向为转发方向）
            MultiplayerServerNet.send(p, new ModPayloads.TopologyS2C(edges));
        }
    }

    private List<ModPayloads.ChainEdge> buildEdges() {
        // A link becomes an edge only if both ends have the mod and pass canLink, the same filters
        // relayStrength uses.
        List<ModPayloads.ChainEdge> edges = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : targets.entrySet()) {
            if (hasModOf(e.getKey()) && hasModOf(e.getValue()) && canLink(e.getKey(), e.getValue())) {
                edges.add(new ModPayloads.ChainEdge(
                        e.getKey(), nameOf(e.getKey()),
                        e.getValue(), nameOf(e.getValue())
                ));
            }
        }
        return edges;
    }

    private ModPayloads.ChainS2C chainOf(UUID uuid) {
        if (linkMode != ModPayloads.LinkMode.CHAIN) {
            // Outside CHAIN both flags are false and the player's own id fills the id fields.
            return new ModPayloads.ChainS2C(false, uuid, "", false, uuid, "");
        }
        // down：我们转发强度的目标；up：向我们提供强度的一侧
        UUID down = targets.get(uuid);
        boolean hasDown = down != null && hasModOf(down) && canLink(uuid, down);
        UUID up = null;
        // If several players feed this one, only the first found in HashMap iteration order is
        // reported as up.
        for (Map.Entry<UUID, UUID> e : targets.entrySet()) {
            if (e.getValue().equals(uuid) && hasModOf(e.getKey()) && canLink(e.getKey(), uuid)) {
                up = e.getKey();
                break;
            }
        }
        boolean hasUp = up != null;
        return new ModPayloads.ChainS2C(
                hasUp, hasUp ? up : uuid, hasUp ? nameOf(up) : "",
                hasDown, hasDown ? down : uuid, hasDown ? nameOf(down) : ""
        );
    }

    // 协同强度

    public void relayStrength(UUID from, int strengthA, int strengthB, ModPayloads.DamageEventInfo event) {
        // Events with a negative sequence are dropped.
        if (event == null || event.eventSeq() < 0) return;
        if (linkMode == ModPayloads.LinkMode.RANDOM) {
            relayRandom(from, strengthA, strengthB, event);
            return;
        }
        // 发送方以当前绑定的接收端为单一目标。
        UUID target = targets.get(from);
        // The target must have the mod and pass canLink at relay time, so a stale link is skipped
        // without being removed.
        if (target != null && hasModOf(target) && canLink(from, target)) {
            MultiplayerServerNet.sendTo(target, new ModPayloads.PartnerStrengthS2C(strengthA, strengthB, from, nameOf(from), event));
        }
    }

    private void relayRandom(UUID from, int strengthA, int strengthB, ModPayloads.DamageEventInfo event) {
        // Coming through relayStrength the event is never null, so seq is the event's own number.
        long seq = event == null ? 0L : event.eventSeq();
        // Example: seq 5 followed by 5 is the same event and keeps the receiver; seq 6 is new and
        // picks a receiver again.
        boolean newEvent = !lastRandomSeq.containsKey(from) || lastRandomSeq.get(from) != seq;
        if (newEvent) lastRandomSeq.put(from, seq);
        UUID cur = randomReceiver.get(from);
        // The receiver is also picked again when the current one has left the pool, gone offline
        // or now fails canLink.
        if (newEvent || !isValidRandomReceiver(from, cur)) {
            cur = pickRandomReceiver(from);
            if (cur != null) randomReceiver.put(from, cur);
            else randomReceiver.remove(from);
        }
        // No eligible receiver (sender not in the pool, or no candidate) drops the strength.
        if (cur == null) return;
        MultiplayerServerNet.sendTo(cur, new ModPayloads.PartnerStrengthS2C(strengthA, strengthB, from, nameOf(from), event));
        // 每个新事件通知来源一次；持续伤害事件的通知受间隔限制。
        if (newEvent && (strengthA > 0 || strengthB > 0) && allowForwardNotify(from, event)) {
            MultiplayerServerNet.sendTo(from, new ModPayloads.ToastS2C("你的伤害已随机转发给 " + nameOf(cur) + "。"));
        }
    }

    private boolean isValidRandomReceiver(UUID from, UUID receiver) {
        // A receiver must still be in the pool and online.
        if (receiver == null || !randomPool.contains(receiver) || findPlayer(receiver) == null) return false;
        // The sender may be its own receiver; that case skips the mod and canLink checks.
        if (receiver.equals(from)) return true;
        return hasModOf(receiver) && canLink(from, receiver);
    }

    private boolean allowForwardNotify(UUID from, ModPayloads.DamageEventInfo event) {
        // Non-continuous events always pass and leave the timestamp untouched.
        if (event == null || !event.continuous()) return true;
        long now = System.currentTimeMillis();
        Long last = lastForwardNotify.get(from);
        // Example: last toast at 1,000 ms and now 2,500 ms gives a 1,500 ms gap, under 2,000, so
        // the toast is suppressed.
        if (last != null && now - last < FORWARD_NOTIFY_INTERVAL_MS) return false;
        lastForwardNotify.put(from, now);
        return true;
    }

    private UUID pickRandomReceiver(UUID from) {
        // A sender outside the pool never receives a pick.
        if (server == null || from == null || !randomPool.contains(from)) return null;
        List<UUID> candidates = new ArrayList<>();
        for (UUID u : randomPool) {
            if (findPlayer(u) == null) continue;
            // Example: pool {A, B, C} with C offline and B failing canLink leaves only A, so A's
            // damage returns to A.
            if (u.equals(from) || (hasModOf(u) && canLink(from, u))) candidates.add(u);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(random.nextInt(candidates.size()));
    }

    // 辅助方法

    ServerPlayer findPlayer(UUID uuid) {
        // Returns null while no server is bound.
        if (server == null) return null;
        return server.getPlayerList().getPlayer(uuid);
    }

    private String nameOf(UUID uuid) {
        ServerPlayer p = findPlayer(uuid);
        // Offline or unknown players get a fixed fallback name.
        return p != null ? p.getGameProfile().name() : "未知玩家";
    }

    boolean hasModOf(UUID uuid) {
        // A missing entry or a false value both give false.
        return Boolean.TRUE.equals(hasMod.get(uuid));
    }

    boolean hasHardwareOf(UUID uuid) {
        return Boolean.TRUE.equals(hasHardware.get(uuid));
    }

    List<ModPayloads.OnlinePlayerEntry> buildPlayerList() {
        ArrayList<ModPayloads.OnlinePlayerEntry> list = new ArrayList<>();
        // Empty while no server is bound.
        if (server == null) return list;
        boolean isOwnServer = server.isSingleplayer();
        // Only a single-player host has an owner; on other servers ownerId stays null and no entry
        // is marked owner.
        UUID ownerId = (isOwnServer && server.getSingleplayerProfile() != null)
                ? server.getSingleplayerProfile().id() : null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID uuid = p.getUUID();
            list.add(new ModPayloads.OnlinePlayerEntry(
                    uuid,
                    p.getGameProfile().name(),
                    hasModOf(uuid),
                    hasHardwareOf(uuid),
                    uuid.equals(ownerId),
                    isOpUuid(uuid, p)
            ));
        }
        return list;
    }

    /** 判断该玩家是否为服务器 OP。 */
    private boolean isOpUuid(UUID uuid, ServerPlayer player) {
        // The OP check uses the player's profile; the uuid argument is not read.
        if (server == null) return false;
        return server.getPlayerList().isOp(new NameAndId(player.getGameProfile()));
    }
}
