/*
 * Exercises Sprite and Creature directly on an empty tile map, calling update by hand and reading
 * their fields. The tests cover shot speed and life, stopping at tiles and at the map's bottom
 * edge, the overlaps hit test and its team rule, the life span of each effect kind, and how a kind
 * 6 effect spreads through joined tiles of kind 13. Anything they spawn lands in Game.effects,
 * which flatLevel empties before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Sprite's movement, hit boxes and team rule, and Creature's life spans and chained breaks. */
public class SpriteTest {
    @Before
    public void emptyLevel() {
        PlayerTest.flatLevel(1);
        // flatLevel resets Game and the players; refilling with 255 then removes its floor, so
        // nothing blocks unless a test places it.
        Arrays.fill(Game.tileMap, 255);
    }

    @Test
    public void playersShotSpeedsUpToEightAndStopsAtASolidTile() {
        Sprite shot = new Sprite(0, (byte) 0, 32, 100, 2, 0);
        for (int i = 0; i < 8; i++) {
            shot.update();
        }
        assertEquals(8, shot.velX);
        // A solid tile two columns ahead of the shot's current column, in row 100 >> 4 = 6, which
        // it reaches within three moves of 8 pixels.
        Game.tileMap[(shot.x >> 4) + 2 + ((100 >> 4) << 5)] = 1;
        for (int i = 0; i < 3 && !shot.dead; i++) {
            shot.update();
        }
        assertTrue(shot.dead);
        // The first effect added is a spark, kind 2.
        assertEquals("a spark where it hit", 2, ((Creature) Game.effects.get(0)).kind);
    }

    @Test
    public void shotsLastTheirLifeAndDripsFallUntilTheFloor() {
        Sprite shot = new Sprite(1, (byte) 4, 300, 100, -1, 0);
        // Kind 4 moving left starts at -8 straight away, unlike the kind 0 shot above.
        assertEquals(-8, shot.velX);
        for (int i = 0; i < 14; i++) {
            shot.update();
        }
        assertFalse(shot.dead);
        shot.update();
        // The fifteenth update ends it.
        assertTrue("gone after 14 moves", shot.dead);
        for (int x = 0; x < 32; x++) {
            Game.tileMap[x + (28 << 5)] = 1;
        }
        // Starts at y 352, row 22, above the floor on row 28; it must stop with y between 432 and
        // 448, the tops of rows 27 and 28.
        Sprite drip = new Sprite(1, (byte) 3, 260, 352, 0, 16);
        for (int i = 0; i < 20 && !drip.dead; i++) {
            drip.update();
        }
        assertTrue(drip.dead);
        assertTrue("stops at the floor " + drip.y, drip.y >= 27 * 16 && drip.y <= 28 * 16);
    }

    @Test
    public void aFallerInTheBottomRowFallsOutOfTheMap() {
        // y 496 is row 31, the map's last; with no tile below, it dies within ten updates.
        Sprite faller = new Sprite(1, (byte) 1, 100, 31 * 16, 0, 0);
        for (int i = 0; i < 10 && !faller.dead; i++) {
            faller.update();
        }
        assertTrue(faller.dead);
    }

    @Test
    public void hitBoxesMatchTheirOwnTeamOrTeamTwo() {
        Sprite shot = new Sprite(0, (byte) 0, 100, 100, 2, 0);
        // From (100, 100) the shot reaches a 20 by 20 box at (110, 95) but not one at (120, 95);
        // teams 0 and 2 match while team 1 does not.
        assertTrue(shot.overlaps(110, 95, 20, 20, 0));
        assertFalse("not another team", shot.overlaps(110, 95, 20, 20, 1));
        assertTrue("team 2 is hit by all", shot.overlaps(110, 95, 20, 20, 2));
        assertFalse("out of reach", shot.overlaps(120, 95, 20, 20, 0));
        // A kind 1 sprite does not overlap even a box at its own position.
        assertFalse(new Sprite(0, (byte) 1, 100, 100, 2, 0).overlaps(100, 100, 20, 20, 0));
    }

    @Test
    public void effectsLiveTheirSpansByKind() {
        assertEquals(7, lifeOf(new Creature(0, 0, (byte) 0, 0)));
        assertEquals(16, lifeOf(new Creature(0, 0, (byte) 5, 0)));
        Creature grow = new Creature(0, 100, (byte) 4, 0);
        // Kind 4 lives 3 + 12 + 64 = 79 frames and ends 20 high with y moved from 100 to 80, so it
        // grows upward.
        assertEquals("grows, then holds for 64", 3 + 12 + 64, lifeOf(grow));
        assertEquals(20, grow.height);
        assertEquals(80, grow.y);
    }

    static int lifeOf(Creature c) {
        int frames = 0;
        // The 500-frame cap ends the loop for a creature that never dies.
        while (!c.dead && frames < 500) {
            c.update();
            frames++;
        }
        return frames;
    }

    @Test
    public void breakingOneCrackedTileBreaksAllJoinedToIt() {
        for (int y = 20; y < 28; y++) {
            Game.tileMap[8 + (y << 5)] = 13;
        }
        Game.tileMap[9 + (24 << 5)] = 13;
        Game.tileMap[12 + (27 << 5)] = 13;
        // The kind 6 effect starts at the bottom of the column, row 27.
        Game.effects.add(new Creature(8, 27, (byte) 6, 0));
        for (int frame = 0; frame < 400; frame++) {
            // count is read again on every pass, so creatures added by a break during a frame are
            // updated in that same frame; null and dead entries are skipped.
            for (int i = 0; i < Game.effects.count; i++) {
                Creature c = (Creature) Game.effects.get(i);
                if (c != null && !c.dead) {
                    c.update();
                }
            }
        }
        for (int y = 20; y < 28; y++) {
            assertEquals("row " + y, 255, Game.tileMap[8 + (y << 5)]);
        }
        // Column 9 of row 24 touches the column from the side and breaks; column 12 of row 27
        // touches none of it and stays.
        assertEquals("joined on the side", 255, Game.tileMap[9 + (24 << 5)]);
        assertEquals("not joined", 13, Game.tileMap[12 + (27 << 5)]);
    }
}
