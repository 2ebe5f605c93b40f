// Stand-in for Minecraft's LivingEntity: health, absorption and the last damage taken.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;

public abstract class LivingEntity extends Entity {
    private float health = 20.0f;
    private float absorption;
    private DamageSource lastDamageSource;

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    public float getHealth() {
        return health;
    }

    /**
     * Fixed here; Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0f;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    /** Damage takes the absorption first, then the health. */
    public void hurt(DamageSource source, float amount) {
        // No armor or invulnerability reduction applies, unlike Minecraft.
        float fromAbsorption = Math.min(absorption, amount);
        absorption -= fromAbsorption;
        health = Math.max(0, health - (amount - fromAbsorption));
        lastDamageSource = source;
    }

    public void heal(float amount) {
        health = Math.min(getMaxHealth(), health + amount);
    }
}
