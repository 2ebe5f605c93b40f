/*
 * Holds one named set of strength and feedback settings that can be copied from and into
 * IxteVanConfig.INSTANCE, written to and read from JSON files in the preset folder, and passed
 * around as JSON text. copySettings moves every public field except name by reflection, looking
 * each one up by name on both objects, so any field added here needs a public field of the same
 * name in IxteVanConfig. All JSON reading and writing goes through one shared Gson instance. On
 * load a preset's name comes from its file name, and on save it becomes the file name.
 */
package com.ixtevan.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ixtevan.IxteVanClient;

import dev.isxander.yacl3.platform.YACLPlatform;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * 强度预设：保存一套强度与反馈设置（不含端口、IP、HUD 等个人设置）
 * <p>
 * 以 JSON 文件保存在 config/ixtevan-presets/ 中，文件名即预设名；
 * 也以 JSON 文本在联机的全局预设同步中传递。
 */
public class StrengthPreset {

    /**
     * Gson skips static fields, so only the instance fields, name included, go into the JSON;
     * pretty printing puts one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";

    public String name = "";

    // 全局
    public int maxStrength = 40;
    /**
     * These initial values are what an imported preset keeps for any key its JSON lacks, because
     * Gson builds the object through the implicit no-argument constructor and only then fills in
     * the keys it finds.
     */
    public int minStrength = 0;
    public int channelLimitA = 40;
    public int channelLimitB = 40;
    public boolean syncABChannels = true;

    // 未满血量
    public boolean enableLowHealthFeedback = true;
    public int lowHealthPulseInterval = 2000;
    public int lowHealthStrengthPer10Percent = 5;

    // 未满饱食度
    public boolean enableLowHungerFeedback = false;
    public int lowHungerPulseInterval = 3000;
    public int lowHungerStrengthPer10Percent = 3;

    // 一般伤害
    public boolean enableDamageFeedback = true;
    public float damageMultiplierA = 1.0f;
    public float damageMultiplierB = 1.0f;
    public int damageMinStrength = 2;
    public int damageMaxStrength = 40;
    public int damagePulseDuration = 500;

    // 投射物伤害
    public boolean enableProjectileFeedback = true;
    public int projectileStrengthA = 20;
    public int projectileStrengthB = 20;
    public int projectilePulseDuration = 500;

    // 火焰伤害
    public boolean enableFireFeedback = true;
    public int fireStrengthA = 16;
    public int fireStrengthB = 16;
    public int firePulseDuration = 400;

    // 坠落伤害
    public boolean enableFallFeedback = true;
    public int fallStrengthA = 24;
    public int fallStrengthB = 24;
    public int fallPulseDuration = 600;

    // 持续伤害
    public boolean enableDotFeedback = true;
    public int dotStrengthA = 8;
    public int dotStrengthB = 8;
    public int dotPulseDuration = 300;

    // 魔法伤害
    public boolean enableMagicFeedback = true;
    public int magicStrengthA = 18;
    public int magicStrengthB = 18;
    public int magicPulseDuration = 500;

    // 爆炸伤害
    public boolean enableExplosionFeedback = true;
    public int explosionStrengthA = 28;
    public int explosionStrengthB = 28;
    public int explosionPulseDuration = 800;

    // 溺水伤害
    public boolean enableDrownFeedback = true;
    public int drownStrengthA = 12;
    public int drownStrengthB = 12;
    public int drownPulseDuration = 400;

    // 环境伤害
    public boolean enableEnvironmentalFeedback = true;
    public int environmentalStrengthA = 10;
    public int environmentalStrengthB = 10;
    public int environmentalPulseDuration = 300;

    // 死亡脉冲
    public boolean enableDeathPulse = true;
    public int deathPulseStrengthA = 40;
    public int deathPulseStrengthB = 40;
    public int deathPulseDurationMs = 2000;

    // 攻击反馈
    public boolean enableAttackFeedback = false;
    public int attackStrengthA = 30;
    public int attackStrengthB = 30;
    public int attackPulseDuration = 200;

    // 方块挖掘
    public boolean enableBlockBreakFeedback = false;
    public int blockBreakStrengthA = 15;
    public int blockBreakStrengthB = 15;
    public int blockBreakPulseDuration = 200;

