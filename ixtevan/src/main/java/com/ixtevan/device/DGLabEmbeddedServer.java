/*
 * Runs a WebSocket server inside the client that a phone app joins by reading a QR string holding
 * this machine's address, the port and a random session id. onOpen accepts only connections whose
 * path equals that id, allows one app at a time, assigns it an id and sends an initial bind.
 * handleMessage then completes the bind, answers heartbeats and passes app messages to the
 * listener. Once bound, commands leave through sendMessage wrapped as "msg" JSON, and timers add
 * periodic heartbeats and a delayed reset to zero. The connection and id fields are shared by
 * socket, timer and caller threads without a common lock.
 */
package com.ixtevan.device;

import com.ixtevan.IxteVanClient;
import com.ixtevan.config.IxteVanConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DGLabEmbeddedServer extends WebSocketServer {
    
    private static final String QR_PREFIX = "https://www.dungeon-lab.com/app-download.php#DGLAB-SOCKET#";
    
    /**
     * The single current app connection. onOpen replaces it, and onClose and stopServer clear it.
     */
    private WebSocket connectedClient;
    /**
     * Our id, sent as clientId in every outgoing frame; onOpen sets it to the session id.
     */
    private String frontendId = null;
    /**
     * The id offered to the app in the initial bind; it is also a fallback for connectedAppId.
     */
    private String appAssignedId = null;
    /**
     * The app id confirmed by a successful bind and used as targetId from then on.
     */
    private String connectedAppId = null;
    
    /**
     * Twenty hex characters; every incoming connection's path must equal this.
     */
    private String sessionClientId = null;
    
    /**
     * True only after a bind succeeds. It gates sendMessage and the heartbeat, while isRunning
     * gates the disconnect callback.
     */
    private boolean isBound = false;
    private boolean isRunning = false;
    
    private final Gson gson = new Gson();
    private final EmbeddedServerListener listener;
    
    /**
     * Capped at 50 entries by log(); synchronized because logging happens on socket, timer and
     * helper threads.
     */
    private final List<String> connectionLog = Collections.synchronizedList(new ArrayList<>());
    
    private Timer heartbeatTimer = null;
    private Timer resetTimer = null;
    
    /**
     * The largest number of waveform frames put into one pulse message by sendTempIntensity.
     */
    private static final int MAX_PULSE_FRAMES = 100;
    
    /**
     * Callbacks are invoked from the server's and the timers' threads, not from the game thread.
     */
    public interface EmbeddedServerListener {
        void onAppConnected();
        void onAppDisconnected();
        void onAppMessage(String message);
        void onServerStarted();
        void onServerError(Exception error);
        void onLogUpdate(String logMessage);
    }
    
    public DGLabEmbeddedServer(int port, EmbeddedServerListener listener) {
        // InetSocketAddress(port) listens on all local interfaces. setReuseAddr must be set before
        // the server starts so that a restart can rebind a port that was closed a moment ago.
        super(new InetSocketAddress(port));
        this.listener = listener;
        setReuseAddr(true);
        regenerateSessionId();
    }
    
    private void regenerateSessionId() {
        // A UUID gives 32 hex characters once the dashes are removed, and the first 20 are kept.
        // This runs only from the constructor, so the id stays fixed for the life of this server.
        sessionClientId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
    
    public List<String> getConnectionLog() {
        // Returns a copy so callers can iterate without holding the synchronized list's lock.
        return new ArrayList<>(connectionLog);
    }
    
    private void log(String msg) {
        IxteVanClient.getLogger().info("[DGLab-WS] {}", msg);
        connectionLog.add(msg);
        // Checking after the add keeps the list at 50: the 51st message removes the oldest one.
        if (connectionLog.size() > 50) connectionLog.remove(0);
        listener.onLogUpdate(msg);
    }
    
    public String getQrCodeContent() {
        String ip = resolveConnectionHost();
        return QR_PREFIX + "ws://" + ip + ":" + getPort() + "/" + sessionClientId;
    }
    
    public boolean isRunning() {
        return isRunning;
    }
    
    public boolean isConnected() {
        // An open socket is not enough; the app must also have completed a bind.
        return isBound && connectedClient != null && connectedClient.isOpen();
    }
    
    /**
     * Needs both ids, so it does nothing before a bind. It sends straight through the socket
     * rather than through sendMessage, so it still works after stopServer has cleared isBound. The
     * 200 ms sleep lets the notice go out before the close, and any failure is ignored.
     */
    public void sendDisconnectToApp() {
        if (connectedClient == null || !connectedClient.isOpen()) return;
        if (frontendId == null || connectedAppId == null) return;
        
        try {
            String unbindMsg = "{\"type\":\"bind\",\"clientId\":\"" + frontendId 
                + "\",\"targetId\":\"" + connectedAppId + "\",\"message\":\"500\",\"statusCode\":500}";
            connectedClient.send(unbindMsg);
            log("Sent disconnect notice to APP");
            Thread.sleep(200);
        } catch (Exception ignored) {}
    }
    
    public void stopServer() {
        // Flags are cleared first, so onClose will not report a disconnect and sendMessage and the
        // timers stop sending while teardown runs.
        isRunning = false;
        isBound = false;
        
        stopHeartbeat();
        cancelReset();
        sendDisconnectToApp();
        
        // connectedClient is cleared before the close, so onClose sees a connection that is no
        // longer current and returns early.
        WebSocket clientToClose = connectedClient;
        connectedClient = null;
        
        if (clientToClose != null && clientToClose.isOpen()) {
            try {
                clientToClose.close(CloseFrame.NORMAL, "Server shutting down");
                
                // Waits up to 30 × 100 ms = 3 s for the close handshake, then drops the connection
                // outright.
                for (int i = 0; i < 30 && clientToClose.isOpen(); i++) {
                    Thread.sleep(100);
                }
                
                if (clientToClose.isOpen()) {
                    clientToClose.closeConnection(CloseFrame.NORMAL, "Force close");
                }
            } catch (Exception ignored) {}
        }
        
        connectedAppId = null;
        appAssignedId = null;
        frontendId = null;
        
        try {
            // Waits up to 3000 ms for the server to stop. If that wait is interrupted, the
            // interrupt flag is restored and an immediate stop(0) is tried.
            stop(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            try { stop(0); } catch (Exception ignored) {}
        }
        
        log("Server stopped");
    }
    
    /**
     * A manual IP is used only if it is non-blank, is not "localhost" and passes the dotted-quad
     * check; otherwise the address is detected automatically.
     */
    private String resolveConnectionHost() {
        String manualIp = IxteVanConfig.INSTANCE.manualIp;
        if (manualIp != null && !manualIp.trim().isEmpty()
                && !"localhost".equalsIgnoreCase(manualIp.trim())) {
            String trimmed = manualIp.trim();
            if (isValidIpv4(trimmed)) {
                return trimmed;
            } else {
                IxteVanClient.getLogger().warn("Invalid manualIp '{}', falling back to auto-detect", trimmed);
            }
        }
        return getLocalIpAddress();
    }
    
    private boolean isValidIpv4(String ip) {
        if (ip == null) return false;
        // The -1 limit keeps empty trailing parts, so "1.2.3." yields four parts whose last one
        // fails to parse, and "1.2.3.4.5" is rejected by the count.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
    
    private String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(
                    NetworkInterface.getNetworkInterfaces());
            
            for (NetworkInterface ni : interfaces) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || !(addr instanceof Inet4Address)) continue;
                    String ip = addr.getHostAddress();
                    if (ip.startsWith("10.")
                            || (ip.startsWith("172.")
                                && Integer.parseInt(ip.split("\\.")[1]) >= 16
                                && Integer.parseInt(ip.split("\\.")[1]) <= 31)
                            || ip.startsWith("192.168.")) {
                        return ip;
                    }
                }
            }
            
            for (NetworkInterface ni : interfaces) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            IxteVanClient.getLogger().error("Failed to get local IP", e);
        }
        return "127.0.0.1";
    }
    
    public static boolean isPortAvailable(int port) {
        // Returns true only if a bind on the port succeeds; try-with-resources closes the socket
        // again at once.
        try (ServerSocket ss = new ServerSocket(port)) {
            ss.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    public void onStart() {
        // The library calls onStart once the server is listening; only then does isRunning become
        // true.
        isRunning = true;
        log("Server started on port " + getPort() + " sessionId=" + sessionClientId);
        listener.onServerStarted();
    }
    
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        log("Connection from " + conn.getRemoteSocketAddress() + " path=" + path);
        
        // The check goes through matchesSessionPath, so only a client that has the QR's session id
        // gets past this point.
        if (!matchesSessionPath(path)) {
            log("Rejected: session path mismatch, closing");
            conn.close(CloseFrame.POLICY_VALIDATION, "Unknown session");
            return;
        }
        
        // A second app is turned away with an error frame while a bound app is still open. Its
        // later onClose does not touch the current app, because it was never made connectedClient.
        if (isBound && connectedClient != null && connectedClient.isOpen()) {
            log("Rejected: already bound, closing");
            conn.send("{\"type\":\"error\",\"message\":\"400\"}");
            conn.close();
            return;
        }
        
        // An earlier connection that opened but never bound is closed in favour of this one.
        // connectedClient is reassigned right after, so that old connection's onClose returns
        // early.
        if (connectedClient != null && connectedClient.isOpen() && !isBound) {
            log("Replacing stale connection");
            try { connectedClient.close(CloseFrame.NORMAL, "Replaced by new connection"); } catch (Exception ignored) {}
        }
        
        connectedClient = conn;
        isBound = false;
        
        // frontendId equals the session id taken from the QR path, and each new connection gets a
        // fresh appAssignedId.
        frontendId = sessionClientId;
        appAssignedId = UUID.randomUUID().toString();
        
        log("IDs: frontendId=" + frontendId + " appAssignedId=" + appAssignedId);
        
        // Offers appAssignedId as the app's clientId with an empty targetId.
        String bindMsg = "{\"type\":\"bind\",\"clientId\":\"" + appAssignedId 
            + "\",\"targetId\":\"\",\"message\":\"targetId\"}";
        
        // Sent from its own thread after a 150 ms delay, and only if the socket is still open by
        // then.
        new Thread(() -> {
            try { Thread.sleep(150); } catch (InterruptedException ignored) {}
            if (conn.isOpen()) {
                conn.send(bindMsg);
                log("Sent initial bind to APP: assignedId=" + appAssignedId);
            }
        }, "DGLab-BindSend").start();
    }
    
    /**
     * Drops any query string, then leading and trailing slashes; for example, "//abc/?x=1" becomes
     * "abc", which must equal the session id exactly.
     */
    private boolean matchesSessionPath(String path) {
        if (path == null || sessionClientId == null) return false;
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        String id = path.replaceAll("^/+|/+$", "");
        return sessionClientId.equals(id);
    }
    
    @Override
    public void onMessage(WebSocket conn, String message) {
        // Frames from rejected or replaced sockets are ignored, so only the current connection can
        // bind or send messages.
        if (conn != connectedClient) {
            log("Ignored message from unbound connection " + conn.getRemoteSocketAddress());
            return;
        }
        log("Received: " + message);
        handleMessage(message);
    }
    
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log("Closed: code=" + code + " reason=" + reason + " remote=" + remote);
        // 被拒绝或已被替换的连接关闭时，不影响当前 APP
        if (conn != connectedClient) return;
        
        // Clearing the ids makes later sendMessage calls skip until a new connection binds and
        // gets fresh ids.
        stopHeartbeat();
        
        if (connectedClient == conn) {
            connectedClient = null;
            connectedAppId = null;
            appAssignedId = null;
            frontendId = null;
            isBound = false;
        }
        
        // Reported only while running, so the closes that stopServer causes do not produce a
        // disconnect callback.
        if (isRunning) {
            listener.onAppDisconnected();
        }
    }
    
    @Override
    public void onError(WebSocket conn, Exception ex) {
        log("Error: " + ex.getMessage());
        // conn 为空：服务器本身出错（如端口已被占用而无法启动）
        if (conn == null) listener.onServerError(ex);
    }
    
    /**
     * Only the types bind, heartbeat and msg are acted on, and any other type is ignored. Input
     * that is not JSON, or a field that is not a string, throws and is logged as a parse error; an
     * empty message parses to null.
     */
    private void handleMessage(String message) {
        try {
            JsonObject json = gson.fromJson(message, JsonObject.class);
            if (json == null) {
                log("Invalid JSON");
                return;
            }
            
            String type = json.has("type") ? json.get("type").getAsString() : null;
            
            if ("bind".equals(type)) {
                String msgContent = json.has("message") ? json.get("message").getAsString() : null;
                String msgClientId = json.has("clientId") ? json.get("clientId").getAsString() : null;
                String msgTargetId = json.has("targetId") ? json.get("targetId").getAsString() : null;
                
                log("Bind request: clientId=" + msgClientId + " targetId=" + msgTargetId + " message=" + msgContent);
                
                boolean bindOk = false;
                
                // A bind counts only with message "DGLAB" after onOpen has set the ids. The first
                // match wins: clientId equal to frontendId takes targetId as the app id, targetId
                // equal to appAssignedId takes clientId, and clientId equal to appAssignedId takes
                // appAssignedId. The first two fall back to appAssignedId when the field is empty.
                // For example, clientId=session id and targetId=X gives connectedAppId X.
                if ("DGLAB".equals(msgContent) && frontendId != null) {
                    if (frontendId.equals(msgClientId)) {
                        connectedAppId = (msgTargetId != null && !msgTargetId.isEmpty()) ? msgTargetId : appAssignedId;
                        bindOk = true;
                        log("Bind V2: clientId=frontendId(" + frontendId + ") -> app=" + connectedAppId);
                    }
                    else if (appAssignedId != null && appAssignedId.equals(msgTargetId)) {
                        connectedAppId = (msgClientId != null && !msgClientId.isEmpty()) ? msgClientId : appAssignedId;
                        bindOk = true;
                        log("Bind alt: targetId=appAssignedId(" + appAssignedId + ") -> app=" + connectedAppId);
                    }
                    else if (appAssignedId != null && appAssignedId.equals(msgClientId)) {
                        connectedAppId = appAssignedId;
                        bindOk = true;
                        log("Bind alt2: clientId=appAssignedId(" + appAssignedId + ")");
                    }
                }
                
                if (bindOk) {
                    // The confirmation carries statusCode 200 and both ids. isBound is set only
                    // after it is sent, and the heartbeat then starts for this binding.
                    String successMsg = "{\"type\":\"bind\",\"clientId\":\"" + frontendId 
                        + "\",\"targetId\":\"" + connectedAppId + "\",\"message\":\"200\",\"statusCode\":200}";
                    connectedClient.send(successMsg);
                    log("Bind SUCCESS: frontendId=" + frontendId + " appId=" + connectedAppId);
                    isBound = true;
                    startHeartbeat();
                    listener.onAppConnected();
                } else {
                    log("Bind FAILED: frontendId=" + frontendId + " appAssignedId=" + appAssignedId 
                        + " got clientId=" + msgClientId + " targetId=" + msgTargetId + " message=" + msgContent);
                }
            }
            else if ("heartbeat".equals(type)) {
                // Echoes the app's heartbeat. Before a bind the target falls back to
                // appAssignedId.
                if (connectedClient != null && connectedClient.isOpen()) {
                    String hbTarget = connectedAppId != null ? connectedAppId : appAssignedId;
                    connectedClient.send("{\"type\":\"heartbeat\",\"clientId\":\"" + frontendId 
                        + "\",\"targetId\":\"" + hbTarget + "\",\"message\":\"200\"}");
                }
            }
            else if ("msg".equals(type)) {
                // Only the message text is passed on to the listener, unparsed; a msg frame
                // without a message field is dropped.
                String msgContent = json.has("message") ? json.get("message").getAsString() : null;
                if (msgContent != null) {
                    listener.onAppMessage(msgContent);
                }
            }
            
        } catch (Exception e) {
            log("Parse error: " + e.getMessage());
        }
    }
    
    private void startHeartbeat() {
        // Any previous timer is cancelled first, so at most one runs at a time. It is a daemon
        // timer, so it does not hold the JVM open, and it fires 10 s after the bind and every 60 s
        // after that.
        stopHeartbeat();
        heartbeatTimer = new Timer("DGLab-Heartbeat", true);
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                WebSocket client = connectedClient; // 另一线程可能同时把它置空
                // The isBound check stops beats after stopServer or a close, even if the timer
                // fires once more.
                if (client != null && client.isOpen() && isBound) {
                    Map<String, String> heartbeat = new HashMap<>();
                    heartbeat.put("type", "heartbeat");
                    heartbeat.put("message", "200");
                    heartbeat.put("clientId", frontendId != null ? frontendId : "");
                    heartbeat.put("targetId", connectedAppId != null ? connectedAppId : "");
                    client.send(gson.toJson(heartbeat));
                }
            }
        }, 10000, 60000);
    }
    
    public void stopHeartbeat() {
        if (heartbeatTimer != null) {
            try { heartbeatTimer.cancel(); } catch (Exception ignored) {}
            heartbeatTimer = null;
        }
    }
    
    /**
     * 在 durationMs 内把通道（1=A, 2=B）保持在 strength：
     * 先清空APP队列，再设置强度，然后每100ms一帧下发节拍波形（每条消息最多100帧）
     */
    public void sendTempIntensity(int channel, int strength, int durationMs) {
        // A strength or duration of zero or less only clears the channel and sets it to zero.
        // Otherwise the frame count is rounded up, so 250 ms gives 3 frames and 12,345 ms gives
        // 124 frames, sent as pulse messages of 100 and 24. The index i runs across the chunks, so
        // the waveform continues where the last message stopped, and any channel other than 1 is
        // labelled B.
        sendMessage("clear-" + channel);
        if (strength <= 0 || durationMs <= 0) {
            sendMessage("strength-" + channel + "+2+0");
            return;
        }
        sendMessage("strength-" + channel + "+2+" + strength);
        String[] wave = DeviceManager.BEAT_WAVEFORM;
        int frames = (durationMs + 99) / 100;
        for (int start = 0; start < frames; start += MAX_PULSE_FRAMES) {
            StringBuilder pulse = new StringBuilder("pulse-" + (channel == 1 ? "A" : "B") + ":[");
            for (int i = start; i < Math.min(frames, start + MAX_PULSE_FRAMES); i++) {
                if (i > start) pulse.append(",");
                pulse.append("\"").append(wave[i % wave.length]).append("\"");
            }
            sendMessage(pulse.append("]").toString());
        }
    }
    
    /** 在 ms 毫秒后将两通道归零；每次调用替换之前的安排 */
    public synchronized void scheduleReset(int ms) {
        // The timer is replaced while holding the lock, so two quick calls leave only the later
        // reset pending. A negative delay is clamped to 0.
        cancelReset();
        resetTimer = new Timer("DGLab-Reset", true);
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If the app has gone by the time the timer fires, nothing is sent; otherwise both
                // channels are cleared and set to zero.
                if (!isConnected()) return;
                for (int ch = 1; ch <= 2; ch++) {
                    sendMessage("clear-" + ch);
                    sendMessage("strength-" + ch + "+2+0");
                }
                log("Scheduled reset: strength A/B -> 0");
            }
        }, Math.max(0, ms));
    }
    
    private synchronized void cancelReset() {
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
    }
    
    public void sendMessage(String message) {
        // Unless an app is bound and its socket is open, the command is dropped and only logged,
        // trimmed to 50 characters.
        if (!isBound || connectedClient == null || !connectedClient.isOpen()) {
            log("sendMessage skipped: isBound=" + isBound 
                + " client=" + (connectedClient != null) + " open=" + (connectedClient != null && connectedClient.isOpen())
                + " msg=" + message.substring(0, Math.min(message.length(), 50)));
            return;
        }
        try {
            Map<String, String> msg = new HashMap<>();
            msg.put("type", "msg");
            msg.put("message", message);
            msg.put("clientId", frontendId != null ? frontendId : "");
            msg.put("targetId", connectedAppId != null ? connectedAppId : "");
            // Gson escapes the text, so quotes or backslashes in a command cannot break the frame,
            // unlike the hand-built bind strings elsewhere in this class.
            String json = gson.toJson(msg);
            connectedClient.send(json);
            IxteVanClient.getLogger().debug("WS sent: {} [clientId={}, targetId={}]", 
                message.substring(0, Math.min(message.length(), 60)), 
                frontendId, connectedAppId);
        } catch (Exception e) {
            // A send failure is logged, not thrown, so callers cannot tell whether a command was
            // delivered.
            log("sendMessage error: " + e.getMessage());
            IxteVanClient.getLogger().error("WS send failed: {}", e.getMessage());
        }
    }
    
    public String getSessionId() {
        // The same 20-character id that appears at the end of the QR string.
        return sessionClientId;
    }
}
