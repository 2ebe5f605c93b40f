/*
 * Builds a client screen for configuring damage forwarding: it shows the forwarding chain diagram,
 * the current mode and status, a filterable and scrollable list of online players, and two rows of
 * action buttons. computeLayout reads LinkClientState to split chain edges into rows, and the
 * extra height those rows need shifts every Y position below the diagram; it runs in init and
 * again on every render frame. Buttons send requests through MultiplayerClientNet and report the
 * outcome only as local chat messages. On each tick the screen compares a mode-and-edges signature
 * with the one recorded at the end of init and rebuilds its widgets when they differ. The filter,
 * scroll offset and selected UUID are plain fields, so they survive those rebuilds.
 */
package com.ixtevan.screen;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.multiplayer.LinkClientState;
import com.ixtevan.multiplayer.MultiplayerClientNet;
import com.ixtevan.network.ModPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * 联机配置界面：
 *
 * - 链式模式下顶部显示「伤害转发链」图（伤害从谁流向谁，自己以亮色标出）；
 * - 主按钮随模式切换语义：链式 = 设置/解除转发目标，随机 = 邀请/退出随机池；
 *   另留「解除被控制」「无硬件参与」「预设同步」等项；
 * - 主按钮作用于当前选中的玩家；
 * - 选人列表支持「滚轮滚动 + 搜索框(首字母/前缀过滤)」；
 * - 「预设同步」请求全局预设同步（需 OP，10 秒一次）。
 * 模式或链状态变化时自动重建界面（保留选中与搜索词）。
 */
public class LinkConfigScreen extends Screen {

    private final Screen parent;
    /**
     * Set at the end of init and compared in tick. stateSignature always returns at least the mode
     * text, so it never equals this empty start value.
     */
    private String lastSig = ""; // 上次重建时的「模式/链状态」指纹
    /**
     * Top-left corner of the centred content block. computeLayout recomputes it on every init and
     * render, so all Y accessors follow the current size and chain height.
     */
    private int left, top;

    private static final int BLOCK_W = 380;
    private static final int MAX_ROWS = 8;
    private static final int LIST_ROW_H = 11;

    /** 链式图按行拆分后的节点序列。 */
    private List<List<UUID>> chainRows = new ArrayList<>();

    // 在线玩家搜索框 + 当前过滤词 + 滚动偏移
    private EditBox searchBox;
    private String filter = "";
    private int scrollOffset = 0;
    private static final int LIST_TOP_OFFSET = 124; // 在线玩家列表顶部相对 top 的偏移
    private static final int LIST_BOTTOM_FIXED = 48; // 列表底部到底部按钮的固定预留
    private static final int VERTICAL_MARGIN = 14;

    public LinkConfigScreen(Screen parent) {
        super(Component.literal("联机设置"));
        this.parent = parent;
    }

    /** 列表可见行数（3～MAX_ROWS），链式图行数越多可见行越少。 */
    private int visibleRows() {
        // The cap and floor bound the result to 3–8 rows. Example: height 300 and extraTop 0 give
        // avail 114, so 114/11 = 10, capped to 8. Height 200 and extraTop 40 give -26, which
        // rounds to -2 and is raised to 3. extraTop must already be current when this is called.
        int avail = this.height - 186 - extraTop;
        return Math.max(3, Math.min(MAX_ROWS, avail / LIST_ROW_H));
    }

    // ---- 链式图行高 / 行距及其带来的额外下移量 ----
    private static final int ROW_H = 18;
    private static final int ROW_STEP = 20;
    private int extraTop;

    /** 按链式图行数算出额外下移量，再求出整块内容的左上角。 */
    private void computeLayout() {
        if (LinkClientState.get().getLinkMode() == ModPayloads.LinkMode.CHAIN) {
            chainRows = decomposeChains();
        } else {
            chainRows = new ArrayList<>();
        }
        int drawn = Math.min(chainRows.size(), MAX_CHAIN_ROWS);
        boolean overflow = chainRows.size() > MAX_CHAIN_ROWS;
        // Each chain row past the first, plus one line for the overflow notice, pushes content
        // down by ROW_STEP. Example: 2 rows give 20; 4 rows draw 3 plus a notice, giving
        // (3+1-1)*20 = 60; 0 rows give max(0,-1) = 0.
        this.extraTop = Math.max(0, drawn + (overflow ? 1 : 0) - 1) * ROW_STEP;
        this.left = (this.width - BLOCK_W) / 2;
        int blockH = LIST_TOP_OFFSET + visibleRows() * LIST_ROW_H + LIST_BOTTOM_FIXED + extraTop;
        // The top is kept at least 2 pixels from the screen top. If the block is taller than the
        // screen, it starts near the top and can run past the bottom.
        this.top = Math.max(2, (this.height - blockH) / 2);
    }

