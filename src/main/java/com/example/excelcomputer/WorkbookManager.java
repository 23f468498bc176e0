/*
 * Wraps either an Apache POI XSSF workbook or an in-memory list of CSV rows behind one cell-level
 * API. The constructor turns on CSV mode when no workbook is given, and most public methods check
 * that flag first and then either work only on the row lists or do nothing. Reads go through
 * getCellText, which shows the formatted and evaluated value, and getCellInput, which gives the
 * editor text; setCellValueDeferred parses typed text and may give a General cell an implied
 * number format, and recalculate must follow a batch of such edits. Format changes derive new
 * styles from a base style, and both decoded formats and derived styles are cached for reuse.
 * Table and filter state is cached per sheet as TableInfo lists, and every method that edits
 * tables or filters clears that sheet's entry; save writes a sibling ".tmp" file and then moves it
 * over the target.
 */
package com.example.excelcomputer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTAutoFilter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilterColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilters;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;

/**
 * Opens, reads, edits, styles, and saves one .xlsx workbook or .csv file.
 */
public class WorkbookManager implements AutoCloseable {
    /**
     * Optional sign, then digits with an optional dot and fraction or a fraction that starts with
     * the dot, then an optional exponent. It is used with matches(), so the whole string must fit:
     * "-1.5e3" and ".5" match, while "1,000" and "5%" do not. writeValue, NUMERIC_ASCENDING (after
     * stripping commas, "$" and "%") and parseTypedBody all use it.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    // Holds the Apache POI workbook and the evaluator used for formulas.
    private final Workbook workbook;
    /**
     * Turns cell values into the text the grid draws; getCellText and displayedDecimals share it
     * together with the evaluator.
     */
    private final DataFormatter formatter = new DataFormatter();
    /**
     * Null in CSV mode; the CSV branches of the read methods return before it is needed.
     */
    private final FormulaEvaluator evaluator;
    /**
     * True exactly when no workbook exists; because it is final, a manager never switches mode
     * after construction.
     */
    private final boolean csvMode;
    /**
     * Parsed CSV fields, one list per line. Rows may differ in length, and setCellValueDeferred
     * pads short rows with empty strings as needed.
     */
    private final List<List<String>> csvRows = new ArrayList<>();
    // Caches decoded cell formats and reuses identical derived styles instead
    // of creating duplicates.
    private final Map<Integer, CellFormat> formatCache = new HashMap<>();
    /**
     * Keys have the form "base|KIND:value:text" and map to a style index. The map starts empty for
     * each opened file, so an identical style saved in an earlier session is not found, and a new
     * one gets created.
     */
    private final Map<String, Integer> derivedStyles = new HashMap<>();

    /**
     * Private; only open builds managers, passing null for CSV files and a loaded workbook
     * otherwise.
     */
    private WorkbookManager(Workbook workbook) {
        this.workbook = workbook;
        this.evaluator = workbook == null ? null : workbook.getCreationHelper().createFormulaEvaluator();
        this.csvMode = workbook == null;
    }

