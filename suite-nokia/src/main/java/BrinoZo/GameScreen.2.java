package BrinoZo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the about panel, the menu and the message boxes, clips images, and checks hit positions.
public class GameScreen extends FullCanvas implements Runnable {
	public Image[] images;
	public static final int IMAGE_LIMIT = 250;
	public static final int ROUND_RECT_LIMIT = 250;
	public static final int STRING_LIMIT = 300;

	boolean clipActive;
	long clipStartTime;
	int bobOffset2 = -1;
	public boolean introShown = false;
	public boolean loadAvailable = false; // set if can load
	public int srcLeft;
	public int srcRight;
	public int facing;
	public int moveDir;
	public int srcTop;
	public int srcBottom;
	public int hitTop;
	public int attackCount;
	public int bandWidth;
	public int depthLevel;
	public byte hitResult;
	public int command;
	public Graphics graphics;
	public DirectGraphics directGraphics;
	public int blinkCounter = 0;
	public boolean bobReversed = false;
	public int bobOffset = 0;
	public int hudSlide = 0;
	public int hudTimer = 0;
	public boolean redrawHud = true;
	Font hurryFont = null;
	Font plainFont = null;
	byte menuType;
	byte menuIndex;
	Image[] spriteImages;

	private void drawAboutPanel() {
		graphics.setColor(0); // set to black
		graphics.fillRect(0, 0, 96, 65);
		graphics.setFont(plainFont);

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
			drawClippedImage(spriteImages[0], 44, 58, 1, 9, 6); // arrow
		}
	}

	private void drawMenu() {
		graphics.drawImage(spriteImages[65], 0, 0, Graphics.LEFT|Graphics.TOP); // the menu box

		if (menuType==0 && menuIndex == -1) { // on press key menu
			// Blinks on for 5 ticks out of every 10.
			if ((blinkCounter % 10) < 5) {
				graphics.drawImage(spriteImages[60], 96-10, 65-7, Graphics.LEFT|Graphics.TOP); // press (any) key
			}
		} else {
			graphics.setFont(hurryFont);

			// Every third tick, bobOffset moves one step and bounces between 0 and 2. The left
			// arrow adds it and the right arrow subtracts it, so both arrows move in and out
			// together.
			if (blinkCounter % 3 == 0) {
				if (bobReversed) {
					bobOffset--;
				} else {
					bobOffset++;
				}
				if (bobOffset >= 2) {
					bobOffset = 2;
					bobReversed = true;
				} else if (bobOffset <= 0) {
					bobOffset = 0;
					bobReversed = false;
				}
			}
			
			graphics.drawImage(spriteImages[55], 0, 54, Graphics.LEFT|Graphics.TOP); // selection bar

			// Centers the 9 px arrow on the font height; a 13 px font gives y = 52 + 2 = 54.
			drawClippedImage(spriteImages[1],1+bobOffset,52+((graphics.getFont().getHeight()-9)/2), 0, 6, 9); // left arrow
			drawClippedImage(spriteImages[1],89-bobOffset,52+((graphics.getFont().getHeight()-9)/2), 1, 6, 9); // right arrow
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
				if (loadAvailable) {
					graphics.setColor(9240616); // shadow
				} else {
					graphics.setColor(10986923); // shadow
				}
				graphics.drawString("Load Game", 47, 53, 17); // shadow
				graphics.drawString("Load Game", 47, 51, 17); // shadow
				graphics.drawString("Load Game", 49, 53, 17); // shadow
				graphics.drawString("Load Game", 49, 51, 17); // shadow
				if (loadAvailable) {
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
			graphics.drawImage(spriteImages[56], 16, 1+11+(13*menuIndex), Graphics.LEFT|Graphics.TOP);
		}
	}

	// Returns -1 when there is no overlap, else 32 plus flag bits for the contact sides.
	private final byte checkHit(int x, int y, int width, int height, boolean checkOnly) {
		hitResult = (byte) -1;
		hitTop = (srcLeft >> 16) - 8 + 2;
		attackCount = (srcRight >> 16) - 17 +7;
		bandWidth = (srcTop >> 16) - 8 +2;
		depthLevel = (srcBottom >> 16) - 17 +7;
		
		// Horizontal overlap uses strict comparisons, so boxes that only touch at the side miss.
		// Vertical overlap is inclusive, so touching the top or bottom edge already counts as a
		// hit.
		if (hitTop+11 > x && hitTop < x+width && attackCount+10 >= y && attackCount <= y+height) {
			hitResult = 32;
			// With checkOnly set, a hit always returns plain 32 and no side flags are worked out.
			if (checkOnly == true) {
				return hitResult;
			}
			if (moveDir == 0) {
				if (srcRight >> 16 == y) {
					if (hitTop+11 > x && hitTop < x+width) {
						hitResult++;
					}
				}
			}
			if ((moveDir < 0 && srcRight >> 16 == y) || (moveDir < 0 && srcRight >> 16 >= y && srcBottom >> 16 <= y)) {
				if (hitTop+11 > x && hitTop < x+width) {
					hitResult +=2;
				}
			}
			if (moveDir > 0) {
				if ((attackCount <= y+height) && (depthLevel >= y+height)) {
					if (hitTop+11 > x && hitTop < x+width) {
						hitResult +=4;
					}
				}
			}
			if (facing < 0) {
				if (hitTop < x+width && bandWidth > hitTop) {
					// Side flags 16 and 8 are added only while bit 1 is clear, so a contact that
					// set flag 1 never also reports a side.
					if ((hitResult & 0x1) == 0) {
						hitResult +=16;
					}
				}
			}
			if (facing > 0) {
				if (hitTop+11 > x && bandWidth < hitTop) {
					if ((hitResult & 0x1) == 0) {
						hitResult +=8;
					}
				}
			}
		}
		return hitResult;
	}

	private void drawClippedImage(Image image, int x, int y, int sourceX, int width, int height) {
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

	private void drawClippedRound(Image image, int x, int y, int top, int bottom, int width, int height) {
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

		graphics.setFont(plainFont);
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

		graphics.setFont(plainFont);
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
				drawClippedImage(spriteImages[0],83,bobOffset4+40-hudSlide,1,9,6); // arrow
			}
			
		} else {
			graphics.drawString(BrinoZo_2.hintText[panel][2], 48, 6+1+bobOffset4+17+3-hudSlide, 17);
			graphics.drawString(BrinoZo_2.hintText[panel][3], 48, 6+1+bobOffset4+17+3+10-hudSlide, 17);
		}
	}

}
