/*
 * Opens Help (item 4) and About (item 5) from the main menu and pages through each, checking the
 * menu type and page index on every page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help's four pages and About's two, each returning to the main menu item that opened it. */
public class HelpAboutTest {

    @Test
    public void helpPagesThenAboutPagesBackToTheirItems() {
        Nokia n = new Nokia().toMainMenu();
        n.choose(4);
        for (int page = 0; page < 4; page++) {
            assertEquals(5, n.n("menuType"));
            assertEquals(page, n.n("menuIndex"));
            // Help's pages turn on key -5, while About's turn on 5 below.
            n.key(-5);
        }
        assertEquals(0, n.n("menuType"));
        assertEquals("back on Help", 4, n.n("menuIndex"));
        assertEquals(7, n.n("menuCount"));
        n.choose(5);
        for (int page = 0; page < 2; page++) {
            assertEquals(6, n.n("menuType"));
            assertEquals(page, n.n("menuIndex"));
            n.key(Nokia.KEY5);
        }
        assertEquals(0, n.n("menuType"));
        assertEquals("back on About", 5, n.n("menuIndex"));
    }
}
