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
    @TempDir
    Path game;
    ExampleHost host;

    Path folder() throws IOException {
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
            return new XSSFWorkbook(input);
        }
    }

    // Starts the host and clicks the workbook's button in the list.
    void open(String name) throws Exception {
        host = new ExampleHost(game, false);
        click(name);
    }

    void run(String... lines) throws IOException {
        for (String line : lines) {
            host.run(line);
        }
    }

    List<String> texts() {
        return host.strings().stream().map(DrawnString::text).toList();
    }

    String status() {
        return host.strings().stream().filter(s -> s.y() == 9 && s.x() > 75).map(DrawnString::text)
                .reduce((first, second) -> second).orElse("");
    }

    int[] at(String text) {
        return host.strings().stream().filter(s -> s.text().equals(text)).findFirst()
                .map(s -> new int[]{s.x() + 2, s.y() + 3})
                .orElseThrow(() -> new AssertionError("Not drawn: " + text + " in " + texts()));
    }

    void click(String text, String... flags) throws IOException {
        int[] point = at(text);
        run("click " + point[0] + " " + point[1] + " " + String.join(" ", flags));
    }

    // The middle of a cell, found from the column letters and row numbers drawn.
    int[] cell(String ref) {
        String column = ref.replaceAll("\\d", "");
        String row = ref.replaceAll("\\D", "");
        DrawnString letter = host.strings().stream()
                .filter(s -> s.text().equals(column) && s.y() >= 130 && s.y() < 160).findFirst()
                .orElseThrow(() -> new AssertionError("No column " + column));
        DrawnString number = host.strings().stream()
                .filter(s -> s.text().equals(row) && s.x() == 20).findFirst()
                .orElseThrow(() -> new AssertionError("No row " + row));
        return new int[]{letter.x() + 10, number.y() + 3};
    }

    void mouse(String action, String ref, String... flags) throws IOException {
        int[] point = cell(ref);
        run(action + " " + point[0] + " " + point[1] + " " + String.join(" ", flags));
    }

    // Selects a cell, types into it and ends with Enter.
    void enter(String ref, String text) throws IOException {
        mouse("click", ref);
        run("type " + text, "key RETURN");
    }
}
