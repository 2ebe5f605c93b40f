/*
 * Keeps one shared controller for a two-channel strength device that a phone app reaches through
 * an embedded server. connect() starts the server, and the server calls back into the listener
 * methods below as the app connects, reports its state or drops; those callbacks update the
 * connection state, the stored strengths and the app-reported limits. The outgoing commands clamp
 * each value to the config and app limits, send it as a text message through the server, and
 * record it locally. Registered ConnectionListeners hear of state, session-id and strength
 * changes, and player-facing notices are queued onto Minecraft's client thread with mc.execute.
 */
package com.ixtevan.device;

import com.ixtevan.IxteVanClient;
import com.ixtevan.config.IxteVanConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Implements the server's listener interface, so every app event reaches this class through the
 * callback methods near the end.
 */
public class DeviceManager implements DGLabEmbeddedServer.EmbeddedServerListener {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still build
     * only one manager.
     */
    private static DeviceManager instance;

    /**
     * Null until connect() and again after disconnect() or forceStop(); every command goes through
     * isReady(), which returns false while this is null.
     */
    private DGLabEmbeddedServer server;

    /**
     * Starts DISCONNECTED, goes to CONNECTING once the server starts, and becomes CONNECTED only
     * when onAppConnected fires.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * The last strength this side sent or the app reported, used by updateStrength to skip
     * unchanged values and by sendStrengthAdd as the base for increments.
     */
    private int strengthA;
    private int strengthB;
    /**
     * A value of 0 means no usable limit from the app, so the effective and display limits fall
     * back to the config limit.
     */
    private int appLimitA;
    private int appLimitB;
    private boolean appLimitReceived = false;
    /**
     * Wall-clock end of the current pulse in milliseconds, or 0 for none; isPulseActive compares
     * it with the current time.
     */
    private long pulseEndTime = 0;
    /**
     * Gates only the one-time log line in the delayed reset thread started by onAppConnected, and
     * is cleared again on each app connection.
     */
    private boolean initialSyncDone = false;

    /**
     * A copy-on-write list lets listeners be added or removed while another thread is iterating to
     * notify them, with no ConcurrentModificationException.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Filled by onLogUpdate and trimmed there to the newest 50 entries.
     */
    private final List<String> connectionLog = new CopyOnWriteArrayList<>();

    // 用于跟踪上限分类，只在分类变化时报警
    private enum LimitCategory { ZERO, BELOW, OK }
    /**
     * Null means no limit notice has been shown since the app connected, so the next report counts
     * as a change and produces one.
     */
    private LimitCategory lastLimitCategoryA = null;
    private LimitCategory lastLimitCategoryB = null;

    private DeviceManager() {
        // 初始化为0，表示尚未从APP接收到上限信息
        this.appLimitA = 0;
        this.appLimitB = 0;
    }

    /**
     * Synchronized lazy init: the first call constructs the manager, and every later call returns
     * that same object.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    // ========== Server lifecycle ==========

    public void connect() {
        // 如果服务器已运行，不需要重新启动
        if (server != null && server.isRunning()) {
            IxteVanClient.getLogger().info("Server already running");
            return;
        }
        // 端口被占用时尝试备用端口
        int port = IxteVanConfig.INSTANCE.serverPort;
        if (!DGLabEmbeddedServer.isPortAvailable(port)) {
            IxteVanClient.getLogger().warn("Port {} is occupied, trying alternatives", port);
            for (int p = 8877; p < 8900; p++) {
                if (p != port && DGLabEmbeddedServer.isPortAvailable(p)) {
                    port = p;
                    IxteVanConfig.INSTANCE.serverPort = port;
                    IxteVanConfig.save();
                    IxteVanClient.getLogger().info("Using alternate port {}", port);
                    break;
                }
            }
        }
        IxteVanClient.getLogger().info("Starting embedded DG-LAB server on port {}", port);
        try {
            // The state stays CONNECTING until the app connects, and listeners get the new session
            // id at once so they can show it before any app joins.
            server = new DGLabEmbeddedServer(port, this);
            server.start();
            setState(ConnectionState.CONNECTING);
            for (ConnectionListener listener : listeners) {
                listener.onClientIdReceived(server.getSessionId());
            }
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to start embedded server", e);
            setState(ConnectionState.DISCONNECTED);
        }
    }

    public void disconnect() {
        if (server != null) {
            try {
                // 先重置强度，再停止服务器
                if (isConnected()) {
                    resetStrength();
                    Thread.sleep(200);
                }
                server.stopServer();
            } catch (Exception e) {
                IxteVanClient.getLogger().warn("Error stopping server", e);
            }
            server = null;
        }
        // Clearing the cached values makes the effective and display limits fall back to the
        // config until the app reports again.
        strengthA = 0;
        strengthB = 0;
        appLimitA = 0;
        appLimitB = 0;
        appLimitReceived = false;
        pulseEndTime = 0;
        setState(ConnectionState.DISCONNECTED);
    }

    /**
     * Same as disconnect(), including zeroing the strength if the app is still connected.
     */
    public void shutdown() {
        disconnect();
    }

