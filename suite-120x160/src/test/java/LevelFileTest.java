/*
 * Loads each of the 18 level records in turn with the canvas's loadLevel, after setting worldNum
 * to id / 6 + 1. For each it checks that the spawn stands on a solid, that there are enough
 * fruits, and that the statues and warps the level needs exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** Each of the 18 records of myfile.bin, loaded by the canvas's own loadLevel. */
public class LevelFileTest {

    @Test
    public void everyLevelHasItsSpawnOnGroundItsFruitsAndAWayOut() {
        Play play = new Play().mainMenu();
        for (int id = 0; id < 18; id++) {
            play.set("worldNum", id / 6 + 1);
            HeadlessEmulator.call(play.canvas, "loadLevel", id);
            assertEquals(id, play.num("levelId"));
            int[][] solids = (int[][]) HeadlessEmulator.get(play.canvas, "solids");
            int[][] coins = (int[][]) HeadlessEmulator.get(play.canvas, "coins");
            int spawnX = play.num("spawnX"), spawnY = play.num("spawnY");
            // A spawn at 0, 0 passes without any solid. Otherwise some solid's top row must equal
            // spawnY with spawnX inside its span, both ends included.
            boolean onGround = spawnX == 0 && spawnY == 0;
            for (int[] s : solids) {
                onGround |= s[1] == spawnY && s[0] <= spawnX && spawnX <= s[0] + s[2];
            }
            assertTrue("spawn of level " + id, onGround);
            int fruits = 0;
            for (int[] c : coins) {
                // Coin kinds 5 and 6 are left out of the fruit count.
                fruits += c[2] == 5 || c[2] == 6 ? 0 : 1;
            }
            int level = id % 6;
            assertTrue("fruits of level " + id, fruits >= play.num("goalFruits"));
            // Every id above 6 that is neither a map (level 0) nor level 5 must hold exactly 20
            // fruits.
            if (id > 6 && level != 0 && level != 5) {
                assertEquals("fruits of level " + id, 20, fruits);
            }
            if (level == 0) {
                for (int statue = 1; statue <= 5; statue++) {
                    play.trigger(Play.STATUE, statue);
                }
                // A map needs statues 1 to 5 and a warp, id 3 on id 6 and id 2 on the others.
                // Play.trigger throws if any of them is missing.
                play.trigger(Play.WARP, id == 6 ? 3 : 2);
            } else {
                play.trigger(Play.STATUE, 0);
            }
        }
    }
}
