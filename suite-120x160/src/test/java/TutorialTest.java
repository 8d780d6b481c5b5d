/*
 * Starts the tutorial and walks right until hint 1 shows. On levels 2 and 3 it stands at hints 7
 * and 13, leaves each level by its exit statue, and ends on the main menu with item 1 highlighted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tutorial: world 1's levels 1 to 3 with their hint signs, then the main menu. */
public class TutorialTest {

    @Test
    public void runsItsThreeLevelsWithHintsThenReturnsToTheMainMenu() {
        Play play = new Play().mainMenu().start(0).playing(1);
        assertEquals(1, play.num("worldNum"));
        int ground = play.num("playerY");
        play.emulator.hold(Play.RIGHT);
        play.emulator.waitFor("hint 1 in the opening", 3000,
                () -> play.num("hasTrigger") == 1 && play.num("triggerType") == Play.HINT && play.num("triggerId") == 1);
        play.emulator.release(Play.RIGHT);
        // 580 << 16 is the spawn floor in 16.16. An unchanged playerY shows that hint 1 appears
        // before any jump.
        assertEquals("the spawn's floor", 580 << 16, ground);
        assertEquals("the jump's hint shows before the jump", ground, play.num("playerY"));
        for (int level = 1; level <= 3; level++) {
            play.playing(level);
            if (level > 1) {
                int[] hint = play.trigger(Play.HINT, level == 2 ? 7 : 13);
                play.place(hint[0] + 10, hint[1] + hint[3]);
                play.emulator.waitFor("the hint", 2000, () -> play.num("triggerType") == Play.HINT);
            }
            play.activate(Play.STATUE, 0);
        }
        play.emulator.waitFor("the main menu", 5000, () -> play.num("screen") == 3);
        assertEquals(0, play.num("menuId"));
        assertEquals(1, play.num("cursor"));
    }
}
