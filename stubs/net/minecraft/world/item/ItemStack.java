// Stand-in for Minecraft's ItemStack (not the game's code): one item held.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ItemStack {
    /**
     * Keeps no count, unlike Minecraft's.
     */
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return item.use(level, player, hand);
    }
}
