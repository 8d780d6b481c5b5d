import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Load Game after the emulator restarts: the saved world's map with its finished levels. */
public class LoadGameTest {

    @Test
    public void aSavedGameLoadsAfterARestart() {
        Play play = new Play().mainMenu().start(1).playing(6);
        play.activate(Play.STATUE, 1);
        play.playing(7);
        play.finish(5);
        play.emulator.restart();
        play.mainMenu();
        assertEquals(1, play.num("hasSave"));
        play.choose(2);
        play.playing(6);
        assertEquals(2, play.num("worldNum"));
        assertEquals(5, play.num("fruitsGathered", 7));
        assertEquals(-1, play.num("fruitsGathered", 8));
    }
}
