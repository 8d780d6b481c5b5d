import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu of seven items: moves wrap both ways, and each confirm key acts on the item. */
public class MainMenuTest {

    @Test
    public void movesWrapAcrossSevenItemsAndConfirmKeysAct() {
        Nokia n = new Nokia().toMainMenu();
        for (int i = 1; i <= 7; i++) {
            n.key(i % 2 == 0 ? -2 : -4);
            assertEquals(i % 7, n.n("menuIndex"));
        }
        n.key(-1);
        assertEquals("up from Tutorial wraps to Quit", 6, n.n("menuIndex"));
        n.key(-3);
        assertEquals(5, n.n("menuIndex"));
        n.key(-6);
        assertEquals("About opens on the left soft key", 6, n.n("menuType"));
        n.key(Nokia.KEY5);
        n.key(Nokia.KEY5);
        assertEquals(0, n.n("menuType"));
        n.key(-1);
        n.key(-7);
        assertEquals("Help opens on the right soft key", 5, n.n("menuType"));
    }
}