    /**
     * Every row below the diagram adds extraTop, so a taller chain diagram moves the mode text,
     * search box, list and buttons down together.
     */
    private int modeY() { return top + 54 + extraTop; }
    private int modeDescY() { return top + 65 + extraTop; }
    private int statusY() { return top + 78 + extraTop; }
    private int searchBoxY() { return top + 92 + extraTop; }
    private int listHeaderY() { return top + 112 + extraTop; }
    private int listTop() { return top + LIST_TOP_OFFSET + extraTop; }
    /**
     * The buttons sit just under the last visible list row, so fewer visible rows pull them up.
     */
    private int buttonsY() { return listTop() + visibleRows() * LIST_ROW_H + 6; }
    private int buttonsY2() { return buttonsY() + 22; }

    @Override
    protected void init() {
        super.init();
        // Must run before any widget is built, because every widget's bounds come from left, top
        // and extraTop.
        computeLayout();
        LinkClientState st = LinkClientState.get();

        // 模式切换：置于右上角。
        addRenderableWidget(Button.builder(Component.literal("切换模式"), b -> {
            toggleMode();
        }).bounds(left + BLOCK_W - 100, modeY() - 4, 100, 18).build());

        // 搜索框：过滤在线玩家名（首字母/前缀）。
        this.searchBox = new EditBox(this.font, left, searchBoxY(), 240, 18, Component.literal("搜索玩家"));
        this.searchBox.setHint(Component.literal("输入首字母/前缀过滤，如 1 / abc"));
        this.searchBox.setMaxLength(32);
        // The filter is trimmed, so whitespace-only input shows every player. Each edit resets
        // scrolling to the top of the new result.
        this.searchBox.setResponder(s -> {
            filter = (s == null) ? "" : s.trim();
            scrollOffset = 0;
        });
        // Puts back the filter kept on the field, so a rebuild does not clear what the user typed.
        this.searchBox.setValue(filter);
        this.searchBox.setCursorPosition(filter.length());
        addRenderableWidget(this.searchBox);

        // 统一「主按钮」：模式下语义不同（链式=转发目标，随机=邀请随机参与）。
        int gap = 8;
        // Three equal columns with two gaps: (380 - 16) / 3 = 121, placed at left, left+129 and
        // left+258.
        int bw = (BLOCK_W - 2 * gap) / 3;
        int by = buttonsY();
        int by2 = buttonsY2();
        // The mode is read only here. A later mode change alters the signature, which makes tick
        // rebuild with the other button set.
        boolean randomMode = st.getLinkMode() == ModPayloads.LinkMode.RANDOM;

        if (randomMode) {
            addRenderableWidget(Button.builder(Component.literal("邀请随机参与"), b -> onPrimaryAction())
                    .bounds(left, by, bw, 20).build());
            addRenderableWidget(Button.builder(Component.literal("退出随机池"), b -> onLeaveRandomPool())
                    .bounds(left + bw + gap, by, bw, 20).build());
            // Fills the third slot so both modes keep the same three-column layout.
            Button breakIncoming = Button.builder(Component.literal("解除被控制"),
                    b -> sendChat("§e仅链式定向模式支持「解除被控制」。"))
                    .bounds(left + 2 * (bw + gap), by, bw, 20).build();
            breakIncoming.active = false; // 随机模式此按钮无意义，切换到链式后可用
            addRenderableWidget(breakIncoming);
        } else {
            addRenderableWidget(Button.builder(Component.literal("设置转发目标"), b -> onPrimaryAction())
                    .bounds(left, by, bw, 20).build());
            addRenderableWidget(Button.builder(Component.literal("解除转发目标"), b -> {
                // The linked state is checked when the button is clicked. A break request is sent
                // only when a target exists; otherwise the user just gets a chat notice.
                if (st.isLinked()) {
                    MultiplayerClientNet.sendBreakLink();
                    sendChat("§7已请求解除转发目标。");
                } else sendChat("§e当前未设置转发目标。");
            }).bounds(left + bw + gap, by, bw, 20).build());
            addRenderableWidget(Button.builder(Component.literal("解除被控制"), b -> {
                if (st.hasUp()) {
                    MultiplayerClientNet.sendBreakIncoming();
                    sendChat("§7已请求解除他人对你的控制。");
                } else sendChat("§e当前没有玩家控制你。");
            }).bounds(left + 2 * (bw + gap), by, bw, 20).build());
        }

        // 第二排：无硬件参与 + 预设同步 + 返回。
        addRenderableWidget(Button.builder(noHardwareLabel(), b -> {
            IxteVanConfig cfg = IxteVanConfig.INSTANCE;
            cfg.allowNoHardwareControl = !cfg.allowNoHardwareControl;
            IxteVanConfig.save();
            sendChat(cfg.allowNoHardwareControl ? "§a已允许无硬件玩家参与。" : "§e已禁止无硬件玩家参与，未连接硬件的链路将自动断开。");
            // Needed because the button label is computed once at init, and this toggle does not
            // change the state signature that tick watches.
            rebuild();
        }).bounds(left, by2, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("预设同步"), b -> {
            MultiplayerClientNet.sendSyncPreset();
            sendChat("§7已请求全局预设同步（需 OP，10 秒一次）。");
        }).bounds(left + bw + gap, by2, bw, 20).build());

        addRenderableWidget(Button.builder(Component.literal("返回"), b -> onClose())
                .bounds(left + 2 * (bw + gap), by2, bw, 20).build());

        lastSig = stateSignature();
    }

