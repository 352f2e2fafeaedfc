/*
 * Calls start(false), walks a new game through key presses, and expects the midlet to stop by
 * itself once the first round ends.
 */
package garvorix;

import static garvorix.Phone.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {

    @Test
    public void anUnpaidCopyEndsAfterTheFirstRound() throws Exception {
        start(false);
        newGame();
        press(KEY_FIRE);
        press(KEY_DOWN);
        press(KEY_FIRE);
        press(KEY_FIRE, 3);
        // The game must still run before the closing press.
        assertTrue(midletRunning());
        // the press that closes the talk ends the friendly round
        canvas().keyPressed(KEY_FIRE);
        waitFor("the game to end", new Check() {
            public boolean holds() {
                return !midletRunning();
            }
        });
    }
}
