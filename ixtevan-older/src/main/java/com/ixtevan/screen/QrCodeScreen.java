/*
 * A Minecraft screen that shows a QR code for the DG-LAB phone app to scan, with buttons to open
 * the image folder, restart the server, set a manual LAN IP and change the port. init registers
 * the screen as a DeviceManager listener, then reports an existing connection, builds the QR code,
 * or starts the server. tick builds the code once the server is running and probes the configured
 * port. The listener callbacks update the status text on the client thread. generateQr encodes
 * DeviceManager's QR content into a BitMatrix, and extractRenderState draws it module by module,
 * followed by the instructions, the app limit status, troubleshooting tips, a port warning and the
 * newest connection log lines. Every IP or port change is written to IxteVanConfig, saved, and
 * followed by a server restart through regenerateQr.
 */
package com.ixtevan.screen;

import com.ixtevan.IxteVanClient;
import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.ConnectionListener;
import com.ixtevan.device.ConnectionState;
import com.ixtevan.device.DGLabEmbeddedServer;
import com.ixtevan.device.DeviceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Listener registration happens in init and removal happens in removed, so callbacks reach this
 * screen only while it is shown.
 */
public class QrCodeScreen extends Screen implements ConnectionListener {

    private final Screen parent;
    private String statusText = "";
    private EditBox manualIpInput;
    private EditBox portInput;
    /**
     * Holds the encoded QR modules. It is null until generateQr succeeds and is cleared again by
     * regenerateQr.
     */
    private BitMatrix qrMatrix = null;
    /**
     * Guards tick and onClientIdReceived against re-encoding. Setting it false makes the next
     * running-server tick build the code again.
     */
    private boolean qrGenerated = false;
    /**
     * Set only by tick, and only while the server is neither running nor connecting.
     */
    private boolean portWarning = false;
    /**
     * Side length of the drawn QR area in GUI pixels. It is also the matrix size requested from
     * ZXing and the width of the left column.
     */
    private static final int QR_SIZE = 128;

    // 绘制居中文字(无阴影, 强制不透明)
    private void drawCentered(GuiGraphicsExtractor g, String text, int centerX, int y, int color) {
        int w = font.width(text);
        // OR-ing in 0xFF000000 forces full alpha, so callers can pass colours like 0xFFFFFF
        // without them drawing transparent. A 40-pixel-wide text centred at x 100 starts at x 80.
        g.text(font, text, centerX - w / 2, y, color | 0xFF000000, false);
    }

