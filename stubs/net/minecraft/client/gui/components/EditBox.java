// Stand-in for Minecraft's EditBox (not the game's code): a one-line text
// field that types at its caret, deletes, and moves the caret while focused.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int TEXT_INSET = 4;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    // The caret goes to the end, as in the game.
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public String getValue() {
        return value;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    /**
     * The second argument is ignored; the game's EditBox extends the selection with it, and this
     * stub keeps no selection.
     */
    public void moveCursorTo(int position, boolean extendSelection) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    /**
     * Unlike the game's, no character filter or change callback runs and no selected text is
     * replaced.
     */
    public void insertText(String text) {
        String inserted = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        cursorPos += inserted.length();
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(chr)) {
            return false;
        }
        insertText(Character.toString(chr));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Ctrl shortcuts such as copy, paste and select-all are not handled, unlike the game.
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursorPos < value.length()) {
                    value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                }
            }
            case InputConstants.KEY_LEFT -> moveCursorTo(cursorPos - 1, false);
            case InputConstants.KEY_RIGHT -> moveCursorTo(cursorPos + 1, false);
            case InputConstants.KEY_HOME -> moveCursorTo(0, false);
            case InputConstants.KEY_END -> moveCursorTo(value.length(), false);
            default -> {
                return false;
            }
        }
        return true;
    }

    // A click puts the caret at the character under the mouse.
    @Override
    protected void onClick(double mouseX, double mouseY) {
        // Counts from the first character; the game adds its scroll offset.
        moveCursorTo(font.plainSubstrByWidth(value, (int) mouseX - getX() - TEXT_INSET + Font.CHAR_WIDTH / 2)
                .length(), false);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        String shown = font.plainSubstrByWidth(value, width - 2 * TEXT_INSET);
        graphics.drawString(font, shown, getX() + TEXT_INSET, textY, 0xFFE0E0E0);
        if (isFocused() && cursorPos <= shown.length()) {
            int caretX = getX() + TEXT_INSET + font.width(value.substring(0, cursorPos));
            graphics.fill(caretX, textY - 1, caretX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
