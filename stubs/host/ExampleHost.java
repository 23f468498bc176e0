// Example host (a stand-in for the game, not Minecraft's code): loads the mod
// named in fabric.mod.json, opens the workbook list with the Excel on a Stick
// (or the Excel Computer block), then applies commands from standard input to
// the current screen, one a line:
//   press|drag|release|click X Y [left|right|middle] [shift]
//   key NAME [ctrl] [shift]      NAME as in InputConstants: S, KEY_S, F2, DOWN, ...
//   type TEXT                    wheel X Y AMOUNT [HORIZONTAL]
//   clipboard TEXT               (\t and \n stand for tab and line end)
//   window WIDTH HEIGHT          resizes the game window
//   png FILE                     strings (x, y and text of the last frame)
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public final class ExampleHost {
    /**
     * Only the first class in the "main" array is run. Fabric Loader creates every listed main
     * entrypoint and also runs "client" ones, which this host never calls.
     */
    private static final Pattern MAIN_ENTRY = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");
    // The game loads its mods once a process.
    private static boolean modLoaded;

    private final Minecraft minecraft;
    private int mouseX;
    private int mouseY;
    private GuiGraphics lastFrame;

    public ExampleHost(Path gameDirectory, boolean useBlock) throws IOException, ReflectiveOperationException {
        minecraft = new Minecraft(gameDirectory.toFile(), new Window(1920, 1080));
        loadMod();
        Level level = new Level(true);
        Player player = new Player();
        if (useBlock) {
            BuiltInRegistries.BLOCK.get(ResourceLocation.parse("excelcomputer:excel_computer")).defaultBlockState()
                    .useWithoutItem(level, player, new BlockHitResult(new BlockPos(0, 64, 0)));
        } else {
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("excelcomputer:excel_on_a_stick"))));
            player.getItemInHand(InteractionHand.MAIN_HAND).use(level, player, InteractionHand.MAIN_HAND);
        }
        render();
    }

    private static synchronized void loadMod() throws IOException, ReflectiveOperationException {
        if (modLoaded) {
            return;
        }
        try (InputStream input = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (input == null) {
                throw new IOException("fabric.mod.json is not on the class path");
            }
            Matcher entry = MAIN_ENTRY.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            if (!entry.find()) {
                throw new IOException("fabric.mod.json names no main entry point");
            }
            ((ModInitializer) Class.forName(entry.group(1)).getDeclaredConstructor().newInstance()).onInitialize();
        }
        modLoaded = true;
    }

    public Screen screen() {
        return minecraft.screen;
    }

    // The last frame drawn, null when no screen is open.
    public GuiGraphics frame() {
        return lastFrame;
    }

    // Applies one command line to the current screen, then draws a frame.
    public void run(String line) throws IOException {
        String command = line.trim();
        String[] words = command.split("\\s+");
        String rest = command.length() > words[0].length() ? command.substring(words[0].length() + 1) : "";
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "", "#" -> {
                return;
            }
            case "clipboard" -> minecraft.keyboardHandler.setClipboard(rest.replace("\\t", "\t").replace("\\n", "\n"));
            case "window" -> {
                minecraft.getWindow().setFramebufferSize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                minecraft.resizeDisplay();
            }
            case "png" -> ImageIO.write(lastFrame.image(), "png", Path.of(rest).toFile());
            case "strings" -> {
                for (GuiGraphics.DrawnString drawn : lastFrame == null ? List.<GuiGraphics.DrawnString>of()
                        : lastFrame.strings()) {
                    System.out.println(drawn.x() + " " + drawn.y() + " " + drawn.text());
                }
            }
            default -> {
                if (screen != null) {
                    apply(screen, words, rest);
                }
            }
        }
        render();
    }

    private void apply(Screen screen, String[] words, String rest) {
        List<String> flags = List.of(words);
        Window window = minecraft.getWindow();
        window.setKeyDown(InputConstants.KEY_LSHIFT, flags.contains("shift"));
        window.setKeyDown(InputConstants.KEY_LCONTROL, flags.contains("ctrl"));
        try {
            switch (words[0]) {
                case "type" -> rest.chars().forEach(chr -> screen.charTyped((char) chr, 0));
                // The scan code and modifier bits are always 0 here, unlike the game, which passes
                // GLFW's modifier bits to keyPressed. Shift and ctrl reach the screen only as keys
                // held on the Window set above.
                case "key" -> screen.keyPressed(keyCode(words[1]), 0, 0);
                case "wheel" -> screen.mouseScrolled(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        words.length > 4 ? Double.parseDouble(words[4]) : 0, Double.parseDouble(words[3]));
                default -> mouse(screen, words[0], Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        flags.contains("right") ? 1 : flags.contains("middle") ? 2 : 0);
            }
        } finally {
            window.setKeyDown(InputConstants.KEY_LSHIFT, false);
            window.setKeyDown(InputConstants.KEY_LCONTROL, false);
        }
    }

    private void mouse(Screen screen, String action, int x, int y, int button) {
        int dragX = x - mouseX;
        int dragY = y - mouseY;
        mouseX = x;
        mouseY = y;
        switch (action) {
            case "press" -> screen.mouseClicked(x, y, button);
            case "drag" -> screen.mouseDragged(x, y, button, dragX, dragY);
            case "release" -> screen.mouseReleased(x, y, button);
            case "click" -> {
                // Unlike a real mouse, click sends its release only when the press left the same
                // screen open.
                screen.mouseClicked(x, y, button);
                if (minecraft.screen == screen) {
                    screen.mouseReleased(x, y, button);
                }
            }
            default -> throw new IllegalArgumentException("Unknown command: " + action);
        }
    }

    private static int keyCode(String name) {
        String field = name.startsWith("KEY_") ? name : "KEY_" + name;
        try {
            return InputConstants.class.getField(field).getInt(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Unknown key: " + name);
        }
    }

    private void render() {
        Screen screen = minecraft.screen;
        lastFrame = screen == null ? null : new GuiGraphics(screen.width, screen.height);
        if (screen != null) {
            screen.render(lastFrame, mouseX, mouseY, 0);
        }
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        if (args.length == 0) {
            System.err.println("Usage: ExampleHost GAME_DIRECTORY [block]");
            System.exit(2);
        }
        ExampleHost host = new ExampleHost(Path.of(args[0]), args.length > 1 && args[1].equals("block"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            try {
                host.run(line);
            } catch (RuntimeException exception) {
                System.err.println(line + ": " + exception);
            }
        }
    }
}
