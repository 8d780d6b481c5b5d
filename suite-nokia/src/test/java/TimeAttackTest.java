/*
 * A time-attack run is set up by writing the MIDlet's arrays through reflection: 20 fruits in
 * levels 7 to 10 and best times for 7 to 9 only, plus goSuper. The run then sets the fourth best
 * time, and that one opens the bonus level, which is entered and checked.
 */
import static brinozo.harness.HeadlessEmulator.get;
import static brinozo.harness.HeadlessEmulator.num;
import static brinozo.harness.HeadlessEmulator.setAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Time attack on a level of 20 fruits once the game is done: best time saved; four open the bonus level. */
public class TimeAttackTest {

    @Test
    public void fourthBestTimeUnlocksTheBonusLevel() {
        Nokia n = new Nokia().toWorldMap();
        // setAt casts each 20 to the array's own element type when that type is byte or short.
        for (int level = 7; level <= 10; level++) {
            setAt(n.canvas, "fruitsGathered", level, 20);
        }
        // Level 10 gets no time here, so only the run below can fill the fourth slot.
        for (int level = 7; level <= 9; level++) {
            setAt(n.canvas, "bestTimes", level, 30);
        }
        brinozo.harness.HeadlessEmulator.set(n.canvas, "goSuper", true);
        n.enter(n.door(4, 4));
        n.awaitPlay(2, 4);
        assertEquals("time attack: no fruits, time counts up", 1, n.n("timeAttack"));
        assertEquals(0, n.n("fruitCount"));
        // In time attack timeLeft counts up, so waiting for 1 makes the saved time at least 1.
        n.emu.waitFor("a second counted", 3000, () -> n.n("timeLeft") >= 1);
        n.enter(n.door(4, 0));
        n.await("the result", 6, 2);
        int time = num(n.canvas, "bestTimes", 10);
        // The stored time must lie in 1..timeLimit-1, which shows the run's own count was saved.
        assertTrue(time >= 1 && time < n.n("timeLimit"));
        n.key(Nokia.KEY5);
        n.await("Bonus level unlocked!", 8, -1);
        n.key(Nokia.KEY5);
        n.awaitPlay(2, 0);
        assertEquals(1, n.n("bonusUnlocked"));
        n.enter(n.door(4, 5));
        n.awaitPlay(2, 5);
        assertEquals(11, n.n("levelId"));
        // The bonus level must load at least one trigger.
        assertTrue(((int[][]) get(n.canvas, "triggers")).length > 0);
    }
}
