// Stand-in for Minecraft's Font: text widths in GUI pixels (§ colour codes take no room).
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else {
                // Fixed widths here; the game's glyph widths vary.
                w += c < 0x80 ? 6 : 9;
            }
        }
        return w;
    }
}
