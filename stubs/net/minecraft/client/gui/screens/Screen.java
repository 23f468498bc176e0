// Stand-in for Minecraft's Screen (not the game's code): its widgets, focus,
// and the input events handed to the widget under the mouse or in focus.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected abstract void init();

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) {
            focused.setFocused(false);
        }
        if (widget != null) {
            widget.setFocused(true);
        }
        focused = widget;
    }

    /**
     * Only the Control keys are checked; the game checks Command on macOS instead.
     */
    public static boolean hasControlDown() {
        return Minecraft.getInstance().getWindow().isKeyDown(InputConstants.KEY_LCONTROL)
                || Minecraft.getInstance().getWindow().isKeyDown(InputConstants.KEY_RCONTROL);
    }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().getWindow().isKeyDown(InputConstants.KEY_LSHIFT)
                || Minecraft.getInstance().getWindow().isKeyDown(InputConstants.KEY_RSHIFT);
    }

    /**
     * The game draws a dimmed or panorama background rather than a flat fill.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF101010);
    }

    // The widgets, then the tooltip of the one under the mouse.
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        AbstractWidget hovered = null;
        for (AbstractWidget child : children) {
            child.render(graphics, mouseX, mouseY, partialTick);
            if (child.getTooltip() != null && child.isMouseOver(mouseX, mouseY)) {
                hovered = child;
            }
        }
        if (hovered != null) {
            Component tip = hovered.getTooltip().message();
            graphics.fill(mouseX + 10, mouseY - 14, mouseX + 14 + font.width(tip), mouseY - 2, 0xF0100010);
            graphics.drawString(font, tip, mouseX + 12, mouseY - 12, 0xFFFFFFFF, false);
        }
    }

    // The first widget that takes a click acts on it, then takes the focus.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    // No widget of the stand-in acts on a release; it only ends the drag.
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean wasDragging = dragging && button == 0;
        dragging = false;
        return wasDragging;
    }

    // No widget of the stand-in scrolls.
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /**
     * Escape always closes here, while the game first asks shouldCloseOnEsc, and Tab or arrow keys
     * do not move the focus as they do in the game.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        return focused != null && focused.charTyped(chr, modifiers);
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    // Called by Minecraft.setScreen when another screen takes this one's place.
    public void removed() {
        dragging = false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
