/*
 * Drives the config screen through console commands in one running client. Saving writes the file
 * and asks for APP limits, large values need confirmation first, and picking a strength preset
 * moves the options. Clicks use fixed coordinates on a 427x240 screen. Before each test the file
 * is rewritten with only the IP and the current port and then reloaded, so every test starts from
 * defaults while the embedded server keeps its port.
 */
package com.ixtevan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ixtevan.TestGame;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.screen.ConfirmPresetScreen;

import dev.isxander.yacl3.gui.YACLScreen;
import dglab.app.DGLabApp;
import game.Game;

/** 配置界面（主菜单与 Mod Menu）、保存与读取、确认阈值、强度预设选项的联动。 */
class ConfigScreenTest {
    // 427x240 的配置界面：第 i 行在 y=38+18i，滑块 "+" 与枚举 ">" 在 x=393
    private static final String MAX_PLUS = "click 400 45"; // 最大强度限制（第 0 行）
    /**
     * Same row as MAX_PLUS, on the minus button to its left: row 0 starts at y=38, and y=45 falls
     * inside it.
     */
    private static final String MAX_MINUS = "click 375 45";
    /**
     * Row 6 starts at y = 38 + 18 * 6 = 146, so y=152 hits it.
     */
    private static final String PRESET_NEXT = "click 400 152"; // 强度预设（第 6 行）
    // 确认框（左键）
    private static final String CONFIRM = "click 213 160";
    private static final String CANCEL = "click 213 185";

    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("");
    }

    @AfterAll
    static void stop() throws Exception {
        TestGame.command(game, "quit");
    }

    @BeforeEach
    void defaults() throws Exception {
        // 每个测试从默认配置开始（保留 IP 与端口）
        int port = IxteVanConfig.INSTANCE.serverPort;
        Files.writeString(Path.of("config/ixtevan.json"),
                "{\"manualIp\": \"127.0.0.1\", \"serverPort\": " + port + "}");
        // Reload so INSTANCE matches the rewritten file before the test starts.
        IxteVanConfig.load();
    }

    /** 主菜单 → 模组配置，返回 screen 的输出。 */
    private static String openConfig() throws Exception {
        // The screen is reopened from the main menu on each call, so it shows the current INSTANCE
        // values.
        TestGame.command(game, "/ixtevan");
        TestGame.command(game, "press 模组配置");
        return TestGame.command(game, "screen");
    }

    private static String json() throws Exception {
        return TestGame.read("config/ixtevan.json");
    }

    @Test
    void saveWritesTheFileAsksForTheAppLimitsAndLoadsBack() throws Exception {
        // The APP client reports limits of 200 and is ready before the screen opens.
        DGLabApp app = new DGLabApp(DeviceManager.getInstance().getQrCodeContent(), 200, 200);
        app.connectBlocking();
        TestGame.await("app bound", 5000, () -> DeviceManager.getInstance().isReady());

        String out = openConfig();
        for (String tab : new String[] {"🎯 全局设置", "💥 伤害反馈", "📊 HUD设置"}) {
            assertTrue(out.contains("[widget] Button \"" + tab + "\""), tab);
        }
        assertTrue(out.contains("[text] 最大强度限制\n[text] 40\n"), out);

        TestGame.command(game, MAX_PLUS);
        out = TestGame.command(game, "press 保存");
        assertTrue(out.contains("[chat] ✓ 配置已保存"), out);
        // One plus click moved max strength from 40 to 41, and saving asks the user to set both
        // APP channel limits to that value.
        assertTrue(out.contains("请在APP中手动调整A/B通道上限至 A:41 B:41"), out);
        assertTrue(json().contains("\"maxStrength\": 41"), json());
        app.close();

        // Reloading as at a restart brings the saved 41 back from the file.
        IxteVanConfig.load(); // 重启时的读取
        assertEquals(41, IxteVanConfig.INSTANCE.maxStrength);

        // The modmenu command opens the same settings as a YACL screen.
        TestGame.command(game, "modmenu");
        assertInstanceOf(YACLScreen.class, game.minecraft().gui.screen());
    }

    @Test
    void saveAsksToConfirmFromStrength100OrMultiplierAbove2() throws Exception {
        // 99 与倍率 2.0：不询问，直接保存
        IxteVanConfig.INSTANCE.maxStrength = 99;
        // With maxStrength 99 and the multiplier at exactly 2.0, both just under the thresholds,
        // saving goes through with no dialog.
        IxteVanConfig.INSTANCE.damageMultiplierA = 2.0f;
        openConfig();
        assertTrue(TestGame.command(game, "press 保存").contains("[chat] ✓ 配置已保存"));
        assertTrue(json().contains("\"maxStrength\": 99"), json());

        // 100：询问；取消则文件与配置不变
        TestGame.command(game, MAX_PLUS);
        // One plus click raises 99 to 100, which brings up ConfirmPresetScreen on save.
        TestGame.command(game, "press 保存");
        assertInstanceOf(ConfirmPresetScreen.class, game.minecraft().gui.screen());
        TestGame.command(game, CANCEL);
        // Cancel leaves both the file and INSTANCE at 99.
        assertTrue(json().contains("\"maxStrength\": 99"), json());
        assertEquals(99, IxteVanConfig.INSTANCE.maxStrength);

        // 取消后回到同一配置界面：调低到 98 再保存，写入的是界面上的值
        assertInstanceOf(YACLScreen.class, game.minecraft().gui.screen());
        // The screen still shows 100 after cancel, so two minus clicks give 98, which shows the
        // saved value comes from the screen.
        TestGame.command(game, MAX_MINUS);
        TestGame.command(game, MAX_MINUS);
        assertTrue(TestGame.command(game, "press 保存").contains("[chat] ✓ 配置已保存"));
        assertTrue(json().contains("\"maxStrength\": 98"), json());
        assertEquals(98, IxteVanConfig.INSTANCE.maxStrength);

        // 倍率 2.1（只能来自预设或文件）：询问；确认则保存
        IxteVanConfig.INSTANCE.damageMultiplierB = 2.1f;
        // damageMultiplierB was set to 2.1 directly on INSTANCE; reopening the screen picks it up,
        // save asks again, and confirm writes it.
        openConfig();
        TestGame.command(game, "press 保存");
        assertInstanceOf(ConfirmPresetScreen.class, game.minecraft().gui.screen());
        assertTrue(TestGame.command(game, CONFIRM).contains("[chat] ✓ 配置已保存"));
        assertTrue(json().contains("\"damageMultiplierB\": 2.1"), json());
    }

    @Test
    void choosingAPresetMovesItsOptionsAndEditingOneSwitchesToCustom() throws Exception {
        // One click on > moves from the default preset to the next one, which sets max strength
        // and the A channel limit to 80.
        openConfig(); // 默认为轻度体验
        String out = TestGame.command(game, PRESET_NEXT) + TestGame.command(game, "screen");
        assertTrue(out.contains("[text] 强度预设\n[text] 中等刺激"), out);
        assertTrue(out.contains("[text] 最大强度限制\n[text] 80\n") && out.contains("[text] A通道强度上限\n[text] 80\n"), out);
        TestGame.command(game, "press 💥 伤害反馈");
        out = TestGame.command(game, "screen");
        assertTrue(out.contains("[text] 最小强度\n[text] 5\n") && out.contains("[text] 最大强度\n[text] 80\n")
                && out.contains("[text] A通道强度\n[text] 50\n"), out);

        // Row 4 starts at y = 38 + 18 * 4 = 110, so y=115 hits the minimum strength plus button;
        // that edit switches the preset option to custom while max strength keeps the preset's 80.
        TestGame.command(game, "click 400 115"); // 最小强度 +1（第 4 行）
        TestGame.command(game, "press 🎯 全局设置");
        out = TestGame.command(game, "screen");
        assertTrue(out.contains("[text] 强度预设\n[text] 自定义"), out);
        assertTrue(out.contains("[text] 最大强度限制\n[text] 80\n"), out);
    }
}
