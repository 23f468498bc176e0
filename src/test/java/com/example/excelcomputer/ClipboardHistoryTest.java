/*
 * Tests the clipboard, clearing, undo/redo and saving by driving the spreadsheet through the
 * host's clicks and keys. Each test then checks what is drawn or reads the saved file back with
 * POI, so stored inputs are compared and not only the values shown.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

// J10 to J13: copy, cut and paste, clearing, undo and redo, saving.
class ClipboardHistoryTest extends HostHarness {
    /**
     * Gives what a user would have typed: a formula with a leading "=", or the formatted value. A
     * missing row or cell gives "", so a cleared cell compares as empty.
     */
    private static String input(Sheet sheet, String ref) {
        CellReference at = new CellReference(ref);
        Row row = sheet.getRow(at.getRow());
        Cell cell = row == null ? null : row.getCell(at.getCol());
        if (cell == null) {
            return "";
        }
        return cell.getCellType() == CellType.FORMULA ? "=" + cell.getCellFormula()
                : new DataFormatter().formatCellValue(cell);
    }

    @Test
    void copyCutAndPasteShiftMoveAndFill() throws Exception {
        // A1 = 1, B1 = A1*10 and A2 = 2; later steps rely on these to trace shifted references.
        xlsx("clip.xlsx", new String[]{"1", "=A1*10"}, new String[]{"2"});
        open("clip.xlsx");
        mouse("click", "B1");
        run("key C ctrl");
        mouse("click", "B2");
        run("key V ctrl");
        // Pasted one row lower, B1's formula becomes =A2*10, and with A2 = 2 it shows 20.
        assertEquals("20", shown("B2"));

        mouse("click", "A2");
        run("key C ctrl");
        mouse("click", "E5");
        // The shift-click stretches the selection to E5:F6, so pasting one copied cell fills all
        // four cells.
        mouse("click", "F6", "shift");
        run("key V ctrl");

        mouse("click", "A1");
        run("key X ctrl");
        mouse("click", "C1");
        // Cut then paste moves the value: A1 ends empty and C1 holds 1.
        run("key V ctrl");

        // Two rows of two tab-separated values, pasted at D1, spread over D1:E2.
        run("clipboard x\\ty\\n3\\t4");
        mouse("click", "D1");
        run("key V ctrl", "key S ctrl");
        try (XSSFWorkbook saved = read("clip.xlsx")) {
            Sheet sheet = saved.getSheetAt(0);
            assertEquals("=A2*10", input(sheet, "B2"));
            assertEquals("2|2|2|2", input(sheet, "E5") + "|" + input(sheet, "F5") + "|" + input(sheet, "E6")
                    + "|" + input(sheet, "F6"));
            assertEquals("|1", input(sheet, "A1") + "|" + input(sheet, "C1"));
            assertEquals("x y 3 4", input(sheet, "D1") + " " + input(sheet, "E1") + " " + input(sheet, "D2")
                    + " " + input(sheet, "E2"));
        }
    }

    @Test
    void deleteClearsTheSelection() throws Exception {
        xlsx("clear.xlsx", new String[]{"a", "b", "c"});
        open("clear.xlsx");
        mouse("click", "A1");
        mouse("click", "B1", "shift");
        run("key DELETE", "key S ctrl");
        try (XSSFWorkbook saved = read("clear.xlsx")) {
            assertEquals("||c", input(saved.getSheetAt(0), "A1") + "|" + input(saved.getSheetAt(0), "B1") + "|"
                    + input(saved.getSheetAt(0), "C1"));
        }
    }

    @Test
    void undoAndRedoWorkInGroups() throws Exception {
        xlsx("undo.xlsx", new String[]{"a", "b"});
        open("undo.xlsx");
        enter("C1", "typed");
        mouse("click", "A1");
        mouse("click", "B1", "shift");
        run("key DELETE", "key B ctrl", "key Z ctrl");
        // Undo works one action at a time, newest first: the first Ctrl+Z removes only the bold,
        // and A1 is still cleared.
        assertEquals("", shown("A1"), "only the bold is undone");
        run("key Z ctrl");
        // Both cells cleared by the one Delete come back together in a single undo.
        assertEquals("a b", shown("A1") + " " + shown("B1"), "the clear is undone as one");
        run("key Z ctrl");
        assertEquals("", shown("C1"));
        run("key Y ctrl");
        assertEquals("typed", shown("C1"));
        // The two redos reapply the clear and then the bold, so the saved A1 and B1 are empty but
        // A1 keeps its bold font.
        run("key Y ctrl", "key Y ctrl", "key S ctrl");
        try (XSSFWorkbook saved = read("undo.xlsx")) {
            Sheet sheet = saved.getSheetAt(0);
            assertEquals("|", input(sheet, "A1") + "|" + input(sheet, "B1"));
            assertTrue(saved.getFontAt(sheet.getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
        }
    }

    @Test
    void saveWritesCsvInPlace() throws Exception {
        // The second field holds doubled quotes and a comma, so it must stay quoted when the file
        // is written again.
        Files.writeString(folder().resolve("list.csv"), "name,note\r\nAda,\"said \"\"hi\"\", left\"\r\n");
        open("list.csv");
        enter("B3", "x,y");
        click("Save");
        // The saved file keeps the CRLF line ends and the quoting. It adds row 3 with an empty
        // first field and "x,y" quoted because of its comma, and the last row has no line break
        // after it.
        assertEquals("name,note\r\nAda,\"said \"\"hi\"\", left\"\r\n,\"x,y\"",
                Files.readString(folder().resolve("list.csv")));
    }

    @Test
    void copiedFormulasShiftRelativeReferencesOrBreakThem() throws Exception {
        xlsx("refs.xlsx", new String[]{"1", "2"}, new String[]{"3", "=A1+$A$1+A$1+$A1&\"A1\""});
        open("refs.xlsx");
        mouse("click", "B2");
        run("key C ctrl");
        mouse("click", "C4");
        run("key V ctrl");
        // From B2 to C4 is one column right and two rows down: A1 becomes B3, A$1 keeps its row as
        // B$1, $A1 keeps its column as $A3, $A$1 does not change, and "A1" inside quotes is left
        // alone.
        assertEquals("=B3+$A$1+B$1+$A3&\"A1\"", editor());
        mouse("click", "A1");
        run("key V ctrl");
        // From B2 to A1 is one left and one up. A1, A$1 and $A1 would each land left of column A
        // or above row 1 and become #REF!, while $A$1 and the quoted text stay.
        assertEquals("=#REF!+$A$1+#REF!+#REF!&\"A1\"", editor());
    }
}
