package garvorix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.TrialChecker;

/**
 * Test helper: runs the game through garvorix.Midlet in MicroEmulator headless, presses keys and
 * taps as a player does, and reads the screen and the record store.
 */
final class Phone {

    static final int KEY_LEFT = 52;
    static final int KEY_RIGHT = 54;
    static final int KEY_UP = 50;
    static final int KEY_DOWN = 56;
    static final int KEY_FIRE = 53;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    // colours of the placeholder art and of what the game paints
    static final int FIRST_SPLASH = 0x203060;
    static final int SECOND_SPLASH = 0x602030;
    static final int MENU_BACKGROUND = 0x304050;
    static final int SELECT_BACKGROUND = 0x204020;
    static final int ARROW = 0xF0D020;
    static final int HEALTH = 0x30B030;
    static final int COMBO_STRIP = 0x6464C8;
    static final int SCORE_FRAME = 0x907050;
    static final int LEFT_LABEL = 0x3C8C3C;
    static final int PEACE_FRAME = 0xB4B400;
    static final int VOLUME = 0x00EE00;
    static final int WHITE = 0xFFFFFF;
    static final int BLACK = 0;
    static final int GOPNIK = 0x4060C0;

    /**
     * The colour of the top left corner each time it changed.
     */
    static final List seen = new Vector();

    private static GameCanvas game;
    private static BufferedImage frame;
    private static long frameCount;
    private static Check watch;
    private static boolean watched;

