/*
 * Lists the preset files returned by StrengthPreset.loadPresetFiles. In import mode it applies the
 * chosen preset to the config; otherwise it exports the current config as a new file and deletes
 * chosen ones. init, extractRenderState and mouseClicked each recompute the same list geometry
 * from getMaxVisible, so drawn rows, buttons and click hit-tests line up. selectedIdx and
 * scrollOffset are shared state that refreshList resets, and every action that changes files calls
 * refreshList afterwards. Status text goes both to a footer shown for five seconds and to the
 * player's chat.
 */
package com.ixtevan.screen;

import com.ixtevan.IxteVanClient;
import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.config.StrengthPreset;
import com.mojang.blaze3d.Blaze3D;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * 强度预设列表与选择屏幕
 * <p>
 * 从 ixtevan-presets/ 文件夹扫描预设文件，列出并支持选择导入、删除。
 * UI 采用居中布局，支持滚动浏览。
 */
public class PresetListScreen extends Screen {

    /**
     * Screen that onClose returns to, whether closed by the back button, Esc or a finished import.
     */
    private final Screen parent;
    /**
     * Chooses the title, the hint line, the empty-list text and which button group init builds.
     */
    private final boolean importMode;

    /** 预设列表数据 */
    private List<PresetEntry> entries = new ArrayList<>();
    /**
     * -1 means nothing is selected; import and delete range-check it before use, because
     * refreshList resets it.
     */
    private int selectedIdx = -1;
    /**
     * Index of the first drawn entry; mouseScrolled keeps it between 0 and entries.size() minus
     * the visible row count.
     */
    private int scrollOffset = 0;
    /**
     * Footer text, drawn while less than 5000 ms have passed since statusTime.
     */
    private String statusMsg = "";
    private long statusTime = 0;

    // UI 常量
    private static final int ENTRY_H = 22;
    /**
     * Width of the scrollbar drawn 3 px to the right of the list.
     */
    private static final int SCROLLBAR_W = 6;

    /** 单条预设数据 */
    private static class PresetEntry {
        /**
         * Carries a colour-code prefix; fileName holds the bare name that deleteSelected turns
         * into "<name>.json".
         */
        String displayName;
        String fileName;   // 不含扩展名
        StrengthPreset preset;
        /**
         * Entries with this set are refused by deleteSelected.
         */
        boolean isBuiltIn;

        PresetEntry(String displayName, String fileName, StrengthPreset preset, boolean isBuiltIn) {
            this.displayName = displayName;
            this.fileName = fileName;
            this.preset = preset;
            this.isBuiltIn = isBuiltIn;
        }
    }

    public PresetListScreen(Screen parent, boolean importMode) {
        // The title text follows the mode, matching the heading drawn in extractRenderState.
        super(Component.literal(importMode ? "导入预设" : "导出预设"));
        this.parent = parent;
        this.importMode = importMode;
    }

    /** 计算当前可用的最大可见条目数 */
    private int getMaxVisible() {
        int listY = 36;
        // The 100 px reserved below the list leaves room for the button rows and the status line.
        // Rows are then clamped to 3..8: height 300 gives (300-36-100)/22 = 7, height 200 gives 2
        // and is raised to 3, and height 500 gives 16 and is cut to 8.
        return Math.max(3, Math.min(8, (this.height - listY - 100) / ENTRY_H));
    }

