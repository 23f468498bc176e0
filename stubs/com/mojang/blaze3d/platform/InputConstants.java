// Stand-in for Minecraft's InputConstants (not the game's code): the GLFW key
// codes that the mod and the stand-in widgets use.
package com.mojang.blaze3d.platform;

/**
 * Holds only key code constants, equal to GLFW's; Minecraft's InputConstants also has key lookup
 * and query methods, which are absent here.
 */
public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_I = 73;
    public static final int KEY_S = 83;
    public static final int KEY_U = 85;
    public static final int KEY_V = 86;
    public static final int KEY_X = 88;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_F2 = 291;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;

    private InputConstants() {
    }
}
