// Stand-in for Minecraft's EntityRenderer: the name tag drawn above an entity (mixins applied).
package net.minecraft.client.renderer.entity;

import game.Mixins;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class EntityRenderer {
    public Component getNameTag(Entity entity) {
        return Mixins.onReturn(this, "getNameTag", entity.getName(), entity);
    }
}