    @Override
    protected void init() {
        super.init();
        // Runs before layout; because init runs again on resize, resizing also clears the
        // selection and scroll position.
        refreshList();

        int centerX = this.width / 2;
        int listX = centerX - 110;
        int listW = 220;
        int listY = 36;
        
        int maxVis = getMaxVisible();
        int listH = maxVis * ENTRY_H;
        // Buttons start 8 px below the list, and each row adds 25 (20 px button plus gap); with 7
        // visible rows, listH is 154 and the first row sits at y 198.
        int btnY = listY + listH + 8;

        if (importMode) {
            // 导入模式按钮组
            this.addRenderableWidget(Button.builder(
                Component.literal("导入选中预设"), btn -> importSelected())
                .bounds(listX, btnY, listW, 20).build());
            btnY += 25;
            this.addRenderableWidget(Button.builder(
                Component.literal("打开预设文件夹"), btn -> openPresetFolder())
                .bounds(listX, btnY, 105, 20).build());
            this.addRenderableWidget(Button.builder(
                Component.literal("刷新列表"), btn -> refreshList())
                .bounds(listX + 115, btnY, 105, 20).build());
            btnY += 25;
            // An x offset of 55 with width 110 centres the back button inside the 220 px list
            // width.
            this.addRenderableWidget(Button.builder(
                Component.literal("返回"), btn -> onClose())
                .bounds(listX + 55, btnY, 110, 20).build());
        } else {
            // 导出模式按钮组
            this.addRenderableWidget(Button.builder(
                Component.literal("导出当前配置"), btn -> exportCurrent())
                .bounds(listX, btnY, 105, 20).build());
            this.addRenderableWidget(Button.builder(
                Component.literal("打开预设文件夹"), btn -> openPresetFolder())
                .bounds(listX + 115, btnY, 105, 20).build());
            btnY += 25;
            this.addRenderableWidget(Button.builder(
                Component.literal("删除选中"), btn -> deleteSelected())
                .bounds(listX, btnY, 105, 20).build());
            this.addRenderableWidget(Button.builder(
                Component.literal("刷新列表"), btn -> refreshList())
                .bounds(listX + 115, btnY, 105, 20).build());
            btnY += 25;
            this.addRenderableWidget(Button.builder(
                Component.literal("返回"), btn -> onClose())
                .bounds(listX + 55, btnY, 110, 20).build());
        }
    }

    /** 刷新预设列表 */
    private void refreshList() {
        // Selection and scroll are reset because indices into the old list could point at
        // different or missing entries.
        entries.clear();
        selectedIdx = -1;
        scrollOffset = 0;

        // 从 ixtevan-presets/ 文件夹加载预设文件
        for (StrengthPreset p : StrengthPreset.loadPresetFiles()) {
            // The preset name serves as both the shown label, prefixed with white, and the file
            // name.
            entries.add(new PresetEntry("§f" + p.name, p.name, p, false));
        }
    }

    /** 设置状态消息 */
    private void setStatus(String msg) {
        this.statusMsg = msg;
        this.statusTime = System.currentTimeMillis();
        // The same text also goes to chat when a player exists.
        chatMsg(msg);
    }

    // ═══════════════════════════════════════════════════════════════
    //  导入逻辑
    // ═══════════════════════════════════════════════════════════════

    private void importSelected() {
        // Guards against no selection or a stale index.
        if (selectedIdx < 0 || selectedIdx >= entries.size()) {
            setStatus("§c请先选择一个预设");
            return;
        }
        // applyImportedPreset is tried first; if it returns false, the preset is written through
        // applyToConfig instead.
        PresetEntry entry = entries.get(selectedIdx);
        StrengthPreset preset = entry.preset;

        // 使用统一的配置导入方法
        if (IxteVanConfig.applyImportedPreset(preset)) {
            setStatus("§a预设已导入！配置已同步更新");
        } else {
            // 统一导入失败时直接应用到配置
            preset.applyToConfig();
            // On the fallback path the message asks the user to reopen the mod config to see the
            // values.
            setStatus("§a预设已导入！请重新打开模组配置查看");
        }
        // The screen closes on both success paths, returning to the parent.
        onClose();
    }

    // ═══════════════════════════════════════════════════════════════
    //  导出逻辑
    // ═══════════════════════════════════════════════════════════════

