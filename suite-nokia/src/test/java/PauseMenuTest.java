/*
 * Opens the pause menu from tutorial 1-1 with either soft key and walks its six items. Resume
 * returns to play, Sound clears musicEnabled, and Help and About come back to their own items.
 * Main Menu leaves play, and after a fresh start Quit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu of six from the soft keys in play: Resume, Main Menu, Sound, Help, About, Quit. */
public class PauseMenuTest {

    @Test
    public void softKeysOpenSixItemsThatResumeToggleSoundShowPagesAndLeave() {
        Nokia n = new Nokia().toTutorial();
        n.key(-6);
        n.await("the pause menu", 3, 1);
        assertEquals(6, n.n("menuCount"));
        assertEquals(0, n.n("menuIndex"));
        n.key(Nokia.KEY5);
        n.awaitPlay(1, 1);

        n.key(-7);
        n.await("the pause menu again", 3, 1);
        // choose steps down with -2 until menuIndex matches, so it works from wherever the
        // reopened menu stands.
        n.choose(2);
        assertEquals("sound turned off", 0, brinozo.harness.HeadlessEmulator.num(n.game(), "musicEnabled"));
        n.choose(3);
        for (int page = 0; page < 4; page++) {
            assertEquals(5, n.n("menuType"));
            n.key(Nokia.KEY5);
        }
        assertEquals("back on Help", 3, n.n("menuIndex"));
        n.choose(4);
        n.key(Nokia.KEY5);
        n.key(Nokia.KEY5);
        assertEquals(1, n.n("menuType"));
        assertEquals("back on About", 4, n.n("menuIndex"));
        // Three moves up from About (4) reach Main Menu (1): 4 to 3 to 2 to 1.
        n.key(-1);
        n.key(-1);
        n.key(-1);
        n.key(Nokia.KEY5);
        n.await("the main menu", 3, 0);
        assertEquals(1, n.n("menuIndex"));
        // After a restart the canvas is new, so awaitCanvas comes before the tutorial is entered
        // again.
        n.emu.restart();
        n.awaitCanvas();
        n.toTutorial();
        n.key(-6);
        n.await("the pause menu", 3, 1);
        // One move up from Resume (0) wraps round to Quit (5), the last of the six.
        n.key(-1);
        n.key(Nokia.KEY5);
        n.emu.waitFor("the MIDlet to end", 3000, () -> !n.emu.running());
    }
}
