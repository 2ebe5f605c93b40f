/*
 * Lets the player drag and rescale the HUD while the shared config is edited live, so the HUD
 * shows each change at once. The constructor snapshots position and scale. Confirm persists them,
 * while cancel and Esc write the snapshot back. Dragging is not event-driven: each rendered frame
 * polls the raw GLFW button and cursor, converts them to GUI-scaled coordinates, and stores the
 * HUD position as a 0–1 ratio of the free space (screen size minus HUD size). Rendering then maps
 * those ratios back to pixels to draw the pulsing outline.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.hud.IxteVanHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class HudEditScreen extends Screen {
    private final Screen parent;
    /**
     * Snapshot taken at construction; restored by cancel and Esc.
     */
    private float savedXRatio;
    private float savedYRatio;
    private float savedScale;
    /**
     * Persists across frames; the offsets hold the cursor position relative to the HUD's top-left
     * corner at grab time, so the HUD does not jump to the cursor.
     */
    private boolean dragging = false;
    private int dragOffsetX;
    private int dragOffsetY;

    public HudEditScreen(Screen parent) {
        super(Component.literal("HUD 编辑"));
        this.parent = parent;
        this.savedXRatio = IxteVanConfig.INSTANCE.hudXRatio;
        this.savedYRatio = IxteVanConfig.INSTANCE.hudYRatio;
        this.savedScale = IxteVanConfig.INSTANCE.hudScale;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int btnY = this.height - 40;

        // 复位按钮 → 恢复到默认位置
        this.addRenderableWidget(Button.builder(Component.literal("§c复位"), b -> {
            // Reset values are live only and are not saved until confirm is pressed.
            IxteVanConfig.INSTANCE.hudXRatio = 0.0f;
            IxteVanConfig.INSTANCE.hudYRatio = 0.3f;
            IxteVanConfig.INSTANCE.hudScale = 1.0f;
        }).bounds(cx - 155, btnY, 70, 20).build());

        // 确认按钮 → 保存位置
        this.addRenderableWidget(Button.builder(Component.literal("§a确认"), b -> {
            // Saves the current config first; `onClose` only switches screens.
            IxteVanConfig.save();
            onClose();
        }).bounds(cx - 35, btnY, 70, 20).build());

        // 取消按钮 → 恢复之前的设置
        this.addRenderableWidget(Button.builder(Component.literal("§7取消"), b -> {
            IxteVanConfig.INSTANCE.hudXRatio = savedXRatio;
            IxteVanConfig.INSTANCE.hudYRatio = savedYRatio;
            IxteVanConfig.INSTANCE.hudScale = savedScale;
            onClose();
        }).bounds(cx + 85, btnY, 70, 20).build());

        // 缩放按钮
        int scaleBtnY = this.height - 65;
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        this.addRenderableWidget(Button.builder(Component.literal("§e缩小"), b -> {
            // Rounding to one decimal stops float drift; for example, 1.0 − 0.1 gives 0.9, then
            // round(9.0)/10 is 0.9, and the result never drops below 0.5.
            cfg.hudScale = Math.max(0.5f, Math.round((cfg.hudScale - 0.1f) * 10f) / 10f);
        }).bounds(cx - 105, scaleBtnY, 60, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("§e放大"), b -> {
            // For example, 2.0 + 0.1 rounds to 2.1 and is clamped back to 2.0.
            cfg.hudScale = Math.min(2.0f, Math.round((cfg.hudScale + 0.1f) * 10) / 10f);
        }).bounds(cx + 45, scaleBtnY, 60, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Runs before positions are computed so the outline is drawn where this frame's drag left
        // the HUD.
        handleDrag();

        var cfg = IxteVanConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        int hudW = IxteVanHud.getHudWidth(mc);
        int hudH = IxteVanHud.getHudHeight(mc);
        // For example, with width 400, hudW 100 and ratio 0.5, hudX is 0.5 × 300 = 150.
        int hudX = (int)(cfg.hudXRatio * (this.width - hudW));
        int hudY = (int)(cfg.hudYRatio * (this.height - hudH));

        // 脉冲边框
        int borderAlpha = (int)(128.0 + 127.0 * Math.sin(System.currentTimeMillis() / 300.0));
        // Alpha goes in the top byte over a cyan RGB.
        int borderColor = (borderAlpha << 24) | 0x00FFFF;
        graphics.fill(hudX - 2, hudY - 2, hudX + hudW + 2, hudY, borderColor);
        graphics.fill(hudX - 2, hudY + hudH, hudX + hudW + 2, hudY + hudH + 2, borderColor);
        graphics.fill(hudX - 2, hudY, hudX, hudY + hudH, borderColor);
        graphics.fill(hudX + hudW, hudY, hudX + hudW + 2, hudY + hudH, borderColor);

        int cx = this.width / 2;
        graphics.centeredText(mc.font,
            "§e拖动 HUD 到想要的位置",
            cx, this.height - 90, 0xFFFFFF55);

        // Percentages are truncated, not rounded.
        int pctX = (int)(cfg.hudXRatio * 100);
        int pctY = (int)(cfg.hudYRatio * 100);
        String posText = "§7位置: " + pctX + "% x " + pctY + "%  缩放: " + String.format("%.1f", cfg.hudScale) + "x";
        graphics.centeredText(mc.font, posText, cx, this.height - 78, 0xFFAAAAAA);
    }

    private void handleDrag() {
        Minecraft mc = Minecraft.getInstance();
        // Polls the raw button state every frame, so dragging depends on this method being called
        // from rendering.
        long window = mc.getWindow().handle();
        boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT)
            == GLFW.GLFW_PRESS;
        double[] xArr = new double[1], yArr = new double[1];
        GLFW.glfwGetCursorPos(window, xArr, yArr);
        // Converts window pixels to GUI-scaled units; for example, a 1920-pixel window with a
        // scaled width of 960 halves the coordinate.
        double mx = xArr[0] * mc.getWindow().getGuiScaledWidth()
            / mc.getWindow().getScreenWidth();
        double my = yArr[0] * mc.getWindow().getGuiScaledHeight()
            / mc.getWindow().getScreenHeight();

        var cfg = IxteVanConfig.INSTANCE;
        int hudW = IxteVanHud.getHudWidth(mc);
        int hudH = IxteVanHud.getHudHeight(mc);
        int hudX = (int)(cfg.hudXRatio * (this.width - hudW));
        int hudY = (int)(cfg.hudYRatio * (this.height - hudH));

        // A drag starts on any frame where the button is held, no drag is active and the cursor is
        // inside the HUD box.
        if (leftDown && !dragging) {
            if (mx >= hudX && mx <= hudX + hudW && my >= hudY && my <= hudY + hudH) {
                dragging = true;
                dragOffsetX = (int)mx - hudX;
                dragOffsetY = (int)my - hudY;
            }
        }
        if (dragging && leftDown) {
            // Clamps the HUD fully on screen before converting the pixel position back to a ratio.
            int newX = Math.max(0, Math.min(this.width - hudW, (int)mx - dragOffsetX));
            int newY = Math.max(0, Math.min(this.height - hudH, (int)my - dragOffsetY));
            // When the HUD is as wide as the screen or wider, the divisor would be zero or
            // negative, so the ratio is pinned to 0.
            cfg.hudXRatio = this.width > hudW
                ? (float) newX / (this.width - hudW) : 0.0f;
            cfg.hudYRatio = this.height > hudH
                ? (float) newY / (this.height - hudH) : 0.0f;
        }
        // Releasing the button ends the drag; the ratio keeps its last value.
        if (dragging && !leftDown) {
            dragging = false;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // ESC 恢复之前的设置
        IxteVanConfig.INSTANCE.hudXRatio = savedXRatio;
        IxteVanConfig.INSTANCE.hudYRatio = savedYRatio;
        IxteVanConfig.INSTANCE.hudScale = savedScale;
        return true;
    }

    @Override
    public void onClose() {
        // Only switches back to the parent screen, so the save or restore has to happen before
        // this is called.
        CompatHelper.setScreen(Minecraft.getInstance(), parent);
    }
}
