/*
 * Unit checks of the game's parts, all run on one emulated phone started before the first test:
 * image packs read by index, text wrapped and rendered to a width, a text colour picked for a
 * background, TypingInput fighters stepped frame by frame, and BattleScript talks and phrases.
 * Each test builds its own renderer, fighters or script. The fighter tests share two helpers:
 * fighters builds a player with damage 10 and attack delay 3 and an enemy with attack rate 0, and
 * frames steps only the player against that enemy.
 */
package garvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on: pack reading, text wrapping, fighters and talks.
 */
public class RulesTest {

    /**
     * Runs once for the whole class; Phone.start also waits for the main menu, so a game that
     * never gets there fails here after Phone's 40-second wait.
     */
    @BeforeClass
    public static void phone() throws Exception {
        // images and fonts need the emulated phone
        Phone.start(true);
    }

    @Test
    public void packsGiveTheImageAtItsIndexAndNoneBeyond() {
        // Index 18 of Images.res is a 240 by 26 strip, the same size as the combo strip area Phone
        // measures at the foot of the screen.
        Image strip = ImageLoader.loadImage("/res/Images.res", 18);
        assertEquals(240, strip.getWidth());
        assertEquals(26, strip.getHeight());
        assertEquals(7, ImageLoader.loadImage("/res/Images.res", 20).getWidth());
        // An index of -1 gives the whole pack, here 4 images, and an index gives an array of that
        // one image. An index past the last image, or a pack that isn't there, gives null rather
        // than an exception.
        assertEquals(4, ImageLoader.loadImages("/res/percs_high/Metal.res", -1).length);
        assertEquals(1, ImageLoader.loadImages("/res/percs_high/Metal.res", 1).length);
        assertNull(ImageLoader.loadImage("/res/Images.res", 21));
        assertNull(ImageLoader.loadImages("/res/percs_high/Metal.res", 5));
        assertNull(ImageLoader.loadImage("/res/missing.res", 0));
    }

    @Test
    public void wrappedLinesFitTheirWidthAndKeepEveryWord() {
        TextRenderer renderer = new TextRenderer("/res/Images.res");
        // The widths are measured with the small plain system font, so wrap is held to that font's
        // metrics.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "After 2 strokes you can make a superstroke. To do this, type key combination below.";
        Vector lines = renderer.wrap(text, 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Each line is at most 100 px wide, and joining the lines with single spaces must give
            // back the text exactly, so wrap breaks only at spaces and drops no word.
            assertTrue(line, font.stringWidth(line) <= 100);
            joined.append(i > 0 ? " " : "").append(line);
        }
        assertEquals(text, joined.toString());
        assertTrue(lines.size() > 3);
        // A word wider than the line is kept whole on its own line: "a", the long word and "b"
        // make 3 lines, even though the middle one is wider than 30 px.
        lines = renderer.wrap("a unbreakablewordwiderthanitsline b", 30);
        assertEquals(3, lines.size());
        assertEquals("unbreakablewordwiderthanitsline", lines.elementAt(1));

        renderer.setLineWidth(100);
        Image[] images = renderer.renderText(text, -1, true);
        // With true, there is one image per line that wrap(text, 100) gives, each as wide as the
        // line width set; with false, the first image is as wide as the unwrapped text.
        assertEquals(renderer.wrap(text, 100).size(), images.length);
        assertEquals(100, images[0].getWidth());
        assertEquals(font.stringWidth(text), renderer.renderText(text, -1, false)[0].getWidth());
    }

    @Test
    public void textTakesTheColourThatReadsOnItsBackground() {
        // -1 and -16777216 are opaque white and opaque black as ARGB ints. The first pair get
        // black text (0), and the last pair get white text.
        assertEquals(0, TextRenderer.textColor(-1));
        assertEquals(0, TextRenderer.textColor(-4934656));
        assertEquals(0xFFFFFF, TextRenderer.textColor(-16777216));
        assertEquals(0xFFFFFF, TextRenderer.textColor(-10197816));
    }

    private static TypingInput[] fighters() {
        // Damage 10 against the enemy's 100 health makes each plain strike a 10-point step, so the
        // tests below can trace health exactly.
        TypingInput player = new TypingInput("Gopnik");
        player.setPlayerControlled(true);
        player.setDamage(10);
        player.setAttackDelay(3);
        TypingInput enemy = new TypingInput("Metal");
        enemy.setAttackRate(0);
        return new TypingInput[]{player, enemy};
    }

    private static void frames(TypingInput player, TypingInput enemy, int count) {
        for (int i = 0; i < count; i++) {
            // Only the player is stepped, so the enemy never acts on its own in these traces.
            player.update(enemy, false, null, false);
        }
    }

    @Test
    public void strikesLandAfterTheirDelayAndSuperStrokesAndBoostsHitHarder() {
        TypingInput[] pair = fighters();
        TypingInput player = pair[0];
        TypingInput enemy = pair[1];
        player.beginAction();
        assertEquals(player.stateStrike, player.getState());
        // A delay of 3 means the strike lands on its third frame: 100 after two frames, 90 after
        // the third, and then the player is idle again.
        frames(player, enemy, 2);
        assertEquals(100, enemy.getHealth());
        frames(player, enemy, 1);
        assertEquals(90, enemy.getHealth());
        assertEquals(player.stateIdle, player.getState());
        // A super stroke takes 30, three times the damage: 90 to 60.
        player.setState(player.stateSuper);
        player.beginAction();
        frames(player, enemy, 3);
        assertEquals(60, enemy.getHealth());
        // Boosted, the next strike takes 15 (60 to 45), half again the damage of 10. Hits lower
        // health but never the maximum, which stays 100.
        player.setBoosted(true);
        player.beginAction();
        frames(player, enemy, 3);
        assertEquals(45, enemy.getHealth());
        assertEquals(100, enemy.getMaxHealth());
    }

