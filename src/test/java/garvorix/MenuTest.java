/*
 * Drives the game with simulated key presses and checks what each step draws and what it saves.
 * Each test calls start(true), then reads the menu's state back from the screen. selectedRow finds
 * the row the arrows mark, and volumeSegments turns a volume count into segments. The tests cover
 * the splash order, moving and wrapping in the menu, the sound and volume kept across a restart,
 * the help pages, the authors screen and exit.
 */
package garvorix;

import static garvorix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu and what it leads to: sound, help, authors and exit.
 */
public class MenuTest {

    /**
     * The main menu row that the arrows mark, or -1.
     */
    private static int selectedRow() {
        // Rows sit 31 pixels apart from y 140, so row 2 is probed in a 12-high strip at y 202; the
        // first row with any arrow count is returned.
        for (int row = 0; row < 5; row++) {
            if (count(ARROW, 45, 140 + 31 * row, 150, 12) > 0) {
                return row;
            }
        }
        return -1;
    }

    private static int volumeSegments() {
        // Each segment adds 35 to the count, so 245 reads as 7; integer division drops a partial
        // remainder.
        return count(VOLUME, 45, 140, 150, 148) / 35;
    }

    @Test
    public void startsWithBothSplashesThenTheMenu() throws Exception {
        start(true);
        int first = seen.indexOf(new Integer(FIRST_SPLASH));
        int second = seen.indexOf(new Integer(SECOND_SPLASH));
        // indexOf gives -1 for a screen that never showed, so the first >= 0 check fails the test
        // when the first splash is missing.
        assertTrue(seen.toString(), first >= 0 && first < second && second < seen.indexOf(new Integer(MENU_BACKGROUND)));
        assertEquals(0, selectedRow());
        // five items, white on the black box
        for (int row = 0; row < 5; row++) {
            assertTrue(count(WHITE, 60, 140 + 31 * row, 120, 12) > 20);
        }
    }

    @Test
    public void arrowsMoveAndWrapAndFireChooses() throws Exception {
        start(true);
        press(KEY_DOWN);
        assertEquals(1, selectedRow());
        // From row 1, two presses up reach row 0 and then wrap to row 4, the last of five.
        press(KEY_UP, 2);
        assertEquals(4, selectedRow());
        press(KEY_DOWN);
        assertEquals(0, selectedRow());
        press(KEY_FIRE);
        assertEquals(SELECT_BACKGROUND, pixel(5, 5));
    }

    @Test
    public void soundAndVolumeAreKeptAcrossARestart() throws Exception {
        start(true);
        assertFalse(musicPlaying());
        press(KEY_DOWN);
        press(KEY_FIRE);
        assertTrue(musicPlaying());
        assertEquals(7, volumeSegments());
        press(KEY_RIGHT);
        assertEquals(8, volumeSegments());
        press(KEY_RIGHT, 3);
        assertEquals(10, volumeSegments());
        // Ten presses left from 10 segments leave 1, so the volume stops at one segment rather
        // than zero.
        press(KEY_LEFT, 10);
        assertEquals(1, volumeSegments());
        press(KEY_RIGHT, 2);
        press(KEY_FIRE);
        assertFalse(musicPlaying());
        assertEquals(0, volumeSegments());
        press(KEY_FIRE);
        assertTrue(musicPlaying());

        restart();
        waitFor("the menu after the restart", MENU);
        press(KEY_DOWN);
        // 3 is the volume from before the restart, 1 plus two presses right, with the sound back
        // on.
        assertEquals(3, volumeSegments());
        assertTrue(musicPlaying());
    }

    @Test
    public void helpHasFourPagesThatWrapBothWays() throws Exception {
        start(true);
        press(KEY_DOWN, 2);
        press(KEY_FIRE);
        String[] pages = new String[4];
        for (int page = 0; page < 4; page++) {
            pages[page] = area(45, 120, 150, 168);
            // the words stay inside the white box
            assertTrue(count(BLACK, 50, 150, 140, 100) > 50);
            assertEquals(0, count(BLACK, 196, 120, 44, 168));
            press(KEY_RIGHT);
        }
        // Four presses right from the first page come back to it, so paging forward wraps.
        assertEquals(pages[0], area(45, 120, 150, 168));
        for (int page = 1; page < 4; page++) {
            assertNotEquals(pages[page - 1], pages[page]);
        }
        press(KEY_LEFT);
        assertEquals(pages[3], area(45, 120, 150, 168));
        press(KEY_FIRE);
        assertTrue(MENU.holds());
        assertEquals(2, selectedRow());
    }

    @Test
    public void authorsShowTheirNamesUntilAKey() throws Exception {
        start(true);
        press(KEY_DOWN, 3);
        press(KEY_FIRE);
        assertEquals(WHITE, pixel(60, 130));
        assertTrue(count(BLACK, 55, 130, 130, 150) > 200);
        press(KEY_UP);
        assertTrue(MENU.holds());
        assertEquals(3, selectedRow());
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheGame() throws Exception {
        start(true);
        press(KEY_DOWN);
        press(KEY_FIRE);
        press(KEY_DOWN, 3);
        // The key goes straight to the canvas, and the test then polls until the MIDlet stops
        // running.
        canvas().keyPressed(KEY_FIRE);
        waitFor("the game to end", new Check() {
            public boolean holds() {
                return !midletRunning();
            }
        });
        assertTrue(record(1).readBoolean());
        assertEquals(0, record(3).readInt());
    }
}
