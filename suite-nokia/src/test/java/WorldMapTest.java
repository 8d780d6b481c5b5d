/*
 * The player walks right and the test checks the map's arrows, rotated images and closed gates. It
 * then steps onto statue 1's trigger, waits for the sign, enters the level and leaves it. It
 * checks that the player lands back at the statue, then takes warp door(8, -1) into level 12.
 */
import static brinozo.harness.HeadlessEmulator.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world map: walking, statue signs, the arrows, closed gates, 5 enters a level, warps. */
public class WorldMapTest {

    @Test
    public void walkReadEnterAndWarp() {
        Nokia n = new Nokia().toWorldMap();
        int x = n.n("playerX");
        n.emu.hold(-4);
        n.emu.waitFor("a walk to the right", 3000, () -> n.n("playerX") > x + (5 << 16));
        n.emu.release(-4);

        int[][] arrows = (int[][]) get(n.canvas, "arrows");
        assertEquals(4, arrows.length);
        assertNotNull(((Object[]) get(n.canvas, "rotatedImages"))[0]);
        // Objects with 6 in column 3 and a positive column 4 are treated as gates, and column 6
        // must still be 0.
        for (int[] gate : (int[][]) get(n.canvas, "objects")) {
            if (gate[3] == 6 && gate[4] > 0) {
                assertEquals("a gate stays closed with no level done", 0, gate[6]);
            }
        }

        int statue = n.door(4, 1);
        int[][] doors = (int[][]) get(n.canvas, "triggers");
        n.place(doors[statue][0] + 5, doors[statue][1] + doors[statue][3]);
        // Both the trigger flag and id 1 must hold, so only statue 1's sign passes.
        n.emu.waitFor("the statue's sign", 2000, () -> n.n("hasTrigger") == 1 && n.n("triggerId") == 1);
        n.enter(statue);
        n.awaitPlay(2, 1);
        assertEquals(7, n.n("levelId"));

        n.enter(n.door(4, 0));
        n.await("the result", 6, 2);
        // Key -2 and then 5 on the result page lead back to the map.
        n.key(-2);
        n.key(Nokia.KEY5);
        n.awaitPlay(2, 0);
        assertTrue("back at statue 1", Math.abs((n.n("playerX") >> 16) - doors[statue][0] - 5) <= 1);
        n.enter(n.door(8, -1));
        n.awaitPlay(3, 0);
        assertEquals(12, n.n("levelId"));
    }
}
