/*
 * Finishes world 2's level 1 through Play.finish. It checks the result screen's default choice,
 * the fruit record that is saved, where World Map puts the player, and that Retry keeps only a
 * higher count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** Finishing a level at its exit statue: the result screen, its choices, the record saved. */
public class FinishTest {

    private Play levelOne() {
        Play play = new Play().mainMenu().start(1).playing(6);
        return play.enter(1);
    }

    @Test
    public void goalReachedSavesTheFruitsAndWorldMapReturnsToTheStatueWithItsGateOpen() {
        Play play = levelOne();
        play.finish(6);
        assertEquals(1, play.num("cursor"));
        assertEquals(6, play.num("fruitsGathered", 7));
        assertEquals(1, play.num("hasSave"));
        play.result(1);
        play.playing(6);
        int[] statue = play.trigger(Play.STATUE, 1);
        // World Map puts the player back at statue 1, 10 pixels right of its left edge, compared
        // in whole pixels after the 16.16 shift.
        assertEquals(statue[0] + 10, play.num("playerX") >> 16);
        for (int[] gate : (int[][]) HeadlessEmulator.get(play.canvas, "objects")) {
            if (gate[3] == 6) {
                // Each type 6 gate must have [6] of 1 exactly when its [4] / 10 is at most 1.
                assertEquals(gate[4] / 10 <= 1 ? 1 : 0, gate[6]);
            }
        }
    }

    @Test
    public void retryRestartsTheLevelAndOnlyABetterResultIsKept() {
        Play play = levelOne();
        play.finish(9);
        // The white pixel count of the message line measures its length, so the longer new-record
        // text gives a larger number than plain success.
        int newHighScore = messageInk(play);
        play.result(0);
        play.playing(7);
        assertEquals(5, play.num("lives"));
        assertTrue(play.num("timeLeft") >= play.num("timeLimit") - 1);
        play.finish(6);
        assertTrue("\"New high score!!\" is longer than \"Success!!\"", newHighScore > messageInk(play));
        assertEquals(9, play.num("fruitsGathered", 7));
        play.result(0);
        play.playing(7);
        // Two fruits fall short of the goal, so the cursor stays on Retry and the stored record of
        // 9 is unchanged.
        play.finish(2);
        assertEquals(0, play.num("cursor"));
        assertEquals(9, play.num("fruitsGathered", 7));
    }

    /** White pixels of the result's message line (drawn at 17, 64). */
    private static int messageInk(Play play) {
        return play.emulator.whitePixels(15, 111, 64, 77);
    }
}
