/*
 * Runs the whole game on a 120x160 canvas. The run loop starts frames about 66 ms apart, and each
 * paint picks a page from screen and menuId: a menu, a story page, a result page, or one gameplay
 * step. Key callbacks only set shared fields such as pendingKey, cursor, screen and startPressed,
 * and the next paint acts on them. initGame must run first because it allocates the arrays every
 * level reuses. loadLevel reads a level from myfile.bin and BrinoZo.levelData and builds the
 * screen-tile grid, then resetLevelState restores the start state; during play updateGame moves
 * objects, enemies and the player, resolves collisions and calls drawGame. Level data is kept in
 * plain pixels, while the player, enemies, shots and fragments use 16.16 fixed point, with speeds
 * given per millisecond.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in fields rather than locals so that keyPressed and paint, which is driven from
 * run, can pass input and mode changes to each other; most methods read and write these fields
 * directly instead of taking parameters.
 */
public class GameCanvas extends Canvas implements Runnable {

    // GENERAL GAME PARAMETERS
    public BrinoZo midlet = null;
    /**
     * Top-level mode read by paint and keyPressed: 3 menus (the page is chosen by menuId), 4 intro
     * story, 5 credits story, 6 level result or fall-off page, 7 gameplay, 8 all-clear page.
     */
    public byte screen = 3;
    /**
     * Holds the menuId to return to when the help pages close: 0 for the main menu, 1 for the
     * in-game menu. Choosing New Game also stores the cursor value 1 here.
     */
    public byte prevScreen = 3;
    /**
     * Set when the tutorial is started from the main menu, so finishing tutorial level 3 returns
     * to the main menu; when false, the game moves on to the world 2 map instead.
     */
    public boolean quitToMenu = false;
    /**
     * Copy of isDoubleBuffered taken at construction; when false, every frame is drawn into
     * offscreen and copied to the screen at the end of paint.
     */
    public boolean doubleBuffered;
    long seed = 21358947L;

    // LEVEL AND GAME-FLOW PARAMETERS
    public byte worldNum = 0;
    /**
     * Level index inside the current world, levelId - (worldNum - 1) * 6. 0 is the world map and 5
     * the bonus level; -1 is set before a fresh start so that prevLevel records no level.
     */
    public byte levelNum = 0;
    /**
     * Global index into BrinoZo.levelData, fruitsGathered and bestTimes. World w, level n maps to
     * (w - 1) * 6 + n, so world 3 level 4 is levelId 16.
     */
    public int levelId = 0;
    /**
     * levelNum of the level just left, which loadLevel uses to place the player at that level's
     * door on the world map.
     */
    public int prevLevel = 0;
    /**
     * Scratch levelId of the door being drawn on a world map, reused when its sign text is chosen.
     */
    public int gateLevel;
    DataInputStream dataStream;
    /**
     * Seven-byte record header from myfile.bin: world, level, then the entry counts of the five
     * sections.
     */
    byte[] header;
    /**
     * Holds one section entry of three or six bytes while it is converted into ints.
     */
    byte[] buffer;

    // INPUT PARAMETERS
    public int pendingKey;
    /**
     * When it equals 1, spawnPlatform drops back to idle instead of launching the jump, and then
     * clears it.
     */
    public int pendingAction;

    // TIMING PARAMETERS
    public int frameCount = 0;
    /**
     * BrinoZo.GetSecond value seen at the end of the last game step; the level clock changes by
     * the difference, so each second is counted once.
     */
    public int lastSecond = 0;
    /**
     * Time of the previous run iteration; run moves nowTime into it before it reads the clock
     * again.
     */
    public long lastFrameTime = 0L;
    public long nowTime = 0L;
    /**
     * Milliseconds between the last two run iterations, including the previous sleep. Speeds,
     * gravity and timers in gameplay are multiplied by it, so motion follows wall time rather than
     * the frame count.
     */
    public int frameDelta = 0;

    // GRAPHICS PARAMETERS
    private boolean painting = true;
    /**
     * The first loading paint only sets this flag, so the loading box reaches the screen before
     * midlet.LoadImage runs on the next paint.
     */
    public boolean loadedOnce = false;
    /**
     * While true, paint draws only the loading box and keyPressed ignores every key; code that
     * changes level or page sets it before the change.
     */
    public boolean loading = true;
    public Image offscreen = null;
    public Graphics offGraphics = null;
    public Graphics gfx;
    Font titleFont = null;
    Font textFont = null;
    /**
     * Phase flag with several uses: on story, credits and result pages it marks that the timed
     * animation is running, and in drawMenu it is the direction in which the menu arrows bob.
     */
    public boolean startPressed = false;
    /**
     * Multi-use timer: the arrow offset 0 to 2 in drawMenu, elapsed milliseconds on story and
     * fall-off pages, the background scroll 0 to 31 on the result page, and the 16.16 slide
     * distance of the level-start banner.
     */
    public int menuTimer = 0;
    /**
     * Either a start time from System.currentTimeMillis or an accumulator of frameDelta, depending
     * on the page; the splash, the result background and the fruit-counter blink use it as an
     * accumulator.
     */
    public int menuStartTime = 0;
    /**
     * Milliseconds left for the level-start banner; resetLevelState sets 3000 and drawGame counts
     * it down.
     */
    public int bannerTimer = 0;
    Image[] images;

    // BACKGROUND PARAMETERS
    public int bgIndex;
    /**
     * Selects the tile set: solids use columns tileStyle * 4 + 0 to 3 of images[55] and column
     * tileStyle of images[56]. The field above, bgIndex, is the index of the level background in
     * images, taken from levelData column 7.
     */
    public byte tileStyle;
    /**
     * Top-left corner of the visible 120x160 area in level pixels; drawing subtracts it from world
     * positions.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Where the camera is heading: followCamera moves cameraX and cameraY towards it each frame,
     * while centerCamera jumps there at once.
     */
    public int targetCamX;
    public int targetCamY;

    // MENU PARAMETERS
    byte menuId;
    /**
     * Highlighted item or page number on the current page, wrapping between 0 and itemCount - 1.
     * menuId, the field above, picks the page: 0 main menu, 1 in-game menu, 2 level result, 3
     * fall-off page, 4 world selection, 5 help, 6 splash.
     */
    byte cursor;
    byte itemCount;

    // LEVEL DATA ARRAYS
    public int[][] solids;
    /**
     * Interactive blocks: x, y, width, type (1 vertical mover, 2 horizontal mover, 3 bumpable
     * block, 5 barrel, 6 gate, 7 switch), height or travel range, speed, then runtime speed or
     * state, 16.16 offset or frame, and a tile mask.
     */
    public int[][] objects;
    /**
     * Pickups: centre x and y, kind, and bit 1 of column 3, which is set while the pickup is still
     * there.
     */
    public int[][] coins;
    /**
     * Sixteen ints per enemy: start x and y, type, direction, left and right bounds, state bits,
     * hop timer, current pixel x and y, animation, base block or shot slot, 16.16 x and y,
     * vertical speed, and the ground line y.
     */
    public int[][] enemies;
    /**
     * Rectangles with x, y, width, height, type bits (1 hazard, 4 door, 8 world warp, 16 hint
     * statue) and an id, such as the target level of a door or the hint text index.
     */
    public int[][] triggers;
    /**
     * One shot per shooting enemy: 16.16 x and y, active flag, direction and animation; allocated
     * only when springCount is above zero.
     */
    public int[][] projectiles;

    // RUNTIME LEVEL DATA
    public int spawnX;
    /**
     * Spawn point in pixels. The player's reference point is the bottom centre of the 20x21
     * sprite, so the sprite is drawn 10 px left of it and 21 px above it.
     */
    public int spawnY;
    /**
     * Level size in pixels; the camera and the player are clamped to it.
     */
    public int levelWidth;
    public int levelHeight;
    /**
     * Seconds allowed, shown as m:ss; in time attack resetLevelState replaces it with levelData
     * column 6.
     */
    public int timeLimit;
    /**
     * Fruits needed to pass the level; a lower count ends on the Try again page.
     */
    public byte goalFruits;
    /**
     * Best fruit count per levelId, -1 while the level has never been passed; a finished bonus
     * level stores 1.
     */
    public byte[] fruitsGathered;
    /**
     * Best time-attack result per levelId in seconds, -1 while there is none.
     */
    public int[] bestTimes;
    /**
     * Set on a world map when exactly four of the world's first five levelIds hold a best time; it
     * opens the bonus door.
     */
    public boolean bonusUnlocked = false;
    /**
     * Result of the last LoadRecord or SaveRecord call; the Load Game item is drawn grey while it
     * is false.
     */
    public boolean hasSave = false;
    /**
     * Set once the goal of world 3 level 4 (levelId 16) is met; from then on, levels whose best
     * count is 20 fruits are played as time attack.
     */
    public boolean goSuper;
    // Set when a level ends, before its record is stored: the result beats the old record.
    public boolean newRecord;

    // PLAYER STATE
    public int playerX;
    /**
     * Position in 16.16 fixed point: the pixel is playerY >> 16, so 100 px is 6553600.
     */
    public int playerY;
    /**
     * Speeds in 16.16 pixels per millisecond. Positive velY moves up, since updatePlayer subtracts
     * velY * frameDelta from playerY.
     */
    public int velX;
    public int velY;
    /**
     * Position before the last move; checkHit compares it with the new one to tell from which side
     * the player entered a block.
     */
    public int prevX;
    public int prevY;
    /**
     * 0 to 5. The life bar shows 1 + lives * 5 pixels, and 0 starts the fall-off sequence on the
     * next step.
     */
    public byte lives;
    /**
     * 1 faces left, 2 faces right; sprites facing right sit 15 columns further along the strip.
     */
    public byte facing;
    /**
     * Movement state: 0 idle, 1 run, 2 jump, 3 launched arc, 4 fall, 6 creating a platform, 7
     * hurt, 8 appearing, 9 leaving. updatePlayer dispatches on it.
     */
    public byte state;
    /**
     * Animation clock in 16.16 frames; the drawn column is (animFrame >> 16) % animLength +
     * animStart.
     */
    public int animFrame;
    public byte animLength;
    public byte animStart;
    /**
     * Milliseconds of damage immunity left: 3000 after a hit, 12000 after the power pickup.
     */
    public int invulnTimer;
    /**
     * Seconds on the level clock: counts down in normal play and up from 0 in time attack.
     */
    public int timeLeft;
    public byte fruitCount;
    /**
     * Set by the power pickup; while it and invulnTimer last, touching an enemy knocks it out and
     * an aura is drawn around the player.
     */
    public boolean powerActive;
    public int powerFrame;
    /**
     * When 0, the next updatePlayer skips gravity once and sets it back to 1, so a launch speed is
     * not reduced in its first frame.
     */
    public int gravityOn;
    /**
     * Digits of timeLeft for the HUD clock.
     */
    public int timeOnes;
    public int hundreds;

    // BLINK STATE
    public boolean blinkOn;
    /**
     * Together with flashPending, makes a hit show the flash sprite twice: drawGame draws the
     * flash and clears flashPending, and the next time the player sprite is drawn it turns
     * hitPending into another flash. blinkOn, above, toggles each frame during immunity so the
     * sprite blinks, and stays on while powered.
     */
    public boolean hitPending;
    public boolean flashPending;
    /**
     * True for a replay of a level already passed with 20 fruits after goSuper: pickups are hidden
     * and the clock counts up against a limit.
     */
    public boolean timeAttack;

    // THROW STATE
    public byte throwing;
    /**
     * throwing, above, is over 0 while the player carries a platform or barrel; throwType is 0 for
     * a platform and 1 for a barrel and picks the sprite and what appears on impact.
     */
    public byte throwType;
    /**
     * Pickup animation step, 0 to 2, used as an index into throwDx and throwDy.
     */
    public int throwStep;
    /**
     * Per-step offsets in pixels that move the carried item from beside the player to above the
     * head; both arrays hold 15, 10 and 5.
     */
    public short[] throwDx;
    public short[] throwDy;

    // PROJECTILE STATE
    private int shotX;
    /**
     * shotX and shotY: top-left of the carried or flying item's 20x20 box, in 16.16.
     */
    private int shotY;
    /**
     * Vertical speed of the thrown item, positive upward, reduced by 17 per millisecond.
     */
    private int shotVelY;
    /**
     * Throw direction copied from facing: 2 flies right, anything else flies left.
     */
    private byte shotDir;
    /**
     * -1 for none, 0 for the first impact frame, 1 to 3 for the burst frames of a thrown platform
     * hitting something.
     */
    private byte shotFrame;
    /**
     * Above 0 while a thrown item is flying.
     */
    private byte throwActive;

    // STATUE STATE
    public byte statueTimer;
    /**
     * statueTimer, above, is 0 while off and 1 to 5 for the frame of the small effect that follows
     * a hit flash; statueX and statueY are its pixel position, set 3 px to the facing side of the
     * player's sprite and 6 px above it.
     */
    public int statueX;
    public int statueY;

    // LEAF STATE
    public byte leafCount = 0;
    /**
     * Nine fragment slots: 16.16 x and y, column 2, upward speed, direction (1 left, 2 right) and
     * an active flag. leafCount, above, is the number of active slots.
     */
    private int[][] leaves;
    /**
     * First slot of the next group of three; it steps by 3 and wraps at 9.
     */
    public byte leafIdx = 0;
    /**
     * Balance of left against right pieces within one group, used to keep a group of three from
     * all flying the same way.
     */
    private byte leafDrift;
    /**
     * Scratch result of frameOf.
     */
    private byte frameIdx;

    // DUST STATE
    public static int[][] dustEffects;
    /**
     * Slot used by the last drop, rotating 0 to 2 so a new drop replaces the oldest. dustEffects,
     * above, holds three items dropped by knocked-out enemies: x, y, milliseconds left, blink
     * column, and kind (1 restores all lives, 0 adds one).
     */
    public byte dustIdx = 0;
    /**
     * Hit effect: x, y and a 16.16 frame, with -1 in the frame field while no effect runs.
     */
    public static int[] effectPos;

    // PLATFORM STATE
    public static int[][] platforms;
    /**
     * Slot of the last created platform; creation rotates it 0, 1, 2. platforms, above, holds
     * three player-made platforms: x, y, column 2, remaining life in 16.16 units, visual stage,
     * and the index of a trapped enemy or -1.
     */
    public byte spawnIdx = 0;
    /**
     * Direction of the launch off a new platform: 0 left, 1 right, 2 straight up.
     */
    public byte jumpDir = 0;
    /**
     * Number of shooting enemies (type 5), and so the length of projectiles.
     */
    public byte springCount;

    // COLLISION BUFFER
    public int[][] collideBuf;
    /**
     * Entries used in collideBuf, which holds this frame's solid hits as flags without the 32 base
     * and the solid index; it has room for three.
     */
    public int collideCount;
    /**
     * Entry holding the last side-only hit; resolution in handleSolidCollide starts and ends
     * there.
     */
    public int highIndex;
    /**
     * Keeps the re-test loop in handleSolidCollide running until it finds a new hit or returns to
     * the start.
     */
    public boolean loopActive;
    /**
     * Result being built inside checkHit.
     */
    public byte collideResult;
    /**
     * Hit flags of the solid currently being collected.
     */
    public byte objCollide;
    /**
     * Solid being resolved in handleSolidCollide.
     */
    public int hitObjIndex;
    /**
     * Scratch x and y: the corner of the player's collision box in checkHit, and grid positions in
     * spawnPlatform and findPlatformNear.
     */
    public int scratchX;
    public int scratchY;
    /**
     * Corner of the player's box at the previous position, computed in checkHit from prevX and
     * prevY.
     */
    public int prevFootX;
    public int footY;

    // WARP STATE
    private boolean hasTrigger;
    /**
     * hasTrigger, above, is set by findTrigger when the player overlaps a usable trigger;
     * triggerId and triggerType copy that trigger's id and type.
     */
    private byte triggerId;
    private byte triggerType;
    /**
     * Set by findTrigger once a world-warp trigger has been scanned; updateLevelEnd then loads the
     * world map of triggerId.
     */
    private boolean hasWarp;

    // CACHED INDICES
    public int clipLeft;
    /**
     * clipLeft and clipRight are the pixels of a long solid lying more than 20 px beyond the left
     * or right screen edge, so its off-screen cells are not drawn.
     */
    public int clipRight;

    // TILE NAVIGATION
    // Per screen tile: [0] up, [1] right, [2] down, [3] left neighbour (-1 = none),
    // [4] minX/10, [5] maxX/10, [6] minY/10, [7] maxY/10
    public byte[][] tileNeighbors;
    /**
     * Tile the player is in, kept current by updatePlayer; solids and objects are tested only when
     * their mask holds this tile's bit. tileNeighbors keeps its bounds as bytes, so they reach at
     * most 1270 px.
     */
    public byte currentTile = 0;

    // BUMPED BLOCK STATE
    private int hoverIdx;
    /**
     * hoverIdx, above, is the block being bumped and drawn rippling, or -1; anchorX is the left x
     * of the bumped 20 px column, whose neighbours rise half as far.
     */
    private int anchorX;
    /**
     * 16.16 ripple clock that grows by 531 per millisecond; the ripple ends at 196608, about 370
     * ms.
     */
    private int swingTimer;

    /**
     * Fetches the fonts once; the level arrays are set up later by initGame and loadLevel.
     */
    public GameCanvas(BrinoZo midlet) {
        this.midlet = midlet;
        doubleBuffered = isDoubleBuffered();
        // Only devices without their own double buffering get the 120x160 offscreen image.
        if (!doubleBuffered) {
            offscreen = Image.createImage(120, 160);
            offGraphics = offscreen.getGraphics();
        }
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        projectiles = null;
        pendingAction = 0;
    }

    // Starts the game, initialises data for level progression, collectibles and particle effects.
    public void initGame() {
        // Both clocks start now, so the first frameDelta in run stays small instead of counting
        // from the epoch.
        lastFrameTime = System.currentTimeMillis();
        nowTime = System.currentTimeMillis();

        // Progress arrays hold one entry per row of BrinoZo.levelData and are indexed by levelId.
        fruitsGathered = new byte[BrinoZo.levelData.length];
        bestTimes = new int[BrinoZo.levelData.length];
        // Fixed-size scratch arrays are allocated once and reused by every level; resetLevelState
        // clears them.
        collideBuf = new int[3][2];
        platforms = new int[3][6];
        dustEffects = new int[3][5];
        leaves = new int[9][6];
        effectPos = new int[3];
        // Pickup offsets per step: 15 px, then 10, then 5, so the carried item slides from beside
        // the player to its place above him.
        throwDx = new short[3];
        throwDx[0] = 15;
        throwDx[1] = 10;
        throwDx[2] = 5;
        throwDy = new short[3];
        throwDy[0] = 15;
        throwDy[1] = 10;
        throwDy[2] = 5;

        // hasSave keeps the boolean returned by midlet.LoadRecord.
        hasSave = midlet.LoadRecord();
        loading = true;
        // The game opens on the splash page: menu screen 3 with menuId 6, whose timer starts at
        // menuStartTime 0.
        menuId = 6;
        screen = 3;
        menuStartTime = 0;
    }

