/*
 * Opens the workbook list when a player uses the placed block without an item. The screen is
 * opened only on the client side, and both sides report the use as handled.
 */
package com.example.excelcomputer.block;

import com.example.excelcomputer.WorkbookPickerScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

// Right-clicking the placed block opens the workbook list on the client.
public class ExcelComputerBlock extends Block {
    public ExcelComputerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Screens exist only on the client. The server side just returns the sided result, which
        // is success on the client and consume on the server.
        if (level.isClientSide()) {
            WorkbookPickerScreen.open();
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
