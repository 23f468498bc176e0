package com.example.excelcomputer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.io.TempDir;

import host.ExampleHost;
import net.minecraft.client.gui.GuiGraphics.DrawnString;

// Drives the mod through the example host the way a player does: the list
// opened with the Excel on a Stick, clicks and keys at GUI coordinates.
abstract class HostHarness {
    /**
     * Each test gets a fresh game directory.
     */
    @TempDir
    Path game;
    ExampleHost host;

    Path folder() throws IOException {
        // The folder is created here, so files can be written before the host starts.
        return Files.createDirectories(game.resolve("excelcomputer"));
    }

    // Rows of cells: "=..." is a formula, a number is numeric, the rest text.
    Path xlsx(String name, String[]... rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Data");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    String value = rows[r][c];
                    Cell cell = row.createCell(c);
                    if (value.startsWith("=")) {
                        cell.setCellFormula(value.substring(1));
                    } else if (value.matches("-?\\d+(\\.\\d+)?")) {
                        cell.setCellValue(Double.parseDouble(value));
                    } else {
                        cell.setCellValue(value);
                    }
                }
            }
            // The workbook is written before try-with-resources closes it.
            return write(name, workbook);
        }
    }

    Path write(String name, XSSFWorkbook workbook) throws IOException {
        Path file = folder().resolve(name);
        try (OutputStream output = Files.newOutputStream(file)) {
            workbook.write(output);
        }
        return file;
    }

    XSSFWorkbook read(String name) throws IOException {
        try (InputStream input = Files.newInputStream(folder().resolve(name))) {
            // The whole workbook is read from the stream here, so the stream can be closed on
            // return.
            return new XSSFWorkbook(input);
        }
    }

    // Starts the host and clicks the workbook's button in the list.
    void open(String name) throws Exception {
        // false opens the list with the stick, true with the block, as StartTest checks.
        host = new ExampleHost(game, false);
        click(name);
    }

    void run(String... lines) throws IOException {
        for (String line : lines) {
            host.run(line);
        }
    }

    List<String> texts() {
        return host.frame().strings().stream().map(DrawnString::text).toList();
    }

    int pixel(int[] point) {
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return host.frame().image().getRGB(point[0], point[1]) & 0xFFFFFF;
    }

    // What the cell editor shows.
    String editor() {
        // The editor text is found only at its fixed position 104, 38.
        return host.frame().strings().stream().filter(s -> s.x() == 104 && s.y() == 38).map(DrawnString::text)
                .findFirst().orElse("");
    }

    String status() {
        // The status line is text at y 9 right of x 75. When several match, the last drawn is
        // taken.
        return host.frame().strings().stream().filter(s -> s.y() == 9 && s.x() > 75).map(DrawnString::text)
                .reduce((first, second) -> second).orElse("");
    }

    // Where a text is drawn; the last drawn lies on top.
    int[] at(String text) {
        return host.frame().strings().stream().filter(s -> s.text().equals(text)).reduce((first, last) -> last)
                .map(s -> new int[]{s.x() + 2, s.y() + 3})
                .orElseThrow(() -> new AssertionError("Not drawn: " + text + " in " + texts()));
    }

    void click(String text, String... flags) throws IOException {
        int[] point = at(text);
        run("click " + point[0] + " " + point[1] + " " + String.join(" ", flags));
    }

    // Clicks the nth ribbon button with this label (the ribbon lies above the grid).
    void ribbon(String label, int nth) throws IOException {
        DrawnString drawn = host.frame().strings().stream()
                .filter(s -> s.text().equals(label) && s.y() > 60 && s.y() < 120).skip(nth).findFirst()
                .orElseThrow(() -> new AssertionError("No ribbon button " + label));
        run("click " + (drawn.x() + 2) + " " + (drawn.y() + 3));
    }

    // The middle of a cell, found from the column letters and row numbers drawn.
    int[] cell(String ref) {
        // "D3" splits into the column "D" and the row "3".
        String column = ref.replaceAll("\\d", "");
        String row = ref.replaceAll("\\D", "");
        DrawnString letter = host.frame().strings().stream()
                .filter(s -> s.text().equals(column) && s.y() >= 130 && s.y() < 160).findFirst()
                .orElseThrow(() -> new AssertionError("No column " + column));
        DrawnString number = host.frame().strings().stream()
                .filter(s -> s.text().equals(row) && s.x() == 20).findFirst()
                .orElseThrow(() -> new AssertionError("No row " + row));
        return new int[]{letter.x() + 10, number.y() + 3};
    }

    // The text drawn inside a cell, "" when none.
    String shown(String ref) {
        int[] point = cell(ref);
        // The cell's left edge is taken as 15 px left of the middle. Its right edge is the next
        // header label less 5 px, or no limit for the last drawn column.
        int left = point[0] - 15;
        int right = host.frame().strings().stream().filter(s -> s.y() >= 130 && s.y() < 160 && s.x() > left + 5)
                .mapToInt(DrawnString::x).min().orElse(Integer.MAX_VALUE) - 5;
        // Text within 4 px of the cell's middle row counts, so neighbouring rows are not matched.
        return host.frame().strings().stream()
                .filter(s -> s.x() >= left && s.x() < right && Math.abs(s.y() - point[1]) <= 4)
                .map(DrawnString::text).findFirst().orElse("");
    }

    // The filter arrow at the right end of a header cell.
    void clickArrow(String ref) throws IOException {
        int[] point = cell(ref);
        int right = host.frame().strings().stream().filter(s -> s.y() >= 130 && s.y() < 160 && s.x() > point[0])
                .mapToInt(DrawnString::x).min().orElseThrow() - 5;
        run("click " + (right - 8) + " " + point[1]);
    }

    void mouse(String action, String ref, String... flags) throws IOException {
        int[] point = cell(ref);
        // Flags such as "shift" are added after the coordinates.
        run(action + " " + point[0] + " " + point[1] + " " + String.join(" ", flags));
    }

    // Selects a cell, types into it and ends with Enter.
    void enter(String ref, String text) throws IOException {
        mouse("click", ref);
        // Enter commits the typed text.
        run("type " + text, "key RETURN");
    }
}
