/*
 * Stand-in written for this project: the Nokia sound API is not served by any registry, so this
 * class gives the Nokia suite what it calls and nothing more. The sound device is not rebuilt:
 * nothing is heard. It keeps what it is given so the game runs as it would with sound.
 */
package com.nokia.mid.sound;

/** One tune, given as the bytes of a sound file and the number of its format. */
public class Sound {

    private byte[] data;
    private int type;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /** Takes a new tune in place of the one held. */
    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    /** Starts the tune; loop is how many times it plays, 0 for ever. */
    public void play(int loop) {
        loops = loop;
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    /** Lets go of the tune held. */
    public void release() {
        playing = false;
        data = null;
    }
}
