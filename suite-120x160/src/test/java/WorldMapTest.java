/*
 * On the world 2 map, walks with 6, stands at statue 1 until its sign shows and enters level 7
 * with 5. A second test warps to world 3 and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world map: walking, statue signs, entering a level with 5, warps. */
public class WorldMapTest {

    @Test
    public void walkToAStatueSeeItsSignAndEnterItsLevel() {
        Play play = new Play().mainMenu().start(1).playing(6);
        int x = play.num("playerX");
        play.hold('6', 400);
        assertTrue(play.num("playerX") > x);
        int[] statue = play.trigger(Play.STATUE, 1);
        // The feet go 10 pixels in from the statue's left edge and 40 below its top.
        play.place(statue[0] + 10, statue[1] + 40);
        play.emulator.waitFor("the statue's sign", 2000, () -> play.num("hasTrigger") == 1 && play.num("triggerId") == 1);
        play.emulator.press('5');
        play.playing(7);
        assertEquals(2, play.num("worldNum"));
        assertEquals(1, play.num("levelNum"));
    }

    @Test
    public void warpStatueLeadsToTheOtherWorldsMap() {
        Play play = new Play().mainMenu().start(1).playing(6);
        play.activate(Play.WARP, 3);
        play.playing(12);
        assertEquals(3, play.num("worldNum"));
        int[] arrival = play.trigger(Play.WARP, 2);
        // On arrival in world 3, the player stands 10 pixels right of warp 2's left edge, compared
        // in whole pixels.
        assertEquals(arrival[0] + 10, play.num("playerX") >> 16);
        play.activate(Play.WARP, 2);
        play.playing(6);
        assertEquals(2, play.num("worldNum"));
    }
}
