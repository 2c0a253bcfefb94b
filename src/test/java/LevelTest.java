/*
 * Tests that call Game.readMap and Game.loadLevel by reflection while the host sits in its menu,
 * then check the resulting Game.tileMap. A stage file is 32 rows of 256 bytes, and for level 3 the
 * map must hold bytes 96 to 127 of each row. loadLevel is checked over stages 1 to 3 and levels 0
 * to 7 for player spawns and leftover marker values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** Game.readMap and Game.loadLevel over the stage maps, run by the Headless host from its menu. */
public class LevelTest {
    @Before
    public void menu() {
        Host.menu();
    }

    /**
     * Sets Game.stage and Game.level, then calls the named static method with no arguments.
     */
    static void load(String method, int stage, int level) {
        Host.set("Game", "stage", stage);
        Host.set("Game", "level", level);
        Host.call("Game", method);
    }

    static byte[] stageFile(int stage) throws Exception {
        byte[] file = new byte[32 * 256];
        // The file is loaded from the test classpath as /m<stage>.map. readFully fails on a short
        // file and the trailing read must give -1, so the file must be exactly 8192 bytes.
        try (InputStream in = LevelTest.class.getResourceAsStream("/m" + stage + ".map")) {
            new DataInputStream(in).readFully(file);
            assertEquals("nothing past 32 rows", -1, in.read());
        }
        return file;
    }

    @Test
    public void readMapKeepsTheLevelsColumnsOfEveryRow() throws Exception {
        byte[] file = stageFile(2);
        load("readMap", 2, 3);
        int[] tiles = Host.tiles();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Level 3 is bytes 96 to 127 of each 256-byte row, and a 0 byte is expected as 255
                // in the map.
                int v = file[y * 256 + 96 + x];
                assertEquals("column " + x + " row " + y, v == 0 ? 255 : v, tiles[x + (y << 5)]);
            }
        }
    }

    @Test
    public void loadLevelPlacesThePlayersAtTheirSpawnsAndClearsTheMarkers() {
        for (int stage = 1; stage <= 3; stage++) {
            for (int level = 0; level < 8; level++) {
                load("loadLevel", stage, level);
                int[] tiles = Host.tiles();
                for (int i = 0; i < 3; i++) {
                    // The spawn cell comes from the pixel position, with posY + 4 putting a
                    // standing player into its row: for example, 428 + 4 = 432, and 432 >> 4 is
                    // row 27.
                    int cell = (Host.num(Host.player(i), "posX") >> 4)
                            + ((Host.num(Host.player(i), "posY") + 4 >> 4) << 5);
                    String where = "spawn of player " + i + " in " + stage + "-" + level;
                    assertEquals(where, 255, tiles[cell]);
                    // The spawn cell must be cleared to 255, and the cell below it (index + 32)
                    // must hold 13 or less.
                    assertTrue(where + " stands on a floor", tiles[cell + 32] <= 13);
                }
                for (int v : tiles) {
                    // Every value except 0, 25 to 32 and 39 to 41 is allowed, so 33 to 38 may
                    // remain.
                    assertTrue("no empty, spawn or cleared value", v != 0 && (v < 25 || v > 41 || v > 32 && v < 39));
                }
            }
        }
    }
}
