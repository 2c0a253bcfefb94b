/*
 * Checks that fire from the menu starts stage 1 level 0 with the fade running and every tile image
 * loaded. Players 0 to 2 must be at x 32, 48 and 64 on y 428 (27 * 16 - 4), with yellow active.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: Play with no save past stage 1 level 0 starts a new game, in a fresh Headless host. */
public class NewGameTest {
    static final int FIRE = '5';

    @Test
    public void newGameStartsStageOneLevelZeroWithThePlayersAtTheirSpawns() {
        Host.menu();
        Host.tap(FIRE, "the level", () -> Host.screen() == 4);
        assertEquals(1, Host.num("Game", "stage"));
        assertEquals(0, Host.num("Game", "level"));
        // The fade is checked as soon as screen 4 appears, before it can finish.
        assertTrue("the fade opens the level", Host.flag("Game", "fadingOut"));
        for (Object tile : (Object[]) Host.get("Game", "tileImages")) {
            assertNotNull(tile);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals((2 + i) * 16, Host.num(Host.player(i), "posX"));
            assertEquals(27 * 16 - 4, Host.num(Host.player(i), "posY"));
        }
        assertEquals("yellow starts active", 1, Host.num("Game", "activePlayerIndex"));
    }
}
