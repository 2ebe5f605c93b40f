/*
 * Opens the host game in this JVM to LAN and starts two more clients as child processes: one with
 * the mod and one flagged --vanilla. Apps are paired to the host and to the modded remote client.
 * The tests then check player-list badges, chain and random-pool damage relay, the rule against
 * players without hardware, preset sync, and the disconnect of the unmodded client. Remote feeds
 * console commands to a child process through stdin and collects its merged output into a buffer.
 * Its waits search only the text after a recorded mark. The host game, the remotes, the two apps
 * and the remote's QR text are static and shared by all tests. Only the vanilla test has a fixed
 * place, last, so helpers such as aliceLinkScreen first bring the host's screen and link mode to a
 * known state.
 */
package com.ixtevan.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ixtevan.TestGame;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.network.ModPayloads.ChainEdge;
import com.ixtevan.network.ModPayloads.LinkMode;
import com.ixtevan.screen.LinkConfigScreen;
import com.ixtevan.screen.MainMenuScreen;

import dglab.app.DGLabApp;
import game.Game;
import net.minecraft.server.MinecraftServer;

/**
 * Alice 的单人世界开放到局域网（内置服务器，本 JVM），Bob 与原版客户端 Carol 各在子进程中加入；
 * Alice 与 Bob 各绑定一个 APP 替身；Alice 关闭未满血触发，她的 APP 只收伤害的强度。
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultiplayerTest {
    /**
     * Player-list entries and chain edges are matched against these UUIDs derived from the player
     * names.
     */
    private static final UUID ALICE = MinecraftServer.offlineId("Alice"), BOB = MinecraftServer.offlineId("Bob");
    private static Game alice;
    private static Remote bob, carol;
    private static DGLabApp aliceApp, bobApp;
    private static String bobQr;

    @BeforeAll
    static void start() throws Exception {
        // maxStrength 55 is checked later in the remote's synced config, DENY makes the host
        // disconnect the vanilla client, and the arguments start a client named Alice that opens
        // LAN on port 0.
        alice = TestGame.start("\"maxStrength\": 55, \"allowUnextendedJoin\": \"DENY\","
                + " \"enableLowHealthFeedback\": false", "client", "--name", "Alice", "--lan", "0");
        // The LAN address, with the port actually chosen, is read back from the host output.
        Matcher lan = Pattern.compile("open to LAN on (127\\.0\\.0\\.1:\\d+)").matcher(TestGame.output());
        assertTrue(lan.find());
        aliceApp = app(DeviceManager.getInstance().getQrCodeContent());

        bob = new Remote("bob", "--name", "Bob", "--connect", lan.group(1));
        bob.await(0, "[game] Bob joined the world");
        bob.run("/ixtevan", "[screen] " + MainMenuScreen.class.getName());
        bob.run("press 扫码连接", "[screen] com.ixtevan.screen.QrCodeScreen");
        File png = new File("bob/config/ixtevan_qrcode.png");
        // Decoding is retried until it succeeds, and any exception counts as not ready yet.
        TestGame.await("Bob's QR code", 5000, () -> {
            try {
                bobQr = DGLabApp.decodeQr(png);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        bobApp = app(bobQr);
        // Leaves Bob on the link configuration screen, which later screenShows checks read from.
        bob.run("/ixtevan", "[screen] " + MainMenuScreen.class.getName());
        bob.run("press 联机设置", "[screen] " + LinkConfigScreen.class.getName());
        carol = new Remote("carol", "--name", "Carol", "--connect", lan.group(1), "--vanilla");
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks let cleanup run even if start failed before creating everything.
        for (Remote r : new Remote[] {bob, carol}) if (r != null) r.stop();
        for (DGLabApp app : new DGLabApp[] {aliceApp, bobApp}) if (app != null) app.close();
        TestGame.command(alice, "quit");
    }

    private static DGLabApp app(String qr) throws Exception {
        DGLabApp app = new DGLabApp(qr, 200, 200);
        app.connectBlocking();
        TestGame.await("APP bound", 5000, app::isBound);
        return app;
    }

    private static String cmd(String line) throws Exception {
        return TestGame.command(alice, line);
    }

    private static void awaitAlice(int from, String text) throws InterruptedException {
        // Searches only from index from, so text printed before the action cannot satisfy the
        // wait.
        TestGame.await(text, 5000, () -> TestGame.output().indexOf(text, from) >= 0);
    }

    /** Alice 的 APP 自第 from 条起收到的非零 A 通道强度（先等片刻，让本地脉冲若有也已到达）。 */
    private static List<String> aliceStrengths(int from) throws InterruptedException {
        // Keeps only messages of the form strength-1+2+N where N is nonzero with no leading zero;
        // for example strength-1+2+24 is kept and strength-1+2+0 is dropped.
        Thread.sleep(500);
        return TestGame.sent(aliceApp, from).stream().filter(m -> m.matches("strength-1\\+2\\+[1-9]\\d*")).toList();
    }

    /** Alice 打开联机设置，模式不同则按「切换模式」；Bob 的界面随之显示该模式。 */
    private static void aliceLinkScreen(LinkMode mode) throws Exception {
        // The main menu is opened only when the link screen is not already showing.
        if (!(alice.minecraft().gui.screen() instanceof LinkConfigScreen)) {
            cmd("/ixtevan");
            TestGame.await("main menu", 2000, () -> alice.minecraft().gui.screen() instanceof MainMenuScreen);
            cmd("press 联机设置");
        }
        // Presses the mode button once when the current mode differs from the wanted one.
        if (LinkClientState.get().getLinkMode() != mode) cmd("press 切换模式");
        // Waits until Bob's screen shows the label of the new mode.
        bob.screenShows("当前模式：" + (mode == LinkMode.CHAIN ? "链式定向" : "随机转发"));
    }

    /** Alice 在链式模式下把 Bob 设为转发目标，Bob 接受，Bob 的链图显示 Alice → 自己。 */
    private static void linkAliceToBob() throws Exception {
        int from = TestGame.output().length(), bobFrom = bob.mark();
        cmd("press 设置转发目标");
        bob.await(bobFrom, "[screen] com.ixtevan.screen.LinkRequestScreen 转发目标请求");
        bob.run("press 接受", "[chat] 已接受，对方受伤的强度将转发给你。");
        awaitAlice(from, "[chat] 已设置转发目标：Bob。");
        bob.screenShows("[text] Alice\n[text] →\n[text] 自己\n");
    }

    @Test
    void playerListMarksAndCoyoteBadges() throws Exception {
        // Bob's entry must show both the mod and hardware flags and neither the host nor the op
        // flag.
        TestGame.await("Bob listed with mod and hardware", 5000, () -> LinkClientState.get().getPlayers().stream()
                .anyMatch(e -> e.uuid().equals(BOB) && e.hasMod() && e.hasHardware() && !e.isHost() && !e.isOp()));
        assertTrue(LinkClientState.get().isSelfHost() && LinkClientState.get().isSelfOp());
        bob.screenShows("▶ Alice [模组][硬件]");
        String shown = cmd("tab") + cmd("nametag Bob");
        // Both players carry the U+E000 badge while their apps are bound; after Bob's app closes,
        // his tab line switches to U+E001.
        assertTrue(shown.contains("[tab] [U+E000] Alice\n") && shown.contains("[tab] [U+E000] Bob\n")
                && shown.contains("[nametag] [U+E000] Bob\n"), shown);

        // Bob 的 APP 断开：硬件状态传到服务器，Alice 的 Tab 显示 Bob 未连接；重新绑定后恢复
        bobApp.close();
        TestGame.await("Bob without hardware", 5000, () -> !LinkClientState.get().hasHardwareOf(BOB));
        assertTrue(cmd("tab").contains("[tab] [U+E001] Bob\n"));
        bobApp = app(bobQr);
        TestGame.await("Bob with hardware", 5000, () -> LinkClientState.get().hasHardwareOf(BOB));

        // Alice 在扫码界面连上后按「重新生成」（急停并重启内置服务器）：同样传到服务器，Bob 的列表随之变化；扫新码后恢复
        cmd("/ixtevan");
        cmd("press 断开连接");
        cmd("press 扫码连接");
        aliceApp = TestGame.pairApp(200, 200);
        bob.screenShows("▶ Alice [模组][硬件]");
        // Regenerating the code drops Alice's hardware state until a new app is paired with the
        // new code.
        cmd("press 重新生成");
        bob.screenShows("▶ Alice [模组][无硬件]");
        aliceApp = TestGame.pairApp(200, 200);
        bob.screenShows("▶ Alice [模组][硬件]");
    }

    @Test
    void chainModeRequestRelayAndBreak() throws Exception {
        aliceLinkScreen(LinkMode.CHAIN);
        int from = TestGame.output().length(), bobFrom = bob.mark();
        cmd("press 设置转发目标");
        bob.await(bobFrom, "[screen] com.ixtevan.screen.LinkRequestScreen 转发目标请求");
        // The first request is refused; linkAliceToBob then sends a second one that is accepted.
        bob.run("press 拒绝", "[chat] 已拒绝对方的转发目标请求。");
        awaitAlice(from, "[chat] Bob 拒绝了你的伤害互换请求。");

        linkAliceToBob();
        TestGame.await("chain Alice → Bob", 5000, () ->
                LinkClientState.get().getChainEdges().equals(List.of(new ChainEdge(ALICE, "Alice", BOB, "Bob"))));
        String screen = cmd("screen");
        assertTrue(screen.contains("[text] 伤害转发链：\n[text] 自己\n[text] →\n[text] Bob\n"), screen);

        // Alice 受伤：Bob 的 APP 收到强度，Bob 的聊天栏写明来源与强度；Alice 自己的 APP 不收
        int appFrom = bobApp.getReceived().size(), aliceFrom = aliceApp.getReceived().size(), relayFrom = bob.mark();
        cmd("hurt fall 4");
        bob.await(relayFrom, "[chat] [联机伤害] Alice 受伤，传给您的强度：A=24 B=24");
        TestGame.await("Bob's APP pulsed", 3000, () -> bobApp.getReceived().stream().skip(appFrom)
                .anyMatch(m -> m.matches("strength-1\\+2\\+[1-9]\\d*")));
        // While the link is active, Alice's own app receives no nonzero A strength for her hit.
        assertEquals(List.of(), aliceStrengths(aliceFrom));
        cmd("heal 20");

        // Alice 解除转发目标：她的伤害又作用于自己的 APP；再建立后由 Bob 解除被控制
        cmd("press 解除转发目标");
        TestGame.await("link broken by Alice", 5000, () -> !LinkClientState.get().isLinked());
        int ownFrom = aliceApp.getReceived().size();
        cmd("hurt fall 4");
        // Once the link is broken, the same fall sends 24 to Alice's app again.
        TestGame.awaitSent(aliceApp, ownFrom, "strength-1+2+24");
        cmd("heal 20");
        linkAliceToBob();
        bob.run("press 解除被控制", "[chat] 已请求解除他人对你的控制。");
        TestGame.await("link broken by Bob", 5000, () -> !LinkClientState.get().isLinked());
    }

    @Test
    void randomPoolRelayAndLeave() throws Exception {
        aliceLinkScreen(LinkMode.RANDOM);
        int invited = bob.mark();
        cmd("press 邀请随机参与");
        bob.await(invited, "[screen] com.ixtevan.screen.LinkRequestScreen 随机参与邀请");
        bob.run("press 接受", "[chat] 你已加入随机转发池。");
        TestGame.await("both in the pool", 5000, () -> LinkClientState.get().getRandomPool().equals(Set.of(ALICE, BOB)));

        // 伤害转发给池中一人（可能是自己）：Alice 的聊天栏写明是谁，那人收到强度；Alice 的 APP 只在选中她时收到一次
        int from = TestGame.output().length(), bobFrom = bob.mark(), aliceFrom = aliceApp.getReceived().size();
        cmd("hurt fall 4");
        awaitAlice(from, "[chat] 你的伤害已随机转发给 ");
        // Reads the chosen player's name from the chat so the test can wait for the relay message
        // on the right side.
        Matcher named = Pattern.compile("你的伤害已随机转发给 (\\w+)。").matcher(TestGame.output().substring(from));
        assertTrue(named.find());
        String relayed = "[chat] [联机伤害] Alice 受伤，传给您的强度：A=24 B=24";
        if (named.group(1).equals("Bob")) bob.await(bobFrom, relayed);
        else awaitAlice(from, relayed);
        // Alice's app gets exactly one strength of 24 only when she herself was chosen.
        assertEquals(named.group(1).equals("Bob") ? List.of() : List.of("strength-1+2+24"), aliceStrengths(aliceFrom));
        cmd("heal 20");

        cmd("press 退出随机池");
        TestGame.await("Alice out of the pool", 5000, () -> LinkClientState.get().getRandomPool().equals(Set.of(BOB)));
    }

    @Test
    void noHardwareRuleDropsAndRefusesLinks() throws Exception {
        aliceLinkScreen(LinkMode.CHAIN);
        // Bob turns off participation without hardware, so the link must drop once Alice's app
        // disconnects.
        bob.run("press 无硬件参与", "[chat] 已禁止无硬件玩家参与");
        linkAliceToBob();

        // Alice 的 APP 断开：Bob 不允许无硬件参与，链路断开，双方收到说明；再请求被拒绝
        int from = TestGame.output().length(), bobFrom = bob.mark();
        aliceApp.close();
        String notice = "[chat] 「Alice」未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」，已自动断开该联机链路";
        awaitAlice(from, notice);
        bob.await(bobFrom, notice);
        TestGame.await("link dropped", 5000, () -> !LinkClientState.get().isLinked());
        cmd("press 设置转发目标");
        awaitAlice(from, "[chat] 无法建立链路：任一方未连接郊狼硬件，且有一方未开启「允许无硬件玩家参与」。");

        bob.run("press 无硬件参与", "[chat] 已允许无硬件玩家参与。");
        // Re-pairs Alice with the current QR text so the following tests have her hardware state
        // back.
        aliceApp = app(DeviceManager.getInstance().getQrCodeContent());
        bob.screenShows("▶ Alice [模组][硬件]");
    }

    @Test
    void presetSyncFromTheOp() throws Exception {
        // Passing the current mode means the mode button is not pressed.
        aliceLinkScreen(LinkClientState.get().getLinkMode());
        int from = TestGame.output().length(), bobFrom = bob.mark();
        cmd("press 预设同步");
        bob.await(bobFrom, "[screen] com.ixtevan.screen.PresetSyncScreen 全局预设同步");
        bob.run("press 接受", "[chat] 已接受 Alice 的全局预设同步。");
        // Reads Bob's config file directly to confirm that the host's maxStrength of 55 was
        // written there.
        assertTrue(Files.readString(Path.of("bob/config/ixtevan.json")).contains("\"maxStrength\": 55"));
        awaitAlice(from, "[chat] [全局预设同步] 结果反馈：\n接受：Bob");

        cmd("press 预设同步");
        // A second sync right after the first is refused as too frequent.
        awaitAlice(from, "[chat] 全局预设同步过于频繁，请 ");
        // Bob is not an op, so his own sync request is refused.
        bob.run("press 预设同步", "[chat] 只有 OP 才能执行全局预设同步。");
    }

    @Test
    @Order(Integer.MAX_VALUE) // 最后：Carol 的 3 秒宽限与其他测试重叠
    void vanillaClientIsDisconnectedUnderDeny() throws Exception {
        // Searches from 0 because Carol's output has been collecting since start.
        carol.await(0, "[game] Carol joined the world");
        carol.await(0, "[disconnected] 服务器不允许未安装 Blank DG-LAB 模组的玩家加入。");
        TestGame.await("Carol gone from the list", 5000, () -> LinkClientState.get().getPlayers().stream()
                .noneMatch(e -> e.name().equals("Carol")));
    }

    /** 子进程中的客户端：自己的游戏目录（manualIp 为 127.0.0.1），经控制台驱动。 */
    private static final class Remote {
        private final Process process;
        private final PrintWriter in;
        /**
         * StringBuffer is synchronized, because the reader thread appends to it while the test
         * thread reads it.
         */
        private final StringBuffer out = new StringBuffer();

        Remote(String dir, String... args) throws IOException {
            Path gameDir = Path.of(dir).toAbsolutePath();
            Files.createDirectories(gameDir.resolve("config"));
            // Writes the config with manualIp before the process starts, so the client reads it on
            // launch.
            Files.writeString(gameDir.resolve("config/ixtevan.json"), "{\"manualIp\": \"127.0.0.1\"}");
            // The classpath is built from ../classes plus the contents of ../classpath.txt, both
            // resolved against the current working directory.
            String cp = Path.of("../classes").toAbsolutePath() + File.pathSeparator
                    + Files.readString(Path.of("../classpath.txt")).trim();
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8", "-cp", cp, "game.Game", "client"));
            cmd.addAll(List.of(args));
            // Runs in its own game directory with stderr merged into stdout, so a single reader
            // captures all output.
            process = new ProcessBuilder(cmd).directory(gameDir.toFile()).redirectErrorStream(true).start();
            in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
            Thread reader = new Thread(() -> {
                try {
                    // Reading ends when the stream closes; a RuntimeException after the process
                    // ends is ignored.
                    process.inputReader(StandardCharsets.UTF_8).lines().forEach(l -> out.append(l).append('\n'));
                } catch (RuntimeException ignored) {
                    // 进程已结束
                }
            });
            // A daemon thread does not keep the JVM alive after the tests finish.
            reader.setDaemon(true);
            reader.start();
        }

        int mark() {
            return out.length();
        }

        void await(int from, String text) throws InterruptedException {
            try {
                TestGame.await(text, 8000, () -> out.indexOf(text, from) >= 0);
            } catch (AssertionError e) {
                // Adds the output seen since from to the failure message.
                throw new AssertionError(e.getMessage() + " in:\n" + out.substring(from), e);
            }
        }

        /** 发一行控制台命令，等到此后的输出含 expect。 */
        void run(String line, String expect) throws InterruptedException {
            // The mark is taken before sending, so only output produced after the command can
            // match.
            int from = mark();
            in.println(line);
            await(from, expect);
        }

        /** 反复打印当前界面，直到其中出现 text。 */
        void screenShows(String text) throws InterruptedException {
            // Each round prints the screen, waits for its [frame] line and searches only that new
            // output; it gives up after 8 s and pauses 100 ms between rounds.
            long end = System.currentTimeMillis() + 8000;
            while (true) {
                int from = mark();
                run("screen", "[frame]");
                if (out.indexOf(text, from) >= 0) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("screen without " + text);
                Thread.sleep(100);
            }
        }

        void stop() throws InterruptedException {
            in.println("quit");
            // If the child has not exited 5 s after quit, it is killed.
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
