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

    public Image[] rotatedImages;
    long arrowFlipTime;
    int arrowSignX = -1;
    int arrowSignY = -1;
    boolean hasTarget;
    long flickerNext;
    int bobOffset2 = -1;
    public boolean paused = false;
    public int hoverIndex = -1;
    public int lastHoverIndex = -1;
    // set if can load
    public boolean saveResult = false;
    // Set when a level ends, before its record is stored: the result beats the old record.
    public boolean newRecord;
    public boolean[] flags = new boolean[68];
    /**
     * Positions and velocities below are 16.16 fixed point unless used as pixels.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    // direction of travel
    public byte moveDir;
    public byte actionState;
    public byte nextPhase;
    public int tickTimer;
    public byte phaseSpeed;
    public byte animFrame;
    // copy of posX/posY (16.16 fixed point)
    public int prevX;
    public int prevY;
    public byte lives;
    public int pending;
    public int hitTop;
    public int attackCount;
    public int bandWidth;
    public int depthLevel;
    public int playerTime;
    public int bestScore;
    public int score;
    public byte gemCount;
    public int blinkDelay;
    public boolean gameOver;
    public boolean hasKey;
    public boolean hurt;
    public boolean blinking;
    public boolean hudHidden;
    public int comboCount;
    public byte hitResult;
    public byte pageByte;
    public int[][] hitList;
    public int hitCount;
    public int targetIndex;
    public boolean hasHit;
    public int hitIndex;
    public byte actionActive;
    public byte actionType;
    public short[] shakeX;
    public short[] tileIds;
    public int frameIndex2;
    public byte codeByte;
    public int batchCount;
    public int delayCount;
    // level size
    public int finishedFlag;
    public int jitterCount;
    // start position
    public int startCol;
    public int accumulator;
    public int timer;
    public byte requiredCount;
    public byte frameIndex;
    public byte exitSide;
    public int cameraX2;
    public int cameraY2;
    public int camNX;
    public int camNY;
    /**
     * Entity tables keep coordinates already scaled by 13/20 when they are loaded, so stored
     * values are screen-scale.
     */
    public int[][] platforms;
    public int[][] enemies;
    public int[][] pickups;
    public int[][] enemies2;
    public int[][] doors;
    public int[][] blocks;
    public int[][] arrows;
    public byte[] bestScores;
    public int[] bestTimes;
    public boolean allKeys = false;
    public int leftCut;
    public int cursorIndex;
    public byte bonusByte;
    public byte dropByte = 0;
    public byte direction = 0;
    /**
     * Three slots. Index 0 is the horizontal pixel, 1 the vertical pixel, 2 the lifetime in 16.16,
     * 3 the state and 4 the held enemies2 index or -1. The array is static, so all instances share
     * it.
     */
    public static int[][] entities;
    public static int[] exitDoor;
    public byte artByte = 0;
    public static int[][] edgeTable;
    public static int[][] coinItems;
    public static long[][] coinLocks;
    private int grabbedIndex;
    private int grabX;
    private int grabPower;
    private boolean needsRedraw;
    private byte oldState;
    private byte pageIndex;
    private boolean bobReversed;
    public int levelIndex;
    private byte busyTimer;
    private int anchorX;
    private int anchorY;
    private int fallDuration;
    private byte lastFacing;
    private byte fallDir;
    public byte activeCount = 0;
    /**
     * Nine particles. Index 0 and 1 are the position in 16.16, 3 the upward speed, 4 the direction
     * (1 left, 2 right) and 5 is 1 while live.
     */
    private int[][] particles;
    private byte bounceBalance;
    public byte currentSpawn = 0;
    private byte bestIndex;
    public boolean bossDefeated;
    long seedValue = 0xDEADBEEF;
    public BrinoZo_2 game = null;
    public byte screenState = 3;
    public byte lastState = 3;
    public boolean bonusUnlocked = false;
    public boolean doubleBuffered;
    public byte worldIndex = 0;
    public byte levelIndex2 = 0;
    public int animStep = 0;
    public int animCount = 0;
    public int command;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int elapsedTicks = 0;
    public int blinkCounter = 0;
    public int lastTicks = 0;
    public long lastFrameTime = 0;
    public long frameTime = 0;
    public int frameDelta = 0;
    public boolean actionPending = false;
    public int bobOffset = 0;
    public int coinFlashTimer = 0;
    public boolean cameraFollow = true;
    public int hudSlide = 0;
    public int hudTimer = 0;
    public boolean redrawHud = true;
    private boolean painting = true;
    public boolean introShown = false;
    public boolean needsUpdate = true;
    public boolean hurryWarned = false;
    public boolean finishing = false;
    Font hurryFont = null;
    Font scoreFont = null;
    byte menuType;
    byte menuIndex;
    byte menuCount;
    Image[] images;
    DataInputStream dataStream;
    byte[] dataBytes;
    byte[] saveBytes;
    public byte currentCell = 0;
    public byte[][] cellNeighbors;
    int levelCount = 0;
    long introUntil;
    long readyAt;
    /**
     * Period shared by the pickup bob and the world-map arrow nudge.
     */
    public static final int BLINK_PERIOD = 250;

    public GameScreen(BrinoZo_2 mainMidlet) {
        game = mainMidlet;
        doubleBuffered = isDoubleBuffered();
        if (!doubleBuffered) {
            // Without native double buffering, frames are composed in a 96x65 image, the fixed
            // screen size all the drawing code assumes.
            offscreenImage = Image.createImage(96, 65);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        // Face 64 is Font.FACE_PROPORTIONAL.
        hurryFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        scoreFont = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        blocks = null;
        pending = 0;
    }

    /**
     * Sizes the per-level record arrays to the number of levels and starts on the intro page
     * (screenState 3, menuType 7).
     */
    public final void init() {
        lastFrameTime = System.currentTimeMillis();
        frameTime = System.currentTimeMillis();
        bestScores = new byte[BrinoZo_2.enemyData.length];
        bestTimes = new int[BrinoZo_2.enemyData.length];
        hitList = new int[3][2];
        entities = new int[3][5];
        edgeTable = new int[3][5];
        particles = new int[9][6];
        exitDoor = new int[3];
        shakeX = new short[3];
        shakeX[0] = 12;
        shakeX[1] = 8;
        shakeX[2] = 4;
        tileIds = new short[3];
        tileIds[0] = 12;
        tileIds[1] = 8;
        tileIds[2] = 4;
        game.loadSounds();
        game.initSaveStore();
        game.loadSoundSettings();
        saveResult = game.loadGame();
        // needsUpdate makes paint show the loading box first, and finishing holds off keys until
        // the intro page has been drawn once.
        needsUpdate = true;
        menuType = 7;
        screenState = 3;
        finishing = true;
        coinFlashTimer = 0;
    }

    public final void paint(Graphics g) {
        // painting is cleared while a frame is drawn, so a paint call that starts while another is
        // still drawing returns at once.
        if (painting) {
            painting = false;
            blinkCounter++;
            // With native double buffering, paint draws straight into g. Otherwise everything goes
            // into the 96x65 offscreen image, which is copied to the screen at the end.
            if (doubleBuffered) {
                graphics = g;
            } else {
                graphics = offscreenGraphics;
            }
            directGraphics = DirectUtils.getDirectGraphics(graphics);

            if (needsUpdate) {
                drawLoading();
                // the first pass only shows the loading box; later passes let the midlet do its work
                if (introShown) {
                    game.updateStage();
                } else {
                    introShown = true;
                }
            } else {
                // finishing stays set until one ordinary frame of the new screen has been painted.
                // keyPressed ignores keys until then, so a key cannot act on a screen that has not
                // appeared yet.
                if (finishing) {
                    finishing = false;
                }
                // Each state has its own drawing method, except state 3, which picks the help,
                // credits, intro or title page by menuType.
                switch (screenState) {
                    case 7:
                        runFrame();
                        break;
                    case 6:
                        update();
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
                        drawHelpText();
                        break;
                    case 8: // bonus unlocked
                        drawBonusUnlocked();
                        break;
                }
            }
            if (!doubleBuffered) {
                g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            painting = true;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys are ignored while loading is pending.
        if (needsUpdate) {
            return;
        }
        if (!finishing) {
            if (screenState == 7) {
                switch (keyCode) {
                    // -6 and -7 are the FullCanvas soft keys and -10 the send key. Any of them
                    // opens the pause menu (menuType 1, six items).
                    case -10:
                    case -7:
                    case -6:
                        needsUpdate = true;
                        menuIndex = 0;
                        menuCount = 6;
                        menuType = 1;
                        screenState = 3;
                        finishing = true;
                        game.playSound(6, true, false);
                        break;
                    // Arrow keys (-1 to -4) are folded into the matching number key, so command
                    // only ever holds number-key codes or the 666 "none" value.
                    case -4:
                    case Canvas.KEY_NUM6:
                        command = Canvas.KEY_NUM6;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        command = Canvas.KEY_NUM4;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        command = Canvas.KEY_NUM8;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        command = Canvas.KEY_NUM2;
                        break;
                    // Star leaves command as it was instead of clearing it.
                    case Canvas.KEY_STAR:
                        break;
                    case Canvas.KEY_NUM1:
                        command = Canvas.KEY_NUM1;
                        break;
                    case Canvas.KEY_NUM3:
                        command = Canvas.KEY_NUM3;
                        break;
                    // 5 is acted on at once as well as being stored in command.
                    case Canvas.KEY_NUM5:
                        command = Canvas.KEY_NUM5;
                        updateFall2();
                        break;
                    // Any other key clears the command.
                    default:
                        refreshScreen();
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
                        // The first confirm records the start time and latches actionPending.
                        // Until it clears, further confirms and menu movement are ignored.
                        if (!actionPending) {
                            coinFlashTimer = (int) System.currentTimeMillis();
                            actionPending = true;
                        }
                        break;
                    case -4:
                    case -2:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        if (!actionPending) {
                            // menuIndex wraps in both directions. It is a byte, so stepping back
                            // from 0 gives -1, which is turned into the last item.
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
                // A key during the animation only skips it. Otherwise it turns the page, and after
                // the last page it starts mode 2 and switches to state 7.
                if (actionPending) {
                    actionPending = false;
                } else if (menuIndex < BrinoZo_2.introText.length - 1) {
                    menuIndex++;
                } else {
                    needsUpdate = true;
                    // Yields after setting needsUpdate so the render thread can paint the loading
                    // box before the work that follows on this thread.
                    Thread.yield();
                    startMode((byte) 2, (byte) 0);
                    game.stopSound();
                    screenState = 7;
                }
            } else if (screenState == 5) {
                // Here actionPending marks the "All levels clear!" card. Dismissing it restarts
                // coinFlashTimer, so the picture sequence in drawEndScreen is timed from this
                // press.
                if (actionPending) {
                    coinFlashTimer = (int) System.currentTimeMillis();
                    actionPending = false;
                } else if (menuIndex < BrinoZo_2.creditsText.length - 1) {
                    menuIndex++;
                } else {
                    needsUpdate = true;
                    Thread.yield();
                    // Levels come in blocks of six per world, so this returns to the first level
                    // index of the current world: world 2 gives 6.
                    startLevel((worldIndex - 1) * 6);
                    screenState = 7;
                }
            } else if (screenState == 8) {
                needsUpdate = true;
                Thread.yield();
                startLevel((worldIndex - 1) * 6);
                screenState = 7;
            } else if (screenState == 3) {
                if (menuType != 5 && menuType != 6 && menuType != 7) {
                    // menuIndex -1 means nothing is highlighted yet. The first real key only
                    // highlights item 2 if a save exists, else item 0, without confirming.
                    if (menuIndex == -1) {
                        // 666 is the "no key" code from refreshScreen. It never selects or confirms
                        // anything here.
                        if (keyCode != 666) {
                            if (saveResult) {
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
        // command only holds a key while it is down; releasing any key clears it.
        refreshScreen();
    }

    private void refreshScreen() {
        // 666 matches no key code handled above and stands for "no command".
        command = 666;
    }

    /**
     * The loop has no sleep. serviceRepaints waits for the paint to finish, so this runs one frame
     * per pass as fast as the device paints, and frameDelta holds the milliseconds between passes.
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
     * Dispatches a confirm on the current menu. The indexes here must match each menu's item
     * order: the main menu (menuType 0) has 7 items, the pause menu (menuType 1) has 6, help (5)
     * has 4 pages and credits (6) has 2.
     */
    private void confirmSelection() {
        if (menuType == 0) { // main menu
            switch (menuIndex) {
                case 0:
                    needsUpdate = true;
                    game.playSound(17, true, false);
                    Thread.yield();
                    bonusUnlocked = true;
                    startMode((byte) 1, (byte) 1);
                    screenState = 7;
                    return;
                case 1:
                    game.stopSound();
                    needsUpdate = true;
                    bonusUnlocked = false;
                    lastState = menuIndex;
                    menuIndex = 0;
                    screenState = 4;
                    game.playSound(15, true, false);
                    return;
                case 2:
                    game.playSound(17, true, false);
                    checkGameDone();
                    return;
                case 3:
                    if (BrinoZo_2.musicEnabled) {
                        BrinoZo_2.musicEnabled = false;
                        game.stopSound();
                    } else {
                        BrinoZo_2.musicEnabled = true;
                        game.playSound(6, true, false);
                    }
                    // The sound setting is saved as soon as it is toggled.
                    game.saveSoundSettings();
                    return;
                case 4:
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
            needsUpdate = true;
            Thread.yield();
            // worldIndex is 1-based. World 1 starts at level index 1; every other world starts at
            // the first index of its block of six (world 3 gives 12).
            worldIndex = (byte) (menuIndex + 1);
            levelIndex2 = -1;
            if (worldIndex == 1) {
                startLevel(1);
            } else {
                startLevel(menuIndex * 6);
            }
            screenState = 7;
        } else if (menuType == 1) { // pause menu
            switch (menuIndex) {
                case 0:
                    game.playSound(17, true, false);
                    needsUpdate = true;
                    screenState = 7;
                    return;
                // Quits to the main menu with item 1 highlighted.
                case 1:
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
            // Leaving the intro page opens the main menu with no item highlighted. keyPressed
            // picks the starting item on the next key.
            menuIndex = -1;
            menuCount = 7;
            menuType = 0;
            game.playSound(6, true, false);
        } else if (menuType == 5) {
            // Confirm pages through help. On the last page it returns to the menu that opened it,
            // highlighting the entry that led here (item 3 in the pause menu, item 4 in the main
            // menu).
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
            // Same for credits: back to item 4 of the pause menu or item 5 of the main menu.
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

    private void drawLoading() {
        // The box is centred on the 96-pixel width; x 48 is the middle.
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(0xFFFFFF);
        graphics.fillRoundRect(17, 30, 61, 17, 10, 10);
        graphics.setColor(0);
        graphics.drawRoundRect(17, 30, 61, 17, 10, 10);
        graphics.drawString("Loading...", 48, 34,
                Graphics.HCENTER | Graphics.TOP);
    }

    private void drawBonusUnlocked() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.drawImage(images[53], 48, 0,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(
                Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The two lines sit at the bottom of the 96x65 screen, one font height apart. With a
        // 14-pixel font, j = 36 and k = 50.
        int j = 65 - graphics.getFont().getHeight() * 2 - 1;
        int k = 65 - graphics.getFont().getHeight() - 1;

        graphics.setColor(0x6D006D);

        // Drawing the text four times at diagonal one-pixel offsets in the dark colour leaves a
        // border around the coloured copy drawn on top afterwards.
        graphics.drawString("Bonus level", 49, j + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Bonus level", 49, j - 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Bonus level", 47, j + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("Bonus level", 47, j - 1,
                Graphics.HCENTER | Graphics.TOP);

        graphics.drawString("unlocked!", 49, k + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("unlocked!", 49, k - 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("unlocked!", 47, k + 1,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("unlocked!", 47, k - 1,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xEDD000);

        // setClip takes a width and height, so each band's clip runs from its top down past the
        // text. A later band repaints everything below its own top, giving rows j..j+3 yellow,
        // j+4..j+6 orange and j+7 down red, so the bands must stay in this order.
        graphics.setClip(0, j, 96, j + 3);
        graphics.drawString("Bonus level", 48, j,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, k, 96, k + 3);
        graphics.drawString("unlocked!", 48, k,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xED9000);

        graphics.setClip(0, j + 4, 96, j + 6);
        graphics.drawString("Bonus level", 48, j,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, k + 4, 96, k + 6);
        graphics.drawString("unlocked!", 48, k,
                Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xEB4A00);

        graphics.setClip(0, j + 7, 96, j + 9);
        graphics.drawString("Bonus level", 48, j,
                Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, k + 7, 96, k + 9);
        graphics.drawString("unlocked!", 48, k,
                Graphics.HCENTER | Graphics.TOP);
    }

    private void drawHelpText() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        if (actionPending) {
            // Both times are truncated to int. The int difference is still the true elapsed time
            // while the gap stays under about 24.8 days, because the subtraction wraps the same
            // way.
            bobOffset = ((int) System.currentTimeMillis() - coinFlashTimer);

            // Timeline in ms since the confirm. Under 2000 a still picture shows. Up to 3000 the
            // picture swaps on every paint. Frame 0 then holds to 3700, followed by frames
            // 1,2,1,2,3 in 200 ms steps and a 4/5 loop switching every two paints until 5500.
            // After that actionPending clears and the story text appears.
            if (bobOffset < 2000) {
                graphics.drawImage(images[66], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (bobOffset < 3000) {
                if (blinkCounter % 2 == 0) {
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
                if (bobOffset < 3700) {
                    drawTile(images[58], 35, 12, 0, 26, 11);
                } else if (bobOffset < 3900) {
                    drawTile(images[58], 35, 12, 1, 26, 11);
                } else if (bobOffset < 4100) {
                    drawTile(images[58], 35, 12, 2, 26, 11);
                } else if (bobOffset < 4300) {
                    drawTile(images[58], 35, 12, 1, 26, 11);
                } else if (bobOffset < 4500) {
                    drawTile(images[58], 35, 12, 2, 26, 11);
                } else if (bobOffset < 4700) {
                    drawTile(images[58], 35, 12, 3, 26, 11);
                } else if (bobOffset < 5500) {
                    if (blinkCounter % 4 < 2) {
                        drawTile(images[58], 35, 12, 4, 26, 11);
                    } else {
                        drawTile(images[58], 35, 12, 5, 26, 11);
                    }
                } else {
                    actionPending = false;
                }
            }
        } else {
            // The picture follows the page: pages 0-1 and 11 on use image 54, 2-4 use 62, 5-8 use
            // 64, and 9-10 use 63.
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
            // Lines are bottom-aligned: line j of n goes at 65 - h*(n - j) - 2. With h = 12 and
            // three lines they land at y = 27, 39 and 51, the last ending 2 pixels above the edge.
            for (int j = 0; j < BrinoZo_2.introText[menuIndex].length; j++) {
                graphics.drawString(BrinoZo_2.introText[menuIndex][j], 48,
                        65 - graphics.getFont().getHeight()
                        * (BrinoZo_2.introText[menuIndex].length - j) - 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void drawEndScreen() {
        graphics.setClip(0, 0, 96, 65);
        graphics.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        int j;
        if (actionPending) {
            graphics.drawImage(images[53], 48, 0,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setFont(
                    Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // One line of text, its top one font height plus 2 pixels above the bottom edge.
            j = 65 - graphics.getFont().getHeight() - 2;
            graphics.setColor(0x6D006D);
            graphics.drawString("All levels clear!", 49, j + 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("All levels clear!", 49, j - 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("All levels clear!", 47, j + 1,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("All levels clear!", 47, j - 1,
                    Graphics.HCENTER | Graphics.TOP);
            // This uses the same three-band gradient as drawBonusUnlocked. Each clip runs past the
            // text, so later bands overwrite the lower rows and must come after.
            graphics.setClip(0, j, 96, j + 3);
            graphics.setColor(0xEDD000);
            graphics.drawString("All levels clear!", 48, j,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, j + 4, 96, j + 6);
            graphics.setColor(0xED9000);
            graphics.drawString("All levels clear!", 48, j,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, j + 7, 96, j + 9);
            graphics.setColor(0xEB4A00);
            graphics.drawString("All levels clear!", 48, j,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            // Elapsed ms since the card was dismissed. A still picture shows until 2000, then a
            // per-paint flicker between two pictures until 3000, then the second picture with the
            // ending text.
            bobOffset = ((int) System.currentTimeMillis() - coinFlashTimer);

            if (bobOffset < 2000) {
                graphics.drawImage(images[64], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (bobOffset < 3000) {
                if (blinkCounter % 2 == 0) {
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

    private void drawHelpPage() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setFont(scoreFont);

        // Four pages, matching the menuCount of 4 set when help opens.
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

        // The sprite at the bottom is drawn on every help page except the last (index 3).
        if (menuIndex < 3) {
            drawTile(images[0], 44, 58, 1, 9, 6);
        }
    }

// Draws the about panel, the menu and the message boxes, clips images, and checks hit positions.
	private void drawAboutPanel() {
		graphics.setColor(0); // set to black
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(scoreFont);

		if (menuIndex == 0) { // draw about
			graphics.setColor(16777215); // white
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

		// The arrow shows only on the first page, since a next page still follows.
		if (menuIndex < 1) {
			drawTile(images[0], 44, 58, 1, 9, 6); // arrow
		}
	}

	private void drawMenu() {
		graphics.drawImage(images[65], 0, 0, Graphics.LEFT|Graphics.TOP); // the menu box

		if (menuType==0 && menuIndex == -1) { // on press key menu
			// Blinks on for 5 ticks out of every 10.
			if ((blinkCounter % 10) < 5) {
				graphics.drawImage(images[60], 96-10, 65-7, Graphics.LEFT|Graphics.TOP); // press (any) key
			}
		} else {
			graphics.setFont(hurryFont);

			// Every third tick, bobOffset moves one step and bounces between 0 and 2. The left
			// arrow adds it and the right arrow subtracts it, so both arrows move in and out
			// together.
			if (blinkCounter % 3 == 0) {
				if (actionPending) {
					bobOffset--;
				} else {
					bobOffset++;
				}
				if (bobOffset >= 2) {
					bobOffset = 2;
					actionPending = true;
				} else if (bobOffset <= 0) {
					bobOffset = 0;
					actionPending = false;
				}
			}
			
			graphics.drawImage(images[55], 0, 54, Graphics.LEFT|Graphics.TOP); // selection bar

			// Centers the 9 px arrow on the font height; a 13 px font gives y = 52 + 2 = 54.
			drawTile(images[1],1+bobOffset,52+((graphics.getFont().getHeight()-9)/2), 0, 6, 9); // left arrow
			drawTile(images[1],89-bobOffset,52+((graphics.getFont().getHeight()-9)/2), 1, 6, 9); // right arrow
		}

		if (menuType==0){ // Main Menu
			if ( menuIndex == 0 ) { // Tutorial
				// The four shadow copies, one pixel off diagonally, are drawn before the main text
				// so the text covers their middle. Anchor 17 is HCENTER|TOP.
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
				// When there is nothing to load, the entry keeps its place but uses the dimmed
				// colours.
				if (saveResult) {
					graphics.setColor(9240616); // shadow
				} else {
					graphics.setColor(10986923); // shadow
				}
				graphics.drawString("Load Game", 47, 53, 17); // shadow
				graphics.drawString("Load Game", 47, 51, 17); // shadow
				graphics.drawString("Load Game", 49, 53, 17); // shadow
				graphics.drawString("Load Game", 49, 51, 17); // shadow
				if (saveResult) {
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
			// Rows are 13 px apart. The shadow sits one pixel right and one down from the text,
			// and anchor 20 is LEFT|TOP.
			graphics.setColor(0); // shadow
			graphics.drawString("World1", 27, 1+13, 20); // shadow
			graphics.drawString("World2", 27, 1+13+13, 20); // shadow
			graphics.drawString("World3", 27, 1+13+13+13, 20); // shadow
			graphics.setColor(16777215); // text
			graphics.drawString("World1", 26, 1+12, 20); // main text
			graphics.drawString("World2", 26, 1+12+13, 20); // main text
			graphics.drawString("World3", 26, 1+12+13+13, 20); // main text
			// The cursor follows the rows: menuIndex 2 puts it at y = 12 + 26 = 38.
			graphics.drawImage(images[56], 16, 1+11+(13*menuIndex), Graphics.LEFT|Graphics.TOP);
		}
	}

	// Returns -1 when there is no overlap, else 32 plus flag bits for the contact sides.
	private final byte checkCollision(int x, int y, int width, int height, boolean checkOnly) {
		hitResult = (byte) -1;
		hitTop = (posX >> 16) - 8 + 2;
		attackCount = (posY >> 16) - 17 +7;
		bandWidth = (prevX >> 16) - 8 +2;
		depthLevel = (prevY >> 16) - 17 +7;
		
		// Horizontal overlap uses strict comparisons, so boxes that only touch at the side miss.
		// Vertical overlap is inclusive, so touching the top or bottom edge already counts as a
		// hit.
		if (hitTop+11 > x && hitTop < x+width && attackCount+10 >= y && attackCount <= y+height) {
			hitResult = 32;
			// With checkOnly set, a hit always returns plain 32 and no side flags are worked out.
			if (checkOnly == true) {
				return hitResult;
			}
			if (velY == 0) {
				if (posY >> 16 == y) {
					if (hitTop+11 > x && hitTop < x+width) {
						hitResult++;
					}
				}
			}
			if ((velY < 0 && posY >> 16 == y) || (velY < 0 && posY >> 16 >= y && prevY >> 16 <= y)) {
				if (hitTop+11 > x && hitTop < x+width) {
					hitResult +=2;
				}
			}
			if (velY > 0) {
				if ((attackCount <= y+height) && (depthLevel >= y+height)) {
					if (hitTop+11 > x && hitTop < x+width) {
						hitResult +=4;
					}
				}
			}
			if (velX < 0) {
				if (hitTop < x+width && bandWidth > hitTop) {
					// Side flags 16 and 8 are added only while bit 1 is clear, so a contact that
					// set flag 1 never also reports a side.
					if ((hitResult & 0x1) == 0) {
						hitResult +=16;
					}
				}
			}
			if (velX > 0) {
				if (hitTop+11 > x && bandWidth < hitTop) {
					if ((hitResult & 0x1) == 0) {
						hitResult +=8;
					}
				}
			}
		}
		return hitResult;
	}

	private void drawTile(Image image, int x, int y, int sourceX, int width, int height) {
		// For a negative x or y, the clip starts at the screen edge and shrinks by the amount off
		// screen. With x = -3 and width 9, only 6 columns are kept.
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
		// sourceX * width puts the chosen frame under the clip. With sourceX 1 and width 9, the
		// strip is drawn at x - 9.
		graphics.drawImage(image, x - sourceX * width, y, Graphics.LEFT | Graphics.TOP);
		// Restores the full 96x65 screen clip, or every later draw would stay limited to this
		// frame's rectangle.
		graphics.setClip(0, 0, 96, 65);
	}

	private void drawRoundTile(Image image, int x, int y, int top, int bottom, int width, int height) {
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
		// using bottom - top - 1 frames.
		directGraphics.drawImage(image, x - (bottom - top - 1) * width, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		graphics.setClip(0, 0, 96, 65);
	}
		

	private void drawMessageBox(String msgLine1, String msgLine2) {
		// Each draw refills the timer to 2500, so the box stays as long as it keeps being drawn.
		hudTimer = 2500;

		int msgPanelX = 8;

		graphics.setColor(26214); // shadow
		// The shadow is 2 px larger and one px up and left, so a 1 px rim shows around the white
		// box.
		graphics.fillRoundRect(msgPanelX-1, 17+1-hudSlide, 81, 25, 5, 5);

		graphics.setColor(16777215); // box
		graphics.fillRoundRect(msgPanelX, 17+2-hudSlide, 79, 23, 5, 5);

		graphics.setFont(scoreFont);
		graphics.setColor(0); // black

		// Two lines are drawn 10 px apart. Otherwise the single line is placed lower, at y 26, to
		// sit in the middle of the box.
		if (msgLine2 != "") {
			graphics.drawString(msgLine1, 48, 20+1-hudSlide, 17);
			graphics.drawString(msgLine2, 48, 30+1-hudSlide, 17);
		} else {
			graphics.drawString(msgLine1, 48, 25+1-hudSlide, 17);
		}
	} // end message box
	
	
	private void drawStoryPanel(int panel) {
		// tileData gives each panel its own vertical offset for the box and text.
		byte bobOffset4 = BrinoZo_2.tileData[panel];
		
		hudTimer = 2500;

		graphics.setColor(26214); // shadow
		graphics.fillRoundRect(0, 7+1+bobOffset4+17-hudSlide, 96, 23, 5, 5);

		graphics.setColor(16777215); // box
		graphics.fillRoundRect(1, 7+2+bobOffset4+17-hudSlide, 94, 21, 5, 5);

		graphics.setFont(scoreFont);
		graphics.setColor(0); // black
		
		// First lines 0 and 1 are shown. When line 2 is present, an arrow is drawn, and KEY_NUM8
		// or KEY_NUM5 clears redrawHud. Lines 2 and 3 then appear from the next draw on.
		if (redrawHud) {
			graphics.drawString(BrinoZo_2.hintText[panel][0], 48, 6+1+bobOffset4+17+3-hudSlide, 17);
			graphics.drawString(BrinoZo_2.hintText[panel][1], 48, 6+1+bobOffset4+17+3+10-hudSlide, 17);
			
			if (BrinoZo_2.hintText[panel][2] != "") {
				if (command == KEY_NUM8 || command == KEY_NUM5) {
					redrawHud = false;
				}
				drawTile(images[0],83,bobOffset4+40-hudSlide,1,9,6); // arrow
			}
			
		} else {
			graphics.drawString(BrinoZo_2.hintText[panel][2], 48, 6+1+bobOffset4+17+3-hudSlide, 17);
			graphics.drawString(BrinoZo_2.hintText[panel][3], 48, 6+1+bobOffset4+17+3+10-hudSlide, 17);
		}
	}

// Main game screen containing the platformer engine, HUD, and all screen states
	private void update() {
		int i = 0;
		graphics.setFont(scoreFont);
		if (menuType == 2) { // Level complete
			if (actionPending) {
				// Act on the chosen option
				game.stopSound();
				needsUpdate = true;
				if (menuIndex == 0) {
					// Retry level
					posX = startCol << 16;
					posY = accumulator << 16;
					setCamera(startCol, accumulator);
					resetLevel();
					screenState = 7;
				} else {
					if (hudHidden) {
						int completed = 0;
						for (int level = 0; level < 5; level++) {
							// Each world has six slots, starting at (worldIndex - 1) * 6. Only
							// slots 0 to 4 are counted, and a time above -1 means the level has a
							// recorded time.
							if (bestTimes[(worldIndex - 1) * 6 + level] > -1) {
								completed++;
							}
						}
						if (completed == 4 && !allKeys) {
							screenState = 8;
							needsUpdate = true;
							finishing = true;
						} else {
							startLevel( (worldIndex - 1) * 6);
							screenState = 7;
						}
					} else {
						menuIndex = 0;
						// Slot 16 is (3 - 1) * 6 + 4, which is this world 3, level 4 check.
						if (!bossDefeated && worldIndex == 3 && levelIndex2 == 4 && bestScores[16] >= BrinoZo_2.enemyData[16][5]) {
							bossDefeated = true;
							game.saveGame();
							screenState = 5;
						} else {
							startLevel( (worldIndex - 1) * 6);
							screenState = 7;
						}
					}
				}
			} else {
				// Draw background
				for (int row = -1; row < 3; row++) {
					// Four 32-pixel columns starting at bobOffset - 32 cover the 96-pixel width
					// at any offset. Rows start at -1 for the same reason.
					graphics.drawImage(images[59], bobOffset - 32, (row * 32) +
					            bobOffset, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(images[59], 0 + bobOffset, (row * 32) +
					            bobOffset, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(images[59], 32 + bobOffset, (row * 32) +
					            bobOffset, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(images[59], 64 + bobOffset, (row * 32) +
					            bobOffset, Graphics.TOP | Graphics.LEFT);
					// Scroll Background
					coinFlashTimer += frameDelta;
					// Every 500 accumulated ticks move the background one pixel. It wraps at 32,
					// the tile size, so the pattern repeats without a seam.
					if (coinFlashTimer >= 500) {
						coinFlashTimer = coinFlashTimer - 500;
						bobOffset = bobOffset + 1;
						if (bobOffset >= 32) {
							bobOffset = 0;
						}
					}
				}

				if (hudHidden) {
					// Each text block is drawn twice, first in black one pixel lower-right and
					// then in white, to give it a shadow. The black pass must come first.
					graphics.setColor(0);
					// timer and playerTime are in seconds. The remainder is split into tens and
					// units so seconds are zero-padded, for example 125 gives "2:05".
					graphics.drawString("Time limit: " + timer / 60 + ":" + (timer - timer / 60 * 60) / 10 + (timer - timer / 60 * 60) % 10, 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("Your time: " + playerTime / 60 + ":" + (playerTime - playerTime / 60 * 60) / 10 + (playerTime - playerTime / 60 * 60) % 10, 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (playerTime < timer) {
						if (newRecord) {
							graphics.drawString("New best time!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
					}

					graphics.setFont(scoreFont);
					graphics.setColor(0xffffff);
					graphics.drawString("Time limit: " + timer / 60 + ":" + (timer - timer / 60 * 60) / 10 + (timer - timer / 60 * 60) % 10, 47, 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("Your time: " + playerTime / 60 + ":" + (playerTime - playerTime / 60 * 60) / 10 + (playerTime - playerTime / 60 * 60) % 10, 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (playerTime < timer) {
						if (newRecord) {
							graphics.drawString("New best time!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
					}
				} else if (levelIndex2 == 5) {
					graphics.setColor(0);
					graphics.drawString("Bonus Level", 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("completed!", 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					graphics.drawString("Congratulations!", 48, 27, Graphics.TOP | Graphics.HCENTER);

					graphics.setFont(scoreFont);
					graphics.setColor(0xffffff);
					graphics.drawString("Bonus Level", 47, 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("completed!", 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					graphics.drawString("Congratulations!", 47, 26, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.setColor(0);
					graphics.drawString("You needed " + requiredCount + ".", 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("You gathered " + gemCount + ".", 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (gemCount >= requiredCount) {
						if (newRecord) {
							graphics.drawString("New high score!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 48, 27, Graphics.TOP | Graphics.HCENTER);
					}

					graphics.setFont(scoreFont);
					graphics.setColor(0xffffff);
					graphics.drawString("You needed " + requiredCount + ".", 47, 1, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("You gathered " + gemCount + ".", 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (gemCount >= requiredCount) {
						if (newRecord) {
							graphics.drawString("New high score!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
					}
				}

				graphics.setFont(scoreFont);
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

				// The cursor y of 43 + menuIndex * 12 lines up with the text rows at 43 and 55.
				graphics.drawImage(images[56], 14, 43 + menuIndex * 12, Graphics.TOP | Graphics.LEFT);
			}
		} else if (menuType == 3) {
			// Level failure
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);
			if (actionPending) {
				game.stopSound();
				// bobOffset is reused here as the milliseconds elapsed since coinFlashTimer. The
				// steps below run off that value: flicker until 1000, then one frame each until
				// 1700, 1900, 2100, 2300, 2500 and 2700, alternating frames until 3500, and then
				// the chosen option is acted on.
				bobOffset = (int) System.currentTimeMillis() - coinFlashTimer;
				if (bobOffset < 1000) {
					if (blinkCounter % 2 == 0) {
						graphics.drawImage(images[66], 48, 0, Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawImage(images[54], 48, 0, Graphics.TOP | Graphics.HCENTER);
						drawTile(images[58], 35, 12, 0, 26, 11);
					}
				} else {
					graphics.drawImage(images[54], 48, 0, Graphics.TOP | Graphics.HCENTER);
					if (bobOffset < 1700) {
						drawTile(images[58], 
								35, 12, 0, 26, 11);
					} else if (bobOffset < 1900) {
						drawTile(images[58], 
								35, 12, 1, 26, 11);
					} else if (bobOffset < 2100) {
						drawTile(images[58], 
								35, 12, 2, 26, 11);
					} else if (bobOffset < 2300) {
						drawTile(images[58], 
								35, 12, 1, 26, 11);
					} else if (bobOffset < 2500) {
						drawTile(images[58], 
								35, 12, 2, 26, 11);
					} else if (bobOffset < 2700) {
						drawTile(images[58], 
								35, 12, 3, 26, 11);
					} else if (bobOffset < 3500) {
						if (blinkCounter % 4 < 2) {
							drawTile(images[58], 
									35, 12, 4, 26, 11);
						} else {
							drawTile(images[58], 
									35, 12, 5, 26, 11);
						}
					} else {
						// Animation finished
						needsUpdate = true;
						if (menuIndex == 0) {
							// Retry level
							posX = startCol << 16;
							posY = accumulator << 16;
							setCamera(startCol, accumulator);
							resetLevel();
							screenState = 7;
						} else {
							// Failing in world 1 returns to the menu screen instead of starting
							// the world's first slot.
							if (worldIndex == 1) {
								menuIndex = 1;
								menuCount = 7;
								menuType = 0;
								screenState = 3;
								finishing = true;
							} else {
								startLevel( (worldIndex - 1) * 6);
								screenState = 7;
							}
						}
					}
				}
			} else {
				graphics.drawImage(images[66], 48, 0, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.setFont(scoreFont);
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

	private void drawIntro() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(images[61], 8, 23, Graphics.TOP | Graphics.LEFT);
		coinFlashTimer += frameDelta;
		// The intro stays up until more than 3000 ticks have accumulated.
		if (coinFlashTimer > 3000) {
			confirmSelection();
		}
	}

	private void updateDrop() {
	    // This runs once, on the first call after actionActive is set. Zeroing actionActive keeps later
	    // calls from restarting the drop.
	    if (actionActive > 0) {
	        actionActive = 0;
	        busyTimer = 1;
	        fallDir = -1;
	        fallDuration = 1341;
	        // The offsets are 10 << 16 and 26 << 16, which put the drop point 10 pixels left of
	        // and 26 pixels above the player.
	        anchorX = posX - 655360;
	        anchorY = posY - 1703936;
	        lastFacing = moveDir;
	    }

	    // Gravity
	    velY -= 26 * frameDelta;
	    posY -= velY * frameDelta;

	    // Horizontal movement
	    if (moveDir == 1) {
	        posX -= 1056 * frameDelta * 2;
	    } else {
	        posX += 1056 * frameDelta * 2;
	    }

	    // Show the failure screen once off-screen
	    if ( (posY >> 16) > cameraY2 + 65 + 10) {
	        needsUpdate = true;
	        // The gathered count is cleared as the failure screen is entered.
	        gemCount = 0;
	        actionPending = false;
	        coinFlashTimer = 0;
	        menuIndex = 0;
	        menuCount = 2;
	        menuType = 3;
	        screenState = 6;
	        finishing = true;
	        game.playSound(2, true, false);
	    }
	}

	private void checkGameDone() {
		// Nothing changes unless loadGame reports success.
		if (game.loadGame()) {
			needsUpdate = true;
			Thread.yield();
			// World 1 starts at slot 1 rather than at (1 - 1) * 6 = 0.
			if (worldIndex == 1) {
				startLevel(1);
			} else {
				startLevel( (worldIndex - 1) * 6);
			}
			screenState = 7;
		}
	}

	private void startMode(byte worldIndex, byte levelIndex2) {
		// Every record is reset to -1, which marks "no result yet". Both arrays must be at least
		// enemyData.length long.
		for (int i = 0; i < BrinoZo_2.enemyData.length; i++) {
			bestScores[i] = -1;
			bestTimes[i] = -1;
		}
		bossDefeated = false;

		// World 2, level 0 is remapped to world 1, level 1 before the fields are set. The
		// parameters shadow the fields, so only the this. assignments change state.
		if (worldIndex == 2 && levelIndex2 == 0) {
			worldIndex = 1;
			levelIndex2 = 1;
		}
		this.worldIndex = worldIndex;
		// levelIndex2 is set to -1 before startLevel runs.
		this.levelIndex2 = -1;
		startLevel( (this.worldIndex - 1) * 6 + levelIndex2);
	}

/**
 * Canvas that loads one level at a time from /myfile.bin and steps its play state each frame;
 * exceptions during loading or a frame end the app through game.destroyApp.
 */
    /**
     * Rebuilds all per-level state for absolute level number "level"; worldIndex must already be
     * set, since the in-world index comes from it.
     */
    private void startLevel(int level) {
        /* ---- level indices ---- */
        animStep = level;
        // Must run before levelIndex2 is overwritten: animCount keeps the previous in-world level
        // and later picks the door the player enters from.
        animCount = levelIndex2;
        // Six levels per world, e.g. world 2, level 8 gives in-world index 2.
        levelIndex2 = (byte) (level - (worldIndex - 1) * 6);

        /* ---- free previous level data ---- */
        platforms = null;
        enemies = null;
        enemies2 = null;
        coinItems = null;
        coinLocks = null;
        pickups = null;
        doors = null;
        blocks = null;
        dataBytes = saveBytes = null;
        // Old level arrays are dropped and collected before the new ones are allocated, so both
        // never need to fit in the heap at once.
        System.gc();

        /* ---- reset runtime flags ---- */
        for (int i = 0; i < 68; i++) flags[i] = flags[i] = false;

        grabbedIndex = -1;
        busyTimer = 0;
        fallDir = -1;
        bestIndex = 0;
        hudHidden = false;

        /* ---- level size ---- */
        finishedFlag  = BrinoZo_2.enemyData[animStep][0] * 13 / 20;
        jitterCount   = BrinoZo_2.enemyData[animStep][1] * 13 / 20;
        startCol  = BrinoZo_2.enemyData[animStep][3] * 13 / 20;
        accumulator  = BrinoZo_2.enemyData[animStep][4] * 13 / 20;
        timer  = BrinoZo_2.enemyData[animStep][2];
        requiredCount    = (byte) BrinoZo_2.enemyData[animStep][5];

        flags[2] = true;

        if (worldIndex == 1) {
            flags[13] = true;
            flags[0]  = true;
            flags[40] = true;
        } else {
            if (levelIndex2 == 0) {
                flags[12] = true;
            } else {
                flags[20 + levelIndex2 - 1] = true;
                flags[11] = true;
                flags[3]  = true;
                flags[14] = true;
                flags[9]  = true;
            }
        }

        flags[44] = true;
        flags[35] = true;
        flags[8]  = true;
        flags[7]  = true;
        flags[36] = true;
        flags[37] = true;
        flags[6]  = true;
        flags[16] = true;
        flags[18] = true;
        flags[4]  = true;
        flags[67] = true;

        frameIndex = (byte) BrinoZo_2.enemyData[animStep][7];
        // frameIndex must stay at 25 or below to stay inside the 68 flags.
        flags[42 + frameIndex] = true;

        exitSide = (byte) BrinoZo_2.enemyData[animStep][8];
        if (exitSide == 0) {
            flags[29] = true;
            flags[30] = true;
            // From here on exitSide holds a flag index, 29 or 27, not the raw 0/1 from the table.
            exitSide = 29;
        } else {
            flags[27] = true;
            flags[28] = true;
            exitSide = 27;
        }

        /* ---- stream through myfile.bin to find this level ---- */
        dataBytes = new byte[7];
        saveBytes = new byte[6];

        boolean found = false;
        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/myfile.bin"));
            // The header's first byte tells the end of the file; readFully reads on until the
            // rest, and each entry, is whole.
            while (!found && dataStream.read(dataBytes, 0, 1) != -1) {
                dataStream.readFully(dataBytes, 1, 6);
                if (dataBytes[0] != worldIndex || dataBytes[1] != levelIndex2) {
                    // Skips a non-matching level. Record sizes are 3, 6, 3, 6 and 6 bytes, e.g. 2
                    // platforms and 1 enemy skip 2*3 + 1*6 = 12 bytes plus the rest. Counts are
                    // signed bytes, so each section holds at most 127 records. They are read past
                    // byte by byte, as skip may stop short.
                    for (int idx = dataBytes[2] * 3 + dataBytes[3] * 6
                            + dataBytes[4] * 3 + dataBytes[5] * 6 + dataBytes[6] * 6; idx > 0; idx--) {
                        dataStream.readByte();
                    }
                    continue;
                }
                found = true;

                /* platforms */
                platforms = new int[dataBytes[2]][4];
                for (int idx = 0; idx < dataBytes[2]; idx++) {
                    dataStream.readFully(saveBytes, 0, 3);
                    // Coordinates are stored in tens, then scaled, e.g. byte 20 gives 20*10*13/20
                    // = 130.
                    platforms[idx][0] = saveBytes[0] * 10 * 13 / 20;
                    platforms[idx][1] = saveBytes[1] * 10 * 13 / 20;
                    platforms[idx][2] = saveBytes[2] * 10 * 13 / 20;
                }

                /* enemies */
                enemies = new int[dataBytes[3]][9];
                for (int idx = 0; idx < dataBytes[3]; idx++) {
                    dataStream.readFully(saveBytes, 0, 6);
                    enemies[idx][0] = saveBytes[0] * 10 * 13 / 20;
                    enemies[idx][1] = saveBytes[1] * 10 * 13 / 20;
                    enemies[idx][2] = saveBytes[2] * 10 * 13 / 20;
                    enemies[idx][3] = saveBytes[3];
                    // For types 6 and up, field 4 is a raw count compared against finished levels
                    // in world level 0. Below 6 it is a scaled height.
                    if (enemies[idx][3] >= 6) {
                        enemies[idx][4] = saveBytes[4];
                    } else {
                        enemies[idx][4] = saveBytes[4] * 10 * 13 / 20;
                    }
                    // Raw byte times 327, e.g. 10 gives 3270.
                    enemies[idx][5] = saveBytes[5] * 327;

                    switch (enemies[idx][3]) {
                        case 5: flags[26] = true; break;
                        case 3: flags[25] = true; break;
                        case 1: case 2: flags[32] = true; break;
                        case 6: flags[33] = true; break;
                        case 7: flags[34] = true; break;
                    }
                }

                /* pickups */
                pickups = new int[dataBytes[4]][4];
                for (int idx = 0; idx < dataBytes[4]; idx++) {
                    dataStream.readFully(saveBytes, 0, 3);
                    pickups[idx][0] = saveBytes[0] * 10 * 13 / 20;
                    pickups[idx][1] = saveBytes[1] * 10 * 13 / 20;
                    pickups[idx][2] = saveBytes[2];

                    switch (pickups[idx][2]) {
                        case 5:  flags[10] = true; break;
                        default: flags[5]  = true; break;
                    }
                }

                /* enemies2 */
                enemies2   = new int[dataBytes[5]][17];
                coinItems = new int[dataBytes[5]][4];
                coinLocks = new long[dataBytes[5]][3];

                for (int idx = 0; idx < dataBytes[5]; idx++) {
                    dataStream.readFully(saveBytes, 0, 6);
                    enemies2[idx][0]  = saveBytes[0] * 10 * 13 / 20;
                    enemies2[idx][1]  = saveBytes[1] * 10 * 13 / 20;
                    enemies2[idx][2]  = saveBytes[2];
                    enemies2[idx][3]  = saveBytes[3];
                    enemies2[idx][4]  = saveBytes[4] * 10 * 13 / 20;
                    enemies2[idx][5]  = saveBytes[5] * 10 * 13 / 20;

                    // Field 15 keeps the spawn value that resetLevel restores into field 3 for
                    // types other than 0 and 7.
                    if (enemies2[idx][2] == 0 || enemies2[idx][2] == 7)
                        enemies2[idx][15] = enemies2[idx][1];
                    else
                        enemies2[idx][15] = enemies2[idx][3];

                    flags[17] = true;
                    flags[19] = true;

                    switch (enemies2[idx][2]) {
                        case 5: flags[49] = true; flags[15] = true; break;
                        case 1: flags[45] = true; break;
                        case 2: flags[46] = true; break;
                        case 3: flags[47] = true; break;
                        case 4: flags[48] = true; break;
                        case 6: flags[50] = true; break;
                        case 0: case 7: flags[51] = true; flags[52] = true; break;
                    }

                    // Field 16 is 1 when this index is listed in levelEnemies for the level,
                    // except for type 4.
                    enemies2[idx][16] = 0;
                    for (int ei = 0; ei < BrinoZo_2.levelEnemies[level].length; ei++) {
                        if (enemies2[idx][2] != 4
                                && BrinoZo_2.levelEnemies[level][ei] == idx) {
                            enemies2[idx][16] = 1;
                            break;
                        }
                    }
                }

                /* doors */
                doors = new int[dataBytes[6]][6];
                for (int idx = 0; idx < dataBytes[6]; idx++) {
                    dataStream.readFully(saveBytes, 0, 6);
                    doors[idx][0] = saveBytes[0] * 10 * 13 / 20;
                    doors[idx][1] = saveBytes[1] * 10 * 13 / 20;
                    doors[idx][4] = saveBytes[4];

                    // Type 16 is always 20x20 and types 4 and up are 20x26. Only lower types take
                    // their size from the file.
                    if (doors[idx][4] == 16) {
                        doors[idx][2] = 20;
                        doors[idx][3] = 20;
                    } else if (doors[idx][4] >= 4) {
                        doors[idx][2] = 20;
                        doors[idx][3] = 26;
                    } else {
                        doors[idx][2] = saveBytes[2] * 10 * 13 / 20;
                        doors[idx][3] = saveBytes[3] * 10 * 13 / 20;
                    }
                    doors[idx][5] = saveBytes[5];

                    switch (doors[idx][4]) {
                        case 16: flags[41] = true; break;
                        case 4:
                            if (worldIndex == 1) {
                                flags[39] = true;
                            } else {
                                if (levelIndex2 == 0) {
                                    flags[39] = true;
                                    flags[38] = true;
                                } else {
                                    flags[39] = true;
                                }
                            }
                            break;
                        case 8: flags[38] = true; break;
                        case 1: flags[31] = true; break;
                    }
                }
            }
            dataStream.close();
        } catch (Exception ex) {
            game.destroyApp(true);
        }
        if (!found) game.destroyApp(true);

        /* ---- number the type-5 tiles and allocate their blocks ---- */
        for (int idx = 0; idx < enemies2.length; idx++) {
            if (enemies2[idx][2] == 5) {
                enemies2[idx][11] = bestIndex;
                bestIndex++;
            }
        }
        if (bestIndex > 0) {
            blocks = new int[bestIndex][5];
            for (int idx = 0; idx < bestIndex; idx++) {
                blocks[idx][0] = 0;
                blocks[idx][1] = 0;
                blocks[idx][2] = 0;
                blocks[idx][3] = 0;
                blocks[idx][4] = 0;
            }
        }

        /* ---- start position ---- */
        if (levelIndex2 == 0 && animCount != -1) {
            int doorIdx = 0;
            if (animCount == 0) {
                while (doorIdx < doors.length && doors[doorIdx][4] != 8)
                    doorIdx++;
            } else {
                while (doorIdx < doors.length && doors[doorIdx][5] != animCount)
                    doorIdx++;
            }
            // Positions are 16.16 fixed point, e.g. x 65 becomes 65 << 16 = 4259840.
            posX = (doors[doorIdx][0] + 5) << 16;
            posY = (doors[doorIdx][1] + 26) << 16;
            setCamera(doors[doorIdx][0] + 5, doors[doorIdx][1] + 26);
            cameraFollow = false;
        } else {
            posX = startCol << 16;
            posY = accumulator << 16;
            setCamera(startCol, accumulator);
            cameraFollow = true;
        }

        /* ---- level score of 20: hide pickups ---- */
        if (bestScores[animStep] == 20 && bossDefeated) {
            hudHidden = true;
            for (int idx = 0; idx < pickups.length; idx++)
                pickups[idx][3] = 0;
        }

        /* ---- reset dynamic entities ---- */
        resetLevel();

        /* ---- level 0 of each world ---- */
        if (levelIndex2 == 0) {
            boolean loaded = true;
            int doneCount = 0;
            // Counts levels from index 1 on whose best score reached their goal from enemyData
            // column 5. Level 0 is not counted.
            for (int idx = 1; idx < bestScores.length; idx++) {
                if (bestScores[idx] >= BrinoZo_2.enemyData[idx][5]) {
                    doneCount++;
                } else {
                    loaded = false;
                }
            }
            for (int idx = 0; idx < enemies.length; idx++) {
                // Type-6 enemies open once the finished-level count reaches their threshold in
                // field 4.
                if (enemies[idx][3] == 6 && enemies[idx][4] <= doneCount) {
                    enemies[idx][7] = 1;
                    enemies[idx][6] = 1;
                }
            }

            int slotCount = 0;
            for (int slot = 0; slot < 5; slot++)
                if (bestTimes[(worldIndex - 1) * 6 + slot] > -1) slotCount++;

            allKeys = false;
            // Exactly 4 of the world's 5 slots with a time set counts as all keys.
            if (slotCount == 4) allKeys = true;

            arrows = null;
            // The spawn range is inclusive, e.g. indices 3..7 give 5 rows.
            arrows = new int[BrinoZo_2.bonusIndex[worldIndex] - BrinoZo_2.stageIndex[worldIndex] + 1][5];
            for (int spawn = BrinoZo_2.stageIndex[worldIndex]; spawn <= BrinoZo_2.bonusIndex[worldIndex]; spawn++) {
                int row = spawn - BrinoZo_2.stageIndex[worldIndex];
                arrows[row][0] = BrinoZo_2.spawnPoints[spawn][0];
                arrows[row][1] = BrinoZo_2.spawnPoints[spawn][1];
                arrows[row][4] = BrinoZo_2.spawnPoints[spawn][2];
                arrows[row][2] = rotatedImages[0].getWidth();
                arrows[row][3] = rotatedImages[0].getHeight();
            }

            introUntil = frameTime + 250;
        }

        /* ---- spatial grid setup ---- */
        int cellCol = 0;
        int cellRow = 0;
        // The grid uses 104x78 cells, rounded up, e.g. width 650 gives 6 columns (624 plus a 26
        // remainder).
        byte cols = (byte) (finishedFlag / 104);
        if (finishedFlag % 104 > 0) cols++;
        byte rows = (byte) (jitterCount / 78);
        if (jitterCount % 78 > 0) rows++;
        cellNeighbors = null;
        // Cells are numbered column by column: index = column*rows + row. Up/down are -1/+1 and
        // left/right are -rows/+rows, and -1 marks an edge.
        cellNeighbors = new byte[rows * cols][8];
        currentCell = 0;

        for (cellCol = 0; cellCol < finishedFlag; cellCol += 104) {
            for (cellRow = 0; cellRow < jitterCount; cellRow += 78) {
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

                // Bounds are stored divided by 10 to fit a byte, so they round down, e.g. the cell
                // starting at 104 is tested from 100. The byte limit keeps this valid only while
                // (x + 104)/10 stays at 127 or below.
                cellNeighbors[currentCell][4] = (byte) (cellCol / 10);
                cellNeighbors[currentCell][5] = (byte) ((cellCol + 104) / 10);
                cellNeighbors[currentCell][6] = (byte) (cellRow / 10);
                cellNeighbors[currentCell][7] = (byte) ((cellRow + 78) / 10);
                currentCell++;
            }
            cellRow = 0;
        }

        // Picks the cell containing the level start point, not the door position.
        for (cellCol = 0; cellCol < rows * cols; cellCol++) {
            if (startCol >= cellNeighbors[cellCol][4] * 10
                    && startCol < cellNeighbors[cellCol][5] * 10
                    && accumulator >= cellNeighbors[cellCol][6] * 10
                    && accumulator < cellNeighbors[cellCol][7] * 10) {
                currentCell = (byte) cellCol;
                break;
            }
        }

        /* ---- register entities into spatial grid cells ---- */
        for (cellCol = 0; cellCol < rows * cols; cellCol++) {
            for (cellRow = 0; cellRow < platforms.length; cellRow++) {
                if (platforms[cellRow][0] < cellNeighbors[cellCol][5] * 10
                        && platforms[cellRow][0] + platforms[cellRow][2]
                               >= cellNeighbors[cellCol][4] * 10
                        && platforms[cellRow][1] < cellNeighbors[cellCol][7] * 10
                        && platforms[cellRow][1] + 13 >= cellNeighbors[cellCol][6] * 10) {
                    // Field 3 is a bitmask of cells. An int holds 32 bits and Java masks shift
                    // counts to 5 bits, so cells 32 and up reuse low bits.
                    platforms[cellRow][3] |= 1 << cellCol;

                    // Along with its own cell, the entity is marked in its 3x3 neighbourhood: the
                    // cells above and below plus their left and right neighbours, and the cells
                    // left and right.
                    if (cellNeighbors[cellCol][0] != -1) {
                        platforms[cellRow][3] |= 1 << cellNeighbors[cellCol][0];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][1] != -1)
                            platforms[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][3] != -1)
                            platforms[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][3];
                    }
                    if (cellNeighbors[cellCol][1] != -1)
                        platforms[cellRow][3] |= 1 << cellNeighbors[cellCol][1];
                    if (cellNeighbors[cellCol][3] != -1)
                        platforms[cellRow][3] |= 1 << cellNeighbors[cellCol][3];
                    if (cellNeighbors[cellCol][2] != -1) {
                        platforms[cellRow][3] |= 1 << cellNeighbors[cellCol][2];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][1] != -1)
                            platforms[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][3] != -1)
                            platforms[cellRow][3] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][3];
                    }
                }
            }

            for (cellRow = 0; cellRow < enemies.length; cellRow++) {
                if (enemies[cellRow][0] < cellNeighbors[cellCol][5] * 10
                        && enemies[cellRow][0] + enemies[cellRow][2]
                               >= cellNeighbors[cellCol][4] * 10
                        && enemies[cellRow][1] < cellNeighbors[cellCol][7] * 10
                        && enemies[cellRow][1] + enemies[cellRow][4]
                               >= cellNeighbors[cellCol][6] * 10) {
                    enemies[cellRow][8] |= 1 << cellCol;

                    if (cellNeighbors[cellCol][0] != -1) {
                        enemies[cellRow][8] |= 1 << cellNeighbors[cellCol][0];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][1] != -1)
                            enemies[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][0]][3] != -1)
                            enemies[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][0]][3];
                    }
                    if (cellNeighbors[cellCol][1] != -1)
                        enemies[cellRow][8] |= 1 << cellNeighbors[cellCol][1];
                    if (cellNeighbors[cellCol][3] != -1)
                        enemies[cellRow][8] |= 1 << cellNeighbors[cellCol][3];
                    if (cellNeighbors[cellCol][2] != -1) {
                        enemies[cellRow][8] |= 1 << cellNeighbors[cellCol][2];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][1] != -1)
                            enemies[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][1];
                        if (cellNeighbors[cellNeighbors[cellCol][2]][3] != -1)
                            enemies[cellRow][8] |= 1 << cellNeighbors[cellNeighbors[cellCol][2]][3];
                    }
                }
            }
        }

        frameTime = System.currentTimeMillis();
        System.gc();
        // Input and play wait until 250 ms after loading ends.
        readyAt = frameTime + 250;
    }

    /**
     * Centers a 96x65 view on (col, row) with offsets 48 and 45 and clamps it to the level. The
     * upper clamp runs last, so a level narrower than 96 gives a negative origin.
     */
    private void setCamera(int col, int row) {
        camNX = col - 48;
        camNY = row - 45;
        if (camNX < 0) camNX = 0;
        if (camNY < 0) camNY = 0;
        if (camNX > finishedFlag - 96) camNX = finishedFlag - 96;
        if (camNY > jitterCount - 65) camNY = jitterCount - 65;
        cameraX2 = camNX;
        cameraY2 = camNY;
    }

    /**
     * Exact-match contact test: the top surface at y == top, the underside at top+13+12, and the
     * sides at right+6 or left-6. Returns a platform index, an index + 1024 for a type-3 enemy, or
     * -1.
     */
    private int findPlatformAt(int wx, int wy) {
        for (int i = 0; i < platforms.length; i++) {
            // The else-if chain means that once wy matches the top or underside row, the side
            // tests for that platform are skipped.
            if (wy == platforms[i][1]) {
                if (wx >= platforms[i][0]
                        && wx <= platforms[i][0] + platforms[i][2]) return i;
            } else if (wy == platforms[i][1] + 13 + 12) {
                if (wx >= platforms[i][0]
                        && wx <= platforms[i][0] + platforms[i][2]) return i;
            } else if (wx == platforms[i][0] + platforms[i][2] + 6) {
                if (wy >= platforms[i][1] && wy <= platforms[i][1] + 13) return i;
            } else if (wx == platforms[i][0] - 6) {
                if (wy >= platforms[i][1] && wy <= platforms[i][1] + 13) return i;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][3] != 3) continue;
            if (wy == enemies[i][1]) {
                if (wx >= enemies[i][0]
                        && wx <= enemies[i][0] + enemies[i][2]) return i + 1024;
            } else if (wy == enemies[i][1] + enemies[i][4] + 12) {
                if (wx >= enemies[i][0]
                        && wx <= enemies[i][0] + enemies[i][2]) return i + 1024;
            } else if (wx == enemies[i][0] + enemies[i][2] + 6) {
                if (wy >= enemies[i][1] && wy <= enemies[i][1] + enemies[i][4]) return i + 1024;
            } else if (wx == enemies[i][0] - 6) {
                if (wy >= enemies[i][1] && wy <= enemies[i][1] + enemies[i][4]) return i + 1024;
            }
        }
        return -1;
    }

    private void assignTileSlot(int tileIdx) {
        enemies2[tileIdx][11] = findPlatformAt(enemies2[tileIdx][0], enemies2[tileIdx][1]);
    }

    private void resetLevel() {
        // In hidden-HUD mode the limit comes from enemyData column 6 and the timer counts up from
        // 0. Otherwise it counts down from timer.
        if (hudHidden) { timer = BrinoZo_2.enemyData[animStep][6]; playerTime = 0; }
        else playerTime = timer;

        prevX = posX;
        prevY = posY;
        lives = 5;
        velX = 0; velY = 0;
        moveDir    = 1;
        actionState       = 0;
        nextPhase    = -1;
        tickTimer  = 0;
        phaseSpeed   = 1;
        animFrame  = 5;
        blinkDelay = 0;
        hasKey     = false;
        comboCount = 1;
        actionActive  = 0;
        busyTimer  = 0;
        gemCount   = 0;

        for (int idx = 0; idx < pickups.length; idx++) {
            if (hudHidden) pickups[idx][3] = 0;
            else           pickups[idx][3] = 1;
        }

        for (int idx = 0; idx < enemies2.length; idx++) {
            if (enemies2[idx][2] != 5) assignTileSlot(idx);
            enemies2[idx][8] = enemies2[idx][0];
            enemies2[idx][9] = enemies2[idx][1];
            // Fields 12 and 13 are the 16.16 working position, and fields 8 and 9 keep the spawn
            // point.
            enemies2[idx][12] = enemies2[idx][0] << 16;
            enemies2[idx][13] = enemies2[idx][1] << 16;
            enemies2[idx][7] = 0;
            enemies2[idx][10] = 0;
            enemies2[idx][6]  = 1;
            if (enemies2[idx][2] != 0 && enemies2[idx][2] != 7)
                enemies2[idx][3] = enemies2[idx][15];
        }

        for (int idx = 0; idx < bestIndex; idx++) {
            blocks[idx][0] = 0;
            blocks[idx][1] = 0;
            blocks[idx][2] = 0;
            blocks[idx][3] = 0;
            blocks[idx][4] = 0;
        }

        for (int idx = 0; idx < enemies.length; idx++) {
            enemies[idx][7] = 0;
            // Types 4 and up start with field 6 at 0. Lower types restore it from field 5.
            if (enemies[idx][3] >= 4) enemies[idx][6] = 0;
            else enemies[idx][6] = enemies[idx][5];
        }

        for (int idx = 0; idx < 3; idx++) {
            entities[idx][0] = 0;
            entities[idx][1] = 0;
            entities[idx][2] = 0;
            entities[idx][3] = 0;
            entities[idx][4] = -1;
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
            edgeTable[idx][0] = 0;
            edgeTable[idx][1] = 0;
            edgeTable[idx][2] = 0;
            edgeTable[idx][4] = 0;
            edgeTable[idx][3] = 0;
        }

        exitDoor[0] = 0;
        exitDoor[1] = 0;
        exitDoor[2] = -1;
        // 786432 is 12 << 16, i.e. 12.0 in 16.16. The final actionState is 8, which runFrame treats as a
        // phase without timer or triggers.
        tickTimer   = 786432;
        actionState        = 8;
        nextPhase     = -1;
        elapsedTicks   = 3000;
        coinFlashTimer = 0;
        bobOffset      = 0;
    }

    private void runFrame() {
        try {
            updatePhysics();
            updateSprites();
            if (lives > 0) {
                updatePlayer();
                if (actionState != 8 && actionState != 9) {
                    // The timer runs only outside world 1 and outside each world's level 0. It
                    // counts in whole seconds since lastTicks.
                    if (levelIndex2 != 0 && worldIndex != 1) {
                        if (hudHidden) {
                            // The count-up stops once it reaches 999, though the last step can
                            // overshoot.
                            if (playerTime < 999)
                                playerTime += BrinoZo_2.currentSeconds() - lastTicks;
                        } else {
                            playerTime -= BrinoZo_2.currentSeconds() - lastTicks;
                            if (playerTime <= 0) {
                                enterIdleState();
                                lives = 0;
                                cameraFollow = true;
                            }
                        }
                    }
                    // Bitwise | rather than || makes all three updates run every frame, even when
                    // an earlier one returns nonzero.
                    if ((processTriggers() | updateActors() | updateTriggers()) == 0
                            && (actionState == 0 || actionState == 1))
                        handleIdle();
                    collectPickups();
                    updateEnemies();
                    updateFall();
                }
                // Updated on every active frame, including modes 8 and 9, so time spent in those
                // modes is never charged to the timer.
                lastTicks = BrinoZo_2.currentSeconds();
            } else {
                updateDrop();
            }
        } catch (Exception ex) {
            game.destroyApp(true);
        }

        // Drawing is skipped while paused or while an update is pending.
        if (!paused && !needsUpdate)
            drawFrame();
    }

    /**
     * Maps value%4 of 0, 1, 2, 3 to 0, 1, 2, 1, e.g. 7 gives 1. Java's % keeps the sign, so -3
     * stays -3.
     */
    private int pickFrame(int value) {
        dropByte = (byte)(value % 4);
        if (dropByte == 3) dropByte = 1;
        return dropByte;
    }

    /**
     * Draws one frame in layers, from back to front: background, platforms, pickups, objects,
     * enemies, doors, arrows, entities, moving platforms, particles, exit, effects, signs'
     * messages, player, timer, title and the top HUD. Everything is culled against the 96x65 view
     * at cameraX2 and cameraY2.
     */
    private void drawFrame() {
        try {
            int offX, offY;
            int a, b, i, j, k, dx, dy;
            if (lives > 0) {
                updateCamera();
            }
            offX = 0;
            offY = 0;
            // parallax background
            if (finishedFlag > 96) {
                offX = 0 - 0 * (cameraX2 * 100 / (finishedFlag - 96)) / 100;
            }
            // The guard keeps the divisor jitterCount - 65 positive, so a map no taller than the
            // screen never divides by zero.
            if (jitterCount > 65) {
                // The background scrolls up to 63 pixels as the camera moves down the map.
                // Example: jitterCount 130 with cameraY2 65 gives 100 percent and an offset of -63.
                offY = 0 - 63 * (cameraY2 * 100 / (jitterCount - 65)) / 100;
            }
            graphics.drawImage(images[42 + frameIndex], offX, offY,
                    Graphics.TOP | Graphics.LEFT);
            i = 0;
            while (i < platforms.length) {
                // Bit currentCell of platforms[i][3] decides whether the platform exists in the
                // current cell.
                if ((platforms[i][3] & (1 << currentCell)) == 0) {
                    i++;
                    continue;
                }
                if (platforms[i][0] > cameraX2 + 96
                        || platforms[i][0] + platforms[i][2] < cameraX2
                        || platforms[i][1] > cameraY2 + 65
                        || platforms[i][1] + 13 < cameraY2) {
                    i++;
                    continue;
                }
                // leftCut and cursorIndex are fields reused for each platform, so they must be
                // reset here or the previous platform's cuts would leak into this one.
                leftCut = 0;
                cursorIndex = 0;
                if (platforms[i][2] <= 13) {
                    drawTile(images[exitSide],
                            platforms[i][0] - cameraX2, platforms[i][1] - cameraY2, 3,
                            13, 13);
                } else {
                    // If the platform starts more than one tile left of the camera, the left cap
                    // is skipped. leftCut then records how many hidden pixels the middle loop can
                    // jump over.
                    if (platforms[i][0] < cameraX2 - 13) {
                        leftCut = cameraX2 - 13 - platforms[i][0];
                    } else {
                        drawTile(images[exitSide], platforms[i][0] - cameraX2,
                                platforms[i][1] - cameraY2, 0, 13, 13);
                    }
                    // If the platform ends more than one tile past the right edge, cursorIndex
                    // holds the hidden length. A nonzero value also suppresses the right cap at
                    // the end.
                    if (platforms[i][0] + platforms[i][2] > cameraX2 + 96
                            + 13) {
                        cursorIndex = platforms[i][0] + platforms[i][2]
                                - (cameraX2 + 96 + 13);
                    }
                    if (platforms[i][2] > 13) {
                        // Middle tiles run from just after the left cap to just before the right
                        // cap. Both cuts are rounded down to a multiple of 13 so the tiles stay on
                        // the platform's 13-pixel grid. Example: width 78 with no cuts gives a=65
                        // and b=13, so a 39-wide strip goes at 13, one 13-wide tile at 52, and the
                        // right cap at 65.
                        a = platforms[i][2] - 13
                                - (cursorIndex - (cursorIndex % 13));
                        b = 13 + (leftCut - (leftCut % 13));
                        while (b < a) {
                            // A 39-wide strip is used only while more than 39 pixels remain, so
                            // the last tiles never spill past the right cap. The extra b += 26
                            // together with the b += 13 below moves b on by the full 39.
                            if (a - b > 39) {
                                drawTile(images[exitSide + 1], platforms[i][0] + b - cameraX2,
                                        platforms[i][1] - cameraY2, 0, 39, 13);
                                b += 26;
                            } else {
                                drawTile(images[exitSide], platforms[i][0] + b - cameraX2,
                                        platforms[i][1] - cameraY2, 2, 13, 13);
                            }
                            b += 13;
                        }
                    }
                    if (cursorIndex == 0) {
                        drawTile(images[exitSide],
                                platforms[i][0] + platforms[i][2] - 13 - cameraX2,
                                platforms[i][1] - cameraY2, 1, 13, 13);
                    }
                }
                i++;
            }
            // The toggle moves on by a fixed BLINK_PERIOD instead of restarting from frameTime, so
            // the cadence does not drift. After a long pause it flips once per frame until it
            // catches up.
            if (frameTime >= flickerNext) {
                if (bobOffset2 == -1) {
                    bobOffset2 = 0;
                } else {
                    bobOffset2 = -1;
                }
                flickerNext += BLINK_PERIOD;
            }
            for (k = 0; k < pickups.length; k++) {
                if (pickups[k][1] + 6 >= cameraY2
                        && pickups[k][1] - 6 <= cameraY2 + 65
                        && (pickups[k][3] & 1) != 0
                        && pickups[k][2] != 6) {
                    if (pickups[k][2] == 5) {
                        drawTile(images[10], pickups[k][0] - 6 - cameraX2,
                                pickups[k][1] - 6 - cameraY2 + bobOffset2, 0, 14, 13);
                    } else {
                        drawTile(images[5], pickups[k][0] - 6 - cameraX2,
                                pickups[k][1] - 6 - cameraY2 + bobOffset2, pickups[k][2],
                                13, 13);
                    }
                }
            }
            for (k = 0; k < coinItems.length; k++) {
                if (coinItems[k][3] == 1) {
                    if (coinItems[k][1] + 6 >= cameraY2
                            && coinItems[k][1] - 6 <= cameraY2 + 65
                            && coinLocks[k][1] != 0) {
                        drawTile(images[5], coinItems[k][0] - 6 - cameraX2,
                                coinItems[k][1] - 6 - cameraY2 + bobOffset2, coinItems[k][2],
                                13, 13);
                    }
                    // coinLocks[k] holds the blink interval, the visible flag and the next toggle
                    // time. Each toggle shortens the interval by 33, so the blinking speeds up;
                    // for example, 330 reaches zero after 10 toggles. This runs even while the
                    // coin is off screen.
                    if (frameTime >= coinLocks[k][2]) {
                        coinLocks[k][0] -= 33;
                        coinLocks[k][1] = coinLocks[k][1] == 0 ? 1 : 0;
                        coinLocks[k][2] = frameTime + coinLocks[k][0];
                    }
                    // Once the interval reaches zero, the coin is forced visible every frame. The
                    // toggle above still fires each frame, but its effect is overwritten here.
                    if (coinLocks[k][0] <= 0) {
                        coinLocks[k][1] = 1;
                        coinLocks[k][0] = 0;
                    }
                }
            }
            for (k = 0; k < enemies.length; k++) {
                switch (enemies[k][3]) {
                    case 3:
                        if (enemies[k][0] <= cameraX2 + 96
                                && enemies[k][0] + enemies[k][2] >= cameraX2
                                && enemies[k][1] <= cameraY2 + 65
                                && enemies[k][1] + enemies[k][4] >= cameraY2) {
                            if (grabbedIndex == k) {
                                // grabPower is 16.16 fixed point and grows by 531 per frameDelta.
                                // The lift is 10 pixels between 1.0 and 2.0 and 6 pixels
                                // otherwise. At 3.0 (196608) the grab ends, which takes about 370
                                // units of frameDelta in total. grabPower is not reset here.
                                grabPower += 531 * frameDelta;
                                dy = (grabPower >= 65536 && grabPower <= 131072) ? 10 : 6;
                                for (j = 0; j < enemies[k][4]; j += 13) {
                                    for (i = 0; i < enemies[k][2]; i += 13) {
                                        // Only the tile whose x equals grabX exactly is lifted
                                        // fully, and the tiles exactly 13 away are lifted by half.
                                        // So grabX must sit on the object's 13-pixel grid, or no
                                        // tile moves.
                                        dx = Math.abs(grabX - (enemies[k][0] + i));
                                        if (dx == 0) {
                                            drawTile(images[25], enemies[k][0] + i - cameraX2,
                                                    enemies[k][1] + j - cameraY2 - dy, 0, 13, 13);
                                        } else {
                                            if (dx == 13) {
                                                drawTile(images[25], enemies[k][0] + i - cameraX2,
                                                        enemies[k][1] + j - cameraY2 - (dy / 2), 0, 13, 13);
                                            } else {
                                                drawTile(images[25], enemies[k][0] + i - cameraX2,
                                                        enemies[k][1] + j - cameraY2, 0, 13, 13);
                                            }
                                        }
                                    }
                                }
                                if (grabPower >= 196608) {
                                    grabbedIndex = -1;
                                }
                            } else {
                                for (j = 0; j < enemies[k][4]; j += 13) {
                                    for (i = 0; i < enemies[k][2]; i += 13) {
                                        drawTile(images[25], enemies[k][0] + i - cameraX2,
                                                enemies[k][1] + j - cameraY2, 0, 13, 13);
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        if (enemies[k][0] <= cameraX2 + 96
                                && enemies[k][0] + 13 >= cameraX2
                                && enemies[k][1] <= cameraY2 + 65
                                && enemies[k][1] + 13 >= cameraY2
                                && enemies[k][6] == 0) {
                            drawTile(images[26], enemies[k][0] - cameraX2,
                                    enemies[k][1] - cameraY2, 0, 13, 13);
                        }
                        break;
                    case 6:
                        // Type 6 animates only once [7] has been set above zero, at 262 per
                        // frameDelta, and stops at 12288. Bits 12 and up select the frame. On the
                        // world map it jumps straight to the end.
                        if (enemies[k][7] > 0 && enemies[k][7] < 12288) {
                            if (levelIndex2 == 0) {
                                enemies[k][7] = 12288;
                            } else {
                                enemies[k][7] += 524 * frameDelta / 2;
                            }
                        }
                        if (enemies[k][0] <= cameraX2 + 96
                                && enemies[k][0] + 13 >= cameraX2
                                && enemies[k][1] <= cameraY2 + 65
                                && enemies[k][1] + 13 >= cameraY2) {
                            drawTile(images[33], enemies[k][0] - cameraX2,
                                    enemies[k][1] - cameraY2, enemies[k][7] >> 12,
                                    13, 13);
                        }
                        break;
                    case 7:
                        if (enemies[k][0] <= cameraX2 + 96
                                && enemies[k][0] + 13 >= cameraX2
                                && enemies[k][1] <= cameraY2 + 65
                                && enemies[k][1] + 13 >= cameraY2) {
                            drawTile(images[34], enemies[k][0] - cameraX2,
                                    enemies[k][1] - cameraY2, enemies[k][7], 13, 13);
                        }
                        break;
                }
            }
            for (k = 0; k < enemies2.length; k++) {
                if ((enemies2[k][6] & 1) == 0 || enemies2[k][9] + 7 < cameraY2
                        || enemies2[k][9] - 7 > cameraY2 + 65) {
                    continue;
                }
                if ((enemies2[k][6] & 8) == 0) {
                    if (enemies2[k][2] == 7) {
                        if (enemies2[k][7] > -1) {
                            // For type 7, the timer in [7] picks the body frame, stored in 16.16
                            // form in [10]. 1-99 and 800-899 give frame 1, 100-199, 700-799 and
                            // 900-999 give frame 4, and everything else gives 0. With [7] below 0,
                            // a positive [14] gives frame 2.
                            if (enemies2[k][7] < 100 && enemies2[k][7] > 0) {
                                enemies2[k][10] = 65536;
                            } else if (enemies2[k][7] >= 100 && enemies2[k][7] < 200) {
                                enemies2[k][10] = 262144;
                            } else if ((enemies2[k][7] >= 700 && enemies2[k][7] < 800)
                                    || (enemies2[k][7] >= 900 && enemies2[k][7] < 1000)) {
                                enemies2[k][10] = 262144;
                            } else if (enemies2[k][7] >= 800 && enemies2[k][7] < 900) {
                                enemies2[k][10] = 65536;
                            } else {
                                enemies2[k][10] = 0;
                            }
                        } else {
                            if (enemies2[k][14] > 0) {
                                enemies2[k][10] = 131072;
                            } else {
                                enemies2[k][10] = 0;
                            }
                        }
                        if ((enemies2[k][3] & 1) != 0) {
                            drawTile(images[51], enemies2[k][8] - 6 - cameraX2, enemies2[k][9] - 14
                                    - cameraY2, enemies2[k][10] >> 16, 13, 14);
                            dx = 0;
                            dy = 0;
                            if (enemies2[k][10] >> 16 == 2) {
                                dx = 2;
                                dy = 3;
                            }
                            if (enemies2[k][14] <= 0) {
                                if (enemies2[k][7] <= -1) {
                                    // This applies only when [14] is not positive and [7] is at
                                    // most -1. It adds 4 - [14]/2000 to the lift. Example: [14] =
                                    // -8000 gives 4 + 4, so the head is drawn 8 pixels higher.
                                    dy -= enemies2[k][14] / 2000 - 4;
                                }
                            }
                            drawTile(images[52], enemies2[k][8] - 6 - cameraX2, enemies2[k][9] - 14
                                    - cameraY2 - 4 - dy, dx, 13, 13);
                        } else {
                            drawRoundTile(images[51], enemies2[k][8] - 6 - cameraX2,
                                    enemies2[k][9] - 14 - cameraY2,
                                    enemies2[k][10] >> 16, 5, 13, 14);
                            dx = 0;
                            dy = 0;
                            if (enemies2[k][10] >> 16 == 2) {
                                dx = 2;
                                dy = 3;
                            }
                            if (enemies2[k][14] <= 0) {
                                if (enemies2[k][7] <= -1) {
                                    dy -= enemies2[k][14] / 2000 - 4;
                                }
                            }
                            drawRoundTile(images[52], enemies2[k][8] - 6 - cameraX2, enemies2[k][9]
                                    - 14 - cameraY2 - 4 - dy, dx, 5, 13, 13);
                        }
                    } else {
                        if ((enemies2[k][3] & 1) != 0) {
                            drawTile(images[enemies2[k][2] == 0 ? 51 : 45 + enemies2[k][2] - 1],
                                    enemies2[k][8] - 6 - cameraX2, enemies2[k][9] - 14 - cameraY2,
                                    pickFrame(enemies2[k][10] >> 16), 13, 14);
                        } else {
                            drawRoundTile(images[enemies2[k][2] == 0 ? 51 : 45 + enemies2[k][2] - 1],
                                    enemies2[k][8] - 6 - cameraX2, enemies2[k][9] - 14 - cameraY2,
                                    pickFrame(enemies2[k][10] >> 16), enemies2[k][2] == 0 ? 5 : 4, 13, 14);
                        }
                    }
                } else {
                    if ((enemies2[k][3] & 1) != 0) {
                        drawTile(images[enemies2[k][2] == 0 ? 51 : 45 + enemies2[k][2] - 1], enemies2[k][8] - 6 - cameraX2,
                                enemies2[k][9] - 14 - cameraY2, 3, 13, 14);
                        if (enemies2[k][2] == 7) {
                            // In the defeated pose, the head is offset by [14]/1500 - 2
                            // horizontally and [14]/1500 - 6 vertically. The horizontal sign is
                            // reversed in the other branch. Example: [14] = 3000 gives x +0 and y
                            // -4.
                            drawTile(images[52],
                                    enemies2[k][8] - 6 - cameraX2
                                            + ((enemies2[k][14] / 1500) - 2),
                                    enemies2[k][9] - 14 - cameraY2
                                            + ((enemies2[k][14] / 1500) - 6), 4, 13, 13);
                        }
                    } else {
                        drawRoundTile(images[enemies2[k][2] == 0 ? 51 : 45 + enemies2[k][2] - 1],
                                enemies2[k][8] - 6 - cameraX2, enemies2[k][9] - 14 - cameraY2, 3,
                                (enemies2[k][2] % 7 == 0) ? 5 : 4, 13, 14);
                        if (enemies2[k][2] == 7) {
                            drawRoundTile(
                                    images[52],
                                    enemies2[k][8] - 6 - cameraX2
                                            - ((enemies2[k][14] / 1500) - 2),
                                    enemies2[k][9] - 14 - cameraY2
                                            + ((enemies2[k][14] / 1500) - 6), 4, 5, 13, 13);
                        }
                    }
                }
            }
            if (bestIndex > 0) {
                for (k = 0; k < blocks.length; k++) {
                    if (blocks[k][2] == 1) {
                        drawTile(images[15], (blocks[k][0] >> 16) - 6 - cameraX2, (blocks[k][1] >> 16)
                                - 11 - 1 - cameraY2, pickFrame(blocks[k][4] >> 16), 11, 11);
                    }
                }
            }
            findTrigger();
            // hoverIndex is rebuilt every frame from the sign doors below; findTrigger runs first.
            hoverIndex = -1;
            for (k = 0; k < doors.length; k++) {
                // The flag bits are tested in priority order 1, 4, 8, 16; a door with several bits
                // set is drawn only as the first match.
                if ((doors[k][4] & 1) != 0) {
                    if (doors[k][0] > cameraX2 + 96
                            || doors[k][0] + doors[k][2] < cameraX2
                            || doors[k][1] > cameraY2 + 65
                            || doors[k][1] + 13 < cameraY2) {
                        continue;
                    }
                    if (doors[k][2] <= 13) {
                        drawTile(images[31], doors[k][0] - cameraX2, doors[k][1] - cameraY2, 3,
                                13, 13);
                    } else {
                        drawTile(images[31], doors[k][0] - cameraX2, doors[k][1] - cameraY2, 0,
                                13, 13);
                        if (doors[k][2] > 13) {
                            for (j = 13; j < doors[k][2] - 13; j += 13) {
                                drawTile(images[31], doors[k][0] + j - cameraX2,
                                        doors[k][1] - cameraY2, 2, 13, 13);
                            }
                        }
                        drawTile(images[31], doors[k][0] + doors[k][2] - 13 - cameraX2,
                                doors[k][1] - cameraY2, 1, 13, 13);
                    }
                } else if ((doors[k][4] & 4) != 0) {
                    if (doors[k][0] - 7 > cameraX2 + 96
                            || doors[k][0] + 26 < cameraX2
                            || doors[k][1] - 14 > cameraY2 + 65
                            || doors[k][1] + 40 < cameraY2) {
                        continue;
                    }
                    // Levels show the plain door image regardless of score.
                    if (levelIndex2 == 0) {
                        // This overwrites the levelIndex field for every level door it reaches,
                        // with six doors per world. Example: world 2, door 3 gives 9. Door number
                        // 5 is drawn only after allKeys.
                        levelIndex = (worldIndex - 1) * 6 + doors[k][5];
                        if (doors[k][5] != 5 || allKeys && doors[k][5] == 5) {
                            // The door image changes once the best score reaches the fruit count
                            // required in enemyData[levelIndex][5].
                            if (bestScores[levelIndex] < BrinoZo_2.enemyData[levelIndex][5]) {
                                drawTile(images[39], doors[k][0] - cameraX2, doors[k][1] - cameraY2
                                        - 14, 0, 26, 40);
                            } else {
                                drawTile(images[38], doors[k][0] - cameraX2, doors[k][1] - cameraY2
                                        - 14, 0, 26, 40);
                            }
                        }
                    } else {
                        drawTile(images[39], doors[k][0] - cameraX2, doors[k][1] - cameraY2 - 14,
                                0, 26, 40);
                    }
                } else if ((doors[k][4] & 8) != 0) {
                    if (doors[k][0] - 7 > cameraX2 + 96
                            || doors[k][0] + 26 < cameraX2
                            || doors[k][1] - 14 > cameraY2 + 65
                            || doors[k][1] + 40 < cameraY2) {
                        continue;
                    }
                    drawTile(images[38], doors[k][0] - cameraX2, doors[k][1] - cameraY2 - 14, 1,
                            26, 40);
                } else {
                    if ((doors[k][4] & 16) != 0) {
                        if (doors[k][0] - 6 > cameraX2 + 96
                                || doors[k][0] + 32 < cameraX2
                                || doors[k][1] - 12 > cameraY2 + 65
                                || doors[k][1] + 32 < cameraY2) {
                            continue;
                        }
                        graphics.drawImage(images[41], doors[k][0] - cameraX2,
                                doors[k][1] - cameraY2 - 6,
                                Graphics.TOP | Graphics.LEFT);
                        // pageIndex is compared with the whole flag word, not just bit 16.
                        if (needsRedraw && oldState == doors[k][5]
                                && pageIndex == doors[k][4]) {
                            hoverIndex = k;
                        }
                    }
                }
            }
            if (levelIndex2 == 0) {
                for (k = 0; k < arrows.length; k++) {
                    if (arrows[k][0] - 13 > cameraX2 + 96
                            || arrows[k][0] + arrows[k][2] < cameraX2
                            || arrows[k][1] - 13 > cameraY2 + 65
                            || arrows[k][1] + arrows[k][3] < cameraY2) {
                        continue;
                    }
                    a = arrows[k][0] - cameraX2;
                    b = arrows[k][1] - cameraY2 - 13;
                    // Arrow directions 1..3 map to 90, 180 and 270 degree rotations, and anything
                    // else to 0. Horizontal arrows bob 1 pixel in x and vertical ones in y.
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
                // Like the pickup bob, the sign flips every BLINK_PERIOD and catches up one flip
                // per frame.
                if (frameTime >= arrowFlipTime) {
                    arrowSignX *= -1;
                    arrowSignY *= -1;
                    arrowFlipTime += BLINK_PERIOD;
                }
            }
            for (k = 0; k < 3; k++) {
                if (entities[k][2] > 0) {
                    // Above 65536 the entity is drawn every frame; at or below that it shows its
                    // normal frame only on odd blinkCounter and the alternate frame 4 or 5
                    // otherwise.
                    if (entities[k][2] > 65536 || blinkCounter % 2 == 1) {
                        drawTile(images[35], entities[k][0] - cameraX2, entities[k][1]
                                - cameraY2, entities[k][3], 13, 13);
                    } else {
                        if (entities[k][4] == -1) {
                            drawTile(images[35], entities[k][0] - cameraX2,
                                    entities[k][1] - cameraY2, 4, 13, 13);
                        } else {
                            drawTile(images[35], entities[k][0] - cameraX2,
                                    entities[k][1] - cameraY2, 5, 13, 13);
                        }
                    }
                } else {
                    // An expired slot with a nonzero frame plays a two-frame burst. Frames 1..5
                    // draw burst frame 0 and mark 6. Then 6 or higher draws burst frame 1 and
                    // clears the slot to frame 0 with [4] = -1.
                    if (entities[k][3] != 0) {
                        if (entities[k][3] < 6) {
                            if (entities[k][4] == -1) {
                                drawTile(images[36], entities[k][0] - cameraX2 - 4, entities[k][1]
                                        - cameraY2 - 4, 0, 21, 21);
                            } else {
                                drawTile(images[37], entities[k][0] - cameraX2 - 4, entities[k][1]
                                        - cameraY2 - 4, 0, 21, 21);
                            }
                            entities[k][3] = 6;
                        } else {
                            if (entities[k][4] == -1) {
                                drawTile(images[36], entities[k][0] - cameraX2 - 4, entities[k][1]
                                        - cameraY2 - 4, 1, 21, 21);
                            } else {
                                drawTile(images[37], entities[k][0] - cameraX2 - 4, entities[k][1]
                                        - cameraY2 - 4, 1, 21, 21);
                            }
                            entities[k][3] = 0;
                            entities[k][4] = -1;
                        }
                    }
                }
            }
            for (k = 0; k < enemies.length; k++) {
                switch (enemies[k][3]) {
                    case 1:
                        for (i = 0; i < enemies[k][2]; i += 13) {
                            graphics.drawImage(images[32], enemies[k][0] + i - cameraX2, enemies[k][1]
                                    + (enemies[k][7] >> 16) - cameraY2, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        for (i = 0; i < enemies[k][2]; i += 13) {
                            graphics.drawImage(images[32], enemies[k][0] + (enemies[k][7] >> 16) + i
                                    - cameraX2, enemies[k][1] - cameraY2, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;
                }
            }
            if (activeCount > 0) {
                for (k = 0; k < 9; k++) {
                    if (particles[k][5] == 1) {
                        drawTile(images[26], (particles[k][0] >> 16) - cameraX2, (particles[k][1] >> 16)
                                - cameraY2, k % 3 + 1, 13, 13);
                    }
                }
            }
            if (exitDoor[2] > -1) {
                drawTile(images[8], exitDoor[0] - cameraX2, exitDoor[1] - cameraY2,
                        exitDoor[2] >> 16, 24, 24);
            }
            for (k = 0; k < 3; k++) {
                if (edgeTable[k][2] > 0
                        && (edgeTable[k][2] > 2000 || blinkCounter % 2 == 1)) {
                    if (edgeTable[k][4] == 0) {
                        drawTile(images[19], edgeTable[k][0] - cameraX2, edgeTable[k][1] - cameraY2,
                                edgeTable[k][3], 6, 10);
                    } else {
                        drawTile(images[17], edgeTable[k][0] - cameraX2, edgeTable[k][1] - cameraY2,
                                edgeTable[k][3], 10, 16);
                    }
                    // The two-frame animation advances only on frames where the item is actually
                    // drawn, so hidden blink frames do not skip it ahead.
                    edgeTable[k][3] = 1 - edgeTable[k][3];
                }
            }
            if (hoverIndex != -1) {
                // redrawHud is raised only when the hovered sign changes, but it is raised on
                // every frame with no hover.
                if (lastHoverIndex != hoverIndex) {
                    lastHoverIndex = hoverIndex;
                    redrawHud = true;
                }
                drawStoryPanel(oldState);
            } else {
                redrawHud = true;
            }
            for (k = 0; k < doors.length; k++) {
                if ((doors[k][4] & 4) != 0) {
                    if (levelIndex2 == 0) {
                        levelIndex = (worldIndex - 1) * 6 + doors[k][5];
                        if (needsRedraw && oldState == doors[k][5]
                                && pageIndex == doors[k][4]) {
                            if (doors[k][5] == 5) {
                                if (allKeys) {
                                    if (bestScores[levelIndex] > 0) {
                                        drawMessageBox("Bonus Level", "completed!");
                                    } else {
                                        drawMessageBox("Enter the", "Bonus Level!");
                                    }
                                }
                            } else {
                                if (bestScores[levelIndex] < BrinoZo_2.enemyData[levelIndex][5]) {
                                    drawMessageBox("Gather "
                                            .concat(String.valueOf(String
                                                    .valueOf(BrinoZo_2.enemyData[levelIndex][5]))), "fruits inside.");
                                } else if (bestScores[levelIndex] == 20 && bossDefeated) {
                                    // A bestTimes value of -1 means no record, so the target time
                                    // from enemyData[levelIndex][6] is shown instead.
                                    if (bestTimes[levelIndex] == -1) {
                                        drawMessageBox("Time Attack", String.valueOf(String
                                                .valueOf(new StringBuffer("Time: ")
                                                        .append(
                                                                BrinoZo_2.enemyData[levelIndex][6] / 60)
                                                        .append(":")
                                                        .append(
                                                                (BrinoZo_2.enemyData[levelIndex][6] - ((BrinoZo_2.enemyData[levelIndex][6] / 60) * 60)) / 10)
                                                        .append(
                                                                (BrinoZo_2.enemyData[levelIndex][6] - ((BrinoZo_2.enemyData[levelIndex][6] / 60) * 60))
                                                                        % 10))));
                                    } else {
                                        drawMessageBox("Time Attack", String.valueOf(String
                                                .valueOf(new StringBuffer("Best: ")
                                                        .append(bestTimes[levelIndex] / 60)
                                                        .append(":")
                                                        .append(
                                                                (bestTimes[levelIndex] - ((bestTimes[levelIndex] / 60) * 60)) / 10)
                                                        .append(
                                                                (bestTimes[levelIndex] - ((bestTimes[levelIndex] / 60) * 60))
                                                                        % 10))));
                                    }
                                } else {
                                    drawMessageBox("Done! Best", String.valueOf(String
                                            .valueOf(new StringBuffer("score is ").append(bestScores[levelIndex])
                                                    .append("."))));
                                }
                            }
                        }
                    } else {
                        if (needsRedraw && oldState == doors[k][5]
                                && pageIndex == doors[k][4]) {
                            if (worldIndex == 1) {
                                switch (levelIndex2) {
                                    case 1:
                                        drawMessageBox("Press \'5\' to", "activate me.");
                                        break;
                                    case 2:
                                        drawMessageBox("Exit to", "Tutorial 3.");
                                        break;
                                    case 3:
                                        if (bonusUnlocked) {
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
                    if ((doors[k][4] & 8) != 0) {
                        if (needsRedraw && oldState == doors[k][5] && pageIndex == doors[k][4]) {
                            drawMessageBox(String
                                    .valueOf(String.valueOf(new StringBuffer("Go to world ")
                                            .append(doors[k][5] - 1).append("?"))), "");
                        }
                    }
                }
            }
            if (actionState == 9 || actionState == 8) {
                // tickTimer >> 16 steps 0..3 draw player frames 9..12, and steps 4..10 draw
                // frames 0..6 of the 32x32 sheet. Later steps draw nothing.
                switch (tickTimer >> 16) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (moveDir == 1) {
                            drawTile(images[44], (posX >> 16) - 8 - cameraX2,
                                    (posY >> 16) - 17 - cameraY2, 9 + (tickTimer >> 16),
                                    16, 17);
                        } else {
                            drawRoundTile(images[44], (posX >> 16) - 8 - cameraX2,
                                    (posY >> 16) - 17 - cameraY2, 9 + (tickTimer >> 16), 15,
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
                        if (moveDir == 1) {
                            drawTile(images[67], (posX >> 16) - 16 - cameraX2,
                                    (posY >> 16) - 8 - 16 - cameraY2, -4 + (tickTimer >> 16),
                                    32, 32);
                        } else {
                            drawRoundTile(images[67], (posX >> 16) - 16 - cameraX2,
                                    (posY >> 16) - 8 - 16 - cameraY2, -4 + (tickTimer >> 16),
                                    7, 32, 32);
                        }
                        break;
                }
            } else {
                // While blinkDelay runs, the player is hidden on alternate frames unless hasKey,
                // which keeps it visible.
                if (blinkDelay > 0) {
                    if (hasKey) {
                        blinking = true;
                    } else {
                        blinking = !blinking;
                    }
                } else {
                    blinking = true;
                }
                if (hurt) {
                    if (moveDir == 1) {
                        drawTile(images[7], (posX >> 16) - 8 - cameraX2 - 5, (posY >> 16)
                                - 17 - cameraY2 - 5, 0, 31, 31);
                    } else {
                        drawRoundTile(images[7], (posX >> 16) - 8 - cameraX2 - 5, (posY >> 16)
                                - 17 - cameraY2 - 5, 0, 1, 31, 31);
                    }
                    hurt = false;
                    // The effect at codeByte starts only if none is already running. Its anchor is
                    // 3 pixels to the side, depending on moveDir, and 6 pixels above the
                    // sprite's top.
                    if (codeByte == 0) {
                        if (moveDir == 1) {
                            batchCount = (posX >> 16) - 8 - 3;
                        } else {
                            batchCount = (posX >> 16) - 8 + 3;
                        }
                        delayCount = (posY >> 16) - 17 - 6;
                        codeByte = 1;
                    }
                } else if (blinking) {
                    if (moveDir == 1) {
                        drawTile(images[44], (posX >> 16) - 8 - cameraX2, (posY >> 16) - 17
                                - cameraY2, (tickTimer >> 16) % phaseSpeed + animFrame,
                                16, 17);
                    } else {
                        drawRoundTile(images[44], (posX >> 16) - 8 - cameraX2,
                                (posY >> 16) - 17 - cameraY2, (tickTimer >> 16)
                                        % phaseSpeed + animFrame, 15, 16, 17);
                    }
                    // gameOver is consumed the next time the player is drawn and becomes hurt.
                    // On the following frame, the 31x31 frame is drawn instead of the player.
                    if (gameOver) {
                        gameOver = false;
                        hurt = true;
                    }
                }
                if (busyTimer > 0 || actionActive > 0) {
                    if (actionType == 0) {
                        if (hasTarget) {
                            drawTile(images[35], (anchorX >> 16) - cameraX2, (anchorY >> 16)
                                    - cameraY2, 3, 13, 13);
                        } else {
                            drawTile(images[35], (anchorX >> 16) - cameraX2, (anchorY >> 16)
                                    - cameraY2, 2, 13, 13);
                        }
                    } else {
                        drawTile(images[26], (anchorX >> 16) - cameraX2, (anchorY >> 16)
                                - cameraY2, 0, 13, 13);
                    }
                } else if (fallDir > -1) {
                    if (fallDir == 0) {
                        drawTile(images[35], (anchorX >> 16) - cameraX2, (anchorY >> 16)
                                - cameraY2, 1, 13, 13);
                        fallDir = 1;
                    }
                }
                // codeByte 1..5 shows effect frames 0..4, one per drawn frame, and then returns to
                // 0. batchCount and delayCount hold world coordinates, not screen coordinates.
                if (codeByte > 0) {
                    drawTile(images[4], batchCount - cameraX2, delayCount - cameraY2,
                            codeByte - 1, 16, 16);
                    codeByte++;
                    if (codeByte > 5) {
                        codeByte = 0;
                    }
                }
            }
            // remaining time digits
            if (levelIndex2 != 0 && worldIndex != 1) {
                graphics.drawImage(images[9], 1, 57, Graphics.TOP
                        | Graphics.LEFT);
                // playerTime is split into three digits: hundreds (capped at 10), tens and units.
                // Example: 257 draws 2, 5, 7.
                bestScore = playerTime % 10;
                score = playerTime / 100;
                if (score > 10) {
                    score = 10;
                }
                // At 30 or below, and unless hudHidden, the digits switch to the second image set
                // for half of every 500-unit period, and "HURRY UP!" is shown.
                if (hudHidden || playerTime > 30 || frameTime % 500 < 250) {
                    drawTile(images[2], 10, 57, score, 7, 8);
                    drawTile(images[2], 17, 57, (playerTime - (score * 100)
                            - bestScore) / 10, 7, 8);
                    drawTile(images[2], 24, 57, bestScore, 7, 8);
                    hurryWarned = false;
                } else {
                    drawTile(images[3], 10, 57, score, 7, 8);
                    drawTile(images[3], 17, 57, (playerTime - (score * 100)
                            - bestScore) / 10, 7, 8);
                    drawTile(images[3], 24, 57, bestScore, 7, 8);
                    graphics.setFont(hurryFont);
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
            if (elapsedTicks > 0) {
                if (levelIndex2 == 0) {
                    graphics.drawImage(images[12], 48, 10, Graphics.TOP
                            | Graphics.HCENTER);
                    // On the world map, the title image stays only while command is 666; otherwise
                    // it is dropped after this one frame.
                    if (command != 666) {
                        elapsedTicks = 0;
                    }
                } else {
                    // bobOffset is 16.16 fixed point and grows by 10240 per frameDelta. It is
                    // capped at 94 << 16 (6160384), which leaves the slide 94 pixels across.
                    // Example: a frameDelta of 50 moves it about 7.8 pixels per frame, so it
                    // finishes in about 12 frames.
                    bobOffset += frameDelta * 10240;
                    if (bobOffset > 6160384) {
                        bobOffset = 6160384;
                    }
                    // During its last 2000 units, the title is shown only in the upper half of
                    // each 400-unit period, so it blinks out. The slide keeps advancing while it
                    // is hidden.
                    if (elapsedTicks > 2000 || elapsedTicks % 400 > 200) {
                        if (worldIndex == 1) {
                            graphics.drawImage(images[40], 112 - (bobOffset >> 16), 22,
                                    Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[13], (bobOffset >> 16) - 80, 20, Graphics.TOP
                                    | Graphics.LEFT);
                        } else {
                            graphics.drawImage(images[14], 112 - (bobOffset >> 16), 22,
                                    Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[11], (bobOffset >> 16) - 80, 20, Graphics.TOP
                                    | Graphics.LEFT);
                            graphics.drawImage(images[20 + levelIndex2 - 1], 64, (bobOffset >> 16) - 79,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                elapsedTicks -= frameDelta;
                if (elapsedTicks < 0) {
                    elapsedTicks = 0;
                }
            }
            // cameraFollow is a one-shot request to restart the HUD timer.
            if (cameraFollow) {
                hudTimer = 0;
                cameraFollow = false;
            }
            // For the first 2500 units the HUD slides in 2 pixels per frame; after that it slides
            // out to 18 and stops being drawn.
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
                if (levelIndex2 != 0 && !hudHidden) {
                    graphics.drawImage(images[6], 70, 0 - hudSlide,
                            Graphics.TOP | Graphics.LEFT);
                    // On reaching the goal, the gem count flashes for about 3000 units and then
                    // stays in the second colour.
                    if (gemCount >= requiredCount && worldIndex != 1) {
                        if (coinFlashTimer <= 3000) {
                            coinFlashTimer += frameDelta;
                            if (frameTime % 500 < 250) {
                                // Only two digits are drawn, so the count is shown correctly only
                                // for 0..99.
                                drawTile(images[3], 55, 0 - hudSlide, gemCount / 10, 7, 8);
                                drawTile(images[3], 62, 0 - hudSlide, gemCount % 10, 7, 8);
                            } else {
                                drawTile(images[2], 55, 0 - hudSlide, gemCount / 10, 7, 8);
                                drawTile(images[2], 62, 0 - hudSlide, gemCount % 10, 7, 8);
                            }
                        } else {
                            drawTile(images[3], 55, 0 - hudSlide, gemCount / 10, 7, 8);
                            drawTile(images[3], 62, 0 - hudSlide, gemCount % 10, 7, 8);
                        }
                    } else {
                        drawTile(images[2], 55, 0 - hudSlide, gemCount / 10, 7, 8);
                        drawTile(images[2], 62, 0 - hudSlide, gemCount % 10, 7, 8);
                    }
                }
                graphics.drawImage(images[16], 0, 0 - hudSlide, Graphics.TOP | Graphics.LEFT);
                // The bar is clipped to 1 + 5 pixels per lives.
                graphics.setClip(0, 0 - hudSlide, 1 + lives * 5, 9);
                graphics.drawImage(images[18], 0, 0 - hudSlide, Graphics.TOP | Graphics.LEFT);
                // The clip must be put back to the full 96x65 screen, or later drawing would be
                // cut to the bar.
                graphics.setClip(0, 0, 96, 65);
            }
        } catch (Exception e) {
            game.destroyApp(true);
        }
    }

    // Moves the camera towards the player; positions are 16.16 fixed point.
    private void updateCamera() {

        int dirX = 0;
        int dirY = 0;
        int diff = 500 / (frameDelta + 1);
        // posX drives the horizontal camera and posY the vertical
        // one. The view is 96 by 65 pixels, so the target puts the player 48 pixels from the left
        // and 39 from the top.
        camNX = (posX >> 16) - 48;
        camNY = (posY >> 16) + 26 - 65;

        if (camNY < 0) {
            camNY = 0;
        } else if (camNY > jitterCount - 65) {
            camNY = jitterCount - 65;
        }

        if (camNX < 0) {
            camNX = 0;
        } else if (camNX > finishedFlag - 96) {
            camNX = finishedFlag - 96;
        }

        // At frameDelta 499 or more, 500 / (frameDelta + 1) is 0. This keeps the divisions below
        // from dividing by zero.
        if (diff == 0) {
            diff = 1;
        }

        // The two shifts by 16 cancel, so the step is 4 plus distance divided by diff. For
        // example, frameDelta 49 gives diff 10, and a 40 pixel gap moves 8 pixels. Distances of
        // 32768 or more overflow the shift.
        int speedX = 4 + (Math.abs(cameraX2 - camNX) << 16) / (diff << 16);
        int speedY = 4 + (Math.abs(cameraY2 - camNY) << 16) / (diff << 16);

        if (cameraY2 < camNY) {
            cameraY2 += speedY;
            // Clamping stops the camera from overshooting the target, so it settles on camNX and
            // camNY exactly.
            if (cameraY2 > camNY) {
                cameraY2 = camNY;
            }
        } else if (cameraY2 > camNY) {
            cameraY2 -= speedY;
            if (cameraY2 < camNY) {
                cameraY2 = camNY;
            }
        }
        if (cameraX2 < camNX) {
            cameraX2 += speedX;
            if (cameraX2 > camNX) {
                cameraX2 = camNX;
            }
        } else if (cameraX2 > camNX) {
            cameraX2 -= speedX;
            if (cameraX2 < camNX) {
                cameraX2 = camNX;
            }
        }
    }

    private void advanceFrame() {
        tickTimer++;
        // The net change per call is minus 0xFFFF, not a whole unit.
        tickTimer -= 0x10000;
        if (tickTimer <= 0x10000) {
            handleRise();
        }
    }

    private void tick() {
        tickTimer += 0x10000;
        // 0xC0000 is 12 whole units, so this branch is first reached on the twelfth call after
        // tickTimer was 0.
        if (tickTimer >= 0xC0000) {
            if (oldState != 0) {
                needsUpdate = true;
                Thread.yield();

                if (bobReversed) {
                    worldIndex = oldState;
                    // Each worldIndex owns a block of 6 levels. worldIndex 2 with oldState 3 loads
                    // level 9, and the first level of a block is its start.
                    startLevel((worldIndex - 1) * 6);
                    game.saveGame();
                } else {
                    startLevel((worldIndex - 1) * 6 + oldState);
                }
            } else if (levelIndex2 != 0) {

                if (worldIndex == 1) {
                    if (levelIndex2 < 3) {
                        startLevel(levelIndex2 + 1);
                    } else if (bonusUnlocked) {
                        menuIndex = 1;
                        menuCount = 7;
                        menuType = 0;
                        screenState = 3;
                        finishing = true;
                    } else {
                        levelIndex2 = -1;
                        worldIndex = 2;
                        startLevel((worldIndex - 1) * 6);
                    }
                    needsUpdate = true;
                } else {
                    if (hudHidden) {
                        if (playerTime < timer) {
                            newRecord = playerTime < bestTimes[animStep];
                            // For timed levels a lower value is better, and -1 marks a level with
                            // no stored time yet. The game is saved only when the record improves.
                            if (newRecord || bestTimes[animStep] == -1) {
                                bestTimes[animStep] = playerTime;
                                saveResult = game.saveGame();
                            }
                            menuIndex = 1;
                        } else {
                            menuIndex = 0;
                        }
                    } else if (levelIndex2 == 5) {
                        bestScores[animStep] = 1;
                        menuIndex = 1;
                        saveResult = game.saveGame();
                    } else if (gemCount < requiredCount) {

                        menuIndex = 0;
                    } else {
                        // For gem levels the higher count is kept, and saving happens only when it
                        // grows.
                        newRecord = gemCount > bestScores[animStep];
                        if (newRecord) {
                            bestScores[animStep] = gemCount;
                            saveResult = game.saveGame();
                        }
                        menuIndex = 1;
                    }
                    actionPending = false;
                    coinFlashTimer = 0;
                    bobOffset = 0;
                    menuType = 2;
                    menuCount = 2;
                    screenState = 6;
                    finishing = true;
                    needsUpdate = true;
                    game.playSound(5, true, false);
                }
            }
        }
    }

    private void stateStep() {

        tickTimer = 0;
        actionState = 0;
        phaseSpeed = 1;
        animFrame = 5;

        // Command values are the keypad codes of Canvas, 49 to 56 for keys 1 to 8.
        if (command == 50) {
            handleTurn();
        } else if (command == 51 || command == 49) {
            handleSpawn();
        } else if (command == 54 || command == 52) {
            tickTimer = 0;
            actionState = 1;
            nextPhase = -1;

            phaseSpeed = 4;

            animFrame = 6;
        } else if (command == 56) {
            startAction();
            refreshScreen();
        } else if (command == 53) {
            // Key 5 starts an action only when none is running and no thrown object is in flight.
            // Key 8 starts one in every case.
            if (actionActive == 0 && busyTimer == 0) {
                startAction();
            }
            refreshScreen();
        }
    }

    private void handleTurn() {

        if (actionState != 2) {
            tickTimer = 0;
            actionState = 2;
            nextPhase = -1;

            phaseSpeed = 1;

            animFrame = 0;
            velY = 5545;
            velX = 0;
            refreshScreen();
            game.playSound(14, true, false);
        } else {
            if (actionActive > 0) {
                // While turning, time advances only during an action, so actionState 2 otherwise holds.
                tickTimer += 524 * frameDelta;
            }
        }

        if (command == 52) {
            moveDir = 1;
            velX = -2683;
        } else if (command == 54) {
            moveDir = 2;
            velX = 2683;
        } else if (command == 51 || command == 49) {
            handleSpawn();
        } else if (command == 53) {
            if (actionActive == 0 && busyTimer == 0) {
                startAction();

            }
            refreshScreen();
        }
    }

    private void updateSlide() {

        // 524 * 125 is about 0x10000, so tickTimer gains one whole unit for every 125 of
        // frameDelta. The limit of 4 units is reached after about 500.
        tickTimer += 524 * frameDelta;

        if (tickTimer >> 16 >= 4) {
            tickTimer = 0;

            phaseSpeed = 1;

            animFrame = 0;
        } else {
            // From 2 to 4 units velX follows the player's distance from the slot. Before
            // that the player is nudged one pixel per call toward it, stopping just short of its
            // 13 pixel box.
            if (tickTimer >= 0x20000) {

                if (posY >> 16 <= entities[currentSpawn][1]) {

                    if (direction == 0) {
                        velX = -3095 - (((posX >> 16) - entities[currentSpawn][0] - 13) * 141);
                    } else {
                        velX = 3095 - (((posX >> 16) - entities[currentSpawn][0]) * 141);

                    }
                }

            } else if (direction == 0) {
                if ((posX >> 16) - 5 > entities[currentSpawn][0] + 13 + 1) {
                    posX -= 0x10000;
                }

            } else if ((posX >> 16) + 5 < entities[currentSpawn][0] - 1) {
                posX += 0x10000;
            }
        }

        if ((command == 51 || command == 49) && posY >> 16 > entities[currentSpawn][1] + 13) {
            handleIdle();
            handleSpawn();
        }
    }

    private void handleMove() {

        tickTimer += 524 * frameDelta;

        if (tickTimer >> 16 >= 4) {
            tickTimer = 0;

            phaseSpeed = 1;

            animFrame = 0;
        }

        if (command == 52) {
            moveDir = 1;
            velX = -2683;
        } else if (command == 54) {
            moveDir = 2;
            velX = 2683;
        } else if (command == 51 || command == 49) {
            handleIdle();
            handleSpawn();
        }
    }

    private void handleSpawn() {

        // Phases 6, 3 and 10 skip placement but still run the lifetime checks below.
        if (this.actionState != 6 && this.actionState != 3 && this.actionState != 10) {
            currentSpawn++;

            currentSpawn %= 3;

            if (command == 49) {
                moveDir = 1;
                direction = 0;
                // Placing left of the 13 pixel slot is refused once it would start more than 5
                // pixels off the map.
                hitTop = (posX >> 16) - 13 - 5;

                if (hitTop < -5) {
                    currentSpawn--;
                    if (currentSpawn < 0) {
                        currentSpawn = 2;
                    }
                    refreshScreen();
                    return;
                }

            } else if (command == 51) {
                moveDir = 2;
                direction = 1;
                hitTop = (posX >> 16) + 5;
                if (hitTop > finishedFlag - 13 + 5) {
                    currentSpawn--;

                    if (currentSpawn < 0) {
                        currentSpawn = 2;
                    }

                    refreshScreen();
                    return;
                }

            } else {
                direction = 2;
                hitTop = (posX >> 16) - 5;
            }

            // Snap the new slot to the 13 pixel grid.
            attackCount = (posY >> 16) - (posY >> 16) % 13 - 13;
            if ((posY >> 16) - attackCount > 13) {

                attackCount += 13;
            }

            // Rounds hitTop to the nearest multiple of 13, going up when the remainder is over 6,
            // e.g. 45 becomes 39 and 46 becomes 52. A negative hitTop, down to -5, has a negative
            // remainder in Java, so it always takes the else branch and becomes 0.
            if (hitTop % 13 > 6) {
                hitTop = hitTop - hitTop % 13 + 13;
            } else {
                hitTop -= hitTop % 13;
            }

            if (isBlocked(hitTop, attackCount) || isBlocked(hitTop + (moveDir == 1 ? 13 : -13), attackCount)) {
                // A rejected placement steps currentSpawn back by one, wrapping 0 to 2. The slot
                // index is then the same as before the increment, and no slot is overwritten.
                currentSpawn--;
                if (currentSpawn < 0) {
                    currentSpawn = 2;
                }
                refreshScreen();
                return;
            }

            entities[currentSpawn][0] = hitTop;
            entities[currentSpawn][1] = attackCount;

            // The placed slot lives for 0x38000, which is 3.5 units. Grabbing an enemy halves that
            // to 0x1c000. updatePhysics drains it by 65 per unit of frameDelta.
            entities[currentSpawn][2] = 0x38000;
            entities[currentSpawn][4] = -1;

            int hit = 0;

            for (int i = 0; i < enemies2.length; i++) {
                // Only the first enemy with bit 0x01 set and bit 0x08 clear is taken. It is then
                // flagged 0x04 and loses 0x01, so it cannot be taken again until released.
                if (hit == 0 && (enemies2[i][6] & 0x01) != 0 && (enemies2[i][6] & 0x08) == 0) {
                    int dist = Math.abs(entities[currentSpawn][1] + 6 - (enemies2[i][9] - 5));
                    if (Math.abs(entities[currentSpawn][0] + 6 - enemies2[i][8]) <= 6 && dist <= 6) {

                        entities[currentSpawn][2] = 0x1c000;

                        entities[currentSpawn][1] = enemies2[i][9] - 13;

                        entities[currentSpawn][0] = enemies2[i][8] - 6;
                        entities[currentSpawn][4] = i;

                        enemies2[i][6] |= 0x04;
                        enemies2[i][6] &= ~1;
                        hit = 1;
                        if (enemies2[i][2] == 5) {
                            blocks[enemies2[i][11]][2] = 0;
                        }
                    }
                }
            }

            if (hit != 0) {
                game.playSound(7, true, false);

            } else {
                game.playSound(8, true, false);
            }

            tickTimer = 0;

            actionState = 6;
            nextPhase = -1;

            phaseSpeed = 2;

            animFrame = 10;
            velX = 0;
            velY = 0;
        }

        refreshScreen();

        // Slot state follows remaining lifetime. It is state 0 just after placing, then state 1,
        // and then 2 when empty or 3 when holding an enemy. The later checks only change it on
        // calls where actionState 6 skips placement.
        if (entities[currentSpawn][2] > 0x36000) {
            tickTimer = 0;
            entities[currentSpawn][3] = 0;
        } else if (entities[currentSpawn][2] > 0x34000) {
            tickTimer = 0x10000;
            entities[currentSpawn][3] = 1;
        } else {
            if (entities[currentSpawn][4] == -1) {
                entities[currentSpawn][3] = 2;
            } else {
                entities[currentSpawn][3] = 3;
            }

            // A command queued while placing is replayed here instead of starting the actionState 3
            // step.
            if (pending == 1) {
                stateStep();

                nextPhase = -1;

                pending = 0;

                return;
            }

            velY = 7397 + ((posY >> 16) - entities[currentSpawn][1] - 13) * 154;
            comboCount = 0;
            tickTimer = 0;

            actionState = 3;
            nextPhase = -1;
            phaseSpeed = 4;

            animFrame = 1;
        }
    }

    private void handleRise() {

        if (actionState != 1) {
            tickTimer = 0;

            actionState = 1;
            nextPhase = -1;

            phaseSpeed = 4;

            animFrame = 6;
        }

        tickTimer += 524 * frameDelta;

        if (command == 50) {
            handleTurn();
        } else if (command == 51 || command == 49) {
            handleSpawn();
        } else {
            if (command == 52) {
                moveDir = 1;
                velX -= 11 * frameDelta;
            } else if (command == 54) {
                moveDir = 2;
                velX += 11 * frameDelta;
            }

            // The rise ends only when velX lands exactly on 0.
            if (velX == 0) {
                stateStep();
                nextPhase = -1;
            }
        }
    }

    private void handleIdle() {

        if (actionState != 4) {
            tickTimer = 0;

            actionState = 4;
            nextPhase = -1;

            phaseSpeed = 1;

            animFrame = 0;

        } else {
            if (actionActive > 0) {
                tickTimer += 524 * frameDelta;
            }
        }

        if (command == 51 || command == 49) {
            handleSpawn();
        } else if (command == 52) {
            moveDir = 1;
            velX = -2683;
        } else if (command == 54) {
            moveDir = 2;
            velX = 2683;
        }
    }

    private void enterIdleState() {

        if (actionState != 7) {
            if (actionState == 6) {
                entities[currentSpawn][3] = 2;
            }

            tickTimer = 0;

            actionState = 7;
            nextPhase = -1;

            phaseSpeed = 1;

            animFrame = 12;
            velY = 7017;

            if (moveDir == 1) {
                velX = 0;
            } else {

                velX = 0;
            }
        }

        // velY starts at 7017, and this hands over to idle once it is negative.
        if (velY < 0) {
            handleIdle();
        }
    }

    // Launches three particles from the given fixed point position into the next free batch.
    private void addParticles(int x, int y) {
        bounceBalance = 0;
        int k;
        // bounceBalance counts left against right launches. Once two particles of a batch go the
        // same way, the third is forced the other way, so a batch never moves all in one
        // direction.
        for (k = 0; k < 3; k++) {
            particles[bonusByte + k][0] = x;
            particles[bonusByte + k][1] = y;
            // When the product is not negative, the upward speed is 4 to 10 times 1100.
            particles[bonusByte + k][3] = (blinkCounter * (x + y / (k + 1)) % 7 + 4) * 1100;
            if (bounceBalance > 1) {
                particles[bonusByte + k][4] = 2;
            } else if (bounceBalance < -1) {
                particles[bonusByte + k][4] = 1;
            } else if (blinkCounter * (x + y / (k + 1)) % 10 < 5) {
                particles[bonusByte + k][4] = 1;
                bounceBalance++;
            } else {
                particles[bonusByte + k][4] = 2;
                bounceBalance--;
            }
            particles[bonusByte + k][5] = 1;
            activeCount++;
        }
        // Particles are written in batches of 3 into 9 slots. A fourth batch reuses slots 0 to 2.
        bonusByte += k;
        if (bonusByte >= 9) {
            bonusByte = 0;
        }
    }

    private void updatePhysics() {

        int wRem = 0;

        int rideOffset = 0;

        if (exitDoor[2] > -1) {
            exitDoor[2] += 524 * frameDelta;
            if (exitDoor[2] >> 16 > 3) {
                exitDoor[2] = -1;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (edgeTable[i][2] > 0) {
                edgeTable[i][2] -= frameDelta;
            }
        }

        if (activeCount > 0) {
            for (int i = 0; i < 9; i++) {
                if (particles[i][5] == 1) {
                    // Gravity takes 26 per unit of frameDelta off the upward speed, and the
                    // particle ends once it falls below the camera's bottom edge at cameraY2 + 65.
                    particles[i][3] -= 26 * frameDelta;
                    particles[i][1] -= particles[i][3] * frameDelta;
                    if (particles[i][4] == 1) {
                        particles[i][0] -= 1056 * frameDelta * 2;
                    } else {
                        particles[i][0] += 1056 * frameDelta * 2;
                    }

                    if (particles[i][1] >> 16 > cameraY2 + 65) {
                        particles[i][5] = 0;
                        activeCount--;
                    }
                }
            }
        }

        // Thrown object flying in an arc.
        if (busyTimer > 0) {
            // Same arc as particles, with fallDuration as upward speed. Horizontal speed is 6
            // times 1056 per unit of frameDelta, and flight ends once the object is 13 pixels past
            // either view edge.
            fallDuration -= 17 * frameDelta;
            anchorY -= (fallDuration * frameDelta);

            if (lastFacing == 2) {
                anchorX += 1056 * frameDelta * 6;
                if (anchorX >> 16 > cameraX2 + 96 + 13) {
                    busyTimer = 0;
                }

            } else {
                anchorX -= 1056 * frameDelta * 6;
                if (anchorX >> 16 < cameraX2 - 13) {
                    busyTimer = 0;
                }
            }

            for (int i = 0; i < enemies2.length; i++) {
                // Enemies flagged 0x04 (held in a slot) or 0x08 (already hit) are skipped. The
                // break means one throw hits at most one enemy.
                if ((enemies2[i][6] & 0x01) != 0 && (enemies2[i][6] & 0x04) == 0 && (enemies2[i][6] & 0x08) == 0) {
                    if (game.intersects(anchorX >> 16, anchorY >> 16, 13, 13, enemies2[i][8] - 6, enemies2[i][9] - 12, 13, 12)) {
                        if (enemies2[i][2] == 5) {
                            blocks[enemies2[i][11]][2] = 0;
                        }

                        game.playSound(1, true, false);
                        spawnEffect(i);
                        enemies2[i][6] |= 0x08;
                        enemies2[i][14] = 5366;
                        exitDoor[0] = enemies2[i][8] - 6 - 4;
                        exitDoor[1] = enemies2[i][9] - 14 - 4;
                        exitDoor[2] = 0;

                        if (actionType == 0) {
                            fallDir = 0;
                        } else {
                            addParticles(anchorX, anchorY);
                        }

                        busyTimer = 0;
                        refreshScreen();

                        break;
                    }
                }
            }

            // The second scan runs only when no enemy from the first scan was hit, since a hit
            // sets busyTimer to 0.
            if (busyTimer > 0) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i][3] == 5 && enemies[i][6] == 0) {
                        // Bit currentCell of enemies[i][8] limits this breakable to the cells it
                        // belongs to.
                        if ((enemies[i][8] & 1 << currentCell) != 0) {
                            if (game.intersects(anchorX >> 16, anchorY >> 16, 13, 13, enemies[i][0], enemies[i][1], 13, 13)) {
                                enemies[i][6] = 1;

                                addParticles(enemies[i][0] << 16, enemies[i][1] << 16);

                                if (enemies[i][0] - (anchorX >> 16) < 0) {
                                    exitDoor[0] = (anchorX >> 16) - 6;
                                    exitDoor[1] = anchorY >> 16;
                                } else {
                                    exitDoor[0] = enemies[i][0] - 6;
                                    exitDoor[1] = enemies[i][1];
                                }

                                exitDoor[2] = 0;

                                if (actionType == 0) {
                                    fallDir = 0;
                                } else {
                                    addParticles(anchorX, anchorY);
                                }

                                game.playSound(1, true, false);
                                busyTimer = 0;
                                refreshScreen();

                                break;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 3; i++) {

            if (entities[i][2] > 0) {
                entities[i][2] -= frameDelta * 65;
                // Expiry releases the held enemy once, on the call where the lifetime crosses 0,
                // since later calls skip slots at 0 or below.
                if (entities[i][2] <= 0) {
                    if (entities[i][4] != -1) {
                        spawnEffect(entities[i][4]);
                        enemies2[entities[i][4]][6] &= ~1;
                    }
                }
            }

        }

        // Moving platforms: type 1 moves vertically, type 2 horizontally and carries the player.
        for (int i = 0; i < enemies.length; i++) {

            int hit = 0;

            if (enemies[i][3] == 1 || enemies[i][3] == 2) {
                switch (enemies[i][3]) {
                    case 1:

                        // Whether the player is on the platform is tested before it moves. The
                        // player is then snapped to the moved position, so they ride along.
                        if (posY >> 16 == enemies[i][1] + (enemies[i][7] >> 16)
                                && (posX >> 16) + 5 >= enemies[i][0]
                                && (posX >> 16) - 5 <= enemies[i][0] + enemies[i][2]) {
                            hit = 1;
                        }
                        break;
                    case 2:
                        if (posY >> 16 == enemies[i][1]
                                && (posX >> 16) + 5 >= enemies[i][0] + (enemies[i][7] >> 16)
                                && (posX >> 16) - 5 <= enemies[i][0] + (enemies[i][7] >> 16) + enemies[i][2]) {
                            hit = 1;

                            // rideOffset keeps the player at the same spot on a horizontal
                            // platform while it carries them.
                            rideOffset = (posX >> 16) - (enemies[i][0] + (enemies[i][7] >> 16));
                        }

                        break;
                    default:
                        break;
                }

                // enemies[i][7] is a 16.16 offset swinging between 0 and enemies[i][4] pixels, and
                // the sign of [4] gives the side. enemies[i][6] is the speed and flips at either
                // end.
                if (enemies[i][4] > 0) {
                    enemies[i][7] += enemies[i][6] * frameDelta;

                    if (enemies[i][7] >= enemies[i][4] << 16) {
                        enemies[i][7] = enemies[i][4] << 16;
                        enemies[i][6] *= -1;

                    } else if (enemies[i][7] <= 0) {
                        enemies[i][7] = 0;
                        enemies[i][6] *= -1;
                    }

                } else {
                    enemies[i][7] += enemies[i][6] * frameDelta;
                    if (enemies[i][7] <= enemies[i][4] << 16) {
                        enemies[i][7] = enemies[i][4] << 16;
                        enemies[i][6] *= -1;

                    } else if (enemies[i][7] >= 0) {
                        enemies[i][7] = 0;
                        enemies[i][6] *= -1;
                    }
                }

                if (hit != 0) {
                    switch (enemies[i][3]) {
                        case 1:
                            posY = (enemies[i][1] << 16) + enemies[i][7];
                            break;
                        case 2:
                            posX = ((enemies[i][0] + (enemies[i][7] >> 16)) + rideOffset) << 16;
                            break;
                        default:
                            break;
                    }

                    int flagged = 0;
                }
            }
        }

    }

    private void spawnEffect(int i) {

        if (enemies2[i][16] == 1) {
            spawnMarker(i);
        } else {
            // An edge effect appears only on some calls, depending on frameDelta and lives. It
            // goes into a ring of 3 slots and lives for 0x2ee0 counted down by frameDelta.
            if (lives < frameDelta % 7) {
                artByte++;

                artByte %= 3;

                if ((frameDelta % 8 - 3 - lives) > 0) {
                    edgeTable[artByte][4] = 1;
                    edgeTable[artByte][0] = enemies2[i][8] - 7;
                    edgeTable[artByte][1] = enemies2[i][9] - 14;
                } else {
                    edgeTable[artByte][4] = 0;
                    edgeTable[artByte][0] = enemies2[i][8] - 4;
                    edgeTable[artByte][1] = enemies2[i][9] - 14 + 3;
                }
                edgeTable[artByte][2] = 0x2ee0;
                edgeTable[artByte][3] = 0;
            }
        }
    }

    private void spawnMarker(int i) {
        coinItems[i][3] = 1;
        coinItems[i][2] = i % 4;
        coinItems[i][0] = enemies2[i][8] + 1;
        coinItems[i][1] = enemies2[i][9] - 14 + 6;
        coinLocks[i][0] = 300;
        coinLocks[i][1] = 1;
        // The marker is unlocked at frameTime + 300.
        coinLocks[i][2] = frameTime + 300;

        game.playSound(18, true, false);

    }

    /**
     * Returns the first live, empty slot whose 13 pixel box holds the enemy point, shifted 6 by
     * its facing, or -1. The vertical test excludes the slot's top edge.
     */
    private int findSlotBelow(int k) {
        int flag = -1;
        int verticalOffset;

        if (enemies2[k][3] == 2) {
            verticalOffset = 6;
        } else {

            verticalOffset = -6;
        }
        for (int i = 0; i < 3; i++) {
            if (entities[i][2] > 0) {
                if (entities[i][4] == -1) {

                    if ((enemies2[k][12] >> 16) + verticalOffset >= entities[i][0]) {

                        if ((enemies2[k][12] >> 16) + verticalOffset <= entities[i][0] + 13) {

                            if (enemies2[k][13] >> 16 > entities[i][1]) {
                                if (enemies2[k][13] >> 16 <= entities[i][1] + 13) {

                                    flag = i;

                                    break;
                                }

                            }

                        }
                    }
                }
            }
        }

        return flag;
    }

    private int findSlotAtRect(int i, int size) {
        int flag = -1;

        // This overwrites the hitTop and attackCount fields that handleSpawn also uses for
        // placement, so it must not run between that method's computing and storing them.
        hitTop = (enemies2[i][12] >> 16) - 6;
        attackCount = (enemies2[i][13] >> 16) - 12;

        for (int k = 0; k < 3; k++) {

            if (entities[k][2] > 0) {

                if (entities[k][4] == -1) {
                    if (hitTop - size * 2 + 13 >= entities[k][0]) {

                        if (hitTop + size <= entities[k][0] + 13) {
                            if (attackCount - size * 2 + 12 >= entities[k][1]) {

                                if (attackCount + size <= entities[k][1] + 13) {

                                    flag = k;

                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }

        return flag;
    }

    /**
     * Unlike the enemy searches, this one also accepts slots that already hold an enemy.
     */
    private int findSlotForNpc(int i) {
        int flag = -1;

        int verticalOffset = 0;

        for (int k = 0; k < 3; k++) {
            if (entities[k][2] > 0) {

                if (blocks[i][3] == 2) {
                    verticalOffset = 6;
                } else {
                    verticalOffset = -6;
                }

                if ((blocks[i][0] >> 16) + verticalOffset >= entities[k][0]) {

                    if ((blocks[i][0] >> 16) + verticalOffset <= entities[k][0] + 13) {
                        if (blocks[i][1] >> 16 > entities[k][1]) {
                            if (blocks[i][1] >> 16 <= entities[k][1] + 13) {

                                flag = k;
                                break;
                            }
                        }
                    }

                }
            }
        }

        return flag;
    }

	private void updateSprite(
			int index) {
		int originX = 0,
				originY = 0,
				travelX = 0,
				travelY = 0;
		// Link [11] values below 1024 index platforms, which have a fixed travel height of 13.
		// Values from 1024 up index enemies, offset by 1024.
		if (enemies2 [index][11] != -1) {
			if (enemies2 [index][11] < 1024) {
				originX = platforms [enemies2 [index][11]][0];
				originY = platforms [enemies2 [index][11]][1];
				travelX = platforms [enemies2 [index][11]][2];
				travelY = 13;
			} else {
				originX = enemies [enemies2 [index][11] - 1024][0];
				originY = enemies [enemies2 [index][11] - 1024][1];
				travelX = enemies [enemies2 [index][11] - 1024][2];
				travelY = enemies [enemies2 [index][11] - 1024][4];
			}
		}

		switch (enemies2 [index][2]) {
		case 0:
		case 7:
			if (enemies2 [index][7] > -1) {
				// [7] counts up in frames until it passes 1000. Then a launch speed is set in [14]
				// and the timer is switched off with -1.
				if (enemies2 [index][7] > 1000) {
					enemies2 [index][7] = -1;
					enemies2 [index][14] = 11287;
				} else
					enemies2 [index][7] += frameDelta;
			} else {
				// Gravity takes 26 off [14] per frame unit. Since [13] is reduced by [14], a
				// positive speed moves the sprite up.
				enemies2 [index][14] -= 26 * frameDelta;
				enemies2 [index][13] -= enemies2 [index][14]
						*
						frameDelta;
				enemies2 [index][10] += 524 * frameDelta;
				// On reaching rest height [15] the sprite stops and the timer restarts from 0.
				if (enemies2 [index][13] >=
						enemies2 [index][15] << 16) {
					enemies2 [index][13] =
							enemies2 [index][15] << 16;
					enemies2 [index][7] = 0;
				}
				int slot = findSlotAtRect(
						index, 4);
				if (slot != -1) {
					game.playSound(
							1,
							true,
							false);

					// Masking with -2 clears bit 0, the active bit that updateSprites checks.
					enemies2 [index][6] &= (byte)-2;
					entities [slot][3] = 3;
					// 0x7 << 14 is 114688, which is 1.75 in 16.16 fixed point. [4] records which
					// sprite hit the slot so startAction can spawn its effect.
					entities [slot][2] = 0x7 << 14;
					entities [slot][4] = index;
				}
			}
			break;
		case 1:
		case 2:
		case 6:
			if (enemies2 [index][11] != -1) {
				enemies2 [index][10] += 524 * frameDelta;
				// Direction 2 moves right and 1 moves left. The sprite turns at a blocking slot or
				// at 6 pixels inside bounds [4]..[5].
				if (enemies2 [index][3] == 2) {
					enemies2 [index][12] += 1056 * frameDelta;
					int slot = findSlotBelow(index);
					if (slot != -1) {
						enemies2 [index][12] =
								(entities [slot][0] - 6)
										<< 16;
						enemies2 [index][3] = 1;
					} else
						if (enemies2 [index][12]
								>> 16 >= enemies2 [
										index][5] - 6) {
							enemies2 [index][12] =
									(enemies2 [
											index][5]
											- 6) << 16;
							enemies2 [index][3] = 1;
						}
				} else {
					enemies2 [index][12] -= 1056 * frameDelta;
					int slot = findSlotBelow(index);
					if (slot != -1) {
						enemies2 [index][12] =
								(entities [slot][0] + 13 + 6) << 16;
						enemies2 [index][3] = 2;
					} else
						if (enemies2 [index][12]
								>> 16 <= enemies2 [
										index][4] + 6) {
							enemies2 [index][12] =
									(enemies2 [
											index][4]
											+ 6) << 16;
							enemies2 [index][3] = 2;
						}
				}
			}
			break;
		case 3:
			enemies2 [index][10] += 524 * frameDelta;
			if (enemies2 [index][3] == 2) {
				// Same patrol as cases 1, 2 and 6 but at twice the speed, and with no link check.
				enemies2 [index][12] += 2112 * frameDelta;
				int slot = findSlotBelow(index);
				if (slot != -1) {
					enemies2 [index][12] =
							(entities [slot][0] - 6)
									<< 16;
					enemies2 [index][3] = 1;
				} else
					if (enemies2 [index][12]
							>> 16 >= enemies2 [
									index][5] - 6) {
						enemies2 [index][12] =
								(enemies2 [
										index][5]
										- 6) << 16;
						enemies2 [index][3] = 1;
					}
			} else {
				enemies2 [index][12] -= 2112 * frameDelta;
				int slot = findSlotBelow(index);
				if (slot != -1) {
					enemies2 [index][12] =
							(entities [slot][0] + 13 + 6) << 16;
					enemies2 [index][3] = 2;
				} else
					if (enemies2 [index][12]
							>> 16 <= enemies2 [
									index][4] + 6) {
						enemies2 [index][12] =
								(enemies2 [
										index][4]
										+ 6) << 16;
						enemies2 [index][3] = 2;
					}
			}
			break;
		case 4:
			if (enemies2 [index][11] != -1) {
				enemies2 [index][10] += 524 * frameDelta;
				int slot = findSlotAtRect(index, 3);

				if (slot != -1) {
					enemies2 [index][6] &= (byte)-2;

					game.playSound(1,
							true,
							false);
					entities [slot][3] = 3;
					entities [slot][2] = 0x7 << 14;
					entities [slot][4] = index;
				}

				// The sprite circles a rectangle: 2 is right, 1 is left, 4 is down, 8 is up. At a
				// horizontal end it goes down if it is on the top edge and up otherwise. At a
				// vertical end it goes left if it is right of originX.
				if (enemies2 [index][3] == 2) {
					enemies2 [index][12] += 1056 * frameDelta;
					if (enemies2 [index][12] >>
							16 >= originX + travelX + 6) {
						enemies2 [index][12] =
								(originX + travelX + 6) << 16;
						if (enemies2 [index][9] ==
								originY)
							enemies2 [index][3]
									= 4;
						else
							enemies2 [index][3]
									= 8;
					}
				} else
					if (enemies2 [index][3] == 1) {
						enemies2 [index][12] -= 1056 * frameDelta;
						if (enemies2 [index][12] >> 16 <= originX - 6) {
							enemies2 [index][12] = (originX - 6) << 16;
							if (enemies2 [index][9] == originY)
								enemies2 [index][3] = 4;
							else
								enemies2 [index][3] = 8;
						}
					} else
						if (enemies2 [index][3] == 4) {
							enemies2 [index][13] +=
									1056 * frameDelta;
							if (enemies2 [index][13] >> 16 >=
									(originY + travelY + 12)) {
								enemies2 [index][13] =
										(originY + travelY + 12) << 16;
								if (enemies2 [index][8] > originX)
									enemies2 [index][3] = 1;
								else
									enemies2 [index][3] = 2;
							}
						} else {
							enemies2 [index][13] -= 1056 * frameDelta;
							if (enemies2 [index][13] >> 16 <= (originY)) {
								enemies2 [index][13] = (originY) << 16;
								if (enemies2 [index][8] > originX)
									enemies2 [index][3] = 1;
								else
									enemies2 [index][3] = 2;
							}
						}
			}
			break;
		case 5:
			if (blocks [enemies2 [index][11]][2] == 1) {
				//item is sliding

				if (enemies2 [index][10] != 0) {
					// [10] advances by 524 per frame up to 131072, then by 131, and is reset to 0
					// at 196608 (3 << 16).
					if (enemies2 [index][10] >= 196608) {
						enemies2 [index][10] = 0;
					} else if (enemies2 [index][10] >= 131072) {
						enemies2 [index][10] += 131 * frameDelta;
					} else
						enemies2 [index][10] += 524 * frameDelta;
				}

				blocks [enemies2 [index][11]][4] += 524 * frameDelta;
				if (enemies2 [index][3] == 2) {
					blocks [enemies2 [index][11]][0] += 1056 * frameDelta; //move right
					if (blocks [enemies2 [index][11]][0]
							>> 16 > cameraX2 + 96 + 13)
						//has gone past screen
						blocks [enemies2 [index][11]][2] = 0;
				} else {
					blocks [enemies2 [index][11]][0] -= 1056 *
							frameDelta; //move left
					if (blocks [enemies2 [index][11]][0]
							>> 16 < cameraX2 - 13)
						//has gone past screen
						blocks [enemies2 [index][11]][2] = 0;
				}

				if (blocks [enemies2 [index][11]][2] == 1) {
					int slot =
							findSlotForNpc(enemies2 [index][11]);

					if (slot != -1) {
						blocks [enemies2 [index][11]][2] = 0;

						enemies2 [index][10] = 0;
					}
				}
			} else {
				// The projectile fires only when the player is within 10 pixels vertically, the
				// shooter is inside the 96 x 65 view, and the shooter faces the player. It starts
				// 8 pixels ahead of the shooter.
				if (Math.abs(
						enemies2 [index][9] -
								(posY >> 16)) < 10 &&
								enemies2 [index][8] - 6 <=
										cameraX2 + 96 && enemies2 [index][8] + 6 >= cameraX2
										&& enemies2 [index][9] <=
														cameraY2 + 65 && enemies2 [index][9] + 14 >= cameraY2
														&& ((enemies2 [index][3] == 1 && posX >> 16 < enemies2 [index][8])
																|| (enemies2 [index][3] == 2
																		&& posX >> 16 > enemies2 [index][8]))) {
					enemies2 [index][10] = 65536;
					blocks [enemies2 [index][11]][1] =
							(enemies2 [index][9]) << 16;
					blocks [enemies2 [index][11]][2] = 1;
					blocks [enemies2 [index][11]][3] =
							enemies2 [index][3];

					blocks [enemies2 [index][11]][4] = 0;
					if (enemies2 [index][3] == 2)
						blocks [enemies2 [index][11]][0] =
								(enemies2 [index][8] + 8)
										<< 16;
					else
						blocks [enemies2 [index][11]][0] =
								(enemies2 [index][8] - 8)
										<< 16;
				}
			}
		}

		// Pixel coordinates [8] and [9] are always derived from the 16.16 values [12] and [13],
		// whatever the case.
		enemies2 [index][8] = enemies2 [
				index][12] >> 16;
		enemies2 [index][9] = enemies2 [
				index][13] >> 16;
	}

	private void updateSprites() {
		/* manage moving sprites*/
		for (int sprite = 0; sprite < enemies2.length; sprite++) {
			// Bit 8 marks a knocked-off sprite. It falls in an arc and is deactivated once its top
			// passes below the view.
			if ((enemies2 [sprite][6] & 8) != 0) {
				enemies2 [sprite][14] -=
						26 * frameDelta;
				enemies2 [sprite][13] -=
						(enemies2 [
								sprite][14])
										* frameDelta;

				if (enemies2 [sprite][3] == 1) {
					// left
					enemies2 [sprite][12] -=
							1056 * frameDelta;
				} else {
					// right
					enemies2 [sprite][12] +=
							1056 * frameDelta;
				}

				enemies2 [sprite][8] = enemies2 [
						sprite][12] >> 16;
				enemies2 [sprite][9] = enemies2 [
						sprite][13] >> 16;

				if (enemies2 [
						sprite][9] - 14 > cameraY2 + 65) {
					enemies2 [sprite][6] &= (byte)-2;
				}
			} else {
				// Only sprites that are active (bit 0), lack bit 4, and lie within 65 pixels of
				// view centre cameraY2 + 32 are updated.
				if ((enemies2 [sprite][6] & 1) != 0 &&
						(enemies2 [sprite][6] & 4) == 0 && Math.abs(
								enemies2 [sprite][1] - (cameraY2 + 32)) <= 65) {
					updateSprite(sprite);
				}
			}
		}
	}

	private void updatePlayer() {
		switch (actionState) {
		case 0:
			stateStep();
			break;
		case 1:
			handleRise();
			break;
		case 2:
			handleTurn();
			break;
		case 3:
			updateSlide();
			break;
		case 4:
			handleIdle();
			break;
		case 6:
			handleSpawn();
			// This state returns early, so blink, friction, gravity and position are not updated
			// for this frame.
			return;
		case 7:
			enterIdleState();
			break;
		case 8:
			advanceFrame();
			break;
		case 9:
			tick();
			break;
		case 10:
			handleMove();
			break;
		}
		if (blinkDelay > 0)
			blinkDelay -= frameDelta;
		if (hasKey && blinkDelay <= 0)
			hasKey = false;

		/*manage velX/velY*/
		if (velX != 0) {
			int power = 8 * frameDelta;

			if (actionState == 2 || actionState == 3
					|| actionState == 10 || actionState == 4) {
				// Friction in the air is 0xE000 / 0x10000 = 0.875 of normal; for example,
				// frameDelta 4 gives 32, scaled to 28.
				power = (int) ((power * 0x0000E000L) >> 16);
			}
			// With moveDir 1, velX is negative, and friction moves it toward 0 without crossing.
			if (moveDir == 1) {
				velX += power;
				if (velX > 0)
					velX = 0;
				if (velX < -5283)
					velX = -5283;
			} else {
				velX -= power;
				if (velX < 0)
					velX = 0;
				if (velX > 5283)
					velX = 5283;
			}
		}
		// When comboCount is not 1, gravity is skipped for one frame.
		if (comboCount == 1) {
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

				if (velY > 10567) {
					velY = 10567;
				} else if (velY < -5283) {
					velY = -5283;
				}
			}
		} else {
			comboCount = 1;
		}

		prevX = posX;
		prevY = posY;
		posX += velX * frameDelta;
		// Positive velY moves the player up, because y grows downward.
		posY -= velY * frameDelta;

		// cap movement to 13 pixels per frame
		if (((posX - prevX) >> 16) > 13) {
			posX = prevX + (13 << 16);
		}
		if (((posX - prevX) >> 16) < -13) {
			posX = prevX - (13 << 16);
		}
		if (((posY - prevY) >> 16) > 13) {
			posY = prevY + (13 << 16);
		}
		if (((posY - prevY) >> 16) < -13) {
			posY = prevY - (13 << 16);
		} /*check not going out of level bounds*/
		if (posX >> 16 < 5) {
			posX = 5 << 16;
		} else
			if (posX >> 16 > finishedFlag - 5) {
				posX = (finishedFlag - 5) << 16;
			}

			// The player's y is the feet. Clamping at 10 keeps the 10-pixel-tall body inside the
			// level.
			if (posY >> 16 < 10) {
				prevY = posY;
				posY = 10 << 16;
				velY = 0;
			} else
				if (posY >> 16 > jitterCount + 10) {
					lives = (byte) 0;
					cameraFollow = true;
				} /*Constrain sliding*/
				// While sliding, the player is held 8 pixels inside the 13-pixel span of
				// entities[currentSpawn]. Direction 0 checks the left end.
				if (actionState == 3
						|| actionState == 0
								&& nextPhase == 3) {
					if (direction == 0) {
						if ((posX >> 16) - 8 <=
								entities [currentSpawn][0]) {
							posX = (entities [currentSpawn][0] + 8) << 16;
							velX = 0;
							nextPhase = -1;
						}
					} else {
						if ((posX >> 16) + 8 >= entities [currentSpawn][0] +
								13) {
							posX = (entities [currentSpawn][0] + 13
									- 8 + 1) << 16;
							velX = 0;
							nextPhase = -1;
						}
					}
				} /*check start/end of area in level*/
				// Cell bounds are stored in units of 10 pixels. Columns 3 and 1 are the left and
				// right neighbours, 0 and 2 are up and down. The vertical test uses the cell
				// chosen by the horizontal one, and at most one step per axis is taken per frame.
				if (
						posX >> 16 <
								cellNeighbors [currentCell][4] * 10) {
					currentCell =
							cellNeighbors [currentCell][3];
				} else
					if (posX >> 16
							>= cellNeighbors [currentCell][5] * 10) {
						currentCell =
								cellNeighbors [currentCell][1];
					}

					if (posY >> 16
							< cellNeighbors [currentCell][6] * 10) {
						currentCell =
								cellNeighbors [currentCell][0];
					} else
						if (
								posY >> 16 >=
										cellNeighbors [currentCell][7] * 10) {
							currentCell =
									cellNeighbors [currentCell][2];
						}

	}

	private void updateFall() {
		if (actionActive > 0) {
			// The anchor is mirrored by moveDir and sits 4 pixels lower outside jump and recoil.
			anchorX =
					posX - ((6 + (moveDir == 1
							? 2
							: -1)) << 16);
			anchorY =
					posY - ((30 - (actionState == 2 || actionState == 4
							? 0
							: 4)) << 16);

			if (animFrame == 0x0D) {
				frameIndex2 = tickTimer >> 16;

				// Offsets come from shakeX and tileIds, indexed by whole frames of tickTimer, up
				// to phaseSpeed. When the table runs out, airborne states go to animFrame 0 and others
				// to animFrame 6.
				if (frameIndex2 <= phaseSpeed) {
					if (moveDir == 1)
						anchorX -= shakeX [frameIndex2] << 16;
					else
						anchorX += shakeX [frameIndex2] << 16;
					anchorY += (tileIds [frameIndex2] << 16);
				} else {
					if (actionState == 4 || actionState == 3
							|| actionState == 10
							|| actionState == 2) {
						tickTimer = 0;
						phaseSpeed = 1;
						animFrame = (byte) 0;
					} else {
						tickTimer = 0;
						phaseSpeed = 4;
						animFrame = (byte) 6;
					}
				}
			}
		}

	}

	private final void startAction() {
		// A levelCount of -1 means no entity is selected.
		if (levelCount == -1)
			return;

		if (actionActive < 1 && busyTimer < 1) {
			entities [levelCount][2] = 0;
			entities [levelCount][3] = 0;
			actionActive = (byte) 1;
			actionType = 0;
			hasTarget = (entities [levelCount][4] != -1);
			// The target is spawned once, and [4] is reset to -1 so it is not spawned again.
			if (hasTarget) {
				spawnEffect(entities [levelCount][4]);
				entities [levelCount][4] = -1;
			}
			tickTimer = 0;
			phaseSpeed = (byte) 2;
			animFrame = (byte) 0x0D;
			anchorX = posX + (5 << 16);
			anchorY = posY - (13 << 16);

			game.playSound(11,
					true,
					false);
		}
	}

	private int processTriggers() {
		int moviePlaying = 0;
		/* check entities collide with player*/
		int cursor;
		int neighbor = -1,
				current = 0,
				entry = 0;
		boolean skip = false;
		// Only the first three entities are tested, and only those with a positive [2].
		for (cursor = 0; cursor < 3; cursor++) {
			if (entities [cursor][2] > 0) {
				switch (checkCollision(
						entities [cursor][0],
						entities [cursor][1],
						13,
						13, false) - 32) {
				case 1:
				case 2:
				case 10:
				case 18:
					//collision with player, work out how/where
					prevY = posY;
					posY = (entities [
							cursor][1]) << 16;

					if (actionState == 2
							|| actionState == 3
							|| actionState == 10
							|| actionState == 4) {
						// The airborne state is kept in nextPhase before stateStep lands the
						// player.
						nextPhase = actionState;
						stateStep();

						levelCount = cursor;

						// An entity that still carries a target index has its [2] doubled on
						// landing.
						if (entities [cursor][4] != -1)
							entities [cursor][2] = (entities [
									cursor][2]) * 2;
					}
					moviePlaying = 1;
					break;
				case 4:
				case 12:
				case 20:
					if (actionState != 3) {
						prevY = posY;
						// A head hit places the player's y 13 + 10 + 1 pixels below the top of the
						// thing hit, which puts the player under it.
						posY = (entities [
								cursor][1] +
								13
								+ 10 + 1) << 16;
						velY = 0;
					}
					break;
				case 8:
					if (
							actionState != 3 &&
									Math.abs(
											entities [
													cursor][1] + 13 -
													(posY >> 16)) <= 10) {
						// This repeats startAction's setup but does not spawn the target's effect
						// or clear [4].
						if (actionActive < 1 &&
								busyTimer < 1) {
							entities [cursor][2] = 0;
							entities [cursor][3] = 0;
							actionActive =
									(byte) 1;
							actionType = 0;
							hasTarget =
									(entities [
											cursor]
													[4] != -1);
							tickTimer = 0;
							phaseSpeed =
									(byte) 2;
							animFrame = (byte) 0x0D;
							anchorX =
									posX + (5 << 16);
							anchorY =
									posY - (13 << 16);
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
									entities [cursor][1] + 13 -
											(posY >> 16)) <= 10) {
						if (actionActive < 1 &&
								busyTimer < 1) {
							entities [cursor][2] = 0;
							entities [cursor][3] = 0;
							actionActive =
									(byte) 1;
							actionType = 0;
							hasTarget =
									(entities [
											cursor][4] != -1);
							tickTimer = 0;
							phaseSpeed = (byte) 2;
							animFrame = (byte) 0x0D;
							anchorX = posX - (18 << 16);
							anchorY = posY - (13 << 16);
							game.playSound(11,
									true,
									false);
						}

					}
					break;
				}
			}
		}

		hitCount = 0;
		targetIndex = 0;
		/* check surrounding platforms	         
		 detect down first	*/
		for (cursor = 0; cursor <
				platforms.length; cursor++) {
			// Only platforms whose bit for the current cell is set in the mask are tested. The
			// shift is on an int, so the distance is taken mod 32.
			if ((platforms [cursor][3] &
					(1 << currentCell)) != 0) {
				pageByte = checkCollision(platforms [
						cursor][0],
						platforms [cursor][1],
						platforms [
								cursor][2],
						13,
						false);

				// checkCollision gives -1 or 32 when there is no contact; any other result has 32 taken
				// off to get the hit code.
				if (pageByte != -1 && pageByte != 32) {
					pageByte -= 32;
					hitList [hitCount][1] = cursor;
					hitList [hitCount][0] = pageByte;

					// Resolution starts from the last side hit (codes 8 or 16), or from slot 0 if
					// there is none.
					if (pageByte == 8 || pageByte == 16)
						targetIndex = hitCount;

					hitCount++;
				}
			}
		}

		// Sliding ignores platforms entirely, so the resolution loop does not run.
		if (actionState == 3)
			hitCount = 0;

		cursor = ((hitCount == 0) ? -1 : targetIndex);

		while (cursor > -1) {
			hasHit = true;
			hitIndex = hitList [cursor][1];

			switch (hitList [cursor][0]) {
			case 1:
			case 2:
				//collision with player, work out how/where
				prevY = posY;
				posY = (platforms [hitIndex][1]) << 16;

				if (actionState == 2
						|| actionState == 3
						|| actionState == 10
						|| actionState == 4) {
					stateStep();
					nextPhase = -1;
				}

				moviePlaying = 1;

				break;
			case 4:
				prevY = posY;
				posY = (platforms [hitIndex][1] +
						13
						+ 10 + 1) << 16;
				velY = 0;
				break;
			case 10:
			case 18:
				skip = false;
				{
					current = hitIndex;

					int savedPrevY = prevY;
					int savedY = posY;

					prevY = posY;
					posY = (platforms [hitIndex][1]) << 16;

					for (entry = 0; entry < platforms.length; entry++) {
						// temp resolve collision, and check overlapping platforms
						if (entry != current && (platforms [
								entry][3] &
										(1 << currentCell)) != 0) {
							if (-1 != checkCollision(platforms [
									entry][0],
									platforms [entry][1],
									platforms [entry][2],
									13,
									false)) {
								neighbor = entry;
								skip = true;
							}
						}
					}

					// Landing on this platform would overlap another platform in the same cell.
					// The original position is restored and the player is pushed past the side of
					// that neighbour instead.
					if (skip) { // hit two platforms at once

						prevY = savedPrevY;
						posY = savedY;

						//move player around nearest platform
						if (
								hitList [cursor][0] ==
										18) {
							prevX = posX;
							posX = (platforms [neighbor][0]
									+
									platforms [
											neighbor][2]
									+
									5 + 1) << 16;
							velX = 0;
						} else {
							prevX = posX;
							posX = (platforms [
									neighbor][0]
									- 5) << 16;
							velX = 0;
						}

						// check collision after move
						if (-1 != checkCollision(platforms [
								hitIndex][0],
								platforms [hitIndex][1],
								platforms [
										hitIndex][2],
								13, false)) {
							prevY = posY;
							posY = (platforms [hitIndex][1]) << 16;

							if (actionState == 2
									|| actionState == 3
									|| actionState == 10
									|| actionState == 4) {
								stateStep();
								nextPhase = -1;
							}

							moviePlaying = 1;
						}
					} else {
						prevY = posY;
						posY = (platforms [hitIndex][1]) << 16;

						if (actionState == 2
								|| actionState == 3
								|| actionState == 10
								|| actionState == 4) {
							stateStep();
							nextPhase = -1;
						}

						moviePlaying = 1;
					}
				}
				break;
			case 12:
			case 20:
				skip = false;
				{int savedPrevY = prevY;
				int savedY = posY;
				current = hitIndex;

				prevY = posY;
				posY = (platforms [
						hitIndex][1] +
						13
						+ 10 + 1) << 16;

				// detect if player overlapped on a neighbour
				for (entry = 0; entry <
						platforms.length; entry++) {
					if (entry != current &&
							(platforms [entry][3] &
									(1 << currentCell)) != 0) {
						if (-1 != checkCollision(platforms [
								entry][0],
								platforms [entry][1],
								platforms [entry][2],
								13, false)) {
							neighbor = entry;
							skip = true;
						}
					}
				}

				if (skip) {
					prevY = savedPrevY;
					posY = savedY;

					//move player around nearest platform
					if (
							hitList [cursor][0] ==
									20) {
						prevX = posX;
						posX = (platforms [neighbor][0]
								+
								platforms [
										neighbor][2]
								+
								5 + 1) << 16;
						velX = 0;
					} else {
						prevX = posX;
						posX = (platforms [neighbor][0]
								- 5) << 16;
						velX = 0;
					}

					// check new overlap isn't an issue
					if (-1 != checkCollision(platforms [
							hitIndex][0],
							platforms [hitIndex][1],
							platforms [hitIndex][2],
							13, false)) {
						prevY = posY;
						posY = (platforms [
								hitIndex][1] +
								13
								+ 10 + 1) << 16;
						velY = 0;
					}
				} else {
					prevY = posY;
					posY = (platforms [
							hitIndex][1] +
							13
							+ 10 + 1) << 16;
					velY = 0;
				}}
				break;
			case 16:
				prevX = posX;
				posX = (platforms [hitIndex][0]
						+
						platforms [hitIndex][2]
						+
						5 + 1) << 16;
				velX = 0;
				break;
			case 8:
				prevX = posX;
				posX = (platforms [hitIndex][0]
						- 5) << 16;
				velX = 0;
				break;
			} /*Get next platform*/
			cursor++;

			// After one hit is resolved the player has moved, so the other recorded hits are
			// probed again in ring order from the next slot. The loop ends when it wraps back to
			// targetIndex; with a single hit, cursor 1 wraps to 0 and stops at once.
			while (hasHit) {
				if (cursor > hitCount - 1)
					cursor = 0;
				if (cursor != targetIndex) {
					hitList [cursor][0] = checkCollision(platforms [
							hitList [cursor][1]][0],
							platforms [hitList [
									cursor][1]][1],
							platforms [hitList [
									cursor][1]][2],
							13,
							false);

					if (hitList [cursor][0]
							!= -1 && hitList [
									cursor][0] != 32) {
						hitList [cursor][0] -= 32;
						hasHit = false;
					} else
						cursor++;
				} else {
					hasHit = false;
					cursor = -1;
				}
			}
		}

		return moviePlaying;
	}

    private int updateActors() {
        int result = 0;

        for (int idx = 0; idx < enemies.length; ++idx) {
            switch (enemies[idx][3]) {
                case 1: {
                    // checkCollision gives -1 for no contact, so after subtracting 32 a miss
                    // becomes -33 and falls to default. The other codes depend on the side
                    // touched: 1, 2, 10 and 18 put the player on top of the object, 4, 12 and 20
                    // against its underside, 8 against its left face and 16 against its right.
                    // Type 1 shifts the probe down by the whole-pixel part of [7], a 16.16 offset.
                    switch (checkCollision(enemies[idx][0], enemies[idx][1] + (enemies[idx][7] >> 16), enemies[idx][2], 13, false) - 32) {
                        case 1: case 2: case 10: case 18: {
                            // [7] is added unshifted, so posY keeps the sub-pixel part of the
                            // offset. For example, [1] of 40 and [7] of 98304 give 2719744, which
                            // is 41.5 px.
                            posY = (enemies[idx][1] << 16) + enemies[idx][7];
                            prevY = posY;
                            if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                stateStep();
                                nextPhase = -1;
                            }

                            result = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 shifts the probe sideways by [7]>>16, but the landing y uses no
                    // offset.
                    switch (checkCollision(enemies[idx][0] + (enemies[idx][7] >> 16), enemies[idx][1], enemies[idx][2], 13, false) - 32) {
                        case 1: case 2: case 10: case 18: {
                            posY = enemies[idx][1] << 16;
                            prevY = posY;
                            if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                stateStep();
                                nextPhase = -1;
                            }

                            result = 1;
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
                    if (actionState != 3 && (enemies[idx][8] & 1 << currentCell) != 0) {
                        switch (checkCollision(enemies[idx][0], enemies[idx][1], enemies[idx][2], enemies[idx][4], false) - 32) {
                            case 1: case 2: case 10: case 18: {
                                prevY = posY;
                                posY = enemies[idx][1] << 16;
                                if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                    stateStep();
                                    nextPhase = -1;
                                }

                                result = 1;
                                break;
                            }
                            case 4: case 12: case 20: {
                                hitTop = posX >> 16;
                                grabbedIndex = idx;
                                // Snaps down to the 13-pixel grid, so hitTop 40 gives grabX 39.
                                grabX = hitTop - hitTop % 13;
                                grabPower = 0;
                                prevY = posY;
                                // Shift binds looser than +, so the whole sum is shifted. The
                                // player is placed 11 pixels below the object's bottom edge, which
                                // is [1] plus the height in [4].
                                posY = enemies[idx][1] + enemies[idx][4] + 10 + 1 << 16;
                                velY = 0;
                                // 65535 is a sentinel larger than any real distance. The search
                                // only covers live entries (bit 1 of [6]) whose y in [9] equals
                                // this object's y.
                                int bestDist = 65535;
                                int spare = 0;
                                int bestSlot = -1;

                                for (int slot = 0; slot < enemies2.length; ++slot) {
                                    if ((enemies2[slot][6] & 1) != 0 && enemies2[slot][9] == enemies[idx][1]) {
                                        int dist = Math.abs(enemies2[slot][8] - hitTop);
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestSlot = slot;
                                        }
                                    }
                                }

                                // Only the nearest match within 13 px is destroyed, and type 3
                                // entries survive a hit from below. Setting bit 8 removes the
                                // entry from later checks in updateEnemies.
                                if (bestSlot >= 0 && bestDist < 13 && enemies2[bestSlot][2] != 3) {
                                    if (enemies2[bestSlot][2] == 5) {
                                        // Type 5 entries hold an index into blocks at [11].
                                        // Clearing that block's [2] turns off its contact damage
                                        // in updateEnemies.
                                        this.blocks[enemies2[bestSlot][11]][2] = 0;
                                    }

                                    this.game.playSound(0, true, false);
                                    spawnEffect(bestSlot);
                                    enemies2[bestSlot][6] |= 8;
                                    enemies2[bestSlot][14] = 8049;
                                }
                                break;
                            }
                            case 8: {
                                prevX = posX;
                                posX = enemies[idx][0] - 5 << 16;
                                velX = 0;
                                break;
                            }
                            case 16: {
                                prevX = posX;
                                posX = enemies[idx][0] + enemies[idx][2] + 5 + 1 << 16;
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
                    if (actionState != 3 && enemies[idx][6] == 0) {
                        switch (checkCollision(enemies[idx][0], enemies[idx][1], 13, 13, false) - 32) {
                            case 1: case 2: case 10: case 18: {
                                prevY = posY;
                                posY = enemies[idx][1] << 16;
                                if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                    stateStep();
                                    nextPhase = -1;
                                }

                                result = 1;
                                break;
                            }
                            case 4: case 12: case 20: {
                                prevY = posY;
                                posY = enemies[idx][1] + 13 + 10 + 1 << 16;
                                velY = 0;
                                break;
                            }
                            case 8: {
                                prevX = posX;
                                posX = enemies[idx][0] - 5 << 16;
                                // Only type 5 starts the action, and only when none is active and
                                // busyTimer has dropped below 1. Setting [6] to 1 then disables
                                // its collision here and in isBlocked. For type 6, or when the
                                // start is refused, the player just stops.
                                if (enemies[idx][3] == 5 && this.actionActive < 1 && this.busyTimer < 1) {
                                    this.actionActive = 1;
                                    this.actionType = 1;
                                    this.tickTimer = 0;
                                    this.phaseSpeed = 2;
                                    this.animFrame = 13;
                                    // Anchor offsets are 16.16: 327680 is 5 px right and 851968 is
                                    // 13 px up; 1179648 below is 18 px left.
                                    this.anchorX = posX + 327680;
                                    this.anchorY = posY - 851968;
                                    enemies[idx][6] = 1;
                                } else {
                                    velX = 0;
                                }
                                break;
                            }
                            case 16: {
                                prevX = posX;
                                posX = enemies[idx][0] + 13 + 5 + 1 << 16;
                                if (enemies[idx][3] == 5 && this.actionActive < 1 && this.busyTimer < 1) {
                                    this.actionActive = 1;
                                    this.actionType = 1;
                                    this.tickTimer = 0;
                                    this.phaseSpeed = 2;
                                    this.animFrame = 13;
                                    this.anchorX = posX - 1179648;
                                    this.anchorY = posY - 851968;
                                    enemies[idx][6] = 1;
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
                    if (actionState != 3 && (enemies[idx][8] & 1 << currentCell) != 0) {
                        switch (checkCollision(enemies[idx][0], enemies[idx][1], 13, 13, false) - 32) {
                            case 1: case 2: case 10: case 18: {
                                prevY = posY;
                                posY = enemies[idx][1] << 16;
                                if (actionState == 2 || actionState == 3 || actionState == 10 || actionState == 4) {
                                    stateStep();
                                    nextPhase = -1;
                                }

                                result = 1;
                                break;
                            }
                            case 4: case 12: case 20: {
                                hitTop = posX >> 16;
                                prevY = posY;
                                posY = enemies[idx][1] + 13 + 10 + 1 << 16;
                                velY = 0;
                                if (enemies[idx][7] == 0) {
                                    enemies[idx][7] = 1;

                                    // A type 7 object fires once, guarded by [7]. It releases
                                    // every type 6 object with the same group id in [4], setting
                                    // [7] to 4096 (frame 1, as drawn at >> 12) and [6] to 1 so they stop
                                    // colliding.
                                    for (int k = 0; k < enemies.length; ++k) {
                                        if (enemies[k][3] == 6 && enemies[k][4] == enemies[idx][4]) {
                                            enemies[k][7] = 4096;
                                            enemies[k][6] = 1;
                                        }
                                    }
                                }
                                break;
                            }
                            case 8: {
                                prevX = posX;
                                posX = enemies[idx][0] - 5 << 16;
                                velX = 0;
                                break;
                            }
                            case 16: {
                                prevX = posX;
                                posX = enemies[idx][0] + enemies[idx][2] + 5 + 1 << 16;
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

        return result;
    }
    

    private int updateTriggers() {
        int result = 0;

        for (int idx = 0; idx < this.doors.length; ++idx) {
            // The door box is tested one pixel lower than stored. Damage only applies once
            // blinkDelay has run out, and setting it to 3000 starts a new window without damage.
            if (this.checkCollision(this.doors[idx][0], this.doors[idx][1] + 1, this.doors[idx][2], this.doors[idx][3], false) != -1) {
                switch (this.doors[idx][4]) {
                    case 1: {
                        if (this.blinkDelay <= 0) {
                            this.hurt = true;
                            this.gameOver = true;
                            this.lives--;
                            this.blinkDelay = 3000;
                            this.cameraFollow = true;
                            enterIdleState();
                            game.playSound(3, true, false);
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void collectPickups() {
        int result = 0;

        int idx;
        for (idx = 0; idx < this.pickups.length; ++idx) {
            if ((this.pickups[idx][3] & 1) != 0 && this.checkCollision(this.pickups[idx][0] - 6, this.pickups[idx][1] - 6, 13, 12, true) != -1) {
                // -2 clears bit 0, so the pickup cannot be collected again.
                this.pickups[idx][3] &= -2;
                if (this.pickups[idx][2] == 6) {
                    // A type 6 pickup sets both the long delay and hasKey. Together they make
                    // touching an enemies2 entry destroy it in updateEnemies instead of hurting
                    // the player.
                    this.blinkDelay = 12000;
                    this.hasKey = true;
                } else if (this.pickups[idx][2] == 5) {
                    this.playerTime += 5;
                } else {
                    ++this.gemCount;
                    this.cameraFollow = true;
                }

                game.playSound(10, true, false);
            }
        }

        for (idx = 0; idx < coinItems.length; ++idx) {
            // A coin is taken only while its lock word at coinLocks[idx][0] is zero.
            if (coinItems[idx][3] == 1 && this.checkCollision(coinItems[idx][0] - 6, coinItems[idx][1] - 6, 13, 12, true) != -1 && coinLocks[idx][0] == 0L) {
                coinItems[idx][3] = 0;
                ++this.gemCount;
                this.cameraFollow = true;
                game.playSound(10, true, false);
            }
        }

        // Entries are only taken below 5 lives. Kind 1 refills to 5 using a 14x16 box; other kinds
        // add one life using an 8x10 box.
        if (this.lives < 5) {
            for (int e = 0; e < 3; ++e) {
                if (edgeTable[e][2] > 0) {
                    if (edgeTable[e][4] == 1) {
                        if (checkCollision(edgeTable[e][0], edgeTable[e][1], 14, 16, true) != -1) {
                            this.lives = 5;
                            edgeTable[e][2] = 0;
                            this.cameraFollow = true;
                            game.playSound(9, true, false);
                        }
                    } else if (checkCollision(edgeTable[e][0], edgeTable[e][1], 8, 10, true) != -1) {
                        ++this.lives;
                        edgeTable[e][2] = 0;
                        this.cameraFollow = true;
                        game.playSound(9, true, false);
                    }
                }
            }
        }
    }

    private void updateEnemies() {
        // Blocks carry 16.16 coordinates, unlike enemies2, which holds pixels in [8] and [9].
        // Block damage also needs bestIndex above 0.
        if (this.bestIndex > 0 && this.blinkDelay <= 0) {
            for (int k = 0; k < this.blocks.length; ++k) {
                if (this.blocks[k][2] == 1 && this.checkCollision((this.blocks[k][0] >> 16) - 6, (this.blocks[k][1] >> 16) - 12, 13, 12, true) != -1) {
                    this.blocks[k][2] = 0;
                    this.hurt = true;
                    this.gameOver = true;
                    this.lives--;
                    this.blinkDelay = 3000;
                    this.cameraFollow = true;
                    // moveDir records which side the player was on: 1 if to the right of the
                    // block, 2 otherwise.
                    if (this.posX >> 16 > this.blocks[k][0] >> 16) {
                        this.moveDir = 1;
                    } else {
                        this.moveDir = 2;
                    }

                    enterIdleState();
                    game.playSound(3, true, false);
                    // The fresh damage-free window covers the other blocks too.
                    break;
                }
            }
        }

        for (int k = 0; k < this.enemies2.length; ++k) {
            // Bit 1 of [6] marks an entry live, and bits 4 and 8 exclude it. Bit 8 is set below
            // when the entry is destroyed.
            if ((this.enemies2[k][6] & 1) != 0 && (this.enemies2[k][6] & 4) == 0 && (this.enemies2[k][6] & 8) == 0) {
                int hit = this.checkCollision(this.enemies2[k][8] - 6, this.enemies2[k][9] - 12, 13, 12, false);
                if (hit != -1) {
                    hit -= 32;
                    switch (hit) {
                        case 0: case 4: case 8: case 12: case 16: case 20: {
                            // && binds tighter than ||. An entry is destroyed either while
                            // blinkDelay runs with hasKey set, or when a type 3 is touched from
                            // below (4, 12, 20). [14] then gets a different value depending on
                            // whether blinkDelay was running.
                            if (this.blinkDelay > 0 && this.hasKey || (hit == 12 || hit == 20 || hit == 4) && this.enemies2[k][2] == 3) {
                                if (this.enemies2[k][2] == 5) {
                                    this.blocks[this.enemies2[k][11]][2] = 0;
                                }

                                this.game.playSound(0, true, false);
                                spawnEffect(k);
                                this.enemies2[k][6] |= 8;
                                if (this.blinkDelay <= 0) {
                                    this.enemies2[k][14] = 8049;
                                } else {
                                    this.enemies2[k][14] = 5366;
                                }

                                if (hit == 4) {
                                    // exitDoor is the effect position, offset from the entry's
                                    // point according to the side of contact.
                                    exitDoor[0] = this.enemies2[k][8] - 6 - 4;
                                    exitDoor[1] = this.enemies2[k][9] - 7 - 4;
                                } else if (hit == 8) {
                                    exitDoor[0] = this.enemies2[k][8] - 13 - 4;
                                    exitDoor[1] = this.enemies2[k][9] - 14 - 4;
                                } else if (hit == 16) {
                                    exitDoor[0] = this.enemies2[k][8] - 4;
                                    exitDoor[1] = this.enemies2[k][9] - 14 - 4;
                                } else {
                                    exitDoor[0] = this.enemies2[k][8] - 6 - 4;
                                    exitDoor[1] = this.enemies2[k][9] - 14 - 4;
                                }

                                exitDoor[2] = 0;
                            } else if (this.blinkDelay <= 0) {
                                if (this.enemies2[k][2] != 1) {
                                    this.hurt = true;
                                    this.gameOver = true;
                                    --this.lives;
                                    this.blinkDelay = 3000;
                                    this.cameraFollow = true;
                                    game.playSound(3, true, false);
                                } else {
                                    // A side touch on type 1 causes no damage, but the player is
                                    // still turned and reset to idle.
                                    game.playSound(4, false, false);
                                }

                                if (this.posX >> 16 > this.enemies2[k][8]) {
                                    this.moveDir = 1;
                                } else {
                                    this.moveDir = 2;
                                }

                                enterIdleState();
                            }
                            break;
                        }
                        case 1: case 2: case 10: case 18: {
                            if (this.blinkDelay <= 0) {
                                // Landing on types 1, 3 or 6 destroys them and bounces the player
                                // into actionState 10. Other types hurt.
                                if (this.enemies2[k][2] != 1 && this.enemies2[k][2] != 3 && this.enemies2[k][2] != 6) {
                                    this.hurt = true;
                                    this.gameOver = true;
                                    --this.lives;
                                    this.blinkDelay = 3000;
                                    this.cameraFollow = true;
                                    if (this.posX >> 16 > this.enemies2[k][8]) {
                                        this.moveDir = 1;
                                    } else {
                                        this.moveDir = 2;
                                    }

                                    enterIdleState();
                                    game.playSound(3, true, false);
                                } else {
                                    this.prevY = this.posY;
                                    this.velY = 6552;
                                    this.actionState = 10;
                                    this.nextPhase = -1;
                                    this.velX = 0;
                                    this.phaseSpeed = 4;
                                    this.animFrame = 1;
                                    this.tickTimer = 0;
                                    exitDoor[0] = this.enemies2[k][8] - 6 - 4;
                                    exitDoor[1] = this.enemies2[k][9] - 21 - 4;
                                    exitDoor[2] = 0;
                                    game.playSound(0, true, false);
                                    spawnEffect(k);
                                    this.enemies2[k][6] |= 8;
                                    this.enemies2[k][14] = 5366;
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
        this.needsRedraw = false;
        this.bobReversed = false;
        this.oldState = 0;

        for (int idx = 0; idx < this.doors.length; ++idx) {
            if ((this.doors[idx][4] & 8) != 0) {
                this.bobReversed = true;
            }

            // bobReversed stays true once a door with bit 8 is seen, so every later door in the
            // list qualifies whatever its own bits are. The first qualifying door that touches the
            // player wins.
            if (((this.doors[idx][4] & 4) != 0 || this.bobReversed || (this.doors[idx][4] & 16) != 0) && this.checkCollision(this.doors[idx][0], this.doors[idx][1], this.doors[idx][2], this.doors[idx][3], true) != -1) {
                this.needsRedraw = true;
                this.oldState = (byte) this.doors[idx][5];
                this.pageIndex = (byte) this.doors[idx][4];
                break;
            }
        }

    }

    private void updateFall2() {
        if (this.actionActive > 0) {
            if (this.actionState == 4 || this.actionState == 3 || this.actionState == 10 || this.actionState == 2) {
                this.tickTimer = 0;
                this.phaseSpeed = 1;
                this.animFrame = 0;
            }

            // busyTimer 1 blocks a new action in updateActors until it drops below 1. The anchor
            // offsets are 10 px left and 26 px up in 16.16.
            this.actionActive = 0;
            this.busyTimer = 1;
            this.fallDir = -1;
            this.fallDuration = 1341;
            this.anchorX = posX - 655360;
            this.anchorY = posY - 1703936;
            this.lastFacing = this.moveDir;
            game.playSound(13, true, false);
        } else if (this.actionState != 9 && this.actionState != 8) {
            this.findTrigger();
            // pageIndex holds the whole flag word, so only a door whose flags are exactly 16 is
            // excluded. A door with oldState 5 also needs allKeys.
            if (this.needsRedraw && this.pageIndex != 16 && (this.oldState != 5 || this.oldState == 5 && this.allKeys)) {
                this.tickTimer = 0;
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
        boolean found = false;
        // The probe point is shifted 6 px right and 6 px up before testing. Comparisons are
        // strict, so a point exactly on an edge is not blocked.
        x += 6;
        y -= 6;
        for (int k = 0; k < 3; k++) {
            // Only the first three entities are checked, and only while [2] is positive.
            if (entities[k][2] <= 0) continue;
            if (x > entities[k][0] && x < entities[k][0] + 13
                    && y > entities[k][1] && y < entities[k][1] + 13) {
                found = true;
                break;
            }
        }
        for (int k = 0; k < platforms.length; k++) {
            if ((platforms[k][3] & (1 << currentCell)) == 0) continue;
            if (x > platforms[k][0] && x < platforms[k][0] + platforms[k][2]
                    && y > platforms[k][1] && y < platforms[k][1] + 13) {
                found = true;
                break;
            }
        }
        for (int k = 0; k < enemies.length; k++) {
            if ((enemies[k][8] & (1 << currentCell)) == 0) continue;
            // Types 1, 2 and 4 never block here.
            if (enemies[k][3] >= 5) {
                // types 5 and above block only while their flag at index 6 is clear
                if (enemies[k][6] == 0 && x > enemies[k][0] && x < enemies[k][0] + enemies[k][2]
                        && y > enemies[k][1] && y < enemies[k][1] + 13) {
                    return true;
                }
            } else if (enemies[k][3] == 3) {
                // type 3 uses its own height from index 4
                if (x > enemies[k][0] && x < enemies[k][0] + enemies[k][2]
                        && y > enemies[k][1] && y < enemies[k][1] + enemies[k][4]) {
                    return true;
                }
            }
        }
        return found;
    }
}