    private Component noHardwareLabel() {
        boolean on = IxteVanConfig.INSTANCE.allowNoHardwareControl;
        return Component.literal("无硬件参与：" + (on ? "开" : "关"));
    }

    // ---- 模式切换 / 主按钮：作用于当前选中玩家 ----

    private void toggleMode() {
        ModPayloads.LinkMode cur = LinkClientState.get().getLinkMode();
        // Any mode other than RANDOM, including CHAIN, switches to RANDOM.
        ModPayloads.LinkMode next = (cur == ModPayloads.LinkMode.RANDOM) ? ModPayloads.LinkMode.CHAIN : ModPayloads.LinkMode.RANDOM;
        IxteVanConfig.INSTANCE.linkMode = next;
        IxteVanConfig.save();
        // The local state is updated before the rebuild, so the screen shows the new mode at once.
        // The rebuild also refreshes lastSig, so tick does not rebuild a second time.
        LinkClientState.get().setLinkMode(next);
        MultiplayerClientNet.sendMode();
        sendChat("§a已切换为「" + next + "」模式。");
        rebuild();
    }

    /** 主按钮：链式=设置/覆盖转发目标；随机=邀请当前选中玩家加入随机池。 */
    private void onPrimaryAction() {
        LinkClientState st = LinkClientState.get();
        // If nothing matching is selected, this falls back to the first filtered player, so the
        // button works without a click.
        ModPayloads.OnlinePlayerEntry sel = resolvedSelected();
        if (sel == null) { sendChat("§e没有可选择的玩家（请调整搜索词或等待玩家在线）。"); return; }

        if (st.getLinkMode() == ModPayloads.LinkMode.RANDOM) {
            // Random mode sends an invite only if the player is not already in the pool, passing
            // true as the request flag; chain mode passes false.
            if (st.isInRandomPool(sel.uuid())) sendChat("§e" + sel.name() + " 已在随机转发池中。");
            else { MultiplayerClientNet.sendRequestLink(sel.uuid(), true); sendChat("§7已向 " + sel.name() + " 发送随机参与邀请，等待对方确认……"); }
            return;
        }
        // Only the current partner is skipped. Choosing anyone else while linked sends a new
        // request.
        if (st.isLinked() && sel.uuid().equals(st.getPartnerUuid())) {
            sendChat("§e" + sel.name() + " 已是你的转发目标。");
        } else {
            MultiplayerClientNet.sendRequestLink(sel.uuid(), false);
            sendChat("§7已向 " + sel.name() + " 发送请求，等待对方确认……");
        }
    }

