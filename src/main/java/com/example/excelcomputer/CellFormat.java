package com.example.excelcomputer;

// How one cell looks: colours are 0xRRGGBB or -1 for none / automatic;
// hAlign is 0 general, 1 left, 2 centre, 3 right; numeric tells whether the
// cell holds a number (general alignment then puts it on the right).
public record CellFormat(int fill, int fontColor, boolean bold, boolean italic, boolean underline, int fontPoints,
        int hAlign, String numberFormat, boolean numeric) {
    public static final CellFormat DEFAULT = new CellFormat(-1, -1, false, false, false, 11, 0, "General", false);

    public CellFormat withNumeric(boolean numeric) {
        return new CellFormat(this.fill, this.fontColor, this.bold, this.italic, this.underline, this.fontPoints,
                this.hAlign, this.numberFormat, numeric);
    }

    // What one ribbon action changes.
    public enum Kind {
        FILL, FONT_COLOR, BOLD, ITALIC, UNDERLINE, FONT_SIZE, ALIGN, NUMBER_FORMAT, DECIMALS, RESET
    }

    // One format change: value carries colours, flags (0/1), sizes, alignment
    // codes and decimal steps; text carries a number format code.
    public record Change(Kind kind, int value, String text) {
        public Change(Kind kind, int value) {
            this(kind, value, null);
        }
    }
}
