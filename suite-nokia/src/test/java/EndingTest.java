/*
 * Drives play from the world 2 map into world 3 and sets the fruit count to 20 before level 4's
 * exit. It then checks the result, the ending's 18 pages, and that a level whose record reads 20
 * starts as a time attack.
 */
import static brinozo.harness.HeadlessEmulator.num;
import static brinozo.harness.HeadlessEmulator.set;
import static brinozo.harness.HeadlessEmulator.setAt;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level of world 3 done: "All levels clear!", the ending pages, then time attacks. */
public class EndingTest {

    @Test
    public void lastLevelLeadsToTheEndingThenTimeAttacks() {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(8, -1));
        n.awaitPlay(3, 0);
        n.enter(n.door(4, 4));
        n.awaitPlay(3, 4);
        set(n.canvas, "fruitCount", 20);
        n.enter(n.door(4, 0));
        n.await("the result", 6, 2);
        // Record slot 16 is world 3's level 4, since ids run (world - 1) * 6 + level: (3 - 1) * 6
        // + 4 = 16.
        assertEquals(n.n("fruitCount"), num(n.canvas, "fruitsGathered", 16));
        n.key(Nokia.KEY5);
        n.await("the ending", 5, -1);
        assertEquals("All levels clear! first", 1, n.n("actionPending"));
        assertEquals(1, n.n("goSuper"));
        n.key(Nokia.KEY5);
        for (int page = 0; page < 18; page++) {
            assertEquals(page, n.n("menuIndex"));
            n.key(Nokia.KEY5);
        }
        n.awaitPlay(3, 0);
        setAt(n.canvas, "fruitsGathered", 16, 20);
        n.enter(n.door(4, 4));
        n.awaitPlay(3, 4);
        assertEquals("a level of 20 fruits is now a time attack", 1, n.n("timeAttack"));
    }
}
