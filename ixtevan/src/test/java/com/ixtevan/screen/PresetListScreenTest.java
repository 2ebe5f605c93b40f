/*
 * Walks the preset screens of one shared game through TestGame commands. Export writes a
 * custom_<seconds>.json file that delete removes. Import reads files dropped into the preset
 * folder, skips unparsable ones, and fills the config screen, which Save then writes out. File
 * checks read config/ixtevan-presets directly.
 */
package com.ixtevan.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixtevan.TestGame;
import com.ixtevan.config.IxteVanConfig;

import dev.isxander.yacl3.gui.YACLScreen;
import game.Game;

/** 预设文件的导出、列表、导入、删除、刷新与打开文件夹。 */
class PresetListScreenTest {
    private static final Path DIR = Path.of("config/ixtevan-presets");
    // 列表第一行（左键选中）
    private static final String SELECT_FIRST = "click 150 45";

    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("\"maxStrength\": 50");
    }

    @AfterAll
    static void stop() throws Exception {
        TestGame.command(game, "quit");
    }

    /** 主菜单 → 模组配置 → 导入预设/导出预设。 */
    private static void openList(String button) throws Exception {
        TestGame.command(game, "/ixtevan");
        TestGame.command(game, "press 模组配置");
        TestGame.command(game, "press " + button);
    }

    private static List<Path> files() throws Exception {
        try (Stream<Path> s = Files.list(DIR)) {
            return s.toList();
        }
    }

    @Test
    void exportWritesTheConfigAsACustomFileThatDeleteRemoves() throws Exception {
        // Epoch seconds taken before export; the file name must carry a second between this and
        // five seconds later, e.g. now 1000 accepts custom_1000 to custom_1005.
        long now = System.currentTimeMillis() / 1000;
        openList("导出预设");
        String out = TestGame.command(game, "press 导出当前配置") + TestGame.command(game, "screen");
        // Only custom_ files count, so presets left by the import test don't break the count of
        // one.
        List<Path> custom = files().stream().filter(p -> p.getFileName().toString().startsWith("custom_")).toList();
        assertEquals(1, custom.size(), custom.toString());
        String name = custom.get(0).getFileName().toString().replace(".json", "");
        long seconds = Long.parseLong(name.substring("custom_".length()));
        assertTrue(seconds >= now && seconds <= now + 5, name);
        // The trailing newline makes the check match the whole list row, not a longer name that
        // starts with it.
        assertTrue(out.contains("[text] " + name + "\n"), out);
        int max = IxteVanConfig.INSTANCE.maxStrength;
        assertTrue(Files.readString(custom.get(0)).contains("\"maxStrength\": " + max));

        TestGame.command(game, SELECT_FIRST);
        TestGame.command(game, "press 删除选中");
        assertFalse(Files.exists(custom.get(0)));
        assertFalse(TestGame.command(game, "screen").contains("[text] " + name + "\n"));
    }

    @Test
    void importPutsTheSelectedPresetIntoTheConfigScreenAndSaveKeepsIt() throws Exception {
        // Empties the folder first, so nothing is selected and the import press must refuse with a
        // chat message.
        for (Path p : Files.exists(DIR) ? files() : List.<Path>of()) Files.delete(p);
        openList("导入预设");
        assertTrue(TestGame.command(game, "press 导入选中预设").contains("[chat] [DGLab] 请先选择一个预设"));

        // 刷新列表读出新放入的文件，跳过无效的
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("broken.json"), "not json{");
        Files.writeString(DIR.resolve("mine.json"), "{\"maxStrength\": 60, \"fireStrengthA\": 33}");
        TestGame.command(game, "press 刷新列表");
        String out = TestGame.command(game, "screen");
        assertTrue(out.contains("[text] mine\n") && !out.contains("broken"), out);

        // Output length before the press, so the wait only looks at an '[open]' line printed after
        // it; await allows two seconds.
        int from = TestGame.output().length();
        TestGame.command(game, "press 打开预设文件夹");
        TestGame.await("folder opened", 2000,
                () -> TestGame.output().substring(from).contains("[open] " + DIR.toAbsolutePath()));

        TestGame.command(game, SELECT_FIRST);
        out = TestGame.command(game, "press 导入选中预设") + TestGame.command(game, "screen");
        // Importing opens the YACL config screen showing the preset's 60. Nothing is written until
        // Save, after which both preset fields are in the config file.
        assertInstanceOf(YACLScreen.class, game.minecraft().gui.screen());
        assertTrue(out.contains("[text] 最大强度限制\n[text] 60\n"), out);
        TestGame.command(game, "press 保存");
        String json = TestGame.read("config/ixtevan.json");
        assertTrue(json.contains("\"maxStrength\": 60") && json.contains("\"fireStrengthA\": 33"), json);
    }
}
