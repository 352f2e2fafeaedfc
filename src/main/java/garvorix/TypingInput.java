package garvorix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fighter: its sprites, health and strikes, the enemy's own choice of when to strike, and the
 * player's combo, a code of digits 1..3 that after two strokes fires a super stroke.
 * Frames in a fighter's pack follow the states: idle (also the portrait), strike, super stroke
 * and defeated.
 */
public final class TypingInput {

    public static final int BASE_HEALTH = 100;
    /**
     * Frames a strike takes from its start until it lands.
     */
    public static final int BASE_ATTACK_DELAY = 8;
    public static final int DEFAULT_DAMAGE = 8;
    /**
     * Chance, in tenths of a percent a frame, that an idle enemy starts a strike.
     */
    public static final int DEFAULT_ATTACK_RATE = 30;
    /**
     * Phrases each fighter has for its strikes.
     */
    private static final int PHRASE_COUNT = 3;
    private static final int SUPER_FACTOR = 3;

    public final int stateIdle = 0;
    public final int stateStrike = 1;
    public final int stateSuper = 2;
    public final int stateDefeated = 3;

    private final String name;
    private Image[] frames;
    private int x;
    private int y;
    private boolean isFacingRight;
    private int animTick;

    private int state = stateIdle;
    private int health = BASE_HEALTH;
    private int maxHealth = BASE_HEALTH;
    private int damage = DEFAULT_DAMAGE;
    private int attackRate = DEFAULT_ATTACK_RATE;
    private int attackDelay = BASE_ATTACK_DELAY;
    private boolean isBoosted;
    private boolean isPlayerControlled;
    private boolean isWaiting;
    /**
     * Frames left until the strike under way lands; 0 when none is.
     */
    private int actionTimer;
    private int phraseIndex;
    private int strokes;
    private String combo = "";

    public TypingInput(String name) {
        this.name = name;
    }

    //--------------------------------------------------------------------
    // Names and titles

    public static String lookupTitle(String name, String fallback) {
        String title = (String) ImageLoader.titles.get(name);
        return title == null ? fallback : title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return lookupTitle(name, name);
    }

    //--------------------------------------------------------------------
    // Sprites

    /**
     * Each character with its portrait, the first frame of its pack.
     */
    public static TypingInput[] loadAll(String[] names, String resourcePath) {
        TypingInput[] fighters = new TypingInput[names.length];
        for (int i = 0; i < names.length; i++) {
            fighters[i] = new TypingInput(names[i]);
            fighters[i].loadSprites(resourcePath + names[i], 1);
        }
        return fighters;
    }

