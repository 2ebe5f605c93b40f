/*
 * Lets the user drag the HUD preview, step its scale and cycle its style, writing each change
 * straight into the shared config instance. The HUD's position is stored as ratios in 0..1 of the
 * free screen space: rendering, hit-testing and dragging all convert them with ratio × (screen
 * size − HUD size). Values are snapshotted on entry so that cancel or Esc can restore them. Only
 * the confirm button persists the current values to disk. Clicking inside the HUD box starts a
 * drag; dragging updates the ratios; releasing the left button ends it.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.hud.IxteVanHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * HUD 位置编辑界面
 * 拖拽 HUD 到任意位置
 */
public class HudEditScreen extends Screen {
    private final Screen parent;
    /**
     * Values present when the screen was constructed; used to undo live edits on cancel or Esc.
     */
    private float savedXRatio, savedYRatio, savedScale;
    private boolean dragging = false;
    private int dragOffsetX, dragOffsetY;
    /**
     * Captured in init rather than in the constructor, guarded by a null check.
     */
    private IxteVanConfig.HudStyle savedHudStyle;

    public HudEditScreen(Screen parent) {
        super(Component.literal("HUD 编辑"));
        this.parent = parent;
        this.savedXRatio = IxteVanConfig.INSTANCE.hudXRatio;
        this.savedYRatio = IxteVanConfig.INSTANCE.hudYRatio;
        this.savedScale = IxteVanConfig.INSTANCE.hudScale;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize, and the guard keeps the first snapshot instead of capturing a
        // style the user has already changed.
        if (savedHudStyle == null) {
            savedHudStyle = IxteVanConfig.INSTANCE.hudStyle;
        }

        int centerX = this.width / 2;
        int btnY = this.height - 40;

        addRenderableWidget(
            Button.builder(Component.literal("§c复位"), btn -> {
                // Changes the live values only; the style is untouched and nothing is saved unless
                // confirm is pressed afterwards.
                IxteVanConfig.INSTANCE.hudXRatio = 0.0f;
                IxteVanConfig.INSTANCE.hudYRatio = 0.3f;
                IxteVanConfig.INSTANCE.hudScale = 1.0f;
            }).bounds(centerX - 155, btnY, 70, 20).build()
        );

        addRenderableWidget(
            Button.builder(Component.literal("§a确认"), btn -> {
                // Persists whatever values are current, including the effects of reset, scale and
                // style changes.
                IxteVanConfig.save();
                onClose();
            }).bounds(centerX - 35, btnY, 70, 20).build()
        );

        addRenderableWidget(
            Button.builder(Component.literal("§7取消"), btn -> {
                IxteVanConfig.INSTANCE.hudXRatio = savedXRatio;
                IxteVanConfig.INSTANCE.hudYRatio = savedYRatio;
                IxteVanConfig.INSTANCE.hudScale = savedScale;
                IxteVanConfig.INSTANCE.hudStyle = savedHudStyle;
                onClose();
            }).bounds(centerX + 85, btnY, 70, 20).build()
        );

        int scaleBtnY = this.height - 65;
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;

        addRenderableWidget(
            Button.builder(Component.literal("§e缩小"), btn -> {
                // Subtracts 0.1, rounds to one decimal to stop float drift, then clamps at 0.5:
                // 1.0 becomes 0.9, and 0.5 gives 0.4, which is raised back to 0.5.
                cfg.hudScale = Math.max(0.5f, Math.round((cfg.hudScale - 0.1f) * 10) / 10.0f);
            }).bounds(centerX - 105, scaleBtnY, 60, 20).build()
        );

        addRenderableWidget(
            Button.builder(Component.literal("§e放大"), btn -> {
                // Mirror of shrink with an upper bound of 2.0: 1.95 becomes 2.05, rounds to 2.1,
                // and is capped at 2.0.
                cfg.hudScale = Math.min(2.0f, Math.round((cfg.hudScale + 0.1f) * 10) / 10.0f);
            }).bounds(centerX + 45, scaleBtnY, 60, 20).build()
        );

        // HUD 样式切换按钮：按枚举顺序循环切换
        addRenderableWidget(
            Button.builder(Component.literal("§d样式: " + cfg.hudStyle.toString()), btn -> {
                // Advances to the next enum constant and wraps from the last back to the first
                // through the modulo.
                IxteVanConfig.HudStyle[] styles = IxteVanConfig.HudStyle.values();
                int idx = cfg.hudStyle.ordinal();
                cfg.hudStyle = styles[(idx + 1) % styles.length];
                // The label was built once in init, so it must be refreshed by hand after each
                // change.
                btn.setMessage(Component.literal("§d样式: " + cfg.hudStyle.toString()));
            }).bounds(centerX - 40, scaleBtnY, 80, 20).build()
        );
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // 在编辑界面渲染 HUD 预览
        IxteVanHud.renderHudForEditScreen(graphics);

        // 渲染边框指示 HUD 位置
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        int hudW = IxteVanHud.getHudWidth(mc);
        int hudH = IxteVanHud.getHudHeight(mc);
        // Ratio 0 puts the HUD at the left edge and 1 at the right edge; with width 400, hudW 100
        // and ratio 0.3, hudX is 90.
        int hudX = (int)(cfg.hudXRatio * (this.width - hudW));
        int hudY = (int)(cfg.hudYRatio * (this.height - hudH));

        // 闪烁边框
        int borderAlpha = (int)(128 + 127 * Math.sin(System.currentTimeMillis() / 300.0));
        // Puts the alpha in the top byte over cyan RGB.
        int borderColor = (borderAlpha << 24) | 0x00FFFF;
        // Four 2-pixel strips drawn just outside the HUD box, so the border does not cover the
        // preview.
        graphics.fill(hudX - 2, hudY - 2, hudX + hudW + 2, hudY, borderColor);
        graphics.fill(hudX - 2, hudY + hudH, hudX + hudW + 2, hudY + hudH + 2, borderColor);
        graphics.fill(hudX - 2, hudY, hudX, hudY + hudH, borderColor);
        graphics.fill(hudX + hudW, hudY, hudX + hudW + 2, hudY + hudH, borderColor);

        int centerX = this.width / 2;
        graphics.centeredText(mc.font, "§e拖动 HUD 到想要的位置", centerX, this.height - 90, 0xFFFFFF55);
        // Truncates, so a ratio of 0.999 shows as 99%.
        int pctX = (int)(cfg.hudXRatio * 100);
        int pctY = (int)(cfg.hudYRatio * 100);
        String scaleText = "§7位置: " + pctX + "% x " + pctY +
            "%  缩放: " + String.format("%.1f", cfg.hudScale) + "x" +
            "  §d样式: " + cfg.hudStyle.toString();
        graphics.centeredText(mc.font, scaleText, centerX, this.height - 78, 0xFFAAAAAA);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Uses the same ratio-to-pixel formula as rendering, so the clickable area matches the
        // drawn box.
        if (event.button() == 0) {
            Minecraft mc = Minecraft.getInstance();
            IxteVanConfig cfg = IxteVanConfig.INSTANCE;
            int hudW = IxteVanHud.getHudWidth(mc);
            int hudH = IxteVanHud.getHudHeight(mc);
            int hudX = (int)(cfg.hudXRatio * (this.width - hudW));
            int hudY = (int)(cfg.hudYRatio * (this.height - hudH));

            double mx = event.x();
            double my = event.y();
            if (mx >= hudX && mx <= hudX + hudW && my >= hudY && my <= hudY + hudH) {
                dragging = true;
                // Remembers where inside the box the cursor grabbed, so the HUD does not jump to
                // put its corner under the cursor.
                dragOffsetX = (int) mx - hudX;
                dragOffsetY = (int) my - hudY;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging) {
            Minecraft mc = Minecraft.getInstance();
            IxteVanConfig cfg = IxteVanConfig.INSTANCE;
            int hudW = IxteVanHud.getHudWidth(mc);
            int hudH = IxteVanHud.getHudHeight(mc);
            // Clamps the top-left corner so that the whole HUD stays on screen.
            int newX = Math.max(0, Math.min(this.width - hudW, (int) event.x() - dragOffsetX));
            int newY = Math.max(0, Math.min(this.height - hudH, (int) event.y() - dragOffsetY));
            // Converts the pixel position back to a ratio; when the HUD is at least as wide as the
            // screen, the divisor would be zero or negative, so the ratio is forced to 0. Example:
            // newX 90 over 300 free pixels gives 0.3.
            cfg.hudXRatio = this.width > hudW ? (float) newX / (this.width - hudW) : 0.0f;
            cfg.hudYRatio = this.height > hudH ? (float) newY / (this.height - hudH) : 0.0f;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends the drag only on a left-button release, matching the button that started it.
        if (event.button() == 0 && dragging) dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // The revert happens here rather than in onClose, so Esc discards edits while the confirm
        // button's call to onClose keeps them.
        IxteVanConfig.INSTANCE.hudXRatio = savedXRatio;
        IxteVanConfig.INSTANCE.hudYRatio = savedYRatio;
        IxteVanConfig.INSTANCE.hudScale = savedScale;
        IxteVanConfig.INSTANCE.hudStyle = savedHudStyle;
        return true;
    }

    @Override
    public void onClose() {
        // Only navigates back; it neither saves nor reverts, so the caller decides which of those
        // happens.
        CompatHelper.setScreen(Minecraft.getInstance(), parent);
    }
}
