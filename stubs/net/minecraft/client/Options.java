// Stand-in for Minecraft's Options (not the game's code): the video options
// that the GUI scale rests on.
package net.minecraft.client;

public class Options {
    // 0 is "Auto": the largest scale that fits the window
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }
}
