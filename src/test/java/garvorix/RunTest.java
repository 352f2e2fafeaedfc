/*
 * Whole runs of the game on the emulated 240 by 320 phone. Each test starts a fresh phone with an
 * empty record store, drives it with key presses and reads it back through pixels at fixed points,
 * Phone's checks and the saved Options records. Colours declared here are those of the character
 * art, seen at the middle or the edges of the select screen. Some screens show only between two
 * presses, such as the loading bar, the player's phrase or GAME OVER; watch is set before the
 * press that passes them, and watched is read afterwards.
 */
package garvorix;

import static garvorix.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A run: the character select, the talks, fights, friendships and peace offers, pause, saved
 * progress and the final parade.
 */
public class RunTest {

    /**
     * Character colours as they show at the centre of the select screen or at its edges.
     */
    private static final int EMOGIRL = 0x8040A0;
    private static final int KOMPER = 0x30A0C0;
    private static final int FOOTFAN = 0x20A060;
    private static final int ANIME = 0xE070A0;

    /**
     * White at these points is the inside of a speech bubble on the left or right of the screen.
     */
    private static final Check LEFT_BUBBLE = bubble(10, 100);
    private static final Check RIGHT_BUBBLE = bubble(230, 100);

    private static Check bubble(final int x, final int y) {
        return new Check() {
            public boolean holds() {
                return pixel(x, y) == WHITE;
            }
        };
    }

    private static Check centre(final int color) {
        return new Check() {
            public boolean holds() {
                return pixel(120, 180) == color;
            }
        };
    }

    /**
     * White title pixels in the lowest rows, where only a two-line title reaches.
     */
    private static int secondTitleLine() {
        // The rectangle spans x 60 to 179 and y 306 to 313.
        return count(WHITE, 60, 306, 120, 8);
    }

    @Test
    public void charactersSlideBothWaysAndTheChoiceLoadsItsFirstEnemy() throws Exception {
        start(true);
        // One press of 5 on the main menu opens the select screen: Gopnik in the middle, Komper at
        // the left edge and Emogirl at the right, with a one-line title.
        press(KEY_FIRE);
        assertEquals(GOPNIK, pixel(120, 180));
        assertEquals(KOMPER, pixel(5, 150));
        assertEquals(EMOGIRL, pixel(235, 150));
        assertTrue(count(WHITE, 60, 290, 120, 16) > 10);
        assertEquals(0, secondTitleLine());
        // Traced: right brings Emogirl, then left goes back to Gopnik, past the first to the last
        // (Komper), then Anime, then Footfan, whose title needs two lines.
        press(KEY_RIGHT);
        waitFor("Emogirl in the middle", centre(EMOGIRL));
        press(KEY_LEFT);
        waitFor("Gopnik back in the middle", centre(GOPNIK));
        press(KEY_LEFT);
        waitFor("the last character, wrapped round", centre(KOMPER));
        press(KEY_LEFT);
        waitFor("the anime girl", centre(ANIME));
        press(KEY_LEFT);
        waitFor("the football fan", centre(FOOTFAN));
        assertTrue(secondTitleLine() > 10);

        // The loading bar may have moved and gone before press returns, so every frame is checked
        // while loading.
        watch(new Check() {
            public boolean holds() {
                return pixel(5, 5) == BLACK && count(0xFAF078, 80, 300, 80, 11) > 0;
            }
        });
        press(KEY_FIRE);
        assertTrue("the loading bar moved while loading", watched());
        waitFor("the loading to finish", LOADED);
        // the hint, wrapped and centred in its frame
        assertTrue(count(BLACK, 30, 60, 180, 45) > 100);
        // The black hint text in the left and right halves of its frame must differ by at most 60
        // pixels, so the wrapped text is centred.
        assertEquals(count(BLACK, 20, 60, 100, 45), count(BLACK, 120, 60, 100, 45), 60);
    }

    @Test
    public void fightStartsAfterTheTalkLineByLine() throws Exception {
        start(true);
        newGame();
        // From the loaded screen, 5 opens the FIGHT choice and a second 5 picks it and begins the
        // talk.
        press(KEY_FIRE);
        assertEquals(BLACK, pixel(80, 100));
        assertEquals(WHITE, pixel(236, 10));
        press(KEY_FIRE);
        // Four lines alternate left, right, left, right with no health bar shown; the fourth press
        // ends the talk.
        for (int line = 0; line < 4; line++) {
            assertEquals(line % 2 == 0, LEFT_BUBBLE.holds());
            assertEquals(line % 2 == 1, RIGHT_BUBBLE.holds());
            assertFalse(FIGHTING.holds());
            press(KEY_FIRE);
        }
        // the talk's bubble goes, though the enemy may strike at once and speak for a second
        waitFor("the fight without the talk", new Check() {
            public boolean holds() throws Exception {
                return !LEFT_BUBBLE.holds() && !RIGHT_BUBBLE.holds() && FIGHTING.holds();
            }
        });
        // an enemy strike in the very pass of the press takes the bubble before it is painted:
        // then the player strikes again
        watch(LEFT_BUBBLE);
        // At most three strikes, each from an idle player, since a press during a strike may not
        // start a new one.
        for (int strike = 0; strike < 3 && !watched(); strike++) {
            waitFor("the player to stand idle", new Check() {
                public boolean holds() throws Exception {
                    TypingInput player = fighter("playerInput");
                    return player.getState() == player.stateIdle;
                }
            });
            press(KEY_FIRE);
        }
        assertTrue("the player's phrase", watched());
    }

