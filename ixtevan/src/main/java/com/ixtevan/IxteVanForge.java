/*
 * Client-side Forge entry point that loads IxteVanConfig first, then wires key, command, HUD, tick
 * and logout listeners plus a JVM shutdown hook, most of which act on the DeviceManager singleton.
 * The key mapping and the /ixtevan command both open MainMenuScreen, while the /dglab subcommands
 * print DeviceManager state and config values back to the LocalPlayer. openMenuKey is the one
 * piece of shared state: it is written when the mod bus fires key registration and read on every
 * client tick. Device teardown is reached from two places: logout, which tries a graceful path
 * first, and JVM exit, which calls forceStop.
 */
package com.ixtevan;

import com.ixtevan.config.IxteVanConfig;
import com.ixtevan.device.DeviceManager;
import com.ixtevan.event.GameEventHandler;
import com.ixtevan.hud.IxteVanHud;
import com.ixtevan.screen.MainMenuScreen;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(IxteVanForge.MOD_ID)
public class IxteVanForge {

    public static final String MOD_ID = "ixtevan";

    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until onRegisterKeyMappings runs; onClientTickPost reads it without a null check, so it
     * depends on key registration having happened before client ticks reach that point.
     */
    private static KeyMapping openMenuKey;

    public IxteVanForge() {
        LOGGER.info("Blank DG-LAB initializing...");

        // Config is loaded before any listener is registered, so the commands that read
        // IxteVanConfig.INSTANCE see the loaded values.
        initConfig();
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        registerListeners(modEventBus);

        LOGGER.info("Blank DG-LAB initialized successfully.");
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    private void initConfig() {
        IxteVanConfig.load();
    }

    private void registerListeners(IEventBus modEventBus) {
        // Mod event bus (key mappings)
        modEventBus.addListener(this::onRegisterKeyMappings);

        // Forge event bus (game events)
        IEventBus forgeBus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        // Method-reference listeners are matched to events by their parameter type, so each
        // handler's signature decides which event it receives.
        forgeBus.addListener(this::onRegisterClientCommands);
        forgeBus.addListener(this::onRenderGui);
        forgeBus.addListener(this::onClientTickPost);
        forgeBus.addListener(this::onClientLoggingOut);

        // Delegate game events to shared handler
        GameEventHandler.register();

        // Shutdown hook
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

    /**
     * Tries a graceful sequence first: reset strength while still connected, wait 100 ms, then
     * shutdown. Any exception, including an interrupt during the sleep, drops to forceStop
     * instead.
     */
    private void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LOGGER.info("Player logging out, disconnecting DG-LAB...");
        try {
            DeviceManager dm = DeviceManager.getInstance();
            // Reset strength and give pending commands time to be sent
            if (dm.isConnected()) {
                dm.resetStrength();
                // Blocks the thread that delivered the logout event for 100 ms.
                Thread.sleep(100);
            }
            // Graceful shutdown
            dm.shutdown();
        } catch (Exception e) {
            LOGGER.error("Error during logout cleanup", e);
            DeviceManager.getInstance().forceStop();
        }
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Default binding is the B key; the static field is set before registering so the tick
        // handler polls the same instance that was registered.
        openMenuKey = new KeyMapping(
                "key.ixtevan.open_menu",
                GLFW.GLFW_KEY_B,
                "key.categories.ixtevan");
        event.register(openMenuKey);
    }

    /**
     * Both commands return 1 after scheduling or running their work, so a success result says
     * nothing about the device or the port outcome, which appears only in chat.
     */
    private void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /ixtevan command
        dispatcher.register(
                Commands.m_82127_("ixtevan")
                        .executes(context -> {
                            // The screen switch is queued on the Minecraft executor rather than
                            // done inside the command callback.
                            Minecraft.m_91087_().execute(() -> {
                                Minecraft.m_91087_().m_91152_(new MainMenuScreen(null));
                            });
                            return 1;
                        })
        );

        // /dglab command
        dispatcher.register(
                Commands
                        .m_82127_("dglab")
                        .then(Commands
                                .m_82127_("debug")
                                .executes(context -> {
                                    Minecraft mc = Minecraft.m_91087_();
                                    // Taken once when the command runs, then read inside the
                                    // queued task.
                                    DeviceManager dm = DeviceManager.getInstance();
                                    mc.execute(() -> {
                                        // With no LocalPlayer nothing is printed, and the command
                                        // has still returned 1.
                                        if (mc.f_91074_ != null) {
                                            LocalPlayer p = mc.f_91074_;
                                            p.m_213846_(Component.m_237113_("§6[DGLab Debug]"));
                                            p.m_213846_(Component.m_237113_("§7  Server running: " + dm.isServerRunning()));
                                            p.m_213846_(Component.m_237113_("§7  Connected: " + dm.isConnected()));
                                            p.m_213846_(Component.m_237113_("§7  State: " + dm.getState()));
                                            String qr = dm.getQrCodeContent();
                                            p.m_213846_(Component.m_237113_("§7  QR: " + (qr != null ? qr : "null")));
                                            p.m_213846_(Component.m_237113_("§7  Port: " + IxteVanConfig.INSTANCE.serverPort));
                                            p.m_213846_(Component.m_237113_("§7  Manual IP: " + IxteVanConfig.INSTANCE.manualIp));
                                            List<String> logs = dm.getConnectionLog();
                                            p.m_213846_(Component.m_237113_("§7  Log entries: " + logs.size()));
                                            // Prints at most the last five entries: with 12
                                            // entries i runs from 7 to 11; with 3 it starts at 0
                                            // and prints all three.
                                            for (int i = Math.max(0, logs.size() - 5); i < logs.size(); i++) {
                                                p.m_213846_(Component.m_237113_("§8  " + logs.get(i)));
                                            }
                                        }
                                    });
                                    return 1;
                                })
                        )
                        .then(Commands
                                .m_82127_("testport")
                                .executes(context -> {
                                    // Read once so both messages name the port that was actually
                                    // tested.
                                    int port = IxteVanConfig.INSTANCE.serverPort;
                                    try {
                                        // Binding and immediately closing a ServerSocket probes
                                        // whether the port can be bound right now; if anything
                                        // already holds it, the constructor throws and the BLOCKED
                                        // branch reports the exception message.
                                        java.net.ServerSocket testSocket = new java.net.ServerSocket(port);
                                        testSocket.close();
                                        Minecraft.m_91087_().execute(() -> {
                                            if (Minecraft.m_91087_().f_91074_ != null) {
                                                Minecraft.m_91087_().f_91074_.m_213846_(
                                                        Component.m_237113_("§aPort " + port + " is available"));
                                            }
                                        });
                                    } catch (java.io.IOException e) {
                                        Minecraft.m_91087_().execute(() -> {
                                            if (Minecraft.m_91087_().f_91074_ != null) {
                                                Minecraft.m_91087_().f_91074_.m_213846_(
                                                        Component.m_237113_("§cPort " + port + " is BLOCKED: " + e.getMessage()));
                                            }
                                        });
                                    }
                                    return 1;
                                })
                        )
        );
    }

    private void onRenderGui(RenderGuiEvent.Pre event) {
        IxteVanHud.render(event.getGuiGraphics(), event.getPartialTick());
    }

    private void onClientTickPost(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases; filtering to END handles the key
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        var client = Minecraft.m_91087_();
        // Key handling is skipped entirely while there is no LocalPlayer.
        if (client.f_91074_ == null) return;

        while (openMenuKey.m_90859_()) {
            client.m_91152_(new MainMenuScreen(null));
        }
    }
}
