// Stand-in for Minecraft's InteractionResult (not the game's code): how a use
// of a block or an item went.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    // Success is reported as SUCCESS on the client, CONSUME on the server.
    public static InteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
