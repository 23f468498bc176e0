/*
 * Runs a full-screen workbook editor inside the game client: it draws a zoomable cell grid with
 * row and column headers, a two-row formatting ribbon, sheet tabs and a zoom slider, and turns
 * keyboard and mouse input into edits on a WorkbookManager. Most actions first call
 * commitPendingEdit, so text typed in the cell editor is written to the cell it belongs to before
 * the selection, sheet or view changes. Value writes are deferred and followed by one recalculate
 * per batch. Each change is pushed onto an undo stack as CellEdit entries, and the chained flag
 * groups entries so that one undo or redo step replays a whole paste, clear or format. Selection,
 * scroll origin, zoom and cached row and column sizes are shared fields that rendering and
 * hit-testing both read. The constructor caps the window's gui scale and loads the saved view;
 * removed() saves the view and puts the user's scale back.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Screen for one open workbook. The manager field is null when opening failed or after the
 * workbook was closed, so most handlers check for null before touching it.
 */
public class SpreadsheetScreen extends Screen {
    /**
     * Top-left corner of the grid in gui-scaled pixels. The row-number strip takes the 35 pixels
     * to the left of GRID_X, and the column header row starts at GRID_Y.
     */
    private static final int GRID_X = 45;
    private static final int GRID_Y = 130;
    private static final int RIBBON_Y = 72;
    private static final int BASE_CELL_WIDTH = 70;
    private static final int BASE_CELL_HEIGHT = 20;
    /**
     * Left edge of the "<" tab button; the sheet tabs start 22 pixels further right, each
     * TAB_WIDTH apart.
     */
    private static final int FIRST_TAB_X = 145;
    private static final int TAB_WIDTH = 85;
    /**
     * Number of sheet tab buttons built at once; firstVisibleTab picks which sheet is shown in the
     * first tab slot.
     */
    private static final int MAX_VISIBLE_TABS = 5;

    /**
     * Height kept below the grid for the shortcut hint line, the sheet tabs and the bottom
     * buttons, so gridBottom() is height minus 72.
     */
    private static final int BOTTOM_RESERVED = 72;
    /**
     * A header divider counts as grabbed when the mouse is within this many pixels of it on either
     * side.
     */
    private static final int RESIZE_GRAB = 4;
    // Upper limit for the gui scale used while this screen is open
    private static final int FIXED_GUI_SCALE = 2;
    // Largest selection that may be cleared at once
    private static final long MAX_CLEAR_CELLS = 10_000;
    // Largest area one paste may write; bigger pastes are rejected, matching copy/clear
    private static final long MAX_PASTE_CELLS = 10_000;

    // A cell reference not preceded by a name character or '.', nor followed
    // by a name character, '(' or '!'
    private static final Pattern CELL_REFERENCE =
            Pattern.compile("(?<![A-Za-z0-9_.])(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)(?![A-Za-z0-9_(!])");

    /**
     * Used to open and save the workbook and to show its name in the title bar; its file name is
     * also the key for the stored view state.
     */
    private final Path workbookPath;
    private WorkbookManager manager;
    /**
     * The single status message drawn in the title bar; each action overwrites it, so only the
     * latest outcome is visible.
     */
    private String status = "Opening workbook...";
    /**
     * Zero-based anchor of the selection. It is also the cell that the editor shows and that
     * applyCellEdit writes to.
     */
    private int selectedRow;
    private int selectedColumn;
    // The selection is the rectangle between the anchor (selectedRow/Column)
    // and the corner (rangeEndRow/Column); a single-cell selection has them equal.
    private int rangeEndRow;
    private int rangeEndColumn;
    /**
     * Scroll origin: the row and column drawn at the grid's top-left. It never goes below 0, and
     * hit-testing and drawing both walk outward from it.
     */
    private int firstVisibleRow;
    private int firstVisibleColumn;
    /**
     * Index of the sheet being shown, used in every manager call and as part of the size cache
     * keys.
     */
    private int sheetIndex;
    private int firstVisibleTab;
    /**
     * Zoom level in percent. restoreViewState clamps it to 50..300, the range the slider covers.
     */
    private int zoomPercent = 125;
    /**
     * Middle-button pan state. The mouse position and the scroll origin are recorded at the press,
     * and each drag event sets the origin from the total distance moved since then.
     */
    private boolean panning;
    private double panStartX;
    private double panStartY;
    private int panStartRow;
    private int panStartColumn;
    private boolean dragSelecting; // left-drag extends the range (or adds point refs)
    // Unzoomed column widths / row heights per sheet, keyed by sizeKey
    private final Map<Long, Integer> columnWidthCache = new HashMap<>();
    /**
     * Both size caches are filled lazily from the manager. Filter and table changes clear
     * rowHeightCache because they can hide or show rows, and a hidden row has height 0.
     */
    private final Map<Long, Integer> rowHeightCache = new HashMap<>();
    /**
     * Which divider is being dragged; -1 means none. Only one of the two is ever set at a time.
     */
    private int resizingColumn = -1; // header divider drag in progress
    private int resizingRow = -1;
    /**
     * Mouse x (column) or y (row) at the press, and the unzoomed size at that moment; each drag
     * step measures from these instead of adding up small moves.
     */
    private double resizeStartMouse;
    private int resizeStartSize;

    // While editing, clicking a cell inserts its reference (spreadsheet tradition).
    // The inserted text spans cellEditor.value[pointStart..pointEnd); dragging
    // rewrites the same span with a growing range.
    private boolean pointing;
    private int pointStart;
    private int pointEnd;
    /**
     * The picked rectangle in point mode. It is drawn in blue and turned into the reference text
     * by applyPointReference.
     */
    private int pointAnchorRow;
    private int pointAnchorColumn;
    private int pointEndRow;
    private int pointEndColumn;

    /**
     * Set by markDirty, cleared only by a successful save, and shown as " *" after the file name.
     */
    private boolean dirty;
    // Leaving with unsaved changes takes two tries: the first Back/Escape
    // arms the warning, the second throws the edits away.
    private boolean discardArmed;
    // Set once the workbook opened; removed() only saves the view state then.
    private boolean opened;
    // The constructor swaps the window's gui scale to a capped one; this flag
    // lets removed() restore the user's scale exactly once.
    private boolean guiScaleOverridden;
    /**
     * Three popups that share the ribbon area; each toggle method closes the other two, so at most
     * one is open.
     */
    private final ColorPalette palette = new ColorPalette();
    /**
     * Last colors chosen from the palette, stored as RGB without alpha. The Fill and A buttons
     * apply them, and the overlay draws them as bars under those buttons.
     */
    private int lastFillColor = 0xFFFF00;
    private int lastTextColor = 0xFF0000;
    /**
     * X positions recorded while the ribbon is built, so the overlay and the popups line up with
     * their buttons after every rebuild.
     */
    private int fillButtonX;
    private int textButtonX;
    private int sizeLabelX;
    private final FormatMenu formatMenu = new FormatMenu();

    private final FilterMenu filterMenu = new FilterMenu();
    private int formatButtonX;
    private String[][] clipboardInputs; // raw cell inputs (formulas copied verbatim)
    private int clipboardRows;
    private int clipboardColumns;
    /**
     * Top-left cell and sheet of the copied block. They are used to shift relative formulas, to
     * draw the amber copy border, and to clear the source after a cut is pasted.
     */
    private int clipboardSourceRow;
    private int clipboardSourceColumn;
    private int clipboardSheet;
    /**
     * Marks the clipboard as a cut. Only a paste of this screen's own clipboard text turns it into
     * a move.
     */
    private boolean clipboardCut;
    // The exact TSV text last moved to the system clipboard. If paste still
    // matches it (after line-ending normalization), the cells keep formulas;
    // anything else is treated as external TSV text.
    private String clipboardText;
    /**
     * Recreated on every init, so its text is reloaded from the selected cell and nothing typed
     * into the previous instance carries over.
     */
    private EditBox cellEditor;
    private ZoomSlider zoomSlider;
    /**
     * Newest entry on top. An entry with chained set belongs to the same step as the entry beneath
     * it, so a group is one unchained entry with chained entries pushed above it.
     */
    private final Deque<CellEdit> undoHistory = new ArrayDeque<>();
    private final Deque<CellEdit> redoHistory = new ArrayDeque<>();

    /**
     * The gui scale is capped before the first layout. If opening throws IOException, manager
     * stays null and opened stays false, so the screen only shows the error and removed() does not
     * overwrite the stored view state.
     */
    public SpreadsheetScreen(Path workbookPath) {
        super(Component.literal("Excel Computer"));
        this.workbookPath = workbookPath;
        applyGuiScale();
        try {
            this.manager = WorkbookManager.open(workbookPath);
            this.status = "Workbook: " + workbookPath.getFileName();
            this.opened = true;
            restoreViewState();
        } catch (IOException exception) {
            this.status = "Could not open workbook: " + exception.getMessage();
        }
    }

    /**
     * Default column width at the current zoom, at least 25. Panning uses it to turn mouse
     * distance into columns; for example at 125% it is 70 × 125 / 100 = 87.
     */
    private int cellWidth() {
        return Math.max(25, BASE_CELL_WIDTH * zoomPercent / 100);
    }

    /**
     * Default row height at the current zoom, at least 12; it also sets the header height. At 125%
     * it is 20 × 125 / 100 = 25.
     */
    private int cellHeight() {
        return Math.max(12, BASE_CELL_HEIGHT * zoomPercent / 100);
    }

    /**
     * Puts the sheet in the high 32 bits and the index in the low 32. The mask stops a negative
     * index from filling the high bits with its sign; for example sheet 1, column 3 gives
     * 0x1_0000_0003.
     */
    private static long sizeKey(int sheetIndex, int index) {
        return ((long) sheetIndex << 32) | (index & 0xFFFFFFFFL);
    }

    /**
     * Unzoomed width from the cache; the manager is asked only on the first lookup. With no
     * manager the default of 70 is cached instead.
     */
    private int baseColumnWidth(int column) {
        return columnWidthCache.computeIfAbsent(
                sizeKey(this.sheetIndex, column),
                key -> manager == null ? BASE_CELL_WIDTH : manager.getColumnWidthPixels(this.sheetIndex, column)
        );
    }

    private int baseRowHeight(int row) {
        return rowHeightCache.computeIfAbsent(
                sizeKey(this.sheetIndex, row),
                key -> manager == null ? BASE_CELL_HEIGHT : manager.getRowHeightPixels(this.sheetIndex, row)
        );
    }

    /**
     * Scales the cached width by the zoom, rounds it and keeps at least 4 pixels; for example a
     * base width of 64 at 125% draws as 80.
     */
    private int columnWidth(int column) {
        return Math.max(4, (int) Math.round(baseColumnWidth(column) * zoomPercent / 100.0));
    }

    // Row height 0 means the row is hidden
    private int rowHeight(int row) {
        // Hidden rows stay at 0 at any zoom; every other row is scaled and kept at least 4 pixels
        // tall.
        int base = baseRowHeight(row);
        return base == 0 ? 0 : Math.max(4, (int) Math.round(base * zoomPercent / 100.0));
    }

    /**
     * The header row follows the default cell height at the current zoom, not the height of any
     * sheet row.
     */
    private int headerHeight() {
        return cellHeight();
    }

    private int gridRight() {
        return width - 10;
    }

    private int gridBottom() {
        return height - BOTTOM_RESERVED;
    }

    /**
     * Counts only the whole columns that fit from the scroll origin, so a partly shown last column
     * is not counted. It returns at least 1 even when the first column alone is wider than the
     * grid, and the loop ends because each column adds at least 4 pixels.
     */
    private int visibleColumns() {
        int available = gridRight() - GRID_X;
        int used = 0;
        int count = 0;

        for (int column = firstVisibleColumn; ; column++, count++) {
            int size = columnWidth(column);
            if (used + size > available) {
                return Math.max(1, count);
            }
            used += size;
        }
    }

    /**
     * Same count for rows. Hidden rows add 0 pixels but still raise the count, so rows hidden by a
     * filter do not reduce how far the view reaches.
     */
    private int visibleRows() {
        int available = gridBottom() - (GRID_Y + headerHeight());
        int used = 0;
        int count = 0;

        for (int row = firstVisibleRow; ; row++, count++) {
            int size = rowHeight(row);
            if (used + size > available) {
                return Math.max(1, count);
            }
            used += size;
        }
    }

