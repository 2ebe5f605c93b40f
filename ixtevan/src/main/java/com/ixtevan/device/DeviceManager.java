/*
 * Keeps one link to a phone app through an embedded local server and turns game requests into
 * per-channel strength commands, bounded by the config and by the limits the app reports. connect
 * starts the server and moves to CONNECTING, and the server's callbacks (onAppConnected,
 * onAppDisconnected, onAppMessage, onServerError) then drive the state and the stored app limits.
 * disconnect and forceStop stop the server and zero the local state. The pulse and strength
 * methods share strengthA/strengthB, the app-limit fields and pulseEndTime. Each applies the
 * sync-mode merge, the limit clamp and the minimum floor, then sends text commands and notifies
 * listeners.
 */
package com.ixtevan.device;

import com.ixtevan.IxteVanClient;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.multiplayer.MultiplayerClientNet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passed as the listener to each server created in connect, so its on* methods receive that
 * server's events.
 */
public class DeviceManager implements DGLabEmbeddedServer.EmbeddedServerListener {
    
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot build two
     * managers.
     */
    private static DeviceManager instance;
    
    private DGLabEmbeddedServer server;
    /**
     * Changed only through setState, which also tells listeners and the multiplayer layer.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;
    
    /**
     * Last strengths this class sent or set, after clamping; sendStrengthAdd/Sub use them as the
     * base and updateStrength compares against them to skip repeats.
     */
    private int strengthA = 0;
    private int strengthB = 0;
    /**
     * Written by strength- messages and updateAppLimitA/B; zeroed on app connect, disconnect and
     * forceStop.
     */
    private int appLimitA = 0;  // APP端发来的A通道上限
    private int appLimitB = 0;  // APP端发来的B通道上限
    private boolean appLimitReceived = false;  // APP是否已发送上限值
    /**
     * Wall-clock end of the current pulse in milliseconds; 0 means no pulse, which isPulseActive
     * treats as inactive.
     */
    private long pulseEndTime = 0;
    
    /**
     * Set to false and then to true in onAppConnected once the zeroing commands have gone out.
     */
    private boolean initialSyncDone = false;
    
    /**
     * Copy-on-write lists let listeners be added or removed, and log lines appended, while another
     * thread is iterating them.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> connectionLog = new CopyOnWriteArrayList<>();
    
    // 三档限制状态：上限为0、上限低于游戏配置、上限已满足游戏配置
    private enum LimitCategory { ZERO, BELOW, OK }
    /**
     * Category last announced to the player for each channel; null forces an announcement on the
     * next app report, and both are reset when the app connects or drops.
     */
    private LimitCategory lastLimitCategoryA = null;
    private LimitCategory lastLimitCategoryB = null;
    
    /**
     * Base of the percentage scale in scaleWaveformStrength; a target at or above it leaves a
     * frame unchanged.
     */
    private static final int WAVEFORM_MAX_STRENGTH = 100;

