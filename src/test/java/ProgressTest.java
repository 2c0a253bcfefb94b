/*
 * Plays through Host, which drives the game in the Headless host and reads and writes fields by
 * name, and checks what happens once all three players reach the exit: the next level, the next
 * stage, the end screen, and the stage and level written to the triballs record. A second test
 * saves a later stage, reloads it as on a fresh start, and checks that the two soft keys pick the
 * saved level or a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** J12 next level and J13 save and continue, in the Headless host. */
public class ProgressTest {
    /**
     * Key codes as the game receives them: digit characters for right and fire, negative codes for
     * the soft keys.
     */
    static final int RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void walkToTheExit(int i) {
        Host.activate(i);
        Object p = Host.player(i);
        // Taps right until posX reaches 440, where these tests count a player as at the exit.
        Host.tap(RIGHT, "player " + i + " at the exit", () -> Host.num(p, "posX") >= 440);
    }

    static void placeAllAtTheExit() {
        for (int i = 0; i < 3; i++) {
            // 460 lies past the 440 that walkToTheExit waits for, so all three count as at the
            // exit without walking.
            Host.set(Host.player(i), "posX", 460);
        }
    }

    static int[] saved() throws Exception {
        Object store = Host.make("SaveStore", "triballs");
        assertTrue(Boolean.TRUE.equals(Host.call(store, "load")));
        DataInputStream in = (DataInputStream) Host.get(store, "input");
        // load must return true before input is read; the record begins with two ints, stage then
        // level.
        return new int[] {in.readInt(), in.readInt()};
    }

    @Test
    public void allThreeAtTheExitGoOnToTheNextLevelStageAndEndScreen() throws Exception {
        Host.play(2, 5);
        walkToTheExit(1);
        walkToTheExit(2);
        // With only two at the exit the level stays 5.
        assertEquals("two are not enough", 5, Host.num("Game", "level"));
        walkToTheExit(0);
        Host.waitFor("the next level", () -> Host.num("Game", "level") == 6 && Host.screen() == 4);
        assertEquals(2, Host.num("Game", "stage"));
        assertEquals(2, saved()[0]);
        assertEquals(6, saved()[1]);

        // Level 7 is the stage's last here: with everyone at the exit, play moves on to stage 3 at
        // level 0.
        Host.set("Game", "level", 7);
        placeAllAtTheExit();
        Host.waitFor("the next stage", () -> Host.num("Game", "stage") == 3 && Host.screen() == 4);
        assertEquals(0, Host.num("Game", "level"));

        Host.set("Game", "level", 7);
        // Waits until player 0 is no longer invulnerable before moving the players to the exit.
        Host.waitFor("the level to settle", () -> !Host.flag(Host.player(0), "invulnerable"));
        placeAllAtTheExit();
        Host.waitFor("the end screen", () -> Host.screen() == 9);
        int taps = 0;
        while (Host.screen() == 9 && taps++ < 6) {
            // A page is keyed as textOffset + 1000 * loadStep, so a change in either field counts
            // as a new page; each tap waits for that or for leaving screen 9, and at most six taps
            // are made.
            int page = Host.num(Host.game(), "textOffset") + 1000 * Host.num("Game", "loadStep");
            Host.tap(FIRE, "a page", () -> Host.screen() != 9
                    || page != Host.num(Host.game(), "textOffset") + 1000 * Host.num("Game", "loadStep"));
        }
        assertEquals("the menu after the end", 2, Host.screen());
        // After the end screen the record is reset to stage 1.
        assertEquals("a new game starts again", 1, saved()[0]);
    }

    @Test
    public void playWithALaterSaveAsksToContinueOrStartAgain() {
        Host.menu();
        Host.set("Game", "savedStage", 2);
        Host.set("Game", "savedLevel", 3);
        // Writes stage 2, level 3 to the record store.
        Host.call("Game", "saveProgress");
        restartAndPlay();
        Host.tap(SOFT_LEFT, "the saved level", () -> Host.screen() == 4);
        assertEquals(2, Host.num("Game", "stage"));
        assertEquals(3, Host.num("Game", "level"));
        Host.menu();
        restartAndPlay();
        Host.tap(SOFT_RIGHT, "a new game", () -> Host.screen() == 4);
        assertEquals(1, Host.num("Game", "stage"));
        assertEquals(0, Host.num("Game", "level"));
    }

    /** As a new start of the MIDlet: no level loaded, the progress read from the record store. */
    static void restartAndPlay() {
        Host.set("Game", "levelLoaded", false);
        // Zeroing savedStage first means the 2 asserted after loadProgress can only come from the
        // record store.
        Host.set("Game", "savedStage", 0);
        Host.call("Game", "loadProgress");
        assertEquals(2, Host.num("Game", "savedStage"));
        // Screen 8 asks whether to continue; panelReady marks it as able to take a key.
        Host.tap(FIRE, "the question", () -> Host.screen() == 8 && Host.flag("Game", "panelReady"));
    }
}
