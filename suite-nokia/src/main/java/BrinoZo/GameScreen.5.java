package BrinoZo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    public static final int MODE_ABS = 0;
    public static final int MODE_APPEND = 1;
    public static final int MODE_CONCAT = 3;
    public Image[] rotatedImages;
    long arrowFlipTime;
    int arrowSignX = -1;
    int arrowSignY = -1;
    /**
     * Period shared by the pickup bob and the world-map arrow nudge.
     */
    public static final int BLINK_PERIOD = 250;
    public static final int HURRY_LIMIT = 300;
    boolean facingRight;
    long flickerNext;
    int bobOffset2 = -1;
    public boolean paused = false;
    public int hoverIndex = -1;
    public int lastHoverIndex = -1;
    public int markerX;
    public int markerY;
    public byte markerRect;
    public byte screenMode;
    public int transitionTime;
    public byte transitionFrames;
    public byte transitionBase;
    public int colorSlot;
    public int fontSlot;
    public byte hudAnimStep;
    public int spareCounter;
    public int bonusPoints;
    public int bestScore;
    public int score;
    public byte gemCount;
    public int blinkDelay;
    public boolean blinking;
    public boolean hurt;
    public boolean hasKey;
    public boolean gameOver;
    public boolean hudHidden;
    public byte actionActive;
    public byte actionType;
    public short[] dialogFrames;
    public byte codeByte;
    public int batchCount;
    public int delayCount;
    public int mapWidth;
    public int mapHeight;
    public byte goalByte;
    public byte frameIndex;
    public byte exitSide;
    public int cameraX2;
    public int cameraY2;
    public int[][] platforms;
    public int[][] mapObjects;
    public int[][] pickups;
    public int[][] bossData;
    public int[][] doors;
    public int[][] blocks;
    public int[][] arrows;
    public byte[] bestScores;
    public int[] bestTimes;
    public boolean bonusUnlocked = false;
    public int leftCut;
    public int cursorIndex;
    public byte bestIndex;
    /**
     * These tables are static, so they are shared by every GameScreen instance.
     */
    public static int[][] entities;
    public static int[] exitDoor;
    public static int[][] edgeTable;
    public static int[][] coinItems;
    public static long[][] coinLocks;
    private int grabbedIndex;
    private int grabX;
    private int grabPower;
    private boolean needsRedraw;
    private byte oldState;
    private byte pageIndex;
    public int levelIndex;
    private byte busyTimer;
    private int anchorX;
    private int anchorY;
    private byte fallDir;
    public byte activeCount = 0;
    private int[][] particles;
    public boolean bossDefeated;
    public BrinoZo_2 game = null;
    public boolean fromMainMenu = false;
    public byte worldIndex = 0;
    public byte levelIndex2 = 0;
    public int command;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int elapsedTicks = 0;
    public int blinkCounter = 0;
    public long frameTime = 0L;
    public int frameDelta = 0;
    public int bobOffset = 0;
    public int coinFlashTimer = 0;
    public boolean cameraFollow = true;
    public int hudSlide = 0;
    public int hudTimer = 0;
    public boolean redrawHud = true;
    public boolean hurryWarned = false;
    Font hurryFont = null;
    Image[] images;
    public byte currentCell = 0;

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
            if (hudAnimStep > 0) {
                advanceHud();
            }
            offX = 0;
            offY = 0;
            // parallax background
            if (mapWidth > 96) {
                offX = 0 - 0 * (cameraX2 * 100 / (mapWidth - 96)) / 100;
            }
            // The guard keeps the divisor mapHeight - 65 positive, so a map no taller than the
            // screen never divides by zero.
            if (mapHeight > 65) {
                // The background scrolls up to 63 pixels as the camera moves down the map.
                // Example: mapHeight 130 with cameraY2 65 gives 100 percent and an offset of -63.
                offY = 0 - 63 * (cameraY2 * 100 / (mapHeight - 65)) / 100;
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
            for (k = 0; k < mapObjects.length; k++) {
                switch (mapObjects[k][3]) {
                    case 3:
                        if (mapObjects[k][0] <= cameraX2 + 96
                                && mapObjects[k][0] + mapObjects[k][2] >= cameraX2
                                && mapObjects[k][1] <= cameraY2 + 65
                                && mapObjects[k][1] + mapObjects[k][4] >= cameraY2) {
                            if (grabbedIndex == k) {
                                // grabPower is 16.16 fixed point and grows by 531 per frameDelta.
                                // The lift is 10 pixels between 1.0 and 2.0 and 6 pixels
                                // otherwise. At 3.0 (196608) the grab ends, which takes about 370
                                // units of frameDelta in total. grabPower is not reset here.
                                grabPower += 531 * frameDelta;
                                dy = (grabPower >= 65536 && grabPower <= 131072) ? 10 : 6;
                                for (j = 0; j < mapObjects[k][4]; j += 13) {
                                    for (i = 0; i < mapObjects[k][2]; i += 13) {
                                        // Only the tile whose x equals grabX exactly is lifted
                                        // fully, and the tiles exactly 13 away are lifted by half.
                                        // So grabX must sit on the object's 13-pixel grid, or no
                                        // tile moves.
                                        dx = Math.abs(grabX - (mapObjects[k][0] + i));
                                        if (dx == 0) {
                                            drawTile(images[25], mapObjects[k][0] + i - cameraX2,
                                                    mapObjects[k][1] + j - cameraY2 - dy, 0, 13, 13);
                                        } else {
                                            if (dx == 13) {
                                                drawTile(images[25], mapObjects[k][0] + i - cameraX2,
                                                        mapObjects[k][1] + j - cameraY2 - (dy / 2), 0, 13, 13);
                                            } else {
                                                drawTile(images[25], mapObjects[k][0] + i - cameraX2,
                                                        mapObjects[k][1] + j - cameraY2, 0, 13, 13);
                                            }
                                        }
                                    }
                                }
                                if (grabPower >= 196608) {
                                    grabbedIndex = -1;
                                }
                            } else {
                                for (j = 0; j < mapObjects[k][4]; j += 13) {
                                    for (i = 0; i < mapObjects[k][2]; i += 13) {
                                        drawTile(images[25], mapObjects[k][0] + i - cameraX2,
                                                mapObjects[k][1] + j - cameraY2, 0, 13, 13);
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        if (mapObjects[k][0] <= cameraX2 + 96
                                && mapObjects[k][0] + 13 >= cameraX2
                                && mapObjects[k][1] <= cameraY2 + 65
                                && mapObjects[k][1] + 13 >= cameraY2
                                && mapObjects[k][6] == 0) {
                            drawTile(images[26], mapObjects[k][0] - cameraX2,
                                    mapObjects[k][1] - cameraY2, 0, 13, 13);
                        }
                        break;
                    case 6:
                        // Type 6 animates only once [7] has been set above zero, at 262 per
                        // frameDelta, and stops at 12288. Bits 12 and up select the frame. On the
                        // world map it jumps straight to the end.
                        if (mapObjects[k][7] > 0 && mapObjects[k][7] < 12288) {
                            if (levelIndex2 == 0) {
                                mapObjects[k][7] = 12288;
                            } else {
                                mapObjects[k][7] += 524 * frameDelta / 2;
                            }
                        }
                        if (mapObjects[k][0] <= cameraX2 + 96
                                && mapObjects[k][0] + 13 >= cameraX2
                                && mapObjects[k][1] <= cameraY2 + 65
                                && mapObjects[k][1] + 13 >= cameraY2) {
                            drawTile(images[33], mapObjects[k][0] - cameraX2,
                                    mapObjects[k][1] - cameraY2, mapObjects[k][7] >> 12,
                                    13, 13);
                        }
                        break;
                    case 7:
                        if (mapObjects[k][0] <= cameraX2 + 96
                                && mapObjects[k][0] + 13 >= cameraX2
                                && mapObjects[k][1] <= cameraY2 + 65
                                && mapObjects[k][1] + 13 >= cameraY2) {
                            drawTile(images[34], mapObjects[k][0] - cameraX2,
                                    mapObjects[k][1] - cameraY2, mapObjects[k][7], 13, 13);
                        }
                        break;
                }
            }
            for (k = 0; k < bossData.length; k++) {
                if ((bossData[k][6] & 1) == 0 || bossData[k][9] + 7 < cameraY2
                        || bossData[k][9] - 7 > cameraY2 + 65) {
                    continue;
                }
                if ((bossData[k][6] & 8) == 0) {
                    if (bossData[k][2] == 7) {
                        if (bossData[k][7] > -1) {
                            // For type 7, the timer in [7] picks the body frame, stored in 16.16
                            // form in [10]. 1-99 and 800-899 give frame 1, 100-199, 700-799 and
                            // 900-999 give frame 4, and everything else gives 0. With [7] below 0,
                            // a positive [14] gives frame 2.
                            if (bossData[k][7] < 100 && bossData[k][7] > 0) {
                                bossData[k][10] = 65536;
                            } else if (bossData[k][7] >= 100 && bossData[k][7] < 200) {
                                bossData[k][10] = 262144;
                            } else if ((bossData[k][7] >= 700 && bossData[k][7] < 800)
                                    || (bossData[k][7] >= 900 && bossData[k][7] < 1000)) {
                                bossData[k][10] = 262144;
                            } else if (bossData[k][7] >= 800 && bossData[k][7] < 900) {
                                bossData[k][10] = 65536;
                            } else {
                                bossData[k][10] = 0;
                            }
                        } else {
                            if (bossData[k][14] > 0) {
                                bossData[k][10] = 131072;
                            } else {
                                bossData[k][10] = 0;
                            }
                        }
                        if ((bossData[k][3] & 1) != 0) {
                            drawTile(images[51], bossData[k][8] - 6 - cameraX2, bossData[k][9] - 14
                                    - cameraY2, bossData[k][10] >> 16, 13, 14);
                            dx = 0;
                            dy = 0;
                            if (bossData[k][10] >> 16 == 2) {
                                dx = 2;
                                dy = 3;
                            }
                            if (bossData[k][14] <= 0) {
                                if (bossData[k][7] <= -1) {
                                    // This applies only when [14] is not positive and [7] is at
                                    // most -1. It adds 4 - [14]/2000 to the lift. Example: [14] =
                                    // -8000 gives 4 + 4, so the head is drawn 8 pixels higher.
                                    dy -= bossData[k][14] / 2000 - 4;
                                }
                            }
                            drawTile(images[52], bossData[k][8] - 6 - cameraX2, bossData[k][9] - 14
                                    - cameraY2 - 4 - dy, dx, 13, 13);
                        } else {
                            drawRoundTile(images[51], bossData[k][8] - 6 - cameraX2,
                                    bossData[k][9] - 14 - cameraY2,
                                    bossData[k][10] >> 16, 5, 13, 14);
                            dx = 0;
                            dy = 0;
                            if (bossData[k][10] >> 16 == 2) {
                                dx = 2;
                                dy = 3;
                            }
                            if (bossData[k][14] <= 0) {
                                if (bossData[k][7] <= -1) {
                                    dy -= bossData[k][14] / 2000 - 4;
                                }
                            }
                            drawRoundTile(images[52], bossData[k][8] - 6 - cameraX2, bossData[k][9]
                                    - 14 - cameraY2 - 4 - dy, dx, 5, 13, 13);
                        }
                    } else {
                        if ((bossData[k][3] & 1) != 0) {
                            drawTile(images[45 + bossData[k][2] - 1],
                                    bossData[k][8] - 6 - cameraX2, bossData[k][9] - 14 - cameraY2,
                                    pickFrame(bossData[k][10] >> 16), 13, 14);
                        } else {
                            drawRoundTile(images[45 + bossData[k][2] - 1],
                                    bossData[k][8] - 6 - cameraX2, bossData[k][9] - 14 - cameraY2,
                                    pickFrame(bossData[k][10] >> 16), 4, 13, 14);
                        }
                    }
                } else {
                    if ((bossData[k][3] & 1) != 0) {
                        drawTile(images[45 + bossData[k][2] - 1], bossData[k][8] - 6 - cameraX2,
                                bossData[k][9] - 14 - cameraY2, 3, 13, 14);
                        if (bossData[k][2] == 7) {
                            // In the defeated pose, the head is offset by [14]/1500 - 2
                            // horizontally and [14]/1500 - 6 vertically. The horizontal sign is
                            // reversed in the other branch. Example: [14] = 3000 gives x +0 and y
                            // -4.
                            drawTile(images[52],
                                    bossData[k][8] - 6 - cameraX2
                                            + ((bossData[k][14] / 1500) - 2),
                                    bossData[k][9] - 14 - cameraY2
                                            + ((bossData[k][14] / 1500) - 6), 4, 13, 13);
                        }
                    } else {
                        drawRoundTile(images[45 + bossData[k][2] - 1],
                                bossData[k][8] - 6 - cameraX2, bossData[k][9] - 14 - cameraY2, 3,
                                (bossData[k][2] == 7) ? 5 : 4, 13, 14);
                        if (bossData[k][2] == 7) {
                            drawRoundTile(
                                    images[52],
                                    bossData[k][8] - 6 - cameraX2
                                            - ((bossData[k][14] / 1500) - 2),
                                    bossData[k][9] - 14 - cameraY2
                                            + ((bossData[k][14] / 1500) - 6), 4, 5, 13, 13);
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
                        // 5 is drawn only after bonusUnlocked.
                        levelIndex = (worldIndex - 1) * 6 + doors[k][5];
                        if (doors[k][5] != 5 || bonusUnlocked && doors[k][5] == 5) {
                            // The door image changes once the best score reaches the fruit count
                            // required in gameData[levelIndex][5].
                            if (bestScores[levelIndex] < BrinoZo_2.gameData[levelIndex][5]) {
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
            for (k = 0; k < mapObjects.length; k++) {
                switch (mapObjects[k][3]) {
                    case 1:
                        for (i = 0; i < mapObjects[k][2]; i += 13) {
                            graphics.drawImage(images[32], mapObjects[k][0] + i - cameraX2, mapObjects[k][1]
                                    + (mapObjects[k][7] >> 16) - cameraY2, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        for (i = 0; i < mapObjects[k][2]; i += 13) {
                            graphics.drawImage(images[32], mapObjects[k][0] + (mapObjects[k][7] >> 16) + i
                                    - cameraX2, mapObjects[k][1] - cameraY2, Graphics.TOP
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
                showHover(oldState);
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
                                if (bonusUnlocked) {
                                    if (bestScores[levelIndex] > 0) {
                                        drawMessageBox("Bonus Level", "completed!");
                                    } else {
                                        drawMessageBox("Enter the", "Bonus Level!");
                                    }
                                }
                            } else {
                                if (bestScores[levelIndex] < BrinoZo_2.gameData[levelIndex][5]) {
                                    drawMessageBox("Gather "
                                            .concat(String.valueOf(String
                                                    .valueOf(BrinoZo_2.gameData[levelIndex][5]))), "fruits inside.");
                                } else if (bestScores[levelIndex] == 20 && bossDefeated) {
                                    // A bestTimes value of -1 means no record, so the target time
                                    // from gameData[levelIndex][6] is shown instead.
                                    if (bestTimes[levelIndex] == -1) {
                                        drawMessageBox("Time Attack", String.valueOf(String
                                                .valueOf(new StringBuffer("Time: ")
                                                        .append(
                                                                BrinoZo_2.gameData[levelIndex][6] / 60)
                                                        .append(":")
                                                        .append(
                                                                (BrinoZo_2.gameData[levelIndex][6] - ((BrinoZo_2.gameData[levelIndex][6] / 60) * 60)) / 10)
                                                        .append(
                                                                (BrinoZo_2.gameData[levelIndex][6] - ((BrinoZo_2.gameData[levelIndex][6] / 60) * 60))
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
                                        if (fromMainMenu) {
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
            if (screenMode == 9 || screenMode == 8) {
                // transitionTime >> 16 steps 0..3 draw player frames 9..12, and steps 4..10 draw
                // frames 0..6 of the 32x32 sheet. Later steps draw nothing.
                switch (transitionTime >> 16) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (markerRect == 1) {
                            drawTile(images[44], (markerX >> 16) - 8 - cameraX2,
                                    (markerY >> 16) - 17 - cameraY2, 9 + (transitionTime >> 16),
                                    16, 17);
                        } else {
                            drawRoundTile(images[44], (markerX >> 16) - 8 - cameraX2,
                                    (markerY >> 16) - 17 - cameraY2, 9 + (transitionTime >> 16), 15,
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
                        if (markerRect == 1) {
                            drawTile(images[67], (markerX >> 16) - 16 - cameraX2,
                                    (markerY >> 16) - 8 - 16 - cameraY2, -4 + (transitionTime >> 16),
                                    32, 32);
                        } else {
                            drawRoundTile(images[67], (markerX >> 16) - 16 - cameraX2,
                                    (markerY >> 16) - 8 - 16 - cameraY2, -4 + (transitionTime >> 16),
                                    7, 32, 32);
                        }
                        break;
                }
            } else {
                // While blinkDelay runs, the player is hidden on alternate frames unless hurt,
                // which keeps it visible.
                if (blinkDelay > 0) {
                    if (hurt) {
                        blinking = true;
                    } else {
                        blinking = !blinking;
                    }
                } else {
                    blinking = true;
                }
                if (hasKey) {
                    if (markerRect == 1) {
                        drawTile(images[7], (markerX >> 16) - 8 - cameraX2 - 5, (markerY >> 16)
                                - 17 - cameraY2 - 5, 0, 31, 31);
                    } else {
                        drawRoundTile(images[7], (markerX >> 16) - 8 - cameraX2 - 5, (markerY >> 16)
                                - 17 - cameraY2 - 5, 0, 1, 31, 31);
                    }
                    hasKey = false;
                    // The effect at codeByte starts only if none is already running. Its anchor is
                    // 3 pixels to the side, depending on markerRect, and 6 pixels above the
                    // sprite's top.
                    if (codeByte == 0) {
                        if (markerRect == 1) {
                            batchCount = (markerX >> 16) - 8 - 3;
                        } else {
                            batchCount = (markerX >> 16) - 8 + 3;
                        }
                        delayCount = (markerY >> 16) - 17 - 6;
                        codeByte = 1;
                    }
                } else if (blinking) {
                    if (markerRect == 1) {
                        drawTile(images[44], (markerX >> 16) - 8 - cameraX2, (markerY >> 16) - 17
                                - cameraY2, (transitionTime >> 16) % transitionFrames + transitionBase,
                                16, 17);
                    } else {
                        drawRoundTile(images[44], (markerX >> 16) - 8 - cameraX2,
                                (markerY >> 16) - 17 - cameraY2, (transitionTime >> 16)
                                        % transitionFrames + transitionBase, 15, 16, 17);
                    }
                    // gameOver is consumed the next time the player is drawn and becomes hasKey.
                    // On the following frame, the 31x31 frame is drawn instead of the player.
                    if (gameOver) {
                        gameOver = false;
                        hasKey = true;
                    }
                }
                if (busyTimer > 0 || actionActive > 0) {
                    if (actionType == 0) {
                        if (facingRight) {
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
                // bonusPoints is split into three digits: hundreds (capped at 10), tens and units.
                // Example: 257 draws 2, 5, 7.
                bestScore = bonusPoints % 10;
                score = bonusPoints / 100;
                if (score > 10) {
                    score = 10;
                }
                // At 30 or below, and unless hudHidden, the digits switch to the second image set
                // for half of every 500-unit period, and "HURRY UP!" is shown.
                if (hudHidden || bonusPoints > 30 || frameTime % 500 < 250) {
                    drawTile(images[2], 10, 57, score, 7, 8);
                    drawTile(images[2], 17, 57, (bonusPoints - (score * 100)
                            - bestScore) / 10, 7, 8);
                    drawTile(images[2], 24, 57, bestScore, 7, 8);
                    hurryWarned = false;
                } else {
                    drawTile(images[3], 10, 57, score, 7, 8);
                    drawTile(images[3], 17, 57, (bonusPoints - (score * 100)
                            - bestScore) / 10, 7, 8);
                    drawTile(images[3], 24, 57, bestScore, 7, 8);
                    graphics.setFont(hurryFont);
                    graphics.setColor(0xFFE532);
                    graphics.drawString("HURRY UP!", 50, 18,
                            Graphics.TOP | Graphics.HCENTER);
                    // hurryWarned is cleared on every normal half-period above, so sound 12 plays
                    // again on each flash. It stays silent while screenMode is 8 or 9.
                    if (!hurryWarned && screenMode != 9 && screenMode != 8) {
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
                    if (gemCount >= goalByte && worldIndex != 1) {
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
                // The bar is clipped to 1 + 5 pixels per hudAnimStep.
                graphics.setClip(0, 0 - hudSlide, 1 + hudAnimStep * 5, 9);
                graphics.drawImage(images[18], 0, 0 - hudSlide, Graphics.TOP | Graphics.LEFT);
                // The clip must be put back to the full 96x65 screen, or later drawing would be
                // cut to the bar.
                graphics.setClip(0, 0, 96, 65);
            }
        } catch (Exception e) {
            game.destroyApp(true);
        }
    }
}