    @Test
    public void healthStopsAtZeroAndTheBeatenCannotHitBack() {
        TypingInput[] pair = fighters();
        TypingInput player = pair[0];
        TypingInput enemy = pair[1];
        enemy.setHealth(15);
        enemy.beginAction();
        player.setState(player.stateSuper);
        player.beginAction();
        frames(player, enemy, 2);
        // The super stroke's 30 meets only 15 health, and health stops at 0 rather than going
        // below it; the frame on which it lands returns 2.
        assertEquals(2, player.update(enemy, false, null, false));
        assertEquals(0, enemy.getHealth());
        enemy.setState(enemy.stateDefeated);
        // The strike the enemy began stays in progress, but once it is defeated, none of a full
        // delay's worth of updates returns a strike or costs the player health.
        for (int i = 0; i < TypingInput.BASE_ATTACK_DELAY; i++) {
            assertEquals(0, enemy.update(player, true, null, false));
        }
        assertEquals(100, player.getHealth());
        assertEquals(enemy.stateDefeated, enemy.getState());
    }

    @Test
    public void theComboIsReadyAfterTwoStrokesAndRenewedByASuperStroke() {
        TypingInput[] pair = fighters();
        TypingInput player = pair[0];
        TypingInput enemy = pair[1];
        // With 1000 health the enemy survives the strokes below (10 + 10 + 30), so it never turns
        // defeated mid-test.
        enemy.setHealth(1000);
        TypingInput.applyLevel(5, player);
        String combo = player.getCombo();
        assertEquals(5, combo.length());
        for (int i = 0; i < combo.length(); i++) {
            assertTrue(combo, "123".indexOf(combo.charAt(i)) >= 0);
        }
        // Each plain stroke takes 3 frames to land; only after the second does the combo become
        // ready.
        for (int stroke = 0; stroke < 2; stroke++) {
            assertFalse(player.isComboReady());
            player.beginAction();
            frames(player, enemy, 3);
        }
        assertTrue(player.isComboReady());
        player.setState(player.stateSuper);
        player.beginAction();
        // The combo stays ready while the super stroke is in flight and is used up on the frame it
        // lands, when a combo of the same length, 5 keys, is in place.
        frames(player, enemy, 2);
        assertTrue("ready until the super stroke lands", player.isComboReady());
        frames(player, enemy, 1);
        assertFalse(player.isComboReady());
        assertEquals(5, player.getCombo().length());
    }

    @Test
    public void theEnemyStrikesOnlyWhenIdleAndNotWaiting() {
        TypingInput[] pair = fighters();
        TypingInput player = pair[0];
        TypingInput enemy = pair[1];
        // With rate 0 nothing happens. With rate 1000, update returns 1, a strike begun, only when
        // its second argument is true. It returns 0 while a strike is under way, and 0 when the
        // enemy is idle but waiting.
        assertEquals(0, enemy.update(player, true, null, false));
        enemy.setAttackRate(1000);
        assertEquals(0, enemy.update(player, false, null, false));
        assertEquals(1, enemy.update(player, true, null, false));
        enemy.beginAction();
        assertEquals(0, enemy.update(player, true, null, false));
        enemy.setWaiting(true);
        enemy.setState(enemy.stateIdle);
        assertEquals(0, enemy.update(player, true, null, false));
    }

    @Test
    public void talksAlternateSpeakersAndStopAtTheirLastLine() {
        BattleScript script = new BattleScript("/res/");
        script.loadDialog("Gopnik", "Metal");
        // Scene 0, talk 0 of the Gopnik and Metal dialog opens on the left speaker, and the next
        // line comes from the right.
        script.startScene(0, 0);
        assertEquals("You lost, mate?", script.getCurrentLine());
        assertEquals('L', script.getSpeakerSide(0));
        script.nextLine();
        assertEquals("Turn it up!", script.getCurrentLine());
        assertEquals('R', script.getSpeakerSide(script.getLineIndex()));
        assertFalse(script.isFinished());
        // Two more lines reach index 3, the last one, and the talk is finished; a further nextLine
        // stays on that line rather than running past it.
        script.nextLine();
        script.nextLine();
        assertTrue(script.isFinished());
        script.nextLine();
        assertEquals(3, script.getLineIndex());
        assertEquals("Time to mosh.", script.getCurrentLine());
        script.startScene(0, 1);
        assertEquals("Seeds, anyone?", script.getCurrentLine());
    }

    @Test
    public void everyCharacterHasThreePhrasesForEachSide() {
        BattleScript script = new BattleScript("/res/");
        String[] names = {"Gopnik", "Emogirl", "Metal", "Soldat", "Raper", "Footfan", "Anime", "Komper"};
        for (int i = 0; i < names.length; i++) {
            script.loadPhrases(names[i], 1);
            // The modulo pairs the last character with the first, so every character is loaded
            // once on each side.
            script.loadPhrases(names[(i + 1) % names.length], 2);
            script.startScene(1, 0);
            String player = script.getPhrase(2);
            assertEquals('L', script.getSpeakerSide(0));
            script.startScene(2, 0);
            // Scene 1 is spoken from the left and scene 2 from the right, and phrase 2 of each
            // side differs.
            assertNotEquals(player, script.getPhrase(2));
            assertEquals('R', script.getSpeakerSide(0));
        }
    }
}
