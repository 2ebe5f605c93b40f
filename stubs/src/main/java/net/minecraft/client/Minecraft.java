// Stand-in for the Minecraft client: the singleton the mod reaches through getInstance(),
// with the player, font, GUI, window and the game thread's task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    /**
     * The GUI-scaled size is fixed at 427 by 240; the game's follows the window size and GUI
     * scale.
     */
    private final Window window = new Window(854 / 2, 480 / 2);
    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean paused;

    /** The game runner builds the client on its game thread. */
    public Minecraft(Thread gameThread) {
        this.gameThread = gameThread;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the game thread, as the real client's executor does. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the game thread calls it every tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseGame(boolean paused) {
        this.paused = paused;
    }

    public Window getWindow() {
        return window;
    }

    public static final class Window {
        private final int width;
        private final int height;

        Window(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getGuiScaledWidth() {
            return width;
        }

        public int getGuiScaledHeight() {
            return height;
        }
    }
}
