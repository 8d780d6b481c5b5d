/*
 * Opens the pause menu with the select key during the tutorial and checks its four items. Resume
 * and Help return to where they started, while Main Menu and Quit leave play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The pause menu in play: Resume, Main Menu, Help, Quit. */
public class PauseTest {

    private Play paused(Play play) {
        play.emulator.press(Play.SELECT);
        play.emulator.waitFor("the pause menu", 2000, () -> play.num("screen") == 3 && play.num("loading") == 0);
        assertEquals(1, play.num("menuId"));
        assertEquals(4, play.num("itemCount"));
        return play;
    }

    @Test
    public void resumeHelpAndMainMenu() {
        Play play = new Play().mainMenu().start(0).playing(1);
        paused(play).choose(0);
        play.playing(1);
        paused(play).choose(2);
        play.emulator.waitFor("help", 2000, () -> play.num("menuId") == 5);
        // The two presses of 5 turn Help's two pages. The pause menu then comes back with the
        // cursor on Help, item 2.
        play.emulator.press('5');
        play.emulator.press('5');
        play.emulator.waitFor("the pause menu", 2000, () -> play.num("menuId") == 1);
        assertEquals(2, play.num("cursor"));
        play.choose(1);
        play.emulator.waitFor("the main menu", 2000, () -> play.num("menuId") == 0);
        // The main menu is still screen 3, the same screen the pause menu is on.
        assertEquals(3, play.num("screen"));
    }

    @Test
    public void quitEndsTheMidlet() {
        Play play = new Play().mainMenu().start(0).playing(1);
        paused(play).choose(3);
        play.emulator.waitFor("the MIDlet to end", 3000, () -> !play.emulator.running());
        assertFalse(play.emulator.running());
    }
}
