/*
 * Starts the game through Host in the Headless host and checks the way from logo through loading
 * to the menu, menu row movement and help paging. It also checks three parts the start rests on:
 * loadString picking numbered text entries from a resource, ImageLoader building an image from a
 * resource and a palette, and SaveStore replacing its one record on each save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** J1 start, J2 menu, J3 help, and the loading that they rest on, in the Headless host. */
public class StartupTest {
    /**
     * Digit characters as key codes for up, down and fire.
     */
    static final int UP = '2', DOWN = '8', FIRE = '5';

    @Test
    public void startShowsLogoThenLoadsImagesThenMenu() throws Exception {
        // A Game made before the MIDlet takes a fire press and release.
        Game logo = new Game();
        logo.keyPressed(FIRE);
        logo.keyReleased(FIRE);
        Host.midlet();
        // Screen 7, loading, or screen 2, the menu, both pass, since loading may be over before
        // the wait checks.
        Host.waitFor("the loading screen", () -> Host.screen() == 7 || Host.screen() == 2);
        Host.menu();
        Object[] images = (Object[]) Host.get("Game", "spriteImages");
        for (int i = 4; i <= 16; i++) {
            assertNotNull("sprite image " + i, images[i]);
        }
        // loadStep stops at 6 once the last loading step has run.
        assertEquals("every loading step ran", 6, Host.num("Game", "loadStep"));
        assertEquals("Play", ((Object[]) Host.get("Game", "texts"))[1].toString());
    }

    @Test
    public void menuHighlightMovesWithinItsRowsAndFirePicksHelp() {
        Host.menu();
        Object game = Host.game();
        Host.tap(DOWN, "row 1", () -> Host.num(game, "menuRow") == 1);
        Host.tap(DOWN, "row 2", () -> Host.num(game, "menuRow") == 2);
        // Holding down for four frames on the last row must leave the highlight on row 2.
        Host.press(DOWN);
        Host.frames(4);
        Host.release(DOWN);
        assertEquals("the last row stays highlighted", 2, Host.num(game, "menuRow"));
        Host.tap(UP, "row 1", () -> Host.num(game, "menuRow") == 1);
        Host.tap(FIRE, "the help screen", () -> Host.screen() == 5);
        pageBackToMenu(game);
    }

    @Test
    public void helpPagesThroughItsTextThenReturnsToMenu() {
        Host.menu();
        Object game = Host.game();
        Host.tap(DOWN, "row 1", () -> Host.num(game, "menuRow") == 1);
        Host.tap(FIRE, "the help screen", () -> Host.screen() == 5);
        Host.waitFor("the first page", () -> !Host.flag("Game", "needRedraw"));
        // After the first page is drawn, a cursor above 0 shows the text goes on.
        assertTrue("help runs to a second page", Host.num(game, "cursor") > 0);
        assertEquals("the three pages of /loc 10", 3, pageBackToMenu(game));
    }

    static int pageBackToMenu(Object game) {
        // pages counts the page on show; each tap adds one, and the last tap leaves help rather
        // than showing a page, so the result is pages - 1. For three pages pages goes 1, 2, 3, 4
        // and 3 is returned; the cap of 10 fails the test instead of looping forever.
        int pages = 1;
        while (Host.screen() == 5) {
            int before = Host.num(game, "cursor");
            Host.tap(FIRE, "the next page", () -> Host.screen() != 5
                    || (!Host.flag("Game", "needRedraw") && Host.num(game, "cursor") != before));
            pages++;
            assertTrue("help ends", pages < 10);
        }
        assertEquals(2, Host.screen());
        return pages - 1;
    }

    @Test
    public void loadStringPicksTheNthEntryAtNewlinesAndBars() throws Exception {
        Object game = Host.game();
        assertEquals("Play", Host.call(game, "loadString", "/loc", 1));
        assertEquals("Quit", Host.call(game, "loadString", "/loc", 3));
        // Entry 4 of /loc is empty, and loadString returns an empty string for it.
        assertEquals("", Host.call(game, "loadString", "/loc", 4));
        assertEquals("Loading...", Host.call(game, "loadString", "/loc", 13));
        // A Game made outside the MIDlet reads its own /entries resource.
        Object own = new Game();
        assertEquals("b", Host.call(own, "loadString", "/entries", 2));
        assertEquals("c", Host.call(own, "loadString", "/entries", 3));
    }

    @Test
    public void imageLoaderJoinsResourceAndPaletteIntoAnImage() throws Exception {
        Host.midlet();
        Object loader = Host.make("ImageLoader", "/pal");
        Object image = Host.call(loader, "loadImage", "/a06");
        // The image comes back as Object, so its width and height, 72 each, are read through
        // reflection.
        assertEquals(72, ((Number) image.getClass().getMethod("getWidth").invoke(image)).intValue());
        assertEquals(72, ((Number) image.getClass().getMethod("getHeight").invoke(image)).intValue());
        // A missing resource gives null.
        assertEquals(null, Host.call(loader, "loadImage", "/none"));
    }

    @Test
    public void saveStoreSavesItsRecordAndLoadReadsItBack() throws Exception {
        Host.midlet();
        Object store = Host.make("SaveStore", "test");
        // A store named test starts with no record, so load returns false.
        assertEquals(false, Host.call(store, "load"));
        ((DataOutputStream) Host.get(store, "out")).writeInt(3);
        Host.call(store, "save");
        Object again = Host.make("SaveStore", "test");
        ((DataOutputStream) Host.get(again, "out")).writeInt(5);
        Host.call(again, "save");
        Object reader = Host.make("SaveStore", "test");
        assertEquals(true, Host.call(reader, "load"));
        assertEquals("a second save replaces the record", 5,
                ((DataInputStream) Host.get(reader, "input")).readInt());
    }
}
