// Stand-in for Minecraft's PlayerInfo: a tab-list entry of a player on the server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public record PlayerInfo(GameProfile profile) {
    public GameProfile getProfile() {
        return profile;
    }
}