    private void onLeaveRandomPool() {
        if (LinkClientState.get().isSelfInRandomPool()) {
            MultiplayerClientNet.sendLeaveRandomPool();
            sendChat("§7已请求退出随机转发池。");
        } else sendChat("§e你当前不在随机转发池中。");
    }

    // ---- 过滤 / 选择 ----

    /** 按首字母/前缀（忽略大小写）过滤在线玩家。 */
    private List<ModPayloads.OnlinePlayerEntry> filteredPlayers() {
        List<ModPayloads.OnlinePlayerEntry> all = LinkClientState.get().getPlayers();
        // An empty filter returns the state's list itself rather than a filtered copy.
        if (filter == null || filter.isEmpty()) return all;
        String f = filter.toLowerCase(Locale.ROOT);
        List<ModPayloads.OnlinePlayerEntry> out = new ArrayList<>();
        for (ModPayloads.OnlinePlayerEntry e : all) {
            // Entries with a null name never match. Example: filter "Ab" becomes "ab", which
            // matches "abc" and "ABx" but not "xab".
            if (e.name() != null && e.name().toLowerCase(Locale.ROOT).startsWith(f)) out.add(e);
        }
        return out;
    }

    /** 主按钮作用目标：先用已选中的（若仍在过滤结果里），否则默认用第一条。 */
    private ModPayloads.OnlinePlayerEntry resolvedSelected() {
        List<ModPayloads.OnlinePlayerEntry> list = filteredPlayers();
        if (list.isEmpty()) return null;
        // The selection is kept by UUID. If the filter hides it, the first visible entry is used
        // while selectedUuid is left unchanged, so clearing the filter brings the selection back.
        if (selectedUuid != null) {
            for (ModPayloads.OnlinePlayerEntry e : list) if (selectedUuid.equals(e.uuid())) return e;
        }
        return list.get(0);
    }

