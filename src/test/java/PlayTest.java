/*
 * Headless-host tests of ordinary play in stage 1 level 2 and stage 3 level 2: running, jumping
 * and walls, switching the active player, dying and restarting, and leaving for the menu and
 * resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 move, J9 die, J14 in-game menu, in the Headless host. */
public class PlayTest {
    static final int LEFT = '4', RIGHT = '6', UP = '2', FIRE = '5', SWITCH = '0', SOFT_LEFT = -6;

    @Test
    public void keysRunJumpAndSwitchTheActivePlayer() {
        Host.play(1, 2);
        Object yellow = Host.player(1);
        Object purple = Host.player(2);
        int x = Host.num(yellow, "posX");
        int px = Host.num(purple, "posX");
        // Yellow runs more than 60 px, jumps above y 408, and must land at 428, standing on row
        // 28.
        Host.tap(RIGHT, "yellow to run past purple", () -> Host.num(yellow, "posX") > x + 60);
        Host.tap(UP, "yellow to jump", () -> Host.num(yellow, "posY") < 28 * 16 - 40);
        Host.waitFor("yellow to land", () -> Host.flag(yellow, "onGround")
                && Host.num(yellow, "posY") == 28 * 16 - 20);
        Host.press(LEFT);
        // Left is held into the wall, and after 5 more frames x must still be at least 16, the
        // width of column 0.
        Host.waitFor("the left wall", () -> Host.num(yellow, "posX") < 20);
        Host.frames(5);
        assertTrue("the wall stops it", Host.num(yellow, "posX") >= 16);
        Host.release(LEFT);
        // After the switch, only purple moves with right: yellow keeps its x and focusX follows
        // purple.
        Host.tap(SWITCH, "purple", () -> Host.num("Game", "activePlayerIndex") == 2);
        assertTrue("the new active player flashes", Host.num("Game", "flashTimer") > 0);
        int y = Host.num(yellow, "posX");
        Host.tap(RIGHT, "purple to walk", () -> Host.num(purple, "posX") > px + 10);
        assertEquals("yellow stays", y, Host.num(yellow, "posX"));
        assertEquals("the view follows purple", Host.num(purple, "posX"), Host.num("Game", "focusX"));
    }

    @Test
    public void touchingAPokeyKillsAndTheLevelStartsAgain() {
        Host.play(3, 2);
        Object yellow = Host.player(1);
        Host.press(RIGHT);
        // Running right in stage 3 level 2 meets a pokey. The death throws yellow up or off the
        // ground, and the level restarts with yellow back at x 48, still on level 2.
        Host.waitFor("yellow to die", () -> Host.num(yellow, "deathTimer") > 0);
        Host.release(RIGHT);
        assertTrue("thrown off", Host.num(yellow, "velY") < 0 || !Host.flag(yellow, "onGround"));
        Host.waitFor("the level to start again", () -> Host.num(yellow, "deathTimer") == 0
                && Host.num(yellow, "posX") == 3 * 16);
        assertEquals(2, Host.num("Game", "level"));
    }

    @Test
    public void softKeyAndPauseOpenTheMenuAndPlayResumesTheLevel() {
        Host.play(1, 2);
        Object yellow = Host.player(1);
        Host.tap(RIGHT, "yellow to run", () -> Host.num(yellow, "posX") > 100);
        // Six frames let yellow come to a stop, so x is where play must resume after the menu.
        Host.frames(6);
        int x = Host.num(yellow, "posX");
        Host.tap(SOFT_LEFT, "the menu", () -> Host.screen() == 2);
        Host.tap(FIRE, "play again", () -> Host.screen() == 4);
        assertEquals(2, Host.num("Game", "level"));
        assertEquals("where it was", x, Host.num(yellow, "posX"));
        // pauseApp also puts the game on the menu screen. After resuming, releasing * alone opens
        // the menu.
        Host.call(Host.midlet(), "pauseApp");
        assertEquals(2, Host.screen());
        Host.tap(FIRE, "play again", () -> Host.screen() == 4);
        Host.release('*');
        Host.waitFor("the menu on releasing *", () -> Host.screen() == 2);
    }
}
