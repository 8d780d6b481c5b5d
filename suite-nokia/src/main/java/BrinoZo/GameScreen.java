package BrinoZo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
        extends FullCanvas
        implements Runnable {

    /**
     * Only element 0 is read in this class: startLevel copies its width and height into each
     * arrows row, and drawFrame draws it through directGraphics turned by 0, 90, 180 or 270
     * degrees to point each world-map arrow.
     */
    public Image[] rotatedImages;
    /**
     * The frameTime at which drawFrame next reverses the world-map arrows' one-pixel nudge; each
     * flip pushes it BLINK_PERIOD further on, so the arrows wobble every 250 ms.
     */
    long arrowFlipTime;
    /**
     * Either +1 or -1. arrowSignX is added to the x of arrows with direction 1 or 3 and arrowSignY
     * to the y of all others; drawFrame flips both signs together.
     */
    int arrowSignX = -1;
    int arrowSignY = -1;
    /**
     * True when the lifted platform held an enemy; the held or flying object is then drawn with
     * frame 3 of images[35] instead of frame 2. Set by liftPlatform and by the side-grab cases of
     * handleSolidCollide.
     */
    boolean carryingEnemy;
    /**
     * pickupFlipTime and pickupBobY make pickups and dropped fruit bob: every BLINK_PERIOD
     * drawFrame switches pickupBobY between -1 and 0 and adds it to their drawn y.
     */
    long pickupFlipTime;
    int pickupBobY = -1;
    public boolean paused = false;
    /**
     * Index of the sign trigger (flag 16) the player is touching, found while drawFrame draws the
     * triggers. drawFrame sets it to -1 before that loop and shows the hint box only when it ends
     * up other than -1.
     */
    public int hoverIndex = -1;
    /**
     * The sign index last shown; comparing with it lets drawFrame reset hintFirstPage only when
     * the player moves to a different sign.
     */
    public int lastHoverIndex = -1;
    // set if can load
    public boolean hasSave = false;
    // Set when a level ends, before its record is stored: the result beats the old record.
    public boolean newRecord;
    /**
     * Cleared and refilled by startLevel for each level. The indices line up with the images
     * entries this class draws, for example tileStyle and tileStyle + 1 for solids, 42 + bgIndex
     * for the background and 45 to 52 for the enemy types.
     */
    public boolean[] slotNeeded = new boolean[68];
    /**
     * Player position in 16.16 fixed point. playerX is the horizontal centre and playerY the feet:
     * the 16x17 sprite is drawn from (playerX >> 16) - 8 and (playerY >> 16) - 17, and landing
     * sets playerY to a surface's top.
     */
    public int playerX;
    public int playerY;
    /**
     * Velocities in 16.16 pixels per millisecond, multiplied by frameDelta each frame. velX is
     * positive to the right; velY is positive upward, because updatePlayer subtracts velY *
     * frameDelta from playerY.
     */
    public int velX;
    public int velY;
    // direction of travel
    public byte facing;
    /**
     * Player state stepped by updatePlayer: 0 idle, 1 running, 2 airborne after the 2 key, 3
     * moving onto a placed platform, 4 falling, 6 placing a platform, 7 knocked back, 8 the
     * level-start animation, 9 the exit animation and 10 the bounce after landing on an enemy.
     */
    public byte actionState;
    /**
     * Usually -1. When handleSolidCollide lands the player on a placed platform it stores the
     * airborne state here, and updatePlayer keeps an idle player whose nextPhase is 3 inside that
     * platform's span.
     */
    public byte nextPhase;
    /**
     * A 16.16 animation clock: drawFrame shows frame (animFrame >> 16) % animLength + animStart of
     * the player sheet. Most states add 524 per millisecond, about one frame every 125 ms, while
     * states 8 and 9 step it by whole frames per call.
     */
    public int animFrame;
    /**
     * animLength frames starting at animStart make up the current player animation; each state
     * handler sets both when it takes over.
     */
    public byte animLength;
    public byte animStart;
    // copy of playerX/playerY (16.16 fixed point)
    public int prevX;
    public int prevY;
    /**
     * Ranges from 0 to 5. It is drawn as a bar 1 + 5 * lives pixels wide, and at 0 runFrame stops
     * normal updates and runs the fall-off in updateFallOff instead.
     */
    public byte lives;
    public int pendingAction;
    /**
     * Scratch values shared by several methods: checkCollision leaves the player box's top-left
     * here, spawnPlatform builds the new platform's cell in them, and findPlatformNear and
     * handleObjectCollide overwrite them too, so their values do not last across calls.
     */
    public int scratchX;
    public int scratchY;
    /**
     * Top-left of the player's collision box at the previous position, set by checkCollision from
     * prevX and prevY; comparing it with scratchX and scratchY tells which side the player came
     * from.
     */
    public int prevFootX;
    public int footY;
    /**
     * Whole seconds. It counts down from timeLimit in normal levels and up from 0 in a time
     * attack, where nothing more is added once it reaches 999.
     */
    public int timeLeft;
    /**
     * Digit scratch for the timer display: timeOnes is the units digit and hundreds the hundreds
     * digit, capped at 10.
     */
    public int timeOnes;
    public int hundreds;
    public byte fruitCount;
    /**
     * Milliseconds of protection left, counted down in updatePlayer: 3000 after a hit and 12000
     * after a type 6 pickup. Damage from enemies, hazards and shots is taken only when it is at 0
     * or below.
     */
    public int invulnTimer;
    public boolean hitPending;
    public boolean powerActive;
    public boolean flashPending;
    /**
     * Visibility toggle for the blinking player, flipped on each drawn frame while invulnTimer
     * runs without powerActive.
     */
    public boolean blinkOn;
    /**
     * True while a finished level with score 20 is replayed after goSuper: pickups are hidden, the
     * timer counts up and the result screen compares times instead of fruit.
     */
    public boolean timeAttack;
    /**
     * An int flag: spawnPlatform sets 0 when it launches the player toward a new platform, so
     * updatePlayer skips gravity for that one frame and sets it back to 1.
     */
    public int gravityOn;
    /**
     * collideResult is checkCollision's last result; objCollide holds a solid's hit code while
     * handleSolidCollide records it.
     */
    public byte collideResult;
    public byte objCollide;
    /**
     * Rows of [hit code, solid index] filled by handleSolidCollide for the solids touching the
     * player; init allocates three rows.
     */
    public int[][] collideBuf;
    public int collideCount;
    /**
     * Row of collideBuf resolved first: the last row whose code is a pure side hit (8 or 16), else
     * row 0.
     */
    public int highIndex;
    /**
     * Keeps handleSolidCollide's search for the next still-touching solid running until one is
     * found or the ring wraps.
     */
    public boolean loopActive;
    public int hitObjIndex;
    /**
     * throwing is 1 while the player holds an object overhead, before the 5 key throws it;
     * throwType 0 means a lifted platform and 1 a breakable block.
     */
    public byte throwing;
    public byte throwType;
    /**
     * Per-frame offsets of the held object during the lift pose: frame 0 sits 12 pixels out and
     * down, frame 1 8 and frame 2 4, so the object rises to its resting spot above the head.
     */
    public short[] throwDx;
    public short[] throwDy;
    public int throwStep;
    /**
     * statueTimer, statueX and statueY run a five-frame 16x16 effect from images[4] that starts
     * after the hit flash; drawFrame steps it once per drawn frame.
     */
    public byte statueTimer;
    public int statueX;
    public int statueY;
    // level size
    public int levelWidth;
    public int levelHeight;
    // start position
    public int spawnX;
    public int spawnY;
    /**
     * Level time in seconds from levelData column 2; resetLevel swaps in column 6 for a time
     * attack, where it becomes the time to beat.
     */
    public int timeLimit;
    /**
     * Fruit needed to pass, from levelData column 5; the result screen compares fruitCount with
     * it.
     */
    public byte requiredCount;
    /**
     * Background choice from levelData column 7; drawFrame draws images[42 + bgIndex].
     */
    public byte bgIndex;
    /**
     * After startLevel, the images index of the solid tile strip: 29 for table value 0 and 27
     * otherwise. The strip at tileStyle + 1 holds the 39-pixel middle pieces.
     */
    public byte tileStyle;
    /**
     * Top-left of the 96x65 view in level pixels. setCamera places it directly; updateCamera eases
     * it toward targetCamX and targetCamY each frame.
     */
    public int cameraX;
    public int cameraY;
    public int targetCamX;
    public int targetCamY;
    /**
     * Level solids, one row each: x, y and width in pixels (all are 13 tall) and a bit mask of the
     * grid cells from which they are checked and drawn.
     */
    public int[][] solids;
    /**
     * Level objects: x, y, width, type, height (types 6 and up store a group number instead), file
     * speed times 327, runtime state, a 16.16 offset or frame, and the cell mask. Types handled
     * here: 1 and 2 moving platforms, 3 bumpable blocks, 5 breakable blocks, 6 gates, 7 switches.
     */
    public int[][] objects;
    /**
     * Fruit and bonuses: centre x, centre y, type and a flag whose bit 0 means not yet taken. Type
     * 5 adds time, type 6 gives power, and other types count as fruit and also pick the frame
     * drawn.
     */
    public int[][] pickups;
    /**
     * Enemies, 17 columns: 0-1 spawn point, 2 type, 3 direction (1 left, 2 right; type 4 also 4
     * down, 8 up), 4-5 patrol bounds, 6 flags (1 active, 4 trapped, 8 knocked off), 7 timer, 8-9
     * pixel position, 10 animation clock, 11 surface link or shot index, 12-13 16.16 position, 14
     * vertical speed, 15 saved start value, 16 drops fruit.
     */
    public int[][] enemies;
    /**
     * Level triggers: x, y, width, height, a flag word and an id. Flag bits as drawn: 1 hazard
     * strip, 4 door (its id picks a level), 8 world warp and 16 sign (its id picks the hint).
     */
    public int[][] triggers;
    /**
     * One shot per type 5 enemy, numbered by startLevel: 16.16 x and y, an active flag, the
     * direction copied from the shooter and an animation clock. Left null for levels without type
     * 5 enemies.
     */
    public int[][] projectiles;
    /**
     * World-map arrows rebuilt for each map: x, y, width, height and a direction code, where 1 to
     * 3 turn the image 90, 180 or 270 degrees.
     */
    public int[][] arrows;
    /**
     * Best result per absolute level, -1 for none: the fruit count for normal levels and 1 for a
     * completed bonus level. A score of 20 with goSuper turns the level into a time attack.
     */
    public byte[] fruitsGathered;
    /**
     * Best time attack result per absolute level, in seconds, -1 for none.
     */
    public int[] bestTimes;
    /**
     * Set on each world map when exactly four of the world's first five levels have a best time;
     * it shows door 5 and lets the 5 key use it.
     */
    public boolean bonusUnlocked = false;
    public int clipLeft;
    public int clipRight;
    /**
     * Start row, 0, 3 or 6, of the particle batch addParticles fills next.
     */
    public byte particleIdx;
    public byte frameIdx = 0;
    /**
     * Side of the last placed platform: 0 for left (1 key), 1 for right (3 key) and 2 otherwise;
     * updateJumpArc and the slide constraint in updatePlayer read it.
     */
    public byte jumpDir = 0;
    /**
     * The three platforms the player makes with 1 and 3. Index 0 is the horizontal pixel, 1 the
     * vertical pixel, 2 the lifetime in 16.16, 3 the state and 4 the held enemies index or -1.
     * The array is static, so all instances share it.
     */
    public static int[][] platforms;
    /**
     * Hit burst: x and y in level pixels and a 16.16 clock. updateObjects advances the clock and
     * drawFrame shows frame clock >> 16 of images[8]; once it passes 3 the clock returns to -1.
     */
    public static int[] effectPos;
    public byte dustIdx = 0;
    /**
     * Three dropped life items: x, y, milliseconds left, a frame toggle and a kind. Kind 1
     * restores lives to 5 and kind 0 adds one; spawnEffect creates them.
     */
    public static int[][] dustEffects;
    /**
     * One dropped fruit per enemy, by enemy index: x, y, frame and a shown flag (1). coinLocks
     * holds, per enemy, the blink interval, the blink state and the frameTime of the next toggle;
     * the fruit can be taken only once the interval reaches 0.
     */
    public static int[][] coinItems;
    public static long[][] coinLocks;
    /**
     * hoverIdx is the type 3 block last bumped from below (-1 for none), anchorX the 13-pixel
     * column hit and swingTimer the 16.16 clock of its bump animation.
     */
    private int hoverIdx;
    private int anchorX;
    private int swingTimer;
    /**
     * hasTrigger, triggerId and triggerType describe the trigger findTrigger last found touching
     * the player; hasWarp reports that a warp flag (8) was seen during that search.
     */
    private boolean hasTrigger;
    private byte triggerId;
    private byte triggerType;
    private boolean hasWarp;
    /**
     * Absolute level for a world-map door, recomputed for each door while drawFrame draws and
     * labels them.
     */
    public int gateLevel;
    /**
     * 1 while a thrown object flies; updateObjects moves it and sets 0 when it hits something or
     * leaves the view.
     */
    private byte throwActive;
    /**
     * shotX and shotY are the held or thrown object's top-left in 16.16; shotVelY is its upward
     * speed and shotDir the facing at the moment of the throw.
     */
    private int shotX;
    private int shotY;
    private int shotVelY;
    private byte shotDir;
    /**
     * -1 when nothing is shown; 0 asks drawFrame to draw one frame of a thrown platform breaking,
     * after which drawFrame sets 1.
     */
    private byte shotFrame;
    /**
     * Count of active particles; at 0 updateObjects and drawFrame skip the particle loops.
     */
    public byte particleCount = 0;
    /**
     * Nine particles in three batches of three; columns 0 and 1 hold 16.16 x and y, 3 the upward
     * speed, 4 the direction (1 left, 2 right) and 5 the active flag.
     */
    private int[][] particles;
    /**
     * Running left-right balance within one addParticles batch.
     */
    private byte bounceBalance;
    /**
     * Ring slot, 0 to 2, of the last placed platform in platforms.
     */
    public byte spawnIdx = 0;
    /**
     * Number of type 5 enemies in the level; it sizes projectiles.
     */
    private byte springCount;
    /**
     * Set once the goal of absolute level 16 is met on its exit; from then on levels with a best
     * score of 20 open as time attacks. enterLevel clears it.
     */
    public boolean goSuper;
    long seedValue = 0xDEADBEEF;
    public BrinoZo_2 game = null;
    /**
     * Which screen paint draws: 3 menus and info pages, 4 story pages, 5 end pages, 6 the level
     * result, 7 play and 8 the bonus-unlocked card.
     */
    public byte screenState = 3;
    /**
     * The menuType to return to from the Help or About pages.
     */
    public byte lastState = 3;
    /**
     * Set when play starts from Tutorial; the last tutorial level then exits to the main menu
     * instead of opening world 2's map.
     */
    public boolean quitToMenu = false;
    public boolean doubleBuffered;
    /**
     * worldNum is 1-based; levelNum is the level within the world, where 0 is the world map and 5
     * the bonus level. enterLevel and the world select set levelNum to -1 before startLevel, so
     * prevLevel then reads -1.
     */
    public byte worldNum = 0;
    public byte levelNum = 0;
    /**
     * Absolute level index into levelData, (worldNum - 1) * 6 + levelNum; world 2's map, for
     * example, is 6.
     */
    public int levelId = 0;
    /**
     * levelNum of the level just left; startLevel uses it to put the player at the matching door
     * on the map.
     */
    public int prevLevel = 0;
    /**
     * Key the player state handlers read each frame: a number-key code from keyPressed, or 666 for
     * none.
     */
    public int pendingKey;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;
    /**
     * Target of all drawing during a paint pass: the canvas Graphics when double buffered,
     * otherwise the offscreen image's.
     */
    public Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * Milliseconds left for the level title; resetLevel sets 3000 and drawFrame counts it down.
     */
    public int bannerTimer = 0;
    public int frameCount = 0;
    public int lastSecond = 0;
    /**
     * frameTime is the time of the current frame and frameDelta the milliseconds since the
     * previous one, both set by run before each repaint; lastFrameTime keeps the earlier time for
     * that subtraction.
     */
    public long lastFrameTime = 0;
    public long frameTime = 0;
    public int frameDelta = 0;
    /**
     * Reused per screen: on the main and pause menus it is the arrows' bounce direction, on the
     * result screen a confirmed choice, on the story and end pages an animation or card in
     * progress.
     */
    public boolean actionPending = false;
    /**
     * menuTimer and menuStartTime serve as offsets, elapsed times or running sums depending on the
     * screen: the banner slide and fruit flash in play, the scrolling backdrop on the result
     * screen and the intro splash delay.
     */
    public int menuTimer = 0;
    public int menuStartTime = 0;
    /**
     * A one-shot request: drawFrame clears it and restarts hudTimer, so the HUD slides back in.
     */
    public boolean showHud = true;
    /**
     * Pixels the top HUD is pushed up: 0 when fully shown, 18 when hidden.
     */
    public int hudSlide = 0;
    /**
     * Milliseconds since the HUD was last requested; at 2500 it starts sliding away. Message and
     * hint boxes set it to 2500 while they are drawn.
     */
    public int hudTimer = 0;
    /**
     * True while a two-page hint shows its first page.
     */
    public boolean hintFirstPage = true;
    /**
     * False while a paint pass runs; a paint call that arrives meanwhile returns without drawing.
     */
    private boolean painting = true;
    /**
     * Lets paint show the loading box once before it starts calling game.loadImages.
     */
    public boolean loadedOnce = false;
    public boolean loading = true;
    /**
     * Keeps the HURRY UP sound to once per flash of the timer.
     */
    public boolean hurryWarned = false;
    public boolean finishing = false;
    Font titleFont = null;
    Font textFont = null;
    /**
     * Which menu or page screenStates 3 and 6 show: 0 main, 1 pause, 2 level result, 3 failure, 4
     * world select, 5 help, 6 about and 7 the intro splash.
     */
    byte menuType;
    /**
     * Cursor and item count of the current menu; on the story and end screens menuIndex is the
     * page number.
     */
    byte menuIndex;
    byte menuCount;
    Image[] images;
    DataInputStream dataStream;
    /**
     * Read buffers for startLevel: header holds a level record's 7-byte header and buffer one
     * entry of up to 6 bytes.
     */
    byte[] header;
    byte[] buffer;
    /**
     * Index of the grid cell holding the player; only solids and objects whose cell mask has this
     * bit are checked and drawn.
     */
    public byte currentCell = 0;
    /**
     * Per cell: the neighbour above, right, below and left (-1 at an edge), then its x range and y
     * range in tens of pixels. Cells are 104x78 and numbered down each column.
     */
    public byte[][] cellNeighbors;
    /**
     * Platform slot last landed on; liftPlatform picks that slot up.
     */
    int landedIndex = 0;
    /**
     * introUntil and readyAt store frameTime + 250 when a map or level is set up.
     */
    long introUntil;
    long readyAt;
    public static final int BLINK_PERIOD = 250;

    /**
     * Keeps the midlet for sounds, saving and images, and sets up drawing targets and fonts; level
     * arrays are left to init and startLevel.
     */
    public GameScreen(BrinoZo_2 mainMidlet) {
        game = mainMidlet;
        // An offscreen 96x65 image is made only when the canvas is not double buffered; paint then
        // builds each frame in it and copies it out.
        doubleBuffered = isDoubleBuffered();
        if (!doubleBuffered) {
            offscreenImage = Image.createImage(96, 65);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        // Font face 64 is Font.FACE_PROPORTIONAL.
        titleFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        textFont = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        projectiles = null;
        pendingAction = 0;
    }

    /**
     * One-time setup that must run before the first paint of a level: it allocates the record
     * arrays and runtime tables that startLevel and resetLevel write into, then asks the midlet
     * for sounds, the save store and any saved game.
     */
    public final void init() {
        lastFrameTime = System.currentTimeMillis();
        frameTime = System.currentTimeMillis();
        // Records hold one slot per levelData row and are indexed by absolute level.
        fruitsGathered = new byte[BrinoZo_2.levelData.length];
        bestTimes = new int[BrinoZo_2.levelData.length];
        collideBuf = new int[3][2];
        platforms = new int[3][5];
        dustEffects = new int[3][5];
        particles = new int[9][6];
        effectPos = new int[3];
        throwDx = new short[3];
        // throwDx and throwDy share the values 12, 8 and 4, so the held object moves out and down
        // by the same amount per lift frame.
        throwDx[0] = 12;
        throwDx[1] = 8;
        throwDx[2] = 4;
        throwDy = new short[3];
        throwDy[0] = 12;
        throwDy[1] = 8;
        throwDy[2] = 4;
        game.loadSounds();
        game.initSaveStore();
        game.loadSoundSettings();
        // hasSave decides the main menu's Load Game colours and puts the cursor on Load Game after
        // the first key on the title.
        hasSave = game.loadGame();
        // loading makes paint show the loading box first, and finishing holds off keys until
        // the intro page has been drawn once.
        loading = true;
        // menuType 7 on screenState 3 makes paint draw the intro image, which after 3000 ms calls
        // confirmSelection to open the main menu.
        menuType = 7;
        screenState = 3;
        finishing = true;
        menuStartTime = 0;
    }

    /**
     * Called for each repaint request from run. It picks the drawing target, then either shows the
     * loading box or draws the screen chosen by screenState, and finally copies the offscreen
     * image when the platform does not double buffer.
     */
    public final void paint(Graphics g) {
        if (painting) {
            painting = false;
            frameCount++;
            if (doubleBuffered) {
                graphics = g;
            } else {
                graphics = offscreenGraphics;
            }
            // DirectGraphics is fetched again each pass for whichever target graphics points at,
            // so flipped and rotated images land on the same surface as ordinary drawing.
            directGraphics = DirectUtils.getDirectGraphics(graphics);

            if (loading) {
                drawLoading();
                // the first pass only shows the loading box; later passes let the midlet do its work
                if (loadedOnce) {
                    game.loadImages();
                } else {
                    loadedOnce = true;
                }
            } else {
                // The first pass drawn without loading clears finishing, so keys start working
                // only after a real screen has been shown.
                if (finishing) {
                    finishing = false;
                }
                // runFrame both updates and draws the game, so play advances only as often as
                // paint passes happen.
                switch (screenState) {
                    case 7:
                        runFrame();
                        break;
                    case 6:
                        drawResult();
                        break;
                    case 3:
                        if (menuType == 5) {
                            drawHelpPage();
                        } else if (menuType == 6) {
                            drawAboutPanel();
                        } else if (menuType == 7) {
                            drawIntro();
                        } else {
                            drawMenu();
                        }
                        break;
                    case 5:
                        drawEndScreen();
                        break;
                    case 4:
                        drawStoryPage();
                        break;
                    case 8: // bonus unlocked
                        drawBonusUnlocked();
                        break;
                }
            }
            // Without platform double buffering the frame is built offscreen and copied in one
            // drawImage, so no half-drawn frame reaches the screen.
            if (!doubleBuffered) {
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            painting = true;
        }
    }

    /**
     * Key events only record intent or move menu cursors; movement happens in the next runFrame
     * through pendingKey. Everything is ignored while loading or finishing is set.
     */
    protected final void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        if (!finishing) {
            if (screenState == 7) {
                switch (keyCode) {
                    // Codes -10, -7 and -6 open the pause menu: loading makes the next paint show
                    // the loading box, and finishing drops keys until the menu is drawn. The level
                    // state is left untouched, so Resume continues where play stopped.
                    case -10:
                    case -7:
                    case -6:
                        loading = true;
                        menuIndex = 0;
                        menuCount = 6;
                        menuType = 1;
                        screenState = 3;
                        finishing = true;
                        game.playSound(6, true, false);
                        break;
                    // Arrow keys (-1 to -4) are folded into the matching number key, so pendingKey
                    // only ever holds number-key codes or the 666 "none" value.
                    case -4:
                    case Canvas.KEY_NUM6:
                        pendingKey = Canvas.KEY_NUM6;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        pendingKey = Canvas.KEY_NUM4;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        pendingKey = Canvas.KEY_NUM8;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        pendingKey = Canvas.KEY_NUM2;
                        break;
                    // Star leaves pendingKey as it was instead of clearing it.
                    case Canvas.KEY_STAR:
                        break;
                    case Canvas.KEY_NUM1:
                        pendingKey = Canvas.KEY_NUM1;
                        break;
                    case Canvas.KEY_NUM3:
                        pendingKey = Canvas.KEY_NUM3;
                        break;
                    // 5 is acted on at once as well as being stored in pendingKey.
                    case Canvas.KEY_NUM5:
                        pendingKey = Canvas.KEY_NUM5;
                        handleFireKey();
                        break;
                    // Any other key clears pendingKey.
                    default:
                        clearKey();
                        break;
                }
            } else if (screenState == 6) {
                switch (keyCode) {
                    case -10:
                    case -7:
                    case -6:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM9:
                        if (!actionPending) {
                            menuStartTime = (int) System.currentTimeMillis();
                            actionPending = true;
                        }
                        break;
                    case -4:
                    case -2:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        // Down and right keys move to the next option, wrapping: with menuCount 2,
                        // index 1 goes back to 0. Up and left keys below wrap the other way.
                        if (!actionPending) {
                            menuIndex++;
                            if (menuIndex >= menuCount) {
                                menuIndex = 0;
                            }
                        }
                        break;
                    case -3:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                        if (!actionPending) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = (byte) (menuCount - 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (screenState == 4) {
                // Story pages: a key first cancels a running animation, then turns pages, and on
                // the last page starts play; enterLevel turns world 2, level 0 into world 1, level
                // 1.
                if (actionPending) {
                    actionPending = false;
                } else if (menuIndex < BrinoZo_2.introText.length - 1) {
                    menuIndex++;
                } else {
                    loading = true;
                    // Yields after setting loading so the render thread can paint the loading
                    // box before the work that follows on this thread.
                    Thread.yield();
                    enterLevel((byte) 2, (byte) 0);
                    game.stopSound();
                    screenState = 7;
                }
            } else if (screenState == 5) {
                // Here actionPending marks the "All levels clear!" card. Dismissing it restarts
                // menuStartTime, so the picture sequence in drawEndScreen is timed from this
                // press.
                if (actionPending) {
                    menuStartTime = (int) System.currentTimeMillis();
                    actionPending = false;
                } else if (menuIndex < BrinoZo_2.creditsText.length - 1) {
                    menuIndex++;
                } else {
                    loading = true;
                    Thread.yield();
                    startLevel((worldNum - 1) * 6);
                    screenState = 7;
                }
            } else if (screenState == 8) {
                // Any key on the bonus-unlocked card opens the current world's map.
                loading = true;
                Thread.yield();
                startLevel((worldNum - 1) * 6);
                screenState = 7;
            } else if (screenState == 3) {
                if (menuType != 5 && menuType != 6 && menuType != 7) {
                    // menuIndex -1 is the 'press any key' state after the intro; the first key
                    // shows the menu with the cursor on Load Game when a save exists, else on
                    // Tutorial.
                    if (menuIndex == -1) {
                        // 666 is the "no key" code from clearKey. It never selects or confirms
                        // anything here.
                        if (keyCode != 666) {
                            if (hasSave) {
                                menuIndex = 2;
                            } else {
                                menuIndex = 0;
                            }
                        }
                    } else {
                        switch (keyCode) {
                            case -10:
                            case -7:
                            case -6:
                            case Canvas.KEY_NUM1:
                            case Canvas.KEY_NUM3:
                            case Canvas.KEY_NUM5:
                            case Canvas.KEY_NUM7:
                            case Canvas.KEY_NUM9:
                                confirmSelection();
                                break;
                            case -4:
                            case -2:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM8:
                                menuIndex++;
                                if (menuIndex >= menuCount) {
                                    menuIndex = 0;
                                }
                                break;
                            case -3:
                            case -1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM4:
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = (byte) (menuCount - 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (keyCode != 666) {
                    confirmSelection();
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // pendingKey only holds a key while it is down; releasing any key clears it.
        clearKey();
    }

    private void clearKey() {
        // 666 matches no key code handled above and stands for "no key".
        pendingKey = 666;
    }

    /**
     * Render loop for the canvas thread. It never returns and has no sleep: each pass measures the
     * time since the last one and asks for a paint, and serviceRepaints waits until paint has run,
     * so paint's cost sets the frame rate and frameDelta scales movement to it; at 20 frames a
     * second frameDelta is about 50.
     */
    public final void run() {
        while (true) {
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            frameDelta = ((int) (frameTime - lastFrameTime));
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Acts on the highlighted item of the main, pause or world menu, or turns a Help, About or
     * intro page. Each branch sets screenState and menu fields together, since paint reads them on
     * the next pass.
     */
    private void confirmSelection() {
        if (menuType == 0) { // main menu
            switch (menuIndex) {
                case 0:
                    // Tutorial: quitToMenu makes the last tutorial level return to the main menu,
                    // and enterLevel(1, 1) clears all records and starts absolute level 1;
                    // Thread.yield serves the same purpose as in keyPressed.
                    loading = true;
                    game.playSound(17, true, false);
                    Thread.yield();
                    quitToMenu = true;
                    enterLevel((byte) 1, (byte) 1);
                    screenState = 7;
                    return;
                case 1:
                    // New Game goes through the story pages first; their last page starts level 1
                    // with quitToMenu false, so finishing the tutorial leads on to world 2's map.
                    game.stopSound();
                    loading = true;
                    quitToMenu = false;
                    lastState = menuIndex;
                    menuIndex = 0;
                    screenState = 4;
                    game.playSound(15, true, false);
                    return;
                case 2:
                    // Load Game does nothing further when game.loadGame reports failure.
                    game.playSound(17, true, false);
                    loadSavedGame();
                    return;
                case 3:
                    // The sound choice is flipped and stored with saveSoundSettings at once, here
                    // and on the pause menu.
                    if (BrinoZo_2.musicEnabled) {
                        BrinoZo_2.musicEnabled = false;
                        game.stopSound();
                    } else {
                        BrinoZo_2.musicEnabled = true;
                        game.playSound(6, true, false);
                    }
                    game.saveSoundSettings();
                    return;
                case 4:
                    // Help opens on page 0 of 4, and lastState keeps the main menu so the last
                    // page can return to it.
                    game.playSound(17, true, false);
                    menuIndex = 0;
                    menuCount = 4;
                    lastState = menuType;
                    menuType = 5;
                    return;
                case 5:
                    game.playSound(17, true, false);
                    menuIndex = 0;
                    menuCount = 2;
                    lastState = menuType;
                    menuType = 6;
                    return;
                case 6:
                    game.destroyApp(true);
                    return;
            }
        } else if (menuType == 4) { // world select
            loading = true;
            Thread.yield();
            // worldNum is 1-based. World 1 starts at level index 1; every other world starts at
            // the first index of its block of six (world 3 gives 12).
            worldNum = (byte) (menuIndex + 1);
            levelNum = -1;
            if (worldNum == 1) {
                startLevel(1);
            } else {
                startLevel(menuIndex * 6);
            }
            screenState = 7;
        } else if (menuType == 1) { // pause menu
            switch (menuIndex) {
                // Resume: loading plus screenState 7 brings back play with the level untouched.
                case 0:
                    game.playSound(17, true, false);
                    loading = true;
                    screenState = 7;
                    return;
                case 1:
                    // Main Menu: the cursor starts on New Game; the paused level stays in memory
                    // until another level is started.
                    menuIndex = 1;
                    menuCount = 7;
                    menuType = 0;
                    screenState = 3;
                    finishing = true;
                    game.playSound(6, false, false);
                    return;
                case 2:
                    if (BrinoZo_2.musicEnabled) {
                        BrinoZo_2.musicEnabled = false;
                        game.stopSound();
                    } else {
                        BrinoZo_2.musicEnabled = true;
                        game.playSound(6, true, false);
                    }
                    game.saveSoundSettings();
                    return;
                case 3:
                    game.playSound(17, true, false);
                    menuIndex = 0;
                    menuCount = 4;
                    lastState = menuType;
                    menuType = 5;
                    screenState = 3;
                    finishing = true;
                    return;
                case 4:
                    game.playSound(17, true, false);
                    menuIndex = 0;
                    menuCount = 2;
                    lastState = menuType;
                    menuType = 6;
                    screenState = 3;
                    finishing = true;
                    return;
                case 5:
                    game.destroyApp(true);
                    return;
            }
        } else if (menuType == 7) {
            // The intro splash leads to the main menu in its 'press any key' state.
            menuIndex = -1;
            menuCount = 7;
            menuType = 0;
            game.playSound(6, true, false);
        } else if (menuType == 5) {
            // Help has four pages, 0 to 3. From the last page the menu it came from is restored
            // with the cursor back on Help: index 3 of the six-item pause menu or index 4 of the
            // seven-item main menu.
            if (menuIndex == 3) {
                if (lastState == 1) {
                    menuIndex = 3;
                    menuCount = 6;
                } else if (lastState == 0) {
                    menuIndex = 4;
                    menuCount = 7;
                }
                game.playSound(6, false, false);
                menuType = lastState;
            } else {
                game.playSound(18, true, false);
                menuIndex++;
            }
        } else if (menuType == 6) {
            // About has two pages; from page 1 the cursor goes back to About, index 4 of the pause
            // menu or index 5 of the main menu.
            if (menuIndex == 1) {
                if (lastState == 1) {
                    menuIndex = 4;
                    menuCount = 6;
                } else if (lastState == 0) {
                    menuIndex = 5;
                    menuCount = 7;
                }
                game.playSound(6, false, false);
                menuType = lastState;
            } else {
                game.playSound(18, true, false);
                menuIndex++;
            }
        }
    }

    /**
     * Draws a white rounded box with a black border and centred text over whatever the screen last
     * showed; the full clip is set first so the box is not cut by a clip left from earlier
     * drawing.
     */
    private void drawLoading() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(17, 30, 61, 17, 10, 10);
        graphics.setColor(0);
        graphics.drawRoundRect(17, 30, 61, 17, 10, 10);
        graphics.drawString("Loading...", 48, 34,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Card shown when the bonus level opens: image 53 at the top and two lines of outlined text
     * filled with three colour bands. keyPressed leaves it for the world map on any key.
     */
    private void drawBonusUnlocked() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.drawImage(images[53], 48, 0,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(
                Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The two lines sit at the bottom of the 96x65 screen, one font height apart. With a
        // 14-pixel font, line1Y = 36 and line2Y = 50.
        int line1Y = 65 - graphics.getFont().getHeight() * 2 - 1;
        int line2Y = 65 - graphics.getFont().getHeight() - 1;

        // The outline is each line drawn four times, offset one pixel diagonally each way, in a
        // dark colour; the centred fill drawn later covers the middle and leaves the rim.
        graphics.setColor(0x6D006D);

        graphics.drawString("Bonus level", 49, line1Y + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Bonus level", 49, line1Y - 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Bonus level", 47, line1Y + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Bonus level", 47, line1Y - 1,
                Graphics.HCENTER | Graphics.TOP);

        graphics.drawString("unlocked!", 49, line2Y + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("unlocked!", 49, line2Y - 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("unlocked!", 47, line2Y + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("unlocked!", 47, line2Y - 1,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xEDD000);

        // setClip takes a width and height, so each band's clip runs from its top down past the
        // text. A later band repaints everything below its own top, giving rows line1Y..line1Y+3 yellow,
        // line1Y+4..line1Y+6 orange and line1Y+7 down red, so the bands must stay in this order.
        graphics.setClip(0, line1Y, 96, line1Y + 3);
        graphics.drawString("Bonus level", 48, line1Y,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, line2Y, 96, line2Y + 3);
        graphics.drawString("unlocked!", 48, line2Y,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xED9000);

        graphics.setClip(0, line1Y + 4, 96, line1Y + 6);
        graphics.drawString("Bonus level", 48, line1Y,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, line2Y + 4, 96, line2Y + 6);
        graphics.drawString("unlocked!", 48, line2Y,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xEB4A00);

        graphics.setClip(0, line1Y + 7, 96, line1Y + 9);
        graphics.drawString("Bonus level", 48, line1Y,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, line2Y + 7, 96, line2Y + 9);
        graphics.drawString("unlocked!", 48, line2Y,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Story screen. While actionPending is set a timed animation runs from menuStartTime;
     * otherwise page menuIndex of introText is drawn over a picture chosen by page number.
     */
    private void drawStoryPage() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        if (actionPending) {
            // Timeline in milliseconds: picture 66 until 2000, a flicker between 66 and 54 until
            // 3000, then picture 54 with frames of the 26x11 strip in images[58]: 0 until 3700,
            // then 1, 2, 1, 2 and 3 for 200 ms each, then 4 and 5 alternating until 5500, when
            // actionPending is cleared and the pages appear.
            menuTimer = ((int) System.currentTimeMillis() - menuStartTime);

            if (menuTimer < 2000) {
                graphics.drawImage(images[66], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuTimer < 3000) {
                if (frameCount % 2 == 0) {
                    graphics.drawImage(images[54], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);

                    drawTile(images[58], 35, 12, 0, 26, 11);

                } else {
                    graphics.drawImage(images[66], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                graphics.drawImage(images[54], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
                if (menuTimer < 3700) {
                    drawTile(images[58], 35, 12, 0, 26, 11);
                } else if (menuTimer < 3900) {
                    drawTile(images[58], 35, 12, 1, 26, 11);
                } else if (menuTimer < 4100) {
                    drawTile(images[58], 35, 12, 2, 26, 11);
                } else if (menuTimer < 4300) {
                    drawTile(images[58], 35, 12, 1, 26, 11);
                } else if (menuTimer < 4500) {
                    drawTile(images[58], 35, 12, 2, 26, 11);
                } else if (menuTimer < 4700) {
                    drawTile(images[58], 35, 12, 3, 26, 11);
                } else if (menuTimer < 5500) {
                    if (frameCount % 4 < 2) {
                        drawTile(images[58], 35, 12, 4, 26, 11);
                    } else {
                        drawTile(images[58], 35, 12, 5, 26, 11);
                    }
                } else {
                    actionPending = false;
                }
            }
        } else {
            // Pages 0 and 1 use picture 54, pages 2 to 4 picture 62, 5 to 8 picture 64, 9 and 10
            // picture 63 and later pages 54 again.
            if (menuIndex < 2) {
                graphics.drawImage(images[54], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex < 5) {
                graphics.drawImage(images[62], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex < 9) {
                graphics.drawImage(images[64], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex < 11) {
                graphics.drawImage(images[63], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawImage(images[54], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(0xFFFFFF);
            // Lines are stacked up from the bottom: line j of n sits at 65 - height * (n - j) - 2,
            // so three lines in a 12-pixel font start at 27, 39 and 51.
            for (int j = 0; j < BrinoZo_2.introText[menuIndex].length; j++) {
                graphics.drawString(BrinoZo_2.introText[menuIndex][j], 48,
                        65 - graphics.getFont().getHeight()
                        * (BrinoZo_2.introText[menuIndex].length - j) - 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * End screen after the last level. While actionPending is set the 'All levels clear!' card
     * shows; once dismissed, picture 64 holds until 2000 ms, flickers with 57 until 3000, and then
     * credits page menuIndex is drawn over 57.
     */
    private void drawEndScreen() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        int textY;
        if (actionPending) {
            graphics.drawImage(images[53], 48, 0,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setFont(
                    Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // The single line sits one font height plus 2 above the bottom; the outline and colour
            // bands follow the same scheme as drawBonusUnlocked.
            textY = 65 - graphics.getFont().getHeight() - 2;
            graphics.setColor(0x6D006D);
            graphics.drawString("All levels clear!", 49, textY + 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("All levels clear!", 49, textY - 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("All levels clear!", 47, textY + 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("All levels clear!", 47, textY - 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, textY, 96, textY + 3);
            graphics.setColor(0xEDD000);
            graphics.drawString("All levels clear!", 48, textY,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, textY + 4, 96, textY + 6);
            graphics.setColor(0xED9000);
            graphics.drawString("All levels clear!", 48, textY,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, textY + 7, 96, textY + 9);
            graphics.setColor(0xEB4A00);
            graphics.drawString("All levels clear!", 48, textY,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            menuTimer = ((int) System.currentTimeMillis() - menuStartTime);

            if (menuTimer < 2000) {
                graphics.drawImage(images[64], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuTimer < 3000) {
                if (frameCount % 2 == 0) {
                    graphics.drawImage(images[64], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(images[57], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                graphics.drawImage(images[57], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < BrinoZo_2.creditsText[menuIndex].length; i++) {
                    graphics.drawString(BrinoZo_2.creditsText[menuIndex][i], 48,
                            65 - graphics.getFont().getHeight()
                            * (BrinoZo_2.creditsText[menuIndex].length - i) - 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Four help pages chosen by menuIndex, in white on black; the small arrow on pages 0 to 2
     * marks that another page follows, and a key on page 3 returns to the menu.
     */
    private void drawHelpPage() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setFont(textFont);

        if (menuIndex == 0) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Goal", 47, 1, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("In each level,", 1, 13,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("gather a certain", 1, 23,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("number of fruits,", 1, 33,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("shown on statues.", 1, 43,
                    Graphics.LEFT | Graphics.TOP);
        } else if (menuIndex == 1) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("A completed level", 1, 2,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("will open the way", 1, 12,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("to the next one in", 1, 22,
                    Graphics.LEFT | Graphics.TOP);
            graphics.drawString("the world map.", 1, 32,
                    Graphics.LEFT | Graphics.TOP);
        } else if (menuIndex == 2) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Controls", 47, 1, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("", 1, 13, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("2, UP: jump", 1, 23, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("", 1, 33, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("5: activate statue", 1, 43, Graphics.LEFT | Graphics.TOP);
        } else if (menuIndex == 3) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("1 or 3: create plat-", 1, 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("forms left or right", 1, 12, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Green phone: bring", 1, 22, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("up in-game menu", 1, 32, Graphics.LEFT | Graphics.TOP);
        }

        if (menuIndex < 3) {
            drawTile(images[0], 44, 58, 1, 9, 6);
        }
    }

// Draws the about panel, the menu and the message boxes, clips images, and checks hit positions.
	private void drawAboutPanel() {
		graphics.setColor(0); // set to black
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(textFont);

		if (menuIndex == 0) { // draw about
			graphics.setColor(16777215); // white
			// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on x 48 with
			// its top at the given y.
			graphics.drawString("About", 48, 1, 17);
			graphics.drawString("Gulo's Tale", 48, 1+12, 17);
			graphics.drawString("Pinecrest 2003", 48, 1+22, 17);
			graphics.drawString("Version 1.1.9", 48, 1+32, 17);
			
		} else if (menuIndex == 1) { // draw website info
			graphics.setColor(16777215); // white
			graphics.drawString("Info and support:", 48, 1, 17);
			graphics.drawString("www.pinecrest.example", 48, 1+12, 17);
			graphics.drawString("javasupport@", 48, 1+22, 17);
			graphics.drawString("pinecrest.example", 48, 1+32, 17);
		}

		// The arrow shows only on page 0, since page 1 is the last.
		if (menuIndex < 1) {
			drawTile(images[0], 44, 58, 1, 9, 6); // arrow
		}
	}

	private void drawMenu() {
		// Menu backdrop, then either the blinking 'press key' image or the selection bar with
		// bouncing arrows, then the highlighted item's text or, for the world select, the list of
		// worlds.
		graphics.drawImage(images[65], 0, 0, Graphics.LEFT|Graphics.TOP); // the menu box

		// On the main menu, menuIndex -1 shows the 'press key' image for 5 of every 10 frames.
		if (menuType==0 && menuIndex == -1) { // on press key menu
			if ((frameCount % 10) < 5) {
				graphics.drawImage(images[60], 96-10, 65-7, Graphics.LEFT|Graphics.TOP); // press (any) key
			}
		} else {
			graphics.setFont(titleFont);

			// Every third tick, menuTimer moves one step and bounces between 0 and 2. The left
			// arrow adds it and the right arrow subtracts it, so both arrows move in and out
			// together.
			if (frameCount % 3 == 0) {
				if (actionPending) {
					menuTimer--;
				} else {
					menuTimer++;
				}
				if (menuTimer >= 2) {
					menuTimer = 2;
					actionPending = true;
				} else if (menuTimer <= 0) {
					menuTimer = 0;
					actionPending = false;
				}
			}
			
			graphics.drawImage(images[55], 0, 54, Graphics.LEFT|Graphics.TOP); // selection bar

			// The arrows are centred against the font: with a 15-pixel font, 52 + (15 - 9) / 2
			// puts them at y 55.
			drawTile(images[1],1+menuTimer,52+((graphics.getFont().getHeight()-9)/2), 0, 6, 9); // left arrow
			drawTile(images[1],89-menuTimer,52+((graphics.getFont().getHeight()-9)/2), 1, 6, 9); // right arrow
		}

		if (menuType==0){ // Main Menu
			if ( menuIndex == 0 ) { // Tutorial
				// Each item is drawn four times in the shadow colour, one pixel off diagonally,
				// and then once at 48, 52 in the text colour; anchor 17 is HCENTER | TOP.
				graphics.setColor(9240616); // shadow
				graphics.drawString("Tutorial", 47, 53, 17); // shadow
				graphics.drawString("Tutorial", 47, 51, 17); // shadow
				graphics.drawString("Tutorial", 49, 53, 17); // shadow
				graphics.drawString("Tutorial", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Tutorial", 48, 52, 17); // main text
			} else if ( menuIndex == 1 ) { // New Game
				graphics.setColor(9240616); // shadow
				graphics.drawString("New Game", 47, 53, 17); // shadow
				graphics.drawString("New Game", 47, 51, 17); // shadow
				graphics.drawString("New Game", 49, 53, 17); // shadow
				graphics.drawString("New Game", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("New Game", 48, 52, 17); // main text
			} else if (menuIndex == 2) { // Load Game
				// Without a save, the Load Game item uses two other colours in place of the usual
				// shadow and text colours.
				if (hasSave) {
					graphics.setColor(9240616); // shadow
				} else {
					graphics.setColor(10986923); // shadow
				}
				graphics.drawString("Load Game", 47, 53, 17); // shadow
				graphics.drawString("Load Game", 47, 51, 17); // shadow
				graphics.drawString("Load Game", 49, 53, 17); // shadow
				graphics.drawString("Load Game", 49, 51, 17); // shadow
				if (hasSave) {
					graphics.setColor(16770354); // text
				} else {
					graphics.setColor(5720661); // text
				}
				graphics.drawString("Load Game", 48, 52, 17); // main text
			} else if (menuIndex == 3) { // Sound
				if (BrinoZo_2.musicEnabled) { // Sound is On
					graphics.setColor(9240616); // shadow
					graphics.drawString("Sound is On", 47, 53, 17); // shadow
					graphics.drawString("Sound is On", 47, 51, 17); // shadow
					graphics.drawString("Sound is On", 49, 53, 17); // shadow
					graphics.drawString("Sound is On", 49, 51, 17); // shadow
					graphics.setColor(16770354); // text
					graphics.drawString("Sound is On", 48, 52, 17); // main text
				} else { // Sound is Off
					graphics.setColor(9240616); // shadow
					graphics.drawString("Sound is Off", 47, 53, 17); // shadow
					graphics.drawString("Sound is Off", 47, 51, 17); // shadow
					graphics.drawString("Sound is Off", 49, 53, 17); // shadow
					graphics.drawString("Sound is Off", 49, 51, 17); // shadow
					graphics.setColor(16770354); // text
					graphics.drawString("Sound is Off", 48, 52, 17); // main text
				}
			} else if (menuIndex == 4) { // Help
				graphics.setColor(9240616); // shadow
				graphics.drawString("Help", 47, 53, 17); // shadow
				graphics.drawString("Help", 47, 51, 17); // shadow
				graphics.drawString("Help", 49, 53, 17); // shadow
				graphics.drawString("Help", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Help", 48, 52, 17); // main text
			} else if (menuIndex == 5) { // About
				graphics.setColor(9240616); // shadow
				graphics.drawString("About", 47, 53, 17); // shadow
				graphics.drawString("About", 47, 51, 17); // shadow
				graphics.drawString("About", 49, 53, 17); // shadow
				graphics.drawString("About", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("About", 48, 52, 17); // main text
			} else if (menuIndex == 6) { // Quit
				graphics.setColor(9240616); // shadow
				graphics.drawString("Quit", 47, 53, 17); // shadow
				graphics.drawString("Quit", 47, 51, 17); // shadow
				graphics.drawString("Quit", 49, 53, 17); // shadow
				graphics.drawString("Quit", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Quit", 48, 52, 17); // main text
			}
		}
		else if (menuType==1) { // Game Pause Menu
			if ( menuIndex == 0 ) { // Resume
				graphics.setColor(9240616); // shadow
				graphics.drawString("Resume", 47, 53, 17); // shadow
				graphics.drawString("Resume", 47, 51, 17); // shadow
				graphics.drawString("Resume", 49, 53, 17); // shadow
				graphics.drawString("Resume", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Resume", 48, 52, 17); // main text
			} else if ( menuIndex == 1 ) { // Main Menu
				graphics.setColor(9240616); // shadow
				graphics.drawString("Main Menu", 47, 53, 17); // shadow
				graphics.drawString("Main Menu", 47, 51, 17); // shadow
				graphics.drawString("Main Menu", 49, 53, 17); // shadow
				graphics.drawString("Main Menu", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Main Menu", 48, 52, 17); // main text
			} else if (menuIndex == 2) { // Sound
				if (BrinoZo_2.musicEnabled) { // Sound is On
					graphics.setColor(9240616); // shadow
					graphics.drawString("Sound is On", 47, 53, 17); // shadow
					graphics.drawString("Sound is On", 47, 51, 17); // shadow
					graphics.drawString("Sound is On", 49, 53, 17); // shadow
					graphics.drawString("Sound is On", 49, 51, 17); // shadow
					graphics.setColor(16770354); // text
					graphics.drawString("Sound is On", 48, 52, 17); // main text
				} else { // Sound is Off
					graphics.setColor(9240616); // shadow
					graphics.drawString("Sound is Off", 47, 53, 17); // shadow
					graphics.drawString("Sound is Off", 47, 51, 17); // shadow
					graphics.drawString("Sound is Off", 49, 53, 17); // shadow
					graphics.drawString("Sound is Off", 49, 51, 17); // shadow
					graphics.setColor(16770354); // text
					graphics.drawString("Sound is Off", 48, 52, 17); // main text
				}
			} else if (menuIndex == 3) { // Help
				graphics.setColor(9240616); // shadow
				graphics.drawString("Help", 47, 53, 17); // shadow
				graphics.drawString("Help", 47, 51, 17); // shadow
				graphics.drawString("Help", 49, 53, 17); // shadow
				graphics.drawString("Help", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Help", 48, 52, 17); // main text
			} else if (menuIndex == 4) { // About
				graphics.setColor(9240616); // shadow
				graphics.drawString("About", 47, 53, 17); // shadow
				graphics.drawString("About", 47, 51, 17); // shadow
				graphics.drawString("About", 49, 53, 17); // shadow
				graphics.drawString("About", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("About", 48, 52, 17); // main text
			} else if (menuIndex == 5) { // Quit
				graphics.setColor(9240616); // shadow
				graphics.drawString("Quit", 47, 53, 17); // shadow
				graphics.drawString("Quit", 47, 51, 17); // shadow
				graphics.drawString("Quit", 49, 53, 17); // shadow
				graphics.drawString("Quit", 49, 51, 17); // shadow
				graphics.setColor(16770354); // text
				graphics.drawString("Quit", 48, 52, 17); // main text
			}
		}
		else { // Level Menu
			// World select: anchor 20 is TOP | LEFT. Black copies one pixel down and right act as
			// shadows, and cursor image 56 moves 13 pixels per item from y 12.
			graphics.setColor(0); // shadow
			graphics.drawString("World1", 27, 1+13, 20); // shadow
			graphics.drawString("World2", 27, 1+13+13, 20); // shadow
			graphics.drawString("World3", 27, 1+13+13+13, 20); // shadow
			graphics.setColor(16777215); // text
			graphics.drawString("World1", 26, 1+12, 20); // main text
			graphics.drawString("World2", 26, 1+12+13, 20); // main text
			graphics.drawString("World3", 26, 1+12+13+13, 20); // main text
			graphics.drawImage(images[56], 16, 1+11+(13*menuIndex), Graphics.LEFT|Graphics.TOP);
		}
	}

	// Returns -1 when there is no overlap, else 32 plus flag bits for the contact sides.
	private final byte checkCollision(int x, int y, int width, int height, boolean checkOnly) {
		// The player box is 11 wide and 10 tall, from (playerX >> 16) - 6 to + 5 across and from
		// (playerY >> 16) - 10 down to the feet; prevFootX and footY give the same box at the
		// previous position.
		collideResult = -1;
		scratchX = (playerX >> 16) - 8 + 2;
		scratchY = (playerY >> 16) - 17 +7;
		prevFootX = (prevX >> 16) - 8 +2;
		footY = (prevY >> 16) - 17 +7;
		
		// The boxes overlap when the player's left is left of the target's right and its right
		// past the target's left, and vertically the test is inclusive at both ends, so feet
		// resting exactly on a top count. With checkOnly the bare 32 is returned.
		if (scratchX+11 > x && scratchX < x+width && scratchY+10 >= y && scratchY <= y+height) {
			collideResult = 32;
			if (checkOnly == true) {
				return collideResult;
			}
			// +1: standing still with the feet exactly on the target's top.
			if (velY == 0) {
				if (playerY >> 16 == y) {
					if (scratchX+11 > x && scratchX < x+width) {
						collideResult++;
					}
				}
			}
			// +2: falling (velY below 0) with the feet on the top, or having crossed it since the
			// last position. Example: feet moving from 38 to 41 onto a top at 40 give 32 + 2 = 34.
			if ((velY < 0 && playerY >> 16 == y) || (velY < 0 && playerY >> 16 >= y && prevY >> 16 <= y)) {
				if (scratchX+11 > x && scratchX < x+width) {
					collideResult +=2;
				}
			}
			// +4: rising with the head inside the target while, at the previous position, the head
			// was at or below its underside.
			if (velY > 0) {
				if ((scratchY <= y+height) && (footY >= y+height)) {
					if (scratchX+11 > x && scratchX < x+width) {
						collideResult +=4;
					}
				}
			}
			// Side bits: +16 when moving left and +8 when moving right, only if the player really
			// moved that way since the last frame and is not standing on the target (+1). They
			// combine with +2 or +4 into 18, 10, 20 and 12.
			if (velX < 0) {
				if (scratchX < x+width && prevFootX > scratchX) {
					if ((collideResult & 0x1) == 0) {
						collideResult +=16;
					}
				}
			}
			if (velX > 0) {
				if (scratchX+11 > x && prevFootX < scratchX) {
					if ((collideResult & 0x1) == 0) {
						collideResult +=8;
					}
				}
			}
		}
		return collideResult;
	}

	/**
	 * Draws frame col of a horizontal strip of equal frames by clipping to one frame's screen
	 * rectangle and shifting the whole strip left.
	 */
	private void drawTile(Image image, int x, int y, int col, int width, int height) {
		// When x or y is negative the clip starts at the screen edge and is shortened: x -4 with
		// width 13 clips 9 pixels from x 0. The full 96x65 clip is restored afterwards so later
		// drawing is not cut.
		if (x < 0) {
			if (y < 0) {
				graphics.setClip(0, 0, width + x, height + y);
			} else {
				graphics.setClip(0, y, width + x, height);
			}
		} else if (y < 0) {
			graphics.setClip(x, 0, width, height + y);
		} else {
			graphics.setClip(x, y, width, height);
		}
		// Frames sit side by side in one strip, each width px wide. Shifting the image left by
		// col * width puts the chosen frame under the clip. With col 1 and width 9, the
		// strip is drawn at x - 9.
		graphics.drawImage(image, x - col * width, y, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, 96, 65);
	}

	/**
	 * Mirrored version of drawTile using DirectGraphics.FLIP_HORIZONTAL.
	 */
	private void drawTileFlipped(Image image, int x, int y, int col, int colCount, int width, int height) {
		// Clipping is the same as in drawTile. colCount must be the number of frames in the strip:
		// with 15 frames of 16 pixels, frame 9 is drawn with the mirrored strip shifted 5 * 16 =
		// 80 pixels left.
		if (x < 0) {
			if (y < 0) {
				graphics.setClip(0, 0, width + x, height + y);
			} else {
				graphics.setClip(0, y, width + x, height);
			}
		} else if (y < 0) {
			graphics.setClip(x, 0, width, height + y);
		} else {
			graphics.setClip(x, y, width, height);
		}
		// The strip is mirrored, so the frame offset counts from the left of the mirrored image,
		// using colCount - col - 1 frames.
		directGraphics.drawImage(image, x - (colCount - col - 1) * width, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		graphics.setClip(0, 0, 96, 65);
	}
		

	/**
	 * Draws a one- or two-line message box near the top of the view during play; drawFrame calls
	 * it for each frame the player touches a door or warp.
	 */
	private void drawMessageBox(String msgLine1, String msgLine2) {
		// Setting hudTimer to 2500 on every draw keeps the top HUD sliding away while the box
		// shows. The box is lifted by hudSlide, so it moves up as the HUD leaves: y 18 with the
		// HUD shown, 0 with it gone.
		hudTimer = 2500;

		int boxX = 8;

		graphics.setColor(26214); // shadow
		graphics.fillRoundRect(boxX-1, 17+1-hudSlide, 81, 25, 5, 5);

		graphics.setColor(16777215); // box
		graphics.fillRoundRect(boxX, 17+2-hudSlide, 79, 23, 5, 5);

		graphics.setFont(textFont);
		graphics.setColor(0); // black

		// Two lines go at y 21 and 31; a single line is centred lower, at 26.
		if (msgLine2 != "") {
			graphics.drawString(msgLine1, 48, 20+1-hudSlide, 17);
			graphics.drawString(msgLine2, 48, 30+1-hudSlide, 17);
		} else {
			graphics.drawString(msgLine1, 48, 25+1-hudSlide, 17);
		}
	} // end message box
	
	
	/**
	 * Draws the hint for a sign, chosen by hintIndex into BrinoZo_2.hintText, in a full-width box
	 * that slides with the HUD like drawMessageBox.
	 */
	private void drawHintBox(int hintIndex) {
		// hintOffsetY gives each hint its own vertical offset for the box and text.
		byte offsetY = BrinoZo_2.hintOffsetY[hintIndex];
		
		// As in drawMessageBox, this pushes the HUD away while the hint shows; the box top sits at
		// 25 + offsetY minus hudSlide.
		hudTimer = 2500;

		graphics.setColor(26214); // shadow
		graphics.fillRoundRect(0, 7+1+offsetY+17-hudSlide, 96, 23, 5, 5);

		graphics.setColor(16777215); // box
		graphics.fillRoundRect(1, 7+2+offsetY+17-hudSlide, 94, 21, 5, 5);

		graphics.setFont(textFont);
		graphics.setColor(0); // black
		
		// First lines 0 and 1 are shown. When line 2 is present, an arrow is drawn, and KEY_NUM8
		// or KEY_NUM5 clears hintFirstPage. Lines 2 and 3 then appear from the next draw on.
		if (hintFirstPage) {
			graphics.drawString(BrinoZo_2.hintText[hintIndex][0], 48, 6+1+offsetY+17+3-hudSlide, 17);
			graphics.drawString(BrinoZo_2.hintText[hintIndex][1], 48, 6+1+offsetY+17+3+10-hudSlide, 17);
			
			if (BrinoZo_2.hintText[hintIndex][2] != "") {
				if (pendingKey == KEY_NUM8 || pendingKey == KEY_NUM5) {
					hintFirstPage = false;
				}
				drawTile(images[0],83,offsetY+40-hudSlide,1,9,6); // arrow
			}
			
		} else {
			graphics.drawString(BrinoZo_2.hintText[hintIndex][2], 48, 6+1+offsetY+17+3-hudSlide, 17);
			graphics.drawString(BrinoZo_2.hintText[hintIndex][3], 48, 6+1+offsetY+17+3+10-hudSlide, 17);
		}
	}

// Main game screen containing the platformer engine, HUD, and all screen states
	private void drawResult() {
		// Result screens share the text font. Each branch either acts on a confirmed choice, when
		// actionPending is set, or draws the screen and its two options.
		graphics.setFont(textFont);
		if (menuType == 2) { // Level complete
			// menuType 2 reports a finished level, goal met or not. actionPending comes from
			// keyPressed, and the choice is acted on at this paint.
			if (actionPending) {
				// Act on the chosen option
				game.stopSound();
				loading = true;
				if (menuIndex == 0) {
					// Retry level
					playerX = spawnX << 16;
					playerY = spawnY << 16;
					// Retry rebuilds only dynamic state through resetLevel; the level tables are
					// kept, and the camera jumps back to the spawn point.
					setCamera(spawnX, spawnY);
					resetLevel();
					screenState = 7;
				} else {
					if (timeAttack) {
						int bestCount = 0;
						for (int level = 0; level < 5; level++) {
							// Each world has six slots, starting at (worldNum - 1) * 6. Only
							// slots 0 to 4 are counted, and a time above -1 means the level has a
							// recorded time.
							if (bestTimes[(worldNum - 1) * 6 + level] > -1) {
								bestCount++;
							}
						}
						// Exactly four recorded times, with the bonus not yet unlocked, show the
						// bonus-unlocked card first; its key then opens the world map. Otherwise
						// the world's map, its level 0, starts at once.
						if (bestCount == 4 && !bonusUnlocked) {
							screenState = 8;
							loading = true;
							finishing = true;
						} else {
							startLevel( (worldNum - 1) * 6);
							screenState = 7;
						}
					} else {
						menuIndex = 0;
						// Meeting the goal of absolute level 16 (world 3, level 4) for the first
						// time sets goSuper, saves and opens the end pages at page 0; otherwise
						// the world map starts.
						if (!goSuper && worldNum == 3 && levelNum == 4 && fruitsGathered[16] >= BrinoZo_2.levelData[16][5]) {
							goSuper = true;
							game.saveGame();
							screenState = 5;
						} else {
							startLevel( (worldNum - 1) * 6);
							screenState = 7;
						}
					}
				}
			} else {
				// Draw background
				for (int row = -1; row < 3; row++) {
					// Four 32-pixel columns starting at menuTimer - 32 cover the 96-pixel width
					// at any offset. Rows start at -1 for the same reason.
					graphics.drawImage(images[59], menuTimer - 32, (row * 32) +
					            menuTimer, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(images[59], 0 + menuTimer, (row * 32) +
					            menuTimer, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(images[59], 32 + menuTimer, (row * 32) +
					            menuTimer, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(images[59], 64 + menuTimer, (row * 32) +
					            menuTimer, Graphics.TOP | Graphics.LEFT);
					// Scroll Background
					menuStartTime += frameDelta;
					if (menuStartTime >= 500) {
						menuStartTime = menuStartTime - 500;
						menuTimer = menuTimer + 1;
						if (menuTimer >= 32) {
							menuTimer = 0;
						}
					}
				}

				if (timeAttack) {
					// Every text line is drawn twice: black one pixel right and down as a shadow,
					// then white on top.
					graphics.setColor(0);
					// timeLimit and timeLeft are in seconds. The remainder is split into tens and
					// units so seconds are zero-padded, for example 125 gives "2:05".
					graphics.drawString("Time limit: " + timeLimit / 60 + ":" + (timeLimit - timeLimit / 60 * 60) / 10 + (timeLimit - timeLimit / 60 * 60) % 10, 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("Your time: " + timeLeft / 60 + ":" + (timeLeft - timeLeft / 60 * 60) / 10 + (timeLeft - timeLeft / 60 * 60) % 10, 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					// A time below the limit passes. newRecord comes from updateLevelEnd; a first
					// recorded time leaves it false, since timeLeft counts up from 0 and is never
					// below -1.
					if (timeLeft < timeLimit) {
						if (newRecord) {
							graphics.drawString("New best time!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
					}

					graphics.setFont(textFont);
					graphics.setColor(0xffffff);
					graphics.drawString("Time limit: " + timeLimit / 60 + ":" + (timeLimit - timeLimit / 60 * 60) / 10 + (timeLimit - timeLimit / 60 * 60) % 10, 47, 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("Your time: " + timeLeft / 60 + ":" + (timeLeft - timeLeft / 60 * 60) / 10 + (timeLeft - timeLeft / 60 * 60) % 10, 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (timeLeft < timeLimit) {
						if (newRecord) {
							graphics.drawString("New best time!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
					}
				} else if (levelNum == 5) {
					graphics.setColor(0);
					graphics.drawString("Bonus Level", 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("completed!", 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					graphics.drawString("Congratulations!", 48, 27, Graphics.TOP | Graphics.HCENTER);

					graphics.setFont(textFont);
					graphics.setColor(0xffffff);
					graphics.drawString("Bonus Level", 47, 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("completed!", 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					graphics.drawString("Congratulations!", 47, 26, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.setColor(0);
					// Normal levels show the goal and the count; meeting the goal passes, and
					// newRecord marks a count above the old best.
					graphics.drawString("You needed " + requiredCount + ".", 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("You gathered " + fruitCount + ".", 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (fruitCount >= requiredCount) {
						if (newRecord) {
							graphics.drawString("New high score!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
					}

					graphics.setFont(textFont);
					graphics.setColor(0xffffff);
					graphics.drawString("You needed " + requiredCount + ".", 47, 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("You gathered " + fruitCount + ".", 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (fruitCount >= requiredCount) {
						if (newRecord) {
							graphics.drawString("New high score!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
					}
				}

				graphics.setFont(textFont);
				graphics.setColor(0);
				// Two options, Retry and World Map, with the selected one in yellow over a black
				// shadow.
				graphics.drawString("Retry", 25, 43, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("World Map", 25, 55, Graphics.TOP | Graphics.LEFT);

				if (menuIndex == 0) {
					graphics.setColor(0xfcff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("Retry", 24, 42, Graphics.TOP | Graphics.LEFT);

				if (menuIndex == 1) {
					graphics.setColor(0xfcff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("World Map", 24, 54, Graphics.TOP | Graphics.LEFT);

				// The cursor y of 43 + menuIndex * 12 lines up with the text rows at 43 and 55.
				graphics.drawImage(images[56], 14, 43 + menuIndex * 12, Graphics.TOP | Graphics.LEFT);
			}
		} else if (menuType == 3) {
			// Level failure
			graphics.setColor(0);
			// Failure screen opened by updateFallOff on a black background; it shows picture 66
			// until a choice is confirmed.
			graphics.fillRect(0, 0, 96, 65);
			if (actionPending) {
				game.stopSound();
				// menuTimer is reused here as the milliseconds elapsed since menuStartTime. The
				// steps below run off that value: flicker until 1000, then one frame each until
				// 1700, 1900, 2100, 2300, 2500 and 2700, alternating frames until 3500, and then
				// the chosen option is acted on.
				menuTimer = (int) System.currentTimeMillis() - menuStartTime;
				if (menuTimer < 1000) {
					if (frameCount % 2 == 0) {
						graphics.drawImage(images[66], 48, 0, Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawImage(images[54], 48, 0, Graphics.TOP | Graphics.HCENTER);
						drawTile(images[58], 35, 12, 0, 26, 11);
					}
				} else {
					graphics.drawImage(images[54], 48, 0, Graphics.TOP | Graphics.HCENTER);
					if (menuTimer < 1700) {
						drawTile(images[58], 
								35, 12, 0, 26, 11);
					} else if (menuTimer < 1900) {
						drawTile(images[58], 
								35, 12, 1, 26, 11);
					} else if (menuTimer < 2100) {
						drawTile(images[58], 
								35, 12, 2, 26, 11);
					} else if (menuTimer < 2300) {
						drawTile(images[58], 
								35, 12, 1, 26, 11);
					} else if (menuTimer < 2500) {
						drawTile(images[58], 
								35, 12, 2, 26, 11);
					} else if (menuTimer < 2700) {
						drawTile(images[58], 
								35, 12, 3, 26, 11);
					} else if (menuTimer < 3500) {
						if (frameCount % 4 < 2) {
							drawTile(images[58], 
									35, 12, 4, 26, 11);
						} else {
							drawTile(images[58], 
									35, 12, 5, 26, 11);
						}
					} else {
						// Animation finished
						loading = true;
						// Retry resets the level as on the success screen. World Map from world 1
						// goes to the main menu with the cursor on New Game; other worlds start
						// their level 0.
						if (menuIndex == 0) {
							// Retry level
							playerX = spawnX << 16;
							playerY = spawnY << 16;
							setCamera(spawnX, spawnY);
							resetLevel();
							screenState = 7;
						} else {
							if (worldNum == 1) {
								menuIndex = 1;
								menuCount = 7;
								menuType = 0;
								screenState = 3;
								finishing = true;
							} else {
								startLevel( (worldNum - 1) * 6);
								screenState = 7;
							}
						}
					}
				}
			} else {
				graphics.drawImage(images[66], 48, 0, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.setFont(textFont);
			graphics.setColor(0);

			graphics.drawString("Retry", 25, 43, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("World Map", 25, 55, Graphics.TOP | Graphics.LEFT);

			if (menuIndex == 0) {
				graphics.setColor(0xfcff00);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString("Retry", 24, 42, Graphics.TOP | Graphics.LEFT);

			if (menuIndex == 1) {
				graphics.setColor(0xfcff00);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString("World Map", 24, 54, Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(images[56], 14, 43 + menuIndex * 12, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Splash screen: menuStartTime, zeroed by init, adds up frameDelta, and once it passes 3000 ms
	 * confirmSelection with menuType 7 switches to the main menu.
	 */
	private void drawIntro() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(images[61], 8, 23, Graphics.TOP | Graphics.LEFT);
		menuStartTime += frameDelta;
		if (menuStartTime > 3000) {
			confirmSelection();
		}
	}

	private void updateFallOff() {
	    // This runs once, on the first call after throwing is set. Zeroing throwing keeps later
	    // calls from restarting the drop.
	    if (throwing > 0) {
	        throwing = 0;
	        throwActive = 1;
	        shotFrame = -1;
	        shotVelY = 1341;
	        shotX = playerX - 655360;
	        shotY = playerY - 1703936;
	        shotDir = facing;
	    }

	    // Gravity
	    velY -= 26 * frameDelta;
	    playerY -= velY * frameDelta;

	    // Horizontal movement
	    if (facing == 1) {
	        playerX -= 1056 * frameDelta * 2;
	    } else {
	        playerX += 1056 * frameDelta * 2;
	    }

	    // Show the failure screen once off-screen
	    if ( (playerY >> 16) > cameraY + 65 + 10) {
	        // Once the feet are 10 pixels below the view, the failure screen opens with fruitCount
	        // 0 and Retry selected.
	        loading = true;
	        fruitCount = 0;
	        actionPending = false;
	        menuStartTime = 0;
	        menuIndex = 0;
	        menuCount = 2;
	        menuType = 3;
	        screenState = 6;
	        finishing = true;
	        game.playSound(2, true, false);
	    }
	}

	private void loadSavedGame() {
		// After a successful game.loadGame, the current worldNum picks the start: world 1 begins
		// at absolute level 1 and other worlds at their map.
		if (game.loadGame()) {
			loading = true;
			Thread.yield();
			if (worldNum == 1) {
				startLevel(1);
			} else {
				startLevel( (worldNum - 1) * 6);
			}
			screenState = 7;
		}
	}

	private void enterLevel(byte world, byte level) {
		// Every record is reset to -1, which marks "no result yet". Both arrays must be at least
		// levelData.length long.
		for (int i = 0; i < BrinoZo_2.levelData.length; i++) {
			fruitsGathered[i] = -1;
			bestTimes[i] = -1;
		}
		// goSuper is cleared along with the records, so a new game or tutorial starts with no time
		// attacks.
		goSuper = false;

		// World 2, level 0 is remapped to world 1, level 1 before the fields are set.
		if (world == 2 && level == 0) {
			world = 1;
			level = 1;
		}
		this.worldNum = world;
		// levelNum is set to -1 before startLevel runs.
		this.levelNum = -1;
		startLevel( (this.worldNum - 1) * 6 + level);
	}

    /**
     * Rebuilds all per-level state for absolute level number "level"; worldNum must already be
     * set, since the in-world index comes from it.
     */
    private void startLevel(int level) {
        /* ---- level indices ---- */
        levelId = level;
        // Must run before levelNum is overwritten: prevLevel keeps the previous in-world level
        // and later picks the door the player enters from.
        prevLevel = levelNum;
        // levelNum is the index within the world: absolute level 14 in world 3 gives 14 - 12 = 2.
        levelNum = (byte) (level - (worldNum - 1) * 6);

        /* ---- free previous level data ---- */
        solids = null;
        objects = null;
        enemies = null;
        coinItems = null;
        coinLocks = null;
        pickups = null;
        triggers = null;
        projectiles = null;
        header = buffer = null;
        System.gc();

        /* ---- reset runtime flags ---- */
        for (int i = 0; i < 68; i++) slotNeeded[i] = false;

        // Per-level runtime flags: no bumped block, no flying or breaking throw, and springCount
        // is recounted below.
        hoverIdx = -1;
        throwActive = 0;
        shotFrame = -1;
        springCount = 0;
        timeAttack = false;

        /* ---- level size ---- */
        levelWidth  = BrinoZo_2.levelData[levelId][0] * 13 / 20;
        levelHeight   = BrinoZo_2.levelData[levelId][1] * 13 / 20;
        spawnX  = BrinoZo_2.levelData[levelId][3] * 13 / 20;
        spawnY  = BrinoZo_2.levelData[levelId][4] * 13 / 20;
        timeLimit  = BrinoZo_2.levelData[levelId][2];
        requiredCount    = (byte) BrinoZo_2.levelData[levelId][5];

        slotNeeded[2] = true;

        // World 1, each world's map and the other levels need different banner, timer and title
        // images; normal levels also flag their own title, 20 + levelNum - 1.
        if (worldNum == 1) {
            slotNeeded[13] = true;
            slotNeeded[0]  = true;
            slotNeeded[40] = true;
        } else {
            if (levelNum == 0) {
                slotNeeded[12] = true;
            } else {
                slotNeeded[20 + levelNum - 1] = true;
                slotNeeded[11] = true;
                slotNeeded[3]  = true;
                slotNeeded[14] = true;
                slotNeeded[9]  = true;
            }
        }

        slotNeeded[44] = true;
        slotNeeded[35] = true;
        slotNeeded[8]  = true;
        slotNeeded[7]  = true;
        slotNeeded[36] = true;
        slotNeeded[37] = true;
        slotNeeded[6]  = true;
        slotNeeded[16] = true;
        slotNeeded[18] = true;
        slotNeeded[4]  = true;
        slotNeeded[67] = true;

        bgIndex = (byte) BrinoZo_2.levelData[levelId][7];
        // bgIndex must stay at 25 or below to stay inside the 68 slotNeeded flags.
        slotNeeded[42 + bgIndex] = true;

        tileStyle = (byte) BrinoZo_2.levelData[levelId][8];
        if (tileStyle == 0) {
            slotNeeded[29] = true;
            slotNeeded[30] = true;
            // From here on tileStyle holds a flag index, 29 or 27, not the raw 0/1 from the table.
            tileStyle = 29;
        } else {
            slotNeeded[27] = true;
            slotNeeded[28] = true;
            tileStyle = 27;
        }

        /* ---- stream through myfile.bin to find this level ---- */
        header = new byte[7];
        buffer = new byte[6];

        boolean found = false;
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/myfile.bin"));
            // The header's first byte tells the end of the file; readFully reads on until the
            // rest, and each entry, is whole.
            while (!found && dataStream.read(header, 0, 1) != -1) {
                dataStream.readFully(header, 1, 6);
                if (header[0] != worldNum || header[1] != levelNum) {
                    // Skips a non-matching level. Record sizes are 3, 6, 3, 6 and 6 bytes, e.g. 2
                    // solids and 1 object skip 2*3 + 1*6 = 12 bytes plus the rest. Counts are
                    // signed bytes, so each section holds at most 127 records. They are read past
                    // byte by byte, as skip may stop short.
                    for (int idx = header[2] * 3 + header[3] * 6
                            + header[4] * 3 + header[5] * 6 + header[6] * 6; idx > 0; idx--) {
                        dataStream.readByte();
                    }
                    continue;
                }
                found = true;

                /* solids */
                solids = new int[header[2]][4];
                for (int idx = 0; idx < header[2]; idx++) {
                    dataStream.readFully(buffer, 0, 3);
                    // Solid entries are x, y and width; the cell mask in column 3 is filled once
                    // the grid exists.
                    solids[idx][0] = buffer[0] * 10 * 13 / 20;
                    solids[idx][1] = buffer[1] * 10 * 13 / 20;
                    solids[idx][2] = buffer[2] * 10 * 13 / 20;
                }

                /* objects */
                objects = new int[header[3]][9];
                for (int idx = 0; idx < header[3]; idx++) {
                    dataStream.readFully(buffer, 0, 6);
                    objects[idx][0] = buffer[0] * 10 * 13 / 20;
                    objects[idx][1] = buffer[1] * 10 * 13 / 20;
                    objects[idx][2] = buffer[2] * 10 * 13 / 20;
                    // The type is kept raw. For types 6 and up column 4 holds a group number,
                    // which switches match against gates; otherwise it is a height in pixels.
                    objects[idx][3] = buffer[3];
                    if (objects[idx][3] >= 6) {
                        objects[idx][4] = buffer[4];
                    } else {
                        objects[idx][4] = buffer[4] * 10 * 13 / 20;
                    }
                    // 327 is about 1/200 of a pixel in 16.16, so a speed byte of 10 moves a
                    // platform 3270 per millisecond, about 50 pixels a second.
                    objects[idx][5] = buffer[5] * 327;

                    switch (objects[idx][3]) {
                        case 5: slotNeeded[26] = true; break;
                        case 3: slotNeeded[25] = true; break;
                        case 1: case 2: slotNeeded[32] = true; break;
                        case 6: slotNeeded[33] = true; break;
                        case 7: slotNeeded[34] = true; break;
                    }
                }

                /* pickups */
                pickups = new int[header[4]][4];
                for (int idx = 0; idx < header[4]; idx++) {
                    dataStream.readFully(buffer, 0, 3);
                    pickups[idx][0] = buffer[0] * 10 * 13 / 20;
                    pickups[idx][1] = buffer[1] * 10 * 13 / 20;
                    // Pickups store their centre. Type 5 needs image 10 and every other type image
                    // 5.
                    pickups[idx][2] = buffer[2];

                    switch (pickups[idx][2]) {
                        case 5:  slotNeeded[10] = true; break;
                        default: slotNeeded[5]  = true; break;
                    }
                }

                /* enemies */
                enemies   = new int[header[5]][17];
                coinItems = new int[header[5]][4];
                coinLocks = new long[header[5]][3];

                for (int idx = 0; idx < header[5]; idx++) {
                    dataStream.readFully(buffer, 0, 6);
                    // Enemy entries are x, y, type, direction and the left and right patrol
                    // bounds.
                    enemies[idx][0]  = buffer[0] * 10 * 13 / 20;
                    enemies[idx][1]  = buffer[1] * 10 * 13 / 20;
                    enemies[idx][2]  = buffer[2];
                    enemies[idx][3]  = buffer[3];
                    enemies[idx][4]  = buffer[4] * 10 * 13 / 20;
                    enemies[idx][5]  = buffer[5] * 10 * 13 / 20;

                    // Column 15 saves what resetLevel must restore: the ground height for the
                    // bouncing types 0 and 7, whose direction is not restored, and the start
                    // direction for all others.
                    if (enemies[idx][2] == 0 || enemies[idx][2] == 7)
                        enemies[idx][15] = enemies[idx][1];
                    else
                        enemies[idx][15] = enemies[idx][3];

                    slotNeeded[17] = true;
                    slotNeeded[19] = true;

                    switch (enemies[idx][2]) {
                        case 5: slotNeeded[49] = true; slotNeeded[15] = true; break;
                        case 1: slotNeeded[45] = true; break;
                        case 2: slotNeeded[46] = true; break;
                        case 3: slotNeeded[47] = true; break;
                        case 4: slotNeeded[48] = true; break;
                        case 6: slotNeeded[50] = true; break;
                        case 0: case 7: slotNeeded[51] = true; slotNeeded[52] = true; break;
                    }

                    enemies[idx][16] = 0;
                    // An enemy drops fruit when knocked off if its index is listed in levelEnemies
                    // for this absolute level; type 4 never does. The search stops at the first
                    // match.
                    for (int ei = 0; ei < BrinoZo_2.levelEnemies[level].length; ei++) {
                        if (enemies[idx][2] != 4
                                && BrinoZo_2.levelEnemies[level][ei] == idx) {
                            enemies[idx][16] = 1;
                            break;
                        }
                    }
                }

                /* triggers */
                triggers = new int[header[6]][6];
                for (int idx = 0; idx < header[6]; idx++) {
                    dataStream.readFully(buffer, 0, 6);
                    triggers[idx][0] = buffer[0] * 10 * 13 / 20;
                    triggers[idx][1] = buffer[1] * 10 * 13 / 20;
                    triggers[idx][4] = buffer[4];

                    // The trigger size comes from the file only for flags below 4; signs (16) are
                    // 20x20 and doors 20x26.
                    if (triggers[idx][4] == 16) {
                        triggers[idx][2] = 20;
                        triggers[idx][3] = 20;
                    } else if (triggers[idx][4] >= 4) {
                        triggers[idx][2] = 20;
                        triggers[idx][3] = 26;
                    } else {
                        triggers[idx][2] = buffer[2] * 10 * 13 / 20;
                        triggers[idx][3] = buffer[3] * 10 * 13 / 20;
                    }
                    triggers[idx][5] = buffer[5];

                    switch (triggers[idx][4]) {
                        case 16: slotNeeded[41] = true; break;
                        case 4:
                            if (worldNum == 1) {
                                slotNeeded[39] = true;
                            } else {
                                if (levelNum == 0) {
                                    slotNeeded[39] = true;
                                    slotNeeded[38] = true;
                                } else {
                                    slotNeeded[39] = true;
                                }
                            }
                            break;
                        case 8: slotNeeded[38] = true; break;
                        case 1: slotNeeded[31] = true; break;
                    }
                }
            }
            // A read failure, and a file with no matching record, both call destroyApp(true).
            dataStream.close();
        } catch (Exception ex) {
            game.destroyApp(true);
        }
        if (!found) game.destroyApp(true);

        /* ---- number the type-5 tiles and allocate their projectiles ---- */
        for (int idx = 0; idx < enemies.length; idx++) {
            if (enemies[idx][2] == 5) {
                enemies[idx][11] = springCount;
                springCount++;
            }
        }
        if (springCount > 0) {
            projectiles = new int[springCount][5];
            for (int idx = 0; idx < springCount; idx++) {
                projectiles[idx][0] = 0;
                projectiles[idx][1] = 0;
                projectiles[idx][2] = 0;
                projectiles[idx][3] = 0;
                projectiles[idx][4] = 0;
            }
        }

        /* ---- start position ---- */
        if (levelNum == 0 && prevLevel != -1) {
            int doorIdx = 0;
            if (prevLevel == 0) {
                while (doorIdx < triggers.length && triggers[doorIdx][4] != 8)
                    doorIdx++;
            } else {
                while (doorIdx < triggers.length && triggers[doorIdx][5] != prevLevel)
                    doorIdx++;
            }
            playerX = (triggers[doorIdx][0] + 5) << 16;
            playerY = (triggers[doorIdx][1] + 26) << 16;
            setCamera(triggers[doorIdx][0] + 5, triggers[doorIdx][1] + 26);
            showHud = false;
        } else {
            playerX = spawnX << 16;
            playerY = spawnY << 16;
            setCamera(spawnX, spawnY);
            showHud = true;
        }

        /* ---- level score of 20: hide pickups ---- */
        if (fruitsGathered[levelId] == 20 && goSuper) {
            timeAttack = true;
            for (int idx = 0; idx < pickups.length; idx++)
                pickups[idx][3] = 0;
        }

        /* ---- reset dynamic entities ---- */
        resetLevel();

        /* ---- level 0 of each world ---- */
        if (levelNum == 0) {
            boolean allReady = true;
            int doneCount = 0;
            // Counts levels from index 1 on whose best score reached their goal from levelData
            // column 5. Level 0 is not counted.
            for (int idx = 1; idx < fruitsGathered.length; idx++) {
                if (fruitsGathered[idx] >= BrinoZo_2.levelData[idx][5]) {
                    doneCount++;
                } else {
                    allReady = false;
                }
            }
            for (int idx = 0; idx < objects.length; idx++) {
                if (objects[idx][3] == 6 && objects[idx][4] <= doneCount) {
                    objects[idx][7] = 1;
                    objects[idx][6] = 1;
                }
            }

            int bestCount = 0;
            for (int slot = 0; slot < 5; slot++)
                if (bestTimes[(worldNum - 1) * 6 + slot] > -1) bestCount++;

            bonusUnlocked = false;
            // Exactly 4 of the world's 5 slots with a time set unlocks the bonus level.
            if (bestCount == 4) bonusUnlocked = true;

            arrows = null;
            // The arrow range is inclusive, e.g. indices 3..7 give 5 rows.
            arrows = new int[BrinoZo_2.lastArrow[worldNum] - BrinoZo_2.firstArrow[worldNum] + 1][5];
            for (int arrow = BrinoZo_2.firstArrow[worldNum]; arrow <= BrinoZo_2.lastArrow[worldNum]; arrow++) {
                int row = arrow - BrinoZo_2.firstArrow[worldNum];
                arrows[row][0] = BrinoZo_2.mapArrows[arrow][0];
                arrows[row][1] = BrinoZo_2.mapArrows[arrow][1];
                arrows[row][4] = BrinoZo_2.mapArrows[arrow][2];
                arrows[row][2] = rotatedImages[0].getWidth();
                arrows[row][3] = rotatedImages[0].getHeight();
            }

            introUntil = frameTime + 250;
        }

        /* ---- spatial grid setup ---- */
        int cellCol = 0;
        int cellRow = 0;
        // The level is split into 104x78 cells, rounded up: a width of 260 gives 2 full columns
        // plus one for the last 52 pixels, so 3.
        byte cols = (byte) (levelWidth / 104);
        if (levelWidth % 104 > 0) cols++;
        byte rows = (byte) (levelHeight / 78);
        if (levelHeight % 78 > 0) rows++;
        cellNeighbors = null;
        cellNeighbors = new byte[rows * cols][8];
        // currentCell counts cells while the table is filled and is then set to the cell holding
        // the spawn point.
        currentCell = 0;

        for (cellCol = 0; cellCol < levelWidth; cellCol += 104) {
            for (cellRow = 0; cellRow < levelHeight; cellRow += 78) {
                // Cells are numbered down each column, so the neighbour above is the previous
                // number and the one to the right is + rows. Columns 4 to 7 keep the x and y
                // ranges divided by 10, as bytes.
                if (cellRow == 0)
                    cellNeighbors[currentCell][0] = -1;
                else
                    cellNeighbors[currentCell][0] = (byte) (currentCell - 1);

                if (cellCol == (cols - 1) * 104)
                    cellNeighbors[currentCell][1] = -1;
                else
                    cellNeighbors[currentCell][1] = (byte) (currentCell + rows);

                if (cellRow == (rows - 1) * 78)
                    cellNeighbors[currentCell][2] = -1;
                else
                    cellNeighbors[currentCell][2] = (byte) (currentCell + 1);

                if (cellCol == 0)
                    cellNeighbors[currentCell][3] = -1;
                else
                    cellNeighbors[currentCell][3] = (byte) (currentCell - rows);

                cellNeighbors[currentCell][4] = (byte) (cellCol / 10);
                cellNeighbors[currentCell][5] = (byte) ((cellCol + 104) / 10);
                cellNeighbors[currentCell][6] = (byte) (cellRow / 10);
                cellNeighbors[currentCell][7] = (byte) ((cellRow + 78) / 10);
                currentCell++;
            }
            cellRow = 0;
        }

        // Finds the cell whose ranges contain the spawn point.
        for (cellCol = 0; cellCol < rows * cols; cellCol++) {
            if (spawnX >= cellNeighbors[cellCol][4] * 10
                    && spawnX < cellNeighbors[cellCol][5] * 10
                    && spawnY >= cellNeighbors[cellCol][6] * 10
                    && spawnY < cellNeighbors[cellCol][7] * 10) {
                currentCell = (byte) cellCol;
                break;
            }
        }

        /* ---- register entities into spatial grid cells ---- */
        for (cellCol = 0; cellCol < rows * cols; cellCol++) {
            for (cellRow = 0; cellRow < solids.length; cellRow++) {
                if (solids[cellRow][0] < cellNeighbors[cellCol][5] * 10
                        && solids[cellRow][0] + solids[cellRow][2]
                               >= cellNeighbors[cellCol][4] * 10
                        && solids[cellRow][1] < cellNeighbors[cellCol][7] * 10
                        && solids[cellRow][1] + 13 >= cellNeighbors[cellCol][6] * 10) {
                    solids[cellRow][3] |= 1 << cellCol;

                    if (cellNeighbors[cellCol][0] != -1) {
                        solids[cellRow][3] |= 1 << cellNeighbors[cellCol][0];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][1] != -1)
                            solids[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][3] != -1)
                            solids[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][3];
                    }
                    if (cellNeighbors[cellCol][1] != -1)
                        solids[cellRow][3] |= 1 << cellNeighbors[cellCol][1];
                    if (cellNeighbors[cellCol][3] != -1)
                        solids[cellRow][3] |= 1 << cellNeighbors[cellCol][3];
                    if (cellNeighbors[cellCol][2] != -1) {
                        solids[cellRow][3] |= 1 << cellNeighbors[cellCol][2];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][1] != -1)
                            solids[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][3] != -1)
                            solids[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][3];
                    }
                }
            }

            // Objects use their height from column 4 for the vertical test, where solids use a
            // fixed 13.
            for (cellRow = 0; cellRow < objects.length; cellRow++) {
                if (objects[cellRow][0] < cellNeighbors[cellCol][5] * 10
                        && objects[cellRow][0] + objects[cellRow][2]
                               >= cellNeighbors[cellCol][4] * 10
                        && objects[cellRow][1] < cellNeighbors[cellCol][7] * 10
                        && objects[cellRow][1] + objects[cellRow][4]
                               >= cellNeighbors[cellCol][6] * 10) {
                    objects[cellRow][8] |= 1 << cellCol;

                    if (cellNeighbors[cellCol][0] != -1) {
                        objects[cellRow][8] |= 1 << cellNeighbors[cellCol][0];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][1] != -1)
                            objects[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][3] != -1)
                            objects[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][3];
                    }
                    if (cellNeighbors[cellCol][1] != -1)
                        objects[cellRow][8] |= 1 << cellNeighbors[cellCol][1];
                    if (cellNeighbors[cellCol][3] != -1)
                        objects[cellRow][8] |= 1 << cellNeighbors[cellCol][3];
                    if (cellNeighbors[cellCol][2] != -1) {
                        objects[cellRow][8] |= 1 << cellNeighbors[cellCol][2];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][1] != -1)
                            objects[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][3] != -1)
                            objects[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][3];
                    }
                }
            }
        }

        // frameTime is reset after loading, so the next frameDelta measured by run leaves out the
        // loading time.
        frameTime = System.currentTimeMillis();
        System.gc();
        readyAt = frameTime + 250;
    }

    /**
     * Jumps the view to a point placed 48 pixels from the left and 45 from the top, then clamps it
     * to the level. Example: spawn (30, 200) in a 300x260 level gives a camera at (0, 155).
     */
    private void setCamera(int x, int y) {
        targetCamX = x - 48;
        targetCamY = y - 45;
        if (targetCamX < 0) targetCamX = 0;
        if (targetCamY < 0) targetCamY = 0;
        if (targetCamX > levelWidth - 96) targetCamX = levelWidth - 96;
        if (targetCamY > levelHeight - 65) targetCamY = levelHeight - 65;
        cameraX = targetCamX;
        cameraY = targetCamY;
    }

    /**
     * Exact-match contact test: the top surface at y == top, the underside at top+13+12, and the
     * sides at right+6 or left-6. Returns a platform index, an index + 1024 for a type-3 object, or
     * -1.
     */
    private int findPlatformAt(int wx, int wy) {
        // Tests are exact, so an enemy must sit exactly on a surface line: a top, 25 pixels under
        // a solid's top, or 6 pixels beside it. Example: an enemy at (50, 40) over a solid at x
        // 39, width 26, top 40 returns that solid's index.
        for (int i = 0; i < solids.length; i++) {
            if (wy == solids[i][1]) {
                if (wx >= solids[i][0]
                        && wx <= solids[i][0] + solids[i][2]) return i;
            } else if (wy == solids[i][1] + 13 + 12) {
                if (wx >= solids[i][0]
                        && wx <= solids[i][0] + solids[i][2]) return i;
            } else if (wx == solids[i][0] + solids[i][2] + 6) {
                if (wy >= solids[i][1] && wy <= solids[i][1] + 13) return i;
            } else if (wx == solids[i][0] - 6) {
                if (wy >= solids[i][1] && wy <= solids[i][1] + 13) return i;
            }
        }
        for (int i = 0; i < objects.length; i++) {
            // Among objects, only bumpable blocks (type 3) can carry enemies, and they use their
            // own height.
            if (objects[i][3] != 3) continue;
            if (wy == objects[i][1]) {
                if (wx >= objects[i][0]
                        && wx <= objects[i][0] + objects[i][2]) return i + 1024;
            } else if (wy == objects[i][1] + objects[i][4] + 12) {
                if (wx >= objects[i][0]
                        && wx <= objects[i][0] + objects[i][2]) return i + 1024;
            } else if (wx == objects[i][0] + objects[i][2] + 6) {
                if (wy >= objects[i][1] && wy <= objects[i][1] + objects[i][4]) return i + 1024;
            } else if (wx == objects[i][0] - 6) {
                if (wy >= objects[i][1] && wy <= objects[i][1] + objects[i][4]) return i + 1024;
            }
        }
        return -1;
    }

    /**
     * Stores the surface under the enemy in column 11: a solid index, an object index plus 1024,
     * or -1. Walking types 1, 2 and 6 and circling type 4 move only while it is not -1.
     */
    private void attachEnemy(int enemyIdx) {
        enemies[enemyIdx][11] = findPlatformAt(enemies[enemyIdx][0], enemies[enemyIdx][1]);
    }

    /**
     * Puts every moving part of the current level back to its start without rereading the file;
     * startLevel and the Retry choices call it.
     */
    private void resetLevel() {
        // In a time attack the limit comes from levelData column 6 and the timer counts up from
        // 0. Otherwise it counts down from timeLimit.
        if (timeAttack) { timeLimit = BrinoZo_2.levelData[levelId][6]; timeLeft = 0; }
        else timeLeft = timeLimit;

        // prevX and prevY match the current position, so the first collision test sees no
        // movement.
        prevX = playerX;
        prevY = playerY;
        // The player starts with full lives, facing left, without power and holding nothing.
        lives = 5;
        velX = 0; velY = 0;
        facing    = 1;
        actionState       = 0;
        nextPhase    = -1;
        animFrame  = 0;
        animLength   = 1;
        animStart  = 5;
        invulnTimer = 0;
        powerActive     = false;
        gravityOn = 1;
        throwing  = 0;
        throwActive  = 0;
        fruitCount   = 0;

        // Pickups show again unless in a time attack.
        for (int idx = 0; idx < pickups.length; idx++) {
            if (timeAttack) pickups[idx][3] = 0;
            else           pickups[idx][3] = 1;
        }

        // Enemies return to their spawn point, re-attached to the surface they stand on, with
        // their flags reset to just active; non-bouncing types get their start direction back from
        // column 15.
        for (int idx = 0; idx < enemies.length; idx++) {
            if (enemies[idx][2] != 5) attachEnemy(idx);
            enemies[idx][8] = enemies[idx][0];
            enemies[idx][9] = enemies[idx][1];
            enemies[idx][12] = enemies[idx][0] << 16;
            enemies[idx][13] = enemies[idx][1] << 16;
            enemies[idx][7] = 0;
            enemies[idx][10] = 0;
            enemies[idx][6]  = 1;
            if (enemies[idx][2] != 0 && enemies[idx][2] != 7)
                enemies[idx][3] = enemies[idx][15];
        }

        for (int idx = 0; idx < springCount; idx++) {
            projectiles[idx][0] = 0;
            projectiles[idx][1] = 0;
            projectiles[idx][2] = 0;
            projectiles[idx][3] = 0;
            projectiles[idx][4] = 0;
        }

        // Moving platforms and other types below 4 restart at their base offset with their file
        // speed in column 6; types 4 and up get state 0, which leaves blocks intact and gates
        // closed.
        for (int idx = 0; idx < objects.length; idx++) {
            objects[idx][7] = 0;
            if (objects[idx][3] >= 4) objects[idx][6] = 0;
            else objects[idx][6] = objects[idx][5];
        }

        // Placed platforms, particles and life items are cleared; column 4 -1 means a platform
        // holds no enemy.
        for (int idx = 0; idx < 3; idx++) {
            platforms[idx][0] = 0;
            platforms[idx][1] = 0;
            platforms[idx][2] = 0;
            platforms[idx][3] = 0;
            platforms[idx][4] = -1;
        }

        for (int idx = 0; idx < 9; idx++) {
            particles[idx][0] = 0;
            particles[idx][1] = 0;
            particles[idx][2] = 0;
            particles[idx][3] = 0;
            particles[idx][4] = 0;
            particles[idx][5] = 0;
        }

        for (int idx = 0; idx < 3; idx++) {
            dustEffects[idx][0] = 0;
            dustEffects[idx][1] = 0;
            dustEffects[idx][2] = 0;
            dustEffects[idx][4] = 0;
            dustEffects[idx][3] = 0;
        }

        // effectPos[2] -1 means no burst is running.
        effectPos[0] = 0;
        effectPos[1] = 0;
        effectPos[2] = -1;
        // 786432 is 12 << 16, i.e. 12.0 in 16.16. The final actionState is 8, which runFrame treats as a
        // phase without timer or triggers.
        animFrame   = 786432;
        actionState        = 8;
        nextPhase     = -1;
        // bannerTimer shows the level title for 3000 ms, while menuStartTime times the fruit flash
        // and menuTimer the banner slide during play.
        bannerTimer   = 3000;
        menuStartTime = 0;
        menuTimer      = 0;
    }

    /**
     * One game step followed by its drawing. Objects and enemies move first, then the player;
     * collisions are resolved after movement and drawFrame renders the result. States 8 and 9 skip
     * the timer and all collision while their animation runs.
     */
    private void runFrame() {
        try {
            updateObjects();
            updateEnemies();
            if (lives > 0) {
                updatePlayer();
                if (actionState != 8 && actionState != 9) {
                    // The timer runs only outside world 1 and outside each world's level 0. It
                    // counts in whole seconds since lastSecond.
                    if (levelNum != 0 && worldNum != 1) {
                        if (timeAttack) {
                            if (timeLeft < 999)
                                timeLeft += BrinoZo_2.currentSeconds() - lastSecond;
                        } else {
                            timeLeft -= BrinoZo_2.currentSeconds() - lastSecond;
                            if (timeLeft <= 0) {
                                updateHurt();
                                lives = 0;
                                showHud = true;
                            }
                        }
                    }
                    // The bitwise | makes all three handlers run every frame, and updateFall
                    // starts a fall only when none reported ground under an idle or running
                    // player; updateTriggers returns 0 in every case.
                    if ((handleSolidCollide() | handleObjectCollide() | updateTriggers()) == 0
                            && (actionState == 0 || actionState == 1))
                        updateFall();
                    collectPickups();
                    handleEnemyCollide();
                    updateThrow();
                }
                // lastSecond is refreshed each frame while lives remain, so time spent in states 8
                // and 9 is never taken off the timer afterwards.
                lastSecond = BrinoZo_2.currentSeconds();
            } else {
                updateFallOff();
            }
        } catch (Exception ex) {
            // Any exception in the step ends the application.
            game.destroyApp(true);
        }

        if (!paused && !loading)
            drawFrame();
    }

    /**
     * Turns a frame counter into a 0, 1, 2, 1 cycle for three-frame animations: 7 gives 7 % 4 = 3,
     * shown as 1.
     */
    private int pickFrame(int value) {
        frameIdx = (byte)(value % 4);
        if (frameIdx == 3) frameIdx = 1;
        return frameIdx;
    }

    /**
     * Draws one frame in layers, from back to front: background, solids, pickups, objects,
     * enemies, triggers, arrows, platforms, moving platforms, particles, exit, effects, signs'
     * messages, player, timer, title and the top HUD. Everything is culled against the 96x65 view
     * at cameraX and cameraY.
     */
    private void drawFrame() {
        try {
            int offX, offY;
            int a, b, i, j, k, dx, dy;
            if (lives > 0) {
                // The camera follows only while lives remain, so the view stays still during the
                // fall-off.
                updateCamera();
            }
            offX = 0;
            offY = 0;
            // parallax background
            if (levelWidth > 96) {
                offX = 0 - 0 * (cameraX * 100 / (levelWidth - 96)) / 100;
            }
            // The guard keeps the divisor levelHeight - 65 positive, so a map no taller than the
            // screen never divides by zero.
            if (levelHeight > 65) {
                // The background scrolls up to 63 pixels as the camera moves down the map.
                // Example: levelHeight 130 with cameraY 65 gives 100 percent and an offset of -63.
                offY = 0 - 63 * (cameraY * 100 / (levelHeight - 65)) / 100;
            }
            // The background goes first; every later layer is drawn over it in order.
            graphics.drawImage(images[42 + bgIndex], offX, offY,
                    Graphics.TOP | Graphics.LEFT);
            i = 0;
            while (i < solids.length) {
                // Bit currentCell of solids[i][3] decides whether the solid exists in the
                // current cell.
                if ((solids[i][3] & (1 << currentCell)) == 0) {
                    i++;
                    continue;
                }
                // Solids wholly outside the view are skipped.
                if (solids[i][0] > cameraX + 96
                        || solids[i][0] + solids[i][2] < cameraX
                        || solids[i][1] > cameraY + 65
                        || solids[i][1] + 13 < cameraY) {
                    i++;
                    continue;
                }
                // clipLeft and clipRight are fields reused for each platform, so they must be
                // reset here or the previous platform's cuts would leak into this one.
                clipLeft = 0;
                clipRight = 0;
                // A solid no wider than one tile is drawn with frame 3; wider ones get a left cap
                // (frame 0), middle pieces and a right cap (frame 1).
                if (solids[i][2] <= 13) {
                    drawTile(images[tileStyle],
                            solids[i][0] - cameraX, solids[i][1] - cameraY, 3,
                            13, 13);
                } else {
                    // If the platform starts more than one tile left of the camera, the left cap
                    // is skipped. clipLeft then records how many hidden pixels the middle loop can
                    // jump over.
                    if (solids[i][0] < cameraX - 13) {
                        clipLeft = cameraX - 13 - solids[i][0];
                    } else {
                        drawTile(images[tileStyle], solids[i][0] - cameraX,
                                solids[i][1] - cameraY, 0, 13, 13);
                    }
                    // If the platform ends more than one tile past the right edge, clipRight
                    // holds the hidden length. A nonzero value also suppresses the right cap at
                    // the end.
                    if (solids[i][0] + solids[i][2] > cameraX + 96
                            + 13) {
                        clipRight = solids[i][0] + solids[i][2]
                                - (cameraX + 96 + 13);
                    }
                    // Middle pieces run from b to a. While more than 39 pixels remain, a 39-pixel
                    // piece from the next strip is drawn and b moves 39; otherwise a 13-pixel
                    // frame 2 tile. Example: width 104 unclipped gives a = 91, b = 13: a wide
                    // piece at 13, tiles at 52, 65 and 78, then the cap at 91.
                    if (solids[i][2] > 13) {
                        a = solids[i][2] - 13
                                - (clipRight - (clipRight % 13));
                        b = 13 + (clipLeft - (clipLeft % 13));
                        while (b < a) {
                            if (a - b > 39) {
                                drawTile(images[tileStyle + 1], solids[i][0] + b - cameraX,
                                        solids[i][1] - cameraY, 0, 39, 13);
                                b += 26;
                            } else {
                                drawTile(images[tileStyle], solids[i][0] + b - cameraX,
                                        solids[i][1] - cameraY, 2, 13, 13);
                            }
                            b += 13;
                        }
                    }
                    if (clipRight == 0) {
                        drawTile(images[tileStyle],
                                solids[i][0] + solids[i][2] - 13 - cameraX,
                                solids[i][1] - cameraY, 1, 13, 13);
                    }
                }
                i++;
            }
            // pickupFlipTime steps by BLINK_PERIOD, so the bob changes every 250 ms of frameTime.
            if (frameTime >= pickupFlipTime) {
                if (pickupBobY == -1) {
                    pickupBobY = 0;
                } else {
                    pickupBobY = -1;
                }
                pickupFlipTime += BLINK_PERIOD;
            }
            // Pickups are culled vertically only, and type 6 ones are not drawn here.
            for (k = 0; k < pickups.length; k++) {
                if (pickups[k][1] + 6 >= cameraY
                        && pickups[k][1] - 6 <= cameraY + 65
                        && (pickups[k][3] & 1) != 0
                        && pickups[k][2] != 6) {
                    if (pickups[k][2] == 5) {
                        drawTile(images[10], pickups[k][0] - 6 - cameraX,
                                pickups[k][1] - 6 - cameraY + pickupBobY, 0, 14, 13);
                    } else {
                        drawTile(images[5], pickups[k][0] - 6 - cameraX,
                                pickups[k][1] - 6 - cameraY + pickupBobY, pickups[k][2],
                                13, 13);
                    }
                }
            }
            // Dropped fruit blinks faster and faster: each toggle takes 33 ms off an interval that
            // starts at 300, so after ten toggles it is 0 or below; the fruit then stays shown
            // with interval 0, which lets collectPickups take it.
            for (k = 0; k < coinItems.length; k++) {
                if (coinItems[k][3] == 1) {
                    if (coinItems[k][1] + 6 >= cameraY
                            && coinItems[k][1] - 6 <= cameraY + 65
                            && coinLocks[k][1] != 0) {
                        drawTile(images[5], coinItems[k][0] - 6 - cameraX,
                                coinItems[k][1] - 6 - cameraY + pickupBobY, coinItems[k][2],
                                13, 13);
                    }
                    if (frameTime >= coinLocks[k][2]) {
                        coinLocks[k][0] -= 33;
                        coinLocks[k][1] = coinLocks[k][1] == 0 ? 1 : 0;
                        coinLocks[k][2] = frameTime + coinLocks[k][0];
                    }
                    if (coinLocks[k][0] <= 0) {
                        coinLocks[k][1] = 1;
                        coinLocks[k][0] = 0;
                    }
                }
            }
            for (k = 0; k < objects.length; k++) {
                switch (objects[k][3]) {
                    // Bumpable blocks are drawn tile by tile from images[25]; the one in hoverIdx
                    // shows the bump lift.
                    case 3:
                        if (objects[k][0] <= cameraX + 96
                                && objects[k][0] + objects[k][2] >= cameraX
                                && objects[k][1] <= cameraY + 65
                                && objects[k][1] + objects[k][4] >= cameraY) {
                            if (hoverIdx == k) {
                                // swingTimer is 16.16 fixed point and grows by 531 per frameDelta.
                                // The lift is 10 pixels between 1.0 and 2.0 and 6 pixels
                                // otherwise. At 3.0 (196608) the grab ends, which takes about 370
                                // units of frameDelta in total. swingTimer is not reset here.
                                swingTimer += 531 * frameDelta;
                                dy = (swingTimer >= 65536 && swingTimer <= 131072) ? 10 : 6;
                                for (j = 0; j < objects[k][4]; j += 13) {
                                    for (i = 0; i < objects[k][2]; i += 13) {
                                        // Only the tile whose x equals anchorX exactly is lifted
                                        // fully, and the tiles exactly 13 away are lifted by half.
                                        // So anchorX must sit on the object's 13-pixel grid, or no
                                        // tile moves.
                                        dx = Math.abs(anchorX - (objects[k][0] + i));
                                        if (dx == 0) {
                                            drawTile(images[25], objects[k][0] + i - cameraX,
                                                    objects[k][1] + j - cameraY - dy, 0, 13, 13);
                                        } else {
                                            if (dx == 13) {
                                                drawTile(images[25], objects[k][0] + i - cameraX,
                                                        objects[k][1] + j - cameraY - (dy / 2), 0, 13, 13);
                                            } else {
                                                drawTile(images[25], objects[k][0] + i - cameraX,
                                                        objects[k][1] + j - cameraY, 0, 13, 13);
                                            }
                                        }
                                    }
                                }
                                if (swingTimer >= 196608) {
                                    hoverIdx = -1;
                                }
                            } else {
                                for (j = 0; j < objects[k][4]; j += 13) {
                                    for (i = 0; i < objects[k][2]; i += 13) {
                                        drawTile(images[25], objects[k][0] + i - cameraX,
                                                objects[k][1] + j - cameraY, 0, 13, 13);
                                    }
                                }
                            }
                        }
                        break;
                    // Breakable blocks (type 5) show only while intact, with column 6 at 0.
                    case 5:
                        if (objects[k][0] <= cameraX + 96
                                && objects[k][0] + 13 >= cameraX
                                && objects[k][1] <= cameraY + 65
                                && objects[k][1] + 13 >= cameraY
                                && objects[k][6] == 0) {
                            drawTile(images[26], objects[k][0] - cameraX,
                                    objects[k][1] - cameraY, 0, 13, 13);
                        }
                        break;
                    case 6:
                        // Gates (type 6): column 7 is a frame clock with frames 4096 apart. Once
                        // opened it grows by 262 per millisecond up to 12288, frame 3, in about 47
                        // ms, and on a map it jumps straight there.
                        if (objects[k][7] > 0 && objects[k][7] < 12288) {
                            if (levelNum == 0) {
                                objects[k][7] = 12288;
                            } else {
                                objects[k][7] += 524 * frameDelta / 2;
                            }
                        }
                        if (objects[k][0] <= cameraX + 96
                                && objects[k][0] + 13 >= cameraX
                                && objects[k][1] <= cameraY + 65
                                && objects[k][1] + 13 >= cameraY) {
                            drawTile(images[33], objects[k][0] - cameraX,
                                    objects[k][1] - cameraY, objects[k][7] >> 12,
                                    13, 13);
                        }
                        break;
                    // Switches (type 7) show frame 0 or 1 from column 7.
                    case 7:
                        if (objects[k][0] <= cameraX + 96
                                && objects[k][0] + 13 >= cameraX
                                && objects[k][1] <= cameraY + 65
                                && objects[k][1] + 13 >= cameraY) {
                            drawTile(images[34], objects[k][0] - cameraX,
                                    objects[k][1] - cameraY, objects[k][7], 13, 13);
                        }
                        break;
                }
            }
            for (k = 0; k < enemies.length; k++) {
                // Enemies are skipped when inactive or more than 7 pixels outside the view
                // vertically; bit 8 of their flags picks the knocked-off frame.
                if ((enemies[k][6] & 1) == 0 || enemies[k][9] + 7 < cameraY
                        || enemies[k][9] - 7 > cameraY + 65) {
                    continue;
                }
                if ((enemies[k][6] & 8) == 0) {
                    // On the ground type 7 takes its frame from its timer in column 7: 1 for 1 to
                    // 99 and 800 to 899, 4 for 100 to 199, 700 to 799 and 900 to 999, else 0. In
                    // the air it shows frame 2 while rising.
                    if (enemies[k][2] == 7) {
                        if (enemies[k][7] > -1) {
                            if (enemies[k][7] < 100 && enemies[k][7] > 0) {
                                enemies[k][10] = 65536;
                            } else if (enemies[k][7] >= 100 && enemies[k][7] < 200) {
                                enemies[k][10] = 262144;
                            } else if ((enemies[k][7] >= 700 && enemies[k][7] < 800)
                                    || (enemies[k][7] >= 900 && enemies[k][7] < 1000)) {
                                enemies[k][10] = 262144;
                            } else if (enemies[k][7] >= 800 && enemies[k][7] < 900) {
                                enemies[k][10] = 65536;
                            } else {
                                enemies[k][10] = 0;
                            }
                        } else {
                            if (enemies[k][14] > 0) {
                                enemies[k][10] = 131072;
                            } else {
                                enemies[k][10] = 0;
                            }
                        }
                        // Bit 0 of the direction picks the unflipped sheet, so direction 1 faces
                        // left. A second sprite from images[52] rides above the body, shifted on
                        // frame 2 and by the falling speed in the air.
                        if ((enemies[k][3] & 1) != 0) {
                            drawTile(images[51], enemies[k][8] - 6 - cameraX, enemies[k][9] - 14
                                    - cameraY, enemies[k][10] >> 16, 13, 14);
                            dx = 0;
                            dy = 0;
                            if (enemies[k][10] >> 16 == 2) {
                                dx = 2;
                                dy = 3;
                            }
                            if (enemies[k][14] <= 0) {
                                if (enemies[k][7] <= -1) {
                                    dy -= enemies[k][14] / 2000 - 4;
                                }
                            }
                            drawTile(images[52], enemies[k][8] - 6 - cameraX, enemies[k][9] - 14
                                    - cameraY - 4 - dy, dx, 13, 13);
                        } else {
                            drawTileFlipped(images[51], enemies[k][8] - 6 - cameraX,
                                    enemies[k][9] - 14 - cameraY,
                                    enemies[k][10] >> 16, 5, 13, 14);
                            dx = 0;
                            dy = 0;
                            if (enemies[k][10] >> 16 == 2) {
                                dx = 2;
                                dy = 3;
                            }
                            if (enemies[k][14] <= 0) {
                                if (enemies[k][7] <= -1) {
                                    dy -= enemies[k][14] / 2000 - 4;
                                }
                            }
                            drawTileFlipped(images[52], enemies[k][8] - 6 - cameraX, enemies[k][9]
                                    - 14 - cameraY - 4 - dy, dx, 5, 13, 13);
                        }
                    } else {
                        if ((enemies[k][3] & 1) != 0) {
                            // Image per type: type 0 uses 51 and types 1 to 6 use 45 to 50.
                            // Flipped strips have 5 frames for type 0 and 4 otherwise.
                            drawTile(images[enemies[k][2] == 0 ? 51 : 45 + enemies[k][2] - 1],
                                    enemies[k][8] - 6 - cameraX, enemies[k][9] - 14 - cameraY,
                                    pickFrame(enemies[k][10] >> 16), 13, 14);
                        } else {
                            drawTileFlipped(images[enemies[k][2] == 0 ? 51 : 45 + enemies[k][2] - 1],
                                    enemies[k][8] - 6 - cameraX, enemies[k][9] - 14 - cameraY,
                                    pickFrame(enemies[k][10] >> 16), enemies[k][2] == 0 ? 5 : 4, 13, 14);
                        }
                    }
                } else {
                    // Knocked-off enemies show frame 3 and, for type 7, the top sprite offset by
                    // the falling speed in column 14.
                    if ((enemies[k][3] & 1) != 0) {
                        drawTile(images[enemies[k][2] == 0 ? 51 : 45 + enemies[k][2] - 1], enemies[k][8] - 6 - cameraX,
                                enemies[k][9] - 14 - cameraY, 3, 13, 14);
                        if (enemies[k][2] == 7) {
                            drawTile(images[52],
                                    enemies[k][8] - 6 - cameraX
                                            + ((enemies[k][14] / 1500) - 2),
                                    enemies[k][9] - 14 - cameraY
                                            + ((enemies[k][14] / 1500) - 6), 4, 13, 13);
                        }
                    } else {
                        drawTileFlipped(images[enemies[k][2] == 0 ? 51 : 45 + enemies[k][2] - 1],
                                enemies[k][8] - 6 - cameraX, enemies[k][9] - 14 - cameraY, 3,
                                (enemies[k][2] % 7 == 0) ? 5 : 4, 13, 14);
                        if (enemies[k][2] == 7) {
                            drawTileFlipped(
                                    images[52],
                                    enemies[k][8] - 6 - cameraX
                                            - ((enemies[k][14] / 1500) - 2),
                                    enemies[k][9] - 14 - cameraY
                                            + ((enemies[k][14] / 1500) - 6), 4, 5, 13, 13);
                        }
                    }
                }
            }
            if (springCount > 0) {
                for (k = 0; k < projectiles.length; k++) {
                    // Active shots are drawn 11x11 with a 0, 1, 2, 1 cycle from their own clock.
                    if (projectiles[k][2] == 1) {
                        drawTile(images[15], (projectiles[k][0] >> 16) - 6 - cameraX, (projectiles[k][1] >> 16)
                                - 11 - 1 - cameraY, pickFrame(projectiles[k][4] >> 16), 11, 11);
                    }
                }
            }
            // findTrigger runs before the triggers are drawn, so the sign hover and door messages
            // below use this frame's position.
            findTrigger();
            hoverIndex = -1;
            for (k = 0; k < triggers.length; k++) {
                if ((triggers[k][4] & 1) != 0) {
                    if (triggers[k][0] > cameraX + 96
                            || triggers[k][0] + triggers[k][2] < cameraX
                            || triggers[k][1] > cameraY + 65
                            || triggers[k][1] + 13 < cameraY) {
                        continue;
                    }
                    // Hazard strips (bit 1) are drawn like solids, with caps and middle tiles from
                    // images[31].
                    if (triggers[k][2] <= 13) {
                        drawTile(images[31], triggers[k][0] - cameraX, triggers[k][1] - cameraY, 3,
                                13, 13);
                    } else {
                        drawTile(images[31], triggers[k][0] - cameraX, triggers[k][1] - cameraY, 0,
                                13, 13);
                        if (triggers[k][2] > 13) {
                            for (j = 13; j < triggers[k][2] - 13; j += 13) {
                                drawTile(images[31], triggers[k][0] + j - cameraX,
                                        triggers[k][1] - cameraY, 2, 13, 13);
                            }
                        }
                        drawTile(images[31], triggers[k][0] + triggers[k][2] - 13 - cameraX,
                                triggers[k][1] - cameraY, 1, 13, 13);
                    }
                } else if ((triggers[k][4] & 4) != 0) {
                    if (triggers[k][0] - 7 > cameraX + 96
                            || triggers[k][0] + 26 < cameraX
                            || triggers[k][1] - 14 > cameraY + 65
                            || triggers[k][1] + 40 < cameraY) {
                        continue;
                    }
                    if (levelNum == 0) {
                        // This overwrites the gateLevel field for every level door it reaches,
                        // with six doors per world. Example: world 2, door 3 gives 9. Door number
                        // 5 is drawn only after bonusUnlocked.
                        gateLevel = (worldNum - 1) * 6 + triggers[k][5];
                        if (triggers[k][5] != 5 || bonusUnlocked && triggers[k][5] == 5) {
                            // The door image changes once the best score reaches the fruit count
                            // required in levelData[gateLevel][5].
                            if (fruitsGathered[gateLevel] < BrinoZo_2.levelData[gateLevel][5]) {
                                drawTile(images[39], triggers[k][0] - cameraX, triggers[k][1] - cameraY
                                        - 14, 0, 26, 40);
                            } else {
                                drawTile(images[38], triggers[k][0] - cameraX, triggers[k][1] - cameraY
                                        - 14, 0, 26, 40);
                            }
                        }
                    } else {
                        drawTile(images[39], triggers[k][0] - cameraX, triggers[k][1] - cameraY - 14,
                                0, 26, 40);
                    }
                } else if ((triggers[k][4] & 8) != 0) {
                    if (triggers[k][0] - 7 > cameraX + 96
                            || triggers[k][0] + 26 < cameraX
                            || triggers[k][1] - 14 > cameraY + 65
                            || triggers[k][1] + 40 < cameraY) {
                        continue;
                    }
                    drawTile(images[38], triggers[k][0] - cameraX, triggers[k][1] - cameraY - 14, 1,
                            26, 40);
                } else {
                    if ((triggers[k][4] & 16) != 0) {
                        if (triggers[k][0] - 6 > cameraX + 96
                                || triggers[k][0] + 32 < cameraX
                                || triggers[k][1] - 12 > cameraY + 65
                                || triggers[k][1] + 32 < cameraY) {
                            continue;
                        }
                        // Signs (bit 16) draw image 41 from 6 pixels above their box.
                        graphics.drawImage(images[41], triggers[k][0] - cameraX,
                                triggers[k][1] - cameraY - 6,
                                Graphics.TOP | Graphics.LEFT);
                        // triggerType is compared with the whole flag word, not just bit 16.
                        if (hasTrigger && triggerId == triggers[k][5]
                                && triggerType == triggers[k][4]) {
                            hoverIndex = k;
                        }
                    }
                }
            }
            if (levelNum == 0) {
                // World-map arrows are turned by their direction code; directions 1 and 3 wobble
                // sideways and the others up and down.
                for (k = 0; k < arrows.length; k++) {
                    if (arrows[k][0] - 13 > cameraX + 96
                            || arrows[k][0] + arrows[k][2] < cameraX
                            || arrows[k][1] - 13 > cameraY + 65
                            || arrows[k][1] + arrows[k][3] < cameraY) {
                        continue;
                    }
                    a = arrows[k][0] - cameraX;
                    b = arrows[k][1] - cameraY - 13;
                    if (arrows[k][4] == 1) {
                        i = 90;
                        a += arrowSignX;
                    } else if (arrows[k][4] == 2) {
                        i = 180;
                        b += arrowSignY;
                    } else if (arrows[k][4] == 3) {
                        i = 270;
                        a += arrowSignX;
                    } else {
                        i = 0;
                        b += arrowSignY;
                    }
                    directGraphics.drawImage(rotatedImages[0], a, b,
                            Graphics.TOP | Graphics.LEFT, i);
                }
                if (frameTime >= arrowFlipTime) {
                    arrowSignX *= -1;
                    arrowSignY *= -1;
                    arrowFlipTime += BLINK_PERIOD;
                }
            }
            for (k = 0; k < 3; k++) {
                if (platforms[k][2] > 0) {
                    // Above 65536 the platform is drawn every frame; at or below that it shows its
                    // normal frame only on odd frameCount and the alternate frame 4 or 5
                    // otherwise.
                    if (platforms[k][2] > 65536 || frameCount % 2 == 1) {
                        drawTile(images[35], platforms[k][0] - cameraX, platforms[k][1]
                                - cameraY, platforms[k][3], 13, 13);
                    } else {
                        if (platforms[k][4] == -1) {
                            drawTile(images[35], platforms[k][0] - cameraX,
                                    platforms[k][1] - cameraY, 4, 13, 13);
                        } else {
                            drawTile(images[35], platforms[k][0] - cameraX,
                                    platforms[k][1] - cameraY, 5, 13, 13);
                        }
                    }
                } else {
                    // An expired slot with a nonzero state plays a two-frame 21x21 burst: frame 0
                    // sets state 6, and the next draw shows frame 1 and frees the slot. images[37]
                    // is used when it held an enemy.
                    if (platforms[k][3] != 0) {
                        if (platforms[k][3] < 6) {
                            if (platforms[k][4] == -1) {
                                drawTile(images[36], platforms[k][0] - cameraX - 4, platforms[k][1]
                                        - cameraY - 4, 0, 21, 21);
                            } else {
                                drawTile(images[37], platforms[k][0] - cameraX - 4, platforms[k][1]
                                        - cameraY - 4, 0, 21, 21);
                            }
                            platforms[k][3] = 6;
                        } else {
                            if (platforms[k][4] == -1) {
                                drawTile(images[36], platforms[k][0] - cameraX - 4, platforms[k][1]
                                        - cameraY - 4, 1, 21, 21);
                            } else {
                                drawTile(images[37], platforms[k][0] - cameraX - 4, platforms[k][1]
                                        - cameraY - 4, 1, 21, 21);
                            }
                            platforms[k][3] = 0;
                            platforms[k][4] = -1;
                        }
                    }
                }
            }
            // Moving platforms draw one 13-pixel image per tile, offset by column 7: vertically
            // for type 1 and sideways for type 2.
            for (k = 0; k < objects.length; k++) {
                switch (objects[k][3]) {
                    case 1:
                        for (i = 0; i < objects[k][2]; i += 13) {
                            graphics.drawImage(images[32], objects[k][0] + i - cameraX, objects[k][1]
                                    + (objects[k][7] >> 16) - cameraY, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        for (i = 0; i < objects[k][2]; i += 13) {
                            graphics.drawImage(images[32], objects[k][0] + (objects[k][7] >> 16) + i
                                    - cameraX, objects[k][1] - cameraY, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;
                }
            }
            if (particleCount > 0) {
                // Block debris particles each show frame k % 3 + 1 of images[26].
                for (k = 0; k < 9; k++) {
                    if (particles[k][5] == 1) {
                        drawTile(images[26], (particles[k][0] >> 16) - cameraX, (particles[k][1] >> 16)
                                - cameraY, k % 3 + 1, 13, 13);
                    }
                }
            }
            // The 24x24 burst frame comes from the clock that updateObjects advances.
            if (effectPos[2] > -1) {
                drawTile(images[8], effectPos[0] - cameraX, effectPos[1] - cameraY,
                        effectPos[2] >> 16, 24, 24);
            }
            for (k = 0; k < 3; k++) {
                // Life items blink in their last 2000 ms, shown on odd frames only, and their
                // frame toggles each time they are drawn.
                if (dustEffects[k][2] > 0
                        && (dustEffects[k][2] > 2000 || frameCount % 2 == 1)) {
                    if (dustEffects[k][4] == 0) {
                        drawTile(images[19], dustEffects[k][0] - cameraX, dustEffects[k][1] - cameraY,
                                dustEffects[k][3], 6, 10);
                    } else {
                        drawTile(images[17], dustEffects[k][0] - cameraX, dustEffects[k][1] - cameraY,
                                dustEffects[k][3], 10, 16);
                    }
                    dustEffects[k][3] = 1 - dustEffects[k][3];
                }
            }
            if (hoverIndex != -1) {
                // hintFirstPage is raised only when the hovered sign changes, but it is raised on
                // every frame with no hover.
                if (lastHoverIndex != hoverIndex) {
                    lastHoverIndex = hoverIndex;
                    hintFirstPage = true;
                }
                drawHintBox(triggerId);
            } else {
                hintFirstPage = true;
            }
            // Door and warp messages. On the map a door shows its goal, its best score, its time
            // attack time or the bonus text; inside a level, doors show tutorial texts in world 1
            // and a return question elsewhere.
            for (k = 0; k < triggers.length; k++) {
                if ((triggers[k][4] & 4) != 0) {
                    if (levelNum == 0) {
                        gateLevel = (worldNum - 1) * 6 + triggers[k][5];
                        if (hasTrigger && triggerId == triggers[k][5]
                                && triggerType == triggers[k][4]) {
                            if (triggers[k][5] == 5) {
                                if (bonusUnlocked) {
                                    if (fruitsGathered[gateLevel] > 0) {
                                        drawMessageBox("Bonus Level", "completed!");
                                    } else {
                                        drawMessageBox("Enter the", "Bonus Level!");
                                    }
                                }
                            } else {
                                if (fruitsGathered[gateLevel] < BrinoZo_2.levelData[gateLevel][5]) {
                                    drawMessageBox("Gather "
                                            .concat(String.valueOf(String
                                                    .valueOf(BrinoZo_2.levelData[gateLevel][5]))), "fruits inside.");
                                } else if (fruitsGathered[gateLevel] == 20 && goSuper) {
                                    // A bestTimes value of -1 means no record, so the target time
                                    // from levelData[gateLevel][6] is shown instead.
                                    if (bestTimes[gateLevel] == -1) {
                                        // Times print as minutes, then the tens and units of the
                                        // seconds, so 95 gives 1:35.
                                        drawMessageBox("Time Attack", String.valueOf(String
                                                .valueOf(new StringBuffer("Time: ")
                                                        .append(
                                                                BrinoZo_2.levelData[gateLevel][6] / 60)
                                                        .append(":")
                                                        .append(
                                                                (BrinoZo_2.levelData[gateLevel][6] - ((BrinoZo_2.levelData[gateLevel][6] / 60) * 60)) / 10)
                                                        .append(
                                                                (BrinoZo_2.levelData[gateLevel][6] - ((BrinoZo_2.levelData[gateLevel][6] / 60) * 60))
                                                                        % 10))));
                                    } else {
                                        drawMessageBox("Time Attack", String.valueOf(String
                                                .valueOf(new StringBuffer("Best: ")
                                                        .append(bestTimes[gateLevel] / 60)
                                                        .append(":")
                                                        .append(
                                                                (bestTimes[gateLevel] - ((bestTimes[gateLevel] / 60) * 60)) / 10)
                                                        .append(
                                                                (bestTimes[gateLevel] - ((bestTimes[gateLevel] / 60) * 60))
                                                                        % 10))));
                                    }
                                } else {
                                    drawMessageBox("Done! Best", String.valueOf(String
                                            .valueOf(new StringBuffer("score is ").append(fruitsGathered[gateLevel])
                                                    .append("."))));
                                }
                            }
                        }
                    } else {
                        if (hasTrigger && triggerId == triggers[k][5]
                                && triggerType == triggers[k][4]) {
                            if (worldNum == 1) {
                                switch (levelNum) {
                                    case 1:
                                        drawMessageBox("Press \'5\' to", "activate me.");
                                        break;
                                    case 2:
                                        drawMessageBox("Exit to", "Tutorial 3.");
                                        break;
                                    case 3:
                                        if (quitToMenu) {
                                            drawMessageBox("Exit to", "Main Menu.");
                                            break;
                                        } else {
                                            drawMessageBox("Go to", "World Map 1.");
                                            break;
                                        }
                                }
                            } else {
                                drawMessageBox("Go out to the", "World Map?");
                            }
                        }
                    }
                } else {
                    if ((triggers[k][4] & 8) != 0) {
                        if (hasTrigger && triggerId == triggers[k][5] && triggerType == triggers[k][4]) {
                            // A warp door's id is one more than the world it names: id 3 reads 'Go
                            // to world 2?'.
                            drawMessageBox(String
                                    .valueOf(String.valueOf(new StringBuffer("Go to world ")
                                            .append(triggers[k][5] - 1).append("?"))), "");
                        }
                    }
                }
            }
            if (actionState == 9 || actionState == 8) {
                // animFrame >> 16 steps 0..3 draw player frames 9..12, and steps 4..10 draw
                // frames 0..6 of the 32x32 sheet. Later steps draw nothing.
                switch (animFrame >> 16) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (facing == 1) {
                            drawTile(images[44], (playerX >> 16) - 8 - cameraX,
                                    (playerY >> 16) - 17 - cameraY, 9 + (animFrame >> 16),
                                    16, 17);
                        } else {
                            drawTileFlipped(images[44], (playerX >> 16) - 8 - cameraX,
                                    (playerY >> 16) - 17 - cameraY, 9 + (animFrame >> 16), 15,
                                    16, 17);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        if (facing == 1) {
                            drawTile(images[67], (playerX >> 16) - 16 - cameraX,
                                    (playerY >> 16) - 8 - 16 - cameraY, -4 + (animFrame >> 16),
                                    32, 32);
                        } else {
                            drawTileFlipped(images[67], (playerX >> 16) - 16 - cameraX,
                                    (playerY >> 16) - 8 - 16 - cameraY, -4 + (animFrame >> 16),
                                    7, 32, 32);
                        }
                        break;
                }
            } else {
                // While invulnTimer runs, the player is hidden on alternate frames unless powerActive,
                // which keeps it visible.
                if (invulnTimer > 0) {
                    if (powerActive) {
                        blinkOn = true;
                    } else {
                        blinkOn = !blinkOn;
                    }
                } else {
                    blinkOn = true;
                }
                // The hit flash replaces the player sprite for one drawn frame.
                if (flashPending) {
                    if (facing == 1) {
                        drawTile(images[7], (playerX >> 16) - 8 - cameraX - 5, (playerY >> 16)
                                - 17 - cameraY - 5, 0, 31, 31);
                    } else {
                        drawTileFlipped(images[7], (playerX >> 16) - 8 - cameraX - 5, (playerY >> 16)
                                - 17 - cameraY - 5, 0, 1, 31, 31);
                    }
                    flashPending = false;
                    // The effect at statueTimer starts only if none is already running. Its anchor is
                    // 3 pixels to the side, depending on facing, and 6 pixels above the
                    // sprite's top.
                    if (statueTimer == 0) {
                        if (facing == 1) {
                            statueX = (playerX >> 16) - 8 - 3;
                        } else {
                            statueX = (playerX >> 16) - 8 + 3;
                        }
                        statueY = (playerY >> 16) - 17 - 6;
                        statueTimer = 1;
                    }
                } else if (blinkOn) {
                    if (facing == 1) {
                        drawTile(images[44], (playerX >> 16) - 8 - cameraX, (playerY >> 16) - 17
                                - cameraY, (animFrame >> 16) % animLength + animStart,
                                16, 17);
                    } else {
                        drawTileFlipped(images[44], (playerX >> 16) - 8 - cameraX,
                                (playerY >> 16) - 17 - cameraY, (animFrame >> 16)
                                        % animLength + animStart, 15, 16, 17);
                    }
                    // hitPending is consumed the next time the player is drawn and becomes flashPending.
                    // On the following frame, the 31x31 frame is drawn instead of the player.
                    if (hitPending) {
                        hitPending = false;
                        flashPending = true;
                    }
                }
                // A held or flying object: platforms use images[35] frame 2, or 3 when carrying an
                // enemy; blocks use images[26].
                if (throwActive > 0 || throwing > 0) {
                    if (throwType == 0) {
                        if (carryingEnemy) {
                            drawTile(images[35], (shotX >> 16) - cameraX, (shotY >> 16)
                                    - cameraY, 3, 13, 13);
                        } else {
                            drawTile(images[35], (shotX >> 16) - cameraX, (shotY >> 16)
                                    - cameraY, 2, 13, 13);
                        }
                    } else {
                        drawTile(images[26], (shotX >> 16) - cameraX, (shotY >> 16)
                                - cameraY, 0, 13, 13);
                    }
                } else if (shotFrame > -1) {
                    if (shotFrame == 0) {
                        drawTile(images[35], (shotX >> 16) - cameraX, (shotY >> 16)
                                - cameraY, 1, 13, 13);
                        shotFrame = 1;
                    }
                }
                // statueTimer 1..5 shows effect frames 0..4, one per drawn frame, and then returns to
                // 0. statueX and statueY hold world coordinates, not screen coordinates.
                if (statueTimer > 0) {
                    drawTile(images[4], statueX - cameraX, statueY - cameraY,
                            statueTimer - 1, 16, 16);
                    statueTimer++;
                    if (statueTimer > 5) {
                        statueTimer = 0;
                    }
                }
            }
            // remaining time digits
            if (levelNum != 0 && worldNum != 1) {
                graphics.drawImage(images[9], 1, 57, Graphics.TOP
                        | Graphics.LEFT);
                // timeLeft is split into three digits: hundreds (capped at 10), tens and units.
                // Example: 257 draws 2, 5, 7.
                timeOnes = timeLeft % 10;
                hundreds = timeLeft / 100;
                if (hundreds > 10) {
                    hundreds = 10;
                }
                // At 30 or below, and unless timeAttack, the digits switch to the second image set
                // for half of every 500-unit period, and "HURRY UP!" is shown.
                if (timeAttack || timeLeft > 30 || frameTime % 500 < 250) {
                    drawTile(images[2], 10, 57, hundreds, 7, 8);
                    drawTile(images[2], 17, 57, (timeLeft - (hundreds * 100)
                            - timeOnes) / 10, 7, 8);
                    drawTile(images[2], 24, 57, timeOnes, 7, 8);
                    hurryWarned = false;
                } else {
                    drawTile(images[3], 10, 57, hundreds, 7, 8);
                    drawTile(images[3], 17, 57, (timeLeft - (hundreds * 100)
                            - timeOnes) / 10, 7, 8);
                    drawTile(images[3], 24, 57, timeOnes, 7, 8);
                    graphics.setFont(titleFont);
                    graphics.setColor(0xFFE532);
                    graphics.drawString("HURRY UP!", 50, 18,
                            Graphics.TOP | Graphics.HCENTER);
                    // hurryWarned is cleared on every normal half-period above, so sound 12 plays
                    // again on each flash. It stays silent while actionState is 8 or 9.
                    if (!hurryWarned && actionState != 9 && actionState != 8) {
                        game.playSound(12, true, false);
                        hurryWarned = true;
                    }
                }
            }
            // level title sliding in
            if (bannerTimer > 0) {
                if (levelNum == 0) {
                    graphics.drawImage(images[12], 48, 10, Graphics.TOP
                            | Graphics.HCENTER);
                    // On the world map, the title image stays only while pendingKey is 666; otherwise
                    // it is dropped after this one frame.
                    if (pendingKey != 666) {
                        bannerTimer = 0;
                    }
                } else {
                    // menuTimer is 16.16 fixed point and grows by 10240 per frameDelta. It is
                    // capped at 94 << 16 (6160384), which leaves the slide 94 pixels across.
                    // Example: a frameDelta of 50 moves it about 7.8 pixels per frame, so it
                    // finishes in about 12 frames.
                    menuTimer += frameDelta * 10240;
                    if (menuTimer > 6160384) {
                        menuTimer = 6160384;
                    }
                    // The title slides in for the first 1000 ms (bannerTimer above 2000), then
                    // blinks, shown 200 of every 400 ms.
                    if (bannerTimer > 2000 || bannerTimer % 400 > 200) {
                        if (worldNum == 1) {
                            // World 1 slides images 40 and 13 in from both sides; other worlds
                            // slide in 14 and 11 and drop the level title 20 + levelNum - 1 from
                            // above.
                            graphics.drawImage(images[40], 112 - (menuTimer >> 16), 22,
                                    Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[13], (menuTimer >> 16) - 80, 20, Graphics.TOP
                                    | Graphics.LEFT);
                        } else {
                            graphics.drawImage(images[14], 112 - (menuTimer >> 16), 22,
                                    Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[11], (menuTimer >> 16) - 80, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            graphics.drawImage(images[20 + levelNum - 1], 64, (menuTimer >> 16) - 79,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                bannerTimer -= frameDelta;
                if (bannerTimer < 0) {
                    bannerTimer = 0;
                }
            }
            // showHud is a one-shot request to restart the HUD timer.
            if (showHud) {
                hudTimer = 0;
                showHud = false;
            }
            // The HUD moves 2 pixels per drawn frame: toward 0 during the 2500 ms after a request,
            // then back up to 18.
            if (hudTimer < 2500) {
                hudTimer += frameDelta;
                if (hudSlide > 0) {
                    hudSlide -= 2;
                }
            } else {
                if (hudSlide < 18) {
                    hudSlide += 2;
                }
            }
            if (hudSlide < 18) {
                // The fruit count is shown as two digits except on maps and in time attacks; the
                // lives bar is images[18] clipped over images[16].
                if (levelNum != 0 && !timeAttack) {
                    graphics.drawImage(images[6], 70, 0 - hudSlide,
                            Graphics.TOP | Graphics.LEFT);
                    // On reaching the goal, the fruit count flashes for about 3000 units and then
                    // stays in the second colour.
                    if (fruitCount >= requiredCount && worldNum != 1) {
                        if (menuStartTime <= 3000) {
                            menuStartTime += frameDelta;
                            if (frameTime % 500 < 250) {
                                drawTile(images[3], 55, 0 - hudSlide, fruitCount / 10, 7, 8);
                                drawTile(images[3], 62, 0 - hudSlide, fruitCount % 10, 7, 8);
                            } else {
                                drawTile(images[2], 55, 0 - hudSlide, fruitCount / 10, 7, 8);
                                drawTile(images[2], 62, 0 - hudSlide, fruitCount % 10, 7, 8);
                            }
                        } else {
                            drawTile(images[3], 55, 0 - hudSlide, fruitCount / 10, 7, 8);
                            drawTile(images[3], 62, 0 - hudSlide, fruitCount % 10, 7, 8);
                        }
                    } else {
                        drawTile(images[2], 55, 0 - hudSlide, fruitCount / 10, 7, 8);
                        drawTile(images[2], 62, 0 - hudSlide, fruitCount % 10, 7, 8);
                    }
                }
                graphics.drawImage(images[16], 0, 0 - hudSlide, Graphics.TOP | Graphics.LEFT);
                // The bar is clipped to 1 + 5 pixels per lives.
                graphics.setClip(0, 0 - hudSlide, 1 + lives * 5, 9);
                graphics.drawImage(images[18], 0, 0 - hudSlide, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
            }
        } catch (Exception e) {
            game.destroyApp(true);
        }
    }

    // Moves the camera towards the player; positions are 16.16 fixed point.
    private void updateCamera() {

        // totalFrames is about how many frames fit in 500 ms: frameDelta 49 gives 10.
        int totalFrames = 500 / (frameDelta + 1);
        // playerX drives the horizontal camera and playerY the vertical
        // one. The view is 96 by 65 pixels, so the target puts the player 48 pixels from the left
        // and 39 from the top.
        targetCamX = (playerX >> 16) - 48;
        targetCamY = (playerY >> 16) + 26 - 65;

        if (targetCamY < 0) {
            targetCamY = 0;
        } else if (targetCamY > levelHeight - 65) {
            targetCamY = levelHeight - 65;
        }

        if (targetCamX < 0) {
            targetCamX = 0;
        } else if (targetCamX > levelWidth - 96) {
            targetCamX = levelWidth - 96;
        }

        // At frameDelta 499 or more, 500 / (frameDelta + 1) is 0. This keeps the divisions below
        // from dividing by zero.
        if (totalFrames == 0) {
            totalFrames = 1;
        }

        // The two shifts by 16 cancel, so the step is 4 plus distance divided by totalFrames. For
        // example, frameDelta 49 gives totalFrames 10, and a 40 pixel gap moves 8 pixels. Distances of
        // 32768 or more overflow the shift.
        int speedX = 4 + (Math.abs(cameraX - targetCamX) << 16) / (totalFrames << 16);
        int speedY = 4 + (Math.abs(cameraY - targetCamY) << 16) / (totalFrames << 16);

        if (cameraY < targetCamY) {
            cameraY += speedY;
            // Clamping stops the camera from overshooting the target, so it settles on targetCamX and
            // targetCamY exactly.
            if (cameraY > targetCamY) {
                cameraY = targetCamY;
            }
        } else if (cameraY > targetCamY) {
            cameraY -= speedY;
            if (cameraY < targetCamY) {
                cameraY = targetCamY;
            }
        }
        if (cameraX < targetCamX) {
            cameraX += speedX;
            if (cameraX > targetCamX) {
                cameraX = targetCamX;
            }
        } else if (cameraX > targetCamX) {
            cameraX -= speedX;
            if (cameraX < targetCamX) {
                cameraX = targetCamX;
            }
        }
    }

    /**
     * Level-start animation, state 8. The net step is -65535 per call. From 12.0, set by
     * resetLevel, it passes 1.0 on the twelfth call and updateRun then ends the animation; on the
     * way drawFrame's sequence for states 8 and 9 plays backwards, so the arrival is the exit in
     * reverse. It counts calls, not time.
     */
    private void updateSlide() {
        animFrame++;
        animFrame -= 0x10000;
        if (animFrame <= 0x10000) {
            updateRun();
        }
    }

    private void updateLevelEnd() {
        animFrame += 0x10000;
        // 0xC0000 is 12 whole units, so this branch is first reached on the twelfth call after
        // animFrame was 0.
        if (animFrame >= 0xC0000) {
            // A door with a nonzero id leads to another level or, for a warp, to that world's map,
            // which is saved. Id 0 inside a level is its exit, which records the result below.
            if (triggerId != 0) {
                loading = true;
                Thread.yield();

                if (hasWarp) {
                    worldNum = triggerId;
                    // Each worldNum owns a block of 6 levels. worldNum 2 with triggerId 3 loads
                    // level 9, and the first level of a block is its start.
                    startLevel((worldNum - 1) * 6);
                    game.saveGame();
                } else {
                    startLevel((worldNum - 1) * 6 + triggerId);
                }
            } else if (levelNum != 0) {

                // World 1 is a chain: levels 1 to 3 lead on one by one, and after level 3 play
                // returns to the main menu or, for a new game, opens world 2's map.
                if (worldNum == 1) {
                    if (levelNum < 3) {
                        startLevel(levelNum + 1);
                    } else if (quitToMenu) {
                        menuIndex = 1;
                        menuCount = 7;
                        menuType = 0;
                        screenState = 3;
                        finishing = true;
                    } else {
                        levelNum = -1;
                        worldNum = 2;
                        startLevel((worldNum - 1) * 6);
                    }
                    loading = true;
                } else {
                    // Time attack: a time under the limit passes; it is stored and saved when it
                    // beats the record or is the first.
                    if (timeAttack) {
                        if (timeLeft < timeLimit) {
                            newRecord = timeLeft < bestTimes[levelId];
                            if (newRecord || bestTimes[levelId] == -1) {
                                bestTimes[levelId] = timeLeft;
                                hasSave = game.saveGame();
                            }
                            menuIndex = 1;
                        } else {
                            menuIndex = 0;
                        }
                    } else if (levelNum == 5) {
                        // Finishing the bonus level stores 1 and counts as a pass.
                        fruitsGathered[levelId] = 1;
                        menuIndex = 1;
                        hasSave = game.saveGame();
                    } else if (fruitCount < requiredCount) {

                        menuIndex = 0;
                    } else {
                        // For fruit levels the higher count is kept, and saving happens only when it
                        // grows.
                        newRecord = fruitCount > fruitsGathered[levelId];
                        if (newRecord) {
                            fruitsGathered[levelId] = fruitCount;
                            hasSave = game.saveGame();
                        }
                        menuIndex = 1;
                    }
                    // Every outcome outside world 1 opens the result screen, with World Map (1)
                    // selected after a pass and Retry (0) after a miss.
                    actionPending = false;
                    menuStartTime = 0;
                    menuTimer = 0;
                    menuType = 2;
                    menuCount = 2;
                    screenState = 6;
                    finishing = true;
                    loading = true;
                    game.playSound(5, true, false);
                }
            }
        }
    }

    /**
     * Idle state: shows frame 5 and reads pendingKey. 2 jumps, 1 and 3 place a platform, 4 and 6
     * start running (frames 6 to 9), 8 lifts the landed platform and 5 does the same when nothing
     * is held or flying; the 8 and 5 keys are cleared so they act once.
     */
    private void updateIdle() {

        animFrame = 0;
        actionState = 0;
        animLength = 1;
        animStart = 5;

        if (pendingKey == Canvas.KEY_NUM2) {
            updateTurn();
        } else if (pendingKey == Canvas.KEY_NUM3 || pendingKey == Canvas.KEY_NUM1) {
            spawnPlatform();
        } else if (pendingKey == Canvas.KEY_NUM6 || pendingKey == Canvas.KEY_NUM4) {
            animFrame = 0;
            actionState = 1;
            nextPhase = -1;

            animLength = 4;

            animStart = 6;
        } else if (pendingKey == Canvas.KEY_NUM8) {
            liftPlatform();
            clearKey();
        } else if (pendingKey == Canvas.KEY_NUM5) {
            if (throwing == 0 && throwActive == 0) {
                liftPlatform();
            }
            clearKey();
        }
    }

    private void updateTurn() {

        // On entry this starts a jump with velY 5545 upward and clears the key, so holding 2 does
        // not restart it; on later frames state 2 is kept and only air steering applies.
        if (actionState != 2) {
            animFrame = 0;
            actionState = 2;
            nextPhase = -1;

            animLength = 1;

            animStart = 0;
            velY = 5545;
            velX = 0;
            clearKey();
            game.playSound(14, true, false);
        } else {
            if (throwing > 0) {
                // While turning, time advances only during an action, so actionState 2 otherwise holds.
                animFrame += 524 * frameDelta;
            }
        }

        // Steering in the air sets a fixed sideways speed of 2683 either way; friction in
        // updatePlayer then slows it.
        if (pendingKey == Canvas.KEY_NUM4) {
            facing = 1;
            velX = -2683;
        } else if (pendingKey == Canvas.KEY_NUM6) {
            facing = 2;
            velX = 2683;
        } else if (pendingKey == Canvas.KEY_NUM3 || pendingKey == Canvas.KEY_NUM1) {
            spawnPlatform();
        } else if (pendingKey == Canvas.KEY_NUM5) {
            if (throwing == 0 && throwActive == 0) {
                liftPlatform();

            }
            clearKey();
        }
    }

    /**
     * State 3: the player moves onto the platform just placed, steered toward it, and falls back
     * to a still frame once four frames have passed.
     */
    private void updateJumpArc() {

        // 524 * 125 is about 0x10000, so animFrame gains one whole unit for every 125 of
        // frameDelta. The limit of 4 units is reached after about 500.
        animFrame += 524 * frameDelta;

        if (animFrame >> 16 >= 4) {
            animFrame = 0;

            animLength = 1;

            animStart = 0;
        } else {
            // From 2 to 4 units velX follows the player's distance from the slot. Before
            // that the player is nudged one pixel per call toward it, stopping just short of its
            // 13 pixel box.
            if (animFrame >= 0x20000) {

                if (playerY >> 16 <= platforms[spawnIdx][1]) {

                    if (jumpDir == 0) {
                        // Example for a platform on the left at x 39 with the player at 60: 60 -
                        // 39 - 13 = 8 pixels past its right edge gives velX = -3095 - 8 * 141 =
                        // -4223.
                        velX = -3095 - (((playerX >> 16) - platforms[spawnIdx][0] - 13) * 141);
                    } else {
                        velX = 3095 - (((playerX >> 16) - platforms[spawnIdx][0]) * 141);

                    }
                }

            } else if (jumpDir == 0) {
                if ((playerX >> 16) - 5 > platforms[spawnIdx][0] + 13 + 1) {
                    playerX -= 0x10000;
                }

            } else if ((playerX >> 16) + 5 < platforms[spawnIdx][0] - 1) {
                playerX += 0x10000;
            }
        }

        // Pressing 1 or 3 again once below the platform's bottom abandons it: the player falls and
        // a new platform is placed.
        if ((pendingKey == Canvas.KEY_NUM3 || pendingKey == Canvas.KEY_NUM1) && playerY >> 16 > platforms[spawnIdx][1] + 13) {
            updateFall();
            spawnPlatform();
        }
    }

    private void updateStompBounce() {

        // State 10 after landing on an enemy: the four-frame animation runs once, about 500 ms,
        // then holds frame 0, while 4 and 6 steer and 1 or 3 place a platform.
        animFrame += 524 * frameDelta;

        if (animFrame >> 16 >= 4) {
            animFrame = 0;

            animLength = 1;

            animStart = 0;
        }

        if (pendingKey == Canvas.KEY_NUM4) {
            facing = 1;
            velX = -2683;
        } else if (pendingKey == Canvas.KEY_NUM6) {
            facing = 2;
            velX = 2683;
        } else if (pendingKey == Canvas.KEY_NUM3 || pendingKey == Canvas.KEY_NUM1) {
            updateFall();
            spawnPlatform();
        }
    }

    private void spawnPlatform() {

        // Outside states 6, 3 and 10 a new platform is placed; in state 6 updatePlayer calls this
        // every frame and only the timing below runs. spawnIdx advances first and is stepped back
        // when placement fails.
        if (this.actionState != 6 && this.actionState != 3 && this.actionState != 10) {
            spawnIdx++;

            spawnIdx %= 3;

            if (pendingKey == Canvas.KEY_NUM1) {
                facing = 1;
                jumpDir = 0;
                // A left platform starts 18 pixels left of the player's centre and is refused when
                // that would lie left of -5.
                scratchX = (playerX >> 16) - 13 - 5;

                if (scratchX < -5) {
                    spawnIdx--;
                    if (spawnIdx < 0) {
                        spawnIdx = 2;
                    }
                    clearKey();
                    return;
                }

            } else if (pendingKey == Canvas.KEY_NUM3) {
                facing = 2;
                jumpDir = 1;
                // A right platform starts 5 pixels right of the centre and is refused beyond
                // levelWidth - 8.
                scratchX = (playerX >> 16) + 5;
                if (scratchX > levelWidth - 13 + 5) {
                    spawnIdx--;

                    if (spawnIdx < 0) {
                        spawnIdx = 2;
                    }

                    clearKey();
                    return;
                }

            } else {
                jumpDir = 2;
                scratchX = (playerX >> 16) - 5;
            }

            // Snap the new slot to the 13 pixel grid.
            scratchY = (playerY >> 16) - (playerY >> 16) % 13 - 13;
            // Example: feet at 60 give 60 - 8 - 13 = 39, and since 60 - 39 = 21 is over 13 the row
            // becomes 52. Feet at 52 give 39, because 52 - 39 is exactly 13.
            if ((playerY >> 16) - scratchY > 13) {

                scratchY += 13;
            }

            // Rounds scratchX to the nearest multiple of 13, going up when the remainder is over 6,
            // e.g. 45 becomes 39 and 46 becomes 52. A negative scratchX, down to -5, has a negative
            // remainder in Java, so it always takes the else branch and becomes 0.
            if (scratchX % 13 > 6) {
                scratchX = scratchX - scratchX % 13 + 13;
            } else {
                scratchX -= scratchX % 13;
            }

            // isBlocked is asked about the new cell and the cell beside it toward the player:
            // right of it when facing left, left of it when facing right.
            if (isBlocked(scratchX, scratchY) || isBlocked(scratchX + (facing == 1 ? 13 : -13), scratchY)) {
                // A rejected placement steps spawnIdx back by one, wrapping 0 to 2. The slot
                // index is then the same as before the increment, and no slot is overwritten.
                spawnIdx--;
                if (spawnIdx < 0) {
                    spawnIdx = 2;
                }
                clearKey();
                return;
            }

            platforms[spawnIdx][0] = scratchX;
            platforms[spawnIdx][1] = scratchY;

            // The placed slot lives for 0x38000, which is 3.5 units. Grabbing an enemy halves that
            // to 0x1c000. updateObjects drains it by 65 per unit of frameDelta.
            platforms[spawnIdx][2] = 0x38000;
            platforms[spawnIdx][4] = -1;

            int trapped = 0;

            // The first active, free enemy within 6 pixels of the platform's centre, measured at
            // its body 5 above its feet, is trapped: the platform snaps onto it, lasts half as
            // long and keeps its index, and the enemy trades its active bit for the trapped bit. A
            // trapped shooter's shot stops.
            for (int i = 0; i < enemies.length; i++) {
                if (trapped == 0 && (enemies[i][6] & 0x01) != 0 && (enemies[i][6] & 0x08) == 0) {
                    if (Math.abs(platforms[spawnIdx][0] + 6 - enemies[i][8]) <= 6 && Math.abs(platforms[spawnIdx][1] + 6 - (enemies[i][9] - 5)) <= 6) {

                        platforms[spawnIdx][2] = 0x1c000;

                        platforms[spawnIdx][1] = enemies[i][9] - 13;

                        platforms[spawnIdx][0] = enemies[i][8] - 6;
                        platforms[spawnIdx][4] = i;

                        enemies[i][6] |= 0x04;
                        enemies[i][6] &= ~1;
                        trapped = 1;
                        if (enemies[i][2] == 5) {
                            projectiles[enemies[i][11]][2] = 0;
                        }
                    }
                }
            }

            if (trapped != 0) {
                game.playSound(7, true, false);

            } else {
                game.playSound(8, true, false);
            }

            // Placing pose: state 6 with frames 10 and 11, standing still.
            animFrame = 0;

            actionState = 6;
            nextPhase = -1;

            animLength = 2;

            animStart = 10;
            velX = 0;
            velY = 0;
        }

        clearKey();

        // Slot state follows remaining lifetime. It is state 0 just after placing, then state 1,
        // and then 2 when empty or 3 when holding an enemy. The later checks only change it on
        // calls where actionState 6 skips placement.
        if (platforms[spawnIdx][2] > 0x36000) {
            animFrame = 0;
            platforms[spawnIdx][3] = 0;
        } else if (platforms[spawnIdx][2] > 0x34000) {
            animFrame = 0x10000;
            platforms[spawnIdx][3] = 1;
        } else {
            if (platforms[spawnIdx][4] == -1) {
                platforms[spawnIdx][3] = 2;
            } else {
                platforms[spawnIdx][3] = 3;
            }

            // A pendingAction queued while placing is replayed here instead of starting the actionState 3
            // step.
            if (pendingAction == 1) {
                updateIdle();

                nextPhase = -1;

                pendingAction = 0;

                return;
            }

            // Jump to the platform: 7397 plus 154 for each pixel the feet are below its bottom, so
            // feet at 60 under a platform at 39 give 8629. With a full lifetime this comes after
            // 0x4000 / 65, about 252 ms; a trapping platform starts below 0x34000 and jumps at
            // once.
            velY = 7397 + ((playerY >> 16) - platforms[spawnIdx][1] - 13) * 154;
            gravityOn = 0;
            animFrame = 0;

            actionState = 3;
            nextPhase = -1;
            animLength = 4;

            animStart = 1;
        }
    }

    /**
     * Running state. Each frame adds 11 per millisecond in the key's direction while
     * updatePlayer's friction takes 8, so a held key gains 3 per millisecond up to 5283; releasing
     * it lets friction bring velX to 0 and idle takes over.
     */
    private void updateRun() {

        if (actionState != 1) {
            animFrame = 0;

            actionState = 1;
            nextPhase = -1;

            animLength = 4;

            animStart = 6;
        }

        animFrame += 524 * frameDelta;

        if (pendingKey == Canvas.KEY_NUM2) {
            updateTurn();
        } else if (pendingKey == Canvas.KEY_NUM3 || pendingKey == Canvas.KEY_NUM1) {
            spawnPlatform();
        } else {
            if (pendingKey == Canvas.KEY_NUM4) {
                facing = 1;
                velX -= 11 * frameDelta;
            } else if (pendingKey == Canvas.KEY_NUM6) {
                facing = 2;
                velX += 11 * frameDelta;
            }

            // The rise ends only when velX lands exactly on 0.
            if (velX == 0) {
                updateIdle();
                nextPhase = -1;
            }
        }
    }

    /**
     * Falling state: frame 0, with the animation clock moving only while an object is held.
     * Steering and platform placing work as in a jump.
     */
    private void updateFall() {

        if (actionState != 4) {
            animFrame = 0;

            actionState = 4;
            nextPhase = -1;

            animLength = 1;

            animStart = 0;

        } else {
            if (throwing > 0) {
                animFrame += 524 * frameDelta;
            }
        }

        if (pendingKey == Canvas.KEY_NUM3 || pendingKey == Canvas.KEY_NUM1) {
            spawnPlatform();
        } else if (pendingKey == Canvas.KEY_NUM4) {
            facing = 1;
            velX = -2683;
        } else if (pendingKey == Canvas.KEY_NUM6) {
            facing = 2;
            velX = 2683;
        }
    }

    /**
     * Knock-back state: 7017 upward with no sideways speed. A platform being placed at that moment
     * is marked with state 2.
     */
    private void updateHurt() {

        if (actionState != 7) {
            if (actionState == 6) {
                platforms[spawnIdx][3] = 2;
            }

            animFrame = 0;

            actionState = 7;
            nextPhase = -1;

            animLength = 1;

            animStart = 12;
            velY = 7017;

            if (facing == 1) {
                velX = 0;
            } else {

                velX = 0;
            }
        }

        // velY starts at 7017, and this hands over to idle once it is negative.
        if (velY < 0) {
            updateFall();
        }
    }

    // Launches three particles from the given fixed point position into the next free batch.
    private void addParticles(int x, int y) {
        // Particle k gets upward speed (frameCount * (x + y / (k + 1)) % 7 + 4) * 1100, 4400 to
        // 11000 for a non-negative product. bounceBalance forces the third particle the other way
        // when the first two share a side, so a batch never flies all one way.
        bounceBalance = 0;
        int k;
        for (k = 0; k < 3; k++) {
            particles[particleIdx + k][0] = x;
            particles[particleIdx + k][1] = y;
            particles[particleIdx + k][3] = (frameCount * (x + y / (k + 1)) % 7 + 4) * 1100;
            if (bounceBalance > 1) {
                particles[particleIdx + k][4] = 2;
            } else if (bounceBalance < -1) {
                particles[particleIdx + k][4] = 1;
            } else if (frameCount * (x + y / (k + 1)) % 10 < 5) {
                particles[particleIdx + k][4] = 1;
                bounceBalance++;
            } else {
                particles[particleIdx + k][4] = 2;
                bounceBalance--;
            }
            particles[particleIdx + k][5] = 1;
            particleCount++;
        }
        // Batches go round the three groups of three; a new batch overwrites its group even if it
        // is still flying.
        particleIdx += k;
        if (particleIdx >= 9) {
            particleIdx = 0;
        }
    }

    /**
     * Per-frame motion of everything but the player and enemies: the burst clock, life item
     * timers, particles, the thrown object, placed platform lifetimes and the moving platforms
     * that carry the player.
     */
    private void updateObjects() {


        int rideOffset = 0;

        if (effectPos[2] > -1) {
            // At 524 per millisecond the burst shows four frames of about 125 ms each.
            effectPos[2] += 524 * frameDelta;
            if (effectPos[2] >> 16 > 3) {
                effectPos[2] = -1;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (dustEffects[i][2] > 0) {
                // Life items count down in milliseconds; drawFrame and collectPickups ignore them
                // at 0 or below.
                dustEffects[i][2] -= frameDelta;
            }
        }

        if (particleCount > 0) {
            for (int i = 0; i < 9; i++) {
                if (particles[i][5] == 1) {
                    // Gravity takes 26 per unit of frameDelta off the upward speed, and the
                    // particle ends once it falls below the camera's bottom edge at cameraY + 65.
                    particles[i][3] -= 26 * frameDelta;
                    particles[i][1] -= particles[i][3] * frameDelta;
                    if (particles[i][4] == 1) {
                        particles[i][0] -= 1056 * frameDelta * 2;
                    } else {
                        particles[i][0] += 1056 * frameDelta * 2;
                    }

                    if (particles[i][1] >> 16 > cameraY + 65) {
                        particles[i][5] = 0;
                        particleCount--;
                    }
                }
            }
        }

        // Thrown object flying in an arc.
        if (throwActive > 0) {
            // Same arc as particles, with shotVelY as upward speed. Horizontal speed is 6
            // times 1056 per unit of frameDelta, and flight ends once the object is 13 pixels past
            // either view edge.
            shotVelY -= 17 * frameDelta;
            shotY -= (shotVelY * frameDelta);

            if (shotDir == 2) {
                shotX += 1056 * frameDelta * 6;
                if (shotX >> 16 > cameraX + 96 + 13) {
                    throwActive = 0;
                }

            } else {
                shotX -= 1056 * frameDelta * 6;
                if (shotX >> 16 < cameraX - 13) {
                    throwActive = 0;
                }
            }

            for (int i = 0; i < enemies.length; i++) {
                // A thrown object knocks off the first live, free enemy it overlaps: the enemy
                // gets bit 8 and upward speed 5366, and a burst starts at its sprite. A platform
                // then shows its break frame, while a block shatters into particles.
                if ((enemies[i][6] & 0x01) != 0 && (enemies[i][6] & 0x04) == 0 && (enemies[i][6] & 0x08) == 0) {
                    if (game.intersects(shotX >> 16, shotY >> 16, 13, 13, enemies[i][8] - 6, enemies[i][9] - 12, 13, 12)) {
                        if (enemies[i][2] == 5) {
                            projectiles[enemies[i][11]][2] = 0;
                        }

                        game.playSound(1, true, false);
                        spawnEffect(i);
                        enemies[i][6] |= 0x08;
                        enemies[i][14] = 5366;
                        effectPos[0] = enemies[i][8] - 6 - 4;
                        effectPos[1] = enemies[i][9] - 14 - 4;
                        effectPos[2] = 0;

                        if (throwType == 0) {
                            shotFrame = 0;
                        } else {
                            addParticles(shotX, shotY);
                        }

                        throwActive = 0;
                        clearKey();

                        break;
                    }
                }
            }

            // The second scan runs only when no enemy from the first scan was hit, since a hit
            // sets throwActive to 0.
            if (throwActive > 0) {
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i][3] == 5 && objects[i][6] == 0) {
                        // Bit currentCell of objects[i][8] limits this breakable to the cells it
                        // belongs to.
                        if ((objects[i][8] & 1 << currentCell) != 0) {
                            if (game.intersects(shotX >> 16, shotY >> 16, 13, 13, objects[i][0], objects[i][1], 13, 13)) {
                                objects[i][6] = 1;

                                addParticles(objects[i][0] << 16, objects[i][1] << 16);

                                if (objects[i][0] - (shotX >> 16) < 0) {
                                    effectPos[0] = (shotX >> 16) - 6;
                                    effectPos[1] = shotY >> 16;
                                } else {
                                    effectPos[0] = objects[i][0] - 6;
                                    effectPos[1] = objects[i][1];
                                }

                                effectPos[2] = 0;

                                if (throwType == 0) {
                                    shotFrame = 0;
                                } else {
                                    addParticles(shotX, shotY);
                                }

                                game.playSound(1, true, false);
                                throwActive = 0;
                                clearKey();

                                break;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 3; i++) {

            if (platforms[i][2] > 0) {
                platforms[i][2] -= frameDelta * 65;
                if (platforms[i][2] <= 0) {
                    // When a platform holding an enemy runs out, that enemy's drop is spawned and
                    // it loses its active bit.
                    if (platforms[i][4] != -1) {
                        spawnEffect(platforms[i][4]);
                        enemies[platforms[i][4]][6] &= ~1;
                    }
                }
            }

        }

        // Moving platforms: type 1 moves vertically, type 2 horizontally and carries the player.
        for (int i = 0; i < objects.length; i++) {

            int onPlatform = 0;

            if (objects[i][3] == 1 || objects[i][3] == 2) {
                switch (objects[i][3]) {
                    case 1:

                        // Whether the player rides is decided before the platform moves, from the
                        // exact feet height and a 5-pixel margin; after the move the player is set
                        // back on it, so it carries them.
                        if (playerY >> 16 == objects[i][1] + (objects[i][7] >> 16)
                                && (playerX >> 16) + 5 >= objects[i][0]
                                && (playerX >> 16) - 5 <= objects[i][0] + objects[i][2]) {
                            onPlatform = 1;
                        }
                        break;
                    case 2:
                        if (playerY >> 16 == objects[i][1]
                                && (playerX >> 16) + 5 >= objects[i][0] + (objects[i][7] >> 16)
                                && (playerX >> 16) - 5 <= objects[i][0] + (objects[i][7] >> 16) + objects[i][2]) {
                            onPlatform = 1;

                            rideOffset = (playerX >> 16) - (objects[i][0] + (objects[i][7] >> 16));
                        }

                        break;
                    default:
                        break;
                }

                // objects[i][7] is a 16.16 offset swinging between 0 and objects[i][4] pixels, and
                // the sign of [4] gives the side. objects[i][6] is the speed and flips at either
                // end.
                if (objects[i][4] > 0) {
                    objects[i][7] += objects[i][6] * frameDelta;

                    if (objects[i][7] >= objects[i][4] << 16) {
                        objects[i][7] = objects[i][4] << 16;
                        objects[i][6] *= -1;

                    } else if (objects[i][7] <= 0) {
                        objects[i][7] = 0;
                        objects[i][6] *= -1;
                    }

                } else {
                    objects[i][7] += objects[i][6] * frameDelta;
                    if (objects[i][7] <= objects[i][4] << 16) {
                        objects[i][7] = objects[i][4] << 16;
                        objects[i][6] *= -1;

                    } else if (objects[i][7] >= 0) {
                        objects[i][7] = 0;
                        objects[i][6] *= -1;
                    }
                }

                if (onPlatform != 0) {
                    switch (objects[i][3]) {
                        case 1:
                            playerY = (objects[i][1] << 16) + objects[i][7];
                            break;
                        case 2:
                            playerX = ((objects[i][0] + (objects[i][7] >> 16)) + rideOffset) << 16;
                            break;
                        default:
                            break;
                    }

                }
            }
        }

    }

    /**
     * Called when an enemy is knocked off or freed. It drops that enemy's fruit when column 16 is
     * set; otherwise a life item may appear.
     */
    private void spawnEffect(int i) {

        if (enemies[i][16] == 1) {
            dropFruit(i);
        } else {
            // An edge effect appears only on some calls, depending on frameDelta and lives. It
            // goes into a ring of 3 slots and lives for 0x2ee0 counted down by frameDelta.
            if (lives < frameDelta % 7) {
                dustIdx++;

                dustIdx %= 3;

                // Examples: lives 1 and frameDelta 47 give 47 % 7 = 5 > 1 and 47 % 8 - 3 - 1 = 3 >
                // 0, a kind 1 item; lives 3 and frameDelta 48 give 6 > 3 and 0 - 3 - 3 = -6, a
                // kind 0 item.
                if ((frameDelta % 8 - 3 - lives) > 0) {
                    dustEffects[dustIdx][4] = 1;
                    dustEffects[dustIdx][0] = enemies[i][8] - 7;
                    dustEffects[dustIdx][1] = enemies[i][9] - 14;
                } else {
                    dustEffects[dustIdx][4] = 0;
                    dustEffects[dustIdx][0] = enemies[i][8] - 4;
                    dustEffects[dustIdx][1] = enemies[i][9] - 14 + 3;
                }
                dustEffects[dustIdx][2] = 0x2ee0;
                dustEffects[dustIdx][3] = 0;
            }
        }
    }

    private void dropFruit(int i) {
        // The fruit appears at the enemy with frame i % 4 and starts blinking, with the first
        // toggle 300 ms later.
        coinItems[i][3] = 1;
        coinItems[i][2] = i % 4;
        coinItems[i][0] = enemies[i][8] + 1;
        coinItems[i][1] = enemies[i][9] - 14 + 6;
        coinLocks[i][0] = 300;
        coinLocks[i][1] = 1;
        coinLocks[i][2] = frameTime + 300;

        game.playSound(18, true, false);

    }

    private int findPlatformBelow(int k) {
        // Walkers turn at an empty placed platform: the probe is 6 pixels ahead of the enemy's
        // centre in its direction, at its feet, within the platform's span and below its top. The
        // first live, empty slot found wins.
        int slot = -1;
        int checkX;

        if (enemies[k][3] == 2) {
            checkX = 6;
        } else {

            checkX = -6;
        }
        for (int i = 0; i < 3; i++) {
            if (platforms[i][2] > 0) {
                if (platforms[i][4] == -1) {

                    if ((enemies[k][12] >> 16) + checkX >= platforms[i][0]) {

                        if ((enemies[k][12] >> 16) + checkX <= platforms[i][0] + 13) {

                            if (enemies[k][13] >> 16 > platforms[i][1]) {
                                if (enemies[k][13] >> 16 <= platforms[i][1] + 13) {

                                    slot = i;

                                    break;
                                }

                            }

                        }
                    }
                }
            }
        }

        return slot;
    }

    private int findPlatformNear(int i, int padding) {
        // Tests the enemy's box, set from its feet and centre and widened by padding, against live
        // empty platforms; the first overlap is returned.
        int slot = -1;

        // This overwrites the scratchX and scratchY fields that spawnPlatform also uses for
        // placement, so it must not run between that method's computing and storing them.
        scratchX = (enemies[i][12] >> 16) - 6;
        scratchY = (enemies[i][13] >> 16) - 12;

        for (int k = 0; k < 3; k++) {

            if (platforms[k][2] > 0) {

                if (platforms[k][4] == -1) {
                    if (scratchX - padding * 2 + 13 >= platforms[k][0]) {

                        if (scratchX + padding <= platforms[k][0] + 13) {
                            if (scratchY - padding * 2 + 12 >= platforms[k][1]) {

                                if (scratchY + padding <= platforms[k][1] + 13) {

                                    slot = k;

                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }

        return slot;
    }

    private int springHitPlatform(int i) {
        // A shot stops at any live platform, holding an enemy or not, probed 6 pixels ahead of its
        // position in its direction.
        int slot = -1;

        int checkX = 0;

        for (int k = 0; k < 3; k++) {
            if (platforms[k][2] > 0) {

                if (projectiles[i][3] == 2) {
                    checkX = 6;
                } else {
                    checkX = -6;
                }

                if ((projectiles[i][0] >> 16) + checkX >= platforms[k][0]) {

                    if ((projectiles[i][0] >> 16) + checkX <= platforms[k][0] + 13) {
                        if (projectiles[i][1] >> 16 > platforms[k][1]) {
                            if (projectiles[i][1] >> 16 <= platforms[k][1] + 13) {

                                slot = k;
                                break;
                            }
                        }
                    }

                }
            }
        }

        return slot;
    }

	private void updateEnemy(
			int index) {
		// baseX to baseH describe the surface named in column 11; only the circling type 4 uses
		// them.
		int baseX = 0,
				baseY = 0,
				baseW = 0,
				baseH = 0;
		// Link [11] values below 1024 index solids, which have a fixed travel height of 13.
		// Values from 1024 up index objects, offset by 1024.
		if (enemies [index][11] != -1) {
			if (enemies [index][11] < 1024) {
				baseX = solids [enemies [index][11]][0];
				baseY = solids [enemies [index][11]][1];
				baseW = solids [enemies [index][11]][2];
				baseH = 13;
			} else {
				baseX = objects [enemies [index][11] - 1024][0];
				baseY = objects [enemies [index][11] - 1024][1];
				baseW = objects [enemies [index][11] - 1024][2];
				baseH = objects [enemies [index][11] - 1024][4];
			}
		}

		switch (enemies [index][2]) {
		case 0:
		case 7:
			// Types 0 and 7 bounce: they wait on the ground, column 7 counting milliseconds, and
			// after 1000 leap with upward speed 11287. Gravity of 26 per millisecond brings them
			// back to the height saved in column 15, where the wait restarts.
			if (enemies [index][7] > -1) {
				if (enemies [index][7] > 1000) {
					enemies [index][7] = -1;
					enemies [index][14] = 11287;
				} else
					enemies [index][7] += frameDelta;
			} else {
				enemies [index][14] -= 26 * frameDelta;
				enemies [index][13] -= enemies [index][14]
						*
						frameDelta;
				enemies [index][10] += 524 * frameDelta;
				if (enemies [index][13] >=
						enemies [index][15] << 16) {
					enemies [index][13] =
							enemies [index][15] << 16;
					enemies [index][7] = 0;
				}
				// In the air, touching a live empty platform ends the enemy: it turns inactive and
				// the platform takes it with state 3.
				int slot = findPlatformNear(
						index, 4);
				if (slot != -1) {
					game.playSound(
							1,
							true,
							false);

					// Masking with -2 clears bit 0, the active bit that updateEnemies checks.
					enemies [index][6] &= -2;
					platforms [slot][3] = 3;
					// 0x7 << 14 is 114688, which is 1.75 in 16.16 fixed point. [4] records which
					// sprite hit the slot so liftPlatform can spawn its effect.
					platforms [slot][2] = 0x7 << 14;
					platforms [slot][4] = index;
				}
			}
			break;
		case 1:
		case 2:
		case 6:
			// Types 1, 2 and 6 walk at 1056 per millisecond, about 16 pixels a second, between the
			// patrol bounds plus or minus 6, turning there or at an empty placed platform;
			// unattached ones stand still.
			if (enemies [index][11] != -1) {
				enemies [index][10] += 524 * frameDelta;
				if (enemies [index][3] == 2) {
					enemies [index][12] += 1056 * frameDelta;
					int slot = findPlatformBelow(index);
					if (slot != -1) {
						enemies [index][12] =
								(platforms [slot][0] - 6)
										<< 16;
						enemies [index][3] = 1;
					} else
						if (enemies [index][12]
								>> 16 >= enemies [
										index][5] - 6) {
							enemies [index][12] =
									(enemies [
											index][5]
											- 6) << 16;
							enemies [index][3] = 1;
						}
				} else {
					enemies [index][12] -= 1056 * frameDelta;
					int slot = findPlatformBelow(index);
					if (slot != -1) {
						enemies [index][12] =
								(platforms [slot][0] + 13 + 6) << 16;
						enemies [index][3] = 2;
					} else
						if (enemies [index][12]
								>> 16 <= enemies [
										index][4] + 6) {
							enemies [index][12] =
									(enemies [
											index][4]
											+ 6) << 16;
							enemies [index][3] = 2;
						}
				}
			}
			break;
		case 3:
			// Type 3 walks the same way at double speed and moves even without a surface.
			enemies [index][10] += 524 * frameDelta;
			if (enemies [index][3] == 2) {
				enemies [index][12] += 2112 * frameDelta;
				int slot = findPlatformBelow(index);
				if (slot != -1) {
					enemies [index][12] =
							(platforms [slot][0] - 6)
									<< 16;
					enemies [index][3] = 1;
				} else
					if (enemies [index][12]
							>> 16 >= enemies [
									index][5] - 6) {
						enemies [index][12] =
								(enemies [
										index][5]
										- 6) << 16;
						enemies [index][3] = 1;
					}
			} else {
				enemies [index][12] -= 2112 * frameDelta;
				int slot = findPlatformBelow(index);
				if (slot != -1) {
					enemies [index][12] =
							(platforms [slot][0] + 13 + 6) << 16;
					enemies [index][3] = 2;
				} else
					if (enemies [index][12]
							>> 16 <= enemies [
									index][4] + 6) {
						enemies [index][12] =
								(enemies [
										index][4]
										+ 6) << 16;
						enemies [index][3] = 2;
					}
			}
			break;
		case 4:
			if (enemies [index][11] != -1) {
				enemies [index][10] += 524 * frameDelta;
				// Type 4 circles its surface; a live empty platform close by (padding 3) ends it
				// as for the bouncers.
				int slot = findPlatformNear(index, 3);

				if (slot != -1) {
					enemies [index][6] &= -2;

					game.playSound(1,
							true,
							false);
					platforms [slot][3] = 3;
					platforms [slot][2] = 0x7 << 14;
					platforms [slot][4] = index;
				}

				// The sprite circles a rectangle: 2 is right, 1 is left, 4 is down, 8 is up. At a
				// horizontal end it goes down if it is on the top edge and up otherwise. At a
				// vertical end it goes left if it is right of baseX.
				if (enemies [index][3] == 2) {
					enemies [index][12] += 1056 * frameDelta;
					if (enemies [index][12] >>
							16 >= baseX + baseW + 6) {
						enemies [index][12] =
								(baseX + baseW + 6) << 16;
						if (enemies [index][9] ==
								baseY)
							enemies [index][3]
									= 4;
						else
							enemies [index][3]
									= 8;
					}
				} else
					if (enemies [index][3] == 1) {
						enemies [index][12] -= 1056 * frameDelta;
						if (enemies [index][12] >> 16 <= baseX - 6) {
							enemies [index][12] = (baseX - 6) << 16;
							if (enemies [index][9] == baseY)
								enemies [index][3] = 4;
							else
								enemies [index][3] = 8;
						}
					} else
						if (enemies [index][3] == 4) {
							enemies [index][13] +=
									1056 * frameDelta;
							if (enemies [index][13] >> 16 >=
									(baseY + baseH + 12)) {
								enemies [index][13] =
										(baseY + baseH + 12) << 16;
								if (enemies [index][8] > baseX)
									enemies [index][3] = 1;
								else
									enemies [index][3] = 2;
							}
						} else {
							enemies [index][13] -= 1056 * frameDelta;
							if (enemies [index][13] >> 16 <= (baseY)) {
								enemies [index][13] = (baseY) << 16;
								if (enemies [index][8] > baseX)
									enemies [index][3] = 1;
								else
									enemies [index][3] = 2;
							}
						}
			}
			break;
		case 5:
			// Type 5 shoots; its projectile row, numbered in column 11, is either flying or idle.
			if (projectiles [enemies [index][11]][2] == 1) {
				//item is sliding

				if (enemies [index][10] != 0) {
					// After a shot the firing pose runs: column 10 goes from 1.0 to 2.0 at 524 per
					// millisecond, then to 3.0 at 131, then back to 0.
					if (enemies [index][10] >= 196608) {
						enemies [index][10] = 0;
					} else if (enemies [index][10] >= 131072) {
						enemies [index][10] += 131 * frameDelta;
					} else
						enemies [index][10] += 524 * frameDelta;
				}

				projectiles [enemies [index][11]][4] += 524 * frameDelta;
				if (enemies [index][3] == 2) {
					projectiles [enemies [index][11]][0] += 1056 * frameDelta; //move right
					if (projectiles [enemies [index][11]][0]
							>> 16 > cameraX + 96 + 13)
						//has gone past screen
						projectiles [enemies [index][11]][2] = 0;
				} else {
					projectiles [enemies [index][11]][0] -= 1056 *
							frameDelta; //move left
					if (projectiles [enemies [index][11]][0]
							>> 16 < cameraX - 13)
						//has gone past screen
						projectiles [enemies [index][11]][2] = 0;
				}

				if (projectiles [enemies [index][11]][2] == 1) {
					int slot =
							springHitPlatform(enemies [index][11]);

					if (slot != -1) {
						projectiles [enemies [index][11]][2] = 0;

						enemies [index][10] = 0;
					}
				}
			} else {
				// A new shot fires when the player is within 10 pixels in height, the shooter is
				// on screen and it faces the player; the shot starts 8 pixels ahead of the shooter
				// at its feet height.
				if (Math.abs(
						enemies [index][9] -
								(playerY >> 16)) < 10 &&
								enemies [index][8] - 6 <=
										cameraX + 96 && enemies [index][8] + 6 >= cameraX
										&& enemies [index][9] <=
														cameraY + 65 && enemies [index][9] + 14 >= cameraY
														&& ((enemies [index][3] == 1 && playerX >> 16 < enemies [index][8])
																|| (enemies [index][3] == 2
																		&& playerX >> 16 > enemies [index][8]))) {
					enemies [index][10] = 65536;
					projectiles [enemies [index][11]][1] =
							(enemies [index][9]) << 16;
					projectiles [enemies [index][11]][2] = 1;
					projectiles [enemies [index][11]][3] =
							enemies [index][3];

					projectiles [enemies [index][11]][4] = 0;
					if (enemies [index][3] == 2)
						projectiles [enemies [index][11]][0] =
								(enemies [index][8] + 8)
										<< 16;
					else
						projectiles [enemies [index][11]][0] =
								(enemies [index][8] - 8)
										<< 16;
				}
			}
		}

		// Pixel copies of the 16.16 position, used for drawing and collision.
		enemies [index][8] = enemies [
				index][12] >> 16;
		enemies [index][9] = enemies [
				index][13] >> 16;
	}

	private void updateEnemies() {
		/* manage moving sprites*/
		for (int i = 0; i < enemies.length; i++) {
			// Knocked-off enemies fall: the upward speed loses 26 per millisecond, they drift 1056
			// per millisecond in their direction, and once their top passes the view's bottom they
			// turn inactive.
			if ((enemies [i][6] & 8) != 0) {
				enemies [i][14] -=
						26 * frameDelta;
				enemies [i][13] -=
						(enemies [
								i][14])
										* frameDelta;

				if (enemies [i][3] == 1) {
					// left
					enemies [i][12] -=
							1056 * frameDelta;
				} else {
					// right
					enemies [i][12] +=
							1056 * frameDelta;
				}

				enemies [i][8] = enemies [
						i][12] >> 16;
				enemies [i][9] = enemies [
						i][13] >> 16;

				if (enemies [
						i][9] - 14 > cameraY + 65) {
					enemies [i][6] &= -2;
				}
			} else {
				// Only sprites that are active (bit 0), lack bit 4, and lie within 65 pixels of
				// view centre cameraY + 32 are updated.
				if ((enemies [i][6] & 1) != 0 &&
						(enemies [i][6] & 4) == 0 && Math.abs(
								enemies [i][1] - (cameraY + 32)) <= 65) {
					updateEnemy(i);
				}
			}
		}
	}

	private void updatePlayer() {
		// The state handler runs first and may read pendingKey; state 6 returns before friction,
		// gravity and movement, so the player stands still while placing.
		switch (actionState) {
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
		case 10:
			updateStompBounce();
			break;
		}
		if (invulnTimer > 0)
			invulnTimer -= frameDelta;
		if (powerActive && invulnTimer <= 0)
			powerActive = false;

		/*manage velX/velY*/
		if (velX != 0) {
			// Friction is 8 per millisecond, 7/8 of that in the air (0xE000 is 0.875 in 16.16):
			// frameDelta 40 gives 320, or 280. It works against facing, stops at 0 and caps speed
			// at 5283.
			int friction = 8 * frameDelta;

			if (actionState == 2 || actionState == 3
					|| actionState == 10 || actionState == 4) {
				friction = (int) ((friction * 0x0000E000L) >> 16);
			}
			if (facing == 1) {
				velX += friction;
				if (velX > 0)
					velX = 0;
				if (velX < -5283)
					velX = -5283;
			} else {
				velX -= friction;
				if (velX < 0)
					velX = 0;
				if (velX > 5283)
					velX = 5283;
			}
		}
		// When gravityOn is not 1, gravity is skipped for one frame.
		if (gravityOn == 1) {
			// Only states 2, 3, 4, 7 and 10 feel gravity; the grounded states keep velY at 0.
			if (actionState != 4 && actionState != 2
					&& actionState != 3
					&& actionState != 10 && actionState != 7) {
				velY = 0;
			} else {
				if (actionState == 2) {
					// Rising from a jump, gravity is 13 / 2 a millisecond, a quarter of the fall's. The
					// product is halved, so an odd frameDelta keeps its part: 5 gives 13 * 5 / 2 = 32.
					velY -= 13 * frameDelta / 2;
				} else {
					velY -= (26) * frameDelta;
				}

				// velY is capped at 10567 upward and 5283 downward.
				if (velY > 10567) {
					velY = 10567;
				} else if (velY < -5283) {
					velY = -5283;
				}
			}
		} else {
			gravityOn = 1;
		}

		// The previous position is kept for checkCollision's direction tests before moving.
		prevX = playerX;
		prevY = playerY;
		playerX += velX * frameDelta;
		playerY -= velY * frameDelta;

		// cap movement to 13 pixels per frame
		if (((playerX - prevX) >> 16) > 13) {
			playerX = prevX + (13 << 16);
		}
		if (((playerX - prevX) >> 16) < -13) {
			playerX = prevX - (13 << 16);
		}
		if (((playerY - prevY) >> 16) > 13) {
			playerY = prevY + (13 << 16);
		}
		if (((playerY - prevY) >> 16) < -13) {
			playerY = prevY - (13 << 16);
		} /*check not going out of level bounds*/
		// The player is held 5 pixels from the side edges and 10 from the top; falling 10 pixels
		// below the level's bottom ends all lives.
		if (playerX >> 16 < 5) {
			playerX = 5 << 16;
		} else
			if (playerX >> 16 > levelWidth - 5) {
				playerX = (levelWidth - 5) << 16;
			}

			if (playerY >> 16 < 10) {
				prevY = playerY;
				playerY = 10 << 16;
				velY = 0;
			} else
				if (playerY >> 16 > levelHeight + 10) {
					lives = 0;
					showHud = true;
				} /*Constrain sliding*/
				// While sliding, the player is held 8 pixels inside the 13-pixel span of
				// platforms[spawnIdx]. Direction 0 checks the left end.
				if (actionState == 3
						|| actionState == 0
								&& nextPhase == 3) {
					if (jumpDir == 0) {
						if ((playerX >> 16) - 8 <=
								platforms [spawnIdx][0]) {
							playerX = (platforms [spawnIdx][0] + 8) << 16;
							velX = 0;
							nextPhase = -1;
						}
					} else {
						if ((playerX >> 16) + 8 >= platforms [spawnIdx][0] +
								13) {
							playerX = (platforms [spawnIdx][0] + 13
									- 8 + 1) << 16;
							velX = 0;
							nextPhase = -1;
						}
					}
				} /*check start/end of area in level*/
				// The player moves at most 13 pixels a frame, less than a cell, so one step per
				// axis keeps currentCell right.
				if (
						playerX >> 16 <
								cellNeighbors [currentCell][4] * 10) {
					currentCell =
							cellNeighbors [currentCell][3];
				} else
					if (playerX >> 16
							>= cellNeighbors [currentCell][5] * 10) {
						currentCell =
								cellNeighbors [currentCell][1];
					}

					if (playerY >> 16
							< cellNeighbors [currentCell][6] * 10) {
						currentCell =
								cellNeighbors [currentCell][0];
					} else
						if (
								playerY >> 16 >=
										cellNeighbors [currentCell][7] * 10) {
							currentCell =
									cellNeighbors [currentCell][2];
						}

	}

	private void updateThrow() {
		// While holding, the object sits above the head: 8 pixels left of centre when facing left,
		// 5 when facing right, and 30 above the feet in the air or 26 on the ground.
		if (throwing > 0) {
			shotX =
					playerX - ((6 + (facing == 1
							? 2
							: -1)) << 16);
			shotY =
					playerY - ((30 - (actionState == 2 || actionState == 4
							? 0
							: 4)) << 16);

			if (animStart == 0x0D) {
				throwStep = animFrame >> 16;

				// Offsets come from throwDx and throwDy, indexed by whole frames of animFrame, up
				// to animLength. When the table runs out, airborne states go to animStart 0 and others
				// to animStart 6.
				if (throwStep <= animLength) {
					if (facing == 1)
						shotX -= throwDx [throwStep] << 16;
					else
						shotX += throwDx [throwStep] << 16;
					shotY += (throwDy [throwStep] << 16);
				} else {
					if (actionState == 4 || actionState == 3
							|| actionState == 10
							|| actionState == 2) {
						animFrame = 0;
						animLength = 1;
						animStart = 0;
					} else {
						animFrame = 0;
						animLength = 4;
						animStart = 6;
					}
				}
			}
		}

	}

	private final void liftPlatform() {
		// A landedIndex of -1 means no platform is selected.
		if (landedIndex == -1)
			return;

		// Lifting clears the slot's lifetime and state, which removes it from play, and starts the
		// three-frame lift pose with animStart 13.
		if (throwing < 1 && throwActive < 1) {
			platforms [landedIndex][2] = 0;
			platforms [landedIndex][3] = 0;
			throwing = 1;
			throwType = 0;
			carryingEnemy = (platforms [landedIndex][4] != -1);
			// The held enemy is spawned once, and [4] is reset to -1 so it is not spawned again.
			if (carryingEnemy) {
				spawnEffect(platforms [landedIndex][4]);
				platforms [landedIndex][4] = -1;
			}
			animFrame = 0;
			animLength = 2;
			animStart = 0x0D;
			shotX = playerX + (5 << 16);
			shotY = playerY - (13 << 16);

			game.playSound(11,
					true,
					false);
		}
	}

	private int handleSolidCollide() {
		// Placed platforms are resolved first, then the level's solids near the player; the result
		// tells runFrame whether the player stands on something.
		int onGround = 0;
		/* check platforms collide with player*/
		int i;
		int neighbor = -1,
				entry = 0;
		boolean otherHit = false;
		// Only the first three platforms are tested, and only those with a positive [2].
		for (i = 0; i < 3; i++) {
			if (platforms [i][2] > 0) {
				// Hit codes after removing 32: 1, 2, 10 and 18 land on top; 4, 12 and 20 hit the
				// underside and push the player below; 8 and 16 are side contacts, which within 10
				// pixels of the platform's bottom pick it up.
				switch (checkCollision(
						platforms [i][0],
						platforms [i][1],
						13,
						13, false) - 32) {
				case 1:
				case 2:
				case 10:
				case 18:
					//collision with player, work out how/where
					prevY = playerY;
					playerY = (platforms [
							i][1]) << 16;

					if (actionState == 2
							|| actionState == 3
							|| actionState == 10
							|| actionState == 4) {
						// The airborne state is kept in nextPhase before updateIdle lands the
						// player.
						nextPhase = actionState;
						updateIdle();

						landedIndex = i;

						// A platform that still holds an enemy has its [2] doubled on
						// landing.
						if (platforms [i][4] != -1)
							platforms [i][2] = (platforms [
									i][2]) * 2;
					}
					onGround = 1;
					break;
				case 4:
				case 12:
				case 20:
					if (actionState != 3) {
						prevY = playerY;
						playerY = (platforms [
								i][1] +
								13
								+ 10 + 1) << 16;
						velY = 0;
					}
					break;
				case 8:
					if (
							actionState != 3 &&
									Math.abs(
											platforms [
													i][1] + 13 -
													(playerY >> 16)) <= 10) {
						// This repeats liftPlatform's setup but does not spawn the target's effect
						// or clear [4].
						if (throwing < 1 &&
								throwActive < 1) {
							platforms [i][2] = 0;
							platforms [i][3] = 0;
							throwing =
									1;
							throwType = 0;
							carryingEnemy =
									(platforms [
											i]
													[4] != -1);
							animFrame = 0;
							animLength =
									2;
							animStart = 0x0D;
							shotX =
									playerX + (5 << 16);
							shotY =
									playerY - (13 << 16);
							game.playSound(
									11,
									true,
									false);
						}

					}
					break;
				case 16:
					if (actionState != 3 &&
							Math.abs(
									platforms [i][1] + 13 -
											(playerY >> 16)) <= 10) {
						if (throwing < 1 &&
								throwActive < 1) {
							platforms [i][2] = 0;
							platforms [i][3] = 0;
							throwing =
									1;
							throwType = 0;
							carryingEnemy =
									(platforms [
											i][4] != -1);
							animFrame = 0;
							animLength = 2;
							animStart = 0x0D;
							// Approached from its right (code 16), the picked-up platform is held
							// 18 pixels to the left.
							shotX = playerX - (18 << 16);
							shotY = playerY - (13 << 16);
							game.playSound(11,
									true,
									false);
						}

					}
					break;
				}
			}
		}

		collideCount = 0;
		highIndex = 0;
		/* check surrounding solids	         
		 detect down first	*/
		for (i = 0; i <
				solids.length; i++) {
			// Only solids whose bit for the current cell is set in the mask are tested. The
			// shift is on an int, so the distance is taken mod 32.
			if ((solids [i][3] &
					(1 << currentCell)) != 0) {
				objCollide = checkCollision(solids [
						i][0],
						solids [i][1],
						solids [
								i][2],
						13,
						false);

				// checkCollision gives -1 or 32 when there is no contact; any other result has 32 taken
				// off to get the hit code.
				if (objCollide != -1 && objCollide != 32) {
					objCollide -= 32;
					collideBuf [collideCount][1] = i;
					collideBuf [collideCount][0] = objCollide;

					if (objCollide == 8 || objCollide == 16)
						highIndex = collideCount;

					collideCount++;
				}
			}
		}

		// Sliding ignores solids entirely, so the resolution loop does not run.
		if (actionState == 3)
			collideCount = 0;

		// Resolution starts with the last pure side hit, or row 0 when there is none.
		i = ((collideCount == 0) ? -1 : highIndex);

		while (i > -1) {
			loopActive = true;
			hitObjIndex = collideBuf [i][1];

			switch (collideBuf [i][0]) {
			case 1:
			case 2:
				//collision with player, work out how/where
				prevY = playerY;
				playerY = (solids [hitObjIndex][1]) << 16;

				if (actionState == 2
						|| actionState == 3
						|| actionState == 10
						|| actionState == 4) {
					updateIdle();
					nextPhase = -1;
				}

				onGround = 1;

				break;
			case 4:
				prevY = playerY;
				playerY = (solids [hitObjIndex][1] +
						13
						+ 10 + 1) << 16;
				velY = 0;
				break;
			case 10:
			case 18:
				otherHit = false;
				{

					// When snapping onto this solid's top would overlap another solid, the snap is
					// undone and the player is pushed out beside that other solid instead, then
					// the top snap is retried.
					int savedPrevY = prevY;
					int savedY = playerY;

					prevY = playerY;
					playerY = (solids [hitObjIndex][1]) << 16;

					for (entry = 0; entry < solids.length; entry++) {
						// temp resolve collision, and check overlapping solids
						if (entry != hitObjIndex && (solids [
								entry][3] &
										(1 << currentCell)) != 0) {
							if (-1 != checkCollision(solids [
									entry][0],
									solids [entry][1],
									solids [entry][2],
									13,
									false)) {
								neighbor = entry;
								otherHit = true;
							}
						}
					}

					if (otherHit) { // hit two solids at once

						prevY = savedPrevY;
						playerY = savedY;

						//move player around nearest platform
						if (
								collideBuf [i][0] ==
										18) {
							prevX = playerX;
							playerX = (solids [neighbor][0]
									+
									solids [
											neighbor][2]
									+
									5 + 1) << 16;
							velX = 0;
						} else {
							prevX = playerX;
							playerX = (solids [
									neighbor][0]
									- 5) << 16;
							velX = 0;
						}

						// check collision after move
						if (-1 != checkCollision(solids [
								hitObjIndex][0],
								solids [hitObjIndex][1],
								solids [
										hitObjIndex][2],
								13, false)) {
							prevY = playerY;
							playerY = (solids [hitObjIndex][1]) << 16;

							if (actionState == 2
									|| actionState == 3
									|| actionState == 10
									|| actionState == 4) {
								updateIdle();
								nextPhase = -1;
							}

							onGround = 1;
						}
					} else {
						prevY = playerY;
						playerY = (solids [hitObjIndex][1]) << 16;

						if (actionState == 2
								|| actionState == 3
								|| actionState == 10
								|| actionState == 4) {
							updateIdle();
							nextPhase = -1;
						}

						onGround = 1;
					}
				}
				break;
			case 12:
			case 20:
				otherHit = false;
				{int savedPrevY = prevY;
				int savedY = playerY;

				prevY = playerY;
				playerY = (solids [
						hitObjIndex][1] +
						13
						+ 10 + 1) << 16;

				// detect if player overlapped on a neighbour
				for (entry = 0; entry <
						solids.length; entry++) {
					if (entry != hitObjIndex &&
							(solids [entry][3] &
									(1 << currentCell)) != 0) {
						if (-1 != checkCollision(solids [
								entry][0],
								solids [entry][1],
								solids [entry][2],
								13, false)) {
							neighbor = entry;
							otherHit = true;
						}
					}
				}

				if (otherHit) {
					prevY = savedPrevY;
					playerY = savedY;

					//move player around nearest platform
					if (
							collideBuf [i][0] ==
									20) {
						prevX = playerX;
						playerX = (solids [neighbor][0]
								+
								solids [
										neighbor][2]
								+
								5 + 1) << 16;
						velX = 0;
					} else {
						prevX = playerX;
						playerX = (solids [neighbor][0]
								- 5) << 16;
						velX = 0;
					}

					// check new overlap isn't an issue
					if (-1 != checkCollision(solids [
							hitObjIndex][0],
							solids [hitObjIndex][1],
							solids [hitObjIndex][2],
							13, false)) {
						prevY = playerY;
						playerY = (solids [
								hitObjIndex][1] +
								13
								+ 10 + 1) << 16;
						velY = 0;
					}
				} else {
					prevY = playerY;
					playerY = (solids [
							hitObjIndex][1] +
							13
							+ 10 + 1) << 16;
					velY = 0;
				}}
				break;
			// Side pushes leave the boxes just touching: for code 16 the player's left sits on the
			// solid's right edge, for 8 its right on the left edge.
			case 16:
				prevX = playerX;
				playerX = (solids [hitObjIndex][0]
						+
						solids [hitObjIndex][2]
						+
						5 + 1) << 16;
				velX = 0;
				break;
			case 8:
				prevX = playerX;
				playerX = (solids [hitObjIndex][0]
						- 5) << 16;
				velX = 0;
				break;
			} /*Get next platform*/
			i++;

			// After one hit is resolved the player has moved, so the other recorded hits are
			// probed again in ring order from the next slot. The loop ends when it wraps back to
			// highIndex; with a single hit, i wraps from 1 to 0 and stops at once.
			while (loopActive) {
				if (i > collideCount - 1)
					i = 0;
				if (i != highIndex) {
					collideBuf [i][0] = checkCollision(solids [
							collideBuf [i][1]][0],
							solids [collideBuf [
									i][1]][1],
							solids [collideBuf [
									i][1]][2],
							13,
							false);

					if (collideBuf [i][0]
							!= -1 && collideBuf [
									i][0] != 32) {
						collideBuf [i][0] -= 32;
						loopActive = false;
					} else
						i++;
				} else {
					loopActive = false;
					i = -1;
				}
			}
		}

		return onGround;
	}

    private int handleObjectCollide() {
        // Object types: 1 and 2 only carry the player on top; 3 blocks and can be bumped from
        // below; 5 and 6 block while intact or closed; 7 is a switch; 4 is passed through.
        int onGround = 0;

        for (int idx = 0; idx < objects.length; ++idx) {
            switch (objects[idx][3]) {
                case 1: {
                    switch (checkCollision(objects[idx][0], objects[idx][1] + (objects[idx][7] >> 16), objects[idx][2], 13, false) - 32) {
                        case 1: case 2: case 10: case 18: {
                            // [7] is added unshifted, so playerY keeps the sub-pixel part of the
                            // offset. For example, [1] of 40 and [7] of 98304 give 2719744, which
                            // is 41.5 px.
                            playerY = (objects[idx][1] << 16) + objects[idx][7];
                            prevY = playerY;
                            if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                updateIdle();
                                nextPhase = -1;
                            }

                            onGround = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // The horizontal platform's current x is its base plus the whole pixels of
                    // column 7.
                    switch (checkCollision(objects[idx][0] + (objects[idx][7] >> 16), objects[idx][1], objects[idx][2], 13, false) - 32) {
                        case 1: case 2: case 10: case 18: {
                            playerY = objects[idx][1] << 16;
                            prevY = playerY;
                            if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                updateIdle();
                                nextPhase = -1;
                            }

                            onGround = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // << binds tighter than &, so this tests bit currentCell of the mask in [8].
                    // Objects not enabled for the current cell are ignored, as is everything while
                    // actionState is 3.
                    if (actionState != 3 && (objects[idx][8] & 1 << currentCell) != 0) {
                        switch (checkCollision(objects[idx][0], objects[idx][1], objects[idx][2], objects[idx][4], false) - 32) {
                            case 1: case 2: case 10: case 18: {
                                prevY = playerY;
                                playerY = objects[idx][1] << 16;
                                if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                    updateIdle();
                                    nextPhase = -1;
                                }

                                onGround = 1;
                                break;
                            }
                            case 4: case 12: case 20: {
                                scratchX = playerX >> 16;
                                hoverIdx = idx;
                                // Snaps down to the 13-pixel grid, so scratchX 40 gives anchorX 39.
                                anchorX = scratchX - scratchX % 13;
                                swingTimer = 0;
                                prevY = playerY;
                                // The feet are put 11 pixels under the block, and the nearest
                                // enemy standing on it is looked up.
                                playerY = objects[idx][1] + objects[idx][4] + 10 + 1 << 16;
                                velY = 0;
                                int bestDist = 65535;
                                int bestI = -1;

                                for (int i = 0; i < enemies.length; ++i) {
                                    if ((enemies[i][6] & 1) != 0 && enemies[i][9] == objects[idx][1]) {
                                        int dist = Math.abs(enemies[i][8] - scratchX);
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestI = i;
                                        }
                                    }
                                }

                                // Only the nearest match within 13 px is destroyed, and type 3
                                // entries survive a hit from below. Setting bit 8 removes the
                                // entry from later checks in handleEnemyCollide.
                                if (bestI >= 0 && bestDist < 13 && enemies[bestI][2] != 3) {
                                    if (enemies[bestI][2] == 5) {
                                        // Type 5 entries hold an index into projectiles at [11].
                                        // Clearing that block's [2] turns off its contact damage
                                        // in handleEnemyCollide.
                                        this.projectiles[enemies[bestI][11]][2] = 0;
                                    }

                                    this.game.playSound(0, true, false);
                                    spawnEffect(bestI);
                                    enemies[bestI][6] |= 8;
                                    enemies[bestI][14] = 8049;
                                }
                                break;
                            }
                            case 8: {
                                prevX = playerX;
                                playerX = objects[idx][0] - 5 << 16;
                                velX = 0;
                                break;
                            }
                            case 16: {
                                prevX = playerX;
                                playerX = objects[idx][0] + objects[idx][2] + 5 + 1 << 16;
                                velX = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 5: case 6: {
                    if (actionState != 3 && objects[idx][6] == 0) {
                        switch (checkCollision(objects[idx][0], objects[idx][1], 13, 13, false) - 32) {
                            case 1: case 2: case 10: case 18: {
                                prevY = playerY;
                                playerY = objects[idx][1] << 16;
                                if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                    updateIdle();
                                    nextPhase = -1;
                                }

                                onGround = 1;
                                break;
                            }
                            case 4: case 12: case 20: {
                                prevY = playerY;
                                playerY = objects[idx][1] + 13 + 10 + 1 << 16;
                                velY = 0;
                                break;
                            }
                            case 8: {
                                prevX = playerX;
                                playerX = objects[idx][0] - 5 << 16;
                                // Only type 5 starts the action, and only when none is active and
                                // throwActive has dropped below 1. Setting [6] to 1 then disables
                                // its collision here and in isBlocked. For type 6, or when the
                                // start is refused, the player just stops.
                                if (objects[idx][3] == 5 && this.throwing < 1 && this.throwActive < 1) {
                                    // The block is held 5 pixels right and 13 up (327680 and
                                    // 851968 in 16.16); from the other side it is held 18 pixels
                                    // left (1179648).
                                    this.throwing = 1;
                                    this.throwType = 1;
                                    this.animFrame = 0;
                                    this.animLength = 2;
                                    this.animStart = 13;
                                    this.shotX = playerX + 327680;
                                    this.shotY = playerY - 851968;
                                    objects[idx][6] = 1;
                                } else {
                                    velX = 0;
                                }
                                break;
                            }
                            case 16: {
                                prevX = playerX;
                                playerX = objects[idx][0] + 13 + 5 + 1 << 16;
                                if (objects[idx][3] == 5 && this.throwing < 1 && this.throwActive < 1) {
                                    this.throwing = 1;
                                    this.throwType = 1;
                                    this.animFrame = 0;
                                    this.animLength = 2;
                                    this.animStart = 13;
                                    this.shotX = playerX - 1179648;
                                    this.shotY = playerY - 851968;
                                    objects[idx][6] = 1;
                                } else {
                                    velX = 0;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 7: {
                    if (actionState != 3 && (objects[idx][8] & 1 << currentCell) != 0) {
                        switch (checkCollision(objects[idx][0], objects[idx][1], 13, 13, false) - 32) {
                            case 1: case 2: case 10: case 18: {
                                prevY = playerY;
                                playerY = objects[idx][1] << 16;
                                if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                    updateIdle();
                                    nextPhase = -1;
                                }

                                onGround = 1;
                                break;
                            }
                            case 4: case 12: case 20: {
                                scratchX = playerX >> 16;
                                prevY = playerY;
                                playerY = objects[idx][1] + 13 + 10 + 1 << 16;
                                velY = 0;
                                if (objects[idx][7] == 0) {
                                    objects[idx][7] = 1;

                                    // A type 7 object fires once, guarded by [7]. It releases
                                    // every type 6 object with the same group id in [4], setting
                                    // [7] to 4096 (frame 1, as drawn at >> 12) and [6] to 1 so they stop
                                    // colliding.
                                    for (int k = 0; k < objects.length; ++k) {
                                        if (objects[k][3] == 6 && objects[k][4] == objects[idx][4]) {
                                            objects[k][7] = 4096;
                                            objects[k][6] = 1;
                                        }
                                    }
                                }
                                break;
                            }
                            case 8: {
                                prevX = playerX;
                                playerX = objects[idx][0] - 5 << 16;
                                velX = 0;
                                break;
                            }
                            case 16: {
                                prevX = playerX;
                                playerX = objects[idx][0] + objects[idx][2] + 5 + 1 << 16;
                                velX = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    break;
                }
            }
        }

        return onGround;
    }
    

    private int updateTriggers() {

        for (int idx = 0; idx < this.triggers.length; ++idx) {
            // The door box is tested one pixel lower than stored. Damage only applies once
            // invulnTimer has run out, and setting it to 3000 starts a new window without damage.
            if (this.checkCollision(this.triggers[idx][0], this.triggers[idx][1] + 1, this.triggers[idx][2], this.triggers[idx][3], false) != -1) {
                switch (this.triggers[idx][4]) {
                    case 1: {
                        if (this.invulnTimer <= 0) {
                            this.flashPending = true;
                            this.hitPending = true;
                            this.lives--;
                            this.invulnTimer = 3000;
                            this.showHud = true;
                            updateHurt();
                            game.playSound(3, true, false);
                        }
                        break;
                    }
                }
            }
        }

        return 0;
    }

    private void collectPickups() {

        int idx;
        // Pickups are taken when the player box overlaps the 13x12 box around their centre; bit 0
        // of column 3 is cleared so each counts once.
        for (idx = 0; idx < this.pickups.length; ++idx) {
            if ((this.pickups[idx][3] & 1) != 0 && this.checkCollision(this.pickups[idx][0] - 6, this.pickups[idx][1] - 6, 13, 12, true) != -1) {
                this.pickups[idx][3] &= -2;
                if (this.pickups[idx][2] == 6) {
                    // A type 6 pickup sets both the long delay and powerActive. Together they make
                    // touching an enemy destroy it in handleEnemyCollide instead of hurting
                    // the player.
                    this.invulnTimer = 12000;
                    this.powerActive = true;
                } else if (this.pickups[idx][2] == 5) {
                    this.timeLeft += 5;
                } else {
                    ++this.fruitCount;
                    this.showHud = true;
                }

                game.playSound(10, true, false);
            }
        }

        for (idx = 0; idx < coinItems.length; ++idx) {
            // A dropped fruit counts only once its blink has ended, with interval 0.
            if (coinItems[idx][3] == 1 && this.checkCollision(coinItems[idx][0] - 6, coinItems[idx][1] - 6, 13, 12, true) != -1 && coinLocks[idx][0] == 0L) {
                coinItems[idx][3] = 0;
                ++this.fruitCount;
                this.showHud = true;
                game.playSound(10, true, false);
            }
        }

        // Life items are taken only below 5 lives: kind 1 fills to 5 and kind 0 adds one.
        if (this.lives < 5) {
            for (int e = 0; e < 3; ++e) {
                if (dustEffects[e][2] > 0) {
                    if (dustEffects[e][4] == 1) {
                        if (checkCollision(dustEffects[e][0], dustEffects[e][1], 14, 16, true) != -1) {
                            this.lives = 5;
                            dustEffects[e][2] = 0;
                            this.showHud = true;
                            game.playSound(9, true, false);
                        }
                    } else if (checkCollision(dustEffects[e][0], dustEffects[e][1], 8, 10, true) != -1) {
                        ++this.lives;
                        dustEffects[e][2] = 0;
                        this.showHud = true;
                        game.playSound(9, true, false);
                    }
                }
            }
        }
    }

    private void handleEnemyCollide() {
        // Projectiles carry 16.16 coordinates, unlike enemies, which hold pixels in [8] and [9].
        // Projectile damage also needs springCount above 0.
        if (this.springCount > 0 && this.invulnTimer <= 0) {
            for (int k = 0; k < this.projectiles.length; ++k) {
                if (this.projectiles[k][2] == 1 && this.checkCollision((this.projectiles[k][0] >> 16) - 6, (this.projectiles[k][1] >> 16) - 12, 13, 12, true) != -1) {
                    this.projectiles[k][2] = 0;
                    this.flashPending = true;
                    this.hitPending = true;
                    this.lives--;
                    this.invulnTimer = 3000;
                    this.showHud = true;
                    // facing records which side the player was on: 1 if to the right of the
                    // block, 2 otherwise.
                    if (this.playerX >> 16 > this.projectiles[k][0] >> 16) {
                        this.facing = 1;
                    } else {
                        this.facing = 2;
                    }

                    updateHurt();
                    game.playSound(3, true, false);
                    // The fresh damage-free window covers the other blocks too.
                    break;
                }
            }
        }

        for (int k = 0; k < this.enemies.length; ++k) {
            // Only active enemies that are neither trapped nor knocked off can touch the player.
            if ((this.enemies[k][6] & 1) != 0 && (this.enemies[k][6] & 4) == 0 && (this.enemies[k][6] & 8) == 0) {
                int hitType = this.checkCollision(this.enemies[k][8] - 6, this.enemies[k][9] - 12, 13, 12, false);
                if (hitType != -1) {
                    hitType -= 32;
                    switch (hitType) {
                        case 0: case 4: case 8: case 12: case 16: case 20: {
                            // && binds tighter than ||. An entry is destroyed either while
                            // invulnTimer runs with powerActive set, or when a type 3 is touched from
                            // below (4, 12, 20). [14] then gets a different value depending on
                            // whether invulnTimer was running.
                            if (this.invulnTimer > 0 && this.powerActive || (hitType == 12 || hitType == 20 || hitType == 4) && this.enemies[k][2] == 3) {
                                if (this.enemies[k][2] == 5) {
                                    this.projectiles[this.enemies[k][11]][2] = 0;
                                }

                                this.game.playSound(0, true, false);
                                spawnEffect(k);
                                this.enemies[k][6] |= 8;
                                if (this.invulnTimer <= 0) {
                                    this.enemies[k][14] = 8049;
                                } else {
                                    this.enemies[k][14] = 5366;
                                }

                                if (hitType == 4) {
                                    // effectPos is the effect position, offset from the entry's
                                    // point according to the side of contact.
                                    effectPos[0] = this.enemies[k][8] - 6 - 4;
                                    effectPos[1] = this.enemies[k][9] - 7 - 4;
                                } else if (hitType == 8) {
                                    effectPos[0] = this.enemies[k][8] - 13 - 4;
                                    effectPos[1] = this.enemies[k][9] - 14 - 4;
                                } else if (hitType == 16) {
                                    effectPos[0] = this.enemies[k][8] - 4;
                                    effectPos[1] = this.enemies[k][9] - 14 - 4;
                                } else {
                                    effectPos[0] = this.enemies[k][8] - 6 - 4;
                                    effectPos[1] = this.enemies[k][9] - 14 - 4;
                                }

                                effectPos[2] = 0;
                            } else if (this.invulnTimer <= 0) {
                                // Type 1 does no damage from the side or below; it only knocks the
                                // player back.
                                if (this.enemies[k][2] != 1) {
                                    this.flashPending = true;
                                    this.hitPending = true;
                                    --this.lives;
                                    this.invulnTimer = 3000;
                                    this.showHud = true;
                                    game.playSound(3, true, false);
                                } else {
                                    game.playSound(4, false, false);
                                }

                                if (this.playerX >> 16 > this.enemies[k][8]) {
                                    this.facing = 1;
                                } else {
                                    this.facing = 2;
                                }

                                updateHurt();
                            }
                            break;
                        }
                        case 1: case 2: case 10: case 18: {
                            if (this.invulnTimer <= 0) {
                                // Landing on types 1, 3 or 6 destroys them and bounces the player
                                // into actionState 10. Other types hurt.
                                if (this.enemies[k][2] != 1 && this.enemies[k][2] != 3 && this.enemies[k][2] != 6) {
                                    this.flashPending = true;
                                    this.hitPending = true;
                                    --this.lives;
                                    this.invulnTimer = 3000;
                                    this.showHud = true;
                                    if (this.playerX >> 16 > this.enemies[k][8]) {
                                        this.facing = 1;
                                    } else {
                                        this.facing = 2;
                                    }

                                    updateHurt();
                                    game.playSound(3, true, false);
                                } else {
                                    // The stomp bounce: upward speed 6552 in state 10, and a burst
                                    // above the enemy.
                                    this.prevY = this.playerY;
                                    this.velY = 6552;
                                    this.actionState = 10;
                                    this.nextPhase = -1;
                                    this.velX = 0;
                                    this.animLength = 4;
                                    this.animStart = 1;
                                    this.animFrame = 0;
                                    effectPos[0] = this.enemies[k][8] - 6 - 4;
                                    effectPos[1] = this.enemies[k][9] - 21 - 4;
                                    effectPos[2] = 0;
                                    game.playSound(0, true, false);
                                    spawnEffect(k);
                                    this.enemies[k][6] |= 8;
                                    this.enemies[k][14] = 5366;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    private void findTrigger() {
        // The result is cleared first, so hasTrigger is false and triggerId 0 when nothing
        // touches.
        this.hasTrigger = false;
        this.hasWarp = false;
        this.triggerId = 0;

        for (int idx = 0; idx < this.triggers.length; ++idx) {
            if ((this.triggers[idx][4] & 8) != 0) {
                this.hasWarp = true;
            }

            // hasWarp stays true once a door with bit 8 is seen, so every later door in the
            // list qualifies whatever its own bits are. The first qualifying door that touches the
            // player wins.
            if (((this.triggers[idx][4] & 4) != 0 || this.hasWarp || (this.triggers[idx][4] & 16) != 0) && this.checkCollision(this.triggers[idx][0], this.triggers[idx][1], this.triggers[idx][2], this.triggers[idx][3], true) != -1) {
                this.hasTrigger = true;
                this.triggerId = (byte) this.triggers[idx][5];
                this.triggerType = (byte) this.triggers[idx][4];
                break;
            }
        }

    }

    private void handleFireKey() {
        // With an object held, 5 throws it using the same launch values as updateFallOff, and an
        // airborne player drops the lift pose.
        if (this.throwing > 0) {
            if (this.actionState == 4 || this.actionState == 3 || this.actionState == 10 || this.actionState == 2) {
                this.animFrame = 0;
                this.animLength = 1;
                this.animStart = 0;
            }

            // throwActive 1 blocks a new action in handleObjectCollide until it drops below 1. The anchor
            // offsets are 10 px left and 26 px up in 16.16.
            this.throwing = 0;
            this.throwActive = 1;
            this.shotFrame = -1;
            this.shotVelY = 1341;
            this.shotX = playerX - 655360;
            this.shotY = playerY - 1703936;
            this.shotDir = this.facing;
            game.playSound(13, true, false);
        } else if (this.actionState != 9 && this.actionState != 8) {
            this.findTrigger();
            // triggerType holds the whole flag word, so only a door whose flags are exactly 16 is
            // excluded. A door with triggerId 5 also needs bonusUnlocked.
            if (this.hasTrigger && this.triggerType != 16 && (this.triggerId != 5 || this.triggerId == 5 && this.bonusUnlocked)) {
                this.animFrame = 0;
                this.actionState = 9;
                this.nextPhase = -1;
                this.velX = 0;
                this.velY = 0;
                game.playSound(16, true, false);
            }

        }
    }

    // returns true if a solid block occupies world position
    private boolean isBlocked(int x, int y) {
        // Tests one point, 6 right of x and 6 above y, strictly inside a live placed platform, a
        // solid of the current cell or a blocking object.
        boolean found = false;
        x += 6;
        y -= 6;
        for (int k = 0; k < 3; k++) {
            // Only the first three platforms are checked, and only while [2] is positive.
            if (platforms[k][2] <= 0) continue;
            if (x > platforms[k][0] && x < platforms[k][0] + 13
                    && y > platforms[k][1] && y < platforms[k][1] + 13) {
                found = true;
                break;
            }
        }
        for (int k = 0; k < solids.length; k++) {
            if ((solids[k][3] & (1 << currentCell)) == 0) continue;
            if (x > solids[k][0] && x < solids[k][0] + solids[k][2]
                    && y > solids[k][1] && y < solids[k][1] + 13) {
                found = true;
                break;
            }
        }
        for (int k = 0; k < objects.length; k++) {
            if ((objects[k][8] & (1 << currentCell)) == 0) continue;
            if (objects[k][3] >= 5) {
                // types 5 and above block only while their flag at index 6 is clear
                if (objects[k][6] == 0 && x > objects[k][0] && x < objects[k][0] + objects[k][2]
                        && y > objects[k][1] && y < objects[k][1] + 13) {
                    return true;
                }
            } else if (objects[k][3] == 3) {
                // type 3 uses its own height from index 4
                if (x > objects[k][0] && x < objects[k][0] + objects[k][2]
                        && y > objects[k][1] && y < objects[k][1] + objects[k][4]) {
                    return true;
                }
            }
        }
        return found;
    }
}
