import brinozo.harness.HeadlessEmulator;

/** The 120x160 suite in the emulator, with the steps its tests share. */
class Play {

    static final int UP = -10, DOWN = -11, RIGHT = -12, LEFT = -13, SELECT = -14;

    final HeadlessEmulator emulator = new HeadlessEmulator();
    Object canvas;

    /** Waits for the canvas to finish loading its images. */
    void loaded() {
        emulator.waitFor("the canvas", 5000, () -> emulator.current() != null);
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

    int num(String field) {
        return HeadlessEmulator.num(canvas, field);
    }
}
