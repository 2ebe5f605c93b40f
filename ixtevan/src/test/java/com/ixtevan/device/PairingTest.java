/*
 * Pairs an app client with the game's device server by scanning a QR code, then checks
 * disconnecting, re-pairing, channel-limit notices, changing the port by hand, and refusing a
 * connection that uses a wrong session path. Every test shares one game, started once in start,
 * and the static app field. bound() pairs again whenever an earlier test left that app unbound.
 * The Order annotations run the first-pairing test first and the port test second, and the two
 * tests without an annotation run after them, because JUnit gives those a larger default order
 * value.
 */
package com.ixtevan.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ixtevan.TestGame;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.screen.QrCodeRenderer;
import com.ixtevan.screen.QrCodeScreen;

import dglab.app.DGLabApp;
import game.Game;

/** 扫码配对、断开后重新配对；上限提示、错误会话路径被拒、手动输入的端口。 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PairingTest {
    private static Game game;
    private static DGLabApp app;
    /**
     * Singleton whose server state, QR content and reported limits the tests read directly instead
     * of parsing game output.
     */
    private final DeviceManager device = DeviceManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("");
    }

    @AfterAll
    static void stop() throws Exception {
        TestGame.command(game, "quit");
    }

    /** 已绑定的 APP（别的测试断开过就重新配对）。 */
    private static DGLabApp bound() throws Exception {
        // Pairs a new app with limits 200/200 when none exists yet or an earlier test disconnected
        // it, so the unordered tests do not depend on what ran before.
        if (app == null || !app.isBound()) app = TestGame.pairApp(200, 200);
        return app;
    }

    @Test
    @Order(1) // 首次配对（之后再连上的 APP 得到的是“已自动重连”）
    void qrScreenPairsTheAppAndDisconnectUnpairsIt() throws Exception {
        TestGame.command(game, "/ixtevan");
        TestGame.command(game, "press 扫码连接");
        String out = TestGame.command(game, "screen");
        assertTrue(out.contains("[screen] " + QrCodeScreen.class.getName()), out);
        assertTrue(out.contains("[text] 二维码已生成，请用手机扫码"), out);

        // APP 扫描保存下来的 PNG
        File png = QrCodeRenderer.getLastQrFile();
        assertTrue(png.isFile());
        String qr = DGLabApp.decodeQr(png);
        assertEquals(device.getQrCodeContent(), qr);
        // Marks the current output length so that the chat checks below only see messages written
        // after this app connects.
        int mark = TestGame.output().length();
        app = new DGLabApp(qr, 200, 200);
        app.connectBlocking();
        // The B-limit notice is the last one expected, so once it appears the captured chat also
        // holds the connect message and the A notice.
        TestGame.await("limit check", 5000, () -> TestGame.output().contains("[chat] ✓ B通道上限:200 已满足游戏配置！"));
        String chat = TestGame.output().substring(mark);
        int connected = chat.indexOf("[chat] ✓ 郊狼APP已连接，请在APP中手动调整A/B通道上限至 A:40 B:40");
        // The connect message must come before the A-limit notice; if either message is missing,
        // one of the two comparisons fails.
        assertTrue(connected >= 0 && connected < chat.indexOf("[chat] ✓ A通道上限:200 已满足游戏配置！"), chat);

        assertTrue(TestGame.command(game, "/dglab debug").contains("[chat]   Connected: true"));
        TestGame.command(game, "esc");
        out = TestGame.command(game, "screen");
        for (String text : new String[] {"[text] 已连接", "[text] A:0/40", "[text] B:0/40", "Button \"断开连接\""}) {
            assertTrue(out.contains(text), text + " in " + out);
        }

        // 断开：APP 先归零再被关闭
        int from = app.getReceived().size();
        TestGame.command(game, "press 断开连接");
        TestGame.await("APP closed", 5000, app::isClosed);
        // Only the messages received after from are compared: both strengths are set to 0 first,
        // then both channels are cleared, and the socket closes after that.
        assertEquals("[strength-1+2+0, strength-2+2+0, clear-1, clear-2]", TestGame.sent(app, from).toString());
        assertFalse(device.isServerRunning());

        // 再次扫码连接：新服务器、新会话，新的 APP 用二维码文字绑定
        TestGame.command(game, "press 扫码连接");
        app = TestGame.pairApp(200, 200);
        // A new server gives a new session, so the QR text must differ from the first one while
        // the device reports connected again.
        assertTrue(!device.getQrCodeContent().equals(qr) && device.isConnected());
        TestGame.command(game, "esc");
        TestGame.command(game, "esc");
    }

    @Test
    void limitNoticesFollowTheCategoryOfEachChannel() throws Exception {
        DGLabApp app = bound();
        String[][] steps = {
            // APP 上限 A B，期望的提示：只提示分类变了的通道
            {"10", "10", "⚠ A通道上限:10 低于游戏配置(40)，请继续调整", "⚠ B通道上限:10 低于游戏配置(40)，请继续调整"},
            {"12", "12"},
            {"200", "0", "✓ A通道上限:200 已满足游戏配置！", "⚠ B通道上限为0，请继续调整！"},
            {"0", "0", "⚠ APP端A/B通道上限均为0，设备无法输出！请在APP SOCKET控制中点击+按钮将上限调至游戏上限以上"},
            {"200", "200", "✓ A通道上限:200 已满足游戏配置！", "✓ B通道上限:200 已满足游戏配置！"},
        };
        int mark = TestGame.output().length();
        StringBuilder expected = new StringBuilder();
        for (String[] step : steps) {
            int a = Integer.parseInt(step[0]), b = Integer.parseInt(step[1]);
            app.setLimits(a, b);
            TestGame.await("APP report " + a + "/" + b, 5000,
                    () -> device.getAppLimitA() == a && device.getAppLimitB() == b);
            // Entries from index 2 on are the notices expected for a step; the 12/12 step adds
            // none because both channels stay in the same category as 10/10.
            for (int i = 2; i < step.length; i++) expected.append("[chat] ").append(step[i]).append("\n");
            // expected is a StringBuilder, so contains sees everything appended so far, including
            // this step's notices.
            TestGame.await("notices", 5000, () -> chatSince(mark).contains(expected));
        }
        // 提示按 APP 回报的顺序在游戏线程上发出，未变的分类（12/12）不在其中
        assertEquals(expected.toString(), chatSince(mark));
    }

    private static String chatSince(int mark) {
        // Multiline mode removes each line that does not start with [chat], together with its line
        // break; for example "[game] x\n[chat] y\n" becomes "[chat] y\n".
        return TestGame.output().substring(mark).replaceAll("(?m)^(?!\\[chat\\]).*\\R", "");
    }

    @Test
    @Order(2) // 第一个测试之后 APP 已连接，先断开才有「扫码连接」
    void aPortTypedIntoThePortFieldIsTakenByChange() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket closes at the end of the try block, so
        // the game can bind that port afterwards.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TestGame.command(game, "/ixtevan");
        TestGame.command(game, "press 断开连接");
        String out = TestGame.command(game, "press 扫码连接") + TestGame.command(game, "screen");
        // The groups are the field's x and y position and its current value.
        Matcher field = Pattern.compile("\\[widget\\] EditBox \"端口\" at (\\d+),(\\d+) .* value=\"(\\d+)\"").matcher(out);
        assertTrue(field.find(), out);
        // Clicks 2 pixels inside the field's top-left corner to focus it.
        TestGame.command(game, "click " + (Integer.parseInt(field.group(1)) + 2) + " " + (Integer.parseInt(field.group(2)) + 2));
        // Sends one backspace per digit of the old value, so a value of 25565 takes five presses
        // and leaves the field empty before the new port is typed.
        for (int i = 0; i < field.group(3).length(); i++) TestGame.command(game, "backspace");
        TestGame.command(game, "type " + port);
        assertTrue(TestGame.command(game, "press 更换").contains("[chat] [DGLab] 已更换端口到: " + port));
        TestGame.await("server on the typed port", 5000,
                () -> device.isServerRunning() && device.getQrCodeContent().contains(":" + port + "/"));
        assertEquals(port, IxteVanConfig.INSTANCE.serverPort);
        TestGame.command(game, "esc");
        TestGame.command(game, "esc");
    }

    @Test
    void wrongSessionPathIsRefusedAndTheBoundAppStays() throws Exception {
        DGLabApp app = bound();
        String qr = device.getQrCodeContent();
        // Keeps everything up to and including the last '/' of the real QR text and replaces only
        // the final session segment.
        DGLabApp stranger = new DGLabApp(qr.substring(0, qr.lastIndexOf('/') + 1) + "wrongsession", 200, 200);
        stranger.connectBlocking();
        TestGame.await("stranger closed", 5000, stranger::isClosed);
        TestGame.await("server saw the close", 5000,
                () -> device.getConnectionLog().stream().anyMatch(l -> l.startsWith("Closed: code=1008")));
        // Running a command lets the game thread complete a round, so any disconnect handling for
        // the stranger would already have been printed.
        TestGame.command(game, "heal 0"); // 游戏线程走过一轮
        assertFalse(stranger.isBound());
        assertTrue(TestGame.output().contains("code=1008 reason=Unknown session"));
        // 被拒连接的关闭不算 APP 断开
        assertTrue(app.isBound() && device.isConnected() && device.getState() == ConnectionState.CONNECTED);
        assertFalse(TestGame.output().contains("APP 暂时断开连接"));
    }
}
