/*
 * Starts one client for the whole class with the default config. The tests check that it listens
 * on its server port, opens the main menu by command and by key, and answers the /dglab debug and
 * testport commands. On teardown it quits the client and checks that the port has been released.
 */
package com.ixtevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.screen.MainMenuScreen;

import game.Game;

/** 启动、菜单命令与按键、/dglab 命令、退出。 */
class ClientStartTest {
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("");
    }

    @AfterAll
    static void stop() throws Exception {
        // Read before quitting so the same port can be checked after the server stops.
        int port = IxteVanConfig.INSTANCE.serverPort;
        TestGame.command(game, "quit");
        assertFalse(DeviceManager.getInstance().isServerRunning());
        // Binding the port throws if anything still holds it, which fails the teardown.
        new ServerSocket(port).close(); // 端口已释放
    }

    @Test
    void startReadsConfigAndListensOnTheServerPort() throws Exception {
        int port = IxteVanConfig.INSTANCE.serverPort;
        // Accepts any port from 8877 to 8899, and the QR content must point at that port on the
        // loopback address.
        assertTrue(port >= 8877 && port <= 8899, "port " + port);
        assertTrue(DeviceManager.getInstance().getQrCodeContent().contains("ws://127.0.0.1:" + port + "/"));
    }

    @Test
    void menuCommandAndKeyOpenTheMainMenu() throws Exception {
        String out = TestGame.command(game, "/ixtevan");
        out += TestGame.command(game, "screen");
        assertTrue(out.contains("[screen] " + MainMenuScreen.class.getName()), out);
        for (String label : new String[] {"扫码连接", "模组配置", "HUD位置编辑", "返回游戏"}) {
            assertTrue(out.contains("[widget] Button \"" + label + "\""), label);
        }
        assertTrue(TestGame.command(game, "esc").contains("[screen] none"));
        TestGame.command(game, "key key.ixtevan.open_menu");
        // The key opens the menu asynchronously, so the test waits for the screen instead of
        // reading the command output.
        TestGame.await("menu from key", 2000, () -> game.minecraft().gui.screen() instanceof MainMenuScreen);
        TestGame.command(game, "esc");
    }

    @Test
    void dglabDebugAndTestport() throws Exception {
        TestGame.command(game, "/dglab debug");
        // The debug lines are read from the full console output once the Log entries: line
        // appears, not from the command's own output.
        TestGame.await("debug lines", 2000, () -> TestGame.output().contains("Log entries:"));
        String out = TestGame.output();
        assertTrue(out.contains("[chat] [DGLab Debug]"), out);
        assertTrue(out.contains("[chat]   Server running: true"), out);
        assertTrue(out.contains("[chat]   QR: ") && out.contains(":" + IxteVanConfig.INSTANCE.serverPort + "/"), out);

        // 服务器占着端口：报告 BLOCKED；换一个空闲端口：报告 available
        TestGame.command(game, "/dglab testport");
        TestGame.await("testport", 2000, () -> TestGame.output().contains("is BLOCKED"));
        int saved = IxteVanConfig.INSTANCE.serverPort;
        // Port 0 lets the OS pick a free port; the socket is closed before testport runs so that
        // port is free when checked.
        try (ServerSocket free = new ServerSocket(0)) {
            IxteVanConfig.INSTANCE.serverPort = free.getLocalPort();
        }
        TestGame.command(game, "/dglab testport");
        TestGame.await("testport", 2000, () -> TestGame.output().contains("is available"));
        // Restored so the teardown checks the port the server actually used.
        IxteVanConfig.INSTANCE.serverPort = saved;
        assertEquals(saved, IxteVanConfig.INSTANCE.serverPort);
    }
}
