/*
 * Client-side mod entry point that loads config and then wires a key binding, client commands, HUD
 * drawing, per-tick key polling and device cleanup into NeoForge. The constructor runs initConfig
 * before registerListeners. The key binding is registered on the mod bus; the game-bus listeners
 * are registered in the same step. The static openMenuKey is set by the key-mapping event and read
 * on every client tick, so tick polling depends on that registration having run.
 * DeviceManager.getInstance() is the shared device state: commands query it, logout resets and
 * shuts it down, and a JVM shutdown hook force-stops it.
 */
package com.ixtevan;

import com.ixtevan.compat.CompatHelper;
import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler;
import com.ixtevan.hud.IxteVanHud;
import com.ixtevan.screen.MainMenuScreen;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("ixtevan")
public class IxteVanNeoForge {
    public static final String MOD_ID = "ixtevan";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Assigned only in onRegisterKeyMappings and read in onClientTickPost, so it stays null until
     * the mod bus fires key-mapping registration.
     */
    private static KeyMapping openMenuKey;

    public IxteVanNeoForge(IEventBus modEventBus) {
        LOGGER.info("Blank DG-LAB initializing...");
        // Config is loaded before any listener exists, so commands that read
        // IxteVanConfig.INSTANCE can only run after load.
        initConfig();
        registerListeners(modEventBus);
        LOGGER.info("Blank DG-LAB initialized successfully.");
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    private void initConfig() {
        IxteVanConfig.load();
    }

    /**
     * Key-mapping registration is a mod-bus event, while commands, GUI rendering, ticks and logout
     * are game-bus events on NeoForge.EVENT_BUS.
     */
    private void registerListeners(IEventBus modEventBus) {
        // MOD bus events
        modEventBus.addListener(this::onRegisterKeyMappings);

        // NeoForge event bus events
        NeoForge.EVENT_BUS.addListener(this::onRegisterClientCommands);
        NeoForge.EVENT_BUS.addListener(this::onRenderGui);
        NeoForge.EVENT_BUS.addListener(this::onClientTickPost);
        NeoForge.EVENT_BUS.addListener(this::onClientLoggingOut);

        // Game event handler
        GameEventHandler.register();

        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down DG-LAB embedded server...");
            try {
                // Runs on the named shutdown thread when the JVM exits, which also covers exits
                // that never fire a logout event; any exception is logged so the hook itself does
                // not throw.
                DeviceManager dm = DeviceManager.getInstance();
                dm.forceStop();
            } catch (Exception e) {
                LOGGER.error("Error during shutdown", e);
            }
        }, "DGLab-Shutdown"));
    }

    /**
     * Graceful path: when connected, strength is reset, then the event thread sleeps 100 ms so the
     * reset is issued before shutdown runs; any failure falls back to forceStop.
     */
    private void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LOGGER.info("Player logging out, disconnecting DG-LAB...");
        try {
            DeviceManager dm = DeviceManager.getInstance();
            if (dm.isConnected()) {
                dm.resetStrength();
                // Thread.sleep can throw InterruptedException, which lands in the catch below and
                // triggers forceStop.
                Thread.sleep(100);
            }
            dm.shutdown();
        } catch (Exception e) {
            LOGGER.error("Error during logout cleanup", e);
            DeviceManager.getInstance().forceStop();
        }
    }

    /**
     * Created during class initialisation with the id ixtevan:category, before any key mapping
     * that uses it is built.
     */
    private static final KeyMapping.Category MOD_KEY_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MOD_ID, "category"));

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Defaults to the B key; players can rebind it under this translation key.
        openMenuKey = new KeyMapping(
                "key.ixtevan.open_menu",
                GLFW.GLFW_KEY_B,
                MOD_KEY_CATEGORY
        );
        event.register(openMenuKey);
    }

    private void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("ixtevan")
                .executes(context -> {
                    // The screen change is queued on Minecraft's executor rather than set inside
                    // the command callback; returning 1 reports a single success.
                    Minecraft.getInstance().execute(() -> {
                        CompatHelper.setScreen(Minecraft.getInstance(), new MainMenuScreen(null));
                    });
                    return 1;
                }));

        dispatcher.register(Commands.literal("dglab")
                .then(Commands.literal("debug")
                        .executes(context -> {
                            Minecraft mc = Minecraft.getInstance();
                            DeviceManager dm = DeviceManager.getInstance();
                            // DeviceManager values are read when the queued task runs, not when
                            // the command is typed, and nothing is printed if there is no player.
                            mc.execute(() -> {
                                if (mc.player != null) {
                                    LocalPlayer p = mc.player;
                                    p.sendSystemMessage(Component.literal("\u00A76[DGLab Debug]"));
                                    p.sendSystemMessage(Component.literal("\u00A77  Server running: " + dm.isServerRunning()));
                                    p.sendSystemMessage(Component.literal("\u00A77  Connected: " + dm.isConnected()));
                                    p.sendSystemMessage(Component.literal("\u00A77  State: " + dm.getState()));
                                    String qr = dm.getQrCodeContent();
                                    p.sendSystemMessage(Component.literal("\u00A77  QR: " + (qr != null ? qr : "null")));
                                    p.sendSystemMessage(Component.literal("\u00A77  Port: " + IxteVanConfig.INSTANCE.serverPort));
                                    p.sendSystemMessage(Component.literal("\u00A77  Manual IP: " + IxteVanConfig.INSTANCE.manualIp));
                                    var logs = dm.getConnectionLog();
                                    p.sendSystemMessage(Component.literal("\u00A77  Log entries: " + logs.size()));
                                    // Prints at most the last five entries: with 12 entries i runs
                                    // 7 to 11, and with 3 entries it starts at 0.
                                    for (int i = Math.max(0, logs.size() - 5); i < logs.size(); i++) {
                                        p.sendSystemMessage(Component.literal("\u00A78  " + logs.get(i)));
                                    }
                                }
                            });
                            return 1;
                        }))
                .then(Commands.literal("testport")
                        .executes(context -> {
                            int port = IxteVanConfig.INSTANCE.serverPort;
                            try {
                                // Binds the configured port and closes it straight away, so
                                // success only means nothing held the port at that moment; on
                                // IOException the exception message is shown instead.
                                ServerSocket testSocket = new ServerSocket(port);
                                testSocket.close();
                                Minecraft.getInstance().execute(() -> {
                                    if (Minecraft.getInstance().player != null)
                                        Minecraft.getInstance().player.sendSystemMessage(Component.literal("\u00A7aPort " + port + " is available"));
                                });
                            } catch (IOException e) {
                                Minecraft.getInstance().execute(() -> {
                                    if (Minecraft.getInstance().player != null)
                                        Minecraft.getInstance().player.sendSystemMessage(Component.literal("\u00A7cPort " + port + " is BLOCKED: " + e.getMessage()));
                                });
                            }
                            return 1;
                        })));
    }

    private void onRenderGui(RenderGuiEvent.Pre event) {
        // Passes the partial tick from getGameTimeDeltaPartialTick(false), and uses the Pre event
        // so the HUD draws before the vanilla GUI layers.
        IxteVanHud.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    private void onClientTickPost(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            // The loop drains every queued press and opens a fresh MainMenuScreen for each one;
            // presses made while there is no player are not consumed here.
            while (openMenuKey.consumeClick()) {
                CompatHelper.setScreen(client, new MainMenuScreen(null));
            }
        }
    }
}
