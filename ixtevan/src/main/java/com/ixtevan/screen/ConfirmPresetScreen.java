/*
 * Shows a modal warning panel with a confirm button and a cancel button, then returns to the
 * screen it was opened from. The constructor stores the callbacks. init computes both button
 * rectangles, which mouseClicked and the renderer then share. Confirm runs onConfirm. Cancel, or
 * closing by Esc through onClose, runs the optional onCancel. Each path runs its callback before
 * switching back to the parent screen. The body shows the wrapped warning text, or, if there is no
 * text and the limit is positive, a one-line maximum-strength notice.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.CompatHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * 预设强度超限确认界面
 * 显示警告后用户可选择"确认保存"或"取消"
 */
public class ConfirmPresetScreen extends Screen {
    /**
     * Screen restored by every exit path: confirm, cancel and onClose.
     */
    private final Screen parent;
    private final String warningMessage;
    private final int maxStrength;
    private final Runnable onConfirm;
    /**
     * May be null; it is null when the four-argument constructor is used, and every call site
     * checks for it.
     */
    private final Runnable onCancel;

    /**
     * Set in init and read by both hit-testing and drawing, so buttons are only clickable and
     * visible at consistent positions after init has run.
     */
    private int confirmBtnX, confirmBtnY, confirmBtnW, confirmBtnH;
    private int cancelBtnX, cancelBtnY, cancelBtnW, cancelBtnH;
    private boolean confirmHovered = false;
    private boolean cancelHovered = false;

    public ConfirmPresetScreen(Screen parent, String warningMessage, int maxStrength, Runnable onConfirm) {
        this(parent, warningMessage, maxStrength, onConfirm, null);
    }

    public ConfirmPresetScreen(Screen parent, String warningMessage, int maxStrength, Runnable onConfirm, Runnable onCancel) {
        super(Component.literal("确认"));
        this.parent = parent;
        this.warningMessage = warningMessage;
        this.maxStrength = maxStrength;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int centerY = this.height / 2;

        int btnW = 150;
        int btnH = 20;
        // Must match the panelY used when drawing (centerY - 50) so the buttons land inside the
        // 130-pixel panel: confirm spans 82..102 and cancel 108..128 below its top. For example,
        // at height 240, panelY is 70, confirm is at y 152 and cancel at y 178.
        int panelY = centerY - 50;
        int btnStartY = panelY + 82;

        confirmBtnX = centerX - btnW / 2;
        confirmBtnY = btnStartY;
        confirmBtnW = btnW;
        confirmBtnH = btnH;

        cancelBtnX = centerX - btnW / 2;
        cancelBtnY = btnStartY + 26;
        cancelBtnW = btnW;
        cancelBtnH = btnH;
    }

    private boolean isInBtn(double mouseX, double mouseY, int bx, int by, int bw, int bh) {
        // Edges are inclusive, so a click on the right or bottom pixel row still counts.
        return mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + bh;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int btn = event.button();
        // Only the left button (0) triggers the buttons; other buttons and misses fall through to
        // the default handling.
        if (btn == 0) {
            if (isInBtn(mx, my, confirmBtnX, confirmBtnY, confirmBtnW, confirmBtnH)) {
                // The callback runs before the screen switch, so it still executes while this
                // screen is current.
                onConfirm.run();
                CompatHelper.setScreen(Minecraft.getInstance(), parent);
                return true;
            }
            if (isInBtn(mx, my, cancelBtnX, cancelBtnY, cancelBtnW, cancelBtnH)) {
                if (onCancel != null) onCancel.run();
                CompatHelper.setScreen(Minecraft.getInstance(), parent);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // 面板
        int panelW = 280;
        int panelH = 130;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - 50;

        // Semi-transparent black body, then four 2-pixel red strips as the border.
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, 0xFFFF4444);
        g.fill(panelX, panelY + panelH - 2, panelX + panelW, panelY + panelH, 0xFFFF4444);
        g.fill(panelX, panelY, panelX + 2, panelY + panelH, 0xFFFF4444);
        g.fill(panelX + panelW - 2, panelY, panelX + panelW, panelY + panelH, 0xFFFF4444);

        // 标题
        int textY = panelY + 12;
        g.centeredText(font, "§c⚠ 警告", centerX, textY, 0xFFFF5555);
        textY += 16;

        // 警告信息（自动换行）
        if (warningMessage != null && !warningMessage.isEmpty()) {
            // Wraps per character, not per word: a line is emitted as soon as adding a character
            // pushes it past 260 pixels, and that character stays on the emitted line, so a drawn
            // line can slightly exceed the limit.
            int maxLineW = panelW - 20;
            int lineY = textY;
            StringBuilder line = new StringBuilder();
            for (char c : warningMessage.toCharArray()) {
                line.append(c);
                if (font.width(line.toString()) > maxLineW) {
                    g.centeredText(font, line.toString(), centerX, lineY, 0xFFFFFFFF);
                    lineY += 12;
                    line = new StringBuilder();
                }
            }
            // Flushes the final partial line; it is skipped when the text ended exactly on a wrap.
            if (line.length() > 0) {
                g.centeredText(font, line.toString(), centerX, lineY, 0xFFFFFFFF);
            }
        } else if (maxStrength > 0) {
            g.centeredText(font, "§c最大强度上限: " + maxStrength,
                centerX, textY, 0xFFFF6666);
        }

        // 确认按钮
        confirmHovered = isInBtn(mouseX, mouseY, confirmBtnX, confirmBtnY, confirmBtnW, confirmBtnH);
        int confirmColor = confirmHovered ? 0xFF662222 : 0xFF441111;
        g.fill(confirmBtnX, confirmBtnY, confirmBtnX + confirmBtnW, confirmBtnY + confirmBtnH, confirmColor);
        g.fill(confirmBtnX, confirmBtnY, confirmBtnX + confirmBtnW, confirmBtnY + 1, 0xFFFF6666);
        g.centeredText(font, "§c确认保存", centerX, confirmBtnY + 5, 0xFFFFAAAA);

        // 取消按钮
        cancelHovered = isInBtn(mouseX, mouseY, cancelBtnX, cancelBtnY, cancelBtnW, cancelBtnH);
        int cancelColor = cancelHovered ? 0xFF333333 : 0xFF222222;
        g.fill(cancelBtnX, cancelBtnY, cancelBtnX + cancelBtnW, cancelBtnY + cancelBtnH, cancelColor);
        g.fill(cancelBtnX, cancelBtnY, cancelBtnX + cancelBtnW, cancelBtnY + 1, 0xFF888888);
        g.centeredText(font, "§7取消", centerX, cancelBtnY + 5, 0xFFCCCCCC);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        if (onCancel != null) onCancel.run();
        CompatHelper.setScreen(Minecraft.getInstance(), parent);
    }
}
