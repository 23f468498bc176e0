/*
 * Creates the registry key and instance for a single held item that stacks to one, both created
 * when the class loads.
 */
package com.example.excelcomputer.item;

import com.example.excelcomputer.ExcelComputer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public class ModItems {

    public static final ResourceKey<Item> EXCEL_ON_A_STICK_KEY = ResourceKey.create(Registries.ITEM,
            ExcelComputer.id("excel_on_a_stick"));
    public static final Item EXCEL_ON_A_STICK = new ExcelOnAStickItem(new Item.Properties().stacksTo(1));
}
