/*
 * Starts the suite and checks the splash (menuId 6), then that select leads to the five-item main
 * menu with the cursor on item 0. It also checks that Load Game does nothing without a save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The suite started from its JAD: splash, then the main menu on a key. */
public class StartTest {

    @Test
    public void splashLeavesOnAKeyForTheMainMenuOfFiveItems() {
        Play play = new Play();
        play.loaded();
        assertEquals(6, play.num("menuId"));
        play.emulator.press(Play.SELECT);
        play.emulator.waitFor("the main menu", 2000, () -> play.num("menuId") == 0);
        assertEquals(3, play.num("screen"));
        assertEquals(5, play.num("itemCount"));
        assertEquals(0, play.num("cursor"));
    }

    @Test
    public void loadGameIsDimmedAndDoesNothingWithoutASave() {
        Play play = new Play().mainMenu();
        assertEquals(0, play.num("hasSave"));
        play.choose(2);
        // 300 ms after choosing Load Game, the main menu must still be showing.
        play.emulator.sleep(300);
        assertEquals(3, play.num("screen"));
        assertEquals(0, play.num("menuId"));
    }
}
