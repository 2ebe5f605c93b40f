/*
 * Tests LinkManager's server rules by calling it directly while each joined player talks over a
 * real loopback socket, so the test can read back exactly what the server sent each one. Every
 * test gets a fresh server owned by Host and a reset manager bound to it. join builds a player,
 * and drain collects messages up to a marker, decoding payloads through the registered codecs.
 * Assertions compare those payloads, their toast texts and manager state such as getTarget.
 */
package com.ixtevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ixtevan.network.ModNetworking;
import com.ixtevan.network.ModPayloads;
import com.ixtevan.network.ModPayloads.ChainEdge;
import com.ixtevan.network.ModPayloads.DamageEventInfo;
import com.ixtevan.network.ModPayloads.LinkMode;
import com.mojang.authlib.GameProfile;

import game.Link;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;

/** LinkManager 的规则：直接驱动，玩家的连接是回环套接字上的真实 Link，读回服务端发给每人的内容。 */
class LinkManagerTest {
    /**
     * One manager shared by every test; freshServer resets and rebinds it each time.
     */
    private static final LinkManager LM = LinkManager.get();
    private MinecraftServer server;

    /** 服务端上的一名玩家与其客户端一端。 */
    private record Peer(ServerPlayer player, Link client) {
        UUID id() {
            return player.getUUID();
        }
    }

    @BeforeAll
    static void codecs() {
        ModNetworking.init();
    }

    @BeforeEach
    void freshServer() {
        // Host 拥有的内置服务器（房主即 OP）
        server = new MinecraftServer(new GameProfile(MinecraftServer.offlineId("Host"), "Host"));
        LM.reset();
        LM.bind(server);
    }