    /** 预设文件夹：config/ixtevan-presets */
    public static Path getPresetDir() {
        return YACLPlatform.getConfigDir().resolve("ixtevan-presets");
    }

    /** 读取预设文件夹中的所有 *.json（按文件名排序），预设名取自文件名；无法读取的文件跳过 */
    public static List<StrengthPreset> loadPresetFiles() {
        List<StrengthPreset> presets = new ArrayList<>();
        Path dir = getPresetDir();
        // A missing folder is not an error: it yields an empty list, just as a folder with no
        // matching files does.
        if (!Files.isDirectory(dir)) {
            return presets;
        }

        List<Path> files;
        try (Stream<Path> stream = Files.list(dir)) {
            // Only regular files ending in .json are taken, ordered by Path's natural ordering, so
            // the list comes back in a stable order.
            files = stream
                    .filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(EXTENSION))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // A failed listing returns the empty list rather than throwing.
            IxteVanClient.getLogger().error("Failed to list preset folder {}", dir, e);
            return presets;
        }

        for (Path file : files) {
            String fileName = file.getFileName().toString();
            try {
                // A file that reads but does not parse gives null from importJson and is skipped
                // with a warning; a read error is caught below; either way the remaining files
                // still load.
                StrengthPreset preset = importJson(Files.readString(file, StandardCharsets.UTF_8));
                if (preset == null) {
                    IxteVanClient.getLogger().warn("Skipping invalid preset file {}", file);
                    continue;
                }
                // 预设名以文件名为准（删除时按 name + ".json" 定位文件）
                preset.name = fileName.substring(0, fileName.length() - EXTENSION.length());
                presets.add(preset);
            } catch (IOException e) {
                IxteVanClient.getLogger().warn("Skipping unreadable preset file {}", file, e);
            }
        }
        return presets;
    }

    /** 以当前配置创建预设，最大强度取给定值 */
    public static StrengthPreset createFromConfig(String name, int maxStrength) {
        StrengthPreset preset = new StrengthPreset();
        copySettings(IxteVanConfig.INSTANCE, preset);
        preset.name = name;
        // Set after the copy, because copySettings also copies maxStrength and would otherwise
        // overwrite the given value.
        preset.maxStrength = maxStrength;
        return preset;
    }

    /** 把预设写入预设文件夹中的 &lt;name&gt;.json，文件夹不存在时创建 */
    public static void savePresetFile(StrengthPreset preset) throws IOException {
        Path dir = getPresetDir();
        // createDirectories does nothing when the folder exists; writeString with no options
        // creates the file or truncates an existing one, so saving under an existing name replaces
        // that preset.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(preset.name + EXTENSION), preset.exportJson(), StandardCharsets.UTF_8);
    }

    /** 从 JSON 文本解析预设；缺少的项取默认值，空白或无效的文本返回 null */
    public static StrengthPreset importJson(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            // Syntax errors surface as JsonParseException and give null; the JSON literal null
            // also gives null.
            return GSON.fromJson(json, StrengthPreset.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** 导出为 JSON 文本（与 importJson 读取的格式相同） */
    public String exportJson() {
        return GSON.toJson(this);
    }

    /** 把预设写入当前配置，预设选项切为「自定义」并保存 */
    public void applyToConfig() {
        // Copies into the shared config first, then sets selectedPreset to CUSTOM and saves, so
        // the file holds both the copied values and that choice.
        copySettings(this, IxteVanConfig.INSTANCE);
        IxteVanConfig.INSTANCE.selectedPreset = IxteVanConfig.PresetType.CUSTOM;
        IxteVanConfig.save();
    }

    /** 预设的每个设置项在 IxteVanConfig 中同名同类型：逐项复制 */
    private static void copySettings(Object from, Object to) {
        try {
            // getFields returns only public fields, which here are the instance settings and name;
            // name is skipped so copying never reads or writes a field called name.
            for (Field field : StrengthPreset.class.getFields()) {
                if (field.getName().equals("name")) continue;
                // Reads the same-named field from the source and writes it to the target, so it
                // works in both directions; a field missing on either side throws
                // NoSuchFieldException, rethrown as IllegalStateException.
                to.getClass().getField(field.getName()).set(to, from.getClass().getField(field.getName()).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
