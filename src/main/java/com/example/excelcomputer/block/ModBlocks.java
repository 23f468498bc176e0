/*
 * Builds the mod's one block and its placing block item, plus their registry keys, as static
 * constants created when the class loads. The keys come from ExcelComputer.id.
 */
package com.example.excelcomputer.block;

import com.example.excelcomputer.ExcelComputer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ModBlocks {
    private static ResourceKey<Block> blockKey(String name) {
        return ResourceKey.create(Registries.BLOCK, ExcelComputer.id(name));
    }

    private static ResourceKey<Item> itemKey(String name) {
        return ResourceKey.create(Registries.ITEM, ExcelComputer.id(name));
    }

    public static final ResourceKey<Block> EXCEL_COMPUTER_KEY = blockKey("excel_computer");
    /**
     * Default block properties except a strength of 1.0.
     */
    public static final Block EXCEL_COMPUTER = new ExcelComputerBlock(BlockBehaviour.Properties.of()
            .strength(1.0f));
    public static final ResourceKey<Item> EXCEL_COMPUTER_ITEM_KEY = itemKey("excel_computer");
    /**
     * Wraps EXCEL_COMPUTER, so this item places that same block instance.
     */
    public static final Item EXCEL_COMPUTER_ITEM = new BlockItem(EXCEL_COMPUTER, new Item.Properties());
}
