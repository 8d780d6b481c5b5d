package BrinoZo;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads one level at a time from /myfile.bin and steps its play state each frame;
 * exceptions during loading or a frame end the app through game.destroyApp.
 */
public class GameScreen extends FullCanvas implements Runnable {

    public final static int closeState = 2;
    public boolean[] flags = new boolean[68];
    public int camX, camY;          // position in 16.16 fixed point
    public int shakeX, shakeY;
    public byte moveDir;
    public byte mode, modeArg, modeStep, idleLimit;
    public int modeTimer;
    public int scrollX, scrollY;    // copy of camX/camY (16.16 fixed point)
    public byte actState;
    public int attackCount;
    public int bandWidth, depthLevel;
    public int bonusPoints, bestScore, score;
    public byte gemCount;
    public int blinkDelay;
    public boolean gameOver;
    public boolean hasKey;
    public boolean hudHidden;
    public int comboCount;
    public byte actionActive;
    public short[] tileIds;
    private int grabbedIndex;
    private byte busyTimer;
    private byte fallDir;
    private int[][] particles;
    private byte dropByte;
    public int finishedFlag, jitterCount; // level size
    public int startCol,accumulator;             // start position
    public int maxDistance;
    public byte goalByte;
    public byte frameIndex;
    public byte exitSide;
    long introUntil;
    public int cameraX2, cameraY2;
    public int nodeCount, offsetValue;
    /**
     * Entity tables keep coordinates already scaled by 13/20 when they are loaded, so stored
     * values are screen-scale.
     */
    public int[][] platforms, enemies, pickups, enemies2, doors, blocks, arrows;
    public byte[] bestScores;
    public int[] bestTimes;
    int pendingSlot = -1;
    int pendingExit = -1;
    long readyAt;
    public boolean allKeys = false;
    public Image[] images;
    public byte bestIndex;
    public boolean bossDefeated;
    public BrinoZo_2 game = null;
    public byte worldIndex = 0;
    public byte levelIndex2 = 0;
    int bobOffset2 = -1;
    public int animStep = 0;
    public int animCount = 0;
    public int elapsedTicks = 0;
    public int lastTicks = 0;
    public boolean paused = false;
    public boolean ended = false;
    public long frameTime = 0;
    public int bobOffset = 0;
    public int coinFlashTimer = 0;
    public static int[][] entities;
    public static int[] exitDoor;
    public static int[][] edgeTable;
    public static int[][] coinItems;
    public static long[][] coinLocks;
    public boolean cameraFollow = true;
    public boolean needsUpdate = true;
    InputStream dataStream;
    byte[] dataBytes;
    byte[] saveBytes;
    public byte currentCell = 0;
    public byte[][] cellNeighbors;
    /**
     * Rebuilds all per-level state for absolute level number "level"; worldIndex must already be
     * set, since the in-world index comes from it.
     */
    private void loadLevel(int level) {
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
        maxDistance  = BrinoZo_2.enemyData[animStep][2];
        goalByte    = (byte) BrinoZo_2.enemyData[animStep][5];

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
            dataStream = getClass().getResourceAsStream("/myfile.bin");
            while (!found && dataStream.read(dataBytes) != -1) {
                if (dataBytes[0] != worldIndex || dataBytes[1] != levelIndex2) {
                    // Skips a non-matching level. Record sizes are 3, 6, 3, 6 and 6 bytes, e.g. 2
                    // platforms and 1 enemy skip 2*3 + 1*6 = 12 bytes plus the rest. Counts are
                    // signed bytes, so each section holds at most 127 records.
                    dataStream.skip(dataBytes[2] * 3 + dataBytes[3] * 6
                            + dataBytes[4] * 3 + dataBytes[5] * 6 + dataBytes[6] * 6);
                    continue;
                }
                found = true;

                /* platforms */
                platforms = new int[dataBytes[2]][4];
                for (int idx = 0; idx < dataBytes[2]; idx++) {
                    dataStream.read(saveBytes, 0, 3);
                    // Coordinates are stored in tens, then scaled, e.g. byte 20 gives 20*10*13/20
                    // = 130.
                    platforms[idx][0] = saveBytes[0] * 10 * 13 / 20;
                    platforms[idx][1] = saveBytes[1] * 10 * 13 / 20;
                    platforms[idx][2] = saveBytes[2] * 10 * 13 / 20;
                }

                /* enemies */
                enemies = new int[dataBytes[3]][9];
                for (int idx = 0; idx < dataBytes[3]; idx++) {
                    dataStream.read(saveBytes, 0, 6);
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
                    dataStream.read(saveBytes, 0, 3);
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
                    dataStream.read(saveBytes, 0, 6);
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
                        case 7: flags[51] = true; flags[52] = true; break;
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
                    dataStream.read(saveBytes, 0, 6);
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
            camX = (doors[doorIdx][0] + 5) << 16;
            camY = (doors[doorIdx][1] + 26) << 16;
            setCamera(doors[doorIdx][0] + 5, doors[doorIdx][1] + 26);
            cameraFollow = false;
        } else {
            camX = startCol << 16;
            camY = accumulator << 16;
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
                arrows[row][2] = images[0].getWidth();
                arrows[row][3] = images[0].getHeight();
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
        nodeCount = col - 48;
        offsetValue = row - 45;
        if (nodeCount < 0) nodeCount = 0;
        if (offsetValue < 0) offsetValue = 0;
        if (nodeCount > finishedFlag - 96) nodeCount = finishedFlag - 96;
        if (offsetValue > jitterCount - 65) offsetValue = jitterCount - 65;
        cameraX2 = nodeCount;
        cameraY2 = offsetValue;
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
        // 0. Otherwise it counts down from maxDistance.
        if (hudHidden) { maxDistance = BrinoZo_2.enemyData[animStep][6]; bonusPoints = 0; }
        else bonusPoints = maxDistance;

        scrollX = camX;
        scrollY = camY;
        actState = 5;
        shakeX = 0; shakeY = 0;
        moveDir    = 1;
        mode       = 0;
        modeArg    = -1;
        modeTimer  = 0;
        modeStep   = 1;
        idleLimit  = 5;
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
        // 786432 is 12 << 16, i.e. 12.0 in 16.16. The final mode is 8, which runFrame treats as a
        // phase without timer or triggers.
        modeTimer   = 786432;
        mode        = 8;
        modeArg     = -1;
        elapsedTicks   = 3000;
        coinFlashTimer = 0;
        bobOffset      = 0;
    }

    private void runFrame() {
        try {
            updatePhysics();
            updateSprites();
            if (actState > 0) {
                updatePlayer();
                if (mode != 8 && mode != 9) {
                    // The timer runs only outside world 1 and outside each world's level 0. It
                    // counts in whole seconds since lastTicks.
                    if (levelIndex2 != 0 && worldIndex != 1) {
                        if (hudHidden) {
                            // The count-up stops once it reaches 999, though the last step can
                            // overshoot.
                            if (bonusPoints < 999)
                                bonusPoints += BrinoZo_2.currentSeconds() - lastTicks;
                        } else {
                            bonusPoints -= BrinoZo_2.currentSeconds() - lastTicks;
                            if (bonusPoints <= 0) {
                                enterIdleState();
                                actState = 0;
                                cameraFollow = true;
                            }
                        }
                    }
                    // Bitwise | rather than || makes all three updates run every frame, even when
                    // an earlier one returns nonzero.
                    if ((processTriggers() | updateActors() | updateTriggers()) == 0
                            && (mode == 0 || mode == 1))
                        updateIdle();
                    collectPickups();
                    updateEnemies();
                    updateFall();
                }
                // Updated on every active frame, including modes 8 and 9, so time spent in those
                // modes is never charged to the timer.
                lastTicks = BrinoZo_2.currentSeconds();
            } else {
                updateInactive();
            }
        } catch (Exception ex) {
            game.destroyApp(true);
        }

        // Drawing is skipped while paused or while an update is pending.
        if (!paused && !needsUpdate)
            finishFrame();
    }

    /**
     * Maps value%4 of 0, 1, 2, 3 to 0, 1, 2, 1, e.g. 7 gives 1. Java's % keeps the sign, so -3
     * stays -3.
     */
    private int wrapDrop(int value) {
        dropByte = (byte)(value % 4);
        if (dropByte == 3) dropByte = 1;
        return dropByte;
    }
}
