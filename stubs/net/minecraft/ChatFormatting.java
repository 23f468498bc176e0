// Stand-in for Minecraft's ChatFormatting (not the game's code): the text
// styles that the mod's ribbon labels use.
package net.minecraft;

public enum ChatFormatting {
    BOLD, ITALIC, UNDERLINE
}
