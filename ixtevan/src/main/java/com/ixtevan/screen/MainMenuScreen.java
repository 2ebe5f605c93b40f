/*
 * Builds the mod's hub screen: buttons leading to connection, config, HUD editing and link
 * settings, above a live status card for the shared device manager. Which connect or disconnect
 * button appears is decided once in init from the connection state at that moment. Disconnecting
 * therefore opens a fresh instance to rebuild the buttons. The card, by contrast, reads the state
 * every frame, showing the current strength and effective limit for both channels while connected.
 * Sub-screens receive this screen as their parent, so closing them returns here, while closing
 * this screen returns to its own parent.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 主菜单界面
 */
public class MainMenuScreen extends Screen {
    private final Screen parent;

    public MainMenuScreen(Screen parent) {
        super(Component.literal("Blank DG-LAB"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Two 150-pixel columns separated by an 8-pixel gap: with width 400, centerX is 200, the
        // left column spans 46..196 and the right spans 204..354.
        int btnW = 150;
        int btnH = 20;
        int gap = 8;
        int vGap = 6;

        // === 按钮区 ===
        // 第一行：扫码连接（或断开） + 模组配置
        int btnStartY = centerY + 18;

        DeviceManager device = DeviceManager.getInstance();
        // Read only once here, so the left button does not change if the state changes while the
        // screen is open.
        boolean connected = device.getState() == ConnectionState.CONNECTED;

        if (connected) {
            // 已连接：左侧显示断开按钮，右侧显示配置
            addRenderableWidget(
                Button.builder(Component.literal("断开连接"), btn -> {
                    device.disconnect();
                    // Replaces this screen with a new instance so that init runs again and shows
                    // the connect button; the original parent is kept.
                    CompatHelper.setScreen(minecraft, new MainMenuScreen(parent));
                }).bounds(centerX - btnW - gap / 2, btnStartY, btnW, btnH).build()
            );
        } else {
            // 未连接：左侧显示扫码连接
            addRenderableWidget(
                Button.builder(Component.literal("扫码连接"), btn -> {
                    // Passing this as the parent returns the user to this menu afterwards.
                    CompatHelper.setScreen(minecraft, new QrCodeScreen(this));
                }).bounds(centerX - btnW - gap / 2, btnStartY, btnW, btnH).build()
            );
        }

        addRenderableWidget(
            Button.builder(Component.literal("模组配置"), btn -> {
                CompatHelper.setScreen(minecraft, IxteVanConfig.createConfigScreen(this));
            }).bounds(centerX + gap / 2, btnStartY, btnW, btnH).build()
        );

        // 第二行：HUD位置编辑 + 返回游戏
        int row2Y = btnStartY + btnH + vGap;
        addRenderableWidget(
            Button.builder(Component.literal("HUD位置编辑"), btn -> {
                CompatHelper.setScreen(minecraft, new HudEditScreen(this));
            }).bounds(centerX - btnW - gap / 2, row2Y, btnW, btnH).build()
        );

        addRenderableWidget(
            Button.builder(Component.literal("返回游戏"), btn -> {
                onClose();
            }).bounds(centerX + gap / 2, row2Y, btnW, btnH).build()
        );

        // 第三行：联机设置
        addRenderableWidget(
            Button.builder(Component.literal("联机设置"), btn -> {
                CompatHelper.setScreen(minecraft, new LinkConfigScreen(this));
            }).bounds(centerX - btnW / 2, row2Y + btnH + vGap, btnW, btnH).build()
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // === 标题 ===
        g.centeredText(font, "§f§lBlank DG-LAB", centerX, centerY - 50, 0xFFFFFFFF);
        g.fill(centerX - 60, centerY - 38, centerX + 60, centerY - 37, 0xFFFF8C00);
        g.centeredText(font, "§7郊狼电击联动模组", centerX, centerY - 34, 0xFFAAAAAA);

        // === 动态连接状态卡片 ===
        int panelW = 200;
        int panelH = 30;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - 20;

        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x60000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, 0xFF404040);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF404040);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, 0xFF404040);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, 0xFF404040);

        DeviceManager device = DeviceManager.getInstance();
        // Queried every frame, unlike in init, so the card tracks connection changes live.
        ConnectionState state = device.getState();

        int contentX = panelX + 10;
        int contentY = panelY + 11;

        int bulletColor;
        String statusText;
        // CONNECTING and RECONNECTING share the yellow waiting label; every other state falls to
        // the grey not-connected case.
        switch (state) {
            case CONNECTED:    bulletColor = 0xFF00CC00; statusText = "已连接"; break;
            case CONNECTING:
            case RECONNECTING: bulletColor = 0xFFCCCC00; statusText = "等待连接..."; break;
            default:           bulletColor = 0xFF666666; statusText = "未连接"; break;
        }

        // 圆点
        g.fill(contentX, contentY, contentX + 8, contentY + 8, bulletColor);

        int textX = contentX + 14;
        g.text(font, statusText, textX, contentY, 0xFFFFFFFF, false);
        // Advances past the status text plus an 8-pixel gap so that the strength readouts start
        // after it.
        textX += font.width(statusText) + 8;

        // The A and B readouts show current strength over effective limit, and only while
        // connected.
        if (state == ConnectionState.CONNECTED) {
            int sA = device.getStrengthA();
            int sB = device.getStrengthB();
            int limA = device.getEffectiveLimitA();
            int limB = device.getEffectiveLimitB();
            g.text(font, "A:" + sA + "/" + limA, textX, contentY, 0xFFF0A040, false);
            textX += font.width("A:" + sA + "/" + limA) + 6;
            g.text(font, "B:" + sB + "/" + limB, textX, contentY, 0xFF40D0D0, false);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this menu, which the return-to-game button and Esc
        // both reach.
        CompatHelper.setScreen(minecraft, parent);
    }
}