    private void exportCurrent() {
        try {
            var cfg = IxteVanConfig.INSTANCE;
            // 使用当前配置创建预设并保存为文件
            StrengthPreset preset = StrengthPreset.createFromConfig(
                "custom_" + (System.currentTimeMillis() / 1000L), cfg.maxStrength);
            StrengthPreset.savePresetFile(preset);
            setStatus("§a当前配置已导出到 config/ixtevan-presets/");
            // Refreshes so the new file appears, which also drops the current selection.
            refreshList();
            // 自动打开文件夹
            openPresetFolder();
        } catch (Exception e) {
            // Any exception from building or saving ends up here and is shown with its message and
            // logged.
            setStatus("§c导出失败: " + e.getMessage());
            IxteVanClient.getLogger().error("Export preset failed", e);
        }
    }

    private void deleteSelected() {
        // Returns quietly without a status message, unlike importSelected.
        if (selectedIdx < 0 || selectedIdx >= entries.size()) return;
        PresetEntry entry = entries.get(selectedIdx);
        
        if (entry.isBuiltIn) {
            setStatus("§c内置预设不可删除");
            return;
        }

        // 从文件系统删除
        try {
            Path dir = StrengthPreset.getPresetDir();
            Path file = dir.resolve(entry.fileName + ".json");
            // A file that no longer exists produces no message, but the list is still refreshed
            // below.
            if (Files.exists(file)) {
                Files.delete(file);
                setStatus("§a已删除: " + entry.fileName);
            }
        } catch (Exception e) {
            setStatus("§c删除失败");
        }
        // Refreshes even after a failure, so the list matches what is on disk.
        refreshList();
    }

    private void openPresetFolder() {
        try {
            Path dir = StrengthPreset.getPresetDir();
            // Creating the folder first means there is something to open even before any export.
            Files.createDirectories(dir);
            // 在后台守护线程中打开文件夹
            Thread opener = new Thread(() -> {
                try {
                    // Windows is detected from os.name and gets explorer.exe directly; other
                    // systems use Blaze3D.openPath.
                    String os = System.getProperty("os.name", "").toLowerCase();
                    if (os.contains("win")) {
                        new ProcessBuilder("explorer.exe", dir.toFile().getAbsolutePath()).start();
                    } else {
                        Blaze3D.openPath(dir);
                    }
                } catch (Exception e2) {
                    IxteVanClient.getLogger().error("Failed to open preset folder", e2);
                }
            }, "ixtevan-open-preset-folder");
            // The opener runs on a daemon thread off the render thread, so starting an external
            // program neither stalls the UI nor keeps the JVM alive.
            opener.setDaemon(true);
            opener.start();
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to open preset folder", e);
        }
    }

