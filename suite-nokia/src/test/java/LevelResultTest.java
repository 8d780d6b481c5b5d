/*
 * Finishes world 2's level 1 and checks the result screen, the sound and the fruit record. It then
 * checks that the record survives a restart through Load Game, and that a weaker second finish
 * leaves the better count in place.
 */
import static brinozo.harness.HeadlessEmulator.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level finished with its fruits: the result screen, the record saved and kept on a load. */
public class LevelResultTest {

    @Test
    public void fruitsGatheredAreSavedAndLoadedAfterARestart() {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(4, 1));
        n.awaitPlay(2, 1);
        n.gatherFruits();
        int gathered = n.n("fruitCount");
        assertEquals(n.n("requiredCount") <= gathered, true);
        n.enter(n.door(4, 0));
        n.await("the result", 6, 2);
        n.emu.waitFor("the level-cleared sound", 2000, () -> n.playing() == 5);
        assertEquals("World Map highlighted", 1, n.n("menuIndex"));
        // Slot 7 is world 2's level 1: (2 - 1) * 6 + 1 = 7.
        assertEquals(gathered, num(n.canvas, "fruitsGathered", 7));

        n.key(Nokia.KEY5);
        n.awaitPlay(2, 0);
        // A restart brings up a new canvas, so awaitCanvas must run before any field is read
        // again.
        n.emu.restart();
        n.awaitCanvas();
        n.toMainMenu();
        assertEquals("Load Game highlighted", 2, n.n("menuIndex"));
        n.key(Nokia.KEY5);
        n.awaitPlay(2, 0);
        assertEquals(gathered, num(n.canvas, "fruitsGathered", 7));
    }

    @Test
    public void aSecondFinishWithFewerFruitsKeepsTheRecord() {
        Nokia n = new Nokia().toWorldMap();
        int best = 0;
        int[] ink = new int[2];
        // ink[more / 2] puts the first finish, two over the requirement, in ink[1] and the second,
        // exactly at it, in ink[0].
        for (int more : new int[] {2, 0}) {
            n.enter(n.door(4, 1));
            n.awaitPlay(2, 1);
            int fruits = n.n("requiredCount") + more;
            best = Math.max(best, fruits);
            brinozo.harness.HeadlessEmulator.set(n.canvas, "fruitCount", fruits);
            n.enter(n.door(4, 0));
            n.await("the result", 6, 2);
            ink[more / 2] = messageInk(n);
            n.key(Nokia.KEY5);
            n.awaitPlay(2, 0);
        }
        assertEquals("the better count stays", best, num(n.canvas, "fruitsGathered", 7));
        // Only the first finish sets a new record, so its message lights more pixels than the
        // plain one.
        assertTrue("\"New high score!!\" is longer than \"Success!!\"", ink[1] > ink[0]);
    }

    /** White pixels of the result's message line (drawn at 47, 26). */
    private static int messageInk(Nokia n) {
        return n.emu.whitePixels(0, 96, 26, 39);
    }
}
