/*
 * Builds small workbooks, opens them on the screen, clicks cells, the Table and Filter ribbon
 * buttons and the filter arrows, then checks the status line, the drawn texts and the file saved
 * with ctrl+S and reread through Apache POI. Tables can be made from one clicked cell or a
 * shift-click range, and removed again from a cell inside them. The filter menu can hide, keep and
 * show rows, and it refuses custom filters. A new table or a new filter range replaces the sheet's
 * filter and shows its hidden rows.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilterColumn;

// J16 and J17: the Table button, the Filter button and the filter menu.
class TableFilterTest extends HostHarness {
    @Test
    void tableButtonMakesAndRemovesTables() throws Exception {
        // Two blocks split by two empty rows: A1:C2, whose headers are one repeated name and one
        // blank, and A5:B6.
        xlsx("tables.xlsx", new String[]{"Name", "Name", ""}, new String[]{"a", "b", "c"},
                new String[]{}, new String[]{}, new String[]{"Id", "Code"}, new String[]{"1", "2"});
        open("tables.xlsx");
        // A single clicked cell grows to the filled block around it, so the saved Table1 covers
        // A1:C2.
        mouse("click", "B2");
        ribbon("Table", 0);
        assertEquals("Created Table1", status());
        mouse("click", "A5");
        mouse("click", "B6", "shift");
        ribbon("Table", 0);
        assertEquals("Created Table2", status());
        run("key S ctrl");
        try (XSSFWorkbook saved = read("tables.xlsx")) {
            List<XSSFTable> tables = saved.getSheetAt(0).getTables();
            // The area string can carry a sheet prefix and $ signs, so both are stripped to
            // compare a plain A1:C2.
            assertEquals("Table1 A1:C2", tables.get(0).getName() + " " + tables.get(0).getArea().formatAsString()
                    .replace("$", "").replaceAll("^.*!", ""));
            // The repeated header is numbered by its column, Name2, and the blank one becomes
            // Column3.
            assertEquals(List.of("Name", "Name2", "Column3"),
                    tables.get(0).getColumns().stream().map(c -> c.getName()).toList());
            assertEquals("Table2", tables.get(1).getName());
        }
        // A2 lies inside Table1, so pressing Table again turns that table back into a plain range.
        mouse("click", "A2");
        ribbon("Table", 0);
        assertEquals("Table1 is a normal range again", status());
    }

    @Test
    void filterButtonAndMenuHideAndShowRows() throws Exception {
        xlsx("filter.xlsx", new String[]{"Fruit", "Qty"}, new String[]{"Apple", "3"}, new String[]{"Pear", "4"},
                new String[]{"Apple", "5"});
        open("filter.xlsx");
        mouse("click", "A1");
        ribbon("Filter", 0);
        // The menu lists Select All, the column's values and the OK, Cancel and Clear buttons.
        clickArrow("A1");
        assertTrue(texts().containsAll(List.of("(Select All)", "Apple", "Pear", "OK", "Cancel", "Clear")));
        // Unticking Pear and pressing OK hides its row, so Pear is no longer drawn.
        click("Pear");
        click("OK");
        assertFalse(texts().contains("Pear"), status() + texts());
        run("key S ctrl");
        try (XSSFWorkbook saved = read("filter.xlsx")) {
            // Row index 2 is sheet row 3, the Pear row, saved with zero height; the filter range
            // grew from A1 to the whole block A1:B4.
            assertTrue(saved.getSheetAt(0).getRow(2).getZeroHeight());
            assertEquals("A1:B4", saved.getSheetAt(0).getCTWorksheet().getAutoFilter().getRef());
        }
        // Cancel leaves the filter as it was.
        clickArrow("A1");
        click("Cancel");
        assertFalse(texts().contains("Pear"));
        clickArrow("A1");
        click("Clear");
        assertTrue(texts().contains("Pear"));
        // Pressing Filter again removes the sheet filter, and the saved file has no autoFilter
        // element.
        ribbon("Filter", 0);
        run("key S ctrl");
        try (XSSFWorkbook saved = read("filter.xlsx")) {
            assertFalse(saved.getSheetAt(0).getCTWorksheet().isSetAutoFilter());
        }
    }

    @Test
    void customFilterIsRefusedInTheMenu() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Data");
            for (int r = 0; r < 3; r++) {
                sheet.createRow(r).createCell(0).setCellValue("a" + r);
                sheet.getRow(r).createCell(1).setCellValue("b" + r);
            }
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:B3"));
            // Column B (colId 1) gets a wildcard custom filter, which the menu cannot show as
            // ticked values.
            CTFilterColumn custom = sheet.getCTWorksheet().getAutoFilter().addNewFilterColumn();
            custom.setColId(1);
            custom.addNewCustomFilters().addNewCustomFilter().setVal("b*");
            write("custom.xlsx", workbook);
        }
        open("custom.xlsx");
        clickArrow("B1");
        assertTrue(status().startsWith("This column has a filter that can't be edited here"), status());
        // Column A has no filter, but applying one is still refused while column B holds the
        // custom filter, and row a1 stays visible.
        clickArrow("A1");
        click("a1");
        click("OK");
        assertTrue(status().startsWith("Could not apply the filter: Another column has a filter"), status());
        assertTrue(texts().contains("a1"));
    }

    // A sheet filter on A1:B4 keeping Apple and Fig (row 3 hidden), and a plain range D1:E3.
    private void filteredWorkbook(String name) throws Exception {
        // Row 4 has only Fig and 5, so the plain block D1:E3 stays three rows high.
        xlsx(name, new String[]{"Fruit", "Qty", "", "Code", "Name"}, new String[]{"Apple", "3", "", "K1", "x"},
                new String[]{"Pear", "4", "", "K2", "y"}, new String[]{"Fig", "5"});
        try (XSSFWorkbook workbook = read(name)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            sheet.setAutoFilter(CellRangeAddress.valueOf("A1:B4"));
            CTFilterColumn kept = sheet.getCTWorksheet().getAutoFilter().addNewFilterColumn();
            kept.addNewFilters().addNewFilter().setVal("Apple");
            kept.getFilters().addNewFilter().setVal("Fig");
            // The filter column only records the kept values, so the Pear row, index 2, is hidden
            // separately to match it.
            sheet.getRow(2).setZeroHeight(true);
            write(name, workbook);
        }
    }

    @Test
    void aTableOrANewFilterRangeReplacesTheSheetFilterAndShowsItsRows() throws Exception {
        filteredWorkbook("table.xlsx");
        open("table.xlsx");
        assertFalse(texts().contains("Pear"));
        mouse("click", "A2");
        // Making a table on the filtered block drops the sheet filter, and the Pear row is shown
        // and saved with normal height.
        ribbon("Table", 0);
        run("key S ctrl");
        assertTrue(texts().contains("Pear"), texts().toString());
        try (XSSFWorkbook saved = read("table.xlsx")) {
            assertFalse(saved.getSheetAt(0).getRow(2).getZeroHeight());
        }

        filteredWorkbook("range.xlsx");
        open("range.xlsx");
        mouse("click", "D2");
        // A sheet has a single autoFilter, so filtering D1:E3 moves it there with no filter
        // columns and unhides the Pear row of A1:B4.
        ribbon("Filter", 0);
        run("key S ctrl");
        assertTrue(texts().contains("Pear"), texts().toString());
        try (XSSFWorkbook saved = read("range.xlsx")) {
            XSSFSheet sheet = saved.getSheetAt(0);
            assertEquals("D1:E3", sheet.getCTWorksheet().getAutoFilter().getRef());
            assertEquals(0, sheet.getCTWorksheet().getAutoFilter().sizeOfFilterColumnArray());
            assertFalse(sheet.getRow(2).getZeroHeight());
        }
    }
}
