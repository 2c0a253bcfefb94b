/*
 * Quits from the menu and checks three results: the MIDlet ends, Game stops running, and the stage
 * and level set just before, 2 and 5, are the two ints at the start of the triballs record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J15: Quit saves the progress and ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitSavesProgressAndEndsTheMidlet() throws Exception {
        Host.menu();
        Object game = Host.game();
        Object midlet = Host.midlet();
        Host.set("Game", "savedStage", 2);
        Host.set("Game", "savedLevel", 5);
        // Down twice puts the highlight on row 2, and the held fire key then picks Quit.
        Host.tap('8', "row 1", () -> Host.num(game, "menuRow") == 1);
        Host.tap('8', "row 2", () -> Host.num(game, "menuRow") == 2);
        Host.press('5');
        // MIDletBridge reports a different current MIDlet once this one has ended.
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(Host.flag("Game", "running"));
        Object store = Host.make("SaveStore", "triballs");
        assertEquals(true, Host.call(store, "load"));
        DataInputStream in = (DataInputStream) Host.get(store, "input");
        assertEquals(2, in.readInt());
        assertEquals(5, in.readInt());
    }
}
