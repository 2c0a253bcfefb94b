/*
 * Headless-host test that walks the active player right through stage 1 level 0 and checks each
 * message as it opens: its id, panel style, chaining, paging, and how a question is answered.
 * walkToTheNextMessage holds right until Game.dialogOpen is set, then waits for panelReady so that
 * fire taps land on a panel that is already shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: the messages of stage 1 level 0, in the Headless host. */
public class MessagesTest {
    /**
     * These are key codes as the host sends them: digit characters for the keypad, and -7 for the
     * right soft key.
     */
    static final int RIGHT = '6', FIRE = '5', SOFT_RIGHT = -7;

    static void walkToTheNextMessage(int id) {
        Host.press(RIGHT);
        Host.waitFor("message " + id, () -> Host.flag("Game", "dialogOpen"));
        Host.release(RIGHT);
        assertEquals(id, Host.num("Game", "messageId"));
        Host.waitFor("the panel", () -> Host.flag("Game", "panelReady"));
    }

    @Test
    public void messagesOpenInBubblesAndBoxesTurnPagesChainAndAsk() {
        Host.play(1, 0);
        walkToTheNextMessage(1);
        assertEquals("yellow's bubble", 2, Host.num("Game", "panelStyle"));
        // Fire on message 1 chains to message 2, which makes black (index 0) the active player and
        // switches the panel to style 1.
        Host.tap(FIRE, "the chained message", () -> Host.num("Game", "messageId") == 2);
        assertEquals("black speaks", 0, Host.num("Game", "activePlayerIndex"));
        assertEquals(1, Host.num("Game", "panelStyle"));
        Host.tap(FIRE, "the end", () -> !Host.flag("Game", "dialogOpen"));

        walkToTheNextMessage(8);
        assertEquals("the narrator's box", 0, Host.num("Game", "panelStyle"));
        assertEquals(14, ((int[]) Host.get("Game", "panel"))[5]);
        // Counts pages: each tap waits for popupPrevious to change or the dialog to close. The cap
        // of 5 fails the test on a box that never closes, and ending above 2 means fire turned at
        // least two pages.
        int pages = 1;
        while (Host.flag("Game", "dialogOpen")) {
            int page = Host.num("Game", "popupPrevious");
            Host.tap(FIRE, "the next page", () -> !Host.flag("Game", "dialogOpen")
                    || Host.num("Game", "popupPrevious") != page);
            assertTrue(pages++ < 5);
        }
        assertTrue("fire turned its pages", pages > 2);

        walkToTheNextMessage(10);
        Host.tap(FIRE, "the end", () -> !Host.flag("Game", "dialogOpen"));

        walkToTheNextMessage(9);
        assertTrue("a question", Host.flag("Game", "messageIsQuestion"));
        // Fire held for 5 frames must leave the question open. Only the right soft key answers it,
        // and 5 frames later the game must still be on screen 4, not the menu.
        Host.press(FIRE);
        Host.frames(5);
        Host.release(FIRE);
        assertTrue("fire does not answer it", Host.flag("Game", "dialogOpen"));
        Host.tap(SOFT_RIGHT, "the answer", () -> !Host.flag("Game", "dialogOpen"));
        Host.frames(5);
        assertEquals("and no menu", 4, Host.screen());
    }
}
