/*
 * From the main menu, checks that Help shows its two pages and then returns to its own item, and
 * that Quit stops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The main menu's Help and Quit. */
public class MenuTest {

    @Test
    public void helpShowsItsTwoPagesThenReturnsToItsItem() {
        Play play = new Play().mainMenu();
        play.choose(3);
        play.emulator.waitFor("help", 2000, () -> play.num("menuId") == 5);
        // The cursor counts help pages. After the second page the menu comes back with the cursor
        // on Help, item 3 of 5.
        assertEquals(0, play.num("cursor"));
        play.emulator.press(Play.SELECT);
        play.emulator.waitFor("the second page", 2000, () -> play.num("cursor") == 1);
        assertEquals(5, play.num("menuId"));
        play.emulator.press(Play.SELECT);
        play.emulator.waitFor("the main menu", 2000, () -> play.num("menuId") == 0);
        assertEquals(3, play.num("cursor"));
        assertEquals(5, play.num("itemCount"));
    }

    @Test
    public void quitEndsTheMidlet() {
        Play play = new Play().mainMenu();
        play.choose(4);
        play.emulator.waitFor("the MIDlet to end", 3000, () -> !play.emulator.running());
        assertFalse(play.emulator.running());
    }
}
