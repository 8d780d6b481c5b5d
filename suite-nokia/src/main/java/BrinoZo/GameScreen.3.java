package BrinoZo;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game screen containing the platformer engine, HUD, and all screen states
public class GameScreen extends FullCanvas implements Runnable {

	public static final int ADVANCE_STATE = 1;
	public Image menuSpriteCache[];
	boolean drop;
	public int key = -1;
	public int lastKey = -1;
	public boolean firePressed = false;
	/**
	 * Player position is 16.16 fixed point, so the upper 16 bits are whole pixels.
	 */
	public int playerX;
	public int playerY;
	public int velocityX;
	public int velocityY;
	public byte playerDir;
	public byte frame;
	public int playerTime;
	public byte collectibleCount;
	public boolean timeTrial;
	public byte busyTimer;
	public short levelMap[];
	public int xAnim1Start;
	public int xAnim2Start;
	public int timer;
	public byte requiredCount;
	public int cameraY;
	public byte previousHighScores[];
	public int bestLevelTimes[];
	public boolean allHeartContainers = false;
	private byte dropState;
	private int xDrop;
	private int yDrop;
	private int dropTimer;
	private byte dropDir;
	private byte prevPlayerDir;
	public boolean bonusUnlocked;
	public BrinoZoGame game = null;
	public byte state = 3;
	public byte worldNumber = 0, levelNumber = 0;
	public int levelIndex = 0;
	public Graphics graphics;
	public int frameCount = 0;
	public int tick = 0;
	public boolean confirmed = false;
	public int animOffset = 0;
	public int effectCounter = 0;
	public boolean needInit = true;
	public boolean levelTransition = false;
	Font scoreFont = null;
	byte menuNumber, optionNumber;
	byte currentMenuNumber;
	Image spriteCache[];