    /**
     * Draws one frame of the current page, and during gameplay also runs one game step.
     */
    public void paint(Graphics g) {
        // The painting flag makes a paint that starts while another one is still running return at
        // once, so one frame never updates the game twice.
        if (!painting) return;
        painting = false;
        frameCount++;

        // gfx is the target that every draw method uses; it points either to the screen or to the
        // offscreen image.
        if (doubleBuffered) {
            gfx = g;
        } else {
            gfx = offGraphics;
        }

        // While loading, only the box is drawn; midlet.LoadImage runs from the second such paint
        // on, after the box has been shown once.
        if (loading) {
            drawLoading();
            if (loadedOnce) {
                midlet.LoadImage();
            } else {
                loadedOnce = true;
            }
        } else {
            // Pages are chosen by screen, and on screen 3 also by menuId.
            switch (screen) {
                case 3:
                    if (menuId == 5) {
                        drawHelpPage();
                    } else if (menuId == 6) {
                        drawSplash();
                    } else {
                        drawMenu();
                    }
                    break;
                case 4:
                    drawStoryPage();
                    break;
                case 5:
                    drawNewStory();
                    break;
                case 6:
                    drawResult();
                    break;
                case 7:
                    // Gameplay updates and draws in the same call, so game logic advances once per
                    // paint.
                    updateGame();
                    break;
                case 8:
                    drawAllClear();
                    break;
                default:
                    break;
            }
        }

        // Copies the finished frame to the screen when drawing went to the offscreen image.
        if (!doubleBuffered) {
            g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Re-enabled last, after the frame is complete.
        painting = true;
    }

    /**
     * Handles a key press, either by setting fields that the next paint acts on or by changing the
     * page at once.
     */
    protected void keyPressed(int keyCode) {
        // Keys are dropped while loading, so nothing changes until the new page is ready.
        if (loading) {
            return;
        }
        // In play, device key codes and digit keys map onto one pendingKey value, so the player
        // code only tests KEY_NUM1 to KEY_NUM6 on its next step.
        if (screen == 7) {
            switch (keyCode) {
                case -21:
                case KEY_NUM3:
                    pendingKey = KEY_NUM3;
                    break;
                case -20:
                case KEY_NUM1:
                    pendingKey = KEY_NUM1;
                    break;
                // Opens the in-game menu with its four items and Resume highlighted.
                case -14:
                    loading = true;
                    cursor = 0;
                    itemCount = 4;
                    menuId = 1;
                    screen = 3;
                    break;
                case -13:
                case KEY_NUM4:
                    pendingKey = KEY_NUM4;
                    break;
                case -12:
                case KEY_NUM6:
                    pendingKey = KEY_NUM6;
                    break;
                case -10:
                case KEY_NUM2:
                    pendingKey = KEY_NUM2;
                    break;
                // These keys leave pendingKey unchanged.
                case KEY_STAR:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    break;
                // Fire acts at once: it throws a carried item or uses a door.
                case KEY_NUM5:
                    handleFireKey();
                    break;
                default:
                    // Any other key stops movement, as releasing a key does.
                    clearKey();
                    break;
            }
        } else if (screen == 6) {
            // On the result and fall-off pages, a select key starts the exit animation, and
            // drawResult acts on cursor once startPressed is true; further presses do nothing
            // until then.
            switch (keyCode) {
                case -21:
                case -20:
                case -14:
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM5:
                case KEY_NUM7:
                case KEY_NUM9:
                    if (!startPressed) {
                        menuStartTime = (int) System.currentTimeMillis();
                        startPressed = true;
                    }
                    break;
                case -13:
                case -10:
                case KEY_NUM2:
                case KEY_NUM4:
                    // Up and left move back and wrap from 0 to itemCount - 1.
                    cursor--;
                    if (cursor < 0) {
                        cursor = (byte) (itemCount - 1);
                    }
                    break;
                case -12:
                case -11:
                case KEY_NUM6:
                case KEY_NUM8:
                    // Down and right move forward and wrap to 0.
                    cursor++;
                    if (cursor >= itemCount) {
                        cursor = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (screen == 4) {
            // Intro story: a key during the animation stops it; otherwise it turns the page, and
            // after the last page enterLevel clears all progress and starts at the world 2 map.
            if (startPressed) {
                startPressed = false;
            } else if (cursor < BrinoZo.introText.length - 1) {
                cursor++;
            } else {
                loading = true;
                Thread.yield();
                enterLevel((byte) 2, (byte) 0);
                screen = 7;
            }
        } else if (screen == 5) {
            // Credits: the first key starts the timed images, later keys turn pages only after
            // 2000 ms, and after the last page the current world map loads.
            if (startPressed) {
                menuStartTime = (int) System.currentTimeMillis();
                startPressed = false;
            } else if (menuTimer > 2000) {
                if (cursor < BrinoZo.creditsText.length - 1) {
                    cursor++;
                } else {
                    loading = true;
                    Thread.yield();
                    loadLevel((worldNum - 1) * 6);
                    screen = 7;
                }
            }
        } else if (screen == 8) {
            // Any key leaves the all-clear page for the current world map.
            loading = true;
            Thread.yield();
            loadLevel((worldNum - 1) * 6);
            screen = 7;
        } else if (screen == 3) {
            // On the splash and help pages any key advances; 666, the no-key value, is ignored.
            if (menuId != 5 && menuId != 6) {
                switch (keyCode) {
                    case -21:
                    case -20:
                    case -14:
                    case KEY_NUM1:
                    case KEY_NUM3:
                    case KEY_NUM5:
                    case KEY_NUM7:
                    case KEY_NUM9:
                        handleMenuSelect();
                        break;
                    case -13:
                    case -10:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        cursor--;
                        if (cursor < 0) {
                            cursor = (byte) (itemCount - 1);
                        }
                        break;
                    case -12:
                    case -11:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        cursor++;
                        if (cursor >= itemCount) {
                            cursor = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (keyCode != 666) {
                handleMenuSelect();
            }
        }
    }

    /**
     * Releasing any key stops the held action.
     */
    protected void keyReleased(int keyCode) {
        clearKey();
    }

    // 666 marks "no key held"
    private void clearKey() {
        // The update code treats any value other than KEY_NUM1 to KEY_NUM6 as no input.
        pendingKey = 666;
    }

    /**
     * Frame loop: each pass measures the time since the previous one, sleeps for the rest of 66
     * ms, and then repaint plus serviceRepaints make paint finish before the next pass. With 40 ms
     * gone it sleeps 26 ms; after a longer frame it does not sleep at all.
     */
    public void run() {
        while (true) {
            lastFrameTime = nowTime;
            nowTime = System.currentTimeMillis();
            frameDelta = (int) (nowTime - lastFrameTime);
            if (frameDelta < 66) {
                try {
                    Thread.sleep(66 - frameDelta);
                } catch (Exception e) {
                    // An interrupted sleep ends the application.
                    midlet.destroyApp(true);
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    /**
     * Acts on the highlighted item of the current menuId; the splash timer also calls it.
     */
    private void handleMenuSelect() {
        if (menuId == 0) {
            switch (cursor) {
                // Tutorial: enterLevel clears progress and loads world 1 level 1, and quitToMenu
                // brings the player back here at the end.
                case 0: // tutorial
                    loading = true;
                    Thread.yield();
                    quitToMenu = true;
                    enterLevel((byte) 1, (byte) 1);
                    screen = 7;
                    break;
                // New Game opens the intro story at page 0; enterLevel runs after its last page.
                case 1: // new game
                    loading = true;
                    quitToMenu = false;
                    prevScreen = cursor;
                    cursor = 0;
                    screen = 4;
                    break;
                // loadSavedGame does nothing when no record loads.
                case 2: // load
                    loadSavedGame();
                    break;
                // Help remembers menuId 0 as the page to return to.
                case 3: // help
                    cursor = 0;
                    itemCount = 2;
                    prevScreen = menuId;
                    menuId = 5;
                    break;
                case 4: // quit
                    midlet.destroyApp(true);
                    break;
                default:
                    break;
            }
        } else if (menuId == 4) {
            // World selection: world 1 starts at levelId 1, the first tutorial level, while worlds
            // 2 and 3 start at their map, levelId cursor * 6.
            loading = true;
            Thread.yield();
            worldNum = (byte) (cursor + 1);
            // levelNum -1 makes loadLevel record prevLevel -1, so the player starts at the spawn
            // point rather than at a door.
            levelNum = -1;
            if (worldNum == 1) {
                loadLevel(1);
            } else {
                loadLevel(cursor * 6);
            }
            screen = 7;
        } else if (menuId == 1) {
            switch (cursor) {
                case 0:
                    loading = true;
                    // Resume only returns to the game screen; the level state is left as it was.
                    screen = 7;
                    break;
                case 1:
                    cursor = 1;
                    itemCount = 5;
                    menuId = 0;
                    screen = 3;
                    break;
                case 2:
                    cursor = 0;
                    itemCount = 2;
                    prevScreen = menuId;
                    menuId = 5;
                    screen = 3;
                    break;
                case 3:
                    midlet.destroyApp(true);
                    break;
                default:
                    break;
            }
        } else if (menuId == 6) {
            // Splash: a key or the 3000 ms timer opens the main menu with its five items.
            cursor = 0;
            itemCount = 5;
            menuId = 0;
        } else if (menuId == 5) {
            // Help has two pages; on page 1 it returns to prevScreen with the Help item
            // highlighted, which is item 2 in the in-game menu and item 3 in the main menu.
            if (cursor == 1) {
                if (prevScreen == 1) {
                    cursor = 2;
                    itemCount = 4;
                } else if (prevScreen == 0) {
                    cursor = 3;
                    itemCount = 5;
                }
                menuId = prevScreen;
            } else {
                cursor++;
            }
        }
    }

    /**
     * Drawn over whatever the previous frame left on screen.
     */
    private void drawLoading() {
        gfx.setClip(0, 0, 120, 160);
        gfx.setColor(0xFFFFFF);
        gfx.fillRoundRect(10, 78, 100, 20, 10, 10);
        gfx.setColor(0);
        gfx.drawRoundRect(10, 78, 100, 20, 10, 10);
        gfx.drawString("Loading...", 60, 82, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The three lines stack upward from the bottom edge, one font height each.
     */
    private void drawAllClear() {
        gfx.setClip(0, 0, 120, 160);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 120, 160);
        gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(0xFFFFFF);
        gfx.setFont(textFont);
        gfx.drawString("All time attack", 60, 160 - gfx.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
        gfx.drawString("completed", 60, 160 - gfx.getFont().getHeight() * 2, Graphics.TOP | Graphics.HCENTER);
        gfx.drawString("Level bonus opened", 60, 160 - gfx.getFont().getHeight() * 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Intro story page: the picture depends on the page number, and while startPressed is set a
     * timed animation replaces the text.
     */
    private void drawStoryPage() {
        gfx.setClip(0, 0, 120, 160);
        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gfx.setColor(0);
        gfx.fillRect(0, 0, 120, 160);
        // Pages 0 and 1 share one picture, 2 and 3 another, 4 and 5 a third, 6 to 9 a fourth.
        if (!startPressed) {
            switch (cursor) {
                case 0:
                case 1:
                    gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                case 3:
                    gfx.drawImage(images[9], 0, 10, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                case 5:
                    gfx.drawImage(images[11], 0, 10, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    gfx.drawImage(images[10], 0, 10, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            gfx.setColor(0xFFFFFF);
            // Lines are bottom-aligned: line i of n sits at y = 160 - h * (n - i) - 2, so with n =
            // 3 and a font height of 12 the lines land at 122, 134 and 146.
            for (int i = 0; i < BrinoZo.introText[cursor].length; i++) {
                gfx.drawString(BrinoZo.introText[cursor][i], 60,
                        160 - gfx.getFont().getHeight() * (BrinoZo.introText[cursor].length - i) - 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        // Timeline in ms since menuStartTime: one image up to 1000, flicker every frame up to
        // 2000, then sprite frames of images[13] in 200 ms steps from 2700, a two-frame loop until
        // 4500, after which startPressed clears.
        menuTimer = (int) System.currentTimeMillis() - menuStartTime;
        if (menuTimer < 1000) {
            gfx.drawImage(images[17], 0, 10, Graphics.TOP | Graphics.LEFT);
        } else if (menuTimer < 2000) {
            if (frameCount % 2 == 0) {
                gfx.drawImage(images[17], 0, 10, Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
                drawSprite(images[13], 44, 21, 0, 31, 15);
            }
        } else {
            gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
            if (menuTimer < 2700) {
                drawSprite(images[13], 44, 21, 0, 31, 15);
            } else if (menuTimer < 2900) {
                drawSprite(images[13], 44, 21, 1, 31, 15);
            } else if (menuTimer < 3100) {
                drawSprite(images[13], 44, 21, 2, 31, 15);
            } else if (menuTimer < 3300) {
                drawSprite(images[13], 44, 21, 1, 31, 15);
            } else if (menuTimer < 3500) {
                drawSprite(images[13], 44, 21, 2, 31, 15);
            } else if (menuTimer < 3700) {
                drawSprite(images[13], 44, 21, 3, 31, 15);
            } else if (menuTimer < 4500) {
                // frameCount % 4 < 2 swaps the two frames every two paints.
                if (frameCount % 4 < 2) {
                    drawSprite(images[13], 44, 21, 4, 31, 15);
                } else {
                    drawSprite(images[13], 44, 21, 5, 31, 15);
                }
            } else {
                startPressed = false;
            }
        }
    }

    /**
     * Credits page: while startPressed it shows a still; otherwise it shows one image for 1000 ms,
     * flickers for 1000 ms, and from 2000 ms on shows the text of the current page.
     */
    private void drawNewStory() {
        gfx.setClip(0, 0, 120, 160);
        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        gfx.setColor(0);
        gfx.fillRect(0, 0, 120, 160);
        if (startPressed) {
            gfx.drawImage(images[20], 0, 10, Graphics.TOP | Graphics.LEFT);
        } else {
            menuTimer = (int) System.currentTimeMillis() - menuStartTime;
            if (menuTimer < 1000) {
                gfx.drawImage(images[11], 0, 10, Graphics.TOP | Graphics.LEFT);
            } else if (menuTimer >= 2000) {
                gfx.drawImage(images[12], 0, 10, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFFFFF);
                // Same bottom-aligned layout as the intro story text.
                for (int i = 0; i < BrinoZo.creditsText[cursor].length; i++) {
                    gfx.drawString(BrinoZo.creditsText[cursor][i], 60,
                            160 - gfx.getFont().getHeight() * (BrinoZo.creditsText[cursor].length - i) - 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else if (frameCount % 2 == 0) {
                gfx.drawImage(images[11], 0, 10, Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.drawImage(images[12], 0, 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Two fixed help pages chosen by cursor; titles get a one-pixel shadow by drawing black at +1,
     * +1 before white.
     */
    private void drawHelpPage() {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 120, 160);
        gfx.setFont(textFont);
        if (cursor == 0) {
            gfx.setColor(0);
            gfx.drawString("Goal", 60, 14, Graphics.TOP | Graphics.HCENTER);
            gfx.setColor(0xFFFFFF);
            gfx.drawString("Goal", 59, 13, Graphics.TOP | Graphics.HCENTER);
            gfx.drawString("In each level,", 1, 23, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("gather a certain", 1, 36, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("number of fruits,", 1, 49, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("indicated by statues.", 1, 62, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("A completed level", 1, 75, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("will open the way", 1, 88, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("to the next one in", 1, 101, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("the world map.", 1, 114, Graphics.TOP | Graphics.LEFT);
        } else if (cursor == 1) {
            gfx.setColor(0);
            gfx.drawString("Controls", 60, 14, Graphics.TOP | Graphics.HCENTER);
            gfx.setColor(0xFFFFFF);
            gfx.drawString("Controls", 59, 13, Graphics.TOP | Graphics.HCENTER);
            gfx.drawString("2, UP: jump", 1, 23, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("4, LEFT: run left", 1, 36, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("6, RIGHT: run right", 1, 49, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("5: activate statue", 1, 62, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("1 or 3: create plat-", 1, 75, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("forms left or right", 1, 88, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("Green phone: bring", 1, 101, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("up the in-game menu", 1, 114, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Main menu, in-game menu or world list over the title image; only the highlighted item is
     * drawn, between two bobbing arrows.
     */
    private void drawMenu() {
        gfx.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
        gfx.setFont(titleFont);
        // Every third frame the arrow offset moves one step; at 2 it turns back and at 0 it turns
        // forward, so the arrows swing through 0, 1, 2, 1, 0.
        if (frameCount % 3 == 0) {
            if (startPressed) {
                menuTimer--;
            } else {
                menuTimer++;
            }
            if (menuTimer >= 2) {
                menuTimer = 2;
                startPressed = true;
            } else if (menuTimer <= 0) {
                menuTimer = 0;
                startPressed = false;
            }
        }
        // The upper arrow moves down by menuTimer while the lower one moves up, so they move apart
        // and together.
        drawSprite(images[4], 94, 51 + menuTimer, 0, 9, 6);
        drawSprite(images[4], 94, 86 - menuTimer, 1, 9, 6);
        if (menuId == 0) {
            if (cursor == 0) {
                // Outlined text: the word is drawn four times in dark red at the diagonal
                // one-pixel offsets, then once in yellow in the middle.
                gfx.setColor(0x8D0028);
                gfx.drawString("Tutorial", 79, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Tutorial", 79, 65, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Tutorial", 81, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Tutorial", 81, 65, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Tutorial", 80, 66, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 1) {
                gfx.setColor(0x8D0028);
                gfx.drawString("New", 87, 62, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 84, 73, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("New", 87, 60, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 84, 71, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("New", 89, 62, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 86, 73, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("New", 89, 60, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 86, 71, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("New", 88, 61, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 85, 72, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 2) {
                // Load Game is drawn in grey tones when no saved record exists.
                if (hasSave) {
                    gfx.setColor(0x8D0028);
                } else {
                    gfx.setColor(0xA7A5AB);
                }
                gfx.drawString("Load", 86, 62, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 84, 73, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Load", 86, 60, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 84, 71, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Load", 88, 62, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 86, 73, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Load", 88, 60, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 86, 71, Graphics.TOP | Graphics.LEFT);
                if (hasSave) {
                    gfx.setColor(0xFFE532);
                } else {
                    gfx.setColor(0x574A55);
                }
                gfx.drawString("Load", 87, 61, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Game", 85, 72, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 3) {
                gfx.setColor(0x8D0028);
                gfx.drawString("Help", 87, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Help", 87, 65, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Help", 89, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Help", 89, 65, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Help", 88, 66, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 4) {
                gfx.setColor(0x8D0028);
                gfx.drawString("Quit", 88, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Quit", 88, 65, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Quit", 90, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Quit", 90, 65, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Quit", 89, 66, Graphics.TOP | Graphics.LEFT);
            }
        } else if (menuId == 1) {
            if (cursor == 0) {
                gfx.setColor(0x8D0028);
                gfx.drawString("Resume", 79, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Resume", 79, 65, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Resume", 81, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Resume", 81, 65, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Resume", 80, 66, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 1) {
                gfx.setColor(0x8D0028);
                gfx.drawString("Main", 86, 62, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Menu", 84, 73, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Main", 86, 60, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Menu", 84, 71, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Main", 88, 62, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Menu", 86, 73, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Main", 88, 60, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Menu", 86, 71, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Main", 87, 61, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Menu", 85, 72, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 2) {
                gfx.setColor(0x8D0028);
                gfx.drawString("Help", 87, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Help", 87, 65, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Help", 89, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Help", 89, 65, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Help", 88, 66, Graphics.TOP | Graphics.LEFT);
            } else if (cursor == 3) {
                gfx.setColor(0x8D0028);
                gfx.drawString("Quit", 88, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Quit", 88, 65, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Quit", 90, 67, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("Quit", 90, 65, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFE532);
                gfx.drawString("Quit", 89, 66, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Any other menuId shows the world list, with the marker moving 13 px per cursor step.
            gfx.setColor(0);
            gfx.drawString("World1", 27, 94, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("World2", 27, 107, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("World3", 27, 120, Graphics.TOP | Graphics.LEFT);
            gfx.setColor(0xFFFFFF);
            gfx.drawString("World1", 26, 93, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("World2", 26, 106, Graphics.TOP | Graphics.LEFT);
            gfx.drawString("World3", 26, 119, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(images[5], 16, 92 + cursor * 13, Graphics.TOP | Graphics.LEFT);
        }
    }

    //-----------------------------------Standard method of collision detection-----------------------------------------------------------------
    // Returns -1 for no overlap, otherwise 32 plus flags: 1 standing on top, 2 landing on top,
    // 4 hitting the underside, 8 touching the left side, 16 touching the right side.
    private final byte checkHit(int x, int y, int w, int h, boolean checkOnly) {
        // The player's box is 17 x 17 px with its top-left at (px - 9, py - 17), where px, py is
        // the foot point; the same box is computed for the previous position.
        collideResult = -1;
        scratchX = (playerX >> 16) - 10 + 1;
        scratchY = (playerY >> 16) - 21 + 4;
        prevFootX = (prevX >> 16) - 10 + 1;
        footY = (prevY >> 16) - 21 + 4;
        // Overlap is strict on x but counts touching on y, so feet resting exactly on a top edge
        // still hit. With a block top at 100 and feet at 100, the box top is 83 and 83 + 17 >=
        // 100.
        if (scratchX + 17 > x && scratchX < x + w && scratchY + 17 >= y && scratchY <= y + h) {
            collideResult = 32;
            // Callers that need only overlap get 32 without flags.
            if (checkOnly) {
                return 32;
            }
            // Standing: no vertical speed and the feet exactly on the top edge.
            if (velY == 0 && playerY >> 16 == y && scratchX + 17 > x && scratchX < x + w) {
                collideResult++;
            }
            // Landing: falling (velY < 0) with the feet on the top edge now, or having crossed it
            // since the previous position.
            if ((velY < 0 && playerY >> 16 == y || velY < 0 && playerY >> 16 >= y && prevY >> 16 <= y)
                    && scratchX + 17 > x && scratchX < x + w) {
                collideResult += 2;
            }
            // Head bump: rising, with the box top now inside the bottom edge while it was at or
            // below that edge before.
            if (velY > 0 && scratchY <= y + h && footY >= y + h && scratchX + 17 > x && scratchX < x + w) {
                collideResult += 4;
            }
            // Side flags need horizontal movement in the matching direction and are not set while
            // standing, so walking along a top never counts as hitting its side.
            if (velX < 0 && scratchX < x + w && prevFootX > scratchX && (collideResult & 1) == 0) {
                collideResult += 16;
            }
            if (velX > 0 && scratchX + 17 > x && prevFootX < scratchX && (collideResult & 1) == 0) {
                collideResult += 8;
            }
        }
        return collideResult;
    }

    /**
     * Draws one cell of a horizontal sprite strip: the clip is set to the cell at (x, y) and the
     * strip is shifted left by col * srcW, so col 2 with srcW 20 draws the strip at x - 40.
     * Negative x or y shrink the clip so it starts at 0. The clip returns to the full screen
     * afterwards, which later drawImage calls rely on.
     */
    private void drawSprite(Image img, int x, int y, int col, int srcW, int srcH) {
        if (x < 0) {
            if (y < 0) {
                gfx.setClip(0, 0, srcW + x, srcH + y);
            } else {
                gfx.setClip(0, y, srcW + x, srcH);
            }
        } else if (y < 0) {
            gfx.setClip(x, 0, srcW, srcH + y);
        } else {
            gfx.setClip(x, y, srcW, srcH);
        }
        gfx.drawImage(img, x - col * srcW, y, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(0, 0, 120, 160);
    }

    /**
     * Speech bubble of 80 x 40 px above a point, with a tail image below it pointing at the point.
     */
    private void drawSign(int x, int y, String line1, String line2) {
        int boxX = x - 40;
        int boxY = y - 40;
        int pointOffset = 5;
        // A box that would leave the left edge moves to x 3, and one that would leave the right
        // edge moves to x 37, so it ends at 117.
        if (boxX < 0) {
            boxX = 3;
        }
        if (boxX + 80 > 120) {
            boxX = 37;
        }
        // Near the box's left edge the tail moves further in, 10 px instead of 5.
        if (x - boxX < 10) {
            pointOffset = 10;
        }
        gfx.setColor(0x6666);
        // A shadow box first, then the white box one pixel smaller.
        gfx.fillRoundRect(boxX + 1, boxY + 1, 79, 39, 5, 5);
        gfx.setColor(0xFFFFFF);
        gfx.fillRoundRect(boxX + 1, boxY + 1, 78, 38, 5, 5);
        gfx.drawImage(images[77], x + pointOffset, boxY + 40 - 1, Graphics.TOP | Graphics.LEFT);
        gfx.setFont(textFont);
        gfx.setColor(0);
        // Two lines sit at +8 and +22; a single line is centred at +16.
        if (line1 != "" && line2 != "") {
            gfx.drawString(line1, boxX + 5, boxY + 8, Graphics.TOP | Graphics.LEFT);
            gfx.drawString(line2, boxX + 5, boxY + 22, Graphics.TOP | Graphics.LEFT);
        } else if (line1 != "") {
            gfx.drawString(line1, boxX + 5, boxY + 16, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.drawString(line2, boxX + 5, boxY + 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a fixed box near the top of the screen holding four lines of hint text; x and y do not
     * move it.
     */
    private void drawMessageBox(int x, int y, String line1, String line2, String line3, String line4) {
        gfx.setColor(0x6666);
        gfx.fillRoundRect(6, 21, 108, 60, 5, 5);
        gfx.setColor(0xFFFFFF);
        gfx.fillRoundRect(6, 21, 107, 60, 5, 5);
        gfx.setFont(textFont);
        gfx.setColor(0);
        gfx.drawString(line1, 10, 24, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(line2, 10, 37, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(line3, 10, 50, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(line4, 10, 63, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Result page (menuId 2) and fall-off page (menuId 3). Both wait for startPressed from
     * keyPressed and then act on cursor: 0 retries the level from its spawn point, 1 leaves it.
     */
    private void drawResult() {
        gfx.setFont(textFont);
        if (menuId == 2) {
            if (!startPressed) {
                // Scrolling tile background, offset diagonally by menuTimer, 0 to 31.
                // menuStartTime gains frameDelta inside the row loop, seven times per frame, so
                // with 66 ms frames it gains 462 per frame, close to one 500 ms step.
                for (int j = -1; j < 6; j++) {
                    gfx.drawImage(images[14], menuTimer - 32, j * 32 + menuTimer, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(images[14], 0 + menuTimer, j * 32 + menuTimer, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(images[14], 32 + menuTimer, j * 32 + menuTimer, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(images[14], 64 + menuTimer, j * 32 + menuTimer, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(images[14], 96 + menuTimer, j * 32 + menuTimer, Graphics.TOP | Graphics.LEFT);
                    menuStartTime += frameDelta;
                    if (menuStartTime >= 500) {
                        menuStartTime -= 500;
                        menuTimer++;
                        if (menuTimer >= 32) {
                            menuTimer = 0;
                        }
                    }
                }
                // A 3 x 3 panel of frame tiles with side pieces.
                for (int j = 0; j < 3; j++) {
                    gfx.drawImage(images[19], 15, 35 + j * 32, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(images[19], 47, 35 + j * 32, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(images[19], 79, 35 + j * 32, Graphics.TOP | Graphics.LEFT);
                }
                gfx.drawImage(images[6], 5, 25, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(images[6], 5, 85, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(images[6], 5, 125, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(images[7], 5, 35, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(images[7], 105, 35, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(images[8], 5, 95, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(images[8], 105, 95, Graphics.TOP | Graphics.LEFT);
                if (timeAttack) {
                    gfx.setColor(0);
                    // m:ss formatting: 95 seconds gives 95 / 60 = 1 with 35 left, tens 3 and ones
                    // 5, so 1:35.
                    gfx.drawString("Time limit: " + timeLimit / 60 + ":" + (timeLimit - timeLimit / 60 * 60) / 10
                            + (timeLimit - timeLimit / 60 * 60) % 10, 18, 37, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("Your time: " + timeLeft / 60 + ":" + (timeLeft - timeLeft / 60 * 60) / 10
                            + (timeLeft - timeLeft / 60 * 60) % 10, 18, 51, Graphics.TOP | Graphics.LEFT);
                    // In time attack timeLeft counts up, so beating the limit means a smaller
                    // value.
                    if (timeLeft < timeLimit) {
                        if (newRecord) {
                            gfx.drawString("New best time!!", 18, 65, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawString("Success!!", 18, 65, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        gfx.drawString("Try again!!", 18, 65, Graphics.TOP | Graphics.LEFT);
                    }
                    // Each text is drawn black at +1, +1 and then white, for a drop shadow.
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString("Time limit: " + timeLimit / 60 + ":" + (timeLimit - timeLimit / 60 * 60) / 10
                            + (timeLimit - timeLimit / 60 * 60) % 10, 17, 36, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("Your time: " + timeLeft / 60 + ":" + (timeLeft - timeLeft / 60 * 60) / 10
                            + (timeLeft - timeLeft / 60 * 60) % 10, 17, 50, Graphics.TOP | Graphics.LEFT);
                    if (timeLeft < timeLimit) {
                        if (newRecord) {
                            gfx.drawString("New best time!!", 17, 64, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawString("Success!!", 17, 64, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        gfx.drawString("Try again!!", 17, 64, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (levelNum == 5) {
                    gfx.setColor(0);
                    gfx.drawString("Bonus Level", 18, 37, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("completed!", 18, 51, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("Congratulations!", 18, 65, Graphics.TOP | Graphics.LEFT);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString("Bonus Level", 17, 36, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("completed!", 17, 50, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("Congratulations!", 17, 64, Graphics.TOP | Graphics.LEFT);
                } else {
                    gfx.setColor(0);
                    gfx.drawString("You needed " + goalFruits + ".", 18, 37, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("You gathered " + fruitCount + ".", 18, 51, Graphics.TOP | Graphics.LEFT);
                    if (fruitCount >= goalFruits) {
                        if (newRecord) {
                            gfx.drawString("New high score!!", 18, 65, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawString("Success!!", 18, 65, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        gfx.drawString("Try again!!", 18, 65, Graphics.TOP | Graphics.LEFT);
                    }
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString("You needed " + goalFruits + ".", 17, 36, Graphics.TOP | Graphics.LEFT);
                    gfx.drawString("You gathered " + fruitCount + ".", 17, 50, Graphics.TOP | Graphics.LEFT);
                    if (fruitCount >= goalFruits) {
                        if (newRecord) {
                            gfx.drawString("New high score!!", 17, 64, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawString("Success!!", 17, 64, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        gfx.drawString("Try again!!", 17, 64, Graphics.TOP | Graphics.LEFT);
                    }
                }
                gfx.setFont(titleFont);
                gfx.setColor(0);
                gfx.drawString("Retry", 27, 100, Graphics.TOP | Graphics.LEFT);
                gfx.drawString("World Map", 27, 113, Graphics.TOP | Graphics.LEFT);
                if (cursor == 0) {
                    gfx.setColor(0xFCFF00);
                } else {
                    gfx.setColor(0xFFFFFF);
                }
                gfx.drawString("Retry", 26, 99, Graphics.TOP | Graphics.LEFT);
                if (cursor == 1) {
                    gfx.setColor(0xFCFF00);
                } else {
                    gfx.setColor(0xFFFFFF);
                }
                // In world 1 the second item leads to the main menu.
                if (worldNum == 1) {
                    gfx.drawString("Main", 26, 112, Graphics.TOP | Graphics.LEFT);
                } else {
                    gfx.drawString("World Map", 26, 112, Graphics.TOP | Graphics.LEFT);
                }
                gfx.drawImage(images[5], 16, 101 + cursor * 13, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // startPressed is now true, so the choice takes effect.
            loading = true;
            if (cursor == 0) {
                // Retry keeps the loaded level data and resets only the runtime state.
                playerX = spawnX << 16;
                playerY = spawnY << 16;
                centerCamera(spawnX, spawnY);
                resetLevelState();
                screen = 7;
            } else {
                if (timeAttack) {
                    // Counts the world's first five levelIds that hold a best time; with exactly
                    // four and the bonus still shut, the all-clear page is shown before the map.
                    int bestCount = 0;
                    for (int i = 0; i < 5; i++) {
                        if (bestTimes[(worldNum - 1) * 6 + i] > -1) {
                            bestCount++;
                        }
                    }
                    if (bestCount == 4 && !bonusUnlocked) {
                        screen = 8;
                        loading = false;
                        return;
                    }
                    loadLevel((worldNum - 1) * 6);
                    screen = 7;
                    return;
                }
                cursor = 0;
                // Meeting the goal of levelId 16 (world 3, level 4) while goSuper is still false
                // sets it, saves, and shows the credits pages, which end at the world map.
                if (!goSuper && worldNum == 3 && levelNum == 4 && fruitsGathered[16] >= BrinoZo.levelData[16][5]) {
                    goSuper = true;
                    midlet.SaveRecord();
                    screen = 5;
                } else {
                    loadLevel((worldNum - 1) * 6);
                    screen = 7;
                }
            }
        } else if (menuId == 3) {
            // Fall-off page: black background; once startPressed, it flickers for 1000 ms and then
            // runs the same sprite frames as the story page 1000 ms earlier, and at 3500 ms the
            // choice takes effect.
            gfx.setColor(0);
            gfx.fillRect(0, 0, 120, 160);
            if (startPressed) {
                menuTimer = (int) System.currentTimeMillis() - menuStartTime;
                if (menuTimer < 1000) {
                    if (frameCount % 2 == 0) {
                        gfx.drawImage(images[17], 0, 10, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
                        drawSprite(images[13], 44, 21, 0, 31, 15);
                    }
                } else {
                    gfx.drawImage(images[16], 0, 10, Graphics.TOP | Graphics.LEFT);
                    if (menuTimer < 1700) {
                        drawSprite(images[13], 44, 21, 0, 31, 15);
                    } else if (menuTimer < 1900) {
                        drawSprite(images[13], 44, 21, 1, 31, 15);
                    } else if (menuTimer < 2100) {
                        drawSprite(images[13], 44, 21, 2, 31, 15);
                    } else if (menuTimer < 2300) {
                        drawSprite(images[13], 44, 21, 1, 31, 15);
                    } else if (menuTimer < 2500) {
                        drawSprite(images[13], 44, 21, 2, 31, 15);
                    } else if (menuTimer < 2700) {
                        drawSprite(images[13], 44, 21, 3, 31, 15);
                    } else if (menuTimer < 3500) {
                        if (frameCount % 4 < 2) {
                            drawSprite(images[13], 44, 21, 4, 31, 15);
                        } else {
                            drawSprite(images[13], 44, 21, 5, 31, 15);
                        }
                    } else {
                        loading = true;
                        if (cursor == 0) {
                            playerX = spawnX << 16;
                            playerY = spawnY << 16;
                            centerCamera(spawnX, spawnY);
                            resetLevelState();
                            screen = 7;
                        } else if (worldNum == 1) {
                            // Leaving from world 1 goes to the main menu with New Game
                            // highlighted.
                            cursor = 1;
                            itemCount = 5;
                            menuId = 0;
                            screen = 3;
                        } else {
                            loadLevel((worldNum - 1) * 6);
                            screen = 7;
                        }
                    }
                }
            } else {
                gfx.drawImage(images[17], 0, 10, Graphics.TOP | Graphics.LEFT);
            }
            gfx.drawImage(images[18], 60, 105, Graphics.TOP | Graphics.HCENTER);
            gfx.setFont(titleFont);
            if (cursor == 0) {
                gfx.setColor(0xFCFF00);
                gfx.drawString("Retry", 40, 150 - 2 * gfx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFFFFFF);
                gfx.drawString("World Map", 40, 150 - gfx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                gfx.setColor(0xFFFFFF);
                gfx.drawString("Retry", 40, 150 - 2 * gfx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xFCFF00);
                gfx.drawString("World Map", 40, 150 - gfx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // The marker's y is 150 - (2 - cursor) * h, which puts it on the Retry line at cursor
            // 0 and on World Map at cursor 1.
            gfx.drawImage(images[5], 30, 150 - (2 - cursor) * gfx.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Splash: counts frame time and, after 3000 ms, opens the main menu just as a key press would.
     */
    private void drawSplash() {
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(0, 0, 120, 160);
        gfx.drawImage(images[2], 10, 69, Graphics.TOP | Graphics.LEFT);
        menuStartTime += frameDelta;
        if (menuStartTime > 3000) {
            handleMenuSelect();
        }
    }

    /**
     * After the last life the player drops with gravity and drifts in the direction he faces, with
     * no collisions; once 17 px below the view, the fall-off page opens.
     */
    private void updateFallOff() {
        velY -= 26 * frameDelta;
        playerY -= velY * frameDelta;
        if (facing == 1) {
            // 1310 * 2 = 2620 per ms is about 0.04 px per ms, or 2.6 px in a 66 ms frame.
            playerX -= 1310 * frameDelta * 2;
        } else {
            playerX += 1310 * frameDelta * 2;
        }
        if (playerY >> 16 > cameraY + 160 + 17) {
            loading = true;
            // fruitCount is cleared so a retry starts from zero.
            fruitCount = 0;
            startPressed = false;
            menuStartTime = 0;
            cursor = 0;
            itemCount = 2;
            menuId = 3;
            screen = 6;
        }
    }

    /**
     * Loads the record through the midlet and enters the world worldNum holds after the load:
     * levelId 1 for world 1, the world map otherwise.
     */
    private void loadSavedGame() {
        if (midlet.LoadRecord()) {
            loading = true;
            Thread.yield();
            if (worldNum == 1) {
                loadLevel(1);
            } else {
                loadLevel((worldNum - 1) * 6);
            }
            screen = 7;
        }
    }

    /**
     * Starts a fresh run: every level's fruit and time record goes back to -1 and goSuper clears
     * before the first level loads.
     */
    private void enterLevel(byte world, byte startLevel) {
        for (int j = 0; j < BrinoZo.levelData.length; j++) {
            fruitsGathered[j] = -1;
            bestTimes[j] = -1;
        }
        goSuper = false;
        worldNum = world;
        levelNum = -1;
        loadLevel((worldNum - 1) * 6 + startLevel);
    }

    //---------------------------------------------------------Level Initialization Logic----------------------------------------------------------
    private void loadLevel(int targetLevel) {
        // The level's ids, and the level just left
        this.levelId = targetLevel;
        // prevLevel must be read before levelNum is overwritten.
        prevLevel = levelNum;
        // levelNum is relative to the world: targetLevel 14 in world 3 gives 14 - 12 = 2.
        levelNum = (byte) (targetLevel - (worldNum - 1) * 6);

        // Clear the old level's data to free memory
        solids = null;
        objects = null;
        enemies = null;
        coins = null;
        triggers = null;
        projectiles = null;
        header = null;
        buffer = null;
        // Per-level runtime values: no bumped block, no flying item, no impact frames, and the
        // shooters are counted again below.
        hoverIdx = -1;
        throwActive = 0;
        shotFrame = -1;
        springCount = 0;
        timeAttack = false;

        // Sizes, spawn point and limits from BrinoZo.levelData
        levelWidth = BrinoZo.levelData[this.levelId][0];
        // levelData columns: 0 width, 1 height, 2 time limit, 3 and 4 spawn x and y, 5 fruit goal,
        // 6 time-attack limit, 7 background image, 8 tile style.
        levelHeight = BrinoZo.levelData[this.levelId][1];
        spawnX = BrinoZo.levelData[this.levelId][3];
        spawnY = BrinoZo.levelData[this.levelId][4];
        timeLimit = BrinoZo.levelData[this.levelId][2];
        goalFruits = (byte) BrinoZo.levelData[this.levelId][5];
        bgIndex = 0 + BrinoZo.levelData[this.levelId][7];
        tileStyle = (byte) BrinoZo.levelData[this.levelId][8];

        // Header: [0] world, [1] level, [2] to [6] the number of solids, objects, coins, enemies
        // and triggers.
        header = new byte[7];
        buffer = new byte[6];

        int levelFound = 0;
        // Find the level's record in myfile.bin and read its sections
        try {
            // The file is read from its start on every load, and the records are scanned in order.
            dataStream = new DataInputStream(getClass().getResourceAsStream("myfile.bin"));
            // Records are scanned in order, each a 7-byte header followed by fixed-size entries.
            // The header's first byte tells the end of the file; readFully reads on until the
            // rest, and each entry, is whole.
            while (levelFound == 0 && dataStream.read(header, 0, 1) != -1) {
                dataStream.readFully(header, 1, 6);
                // Check World and Level ID from header
                if (header[0] == worldNum && header[1] == levelNum) {
                    levelFound = 1;

                    // --- Block 1: Solids (Static platforms) ---
                    solids = new int[header[2]][4];
                    // Solids: 3 bytes each, x, y and width in tens of pixels, so byte 12 becomes
                    // 120 px. Java bytes are signed, so a stored value reaches at most 127, which
                    // is 1270 px. Every solid is 20 px high, and column 3 collects its tile mask
                    // later.
                    for (int i = 0; i < header[2]; i++) {
                        dataStream.readFully(buffer, 0, 3);
                        solids[i][0] = buffer[0] * 10;
                        solids[i][1] = buffer[1] * 10;
                        solids[i][2] = buffer[2] * 10;
                    }

                    // --- Block 2: Objects (Moving platforms, blocks, barrels, switches) ---
                    objects = new int[header[3]][9];
                    // Objects: 6 bytes each; the type stays raw and the speed is scaled by 327, so
                    // speed 2 gives 654 units per ms, about 0.66 px in a 66 ms frame.
                    for (int i = 0; i < header[3]; i++) {
                        dataStream.readFully(buffer, 0, 6);
                        objects[i][0] = buffer[0] * 10;
                        objects[i][1] = buffer[1] * 10;
                        objects[i][2] = buffer[2] * 10;
                        objects[i][3] = buffer[3];
                        objects[i][4] = buffer[4] * 10;
                        objects[i][5] = buffer[5] * 327;
                    }

                    // --- Block 3: Coins (Level collectibles) ---
                    coins = new int[header[4]][4];
                    // Coins: 3 bytes each, the position in tens of pixels and a raw kind.
                    for (int i = 0; i < header[4]; i++) {
                        dataStream.readFully(buffer, 0, 3);
                        coins[i][0] = buffer[0] * 10;
                        coins[i][1] = buffer[1] * 10;
                        coins[i][2] = buffer[2];
                    }

                    // --- Block 4: Enemies ---
                    enemies = new int[header[5]][16];
                    // Enemies: 6 bytes each, with position, raw type and direction, and bounds;
                    // column 15 keeps the start y as the hoppers' ground line.
                    for (int i = 0; i < header[5]; i++) {
                        dataStream.readFully(buffer, 0, 6);
                        enemies[i][0] = buffer[0] * 10;
                        enemies[i][1] = buffer[1] * 10;
                        enemies[i][2] = buffer[2];
                        enemies[i][3] = buffer[3];
                        enemies[i][4] = buffer[4] * 10;
                        enemies[i][5] = buffer[5] * 10;
                        enemies[i][15] = enemies[i][1];
                    }

                    // --- Block 5: Triggers (Hazards, doors, warps, signs) ---
                    triggers = new int[header[6]][6];
                    // Triggers: 6 bytes each, a rectangle in tens of pixels, raw type bits and an
                    // id.
                    for (int i = 0; i < header[6]; i++) {
                        dataStream.readFully(buffer, 0, 6);
                        triggers[i][0] = buffer[0] * 10;
                        triggers[i][1] = buffer[1] * 10;
                        triggers[i][2] = buffer[2] * 10;
                        triggers[i][3] = buffer[3] * 10;
                        triggers[i][4] = buffer[4];
                        triggers[i][5] = buffer[5];
                    }
                    // levelFound ends the while loop.
                    continue;
                }
                // If not our level, read past its bytes to reach the next header, byte by byte,
                // as skip may stop short
                for (int i = header[2] * 3 + header[3] * 6 + header[4] * 3 + header[5] * 6 + header[6] * 6; i > 0; i--) {
                    dataStream.readByte();
                }
            }
            dataStream.close();
        } catch (Exception ex) {
        }

        // Force exit if level data was not found
        if (levelFound == 0) {
            // A level with no record ends the application.
            midlet.destroyApp(true);
        }

        // Give each shooting enemy its own projectile slot
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][2] == 5) {
                enemies[i][11] = springCount;
                springCount++;
            }
        }

        if (springCount > 0) {
            projectiles = new int[springCount][5];
            for (int i = 0; i < springCount; i++) {
                projectiles[i][0] = 0; // X
                projectiles[i][1] = 0; // Y
                projectiles[i][2] = 0; // Active
                projectiles[i][3] = 0; // Dir
                projectiles[i][4] = 0; // Anim
            }
        }

        // On the world map, start at the door of the level just left
        if (levelNum == 0 && prevLevel != -1) {
            // Coming from another world map (prevLevel 0), the player starts at the warp trigger,
            // type 8; coming from a level, he starts at the door whose id equals that level.
            int targetTriggerIndex = 0;
            if (prevLevel == 0) {
                while (targetTriggerIndex < triggers.length && triggers[targetTriggerIndex][4] != 8) {
                    targetTriggerIndex++;
                }
            } else {
                while (targetTriggerIndex < triggers.length && triggers[targetTriggerIndex][5] != prevLevel) {
                    targetTriggerIndex++;
                }
            }
            // Shift binds more weakly than addition, so this is (x + 10) << 16: 10 px into the
            // door and 40 px down, at its bottom.
            playerX = triggers[targetTriggerIndex][0] + 10 << 16;
            playerY = triggers[targetTriggerIndex][1] + 40 << 16;
            centerCamera(triggers[targetTriggerIndex][0] + 10, triggers[targetTriggerIndex][1] + 40);
        } else {
            playerX = spawnX << 16;
            playerY = spawnY << 16;
            centerCamera(spawnX, spawnY);
        }

        // A level once passed with 20 fruits becomes time attack after goSuper, with every pickup
        // hidden.
        if (fruitsGathered[this.levelId] == 20 && goSuper) {
            timeAttack = true;
            for (int c = 0; c < coins.length; c++) {
                coins[c][3] = 0;
            }
        }

        // Runtime state is reset only after the player is placed, because resetLevelState copies
        // playerX and playerY into prevX and prevY.
        resetLevelState();

        // On a world map: the gates that the count of finished levels opens, and the bonus statue
        if (levelNum == 0) {
            // Counts passed levels across the whole of fruitsGathered from index 1, in every
            // world; -1 entries count as not passed.
            int allReady = 1;
            int doneCount = 0;
            for (int s = 1; s < fruitsGathered.length; s++) {
                if (fruitsGathered[s] < BrinoZo.levelData[s][5]) {
                    allReady = 0;
                } else {
                    doneCount++;
                }
            }

            // Gates (type 6) open when the number of passed levels reaches their column 4 divided
            // by 10; column 4 = 30 needs three.
            for (int i = 0; i < objects.length; i++) {
                if (objects[i][3] == 6 && objects[i][4] / 10 <= doneCount) {
                    objects[i][7] = 1;
                    objects[i][6] = 1;
                }
            }

            // The bonus door opens only when exactly four of the world's first five levelIds have
            // a best time.
            int bestCount = 0;
            for (int w = 0; w < 5; w++) {
                if (bestTimes[(worldNum - 1) * 6 + w] > -1) {
                    bestCount++;
                }
            }
            bonusUnlocked = false;
            if (bestCount == 4) {
                bonusUnlocked = true;
            }
        }

        // Split the level into screen-sized tiles
        int lx = 0;
        int ly = 0;

        // Calculate how many columns and rows of screens exist
        byte numCols = (byte) (levelWidth / 120);
        // Screens needed to cover the level, rounded up: width 250 gives 2, and the remainder 10
        // adds a third column.
        if (levelWidth % 120 > 0) {
            numCols++;
        }
        byte numRows = (byte) (levelHeight / 160);
        if (levelHeight % 160 > 0) {
            numRows++;
        }

        // Tiles are numbered column by column, tile = column * numRows + row. With 3 columns and 2
        // rows, tile 3 is column 1, row 1; its up neighbour is 2, right 5, left 1, and it has no
        // down neighbour.
        tileNeighbors = null;
        tileNeighbors = new byte[numRows * numCols][8];
        currentTile = 0;

        // Scan the level column by column and build the neighbour map
        for (; lx < levelWidth; lx += 120) {
            // Edge tiles get -1 for missing neighbours.
            while (ly < levelHeight) {
                if (ly == 0) {
                    tileNeighbors[currentTile][0] = -1;
                } else {
                    tileNeighbors[currentTile][0] = (byte) (currentTile - 1);
                }
                if (lx == (numCols - 1) * 120) {
                    tileNeighbors[currentTile][1] = -1;
                } else {
                    tileNeighbors[currentTile][1] = (byte) (currentTile + numRows);
                }
                if (ly == (numRows - 1) * 160) {
                    tileNeighbors[currentTile][2] = -1;
                } else {
                    tileNeighbors[currentTile][2] = (byte) (currentTile + 1);
                }
                if (lx == 0) {
                    tileNeighbors[currentTile][3] = -1;
                } else {
                    tileNeighbors[currentTile][3] = (byte) (currentTile - numRows);
                }

                // Store tile bounds in tens of pixels
                tileNeighbors[currentTile][4] = (byte) (lx / 10);
                // Bounds are stored in tens of pixels so they fit a byte.
                tileNeighbors[currentTile][5] = (byte) ((lx + 120) / 10);
                tileNeighbors[currentTile][6] = (byte) (ly / 10);
                tileNeighbors[currentTile][7] = (byte) ((ly + 160) / 10);
                ly += 160;
                currentTile++;
            }
            ly = 0;
        }

        // Find the tile holding the spawn point
        for (int t = 0; t < numRows * numCols; t++) {
            // The tile holding the spawn point becomes currentTile; later updates move it only by
            // neighbour steps.
            if (spawnX >= tileNeighbors[t][4] * 10 && spawnX < tileNeighbors[t][5] * 10
                    && spawnY >= tileNeighbors[t][6] * 10 && spawnY < tileNeighbors[t][7] * 10) {
                currentTile = (byte) t;
                break;
            }
        }

        // Bit-mask of tiles from which each solid and object must be considered
        for (int t = 0; t < numRows * numCols; t++) {
            // For every tile a solid or object overlaps, its mask gets that tile and the eight
            // tiles around it, so it is still tested while the player is in a neighbouring screen.
            // Masks are ints with one bit per tile.
            for (int i = 0; i < solids.length; i++) {
                // Solids count as 20 px high; objects use column 4 as their height.
                if (solids[i][0] < tileNeighbors[t][5] * 10 && solids[i][0] + solids[i][2] >= tileNeighbors[t][4] * 10
                        && solids[i][1] < tileNeighbors[t][7] * 10 && solids[i][1] + 20 >= tileNeighbors[t][6] * 10) {
                    solids[i][3] |= 1 << t;
                    if (tileNeighbors[t][0] != -1) {
                        solids[i][3] |= 1 << tileNeighbors[t][0];
                        if (tileNeighbors[tileNeighbors[t][0]][1] != -1) {
                            solids[i][3] |= 1 << tileNeighbors[tileNeighbors[t][0]][1];
                        }
                        if (tileNeighbors[tileNeighbors[t][0]][3] != -1) {
                            solids[i][3] |= 1 << tileNeighbors[tileNeighbors[t][0]][3];
                        }
                    }
                    if (tileNeighbors[t][1] != -1) {
                        solids[i][3] |= 1 << tileNeighbors[t][1];
                    }
                    if (tileNeighbors[t][3] != -1) {
                        solids[i][3] |= 1 << tileNeighbors[t][3];
                    }
                    if (tileNeighbors[t][2] != -1) {
                        solids[i][3] |= 1 << tileNeighbors[t][2];
                        if (tileNeighbors[tileNeighbors[t][2]][1] != -1) {
                            solids[i][3] |= 1 << tileNeighbors[tileNeighbors[t][2]][1];
                        }
                        if (tileNeighbors[tileNeighbors[t][2]][3] != -1) {
                            solids[i][3] |= 1 << tileNeighbors[tileNeighbors[t][2]][3];
                        }
                    }
                }
            }

            for (int i = 0; i < objects.length; i++) {
                if (objects[i][0] < tileNeighbors[t][5] * 10 && objects[i][0] + objects[i][2] >= tileNeighbors[t][4] * 10
                        && objects[i][1] < tileNeighbors[t][7] * 10 && objects[i][1] + objects[i][4] >= tileNeighbors[t][6] * 10) {
                    objects[i][8] |= 1 << t;
                    if (tileNeighbors[t][0] != -1) {
                        objects[i][8] |= 1 << tileNeighbors[t][0];
                        if (tileNeighbors[tileNeighbors[t][0]][1] != -1) {
                            objects[i][8] |= 1 << tileNeighbors[tileNeighbors[t][0]][1];
                        }
                        if (tileNeighbors[tileNeighbors[t][0]][3] != -1) {
                            objects[i][8] |= 1 << tileNeighbors[tileNeighbors[t][0]][3];
                        }
                    }
                    if (tileNeighbors[t][1] != -1) {
                        objects[i][8] |= 1 << tileNeighbors[t][1];
                    }
                    if (tileNeighbors[t][3] != -1) {
                        objects[i][8] |= 1 << tileNeighbors[t][3];
                    }
                    if (tileNeighbors[t][2] != -1) {
                        objects[i][8] |= 1 << tileNeighbors[t][2];
                        if (tileNeighbors[tileNeighbors[t][2]][1] != -1) {
                            objects[i][8] |= 1 << tileNeighbors[tileNeighbors[t][2]][1];
                        }
                        if (tileNeighbors[tileNeighbors[t][2]][3] != -1) {
                            objects[i][8] |= 1 << tileNeighbors[tileNeighbors[t][2]][3];
                        }
                    }
                }
            }
        }

        // nowTime is reset so the time spent loading does not appear in the next frameDelta; gc
        // asks the VM to reclaim the old level's arrays.
        nowTime = System.currentTimeMillis();
        System.gc();
    }

    /**
     * Jumps the camera so the point sits 60 px from the left and 120 px from the top, clamped to
     * the level; x 280 in a 300 px wide level gives 220, clamped to 180.
     */
    private void centerCamera(int x, int y) {
        targetCamX = x - 60;
        targetCamY = y - 120;
        if (targetCamX < 0) {
            targetCamX = 0;
        }
        if (targetCamY < 0) {
            targetCamY = 0;
        }
        if (targetCamX > levelWidth - 120) {
            targetCamX = levelWidth - 120;
        }
        if (targetCamY > levelHeight - 160) {
            targetCamY = levelHeight - 160;
        }
        cameraX = targetCamX;
        cameraY = targetCamY;
    }

    // Returns the solid an enemy walks around, or the bumpable block index plus 1024, or -1
    private int findSolidAt(int x, int y) {
        // Enemy positions are foot points, so a match means the enemy's feet lie on a face of the
        // block: on the top (y equals its top), hanging below (y equals the bottom + 17, the
        // sprite height), or 8 px out from the left or right edge. A solid at x 100 with width 60
        // has its right-side x at 168.
        for (int j = 0; j < solids.length; j++) {
            if (y == solids[j][1]) {
                if (x >= solids[j][0] && x <= solids[j][0] + solids[j][2]) {
                    return j;
                }
            } else if (y == solids[j][1] + 20 + 17) {
                if (x >= solids[j][0] && x <= solids[j][0] + solids[j][2]) {
                    return j;
                }
            } else if (x == solids[j][0] + solids[j][2] + 8) {
                if (y >= solids[j][1] && y <= solids[j][1] + 20) {
                    return j;
                }
            } else if (x == solids[j][0] - 8 && y >= solids[j][1] && y <= solids[j][1] + 20) {
                return j;
            }
        }
        // Only bumpable blocks (type 3) carry enemies; the 1024 offset tells updateEnemy to look
        // in objects.
        for (int j = 0; j < objects.length; j++) {
            if (objects[j][3] == 3) {
                if (y == objects[j][1]) {
                    if (x >= objects[j][0] && x <= objects[j][0] + objects[j][2]) {
                        return j + 1024;
                    }
                } else if (y == objects[j][1] + objects[j][4] + 17) {
                    if (x >= objects[j][0] && x <= objects[j][0] + objects[j][2]) {
                        return j + 1024;
                    }
                } else if (x == objects[j][0] + objects[j][2] + 8) {
                    if (y >= objects[j][1] && y <= objects[j][1] + objects[j][4]) {
                        return j + 1024;
                    }
                } else if (x == objects[j][0] - 8 && y >= objects[j][1] && y <= objects[j][1] + objects[j][4]) {
                    return j + 1024;
                }
            }
        }
        return -1;
    }

    /**
     * Column 11 holds the base for walking and crawling enemies; -1 means none, which keeps
     * walkers and crawlers still.
     */
    private void attachEnemy(int i) {
        enemies[i][11] = findSolidAt(enemies[i][0], enemies[i][1]);
    }

    /**
     * Puts the loaded level back to its start state without rereading the file; used after loading
     * and on retry. playerX and playerY must already hold the start position.
     */
    private void resetLevelState() {
        // In time attack the clock starts at 0, with the limit from levelData column 6.
        if (timeAttack) {
            timeLimit = BrinoZo.levelData[levelId][6];
            timeLeft = 0;
        } else {
            timeLeft = timeLimit;
        }
        prevX = playerX;
        prevY = playerY;
        lives = 5;
        velX = 0;
        velY = 0;
        facing = 1;
        state = 0;
        animFrame = 0;
        animLength = 1;
        animStart = 5;
        invulnTimer = 0;
        powerActive = false;
        gravityOn = 1;
        throwing = 0;
        throwActive = 0;
        fruitCount = 0;
        // Pickups are all shown again, or all hidden in time attack.
        for (int j = 0; j < coins.length; j++) {
            if (timeAttack) {
                coins[j][3] = 0;
            } else {
                coins[j][3] = 1;
            }
        }
        // Every enemy gets back its position, its 16.16 position, timers and state; state 1 means
        // alive with no trap and no knock-out.
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j][2] != 5) {
                attachEnemy(j);
            }
            enemies[j][8] = enemies[j][0];
            enemies[j][9] = enemies[j][1];
            enemies[j][12] = enemies[j][0] << 16;
            enemies[j][13] = enemies[j][1] << 16;
            enemies[j][7] = 0;
            enemies[j][10] = 0;
            enemies[j][6] = 1;
        }
        for (int j = 0; j < springCount; j++) {
            projectiles[j][0] = 0;
            projectiles[j][1] = 0;
            projectiles[j][2] = 0;
            projectiles[j][3] = 0;
            projectiles[j][4] = 0;
        }
        // Types 4 and up, which include barrels, gates and switches, use column 6 as a state, 0
        // for intact or shut; moving types get their speed back.
        for (int j = 0; j < objects.length; j++) {
            objects[j][7] = 0;
            if (objects[j][3] >= 4) {
                objects[j][6] = 0;
            } else {
                objects[j][6] = objects[j][5];
            }
        }
        for (int j = 0; j < 3; j++) {
            platforms[j][0] = 0;
            platforms[j][1] = 0;
            platforms[j][3] = 0;
            platforms[j][4] = 0;
            // Platforms expire (column 3 at 0) and hold no enemy.
            platforms[j][5] = -1;
        }
        for (int j = 0; j < 9; j++) {
            leaves[j][0] = 0;
            leaves[j][1] = 0;
            leaves[j][2] = 0;
            leaves[j][3] = 0;
            leaves[j][4] = 0;
            leaves[j][5] = 0;
        }
        for (int j = 0; j < 3; j++) {
            dustEffects[j][0] = 0;
            dustEffects[j][1] = 0;
            dustEffects[j][2] = 0;
            dustEffects[j][4] = 0;
            dustEffects[j][3] = 0;
        }
        effectPos[0] = 0;
        effectPos[1] = 0;
        // -1 means no hit effect.
        effectPos[2] = -1;
        // Starts the appearing sequence at frame 12 (786432 = 12 << 16); updateSlide counts it
        // down before play begins.
        animFrame = 786432;
        state = 8;
        bannerTimer = 3000;
        menuStartTime = 0;
        menuTimer = 0;
    }

    /**
     * One gameplay step: objects and enemies move first, then the player moves and is resolved
     * against blocks, hazards, pickups and enemies, and the frame is drawn. During the appearing
     * and leaving states only movement and drawing run.
     */
    private void updateGame() {
        try {
            updateObjects();
            updateEnemies();
            if (lives > 0) {
                updatePlayer();
                if (state != 8 && state != 9) {
                    // The level clock runs only inside levels, not on maps and not in world 1.
                    if (levelNum != 0 && worldNum != 1) {
                        if (timeAttack) {
                            // Time attack counts up and stops counting once it reaches 999.
                            if (timeLeft < 999) {
                                timeLeft += BrinoZo.GetSecond() - lastSecond;
                            }
                        } else {
                            timeLeft -= BrinoZo.GetSecond() - lastSecond;
                            // Running out of time hurts the player and sets lives to 0, so the
                            // next step runs updateFallOff.
                            if (timeLeft <= 0) {
                                updateHurt();
                                lives = 0;
                            }
                        }
                    }
                    // The bitwise | makes all three passes run every frame; falling starts only
                    // when none of them found ground and the player was idle or running.
                    if ((handleSolidCollide() | handleObjectCollide() | handleItemPickup()) == 0
                            && (state == 0 || state == 1)) {
                        updateFall();
                    }
                    handleCollectibles();
                    handleEnemyCollide();
                    updateThrow();
                }
                // lastSecond is refreshed after each step while alive, so the next step counts
                // only the change since then.
                lastSecond = BrinoZo.GetSecond();
            } else {
                updateFallOff();
            }
        } catch (Exception ex) {
            // Any exception during the step ends the application.
            midlet.destroyApp(true);
        }
        // The frame is drawn only once images[bgIndex] is present.
        if (images[bgIndex] != null) {
            drawGame();
        }
    }

    // Maps an animation step to a 0-1-2-1 walk cycle frame
    private int frameOf(int animStep) {
        // Steps 0 to 5 give frames 0, 1, 2, 1, 0, 1.
        frameIdx = (byte) (animStep % 4);
        if (frameIdx == 3) {
            frameIdx = 1;
        }
        return frameIdx;
    }

    //-------------------------------------------------------------Level and Sprite drawing loop-----------------------------------------------------------------------------
    private void drawGame() {
        // Renders one gameplay frame back to front: background, solids, pickups, objects, enemies,
        // shots, triggers with signs, platforms, fragments, effects, the player, and the HUD on
        // top. Several animation counters advance here as they are drawn.
        try {
            if (lives > 0) {
                // The camera follows only while alive; during the fall-off it stays still.
                followCamera();
            }
            int camOffX = 0;
            int camOffY = 0;
            if (levelWidth > 120) {
                // Parallax: the background moves at most 60 px across the whole camera range. With
                // level width 360 and camera x 120: 120 * 100 / 240 = 50, so the offset is -60 *
                // 50 / 100 = -30.
                camOffX = 0 - 60 * (cameraX * 100 / (levelWidth - 120)) / 100;
            }
            if (levelHeight > 160) {
                camOffY = 0 - 80 * (cameraY * 100 / (levelHeight - 160)) / 100;
            }
            gfx.drawImage(images[bgIndex], camOffX, camOffY, Graphics.TOP | Graphics.LEFT);

            for (int j = 0; j < solids.length; j++) {
                // Only draw solids that belong to the current tile and are on screen
                if ((solids[j][3] & 1 << currentTile) != 0 && solids[j][0] <= cameraX + 120
                        && solids[j][0] + solids[j][2] >= cameraX && solids[j][1] <= cameraY + 160
                        && solids[j][1] + 20 >= cameraY) {
                    clipLeft = 0;
                    clipRight = 0;
                    // A one-cell block uses column 3; longer ones a left cap (0), middle cells (2)
                    // and a right cap (1).
                    if (solids[j][2] <= 20) {
                        drawSprite(images[55], solids[j][0] - cameraX, solids[j][1] - cameraY, 3 + tileStyle * 4, 20, 20);
                    } else {
                        // Left Edge Culling
                        if (solids[j][0] < cameraX - 20) {
                            // Left cap off screen: clipLeft records how far, and middle drawing
                            // starts at the first 20 px cell not fully hidden.
                            clipLeft = cameraX - 20 - solids[j][0];
                        } else {
                            drawSprite(images[55], solids[j][0] - cameraX, solids[j][1] - cameraY, 0 + tileStyle * 4, 20, 20);
                        }
                        // Right Edge Culling
                        if (solids[j][0] + solids[j][2] > cameraX + 120 + 20) {
                            // Right end more than 20 px past the screen: the right cap is skipped
                            // and middle drawing stops early.
                            clipRight = solids[j][0] + solids[j][2] - (cameraX + 120 + 20);
                        }
                        if (solids[j][2] > 20) {
                            // Middle cells run from 20 px up to width - 20 minus the rounded
                            // clipped part; the 60 px piece of images[56] covers three cells when
                            // more than 60 px remain, hence the extra 40 skipped.
                            int endDraw = solids[j][2] - 20 - (clipRight - clipRight % 20);
                            for (int offset = 20 + (clipLeft - clipLeft % 20); offset < endDraw; offset += 20) {
                                if (endDraw - offset > 60) {
                                    drawSprite(images[56], solids[j][0] + offset - cameraX, solids[j][1] - cameraY, tileStyle, 60, 20);
                                    offset += 40;
                                } else {
                                    drawSprite(images[55], solids[j][0] + offset - cameraX, solids[j][1] - cameraY, 2 + tileStyle * 4, 20, 20);
                                }
                            }
                        }
                        if (clipRight == 0) {
                            drawSprite(images[55], solids[j][0] + solids[j][2] - 20 - cameraX, solids[j][1] - cameraY, 1 + tileStyle * 4, 20, 20);
                        }
                    }
                }
            }
            for (int j = 0; j < coins.length; j++) {
                // Pickups are culled by height only, using their 16 px box around the centre.
                if (coins[j][1] + 8 >= cameraY && coins[j][1] - 8 <= cameraY + 160 && (coins[j][3] & 1) != 0) {
                    // Kind 6 shows three sparkles with different periods of 13, 9 and 17 frames.
                    if (coins[j][2] == 6) {
                        gfx.drawImage(images[21], coins[j][0] - 8 - cameraX, coins[j][1] - 8 - cameraY, Graphics.TOP | Graphics.LEFT);
                        if (frameCount % 13 > 9) {
                            drawSprite(images[72], coins[j][0] - 8 - cameraX + 1, coins[j][1] - 8 - cameraY + 2, frameCount % 2, 8, 8);
                        }
                        if (frameCount % 9 > 5) {
                            drawSprite(images[72], coins[j][0] - 8 - cameraX + 6, coins[j][1] - 8 - cameraY + 13, frameCount % 2, 8, 8);
                        }
                        if (frameCount % 17 > 13) {
                            drawSprite(images[72], coins[j][0] - 8 - cameraX + 14, coins[j][1] - 8 - cameraY + 7, frameCount % 2, 8, 8);
                        }
                    } else if (coins[j][2] == 5) {
                        // Kind 5 uses its own image; other kinds pick their column in images[26].
                        drawSprite(images[47], coins[j][0] - 8 - cameraX, coins[j][1] - 8 - cameraY, 0, 16, 16);
                    } else {
                        drawSprite(images[26], coins[j][0] - 8 - cameraX, coins[j][1] - 8 - cameraY, coins[j][2], 16, 16);
                    }
                }
            }
            for (int j = 0; j < objects.length; j++) {
                switch (objects[j][3]) {
                    case 1:
                        // Moving platforms are drawn one 20 px cell at a time across their width,
                        // with column 7 >> 16 added to y for type 1 and to x for type 2.
                        for (int offset = 0; offset < objects[j][2]; offset += 20) {
                            gfx.drawImage(images[58], objects[j][0] + offset - cameraX, objects[j][1] + (objects[j][7] >> 16) - cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        for (int offset = 0; offset < objects[j][2]; offset += 20) {
                            gfx.drawImage(images[58], objects[j][0] + (objects[j][7] >> 16) + offset - cameraX, objects[j][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 3:
                        if (objects[j][0] <= cameraX + 120 && objects[j][0] + objects[j][2] >= cameraX
                                && objects[j][1] <= cameraY + 160 && objects[j][1] + objects[j][4] >= cameraY) {
                            // A recently bumped block ripples: the hit column rises 6 px, or 10 px
                            // while swingTimer is between 65536 and 131072, and its neighbours
                            // half as far; at 531 per ms, 65536 is reached after about 123 ms.
                            if (hoverIdx == j) {
                                // The bumped block ripples around the hit column
                                swingTimer += 531 * frameDelta;
                                int bounceOffset;
                                if (swingTimer >= 65536 && swingTimer <= 131072) {
                                    bounceOffset = 10;
                                } else {
                                    bounceOffset = 6;
                                }
                                for (int row = 0; row < objects[j][4]; row += 20) {
                                    for (int col = 0; col < objects[j][2]; col += 20) {
                                        int distToGrab = Math.abs(anchorX - (objects[j][0] + col));
                                        if (distToGrab == 0) {
                                            gfx.drawImage(images[53], objects[j][0] + col - cameraX, objects[j][1] + row - cameraY - bounceOffset, Graphics.TOP | Graphics.LEFT);
                                        } else if (distToGrab == 20) {
                                            gfx.drawImage(images[53], objects[j][0] + col - cameraX, objects[j][1] + row - cameraY - bounceOffset / 2, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            gfx.drawImage(images[53], objects[j][0] + col - cameraX, objects[j][1] + row - cameraY, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                // At 196608, three ripple units, the block settles.
                                if (swingTimer >= 196608) {
                                    hoverIdx = -1;
                                }
                                // break leaves the switch, so the plain drawing below is skipped
                                // for the rippling block.
                                break;
                            }
                            for (int row = 0; row < objects[j][4]; row += 20) {
                                for (int col = 0; col < objects[j][2]; col += 20) {
                                    gfx.drawImage(images[53], objects[j][0] + col - cameraX, objects[j][1] + row - cameraY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        break;
                    case 5:
                        // Barrels are drawn while intact (column 6 = 0).
                        if (objects[j][0] <= cameraX + 120 && objects[j][0] + 20 >= cameraX && objects[j][1] <= cameraY + 160
                                && objects[j][1] + 20 >= cameraY && objects[j][6] == 0) {
                            drawSprite(images[54], objects[j][0] - cameraX, objects[j][1] - cameraY, 0, 20, 20);
                        }
                        break;
                    case 6:
                        if (objects[j][0] <= cameraX + 120 && objects[j][0] + 20 >= cameraX && objects[j][1] <= cameraY + 160
                                && objects[j][1] + 20 >= cameraY) {
                            // Gates show frame column 7 >> 16; once opened, drawGame advances it
                            // by 524 per ms while it is on screen and below 3.
                            drawSprite(images[59], objects[j][0] - cameraX, objects[j][1] - cameraY, objects[j][7] / 65536, 20, 20);
                            if (objects[j][7] > 0 && objects[j][7] < 196608) {
                                objects[j][7] += 524 * frameDelta;
                            }
                        }
                        break;
                    case 7:
                        if (objects[j][0] <= cameraX + 120 && objects[j][0] + 20 >= cameraX && objects[j][1] <= cameraY + 160
                                && objects[j][1] + 20 >= cameraY) {
                            // Switches show column 7, 0 before and 1 after being hit.
                            drawSprite(images[60], objects[j][0] - cameraX, objects[j][1] - cameraY, objects[j][7], 20, 20);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Enemy state bits: 1 alive, 4 trapped in a platform, 8 knocked out
            for (int j = 0; j < enemies.length; j++) {
                // Only alive enemies near the view's height are drawn; sprites sit 8 px left of
                // and 17 px above the foot point.
                if ((enemies[j][6] & 1) != 0 && enemies[j][9] + 8 >= cameraY && enemies[j][9] - 8 <= cameraY + 160) {
                    if ((enemies[j][6] & 8) == 0) {
                        // Type 7 has a body strip and a separate top piece. On the ground its hop
                        // timer picks the body frame: 1 before 100 ms, 4 from 100 to 200, 700 to
                        // 800 and 900 to 1000, 1 from 800 to 900, otherwise 0; in the air it is 2
                        // while rising.
                        if (enemies[j][2] == 7) {
                            if (enemies[j][7] > -1) {
                                if (enemies[j][7] < 100 && enemies[j][7] > 0) {
                                    enemies[j][10] = 65536;
                                } else if (enemies[j][7] >= 100 && enemies[j][7] < 200) {
                                    enemies[j][10] = 262144;
                                } else if (enemies[j][7] >= 700 && enemies[j][7] < 800 || enemies[j][7] >= 900 && enemies[j][7] < 1000) {
                                    enemies[j][10] = 262144;
                                } else if (enemies[j][7] >= 800 && enemies[j][7] < 900) {
                                    enemies[j][10] = 65536;
                                } else {
                                    enemies[j][10] = 0;
                                }
                            } else if (enemies[j][14] > 0) {
                                enemies[j][10] = 131072;
                            } else {
                                enemies[j][10] = 0;
                            }
                            // Direction 1, moving left, uses the first columns; otherwise 5 is
                            // added.
                            if ((enemies[j][3] & 1) != 0) {
                                drawSprite(images[43], enemies[j][8] - 8 - cameraX, enemies[j][9] - 17 - cameraY, enemies[j][10] >> 16, 16, 17);
                                drawSprite(images[44], enemies[j][8] - 8 - cameraX,
                                        enemies[j][9] - 17 - cameraY - 4 - ((enemies[j][10] >> 16) == 2 ? 3 : 0)
                                        + (enemies[j][14] <= 0 && enemies[j][7] <= -1 ? enemies[j][14] / 2000 - 4 : 0),
                                        (enemies[j][10] >> 16) == 2 ? 2 : 0, 16, 16);
                            } else {
                                drawSprite(images[43], enemies[j][8] - 8 - cameraX, enemies[j][9] - 17 - cameraY, frameOf(enemies[j][10] >> 16) + 5, 16, 17);
                                drawSprite(images[44], enemies[j][8] - 8 - cameraX,
                                        enemies[j][9] - 17 - cameraY - 4 - ((enemies[j][10] >> 16) == 2 ? 3 : 0)
                                        + (enemies[j][14] <= 0 && enemies[j][7] <= -1 ? enemies[j][14] / 2000 - 4 : 0),
                                        ((enemies[j][10] >> 16) == 2 ? 2 : 0) + 5, 16, 16);
                            }
                        } else if ((enemies[j][3] & 1) != 0) {
                            // Other types use images[36 + type], with columns from frameOf when
                            // moving left, plus 4 otherwise.
                            drawSprite(images[36 + enemies[j][2]], enemies[j][8] - 8 - cameraX, enemies[j][9] - 17 - cameraY, frameOf(enemies[j][10] >> 16), 16, 17);
                        } else {
                            drawSprite(images[36 + enemies[j][2]], enemies[j][8] - 8 - cameraX, enemies[j][9] - 17 - cameraY, frameOf(enemies[j][10] >> 16) + 4, 16, 17);
                        }
                    } else if ((enemies[j][3] & 1) != 0) {
                        // Knocked-out enemies show column 3, or its mirror, as they fall; type 7's
                        // top piece moves with the vertical speed.
                        drawSprite(images[36 + enemies[j][2]], enemies[j][8] - 8 - cameraX, enemies[j][9] - 17 - cameraY, 3, 16, 17);
                        if (enemies[j][2] == 7) {
                            drawSprite(images[44], enemies[j][8] - 8 - cameraX + (enemies[j][14] / 1500 - 2),
                                    enemies[j][9] - 17 - cameraY + (enemies[j][14] / 1500 - 6), 4, 16, 16);
                        }
                    } else {
                        drawSprite(images[36 + enemies[j][2]], enemies[j][8] - 8 - cameraX, enemies[j][9] - 17 - cameraY, 3 + (enemies[j][2] == 7 ? 5 : 4), 16, 17);
                        if (enemies[j][2] == 7) {
                            drawSprite(images[44], enemies[j][8] - 8 - cameraX - (enemies[j][14] / 1500 - 2),
                                    enemies[j][9] - 17 - cameraY + (enemies[j][14] / 1500 - 6), 9, 16, 16);
                        }
                    }
                }
            }
            // Shots are drawn only when active; the array exists only when the level has shooters.
            if (springCount > 0) {
                for (int j = 0; j < projectiles.length; j++) {
                    if (projectiles[j][2] == 1) {
                        drawSprite(images[45], (projectiles[j][0] >> 16) - 8 - cameraX, (projectiles[j][1] >> 16) - 17 - cameraY, frameOf(projectiles[j][4] >> 16), 16, 17);
                    }
                }
            }
            // Triggers are refreshed here so the signs match the player's current position.
            findTrigger();
            int drawMsgIdx = -1;
            for (int j = 0; j < triggers.length; j++) {
                // Type bit 1: a hazard strip, drawn with caps like a solid.
                if ((triggers[j][4] & 1) != 0) {
                    if (triggers[j][0] <= cameraX + 120 && triggers[j][0] + triggers[j][2] >= cameraX
                            && triggers[j][1] <= cameraY + 160 && triggers[j][1] + 20 >= cameraY) {
                        if (triggers[j][2] <= 20) {
                            drawSprite(images[57], triggers[j][0] - cameraX, triggers[j][1] - cameraY, 3, 20, 20);
                        } else {
                            drawSprite(images[57], triggers[j][0] - cameraX, triggers[j][1] - cameraY, 0, 20, 20);
                            if (triggers[j][2] > 20) {
                                for (int offset = 20; offset < triggers[j][2] - 20; offset += 20) {
                                    drawSprite(images[57], triggers[j][0] + offset - cameraX, triggers[j][1] - cameraY, 2, 20, 20);
                                }
                            }
                            drawSprite(images[57], triggers[j][0] + triggers[j][2] - 20 - cameraX, triggers[j][1] - cameraY, 1, 20, 20);
                        }
                    }
                } else if ((triggers[j][4] & 4) != 0) {
                    // Type bit 4: a door of 26 x 40 px.
                    if (triggers[j][0] <= cameraX + 120 && triggers[j][0] + 20 >= cameraX && triggers[j][1] <= cameraY + 160
                            && triggers[j][1] + 40 >= cameraY) {
                        // On a world map a door shows frame 1 once its level's goal is met; the
                        // bonus door is hidden until bonusUnlocked.
                        if (levelNum == 0) {
                            gateLevel = (worldNum - 1) * 6 + triggers[j][5];
                            if (triggers[j][5] != 5 || bonusUnlocked && triggers[j][5] == 5) {
                                if (fruitsGathered[gateLevel] < BrinoZo.levelData[gateLevel][5]) {
                                    drawSprite(images[73], triggers[j][0] - cameraX, triggers[j][1] - cameraY, 0, 26, 40);
                                } else {
                                    drawSprite(images[73], triggers[j][0] - cameraX, triggers[j][1] - cameraY, 1, 26, 40);
                                }
                            }
                            // A sign appears only over the door the player stands at, matched by
                            // the id and type that findTrigger found.
                            if (hasTrigger && triggerId == triggers[j][5] && triggerType == triggers[j][4]) {
                                if (triggers[j][5] == 5) {
                                    if (bonusUnlocked) {
                                        if (fruitsGathered[gateLevel] > 0) {
                                            drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Bonus Level", "completed!");
                                        } else {
                                            drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Enter the", "Bonus Level!");
                                        }
                                    }
                                } else if (fruitsGathered[gateLevel] < BrinoZo.levelData[gateLevel][5]) {
                                    drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY,
                                            "Gather " + BrinoZo.levelData[gateLevel][5], "fruits inside.");
                                } else if (fruitsGathered[gateLevel] == 20 && goSuper) {
                                    // After goSuper, a level passed with 20 fruits offers time
                                    // attack: the limit from levelData column 6, or the best time
                                    // once one exists.
                                    if (bestTimes[gateLevel] == -1) {
                                        drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Time Attack",
                                                "Time: " + BrinoZo.levelData[gateLevel][6] / 60 + ":"
                                                + (BrinoZo.levelData[gateLevel][6] - BrinoZo.levelData[gateLevel][6] / 60 * 60) / 10
                                                + (BrinoZo.levelData[gateLevel][6] - BrinoZo.levelData[gateLevel][6] / 60 * 60) % 10);
                                    } else {
                                        drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Time Attack",
                                                "Best: " + bestTimes[gateLevel] / 60 + ":"
                                                + (bestTimes[gateLevel] - bestTimes[gateLevel] / 60 * 60) / 10
                                                + (bestTimes[gateLevel] - bestTimes[gateLevel] / 60 * 60) % 10);
                                    }
                                } else {
                                    drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Done! Best",
                                            "score is " + fruitsGathered[gateLevel] + ".");
                                }
                            }
                        } else {
                            // Inside a level the door leads out; in world 1 the tutorial signs
                            // replace the map question.
                            drawSprite(images[73], triggers[j][0] - cameraX, triggers[j][1] - cameraY, 0, 26, 40);
                            if (hasTrigger && triggerId == triggers[j][5] && triggerType == triggers[j][4]) {
                                if (worldNum == 1) {
                                    switch (levelNum) {
                                        case 1:
                                            drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Press '5' to", "activate me.");
                                            break;
                                        case 2:
                                            drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Exit to", "Tutorial 3.");
                                            break;
                                        case 3:
                                            if (quitToMenu) {
                                                drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Exit to", "Main Menu.");
                                                break;
                                            }
                                            drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Go to", "World Map 1.");
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY, "Go out to the", "World Map?");
                                }
                            }
                        }
                    }
                } else if ((triggers[j][4] & 8) != 0) {
                    // Type bit 8: a warp door drawn with frame 2; its sign names world id - 1.
                    if (triggers[j][0] <= cameraX + 120 && triggers[j][0] + 20 >= cameraX && triggers[j][1] <= cameraY + 160
                            && triggers[j][1] + 40 >= cameraY) {
                        drawSprite(images[73], triggers[j][0] - cameraX, triggers[j][1] - cameraY, 2, 26, 40);
                        if (hasTrigger && triggerId == triggers[j][5] && triggerType == triggers[j][4]) {
                            drawSign(triggers[j][0] - cameraX, triggers[j][1] - cameraY,
                                    "Go to world " + (triggers[j][5] - 1) + "?", "");
                        }
                    }
                } else if ((triggers[j][4] & 0x10) != 0 && triggers[j][0] <= cameraX + 120 && triggers[j][0] + 32 >= cameraX
                        && triggers[j][1] <= cameraY + 160 && triggers[j][1] + 32 >= cameraY) {
                    // Type bit 16: a hint statue; its message box is remembered and drawn after
                    // the loop so it covers what was drawn before.
                    gfx.drawImage(images[74], triggers[j][0] - cameraX, triggers[j][1] - cameraY + 8, Graphics.TOP | Graphics.LEFT);
                    if (hasTrigger && triggerId == triggers[j][5] && triggerType == triggers[j][4]) {
                        drawMsgIdx = j;
                    }
                }
            }
            if (drawMsgIdx != -1) {
                // The hint text comes from BrinoZo.hintText by trigger id.
                drawMessageBox(triggers[drawMsgIdx][0] - cameraX, triggers[drawMsgIdx][1] - cameraY,
                        BrinoZo.hintText[triggerId][0], BrinoZo.hintText[triggerId][1],
                        BrinoZo.hintText[triggerId][2], BrinoZo.hintText[triggerId][3]);
            }
            // Live platforms draw images[61 + stage]; in their last 65536 units of life, about
            // 1008 ms at 65 per ms, even frames show an end image instead, so they flicker.
            for (int j = 0; j < 3; j++) {
                if (platforms[j][3] > 0) {
                    if (platforms[j][3] <= 65536 && frameCount % 2 != 1) {
                        if (platforms[spawnIdx][5] == -1) {
                            gfx.drawImage(images[65], platforms[j][0] - cameraX, platforms[j][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawImage(images[68], platforms[j][0] - cameraX, platforms[j][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        gfx.drawImage(images[61 + platforms[j][4]], platforms[j][0] - cameraX, platforms[j][1] - cameraY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (platforms[j][4] != 0) {
                    // An expired platform with a stage left shows two break frames, one per paint:
                    // a stage below 6 draws the first and sets 6, then the second is drawn and the
                    // stage clears.
                    if (platforms[j][4] < 6) {
                        if (platforms[spawnIdx][5] == -1) {
                            gfx.drawImage(images[66], platforms[j][0] - cameraX - 6, platforms[j][1] - cameraY - 6, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawImage(images[69], platforms[j][0] - cameraX - 6, platforms[j][1] - cameraY - 6, Graphics.TOP | Graphics.LEFT);
                        }
                        platforms[j][4] = 6;
                    } else {
                        if (platforms[spawnIdx][5] == -1) {
                            gfx.drawImage(images[67], platforms[j][0] - cameraX - 6, platforms[j][1] - cameraY - 6, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawImage(images[70], platforms[j][0] - cameraX - 6, platforms[j][1] - cameraY - 6, Graphics.TOP | Graphics.LEFT);
                        }
                        platforms[j][4] = 0;
                    }
                }
            }
            // Fragments use columns 1 to 3 of the barrel strip, chosen by slot.
            if (leafCount > 0) {
                for (int j = 0; j < 9; j++) {
                    if (leaves[j][5] == 1) {
                        drawSprite(images[54], (leaves[j][0] >> 16) - cameraX, (leaves[j][1] >> 16) - cameraY, j % 3 + 1, 20, 20);
                    }
                }
            }
            // The hit effect's frame is effectPos[2] >> 16.
            if (effectPos[2] > -1) {
                drawSprite(images[30], effectPos[0] - cameraX, effectPos[1] - cameraY, effectPos[2] >> 16, 24, 24);
            }
            for (int j = 0; j < 3; j++) {
                // Dropped items blink in their last 2000 ms; the blink column alternates with each
                // drawn frame.
                if (dustEffects[j][2] > 0 && (dustEffects[j][2] > 2000 || frameCount % 2 == 1)) {
                    if (dustEffects[j][4] == 0) {
                        drawSprite(images[51], dustEffects[j][0] - cameraX, dustEffects[j][1] - cameraY, dustEffects[j][3], 6, 10);
                    } else {
                        drawSprite(images[49], dustEffects[j][0] - cameraX, dustEffects[j][1] - cameraY, dustEffects[j][3], 10, 16);
                    }
                    dustEffects[j][3] = 1 - dustEffects[j][3];
                }
            }
            // Normal states draw the player; appearing and leaving draw the transport frames in
            // the else branch.
            if (state != 9 && state != 8) {
                if (invulnTimer > 0) {
                    if (powerActive) {
                        blinkOn = true;
                    } else {
                        blinkOn = !blinkOn;
                    }
                } else {
                    blinkOn = true;
                }
                // Hit flash: a 31 px sprite over the player, after which the small effect starts
                // beside him if none is running.
                if (flashPending) {
                    if (facing == 1) {
                        drawSprite(images[29], (playerX >> 16) - 10 - cameraX - 5, (playerY >> 16) - 21 - cameraY - 5, 0, 31, 31);
                    } else {
                        drawSprite(images[29], (playerX >> 16) - 10 - cameraX - 5, (playerY >> 16) - 21 - cameraY - 5, 1, 31, 31);
                    }
                    flashPending = false;
                    if (statueTimer == 0) {
                        if (facing == 1) {
                            statueX = (playerX >> 16) - 10 - 3;
                        } else {
                            statueX = (playerX >> 16) - 10 + 3;
                        }
                        statueY = (playerY >> 16) - 21 - 6;
                        statueTimer = 1;
                    }
                } else if (blinkOn) {
                    // Normal sprite: column (animFrame >> 16) % animLength + animStart, plus 15
                    // when facing right.
                    if (facing == 1) {
                        drawSprite(images[28], (playerX >> 16) - 10 - cameraX, (playerY >> 16) - 21 - cameraY, (animFrame >> 16) % animLength + animStart, 20, 21);
                    } else {
                        drawSprite(images[28], (playerX >> 16) - 10 - cameraX, (playerY >> 16) - 21 - cameraY, (animFrame >> 16) % animLength + animStart + 15, 20, 21);
                    }
                    if (hitPending) {
                        hitPending = false;
                        flashPending = true;
                    }
                }
                // The power aura cycles through four frames, one per draw.
                if (powerActive) {
                    drawSprite(images[31], (playerX >> 16) - 10 - cameraX - 6, (playerY >> 16) - 21 - cameraY - 5, powerFrame % 4, 32, 31);
                    powerFrame++;
                }
                // With nothing carried or flying, any pending impact plays: frame 0 is a single
                // image, then three burst frames, with 3 added for a left throw.
                if (throwActive <= 0 && throwing <= 0) {
                    if (shotFrame > -1) {
                        if (shotFrame == 0) {
                            gfx.drawImage(images[62], (shotX >> 16) - cameraX, (shotY >> 16) - cameraY, Graphics.TOP | Graphics.LEFT);
                            shotFrame = 1;
                        } else {
                            if (shotDir == 1) {
                                drawSprite(images[71], (shotX >> 16) - cameraX - 12, (shotY >> 16) - cameraY - 6, shotFrame - 1, 25, 32);
                            } else {
                                drawSprite(images[71], (shotX >> 16) - cameraX - 12, (shotY >> 16) - cameraY - 6, shotFrame - 1 + 3, 25, 32);
                            }
                            if (shotFrame == 3) {
                                shotFrame = -1;
                            } else {
                                shotFrame++;
                            }
                        }
                    }
                } else if (throwType == 0) {
                    // A carried or flying platform (type 0) or barrel is drawn at its box corner.
                    gfx.drawImage(images[63], (shotX >> 16) - cameraX, (shotY >> 16) - cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawSprite(images[54], (shotX >> 16) - cameraX, (shotY >> 16) - cameraY, 0, 20, 20);
                }
                // Small effect: five frames, one per draw, then off.
                if (statueTimer > 0) {
                    drawSprite(images[25], statueX - cameraX, statueY - cameraY, statueTimer - 1, 16, 16);
                    statueTimer++;
                    if (statueTimer > 5) {
                        statueTimer = 0;
                    }
                }
            } else {
                // Appearing and leaving: frames 0 to 3 are player columns 9 to 12, and frames 4 to
                // 10 are columns 0 to 6 of images[75]; 11 and above draw nothing. Appearing counts
                // down from 12 and leaving counts up to 12.
                switch (animFrame >> 16) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (facing == 1) {
                            drawSprite(images[28], (playerX >> 16) - 10 - cameraX, (playerY >> 16) - 21 - cameraY, 9 + (animFrame >> 16), 20, 21);
                            break;
                        }
                        drawSprite(images[28], (playerX >> 16) - 10 - cameraX, (playerY >> 16) - 21 - cameraY, 9 + (animFrame >> 16) + 15, 20, 21);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        drawSprite(images[75], (playerX >> 16) - 10 - cameraX - 6, (playerY >> 16) - 21 - cameraY - 6, -4 + (animFrame >> 16), 32, 32);
                        break;
                    default:
                        break;
                }
            }
            // HUD clock, inside levels outside world 1 only.
            if (levelNum != 0 && worldNum != 1) {
                gfx.drawImage(images[76], 49, 3, Graphics.TOP | Graphics.LEFT);
                // Digits: 137 gives ones 7, hundreds 1 and tens (137 - 100 - 7) / 10 = 3; hundreds
                // is capped at 10 for the digit strip.
                timeOnes = timeLeft % 10;
                hundreds = timeLeft / 100;
                if (hundreds > 10) {
                    hundreds = 10;
                }
                // With 30 s or less left in normal play, the digits use the other strip and HURRY
                // UP shows during the second half of every 500 ms.
                if (!timeAttack && timeLeft <= 30 && nowTime % 500L >= 250L) {
                    drawSprite(images[24], 50, 10, hundreds, 7, 8);
                    drawSprite(images[24], 57, 10, (timeLeft - hundreds * 100 - timeOnes) / 10, 7, 8);
                    drawSprite(images[24], 64, 10, timeOnes, 7, 8);
                    gfx.setFont(titleFont);
                    gfx.setColor(0xFFE532);
                    gfx.drawString("HURRY UP!", 62, 22, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawSprite(images[23], 50, 10, hundreds, 7, 8);
                    drawSprite(images[23], 57, 10, (timeLeft - hundreds * 100 - timeOnes) / 10, 7, 8);
                    drawSprite(images[23], 64, 10, timeOnes, 7, 8);
                }
            }
            // Level-start banner. On a map a still image shows while bannerTimer drains at half
            // speed, because frameDelta / 2 is added back, so 3000 lasts about 6000 ms.
            if (bannerTimer > 0) {
                if (levelNum == 0) {
                    gfx.drawImage(images[33], 60, 60, Graphics.TOP | Graphics.HCENTER);
                    bannerTimer += frameDelta / 2;
                } else {
                    // In a level, two pieces slide in from both sides at 10240 per ms and stop at
                    // 94 px (6160384 = 94 << 16); they are drawn steadily while bannerTimer is
                    // above 2000, then 200 ms on and 200 ms off.
                    menuTimer += frameDelta * 10240;
                    if (menuTimer > 6160384) {
                        menuTimer = 6160384;
                    }
                    if (bannerTimer > 2000 || bannerTimer % 400 > 200) {
                        if (worldNum == 1) {
                            gfx.drawImage(images[46], 124 - (menuTimer >> 16), 75, Graphics.TOP | Graphics.LEFT);
                            gfx.drawImage(images[34], (menuTimer >> 16) - 68, 73, Graphics.TOP | Graphics.LEFT);
                        } else {
                            gfx.drawImage(images[35], 124 - (menuTimer >> 16), 75, Graphics.TOP | Graphics.LEFT);
                            gfx.drawImage(images[32], (menuTimer >> 16) - 68, 73, Graphics.TOP | Graphics.LEFT);
                        }
                        // The level number badge uses column (levelNum - 1) % 5.
                        drawSprite(images[52], 76, (menuTimer >> 16) - 26, (levelNum - 1) % 5, 20, 23);
                    }
                }
                bannerTimer -= frameDelta;
                if (bannerTimer < 0) {
                    bannerTimer = 0;
                }
            }
            // Fruit counter: once the goal is reached, its digits blink for 3000 ms, counted in
            // menuStartTime, and then switch to images[22].
            if (levelNum != 0) {
                gfx.drawImage(images[27], 74, 1, Graphics.TOP | Graphics.LEFT);
                if (fruitCount >= goalFruits && worldNum != 1) {
                    if (menuStartTime <= 3000) {
                        menuStartTime += frameDelta;
                        if (nowTime % 500L < 250L) {
                            drawSprite(images[24], 76, 4, fruitCount / 10, 7, 8);
                            drawSprite(images[24], 83, 4, fruitCount % 10, 7, 8);
                        } else {
                            drawSprite(images[23], 76, 4, fruitCount / 10, 7, 8);
                            drawSprite(images[23], 83, 4, fruitCount % 10, 7, 8);
                        }
                    } else {
                        drawSprite(images[22], 76, 4, fruitCount / 10, 7, 8);
                        drawSprite(images[22], 83, 4, fruitCount % 10, 7, 8);
                    }
                } else {
                    drawSprite(images[23], 76, 4, fruitCount / 10, 7, 8);
                    drawSprite(images[23], 83, 4, fruitCount % 10, 7, 8);
                }
            }
            // Life bar: the clip shows 1 + lives * 5 px of the full bar, 26 px at five lives.
            gfx.drawImage(images[48], 1, 1, Graphics.TOP | Graphics.LEFT);
            gfx.setClip(17, 3, 1 + lives * 5, 11);
            gfx.drawImage(images[50], 17, 3, Graphics.TOP | Graphics.LEFT);
            gfx.setClip(0, 0, 120, 160);
            // TIME'S UP! stays while the clock is at zero in normal play.
            if (levelNum != 0 && worldNum != 1 && timeLeft <= 0 && !timeAttack) {
                gfx.setFont(titleFont);
                gfx.setColor(0xFFE532);
                gfx.drawString("TIME'S UP!", 62, 82, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        } catch (Exception ex) {
            // Any drawing exception ends the application.
            midlet.destroyApp(true);
        }
    }

    /**
     * Eases the camera towards a target that puts the player 60 px from the left and 120 px from
     * the top, clamped to the level. Each axis moves 4 px plus the distance divided by totalFrames
     * = 500 / (frameDelta + 1), and never overshoots.
     */
    private void followCamera() {
        // With frameDelta 66, totalFrames is 500 / 67 = 7, so a 70 px gap closes by 4 + 10 = 14 px
        // this frame.
        int totalFrames = 500 / (frameDelta + 1);
        targetCamX = (playerX >> 16) - 60;
        targetCamY = (playerY >> 16) + 40 - 160;
        if (targetCamY < 0) {
            targetCamY = 0;
        } else if (targetCamY > levelHeight - 160) {
            targetCamY = levelHeight - 160;
        }
        if (targetCamX < 0) {
            targetCamX = 0;
        } else if (targetCamX > levelWidth - 120) {
            targetCamX = levelWidth - 120;
        }
        // Guards the division when frameDelta is 499 or more.
        if (totalFrames == 0) {
            totalFrames = 1;
        }
        // The two shifts cancel, so this is the distance divided by totalFrames in whole pixels.
        int stepSizeX = 4 + (Math.abs(cameraX - targetCamX) << 16) / (totalFrames << 16);
        int stepSizeY = 4 + (Math.abs(cameraY - targetCamY) << 16) / (totalFrames << 16);
        if (cameraY < targetCamY) {
            cameraY += stepSizeY;
            if (cameraY > targetCamY) {
                cameraY = targetCamY;
            }
        } else if (cameraY > targetCamY) {
            cameraY -= stepSizeY;
            if (cameraY < targetCamY) {
                cameraY = targetCamY;
            }
        }
        if (cameraX < targetCamX) {
            cameraX += stepSizeX;
            if (cameraX > targetCamX) {
                cameraX = targetCamX;
            }
        } else if (cameraX > targetCamX) {
            cameraX -= stepSizeX;
            if (cameraX < targetCamX) {
                cameraX = targetCamX;
            }
        }
    }

    // Counts the spawn animation down, then hands over to running
    private void updateSlide() {
        // Lowers animFrame by 65535 per call, about one frame, so starting from 12 it takes about
        // 11 calls; then updateRun takes over, and with no key held it turns straight to idle.
        animFrame++;
        animFrame -= 65536;
        if (animFrame <= 65536) {
            updateRun();
        }
    }

    /**
     * Leaving animation: 12 steps from frame 0, after which the destination is chosen from the
     * trigger used and the level type.
     */
    private void updateLevelEnd() {
        animFrame += 65536;
        if (animFrame >= 786432) {
            // A door or warp id: a warp loads world triggerId's map, a door loads that level in
            // the current world.
            if (triggerId != 0) {
                if (hasWarp) {
                    worldNum = triggerId;
                    loadLevel((worldNum - 1) * 6);
                    loading = true;
                } else {
                    loadLevel((worldNum - 1) * 6 + triggerId);
                }
            } else if (levelNum != 0) {
                // No id means the level is finished.
                if (worldNum == 1) {
                    // Tutorial levels 1 and 2 lead to the next one; after level 3 it goes to the
                    // main menu or to world 2's map.
                    if (levelNum < 3) {
                        loadLevel(levelNum + 1);
                    } else if (quitToMenu) {
                        cursor = 1;
                        itemCount = 5;
                        menuId = 0;
                        screen = 3;
                        loading = true;
                    } else {
                        // levelNum -1 makes loadLevel start the player at the spawn point.
                        levelNum = -1;
                        worldNum = 2;
                        loadLevel((worldNum - 1) * 6);
                    }
                } else {
                    // Time attack succeeds when faster than the limit; the time is stored and
                    // saved when none existed or it is better.
                    if (timeAttack) {
                        if (timeLeft < timeLimit) {
                            newRecord = timeLeft < bestTimes[levelId];
                            if (newRecord || bestTimes[levelId] == -1) {
                                bestTimes[levelId] = timeLeft;
                                hasSave = midlet.SaveRecord();
                            }
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                    } else if (levelNum == 5) {
                        // The bonus level is marked passed with 1 and saved.
                        fruitsGathered[levelId] = 1;
                        cursor = 1;
                        hasSave = midlet.SaveRecord();
                    } else if (fruitCount < goalFruits) {
                        cursor = 0;
                    } else {
                        // A count above the stored best, including any count over -1, becomes the
                        // new record and is saved.
                        newRecord = fruitCount > fruitsGathered[levelId];
                        if (newRecord) {
                            fruitsGathered[levelId] = fruitCount;
                            hasSave = midlet.SaveRecord();
                        }
                        cursor = 1;
                    }
                    // The result page opens with Retry highlighted after a failure and the leave
                    // item after a success.
                    startPressed = false;
                    menuStartTime = 0;
                    menuTimer = 0;
                    itemCount = 2;
                    menuId = 2;
                    screen = 6;
                    loading = true;
                }
            }
        }
    }

    /**
     * Resets to the idle pose and looks at the held key: 2 jumps, 4 or 6 start running, 1 or 3
     * create a platform.
     */
    private void updateIdle() {
        animFrame = 0;
        state = 0;
        animLength = 1;
        animStart = 5;
        if (pendingKey == KEY_NUM2) {
            updateTurn();
        } else if (pendingKey != KEY_NUM3 && pendingKey != KEY_NUM1) {
            if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM4) {
                animFrame = 0;
                state = 1;
                animLength = 4;
                animStart = 6;
            }
        } else {
            spawnPlatform();
        }
    }

    // Jump
    private void updateTurn() {
        // On entry gives an upward speed of 9728, about 0.15 px per ms, and clears the key so a
        // held key triggers one jump.
        if (state != 2) {
            animFrame = 0;
            state = 2;
            animLength = 1;
            animStart = 0;
            velY = 9728;
            velX = 0;
            clearKey();
        } else if (throwing > 0) {
            // While carrying, the animation clock keeps running during the jump.
            animFrame += 524 * frameDelta;
        }
        // Steering in the air sets a fixed speed of ±3328, about 3.3 px per 66 ms frame.
        if (pendingKey == KEY_NUM4) {
            facing = 1;
            velX = -3328;
        } else if (pendingKey == KEY_NUM6) {
            facing = 2;
            velX = 3328;
        } else if (pendingKey == KEY_NUM3 || pendingKey == KEY_NUM1) {
            spawnPlatform();
        }
    }

    // Jump off a freshly created platform
    private void updateJumpArc() {
        // Arc off a new platform. After two animation frames, and while the feet are at or above
        // the platform top, the sideways speed is set to carry the player over it.
        animFrame += 524 * frameDelta;
        if (animFrame >> 16 >= 4) {
            animFrame = 0;
            animLength = 1;
            animStart = 0;
        } else if (animFrame >= 131072 && playerY >> 16 <= platforms[spawnIdx][1]) {
            // Left gives -3840 - (px - platformX - 20) * 176, right gives 3840 - (px - platformX)
            // * 176. With the player at x 100, a left platform snaps to 80 and a right one to 100,
            // and both give 3840 towards the platform.
            if (jumpDir == 0) {
                velX = -3840 - ((playerX >> 16) - platforms[spawnIdx][0] - 20) * 176;
            } else if (jumpDir == 1) {
                velX = 3840 - ((playerX >> 16) - platforms[spawnIdx][0]) * 176;
            }
        }
        if (pendingKey == KEY_NUM4) {
            facing = 1;
            velX = -3328;
        } else if (pendingKey == KEY_NUM6) {
            facing = 2;
            velX = 3328;
        } else if ((pendingKey == KEY_NUM3 || pendingKey == KEY_NUM1) && playerY >> 16 > platforms[spawnIdx][1] + 20) {
            // Another platform can be made once the feet are more than 20 px below the platform
            // top.
            updateFall();
            spawnPlatform();
        }
    }

    /**
     * Creates a 20 x 20 platform beside or under the player, then on later calls while in state 6
     * steps through its appear stages before launching the player. In world 1 level 1 it does
     * nothing.
     */
    private void spawnPlatform() {
        if (worldNum != 1 || levelNum != 1) {
            // Creation runs only when the player is not already creating a platform or launched
            // from one.
            if (state != 6 && state != 3) {
                // The new platform takes the next slot in turn, replacing the oldest; each
                // rejection below steps the slot back.
                spawnIdx++;
                spawnIdx %= 3;
                if (pendingKey == KEY_NUM1) {
                    facing = 1;
                    jumpDir = 0;
                    // Key 1 places it 28 px left of the foot point; it is rejected if it would
                    // start left of -5.
                    scratchX = (playerX >> 16) - 20 - 8;
                    if (scratchX < -5) {
                        spawnIdx--;
                        if (spawnIdx < 0) {
                            spawnIdx = 2;
                        }
                        clearKey();
                        return;
                    }
                } else if (pendingKey == KEY_NUM3) {
                    facing = 2;
                    jumpDir = 1;
                    // Key 3 places it 8 px right; it is rejected if it would end more than 5 px
                    // past the right edge.
                    scratchX = (playerX >> 16) + 8;
                    if (scratchX > levelWidth - 20 + 5) {
                        spawnIdx--;
                        if (spawnIdx < 0) {
                            spawnIdx = 2;
                        }
                        clearKey();
                        return;
                    }
                } else {
                    // Otherwise it goes straight under the player.
                    jumpDir = 2;
                    scratchX = (playerX >> 16) - 8;
                }
                // y snaps to the 20 px grid just above the feet: feet at 95 give 95 - 15 - 20 =
                // 60, then 80 because 35 > 20; feet at 100 give 80.
                scratchY = (playerY >> 16) - (playerY >> 16) % 20 - 20;
                if ((playerY >> 16) - scratchY > 20) {
                    scratchY += 20;
                }
                // x rounds to the nearest multiple of 20: 133 becomes 140, 128 becomes 120.
                if (scratchX % 20 > 10) {
                    scratchX = scratchX - scratchX % 20 + 20;
                } else {
                    scratchX -= scratchX % 20;
                }
                // Rejected when the cell, or the cell next to it on the player's side, is
                // occupied.
                if (isBlocked(scratchX, scratchY) || isBlocked(scratchX + (facing == 1 ? 20 : -20), scratchY)) {
                    spawnIdx--;
                    if (spawnIdx < 0) {
                        spawnIdx = 2;
                    }
                    clearKey();
                    return;
                }
                platforms[spawnIdx][0] = scratchX;
                platforms[spawnIdx][1] = scratchY;
                // A life of 229376 (3.5 units) lasts about 3529 ms at 65 per ms.
                platforms[spawnIdx][3] = 229376;
                platforms[spawnIdx][5] = -1;
                // A platform created on top of an enemy traps it
                int trapped = 0;
                for (int j = 0; j < enemies.length; j++) {
                    if (trapped == 0 && (enemies[j][6] & 1) != 0 && (enemies[j][6] & 8) == 0) {
                        // An enemy within 10 px of the platform's centre, measured 8 px above its
                        // feet, is trapped: the platform moves over it with half the life, the
                        // enemy gets bit 4, and a shooter's shot is dropped. Only the first such
                        // enemy counts.
                        if (Math.abs(platforms[spawnIdx][0] + 10 - enemies[j][8]) <= 10 && Math.abs(platforms[spawnIdx][1] + 10 - (enemies[j][9] - 8)) <= 10) {
                            platforms[spawnIdx][3] = 114688;
                            platforms[spawnIdx][1] = enemies[j][9] - 20;
                            platforms[spawnIdx][0] = enemies[j][8] - 10;
                            platforms[spawnIdx][5] = j;
                            enemies[j][6] |= 4;
                            trapped = 1;
                            if (enemies[j][2] == 5) {
                                projectiles[enemies[j][11]][2] = 0;
                            }
                        }
                    }
                }
                // State 6 holds the player still; updatePlayer returns right after this method.
                animFrame = 0;
                state = 6;
                animLength = 2;
                animStart = 10;
                velX = 0;
                velY = 0;
            }
            clearKey();
            // Appear stages by remaining life: the first 8192 units (about 126 ms) are stage 0,
            // the next 8192 stage 1, then stage 2, or 3 for a trap, together with the launch. A
            // trap platform starts at 114688, so it launches at once.
            if (platforms[spawnIdx][3] > 221184) {
                animFrame = 0;
                platforms[spawnIdx][4] = 0;
            } else if (platforms[spawnIdx][3] > 212992) {
                animFrame = 65536;
                platforms[spawnIdx][4] = 1;
            } else {
                if (platforms[spawnIdx][5] == -1) {
                    platforms[spawnIdx][4] = 2;
                } else {
                    platforms[spawnIdx][4] = 3;
                }
                if (pendingAction == 1) {
                    updateIdle();
                    pendingAction = 0;
                    return;
                }
                // Launch speed is 9175 plus 192 per pixel the feet lie below the platform's
                // bottom: feet level with the bottom give 9175, feet 5 px above it give 8215.
                // Gravity is skipped for one frame so the full speed applies.
                velY = 9175 + ((playerY >> 16) - platforms[spawnIdx][1] - 20) * 192;
                gravityOn = 0;
                animFrame = 0;
                state = 3;
                animLength = 4;
                animStart = 1;
            }
        }
    }

    /**
     * Accelerates by 16 per ms in the held direction; friction in updatePlayer slows the player,
     * and idle begins when velX reaches 0.
     */
    private void updateRun() {
        if (state != 1) {
            animFrame = 0;
            state = 1;
            animLength = 4;
            animStart = 6;
        }
        // The run cycle advances 524 per ms, about one frame every 125 ms.
        animFrame += 524 * frameDelta;
        if (pendingKey == KEY_NUM2) {
            updateTurn();
        } else if (pendingKey != KEY_NUM3 && pendingKey != KEY_NUM1) {
            if (pendingKey == KEY_NUM4) {
                facing = 1;
                velX -= 16 * frameDelta;
            } else if (pendingKey == KEY_NUM6) {
                facing = 2;
                velX += 16 * frameDelta;
            }
            if (velX == 0) {
                updateIdle();
            }
        } else {
            spawnPlatform();
        }
    }

    /**
     * Fall state, entered when no ground is found under an idle or running player.
     */
    private void updateFall() {
        // Air steering uses the same fixed speed as jumping.
        if (state != 4) {
            animFrame = 0;
            state = 4;
            animLength = 1;
            animStart = 0;
        } else if (throwing > 0) {
            animFrame += 524 * frameDelta;
        }
        if (pendingKey != KEY_NUM3 && pendingKey != KEY_NUM1) {
            if (pendingKey == KEY_NUM4) {
                facing = 1;
                velX = -3328;
            } else if (pendingKey == KEY_NUM6) {
                facing = 2;
                velX = 3328;
            }
        } else {
            spawnPlatform();
        }
    }

    /**
     * Knock-back: an upward speed of 8704 with no sideways motion; the fall state takes over once
     * the player starts to drop (velY < 0).
     */
    private void updateHurt() {
        if (state != 7) {
            // Hit during platform creation: the platform moves to stage 2.
            if (state == 6) {
                platforms[spawnIdx][4] = 2;
            }
            animFrame = 0;
            state = 7;
            animLength = 1;
            animStart = 12;
            velY = 8704;
            if (facing == 1) {
                velX = 0;
            } else {
                velX = 0;
            }
        }
        if (velY < 0) {
            updateFall();
        }
    }

    // Spawns three flying barrel fragments
    private void spawnLeaves(int posX, int posY) {
        // Fills three slots from leafIdx, each with an upward speed taken from a value modulo 7,
        // plus 4, times 1100, and mixes directions: once two pieces went one way, the third goes
        // the other.
        leafDrift = 0;
        int j;
        for (j = 0; j < 3; j++) {
            leaves[leafIdx + j][0] = posX;
            leaves[leafIdx + j][1] = posY;
            leaves[leafIdx + j][3] = (frameCount * (posX + posY / (j + 1)) % 7 + 4) * 1100;
            if (leafDrift > 1) {
                leaves[leafIdx + j][4] = 2;
            } else if (leafDrift < -1) {
                leaves[leafIdx + j][4] = 1;
            } else if (frameCount * (posX + posY / (j + 1)) % 10 < 5) {
                leaves[leafIdx + j][4] = 1;
                leafDrift++;
            } else {
                leaves[leafIdx + j][4] = 2;
                leafDrift--;
            }
            leaves[leafIdx + j][5] = 1;
            leafCount++;
        }
        // leafIdx is 0, 3 or 6, so a group of three slots always fits before the wrap at 9.
        leafIdx += j;
        if (leafIdx >= 9) {
            leafIdx = 0;
        }
    }

    /**
     * Advances everything except the player: effect frames, dropped items, fragments, the flying
     * item and what it hits, platform lives, and moving objects, which carry a player standing on
     * them.
     */
    private void updateObjects() {
        int platDeltaX = 0;
        if (effectPos[2] > -1) {
            // The hit effect runs four frames at 524 per ms, about 500 ms.
            effectPos[2] += 524 * frameDelta;
            if (effectPos[2] >> 16 > 3) {
                effectPos[2] = -1;
            }
        }
        for (int j = 0; j < 3; j++) {
            if (dustEffects[j][2] > 0) {
                dustEffects[j][2] -= frameDelta;
            }
        }
        if (leafCount > 0) {
            for (int j = 0; j < 9; j++) {
                if (leaves[j][5] == 1) {
                    // Fragments fall with gravity 26 per ms and fly sideways at 2620 per ms until
                    // they are below the view.
                    leaves[j][3] -= 26 * frameDelta;
                    leaves[j][1] -= leaves[j][3] * frameDelta;
                    if (leaves[j][4] == 1) {
                        leaves[j][0] -= 1310 * frameDelta * 2;
                    } else {
                        leaves[j][0] += 1310 * frameDelta * 2;
                    }
                    if (leaves[j][1] >> 16 > cameraY + 160) {
                        leaves[j][5] = 0;
                        leafCount--;
                    }
                }
            }
        }
        // Flying item: gravity 17 per ms, sideways 7860 per ms, about 0.12 px per ms; it
        // disappears 20 px beyond the view.
        if (throwActive > 0) {
            shotVelY -= 17 * frameDelta;
            shotY -= shotVelY * frameDelta;
            if (shotDir == 2) {
                shotX += 1310 * frameDelta * 6;
                if (shotX >> 16 > cameraX + 120 + 20) {
                    throwActive = 0;
                }
            } else {
                shotX -= 1310 * frameDelta * 6;
                if (shotX >> 16 < cameraX - 20) {
                    throwActive = 0;
                }
            }

            // The first alive enemy the 20 x 20 item touches, tested with midlet.CollisionDualRect
            // against its 16 x 17 box, is knocked out; a platform then shows an impact burst and a
            // barrel breaks into fragments.
            for (int j = 0; j < enemies.length; j++) {
                if ((enemies[j][6] & 1) != 0 && (enemies[j][6] & 4) == 0 && (enemies[j][6] & 8) == 0
                        && midlet.CollisionDualRect(shotX >> 16, shotY >> 16, 20, 20, enemies[j][8] - 8, enemies[j][9] - 17, 16, 17)) {
                    if (enemies[j][2] == 5) {
                        projectiles[enemies[j][11]][2] = 0;
                    }
                    spawnDust(j);
                    enemies[j][6] |= 8;
                    enemies[j][14] = 6656;
                    effectPos[0] = enemies[j][8] - 8 - 4;
                    effectPos[1] = enemies[j][9] - 17 - 4;
                    effectPos[2] = 0;
                    if (throwType == 0) {
                        shotFrame = 0;
                    } else {
                        spawnLeaves(shotX, shotY);
                    }
                    throwActive = 0;
                    break;
                }
            }

            // If still flying, it breaks the first intact barrel in the current tile that it
            // touches, with fragments and an effect on the near side.
            if (throwActive > 0) {
                for (int j = 0; j < objects.length; j++) {
                    if (objects[j][3] == 5 && objects[j][6] == 0 && (objects[j][8] & 1 << currentTile) != 0
                            && midlet.CollisionDualRect(shotX >> 16, shotY >> 16, 20, 20, objects[j][0], objects[j][1], 20, 20)) {
                        objects[j][6] = 1;
                        spawnLeaves(objects[j][0] << 16, objects[j][1] << 16);
                        if (objects[j][0] - (shotX >> 16) < 0) {
                            effectPos[0] = (shotX >> 16) - 6;
                            effectPos[1] = shotY >> 16;
                        } else {
                            effectPos[0] = objects[j][0] - 6;
                            effectPos[1] = objects[j][1];
                        }
                        effectPos[2] = 0;
                        if (throwType == 0) {
                            shotFrame = 0;
                        } else {
                            spawnLeaves(shotX, shotY);
                        }
                        throwActive = 0;
                        break;
                    }
                }
            }
        }
        // Platforms lose 65 units per ms; when a trap platform runs out, its enemy may drop an
        // item and stops being alive.
        for (int j = 0; j < 3; j++) {
            if (platforms[j][3] > 0) {
                platforms[j][3] -= frameDelta * 65;
                if (platforms[j][3] <= 0 && platforms[j][5] != -1) {
                    spawnDust(platforms[j][5]);
                    enemies[platforms[j][5]][6] &= ~1;
                }
            }
        }
        // Moving objects: whether the player stands on one is checked before it moves, then it
        // moves, then the player is carried.
        for (int j = 0; j < objects.length; j++) {
            int onPlatform = 0;
            switch (objects[j][3]) {
                case 1:
                    if (playerY >> 16 == objects[j][1] + (objects[j][7] >> 16) && (playerX >> 16) + 8 >= objects[j][0]
                            && (playerX >> 16) - 8 <= objects[j][0] + objects[j][2]) {
                        onPlatform = 1;
                    }
                    break;
                case 2:
                    if (playerY >> 16 == objects[j][1] && (playerX >> 16) + 8 >= objects[j][0] + (objects[j][7] >> 16)
                            && (playerX >> 16) - 8 <= objects[j][0] + (objects[j][7] >> 16) + objects[j][2]) {
                        onPlatform = 1;
                        platDeltaX = (playerX >> 16) - (objects[j][0] + (objects[j][7] >> 16));
                    }
                    break;
                default:
                    break;
            }
            // Column 7 moves by column 6 per ms and bounces at 0 and at column 4 << 16; a negative
            // range works the same way below 0.
            if (objects[j][4] > 0) {
                objects[j][7] += objects[j][6] * frameDelta;
                if (objects[j][7] >= objects[j][4] << 16) {
                    objects[j][7] = objects[j][4] << 16;
                    objects[j][6] *= -1;
                } else if (objects[j][7] <= 0) {
                    objects[j][7] = 0;
                    objects[j][6] *= -1;
                }
            } else {
                objects[j][7] += objects[j][6] * frameDelta;
                if (objects[j][7] <= objects[j][4] << 16) {
                    objects[j][7] = objects[j][4] << 16;
                    objects[j][6] *= -1;
                } else if (objects[j][7] >= 0) {
                    objects[j][7] = 0;
                    objects[j][6] *= -1;
                }
            }
            // Carry the player along with the moving platform
            if (onPlatform != 0) {
                switch (objects[j][3]) {
                    case 1:
                        // Vertical movers set the feet to the new top; horizontal movers keep the
                        // player at the same distance, platDeltaX, from the left end.
                        playerY = (objects[j][1] << 16) + objects[j][7];
                        break;
                    case 2:
                        // Parsed as (x + offset + platDeltaX) << 16.
                        playerX = objects[j][0] + (objects[j][7] >> 16) + platDeltaX << 16;
                        break;
                    default:
                        break;
                }
                onPlatform = 0;
            }
        }
    }

    // A knocked-out enemy may drop a heart that restores lives
    private void spawnDust(int idx) {
        // The drop depends on lives and frameDelta: it happens when lives < frameDelta % 7, so
        // with 5 lives only a remainder of 6 drops. The item restores all lives when frameDelta %
        // 8 - 3 - lives > 0. With lives 2 and frameDelta 68: 5 > 2 drops, and 4 - 3 - 2 < 0 gives
        // a single life.
        if (lives < frameDelta % 7) {
            dustIdx++;
            dustIdx %= 3;
            if (frameDelta % 8 - 3 - lives > 0) {
                dustEffects[dustIdx][4] = 1;
                dustEffects[dustIdx][0] = enemies[idx][8] - 7;
                dustEffects[dustIdx][1] = enemies[idx][9] - 17;
            } else {
                dustEffects[dustIdx][4] = 0;
                dustEffects[dustIdx][0] = enemies[idx][8] - 4;
                dustEffects[dustIdx][1] = enemies[idx][9] - 17 + 3;
            }
            // Dropped items last 12000 ms.
            dustEffects[dustIdx][2] = 12000;
            dustEffects[dustIdx][3] = 0;
        }
    }

    /**
     * Returns the live, untrapped platform whose cell holds the point 8 px ahead of the enemy's
     * feet in its walking direction, or -1; walkers use it to turn before player platforms.
     */
    private int findPlatformBelow(int idx) {
        int slot = -1;
        int checkX;
        if (enemies[idx][3] == 2) {
            checkX = 8;
        } else {
            checkX = -8;
        }
        for (int j = 0; j < 3; j++) {
            if (platforms[j][3] > 0 && platforms[j][5] == -1 && (enemies[idx][12] >> 16) + checkX >= platforms[j][0]
                    && (enemies[idx][12] >> 16) + checkX <= platforms[j][0] + 20 && enemies[idx][13] >> 16 > platforms[j][1]
                    && enemies[idx][13] >> 16 <= platforms[j][1] + 20) {
                slot = j;
                break;
            }
        }
        return slot;
    }

    /**
     * Returns a live, untrapped platform overlapping the enemy's 16 x 17 box adjusted by padding,
     * or -1; it also sets scratchX and scratchY.
     */
    private int findPlatformNear(int idx, int padding) {
        int slot = -1;
        scratchX = (enemies[idx][12] >> 16) - 8;
        scratchY = (enemies[idx][13] >> 16) - 17;
        for (int j = 0; j < 3; j++) {
            if (platforms[j][3] > 0 && platforms[j][5] == -1 && scratchX - padding * 2 + 16 >= platforms[j][0]
                    && scratchX + padding <= platforms[j][0] + 20 && scratchY - padding * 2 + 17 >= platforms[j][1]
                    && scratchY + padding <= platforms[j][1] + 20) {
                slot = j;
                break;
            }
        }
        return slot;
    }

    /**
     * Returns the live platform whose cell holds the point 8 px ahead of shot idx in its
     * direction, or -1; trap platforms count too.
     */
    private int springHitPlatform(int idx) {
        for (int j = 0; j < 3; j++) {
            if (platforms[j][3] > 0) {
                int checkX;
                if (projectiles[idx][3] == 2) {
                    checkX = 8;
                } else {
                    checkX = -8;
                }
                if ((projectiles[idx][0] >> 16) + checkX >= platforms[j][0] && (projectiles[idx][0] >> 16) + checkX <= platforms[j][0] + 20
                        && projectiles[idx][1] >> 16 > platforms[j][1] && projectiles[idx][1] >> 16 <= platforms[j][1] + 20) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Moves one enemy according to its type using its 16.16 position, then copies the pixel
     * position into columns 8 and 9.
     */
    private void updateEnemy(int idx) {
        int baseX = 0;
        int baseY = 0;
        int baseW = 0;
        int baseH = 0;
        // Base block from column 11: a solid index, or an object index plus 1024 whose height
        // comes from column 4.
        if (enemies[idx][11] != -1) {
            if (enemies[idx][11] < 1024) {
                baseX = solids[enemies[idx][11]][0];
                baseY = solids[enemies[idx][11]][1];
                baseW = solids[enemies[idx][11]][2];
                baseH = 20;
            } else {
                baseX = objects[enemies[idx][11] - 1024][0];
                baseY = objects[enemies[idx][11] - 1024][1];
                baseW = objects[enemies[idx][11] - 1024][2];
                baseH = objects[enemies[idx][11] - 1024][4];
            }
        }
        switch (enemies[idx][2]) {
            case 0:
            case 7: {
                // Hops in place
                if (enemies[idx][7] > -1) {
                    // Hopper: waits on the ground with column 7 counting ms; past 1000 it jumps
                    // with speed 14000 and column 7 becomes -1.
                    if (enemies[idx][7] > 1000) {
                        enemies[idx][7] = -1;
                        enemies[idx][14] = 14000;
                        break;
                    }
                    enemies[idx][7] += frameDelta;
                    break;
                }
                // In the air, gravity of 26 per ms applies until it reaches its start line (column
                // 15), where the wait begins again.
                enemies[idx][14] -= 26 * frameDelta;
                enemies[idx][13] -= enemies[idx][14] * frameDelta;
                enemies[idx][10] += 524 * frameDelta;
                if (enemies[idx][13] >= enemies[idx][15] << 16) {
                    enemies[idx][13] = enemies[idx][15] << 16;
                    enemies[idx][7] = 0;
                }
                // Touching a player platform traps it at once: it stops being alive and the
                // platform becomes a trap with 1.75 units of life.
                int nearPlatform = findPlatformNear(idx, 4);
                if (nearPlatform != -1) {
                    enemies[idx][6] &= ~1;
                    platforms[nearPlatform][4] = 3;
                    platforms[nearPlatform][3] = 114688;
                    platforms[nearPlatform][5] = idx;
                }
                break;
            }
            case 1:
            case 2:
            case 6:
                // Walks back and forth between its bounds
                if (enemies[idx][11] != -1) {
                    // Walkers move 1310 per ms, about 1.3 px per 66 ms frame, only when attached;
                    // they turn 8 px inside their bounds or before a player platform, stopping 8
                    // px from its edge.
                    enemies[idx][10] += 524 * frameDelta;
                    if (enemies[idx][3] == 2) {
                        enemies[idx][12] += 1310 * frameDelta;
                        int platformBelow = findPlatformBelow(idx);
                        if (platformBelow != -1) {
                            // Parsed as (platformX - 8) << 16.
                            enemies[idx][12] = -8 + platforms[platformBelow][0] << 16;
                            enemies[idx][3] = 1;
                            break;
                        }
                        if (enemies[idx][12] >> 16 >= enemies[idx][5] - 8) {
                            enemies[idx][12] = enemies[idx][5] - 8 << 16;
                            enemies[idx][3] = 1;
                        }
                        break;
                    }
                    enemies[idx][12] -= 1310 * frameDelta;
                    int platformBelow = findPlatformBelow(idx);
                    if (platformBelow != -1) {
                        enemies[idx][12] = 8 + (platforms[platformBelow][0] + 20) << 16;
                        enemies[idx][3] = 2;
                        break;
                    }
                    if (enemies[idx][12] >> 16 <= enemies[idx][4] + 8) {
                        enemies[idx][12] = enemies[idx][4] + 8 << 16;
                        enemies[idx][3] = 2;
                    }
                }
                break;
            case 3: {
                // Runs back and forth at double speed
                enemies[idx][10] += 524 * frameDelta;
                // Runners move at 2620 per ms and need no base block.
                if (enemies[idx][3] == 2) {
                    enemies[idx][12] += 2620 * frameDelta;
                    int platformBelow = findPlatformBelow(idx);
                    if (platformBelow != -1) {
                        enemies[idx][12] = -8 + platforms[platformBelow][0] << 16;
                        enemies[idx][3] = 1;
                        break;
                    }
                    if (enemies[idx][12] >> 16 >= enemies[idx][5] - 8) {
                        enemies[idx][12] = enemies[idx][5] - 8 << 16;
                        enemies[idx][3] = 1;
                    }
                    break;
                }
                enemies[idx][12] -= 2620 * frameDelta;
                int platformBelow = findPlatformBelow(idx);
                if (platformBelow != -1) {
                    enemies[idx][12] = 8 + (platforms[platformBelow][0] + 20) << 16;
                    enemies[idx][3] = 2;
                    break;
                }
                if (enemies[idx][12] >> 16 <= enemies[idx][4] + 8) {
                    enemies[idx][12] = enemies[idx][4] + 8 << 16;
                    enemies[idx][3] = 2;
                }
                break;
            }
            case 4:
                // Crawls around the edges of its block
                if (enemies[idx][11] != -1) {
                    // Crawler goes round its block: direction 2 right, 1 left, 4 down, 8 up. At a
                    // left or right end it goes down if on the top, otherwise up; on reaching the
                    // top or the bottom line (bottom + 17) it goes left if right of the block's x,
                    // otherwise right.
                    enemies[idx][10] += 524 * frameDelta;
                    // Trapped by a platform within 3 px, as for the hopper.
                    int nearPlatform = findPlatformNear(idx, 3);
                    if (nearPlatform != -1) {
                        enemies[idx][6] &= ~1;
                        platforms[nearPlatform][4] = 3;
                        platforms[nearPlatform][3] = 114688;
                        platforms[nearPlatform][5] = idx;
                    }
                    if (enemies[idx][3] == 2) {
                        enemies[idx][12] += 1310 * frameDelta;
                        if (enemies[idx][12] >> 16 >= baseX + baseW + 8) {
                            enemies[idx][12] = baseX + baseW + 8 << 16;
                            if (enemies[idx][9] == baseY) {
                                enemies[idx][3] = 4;
                                break;
                            }
                            enemies[idx][3] = 8;
                        }
                        break;
                    }
                    if (enemies[idx][3] == 1) {
                        enemies[idx][12] -= 1310 * frameDelta;
                        if (enemies[idx][12] >> 16 <= baseX - 8) {
                            enemies[idx][12] = baseX - 8 << 16;
                            if (enemies[idx][9] == baseY) {
                                enemies[idx][3] = 4;
                                break;
                            }
                            enemies[idx][3] = 8;
                        }
                        break;
                    }
                    if (enemies[idx][3] == 4) {
                        enemies[idx][13] += 1310 * frameDelta;
                        if (enemies[idx][13] >> 16 >= baseY + baseH + 17) {
                            enemies[idx][13] = baseY + baseH + 17 << 16;
                            if (enemies[idx][8] > baseX) {
                                enemies[idx][3] = 1;
                                break;
                            }
                            enemies[idx][3] = 2;
                        }
                        break;
                    }
                    enemies[idx][13] -= 1310 * frameDelta;
                    if (enemies[idx][13] >> 16 <= baseY) {
                        enemies[idx][13] = baseY << 16;
                        if (enemies[idx][8] > baseX) {
                            enemies[idx][3] = 1;
                            break;
                        }
                        enemies[idx][3] = 2;
                    }
                }
                break;
            case 5:
                // Shoots at the player when on the same height and facing him
                if (projectiles[enemies[idx][11]][2] == 1) {
                    // Shooter: while its shot flies, the shot moves 1310 per ms and ends 16 px
                    // past the view or at a platform; the firing pose runs fast up to frame 2,
                    // slower up to 3, then back to 0.
                    if (enemies[idx][10] != 0) {
                        if (enemies[idx][10] >= 196608) {
                            enemies[idx][10] = 0;
                        } else if (enemies[idx][10] >= 131072) {
                            enemies[idx][10] += 131 * frameDelta;
                        } else {
                            enemies[idx][10] += 524 * frameDelta;
                        }
                    }
                    projectiles[enemies[idx][11]][4] += 524 * frameDelta;
                    if (enemies[idx][3] == 2) {
                        projectiles[enemies[idx][11]][0] += 1310 * frameDelta;
                        if (projectiles[enemies[idx][11]][0] >> 16 > cameraX + 120 + 16) {
                            projectiles[enemies[idx][11]][2] = 0;
                        }
                    } else {
                        projectiles[enemies[idx][11]][0] -= 1310 * frameDelta;
                        if (projectiles[enemies[idx][11]][0] >> 16 < cameraX - 16) {
                            projectiles[enemies[idx][11]][2] = 0;
                        }
                    }
                    if (projectiles[enemies[idx][11]][2] == 1 && springHitPlatform(enemies[idx][11]) != -1) {
                        projectiles[enemies[idx][11]][2] = 0;
                        enemies[idx][10] = 0;
                    }
                    break;
                }
                // Fires when the player's feet are within 17 px vertically and on the side it
                // faces; the shot starts 8 px out on that side, on the enemy's foot line.
                if (Math.abs(enemies[idx][9] - (playerY >> 16)) < 17
                        && (enemies[idx][3] == 1 && playerX >> 16 < enemies[idx][8] || enemies[idx][3] == 2 && playerX >> 16 > enemies[idx][8])) {
                    enemies[idx][10] = 65536;
                    projectiles[enemies[idx][11]][1] = enemies[idx][9] << 16;
                    projectiles[enemies[idx][11]][2] = 1;
                    projectiles[enemies[idx][11]][3] = enemies[idx][3];
                    projectiles[enemies[idx][11]][4] = 0;
                    if (enemies[idx][3] == 2) {
                        projectiles[enemies[idx][11]][0] = enemies[idx][8] + 8 << 16;
                        break;
                    }
                    projectiles[enemies[idx][11]][0] = enemies[idx][8] - 8 << 16;
                }
                break;
            default:
                break;
        }
        // The pixel position follows the 16.16 one for drawing and collisions.
        enemies[idx][8] = enemies[idx][12] >> 16;
        enemies[idx][9] = enemies[idx][13] >> 16;
    }

    /**
     * Knocked-out enemies fall with gravity and drift in their direction until below the view,
     * then stop being alive. Other alive, untrapped enemies update only while their start height
     * is within 160 px of the view's middle.
     */
    private void updateEnemies() {
        for (int j = 0; j < enemies.length; j++) {
            if ((enemies[j][6] & 8) != 0) {
                enemies[j][14] -= 26 * frameDelta;
                enemies[j][13] -= enemies[j][14] * frameDelta;
                if (enemies[j][3] == 1) {
                    enemies[j][12] -= 1310 * frameDelta;
                } else {
                    enemies[j][12] += 1310 * frameDelta;
                }
                enemies[j][8] = enemies[j][12] >> 16;
                enemies[j][9] = enemies[j][13] >> 16;
                if (enemies[j][9] > cameraY + 160) {
                    enemies[j][6] &= ~1;
                }
            } else if ((enemies[j][6] & 1) != 0 && (enemies[j][6] & 4) == 0 && Math.abs(enemies[j][1] - (cameraY + 80)) <= 160) {
                updateEnemy(j);
            }
        }
    }

    /**
     * Runs the state handler, then immunity, friction, gravity and movement with its limits, and
     * finally tracks the screen tile.
     */
    private void updatePlayer() {
        switch (state) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateRun();
                break;
            case 2:
                updateTurn();
                break;
            case 3:
                updateJumpArc();
                break;
            case 4:
                updateFall();
                break;
            case 6:
                // While a platform is being created the player stays put: nothing below runs.
                spawnPlatform();
                return;
            case 7:
                updateHurt();
                break;
            case 8:
                updateSlide();
                break;
            case 9:
                updateLevelEnd();
                break;
            default:
                break;
        }
        if (invulnTimer > 0) {
            invulnTimer -= frameDelta;
        }
        if (powerActive && invulnTimer <= 0) {
            powerActive = false;
        }
        if (velX != 0) {
            // Friction is 11 per ms, 726 in a 66 ms frame; in the air it is 57344 / 65536 = 0.875
            // of that, 635.
            int friction = 11 * frameDelta;
            if (state == 2 || state == 3 || state == 4) {
                friction = (int) (friction * 57344L >> 16);
            }
            // Friction works against the facing direction and stops at 0; speed is capped at 6553,
            // about 0.1 px per ms.
            if (facing == 1) {
                velX += friction;
                if (velX > 0) {
                    velX = 0;
                }
                if (velX < -6553) {
                    velX = -6553;
                }
            } else {
                velX -= friction;
                if (velX < 0) {
                    velX = 0;
                }
                if (velX > 6553) {
                    velX = 6553;
                }
            }
        }
        // Gravity applies only in the air and hurt states; elsewhere velY is 0. Jumping uses half
        // gravity. Limits are 13107 upward and -6553 downward.
        if (gravityOn == 1) {
            if (state != 4 && state != 2 && state != 3 && state != 7) {
                velY = 0;
            } else {
                if (state == 2) {
                    velY -= 26 * frameDelta / 2;
                } else {
                    velY -= 26 * frameDelta;
                }
                if (velY > 13107) {
                    velY = 13107;
                } else if (velY < -6553) {
                    velY = -6553;
                }
            }
        } else {
            gravityOn = 1;
        }
        prevX = playerX;
        prevY = playerY;
        playerX += velX * frameDelta;
        playerY -= velY * frameDelta;
        // Never move more than 20 pixels per frame
        if (playerX - prevX >> 16 > 20) {
            // Moves are capped at 20 px per axis per frame (1310720 = 20 << 16), so tile tracking
            // below needs only one neighbour step per axis.
            playerX = prevX + 1310720;
        }
        if (playerX - prevX >> 16 < -20) {
            playerX = prevX - 1310720;
        }
        if (playerY - prevY >> 16 > 20) {
            playerY = prevY + 1310720;
        }
        if (playerY - prevY >> 16 < -20) {
            playerY = prevY - 1310720;
        }
        // x stays 8 px inside the level (524288 = 8 << 16).
        if (playerX >> 16 < 8) {
            playerX = 524288;
        } else if (playerX >> 16 > levelWidth - 8) {
            playerX = levelWidth - 8 << 16;
        }
        // The feet stay at least 17 px down (1114112 = 17 << 16), keeping the head on the level;
        // 17 px below the level bottom the player loses all lives.
        if (playerY >> 16 < 17) {
            prevY = playerY;
            playerY = 1114112;
            velY = 0;
        } else if (playerY >> 16 > levelHeight + 17) {
            lives = 0;
        }

        // Track which screen tile the player is in
        if (playerX >> 16 < tileNeighbors[currentTile][4] * 10) {
            // One neighbour step per axis: left or right first, then up or down from the new tile.
            currentTile = tileNeighbors[currentTile][3];
        } else if (playerX >> 16 >= tileNeighbors[currentTile][5] * 10) {
            currentTile = tileNeighbors[currentTile][1];
        }
        if (playerY >> 16 < tileNeighbors[currentTile][6] * 10) {
            currentTile = tileNeighbors[currentTile][0];
        } else if (playerY >> 16 >= tileNeighbors[currentTile][7] * 10) {
            currentTile = tileNeighbors[currentTile][2];
        }
    }

    // Moves the carried platform or barrel along with the throwing animation
    private void updateThrow() {
        // The carried item sits 10 px left of and 38 px above the foot point (655360 and 2490368).
        // During the pickup animation (animStart 13) it is shifted towards the facing side by
        // throwDx and down by throwDy, 15 px at step 0 and 5 px at step 2, so it rises over the
        // head.
        if (throwing > 0) {
            shotX = playerX - 655360;
            shotY = playerY - 2490368;
            if (animStart == 13) {
                throwStep = animFrame >> 16;
                if (throwStep <= animLength) {
                    if (facing == 1) {
                        shotX -= throwDx[throwStep] << 16;
                    } else {
                        shotX += throwDx[throwStep] << 16;
                    }
                    shotY += throwDy[throwStep] << 16;
                } else if (state != 4 && state != 3) {
                    animFrame = 0;
                    animLength = 4;
                    animStart = 6;
                } else {
                    animFrame = 0;
                    animLength = 1;
                    animStart = 0;
                }
            }
        }
    }

    /**
     * Resolves the player against player platforms, then against solids in the current tile, and
     * returns 1 when standing on something. Flags are checkHit minus 32, so 10 is landing with a
     * left-side hit and 18 landing with a right-side hit.
     */
    private int handleSolidCollide() {
        int onGround = 0;
        int neighbor = -1;

        for (int j = 0; j < 3; j++) {
            if (platforms[j][3] > 0) {
                // Platforms: the feet snap to the top on standing or landing; a head bump puts the
                // feet 38 px below the top, so the box sits 1 px under the bottom.
                switch (checkHit(platforms[j][0], platforms[j][1], 20, 20, false) - 32) {
                    case 1:
                    case 2:
                    case 10:
                    case 18:
                        prevY = playerY;
                        playerY = platforms[j][1] << 16;
                        if (state == 2 || state == 3 || state == 4) {
                            updateIdle();
                        }
                        onGround = 1;
                        break;
                    case 4:
                    case 12:
                    case 20:
                        prevY = playerY;
                        playerY = platforms[j][1] + 20 + 17 + 1 << 16;
                        velY = 0;
                        break;
                    case 8:
                        // Pick up the platform from its left side
                        if (Math.abs(platforms[j][1] + 20 - (playerY >> 16)) <= 10 && throwing < 1 && throwActive < 1 && platforms[spawnIdx][5] == -1) {
                            // Walking into a platform's side with the feet within 10 px of its
                            // bottom, nothing carried or flying, and the last created platform not
                            // a trap, picks it up: it vanishes and is carried from 8 px right of
                            // the foot point and 20 px up.
                            platforms[j][3] = 0;
                            platforms[j][4] = 0;
                            throwing = 1;
                            throwType = 0;
                            animFrame = 0;
                            animLength = 2;
                            animStart = 13;
                            shotX = playerX + 524288;
                            shotY = playerY - 1310720;
                        }
                        break;
                    case 16:
                        // Pick up the platform from its right side
                        if (Math.abs(platforms[j][1] + 20 - (playerY >> 16)) <= 10 && throwing < 1 && throwActive < 1 && platforms[spawnIdx][5] == -1) {
                            // Same pickup from the other side, starting 28 px left of the foot
                            // point.
                            platforms[j][3] = 0;
                            platforms[j][4] = 0;
                            throwing = 1;
                            throwType = 0;
                            animFrame = 0;
                            animLength = 2;
                            animStart = 13;
                            shotX = playerX - 1835008;
                            shotY = playerY - 1310720;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Collects solids in the current tile that give any flag; plain overlap (32) is left out.
        collideCount = 0;
        highIndex = 0;
        for (int j = 0; j < solids.length; j++) {
            if ((solids[j][3] & 1 << currentTile) != 0) {
                objCollide = checkHit(solids[j][0], solids[j][1], solids[j][2], 20, false);
                if (objCollide != -1 && objCollide != 32) {
                    objCollide -= 32;
                    collideBuf[collideCount][1] = j;
                    collideBuf[collideCount][0] = objCollide;
                    if (objCollide == 8 || objCollide == 16) {
                        highIndex = collideCount;
                    }
                    collideCount++;
                }
            }
        }
        // Resolve side hits first, then re-test the remaining solids in turn
        int i = collideCount == 0 ? -1 : highIndex;
        // Resolution starts at the last pure side hit, or at entry 0 if there is none; afterwards
        // every other entry is re-tested in turn against the moved player until the loop returns
        // to the start. With [landing on A, side of B], highIndex 1: B pushes out first, then A is
        // re-tested and resolved if still hit.
        while (i > -1) {
            loopActive = true;
            hitObjIndex = collideBuf[i][1];
            switch (collideBuf[i][0]) {
                case 1:
                case 2:
                    prevY = playerY;
                    playerY = solids[hitObjIndex][1] << 16;
                    if (state == 2 || state == 3 || state == 4) {
                        updateIdle();
                    }
                    onGround = 1;
                    break;
                case 4:
                    prevY = playerY;
                    playerY = solids[hitObjIndex][1] + 20 + 17 + 1 << 16;
                    velY = 0;
                    break;
                // Hit on the block's left side: the foot point stops 8 px left of it.
                case 8:
                    prevX = playerX;
                    playerX = solids[hitObjIndex][0] - 8 << 16;
                    velX = 0;
                    break;
                case 10:
                case 18: {
                    int savedPrevY = prevY;
                    int savedY = playerY;
                    prevY = playerY;
                    playerY = solids[hitObjIndex][1] << 16;
                    int otherHit = 0;
                    for (int k = 0; k < solids.length; k++) {
                        if (k != hitObjIndex && (solids[k][3] & 1 << currentTile) != 0
                                && -1 != checkHit(solids[k][0], solids[k][1], solids[k][2], 20, false)) {
                            neighbor = k;
                            otherHit = 1;
                        }
                    }
                    if (otherHit != 0) {
                        prevY = savedPrevY;
                        playerY = savedY;
                        if (collideBuf[i][0] == 18) {
                            prevX = playerX;
                            playerX = solids[neighbor][0] + solids[neighbor][2] + 8 + 1 << 16;
                            velX = 0;
                        } else {
                            prevX = playerX;
                            playerX = solids[neighbor][0] - 8 << 16;
                            velX = 0;
                        }
                        if (-1 != checkHit(solids[hitObjIndex][0], solids[hitObjIndex][1], solids[hitObjIndex][2], 20, false)) {
                            prevY = playerY;
                            playerY = solids[hitObjIndex][1] << 16;
                            if (state == 2 || state == 3 || state == 4) {
                                updateIdle();
                            }
                            onGround = 1;
                        }
                        break;
                    }
                    prevY = playerY;
                    playerY = solids[hitObjIndex][1] << 16;
                    if (state == 2 || state == 3 || state == 4) {
                        updateIdle();
                    }
                    onGround = 1;
                    break;
                }
                case 12:
                case 20: {
                    int savedPrevY = prevY;
                    int savedY = playerY;
                    prevY = playerY;
                    playerY = solids[hitObjIndex][1] + 20 + 17 + 1 << 16;
                    int otherHit = 0;
                    for (int k = 0; k < solids.length; k++) {
                        if (k != hitObjIndex && (solids[k][3] & 1 << currentTile) != 0
                                && -1 != checkHit(solids[k][0], solids[k][1], solids[k][2], 20, false)) {
                            neighbor = k;
                            otherHit = 1;
                        }
                    }
                    if (otherHit != 0) {
                        prevY = savedPrevY;
                        playerY = savedY;
                        if (collideBuf[i][0] == 20) {
                            prevX = playerX;
                            playerX = solids[neighbor][0] + solids[neighbor][2] + 8 + 1 << 16;
                            velX = 0;
                        } else {
                            prevX = playerX;
                            playerX = solids[neighbor][0] - 8 << 16;
                            velX = 0;
                        }
                        if (-1 != checkHit(solids[hitObjIndex][0], solids[hitObjIndex][1], solids[hitObjIndex][2], 20, false)) {
                            prevY = playerY;
                            playerY = solids[hitObjIndex][1] + 20 + 17 + 1 << 16;
                            velY = 0;
                        }
                        break;
                    }
                    prevY = playerY;
                    playerY = solids[hitObjIndex][1] + 20 + 17 + 1 << 16;
                    velY = 0;
                    break;
                }
                case 16:
                    prevX = playerX;
                    playerX = solids[hitObjIndex][0] + solids[hitObjIndex][2] + 8 + 1 << 16;
                    velX = 0;
                    break;
                default:
                    break;
            }
            i++;
            while (loopActive) {
                if (i > collideCount - 1) {
                    i = 0;
                }
                if (i == highIndex) {
                    i = -1;
                    loopActive = false;
                    continue;
                }
                collideBuf[i][0] = checkHit(solids[collideBuf[i][1]][0], solids[collideBuf[i][1]][1], solids[collideBuf[i][1]][2], 20, false);
                if (collideBuf[i][0] != -1 && collideBuf[i][0] != 32) {
                    collideBuf[i][0] -= 32;
                    loopActive = false;
                    continue;
                }
                i++;
            }
        }
        return onGround;
    }

    private int handleObjectCollide() {
        int onGround = 0;

        for (int j = 0; j < objects.length; j++) {
            switch (objects[j][3]) {
                case 1:
                    switch (checkHit(objects[j][0], objects[j][1] + (objects[j][7] >> 16), objects[j][2], 20, false) - 32) {
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            playerY = (objects[j][1] << 16) + objects[j][7];
                            prevY = playerY;
                            if (state == 2 || state == 3 || state == 4) {
                                updateIdle();
                            }
                            onGround = 1;
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    switch (checkHit(objects[j][0] + (objects[j][7] >> 16), objects[j][1], objects[j][2], 20, false) - 32) {
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            playerY = objects[j][1] << 16;
                            prevY = playerY;
                            if (state == 2 || state == 3 || state == 4) {
                                updateIdle();
                            }
                            onGround = 1;
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    if ((objects[j][8] & 1 << currentTile) != 0) {
                        switch (checkHit(objects[j][0], objects[j][1], objects[j][2], objects[j][4], false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                prevY = playerY;
                                playerY = objects[j][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    updateIdle();
                                }
                                onGround = 1;
                                break;
                            case 4:
                            case 12:
                            case 20: {
                                // Bumping the block from below knocks out the nearest enemy standing on it
                                scratchX = playerX >> 16;
                                hoverIdx = j;
                                anchorX = scratchX - scratchX % 20;
                                swingTimer = 0;
                                prevY = playerY;
                                playerY = objects[j][1] + objects[j][4] + 17 + 1 << 16;
                                velY = 0;
                                int bestDist = 65535;
                                int bestI = -1;
                                for (int k = 0; k < enemies.length; k++) {
                                    if ((enemies[k][6] & 1) != 0 && enemies[k][9] == objects[j][1]) {
                                        int dist = Math.abs(enemies[k][8] - scratchX);
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestI = k;
                                        }
                                    }
                                }
                                if (bestI >= 0 && bestDist < 20 && enemies[bestI][2] != 3) {
                                    if (enemies[bestI][2] == 5) {
                                        projectiles[enemies[bestI][11]][2] = 0;
                                    }
                                    spawnDust(bestI);
                                    enemies[bestI][6] |= 8;
                                    enemies[bestI][14] = 9984;
                                }
                                break;
                            }
                            case 8:
                                prevX = playerX;
                                playerX = objects[j][0] - 8 << 16;
                                velX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = objects[j][0] + objects[j][2] + 8 + 1 << 16;
                                velX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 5:
                case 6:
                    if (objects[j][6] == 0) {
                        switch (checkHit(objects[j][0], objects[j][1], 20, 20, false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                prevY = playerY;
                                playerY = objects[j][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    updateIdle();
                                }
                                onGround = 1;
                                break;
                            case 4:
                            case 12:
                            case 20:
                                prevY = playerY;
                                playerY = objects[j][1] + 20 + 17 + 1 << 16;
                                velY = 0;
                                break;
                            case 8:
                                prevX = playerX;
                                playerX = objects[j][0] - 8 << 16;
                                // Barrels are picked up when walked into
                                if (objects[j][3] == 5 && throwing < 1 && throwActive < 1) {
                                    throwing = 1;
                                    throwType = 1;
                                    animFrame = 0;
                                    animLength = 2;
                                    animStart = 13;
                                    shotX = playerX + 524288;
                                    shotY = playerY - 1310720;
                                    objects[j][6] = 1;
                                    break;
                                }
                                velX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = objects[j][0] + 20 + 8 + 1 << 16;
                                if (objects[j][3] == 5 && throwing < 1 && throwActive < 1) {
                                    throwing = 1;
                                    throwType = 1;
                                    animFrame = 0;
                                    animLength = 2;
                                    animStart = 13;
                                    shotX = playerX - 1835008;
                                    shotY = playerY - 1310720;
                                    objects[j][6] = 1;
                                    break;
                                }
                                velX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 7:
                    if ((objects[j][8] & 1 << currentTile) != 0) {
                        switch (checkHit(objects[j][0], objects[j][1], 20, 20, false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                prevY = playerY;
                                playerY = objects[j][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    updateIdle();
                                }
                                onGround = 1;
                                break;
                            case 4:
                            case 12:
                            case 20:
                                // Hitting the switch opens every gate with the same id
                                scratchX = playerX >> 16;
                                prevY = playerY;
                                playerY = objects[j][1] + 20 + 17 + 1 << 16;
                                velY = 0;
                                if (objects[j][7] == 0) {
                                    objects[j][7] = 1;
                                    for (int k = 0; k < objects.length; k++) {
                                        if (objects[k][3] == 6 && objects[k][4] == objects[j][4]) {
                                            objects[k][7] = 65536;
                                            objects[k][6] = 1;
                                        }
                                    }
                                }
                                break;
                            case 8:
                                prevX = playerX;
                                playerX = objects[j][0] - 8 << 16;
                                velX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = objects[j][0] + objects[j][2] + 8 + 1 << 16;
                                velX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return onGround;
    }

    private int handleItemPickup() {

        for (int j = 0; j < triggers.length; j++) {
            if (checkHit(triggers[j][0], triggers[j][1] + 1, triggers[j][2], triggers[j][3], false) != -1) {
                switch (triggers[j][4]) {
                    case 1:
                        if (invulnTimer <= 0) {
                            flashPending = true;
                            hitPending = true;
                            lives--;
                            invulnTimer = 3000;
                            updateHurt();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    private void handleCollectibles() {
        for (int j = 0; j < coins.length; j++) {
            if ((coins[j][3] & 1) != 0 && checkHit(coins[j][0] - 8, coins[j][1] - 8, 16, 16, true) != -1) {
                coins[j][3] &= ~1;
                if (coins[j][2] == 6) {
                    invulnTimer = 12000;
                    powerActive = true;
                } else if (coins[j][2] == 5) {
                    timeLeft += 5;
                } else {
                    fruitCount++;
                }
            }
        }
        if (lives < 5) {
            for (int j = 0; j < 3; j++) {
                if (dustEffects[j][2] > 0) {
                    if (dustEffects[j][4] == 1) {
                        if (checkHit(dustEffects[j][0], dustEffects[j][1], 14, 16, true) != -1) {
                            lives = 5;
                            dustEffects[j][2] = 0;
                        }
                    } else if (checkHit(dustEffects[j][0], dustEffects[j][1], 8, 10, true) != -1) {
                        lives++;
                        dustEffects[j][2] = 0;
                    }
                }
            }
        }
    }

    private void handleEnemyCollide() {
        if (springCount > 0 && invulnTimer <= 0) {
            for (int j = 0; j < projectiles.length; j++) {
                if (projectiles[j][2] == 1 && checkHit((projectiles[j][0] >> 16) - 8, (projectiles[j][1] >> 16) - 17, 16, 17, true) != -1) {
                    projectiles[j][2] = 0;
                    flashPending = true;
                    hitPending = true;
                    lives--;
                    invulnTimer = 3000;
                    if (playerX >> 16 > projectiles[j][0] >> 16) {
                        facing = 1;
                    } else {
                        facing = 2;
                    }
                    updateHurt();
                    // The fresh damage-free window covers the other shots too.
                    break;
                }
            }
        }
        for (int j = 0; j < enemies.length; j++) {
            if ((enemies[j][6] & 1) != 0 && (enemies[j][6] & 4) == 0 && (enemies[j][6] & 8) == 0) {
                int hitType = checkHit(enemies[j][8] - 8, enemies[j][9] - 17, 16, 17, false);
                if (hitType != -1) {
                    hitType -= 32;
                    switch (hitType) {
                        case 0:
                        case 4:
                        case 8:
                        case 12:
                        case 16:
                        case 20:
                            if (invulnTimer > 0 && powerActive || (hitType == 12 || hitType == 20 || hitType == 4) && enemies[j][2] == 3) {
                                if (enemies[j][2] == 5) {
                                    projectiles[enemies[j][11]][2] = 0;
                                }
                                spawnDust(j);
                                enemies[j][6] |= 8;
                                if (invulnTimer <= 0) {
                                    enemies[j][14] = 9984;
                                } else {
                                    enemies[j][14] = 6656;
                                }
                                if (hitType == 4) {
                                    effectPos[0] = enemies[j][8] - 8 - 4;
                                    effectPos[1] = enemies[j][9] - 8 - 4;
                                } else if (hitType == 8) {
                                    effectPos[0] = enemies[j][8] - 16 - 4;
                                    effectPos[1] = enemies[j][9] - 17 - 4;
                                } else if (hitType == 16) {
                                    effectPos[0] = enemies[j][8] - 4;
                                    effectPos[1] = enemies[j][9] - 17 - 4;
                                } else {
                                    effectPos[0] = enemies[j][8] - 8 - 4;
                                    effectPos[1] = enemies[j][9] - 17 - 4;
                                }
                                effectPos[2] = 0;
                                break;
                            }
                            if (invulnTimer <= 0) {
                                if (enemies[j][2] != 1) {
                                    flashPending = true;
                                    hitPending = true;
                                    lives--;
                                    invulnTimer = 3000;
                                }
                                if (playerX >> 16 > enemies[j][8]) {
                                    facing = 1;
                                } else {
                                    facing = 2;
                                }
                                updateHurt();
                            }
                            break;
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            if (invulnTimer <= 0) {
                                if (enemies[j][2] != 1 && enemies[j][2] != 3 && enemies[j][2] != 6) {
                                    flashPending = true;
                                    hitPending = true;
                                    lives--;
                                    invulnTimer = 3000;
                                    if (playerX >> 16 > enemies[j][8]) {
                                        facing = 1;
                                    } else {
                                        facing = 2;
                                    }
                                    updateHurt();
                                    break;
                                }
                                // Stomped: bounce off the enemy
                                prevY = playerY;
                                velY = 6552;
                                state = 3;
                                animLength = 4;
                                animStart = 1;
                                animFrame = 0;
                                effectPos[0] = enemies[j][8] - 8 - 4;
                                effectPos[1] = enemies[j][9] - 25 - 4;
                                effectPos[2] = 0;
                                spawnDust(j);
                                enemies[j][6] |= 8;
                                enemies[j][14] = 6656;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void findTrigger() {
        hasTrigger = false;
        hasWarp = false;
        triggerId = 0;
        for (int j = 0; j < triggers.length; j++) {
            if ((triggers[j][4] & 8) != 0) {
                hasWarp = true;
            }
            if (((triggers[j][4] & 4) != 0 || hasWarp || (triggers[j][4] & 0x10) != 0)
                    && checkHit(triggers[j][0], triggers[j][1], triggers[j][2], triggers[j][3], true) != -1) {
                hasTrigger = true;
                triggerId = (byte) triggers[j][5];
                triggerType = (byte) triggers[j][4];
                break;
            }
        }
    }

    private void handleFireKey() {
        if (throwing > 0) {
            throwing = 0;
            throwActive = 1;
            shotFrame = -1;
            shotVelY = 1664;
            shotX = playerX - 655360;
            shotY = playerY - 2490368;
            shotDir = facing;
        } else if (state != 9 && state != 8) {
            findTrigger();
            if (hasTrigger && triggerType != 16 && (triggerId != 5 || triggerId == 5 && bonusUnlocked)) {
                animFrame = 0;
                state = 9;
                velX = 0;
                velY = 0;
            }
        }
    }

    private boolean isBlocked(int bX, int bY) {
        boolean wallHit = false;
        bX += 10;
        bY -= 10;
        for (int j = 0; j < solids.length; j++) {
            if ((solids[j][3] & 1 << currentTile) != 0 && bX > solids[j][0] && bX < solids[j][0] + solids[j][2]
                    && bY > solids[j][1] && bY < solids[j][1] + 20) {
                wallHit = true;
                break;
            }
        }
        for (int j = 0; j < objects.length; j++) {
            if ((objects[j][8] & 1 << currentTile) != 0) {
                if (objects[j][3] >= 5) {
                    if (objects[j][6] == 0 && bX > objects[j][0] && bX < objects[j][0] + objects[j][2]
                            && bY > objects[j][1] && bY < objects[j][1] + 20) {
                        return true;
                    }
                } else if (objects[j][3] == 3 && bX > objects[j][0] && bX < objects[j][0] + objects[j][2]
                        && bY > objects[j][1] && bY < objects[j][1] + objects[j][4]) {
                    return true;
                }
            }
        }
        return wallHit;
    }

}
