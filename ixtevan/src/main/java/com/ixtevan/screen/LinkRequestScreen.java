package com.ixtevan.screen;

import com.ixtevan.multiplayer.LinkClientState;
import com.ixtevan.multiplayer.MultiplayerClientNet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 接收到的转发请求 / 随机参与邀请时弹出（模态）。
 * 「接受」/「拒绝」都会向对端回送响应；直接关闭（ESC）不回送响应。
 */
public class LinkRequestScreen extends Screen {

    private final Screen parent;
    private final long requestId;
    private final String fromName;
    private final boolean randomPool;

    public LinkRequestScreen(Screen parent, long requestId, String fromName, boolean randomPool) {
        super(Component.literal(randomPool ? "随机参与邀请" : "转发目标请求"));
        this.parent = parent;
        this.requestId = requestId;
        this.fromName = fromName;
        this.randomPool = randomPool;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int cy = this.height / 2;
        int btnW = 140;
        int btnH = 22;
        // The panel spans cy-64 to cy+64, so buttons at cy+34 to cy+56 sit inside it, below the
        // last text line at cy+24.
        int by = cy + 34;

        addRenderableWidget(Button.builder(Component.literal("接受"), b -> {
            // The response goes out before onClose, which replaces this screen with the next
            // request or the parent.
            MultiplayerClientNet.sendRespond(requestId, true);
            sendChat(randomPool ? "§a已接受，你和对方都进入了随机转发池。" : "§a已接受，对方受伤的强度将转发给你。");
            onClose();
        }).bounds(cx - btnW - 10, by, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.literal("拒绝"), b -> {
            MultiplayerClientNet.sendRespond(requestId, false);
            sendChat(randomPool ? "§c已拒绝对方的随机参与邀请。" : "§c已拒绝对方的转发目标请求。");
            onClose();
        }).bounds(cx + 10, by, btnW, btnH).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2;
        int cy = this.height / 2;
        int panelW = 380;
        int panelH = 128;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        g.fill(0, 0, this.width, this.height, 0xA0000000);
        g.fill(px, py, px + panelW, py + panelH, 0xFF232323);
        // The grey 1px border drawn next overwrites this stripe's top row, leaving a 2px accent.
        g.fill(px, py, px + panelW, py + 3, 0xFFFF8C00);
        g.fill(px, py, px + panelW, py + 1, 0xFF555555);
        g.fill(px, py + panelH - 1, px + panelW, py + panelH, 0xFF555555);
        g.fill(px, py, px + 1, py + panelH, 0xFF555555);
        g.fill(px + panelW - 1, py, px + panelW, py + panelH, 0xFF555555);

        g.centeredText(this.font, randomPool ? "§e⚡ 随机参与邀请" : "§e⚡ 转发目标请求", cx, py + 14, 0xFFFFD24D);
        g.fill(px + 20, py + 28, px + panelW - 20, py + 29, 0xFF3A3A3A);

        if (randomPool) {
            g.centeredText(this.font, "§f§l" + fromName + "  §7邀请你加入随机转发池", cx, py + 44, 0xFFFFFFFF);
            g.centeredText(this.font, "§7接受后，你和 " + fromName + " 都进入随机转发池，", cx, py + 62, 0xFFAAAAAA);
            g.centeredText(this.font, "§7受伤强度会在池内成员之间随机转发。", cx, py + 74, 0xFFAAAAAA);
            g.centeredText(this.font, "§8（仅随机转发模式生效。可随时在联机面板退出随机池。）", cx, py + 88, 0xFF777777);
        } else {
            g.centeredText(this.font, "§f§l" + fromName + "  §7想把你设为他的转发目标", cx, py + 44, 0xFFFFFFFF);
            g.centeredText(this.font, "§7接受后，" + fromName + " 受伤时产生的强度将转发给你的设备振动。", cx, py + 62, 0xFFAAAAAA);
            g.centeredText(this.font, "§8（仅链式定向模式生效。你仍可继续当作别人的目标或自行设置目标。）", cx, py + 74, 0xFF777777);
        }
        // Widgets are drawn last so the buttons appear above the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void sendChat(String msg) {
        // Without a player the chat notice is dropped, but the response has already been sent.
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.sendSystemMessage(Component.literal(msg));
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * Every close path ends here, including ESC, so the pending request is consumed even when no
     * response was sent.
     */
    @Override
    public void onClose() {
        // 移除当前待处理请求，再显示下一条请求或回到父界面
        LinkClientState.get().pollPendingRequest();
        MultiplayerClientNet.showNextLinkRequest(this.minecraft, parent);
    }
}