	private void update() {
		int i = 0;
		graphics.setFont(scoreFont);
		if (menuNumber == 2) { // Level complete
			if (confirmed) {
				// Act on the chosen option
				game.stopSound();
				needInit = true;
				if (optionNumber == 0) {
					// Retry level
					playerX = xAnim1Start << 16;
					playerY = xAnim2Start << 16;
					cleanTransition(xAnim1Start, xAnim2Start);
					resetCam();
					state = 7;
				} else {
					if (timeTrial) {
						int completed = 0;
						for (int level = 0; level < 5; level++) {
							// Each world has six slots, starting at (worldNumber - 1) * 6. Only
							// slots 0 to 4 are counted, and a time above -1 means the level has a
							// recorded time.
							if (bestLevelTimes[(worldNumber - 1) * 6 + level] > -1) {
								completed++;
							}
						}
						if (completed == 4 && !allHeartContainers) {
							state = 8;
							needInit = true;
							levelTransition = true;
						} else {
							startLevel( (worldNumber - 1) * 6);
							state = 7;
						}
					} else {
						optionNumber = 0;
						// Slot 16 is (3 - 1) * 6 + 4, which is this world 3, level 4 check.
						if (!bonusUnlocked && worldNumber == 3 && levelNumber == 4 && previousHighScores[16] >= BrinoZoGame.enemyData[16][5]) {
							bonusUnlocked = true;
							game.saveGame();
							state = 5;
						} else {
							startLevel( (worldNumber - 1) * 6);
							state = 7;
						}
					}
				}
			} else {
				// Draw background
				for (int row = -1; row < 3; row++) {
					// Four 32-pixel columns starting at animOffset - 32 cover the 96-pixel width
					// at any offset. Rows start at -1 for the same reason.
					graphics.drawImage(spriteCache[59], animOffset - 32, (row * 32) +
					            animOffset, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(spriteCache[59], 0 + animOffset, (row * 32) +
					            animOffset, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(spriteCache[59], 32 + animOffset, (row * 32) +
					            animOffset, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(spriteCache[59], 64 + animOffset, (row * 32) +
					            animOffset, Graphics.TOP | Graphics.LEFT);
					// Scroll Background
					effectCounter += tick;
					// Every 500 accumulated ticks move the background one pixel. It wraps at 32,
					// the tile size, so the pattern repeats without a seam.
					if (effectCounter >= 500) {
						effectCounter = effectCounter - 500;
						animOffset = animOffset + 1;
						if (animOffset >= 32) {
							animOffset = 0;
						}
					}
				}

				if (timeTrial) {
					// Each text block is drawn twice, first in black one pixel lower-right and
					// then in white, to give it a shadow. The black pass must come first.
					graphics.setColor(0);
					// timer and playerTime are in seconds. The remainder is split into tens and
					// units so seconds are zero-padded, for example 125 gives "2:05".
					graphics.drawString("Time limit: " + timer / 60 + ":" + (timer - timer / 60 * 60) / 10 + (timer - timer / 60 * 60) % 10, 48, 2, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("Your time: " + playerTime / 60 + ":" + (playerTime - playerTime / 60 * 60) / 10 + (playerTime - playerTime / 60 * 60) % 10, 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (playerTime < timer) {
						if (playerTime < bestLevelTimes[levelIndex]) {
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
						if (playerTime < bestLevelTimes[levelIndex]) {
							graphics.drawString("New best time!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						} else {
							graphics.drawString("Success!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						graphics.drawString("Try again!!", 47, 26, Graphics.TOP | Graphics.HCENTER);
					}
				} else if (levelNumber == 5) {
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
					graphics.drawString("You gathered " + collectibleCount + ".", 48, 13, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (collectibleCount >= requiredCount) {
						if (collectibleCount > previousHighScores[levelIndex]) {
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
					graphics.drawString("You gathered " + collectibleCount + ".", 47, 12, Graphics.TOP | Graphics.HCENTER);
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					if (collectibleCount >= requiredCount) {
						if (collectibleCount > previousHighScores[levelIndex]) {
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

				if (optionNumber == 0) {
					graphics.setColor(0xfcff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("Retry", 24, 42, Graphics.TOP | Graphics.LEFT);

				if (optionNumber == 1) {
					graphics.setColor(0xfcff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("World Map", 24, 54, Graphics.TOP | Graphics.LEFT);

				// The cursor y of 43 + optionNumber * 12 lines up with the text rows at 43 and 55.
				graphics.drawImage(spriteCache[56], 14, 43 + optionNumber * 12, Graphics.TOP | Graphics.LEFT);
			}
		} else if (menuNumber == 3) {
			// Level failure
			graphics.setColor(0);
			graphics.fillRect(0, 0, 96, 65);
			if (confirmed) {
				game.stopSound();
				// animOffset is reused here as the milliseconds elapsed since effectCounter. The
				// steps below run off that value: flicker until 1000, then one frame each until
				// 1700, 1900, 2100, 2300, 2500 and 2700, alternating frames until 3500, and then
				// the chosen option is acted on.
				animOffset = (int) System.currentTimeMillis() - effectCounter;
				if (animOffset < 1000) {
					if (frameCount % 2 == 0) {
						graphics.drawImage(spriteCache[66], 48, 0, Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawImage(spriteCache[54], 48, 0, Graphics.TOP | Graphics.HCENTER);
						drawImage(spriteCache[58], 35, 12, 0, 26, 11);
					}
				} else {
					graphics.drawImage(spriteCache[54], 48, 0, Graphics.TOP | Graphics.HCENTER);
					if (animOffset < 1700) {
						drawImage(spriteCache[58], 
								35, 12, 0, 26, 11);
					} else if (animOffset < 1900) {
						drawImage(spriteCache[58], 
								35, 12, 1, 26, 11);
					} else if (animOffset < 2100) {
						drawImage(spriteCache[58], 
								35, 12, 2, 26, 11);
					} else if (animOffset < 2300) {
						drawImage(spriteCache[58], 
								35, 12, 1, 26, 11);
					} else if (animOffset < 2500) {
						drawImage(spriteCache[58], 
								35, 12, 2, 26, 11);
					} else if (animOffset < 2700) {
						drawImage(spriteCache[58], 
								35, 12, 3, 26, 11);
					} else if (animOffset < 3500) {
						if (frameCount % 4 < 2) {
							drawImage(spriteCache[58], 
									35, 12, 4, 26, 11);
						} else {
							drawImage(spriteCache[58], 
									35, 12, 5, 26, 11);
						}
					} else {
						// Animation finished
						needInit = true;
						if (optionNumber == 0) {
							// Retry level
							playerX = xAnim1Start << 16;
							playerY = xAnim2Start << 16;
							cleanTransition(xAnim1Start, xAnim2Start);
							resetCam();
							state = 7;
						} else {
							// Failing in world 1 returns to the menu screen instead of starting
							// the world's first slot.
							if (worldNumber == 1) {
								optionNumber = 1;
								currentMenuNumber = 7;
								menuNumber = 0;
								state = 3;
								levelTransition = true;
							} else {
								startLevel( (worldNumber - 1) * 6);
								state = 7;
							}
						}
					}
				}
			} else {
				graphics.drawImage(spriteCache[66], 48, 0, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.setFont(scoreFont);
			graphics.setColor(0);

			graphics.drawString("Retry", 25, 43, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("World Map", 25, 55, Graphics.TOP | Graphics.LEFT);

			if (optionNumber == 0) {
				graphics.setColor(0xfcff00);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString("Retry", 24, 42, Graphics.TOP | Graphics.LEFT);

			if (optionNumber == 1) {
				graphics.setColor(0xfcff00);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString("World Map", 24, 54, Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(spriteCache[56], 14, 43 + optionNumber * 12, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawIntro() {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(spriteCache[61], 8, 23, Graphics.TOP | Graphics.LEFT);
		effectCounter += tick;
		// The intro stays up until more than 3000 ticks have accumulated.
		if (effectCounter > 3000) {
			advanceScreen();
		}
	}

	private void updateDrop() {
	    // This runs once, on the first call after busyTimer is set. Zeroing busyTimer keeps later
	    // calls from restarting the drop.
	    if (busyTimer > 0) {
	        busyTimer = 0;
	        dropState = 1;
	        prevPlayerDir = -1;
	        dropTimer = 1341;
	        // The offsets are 10 << 16 and 26 << 16, which put the drop point 10 pixels left of
	        // and 26 pixels above the player.
	        xDrop = playerX - 655360;
	        yDrop = playerY - 1703936;
	        dropDir = playerDir;
	    }

	    // Gravity
	    velocityY -= 26 * tick;
	    playerY -= velocityY * tick;

	    // Horizontal movement
	    if (playerDir == 1) {
	        playerX -= 1056 * tick * 2;
	    } else {
	        playerX += 1056 * tick * 2;
	    }

	    // Show the failure screen once off-screen
	    if ( (playerY >> 16) > cameraY + 65 + 10) {
	        needInit = true;
	        // The gathered count is cleared as the failure screen is entered.
	        collectibleCount = 0;
	        confirmed = false;
	        effectCounter = 0;
	        optionNumber = 0;
	        currentMenuNumber = 2;
	        menuNumber = 3;
	        state = 6;
	        levelTransition = true;
	        game.playSound(2, true, false);
	    }
	}

	private void checkGameDone() {
		// Nothing changes unless loadGame reports success.
		if (game.loadGame()) {
			needInit = true;
			Thread.yield();
			// World 1 starts at slot 1 rather than at (1 - 1) * 6 = 0.
			if (worldNumber == 1) {
				startLevel(1);
			} else {
				startLevel( (worldNumber - 1) * 6);
			}
			state = 7;
		}
	}

	private void setLevel(byte worldNumber, byte levelNumber) {
		// Every record is reset to -1, which marks "no result yet". Both arrays must be at least
		// enemyData.length long.
		for (int i = 0; i < BrinoZoGame.enemyData.length; i++) {
			previousHighScores[i] = -1;
			bestLevelTimes[i] = -1;
		}
		bonusUnlocked = false;

		// World 2, level 0 is remapped to world 1, level 1 before the fields are set. The
		// parameters shadow the fields, so only the this. assignments change state.
		if (worldNumber == 2 && levelNumber == 0) {
			worldNumber = 1;
			levelNumber = 1;
		}
		this.worldNumber = worldNumber;
		// levelNumber is set to -1 before startLevel runs.
		this.levelNumber = -1;
		startLevel( (this.worldNumber - 1) * 6 + levelNumber);
	}
}
