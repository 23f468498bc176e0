/*
 * Lists the workbooks a player can open: the constructor creates the excelcomputer folder under
 * the game directory if it is missing, then keeps its regular files ending in .xlsx or .csv (in
 * any case), sorted by lower-cased name. If listing fails, the list stays empty and the message is
 * kept in problem, which render shows instead of the list. init makes a button for each file in
 * the window that starts at firstVisible, and each button opens a SpreadsheetScreen on its file.
 * mouseScrolled moves that window and rebuilds the buttons.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// The workbook list: one button for every .xlsx and .csv file of the
// excelcomputer/ folder in the game directory, sorted by name.
public class WorkbookPickerScreen extends Screen {
    private static final int LIST_TOP = 40;
    private static final int ROW = 24;
    private static final int BUTTON_WIDTH = 200;

    private final Path folder;
    private List<Path> files = List.of();
    /**
     * Set only when the folder could not be created or listed; render then shows it in red instead
     * of any list text.
     */
    private String problem;
    /**
     * Index of the file on the top button; mouseScrolled keeps it between 0 and files.size() -
     * visibleRows().
     */
    private int firstVisible;

    public WorkbookPickerScreen() {
        super(Component.literal("Excel Computer"));
        this.folder = Minecraft.getInstance().gameDirectory.toPath().resolve("excelcomputer");
        try {
            Files.createDirectories(this.folder);
            try (Stream<Path> entries = Files.list(this.folder)) {
                this.files = entries.filter(WorkbookPickerScreen::isWorkbook)
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .toList();
            }
        } catch (IOException exception) {
            this.problem = "Could not read " + this.folder + ": " + exception.getMessage();
        }
    }

    // The block and the item open the list through this call, so that they still load on a server,
    // which has no client classes.
    public static void open() {
        Minecraft.getInstance().setScreen(new WorkbookPickerScreen());
    }

    private static boolean isWorkbook(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return Files.isRegularFile(path) && (name.endsWith(".xlsx") || name.endsWith(".csv"));
    }

    private int visibleRows() {
        // Rows that fit below the list top with a 10-pixel margin, but never fewer than one. For
        // example, height 240 gives (240 - 40 - 10) / 24 = 7 rows.
        return Math.max(1, (height - LIST_TOP - 10) / ROW);
    }

    @Override
    protected void init() {
        // Clamped so that a short list, or the last page of a long one, stops at its final file.
        int end = Math.min(files.size(), firstVisible + visibleRows());
        for (int index = firstVisible; index < end; index++) {
            Path file = files.get(index);
            addRenderableWidget(Button.builder(Component.literal(file.getFileName().toString()),
                            button -> minecraft.setScreen(new SpreadsheetScreen(file)))
                    .bounds((width - BUTTON_WIDTH) / 2, LIST_TOP + (index - firstVisible) * ROW, BUTTON_WIDTH, 20)
                    .build());
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, files.size() - visibleRows());
        // signum turns any wheel amount into one row, and a positive scrollY moves toward the
        // start. With 12 files and 7 rows, max is 5, so scrolling down at 5 leaves next at 5 and
        // nothing is rebuilt.
        int next = Math.max(0, Math.min(max, firstVisible - (int) Math.signum(scrollY)));
        if (next != firstVisible) {
            firstVisible = next;
            // The buttons are made only in init, so they must be rebuilt for the new window to
            // show.
            rebuildWidgets();
        }
        // The wheel event counts as handled even when the list is already at an end.
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the buttons, so the text below is drawn over them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFFFF);
        if (problem != null) {
            graphics.drawCenteredString(font, Component.literal(problem), width / 2, LIST_TOP, 0xFFFF7777);
        } else if (files.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("No workbooks yet. Put .xlsx or .csv files in:"),
                    width / 2, LIST_TOP, 0xFFFFFFFF);
            graphics.drawCenteredString(font, Component.literal(folder.toString()), width / 2, LIST_TOP + 14,
                    0xFFB8DDBF);
        } else {
            graphics.drawCenteredString(font, Component.literal("Pick a workbook"), width / 2, 26, 0xFFB8DDBF);
        }
    }
}
