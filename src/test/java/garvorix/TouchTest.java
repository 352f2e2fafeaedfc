/*
 * Plays a round by taps alone through the Phone helpers, checking pixels and fighter state after
 * each step, from the menus through the talk to a tapped combo.
 */
package garvorix;

import static garvorix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {

    @Test
    public void tapsWorkTheMenusTheCarouselTheTalkAndTheComboButtons() throws Exception {
        start(true);
        tap(120, 145);
        assertEquals(SELECT_BACKGROUND, pixel(5, 5));
        tap(220, 150);
        waitFor("the next character", new Check() {
            public boolean holds() {
                return pixel(120, 180) == 0x8040A0;
            }
        });
        tap(120, 170);
        waitFor("the first enemy to load", LOADED);
        tap(120, 305);
        assertEquals(BLACK, pixel(80, 100));
        tap(120, 77);
        // The four taps alternate x between 60 and 180; the fight must not have begun before any
        // of them, only after the fourth.
        for (int line = 0; line < 4; line++) {
            assertFalse(FIGHTING.holds());
            tap(line % 2 == 0 ? 60 : 180, 120);
        }
        assertTrue(FIGHTING.holds());
        tap(150, 240);
        waitForEnemyLost(9);
        tap(150, 240);
        waitForEnemyLost(19);
        waitFor("the combo strip to rise", COMBO_UP);
        String combo = fighter("playerInput").getCombo();
        for (int i = 0; i < combo.length(); i++) {
            // Each combo digit picks a button 40 pixels lower: '1' taps y 195, '3' taps y 275.
            tap(220, 195 + 40 * (combo.charAt(i) - '1'));
        }
        waitFor("the super stroke", new Check() {
            public boolean holds() {
                // The count must reach 19 plus 29, 48 in all.
                return lost(true) >= 19 + 29;
            }
        });
    }
}
