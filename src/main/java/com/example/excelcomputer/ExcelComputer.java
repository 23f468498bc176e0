/*
 * Registers the Excel Computer block, its block item and the Excel on a Stick item when the mod
 * initialises, under keys held by ModBlocks and ModItems. id builds locations in the mod's
 * namespace.
 */
package com.example.excelcomputer;

import com.example.excelcomputer.block.ModBlocks;
import com.example.excelcomputer.item.ModItems;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

// The mod's entry point: registers the Excel Computer block, its block item
// and the Excel on a Stick.
public class ExcelComputer implements ModInitializer {
    public static final String MOD_ID = "excelcomputer";

    /**
     * For example, id("excel_computer") gives excelcomputer:excel_computer.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        Registry.register(BuiltInRegistries.BLOCK, ModBlocks.EXCEL_COMPUTER_KEY, ModBlocks.EXCEL_COMPUTER);
        Registry.register(BuiltInRegistries.ITEM, ModBlocks.EXCEL_COMPUTER_ITEM_KEY, ModBlocks.EXCEL_COMPUTER_ITEM);
        Registry.register(BuiltInRegistries.ITEM, ModItems.EXCEL_ON_A_STICK_KEY, ModItems.EXCEL_ON_A_STICK);
    }
}
