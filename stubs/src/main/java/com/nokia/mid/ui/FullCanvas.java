/*
 * Stand-in written for this project: the Nokia UI API is not served by any registry, so this
 * class gives the Nokia suite's canvas what it calls and nothing more. It is put on the
 * emulator's class path beside the suite, never packed into it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen, with no title or soft-key labels. Built on MIDP 2.0,
 * where a Canvas asks for that itself.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
