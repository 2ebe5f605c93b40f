/*
 * Checks how IxteVanConfig.load treats config/ixtevan.json: with no file it loads defaults and
 * writes them out, and with a partial file it takes the given keys and keeps defaults for the
 * rest.
 */
package com.ixtevan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.ixtevan.config.IxteVanConfig.ChannelMode;
import com.ixtevan.config.IxteVanConfig.HudStyle;
import com.ixtevan.config.IxteVanConfig.PresetType;

/** 配置文件规则（经 HANDLER 读取）：缺少文件时写入默认值；文件缺少的项取默认值。 */
class ConfigFileTest {
    private static final Path FILE = Path.of("config/ixtevan.json");

    @Test
    void missingFileGivesDefaultsAndIsWritten() throws Exception {
        Files.deleteIfExists(FILE);
        IxteVanConfig.load();
        assertEquals(40, IxteVanConfig.INSTANCE.maxStrength);
        String json = Files.readString(FILE);
        // The written file holds the defaults, including serverPort 8877 and hudStyle as the
        // lowercase text bar.
        assertTrue(json.contains("\"serverPort\": 8877") && json.contains("\"hudStyle\": \"bar\""), json);
    }

    @Test
    void partialFileKeepsDefaultsForMissingKeys() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Enum values are given in lowercase, the same form the written file uses for hudStyle.
        Files.writeString(FILE, "{\"maxStrength\": 55, \"hudStyle\": \"pulse\", \"selectedPreset\": \"medium\"}");
        IxteVanConfig.load();
        IxteVanConfig cfg = IxteVanConfig.INSTANCE;
        assertEquals(55, cfg.maxStrength);
        assertEquals(HudStyle.PULSE, cfg.hudStyle);
        assertEquals(PresetType.MEDIUM, cfg.selectedPreset);
        // 缺少的项
        assertEquals(40, cfg.channelLimitA);
        // Missing keys keep the field defaults, so the float compares exactly to 0.3f.
        assertEquals(0.3f, cfg.hudYRatio);
        assertEquals(ChannelMode.BOTH, cfg.channelMode);
    }
}
