/*
 * Runs the in-game screen of a fort-defence tank game: four player tanks sit in a fixed two-by-two
 * grid by the fort, while enemy tanks held in up to six numbered slots creep down from the top. A
 * background thread in run advances the game one tick at a time. Each tick it moves enemies on
 * random rolls, flies the enemy and player shells, steps the blast animations, counts down the
 * level clock and then asks for a repaint. paint draws every sprite and panel from that same
 * state. Most state lives in the shared GameSettings object, with per-tank and per-slot flag
 * arrays kept on the canvas, so the key handler, the tick and paint all read and write the same
 * fields. A level must be laid out by resetLevel before the tick runs; pausing ends the inner
 * loop, saves, returns to the menu and parks the thread until showNotify or resumeGame notifies
 * it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that is also the Runnable for its own game thread; the thread and the UI
 * callbacks meet only through waitOrNotify on this object's monitor.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Owning MIDlet, used here for sounds, the main menu, the current Display and the pause icon.
     */
    FortAtFire midlet;
    /**
     * run keeps looping only while this still refers to the thread running it.
     */
    Thread gameThread;
    /**
     * Shared game state; save() persists it on pause and at game end, and resumeGame starts by
     * calling its clear().
     */
    GameSettings gameState;
    /**
     * Screen size is read once, when the field initialisers run, so every layout below uses the
     * size at construction time.
     */
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    /**
     * Filled by the overridden addCommand and removeCommand, which keep commands only in these two
     * fields.
     */
    Command command;
    Command backCommand;
    /**
     * Supplies the per-tick roll in run that decides which enemy moves or fires.
     */
    RandomSource random;
    Font font;
    /**
     * Left x of every line of panel text drawn by paint.
     */
    int textX;

    /**
     * Set once the enemy shell's frame counter has peaked at 4, after which updateEnemyFire counts
     * it back down; cleared when run retires the shell.
     */
    boolean fireDone = false;
    /**
     * Flipped on every paint: it alternates the two user tank images, makes drawTargetMarker show
     * only on every other frame and blinks the Next Level text.
     */
    boolean frameToggle;
    /**
     * True once the enemy shell has come down to the user tank rows; run then holds the impact
     * smoke for a few ticks before retiring the shell.
     */
    boolean fireActive = false;
    /**
     * Per user tank, indexed like targetSelected: true once its loss sequence has finished, after
     * which the burnt tank image is drawn in its cell.
     */
    boolean[] blastDone;
    /**
     * Per enemy slot: the player's shell struck it; drawEnemy plays the blast frames and then
     * marks the slot destroyed.
     */
    boolean[] hit;
    /**
     * Per enemy slot: it reached its stop line above the fort; moveEnemy counts it out over
     * several calls and then costs the player a tank.
     */
    boolean[] crashed;
    /**
     * Per user tank (0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right): the one that fires.
     * The key handler and resetLevel leave exactly one entry true.
     */
    boolean[] targetSelected;
    /**
     * Extra flags that let paint draw enemy slots 3 and 4 without waiting for their elapsed-tick
     * threshold.
     */
    boolean[] enemyActive;

    /**
     * Set once the enemy shell has reached the column at leftX + 10, so it stops sliding left;
     * cleared together with aimLocked.
     */
    boolean aimDone = false;
    /**
     * Guards lockEnemyFireStart so an enemy shell's start point is taken only once per shot.
     */
    boolean aimLocked = false;
    /**
     * Set by drawPanel and cleared by resetLevel.
     */
    boolean drawn = false;

    byte firingSlot; // enemy slot whose shot is currently in flight
    /**
     * Sprite height of each enemy slot, used to place its stop line: slot 0 (15 px) stops at y 224
     * - 15 - 13 = 196, and slots 1 to 4 (17 px) at 194.
     */
    private int[] slotHeights;
    /**
     * Per user tank, how many frames its loss banner has shown so far, counting 0 to 8 in
     * drawUserTanks.
     */
    private int[] blastFrames;

    /**
     * The four user tanks sit on a fixed grid: (87, 225), (87, 282), (140, 225) and (140, 282) for
     * tanks 0 to 3.
     */
    private int leftX;   // left column x
    private int rightX;  // right column x
    private int topY;    // top row y
    private int bottomY; // bottom row y

    private int fortX; // x position of the fort graphic
    private int groundY; // y position of the fort, enemies stop above it
    /**
     * Score kept from the previous level; a level's final score is timeLeft * 100 + bonus.
     */
    int bonus;

    int phaseLimit; // ticks the level panel stays visible
    int endLimit;   // ticks the end-of-game panel stays visible
    /**
     * Raised in drawUserTanks as each loss sequence ends, capped at 3.
     */
    private byte destroyedCount = 0; // number of user tanks lost

    /**
     * Sprites loaded once in the constructor; fort is loaded lazily by paint, and king and rod by
     * loadPanelImages.
     */
    Image background;
    Image blastTank;
    Image userTank;
    Image userTankAlt;
    Image tree;
    Image[] userFireFrames;
    Image[] enemyFireFrames;
    Image[] blastFireFrames;
    Image tank;
    Image target;
    Image powerBar;
    Image blackArea;
    Image smoke;
    Image fTank;
    Image lost;
    Image uTarget;
    Image fort;
    Image king;
    Image rod;
    Image bigTree;

    /**
     * Cleared by the pause key and by hideNotify; when run's inner loop ends with this false, it
     * saves, goes back to the menu and parks the thread.
     */
    boolean active = true;


    /**
     * Starts a fresh run at level 1. The four user tanks are revived first because resetLevel
     * leaves slotDone alone, and score is cleared afterwards because the level-1 branch of
     * resetLevel does not touch it. A game thread is created only if none exists; loopState 2 is
     * the one state run acts on.
     */
    public final void startNewGame() {
        gameState.resumeAvailable = true;
        gameState.level = 1;
    for (int i = 0; i < 4; i++)
            gameState.slotDone[i] = false;
        resetLevel();
        gameState.score = 0;
        bonus = 0;
        gameState.loopState = 2;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final void returnToMenu() {
        midlet.showMainMenu();
    }

    /**
     * Finishes the game: stopped ends run's inner loop, resuming is no longer offered, and the
     * final score becomes bonus, and the best score if it beats it, before the state is saved.
     */
    public final void endGame() {
        gameState.stopped = true;
        gameState.resumeAvailable = false;
        bonus = gameState.score;
        if (gameState.bestScore < bonus) {
            gameState.bestScore = bonus;
        }
        gameState.save();
    }

    /**
     * Continues a paused game after calling clear() on the shared state. An enemy blast left
     * half-played is finished at once, and the thread is started if needed and then woken from the
     * wait run entered after the pause.
     */
    public final void resumeGame() {
        gameState.clear();
        gameState.loopState = 2;
        gameState.stopped = false;
        // blastStep above 0 means a hit animation was cut off by the pause; its slot is
        // currentSlot, since updateUserShot tests the player's shell against that slot.
        if (gameState.blastStep > 0) {
            gameState.blastStep = 0;
            hit[gameState.currentSlot] = false;
            gameState.destroyed[gameState.currentSlot] = true;
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        try {
            // Wakes the thread parked in run's waitOrNotify(0).
            waitOrNotify(-1);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the canvas: fixed layout numbers, flag arrays sized 4 for user tanks and 6 for enemy
     * slots, and every sprite. All image loads share one try block, so an exception from one load
     * leaves that image and all later ones unset.
     */
    public GameCanvas(FortAtFire midlet, GameSettings gameState) {
        new Command("Pause", Command.EXIT, 1);
        new Command("Exit", Command.EXIT, 1);
        new Command("Menu", Command.OK, 0);
        new Command("Next", Command.OK, 0);
        new Command("Scroll", Command.OK, 0);
        new Command("Play", Command.OK, 0);
        // Monospace bold medium font, set on every paint for the panel text.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    blastDone = new boolean[] { false, false, false, false };
    hit = new boolean[] { false, false, false, false, false, false };
    crashed = new boolean[] { false, false, false, false, false, false };
    // User tank 0 starts as the firing tank.
    targetSelected = new boolean[] { true, false, false, false };
    enemyActive = new boolean[] { false, false };
    slotHeights = new int[] { 15, 17, 17, 17, 17, 15 };
    blastFrames = new int[] { 0, 0, 0, 0 };
    leftX = 87;
    rightX = 140;
    topY = 225;
    bottomY = 282;
    fortX = 85; // left x coordinate for fort image
    groundY = 224; // top y coordinate for fort image
    // The level panel shows while phaseTimer runs 0 to 40, and run counts endCounter up to 25
    // before calling endGame.
    phaseLimit = 40;
    endLimit = 25;
    destroyedCount = 0;
        background = null;
        blastTank = null;
        userTank = null;
        userTankAlt = null;
        userFireFrames = new Image[6];
        enemyFireFrames = new Image[6];
        blastFireFrames = new Image[4];
        textX = 7;
        active = true;

        try {
            this.midlet = midlet;
            this.gameState = gameState;

            random = new RandomSource();
            background = Image.createImage("/background.jpg");

            target = Image.createImage("/target.png");
            uTarget = Image.createImage("/Utarget.png");
            blastTank = Image.createImage("/blastusertank.png");
            userTank = Image.createImage("/usertank1.png");
            userTankAlt = Image.createImage("/usertank2.png");
            tree = Image.createImage("/tree.png");
            bigTree = Image.createImage("/bigtree.png");
            tank = Image.createImage("/tank.png");
            Image.createImage("/backtank.png");
            Image.createImage("/Ltank.png");
            Image.createImage("/Rtank.png");
            Image.createImage("/blasttank.png");
            powerBar = Image.createImage("/powerbar.png");
            smoke = Image.createImage("/dhua.png");
            fTank = Image.createImage("/ftank1.png");
            blackArea = Image.createImage("/blackArea.png");

            // animation frames
            for (int i = 0; i < 6; i++) {
                // Six frames each for the player and enemy shells; paint indexes them with
                // fireFrame and enemyFrame.
                userFireFrames[i] = Image.createImage("/userfire/fire" + i + ".png");
            }
            for (int i = 0; i < 6; i++) {
                enemyFireFrames[i] = Image.createImage("/enemyfire/fire" + i + ".png");
            }
            // Four blast frames, indexed by blastStep, which run keeps between 0 and 3.
            for (int i = 0; i < 4; i++) {
                blastFireFrames[i] = Image.createImage("/blastfire" + i + ".png");
            }

            lost = Image.createImage("/lost.png");

            // king and rod are needed by drawPanel.
            loadPanelImages();
        } catch (Exception e) {
        }
    }

    /**
     * Retargets to the first enemy slot still alive, in the order 1, 2, 3, 4, 0. Slot 5 is not
     * considered, and currentSlot stays as it was when all five are destroyed.
     */
    public final void selectNextAliveSlot() {
        if (!gameState.destroyed[1]) {
            gameState.currentSlot = 1;
        } else if (!gameState.destroyed[2]) {
            gameState.currentSlot = 2;
        } else if (!gameState.destroyed[3]) {
            gameState.currentSlot = 3;
        } else if (!gameState.destroyed[4]) {
            gameState.currentSlot = 4;
        } else if (!gameState.destroyed[0]) {
            gameState.currentSlot = 0;
        }
    }

    // handle key presses (selection/targeting/fire)
    public final void keyPressed(int keyCode) {
        try {
            // Key code -1 or the 2 key steps the firing tank round 0, 1, 2, 3, 0 without skipping
            // lost tanks; checkState(3) later refuses to fire from a lost one.
            if (keyCode == -1 || keyCode == KEY_NUM2) { // cycle the selected own tank
                // Skipped only when gameOver and levelWon are both true.
                if (!gameState.gameOver || !gameState.levelWon) {
                    // cursor serves as scratch space: it first computes the next index (3 wraps to
                    // 0), then walks 0 to 3 to rewrite targetSelected.
                    gameState.cursor = gameState.aimIndex; // 0 to 3
                    if (gameState.cursor < 3) {
                        gameState.cursor++;
                    } else {
                        gameState.cursor = 0;
                    }
                    gameState.aimIndex = gameState.cursor;

                    gameState.cursor = 0;
                    while (gameState.cursor <= 3) {
                        if (gameState.cursor != gameState.aimIndex) {
                            targetSelected[gameState.cursor] = false;
                        } else {
                            targetSelected[gameState.aimIndex] = true;
                        }
                        gameState.cursor++;
                    }
                }
            } else if (keyCode == -7) { // pause
                // Pausing is ignored once the game is over; stopped makes run leave its inner
                // loop, and active false makes it save and return to the menu.
                if (!gameState.gameOver) {
                    active = false;
                    gameState.stopped = true;
                }
            } else if (keyCode == KEY_NUM5) { // fire key
                // Firing is blocked while an enemy blast is at step 1 or 2, during game over,
                // after a level win and before the level's intro has finished.
                if (!gameState.gameOver && (gameState.blastStep <= 0 || gameState.blastStep >= 3)) {
                    if (!gameState.levelWon && gameState.started) {
                        // Also needs no shell already in flight, and introOffset at or below the
                        // value resetLevel and run give it.
                        if (!gameState.shooting && gameState.introOffset <= -15 - screenWidth) {
                            midlet.playSound(3);
                            // resetShot must run before shooting is set, since it does nothing
                            // while a shell is in flight.
                            resetShot();
                            gameState.shooting = true;
                            midlet.playSound(3);
                        }
                    }
                }
            } else if (keyCode == -3 || keyCode == KEY_NUM4) { // left cycle
                // Steps currentSlot one place along a fixed per-level chain of enemy slots, each
                // step only after its elapsed-tick threshold. This left-hand chain moves only
                // while the slot being left is still alive; on level 1, for example, from slot 0
                // with elapsed above 60 the target becomes slot 2.
                if (!gameState.gameOver && !gameState.levelWon) {
                    // Level 3 chain: 1, 2, 0, 3, 4, 5, then the first live slot from
                    // selectNextAliveSlot.
                    if (gameState.level == 3) {
                        if (gameState.elapsed > 0 && gameState.currentSlot == 1 && !gameState.destroyed[1]) {
                            gameState.currentSlot = 2;
                        } else if (gameState.elapsed > 50 && gameState.currentSlot == 2 && !gameState.destroyed[2]) {
                            gameState.currentSlot = 0;
                        } else if (gameState.elapsed > 80 && gameState.currentSlot == 0 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 3;
                        } else if (gameState.elapsed > 80 && gameState.currentSlot == 3 && !gameState.destroyed[3]) {
                            gameState.currentSlot = 4;
                        } else if (gameState.elapsed > 100 && gameState.currentSlot == 4 && !gameState.destroyed[4]) {
                            gameState.currentSlot = 5;
                        } else if (gameState.elapsed > 100 && gameState.currentSlot == 5 && !gameState.destroyed[5]) {
                            selectNextAliveSlot();
                        } else if (gameState.elapsed > 100 && gameState.currentSlot == 5 && gameState.destroyed[5]) {
                            selectNextAliveSlot();
                        }
                    } else if (gameState.level == 2) {
                        // Level 2 chain: 0, 1, 2, 3, 4, back to 0, with slots after 2 unlocking
                        // past 305 ticks.
                        if (gameState.elapsed > 50 && gameState.currentSlot == 0 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 1;
                        } else if (gameState.elapsed > 50 && gameState.currentSlot == 1 && !gameState.destroyed[1]) {
                            gameState.currentSlot = 2;
                        } else if (gameState.elapsed > 305 && gameState.currentSlot == 2 && !gameState.destroyed[2]) {
                            gameState.currentSlot = 3;
                        } else if (gameState.elapsed > 305 && gameState.currentSlot == 3 && !gameState.destroyed[3]) {
                            gameState.currentSlot = 4;
                        } else if (gameState.elapsed > 305 && gameState.currentSlot == 4 && !gameState.destroyed[4]) {
                            gameState.currentSlot = 0;
                        }
                    } else {
                        // Level 1 chain: 0, 2, 4, 3, 1, back to 0.
                        if (gameState.elapsed > 60 && gameState.currentSlot == 0 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 2;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 2 && !gameState.destroyed[2]) {
                            gameState.currentSlot = 4;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 4 && !gameState.destroyed[4]) {
                            gameState.currentSlot = 3;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 3 && !gameState.destroyed[3]) {
                            gameState.currentSlot = 1;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 1 && !gameState.destroyed[1]) {
                            gameState.currentSlot = 0;
                        }
                    }
                }
            } else if (keyCode == -4 || keyCode == KEY_NUM6) { // right cycle
                // The right-hand chains run in other orders and check that the destination slot is
                // alive rather than the current one, except on level 1, where the current slot is
                // checked. Each chain is an else-if ladder, so one press takes at most one step.
                if (!gameState.gameOver && !gameState.levelWon) {
                    // Level 3: 1, 2, 0, 3, 4, 5, back to 0.
                    if (gameState.level == 3) {
                        if (gameState.elapsed > 0 && gameState.currentSlot == 1 && !gameState.destroyed[2]) {
                            gameState.currentSlot = 2;
                        } else if (gameState.elapsed > 50 && gameState.currentSlot == 2 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 0;
                        } else if (gameState.elapsed > 80 && gameState.currentSlot == 0 && !gameState.destroyed[3]) {
                            gameState.currentSlot = 3;
                        } else if (gameState.elapsed > 80 && gameState.currentSlot == 3 && !gameState.destroyed[4]) {
                            gameState.currentSlot = 4;
                        } else if (gameState.elapsed > 100 && gameState.currentSlot == 4 && !gameState.destroyed[5]) {
                            gameState.currentSlot = 5;
                        } else if (gameState.elapsed > 100 && gameState.currentSlot == 5 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 0;
                        }
                    } else if (gameState.level == 2) {
                        // Level 2: 0, 2, 1, 4, 3, back to 0, the last three steps only after 300
                        // ticks.
                        if (gameState.elapsed > 50 && gameState.currentSlot == 0 && !gameState.destroyed[2]) {
                            gameState.currentSlot = 2;
                        } else if (gameState.elapsed > 50 && gameState.currentSlot == 2 && !gameState.destroyed[1]) {
                            gameState.currentSlot = 1;
                        } else if (gameState.elapsed > 300 && gameState.currentSlot == 1 && !gameState.destroyed[4]) {
                            gameState.currentSlot = 4;
                        } else if (gameState.elapsed > 300 && gameState.currentSlot == 4 && !gameState.destroyed[3]) {
                            gameState.currentSlot = 3;
                        } else if (gameState.elapsed > 300 && gameState.currentSlot == 3 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 0;
                        }
                    } else {
                        // Level 1: 0, 1, 3, 4, 2, back to 0.
                        if (gameState.elapsed > 60 && gameState.currentSlot == 0 && !gameState.destroyed[0]) {
                            gameState.currentSlot = 1;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 1 && !gameState.destroyed[1]) {
                            gameState.currentSlot = 3;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 3 && !gameState.destroyed[3]) {
                            gameState.currentSlot = 4;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 4 && !gameState.destroyed[4]) {
                            gameState.currentSlot = 2;
                        } else if (gameState.elapsed > 310 && gameState.currentSlot == 2 && !gameState.destroyed[2]) {
                            gameState.currentSlot = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the matching field only when the very same Command object is passed; any other
     * command is ignored.
     */
    public final void removeCommand(Command command) {
        if (command == this.command) {
            this.command = null;
        } else if (command == backCommand) {
            backCommand = null;
        }
    }

    /**
     * Overrides the canvas method and keeps one command of each kind, so adding a second command
     * of a kind replaces the first.
     */
    public final void addCommand(Command command) {
        int type;
        // BACK, CANCEL and EXIT go into the back slot; all other types go into the primary one.
        if ((type = command.getCommandType()) == Command.BACK || type == Command.CANCEL || type == Command.EXIT) {
            backCommand = command;
        } else {
            this.command = command;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen: a running game is paused the same
     * way as with the pause key, and sounds stop either way.
     */
    public final void hideNotify() {
        if (!gameState.stopped) {
            active = false;
            gameState.stopped = true;
        }
        midlet.stopSounds();
    }

    /**
     * Called when the canvas is shown again: clears stopped, makes sure a game thread exists and
     * wakes it if it is parked in waitOrNotify(0).
     */
    public final void showNotify() {
        gameState.stopped = false;
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        waitOrNotify(-1);
    }

    /**
     * Puts every per-level field back to its start value and lays out the enemy slots for
     * gameState.level. The tank image must already be loaded, since slot x positions are centred
     * on its width. The level 2 and 3 branches also carry the previous level's score into bonus
     * and the best score before zeroing it.
     */
    public final void resetLevel() {
        // The shell origin starts at user tank 0 in the top-left cell.
        gameState.shotX = leftX;
        gameState.shotY = topY;
        gameState.elapsed = 0;
        // This is the value run assigns when the intro ends; the fire key requires introOffset at
        // or below it.
        gameState.introOffset = -15 - screenWidth;
        gameState.explosionStep = 0;
        gameState.fireFrame = 0;
        gameState.barTicks = 0;
        gameState.blastStep = 0;
        gameState.cursor = 0;
        gameState.aimIndex = 0;

        // Power bar resting state: 4 px tall with its top at screenHeight - 15, the lowest point
        // updatePowerBar lets it reach.
        gameState.barHeight = 4;
        gameState.barY = screenHeight - 15;

        gameState.spawnDelay = 18;
        gameState.shotDistance = 0;
        gameState.maxDistance = 0;
        gameState.roll = 0;
        gameState.elapsed = 0;
        gameState.hitTicks = 0;
        gameState.aimRange = 0;
        gameState.missTicks = 0;
        gameState.introStep = 1;
        destroyedCount = 0;
        gameState.phaseTimer = 0;

        gameState.aimReverse = false;
        gameState.movingDown = false;
        gameState.started = false;
        gameState.aimSet = false;
        gameState.shooting = false;
        gameState.blastPending = false;
        frameToggle = false;
        gameState.missed = false;
        fireActive = false;
        aimLocked = false;
        gameState.enemyFrame = 0;
        fireDone = false;
        drawn = false;
        gameState.endCounter = 0;
        gameState.projectileActive = false;


     // Clears the per-tank blast flags and the per-slot hit, destroyed and crash flags. slotDone
     // for the user tanks is untouched, so tanks lost on one level stay lost on the next.
     for (int i = 0; i < 4; i++) {
            blastDone[i] = false;
        }

     for (int i = 0; i < 6; i++) {
            hit[i] = false;
        }

     for (int i = 0; i < 6; i++) {
            gameState.destroyed[i] = false;
        }

    for (int i = 0; i < 6; i++) {
            crashed[i] = false;
        }

    // Firing returns to tank 0, with the other three cleared.
    for (int i = 1; i < 4; i++) {
        targetSelected[i] = false;
    }

        targetSelected[0] = true;

    // Taken from slot 0's position before the layout below overwrites it.
    gameState.aimX = gameState.slotX[0];
    gameState.aimY = gameState.slotY[0];

        gameState.holdTimer = 0;


        midlet.menu.fireStage = 1;

        // Levels 1 and 2 share slots 0 to 2. Slot 0 is centred at y 0, and slots 1 and 2 sit 23 px
        // to either side, one tank height above the screen. For example, with a 240 px screen and
        // a 20 px tank, x is 110, 87 and 133.
        if (gameState.level != 3) {
            gameState.slotX[0] = (screenWidth - tank.getWidth()) / 2;
            gameState.slotY[0] = 0;
            gameState.slotX[1] = (screenWidth - tank.getWidth()) / 2 - 23;
            gameState.slotY[1] = 0 - tank.getHeight();
            gameState.slotX[2] = (screenWidth - tank.getWidth()) / 2 + 23;
            gameState.slotY[2] = 0 - tank.getHeight();

            gameState.currentSlot = 0;
        }


        // Level 1 puts slots 3 and 4 on the same columns as slots 1 and 2, so moveEnemy can keep
        // each one behind its partner.
        if (gameState.level == 1) {
            enemyActive[0] = false;
            enemyActive[1] = false;
            gameState.slotX[3] = (screenWidth - tank.getWidth()) / 2 - 23;
            gameState.slotY[3] = 0 - tank.getHeight();
            gameState.slotX[4] = (screenWidth - tank.getWidth()) / 2 + 23;
            gameState.slotY[4] = 0 - tank.getHeight();
            gameState.timeLeft = 50;
            gameState.currentSlot = 0;
        } else if (gameState.level == 2) {
            bonus = gameState.score;
            if (gameState.bestScore < bonus) {
                gameState.bestScore = bonus;
            }
            gameState.score = 0;
            enemyActive[0] = false;
            enemyActive[1] = false;

            gameState.slotX[3] = (screenWidth - tank.getWidth()) / 2 - 24;
            gameState.slotY[3] = 0 - tank.getHeight();
            gameState.slotX[4] = (screenWidth - tank.getWidth()) / 2 + 24;
            gameState.slotY[4] = 0 - tank.getHeight();
            gameState.timeLeft = 50;
            gameState.currentSlot = 0;
        } else if (gameState.level == 3) {
            bonus = gameState.score;
            if (gameState.bestScore < bonus) {
                gameState.bestScore = bonus;
            }
            gameState.score = 0;
            gameState.slotX[0] = (screenWidth - tank.getWidth()) / 2;
            gameState.slotY[0] = 0 - tank.getHeight();
            gameState.slotX[1] = (screenWidth - tank.getWidth()) / 2 - 20;
            gameState.slotY[1] = 0;
            gameState.slotX[2] = (screenWidth - tank.getWidth()) / 2 + 20;
            gameState.slotY[2] = 0;
            gameState.slotX[3] = (screenWidth - tank.getWidth()) / 2 - 32;
            gameState.slotY[3] = 0 - tank.getHeight() - 5;
            gameState.slotX[4] = (screenWidth - tank.getWidth()) / 2 + 32;
            gameState.slotY[4] = 0 - tank.getHeight() - 5;
            gameState.slotX[5] = (screenWidth - tank.getWidth()) / 2;
            gameState.slotY[5] = 0 - tank.getHeight() - 10;
            gameState.timeLeft = 50;
            gameState.currentSlot = 1;
        }

        gameState.levelWon = false;
        gameState.gameOver = false;

        // hitCount counts enemy shells that landed; moveEnemy costs the player a tank when it
        // reaches 10.
        gameState.hitCount = 0;

        // shooting was cleared above, so this call always clears the shell state.
        resetShot();
    }

    // clears the shot state unless a shot is in flight
    public final void resetShot() {
        if (!gameState.shooting) {
            gameState.blastStep = 0;


            gameState.fireFrame = 0;
            gameState.missed = false;

            gameState.explosionStep = 0;
            // aimFlags 0 and 1 record which way the shell has been steered, flag 2 that it is in
            // flight, and flag 3 ends it early in updateUserShot.
            gameState.aimFlags[0] = false;
            gameState.aimFlags[1] = false;
            gameState.aimFlags[2] = false;
            gameState.aimFlags[3] = false;
            gameState.aimReverse = false;
            gameState.aimSet = false;

            // Timers are wrapped only once they have run past their limit, so a panel that is
            // still counting is not cut short.
            if (gameState.phaseTimer >= phaseLimit) {
                gameState.phaseTimer = 0;
            }
            if (gameState.endCounter >= endLimit) {
                gameState.endCounter = 0;
            }


            gameState.shotDistance = 0;


        }
    }

    // moves an enemy tank down towards the fort and handles its crash
    public final void moveEnemy(int slot, int extra) {
        try {
            // An enemy keeps advancing while it is above its stop line, groundY -
            // slotHeights[slot] - 13; for slot 1 that is 224 - 17 - 13 = 194.
            if (gameState.slotY[slot] < groundY - slotHeights[slot] - 13 && !gameState.destroyed[slot]) {
                // Slots 3 and 4 on levels 1 to 3 take the else branch, which keeps them trailing
                // slots 1 and 2; every other slot advances here.
                if (slot != 3 && slot != 4 || gameState.level != 1 && gameState.level != 2 && gameState.level != 3) {
                    // On level 3, slot 5 trails slot 0. It moves 1 px per call while more than 17
                    // px above slot 0 and 2 px once within 17 px, plus 1 px more after slot 0 is
                    // destroyed. With slot 0 at y 50, for example, slot 5 at 30 moves to 31, but
                    // at 40 it moves to 42.
                    if (gameState.level == 3 && slot == 5) {
                        if (gameState.destroyed[0]) {
                            gameState.slotY[slot]++;
                        }
                        if (gameState.slotY[slot] > gameState.slotY[0] - 17) {
                            gameState.slotY[slot] = gameState.slotY[slot] + 2;
                        } else {
                            gameState.slotY[slot]++;
                        }
                    } else {
                        // Every other slot moves 2 px per call.
                        gameState.slotY[slot] = gameState.slotY[slot] + 2;
                    }
                } else {
                    // Slot 3 trails slot 1 and slot 4 trails slot 2, with the same 17 px rule.
                    if (gameState.destroyed[slot - 2]) {
                        gameState.slotY[slot]++;
                    }
                    if (gameState.slotY[slot] > gameState.slotY[slot - 2] - 17) {
                        gameState.slotY[slot] = gameState.slotY[slot] + 2;
                    } else {
                        gameState.slotY[slot]++;
                    }
                }
            } else if (gameState.slotY[slot] >= groundY - slotHeights[slot] - 13 && !gameState.destroyed[slot]) {
                crashed[slot] = true;
            }
            // Ten landed enemy shells cost the player one tank, taken in the order 0, 2, 1, 3, and
            // restart the count. The check runs only when some enemy moves.
            if (gameState.hitCount >= 10) {
                if (!gameState.slotDone[0]) {
                    gameState.slotDone[0] = true;
                    gameState.hitCount = 0;
                } else if (!gameState.slotDone[2]) {
                    gameState.slotDone[2] = true;
                    gameState.hitCount = 0;
                } else if (!gameState.slotDone[1]) {
                    gameState.slotDone[1] = true;
                    gameState.hitCount = 0;
                } else if (!gameState.slotDone[3]) {
                    gameState.slotDone[3] = true;
                    gameState.hitCount = 0;
                }
            }
            // A crash lasts while the shared hitTicks counts 1 to 7. On the next call the slot is
            // marked destroyed, the first surviving user tank in order 0, 1, 2, 3 is lost, and
            // blastPending makes run play the blast steps. moveEnemy runs only on matching rolls,
            // so the crash lasts eight of that slot's moves rather than eight ticks.
            if (crashed[slot]) {
                if (gameState.hitTicks <= 6) {
                    gameState.hitTicks++;
                } else {
                    gameState.hitTicks = 0;
                    crashed[slot] = false;
                    gameState.destroyed[slot] = true;
                    if (!gameState.slotDone[0]) {
                        gameState.slotDone[0] = true;
                    } else if (!gameState.slotDone[1]) {
                        gameState.slotDone[1] = true;
                    } else if (!gameState.slotDone[2]) {
                        gameState.slotDone[2] = true;
                    } else if (!gameState.slotDone[3]) {
                        gameState.slotDone[3] = true;
                    }
                    gameState.blastPending = true;
                }
            }
        } catch (Exception e) {
        }
    }

    // draw single enemy tank (handles crashing/hit animations)
    public final void drawEnemy(Graphics gfx, Image img, int slot) {
        try {
            // A crashed or hit enemy is drawn here instead of normally; both can apply at once.
            if (crashed[slot] || hit[slot]) {
                if (hit[slot]) {
                    // missed is set so that paint also draws the crater and smoke at the shell's
                    // tip while the blast plays.
                    gameState.missed = true;
                    // blastFireFrames has 4 frames; steps 0 to 2 are drawn, and step 3 finishes the
                    // hit.
                    if (gameState.blastStep < 3) {
                        gfx.drawImage(blastFireFrames[gameState.blastStep], gameState.slotX[slot] - 10, gameState.slotY[slot], Graphics.TOP | Graphics.LEFT);
                    } else {
                        // run advances blastStep while any hit flag is set; when it reaches 3 the
                        // blast ends here, resetting the step and removing the enemy.
                        gameState.blastStep = 0;
                        hit[slot] = false;
                        gameState.destroyed[slot] = true;
                    }
                }
                // A crashing enemy is drawn 5 px higher than its slot position.
                if (crashed[slot]) {
                    if (slot == 3 && gameState.level == 1) {
                        gfx.drawImage(img, gameState.slotX[slot], gameState.slotY[slot] - 5, Graphics.TOP | Graphics.LEFT);
                    } else if (slot == 4 && gameState.level == 1) {
                        gfx.drawImage(img, gameState.slotX[slot], gameState.slotY[slot] - 5, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gfx.drawImage(img, gameState.slotX[slot], gameState.slotY[slot] - 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (gameState.level == 2 || (gameState.level == 3 && img == fTank)) {
                // On level 2, and for fTank on level 3, the sprite is drawn 8 px right of and 10
                // px below the slot position.
                gfx.drawImage(img, gameState.slotX[slot] + 8, gameState.slotY[slot] + 10, Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.drawImage(img, gameState.slotX[slot], gameState.slotY[slot], Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    // render the four user tanks, the selection marker and their blasts
    public final void drawUserTanks(Graphics gfx, int slot, Image image) {
        // slot is the base index, 0 from paint: the base is the top-left cell, +1 bottom-left, +2
        // top-right and +3 bottom-right.
        if (!gameState.slotDone[slot]) {
            gfx.drawImage(image, leftX, topY, Graphics.TOP | Graphics.LEFT);
        }
        if (!gameState.slotDone[slot + 1]) {
            gfx.drawImage(image, leftX, bottomY, Graphics.TOP | Graphics.LEFT);
        }
        if (!gameState.slotDone[slot + 2]) {
            gfx.drawImage(image, rightX, topY, Graphics.TOP | Graphics.LEFT);
        }
        if (!gameState.slotDone[slot + 3]) {
            gfx.drawImage(image, rightX, bottomY, Graphics.TOP | Graphics.LEFT);
        }
        // The marker goes on the first selected tank that is still alive; only one entry is
        // selected, so at most one marker is drawn.
        if (targetSelected[slot] && !gameState.slotDone[slot]) {
            gfx.drawImage(uTarget, leftX - 2, topY - 2, Graphics.TOP | Graphics.LEFT);
        } else if (targetSelected[slot + 1] && !gameState.slotDone[slot + 1]) {
            gfx.drawImage(uTarget, leftX - 2, bottomY - 3, Graphics.TOP | Graphics.LEFT);
        } else if (targetSelected[slot + 2] && !gameState.slotDone[slot + 2]) {
            gfx.drawImage(uTarget, rightX - 2, topY - 2, Graphics.TOP | Graphics.LEFT);
        } else if (targetSelected[slot + 3] && !gameState.slotDone[slot + 3]) {
            gfx.drawImage(uTarget, rightX - 2, bottomY - 3, Graphics.TOP | Graphics.LEFT);
        }
        // For a lost tank whose loss sequence has not finished, blastFrames counts to 8 while the
        // lost banner shows under the fort, and the shared blastStep fire frame is drawn during
        // counts 1 to 3. At 8 the sequence ends: the counter resets, destroyedCount rises by one
        // up to 3, and from then on the burnt blastTank image is drawn.
        if (gameState.slotDone[slot]) {
            if (!blastDone[slot]) {
                if (this.blastFrames[slot] > 0 && this.blastFrames[slot] < 4) {
                    gfx.drawImage(blastFireFrames[gameState.blastStep], leftX, topY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.blastFrames[slot] < 8) {
                        gfx.drawImage(lost, (screenWidth - lost.getWidth()) / 2, groundY + 8, Graphics.TOP | Graphics.LEFT);
                        this.blastFrames[slot]++;
                } else {
                    blastDone[slot] = true;
                        this.blastFrames[slot] = 0;
                        if (destroyedCount != 3) {
                            destroyedCount++;
                        }
                }
            } else {
                gfx.drawImage(blastTank, leftX, topY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (gameState.slotDone[slot + 1]) {
            if (!blastDone[slot + 1]) {
                if (this.blastFrames[slot + 1] > 0 && this.blastFrames[slot + 1] < 4) {
                    gfx.drawImage(blastFireFrames[gameState.blastStep], leftX, bottomY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.blastFrames[slot + 1] < 8) {
                        // Tanks 1 to 3 advance only while the other three counters are at 0, so
                        // tanks lost together play their banners one after another. Tank 0 does
                        // not wait, so it plays first.
                        if (this.blastFrames[slot] == 0 && this.blastFrames[slot + 2] == 0 && this.blastFrames[slot + 3] == 0) {
                            gfx.drawImage(lost, (screenWidth - lost.getWidth()) / 2, groundY + 8, Graphics.TOP | Graphics.LEFT);
                            this.blastFrames[slot + 1]++;
                        }
                } else {
                    blastDone[slot + 1] = true;
                        this.blastFrames[slot + 1] = 0;
                        if (destroyedCount != 3) {
                            destroyedCount++;
                        }
                }
            } else {
                gfx.drawImage(blastTank, leftX, bottomY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (gameState.slotDone[slot + 2]) {
            if (!blastDone[slot + 2]) {
                if (this.blastFrames[slot + 2] > 0 && this.blastFrames[slot + 2] < 4) {
                    gfx.drawImage(blastFireFrames[gameState.blastStep], rightX, topY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.blastFrames[slot + 2] < 8) {
                        if (this.blastFrames[slot] == 0 && this.blastFrames[slot + 1] == 0 && this.blastFrames[slot + 3] == 0) {
                            gfx.drawImage(lost, (screenWidth - lost.getWidth()) / 2, groundY + 8, Graphics.TOP | Graphics.LEFT);
                            this.blastFrames[slot + 2]++;
                        }
                } else {
                    blastDone[slot + 2] = true;
                        this.blastFrames[slot + 2] = 0;
                        if (destroyedCount != 3) {
                            destroyedCount++;
                        }
                }
            } else {
                gfx.drawImage(blastTank, rightX, topY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (gameState.slotDone[slot + 3]) {
            if (!blastDone[slot + 3]) {
                if (this.blastFrames[slot + 3] > 0 && this.blastFrames[slot + 3] < 4) {
                    gfx.drawImage(blastFireFrames[gameState.blastStep], rightX, bottomY, Graphics.TOP | Graphics.LEFT);
                }
                if (this.blastFrames[slot + 3] < 8) {
                        if (this.blastFrames[slot] == 0 && this.blastFrames[slot + 1] == 0 && this.blastFrames[slot + 2] == 0) {
                            gfx.drawImage(lost, (screenWidth - lost.getWidth()) / 2, groundY + 8, Graphics.TOP | Graphics.LEFT);
                            this.blastFrames[slot + 3]++;
                        }
                } else {
                    blastDone[slot + 3] = true;
                        this.blastFrames[slot + 3] = 0;
                        if (destroyedCount != 3) {
                            destroyedCount++;
                        }
                }
            } else {
                gfx.drawImage(blastTank, rightX, bottomY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // blinking marker on the enemy tank currently targeted
    public final void drawTargetMarker(Graphics gfx, int slot) {
        // Shown only while no player shell is in flight, and only on frames where frameToggle is
        // true; paint flips it before calling here, so the marker blinks.
        if (!gameState.shooting) {
            if (frameToggle) {
                if (!gameState.destroyed[slot]) {
                    // The offsets follow how drawEnemy places each sprite: the slots listed here
                    // get the marker nudged into a shifted sprite, and all others get it 2 px
                    // outside the slot corner.
                    if ((gameState.level == 2 && (slot == 0 || slot == 3 || slot == 4)) ||
                            (gameState.level == 3 && (slot == 1 || slot == 2 || slot == 3 || slot == 4))) {
                        gfx.drawImage(target, gameState.slotX[slot] + 2, gameState.slotY[slot] + 4, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    if (gameState.level == 2 && (slot == 1 || slot == 2)) {
                        gfx.drawImage(target, gameState.slotX[slot] + 4, gameState.slotY[slot] + 5, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                    gfx.drawImage(target, gameState.slotX[slot] - 2, gameState.slotY[slot] - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // compute shot start and range from the selected own tank
    public final void computeShotRange(int divisor) {
        // Runs once per shell: aimSet stays true until resetShot clears it before the next shot.
        if (!gameState.aimSet) {
            // The origin is the selected tank if it is still alive. The range is that tank row's y
            // divided by the divisor, so divisor 2 gives 225 / 2 = 112 from the top row and 282 /
            // 2 = 141 from the bottom row. A bar top at y 286 to 290 always gives 150.
            if (targetSelected[0] && !gameState.slotDone[0]) {
                gameState.shotX = leftX;
                gameState.shotY = topY;
                if (gameState.barY <= 290 && gameState.barY > 285) {
                    gameState.maxDistance = 150;
                } else {
                    gameState.maxDistance = topY / divisor;
                }
            } else if (targetSelected[1] && !gameState.slotDone[1]) {
                gameState.shotX = leftX;
                gameState.shotY = bottomY;
                if (gameState.barY <= 290 && gameState.barY > 285) {
                    gameState.maxDistance = 150;
                } else {
                    gameState.maxDistance = bottomY / divisor;
                }
            } else if (targetSelected[2] && !gameState.slotDone[2]) {
                gameState.shotX = rightX;
                gameState.shotY = topY;
                if (gameState.barY <= 290 && gameState.barY > 285) {
                    gameState.maxDistance = 150;
                } else {
                    gameState.maxDistance = topY / divisor;
                }
            } else if (targetSelected[3] && !gameState.slotDone[3]) {
                gameState.shotX = rightX;
                gameState.shotY = bottomY;
                if (gameState.barY <= 290 && gameState.barY > 285) {
                    gameState.maxDistance = 150;
                } else {
                    gameState.maxDistance = bottomY / divisor;
                }
            }
            // aimSet is set even when no tank qualified, leaving the origin and range as they
            // were.
            gameState.aimSet = true;
        }
    }

    // choose enemy fire start coordinates
    public final void lockEnemyFireStart(int slot) {
        // Runs once per enemy shell; aimLocked is cleared when run retires the shell.
        if (!aimLocked) {
            if (slot == 0) {
                gameState.aimX = gameState.slotX[0];
                gameState.aimY = gameState.slotY[0];
            } else if (slot == 1) {
                gameState.aimX = gameState.slotX[1];
                gameState.aimY = gameState.slotY[1];
            } else if (slot == 2) {
                gameState.aimX = gameState.slotX[2];
                gameState.aimY = gameState.slotY[2];
            } else if (slot == 3) {
                gameState.aimX = gameState.slotX[3];
                gameState.aimY = gameState.slotY[3];
            } else if (slot == 4) {
                // Slot 4's shell starts 5 px left of the slot corner; any other slot value keeps
                // the previous start point.
                gameState.aimX = gameState.slotX[4] - 5;
                gameState.aimY = gameState.slotY[4];
            }
            aimLocked = true;
        }
    }

    // update enemy projectile path for given enemy index (linear projectile with frame animation)
    public final void updateEnemyFire(int slot) {
        lockEnemyFireStart(slot);
        // The frame counter climbs from 0 to 4, then falls back and rests at 1 once fireDone is
        // set.
        if (gameState.enemyFrame < 4 && !fireDone) {
            gameState.enemyFrame++;
        } else if (gameState.enemyFrame > 1) {
            gameState.enemyFrame--;
            fireDone = true;
        }
        // The shell slides 2 px per tick toward x = leftX + 10 = 97. Coming from the right it
        // steps past to 96, is pushed back to 98, and aimDone then freezes it there; coming from
        // the left it climbs until it passes 97. From 110, for example, it goes 108, 106, ..., 98,
        // 96, 98 and stays.
        if (gameState.aimX <= leftX + 10) {
            gameState.aimX += 2;
            aimDone = true;
        } else if (gameState.aimX >= leftX + 10 && !aimDone) {
            gameState.aimX -= 2;
        }
        // It falls 5 px per tick until it passes topY - 15 = 210. From y 0 it reaches 215 after 43
        // ticks, and fireActive is set on the next tick.
        if (gameState.aimY <= topY - 15) {
            gameState.aimY += 5;
        } else {
            fireActive = true;
        }
    }

    // update user projectile (line travel)
    public final void updateUserShot(int slot, int distance, int startY) {
        if (checkState(3)) { // selected own tank still alive
            if (gameState.shooting) {
                // The power bar's top, barY, picks the shell's range and the frame peak aimRange:
                // the higher the bar (the smaller barY), the smaller the divisor and the farther
                // the shell goes. With a 320 px screen the bar runs from 270 to 305. Then 285 or
                // less gives the full row distance of 225 or 282, and the resting 305 gives 225 /
                // 6 = 37 from the top row.
                if (gameState.barY <= 285) {
                    gameState.aimRange = 5;
                    // divisor 0 in the next branch is never used: barY in (285, 290] takes the
                    // fixed range 150.
                    computeShotRange(1);
                } else if (gameState.barY <= 290) {
                    gameState.aimRange = 3;
                    computeShotRange(0);
                } else if (gameState.barY <= 295) {
                    gameState.aimRange = 2;
                    computeShotRange(2);
                } else if (gameState.barY <= 300) {
                    gameState.aimRange = 2;
                    computeShotRange(4);
                } else if (gameState.barY >= 305) {
                    gameState.aimRange = 1;
                    computeShotRange(6);
                } else {
                    gameState.aimRange = 1;
                    computeShotRange(8);
                }
                // fireFrame climbs by one per tick until it equals aimRange and then holds; it
                // counts down, setting aimReverse, only if it is already at aimRange + 1 or above.
                if (gameState.fireFrame <= gameState.aimRange - 1 && !gameState.aimReverse) {
                    gameState.fireFrame++;
                } else if (gameState.fireFrame >= gameState.aimRange + 1) {
                    gameState.fireFrame--;
                    gameState.aimReverse = true;
                }
                // The shell stops when it reaches maxDistance or when aimFlags[3] is set, and
                // checkBlast then tests it against the targeted enemy; otherwise it climbs 8 px
                // per tick.
                if (gameState.shotDistance < 0 || gameState.shotDistance >= gameState.maxDistance || gameState.aimFlags[3]) {
                    checkBlast(slot);
                    gameState.shooting = false;
                    gameState.fireFrame = 0;
                } else {
                    gameState.shotDistance += 8;
                    gameState.aimFlags[2] = true;
                    // The shell is steered 5 px per tick toward the enemy's x and committed to the
                    // first direction taken, so it never swings back. From 87 toward an enemy at
                    // 110 it goes 92, 97, 102, 107, 112 and then holds at 112.
                    if (gameState.shotX < gameState.slotX[slot] && !gameState.aimFlags[1]) {
                        gameState.shotX += 5;
                        gameState.aimFlags[0] = true;
                    } else if (gameState.shotX > gameState.slotX[slot] && !gameState.aimFlags[0]) {
                        gameState.shotX -= 5;
                        gameState.aimFlags[1] = true;
                    }
                }
            }
        } else if (gameState.shooting) {
            gameState.shooting = false;
        }
    }

    // check blast collision between user shot and slot
    public final void checkBlast(int slot) {
        // The shell's tip is at (shotX, shotY - shotDistance). Three boxes around the enemy's
        // corner count as hits. The first is right of the corner, from 20 px above it down to its
        // bottom. The other two are left of the corner by at most width - 20 px: one from its top
        // down to 20 px below its bottom, one from height - 20 px above its top down to its top.
        // For example, with the enemy at (110, 100) and 20 px square, a tip at (112, 95) falls in
        // the first box.
        if (gameState.shotX >= gameState.slotX[slot] &&
                gameState.shotX <= gameState.slotX[slot] + tank.getWidth() + 20 &&
                gameState.shotY - gameState.shotDistance >= gameState.slotY[slot] - 20 &&
                gameState.shotY - gameState.shotDistance <= gameState.slotY[slot] - 20 + tank.getHeight() + 20) {
            hit[slot] = true;
            System.out.println("in blast 0000");
        } else if (gameState.shotX <= gameState.slotX[slot] &&
                gameState.shotX >= gameState.slotX[slot] - tank.getWidth() + 20 &&
                gameState.shotY - gameState.shotDistance >= gameState.slotY[slot] &&
                gameState.shotY - gameState.shotDistance <= gameState.slotY[slot] + tank.getHeight() + 20) {
            hit[slot] = true;
            System.out.println("in blast 1111");
        } else if (gameState.shotX <= gameState.slotX[slot] &&
                gameState.shotX >= gameState.slotX[slot] - tank.getWidth() + 20 &&
                gameState.shotY - gameState.shotDistance <= gameState.slotY[slot] &&
                gameState.shotY - gameState.shotDistance >= gameState.slotY[slot] - tank.getHeight() + 20) {
            hit[slot] = true;
            System.out.println("in blast 2222");
        } else {
            // Anything outside the boxes is a miss; paint then draws a crater and smoke at the
            // tip, and run clears the miss after 10 ticks.
            gameState.missed = true;
        }
        // The same sound plays for hits and misses.
        midlet.playSound(5);
    }

    // condition checks for game state
    public final boolean checkState(int condition) {
        boolean result = false;
        // Conditions: 0 time is up; 1 all four user tanks are lost; 2 every enemy slot in play is
        // destroyed, five on levels 1 and 2 and six on level 3; 3 the selected user tank is still
        // alive; 4 some user tank's loss sequence has finished; 5 introOffset is at most 0 or
        // phaseTimer lies within 0 to phaseLimit.
        switch (condition) {
            case 0:
                if (gameState.timeLeft == 0) result = true;
                break;
            case 1:
                if (gameState.slotDone[0] && gameState.slotDone[1] && gameState.slotDone[2] && gameState.slotDone[3]) result = true;
                break;
            case 2:
                if ((gameState.level == 1 || gameState.level == 2) &&
                        gameState.destroyed[0] && gameState.destroyed[1] && gameState.destroyed[2] && gameState.destroyed[3] && gameState.destroyed[4]) {
                    result = true;
                } else if (gameState.level == 3 && gameState.destroyed[0] && gameState.destroyed[1] && gameState.destroyed[2] && gameState.destroyed[3] && gameState.destroyed[4] && gameState.destroyed[5]) {
                    result = true;
                }
                break;
            case 3:
                if ((targetSelected[0] && !gameState.slotDone[0]) || (targetSelected[1] && !gameState.slotDone[1]) || (targetSelected[2] && !gameState.slotDone[2]) || (targetSelected[3] && !gameState.slotDone[3])) {
                    result = true;
                }
                break;
            case 4:
                if (blastDone[0] || blastDone[1] || blastDone[2] || blastDone[3]) result = true;
                break;
            case 5:
                if (gameState.introOffset <= 0 || (gameState.phaseTimer >= 0 && gameState.phaseTimer <= phaseLimit)) result = true;
                break;
        }
        return result;
    }

    // background panel for the level and end messages
    public final void drawPanel(Graphics gfx) {
        // A filled violet panel, inset 2 px from the left and 5 px from the top, covers almost the
        // whole screen.
        gfx.setColor(102, 85, 136);
        gfx.fillRect(2, 5, screenWidth - 5, screenHeight - 10);
        // While the menu or the text canvas is the current screen, the rods are drawn lower and no
        // king picture appears. Otherwise the king goes top right and the rods hug the top and
        // bottom edges. king and rod must already be loaded.
        if (midlet.display.getCurrent() == midlet.menu || midlet.display.getCurrent() == midlet.textCanvas) {
            gfx.drawImage(rod, 8, 27, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(rod, 8, screenHeight - rod.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.drawImage(king, screenWidth - king.getWidth() + 10, 5, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(rod, 5, 5, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(rod, 5, screenHeight - rod.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
        }
        drawn = true;
    }

    // rising smoke animation
    public final void drawSmoke(Graphics gfx, int x, int y) {
        // explosionStep 0 to 3 draws the puff 0, 3, 6 and 9 px higher, one step per call, then
        // nothing until resetShot or resetLevel sets it back to 0. The enemy impact and the
        // player's miss share this counter, so a frame that draws both advances it twice.
        switch (gameState.explosionStep) {
            case 0:
                gfx.drawImage(smoke, x, y, Graphics.TOP | Graphics.LEFT);
                gameState.explosionStep++;
                break;
            case 1:
                gfx.drawImage(smoke, x, y - 3, Graphics.TOP | Graphics.LEFT);
                gameState.explosionStep++;
                break;
            case 2:
                gfx.drawImage(smoke, x, y - 6, Graphics.TOP | Graphics.LEFT);
                gameState.explosionStep++;
                break;
            case 3:
                gfx.drawImage(smoke, x, y - 9, Graphics.TOP | Graphics.LEFT);
                gameState.explosionStep++;
                break;
            default:
                return;
        }
    }

    // move small UI bar for power meter
    public final void updatePowerBar() {
        // The bar rises 5 px and grows 5 px on every sixth tick, since barTicks cycles 0 to 5,
        // until its top passes screenHeight - 45 and reaches screenHeight - 50. It then sinks the
        // same way back to screenHeight - 15, where movingDown is cleared and it starts rising
        // again. With a 320 px screen the top swings between 270 and 305 and the height between 39
        // and 4.
        if (gameState.barY >= screenHeight - 45 && !gameState.movingDown) {
            if (gameState.barTicks == 0) {
                gameState.barY = gameState.barY - 5;
                gameState.barHeight = gameState.barHeight + 5;
            }
            if (gameState.barTicks < 5) {
                gameState.barTicks++;
            } else {
                gameState.barTicks = 0;
            }
        } else if (gameState.barY < screenHeight - 15) {
            gameState.movingDown = true;
            if (gameState.barTicks == 0) {
                gameState.barY = gameState.barY + 5;
                gameState.barHeight = gameState.barHeight - 5;
            }
            if (gameState.barTicks < 5) {
                gameState.barTicks++;
            } else {
                gameState.barTicks = 0;
            }
        } else {
            gameState.movingDown = false;
        }
    }

    // load remaining UI images
    public final void loadPanelImages() {
        // Each image is loaded only while still null, so repeated calls do no extra work; an
        // exception leaves whatever was not yet loaded as null.
        try {
            if (king == null) king = Image.createImage("/king.jpg");
            if (rod == null) rod = Image.createImage("/rod.png");
        } catch (Exception e) {
        }
    }

    // main paint routine
    public final void paint(Graphics gfx) {
        // The whole frame is drawn inside one try, so an exception stops the rest of that frame.
        try {
            gfx.setFont(font);
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.drawImage(background, 0, 0, 0);
            gfx.drawImage(tree, 9, 15, 0);
            gfx.drawImage(bigTree, 200, 270, 0);
            gfx.drawImage(bigTree, 28, 265, 0);
            try {
                // The fort image is loaded on the first frame that needs it.
                if (fort == null) fort = Image.createImage("/fort.png");
            } catch (Exception ex) {}
            gfx.drawImage(fort, fortX, groundY, 0);
            // Alternating the tank image each frame animates the user tanks, and the same flip
            // drives the blinking target marker and the Next Level text.
            if (!frameToggle) { // alternate frame image
                drawUserTanks(gfx, 0, userTank);
                frameToggle = true;
            } else {
                drawUserTanks(gfx, 0, userTankAlt);
                frameToggle = false;
            }
            gfx.drawImage(powerBar, 0, screenHeight - powerBar.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            gfx.setColor(255, 255, 255);
            // The white tick marks the bar's resting point, and the rectangle below is the moving
            // power level, whose top and height come from updatePowerBar.
            gfx.fillRect(1, screenHeight - 15, 5, 1);
            gfx.fillRect(3, gameState.barY - 8, 5, gameState.barHeight);
            gfx.setColor(255, 255, 255);
            // The level clock, timeLeft, drawn at the bottom left.
            gfx.drawString(gameState.timeLeft + "", 13, screenHeight - 22, 0);
            // Before the level starts, the panel shows while phaseTimer is at most phaseLimit, and
            // the title and level number show from 3 to phaseLimit - 2, with sound 4 requested on
            // each of those frames.
            if (!gameState.started) {
                if (gameState.phaseTimer <= phaseLimit) {
                    drawPanel(gfx);
                }
                if (gameState.phaseTimer > 2 && gameState.phaseTimer <= phaseLimit - 2) {
                    midlet.playSound(4);
                    gfx.setColor(255, 255, 255);
                    gfx.drawString("FORT", textX, 15, 0);
                    gfx.drawString("at", textX, 35, 0);
                    gfx.drawString("FIRE", textX, 55, 0);
                    gfx.drawString("Level : " + gameState.level, textX, 80, 0);
                    if (gameState.levelWon) {
                        gameState.levelWon = false;
                    }
                }
            } else {
                // During play, enemies are drawn only once their slot's elapsed-tick threshold has
                // passed, and destroyed slots are skipped.
                if (!gameState.gameOver) {
                    drawTargetMarker(gfx, gameState.currentSlot);
                }
                // Levels 1 and 2: slot 0 at once (as fTank on level 2), slots 1 and 2 after 160
                // and 175 ticks, and slots 3 and 4 after 300 ticks on level 1 or after 600 as
                // fTank on level 2.
                if (gameState.level == 1 || gameState.level == 2) {
                    if (!gameState.destroyed[0]) {
                        if (gameState.level == 2) drawEnemy(gfx, fTank, 0);
                        else drawEnemy(gfx, tank, 0);
                    }
                    if (!gameState.destroyed[1] && gameState.elapsed > 160) drawEnemy(gfx, tank, 1);
                    if (!gameState.destroyed[2] && gameState.elapsed > 175) drawEnemy(gfx, tank, 2);
                    if (enemyActive[0] && !gameState.destroyed[3]) drawEnemy(gfx, tank, 3);
                    else if (!enemyActive[0] && !gameState.destroyed[3] && gameState.elapsed > 300 && gameState.level == 1) drawEnemy(gfx, tank, 3);
                    else if (!gameState.destroyed[3] && gameState.elapsed > 600 && gameState.level == 2) drawEnemy(gfx, fTank, 3);
                    if (enemyActive[1] && !gameState.destroyed[4]) drawEnemy(gfx, tank, 4);
                    else if (!enemyActive[0] && !gameState.destroyed[4] && gameState.elapsed > 300 && gameState.level == 1) drawEnemy(gfx, tank, 4);
                    else if (!gameState.destroyed[4] && gameState.elapsed > 600 && gameState.level == 2) drawEnemy(gfx, fTank, 4);
                }
                else if (gameState.level == 3) {
                    // Level 3: slots 0 to 2 at once, slot 5 after 475 ticks, slot 3 after 490 and
                    // slot 4 after 500.
                    if (!gameState.destroyed[0] && gameState.elapsed > 0) drawEnemy(gfx, tank, 0);
                    if (!gameState.destroyed[1] && gameState.elapsed > 0) drawEnemy(gfx, fTank, 1);
                    if (!gameState.destroyed[2] && gameState.elapsed > 0) drawEnemy(gfx, fTank, 2);
                    if (!gameState.destroyed[3] && gameState.elapsed > 490) drawEnemy(gfx, fTank, 3);
                    if (!gameState.destroyed[4] && gameState.elapsed > 500) drawEnemy(gfx, fTank, 4);
                    if (!gameState.destroyed[5] && gameState.elapsed > 475) drawEnemy(gfx, tank, 5);
                }
                // Enemy shells are drawn only on levels 2 and 3, and only while the player still
                // has a live selected tank; fireActive adds the impact crater and smoke.
                if (gameState.level == 2 || gameState.level == 3) {
                    if (gameState.projectileActive && checkState(3)) {
                        gfx.drawImage(enemyFireFrames[gameState.enemyFrame], gameState.aimX + 2, gameState.aimY + 8, 0);
                    }
                    if (fireActive && checkState(3)) {
                        gfx.drawImage(blackArea, gameState.aimX + 10, gameState.aimY, 0);
                        drawSmoke(gfx, gameState.aimX - 5 + 10, gameState.aimY - 5);
                    }
                }
                // The player's shell is drawn at its tip, shifted differently when the target is
                // enemy slot 1.
                if (gameState.shooting && checkState(3)) {
                    if (gameState.currentSlot == 1) {
                        gfx.drawImage(userFireFrames[gameState.fireFrame], gameState.shotX + 6, gameState.shotY - gameState.shotDistance, 0);
                    } else {
                        gfx.drawImage(userFireFrames[gameState.fireFrame], gameState.shotX - 6, gameState.shotY - gameState.shotDistance - 20, 0);
                    }
                }
                // Miss crater and smoke, placed according to which enemy slot was targeted.
                if (gameState.missed && checkState(3)) {
                    if (gameState.currentSlot == 1) {
                        gfx.drawImage(blackArea, gameState.shotX - 5, gameState.shotY - gameState.shotDistance - 10, 0);
                        drawSmoke(gfx, gameState.shotX - 5, gameState.shotY - gameState.shotDistance - 10);
                    } else if (gameState.currentSlot == 3 || gameState.currentSlot == 4) {
                        gfx.drawImage(blackArea, gameState.shotX - 5, gameState.shotY - gameState.shotDistance, 0);
                        drawSmoke(gfx, gameState.shotX - 10, gameState.shotY - gameState.shotDistance);
                    } else {
                        gfx.drawImage(blackArea, gameState.shotX - 10, gameState.shotY - gameState.shotDistance - 10, 0);
                        drawSmoke(gfx, gameState.shotX - 10, gameState.shotY - gameState.shotDistance - 10);
                    }
                }
                // Loss is tested first. Time up or all four user tanks gone sets gameOver, and run
                // then counts endCounter to endLimit before ending the game. The panel shows while
                // endCounter is at most endLimit, and its text until one tick earlier.
                if (checkState(0) || checkState(1)) {
                    gameState.gameOver = true;
                    if (gameState.endCounter <= endLimit) drawPanel(gfx);
                    if (gameState.endCounter <= endLimit - 1) {
                        gfx.setColor(255, 255, 255);
                        if (checkState(0)) {
                            midlet.playSound(7);
                            gfx.drawString("Game Over", textX, 30, 0);
                            gfx.drawString("Time Up !", textX, 60, 0);
                        } else {
                            midlet.playSound(7);
                            gfx.drawString("Game Over", textX, 15, 0);
                            gfx.drawString("U have", textX, 45, 0);
                            gfx.drawString("been", textX, 65, 0);
                            gfx.drawString("Conqured !", textX, 95, 0);
                        }
                    }
                } else if (checkState(2) && !checkState(0)) {
                    // A win on level 1 or 2 sets levelWon, which makes run advance phaseTimer and
                    // load the next level once phaseTimer passes phaseLimit. On level 3 a win ends
                    // the game, so gameOver is set instead.
                    if (gameState.level < 3) {
                        gameState.levelWon = true;
                        if (gameState.phaseTimer <= phaseLimit) drawPanel(gfx);
                    } else {
                        gameState.gameOver = true;
                        if (gameState.endCounter <= endLimit) drawPanel(gfx);
                    }
                    if ((gameState.levelWon && gameState.phaseTimer <= phaseLimit - 1) || (gameState.gameOver && gameState.endCounter <= endLimit - 1)) {
                        gfx.setColor(255, 255, 255);
                        // The panel first says Well Done with the count of tanks lost, then shows
                        // the score: after phaseTimer 20 on levels 1 and 2, or after endCounter 13
                        // on level 3.
                        if ((gameState.phaseTimer > 20 && gameState.phaseTimer <= phaseLimit - 1 && (gameState.level == 1 || gameState.level == 2)) ||
                                (gameState.endCounter > 13 && gameState.endCounter <= endLimit - 1 && gameState.level == 3)) {
                            // Score is recomputed on each frame from the clock; for example, 30
                            // left with a bonus of 4000 gives 7000.
                            gameState.score = gameState.timeLeft * 100 + bonus;
                            gfx.drawString("Score : " + gameState.score, textX, 30, 0);
                            if (gameState.level == 3) {
                                midlet.playSound(2);
                                gfx.drawString("Congrats!", textX, 50, 0);
                            } else if (frameToggle) {
                                gfx.drawString("Next Level", textX, 50, 0);
                            }
                        } else if ((gameState.levelWon && gameState.phaseTimer <= phaseLimit - 1) || (gameState.gameOver && gameState.endCounter <= endLimit - 1)) {
                            midlet.playSound(2);
                            gfx.drawString("Well Done!", textX, 15, 0);
                            gfx.drawString("U have", textX, 55, 0);
                            gfx.drawString("Saved your", textX, 70, 0);
                            gfx.drawString("Fort!", textX, 90, 0);
                            if (destroyedCount < 4) {
                                gfx.drawString("lost " + destroyedCount, textX, 115, 0);
                            }
                            gfx.drawString("castles", textX, 135, 0);
                            gfx.drawString("so far", textX, 150, 0);
                            midlet.menu.drawFire(gfx, 50);
                        }
                    }
                }
            }
            // The pause icon sits in the bottom right corner except after game over.
            if (!gameState.gameOver) {
                gfx.drawImage(midlet.pauseImage, screenWidth - midlet.pauseImage.getWidth(), screenHeight - midlet.pauseImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Game loop for the thread created by startNewGame, resumeGame or showNotify. The outer loop
     * lasts as long as this thread is still gameThread. The inner loop runs one tick per pass
     * while not stopped, then waits, advances the clock and asks for a repaint.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
            while (currentThread == gameThread) {
                while (!gameState.stopped) {
                    // loopState 2 is the only state with work; any other value just waits and
                    // repaints.
                    switch (gameState.loopState) {
                        case 2:
                            try {
                                // A short 2 ms wait before the tick's work.
                                waitOrNotify(2);
                                // After game over, endCounter counts to endLimit so the end panel
                                // can show; then the game ends and the main menu comes back, and
                                // the stopped flag set by endGame ends the inner loop.
                                if (gameState.gameOver) {
                                    if (gameState.endCounter < endLimit) {
                                        gameState.endCounter++;
                                        break;
                                    }
                                    endGame();
                                    midlet.showMainMenu();
                                    break;
                                }
                                if (!gameState.gameOver) {
                                    // Intro: phaseTimer drives the level panel while elapsed
                                    // counts 0 to 45 as a delay; on the tick after that, the
                                    // counters reset and play starts.
                                    if (!gameState.started) {
                                        if (gameState.phaseTimer <= phaseLimit) gameState.phaseTimer++;
                                        if (gameState.elapsed < 45) {
                                            gameState.elapsed++;
                                            break;
                                        }
                                        gameState.elapsed = 0;
                                        gameState.introOffset = -15 - screenWidth;
                                        gameState.introStep = 1;
                                        gameState.phaseTimer = 0;
                                        gameState.started = true;
                                        gameState.spawnDelay = 18;
                                        break;
                                    }
                                    if (gameState.started && !gameState.gameOver) {
                                        // The power bar freezes once the level is won.
                                        if (!gameState.levelWon) updatePowerBar();
                                        gameState.elapsed++;
                                        // One roll per tick decides which enemy may move and which
                                        // may fire that tick: 2 moves slot 0, 3 slot 1, 4 slot 2,
                                        // 5 slots 3 and 4 together, and 7 slot 5 on level 3.
                                        gameState.roll = (byte) random.nextInRange(1, 10);
                                        // Slot 0 moves from the first tick on levels 1 and 2 but
                                        // only after 50 ticks on level 3; slots 1 and 2 are the
                                        // other way round.
                                        if (gameState.roll == 2 && !gameState.destroyed[0] && gameState.level != 3 && gameState.elapsed > 0) {
                                            moveEnemy(0, 0);
                                        } else if (gameState.roll == 2 && !gameState.destroyed[0] && gameState.level == 3 && gameState.elapsed > 50) {
                                            moveEnemy(0, 0);
                                        }
                                        if (gameState.roll == 3 && !gameState.destroyed[1] && gameState.elapsed > 50 && gameState.level != 3) {
                                            moveEnemy(1, 0);
                                        } else if (gameState.roll == 3 && !gameState.destroyed[1] && gameState.elapsed > 0 && gameState.level == 3) {
                                            moveEnemy(1, 0);
                                        }
                                        if (gameState.roll == 4 && !gameState.destroyed[2] && gameState.elapsed > 50 && gameState.level != 3) {
                                            moveEnemy(2, 1);
                                        } else if (gameState.roll == 4 && !gameState.destroyed[2] && gameState.elapsed > 0 && gameState.level == 3) {
                                            moveEnemy(2, 1);
                                        }
                                        // On level 1, slots 3 and 4 join once slots 0 to 2 are all
                                        // destroyed, or after 500 ticks through the next check;
                                        // level 2 waits 500 ticks and level 3 waits 450.
                                        if (gameState.destroyed[0] && gameState.destroyed[1] && gameState.destroyed[2] && gameState.level == 1) {
                                            if (gameState.roll == 5 && !gameState.destroyed[3]) moveEnemy(3, 2);
                                            if (gameState.roll == 5 && !gameState.destroyed[4]) moveEnemy(4, 3);
                                        }
                                        if ((gameState.elapsed > 500 && gameState.level == 1) || (gameState.elapsed > 500 && gameState.level == 2)) {
                                            if (gameState.roll == 5 && !gameState.destroyed[3]) moveEnemy(3, 2);
                                            if (gameState.roll == 5 && !gameState.destroyed[4]) moveEnemy(4, 3);
                                        }
                                        if (gameState.elapsed > 450 && gameState.level == 3) {
                                            if (gameState.roll == 5 && !gameState.destroyed[3]) moveEnemy(3, 2);
                                            if (gameState.roll == 5 && !gameState.destroyed[4]) moveEnemy(4, 3);
                                        }
                                        // Slot 5 moves only on level 3, after 500 ticks.
                                        if (gameState.elapsed > 500 && gameState.roll == 7 && !gameState.destroyed[5] && gameState.level == 3) {
                                            moveEnemy(5, 0);
                                        }
                                        // Level 2 shells come from slot 0 (roll 1, after 5 ticks),
                                        // slot 3 (roll 6) and slot 4 (roll 7), the last two only
                                        // after 300 ticks.
                                        if (gameState.level == 2) {
                                            // The branches are mutually exclusive on the roll, and
                                            // !projectileActive means only one enemy shot is in
                                            // flight at a time; firingSlot records which enemy
                                            // fires it.
                                            if (gameState.roll == 1 && gameState.elapsed > 5 && !gameState.destroyed[0] && !gameState.projectileActive) {
                                                // projectileActive is only set while the player has
                                                // a live selected tank, but firingSlot is still
                                                // overwritten either way.
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 0;
                                            } else if (gameState.roll == 6 && gameState.elapsed > 300 && !gameState.destroyed[3] && !gameState.projectileActive) {
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 3;
                                            } else if (gameState.roll == 7 && gameState.elapsed > 300 && !gameState.destroyed[4] && !gameState.projectileActive) {
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 4;
                                            }
                                            // The shell in flight advances one step per tick until
                                            // run retires it.
                                            if (gameState.projectileActive) updateEnemyFire(firingSlot);
                                        } else if (gameState.level == 3) {
                                            // Level 3 shells come from slot 1 (roll 1), slot 2
                                            // (roll 6), slot 3 (roll 7) and slot 4 (roll 8), the
                                            // last two only after 200 ticks. The roll has one
                                            // value, so at most one of these ifs applies.
                                            if (gameState.roll == 1 && !gameState.destroyed[1] && !gameState.projectileActive) {
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 1;
                                            }
                                            if (gameState.roll == 6 && !gameState.destroyed[2] && !gameState.projectileActive) {
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 2;
                                            }
                                            if (gameState.roll == 7 && gameState.elapsed > 200 && !gameState.destroyed[3] && !gameState.projectileActive) {
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 3;
                                            }
                                            if (gameState.roll == 8 && gameState.elapsed > 200 && !gameState.destroyed[4] && !gameState.projectileActive) {
                                                if (checkState(3)) gameState.projectileActive = true;
                                                firingSlot = 4;
                                            }
                                            if (gameState.projectileActive) updateEnemyFire(firingSlot);
                                        }
                                        // Any live hit advances the blast one step per tick up to
                                        // 3, where drawEnemy ends it. A crash's blastPending also
                                        // advances it, then resets it to 0 and clears the flag on
                                        // the tick after it reaches 3; both can advance it in the
                                        // same tick.
                                        if ((hit[0] || hit[1] || hit[2] || hit[3] || hit[4] || hit[5]) && gameState.blastStep < 3) gameState.blastStep++;
                                        if (gameState.blastPending) {
                                            if (gameState.blastStep < 3) gameState.blastStep++;
                                            else {
                                                gameState.blastPending = false;
                                                gameState.blastStep = 0;
                                            }
                                        }
                                        // Called on every tick; it acts only while a player shell
                                        // is in flight.
                                        updateUserShot(gameState.currentSlot, gameState.maxDistance, gameState.shotY);
                                        // After a win on level 1 or 2, phaseTimer counts past
                                        // phaseLimit for the panel; then the level number rises
                                        // and resetLevel lays out the next level.
                                        if (gameState.levelWon) {
                                            if (gameState.phaseTimer <= phaseLimit) gameState.phaseTimer++;
                                            else if (gameState.level < 3) {
                                                gameState.level++;
                                                resetLevel();
                                            }
                                        }
                                        // A landed enemy shell stays on screen while holdTimer
                                        // counts to 10 and is then retired. Its flags reset for
                                        // the next shell and hitCount rises, so ten landed shells
                                        // cost a tank in moveEnemy.
                                        if ((gameState.level == 2 || gameState.level == 3) && fireActive && gameState.projectileActive) {
                                            if (gameState.holdTimer < 10) gameState.holdTimer++;
                                            else {
                                                fireActive = false;
                                                gameState.holdTimer = 0;
                                                if (gameState.projectileActive) {
                                                    gameState.projectileActive = false;
                                                    aimLocked = false;
                                                    aimDone = false;
                                                    fireDone = false;
                                                    gameState.hitCount++;
                                                    gameState.enemyFrame = 0;
                                                }
                                            }
                                        } else if (gameState.missed) {
                                            // Otherwise a miss crater stays for 10 ticks. When it
                                            // clears, an enemy shell already down at the tank rows
                                            // is retired too, without adding to hitCount.
                                            if (gameState.missTicks < 10) gameState.missTicks++;
                                            else {
                                                if (gameState.projectileActive && gameState.aimY >= topY - 15) {
                                                    gameState.projectileActive = false;
                                                    aimLocked = false;
                                                    aimDone = false;
                                                }
                                                gameState.missed = false;
                                                gameState.missTicks = 0;
                                            }
                                        }
                                        // Once the targeted enemy is destroyed, the target moves
                                        // on automatically in the same per-level orders the left
                                        // key uses, each step gated by elapsed ticks. On level 1,
                                        // losing slot 2 by tick 310 sends the target to slot 1.
                                        if (gameState.level == 1) {
                                            if (gameState.elapsed > 60 && gameState.currentSlot == 0 && gameState.destroyed[0]) {
                                                gameState.currentSlot = 2;
                                            } else if (gameState.elapsed > 310 && gameState.currentSlot == 2 && gameState.destroyed[2]) {
                                                gameState.currentSlot = 4;
                                            } else if (gameState.elapsed > 310 && gameState.currentSlot == 4 && gameState.destroyed[4]) {
                                                gameState.currentSlot = 3;
                                            } else if (gameState.elapsed > 310 && gameState.currentSlot == 3 && gameState.destroyed[3]) {
                                                gameState.currentSlot = 1;
                                            } else if (gameState.elapsed > 310 && gameState.currentSlot == 1 && gameState.destroyed[1]) {
                                                gameState.currentSlot = 0;
                                            } else if (gameState.currentSlot == 2 && gameState.destroyed[2]) {
                                                gameState.currentSlot = 1;
                                            }
                                        } else if (gameState.level == 2) {
                                            if (gameState.elapsed > 50 && gameState.currentSlot == 0 && gameState.destroyed[0]) {
                                                gameState.currentSlot = 1;
                                            } else if (gameState.elapsed > 50 && gameState.currentSlot == 1 && gameState.destroyed[1]) {
                                                gameState.currentSlot = 2;
                                            } else if (gameState.elapsed > 305 && gameState.currentSlot == 2 && gameState.destroyed[2]) {
                                                gameState.currentSlot = 3;
                                            } else if (gameState.elapsed > 305 && gameState.currentSlot == 3 && gameState.destroyed[3]) {
                                                gameState.currentSlot = 4;
                                            } else if (gameState.elapsed > 305 && gameState.currentSlot == 4 && gameState.destroyed[4]) {
                                                gameState.currentSlot = 0;
                                            }
                                        } else if (gameState.level == 3) {
                                            if (gameState.elapsed > 0 && gameState.currentSlot == 1 && gameState.destroyed[1]) {
                                                gameState.currentSlot = 2;
                                            } else if (gameState.elapsed > 100 && gameState.currentSlot == 2 && gameState.destroyed[2]) {
                                                gameState.currentSlot = 0;
                                            } else if (gameState.elapsed > 150 && gameState.currentSlot == 0 && gameState.destroyed[0]) {
                                                gameState.currentSlot = 3;
                                            } else if (gameState.elapsed > 150 && gameState.currentSlot == 3 && gameState.destroyed[3]) {
                                                gameState.currentSlot = 4;
                                            } else if (gameState.elapsed > 200 && gameState.currentSlot == 4 && gameState.destroyed[4]) {
                                                gameState.currentSlot = 5;
                                            } else if (gameState.elapsed > 100 && gameState.currentSlot == 5 && gameState.destroyed[5]) {
                                                selectNextAliveSlot();
                                            }
                                        }
                                    }
                                    break;
                                }
                                break;
                            } catch (Exception e) {
                            }
                            break;
                        default:
                            break;
                    }
                    // frame delay, longer while a blast is animating
                    synchronized (this) {
                        try {
                            // With a frameDelay of 100, for example, the wait is 350 ms during
                            // blast steps 1 and 2 and 50 ms otherwise.
                            if (gameState.blastStep > 0 && gameState.blastStep < 3) {
                                waitOrNotify(gameState.frameDelay + 250);
                            } else {
                                waitOrNotify(gameState.frameDelay - 50);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // update timer
                    if (gameState.started && !checkState(1) && !checkState(2) && gameState.timeLeft > 0) {
                        // tickAccum gains frameDelay per tick, not the time actually waited, and
                        // every 2000 takes one off timeLeft; with a frameDelay of 100 that is one
                        // unit every 20 ticks. The enclosing check stops the clock at 0, once all
                        // user tanks are lost or once all enemies are destroyed.
                        gameState.tickAccum += gameState.frameDelay;
                        if (gameState.tickAccum >= 2000) {
                            gameState.tickAccum = 0;
                            gameState.timeLeft--;
                        }
                        if (gameState.timeLeft == 0) gameState.timeUp = 0;
                    }
                    // Repainting after every pass lets paint show the tick's changes.
                    repaint();
                }
                // Reached once the inner loop stops. After a pause the state is saved, the menu is
                // shown and the thread parks until showNotify or resumeGame notifies it.
                if (!active) {
                    gameState.save();
                    returnToMenu();
                    active = true;
                    waitOrNotify(0);
                }
            }
    }

    // 0 waits until notified, -1 notifies, any other value waits that many milliseconds
    public final void waitOrNotify(int millis) {
        // wait and notify must be called while holding this object's monitor, hence the
        // synchronized block; any exception, such as an interruption, is swallowed and the call
        // returns.
        try {
            synchronized (this) {
                if (millis == 0) wait();
                else if (millis == -1) notify();
                else wait(millis);
            }
        } catch (Exception e) {
        }
    }

}
