// Stand-in for Minecraft's GuiGraphics (not the game's code): draws fills and
// text onto an image, with nested scissors and the pose's translate and scale,
// and keeps the strings of the frame with their places. A character is drawn
// as a 5x7 block.
package net.minecraft.client.gui;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class GuiGraphics {
    public record DrawnString(String text, int x, int y) {
    }

    private final BufferedImage image;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawnString> strings = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scissors.push(new Rectangle(0, 0, width, height));
    }

    public PoseStack pose() {
        return pose;
    }

    public BufferedImage image() {
        return image;
    }

    public List<DrawnString> strings() {
        return strings;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new Rectangle(x1, y1, x2 - x1, y2 - y1).intersection(scissors.peek()));
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Rectangle area = new Rectangle(Math.round(pose.x(Math.min(x1, x2))), Math.round(pose.y(Math.min(y1, y2))),
                Math.round(Math.abs(x2 - x1) * pose.scaleX()), Math.round(Math.abs(y2 - y1) * pose.scaleY()))
                .intersection(scissors.peek());
        int alpha = color >>> 24;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                image.setRGB(x, y, blend(image.getRGB(x, y), color, alpha));
            }
        }
    }

    private static int blend(int under, int over, int alpha) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (((under >> shift) & 0xFF) * (255 - alpha) + ((over >> shift) & 0xFF) * alpha) / 255;
            result |= channel << shift;
        }
        return result;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Component.literal(text), x, y, color, dropShadow);
    }

    // Only a string that starts inside the scissor counts as drawn.
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        String string = text.getString();
        Style style = text.getStyle();
        if (scissors.peek().contains(Math.round(pose.x(x)), Math.round(pose.y(y)))) {
            strings.add(new DrawnString(string, Math.round(pose.x(x)), Math.round(pose.y(y))));
        }
        int opaque = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        // Each glyph is drawn once: dropShadow and an italic style are ignored in this stub,
        // unlike Minecraft, which adds a darker copy one pixel down and right for the shadow and
        // slants italic glyphs.
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isWhitespace(string.charAt(i))) {
                int left = x + i * Font.CHAR_WIDTH;
                fill(left, y, left + (style.isBold() ? 6 : 5), y + 7, opaque);
            }
        }
        if (style.isUnderlined()) {
            fill(x, y + 8, x + font.width(string), y + 9, opaque);
        }
        return x + font.width(string);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }
}
