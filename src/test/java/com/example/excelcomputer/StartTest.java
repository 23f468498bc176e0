/*
 * Tests startup: registration of the block and items, an entry point that runs without client
 * classes, both ways of opening the list, and the list's contents, order, scrolling and
 * empty-folder message. Each test except the class-loader one builds an ExampleHost on the
 * temporary game directory and checks the screen it shows or the text drawn.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.example.excelcomputer.block.ExcelComputerBlock;
import com.example.excelcomputer.item.ExcelOnAStickItem;

import host.ExampleHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;

// J1 to J4: the mod loaded, the stick and the block open the list, the list opens workbooks.
class StartTest extends HostHarness {
    @Test
    void entryPointRegistersBlockAndItems() throws Exception {
        host = new ExampleHost(game, false);
        assertInstanceOf(ExcelComputerBlock.class,
                BuiltInRegistries.BLOCK.get(ResourceLocation.parse("excelcomputer:excel_computer")));
        BlockItem blockItem = (BlockItem) BuiltInRegistries.ITEM.get(ResourceLocation.parse("excelcomputer:excel_computer"));
        assertInstanceOf(ExcelComputerBlock.class, blockItem.getBlock());
        assertInstanceOf(ExcelOnAStickItem.class,
                BuiltInRegistries.ITEM.get(ResourceLocation.parse("excelcomputer:excel_on_a_stick")));
    }

    // A dedicated server has no client classes; the mod starts there all the same.
    @Test
    void entryPointRunsWithoutClientClasses() throws Exception {
        URL classes = ExcelComputer.class.getProtectionDomain().getCodeSource().getLocation();
        // With no parent, the loader sees only the mod's classes. It also refuses any
        // net.minecraft.client class, so onInitialize fails if it reaches one.
        try (URLClassLoader server = new URLClassLoader(new URL[]{classes}, null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("net.minecraft.client.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        }) {
            Class<?> entryPoint = server.loadClass(ExcelComputer.class.getName());
            // Runs onInitialize on a fresh instance, called by reflection because the class comes
            // from the other loader.
            entryPoint.getMethod("onInitialize").invoke(entryPoint.getConstructor().newInstance());
        }
    }

    @Test
    void stickOpensWorkbookList() throws Exception {
        host = new ExampleHost(game, false);
        // The boolean picks how the host opens the list: false uses the stick and true uses the
        // block, as these two test names show.
        assertInstanceOf(WorkbookPickerScreen.class, host.screen());
    }

    @Test
    void blockOpensWorkbookList() throws Exception {
        host = new ExampleHost(game, true);
        assertInstanceOf(WorkbookPickerScreen.class, host.screen());
    }

    @Test
    void listShowsWorkbooksByNameAndOpensThem() throws Exception {
        xlsx("b.xlsx", new String[]{"B"});
        xlsx("A.xlsx", new String[]{"first"});
        Files.writeString(folder().resolve("c.csv"), "x,y\r\n");
        // notes.txt is not a workbook and must not get a button.
        Files.writeString(folder().resolve("notes.txt"), "not a workbook");
        host = new ExampleHost(game, false);
        assertEquals(List.of("A.xlsx", "b.xlsx", "c.csv"),
                texts().stream().filter(t -> t.contains(".")).toList());

        click("A.xlsx");
        assertInstanceOf(SpreadsheetScreen.class, host.screen());
        assertTrue(texts().contains("first"));
        click("Back to files");
        assertInstanceOf(WorkbookPickerScreen.class, host.screen());
    }

    @Test
    void wheelScrollsALongList() throws Exception {
        // Twelve files are more than one page holds, so w21 starts hidden and four wheel notches
        // bring it into view while w10 leaves.
        for (int i = 10; i < 22; i++) {
            Files.writeString(folder().resolve("w" + i + ".csv"), "x");
        }
        host = new ExampleHost(game, false);
        assertTrue(texts().contains("w10.csv") && !texts().contains("w21.csv"));
        run("wheel 240 100 -1", "wheel 240 100 -1", "wheel 240 100 -1", "wheel 240 100 -1");
        assertTrue(!texts().contains("w10.csv") && texts().contains("w21.csv"), texts().toString());
    }

    @Test
    void emptyFolderSaysWhereToPutFiles() throws Exception {
        host = new ExampleHost(game, false);
        // The constructor created the folder, and the empty-list message shows its path.
        assertTrue(Files.isDirectory(game.resolve("excelcomputer")));
        assertTrue(texts().contains(game.resolve("excelcomputer").toString()), texts().toString());
    }
}
