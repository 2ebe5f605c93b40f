package com.ixtevan.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ixtevan.TestGame;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.IxteVanConfig.HudStyle;

import game.Game;

/** 任务 6：HUD 编辑界面（右键拖动、放大/缩小、样式、复位），确认保存，取消与 ESC 恢复。 */
class HudEditScreenTest {
    // 默认位置（0%, 30%）的 HUD 内一点，拖到右下角（越界处取边界）
    private static final String DRAG_TO_CORNER = "drag 40 80 1000 1000 1";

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
    void defaultHud() {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        cfg.hudXRatio = 0.0f;
        cfg.hudYRatio = 0.3f;
        cfg.hudScale = 1.0f;
        cfg.hudStyle = HudStyle.BAR;
    }

    private static String open() throws Exception {
        TestGame.command(game, "/ixtevan");
        return TestGame.command(game, "press HUD位置编辑");
    }

    /** 拖到右下角、放大两次缩小一次、样式切两次（进度条 → 波浪 → 纯数字）。 */
    private static String edit() throws Exception {
        for (String line : new String[] {DRAG_TO_CORNER, "press 放大", "press 放大", "press 缩小", "press 样式", "press 样式"}) {
            TestGame.command(game, line);
        }
        return TestGame.command(game, "screen");
    }

    private static List<Object> hud() {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        return List.of(cfg.hudXRatio, cfg.hudYRatio, cfg.hudScale, cfg.hudStyle);
    }

    @Test
    void confirmSavesTheEditAndTheHudIsDrawnThere() throws Exception {
        open();
        assertTrue(edit().contains("[text] 位置: 100% x 100%  缩放: 1.1x  样式: 纯数字"));
        TestGame.command(game, "press 复位");
        assertTrue(TestGame.command(game, "screen").contains("[text] 位置: 0% x 30%  缩放: 1.0x"));

        TestGame.command(game, DRAG_TO_CORNER);
        TestGame.command(game, "press 放大");
        TestGame.command(game, "press 确认");
        String json = TestGame.read("config/ixtevan.json");
        assertTrue(json.contains("\"hudXRatio\": 1.0") && json.contains("\"hudYRatio\": 1.0")
                && json.contains("\"hudScale\": 1.1") && json.contains("\"hudStyle\": \"number\""), json);

        // 下一帧：纯数字样式，全部画在右下四分之一
        TestGame.command(game, "esc");
        String out = TestGame.command(game, "screen");
        assertTrue(out.contains("[text] A: 0/40"), out);
        BufferedImage frame = ImageIO.read(new File(out.substring(out.indexOf("[frame] ") + 8).trim()));
        int lit = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int rgb = frame.getRGB(x, y);
                if (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 150) continue;
                assertTrue(x >= frame.getWidth() / 2 && y >= frame.getHeight() / 2, "lit at " + x + "," + y);
                lit++;
            }
        }
        assertTrue(lit > 0);
    }

    @Test
    void cancelAndEscRestoreTheHud() throws Exception {
        List<Object> before = hud();
        open();
        edit();
        TestGame.command(game, "press 取消");
        assertEquals(before, hud());

        open();
        edit();
        TestGame.command(game, "esc");
        assertEquals(before, hud());
    }
}
