/*
 * Runs the game's application lifecycle and starts the canvas's run loop on its own thread. It
 * loads images on demand from five packed resource files into the canvas's shared image array. It
 * saves and restores progress in a record store and offers two rectangle overlap tests. LoadImage
 * picks a set of image slots for the current screen. It passes them through ResourceManager with
 * free-all (5), then request (1) for each slot, then load (3). Requests mark slotNeeded and a
 * per-pack flag. Load opens each flagged pack once and decodes the marked slots through
 * loadImageRange. The pack parameter fields are set just before each loadImageRange call, which
 * reads them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BrinoZo extends MIDlet {

    /**
     * Story pages, three strings per row; short rows are padded with empty strings so every row
     * has the same width.
     */
    public static final String introText[][] = {
        {"Welcome back Gulo,", "it is I, Akhuna,", "Goddess of rainforest."},
        {"Do you remember", "me ?", ""},
        {"A thousand years ago,", "you robbed me of my", "powers and weakened"},
        {"the plants of the", "rainforest by eating", "all my fruit offerings."},
        {"To punish you", "and your kind,", "I transformed"},
        {"you all", "into stone.", ""},
        {"However, you were", "also my servants", "and the guardians"},
        {"of the jungle. Without", "your protection", "strange creatures"},
        {"appeared", "and chased away", "the inhabitants"},
        {"of the rainforest.", "", ""},
        {"Now without any", "offerings, my powers", "are weakened and"},
        {"the rainforest has", "begun to die.", "In my time of need"},
        {"I've used the last", "of my powers to", "summon you."},
        {"Please rid the", "rainforest of these", "strange creatures"},
        {"and bring back", "all the fruits that", "you can find"},
        {"so that I may", "regain my powers and", "restore the rainforest."},
        {"Can you help me", "Gulo ?", ""},};

    /**
     * Closing pages in the same three-strings-per-row shape as introText, including blank padding.
     */
    public static final String creditsText[][] = {
        {"", "Congratulations!", ""},
        {"Akhuna's power", "are restored and", "the forest is safe!"},
        {"-Producer France-", "Marie Tremblay", ""},
        {"-Producer Canada-", "Luc Gagnon", ""},
        {"-Design-", "Paul Roy", "Anne Cote"},
        {"-Art-", "Marc Bouchard", "Eric Pelletier"},
        {"-Programming-", "Denis Morin", "Paul Roy"},
        {"-Add. Programming-", "Jean-Guy Fortin", ""},
        {"Now try to complete", "the Time Attack in", "every level."},
        {"Gather all 20 fruits", "in a level to play", "the Time Attack."},
        {"Hidden levels will", "be unlocked if you", "succeed!"}
    };

    /**
     * Hint pages with four strings per row, again padded with empty strings where a hint is
     * shorter.
     */
    public static final String hintText[][] = {
        {"To complete a", "level, gather", "a certain number", "of fruits."},
        {"", "Press '2' or 'Up'", "to jump.", ""},
        {"Jump and steer", "Gulo right to", "reach the", "next ledge."},
        {"Jump on the", "enemy's head to", "bump it off.", ""},
        {"Defeated enemies", "sometimes give off", "jugs of jam. They", "heal Gulo."},
        {"Hit the jade", "bubbles from", "below to bump", "off enemies."},
        {"Hit Bibo from", "below.", "Be careful!", ""},
        {"Press '1' and '3' to", "create platforms", "and reach higher.", ""},
        {"Walk towards a", "platform to pick", "it up.", ""},
        {"Press '5' to", "throw it at", "enemies.", ""},
        {"Create a platform", "over an enemy to", "imprison it.", ""},
        {"Create platforms", "one after the other", "to reach much", "higher areas."},
        {"Create platforms", "while falling to", "break your fall.", ""},
        {"Walk towards a", "purple brick to", "pick it up.", ""},
        {"", "Press '5' to", "throw the brick.", ""},
        {"Create platforms", "to avoid the spikes.", "Be careful!", ""},
        {"Jump and hit the", "switch to destroy", "the yellow blocks.", ""},
        {"Gather all 20", "fruits in a level", "to play the Time", "Attack."},
        {"Complete all Time", "Attacks in a world", "to open a bonus", "level."},
        {"When in a World", "Map, press '5' in ", "front of a statue", "to enter the level."}
    };

    /**
     * Eighteen rows of nine int fields each; every row has the same width, so a field is picked by
     * its position in the row.
     */
    public static final int levelData[][] = {
        {600, 540, 65535, 20, 520, 0, 0, 0, 0},
        {780, 600, 0, 80, 580, 0, 60, 0, 0},
        {800, 600, 0, 20, 580, 0, 60, 0, 0},
        {760, 500, 0, 60, 220, 0, 60, 0, 0},
        {600, 600, 0, 0, 0, 0, 60, 0, 0},
        {200, 900, 0, 0, 0, 0, 60, 0, 0},
        {200, 900, 65535, 20, 120, 0, 0, 0, 0},
        {200, 900, 200, 30, 60, 5, 75, 0, 0},
        {200, 900, 250, 180, 860, 8, 110, 0, 0},
        {200, 1000, 250, 20, 980, 12, 110, 0, 0},
        {200, 900, 250, 60, 880, 15, 70, 0, 0},
        {300, 900, 10, 280, 880, 0, 0, 0, 0},
        {400, 400, 65535, 60, 160, 0, 0, 1, 1},
        {300, 600, 250, 240, 240, 10, 60, 1, 1},
        {300, 900, 200, 280, 140, 12, 50, 1, 1},
        {900, 400, 250, 20, 80, 14, 90, 1, 1},
        {600, 600, 200, 100, 580, 16, 110, 1, 1},
        {900, 300, 20, 30, 220, 0, 0, 1, 1}
    };
    private Display myDisplay;
    private GameCanvas myCanvas;
    private Thread thread;
    /**
     * Static and set by pauseApp, so the next startApp can tell a resume from a first start.
     */
    static boolean paused = false;
    /**
     * The fields from here through bufferSize describe the pack being read; each chunk branch of
     * ResourceManager command 3 sets them right before calling loadImageRange.
     */
    String resourceName = null;
    int tableSize = 0;
    int entrySize = 0;
    int totalBytes = 0;
    boolean compressed = false;
    int compressedBufferSize = 0;
    int bufferSize = 0;
    /**
     * Buffers that exist only while loadImageRange runs; both are set back to null when it
     * finishes.
     */
    private byte[] table;
    private byte[] data;
    /**
     * Parallel to the canvas image array, one flag per slot; a true flag means the slot should be
     * decoded on the next load command.
     */
    private boolean[] slotNeeded;
    /**
     * One flag per pack file, set by a request for any slot in that pack's range and cleared once
     * the pack has been read.
     */
    private boolean needChunk1 = false;
    private boolean needChunk2 = false;
    private boolean needChunk3 = false;
    private boolean needChunk4 = false;
    private boolean needChunk5 = false;

    /**
     * The canvas gets a reference back to this MIDlet; its image array is not allocated until the
     * first startApp.
     */
    public BrinoZo() {
        myDisplay = Display.getDisplay(this);
        myCanvas = new GameCanvas(this);
    }

    /**
     * On a first start this builds the image and slot tables, initialises the game, shows the
     * canvas and starts its thread. A resume after pauseApp only clears the flag, keeping the same
     * thread and images and not calling setCurrent again.
     */
    public void startApp() {
        if (paused) {
            paused = false;
        } else {
            // The size 78 must match the free-all loop in ResourceManager and the last pack range,
            // which ends at 78.
            myCanvas.images = new Image[78];
            slotNeeded = new boolean[78];
            myCanvas.initGame();
            // Shown once its image table exists: a paint that came earlier failed on it and, with
            // the painting flag left clear, every later paint was dropped.
            myDisplay.setCurrent(myCanvas);
            thread = new Thread(myCanvas);
            // The game loop runs at the lowest thread priority, below the default priority of
            // other threads.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Only records the pause; nothing here stops the canvas thread.
     */
    public void pauseApp() {
        paused = true;
    }

    /**
     * Also reached from a failed load in ResourceManager, which ends the application.
     */
    public void destroyApp(boolean unconditional) {
        clearScreen();
        notifyDestroyed();
    }

    private void clearScreen() {
        myDisplay.setCurrent(null);
    }

    /**
     * Only the first branch whose screen value matches and whose check slot is still null runs. If
     * that slot is already loaded, nothing happens. For example, screen 3 with slot 3 empty frees
     * everything and requests slots 5, 4, 2 and 3. That sets the chunk flags for packs 2 and 3, so
     * the load reads Resource2.bin and then Resource3.bin.
     */
    public void LoadImage() {
        // On screen 7 the check slot is the canvas's bgIndex, so a different background slot
        // triggers a fresh load.
        if (myCanvas.screen == 7 && myCanvas.images[myCanvas.bgIndex] == null) {
            // Freeing all slots first drops every image from the previous screen before the new
            // set is requested and decoded.
            ResourceManager(0, 5);
            ResourceManager(myCanvas.bgIndex, 1);
            ResourceManager(25, 1);
            ResourceManager(26, 1);
            ResourceManager(47, 1);
            ResourceManager(21, 1);
            ResourceManager(72, 1);
            ResourceManager(28, 1);
            ResourceManager(29, 1);
            ResourceManager(31, 1);
            ResourceManager(30, 1);
            ResourceManager(36, 1);
            ResourceManager(37, 1);
            ResourceManager(38, 1);
            ResourceManager(39, 1);
            ResourceManager(40, 1);
            ResourceManager(41, 1);
            ResourceManager(42, 1);
            ResourceManager(43, 1);
            ResourceManager(44, 1);
            ResourceManager(45, 1);
            ResourceManager(49, 1);
            ResourceManager(51, 1);
            ResourceManager(53, 1);
            ResourceManager(54, 1);
            ResourceManager(55, 1);
            ResourceManager(56, 1);
            ResourceManager(57, 1);
            ResourceManager(71, 1);
            ResourceManager(58, 1);
            ResourceManager(59, 1);
            ResourceManager(60, 1);
            ResourceManager(61, 1);
            ResourceManager(62, 1);
            ResourceManager(63, 1);
            ResourceManager(64, 1);
            ResourceManager(65, 1);
            ResourceManager(66, 1);
            ResourceManager(67, 1);
            ResourceManager(68, 1);
            ResourceManager(69, 1);
            ResourceManager(70, 1);
            ResourceManager(73, 1);
            ResourceManager(74, 1);
            ResourceManager(75, 1);
            ResourceManager(77, 1);
            ResourceManager(23, 1);
            ResourceManager(24, 1);
            ResourceManager(22, 1);
            ResourceManager(76, 1);
            ResourceManager(27, 1);
            ResourceManager(48, 1);
            ResourceManager(50, 1);
            ResourceManager(33, 1);
            ResourceManager(32, 1);
            ResourceManager(35, 1);
            ResourceManager(34, 1);
            ResourceManager(46, 1);
            ResourceManager(52, 1);
            // The load comes after every request, so each needed pack is opened once no matter how
            // many of its slots were asked for.
            ResourceManager(0, 3);
            // Clearing these flags after the load lets the canvas leave its loading state; the
            // current time is taken afterwards so time spent decoding is not counted.
            myCanvas.loading = false;
            myCanvas.loadedOnce = false;
            // Only the level screen resets the per-second timer as well.
            myCanvas.lastSecond = GetSecond();
            myCanvas.nowTime = System.currentTimeMillis();
        } else if (myCanvas.screen == 3 && myCanvas.images[3] == null) {
            ResourceManager(0, 5);
            ResourceManager(5, 1);
            ResourceManager(4, 1);
            ResourceManager(2, 1);
            ResourceManager(3, 1);
            ResourceManager(0, 3);
            myCanvas.loading = false;
            myCanvas.loadedOnce = false;
            myCanvas.nowTime = System.currentTimeMillis();
        } else if (myCanvas.screen == 6 && myCanvas.images[19] == null) {
            ResourceManager(0, 5);
            ResourceManager(5, 1);
            ResourceManager(6, 1);
            ResourceManager(7, 1);
            ResourceManager(8, 1);
            ResourceManager(13, 1);
            ResourceManager(16, 1);
            ResourceManager(17, 1);
            ResourceManager(18, 1);
            ResourceManager(19, 1);
            ResourceManager(14, 1);
            ResourceManager(0, 3);
            myCanvas.loading = false;
            myCanvas.loadedOnce = false;
            myCanvas.nowTime = System.currentTimeMillis();
        } else if (myCanvas.screen == 4 && myCanvas.images[9] == null) {
            ResourceManager(0, 5);
            ResourceManager(17, 1);
            ResourceManager(16, 1);
            ResourceManager(13, 1);
            ResourceManager(9, 1);
            ResourceManager(10, 1);
            ResourceManager(11, 1);
            ResourceManager(0, 3);
            myCanvas.loading = false;
            myCanvas.loadedOnce = false;
            myCanvas.nowTime = System.currentTimeMillis();
            // The cast keeps only the low 32 bits of the millisecond clock.
            myCanvas.menuStartTime = (int) myCanvas.nowTime;
            myCanvas.startPressed = true;
        } else if (myCanvas.screen == 5 && myCanvas.images[20] == null) {
            ResourceManager(0, 5);
            ResourceManager(11, 1);
            ResourceManager(12, 1);
            ResourceManager(20, 1);
            ResourceManager(0, 3);
            myCanvas.loading = false;
            myCanvas.loadedOnce = false;
            myCanvas.nowTime = System.currentTimeMillis();
        } else if (myCanvas.screen == 8 && myCanvas.images[16] == null) {
            ResourceManager(0, 5);
            ResourceManager(16, 1);
            ResourceManager(0, 3);
            myCanvas.loading = false;
            myCanvas.loadedOnce = false;
            myCanvas.nowTime = System.currentTimeMillis();
        }
    }

    /**
     * Commands are 1 to request a slot, 2 to free one slot, 5 to free all slots and 3 to load
     * every pending pack; any other value does nothing.
     */
    public void ResourceManager(int index, int command) {
        switch (command) {
            case 1: // request loading of resource
                // A repeated request for a slot that is already marked changes nothing.
                if (false == slotNeeded[index]) {
                    slotNeeded[index] = true;
                    // These bounds (2, 4, 21, 47) must match the from and to ranges passed to
                    // loadImageRange. For example, slot 30 is below 47, so it belongs to pack 4.
                    if (index < 2) {
                        needChunk1 = true;
                    } else if (index < 4) {
                        needChunk2 = true;
                    } else if (index < 21) {
                        needChunk3 = true;
                    } else if (index < 47) {
                        needChunk4 = true;
                    } else {
                        needChunk5 = true;
                    }
                }
                break;
            case 2: // free image
                // Freeing clears the mark as well, so a later request marks the slot again and
                // reloads it; chunk flags are left as they are.
                slotNeeded[index] = false;
                myCanvas.images[index] = null;
                break;
            case 5: // free all
                for (int i = 0; i < 78; ++i) {
                    slotNeeded[i] = false;
                    myCanvas.images[i] = null;
                }
                break;
            case 3: // load

                // Each flag is cleared only after its pack has loaded. If a pack throws, the packs
                // after it are not read and the application is destroyed.
                try {
                    if (true == needChunk1) {
                        resourceName = "Resource1.bin";
                        // The index holds 3 bytes per slot: two slots give 6 here. Pack 3 has 17
                        // slots (4 to 20), giving 51; pack 4 has 26 slots, giving 78; pack 5 has
                        // 31 slots, giving 93.
                        tableSize = 6;
                        compressedBufferSize = 7024;
                        // bufferSize must be at least the length of the largest image in the pack,
                        // because each image is read whole into the data buffer.
                        bufferSize = 7024;
                        entrySize = 3;
                        // totalBytes is where the last slot's image ends, which gives that slot
                        // its length.
                        totalBytes = 13200;
                        compressed = false;
                        loadImageRange(0, 2);
                        needChunk1 = false;
                    }

                    if (true == needChunk2) {
                        resourceName = "Resource2.bin";
                        tableSize = 6;
                        compressedBufferSize = 5123;
                        bufferSize = 5123;
                        entrySize = 3;
                        totalBytes = 5795;
                        compressed = false;
                        loadImageRange(2, 4);
                        needChunk2 = false;
                    }

                    if (true == needChunk3) {
                        resourceName = "Resource3.bin";
                        tableSize = 51;
                        compressedBufferSize = 2499;
                        bufferSize = 2499;
                        entrySize = 3;
                        totalBytes = 15106;
                        compressed = false;
                        loadImageRange(4, 21);
                        needChunk3 = false;
                    }

                    if (true == needChunk4) {
                        resourceName = "Resource4.bin";
                        tableSize = 78;
                        compressedBufferSize = 2176;
                        bufferSize = 2176;
                        entrySize = 3;
                        totalBytes = 12948;
                        compressed = false;
                        loadImageRange(21, 47);
                        needChunk4 = false;
                    }

                    if (true == needChunk5) {
                        resourceName = "Resource5.bin";
                        tableSize = 93;
                        compressedBufferSize = 1040;
                        bufferSize = 1040;
                        entrySize = 3;
                        totalBytes = 10541;
                        compressed = false;
                        loadImageRange(47, 78);
                        needChunk5 = false;
                    }

                } catch (Exception exception) {
                    // critical error, try quitting...
                    destroyApp(true);
                }
                break;
        }
    }

    /**
     * Reads the pack named by resourceName. The pack starts with an index of
     * tableSize bytes, with 3 bytes per slot from slot from onward. Each entry is the
     * absolute offset of that slot's image. Only slots that are marked and still null are decoded.
     * Slots in ascending order are read with forward-only skips over one open stream.
     */
    private void loadImageRange(int from, int to) throws Exception {
        // Collecting garbage before allocating the table and data buffers gives the best chance
        // that memory freed by the free-all command is available.
        System.gc();
        Thread.yield();

        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourceName));

        table = new byte[tableSize];
        data = new byte[bufferSize];
        in.readFully(table);

        // The index has just been consumed, so the stream position starts at its end.
        int pos = tableSize;

        for (int i = from; i < to; i++) {
            if (slotNeeded[i] && myCanvas.images[i] == null) {
                // The table covers only this pack's slots, so the slot is made relative to from;
                // for example slot 5 in the pack starting at 4 reads its entry at byte 3.
                int idx = (i - from) * entrySize;

                // index entries are 24-bit little-endian offsets into the pack file
                int start = (table[idx++] & 0xFF)
                        + ((table[idx++] & 0xFF) << 8)
                        + ((table[idx++] & 0xFF) << 16);
                int len;

                // The last slot has no following entry, so its length runs to totalBytes. Every
                // other slot's length is the next entry's offset minus its own; idx already points
                // at that next entry. For example, offsets 6 and 1000 give a length of 994.
                if (i == (to - 1)) {
                    len = totalBytes - start;
                } else {
                    len = (table[idx++] & 0xFF)
                            + ((table[idx++] & 0xFF) << 8)
                            + ((table[idx++] & 0xFF) << 16) - start;
                }

                // Skipped slots leave a gap that is read past here, byte by byte, as skip may
                // stop short. The stream cannot move backward, so a start before pos would
                // reread the wrong bytes.
                while (start > pos) {
                    in.readByte();
                    pos++;
                }

                // readFully reads on until the whole image is in, or fails at the end of the pack.
                in.readFully(data, 0, len);

                // The data buffer is reused for every slot, so each image is decoded before the
                // next read overwrites it.
                myCanvas.images[i] = Image.createImage(data, 0, len);

                // Advancing pos by the bytes just read keeps the gap count for the next marked
                // slot correct.
                pos += len;
            }
        }
        // The buffers are dropped and garbage collected so they do not stay allocated alongside
        // the decoded images.
        in.close();
        table = null;
        data = null;
        System.gc();
    }

    /**
     * Writes three records: progress bytes, the fruitsGathered array, and bestTimes packed as 4
     * bytes each. A store that already has records is overwritten at ids 1 to 3. An empty store
     * gets them added in that order, so they receive ids 1, 2 and 3. Returns false if any step
     * throws.
     */
    public boolean SaveRecord() {
        RecordStore db = null;
        boolean success = false;
        byte[] save = new byte[3];
        byte[] times = new byte[ myCanvas.bestTimes.length*4 ];

        try {
            db = RecordStore.openRecordStore("BrinoZo", true);

            save[0] = myCanvas.worldNum;
            save[1] = myCanvas.levelNum;
            // Stored inverted: 0 means goSuper is true, and LoadRecord reads it back the same way.
            save[2] = (byte) ( myCanvas.goSuper ? 0 : 1 );

            for ( int i = 0; i < myCanvas.bestTimes.length; i++ ) {
                // Big-endian packing, most significant byte first; for example 1000 (0x3E8) is
                // stored as 0, 0, 3 and 0xE8.
                times[i*4+0] = (byte) ( myCanvas.bestTimes[i] >> 24 & 0xFF );
                times[i*4+1] = (byte) ( myCanvas.bestTimes[i] >> 16 & 0xFF );
                times[i*4+2] = (byte) ( myCanvas.bestTimes[i] >> 8 & 0xFF );
                times[i*4+3] = (byte) ( myCanvas.bestTimes[i] & 0xFF );
            }


            // The overwrite branch relies on ids 1 to 3 having been created by an earlier add in
            // the else branch.
            if (db.getNumRecords() > 0) {
                db.setRecord(1, save, 0, save.length);
                db.setRecord(2, myCanvas.fruitsGathered, 0, myCanvas.fruitsGathered.length);
                db.setRecord(3, times, 0, times.length);
            } else {
                db.addRecord(save, 0, save.length);
                db.addRecord(myCanvas.fruitsGathered, 0, myCanvas.fruitsGathered.length );
                db.addRecord(times, 0, times.length );
            }

            db.closeRecordStore();
            success = true;
        } catch (Exception e) {
            // After a failure the store is closed if it was opened, and success stays false.
            closeRecord(db);
        }

        save = null;
        db = null;
        times = null;
        return success;
    }

    /**
     * Opening with create set to false throws when no save exists. The catch then leaves
     * success false and the state unchanged. The arrays are filled in place, so their lengths must
     * match what SaveRecord wrote.
     */
    public boolean LoadRecord() {
        RecordStore db = null;
        boolean success = false;
        byte[] load = new byte[3];
        byte[] times = new byte[ myCanvas.bestTimes.length*4 ];

        try {
            db = RecordStore.openRecordStore("BrinoZo", false);

            // An empty store still returns false, but it is closed normally.
            if (db.getNumRecords() > 0) {
                db.getRecord(1, load, 0);
                db.getRecord(2, myCanvas.fruitsGathered, 0);
                db.getRecord(3, times, 0);

                myCanvas.worldNum = load[0];
                myCanvas.levelNum = load[1];
                // Reverses SaveRecord's encoding: a stored 0 means goSuper is true.
                myCanvas.goSuper = ( load[2] == 0 );

                for ( int i = 0; i < myCanvas.bestTimes.length; i++ ) {
                    // The high byte needs no mask, since shifting it by 24 moves its sign bit to
                    // the top of the int. The other bytes are masked to stop sign extension. For
                    // example, bytes 0, 0, 3 and 0xE8 rebuild 1000.
                    myCanvas.bestTimes[i] = times[i*4+0] << 24;
                    myCanvas.bestTimes[i] |= (times[i*4+1] & 0xFF) << 16;
                    myCanvas.bestTimes[i] |= (times[i*4+2] & 0xFF) << 8;
                    myCanvas.bestTimes[i] |= (times[i*4+3] & 0xFF);
                }


                success = true;
            }

            db.closeRecordStore();
        } catch (Exception e) {
            closeRecord(db);
        }

        load = null;
        db = null;
        times = null;
        return success;
    }

    /** Closes a store that a call after its opening left open by throwing. */
    private static void closeRecord(RecordStore db) {
        // Errors from closing are ignored because this runs only on a failure path, where success
        // is already false.
        try {
            if (db != null) {
                db.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Whole seconds since the epoch, truncated to int; it is used to reset the canvas's lastSecond
     * once a level has loaded.
     */
    public static int GetSecond() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Rectangle overlap, with x1 to h1 as x, y, width and height of the first rectangle, and
     * x2 to h2 as those of the second. Edges are inclusive, so rectangles that only touch
     * count as colliding. For example, x 0 with width 10 against x 10 returns true. The third test
     * on each axis catches one rectangle spanning the other.
     */
    public final boolean CollisionDualRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The first two tests on each axis ask whether the top or bottom edge, or the left or
        // right edge, of the first rectangle lies within the second's span.
        if (((y1 >= y2 && y1 <= y2 + h2)
                || (y1 + h1 >= y2 && y1 + h1 <= y2 + h2)
                || (y1 <= y2 && y1 + h1 >= y2 + h2)) && ((x1 >= x2 && x1 <= x2 + w2)
                || (x1 + w1 >= x2 && x1 + w1 <= x2 + w2)
                || (x1 <= x2 && x1 + w1 >= x2 + w2))) {
            return true;
        }

        return false;
    }

    /**
     * Overlap with strict comparisons, so rectangles that only share an edge do not collide: x 0
     * with width 10 against x 10 returns false, while against x 9 it returns true.
     */
    public final boolean CollisionDualRectNoTouch(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 + w1) > x2 && x1 < (x2 + w2) && (y1 + h1) > y2 && y1 < (y2 + h2)) {
            return true;
        }

        return false;
    }
}
