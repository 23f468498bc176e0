// Stand-in for Minecraft's Component (not the game's code): a literal text
// with a style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;
    private final Style style;

    private Component(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static Component literal(String text) {
        return new Component(text, Style.EMPTY);
    }

    /**
     * Makes a new Component; the game's MutableComponent restyles itself and returns itself.
     */
    public Component withStyle(Style style) {
        return new Component(text, style);
    }

    public Component withStyle(ChatFormatting format) {
        return new Component(text, style.applyFormat(format));
    }

    public String getString() {
        return text;
    }

    public Style getStyle() {
        return style;
    }
}
