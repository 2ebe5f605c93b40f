// Stand-in for Minecraft's DamageTypeTags: the vanilla damage-type tags the mod asks about,
// each with the vanilla damage types it holds.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class DamageTypeTags {
    public static final Identifier IS_PROJECTILE = tag("is_projectile");
    public static final Identifier IS_FIRE = tag("is_fire");
    public static final Identifier IS_EXPLOSION = tag("is_explosion");
    public static final Identifier IS_FALL = tag("is_fall");
    public static final Identifier IS_DROWNING = tag("is_drowning");
    public static final Identifier IS_FREEZING = tag("is_freezing");
    public static final Identifier IS_LIGHTNING = tag("is_lightning");

    /**
     * Fixed sets of vanilla type paths; in Minecraft these tags are loaded from data packs, which
     * can add more types, modded ones included.
     */
    private static final Map<Identifier, Set<String>> MEMBERS = Map.of(
            IS_PROJECTILE, Set.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball",
                    "wither_skull", "thrown", "wind_charge", "spit"),
            IS_FIRE, Set.of("in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"),
            IS_EXPLOSION, Set.of("fireworks", "explosion", "player_explosion", "bad_respawn_point"),
            IS_FALL, Set.of("fall", "stalagmite", "ender_pearl"),
            IS_DROWNING, Set.of("drown"),
            IS_FREEZING, Set.of("freeze"),
            IS_LIGHTNING, Set.of("lightning_bolt"));

    private DamageTypeTags() {
    }

    private static Identifier tag(String name) {
        return Identifier.fromNamespaceAndPath("minecraft", "tag/" + name);
    }

    public static boolean contains(Identifier tag, Identifier type) {
        Set<String> members = MEMBERS.get(tag);
        return members != null && type.namespace().equals("minecraft") && members.contains(type.path());
    }
}
