import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: the loading box, the intro page with the title sound, then the main menu on a key. */
public class StartTest {

    @Test
    public void introThenMainMenuWithLoadGameHighlightedOnceSaved() {
        Nokia n = new Nokia();
        n.await("the intro page", 3, 7);
        n.await("the main menu", 3, 0);
        n.emu.waitFor("the title sound", 2000, () -> n.playing() == 6);
        assertEquals(-1, n.n("menuIndex"));
        n.emu.press(-2);
        n.emu.waitFor("a highlighted item", 2000, () -> n.n("menuIndex") != -1);
        assertEquals("Tutorial without a save", 0, n.n("menuIndex"));
        assertEquals(7, n.n("menuCount"));

        brinozo.harness.HeadlessEmulator.call(n.game(), "saveGame");
        n.emu.restart();
        n.awaitCanvas();
        n.toMainMenu();
        assertEquals("Load Game with a save", 2, n.n("menuIndex"));
    }
}
