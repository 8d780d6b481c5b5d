/*
 * Calls the MIDlet's two rectangle tests by name through the emulator, each time with two boxes
 * given as x, y, width and height, and checks how they treat boxes that touch at an edge and boxes
 * that contain one another.
 */
import static brinozo.harness.HeadlessEmulator.call;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet's rectangle tests that thrown items hit enemies and barrels with. */
public class CollisionTest {

    /**
     * The eight ints are the first box's x, y, width and height, then the second box's. The boxed
     * result is unboxed to a boolean.
     */
    private static boolean hit(Object midlet, String test, int... r) {
        return (Boolean) call(midlet, test, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
    }

    @Test
    public void touchingEdgesCollideOnlyInTheInclusiveTest() {
        Play play = new Play();
        play.loaded();
        Object midlet = play.emulator.midlet();
        // Boxes spanning x 0..10 and 10..20 share the column x 10. CollisionDualRect counts that
        // as a hit and CollisionDualRectNoTouch does not.
        assertEquals(true, hit(midlet, "CollisionDualRect", 0, 0, 10, 10, 10, 0, 10, 10));
        assertEquals(false, hit(midlet, "CollisionDualRectNoTouch", 0, 0, 10, 10, 10, 0, 10, 10));
        assertEquals(true, hit(midlet, "CollisionDualRect", 0, 0, 30, 30, 10, 10, 5, 5));
        assertEquals(true, hit(midlet, "CollisionDualRectNoTouch", 10, 10, 5, 5, 0, 0, 30, 30));
        // A one-pixel gap, with the second box starting at y 11, misses even in the inclusive
        // test.
        assertEquals(false, hit(midlet, "CollisionDualRect", 0, 0, 10, 10, 0, 11, 10, 10));
    }
}
