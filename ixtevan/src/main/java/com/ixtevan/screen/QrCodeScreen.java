/*
 * A Minecraft client screen that pairs a phone app with the embedded DG-LAB server: it encodes the
 * server's connection string as a QR code, draws it module by module, and lets the player set a
 * LAN IP or port and restart the server. init registers the screen as a DeviceManager listener and
 * then starts the server or encodes the QR. tick keeps encoding until a matrix exists and probes
 * the configured port while the server is down. Listener callbacks only change the status text,
 * queued onto the client thread. removed unregisters the listener that init added.
 */
package com.ixtevan.screen;

import com.ixtevan.IxteVanClient;
import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionListener;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DGLabEmbeddedServer;
import com.ixtevan.device.DeviceManager;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.mojang.blaze3d.Blaze3D;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shared state (status text, QR matrix, port warning, toast and wiki-link bounds) is written by
 * button handlers, tick and queued listener callbacks, and read by extractRenderState each frame.
 */
public class QrCodeScreen extends Screen implements ConnectionListener {

    private final Screen parent;
    private String statusText = "";
    private EditBox manualIpInput;
    private EditBox portInput;
    /**
     * The encoded QR grid. It is null until generateQr succeeds and is cleared again by
     * regenerateQr.
     */
    private ByteMatrix qrMatrix = null;
    /**
     * Stays false until encoding succeeds, so tick keeps calling generateQr on every tick while
     * the server is running.
     */
    private boolean qrGenerated = false;
    private boolean portWarning = false;
    /**
     * Side length of the square matrix in modules. Zero means no QR is available, and the render
     * path uses it as a guard against dividing by it.
     */
    private int qrModuleCount = 0;

    private static final int QR_SIZE_MAX = 100;
    private static final int QR_SIZE_MIN = 100;

    /**
     * Clamps the screen height minus 180 reserved pixels into [QR_SIZE_MIN, QR_SIZE_MAX]. With
     * both bounds at 100 and a height of 400, size is 220, min(100, 220) gives 100, and max(100,
     * 100) gives 100. The module branch raises base only when two pixels per module exceed it
     * while staying within the max.
     */
    private int calcQrSize() {
        int reserved = 180;
        int size = this.height - reserved;
        int base = Math.max(QR_SIZE_MIN, Math.min(QR_SIZE_MAX, size));
        if (qrModuleCount > 0) {
            int minForModules = qrModuleCount * 2;
            if (minForModules > base && minForModules <= QR_SIZE_MAX) {
                base = minForModules;
            }
        }
        return base;
    }

    private int calcQrY(int qrSize) {
        return 30;
    }

    /**
     * Centres the text on centerX by subtracting half its width. OR-ing 0xFF000000 forces full
     * alpha, so callers can pass plain 0xRRGGBB colours.
     */
    private void drawCentered(GuiGraphicsExtractor g, String text, int centerX, int y, int color) {
        int w = font.width(text);
        g.text(font, text, centerX - w / 2, y, color | 0xFF000000, false);
    }

    private void drawLeft(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.text(font, text, x, y, color | 0xFF000000, false);
    }

    public QrCodeScreen(Screen parent) {
        super(Component.literal("DG-LAB 扫码连接"));
        this.parent = parent;
    }

