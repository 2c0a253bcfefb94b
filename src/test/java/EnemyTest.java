/*
 * Unit tests that drive Enemy objects frame by frame through update and onInteract, working on the
 * shared Game.tileMap, Game.players and Game.projectiles rather than a running host. Before each
 * test PlayerTest.flatLevel(1) prepares the level. Each test then paints the tiles an object needs
 * with tile, builds an Enemy from a cell, a type byte and a parameter, places players with put,
 * and steps the object with run or its own loop. Assertions read back pixel positions, tiles the
 * object rewrote, player flags and the team-1 projectiles counted by sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Enemy's behaviour per type, over Game.tileMap set up as a level would be. */
public class EnemyTest {
    /**
     * Indexes 0, 1 and 2 of Game.players. They are read after flatLevel so they refer to the
     * players it leaves there.
     */
    Player black, yellow, purple;

    @Before
    public void levelWithAFloor() {
        PlayerTest.flatLevel(1);
        black = Game.players[0];
        yellow = Game.players[1];
        purple = Game.players[2];
    }

    static void tile(int x, int y, int v) {
        // The map is 32 cells wide, so y << 5 is y * 32: cell (12, 28) is index 12 + 896 = 908.
        // Pixel positions in these tests are cells times 16.
        Game.tileMap[x + (y << 5)] = v;
    }

    static int tile(int x, int y) {
        return Game.tileMap[x + (y << 5)];
    }

    /** A player standing (or floating) at a pixel position, past its spawn blinking. */
    static Player put(int i, int x, int y) {
        Player p = Game.players[i];
        // Positions are pixel coordinates. The y of 428 used throughout is 28 * 16 - 20, where the
        // tests expect a player standing on row 28.
        p.posX = x;
        p.posY = y;
        p.blinkTimer = 0;
        p.invulnerable = false;
        return p;
    }

    static void run(Enemy e, int frames) {
        for (int i = 0; i < frames; i++) {
            e.update();
        }
    }

