import static brinozo.harness.HeadlessEmulator.get;
import static brinozo.harness.HeadlessEmulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level: jump, a platform made with 3, the hurry warning, time up. */
public class PlayTest {

    @Test
    public void jumpPlatformHurryAndTimeUp() {
        Nokia n = new Nokia().toWorldMap();
        n.enter(n.door(4, 1));
        n.awaitPlay(2, 1);
        int floor = n.n("posY");
        n.tap(-1);
        n.emu.waitFor("the jump", 2000, () -> n.n("posY") < floor - (8 << 16));
        n.emu.waitFor("the landing", 3000, () -> n.n("posY") == floor && n.n("actionState") == 0);

        n.tap(51);
        n.emu.waitFor("the create sound", 2000, () -> n.playing() == 8);
        int[][] bubbles = (int[][]) get(n.canvas, "entities");
        assertTrue(bubbles[n.n("currentSpawn")][2] > 0);

        n.place(20, floor >> 16);
        n.emu.waitFor("the blink", 5000, () -> n.n("blinkDelay") <= 0);
        set(n.canvas, "playerTime", 30);
        n.emu.waitFor("the hurry sound", 3000, () -> n.playing() == 12);
        assertEquals(1, n.n("hurryWarned"));
        set(n.canvas, "playerTime", 1);
        n.await("the failure screen at time up", 6, 3);
    }
}
