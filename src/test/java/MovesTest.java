/*
 * Headless-host tests of each player's fire action in real levels: black's shot against a pokey
 * and a block-row switch, yellow's dash against a cracked wall, and purple's glide used as a
 * platform. Each test loads a level with Host.play, picks the player with Host.activate, and
 * drives it with taps whose conditions read the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6 black's shot, J7 yellow's dash, J8 purple's glide, in the Headless host. */
public class MovesTest {
    static final int RIGHT = '6', UP_RIGHT = '3', FIRE = '5';

    @Test
    public void blacksShotKillsAPokeyAndWorksABlockRowSwitch() {
        Host.play(3, 2);
        Host.activate(0);
        Object black = Host.player(0);
        Host.tap(RIGHT, "black a step closer", () -> Host.num(black, "posX") >= 48);
        // Keeps firing while a type 2 object exists, and always fires at least once. Each shot
        // waits for the object to come within 90 px, then for actionTimer to start, then 14 frames
        // for the shot to land, with at most 4 tries.
        for (int shots = 0; ObjectsTest.object(2) != null || shots == 0; shots++) {
            assertTrue("a few shots at most", shots < 4);
            Host.waitFor("the pokey in range", () -> ObjectsTest.object(2) != null
                    && Host.num(ObjectsTest.object(2), "x") - Host.num(black, "posX") < 90);
            Host.tap(FIRE, "the shot", () -> Host.num(black, "actionTimer") > 0);
            Host.frames(14);
        }

        Host.play(1, 7);
        Host.activate(0);
        Host.tap(RIGHT, "black near the switch", () -> Host.num(black, "posX") >= 150);
        // Fire is held until column 15 of row 27 drops below 13. After that, all of columns 14 to
        // 21 must be bridge tiles 10 to 12.
        Host.tap(FIRE, "the bridge", () -> Host.tiles()[15 + (27 << 5)] < 13);
        for (int x = 14; x < 22; x++) {
            assertTrue("bridge tile " + x, Host.tiles()[x + (27 << 5)] >= 10 && Host.tiles()[x + (27 << 5)] <= 12);
        }
        Host.activate(1);
        Object yellow = Host.player(1);
        // Yellow runs to x 190 and jumps up-right onto the bridge past x 240. It must end standing
        // at y 412 (27 * 16 - 20) and alive.
        Host.tap(RIGHT, "the edge", () -> Host.num(yellow, "posX") >= 190);
        Host.tap(UP_RIGHT, "yellow on the bridge", () -> Host.num(yellow, "posX") > 15 * 16);
        Host.waitFor("standing on it", () -> Host.num(yellow, "posY") == 27 * 16 - 20 && Host.flag(yellow, "onGround"));
        assertEquals(0, Host.num(yellow, "deathTimer"));
    }

    @Test
    public void yellowsDashBreaksTheCrackedWallAndRecoils() {
        Host.play(3, 1);
        Object yellow = Host.player(1);
        Host.tap(RIGHT, "the wall", () -> Host.num(yellow, "posX") >= 16 * 6);
        Host.frames(5);
        int x = Host.num(yellow, "posX");
        // The dash ends in a recoil, seen as a negative actionTimer. The wall in column 8, rows 15
        // to 27, counts as broken once no tile 13 is left there, and yellow must end less than 8
        // px right of where it started the dash.
        Host.tap(FIRE, "the recoil", () -> Host.num(yellow, "actionTimer") < 0);
        Host.waitFor("the whole wall broken", () -> {
            for (int y = 15; y < 28; y++) {
                if (Host.tiles()[8 + (y << 5)] == 13) {
                    return false;
                }
            }
            return true;
        });
        assertTrue("thrown back", Host.num(yellow, "posX") < x + 8);
    }

    @Test
    public void purplesFireTogglesTheGlideThatBlackCanStandOn() {
        Host.play(1, 2);
        Host.activate(2);
        Object purple = Host.player(2);
        // Purple's form is toggled there and back with 8 frames between taps. If it started in
        // form 0, one more tap leaves it in form 1, the glide.
        int form = Host.num(purple, "form");
        Host.tap(FIRE, "the other form", () -> Host.num(purple, "form") != form);
        Host.frames(8);
        Host.tap(FIRE, "the form back", () -> Host.num(purple, "form") == form);
        if (form == 0) {
            Host.frames(8);
            Host.tap(FIRE, "the glide", () -> Host.num(purple, "form") == 1);
        }
        Host.activate(0);
        Object black = Host.player(0);
        // Black jumps up-right to x 50. It must land 20 px above purple and still be there 10
        // frames later.
        Host.tap(UP_RIGHT, "black in the air over purple", () -> Host.num(black, "posX") >= 50);
        Host.waitFor("black on purple", () -> Host.num(black, "posY") == Host.num(purple, "posY") - 20
                && Host.flag(black, "onGround"));
        Host.frames(10);
        assertEquals("still on it", Host.num(purple, "posY") - 20, Host.num(black, "posY"));
    }
}
