// Stand-in for Minecraft's ServerLevel: the world a server player is in.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public record ServerLevel(MinecraftServer getServer) {
}
