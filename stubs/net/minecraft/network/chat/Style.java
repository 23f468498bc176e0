// Stand-in for Minecraft's Style (not the game's code): bold, italic, underlined.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(false, false, false);

    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;

    private Style(boolean bold, boolean italic, boolean underlined) {
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
    }

    /**
     * These three unbox their flag, so null throws here; in Minecraft, null leaves the flag unset.
     */
    public Style withBold(Boolean bold) {
        return new Style(bold, italic, underlined);
    }

    public Style withItalic(Boolean italic) {
        return new Style(bold, italic, underlined);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(bold, italic, underlined);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
        };
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderlined() {
        return underlined;
    }
}
