/*
 * Runs the game in the same JVM and captures console output: a static initializer copies
 * everything printed to System.out into OUT, command returns the part printed while one command
 * ran, and output returns all of it. start resets the working directory, writes a config and waits
 * for the embedded server. pairApp connects a DGLabApp client to the mod's QR address, and sent
 * and awaitSent read back what that client received, with each pulse message shortened to its
 * channel and frame count.
 */
package com.ixtevan;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.ixtevan.device.DeviceManager;

import dglab.app.DGLabApp;
import game.Game;

/**
 * 测试辅助：在本 JVM 中经游戏替身启动游戏（每个测试类一个 JVM，游戏目录为 target/test-game），
 * 并读取控制台输出。
 */
public final class TestGame {
    /**
     * StringBuffer is synchronized, so prints from other threads can append while a test reads it.
     */
    private static final StringBuffer OUT = new StringBuffer();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                // Each chunk still goes to the real console and is also decoded as UTF-8 and kept
                // for the tests.
                OUT.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
    }

    private TestGame() {
    }

    /** 清空游戏目录，写入 config/ixtevan.json（manualIp=127.0.0.1 加上给出的 JSON 字段），启动客户端并等内置服务器启动。 */
    public static Game start(String configFields, String... args) throws Exception {
        // The working directory serves as the game directory; its contents are emptied, but the
        // directory itself is kept.
        Path dir = Path.of("").toAbsolutePath();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each file before the directory holding it, so directories are
            // already empty when deleted.
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(dir.resolve("config"));
        String extra = configFields.isEmpty() ? "" : ", " + configFields;
        Files.writeString(dir.resolve("config/ixtevan.json"), "{\"manualIp\": \"127.0.0.1\"" + extra + "}");
        Game game = Game.start(args);
        await("embedded server", 5000, () -> DeviceManager.getInstance().isServerRunning());
        return game;
    }

    /** 在游戏线程上执行一条控制台命令，返回执行期间打印的内容。 */
    public static String command(Game game, String line) throws Exception {
        // Output printed after game.command returns, for example by other threads, is not in the
        // result; callers use await with output for that.
        int from = OUT.length();
        game.command(line);
        return OUT.substring(from);
    }

    /** 到目前为止的全部控制台输出。 */
    public static String output() {
        return OUT.toString();
    }

    /** 等待条件成立（最多 ms 毫秒），不成立则失败。 */
    public static void await(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked first, so one that is already true returns at once; otherwise
        // it polls every 20 ms until it holds or the deadline passes.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** 读取游戏目录下的文件。 */
    public static String read(String path) throws IOException {
        return Files.readString(Path.of(path));
    }

    /** 把 APP 替身经回环 WebSocket 连到模组二维码里的地址，等它绑定并回报上限。 */
    public static DGLabApp pairApp(int limitA, int limitB) throws Exception {
        DeviceManager device = DeviceManager.getInstance();
        await("embedded server", 5000, () -> device.getQrCodeContent() != null);
        DGLabApp app = new DGLabApp(device.getQrCodeContent(), limitA, limitB);
        app.connectBlocking();
        await("APP bound", 5000, () -> app.isBound() && device.isConnected() && device.isAppLimitReceived());
        return app;
    }

    /** APP 从第 from 条起收到的消息，波形写作 pulse-A×帧数。 */
    public static List<String> sent(DGLabApp app, int from) {
        List<String> all = app.getReceived();
        // Math.min makes a start past the end give an empty list. A pulse message such as
        // pulse-A:[f1,f2] keeps its first 7 characters and replaces the JSON array after the colon
        // with its length, giving pulse-A×2.
        return all.subList(Math.min(from, all.size()), all.size()).stream()
                .map(m -> m.startsWith("pulse-")
                        ? m.substring(0, 7) + "×" + JsonParser.parseString(m.substring(8)).getAsJsonArray().size()
                        : m)
                .collect(Collectors.toList());
    }

    /** 等 APP 从第 from 条起依次收到这些消息（中间可夹着别的），超时则列出它收到的。 */
    public static void awaitSent(DGLabApp app, int from, String... messages) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            List<String> got = sent(app, from);
            // Counts how many expected messages appear in order as a subsequence: with got [a, x,
            // b] and messages [a, b], i reaches 2 and the wait ends.
            int i = 0;
            for (String m : got) {
                if (i < messages.length && m.equals(messages[i])) i++;
            }
            if (i == messages.length) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("APP did not get " + List.of(messages) + " in order; got " + got);
            }
            Thread.sleep(20);
        }
    }
}
