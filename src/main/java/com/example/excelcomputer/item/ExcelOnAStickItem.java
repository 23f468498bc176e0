/*
 * Opens the workbook list when the item is used. The screen is opened only on the client side, and
 * the held stack is returned unchanged.
 */
package com.example.excelcomputer.item;

import com.example.excelcomputer.WorkbookPickerScreen;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Using the item opens the workbook list on the client.
public class ExcelOnAStickItem extends Item {
    public ExcelOnAStickItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the client can show a screen; the server side just acknowledges the use.
        if (level.isClientSide()) {
            WorkbookPickerScreen.open();
        }
        // Success on the client and consume on the server, with the stack not used up.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
