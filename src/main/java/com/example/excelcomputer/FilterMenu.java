/*
 * Holds the state of a single-column filter popup for a sheet table. open() loads a column's
 * values into a parallel checked array, ticking those the current filter allows. click() toggles
 * ticks and returns a Result, and render() draws the same geometry that click() tests. selected()
 * turns the ticks back into a filter set. click() never clears the open flag itself, so closing
 * the menu after APPLY or CANCEL is up to the caller.
 */
package com.example.excelcomputer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

// Filter drop-down menu for the spreadsheet: a scrollable checkbox list of
// the values in one column, plus Clear / OK / Cancel.
public final class FilterMenu {

    /**
     * Public so callers can size around the menu; open() also uses it to keep the menu on-screen.
     */
    public static final int WIDTH = 190;

    private static final int PAD = 6;
    private static final int ROW = 16;
    private static final int VISIBLE_ROWS = 10;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Works out to 6 + 16 + 4 + 160 + 6 + 18 + 6 = 216 pixels: Select All row, gap, ten value
     * rows, gap, button row.
     */
    private static final int HEIGHT = PAD + ROW + 4 + VISIBLE_ROWS * ROW + 6 + BUTTON_HEIGHT + PAD;

    // Result of a click: APPLY to use the selection, NONE if the click was
    // absorbed by the menu, or CANCEL when it closed the menu.
    public enum Result {
        NONE, APPLY, CANCEL
    }

    private boolean open;
    private TableInfo table;
    private int columnOffset;
    private int x;
    private int y;
    /**
     * Parallel to checked: checked[i] is the tick for values.get(i), and open() replaces both
     * together so their lengths match.
     */
    private List<String> values = List.of();
    private boolean[] checked = new boolean[0];
    /**
     * Index of the first visible value, kept by scroll() within 0 to max(0, size - VISIBLE_ROWS).
     */
    private int scroll;

    public boolean isOpen() {
        return this.open;
    }

    public TableInfo table() {
        return this.table;
    }

    public int columnOffset() {
        return this.columnOffset;
    }

    // Position the menu at the anchor, clamped on-screen.
    // allowed == null means everything is selected.
    public void open(int anchorX, int anchorY, int screenWidth, int screenHeight,
            TableInfo table, int columnOffset, List<String> values, Set<String> allowed) {
        this.open = true;
        this.table = table;
        this.columnOffset = columnOffset;
        // The given list reference is kept as-is, so its indices must stay aligned with checked
        // while the menu is open.
        this.values = values;
        this.checked = new boolean[values.size()];
        this.scroll = 0;
        for (int i = 0; i < values.size(); i++) {
            // Values absent from allowed start unticked, and allowed entries that are not in
            // values are simply dropped.
            this.checked[i] = allowed == null || allowed.contains(values.get(i));
        }

        // With screenWidth 300 and anchorX 250, min(250, 106) gives 106. On a screen narrower than
        // WIDTH + 8, the max wins and the menu sits at 4, running off the right.
        this.x = Math.max(4, Math.min(anchorX, screenWidth - WIDTH - 4));
        this.y = Math.max(4, Math.min(anchorY, screenHeight - HEIGHT - 4));
    }

    public void close() {
        this.open = false;
    }

    private boolean allChecked() {
        // With no values this returns true, so an empty list reads as everything selected.
        for (boolean c : this.checked) {
            if (!c) {
                return false;
            }
        }
        return true;
    }

    private boolean anyChecked() {
        // With no values this returns false.
        for (boolean c : this.checked) {
            if (c) {
                return true;
            }
        }
        return false;
    }

    // The selection as a filter value: null means everything is shown.
    public Set<String> selected() {
        // Everything ticked maps to null, not to the full set, matching open()'s null convention
        // so reopening reproduces the ticks.
        if (allChecked()) {
            return null;
        }
        // With nothing ticked this returns an empty set.
        Set<String> result = new HashSet<>();
        for (int i = 0; i < values.size(); i++) {
            if (checked[i]) {
                result.add(values.get(i));
            }
        }
        return result;
    }

    private static boolean inside(double px, double py, int ix, int iy, int iw, int ih) {
        // The right and bottom edges are exclusive, so adjacent rows never both claim a pixel.
        return px >= ix && px < ix + iw && py >= iy && py < iy + ih;
    }

    private int listTop() {
        // Sits below the Select All row plus a 4-pixel gap, at y + 26.
        return this.y + PAD + ROW + 4;
    }

