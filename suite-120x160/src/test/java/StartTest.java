import static brinozo.harness.HeadlessEmulator.num;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** The suite started from its JAD: splash, then the main menu on a key. */
public class StartTest {

    @Test
    public void splashLeavesOnAKeyForTheMainMenuOfFiveItems() {
        HeadlessEmulator emulator = new HeadlessEmulator();
        emulator.waitFor("the canvas", 5000, () -> emulator.current() != null);
        Object canvas = emulator.current();
        emulator.waitFor("the splash", 10000, () -> num(canvas, "loading") == 0);
        assertEquals(6, num(canvas, "menuId"));
        emulator.press(-5);
        emulator.waitFor("the main menu", 2000, () -> num(canvas, "menuId") == 0);
        assertEquals(3, num(canvas, "screen"));
        assertEquals(5, num(canvas, "itemCount"));
        assertEquals(0, num(canvas, "cursor"));
    }
}
