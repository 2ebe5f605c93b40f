package com.ixtevan.event;

import com.ixtevan.IxteVanClient;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.multiplayer.LinkClientState;
import com.ixtevan.multiplayer.MultiplayerClientNet;
import com.ixtevan.network.ModPayloads;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.food.FoodData;

/**
 * Handles Minecraft game events that trigger DG-LAB pulses.
 * Tracks health and hunger changes and combines them with transient damage pulses.
 */
public class GameEventHandler {

    /**
     * Feedback groups for damage sources. categorizeDamage picks one, and every group except
     * GENERAL has its own enable flag, strengths and duration in the config.
     */
    public enum DamageCategory {
        GENERAL,
        PROJECTILE,
        FIRE,
        FALL,
        DOT, // Damage over time: wither
        MAGIC, // Magic, thorns, sonic_boom
        EXPLOSION,
        DROWN,
        ENVIRONMENTAL, // Cactus, berry bush, fell_out_of_world, starvation, wall, freeze, etc.
    }

    // Previous combined health (health + absorption) for damage detection
    private static float prevCombinedHealth = -1.0f;

    // Low health/hunger feedback state (composite mode)
    private static boolean lowHealthActive = false;
    /**
     * 0 means "not counting". Otherwise it is the time health was first seen full or zero while
     * low-health feedback was active.
     */
    private static long fullHealthSince = 0;
    /**
     * Health must stay full (or zero) this long before the low-health contribution is removed, so
     * brief refills do not toggle the pulse.
     */
    private static final long FULL_HEALTH_STOP_DELAY = 2000; // 2 seconds delay to stop
    private static boolean lowHungerActive = false;
    private static long fullHungerSince = 0;
    private static final long FULL_HUNGER_STOP_DELAY = 2000;

    // Damage trigger mode state
    private static float damageStrengthA = 0;
    /**
     * Transient strength from hits, attacks and block hits. It is kept as a float so the general
     * damage path can add fractional values before rounding.
     */
    private static float damageStrengthB = 0;
    /**
     * Wall-clock end of the transient window. 0 means no window is pending.
     */
    private static long damageEndTime = 0;

    // Low health/hunger contributions (composite mode)
    private static float lowHealthContribution = 0;
    private static float lowHungerContribution = 0;

    // Sequence number of the last hit relayed to the multiplayer server
    private static long damageEventSeq = 0;

    // Track whether game was paused (ESC menu) in previous tick
    private static boolean wasPaused = false;

