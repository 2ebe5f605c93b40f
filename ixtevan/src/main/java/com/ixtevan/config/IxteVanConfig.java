/*
 * Holds the persisted settings for pulse feedback, channel limits, presets and HUD display, and
 * saves and loads them as JSON through a YACL handler whose Gson adapters write enums as
 * lower-case names. It also builds the YACL settings screen that edits them. load() must run
 * before INSTANCE is read, because INSTANCE stays null until then. Inside createConfigScreen,
 * listeners on the pending option values do four things: keep the channel limits at or below the
 * global maximum, tie AB sync to the channel mode, fill every strength option when a preset is
 * picked, and flip the preset back to custom on any manual edit. Two static flags stop these
 * listeners from undoing each other's bulk writes. The screen's save action asks for confirmation
 * when the maximum reaches 100 or a damage multiplier exceeds 2.0. Otherwise it saves, calls the
 * device manager's limit sync and posts a chat message.
 */
package com.ixtevan.config;

import com.ixtevan.IxteVanClient;
import com.ixtevan.compat.CompatHelper;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.network.ModPayloads;
import com.ixtevan.screen.ConfirmPresetScreen;
import com.ixtevan.screen.PresetListScreen;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionEventListener;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.SerialEntry;
import dev.isxander.yacl3.config.v2.api.serializer.GsonConfigSerializerBuilder;
import dev.isxander.yacl3.platform.YACLPlatform;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class IxteVanConfig {

    // HUD样式枚举
    public enum HudStyle {
        /**
         * Each constant carries a display label that toString returns, so anything printing the
         * constant shows the label. The JSON form is different: it is the lower-cased constant
         * name written by HudStyleAdapter, and fromString reads that name back.
         */
        BAR("进度条"),
        WAVE("波浪"),
        NUMBER("纯数字"),
        PULSE("脉冲");
        final String displayName;
        HudStyle(String displayName) { this.displayName = displayName; }
        @Override public String toString() { return displayName; }
        /**
         * Matches the stored text case-insensitively after lower-casing it. Any text other than
         * wave, number or pulse falls back to BAR, including bar itself and misspelled or unknown
         * values, so an unexpected string yields a usable style instead of an error. Example: WAVE
         * lowers to wave and gives WAVE, while bars gives BAR.
         */
        static HudStyle fromString(String s) {
            return switch (s.toLowerCase()) {
                case "wave" -> WAVE;
                case "number" -> NUMBER;
                case "pulse" -> PULSE;
                default -> BAR;
            };
        }
    }

    // HUD布局枚举（A/B 上下 / 左右）
    public enum HudLayout {
        /**
         * Two layouts only; the label from toString is what gets displayed, while the file stores
         * vertical or horizontal.
         */
        VERTICAL("纵向"),
        HORIZONTAL("横向");
        final String displayName;
        HudLayout(String displayName) { this.displayName = displayName; }
        @Override public String toString() { return displayName; }
        /**
         * Only horizontal needs an explicit case. Every other string, including vertical and
         * unknown text, lands in the default branch and yields VERTICAL.
         */
        static HudLayout fromString(String s) {
            return switch (s.toLowerCase()) {
                case "horizontal" -> HORIZONTAL;
                default -> VERTICAL;
            };
        }
    }

    /**
     * Named intensity presets chosen on the settings screen. Each label summarizes the global
     * limit, the general damage range and the explosion strength that the preset listener in
     * createConfigScreen writes for that constant. Example: LIGHT writes a maximum of 40, damage 2
     * to 40 and explosion 28. CUSTOM has no values of its own: the listener returns on it, and it
     * is the value that manual edits and imported presets switch to.
     */
    public enum PresetType {
        CUSTOM("自定义"),
        LIGHT("轻度体验 (上限40, 伤害2-40, 爆炸28)"),
        MEDIUM("中等刺激 (上限80, 伤害5-80, 爆炸70)"),
        STRONG("强烈刺激 (上限100, 伤害5-100, 爆炸90)"),
        EXTREME("极限刺激 (上限120, 伤害8-120, 爆炸110)");
        final String displayName;
        PresetType(String displayName) { this.displayName = displayName; }
        @Override public String toString() { return displayName; }
    }

    /**
     * Decides which channels are in use. showA and showB each test against the opposite
     * single-channel constant. BOTH therefore answers true to both, ONLY_A answers true only to
     * showA, and ONLY_B answers true only to showB.
     */
    public enum ChannelMode {
        BOTH("双通道 (A+B)"),
        ONLY_A("仅 A 通道"),
        ONLY_B("仅 B 通道");
        final String displayName;
        ChannelMode(String displayName) { this.displayName = displayName; }
        @Override public String toString() { return displayName; }
        public boolean showA() { return this != ONLY_B; }
        public boolean showB() { return this != ONLY_A; }
    }

    /**
     * Writes the constant name in lower case, for example PULSE as pulse, and reads it back
     * through fromString. Every one of the four styles therefore round-trips, and unknown text
     * becomes BAR instead of failing the load.
     */
    private static class HudStyleAdapter extends TypeAdapter<HudStyle> {
        @Override public void write(JsonWriter out, HudStyle value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public HudStyle read(JsonReader in) throws IOException { return HudStyle.fromString(in.nextString()); }
    }

    /**
     * Same scheme for the layout: the lower-cased name is written, and fromString reads it back
     * with VERTICAL as the fallback.
     */
    private static class HudLayoutAdapter extends TypeAdapter<HudLayout> {
        @Override public void write(JsonWriter out, HudLayout value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public HudLayout read(JsonReader in) throws IOException { return HudLayout.fromString(in.nextString()); }
    }

    /**
     * Reads the stored text by upper-casing it and calling valueOf. Any exception, such as one
     * from an unknown name, turns into CUSTOM, so a damaged preset value leaves the config
     * loadable but not tied to a named preset. Example: medium becomes MEDIUM, and heavy becomes
     * CUSTOM.
     */
    private static class PresetTypeAdapter extends TypeAdapter<PresetType> {
        @Override public void write(JsonWriter out, PresetType value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public PresetType read(JsonReader in) throws IOException {
            try { return PresetType.valueOf(in.nextString().toUpperCase()); } catch (Exception e) { return PresetType.CUSTOM; }
        }
    }

    /**
     * Same upper-case valueOf scheme as the preset adapter, but with BOTH as the fallback, so an
     * unknown or damaged channel mode re-enables both channels. Example: only_b becomes ONLY_B.
     */
    private static class ChannelModeAdapter extends TypeAdapter<ChannelMode> {
        @Override public void write(JsonWriter out, ChannelMode value) throws IOException { out.value(value.name().toLowerCase()); }
        @Override public ChannelMode read(JsonReader in) throws IOException {
            try { return ChannelMode.valueOf(in.nextString().toUpperCase()); } catch (Exception e) { return ChannelMode.BOTH; }
        }
    }

    /**
     * Built once, during class initialization. The config id is ixtevan:config, and the file is
     * ixtevan.json inside the platform's config directory. The four adapters are attached to the
     * Gson builder here, which gives these enums their lower-case names and load fallbacks; Gson's
     * own enum handling applies to any enum without an adapter.
     */
    public static final ConfigClassHandler<IxteVanConfig> HANDLER = ConfigClassHandler.createBuilder(IxteVanConfig.class)
            .id(Identifier.fromNamespaceAndPath("ixtevan", "config"))
            .serializer(config -> GsonConfigSerializerBuilder.create(config)
                    .setPath(YACLPlatform.getConfigDir().resolve("ixtevan.json"))
                    .appendGsonBuilder(b -> b
                            .registerTypeAdapter(HudStyle.class, new HudStyleAdapter())
                            .registerTypeAdapter(HudLayout.class, new HudLayoutAdapter())
                            .registerTypeAdapter(PresetType.class, new PresetTypeAdapter())
                            .registerTypeAdapter(ChannelMode.class, new ChannelModeAdapter())
                    )
                    .build())
            .build();

    /**
     * Shared live config read by the rest of the client. It is null until load() runs. Both load()
     * and the cancel path of the save confirmation set it to the handler's current instance.
     */
    public static IxteVanConfig INSTANCE;

    /**
     * Reads ixtevan.json into the handler, then republishes the handler's instance. After the
     * call, INSTANCE and HANDLER.instance() are the same object, so later edits through either one
     * reach the file on save.
     */
    public static void load() {
        HANDLER.load();
        INSTANCE = HANDLER.instance();
        IxteVanClient.getLogger().info("Blank DG-LAB config loaded.");
    }

    /**
     * Writes the handler's instance to disk. Edits made through INSTANCE are only included because
     * load() made INSTANCE that same object.
     */
    public static void save() {
        HANDLER.save();
    }

    /**
     * The port and manual address are serialized but have no option on the settings screen built
     * below. They only change through the JSON file or through other code.
     */
    @SerialEntry public int serverPort = 8877;
    @SerialEntry public String manualIp = "";

    /**
     * Global strength window. The screen clamps both channel limits to maxStrength, and the save
     * action asks for confirmation once maxStrength is 100 or more. Both sliders span 0 to 200,
     * and nothing in this class keeps minStrength below maxStrength.
     */
    @SerialEntry public int maxStrength = 40;
    @SerialEntry public int minStrength = 0;

    /**
     * Per-channel limits, which the screen listeners keep at or below maxStrength. While
     * syncABChannels is true, the screen greys out both sliders and sets them equal to
     * maxStrength.
     */
    @SerialEntry public int channelLimitA = 40;
    @SerialEntry public int channelLimitB = 40;
    @SerialEntry public boolean syncABChannels = true;

    /**
     * The default is LIGHT, and every field default below equals the value the LIGHT branch of the
     * preset listener writes. A fresh config therefore already matches that preset.
     */
    @SerialEntry public PresetType selectedPreset = PresetType.LIGHT;

    /**
     * Not in the preset-affected list, so changing it never switches the preset to custom. Neither
     * the built-in presets nor imported presets write it directly; it only changes as a side
     * effect of AB sync being turned on, which forces BOTH.
     */
    @SerialEntry public ChannelMode channelMode = ChannelMode.BOTH;

    /**
     * Interval fields are milliseconds, and their sliders run 500 to 5000 in steps of 100. The
     * option text defines the per-10-percent value as a factor on the missing tenths: with the
     * default 5, losing 30 percent of health gives 3 × 5 = 15.
     */
    @SerialEntry public boolean enableLowHealthFeedback = true;
    @SerialEntry public int lowHealthPulseInterval = 2000;
    @SerialEntry public int lowHealthStrengthPer10Percent = 5;

    @SerialEntry public boolean enableLowHungerFeedback = false;
    @SerialEntry public int lowHungerPulseInterval = 3000;
    @SerialEntry public int lowHungerStrengthPer10Percent = 3;

    /**
     * General damage uses multipliers instead of fixed strengths. The screen limits them to 1.0 to
     * 2.0, and the option text says the result is bounded by the min and max strength. Example: 10
     * damage at 1.5 gives 15, which sits inside the default 2 to 40 window.
     */
    @SerialEntry public boolean enableDamageFeedback = true;
    @SerialEntry public float damageMultiplierA = 1.0f;
    @SerialEntry public float damageMultiplierB = 1.0f;
    @SerialEntry public int damageMinStrength = 2;
    @SerialEntry public int damageMaxStrength = 40;
    @SerialEntry public int damagePulseDuration = 500;

    /**
     * From here on, each damage category has the same four fields: an enable flag, a strength for
     * channel A, a strength for channel B, and a pulse duration in milliseconds. On screen, the
     * strengths use the 0 to 200 slider from strengthOption, and the durations use 50 to 3000 in
     * steps of 50.
     */
    @SerialEntry public boolean enableProjectileFeedback = true;
    @SerialEntry public int projectileStrengthA = 20;
    @SerialEntry public int projectileStrengthB = 20;
    @SerialEntry public int projectilePulseDuration = 500;

    @SerialEntry public boolean enableFireFeedback = true;
    @SerialEntry public int fireStrengthA = 16;
    @SerialEntry public int fireStrengthB = 16;
    @SerialEntry public int firePulseDuration = 400;

    @SerialEntry public boolean enableFallFeedback = true;
    @SerialEntry public int fallStrengthA = 24;
    @SerialEntry public int fallStrengthB = 24;
    @SerialEntry public int fallPulseDuration = 600;

    @SerialEntry public boolean enableDotFeedback = true;
    @SerialEntry public int dotStrengthA = 8;
    @SerialEntry public int dotStrengthB = 8;
    @SerialEntry public int dotPulseDuration = 300;

    @SerialEntry public boolean enableMagicFeedback = true;
    @SerialEntry public int magicStrengthA = 18;
    @SerialEntry public int magicStrengthB = 18;
    @SerialEntry public int magicPulseDuration = 500;

    @SerialEntry public boolean enableExplosionFeedback = true;
    @SerialEntry public int explosionStrengthA = 28;
    @SerialEntry public int explosionStrengthB = 28;
    @SerialEntry public int explosionPulseDuration = 800;

    @SerialEntry public boolean enableDrownFeedback = true;
    @SerialEntry public int drownStrengthA = 12;
    @SerialEntry public int drownStrengthB = 12;
    @SerialEntry public int drownPulseDuration = 400;

    @SerialEntry public boolean enableEnvironmentalFeedback = true;
    @SerialEntry public int environmentalStrengthA = 10;
    @SerialEntry public int environmentalStrengthB = 10;
    @SerialEntry public int environmentalPulseDuration = 300;

    /**
     * The death pulse follows the same pattern as the categories above. Its duration slider runs
     * 100 to 5000 in steps of 100, and its duration field name ends in Ms.
     */
    @SerialEntry public boolean enableDeathPulse = true;
    @SerialEntry public int deathPulseStrengthA = 40;
    @SerialEntry public int deathPulseStrengthB = 40;
    @SerialEntry public int deathPulseDurationMs = 2000;

    /**
     * Attack and block-break feedback are off by default, and every built-in preset turns them
     * off. The presets leave their strengths and durations untouched, and their duration sliders
     * stop at 2000.
     */
    @SerialEntry public boolean enableAttackFeedback = false;
    @SerialEntry public int attackStrengthA = 30;
    @SerialEntry public int attackStrengthB = 30;
    @SerialEntry public int attackPulseDuration = 200;

    @SerialEntry public boolean enableBlockBreakFeedback = false;
    @SerialEntry public int blockBreakStrengthA = 15;
    @SerialEntry public int blockBreakStrengthB = 15;
    @SerialEntry public int blockBreakPulseDuration = 200;

    /**
     * HUD fields shown on the third tab. None of them are in the preset-affected list, so editing
     * them never changes the selected preset.
     */
    @SerialEntry public boolean showHud = true;

    @SerialEntry public HudStyle hudStyle = HudStyle.BAR;

    @SerialEntry public HudLayout hudLayout = HudLayout.VERTICAL;

    // HUD位置（屏幕比例）
    @SerialEntry public float hudXRatio = 0.0f;
    /**
     * The two position ratios and the multiplayer fields below are saved and loaded, but have no
     * option on this screen.
     */
    @SerialEntry public float hudYRatio = 0.3f;
    // HUD缩放比例（0.5 ~ 2.0）
    @SerialEntry public float hudScale = 1.0f;

    // 联机设置
    // 是否允许未连接硬件的玩家参与自己的联机链路
    @SerialEntry public boolean allowNoHardwareControl = true;
    // 未安装本模组的玩家加入时的处理规则
    @SerialEntry public ModPayloads.UnextendedMode allowUnextendedJoin = ModPayloads.UnextendedMode.ALLOW;
    // 联机模式（随机转发 / 链式定向）
    @SerialEntry public ModPayloads.LinkMode linkMode = ModPayloads.LinkMode.RANDOM;
    // 收到其他玩家转发的强度时在聊天栏提示
    @SerialEntry public boolean notifyIncomingStrength = true;
    // 在名牌和 Tab 列表的玩家名前显示郊狼图标
    @SerialEntry public boolean showNametagCoyoteIcon = true;
    @SerialEntry public boolean showTablistCoyoteIcon = true;

    // 应用预设或按最大强度回调通道上限时，用于屏蔽选项联动监听
    private static boolean applyingPreset = false;
    /**
     * Both flags are static, so every screen built in this process shares them. Each flag is set
     * true only for the body that performs a bulk write, and reset when that body ends. Because
     * these listeners and the slider events all run on the client thread, a flag is never left set
     * between two user edits.
     */
    private static boolean clampingFromMaxStrength = false;

    // 导入预设时使用的预设应用器
    private static Consumer<StrengthPreset> presetApplier = null;

    /**
     * Returns false when no settings screen has been built yet, because presetApplier is only
     * assigned inside createConfigScreen. Otherwise it writes the preset into the pending options
     * of the most recently built screen and returns true. Each new screen replaces the applier, so
     * an older screen no longer receives imports.
     */
    public static boolean applyImportedPreset(StrengthPreset preset) {
        if (presetApplier != null) {
            presetApplier.accept(preset);
            return true;
        }
        return false;
    }

    /**
     * Shared builder for per-channel strength sliders: 0 to 200 in steps of 1, bound to the given
     * getter and setter, with def as the reset value. A fixed suffix is appended to the given
     * description.
     */
    private static Option<Integer> strengthOption(String name, String desc, int def,
                                                   Supplier<Integer> getter,
                                                   Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc + " (1000毫秒 = 1秒)")))
                .binding(def, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, 200).step(1))
                .build();
    }

    /**
     * Duration slider builder. Unlike strengthOption, the caller supplies the range and step: for
     * example, 50 to 3000 by 50 for most damage pulses, and 500 to 5000 by 100 for the low-health
     * and low-hunger intervals.
     */
    private static Option<Integer> durationMsOption(String name, String desc, int def, int min, int max, int step,
                                                     Supplier<Integer> getter,
                                                     Consumer<Integer> setter) {
        return Option.<Integer>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(def, getter, setter)
                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(min, max).step(step))
                .build();
    }

    /**
     * Tick-box builder for boolean options. It attaches no listeners; any linkage to other options
     * is added by the caller.
     */
    private static Option<Boolean> enableOption(String name, String desc, boolean def,
                                                 Supplier<Boolean> getter,
                                                 Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.literal(name))
                .description(OptionDescription.of(Component.literal(desc)))
                .binding(def, getter, setter)
                .controller(TickBoxControllerBuilder::create)
                .build();
    }

    /**
     * YACL calls the lambda with defaults, an instance holding the field initializers, and config,
     * the instance being edited. Options bind to config fields, while the listeners compare
     * pendingValue() results, which are the unsaved screen values rather than the fields. Each
     * call builds fresh options and replaces the static presetApplier. The generated screen
     * returns to parent when closed.
     */
    public static Screen createConfigScreen(Screen parent) {
        return YetAnotherConfigLib.create(HANDLER, (defaults, config, builder) -> {

            // ==================== 全局设置 ====================

            Option<Integer> maxStrengthOpt = Option.<Integer>createBuilder()
                    .name(Component.literal("最大强度限制"))
                    .description(OptionDescription.of(Component.literal("所有脉冲的最大强度上限，不可超过APP端设置的上限\n有效上限 = min(APP上限, 此值)\n请在APP的SOCKET控制中将A/B通道上限调至此值以上")))
                    .binding(defaults.maxStrength,
                            () -> config.maxStrength,
                            val -> config.maxStrength = val)
                    .controller(option -> IntegerSliderControllerBuilder.create(option)
                            .range(0, 200).step(1))
                    .build();

            // Unlike the maximum, the minimum has no listener of its own. It only takes part in
            // the switch to custom, so a minimum above the maximum is not corrected on this
            // screen.
            Option<Integer> minStrengthOpt = Option.<Integer>createBuilder()
                    .name(Component.literal("最小强度限制"))
                    .description(OptionDescription.of(Component.literal("所有脉冲的最小强度下限")))
                    .binding(defaults.minStrength,
                            () -> config.minStrength,
                            val -> config.minStrength = val)
                    .controller(option -> IntegerSliderControllerBuilder.create(option)
                            .range(0, 200).step(1))
                    .build();

            // The channel limit sliders share the 0 to 200 range of the maximum slider. The
            // listeners below pull any value above the pending maximum back down, so the slider
            // range alone does not decide what sticks.
            Option<Integer> channelLimitAOpt = Option.<Integer>createBuilder()
                    .name(Component.literal("A通道强度上限"))
                    .description(OptionDescription.of(Component.literal("A通道的游戏侧强度上限，有效上限 = min(APP端A上限, 此值)")))
                    .binding(defaults.channelLimitA,
                            () -> config.channelLimitA,
                            val -> config.channelLimitA = val)
                    .controller(option -> IntegerSliderControllerBuilder.create(option)
                            .range(0, 200).step(1))
                    .build();

            Option<Integer> channelLimitBOpt = Option.<Integer>createBuilder()
                    .name(Component.literal("B通道强度上限"))
                    .description(OptionDescription.of(Component.literal("B通道的游戏侧强度上限，有效上限 = min(APP端B上限, 此值)")))
                    .binding(defaults.channelLimitB,
                            () -> config.channelLimitB,
                            val -> config.channelLimitB = val)
                    .controller(option -> IntegerSliderControllerBuilder.create(option)
                            .range(0, 200).step(1))
                    .build();

            // syncABChannels 同步选项
            Option<Boolean> syncABOpt = enableOption("AB通道强度同步",
                    "开启后所有脉冲的A、B通道强度保持一致（取较大值）",
                    defaults.syncABChannels,
                    () -> config.syncABChannels, val -> config.syncABChannels = val);

            // channelMode 选项
            Option<ChannelMode> channelModeOpt = Option.<ChannelMode>createBuilder()
                    .name(Component.literal("通道模式"))
                    .description(OptionDescription.of(Component.literal(
                            "选择启用哪些通道及 HUD 显示哪些通道\n" +
                            "· 双通道 (A+B)：默认，同时启用 A、B 两个通道\n" +
                            "· 仅 A 通道：只启用 A 通道，HUD 不显示 B\n" +
                            "· 仅 B 通道：只启用 B 通道，HUD 不显示 A")))
                    .binding(defaults.channelMode, () -> config.channelMode, val -> config.channelMode = val)
                    .controller(option -> EnumControllerBuilder.create(option).enumClass(ChannelMode.class))
                    .build();

            // 初始化：如果syncAB启用，A/B通道选项应设为不可用（灰色）
            channelLimitAOpt.setAvailable(!config.syncABChannels);
            // Availability is seeded from the saved config value rather than a pending value,
            // since nothing has been edited when the screen is built. From then on, the sync
            // listener keeps it in step with the tick box.
            channelLimitBOpt.setAvailable(!config.syncABChannels);

            // syncAB变化时切换A/B可用性 + 若启用同步则强制两侧等于最大强度上限
            syncABOpt.addEventListener((option, event) -> {
                // Every listener in this method returns on events other than STATE_CHANGE, which
                // is the event raised when an option's pending value changes. That keeps
                // availability and other events from triggering writes.
                if (event != OptionEventListener.Event.STATE_CHANGE) return;
                // Reads the pending value so the sliders react as soon as the tick box changes,
                // before anything is saved.
                boolean sync = syncABOpt.pendingValue();
                channelLimitAOpt.setAvailable(!sync);
                channelLimitBOpt.setAvailable(!sync);
                // Example: with the pending maximum at 60 and limits of 40 and 55, enabling sync
                // sets both limits to 60. If the mode was ONLY_A or ONLY_B, it also sets the mode
                // back to BOTH. Turning sync off only re-enables the two sliders and keeps their
                // values.
                if (sync) {
                    // 同步启用时：强制两侧=最大强度上限（避免两侧不一致或超限）
                    // 注意：syncAB 意味着双通道，切换为 BOTH 模式避免单通道模式下误解
                    int max = maxStrengthOpt.pendingValue();
                    channelLimitAOpt.requestSet(max);
                    channelLimitBOpt.requestSet(max);
                    // The inequality keeps this from writing the mode when it is already BOTH. The
                    // mode listener only acts on values other than BOTH, so the two listeners
                    // cannot keep triggering each other.
                    if (channelModeOpt.pendingValue() != ChannelMode.BOTH) {
                        channelModeOpt.requestSet(ChannelMode.BOTH);
                    }
                }
            });

            // channelMode 非 BOTH 时自动关闭 AB同步（因为单通道模式下同步无意义，且会阻止编辑单通道上限）
            channelModeOpt.addEventListener((option, event) -> {
                if (event != OptionEventListener.Event.STATE_CHANGE) return;
                ChannelMode cm = channelModeOpt.pendingValue();
                // Only acts when sync is on. Switching to a single channel turns sync off, and
                // that write fires the sync listener above, which re-enables the A and B sliders.
                if (cm != ChannelMode.BOTH && syncABOpt.pendingValue()) {
                    syncABOpt.requestSet(false);
                }
            });

            // ─── 联动：修改最大强度 → 下调超出的通道上限 ───
            maxStrengthOpt.addEventListener((option, event) -> {
                if (event != OptionEventListener.Event.STATE_CHANGE) return;
                // Example: lowering the maximum from 80 to 60 with limits 80 and 50 sets A to 60
                // and leaves B at 50. With sync on, both become 60. Raising the maximum to 100
                // under sync also raises both limits to 100, which the clamp alone never does.
                int max = maxStrengthOpt.pendingValue();
                // Tells the channel-limit listeners that the writes below come from here, so they
                // skip their own comparison with the maximum while this body runs. The flag is
                // cleared at the end, whichever branches ran.
                clampingFromMaxStrength = true;
                if (channelLimitAOpt.pendingValue() > max) {
                    channelLimitAOpt.requestSet(max);
                }
                if (channelLimitBOpt.pendingValue() > max) {
                    channelLimitBOpt.requestSet(max);
                }
                // AB通道同步模式下，同时更新两者 = max
                if (syncABOpt.pendingValue()) {
                    channelLimitAOpt.requestSet(max);
                    channelLimitBOpt.requestSet(max);
                }
                clampingFromMaxStrength = false;
            });

            // ─── 联动：通道上限超过最大强度时回调至最大强度（预设应用中不触发） ───
            channelLimitAOpt.addEventListener((option, event) -> {
                if (event != OptionEventListener.Event.STATE_CHANGE) return;
                // Skipped while the maximum listener is clamping or a preset is being applied, so
                // bulk writes are not re-checked. Presets write the maximum before the limits
                // within the same call.
                if (clampingFromMaxStrength || applyingPreset) return;
                int max = maxStrengthOpt.pendingValue();
                // Example: with the maximum at 40, dragging A to 55 snaps it back to 40, while
                // dragging it to 35 keeps 35. The snap-back raises another state change, but the
                // value then equals the maximum, so the check fails and no further write follows.
                if (channelLimitAOpt.pendingValue() > max) {
                    channelLimitAOpt.requestSet(max);
                }
            });

            // Same rule as for channel A, applied to B: a pending value above the pending maximum
            // is set back to the maximum unless a bulk write is in progress.
            channelLimitBOpt.addEventListener((option, event) -> {
                if (event != OptionEventListener.Event.STATE_CHANGE) return;
                if (clampingFromMaxStrength || applyingPreset) return;
                int max = maxStrengthOpt.pendingValue();
                if (channelLimitBOpt.pendingValue() > max) {
                    channelLimitBOpt.requestSet(max);
                }
            });

            // ==================== 反馈选项 ====================

            Option<Boolean> enableLowHealthOpt = enableOption("启用未满血触发",
                    "血条未满时持续触发电击，强度按损失血量比例计算",
                    defaults.enableLowHealthFeedback,
                    () -> config.enableLowHealthFeedback, val -> config.enableLowHealthFeedback = val);

            // Intervals use their own range of 500 to 5000 ms in 100 ms steps. They are in the
            // preset list, so adjusting them also switches the preset to custom.
            Option<Integer> lowHealthIntervalOpt = durationMsOption("未满血触发间隔",
                    "未满血电击的触发间隔 (毫秒)",
                    defaults.lowHealthPulseInterval, 500, 5000, 100,
                    () -> config.lowHealthPulseInterval, val -> config.lowHealthPulseInterval = val);

            Option<Boolean> enableLowHungerOpt = enableOption("启用未满饱食度触发",
                    "饱食度未满时持续触发电击，强度按缺失饱食度比例计算",
                    defaults.enableLowHungerFeedback,
                    () -> config.enableLowHungerFeedback, val -> config.enableLowHungerFeedback = val);

            Option<Integer> lowHungerIntervalOpt = durationMsOption("未满饱食度触发间隔",
                    "未满饱食度电击的触发间隔 (毫秒)",
                    defaults.lowHungerPulseInterval, 500, 5000, 100,
                    () -> config.lowHungerPulseInterval, val -> config.lowHungerPulseInterval = val);

            // The multiplier sliders span 1.0 to 2.0 in 0.1 steps, so a multiplier below 1.0
            // cannot be picked here. The text gives the formula, for example 4 damage at 2.0 gives
            // 8.
            Option<Float> damageMultAOpt = Option.<Float>createBuilder()
                    .name(Component.literal("A通道伤害倍率"))
                    .description(OptionDescription.of(Component.literal("公式: 输出强度 = 伤害值 × 倍率，结果限制在[最小强度, 最大强度]范围内\n例: 伤害4×2.0=8, 伤害10×1.5=15")))
                    .binding(defaults.damageMultiplierA,
                            () -> config.damageMultiplierA,
                            val -> config.damageMultiplierA = val)
                    .controller(option -> FloatSliderControllerBuilder.create(option)
                            .range(1.0f, 2.0f).step(0.1f))
                    .build();

            // The B channel uses an identical slider and formula text, bound to damageMultiplierB,
            // and is listed for the custom switch like A.
            Option<Float> damageMultBOpt = Option.<Float>createBuilder()
                    .name(Component.literal("B通道伤害倍率"))
                    .description(OptionDescription.of(Component.literal("公式: 输出强度 = 伤害值 × 倍率，结果限制在[最小强度, 最大强度]范围内\n例: 伤害4×2.0=8, 伤害10×1.5=15")))
                    .binding(defaults.damageMultiplierB,
                            () -> config.damageMultiplierB,
                            val -> config.damageMultiplierB = val)
                    .controller(option -> FloatSliderControllerBuilder.create(option)
                            .range(1.0f, 2.0f).step(0.1f))
                    .build();

            // ── 一般伤害 ──
            Option<Boolean> enableDamageOpt = enableOption("启用受伤反馈",
                    "受到伤害时发送脉冲\n覆盖: 僵尸近战、挥打、岩浆怪等普通近战伤害源",
                    defaults.enableDamageFeedback,
                    () -> config.enableDamageFeedback, val -> config.enableDamageFeedback = val);

            // General damage uses a strength window instead of fixed A and B strengths. These two
            // sliders use the shared 0 to 200 range and are not checked against each other, or
            // against the global minimum and maximum, on this screen.
            Option<Integer> damageMinOpt = strengthOption("最小强度",
                    "受伤脉冲的最小强度", defaults.damageMinStrength,
                    () -> config.damageMinStrength, val -> config.damageMinStrength = val);

            Option<Integer> damageMaxOpt = strengthOption("最大强度",
                    "受伤脉冲的最大强度", defaults.damageMaxStrength,
                    () -> config.damageMaxStrength, val -> config.damageMaxStrength = val);

            Option<Integer> damageDurOpt = durationMsOption("脉冲持续时间",
                    "受伤脉冲持续时间 (毫秒)", defaults.damagePulseDuration, 50, 3000, 50,
                    () -> config.damagePulseDuration, val -> config.damagePulseDuration = val);

            // ── 投射物伤害 ──
            Option<Boolean> enableProjectileOpt = enableOption("启用投射物反馈",
                    "被箭矢/三叉戟等投射物命中时的反馈\n覆盖: 骷髅箭、流火、小火球、雪球等远程攻击",
                    defaults.enableProjectileFeedback,
                    () -> config.enableProjectileFeedback, val -> config.enableProjectileFeedback = val);

            // Projectile and all following category options are built with the shared helpers.
            // Each one appears twice below: in presetAffectedOptions, and in its group on the
            // damage tab.
            Option<Integer> projectileStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.projectileStrengthA,
                    () -> config.projectileStrengthA, val -> config.projectileStrengthA = val);

            Option<Integer> projectileStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.projectileStrengthB,
                    () -> config.projectileStrengthB, val -> config.projectileStrengthB = val);

            Option<Integer> projectileDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.projectilePulseDuration, 50, 3000, 50,
                    () -> config.projectilePulseDuration, val -> config.projectilePulseDuration = val);

            // ── 火焰伤害 ──
            Option<Boolean> enableFireOpt = enableOption("启用火焰反馈",
                    "火焰/岩浆/燃烧等伤害的反馈\n覆盖: 火焰燃烧、岩浆浸泡、岛屿火焰、床上燃烧等",
                    defaults.enableFireFeedback,
                    () -> config.enableFireFeedback, val -> config.enableFireFeedback = val);

            Option<Integer> fireStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.fireStrengthA,
                    () -> config.fireStrengthA, val -> config.fireStrengthA = val);

            Option<Integer> fireStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.fireStrengthB,
                    () -> config.fireStrengthB, val -> config.fireStrengthB = val);

            Option<Integer> fireDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.firePulseDuration, 50, 3000, 50,
                    () -> config.firePulseDuration, val -> config.firePulseDuration = val);

            // ── 坠落伤害 ──
            Option<Boolean> enableFallOpt = enableOption("启用坠落反馈",
                    "坠落伤害的反馈\n覆盖: 落地伤害、末影的传送伤害等",
                    defaults.enableFallFeedback,
                    () -> config.enableFallFeedback, val -> config.enableFallFeedback = val);

            Option<Integer> fallStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.fallStrengthA,
                    () -> config.fallStrengthA, val -> config.fallStrengthA = val);

            Option<Integer> fallStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.fallStrengthB,
                    () -> config.fallStrengthB, val -> config.fallStrengthB = val);

            Option<Integer> fallDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.fallPulseDuration, 50, 3000, 50,
                    () -> config.fallPulseDuration, val -> config.fallPulseDuration = val);

            // ── 持续伤害 ──
            Option<Boolean> enableDotOpt = enableOption("启用持续伤害反馈",
                    "中毒/凋零等持续伤害的反馈\n覆盖: 蛇毒、凋零效果、蜂毒等持续扣血效果",
                    defaults.enableDotFeedback,
                    () -> config.enableDotFeedback, val -> config.enableDotFeedback = val);

            Option<Integer> dotStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.dotStrengthA,
                    () -> config.dotStrengthA, val -> config.dotStrengthA = val);

            Option<Integer> dotStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.dotStrengthB,
                    () -> config.dotStrengthB, val -> config.dotStrengthB = val);

            Option<Integer> dotDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.dotPulseDuration, 50, 3000, 50,
                    () -> config.dotPulseDuration, val -> config.dotPulseDuration = val);

            // ── 魔法伤害 ──
            Option<Boolean> enableMagicOpt = enableOption("启用魔法反馈",
                    "药水/荆棘/龙息/声波等魔法伤害的反馈\n覆盖: 伤害药水、荆棘反弹、龙息、守卫者声波攻击等",
                    defaults.enableMagicFeedback,
                    () -> config.enableMagicFeedback, val -> config.enableMagicFeedback = val);

            Option<Integer> magicStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.magicStrengthA,
                    () -> config.magicStrengthA, val -> config.magicStrengthA = val);

            Option<Integer> magicStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.magicStrengthB,
                    () -> config.magicStrengthB, val -> config.magicStrengthB = val);

            Option<Integer> magicDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.magicPulseDuration, 50, 3000, 50,
                    () -> config.magicPulseDuration, val -> config.magicPulseDuration = val);

            // ── 爆炸伤害 ──
            Option<Boolean> enableExplosionOpt = enableOption("启用爆炸反馈",
                    "爆炸伤害的反馈\n覆盖: 小火球、TNT、囚徒爆炸、床爆炸、末影水晶爆炸等",
                    defaults.enableExplosionFeedback,
                    () -> config.enableExplosionFeedback, val -> config.enableExplosionFeedback = val);

            Option<Integer> explosionStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.explosionStrengthA,
                    () -> config.explosionStrengthA, val -> config.explosionStrengthA = val);

            Option<Integer> explosionStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.explosionStrengthB,
                    () -> config.explosionStrengthB, val -> config.explosionStrengthB = val);

            Option<Integer> explosionDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.explosionPulseDuration, 50, 3000, 50,
                    () -> config.explosionPulseDuration, val -> config.explosionPulseDuration = val);

            // ── 溺水伤害 ──
            Option<Boolean> enableDrownOpt = enableOption("启用溺水反馈",
                    "溺水伤害的反馈\n覆盖: 水下窒息、水中拖延等",
                    defaults.enableDrownFeedback,
                    () -> config.enableDrownFeedback, val -> config.enableDrownFeedback = val);

            Option<Integer> drownStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.drownStrengthA,
                    () -> config.drownStrengthA, val -> config.drownStrengthA = val);

            Option<Integer> drownStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.drownStrengthB,
                    () -> config.drownStrengthB, val -> config.drownStrengthB = val);

            Option<Integer> drownDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.drownPulseDuration, 50, 3000, 50,
                    () -> config.drownPulseDuration, val -> config.drownPulseDuration = val);

            // ── 环境伤害 ──
            Option<Boolean> enableEnvironmentalOpt = enableOption("启用环境反馈",
                    "仙人掌/浆果/虚空/饥饿/冻结等环境伤害的反馈\n覆盖: 仙人掌、甜浆果、虚空掉落、饥饿损伤、细雪冻结等",
                    defaults.enableEnvironmentalFeedback,
                    () -> config.enableEnvironmentalFeedback, val -> config.enableEnvironmentalFeedback = val);

            Option<Integer> environmentalStrAOpt = strengthOption("A通道强度",
                    "A通道脉冲强度 (0-100)", defaults.environmentalStrengthA,
                    () -> config.environmentalStrengthA, val -> config.environmentalStrengthA = val);

            Option<Integer> environmentalStrBOpt = strengthOption("B通道强度",
                    "B通道脉冲强度 (0-100)", defaults.environmentalStrengthB,
                    () -> config.environmentalStrengthB, val -> config.environmentalStrengthB = val);

            Option<Integer> environmentalDurOpt = durationMsOption("脉冲持续时间",
                    "脉冲持续时间 (毫秒)", defaults.environmentalPulseDuration, 50, 3000, 50,
                    () -> config.environmentalPulseDuration, val -> config.environmentalPulseDuration = val);

            // ── 死亡脉冲 ──
            Option<Boolean> enableDeathOpt = enableOption("启用死亡脉冲",
                    "玩家死亡时发送高强度脉冲\n覆盖: 任何原因导致的死亡事件",
                    defaults.enableDeathPulse,
                    () -> config.enableDeathPulse, val -> config.enableDeathPulse = val);

            Option<Integer> deathStrAOpt = strengthOption("A通道死亡强度",
                    "死亡时A通道的脉冲强度", defaults.deathPulseStrengthA,
                    () -> config.deathPulseStrengthA, val -> config.deathPulseStrengthA = val);

            Option<Integer> deathStrBOpt = strengthOption("B通道死亡强度",
                    "死亡时B通道的脉冲强度", defaults.deathPulseStrengthB,
                    () -> config.deathPulseStrengthB, val -> config.deathPulseStrengthB = val);

            // The death pulse duration uses 100 to 5000 ms in 100 ms steps, longer than the other
            // pulses, which fits its default of 2000 ms.
            Option<Integer> deathDurOpt = durationMsOption("死亡脉冲持续时间",
                    "死亡脉冲持续时间 (毫秒)", defaults.deathPulseDurationMs, 100, 5000, 100,
                    () -> config.deathPulseDurationMs, val -> config.deathPulseDurationMs = val);

            // ── 攻击动作 ──
            Option<Boolean> enableAttackOpt = enableOption("启用攻击反馈",
                    "攻击其他实体时发送脉冲\n覆盖: 近战攻击、工具攻击等主动伤害行为",
                    defaults.enableAttackFeedback,
                    () -> config.enableAttackFeedback, val -> config.enableAttackFeedback = val);

            Option<Integer> attackStrAOpt = strengthOption("A通道攻击强度",
                    "攻击时A通道的脉冲强度", defaults.attackStrengthA,
                    () -> config.attackStrengthA, val -> config.attackStrengthA = val);

            Option<Integer> attackStrBOpt = strengthOption("B通道攻击强度",
                    "攻击时B通道的脉冲强度", defaults.attackStrengthB,
                    () -> config.attackStrengthB, val -> config.attackStrengthB = val);

            // Attack and block-break durations stop at 2000 ms instead of the 3000 ms used by the
            // damage categories.
            Option<Integer> attackDurOpt = durationMsOption("攻击脉冲持续时间",
                    "攻击脉冲持续时间 (毫秒)", defaults.attackPulseDuration, 50, 2000, 50,
                    () -> config.attackPulseDuration, val -> config.attackPulseDuration = val);

            // ── 方块挖掘 ──
            Option<Boolean> enableBlockBreakOpt = enableOption("启用方块挖掘反馈",
                    "方块被破坏时发送脉冲\n覆盖: 挖掘方块完成时的反馈",
                    defaults.enableBlockBreakFeedback,
                    () -> config.enableBlockBreakFeedback, val -> config.enableBlockBreakFeedback = val);

            Option<Integer> blockBreakStrAOpt = strengthOption("A通道挖掘强度",
                    "方块挖掘时A通道的脉冲强度", defaults.blockBreakStrengthA,
                    () -> config.blockBreakStrengthA, val -> config.blockBreakStrengthA = val);

            Option<Integer> blockBreakStrBOpt = strengthOption("B通道挖掘强度",
                    "方块挖掘时B通道的脉冲强度", defaults.blockBreakStrengthB,
                    () -> config.blockBreakStrengthB, val -> config.blockBreakStrengthB = val);

            Option<Integer> blockBreakDurOpt = durationMsOption("挖掘脉冲持续时间",
                    "方块挖掘脉冲持续时间 (毫秒)", defaults.blockBreakPulseDuration, 50, 2000, 50,
                    () -> config.blockBreakPulseDuration, val -> config.blockBreakPulseDuration = val);

            // ── 未满血/饱食度倍率 ──
            Option<Integer> lowHealthOpt = Option.<Integer>createBuilder()
                    .name(Component.literal("未满血强度/每10%"))
                    .description(OptionDescription.of(Component.literal("公式: 强度 = 损失血量百分比/10% × 此值\n例: 损失 20%=2×5=10, 损失 50%=5×5=25")))
                    .binding(defaults.lowHealthStrengthPer10Percent,
                            () -> config.lowHealthStrengthPer10Percent,
                            val -> config.lowHealthStrengthPer10Percent = val)
                    .controller(option -> IntegerSliderControllerBuilder.create(option).range(1, 20).step(1))
                    .build();

            // The per-10-percent sliders run 1 to 20. By the formula in the text, losing 50
            // percent of hunger at 3 gives 5 × 3 = 15, and the top value 20 at 100 percent missing
            // gives 10 × 20 = 200.
            Option<Integer> lowHungerOpt = Option.<Integer>createBuilder()
                    .name(Component.literal("未满饱食度强度/每10%"))
                    .description(OptionDescription.of(Component.literal("公式: 强度 = 缺失饱食度百分比/10% × 此值\n例: 缺失 20%=2×3=6, 缺失 50%=5×3=15")))
                    .binding(defaults.lowHungerStrengthPer10Percent,
                            () -> config.lowHungerStrengthPer10Percent,
                            val -> config.lowHungerStrengthPer10Percent = val)
                    .controller(option -> IntegerSliderControllerBuilder.create(option).range(1, 20).step(1))
                    .build();

            // ── 预设选择 ──
            Option<PresetType> presetOpt = Option.<PresetType>createBuilder()
                    .name(Component.literal("强度预设"))
                    .description(OptionDescription.of(Component.literal(
                            "选择预设快速配置所有强度参数，选择后保存配置即可生效。\n\n" +
                            "§e轻度体验§r (上限40, 倍率×1.0)\n" +
                            "  一般伤害: 2-40    投射物: 20\n" +
                            "  火焰伤害: 16      坠落伤害: 24\n" +
                            "  持续伤害: 8       魔法伤害: 18\n" +
                            "  爆炸伤害: 28      溺水伤害: 12\n" +
                            "  环境伤害: 10      死亡脉冲: 40\n" +
                            "  未满血: 5/每10%(启用)    未满饱食: 3/每10%(禁用)\n\n" +
                            "§e中等刺激§r (上限80, 倍率×1.0)\n" +
                            "  一般伤害: 5-80    投射物: 50\n" +
                            "  火焰伤害: 40      坠落伤害: 60\n" +
                            "  持续伤害: 20      魔法伤害: 45\n" +
                            "  爆炸伤害: 70      溺水伤害: 30\n" +
                            "  环境伤害: 25      死亡脉冲: 80\n" +
                            "  未满血: 8/每10%(启用)    未满饱食: 5/每10%(禁用)\n\n" +
                            "§c§l强烈刺激§r (上限100, 倍率×1.0)\n" +
                            "  一般伤害: 5-100   投射物: 60\n" +
                            "  火焰伤害: 50      坠落伤害: 75\n" +
                            "  持续伤害: 25      魔法伤害: 55\n" +
                            "  爆炸伤害: 90      溺水伤害: 40\n" +
                            "  环境伤害: 30      死亡脉冲: 100\n" +
                            "  未满血: 10/每10%(启用)   未满饱食: 6/每10%(禁用)\n\n" +
                            "§c§l极限刺激§r (上限120, 倍率×1.0)\n" +
                            "  一般伤害: 8-120   投射物: 70\n" +
                            "  火焰伤害: 60      坠落伤害: 90\n" +
                            "  持续伤害: 30      魔法伤害: 65\n" +
                            "  爆炸伤害: 110     溺水伤害: 50\n" +
                            "  环境伤害: 35      死亡脉冲: 120\n" +
                            "  未满血: 12/每10%(启用)   未满饱食: 8/每10%(禁用)")))
                    .binding(defaults.selectedPreset,
                            () -> config.selectedPreset,
                            val -> config.selectedPreset = val)
                    .controller(option -> EnumControllerBuilder.create(option).enumClass(PresetType.class))
                    .build();

            // ==================== 预设联动回调 ====================

            // 所有受预设影响的选项列表
            Option<?>[] presetAffectedOptions = new Option<?>[] {
                // 全局
                maxStrengthOpt, minStrengthOpt,
                channelLimitAOpt, channelLimitBOpt, syncABOpt,
                // 伤害组
                enableDamageOpt, damageMultAOpt, damageMultBOpt, damageMinOpt, damageMaxOpt, damageDurOpt,
                // 投射物组
                enableProjectileOpt, projectileStrAOpt, projectileStrBOpt, projectileDurOpt,
                // 火焰组
                enableFireOpt, fireStrAOpt, fireStrBOpt, fireDurOpt,
                // 坠落组
                enableFallOpt, fallStrAOpt, fallStrBOpt, fallDurOpt,
                // 持续组
                enableDotOpt, dotStrAOpt, dotStrBOpt, dotDurOpt,
                // 魔法组
                enableMagicOpt, magicStrAOpt, magicStrBOpt, magicDurOpt,
                // 爆炸组
                enableExplosionOpt, explosionStrAOpt, explosionStrBOpt, explosionDurOpt,
                // 溺水组
                enableDrownOpt, drownStrAOpt, drownStrBOpt, drownDurOpt,
                // 环境组
                enableEnvironmentalOpt, environmentalStrAOpt, environmentalStrBOpt, environmentalDurOpt,
                // 死亡组
                enableDeathOpt, deathStrAOpt, deathStrBOpt, deathDurOpt,
                // 攻击组
                enableAttackOpt, attackStrAOpt, attackStrBOpt, attackDurOpt,
                // 挖掘组
                enableBlockBreakOpt, blockBreakStrAOpt, blockBreakStrBOpt, blockBreakDurOpt,
                // 未满血/饱食度
                enableLowHealthOpt, lowHealthIntervalOpt, lowHealthOpt,
                enableLowHungerOpt, lowHungerIntervalOpt, lowHungerOpt
            };

            // presetOpt当自身选中预设时，自动应用并将所有选项设置为对应值
            presetOpt.addEventListener((option, event) -> {
                // Reads the newly pending preset. CUSTOM returns at once, which is why the custom
                // switch below and the import applier can select CUSTOM without wiping the values
                // they just wrote.
                if (event != OptionEventListener.Event.STATE_CHANGE) return;
                PresetType selected = presetOpt.pendingValue();
                if (selected == PresetType.CUSTOM) return;

                // Setting the flag before the writes stops each option's custom-switch listener,
                // and the channel-limit snap-back, from reacting to them. The maximum listener
                // does not check this flag, so it still runs its clamp and sync logic for the new
                // maximum.
                applyingPreset = true;
                switch (selected) {
                    case LIGHT -> {
                        // 全局
                        maxStrengthOpt.requestSet(40);
                        // The maximum is written first, so the following limit writes are compared
                        // against the new value. The later sync write, when it turns sync on,
                        // fires the sync listener, which sets both limits to the pending maximum
                        // again and forces the mode to BOTH.
                        minStrengthOpt.requestSet(0);
                        channelLimitAOpt.requestSet(40);
                        channelLimitBOpt.requestSet(40);
                        syncABOpt.requestSet(true);
                        // 伤害组
                        enableDamageOpt.requestSet(true);
                        damageMultAOpt.requestSet(1.0f);
                        damageMultBOpt.requestSet(1.0f);
                        damageMinOpt.requestSet(2);
                        damageMaxOpt.requestSet(40);
                        damageDurOpt.requestSet(500);
                        // 投射物组
                        enableProjectileOpt.requestSet(true);
                        projectileStrAOpt.requestSet(20);
                        projectileStrBOpt.requestSet(20);
                        projectileDurOpt.requestSet(500);
                        // 火焰组
                        enableFireOpt.requestSet(true);
                        fireStrAOpt.requestSet(16);
                        fireStrBOpt.requestSet(16);
                        fireDurOpt.requestSet(400);
                        // 坠落组
                        enableFallOpt.requestSet(true);
                        fallStrAOpt.requestSet(24);
                        fallStrBOpt.requestSet(24);
                        fallDurOpt.requestSet(600);
                        // 持续组
                        enableDotOpt.requestSet(true);
                        dotStrAOpt.requestSet(8);
                        dotStrBOpt.requestSet(8);
                        dotDurOpt.requestSet(300);
                        // 魔法组
                        enableMagicOpt.requestSet(true);
                        magicStrAOpt.requestSet(18);
                        magicStrBOpt.requestSet(18);
                        magicDurOpt.requestSet(500);
                        // 爆炸组
                        enableExplosionOpt.requestSet(true);
                        explosionStrAOpt.requestSet(28);
                        explosionStrBOpt.requestSet(28);
                        explosionDurOpt.requestSet(800);
                        // 溺水组
                        enableDrownOpt.requestSet(true);
                        drownStrAOpt.requestSet(12);
                        drownStrBOpt.requestSet(12);
                        drownDurOpt.requestSet(400);
                        // 环境组
                        enableEnvironmentalOpt.requestSet(true);
                        environmentalStrAOpt.requestSet(10);
                        environmentalStrBOpt.requestSet(10);
                        environmentalDurOpt.requestSet(300);
                        // 死亡组
                        enableDeathOpt.requestSet(true);
                        deathStrAOpt.requestSet(40);
                        deathStrBOpt.requestSet(40);
                        deathDurOpt.requestSet(2000);
                        // 攻击组（默认关闭）
                        enableAttackOpt.requestSet(false);
                        // 挖掘组（默认关闭）
                        enableBlockBreakOpt.requestSet(false);
                        // 未满血/饱食度
                        enableLowHealthOpt.requestSet(true);
                        // Each preset leaves low hunger disabled but still writes its interval and
                        // per-10-percent value, so enabling it later starts from that preset's
                        // numbers.
                        lowHealthIntervalOpt.requestSet(2000);
                        lowHealthOpt.requestSet(5);
                        enableLowHungerOpt.requestSet(false);
                        lowHungerIntervalOpt.requestSet(3000);
                        lowHungerOpt.requestSet(3);
                    }
                    // MEDIUM, STRONG and EXTREME repeat the LIGHT writes in the same order with
                    // larger numbers. The durations, intervals, multipliers, enable flags, minimum
                    // of 0 and sync setting are identical across all four presets; only the
                    // strengths and per-10-percent values differ.
                    case MEDIUM -> {
                        // 全局
                        maxStrengthOpt.requestSet(80);
                        minStrengthOpt.requestSet(0);
                        channelLimitAOpt.requestSet(80);
                        channelLimitBOpt.requestSet(80);
                        syncABOpt.requestSet(true);
                        // 伤害组
                        enableDamageOpt.requestSet(true);
                        damageMultAOpt.requestSet(1.0f);
                        damageMultBOpt.requestSet(1.0f);
                        damageMinOpt.requestSet(5);
                        damageMaxOpt.requestSet(80);
                        damageDurOpt.requestSet(500);
                        // 投射物组
                        enableProjectileOpt.requestSet(true);
                        projectileStrAOpt.requestSet(50);
                        projectileStrBOpt.requestSet(50);
                        projectileDurOpt.requestSet(500);
                        // 火焰组
                        enableFireOpt.requestSet(true);
                        fireStrAOpt.requestSet(40);
                        fireStrBOpt.requestSet(40);
                        fireDurOpt.requestSet(400);
                        // 坠落组
                        enableFallOpt.requestSet(true);
                        fallStrAOpt.requestSet(60);
                        fallStrBOpt.requestSet(60);
                        fallDurOpt.requestSet(600);
                        // 持续组
                        enableDotOpt.requestSet(true);
                        dotStrAOpt.requestSet(20);
                        dotStrBOpt.requestSet(20);
                        dotDurOpt.requestSet(300);
                        // 魔法组
                        enableMagicOpt.requestSet(true);
                        magicStrAOpt.requestSet(45);
                        magicStrBOpt.requestSet(45);
                        magicDurOpt.requestSet(500);
                        // 爆炸组
                        enableExplosionOpt.requestSet(true);
                        explosionStrAOpt.requestSet(70);
                        explosionStrBOpt.requestSet(70);
                        explosionDurOpt.requestSet(800);
                        // 溺水组
                        enableDrownOpt.requestSet(true);
                        drownStrAOpt.requestSet(30);
                        drownStrBOpt.requestSet(30);
                        drownDurOpt.requestSet(400);
                        // 环境组
                        enableEnvironmentalOpt.requestSet(true);
                        environmentalStrAOpt.requestSet(25);
                        environmentalStrBOpt.requestSet(25);
                        environmentalDurOpt.requestSet(300);
                        // 死亡组
                        enableDeathOpt.requestSet(true);
                        deathStrAOpt.requestSet(80);
                        deathStrBOpt.requestSet(80);
                        deathDurOpt.requestSet(2000);
                        // 攻击组（默认关闭）
                        enableAttackOpt.requestSet(false);
                        // 挖掘组（默认关闭）
                        enableBlockBreakOpt.requestSet(false);
                        // 未满血/饱食度
                        enableLowHealthOpt.requestSet(true);
                        lowHealthIntervalOpt.requestSet(2000);
                        lowHealthOpt.requestSet(8);
                        enableLowHungerOpt.requestSet(false);
                        lowHungerIntervalOpt.requestSet(3000);
                        lowHungerOpt.requestSet(5);
                    }
                    // STRONG sets the maximum to exactly 100, which is the threshold at which the
                    // save action asks for confirmation. LIGHT and MEDIUM stay below it and save
                    // directly.
                    case STRONG -> {
                        // 全局
                        maxStrengthOpt.requestSet(100);
                        minStrengthOpt.requestSet(0);
                        channelLimitAOpt.requestSet(100);
                        channelLimitBOpt.requestSet(100);
                        syncABOpt.requestSet(true);
                        // 伤害组
                        enableDamageOpt.requestSet(true);
                        damageMultAOpt.requestSet(1.0f);
                        damageMultBOpt.requestSet(1.0f);
                        damageMinOpt.requestSet(5);
                        damageMaxOpt.requestSet(100);
                        damageDurOpt.requestSet(500);
                        // 投射物组
                        enableProjectileOpt.requestSet(true);
                        projectileStrAOpt.requestSet(60);
                        projectileStrBOpt.requestSet(60);
                        projectileDurOpt.requestSet(500);
                        // 火焰组
                        enableFireOpt.requestSet(true);
                        fireStrAOpt.requestSet(50);
                        fireStrBOpt.requestSet(50);
                        fireDurOpt.requestSet(400);
                        // 坠落组
                        enableFallOpt.requestSet(true);
                        fallStrAOpt.requestSet(75);
                        fallStrBOpt.requestSet(75);
                        fallDurOpt.requestSet(600);
                        // 持续组
                        enableDotOpt.requestSet(true);
                        dotStrAOpt.requestSet(25);
                        dotStrBOpt.requestSet(25);
                        dotDurOpt.requestSet(300);
                        // 魔法组
                        enableMagicOpt.requestSet(true);
                        magicStrAOpt.requestSet(55);
                        magicStrBOpt.requestSet(55);
                        magicDurOpt.requestSet(500);
                        // 爆炸组
                        enableExplosionOpt.requestSet(true);
                        explosionStrAOpt.requestSet(90);
                        explosionStrBOpt.requestSet(90);
                        explosionDurOpt.requestSet(800);
                        // 溺水组
                        enableDrownOpt.requestSet(true);
                        drownStrAOpt.requestSet(40);
                        drownStrBOpt.requestSet(40);
                        drownDurOpt.requestSet(400);
                        // 环境组
                        enableEnvironmentalOpt.requestSet(true);
                        environmentalStrAOpt.requestSet(30);
                        environmentalStrBOpt.requestSet(30);
                        environmentalDurOpt.requestSet(300);
                        // 死亡组
                        enableDeathOpt.requestSet(true);
                        deathStrAOpt.requestSet(100);
                        deathStrBOpt.requestSet(100);
                        deathDurOpt.requestSet(2000);
                        // 攻击组（默认关闭）
                        enableAttackOpt.requestSet(false);
                        // 挖掘组（默认关闭）
                        enableBlockBreakOpt.requestSet(false);
                        // 未满血/饱食度
                        enableLowHealthOpt.requestSet(true);
                        lowHealthIntervalOpt.requestSet(2000);
                        lowHealthOpt.requestSet(10);
                        enableLowHungerOpt.requestSet(false);
                        lowHungerIntervalOpt.requestSet(3000);
                        lowHungerOpt.requestSet(6);
                    }
                    // EXTREME writes 120 for the maximum, both limits and both death strengths,
                    // all within the 0 to 200 slider range.
                    case EXTREME -> {
                        // 全局
                        maxStrengthOpt.requestSet(120);
                        minStrengthOpt.requestSet(0);
                        channelLimitAOpt.requestSet(120);
                        channelLimitBOpt.requestSet(120);
                        syncABOpt.requestSet(true);
                        // 伤害组
                        enableDamageOpt.requestSet(true);
                        damageMultAOpt.requestSet(1.0f);
                        damageMultBOpt.requestSet(1.0f);
                        damageMinOpt.requestSet(8);
                        damageMaxOpt.requestSet(120);
                        damageDurOpt.requestSet(500);
                        // 投射物组
                        enableProjectileOpt.requestSet(true);
                        projectileStrAOpt.requestSet(70);
                        projectileStrBOpt.requestSet(70);
                        projectileDurOpt.requestSet(500);
                        // 火焰组
                        enableFireOpt.requestSet(true);
                        fireStrAOpt.requestSet(60);
                        fireStrBOpt.requestSet(60);
                        fireDurOpt.requestSet(400);
                        // 坠落组
                        enableFallOpt.requestSet(true);
                        fallStrAOpt.requestSet(90);
                        fallStrBOpt.requestSet(90);
                        fallDurOpt.requestSet(600);
                        // 持续组
                        enableDotOpt.requestSet(true);
                        dotStrAOpt.requestSet(30);
                        dotStrBOpt.requestSet(30);
                        dotDurOpt.requestSet(300);
                        // 魔法组
                        enableMagicOpt.requestSet(true);
                        magicStrAOpt.requestSet(65);
                        magicStrBOpt.requestSet(65);
                        magicDurOpt.requestSet(500);
                        // 爆炸组
                        enableExplosionOpt.requestSet(true);
                        explosionStrAOpt.requestSet(110);
                        explosionStrBOpt.requestSet(110);
                        explosionDurOpt.requestSet(800);
                        // 溺水组
                        enableDrownOpt.requestSet(true);
                        drownStrAOpt.requestSet(50);
                        drownStrBOpt.requestSet(50);
                        drownDurOpt.requestSet(400);
                        // 环境组
                        enableEnvironmentalOpt.requestSet(true);
                        environmentalStrAOpt.requestSet(35);
                        environmentalStrBOpt.requestSet(35);
                        environmentalDurOpt.requestSet(300);
                        // 死亡组
                        enableDeathOpt.requestSet(true);
                        deathStrAOpt.requestSet(120);
                        deathStrBOpt.requestSet(120);
                        deathDurOpt.requestSet(2000);
                        // 攻击组（默认关闭）
                        enableAttackOpt.requestSet(false);
                        // 挖掘组（默认关闭）
                        enableBlockBreakOpt.requestSet(false);
                        // 未满血/饱食度
                        enableLowHealthOpt.requestSet(true);
                        lowHealthIntervalOpt.requestSet(2000);
                        lowHealthOpt.requestSet(12);
                        enableLowHungerOpt.requestSet(false);
                        lowHungerIntervalOpt.requestSet(3000);
                        lowHungerOpt.requestSet(8);
                    }
                    // CUSTOM reaches the switch only through this empty branch, which the early
                    // return above already makes unreachable.
                    default -> {
                    }
                }
                // Cleared only after every write, so the user's next edit goes back to flipping
                // the preset to custom.
                applyingPreset = false;
            });

            // 所有预设影响选项的addEventListener：修改任意值时自动切到自定义
            for (Option<?> opt : presetAffectedOptions) {
                // Any edit to a listed option outside a bulk write sets the preset to CUSTOM.
                // Because the preset listener returns on CUSTOM, this cannot start another preset
                // apply. Clamps made by the maximum and sync listeners after a manual edit also
                // flip to CUSTOM here, since applyingPreset is false at that time.
                opt.addEventListener((option, event) -> {
                    if (event != OptionEventListener.Event.STATE_CHANGE) return;
                    if (applyingPreset) return;
                    presetOpt.requestSet(PresetType.CUSTOM);
                });
            }

            // 注册导入预设时使用的应用器
            presetApplier = preset -> {
                // Writes every preset-affected option from the imported preset under the same flag
                // as a built-in preset, in the same order, starting with the maximum. Channel mode
                // is not taken from the preset.
                applyingPreset = true;
                maxStrengthOpt.requestSet(preset.maxStrength);
                minStrengthOpt.requestSet(preset.minStrength);
                channelLimitAOpt.requestSet(preset.channelLimitA);
                channelLimitBOpt.requestSet(preset.channelLimitB);
                // If this write turns sync on, the sync listener replaces the two limits just
                // written with the pending maximum and forces BOTH, as with the built-in presets.
                syncABOpt.requestSet(preset.syncABChannels);

                enableDamageOpt.requestSet(preset.enableDamageFeedback);
                damageMultAOpt.requestSet(preset.damageMultiplierA);
                damageMultBOpt.requestSet(preset.damageMultiplierB);
                damageMinOpt.requestSet(preset.damageMinStrength);
                damageMaxOpt.requestSet(preset.damageMaxStrength);
                damageDurOpt.requestSet(preset.damagePulseDuration);

                enableProjectileOpt.requestSet(preset.enableProjectileFeedback);
                projectileStrAOpt.requestSet(preset.projectileStrengthA);
                projectileStrBOpt.requestSet(preset.projectileStrengthB);
                projectileDurOpt.requestSet(preset.projectilePulseDuration);

                enableFireOpt.requestSet(preset.enableFireFeedback);
                fireStrAOpt.requestSet(preset.fireStrengthA);
                fireStrBOpt.requestSet(preset.fireStrengthB);
                fireDurOpt.requestSet(preset.firePulseDuration);

                enableFallOpt.requestSet(preset.enableFallFeedback);
                fallStrAOpt.requestSet(preset.fallStrengthA);
                fallStrBOpt.requestSet(preset.fallStrengthB);
                fallDurOpt.requestSet(preset.fallPulseDuration);

                enableDotOpt.requestSet(preset.enableDotFeedback);
                dotStrAOpt.requestSet(preset.dotStrengthA);
                dotStrBOpt.requestSet(preset.dotStrengthB);
                dotDurOpt.requestSet(preset.dotPulseDuration);

                enableMagicOpt.requestSet(preset.enableMagicFeedback);
                magicStrAOpt.requestSet(preset.magicStrengthA);
                magicStrBOpt.requestSet(preset.magicStrengthB);
                magicDurOpt.requestSet(preset.magicPulseDuration);

                enableExplosionOpt.requestSet(preset.enableExplosionFeedback);
                explosionStrAOpt.requestSet(preset.explosionStrengthA);
                explosionStrBOpt.requestSet(preset.explosionStrengthB);
                explosionDurOpt.requestSet(preset.explosionPulseDuration);

                enableDrownOpt.requestSet(preset.enableDrownFeedback);
                drownStrAOpt.requestSet(preset.drownStrengthA);
                drownStrBOpt.requestSet(preset.drownStrengthB);
                drownDurOpt.requestSet(preset.drownPulseDuration);

                enableEnvironmentalOpt.requestSet(preset.enableEnvironmentalFeedback);
                environmentalStrAOpt.requestSet(preset.environmentalStrengthA);
                environmentalStrBOpt.requestSet(preset.environmentalStrengthB);
                environmentalDurOpt.requestSet(preset.environmentalPulseDuration);

                enableDeathOpt.requestSet(preset.enableDeathPulse);
                deathStrAOpt.requestSet(preset.deathPulseStrengthA);
                deathStrBOpt.requestSet(preset.deathPulseStrengthB);
                deathDurOpt.requestSet(preset.deathPulseDurationMs);

                enableAttackOpt.requestSet(preset.enableAttackFeedback);
                attackStrAOpt.requestSet(preset.attackStrengthA);
                attackStrBOpt.requestSet(preset.attackStrengthB);
                attackDurOpt.requestSet(preset.attackPulseDuration);

                enableBlockBreakOpt.requestSet(preset.enableBlockBreakFeedback);
                blockBreakStrAOpt.requestSet(preset.blockBreakStrengthA);
                blockBreakStrBOpt.requestSet(preset.blockBreakStrengthB);
                blockBreakDurOpt.requestSet(preset.blockBreakPulseDuration);

                enableLowHealthOpt.requestSet(preset.enableLowHealthFeedback);
                lowHealthIntervalOpt.requestSet(preset.lowHealthPulseInterval);
                lowHealthOpt.requestSet(preset.lowHealthStrengthPer10Percent);

                enableLowHungerOpt.requestSet(preset.enableLowHungerFeedback);
                lowHungerIntervalOpt.requestSet(preset.lowHungerPulseInterval);
                lowHungerOpt.requestSet(preset.lowHungerStrengthPer10Percent);

                // Selecting CUSTOM while the flag is still set marks the screen as not matching a
                // built-in preset. The preset listener returns on CUSTOM, so none of the imported
                // values are overwritten.
                presetOpt.requestSet(PresetType.CUSTOM);
                applyingPreset = false;
                // 应用后立即写入配置并保存（上面只是界面中的待定值）
                preset.applyToConfig();
            };

            // 导入预设按钮
            ButtonOption importBtn = ButtonOption.createBuilder()
                    .name(Component.literal("导入预设"))
                    .description(OptionDescription.of(Component.literal("从JSON文件导入预设配置，同步更新所有配置项")))
                    .action((yaclScreen, buttonOption) -> {
                        // The screen switch is queued with execute on the client thread instead of
                        // running inside the button callback. The screen that is current when the
                        // task runs becomes the preset list's parent. Import passes true to the
                        // list screen; export passes false.
                        Minecraft mc = Minecraft.getInstance();
                        mc.execute(() -> CompatHelper.setScreen(mc, new PresetListScreen(CompatHelper.getCurrentScreen(mc), true)));
                    })
                    .build();

            // 导出预设按钮
            ButtonOption exportBtn = ButtonOption.createBuilder()
                    .name(Component.literal("导出预设"))
                    .description(OptionDescription.of(Component.literal("将当前配置导出为JSON文件，管理已导出的预设")))
                    .action((yaclScreen, buttonOption) -> {
                        // Same queued switch as the import button, with false as the second
                        // argument.
                        Minecraft mc = Minecraft.getInstance();
                        mc.execute(() -> CompatHelper.setScreen(mc, new PresetListScreen(CompatHelper.getCurrentScreen(mc), false)));
                    })
                    .build();

            // ── 构建分类 ──
            return builder
                    .save(() -> {
                        // 检查是否需要确认保存
                        int maxStr = config.maxStrength;
                        // Reads the bound config fields rather than pendingValue(). Example: a
                        // maximum of 100 with multipliers of 1.0 trips only strengthExceeded. A
                        // maximum of 99 with multipliers up to 2.0 needs no confirmation, because
                        // the multiplier test is strictly greater than 2.0.
                        float multA = config.damageMultiplierA;
                        float multB = config.damageMultiplierB;
                        boolean strengthExceeded = maxStr >= 100;
                        // The multiplier sliders top out at 2.0, so this test only trips for a
                        // value that did not come from the sliders, such as one loaded from the
                        // file.
                        boolean multiplierExceeded = multA > 2.0f || multB > 2.0f;

                        if (strengthExceeded || multiplierExceeded) {
                            // 构建警告消息
                            String warning;
                            // Picks one of three warning texts: both limits exceeded, only the
                            // strength limit, or only the multiplier.
                            if (strengthExceeded && multiplierExceeded) {
                                warning = "当前强度上限与伤害反馈倍率均超限，可能产生强烈刺激，是否确认保存？";
                            } else if (strengthExceeded) {
                                warning = "当前强度上限已超过/等于100，可能产生强烈刺激，是否确认保存？";
                            } else {
                                warning = "当前伤害反馈倍率已超过2，可能产生强烈刺激，是否确认保存？";
                            }

                            Minecraft mc = Minecraft.getInstance();
                            // The confirm screen opens on top of the current screen and receives
                            // maxStr. The early return below means the file is written only if the
                            // confirm callback runs.
                            CompatHelper.setScreen(mc, new ConfirmPresetScreen(
                                    CompatHelper.getCurrentScreen(mc),
                                    warning,
                                    maxStr,
                                    () -> {
                                        // 确认保存
                                        HANDLER.save();
                                        // 同步配置上限到APP
                                        DeviceManager.getInstance().syncConfigLimitToApp();
                                        // 发送保存成功消息
                                        mc.execute(() -> {
                                            // The chat message is posted on the client thread and
                                            // only when a player exists, since there is no player
                                            // while no world is loaded.
                                            if (mc.player != null) {
                                                mc.player.sendSystemMessage(Component.literal("§a✓ 配置已保存"));
                                            }
                                        });
                                    },
                                    () -> {
                                        // 取消：不保存，重新加载已保存的配置
                                        HANDLER.load();
                                        // Cancel reloads the file and republishes INSTANCE, so
                                        // whatever the screen wrote into the config object is
                                        // replaced by the last saved values.
                                        INSTANCE = HANDLER.instance();
                                    }
                            ));
                            return;
                        }

                        // 不需要确认，直接保存
                        HANDLER.save();
                        // 同步配置上限到APP
                        DeviceManager.getInstance().syncConfigLimitToApp();
                        // 发送保存成功消息
                        Minecraft mc = Minecraft.getInstance();
                        // Same steps as the confirm callback, without the prompt: write the file,
                        // call the device manager's limit sync, then post the message on the
                        // client thread if a player exists.
                        mc.execute(() -> {
                            if (mc.player != null) {
                                mc.player.sendSystemMessage(Component.literal("§a✓ 配置已保存"));
                            }
                        });
                    })
                    .title(Component.literal("Blank DG-LAB 配置"))
                    // 分类1: 全局设置
                    .category(ConfigCategory.createBuilder()
                            .name(Component.literal("🎯 全局设置"))
                            .option(maxStrengthOpt)
                            .option(minStrengthOpt)
                            .option(syncABOpt)
                            .option(channelModeOpt)
                            .option(channelLimitAOpt)
                            .option(channelLimitBOpt)
                            .option(presetOpt)
                            .option(importBtn)
                            .option(exportBtn)
                            .build())
                    // 分类2: 伤害反馈
                    .category(ConfigCategory.createBuilder()
                            .name(Component.literal("💥 伤害反馈"))
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§e⚔ 一般伤害"))
                                    .option(enableDamageOpt)
                                    .option(damageMultAOpt)
                                    .option(damageMultBOpt)
                                    .option(damageMinOpt)
                                    .option(damageMaxOpt)
                                    .option(damageDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§6🏹 投射物伤害"))
                                    .option(enableProjectileOpt)
                                    .option(projectileStrAOpt)
                                    .option(projectileStrBOpt)
                                    .option(projectileDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§c🔥 火焰伤害"))
                                    .option(enableFireOpt)
                                    .option(fireStrAOpt)
                                    .option(fireStrBOpt)
                                    .option(fireDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§7⬇ 坠落伤害"))
                                    .option(enableFallOpt)
                                    .option(fallStrAOpt)
                                    .option(fallStrBOpt)
                                    .option(fallDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§2☠ 持续伤害"))
                                    .option(enableDotOpt)
                                    .option(dotStrAOpt)
                                    .option(dotStrBOpt)
                                    .option(dotDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§5✨ 魔法伤害"))
                                    .option(enableMagicOpt)
                                    .option(magicStrAOpt)
                                    .option(magicStrBOpt)
                                    .option(magicDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§4💥 爆炸伤害"))
                                    .option(enableExplosionOpt)
                                    .option(explosionStrAOpt)
                                    .option(explosionStrBOpt)
                                    .option(explosionDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§3💧 溺水伤害"))
                                    .option(enableDrownOpt)
                                    .option(drownStrAOpt)
                                    .option(drownStrBOpt)
                                    .option(drownDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§8🌵 环境伤害"))
                                    .option(enableEnvironmentalOpt)
                                    .option(environmentalStrAOpt)
                                    .option(environmentalStrBOpt)
                                    .option(environmentalDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§4💀 死亡脉冲"))
                                    .option(enableDeathOpt)
                                    .option(deathStrAOpt)
                                    .option(deathStrBOpt)
                                    .option(deathDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§6🗡 攻击反馈"))
                                    .option(enableAttackOpt)
                                    .option(attackStrAOpt)
                                    .option(attackStrBOpt)
                                    .option(attackDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§a⛏ 方块挖掘"))
                                    .option(enableBlockBreakOpt)
                                    .option(blockBreakStrAOpt)
                                    .option(blockBreakStrBOpt)
                                    .option(blockBreakDurOpt)
                                    .build())
                            .group(OptionGroup.createBuilder()
                                    .name(Component.literal("§c❤ 未满血量/饱食度"))
                                    .option(enableLowHealthOpt)
                                    .option(lowHealthIntervalOpt)
                                    .option(lowHealthOpt)
                                    .option(enableLowHungerOpt)
                                    .option(lowHungerIntervalOpt)
                                    .option(lowHungerOpt)
                                    .build())
                            .build())
                    // 分类3: HUD设置（放在最后）
                    .category(ConfigCategory.createBuilder()
                            .name(Component.literal("📊 HUD设置"))
                            .option(enableOption("显示HUD",
                                    "在游戏界面上显示连接状态和通道强度",
                                    defaults.showHud,
                                    () -> config.showHud, val -> config.showHud = val))
                            .option(Option.<Float>createBuilder()
                                    .name(Component.literal("HUD缩放"))
                                    .description(OptionDescription.of(Component.literal("调整HUD的显示大小 (0.5=半倍, 1.0=正常, 2.0=两倍)")))
                                    .binding(defaults.hudScale,
                                            () -> config.hudScale,
                                            val -> config.hudScale = val)
                                    .controller(option -> FloatSliderControllerBuilder.create(option)
                                            .range(0.5f, 2.0f).step(0.1f))
                                    .build())
                            .option(Option.<HudStyle>createBuilder()
                                    .name(Component.literal("HUD样式"))
                                    .description(OptionDescription.of(Component.literal("选择HUD的显示样式")))
                                    .binding(defaults.hudStyle,
                                            () -> config.hudStyle,
                                            val -> config.hudStyle = val)
                                    .controller(option -> EnumControllerBuilder.create(option).enumClass(HudStyle.class))
                                    .build())
                            .option(Option.<HudLayout>createBuilder()
                                    .name(Component.literal("HUD布局"))
                                    .description(OptionDescription.of(Component.literal("选择纵向或横向布局")))
                                    .binding(defaults.hudLayout,
                                            () -> config.hudLayout,
                                            val -> config.hudLayout = val)
                                    .controller(option -> EnumControllerBuilder.create(option).enumClass(HudLayout.class))
                                    .build())
                            .build());
        }).generateScreen(parent);
    }
}