    public QrCodeScreen(Screen parent) {
        super(Component.literal("DG-LAB 扫码连接"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // removeListener in removed undoes this registration.
        DeviceManager.getInstance().addListener(this);

        // 两列布局: 左二维码, 右按钮+输入框
        int contentWidth = QR_SIZE + 16 + 210;
        // contentWidth is 128 + 16 + 210 = 354. On a 400-wide screen startX is (400 - 354) / 2 =
        // 23, and below 362 it clamps to 4. extractRenderState repeats this math so the drawn QR
        // lines up with these widgets, so change both together.
        int startX = Math.max(4, (width - contentWidth) / 2);
        int qrY = 32;
        int rightX = startX + QR_SIZE + 16;

        int btnY = qrY + 4;

        // 打开文件夹按钮
        addRenderableWidget(Button.builder(Component.literal("打开文件夹"), b -> openQrFolder())
                .bounds(rightX, btnY, 210, 20)
                .build());

        // 重新生成按钮
        addRenderableWidget(Button.builder(Component.literal("重新生成"), b -> regenerateQr())
                .bounds(rightX, btnY + 24, 210, 20)
                .build());

        // 手动IP
        int ipY = btnY + 52;
        manualIpInput = new EditBox(font, rightX, ipY, 150, 16, Component.literal("IP"));
        manualIpInput.setHint(Component.literal("手动输入局域网IP"));
        // A null manualIp shows as an empty box, which applyManualIp treats as clearing the manual
        // IP.
        manualIpInput.setValue(IxteVanConfig.INSTANCE.manualIp != null ? IxteVanConfig.INSTANCE.manualIp : "");
        addRenderableWidget(manualIpInput);
        addRenderableWidget(Button.builder(Component.literal("应用"), b -> applyManualIp())
                .bounds(rightX + 155, ipY - 2, 55, 20)
                .build());

        // 端口
        int portY = ipY + 24;
        portInput = new EditBox(font, rightX, portY, 150, 16, Component.literal("端口"));
        portInput.setHint(Component.literal("服务器端口"));
        portInput.setValue(String.valueOf(IxteVanConfig.INSTANCE.serverPort));
        addRenderableWidget(portInput);
        addRenderableWidget(Button.builder(Component.literal("更换"), b -> randomPort())
                .bounds(rightX + 155, portY - 2, 55, 20)
                .build());

        // 返回
        int returnY = portY + 24;
        addRenderableWidget(Button.builder(Component.literal("返回"), b -> onClose())
                .bounds(rightX + 55, returnY, 100, 20)
                .build());

        // When already connected, no QR is built here. tick still builds one once isServerRunning
        // is true and qrGenerated is false. In the not-running case, connect starts the server and
        // tick or onClientIdReceived builds the code later.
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

    private void chatMsg(String msg) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, for example outside a world, the message is silently dropped.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§7[DGLab] " + msg));
        }
    }

    private void generateQr() {
        String qrContent = DeviceManager.getInstance().getQrCodeContent();
        // No payload yet means the server has not finished starting. qrGenerated stays false, so
        // tick retries on every tick.
        if (qrContent == null || qrContent.isEmpty()) {
            statusText = "§c服务器未启动，请稍候重试";
            qrGenerated = false;
            return;
        }

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Content is encoded as UTF-8 with medium error correction and a one-module quiet
            // zone. ZXing scales the code into a matrix of at least QR_SIZE by QR_SIZE.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);

            qrMatrix = writer.encode(qrContent, BarcodeFormat.QR_CODE,
                    QR_SIZE, QR_SIZE, hints);
            qrGenerated = true;
            statusText = "§a二维码已生成，请用手机扫码";

            // 保存二维码图片到文件
            QrCodeRenderer.saveQrCodeToFile(qrContent);
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to generate QR code", e);
            statusText = "§c二维码生成失败";
            qrGenerated = false;
        }
    }

    private void regenerateQr() {
        // Clearing both fields makes the render fall back to the loading placeholder until the
        // restarted server yields new content.
        qrGenerated = false;
        qrMatrix = null;
        statusText = "§e正在重新启动服务器...";
        DeviceManager dm = DeviceManager.getInstance();
        dm.forceStop();
        // The 300 ms pause runs on the thread that pressed the button. An interrupt ends the wait
        // early and connect still runs.
        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
        dm.connect();
    }

    private void openQrFolder() {
        try {
            File dirToOpen;
            // 优先打开二维码文件所在的文件夹
            File qrFile = QrCodeRenderer.getLastQrFile();
            // The folder of the last saved image is used only if that folder still exists.
            // Otherwise the relative config directory is opened, resolved against the game's
            // working directory.
            if (qrFile != null && qrFile.getParentFile() != null
                    && qrFile.getParentFile().exists()) {
                dirToOpen = qrFile.getParentFile();
            } else {
                // 如果二维码文件不存在，打开 config 文件夹
                dirToOpen = new File("config");
            }
            // 使用 Minecraft Util 打开文件夹
            Util.getPlatform().openFile(dirToOpen);
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to open qr folder", e);
        }
    }

