/*
 * The loop plays the three tutorial levels in order. In each one it puts the player on that
 * level's sign, checks that the hint panel opens on its first page, then leaves through door(4,
 * 0). Level 2 first drops the player onto the pit's spikes and checks that play goes on. After the
 * last level the main menu opens with New Game highlighted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial from the main menu: its hint panels, a fall into level 2's pit, its three levels, then the main menu. */
public class TutorialTest {

    @Test
    public void hintPanelsThenThreeLevelsThenTheMainMenu() {
        Nokia n = new Nokia().toTutorial();
        for (int level = 1; level <= 3; level++) {
            n.awaitPlay(1, level);
            int[][] doors = (int[][]) brinozo.harness.HeadlessEmulator.get(n.canvas, "triggers");
            if (level == 2) {
                int[] spikes = doors[n.door(1, 0)];
                // Column 0 plus half of column 2 gives the middle of the spikes' span, and the
                // player starts 20 above column 1.
                n.place(spikes[0] + spikes[2] / 2, spikes[1] - 20);
                n.emu.waitFor("the spikes on the pit's floor", 2000, () -> n.n("lives") == 4);
                assertTrue("play goes on", n.emu.running() && n.n("screenState") == 7);
            }
            // Each level's sign has its own index: 0, 7 and 13.
            int sign = n.door(16, level == 1 ? 0 : level == 2 ? 7 : 13);
            // Five in from the sign's left edge, at column 1 plus column 3.
            n.place(doors[sign][0] + 5, doors[sign][1] + doors[sign][3]);
            n.emu.waitFor("the hint panel", 2000, () -> n.n("hoverIndex") == sign);
            assertTrue(n.n("hintFirstPage") == 1);
            n.enter(n.door(4, 0));
        }
        n.await("the main menu", 3, 0);
        assertEquals("back on New Game", 1, n.n("menuIndex"));
        assertEquals(7, n.n("menuCount"));
    }
}
