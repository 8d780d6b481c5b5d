import static brinozo.harness.HeadlessEmulator.get;
import static brinozo.harness.HeadlessEmulator.num;

import brinozo.harness.HeadlessEmulator;

/** The Nokia MIDlet started in the headless emulator, and the steps the tests share. */
class Nokia {
    static final int KEY5 = 53;
    final HeadlessEmulator emu;
    Object canvas;

    Nokia() {
        emu = new HeadlessEmulator();
        awaitCanvas();
    }

    void awaitCanvas() {
        emu.waitFor("the canvas", 5000, () -> emu.current() != null);
        canvas = emu.current();
    }

    Object game() {
        return get(canvas, "game");
    }

    int n(String field) {
        return num(canvas, field);
    }

    /** Waits until loading is over and the state and menu are as given. */
    void await(String what, int state, int menuType) {
        emu.waitFor(what, 10000, () -> n("loading") == 0 && n("finishing") == 0
                && n("screenState") == state && (menuType < 0 || n("menuType") == menuType));
    }

    /** From the start to the main menu, its first item highlighted by a key. */
    Nokia toMainMenu() {
        await("the main menu", 3, 0);
        emu.press(-2);
        emu.waitFor("an item", 2000, () -> n("menuIndex") >= 0);
        return this;
    }

    /** Presses a key and gives the MIDlet time to act on it. */
    void key(int code) {
        emu.press(code);
        HeadlessEmulator.sleep(100);
    }

    /** Holds a key as long as a short press on a phone lasts, for the play loop to see it. */
    void tap(int code) {
        emu.hold(code);
        HeadlessEmulator.sleep(150);
        emu.release(code);
    }

    /** Moves down the current menu to the item and confirms it. */
    void choose(int item) {
        while (n("menuIndex") != item) {
            key(-2);
        }
        key(KEY5);
    }

    /** Waits for play (state 7) with loading over, in the world and level given (-1: any level). */
    void awaitPlay(int world, int level) {
        emu.waitFor("play in " + world + "-" + level, 10000, () -> n("loading") == 0 && n("finishing") == 0
                && n("screenState") == 7 && n("worldNum") == world && (level < 0 || n("levelNum") == level)
                && n("actionState") != 8);
    }

    /** The index of the level's first door of the type with the id (-1 for any id). */
    int door(int type, int id) {
        int[][] doors = (int[][]) get(canvas, "triggers");
        for (int i = 0; i < doors.length; i++) {
            if (doors[i][4] == type && (id < 0 || doors[i][5] == id)) {
                return i;
            }
        }
        throw new AssertionError("no door of type " + type + " and id " + id);
    }

    /**
     * Puts the player's feet at the pixel given, standing still. The play loop's thread may undo
     * one placing (a frame caps a move at 13 px from where it began), so it is placed again then.
     */
    void place(int x, int y) {
        int px = x << 16, py = y << 16;
        for (int tries = 0; tries < 5; tries++) {
            HeadlessEmulator.set(canvas, "velX", 0);
            HeadlessEmulator.set(canvas, "velY", 0);
            HeadlessEmulator.set(canvas, "prevX", px);
            HeadlessEmulator.set(canvas, "prevY", py);
            HeadlessEmulator.set(canvas, "playerX", px);
            HeadlessEmulator.set(canvas, "playerY", py);
            HeadlessEmulator.sleep(20);
            if (Math.abs(n("playerX") - px) >> 16 < 13 && Math.abs(n("playerY") - py) >> 16 < 13) {
                return;
            }
        }
    }

    /** Puts the player in front of a door and presses 5 there. */
    void enter(int door) {
        int[][] doors = (int[][]) get(canvas, "triggers");
        // The play loop runs on its own thread: 5 counts once it has seen the player there, which
        // place() waits a frame for.
        emu.waitFor("the player at the door", 2000, () -> {
            place(doors[door][0] + doors[door][2] / 2, doors[door][1] + doors[door][3]);
            return n("hasTrigger") == 1 && n("triggerId") == (byte) doors[door][5] && n("triggerType") == (byte) doors[door][4];
        });
        key(KEY5);
    }

    /** From the main menu into the tutorial's first level. */
    Nokia toTutorial() {
        toMainMenu();
        choose(0);
        awaitPlay(1, 1);
        return this;
    }

    /** From the main menu through New Game's story and the tutorial to the world 2 map. */
    Nokia toWorldMap() {
        toMainMenu();
        choose(1);
        await("the story", 4, -1);
        for (int page = 0; page <= 15; page++) {
            key(KEY5);
        }
        return throughTutorial();
    }

    /** From tutorial level 1, New Game's way: each level's exit, then the world 2 map. */
    Nokia throughTutorial() {
        for (int level = 1; level <= 3; level++) {
            awaitPlay(1, level);
            enter(door(4, 0));
        }
        awaitPlay(2, 0);
        return this;
    }

    /** Gathers every fruit of the level by standing on each in turn. */
    void gatherFruits() {
        int[][] pickups = (int[][]) get(canvas, "pickups");
        for (int[] p : pickups) {
            if (p[2] < 5) {
                place(p[0], p[1] + 4);
                emu.waitFor("the fruit", 2000, () -> (p[3] & 1) == 0);
            }
        }
    }

    /** The sound the MIDlet last asked for, or -1 when nothing plays. */
    int playing() {
        Object sound = get(game(), "sound");
        return sound != null && num(sound, "playing") == 1 ? num(game(), "currentSound") : -1;
    }
}
