/*
 * Draws a movable, scalable on-screen panel showing the A and B channel strengths against their
 * limits, read each frame from DeviceManager and the config singleton. Both entry points lead into
 * renderHudInternal, which measures frame time, eases static display values toward the device
 * targets, and works out the panel's size and position. It then translates the pose to the panel
 * corner and hands off to one of four style renderers: bar, wave, number or pulse. The renderers
 * draw at base coordinates and multiply every offset by the scale themselves, while the wave,
 * pulse and bar helpers paint column by column with fill calls. The smoothed values and the
 * animation clock are static, so every caller shares one state, and the public size getters repeat
 * the size formula used for drawing.
 */
package com.ixtevan.hud;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * 游戏内 HUD 渲染器
 * 代号：郊狼立式/卧式/波形/极简/脉冲多风格显示 A/B 通道实时强度
 */
public class IxteVanHud {

    /**
     * Unscaled size of the two-channel vertical panel; every renderer multiplies these offsets by
     * hudScale itself instead of scaling the pose.
     */
    private static final int VERTICAL_W = 130;
    private static final int VERTICAL_H = 52;
    private static final int HORIZONTAL_W = 370;
    private static final int HORIZONTAL_H = 28;
    /**
     * Width of each channel graphic, shared by the gradient bar, the wave and the pulse line, so
     * all styles line up at the same cursor advance.
     */
    private static final int BAR_WIDTH = 80;
    private static final int BAR_HEIGHT = 10;
    /**
     * Fraction of the remaining gap covered per frame at 60 fps, scaled by real frame time in
     * lerpStrength; rising uses 18% and falling 6%, so the readout climbs faster than it decays.
     */
    private static final float RISE_SPEED = 0.18f;
    private static final float FALL_SPEED = 0.06f;

    /**
     * Single-channel sizes: the vertical height is the two-channel 52 minus one 16-unit row, and
     * the horizontal width leaves room for one channel group instead of two.
     */
    private static final int SINGLE_HORIZONTAL_W = 225;
    private static final int SINGLE_VERTICAL_W = 130;
    private static final int SINGLE_VERTICAL_H = 36;

    /**
     * Smoothed values carried between frames; being static, they are shared by the HUD callback
     * and the edit-screen path.
     */
    private static float displayA = 0f;
    private static float displayB = 0f;
    private static float displayLimitA = 0f;
    private static float displayLimitB = 0f;
    /**
     * System.nanoTime of the previous render; 0 means no frame yet, which makes the first frame
     * use a nominal 16 ms.
     */
    private static long lastFrameTime = 0;
    /**
     * Milliseconds of unpaused render time, used as the clock for the wave phase and the pulse
     * scan position.
     */
    private static long animTime = 0;

