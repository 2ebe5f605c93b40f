// Stand-in for Minecraft's chat Style: font, colour, click and hover events.
package net.minecraft.network.chat;

/**
 * Unlike Minecraft's Style, keeps no bold, italic or other formatting flags.
 */
public record Style(FontDescription font, Integer color, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withFont(FontDescription font) {
        return new Style(font, color, clickEvent, hoverEvent);
    }

    public Style withColor(int color) {
        return new Style(font, color, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(font, color, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(font, color, clickEvent, hoverEvent);
    }
}
