/*
 * Turns player health and hunger changes, block clicks and attacks on the client into two-channel
 * (A/B) pulse strengths for the shared DeviceManager. Each end-of-tick callback first compares
 * health plus absorption with the previous tick to detect hurt or death. It then expires the
 * transient strength and refreshes the standing low-health and low-hunger contributions. All state
 * lives in static fields shared by the tick callback, the block-click callback and the public
 * hooks onPlayerAttack and onPlayerHurt. Each of these writes damageStrengthA/B and damageEndTime
 * and then calls updateCombinedStrength, which sums, rounds and clamps the values and either
 * starts a pulse or updates the running one. Death sends its own pulse outside this sum, and
 * nothing reacts until register has attached both callbacks.
 */
package com.ixtevan.event;

import com.ixtevan.IxteVanClient;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DeviceManager;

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
 * 游戏事件处理器（客户端）
 * <p>
 * 通过 {@link ClientTickEvents#END_CLIENT_TICK} 轮询检测生命值/饥饿值变化，
 * 通过 {@link AttackBlockCallback} 检测方块破坏，
 * 通过 {@link #onPlayerAttack()} 接收攻击行为。
 *
 * <h2>全局守卫</h2>
 * 所有事件检测共享创造/旁观模式守卫（{@link #isCreativeOrSpectator}）
 * <h2>组合模式</h2>
 * 低血量和低饥饿不发送独立脉冲，而是作为常驻贡献值叠加到组合脉冲强度中。
 * 当瞬时强度或低血量/低饥饿状态变化时，重新计算各通道组合强度并发送脉冲。
 * 死亡脉冲作为独立脉冲发送。
 * 当所有状态都消失后，恢复设备自身策略控波。
 *
 * <h2>组合规则</h2>
 * 组合强度 = clamp(round(瞬时强度 + 低血量贡献 + 低饥饿贡献), minStrength, maxStrength)
 */
public class GameEventHandler {

    // ==================== 低血量状态 ====================

    private static float prevCombinedHealth = -1f;
    /** 低血量持续反馈是否激活 */
    private static boolean lowHealthActive = false;

    /** 满血开始时间（ms），0 表示未满血 */
    private static long fullHealthSince = 0;
    /**
     * How long, in wall-clock milliseconds, health must stay at or above maximum (or the player
     * must stay dead) while low-health feedback is active before its contribution is removed. Any
     * dip below full restarts the wait.
     */
    private static final long FULL_HEALTH_STOP_DELAY = 2000L;

    // ==================== 低饥饿状态 ====================

    /** 低饥饿持续反馈是否激活 */
    private static boolean lowHungerActive = false;

    /** 满饥饿开始时间（ms），0 表示未满饥饿 */
    private static long fullHungerSince = 0;
    /**
     * Hunger counterpart of FULL_HEALTH_STOP_DELAY: food must stay at 20 for this long before the
     * low-hunger contribution is dropped.
     */
    private static final long FULL_HUNGER_STOP_DELAY = 2000L;

    // ==================== 组合强度叠加状态 ====================

    /** 当前瞬时脉冲强度（伤害/方块/攻击） */
    private static float damageStrengthA = 0;
    /**
     * Channel B transient strength. Both channels are floats because the general damage path
     * scales damage by a multiplier, and rounding only happens in updateCombinedStrength.
     */
    private static float damageStrengthB = 0;
    /** 瞬时脉冲结束时间（ms），0 表示无活跃瞬时脉冲 */
    private static long damageEndTime = 0;

    /** 低血量贡献值（每 Tick 更新，非 0 时为当次低血量对组合强度的贡献） */
    private static float lowHealthContribution = 0;
    /** 低饥饿贡献值（每 Tick 更新，非 0 时为当次低饥饿对组合强度的贡献） */
    private static float lowHungerContribution = 0;

    // ==================== DamageSource 分类枚举 ====================

    /**
     * 伤害来源大类
     * <p>
     * 用于将 Minecraft 的 DamageSource 映射到对应的反馈参数组。
     */
    public enum DamageCategory {
        /** 未分类伤害（回退到通用受伤反馈） */
        GENERAL,
        /** 投射物伤害（弓箭、三叉戟等） */
        PROJECTILE,
        /** 火焰伤害（岩浆、燃烧等） */
        FIRE,
        /** 坠落伤害 */
        FALL,
        /** 凋零等 DOT 伤害 */
        DOT,
        /** 魔法类伤害（魔法、荆棘、龙息、音波等） */
        MAGIC,
        /** 爆炸伤害（苦力怕、TNT 等） */
        EXPLOSION,
        /** 溺水伤害 */
        DROWN,
        /** 其他环境伤害（窒息、虚空、仙人掌等） */
        ENVIRONMENTAL
    }

    // ==================== 注册 ====================

    /** 注册游戏事件监听器 */
    public static void register() {
        // The block-click listener writes the same transient fields that the tick callback later
        // expires in tickPulseReset.
        registerAttackBlockCallback();

        // Per-tick pipeline order: hurt/death detection, then transient expiry and re-send, then
        // low-health, then low-hunger.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            LocalPlayer player = client.player;
            if (player == null) {
                // With no player (menus, disconnected), clearing everything puts
                // prevCombinedHealth back to -1. The next world join then seeds a fresh baseline
                // instead of reading the health difference as damage.
                resetAllState();
                return;
            }
            // A paused tick is skipped entirely and prevCombinedHealth is kept. Timers use
            // System.currentTimeMillis, so pulse end times and full-health delays still advance
            // during the pause.
            if (client.isSameThread() && client.isPaused()) {
                return;
            }

            // ==================== 创造/旁观模式全局守卫 ====================

            if (isCreativeOrSpectator(client)) {
                // 同步 prevCombinedHealth，避免模式切换时误判
                if (lowHealthContribution > 0 || lowHungerContribution > 0
                        || damageStrengthA > 0 || damageStrengthB > 0) {
                    // Runs only when some strength or contribution is non-zero, so staying in
                    // creative mode does not send a reset every tick. The device reset is only
                    // attempted while connected.
                    resetAllState();
                    DeviceManager device = DeviceManager.getInstance();
                    if (device.getState() == ConnectionState.CONNECTED) {
                        device.resetStrength();
                    }
                }
                // The baseline is re-synced on every creative/spectator tick, so switching back to
                // survival at a different health is not counted as a hit.
                prevCombinedHealth = player.getHealth() + player.getAbsorptionAmount();
                return;
            }

            // ==================== 检测生命值下降（瞬时伤害） ====================

            float currentCombined = player.getHealth() + player.getAbsorptionAmount();
            // The first tick after a reset only records the baseline and returns, skipping expiry
            // and the low-health and low-hunger checks for that tick.
            if (prevCombinedHealth < 0) {
                prevCombinedHealth = currentCombined;
                return;
            }
            // Only a drop counts, and healing just moves the baseline. Example: the previous value
            // was 20 (16 health + 4 absorption) and it is now 13, so damageAmount is 7; absorption
            // lost counts as damage.
            if (currentCombined < prevCombinedHealth) {
                float damageAmount = prevCombinedHealth - currentCombined;
                DamageSource source = player.getLastDamageSource();
                // Zero health routes to the death pulse instead of the hurt path, so the killing
                // blow adds no transient strength.
                if (player.getHealth() <= 0) {
                    onPlayerDeath(damageAmount, source);
                } else {
                    onPlayerHurt(damageAmount, source);
                }
            }
            // Updated after every comparison, so each tick's loss is measured against the tick
            // before it only.
            prevCombinedHealth = currentCombined;

            // ==================== 统一波形控制 ====================

            tickPulseReset();

            // ==================== 低血量检测 ====================

            tickLowHealth(player);

            // ==================== 低饥饿检测 ====================

            tickLowHunger(player);
        });
    }

    // ==================== 创造/旁观模式守卫 ====================

    /**
     * 判断是否处于创造或旁观模式
     *
     * @param client Minecraft 客户端实例
     * @return true 如果处于创造或旁观模式
     */
    private static boolean isCreativeOrSpectator(Minecraft client) {
        // Guard for callers that reach this without the null check done in the tick callback.
        if (client.player == null) return false;
        return client.player.isCreative() || client.player.isSpectator();
    }

    /**
     * 重置所有事件状态
     * <p>
     * 在创造/旁观模式切换、玩家离开世界时调用。
     */
    private static void resetAllState() {
        // -1 is the "no baseline" sentinel tested in the tick callback; every other field returns
        // to its idle zero.
        prevCombinedHealth = -1f;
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

    // ==================== 统一脉冲重置 ====================

    /**
     * 统一波形控制
     * <p>
     * 组合强度 = 瞬时伤害强度 + 低血量贡献 + 低饥饿贡献。
     * 仅当所有状态都消失后，才恢复设备自身策略控波。
     */
    private static void tickPulseReset() {
        // damageEndTime of 0 means no transient is active. Once the wall clock passes it, both
        // channels are cleared together.
        if (damageEndTime > 0 && System.currentTimeMillis() >= damageEndTime) {
            damageStrengthA = 0;
            damageStrengthB = 0;
            damageEndTime = 0;
        }

        DeviceManager device = DeviceManager.getInstance();
        // Acts only when the device reports no running pulse. This is how a standing contribution
        // is re-sent: a 3000 ms pulse ends, and on the next tick a new one starts with the same
        // totals.
        if (!device.isPulseActive()) {
            float totalA = damageStrengthA + lowHealthContribution + lowHungerContribution;
            float totalB = damageStrengthB + lowHealthContribution + lowHungerContribution;
            if (totalA > 0 || totalB > 0) {
                updateCombinedStrength();
            } else if (device.getStrengthA() != 0 || device.getStrengthB() != 0) {
                // Nothing is left to contribute but the device still holds a strength, so it is
                // handed back to its own control.
                device.resetStrength();
            }
        }
    }

    /**
     * 计算并发送组合强度
     * <p>
     * 将瞬时伤害强度、低血量贡献、低饥饿贡献三部分叠加。
     * 如果当前有活跃脉冲，更新强度；否则发起新脉冲。
     */
    private static void updateCombinedStrength() {
        DeviceManager device = DeviceManager.getInstance();
        // While disconnected nothing is sent, and the fields keep whatever the caller already set.
        if (device.getState() != ConnectionState.CONNECTED) return;

        float totalA = damageStrengthA + lowHealthContribution + lowHungerContribution;
        float totalB = damageStrengthB + lowHealthContribution + lowHungerContribution;

        // Both totals zero or below means there is nothing to add, so the device is reset instead
        // of receiving a zero pulse.
        if (totalA <= 0 && totalB <= 0) {
            device.resetStrength();
            return;
        }

        // Rounds and then clamps each channel separately. Example with minStrength 0 and
        // maxStrength 50: 7.6 becomes 8, and 63.2 becomes 63 and then 50. With a positive
        // minStrength, a channel whose total is 0 is raised to minStrength.
        int clampedA = clampStrength(Math.round(totalA));
        int clampedB = clampStrength(Math.round(totalB));

        // Reached only when clamping pulls both channels to zero or below, for instance with
        // maxStrength 0.
        if (clampedA <= 0 && clampedB <= 0) {
            device.resetStrength();
            return;
        }

        // 如果当前有活跃脉冲，使用强度更新；否则发起新脉冲（有瞬时伤害时只持续到伤害结束）
        if (!device.isPulseActive()) {
            long now = System.currentTimeMillis();
            // The pulse lasts for the remaining transient time; for example, damageEndTime 400 ms
            // ahead gives a 400 ms pulse. With only standing contributions it lasts 3000 ms, and
            // tickPulseReset renews it when it ends.
            device.sendPulse(clampedA, clampedB, damageEndTime > now ? (int) (damageEndTime - now) : 3000);
        } else {
            // A running pulse keeps its duration and only has its strengths replaced.
            device.updateStrength(clampedA, clampedB);
        }
    }

    // ==================== 低血量持续反馈 ====================

    /**
     * 低血量持续反馈逻辑
     * <p>
     * 当设置开关开启且设备连接时，根据玩家已损失的生命值（按心计算）计算贡献值。
     * 当状态或贡献变化时更新组合脉冲；当血量回满（或血量为 0）持续 2 秒后移除低血量状态。
     */
    private static void tickLowHealth(LocalPlayer player) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // The >0 test makes clearing and recomputing happen once, on the tick the feature is
        // switched off, not on every tick.
        if (!cfg.enableLowHealthFeedback) {
            if (lowHealthContribution > 0) {
                lowHealthContribution = 0;
                lowHealthActive = false;
                updateCombinedStrength();
            }
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        // When disconnected, updateCombinedStrength returns at once, so in effect only the fields
        // are cleared here.
        if (device.getState() != ConnectionState.CONNECTED) {
            if (lowHealthContribution > 0) {
                lowHealthContribution = 0;
                lowHealthActive = false;
                updateCombinedStrength();
            }
            return;
        }

        float currentHealth = player.getHealth();
        float absorption = player.getAbsorptionAmount();
        float maxHealth = player.getMaxHealth();

        // Absorption hearts count toward health, so enough absorption can make the player "full"
        // while real health is low.
        float effectiveHealth = currentHealth + absorption;

        // 如果当前生命值满（有效血量 >= 最大血量）或已死亡，停止低血量反馈（延迟 2 秒）
        if (effectiveHealth >= maxHealth || currentHealth <= 0) {
            if (lowHealthActive) {
                // The timer starts on the first full tick and is kept until the delay passes or
                // health drops again.
                if (fullHealthSince == 0) {
                    fullHealthSince = System.currentTimeMillis();
                }
                // After 2000 ms of continuous fullness, the contribution is removed and the timer
                // is cleared for the next episode.
                if (System.currentTimeMillis() - fullHealthSince >= FULL_HEALTH_STOP_DELAY) {
                    stopLowHealth();
                    fullHealthSince = 0;
                }
            }
            return;
        }

        // 生命值未满，重置满血计时器
        fullHealthSince = 0;

        // 贡献值 = 已损失的心数（含吸收）× 配置强度
        float lostHearts = (maxHealth - effectiveHealth) / 2.0f;
        if (lostHearts < 0) lostHearts = 0;

        float newContribution = lostHearts * cfg.lowHealthStrengthPer10Percent;

        // Marked active on every low tick even when the contribution is unchanged, so the
        // full-health delay applies later.
        lowHealthActive = true;

        // 检查贡献值是否变化（容差 0.01）
        if (Math.abs(newContribution - lowHealthContribution) > 0.01f) {
            lowHealthContribution = newContribution;
            updateCombinedStrength();
        }
    }

    /**
     * 停止低血量持续反馈
     */
    private static void stopLowHealth() {
        // Clears the flag and contribution, then recomputes. With no other source left,
        // updateCombinedStrength resets the device.
        lowHealthActive = false;
        lowHealthContribution = 0;

        // 重新计算组合强度（移除低血量贡献）
        updateCombinedStrength();
    }

    // ==================== 低饥饿持续反馈 ====================

    /**
     * 低饥饿持续反馈逻辑
     * <p>
     * 当设置开关开启且设备连接时，根据已损失的饥饿值计算贡献值。
     * 当状态或贡献变化时更新组合脉冲；当饥饿回满持续 2 秒后移除低饥饿状态。
     */
    private static void tickLowHunger(LocalPlayer player) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Same switch-off handling as for low health: the contribution is cleared once, on
        // transition.
        if (!cfg.enableLowHungerFeedback) {
            if (lowHungerContribution > 0) {
                lowHungerContribution = 0;
                lowHungerActive = false;
                updateCombinedStrength();
            }
            return;
        }

        DeviceManager device = DeviceManager.getInstance();
        // As with low health, this only clears the fields, because updateCombinedStrength does
        // nothing while disconnected.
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
        int maxFood = 20; // Minecraft 饥饿值总上限固定为 20

        // 如果当前饥饿值满（= 20），停止低饥饿反馈（延迟 2 秒）
        if (currentFood >= maxFood) {
            if (lowHungerActive) {
                // The timer starts once; it is cleared by any tick below 20 or by the stop below.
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

        // 饥饿值未满，重置满饥饿计时器
        fullHungerSince = 0;

        // 计算贡献值（饥饿值每减少 1 点，贡献配置强度的一半）
        float newContribution = (maxFood - currentFood) * cfg.lowHungerStrengthPer10Percent / 2.0f;

        lowHungerActive = true;

        // 检查贡献值是否变化（容差 0.01）
        if (Math.abs(newContribution - lowHungerContribution) > 0.01f) {
            lowHungerContribution = newContribution;
            updateCombinedStrength();
        }
    }

    /**
     * 停止低饥饿持续反馈
     */
    private static void stopLowHunger() {
        // Hunger counterpart of stopLowHealth; the recompute resets the device if no other
        // contribution remains.
        lowHungerActive = false;
        lowHungerContribution = 0;

        // 重新计算组合强度（移除低饥饿贡献）
        updateCombinedStrength();
    }

    // ==================== 攻击行为反馈 ====================

    /**
     * 注册方块破坏客户端事件
     * <p>
     * 通过 {@link AttackBlockCallback} 监听左键点击方块事件。
     */
    private static void registerAttackBlockCallback() {
        // Fires when a block is left-clicked, not when breaking finishes. Every path returns PASS,
        // so normal block handling always continues.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (!IxteVanConfig.INSTANCE.enableBlockBreakFeedback) {
                return InteractionResult.PASS;
            }
            // 单人游戏中内置服务器线程也会触发此回调：只对客户端玩家反馈
            if (!(player instanceof LocalPlayer)) {
                return InteractionResult.PASS;
            }
            DeviceManager device = DeviceManager.getInstance();
            if (device.getState() != ConnectionState.CONNECTED) {
                return InteractionResult.PASS;
            }

            // 创造/旁观模式下不触发方块破坏反馈
            if (player.isCreative() || player.isSpectator()) {
                return InteractionResult.PASS;
            }

            IxteVanConfig cfg = IxteVanConfig.INSTANCE;
            // Block clicks replace the transient strengths instead of adding to them, unlike the
            // hurt paths, and restart the end time from now.
            damageStrengthA = cfg.blockBreakStrengthA;
            damageStrengthB = cfg.blockBreakStrengthB;
            damageEndTime = System.currentTimeMillis() + cfg.blockBreakPulseDuration;

            // Sent at once rather than waiting for the next tick's tickPulseReset.
            updateCombinedStrength();
            IxteVanClient.getLogger().info("Block break: A={}, B={}", damageStrengthA, damageStrengthB);
            return InteractionResult.PASS;
        });
    }

    /**
     * 玩家攻击时的回调
     */
    public static void onPlayerAttack() {
        if (!IxteVanConfig.INSTANCE.enableAttackFeedback) return;

        // 创造/旁观模式下不触发攻击反馈
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && (mc.player.isCreative() || mc.player.isSpectator())) return;

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) return;

        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Replaces any accumulated hurt strength with the configured attack values and moves the
        // end time to now + attackPulseDuration.
        damageStrengthA = cfg.attackStrengthA;
        damageStrengthB = cfg.attackStrengthB;
        damageEndTime = System.currentTimeMillis() + cfg.attackPulseDuration;

        updateCombinedStrength();

        IxteVanClient.getLogger().info("Attack: A={}, B={}", damageStrengthA, damageStrengthB);
    }

    // ==================== 受伤反馈 ====================

    /**
     * 玩家受伤时的回调
     * <p>
     * 根据伤害类型（DamageSource）选择对应的反馈参数组：
     * <ul>
     *   <li>PROJECTILE / FIRE / FALL / DOT / MAGIC / EXPLOSION / DROWN / ENVIRONMENTAL → 对应类型参数</li>
     *   <li>GENERAL 或对应类型开关关闭 → 通用受伤反馈（回退）</li>
     * </ul>
     *
     * @param damageAmount 伤害量
     * @param source       伤害来源
     */
    public static void onPlayerHurt(float damageAmount, DamageSource source) {
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        DeviceManager device = DeviceManager.getInstance();

        // 检查是否启用
        if (!cfg.enableDamageFeedback) return;

        // Checked before categorizing, so no per-type or general strength is recorded while
        // disconnected.
        if (device.getState() != ConnectionState.CONNECTED) return;

        // ---- 根据伤害类型选择对应的反馈参数 ----
        DamageCategory category = categorizeDamage(source);
        int strengthA, strengthB, duration;

        switch (category) {
            case PROJECTILE:
                // Each per-type switch falls back to the damage-scaled general path when it is
                // off, instead of dropping the hit.
                if (!cfg.enableProjectileFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.projectileStrengthA;
                strengthB = cfg.projectileStrengthB;
                duration = cfg.projectilePulseDuration;
                break;
            case FIRE:
                if (!cfg.enableFireFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.fireStrengthA;
                strengthB = cfg.fireStrengthB;
                duration = cfg.firePulseDuration;
                break;
            case FALL:
                if (!cfg.enableFallFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.fallStrengthA;
                strengthB = cfg.fallStrengthB;
                duration = cfg.fallPulseDuration;
                break;
            case DOT:
                if (!cfg.enableDotFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.dotStrengthA;
                strengthB = cfg.dotStrengthB;
                duration = cfg.dotPulseDuration;
                break;
            case MAGIC:
                if (!cfg.enableMagicFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.magicStrengthA;
                strengthB = cfg.magicStrengthB;
                duration = cfg.magicPulseDuration;
                break;
            case EXPLOSION:
                if (!cfg.enableExplosionFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.explosionStrengthA;
                strengthB = cfg.explosionStrengthB;
                duration = cfg.explosionPulseDuration;
                break;
            case DROWN:
                if (!cfg.enableDrownFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.drownStrengthA;
                strengthB = cfg.drownStrengthB;
                duration = cfg.drownPulseDuration;
                break;
            case ENVIRONMENTAL:
                if (!cfg.enableEnvironmentalFeedback) { onPlayerHurtGeneral(damageAmount, cfg, device); return; }
                strengthA = cfg.environmentalStrengthA;
                strengthB = cfg.environmentalStrengthB;
                duration = cfg.environmentalPulseDuration;
                break;
            default: // GENERAL → 通用受伤反馈
                onPlayerHurtGeneral(damageAmount, cfg, device);
                return;
        }

        // 快速脉冲：累加强度（上限 = 通道有效上限与 maxStrength 双重约束）
        int maxStr = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = device.getEffectiveLimitA();
        int effectiveLimitB = device.getEffectiveLimitB();
        damageStrengthA = Math.min(Math.min(damageStrengthA + strengthA, effectiveLimitA), maxStr);
        damageStrengthB = Math.min(Math.min(damageStrengthB + strengthB, effectiveLimitB), maxStr);
        // Every hit restarts the end time from now with this category's duration, which may
        // shorten or lengthen the previous one.
        damageEndTime = System.currentTimeMillis() + duration;

        updateCombinedStrength();

        // Logs the configured per-category values, not the accumulated strengths now held in the
        // fields.
        IxteVanClient.getLogger().info("Damage [{}]: dmg={}, A={}, B={}", category, damageAmount, strengthA, strengthB);
    }

    /**
     * 通用受伤反馈（回退方案）
     * <p>
     * 根据伤害量计算强度。
     * 当具体类型的开关关闭时回退到此逻辑。
     */
    private static void onPlayerHurtGeneral(float damageAmount, IxteVanConfig cfg, DeviceManager device) {
        // Damage times multiplier, bounded to [damageMinStrength, damageMaxStrength]. Example: 3
        // damage × 5 = 15, which a damageMaxStrength of 12 cuts to 12. If the minimum exceeds the
        // maximum, the minimum wins.
        float calculatedA = Math.max(cfg.damageMinStrength,
                Math.min(cfg.damageMaxStrength, damageAmount * cfg.damageMultiplierA));
        float calculatedB = Math.max(cfg.damageMinStrength,
                Math.min(cfg.damageMaxStrength, damageAmount * cfg.damageMultiplierB));

        int maxStr = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = device.getEffectiveLimitA();
        int effectiveLimitB = device.getEffectiveLimitB();
        // Accumulates onto the current transient with the same double cap as the per-type path.
        damageStrengthA = Math.min(Math.min(damageStrengthA + calculatedA, effectiveLimitA), maxStr);
        damageStrengthB = Math.min(Math.min(damageStrengthB + calculatedB, effectiveLimitB), maxStr);
        damageEndTime = System.currentTimeMillis() + cfg.damagePulseDuration;

        updateCombinedStrength();


        // Logs the newly calculated values, not the accumulated totals.
        IxteVanClient.getLogger().info("Damage [GENERAL]: dmg={}, A={}, B={}", damageAmount, calculatedA, calculatedB);
    }

    // ==================== 死亡反馈 ====================

    /**
     * 玩家死亡时的回调
     * <p>
     * 当配置开启且设备已连接时，按配置的死亡脉冲强度（钳制后）和持续时间发送独立脉冲。
     *
     * @param damageAmount 伤害量
     * @param source       伤害来源
     */
    public static void onPlayerDeath(float damageAmount, DamageSource source) {
        // The death pulse bypasses the combined sum and leaves the transient fields untouched. It
        // is sent directly even while another pulse is running.
        if (!IxteVanConfig.INSTANCE.enableDeathPulse) return;

        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() != ConnectionState.CONNECTED) return;

        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        // Clamped with the same [minStrength, maxStrength] bounds as the combined strengths.
        int strengthA = clampStrength(cfg.deathPulseStrengthA);
        int strengthB = clampStrength(cfg.deathPulseStrengthB);

        device.sendPulse(strengthA, strengthB, cfg.deathPulseDurationMs);

        IxteVanClient.getLogger().info("Death pulse: A={}, B={}, duration={}ms",
                strengthA, strengthB, cfg.deathPulseDurationMs);
    }

    // ==================== DamageSource 分类工具 ====================

    /**
     * 将 DamageSource 分类为 DamageCategory
     * <p>
     * 先用 DamageTypeTags 进行标签检测，再用 DamageTypes 键进行精确匹配。分类优先级：
     * PROJECTILE > FIRE > EXPLOSION > FALL > DROWN > 环境标签 > 原版类型精确匹配 > GENERAL
     *
     * @param source 伤害来源（可为 null）
     * @return 伤害分类
     */
    public static DamageCategory categorizeDamage(DamageSource source) {
        // Without a source, for example when none was recorded, the hit uses the general fallback.
        if (source == null) return DamageCategory.GENERAL;

        // 优先检测常见类型
        if (source.is(DamageTypeTags.IS_PROJECTILE)) return DamageCategory.PROJECTILE;
        // Order matters: a source carrying several tags gets the first match, so one tagged both
        // projectile and fire is PROJECTILE.
        if (source.is(DamageTypeTags.IS_FIRE)) return DamageCategory.FIRE;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return DamageCategory.EXPLOSION;
        if (source.is(DamageTypeTags.IS_FALL)) return DamageCategory.FALL;
        if (source.is(DamageTypeTags.IS_DROWNING)) return DamageCategory.DROWN;

        // 环境伤害标签
        if (source.is(DamageTypeTags.IS_FREEZING)) return DamageCategory.ENVIRONMENTAL;
        // Tag checks come before the exact-type checks, so a type carrying one of these tags never
        // reaches the lists below.
        if (source.is(DamageTypeTags.IS_LIGHTNING)) return DamageCategory.ENVIRONMENTAL;

        // 原版 Vanilla 伤害类型精确匹配
        // DOT（持续伤害）
        if (source.is(DamageTypes.WITHER)) return DamageCategory.DOT;

        // MAGIC（魔法类）
        if (source.is(DamageTypes.MAGIC)) return DamageCategory.MAGIC;
        // Several vanilla types share the MAGIC category and therefore its single parameter group.
        if (source.is(DamageTypes.INDIRECT_MAGIC)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.THORNS)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.DRAGON_BREATH)) return DamageCategory.MAGIC;
        if (source.is(DamageTypes.SONIC_BOOM)) return DamageCategory.MAGIC;

        // ENVIRONMENTAL（其他环境伤害）
        if (source.is(DamageTypes.CACTUS)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.SWEET_BERRY_BUSH)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.STARVE)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.IN_WALL)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FLY_INTO_WALL)) return DamageCategory.ENVIRONMENTAL;
        // Placed among the environmental checks but mapped to FIRE; it is reached only if none of
        // the tag checks above matched.
        if (source.is(DamageTypes.HOT_FLOOR)) return DamageCategory.FIRE;
        if (source.is(DamageTypes.STALAGMITE)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.FREEZE)) return DamageCategory.ENVIRONMENTAL;
        if (source.is(DamageTypes.DRY_OUT)) return DamageCategory.ENVIRONMENTAL;

        // Any type not listed, such as mob melee, uses the general damage-scaled feedback.
        return DamageCategory.GENERAL;
    }

    /**
     * 将强度值钳制到 [minStrength, maxStrength] 范围内
     */
    private static int clampStrength(int strength) {
        // Math.max is applied last, so if minStrength exceeds maxStrength every input returns
        // minStrength.
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        return Math.max(cfg.minStrength, Math.min(cfg.maxStrength, strength));
    }
}
