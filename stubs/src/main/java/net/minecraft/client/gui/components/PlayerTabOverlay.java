// Stand-in for Minecraft's PlayerTabOverlay: the name each tab-list entry shows (mixins applied).
package net.minecraft.client.gui.components;

import game.Mixins;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    public Component getNameForDisplay(PlayerInfo info) {
        return Mixins.onReturn(this, "getNameForDisplay", Component.literal(info.getProfile().name()), info);
    }
}