    /**
     * Starts a new phone with an empty record store, the trial stand-in paid or not, and waits
     * for the main menu.
     */
    static void start(boolean paid) throws Exception {
        stopGames();
        Field status = TrialChecker.class.getDeclaredField("status");
        status.setAccessible(true);
        status.setInt(null, paid ? 0 : 1);
        synchronized (Phone.class) {
            seen.clear();
            frame = null;
            game = null;
        }
        GameCanvas.isGameStarted = false;
        Midlet.midlet = null;
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "garvorix.Midlet"});
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                painted((BufferedImage) ((J2SEMutableImage) image).getImage());
            }
        });
        waitForLoop();
        waitFor("the main menu", MENU);
    }

    private static synchronized void painted(BufferedImage shown) {
        frame = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        frame.getGraphics().drawImage(shown, 0, 0, null);
        frameCount++;
        Integer corner = new Integer(pixel(5, 5));
        if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(corner)) {
            seen.add(corner);
        }
        try {
            watched |= watch != null && watch.holds();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the game again on the same phone, keeping its record store, as after the phone
     * ended it.
     */
    static void restart() throws Exception {
        stopGames();
        synchronized (Phone.class) {
            seen.clear();
            frame = null;
            game = null;
        }
        GameCanvas.isGameStarted = false;
        Midlet.midlet = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForLoop();
    }

    /**
     * Waits until the game just started runs its loop, which begins by dropping the keys pressed
     * while it loaded; lastGcTime is set right after. Until then, a frame of the last game may
     * still show its menu.
     */
    private static void waitForLoop() throws Exception {
        final Field started = Midlet.class.getDeclaredField("gameCanvas");
        started.setAccessible(true);
        waitFor("the game loop", new Check() {
            public boolean holds() throws Exception {
                Midlet midlet = Midlet.midlet;
                game = midlet == null ? null : (GameCanvas) started.get(midlet);
                return game != null && ((Long) field("lastGcTime")).longValue() != 0;
            }
        });
    }

    /**
     * Ends the game threads of earlier starts, as a phone ends them with the program.
     */
    static void stopGames() {
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            Thread thread = (Thread) it.next();
            StackTraceElement[] stack = thread.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(GameCanvas.class.getName()) && stack[i].getMethodName().equals("run")) {
                    thread.stop();
                    break;
                }
            }
        }
    }

    /**
     * The canvas of the game started last, once its loop runs.
     */
    static GameCanvas canvas() {
        return game;
    }

    static boolean midletRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof Midlet;
    }

    /**
     * Presses a key on the canvas and waits until the game has handled it and painted the result.
     */
    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        waitHandled();
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Taps the screen and waits until the game has used the tap and whatever key it stands for.
     */
    static void tap(int x, int y) throws Exception {
        canvas().pointerReleased(x, y);
        waitFor("the tap to be used", new Check() {
            public boolean holds() throws Exception {
                return !flag("isPointerReleased");
            }
        });
        waitHandled();
    }

    private static void waitHandled() throws Exception {
        waitFor("the key to be handled", new Check() {
            public boolean holds() throws Exception {
                return ((Integer) field("pendingAction")).intValue() == 0;
            }
        });
        final long frames = frameCount();
        waitFor("the next frames", new Check() {
            public boolean holds() {
                return frameCount() > frames + 1;
            }
        });
    }

    private static synchronized long frameCount() {
        return frameCount;
    }

    /**
     * A value of the game, for what the screen shows only as text.
     */
    static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas());
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    static TypingInput fighter(String name) throws Exception {
        return (TypingInput) field(name);
    }

    /**
     * A pixel of the last frame painted whole, or -1, no colour, while none has been painted.
     */
    static synchronized int pixel(int x, int y) {
        return frame == null ? -1 : frame.getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * How many pixels of the colour lie in the rectangle.
     */
    static synchronized int count(int color, int x, int y, int width, int height) {
        int found = 0;
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                if (pixel(i, j) == color) {
                    found++;
                }
            }
        }
        return found;
    }

    /**
     * The rectangle's pixels, to compare two screens.
     */
    static synchronized String area(int x, int y, int width, int height) {
        StringBuffer pixels = new StringBuffer();
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                pixels.append(Integer.toHexString(pixel(i, j))).append(' ');
            }
        }
        return pixels.toString();
    }

    /**
     * From now on, notes whether any frame painted meets the check.
     */
    static synchronized void watch(Check check) {
        watch = check;
        watched = false;
    }

    static synchronized boolean watched() {
        return watched;
    }

    static boolean musicPlaying() throws Exception {
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List players = (List) field.get(null);
        for (int i = 0; i < players.size(); i++) {
            if (((Player) players.get(i)).getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Options", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    //--------------------------------------------------------------------
    // Screens and ways through the game

    interface Check {
        boolean holds() throws Exception;
    }

    static Check corner(final int color) {
        return new Check() {
            public boolean holds() {
                return pixel(5, 5) == color;
            }
        };
    }

    static final Check MENU = corner(MENU_BACKGROUND);

    /**
     * The loading screen has finished: its bottom frame is white behind the blinking prompt.
     */
    static final Check LOADED = new Check() {
        public boolean holds() {
            return pixel(5, 5) == BLACK && pixel(80, 305) == WHITE;
        }
    };

    static final Check FIGHTING = new Check() {
        public boolean holds() {
            return pixel(60, 10) == HEALTH || pixel(180, 10) == HEALTH;
        }
    };

    /**
     * Lost health, in pixels of the player's (left) or the enemy's bar.
     */
    static int lost(boolean enemy) {
        return count(BLACK, enemy ? 123 : 18, 10, 99, 1);
    }

    static void waitForEnemyLost(final int pixels) throws Exception {
        waitFor("the enemy's bar to lose " + pixels + " px", new Check() {
            public boolean holds() {
                return lost(true) == pixels;
            }
        });
    }

    static final Check COMBO_UP = new Check() {
        public boolean holds() {
            return count(COMBO_STRIP, 0, 294, 240, 26) > 240 * 20;
        }
    };

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, check, 40000);
    }

    static void waitFor(String what, Check check, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * From the main menu to the loaded screen before the first enemy, with the first character.
     */
    static void newGame() throws Exception {
        press(KEY_FIRE);
        press(KEY_FIRE);
        waitFor("the first enemy to load", LOADED);
    }

    /**
     * From a loaded screen through FIGHT (or FRIENDLY) and the whole talk before the round.
     */
    static void meet(boolean friendly) throws Exception {
        press(KEY_FIRE);
        if (friendly) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        press(KEY_FIRE, 4);
    }

    /**
     * Strikes until the enemy is beaten, then waits for the next loaded screen or the parade.
     */
    static void win() throws Exception {
        while (fighter("enemyInput").getHealth() > 0) {
            press(KEY_FIRE);
        }
        waitFor("the round to end", new Check() {
            public boolean holds() throws Exception {
                return LOADED.holds() || pixel(120, 10) == SCORE_FRAME;
            }
        });
    }

    static final Check LOST = new Check() {
        public boolean holds() {
            return pixel(62, 30) == WHITE && pixel(62, 84) != WHITE;
        }
    };
}