    /**
     * 强制停止所有连接和线程
     * 完全销毁服务器实例，下次连接时重新创建
     */
    public void forceStop() {
        if (server != null) {
            // 停止心跳线程
            server.stopHeartbeat();
            // 尝试优雅停止，但不等待
            try {
                server.stopServer();
            } catch (Exception e) {
                // 忽略
            }
            server = null;
        }
        strengthA = 0;
        strengthB = 0;
        appLimitA = 0;
        appLimitB = 0;
        appLimitReceived = false;
        pulseEndTime = 0;
        setState(ConnectionState.DISCONNECTED);
    }

    /**
     * Returns null unless a server exists and is running.
     */
    public String getQrCodeContent() {
        if (server != null && server.isRunning()) {
            return server.getQrCodeContent();
        }
        return null;
    }

    public List<String> getConnectionLog() {
        // Returns the live list rather than a copy, so callers see later log entries as they
        // arrive.
        return connectionLog;
    }

    // ========== DG-LAB pulse protocol ==========

    // 节拍波形，每项为一条16位十六进制波形数据，按顺序循环下发
    private static final String[] BEAT_WAVEFORM = {
        "0a0a0a0a64646464",
        "0a0a0a0a00000000",
        "0a0a0a0a64646464",
        "0a0a0a0a645c5443",
        "0a0a0a0a433a3221",
        "0a0a0a0a00000000",
        "0a0a0a0a00000001",
        "0a0a0a0a02020202"
    };

    // 游戏全局最大强度
    public int getGameLimit() {
        return IxteVanConfig.INSTANCE.maxStrength;
    }

    // 获取A通道有效上限 = 配置上限与APP上限的较小值
    public int getEffectiveLimitA() {
        // Example: config 50 and app 30 gives 30; config 50 and app 80 gives 50; if no report has
        // arrived or the app reported 0, the config's 50 is used.
        int cfgLimit = IxteVanConfig.INSTANCE.channelLimitA;
        if (appLimitReceived && appLimitA != 0) {
            return Math.min(appLimitA, cfgLimit);
        }
        return cfgLimit;
    }

    // 获取B通道有效上限
    public int getEffectiveLimitB() {
        int cfgLimit = IxteVanConfig.INSTANCE.channelLimitB;
        if (appLimitReceived && appLimitB != 0) {
            return Math.min(appLimitB, cfgLimit);
        }
        return cfgLimit;
    }

    // 显示上限：APP上限优先，未收到有效APP上限时显示配置上限
    public int getDisplayLimitA() {
        // Unlike the effective limit, this shows the app value even when it is above the config,
        // so app 80 and config 50 displays 80 while output is still capped at 50.
        if (appLimitReceived && appLimitA != 0) return appLimitA;
        return IxteVanConfig.INSTANCE.channelLimitA;
    }

    public int getDisplayLimitB() {
        if (appLimitReceived && appLimitB != 0) return appLimitB;
        return IxteVanConfig.INSTANCE.channelLimitB;
    }

    // 获取同步的有效上限（A/B 通道上限的较小值）
    public int getSyncedEffectiveLimit() {
        // With A at 40 and B at 25, both channels share 25.
        int limA = getEffectiveLimitA();
        int limB = getEffectiveLimitB();
        return Math.min(limA, limB);
    }

    // 检查APP上限是否为0（需要用户在APP中手动调整）
    public boolean isAppLimitZero() {
        // False until the app has reported once, then true if either channel's reported limit is
        // 0.
        return appLimitReceived && (appLimitA == 0 || appLimitB == 0);
    }

