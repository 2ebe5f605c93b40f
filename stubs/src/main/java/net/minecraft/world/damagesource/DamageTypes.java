// Stand-in for Minecraft's DamageTypes: the keys of the vanilla damage types the mod names.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;

public final class DamageTypes {
    /**
     * Minecraft declares these as ResourceKey<DamageType>; this stub holds plain Identifiers in
     * the minecraft namespace.
     */
    public static final Identifier WITHER = key("wither");
    public static final Identifier MAGIC = key("magic");
    public static final Identifier INDIRECT_MAGIC = key("indirect_magic");
    public static final Identifier THORNS = key("thorns");
    public static final Identifier DRAGON_BREATH = key("dragon_breath");
    public static final Identifier SONIC_BOOM = key("sonic_boom");
    public static final Identifier CACTUS = key("cactus");
    public static final Identifier SWEET_BERRY_BUSH = key("sweet_berry_bush");
    public static final Identifier FELL_OUT_OF_WORLD = key("fell_out_of_world");
    public static final Identifier STARVE = key("starve");
    public static final Identifier IN_WALL = key("in_wall");
    public static final Identifier FLY_INTO_WALL = key("fly_into_wall");
    public static final Identifier HOT_FLOOR = key("hot_floor");
    public static final Identifier STALAGMITE = key("stalagmite");
    public static final Identifier FREEZE = key("freeze");
    public static final Identifier DRY_OUT = key("dry_out");

    private DamageTypes() {
    }

    private static Identifier key(String name) {
        return Identifier.fromNamespaceAndPath("minecraft", name);
    }
}
