/*
 * Drives one shared game through TestGame commands to check the HUD editor's drag, scale, style,
 * reset, confirm, cancel and ESC, and how a horizontal HUD draws at two scales. Screen checks read
 * '[text]' lines from a 'screen' dump or the frame image named after '[frame] '. A pixel counts as
 * lit when its red, green and blue sum to 150 or more.
 */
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
import com.ixtevan.config.IxteVanConfig.HudLayout;
import com.ixtevan.config.IxteVanConfig.HudStyle;
import com.ixtevan.hud.IxteVanHud;

import game.Game;

/** HUD 编辑界面（左键拖动、放大/缩小、样式、复位），确认保存，取消与 ESC 恢复；横排 HUD 的缩放与背景框。 */
class HudEditScreenTest {
    // 默认位置（0%, 30%）的 HUD 内一点，拖到右下角（越界处取边界）
    private static final String DRAG_TO_CORNER = "drag 40 80 1000 1000";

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
        // Rewrites the shared config before each test so one test's confirm can't leak into the
        // next. The edit tests expect exactly these values, both as '0% x 30%  1.0x' and in the
        // restore check.
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        cfg.hudXRatio = 0.0f;
        cfg.hudYRatio = 0.3f;
        cfg.hudScale = 1.0f;
        cfg.hudStyle = HudStyle.BAR;
        cfg.hudLayout = HudLayout.VERTICAL;
    }

    private static String open() throws Exception {
        TestGame.command(game, "/ixtevan");
        return TestGame.command(game, "press HUD位置编辑");
    }

    /** 拖到右下角、放大两次缩小一次、样式切两次（进度条 → 波浪 → 纯数字）。 */
    private static String edit() throws Exception {
        // Trace from the defaults: the drag ends past the edge, so the position clamps to 100% x
        // 100%. Scale goes 1.0, 1.1, 1.2 and back to 1.1. Style goes bar, wave, then number (纯数字).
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
        // Reset restores position and scale but keeps the style. After one more drag and one
        // enlarge, the saved file therefore has 1.0, 1.0, 1.1 and style number.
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
        // The image path is everything after the 8-character '[frame] ' marker.
        BufferedImage frame = ImageIO.read(new File(out.substring(out.indexOf("[frame] ") + 8).trim()));
        int lit = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int rgb = frame.getRGB(x, y);
                if (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 150) continue;
                // Every lit pixel must be in the lower-right quarter, e.g. x of at least 480 on a
                // 960-wide frame. The later lit > 0 check keeps a blank frame from passing.
                assertTrue(x >= frame.getWidth() / 2 && y >= frame.getHeight() / 2, "lit at " + x + "," + y);
                lit++;
            }
        }
        assertTrue(lit > 0);
    }

    /** 不开界面时一帧中亮像素的范围 {左, 上, 右, 下}（GUI 像素），并检查它们都在左上角 HUD 的背景框内。 */
    private static int[] litBoundsOfHudAt(float scale) throws Exception {
        // The allowed box is twice the width and height IxteVanHud reports, counted from the
        // frame's top-left corner. It only fits a HUD placed at 0% x 0%, as the caller does.
        IxteVanConfig.INSTANCE.hudScale = scale;
        String out = TestGame.command(game, "screen");
        BufferedImage frame = ImageIO.read(new File(out.substring(out.indexOf("[frame] ") + 8).trim()));
        int boxW = IxteVanHud.getHudWidth(game.minecraft()) * 2, boxH = IxteVanHud.getHudHeight(game.minecraft()) * 2;
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                int rgb = frame.getRGB(x, y);
                if (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF) < 150) continue;
                assertTrue(x < boxW && y < boxH, "scale " + scale + ": lit at " + x + "," + y + " outside " + boxW + "x" + boxH);
                b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
            }
        }
        return b;
    }

    @Test
    void horizontalHudStaysInItsBoxAndItsTextFollowsTheScale() throws Exception {
        // Three ESC presses close any screen an earlier test left open in the shared game. x is 0
        // from setup, so setting y to 0 puts the HUD at the top-left.
        for (int i = 0; i < 3; i++) TestGame.command(game, "esc");
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        cfg.hudLayout = HudLayout.HORIZONTAL;
        cfg.hudYRatio = 0.0f;
        int[] full = litBoundsOfHudAt(1.0f), half = litBoundsOfHudAt(0.5f);
        // 文字与条一起缩小：亮像素的宽与高都约为一半
        float w = (half[2] - half[0]) / (float) (full[2] - full[0]), h = (half[3] - half[1]) / (float) (full[3] - full[1]);
        assertTrue(w > 0.4f && w < 0.6f && h > 0.4f && h < 0.6f, "width x" + w + ", height x" + h);
    }

    @Test
    void cancelAndEscRestoreTheHud() throws Exception {
        // Cancel and ESC must each leave all four fields at the setup values after a full edit.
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
