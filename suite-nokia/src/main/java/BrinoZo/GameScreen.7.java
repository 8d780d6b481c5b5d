package BrinoZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameScreen
		extends FullCanvas
		implements Runnable {

	/**
	 * Positions and velocities below are 16.16 fixed point unless used as pixels.
	 */
	public Image[] images; // images
	public static final int MAX_TIME = 300;
	boolean hasTarget;

	long frameStamp;

	int bobOffset2 = -1;
	public boolean[] flags = new boolean [68];
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public byte facing; // direction of travel
	public byte actionState;
	public byte subState;
	public int phaseTime;
	public byte phaseCount;
	public byte phase;
	public int prevX;
	public int prevY;
	public byte skipCount;
	public int hitTop;
	public int attackCount;
	public int bandWidth;
	public int depthLevel;
	public int bonusPoints;
	public int bestScore;
	public int score;
	public int blinkDelay;
	public boolean hasKey;
	public int comboCount;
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
	public int finishedFlag;
	public int jitterCount;
	public int cameraX2;
	public int cameraY2;
	public int[][] platforms;
	public int[][] enemies;
	public int[][] enemies2;
	public int[][] blocks;
	public byte[][] cellNeighbors;
	public byte currentSpawn = 0;
	public byte direction = 0;
	public static int[][] entities;
	private byte busyTimer;
	private int anchorX;
	private int anchorY;
	public BrinoZo_2 game = null;
	public int frameDelta = 0;
	public boolean cameraFollow = true;
	public byte currentCell = 0;
	int levelCount = 0;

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
			stateCharge();
			break;
		case 2:
			stateJump();
			break;
		case 3:
			updateSlide();
			break;
		case 4:
			stateRecoil();
			break;
		case 6:
			stateLand();
			// This state returns early, so blink, friction, gravity and position are not updated
			// for this frame.
			return;
		case 7:
			advanceFrame();
			break;
		case 8:
			enterIdleState();
			break;
		case 9:
			stateHold();
			break;
		case 10:
			stateSlide();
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
			// With facing 1, velX is negative, and friction moves it toward 0 without crossing.
			if (facing == 1) {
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
					// The integer division drops the odd part: frameDelta 5 gives 13 * 2 = 26.
					velY -= 13 * (frameDelta / 2);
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
					skipCount = (byte) 0;
					cameraFollow = true;
				} /*Constrain sliding*/
				// While sliding, the player is held 8 pixels inside the 13-pixel span of
				// entities[currentSpawn]. Direction 0 checks the left end.
				if (actionState == 3
						|| actionState == 0
								&& subState == 3) {
					if (direction == 0) {
						if ((posX >> 16) - 8 <=
								entities [currentSpawn][0]) {
							posX = (entities [currentSpawn][0] + 8) << 16;
							velX = 0;
							subState = -1;
						}
					} else {
						if ((posX >> 16) + 8 >= entities [currentSpawn][0] +
								13) {
							posX = (entities [currentSpawn][0] + 13
									- 8 + 1) << 16;
							velX = 0;
							subState = -1;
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
			// The anchor is mirrored by facing and sits 4 pixels lower outside jump and recoil.
			anchorX =
					posX - ((6 + (facing == 1
							? 2
							: -1)) << 16);
			anchorY =
					posY - ((30 - (actionState == 2 || actionState == 4
							? 0
							: 4)) << 16);

			if (phase == 0x0D) {
				frameIndex2 = phaseTime >> 16;

				// Offsets come from shakeX and tileIds, indexed by whole frames of phaseTime, up
				// to phaseCount. When the table runs out, airborne states go to phase 0 and others
				// to phase 6.
				if (frameIndex2 <= phaseCount) {
					if (facing == 1)
						anchorX -= shakeX [frameIndex2] << 16;
					else
						anchorX += shakeX [frameIndex2] << 16;
					anchorY += (tileIds [frameIndex2] << 16);
				} else {
					if (actionState == 4 || actionState == 3
							|| actionState == 10
							|| actionState == 2) {
						System.out.println("fall");
						phaseTime = 0;
						phaseCount = 1;
						phase = (byte) 0;
					} else {
						phaseTime = 0;
						phaseCount = 4;
						phase = (byte) 6;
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
			phaseTime = 0;
			phaseCount = (byte) 2;
			phase = (byte) 0x0D;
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
				switch (probeTile(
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
						// The airborne state is kept in subState before stateStep lands the
						// player.
						subState = actionState;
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
							phaseTime = 0;
							phaseCount =
									(byte) 2;
							phase = (byte) 0x0D;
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
							phaseTime = 0;
							phaseCount = (byte) 2;
							phase = (byte) 0x0D;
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
				pageByte = probeTile(platforms [
						cursor][0],
						platforms [cursor][1],
						platforms [
								cursor][2],
						13,
						false);

				// probeTile gives -1 or 32 when there is no contact; any other result has 32 taken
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
					subState = -1;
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
							if (-1 != probeTile(platforms [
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
						if (-1 != probeTile(platforms [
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
								subState = -1;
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
							subState = -1;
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
						if (-1 != probeTile(platforms [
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
					if (-1 != probeTile(platforms [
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
					hitList [cursor][0] = probeTile(platforms [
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
}
