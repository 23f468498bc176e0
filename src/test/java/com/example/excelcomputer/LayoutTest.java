/*
 * Tests the grid's layout: dragging header edges, the zoom slider, the view restored when a
 * workbook is opened again, and leaving with unsaved changes. Sizes and positions come from the
 * drawn header labels, the slider is dragged at fixed screen points, and results are read back
 * from the screen, the saved file or the file's bytes.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

// J18 to J21: resizing, zoom, the view kept between visits, leaving.
class LayoutTest extends HostHarness {
    @Test
    void headerEdgesResizeColumnsAndRowsAndTheSizesAreSaved() throws Exception {
        xlsx("sizes.xlsx", new String[]{"a"});
        float width;
        float height;
        try (XSSFWorkbook original = read("sizes.xlsx")) {
            width = original.getSheetAt(0).getColumnWidthInPixels(0);
            height = original.getSheetAt(0).getRow(0).getHeightInPoints() * 4 / 3;
        }
        open("sizes.xlsx");
        // Just left of B's header middle is the edge between columns A and B.
        int edge = cell("B1")[0] - 15;
        run("press " + edge + " 140", "drag " + (edge + 40) + " 140", "release " + (edge + 40) + " 140");
        int rowEdge = cell("A2")[1] - 9;
        // The same for the edge below row 1, where a 20-pixel drag adds 16 pixels of height.
        run("press 30 " + rowEdge, "drag 30 " + (rowEdge + 20), "release 30 " + (rowEdge + 20), "key S ctrl");
        try (XSSFWorkbook saved = read("sizes.xlsx")) {
            XSSFSheet sheet = saved.getSheetAt(0);
            // A 40-pixel drag at the starting 125% zoom (see the zoom test) adds 40 / 1.25 = 32
            // pixels to the column.
            assertEquals(width + 32, sheet.getColumnWidthInPixels(0), 1.5);
            assertEquals(height + 16, sheet.getRow(0).getHeightInPoints() * 4 / 3, 1.5);
        }
    }

    @Test
    void zoomSliderScalesTheGrid() throws Exception {
        xlsx("zoom.xlsx", new String[]{"a"});
        open("zoom.xlsx");
        int before = cell("C1")[0] - cell("B1")[0];
        // Dragging the slider to x 930 sets 288%, so the distance between column middles grows by
        // 288/125 from the starting 125%.
        run("press 851 518", "drag 930 518", "release 930 518");
        assertTrue(texts().contains("Zoom: 288%"), texts().toString());
        assertEquals(before * 288 / 125, cell("C1")[0] - cell("B1")[0], 2);
    }

    @Test
    void viewComesBackWhenTheWorkbookIsOpenedAgain() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            workbook.createSheet("One");
            workbook.createSheet("Two");
            write("view.xlsx", workbook);
        }
        open("view.xlsx");
        // Dragging to x 900 sets 226%, which must come back after the workbook is reopened.
        run("press 851 518", "drag 900 518", "release 900 518");
        click("Two");
        mouse("click", "D3");
        int[] grid = cell("D3");
        run("wheel " + grid[0] + " " + grid[1] + " -1");
        click("Back to files");
        click("view.xlsx");
        // Sheet Two is marked current again and the zoom is restored; the next check shows the
        // first row drawn is row 4, so the scroll position returns too.
        assertTrue(texts().containsAll(List.of("* Two", "D4", "Zoom: 226%")), texts().toString());
        assertEquals("4", host.frame().strings().stream().filter(s -> s.x() == 20).findFirst().orElseThrow().text());
    }

    @Test
    void leavingWarnsOnceThenDiscardsAndRestoresTheGuiScale() throws Exception {
        xlsx("leave.xlsx", new String[]{"kept"});
        byte[] before = Files.readAllBytes(folder().resolve("leave.xlsx"));
        open("leave.xlsx");
        // The spreadsheet uses its own GUI scale: 960 wide at first and 640 after the window
        // becomes 1280 by 720. On leaving, the list is back to 427 under the game's own scale.
        assertEquals(960, host.screen().width);
        enter("A1", "changed");
        run("window 1280 720");
        assertEquals(640, host.screen().width);
        // The asterisk after the file name marks unsaved changes.
        assertTrue(texts().containsAll(List.of("A2", "leave.xlsx *")), texts().toString());
        click("Back to files");
        // The first Back only warns; Escape then leaves, throwing the edit away, so the file's
        // bytes stay as they were.
        assertTrue(status().startsWith("Unsaved changes!"), status());
        run("key ESCAPE");
        assertInstanceOf(WorkbookPickerScreen.class, host.screen());
        assertEquals(427, host.screen().width);
        assertTrue(Arrays.equals(before, Files.readAllBytes(folder().resolve("leave.xlsx"))));
    }
}
