// Stand-in for Minecraft's GuiGraphicsExtractor: the renderer. It draws rectangles and text into a
// BufferedImage (two image pixels a GUI pixel) and records each text it draws, so that a frame can be
// saved as PNG and read as text.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private static final int PIXEL = 2;
    private static final int[] CODE_COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private final BufferedImage image;
    private final Graphics2D g2;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        image = new BufferedImage(guiWidth * PIXEL, guiHeight * PIXEL, BufferedImage.TYPE_INT_RGB);
        g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8 * PIXEL));
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public BufferedImage image() {
        return image;
    }

    /** Each text drawn so far, colour codes stripped, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(new Vector2f(Math.min(x1, x2), Math.min(y1, y2)));
        Vector2f b = pose.transformPosition(new Vector2f(Math.max(x1, x2), Math.max(y1, y2)));
        g2.setColor(new Color(color, true));
        g2.fillRect(Math.round(a.x * PIXEL), Math.round(a.y * PIXEL),
                Math.round((b.x - a.x) * PIXEL), Math.round((b.y - a.y) * PIXEL));
    }

    /**
     * The shadow flag is ignored here, whereas the game draws a darker copy of the text offset
     * down and right when it is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        float scale = pose.transformDirection(new Vector2f(0, 1)).y; // text grows and shrinks with the pose
        java.awt.Font font8 = g2.getFont();
        g2.setFont(font8.deriveFont(8f * PIXEL * scale));
        StringBuilder plain = new StringBuilder();
        int rgb = color & 0xFFFFFF;
        float px = at.x * PIXEL;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                // Only colour digits and §r change anything here; formatting codes such as bold or
                // italic are skipped with no effect, unlike the game, which applies them.
                int code = Character.digit(text.charAt(++i), 16);
                if (code >= 0) rgb = CODE_COLORS[code];
                else if (text.charAt(i) == 'r') rgb = color & 0xFFFFFF;
                continue;
            }
            g2.setColor(new Color(rgb));
            g2.drawString(String.valueOf(c), px, at.y * PIXEL + 8 * PIXEL * scale);
            px += font.width(String.valueOf(c)) * PIXEL * scale;
            plain.append(c);
        }
        g2.setFont(font8);
        texts.add(plain.toString());
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }
}
