/*
 * Checks that importJson rejects blank and broken JSON. It also checks that every preset field
 * keeps its value through createFromConfig, exportJson, importJson and applyToConfig, and again
 * after a reload from the saved file.
 */
package com.ixtevan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ixtevan.config.IxteVanConfig.PresetType;

/** 预设规则：无效 JSON 不成预设；每个预设项经导出、导入、应用（并保存）后不变。 */
class StrengthPresetTest {
    private static final Path FILE = Path.of("config/ixtevan.json");

    @Test
    void blankOrInvalidJsonGivesNoPreset() {
        assertNull(StrengthPreset.importJson(" "));
        // Cut-off JSON raises a parse error inside Gson, which importJson turns into null.
        assertNull(StrengthPreset.importJson("{\"maxStrength\": "));
    }

    @Test
    void everyFieldSurvivesExportImportAndApply() throws Exception {
        Files.deleteIfExists(FILE);
        IxteVanConfig.load();
        // 每个预设项取一个与默认值不同的值
        Map<Field, Object> values = new LinkedHashMap<>();
        // n grows with each field, so each field gets a different change.
        int n = 1;
        for (Field f : StrengthPreset.class.getFields()) {
            if (f.getName().equals("name")) continue;
            Field c = IxteVanConfig.class.getField(f.getName());
            Object v = c.get(IxteVanConfig.INSTANCE);
            // Booleans are flipped, floats gain n/10 and ints gain n; for example an int field of
            // 40 met fifth becomes 45.
            Object changed = v instanceof Boolean b ? (Object) !b
                    : v instanceof Float x ? (Object) (x + n / 10f) : (Object) ((Integer) v + n);
            c.set(IxteVanConfig.INSTANCE, changed);
            values.put(c, changed);
            n++;
        }
        // Passing the changed maxStrength keeps it, since createFromConfig overwrites that field
        // with its argument.
        String json = StrengthPreset.createFromConfig("p", IxteVanConfig.INSTANCE.maxStrength).exportJson();

        // Deleting the file and loading resets INSTANCE to defaults, so only the applied preset
        // can bring the changed values back.
        Files.delete(FILE); // 回到默认值
        IxteVanConfig.load();
        StrengthPreset.importJson(json).applyToConfig();

        // Loading again proves the values reached the file, not just INSTANCE.
        IxteVanConfig.load(); // 读回 applyToConfig 保存的文件
        for (Map.Entry<Field, Object> e : values.entrySet()) {
            assertEquals(e.getValue(), e.getKey().get(IxteVanConfig.INSTANCE), e.getKey().getName());
        }
        assertEquals(PresetType.CUSTOM, IxteVanConfig.INSTANCE.selectedPreset);
    }
}