    @Test
    public void strikesCombosAndTheEnemyDecideAFight() throws Exception {
        start(true);
        newGame();
        meet(false);
        press(KEY_FIRE);
        // A strike of 10 shows as 9 px of the enemy's 99 px bar, and no combo strip yet.
        waitForEnemyLost(9);
        assertEquals(0, count(COMBO_STRIP, 0, 300, 240, 20));
        press(KEY_FIRE);
        waitFor("the combo strip to rise", COMBO_UP);
        String combo = fighter("playerInput").getCombo();
        assertEquals(5, combo.length());
        final int before = lost(true);
        for (int i = 0; i < combo.length(); i++) {
            // Characters are pressed as key codes, so each combo character '1' to '3' is the key
            // whose code is that character's value.
            press(combo.charAt(i));
        }
        waitFor("the super stroke to land, three times as hard", new Check() {
            public boolean holds() {
                // A super stroke three times as hard as a 9 px strike takes at least 29 px more.
                return lost(true) >= before + 29;
            }
        });
        waitFor("the enemy to strike back by itself", new Check() {
            public boolean holds() {
                return lost(false) > 0;
            }
        });
        // 99 px lost is the whole enemy bar.
        while (lost(true) < 99) {
            press(KEY_FIRE);
        }
        waitFor("W I N", new Check() {
            public boolean holds() {
                return pixel(70, 56) == BLACK && count(WHITE, 70, 45, 100, 20) > 10;
            }
        });
    }

    @Test
    public void friendlyEndsTheRoundWithANewFriend() throws Exception {
        start(true);
        newGame();
        String enemy = fighter("enemyInput").getName();
        // FRIENDLY is picked with down before fire, and the round ends without a fight.
        meet(true);
        waitFor("the next enemy", LOADED);
        // Record 14 holds the new friend, the enemy just met.
        assertEquals(1, record(3).readInt());
        assertEquals("Gopnik", record(13).readUTF());
        assertEquals(enemy, record(14).readUTF());
    }

    @Test
    public void twoLossesInARowOpenThePeaceOffer() throws Exception {
        start(true);
        newGame();
        String enemy = fighter("enemyInput").getName();
        meet(false);
        // The player never strikes, so the loss waits on the enemy alone, and the wait is longer
        // than the default 40 seconds.
        waitFor("the first loss", LOST, 90000);
        // The left soft-key label is absent after the first loss and present after the second.
        assertEquals(0, count(LEFT_LABEL, 0, 310, 45, 10));
        // 5 starts the talk again once the lose screen has been up long enough
        while (!LEFT_BUBBLE.holds()) {
            press(KEY_FIRE);
        }
        press(KEY_FIRE, 4);
        waitFor("the second loss", LOST, 90000);
        assertTrue(count(LEFT_LABEL, 0, 310, 45, 10) > 0);
        press(SOFT_LEFT);
        assertEquals(PEACE_FRAME, pixel(60, 40));
        // The seven keys of the peace code are read from the game and typed as key codes.
        String code = (String) field("peaceCode");
        assertEquals(7, code.length());
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
        waitFor("the next enemy", LOADED);
        // Accepting peace makes the enemy a friend, in the same record as FRIENDLY.
        assertEquals(enemy, record(14).readUTF());
    }

    @Test
    public void pauseContinuesTogglesSoundHelpsAndExits() throws Exception {
        start(true);
        newGame();
        meet(false);
        final Check panel = new Check() {
            public boolean holds() {
                return pixel(120, 210) == BLACK;
            }
        };
        // Right soft key and # both open the pause panel, and 5 on its first item closes it.
        press(SOFT_RIGHT);
        waitFor("the pause panel", panel);
        press(KEY_FIRE);
        waitFor("the panel to slide away", new Check() {
            public boolean holds() throws Exception {
                return !panel.holds() && FIGHTING.holds();
            }
        });
        press('#');
        waitFor("the pause panel", panel);
        // The fresh record store starts with sound off; turning it on shows the volume bar and
        // saves true in record 1.
        press(KEY_DOWN);
        assertEquals(0, count(VOLUME, 40, 200, 160, 120));
        press(KEY_FIRE);
        assertTrue("the volume bar of SOUND: ON", count(VOLUME, 40, 200, 160, 120) > 0);
        assertTrue(record(1).readBoolean());
        // The third item opens a white screen that 5 closes, back to the panel; the fourth leaves
        // to the main menu while the MIDlet keeps running.
        press(KEY_DOWN);
        press(KEY_FIRE);
        assertEquals(WHITE, pixel(120, 260));
        press(KEY_FIRE);
        assertTrue(panel.holds());
        assertEquals(BLACK, pixel(120, 260));
        press(KEY_DOWN);
        press(KEY_FIRE);
        assertTrue(MENU.holds());
        assertTrue(midletRunning());
        // once the panel has slid away, help in the main menu turns its pages again
        waitFor("the panel to finish sliding away", new Check() {
            public boolean holds() throws Exception {
                return !flag("isPauseAnimating");
            }
        });
        // Help is the third item of the main menu, and right turns its page, changing the area
        // compared.
        press(KEY_DOWN, 2);
        press(KEY_FIRE);
        String page = area(45, 120, 150, 168);
        press(KEY_RIGHT);
        assertEquals("still in help's white box", WHITE, pixel(60, 130));
        assertFalse(page.equals(area(45, 120, 150, 168)));
    }

