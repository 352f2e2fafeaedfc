/*
 * Runs a portrait 240x320 fighting game on a full-screen MIDP canvas. A game thread started by
 * startGame loads resources, then loops: it handles the queued key, advances timers and combat in
 * updateGame, and repaints. Input arrives on the UI thread through keyPressed and the pointer
 * callbacks, which only record a key code or a tap position. paint draws the current screen and
 * also turns taps on its hot spots into a queued key code, so touch and keypad take the same path
 * through handleKeyInput. Screens are integer states in currentState and share rendered image
 * arrays, which each transition re-renders before switching state. Settings and run progress go to
 * a record store through saveProgress and come back through loadProgress, which can jump straight
 * into a saved run.
 */
package garvorix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import unnamed.TrialChecker;

/**
 * Implements Runnable so run() is the game thread, while paint runs on the UI thread. The two
 * share most fields and hand work to each other through frameRendered and pendingAction.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Menu and help box: 150x168 at y 120. boxX = 120 - 75 = 45, which centres the box on the 240
     * px wide playfield.
     */
    private int boxY = 120;
    private int boxWidth = 150;
    private int boxHeight = 168;
    private int boxX = 120 - boxWidth / 2;
    private int stepX = 1;
    private int stepY = 1;

    private boolean isOptionsOpen = false;

    /**
     * Pause panel: 160 px wide (240 minus 40 on each side) and 120 tall. panelY runs from 320
     * (hidden) to 200 (open) and is moved by updateGame.
     */
    private int panelX = 40;
    private int panelWidth = 240 - (panelX << 1);
    private int panelHeight = 120;
    private int panelY = 320 - panelHeight;
    private int panelStepY = 20;

    /**
     * Both sound labels are kept so drawMenuItems can show the one that matches soundOn. Selection
     * indices count them as a single row.
     */
    private final String[] mainMenuItems = {"NEW GAME", "SOUND: ON", "SOUND: OFF", "HELP", "AUTHORS", "EXIT"};
    /**
     * Same merged sound row as the main menu, so this list shows four rows: CONTINUE, sound, HELP
     * and EXIT.
     */
    private final String[] pauseMenuItems = {"CONTINUE", "SOUND: ON", "SOUND: OFF", "HELP", "EXIT"};

    /**
     * Baseline y of both fighters. fighterOffsetX places them 8 px either side of the centre line.
     */
    private int bottomAreaY = 295;
    private int fighterOffsetX = 8;
    private int logoY = 146;
    private int fontSpacing = 3;

    /**
     * False while a loading screen is still loading. It is set once the sprites are in, which
     * switches the screen to its 'Press 5' button and lets select leave it.
     */
    private boolean readyForInput;
    private String resourcePath;

    /**
     * Rendered text shared by many screens. Each transition renders what the next screen needs
     * into these arrays before it changes currentState.
     */
    private Image[] titleImages = null;
    private Image[] menuImages = null;
    private Image[] descriptionImages = null;
    private Image[] hintImages = null;
    private Image[] overlayImages = null;
    private Image[] resultImages = null;

    /**
     * Selection for whichever list is active: a menu row, a carousel character or a pause row.
     */
    private int selectedIndex = 0;
    /**
     * Peace-offer selection saved when pausing and given back by CONTINUE.
     */
    private int savedSelectedIndex;
    private boolean running;

    /**
     * Keypad codes are set in run(). The soft keys depend on the detected handset and stay 0 when
     * no probe finds them.
     */
    private int selectKeyCode;
    private int leftKeyCode;
    private int rightKeyCode;
    private int upKeyCode;
    private int downKeyCode;
    private int softLeftKeyCode;
    private int softRightKeyCode;

    /**
     * Slide timing: the carousel steps every slideInterval / 2 and the pause panel every
     * slideInterval.
     */
    private long lastSlideTime;
    private long slideInterval = 200L;
    /**
     * Seven carousel slots, filled in run().
     */
    private int[] xPositions;
    private int[] yPositions;
    /**
     * Carousel neighbours. At rest they are the characters left and right of selectedIndex; during
     * a slide they are the outgoing and the incoming character.
     */
    private int prevFrameIndex;
    private int nextFrameIndex;
    private int animFrame;
    private int animDirection;
    private boolean isAnimating;

    /**
     * Key code queued for the game thread, with 0 meaning nothing is pending. Taps detected in
     * paint queue their codes here as well.
     */
    private int pendingAction = 0;
    /**
     * Incremented on every key press, so run() can tell whether a new key arrived while the
     * previous one was being handled.
     */
    private int keyPressCount;
    /**
     * One-character digit string for the key being handled, or empty for non-digit keys.
     */
    private String lastDigit = "";

    /**
     * States are numbered 0..10 in declaration order by incrementing stateIndex, so their values
     * follow the order of these fields.
     */
    private int stateIndex = 0;
    private final int stateMainMenu = stateIndex++;
    private final int stateCharacterSelect = stateIndex++;
    private final int stateFightSetup = stateIndex++;
    private final int stateFight = stateIndex++;
    private final int statePeaceOffer = stateIndex++;
    private final int stateWinScreen = stateIndex++;
    private final int stateHelp = stateIndex++;
    private final int stateAuthors = stateIndex++;
    private final int stateLose = stateIndex++;
    private final int stateFriendly = stateIndex++;
    private final int stateEnterName = stateIndex++;

    /**
     * State restored when help or the authors page is left.
     */
    private int returnState;
    /**
     * State restored by CONTINUE in the pause menu.
     */
    private int stateBeforePause;
    private int currentState = stateMainMenu;
    private boolean isPaused;
    private boolean isPauseAnimating;
    private boolean isGameOver;

    private TextRenderer textRenderer;
    /**
     * Player and enemy fighters. They are replaced whenever a new character is loaded and set to
     * null while memory is reclaimed.
     */
    private TypingInput playerInput = new TypingInput("");
    private TypingInput enemyInput = new TypingInput("");
    private boolean isWon;

    /**
     * Same counting scheme: dialogRunning is 0, dialogLastLine 1 and dialogClosed 2. dialogPhase is
     * dialogRunning while a dialog scene is running, dialogLastLine once its last line is up, and
     * dialogClosed when no dialog is open.
     */
    private int dialogPhaseIndex = 0;
    private final int dialogRunning = dialogPhaseIndex++;
    private final int dialogLastLine = dialogPhaseIndex++;
    private final int dialogClosed = dialogPhaseIndex++;
    private int dialogPhase = dialogClosed;
    // 0 - fight, 1 - friendly
    private int turnIndex = 0;

    /**
     * Dialog and phrase source for the current fight. It is created when a fight is set up.
     */
    private BattleScript battleScript;
    /**
     * Speech-bubble timing after a strike. Whichever of the two stamps is later decides which
     * delay applies.
     */
    private long playerStrikeTime;
    private long playerStrikeDelay = 1000L;
    private long enemyStrikeTime;
    private long enemyStrikeDelay = 1000L;
    private boolean isAttacking;
    /**
     * Minimum time on the lose screen before select starts a retry.
     */
    private long loseTime;
    private long loseDelay = 1500L;
    /**
     * Time the win banner stays up before the round ends.
     */
    private long winTime;
    private long winDelay = 3000L;

    /**
     * Run lists. enemyOrder is the shuffled opponent list; friendNames holds the player plus
     * enemies that became friends; defeatedEnemies holds those beaten, who walk in the final
     * scene; friendPortraits holds the images loaded for that scene.
     */
    private Vector enemyOrder;
    private Vector friendNames;
    private Vector defeatedEnemies;
    private Vector friendPortraits;
    /**
     * Position of the current opponent in enemyOrder. It is also saved as the marker of a run in
     * progress.
     */
    private int enemyIndex;

    private boolean soundOn;
    private boolean isHintVisible = false;
    private boolean isBlinkVisible2 = false;
    /**
     * Kept within 10..100 by both the key path and the pointer path.
     */
    private int soundVolume = 70;

    /**
     * Digits typed toward the combo. The preview copy is shown briefly after a super strike.
     */
    private String playerTypedText = "";
    private String playerTypedPreview = "";
    /**
     * Time of the last battle digit; the combo and peace-code timeouts in updateGame count from
     * it.
     */
    private long lastKeyTime;
    private long keyTimeout = 1000L;
    /**
     * When the last super strike started; the typed preview stays drawn for superStrokeDelay after
     * it.
     */
    private long superStrokeTime;
    private long superStrokeDelay = 200L;
    private boolean isSuperStroke;

    private final String[] peaceOptions = {"FIGHT", "FRIENDLY"};
    /**
     * Character ids. These indexes match characterTitles and the carousel sprite array.
     */
    private static String[] characterNames = {"Gopnik", "Emogirl", "Metal", "Soldat", "Raper", "Footfan", "Anime", "Komper"};
    private String[] helpTexts;
    private int helpIndex;
    private String[][] characterTitles;
    private TypingInput[] characters;

    /**
     * Loading-screen animation state; its behaviour is described in paint.
     */
    private int bounceOffset;
    private int bounceLimit;
    private int bounceDirection;
    private long bounceTimer;
    private long bounceStep;
    private boolean isBouncing;

    /**
     * Wins in the current run. They raise the enemy level and health and, after three, boost the
     * player.
     */
    private int winCount;
    /**
     * Set once the remaining enemies only just cover the wins still needed. The peace menu then
     * offers only FIGHT and the peace prompt is locked.
     */
    private boolean isLastRound;

    private Image sceneBackground;
    private Image bottomRightImage;
    private Image scoreFrameImage;
    /**
     * Final-scene walker: position, speed per step, walk frame and bob, advanced every
     * frameInterval.
     */
    private long lastFrameTime;
    private long frameInterval;
    private int bossX;
    private int bossY;
    private int bossStepX;
    private int bossStepY;
    private int bossFrame;
    private int bossBob;
    private int replyIndex;
    /**
     * Index into defeatedEnemies of the current walker.
     */
    private int bossIndex;

    /**
     * Enemy title shown in brackets on loading screens, taken from TypingInput.lookupTitle.
     */
    private String platformLabel;
    private long nextKeyResetTime;
    /**
     * Digits typed on the main menu and on the code-entry screen.
     */
    private String typedCode;
    private String expectedCode;
    private String expectedCodePrefix;
    /**
     * Misses on the code-entry screen, shown as the counter text.
     */
    private int wrongCodeCount;
    /**
     * Digits typed toward peaceCode, which is the random code shown in the peace prompt.
     */
    private String typedPeaceCode;
    private String peaceCode;

    /**
     * Hand-off between paint and renderAndWait.
     */
    private boolean frameRendered;
    private boolean isShowingSplash;
    private Image splashImage;
    private Image backImage;
    private Image bottomLeftImage;
    private Image battleBackground;
    /**
     * Periodic collection in the main loop every gcInterval (1234 ms).
     */
    private long lastGcTime;
    private long gcInterval;

    /**
     * Music and strike sounds. They are created in run() and all follow setVolume.
     */
    private SoundPlayer menuMusic;
    private SoundPlayer winMusic;
    private SoundPlayer finalMusic;
    private SoundPlayer kickSound;
    private SoundPlayer playerSound;

    /**
     * Peace prompt is open. It blocks other battle keys and stops combat bookkeeping in
     * updateGame.
     */
    private boolean isPeaceOffered;
    /**
     * Set when the peace code is entered. updateGame then ends the round with this enemy counted
     * as a friend.
     */
    private boolean isRoundEnding;
    /**
     * Losses against the current enemy, reset when a round ends. Two or more unlock the peace
     * prompt.
     */
    private int consecutiveLosses;
    /**
     * Alternates 0 and 1 each round to pick which tip the between-rounds screen shows.
     */
    private int characterVariant;
    /**
     * Current battle background, 0..2, or -1 before the first fight.
     */
    private int backgroundIndex;
    private int backgroundCount;

    private Image roundImage;
    private Image playerBarImage;
    /**
     * Super bar slide-in height, 0..26 px, stepped every barInterval.
     */
    private int superBarHeight;
    private int superBarMaxHeight;
    private int superBarStep;
    private long lastBarTime;
    private long barInterval;

    private Image comboButton1;
    private Image comboButton2;
    private Image comboButton3;
    private Image menuBackground;
    private Image extraImage;
    private Image borderTileImage;
    private Image borderTopTile;
    private Image borderBottomTile;
    private Image cornerTopLeftImage;
    private Image cornerBottomLeftImage;

    /**
     * Shared speech bubble for fight dialog, strike phrases and the final-scene exchange.
     */
    private TextBubble speechBubble;
    public static boolean isGameStarted = false;

    private int pointerX;
    private int pointerY;
    /**
     * 3x3 box around the last pointer position, tested against the buttonRect hot spots.
     */
    private HitBox pointerRect;
    /**
     * isPointerReleased is set on the UI thread; run() turns it into isPointerPressed for one
     * frame.
     */
    private boolean isPointerPressed;
    private boolean isPointerReleased;
    /**
     * Scratch rectangle reused for every hot spot, so its fields hold only the zone that was set
     * last.
     */
    private HitBox buttonRect;
    /**
     * Wins needed to reach the final scene.
     */
    private int winsToBoss;
    private boolean hasPointerEvents;
    /**
     * Offsets that centre the 240x320 playfield on the real screen.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    private Image arrowImage;

    public GameCanvas() {
        // Initial values. The constructor fixes the 240x320 playfield and the high-resolution
        // resource folder, and makes pointerRect a 3x3 box so a tap counts when it touches a hot
        // spot.
        helpTexts = new String[]{"2, 8 - menu navigate. 4, 6 - select character. 5 - action, strike.",
                "After 2 strokes you can make a superstroke. To do this, type key combination below.",
                "Remember, be careful when you choose your friend.",
                "After 2 defeats you may see FRIENDLY below. It means you can make peace with your rival..",
                "Be ready to fight!"};
        characterTitles = null;
        bounceLimit = 50;
        bounceDirection = 1;
        bounceStep = 50L;
        frameInterval = 50L;
        bossX = 50;
        bossY = 100;
        bossStepX = 2;
        bossStepY = 1;
        bossFrame = 1;
        bossBob = 0;
        platformLabel = "no";
        nextKeyResetTime = 1000L;
        expectedCode = "1397";
        expectedCodePrefix = "";
        typedPeaceCode = "";
        peaceCode = "";
        isShowingSplash = true;
        gcInterval = 1234L;
        backgroundIndex = -1;
        backgroundCount = 3;
        superBarMaxHeight = 26;
        superBarStep = 9;
        barInterval = 150L;
        pointerRect = new HitBox();
        buttonRect = new HitBox();
        winsToBoss = 4;
        setFullScreenMode(true);
        isGameStarted = false;
        resourcePath = "/res/percs_high/";
        pointerRect.width = 3;
        pointerRect.height = 3;
        hasPointerEvents = hasPointerEvents();
    }

    //--------------------------------------------------------------------
    // Drawing

    protected final void paint(Graphics g) {
        // Drawing happens in a fixed 240x320 space shifted by the centring offsets from run(). The
        // frame is cleared to black first.
        g.translate(screenOffsetX, screenOffsetY);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        // Labelled block, so a tap that hits a hot spot can skip the rest of the frame with break
        // drawing. The code after the block still undoes the translation, paints the margins and
        // sets frameRendered, which renderAndWait waits for.
        drawing:
        {
            // Until run() sets running after loading, only the current splash image is drawn.
            // renderAndWait shows each splash in turn.
            if (!running) {
                // show splash if not running
                if (isShowingSplash && splashImage != null) {
                    g.drawImage(splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                break drawing;
            }

            // Carousel of the eight fighters. The selected one sits at slot 3 of the seven-point
            // arc built in run(), with its neighbours at slots 0 and 6, all drawn 80 px lower.
            if (currentState == stateCharacterSelect) {
                g.drawImage(menuBackground, 0, 0, 0);
                // During a slide, animFrame 0..2 offsets into the arc. With animDirection > 0 (set
                // by a left press) the old centre moves through slots 3, 4, 5 and the incoming one
                // through 0, 1, 2. With a negative direction the old centre moves through 3, 2, 1
                // and the incoming one through 6, 5, 4.
                if (isAnimating) {
                    if (animDirection > 0) {
                        characters[prevFrameIndex].drawAt(g,
                                xPositions[3 + animFrame],
                                yPositions[3 + animFrame] + 80, 1, 2);
                        characters[nextFrameIndex].drawAt(g,
                                xPositions[animFrame],
                                yPositions[animFrame] + 80, 1, 2);
                    } else {
                        characters[prevFrameIndex].drawAt(g,
                                xPositions[3 - animFrame],
                                yPositions[3 - animFrame] + 80, 1, 2);
                        characters[nextFrameIndex].drawAt(g,
                                xPositions[6 - animFrame],
                                yPositions[6 - animFrame] + 80, 1, 2);
                    }

                    // The slide advances one slot every slideInterval / 2 = 100 ms, so three steps
                    // take about 300 ms. After the third step, the neighbours are recomputed with
                    // wrap-around from the selectedIndex that handleKeyInput has already wrapped.
                    if (System.currentTimeMillis() - lastSlideTime > slideInterval / 2L) {
                        animFrame++;
                        if (animFrame >= 3) {
                            isAnimating = false;
                            animFrame = 0;
                            prevFrameIndex = selectedIndex - 1;
                            if (prevFrameIndex < 0) {
                                prevFrameIndex = characters.length - 1;
                            }
                            nextFrameIndex = selectedIndex + 1;
                            if (nextFrameIndex > characters.length - 1) {
                                nextFrameIndex = 0;
                            }
                        }
                        System.out.println("mf: " + animFrame);
                        lastSlideTime = System.currentTimeMillis();
                    }
                }

                // When idle only the three resting characters are drawn, so prevFrameIndex and
                // nextFrameIndex must already hold the wrapped neighbours of selectedIndex.
                if (!isAnimating) {
                    characters[selectedIndex].drawAt(g,
                            xPositions[3],
                            yPositions[3] + 80, 1, 2);
                    characters[prevFrameIndex].drawAt(g,
                            xPositions[0],
                            yPositions[0] + 80, 1, 2);
                    characters[nextFrameIndex].drawAt(g,
                            xPositions[6],
                            yPositions[6] + 80, 1, 2);
                }

                // Two-line names lift the title block. One line starts 19 + 7 = 26 px from the
                // bottom and two lines start 25 + 7 = 32 px up, so the text starts at y 294 or at
                // y 288.
                int titleOffset = 19;
                if (characterTitles[selectedIndex].length > 1) {
                    titleOffset = 25;
                }
                titleOffset += 7;
                textRenderer.drawLines(g, 120, 320 - titleOffset,
                        characterTitles[selectedIndex]);

                // Touch zones, checked in order: the bottom-left and bottom-right corner buttons,
                // the centre figure, then the left and right side strips. The first hit queues the
                // matching key and ends the frame.
                buttonRect.x = 4;
                buttonRect.y = 284;
                buttonRect.width = 35;
                buttonRect.height = 30;
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = leftKeyCode;
                    break drawing;
                }
                buttonRect.x = 200;
                buttonRect.y = 284;
                buttonRect.width = 35;
                buttonRect.height = 30;
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = rightKeyCode;
                    break drawing;
                }
                buttonRect.x = 80;
                buttonRect.y = 110;
                buttonRect.width = 74;
                buttonRect.height = 125;
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = selectKeyCode;
                    break drawing;
                }
                buttonRect.x = 0;
                buttonRect.y = 85;
                buttonRect.width = 40;
                buttonRect.height = 125;
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = leftKeyCode;
                    break drawing;
                }
                buttonRect.x = 200;
                buttonRect.y = 85;
                buttonRect.width = 40;
                buttonRect.height = 125;
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = rightKeyCode;
                    break drawing;
                }
            }

            // Loading screen shown before a fight (stateFightSetup) and between rounds
            // (stateFriendly). The game thread loads sprites between renderAndWait calls, and this
            // branch is what animates while the thread is blocked.
            if (currentState == stateFightSetup || currentState == stateFriendly) {
                g.setColor(-16777216);
                g.fillRect(0, 0, 240, 320);
                drawFrame(g, 20, 6, 200, 43, -1);
                // titleImages holds three lines here: the bracketed enemy title, 'Loading...' and
                // 'Loading... Ok'. readyForInput picks which of the last two is shown.
                if (titleImages[0] != null) {
                    g.drawImage(titleImages[0], 120, 13, Graphics.TOP | Graphics.HCENTER);
                }

                if (!readyForInput) {
                    if (titleImages[1] != null) {
                        g.drawImage(titleImages[1], 120, 28, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (titleImages[2] != null) {
                    g.drawImage(titleImages[2], 120, 28, Graphics.TOP | Graphics.HCENTER);
                }

                // Description rows are 15 px apart. The first row is at y 64 before a fight, and
                // at 74 or 61 between rounds, depending on which tip characterVariant picked.
                drawFrame(g, 15, 54, 210, 235, -1);
                if (descriptionImages != null) {
                    if (currentState == stateFightSetup) {
                        for (int i = 0; i < descriptionImages.length; i++) {
                            g.drawImage(descriptionImages[i], 120, 64 + i * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (characterVariant == 1) {
                        for (int i = 0; i < descriptionImages.length; i++) {
                            g.drawImage(descriptionImages[i], 120, 74 + i * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        for (int i = 0; i < descriptionImages.length; i++) {
                            g.drawImage(descriptionImages[i], 120, 61 + i * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }

                // Loading-screen animation. bounceOffset runs between 0 and bounceLimit (50) and
                // steps every bounceStep (50 ms). The clamp is applied before the step, so one
                // step can carry it briefly past either end. While loading, it moves by random
                // amounts and drives the sliding block. Once readyForInput is set, it moves by 1
                // and toggles isBouncing whenever it lands on a multiple of 5, which blinks the
                // "Press '5'" hint.
                if (System.currentTimeMillis() - bounceTimer > bounceStep) {
                    if (bounceOffset > bounceLimit) {
                        bounceDirection = -1;
                        bounceOffset = bounceLimit;
                    } else if (bounceOffset < 0) {
                        bounceDirection = 1;
                        bounceOffset = 0;
                    }
                    if (!readyForInput) {
                        bounceOffset = bounceOffset + bounceDirection * ImageLoader.random(10);
                    } else {
                        bounceOffset = bounceOffset + bounceDirection;
                    }
                    bounceTimer = System.currentTimeMillis();
                    if (bounceOffset % 5 == 0) {
                        isBouncing = !isBouncing;
                    }
                }

                // Once loading is done, the bottom frame becomes a 'Press 5' button whose text
                // blinks with isBouncing. Tapping it queues the select key.
                if (readyForInput) {
                    drawFrame(g, 75, 293, 90, 25, -1);
                    if (isBouncing && hintImages[0] != null) {
                        g.drawImage(hintImages[0], 120, 299, Graphics.TOP | Graphics.HCENTER);
                    }
                    buttonRect.x = 81;
                    buttonRect.y = 299;
                    buttonRect.width = 78;
                    buttonRect.height = 13;
                    if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                        pendingAction = selectKeyCode;
                        break drawing;
                    }
                } else {
                    // loading indicator
                    drawFrame(g, 75, 293, 90, 25, -16777216);
                    g.setColor(250, 240, 120);
                    // The block follows bounceOffset, so its x runs from 82 at 0 to about 132 at
                    // 50.
                    g.fillRoundRect(82 + bounceOffset, 300, 25, 11, 5, 5);
                }
            }

            // Menu-family screens share the menu background. stateHelp opened from the pause menu
            // also enters here, but the boxed help page is skipped while isPaused, and the battle
            // branch below draws over the background.
            if (currentState == stateMainMenu || currentState == stateHelp || currentState == stateAuthors) {
                if (menuBackground != null) {
                    g.drawImage(menuBackground, 0, 0, 0);
                }

                // The main menu uses prefixIndex 1, so only one of the two sound items is drawn.
                if (currentState == stateMainMenu) {
                    drawFrame(g, boxX, boxY, boxWidth, boxHeight, -16777216);
                    drawMenuItems(g, menuImages, 1, boxX + boxWidth / 2, boxY + 20, 1, 0, selectedIndex);
                }

                // Help page 0 adds an underlined title and the 'Controls' heading. Later pages
                // move the wrapped text up 35 px into the space those leave.
                if (currentState == stateHelp && !isPaused) {
                    drawFrame(g, boxX, boxY, boxWidth, boxHeight, -1);
                    int extraY = 0;
                    if (helpIndex == 0) {
                        if (titleImages[0] != null) {
                            g.drawImage(titleImages[0], boxX + boxWidth / 2, boxY + 7 + 10, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(0);
                            g.drawLine(120 - titleImages[0].getWidth() / 2, boxY + 7 + 10 + titleImages[0].getHeight(), 120 + titleImages[0].getWidth() / 2, boxY + 7 + 10 + titleImages[0].getHeight());
                        }
                        if (descriptionImages[0] != null)
                            g.drawImage(descriptionImages[0], boxX + 10, boxY + 25 + 10, 0);
                    }
                    else
                        extraY = -35;

                    if (hintImages != null) {
                        for (int i = 0; i < hintImages.length; i++) {
                            g.drawImage(hintImages[i], boxX + 10, boxY + 42 + i * 15 + extraY + 10, 0);
                        }
                    }
                    // Grey left and right arrows with the page counter '[ n ]' under them. Taps on
                    // the right arrow or the counter go forward and the left arrow goes back. Any
                    // other tap, anywhere, queues select, which leaves help.
                    g.setColor(200, 200, 200);
                    g.fillTriangle(boxX + boxWidth / 2 - 23, boxY + boxHeight - 13, boxX + boxWidth / 2 - 17, boxY + boxHeight - 17, boxX + boxWidth / 2 - 17, boxY + boxHeight - 9);
                    g.fillTriangle(boxX + boxWidth / 2 + 17, boxY + boxHeight - 17, boxX + boxWidth / 2 + 17, boxY + boxHeight - 9, boxX + boxWidth / 2 + 23, boxY + boxHeight - 13);
                    textRenderer.drawString(g, "[ " + (helpIndex + 1) + " ]", boxX + boxWidth / 2, boxY + boxHeight - 20, 1, 0, false);
                    buttonRect.x = boxX + boxWidth / 2 + 14;
                    buttonRect.y = boxY + boxHeight - 18;
                    buttonRect.width = 9;
                    buttonRect.height = 9;
                    if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                        pendingAction = rightKeyCode;
                        break drawing;
                    }
                    buttonRect.x = boxX + boxWidth / 2 - 24;
                    buttonRect.y = boxY + boxHeight - 18;
                    buttonRect.width = 9;
                    buttonRect.height = 9;
                    if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                        pendingAction = leftKeyCode;
                        break drawing;
                    }
                    buttonRect.x = boxX + boxWidth / 2 - 8;
                    buttonRect.y = boxY + boxHeight - 19;
                    buttonRect.width = 14;
                    buttonRect.height = 11;
                    if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                        pendingAction = rightKeyCode;
                        break drawing;
                    }
                    if (isPointerPressed) {
                        pendingAction = selectKeyCode;
                        break drawing;
                    }
                }
                // Authors page. Odd rows are indented 5 px and even rows sit 2 px lower; the last
                // row gets its own offset, 5 px right and 2 px up. Any tap leaves the page.
                if (currentState == stateAuthors) {
                    drawFrame(g, boxX, boxY, boxWidth, boxHeight, -1);
                    if (titleImages[0] != null) {
                        g.drawImage(titleImages[0], boxX + boxWidth / 2, boxY + 7 + 10, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0);
                        g.drawLine(120 - titleImages[0].getWidth() / 2, boxY + 7 + 10 + titleImages[0].getHeight(), 120 + titleImages[0].getWidth() / 2, boxY + 7 + 10 + titleImages[0].getHeight());
                    }
                    if (descriptionImages != null) {
                        for (int i = 0; i < descriptionImages.length; i++) {
                            int extraX;
                            int extraY;
                            if (i % 2 == 1) {
                                extraX = 5;
                                extraY = 0;
                            } else {
                                extraX = 0;
                                extraY = 2;
                            }
                            if (i == descriptionImages.length - 1) {
                                extraX = 5;
                                extraY = -2;
                            }
                            g.drawImage(descriptionImages[i], boxX + 15 + extraX, boxY + 20 + i * 15 + extraY + 10, 0);
                        }
                    }
                    if (isPointerPressed) {
                        pendingAction = selectKeyCode;
                        break drawing;
                    }
                }
            }

            // Battle screen. It is also drawn behind help opened from the pause menu (stateHelp
            // with isPaused), so the fight stays visible under the panel.
            if (
                    currentState == stateFight
                            || currentState == statePeaceOffer
                            || currentState == stateLose
                            || currentState == stateHelp && isPaused
            ) {
                if (battleBackground != null) {
                    g.drawImage(battleBackground, 0, 0, 0);
                }
                // extraImage is loaded only with background 0 and is layered on top of it.
                if (backgroundIndex == 0) {
                    g.drawImage(extraImage, 182, 194, 0);
                }

                // Both fighters are drawn together by TypingInput.drawPair.
                TypingInput.drawPair(playerInput, enemyInput, g, 0, 2);
                if (currentState == stateFight) {
                    // In a fight the bubble stays up while a dialog scene runs. Otherwise it stays
                    // up after the latest strike: playerStrikeDelay after a player strike (stamped
                    // in playerStrikeTime) or enemyStrikeDelay after an enemy strike (stamped in
                    // enemyStrikeTime). isAttacking is cleared only once that delay has passed, and
                    // not while paused mid-attack.
                    if (dialogPhase != dialogClosed) {
                        speechBubble.draw(g, !isPeaceOffered);
                    } else if (playerStrikeTime > enemyStrikeTime) {
                        if (
                                System.currentTimeMillis() - playerStrikeTime >= playerStrikeDelay
                                        && (!isPaused || !isAttacking)
                        ) {
                            isAttacking = false;
                        } else {
                            speechBubble.draw(g, !isPeaceOffered);
                        }
                    } else if (
                            System.currentTimeMillis() - enemyStrikeTime >= enemyStrikeDelay
                                    && (!isPaused || !isAttacking)
                    ) {
                        isAttacking = false;
                    } else {
                        speechBubble.draw(g, !isPeaceOffered);
                    }

                    // While a dialog runs, tapping the bubble advances it. Otherwise a tall zone
                    // at x 115..185, y 180..295 (the area above the fighters' baseline) acts as
                    // the strike key.
                    if (dialogPhase != dialogClosed) {
                        if (isPointerPressed && speechBubble.contains(pointerX + 1, pointerY + 1)) {
                            pendingAction = selectKeyCode;
                        }
                    } else {
                        buttonRect.x = 115;
                        buttonRect.y = bottomAreaY - 115;
                        buttonRect.width = 70;
                        buttonRect.height = 115;
                        if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                            pendingAction = selectKeyCode;
                        }
                    }
                }
                else if (currentState == statePeaceOffer) {
                    // Peace-offer menu (FIGHT and FRIENDLY, or FIGHT alone in the last round). The
                    // enemy title sits in a white pill at the top right, sized from
                    // titleImages[0].
                    if (!isPaused) {
                        drawFrame(g, 70, 62, 100, 65, -16777216);
                        drawMenuItems(g, menuImages, 0, 120, 72, 1, 0, selectedIndex);
                        g.setColor(-1);
                        g.fillRoundRect(240 - titleImages[0].getWidth() - 8, 4, titleImages[0].getWidth() + 12, 13, 5, 5);
                        if (titleImages[0] != null) {
                            g.drawImage(titleImages[0], 240 - titleImages[0].getWidth() - 4, 4, 0);
                        }
                    }
                } else if (currentState == stateLose) {
                    // Lose box with the three result lines. A tap inside queues select, which
                    // handleKeyInput ignores until loseDelay has passed.
                    drawFrame(g, 56, 20, 128, 60, -1);
                    if (resultImages != null) {
                        for (int i = 0; i < resultImages.length; i++) {
                            g.drawImage(resultImages[i], 120, 27 + i * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    buttonRect.x = 62;
                    buttonRect.y = 26;
                    buttonRect.width = 116;
                    buttonRect.height = 48;
                    if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                        pendingAction = selectKeyCode;
                    }
                }

                // Peace-code prompt, drawn over whichever battle sub-state is active. The typed
                // code follows the prompt lines, and on touch devices three buttons stand in for
                // keys 1, 2 and 3.
                if (isPeaceOffered) {
                    drawFrame(g, 56, 20, 128, 60, -4934656);
                    if (resultImages != null) {
                        for (int i = 0; i < resultImages.length - 1; i++) {
                            g.drawImage(titleImages[i], 120, 26 + i * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                        g.drawImage(titleImages[resultImages.length - 1], 100, 26 + (titleImages.length - 1) * 15, 0);
                    }

                    textRenderer.drawString(g, typedPeaceCode, 100, 56, 0, 0, true);
                    if (hasPointerEvents) {
                        g.drawImage(comboButton1, 205, 180, 0);
                        g.drawImage(comboButton2, 205, 220, 0);
                        g.drawImage(comboButton3, 205, 260, 0);
                        buttonRect.x = 205;
                        buttonRect.width = 32;
                        buttonRect.height = 32;
                        buttonRect.y = 180;
                        if (isPointerPressed && buttonRect.intersects(pointerRect)) // 1
                            pendingAction = Canvas.KEY_NUM1;
                        buttonRect.y = 220;
                        if (isPointerPressed && buttonRect.intersects(pointerRect)) // 2
                            pendingAction = Canvas.KEY_NUM2;
                        buttonRect.y = 260;
                        if (isPointerPressed && buttonRect.intersects(pointerRect)) // 3
                            pendingAction = Canvas.KEY_NUM3;
                    }
                }

                // Win banner over the fight until the round ends.
                if (isWon) {
                    drawFrame(g, 65, 40, 110, 32, -16777216);
                    if (resultImages[0] != null) {
                        g.drawImage(resultImages[0], 120, 50, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (currentState == stateFight) {
                    if (turnIndex == 0 && dialogPhase == dialogClosed) {
                        g.drawImage(roundImage, 120 - roundImage.getWidth() - 1, 1, 0);
                        ImageLoader.drawTransformed(g, roundImage, 121, 1, 0, Sprite.TRANS_MIRROR);
                        // Health bars. roundImage is drawn on the left and mirrored on the right,
                        // then the lost share of each bar (0..99 px) is blacked out from the
                        // centre outward. Example: max 100 and health 50 give 99 * 50 / 100 = 49,
                        // so the player's bar is covered from x 68 to 117.
                        int playerLost = 99 * (playerInput.getMaxHealth() - playerInput.getHealth()) / playerInput.getMaxHealth();
                        int enemyLost = 99 * (enemyInput.getMaxHealth() - enemyInput.getHealth()) / enemyInput.getMaxHealth();
                        g.setColor(0, 0, 0);
                        g.fillRect(117 - playerLost, 3, playerLost, 17);
                        g.fillRect(123, 3, enemyLost, 17);
                    }
                    // While a combo is available, the super bar slides up by superBarHeight and
                    // the combo digits are drawn with the typed prefix. For superStrokeDelay after
                    // a super strike, the typed preview is drawn over them.
                    if (playerInput.isComboReady()) {
                        g.drawImage(playerBarImage, 120, 320 - superBarHeight, Graphics.TOP | Graphics.HCENTER);
                        textRenderer.drawCombo(g, 120, 320 - superBarHeight + 11, playerInput.getCombo(), playerTypedText);
                        if (isSuperStroke)
                            textRenderer.drawCombo(g, 120, 320 - superBarHeight + 11, playerInput.getCombo(), playerTypedPreview);
                        // On touch devices, buttons at x 205 stand in for keys 1, 2 and 3 for
                        // typing the combo.
                        if (!isWon && hasPointerEvents) {
                            g.drawImage(comboButton1, 205, 180, 0);
                            g.drawImage(comboButton2, 205, 220, 0);
                            g.drawImage(comboButton3, 205, 260, 0);
                            buttonRect.x = 205;
                            buttonRect.width = 32;
                            buttonRect.height = 32;
                            buttonRect.y = 180;
                            if (isPointerPressed && buttonRect.intersects(pointerRect)) // 1
                                pendingAction = Canvas.KEY_NUM1;
                            buttonRect.y = 220;
                            if (isPointerPressed && buttonRect.intersects(pointerRect)) // 2
                                pendingAction = Canvas.KEY_NUM2;
                            buttonRect.y = 260;
                            if (isPointerPressed && buttonRect.intersects(pointerRect)) // 3
                                pendingAction = Canvas.KEY_NUM3;
                        }
                    }
                }

                // Pause panel at panelY, which updateGame slides. It lists the pause menu, or,
                // after Help was picked from it, the short control hints; any tap there queues
                // select to go back.
                if (isPauseAnimating) {
                    drawFrame(g, panelX, panelY, panelWidth, panelHeight, -16777216);
                    if (currentState != stateHelp) {
                        drawMenuItems(g, overlayImages, 2, panelX + panelWidth / 2, panelY + 10, 1, 0, selectedIndex);
                    } else {
                        drawFrame(g, panelX, panelY, panelWidth, panelHeight, -1);
                        if (descriptionImages[0] != null) {
                            g.drawImage(descriptionImages[0], panelX + panelWidth / 2, panelY + 10, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (hintImages != null) {
                            for (int i = 0; i < hintImages.length; i++) {
                                g.drawImage(hintImages[i], panelX + 10, panelY + 27 + i * 15, 0);
                            }
                        }
                        if (isPointerPressed) {
                            pendingAction = selectKeyCode;
                        }
                    }
                }
            }

            // Code-entry screen: title, a counter line that updateGame re-renders on misses, and
            // the typed digits after the hint at the bottom.
            if (currentState == stateEnterName) {
                g.setColor(-16777216);
                g.fillRect(0, 0, 240, 320);
                if (titleImages[0] != null)
                    g.drawImage(titleImages[0], 120, 20, Graphics.TOP | Graphics.HCENTER);
                if (descriptionImages[0] != null)
                    g.drawImage(descriptionImages[0], 120, 50, Graphics.TOP | Graphics.HCENTER);
                if (hintImages[0] != null) {
                    g.drawImage(hintImages[0], 97, 304, 0);
                }
                textRenderer.drawString(g, typedCode, 97, 304, 0, 0, true);
            }

            // Final scene: each defeated enemy in turn walks across the scene background, then a
            // short exchange plays. The walker advances one step per frameInterval (50 ms) until
            // bossY passes 380.
            if (currentState == stateWinScreen) {
                g.drawImage(sceneBackground, 0, 0, 0);
                if (
                        System.currentTimeMillis() - lastFrameTime > frameInterval
                                && bossY < 380
                ) {
                    // bossFrame counts 0..9. bossBob is 2 from frame 9 through frame 3 and 0 from
                    // frame 4, which gives a 2 px bob once every ten steps.
                    bossFrame = (bossFrame + 1) % 10;
                    if (bossFrame == 9) {
                        bossBob = 2;
                    }
                    if (bossFrame == 4) {
                        bossBob = 0;
                    }
                    // At x 203 the walk turns into a fall: horizontal speed drops to 1 and
                    // vertical speed grows by 5 each step (1, 6, 11, ...), so the figure leaves
                    // the bottom within a few steps.
                    if (bossX >= 203) {
                        bossStepY += 5;
                        bossStepX = 1;
                        bossBob = 0;
                    }
                    bossX += bossStepX;
                    bossY += bossStepY;
                    lastFrameTime = System.currentTimeMillis();
                    // Leaving the screen starts the enemy's line: scene 2 of battleScript with a
                    // random phrase index from the enemy, shown on the right. handleKeyInput
                    // continues the exchange from there.
                    if (bossY > 380) {
                        battleScript.startScene(2, turnIndex);
                        dialogPhase = dialogRunning;
                        replyIndex = enemyInput.randomPhraseIndex();
                        speechBubble.show(battleScript.getPhrase(replyIndex), textRenderer, 'R', 1);
                        speechBubble.setVisible(true);
                    }
                }
                // The clip keeps the walker within the right part of the scene, above y 224.
                g.setClip(117, 0, 123, 224);
                enemyInput.setPosition(bossX, bossY + bossBob);
                enemyInput.draw(g, 1, 2);
                g.setClip(0, 0, 240, 320);
                g.drawImage(scoreFrameImage, 117, 6, 0);
                g.drawImage(bottomRightImage, 182, 212, 0);
                // Friend portraits are mirrored and bottom-aligned at four fixed spots. With fewer
                // than three friends, they all sit 15 px lower.
                for (int i = 0; i < friendPortraits.size(); i++) {
                    Image nextImage = (Image) friendPortraits.elementAt(i);
                    int imageHeight = nextImage.getHeight();
                    int portraitX, portraitY;
                    if (i == 0) {
                        portraitX = 25;
                        portraitY = 300;
                    } else if (i == 1) {
                        portraitX = 70;
                        portraitY = 300;
                    } else if (i == 2) {
                        portraitX = 2;
                        portraitY = 318;
                    } else {
                        portraitX = 45;
                        portraitY = 315;
                    }

                    if (friendPortraits.size() < 3) {
                        portraitY += 15;
                    }

                    ImageLoader.drawTransformed(g, nextImage, portraitX, portraitY - imageHeight, 0, Sprite.TRANS_MIRROR);
                }
                if (dialogPhase != dialogClosed) {
                    speechBubble.draw(g, true);
                    if (isPointerPressed && speechBubble.contains(pointerX + 1, pointerY + 1)) {
                        pendingAction = selectKeyCode;
                    }
                }
            }

            // GAME OVER banner, drawn over the final scene while the game thread holds it for
            // about two seconds.
            if (isGameOver) {
                drawFrame(g, 60, 50, 120, 32, -16777216);
                if (resultImages[0] != null) {
                    g.drawImage(resultImages[0], 120, 60, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // On these screens, while not paused, a bottom-right back button acts as the right
            // soft key, which pauses.
            if (
                    !isPaused
                            && (currentState == stateFight
                            || currentState == statePeaceOffer
                            || currentState == stateEnterName
                            || currentState == stateLose)
            ) {
                buttonRect.x = 200;
                buttonRect.y = 310;
                buttonRect.width = 40;
                buttonRect.height = 10;
                g.drawImage(backImage, 240 - backImage.getWidth() - 1, 320 - backImage.getHeight(), 0);
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = softRightKeyCode;
                    break drawing;
                }
            }

            // After two or more losses in a row, outside the last round, a bottom-left button acts
            // as the left soft key, which toggles the peace prompt.
            if (
                    !isLastRound
                            && !isPaused
                            && consecutiveLosses > 1
                            && (currentState == stateFight
                            || currentState == statePeaceOffer
                            || currentState == stateLose)
            ) {
                buttonRect.x = 0;
                buttonRect.y = 310;
                buttonRect.width = 45;
                buttonRect.height = 10;
                g.setColor(-1118482);
                g.fillRect(buttonRect.x, buttonRect.y, buttonRect.width, buttonRect.height);
                g.drawImage(bottomLeftImage, 1, 320 - bottomLeftImage.getHeight(), 0);
                if (isPointerPressed && buttonRect.intersects(pointerRect)) {
                    pendingAction = softLeftKeyCode;
                }
            }
        }
        // Undoes the translation and blacks out the margins around the centred playfield on larger
        // screens. Each margin is as wide as its offset, which is half the spare width or height.
        g.translate(-screenOffsetX, -screenOffsetY);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        if (screenOffsetY != 0) {
            g.fillRect(0, 0, getWidth(), screenOffsetY);
            g.fillRect(0, 320 + screenOffsetY, getWidth(), screenOffsetY);
        }
        if (screenOffsetX != 0) {
            g.fillRect(0, screenOffsetY, screenOffsetX, getHeight());
            g.fillRect(240 + screenOffsetX, screenOffsetY, screenOffsetX, getHeight());
        }
        // Set last, so renderAndWait on the game thread returns only after a full paint.
        frameRendered = true;
    }

    /**
     * Blocks the game thread until paint has run once, so the screen really updates between long
     * loading steps. It yields, rather than sleeps, while it waits.
     */
    private void renderAndWait() {
        frameRendered = false;
        repaint();
        while (!frameRendered) {
            Thread.yield();
        }
    }

    //--------------------------------------------------------------------

    private void buildEnemyOrder(String exclude) {
        // Shuffles the eight character indices by swapping slot 0 with slot 1 + random(7), 24
        // times over. The names are then copied into enemyOrder in that order, leaving out
        // exclude, so a player name from characterNames leaves seven enemies.
        int[] order = new int[8];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = 0; i < 24; i++) {
            int idx = 1 + ImageLoader.random(order.length - 1);
            int tmp = order[idx];
            order[idx] = order[0];
            order[0] = tmp;
        }
        enemyOrder.removeAllElements();
        for (int i = 0; i < order.length; i++) {
            String name = characterNames[order[i]];
            if (!name.equals(exclude)) {
                enemyOrder.addElement(name);
                System.out.println("yes: " + name);
            }
        }
    }

    /**
     * Starts run() on its own thread; every game-thread step happens there.
     */
    public final void startGame() {
        new Thread(this).start();
    }

    /**
     * Game thread. It sets up keys and layout, loads resources behind two splash screens, restores
     * saved settings and possibly a saved run, then loops until running is cleared. At the end it
     * saves and quits.
     */
    public final void run() {
        // With this value none of the vendor branches match, so the soft keys are found by the
        // probing in the final else.
        String platform = "emulator";
        leftKeyCode = Canvas.KEY_NUM4;
        rightKeyCode = Canvas.KEY_NUM6;
        upKeyCode = Canvas.KEY_NUM2;
        downKeyCode = Canvas.KEY_NUM8;
        selectKeyCode = Canvas.KEY_NUM5;
        // soft key codes differ between vendors
        if (platform.toUpperCase().equals("MOTOROLA")) {
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                softLeftKeyCode = -21;
                softRightKeyCode = -22;
            } else {
                softLeftKeyCode = 21;
                softRightKeyCode = 22;
            }
        } else if (platform.toUpperCase().equals("LG")) {
            softLeftKeyCode = -202;
            softRightKeyCode = -203;
        } else if (platform.toUpperCase().equals("NOKIA")) {
            softLeftKeyCode = -6;
            softRightKeyCode = -7;
        } else if (platform.toUpperCase().equals("SIEMENS")) {
            softLeftKeyCode = -1;
            softRightKeyCode = -4;
        } else {
            // Probing order: a Siemens-only class, then a Motorola-only class, then key names
            // containing 'SOFT' for 21, -21 and -6, followed by the full scan. The first class
            // found wins; among the key-name checks, a later match overwrites an earlier one.
            softLeftKeyCode = 0;
            softRightKeyCode = 0;
            platformLabel = "нет";
            try {
                Class.forName("com.siemens.mp.game.Light");
                softLeftKeyCode = -1;
                softRightKeyCode = -4;
                platformLabel = "сименс";
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                        softLeftKeyCode = -21;
                        softRightKeyCode = -22;
                    } else {
                        softLeftKeyCode = 21;
                        softRightKeyCode = 22;
                    }
                    platformLabel = "моторола";
                } catch (ClassNotFoundException e2) {
                    try {
                        if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                            softLeftKeyCode = 21;
                            softRightKeyCode = 22;
                            platformLabel = "+двадцать один";
                        }
                        if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                            softLeftKeyCode = -21;
                            softRightKeyCode = -22;
                            platformLabel = "-двадцать один";
                        }
                        if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                            softLeftKeyCode = -6;
                            softRightKeyCode = -7;
                            platformLabel = "-шесть";
                        }
                    } catch (Exception e3) {
                    }
                    // Last resort: scans codes -127..126 for key names containing "SOFT", taking
                    // one that contains "1" as left and one that contains "2" as right. Later
                    // matches override earlier ones. Any code whose name lookup throws sets a key
                    // not found yet to -6/-7 before the scan continues.
                    for (int code = -127; code < 127; code++) {
                        try {
                            if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                                if (getKeyName(code).indexOf("1") >= 0) {
                                    softLeftKeyCode = code;
                                }
                                if (getKeyName(code).indexOf("2") >= 0) {
                                    softRightKeyCode = code;
                                }
                            }
                            platformLabel = "в цикле";
                        } catch (Exception e3) {
                            if (softLeftKeyCode == 0) {
                                softLeftKeyCode = -6;
                            }
                            if (softRightKeyCode == 0) {
                                softRightKeyCode = -7;
                            }
                            platformLabel = "другие";
                        }
                    }
                }
            }
        }
        // Seven carousel slots 40 px apart, from x 0 to 240, on a symmetric arc whose lowest
        // point, y 150, is the centre slot 3.
        xPositions = new int[7];
        yPositions = new int[7];
        for (int i = 0; i < 7; i++) {
            xPositions[i] = i * 40;
        }
        yPositions[0] = 120;
        yPositions[1] = 132;
        yPositions[2] = 142;
        yPositions[3] = 150;
        yPositions[4] = 142;
        yPositions[5] = 132;
        yPositions[6] = 120;
        // The run lists must exist before loadProgress, because loadProgress may fill them.
        friendNames = new Vector();
        defeatedEnemies = new Vector();
        friendPortraits = new Vector();
        enemyOrder = new Vector();
        // Display titles per character, in the same order as characterNames. FOOTBALL FAN is split
        // over two lines, and paint lifts the title block for it.
        characterTitles = new String[8][];
        characterTitles[0] = new String[1];
        characterTitles[0][0] = "LAD";
        characterTitles[1] = new String[1];
        characterTitles[1][0] = "EMO GIRL";
        characterTitles[2] = new String[1];
        characterTitles[2][0] = "METALHEAD";
        characterTitles[3] = new String[1];
        characterTitles[3][0] = "SOLDIER";
        characterTitles[4] = new String[1];
        characterTitles[4][0] = "RAPPER";
        characterTitles[5] = new String[2];
        characterTitles[5][0] = "FOOTBALL";
        characterTitles[5][1] = "FAN";
        characterTitles[6] = new String[1];
        characterTitles[6][0] = "ANIME GIRL";
        characterTitles[7] = new String[1];
        characterTitles[7][0] = "COMPUTER GEEK";
        ImageLoader.prepareTitles(characterNames, characterTitles, 20);
        // Centres the playfield. On a 240x320 screen both offsets are 0; on 320x480 they are 40
        // and 80.
        screenOffsetX = (getWidth() - 240) / 2;
        screenOffsetY = (getHeight() - 320) / 2;
        System.out.println("scrDX: " + screenOffsetX);
        System.out.println("scrDY: " + screenOffsetY);
        try {
            ImageLoader.init();
            // The first splash is shown through renderAndWait, then dropped and its memory
            // reclaimed before the second splash loads. The second one stays up at least one
            // second.
            splashImage = ImageLoader.loadImage("/res/Images.res", 0);
            textRenderer = new TextRenderer("/res/Images.res");
            renderAndWait();
            splashImage = null;
            collectGarbage();
            long splashStart = System.currentTimeMillis();
            splashImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 0);
            if (System.currentTimeMillis() - splashStart < 1000L) {
                sleepMillis(1000L - (System.currentTimeMillis() - splashStart));
            }
            renderAndWait();
            splashImage = null;
            collectGarbage();
            // Main resource load. If it finishes in under 1.5 s, the thread sleeps for the rest so
            // the second splash stays up that long.
            long loadStart = System.currentTimeMillis();
            bottomLeftImage = ImageLoader.loadImage("/res/Images.res", 1);
            backImage = ImageLoader.loadImage("/res/Images.res", 2);
            speechBubble = new TextBubble(240, 320);
            speechBubble.load("/res/Images.res", 3);
            characters = TypingInput.loadAll(characterNames, resourcePath);
            borderTileImage = ImageLoader.loadImage("/res/Images.res", 14);
            borderTopTile = ImageLoader.loadImage("/res/Images.res", 17);
            borderBottomTile = ImageLoader.loadImage("/res/Images.res", 13);
            cornerTopLeftImage = ImageLoader.loadImage("/res/Images.res", 16);
            cornerBottomLeftImage = ImageLoader.loadImage("/res/Images.res", 15);
            arrowImage = ImageLoader.loadImage("/res/Images.res", 20);
            menuBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 4);
            comboButton1 = ImageLoader.loadImage("/res/ImgFor_240x320.res", 9);
            comboButton2 = ImageLoader.loadImage("/res/ImgFor_240x320.res", 10);
            comboButton3 = ImageLoader.loadImage("/res/ImgFor_240x320.res", 11);
            menuMusic = new SoundPlayer("/res/sound/menu.mid");
            winMusic = new SoundPlayer("/res/sound/win.mid");
            finalMusic = new SoundPlayer("/res/sound/final.mid");
            // Both fighters' strike sounds share one player.
            playerSound = kickSound = new SoundPlayer("/res/sound/kick.mid");
            setVolume(soundVolume);
            if (System.currentTimeMillis() - loadStart < 1500L) {
                sleepMillis(1500L - (System.currentTimeMillis() - loadStart));
            }
            isShowingSplash = false;
            menuImages = textRenderer.renderMenu(mainMenuItems, -16777216);
            collectGarbage();
            // loadProgress has to come after textRenderer and the run lists exist, because it
            // rebuilds a saved run and may switch straight to stateFightSetup.
            loadProgress("Options");
            playMusic(menuMusic, soundOn);
            // Setting running lets paint leave the splash path. If loading throws, running stays
            // false, the loop below is skipped, and the game saves and quits.
            running = true;
            pendingAction = 0;
            lastGcTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            while (running) {
                // Idles while Midlet.onPause is set or the canvas is not shown.
                while (Midlet.onPause || !isShown()) {
                    Thread.yield();
                }
                // pendingAction is cleared only after it has been handled, unless a key was
                // pressed meanwhile. A tap found during the repaint below sets it again for the
                // next pass.
                if (pendingAction != 0) {
                    int pressesBefore = keyPressCount;
                    handleKeyInput();
                    if (keyPressCount == pressesBefore) {
                        pendingAction = 0;
                    }
                }
                // A release recorded by pointerReleased becomes a press for this one frame, so
                // updateGame and paint each see the tap once. After rendering, the pointer is
                // parked at (-10, -10) so the hover checks in drawMenuItems stop matching.
                if (isPointerReleased) {
                    isPointerPressed = true;
                }
                updateGame();
                renderAndWait();
                if (System.currentTimeMillis() - lastGcTime > gcInterval) {
                    System.gc();
                    lastGcTime = System.currentTimeMillis();
                }
                if (isPointerPressed) {
                    isPointerReleased = false;
                    isPointerPressed = false;
                    pointerRect.x = -10;
                    pointerRect.y = -10;
                }
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After the loop, settings are saved with enemy index 0 and no run records, so the next
        // launch starts without a saved run.
        saveProgress("Options", soundOn, 0, true);
        Midlet.midlet.quit();
    }

    /**
     * Per-frame logic: music upkeep, input-buffer timeouts, pause-panel motion, fighter updates,
     * the super bar and round outcomes. When it moves to the next enemy or to the final scene it
     * loads resources and can block in renderAndWait.
     */
    private void updateGame() {
        if (currentState == stateMainMenu && soundOn) {
            menuMusic.update();
        }

        // Outside pause, in the menu screens, the menu code buffer is cleared when the current
        // time is past nextKeyResetTime or when the digits no longer form a prefix of
        // expectedCode.
        if (
                !isPaused
                        && (currentState == stateMainMenu
                        || currentState == stateHelp
                        || currentState == stateAuthors)
                        && (System.currentTimeMillis() > nextKeyResetTime
                        || !expectedCode.startsWith(typedCode))
        ) {
            typedCode = "";
        }

        // pause panel slides in
        if (
                isPaused
                        && System.currentTimeMillis() - lastSlideTime > slideInterval
        ) {
            // The panel moves panelStepY (20 px) every slideInterval (200 ms). Going from 320 to
            // its open position at 200 takes six steps, about 1.2 s. It never rises above 320 -
            // panelHeight.
            if (panelY + panelHeight > 320) {
                panelY -= panelStepY;
            }
            if (panelY + panelHeight < 320) {
                panelY = 320 - panelHeight;
            }
            lastSlideTime = System.currentTimeMillis();
        }

        // pause panel slides out
        if (
                !isPaused
                        && System.currentTimeMillis() - lastSlideTime > slideInterval
        ) {
            // Sliding out moves the panel down 20 px every 200 ms until panelY reaches 320, then
            // ends the animation and drops the pause menu images. While not paused this keeps
            // running and simply holds panelY at 320.
            if (panelY < 320) {
                panelY += panelStepY;
            }
            if (panelY >= 320) {
                panelY = 320;
                isPauseAnimating = false;
                overlayImages = null;
            }
            lastSlideTime = System.currentTimeMillis();
        }

        // On the code-entry screen, a timed-out or wrong prefix counts as a miss if anything was
        // typed, and the counter text is re-rendered.
        if (
                currentState == stateEnterName
                        && (System.currentTimeMillis() > nextKeyResetTime
                        || !expectedCodePrefix.startsWith(typedCode))
        ) {
            if (!typedCode.equals("")) {
                wrongCodeCount++;
                descriptionImages = textRenderer.renderText("+0 / -" + wrongCodeCount, -16777216,
                        false);
            }
            typedCode = "";
        }

        // The peace-code buffer resets after keyTimeout (1 s) without a digit, or as soon as it
        // stops being a prefix of peaceCode. The code has to be typed quickly and without
        // mistakes.
        if (
                isPeaceOffered
                        && (System.currentTimeMillis() - lastKeyTime > keyTimeout
                        || !peaceCode.startsWith(typedPeaceCode))
        ) {
            typedPeaceCode = "";
        }

        // Results from TypingInput.update. The code below treats 2 from the player's update as a
        // win, 2 from the enemy's as a loss, and 1 from the enemy's as the start of an enemy
        // strike.
        int playerResult = 0;
        int enemyResult = 0;
        if (
                (currentState == stateFight
                        || currentState == statePeaceOffer
                        || currentState == stateLose)
                        && playerInput != null
                        && enemyInput != null
        ) {
            playerResult = playerInput.update(
                    enemyInput,
                    false,
                    kickSound,
                    soundOn
            );
            enemyResult = enemyInput.update(
                    playerInput,
                    true,
                    playerSound,
                    soundOn
            );
        }

        // Combat bookkeeping runs only with no dialog, no pause and no peace prompt open.
        if (
                currentState == stateFight
                        && dialogPhase == dialogClosed
                        && !isPaused
                        && !isPeaceOffered
        ) {
            // The combo buffer follows the same rule as the peace code: it is cleared after
            // keyTimeout or on the first digit that breaks the prefix.
            if (
                    playerInput.isComboReady()
                            && (
                            System.currentTimeMillis() - lastKeyTime > keyTimeout
                                    || !playerInput.getCombo().startsWith(playerTypedText)
                    )
            ) {
                playerTypedText = "";
            }

            if (
                    isSuperStroke
                            && System.currentTimeMillis() - superStrokeTime > superStrokeDelay
            ) {
                isSuperStroke = false;
            }

            // Every barInterval (150 ms) the bar moves 5 px toward 26 while a combo is ready and
            // the enemy has health left, and 5 px toward 0 otherwise. From 0 it takes six ticks
            // (5, 10, 15, 20, 25, 26), about 0.9 s, to fill.
            if (System.currentTimeMillis() - lastBarTime > barInterval) {
                if (playerInput.isComboReady()) {
                    if (enemyInput.getHealth() > 0) {
                        superBarStep = 5;
                    } else {
                        superBarStep = -5;
                    }
                } else {
                    superBarStep = -5;
                }
                superBarHeight += superBarStep;
                if (superBarHeight < 0) {
                    superBarHeight = 0;
                }
                if (superBarHeight > superBarMaxHeight) {
                    superBarHeight = superBarMaxHeight;
                }
                lastBarTime = System.currentTimeMillis();
            }

            // First frame of a win. It renders 'W I N', backdates both strike times by their
            // delays so the speech bubble hides at once, puts the enemy into its defeated state
            // and starts winTime for the three-second wait.
            if (
                    playerResult == 2
                            && !isWon
            ) {
                isWon = true;
                resultImages = textRenderer.renderMenu(new String[]{"W I N"}, -16777216);
                playerStrikeTime = System.currentTimeMillis() - playerStrikeDelay;
                enemyStrikeTime = System.currentTimeMillis() - enemyStrikeDelay;
                enemyInput.setState(enemyInput.stateDefeated);
                playMusic(winMusic, soundOn);
                winTime = System.currentTimeMillis();
            }

            if (
                    !isWon
                            && !isRoundEnding
            ) {
                // A loss switches to stateLose and returns immediately, so the round-end handling
                // below waits for the next fight. consecutiveLosses counts toward unlocking the
                // peace prompt.
                if (enemyResult == 2) {
                    consecutiveLosses++;
                    loseTime = System.currentTimeMillis();
                    textRenderer.setLineWidth(230);
                    resultImages = textRenderer.renderLines(new String[]{"You've lost!", "Press 5 to", "fight again."}, -1);
                    playerInput.setState(playerInput.stateIdle);
                    superBarHeight = 0;
                    currentState = stateLose;
                    return;
                }
                // Enemy strike. The attack delay rises with the enemy level, which is winCount
                // minus one from 5 wins on. Example: 3 wins give BASE_ATTACK_DELAY + 12.
                if (enemyResult == 1) {
                    int enemyLevel = winCount;
                    if (enemyLevel >= 5) {
                        enemyLevel--;
                    }
                    enemyInput.setAttackDelay(TypingInput.BASE_ATTACK_DELAY + enemyLevel * 4);
                    enemyInput.setState(enemyInput.getState());
                    enemyInput.beginAction();
                    battleScript.startScene(2, turnIndex);
                    enemyStrikeTime = System.currentTimeMillis();
                    isAttacking = true;
                    speechBubble.show(
                            battleScript.getPhrase(enemyInput.getPhraseIndex()),
                            textRenderer,
                            'R',
                            -1
                    );
                }
            }

            // A round ends when FRIENDLY was chosen (turnIndex 1, reached only after the opening
            // dialog closes because of the dialogPhase check above), three seconds after a win, or
            // after the peace code was entered.
            if (
                    turnIndex == 1
                            || isWon && System.currentTimeMillis() - winTime >= winDelay
                            || isRoundEnding
            ) {
                // On each even enemyIndex the trial status is checked, and the app ends when it is
                // 1. Any exception is ignored.
                if (enemyIndex % 2 == 0) {
                    try {
                        if (TrialChecker.getStatus() == 1) {
                            Midlet.midlet.destroyApp2(false);
                            Midlet.midlet.notifyDestroyed2();
                        }
                    } catch (Exception exc) {
                    }
                }

                // The enemy just met joins defeatedEnemies on a win and friendNames otherwise,
                // that is, after FRIENDLY or the peace code.
                String enemyName = (String) enemyOrder.elementAt(enemyIndex);
                if (isWon) {
                    winCount++;
                    isWon = false;
                    defeatedEnemies.addElement(enemyName);
                } else {
                    friendNames.addElement(enemyName);
                }
                selectedIndex = 0;
                isRoundEnding = false;
                consecutiveLosses = 0;
                enemyIndex++;
                saveProgress("Options", soundOn, enemyIndex, true);
                // The last round starts when the enemies left are no more than the wins still
                // needed. Example: seven enemies, winsToBoss 4, winCount 1 and enemyIndex 4 give 7
                // - 4 = 3 <= 3, so friendship is no longer offered.
                if (enemyOrder.size() - enemyIndex <= winsToBoss - winCount) {
                    isLastRound = true;
                }

                // Another enemy remains. This prepares the between-rounds loading screen
                // (stateFriendly), then loads the background, sprites and extras, repainting
                // between steps so the loader animates.
                if (enemyIndex < enemyOrder.size()) {
                    String nextEnemy = (String) enemyOrder.elementAt(enemyIndex);
                    platformLabel = TypingInput.lookupTitle(nextEnemy, null);
                    battleScript.loadPhrases(nextEnemy, 2);
                    battleScript.loadDialog(playerInput.getName(), nextEnemy);
                    // Old references are dropped before collectGarbage so their memory can be
                    // reclaimed before the new sprites load.
                    enemyInput = null;
                    battleBackground = null;
                    extraImage = null;
                    collectGarbage();
                    enemyInput = new TypingInput(nextEnemy);
                    bounceOffset = 0;
                    bounceDirection = 1;
                    // Alternates between the two tips from one round to the next.
                    characterVariant = (characterVariant + 1) % 2;
                    titleImages = textRenderer.renderLines(
                            new String[]{
                                    "[" + platformLabel + "]",
                                    "Loading...",
                                    "Loading... Ok"
                            },
                            -1
                    );
                    textRenderer.setLineWidth(195);
                    if (characterVariant == 1) {
                        descriptionImages = textRenderer.renderText(helpTexts[2], 16777215, true);
                    } else {
                        descriptionImages = textRenderer.renderText(helpTexts[3], 16777215, true);
                    }
                    hintImages = textRenderer.renderText("Press '5'", 16777215, false);
                    currentState = stateFriendly;
                    renderAndWait();
                    // Backgrounds rotate through the three battle images in order from round to
                    // round.
                    backgroundIndex = (backgroundIndex + 1) % backgroundCount;
                    battleBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 2 + backgroundIndex);
                    renderAndWait();
                    enemyInput.loadSprites(resourcePath + enemyInput.getName(), -1);
                    renderAndWait();
                    if (backgroundIndex == 0) {
                        extraImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 5);
                    }
                    renderAndWait();
                    // Lets select leave the loading screen; the handler then configures the new
                    // enemy.
                    readyForInput = true;
                    return;
                }
                // No enemies are left. The saved run is reset to index 0, and the final scene
                // starts with defeatedEnemies as the walkers, beginning with the first entry.
                winCount = 0;
                saveProgress("Options", soundOn, 0, true);
                bossIndex = 0;
                String bossName = (String) defeatedEnemies.elementAt(bossIndex);
                playerInput = null;
                enemyInput = null;
                battleBackground = null;
                extraImage = null;
                collectGarbage();
                enemyInput = new TypingInput(bossName);
                enemyInput.loadSprites(resourcePath + bossName, 1);
                enemyInput.setFacing(true);
                sceneBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 2);
                bottomRightImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 8);
                scoreFrameImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 7);
                // One portrait per friend: the first image of that character's resource.
                for (int i = 0; i < friendNames.size(); i++) {
                    String friendName = (String) friendNames.elementAt(i);
                    Image[] friendImages = ImageLoader.loadImages(resourcePath + friendName + ".res", 1);
                    friendPortraits.addElement(friendImages[0]);
                }
                battleScript.reset();
                // Start point and speed for the first walker; later walkers start from the same
                // point with bossStepX 3.
                bossX = 66;
                bossY = 145;
                bossStepX = 2;
                bossStepY = 1;
                currentState = stateWinScreen;
            }
        }
    }

    //--------------------------------------------------------------------
    // Draw helpers

    private void drawMenuItems(Graphics g, Image[] menuImgs, int prefixIndex, int centerX, int startY, int anchor, int indent, int selectedIdx) {
        // Draws a vertical menu from pre-rendered item images and handles hover, taps and the
        // volume bar. prefixIndex 0 draws the items as they are, limited to the first one in the
        // last round; prefixIndex 1 or 2 means the list holds both sound labels.
        if (menuImgs == null) {
            return;
        }
        // Rows are spaced itemHeight + 19 apart; with 15 px items that is 34 px.
        int itemHeight = menuImgs[0].getHeight();
        int rowStep = itemHeight + 9;
        rowStep += 10;
        int count = menuImgs.length;
        if (prefixIndex > 0) {
            // one of "SOUND: ON" / "SOUND: OFF" is skipped
            count--;
        } else if (isLastRound) {
            count = 1;
        }
        // startY 777 means the menu is bottom-aligned: baseY = 320 - count * rowStep - 2.
        int baseY = 320 - count * rowStep - 2;
        if (startY != 777) {
            baseY = startY;
        }
        int topY = baseY;
        // In the last round the lone FIGHT item moves 15 px down.
        if (isLastRound && prefixIndex == 0) {
            topY += 15;
        }
        for (int index = 0; index < count; index++) {
            Image item;
            // With the sound items merged, row 1 takes image 1 (ON) or image 2 (OFF) depending on
            // soundOn, and later rows skip one image, so row 2 shows image 3.
            if (prefixIndex > 0 && index != 0) {
                if (index != 1) {
                    item = menuImgs[index + 1];
                } else if (!soundOn) {
                    if (prefixIndex == 1) {
                        item = menuImgs[index + 1];
                    } else {
                        item = menuImgs[index + 1];
                    }
                } else if (prefixIndex != 1) {
                    item = menuImgs[index];
                } else {
                    item = menuImgs[index];
                }
            } else {
                item = menuImgs[index];
            }
            int halfWidth = -item.getWidth() / 2;
            int itemWidth = item.getWidth();
            int itemX = centerX + halfWidth;
            g.setColor(-16777216);
            g.fillRoundRect(itemX - 3, topY + rowStep * index, itemWidth + 6, itemHeight, 5, 5);
            g.drawImage(item, itemX, topY + rowStep * index, 0);

            // The hit box pads the item by 5 px left and right and 3 px above and below. Hovering,
            // including a drag, moves the selection, and a tap also queues select.
            buttonRect.x = itemX - 5;
            buttonRect.y = topY + rowStep * index - 3;
            buttonRect.width = item.getWidth() + 10;
            buttonRect.height = item.getHeight() + 6;

            if (buttonRect.intersects(pointerRect)) {
                selectedIndex = index;
                selectedIdx = index;
                if (isPointerPressed) {
                    pendingAction = selectKeyCode;
                }
            }
            // The selected row gets arrows on both sides. On touch devices the volume bar is drawn
            // taller and lower so it is easier to hit.
            if (index == selectedIdx) {
                int frameX1 = itemX - 10;
                int frameX2 = itemX + itemWidth + 1;
                int frameY = topY + rowStep * index + 2;
                int barOffset = 0;
                int barHeight = 6;
                if (hasPointerEvents) {
                    barOffset = 4;
                    barHeight = 8;
                }
                // volume bar under the sound item
                if (index == 1 && soundOn && (prefixIndex == 1 || prefixIndex == 2)) {
                    g.setColor(-2232832);
                    g.drawRect(itemX + 1, topY + rowStep + itemHeight + 1 + barOffset, 82, barHeight);
                    // One 7 px segment per 10 volume, on an 8 px pitch, so volume 70 fills seven
                    // segments of the 82 px frame.
                    int segments = soundVolume / 10;
                    g.setColor(-16716288);
                    for (int s = 0; s < segments; s++)
                        g.fillRect(itemX + (s << 3) + 3, topY + rowStep + itemHeight + 3 + barOffset, 7, barHeight - 3);
                    buttonRect.x = itemX + 1;
                    buttonRect.y = topY + rowStep + itemHeight + 1 + barOffset;
                    buttonRect.width = 82;
                    buttonRect.height = 8;
                    if (buttonRect.intersects(pointerRect)) {
                        int oldVolume = soundVolume;
                        // A tap or drag on the bar maps x to volume as 7 + offset * 100 / 82,
                        // clamped to 10..100; an offset of 41 gives 7 + 50 = 57. Changes are
                        // applied and saved without the run records.
                        soundVolume = 7 + (pointerRect.x - buttonRect.x) * 100 / buttonRect.width;
                        if (soundVolume < 10) {
                            soundVolume = 10;
                        }
                        if (soundVolume > 100) {
                            soundVolume = 100;
                        }
                        if (soundVolume != oldVolume) {
                            setVolume(soundVolume);
                            saveProgress("Options", soundOn, 0, false);
                        }
                    }
                }
                g.drawImage(arrowImage, frameX1, frameY, 0);
                g.drawImage(arrowImage, frameX2, frameY, 0);
            }
        }
    }

    //--------------------------------------------------------------------
    // Input

    protected final void keyPressed(int keyCode) {
        // Runs on the UI thread and only queues the code; run() handles it on the next pass.
        keyPressCount++;
        pendingAction = keyCode;
    }

    /**
     * Only a release counts as a tap. run() turns isPointerReleased into a one-frame
     * isPointerPressed.
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerRect.x = pointerX;
        pointerRect.y = pointerY;
        isPointerReleased = true;
    }

    /**
     * Dragging moves the pointer box without tapping; drawMenuItems uses that for hover selection.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerRect.x = pointerX;
        pointerRect.y = pointerY;
    }

    /**
     * Dispatches the queued key by state. The left soft key or '*' toggles the peace prompt, the
     * right soft key or '#' opens the pause menu in battle, and every other key is turned into a
     * digit and handled by the current screen. Several branches load resources and call
     * renderAndWait, so a call can block for a while.
     */
    private void handleKeyInput() {
        if (
                pendingAction == softLeftKeyCode
                        || pendingAction == Canvas.KEY_STAR
        ) {
            if (currentState == stateMainMenu) {
                isBlinkVisible2 = !isBlinkVisible2;
            }
            // The peace prompt toggles only after two losses in a row outside the last round. A
            // fresh code is drawn on each toggle, and the prompt lines are rendered into
            // titleImages.
            if (
                    consecutiveLosses > 1
                            && !isLastRound
                            && !isPaused
            ) {
                isPeaceOffered = !isPeaceOffered;
                peaceCode = TypingInput.randomCode(7, null);
                if (isPeaceOffered) {
                    titleImages = textRenderer.renderLines(
                            new String[]{"If you want to", "make peace, enter ", peaceCode},
                            -4934656
                    );
                }
            }
        } else if (
                (pendingAction == softRightKeyCode
                        || pendingAction == Canvas.KEY_POUND)
                        && !isPaused
                        && (currentState == stateFight
                        || currentState == statePeaceOffer
                        || currentState == stateLose)
        ) {
            // Pausing saves the state and selection, moves the selection to CONTINUE and starts
            // the panel at the bottom edge so updateGame can slide it up.
            stateBeforePause = currentState;
            savedSelectedIndex = selectedIndex;
            selectedIndex = 0;
            isPaused = true;
            isPauseAnimating = true;
            panelY = 320;
            overlayImages = textRenderer.renderMenu(pauseMenuItems, -16777216);
        } else {
            // Digit keys map to one-character strings. Any other key leaves lastDigit empty, so
            // appending it below changes nothing.
            lastDigit = "";
            if (pendingAction == Canvas.KEY_NUM0) {
                lastDigit = "0";
            }
            if (pendingAction == Canvas.KEY_NUM1) {
                lastDigit = "1";
            }
            if (pendingAction == Canvas.KEY_NUM2) {
                lastDigit = "2";
            }
            if (pendingAction == Canvas.KEY_NUM3) {
                lastDigit = "3";
            }
            if (pendingAction == Canvas.KEY_NUM4) {
                lastDigit = "4";
            }
            if (pendingAction == Canvas.KEY_NUM5) {
                lastDigit = "5";
            }
            if (pendingAction == Canvas.KEY_NUM6) {
                lastDigit = "6";
            }
            if (pendingAction == Canvas.KEY_NUM7) {
                lastDigit = "7";
            }
            if (pendingAction == Canvas.KEY_NUM8) {
                lastDigit = "8";
            }
            if (pendingAction == Canvas.KEY_NUM9) {
                lastDigit = "9";
            }

            // In battle a digit goes into both the combo buffer and the peace-code buffer;
            // updateGame clears each one on timeout or mismatch.
            if (
                    (currentState == stateFight || currentState == stateLose)
                            && !isPaused
                            && (
                            (playerInput.isComboReady() && !isWon)
                                    || isPeaceOffered
                    )
            ) {
                playerTypedText += lastDigit;
                typedPeaceCode += lastDigit;
                playerTypedPreview = playerTypedText;
                isSuperStroke = false;
            }

            if (
                    currentState == stateMainMenu
                            || currentState == stateEnterName
            ) {
                typedCode += lastDigit;
            }

            // A completed combo starts the super strike and returns at once. Otherwise a matching
            // peace code ends the round as a friendship through isRoundEnding. Any other digit
            // refreshes lastKeyTime.
            if (
                    (currentState == stateFight
                            || currentState == stateLose)
                            && (
                            playerInput.isComboReady()
                                    || isPeaceOffered
                    )
            ) {
                if (playerTypedText.equals(playerInput.getCombo())) {
                    playerInput.setState(playerInput.stateSuper);
                    playerInput.beginAction();
                    playerStrikeTime = System.currentTimeMillis();
                    battleScript.startScene(1, turnIndex);
                    playerTypedText = "";
                    isSuperStroke = true;
                    superStrokeTime = System.currentTimeMillis();
                    return;
                }
                if (
                        typedPeaceCode.equals(peaceCode)
                                && isPeaceOffered
                ) {
                    isRoundEnding = true;
                    isPeaceOffered = false;
                    dialogPhase = dialogClosed;
                    typedPeaceCode = "";
                    playerInput.setState(playerInput.stateIdle);
                    currentState = stateFight;
                    return;
                }
                lastKeyTime = System.currentTimeMillis();
            }

            // While the peace prompt is open, keys do nothing beyond the digit handling above.
            if (isPeaceOffered) {
                return;
            }

            // Help pages cycle through 0..3 with left and right. Any other key, or left or right
            // while the pause panel is up, leaves help for returnState and re-renders the images
            // the help page overwrote.
            if (
                    currentState == stateHelp
                            || currentState == stateAuthors
            ) {
                if (
                        (pendingAction == rightKeyCode
                                || Canvas.RIGHT == getGameAction(pendingAction))
                                && currentState == stateHelp
                                && !isPauseAnimating
                ) {
                    helpIndex++;
                    if (helpIndex > 3) {
                        helpIndex = 0;
                    }
                    hintImages = textRenderer.renderText(helpTexts[helpIndex], -1, true);
                } else if (
                        (pendingAction == leftKeyCode
                                || Canvas.LEFT == getGameAction(pendingAction))
                                && currentState == stateHelp
                                && !isPauseAnimating
                ) {
                    helpIndex--;
                    if (helpIndex < 0) {
                        helpIndex = 3;
                    }
                    hintImages = textRenderer.renderText(helpTexts[helpIndex], -1, true);
                } else {
                    if (returnState == stateMainMenu) {
                        menuImages = textRenderer.renderMenu(mainMenuItems, -16777216);
                    } else {
                        if (returnState == statePeaceOffer && enemyInput != null) {
                            titleImages = textRenderer.renderText(enemyInput.getTitle(), -1, false);
                        }
                        hintImages = textRenderer.renderText(playerInput.getCombo(), -10197816, false);
                    }
                    currentState = returnState;
                }
                return;
            }

            // Up and down move the selection in list screens; it is wrapped further below once
            // itemCount is known.
            if (
                    currentState == stateMainMenu
                            || currentState == statePeaceOffer
                            || isPaused
            ) {
                if (
                        Canvas.DOWN == getGameAction(pendingAction)
                                || pendingAction == downKeyCode
                ) {
                    selectedIndex++;
                }

                if (
                        Canvas.UP == getGameAction(pendingAction)
                                || pendingAction == upKeyCode
                ) {
                    selectedIndex--;
                }
            } else if (
                    currentState == stateCharacterSelect
                            && !isAnimating
            ) {
                // Right press in the carousel. The current character becomes prevFrameIndex, the
                // next one (wrapping) slides in, animDirection -1 drives paint's leftward slide,
                // and each character's animation restarts. Keys are ignored until the slide ends.
                if (
                        Canvas.RIGHT == getGameAction(pendingAction)
                                || pendingAction == rightKeyCode
                ) {
                    prevFrameIndex = selectedIndex;
                    nextFrameIndex = selectedIndex + 1;
                    if (nextFrameIndex > characters.length - 1) {
                        nextFrameIndex = 0;
                    }
                    selectedIndex++;

                    for (int i = 0; i < characters.length; i++) {
                        characters[i].resetAnimation();
                    }

                    animDirection = -1;
                    isAnimating = true;
                }

                if (
                        Canvas.LEFT == getGameAction(pendingAction)
                                || pendingAction == leftKeyCode
                ) {
                    prevFrameIndex = selectedIndex;
                    nextFrameIndex = selectedIndex - 1;
                    if (nextFrameIndex < 0) {
                        nextFrameIndex = characters.length - 1;
                    }
                    selectedIndex--;
                    for (int i = 0; i < characters.length; i++) {
                        characters[i].resetAnimation();
                    }
                    animDirection = 1;
                    isAnimating = true;
                }
            }

            // itemCount per screen: 5 main menu rows (the two sound labels count once), 8
            // characters, 2 peace options, 4 pause rows. Selection wraps both ways; for example,
            // up from 0 in the main menu gives 4 (EXIT).
            int itemCount = 0;
            if (currentState == stateMainMenu) {
                itemCount = mainMenuItems.length - 1;
            }
            if (currentState == stateCharacterSelect) {
                itemCount = characterNames.length;
            }
            if (
                    currentState == statePeaceOffer
                            && !isPaused
            ) {
                itemCount = peaceOptions.length;
                if (isLastRound) {
                    selectedIndex = 0;
                }
            }
            if (isPaused) {
                itemCount = pauseMenuItems.length - 1;
            }

            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }

            // Left and right on the sound row change the volume in steps of 10 within 10..100, but
            // only while sound is on. This also works in the pause menu while its panel is shown.
            if (
                    (currentState == stateMainMenu || isPauseAnimating)
                            && selectedIndex == 1
                            && soundOn
            ) {
                int oldVolume = soundVolume;
                if (
                        Canvas.RIGHT == getGameAction(pendingAction)
                                || pendingAction == rightKeyCode
                ) {
                    soundVolume = soundVolume + 10;
                    if (soundVolume > 100) {
                        soundVolume = 100;
                    }
                }
                if (
                        Canvas.LEFT == getGameAction(pendingAction)
                                || pendingAction == leftKeyCode
                ) {
                    soundVolume = soundVolume - 10;
                    if (soundVolume < 10) {
                        soundVolume = 10;
                    }
                }
                if (oldVolume != soundVolume) {
                    setVolume(soundVolume);
                    saveProgress("Options", soundOn, enemyIndex, false);
                }
            }

            if (
                    Canvas.FIRE == getGameAction(pendingAction)
                            || pendingAction == selectKeyCode
            ) {
                // Main menu rows: 0 new game (the carousel, with 7 and 1 as the neighbours of
                // index 0), 1 sound toggle, 2 help, 3 authors, 4 exit, which ends the run loop.
                if (currentState == stateMainMenu) {
                    if (selectedIndex == 0) {
                        selectedIndex = 0;
                        prevFrameIndex = 7;
                        nextFrameIndex = 1;
                        menuBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 1);
                        currentState = stateCharacterSelect;
                    }
                    if (selectedIndex == 1) {
                        soundOn = !soundOn;
                        saveProgress("Options", soundOn, enemyIndex, false);
                        if (soundOn) {
                            playMusic(menuMusic, soundOn);
                        } else {
                            menuMusic.stop();
                        }
                    }
                    if (selectedIndex == 2) {
                        titleImages = textRenderer.renderText("H E L P", -1, false);
                        descriptionImages = textRenderer.renderText("Controls", -1, false);
                        textRenderer.setLineWidth(boxWidth - 15);
                        hintImages = textRenderer.renderText(helpTexts[0], -1, true);
                        returnState = currentState;
                        currentState = stateHelp;
                    }
                    if (selectedIndex == 3) {
                        titleImages = textRenderer.renderText("A U T H O R S", -1, false);
                        descriptionImages = textRenderer.renderLines(new String[]{"Game design:", "Ivan Petrov", "Programming:", "Oleg Smirnov", "GFX:", "Pavel Sokolov", "Anna Orlova"}, -1);
                        returnState = currentState;
                        currentState = stateAuthors;
                    }
                    if (selectedIndex == 4) {
                        running = false;
                    }
                    return;
                }
                if (isPaused) {
                    // CONTINUE restores the state from before the pause, and the peace-offer menu
                    // gets its selection back. Clearing pendingAction here drops the key at once.
                    if (selectedIndex == 0) {
                        if (stateBeforePause == statePeaceOffer) {
                            selectedIndex = savedSelectedIndex;
                        }
                        isPaused = false;
                        currentState = stateBeforePause;
                        pendingAction = 0;
                        return;
                    }
                    if (selectedIndex == 1) {
                        soundOn = !soundOn;
                        saveProgress("Options", soundOn, enemyIndex, false);
                    }
                    // Help from the pause menu keeps the fight state as returnState with isPaused
                    // still set, so leaving help brings the pause panel back.
                    if (selectedIndex == 2) {
                        descriptionImages = textRenderer.renderText("Controls", -1, false);
                        textRenderer.setLineWidth(panelWidth - 10);
                        hintImages = textRenderer.renderLines(new String[]{"5 - hit.", "1,2,3 - combo buttons."}, -1);
                        returnState = currentState;
                        currentState = stateHelp;
                    }
                    // EXIT from the pause menu returns to the main menu. It releases the battle
                    // resources, reloads the menu assets and carousel sprites, and checks the
                    // trial status.
                    if (selectedIndex == 3) {
                        releaseBattleResources();
                        selectedIndex = 0;
                        isPaused = false;
                        pauseMusic();
                        menuImages = textRenderer.renderMenu(mainMenuItems, -16777216);
                        menuBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 4);
                        isLastRound = false;
                        currentState = stateMainMenu;
                        checkAndExit();
                        ImageLoader.prepareTitles(characterNames, characterTitles, 20);
                        characters = TypingInput.loadAll(characterNames, resourcePath);
                        playMusic(menuMusic, soundOn);
                        pendingAction = 0;
                    }
                    return;
                }
                // A character has been chosen. This builds the enemy order without that character,
                // sets up the fight loading screen, and loads a random background plus the
                // player's and first enemy's sprites, repainting between loads so the loader
                // animates.
                if (currentState == stateCharacterSelect) {
                    String playerName = characterNames[selectedIndex];
                    buildEnemyOrder(playerName);
                    enemyIndex = 0;
                    winCount = 0;
                    String enemyName = (String) enemyOrder.elementAt(enemyIndex);
                    platformLabel = TypingInput.lookupTitle(enemyName, null);
                    bounceOffset = 0;
                    bounceDirection = 1;
                    titleImages = textRenderer.renderLines(
                            new String[]{
                                    "[" + platformLabel + "]",
                                    "Loading...",
                                    "Loading... Ok"
                            },
                            -1
                    );
                    textRenderer.setCentered(true);
                    textRenderer.setLineWidth(195);
                    descriptionImages = textRenderer.renderText(helpTexts[1], -1, true);
                    hintImages = textRenderer.renderText("Press '5'", -1, false);
                    currentState = stateFightSetup;
                    menuBackground = null;
                    characters = null;
                    playerInput = null;
                    enemyInput = null;
                    collectGarbage();
                    playerInput = new TypingInput(playerName);
                    enemyInput = new TypingInput(enemyName);
                    backgroundIndex = ImageLoader.random(backgroundCount);
                    battleBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 2 + backgroundIndex);
                    renderAndWait();
                    playerInput.loadSprites(resourcePath + playerInput.getName(), -1);
                    renderAndWait();
                    enemyInput.loadSprites(resourcePath + enemyInput.getName(), -1);
                    renderAndWait();
                    if (backgroundIndex == 0) {
                        extraImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 5);
                    }
                    renderAndWait();
                    readyForInput = true;
                    return;
                }
                if (
                        (currentState == stateFightSetup
                                || currentState == stateFriendly)
                                && readyForInput
                ) {
                    // Cleared on leaving, so the next loading screen shows its progress again.
                    readyForInput = false;
                    // A fresh fight setup, from the carousel or from a restored run, configures
                    // both fighters, the dialog script and the battle images. winCount 0 means a
                    // new run, so the friend and defeated lists are reset and the player becomes
                    // the first friend.
                    if (currentState == stateFightSetup) {
                        isPeaceOffered = false;
                        if (winCount == 0) {
                            defeatedEnemies.removeAllElements();
                            friendNames.removeAllElements();
                        }
                        playerInput.setPlayerControlled(true);
                        playerInput.setPosition(120 - fighterOffsetX, bottomAreaY);
                        playerInput.setFacing(true);
                        playerInput.setDamage(10);
                        playerInput.setAttackRate(50);
                        if (winCount == 0) {
                            friendNames.addElement(playerInput.getName());
                            isLastRound = false;
                        }
                        enemyInput.setPosition(120 + fighterOffsetX, bottomAreaY);
                        enemyInput.setFacing(false);
                        enemyInput.setDamage(TypingInput.DEFAULT_DAMAGE);
                        enemyInput.setAttackRate(TypingInput.DEFAULT_ATTACK_RATE);
                        battleScript = new BattleScript("/res/");
                        battleScript.setup(textRenderer, logoY, fontSpacing);
                        if (textRenderer == null) {
                            System.out.println("font is null.");
                        }
                        battleScript.loadPhrases(playerInput.getName(), 1);
                        battleScript.loadPhrases(enemyInput.getName(), 2);
                        battleScript.loadDialog(playerInput.getName(), enemyInput.getName());
                        roundImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 6);
                        playerBarImage = ImageLoader.loadImage("/res/Images.res", 18);
                        menuMusic.stop();
                    } else {
                        // Between rounds only the new enemy is placed and scaled: damage +2 and
                        // attack rate +4 per level, where the level is winCount minus one from 5
                        // wins on. Example: winCount 3 gives DEFAULT_DAMAGE + 6 and
                        // DEFAULT_ATTACK_RATE + 12. After three wins the player is boosted.
                        enemyInput.setPosition(120 + fighterOffsetX, bottomAreaY);
                        enemyInput.setFacing(false);

                        int enemyLevel = winCount;
                        if (enemyLevel >= 5) {
                            enemyLevel--;
                        }
                        enemyInput.setDamage(TypingInput.DEFAULT_DAMAGE + enemyLevel * 2);
                        enemyInput.setAttackRate(TypingInput.DEFAULT_ATTACK_RATE + enemyLevel * 4);
                        playerInput.setState(playerInput.stateIdle);
                        enemyInput.setState(playerInput.stateIdle);

                        if (winCount > 2) {
                            playerInput.setBoosted(true);
                        }
                    }
                    // Both paths end on the peace-offer menu with the enemy title above it.
                    selectedIndex = 0;
                    titleImages = textRenderer.renderText(enemyInput.getTitle(), -1, false);
                    menuImages = textRenderer.renderMenu(peaceOptions, -16777216);
                    currentState = statePeaceOffer;
                    return;
                }
                // Choosing FIGHT (0) or FRIENDLY (1) from the offer, or retrying after a loss
                // (which forces FIGHT and waits out loseDelay), starts the opening dialog and
                // resets health.
                if (
                        currentState == statePeaceOffer
                                || currentState == stateLose
                ) {
                    if (currentState == stateLose) {
                        selectedIndex = 0;
                        if (System.currentTimeMillis() - loseTime < loseDelay) {
                            return;
                        }
                    }
                    if (selectedIndex == 0) {
                        turnIndex = 0;
                    } else {
                        turnIndex = 1;
                    }
                    battleScript.startScene(0, turnIndex);
                    battleScript.setLine(0);
                    speechBubble.show(
                            battleScript.getCurrentLine(),
                            textRenderer,
                            battleScript.getSpeakerSide(0),
                            -1
                    );
                    dialogPhase = dialogRunning;
                    // Health scales with winCount: the player gets BASE_HEALTH + 60 per win, and
                    // the enemy gets that plus 20 per level. Example: 2 wins give BASE_HEALTH +
                    // 120 and BASE_HEALTH + 160.
                    int healthBonus = winCount * 60;
                    playerInput.setHealth(TypingInput.BASE_HEALTH + healthBonus);
                    int enemyLevel = winCount;
                    if (enemyLevel >= 5) {
                        enemyLevel--;
                    }
                    enemyInput.setHealth(TypingInput.BASE_HEALTH + enemyLevel * 20 + healthBonus);
                    TypingInput.applyLevel(5, playerInput);
                    playerInput.setWaiting(false);
                    selectedIndex = 0;
                    currentState = stateFight;
                    return;
                }

                // In a fight, select strikes when no dialog is open and the player is idle. During
                // a dialog it advances the lines, and one more press after the last line closes
                // the dialog.
                if (currentState == stateFight) {
                    if (dialogPhase == dialogClosed) {
                        if (
                                playerInput.getState() == playerInput.stateIdle
                                        && !isWon
                        ) {
                            playerInput.setState(playerInput.stateStrike);
                            playerInput.beginAction();
                            playerStrikeTime = System.currentTimeMillis();
                            battleScript.startScene(1, turnIndex);
                            isAttacking = true;
                            speechBubble.show(
                                    battleScript.getPhrase(playerInput.getPhraseIndex()),
                                    textRenderer,
                                    'L',
                                    -1
                            );
                            return;
                        }
                    } else {
                        if (dialogPhase == dialogLastLine) {
                            dialogPhase = dialogClosed;
                            return;
                        }
                        battleScript.nextLine();
                        if (battleScript.isFinished()) {
                            dialogPhase = dialogLastLine;
                        }
                        speechBubble.show(
                                battleScript.getCurrentLine(),
                                textRenderer,
                                battleScript.getSpeakerSide(battleScript.getLineIndex()),
                                -1
                        );
                    }
                    return;
                }

                // Final-scene exchange. The first press after the enemy's line shows a random
                // player reply and marks it as the last line. The next press closes it and,
                // because the walker has left the screen, brings on the next defeated enemy in the
                // same call.
                if (currentState == stateWinScreen) {
                    if (dialogPhase == dialogLastLine) {
                        dialogPhase = dialogClosed;
                    }
                    if (dialogPhase == dialogRunning) {
                        battleScript.startScene(1, 0);
                        replyIndex = ImageLoader.random(3);
                        dialogPhase = dialogLastLine;
                        speechBubble.show(
                                battleScript.getPhrase(replyIndex),
                                textRenderer,
                                'L',
                                1
                        );
                        speechBubble.setVisible(true);
                    }

                    if (dialogPhase == dialogClosed && bossY > 380) {
                        bossIndex++;
                        if (bossIndex < defeatedEnemies.size()) {
                            String bossName = (String) defeatedEnemies.elementAt(bossIndex);
                            enemyInput = null;
                            collectGarbage();
                            enemyInput = new TypingInput(bossName);
                            enemyInput.loadSprites(resourcePath + bossName, 1);
                            enemyInput.setFacing(true);
                            bossX = 66;
                            bossY = 145;
                            bossStepX = 3;
                            bossStepY = 1;
                            return;
                        }
                        // After the last walker this shows GAME OVER, releases the battle and
                        // prepares the main menu. The game thread then holds the banner for about
                        // two seconds by yielding in a loop before switching state.
                        resultImages = textRenderer.renderMenu(new String[]{"GAME OVER"}, -16777216);
                        isGameOver = true;
                        playMusic(finalMusic, soundOn);
                        lastSlideTime = System.currentTimeMillis();
                        renderAndWait();
                        releaseBattleResources();
                        pauseMusic();
                        selectedIndex = 0;

                        menuImages = textRenderer.renderMenu(mainMenuItems, -16777216);
                        menuBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 4);

                        while (System.currentTimeMillis() - lastSlideTime < 2000L) {
                            Thread.yield();
                        }

                        isLastRound = false;
                        currentState = stateMainMenu;
                        checkAndExit();
                        isGameOver = false;

                        renderAndWait();
                        ImageLoader.prepareTitles(characterNames, characterTitles, 20);
                        characters = TypingInput.loadAll(characterNames, resourcePath);
                        playMusic(menuMusic, soundOn);
                    }
                    return;
                }
            }
        }
    }

    //--------------------------------------------------------------------
    // Frames

    private void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor) {
        // Draws a bordered box from tiles. It fills the inside, inset 3 px, with fillColor; tiles
        // the top and bottom edges, clipped between the corners; tiles the left edge and a
        // mirrored right edge between the corner heights; then draws the four corners, mirroring
        // the right ones. Tile counts are rounded up by one so the clipped strips are fully
        // covered.
        int horizontalCount = width / borderBottomTile.getWidth() + 1;
        int verticalCount = height / borderBottomTile.getHeight() + 1;

        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);

        g.setClip(x + cornerTopLeftImage.getWidth(), y, width - (cornerTopLeftImage.getWidth() << 1), height);
        for (int i = 0; i < horizontalCount; i++) {
            g.drawImage(borderTopTile, x + cornerTopLeftImage.getWidth() + i * borderTopTile.getWidth(), y, 0);
            g.drawImage(borderBottomTile, x + cornerTopLeftImage.getWidth() + i * borderBottomTile.getWidth(), y + height - borderBottomTile.getHeight(), 0);
        }

        g.setClip(x, y + cornerTopLeftImage.getHeight(), width, height - (cornerTopLeftImage.getHeight() << 1));
        for (int i = 0; i < verticalCount; i++) {
            g.drawImage(borderTileImage, x, y + cornerTopLeftImage.getHeight() + i * borderTileImage.getHeight(), 0);
            ImageLoader.drawTransformed(g, borderTileImage, x + width - borderTileImage.getWidth(), y + cornerTopLeftImage.getHeight() + i * borderTileImage.getHeight(), 0, Sprite.TRANS_MIRROR);
        }

        // The clip is reset to the full playfield, not to the caller's clip, so callers get the
        // whole 240x320 area back.
        g.setClip(0, 0, 240, 320);
        g.drawImage(cornerTopLeftImage, x, y, 0);
        ImageLoader.drawTransformed(g, cornerTopLeftImage, x + width - cornerTopLeftImage.getWidth(), y, 0, Sprite.TRANS_MIRROR);
        g.drawImage(cornerBottomLeftImage, x, y + height - cornerBottomLeftImage.getHeight(), 0);
        ImageLoader.drawTransformed(g, cornerBottomLeftImage, x + width - cornerBottomLeftImage.getWidth(), y + height - cornerBottomLeftImage.getHeight(), 0, Sprite.TRANS_MIRROR);
    }

    /**
     * Requests a collection and yields until free memory rises above its starting value, giving up
     * after about a dozen yields.
     */
    private static void collectGarbage() {
        long startFree = Runtime.getRuntime().freeMemory();
        int guard = 0;
        System.gc();
        while (Runtime.getRuntime().freeMemory() <= startFree) {
            Thread.yield();
            if (guard > 10) {
                break;
            }
            guard++;
        }
    }

    /**
     * Sleeps, ignoring interruption.
     */
    private static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Stops the menu music only.
     */
    protected final void pauseMusic() {
        if (menuMusic != null) {
            menuMusic.stop();
        }
    }

    //--------------------------------------------------------------------
    // RMS save/load

    private void saveProgress(String storeName, boolean soundOn2, int enemyIndex2, boolean saveBattleData) {
        // Writes the settings and, when saveBattleData is set, the run, into fixed record ids: 1
        // sound flag, 2 volume, 3 enemy index. Only when that index is above 0 does it also write
        // 4 player name, 5 winCount, 6..12 the seven enemies, 13..16 up to four friends and 17..23
        // up to seven defeated enemies, padding with empty strings. A record is appended when the
        // store had fewer records than its id, which depends on ids being issued in order.
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            int recordCount = recordStore.getNumRecords();
            System.out.println("write to RMS. reccount is " + recordCount);
            ByteArrayOutputStream byteOutput2 = new ByteArrayOutputStream();
            DataOutputStream dataOutput2 = new DataOutputStream(byteOutput2);
            dataOutput2.writeBoolean(soundOn2);
            dataOutput2.flush();
            byte[] recordData2 = byteOutput2.toByteArray();
            // The choice between adding and overwriting uses recordCount as read before any write.
            if (recordCount == 0) {
                recordStore.addRecord(recordData2, 0, recordData2.length);
            } else {
                recordStore.setRecord(1, recordData2, 0, recordData2.length);
            }
            dataOutput2.close();
            byteOutput2.close();
            ByteArrayOutputStream byteOutput3 = new ByteArrayOutputStream();
            DataOutputStream dataOutput3 = new DataOutputStream(byteOutput3);
            dataOutput3.writeInt(soundVolume);
            dataOutput3.flush();
            byte[] recordData3 = byteOutput3.toByteArray();
            if (recordCount < 2) {
                recordStore.addRecord(recordData3, 0, recordData3.length);
            } else {
                recordStore.setRecord(2, recordData3, 0, recordData3.length);
            }

            dataOutput3.close();
            byteOutput3.close();
            // Settings-only saves (sound and volume changes) stop here and leave the run records
            // as they are.
            if (!saveBattleData) {
                recordStore.closeRecordStore();
                return;
            }

            ByteArrayOutputStream byteOutput4 = new ByteArrayOutputStream();
            DataOutputStream dataOutput4 = new DataOutputStream(byteOutput4);
            dataOutput4.writeInt(enemyIndex2);
            dataOutput4.flush();
            byte[] recordData4 = byteOutput4.toByteArray();
            if (recordCount < 3) {
                recordStore.addRecord(recordData4, 0, recordData4.length);
            } else {
                recordStore.setRecord(3, recordData4, 0, recordData4.length);
            }
            dataOutput4.close();
            byteOutput4.close();

            if (enemyIndex2 > 0) {
                ByteArrayOutputStream byteOutput5 = new ByteArrayOutputStream();
                DataOutputStream dataOutput5 = new DataOutputStream(byteOutput5);
                dataOutput5.writeUTF(playerInput.getName());
                dataOutput5.flush();
                byte[] recordData5 = byteOutput5.toByteArray();
                if (recordCount < 4) {
                    recordStore.addRecord(recordData5, 0, recordData5.length);
                } else {
                    recordStore.setRecord(4, recordData5, 0, recordData5.length);
                }
                dataOutput5.close();
                byteOutput5.close();
                ByteArrayOutputStream byteOutput6 = new ByteArrayOutputStream();
                DataOutputStream dataOutput6 = new DataOutputStream(byteOutput6);
                dataOutput6.writeInt(winCount);
                dataOutput6.flush();
                byte[] recordData6 = byteOutput6.toByteArray();
                if (recordCount < 5) {
                    recordStore.addRecord(recordData6, 0, recordData6.length);
                } else {
                    recordStore.setRecord(5, recordData6, 0, recordData6.length);
                }

                dataOutput6.close();
                byteOutput6.close();
                // Reads enemyOrder elements 0..6, so the order must hold seven entries by the time
                // a run is saved.
                for (int i = 0; i < 7; i++) {
                    ByteArrayOutputStream byteOutput7 = new ByteArrayOutputStream();
                    DataOutputStream dataOutput7 = new DataOutputStream(byteOutput7);
                    dataOutput7.writeUTF((String) enemyOrder.elementAt(i));
                    dataOutput7.flush();
                    byte[] recordData7 = byteOutput7.toByteArray();
                    if (recordCount < 6) {
                        recordStore.addRecord(recordData7, 0, recordData7.length);
                    } else {
                        recordStore.setRecord(i + 6, recordData7, 0, recordData7.length);
                    }
                    dataOutput7.close();
                    byteOutput7.close();
                }
                for (int i = 0; i < 4; i++) {
                    ByteArrayOutputStream byteOutput8 = new ByteArrayOutputStream();
                    DataOutputStream dataOutput8 = new DataOutputStream(byteOutput8);
                    if (i < friendNames.size()) {
                        dataOutput8.writeUTF((String) friendNames.elementAt(i));
                    } else {
                        dataOutput8.writeUTF("");
                    }
                    dataOutput8.flush();
                    byte[] recordData8 = byteOutput8.toByteArray();
                    if (recordCount < (6 + 7)) {
                        recordStore.addRecord(recordData8, 0, recordData8.length);
                    } else {
                        recordStore.setRecord(i + (6 + 7), recordData8, 0, recordData8.length);
                    }
                    dataOutput8.close();
                    byteOutput8.close();
                }
                for (int i = 0; i < 7; i++) {
                    ByteArrayOutputStream byteOutput9 = new ByteArrayOutputStream();
                    DataOutputStream dataOutput9 = new DataOutputStream(byteOutput9);
                    if (i < defeatedEnemies.size()) {
                        dataOutput9.writeUTF((String) defeatedEnemies.elementAt(i));
                    } else {
                        dataOutput9.writeUTF("");
                    }
                    dataOutput9.flush();
                    byte[] recordData9 = byteOutput9.toByteArray();
                    if (recordCount < i + (6 + 7 + 4)) {
                        recordStore.addRecord(recordData9, 0, recordData9.length);
                    } else {
                        recordStore.setRecord(i + (6 + 7 + 4), recordData9, 0, recordData9.length);
                    }
                    dataOutput9.close();
                    byteOutput9.close();
                }
            }
            System.out.println("write to RMS. onPlaySound is " + soundOn);
            System.out.println("write to RMS. reccount is " + recordStore.getNumRecords());
            recordStore.closeRecordStore();
        } catch (RecordStoreException exc) {
            exc.printStackTrace();
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /**
     * Restores the sound flag and volume. If the saved enemy index is above 0, it rebuilds the run
     * lists and goes straight to the fight loading screen for that enemy. Record store and read
     * errors are ignored, keeping whatever was read before the failure.
     */
    private void loadProgress(String storeName) {
        RecordStore recordStore = null;
        try {
            // Opened without creating, so on first launch the open throws a RecordStoreException
            // and the defaults stay in place.
            recordStore = RecordStore.openRecordStore(storeName, false);
            if (recordStore != null) {
                System.out.println("rs is not null");
            }
            if (recordStore.getRecordSize(1) > 0) {
                ByteArrayInputStream byteInput0 = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInput0 = new DataInputStream(byteInput0);
                soundOn = dataInput0.readBoolean();
                System.out.println("read from RMS. onPlaySound is " + soundOn);
                dataInput0.close();
                byteInput0.close();
                ByteArrayInputStream byteInput1 = new ByteArrayInputStream(recordStore.getRecord(2));
                DataInputStream dataInput1 = new DataInputStream(byteInput1);
                soundVolume = dataInput1.readInt();
                System.out.println("read from RMS. soundVolume is " + soundVolume);
                dataInput1.close();
                byteInput1.close();
                setVolume(soundVolume);

                ByteArrayInputStream byteArrayInputStream1 = new ByteArrayInputStream(recordStore.getRecord(3));
                DataInputStream dataInputStream1 = new DataInputStream(byteArrayInputStream1);
                enemyIndex = dataInputStream1.readInt();
                System.out.println("read from RMS. indVraga is " + enemyIndex);
                dataInputStream1.close();
                byteArrayInputStream1.close();
                // Only a run saved with an enemy index above 0 has the name, win, order and list
                // records.
                if (enemyIndex > 0) {
                    ByteArrayInputStream byteInput2 = new ByteArrayInputStream(recordStore.getRecord(4));
                    DataInputStream dataInput2 = new DataInputStream(byteInput2);
                    String playerName = dataInput2.readUTF();
                    dataInput2.close();
                    byteInput2.close();

                    ByteArrayInputStream byteArrayInputStream3 = new ByteArrayInputStream(recordStore.getRecord(5));
                    DataInputStream dataInputStream3 = new DataInputStream(byteArrayInputStream3);
                    winCount = dataInputStream3.readInt();
                    dataInputStream3.close();
                    byteArrayInputStream3.close();
                    enemyOrder.removeAllElements();

                    for (int i = 0; i < 7; ++i) {
                        ByteArrayInputStream byteArrayInputStream4 = new ByteArrayInputStream(recordStore.getRecord(i + 6));
                        DataInputStream dataInputStream4 = new DataInputStream(byteArrayInputStream4);
                        enemyOrder.addElement(dataInputStream4.readUTF());
                        dataInputStream4.close();
                        byteArrayInputStream4.close();
                    }

                    // The empty strings written as padding are skipped, so the lists get back
                    // their real sizes.
                    friendNames.removeAllElements();

                    String name;
                    for (int i = 0; i < 4; ++i) {
                        ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(recordStore.getRecord(i + (6 + 7)));
                        DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
                        if (!(name = dataInputStream2.readUTF()).equals("")) {
                            friendNames.addElement(name);
                        }

                        dataInputStream2.close();
                        byteArrayInputStream2.close();
                    }

                    defeatedEnemies.removeAllElements();

                    for (int i = 0; i < 7; ++i) {
                        ByteArrayInputStream byteArrayInputStream7 = new ByteArrayInputStream(recordStore.getRecord(i + (6 + 7 + 4)));
                        DataInputStream dataInputStream7 = new DataInputStream(byteArrayInputStream7);
                        if (!(name = dataInputStream7.readUTF()).equals("")) {
                            defeatedEnemies.addElement(name);
                        }

                        dataInputStream7.close();
                        byteArrayInputStream7.close();
                    }

                    // Same last-round rule as in updateGame.
                    if (enemyOrder.size() - enemyIndex <= winsToBoss - winCount) {
                        isLastRound = true;
                    }

                    System.out.println("условие: " + (enemyOrder.size() - enemyIndex) + " <= " + (winsToBoss - winCount));
                    System.out.println("игрок: " + playerName);
                    System.out.println("побед: " + winCount);
                    System.out.println("порядок:");

                    for (int i = 0; i < enemyOrder.size(); ++i) {
                        System.out.println("elem: " + enemyOrder.elementAt(i));
                    }

                    System.out.println("друзья:");

                    for (int i = 0; i < friendNames.size(); ++i) {
                        System.out.println("elem: " + friendNames.elementAt(i));
                    }

                    System.out.println("враги:");

                    for (int i = 0; i < defeatedEnemies.size(); ++i) {
                        System.out.println("elem: " + defeatedEnemies.elementAt(i));
                    }

                    // Closed and cleared here so the finally block does not close the store a
                    // second time.
                    recordStore.closeRecordStore();
                    recordStore = null;
                    // Same setup as choosing a character in the carousel, for the next enemy not
                    // yet fought.
                    name = (String) enemyOrder.elementAt(enemyIndex);
                    platformLabel = TypingInput.lookupTitle(name, null);
                    bounceOffset = 0;
                    bounceDirection = 1;
                    titleImages = textRenderer.renderLines(new String[]{"[" + platformLabel + "]", "Loading...", "Loading... Ok"}, -1);
                    textRenderer.setCentered(true);
                    textRenderer.setLineWidth(195);
                    descriptionImages = textRenderer.renderText(helpTexts[1], -1, true);
                    hintImages = textRenderer.renderText("Press '5'", -1, false);
                    currentState = stateFightSetup;
                    menuBackground = null;
                    characters = null;
                    playerInput = null;
                    enemyInput = null;
                    collectGarbage();
                    playerInput = new TypingInput(playerName);
                    enemyInput = new TypingInput(name);
                    backgroundIndex = ImageLoader.random(backgroundCount);
                    renderAndWait();
                    battleBackground = ImageLoader.loadImage("/res/ImgFor_240x320.res", 2 + backgroundIndex);
                    renderAndWait();
                    playerInput.loadSprites(resourcePath + playerInput.getName(), -1);
                    renderAndWait();
                    enemyInput.loadSprites(resourcePath + enemyInput.getName(), -1);
                    renderAndWait();
                    if (backgroundIndex == 0) {
                        extraImage = ImageLoader.loadImage("/res/ImgFor_240x320.res", 5);
                    }

                    renderAndWait();
                    readyForInput = true;
                }
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            // Without a saved run, or after a read that failed, the store is still open here.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Drops the fighters and the battle and final-scene images, clears the friend portraits, then
     * collects garbage. textRenderer, the sounds and the frame tiles stay loaded.
     */
    private void releaseBattleResources() {
        playerInput = null;
        enemyInput = null;
        battleBackground = null;
        extraImage = null;
        sceneBackground = null;
        bottomRightImage = null;
        scoreFrameImage = null;
        overlayImages = null;
        menuBackground = null;
        roundImage = null;
        playerBarImage = null;
        friendPortraits.removeAllElements();
        collectGarbage();
    }

    /**
     * Plays only when sound is on.
     */
    private static void playMusic(SoundPlayer player, boolean isOn) {
        if (!isOn) {
            return;
        }
        player.play();
    }

    /**
     * Applies the volume to each player that has been created. kickSound and playerSound are the
     * same object after run(), so that player is set twice.
     */
    private void setVolume(int v) {
        if (menuMusic != null) {
            menuMusic.setVolume(v);
        }
        if (kickSound != null) {
            kickSound.setVolume(v);
        }
        if (playerSound != null) {
            playerSound.setVolume(v);
        }
        if (finalMusic != null) {
            finalMusic.setVolume(v);
        }
        if (winMusic != null) {
            winMusic.setVolume(v);
        }
    }

    /**
     * Ends the app through Midlet.midlet when TrialChecker.getStatus() returns 1. Any exception is
     * ignored.
     */
    private static void checkAndExit() {
        try {
            if (TrialChecker.getStatus() == 1) {
                Midlet.midlet.destroyApp2(false);
                Midlet.midlet.notifyDestroyed2();
            }
        } catch (Exception exc) {
        }
    }
}
