/*
 * Tests cell formatting through the ribbon, its palettes, Ctrl shortcuts and the number-format
 * menu. Results are read from the drawn frame, the ribbon's labels and the workbook saved with
 * Ctrl+S, so each change is checked both on screen and in the saved file.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

// J14 and J15: cell formats and number formats from the ribbon.
class FormatTest extends HostHarness {
    private XSSFCellStyle style(XSSFWorkbook workbook, int row, int column) {
        return workbook.getSheetAt(0).getRow(row).getCell(column).getCellStyle();
    }

    private static String rgb(XSSFColor color) {
        // getARGBHex gives AARRGGBB; dropping the first two characters leaves RRGGBB to compare.
        return color == null ? "none" : color.getARGBHex().substring(2);
    }

    @Test
    void ribbonAndPalettesFormatCells() throws Exception {
        xlsx("look.xlsx", new String[]{"a", "b", "c", "d"});
        open("look.xlsx");
        mouse("click", "A1");
        ribbon("Fill", 0);
        // With no colour chosen, Fill paints yellow, checked at a pixel 20 to the right of the
        // cell's middle.
        assertEquals(0xFFFF00, pixel(new int[]{cell("A1")[0] + 20, cell("A1")[1]}), "fill drawn");
        mouse("click", "B1");
        ribbon("v", 0);
        int[] noFill = at("No Fill");
        // Clicks a palette swatch at a fixed offset from the "No Fill" label; the saved fill shows
        // it is red.
        run("click " + (noFill[0] + 19) + " " + (noFill[1] + 36));
        ribbon("A", 0);
        ribbon("B", 0);
        ribbon("I", 0);
        ribbon("U", 0);
        ribbon("C", 0);
        ribbon("+", 0);
        // Two steps up from the default 11 points give the 13 points checked below, one point per
        // step.
        ribbon("+", 0);
        mouse("click", "C1");
        run("key B ctrl", "key I ctrl");
        ribbon("R", 0);
        ribbon("v", 1);
        click("Automatic");
        // C1 is bolded, italicised, right-aligned and set to automatic font colour, then Clear
        // resets it, so its saved style is index 0.
        ribbon("Clear", 0);
        mouse("click", "D1");
        ribbon("Fill", 0);
        ribbon("v", 0);
        // Choosing No Fill after Fill must save the NO_FILL pattern, not just a blank colour.
        click("No Fill");
        run("key S ctrl");
        try (XSSFWorkbook saved = read("look.xlsx")) {
            assertEquals("FFFF00", rgb(style(saved, 0, 0).getFillForegroundXSSFColor()));
            XSSFCellStyle b1 = style(saved, 0, 1);
            assertEquals("FF0000", rgb(b1.getFillForegroundXSSFColor()), "palette colour");
            XSSFFont font = b1.getFont();
            assertEquals("FF0000 true true 1 13", rgb(font.getXSSFColor()) + " " + font.getBold() + " "
                    + font.getItalic() + " " + font.getUnderline() + " " + font.getFontHeightInPoints());
            assertEquals(HorizontalAlignment.CENTER, b1.getAlignment());
            // Points times 4/3 gives pixels; 13-point text must make the row at least 23 pixels
            // tall.
            assertTrue(saved.getSheetAt(0).getRow(0).getHeightInPoints() * 4 / 3 >= 23, "row grew");
            assertEquals(0, style(saved, 0, 2).getIndex(), "cleared");
            assertEquals(FillPatternType.NO_FILL, style(saved, 0, 3).getFillPattern());
        }
    }

    @Test
    void largerTextLeavesFilteredRowsHidden() throws Exception {
        xlsx("rows.xlsx", new String[]{"Fruit"}, new String[]{"Apple"}, new String[]{"Pear"}, new String[]{"Fig"});
        open("rows.xlsx");
        mouse("click", "A1");
        ribbon("Filter", 0);
        clickArrow("A1");
        click("Pear");
        // Unchecking Pear in the filter hides its row.
        click("OK");
        mouse("click", "A2");
        mouse("click", "A4", "shift");
        // Enlarging text over A2:A4, a range that includes the hidden row, must not show Pear
        // again.
        ribbon("+", 0);
        assertFalse(texts().contains("Pear"), texts().toString());
    }

    @Test
    void numberFormatsFromMenuAndButtons() throws Exception {
        xlsx("numbers.xlsx", new String[]{"1234.5"});
        open("numbers.xlsx");
        mouse("click", "A1");
        click("General v");
        click("Percentage");
        assertTrue(texts().contains("Percentage v"));
        // 1234.5 as a percentage is 123450%.
        assertEquals("123450%", shown("A1"));
        ribbon("+.0", 0);
        assertTrue(texts().contains("Custom v"));
        ribbon("$", 0);
        assertTrue(texts().contains("Currency v"));
        ribbon("-.0", 0);
        // Adding a decimal turns the label to Custom and $ then sets Currency; one step fewer
        // gives one decimal, $1,234.5.
        assertEquals("$1,234.5", shown("A1"));
        ribbon(",", 0);
        ribbon("-.0", 0);
        ribbon("-.0", 0);
        ribbon("-.0", 0);
        run("key S ctrl");
        try (XSSFWorkbook saved = read("numbers.xlsx")) {
            // After the comma style and three steps down, the saved code has no decimals at all.
            assertEquals("#,##0", style(saved, 0, 0).getDataFormatString());
        }
    }
}
