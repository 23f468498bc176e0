package com.example.excelcomputer;

import java.util.Set;

// A table in a sheet: where it sits, whether its header cells carry filter
// buttons, its style, and which columns are filtered.
public record TableInfo(String name, int top, int left, int bottom, int right, boolean filterButtons, String style,
        boolean bandedRows,
        Set<Integer> filteredColumns) {
    // A column filter: whether it actually hides rows, whether it is a
    // custom filter, and the exact values it keeps otherwise.
    public record FilterState(boolean active, boolean custom, Set<String> allowed) {
        /**
         * This is the default for an unfiltered column: inactive, not custom, and no allowed
         * values.
         */
        public static final FilterState NONE = new FilterState(false, false, Set.of());
    }

    public boolean isTable() {
        // An empty name marks a range that is not treated as a table.
        return !this.name.isEmpty();
    }

    public boolean contains(int row, int column) {
        // The bounds are inclusive on all four sides.
        return row >= this.top && row <= this.bottom && column >= this.left && column <= this.right;
    }

    // True when the given range overlaps this table.
    public boolean overlaps(int top, int left, int bottom, int right) {
        // The test is inclusive, so ranges sharing only one edge row or column count as
        // overlapping.
        return this.top <= bottom && this.bottom >= top && this.left <= right && this.right >= left;
    }
}
