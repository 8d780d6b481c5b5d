import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New Game: the story pages turn on keys, then the tutorial's three levels, then the world 2 map. */
public class NewGameTest {

    @Test
    public void storyPagesThenTheTutorialThenTheWorldTwoMap() {
        Nokia n = new Nokia().toMainMenu();
        n.choose(1);
        n.await("the story", 4, -1);
        n.emu.waitFor("the intro sound", 2000, () -> n.playing() == 15);
        n.key(-5);
        assertEquals("a key skips the picture", 0, n.n("actionPending"));
        for (int page = 0; page < 15; page++) {
            assertEquals(page, n.n("menuIndex"));
            n.key(Nokia.KEY5);
        }
        n.awaitPlay(1, 1);
        assertEquals("the tutorial first", 1, n.n("levelId"));
        assertEquals("its last sign points to the world map", 0, n.n("quitToMenu"));
        n.throughTutorial();
        assertEquals(6, n.n("levelId"));
    }
}
