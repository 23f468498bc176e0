package com.example.excelcomputer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;

// Remembers the zoom and, per workbook file name, the sheet, selection and
// scroll position, in config/excelcomputer-view.properties of the game
// directory. An unreadable file counts as none.
public final class ViewStateStore {
    public record ViewState(int sheet, int selectedRow, int selectedColumn, int firstRow, int firstColumn) {
    }

    private static final String ZOOM = "zoom";

    private ViewStateStore() {
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("excelcomputer-view.properties");
    }

    private static Properties read() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file())) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException ignored) {
            properties.clear();
        }
        return properties;
    }

    public static int loadZoom(int fallback) {
        try {
            return Integer.parseInt(read().getProperty(ZOOM, ""));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    // null when the workbook has no saved state.
    public static ViewState load(String fileName) {
        String[] parts = read().getProperty("view." + fileName, "").split(",");
        if (parts.length != 5) {
            return null;
        }
        try {
            return new ViewState(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // A view state that can't be written is lost; the workbook is not affected.
    public static void save(String fileName, int zoom, ViewState state) {
        Properties properties = read();
        properties.setProperty(ZOOM, Integer.toString(zoom));
        properties.setProperty("view." + fileName, state.sheet() + "," + state.selectedRow() + ","
                + state.selectedColumn() + "," + state.firstRow() + "," + state.firstColumn());
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                properties.store(writer, "Excel Computer view state");
            }
        } catch (IOException ignored) {
            // the next save tries again
        }
    }
}
