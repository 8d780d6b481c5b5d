import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Falling off a level: the game-over sound and the failure screen, whose Retry restarts it. */
public class FailureTest {

    @Test
    public void fallingOffShowsTheFailureScreenThenRetry() {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(4, 1));
        n.awaitPlay(2, 1);
        n.place(n.n("playerX") >> 16, n.n("levelHeight") + 11);
        n.await("the failure screen", 6, 3);
        assertEquals(0, n.n("menuIndex"));
        n.emu.waitFor("the game-over sound", 2000, () -> n.playing() == 2);
        n.key(Nokia.KEY5);
        n.awaitPlay(2, 1);
        assertEquals(5, n.n("lives"));
    }
}