    /**
     * Lays out a QR square, a 16 px gap and a 210 px control column, centred horizontally but
     * never starting left of x = 4. extractRenderState repeats the same arithmetic so the drawn QR
     * lines up with these widgets. Rows sit 24 px apart, and the IP row has an extra 4 px of space
     * above it.
     */
    @Override
    protected void init() {
        super.init();

        DeviceManager.getInstance().addListener(this);

        int qrSize = calcQrSize();
        int contentWidth = qrSize + 16 + 210;
        int startX = Math.max(4, (this.width - contentWidth) / 2);
        int qrY = calcQrY(qrSize);

        int rightX = startX + qrSize + 16;

        int btnY = qrY + 4;

        addRenderableWidget(Button.builder(Component.literal("打开文件夹"), btn -> {
            openQrFolder();
        }).bounds(rightX, btnY, 210, 20).build());

        addRenderableWidget(Button.builder(Component.literal("重新生成"), btn -> {
            regenerateQr();
        }).bounds(rightX, btnY + 24, 210, 20).build());

        int ipY = btnY + 24 + 28;
        manualIpInput = new EditBox(this.font, rightX, ipY, 150, 16, Component.literal("IP"));
        manualIpInput.setHint(Component.literal("手动输入局域网IP"));
        // A null manualIp from the config shows as an empty box rather than the text "null".
        manualIpInput.setValue(IxteVanConfig.INSTANCE.manualIp != null ? IxteVanConfig.INSTANCE.manualIp : "");
        addRenderableWidget(manualIpInput);
        addRenderableWidget(Button.builder(Component.literal("应用"), btn -> {
            applyManualIp();
        }).bounds(rightX + 155, ipY - 2, 55, 20).build());

        int portY = ipY + 24;
        portInput = new EditBox(this.font, rightX, portY, 150, 16, Component.literal("端口"));
        portInput.setHint(Component.literal("服务器端口"));
        portInput.setValue(String.valueOf(IxteVanConfig.INSTANCE.serverPort));
        addRenderableWidget(portInput);
        addRenderableWidget(Button.builder(Component.literal("更换"), btn -> {
            randomPort();
        }).bounds(rightX + 155, portY - 2, 55, 20).build());

        int returnY = portY + 24;
        addRenderableWidget(Button.builder(Component.literal("返回"), btn -> {
            onClose();
        }).bounds(rightX + 55, returnY, 100, 20).build());

        // Picks the starting path from the device state. If already connected, no QR is needed. If
        // the server is up, the QR is encoded now. Otherwise connect() starts the server, and tick
        // encodes the QR once the server reports running.
        DeviceManager device = DeviceManager.getInstance();
        if (device.getState() == ConnectionState.CONNECTED) {
            statusText = "§a已连接成功";
        } else if (device.isServerRunning()) {
            statusText = "§7等待 App 扫码连接...";
            generateQr();
        } else {
            statusText = "§e正在启动服务器...";
            device.connect();
        }
    }

