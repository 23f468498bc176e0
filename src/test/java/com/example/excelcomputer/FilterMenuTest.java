/*
 * Tests FilterMenu on its own, without the host: each menu opens with the values a, b and c, and
 * clicks land at the fixed positions in the comment below.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

// The filter menu's choices: its rows, Select All, Clear, OK and Cancel.
class FilterMenuTest {
    // Opened at (10, 10): Select All at y 16, values from y 36, buttons at y 202.
    private static FilterMenu menu(Set<String> allowed) {
        FilterMenu menu = new FilterMenu();
        // Opened at (10, 10) inside a 400 by 400 area, with the given set as the values checked at
        // the start.
        menu.open(10, 10, 400, 400, null, 0, List.of("a", "b", "c"), allowed);
        return menu;
    }

    @Test
    void okKeepsTheCheckedValuesAndRefusesAnEmptyChoice() {
        FilterMenu menu = menu(Set.of("a"));
        // y 57 falls in the second value row, so b is checked. The click returns NONE because the
        // menu stays open, and OK then applies {a, b}.
        assertEquals(FilterMenu.Result.NONE, menu.click(30, 36 + 16 + 5));
        assertEquals(FilterMenu.Result.APPLY, menu.click(100, 210));
        assertEquals(Set.of("a", "b"), menu.selected());

        menu.click(30, 20);
        // A null selection means every value is allowed, so there is no filter on the column.
        assertNull(menu.selected(), "Select All checks everything");
        menu.click(30, 20);
        // A second Select All unchecks everything, and OK refuses that choice by returning NONE.
        assertEquals(FilterMenu.Result.NONE, menu.click(100, 210), "OK with nothing checked");
    }

    @Test
    void clearShowsEverythingAndCancelOrAClickOutsideChangeNothing() {
        FilterMenu menu = menu(Set.of("b"));
        assertEquals(FilterMenu.Result.CANCEL, menu.click(160, 210));
        assertEquals(FilterMenu.Result.CANCEL, menu.click(300, 300));
        assertEquals(Set.of("b"), menu.selected());
        // Clear, on the left of the button row, applies at once and removes the filter.
        assertEquals(FilterMenu.Result.APPLY, menu.click(40, 210));
        assertNull(menu.selected());
    }
}
