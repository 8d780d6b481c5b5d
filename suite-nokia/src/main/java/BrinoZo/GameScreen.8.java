package BrinoZo;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    public static final int zero = 0;
    public Image[] images;
    public static final int limit = 300;
    boolean dirty;
    public boolean[] flags = new boolean[68];
    public int posX;
    public int posY;
    public int velocity;
    public int animTimer;
    public byte direction;
    public byte state;
    public byte stateTimer;
    public int counter;
    public byte phase;
    public byte subState;
    public int prevX;
    public int prevY;
    public byte lives;
    public int hitTop;
    public int attackCount;
    public int bonusPoints;
    public byte gemCount;
    public int blinkDelay;
    public boolean gameOver;
    public boolean hasKey;
    public boolean hurt;
    public boolean blinking;
    public byte actionActive;
    public byte actionType;
    public short[] tileIds;
    public int[][] platforms;
    public int[][] enemies;
    public int[][] pickups;
    public int[][] enemies2;
    public int[][] doors;
    public int[][] blocks;
    public boolean allKeys = false;
    public byte bestIndex;
    public static int[][] entities;
    public static int[] spawnPos;
    public static int[][] edgeTable;
    public static int[][] coinItems;
    public static long[][] coinLocks;
    private int grabbedIndex;
    private int grabX;
    private int grabPower;
    private boolean needsRedraw;
    private byte oldState;
    private byte pageIndex;
    private boolean actionPending;
    private byte busyTimer;
    private int anchorX;
    private int anchorY;
    private int fallDuration;
    private byte lastFacing;
    private byte fallDir;
    public BrinoZo_2 game = null;
    public boolean cameraFollow = true;
    public byte currentCell = 0;
    
    private int updateActors() {
        int result = 0;

        for (int idx = 0; idx < enemies.length; ++idx) {
            switch (enemies[idx][3]) {
                case 1 -> {
                    // checkCollision gives -1 for no contact, so after subtracting 32 a miss
                    // becomes -33 and falls to default. The other codes depend on the side
                    // touched: 1, 2, 10 and 18 put the player on top of the object, 4, 12 and 20
                    // against its underside, 8 against its left face and 16 against its right.
                    // Type 1 shifts the probe down by the whole-pixel part of [7], a 16.16 offset.
                    switch (checkCollision(enemies[idx][0], enemies[idx][1] + (enemies[idx][7] >> 16), enemies[idx][2], 13, false) - 32) {
                        case 1, 2, 10, 18 -> {
                            // [7] is added unshifted, so posY keeps the sub-pixel part of the
                            // offset. For example, [1] of 40 and [7] of 98304 give 2719744, which
                            // is 41.5 px.
                            posY = (enemies[idx][1] << 16) + enemies[idx][7];
                            prevY = posY;
                            if (state == 2 || state == 3 || state == 10 || state == 4) {
                                land();
                                stateTimer = -1;
                            }

                            result = 1;
                        }
                        default -> {
                        }
                    }
                }
                case 2 -> {
                    // Type 2 shifts the probe sideways by [7]>>16, but the landing y uses no
                    // offset.
                    switch (checkCollision(enemies[idx][0] + (enemies[idx][7] >> 16), enemies[idx][1], enemies[idx][2], 13, false) - 32) {
                        case 1, 2, 10, 18 -> {
                            posY = enemies[idx][1] << 16;
                            prevY = posY;
                            if (state == 2 || state == 3 || state == 10 || state == 4) {
                                land();
                                stateTimer = -1;
                            }

                            result = 1;
                        }
                        default -> {
                        }
                    }
                }
                case 3 -> {
                    // << binds tighter than &, so this tests bit currentCell of the mask in [8].
                    // Objects not enabled for the current cell are ignored, as is everything while
                    // state is 3.
                    if (state != 3 && (enemies[idx][8] & 1 << currentCell) != 0) {
                        switch (checkCollision(enemies[idx][0], enemies[idx][1], enemies[idx][2], enemies[idx][4], false) - 32) {
                            case 1, 2, 10, 18 -> {
                                prevY = posY;
                                posY = enemies[idx][1] << 16;
                                if (state == 2 || state == 3 || state == 10 || state == 4) {
                                    land();
                                    stateTimer = -1;
                                }

                                result = 1;
                            }
                            case 4, 12, 20 -> {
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
                                animTimer = 0;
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
                            }
                            case 8 -> {
                                prevX = posX;
                                posX = enemies[idx][0] - 5 << 16;
                                velocity = 0;
                            }
                            case 16 -> {
                                prevX = posX;
                                posX = enemies[idx][0] + enemies[idx][2] + 5 + 1 << 16;
                                velocity = 0;
                            }
                            default -> {
                            }
                        }
                    }
                }
                case 5, 6 -> {
                    if (state != 3 && enemies[idx][6] == 0) {
                        switch (checkCollision(enemies[idx][0], enemies[idx][1], 13, 13, false) - 32) {
                            case 1, 2, 10, 18 -> {
                                prevY = posY;
                                posY = enemies[idx][1] << 16;
                                if (state == 2 || state == 3 || state == 10 || state == 4) {
                                    land();
                                    stateTimer = -1;
                                }

                                result = 1;
                            }
                            case 4, 12, 20 -> {
                                prevY = posY;
                                posY = enemies[idx][1] + 13 + 10 + 1 << 16;
                                animTimer = 0;
                            }
                            case 8 -> {
                                prevX = posX;
                                posX = enemies[idx][0] - 5 << 16;
                                // Only type 5 starts the action, and only when none is active and
                                // busyTimer has dropped below 1. Setting [6] to 1 then disables
                                // its collision here and in isBlocked. For type 6, or when the
                                // start is refused, the player just stops.
                                if (enemies[idx][3] == 5 && this.actionActive < 1 && this.busyTimer < 1) {
                                    this.actionActive = 1;
                                    this.actionType = 1;
                                    this.counter = 0;
                                    this.phase = 2;
                                    this.subState = 13;
                                    // Anchor offsets are 16.16: 327680 is 5 px right and 851968 is
                                    // 13 px up; 1179648 below is 18 px left.
                                    this.anchorX = posX + 327680;
                                    this.anchorY = posY - 851968;
                                    enemies[idx][6] = 1;
                                } else {
                                    velocity = 0;
                                }
                            }
                            case 16 -> {
                                prevX = posX;
                                posX = enemies[idx][0] + 13 + 5 + 1 << 16;
                                if (enemies[idx][3] == 5 && this.actionActive < 1 && this.busyTimer < 1) {
                                    this.actionActive = 1;
                                    this.actionType = 1;
                                    this.counter = 0;
                                    this.phase = 2;
                                    this.subState = 13;
                                    this.anchorX = posX - 1179648;
                                    this.anchorY = posY - 851968;
                                    enemies[idx][6] = 1;
                                } else {
                                    velocity = 0;
                                }
                            }
                            default -> {
                            }
                        }
                    }
                }
                case 7 -> {
                    if (state != 3 && (enemies[idx][8] & 1 << currentCell) != 0) {
                        switch (checkCollision(enemies[idx][0], enemies[idx][1], 13, 13, false) - 32) {
                            case 1, 2, 10, 18 -> {
                                prevY = posY;
                                posY = enemies[idx][1] << 16;
                                if (state == 2 || state == 3 || state == 10 || state == 4) {
                                    land();
                                    stateTimer = -1;
                                }

                                result = 1;
                            }
                            case 4, 12, 20 -> {
                                hitTop = posX >> 16;
                                prevY = posY;
                                posY = enemies[idx][1] + 13 + 10 + 1 << 16;
                                animTimer = 0;
                                if (enemies[idx][7] == 0) {
                                    enemies[idx][7] = 1;

                                    // A type 7 object fires once, guarded by [7]. It releases
                                    // every type 6 object with the same group id in [4], setting
                                    // [7] to 65536 (1.0 in 16.16) and [6] to 1 so they stop
                                    // colliding.
                                    for (int k = 0; k < enemies.length; ++k) {
                                        if (enemies[k][3] == 6 && enemies[k][4] == enemies[idx][4]) {
                                            enemies[k][7] = 65536;
                                            enemies[k][6] = 1;
                                        }
                                    }
                                }
                            }
                            case 8 -> {
                                prevX = posX;
                                posX = enemies[idx][0] - 5 << 16;
                                velocity = 0;
                            }
                            case 16 -> {
                                prevX = posX;
                                posX = enemies[idx][0] + enemies[idx][2] + 5 + 1 << 16;
                                velocity = 0;
                            }
                            default -> {
                            }
                        }
                    }
                }
                case 4 -> {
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
                    case 1 -> {
                        if (this.blinkDelay <= 0) {
                            this.hurt = true;
                            this.blinking = true;
                            this.lives--;
                            this.blinkDelay = 3000;
                            this.cameraFollow = true;
                            enterIdleState();
                            game.playSound(3, true, false);
                        }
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
                    this.bonusPoints += 5;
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
                    this.blinking = true;
                    this.lives--;
                    this.blinkDelay = 3000;
                    this.cameraFollow = true;
                    // direction records which side the player was on: 1 if to the right of the
                    // block, 2 otherwise.
                    if (this.posX >> 16 > this.blocks[k][0] >> 16) {
                        this.direction = 1;
                    } else {
                        this.direction = 2;
                    }

                    enterIdleState();
                    game.playSound(3, true, false);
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
                        case 0, 4, 8, 12, 16, 20 -> {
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
                                    // spawnPos is the effect position, offset from the entry's
                                    // point according to the side of contact.
                                    spawnPos[0] = this.enemies2[k][8] - 6 - 4;
                                    spawnPos[1] = this.enemies2[k][9] - 7 - 4;
                                } else if (hit == 8) {
                                    spawnPos[0] = this.enemies2[k][8] - 13 - 4;
                                    spawnPos[1] = this.enemies2[k][9] - 14 - 4;
                                } else if (hit == 16) {
                                    spawnPos[0] = this.enemies2[k][8] - 4;
                                    spawnPos[1] = this.enemies2[k][9] - 14 - 4;
                                } else {
                                    spawnPos[0] = this.enemies2[k][8] - 6 - 4;
                                    spawnPos[1] = this.enemies2[k][9] - 14 - 4;
                                }

                                spawnPos[2] = 0;
                            } else if (this.blinkDelay <= 0) {
                                if (this.enemies2[k][2] != 1) {
                                    this.hurt = true;
                                    this.blinking = true;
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
                                    this.direction = 1;
                                } else {
                                    this.direction = 2;
                                }

                                enterIdleState();
                            }
                        }
                        case 1, 2, 10, 18 -> {
                            if (this.blinkDelay <= 0) {
                                // Landing on types 1, 3 or 6 destroys them and bounces the player
                                // into state 10. Other types hurt.
                                if (this.enemies2[k][2] != 1 && this.enemies2[k][2] != 3 && this.enemies2[k][2] != 6) {
                                    this.hurt = true;
                                    this.blinking = true;
                                    --this.lives;
                                    this.blinkDelay = 3000;
                                    this.cameraFollow = true;
                                    if (this.posX >> 16 > this.enemies2[k][8]) {
                                        this.direction = 1;
                                    } else {
                                        this.direction = 2;
                                    }

                                    enterIdleState();
                                    game.playSound(3, true, false);
                                } else {
                                    this.prevY = this.posY;
                                    this.animTimer = 6552;
                                    this.state = 10;
                                    this.stateTimer = -1;
                                    this.velocity = 0;
                                    this.phase = 4;
                                    this.subState = 1;
                                    this.counter = 0;
                                    spawnPos[0] = this.enemies2[k][8] - 6 - 4;
                                    spawnPos[1] = this.enemies2[k][9] - 21 - 4;
                                    spawnPos[2] = 0;
                                    game.playSound(0, true, false);
                                    spawnEffect(k);
                                    this.enemies2[k][6] |= 8;
                                    this.enemies2[k][14] = 5366;
                                }
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        }

    }

    private void findTrigger() {
        this.needsRedraw = false;
        this.actionPending = false;
        this.oldState = 0;

        for (int idx = 0; idx < this.doors.length; ++idx) {
            if ((this.doors[idx][4] & 8) != 0) {
                this.actionPending = true;
            }

            // actionPending stays true once a door with bit 8 is seen, so every later door in the
            // list qualifies whatever its own bits are. The first qualifying door that touches the
            // player wins.
            if (((this.doors[idx][4] & 4) != 0 || this.actionPending || (this.doors[idx][4] & 16) != 0) && this.checkCollision(this.doors[idx][0], this.doors[idx][1], this.doors[idx][2], this.doors[idx][3], true) != -1) {
                this.needsRedraw = true;
                this.oldState = (byte) this.doors[idx][5];
                this.pageIndex = (byte) this.doors[idx][4];
                break;
            }
        }

    }

    private void updateFall2() {
        if (this.actionActive > 0) {
            if (this.state == 4 || this.state == 3 || this.state == 10 || this.state == 2) {
                System.out.println("fall");
                this.counter = 0;
                this.phase = 1;
                this.subState = 0;
            }

            // busyTimer 1 blocks a new action in updateActors until it drops below 1. The anchor
            // offsets are 10 px left and 26 px up in 16.16.
            this.actionActive = 0;
            this.busyTimer = 1;
            this.fallDir = -1;
            this.fallDuration = 1341;
            this.anchorX = posX - 655360;
            this.anchorY = posY - 1703936;
            this.lastFacing = this.direction;
            game.playSound(13, true, false);
        } else if (this.state != 9 && this.state != 8) {
            this.findTrigger();
            // pageIndex holds the whole flag word, so only a door whose flags are exactly 16 is
            // excluded. A door with oldState 5 also needs allKeys.
            if (this.needsRedraw && this.pageIndex != 16 && (this.oldState != 5 || this.oldState == 5 && this.allKeys)) {
                this.counter = 0;
                this.state = 9;
                this.stateTimer = -1;
                this.velocity = 0;
                this.animTimer = 0;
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
