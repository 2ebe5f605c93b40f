/*
 * Client entry point that, on Fabric client startup, loads the config, registers the HUD, a key
 * binding, event listeners, networking and client commands, and then starts the device manager's
 * embedded server. DeviceManager is a shared singleton used by the startup step, the
 * client-stopping listener, the JVM shutdown hook and the debug command. Shutdown is handled
 * twice: the client-stopping listener zeroes strength and shuts down gracefully, and the JVM hook
 * force-stops as a last resort. The open-menu key and the /ixtevan command both open the main menu
 * through CompatHelper.
 */
package com.ixtevan;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler;
import com.ixtevan.hud.IxteVanHud;
import com.ixtevan.multiplayer.MultiplayerClientNet;
import com.ixtevan.screen.MainMenuScreen;
import com.ixtevan.server.ServerSideInit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blank DG-LAB 客户端入口
 */
public class IxteVanClient implements ClientModInitializer {
    public static final String MOD_ID = "ixtevan";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // 按键：打开 Blank DG-LAB 菜单
    public static KeyMapping.Category MOD_CATEGORY;
    /**
     * Assigned in registerKeyBindings, which runs before any client tick can poll it in the
     * end-of-tick listener.
     */
    private static KeyMapping openMenuKey;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Blank DG-LAB initializing...");

        // 1. 初始化配置
        initConfig();

        // 2. 注册 HUD 渲染
        registerHud();

        // 3. 注册按键绑定
        registerKeyBindings();

        // 4. 注册事件监听
        registerEventListeners();

        // 5. 注册命令（客户端）
        registerCommands();

        // This is logged before connect is called, so it does not mean the embedded server has
        // started.
        LOGGER.info("Blank DG-LAB initialized successfully.");

        // 6. 自动启动内置服务器
        DeviceManager.getInstance().connect();

