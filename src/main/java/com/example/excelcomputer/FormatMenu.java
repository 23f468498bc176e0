/*
 * Shows a pop-up list of number formats and turns mouse positions back into indexes into ITEMS.
 * open places it, and render draws it only while it is open, shading the hovered row and marking
 * the row whose code equals the given current format. itemAt is also what render uses for hover.
 * nameOf goes the other way, from a stored format code to the label for it.
 */
package com.example.excelcomputer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

// Number format drop-down for the ribbon: Excel's common formats by name,
// the current one marked.
public final class FormatMenu {

    public record Item(String name, String format) {
    }

    /**
     * List order is display order. itemAt returns positions in this list, so reordering changes
     * which format a click picks.
     */
    public static final List<Item> ITEMS = List.of(
            new Item("General", "General"),
            new Item("Number", "0.00"),
            new Item("Currency", "\"$\"#,##0.00"),
            new Item("Short Date", "m/d/yyyy"),
            new Item("Long Date", "mmmm d, yyyy"),
            new Item("Time", "h:mm:ss AM/PM"),
            new Item("Percentage", "0%"),
            new Item("Fraction", "# ?/?"),
            new Item("Scientific", "0.00E+00"),
            new Item("Text", "@"));

    private static final int WIDTH = 130;

    private static final int PAD = 4;
    private static final int ROW = 14;
    /**
     * 4 + 10 * 14 + 4 = 148 pixels tall.
     */
    private static final int HEIGHT = PAD + ITEMS.size() * ROW + PAD;

    private boolean open;
    private int x;
    private int y;

    // The name of the item with this format code, else "Custom".
    public static String nameOf(String format) {
        // The match is exact and case-sensitive. A null or unlisted code falls through to
        // "Custom".
        for (Item item : ITEMS) {
            if (item.format().equals(format)) {
                return item.name();
            }
        }
        return "Custom";
    }

    public boolean isOpen() {
        return this.open;
    }

    // Position the menu at the anchor, clamped on-screen.
    public void open(int anchorX, int y, int screenWidth) {
        this.open = true;
        // The same clamp as the colour palette: the menu keeps a 4-pixel margin at the right edge
        // when it fits, otherwise it is pinned at x = 4.
        this.x = Math.max(4, Math.min(anchorX, screenWidth - WIDTH - 4));
        this.y = y;
    }

    public void close() {
        this.open = false;
    }

    private static boolean inside(double px, double py, int ix, int iy, int iw, int ih) {
        return px >= ix && px < ix + iw && py >= iy && py < iy + ih;
    }

    // The index of the item under the mouse, or -1.
    public int itemAt(double mouseX, double mouseY) {
        // The hit area leaves out the top and bottom padding, so the division below always yields
        // 0 to ITEMS.size() - 1.
        if (!inside(mouseX, mouseY, this.x, this.y + PAD, WIDTH, ITEMS.size() * ROW)) {
            return -1;
        }
        // With y = 50 and mouseY = 75, (75 - 50 - 4) / 14 = 1.5, which truncates to 1, "Number".
        return (int) ((mouseY - this.y - PAD) / ROW);
    }

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, String currentFormat) {
        if (!this.open) {
            return;
        }
        graphics.fill(this.x - 1, this.y - 1, this.x + WIDTH + 1, this.y + HEIGHT + 1, 0xFF5F6368);
        graphics.fill(this.x, this.y, this.x + WIDTH, this.y + HEIGHT, 0xFF202124);
        int hovered = this.itemAt(mouseX, mouseY);
        for (int i = 0; i < ITEMS.size(); i++) {
            int top = this.y + PAD + i * ROW;
            Item item = ITEMS.get(i);
            if (i == hovered) {
                graphics.fill(this.x + 1, top, this.x + WIDTH - 1, top + ROW, 0xFF3C4043);
            }
            // The current format is marked by a 3-pixel bar left of the label; an unlisted format
            // marks no row.
            if (item.format().equals(currentFormat)) {
                graphics.fill(this.x + PAD, top + 3, this.x + PAD + 3, top + ROW - 3, 0xFF8AB4F8);
            }
            // Labels start 8 pixels past the padding to leave room for the marker bar.
            graphics.drawString(font, item.name(), this.x + PAD + 8, top + 3, 0xFFFFFFFF, false);
        }
    }
}
