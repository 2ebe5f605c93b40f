/*
 * Draws a two-channel (A and B) strength panel on the game HUD, attached to Fabric's HUD registry
 * ahead of the vanilla chat element. Each frame, extractRenderState reads the device and config,
 * measures the frame time, eases the shown strengths and limits toward their targets, and keeps
 * each strength at or below its limit. It then places the panel from the position ratios and
 * scale, and hands off to one of four style renderers that draw at a local origin under a pushed
 * translate-and-scale matrix. The displayed values, the last frame timestamp and the animation
 * clock are static and carry over between frames; the animation clock drives the wave and pulse
 * motion and stops while the game is paused. The public size queries use the same base-size
 * helpers as drawing, so the sizes they report match the panel as drawn.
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

public class IxteVanHud {

  // ========== 竖排布局尺寸（像素）==========
  private static final int VERTICAL_W = 130;
  private static final int VERTICAL_H = 52;

  // ========== 横排布局尺寸（像素）==========
  private static final int HORIZONTAL_W = 370;
  private static final int HORIZONTAL_H = 28;

  // ========== 公共尺寸 ==========
  private static final int BAR_WIDTH = 80;
  /**
   * Shared by every bar, wave and pulse graph in both layouts; the horizontal row fits two of
   * these plus the label and readouts into HORIZONTAL_W.
   */
  private static final int BAR_HEIGHT = 10;

  // ========== 动画平滑插值系数（每帧 lerp speed）==========
  private static final float RISE_SPEED = 0.18f; // 上升较快
  /**
   * Both speeds are scaled by dt*60 in lerpStrength, so at 60 fps a rising value closes 18% of the
   * gap per frame and a falling one 6%.
   */
  private static final float FALL_SPEED = 0.06f; // 下降较慢（柔和）

  // ========== 渲染状态（跨帧持久） ==========
  private static float displayA = 0f;
  private static float displayB = 0f;
  private static float displayLimitA = 0f;
  private static float displayLimitB = 0f;
  /**
   * Zero means no frame has been measured yet, and the first frame then assumes 0.016 s.
   */
  private static long lastFrameTime = 0;
  /**
   * Advances only on unpaused frames, in whole milliseconds, and feeds the wave phase and pulse
   * scan position.
   */
  private static long animTime = 0; // 动画时间（毫秒）

  /**
   * The element id is the ixtevan namespace plus a path; attaching it before CHAT fixes its place
   * in the HUD element order.
   */
  public static void register() {
    HudElementRegistry.attachElementBefore(
      VanillaHudElements.CHAT,
      Identifier.fromNamespaceAndPath("ixtevan", "coyote_hud"),
      IxteVanHud::extractRenderState
    );
  }

  private static void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
    // Returning here also skips the timestamp update, so the first frame after the HUD is re-shown
    // sees a gap over 0.1 s and falls back to 0.016 s.
    if (!IxteVanConfig.INSTANCE.showHud) return;
    Minecraft mc = Minecraft.getInstance();

    DeviceManager device = DeviceManager.getInstance();
    IxteVanConfig cfg = IxteVanConfig.INSTANCE;

    // 计算帧时间差（秒）
    long now = System.nanoTime();
    // Nanosecond difference to seconds, e.g. frames 16,700,000 ns apart give dt = 0.0167.
    float dt = lastFrameTime > 0 ? (now - lastFrameTime) / 1_000_000_000f : 0.016f;
    // Any gap longer than 100 ms (pause, hidden HUD, lag spike) counts as one nominal 60 fps
    // frame, so easing does not leap.
    if (dt > 0.1f) dt = 0.016f; // 防止暂停后跳帧
    lastFrameTime = now;

    // 暂停时冻结动画
    boolean paused = mc.isPaused();
    // The cast truncates, e.g. 16.7 ms adds 16, so fractions of a millisecond are dropped each
    // frame.
    if (!paused) animTime += (long) (dt * 1000);

    // ===== 目标值 =====
    int targetA = device.getStrengthA();
    int targetB = device.getStrengthB();
    int targetLimA, targetLimB;
    // When connected, both limits follow maxStrength if channels are synced, or else each
    // channel's own limit; when not connected, strengths are forced to zero and limits to
    // maxStrength, so the bars ease down to empty.
    if (device.getState() == ConnectionState.CONNECTED) {
      targetLimA = IxteVanConfig.INSTANCE.syncABChannels ? cfg.maxStrength : cfg.channelLimitA;
      targetLimB = IxteVanConfig.INSTANCE.syncABChannels ? cfg.maxStrength : cfg.channelLimitB;
    } else {
      targetA = 0;
      targetB = 0;
      targetLimA = cfg.maxStrength;
      targetLimB = cfg.maxStrength;
    }

    // ===== 平滑插值 =====
    float lerpDt = paused ? 0f : dt;
    displayA = lerpStrength(displayA, targetA, lerpDt);
    displayB = lerpStrength(displayB, targetB, lerpDt);
    // Speed 5 gives a factor of 5*dt*60 = 300*dt, which reaches the cap of 1 for any dt of at
    // least 1/300 s, so limits usually land on the target in a single frame.
    displayLimitA = lerpValue(displayLimitA, targetLimA, lerpDt, 5f);
    displayLimitB = lerpValue(displayLimitB, targetLimB, lerpDt, 5f);

    // 使用插值后的整数值（四舍五入，strength 不超过 limit）
    int sA = Math.round(displayA);
    int sB = Math.round(displayB);
    int limA = Math.round(displayLimitA);
    int limB = Math.round(displayLimitB);
    // 防止插值时 limit 被 strength 反超
    sA = Math.min(sA, limA);
    sB = Math.min(sB, limB);

    boolean appLimitZero = device.isAppLimitZero();
    IxteVanConfig.HudStyle style = cfg.hudStyle;
    boolean horizontal = cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL;

    int baseW = calcBaseWidth(style, horizontal);
    int baseH = calcBaseHeight(style, horizontal);
    float scale = cfg.hudScale;
    int hudW = (int) (baseW * scale);
    int hudH = (int) (baseH * scale);
    int screenW = mc.getWindow().getGuiScaledWidth();
    int screenH = mc.getWindow().getGuiScaledHeight();
    // The ratio picks a spot in the free space: 0 is the left or top edge and 1 is the right or
    // bottom. For example, screen width 480, panel width 130 and ratio 0.5 give x = 175.
    int x = (int) (cfg.hudXRatio * (screenW - hudW));
    int y = (int) (cfg.hudYRatio * (screenH - hudH));

    ConnectionState state = device.getState();
    boolean isConnected = state == ConnectionState.CONNECTED;
    // The § codes are Minecraft text formatting colours; the zero-limit warning only replaces the
    // connected mark while the device is connected.
    String statusText = isConnected
        ? (appLimitZero ? " §c⚠ 上限0" : " §a✓ 已连接")
        : " §7✗ 未连接";

    // Translate first, then scale, so the scale grows the panel from its top-left corner and
    // renderers can draw in unscaled coordinates from 0,0 with the base size; popMatrix restores
    // the previous transform.
    g.pose().pushMatrix();
    g.pose().translate(x, y);
    g.pose().scale(scale, scale);

    // BAR is handled by the default branch, which also catches any other style value.
    switch (style) {
      case NUMBER -> renderNumber(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB, horizontal, appLimitZero);
      case WAVE -> renderWave(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB, horizontal, appLimitZero);
      case PULSE -> renderPulse(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB, horizontal, appLimitZero);
      default -> renderBar(g, mc, 0, 0, baseW, baseH, statusText, sA, sB, limA, limB, horizontal, appLimitZero);
    }

    g.pose().popMatrix();
  }

  // ===== 平滑插值 =====

  private static float lerpStrength(float current, int target, float dtSec) {
    // The factor is speed*dt*60 capped at 1, and zero when dt is zero. For example, a rise from 0
    // toward 20 at dt 1/60 moves by 20*0.18 = 3.6 in one frame.
    float speed = target > current ? RISE_SPEED : FALL_SPEED;
    float diff = target - current;
    float step = diff * Math.min(1f, speed / dtSec > 0 ? speed * dtSec * 60f : 0f);
    // 如果差值极小则直接对齐目标值
    if (Math.abs(diff) < 0.3f) return target;
    return current + step;
  }

  /**
   * Same easing as lerpStrength, but with one caller-chosen speed for both directions.
   */
  private static float lerpValue(float current, int target, float dtSec, float speed) {
    float diff = target - current;
    float step = diff * Math.min(1f, speed * dtSec * 60f);
    if (Math.abs(diff) < 0.3f) return target;
    return current + step;
  }

  // ===== 布局尺寸 =====

  private static int calcBaseWidth(IxteVanConfig.HudStyle style, boolean horizontal) {
    // Width depends only on the layout; the style argument is not consulted.
    if (horizontal) return HORIZONTAL_W;
    return VERTICAL_W;
  }

  private static int calcBaseHeight(IxteVanConfig.HudStyle style, boolean horizontal) {
    // The number style draws only text rows, so it uses shorter heights than the graph styles.
    if (style == IxteVanConfig.HudStyle.NUMBER) return horizontal ? 22 : 44;
    return horizontal ? HORIZONTAL_H : VERTICAL_H;
  }

  // ========== 风格1: 渐变进度条（平滑插值 + 细分渐变） ==========

  private static void renderBar(GuiGraphicsExtractor g, Minecraft mc,
                               int x, int y, int w, int h,
                               String statusText,
                               int sA, int sB, int limA, int limB,
                               boolean horizontal, boolean appLimitZero) {
    // 背景
    g.fill(x, y, x + w, y + h, 0x50000000);

    // 标题
    String label = "§f郊狼" + statusText;

    // One row at y+9: each element advances cx by its measured font width plus a fixed gap; the 10
    // px bars span y+9 to y+19 inside the 28 px panel.
    if (horizontal) {
      int cx = x + 6;
      // 左侧标签 + 状态文字
      g.text(mc.font, label, cx, y + 9, 0xFFFFFFFF, true);
      cx += mc.font.width(label) + 8;
      // A 通道标签
      g.text(mc.font, "A", cx, y + 9, 0xFFF0A040, true);
      // The limit goes to drawGradientBar as at least 1 so the fill ratio never divides by zero;
      // since sA was clamped to limA, a zero limit gives an empty bar while the readout still
      // shows 0.
      cx += mc.font.width("A") + 4;
      // 渐变进度条 A（平滑插值，数值本身已平滑）
      drawGradientBar(g, cx, y + 9, BAR_WIDTH, BAR_HEIGHT, sA, Math.max(1, limA),
        0xFFE07020, 0xFFF0A040);
      cx += BAR_WIDTH + 4;
      // A 数值标签 + 间距
      g.text(mc.font, sA + "/" + limA, cx, y + 9, 0xFFCCCCCC, false);
      // The 10 px gap separates the A readout from the B channel that follows.
      cx += mc.font.width(sA + "/" + limA) + 10;
      // B 通道标签
      g.text(mc.font, "B", cx, y + 9, 0xFF40D0D0, true);
      cx += mc.font.width("B") + 4;
      // 渐变进度条 B（平滑插值，数值本身已平滑）
      drawGradientBar(g, cx, y + 9, BAR_WIDTH, BAR_HEIGHT, sB, Math.max(1, limB),
        0xFF20A0A0, 0xFF40D0D0);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sB + "/" + limB, cx, y + 9, 0xFFCCCCCC, false);
    } else {
      // 竖排
      int cx = x + 6;
      g.text(mc.font, label, cx, y + 6, 0xFFFFFFFF, true);

      // A 行
      cx = x + 6;
      g.text(mc.font, "A", cx, y + 22, 0xFFF0A040, true);
      cx += mc.font.width("A") + 4;
      // A 进度条
      drawGradientBar(g, cx, y + 22, BAR_WIDTH, BAR_HEIGHT, sA, Math.max(1, limA),
        0xFFE07020, 0xFFF0A040);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sA + "/" + limA, cx, y + 22, 0xFFCCCCCC, false);

      // B 行
      cx = x + 6;
      g.text(mc.font, "B", cx, y + 38, 0xFF40D0D0, true);
      cx += mc.font.width("B") + 4;
      // B 进度条
      drawGradientBar(g, cx, y + 38, BAR_WIDTH, BAR_HEIGHT, sB, Math.max(1, limB),
        0xFF20A0A0, 0xFF40D0D0);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sB + "/" + limB, cx, y + 38, 0xFFCCCCCC, false);
    }
  }

  // ========== 风格2: 曲线/波形图（平滑插值 + 渐变填充） ==========

  private static void renderWave(GuiGraphicsExtractor g, Minecraft mc,
                                 int x, int y, int w, int h,
                                 String statusText,
                                 int sA, int sB, int limA, int limB,
                                 boolean horizontal, boolean appLimitZero) {
    g.fill(x, y, x + w, y + h, 0x50000000);

    // Both channels read the same clock and differ only by their phase argument, so their waves
    // stay out of step.
    long t = animTime;

    String label = "§f郊狼" + statusText;

    if (horizontal) {
      int cx = x + 6;
      g.text(mc.font, label, cx, y + 9, 0xFFFFFFFF, true);
      cx += mc.font.width(label) + 8;

      // A 通道
      g.text(mc.font, "A", cx, y + 9, 0xFFF0A040, true);
      cx += mc.font.width("A") + 4;
      // A 20 px tall graph from y+2 ends at y+22, within the 28 px horizontal panel.
      drawSmoothWave(g, cx, y + 2, BAR_WIDTH, 20, sA, Math.max(1, limA),
        0xFFF0A040, 0x90E07020, t, 0);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sA + "/" + limA, cx, y + 9, 0xFFCCCCCC, false);
      cx += mc.font.width(sA + "/" + limA) + 10;

      // B 通道
      g.text(mc.font, "B", cx, y + 9, 0xFF40D0D0, true);
      cx += mc.font.width("B") + 4;
      drawSmoothWave(g, cx, y + 2, BAR_WIDTH, 20, sB, Math.max(1, limB),
        0xFF40D0D0, 0x9020A0A0, t, 2);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sB + "/" + limB, cx, y + 9, 0xFFCCCCCC, false);
    } else {
      // 竖排
      int cx = x + 6;
      g.text(mc.font, label, cx, y + 6, 0xFFFFFFFF, true);

      // A 通道行
      cx = x + 6;
      g.text(mc.font, "A", cx, y + 22, 0xFFF0A040, true);
      cx += mc.font.width("A") + 4;
      // Vertical graphs start 7 px above each text row (y+15 and y+31), so the 20 px wave is
      // roughly centred on the letter beside it.
      drawSmoothWave(g, cx, y + 15, BAR_WIDTH, 20, sA, Math.max(1, limA),
        0xFFF0A040, 0x90E07020, t, 0);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sA + "/" + limA, cx, y + 22, 0xFFCCCCCC, false);

      // B 通道行
      cx = x + 6;
      g.text(mc.font, "B", cx, y + 38, 0xFF40D0D0, true);
      cx += mc.font.width("B") + 4;
      drawSmoothWave(g, cx, y + 31, BAR_WIDTH, 20, sB, Math.max(1, limB),
        0xFF40D0D0, 0x9020A0A0, t, 2);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sB + "/" + limB, cx, y + 38, 0xFFCCCCCC, false);
    }
  }

  // ========== 风格3: 简洁数字（带颜色） ==========

  private static void renderNumber(GuiGraphicsExtractor g, Minecraft mc,
                                   int x, int y, int w, int h,
                                   String statusText, int sA, int sB,
                                   int limA, int limB, boolean horizontal,
                                   boolean appLimitZero) {
    g.fill(x, y, x + w, y + h, 0x50000000);

    String label = "§f郊狼" + statusText;

    if (horizontal) {
      int cx = x + 6;
      // The trailing space is both drawn and measured, so it supplies the gap before the A
      // readout.
      g.text(mc.font, label + " ", cx, y + 7, 0xFFFFFFFF, true);
      cx += mc.font.width(label + " ");
      g.text(mc.font, "A:" + sA + "/" + limA, cx, y + 7, 0xFFF0A040, true);
      cx += mc.font.width("A:" + sA + "/" + limA) + 4;
      g.text(mc.font, "B:" + sB + "/" + limB, cx, y + 7, 0xFF40D0D0, true);
    } else {
      int cx = x + 6;
      g.text(mc.font, label, cx, y + 6, 0xFFFFFFFF, true);
      cx = x + 6;
      // Vertical rows at y+20 and y+32 are drawn without text shadow, unlike the title.
      g.text(mc.font, "A: " + sA + "/" + limA, cx, y + 20, 0xFFF0A040, false);
      g.text(mc.font, "B: " + sB + "/" + limB, cx, y + 32, 0xFF40D0D0, false);
    }
  }

  // ========== 风格4: 功率脉冲（平滑插值） ==========

  private static void renderPulse(GuiGraphicsExtractor g, Minecraft mc,
                                  int x, int y, int w, int h,
                                  String statusText,
                                  int sA, int sB, int limA, int limB,
                                  boolean horizontal, boolean appLimitZero) {
    g.fill(x, y, x + w, y + h, 0x50000000);

    long t = animTime;
    String label = "§f郊狼" + statusText;

    if (horizontal) {
      int cx = x + 6;
      g.text(mc.font, label, cx, y + 9, 0xFFFFFFFF, true);
      cx += mc.font.width(label) + 8;

      // A 通道
      g.text(mc.font, "A", cx, y + 9, 0xFFF0A040, true);
      cx += mc.font.width("A") + 4;
      // An 18 px graph starting at y+4 puts the flat midline at y+13.
      drawPulseLine(g, cx, y + 4, BAR_WIDTH, 18, sA, Math.max(1, limA),
        0xFFF0A040, t, 0);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sA + "/" + limA, cx, y + 9, 0xFFCCCCCC, false);
      cx += mc.font.width(sA + "/" + limA) + 10;

      // B 通道
      g.text(mc.font, "B", cx, y + 9, 0xFF40D0D0, true);
      cx += mc.font.width("B") + 4;
      drawPulseLine(g, cx, y + 4, BAR_WIDTH, 18, sB, Math.max(1, limB),
        0xFF40D0D0, t, 2);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sB + "/" + limB, cx, y + 9, 0xFFCCCCCC, false);
    } else {
      // 竖排
      int cx = x + 6;
      g.text(mc.font, label, cx, y + 6, 0xFFFFFFFF, true);

      cx = x + 6;
      g.text(mc.font, "A", cx, y + 22, 0xFFF0A040, true);
      cx += mc.font.width("A") + 4;
      // Vertical graphs start 5 px above their text row, giving midlines at y+26 and y+42.
      drawPulseLine(g, cx, y + 17, BAR_WIDTH, 18, sA, Math.max(1, limA),
        0xFFF0A040, t, 0);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sA + "/" + limA, cx, y + 22, 0xFFCCCCCC, false);

      cx = x + 6;
      g.text(mc.font, "B", cx, y + 38, 0xFF40D0D0, true);
      cx += mc.font.width("B") + 4;
      drawPulseLine(g, cx, y + 33, BAR_WIDTH, 18, sB, Math.max(1, limB),
        0xFF40D0D0, t, 2);
      cx += BAR_WIDTH + 4;
      g.text(mc.font, sB + "/" + limB, cx, y + 38, 0xFFCCCCCC, false);
    }
  }

  // ===== 渲染工具方法 =====

  /**
   * 流动波形 —— 用多个正弦叠加 + 垂直渐变填充。
   * <p>渲染策略：逐列从波形顶到基线分 3 段，越靠近基线越透明，
   * 最后叠加半透明辉光与主波形线。
   */
  private static void drawSmoothWave(GuiGraphicsExtractor g, int x, int y,
                                     int width, int height, int value, int max,
                                     int lineColor, int fillColor, long time, int phase) {
    // Nothing is drawn below 0.5% of the maximum; there is no background track, so a zero value
    // leaves the area blank.
    float ratio = max > 0 ? (float) value / max : 0f;
    if (ratio < 0.005f) return;

    // Dividing the millisecond clock by 280 sets the drift speed, and phase 2 adds an 80-radian
    // offset for channel B.
    double t = time / 280.0 + phase * 40.0;
    int bottomY = y + height;
    // At full ratio the wave's rest line sits 75% of the height above the bottom, e.g. height 20
    // gives bottomY - 15.
    int fillTop = bottomY - (int) (height * 0.75 * ratio);
    // Amplitude is 10% of height scaled by ratio, plus 1 so that small values still ripple; ratio
    // 1 with height 20 gives 3 px.
    int waveAmp = (int) (height * 0.10 * ratio) + 1;

    // 预计算每列的 waveY
    int[] waveY = new int[width + 1];
    // The three weights add up to 1.0, so the offset never exceeds waveAmp; the width+1 samples
    // cover columns 0 through width.
    for (int px = 0; px <= width; px++) {
      double nx = (double) px / width;
      double w1 = Math.sin(nx * Math.PI * 2.0 + t) * 0.55;
      double w2 = Math.sin(nx * Math.PI * 3.6 + t * 1.4 + 1.0) * 0.30;
      double w3 = Math.sin(nx * Math.PI * 0.9 + t * 0.5 + 2.0) * 0.15;
      double combined = (w1 + w2 + w3) * waveAmp;
      waveY[px] = fillTop + (int) combined;
      // Keeps each sample inside the graph rectangle, at least one pixel above the bottom so every
      // column has fill.
      waveY[px] = Math.max(y, Math.min(bottomY - 1, waveY[px]));
    }

    // ── 垂直渐变填充（分 3 段，层层渐淡） ──
    int fillAlpha = (fillColor >> 24) & 0xFF;
    int fillR = (fillColor >> 16) & 0xFF;
    int fillG = (fillColor >> 8) & 0xFF;
    int fillB = fillColor & 0xFF;

    int bands = 3;
    for (int px = 0; px <= width; px++) {
      int topY = waveY[px];
      int span = bottomY - topY;
      if (span <= 0) continue;
      // Ceiling division, so the bands cover the whole span, e.g. span 10 gives bands of 4, 4 and
      // 2.
      int bandH = Math.max(1, (span + bands - 1) / bands);
      for (int b = 0; b < bands; b++) {
        int bTop = topY + b * bandH;
        int bBot = Math.min(topY + (b + 1) * bandH, bottomY);
        if (bTop >= bBot) continue;
        // 越靠近基线越透明
        float fade = 1.0f - ((float) b / bands) * 0.65f;
        int alpha = Math.max(0, Math.min(255, (int)(fillAlpha * fade)));
        int color = (alpha << 24) | (fillR << 16) | (fillG << 8) | fillB;
        g.fill(x + px, bTop, x + px + 1, bBot, color);
      }
    }

    // ── 线条 + 辉光 ──
    int lineR = (lineColor >> 16) & 0xFF;
    int lineG = (lineColor >> 8) & 0xFF;
    int lineB = lineColor & 0xFF;

    // 辉光
    int glowColor = 0x25000000 | (lineR << 16) | (lineG << 8) | lineB;
    for (int px = 1; px <= width; px++) {
      int prevY = waveY[px - 1];
      int currY = waveY[px];
      int minY = Math.min(prevY, currY);
      int maxY = Math.max(prevY, currY);
      // Each glow segment is 4 px wide and extends 1 px above and 2 px below the step, so at px =
      // 1 it begins one pixel left of x.
      g.fill(x + px - 2, minY - 1, x + px + 2, maxY + 2, glowColor);
    }
    // 主波形线
    for (int px = 1; px <= width; px++) {
      int prevY = waveY[px - 1];
      int currY = waveY[px];
      int minY = Math.min(prevY, currY);
      int maxY = Math.max(prevY, currY);
      // Filling the whole span between neighbouring samples joins steep steps into a continuous 2
      // px line.
      g.fill(x + px - 1, minY, x + px + 1, maxY + 1, lineColor);
    }
  }

  /**
   * 流动脉冲线 —— 脉冲从左向右移动，其余部分保持水平的能量线。
   * 竖直扰动集中在移动的脉冲包络内。
   */
  private static void drawPulseLine(GuiGraphicsExtractor g, int x, int y,
                                    int width, int height, int value, int max,
                                    int lineColor, long time, int phase) {
    int midY = y + height / 2;
    float ratio = max > 0 ? (float) value / max : 0f;
    // The peak reaches 40% of the height at full ratio, e.g. 18 * 0.4 = 7 px; at zero the line
    // stays flat but is still drawn.
    int peakH = (int) (height * 0.4f * ratio);

    // 脉冲位置：每 3 秒完成一次从左到右的流动
    float scanPos = ((time + phase * 1000L) % 3000L) / 3000.0f;
    int scanX = (int) (scanPos * width);

    int prevPY = midY;
    for (int px = 0; px <= width; px++) {
      int py = midY;
      int dist = Math.abs(px - scanX);

      // Within 8 px to the left the spike rises quadratically, peaking just before scanX, e.g. 7 *
      // 0.766 = 5 px at one pixel left. From scanX rightward it drops to 30% of that height.
      if (dist < 8) {
        float t = 1.0f - dist / 8.0f;
        // 脉冲峰值：高耸尖峰
        if (px < scanX) {
          py = midY - (int) (peakH * t * t);
        } else {
          // 峰值右侧：较低的回落
          py = midY - (int) (peakH * t * 0.30f);
        }
      } else if (dist < 16) {
        // 峰值右侧外沿：轻微下沉
        float t = 1.0f - (dist - 8) / 8.0f;
        if (px > scanX) {
          py = midY + (int) (peakH * 0.15f * t);
        }
      }

      // Each column joins the previous point to this one with a 2 px wide vertical fill; prevPY
      // starts at the midline so the first segment has nothing to join.
      if (px > 0) {
        int minY = Math.min(prevPY, py);
        int maxY = Math.max(prevPY, py);
        g.fill(x + px - 1, minY, x + px + 1, maxY + 1, lineColor);
      }
      prevPY = py;
    }
  }

  /**
   * 绘制渐变辉光进度条 —— 用逐像素插值产生左→右颜色渐变，
   * 顶部添加高光使看起来类似渐变辉光条。
   */
  private static void drawGradientBar(GuiGraphicsExtractor g, int x, int y,
                                      int width, int height, int value, int max,
                                      int colorLeft, int colorRight) {
    // The dark track covers the full width before the fill, so the unfilled part stays visible.
    g.fill(x, y, x + width, y + height, 0x40000000);

    // For example, value 30 of max 80 on an 80 px bar fills 30 px; callers keep the value at or
    // below the max.
    int filledW = max > 0 ? (int) ((float) value / max * width) : 0;
    if (filledW <= 0) return;

    // 逐像素插值填充
    int rL = (colorLeft >> 16) & 0xFF;
    int gL = (colorLeft >> 8) & 0xFF;
    int bL = colorLeft & 0xFF;
    int rR = (colorRight >> 16) & 0xFF;
    int gR = (colorRight >> 8) & 0xFF;
    int bR = colorRight & 0xFF;

    for (int px = 0; px < filledW; px++) {
      // The gradient is spread over the filled part only, and t stays below 1, so a short bar
      // shows only the left-hand colours and the right colour is approached but not reached.
      float t = (float) px / filledW;
      int r = (int)(rL + (rR - rL) * t);
      int gv = (int)(gL + (gR - gL) * t);
      int b = (int)(bL + (bR - bL) * t);
      g.fill(x + px, y, x + px + 1, y + height, 0xFF000000 | (r << 16) | (gv << 8) | b);
    }

    // 顶部辉光高光
    g.fill(x, y, x + filledW, y + 1, 0x50FFFFFF);
  }

  // ===== 公共尺寸查询 =====

  public static int getHudWidth(Minecraft mc) {
    // Uses the same truncation as hudW in extractRenderState, at the configured scale.
    return getScaledHudWidth(mc, IxteVanConfig.INSTANCE.hudScale);
  }

  public static int getHudHeight(Minecraft mc) {
    return getScaledHudHeight(mc, IxteVanConfig.INSTANCE.hudScale);
  }

  /**
   * Lets callers ask for the size at any scale, not only the configured one, using the current
   * layout and style.
   */
  public static int getScaledHudWidth(Minecraft mc, float scale) {
    IxteVanConfig cfg = IxteVanConfig.INSTANCE;
    boolean horizontal = cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL;
    return (int) (calcBaseWidth(cfg.hudStyle, horizontal) * scale);
  }

  /**
   * The number style's shorter base height carries through here, as in drawing.
   */
  public static int getScaledHudHeight(Minecraft mc, float scale) {
    IxteVanConfig cfg = IxteVanConfig.INSTANCE;
    boolean horizontal = cfg.hudLayout == IxteVanConfig.HudLayout.HORIZONTAL;
    return (int) (calcBaseHeight(cfg.hudStyle, horizontal) * scale);
  }
}
