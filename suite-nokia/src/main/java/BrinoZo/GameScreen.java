package BrinoZo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
        extends FullCanvas
        implements Runnable {

    public static final int ACTION_NONE = 0;
    public static final int ACTION_CONFIRM = 1;
    public static final int ACTION_CLOSE = 2;
    public static final int ACTION_BONUS = 3;
    public Image[] images;
    long lastImageTime;
    int pendingState = -1;
    int pendingAction = -1;
    public static final int DELAY_IMAGE_MS = 250;
    public static final int DELAY_ROUND_MS = 250;
    public static final int DELAY_TEXT_MS = 300;
    boolean fillBackground;
    long lastRoundTime;
    int bobOffset2 = -1;
    public boolean tickPending = false;
    public int pendingDirect = -1;
    public int pendingFont = -1;
    public boolean hasSave = false;
    public boolean[] flags = new boolean[68];
    public int viewHeight;
    public int resourceIndex;
    public int viewWidth;
    public int bufferIndex;
    public byte outCode;
    public byte printCode;
    public byte readCode;
    public int repaintCount;
    public byte serviceCode;
    public byte clipCode;
    public int colorIndex;
    public int fontIndex;
    public byte skipCount;
    public int valueIndex;
    public int hitTop;
    public int attackCount;
    public int bandWidth;
    public int depthLevel;
    public int bonusPoints;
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
    public int fruitCount;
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
    public int finishedFlag;
    public int jitterCount;
    public int startCol;
    public int accumulator;
    public int maxDistance;
    public byte goalByte;
    public byte frameIndex;
    public byte exitSide;
    public int cameraX2;
    public int cameraY2;
    public int nodeCount;
    public int offsetValue;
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
    public byte particles0 = 0;
    private int[][] particles;
    private byte bounceBalance;
    public byte bossFlag = 0;
    private byte dropCount;
    public boolean bossDefeated;
    long seedValue = 0xDEADBEEF;
    public BrinoZoMidlet game = null;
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
    public int scrollX = 0;
    public int scrollY = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public int playerX = 0;
    public int playerY = 0;
    public int enemyX = 0;
    public int enemyY = 0;
    public int itemX = 0;
    public int itemY = 0;
    public int spawnX = 0;
    public int spawnY = 0;
    public int exitX = 0;
    public int exitY = 0;
    public int timeLeft = 0;
    public int scoreLeft = 0;
    public int livesLeft = 0;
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
    Font plainFont = null;
    byte menuType;
    byte menuIndex;
    byte menuCount;
    Image[] spriteImages;
    InputStream dataStream;
    byte[] dataBytes;
    byte[] saveBytes;
    public byte currentCell = 0;
    public byte[][] cellNeighbors;
    int levelCount = 0;

    public GameScreen(BrinoZoMidlet mainMidlet) {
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
        plainFont = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        blocks = null;
        valueIndex = 0;
    }

    /**
     * Sizes the per-level record arrays to the number of levels and starts on the intro page
     * (screenState 3, menuType 7).
     */
    public final void init() {
        lastFrameTime = System.currentTimeMillis();
        frameTime = System.currentTimeMillis();
        bestScores = new byte[BrinoZoMidlet.levelData.length];
        bestTimes = new int[BrinoZoMidlet.levelData.length];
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
        hasSave = game.loadGame();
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
                    game.loadResources();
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
                        drawMainMenu();
                        break;
                    case 6:
                        drawLevelIntro();
                        break;
                    case 3:
                        if (menuType == 5) {
                            drawHelpPage();
                        } else if (menuType == 6) {
                            drawCreditsPage();
                        } else if (menuType == 7) {
                            drawIntroPage();
                        } else {
                            drawTitlePage();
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
                        clearCommand();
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
                } else if (menuIndex < BrinoZoMidlet.storyPages.length - 1) {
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
                } else if (menuIndex < BrinoZoMidlet.endingPages.length - 1) {
                    menuIndex++;
                } else {
                    needsUpdate = true;
                    Thread.yield();
                    // Levels come in blocks of six per world, so this returns to the first level
                    // index of the current world: world 2 gives 6.
                    selectLevel((worldIndex - 1) * 6);
                    screenState = 7;
                }
            } else if (screenState == 8) {
                needsUpdate = true;
                Thread.yield();
                selectLevel((worldIndex - 1) * 6);
                screenState = 7;
            } else if (screenState == 3) {
                if (menuType != 5 && menuType != 6 && menuType != 7) {
                    // menuIndex -1 means nothing is highlighted yet. The first real key only
                    // highlights item 2 if a save exists, else item 0, without confirming.
                    if (menuIndex == -1) {
                        // 666 is the "no key" code from clearCommand. It never selects or confirms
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
        // command only holds a key while it is down; releasing any key clears it.
        clearCommand();
    }

    private void clearCommand() {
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
                    showOptions();
                    return;
                case 3:
                    if (BrinoZoMidlet.soundEnabled) {
                        BrinoZoMidlet.soundEnabled = false;
                        game.stopSound();
                    } else {
                        BrinoZoMidlet.soundEnabled = true;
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
                selectLevel(1);
            } else {
                selectLevel(menuIndex * 6);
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
                    if (BrinoZoMidlet.soundEnabled) {
                        BrinoZoMidlet.soundEnabled = false;
                        game.stopSound();
                    } else {
                        BrinoZoMidlet.soundEnabled = true;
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
        graphics.drawImage(spriteImages[53], 48, 0,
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
                graphics.drawImage(spriteImages[66], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (bobOffset < 3000) {
                if (blinkCounter % 2 == 0) {
                    graphics.drawImage(spriteImages[54], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);

                    drawSpriteFrame(spriteImages[58], 35, 12, 0, 26, 11);

                } else {
                    graphics.drawImage(spriteImages[66], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                graphics.drawImage(spriteImages[54], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
                if (bobOffset < 3700) {
                    drawSpriteFrame(spriteImages[58], 35, 12, 0, 26, 11);
                } else if (bobOffset < 3900) {
                    drawSpriteFrame(spriteImages[58], 35, 12, 1, 26, 11);
                } else if (bobOffset < 4100) {
                    drawSpriteFrame(spriteImages[58], 35, 12, 2, 26, 11);
                } else if (bobOffset < 4300) {
                    drawSpriteFrame(spriteImages[58], 35, 12, 1, 26, 11);
                } else if (bobOffset < 4500) {
                    drawSpriteFrame(spriteImages[58], 35, 12, 2, 26, 11);
                } else if (bobOffset < 4700) {
                    drawSpriteFrame(spriteImages[58], 35, 12, 3, 26, 11);
                } else if (bobOffset < 5500) {
                    if (blinkCounter % 4 < 2) {
                        drawSpriteFrame(spriteImages[58], 35, 12, 4, 26, 11);
                    } else {
                        drawSpriteFrame(spriteImages[58], 35, 12, 5, 26, 11);
                    }
                } else {
                    actionPending = false;
                }
            }
        } else {
            // The picture follows the page: pages 0-1 and 11 on use image 54, 2-4 use 62, 5-8 use
            // 64, and 9-10 use 63.
            if (menuIndex < 2) {
                graphics.drawImage(spriteImages[54], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex < 5) {
                graphics.drawImage(spriteImages[62], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex < 9) {
                graphics.drawImage(spriteImages[64], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex < 11) {
                graphics.drawImage(spriteImages[63], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawImage(spriteImages[54], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(0xFFFFFF);
            // Lines are bottom-aligned: line j of n goes at 65 - h*(n - j) - 2. With h = 12 and
            // three lines they land at y = 27, 39 and 51, the last ending 2 pixels above the edge.
            for (int j = 0; j < BrinoZoMidlet.storyPages[menuIndex].length; j++) {
                graphics.drawString(BrinoZoMidlet.storyPages[menuIndex][j], 48,
                        65 - graphics.getFont().getHeight()
                        * (BrinoZoMidlet.storyPages[menuIndex].length - j) - 2,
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
            graphics.drawImage(spriteImages[53], 48, 0,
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
                graphics.drawImage(spriteImages[64], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else if (bobOffset < 3000) {
                if (blinkCounter % 2 == 0) {
                    graphics.drawImage(spriteImages[64], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(spriteImages[57], 48, 0,
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                graphics.drawImage(spriteImages[57], 48, 0,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < BrinoZoMidlet.endingPages[menuIndex].length; i++) {
                    graphics.drawString(BrinoZoMidlet.endingPages[menuIndex][i], 48,
                            65 - graphics.getFont().getHeight()
                            * (BrinoZoMidlet.endingPages[menuIndex].length - i) - 2,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    private void drawHelpPage() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setFont(plainFont);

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
            drawSpriteFrame(spriteImages[0], 44, 58, 1, 9, 6);
        }
    }

}