    /**
     * Register Fabric event callbacks.
     */
    public static void register() {
        registerAttackBlockCallback();
        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            LocalPlayer player = client.player;
            // No player (menu or disconnect) clears all state so the next world starts from a
            // fresh health baseline.
            if (player == null) {
                wasPaused = false;
                resetAllState();
                return;
            }

            // Skip processing when game is paused (ESC menu), resetting strength once on entering pause
            if (client.isSameThread() && client.isPaused()) {
                if (!wasPaused) {
                    wasPaused = true;
                    DeviceManager device = DeviceManager.getInstance();
                    if (device.getState() == ConnectionState.CONNECTED) {
                        device.resetStrength();
                    }
                }
                return;
            }
            wasPaused = false;

            // Stop all feedback and reset state in creative/spectator mode
            if (isCreativeOrSpectator(client)) {
                // The device is reset only if something was contributing, so idle creative play
                // does not reset it every tick.
                if (lowHealthContribution > 0 || lowHungerContribution > 0
                        || damageStrengthA > 0 || damageStrengthB > 0) {
                    resetAllState();
                    DeviceManager device = DeviceManager.getInstance();
                    if (device.getState() == ConnectionState.CONNECTED) {
                        device.resetStrength();
                    }
                }
                // Track health to avoid false damage detection when switching back to survival
                prevCombinedHealth = player.getHealth() + player.getAbsorptionAmount();
                return;
            }

            // Detect damage by comparing combined health (health + absorption).
            float currentCombined = player.getHealth() + player.getAbsorptionAmount();

            // The first tick after a reset sets the baseline and skips the feedback ticks as well.
            if (prevCombinedHealth < 0) {
                prevCombinedHealth = currentCombined;
                return;
            }

            // Absorption is included so hits that only remove absorption hearts still count. Any
            // increase, such as regeneration, is ignored.
            if (currentCombined < prevCombinedHealth) {
                float damageAmount = prevCombinedHealth - currentCombined;
                DamageSource source = player.getLastDamageSource();

                // A drop that ends at zero health gets the death pulse instead of hurt feedback,
                // never both.
                if (player.getHealth() <= 0) {
                    onPlayerDeath(damageAmount, source);
                } else {
                    onPlayerHurt(damageAmount, source);
                }
            }

            // Updated on every unpaused survival tick, so a drop is measured against the previous
            // tick only.
            prevCombinedHealth = currentCombined;

            // Tick all continuous feedback modes
            tickPulseReset();
            tickLowHealth(player);
            tickLowHunger(player);
        });
    }

    /**
     * Check if the player is in creative or spectator mode.
     */
    private static boolean isCreativeOrSpectator(Minecraft client) {
        if (client.player == null)
            return false;
        return client.player.isCreative() || client.player.isSpectator();
    }

    /**
     * Reset all internal state (called on player disconnect or creative mode switch).
     */
    private static void resetAllState() {
        // wasPaused and damageEventSeq are left as they are.
        prevCombinedHealth = -1.0f;
        lowHealthActive = false;
        lowHungerActive = false;
        lowHealthContribution = 0;
        lowHungerContribution = 0;
        damageStrengthA = 0;
        damageStrengthB = 0;
        damageEndTime = 0;
        fullHealthSince = 0;
        fullHungerSince = 0;
    }

    /**
     * Expire transient damage strength and, when no pulse is running,
     * re-apply or reset the combined strength.
     */
    private static void tickPulseReset() {
        // Expire damage feedback state (zero out transient damage strength)
        if (damageEndTime > 0 && System.currentTimeMillis() >= damageEndTime) {
            damageStrengthA = 0;
            damageStrengthB = 0;
            damageEndTime = 0;
        }

        // Pulse is actively running from transient damage — don't override it
        DeviceManager device = DeviceManager.getInstance();
        // While a pulse or hit window is running, composite changes are only stored. They are
        // pushed on the first tick after both have ended.
        if (device.isPulseActive() || isTransientSpikeActive()) {
            return;
        }

        // Safety net: if combined strength is zero but device still has
        // strength from composite sources, reset.
        float totalA = damageStrengthA + lowHealthContribution + lowHungerContribution;
        float totalB = damageStrengthB + lowHealthContribution + lowHungerContribution;
        // Re-sends any remaining low health or hunger strength once the hit window has ended.
        if (totalA > 0 || totalB > 0) {
            updateCombinedStrength();
        } else if (device.getStrengthA() != 0 || device.getStrengthB() != 0) {
            device.resetStrength();
        }
    }

    /**
     * Recalculate combined strength and push to device (composite modes).
     */
    private static void updateCombinedStrength() {
        // With no transient strength this path sends a 3000 ms window. If a hit is still active,
        // its strength is re-sent for 3000 ms.
        updateCombinedStrength(3000);
    }

    private static void updateCombinedStrength(int transientDurationMs) {
        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) return;

        float totalA = damageStrengthA + lowHealthContribution + lowHungerContribution;
        float totalB = damageStrengthB + lowHealthContribution + lowHungerContribution;

        if (totalA > 0 || totalB > 0) {
            // Totals are rounded, then clamped to [minStrength, maxStrength]. For example, 12.6
            // rounds to 13. If minStrength is above 0, a channel whose total rounds to 0 is raised
            // to it.
            int clampedA = clampStrength(Math.round(totalA));
            int clampedB = clampStrength(Math.round(totalB));
            IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
            // Channels hidden by the channel mode are zeroed after clamping, so a hidden channel
            // never receives strength.
            if (!mode.showA()) clampedA = 0;
            if (!mode.showB()) clampedB = 0;

            // If both channels are 0, reset instead of sending zero-strength pulse
            if (clampedA <= 0 && clampedB <= 0) {
                device.resetStrength();
                return;
            }

            // Transient sources (damage feedback) always start a new pulse window
            if (damageStrengthA > 0 || damageStrengthB > 0) {
                // A running pulse is restarted with the hit's own duration.
                device.sendPulse(clampedA, clampedB, transientDurationMs);
            } else if (device.isPulseActive()) {
                // Composite-only changes adjust a running pulse in place instead of restarting its
                // window.
                device.updateStrength(clampedA, clampedB);
            } else {
                // Composite sources — start a new pulse window
                device.sendPulse(clampedA, clampedB, 3000);
            }
        } else {
            device.resetStrength();
        }
    }

    private static boolean isTransientSpikeActive() {
        return damageEndTime > System.currentTimeMillis();
    }

    /**
     * Tick low health feedback — continuously adjust strength based on lost health.
     */
    private static void tickLowHealth(LocalPlayer player) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        if (!cfg.enableLowHealthFeedback) {
            if (lowHealthContribution > 0) {
                lowHealthContribution = 0;
                lowHealthActive = false;
                updateCombinedStrength();
            }
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) {
            if (lowHealthContribution > 0) {
                lowHealthContribution = 0;
                lowHealthActive = false;
                updateCombinedStrength();
            }
            return;
        }

        // Only health is compared here; absorption is ignored.
        float currentHealth = player.getHealth();
        float maxHealth = player.getMaxHealth();

        // Zero health (death) is handled like full health: the contribution is kept for
        // FULL_HEALTH_STOP_DELAY and then removed.
        if (currentHealth >= maxHealth || currentHealth <= 0) {
            if (lowHealthActive) {
                if (fullHealthSince == 0) {
                    fullHealthSince = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - fullHealthSince >= FULL_HEALTH_STOP_DELAY) {
                    stopLowHealth();
                    fullHealthSince = 0;
                }
            }
            return;
        }

        fullHealthSince = 0;

        // Strength based on lost hearts (1 heart = 2 half-hearts)
        float lostHearts = (maxHealth - currentHealth) / 2.0f;
        if (lostHearts < 0) lostHearts = 0;
        float newContribution = lostHearts * cfg.lowHealthStrengthPer10Percent;

        lowHealthActive = true;

        // Only update when strength actually changes
        if (Math.abs(newContribution - lowHealthContribution) > 0.01f) {
            lowHealthContribution = newContribution;
            // During a hit window the new value is only stored. tickPulseReset applies it after
            // the window ends.
            if (!isTransientSpikeActive()) {
                updateCombinedStrength();
            }
        }
    }

    /**
     * Stop low health feedback and remove contribution.
     */
    private static void stopLowHealth() {
        lowHealthActive = false;
        lowHealthContribution = 0;
        updateCombinedStrength();
    }

    /**
     * Tick low hunger feedback — adjust strength based on hunger level.
     */
    private static void tickLowHunger(LocalPlayer player) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        if (!cfg.enableLowHungerFeedback) {
            if (lowHungerContribution > 0) {
                lowHungerContribution = 0;
                lowHungerActive = false;
                updateCombinedStrength();
            }
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) {
            if (lowHungerContribution > 0) {
                lowHungerContribution = 0;
                lowHungerActive = false;
                updateCombinedStrength();
            }
            return;
        }

        FoodData foodData = player.getFoodData();
        int currentFood = foodData.getFoodLevel();
        // The vanilla maximum food level is 20.
        int maxFood = 20;

        // Unlike health, food level 0 keeps the feedback running.
        if (currentFood >= maxFood) {
            if (lowHungerActive) {
                if (fullHungerSince == 0) {
                    fullHungerSince = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - fullHungerSince >= FULL_HUNGER_STOP_DELAY) {
                    stopLowHunger();
                    fullHungerSince = 0;
                }
            }
            return;
        }

        fullHungerSince = 0;

        // Example: food 14 gives 6 missing points. With a config value of 3, the contribution is 6
        // * 3 / 2 = 9.
        float newContribution = ((maxFood - currentFood) * cfg.lowHungerStrengthPer10Percent) / 2.0f;
        lowHungerActive = true;

        if (Math.abs(newContribution - lowHungerContribution) > 0.01f) {
            lowHungerContribution = newContribution;
            if (!isTransientSpikeActive()) {
                updateCombinedStrength();
            }
        }
    }

    /**
     * Stop low hunger feedback and remove contribution.
     */
    private static void stopLowHunger() {
        lowHungerActive = false;
        lowHungerContribution = 0;
        updateCombinedStrength();
    }

    /**
     * Register callback that sends pulse feedback when the player attacks a block.
     * Uses Fabric API's AttackBlockCallback.
     */
    private static void registerAttackBlockCallback() {
        // This always returns PASS so vanilla block breaking and other callbacks still run.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            if (!IxteVanConfig.INSTANCE.enableBlockBreakFeedback)
                return InteractionResult.PASS;

            // In single-player the integrated server thread fires this too; only the client player pulses
            if (!(player instanceof LocalPlayer))
                return InteractionResult.PASS;

            DeviceManager device = DeviceManager.getInstance();
            if (device.getState() != ConnectionState.CONNECTED)
                return InteractionResult.PASS;

            // Only in survival mode (creative = instant break, spectator = no interaction)
            if (player.isCreative() || player.isSpectator())
                return InteractionResult.PASS;

            IxteVanConfig cfg = IxteVanConfig.INSTANCE;

            // A block hit replaces any accumulated hit strength instead of adding to it, and it is
            // not relayed to linked players.
            damageStrengthA = cfg.blockBreakStrengthA;
            damageStrengthB = cfg.blockBreakStrengthB;
            damageEndTime = System.currentTimeMillis() + cfg.blockBreakPulseDuration;
            device.refreshPulseWindow(cfg.blockBreakPulseDuration);
            updateCombinedStrength(cfg.blockBreakPulseDuration);

            IxteVanClient.getLogger().info("Block break: A={}, B={}",
                    damageStrengthA, damageStrengthB);
            return InteractionResult.PASS;
        });
    }

    /**
     * Called when the player attacks.
     * Only in survival mode — creative and spectator do nothing.
     */
    public static void onPlayerAttack() {
        if (!IxteVanConfig.INSTANCE.enableAttackFeedback)
            return;

        Minecraft mc = Minecraft.getInstance();
        // When mc.player is null the mode check is skipped and the pulse is still sent.
        if (mc.player != null && (mc.player.isCreative() || mc.player.isSpectator()))
            return;

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED)
            return;

        IxteVanConfig cfg = IxteVanConfig.INSTANCE;

        // Like block hits, an attack replaces accumulated hit strength rather than stacking, and
        // it is not relayed.
        damageStrengthA = cfg.attackStrengthA;
        damageStrengthB = cfg.attackStrengthB;
        damageEndTime = System.currentTimeMillis() + cfg.attackPulseDuration;
        device.refreshPulseWindow(cfg.attackPulseDuration);
        updateCombinedStrength(cfg.attackPulseDuration);

        IxteVanClient.getLogger().info("Attack: A={}, B={}",
                damageStrengthA, damageStrengthB);
    }

    /**
     * Called when player takes non-lethal damage.
     * Categorizes damage source and sends appropriate pulse strength.
     * Overlapping damage accumulates strength up to the configured max.
     */
    public static void onPlayerHurt(float damageAmount, DamageSource source) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        DeviceManager device = DeviceManager.getInstance();

        if (!cfg.enableDamageFeedback)
            return;

        DamageCategory category = categorizeDamage(source);
        int strengthA, strengthB, duration;

        // Each category whose own feedback is disabled falls back to the damage-proportional
        // general path instead of being dropped.
        switch (category) {
            case PROJECTILE:
                if (!cfg.enableProjectileFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.projectileStrengthA;
                strengthB = cfg.projectileStrengthB;
                duration = cfg.projectilePulseDuration;
                break;
            case FIRE:
                if (!cfg.enableFireFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.fireStrengthA;
                strengthB = cfg.fireStrengthB;
                duration = cfg.firePulseDuration;
                break;
            case FALL:
                if (!cfg.enableFallFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.fallStrengthA;
                strengthB = cfg.fallStrengthB;
                duration = cfg.fallPulseDuration;
                break;
            case DOT:
                if (!cfg.enableDotFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.dotStrengthA;
                strengthB = cfg.dotStrengthB;
                duration = cfg.dotPulseDuration;
                break;
            case MAGIC:
                if (!cfg.enableMagicFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.magicStrengthA;
                strengthB = cfg.magicStrengthB;
                duration = cfg.magicPulseDuration;
                break;
            case EXPLOSION:
                if (!cfg.enableExplosionFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.explosionStrengthA;
                strengthB = cfg.explosionStrengthB;
                duration = cfg.explosionPulseDuration;
                break;
            case DROWN:
                if (!cfg.enableDrownFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.drownStrengthA;
                strengthB = cfg.drownStrengthB;
                duration = cfg.drownPulseDuration;
                break;
            case ENVIRONMENTAL:
                if (!cfg.enableEnvironmentalFeedback) {
                    onPlayerHurtGeneral(damageAmount, cfg, device);
                    return;
                }
                strengthA = cfg.environmentalStrengthA;
                strengthB = cfg.environmentalStrengthB;
                duration = cfg.environmentalPulseDuration;
                break;
            default:
                onPlayerHurtGeneral(damageAmount, cfg, device);
                return;
        }

        // Relay this hit to a linked player (also without a connected device)
        boolean continuous = category == DamageCategory.FIRE || category == DamageCategory.DOT
                || category == DamageCategory.DROWN || category == DamageCategory.ENVIRONMENTAL;
        // The relay runs before the device and forwarding checks, so linked players receive the
        // hit even when it has no local effect.
        MultiplayerClientNet.sendStrength(strengthA, strengthB, duration, ++damageEventSeq, continuous);

        // A forwarded hit pulses one remote device, so the local device skips it.
        if (device.getState() != ConnectionState.CONNECTED || isForwarded())
            return;

        // Accumulate with stacking up to max
        int maxStr = IxteVanConfig.INSTANCE.maxStrength;
        // Repeated hits stack per channel up to maxStrength. The window end is replaced by the
        // latest hit's duration, not extended.
        damageStrengthA = Math.min(damageStrengthA + strengthA, maxStr);
        damageStrengthB = Math.min(damageStrengthB + strengthB, maxStr);
        damageEndTime = System.currentTimeMillis() + duration;
        device.refreshPulseWindow(duration);
        updateCombinedStrength(duration);

        IxteVanClient.getLogger().info("Damage [{}]: dmg={}, A={}, B={}",
                category, damageAmount, strengthA, strengthB);
    }

    /**
     * General damage feedback: proportional to damage taken.
     * Used when category-specific feedback is disabled or category is GENERAL.
     */
    private static void onPlayerHurtGeneral(float damageAmount, IxteVanConfig cfg, DeviceManager device) {
        float calculatedA = damageAmount * cfg.damageMultiplierA;
        // Example: 6 damage with multiplier 2.5 gives 15. Inside [damageMinStrength,
        // damageMaxStrength] it stays 15. Even a tiny hit is raised to damageMinStrength.
        calculatedA = Math.max(cfg.damageMinStrength, Math.min(cfg.damageMaxStrength, calculatedA));

        float calculatedB = damageAmount * cfg.damageMultiplierB;
        calculatedB = Math.max(cfg.damageMinStrength, Math.min(cfg.damageMaxStrength, calculatedB));

        // The relay gets rounded integers, while the local accumulation keeps the float values.
        MultiplayerClientNet.sendStrength(Math.round(calculatedA), Math.round(calculatedB),
                cfg.damagePulseDuration, ++damageEventSeq, false);
        if (device.getState() != ConnectionState.CONNECTED || isForwarded())
            return;

        int maxStr = IxteVanConfig.INSTANCE.maxStrength;
        damageStrengthA = Math.min(damageStrengthA + calculatedA, maxStr);
        damageStrengthB = Math.min(damageStrengthB + calculatedB, maxStr);
        damageEndTime = System.currentTimeMillis() + cfg.damagePulseDuration;
        device.refreshPulseWindow(cfg.damagePulseDuration);
        updateCombinedStrength(cfg.damagePulseDuration);

        IxteVanClient.getLogger().info("Damage [GENERAL]: dmg={}, A={}, B={}",
                damageAmount, calculatedA, calculatedB);
    }

    /**
     * A hit the server forwards (random pool, or a chain forward target) reaches one device, not also the local one.
     */
    private static boolean isForwarded() {
        LinkClientState st = LinkClientState.get();
        // In RANDOM mode, forwarding depends on pool membership. In all other modes, it depends on
        // being linked.
        return st.getLinkMode() == ModPayloads.LinkMode.RANDOM ? st.isSelfInRandomPool() : st.isLinked();
    }

    /**
     * Called when a linked player's damage is relayed to us: pulses the device like an own hit.
     */
    public static void onPartnerStrength(int strengthA, int strengthB) {
        DeviceManager device = DeviceManager.getInstance();
        // Relayed strength is ignored in creative and spectator, matching own hits.
        if (device.getState() != ConnectionState.CONNECTED || isCreativeOrSpectator(Minecraft.getInstance()))
            return;

        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Relayed hits stack with local ones under the same maxStrength cap and always use the
        // local damagePulseDuration.
        damageStrengthA = Math.min(damageStrengthA + strengthA, cfg.maxStrength);
        damageStrengthB = Math.min(damageStrengthB + strengthB, cfg.maxStrength);
        damageEndTime = System.currentTimeMillis() + cfg.damagePulseDuration;
        device.refreshPulseWindow(cfg.damagePulseDuration);
        updateCombinedStrength(cfg.damagePulseDuration);
    }

    /**
     * Called when player dies — sends a configurable death pulse.
     */
    public static void onPlayerDeath(float damageAmount, DamageSource source) {
        if (!IxteVanConfig.INSTANCE.enableDeathPulse)
            return;

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED)
            return;

        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // The death pulse bypasses the transient state and is not relayed. It is still clamped and
        // channel-masked like combined strength.
        int strengthA = clampStrength(cfg.deathPulseStrengthA);
        int strengthB = clampStrength(cfg.deathPulseStrengthB);

        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showA()) strengthA = 0;
        if (!mode.showB()) strengthB = 0;

        // The death pulse is sent even when the hit would be forwarded.
        device.sendPulse(strengthA, strengthB, cfg.deathPulseDurationMs);

        IxteVanClient.getLogger().info("Death pulse: A={}, B={}, duration={}ms",
                strengthA, strengthB, cfg.deathPulseDurationMs);
    }

    /**
     * Categorize a damage source into a DamageCategory using vanilla damage type tags.
     */
    public static DamageCategory categorizeDamage(DamageSource source) {
        // A null source maps to GENERAL. That covers a hit seen with no recorded source.
        if (source == null)
            return DamageCategory.GENERAL;

        // Direct projectile hits (arrow, snowball, trident, etc.)
        if (source.is(DamageTypeTags.IS_PROJECTILE))
            return DamageCategory.PROJECTILE;

        // Fire and lava damage
        if (source.is(DamageTypeTags.IS_FIRE))
            return DamageCategory.FIRE;

        // Explosions
        if (source.is(DamageTypeTags.IS_EXPLOSION))
            return DamageCategory.EXPLOSION;

        // Fall damage
        if (source.is(DamageTypeTags.IS_FALL))
            return DamageCategory.FALL;

        // Drowning
        if (source.is(DamageTypeTags.IS_DROWNING))
            return DamageCategory.DROWN;

        // Freezing (powder snow)
        if (source.is(DamageTypeTags.IS_FREEZING))
            return DamageCategory.ENVIRONMENTAL;

        // Lightning
        if (source.is(DamageTypeTags.IS_LIGHTNING))
            return DamageCategory.ENVIRONMENTAL;

        // Specific vanilla damage types
        if (source.is(DamageTypes.WITHER))                 return DamageCategory.DOT;
        // Specific types are checked only after the tags, so FREEZE here is reached only if it is
        // not already tagged IS_FREEZING.
        if (source.is(DamageTypes.MAGIC))                  return DamageCategory.MAGIC;
        if (source.is(DamageTypes.INDIRECT_MAGIC))         return DamageCategory.MAGIC;
        if (source.is(DamageTypes.THORNS))                 return DamageCategory.MAGIC;
        if (source.is(DamageTypes.DRAGON_BREATH))          return DamageCategory.MAGIC;
        if (source.is(DamageTypes.SONIC_BOOM))             return DamageCategory.MAGIC;
        if (source.is(DamageTypes.CACTUS))                 return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.SWEET_BERRY_BUSH))       return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD))      return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.STARVE))                 return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.IN_WALL))                return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FLY_INTO_WALL))          return DamageCategory.ENVIRONMENTAL;
        // HOT_FLOOR is grouped with fire, not with the other environmental sources.
        if (source.is(DamageTypes.HOT_FLOOR))              return DamageCategory.FIRE;
        if (source.is(DamageTypes.STALAGMITE))             return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FREEZE))                 return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.DRY_OUT))                return DamageCategory.ENVIRONMENTAL;

        return DamageCategory.GENERAL;
    }

    private static int clampStrength(int strength) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // If minStrength is above maxStrength, the result is always minStrength.
        return Math.max(cfg.minStrength, Math.min(cfg.maxStrength, strength));
    }
}