    /** 加入一名玩家；mod 为真时其客户端提供模组通道并发送 hello（带硬件状态）。 */
    private Peer join(String name, boolean mod, boolean hardware) throws IOException {
        Socket client, end;
        // Port 0 picks a free port, and a backlog of 1 is enough for the one client. Closing the
        // listening socket afterwards leaves both connected ends open.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(ss.getInetAddress(), ss.getLocalPort());
            end = ss.accept();
        }
        // A vanilla player offers no mod channels, while a modded one offers every registered
        // channel. Only a modded player sends hello with its hardware flag.
        var conn = new ServerGamePacketListenerImpl(new Link(end), mod ? PayloadTypeRegistry.channels() : Set.of());
        ServerPlayer p = new ServerPlayer(new GameProfile(MinecraftServer.offlineId(name), name), new ServerLevel(server), conn);
        conn.setPlayer(p);
        // The player is in the player list before the join event, so the manager can find it
        // online.
        server.getPlayerList().getPlayers().add(p);
        LM.onPlayerJoin(p, mod);
        if (mod) LM.hello(p.getUUID(), hardware);
        Peer peer = new Peer(p, new Link(client));
        // Clears join-time messages so later drains see only what the test causes.
        drain(peer);
        return peer;
    }

    /** 上次以来服务端发给该玩家的内容：载荷，或 "chat: …" / "disconnect: …"（读到此刻发出的标记为止）。 */
    private static List<Object> drain(Peer peer) {
        // The marker goes out on the same ordered socket after everything sent so far, so reading
        // up to it gets exactly those messages. A null read also ends the loop.
        peer.player.connection.link().send("mark");
        List<Object> got = new ArrayList<>();
        for (Link.Message m = peer.client.read(); m != null && !m.kind().equals("mark"); m = peer.client.read()) {
            // A payload's first field names its channel, which picks the codec for its bytes.
            // Other kinds, such as chat or disconnect, become 'kind: text'.
            got.add(m.kind().equals("payload")
                    ? Link.decode(PayloadTypeRegistry.playS2C().codec(m.fields().get(0)), m.bytes())
                    : m.kind() + ": " + m.fields().get(0));
        }
        return got;
    }

    private static List<String> toasts(List<Object> got) {
        return got.stream().filter(o -> o instanceof ModPayloads.ToastS2C)
                .map(o -> ((ModPayloads.ToastS2C) o).message()).toList();
    }

    private static <T> List<T> of(Class<T> type, List<Object> got) {
        return got.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** from 向 to 发起请求，to 接受。 */
    private void link(Peer from, Peer to, boolean randomPool) {
        // Takes the id from the LinkRequestS2C the target got, accepts it, then clears both
        // players' notices.
        LM.request(from.player, to.id(), randomPool);
        long id = of(ModPayloads.LinkRequestS2C.class, drain(to)).get(0).requestId();
        LM.respond(to.id(), id, true);
        drain(from);
        drain(to);
    }

    private static DamageEventInfo hit(long seq, boolean continuous) {
        return new DamageEventInfo(500, seq, continuous);
    }

    @Test
    void requestRefusals() throws Exception {
        Peer a = join("Alice", true, true), b = join("Bob", true, true);
        Peer vanilla = join("Vic", false, false), noHw = join("Nora", true, false);
        // Six calls give five toasts, in this order: self, offline Ghost, vanilla Vic, Nora
        // without hardware once Alice disallows that, and the repeated request to Bob. The first
        // request to Bob gives Alice no toast and gives Bob one invite.
        LM.request(a.player, a.id(), false);
        LM.request(a.player, MinecraftServer.offlineId("Ghost"), false);
        LM.request(a.player, vanilla.id(), false);
        LM.setAllowNoHardware(a.id(), false);
        LM.request(a.player, noHw.id(), false);
        LM.request(a.player, b.id(), false);
        LM.request(a.player, b.id(), false);
        assertEquals(List.of("不能对自己发起邀请。", "目标玩家不在线。", "目标玩家未安装模组，无法转发强度。",
                "无法建立链路：任一方未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」。",
                "你已向对方发送过请求，等待确认中。"), toasts(drain(a)));
        assertEquals(1, of(ModPayloads.LinkRequestS2C.class, drain(b)).size());
        assertTrue(drain(noHw).isEmpty());
    }

    @Test
    void acceptAndDeny() throws Exception {
        Peer a = join("Alice", true, true), b = join("Bob", true, true);
        LM.setMode(a.id(), LinkMode.CHAIN);
        LM.request(a.player, b.id(), false);
        long id = of(ModPayloads.LinkRequestS2C.class, drain(b)).get(0).requestId();
        LM.respond(a.id(), id, true); // 只有目标能回应
        // Bob's refusal reaches Alice as a negative LinkResultS2C and leaves her without a target.
        LM.respond(b.id(), id, false);
        assertEquals(List.of(new ModPayloads.LinkResultS2C("Bob", false)), of(ModPayloads.LinkResultS2C.class, drain(a)));
        assertNull(LM.getTarget(a.id()));

        LM.request(a.player, b.id(), false);
        LM.respond(b.id(), of(ModPayloads.LinkRequestS2C.class, drain(b)).get(0).requestId(), true);
        List<Object> got = drain(a);
        assertTrue(got.contains(new ModPayloads.LinkStatusS2C(b.id(), "Bob", true)), got.toString());
        assertTrue(toasts(got).contains("已设置转发目标：Bob。"), got.toString());
        assertTrue(toasts(drain(b)).contains("Alice 将你设为转发目标。"));
        assertEquals(b.id(), LM.getTarget(a.id()));

        // 随机参与邀请：拒绝只提示发起方，接受则两人进池
        LM.request(b.player, a.id(), true);
        LM.respond(a.id(), of(ModPayloads.LinkRequestS2C.class, drain(a)).get(0).requestId(), false);
        assertEquals(List.of("Alice 拒绝了随机参与邀请。"), toasts(drain(b)));
        // After the random link both are in the pool, so a further random invite is refused with a
        // toast to Bob.
        link(b, a, true);
        LM.request(b.player, a.id(), true);
        assertEquals(List.of("你和对方都已在随机转发池中。"), toasts(drain(b)));
    }

    @Test
    void enforceLinksForDropsLinksTheHardwareRuleNoLongerAllows() throws Exception {
        Peer a = join("Alice", true, true), b = join("Bob", true, true), c = join("Cara", true, true);
        Peer d = join("Dan", true, true), e = join("Eve", true, true);
        LM.setMode(a.id(), LinkMode.CHAIN);
        link(a, b, false);
        link(d, e, false);
        LM.setAllowNoHardware(b.id(), false); // 两侧都有硬件：链路保留
        assertEquals(b.id(), LM.getTarget(a.id()));
        // Cara's request to Bob is left pending to check whether a later hardware change clears
        // it.
        LM.request(c.player, b.id(), false);
        long pending = of(ModPayloads.LinkRequestS2C.class, drain(b)).get(0).requestId();

        // Alice losing hardware while Bob disallows players without it drops the link. Both get
        // the same notice, and Alice gets a status with her own id, an empty name and false.
        LM.hardwareState(a.id(), false);
        String notice = "§e「Alice」未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」，已自动断开该联机链路（请其连接设备或更换玩家）。";
        List<Object> got = drain(a);
        assertEquals(List.of(notice), toasts(got));
        assertTrue(got.contains(new ModPayloads.LinkStatusS2C(a.id(), "", false)), got.toString());
        assertEquals(List.of(notice), toasts(drain(b)));
        assertNull(LM.getTarget(a.id()));

        // 不再合法的待确认请求被清除：接受它什么也不发生
        LM.hardwareState(c.id(), false);
        // Cara has lost hardware and Bob disallows that, so accepting her old request gives Cara
        // nothing and sets no target.
        LM.respond(b.id(), pending, true);
        assertTrue(toasts(drain(c)).isEmpty());
        assertNull(LM.getTarget(c.id()));

        // 双方都允许无硬件参与：链路保留
        LM.hardwareState(d.id(), false);
        // Dan and Eve never turned the setting off, so Dan's link to Eve stays.
        assertEquals(e.id(), LM.getTarget(d.id()));
    }

    @Test
    void randomReceiverAndForwardNotices() throws Exception {
        Peer a = join("Alice", true, true), b = join("Bob", true, true), out = join("Olaf", true, true);
        link(a, b, true);
        Set<String> receivers = new HashSet<>();
        Peer receiver = null;
        // Each of 40 events goes to exactly one pool member, possibly Alice herself, and Alice's
        // toast names who got it. With an even draw, the chance that all 40 go to the same player
        // is 2 × 2^-40.
        for (long seq = 1; seq <= 40; seq++) {
            LM.relayStrength(a.id(), 10, 5, hit(seq, false));
            List<Object> toA = drain(a), toB = drain(b);
            List<ModPayloads.PartnerStrengthS2C> relayed = new ArrayList<>(of(ModPayloads.PartnerStrengthS2C.class, toA));
            relayed.addAll(of(ModPayloads.PartnerStrengthS2C.class, toB));
            assertEquals(List.of(new ModPayloads.PartnerStrengthS2C(10, 5, a.id(), "Alice", hit(seq, false))), relayed);
            receiver = of(ModPayloads.PartnerStrengthS2C.class, toA).isEmpty() ? b : a;
            assertEquals(List.of("你的伤害已随机转发给 " + receiver.player.getGameProfile().name() + "。"), toasts(toA));
            receivers.add(receiver.player.getGameProfile().name());
        }
        assertEquals(Set.of("Alice", "Bob"), receivers); // 池内每人（含自己）都会被抽到
        assertTrue(of(ModPayloads.PartnerStrengthS2C.class, drain(out)).isEmpty()); // 池外不接收

        // 同一事件再次上报：同一接收者，不再提示
        LM.relayStrength(a.id(), 10, 5, hit(40, false));
        List<Object> toA = drain(a), toB = drain(b);
        // The repeat must reach the receiver of the last loop pass, with no new toast to Alice.
        assertEquals(1, of(ModPayloads.PartnerStrengthS2C.class, receiver == a ? toA : toB).size());
        assertTrue(toasts(toA).isEmpty());
        // 持续伤害：2 秒内只提示一次；零强度不提示
        LM.relayStrength(a.id(), 10, 5, hit(41, true));
        LM.relayStrength(a.id(), 10, 5, hit(42, true));
        LM.relayStrength(a.id(), 0, 0, hit(43, false));
        // One toast in all: 41 and 42 are continuous and within two seconds, and 43 has zero
        // strength.
        assertEquals(1, toasts(drain(a)).size());
        drain(b);
        // 池外玩家的伤害不转发
        LM.relayStrength(out.id(), 10, 5, hit(1, false));
        assertTrue(of(ModPayloads.PartnerStrengthS2C.class, drain(a)).isEmpty());
        assertTrue(of(ModPayloads.PartnerStrengthS2C.class, drain(b)).isEmpty());
    }

    @Test
    void chainEdgesAndRelay() throws Exception {
        Peer a = join("Alice", true, true), b = join("Bob", true, true), c = join("Cara", true, true);
        LM.setMode(a.id(), LinkMode.CHAIN);
        link(a, b, false);
        LM.request(b.player, c.id(), false);
        LM.respond(c.id(), of(ModPayloads.LinkRequestS2C.class, drain(c)).get(0).requestId(), true);
        List<Object> toB = drain(b);
        // Several topology updates arrive while the chain forms, so only the last is checked. It
        // is compared as a set, so edge order doesn't matter.
        List<ChainEdge> edges = of(ModPayloads.TopologyS2C.class, toB).get(of(ModPayloads.TopologyS2C.class, toB).size() - 1).edges();
        assertEquals(Set.of(new ChainEdge(a.id(), "Alice", b.id(), "Bob"), new ChainEdge(b.id(), "Bob", c.id(), "Cara")),
                new HashSet<>(edges));
        List<ModPayloads.ChainS2C> chains = of(ModPayloads.ChainS2C.class, toB);
        // Bob's latest chain message names Alice on one side and Cara on the other, each with a
        // true flag.
        assertEquals(new ModPayloads.ChainS2C(true, a.id(), "Alice", true, c.id(), "Cara"), chains.get(chains.size() - 1));

        // 只转发给自己的下游
        LM.relayStrength(a.id(), 7, 8, hit(1, false));
        assertEquals(1, of(ModPayloads.PartnerStrengthS2C.class, drain(b)).size());
        assertTrue(of(ModPayloads.PartnerStrengthS2C.class, drain(c)).isEmpty());

        // 随机模式下不下发链
        LM.setMode(a.id(), LinkMode.RANDOM);
        // After Alice's switch to RANDOM, Cara gets an empty topology and a chain message with
        // false flags, her own id on both sides and empty names.
        List<Object> got = drain(c);
        assertTrue(got.contains(new ModPayloads.TopologyS2C(List.of())), got.toString());
        assertTrue(got.contains(new ModPayloads.ChainS2C(false, c.id(), "", false, c.id(), "")), got.toString());
    }

    @Test
    void presetSyncNeedsOpAndCooldown() throws Exception {
        Peer host = join("Host", true, true), bob = join("Bob", true, true), vanilla = join("Vic", false, false);
        Peer olga = join("Olga", true, true);
        String json = "{\"name\":\"全局同步\",\"maxStrength\":55}";
        // Bob is neither owner nor OP, so he only gets a refusal.
        LM.syncPreset(bob.player, json, "BOTH");
        assertEquals(List.of("只有 OP 才能执行全局预设同步。"), toasts(drain(bob)));
        // Host makes three calls. The blank preset is refused. The first valid one reaches the 2
        // other modded players, Bob and Olga but not vanilla Vic. The immediate repeat hits the
        // cooldown.
        LM.syncPreset(host.player, " ", "BOTH");
        LM.syncPreset(host.player, json, "BOTH");
        LM.syncPreset(host.player, json, "BOTH");
        List<String> hostToasts = toasts(drain(host));
        assertEquals(List.of("预设内容为空，无法同步。", "已向 2 名玩家发送全局预设同步。"), hostToasts.subList(0, 2));
        assertTrue(hostToasts.get(2).startsWith("全局预设同步过于频繁，请 "), hostToasts.get(2));
        assertEquals(List.of(new ModPayloads.PresetSyncS2C("Host", host.id(), json, "BOTH")),
                of(ModPayloads.PresetSyncS2C.class, drain(bob)));
        assertTrue(drain(vanilla).isEmpty());

        // 结果回给发起者；OP（非房主）也可同步
        LM.presetSyncResponse(bob.id(), host.id(), true);
        // The result goes only to the player named as sender, carrying Bob's name and answer.
        assertEquals(List.of(new ModPayloads.PresetSyncResultS2C("Bob", true)), drain(host));
        server.getPlayerList().op(new NameAndId(olga.player.getGameProfile()));
        // Olga, made OP, can sync right after Host hit the cooldown, and she reaches Host and Bob.
        LM.syncPreset(olga.player, json, "A_ONLY");
        assertEquals(List.of("已向 2 名玩家发送全局预设同步。"), toasts(drain(olga)));
    }

    @Test
    void setRuleOnlyFromOwnerOrOp() throws Exception {
        Peer host = join("Host", true, true), bob = join("Bob", true, true), olga = join("Olga", true, true);
        server.getPlayerList().op(new NameAndId(olga.player.getGameProfile()));
        LM.setRule(bob.id(), ModPayloads.UnextendedMode.DENY); // 非房主非 OP：忽略
        // Vic joins while Bob's ignored DENY leaves the starting rule in place; Val joins after
        // Olga, as OP, sets ALLOW_NOTICE.
        Peer quiet = join("Vic", false, false);
        LM.setRule(olga.id(), ModPayloads.UnextendedMode.ALLOW_NOTICE);
        Peer noticed = join("Val", false, false);
        // The test waits just over three seconds and ticks before checking; only Val, who joined
        // under ALLOW_NOTICE, gets the chat line.
        Thread.sleep(3100);
        LM.tick();
        assertTrue(drain(quiet).isEmpty());
        assertEquals(List.of("chat: 你未安装 Blank DG-LAB 模组，部分联机功能不可用。"), drain(noticed));
        LM.setRule(host.id(), ModPayloads.UnextendedMode.ALLOW);
    }
}