    @Test
    public void aNewGameAfterLeavingARunStartsWithNoWins() throws Exception {
        start(true);
        newGame();
        meet(false);
        win();
        meet(false);
        // Leaving from the pause panel is its fourth item, three presses of down.
        press(SOFT_RIGHT);
        press(KEY_DOWN, 3);
        press(KEY_FIRE);
        assertTrue(MENU.holds());
        newGame();
        meet(true);
        waitFor("the next enemy", LOADED);
        // After one win, leaving and starting again, no wins and no defeated enemy are kept.
        assertEquals("no wins carried over", 0, record(5).readInt());
        assertEquals("no enemy defeated yet", "", record(17).readUTF());
    }

    @Test
    public void roundsAreSavedEnemiesGrowStrongerAndTheLastRoundMustBeFought() throws Exception {
        start(true);
        newGame();
        meet(false);
        press(KEY_FIRE);
        waitForEnemyLost(9);
        win();
        // After the first win, records 3 and 5 hold 1 and record 4 the player's character.
        assertEquals(1, record(3).readInt());
        assertEquals("Gopnik", record(4).readUTF());
        assertEquals(1, record(5).readInt());
        meet(false);
        press(KEY_FIRE);
        // the same strike takes less of a stronger enemy
        waitForEnemyLost(5);
        win();
        // Rounds 3 to 5 show a FRIENDLY label and take it; the sixth offers only FIGHT.
        for (int round = 3; round <= 5; round++) {
            press(KEY_FIRE);
            assertTrue(count(WHITE, 90, 103, 60, 12) > 10);
            press(KEY_DOWN);
            press(KEY_FIRE);
            press(KEY_FIRE, 4);
            waitFor("the next enemy", LOADED);
        }
        press(KEY_FIRE);
        assertTrue("FIGHT", count(WHITE, 90, 87, 60, 12) > 10);
        assertEquals("no FRIENDLY", 0, count(WHITE, 90, 103, 60, 12));
    }

    @Test
    public void aSavedRunGoesOnAfterARestart() throws Exception {
        start(true);
        newGame();
        meet(true);
        waitFor("the next enemy", LOADED);
        String enemy = fighter("enemyInput").getName();
        // restart keeps the record store, and the run resumes at the loaded screen without ever
        // painting the main menu.
        restart();
        waitFor("the saved run", LOADED);
        assertFalse(seen.contains(new Integer(MENU_BACKGROUND)));
        assertEquals(enemy, fighter("enemyInput").getName());
        assertEquals("Gopnik", fighter("playerInput").getName());
        meet(false);
        assertTrue(FIGHTING.holds());
    }

    @Test
    public void theDefeatedParadeThenGameOverLeadsBackToTheMenu() throws Exception {
        start(true);
        newGame();
        // Seven meetings: three friendships, then four fights won, which leads to the parade.
        for (int round = 0; round < 3; round++) {
            meet(true);
            waitFor("the next enemy", LOADED);
        }
        for (int round = 0; round < 4; round++) {
            meet(false);
            win();
        }
        assertEquals(SCORE_FRAME, pixel(120, 10));
        assertTrue("the player among the friends", count(GOPNIK, 0, 200, 120, 100) > 0);
        // Each of the four defeated enemies speaks from the right, the player answers from the
        // left, and the last answer leads to GAME OVER, watched since it shows only briefly.
        for (int enemy = 0; enemy < 4; enemy++) {
            waitFor("the defeated enemy to fall and speak", bubble(200, 170));
            press(KEY_FIRE);
            assertTrue("the player answers", bubble(40, 170).holds());
            if (enemy == 3) {
                watch(new Check() {
                    public boolean holds() {
                        return pixel(120, 10) == SCORE_FRAME && pixel(70, 66) == BLACK;
                    }
                });
            }
            press(KEY_FIRE);
        }
        assertTrue("GAME OVER", watched());
        assertTrue(MENU.holds());
        // Record 3 is back to 0 once the run is over.
        assertEquals(0, record(3).readInt());
    }
}