    /**
     * Sends the message to the local player's chat with a grey [DGLab] prefix. It is silently
     * skipped when no player exists, for example outside a world.
     */
    private void chatMsg(String msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§7[DGLab] " + msg));
        }
    }

    /**
     * Encodes the DeviceManager's connection string at error-correction level M with UTF-8 and
     * zero margin, stores the matrix and its width, and writes an image copy through
     * QrCodeRenderer. Null or empty content leaves qrGenerated false so a later tick or client-id
     * callback retries. Any encoding or saving exception is logged and shown as a failed status.
     */
    private void generateQr() {
        DeviceManager device = DeviceManager.getInstance();
        String qrContent = device.getQrCodeContent();

        if (qrContent == null || qrContent.isEmpty()) {
            statusText = "§c服务器未启动，请稍候重试";
            qrGenerated = false;
            return;
        }

        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // With no margin the matrix has no quiet zone. The white square drawn around it in
            // extractRenderState provides the light border instead.
            hints.put(EncodeHintType.MARGIN, 0);

            QRCode qr = Encoder.encode(qrContent, ErrorCorrectionLevel.M, hints);
            qrMatrix = qr.getMatrix();
            qrModuleCount = qrMatrix.getWidth();

            qrGenerated = true;
            statusText = "§a二维码已生成，请用手机扫码";

            QrCodeRenderer.saveQrCodeToFile(qrContent);
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to generate QR code", e);
            statusText = "§c二维码生成失败";
            qrGenerated = false;
        }
    }

    /**
     * Clears every piece of QR state before restarting. A QR for the old address or port would
     * otherwise stay on screen, because tick only encodes while qrGenerated is false.
     */
    private void regenerateQr() {
        qrGenerated = false;
        qrMatrix = null;
        qrModuleCount = 0;
        statusText = "§e正在重新启动服务器...";

        DeviceManager dm = DeviceManager.getInstance();
        // Stops the server, waits 300 ms on the calling thread, then starts it again. The new port
        // or IP from the config takes effect only through this restart.
        dm.forceStop();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        dm.connect();
    }

    /**
     * Opens the folder of the last saved QR image when it still exists on disk, and otherwise the
     * relative "config" directory. Failures are only logged.
     */
    private void openQrFolder() {
        try {
            File qrFile = QrCodeRenderer.getLastQrFile();
            File dirToOpen;
            if (qrFile != null && qrFile.getParentFile() != null && qrFile.getParentFile().exists()) {
                dirToOpen = qrFile.getParentFile();
            } else {
                dirToOpen = new File("config");
            }
            Blaze3D.openPath(dirToOpen.toPath());
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to open qr folder", e);
        }
    }

    private String sanitizeIp(String ip) {
        if (ip == null) return "";
        ip = ip.trim();
        ip = ip.replace("。", "."); ip = ip.replace("．", ".");
        ip = ip.replace("０", "0").replace("１", "1").replace("２", "2")
               .replace("３", "3").replace("４", "4");
        ip = ip.replace("５", "5").replace("６", "6").replace("７", "7")
               .replace("８", "8").replace("９", "9");
        StringBuilder sb = new StringBuilder();
        for (char c : ip.toCharArray()) {
            if ((c >= '0' && c <= '9') || c == '.') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splitting with limit -1 keeps trailing empty parts, so "1.2.3." yields four parts with an
     * empty last one and is rejected. Leading zeros pass: "010" parses as 10. A part too long for
     * int throws NumberFormatException and returns false.
     */
    private boolean isValidIpv4(String ip) {
        if (ip == null || ip.isEmpty()) return false;
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty()) return false;
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            } catch (NumberFormatException e) { return false; }
        }
        return true;
    }

    /**
     * Empty input clears the stored manual IP and restarts. Invalid input only reports the raw
     * text and leaves the config and server untouched. A valid IP is saved in its sanitised form
     * before the restart.
     */
    private void applyManualIp() {
        if (manualIpInput == null) return;
        String rawInput = manualIpInput.getValue().trim();
        if (rawInput.isEmpty()) {
            IxteVanConfig.INSTANCE.manualIp = "";
            IxteVanConfig.save();
            chatMsg("§e已清除手动IP");
            regenerateQr();
            return;
        }

        String ip = sanitizeIp(rawInput);
        if (!isValidIpv4(ip)) {
            chatMsg("§c无效的IP地址: " + rawInput + " （格式: 192.168.1.1）");
            return;
        }

        IxteVanConfig.INSTANCE.manualIp = ip;
        IxteVanConfig.save();
        chatMsg("§a已应用IP: " + ip);
        regenerateQr();
    }

    /**
     * Makes up to 20 attempts. The first uses the port typed in the box if it lies in 1..65535.
     * Every other attempt draws uniformly from 8877..8999 (nextInt(123) plus 8877). A candidate
     * equal to the current serverPort, or one the server reports unavailable, is skipped. The
     * first acceptable port is saved, echoed into the box, and triggers a restart.
     */
    private void randomPort() {
        Random rand = new Random();
        int min = 8877, max = 8999;
        // 端口框中手动输入的端口优先尝试，未改动或不可用时随机更换
        int typedPort = -1;
        // A non-numeric box leaves typedPort at -1, so the first attempt falls through to a random
        // port.
        try { typedPort = Integer.parseInt(portInput.getValue().trim()); } catch (NumberFormatException ignored) {}
        for (int i = 0; i < 20; i++) {
            int newPort = (i == 0 && typedPort > 0 && typedPort <= 65535) ? typedPort : min + rand.nextInt(max - min + 1);
            if (newPort == IxteVanConfig.INSTANCE.serverPort) continue;
            if (!DGLabEmbeddedServer.isPortAvailable(newPort)) continue;
            IxteVanConfig.INSTANCE.serverPort = newPort;
            IxteVanConfig.save();
            if (portInput != null) portInput.setValue(String.valueOf(newPort));
            chatMsg("§a已更换端口到: " + newPort);
            regenerateQr();
            return;
        }
        chatMsg("§c未找到可用端口，请手动输入");
    }

    /**
     * Polls once per client tick, so QR encoding also happens when the server came up without a
     * callback.
     */
    @Override
    public void tick() {
        super.tick();

        DeviceManager device = DeviceManager.getInstance();
        if (device.isServerRunning() && !qrGenerated) {
            generateQr();
        }

        int checkPort = IxteVanConfig.INSTANCE.serverPort;
        // 服务器启动中（CONNECTING）不探测：探测会短暂占用端口，使正在绑定的服务器启动失败
        if (!device.isServerRunning() && device.getState() != ConnectionState.CONNECTING) {
            long now = System.currentTimeMillis();
            // Throttles the availability probe to once per PORT_CHECK_INTERVAL_MS, unless the
            // configured port changed since the last probe.
            if (checkPort != lastCheckedPort || (now - lastPortCheckTime) > PORT_CHECK_INTERVAL_MS) {
                portWarning = !DGLabEmbeddedServer.isPortAvailable(checkPort);
                lastCheckedPort = checkPort;
                lastPortCheckTime = now;
            }
        } else {
            portWarning = false;
            // Resetting to -1 forces an immediate probe the next time the server is down.
            lastCheckedPort = -1;
        }
    }

    /**
     * Last port probed. The -1 value never equals a real port, so the first eligible tick always
     * probes.
     */
    private int lastCheckedPort = -1;
    private long lastPortCheckTime = 0;
    private static final long PORT_CHECK_INTERVAL_MS = 1000;

    /**
     * Recomputes the same layout as init on each frame. It draws the title and status, the QR or a
     * loading box, a left column of instructions and strength limits, a right column of
     * troubleshooting hints and the wiki line, then the toast and port warning. Each text line is
     * drawn only if it still fits above the screen bottom.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int qrSize = calcQrSize();
        int contentWidth = qrSize + 16 + 210;
        int startX = Math.max(4, (this.width - contentWidth) / 2);

        int qrX = startX;
        int qrY = calcQrY(qrSize);

        int lineH = 10;

        drawCentered(graphics, "§f§lDG-LAB 扫码连接", this.width / 2, 4, 0xFFFFFF);
        drawCentered(graphics, statusText, this.width / 2, 18, 0xAAAAAA);

        // A white square one pixel larger than the QR area on every side gives the code a light
        // border.
        graphics.fill(qrX - 1, qrY - 1, qrX + qrSize + 1, qrY + qrSize + 1, 0xFFFFFFFF);

        if (qrGenerated && qrMatrix != null && qrModuleCount > 0) {
            graphics.fill(qrX, qrY, qrX + qrSize, qrY + qrSize, 0xFFFFFFFF);
            // Uses whole pixels per module and centres the leftover. With 25 modules in 100 px,
            // modulePx is 4 and there is no offset. With 29 modules, modulePx is 3, actualSize is
            // 87, and the code shifts by 6 px on each axis.
            int modulePx = Math.max(1, qrSize / qrModuleCount);
            int actualSize = qrModuleCount * modulePx;
            int drawX = qrX + (qrSize - actualSize) / 2;
            int drawY = qrY + (qrSize - actualSize) / 2;
            for (int y = 0; y < qrModuleCount; y++) {
                for (int x = 0; x < qrModuleCount; x++) {
                    // Only dark modules (value 1) are filled black over the white background.
                    if (qrMatrix.get(x, y) == 1) {
                        int x0 = drawX + x * modulePx;
                        int y0 = drawY + y * modulePx;
                        graphics.fill(x0, y0, x0 + modulePx, y0 + modulePx, 0xFF000000);
                    }
                }
            }
        } else {
            graphics.fill(qrX, qrY, qrX + qrSize, qrY + qrSize, 0x40000000);
            drawCentered(graphics, "§7加载中...", qrX + qrSize / 2, qrY + qrSize / 2 - 4, 0x888888);
        }

        DeviceManager device = DeviceManager.getInstance();
        int midLine = this.width / 2;
        int leftCX = midLine - 80;
        int rightCX = midLine + 80;
        // Both text columns start 128 px below the QR top, just below the 100 px square. They are
        // centred 80 px left and right of the screen midline.
        int leftY = qrY + 128;
        int rightY = qrY + 128;

        if (leftY + 12 < this.height) {
            drawCentered(graphics, "§e--- 连接说明 ---", leftCX, leftY, 0xFFFF55);
            leftY += 12;
        }
        String[] instructions = {
            "§b1. 打开 APP 4.0+",
            "§a2. SOCKET→连接服务器→扫码",
            "§a3. 扫描二维码连接",
            "§e4. A/B上限调至配置值",
            "§c5. 解除郊狼 A/B 通道屏蔽",
            "§c6. 选择你喜欢的波形后点击开始",
        };
        for (String instr : instructions) {
            if (leftY + lineH >= this.height) break;
            drawCentered(graphics, instr, leftCX, leftY, 0xFFFFFF);
            leftY += lineH;
        }

        if (leftY + lineH < this.height) {
            drawCentered(graphics, "§7原因：为尊重你的波形选择，本模组仅发送数字强度，不发送波形",
                leftCX, leftY, 0xCCCCCC);
            leftY += lineH;
        }

        // Limit checks run only while connected. A zero reported limit on either channel takes
        // precedence. Otherwise the display is green when both effective limits reach the
        // configured maxStrength, and yellow with the effective values when they do not.
        if (device.isConnected()) {
            leftY += 3;
            int cfgLimit = IxteVanConfig.INSTANCE.maxStrength;
            if (device.isAppLimitReceived()) {
                int limitA = device.getAppLimitA();
                int limitB = device.getAppLimitB();
                int effA = device.getEffectiveLimitA();
                int effB = device.getEffectiveLimitB();

                if (limitA == 0 || limitB == 0) {
                    drawCentered(graphics, "§c⚠ APP上限为0！", leftCX, leftY, 0xFF5555);
                    leftY += lineH;
                    if (leftY + lineH < this.height) {
                        drawCentered(graphics, "§c需调至" + cfgLimit + "+", leftCX, leftY, 0xFF5555);
                    }
                } else if (effA >= cfgLimit && effB >= cfgLimit) {
                    drawCentered(graphics, "§a✓上限:" + limitA + "/" + limitB, leftCX, leftY, 0x55FF55);
                } else {
                    drawCentered(graphics, "§e⚠上限 A:" + limitA + " B:" + limitB, leftCX, leftY, 0xFFFF55);
                    leftY += lineH;
                    if (leftY + lineH < this.height) {
                        drawCentered(graphics, "§e有效:" + effA + "/" + effB, leftCX, leftY, 0xFFFF55);
                    }
                }
            } else {
                drawCentered(graphics, "§7等待APP上报上限...", leftCX, leftY, 0xAAAAAA);
            }
        }

        // Resetting the bounds each frame keeps the link unclickable when its line did not fit and
        // was not drawn.
        wikiLinkY = -1;
        wikiLinkYEnd = -1;

        if (rightY + 12 < this.height) {
            String title = device.isConnected()
                ? "§a--- 连接状态 ---"
                : "§c--- 连接失败排查 ---";
            drawCentered(graphics, title, rightCX, rightY,
                device.isConnected() ? 0x55FF55 : 0xFF5555);
            rightY += 12;
        }
        String[] troubleshooting = {
            "§c• 同一WiFi网络",
            "§c• 检查防火墙",
            "§c• 手动输入IP",
            "§c• 端口占用点更换",
        };
        for (String t : troubleshooting) {
            if (rightY + lineH >= this.height) break;
            drawCentered(graphics, t, rightCX, rightY, 0xFF5555);
            rightY += lineH;
        }

        if (rightY + lineH < this.height) {
            String wikiLine = "§b• 官方 Wiki §e§n点我跳转至浏览器";
            drawCentered(graphics, wikiLine, rightCX, rightY, 0x55FFFF);
            // Records the vertical bounds of the drawn link for the hit test in mouseClicked.
            wikiLinkY = rightY;
            wikiLinkYEnd = rightY + lineH;
        }

        // The toast stays visible for 3000 ms after toastTime, drawn over a translucent box 6 px
        // wider than the text on each side.
        if (toastText != null && System.currentTimeMillis() - toastTime < 3000) {
            int toastY = this.height - 24;
            String toast = "§a✓ " + toastText;
            int toastW = font.width(toast);
            graphics.fill(this.width / 2 - toastW / 2 - 6, toastY - 2,
                this.width / 2 + toastW / 2 + 6, toastY + 11, 0x80000000);
            drawCentered(graphics, toast, this.width / 2, toastY, 0x55FF55);
        }

        if (portWarning) {
            drawCentered(graphics, "§c⚠ 当前端口 " + IxteVanConfig.INSTANCE.serverPort + " 已被占用，请切换端口",
                this.width / 2, this.height - 12, 0xFF5555);
        }
    }

    private static final String OFFICIAL_WIKI_LINK = "https://wiki.example/";
    private int wikiLinkY = -1;
    private int wikiLinkYEnd = -1;
    /**
     * Set by a successful wiki click. Together with toastTime it controls the confirmation shown
     * at the bottom of the screen.
     */
    private String toastText = null;
    private long toastTime = 0;

    /**
     * Queues the update with Minecraft.execute so the status and chat changes run on the client's
     * main thread. CONNECTED also posts a chat message. Unlisted states change nothing.
     */
    @Override
    public void onStateChanged(ConnectionState newState) {
        Minecraft.getInstance().execute(() -> {
            switch (newState) {
                case CONNECTED -> {
                    statusText = "§a连接成功！"; chatMsg("§a郊狼设备连接成功！");
                }
                case CONNECTING -> statusText = "§7等待 App 扫码连接...";
                case DISCONNECTED -> statusText = "§c服务器未启动";
                case RECONNECTING -> statusText = "§e重连中...";
                default -> {}
            }
        });
    }

    @Override public void onStrengthChanged(int strengthA, int strengthB) {}

    /**
     * A received client id can make the connection string available, so encoding is retried if no
     * QR exists yet.
     */
    @Override public void onClientIdReceived(String clientId) {
        Minecraft.getInstance().execute(() -> {
            if (!qrGenerated) generateQr();
        });
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    /**
     * Hit-tests the wiki line using the vertical bounds stored during the last render and the same
     * string width centred on the right column. A click inside opens the link, starts the toast
     * and consumes the event. All other clicks go to the normal widget handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        if (wikiLinkY >= 0 && wikiLinkYEnd >= 0 && my >= wikiLinkY && my <= wikiLinkYEnd) {
            int midLine = this.width / 2;
            int rightCX = midLine + 80;
            String wikiLine = "§b• 官方 Wiki §e§n点我跳转至浏览器";
            int lw = font.width(wikiLine);
            if (mx >= rightCX - lw / 2 && mx <= rightCX + lw / 2) {
                try { Blaze3D.openUri(URI.create(OFFICIAL_WIKI_LINK));
                    toastText = "正在打开官方 Wiki 页面"; toastTime = System.currentTimeMillis();
                } catch (Exception e) { IxteVanClient.getLogger().error("Failed to open WIKI", e); }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClose() {
        CompatHelper.setScreen(Minecraft.getInstance(), parent);
    }

    /**
     * Unregisters the listener added in init, so a closed screen no longer receives state
     * callbacks.
     */
    @Override
    public void removed() {
        DeviceManager.getInstance().removeListener(this);
        super.removed();
    }
}
