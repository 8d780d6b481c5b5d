import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** Time attacks: the clock counts up, a better time is saved, four open the bonus level. */
public class TimeAttackTest {

    @Test
    public void fourTimeAttacksOpenTheBonusLevel() {
        Play play = new Play().mainMenu().start(1).playing(6);
        play.set("goSuper", true);
        for (int level = 1; level <= 4; level++) {
            HeadlessEmulator.setAt(play.canvas, "fruitsGathered", 6 + level, 20);
        }
        for (int level = 1; level <= 4; level++) {
            play.activate(Play.STATUE, level);
            play.playing(6 + level);
            assertEquals(1, play.num("timeAttack"));
            if (level == 1) {
                play.emulator.waitFor("the clock", 3000, () -> play.num("timeLeft") >= 1);
            }
            int time = play.num("timeLeft");
            play.finish(0);
            assertEquals(1, play.num("cursor"));
            assertTrue(play.num("bestTimes", 6 + level) >= time);
            play.result(1);
            if (level < 4) {
                play.playing(6);
                assertEquals(0, play.num("bonusUnlocked"));
            }
        }
        play.emulator.waitFor("all time attacks completed", 5000, () -> play.num("screen") == 8);
        play.emulator.press('5');
        play.playing(6);
        assertEquals(1, play.num("bonusUnlocked"));
        play.activate(Play.STATUE, 5);
        play.playing(11);
        play.finish(0);
        assertEquals(1, play.num("fruitsGathered", 11));
    }

    @Test
    public void onlyABetterTimeWithinTheLimitIsKept() {
        Play play = new Play().mainMenu().start(1).playing(6);
        play.set("goSuper", true);
        HeadlessEmulator.setAt(play.canvas, "fruitsGathered", 7, 20);
        HeadlessEmulator.setAt(play.canvas, "bestTimes", 7, 40);
        play.activate(Play.STATUE, 1);
        play.playing(7);
        play.set("timeLeft", 50);
        play.finish(0);
        assertEquals(40, play.num("bestTimes", 7));
        play.result(0);
        play.playing(7);
        play.set("timeLeft", play.num("timeLimit"));
        play.finish(0);
        assertEquals(0, play.num("cursor"));
        assertEquals(40, play.num("bestTimes", 7));
        play.result(0);
        play.playing(7);
        play.set("timeLeft", 30);
        play.finish(0);
        assertEquals(30, play.num("bestTimes", 7));
    }
}
