import static org.junit.Assert.assertEquals;

import brinozo.harness.HeadlessEmulator;
import org.junit.Test;

/** Falling off a level: the game-over sound and the failure screen, whose Retry restarts it. */
public class FailureTest {

    @Test
    public void fallingOffShowsTheFailureScreenThenRetry() {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(4, 1));
        n.awaitPlay(2, 1);
        // The play loop runs on its own thread and may undo one placing: place until it counts.
        int x = n.n("playerX") >> 16;
        n.emu.waitFor("the fall", 2000, () -> {
            n.place(x, n.n("levelHeight") + 11);
            HeadlessEmulator.sleep(20);
            return n.n("lives") == 0;
        });
        n.await("the failure screen", 6, 3);
        assertEquals(0, n.n("menuIndex"));
        n.emu.waitFor("the game-over sound", 2000, () -> n.playing() == 2);
        n.key(Nokia.KEY5);
        n.awaitPlay(2, 1);
        assertEquals(5, n.n("lives"));
    }
}
