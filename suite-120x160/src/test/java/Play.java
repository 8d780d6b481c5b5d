import brinozo.harness.HeadlessEmulator;

/** The 120x160 suite in the emulator, with the steps its tests share. */
class Play {

    static final int UP = -10, DOWN = -11, RIGHT = -12, LEFT = -13, SELECT = -14;
    static final int STATUE = 4, WARP = 8, HINT = 16;

    final HeadlessEmulator emulator = new HeadlessEmulator();
    Object canvas;

    /** Waits for the canvas to finish loading its images. */
    void loaded() {
        Object before = canvas;
        emulator.waitFor("the canvas", 5000, () -> emulator.current() != null && emulator.current() != before);
        canvas = emulator.current();
        emulator.waitFor("loading", 10000, () -> num("loading") == 0);
    }

    /** Starts the suite and leaves the splash for the main menu. */
    Play mainMenu() {
        loaded();
        emulator.press(SELECT);
        emulator.waitFor("the main menu", 2000, () -> num("menuId") == 0);
        return this;
    }

    /** Moves the menu cursor to the item and confirms it. */
    void choose(int item) {
        while (num("cursor") != item) {
            emulator.press(DOWN);
        }
        emulator.press(SELECT);
    }

    /** From the main menu: Tutorial, or New Game through its story pages to the world 2 map. */
    Play start(int item) {
        choose(item);
        if (item == 1) {
            emulator.waitFor("the story", 3000, () -> num("screen") == 4 && num("loading") == 0);
            while (num("screen") == 4) {
                emulator.press('5');
            }
        }
        return playing();
    }

    /** Waits until play runs: loaded, past the level's opening and before any exit animation. */
    Play playing() {
        emulator.waitFor("play", 10000, () -> num("screen") == 7 && num("loading") == 0 && num("state") != 8 && num("state") != 9);
        return this;
    }

    /** Waits for play on the level with that index (a row of levelData). */
    Play playing(int levelId) {
        emulator.waitFor("level " + levelId, 10000, () -> num("levelId") == levelId);
        return playing();
    }

    int num(String field) {
        return HeadlessEmulator.num(canvas, field);
    }

    int num(String field, int index) {
        return HeadlessEmulator.num(canvas, field, index);
    }

    void set(String field, Object value) {
        HeadlessEmulator.set(canvas, field, value);
    }

    /**
     * Puts the player's feet at a point of the level, in pixels. The play loop's thread may undo
     * one placing (a frame caps a move at 20 px from where it began), so it is placed again then.
     */
    void place(int x, int y) {
        for (int tries = 0; tries < 5; tries++) {
            set("velX", 0);
            set("velY", 0);
            set("playerX", x << 16);
            set("playerY", y << 16);
            HeadlessEmulator.sleep(20);
            if (Math.abs(num("playerX") - (x << 16)) >> 16 < 20 && Math.abs(num("playerY") - (y << 16)) >> 16 < 20) {
                return;
            }
        }
    }

    /** The level's trigger of that type and id: x, y, width, height, type, id. */
    int[] trigger(int type, int id) {
        for (int[] t : (int[][]) HeadlessEmulator.get(canvas, "triggers")) {
            if (t[4] == type && t[5] == id) {
                return t;
            }
        }
        throw new AssertionError("no trigger " + type + "/" + id + " in level " + num("levelId"));
    }

    /** Stands at the foot of the trigger and presses 5 there, again while a walker pushes the player off. */
    void activate(int type, int id) {
        int[] t = trigger(type, id);
        for (int tries = 0; tries < 20 && num("state") != 9; tries++) {
            place(t[0] + t[2] / 2, t[1] + t[3]);
            emulator.press('5');
            HeadlessEmulator.sleep(100);
        }
    }

    /** Finishes the level at its exit statue with that many fruits, as if gathered. */
    void finish(int fruits) {
        set("fruitCount", fruits);
        activate(STATUE, 0);
        emulator.waitFor("the result screen", 5000, () -> num("screen") == 6 && num("menuId") == 2 && num("loading") == 0);
    }

    /** Picks a choice of the result screen: 0 Retry, 1 World Map. */
    void result(int choice) {
        while (num("cursor") != choice) {
            emulator.press(DOWN);
        }
        emulator.press('5');
    }

    /** On a world map, enters the level of that statue with 5. */
    Play enter(int statue) {
        int map = num("levelId");
        activate(STATUE, statue);
        return playing(map + statue);
    }

    /** Holds a key for a while, as a player does to run or jump. */
    void hold(int key, long millis) {
        emulator.hold(key);
        HeadlessEmulator.sleep(millis);
        emulator.release(key);
    }
}
