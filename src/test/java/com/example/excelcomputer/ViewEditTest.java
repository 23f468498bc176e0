/*
 * Opens workbooks on the screen and checks what is drawn and how edits behave. The tests cover
 * formula results, rows hidden from view, and table colours read back as pixels. They also cover
 * the status shown for a damaged file, typed entries saved with matching number formats, and
 * references inserted by pointing while a formula is typed. The rest covers the selection moved by
 * keys, clicks, drags and the wheel past hidden rows, sheet tabs that scroll, a zoom drag, and
 * undo and redo returning to the sheet of the edit. Saved results are reread through Apache POI.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

// J5 to J9: viewing, editing, pointing at references, navigating, sheets.
class ViewEditTest extends HostHarness {
    @Test
    void viewShowsValuesFormulasTablesAndSkipsHiddenRows() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Data");
            String[][] rows = {{"Item", "Qty"}, {"Apple", "3"}, {"Pear", "4"}, {"Plum", "5"}};
            // The header row stays text and the other rows are stored as numbers, so the SUM below
            // has numbers to add.
            for (int r = 0; r < rows.length; r++) {
                sheet.createRow(r).createCell(0).setCellValue(rows[r][0]);
                if (r == 0) {
                    sheet.getRow(r).createCell(1).setCellValue(rows[r][1]);
                } else {
                    sheet.getRow(r).createCell(1).setCellValue(Double.parseDouble(rows[r][1]));
                }
            }
            // B6 holds SUM(B2:B4)*2 = (3+4+5)*2 = 24; SUM also counts the hidden Pear row.
            sheet.createRow(5).createCell(1).setCellFormula("SUM(B2:B4)*2");
            // Row index 2 is the Pear row, hidden by zero height.
            sheet.getRow(2).setZeroHeight(true);
            XSSFTable table = sheet.createTable(new AreaReference("A1:B4", SpreadsheetVersion.EXCEL2007));
            table.setStyleName("TableStyleMedium2");
            table.getCTTable().getTableStyleInfo().setShowRowStripes(true);
            // The table gets striped rows and its own filter over the same area A1:B4.
            table.getCTTable().addNewAutoFilter().setRef("A1:B4");
            write("view.xlsx", workbook);
        }
        open("view.xlsx");
        assertEquals("24", shown("B6"), "formula evaluated " + texts());
        assertTrue(texts().contains("Apple") && texts().contains("Plum"));
        assertFalse(texts().contains("Pear"), "hidden row skipped");
        // Each colour is sampled 20 pixels right of the point cell gives, once for the table
        // header and once for its first banded row.
        assertEquals(0x4472C4, pixel(new int[]{cell("A1")[0] + 20, cell("A1")[1]}), "table header colour");
        assertEquals(0xDAE3F3, pixel(new int[]{cell("A2")[0] + 20, cell("A2")[1]}), "banded row");
    }

    @Test
    void damagedFileShowsWhy() throws Exception {
        // The file has the xlsx name but holds plain text, not a zip, so opening fails and the
        // reason appears in the status.
        Files.writeString(folder().resolve("broken.xlsx"), "not a zip");
        open("broken.xlsx");
        assertTrue(status().startsWith("Could not open workbook: "), status());
    }

    @Test
    void editsAreStoredEvaluatedAndTypedEntriesGetFormats() throws Exception {
        // A1 holds 1 and B1 holds =A1*2, so entering 5 in A1 must turn B1 into 10.
        xlsx("edit.xlsx", new String[]{"1", "=A1*2"});
        open("edit.xlsx");
        enter("A1", "5");
        assertEquals("10", shown("B1"), "dependent formula recalculated");
        // 12% is stored as 0.12 with format 0%, and $1,200.50 as 1200.5.
        enter("A2", "12%");
        enter("A3", "$1,200.50");
        mouse("click", "A4");
        // F2 starts editing, and TAB commits the typed time.
        run("key F2", "type 9:30 PM", "key TAB");
        mouse("click", "A5");
        // This entry is committed with the Apply button instead of a key.
        run("type 3/14/2025");
        click("Apply");
        run("key S ctrl");
        try (XSSFWorkbook saved = read("edit.xlsx")) {
            Sheet sheet = saved.getSheetAt(0);
            assertEquals(5, sheet.getRow(0).getCell(0).getNumericCellValue());
            assertEquals(0.12, sheet.getRow(1).getCell(0).getNumericCellValue(), 1e-9);
            assertEquals("0%", sheet.getRow(1).getCell(0).getCellStyle().getDataFormatString());
            assertEquals(1200.5, sheet.getRow(2).getCell(0).getNumericCellValue());
            assertEquals("h:mm AM/PM", sheet.getRow(3).getCell(0).getCellStyle().getDataFormatString());
            assertEquals("m/d/yyyy", sheet.getRow(4).getCell(0).getCellStyle().getDataFormatString());
        }
    }

    @Test
    void clickingAndDraggingCellsWhileTypingAFormulaInsertsReferences() throws Exception {
        xlsx("point.xlsx", new String[]{"1"}, new String[]{"2"}, new String[]{"3"});
        open("point.xlsx");
        mouse("click", "C1");
        // While the formula is open, the press-drag-release from A1 to A3 inserts A1:A3 rather
        // than moving the selection; 1+2+3 gives 6.
        run("type =SUM(");
        mouse("press", "A1");
        mouse("drag", "A3");
        mouse("release", "A3");
        run("type )", "key RETURN");
        mouse("click", "C1");
        assertEquals("=SUM(A1:A3)", editor());
        assertEquals("6", shown("C1"));
    }

    @Test
    void keysClicksAndWheelMoveTheSelectionPastHiddenRows() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Data");
            // Only sheet row 2 (index 1) is hidden; no cell holds a value.
            sheet.createRow(1).setZeroHeight(true);
            write("nav.xlsx", workbook);
        }
        open("nav.xlsx");
        // DOWN from A1 skips hidden row 2 and lands on A3.
        run("key DOWN");
        assertTrue(texts().contains("A3"), "hidden row 2 skipped");
        // Shift+RIGHT and then shift+DOWN grow the selection from A3 to A3:B4.
        run("key RIGHT shift", "key DOWN shift");
        assertTrue(texts().contains("A3:B4"));
        mouse("click", "C5");
        mouse("click", "D6", "shift");
        assertTrue(texts().contains("C5:D6"));
        mouse("press", "B5");
        mouse("drag", "C7");
        mouse("release", "C7");
        assertTrue(texts().contains("B5:C7"));
        int[] grid = cell("B5");
        // One wheel step up over B5 scrolls the grid, so the first row heading drawn at x 20 reads
        // 4.
        run("wheel " + grid[0] + " " + grid[1] + " -1");
        assertEquals("4", host.frame().strings().stream().filter(s -> s.x() == 20).findFirst().orElseThrow().text(),
                "rows scrolled");
        // The selection moves along with the scrolled columns, and its name, D5, is the fourth
        // drawn string.
        click("Columns >");
        assertEquals("D5", texts().get(3), "the selection follows the columns");
        // A middle-button drag pans the grid, so the column heading drawn at y 136 reads E.
        mouse("press", "F6", "middle");
        mouse("drag", "E5", "middle");
        mouse("release", "E5", "middle");
        assertEquals("E", host.frame().strings().stream().filter(s -> s.y() == 136).findFirst().orElseThrow().text());
        // This wheel step has a vertical amount of 0 and a horizontal amount of -1, which moves
        // that heading from E to G.
        run("wheel 400 300 0 -1");
        assertEquals("G", host.frame().strings().stream().filter(s -> s.y() == 136).findFirst().orElseThrow().text());
    }

    @Test
    void sheetTabsSwitchSheetsAndScroll() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Seven sheets, each with its own name written in A1, are more tabs than fit at first,
            // so S6 is not drawn.
            for (int i = 1; i <= 7; i++) {
                workbook.createSheet("S" + i).createRow(0).createCell(0).setCellValue("on S" + i);
            }
            write("tabs.xlsx", workbook);
        }
        open("tabs.xlsx");
        assertFalse(texts().contains("S6"));
        click("S2");
        assertEquals("on S2", shown("A1"));
        // The active tab is drawn with a leading "* ".
        assertTrue(texts().contains("* S2"));
        // Two clicks on > scroll the tabs far enough to reach S7, which pushes S1 out of view; <
        // brings S2 back.
        click(">");
        click(">");
        click("S7");
        assertEquals("on S7", shown("A1"));
        assertFalse(texts().contains("S1"));
        click("<");
        assertTrue(texts().contains("S2"));
    }

    @Test
    void wheelSkipsAHiddenRowZoomDragsAndUndoMarksItsSheetTab() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet one = workbook.createSheet("One");
            for (int r = 0; r < 8; r++) {
                one.createRow(r).createCell(0).setCellValue("r" + (r + 1));
            }
            // Sheet row 4 (index 3) is hidden, and a second, empty sheet lets the test switch away
            // from the edit.
            one.getRow(3).setZeroHeight(true);
            workbook.createSheet("Two");
            write("slips.xlsx", workbook);
        }
        open("slips.xlsx");
        // The selection ends on A5, and the edit typed below lands there, as the undo status
        // shows.
        run("wheel 400 300 -1");
        assertTrue(texts().contains("A5"), texts().toString());
        // The drag moves the zoom control to 226%.
        run("press 851 520", "drag 870 520", "drag 900 520", "release 900 520");
        assertTrue(texts().contains("Zoom: 226%"), texts().toString());
        run("type zz", "key RETURN");
        click("Two");
        // Undo from sheet Two reverts the edit on One and makes One the active tab again; redo
        // from Two does the same.
        run("key Z ctrl");
        assertEquals("Undid edit to A5", status());
        assertTrue(texts().contains("* One") && texts().contains("Two"), texts().toString());
        click("Two");
        run("key Y ctrl");
        assertTrue(texts().contains("* One"), texts().toString());
    }
}
