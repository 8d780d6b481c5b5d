package BrinoZo;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    public static final int LIMIT = 300;

    // Moves the camera towards the player; positions are 16.16 fixed point.
    private void updateCamera() {

        int dirX = 0;
        int dirY = 0;
        int diff = 500 / (frameDiff + 1);
        // Axes are swapped here. playerY drives the horizontal camera and playerX the vertical
        // one. The view is 96 by 65 pixels, so the target puts the player 48 pixels from the left
        // and 39 from the top.
        camNX = (playerY >> 16) - 48;
        camNY = (playerX >> 16) + 26 - 65;

        if (camNY < 0) {
            camNY = 0;
        } else if (camNY > mapHeight - 65) {
            camNY = mapHeight - 65;
        }

        if (camNX < 0) {
            camNX = 0;
        } else if (camNX > mapWidth - 96) {
            camNX = mapWidth - 96;
        }

        // At frameDiff 499 or more, 500 / (frameDiff + 1) is 0. This keeps the divisions below
        // from dividing by zero.
        if (diff == 0) {
            diff = 1;
        }

        // The two shifts by 16 cancel, so the step is 4 plus distance divided by diff. For
        // example, frameDiff 49 gives diff 10, and a 40 pixel gap moves 8 pixels. Distances of
        // 32768 or more overflow the shift.
        int speedX = 4 + (Math.abs(camX - camNX) << 16) / (diff << 16);
        int speedY = 4 + (Math.abs(camY - camNY) << 16) / (diff << 16);

        if (camY < camNY) {
            camY += speedY;
            // Clamping stops the camera from overshooting the target, so it settles on camNX and
            // camNY exactly.
            if (camY > camNY) {
                camY = camNY;
            }
        } else if (camY > camNY) {
            camY -= speedY;
            if (camY < camNY) {
                camY = camNY;
            }
        }
        if (camX < camNX) {
            camX += speedX;
            if (camX > camNX) {
                camX = camNX;
            }
        } else if (camX > camNX) {
            camX -= speedX;
            if (camX < camNX) {
                camX = camNX;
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

                if (actionPending) {
                    difficulty = oldState;
                    // Each difficulty owns a block of 6 levels. Difficulty 2 with oldState 3 loads
                    // level 9, and the first level of a block is its start.
                    loadLevel((difficulty - 1) * 6);
                    game.saveGame();
                } else {
                    loadLevel((difficulty - 1) * 6 + oldState);
                }
            } else if (worldIndex != 0) {

                if (difficulty == 1) {
                    worldIndex = -1;
                    difficulty = 2;
                    loadLevel((difficulty - 1) * 6);
                    needsUpdate = true;
                } else {
                    if (levelType) {
                        if (points < maxPoints) {
                            // For timed levels a lower value is better, and -1 marks a level with
                            // no stored time yet. The game is saved only when the record improves.
                            if (points < bestTimes[levelIndex] || bestTimes[levelIndex] == -1) {
                                bestTimes[levelIndex] = points;
                                saveResult = game.saveGame();
                            }
                            tempCurs = 1;
                        } else {
                            tempCurs = 0;
                        }
                    } else if (worldIndex == 5) {
                        bestScores[levelIndex] = 1;
                        tempCurs = 1;
                        saveResult = game.saveGame();
                    } else if (gems < mLevels) {

                        tempCurs = 0;
                    } else {
                        // For gem levels the higher count is kept, and saving happens only when it
                        // grows.
                        if (gems > bestScores[levelIndex]) {
                            bestScores[levelIndex] = gems;
                            saveResult = game.saveGame();
                        }
                        tempCurs = 1;
                    }
                    bobReversed = false;
                    coinFlashTimer = 0;
                    bobOffset = 0;
                    tempState = 2;
                    tempPauseCurs = 2;
                    screenState = 6;
                    finishing = true;
                    needsUpdate = true;
                    game.playSound(5, true, false);
                }
            }
        }
    }

    private void handleCommand() {

        tickTimer = 0;
        phase = 0;
        phaseSpeed = 1;
        animFrame = 5;

        // Command values are the keypad codes of Canvas, 49 to 56 for keys 1 to 8.
        if (command == 50) {
            handleTurn();
        } else if (command == 51 || command == 49) {
            handleSpawn();
        } else if (command == 54 || command == 52) {
            tickTimer = 0;
            phase = 1;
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

        if (phase != 2) {
            tickTimer = 0;
            phase = 2;
            nextPhase = -1;

            phaseSpeed = 1;

            animFrame = 0;
            stepTimer = 5545;
            moveOffset = 0;
            refreshScreen();
            game.playSound(14, true, false);
        } else {
            if (actionActive > 0) {
                // While turning, time advances only during an action, so phase 2 otherwise holds.
                tickTimer += 524 * frameDiff;
            }
        }

        if (command == 52) {
            moveDir = 1;
            moveOffset = -2683;
        } else if (command == 54) {
            moveDir = 2;
            moveOffset = 2683;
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
        // frameDiff. The limit of 4 units is reached after about 500.
        tickTimer += 524 * frameDiff;

        if (tickTimer >> 16 >= 4) {
            tickTimer = 0;

            phaseSpeed = 1;

            animFrame = 0;
        } else {
            // From 2 to 4 units moveOffset follows the player's distance from the slot. Before
            // that the player is nudged one pixel per call toward it, stopping just short of its
            // 13 pixel box.
            if (tickTimer >= 0x20000) {

                if (playerX >> 16 <= entities[currentSpawn][1]) {

                    if (direction == 0) {
                        moveOffset = -3095 - (((playerY >> 16) - entities[currentSpawn][0] - 13) * 141);
                    } else {
                        moveOffset = 3095 - (((playerY >> 16) - entities[currentSpawn][0]) * 141);

                    }
                }

            } else if (direction == 0) {
                if ((playerY >> 16) - 5 > entities[currentSpawn][0] + 13 + 1) {
                    playerY -= 0x10000;
                }

            } else if ((playerY >> 16) + 5 < entities[currentSpawn][0] - 1) {
                playerY += 0x10000;
            }
        }

        if ((command == 51 || command == 49) && playerX >> 16 > entities[currentSpawn][1] + 13) {
            handleIdle();
            handleSpawn();
        }
    }

    private void handleMove() {

        tickTimer += 524 * frameDiff;

        if (tickTimer >> 16 >= 4) {
            tickTimer = 0;

            phaseSpeed = 1;

            animFrame = 0;
        }

        if (command == 52) {
            moveDir = 1;
            moveOffset = -2683;
        } else if (command == 54) {
            moveDir = 2;
            moveOffset = 2683;
        } else if (command == 51 || command == 49) {
            handleIdle();
            handleSpawn();
        }
    }

    private void handleSpawn() {

        // Phases 6, 3 and 10 skip placement but still run the lifetime checks below.
        if (this.phase != 6 && this.phase != 3 && this.phase != 10) {
            currentSpawn++;

            currentSpawn %= 3;

            if (command == 49) {
                moveDir = 1;
                direction = 0;
                // Placing left of the 13 pixel slot is refused once it would start more than 5
                // pixels off the map.
                hitTop = (playerY >> 16) - 13 - 5;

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
                hitTop = (playerY >> 16) + 5;
                if (hitTop > mapWidth - 13 + 5) {
                    currentSpawn--;

                    if (currentSpawn < 0) {
                        currentSpawn = 2;
                    }

                    refreshScreen();
                    return;
                }

            } else {
                direction = 2;
                hitTop = (playerY >> 16) - 5;
            }

            // Snap the new slot to the 13 pixel grid.
            attackCount = (playerX >> 16) - (playerX >> 16) % 13 - 13;
            if ((playerX >> 16) - attackCount > 13) {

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
            // to 0x1c000. updatePhysics drains it by 65 per unit of frameDiff.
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

            phase = 6;
            nextPhase = -1;

            phaseSpeed = 2;

            animFrame = 10;
            moveOffset = 0;
            stepTimer = 0;
        }

        refreshScreen();

        // Slot state follows remaining lifetime. It is state 0 just after placing, then state 1,
        // and then 2 when empty or 3 when holding an enemy. The later checks only change it on
        // calls where phase 6 skips placement.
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

            // A command queued while placing is replayed here instead of starting the phase 3
            // step.
            if (pending == 1) {
                handleCommand();

                nextPhase = -1;

                pending = 0;

                return;
            }

            stepTimer = 7397 + ((playerX >> 16) - entities[currentSpawn][1] - 13) * 154;
            actionStep = 0;
            tickTimer = 0;

            phase = 3;
            nextPhase = -1;
            phaseSpeed = 4;

            animFrame = 1;
        }
    }

    private void handleRise() {

        if (phase != 1) {
            tickTimer = 0;

            phase = 1;
            nextPhase = -1;

            phaseSpeed = 4;

            animFrame = 6;
        }

        tickTimer += 524 * frameDiff;

        if (command == 50) {
            handleTurn();
        } else if (command == 51 || command == 49) {
            handleSpawn();
        } else {
            if (command == 52) {
                moveDir = 1;
                moveOffset -= 11 * frameDiff;
            } else if (command == 54) {
                moveDir = 2;
                moveOffset += 11 * frameDiff;
            }

            // The rise ends only when moveOffset lands exactly on 0.
            if (moveOffset == 0) {
                handleCommand();
                nextPhase = -1;
            }
        }
    }

    private void handleIdle() {

        if (phase != 4) {
            tickTimer = 0;

            phase = 4;
            nextPhase = -1;

            phaseSpeed = 1;

            animFrame = 0;

        } else {
            if (actionActive > 0) {
                tickTimer += 524 * frameDiff;
            }
        }

        if (command == 51 || command == 49) {
            handleSpawn();
        } else if (command == 52) {
            moveDir = 1;
            moveOffset = -2683;
        } else if (command == 54) {
            moveDir = 2;
            moveOffset = 2683;
        }
    }

    private void handleLand() {

        if (phase != 7) {
            if (phase == 6) {
                entities[currentSpawn][3] = 2;
            }

            tickTimer = 0;

            phase = 7;
            nextPhase = -1;

            phaseSpeed = 1;

            animFrame = 12;
            stepTimer = 7017;

            if (moveDir == 1) {
                moveOffset = 0;
            } else {

                moveOffset = 0;
            }
        }

        // stepTimer starts at 7017, and this hands over to idle once it is negative.
        if (stepTimer < 0) {
            handleIdle();
        }
    }
    private byte oldState;
    private boolean actionPending;
    private byte busyTimer;
    private int anchorX;
    private int anchorY;
    private int fallDuration;
    private byte lastFacing;
    private byte fallDir;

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
            particles[bonusByte + k][3] = (animStep * (x + y / (k + 1)) % 7 + 4) * 1100;
            if (bounceBalance > 1) {
                particles[bonusByte + k][4] = 2;
            } else if (bounceBalance < -1) {
                particles[bonusByte + k][4] = 1;
            } else if (animStep * (x + y / (k + 1)) % 10 < 5) {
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
            exitDoor[2] += 524 * frameDiff;
            if (exitDoor[2] >> 16 > 3) {
                exitDoor[2] = -1;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (edgeTable[i][2] > 0) {
                edgeTable[i][2] -= frameDiff;
            }
        }

        if (activeCount > 0) {
            for (int i = 0; i < 9; i++) {
                if (particles[i][5] == 1) {
                    // Gravity takes 26 per unit of frameDiff off the upward speed, and the
                    // particle ends once it falls below the camera's bottom edge at camY + 65.
                    particles[i][3] -= 26 * frameDiff;
                    particles[i][1] -= particles[i][3] * frameDiff;
                    if (particles[i][4] == 1) {
                        particles[i][0] -= 1056 * frameDiff * 2;
                    } else {
                        particles[i][0] += 1056 * frameDiff * 2;
                    }

                    if (particles[i][1] >> 16 > camY + 65) {
                        particles[i][5] = 0;
                        activeCount--;
                    }
                }
            }
        }

        // Thrown object flying in an arc.
        if (busyTimer > 0) {
            // Same arc as particles, with fallDuration as upward speed. Horizontal speed is 6
            // times 1056 per unit of frameDiff, and flight ends once the object is 13 pixels past
            // either view edge.
            fallDuration -= 17 * frameDiff;
            anchorY -= (fallDuration * frameDiff);

            if (lastFacing == 2) {
                anchorX += 1056 * frameDiff * 6;
                if (anchorX >> 16 > camX + 96 + 13) {
                    busyTimer = 0;
                }

            } else {
                anchorX -= 1056 * frameDiff * 6;
                if (anchorX >> 16 < camX - 13) {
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
                entities[i][2] -= frameDiff * 65;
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
                        if (playerX >> 16 == enemies[i][1] + (enemies[i][7] >> 16)
                                && (playerY >> 16) + 5 >= enemies[i][0]
                                && (playerY >> 16) - 5 <= enemies[i][0] + enemies[i][2]) {
                            hit = 1;
                        }
                        break;
                    case 2:
                        if (playerX >> 16 == enemies[i][1]
                                && (playerY >> 16) + 5 >= enemies[i][0] + (enemies[i][7] >> 16)
                                && (playerY >> 16) - 5 <= enemies[i][0] + (enemies[i][7] >> 16) + enemies[i][2]) {
                            hit = 1;

                            // rideOffset keeps the player at the same spot on a horizontal
                            // platform while it carries them.
                            rideOffset = (playerY >> 16) - (enemies[i][0] + (enemies[i][7] >> 16));
                        }

                        break;
                    default:
                        break;
                }

                // enemies[i][7] is a 16.16 offset swinging between 0 and enemies[i][4] pixels, and
                // the sign of [4] gives the side. enemies[i][6] is the speed and flips at either
                // end.
                if (enemies[i][4] > 0) {
                    enemies[i][7] += enemies[i][6] * frameDiff;

                    if (enemies[i][7] >= enemies[i][4] << 16) {
                        enemies[i][7] = enemies[i][4] << 16;
                        enemies[i][6] *= -1;

                    } else if (enemies[i][7] <= 0) {
                        enemies[i][7] = 0;
                        enemies[i][6] *= -1;
                    }

                } else {
                    enemies[i][7] += enemies[i][6] * frameDiff;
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
                            playerX = (enemies[i][1] << 16) + enemies[i][7];
                            break;
                        case 2:
                            playerY = ((enemies[i][0] + (enemies[i][7] >> 16)) + rideOffset) << 16;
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
            // An edge effect appears only on some calls, depending on frameDiff and jitter. It
            // goes into a ring of 3 slots and lives for 0x2ee0 counted down by frameDiff.
            if (jitter < frameDiff % 7) {
                artByte++;

                artByte %= 3;

                if ((frameDiff % 8 - 3 - jitter) > 0) {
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

    public static final int INITIAL_VALUE = 0;
    public Image[] images;
    boolean running;
    long timeMark;
    int markerIndex = -1;
    public boolean saveResult = false;
    public boolean[] flags = new boolean[68];
    public int playerY;
    public int playerX;
    public int moveOffset;
    public int stepTimer;
    public byte moveDir;
    public byte phase;
    public byte nextPhase;
    public int tickTimer;
    public byte phaseSpeed;
    public byte animFrame;
    public int statusValue;
    public byte jitter;
    public int pending;
    public int hitTop;
    public int attackCount;
    public int bandWidth;
    public int points;
    public int auxCounter;
    public byte gems;
    public boolean levelType;
    public int actionStep;
    public byte actionActive;
    public byte actionType;
    public short[] mapCells;
    public int mapWidth;
    public int mapHeight;
    public int maxPoints;
    public byte mLevels;
    public int camX;
    public int camY;
    public int camNX;
    public int camNY;
    public int[][] enemies;
    public int[][] enemies2;
    public int[][] blocks;
    public byte[] bestScores;
    public int[] bestTimes;
    public byte currentSpawn = 0;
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
    public byte activeCount = 0;
    /**
     * Nine particles. Index 0 and 1 are the position in 16.16, 3 the upward speed, 4 the direction
     * (1 left, 2 right) and 5 is 1 while live.
     */
    private int[][] particles;
    private byte bounceBalance;
    public byte bonusByte = 0;
    public BrinoZo_2 game = null;
    public byte screenState = 3;
    public byte difficulty = 0;
    public byte worldIndex = 0;
    public int levelIndex = 0;
    public int command;
    public int animStep = 0;
    public long frameTime = 0L;
    public int frameDiff = 0;
    public boolean bobReversed = false;
    public int bobOffset = 0;
    public int coinFlashTimer = 0;
    public boolean needsUpdate = true;
    public boolean finishing = false;
    byte tempPauseCurs;
    byte tempCurs;
    byte tempState;
    public byte currentCell = 0;
}