    private int buttonsTop() {
        // Sits at y + 216 - 6 - 18 = y + 192.
        return this.y + HEIGHT - PAD - BUTTON_HEIGHT;
    }

    private int buttonWidth() {
        return 56;
    }

    private int buttonLeft(int index) {
        // Clear | OK | Cancel, evenly spaced.
        return this.x + PAD + index * (this.buttonWidth() + 4);
    }

    public void scroll(double amount) {
        int max = Math.max(0, this.values.size() - VISIBLE_ROWS);
        // Only the sign of amount counts, three rows per notch, and a positive amount moves toward
        // the top. For example, with 25 values max is 15, so scroll 14 with amount -1 clamps 17 to
        // 15.
        this.scroll = Math.max(0, Math.min(max, this.scroll - (int) Math.signum(amount) * 3));
    }

    public Result click(double mouseX, double mouseY) {
        if (!this.open) {
            return Result.NONE;
        }
        // A click outside the menu dismisses it, without applying the selection.
        if (!inside(mouseX, mouseY, this.x, this.y, WIDTH, HEIGHT)) {
            return Result.CANCEL;
        }

        // (Select All) toggle.
        if (inside(mouseX, mouseY, this.x + PAD, this.y + PAD, WIDTH - 2 * PAD, ROW)) {
            // Clears every box if all are ticked, otherwise ticks all. On an empty list
            // allChecked() is true, so this sets nothing.
            boolean all = !allChecked();
            for (int i = 0; i < this.checked.length; i++) {
                this.checked[i] = all;
            }
            return Result.NONE;
        }

        // Value rows.
        int listTop = this.listTop();
        if (inside(mouseX, mouseY, this.x + PAD, listTop, WIDTH - 2 * PAD, VISIBLE_ROWS * ROW)) {
            // For example, mouseY 37 pixels below listTop gives 37 / 16 = 2, plus scroll. Clicks
            // on blank rows past the list end are still absorbed.
            int index = this.scroll + (int) ((mouseY - listTop) / ROW);
            if (index < this.values.size()) {
                this.checked[index] = !this.checked[index];
            }
            return Result.NONE;
        }

        // Buttons.
        int buttonsTop = this.buttonsTop();
        if (inside(mouseX, mouseY, this.buttonLeft(0), buttonsTop, this.buttonWidth(), BUTTON_HEIGHT)) {
            // Clear ticks everything and applies, so selected() then yields null and the column
            // shows every row.
            for (int i = 0; i < this.checked.length; i++) {
                this.checked[i] = true;
            }
            return Result.APPLY;
        }
        if (inside(mouseX, mouseY, this.buttonLeft(1), buttonsTop, this.buttonWidth(), BUTTON_HEIGHT)) {
            // OK with no box ticked stays open, so a filter hiding every row can't be applied.
            // With an empty value list, OK does nothing.
            return this.anyChecked() ? Result.APPLY : Result.NONE;
        }
        if (inside(mouseX, mouseY, this.buttonLeft(2), buttonsTop, this.buttonWidth(), BUTTON_HEIGHT)) {
            return Result.CANCEL;
        }
        // Clicks in padding and gaps are absorbed without effect.
        return Result.NONE;
    }

    /**
     * The state codes are 2 for fully ticked, 1 for partial and 0 for empty. The box is 10 by 10
     * with a 1-pixel border.
     */
    private void drawCheckbox(GuiGraphics graphics, int x, int y, int state) {
        int border = 0xFF8A8A8A;
        int fill = 0xFF202124;
        graphics.fill(x, y, x + 10, y + 10, border);
        graphics.fill(x + 1, y + 1, x + 9, y + 9, fill);
        if (state == 2) {
            graphics.fill(x + 2, y + 2, x + 8, y + 8, 0xFF8AB4F8);
        } else if (state == 1) {
            // Partial: a small filled square for the indeterminate state.
            graphics.fill(x + 3, y + 3, x + 7, y + 7, 0xFF8AB4F8);
        }
    }

