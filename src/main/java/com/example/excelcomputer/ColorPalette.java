/*
 * Shows a pop-up colour picker and turns mouse positions back into colours. open places it and
 * records whether the pick is for fill or text, and render draws it only while it is open. colorAt
 * works from the last position whether or not the picker is open. The top entry and the swatches
 * share one layout: swatchLeft and swatchTop place each swatch for both drawing and hit-testing,
 * so a click lands on the same swatch that is drawn there.
 */
package com.example.excelcomputer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

// Fill / text colour drop-down for the ribbon: a "No Fill" or "Automatic"
// entry above a grid of swatches (Excel's theme and standard colours).
public final class ColorPalette {

    public enum Target {
        FILL, TEXT
    }

    /**
     * Twenty entries over COLUMNS give two full rows. HEIGHT uses integer division, so any entries
     * past a full row of ten would fall below the drawn background.
     */
    private static final int[] COLORS = {
            0xFFFFFF, 0x000000, 0xE7E6E6, 0x44546A, 0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47,
            0xC00000, 0xFF0000, 0xFFC000, 0xFFFF00, 0x92D050, 0x00B050, 0x00B0F0, 0x0070C0, 0x002060, 0x7030A0
    };
    private static final int COLUMNS = 10;
    private static final int PAD = 6;
    private static final int ROW = 16;
    private static final int SWATCH = 14;
    private static final int CELL = SWATCH + 2;
    /**
     * The gap after the last swatch is taken off again: 6 + 10 * 16 + 6 - 2 = 170 pixels wide.
     */
    private static final int WIDTH = PAD + COLUMNS * CELL + PAD - 2;
    /**
     * Padding, the no-colour entry row, a 4-pixel gap, the swatch rows and padding give 6 + 16 + 4
     * + 2 * 16 + 6 - 2 = 62 pixels.
     */
    private static final int HEIGHT = PAD + ROW + 4 + COLORS.length / COLUMNS * CELL + PAD - 2;

    private boolean open;
    private Target target = Target.FILL;
    private int x;
    private int y;

    public boolean isOpen() {
        return this.open;
    }

    public Target target() {
        return this.target;
    }

    // Position the palette at the anchor, clamped on-screen.
    public void open(Target target, int anchorX, int y, int screenWidth) {
        this.open = true;
        this.target = target;
        // Only x is clamped. With screenWidth 300 and anchorX 200, min(200, 300 - 170 - 4) gives
        // 126. On a screen narrower than the palette the right limit goes negative, and max pins
        // the palette to 4.
        this.x = Math.max(4, Math.min(anchorX, screenWidth - WIDTH - 4));
        this.y = y;
    }

    public void close() {
        this.open = false;
    }

    private static boolean inside(double px, double py, int ix, int iy, int iw, int ih) {
        return px >= ix && px < ix + iw && py >= iy && py < iy + ih;
    }

    private int swatchesTop() {
        return this.y + PAD + ROW + 4;
    }

    // 0xRRGGBB for a swatch, -1 for the no-colour entry, -2 for anything else.
    public int colorAt(double mouseX, double mouseY) {
        // The no-colour entry spans the inner width, inset by PAD on both sides, for one ROW below
        // the top padding.
        if (inside(mouseX, mouseY, this.x + PAD, this.y + PAD, WIDTH - 2 * PAD, ROW)) {
            return -1;
        }
        for (int i = 0; i < COLORS.length; i++) {
            if (inside(mouseX, mouseY, this.swatchLeft(i), this.swatchTop(i), SWATCH, SWATCH)) {
                return COLORS[i];
            }
        }
        // Padding and the 2-pixel gaps between swatches give -2, so a miss there is not read as
        // "no colour".
        return -2;
    }

    private int swatchLeft(int index) {
        // Index 13, for example, sits in column 3 at x + 6 + 48. swatchTop puts it in row 1, one
        // CELL below swatchesTop.
        return this.x + PAD + index % COLUMNS * CELL;
    }

    private int swatchTop(int index) {
        return this.swatchesTop() + index / COLUMNS * CELL;
    }

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (!this.open) {
            return;
        }
        graphics.fill(this.x - 1, this.y - 1, this.x + WIDTH + 1, this.y + HEIGHT + 1, 0xFF5F6368);
        graphics.fill(this.x, this.y, this.x + WIDTH, this.y + HEIGHT, 0xFF202124);

        int entryTop = this.y + PAD;
        if (inside(mouseX, mouseY, this.x + PAD, entryTop, WIDTH - 2 * PAD, ROW)) {
            graphics.fill(this.x + PAD, entryTop, this.x + WIDTH - PAD, entryTop + ROW, 0xFF3C4043);
        }
        graphics.drawString(font, this.target == Target.FILL ? "No Fill" : "Automatic", this.x + PAD + 4,
                entryTop + 4, 0xFFFFFFFF, false);

        for (int i = 0; i < COLORS.length; i++) {
            int left = this.swatchLeft(i);
            int top = this.swatchTop(i);
            boolean hovered = inside(mouseX, mouseY, left, top, SWATCH, SWATCH);
            graphics.fill(left, top, left + SWATCH, top + SWATCH, hovered ? 0xFFFFFFFF : 0xFF8A8A8A);
            // The table holds only RGB, so the alpha byte is ORed in to make the inner square
            // opaque, inside a 1-pixel border that turns white on hover.
            graphics.fill(left + 1, top + 1, left + SWATCH - 1, top + SWATCH - 1, 0xFF000000 | COLORS[i]);
        }
    }
}