    /**
     * Loads the first count frames of path + ".res", or all of them when count is -1.
     */
    public void loadSprites(String path, int count) {
        frames = ImageLoader.loadImages(path + ".res", count);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFacing(boolean facingRight) {
        isFacingRight = facingRight;
    }

    /**
     * Starts the breathing over, as the portraits do at each slide.
     */
    public void resetAnimation() {
        animTick = 0;
    }

    public void draw(Graphics g, int alignX, int alignY) {
        drawAt(g, x, y, alignX, alignY);
    }

    /**
     * Draws the frame of the current state. alignX 0 puts the edge the fighter faces at x, 1 its
     * centre and 2 its back edge; alignY 0 puts its top at y, 1 its centre and 2 its feet. An idle
     * fighter breathes: it stands one pixel higher for eight frames in every sixteen. The art faces
     * right and is mirrored for a fighter facing left.
     */
    public void drawAt(Graphics g, int x, int y, int alignX, int alignY) {
        Image frame = frames[Math.min(state, frames.length - 1)];
        int width = frame.getWidth();
        int left = x - width * alignX / 2;
        if (isFacingRight) {
            left = x - width + width * alignX / 2;
        }
        int top = y - frame.getHeight() * alignY / 2;
        if (state == stateIdle) {
            top -= (animTick / 8) % 2;
        }
        animTick++;
        if (isFacingRight) {
            g.drawImage(frame, left, top, 0);
        } else {
            ImageLoader.drawTransformed(g, frame, left, top, 0, 2);
        }
    }

    /**
     * Draws both fighters, the one striking last so that it stands in front.
     */
    public static void drawPair(TypingInput player, TypingInput enemy, Graphics g, int alignX, int alignY) {
        if (player.state == player.stateIdle) {
            player.draw(g, alignX, alignY);
            enemy.draw(g, alignX, alignY);
        } else {
            enemy.draw(g, alignX, alignY);
            player.draw(g, alignX, alignY);
        }
    }

    //--------------------------------------------------------------------
    // Fight values

    public void setPlayerControlled(boolean controlled) {
        isPlayerControlled = controlled;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    public void setAttackRate(int rate) {
        attackRate = rate;
    }

    public void setAttackDelay(int delay) {
        attackDelay = delay;
    }

    /**
     * A boosted fighter's strikes do half as much again.
     */
    public void setBoosted(boolean boosted) {
        isBoosted = boosted;
    }

    /**
     * A waiting fighter starts no strikes of its own.
     */
    public void setWaiting(boolean waiting) {
        isWaiting = waiting;
    }

    /**
     * Sets the health and its maximum.
     */
    public void setHealth(int health) {
        this.health = health;
        maxHealth = health;
    }

    public int getHealth() {
        return health;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    public void setState(int state) {
        this.state = state;
        animTick = 0;
    }

    public int getState() {
        return state;
    }

    //--------------------------------------------------------------------
    // Strikes

    /**
     * Starts the action of the current state: a super stroke, or a strike, which an idle fighter
     * turns to. It lands attackDelay frames later.
     */
    public void beginAction() {
        if (state == stateIdle) {
            state = stateStrike;
        }
        actionTimer = attackDelay;
        phraseIndex = randomPhraseIndex();
    }

    public int getPhraseIndex() {
        return phraseIndex;
    }

    public int randomPhraseIndex() {
        return ImageLoader.random(PHRASE_COUNT);
    }

    /**
     * One frame: lands a strike whose time has come, with the hit sound when sound is on, and lets
     * an enemy choose to strike. Returns 2 once the opponent's health is gone, 1 when this enemy
     * decides to strike (the caller then begins the action), else 0.
     */
    public int update(TypingInput opponent, boolean isEnemy, SoundPlayer hitSound, boolean soundOn) {
        if (actionTimer > 0 && --actionTimer == 0) {
            if (health > 0) {
                land(opponent, hitSound, soundOn);
            }
            if (state != stateDefeated) {
                state = stateIdle;
            }
        }
        if (opponent.health <= 0) {
            return 2;
        }
        if (isEnemy && !isWaiting && state == stateIdle && actionTimer == 0 && health > 0
                && ImageLoader.random(1000) < attackRate) {
            return 1;
        }
        return 0;
    }

    private void land(TypingInput opponent, SoundPlayer hitSound, boolean soundOn) {
        int hit = damage;
        if (state == stateSuper) {
            hit *= SUPER_FACTOR;
        }
        if (isBoosted) {
            hit += hit / 2;
        }
        opponent.health = Math.max(opponent.health - hit, 0);
        if (soundOn) {
            hitSound.play();
        }
        if (isPlayerControlled) {
            strokes++;
            if (state == stateSuper) {
                applyLevel(combo.length(), this);
            }
        }
    }

    //--------------------------------------------------------------------
    // Combo and codes

    /**
     * Readies a fighter for a fight: no strokes yet and a fresh combo of comboLength digits.
     */
    public static void applyLevel(int comboLength, TypingInput fighter) {
        fighter.strokes = 0;
        fighter.combo = randomCode(comboLength, null);
    }

    public boolean isComboReady() {
        return strokes >= 2;
    }

    public String getCombo() {
        return combo;
    }

    /**
     * length characters drawn from digits, or from "123" when digits is null.
     */
    public static String randomCode(int length, String digits) {
        if (digits == null) {
            digits = "123";
        }
        StringBuffer code = new StringBuffer();
        for (int i = 0; i < length; i++) {
            code.append(digits.charAt(ImageLoader.random(digits.length())));
        }
        return code.toString();
    }
}
