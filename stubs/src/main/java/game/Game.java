// The game stand-in (the host's part): starts the mod from fabric.mod.json as Fabric does and runs
// a client or a dedicated server, driven by one console command a line.
//   client [--name NAME] [--gameDir DIR] [--connect HOST:PORT] [--lan PORT] [--vanilla]
//   server [--port PORT] [--gameDir DIR]
// The game directory is the working directory; ./run changes to --gameDir before starting.
package game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class Game {
    private final Map<String, String> options = new HashMap<>();
    private final boolean client;
    private Minecraft mc;
    private MinecraftServer server;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private int frames;
    private volatile boolean running = true;

    private Game(String[] args) {
        client = args.length == 0 || args[0].equals("client");
        for (int i = 1; i < args.length; i++) {
            String key = args[i].replaceFirst("^--", "");
            boolean flag = key.equals("vanilla") || i + 1 >= args.length;
            options.put(key, flag ? "true" : args[++i]);
        }
    }

    public static void main(String[] args) throws Exception {
        Game game = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) game.command(line.trim());
        }
        if (game.running) game.command(game.client ? "quit" : "stop");
        System.exit(0);
    }

    /** Starts a client or a dedicated server as the arguments say. */
    public static Game start(String... args) throws Exception {
        Game game = new Game(args);
        if (game.client) game.startClient();
        else game.startServer();
        return game;
    }

    public Minecraft minecraft() {
        return mc;
    }

    /** The entrypoint objects that fabric.mod.json names for a kind, as Fabric makes them. */
    static List<Object> entrypoints(String kind) throws Exception {
        List<Object> result = new ArrayList<>();
        var in = Game.class.getClassLoader().getResourceAsStream("fabric.mod.json");
        if (in == null) return result;
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject eps = mod.getAsJsonObject("entrypoints");
        if (eps == null || !eps.has(kind)) return result;
        for (JsonElement e : eps.getAsJsonArray(kind)) {
            // Only the class name is used: an object entry's adapter is ignored, Class::member
            // references are not resolved as Fabric's default adapter does, and each entry needs a
            // no-argument constructor.
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            result.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return result;
    }

    private void startServer() throws Exception {
        server = new MinecraftServer(null);
        for (Object ep : entrypoints("server")) ((DedicatedServerModInitializer) ep).onInitializeServer();
        int port = server.start(Integer.parseInt(options.getOrDefault("port", "25565")));
        System.out.println("[server] listening on 127.0.0.1:" + port);
    }

    private void startClient() throws Exception {
        String name = options.getOrDefault("name", "Player");
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                mc = new Minecraft(Thread.currentThread());
                if (!options.containsKey("vanilla")) {
                    for (Object ep : entrypoints("client")) ((ClientModInitializer) ep).onInitializeClient();
                }
                // Client commands are registered once at startup with a null build context; Fabric
                // runs this callback each time the server sends its command tree, and passes a
                // real CommandBuildContext.
                ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
                GameProfile profile = new GameProfile(MinecraftServer.offlineId(name), name);
                mc.player = new LocalPlayer(profile);
                mc.gameMode = new MultiPlayerGameMode();
                String connect = options.get("connect");
                if (connect == null) {
                    server = new MinecraftServer(profile);
                    int port = server.start(Integer.parseInt(options.getOrDefault("lan", "0")));
                    System.out.println("[game] singleplayer world open to LAN on 127.0.0.1:" + port);
                    connect = "127.0.0.1:" + port;
                }
                String[] hostPort = connect.split(":");
                ClientLink.connect(hostPort[0], Integer.parseInt(hostPort[1]), name);
                ready.complete(null);
            } catch (Throwable t) {
                ready.completeExceptionally(t);
                return;
            }
            while (running) {
                long start = System.currentTimeMillis();
                mc.runTasks();
                Screen screen = mc.gui.screen();
                if (screen != null) screen.tick();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
                // the game draws the HUD each frame (its smoothing advances per frame); `screen` saves one
                HudElementRegistry.extractAll(new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                        mc.getWindow().getGuiScaledHeight()), new DeltaTracker(0));
                try {
                    Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        thread.start();
        ready.get();
        System.out.println("[game] " + name + " joined the world");
    }

    /** Runs one console command on the game thread (the server thread for a server) and waits for it. */
    public void command(String line) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                run(line);
                if (client) mc.runTasks(); // what the command queued for the game thread runs with it
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        };
        if (client) mc.execute(task);
        else server.execute(task);
        try {
            done.get();
        } catch (java.util.concurrent.ExecutionException e) {
            System.out.println("[game] " + line + ": " + e.getCause());
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (!client) {
            switch (words[0]) {
                case "op" -> {
                    server.getPlayerList().op(new NameAndId(MinecraftServer.offlineId(words[1]), words[1]));
                    System.out.println("[server] made " + words[1] + " a server operator");
                }
                case "list" -> server.getPlayerList().getPlayers()
                        .forEach(p -> System.out.println("[server] " + p.getGameProfile().name()));
                case "stop" -> {
                    running = false;
                    server.stop();
                    System.out.println("[server] stopped");
                }
                default -> System.out.println("[server] unknown command: " + line);
            }
            return;
        }
        Screen screen = mc.gui.screen();
        LocalPlayer player = mc.player;
        if (screen == null && List.of("click", "drag", "scroll", "press", "type", "backspace", "esc").contains(words[0])) {
            System.out.println("[game] no screen is open");
            return;
        }
        switch (words[0]) {
            case "key" -> {
                for (KeyMapping k : KeyMappingHelper.registered()) {
                    if (k.getName().equals(words[1])) k.click();
                }
            }
            case "hurt" -> player.hurt(new DamageSource(Identifier.fromNamespaceAndPath("minecraft", words[1])),
                    Float.parseFloat(words[2]));
            case "heal" -> player.heal(Float.parseFloat(words[1]));
            case "food" -> player.getFoodData().setFoodLevel(Integer.parseInt(words[1]));
            case "gamemode" -> player.setGameMode(words[1]);
            case "pause" -> mc.pauseGame(words[1].equals("on"));
            case "attack" -> mc.gameMode.attack(player, entity("Zombie"));
            // The level, hand, block position and direction are plain strings in this stub, where
            // Fabric's callback takes a Level, an InteractionHand, a BlockPos and a Direction.
            case "mine" -> AttackBlockCallback.EVENT.invoker().interact(player, "overworld", "main_hand", "0 64 0", "up");
            case "screen" -> screen(screen);
            case "click" -> {
                MouseButtonEvent e = new MouseButtonEvent(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 0);
                screen.mouseClicked(e, false);
                screen.mouseReleased(e);
            }
            case "drag" -> {
                double x1 = Double.parseDouble(words[1]), y1 = Double.parseDouble(words[2]);
                double x2 = Double.parseDouble(words[3]), y2 = Double.parseDouble(words[4]);
                int button = words.length > 5 ? Integer.parseInt(words[5]) : 0;
                screen.mouseClicked(new MouseButtonEvent(x1, y1, button), false);
                screen.mouseDragged(new MouseButtonEvent(x2, y2, button), x2 - x1, y2 - y1);
                screen.mouseReleased(new MouseButtonEvent(x2, y2, button));
            }
            case "scroll" -> screen.mouseScrolled(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0,
                    Double.parseDouble(words[3]));
            case "press" -> press(screen, line.substring(6).trim());
            case "type" -> line.substring(5).chars().forEach(c -> screen.charTyped((char) c));
            case "backspace" -> screen.keyPressed(259);
            case "esc" -> screen.keyPressed(256);
            case "tab" -> {
                PlayerTabOverlay tab = new PlayerTabOverlay();
                for (PlayerInfo info : ClientLink.current().players()) {
                    System.out.println("[tab] " + shown(tab.getNameForDisplay(info)));
                }
            }
            case "nametag" -> {
                for (PlayerInfo info : ClientLink.current().players()) {
                    if (info.getProfile().name().equals(words[1])) {
                        System.out.println("[nametag] " + shown(new EntityRenderer().getNameTag(player(info.getProfile()))));
                    }
                }
            }
            case "modmenu" -> {
                for (Object ep : entrypoints("modmenu")) {
                    // The screen that is open now, possibly null, becomes the config screen's
                    // parent, where Mod Menu passes its own mod list screen.
                    mc.gui.setScreen(((ModMenuApi) ep).getModConfigScreenFactory().create(screen));
                }
            }
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
                if (ClientLink.current() != null) ClientLink.current().disconnect();
                if (server != null) server.stop();
                running = false;
                System.out.println("[game] stopped");
            }
            default -> {
                if (line.startsWith("/")) {
                    try {
                        dispatcher.execute(line.substring(1), () -> mc);
                    } catch (IllegalArgumentException e) {
                        player.sendSystemMessage(Component.literal("Unknown or incomplete command: " + line));
                    }
                } else {
                    System.out.println("[game] unknown command: " + line);
                }
            }
        }
    }

    private static void press(Screen screen, String label) {
        AbstractWidget match = null;
        for (AbstractWidget w : screen.children()) {
            String text = plain(w.getMessage().getString());
            if (text.equals(label) || (match == null && text.contains(label))) match = w;
            if (text.equals(label)) break;
        }
        if (match instanceof Button b && b.active) b.onPress();
        else System.out.println("[game] no active button " + label);
    }

    /** Prints the open screen and saves the frame (HUD, then the screen) as a PNG. */
    private void screen(Screen screen) throws Exception {
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w, h);
        HudElementRegistry.extractAll(g, new DeltaTracker(0));
        if (screen != null) {
            System.out.println("[screen] " + screen.getClass().getName() + " " + screen.getTitle().getString());
            screen.extractBackground(g, 0, 0, 0);
            screen.extractRenderState(g, 0, 0, 0);
            for (AbstractWidget wd : screen.children()) {
                System.out.println("[widget] " + wd.getClass().getSimpleName() + " \"" + plain(wd.getMessage().getString())
                        + "\" at " + wd.getX() + "," + wd.getY() + " " + wd.getWidth() + "x" + wd.getHeight()
                        + (wd.active ? "" : " inactive")
                        + (wd instanceof EditBox e ? " value=\"" + e.getValue() + "\"" : ""));
            }
        } else {
            System.out.println("[screen] none");
        }
        for (String text : g.texts()) System.out.println("[text] " + shown(Component.literal(text)));
        File file = new File("screenshots", "frame-" + (++frames) + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(g.image(), "png", file);
        System.out.println("[frame] " + file.getAbsolutePath());
    }

    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** Text as shown, with the private-use glyphs of custom fonts written as their code points. */
    private static String shown(Component text) {
        StringBuilder sb = new StringBuilder();
        plain(text.getString()).chars().forEach(c -> {
            if (c >= 0xE000 && c <= 0xF8FF) sb.append(String.format("[U+%04X]", c));
            else sb.append((char) c);
        });
        return sb.toString();
    }

    private static Entity entity(String name) {
        return new Entity(UUID.randomUUID()) {
            @Override
            public Component getName() {
                return Component.literal(name);
            }
        };
    }

    private static Player player(GameProfile profile) {
        return new Player(profile) {
            @Override
            public void sendSystemMessage(Component message) {
            }
        };
    }
}
