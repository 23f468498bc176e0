// Stand-in for Minecraft's Window (not the game's code): the framebuffer size,
// the GUI scale and the keys the host holds down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private int framebufferWidth;
    private int framebufferHeight;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private final Set<Integer> heldKeys = new HashSet<>();

    public Window(int framebufferWidth, int framebufferHeight) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        setGuiScale(1);
    }

    // The host resizes the window; Minecraft.resizeDisplay lays it out again.
    public void setFramebufferSize(int width, int height) {
        framebufferWidth = width;
        framebufferHeight = height;
    }

    // The largest whole scale that keeps at least 320x240 GUI pixels, capped
    // by the asked scale unless that is 0 (auto); a Unicode font wants it even.
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = Math.max(1, Math.min(framebufferWidth / 320, framebufferHeight / 240));
        if (guiScale != 0) {
            scale = Math.min(guiScale, scale);
        }
        // An odd scale above 1 drops by one here; Minecraft raises an odd scale by one instead.
        return forceUnicode && scale % 2 != 0 && scale > 1 ? scale - 1 : scale;
    }

    public void setGuiScale(double scale) {
        guiScaledWidth = (int) Math.ceil(framebufferWidth / scale);
        guiScaledHeight = (int) Math.ceil(framebufferHeight / scale);
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public void setKeyDown(int key, boolean down) {
        if (down) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return heldKeys.contains(key);
    }
}