        // 7. 注册JVM关闭钩子确保服务器停止
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs on its own thread, named DGLab-Shutdown, when the JVM exits, including
            // exits where the client-stopping listener never ran.
            LOGGER.info("Shutting down DG-LAB embedded server...");
            try {
                DeviceManager dm = DeviceManager.getInstance();
                // forceStop is used rather than shutdown, and any exception is only logged.
                dm.forceStop();
            } catch (Exception e) {
                LOGGER.error("Error during shutdown", e);
            }
        }, "DGLab-Shutdown"));
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * 初始化配置
     */
    private void initConfig() {
        IxteVanConfig.load();
    }

    /**
     * 注册 HUD 渲染
     */
    private void registerHud() {
        IxteVanHud.register();
    }

    /**
     * 注册按键绑定
     */
    private void registerKeyBindings() {
        // The category gets the identifier ixtevan:category and must be registered before the
        // KeyMapping that references it; B is only the default and the player can rebind it.
        MOD_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "category"));
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ixtevan.open_menu",
                GLFW.GLFW_KEY_B,
                MOD_CATEGORY
        ));
    }

    /**
     * 注册事件监听
     */
    private void registerEventListeners() {
        // 初始化游戏事件处理器
        GameEventHandler.register();

        // 联机：注册网络通道与转发（内置服务器同样作为联机主机），并注册客户端接收
        ServerSideInit.ensureInit();
        MultiplayerClientNet.register();

        // 按键检测（在 END_CLIENT_TICK 中处理）
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is drained in a loop, so several presses queued within one tick each
            // set a new MainMenuScreen, built with a null argument.
            while (openMenuKey.consumeClick()) {
                // 打开 Blank DG-LAB 菜单
                CompatHelper.setScreen(client, new MainMenuScreen(null));
            }
        });

        // 客户端关闭时断开
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            LOGGER.info("Minecraft client stopping, disconnecting DG-LAB...");
            try {
                DeviceManager dm = DeviceManager.getInstance();
                // The strength is reset only while a device is connected. The 100 ms pause blocks
                // the stopping thread so the reset gets a moment to go out before shutdown.
                if (dm.isConnected()) {
                    dm.resetStrength();
                    Thread.sleep(100);
                }
                dm.shutdown();
            } catch (Exception e) {
                LOGGER.error("Error during client stopping", e);
                // Any exception, including an interrupted sleep or a failing shutdown, falls back
                // to forceStop.
                DeviceManager.getInstance().forceStop();
            }
        });
    }

    /**
     * 注册客户端命令
     */
    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // /ixtevan - 打开菜单
            dispatcher.register(net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal("ixtevan")
                    .executes(context -> {
                        // The screen change is deferred to the client thread through execute.
                        // Returning 1 reports success to the command dispatcher whether or not the
                        // screen opens.
                        Minecraft.getInstance().execute(() -> {
                            CompatHelper.setScreen(Minecraft.getInstance(), new MainMenuScreen(null));
                        });
                        return 1;
                    }));

            // /dglab debug - 显示连接调试信息
            // /dglab testport - 测试端口
            dispatcher.register(net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal("dglab")
                    .then(net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal("debug")
                            .executes(context -> {
                                Minecraft mc = Minecraft.getInstance();
                                DeviceManager dm = DeviceManager.getInstance();

                                // All reads of the manager and the config happen inside the
                                // deferred task, and nothing at all is printed when there is no
                                // player.
                                mc.execute(() -> {
                                    if (mc.player != null) {
                                        var p = mc.player;
                                        p.sendSystemMessage(Component.literal("§6[DGLab Debug]"));
                                        p.sendSystemMessage(Component.literal("§7  Server running: " + dm.isServerRunning()));
                                        p.sendSystemMessage(Component.literal("§7  Connected: " + dm.isConnected()));
                                        p.sendSystemMessage(Component.literal("§7  State: " + dm.getState()));
                                        String qr = dm.getQrCodeContent();
                                        p.sendSystemMessage(Component.literal("§7  QR: " + (qr != null ? qr : "null")));
                                        p.sendSystemMessage(Component.literal("§7  Port: " + IxteVanConfig.INSTANCE.serverPort));
                                        p.sendSystemMessage(Component.literal("§7  Manual IP: " + IxteVanConfig.INSTANCE.manualIp));
                                        java.util.List<String> logs = dm.getConnectionLog();
                                        p.sendSystemMessage(Component.literal("§7  Log entries: " + logs.size()));
                                        // Only the last five log entries are shown. With 12
                                        // entries, i runs from 7 to 11; with 3 entries, it runs
                                        // from 0 to 2.
                                        for (int i = Math.max(0, logs.size() - 5); i < logs.size(); i++) {
                                            p.sendSystemMessage(Component.literal("§8  " + logs.get(i)));
                                        }
                                    }
                                });
                                return 1;
                            }))
                    .then(net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal("testport")
                            .executes(context -> {
                                int port = IxteVanConfig.INSTANCE.serverPort;
                                try {
                                    // The configured port is bound and released at once, so
                                    // "available" only means it was free at that instant. If the
                                    // embedded server already listens on that port, the bind fails
                                    // and the port is reported as BLOCKED.
                                    java.net.ServerSocket testSocket = new java.net.ServerSocket(port);
                                    testSocket.close();
                                    Minecraft.getInstance().execute(() -> {
                                        if (Minecraft.getInstance().player != null) {
                                            Minecraft.getInstance().player.sendSystemMessage(
                                                    Component.literal("§aPort " + port + " is available"));
                                        }
                                    });
                                } catch (java.io.IOException e) {
                                    // The exception message is captured in the lambda and sent on
                                    // the client thread.
                                    Minecraft.getInstance().execute(() -> {
                                        if (Minecraft.getInstance().player != null) {
                                            Minecraft.getInstance().player.sendSystemMessage(
                                                    Component.literal("§cPort " + port + " is BLOCKED: " + e.getMessage()));
                                        }
                                    });
                                }
                                return 1;
                            })));
        });
    }
}
