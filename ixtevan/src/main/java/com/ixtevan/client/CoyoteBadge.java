/*
 * Puts a status glyph from a custom font in front of a player's display name to show whether that
 * player has a device connected. The two name mixins call decorate with the name they were about
 * to return. The local player's status comes from DeviceManager. Every other player's status comes
 * from the server-fed player list in LinkClientState.
 */
package com.ixtevan.client;

import com.ixtevan.device.DeviceManager;
import com.ixtevan.multiplayer.LinkClientState;
import com.ixtevan.network.ModPayloads;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * 郊狼设备标识：在 Nametag 与 Tab 列表中，于玩家名前绘制自定义字体中的图标
 * glyph（GLYPH_ON=已连接 / GLYPH_OFF=未连接）。
 */
public final class CoyoteBadge {

    private CoyoteBadge() {}

    private static final Identifier FONT_ID = Identifier.fromNamespaceAndPath("ixtevan", "coyote");
    private static final char GLYPH_ON = '\uE000';
    private static final char GLYPH_OFF = '\uE001';

    /**
     * This style is applied to the icon component only, so the fixed font and white colour do not
     * spill onto the name, and the name's style does not reach the icon.
     */
    private static final Style ICON_STYLE = Style.EMPTY
            .withFont(new FontDescription.Resource(FONT_ID))
            .withColor(0xFFFFFF);

    /** 该玩家当前是否连接了郊狼设备。本地玩家看自己的 DeviceManager；远程玩家看 LinkClientState 中的玩家列表。 */
    public static boolean isConnected(UUID uuid) {
        if (uuid == null) return false;
        Minecraft mc = Minecraft.getInstance();
        // The local player must be checked first. Once setSelf has run, LinkClientState.setPlayers
        // drops that player from its list, so the loop below would never find them.
        if (mc.player != null && uuid.equals(mc.player.getUUID())) {
            return DeviceManager.getInstance().isConnected();
        }
        for (ModPayloads.OnlinePlayerEntry e : LinkClientState.get().getPlayers()) {
            if (e.uuid().equals(uuid)) return e.hasHardware();
        }
        // Players missing from the server list, such as those not yet sent, show the disconnected
        // glyph.
        return false;
    }

    /** 在原文前拼上 glyph + 空格；原文为 null 时返回 null。 */
    public static Component decorate(Component name, UUID uuid) {
        if (name == null) return null;
        char glyph = isConnected(uuid) ? GLYPH_ON : GLYPH_OFF;
        MutableComponent icon = Component.literal(String.valueOf(glyph)).setStyle(ICON_STYLE);
        // The result reads as glyph, space, original name, for example "<GLYPH_ON> Steve". The
        // empty root carries no style of its own.
        return Component.empty().append(icon).append(Component.literal(" ")).append(name);
    }
}