    /**
     * A target above or left of the view moves the origin straight to it. A target below or right
     * moves the origin forward one step at a time, counting again after each step because sizes
     * differ. For example, with 10 rows visible and the origin at 0, row 15 moves the origin to 6.
     */
    private void scrollCellIntoView(int row, int column) {
        if (row < firstVisibleRow) {
            firstVisibleRow = row;
        } else {
            while (firstVisibleRow < row
                    && row >= firstVisibleRow + visibleRows()) {
                firstVisibleRow++;
            }
        }

        if (column < firstVisibleColumn) {
            firstVisibleColumn = column;
        } else {
            while (firstVisibleColumn < column
                    && column >= firstVisibleColumn + visibleColumns()) {
                firstVisibleColumn++;
            }
        }
    }

    private void scrollSelectionIntoView() {
        scrollCellIntoView(selectedRow, selectedColumn);
    }

    /**
     * The anchor and the corner can lie in any direction from each other; these four methods give
     * the normalized bounds that all range loops use.
     */
    private int rangeTop() {
        return Math.min(selectedRow, rangeEndRow);
    }

    private int rangeBottom() {
        return Math.max(selectedRow, rangeEndRow);
    }

    private int rangeLeft() {
        return Math.min(selectedColumn, rangeEndColumn);
    }

    private int rangeRight() {
        return Math.max(selectedColumn, rangeEndColumn);
    }

    private boolean hasMultiSelection() {
        return rangeEndRow != selectedRow || rangeEndColumn != selectedColumn;
    }

    /**
     * Drops the range back to the anchor cell alone; it is called after any move that should not
     * keep a multi-cell selection.
     */
    private void collapseRange() {
        rangeEndRow = selectedRow;
        rangeEndColumn = selectedColumn;
    }

    /**
     * Turns zero-based coordinates into an A1 address; for example row 0, column 27 gives "AB1".
     */
    private static String cellRef(int row, int column) {
        return columnName(column) + (row + 1);
    }

    /**
     * Normalizes the corners first, so (row 4, column 2) to (row 1, column 0) gives "A2:C5"; a
     * single cell gives a plain address without a colon.
     */
    private static String rangeRef(int row1, int column1, int row2, int column2) {
        int top = Math.min(row1, row2);
        int bottom = Math.max(row1, row2);
        int left = Math.min(column1, column2);
        int right = Math.max(column1, column2);

        if (top == bottom && left == right) {
            return cellRef(top, left);
        }
        return cellRef(top, left) + ":" + cellRef(bottom, right);
    }

    /**
     * Also disarms the discard warning, so any new edit made after a warning needs a fresh warning
     * before leaving will throw changes away.
     */
    private void markDirty() {
        dirty = true;
        discardArmed = false;
    }

    /**
     * Runs when the screen opens and on every rebuildWidgets (tab scrolling, sheet switch, undo to
     * another sheet, window resize). All widgets are placed from the current width and height, and
     * the editor starts unfocused.
     */
    @Override
    protected void init() {
        int toolbarX = 100;
        int toolbarY = 32;
        int saveWidth = 60;
        int applyWidth = 60;
        int toolbarGap = 8;
        // Leaves room on the right for the Apply button at width − 135, and never goes below 100
        // pixels.
        int editorWidth = Math.max(100, width - toolbarX - 135 - toolbarGap);
        cellEditor = new EditBox(
                font,
                toolbarX,
                toolbarY,
                editorWidth,
                20,
                Component.literal("Cell value")
        );
        cellEditor.setMaxLength(1000);

        // Loads the stored input of the selected cell. Text typed into the old editor is lost
        // here, which is why the tab buttons and switchSheet commit before rebuilding.
        cellEditor.setValue(getSelectedCellInput());
        cellEditor.setFocused(false);
        addRenderableWidget(cellEditor);

        // The status is set before committing, so a failure message from applyCellEdit replaces
        // "Applied cell edit".
        addRenderableWidget(Button.builder(Component.literal("Apply"), button -> {
                    status = "Applied cell edit";
                    commitPendingEdit();
                })
                .bounds(width - 135, toolbarY, applyWidth, 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveWorkbook())
                .bounds(width - saveWidth - 10, toolbarY, saveWidth, 20)
                .build());

        // Scrolls the tab strip back one sheet; rebuilding is needed because the tabs are separate
        // button widgets.
        addRenderableWidget(Button.builder(Component.literal("<"), button -> {
                    commitPendingEdit();
                    firstVisibleTab = Math.max(0, firstVisibleTab - 1);
                    rebuildWidgets();
                })
                .bounds(FIRST_TAB_X, height - 55, 20, 20)
                .build());

        // Stops where the last page still fills all five slots; for example with 8 sheets the
        // first visible tab can go up to 3.
        addRenderableWidget(Button.builder(Component.literal(">"), button -> {
                    if (manager == null) {
                        return;
                    }

                    commitPendingEdit();
                    int maxFirstTab = Math.max(0, manager.getSheetCount() - MAX_VISIBLE_TABS);
                    firstVisibleTab = Math.min(maxFirstTab, firstVisibleTab + 1);
                    rebuildWidgets();
                })
                .bounds(FIRST_TAB_X + 18 + (MAX_VISIBLE_TABS * TAB_WIDTH) + 4, height - 55, 20, 20)
                .build());

        // One button per visible sheet. Names are cut to 10 characters and the current sheet is
        // marked with "* ".
        if (manager != null) {
            int end = Math.min(manager.getSheetCount(), firstVisibleTab + MAX_VISIBLE_TABS);
            for (int index = firstVisibleTab; index < end; index++) {
                final int tabIndex = index;
                String name = manager.getSheetName(index);

                if (name.length() > 10) {
                    name = name.substring(0, 10);
                }
                Component label = Component.literal((index == sheetIndex ? "* " : "") + name);

                // Tab i sits at FIRST_TAB_X + 22 + (i − firstVisibleTab) × 85, with 3 pixels of
                // gap between tabs.
                addRenderableWidget(Button.builder(label, button -> switchSheet(tabIndex))
                        .bounds(
                                FIRST_TAB_X + 22 + ((index - firstVisibleTab) * TAB_WIDTH),
                                height - 55,
                                TAB_WIDTH - 3,
                                20
                        )
                        .build());
            }
        }

        // Built from the current zoomPercent, so a rebuild keeps the slider where it was.
        zoomSlider = new ZoomSlider(width - 150, height - 28, 130, 20, zoomPercent);
        addRenderableWidget(zoomSlider);

        // Scrolls left by three columns, floored at 0, then clamps the selected column into the
        // visible columns so the selection stays on screen.
        addRenderableWidget(Button.builder(Component.literal("< Columns"), button -> {
                    commitPendingEdit();
                    firstVisibleColumn = Math.max(0, firstVisibleColumn - 3);
                    selectedColumn = Math.max(
                            firstVisibleColumn,
                            Math.min(
                                    selectedColumn,
                                    firstVisibleColumn + visibleColumns() - 1
                            )
                    );
                    collapseRange();
                    refreshEditor();
                })
                .bounds(FIRST_TAB_X - 15, height - 30, 85, 20)
                .build());

        // Scrolls right by three columns and only pulls a selection that fell off the left edge
        // forward to the new first column.
        addRenderableWidget(Button.builder(Component.literal("Columns >"), button -> {
                    commitPendingEdit();
                    firstVisibleColumn += 3;

                    if (selectedColumn < firstVisibleColumn) {
                        selectedColumn = firstVisibleColumn;
                    }
                    collapseRange();
                    refreshEditor();
                })
                .bounds(FIRST_TAB_X + 75, height - 30, 90, 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("Back to files"), button -> requestExit())
                .bounds(10, height - 30, 110, 20)
                .build());
        addRibbonButtons();

        // Brings the restored or current selection on screen after the layout is known, such as
        // after a window resize.
        scrollSelectionIntoView();
    }

    /**
     * Clears and rebuilds every widget. The cell editor is replaced and reloaded from the selected
     * cell at the same time.
     */
    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /**
     * Ignores out-of-range indices. It commits the edit first, then resets selection and scroll to
     * A1 on the new sheet; the rebuild moves the "* " marker to the new tab.
     */
    private void switchSheet(int newSheetIndex) {
        if (manager == null || newSheetIndex < 0 || newSheetIndex >= manager.getSheetCount()) {
            return;
        }

        commitPendingEdit();
        sheetIndex = newSheetIndex;
        selectedRow = 0;
        selectedColumn = 0;
        firstVisibleRow = 0;
        firstVisibleColumn = 0;
        collapseRange();
        refreshEditor();
        rebuildWidgets();
        status = "Worksheet: " + manager.getSheetName(sheetIndex);
    }

