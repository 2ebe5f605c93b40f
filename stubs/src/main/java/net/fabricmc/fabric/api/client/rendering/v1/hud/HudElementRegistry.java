// Stand-in for Fabric API's HudElementRegistry: HUD layers in drawing order, the game's own included.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private record Layer(Identifier id, HudElement element) {
    }

    private static final List<Layer> LAYERS = new ArrayList<>(List.of(new Layer(VanillaHudElements.CHAT, (g, d) -> { })));

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        int at = 0;
        while (at < LAYERS.size() && !LAYERS.get(at).id().equals(before)) at++;
        LAYERS.add(at, new Layer(id, element));
    }

    /** Draws every layer in order, as the game does each frame. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : LAYERS) layer.element().extractRenderState(graphics, deltaTracker);
    }
}