    /**
     * Private, so getInstance is the only way to get a manager.
     */
    private DeviceManager() {
        this.appLimitA = 0;
        this.appLimitB = 0;
    }
    
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }
    
    public void connect() {
        // 如果服务器已经在运行，不需要重新启动
        if (server != null && server.isRunning()) {
            IxteVanClient.getLogger().info("Server already running");
            return;
        }
        
        // Port taken from the config; if it is busy, the scan below may replace it.
        int port = IxteVanConfig.INSTANCE.serverPort;
        
        // 检查端口是否被占用，如果被占用则尝试其他端口
        if (!DGLabEmbeddedServer.isPortAvailable(port)) {
            IxteVanClient.getLogger().warn("Port {} is occupied, trying alternatives", port);
            for (int tryPort = 8877; tryPort < 8900; tryPort++) {
                if (tryPort != port && DGLabEmbeddedServer.isPortAvailable(tryPort)) {
                    port = tryPort;
                    IxteVanConfig.INSTANCE.serverPort = port;
                    IxteVanConfig.save();
                    IxteVanClient.getLogger().info("Using alternate port {}", port);
                    break;
                }
            }
        }
        
        IxteVanClient.getLogger().info("Starting embedded DG-LAB server on port {}", port);
        try {
            server = new DGLabEmbeddedServer(port, this);
            server.start();
            
            // CONNECTING means the server is up but no app has attached yet; CONNECTED only comes
            // from onAppConnected.
            setState(ConnectionState.CONNECTING);
            
            // Listeners get the new session id as soon as the server has started.
            for (ConnectionListener listener : listeners) {
                listener.onClientIdReceived(server.getSessionId());
            }
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to start embedded server", e);
            setState(ConnectionState.DISCONNECTED);
        }
    }
    
    /**
     * Zeroes the strengths while the app is still attached, then blocks the calling thread for 200
     * ms so those commands take effect before the server stops.
     */
    public void disconnect() {
        // 强度归零后停止服务器
        if (server != null) {
            try {
                if (isConnected()) {
                    // 先重置强度
                    resetStrength();
                    // 等待强度写入生效
                    Thread.sleep(200);
                }
                // 关闭本地服务器
                server.stopServer();
            } catch (Exception e) {
                IxteVanClient.getLogger().warn("Error stopping server", e);
            }
            server = null;
        }
        
        // Local state is cleared even when no server existed, so the getters report zeros
        // afterwards.
        strengthA = 0;
        strengthB = 0;
        appLimitA = 0;
        appLimitB = 0;
        appLimitReceived = false;
        pulseEndTime = 0;
        setState(ConnectionState.DISCONNECTED);
    }
    
    public void shutdown() {
        disconnect();
    }
    
    /** 紧急停止：关闭服务器、停止心跳、清空强度 */
    public void forceStop() {
        if (server != null) {
            server.stopHeartbeat();
            try { server.stopServer(); } catch (Exception ignored) {}
            server = null;
        }
        strengthA = 0; strengthB = 0;
        appLimitA = 0; appLimitB = 0; appLimitReceived = false;
        pulseEndTime = 0;
        setState(ConnectionState.DISCONNECTED);
    }

    public String getQrCodeContent() {
        // Returns null whenever no server is running, so callers must handle that case.
        if (server != null && server.isRunning()) {
            return server.getQrCodeContent();
        }
        return null;
    }
    
    public List<String> getConnectionLog() {
        return connectionLog;
    }
    
    /**
     * Eight frames of 16 hex characters each, in the layout scaleWaveformStrength expects.
     */
    static final String[] BEAT_WAVEFORM = {
        "0a0a0a0a64646464","0a0a0a0a64646464","0a0a0a0a64646464","0a0a0a0a64646464",
        "0a0a0a0a64646464","0a0a0a0a64646464","0a0a0a0a64646464","0a0a0a0a64646464"
    };
    
    /**
     * 缩放波形帧中的强度值
     * 格式: 16进制字符串，前8字符为频率部分，后8字符为4个强度字节
     * @param frame 原始波形帧 (16个十六进制字符)
     * @param targetStrength 目标强度百分比 (0-100)
     * @return 缩放后的波形帧
     */
    private static String scaleWaveformStrength(String frame, int targetStrength) {
        // Frames of any other length are returned unchanged, as are targets of 100 or more.
        if (frame.length() != 16) return frame;
        if (targetStrength >= WAVEFORM_MAX_STRENGTH) return frame;
        
        String freqPart = frame.substring(0, 8);
        String strengthPart = frame.substring(8);
        
        // The first 8 characters are copied as they are, and each of the 4 strength bytes is
        // scaled and rounded. For example, at target 25 the scale is 0.25, so a byte "50" (80)
        // becomes 20, written "14".
        double scale = targetStrength / (double) WAVEFORM_MAX_STRENGTH;
        StringBuilder result = new StringBuilder(freqPart);
        for (int i = 0; i < 4; i++) {
            int val = Integer.parseInt(strengthPart.substring(i * 2, i * 2 + 2), 16);
            int scaled = (int) Math.round(val * scale);
            result.append(String.format("%02x", Math.min(255, scaled)));
        }
        
        return result.toString();
    }
    
    public int getGameLimit() {
        return IxteVanConfig.INSTANCE.maxStrength;
    }
    
    /**
     * 获取游戏侧有效A通道上限 = min(APP上限, 配置上限, 最大强度)
     * 若APP未发送上限值，则仅使用配置上限
     */
    public int getEffectiveLimitA() {
        // A hidden channel gets 0, which the send methods treat as disabled. BOTH mode returns
        // maxStrength, ignoring the per-channel and app limits. Otherwise an app limit of 0, or
        // none received, counts as absent. Example: config limit 60, max 80, app limit 40 gives
        // 40; app limit 0 gives 60.
        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showA()) return 0;
        
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        if (mode == IxteVanConfig.ChannelMode.BOTH) return maxStrength;
        
        int cfgLimit = IxteVanConfig.INSTANCE.channelLimitA;
        if (!appLimitReceived || appLimitA == 0) {
            // APP还没发送上限，只使用配置上限
            return Math.min(cfgLimit, maxStrength);
        }
        return Math.min(appLimitA, Math.min(cfgLimit, maxStrength));
    }
    
    /**
     * 获取游戏侧有效B通道上限 = min(APP上限, 配置上限, 最大强度)
     * 若APP未发送上限值，则仅使用配置上限
     */
    public int getEffectiveLimitB() {
        // Same rules as getEffectiveLimitA, applied to channel B's mode flag, config limit and app
        // limit.
        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showB()) return 0;
        
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        if (mode == IxteVanConfig.ChannelMode.BOTH) return maxStrength;
        
        int cfgLimit = IxteVanConfig.INSTANCE.channelLimitB;
        if (!appLimitReceived || appLimitB == 0) {
            // APP还没发送上限，只使用配置上限
            return Math.min(cfgLimit, maxStrength);
        }
        return Math.min(appLimitB, Math.min(cfgLimit, maxStrength));
    }
    
    /**
     * 获取UI显示的A通道上限值（APP未发送时返回配置值）
     */
    public int getDisplayLimitA() {
        // Unlike getEffectiveLimitA, the result is not clamped to maxStrength, so the UI shows the
        // raw app or config value.
        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showA()) return 0;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        if (mode == IxteVanConfig.ChannelMode.BOTH) return maxStrength;
        if (appLimitReceived && appLimitA != 0) {
            return appLimitA;
        }
        // APP还没发送，显示配置值而非0
        return IxteVanConfig.INSTANCE.channelLimitA;
    }
    
    /**
     * 获取UI显示的B通道上限值（APP未发送时返回配置值）
     */
    public int getDisplayLimitB() {
        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (!mode.showB()) return 0;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        if (mode == IxteVanConfig.ChannelMode.BOTH) return maxStrength;
        if (appLimitReceived && appLimitB != 0) {
            return appLimitB;
        }
        // APP还没发送，显示配置值而非0
        return IxteVanConfig.INSTANCE.channelLimitB;
    }
    
    /**
     * 同步模式下获取有效上限：取A/B有效上限中的较小值
     */
    public int getSyncedEffectiveLimit() {
        // If either channel is hidden its limit is 0, so the synced limit is 0 as well.
        int limA = getEffectiveLimitA();
        int limB = getEffectiveLimitB();
        return Math.min(limA, limB);
    }

    /**
     * 检查APP上限是否为0（提示用）
     */
    public boolean isAppLimitZero() {
        // True only after the app has reported, and only when at least one of its channel limits
        // is 0.
        return appLimitReceived && (appLimitA == 0 || appLimitB == 0);
    }
    
    /**
     * 设备就绪检查：只检查连接状态。
     */
    public boolean isReady() {
        return isConnected();
    }
    
    /**
     * Order of steps: merge for sync mode, clamp to the limits, raise non-zero values to
     * minStrength, clear queued pulses, send, record, then schedule the reset.
     */
    public void sendPulse(int sA, int sB, int durationMs) {
        if (!isReady()) {
            IxteVanClient.getLogger().warn("sendPulse skipped: not ready, connected={}", isConnected());
            return;
        }
        
        // 同步模式：两通道取较大值
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            // In sync mode both channels take the larger request; for example, A=3 and B=7 become
            // 7 and 7.
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }
        
        int effectiveLimitA = getEffectiveLimitA();
        int effectiveLimitB = getEffectiveLimitB();
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        
        // clamp到[0, maxStrength] — 上限为0则该通道不输出
        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));
        
        // 非0脉冲强度不低于cfg下限（0位清除除外）
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;
        // Clears the app's queue on each enabled channel before the new intensity goes out;
        // isReady already holds, so clearPulse sends.
        if (effectiveLimitA > 0) clearPulse(1);
        if (effectiveLimitB > 0) clearPulse(2);
        sA = Math.max(0, Math.min(sA, maxStrength));
        sB = Math.max(0, Math.min(sB, maxStrength));
        
        // Durations under 100 ms are raised to 100.
        int actualDurationMs = Math.max(100, durationMs);
        
        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        
        // Single-channel modes send the other channel 0 with duration 0. If the chosen channel's
        // limit is 0, control falls to the else branch, which sends only on channels with a
        // positive limit.
        if (mode == IxteVanConfig.ChannelMode.ONLY_A && effectiveLimitA > 0) {
            server.sendTempIntensity(1, sA, actualDurationMs);
            server.sendTempIntensity(2, 0, 0);
        } else if (mode == IxteVanConfig.ChannelMode.ONLY_B && effectiveLimitB > 0) {
            server.sendTempIntensity(1, 0, 0);
            server.sendTempIntensity(2, sB, actualDurationMs);
        } else {
            if (effectiveLimitA > 0) {
                server.sendTempIntensity(1, sA, actualDurationMs);
            }
            if (effectiveLimitB > 0) {
                server.sendTempIntensity(2, sB, actualDurationMs);
            }
        }
        
        // The clamped values are recorded, not the requested ones.
        strengthA = sA; strengthB = sB;
        notifyStrengthChanged();
        // The reset fires 1000 ms after the pulse should end; for example, durationMs 50 becomes
        // 100 ms, so the reset comes at 1100 ms.
        server.scheduleReset(actualDurationMs + 1000);
        pulseEndTime = System.currentTimeMillis() + actualDurationMs;
        IxteVanClient.getLogger().info("Sent pulse: A={}, B={}, duration={}ms, appLimit={}/{}, cfgLimitA={}/B={}", 
            sA, sB, durationMs, appLimitA, appLimitB, cfgLimitA, cfgLimitB);
        
        // 限制不足提示：APP上限为0时
        if (appLimitReceived && (appLimitA == 0 || appLimitB == 0)) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.execute(() -> {
                if (mc.player != null) {
                    mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§c⚠ APP上限为0，请在APP中手动调整A/B通道上限"));
                }
            });
        }
    }
    
    /** 仅更新APP强度（不重发波形） */
    public void updateStrength(int sA, int sB) {
        // Same merge, clamp and floor as sendPulse, but it neither clears queues nor schedules a
        // reset or changes pulseEndTime.
        if (!isReady()) {
            IxteVanClient.getLogger().warn("updateStrength skipped: not ready, connected={}", isConnected());
            return;
        }
        
        // 同步模式：两通道取较大值
        if (IxteVanConfig.INSTANCE.syncABChannels) {
            int max = Math.max(sA, sB);
            sA = max;
            sB = max;
        }
        
        int effectiveLimitA = getEffectiveLimitA();
        int effectiveLimitB = getEffectiveLimitB();
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        
        sA = Math.min(sA, Math.min(effectiveLimitA, maxStrength));
        sB = Math.min(sB, Math.min(effectiveLimitB, maxStrength));
        
        // 非0脉冲强度不低于cfg下限（0位清除除外）
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        if (sA > 0 && sA < minStrength) sA = minStrength;
        if (sB > 0 && sB < minStrength) sB = minStrength;
        // Checked before the final clamp; it returns without sending when nothing changed.
        if (sA == strengthA && sB == strengthB) return;
        
        sA = Math.max(0, Math.min(sA, maxStrength));
        sB = Math.max(0, Math.min(sB, maxStrength));
        
        // 重发当前残余持续时间，避免每次 update 都把脉冲重新拉长完整时长。
        int remainMs = (int) Math.max(100L, pulseEndTime - System.currentTimeMillis());
        IxteVanConfig.ChannelMode mode = IxteVanConfig.INSTANCE.channelMode;
        if (mode == IxteVanConfig.ChannelMode.ONLY_A && effectiveLimitA > 0) {
            server.sendTempIntensity(1, sA, remainMs);
            server.sendTempIntensity(2, 0, 0);
        } else if (mode == IxteVanConfig.ChannelMode.ONLY_B && effectiveLimitB > 0) {
            server.sendTempIntensity(1, 0, 0);
            server.sendTempIntensity(2, sB, remainMs);
        } else {
            if (effectiveLimitA > 0) server.sendTempIntensity(1, sA, remainMs);
            if (effectiveLimitB > 0) server.sendTempIntensity(2, sB, remainMs);
        }
        strengthA = sA; strengthB = sB;
        notifyStrengthChanged();
    }
    
    /** 刷新脉冲窗口并重新安排强度重置 */
    public void refreshPulseWindow(int fullDurationMs) {
        // Extends the window without sending any intensity; the reset is rescheduled only while a
        // server is running.
        int duration = Math.max(100, fullDurationMs);
        pulseEndTime = System.currentTimeMillis() + duration;
        if (server != null && server.isRunning()) {
            server.scheduleReset(duration + 1000);
        }
    }
    
    /** strength+2+value：APP直接设置目标强度 */
    public void sendStrengthSet(int channel, int value) {
        // Returns silently when the channel's limit is 0. Channel 1 means A and any other number
        // is treated as B, both for the limit and for the field updated.
        if (!isReady()) return;
        int effectiveLimit = (channel == 1) ? getEffectiveLimitA() : getEffectiveLimitB();
        if (effectiveLimit <= 0) return;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        value = Math.min(value, Math.min(effectiveLimit, maxStrength));
        value = Math.max(0, value);
        int minStrength = IxteVanConfig.INSTANCE.minStrength;
        // The minStrength floor applies only to non-zero values, so a set to 0 still sends 0.
        if (value > 0 && value < minStrength) value = minStrength;
        server.sendMessage("strength-" + channel + "+2+" + value);
        if (channel == 1) strengthA = value; else strengthB = value;
        notifyStrengthChanged();
    }

    /** 在当前强度上增加value，以设置模式（strength+2+目标值）发送 */
    public void sendStrengthAdd(int channel, int value) {
        if (!isReady()) return;
        int effectiveLimit = (channel == 1) ? getEffectiveLimitA() : getEffectiveLimitB();
        if (effectiveLimit <= 0) return;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int absCeiling = Math.min(effectiveLimit, maxStrength);
        int current = (channel == 1) ? strengthA : strengthB;
        int target = Math.min(current + value, absCeiling);
        if (target <= current) return;
        server.sendMessage("strength-" + channel + "+2+" + target);
        if (channel == 1) strengthA = target; else strengthB = target;
        notifyStrengthChanged();
    }

    /** 在当前强度上减少value，以设置模式（strength+2+目标值）发送 */
    public void sendStrengthSub(int channel, int value) {
        if (!isReady()) return;
        int effectiveLimit = (channel == 1) ? getEffectiveLimitA() : getEffectiveLimitB();
        if (effectiveLimit <= 0) return;
        int current = (channel == 1) ? strengthA : strengthB;
        int target = Math.max(0, current - value);
        if (target >= current) return;
        server.sendMessage("strength-" + channel + "+2+" + target);
        if (channel == 1) strengthA = target; else strengthB = target;
        notifyStrengthChanged();
    }

    /** 清除APP通道脉冲队列 */
    public void clearPulse(int channel) {
        // Does nothing when not ready, so it is safe to call before the app connects.
        if (!isReady()) return;
        server.sendMessage("clear-" + channel);
    }
    
    public boolean isConnected() {
        // Asks the server whether an app is attached; state can differ, for example just after
        // onServerError.
        return server != null && server.isConnected();
    }
    
    public boolean isServerRunning() {
        return server != null && server.isRunning();
    }
    
    public ConnectionState getState() { return state; }
    public String getClientId() { return server != null ? server.getSessionId() : null; }
    public int getStrengthA() { return strengthA; }
    public int getStrengthB() { return strengthB; }
    public int getAppLimitA() { return appLimitA; }
    public int getAppLimitB() { return appLimitB; }
    public boolean isAppLimitReceived() { return appLimitReceived; }
    
    /**
     * 根据 V4 slots.patch 更新 APP 端A通道上限
     */
    public void updateAppLimitA(int limit) {
        if (limit >= 0) {
            appLimitA = limit;
            appLimitReceived = true;
            IxteVanClient.getLogger().info("[V4] appLimitA updated from slots.patch: {}", limit);
        }
    }
    
    /**
     * 根据 V4 slots.patch 更新 APP 端B通道上限
     */
    public void updateAppLimitB(int limit) {
        if (limit >= 0) {
            appLimitB = limit;
            appLimitReceived = true;
            IxteVanClient.getLogger().info("[V4] appLimitB updated from slots.patch: {}", limit);
        }
    }

    /**
     * 提示用户在APP中手动调整通道上限至游戏配置值
     */
    public void syncConfigLimitToApp() {
        // Only tells the player which values to set in the app; nothing is sent to the app. The
        // values are the config limits capped at maxStrength, computed before the lambda so it can
        // capture them.
        if (!isReady()) return;
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = Math.min(cfgLimitA, maxStrength);
        int effectiveLimitB = Math.min(cfgLimitB, maxStrength);
        
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§e⚠ 请在APP中手动调整A/B通道上限至 A:" + effectiveLimitA + " B:" + effectiveLimitB));
            }
        });
    }
    
    /**
     * A pulseEndTime of 0 reads as inactive, since the time is always later than 0.
     */
    public boolean isPulseActive() { return pulseEndTime > 0 && System.currentTimeMillis() < pulseEndTime; }
    
    /**
     * The set commands go out only for channels with a positive effective limit, while clear goes
     * to both; the local fields are zeroed either way.
     */
    public void resetStrength() {
        if (!isReady()) return;
        sendStrengthSet(1, 0);
        sendStrengthSet(2, 0);
        clearPulse(1);
        clearPulse(2);
        strengthA = 0; strengthB = 0; pulseEndTime = 0;
        notifyStrengthChanged();
        IxteVanClient.getLogger().info("Strength reset to 0");
    }
    
    public void addListener(ConnectionListener listener) { listeners.add(listener); }
    public void removeListener(ConnectionListener listener) { listeners.remove(listener); }
    
    /**
     * The hardware state is sent only when crossing into or out of CONNECTED, so CONNECTING to
     * DISCONNECTED sends nothing; listeners are told even when the state is unchanged.
     */
    private void setState(ConnectionState newState) {
        // 设备连接/断开时告知联机服务器（玩家列表、链路规则与图标依赖它）
        if ((newState == ConnectionState.CONNECTED) != (state == ConnectionState.CONNECTED)) {
            MultiplayerClientNet.sendHardwareState(newState == ConnectionState.CONNECTED);
        }
        this.state = newState;
        for (ConnectionListener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }
    
    /**
     * Reports the recorded strengths, not values the app sent.
     */
    private void notifyStrengthChanged() {
        for (ConnectionListener listener : listeners) {
            listener.onStrengthChanged(strengthA, strengthB);
        }
    }
    
    @Override
    public void onAppConnected() {
        IxteVanClient.getLogger().info("App connected successfully");
        int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
        int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
        int maxStrength = IxteVanConfig.INSTANCE.maxStrength;
        int effectiveLimitA = Math.min(cfgLimitA, maxStrength);
        int effectiveLimitB = Math.min(cfgLimitB, maxStrength);
        
        // 判断是否为自动重连（之前有过连接记录 → appLimitReceived为true）
        boolean isReconnect = appLimitReceived;
        
        // 清除旧的APP限制值，等待APP重新回报
        appLimitA = 0; 
        appLimitB = 0;
        appLimitReceived = false;
        initialSyncDone = false;
        lastLimitCategoryA = null;
        lastLimitCategoryB = null;
        setState(ConnectionState.CONNECTED);
        
        // 连接后将强度归零
        if (isReady()) {
            // 通道强度归零
            server.sendMessage("strength-1+2+0");
            server.sendMessage("strength-2+2+0");
            strengthA = 0; strengthB = 0;
            notifyStrengthChanged();
            initialSyncDone = true;
            IxteVanClient.getLogger().info("Initial sync complete, strength reset to 0");
        }
        
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                if (isReconnect) {
                    mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§a✓ APP已自动重连"));
                } else {
                    mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§a✓ 郊狼APP已连接，请在APP中手动调整A/B通道上限至 A:" + effectiveLimitA + " B:" + effectiveLimitB));
                }
            }
        });
        IxteVanClient.getLogger().info("App connected, game limit A:{}/B:{}", cfgLimitA, cfgLimitB);
    }
    
    @Override
    public void onAppDisconnected() {
        // The server keeps running and the state returns to CONNECTING. App limits and
        // appLimitReceived are kept so the next connect counts as a reconnect, while the
        // categories are reset so the next report is announced again.
        IxteVanClient.getLogger().info("App disconnected (may be temporary)");
        strengthA = 0;
        strengthB = 0;
        lastLimitCategoryA = null;
        lastLimitCategoryB = null;
        setState(ConnectionState.CONNECTING);
        
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.player != null) {
                // WIKI链接：点击打开 Wiki
                var wikiLink = net.minecraft.network.chat.Component.literal("§e§nWiki")
                    .setStyle(net.minecraft.network.chat.Style.EMPTY
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.OpenUrl(
                            java.net.URI.create("https://wiki.example/dglab/")))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                            net.minecraft.network.chat.Component.literal("§e点击打开官方 Wiki"))));
                mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "§e⚠ APP 暂时断开连接。可能锁屏，请解锁手机。如不行，请查看 ")
                    .append(wikiLink));
            }
        });
    }
    
    @Override
    public void onAppMessage(String message) {
        IxteVanClient.getLogger().info("App message: {}", message);
        
        // V3 strength-A+B+LimitA+LimitB 格式
        if (message.startsWith("strength-")) {
            // For example, "strength-5+3+40+60" gives strengths 5/3 and limits 40/60. The reported
            // strengths are only logged, and strengthA/B are not overwritten.
            String data = message.substring("strength-".length());
            String[] parts = data.split("\\+");
            // Messages with fewer than four parts are ignored. All four parts are parsed before
            // any field is written, so a non-numeric part leaves the limits unchanged.
            if (parts.length >= 4) {
                try {
                    int valA = Integer.parseInt(parts[0]);
                    int valB = Integer.parseInt(parts[1]);
                    int limitA = Integer.parseInt(parts[2]);
                    int limitB = Integer.parseInt(parts[3]);
                    appLimitA = limitA;
                    appLimitB = limitB;
                    boolean wasAppLimitReceived = appLimitReceived;
                    appLimitReceived = true;
                    IxteVanClient.getLogger().info("App reported: strength A={}, B={}, limit A={}, B={}", valA, valB, limitA, limitB);
                    
                    // 限制不足检测
                    int cfgLimitA = IxteVanConfig.INSTANCE.channelLimitA;
                    int cfgLimitB = IxteVanConfig.INSTANCE.channelLimitB;
                    
                    // With a config limit of 50: 0 is ZERO, 30 is BELOW, and 50 or more is OK.
                    LimitCategory catA = categorizeLimitSingle(limitA, cfgLimitA);
                    LimitCategory catB = categorizeLimitSingle(limitB, cfgLimitB);
                    
                    boolean catAChanged = (lastLimitCategoryA == null) || (catA != lastLimitCategoryA);
                    boolean catBChanged = (lastLimitCategoryB == null) || (catB != lastLimitCategoryB);
                    // 首次收到APP回报或分类变化时才提示
                    if (!wasAppLimitReceived || catAChanged || catBChanged) {
                        lastLimitCategoryA = catA;
                        lastLimitCategoryB = catB;
                        
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        mc.execute(() -> {
                            if (mc.player != null) {
                                // When both channels are 0, a single combined message replaces the
                                // two per-channel ones.
                                if (catA == LimitCategory.ZERO && catB == LimitCategory.ZERO) {
                                    mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                        "§c⚠ APP端A/B通道上限均为0，设备无法输出！请在APP SOCKET控制中点击+按钮将上限调至游戏上限以上"));
                                } else {
                                    // A通道提示
                                    if (catAChanged || !wasAppLimitReceived) {
                                        if (catA == LimitCategory.ZERO) {
                                            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                                "§c⚠ A通道上限为0，请继续调整！"));
                                        } else if (catA == LimitCategory.BELOW) {
                                            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                                "§e⚠ A通道上限:" + limitA + " 低于游戏配置(" + cfgLimitA + ")，请继续调整"));
                                        } else {
                                            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                                "§a✓ A通道上限:" + limitA + " 已满足游戏配置！"));
                                        }
                                    }
                                    // B通道提示
                                    if (catBChanged || !wasAppLimitReceived) {
                                        if (catB == LimitCategory.ZERO) {
                                            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                                "§c⚠ B通道上限为0，请继续调整！"));
                                        } else if (catB == LimitCategory.BELOW) {
                                            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                                "§e⚠ B通道上限:" + limitB + " 低于游戏配置(" + cfgLimitB + ")，请继续调整"));
                                        } else {
                                            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                                "§a✓ B通道上限:" + limitB + " 已满足游戏配置！"));
                                        }
                                    }
                                }
                            }
                        });
                    }
                    
                    // Listeners are notified after every parsed report, even when no announcement
                    // was made.
                    notifyStrengthChanged();
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }
    }
    
    @Override
    public void onServerStarted() {}
    
    @Override
    public void onServerError(Exception ex) {
        // Only the state changes here; the server field is kept.
        setState(ConnectionState.DISCONNECTED);
    }
    
    @Override
    public void onLogUpdate(String message) {
        // Keeps at most 50 entries by dropping the oldest once a new line pushes the size past 50.
        connectionLog.add(message);
        if (connectionLog.size() > 50) connectionLog.remove(0);
    }
    
    /**
     * 单通道限制分类
     */
    private LimitCategory categorizeLimitSingle(int limit, int cfgLimit) {
        // A limit equal to the config value counts as OK; any other non-zero value below it is
        // BELOW.
        if (limit == 0) return LimitCategory.ZERO;
        if (limit < cfgLimit) return LimitCategory.BELOW;
        return LimitCategory.OK;
    }

}
