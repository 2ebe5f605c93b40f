// Stand-in for Minecraft's Gui: holds the open screen; each change is printed as [screen].
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            // Printing each screen change to standard output belongs to this stub only; the game's
            // screen switching prints nothing.
            System.out.println("[screen] " + screen.getClass().getName() + " " + screen.getTitle().getString());
        } else {
            System.out.println("[screen] none");
        }
    }

    public Screen screen() {
        return screen;
    }
}
