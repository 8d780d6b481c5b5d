/*
 * Sound is switched off from the main menu, then the emulator restarts and the test checks that
 * the setting was read back from the saved records and that nothing plays until it is switched on
 * again. A second test starts play with sound off, spawns a platform with a tap and checks that no
 * sound was asked for.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** "Sound is On/Off" toggles at once and is kept after a restart. */
public class SoundSettingTest {

    @Test
    public void soundOffIsKeptAfterARestart() {
        Nokia n = new Nokia().toMainMenu();
        n.emu.waitFor("the title sound", 2000, () -> n.playing() == 6);
        n.choose(3);
        assertEquals(0, n.n("menuType"));
        assertEquals(3, n.n("menuIndex"));
        // Choosing item 3 stops the title sound straight away, before any wait.
        assertEquals(-1, n.playing());
        n.key(-2);
        n.choose(4);
        assertEquals("no sound while off", -1, n.playing());

        n.emu.restart();
        n.awaitCanvas();
        n.toMainMenu();
        // num turns a boolean field into 1 or 0, so 0 here means musicEnabled was false when the
        // records were read back.
        assertEquals("off after the restart", 0, brinozo.harness.HeadlessEmulator.num(n.game(), "musicEnabled"));
        assertEquals(-1, n.playing());
        n.choose(3);
        n.emu.waitFor("the title sound once on", 2000, () -> n.playing() == 6);
    }

    @Test
    public void noSoundIsAskedInPlayWhileOff() {
        Nokia n = new Nokia().toMainMenu();
        n.choose(3);
        n.choose(0);
        n.awaitPlay(1, 1);
        n.tap(51);
        // This reference is read once, but the lambda below reads the live array, so it sees the
        // canvas's later writes.
        int[][] bubbles = (int[][]) brinozo.harness.HeadlessEmulator.get(n.canvas, "platforms");
        n.emu.waitFor("a platform", 2000, () -> bubbles[n.n("spawnIdx")][2] > 0);
        assertEquals("the create sound not asked for", -1, n.playing());
    }
}
