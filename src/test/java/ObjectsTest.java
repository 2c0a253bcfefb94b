/*
 * Headless-host tests of the objects yellow rides or climbs in real levels: a vertical lift, a
 * ladder and the rideable block. Each test loads its level with Host.play, finds the object with
 * object, and drives yellow with keys, checking pixel positions worked out as cells times 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: the objects that the players work with their own keys, in the Headless host. */
public class ObjectsTest {
    static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5';

    /**
     * Scans Game.items up to its count, skipping null slots, and returns the first object of the
     * given type, or null if there is none. MovesTest also uses it.
     */
    static Object object(int type) {
        Object items = Host.get("Game", "items");
        for (int i = 0; i < Host.num(items, "count"); i++) {
            Object e = Host.call(items, "get", i);
            if (e != null && Host.num(e, "type") == type) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void aVerticalLiftCarriesTheRiderUpAndReturnsHome() {
        Host.play(1, 2);
        Object yellow = Host.player(1);
        // Yellow runs onto the lift at x 186 (12 * 16 - 6). Up carries it to y 316, the top at row
        // 21, and right takes it onto the ledge past x 256 at the same height while the lift
        // returns to y 448.
        Host.tap(RIGHT, "yellow on the lift", () -> Host.num(yellow, "posX") >= 12 * 16 - 6);
        Object lift = object(7);
        Host.tap(UP, "the top", () -> Host.num(yellow, "posY") == 21 * 16 - 20);
        Host.tap(RIGHT, "the ledge", () -> Host.num(yellow, "posX") > 16 * 16);
        assertEquals("on the ledge", 21 * 16 - 20, Host.num(yellow, "posY"));
        Host.waitFor("the lift back home", () -> Host.num(lift, "y") == 28 * 16);
    }

    @Test
    public void aLadderIsClimbedAndItsTopStoodOn() {
        Host.play(2, 7);
        Object yellow = Host.player(1);
        Host.tap(RIGHT, "the ladder", () -> Host.num(yellow, "posX") >= 13 * 16 - 20);
        // Up is held until yellow is above y 376 (25 * 16 - 24). Once released, it settles on the
        // ladder's top at 376, and the upper floor past x 240 puts it at 380.
        Host.press(UP);
        Host.waitFor("the top", () -> Host.num(yellow, "posY") < 25 * 16 - 24);
        Host.release(UP);
        Host.waitFor("standing on the ladder's top", () -> Host.num(yellow, "posY") == 25 * 16 - 24);
        Host.tap(RIGHT, "the upper floor", () -> Host.num(yellow, "posX") > 15 * 16);
        Host.waitFor("on it", () -> Host.num(yellow, "posY") == 25 * 16 - 20);
    }

    @Test
    public void theRideableBlockIsSteeredOverItsPoolAndThrowsTheRider() {
        Host.play(2, 3);
        Object yellow = Host.player(1);
        // Riding shows as frozen, with the block at step 1. Right is held until the block reaches
        // x 328, and the following frames check that it stays below 344 and is not pushed back.
        Host.tap(RIGHT, "riding the block", () -> Host.flag(yellow, "frozen"));
        Object block = object(18);
        assertEquals(1, Host.num(block, "step"));
        Host.press(RIGHT);
        Host.waitFor("the far end of the pool", () -> Host.num(block, "x") >= 21 * 16 - 8);
        Host.frames(10);
        int shore = Host.num(block, "x");
        assertTrue("stays over the pool", shore < 22 * 16 - 8);
        for (int i = 0; i < 4; i++) {
            Host.frames(1);
            assertEquals("held at the shore, not pushed back", shore, Host.num(block, "x"));
        }
        // Fire throws yellow, which must land on the far shore at x 352 or more and be alive.
        Host.tap(FIRE, "the throw", () -> !Host.flag(yellow, "frozen"));
        Host.waitFor("the far shore", () -> Host.flag(yellow, "onGround") && Host.num(yellow, "posX") >= 22 * 16);
        Host.release(RIGHT);
        assertEquals(0, Host.num(yellow, "deathTimer"));
    }
}
