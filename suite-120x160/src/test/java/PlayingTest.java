/*
 * Plays world 2's level 1, and the tutorial's third level, by holding keys, placing the player
 * with Play.place and writing canvas fields. After each step it waits for the matching field to
 * change: movement, a jump, a platform, fruit, the clock, hurts, a stomp, falling off, spikes, a
 * thrown brick and a switch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** Playing a level: moves, fruits, enemies, hazards, the time limit, lives, falling off. */
public class PlayingTest {

    private Play levelOne() {
        Play play = new Play().mainMenu().start(1).playing(6);
        return play.enter(1);
    }

    private static int[][] table(Play play, String name) {
        return (int[][]) HeadlessEmulator.get(play.canvas, name);
    }

    /**
     * Returns the first row of the objects table whose type column [3] matches. If none does, an
     * AssertionError names the type.
     */
    private static int[] object(Play play, int type) {
        for (int[] o : table(play, "objects")) {
            if (o[3] == type) {
                return o;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    private void failureScreen(Play play) {
        play.emulator.waitFor("the failure screen", 5000, () -> play.num("screen") == 6 && play.num("menuId") == 3);
    }

    @Test
    public void runJumpAndCreatePlatforms() {
        Play play = levelOne();
        int x = play.num("playerX");
        play.hold('6', 400);
        assertTrue(play.num("playerX") > x);
        int ground = play.num("playerY");
        play.emulator.hold('2');
        // playerY is 16.16, so the 10-pixel rise is compared as 10 << 16 and the landing as the
        // exact starting value.
        play.emulator.waitFor("the jump", 2000, () -> play.num("playerY") < ground - (10 << 16));
        play.emulator.release('2');
        play.emulator.waitFor("the landing", 3000, () -> play.num("playerY") == ground);
        play.hold('3', 150);
        // Key 3 makes a platform. The wait passes once any row of platforms has a nonzero [3].
        play.emulator.waitFor("a platform", 2000, () -> {
            for (int[] p : table(play, "platforms")) {
                if (p[3] > 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void fruitsCountAndTheTimeLimitEndsThePlay() {
        Play play = levelOne();
        int[] fruit = table(play, "coins")[0];
        // The feet go 8 pixels below the first fruit's point, so the player overlaps it.
        play.place(fruit[0], fruit[1] + 8);
        play.emulator.waitFor("the fruit", 2000, () -> play.num("fruitCount") == 1);
        // With one second left the clock runs out, and the test expects lives to fall to 0 and the
        // failure screen (menuId 3) to follow.
        play.set("timeLeft", 1);
        play.emulator.waitFor("time up", 3000, () -> play.num("lives") == 0);
        failureScreen(play);
    }

    @Test
    public void enemiesHurtAStompDefeatsThemAndFallingOffFails() {
        Play play = levelOne();
        int[] enemy = table(play, "enemies")[0];
        play.place(enemy[0], enemy[1]);
        play.emulator.waitFor("the hurt", 2000, () -> play.num("lives") == 4);
        int[] other = table(play, "enemies")[1];
        // The second enemy is approached from 24 pixels above. Zeroing invulnTimer keeps the
        // earlier hurt from blocking the stomp. other is the canvas's own row, so the wait sees
        // bit 8 appear in its [6].
        play.place(other[0], other[1] - 24);
        play.set("invulnTimer", 0);
        play.emulator.waitFor("the stomp", 3000, () -> (other[6] & 8) != 0);
        assertEquals(4, play.num("lives"));
        // 40 pixels below the level's bottom is off the map, which ends play on the failure
        // screen.
        play.place(60, play.num("levelHeight") + 40);
        failureScreen(play);
    }

    @Test
    public void spikesHurtBricksAreThrownAndTheSwitchOpensTheYellowBlocks() {
        // The tutorial's levels 1 and 2 are left by their exit statues to reach level 3, which has
        // the spikes, brick and switch used below.
        Play play = new Play().mainMenu().start(0).playing(1);
        play.activate(Play.STATUE, 0);
        play.playing(2);
        play.activate(Play.STATUE, 0);
        play.playing(3);
        int[] spikes = play.trigger(1, 0);
        play.place(spikes[0] + 10, spikes[1] + 10);
        play.emulator.waitFor("the spikes", 2000, () -> play.num("lives") == 4);
        int[] brick = object(play, 5);
        // Standing 12 pixels left of the brick and walking right picks it up (throwing 1).
        // Pressing 5 then throws it.
        play.place(brick[0] - 12, brick[1] + 20);
        play.set("invulnTimer", 0);
        play.hold('6', 300);
        play.emulator.waitFor("the brick picked up", 2000, () -> play.num("throwing") == 1);
        play.emulator.press('5');
        assertEquals(1, play.num("throwActive"));
        int[] lever = object(play, 7);
        // The player is placed 30 pixels lower than under the brick and jumps with 2. The lever's
        // [7] turns 1, and every type 6 block sharing its [4] must then have [6] of 1.
        play.place(lever[0] + 10, lever[1] + 20 + 30);
        play.hold('2', 300);
        play.emulator.waitFor("the switch", 3000, () -> lever[7] == 1);
        for (int[] block : table(play, "objects")) {
            if (block[3] == 6 && block[4] == lever[4]) {
                assertEquals(1, block[6]);
            }
        }
    }
}