    private UUID selectedUuid;

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            double mx = event.x(), my = event.y();
            List<ModPayloads.OnlinePlayerEntry> list = filteredPlayers();
            // Example: 10 matches, offset 4 and 8 visible rows give 6 shown rows. If the list has
            // shrunk below the offset, the count is negative and no row is hit.
            int shown = Math.min(list.size() - scrollOffset, visibleRows());
            for (int i = 0; i < shown; i++) {
                int rowY = listTop() + i * LIST_ROW_H;
                // Row bounds are inclusive, so a point on the border between two rows selects the
                // upper one, because the loop checks rows from the top.
                if (mx >= left && mx <= left + BLOCK_W && my >= rowY && my <= rowY + LIST_ROW_H) {
                    selectedUuid = list.get(scrollOffset + i).uuid();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        List<ModPayloads.OnlinePlayerEntry> list = filteredPlayers();
        int maxScroll = Math.max(0, list.size() - visibleRows());
        // Each wheel event moves the list by exactly one row whatever its size; a negative deltaY
        // scrolls down. The offset stays within 0..maxScroll.
        if (deltaY < 0 && scrollOffset < maxScroll) scrollOffset++;
        else if (deltaY > 0 && scrollOffset > 0) scrollOffset--;
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    // ---- 状态刷新：模式/链状态变化时整屏重建（保留选中/搜索词）----

    private void rebuild() { clearWidgets(); init(); }

    @Override
    public void tick() {
        super.tick();
        // 仅模式/链 edge 变化时重建；玩家列表每帧直接读取，无需重建。
        if (!stateSignature().equals(lastSig)) { rebuild(); }
    }

    // ---- 指纹（模式/链，用于触发重建）----

    private String stateSignature() {
        // Example signature: "CHAIN|a>b|b>c". Edge order is part of the string, so reordered edges
        // also trigger a rebuild.
        StringBuilder sb = new StringBuilder(String.valueOf(LinkClientState.get().getLinkMode()));
        for (ModPayloads.ChainEdge e : LinkClientState.get().getChainEdges()) sb.append('|').append(e.from()).append('>').append(e.to());
        return sb.toString();
    }

    // ---- 链式图拆分 / 绘制（自己亮色）----

    private static final int MAX_CHAIN_NODES = 5;
    private static final int MAX_CHAIN_ROWS = 3;

    /** 把 edge 拆成多条链：先从链首出发，再从自己出发，最后处理剩余的环。 */
    private List<List<UUID>> decomposeChains() {
        List<ModPayloads.ChainEdge> edges = LinkClientState.get().getChainEdges();
        List<List<UUID>> rows = new ArrayList<>();
        if (edges.isEmpty()) return rows;
        Map<UUID, UUID> next = new HashMap<>();
        Set<UUID> froms = new HashSet<>(), tos = new HashSet<>();
        // If several edges share a from, only the last one stays in next.
        for (ModPayloads.ChainEdge e : edges) { next.put(e.from(), e.to()); froms.add(e.from()); tos.add(e.to()); }
        Set<UUID> visited = new HashSet<>();
        // 1) 真起点：是 from 但不是 to（链首节点）
        for (UUID f : froms) {
            // Example with A→B, B→C and D→B: the heads are A and D. Walking A gives [A,B,C];
            // walking D stops at the visited B and gives [D,B]. Row order among heads follows
            // HashSet iteration.
            if (!tos.contains(f) && !visited.contains(f)) rows.add(walkChain(f, next, visited));
        }
        // 2) 自己在未被 1) 覆盖的环上时，从自己开始走
        UUID self = LinkClientState.get().getSelfUuid();
        // When the user sits on a pure cycle, this makes their row start with themselves.
        if (self != null && froms.contains(self) && !visited.contains(self)) rows.add(walkChain(self, next, visited));
        // 3) 其余环/自指：所有仍未游走的 from
        for (UUID f : froms) if (!visited.contains(f)) rows.add(walkChain(f, next, visited));
        return rows;
    }

    private List<UUID> walkChain(UUID start, Map<UUID, UUID> next, Set<UUID> visited) {
        List<UUID> seq = new ArrayList<>();
        UUID cur = start;
        // visited.add fails for a node already walked, ending the walk. A next node that is
        // already visited is added once more as the closing link, so a self-loop A→A gives [A,A].
        // Callers pass only unvisited starts, so the result always holds at least one node.
        while (cur != null && visited.add(cur)) {
            seq.add(cur);
            UUID nx = next.get(cur);
            if (nx == null) break;
            if (visited.contains(nx)) { seq.add(nx); break; }
            cur = nx;
        }
        return seq;
    }

    /** 取某玩家的转发目标名（在 chain edge 中），不在链上返回 null。 */
    private String targetNameOf(UUID uuid) {
        for (ModPayloads.ChainEdge e : LinkClientState.get().getChainEdges()) {
            // Returns the toName of the first edge leaving this player.
            if (e.from().equals(uuid)) return e.toName();
        }
        return null;
    }

    /** 随机池人员概括（自己 + 在线成员名），无则返回 null。 */
    private String poolSummary() {
        LinkClientState st = LinkClientState.get();
        Set<UUID> pool = st.getRandomPool();
        if (pool.isEmpty()) return null;
        List<String> names = new ArrayList<>();
        // The count uses the full pool size, so pool members not in the online list are counted
        // but not named.
        if (st.isSelfInRandomPool()) names.add("自己");
        for (ModPayloads.OnlinePlayerEntry e : st.getPlayers()) {
            if (pool.contains(e.uuid())) names.add(e.name());
        }
        return String.join("、", names) + "（" + pool.size() + "人）";
    }

    private void drawChainDiagram(GuiGraphicsExtractor g, int cx) {
        LinkClientState st = LinkClientState.get();
        if (st.getLinkMode() != ModPayloads.LinkMode.CHAIN || chainRows.isEmpty()) return;
        Map<UUID, String> names = new HashMap<>();
        // Names come only from edge endpoints. A later edge overwrites an earlier name for the
        // same UUID.
        for (ModPayloads.ChainEdge e : st.getChainEdges()) { names.put(e.from(), e.fromName()); names.put(e.to(), e.toName()); }
        g.text(font, "§6伤害转发链：", left, top + 16, 0xFFFFFFFF, false);
        UUID self = st.getSelfUuid();
        int drawn = Math.min(chainRows.size(), MAX_CHAIN_ROWS);
        for (int r = 0; r < drawn; r++) {
            List<UUID> seq = chainRows.get(r);
            // The first five nodes are copied, so the cached chainRows entry is left whole.
            if (seq.size() > MAX_CHAIN_NODES) seq = new ArrayList<>(seq.subList(0, MAX_CHAIN_NODES)); // 仅单行极长时
            drawChainRow(g, cx, seq, names, self, top + 27 + r * ROW_STEP);
        }
        if (chainRows.size() > MAX_CHAIN_ROWS) {
            // Drawn in the row slot after the last drawn row, which computeLayout reserved with
            // its extra +1.
            g.text(font, "§8（还有 " + (chainRows.size() - MAX_CHAIN_ROWS) + " 条线路未显示）", left, top + 27 + drawn * ROW_STEP, 0xFF777777, false);
        }
    }

    /** 画一段链：自己 = 高亮金框，其余 = 深色框 + → 箭头。 */
    private void drawChainRow(GuiGraphicsExtractor g, int cx, List<UUID> seq, Map<UUID, String> names, UUID self, int by) {
        int n = Math.max(1, seq.size());
        int arrowW = 12;
        // Example: 5 nodes give (380-48)/5 = 66, so totalW = 378. 2 nodes would give 184, which is
        // capped to 82. The floor of 30 keeps boxes readable.
        int boxW = Math.min(82, Math.max(30, (BLOCK_W - (n - 1) * arrowW) / n));
        int totalW = n * boxW + (n - 1) * arrowW;
        int sx = cx - totalW / 2;
        for (int i = 0; i < n; i++) {
            UUID id = seq.get(i);
            boolean isSelf = (self != null && self.equals(id));
            int bx = sx + i * (boxW + arrowW);
            int edgeColor = isSelf ? 0xFFFFB84D : 0xFF666666;
            g.fill(bx, by, bx + boxW, by + ROW_H, isSelf ? 0xCC442200 : 0xAA000000);
            // The four 1-pixel fills draw a border over the filled box.
            g.fill(bx, by, bx + boxW, by + 1, edgeColor);
            g.fill(bx, by + ROW_H - 1, bx + boxW, by + ROW_H, edgeColor);
            g.fill(bx, by, bx + 1, by + ROW_H, edgeColor);
            g.fill(bx + boxW - 1, by, bx + boxW, by + ROW_H, edgeColor);
            String label = isSelf ? "自己" : shorten(names.getOrDefault(id, "?"));
            g.centeredText(font, (isSelf ? "§e§l" : "§f") + label, bx + boxW / 2, by + 5, 0xFFFFFFFF);
            if (i < n - 1) g.centeredText(font, "§7→", bx + boxW + arrowW / 2, by + 5, 0xFFFFFFFF);
        }
    }

    private static String shorten(String name) {
        if (name == null) return "?";
        // Names longer than 6 characters keep 5 characters plus an ellipsis: "Alexander" becomes
        // "Alexa…". A 6-character name is kept whole.
        return name.length() > 6 ? name.substring(0, 5) + "…" : name;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Repeated every frame so text follows chain changes at once. Widgets move only when tick
        // rebuilds them.
        computeLayout();
        LinkClientState st = LinkClientState.get();
        ModPayloads.LinkMode mode = st.getLinkMode();
        List<ModPayloads.OnlinePlayerEntry> list = filteredPlayers();
        ModPayloads.OnlinePlayerEntry sel = resolvedSelected();
        // 保持 scrollOffset 在合法范围（过滤/列表变更后修正）。
        int maxScroll = Math.max(0, list.size() - visibleRows());
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;

        // 选中行高亮底色（先于控件与文字绘制）
        int shown = Math.min(list.size() - scrollOffset, visibleRows());
        for (int i = 0; i < shown; i++) {
            if (sel != null && sel.uuid().equals(list.get(scrollOffset + i).uuid())) {
                int rowY = listTop() + i * LIST_ROW_H;
                g.fill(left - 3, rowY - 1, left + BLOCK_W, rowY + LIST_ROW_H - 1, 0x40FF8C00);
            }
        }

        // Draws the widgets on top of the highlight painted above.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        g.centeredText(this.font, "§f§l联机设置 - 伤害转发", cx, top, 0xFFFFFFFF);
        // The underline is 380 pixels wide, centred to match BLOCK_W.
        g.fill(cx - 190, top + 12, cx + 190, top + 14, 0xFFFF8C00);

        // 伤害转发链图（自己 = 金框高亮，谁转发给谁从左到右）
        drawChainDiagram(g, cx);

        // 模式 + 状态（随模式切换语义）
        String modeName = mode == ModPayloads.LinkMode.RANDOM ? "随机转发" : "链式定向";
        g.text(font, "§6当前模式：§f" + modeName, left, modeY(), 0xFFFFFFFF, false);
        String modeDesc = mode == ModPayloads.LinkMode.RANDOM
                ? "谁受伤，强度随机发给随机池内成员之一（含自己）"
                : "把你受伤的强度发给你设置的转发目标";
        g.text(font, "§7" + modeDesc, left, modeDescY(), 0xFFAAAAAA, false);
        if (mode == ModPayloads.LinkMode.RANDOM) {
            String summary = poolSummary();
            if (summary == null) {
                g.text(font, "§7随机转发池：§8空（点击「邀请随机参与」添加成员）", left, statusY(), 0xFFFFFFFF, false);
            } else {
                g.text(font, "§a随机转发池：" + summary, left, statusY(), 0xFFFFFFFF, false);
            }
        } else {
            if (st.isLinked()) g.text(font, "§a我的转发目标：§f" + st.getPartnerName(), left, statusY(), 0xFFFFFFFF, false);
            else g.text(font, "§7我的转发目标：§8未设置", left, statusY(), 0xFFFFFFFF, false);
        }

        // 在线玩家表头与列表（标出硬件/模组、转发目标、随机池成员）
        String scrollHint = list.size() > visibleRows() ? "§8（滚轮滚动）" : "";
        // Shows the number of matching players over the total online.
        g.text(font, "§7在线玩家 " + list.size() + "/" + st.getPlayers().size() + "：" + scrollHint, left, listHeaderY(), 0xFFFFFFFF, false);
        if (list.isEmpty()) {
            g.text(font, "§8（无匹配玩家）", left + 6, listTop() + 2, 0xFF777777, false);
        } else {
            for (int i = 0; i < shown; i++) {
                ModPayloads.OnlinePlayerEntry e = list.get(scrollOffset + i);
                int rowY = listTop() + i * LIST_ROW_H;
                boolean isSel = sel != null && sel.uuid().equals(e.uuid());
                // The target marker is checked in both modes, whenever a partner UUID is set.
                boolean isTarget = st.getPartnerUuid() != null && st.getPartnerUuid().equals(e.uuid());
                String prefix = isSel ? "§e▶ " : "  ";
                String marker = isTarget ? " §a[转发目标]" : "";
                String poolMark = (mode == ModPayloads.LinkMode.RANDOM && st.isInRandomPool(e.uuid())) ? " §6[随机池]" : "";
                String hw = e.hasHardware() ? "§a[硬件]" : "§7[无硬件]";
                String mod = e.hasMod() ? "§a[模组]" : "§7[无模组]";
                // 链式模式下显示该玩家把伤害转发给谁
                String fwd = (mode == ModPayloads.LinkMode.CHAIN) ? targetNameOf(e.uuid()) : null;
                String fwdMark = fwd != null ? " §8→ §7" + shorten(fwd) : "";
                g.text(font, prefix + "§f" + e.name() + " " + mod + hw + fwdMark + marker + poolMark, left, rowY, 0xFFDDDDDD, false);
            }
        }
    }

    /**
     * Shows the message only in the local player's chat, and does nothing when no player is
     * present.
     */
    private void sendChat(String msg) { if (minecraft != null && minecraft.player != null) minecraft.player.sendSystemMessage(Component.literal(msg)); }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() { CompatHelper.setScreen(minecraft, parent); }
}
