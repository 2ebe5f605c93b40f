/*
 * Pairs one app with a game started from a JSON configuration fragment, then checks which strength
 * and pulse messages reach the app for falls, generic hits, attacks, block breaks, death, pausing
 * and creative mode, and how damage sources are sorted into categories. The app's list of received
 * messages only grows. Each step records its size and waits for the expected messages after that
 * point. Each pulse test first calls fullHealthAndIdle so that the previous pulse cannot stack
 * onto the next hit.
 */
package com.ixtevan.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixtevan.TestGame;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler.DamageCategory;

import dglab.app.DGLabApp;
import game.Game;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;

/** 受伤与死亡的脉冲经游戏到达 APP；伤害分类；退出时先归零。 */
class DamageFeedbackTest {
    private static Game game;
    private static DGLabApp app;
    private static final DeviceManager device = DeviceManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // 关掉低血量反馈，只看受伤脉冲；通用伤害 B 通道 ×5、窗口 1 s
        game = TestGame.start("\"enableLowHealthFeedback\": false, \"syncABChannels\": false, "
                + "\"damageMultiplierB\": 5.0, \"damagePulseDuration\": 1000, "
                + "\"enableAttackFeedback\": true, \"enableBlockBreakFeedback\": true");
        app = TestGame.pairApp(200, 200);
    }

    /** 退出：先把 APP 归零，再停服务器。 */
    @AfterAll
    static void stop() throws Exception {
        // Starts a 1 s pulse and quits while it is still running, so the test can check that both
        // channels are zeroed before the app connection closes.
        fullHealthAndIdle();
        int from = app.getReceived().size();
        TestGame.command(game, "hurt generic 6");
        TestGame.awaitSent(app, from, "strength-1+2+6");
        from = app.getReceived().size();
        TestGame.command(game, "quit"); // 1 s 的脉冲还没结束
        TestGame.await("APP closed", 5000, app::isClosed);
        TestGame.awaitSent(app, from, "strength-1+2+0", "strength-2+2+0");
        assertEquals(0, app.getStrengthA() + app.getStrengthB());
        assertFalse(device.isServerRunning());
    }

    /** 满血，且上一次脉冲已结束、强度已归零（不会和下一击叠加）。 */
    private static void fullHealthAndIdle() throws Exception {
        TestGame.command(game, "heal 20");
        // Waits until no pulse is active and both reported strengths are 0, so the next hit starts
        // from nothing.
        TestGame.await("idle", 5000,
                () -> !device.isPulseActive() && device.getStrengthA() == 0 && device.getStrengthB() == 0);
    }

    @Test
    void fallDamagePulsesBothChannels() throws Exception {
        fullHealthAndIdle();
        int from = app.getReceived().size();
        TestGame.command(game, "hurt fall 4");
        // fallStrengthA/B 24，fallPulseDuration 600 ms = 6 帧
        TestGame.awaitSent(app, from, "clear-1", "strength-1+2+24", "pulse-A×6",
                "clear-2", "strength-2+2+24", "pulse-B×6");
    }

    @Test
    void attackAndBlockBreakPulseForTheirOwnDuration() throws Exception {
        fullHealthAndIdle();
        int from = app.getReceived().size();
        TestGame.command(game, "attack"); // attackStrength 30，200 ms = 2 帧
        // A's strength and pulse are expected before B's.
        TestGame.awaitSent(app, from, "strength-1+2+30", "pulse-A×2", "strength-2+2+30", "pulse-B×2");
        fullHealthAndIdle();
        from = app.getReceived().size();
        TestGame.command(game, "mine"); // blockBreakStrength 15，blockBreakPulseDuration 200 ms
        TestGame.awaitSent(app, from, "strength-1+2+15", "pulse-A×2", "strength-2+2+15", "pulse-B×2");
    }

    @Test
    void pauseZeroesTheDeviceAndCreativeIgnoresHits() throws Exception {
        fullHealthAndIdle();
        int from = app.getReceived().size();
        TestGame.command(game, "hurt generic 6");
        TestGame.awaitSent(app, from, "strength-1+2+6");
        TestGame.command(game, "pause on");
        // Waits from the same start as before, so the expected sequence is the hit's strength
        // followed by both channels zeroed when the game pauses.
        TestGame.awaitSent(app, from, "strength-1+2+6", "strength-1+2+0", "strength-2+2+0");
        TestGame.command(game, "pause off");
        fullHealthAndIdle();
        TestGame.command(game, "gamemode creative");
        from = app.getReceived().size();
        // The 7-point hit happens in creative mode and must not reach the app; only the 3-point
        // hit taken after switching back to survival should.
        for (String line : new String[] {"hurt generic 7", "gamemode survival", "hurt generic 3"}) {
            Thread.sleep(300); // 每一步之间让游戏跑几个 tick
            TestGame.command(game, line); // 只有生存模式这一击到达 APP
        }
        TestGame.awaitSent(app, from, "strength-1+2+3");
        assertFalse(TestGame.sent(app, from).contains("strength-1+2+7"));
    }

    @Test
    void generalDamageIsScaledKeptInRangeAndStacksUpToMax() throws Exception {
        fullHealthAndIdle();
        int from = app.getReceived().size();
        TestGame.command(game, "hurt generic 6"); // A 6×1，B 6×5
        // 1000 ms at 100 ms per frame gives pulse-B×10.
        TestGame.awaitSent(app, from, "strength-1+2+6", "strength-2+2+30", "pulse-B×10");
        from = app.getReceived().size();
        TestGame.command(game, "hurt generic 1"); // 同一窗口内叠加：A 1 提到下限 2，B +5
        // Totals: A 6 + 2 = 8, B 30 + 1×5 = 35.
        TestGame.awaitSent(app, from, "strength-1+2+8", "strength-2+2+35");
        from = app.getReceived().size();
        TestGame.command(game, "hurt generic 3"); // B 35+15 封顶 maxStrength 40
        // A 8 + 3 = 11; B 35 + 3×5 = 50, capped at 40.
        TestGame.awaitSent(app, from, "strength-1+2+11", "strength-2+2+40");
    }

    @Test
    void lethalHitSendsTheDeathPulse() throws Exception {
        fullHealthAndIdle();
        int from = app.getReceived().size();
        TestGame.command(game, "hurt generic 30");
        // deathPulseStrengthA/B 40，2000 ms = 20 帧（不是通用伤害的 30）
        TestGame.awaitSent(app, from, "strength-1+2+40", "pulse-A×20", "strength-2+2+40", "pulse-B×20");
        // Restores full health after the lethal hit so the other tests start from the same state.
        TestGame.command(game, "heal 20");
    }

    @Test
    void damageTypesFallIntoTheirCategories() {
        Map<String, DamageCategory> cases = Map.ofEntries(
                Map.entry("arrow", DamageCategory.PROJECTILE),
                Map.entry("fireball", DamageCategory.PROJECTILE), // 既是弹射物也是火
                Map.entry("on_fire", DamageCategory.FIRE),
                Map.entry("hot_floor", DamageCategory.FIRE),
                Map.entry("explosion", DamageCategory.EXPLOSION),
                Map.entry("fall", DamageCategory.FALL),
                Map.entry("stalagmite", DamageCategory.FALL), // is_fall 标签先于类型判断
                Map.entry("drown", DamageCategory.DROWN),
                Map.entry("wither", DamageCategory.DOT),
                Map.entry("magic", DamageCategory.MAGIC),
                Map.entry("thorns", DamageCategory.MAGIC),
                Map.entry("cactus", DamageCategory.ENVIRONMENTAL),
                Map.entry("freeze", DamageCategory.ENVIRONMENTAL),
                Map.entry("lightning_bolt", DamageCategory.ENVIRONMENTAL),
                Map.entry("starve", DamageCategory.ENVIRONMENTAL),
                Map.entry("generic", DamageCategory.GENERAL),
                Map.entry("player_attack", DamageCategory.GENERAL));
        // Each name becomes a minecraft:name identifier, and the name serves as the failure
        // message.
        cases.forEach((type, category) -> assertEquals(category, GameEventHandler.categorizeDamage(
                new DamageSource(Identifier.fromNamespaceAndPath("minecraft", type))), type));
        // A null source falls back to GENERAL.
        assertEquals(DamageCategory.GENERAL, GameEventHandler.categorizeDamage(null));
    }
}
