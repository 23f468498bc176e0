/*
 * Exercises WorkbookManager directly, without the screen. Each test writes a file into a fresh
 * temporary folder, opens it with WorkbookManager.open and closes it through try-with-resources.
 * The tests cover parsing typed entries into numbers with formats, the decimal buttons, CSV
 * quoting and line ends, table creation refusals, table names and headers, and column filters
 * deciding which rows are shown. Cells are addressed as sheet, row and column, all counted from
 * zero.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules the spreadsheet jobs rest on, through WorkbookManager.
class WorkbookRulesTest {
    /**
     * JUnit gives every test method its own new temporary folder.
     */
    @TempDir
    Path folder;

    /**
     * Writes rules.xlsx with the named sheets, or one sheet named Data when none are given, and
     * closes it before the manager opens it.
     */
    private WorkbookManager blank(String... sheetNames) throws IOException {
        Path file = folder.resolve("rules.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream output = Files.newOutputStream(file)) {
            for (String name : sheetNames.length == 0 ? new String[]{"Data"} : sheetNames) {
                workbook.createSheet(name);
            }
            workbook.write(output);
        }
        return WorkbookManager.open(file);
    }

    /**
     * Enters a value in column A of the first sheet and returns its shown text and number format
     * joined by " | ".
     */
    private static String typed(WorkbookManager manager, int row, String entry) {
        manager.setCellValueDeferred(0, row, 0, entry);
        return manager.getCellText(0, row, 0) + " | " + manager.getCellFormat(0, row, 0).numberFormat();
    }

    @Test
    void typedEntriesBecomeNumbersWithTheirFormat() throws IOException {
        try (WorkbookManager manager = blank()) {
            assertEquals("12% | 0%", typed(manager, 0, "12%"));
            assertEquals("12.50% | 0.00%", typed(manager, 1, "12.5%"));
            assertEquals("$1,200.50 | \"$\"#,##0.00", typed(manager, 2, "$1,200.50"));
            assertEquals("-$5 | \"$\"#,##0", typed(manager, 3, "-$5"));
            assertEquals("1,234 | #,##0", typed(manager, 4, "1,234"));
            // Parentheses mean negative, and 3/14/95 gives 1995 for its two-digit year.
            assertEquals("-42 | General", typed(manager, 5, "(42)"));
            assertEquals("-1,234.50 | #,##0.00", typed(manager, 6, "(1,234.5)"));
            assertEquals("3/14/2025 | m/d/yyyy", typed(manager, 7, "3/14/2025"));
            // An ISO date is shown and formatted as m/d/yyyy.
            assertEquals("3/14/2025 | m/d/yyyy", typed(manager, 8, "2025-03-14"));
            assertEquals("3/14/1995 | m/d/yyyy", typed(manager, 9, "3/14/95"));
            assertEquals("9:30 PM | h:mm AM/PM", typed(manager, 10, "9:30 PM"));
            assertEquals("0:05:09 | h:mm:ss", typed(manager, 11, "0:05:09"));
            assertEquals("TRUE | General", typed(manager, 12, "true"));
            // impossible dates and times, and malformed groups stay text
            assertEquals("2/30/2025 | General", typed(manager, 13, "2/30/2025"));
            assertEquals("13:00 PM | General", typed(manager, 14, "13:00 PM"));
            assertEquals("1,23 | General", typed(manager, 15, "1,23"));
            // a cell with a number format of its own keeps it
            manager.applyFormat(0, 16, 0, new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, "0.00"));
            // With its own format 0.00, 50% is stored as 0.5 and shown as 0.50 instead of taking
            // 0%.
            assertEquals("0.50 | 0.00", typed(manager, 16, "50%"));
            // The editor gets the percentage back as it was typed, not as 0.12.
            assertEquals("12%", manager.getCellInput(0, 0, 0), "a percentage is edited as typed");
        }
    }

    /**
     * Optionally sets a number format, enters the value, then presses a decimal button; a null
     * result from applyFormat means nothing changed.
     */
    private static String decimals(WorkbookManager manager, int row, String format, String value, int delta) {
        if (format != null) {
            manager.applyFormat(0, row, 0, new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, format));
        }
        manager.setCellValueDeferred(0, row, 0, value);
        int[] styles = manager.applyFormat(0, row, 0, new CellFormat.Change(CellFormat.Kind.DECIMALS, delta));
        return styles == null ? "unchanged" : manager.getCellFormat(0, row, 0).numberFormat();
    }

    @Test
    void decimalButtonsAddAndRemoveOnePlaceInEverySection() throws IOException {
        try (WorkbookManager manager = blank()) {
            // Under General, 1.5 shows one place, so one more gives 0.00 and one fewer gives 0.
            assertEquals("0.00", decimals(manager, 0, null, "1.5", 1));
            assertEquals("0", decimals(manager, 1, null, "1.5", -1));
            // The whole number 2 has no places to remove, nor does the format 0, and a date format
            // is never touched.
            assertEquals("unchanged", decimals(manager, 2, null, "2", -1));
            assertEquals("0.0%", decimals(manager, 3, "0%", "1", 1));
            // Both the positive and the negative section lose a place.
            assertEquals("#,##0.0;[Red](#,##0.0)", decimals(manager, 4, "#,##0.00;[Red](#,##0.00)", "1", -1));
            assertEquals("\"$\"#,##0", decimals(manager, 5, "\"$\"#,##0.0", "1", -1));
            assertEquals("0.000E+00", decimals(manager, 6, "0.00E+00", "1", 1));
            assertEquals("unchanged", decimals(manager, 7, "m/d/yyyy", "1", 1));
            assertEquals("unchanged", decimals(manager, 8, "0", "1", -1));
        }
    }

    @Test
    void csvReadsAndWritesQuotesAndLineEnds() throws IOException {
        Path file = folder.resolve("data.csv");
        // The records end in CRLF, a lone CR and a lone LF. Quoted fields keep commas and line
        // breaks, and doubled quotes stand for one quote.
        Files.writeString(file, "a,\"b,c\"\r\n\"say \"\"hi\"\"\",\"two\nlines\"\rlast,\n");
        try (WorkbookManager manager = WorkbookManager.open(file)) {
            assertEquals("b,c", manager.getCellText(0, 0, 1));
            assertEquals("say \"hi\"", manager.getCellText(0, 1, 0));
            assertEquals("two\nlines", manager.getCellText(0, 1, 1));
            assertEquals("last", manager.getCellText(0, 2, 0));
            // Row index 3 is past the last record, so it reads as empty text.
            assertEquals("", manager.getCellText(0, 3, 0));
            manager.setCellValueDeferred(0, 3, 2, "new");
            manager.save(file);
        }
        // On save, every record ends in CRLF except the last, and fields with commas, quotes or
        // line breaks are quoted again. The new row 4 is padded with empty fields up to column C.
        assertEquals("a,\"b,c\"\r\n\"say \"\"hi\"\"\",\"two\nlines\"\r\nlast,\r\n,,new", Files.readString(file));
        // An unclosed quote makes open fail with an IOException.
        Files.writeString(file, "a,\"open");
        assertThrows(IOException.class, () -> WorkbookManager.open(file));
    }

    @Test
    void tableCreationRefusalsNamesAndHeaders() throws IOException {
        try (WorkbookManager manager = blank("One", "Two")) {
            // A table over the single empty cell A1 is refused.
            assertThrows(IllegalArgumentException.class, () -> manager.createTable(0, 0, 0, 0, 0, "TableStyleMedium2"));
            manager.setCellValueDeferred(1, 0, 0, "x");
            // Tables are numbered across the workbook, so the first one, on sheet Two, is Table1
            // and the next, on One, is Table2.
            assertEquals("Table1", manager.createTable(1, 0, 0, 1, 0, "TableStyleMedium2").name());
            for (String[] cell : new String[][]{{"0", "a"}, {"1", "A"}, {"2", ""}}) {
                manager.setCellValueDeferred(0, 0, Integer.parseInt(cell[0]), cell[1]);
            }
            manager.addFilterRange(0, 0, 0, 3, 2);
            TableInfo table = manager.createTable(0, 0, 0, 3, 2, "TableStyleMedium2");
            assertEquals("Table2", table.name());
            // Headers a, A and blank become a, A2 and Column3, so the repeat check ignores case.
            assertEquals("a A2 Column3", manager.getCellText(0, 0, 0) + " " + manager.getCellText(0, 0, 1) + " "
                    + manager.getCellText(0, 0, 2));
            // getTables also lists filter ranges, so the single entry left means the filter range
            // under A1:C4 was removed.
            assertEquals(1, manager.getTables(0).size(), "the sheet filter under the table is gone");
            IllegalArgumentException overlap = assertThrows(IllegalArgumentException.class,
                    () -> manager.createTable(0, 2, 2, 5, 5, "TableStyleMedium2"));
            assertEquals("That overlaps the table Table2", overlap.getMessage());
        }
    }

    @Test
    void filterStateDecidesRowVisibility() throws IOException {
        try (WorkbookManager manager = blank()) {
            // Apple S, Pear L, Apple L and a blank fruit with S fill rows 1 to 4 under the header.
            String[][] rows = {{"Fruit", "Size"}, {"Apple", "S"}, {"Pear", "L"}, {"Apple", "L"}, {"", "S"}};
            for (int r = 0; r < rows.length; r++) {
                manager.setCellValueDeferred(0, r, 0, rows[r][0]);
                manager.setCellValueDeferred(0, r, 1, rows[r][1]);
            }
            manager.addFilterRange(0, 0, 0, 4, 1);
            TableInfo range = manager.getTables(0).get(0);
            // Column A keeps Apple and blanks, and column B first keeps every size.
            manager.setColumnFilter(0, range, 0, Set.of("Apple", ""));
            manager.setColumnFilter(0, range, 1, Set.of("L", "S"));
            assertEquals(new TableInfo.FilterState(true, false, Set.of("Apple", "")),
                    manager.getFilterState(0, range, 0));
            // Keeping only S in column B shows only rows that pass both filters: row 1 (Apple S)
            // and row 4 (blank, S) at 20 pixels, while rows 2 and 3 get 0.
            manager.setColumnFilter(0, range, 1, Set.of("S"));
            assertEquals("20 0 0 20", manager.getRowHeightPixels(0, 1) + " " + manager.getRowHeightPixels(0, 2) + " "
                    + manager.getRowHeightPixels(0, 3) + " " + manager.getRowHeightPixels(0, 4));
            assertEquals(Set.of(0, 1), manager.getTables(0).get(0).filteredColumns());

            // A null set clears column B's filter, so row 3 (Apple L) shows again while column A
            // still hides Pear.
            manager.setColumnFilter(0, range, 1, null);
            assertEquals(TableInfo.FilterState.NONE, manager.getFilterState(0, range, 1));
            assertEquals(20, manager.getRowHeightPixels(0, 3));

            // Removing the range drops it from getTables and shows every row, Pear included.
            manager.removeFilterRange(0, range);
            assertTrue(manager.getTables(0).isEmpty());
            assertEquals(20, manager.getRowHeightPixels(0, 2));
        }
    }
}