    // IP清理: 全角转半角 + 去空格 + 去非法字符
    private String sanitizeIp(String ip) {
        if (ip == null) return "";
        ip = ip.trim();
        // 全角句点转半角
        ip = ip.replace("\u3002", ".").replace("\uFF0E", ".");
        // 全角数字转半角
        ip = ip.replace("\uFF10", "0").replace("\uFF11", "1").replace("\uFF12", "2")
               .replace("\uFF13", "3").replace("\uFF14", "4").replace("\uFF15", "5")
               .replace("\uFF16", "6").replace("\uFF17", "7").replace("\uFF18", "8")
               .replace("\uFF19", "9");
        // 只保留合法IPv4字符：数字和句点
        StringBuilder sb = new StringBuilder();
        for (char c : ip.toCharArray()) {
            if ((c >= '0' && c <= '9') || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // IPv4严格校验：必须是 x.x.x.x，每段0-255
    private boolean isValidIpv4(String ip) {
        if (ip == null || ip.isEmpty()) return false;
        // The -1 limit keeps trailing empty pieces. "1.2.3.4." therefore splits into 5 parts and
        // is rejected; without it, the trailing piece would vanish and the string would pass.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty()) return false;
            try {
                // Leading zeros parse, so "010" counts as 10. "256" fails the range check, and
                // digit runs too long for an int throw and return false.
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private void applyManualIp() {
        if (manualIpInput == null) return;
        // Trimming first means whitespace-only input counts as empty and clears the manual IP.
        String rawInput = manualIpInput.getValue().trim();
        if (rawInput.isEmpty()) {
            // 空输入 = 清除手动IP，恢复自动检测
            IxteVanConfig.INSTANCE.manualIp = "";
            IxteVanConfig.save();
            chatMsg("§e已清除手动IP");
            regenerateQr();
            return;
        }
        // 清理：去空格、全角转半角、只保留合法字符
        String ip = sanitizeIp(rawInput);
        // Invalid input leaves the config untouched and does not restart the server. The chat
        // message echoes the raw text, not the sanitized one.
        if (!isValidIpv4(ip)) {
            chatMsg("§c无效的IP地址: " + rawInput + " （格式: 192.168.1.1）");
            return;
        }
        IxteVanConfig.INSTANCE.manualIp = ip;
        IxteVanConfig.save();
        chatMsg("§a已应用IP: " + ip);
        regenerateQr();
    }

    private void randomPort() {
        Random rand = new Random();
        // 端口框中手动输入的端口优先尝试，未改动或不可用时随机更换
        int typedPort = -1;
        // Non-numeric or empty input leaves typedPort at -1, so the first attempt is already
        // random.
        try { typedPort = Integer.parseInt(portInput.getValue().trim()); } catch (NumberFormatException ignored) {}
        for (int i = 0; i < 20; i++) {
            // Only the first of the 20 attempts may use the typed port, and only if it lies in
            // 1..65535. Other attempts draw from 8877 + [0, 122], so 8877..8999. If the typed port
            // is taken, the rest are random.
            int newPort = (i == 0 && typedPort > 0 && typedPort <= 65535) ? typedPort : 8877 + rand.nextInt(123);
            // Matching the current port is skipped, and that still uses up one of the 20 attempts.
            // Typing the current port therefore goes straight to random picks.
            if (newPort == IxteVanConfig.INSTANCE.serverPort) continue;
            if (DGLabEmbeddedServer.isPortAvailable(newPort)) {
                IxteVanConfig.INSTANCE.serverPort = newPort;
                IxteVanConfig.save();
                if (portInput != null) portInput.setValue(String.valueOf(newPort));
                chatMsg("§a已更换端口到: " + newPort);
                regenerateQr();
                return;
            }
        }
        chatMsg("§c未找到可用端口，请手动输入");
    }

    @Override
    public void tick() {
        super.tick();
        // 每tick检查服务器是否刚启动完成，生成二维码
        DeviceManager device = DeviceManager.getInstance();
        // Polling here catches the server finishing startup even when no listener callback
        // triggers generateQr.
        if (device.isServerRunning() && !qrGenerated) {
            generateQr();
        }
        // 实时检测端口占用
        int checkPort = IxteVanConfig.INSTANCE.serverPort;
        // 服务器启动中（CONNECTING）不探测：探测会短暂占用端口，使正在绑定的服务器启动失败
        if (device.isServerRunning() || device.getState() == ConnectionState.CONNECTING) {
            portWarning = false;
        } else {
            // Probing runs every tick while the server is idle, so the warning appears or clears
            // within a tick of the port being freed or taken.
            portWarning = !DGLabEmbeddedServer.isPortAvailable(checkPort);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // 两列布局: 左二维码, 右按钮(addRenderableWidget框架自动渲染)
        int contentWidth = QR_SIZE + 16 + 210;
        int startX = Math.max(4, (width - contentWidth) / 2);
        int qrX = startX;
        int qrY = 32;

        // 标题
        drawCentered(graphics, "§f§lDG-LAB 扫码连接", width / 2, 4, 0xFFFFFF);

        // 状态
        drawCentered(graphics, statusText, width / 2, 18, 0xAAAAAA);

        // 二维码（左侧）
        graphics.fill(qrX - 3, qrY - 3, qrX + QR_SIZE + 3, qrY + QR_SIZE + 3, 0xFF222222);
        graphics.fill(qrX - 1, qrY - 1, qrX + QR_SIZE + 1, qrY + QR_SIZE + 1, 0xFFFFFFFF);

        if (qrGenerated && qrMatrix != null) {
            int mw = qrMatrix.getWidth();
            int mh = qrMatrix.getHeight();
            // The module size is the largest whole number of pixels that fits. A 128-wide matrix
            // gives 1 and no offset. A 50-wide one gives 2, leaving (128 - 100) / 2 = 14 pixels of
            // centring offset on each side.
            int moduleSize = QR_SIZE / Math.max(mw, mh);
            int offsetX = (QR_SIZE - mw * moduleSize) / 2;
            int offsetY = (QR_SIZE - mh * moduleSize) / 2;
            for (int y = 0; y < mh; y++) {
                for (int x = 0; x < mw; x++) {
                    // Only set (dark) modules are filled; light modules show the white fill drawn
                    // above.
                    if (qrMatrix.get(x, y)) {
                        graphics.fill(qrX + offsetX + x * moduleSize,
                                qrY + offsetY + y * moduleSize,
                                qrX + offsetX + x * moduleSize + moduleSize,
                                qrY + offsetY + y * moduleSize + moduleSize,
                                0xFF000000);
                    }
                }
            }
        } else {
            // A translucent black square with "loading" text stands in until qrGenerated is true
            // and a matrix exists.
            graphics.fill(qrX, qrY, qrX + QR_SIZE, qrY + QR_SIZE, 0x40000000);
            drawCentered(graphics, "§7加载中...", qrX + QR_SIZE / 2, qrY + QR_SIZE / 2 - 4, 0x888888);
        }

        // === 底部信息（二维码下方）===
        int instrStartY = qrY + QR_SIZE + 8;
        int instrCX = width / 2;
        int lineH = 11;
        int y = instrStartY;

        if (y + lineH < height) {
            drawCentered(graphics, "§e--- 连接说明 ---", instrCX, y, 0xFFFF55);
            y += 13;
        }
        String[] instructions = {
            "§71. 打开 DG-LAB APP (3.0及以上，4.0不可用)",
            "§72. 点击「SOCKET控制」",
            "§73. 点击「连接服务器」",
            "§74. 点击「扫码」扫描上方二维码",
            "§e5. 连接后在APP中将A/B通道上限调至游戏配置值以上"
        };
        for (String instr : instructions) {
            if (y + lineH >= height) break;
            drawCentered(graphics, instr, instrCX, y, 0xAAAAAA);
            y += lineH;
        }

        // === APP上限检测 ===
        DeviceManager device = DeviceManager.getInstance();
        // App limit status appears only while connected and only if at least one more line fits.
        if (device.isConnected() && y + lineH < height) {
            y += 3;
            int cfgLimit = IxteVanConfig.INSTANCE.maxStrength;
            if (device.isAppLimitReceived()) {
                int limitA = device.getAppLimitA();
                int limitB = device.getAppLimitB();
                int effA = device.getEffectiveLimitA();
                int effB = device.getEffectiveLimitB();
                // 上限=0时特别醒目
                if (limitA == 0 || limitB == 0) {
                    drawCentered(graphics, "§c⚠ APP上限为0！请在APP中点击+调高上限", instrCX, y, 0xFF5555);
                    y += lineH;
                    drawCentered(graphics, "§c  需调至" + cfgLimit + "以上，否则无法输出强度", instrCX, y, 0xFF5555);
                } else if (effA >= cfgLimit && effB >= cfgLimit) {
                    drawCentered(graphics, "§a✓ APP上限: A:" + limitA + " B:" + limitB
                            + "  有效上限: A:" + effA + " B:" + effB, instrCX, y, 0x55FF55);
                } else {
                    drawCentered(graphics, "§e⚠ APP上限(A:" + limitA + " B:" + limitB
                            + ") < 游戏配置(" + cfgLimit + ")", instrCX, y, 0xFFFF55);
                    y += lineH;
                    drawCentered(graphics, "§e  有效上限: A:" + effA + " B:" + effB, instrCX, y, 0xFFFF55);
                }
            } else {
                drawCentered(graphics, "§7等待APP上报上限信息...", instrCX, y, 0xAAAAAA);
            }
        }

        // === 连接失败排查提示 ===
        if (!device.isConnected() && y + lineH < height) {
            y += 3;
            drawCentered(graphics, "§c--- 连接失败排查 ---", instrCX, y, 0xFF5555);
            y += lineH;
            String[] troubleshooting = {
                "§c• 确保手机和电脑在同一WiFi网络",
                "§c• 检查电脑防火墙是否拦截",
                "§c• 尝试手动输入电脑局域网IP",
                "§c• 端口被占用时点击「切换」换端口"
            };
            for (String t : troubleshooting) {
                if (y + lineH >= height) break;
                drawCentered(graphics, t, instrCX, y, 0xFF5555);
                y += lineH;
            }
        }

        // === 端口占用警告 ===
        if (portWarning && y + lineH < height) {
            y += 3;
            drawCentered(graphics, "§c⚠ 当前端口 " + IxteVanConfig.INSTANCE.serverPort + " 已被占用，请切换端口", instrCX, y, 0xFF5555);
        }

        // === 日志区域（底部）===
        int logStartY = Math.max(y + 8, height - 40);
        if (logStartY < height - 10) {
            List<String> log = DeviceManager.getInstance().getConnectionLog();
            if (!log.isEmpty()) {
                int logY = logStartY;
                int maxLines = Math.min(3, (height - logY - 2) / 9);
                // Only the newest maxLines entries are shown, taken from the end of the log.
                int startIdx = Math.max(0, log.size() - maxLines);
                for (int i = startIdx; i < log.size() && logY < height - 2; i++) {
                    String line = log.get(i);
                    // Long lines are cut to 57 characters plus "...", giving exactly 60.
                    if (line.length() > 60) line = line.substring(0, 57) + "...";
                    drawCentered(graphics, "§8" + line, instrCX, logY, 0xFF666666);
                    logY += 9;
                }
            }
        }
    }

    @Override
    public void onStateChanged(ConnectionState newState) {
        // Minecraft.execute runs the update on the client thread, whichever thread delivers the
        // callback, so statusText and chat are only touched there.
        Minecraft.getInstance().execute(() -> {
            switch (newState) {
                case CONNECTED:
                    statusText = "§a连接成功！";
                    chatMsg("§a郊狼设备连接成功！");
                    break;
                case CONNECTING:
                    statusText = "§7等待 App 扫码连接...";
                    break;
                case DISCONNECTED:
                    // Only the text changes; qrGenerated and qrMatrix keep their values.
                    statusText = "§c服务器未启动";
                    break;
                case RECONNECTING:
                    statusText = "§e重连中...";
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void onStrengthChanged(int strengthA, int strengthB) {}

    @Override
    public void onClientIdReceived(String clientId) {
        // This uses the same qrGenerated guard as tick, so whichever of the two comes first builds
        // the code and the other skips it.
        Minecraft.getInstance().execute(() -> {
            if (!qrGenerated) {
                generateQr();
            }
        });
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        // Leaving goes back to the screen that opened this one; listener cleanup happens in
        // removed, not here.
        CompatHelper.setScreen(Minecraft.getInstance(), parent);
    }

    @Override
    public void removed() {
        DeviceManager.getInstance().removeListener(this);
        super.removed();
    }
}
