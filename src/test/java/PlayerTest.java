/*
 * Drives Player.update frame by frame on a hand-built 32 by 32 tile map and checks position, flags
 * and timers against solid, one-way, breakable and deadly tiles and against falls. The @Before
 * step calls flatLevel, which rebuilds the Game statics these tests touch: the map, empty effect
 * and projectile lists, cleared timers and a seeded Random. run feeds held keys to one player for
 * a number of frames, and rise measures a jump from rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Player against the tiles of Game.tileMap: solid, one-way, breakable and deadly, and landings. */
public class PlayerTest {
    Player black, yellow, purple;

    @Before
    public void emptyLevelWithAFloor() {
        // All four players start at column 5; black, yellow and purple are the ones of types 1, 2
        // and 3.
        flatLevel(5);
        black = Game.players[0];
        yellow = Game.players[1];
        purple = Game.players[2];
    }

    /** An empty level with a floor at row 28, and the players spawned at column x above it. */
    static void flatLevel(int x) {
        // 1024 cells form 32 columns by 32 rows, indexed x + (y << 5); tiles are 16 pixels, as the
        // posY checks below show.
        Game.tileMap = new int[1024];
        Arrays.fill(Game.tileMap, 255);
        // The end index is exclusive, so cells 896 to 959 become tile 1: rows 28 and 29 in full.
        Arrays.fill(Game.tileMap, 28 << 5, 30 << 5, 1);
        Game.effects = new ObjectList();
        Game.projectiles = new ObjectList();
        Game.dialogOpen = false;
        Game.switchTimer = 0;
        Game.shakeTimer = 0;
        // A fixed seed makes anything drawn from Game.random repeat from run to run.
        Game.random = new Random(1);
        Game.players = new Player[4];
        for (int i = 0; i < 4; i++) {
            Game.players[i] = new Player();
            Game.players[i].setType(i + 1);
            // Row 27 lies right above the floor rows.
            Game.players[i].spawn(x, 27);
        }
        Game.activePlayer = Game.players[1];
    }

    static void run(Player p, int frames, boolean left, boolean right, boolean jump, boolean fire) {
        for (int i = 0; i < frames; i++) {
            p.leftPressed = left;
            p.rightPressed = right;
            p.jumpPressed = jump;
            // Fire is set only on the first frame, so one call gives a single fire press however
            // long it runs; the other keys are held throughout.
            p.firePressed = fire && i == 0;
            p.update();
        }
    }

    @Test
    public void standsOnTheFloorAndIsStoppedByAWall() {
        Game.tileMap[9 + (27 << 5)] = 1;
        run(black, 60, false, true, false, false);
        assertTrue(black.onGround);
        // The floor's top edge is 28 * 16 = 448, and posY rests 20 above it at 428.
        assertEquals(28 * 16 - 20, black.posY);
        // The wall starts at 9 * 16 = 144, and the bound of 156 allows some slack at the right
        // edge; posX > 96 proves the player really walked right.
        assertTrue("stops before the wall", black.posX + 20 <= 9 * 16 + 12 && black.posX > 6 * 16);
        int stopped = black.posX;
        // Ten more frames pushing into the wall must not move it.
        run(black, 10, false, true, false, false);
        assertEquals(stopped, black.posX);
    }

    @Test
    public void jumpHeightsDifferByPlayer() {
        // Rises are in pixels, from the resting posY up to the highest point.
        assertEquals(28, rise(black));
        assertEquals(45, rise(yellow));
        assertEquals(15, rise(purple));
    }

    static int rise(Player p) {
        // Thirty idle frames let the player settle before floor is read.
        run(p, 30, false, false, false, false);
        int floor = p.posY, top = floor;
        // jumpPressed is set once and stays held for all 40 frames, since update is called
        // directly rather than through run.
        p.jumpPressed = true;
        for (int i = 0; i < 40; i++) {
            p.update();
            top = Math.min(top, p.posY);
        }
        assertEquals("lands again", floor, p.posY);
        return floor - top;
    }

    @Test
    public void risesThroughAOneWayTileAndStandsOnIt() {
        for (int x = 4; x < 9; x++) {
            // Tile 10 spans columns 4 to 8 of row 26, right over the players at column 5.
            Game.tileMap[x + (26 << 5)] = 10;
        }
        run(black, 30, false, false, false, false);
        run(black, 1, false, false, true, false);
        run(black, 40, false, false, false, false);
        // Standing on row 26 puts posY at 26 * 16 - 20 = 396.
        assertEquals("on the one-way row", 26 * 16 - 20, black.posY);
        run(black, 10, false, true, false, false);
        assertEquals("walks along it", 26 * 16 - 20, black.posY);
    }

    @Test
    public void breakableWallStopsWalkingAndYellowsDashBreaksIt() {
        // A two-high column of tile 13 at column 9, rows 26 and 27.
        Game.tileMap[9 + (27 << 5)] = 13;
        Game.tileMap[9 + (26 << 5)] = 13;
        run(black, 40, false, true, false, false);
        assertEquals("black is stopped", 13, Game.tileMap[9 + (27 << 5)]);
        // Walking into it creates no effect.
        assertEquals(0, Game.effects.count);
        run(yellow, 40, false, true, false, false);
        // One fire press at the wall, then 19 frames for the dash to play out.
        run(yellow, 20, false, false, false, true);
        assertEquals("the dash opens the wall", 255, Game.tileMap[9 + (27 << 5)]);
        // 9 * 16 - 20 = 124, so yellow's right edge ends left of where the wall stood.
        assertTrue("and recoils", yellow.posX < 9 * 16 - 20);
        Creature crumb = (Creature) Game.effects.get(0);
        assertEquals(6, crumb.kind);
    }

    @Test
    public void deadlyTileKillsAndThrowsThePlayerOff() {
        run(black, 25, false, false, false, false);
        // The cell the player stands in, column 5 of row 27, turns deadly while the floor below
        // stays solid.
        Game.tileMap[5 + (27 << 5)] = 15;
        black.update();
        // One update is enough: both deathTimer and Game.switchTimer become 80 and two effects are
        // added.
        assertEquals(80, black.deathTimer);
        assertEquals(80, Game.switchTimer);
        assertEquals(2, Game.effects.count);
    }

    @Test
    public void aLongFallKillsAndAShortOneOnlyShakes() {
        // Row 20 is seven rows above the standing row and the landing only shakes the screen; from
        // row 10, seventeen rows up, the landing kills.
        black.spawn(5, 20);
        run(black, 60, false, false, false, false);
        assertEquals(0, black.deathTimer);
        assertTrue(Game.shakeTimer > 0);
        black.spawn(5, 10);
        run(black, 60, false, false, false, false);
        assertEquals(80, black.deathTimer);
    }

    @Test
    public void purpleGlidesUntilItsFireTurnsTheGlideOff() {
        purple.spawn(5, 5);
        run(purple, 30, false, false, false, false);
        // Falling from row 5, purple's fall speed holds at 3 after 30 frames.
        assertEquals(3, purple.velY);
        run(purple, 1, false, false, false, true);
        // One fire press turns form to 0, after which the fall speeds past 3.
        assertEquals(0, purple.form);
        run(purple, 10, false, false, false, false);
        assertTrue(purple.velY > 3);
    }
}