    /**
     * 发送脉冲（使用strength-{channel}+2+{value}格式）
     * 强度设置和波形同时下发，实现即时震动
     */
    public void sendPulse(int sA, int sB, int durationMs) {
        // Commands go out in this order: clear old waveforms, set both strengths, notify
        // listeners, then send one waveform message per channel.
        if (!isReady()) {
            IxteVanClient.getLogger().warn("sendPulse skipped: not ready, connected={}", isConnected());
            return;
        }

        // 同步模式：强制同步A/B通道
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            // Example: a request of A=10, B=30 in sync mode becomes 30 on both channels.
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }

        // 每通道独立上限：A、B通道各自使用自己的上限
        int effectiveLimitA, effectiveLimitB;
        // In sync mode the per-channel config and app limits are skipped, so only maxStrength caps
        // the value.
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            // 同步模式：使用游戏最大上限
            effectiveLimitA = IxteVanConfig.INSTANCE.maxStrength;
            effectiveLimitB = IxteVanConfig.INSTANCE.maxStrength;
        } else {
            effectiveLimitA = getEffectiveLimitA();
            effectiveLimitB = getEffectiveLimitB();
        }
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;

        // 先限制到APP上限和配置上限（分别独立限制）
        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));

        // 强度设为0时不跳变，仅大于0且小于最小强度时才跳变
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        // Example with minStrength 5: a request of 3 becomes 5, while 0 stays 0 so the channel can
        // still be switched off.
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;

        // 先清除旧波形
        clearPulse(1);
        clearPulse(2);

        // 先设置强度
        server.sendMessage("strength-1+2+" + sA);
        server.sendMessage("strength-2+2+" + sB);
        strengthA = sA;
        strengthB = sB;
        notifyStrengthChanged();

        // 同步下发波形，实现即时震动
        int repeatCount = Math.max(1, durationMs / (BEAT_WAVEFORM.length * 100));
        StringBuilder pulseA = new StringBuilder("pulse-A:[");
        StringBuilder pulseB = new StringBuilder("pulse-B:[");
        for (int r = 0; r < repeatCount; r++) {
            for (int i = 0; i < BEAT_WAVEFORM.length; i++) {
                // A comma goes before every entry except the very first, so the brackets hold a
                // comma-separated list of quoted strings.
                if (r > 0 || i > 0) {
                    pulseA.append(",");
                    pulseB.append(",");
                }
                pulseA.append("\"").append(BEAT_WAVEFORM[i]).append("\"");
                pulseB.append("\"").append(BEAT_WAVEFORM[i]).append("\"");
            }
        }
        pulseA.append("]");
        pulseB.append("]");
        server.sendMessage(pulseA.toString());
        server.sendMessage(pulseB.toString());

        // The pulse end time uses the requested duration, not the length of the waveform sent, so
        // a 500 ms request counts as active for 500 ms.
        pulseEndTime = System.currentTimeMillis() + durationMs;
        IxteVanClient.getLogger().info("Sent pulse: A={}, B={}, duration={}ms, repeats={}, appLimit={}/{}, cfgLimitA={}/B={}",
                sA, sB, durationMs, repeatCount, appLimitA, appLimitB, cfgLimitA, cfgLimitB);

        // 当APP上限为0时提示用户手动调整
        if (appLimitReceived && (appLimitA == 0 || appLimitB == 0)) {
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component.literal("§c⚠ APP上限为0，请在APP中手动调整A/B通道上限"));
                }
            });
        }
    }

    /**
     * 更新强度（不下发波形）
     * 仅发送strength-{channel}+2+{value}消息，受每通道上限约束
     */
    public void updateStrength(int sA, int sB) {
        // Applies the same sync, clamping and minimum rules as sendPulse, but sends only the two
        // strength messages and no waveform or clear.
        if (!isReady()) {
            IxteVanClient.getLogger().warn("updateStrength skipped: not ready, connected={}", isConnected());
            return;
        }

        // 同步模式：强制同步A/B通道
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }

        // 每通道独立上限（同步模式强制使用 maxStrength）
        int effectiveLimitA, effectiveLimitB;
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            effectiveLimitA = IxteVanConfig.INSTANCE.maxStrength;
            effectiveLimitB = IxteVanConfig.INSTANCE.maxStrength;
        } else {
            effectiveLimitA = getEffectiveLimitA();
            effectiveLimitB = getEffectiveLimitB();
        }
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;

        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));

        // 强度设为0时不跳变，仅大于0且小于最小强度时才跳变
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;

        // Compared after clamping, so a request that clamps to the current values sends nothing
        // and fires no listener event.
        if (sA == strengthA && sB == strengthB) return;

        // 使用strength-{channel}+2+{value}格式（覆盖设置模式）
        server.sendMessage("strength-1+2+" + sA);
        server.sendMessage("strength-2+2+" + sB);
        strengthA = sA;
        strengthB = sB;
        notifyStrengthChanged();
    }

    /**
     * 直接设置指定通道强度
     * @param channel 通道(1=A, 2=B)
     * @param value 强度值
     */
    public void sendStrengthSet(int channel, int value) {
        // Listeners are not notified here; callers such as resetStrength and the delayed reset
        // thread call notifyStrengthChanged themselves.
        if (!isReady()) return;
        int effectiveLimit;
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            effectiveLimit = IxteVanConfig.INSTANCE.maxStrength;
        } else {
            effectiveLimit = channel == 1 ? getEffectiveLimitA() : getEffectiveLimitB();
        }
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        value = Math.min(value, Math.min(effectiveLimit, maxStrength));
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        if (value > 0 && value < minStrength) value = minStrength;
        server.sendMessage("strength-" + channel + "+2+" + value);
        if (channel == 1) strengthA = value; else strengthB = value;
    }

    /**
     * 增加指定通道强度
     * @param channel 通道(1=A, 2=B)
     * @param value 要增加的强度值
     */
    public void sendStrengthAdd(int channel, int value) {
        // Example with limit 50: current 45 plus 10 is cut to 5, so 5 is sent and 50 stored; if
        // current is already 50 or more, the step is 0 or less and nothing is sent.
        if (!isReady()) return;
        // 增加操作时限制不超过配置的最大值和通道上限（同步模式强制用 maxStrength）
        int effectiveLimit;
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            effectiveLimit = IxteVanConfig.INSTANCE.maxStrength;
        } else {
            effectiveLimit = channel == 1 ? getEffectiveLimitA() : getEffectiveLimitB();
        }
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int current = channel == 1 ? strengthA : strengthB;
        value = Math.min(value, Math.min(effectiveLimit, maxStrength) - current);
        if (value <= 0) return;
        // strength-<channel>+1+<value>: 增加指定通道强度
        server.sendMessage("strength-" + channel + "+1+" + value);
        if (channel == 1) strengthA = current + value; else strengthB = current + value;
    }

    /**
     * 减少指定通道强度
     * @param channel 通道(1=A, 2=B)
     * @param value 要减少的强度值
     */
    public void sendStrengthSub(int channel, int value) {
        // No clamping and no change to the stored strength here; the stored value changes only
        // when the app next reports its strength.
        if (!isReady()) return;
        // strength-<channel>+0+<value>: 减少指定通道强度
        server.sendMessage("strength-" + channel + "+0+" + value);
    }

    /**
     * 清除指定通道的波形输出
     * @param channel 通道(1=A, 2=B)
     */
    public void clearPulse(int channel) {
        // Does nothing unless the app is connected.
        if (!isReady()) return;
        server.sendMessage("clear-" + channel);
    }

    // ========== Accessors ==========

    public boolean isConnected() {
        // True only while the server has an app connected; a running server with no app gives
        // false.
        return server != null && server.isConnected();
    }

    public boolean isReady() {
        // 只要APP已连接就允许使用，不强制要求APP上限已上报
        return isConnected();
    }

    /** 服务器是否在运行中（即使APP未连接） */
    public boolean isServerRunning() {
        return server != null && server.isRunning();
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * The session id of the current server, or null when none exists.
     */
    public String getClientId() {
        return server != null ? server.getSessionId() : null;
    }

    public int getStrengthA() {
        return strengthA;
    }

    public int getStrengthB() {
        return strengthB;
    }

    public int getAppLimitA() {
        return appLimitA;
    }

    public int getAppLimitB() {
        return appLimitB;
    }

    public boolean isAppLimitReceived() {
        return appLimitReceived;
    }

    /**
     * 提示用户在APP中将通道上限手动调整到与游戏配置一致
     */
    public void syncConfigLimitToApp() {
        // Sends nothing to the app; it only posts a chat notice with the config limits, each
        // capped by maxStrength.
        if (!isReady()) return;
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = Math.min(cfgLimitA, maxStrength);
        int effectiveLimitB = Math.min(cfgLimitB, maxStrength);

        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                    "§e⚠ 请在APP中手动调整A/B通道上限至 A:" + effectiveLimitA + " B:" + effectiveLimitB));
            }
        });
    }

    public boolean isPulseActive() {
        // Expiry is judged by the wall clock on each call, so no timer has to clear the pulse end
        // time.
        return pulseEndTime > 0 && System.currentTimeMillis() < pulseEndTime;
    }

    public void resetStrength() {
        // sendStrengthSet does not notify listeners, so the one notification at the end reports
        // both channels at zero.
        if (!isReady()) return;
        // 先单独设置强度为0，再发送clear消息
        sendStrengthSet(1, 0);
        sendStrengthSet(2, 0);
        clearPulse(1);
        clearPulse(2);
        strengthA = 0;
        strengthB = 0;
        pulseEndTime = 0;
        notifyStrengthChanged();
        IxteVanClient.getLogger().info("Strength reset to 0");
    }

    // ========== Listener management ==========

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * The field is set before the listeners run, so a listener that calls getState() sees the new
     * state.
     */
    private void setState(ConnectionState newState) {
        this.state = newState;
        for (ConnectionListener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }

    private void notifyStrengthChanged() {
        for (ConnectionListener listener : listeners) {
            listener.onStrengthChanged(strengthA, strengthB);
        }
    }

    // ========== EmbeddedServerListener callbacks ==========

    @Override
    public void onAppConnected() {
        IxteVanClient.getLogger().info("App connected successfully");

        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = Math.min(cfgLimitA, maxStrength);
        int effectiveLimitB = Math.min(cfgLimitB, maxStrength);

        // 设置为0，表示"等待APP上报"
        this.appLimitA = 0;
        this.appLimitB = 0;
        this.appLimitReceived = false;
        this.initialSyncDone = false;
        // 重置分类跟踪，让后续APP上报的实际上限能正常提示
        this.lastLimitCategoryA = null;
        this.lastLimitCategoryB = null;
        setState(ConnectionState.CONNECTED);

        // 延迟后将两个通道强度初始化为0
        if (isReady()) {
            // A separate thread, so the 1.5 s wait does not block the server callback that is
            // running this method.
            new Thread(() -> {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Checked again after the sleep because the app may have dropped in the meantime,
                // and then nothing is sent.
                if (!isReady()) return;
                sendStrengthSet(1, 0);
                sendStrengthSet(2, 0);
                strengthA = 0;
                strengthB = 0;
                notifyStrengthChanged();
                if (!initialSyncDone) {
                    initialSyncDone = true;
                    IxteVanClient.getLogger().info("Initial sync complete, strength reset to 0");
                }
            }).start();
        }

        // 提示用户在APP中调整通道上限
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                    "§a✓ 郊狼APP已连接，请在APP中手动调整A/B通道上限至 A:" + effectiveLimitA + " B:" + effectiveLimitB));
            }
        });

        IxteVanClient.getLogger().info("App connected, game limit A:{}/B:{}", cfgLimitA, cfgLimitB);
    }

    @Override
    public void onAppDisconnected() {
        // The server keeps running, so the state goes back to CONNECTING and the next app
        // connection can follow without calling connect() again.
        IxteVanClient.getLogger().info("App disconnected");
        // 重置所有状态
        strengthA = 0;
        strengthB = 0;
        appLimitA = 0;
        appLimitB = 0;
        appLimitReceived = false;
        lastLimitCategoryA = null;
        lastLimitCategoryB = null;
        setState(ConnectionState.CONNECTING);
        // 提醒用户APP已断开
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("§c⚠ 与郊狼APP的连接已断开！"));
            }
        });
    }

    @Override
    public void onAppMessage(String message) {
        IxteVanClient.getLogger().info("App message: {}", message);
        // Expects "strength-" followed by four numbers joined by "+". Example:
        // "strength-10+20+50+40" becomes "10+20+50+40" after cutting the 9-character prefix, which
        // gives strengths 10 and 20 and limits 50 and 40.
        if (message.startsWith("strength-")) {
            String data = message.substring(9);
            String[] parts = data.split("\\+");
            if (parts.length >= 4) {
                try {
                    // All four values are parsed before any field is written, so one non-numeric
                    // part drops the whole message and leaves the old values in place.
                    int valA = Integer.parseInt(parts[0]);
                    int valB = Integer.parseInt(parts[1]);
                    int limitA = Integer.parseInt(parts[2]);
                    int limitB = Integer.parseInt(parts[3]);
                    this.strengthA = valA;
                    this.strengthB = valB;
                    this.appLimitA = limitA;
                    this.appLimitB = limitB;
                    // Read before the flag is set, so the first report after a connection always
                    // produces a notice.
                    boolean wasAppLimitReceived = this.appLimitReceived;
                    this.appLimitReceived = true;
                    IxteVanClient.getLogger().info("App reported: strength A={}, B={}, limit A={}, B={}", valA, valB, limitA, limitB);

                    // 智能提示：判断配置上限与APP上限的关系
                    // 两通道均为0→全局报错，否则按通道独立分类
                    int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
                    int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;

                    LimitCategory catA = categorizeLimitSingle(limitA, cfgLimitA);
                    LimitCategory catB = categorizeLimitSingle(limitB, cfgLimitB);

                    // 仅在首次上报或分类发生变化时才发送提示
                    boolean catAChanged = lastLimitCategoryA == null || catA != lastLimitCategoryA;
                    boolean catBChanged = lastLimitCategoryB == null || catB != lastLimitCategoryB;
                    if (!wasAppLimitReceived || catAChanged || catBChanged) {
                        lastLimitCategoryA = catA;
                        lastLimitCategoryB = catB;
                        Minecraft mc = Minecraft.getInstance();
                        mc.execute(() -> {
                            if (mc.player != null) {
                                // Both channels at zero give one combined message; otherwise each
                                // channel that changed gets its own line. Example: A moving from
                                // BELOW to OK while B stays OK posts only the A line.
                                if (catA == LimitCategory.ZERO && catB == LimitCategory.ZERO) {
                                    mc.player.sendSystemMessage(Component.literal("§c⚠ APP端A/B通道上限均为0，设备无法输出！请在APP SOCKET控制中点击+按钮将上限调至游戏上限以上"));
                                } else {
                                    if (catAChanged || !wasAppLimitReceived) {
                                        if (catA == LimitCategory.ZERO) {
                                            mc.player.sendSystemMessage(Component.literal("§c⚠ A通道上限为0，请继续调整！"));
                                        } else if (catA == LimitCategory.BELOW) {
                                            mc.player.sendSystemMessage(Component.literal("§e⚠ A通道上限:" + limitA + " 低于游戏配置(" + cfgLimitA + ")，请继续调整"));
                                        } else {
                                            mc.player.sendSystemMessage(Component.literal("§a✓ A通道上限:" + limitA + " 已满足游戏配置！"));
                                        }
                                    }
                                    if (catBChanged || !wasAppLimitReceived) {
                                        if (catB == LimitCategory.ZERO) {
                                            mc.player.sendSystemMessage(Component.literal("§c⚠ B通道上限为0，请继续调整！"));
                                        } else if (catB == LimitCategory.BELOW) {
                                            mc.player.sendSystemMessage(Component.literal("§e⚠ B通道上限:" + limitB + " 低于游戏配置(" + cfgLimitB + ")，请继续调整"));
                                        } else {
                                            mc.player.sendSystemMessage(Component.literal("§a✓ B通道上限:" + limitB + " 已满足游戏配置！"));
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // Runs on every valid report, whether or not a notice was posted, so listeners
                    // always see the strengths the app reported.
                    notifyStrengthChanged();
                } catch (NumberFormatException ignored) {}
            } else if (parts.length >= 3) {
                // 没有上限信息：忽略该消息
            }
        }
    }

    @Override
    public void onServerStarted() {
        // 连接状态已在connect()中设为CONNECTING
    }

    @Override
    public void onServerError(Exception ex) {
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onLogUpdate(String message) {
        // Each new entry that pushes the list past 50 drops the oldest one, so at most 50 entries
        // are kept.
        connectionLog.add(message);
        if (connectionLog.size() > 50) {
            connectionLog.remove(0);
        }
    }

    // 单通道上限分类：上限为0→ZERO；低于配置值→BELOW；满足→OK
    private LimitCategory categorizeLimitSingle(int limit, int cfgLimit) {
        if (limit == 0) {
            return LimitCategory.ZERO;
        }
        if (limit < cfgLimit) {
            return LimitCategory.BELOW;
        }
        return LimitCategory.OK;
    }

}
