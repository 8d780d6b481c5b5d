/*
 * Chooses New Game and counts the presses of 5 needed to leave the story screen (screen 4),
 * expecting 18. It then expects play on the world 2 map, level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New Game: the story pages, then the world 2 map. */
public class NewGameTest {

    @Test
    public void storyPagesLeadToTheWorldTwoMap() {
        Play play = new Play().mainMenu();
        play.choose(1);
        play.emulator.waitFor("the story", 3000, () -> play.num("screen") == 4 && play.num("loading") == 0);
        int pages = 0;
        while (play.num("screen") == 4) {
            play.emulator.press('5');
            pages++;
        }
        assertEquals(18, pages);
        play.playing(6);
        assertEquals(2, play.num("worldNum"));
        assertEquals(0, play.num("levelNum"));
    }
}
