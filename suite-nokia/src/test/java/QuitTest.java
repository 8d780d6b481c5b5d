import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Quit, the main menu's last item, ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitEndsTheMidlet() {
        Nokia n = new Nokia().toMainMenu();
        n.key(-1);
        n.key(Nokia.KEY5);
        n.emu.waitFor("the MIDlet to end", 3000, () -> !n.emu.running());
        assertFalse(n.emu.running());
    }
}