    static int sprites(int kind) {
        int n = 0;
        // Walks every slot up to count. Removed entries leave null holes, as ObjectListTest shows,
        // so the null check is needed. Only team 1 is counted, which is the team the enemy shots
        // here are counted under.
        for (int i = 0; i < Game.projectiles.count; i++) {
            Sprite s = (Sprite) Game.projectiles.get(i);
            if (s != null && s.kind == kind && s.team == 1) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void verticalLiftCarriesItsRiderUpAndReturnsHomeEmpty() {
        // Tile 34 at the lift's own cell and tile 23 in rows 21 to 27 above it lay a vertical
        // track seven rows high. The lift starts at row 28, at y 448.
        tile(12, 28, 34);
        for (int y = 21; y < 28; y++) {
            tile(12, y, 23);
        }
        Enemy lift = new Enemy(12, 28, 0, 0, 0, (byte) 7, 9);
        // Yellow at y 428 stands on the lift, 20 px above its y of 448.
        put(1, 188, 428);
        // Holding jump every frame is what drives the lift up here. Over 100 frames it climbs the
        // 7 rows (112 px) and holds at row 21, y 336, with the rider at 336 - 20 = 316.
        for (int i = 0; i < 100; i++) {
            yellow.jumpPressed = true;
            lift.update();
        }
        assertEquals("the top of its track", 21 * 16, lift.y);
        assertEquals("the rider on it", 21 * 16 - 20, yellow.posY);
        assertTrue(yellow.onLift);
        // Moving yellow to x 400 takes it off the lift. The empty lift then goes back down the 112
        // px within 150 frames.
        yellow.posX = 400;
        run(lift, 150);
        assertEquals("home again", 28 * 16, lift.y);
    }

    @Test
    public void horizontalLiftShuttlesAlongItsTrack() {
        // Tile 24 in columns 10 to 21 of row 28 is a horizontal track, with marker 34 at the
        // lift's cell, column 15.
        for (int x = 10; x < 22; x++) {
            tile(x, 28, 24);
        }
        tile(15, 28, 34);
        Enemy lift = new Enemy(15, 28, 0, 0, 0, (byte) 7, 9);
        int min = lift.x, max = lift.x;
        for (int i = 0; i < 600; i++) {
            lift.update();
            min = Math.min(min, lift.x);
            max = Math.max(max, lift.x);
        }
        // The left turn must fall between 142 (9 * 16 - 2) and 159, and the right turn between 352
        // and 367.
        assertTrue("reaches the left end " + min, min < 10 * 16 && min >= 9 * 16 - 2);
        assertTrue("reaches the right end " + max, max >= 22 * 16 && max < 23 * 16);
    }

    @Test
    public void ladderIsClimbedWithUpAndDownAndItsTopIsStoodOn() {
        // Tile 14 in rows 23 to 27 of column 14 forms the ladder. The object sits at row 22 on top
        // of it and copies tile 14 into its own cell.
        for (int y = 23; y < 28; y++) {
            tile(14, y, 14);
        }
        Enemy ladder = new Enemy(14, 22, 0, 0, 0, (byte) 12, 0);
        assertEquals("the top takes the ladder's tile", 14, tile(14, 22));
        // With jump held, one ladder update sets climbing. The player's own update then moves
        // yellow up 2 px, from 428 to 426.
        put(1, 212, 428);
        yellow.jumpPressed = true;
        ladder.update();
        assertTrue("clinging", yellow.climbing);
        yellow.update();
        assertEquals("climbs", 426, yellow.posY);
        // Yellow falls at velY 2 from y 330, just above the top at 352. The ladder update lands it
        // at 352 - 24 plus the ladder's velY and zeroes velY. Both climbing flags are cleared so
        // that the landing is tested, not the climb.
        put(1, 212, 22 * 16 - 22);
        yellow.velY = 2;
        yellow.climbing = false;
        yellow.wasClimbing = false;
        ladder.update();
        assertEquals("stands on its top", 22 * 16 - 24 + ladder.velY, yellow.posY);
        assertEquals(0, yellow.velY);
    }

    @Test
    public void blockRowSwitchTurnsItsRowIntoABridgeAndBack() {
        // In row 27, columns 14 to 21 hold gap tile 46 over floor tile 15. Tile 45 at column 13
        // sits between the gap and the switch at column 12.
        for (int x = 14; x < 22; x++) {
            tile(x, 27, 46);
            tile(x, 28, 15);
        }
        tile(13, 27, 45);
        Enemy sw = new Enemy(12, 27, 0, 0, 0, (byte) 8, 9);
        // onInteract(2, 0) returns true when it works the switch. A bridge tile is any of 10 to
        // 12, and a second call restores 46 on all eight columns.
        assertTrue("a hit works it", sw.onInteract(2, 0));
        for (int x = 14; x < 22; x++) {
            assertTrue("bridge at " + x, tile(x, 27) >= 10 && tile(x, 27) <= 12);
        }
        sw.onInteract(2, 0);
        for (int x = 14; x < 22; x++) {
            assertEquals("gap again at " + x, 46, tile(x, 27));
        }
    }

    @Test
    public void blockRowSwitchWithItsPartOnTheLeftWorksTheLeftSide() {
        // The mirror image of the last test: the gap is in columns 10 to 17, tile 42 is at column
        // 18, the switch is at 19, and it is worked with a first argument of -2.
        for (int x = 10; x < 18; x++) {
            tile(x, 27, 46);
            tile(x, 28, 15);
        }
        tile(18, 27, 42);
        Enemy sw = new Enemy(19, 27, 0, 0, 0, (byte) 8, 9);
        sw.onInteract(-2, 0);
        for (int x = 10; x < 18; x++) {
            assertTrue("bridge at " + x, tile(x, 27) >= 10 && tile(x, 27) <= 12);
        }
    }

    @Test
    public void rideableBlockTakesARiderSteersOnlyOverItsPoolAndThrowsIt() {
        // Tile 15 along columns 10 to 21 of row 28 is the pool the block is kept over. The block
        // starts at cell 10 (x 160). Yellow at x 150 is mounted on the first update, which sets
        // frozen.
        for (int x = 10; x < 22; x++) {
            tile(x, 28, 15);
        }
        Enemy block = new Enemy(10, 28, 0, 0, 0, (byte) 18, 15);
        put(1, 150, 428);
        block.update();
        assertTrue("mounted", yellow.frozen);
        // With right held for 200 frames, the block stops short of the pool's end at 352,
        // somewhere above 320 and below 344. The rider's x follows the block's x.
        for (int i = 0; i < 200; i++) {
            yellow.rightPressed = true;
            block.update();
        }
        assertTrue("stopped by the shore " + block.x, block.x > 20 * 16 && block.x < 22 * 16 - 8);
        assertEquals(block.x, yellow.posX);
        // Fire throws the rider: frozen clears, velY becomes -12 and the block moves to step 2.
        yellow.firePressed = true;
        block.update();
        assertFalse("thrown off", yellow.frozen);
        assertEquals(-12, yellow.velY);
        assertEquals(2, block.step);
    }

    @Test
    public void floaterMovesBetweenSolidTilesAndKillsOnTouch() {
        // Solid tile 1 fills column 16 from row 0 to row 13 as a ceiling. The floater at row 21
        // writes 16 into its own cell.
        for (int y = 0; y < 14; y++) {
            tile(16, y, 1);
        }
        Enemy floater = new Enemy(16, 21, 0, 0, 0, (byte) 19, 11);
        assertEquals("its cell is deadly", 16, tile(16, 21));
        int min = floater.y, max = floater.y;
        for (int i = 0; i < 400; i++) {
            floater.update();
            min = Math.min(min, floater.y);
            max = Math.max(max, floater.y);
        }
        // It must turn between 210 and 239, below the ceiling's last row at 208, and between 417
        // and 439, above the floor at 448.
        assertTrue("turns below the ceiling " + min, min >= 14 * 16 - 14 && min < 15 * 16);
        assertTrue("turns above the floor " + max, max > 26 * 16 && max < 28 * 16 - 8);
        // Black at x 256 is in column 16, the floater's path. Within 200 frames it is touched and
        // its death timer starts at 80.
        put(0, 256, 428);
        run(floater, 200);
        assertEquals(80, black.deathTimer);
    }

    @Test
    public void gateOpensWhileAPlayerIsNear() {
        // A gate built at row 26 writes 0 into the cell below it, (16, 27). With parameter 0,
        // yellow at x 228 (256 - 28) is near enough to open it, which writes 255.
        Enemy gate = new Enemy(16, 26, 0, 0, 0, (byte) 14, 0);
        assertEquals("closed", 0, tile(16, 27));
        run(gate, 5);
        assertEquals("stays closed with nobody near", 0, tile(16, 27));
        put(1, 16 * 16 - 28, 428);
        gate.update();
        assertEquals("open", 255, tile(16, 27));
    }

    @Test
    public void tokenIsPickedUpAndOpensItsGateForGood() {
        // A token with parameter 1 is picked up by black on touch, which sets hasToken1 and
        // finishes the token.
        Enemy token = new Enemy(8, 27, 0, -1, 0, (byte) 17, 1);
        put(0, 120, 428);
        token.update();
        assertTrue(black.hasToken1);
        assertTrue(token.finished);
        // A gate with parameter 1 stays shut for black. One with parameter 2 opens, uses up
        // hasToken1, and stays open after black leaves for x 16.
        Enemy wrong = new Enemy(16, 26, 0, 0, 0, (byte) 14, 1);
        Enemy gate = new Enemy(20, 26, 0, 0, 0, (byte) 14, 2);
        put(0, 16 * 16 - 28, 428);
        run(wrong, 20);
        assertEquals("the first gate wants token 0", 0, tile(16, 27));
        put(0, 20 * 16 - 28, 428);
        run(gate, 40);
        assertEquals("open", 255, tile(20, 27));
        assertFalse("the token is used up", black.hasToken1);
        black.posX = 16;
        run(gate, 40);
        assertEquals("for good", 255, tile(20, 27));
    }

    @Test
    public void pokeyTurnsAtWallsEdgesAndItsMarkers() {
        // Tile 45 at column 6 and wall tile 1 at column 13 bound the walk from cell 10. The
        // minimum x must fall in 96 to 127 and the maximum be at most 192.
        tile(6, 27, 45);
        tile(13, 27, 1);
        Enemy pokey = new Enemy(10, 27, 0, 0, 0, (byte) 2, 11);
        int min = pokey.x, max = pokey.x;
        for (int i = 0; i < 300; i++) {
            pokey.update();
            min = Math.min(min, pokey.x);
            max = Math.max(max, pokey.x);
        }
        assertTrue("turns at 45 " + min, min >= 6 * 16 && min < 8 * 16);
        assertTrue("turns at the wall " + max, max <= 13 * 16 - 16);
        // The second pass changes the bounds: column 6 becomes 255 in rows 27 and 28, removing the
        // floor there, and column 13 becomes 42. The minimum may drop to 88 but no lower, and the
        // maximum stays at most 192.
        tile(6, 27, 255);
        tile(6, 28, 255);
        tile(13, 27, 42);
        for (int i = 0; i < 300; i++) {
            pokey.update();
            min = Math.min(min, pokey.x);
            max = Math.max(max, pokey.x);
        }
        assertTrue("turns at the floor's edge " + min, min >= 6 * 16 - 8);
        assertTrue("turns at 42 " + max, max <= 13 * 16 - 16);
    }

    @Test
    public void pokeyKillsOnTouchDiesToAShotAndIsBouncedByPurple() {
        Enemy pokey = new Enemy(10, 27, 0, 0, 0, (byte) 2, 11);
        // Purple stands 30 px to the pokey's left, in form 0 and facing right (facing 1). Within 5
        // frames it reverses the pokey's velX and is not killed.
        put(2, pokey.x - 30, 428);
        purple.form = 0;
        purple.facing = 1;
        int velX = pokey.velX;
        run(pokey, 5);
        assertEquals("purple facing it bounces it", -velX, pokey.velX);
        assertEquals(0, purple.deathTimer);
        // Black placed on the pokey dies at once, with its timer at 80. One onInteract hit, which
        // returns true, finishes the pokey on the next update.
        put(0, pokey.x, 428);
        pokey.update();
        assertEquals("black dies on touch", 80, black.deathTimer);
        assertTrue(pokey.onInteract(2, 0));
        pokey.update();
        assertTrue("gone after one shot", pokey.finished);
    }

    @Test
    public void dropperShootsAtAPlayerAheadAndTakesTwoShots() {
        // With -1 as the fourth constructor argument the dropper fires left. Black 40 px to its
        // left draws one kind-4 shot with velX -8 within 10 frames.
        Enemy dropper = new Enemy(20, 27, 0, -1, 0, (byte) 11, 12);
        put(0, 20 * 16 - 40, 428);
        run(dropper, 10);
        assertEquals("a shot at black", 1, sprites(4));
        assertEquals(-8, ((Sprite) Game.projectiles.get(0)).velX);
        // While the dropper waits, a hit returns false. After black leaves (x 16) and 20 frames
        // pass, it takes two hits, each followed by an update, before finished is set.
        assertFalse("no harm while it waits", dropper.onInteract(2, 0));
        black.posX = 16;
        run(dropper, 20);
        dropper.onInteract(2, 0);
        dropper.update();
        assertFalse("one shot is not enough", dropper.finished);
        dropper.onInteract(2, 0);
        dropper.update();
        assertTrue(dropper.finished);
    }

    @Test
    public void shootersAndCannonsFireAtTheirOwnRates() {
        // With 1 as the fourth argument the shooter fires right, 3 kind-4 shots in 200 frames.
        // Each fresh ObjectList resets the count so that each object's shots are counted alone.
        Enemy shooter = new Enemy(14, 27, 0, 1, 0, (byte) 16, 10);
        run(shooter, 200);
        assertEquals("switchable shooter: every 64 frames or so", 3, sprites(4));
        assertTrue(((Sprite) Game.projectiles.get(0)).velX > 0);
        Game.projectiles = new ObjectList();
        tile(1, 25, 61);
        // The wall cannon replaces tile 61 with 17, and 123 = 3 * 41 frames give 3 shots. The
        // ceiling cannon replaces 63 with 19 and fires one kind-3 shot per frame.
        Enemy cannon = new Enemy(1, 25, 0, 0, 0, (byte) 5, 2);
        assertEquals("becomes its face tile", 17, tile(1, 25));
        run(cannon, 123);
        assertEquals("wall cannon: every 41 frames", 3, sprites(4));
        Game.projectiles = new ObjectList();
        tile(16, 22, 63);
        Enemy drip = new Enemy(16, 22, 0, 0, 0, (byte) 4, 2);
        assertEquals(19, tile(16, 22));
        run(drip, 10);
        assertEquals("ceiling cannon: every frame", 10, sprites(3));
    }

    @Test
    public void exitNeedsAllThreeAndAMessageIsTouchedOnce() {
        // The exit at column 28 (x 448) finishes only when all three players are near it. Players
        // at 450 and 455 are not enough; adding one at 460 is.
        Enemy exit = new Enemy(28, 27, 0, 0, 0, (byte) 15, 7);
        put(0, 450, 428);
        put(1, 455, 428);
        exit.update();
        assertFalse("two are not enough", exit.finished);
        put(2, 460, 428);
        exit.update();
        assertTrue(exit.finished);
        // A message takes its parameter 3 as its step. It finishes on touch only while
        // Game.dialogOpen is false.
        Enemy message = new Enemy(8, 27, 0, 0, 0, (byte) 13, 3);
        assertEquals(3, message.step);
        put(1, 130, 428);
        Game.dialogOpen = true;
        message.update();
        assertFalse("not while another is open", message.finished);
        Game.dialogOpen = false;
        message.update();
        assertTrue(message.finished);
    }
}
