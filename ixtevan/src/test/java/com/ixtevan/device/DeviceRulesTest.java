/*
 * Runs one client with channel A limited to 30 in the config and A/B sync off. It pairs a DGLabApp
 * client reporting limits of 25 and 200, then pauses the game so strengths change only through the
 * tests' sendPulse calls. The tests check the effective and displayed limits for each channel
 * mode, how sendPulse clamps, raises and syncs strengths, and the messages the APP receives.
 * restore puts back the mode, sync and minimum after each test.
 */
package com.ixtevan.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixtevan.TestGame;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.IxteVanConfig.ChannelMode;

import dglab.app.DGLabApp;
import game.Game;

/** 强度规则：各通道模式下的有效/显示上限，限幅与下限，sendTempIntensity 发给 APP 的消息。 */
class DeviceRulesTest {
    private static Game game;
    private static DGLabApp app;
    private final DeviceManager device = DeviceManager.getInstance();
    private final IxteVanConfig cfg = IxteVanConfig.INSTANCE;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("\"channelLimitA\": 30, \"syncABChannels\": false");
        app = TestGame.pairApp(25, 200);
        TestGame.command(game, "pause on"); // 游戏暂停：tick 不再动强度，只有测试调用 sendPulse
        TestGame.command(game, "heal 0");   // 等进入暂停那一 tick 的归零过去
    }

    @AfterAll
    static void stop() throws Exception {
        TestGame.command(game, "quit");
    }

    @AfterEach
    void restore() {
        cfg.channelMode = ChannelMode.BOTH;
        cfg.syncABChannels = false;
        cfg.minStrength = 0;
    }

    private void appLimits(int a, int b) throws Exception {
        app.setLimits(a, b);
        // Limit reports arrive asynchronously, so wait until DeviceManager holds both new values.
        TestGame.await("APP report", 5000, () -> device.getAppLimitA() == a && device.getAppLimitB() == b);
    }

    @Test
    void effectiveAndDisplayLimitsFollowTheChannelMode() throws Exception {
        // maxStrength 40，channelLimitA 30 / B 40
        Object[][] cases = {
            // APP 上限 A B, 模式, 有效 A B, 显示 A B
            {25, 200, ChannelMode.BOTH, 40, 40, 40, 40},     // 双通道只看 maxStrength
            {25, 200, ChannelMode.ONLY_A, 25, 0, 25, 0},     // min(APP, 配置, max)；另一通道为 0
            {25, 200, ChannelMode.ONLY_B, 0, 40, 0, 200},    // 显示 APP 的上限
            {0, 200, ChannelMode.ONLY_A, 30, 0, 30, 0},      // APP 上限为 0：只用配置
        };
        // Traced: ONLY_A with APP 25 gives min(25, 30, 40) = 25; ONLY_B with APP 200 gives
        // min(200, 40, 40) = 40 but displays 200; APP 0 drops the APP term, giving min(30, 40) =
        // 30.
        for (Object[] c : cases) {
            appLimits((int) c[0], (int) c[1]);
            cfg.channelMode = (ChannelMode) c[2];
            String what = c[0] + "/" + c[1] + " " + c[2];
            assertEquals(c[3] + "/" + c[4], device.getEffectiveLimitA() + "/" + device.getEffectiveLimitB(), what);
            assertEquals(c[5] + "/" + c[6], device.getDisplayLimitA() + "/" + device.getDisplayLimitB(), what);
        }
        // Back to the limits paired at start, for the other tests.
        appLimits(25, 200);
    }

    @Test
    void pulseStrengthIsClampedRaisedToMinStrengthAndSynced() throws Exception {
        cfg.minStrength = 10;
        int from = app.getReceived().size();
        // A's 60 is cut to maxStrength 40 and B's 5 is raised to minStrength 10; 300 ms gives
        // three 100 ms frames.
        device.sendPulse(60, 5, 300);
        assertEquals("40/10", device.getStrengthA() + "/" + device.getStrengthB()); // maxStrength；minStrength
        TestGame.awaitSent(app, from, "strength-1+2+40", "strength-2+2+10", "pulse-B×3");

        from = app.getReceived().size();
        // Zero is not raised to minStrength, while B's 5 still becomes 10.
        device.sendPulse(0, 5, 300); // 0 保持为 0
        TestGame.awaitSent(app, from, "strength-1+2+0", "strength-2+2+10", "pulse-B×3");

        cfg.syncABChannels = true;
        from = app.getReceived().size();
        // With sync on, both channels take max(12, 30) = 30.
        device.sendPulse(12, 30, 300); // 同步取较大值
        TestGame.awaitSent(app, from, "strength-1+2+30", "strength-2+2+30", "pulse-B×3");
    }

    @Test
    void tempIntensitySplitsLongPulsesAndZeroesTheUnusedChannel() throws Exception {
        cfg.channelMode = ChannelMode.ONLY_A;
        int from = app.getReceived().size();
        // 15000 ms is 150 frames, sent as one message of 100 frames and one of 50; channel B is
        // cleared and set to 0 instead of pulsed.
        device.sendPulse(60, 60, 15000); // A 限到 APP 上限 25；B 不用
        TestGame.awaitSent(app, from, "clear-1", "strength-1+2+25", "pulse-A×100", "pulse-A×50",
                "clear-2", "strength-2+2+0");
        assertTrue(TestGame.sent(app, from).stream().noneMatch(m -> m.startsWith("pulse-B")));
        String frame = "\"" + DeviceManager.BEAT_WAVEFORM[0] + "\""; // 每 100 ms 一帧节拍波形
        // The 50-frame message must hold exactly 50 copies of the first beat frame.
        assertTrue(app.getReceived().contains("pulse-A:[" + String.join(",", Collections.nCopies(50, frame)) + "]"));
    }
}
