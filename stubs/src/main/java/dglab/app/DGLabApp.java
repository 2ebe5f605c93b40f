// Stand-in for the DG-LAB phone APP (SOCKET control, protocol V3): reads the QR code the mod shows, connects to the
// ws:// address in it, binds, reports its strengths and soft limits, and applies the strength/clear/pulse messages.
package dglab.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class DGLabApp extends WebSocketClient {

    private final String sessionId;
    private String appId;
    private volatile boolean bound;
    private int strengthA, strengthB, limitA, limitB;
    private final Deque<String> queueA = new ArrayDeque<>(), queueB = new ArrayDeque<>();
    private final List<String> received = new ArrayList<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private final ScheduledExecutorService pulsePlayer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DGLabApp-Pulse");
        t.setDaemon(true);
        return t;
    });

    /** qrContent: the QR text, e.g. https://...#DGLAB-SOCKET#ws://host:port/sessionId */
    public DGLabApp(String qrContent, int limitA, int limitB) {
        super(URI.create(qrContent.substring(qrContent.indexOf("ws://"))));
        this.sessionId = getURI().getPath().replaceAll("^/+|/+$", "");
        this.limitA = limitA;
        this.limitB = limitB;
        // the device plays one queued 100 ms frame a channel every 100 ms
        pulsePlayer.scheduleAtFixedRate(() -> {
            synchronized (this) {
                queueA.poll();
                queueB.poll();
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** The text of a QR code PNG (zxing javase). */
    public static String decodeQr(File png) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new BufferedImageLuminanceSource(ImageIO.read(png))))).getText();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        System.out.println("[app] connected to " + getURI());
    }

    @Override
    public synchronized void onMessage(String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        String type = json.has("type") ? json.get("type").getAsString() : "";
        String message = json.has("message") ? json.get("message").getAsString() : "";
        System.out.println("[app] <- " + ("msg".equals(type) ? message : text));
        if ("bind".equals(type) && appId == null) {
            appId = json.get("clientId").getAsString();
            send(envelope("bind", "DGLAB"));
        } else if ("bind".equals(type)) {
            bound = "200".equals(message);
            if (bound) report();
        } else if ("msg".equals(type)) {
            received.add(message);
            apply(message);
        }
        printState();
    }

    private void apply(String message) {
        try {
            if (message.startsWith("strength-")) {
                String[] p = message.substring("strength-".length()).split("\\+");
                int ch = Integer.parseInt(p[0]), mode = Integer.parseInt(p[1]), value = Integer.parseInt(p[2]);
                int current = ch == 1 ? strengthA : strengthB;
                int target = mode == 0 ? current - value : mode == 1 ? current + value : value;
                target = Math.max(0, Math.min(target, ch == 1 ? limitA : limitB));
                if (target != current) {
                    if (ch == 1) strengthA = target; else strengthB = target;
                    report();
                }
            } else if (message.startsWith("clear-")) {
                (message.endsWith("1") ? queueA : queueB).clear();
            } else if (message.startsWith("pulse-")) {
                Deque<String> queue = message.startsWith("pulse-A:") ? queueA : queueB;
                for (JsonElement frame : JsonParser.parseString(message.substring(8)).getAsJsonArray()) {
                    queue.add(frame.getAsString());
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[app] bad message: " + e);
        }
    }

    /** Changes the soft limits (the APP's + buttons), clamps the strengths to them and reports. */
    public synchronized void setLimits(int a, int b) {
        limitA = Math.max(0, a);
        limitB = Math.max(0, b);
        strengthA = Math.min(strengthA, limitA);
        strengthB = Math.min(strengthB, limitB);
        if (bound) report();
        printState();
    }

    private void report() {
        send(envelope("msg", "strength-" + strengthA + "+" + strengthB + "+" + limitA + "+" + limitB));
    }

    private String envelope(String type, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("clientId", sessionId);
        json.addProperty("targetId", appId);
        json.addProperty("message", message);
        return json.toString();
    }

    private void printState() {
        System.out.println("[app] A=" + strengthA + " B=" + strengthB + " limit " + limitA + "/" + limitB
            + " queued A=" + queueA.size() + " B=" + queueB.size() + (bound ? "" : " (not bound)"));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("[app] connection closed: code=" + code + " reason=" + reason
            + (remote ? " (by server)" : ""));
        bound = false;
        pulsePlayer.shutdownNow();
        closed.countDown();
    }

    @Override
    public void onError(Exception ex) {
        System.out.println("[app] error: " + ex);
    }

    public boolean isBound() { return bound; }
    public synchronized int getStrengthA() { return strengthA; }
    public synchronized int getStrengthB() { return strengthB; }
    /** The msg texts received so far (strength-/clear-/pulse- ...), oldest first. */
    public synchronized List<String> getReceived() { return new ArrayList<>(received); }

    /** app <QR content, or a PNG of the QR code> [--limit A B] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: app <QR content, or a PNG of the QR code> [--limit A B]");
            return;
        }
        File file = new File(args[0]);
        String qr = file.isFile() ? decodeQr(file) : args[0];
        System.out.println("[app] QR: " + qr);
        if (!qr.contains("ws://")) {
            System.out.println("[app] no ws:// address in the QR code (or no such file)");
            return;
        }
        int a = 200, b = 200;
        if (args.length >= 4 && "--limit".equals(args[1])) {
            a = Integer.parseInt(args[2]);
            b = Integer.parseInt(args[3]);
        }
        DGLabApp app = new DGLabApp(qr, a, b);
        if (!app.connectBlocking(5, TimeUnit.SECONDS)) {
            System.out.println("[app] could not connect to " + app.getURI());
            return;
        }
        // The console takes the place of the APP's on-screen controls: "limit A B" changes both
        // soft limits through setLimits, as the APP's buttons do, and "quit" closes the socket,
        // whose onClose releases the latch that main waits on.
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] p = line.trim().split("\\s+");
                    if (p[0].equals("quit")) {
                        app.close();
                    } else if (p[0].equals("limit") && p.length == 3
                            && p[1].matches("\\d+") && p[2].matches("\\d+")) {
                        app.setLimits(Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                    } else if (!p[0].isEmpty()) {
                        System.out.println("[app] commands: limit A B, quit");
                    }
                }
            } catch (Exception e) {
                System.out.println("[app] console: " + e);
            }
        }, "DGLabApp-Console");
        console.setDaemon(true);
        console.start();
        app.closed.await();
    }
}
