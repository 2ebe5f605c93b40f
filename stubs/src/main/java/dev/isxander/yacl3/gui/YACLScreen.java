// Stand-in for YACL's YACLScreen: the config screen that YetAnotherConfigLib.generateScreen gives.
// A tab button per category (the open one inactive); the open category's rows, a page at a time:
// group names as headings, one row per option (name, pending value, and the controller's buttons:
// "-"/"+" for a slider, "<"/">" for an enum, "切换" for a tick box; inactive while the option is not
// available), and a button per button option that runs its action. "上一页"/"下一页" (or the mouse
// wheel) turn the pages. "保存" applies each changed pending value through its binding, then runs the
// save action, and stays open; "取消" (or ESC) goes back to the parent screen, dropping pending values.
package dev.isxander.yacl3.gui;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class YACLScreen extends Screen {
    private static final int TAB_Y = 16;
    private static final int TOP = 38;
    private static final int ROW_H = 18;
    private static final int BAR_H = 22;
    private static final int NAME_X = 14;
    private static final int VALUE_X = 120;
    private static final int VALUE_BUTTON_W = 24;

    private final YetAnotherConfigLib config;
    private final Screen parent;
    private int category = 0;
    private int page = 0;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    @Override
    protected void init() {
        List<ConfigCategory> categories = config.categories();
        int tabW = (width - 20) / categories.size();
        for (int i = 0; i < categories.size(); i++) {
            int index = i;
            Button tab = addRenderableWidget(Button.builder(categories.get(i).name(), b -> {
                category = index;
                page = 0;
                refresh();
            }).bounds(10 + i * tabW, TAB_Y, tabW - 2, 18).build());
            tab.active = i != category;
        }

        int pages = pageCount();
        page = Math.max(0, Math.min(page, pages - 1));
        int y = TOP;
        for (Object row : pageRows()) {
            if (row instanceof Option<?> option) {
                addValueButtons(option, y);
            } else if (row instanceof ButtonOption button) {
                addRenderableWidget(Button.builder(button.name(), b -> button.action().accept(this, button))
                        .bounds(NAME_X, y + 1, 200, ROW_H - 2).build());
            }
            y += ROW_H;
        }

        int barY = height - BAR_H + 2;
        Button previous = addRenderableWidget(Button.builder(Component.literal("上一页"), b -> turnPage(-1))
                .bounds(10, barY, 50, 18).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal("下一页"), b -> turnPage(1))
                .bounds(110, barY, 50, 18).build());
        next.active = page < pages - 1;
        addRenderableWidget(Button.builder(Component.literal("保存"), b -> save())
                .bounds(width - 174, barY, 80, 18).build());
        addRenderableWidget(Button.builder(Component.literal("取消"), b -> onClose())
                .bounds(width - 90, barY, 80, 18).build());
    }

    private <T> void addValueButtons(Option<T> option, int y) {
        List<Controller.ValueButton<T>> buttons = option.controller().buttons();
        int x = width - 10 - buttons.size() * (VALUE_BUTTON_W + 2) + 2;
        for (Controller.ValueButton<T> valueButton : buttons) {
            Button button = addRenderableWidget(Button.builder(Component.literal(valueButton.label()), b -> {
                option.requestSet(valueButton.change().apply(option.pendingValue()));
                // the listeners may have changed what is available
                refresh();
            }).bounds(x, y + 1, VALUE_BUTTON_W, ROW_H - 2).build());
            button.active = option.available();
            x += VALUE_BUTTON_W + 2;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.centeredText(font, title, width / 2, 4, 0xFFFFFFFF);
        int y = TOP;
        for (Object row : pageRows()) {
            if (row instanceof Component heading) {
                g.text(font, heading, 10, y + 5, 0xFFFFFFFF, true);
            } else if (row instanceof Option<?> option) {
                drawOption(g, option, y);
            }
            y += ROW_H;
        }
        g.centeredText(font, "第 " + (page + 1) + "/" + pageCount() + " 页", 85, height - BAR_H + 7, 0xFFAAAAAA);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private <T> void drawOption(GuiGraphicsExtractor g, Option<T> option, int y) {
        int color = option.available() ? 0xFFFFFFFF : 0xFF808080;
        g.text(font, option.name(), NAME_X, y + 5, color, true);
        g.text(font, option.controller().formatValue(option.pendingValue()), VALUE_X, y + 5, color, true);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY == 0) return false;
        turnPage(deltaY < 0 ? 1 : -1);
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void save() {
        for (ConfigCategory c : config.categories()) {
            for (Option<?> option : c.options()) option.applyValue();
        }
        config.saveFunction().run();
    }

    private void turnPage(int delta) {
        page = Math.max(0, Math.min(pageCount() - 1, page + delta));
        refresh();
    }

    private void refresh() {
        init(minecraft, width, height);
    }

    /** The open category's rows: a group's name (a Component), then its options; options and buttons. */
    private List<Object> rows() {
        List<Object> rows = new ArrayList<>();
        for (Object entry : config.categories().get(category).entries()) {
            if (entry instanceof OptionGroup group) {
                rows.add(group.name());
                rows.addAll(group.options());
            } else {
                rows.add(entry);
            }
        }
        return rows;
    }

    private int rowsPerPage() {
        return (height - BAR_H - TOP) / ROW_H;
    }

    private int pageCount() {
        return Math.max(1, (rows().size() + rowsPerPage() - 1) / rowsPerPage());
    }

    /**
     * These fixed pages of rows, with small -/+ or </> buttons per option, stand in for YACL's
     * scrolling option list, where every option gets its own widget such as a slider or a cycling
     * button.
     */
    private List<Object> pageRows() {
        List<Object> rows = rows();
        int from = Math.min(rows.size(), page * rowsPerPage());
        return rows.subList(from, Math.min(rows.size(), from + rowsPerPage()));
    }
}
