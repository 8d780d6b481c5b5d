/*
 * Stand-in written for this project: the Nokia UI API is not served by any registry, so this
 * interface gives the Nokia suite's canvas what it calls and nothing more. It is put on the
 * emulator's class path beside the suite, never packed into it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Image drawing with a manipulation: a rotation given in degrees (0, 90, 180 or 270,
 * counter-clockwise), optionally combined with FLIP_HORIZONTAL. Obtained from
 * DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {

    /**
     * Mirrors the image left to right. A bit of its own, above every degree value, so it can be
     * added to a rotation.
     */
    int FLIP_HORIZONTAL = 0x2000;

    /**
     * Draws the image at x, y, the anchor placing the box of the image as it comes out of the
     * manipulation. A flip is applied before the rotation.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
