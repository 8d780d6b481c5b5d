/*
 * Enters world 2 levels and tutorial 1-3 through Nokia's helpers and drives play by taps, held
 * keys and direct field writes. Positions are read in 16.16 fixed point, pixels shifted left by
 * 16. Rows fetched once are polled in later waits, relying on them being the canvas's own arrays.
 */
import static brinozo.harness.HeadlessEmulator.get;
import static brinozo.harness.HeadlessEmulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** Playing a level: jump, a platform, the hurry warning, time up, a brick, an enemy, spikes, the switch. */
public class PlayTest {

    @Test
    public void jumpPlatformHurryAndTimeUp() {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(4, 1));
        n.awaitPlay(2, 1);
        // The level's bottom floor: from the spawn the level's top would cut the jump short.
        n.place(20, 880 * 13 / 20);
        // Gives the play loop time to settle the player on the floor before its y is taken as the
        // baseline.
        HeadlessEmulator.sleep(100);
        int floor = n.n("playerY");
        n.tap(-1);
        int[] peak = {floor};
        // y grows downward, so the smallest y seen is the peak. The wait ends only once the player
        // is back at the floor y with actionState 0.
        n.emu.waitFor("the landing", 4000, () -> {
            peak[0] = Math.min(peak[0], n.n("playerY"));
            return peak[0] < floor && n.n("playerY") == floor && n.n("actionState") == 0;
        });
        // 36 px, the 120x160 jump scaled by 13/20.
        assertTrue("a jump of " + (floor - peak[0] >> 16) + " px", floor - peak[0] >> 16 >= 33);

        // Key 51 creates a bubble; its row at spawnIdx must then have a positive [2].
        n.tap(51);
        n.emu.waitFor("the create sound", 2000, () -> n.playing() == 8);
        int[][] bubbles = (int[][]) get(n.canvas, "platforms");
        assertTrue(bubbles[n.n("spawnIdx")][2] > 0);

        // floor >> 16 turns the fixed-point y back into pixels for place.
        n.place(20, floor >> 16);
        n.emu.waitFor("the blink", 5000, () -> n.n("invulnTimer") <= 0);
        set(n.canvas, "timeLeft", 30);
        // Dropping timeLeft to 30 must set hurryWarned and play sound 12, and dropping it to 1
        // below then runs into the failure screen.
        n.emu.waitFor("the hurry sound", 3000, () -> n.playing() == 12);
        assertEquals(1, n.n("hurryWarned"));
        set(n.canvas, "timeLeft", 1);
        n.await("the failure screen at time up", 6, 3);
    }

    /** The level's first object (brick, block, switch) of the type: x, y, width, type, id, ..., [6] taken/open. */
    private static int[] object(Nokia n, int type) {
        for (int[] o : (int[][]) get(n.canvas, "objects")) {
            if (o[3] == type) {
                return o;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /**
     * The map door of type 4 whose id is the level number leads to that level.
     */
    private static Nokia level(int world, int level) {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(4, level));
        n.awaitPlay(world, level);
        return n;
    }

    @Test
    public void brickTakenByWalkingIntoItIsThrownWithFive() {
        Nokia n = level(2, 2);
        int[] brick = object(n, 5);
        // Feet 21 px right of the brick's x and level with its bottom (y + 13), so holding -3
        // walks the player into it.
        n.place(brick[0] + 13 + 8, brick[1] + 13);
        n.emu.hold(-3);
        n.emu.waitFor("the brick carried", 3000, () -> n.n("throwing") == 1);
        n.emu.release(-3);
        assertEquals("a brick, not a bubble", 1, n.n("throwType"));
        // [6] of the same row turns to 1 once the brick is taken.
        assertEquals(1, brick[6]);
        n.tap(Nokia.KEY5);
        n.emu.waitFor("the brick thrown", 2000, () -> n.n("throwing") == 0 && n.n("throwActive") == 1);
        assertEquals("the throw sound", 13, n.playing());
    }

    @Test
    public void bubbleStoodOnIsTakenWithEight() {
        Nokia n = level(2, 1);
        n.tap(51);
        int[][] bubbles = (int[][]) get(n.canvas, "platforms");
        int[] bubble = bubbles[n.n("spawnIdx")];
        n.emu.waitFor("a bubble", 2000, () -> bubble[2] > 0);
        // Feet 6 px in from the bubble's x and 4 px above its top, so the player drops onto it;
        // landing puts playerY at the bubble's y shifted left 16.
        n.place(bubble[0] + 6, bubble[1] - 4);
        n.emu.waitFor("the landing on it", 2000, () -> n.n("playerY") == bubble[1] << 16 && n.n("actionState") == 0);
        n.emu.hold(-2);
        n.emu.waitFor("the bubble carried", 2000, () -> n.n("throwing") == 1);
        n.emu.release(-2);
        assertEquals("a bubble, not a brick", 0, n.n("throwType"));
        assertEquals(0, bubble[2]);
    }

    @Test
    public void anEnemyHurtsAndAStompDefeatsIt() {
        Nokia n = level(2, 2);
        int[] enemy = ((int[][]) get(n.canvas, "enemies"))[0];
        assertEquals("a walker that hurts and can be stomped", 6, enemy[2]);
        // Standing at ([8], [9]) touches the walker and costs one life, 5 down to 4.
        n.place(enemy[8], enemy[9]);
        n.emu.waitFor("the hurt", 2000, () -> n.n("lives") == 4);
        // Clearing invulnTimer after the hurt lets the stomp from 16 px above register; lives must
        // stay at 4.
        n.place(enemy[8], enemy[9] - 16);
        HeadlessEmulator.sleep(50);
        set(n.canvas, "invulnTimer", 0);
        n.emu.waitFor("the stomp", 3000, () -> (enemy[6] & 8) != 0);
        assertEquals(4, n.n("lives"));
    }

    @Test
    public void spikesHurtAndTheSwitchOpensItsYellowBlocks() {
        Nokia n = new Nokia().toTutorial();
        // From 1-1 each exit of type 4 with id 0 leads on, to 1-2 and then to 1-3.
        for (int level = 2; level <= 3; level++) {
            n.enter(n.door(4, 0));
            n.awaitPlay(1, level);
        }
        int[][] doors = (int[][]) get(n.canvas, "triggers");
        int[] spikes = doors[n.door(1, 0)];
        n.place(spikes[0] + spikes[2] / 2, spikes[1] + spikes[3]);
        n.emu.waitFor("the spikes", 2000, () -> n.n("lives") == 4);
        int[] lever = object(n, 7);
        // Feet 26 px below the lever's bottom (y + 13 + 26), so the jump on -1 reaches it from
        // below.
        n.place(lever[0] + 6, lever[1] + 13 + 26);
        HeadlessEmulator.sleep(50);
        set(n.canvas, "invulnTimer", 0);
        n.tap(-1);
        n.emu.waitFor("the switch", 3000, () -> lever[7] == 1);
        for (int[] block : (int[][]) get(n.canvas, "objects")) {
            if (block[3] == 6) {
                // A type-6 block reads 1 in [6] only when its id [4] matches the lever's; every
                // other block reads 0.
                assertEquals("yellow block of switch " + lever[4], block[4] == lever[4] ? 1 : 0, block[6]);
            }
        }
        assertEquals(4, n.n("lives"));
    }
}
