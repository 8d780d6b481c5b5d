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
        emu.waitFor(what, 10000, () -> n("needsUpdate") == 0 && n("finishing") == 0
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

    /** Moves down the current menu to the item and confirms it. */
    void choose(int item) {
        while (n("menuIndex") != item) {
            key(-2);
        }
        key(KEY5);
    }

    /** The sound the MIDlet last asked for, or -1 when nothing plays. */
    int playing() {
        Object sound = get(game(), "sound");
        return sound != null && num(sound, "playing") == 1 ? num(game(), "currentSound") : -1;
    }
}