    /**
     * Left empty because render paints its own full-screen background first.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Draws in layers: background and title bar, address box and ribbon panel, the grid clipped to
     * its area, the hint line, then the widgets through super.render, and finally the popups on
     * top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202124);
        graphics.fill(0, 0, width, 26, 0xFF217346);
        graphics.drawString(font, "Excel", 10, 9, 0xFFFFFFFF);
        // The dirty marker is part of the measured title, so the status text always starts 20
        // pixels after it and is cut to the space left.
        graphics.drawString(font, workbookPath.getFileName() + (dirty ? " *" : ""), 75, 9, 0xFFFFFFFF);
        int statusX = 75 + font.width(workbookPath.getFileName() + (dirty ? " *" : "")) + 20;
        graphics.drawString(font, font.plainSubstrByWidth(status, Math.max(0, width - 12 - statusX)), statusX, 9, 0xFFDDFFE6);

        // With no workbook open, only the title bar, an error line and the widgets are drawn.
        if (manager == null) {
            graphics.drawString(font, "Check that the workbook is valid.", 12, 72, 0xFFFF7777);
            super.render(graphics, mouseX, mouseY, partialTick);
            return;
        }

        String address = rangeRef(selectedRow, selectedColumn, rangeEndRow, rangeEndColumn);
        graphics.fill(10, 30, width - 10, 54, 0xFF303134);
        graphics.drawString(font, address, 16, 38, 0xFFB8DDBF);
        graphics.fill(10, 58, width - 10, 126, 0xFF303134);
        graphics.drawString(font, "Home", 16, 60, 0xFFFFFFFF);
        graphics.fill(14, 70, 18 + font.width("Home"), 72, 0xFF217346);

        int topHeaderHeight = headerHeight();
        int gridRight = gridRight();
        int gridBottom = gridBottom();
        List<TableInfo> tables = manager.getTables(sheetIndex);
        // A divider being dragged stays highlighted. Otherwise the one under the mouse lights up,
        // and a column handle wins over a row handle so at most one is highlighted.
        int hotColumn = resizingColumn >= 0 ? resizingColumn
                : (resizingRow >= 0 ? -1 : columnResizeHandleAt(mouseX, mouseY));
        int hotRow = resizingRow >= 0 ? resizingRow
                : (resizingColumn >= 0 || hotColumn >= 0 ? -1
                : rowResizeHandleAt(mouseX, mouseY));
        // Cell text is drawn at 0.75 scale at 100% zoom, never below 0.5; for example 125% zoom
        // gives 0.9375.
        float textScale = Math.max(0.5F, 0.75F * zoomPercent / 100.0F);

        int selTop = rangeTop();
        int selBottom = rangeBottom();
        int selLeft = rangeLeft();
        int selRight = rangeRight();
        boolean multi = hasMultiSelection();
        boolean pointingNow = pointing && cellEditor != null && cellEditor.isFocused();
        int pTop = Math.min(pointAnchorRow, pointEndRow);
        int pBottom = Math.max(pointAnchorRow, pointEndRow);
        int pLeft = Math.min(pointAnchorColumn, pointEndColumn);
        int pRight = Math.max(pointAnchorColumn, pointEndColumn);
        // The copy border shows only on the sheet the block was copied from, and disappears once a
        // cut is pasted because clipboardInputs is then null.
        boolean hasClip = clipboardInputs != null && clipboardSheet == sheetIndex;
        int clipTop = clipboardSourceRow;
        int clipBottom = clipboardSourceRow + clipboardRows - 1;
        int clipLeft = clipboardSourceColumn;
        int clipRight = clipboardSourceColumn + clipboardColumns - 1;
        // Clip the grid so a partially scrolled/clipped cell's text can't bleed
        // into the status bar or form fields below.
        graphics.enableScissor(GRID_X - 35, GRID_Y, gridRight, gridBottom);
        graphics.fill(GRID_X, GRID_Y, gridRight, GRID_Y + topHeaderHeight, 0xFF3C4043);
        int x = GRID_X;
        int cw = 0;

        // Walks columns until x reaches gridRight, so the last column is drawn partly and the
        // scissor trims it.
        for (int column = firstVisibleColumn; x < gridRight; x += cw, column++) {
            cw = columnWidth(column);
            graphics.drawString(font, columnName(column), x + 5, GRID_Y + Math.max(2, topHeaderHeight / 4), 0xFFFFFFFF);
            // divider at the column's right edge; thicker and amber while it is
            // the resize handle under the mouse
            boolean hot = column == hotColumn;
            graphics.fill(x + cw - (hot ? 2 : 1), GRID_Y, x + cw, GRID_Y + topHeaderHeight,
                    hot ? 0xFFF9AB00 : 0xFF5F6368);
        }

        int ch = 0;

        // The for-update still runs for a hidden row, but with ch equal to 0, so y stays where it
        // is and the next row is drawn in the same place.
        for (int row = firstVisibleRow, y = GRID_Y + topHeaderHeight; y < gridBottom; y += ch, row++) {
            ch = rowHeight(row);
            if (ch == 0) {
                continue; // hidden row: not drawn at all
            }

            graphics.fill(GRID_X - 35, y, GRID_X, y + ch, 0xFF3C4043);
            graphics.drawString(font, Integer.toString(row + 1), GRID_X - 25, y + Math.max(2, ch / 4), 0xFFFFFFFF);
            if (row == hotRow) {
                graphics.fill(GRID_X - 35, y + ch - 2, GRID_X, y + ch, 0xFFF9AB00);
            }
            x = GRID_X;
            cw = 0;

            for (int column = firstVisibleColumn; x < gridRight; x += cw, column++) {
                cw = columnWidth(column);
                CellFormat format = manager.getCellFormat(sheetIndex, row, column);
                TableInfo table = findTable(tables, row, column);
                boolean styled = table != null && table.isTable() && !table.style().isEmpty();
                boolean header = styled && row == table.top();
                boolean filterArrow = table != null && table.filterButtons() && row == table.top();
                int arrowW = filterArrow ? Math.min(14, cw / 2) : 0;
                // Background priority: an explicit fill, then the table header accent, then banded
                // odd data rows with the accent lightened 80%, then a white and light-gray
                // checkerboard.
                int base = format.fill() >= 0 ? 0xFF000000 | format.fill()
                        : header ? 0xFF000000 | tableAccent(table.style())
                        : styled && table.bandedRows() && (row - table.top()) % 2 == 1
                        ? 0xFF000000 | lighten(tableAccent(table.style()), 0.80)
                        : (row + column) % 2 == 0 ? 0xFFFFFFFF : 0xFFF7F7F7;

                graphics.fill(x, y, x + cw, y + ch, base);
                graphics.fill(x, y, x + cw, y + 1, 0xFFD0D0D0);
                graphics.fill(x, y, x + 1, y + ch, 0xFFD0D0D0);

                // A multi-cell range tints every cell except the anchor and draws a 2-pixel green
                // edge only on its outer sides.
                boolean inRange = row >= selTop && row <= selBottom
                        && column >= selLeft && column <= selRight;
                if (inRange) {
                    boolean anchor = row == selectedRow && column == selectedColumn;
                    if (multi && !anchor) {
                        graphics.fill(x, y, x + cw, y + ch, 0x40217346);
                    }
                    int edge = 0xFF217346;
                    if (row == selTop) graphics.fill(x, y, x + cw, y + 2, edge);
                    if (row == selBottom) graphics.fill(x, y + ch - 2, x + cw, y + ch, edge);
                    if (column == selLeft) graphics.fill(x, y, x + 2, y + ch, edge);
                    if (column == selRight) graphics.fill(x + cw - 2, y, x + cw, y + ch, edge);
                }

                // The blue point-mode rectangle shows only while the editor is focused; leaving
                // the editor also resets pointing.
                if (pointingNow
                        && row >= pTop && row <= pBottom
                        && column >= pLeft && column <= pRight) {
                    int edge = 0xFF4285F4;
                    graphics.fill(x, y, x + cw, y + ch, 0x40_4285F4);
                    if (row == pTop) graphics.fill(x, y, x + cw, y + 2, edge);
                    if (row == pBottom) graphics.fill(x, y + ch - 2, x + cw, y + ch, edge);
                    if (column == pLeft) graphics.fill(x, y, x + 2, y + ch, edge);
                    if (column == pRight) graphics.fill(x + cw - 2, y, x + cw, y + ch, edge);
                }

                // Amber outline around the copied block, drawn on its outer sides only.
                if (hasClip
                        && row >= clipTop && row <= clipBottom
                        && column >= clipLeft && column <= clipRight) {
                    int edge = 0xFFF9AB00;
                    if (row == clipTop) graphics.fill(x, y, x + cw, y + 2, edge);
                    if (row == clipBottom) graphics.fill(x, y + ch - 2, x + cw, y + ch, edge);
                    if (column == clipLeft) graphics.fill(x, y, x + 2, y + ch, edge);
                    if (column == clipRight) graphics.fill(x + cw - 2, y, x + cw, y + ch, edge);
                }

                // The filter button is a gray box with a lighter face, tinted blue when this
                // column has an active filter. filteredColumns holds offsets from the table's left
                // column.
                if (filterArrow) {
                    boolean filtered = table.filteredColumns().contains(column - table.left());
                    int bx = x + cw - arrowW - 2;
                    int by = y + 2;
                    int bh = Math.max(6, ch - 4);
                    graphics.fill(bx, by, bx + arrowW, by + bh, 0xFF8A8A8A);
                    graphics.fill(bx + 1, by + 1, bx + arrowW - 1, by + bh - 1,
                            filtered ? 0xFF9CC3F5 : 0xFFF1F3F4);
                    // The triangle is made of horizontal strips, each one pixel narrower on both
                    // sides; for example arrowW 14 and bh 21 give triHalf 3 and strips 7, 5 and 3
                    // pixels wide.
                    int triHalf = Math.max(2, Math.min(arrowW, bh) / 4);
                    int cx = bx + arrowW / 2;
                    int triTop = by + bh / 2 - triHalf / 2;
                    for (int k = 0; k < triHalf; k++) {
                        graphics.fill(cx - (triHalf - k), triTop + k,
                                cx + (triHalf - k + 1), triTop + k + 1, 0xFF3C4043);
                    }
                }

                // Cell text is scaled relative to 11 points, so 11-point text draws at textScale;
                // 22-point text at 100% zoom draws at 1.5.
                String displayText = manager.getCellText(sheetIndex, row, column);
                if (!displayText.isEmpty()) {
                    float fontScale = textScale * format.fontPoints() / 11.0f;
                    Component cellText = Component.literal(displayText).withStyle(Style.EMPTY
                            .withBold(format.bold() || header)
                            .withItalic(format.italic())
                            .withUnderlined(format.underline()));
                    float measured = font.width(cellText) * fontScale;
                    // Alignment codes are 1 left, 2 center and 3 right; 0 means general, where
                    // numbers go right and everything else goes left.
                    int align = format.hAlign() != 0 ? format.hAlign()
                            : (format.numeric() ? 3 : 1);
                    // textX is relative to the cell. The floor of 4 makes text wider than its cell
                    // start at the left padding instead of running off to the left.
                    float textX = align == 2 ? (cw - measured) / 2
                            : align == 3 ? cw - 4 - measured : 4;
                    textX = Math.max(4, textX);
                    int textColor = 0xFF000000 | (format.fontColor() >= 0 ? format.fontColor()
                            : (header ? 0xFFFFFFFF : 0xFF202124));
                    // A second scissor keeps the text inside the cell, minus the filter arrow's
                    // space when there is one; disableScissor after drawing ends it before the
                    // next cell.
                    graphics.enableScissor(x + 1, y + 1, x + cw - 1 - (filterArrow ? arrowW + 2 : 0), y + ch - 1);
                    // Translates to the text origin, centering the 9-pixel font line vertically
                    // after scaling, then scales around that point so the string can be drawn at
                    // 0,0.
                    pushTextScale(graphics, x + textX, y + (ch - 9 * fontScale) / 2, fontScale);
                    graphics.drawString(font, cellText, 0, 0, textColor, false);
                    popTextScale(graphics);
                    graphics.disableScissor();
                }
            }
        }
        graphics.disableScissor();

        graphics.drawString(
                font,
                "Drag/Shift+Arrows: select | Ctrl+C/X/V: copy/cut/paste | Drag header edges: resize | Ctrl+S: save",
                GRID_X,
                gridBottom + 5,
                0xFFFFFFFF
        );
        // Widgets are drawn after the grid so buttons and the editor sit on top of it, and the
        // ribbon overlay comes last so popups cover everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderRibbonOverlay(graphics, mouseX, mouseY);
    }

    /**
     * An open filter menu takes the wheel for its own list. Otherwise the wheel scrolls 3 rows or
     * 2 columns per notch and moves the selection along only as far as needed to keep it in view.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (manager == null) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        if (filterMenu.isOpen()) {
            filterMenu.scroll(scrollY);
            return true;
        }

        commitPendingEdit();
        int previousRow = selectedRow;
        int previousColumn = selectedColumn;

        if (scrollY != 0.0d) {
            firstVisibleRow = Math.max(0, firstVisibleRow + (scrollY > 0.0d ? -3 : 3));
            // Clamps the selected row into the new visible rows. The stepRow call that follows
            // adds one step and steps back by it, so it tests the clamped row itself first and
            // scans only if that row is hidden.
            selectedRow = Math.max(
                    firstVisibleRow,
                    Math.min(firstVisibleRow + visibleRows() - 1, selectedRow)
            );
            // off a hidden row, towards the rows shown
            selectedRow = stepRow(selectedRow + (scrollY > 0.0d ? 1 : -1), scrollY > 0.0d ? -1 : 1);
        }

        if (scrollX != 0.0d) {
            firstVisibleColumn = Math.max(0, firstVisibleColumn + (scrollX > 0.0d ? -2 : 2));
            selectedColumn = Math.max(
                    firstVisibleColumn,
                    Math.min(firstVisibleColumn + visibleColumns() - 1, selectedColumn)
            );
        }

        // The range is kept when the anchor did not have to move, so scrolling a range that stays
        // in view does not lose it.
        if (selectedRow != previousRow || selectedColumn != previousColumn) {
            collapseRange();
        }
        refreshEditor();
        return true;
    }

    /**
     * Lifts the drawing depth by 400 so the popups are drawn over the widgets; each call must be
     * paired with endOverlay.
     */
    private static void beginOverlay(GuiGraphics graphics) {
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 400);
    }

    private static void endOverlay(GuiGraphics graphics) {
        graphics.pose().popPose();
    }

    /**
     * Each call must be paired with popTextScale, or the translate and scale leak into everything
     * drawn afterwards.
     */
    private static void pushTextScale(GuiGraphics graphics, float x, float y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0f);
    }

    private static void popTextScale(GuiGraphics graphics) {
        graphics.pose().popPose();
    }

    /**
     * Pressing Shift, Ctrl or Alt alone does not end point mode, so a modifier can be held while
     * picking references.
     */
    private static boolean isModifierKey(int key) {
        return key == InputConstants.KEY_LSHIFT
                || key == InputConstants.KEY_RSHIFT
                || key == InputConstants.KEY_LCONTROL
                || key == InputConstants.KEY_RCONTROL
                || key == InputConstants.KEY_LALT
                || key == InputConstants.KEY_RALT;
    }

    /**
     * Reads the Ctrl and Shift state from the screen helpers and lets handleKey decide. Unhandled
     * keys, including Escape with no popup or editor to close, go to super.keyPressed, which sends
     * Escape on to onClose.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (handleKey(keyCode, hasControlDown(), hasShiftDown())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Precedence: Escape closes popups; save, undo and redo work even while editing; clipboard,
     * formatting and Delete act only when the editor is unfocused so those keys still edit text;
     * then editor keys; then grid navigation.
     */
    private boolean handleKey(int key, boolean ctrl, boolean shift) {
        if ((palette.isOpen() || formatMenu.isOpen() || filterMenu.isOpen())
                && key == InputConstants.KEY_ESCAPE) {
            palette.close();
            formatMenu.close();
            filterMenu.close();
            return true;
        }

        // Ctrl+S still works while editing because saveWorkbook commits the pending text first.
        if (key == InputConstants.KEY_S && ctrl && manager != null) {
            saveWorkbook();
            return true;
        }

        // Committing first turns typed text into its own undo entry, so Ctrl+Z while editing rolls
        // back exactly that typed change.
        if (key == InputConstants.KEY_Z && ctrl && manager != null) {
            commitPendingEdit();
            undoLastEdit();
            return true;
        }

        if (key == InputConstants.KEY_Y && ctrl && manager != null) {
            commitPendingEdit();
            redoLastEdit();
            return true;
        }

        boolean editorFocused = cellEditor != null && cellEditor.isFocused();

        // These chords are skipped while the editor has focus, so Ctrl+C, Ctrl+X and Ctrl+V reach
        // the text box.
        if (ctrl && manager != null && !editorFocused) {
            if (key == InputConstants.KEY_C) {
                copySelection(false);
                return true;
            }
            if (key == InputConstants.KEY_X) {
                copySelection(true);
                return true;
            }
            if (key == InputConstants.KEY_V) {
                pasteClipboard();
                return true;
            }
            if (key == InputConstants.KEY_B) {
                toggleFlag(CellFormat.Kind.BOLD, activeFormat().bold());
                return true;
            }
            if (key == InputConstants.KEY_I) {
                toggleFlag(CellFormat.Kind.ITALIC, activeFormat().italic());
                return true;
            }
            if (key == InputConstants.KEY_U) {
                toggleFlag(CellFormat.Kind.UNDERLINE, activeFormat().underline());
                return true;
            }
        }

        // With the editor focused these keys delete characters instead; here they empty the whole
        // selected range.
        if ((key == InputConstants.KEY_DELETE || key == InputConstants.KEY_BACKSPACE)
                && manager != null && !editorFocused) {
            clearSelectedCells();
            return true;
        }

        // In the editor, Enter commits and moves down, and Tab commits and moves right; any other
        // key returns false so it goes on to the text box.
        if (cellEditor != null && cellEditor.isFocused()) {
            if (!isModifierKey(key)) {
                pointing = false;
            }
            // Leaves the editor without committing, and refreshEditor puts back the stored input,
            // which throws away the typed text.
            if (key == InputConstants.KEY_ESCAPE) {
                leaveEditor();
                refreshEditor();
                return true;
            }

            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                commitPendingEdit();
                moveSelection(0, 1);
                return true;
            }

            if (key == InputConstants.KEY_TAB) {
                commitPendingEdit();
                moveSelection(1, 0);
                return true;
            }

            return false;
        }

        // Grid keys: F2 opens the editor and keeps the current value, Enter and Tab move with
        // Shift reversing the direction, and arrows move or, with Shift, extend the range.
        return switch (key) {
            case InputConstants.KEY_F2 -> {
                enterEditor();
                yield true;
            }
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> {
                moveSelection(0, shift ? -1 : 1);
                yield true;
            }
            case InputConstants.KEY_TAB -> {
                moveSelection(shift ? -1 : 1, 0);
                yield true;
            }
            case InputConstants.KEY_UP -> {
                navigate(0, -1, shift);
                yield true;
            }
            case InputConstants.KEY_DOWN -> {
                navigate(0, 1, shift);
                yield true;
            }
            case InputConstants.KEY_LEFT -> {
                navigate(-1, 0, shift);
                yield true;
            }
            case InputConstants.KEY_RIGHT -> {
                navigate(1, 0, shift);
                yield true;
            }
            default -> false;
        };
    }

    /**
     * Arrow keys pass column and row directions here; extend comes from Shift.
     */
    private void navigate(int columnDirection, int rowDirection, boolean extend) {
        if (extend) {
            extendSelection(columnDirection, rowDirection);
        } else {
            moveSelection(columnDirection, rowDirection);
        }
    }

    // Shift+arrow style: grow the range from its fixed anchor by one cell
    private void extendSelection(int columnDirection, int rowDirection) {
        // The anchor stays fixed while the corner moves. Columns stop at 0, rows step over hidden
        // rows, and the view follows the corner.
        commitPendingEdit();
        rangeEndColumn = Math.max(0, rangeEndColumn + columnDirection);
        rangeEndRow = stepRow(rangeEndRow, rowDirection);
        scrollCellIntoView(rangeEndRow, rangeEndColumn);
    }

    // Delete/Backspace: empty every cell in the range as one undoable group
    private void clearSelectedCells() {
        // The size check runs before any write. Empty cells are skipped so they add no undo
        // entries; the first cleared cell is unchained and later ones are chained, so one undo
        // restores the whole clear.
        if (manager == null) {
            return;
        }
        commitPendingEdit();
        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        // Computed as a long so that a very large range cannot overflow int before the limit
        // check.
        long count = (long) (bottom - top + 1) * (right - left + 1);

        if (count > MAX_CLEAR_CELLS) {
            status = "Selection too large to clear";
            return;
        }

        int cleared = 0;
        boolean chained = false;
        String failure = null;

        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                String previous = manager.getCellInput(sheetIndex, row, column);
                if (previous == null || previous.isEmpty()) {
                    continue;
                }

                try {
                    manager.setCellValueDeferred(sheetIndex, row, column, "");
                    undoHistory.push(new CellEdit(sheetIndex, row, column, previous, "", chained));
                    chained = true;
                    cleared++;
                } catch (RuntimeException exception) {
                    failure = "Could not clear " + cellRef(row, column) + ": " + exception.getMessage();
                    // Stops at the first failure but keeps what was already cleared; those cells
                    // still get one recalculate and their undo entries.
                    break;
                }
            }
        }

        // Only a clear that changed something drops the redo history and marks the workbook dirty;
        // a failure message then replaces the success status.
        if (cleared > 0) {
            manager.recalculate();
            redoHistory.clear();
            markDirty();
            status = "Cleared " + rangeRef(top, left, bottom, right);
            refreshEditor();
        }
        if (failure != null) {
            status = failure;
        }
    }

    // ---- clipboard helpers ----

    private static String normalizeLineEndings(String text) {
        // CRLF is replaced before lone CR; in the other order each CRLF would become two line
        // breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    // RFC 4180-style quoting so multi-line text stays in one cell
    private static String escapeTsv(String value) {
        // Values with no tab, line break or quote pass through unchanged; otherwise quotes are
        // doubled and the value is wrapped, so a"b becomes "a""b".
        if (value.indexOf('\t') < 0 && value.indexOf('\n') < 0
                && value.indexOf('\r') < 0 && value.indexOf('"') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds rows of fields: a quote opens quoting only at the start of a field, a doubled quote
     * inside is a literal quote, a tab ends a field, and CR, LF or CRLF ends a row. A trailing
     * newline adds no empty last row. Short rows are padded with "", so "a\tb\nc\n" gives [[a, b],
     * [c, ""]].
     */
    private static String[][] parseTsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> current = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (quoted) {
                if (ch == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(ch);
                }
            } else if (ch == '"' && field.length() == 0) {
                quoted = true;
            } else if (ch == '\t') {
                current.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                current.add(field.toString());
                field.setLength(0);
                rows.add(current);
                current = new ArrayList<>();
            } else {
                field.append(ch);
            }
        }

        if (field.length() > 0 || !current.isEmpty()) {
            current.add(field.toString());
            rows.add(current);
        }

        int columns = 0;
        for (List<String> row : rows) {
            columns = Math.max(columns, row.size());
        }

        String[][] grid = new String[rows.size()][columns];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns; c++) {
                grid[r][c] = c < rows.get(r).size() ? rows.get(r).get(c) : "";
            }
        }
        return grid;
    }

    /**
     * Letters are read as base 26 with no zero digit, case-insensitively; "A" gives 0, "Z" 25 and
     * "AA" 26.
     */
    private static int columnIndex(String letters) {
        int value = 0;
        for (int i = 0; i < letters.length(); i++) {
            value = value * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return value - 1;
    }

    // Shift a copied formula's relative references ($A1-style refs stay put;
    // anything pushed off the grid becomes #REF!, like Excel)
    private static String shiftFormula(String formula, int rowOffset, int columnOffset) {
        // Zero offsets return the formula untouched. Otherwise text inside double quotes (string
        // literals) or single quotes (sheet names) is copied as it is, and only the parts between
        // them go through shiftReferences. An unclosed quote leaves the rest untouched.
        if (rowOffset == 0 && columnOffset == 0) {
            return formula;
        }
        StringBuilder output = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        char quote = 0;

        for (int i = 0; i < formula.length(); i++) {
            char ch = formula.charAt(i);
            if (quote != 0) {
                output.append(ch);
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                output.append(shiftReferences(literal.toString(), rowOffset, columnOffset));
                literal.setLength(0);
                output.append(ch);
                quote = ch;
            } else {
                literal.append(ch);
            }
        }
        output.append(shiftReferences(literal.toString(), rowOffset, columnOffset));
        return output.toString();
    }

    /**
     * Each match gives an optional column $, the letters, an optional row $ and the digits.
     * Shifting =A1+$B$2 by one row and two columns gives =C2+$B$2. The lookahead keeps LOG10( out
     * because it is followed by "(".
     */
    private static String shiftReferences(String part, int rowOffset, int columnOffset) {
        Matcher matcher = CELL_REFERENCE.matcher(part);
        StringBuilder output = new StringBuilder();

        while (matcher.find()) {
            String rowText = matcher.group(4);
            if (rowText.length() > 7) { // row > 9 999 999: left unchanged, not a ref
                matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            boolean absoluteColumn = !matcher.group(1).isEmpty();
            boolean absoluteRow = !matcher.group(3).isEmpty();
            int column = columnIndex(matcher.group(2));
            // At most seven digits were matched, so parseInt cannot overflow here.
            int row = Integer.parseInt(rowText) - 1;

            if (!absoluteColumn) {
                column += columnOffset;
            }
            if (!absoluteRow) {
                row += rowOffset;
            }

            String replacement;
            // Past column 16,383, or outside rows 0..1,048,575, the reference becomes #REF!; for
            // example A1 shifted up one row.
            if (column < 0 || column > 16_383 || row < 0 || row > 1_048_575) {
                replacement = "#REF!";
            } else {
                replacement = (absoluteColumn ? "$" : "") + columnName(column)
                        + (absoluteRow ? "$" : "") + (row + 1);
            }
            // quoteReplacement stops the "$" signs of absolute references from being read as group
            // references in the replacement.
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Keeps two copies: the raw inputs with their source position in memory, for formula shifting,
     * and the displayed text as TSV on the system clipboard. A cut writes nothing here; the source
     * is cleared only when the cut is pasted.
     */
    private void copySelection(boolean cut) {
        if (manager == null) {
            return;
        }
        commitPendingEdit();
        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        int rows = bottom - top + 1;
        int columns = right - left + 1;

        if ((long) rows * columns > MAX_PASTE_CELLS) {
            status = "Selection too large to copy";
            return;
        }

        String[][] inputs = new String[rows][columns];
        StringBuilder text = new StringBuilder();

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                String input = manager.getCellInput(sheetIndex, top + r, left + c);
                inputs[r][c] = input == null ? "" : input;
                if (c > 0) {
                    text.append('\t');
                }
                text.append(escapeTsv(manager.getCellText(sheetIndex, top + r, left + c)));
            }
            // Every row ends with a newline, the last one too; parseTsv does not turn that final
            // newline into an empty row.
            text.append('\n');
        }

        clipboardInputs = inputs;
        clipboardRows = rows;
        clipboardColumns = columns;
        clipboardSourceRow = top;
        clipboardSourceColumn = left;
        clipboardSheet = sheetIndex;
        clipboardCut = cut;
        // Saved so that pasteClipboard can tell whether the system clipboard still holds this
        // screen's own copy.
        clipboardText = text.toString();
        minecraft.keyboardHandler.setClipboard(clipboardText);
        status = (cut ? "Cut " : "Copied ") + rangeRef(top, left, bottom, right);
    }

    /**
     * Own clipboard text, matched after line-ending normalization, pastes the stored raw inputs;
     * any other text is parsed as TSV. Cells are written starting at the range's top-left, and the
     * pasted area becomes the new selection.
     */
    private void pasteClipboard() {
        if (manager == null) {
            return;
        }
        commitPendingEdit();
        String text = minecraft.keyboardHandler.getClipboard();
        if (text == null || text.isEmpty()) {
            status = "Clipboard is empty";
            return;
        }

        // Text longer than a million characters is refused before any parsing.
        if (text.length() > 1_000_000) {
            status = "Clipboard text is too large";
            return;
        }

        String normalized = normalizeLineEndings(text);
        boolean internal = clipboardInputs != null
                && clipboardText != null
                && normalized.equals(normalizeLineEndings(clipboardText));
        String[][] grid = internal ? clipboardInputs : parseTsv(normalized);

        if (grid.length == 0 || grid[0].length == 0) {
            status = "Nothing to paste";
            return;
        }

        boolean move = internal && clipboardCut;
        int top = rangeTop();
        int left = rangeLeft();
        // One copied cell + a highlighted range = fill the whole range (Excel)
        boolean fill = grid.length == 1 && grid[0].length == 1
                && hasMultiSelection() && !move;
        // When filling, the area is the selection itself; otherwise it is the size of the source,
        // placed at the range's top-left whatever the size of the selection.
        int pasteRows = fill ? rangeBottom() - top + 1 : grid.length;
        int pasteColumns = fill ? rangeRight() - left + 1 : grid[0].length;

        if ((long) pasteRows * pasteColumns > MAX_PASTE_CELLS) {
            status = "Paste area too large";
            return;
        }

        boolean chained = false;
        int changed = 0;
        int skipped = 0;

        for (int r = 0; r < pasteRows; r++) {
            for (int c = 0; c < pasteColumns; c++) {
                int row = top + r;
                int column = left + c;
                int sourceRow = fill ? 0 : r;
                int sourceColumn = fill ? 0 : c;
                String input = grid[sourceRow][sourceColumn];

                // Relative references move by the distance from the cell's original position to
                // its target. For example, =A1 copied from B1 and pasted into D3 moves 2 rows and
                // 2 columns and becomes =C3. A move keeps formulas as they are.
                if (internal && !move && input.startsWith("=")) {
                    input = shiftFormula(
                            input,
                            row - (clipboardSourceRow + sourceRow),
                            column - (clipboardSourceColumn + sourceColumn)
                    );
                }

                String previous = manager.getCellInput(sheetIndex, row, column);
                if (previous == null) {
                    previous = "";
                }
                // Cells that already hold the same input are skipped and get no undo entry.
                if (previous.equals(input)) {
                    continue;
                }

                try {
                    // A non-null result holds the before and after style ids. The style entry is
                    // pushed above the value entry and chained, so undo restores the style first
                    // and then goes on to the value.
                    int[] styles = manager.setCellValueDeferred(sheetIndex, row, column, input);
                    undoHistory.push(new CellEdit(sheetIndex, row, column, previous, input, chained));
                    if (styles != null) {
                        // chained to the value edit so one undo restores value and style
                        undoHistory.push(new CellEdit(sheetIndex, row, column, "", "", true,
                                styles[0], styles[1]));
                    }
                    chained = true;
                    changed++;
                } catch (RuntimeException exception) {
                    // Unlike a clear, a paste counts the failed cell and goes on to the rest.
                    skipped++;
                }
            }
        }

        // Clears the source using the sheet it was cut from, skipping cells that the paste already
        // wrote. Dropping the stored clipboard afterwards means a cut pastes once; a second paste
        // of the same text is treated as external text.
        if (move) {
            // clear the source last so paste-over-itself reads correctly first
            for (int r = 0; r < clipboardRows; r++) {
                for (int c = 0; c < clipboardColumns; c++) {
                    int row = clipboardSourceRow + r;
                    int column = clipboardSourceColumn + c;
                    boolean inOutput = clipboardSheet == sheetIndex
                            && row >= top && row < top + pasteRows
                            && column >= left && column < left + pasteColumns;
                    if (inOutput) {
                        continue; // the paste already overwrote this cell
                    }
                    String previous = manager.getCellInput(clipboardSheet, row, column);
                    if (previous == null || previous.isEmpty()) {
                        continue;
                    }

                    try {
                        manager.setCellValueDeferred(clipboardSheet, row, column, "");
                        undoHistory.push(new CellEdit(clipboardSheet, row, column, previous, "", chained));
                        chained = true;
                        changed++;
                    } catch (RuntimeException exception) {
                        skipped++;
                    }
                }
            }

            clipboardInputs = null;
            clipboardText = null;
            clipboardCut = false;
        }

        // Runs once after all deferred writes, even when nothing changed.
        manager.recalculate();

        if (changed > 0) {
            redoHistory.clear();
            markDirty();
        }
        selectedRow = top;
        selectedColumn = left;
        rangeEndRow = top + pasteRows - 1;
        rangeEndColumn = left + pasteColumns - 1;
        scrollSelectionIntoView();
        refreshEditor();
        status = "Pasted " + rangeRef(top, left, rangeEndRow, rangeEndColumn)
                + (skipped > 0 ? " (" + skipped + " cells skipped)" : "");
    }

    /**
     * Pops entries onto the redo stack until it has undone an unchained one, so a whole group is
     * undone. If applying one fails, that entry goes back on the undo stack and the loop stops;
     * the entries already undone stay on redo. The selection then jumps to the group's first cell
     * and to its sheet.
     */
    private void undoLastEdit() {
        if (manager == null || undoHistory.isEmpty()) {
            status = "Nothing to undo";
            return;
        }

        CellEdit edit = null;

        while (true) {
            CellEdit current = undoHistory.pop();
            try {
                applyEdit(current, false);
                redoHistory.push(current);
                edit = current;

                if (current.chained() && !undoHistory.isEmpty()) {
                    continue;
                }
                break;
            } catch (RuntimeException exception) {
                undoHistory.push(current);
                status = "Undo failed: " + exception.getMessage();
                manager.recalculate();
                return;
            }
        }
        manager.recalculate();

        markDirty();
        selectedRow = edit.row();
        selectedColumn = edit.column();
        showSheet(edit.sheet());
        collapseRange();
        scrollSelectionIntoView();
        refreshEditor();
        status = "Undid edit to " + cellRef(selectedRow, selectedColumn);
    }

    // Undo/redo may land on another sheet: mark its tab, scrolled into view.
    private void showSheet(int sheet) {
        // Moves the tab strip only as far as needed to show the sheet; for example with tabs 0..4
        // shown, sheet 7 makes the first visible tab 3.
        if (sheet != sheetIndex) {
            sheetIndex = sheet;
            firstVisibleTab = Math.max(Math.min(firstVisibleTab, sheet), sheet - MAX_VISIBLE_TABS + 1);
            rebuildWidgets();
        }
    }

    /**
     * The redo stack holds the group's unchained first entry on top, so this applies it and keeps
     * going while the next entry is chained, replaying the group in its original order.
     */
    private void redoLastEdit() {
        if (manager == null || redoHistory.isEmpty()) {
            status = "Nothing to redo";
            return;
        }

        CellEdit edit = null;
        do {
            CellEdit current = redoHistory.pop();
            try {
                applyEdit(current, true);
                undoHistory.push(current);
                edit = current;
            } catch (RuntimeException exception) {
                redoHistory.push(current);
                status = "Redo failed: " + exception.getMessage();
                manager.recalculate();
                return;
            }
        } while (!redoHistory.isEmpty() && redoHistory.peek().chained());
        manager.recalculate();

        markDirty();
        selectedRow = edit.row();
        selectedColumn = edit.column();
        showSheet(edit.sheet());
        collapseRange();
        scrollSelectionIntoView();
        refreshEditor();
        status = "Redid edit to " + cellRef(selectedRow, selectedColumn);
    }

    /**
     * A printable character typed over the grid starts a fresh edit: the editor is emptied,
     * focused and then given the character, so typing replaces the cell's content.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (prepareTypedChar(chr)) {
            return cellEditor.charTyped(chr, modifiers);
        }

        return super.charTyped(chr, modifiers);
    }

    /**
     * Returns true only when a new edit was started here. Typing in an already focused editor ends
     * point mode and lets the screen pass the character on as usual.
     */
    private boolean prepareTypedChar(int typed) {
        if (manager == null || cellEditor == null) {
            return false;
        }

        if (cellEditor.isFocused()) {
            pointing = false;
            return false;
        }

        if (Character.isISOControl(typed)) {
            return false;
        }

        cellEditor.setValue("");
        enterEditor();
        return true;
    }

    /**
     * Adds up widths from the scroll origin until it passes mouseX. There is no upper limit, and
     * anything left of the first boundary maps to the first visible column.
     */
    private int columnAt(double mouseX) {
        double left = GRID_X;

        for (int column = firstVisibleColumn; ; column++) {
            left += columnWidth(column);
            if (mouseX < left) {
                return column;
            }
        }
    }

    /**
     * A hidden row adds no height, so the test can never stop on it; a click lands on the next
     * visible row.
     */
    private int rowAt(double mouseY) {
        double top = GRID_Y + headerHeight();

        for (int row = firstVisibleRow; ; row++) {
            top += rowHeight(row);
            if (mouseY < top) {
                return row;
            }
        }
    }

    /**
     * Covers the cell area only, leaving out the column header row and the row-number strip.
     */
    private boolean insideGrid(double mouseX, double mouseY) {
        return mouseX >= GRID_X
                && mouseX < gridRight()
                && mouseY >= GRID_Y + headerHeight()
                && mouseY < gridBottom();
    }

    // Drag selection past the window edge scrolls instead of clamping to the
    // visible corner cell (spreadsheet auto-scroll)
    private int dragColumn(double mouseX) {
        // Each drag event past an edge scrolls one column, so how fast it scrolls depends on how
        // often drag events arrive.
        if (mouseX < GRID_X) {
            firstVisibleColumn = Math.max(0, firstVisibleColumn - 1);
            return firstVisibleColumn;
        }
        if (mouseX >= gridRight()) {
            firstVisibleColumn++;
            return firstVisibleColumn + visibleColumns() - 1;
        }
        return columnAt(mouseX);
    }

    /**
     * Same auto-scroll for rows, one row per drag event past the top or bottom edge.
     */
    private int dragRow(double mouseY) {
        if (mouseY < GRID_Y + headerHeight()) {
            firstVisibleRow = Math.max(0, firstVisibleRow - 1);
            return firstVisibleRow;
        }
        if (mouseY >= gridBottom()) {
            firstVisibleRow++;
            return firstVisibleRow + visibleRows() - 1;
        }
        return rowAt(mouseY);
    }

    // The drag handle lives on the divider at a column header's right edge
    // (the grid's left edge is not a handle)
    private int columnResizeHandleAt(double mouseX, double mouseY) {
        // Only the column header strip counts. The loop walks the right edges from the scroll
        // origin and stops once an edge is more than RESIZE_GRAB past the mouse; for example an
        // edge at 115 with the mouse at 113 picks that column.
        if (mouseY < GRID_Y || mouseY >= GRID_Y + headerHeight()) {
            return -1;
        }
        double boundary = GRID_X;
        for (int column = firstVisibleColumn; boundary < gridRight() + RESIZE_GRAB; column++) {
            boundary += columnWidth(column);
            if (Math.abs(mouseX - boundary) <= RESIZE_GRAB) {
                return column;
            }
            if (boundary > mouseX + RESIZE_GRAB) {
                break;
            }
        }
        return -1;
    }

    /**
     * Uses the row-number strip. A hidden row's lower edge lies on the same pixel as the edge of
     * the row above it, which is found first, so hidden rows cannot be grabbed.
     */
    private int rowResizeHandleAt(double mouseX, double mouseY) {
        if (mouseX < GRID_X - 35 || mouseX >= GRID_X) {
            return -1;
        }
        double boundary = GRID_Y + headerHeight();
        for (int row = firstVisibleRow; boundary < gridBottom() + RESIZE_GRAB; row++) {
            boundary += rowHeight(row);
            if (Math.abs(mouseY - boundary) <= RESIZE_GRAB) {
                return row;
            }
            if (boundary > mouseY + RESIZE_GRAB) {
                break;
            }
        }
        return -1;
    }

    /**
     * The unzoomed width is clamped to 8..1000. The cache gets the same value, so the next frame
     * uses it without asking the manager again; this runs on every drag event.
     */
    private void applyColumnWidth(int column, int pixels) {
        int clamped = Math.max(8, Math.min(1000, pixels));
        try {
            manager.setColumnWidthPixels(sheetIndex, column, clamped);
            columnWidthCache.put(sizeKey(sheetIndex, column), clamped);
            markDirty();
            status = "Column " + columnName(column) + " width: " + clamped;
        } catch (RuntimeException exception) {
            status = "Could not resize column: " + exception.getMessage();
        }
    }

    /**
     * Clamped to 6..500, so resizing can never set a row to 0 and hide it.
     */
    private void applyRowHeight(int row, int pixels) {
        int clamped = Math.max(6, Math.min(500, pixels));
        try {
            manager.setRowHeightPixels(sheetIndex, row, clamped);
            rowHeightCache.put(sizeKey(sheetIndex, row), clamped);
            markDirty();
            status = "Row " + (row + 1) + " height: " + clamped;
        } catch (RuntimeException exception) {
            status = "Could not resize row: " + exception.getMessage();
        }
    }

    // Point mode: editing a formula and the caret sits where a reference may go
    // (after an operator, open paren, comma, or right after a previous pick)
    private boolean canInsertReference() {
        // Once pointing has started it stays possible until a non-modifier key or leaving the
        // editor. Otherwise "=SUM(" with the caret after "(" allows a reference, while "=A1" with
        // the caret after "1" does not.
        if (cellEditor == null || !cellEditor.isFocused()) {
            return false;
        }
        String value = cellEditor.getValue();
        if (!value.startsWith("=")) {
            return false;
        }
        if (pointing) {
            return true;
        }
        int cursor = cellEditor.getCursorPosition();
        if (cursor <= 0 || cursor > value.length()) {
            return false;
        }
        char previous = value.charAt(cursor - 1);
        return "=+-*/^(,;<>&".indexOf(previous) >= 0;
    }

    /**
     * Replaces the span from the last pick, clamped to the current text length in case the text
     * got shorter. "=SUM(" plus a click on B2 gives "=SUM(B2"; dragging on to C4 rewrites the same
     * span as "=SUM(B2:C4". A later click replaces the pick instead of adding to it.
     */
    private void applyPointReference() {
        String ref = rangeRef(pointAnchorRow, pointAnchorColumn, pointEndRow, pointEndColumn);
        String value = cellEditor.getValue();
        int start = Math.min(pointStart, value.length());
        int end = Math.max(start, Math.min(pointEnd, value.length()));
        cellEditor.setValue(value.substring(0, start) + ref + value.substring(end));
        pointStart = start;
        pointEnd = start + ref.length();
        cellEditor.moveCursorTo(pointEnd, false);
    }

    /**
     * Passes the Shift state on; unhandled clicks go to super so the widgets get them.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (handleMouseClicked(mouseX, mouseY, button, hasShiftDown())) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Precedence: an open popup takes every left click (a click outside it just closes it), then
     * the middle button starts panning, then filter arrows, then resize handles, then cells. Right
     * clicks are not handled here.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button, boolean shift) {
        if (filterMenu.isOpen() && button == 0) {
            FilterMenu.Result result = filterMenu.click(mouseX, mouseY);
            if (result == FilterMenu.Result.APPLY) {
                applyFilterMenu();
            }
            if (result != FilterMenu.Result.NONE) {
                filterMenu.close();
            }
            return true;
        }

        if (formatMenu.isOpen() && button == 0) {
            int picked = formatMenu.itemAt(mouseX, mouseY);
            if (picked >= 0) {
                applyNumberFormat(FormatMenu.ITEMS.get(picked).format());
            }
            formatMenu.close();
            return true;
        }

        // -2 marks a click that missed the palette; any other value, negative ones included, is
        // applied.
        if (palette.isOpen() && button == 0) {
            int color = palette.colorAt(mouseX, mouseY);
            if (color != -2) {
                applyPaletteColor(palette.target(), color);
            }
            palette.close();
            return true;
        }

        // Commits the edit, then records the start point that handleMouseDragged measures the pan
        // from.
        if (button == 2 && manager != null) {
            commitPendingEdit();
            panning = true;
            panStartX = mouseX;
            panStartY = mouseY;
            panStartRow = firstVisibleRow;
            panStartColumn = firstVisibleColumn;
            return true;
        }

        // the dropdown arrow outranks both the column-resize handle and cell selection
        if (button == 0 && manager != null && openFilterMenuAt(mouseX, mouseY)) {
            return true;
        }

        // grid edges outrank cell selection: grabbing a divider starts a resize
        if (button == 0 && manager != null) {
            // A column handle wins; row handles are checked only when no column handle is under
            // the mouse.
            int column = columnResizeHandleAt(mouseX, mouseY);
            int row = column >= 0 ? -1 : rowResizeHandleAt(mouseX, mouseY);
            if (column >= 0 || row >= 0) {
                commitPendingEdit();
                resizingColumn = column;
                resizingRow = row;
                resizeStartMouse = column >= 0 ? mouseX : mouseY;
                // The start size is the unzoomed base value, matching what applyColumnWidth and
                // applyRowHeight store.
                resizeStartSize = column >= 0 ? baseColumnWidth(column) : baseRowHeight(row);
                return true;
            }
        }

        if (button == 0 && manager != null && insideGrid(mouseX, mouseY)) {
            int column = Math.max(0, columnAt(mouseX));
            int row = Math.max(0, rowAt(mouseY));

            // In point mode the click goes into the formula and the editor keeps focus, so nothing
            // is committed.
            if (canInsertReference()) {
                if (!pointing) {
                    pointing = true;
                    pointStart = Math.min(cellEditor.getCursorPosition(), cellEditor.getValue().length());
                    pointEnd = pointStart;
                }
                pointAnchorRow = row;
                pointAnchorColumn = column;
                pointEndRow = row;
                pointEndColumn = column;
                applyPointReference();
                dragSelecting = true;
                return true;
            }

            // Committing before moving the anchor writes the typed text to the cell it was meant
            // for. Shift+click moves only the corner.
            commitPendingEdit();
            if (shift) {
                rangeEndRow = row;
                rangeEndColumn = column;
            } else {
                selectedRow = row;
                selectedColumn = column;
                collapseRange();
            }
            dragSelecting = true;
            refreshEditor();
            return true;
        }
        return false;
    }

    /**
     * Unhandled drags go to super so widgets such as the zoom slider still get them.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (handleMouseDragged(mouseX, mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY) {
        // resize wins over everything; the new size is measured from the drag's
        // start point with the zoom taken out
        if (manager != null && (resizingColumn >= 0 || resizingRow >= 0)) {
            // Removes the zoom from the mouse distance; for example at 200% zoom a 40-pixel drag
            // on a 70-pixel column gives 70 + 20 = 90.
            double factor = zoomPercent / 100.0;
            if (resizingColumn >= 0) {
                applyColumnWidth(resizingColumn,
                        (int) Math.round(resizeStartSize + (mouseX - resizeStartMouse) / factor));
            } else {
                applyRowHeight(resizingRow,
                        (int) Math.round(resizeStartSize + (mouseY - resizeStartMouse) / factor));
            }
            return true;
        }

        // Dragging up or left moves the origin forward by the distance divided by the default cell
        // size; for example a 174-pixel drag left at 125% moves the origin two columns right.
        // Actual column widths are not used.
        if (panning && manager != null) {
            firstVisibleColumn = Math.max(
                    0,
                    panStartColumn + (int) Math.round((panStartX - mouseX) / cellWidth())
            );
            firstVisibleRow = Math.max(
                    0,
                    panStartRow + (int) Math.round((panStartY - mouseY) / cellHeight())
            );
            return true;
        }

        // While picking, the corner of the reference grows; otherwise the selection corner
        // follows. Past the grid edges dragColumn and dragRow also scroll.
        if (dragSelecting && manager != null) {
            int column = Math.max(0, dragColumn(mouseX));
            int row = Math.max(0, dragRow(mouseY));

            if (pointing) {
                pointEndRow = row;
                pointEndColumn = column;
                applyPointReference();
            } else {
                rangeEndRow = row;
                rangeEndColumn = column;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (handleMouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * A left release ends a resize or a drag-select, checked in that order, and a middle release
     * ends panning.
     */
    private boolean handleMouseReleased(int button) {
        if (button == 0 && (resizingColumn >= 0 || resizingRow >= 0)) {
            resizingColumn = -1;
            resizingRow = -1;
            return true;
        }

        if (button == 2 && panning) {
            panning = false;
            return true;
        }
        if (button == 0 && dragSelecting) {
            dragSelecting = false;
            return true;
        }
        return false;
    }

    /**
     * Columns stop at 0 and rows step over hidden rows; the range is dropped and the editor
     * reloads the new cell.
     */
    private void moveSelection(int columnOffset, int rowOffset) {
        commitPendingEdit();
        selectedColumn = Math.max(0, selectedColumn + columnOffset);
        selectedRow = stepRow(selectedRow, rowOffset);
        collapseRange();
        scrollSelectionIntoView();
        refreshEditor();
    }

    /**
     * Overwrites the editor text with the stored input, so it is called after every selection
     * change.
     */
    private void refreshEditor() {
        if (cellEditor != null) {
            cellEditor.setValue(getSelectedCellInput());
        }
    }

    /**
     * Read failures show as an empty editor instead of being passed up.
     */
    private String getSelectedCellInput() {
        if (manager == null) {
            return "";
        }

        try {
            return manager.getCellInput(sheetIndex, selectedRow, selectedColumn);
        } catch (RuntimeException exception) {
            return "";
        }
    }

    /**
     * Focuses both the widget and the screen, so the screen routes key and character events to the
     * text box.
     */
    private void enterEditor() {
        if (cellEditor == null || manager == null) {
            return;
        }

        cellEditor.setFocused(true);
        setFocused(cellEditor);
    }

    private void leaveEditor() {
        if (cellEditor != null) {
            cellEditor.setFocused(false);
        }
        pointing = false;
        setFocused(null);
    }

    /**
     * Writes only when the editor has focus, but always unfocuses it, so callers can run it
     * without checking the editor's state.
     */
    private void commitPendingEdit() {
        if (manager != null && cellEditor != null && cellEditor.isFocused()) {
            applyCellEdit();
        }
        leaveEditor();
    }

    /**
     * Unchanged text adds nothing. The entry is pushed only after the write and the recalculate
     * both return, so a failure leaves the history as it was. A style change comes back as a
     * chained entry above the value entry.
     */
    private void applyCellEdit() {
        if (manager == null || cellEditor == null) {
            return;
        }

        String previous = manager.getCellInput(sheetIndex, selectedRow, selectedColumn);
        String nextInput = cellEditor.getValue();
        if (previous == null) {
            previous = "";
        }

        if (previous.equals(nextInput)) {
            return;
        }

        CellEdit edit = new CellEdit(sheetIndex, selectedRow, selectedColumn, previous, nextInput, false);

        try {
            int[] styles = manager.setCellValueDeferred(sheetIndex, selectedRow, selectedColumn, nextInput);
            manager.recalculate();
            undoHistory.push(edit);
            if (styles != null) {
                undoHistory.push(new CellEdit(sheetIndex, selectedRow, selectedColumn, "", "", true,
                        styles[0], styles[1]));
            }
            redoHistory.clear();
            markDirty();
            status = "Updated " + cellRef(selectedRow, selectedColumn);
        } catch (RuntimeException exception) {
            status = "Could not update cell: " + exception.getMessage();
        }
    }

    /**
     * Commits first so the text in the editor is saved too; dirty and the discard warning are
     * reset only when the save succeeds.
     */
    private void saveWorkbook() {
        if (manager == null) {
            return;
        }

        commitPendingEdit();

        try {
            manager.save(workbookPath);
            dirty = false;
            discardArmed = false;
            status = "Saved: " + workbookPath.getFileName();
        } catch (IOException | RuntimeException exception) {
            status = "Save failed: " + exception.getMessage();
        }
    }

    /**
     * Base 26 with no zero digit: 0 gives A, 25 gives Z, 26 gives AA, 701 gives ZZ and 702 gives
     * AAA.
     */
    private static String columnName(int index) {
        StringBuilder result = new StringBuilder();
        int value = index + 1;

        while (value > 0) {
            value--;
            result.insert(0, (char) ('A' + (value % 26)));
            value /= 26;
        }

        return result.toString();
    }

    // Back button and Escape funnel here. Unsaved edits get one warning
    // followed by a discard on the second try — any edit re-arms the warning.
    private void requestExit() {
        // For example, the first Back with unsaved edits only warns; a second Back with no edit in
        // between leaves and discards them.
        commitPendingEdit();

        if (!dirty || discardArmed) {
            returnToPicker();
            return;
        }

        discardArmed = true;
        status = "Unsaved changes! Save (Ctrl+S), or leave again to discard.";
    }

    // Closes the workbook and goes back to the file list; removed() then
    // saves the view state.
    private void returnToPicker() {
        // Closes the manager before switching screens; setScreen then calls removed(), which saves
        // the view and restores the gui scale.
        commitPendingEdit();
        closeWorkbook();
        minecraft.setScreen(new WorkbookPickerScreen());
    }

    /**
     * The manager is cleared even when close throws, so later handlers see no open workbook.
     */
    private void closeWorkbook() {
        if (manager != null) {
            try {
                manager.close();
            } catch (IOException ignored) {
                status = "Warning: workbook close failed";
            }
            manager = null;
        }
    }

    /**
     * The anchor cell's format decides how toggles and steps go for the whole range, for example
     * whether Bold turns on or off.
     */
    private CellFormat activeFormat() {
        return manager == null ? CellFormat.DEFAULT
                : manager.getCellFormat(sheetIndex, selectedRow, selectedColumn);
    }

    /**
     * Buttons on the first ribbon row go at RIBBON_Y + 3.
     */
    private void addRibbonButton(int x, int width, Component label, String tip, Runnable action) {
        addRibbonButton(x, RIBBON_Y + 3, width, label, tip, action);
    }

    private void addRibbonButton(int x, int y, int width, Component label, String tip, Runnable action) {
        addRenderableWidget(Button.builder(label, button -> action.run())
                .bounds(x, y, width, 20)
                .tooltip(Tooltip.create(Component.literal(tip)))
                .build());
    }

    /**
     * Lays out both ribbon rows from left to right, moving x by each button's width plus a gap,
     * and records the x positions that the overlay and popups use.
     */
    private void addRibbonButtons() {
        if (manager == null) {
            return;
        }

        int x = 14;
        fillButtonX = x;
        addRibbonButton(x, 38, Component.literal("Fill"), "Fill color (applies the last color used)",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.FILL, lastFillColor)));
        x += 38;
        addRibbonButton(x, 14, Component.literal("v"), "Fill color palette",
                () -> togglePalette(ColorPalette.Target.FILL, fillButtonX));
        x += 20;
        textButtonX = x;
        addRibbonButton(x, 26, Component.literal("A"), "Text color (applies the last color used)",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.FONT_COLOR, lastTextColor)));
        x += 26;
        addRibbonButton(x, 14, Component.literal("v"), "Text color palette",
                () -> togglePalette(ColorPalette.Target.TEXT, textButtonX));
        x += 24;

        // the letters carry their own style
        addRibbonButton(x, 20, Component.literal("B").withStyle(ChatFormatting.BOLD), "Bold (Ctrl+B)",
                () -> toggleFlag(CellFormat.Kind.BOLD, activeFormat().bold()));
        x += 22;
        addRibbonButton(x, 20, Component.literal("I").withStyle(ChatFormatting.ITALIC), "Italic (Ctrl+I)",
                () -> toggleFlag(CellFormat.Kind.ITALIC, activeFormat().italic()));
        x += 22;
        addRibbonButton(x, 20, Component.literal("U").withStyle(ChatFormatting.UNDERLINE), "Underline (Ctrl+U)",
                () -> toggleFlag(CellFormat.Kind.UNDERLINE, activeFormat().underline()));
        x += 30;

        addRibbonButton(x, 20, Component.literal("L"), "Align left", () -> applyAlignment(1));
        x += 22;
        addRibbonButton(x, 20, Component.literal("C"), "Center", () -> applyAlignment(2));
        x += 22;
        addRibbonButton(x, 20, Component.literal("R"), "Align right", () -> applyAlignment(3));
        x += 30;

        addRibbonButton(x, 18, Component.literal("-"), "Smaller text", () -> changeFontSize(-1));
        x += 22;
        // A 20-pixel gap is left between "-" and "+"; renderRibbonOverlay draws the active cell's
        // font size there.
        sizeLabelX = x;
        x += 20;
        addRibbonButton(x, 18, Component.literal("+"), "Larger text", () -> changeFontSize(1));
        x += 28;

        addRibbonButton(x, 46, Component.literal("Clear"), "Clear formatting",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.RESET, 0)));

        // second row: number formats, tables and filters
        int row2 = RIBBON_Y + 27;
        int rx = 14;
        formatButtonX = rx;
        // The label is empty because the overlay draws the active number format's name on top of
        // this button.
        addRibbonButton(rx, row2, 104, Component.literal(""), "Number format",
                () -> toggleFormatMenu(formatButtonX));
        rx += 112;
        addRibbonButton(rx, row2, 22, Component.literal("$"), "Currency format",
                () -> applyNumberFormat("\"$\"#,##0.00"));
        rx += 24;
        addRibbonButton(rx, row2, 22, Component.literal("%"), "Percent format",
                () -> applyNumberFormat("0%"));
        rx += 24;
        addRibbonButton(rx, row2, 22, Component.literal(","), "Thousands separator",
                () -> applyNumberFormat("#,##0.00"));
        rx += 30;
        addRibbonButton(rx, row2, 30, Component.literal("+.0"), "More decimal places",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.DECIMALS, 1)));
        rx += 32;
        addRibbonButton(rx, row2, 30, Component.literal("-.0"), "Fewer decimal places",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.DECIMALS, -1)));
        rx += 42;
        // One button both creates and removes tables; toggleTable decides which from what is under
        // the anchor.
        addRibbonButton(rx, row2, 44, Component.literal("Table"),
                "Make a table from the selection (click again inside a table to turn it back into a range)",
                this::toggleTable);
        rx += 46;
        addRibbonButton(rx, row2, 44, Component.literal("Filter"),
                "Show or hide the filter buttons",
                this::toggleFilter);
    }

    /**
     * Clicking the arrow of the palette already open closes it; the other arrow opens the palette
     * again for its own target.
     */
    private void togglePalette(ColorPalette.Target target, int anchorX) {
        formatMenu.close();
        filterMenu.close();
        if (palette.isOpen() && palette.target() == target) {
            palette.close();
            return;
        }
        palette.open(target, anchorX, RIBBON_Y + 26, width);
    }

    /**
     * Opens the number format list under the second ribbon row, or closes it if it is open.
     */
    private void toggleFormatMenu(int anchorX) {
        palette.close();
        filterMenu.close();
        if (formatMenu.isOpen()) {
            formatMenu.close();
            return;
        }
        formatMenu.open(anchorX, RIBBON_Y + 49, width);
    }

    /**
     * Number formats carry their format code as text; the numeric value is unused and set to 0.
     */
    private void applyNumberFormat(String format) {
        applyFormat(new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, format));
    }

    /**
     * Only colors of 0 or above become the remembered button colors, but any picked value is still
     * applied.
     */
    private void applyPaletteColor(ColorPalette.Target target, int color) {
        if (target == ColorPalette.Target.FILL) {
            if (color >= 0) {
                lastFillColor = color;
            }
            applyFormat(new CellFormat.Change(CellFormat.Kind.FILL, color));
        } else {
            if (color >= 0) {
                lastTextColor = color;
            }
            applyFormat(new CellFormat.Change(CellFormat.Kind.FONT_COLOR, color));
        }
    }

    /**
     * The anchor's current state decides the value for every cell, so a mixed range all ends up on
     * or all off.
     */
    private void toggleFlag(CellFormat.Kind kind, boolean currentlyOn) {
        applyFormat(new CellFormat.Change(kind, currentlyOn ? 0 : 1));
    }

    /**
     * Clicking the alignment that is already active sets 0, going back to general alignment.
     */
    private void applyAlignment(int code) {
        int current = activeFormat().hAlign();
        applyFormat(new CellFormat.Change(CellFormat.Kind.ALIGN, current == code ? 0 : code));
    }

    /**
     * Steps the anchor's size, clamped to 6..72, and applies that size to the whole range; for
     * example anchor 11 sets every cell to 12.
     */
    private void changeFontSize(int delta) {
        int size = Math.max(6, Math.min(72, activeFormat().fontPoints() + delta));
        applyFormat(new CellFormat.Change(CellFormat.Kind.FONT_SIZE, size));
    }

    /**
     * For each cell the manager returns the before and after style ids, or null when nothing
     * changed. Entries are chained as in a clear, and the first exception stops the loop but keeps
     * what was already applied.
     */
    private void applyFormat(CellFormat.Change change) {
        if (manager == null) {
            return;
        }
        commitPendingEdit();
        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();

        long count = (long) (bottom - top + 1) * (right - left + 1);
        if (count > MAX_PASTE_CELLS) { // same limit as copy/paste
            status = "Selection too large to format";
            return;
        }

        boolean chained = false;
        int changed = 0;
        String failure = null;

        try {
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    // An exception thrown here skips the rest of the range, but rows are still
                    // fitted and the status shows the failure.
                    int[] styles = manager.applyFormat(sheetIndex, row, column, change);
                    if (styles == null) {
                        continue;
                    }

                    undoHistory.push(new CellEdit(sheetIndex, row, column, "", "", chained, styles[0], styles[1]));
                    chained = true;
                    changed++;
                }
            }
        } catch (RuntimeException exception) {
            failure = "Could not format: " + exception.getMessage();
        }

        // larger text needs taller rows; undo doesn't shrink them back
        if (change.kind() == CellFormat.Kind.FONT_SIZE) {
            fitRowHeights(top, bottom, change.value());
        }

        if (changed > 0) {
            redoHistory.clear();
            markDirty();
        }
        status = failure != null ? failure
                : changed > 0 ? "Formatted " + rangeRef(top, left, bottom, right)
                : "Already formatted that way";
    }

    // Rows grow to fit the font size; they are never shrunk, and hidden rows stay hidden
    private void fitRowHeights(int top, int bottom, int points) {
        // Needs about 1.82 pixels per point; for example 20 points gives ceil(36.4) = 37, so a
        // 20-pixel row grows to 37. Each growth goes through applyRowHeight and marks the workbook
        // dirty.
        int needed = (int) Math.ceil(points * 1.82);
        for (int row = top; row <= bottom; row++) {
            if (baseRowHeight(row) != 0 && baseRowHeight(row) < needed) {
                applyRowHeight(row, needed);
            }
        }
    }

    /**
     * Value edits go through the deferred setter, so the undo and redo loops call recalculate once
     * after applying a group.
     */
    private void applyEdit(CellEdit edit, boolean useNewValue) {
        // format edits carry a style index; undo/redo must restore that, not text
        if (edit.previousStyle() >= 0) {
            manager.setCellStyleIndex(edit.sheet(), edit.row(), edit.column(),
                    useNewValue ? edit.newStyle() : edit.previousStyle());
        } else {
            manager.setCellValueDeferred(edit.sheet(), edit.row(), edit.column(),
                    useNewValue ? edit.newValue() : edit.previousValue());
        }
    }

    /**
     * Drawn after the widgets, so the color bars, the size number and the format name appear on
     * top of their buttons. activeFormat is read again each frame.
     */
    private void renderRibbonOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        if (manager == null) {
            return;
        }

        // last-used fill/text colors as bars under their buttons
        int swatchY = RIBBON_Y + 19;
        graphics.fill(fillButtonX + 5, swatchY, fillButtonX + 33, swatchY + 3, 0xFF000000 | lastFillColor);
        graphics.fill(textButtonX + 5, swatchY, textButtonX + 21, swatchY + 3, 0xFF000000 | lastTextColor);

        // font size of the active cell
        graphics.drawString(font, Integer.toString(activeFormat().fontPoints()), sizeLabelX, RIBBON_Y + 9, 0xFFFFFFFF);

        // dropdowns are drawn above everything else
        graphics.drawString(font, FormatMenu.nameOf(activeFormat().numberFormat()) + " v", formatButtonX + 6,
                RIBBON_Y + 33, 0xFFFFFFFF);
        // The popups are drawn with the raised depth so they cover buttons drawn earlier.
        beginOverlay(graphics);
        palette.render(graphics, font, mouseX, mouseY);
        formatMenu.render(graphics, font, mouseX, mouseY, activeFormat().numberFormat());
        filterMenu.render(graphics, font, mouseX, mouseY);
        endOverlay(graphics);
    }

    // Largest integer GUI scale that fits the window, capped at FIXED_GUI_SCALE
    private static int fixedGuiScale(Minecraft minecraft) {
        // A requested scale of 0 asks for the largest scale the window allows; for example a
        // window that fits 4 gets 2, and one that fits only 1 keeps 1.
        int largestThatFits = minecraft.getWindow()
                .calculateScale(0, minecraft.isEnforceUnicode());
        return Math.max(1, Math.min(FIXED_GUI_SCALE, largestThatFits));
    }

    /**
     * Called from the constructor, before init, so the first layout already uses the capped scale.
     */
    private void applyGuiScale() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getWindow().setGuiScale(fixedGuiScale(minecraft));
        guiScaleOverridden = true;
    }

    /**
     * The flag is cleared first, so later calls return early.
     */
    private void restoreGuiScale() {
        if (!guiScaleOverridden) {
            return;
        }
        guiScaleOverridden = false;
        Minecraft minecraft = Minecraft.getInstance();
        // recompute from the user's own gui scale option
        minecraft.getWindow().setGuiScale(minecraft.getWindow()
                .calculateScale(minecraft.options.guiScale().get(),
                        minecraft.isEnforceUnicode()));
    }

    /**
     * While the cap is active, each window resize applies the capped scale again and lays out with
     * the sizes that scale gives instead of the values passed in.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        if (!guiScaleOverridden) {
            super.resize(minecraft, width, height);
            return;
        }
        // Keep the gui scale capped and hand the size that scale gives to
        // this resize.
        minecraft.getWindow().setGuiScale(fixedGuiScale(minecraft));
        super.resize(minecraft, minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
    }

    /**
     * Linear search that returns the first table containing the cell, or null.
     */
    private static TableInfo findTable(List<TableInfo> tables, int row, int column) {
        for (TableInfo table : tables) {
            if (table.contains(row, column)) {
                return table;
            }
        }
        return null;
    }

    // The trailing number of the style name picks one of seven accent colors
    private static int tableAccent(String style) {
        // Collects the trailing digits of the style name, such as "2" in TableStyleMedium2.
        int end = style.length();
        int start = end;
        while (start > 0 && Character.isDigit(style.charAt(start - 1))) {
            start--;
        }
        // A name without trailing digits uses 2.
        int number = start < end ? Integer.parseInt(style.substring(start, end)) : 2;
        int[] accents = {0x595959, 0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47};
        // The double modulo keeps 0 and negative numbers in range: 2 gives index 1, 9 also gives
        // index 1, and 0 gives index 6.
        return accents[(((number - 1) % 7) + 7) % 7];
    }

    /**
     * Moves each channel toward 255 by the given fraction; for example 0x4472C4 at 0.80 gives red
     * 218, green 227 and blue 243.
     */
    private static int lighten(int rgb, double amount) {
        int red = (int) Math.round(((rgb >> 16) & 0xFF) + (255 - ((rgb >> 16) & 0xFF)) * amount);
        int green = (int) Math.round(((rgb >> 8) & 0xFF) + (255 - ((rgb >> 8) & 0xFF)) * amount);
        int blue = (int) Math.round((rgb & 0xFF) + (255 - (rgb & 0xFF)) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    // Next selectable row when stepping by `direction`, skipping hidden rows (0)
    // like Excel's arrow keys do; falls back to the original row when the scan
    // runs off the top of the sheet.
    private int stepRow(int row, int direction) {
        // For example, with rows 3 and 4 hidden, stepRow(2, 1) returns 5. A direction of 0 just
        // clamps the row at 0, and the scan stops after 1,048,576 steps.
        int candidate = Math.max(0, row + direction);
        if (direction == 0 || baseRowHeight(candidate) != 0) {
            return candidate;
        }
        int step = direction > 0 ? 1 : -1;
        int scanned = 0;
        while (candidate >= 0 && scanned < 1_048_576 && baseRowHeight(candidate) == 0) {
            candidate += step;
            scanned++;
        }
        return candidate < 0 ? row : candidate;
    }

    // Pixel position of a column's left edge / a row's top edge from the scroll
    // origin (mirrors columnAt/rowAt).
    private int columnLeft(int column) {
        // Adds widths from the scroll origin up to the column; a column before the origin gives
        // GRID_X.
        int x = GRID_X;
        for (int c = firstVisibleColumn; c < column; c++) {
            x += columnWidth(c);
        }
        return x;
    }

    /**
     * Same for rows; hidden rows add nothing.
     */
    private int rowTop(int row) {
        int y = GRID_Y + headerHeight();
        for (int r = firstVisibleRow; r < row; r++) {
            y += rowHeight(r);
        }
        return y;
    }

    /**
     * Falls back to the class name when the exception has no message.
     */
    private static String describe(Throwable problem) {
        return problem.getMessage() != null ? problem.getMessage() : problem.getClass().getSimpleName();
    }

    // Opens the filter dropdown when the click lands on a header arrow of a
    // table or filter range with buttons; a miss falls through, so cell
    // selection is never eaten.
    private boolean openFilterMenuAt(double mouseX, double mouseY) {
        // Uses the same arrow width and 2-pixel insets as render, so only the drawn arrow opens
        // the menu. A custom filter that can't be edited here still takes the click and only sets
        // a status.
        if (!insideGrid(mouseX, mouseY)) {
            return false;
        }
        int row = rowAt(mouseY);
        int column = columnAt(mouseX);
        TableInfo table = manager.tableAt(sheetIndex, row, column);
        if (table == null || !table.filterButtons() || row != table.top()) {
            return false;
        }
        int cellLeft = columnLeft(column);
        int cellRight = cellLeft + columnWidth(column);
        int cellTop = rowTop(row);
        // Matches render: the button is at most 14 pixels wide, or half the column if that is
        // narrower.
        int arrowW = Math.min(14, columnWidth(column) / 2);
        if (mouseX < cellRight - arrowW - 2 || mouseX >= cellRight - 2) {
            return false;   // body click: leave selection to mouseClicked
        }
        if (mouseY < cellTop + 2 || mouseY >= cellTop + rowHeight(row) - 2) {
            return false;   // top/bottom slack: leave the cell's real selection alone
        }

        commitPendingEdit();
        palette.close();
        formatMenu.close();
        int offset = column - table.left();
        try {
            TableInfo.FilterState state = manager.getFilterState(sheetIndex, table, offset);
            if (state.custom()) {
                status = "This column has a filter that can't be edited here. Use the Filter button to remove it.";
                return true;
            }
            // At most 500 distinct values are listed. The current allowed set is passed only when
            // a filter is active; null means nothing is filtered yet.
            filterMenu.open(cellRight - FilterMenu.WIDTH, cellTop + rowHeight(row), width, height,
                    table, offset,
                    manager.getDistinctValues(sheetIndex, table, offset, 500),
                    state.active() ? state.allowed() : null);
        } catch (RuntimeException | LinkageError exception) {
            status = "Could not open the filter list: " + describe(exception);
        }
        return true;
    }

    /**
     * Applying the filter changes which rows are hidden, so the row height cache is cleared and
     * read again.
     */
    private void applyFilterMenu() {
        TableInfo table = filterMenu.table();
        try {
            manager.setColumnFilter(sheetIndex, table, filterMenu.columnOffset(),
                    filterMenu.selected());
            rowHeightCache.clear();     // apply recomputes row visibility
            markDirty();
            // If the anchor is now on a hidden row it moves to the table's first row, the one that
            // carries the filter buttons.
            if (baseRowHeight(selectedRow) == 0) {
                selectedRow = table.top();   // selection can't stay on a hidden row
                collapseRange();
                refreshEditor();
            }
            status = filterMenu.selected() == null
                    ? "Filter cleared" : "Filter applied";
        } catch (RuntimeException | LinkageError exception) {
            status = "Could not apply the filter: " + describe(exception);
        }
    }

    // Table button and Filter button act on the selected range; with a single
    // cell selected they act on the data region detected around it.
    private int[] selectionOrRegion() {
        // Returns {top, left, bottom, right} in the same order for both cases.
        if (hasMultiSelection()) {
            return new int[]{rangeTop(), rangeLeft(), rangeBottom(), rangeRight()};
        }
        return manager.detectRegion(sheetIndex, selectedRow, selectedColumn);
    }

    /**
     * A real table under the anchor is turned back into a range; otherwise a table is created from
     * the selection or the detected region. IllegalArgumentException messages are shown as they
     * are, and other errors get a prefix.
     */
    private void toggleTable() {
        if (manager == null) {
            return;
        }
        commitPendingEdit();
        filterMenu.close();
        try {
            TableInfo existing = manager.tableAt(sheetIndex, selectedRow, selectedColumn);
            if (existing != null && existing.isTable()) {
                manager.removeTable(sheetIndex, existing);
                status = existing.name() + " is a normal range again";
            } else {
                int[] region = selectionOrRegion();
                TableInfo created = manager.createTable(sheetIndex,
                        region[0], region[1], region[2], region[3],
                        "TableStyleMedium2");
                status = "Created " + created.name();
            }
            rowHeightCache.clear(); // filtered rows may appear or disappear
            markDirty();
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
        } catch (RuntimeException | LinkageError exception) {
            status = "Could not change the table: " + describe(exception);
        }
    }

    /**
     * A range with filter buttons under the anchor has its buttons toggled; otherwise a filter
     * range is added for the selection or the detected region.
     */
    private void toggleFilter() {
        if (manager == null) {
            return;
        }
        commitPendingEdit();
        filterMenu.close();
        try {
            TableInfo existing = manager.tableAt(sheetIndex, selectedRow, selectedColumn);
            if (existing != null) {
                manager.setFilterButtons(sheetIndex, existing, !existing.filterButtons());
                status = existing.filterButtons()
                        ? "Filter buttons hidden" : "Filter buttons shown";
            } else {
                int[] region = selectionOrRegion();
                manager.addFilterRange(sheetIndex, region[0], region[1], region[2], region[3]);
                status = "Filter buttons added";
            }
            rowHeightCache.clear();
            markDirty();
        } catch (IllegalArgumentException exception) {
            status = exception.getMessage();
        } catch (RuntimeException | LinkageError exception) {
            status = "Could not change the filter: " + describe(exception);
        }
    }

    /**
     * The zoom is loaded and clamped even when this file has no saved view. Saved coordinates are
     * clamped to the grid limits, and the tab strip starts so the current sheet is the last
     * visible tab; for example sheet 6 of 10 gives first tab 2.
     */
    private void restoreViewState() {
        zoomPercent = Math.max(50, Math.min(300, ViewStateStore.loadZoom(zoomPercent)));
        ViewStateStore.ViewState saved = ViewStateStore.load(workbookPath.getFileName().toString());
        if (saved == null || manager == null) {
            return;
        }

        if (saved.sheet() >= 0 && saved.sheet() < manager.getSheetCount()) {
            sheetIndex = saved.sheet();
        }
        selectedRow = Math.max(0, Math.min(1_048_575, saved.selectedRow()));
        selectedColumn = Math.max(0, Math.min(16_383, saved.selectedColumn()));
        firstVisibleRow = Math.max(0, Math.min(1_048_575, saved.firstRow()));
        firstVisibleColumn = Math.max(0, Math.min(16_383, saved.firstColumn()));
        collapseRange();
        int maxFirstTab = Math.max(0, manager.getSheetCount() - MAX_VISIBLE_TABS);
        firstVisibleTab = Math.max(0, Math.min(maxFirstTab, sheetIndex - MAX_VISIBLE_TABS + 1));
    }

    /**
     * Does nothing if the workbook never opened, so a failed open does not overwrite the stored
     * view with defaults.
     */
    private void saveViewState() {
        if (!opened) {
            return;
        }
        ViewStateStore.save(workbookPath.getFileName().toString(), zoomPercent,
                new ViewStateStore.ViewState(
                        sheetIndex, selectedRow, selectedColumn, firstVisibleRow, firstVisibleColumn));
    }

    /**
     * Saves the view before the gui scale goes back; it runs when this screen is replaced,
     * including by the file picker.
     */
    @Override
    public void removed() {
        saveViewState();
        restoreGuiScale();
        super.removed();
    }

    /**
     * Escape goes to the same path as the Back button, so with unsaved edits the first Escape only
     * shows the warning.
     */
    @Override
    public void onClose() {
        // Escape ends here too — same as "Back to files"
        requestExit();
    }

    /**
     * Maps its 0..1 value to 50..300% as 50 + round(value × 250); for example 125% is 0.3.
     */
    private class ZoomSlider extends AbstractSliderButton {
        ZoomSlider(int x, int y, int w, int h, int initialZoomPercent) {
            super(x, y, w, h, Component.literal("Zoom: " + initialZoomPercent + "%"),
                    (initialZoomPercent - 50) / 250.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Recomputes the label from the slider value on every change.
            int percent = 50 + (int) Math.round(value * 250.0);
            setMessage(Component.literal("Zoom: " + percent + "%"));
        }

        @Override
        protected void applyValue() {
            // Commits any edit first, then changes the zoom. Sizes are scaled from the caches on
            // every frame, so only the scroll needs checking.
            commitPendingEdit();
            SpreadsheetScreen.this.setFocused(this); // keep the rest of the drag
            zoomPercent = 50 + (int) Math.round(value * 250.0);
            scrollSelectionIntoView();
        }
    }

    /**
     * One undo step for one cell. Value edits carry -1 for both style ids; style edits carry empty
     * strings and restore only the style index.
     */
    private record CellEdit(int sheet,
                            int row,
                            int column,
                            String previousValue,
                            String newValue,
                            boolean chained,
                            // >= 0 marks a pure format edit (id before/after);
                            // undo/redo then restore the style instead of text
                            int previousStyle,
                            int newStyle) {

        /**
         * Shortcut for value edits; the -1 style ids make applyEdit write text instead of a style.
         */
        CellEdit(int sheet, int row, int column,
                 String previousValue, String newValue, boolean chained) {
            this(sheet, row, column, previousValue, newValue, chained, -1, -1);
        }
    }
}
