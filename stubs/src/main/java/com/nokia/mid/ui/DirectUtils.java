/*
 * Stand-in written for this project: the Nokia UI API is not served by any registry, so this
 * class gives the Nokia suite's canvas what it calls and nothing more. It is put on the
 * emulator's class path beside the suite, never packed into it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through g, with g's clip, colour and translation. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new GraphicsDraw(g);
    }

    /** Draws through MIDP 2.0's Graphics.drawRegion with the matching Sprite transform. */
    private static final class GraphicsDraw implements DirectGraphics {

        private final Graphics g;

        GraphicsDraw(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            int degrees = (manipulation & ~FLIP_HORIZONTAL) % 360;
            if (degrees < 0) {
                degrees += 360;
            }
            int transform;
            // The degrees turn counter-clockwise; Sprite's TRANS_ROT values turn clockwise, so 90
            // here is TRANS_ROT270. Sprite's mirror comes before its rotation, like the flip here.
            switch (degrees) {
                case 90:
                    transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }
}
