// Stand-in for Minecraft's DamageSource: the damage type that hurt an entity, matched against
// a type key or one of the vanilla damage-type tags.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.DamageTypeTags;

public record DamageSource(Identifier type) {
    public boolean is(Identifier typeOrTag) {
        return type.equals(typeOrTag) || DamageTypeTags.contains(typeOrTag, type);
    }
}
