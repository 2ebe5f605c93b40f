/*
 * Sets up the mod on the client. It loads settings, registers the HUD, a menu key, tick and
 * lifecycle listeners and the client commands, and then starts the device manager's connection.
 * Shutdown takes two paths: the client-stopping listener zeroes strength before shutting the
 * device manager down, and a JVM shutdown hook calls forceStop as a backstop. The tick listener
 * reads openMenuKey, which registerKeyBindings assigns, so the key is registered during
 * initialization before any tick runs. The commands only read state from DeviceManager and the
 * config, except testport, which briefly binds the configured port itself.
 */
package com.ixtevan;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler;
import com.ixtevan.hud.IxteVanHud;
import com.ixtevan.screen.MainMenuScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IxteVanClient implements ClientModInitializer {
    
    public static final String MOD_ID = "ixtevan";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Null until registerKeyBindings assigns it during onInitializeClient.
     */
    public static KeyMapping.Category MOD_CATEGORY;
    private static KeyMapping openMenuKey;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Blank DG-LAB initializing...");

        // These steps run in this fixed order, and the device manager is started only after all of
        // them have finished.
        initConfig();
        registerHud();
        registerKeyBindings();
        registerEventListeners();
        registerCommands();
        
        LOGGER.info("Blank DG-LAB initialized successfully.");
        
        // 自动启动设备管理器
        DeviceManager.getInstance().connect();
        
        // Runs on JVM exit even if the client-stopping listener never ran or failed part way. The
        // catch keeps an exception from escaping the named hook thread and only logs it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down DG-LAB embedded server...");
            try {
                DeviceManager dm = DeviceManager.getInstance();
                dm.forceStop();
            } catch (Exception e) {
                LOGGER.error("Error during shutdown", e);
            }
        }, "DGLab-Shutdown"));
    }

    private void initConfig() {
        IxteVanConfig.load();
    }

    private void registerHud() {
        IxteVanHud.register();
    }

    private void registerKeyBindings() {
        MOD_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MOD_ID, "category")
        );
        // The default key is B; presses are read back in the END_CLIENT_TICK listener below.
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.ixtevan.open_menu",
            GLFW.GLFW_KEY_B,
            MOD_CATEGORY
        ));
    }

    private void registerEventListeners() {
        GameEventHandler.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick returns true once per queued press, so this loop drains every press
            // made since the last tick, and each press opens a new menu screen with no parent.
            while (openMenuKey.consumeClick()) {
                CompatHelper.setScreen(client, new MainMenuScreen(null));
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            LOGGER.info("Minecraft client stopping, disconnecting DG-LAB...");
            try {
                DeviceManager dm = DeviceManager.getInstance();
                // Strength is zeroed only while an app is connected, and the 100 ms sleep gives
                // that message time to go out before shutdown closes the link. If anything throws,
                // forceStop is called instead so the server still goes down.
                if (dm.isConnected()) {
                    dm.resetStrength();
                    // 短暂等待中断消息发出
                    Thread.sleep(100);
                }
                dm.shutdown();
            } catch (Exception e) {
                LOGGER.error("Error during client stopping", e);
                DeviceManager.getInstance().forceStop();
            }
        });
    }

    private void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // 打开菜单
            dispatcher.register(ClientCommands.literal("ixtevan")
                .executes(context -> {
                    // The screen switch is queued through the client's execute rather than done in
                    // the command callback itself; returning 1 reports success to the command
                    // dispatcher.
                    Minecraft.getInstance().execute(() -> {
                        CompatHelper.setScreen(Minecraft.getInstance(), new MainMenuScreen(null));
                    });
                    return 1;
                })
            );

            // 调试命令：诊断连接状态
            dispatcher.register(ClientCommands.literal("dglab")
                .then(ClientCommands.literal("debug")
                    .executes(context -> {
                        Minecraft mc = Minecraft.getInstance();
                        DeviceManager dm = DeviceManager.getInstance();
                        mc.execute(() -> {
                            // All output goes to the local player as system messages, so nothing
                            // is shown while there is no player.
                            if (mc.player != null) {
                                LocalPlayer p = mc.player;
                                p.sendSystemMessage(Component.literal("§6[DGLab Debug]"));
                                p.sendSystemMessage(Component.literal("§7  Server running: " + dm.isServerRunning()));
                                p.sendSystemMessage(Component.literal("§7  Connected: " + dm.isConnected()));
                                p.sendSystemMessage(Component.literal("§7  State: " + dm.getState()));
                                String qr = dm.getQrCodeContent();
                                p.sendSystemMessage(Component.literal("§7  QR: " + (qr != null ? qr : "null")));
                                p.sendSystemMessage(Component.literal("§7  Port: " + IxteVanConfig.INSTANCE.serverPort));
                                p.sendSystemMessage(Component.literal("§7  Manual IP: " + IxteVanConfig.INSTANCE.manualIp));
                                // 显示最近 5 条日志
                                java.util.List<String> logs = dm.getConnectionLog();
                                p.sendSystemMessage(Component.literal("§7  Log entries: " + logs.size()));
                                // Shows at most the five newest entries: with 12 entries i runs
                                // from 7 to 11, and with 3 entries it starts at 0.
                                for (int i = Math.max(0, logs.size() - 5); i < logs.size(); i++) {
                                    p.sendSystemMessage(Component.literal("§8  " + logs.get(i)));
                                }
                            }
                        });
                        return 1;
                    })
                )
                .then(ClientCommands.literal("testport")
                    .executes(context -> {
                        // Availability is tested by opening a ServerSocket on the configured port
                        // and closing it at once. Any IOException, such as the port already being
                        // bound, is reported as blocked along with its message.
                        int port = IxteVanConfig.INSTANCE.serverPort;
                        try {
                            java.net.ServerSocket testSocket = new java.net.ServerSocket(port);
                            testSocket.close();
                            Minecraft.getInstance().execute(() -> {
                                if (Minecraft.getInstance().player != null) {
                                    Minecraft.getInstance().player.sendSystemMessage(
                                        Component.literal("§aPort " + port + " is available"));
                                }
                            });
                        } catch (java.io.IOException e) {
                            Minecraft.getInstance().execute(() -> {
                                if (Minecraft.getInstance().player != null) {
                                    Minecraft.getInstance().player.sendSystemMessage(
                                        Component.literal("§cPort " + port + " is BLOCKED: " + e.getMessage()));
                                }
                            });
                        }
                        return 1;
                    })
                )
            );
        });
    }
}