    /**
     * Registers the callback with Fabric's HUD registry, ordered just before the vanilla chat
     * element, under the ixtevan:coyote_hud identifier.
     */
    public static void register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
            Identifier.fromNamespaceAndPath("ixtevan", "coyote_hud"),
            IxteVanHud::extractRenderState);
    }

    /**
     * The delta tracker is not read; timing comes from the class's own nanoTime clock in
     * renderHudInternal.
     */
    private static void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (!IxteVanConfig.INSTANCE.showHud) return;
        renderHudInternal(g);
    }

    /**
     * Same path as the HUD callback, for drawing inside an editing screen; because the state is
     * shared, each call measures time since whichever entry point ran last.
     */
    public static void renderHudForEditScreen(GuiGraphicsExtractor g) {
        if (!IxteVanConfig.INSTANCE.showHud) return;
        renderHudInternal(g);
    }

    private static void renderHudInternal(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        DeviceManager device = DeviceManager.getInstance();
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;

        long now = System.nanoTime();
        // Seconds since the previous frame, e.g. 16,700,000 ns apart gives 0.0167 s.
        float dt = lastFrameTime > 0 ? (now - lastFrameTime) / 1_000_000_000f : 0.016f;
        // Gaps above 100 ms, such as after a stall or while the HUD was hidden, are replaced by
        // one nominal frame so the smoothing does not leap; 0.5 s becomes 0.016 s.
        if (dt > 0.1f) dt = 0.016f;
        lastFrameTime = now;

        boolean paused = mc.isPaused();
        // The animation clock only advances unpaused, so the waves and pulse scan freeze on the
        // pause screen.
        if (!paused) animTime += (long)(dt * 1000);

        int targetA = device.getStrengthA();
        int targetB = device.getStrengthB();
        int targetLimA, targetLimB;

        // When connected with sync on, both limits show maxStrength; otherwise each channel shows
        // its own configured limit.
        if (device.getState() == ConnectionState.CONNECTED) {
            targetLimA = IxteVanConfig.INSTANCE.syncABChannels ? cfg.maxStrength : cfg.channelLimitA;
            targetLimB = IxteVanConfig.INSTANCE.syncABChannels ? cfg.maxStrength : cfg.channelLimitB;
        } else {
            // Disconnected forces zero readings and the full maxStrength limit, so the bars ease
            // down to empty rather than vanishing.
            targetA = 0; targetB = 0;
            targetLimA = cfg.maxStrength; targetLimB = cfg.maxStrength;
        }

        // Paused passes a zero interval, so the steps are 0 and values hold, though lerpStrength
        // still snaps any value already within 0.3 of its target.
        float lerpDt = paused ? 0f : dt;
        displayA = lerpStrength(displayA, targetA, lerpDt);
        displayB = lerpStrength(displayB, targetB, lerpDt);
        displayLimitA = lerpValue(displayLimitA, targetLimA, lerpDt, 5f);
        displayLimitB = lerpValue(displayLimitB, targetLimB, lerpDt, 5f);

        int sA = Math.round(displayA);
        int sB = Math.round(displayB);
        int limA = Math.round(displayLimitA);
        int limB = Math.round(displayLimitB);
        // Clamping to the rounded limit keeps the shown strength from exceeding the shown limit
        // while a lowered limit is still easing down.
        sA = Math.min(sA, limA);
        sB = Math.min(sB, limB);

        boolean appLimitZero = device.isAppLimitZero();
        IxteVanConfig.HudStyle style = cfg.hudStyle;
        boolean horizontal = (cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL);
        boolean showA = cfg.channelMode.showA();
        boolean showB = cfg.channelMode.showB();
        // Single-channel sizing applies when either channel is hidden; with both hidden, only the
        // background and status label are drawn.
        boolean singleChannel = !showA || !showB;

        int baseW = calcBaseWidth(style, horizontal, singleChannel);
        int baseH = calcBaseHeight(style, horizontal, singleChannel);
        float scale = cfg.hudScale;
        // Pixel size of the panel; the renderers below receive the base size and scale it
        // themselves with the same truncating cast.
        int hudW = (int)(baseW * scale);
        int hudH = (int)(baseH * scale);

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // The ratios place the panel within the free space, so 0 is flush left or top and 1 is
        // flush right or bottom; a ratio of 0.5 on a 480-wide screen with a 130-wide panel gives x
        // = 175.
        int x = (int)(cfg.hudXRatio * (screenW - hudW));
        int y = (int)(cfg.hudYRatio * (screenH - hudH));

        ConnectionState state = device.getState();
        String statusText;
        boolean isConnected = (state == ConnectionState.CONNECTED);

        if (isConnected) {
            // The section-sign prefixes are Minecraft formatting codes (c red, a green, 7 gray);
            // the warning form is shown when the device reports an app limit of zero.
            statusText = appLimitZero ? " \u00a7c\u26a0 上限0" : " \u00a7a\u2713 已连接";
        } else {
            statusText = " \u00a77\u2717 未连接";
        }

        // Renderers draw from 0,0, so this translate makes all their coordinates relative to the
        // panel corner; the matching pop restores the caller's pose.
        g.pose().pushMatrix();
        g.pose().translate(x, y);

        // BAR and any other style fall to the default bar renderer.
        switch (style) {
            case NUMBER:
                renderNumber(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB,
                    horizontal, appLimitZero, showA, showB, scale);
                break;
            case WAVE:
                renderWave(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB,
                    horizontal, appLimitZero, showA, showB, scale);
                break;
            case PULSE:
                renderPulse(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB,
                    horizontal, appLimitZero, showA, showB, scale);
                break;
            default:
                renderBar(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB,
                    horizontal, appLimitZero, showA, showB, scale);
                break;
        }

        g.pose().popMatrix();
    }

    /**
     * Exponential easing. The factor is speed times dtSec times 60, capped at 1; e.g. from 0
     * toward 50 at dt 0.016, rising gives 0.1728 of 50, a step of about 8.6. With dtSec 0 the
     * ratio test is positive infinity, but speed*0 still gives a zero step. Remaining gaps under
     * 0.3 snap exactly to the target so the value settles.
     */
    private static float lerpStrength(float current, int target, float dtSec) {
        float speed = target > current ? RISE_SPEED : FALL_SPEED;
        float diff = target - current;
        float step = diff * Math.min(1f, speed / dtSec > 0 ? speed * dtSec * 60f : 0f);
        if (Math.abs(diff) < 0.3f) return target;
        return current + step;
    }

    /**
     * Same easing without the rise/fall split; at speed 5 the factor is 5*0.016*60 = 4.8, capped
     * to 1, so limits jump to their target in one frame unless frames are shorter than about 3.3
     * ms.
     */
    private static float lerpValue(float current, int target, float dtSec, float speed) {
        float diff = target - current;
        float step = diff * Math.min(1f, speed * dtSec * 60f);
        if (Math.abs(diff) < 0.3f) return target;
        return current + step;
    }

    /**
     * The width depends only on layout and channel count; the style argument is not read here.
     */
    private static int calcBaseWidth(IxteVanConfig.HudStyle style, boolean horizontal, boolean singleChannel) {
        if (singleChannel) {
            return horizontal ? SINGLE_HORIZONTAL_W : SINGLE_VERTICAL_W;
        }
        return horizontal ? HORIZONTAL_W : VERTICAL_W;
    }

    /**
     * NUMBER style uses tighter heights: 22 horizontal, and 44 or 32 vertical (two rows of 12 or
     * one). Other styles use 28 horizontal and 52 or 36 vertical, with a 16-unit row per channel.
     */
    private static int calcBaseHeight(IxteVanConfig.HudStyle style, boolean horizontal, boolean singleChannel) {
        if (singleChannel) {
            if (style == IxteVanConfig.HudStyle.NUMBER)
                return horizontal ? 22 : 32;
            return horizontal ? HORIZONTAL_H : SINGLE_VERTICAL_H;
        }
        if (style == IxteVanConfig.HudStyle.NUMBER)
            return horizontal ? 22 : 44;
        return horizontal ? HORIZONTAL_H : VERTICAL_H;
    }

    // ============================
    // 条形 HUD — 游戏风格
    // ============================
    private static void renderBar(GuiGraphicsExtractor g, Minecraft mc, int x, int y,
            int w, int h, String statusText, int sA, int sB, int limA, int limB,
            boolean horizontal, boolean appLimitZero, boolean showA, boolean showB, float scale) {

        // Translucent black background covering the whole scaled panel.
        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);

        String label = "\u00a7f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            int labelY = y + (int)(9 * scale);
            drawScaledText(g, mc, label, cx, labelY, 0xFFFFFFFF, true, scale);
            // Font widths are measured unscaled and multiplied by scale, then an 8-unit gap
            // separates the label from the channel groups.
            cx += (int)(mc.font.width(label) * scale) + (int)(8 * scale);

            // Centres the bar vertically before scaling; the integer (28 - 10) / 2 = 9 gives 9 *
            // scale.
            int barY = y + (int)((h - BAR_HEIGHT) / 2 * scale);
            if (showA) {
                drawScaledText(g, mc, "A", cx, barY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                // Math.max(1, limA) keeps the divisor positive when a limit eases to 0; sA is
                // already clamped to limA, so the bar stays empty then.
                drawGradientBar(g, cx, barY, (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale),
                    sA, Math.max(1, limA), 0xFFE07020, 0xFFF0A040, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sA + "/" + limA, cx, barY, 0xFFCCCCCC, false, scale);
                // A wider 10-unit gap separates the A group from the B group that follows on the
                // same line.
                cx += (int)(mc.font.width(sA + "/" + limA) * scale) + (int)(10 * scale);
            }
            if (showB) {
                drawScaledText(g, mc, "B", cx, barY, 0xFF40D0D0, true, scale);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, barY, (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale),
                    sB, Math.max(1, limB), 0xFF20A0A0, 0xFF40D0D0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sB + "/" + limB, cx, barY, 0xFFCCCCCC, false, scale);
            }
        } else {
            int cx = x + (int)(6 * scale);
            drawScaledText(g, mc, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true, scale);

            // Row offset relative to y: the first channel row sits 22 units down, and each shown
            // channel pushes the next row 16 units lower.
            int rowY = (int)(22 * scale);
            if (showA) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "A", cx, y + rowY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, y + rowY, (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale),
                    sA, Math.max(1, limA), 0xFFE07020, 0xFFF0A040, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sA + "/" + limA, cx, y + rowY, 0xFFCCCCCC, false, scale);
                rowY += (int)(16 * scale);
            }
            if (showB) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "B", cx, y + rowY, 0xFF40D0D0, true, scale);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawGradientBar(g, cx, y + rowY, (int)(BAR_WIDTH * scale), (int)(BAR_HEIGHT * scale),
                    sB, Math.max(1, limB), 0xFF20A0A0, 0xFF40D0D0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sB + "/" + limB, cx, y + rowY, 0xFFCCCCCC, false, scale);
            }
        }
    }

    // ============================
    // 波形 HUD — 紧凑柔和版
    // ============================
    private static void renderWave(GuiGraphicsExtractor g, Minecraft mc, int x, int y,
            int w, int h, String statusText, int sA, int sB, int limA, int limB,
            boolean horizontal, boolean appLimitZero, boolean showA, boolean showB, float scale) {

        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);
        // Both channels read the same clock snapshot, so their animations stay in step apart from
        // the phase argument.
        long t = animTime;
        String label = "\u00a7f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            int labelY = y + (int)(9 * scale);
            drawScaledText(g, mc, label, cx, labelY, 0xFFFFFFFF, true, scale);
            cx += (int)(mc.font.width(label) * scale) + (int)(8 * scale);

            // The 20-unit wave box starts 2 units down, so it ends at 22 inside the 28-unit
            // horizontal panel.
            int waveY = y + (int)(2 * scale);
            int wh = (int)(20 * scale);

            if (showA) {
                drawScaledText(g, mc, "A", cx, labelY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                // Phase 0 for A and 2 for B offsets their wave shapes so the channels do not move
                // identically.
                drawSmoothWave(g, cx, waveY, (int)(BAR_WIDTH * scale), wh, sA, Math.max(1, limA),
                    0xFFF0A040, 0x90E07020, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sA + "/" + limA, cx, labelY, 0xFFCCCCCC, false, scale);
                cx += (int)(mc.font.width(sA + "/" + limA) * scale) + (int)(10 * scale);
            }

            if (showB) {
                drawScaledText(g, mc, "B", cx, labelY, 0xFF40D0D0, true, scale);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawSmoothWave(g, cx, waveY, (int)(BAR_WIDTH * scale), wh, sB, Math.max(1, limB),
                    0xFF40D0D0, 0x9020A0A0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sB + "/" + limB, cx, labelY, 0xFFCCCCCC, false, scale);
            }
        } else {
            int cx = x + (int)(6 * scale);
            drawScaledText(g, mc, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true, scale);

            // The wave box top sits 7 units above its text row, so the 20-unit wave straddles the
            // row; both offsets advance 16 per channel.
            int waveY = (int)(15 * scale);
            int labelY = (int)(22 * scale);

            if (showA) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "A", cx, y + labelY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawSmoothWave(g, cx, y + waveY, (int)(BAR_WIDTH * scale), (int)(20 * scale),
                    sA, Math.max(1, limA), 0xFFF0A040, 0x90E07020, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sA + "/" + limA, cx, y + labelY, 0xFFCCCCCC, false, scale);
                waveY += (int)(16 * scale);
                labelY += (int)(16 * scale);
            }

            if (showB) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "B", cx, y + labelY, 0xFF40D0D0, true, scale);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawSmoothWave(g, cx, y + waveY, (int)(BAR_WIDTH * scale), (int)(20 * scale),
                    sB, Math.max(1, limB), 0xFF40D0D0, 0x9020A0A0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sB + "/" + limB, cx, y + labelY, 0xFFCCCCCC, false, scale);
            }
        }
    }

    // ============================
    // 极简 HUD — 游戏风格
    // ============================
    private static void renderNumber(GuiGraphicsExtractor g, Minecraft mc, int x, int y,
            int w, int h, String statusText, int sA, int sB, int limA, int limB,
            boolean horizontal, boolean appLimitZero, boolean showA, boolean showB, float scale) {

        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);

        String label = "\u00a7f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            // Vertically centres text of about 8 units: with h = 22 this gives (11 - 4) * scale =
            // 7 * scale.
            int labelY = y + (int)((h / 2 - 4) * scale);
            // The trailing space is measured too, giving the gap before the A reading.
            drawScaledText(g, mc, label + " ", cx, labelY, 0xFFFFFFFF, true, scale);
            cx += (int)(mc.font.width(label + " ") * scale);

            if (showA) {
                drawScaledText(g, mc, "A:" + sA + "/" + limA, cx, labelY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A:" + sA + "/" + limA) * scale) + (int)(4 * scale);
            }
            if (showB) {
                drawScaledText(g, mc, "B:" + sB + "/" + limB, cx, labelY, 0xFF40D0D0, true, scale);
            }
        } else {
            int cx = x + (int)(6 * scale);
            drawScaledText(g, mc, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true, scale);
            // Number rows are 12 units apart instead of 16 because they hold no graphic.
            int rowY = (int)(20 * scale);
            if (showA) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "A: " + sA + "/" + limA, cx, y + rowY, 0xFFF0A040, false, scale);
                rowY += (int)(12 * scale);
            }
            if (showB) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "B: " + sB + "/" + limB, cx, y + rowY, 0xFF40D0D0, false, scale);
            }
        }
    }

    // ============================
    // 脉冲 HUD — 游戏风格
    // ============================
    private static void renderPulse(GuiGraphicsExtractor g, Minecraft mc, int x, int y,
            int w, int h, String statusText, int sA, int sB, int limA, int limB,
            boolean horizontal, boolean appLimitZero, boolean showA, boolean showB, float scale) {

        g.fill(x, y, x + (int)(w * scale), y + (int)(h * scale), 0x50000000);
        long t = animTime;
        String label = "\u00a7f郊狼" + statusText;

        if (horizontal) {
            int cx = x + (int)(6 * scale);
            int labelY = y + (int)(9 * scale);
            drawScaledText(g, mc, label, cx, labelY, 0xFFFFFFFF, true, scale);
            cx += (int)(mc.font.width(label) * scale) + (int)(8 * scale);

            // The 18-unit pulse box starts 4 units down, so it ends at 22 like the wave box.
            int waveY = y + (int)(4 * scale);
            int wH = (int)(18 * scale);

            if (showA) {
                drawScaledText(g, mc, "A", cx, labelY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, waveY, (int)(BAR_WIDTH * scale), wH, sA, Math.max(1, limA),
                    0xFFF0A040, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sA + "/" + limA, cx, labelY, 0xFFCCCCCC, false, scale);
                cx += (int)(mc.font.width(sA + "/" + limA) * scale) + (int)(10 * scale);
            }

            if (showB) {
                drawScaledText(g, mc, "B", cx, labelY, 0xFF40D0D0, true, scale);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, waveY, (int)(BAR_WIDTH * scale), wH, sB, Math.max(1, limB),
                    0xFF40D0D0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sB + "/" + limB, cx, labelY, 0xFFCCCCCC, false, scale);
            }
        } else {
            int cx = x + (int)(6 * scale);
            drawScaledText(g, mc, label, cx, y + (int)(6 * scale), 0xFFFFFFFF, true, scale);

            // The pulse box starts 5 units above the text row, so the midline of the 18-unit box
            // falls near the text.
            int pulseY = (int)(17 * scale);
            int labelY = (int)(22 * scale);

            if (showA) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "A", cx, y + labelY, 0xFFF0A040, true, scale);
                cx += (int)(mc.font.width("A") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, y + pulseY, (int)(BAR_WIDTH * scale), (int)(18 * scale),
                    sA, Math.max(1, limA), 0xFFF0A040, t, 0, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sA + "/" + limA, cx, y + labelY, 0xFFCCCCCC, false, scale);
                pulseY += (int)(16 * scale);
                labelY += (int)(16 * scale);
            }

            if (showB) {
                cx = x + (int)(6 * scale);
                drawScaledText(g, mc, "B", cx, y + labelY, 0xFF40D0D0, true, scale);
                cx += (int)(mc.font.width("B") * scale) + (int)(4 * scale);
                drawPulseLine(g, cx, y + pulseY, (int)(BAR_WIDTH * scale), (int)(18 * scale),
                    sB, Math.max(1, limB), 0xFF40D0D0, t, 2, scale);
                cx += (int)(BAR_WIDTH * scale) + (int)(4 * scale);
                drawScaledText(g, mc, sB + "/" + limB, cx, y + labelY, 0xFFCCCCCC, false, scale);
            }
        }
    }

    /**
     * 按 HUD 缩放绘制文字（与手动缩放的条、框、间距一致）
     */
    private static void drawScaledText(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y,
            int color, boolean shadow, float scale) {
        // Translating then scaling grows the text about its own top-left corner, matching the
        // positions the callers already scaled by hand; the pop restores the caller's pose.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(mc.font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }

    /**
     * 绘制柔和波形 — 紧凑版，波形幅度受强度控制
     */
    private static void drawSmoothWave(GuiGraphicsExtractor g, int x, int y, int width, int height,
            int value, int max, int lineColor, int fillColor, long time, int phase, float scale) {
        // Below 0.5% of the limit nothing is drawn at all, not even a flat line, unlike the pulse
        // style.
        float ratio = max > 0 ? (float) value / max : 0f;
        if (ratio < 0.005f) return;

        // Time runs at one radian per 280 ms; phase adds 40 radians per unit, so B's phase 2 is
        // shifted by 80 radians.
        double t = time / 280.0 + phase * 40.0;
        int bottomY = y + height;
        // Fill height is 75% of the box times the ratio, and amplitude is 10% of it plus 1; e.g.
        // height 20 at ratio 0.5 gives a top 7 above the bottom and an amplitude of 2.
        int fillTop = bottomY - (int)(height * 0.75 * ratio);
        int waveAmp = (int)(height * 0.10 * ratio) + 1;

        // One sample per column from 0 to width inclusive, so the edge loops can join each column
        // to its predecessor.
        int[] waveY = new int[width + 1];
        for (int px = 0; px <= width; px++) {
            double nx = (double)px / width;
            // The three sine weights sum to 1.0, so the combined offset never exceeds waveAmp in
            // either direction.
            double w1 = Math.sin(nx * Math.PI * 2.0 + t) * 0.55;
            double w2 = Math.sin(nx * Math.PI * 3.6 + t * 1.4 + 1.0) * 0.30;
            double w3 = Math.sin(nx * Math.PI * 0.9 + t * 0.5 + 2.0) * 0.15;
            double combined = (w1 + w2 + w3) * waveAmp;
            waveY[px] = fillTop + (int)combined;
            // Keeps each crest inside the box, at most one row above the bottom, so every column
            // has at least one row of fill.
            waveY[px] = Math.max(y, Math.min(bottomY - 1, waveY[px]));
        }

        int fillAlpha = (fillColor >> 24) & 0xFF;
        int fillR = (fillColor >> 16) & 0xFF;
        int fillG = (fillColor >> 8) & 0xFF;
        int fillB = fillColor & 0xFF;

        // Each column's fill splits into three bands that fade downward: fade factors 1, 0.783 and
        // 0.567 turn a 0x90 alpha into 144, 112 and 81.
        int bands = 3;
        for (int px = 0; px <= width; px++) {
            int topY = waveY[px];
            int span = bottomY - topY;
            if (span <= 0) continue;
            // Ceiling division so three bands cover the span; a 7-row span gives bands of 3, 3 and
            // then 1 after clipping at bottomY.
            int bandH = Math.max(1, (span + bands - 1) / bands);
            for (int b = 0; b < bands; b++) {
                int bTop = topY + b * bandH;
                int bBot = Math.min(topY + (b + 1) * bandH, bottomY);
                if (bTop >= bBot) continue;
                float fade = 1.0f - (float) b / bands * 0.65f;
                int alpha = Math.max(0, Math.min(255, (int)(fillAlpha * fade)));
                int color = (alpha << 24) | (fillR << 16) | (fillG << 8) | fillB;
                g.fill(x + px, bTop, x + px + 1, bBot, color);
            }
        }

        // 边缘辉光
        int lineR = (lineColor >> 16) & 0xFF;
        int lineG = (lineColor >> 8) & 0xFF;
        int lineB = lineColor & 0xFF;
        // The glow reuses the line's RGB at a fixed low alpha of 0x25.
        int glowColor = (0x25 << 24) | (lineR << 16) | (lineG << 8) | lineB;
        // Glow half-width and its extents above and below the line, at least 1 pixel even at small
        // scales.
        int glow = Math.max(1, (int)(2 * scale));
        int glowY1 = Math.max(1, (int)(1 * scale));
        int glowY2 = Math.max(1, (int)(2 * scale));
        // Each rectangle spans from the previous sample's y to the current one, so steep slopes
        // still get a continuous halo.
        for (int px = 1; px <= width; px++) {
            int prevY = waveY[px - 1];
            int currY = waveY[px];
            int minY = Math.min(prevY, currY);
            int maxY = Math.max(prevY, currY);
            g.fill(x + px - glow, minY - glowY1, x + px + glow, maxY + glowY2, glowColor);
        }

        int lineW = Math.max(1, (int)(1 * scale));
        for (int px = 1; px <= width; px++) {
            int prevY = waveY[px - 1];
            int currY = waveY[px];
            int minY = Math.min(prevY, currY);
            int maxY = Math.max(prevY, currY);
            // The crest line is drawn last and opaque, over the fill and glow, joining adjacent
            // samples the same way so no vertical gaps appear.
            g.fill(x + px - lineW, minY, x + px + lineW, maxY + lineW, lineColor);
        }
    }

    /**
     * 绘制脉冲 — 紧凑版，脉冲幅度受强度控制
     */
    private static void drawPulseLine(GuiGraphicsExtractor g, int x, int y, int width, int height,
            int value, int max, int lineColor, long time, int phase, float scale) {
        int midY = y + height / 2;
        float ratio = max > 0 ? (float) value / max : 0f;
        // Peak height is 40% of the box times the ratio; height 18 at full strength gives 7, and a
        // zero value leaves a flat line.
        int peakH = (int)(height * 0.40f * ratio);

        // The scan crosses the box every 3000 ms, and phase 2 adds 2000 ms; e.g. at time 2500, A
        // sits at 0.833 (x 66 of 80) and B at 0.5 (x 40).
        float scanPos = ((time + phase * 1000L) % 3000) / 3000.0f;
        int scanX = (int)(scanPos * width);

        // Distances around the scan point: inside nearDist the spike is drawn, and out to farDist
        // lies the trailing dip.
        int nearDist = Math.max(1, (int)(8 * scale));
        int farDist = Math.max(1, (int)(16 * scale));
        int lineW = Math.max(1, (int)(1 * scale));

        int prevPY = midY;
        for (int px = 0; px <= width; px++) {
            int py = midY;
            int dist = Math.abs(px - scanX);
            // Left of the scan point, within nearDist, the line rises quadratically to the full
            // peak at scanX; on the right it rises linearly to only 30%, giving a sharp leading
            // edge.
            if (dist < nearDist) {
                float t = 1.0f - (float) dist / nearDist;
                if (px < scanX) {
                    py = midY - (int)(peakH * t * t);
                } else {
                    py = midY - (int)(peakH * t * 0.3f);
                }
            } else if (dist < farDist) {
                // Beyond nearDist on the right the line dips below the midline by up to 15% of the
                // peak, fading to zero at farDist; the left side stays flat there.
                float t = 1.0f - (float) (dist - nearDist) / nearDist;
                if (px > scanX) {
                    py = midY + (int)(peakH * 0.15f * t);
                }
            }
            // Joins each column to the previous one with a filled span, so sudden jumps at the
            // spike draw as unbroken vertical strokes.
            if (px > 0) {
                int minY = Math.min(prevPY, py);
                int maxY = Math.max(prevPY, py);
                g.fill(x + px - lineW, minY, x + px + lineW, maxY + lineW, lineColor);
            }
            prevPY = py;
        }
    }

    /**
     * 绘制彩色渐变条 — 游戏风格
     */
    private static void drawGradientBar(GuiGraphicsExtractor g, int x, int y, int width, int height,
            int value, int max, int colorLeft, int colorRight, float scale) {
        // Empty track drawn first, so a zero or negative value still shows the bar's outline.
        g.fill(x, y, x + width, y + height, 0x40000000);
        // Filled width truncates; e.g. 30 of 100 across 80 pixels gives 24 columns.
        int filledW = max > 0 ? (int)((float) value / max * width) : 0;
        if (filledW <= 0) return;

        int rL = (colorLeft >> 16) & 0xFF, gL = (colorLeft >> 8) & 0xFF, bL = colorLeft & 0xFF;
        int rR = (colorRight >> 16) & 0xFF, gR = (colorRight >> 8) & 0xFF, bR = colorRight & 0xFF;

        for (int px = 0; px < filledW; px++) {
            // t runs from 0 to just under 1, so the last column comes close to colorRight without
            // quite reaching it.
            float t = (float) px / filledW;
            int r = (int)(rL + (rR - rL) * t);
            int gv = (int)(gL + (gR - gL) * t);
            int b = (int)(bL + (bR - bL) * t);
            // Alpha is forced opaque whatever the input colours carry.
            g.fill(x + px, y, x + px + 1, y + height, 0xFF000000 | (r << 16) | (gv << 8) | b);
        }

        // A translucent white strip along the top of the filled part only, at least 1 pixel tall.
        int hl = Math.max(1, (int)(1 * scale));
        g.fill(x, y, x + filledW, y + hl, 0x50FFFFFF);
    }

    /**
     * Panel size at the configured scale, using the same truncating formula as renderHudInternal.
     */
    public static int getHudWidth(Minecraft mc) {
        return getScaledHudWidth(mc, IxteVanConfig.INSTANCE.hudScale);
    }

    public static int getHudHeight(Minecraft mc) {
        return getScaledHudHeight(mc, IxteVanConfig.INSTANCE.hudScale);
    }

    /**
     * Takes the scale as an argument so a caller can size the panel for a scale it has not yet
     * written to the config.
     */
    public static int getScaledHudWidth(Minecraft mc, float scale) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        boolean horizontal = (cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL);
        boolean singleChannel = !cfg.channelMode.showA() || !cfg.channelMode.showB();
        return (int)(calcBaseWidth(cfg.hudStyle, horizontal, singleChannel) * scale);
    }

    public static int getScaledHudHeight(Minecraft mc, float scale) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        boolean horizontal = (cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL);
        boolean singleChannel = !cfg.channelMode.showA() || !cfg.channelMode.showB();
        return (int)(calcBaseHeight(cfg.hudStyle, horizontal, singleChannel) * scale);
    }
}
