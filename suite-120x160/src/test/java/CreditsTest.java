import static org.junit.Assert.assertEquals;

import org.junit.Test;

import brinozo.harness.HeadlessEmulator;

/** Finishing world 3's level 4 with its goal: the credits pages, then time attacks open. */
public class CreditsTest {

    @Test
    public void lastLevelShowsTheCreditsAndOpensTimeAttacks() {
        Play play = new Play().mainMenu().start(1).playing(6);
        play.activate(Play.WARP, 3);
        play.playing(12);
        play.activate(Play.STATUE, 4);
        play.playing(16);
        play.finish(16);
        play.result(1);
        play.emulator.waitFor("the credits", 5000, () -> play.num("screen") == 5 && play.num("loading") == 0);
        assertEquals(1, play.num("goSuper"));
        play.emulator.press('5');
        play.emulator.waitFor("the first page", 4000, () -> play.num("menuTimer") > 2000);
        int pages = 1;
        while (play.num("screen") == 5) {
            play.emulator.press('5');
            pages++;
        }
        assertEquals(12, pages);
        play.playing(12);
        HeadlessEmulator.setAt(play.canvas, "fruitsGathered", 13, 20);
        play.activate(Play.STATUE, 1);
        play.playing(13);
        assertEquals(1, play.num("timeAttack"));
    }
}