    /**
     * The mode is chosen only by the file extension, compared case-insensitively; any name not
     * ending in ".csv" is read as an .xlsx package.
     */
    public static WorkbookManager open(Path file) throws IOException {
        String lowerName = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".csv")) {
            WorkbookManager manager = new WorkbookManager(null);
            try {
                // If parsing fails, the half-built manager is closed and the original exception is
                // rethrown unchanged.
                manager.csvRows.addAll(readCsv(file));
                return manager;
            } catch (IOException | RuntimeException exception) {
                manager.close();
                throw exception;
            }
        }

        // Runtime exceptions from POI on unreadable input, and LinkageErrors from classes that
        // fail to load, are both wrapped in IOException, so callers handle a single checked type.
        try (InputStream input = Files.newInputStream(file)) {
            return new WorkbookManager(new XSSFWorkbook(input));
        } catch (RuntimeException exception) {
            throw new IOException("The workbook is password-protected, damaged or not a valid .xlsx file (" + exception.getClass().getSimpleName() + ")", exception);
        } catch (LinkageError exception) {
            throw new IOException("A library the mod needs could not be loaded (" + exception.getClass().getSimpleName() + ")", exception);
        }
    }

    /** Minimal RFC 4180 parser: quoted fields, doubled quotes, and CR, LF or CRLF line ends. */
    private static List<List<String>> readCsv(Path file) throws IOException {
        // Each row list is freshly allocated, and fields keep their text exactly as written, with
        // no trimming.
        List<List<String>> rows = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // mark(1), read and reset form a one-character peek; the same idiom is used below for
            // doubled quotes and for CRLF.
            reader.mark(1);
            // An empty file reads -1 here, which is not a byte order mark, so the reset leaves the
            // stream at its end and the loop adds no rows.
            if (reader.read() != '\uFEFF') reader.reset(); // skip a byte order mark
            StringBuilder cell = new StringBuilder();
            List<String> row = new ArrayList<>();
            // While true, commas and line ends are ordinary characters of the field.
            boolean quoted = false;
            for (int value; (value = reader.read()) != -1; ) {
                char ch = (char) value;
                if (quoted) {
                    // A quote inside a quoted section peeks at the next character: a second quote
                    // appends one literal quote, so "a""b" gives a"b, and anything else ends the
                    // quoted section.
                    if (ch == '"') {
                        reader.mark(1);
                        int next = reader.read();
                        if (next == '"') {
                            cell.append('"');
                        } else {
                            quoted = false;
                            // The peeked character is pushed back so the loop handles it as an
                            // unquoted comma, line end or text; at end of input there is nothing
                            // to push back.
                            if (next != -1) reader.reset();
                        }
                    } else {
                        cell.append(ch);
                    }
                } else if (ch == '"') {
                    // A quote also opens quoting in the middle of a field; ab"c,d"e reads as the
                    // single field abc,de.
                    quoted = true;
                } else if (ch == ',') {
                    row.add(cell.toString());
                    cell.setLength(0);
                } else if (ch == '\n' || ch == '\r') {
                    // A line end closes both the field and the row, so a blank line becomes a row
                    // holding one empty string.
                    row.add(cell.toString());
                    cell.setLength(0);
                    rows.add(row);
                    row = new ArrayList<>();
                    // After a CR, a following LF is consumed so that CRLF counts as one line end,
                    // while a lone CR still ends a line.
                    if (ch == '\r') {
                        reader.mark(1);
                        int next = reader.read();
                        if (next != '\n' && next != -1) reader.reset();
                    }
                } else {
                    cell.append(ch);
                }
            }
            // Reaching end of input still inside quotes rejects the whole file rather than
            // returning a truncated field.
            if (quoted) throw new IOException("The CSV file contains an unclosed quoted field.");
            // This adds a last line that has no trailing line break. Input "a,b\n" leaves an empty
            // row and cell here, so no extra row appears, but "a," at the end adds ["a", ""].
            if (!row.isEmpty() || cell.length() > 0) {
                row.add(cell.toString());
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A CSV file is presented as a single sheet at index 0.
     */
    public int getSheetCount() { return csvMode ? 1 : workbook.getNumberOfSheets(); }

    public String getSheetName(int sheetIndex) {
        if (csvMode) {
            if (sheetIndex != 0) throw new IndexOutOfBoundsException("CSV files only have one sheet.");
            // A fixed display name, since a CSV file stores no sheet names.
            return "CSV Data";
        }
        return workbook.getSheetName(sheetIndex);
    }

    // ---- Cell formats --------------------------------------------------

    /** The current format of a cell's style; {@link CellFormat#DEFAULT} for missing cells. */
    public CellFormat getCellFormat(int sheetIndex, int row, int column) {
        // CSV cells carry no styling, so every CSV cell reports the default format.
        if (csvMode) return CellFormat.DEFAULT;
        Cell cell = findCell(sheetIndex, row, column);
        if (cell == null) return CellFormat.DEFAULT;
        try {
            // The style's format comes from the per-style cache, and buildFormat always stores
            // numeric as false there.
            CellFormat format = formatOfStyle(cell.getCellStyle().getIndex());
            // The numeric flag follows what the cell actually contains.
            CellType type = cell.getCellType();
            // A formula counts as numeric when its cached result is a number, so the flag follows
            // the last evaluated result.
            boolean numeric = type == CellType.NUMERIC
                    || (type == CellType.FORMULA && cell.getCachedFormulaResultType() == CellType.NUMERIC);
            // The cached instance is returned when the flag already matches; otherwise a copy with
            // the flag changed is returned, and the cache stays free of per-cell content.
            return numeric == format.numeric() ? format : format.withNumeric(numeric);
        } catch (RuntimeException ignored) {
            return CellFormat.DEFAULT;
        }
    }

    /**
     * Applies one format change to a cell; a decimals change is first turned
     * into a number-format change (see {@link #decimalChange}). Returns
     * {base style index, new style index}, or null when the cell already
     * looks that way.
     */
    public int[] applyFormat(int sheetIndex, int rowIndex, int columnIndex, CellFormat.Change change) {
        if (csvMode) return null;
        Cell cell = findCell(sheetIndex, rowIndex, columnIndex);
        // A missing cell is treated as having style 0, the workbook default. It is created only
        // further down, once a real change is known, so a no-op leaves the sheet untouched.
        int baseStyleIndex = cell == null ? 0 : cell.getCellStyle().getIndex();
        CellFormat.Change concrete = change.kind() == CellFormat.Kind.DECIMALS
                ? decimalChange(cell, baseStyleIndex, change.value()) : change;
        int newStyleIndex = deriveStyle(baseStyleIndex, concrete);
        // An equal index means deriveStyle found the cell already looking that way, so nothing is
        // written and the caller gets null.
        if (newStyleIndex == baseStyleIndex) return null;
        getOrCreateCell(sheetIndex, rowIndex, columnIndex).setCellStyle(workbook.getCellStyleAt(newStyleIndex));
        // The base index can later be passed to setCellStyleIndex to give the cell back its
        // earlier look.
        return new int[]{baseStyleIndex, newStyleIndex};
    }

    /** Applies a previously captured style index to a cell. */
    public void setCellStyleIndex(int sheetIndex, int rowIndex, int columnIndex, int styleIndex) {
        if (csvMode) return;
        // The index must name a style that exists in this workbook; the cell and its row are
        // created if missing.
        getOrCreateCell(sheetIndex, rowIndex, columnIndex).setCellStyle(workbook.getCellStyleAt(styleIndex));
    }

    /**
     * Unlike findCell, this creates the row and cell as needed, so callers get a writable cell.
     */
    private Cell getOrCreateCell(int sheetIndex, int rowIndex, int columnIndex) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        if (row == null) row = sheet.createRow(rowIndex);
        Cell cell = row.getCell(columnIndex);
        if (cell == null) cell = row.createCell(columnIndex);
        return cell;
    }

    /**
     * Decodes each style index at most once. The cast holds because open only ever builds an
     * XSSFWorkbook.
     */
    private CellFormat formatOfStyle(int styleIndex) {
        CellFormat format = formatCache.get(styleIndex);
        if (format == null) {
            format = buildFormat((XSSFCellStyle) workbook.getCellStyleAt(styleIndex));
            formatCache.put(styleIndex, format);
        }
        return format;
    }

    /**
     * Fill is read only for a solid pattern; any other pattern reports -1, the same value as no
     * fill.
     */
    private static CellFormat buildFormat(XSSFCellStyle style) {
        int fill = -1;
        if (style.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
            fill = rgbOf(style.getFillForegroundXSSFColor());
        }
        XSSFFont font = style.getFont();
        return new CellFormat(
                fill,
                rgbOf(font.getXSSFColor()),
                font.getBold(),
                font.getItalic(),
                font.getUnderline() != 0,
                Math.max(1, Math.round(font.getFontHeightInPoints())),
                alignmentCode(style.getAlignment()),
                style.getDataFormatString() == null ? "General" : style.getDataFormatString(),
                false
        );
    }

    /** 0xRRGGBB, or -1 for missing colors, system indexed colors or colors without RGB. */
    private static int rgbOf(XSSFColor color) {
        if (color == null || (color.isIndexed() && color.getIndexed() >= 64)) return -1;
        // The tinted RGB is preferred so theme colors with a tint report the shade that is
        // actually displayed; the plain RGB is the fallback.
        byte[] bytes = color.getRGBWithTint();
        if (bytes == null) bytes = color.getRGB();
        if (bytes == null || bytes.length < 3) return -1;
        int offset = bytes.length - 3; // ARGB arrays would otherwise read alpha as red
        // With three bytes 0x12, 0x34, 0x56 the result is 0x123456.
        return ((bytes[offset] & 0xFF) << 16) | ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset + 2] & 0xFF);
    }

    /**
     * Inverse of rgbOf for plain RGB: only the low 24 bits are used, and each byte cast keeps the
     * low eight bits of its shifted value.
     */
    private static XSSFColor color(int rgb) {
        return new XSSFColor(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, null);
    }

    /**
     * Codes: 0 general, 1 left, 2 center, 3 right. FILL, JUSTIFY and DISTRIBUTED map to 1, so
     * after a round trip through alignmentOf they come back as LEFT.
     */
    private static int alignmentCode(HorizontalAlignment alignment) {
        if (alignment == null) return 0;
        return switch (alignment) {
            case LEFT, FILL, JUSTIFY, DISTRIBUTED -> 1;
            case CENTER, CENTER_SELECTION -> 2;
            case RIGHT -> 3;
            default -> 0;
        };
    }

    /**
     * Any code outside 1 to 3 becomes GENERAL.
     */
    private static HorizontalAlignment alignmentOf(int code) {
        return switch (code) {
            case 1 -> HorizontalAlignment.LEFT;
            case 2 -> HorizontalAlignment.CENTER;
            case 3 -> HorizontalAlignment.RIGHT;
            default -> HorizontalAlignment.GENERAL;
        };
    }

    /** Whether the cell already has the target of a change (a no-op that must not
     *  spend a derived style). */
    private static boolean alreadyLooksLike(CellFormat format, CellFormat.Change change) {
        // Boolean kinds encode true as any nonzero value. Any kind without a case here, such as
        // RESET, is never treated as already applied.
        return switch (change.kind()) {
            case FILL -> format.fill() == change.value();
            case FONT_COLOR -> format.fontColor() == change.value();
            case BOLD -> format.bold() == (change.value() != 0);
            case ITALIC -> format.italic() == (change.value() != 0);
            case UNDERLINE -> format.underline() == (change.value() != 0);
            case FONT_SIZE -> format.fontPoints() == change.value();
            case ALIGN -> format.hAlign() == change.value();
            // The format text is compared exactly, so case differences count as a change.
            case NUMBER_FORMAT -> format.numberFormat().equals(change.text());
            default -> false;
        };
    }

    /** Resolves a ± decimals request into a number-format change. General
     *  formatting starts from the decimals the cell currently displays and
     *  becomes a literal "0" or "0.00..." format. */
    private CellFormat.Change decimalChange(Cell cell, int baseStyleIndex, int delta) {
        // The base style's current format code decides which path is taken.
        String format = formatOfStyle(baseStyleIndex).numberFormat();
        String newFormat;
        // General has no decimal placeholders, so the count starts from the displayed text. A cell
        // showing 3.14 with delta -1 gets 2 - 1 = 1 decimal, giving "0.0"; with delta +1 it gets
        // "0.000".
        if ("General".equalsIgnoreCase(format)) {
            int decimals = displayedDecimals(cell);
            int wanted = Math.max(0, decimals + delta);
            // wanted equals decimals only when the count is clamped at zero, for example a cell
            // showing 12 with delta -1; the format then stays General and deriveStyle sees no
            // change.
            newFormat = wanted == decimals ? "General"
                    : wanted == 0 ? "0" : "0." + "0".repeat(wanted);
        } else {
            // Every other format code has its decimal placeholders edited in place.
            newFormat = adjustDecimals(format, delta);
        }
        // The numeric value is unused for a format change; the new code travels in the text.
        return new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, newFormat);
    }

    /**
     * Counts the digits that follow the first dot of the formatted text: "12.50" gives 2 and
     * "1.2E+03" gives 1. A missing cell, text without a dot, or a formatting failure all give 0.
     */
    private int displayedDecimals(Cell cell) {
        if (cell == null) return 0;
        String text;
        try {
            text = formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException ignored) {
            return 0;
        }
        int dot = text.indexOf('.');
        if (dot < 0) return 0;
        int decimals = 0;
        for (int i = dot + 1; i < text.length() && Character.isDigit(text.charAt(i)); i++) decimals++;
        return decimals;
    }

    /** Adds or removes one decimal place in every section of an Excel format code. */
    private static String adjustDecimals(String format, int delta) {
        // The split limit of -1 keeps empty sections, so "0;;" still has three sections and the
        // join rebuilds the same separators. Only the sign of delta matters to adjustSection.
        String[] sections = format.split(";", -1);
        for (int i = 0; i < sections.length; i++) {
            sections[i] = adjustSection(sections[i], delta);
        }
        return String.join(";", sections);
    }

    /**
     * One pass finds the first dot and the last 0 or # placeholder, skipping quoted literals and
     * bracketed tokens and stopping at a scientific exponent.
     */
    private static String adjustSection(String section, int delta) {
        boolean quoted = false;
        boolean bracketed = false;
        int dot = -1;
        int lastDigit = -1;
        for (int i = 0; i < section.length(); i++) {
            char ch = section.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
                continue;
            }
            if (quoted) continue;
            if (ch == '[') { bracketed = true; continue; }
            if (ch == ']') { bracketed = false; continue; }
            if (bracketed) continue; // colors and conditions like [Red] and [>100]
            if ((ch == 'E' || ch == 'e') && i + 1 < section.length()
                    && (section.charAt(i + 1) == '+' || section.charAt(i + 1) == '-')) {
                break; // scientific format: the exponent part is left alone
            }
            if (ch == '.' && dot < 0) dot = i;
            else if (ch == '0' || ch == '#') lastDigit = i;
            else if ("ydhsYDHS".indexOf(ch) >= 0) return section; // date codes
        }
        if (lastDigit < 0) return section; // literal-only section such as a colored dash
        // Only zeros directly after the dot are counted, so "0.0#" counts 1 and "0.##" counts 0.
        int zeros = 0;
        if (dot >= 0) {
            while (dot + 1 + zeros < section.length() && section.charAt(dot + 1 + zeros) == '0') zeros++;
        }
        // Adding inserts a zero after the existing zeros: "#,##0.00" becomes "#,##0.000" and
        // "0.00E+00" becomes "0.000E+00". Without a dot, ".0" follows the last placeholder, so
        // "0%" becomes "0.0%".
        if (delta > 0) {
            if (dot >= 0) {
                int insert = dot + 1 + zeros;
                return section.substring(0, insert) + "0" + section.substring(insert);
            }
            return section.substring(0, lastDigit + 1) + ".0" + section.substring(lastDigit + 1);
        }
        // Removing with no zero after the dot leaves the section alone, for example "0.##".
        if (dot < 0 || zeros == 0) return section; // already zero decimals
        // One zero is dropped, and the dot goes with the last one: "0.00" becomes "0.0", and
        // "0.0%" becomes "0%".
        String lost = zeros > 1 ? "." + "0".repeat(zeros - 1) : "";
        return section.substring(0, dot) + lost + section.substring(dot + 1 + zeros);
    }

    /**
     * Finds or creates the style for {@code change} applied on top of
     * {@code baseStyleIndex}. Derived styles are cached by base style and
     * change, so repeating a change reuses the same style.
     */
    private int deriveStyle(int baseStyleIndex, CellFormat.Change change) {
        // Reset always goes back to style 0, the workbook default, without creating anything.
        if (change.kind() == CellFormat.Kind.RESET) return 0;
        CellFormat current = formatOfStyle(baseStyleIndex);
        // A no-op returns the base index, so applyFormat and setCellValueDeferred report no change
        // and no style is spent.
        if (alreadyLooksLike(current, change)) return baseStyleIndex;

        // The base index is part of the key, so the same change on two differently styled cells
        // yields two styles; for changes without text, the text part is "null".
        String key = baseStyleIndex + "|" + change.kind() + ":" + change.value() + ":" + change.text();
        Integer cached = derivedStyles.get(key);
        // A repeat of the same change on the same base reuses the earlier style, so repeated edits
        // do not grow the style table.
        if (cached != null) return cached;

        XSSFWorkbook xssf = (XSSFWorkbook) workbook;
        XSSFCellStyle base = xssf.getCellStyleAt(baseStyleIndex);
        // The new style starts as a full copy of the base, and then exactly one property is
        // changed.
        XSSFCellStyle style = xssf.createCellStyle();
        style.cloneStyleFrom(base);
        switch (change.kind()) {
            case FILL -> {
                // A negative fill value means no fill.
                if (change.value() < 0) {
                    style.setFillPattern(FillPatternType.NO_FILL);
                } else {
                    style.setFillForegroundColor(color(change.value()));
                    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
            }
            case ALIGN -> style.setAlignment(alignmentOf(change.value()));
            case NUMBER_FORMAT -> style.setDataFormat(xssf.createDataFormat().getFormat(change.text()));
            // Every remaining kind is a font property, and each such style gets a fresh font from
            // deriveFont.
            default -> style.setFont(deriveFont(base.getFont(), change));
        }
        int styleIndex = style.getIndex();
        derivedStyles.put(key, styleIndex);
        return styleIndex;
    }

    /** Font changes are made on a new copy of the base font, so the other
     *  properties (family, charset, strike-out) carry over. */
    private XSSFFont deriveFont(XSSFFont base, CellFormat.Change change) {
        // A new font is created on each call; deriveStyle's cache is what keeps repeated changes
        // from creating more fonts.
        XSSFFont font = ((XSSFWorkbook) workbook).createFont();
        font.setFontName(base.getFontName());
        font.setFontHeightInPoints(base.getFontHeightInPoints());
        font.setBold(base.getBold());
        font.setItalic(base.getItalic());
        font.setUnderline(base.getUnderline());
        font.setStrikeout(base.getStrikeout());
        font.setFamily(base.getFamily());
        font.setCharSet(base.getCharSet());
        XSSFColor baseColor = base.getXSSFColor();
        // For a color change the switch below sets the color, so the base color is not copied
        // first.
        if (change.kind() != CellFormat.Kind.FONT_COLOR && baseColor != null) {
            // Copying the color object keeps theme-relative colors theme-relative.
            font.setColor(baseColor);
        }
        switch (change.kind()) {
            case FONT_COLOR -> {
                // A negative value selects the automatic font color instead of an RGB value.
                if (change.value() < 0) font.setColor(IndexedColors.AUTOMATIC.getIndex());
                else font.setColor(color(change.value()));
            }
            case BOLD -> font.setBold(change.value() != 0);
            case ITALIC -> font.setItalic(change.value() != 0);
            case UNDERLINE -> font.setUnderline(change.value() != 0 ? (byte) 1 : (byte) 0);
            // The value is taken as whole points and narrowed to short.
            case FONT_SIZE -> font.setFontHeightInPoints((short) change.value());
            default -> { }
        }
        return font;
    }

    // ---- Tables --------------------------------------------------------

    /** Tables per sheet; a sheet whose table lookup fails is cached as having none. */
    private final Map<Integer, List<TableInfo>> tableCache = new HashMap<>();

    /**
     * A failed build is cached as an empty immutable list, so the lookup is not retried until a
     * table or filter edit removes the sheet's entry.
     */
    public List<TableInfo> getTables(int sheetIndex) {
        List<TableInfo> tables = tableCache.get(sheetIndex);
        if (tables == null) {
            try {
                tables = buildTables(sheetIndex);
            } catch (RuntimeException | LinkageError ignored) {
                tables = List.of();
            }
            tableCache.put(sheetIndex, tables);
        }
        return tables;
    }

    /** The table whose range contains the given cell, or {@code null}. */
    public TableInfo tableAt(int sheetIndex, int row, int column) {
        // Returns the first match in list order; tables come before the sheet-wide filter in that
        // list.
        for (TableInfo table : getTables(sheetIndex)) {
            if (table.contains(row, column)) return table;
        }
        return null;
    }

    /**
     * Reads each table's range, name, filter presence, style name and row stripe flag. A table
     * without style info reports stripes on.
     */
    private List<TableInfo> buildTables(int sheetIndex) {
        XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(sheetIndex);
        List<TableInfo> tables = new ArrayList<>();
        for (XSSFTable table : sheet.getTables()) {
            CellReference first = table.getStartCellReference();
            CellReference last = table.getEndCellReference();
            // Tables whose start or end reference cannot be read are skipped.
            if (first == null || last == null) continue;
            CTTable ct = table.getCTTable();
            CTAutoFilter autoFilter = ct.getAutoFilter();
            CTTableStyleInfo style = ct.getTableStyleInfo();
            tables.add(new TableInfo(
                    table.getName(),
                    first.getRow(), first.getCol(), last.getRow(), last.getCol(),
                    autoFilter != null,
                    style == null || style.getName() == null ? "" : style.getName(),
                    style == null || style.getShowRowStripes(),
                    filteredColumns(autoFilter)));
        }
        // A sheet-wide filter (no table) is a filterable region like any other.
        CTAutoFilter worksheetFilter = sheet.getCTWorksheet().getAutoFilter();
        if (worksheetFilter != null && worksheetFilter.getRef() != null) {
            // The stored reference is parsed as an A1 range such as "A1:D10".
            CellRangeAddress range = CellRangeAddress.valueOf(worksheetFilter.getRef());
            tables.add(new TableInfo("", range.getFirstRow(), range.getFirstColumn(),
                    range.getLastRow(), range.getLastColumn(), true, "", false,
                    filteredColumns(worksheetFilter)));
        }
        return tables;
    }

    /**
     * Column ids are offsets from the range's left column, so 0 is the first column; the set holds
     * every offset that has a filter entry.
     */
    private static Set<Integer> filteredColumns(CTAutoFilter autoFilter) {
        Set<Integer> result = new HashSet<>();
        if (autoFilter != null) {
            for (CTFilterColumn column : autoFilter.getFilterColumnList()) {
                result.add((int) column.getColId());
            }
        }
        return result;
    }

    /**
     * A table is found again by name, so null comes back when it no longer exists or has no
     * filter. A non-table entry always resolves to the sheet's own filter.
     */
    private CTAutoFilter autoFilterOf(int sheetIndex, TableInfo table) {
        XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(sheetIndex);
        if (table.isTable()) {
            for (XSSFTable candidate : sheet.getTables()) {
                if (table.name().equals(candidate.getName())) return candidate.getCTTable().getAutoFilter();
            }
            return null;
        }
        return sheet.getCTWorksheet().getAutoFilter();
    }

    /** What the stored filter of one column keeps visible; anything other than
     *  a plain list of values counts as custom. */
    public TableInfo.FilterState getFilterState(int sheetIndex, TableInfo table, int columnOffset) {
        // Only the first filter entry with the requested offset is read.
        CTAutoFilter autoFilter = autoFilterOf(sheetIndex, table);
        if (autoFilter == null) return TableInfo.FilterState.NONE;
        for (CTFilterColumn column : autoFilter.getFilterColumnList()) {
            if (column.getColId() != columnOffset) continue;
            // Custom, top-ten and other criteria have no filters element, and date groups are not
            // plain values; all of them are reported as custom with an empty set.
            if (!column.isSetFilters() || column.getFilters().sizeOfDateGroupItemArray() > 0) {
                return new TableInfo.FilterState(true, true, Set.of());
            }
            Set<String> allowed = new HashSet<>();
            for (CTFilter allowedValue : column.getFilters().getFilterList()) {
                allowed.add(allowedValue.getVal());
            }
            // The blank flag is stored as "", the same text getCellText returns for an empty cell,
            // so the comparison in applyRowVisibility matches blank rows.
            if (column.getFilters().getBlank()) allowed.add("");
            return new TableInfo.FilterState(true, false, allowed);
        }
        // No entry for this column means no filter on it.
        return TableInfo.FilterState.NONE;
    }

    /**
     * Order: numbers by value (after removing commas, "$" and "%"), then text case-insensitively,
     * then empty strings last. For example "b", "", "10", "$2", "A" sort to "$2", "10", "A", "b",
     * "".
     */
    private static final Comparator<String> NUMERIC_ASCENDING = (a, b) -> {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() ? (b.isEmpty() ? 0 : 1) : -1;
        boolean numberA = NUMBER_PATTERN.matcher(a.replace(",", "").replace("$", "").replace("%", "")).matches();
        boolean numberB = NUMBER_PATTERN.matcher(b.replace(",", "").replace("$", "").replace("%", "")).matches();
        if (numberA && numberB) return Double.compare(
                Double.parseDouble(a.replace(",", "").replace("$", "").replace("%", "")),
                Double.parseDouble(b.replace(",", "").replace("$", "").replace("%", "")));
        if (numberA != numberB) return numberA ? -1 : 1;
        return String.CASE_INSENSITIVE_ORDER.compare(a, b);
    };

    /**
     * 255 characters times 256 units, which is 65280 width units.
     */
    private static final int MAX_COLUMN_UNITS = 255 * 256; // Excel's ceiling

    /** Distinct values of one column, sorted with numbers first and blanks last. */
    public List<String> getDistinctValues(int sheetIndex, TableInfo table, int columnOffset, int limit) {
        // The set drops exact duplicate strings and keeps first-seen order until the sort.
        Set<String> values = new LinkedHashSet<>();
        int column = table.left() + columnOffset;
        // The header row at table.top() is skipped. Scanning stops once limit distinct values are
        // found, so later values in the column are not listed.
        for (int row = table.top() + 1; row <= table.bottom() && values.size() < limit; row++) {
            values.add(getCellText(sheetIndex, row, column));
        }
        List<String> result = new ArrayList<>(values);
        result.sort(NUMERIC_ASCENDING);
        return result;
    }

    /** Writes the choice: {@code null} removes the column's filter, otherwise
     *  keeps exactly the given values. */
    public void setColumnFilter(int sheetIndex, TableInfo table, int columnOffset, Set<String> allowed) {
        CTAutoFilter autoFilter = autoFilterOf(sheetIndex, table);
        if (autoFilter == null) throw new IllegalStateException("There are no filter buttons here");
        // Other columns with custom criteria stop the edit before anything changes, because
        // applyRowVisibility skips custom columns and would otherwise show rows those filters
        // hide.
        int columns = table.right() - table.left() + 1;
        for (int column = 0; column < columns; column++) {
            if (column != columnOffset && getFilterState(sheetIndex, table, column).custom()) {
                throw new IllegalStateException(
                        "Another column has a filter that can't be edited here. Use the Filter button to clear it.");
            }
        }
        // Backward iteration keeps the unvisited indexes valid while entries are removed, and it
        // removes every duplicate entry for this column.
        for (int i = autoFilter.sizeOfFilterColumnArray() - 1; i >= 0; i--) {
            if (autoFilter.getFilterColumnArray(i).getColId() == columnOffset) {
                autoFilter.removeFilterColumn(i);
            }
        }
        if (allowed != null) {
            // An empty allowed set writes a filter with no values and no blank flag, which hides
            // every data row.
            CTFilterColumn column = autoFilter.addNewFilterColumn();
            column.setColId(columnOffset);
            CTFilters filters = column.addNewFilters();
            // Blank cells are kept through the blank attribute rather than through a filter value.
            if (allowed.contains("")) filters.setBlank(true);
            List<String> concrete = new ArrayList<>(allowed);
            // Values are stored in the same order getDistinctValues shows them.
            concrete.sort(NUMERIC_ASCENDING);
            for (String value : concrete) {
                if (!value.isEmpty()) filters.addNewFilter().setVal(value);
            }
        }
        // The criteria above are only stored; the rows are hidden here to match them.
        applyRowVisibility(sheetIndex, table);
        // The cached filtered-column set of this sheet is now stale.
        tableCache.remove(sheetIndex);
    }

    /** Hides or shows every data row from the plain value criteria of its
     *  columns. Columns with custom filters are not evaluated. */
    private void applyRowVisibility(int sheetIndex, TableInfo table) {
        // Only columns with plain value lists take part; a row stays visible only if its text is
        // allowed in every one of them.
        Map<Integer, Set<String>> allowedByColumn = new HashMap<>();
        for (int column = 0; column <= table.right() - table.left(); column++) {
            TableInfo.FilterState state = getFilterState(sheetIndex, table, column);
            if (state.active() && !state.custom()) allowedByColumn.put(column, state.allowed());
        }
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        for (int row = table.top() + 1; row <= table.bottom(); row++) {
            boolean visible = true;
            for (Map.Entry<Integer, Set<String>> criterion : allowedByColumn.entrySet()) {
                String value = getCellText(sheetIndex, row, table.left() + criterion.getKey());
                if (!criterion.getValue().contains(value)) {
                    visible = false;
                    break;
                }
            }
            // A missing row that stays visible is not created, so filtering does not add empty
            // rows to the sheet.
            Row current = sheet.getRow(row);
            if (current == null) {
                if (visible) continue;
                // A missing row that must be hidden has to exist first. For example, with a
                // criterion of {"A"}, an absent row reads as "", fails, and is created hidden.
                current = sheet.createRow(row);
            }
            current.setZeroHeight(!visible);
        }
    }

    /**
     * Unhides the data rows of the range and leaves the header row alone; rows hidden for any
     * other reason inside the range are unhidden too.
     */
    private void showAllRows(int sheetIndex, TableInfo table) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        for (int row = table.top() + 1; row <= table.bottom(); row++) {
            Row current = sheet.getRow(row);
            if (current != null && current.getZeroHeight()) current.setZeroHeight(false);
        }
    }

    /** Turns a table's filter buttons on or off; a plain filter range is removed instead. */
    public void setFilterButtons(int sheetIndex, TableInfo table, boolean on) {
        // A plain sheet filter has no buttons to switch, so it is removed whatever on says.
        if (!table.isTable()) {
            removeFilterRange(sheetIndex, table);
            return;
        }
        XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(sheetIndex);
        for (XSSFTable existing : sheet.getTables()) {
            if (!table.name().equals(existing.getName())) continue;
            CTTable ct = existing.getCTTable();
            if (on) {
                // The new filter covers the whole table, header included, matching what
                // createTable writes.
                if (ct.getAutoFilter() == null) {
                    ct.addNewAutoFilter().setRef(
                            new CellRangeAddress(table.top(), table.bottom(), table.left(), table.right()).formatAsString());
                }
            } else if (ct.getAutoFilter() != null) {
                // Dropping the filter also drops its criteria, so the rows they hid are shown
                // again.
                ct.unsetAutoFilter();
                showAllRows(sheetIndex, table);
            }
        }
        tableCache.remove(sheetIndex);
    }

    /** A sheet filter range over a plain selection. */
    public void addFilterRange(int sheetIndex, int top, int left, int bottom, int right) {
        // A single cell is refused, whether or not it has content.
        if (bottom == top && left == right) throw new IllegalArgumentException("Select the cells to filter first");
        // The first row is the header, the rest is the filterable data; the range
        // always covers at least one data row. An older sheet filter goes first.
        for (TableInfo existing : getTables(sheetIndex)) {
            // A sheet has one worksheet filter, and removing the old one also unhides the rows it
            // hid.
            if (!existing.isTable()) removeFilterRange(sheetIndex, existing);
        }
        ((XSSFSheet) workbook.getSheetAt(sheetIndex)).setAutoFilter(
                new CellRangeAddress(top, Math.max(top + 1, bottom), left, right));
        tableCache.remove(sheetIndex);
    }

    /**
     * Clears the sheet-level filter, not the table passed in; that table's range only limits which
     * rows get unhidden.
     */
    public void removeFilterRange(int sheetIndex, TableInfo table) {
        XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(sheetIndex);
        if (sheet.getCTWorksheet().getAutoFilter() != null) sheet.getCTWorksheet().unsetAutoFilter();
        showAllRows(sheetIndex, table);
        tableCache.remove(sheetIndex);
    }

    /** Whether a cell holds anything (the "empty" that ends a detected region). */
    private boolean hasContent(Sheet sheet, int row, int column) {
        // Negative coordinates count as empty, so callers can probe left - 1 and top - 1 without
        // bounds checks. A string cell holding "" is empty, while any formula cell counts as
        // content.
        if (row < 0 || column < 0) return false;
        Row r = sheet.getRow(row);
        Cell cell = r == null ? null : r.getCell(column);
        return cell != null && cell.getCellType() != CellType.BLANK
                && (cell.getCellType() != CellType.STRING || !cell.getStringCellValue().isEmpty());
    }

    private boolean rowHasContent(Sheet sheet, int row, int left, int right) {
        // The left bound is clamped at 0; right has no upper clamp.
        for (int c = Math.max(0, left); c <= right; c++) {
            if (hasContent(sheet, row, c)) return true;
        }
        return false;
    }

    private boolean columnHasContent(Sheet sheet, int column, int top, int bottom) {
        for (int r = Math.max(0, top); r <= bottom; r++) {
            if (hasContent(sheet, r, column)) return true;
        }
        return false;
    }

    /** The anchor cell's contiguous data region as {top, left, bottom, right}, the
     *  "current region". It grows while the row or column just outside it
     *  (including the diagonal neighbours) has content. */
    public int[] detectRegion(int sheetIndex, int row, int column) {
        // Each pass tries to grow all four sides by one step, and passes repeat until none grows,
        // capped at 5000 so a large filled block still ends. Anchor row 1, column 1 with data in
        // rows 0 to 2 and columns 0 to 2 grows to {0, 0, 2, 2} on the first pass and stops on the
        // second.
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        int top = row, bottom = row, left = column, right = column;
        boolean grew = true;
        for (int guard = 0; grew && guard < 5000; guard++) {
            grew = false;
            if (top > 0 && rowHasContent(sheet, top - 1, left - 1, right + 1)) { top--; grew = true; }
            if (rowHasContent(sheet, bottom + 1, left - 1, right + 1)) { bottom++; grew = true; }
            if (left > 0 && columnHasContent(sheet, left - 1, top - 1, bottom + 1)) { left--; grew = true; }
            if (columnHasContent(sheet, right + 1, top - 1, bottom + 1)) { right++; grew = true; }
        }
        return new int[]{top, left, bottom, right};
    }

    /**
     * Creates a real Excel table from the selected rectangle whose first row
     * becomes the header. Blank or duplicate header cells get generated names.
     * Returns the new table.
     */
    public TableInfo createTable(int sheetIndex, int top, int left, int bottom, int right, String styleName) {
        // A single empty cell is refused.
        if (!hasContent(workbook.getSheetAt(sheetIndex), top, left) && top == bottom && left == right) {
            // A single cell that has content is still accepted and grows to a header plus one row
            // below.
            throw new IllegalArgumentException("Select the cells for the table first");
        }
        XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(sheetIndex);
        // Raised before the overlap check, so the extra row counts toward overlaps.
        bottom = Math.max(bottom, top + 1); // a header above at least one row
        // An overlapping table is refused; an overlapping plain sheet filter is removed.
        for (TableInfo existing : getTables(sheetIndex)) {
            // An overlapping real table is refused, but an overlapping sheet filter is removed and
            // its rows are shown again.
            if (!existing.overlaps(top, left, bottom, right)) continue;
            if (existing.isTable()) {
                throw new IllegalArgumentException("That overlaps the table " + existing.name());
            }
            removeFilterRange(sheetIndex, existing);
        }
        List<String> headers = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (int column = left; column <= right; column++) {
            // Headers are read as displayed text and trimmed.
            String header = getCellText(sheetIndex, top, column).trim();
            // Blank headers become "Column" plus their 1-based position in the selection.
            if (header.isEmpty()) header = "Column" + (column - left + 1);
            String candidate = header;
            int suffix = 2;
            while (!used.add(candidate.toLowerCase(Locale.ROOT))) candidate = header + suffix++;
            headers.add(candidate);
            // The header cells are rewritten as text with the final names, so the sheet matches
            // the table's column names, even where a header was numeric.
            getOrCreateCell(sheetIndex, top, column).setCellValue(candidate);
        }

        // Table names are collected from every sheet, not only this one.
        Set<String> takenNames = new HashSet<>();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            for (XSSFTable existing : ((XSSFSheet) workbook.getSheetAt(i)).getTables()) {
                takenNames.add(existing.getName());
            }
        }
        int counter = 1;
        while (takenNames.contains("Table" + counter)) counter++;
        String name = "Table" + counter;
        String reference = new CellRangeAddress(top, bottom, left, right).formatAsString();

        // The table, its columns and its filter are built by hand.
        XSSFTable table = sheet.createTable(null);
        table.setName(name);
        table.setDisplayName(name);
        CTTable ct = table.getCTTable();
        ct.setRef(reference);
        ct.setTotalsRowShown(false);
        CTTableStyleInfo styleInfo = ct.getTableStyleInfo();
        if (styleInfo == null) styleInfo = ct.addNewTableStyleInfo();
        styleInfo.setName(styleName);
        styleInfo.setShowRowStripes(true);
        styleInfo.setShowColumnStripes(false);
        styleInfo.setShowFirstColumn(false);
        styleInfo.setShowLastColumn(false);
        CTTableColumns columns = ct.getTableColumns();
        if (columns == null) columns = ct.addNewTableColumns();
        // Any column entries already present are removed, so ids run 1, 2, 3 in header order.
        while (columns.sizeOfTableColumnArray() > 0) {
            columns.removeTableColumn(columns.sizeOfTableColumnArray() - 1);
        }
        for (int i = 0; i < headers.size(); i++) {
            CTTableColumn column = columns.addNewTableColumn();
            column.setId(i + 1);
            column.setName(headers.get(i));
        }
        // The count attribute is kept equal to the number of column entries.
        columns.setCount(headers.size());
        CTAutoFilter filter = ct.getAutoFilter();
        if (filter == null) filter = ct.addNewAutoFilter();
        filter.setRef(reference);
        tableCache.remove(sheetIndex);
        // The table is read back through a rebuilt cache, so the result has the same form as any
        // getTables entry.
        return tableAt(sheetIndex, top, left);
    }

    public void removeTable(int sheetIndex, TableInfo table) {
        XSSFSheet sheet = (XSSFSheet) workbook.getSheetAt(sheetIndex);
        // The loop walks a copy because removeTable changes the sheet's own list.
        for (XSSFTable existing : new ArrayList<>(sheet.getTables())) {
            if (table.name().equals(existing.getName())) {
                sheet.removeTable(existing);
                break;
            }
        }
        // Rows the removed table's filter hid are shown again; the cell contents stay on the
        // sheet.
        showAllRows(sheetIndex, table);
        tableCache.remove(sheetIndex);
    }

    // ---- Column widths and row heights, in pixels ----------------------

    public int getColumnWidthPixels(int sheetIndex, int columnIndex) {
        // CSV columns have a fixed width; 64 is the fallback when POI cannot report one.
        if (csvMode) return 70;
        try {
            // Widths are rounded, with a minimum of one pixel.
            return Math.max(1, Math.round(workbook.getSheetAt(sheetIndex).getColumnWidthInPixels(columnIndex)));
        } catch (RuntimeException ignored) {
            return 64;
        }
    }

    /** 0 for hidden rows. */
    public int getRowHeightPixels(int sheetIndex, int rowIndex) {
        if (csvMode) return 20;
        try {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            Row row = sheet.getRow(rowIndex);
            // Zero is returned only for rows marked zero height; rows that were never created use
            // the sheet's default height.
            if (row != null && row.getZeroHeight()) return 0;
            float points = row != null ? row.getHeightInPoints() : sheet.getDefaultRowHeightInPoints();
            // For example, 15 points gives 20 pixels.
            return Math.max(1, Math.round(points * 4f / 3f)); // point -> pixel at 96 DPI
        } catch (RuntimeException ignored) {
            return 20;
        }
    }

    public void setColumnWidthPixels(int sheetIndex, int columnIndex, int pixels) {
        if (csvMode) return;
        // For example, 70 pixels gives round(70 × 256 / 7) = 2560 units; the result is clamped to
        // 0 through 65280.
        int units = (int) Math.round(pixels * 256.0 / 7.0); // width units are 1/256 of a 7-pixel character
        workbook.getSheetAt(sheetIndex).setColumnWidth(columnIndex, Math.max(0, Math.min(MAX_COLUMN_UNITS, units)));
    }

    public void setRowHeightPixels(int sheetIndex, int rowIndex, int pixels) {
        if (csvMode) return;
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        if (row == null) row = sheet.createRow(rowIndex);
        // For example, 20 pixels gives 15 points; a missing row is created to carry the height.
        row.setHeightInPoints(pixels * 0.75f); // pixel -> point at 96 DPI
    }

    /**
     * Never creates anything; returns null when the row or cell is absent.
     */
    private Cell findCell(int sheetIndex, int rowIndex, int columnIndex) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        if (row == null) return null;
        return row.getCell(columnIndex);
    }

    /** What the cell editor shows: formula text starts with '=', values are raw. */
    public String getCellInput(int sheetIndex, int rowIndex, int columnIndex) {
        // CSV fields are returned exactly as stored.
        if (csvMode) return getCsvCell(sheetIndex, rowIndex, columnIndex);
        Cell cell = findCell(sheetIndex, rowIndex, columnIndex);
        if (cell == null) return "";

        try {
            return switch (cell.getCellType()) {
                // The '=' is added back so that writing this text again through writeValue keeps
                // it a formula.
                case FORMULA -> "=" + cell.getCellFormula();
                case STRING -> cell.getStringCellValue();
                case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                case BLANK -> "";
                // Numbers are shown in plain notation; dates keep their displayed text.
                case NUMERIC -> {
                    if (DateUtil.isCellDateFormatted(cell)) yield getCellText(sheetIndex, rowIndex, columnIndex);
                    // valueOf uses the shortest decimal form of the double, so 0.1 shows as "0.1".
                    // toPlainString avoids exponents, so 1.0E10 shows as "10000000000".
                    BigDecimal number = BigDecimal.valueOf(cell.getNumericCellValue());
                    // A percentage is stored as a fraction ("77%" is 0.77), so it is
                    // shown times 100 with the percent sign.
                    if (cell.getCellStyle().getDataFormatString().contains("%")) {
                        // For example, 0.77 with a percent format shows as "77%", which writeValue
                        // parses back to 0.77.
                        yield number.movePointRight(2).stripTrailingZeros().toPlainString() + "%";
                    }
                    yield number.stripTrailingZeros().toPlainString();
                }
                // Error cells and any other types use the grid text.
                default -> getCellText(sheetIndex, rowIndex, columnIndex);
            };
        } catch (RuntimeException ignored) {
            // Any failure while reading falls back to the grid text, which has its own error
            // handling.
            return getCellText(sheetIndex, rowIndex, columnIndex);
        }
    }

    /**
     * Out-of-range positions, including cells past the end of a short row, read as "".
     */
    private String getCsvCell(int sheetIndex, int rowIndex, int columnIndex) {
        if (sheetIndex != 0 || rowIndex < 0 || columnIndex < 0
                || rowIndex >= csvRows.size() || columnIndex >= csvRows.get(rowIndex).size()) return "";
        return csvRows.get(rowIndex).get(columnIndex);
    }

    /** What the grid draws: formulas are evaluated. Errors show as "#ERROR!". */
    public String getCellText(int sheetIndex, int rowIndex, int columnIndex) {
        if (csvMode) return getCsvCell(sheetIndex, rowIndex, columnIndex);
        Cell cell = findCell(sheetIndex, rowIndex, columnIndex);
        if (cell == null) return "";

        try {
            // Formulas are evaluated at read time through the shared evaluator.
            return formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException ignored) {
            return "#ERROR!";
        }
    }

    /**
     * Sets one cell without recalculating the formulas.
     * Call {@link #recalculate} after the last change of a batch.
     * Returns {base style, new style} when the typed value gave a General cell
     * a number format, otherwise null.
     */
    public int[] setCellValueDeferred(int sheetIndex, int rowIndex, int columnIndex, String value) {
        // CSV values are stored exactly as typed, with no parsing or trimming; rows and fields are
        // padded with empty entries up to the target position.
        if (csvMode) {
            if (sheetIndex != 0 || rowIndex < 0 || columnIndex < 0) throw new IndexOutOfBoundsException("Invalid CSV cell position.");
            while (csvRows.size() <= rowIndex) csvRows.add(new ArrayList<>());
            List<String> row = csvRows.get(rowIndex);
            while (row.size() <= columnIndex) row.add("");
            row.set(columnIndex, value);
            return null;
        }
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Row row = sheet.getRow(rowIndex);
        if (row == null) row = sheet.createRow(rowIndex);
        Cell cell = row.getCell(columnIndex);
        if (cell == null) cell = row.createCell(columnIndex);
        // Only cells with the General format take the format the entry implies.
        String impliedFormat = writeValue(cell, value);              // null = no implied format
        if (impliedFormat == null) return null;
        int base = cell.getCellStyle().getIndex();
        // A cell that already has a number format keeps it. For example, "5%" typed into a "0.00"
        // cell is stored as 0.05 and shown with that format.
        if (!"General".equalsIgnoreCase(formatOfStyle(base).numberFormat())) return null;
        // Goes through the shared derived-style cache, so every General cell receiving the same
        // implied format reuses one style.
        int target = deriveStyle(base, new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, impliedFormat));
        if (target == base) return null;
        cell.setCellStyle(workbook.getCellStyleAt(target));
        return new int[]{base, target};
    }

    /**
     * Clears all cached results and then evaluates every formula cell on every sheet, storing
     * fresh cached values that later reads and saves use.
     */
    public void recalculate() {
        try {
            evaluator.clearAllCachedResultValues();
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        if (cell.getCellType() != CellType.FORMULA) continue;
                        try {
                            evaluator.evaluateFormulaCell(cell);
                        } catch (RuntimeException ignored) {
                            // Keep the previous cached value if one formula is not understood.
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // A CSV file has no formulas to evaluate.
        }
    }

    /**
     * Writes one typed cell string: formulas, booleans, plain numbers,
     * percentages, currency amounts, numbers with thousands separators,
     * accounting-style negatives, dates and times; anything else is text.
     *
     * @param cell  cell to write
     * @param value text typed by the user
     * @return the number format the entry implies, otherwise {@code null}
     */
    private static String writeValue(Cell cell, String value) {
        String trimmed = value.trim();
        // A lone "=" is not a formula; it fails the later tests and is stored as text.
        if (trimmed.startsWith("=") && trimmed.length() > 1) {
            cell.setCellFormula(trimmed.substring(1));
            return null;
        }
        // Non-formula values start from a blank cell, so a previous formula or value does not
        // survive.
        cell.setBlank();  // clears the previous value
        if (trimmed.isEmpty()) return null;
        // Booleans are recognized in any letter case and stored as real booleans.
        if (trimmed.equalsIgnoreCase("TRUE") || trimmed.equalsIgnoreCase("FALSE")) {
            cell.setCellValue(trimmed.toUpperCase(Locale.ROOT).equals("TRUE"));
            return null;
        }

        // Formatted numbers, dates and times are tried before plain numbers.
        TypedNumber typed = parseTyped(trimmed);
        if (typed != null) {
            cell.setCellValue(typed.value());
            return typed.format();
        }
        // Plain numbers, including exponents such as "1e3", are stored with no implied format.
        if (NUMBER_PATTERN.matcher(trimmed).matches()) cell.setCellValue(Double.parseDouble(trimmed));
        else cell.setCellValue(value); // intentional spaces of a textual entry remain untouched
        return null;
    }

    /** A numeric entry read as its mathematical value plus a number format that
     *  displays the same spelling. */
    private record TypedNumber(double value, String format) { }

    /**
     * Percent: a number, optional spaces, then "%"; "12.5 %" matches.
     */
    private static final Pattern PERCENT = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+))\\s*%");
    /**
     * Currency: a sign before or after "$", digits either ungrouped or in comma groups of three,
     * and an optional fraction; "-$1,234.5" and "$-5" match.
     */
    private static final Pattern CURRENCY = Pattern.compile("([-+]?)\\$\\s*([-+]?)(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?");
    /**
     * Needs at least one comma group: "1,234" matches, but "1234" is left to the plain number
     * test.
     */
    private static final Pattern THOUSANDS = Pattern.compile("([-+]?)(\\d{1,3}(?:,\\d{3})+)(\\.\\d+)?");
    /**
     * Month, day, then a two- or four-digit year.
     */
    private static final Pattern US_DATE = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4}|\\d{2})");
    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    /**
     * Hours and minutes, optional seconds, and an optional AM or PM in any case.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AaPp][Mm])?");

    /** A parenthesized number is the accounting convention of a negative. */
    private static TypedNumber parseTyped(String text) {
        // A length above 2 excludes "()". Only the value is negated, and the inner format is kept:
        // "($5)" gives -5 with the dollar format, and "(12)" gives -12 with none.
        if (text.length() > 2 && text.startsWith("(") && text.endsWith(")")) {
            TypedNumber inner = parseTypedBody(text.substring(1, text.length() - 1).trim(), true);
            return inner == null ? null : new TypedNumber(-inner.value(), inner.format());
        }
        return parseTypedBody(text, false);
    }

    /**
     * Patterns are tried in a fixed order: percent, currency, thousands, US date, ISO date, time,
     * and finally a plain number inside parentheses.
     */
    private static TypedNumber parseTypedBody(String text, boolean parenthesized) {
        Matcher matcher = PERCENT.matcher(text);
        if (matcher.matches()) {
            // For example, "50%" stores 0.5 with "0%".
            double value = Double.parseDouble(matcher.group(1)) / 100;
            // Two decimals only when the percentage was typed with a decimal point.
            return new TypedNumber(value, matcher.group(1).contains(".") ? "0.00%" : "0%");
        }
        matcher = CURRENCY.matcher(text);
        if (matcher.matches()) {
            // Group separators are removed before parsing: "1,234.5" becomes 1234.5.
            double value = Double.parseDouble(matcher.group(3).replace(",", "")
                    + (matcher.group(4) == null ? "" : matcher.group(4)));
            // A minus sign on either side of "$" makes the amount negative.
            if ("-".equals(matcher.group(1)) || "-".equals(matcher.group(2))) value = -value;
            // "$" is a literal instead of the locale-dependent currency symbol,
            // so the amount reads the same everywhere.
            return new TypedNumber(value, matcher.group(4) == null ? "\"$\"#,##0" : "\"$\"#,##0.00");
        }
        matcher = THOUSANDS.matcher(text);
        if (matcher.matches()) {
            double value = Double.parseDouble(matcher.group(2).replace(",", "")
                    + (matcher.group(3) == null ? "" : matcher.group(3)));
            if ("-".equals(matcher.group(1))) value = -value;
            return new TypedNumber(value, matcher.group(3) == null ? "#,##0" : "#,##0.00");
        }
        matcher = US_DATE.matcher(text);
        if (matcher.matches()) {
            int year = Integer.parseInt(matcher.group(3));
            // Two-digit years 00 to 29 fall in the 2000s and 30 to 99 in the 1900s: "3/4/25" is
            // March 4, 2025, and "1/2/85" falls in 1985.
            if (matcher.group(3).length() == 2) year += year < 30 ? 2000 : 1900;
            return date(year, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        }
        matcher = ISO_DATE.matcher(text);
        if (matcher.matches()) {
            return date(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)));
        }
        matcher = TIME.matcher(text);
        if (matcher.matches()) {
            int hour = Integer.parseInt(matcher.group(1));
            int minute = Integer.parseInt(matcher.group(2));
            int second = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
            String meridiem = matcher.group(4);
            if (meridiem != null) {
                // With AM or PM the hour must be 1 to 12: 12 AM becomes 0, 12 PM stays 12, and 1
                // PM becomes 13.
                if (hour < 1 || hour > 12) return null;
                boolean pm = meridiem.equalsIgnoreCase("pm");
                if (pm && hour < 12) hour += 12;
                else if (!pm && hour == 12) hour = 0;
            } else if (hour > 23) return null;
            if (minute > 59 || second > 59) return null;
            // Seconds appear in the format only when they were typed.
            String format = (matcher.group(3) == null ? "h:mm" : "h:mm:ss")
                    + (meridiem == null ? "" : " AM/PM");
            // Times are stored as a fraction of a day: "6:30 PM" gives 66600 / 86400, about
            // 0.7708.
            return new TypedNumber((hour * 3600 + minute * 60 + second) / 86_400.0, format);
        }
        // Plain numbers count here only inside parentheses; outside them, writeValue's own plain
        // number test handles them.
        if (parenthesized && NUMBER_PATTERN.matcher(text).matches()) {
            return new TypedNumber(Double.parseDouble(text), null);
        }
        return null;
    }

    /** Impossible dates give null instead of throwing. */
    private static TypedNumber date(int year, int month, int day) {
        // LocalDate.of rejects impossible dates such as 2/30/2024; the null return lets the entry
        // fall through and be stored as text. US and ISO input both display as "m/d/yyyy".
        try {
            return new TypedNumber(DateUtil.getExcelDate(LocalDate.of(year, month, day)), "m/d/yyyy");
        } catch (DateTimeException ignored) {
            return null;
        }
    }

    /** Writes to a temporary file first, then replaces the file, atomically where supported. */
    public void save(Path outputFile) throws IOException {
        // CSV data is written by saveCsv with the same temporary-file pattern.
        if (csvMode) {
            saveCsv(outputFile);
            return;
        }
        // The temporary file sits in the same directory under the target's name plus ".tmp".
        Path temporaryFile = outputFile.resolveSibling(outputFile.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporaryFile)) {
            workbook.write(output);
        } catch (IOException | RuntimeException exception) {
            // A failed write deletes the partial temporary file, and the existing target is not
            // touched.
            Files.deleteIfExists(temporaryFile);
            throw exception;
        } catch (LinkageError exception) {
            Files.deleteIfExists(temporaryFile);
            throw new IOException("A library the mod needs could not be loaded (" + exception.getClass().getSimpleName() + ")", exception);
        }

        try {
            // The atomic move is tried first; where it is not supported, a plain replacing move is
            // used.
            Files.move(temporaryFile, outputFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporaryFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void saveCsv(Path outputFile) throws IOException {
        Path temporaryFile = outputFile.resolveSibling(outputFile.getFileName() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(temporaryFile, StandardCharsets.UTF_8)) {
            for (int row = 0; row < csvRows.size(); row++) {
                List<String> cells = csvRows.get(row);
                for (int column = 0; column < cells.size(); column++) {
                    if (column > 0) writer.write(',');
                    String cell = cells.get(column);
                    // Only fields containing a comma, quote, CR or LF are quoted, and quotes
                    // inside are doubled, which readCsv undoes.
                    boolean quote = cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r");
                    if (quote) {
                        writer.write('"');
                        writer.write(cell.replace("\"", "\"\""));
                        writer.write('"');
                    } else {
                        writer.write(cell);
                    }
                }
                // Rows are separated by CRLF, with no line break after the last row.
                if (row < csvRows.size() - 1) writer.write("\r\n");
            }
        } catch (IOException | RuntimeException exception) {
            Files.deleteIfExists(temporaryFile);
            throw exception;
        }
        try {
            Files.move(temporaryFile, outputFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporaryFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            Files.deleteIfExists(temporaryFile);
            throw exception;
        }
    }

    @Override
    public void close() throws IOException {
        // A CSV manager holds no workbook, so closing it releases nothing.
        if (workbook != null) workbook.close();
    }
}