    private void chatMsg(String msg) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // With no player, for example outside a world, only the footer shows the message.
            if (mc != null && mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("§7[DGLab] " + msg));
            }
        } catch (Exception ignored) {}
    }

    // ═══════════════════════════════════════════════════════════════
    //  渲染
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // super is called first, and the text and list fills below are drawn after it.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int listX = centerX - 110;
        int listW = 220;
        int listY = 36;
        
        int maxVis = getMaxVisible();
        int listH = maxVis * ENTRY_H;

        // 标题
        String title = importMode ? "§f§l导入预设" : "§f§l导出预设";
        g.centeredText(this.font, title, centerX, 8, 0xFFFFFFFF);

        // 说明文字
        if (importMode) {
            g.centeredText(this.font, "§7选择预设文件后点击「导入选中预设」", centerX, 22, 0xFFAAAAAA);
        } else {
            g.centeredText(this.font, "§7管理已导出的预设文件", centerX, 22, 0xFFAAAAAA);
        }

        // 列表边框
        g.fill(listX - 2, listY - 2, listX + listW + 2, listY + listH + 2, 0xFF444444);
        g.fill(listX, listY, listX + listW, listY + listH, 0xFF1A1A1A);

        // 列表条目
        int visibleCount = Math.min(entries.size() - scrollOffset, maxVis);
        for (int i = 0; i < visibleCount; i++) {
            int idx = i + scrollOffset;
            int entryY = listY + i * ENTRY_H;
            PresetEntry entry = entries.get(idx);

            // Both bounds are inclusive, so the shared boundary pixel counts for two rows; the
            // selected fill takes precedence over hover.
            boolean hovered = mouseX >= listX && mouseX <= listX + listW
                    && mouseY >= entryY && mouseY <= entryY + ENTRY_H;
            boolean selected = (idx == selectedIdx);

            if (selected) {
                g.fill(listX, entryY, listX + listW, entryY + ENTRY_H, 0xFF336699);
            } else if (hovered) {
                g.fill(listX, entryY, listX + listW, entryY + ENTRY_H, 0xFF333333);
            }

            // 底部分隔线
            g.fill(listX, entryY + ENTRY_H - 1, listX + listW, entryY + ENTRY_H, 0xFF333333);

            // 名称
            String name = entry.displayName;
            g.text(this.font, name, listX + 6, entryY + 6, 0xFFFFFFFF, false);

            // 详情
            String info = "§8上限" + entry.preset.maxStrength;
            // Right-aligns the maximum-strength label 6 px from the list's right edge.
            int infoW = this.font.width(info);
            g.text(this.font, info, listX + listW - infoW - 6, entryY + 6, 0xFF888888, false);
        }

        // 空状态提示
        if (entries.isEmpty()) {
            String emptyMsg = importMode ? "§7无可导入的预设文件" : "§7无预设文件";
            g.centeredText(this.font, emptyMsg, centerX, listY + listH / 2 - 4, 0xFF888888);
        }

        // 滚动条
        if (entries.size() > maxVis) {
            int scrollbarX = listX + listW + 3;
            int scrollbarH = listH;
            // The thumb is proportional with a 12 px minimum. With 20 entries and 8 rows, listH is
            // 176, the thumb is 176*8/20 = 70 and maxScroll is 12. At offset 6 the thumb sits
            // 106*6/12 = 53 px down.
            int thumbH = Math.max(12, scrollbarH * maxVis / entries.size());
            int maxScroll = entries.size() - maxVis;
            int thumbY = listY + (maxScroll > 0 ? (scrollbarH - thumbH) * scrollOffset / maxScroll : 0);
            g.fill(scrollbarX, listY, scrollbarX + SCROLLBAR_W, listY + scrollbarH, 0xFF333333);
            g.fill(scrollbarX, thumbY, scrollbarX + SCROLLBAR_W, thumbY + thumbH, 0xFF888888);
        }

        // 状态栏消息
        if (!statusMsg.isEmpty() && System.currentTimeMillis() - statusTime < 5000) {
            // The footer message disappears on its own after five seconds without being cleared.
            g.centeredText(this.font, statusMsg, centerX, this.height - 14, 0xFFFFFFFF);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  交互
    // ═══════════════════════════════════════════════════════════════

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // Only the left button selects; every click is still passed to super so the buttons
        // receive it.
        if (event.button() == 0) { // 左键点击
            int centerX = this.width / 2;
            int listX = centerX - 110;
            int listW = 220;
            int listY = 36;
            
            int maxVis = getMaxVisible();

            // The hit area covers all visible rows even when fewer entries exist; the index check
            // below ignores empty rows. For example, relY 50 maps to row 2 plus scrollOffset.
            if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + maxVis * ENTRY_H) {
                int relY = (int) (my - listY);
                int idx = relY / ENTRY_H + scrollOffset;
                if (idx >= 0 && idx < entries.size()) {
                    selectedIdx = idx;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int maxVis = getMaxVisible();
        // Scrolling down (negative deltaY) moves one entry per event regardless of the delta's
        // size, and stops once the last entry is visible.
        if (deltaY < 0 && scrollOffset + maxVis < entries.size()) {
            scrollOffset++;
        } else if (deltaY > 0 && scrollOffset > 0) {
            scrollOffset--;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Goes through CompatHelper to switch screens; this runs for Esc as well, since
        // shouldCloseOnEsc returns true.
        CompatHelper.setScreen(Minecraft.getInstance(), parent);
    }
}
