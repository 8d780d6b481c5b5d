import static brinozo.harness.HeadlessEmulator.call;
import static brinozo.harness.HeadlessEmulator.get;
import static brinozo.harness.HeadlessEmulator.set;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each of the 18 records of myfile.bin, loaded by the canvas's own startLevel at 96x65. */
public class LevelFileTest {

    @Test
    public void nothingReachesBelowALevelAndNothingFallsOutOfItsCellGrid() {
        Nokia n = new Nokia();
        n.await("the main menu", 3, 0);
        for (int id = 0; id < 18; id++) {
            set(n.canvas, "worldNum", id / 6 + 1);
            call(n.canvas, "startLevel", id);
            int height = n.n("levelHeight");
            int[][] solids = (int[][]) get(n.canvas, "solids");
            for (int[] s : solids) {
                // Tutorial 1-1's 120x160 row is 600 tall: its spawn floor at 580 (377 here) lies
                // under the ledge the Nokia player stands on, its opening closed by a platform.
                assertTrue("solid at y " + s[1] + " in level " + id, s[1] + 13 <= height || id == 1 && s[1] == 377);
            }
            for (int[] o : (int[][]) get(n.canvas, "objects")) {
                // A block has its height, a platform moving down goes its travel lower.
                int bottom = o[1] + (o[3] == 3 ? o[4] : 13) + (o[3] == 1 ? Math.max(o[4], 0) : 0);
                assertTrue("object at y " + o[1] + " in level " + id, bottom <= height);
            }
            for (int[] t : (int[][]) get(n.canvas, "triggers")) {
                assertTrue("trigger at y " + t[1] + " in level " + id, t[1] + t[3] <= height);
            }
            if (height % 78 == 0) {
                // Past such a height the player leaves the 78-px cell grid and the MIDlet ends
                // before the fall is seen: the solids must make a floor under every x.
                int covered = 0;
                for (boolean grew = true; grew; ) {
                    grew = false;
                    for (int[] s : solids) {
                        if (s[0] <= covered && s[0] + s[2] > covered) {
                            covered = s[0] + s[2];
                            grew = true;
                        }
                    }
                }
                assertTrue("a floor under level " + id, covered >= n.n("levelWidth"));
            }
        }
    }
}
