/*
 * Holds the game's fixed text and level tables and, as the MIDlet, owns the display, the game
 * thread, image loading, saving and sound. startApp builds a 68-slot image array and its matching
 * slotNeeded flags, initializes the GameScreen, shows it and runs it on its own thread. loadImages
 * picks the slots each screen state needs: it drops everything with command 5, marks slots with
 * command 1, then loads with command 3. Command 3 reads three packed resource files through
 * loadRange, which shares the slot flags, chunk flags and loader fields that command 3 sets just
 * before each call. Progress and the sound setting live in record IDs 1 to 4 of one record store,
 * which initSaveStore creates.
 */
package BrinoZo;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BrinoZo_2 extends MIDlet {
    /**
     * Each row holds two strings, and a row with one line leaves the second empty.
     */
    public static final String[][] introText = {
        {"Welcome back,", "Gulo, it is I,"}, 
        {"Akhuna, Goddess", "of rainforest."}, 
        {"A thousand years", "ago you robbed me"}, 
        {"of my powers", "by eating all my"}, 
        {"fruit offerings.", ""}, 
        {"To punish you", "and your kind,"}, 
        {"I transformed you", "all into stone."}, 
        {"However, you were", "also my servants"}, 
        {"and the guardians", "of the jungle."}, 
        {"Without your", "protection,"}, 
        {"strange creatures", "appeared."}, 
        {"Please rid the", "rainforest of"}, 
        {"these creatures", "and bring back"}, 
        {"all the fruits that", "you can find"}, 
        {"so that I may", "restore the forest."}};
    public static final String[][] creditsText = {
        {"", "Congratulations!"}, 
        {"Akhuna's powers", "are restored"}, 
        {"and the forest", "is safe!"}, 
        {"-Producer France-", "Anne Martin"}, 
        {"-Producer Canada-", "Paul Bernard"}, 
        {"-Design-", "Marc Dubois"}, 
        {"Julie Moreau", ""}, 
        {"-Art-", "Eric Lambert"}, 
        {"Luc Girard", ""}, 
        {"-Programming-", "Simon Roy"}, 
        {"Marc Dubois", "Hugo Fontaine"}, 
        {"-Add. Programming-", "Victor Stan"}, 
        {"Now try", "to complete"}, 
        {"the Time Attack in", "every level."}, 
        {"Gather all 20 fruits", "in a level"}, 
        {"to play", "the Time Attack."}, 
        {"Hidden levels will", "be unlocked"}, 
        {"when you", "succeed!"}};
    /**
     * Each row holds four strings, with unused lines left empty.
     */
    public static final String[][] hintText = {
        {"To complete a", "level, gather", "a certain number", "of fruits."}, 
        {"Press 2...", "Gulo jumps!", "", ""}, 
        {"Use more bubbles", "to go higher", "", ""}, 
        {"An enemy hit", "from above dies.", "", ""}, 
        {"Hit Bibo from", "below!", "", ""}, 
        {"Bad, bad spikes!", "Good bubbles!", "", ""}, 
        {"8 grabs bubble.", "5 shoots it!", "", ""}, 
        {"Bubbles may", "stop your fall.", "", ""}, 
        {"Catch the enemy", "in a bubble!", "", ""}, 
        {"The switch!", "Hit the switch!", "", ""}, 
        {"Use 1 and 3 to", "create bubbles!", "", ""}, 
        {"Create a platform", "over an enemy to", "imprison it.", ""}, 
        {"Create platforms", "one after the other", "to reach much", "higher areas."}, 
        {"Create platforms", "while falling to", "break your fall.", ""}, 
        {"Walk towards a", "purple brick to", "pick it up.", ""}, 
        {"Press '5' to", "throw the brick.", "", ""}, 
        {"Create platforms", "to avoid", "the spikes.", "Be careful!"}, 
        {"Jump and hit the", "switch to destroy", "the yellow blocks.", ""}, 
        {"Gather all 20", "fruits in a level", "to play the Time", "Attack."}, 
        {"Complete all Time", "Attacks in a world", "to open a bonus", "level."}, 
        {"When in a World", "Map, press '5' in ", "front of a statue", "to enter the level."}};
    /**
     * Holds one entry per hintText row, 21 in each, so the two line up by index.
     */
    public static final byte[] hintOffsetY = {99, -7, -7, -7, 35, -7, -7, -7, -7, 35, -7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Read by index with lastArrow: entry 2 pairs rows 0 and 3 of mapArrows, and entry 3 pairs
     * rows 4 and 9, which between them reach all ten rows.
     */
    public static final int[] firstArrow = {-1, 0, 0, 4};
    public static final int[] lastArrow = {-1, -1, 3, 9};
    /**
     * Rows of three ints, the third always between 0 and 3.
     */
    public static final int[][] mapArrows = {
        {20, 60, 3}, 
        {95, 75, 2}, 
        {20, 185, 2}, 
        {90, 295, 2}, 
        {50, 80, 3}, 
        {210, 80, 2}, 
        {215, 195, 2}, 
        {125, 230, 0}, 
        {125, 160, 1}, 
        {35, 160, 2}};
    /**
     * One row of nine ints per level, 18 rows, lined up by index with levelEnemies; the last two
     * columns are 0 for rows 0 to 11 and 1 for rows 12 to 17.
     */
    public static final int[][] levelData = {
        {600, 540, 65535, 20, 520, 0, 0, 0, 0}, 
        {780, 560, 0, 70, 540, 0, 60, 0, 0}, 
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
        {900, 300, 20, 30, 220, 0, 0, 1, 1}};
    /**
     * Rows whose levelData column 5 is 0 hold just -1, and every row with a nonzero column 5 holds
     * five entries; row 7, with 5 there, lists 0, 2, 4, 6 and 9.
     */
    public static final int[][] levelEnemies = {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {0, 2, 4, 6, 9}, {1, 2, 8, 9, 11}, {0, 1, 5, 6, 7}, {2, 3, 4, 6, 7}, {-1}, {-1}, {0, 2, 5, 6, 9}, {2, 5, 6, 8, 11}, {0, 8, 9, 10, 11}, {1, 3, 4, 11, 14}, {-1}};

    private Display display;
    private GameScreen gameScreen;
    private Thread gameThread;
    
    /** Whether the game is paused. */
    static boolean paused = false;
    
    /**
     * Filled by loadSounds, whose fixed file order sets the index that playSound takes.
     */
    private byte[][] soundData = new byte[20][];
    private Sound sound;
    private boolean soundPlaying;
    /**
     * Index of the sound last loaded into sound, or -1 when none is, so the next playSound sets it
     * up again.
     */
    private int currentSound;
    /** Whether sound is enabled. */
    static boolean musicEnabled = true;

    /** Creates a new instance of BrinoZo. */
    public BrinoZo_2() {
        display = Display.getDisplay(this);
        gameScreen = new GameScreen(this);
    }

    /**
     * Starts the MIDlet, resuming the game if paused, or initializing it if a new
     * game.
     */
    public final void startApp() {
        // A resume only clears the flag, leaving images, slot flags and the running thread as they
        // were.
        if (paused) {
            paused = false;
        }
        else {
            // The 68 slots match every loop over 68 in applyCommand and the ranges loadRange
            // reads.
            gameScreen.images = new Image[68];
            slotNeeded = new boolean[68];
            resetSoundState();
            gameScreen.init();
            // Shown once its image slots exist: a paint that came earlier failed on them and, with
            // the painting flag left clear, every later paint was dropped.
            display.setCurrent(gameScreen);
            gameThread = new Thread(gameScreen);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            gameThread.start();
        }
    }

    /** Pauses the game. */
    public final void pauseApp() {
        paused = true;
    }

    /**
     * Makes the MIDlet call its notifyDestroyed() method
     * which will terminate the game.
     */
    public final void destroyApp(boolean unconditional) {
        clearDisplay();
        notifyDestroyed();
    }
    
    /* Clears the screen. */
    private void clearDisplay() {
        display.setCurrent(null);
    }

    /** Loads the sprite images into memory according to the current state. */
    public final void loadImages() {
        // Each branch runs the same order: drop all, mark the state's slots, load them, clear the
        // loading flags and restart frame timing. States 3, 6 and 4 reload only while their check
        // slot is still null, so a repeat call there does nothing; states 5 and 8 reload on every
        // call.
        if (gameScreen.screenState == 7) {
            applyCommand(0, 5);
            // This state copies gameScreen.slotNeeded straight into its own slotNeeded without going
            // through case 1. So all three chunk flags must be forced on here, or nothing would load.
            needChunk1 = true;
            needChunk2 = true;
            needChunk3 = true;
            for (int i = 0; i < 68; i++)
                slotNeeded[i] = gameScreen.slotNeeded[i];
            applyCommand(0, 3);
            gameScreen.loading = false;
            gameScreen.loadedOnce = false;
            // lastSecond is stamped in seconds, while frameTime is in milliseconds.
            gameScreen.lastSecond = currentSeconds();
            gameScreen.frameTime = System.currentTimeMillis();
        }
        else if (gameScreen.screenState == 3 && gameScreen.images[65] == null) {
            applyCommand(0, 5);
            applyCommand(56, 1);
            applyCommand(0, 1);
            applyCommand(1, 1);
            applyCommand(55, 1);
            applyCommand(60, 1);
            applyCommand(61, 1);
            applyCommand(65, 1);
            applyCommand(0, 3);
            gameScreen.loading = false;
            gameScreen.loadedOnce = false;
            gameScreen.frameTime = System.currentTimeMillis();
        }
        else if (gameScreen.screenState == 6 && gameScreen.images[66] == null) {
            applyCommand(0, 5);
            applyCommand(56, 1);
            applyCommand(54, 1);
            applyCommand(58, 1);
            applyCommand(59, 1);
            applyCommand(66, 1);
            applyCommand(0, 3);
            gameScreen.loading = false;
            gameScreen.loadedOnce = false;
            gameScreen.frameTime = System.currentTimeMillis();
        }
        else if (gameScreen.screenState == 4 && gameScreen.images[66] == null) {
            applyCommand(0, 5);
            applyCommand(54, 1);
            applyCommand(56, 1);
            applyCommand(58, 1);
            applyCommand(62, 1);
            applyCommand(63, 1);
            applyCommand(64, 1);
            applyCommand(66, 1);
            applyCommand(0, 3);
            gameScreen.loading = false;
            gameScreen.loadedOnce = false;
            gameScreen.frameTime = System.currentTimeMillis();
            // The cast keeps only the low 32 bits of the millisecond clock.
            gameScreen.menuStartTime = (int) gameScreen.frameTime;
            gameScreen.actionPending = true;
        }
        else if (gameScreen.screenState == 5) {
            applyCommand(0, 5);
            applyCommand(56, 1);
            applyCommand(53, 1);
            applyCommand(57, 1);
            applyCommand(64, 1);
            applyCommand(0, 3);
            gameScreen.loading = false;
            gameScreen.loadedOnce = false;
            gameScreen.frameTime = System.currentTimeMillis();
        }
        else if (gameScreen.screenState == 8) {
            applyCommand(0, 5);
            applyCommand(53, 1);
            applyCommand(56, 1);
            applyCommand(0, 3);
            gameScreen.loading = false;
            gameScreen.loadedOnce = false;
            gameScreen.frameTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Set by command 1 and cleared by command 3, one flag per resource file, so a file with no
     * newly marked slot is never opened.
     */
    private boolean needChunk1 = false;
    private boolean needChunk2 = false;
    private boolean needChunk3 = false;
        
    /**
     * True for each image slot the current state wants loaded; command 5 clears all of it and
     * command 2 clears one slot.
     */
    private boolean[] slotNeeded;

    /**
     * Applies a command to an image index: 1 marks it as needed, 2 drops it,
     * 3 loads all needed images, 5 drops all images.
     */
    public final void applyCommand(int index, int command) {
        // Commands 1 and 2 assume slotNeeded already exists, which startApp sees to before calling
        // init on the GameScreen.
        switch (command) {
            case 1:
                if (!slotNeeded[index]) {
                    slotNeeded[index] = true;
                    // The bounds follow the loadRange ranges: slots 0 to 41 sit in the first file,
                    // 42 to 52 in the second, 53 to 67 in the third, so marking slot 55 sets
                    // needChunk3.
                    if (index < 42)
                        needChunk1 = true;
                    else if (index < 53)
                        needChunk2 = true;
                    else
                        needChunk3 = true;
                }
                break;
            case 2:
                // Only the slot is cleared; its chunk flag stays as it was.
                slotNeeded[index] = false;
                gameScreen.images[index] = null;
                break;
            case 5:
                for (int i = 0; i < 68; i++) {
                    slotNeeded[i] = false;
                    gameScreen.images[i] = null;
                }
                // Every image reference is dropped before the collector runs, so the old set can
                // be freed before the new one loads.
                System.gc();
                break;
            case 3:
                try {
                    // Every file here has 3-byte entries, one per slot, so tableSize is slots
                    // times 3: 15 slots give 45, 11 give 33, 42 give 126.
                    if (needChunk3) {
                        resourceName = "Resource3.bin";
                        tableSize = 45;
                        compressedBufferSize = 2024;
                        bufferSize = 2024;
                        entrySize = 3;
                        totalBytes = 9946;
                        compressed = false;
                        loadRange(53, 68);
                        needChunk3 = false;
                    }
                    if (needChunk2) {
                        resourceName = "Resource2.bin";
                        tableSize = 33;
                        compressedBufferSize = 3221;
                        bufferSize = 3221;
                        entrySize = 3;
                        totalBytes = 9728;
                        compressed = false;
                        loadRange(42, 53);
                        needChunk2 = false;
                    }
                    if (needChunk1) {
                        resourceName = "Resource1.bin";
                        tableSize = 126;
                        compressedBufferSize = 595;
                        bufferSize = 595;
                        entrySize = 3;
                        totalBytes = 10550;
                        compressed = false;
                        loadRange(0, 42);
                        needChunk1 = false;
                    }
                    // The loop runs once and so loads only /0.png.
                    gameScreen.rotatedImages = new Image[1];
                    for (int i = 0; i < 1; i++)
                        gameScreen.rotatedImages[i] = Image.createImage("/" + i + ".png");
                } catch (Exception e) {
                    // Any failure in opening, reading or decoding ends the MIDlet and leaves the
                    // remaining chunk flags set.
                    destroyApp(true);
                }
                break;
            default:
                break;
        }
    }

    boolean compressed = false;
    private byte[] table;
    private byte[] data;
    int compressedBufferSize;
    int bufferSize;
    int tableSize = 0;
    int entrySize = 0;
    int totalBytes = 0;
    String resourceName = null;

    /**
     * Each file starts with a table of 3-byte little-endian offsets, one per slot from from to to,
     * counted from the start of the file, which is why pos begins at tableSize. Slots not needed
     * or already loaded are passed over. A missing resource fails at the first read and lands in
     * the catch of command 3.
     */
    private void loadRange(int from, int to) throws IOException {
        // Collects and yields before the two buffers are allocated.
        System.gc();
        Thread.yield();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + resourceName));
        table = new byte[tableSize];
        data = new byte[bufferSize];
        in.readFully(table);
        int pos = tableSize;
        for (int i = from; i < to; i++) {
            if (!slotNeeded[i] || gameScreen.images[i] != null)
                continue;
            // Slot i's entry begins at (i - from) * 3, so slot 55 in the third file reads bytes 6
            // to 8 for its start and bytes 9 to 11, the next slot's start, to find its length.
            int idx = (i - from) * entrySize;
            // For example, the bytes 0x10, 0x02, 0x00 give 0x10 | 0x02 << 8, which is 528.
            int start = (table[idx++] & 0xFF) | ((table[idx++] & 0xFF) << 8) | ((table[idx++] & 0xFF) << 16);
            int len;
            // The last slot has no next entry, so its end is totalBytes, the file's total size.
            if (i == to - 1)
                len = totalBytes - start;
            else
                len = ((table[idx++] & 0xFF) | ((table[idx++] & 0xFF) << 8) | ((table[idx++] & 0xFF) << 16)) - start;
            // The stream only moves forward. Skipped slots are read past here, byte by byte, as
            // skip may stop short, and this needs the table offsets to rise with the slot number.
            while (start > pos) {
                in.readByte();
                pos++;
            }
            // data holds bufferSize bytes, so no single image in the current resource may be
            // longer than that. readFully reads on until the whole image is in.
            in.readFully(data, 0, len);
            gameScreen.images[i] = Image.createImage(data, 0, len);
            // pos tracks the absolute file offset, so the next slot's skip is measured against
            // this image's end.
            pos += len;
        }
        in.close();
        in = null;
        table = null;
        data = null;
        System.gc();
    }

    /** Sets up the game record store if there is none. */
    public final boolean initSaveStore() {
        // Each store method keeps the same pattern: open, work, close, and on any exception close
        // through closeStore and return false.
        RecordStore store = null;
        boolean success = false;
        try {
            store = RecordStore.openRecordStore("BrinoZo", true);
            // Record IDs start at 1, so this adds empty records until IDs 1 to 4 exist; setRecord
            // in the save methods works only on IDs already present.
            while (store.getNextRecordID() <= 4) {
                store.addRecord(null, 0, 0);
            }
            store.closeRecordStore();
            success = true;
        } catch (Exception e) {
            closeStore(store);
        }
        store = null;
        return success;
    }

    /** Saves the game state to the RMS record store. */
    public final boolean saveGame() {
        RecordStore store = null;
        boolean success = false;
        byte[] state = new byte[3];
        byte[] times = new byte[gameScreen.bestTimes.length * 4];
        try {
            store = RecordStore.openRecordStore("BrinoZo", true);
            state[0] = gameScreen.worldNum;
            state[1] = gameScreen.levelNum;
            // goSuper is written inverted, 0 for true and 1 for false, and loadGame reverses it
            // the same way.
            state[2] = (byte) (gameScreen.goSuper ? 0 : 1);
            for (int i = 0; i < gameScreen.bestTimes.length; i++) {
                // Each time is stored big-endian in four bytes, so 1000 becomes 0, 0, 3 and 232.
                times[i * 4] = (byte) ((gameScreen.bestTimes[i] >> 24) & 0xFF);
                times[i * 4 + 1] = (byte) ((gameScreen.bestTimes[i] >> 16) & 0xFF);
                times[i * 4 + 2] = (byte) ((gameScreen.bestTimes[i] >> 8) & 0xFF);
                times[i * 4 + 3] = (byte) (gameScreen.bestTimes[i] & 0xFF);
            }
            store.setRecord(2, state, 0, state.length);
            // fruitsGathered is stored as raw bytes. loadGame reads it back into the same array, so
            // its length must not shrink between a save and a load.
            store.setRecord(3, gameScreen.fruitsGathered, 0, gameScreen.fruitsGathered.length);
            store.setRecord(4, times, 0, times.length);
            store.closeRecordStore();
            success = true;
        } catch (Exception e) {
            closeStore(store);
        }
        store = null;
        state = null;
        times = null;
        return success;
    }

    /** Loads the saved game state from the RMS record store. */
    public final boolean loadGame() {
        RecordStore store = null;
        boolean success = false;
        byte[] state = new byte[3];
        byte[] times = new byte[gameScreen.bestTimes.length * 4];
        try {
            // Opened without create, so a missing store throws and the method returns false with
            // nothing changed.
            store = RecordStore.openRecordStore("BrinoZo", false);
            // initSaveStore leaves record 2 empty, so a size of 0 means nothing has been saved yet
            // and the fields keep their values.
            if (store.getRecordSize(2) > 0) {
                store.getRecord(2, state, 0);
                store.getRecord(3, gameScreen.fruitsGathered, 0);
                store.getRecord(4, times, 0);
                gameScreen.worldNum = state[0];
                gameScreen.levelNum = state[1];
                gameScreen.goSuper = (state[2] == 0);
                for (int i = 0; i < gameScreen.bestTimes.length; i++) {
                    // The top byte is not masked; shifting it by 24 puts its sign bit at bit 31,
                    // where it belongs, so negative times return intact.
                    gameScreen.bestTimes[i] = times[i * 4] << 24;
                    gameScreen.bestTimes[i] |= (times[i * 4 + 1] & 0xFF) << 16;
                    gameScreen.bestTimes[i] |= (times[i * 4 + 2] & 0xFF) << 8;
                    gameScreen.bestTimes[i] |= times[i * 4 + 3] & 0xFF;
                }
                success = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            closeStore(store);
        }
        store = null;
        state = null;
        times = null;
        return success;
    }

    /** Saves the sound state to the RMS record store. */
    public final boolean saveSoundSettings() {
        RecordStore store = null;
        boolean success = false;
        byte[] record = new byte[1];
        try {
            store = RecordStore.openRecordStore("BrinoZo", true);
            record[0] = musicEnabled ? (byte) 1 : (byte) 0;
            // Record 1 holds only the sound flag, apart from the game state in records 2 to 4.
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            success = true;
        } catch (Exception e) {
            closeStore(store);
        }
        store = null;
        record = null;
        return success;
    }

    /** Loads the saved sound state from the RMS record store. */
    public final boolean loadSoundSettings() {
        RecordStore store = null;
        boolean success = false;
        byte[] record = new byte[1];
        try {
            store = RecordStore.openRecordStore("BrinoZo", false);
            // An empty record leaves musicEnabled as it was and the method still returns true.
            if (store.getRecordSize(1) > 0) {
                store.getRecord(1, record, 0);
                musicEnabled = record[0] != 0;
            }
            store.closeRecordStore();
            success = true;
        } catch (Exception e) {
            closeStore(store);
        }
        store = null;
        record = null;
        return success;
    }

    /** Closes a store that a call after its opening left open by throwing. */
    private static void closeStore(RecordStore store) {
        // Exceptions from closing are ignored, as the caller has already failed and returns false
        // either way.
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Returns the current time in seconds. */
    public static final int currentSeconds() {
        // Whole seconds since the epoch; the value fits an int only because the division comes
        // before the cast.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Checks whether two rectangles intersect. */
    public final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch count as crossing: with x1 at 0, w1 at 10 and x2 at 10, the right
        // edge equals x2, so xCross holds. The third clause covers the first box spanning the
        // second, and the first clause covers the reverse.
        boolean xCross = (x1 >= x2 && x1 <= x2 + w2) || (x1 + w1 >= x2 && x1 + w1 <= x2 + w2) || (x1 <= x2 && x1 + w1 >= x2 + w2);
        boolean yCross = (y1 >= y2 && y1 <= y2 + h2) || (y1 + h1 >= y2 && y1 + h1 <= y2 + h2) || (y1 <= y2 && y1 + h1 >= y2 + h2);
        if (xCross && yCross)
            return true;
        else
            return false;
    }

    /** Initializes the sound state. */
    private void resetSoundState() {
        // -1 matches no sound index, so the first playSound always sets up the Sound object.
        currentSound = -1;
        soundPlaying = false;
    }
    
    /** Loads all game sound effects. */
    public final void loadSounds() {
        try {
          // The index each file gets here is the number playSound is called with for it.
          soundData[0] = readAll("enemy_hit.ott");
          soundData[1] = readAll("enem_bubble_hit.ott");
          soundData[2] = readAll("gameover.ott");
          soundData[3] = readAll("gulo_hit.ott");
          soundData[4] = readAll("gulo_push.ott");
          soundData[5] = readAll("level_cleared.ott");
          soundData[6] = readAll("title.ott");
          soundData[7] = readAll("bubble_catches_enemy.ott");
          soundData[8] = readAll("create_bubble.ott");
          soundData[9] = readAll("energy.ott");
          soundData[10] = readAll("get_fruit.ott");
          soundData[11] = readAll("Gulo_catches_bubble.ott");
          soundData[12] = readAll("hurry_up.ott");
          soundData[13] = readAll("throw_bubble.ott");
          soundData[14] = readAll("jump.ott");
          soundData[15] = readAll("intro.ott");
          soundData[16] = readAll("enter_level.ott");
          soundData[17] = readAll("menu_validation.ott");
          soundData[18] = readAll("menu_move.ott");
          soundData[19] = readAll("fa.ott");
        } catch(Exception e) {
          // The catch covers indexing and assignment, while a missing or unreadable file is
          // handled inside readAll.
          destroyApp(true);
        }
    }

    /** Returns the byte data from a sound file. */
    private byte[] readAll(String path) {
        // Reads in pieces of up to 100 bytes and grows the result each time. The loop ends at the
        // end of the stream, so a 250-byte file gives reads of 100, 100 and 50, for 250 bytes in
        // all, and a 200-byte file gives 200. A missing file exits the MIDlet, and the method
        // returns null.
        InputStream in = null;
        byte[] all = null, temp = null;
        int len = 0;
        byte[] buf = new byte[100];
        try {
          in = getClass().getResourceAsStream("/" + path);
          if (in == null) {
            destroyApp(true);
          } else {
            while ((len = in.read(buf)) != -1) {
              if (all == null) {
                all = new byte[len];
                System.arraycopy(buf, 0, all, 0, len);
              } else {
                temp = all;
                all = new byte[temp.length + len];
                System.arraycopy(temp, 0, all, 0, temp.length);
                System.arraycopy(buf, 0, all, temp.length, len);
                temp = null;
              }
            }
            buf = null;
            in.close();
            in = null;
          }
        } catch (Exception e) {
          destroyApp(true);
        }
        return all;
    }

    /** Plays a sound effect, optionally stopping the current one first and looping it. */
    public final void playSound(int soundIndex, boolean stopFirst, boolean loop) {
        try {
            // With sound off the call does nothing, not even the stop asked for by stopFirst.
            if (musicEnabled) {
                if(stopFirst) {
                    stopSound();
                }
                // Replaying the same index reuses the tone already set up and skips release and
                // init.
                if (currentSound != soundIndex) {
                    // An empty slot resets currentSound so the next call with any index sets the
                    // object up again.
                    if (soundData[soundIndex] == null) {
                        currentSound = -1;
                        return;
                    }
                    if (sound == null) {
                        // The format argument 1 is Sound.FORMAT_TONE, the tone format these .ott
                        // data use.
                        sound = new Sound(soundData[soundIndex], 1);
                    } else {
                        // One Sound object is reused: the old tone is released before the new data
                        // is set up.
                        sound.release();
                        sound.init(soundData[soundIndex], 1);
                    }
                    currentSound = soundIndex;
                }
                // A loop count of 0 repeats the sound forever
                if (loop) {
                    sound.play(0);
                } else {
                    sound.play(1);
                }
                soundPlaying = true;
            }
        } catch (Exception e) {
            destroyApp(true);
        }
    }

    /** Stops any sound currently playing. */
    public final void stopSound() {
        // soundPlaying is set by each play and cleared only here, so a sound that ended on its own
        // still gets a stop call.
        if (soundPlaying && sound != null) {
            sound.stop();
            soundPlaying = false;
        }
    }

}
