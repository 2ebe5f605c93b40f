/*
 * Shows a modal dialog when another player asks this client to adopt their global preset, keeping
 * the sender's name, UUID, preset JSON and channel-mode string as final fields. The accept button
 * parses and applies the preset, may overwrite and save the local channel mode, and then answers
 * the sender with whether it was applied. Rejecting by button or by ESC answers false and changes
 * no config. Each frame the preset is parsed again, only to preview its strengths, and closing
 * returns to the parent screen.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.StrengthPreset;
import com.ixtevan.multiplayer.MultiplayerClientNet;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 全局预设同步请求对话框（模态）。
 * <p>接收方收到同步请求后弹出，提供「接受 / 拒绝」：</p>
 * <ul>
 *   <li>接受 → 解析对端 preset JSON 并 {@link StrengthPreset#applyToConfig()}，
 *       再根据对端的通道模式副字段写入本地 ChannelMode 并保存 config，
 *       回送接受响应（解析失败未应用时回送拒绝）。</li>
 *   <li>拒绝或 ESC → 回送拒绝响应，不修改任何本地配置。</li>
 * </ul>
 */
public class PresetSyncScreen extends Screen {

    /**
     * Screen restored by onClose once the dialog is answered.
     */
    private final Screen parent;
    private final String fromName;
    /**
     * Identifies the requester that the sync response is addressed to.
     */
    private final UUID fromUuid;
    private final String presetJson;
    /**
     * Raw enum constant name from the sender; may be null, blank or a name this client does not
     * know.
     */
    private final String channelMode;

    public PresetSyncScreen(Screen parent, String fromName, UUID fromUuid, String presetJson, String channelMode) {
        super(Component.literal("全局预设同步"));
        this.parent = parent;
        this.fromName = fromName;
        this.fromUuid = fromUuid;
        this.presetJson = presetJson;
        this.channelMode = channelMode;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int cy = this.height / 2;
        int btnW = 140;
        int btnH = 22;
        // The panel spans cy-75 to cy+75, so the 22 px buttons from cy+44 to cy+66 sit inside its
        // lower edge.
        int by = cy + 44;

        // The response carries applyPreset's result, so a sender whose preset failed to parse
        // receives a refusal even though the player clicked accept.
        addRenderableWidget(Button.builder(Component.literal("接受"), b -> {
            MultiplayerClientNet.sendPresetSyncResponse(fromUuid, applyPreset());
            onClose();
        }).bounds(cx - btnW - 10, by, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.literal("拒绝"), b -> {
            sendChat("§c已拒绝 " + fromName + " 的全局预设同步。");
            MultiplayerClientNet.sendPresetSyncResponse(fromUuid, false);
            onClose();
        }).bounds(cx + 10, by, btnW, btnH).build());
    }

    /** 解析对端 preset JSON 应用到本地 config；解析失败则仅提示，不应用；返回是否已应用 */
    private boolean applyPreset() {
        try {
            // A null result and a thrown exception both count as not applied and return false.
            StrengthPreset preset = StrengthPreset.importJson(presetJson);
            if (preset == null) {
                sendChat("§c预设内容无效，未应用。");
                return false;
            }
            preset.applyToConfig();
            // The mode is written and saved only when the string names a constant; a blank or
            // unknown mode leaves the local mode unchanged while the preset still counts as
            // applied.
            IxteVanConfig.ChannelMode mode = parseChannelMode(channelMode);
            if (mode != null) {
                IxteVanConfig.INSTANCE.channelMode = mode;
                IxteVanConfig.save();
            }
            sendChat("§a已接受 " + fromName + " 的全局预设同步。");
            return true;
        } catch (Exception e) {
            sendChat("§c预设解析失败，未应用。");
            return false;
        }
    }

    /** 把对端字符串副字段解析为本机 ChannelMode 枚举；空串/不识别返回 null（不改本地模式） */
    private static IxteVanConfig.ChannelMode parseChannelMode(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // valueOf needs the exact constant name, so a differently cased name throws and yields
            // null.
            return IxteVanConfig.ChannelMode.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** 用枚举 toString 显示通道模式名；不识别时显示原字符串 */
    private static String channelModeText(String raw) {
        IxteVanConfig.ChannelMode mode = parseChannelMode(raw);
        if (mode != null) {
            return mode.toString();
        }
        // With null or blank input this shows "未指定"; an unknown name such as "X" is shown as "X".
        return (raw == null || raw.isBlank()) ? "未指定" : raw;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2;
        int cy = this.height / 2;
        int panelW = 380;
        int panelH = 150;
        int px = cx - panelW / 2;
        int py = cy - panelH / 2;
        // Drawn in order: a dim overlay, the panel, a 3 px orange top band, then 1 px grey edges,
        // whose top edge overwrites the band's first row.
        g.fill(0, 0, this.width, this.height, 0xA0000000);
        g.fill(px, py, px + panelW, py + panelH, 0xFF232323);
        g.fill(px, py, px + panelW, py + 3, 0xFFFF8C00);
        g.fill(px, py, px + panelW, py + 1, 0xFF555555);
        g.fill(px, py + panelH - 1, px + panelW, py + panelH, 0xFF555555);
        g.fill(px, py, px + 1, py + panelH, 0xFF555555);
        g.fill(px + panelW - 1, py, px + panelW, py + panelH, 0xFF555555);

        g.centeredText(this.font, "§e⚡ 全局预设同步", cx, py + 14, 0xFFFFD24D);
        g.fill(px + 20, py + 28, px + panelW - 20, py + 29, 0xFF3A3A3A);

        g.centeredText(this.font, "§f§l" + fromName + "  §7发送了全局同步预设", cx, py + 44, 0xFFFFFFFF);
        g.centeredText(this.font, "§7接受后将应用对方的伤害反馈与强度配置。",
                cx, py + 60, 0xFFAAAAAA);

        // Parsed again on every frame, separately from applyPreset; on failure both strengths show
        // "?".
        StrengthPreset info = tryParse();
        String maxText = info != null ? String.valueOf(info.maxStrength) : "?";
        String minText = info != null ? String.valueOf(info.minStrength) : "?";
        g.centeredText(this.font, "§7最大强度：§f" + maxText + "    §7最小强度：§f" + minText,
                cx, py + 80, 0xFFFFFFFF);
        g.centeredText(this.font, "§7通道模式：§f" + channelModeText(channelMode),
                cx, py + 94, 0xFFFFFFFF);

        // Called last so the buttons draw over the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** 只读解析一份 preset 用于显示；解析失败返回 null（不影响应用） */
    private StrengthPreset tryParse() {
        try {
            return StrengthPreset.importJson(presetJson);
        } catch (Exception e) {
            return null;
        }
    }

    private void sendChat(String msg) {
        // Without a player the message is silently dropped.
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.sendSystemMessage(Component.literal(msg));
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // ESC 关闭等同拒绝，对端仍会收到回应
        sendChat("§c已拒绝 " + fromName + " 的全局预设同步。");
        MultiplayerClientNet.sendPresetSyncResponse(fromUuid, false);
        // Returning true lets ESC close the screen through onClose.
        return true;
    }

    @Override
    public void onClose() {
        // Both buttons and ESC end here.
        CompatHelper.setScreen(this.minecraft, parent);
    }
}