    private void drawButton(GuiGraphics graphics, Font font, int left, int top, String text, boolean hovered) {
        graphics.fill(left, top, left + this.buttonWidth(), top + BUTTON_HEIGHT, 0xFF5F6368);
        graphics.fill(left + 1, top + 1, left + this.buttonWidth() - 1, top + BUTTON_HEIGHT - 1,
                hovered ? 0xFF4A4D52 : 0xFF303134);
        // Horizontal centring uses the font width, so labels wider than 56 pixels start left of
        // the button. The vertical offset is (18 - 8) / 2 = 5.
        graphics.drawString(font, text, left + (this.buttonWidth() - font.width(text)) / 2,
                top + (BUTTON_HEIGHT - 8) / 2, 0xFFFFFFFF, false);
    }

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (!this.open) {
            return;
        }
        // Filling one pixel larger first, then the inner area, leaves a 1-pixel border.
        graphics.fill(this.x - 1, this.y - 1, this.x + WIDTH + 1, this.y + HEIGHT + 1, 0xFF5F6368);
        graphics.fill(this.x, this.y, this.x + WIDTH, this.y + HEIGHT, 0xFF202124);

        // (Select All)
        int selectAllTop = this.y + PAD;
        if (inside(mouseX, mouseY, this.x + PAD, selectAllTop, WIDTH - 2 * PAD, ROW)) {
            graphics.fill(this.x + PAD, selectAllTop, this.x + WIDTH - PAD, selectAllTop + ROW, 0xFF3C4043);
        }
        // Shows partial when some but not all values are ticked.
        this.drawCheckbox(graphics, this.x + PAD + 4, selectAllTop + 3, this.allChecked() ? 2 : this.anyChecked() ? 1 : 0);
        graphics.drawString(font, "(Select All)", this.x + PAD + 20, selectAllTop + 4, 0xFFFFFFFF, false);

        // Value rows.
        int listTop = this.listTop();
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int index = this.scroll + i;
            if (index >= this.values.size()) {
                break;
            }
            int rowTop = listTop + i * ROW;
            if (inside(mouseX, mouseY, this.x + PAD, rowTop, WIDTH - 2 * PAD, ROW)) {
                graphics.fill(this.x + PAD, rowTop, this.x + WIDTH - PAD, rowTop + ROW, 0xFF3C4043);
            }
            this.drawCheckbox(graphics, this.x + PAD + 4, rowTop + 3, this.checked[index] ? 2 : 0);
            String value = this.values.get(index);
            // Only the label changes; selected() still reports the empty string itself.
            String label = value.isEmpty() ? "(Blanks)" : value;
            // Labels are cut to 190 - 12 - 30 = 148 pixels, ending before the scrollbar track.
            graphics.drawString(font, font.plainSubstrByWidth(label, WIDTH - 2 * PAD - 30),
                    this.x + PAD + 20, rowTop + 4, 0xFFFFFFFF, false);
        }

        // Scrollbar, only when it matters.
        if (this.values.size() > VISIBLE_ROWS) {
            int trackHeight = VISIBLE_ROWS * ROW;
            // For 20 values this gives 160 * 10 / 20 = 80. For 200 values it gives 8, raised to
            // the 12-pixel minimum.
            int barHeight = Math.max(12, trackHeight * VISIBLE_ROWS / this.values.size());
            int max = this.values.size() - VISIBLE_ROWS;
            // With 20 values, max 10, scroll 5 and bar 80, the bar sits at listTop + 80 * 5 / 10 =
            // listTop + 40.
            int barTop = listTop + (trackHeight - barHeight) * this.scroll / max;
            graphics.fill(this.x + WIDTH - PAD - 3, listTop, this.x + WIDTH - PAD, listTop + trackHeight, 0xFF303134);
            graphics.fill(this.x + WIDTH - PAD - 3, barTop, this.x + WIDTH - PAD, barTop + barHeight, 0xFF8A8A8A);
        }

        // Buttons.
        int buttonsTop = this.buttonsTop();
        // The hover tests reuse click()'s rectangles, so a highlighted button is the one a click
        // would hit.
        this.drawButton(graphics, font, this.buttonLeft(0), buttonsTop, "Clear",
                inside(mouseX, mouseY, this.buttonLeft(0), buttonsTop, this.buttonWidth(), BUTTON_HEIGHT));
        this.drawButton(graphics, font, this.buttonLeft(1), buttonsTop, "OK",
                inside(mouseX, mouseY, this.buttonLeft(1), buttonsTop, this.buttonWidth(), BUTTON_HEIGHT));
        this.drawButton(graphics, font, this.buttonLeft(2), buttonsTop, "Cancel",
                inside(mouseX, mouseY, this.buttonLeft(2), buttonsTop, this.buttonWidth(), BUTTON_HEIGHT));
    }
}
