/*
 * Runs a tile-based game with three switchable player characters on a full-screen FullCanvas. A
 * thread calls repaint and serviceRepaints about every 46 ms, and paint does all the work: screen
 * 4 updates and draws a level in updateGame, and every other screen value goes through drawScreen,
 * which covers the first image, resource loading, menu, text pages, a continue question, level
 * building and the ending. Nearly all state is static and shared: the key handlers only set flags,
 * and the frame code reads them, using held flags so that one press acts once. Levels are 32 by 32
 * slices of per-stage map files. Marker values in them place the players and spawn objects into
 * three lists, and messages come from indexed text resources drawn in panels. init must run first,
 * and screen 0 calls loadResources before any other screen, because later screens use its images,
 * texts and font.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener {
    /**
     * Slot 0 holds the message the in-game dialog is showing and is replaced by openMessage. Slots
     * 1 to 14 are filled once from entries 1 to 14 of "/loc". The menu draws slots 1 to 3, the
     * text screens page through 10, 11 and 14, and the loading screen shows 13.
     */
    public static final StringBuffer[] texts = new StringBuffer[20];
    /**
     * Default font set in loadResources; its height sets menu row spacing, panel heights and the
     * line step in drawWrappedText, so it must be set before any text screen runs.
     */
    public static Font font;
    /**
     * Offset returned by drawWrappedText on screens 5 and 9: where the next page starts, or -1
     * once the last page has been drawn.
     */
    public int cursor;
    /**
     * Index into texts that screen 5 pages through; the menu sets it to 10.
     */
    public int textIndex;
    /**
     * Offset the page on screens 8 and 9 is drawn from; it is reset to 0 before those screens are
     * entered.
     */
    public int textOffset;
    /**
     * Highlighted menu row, kept between 0 and maxMenuRow by the up and down handling on screen 2.
     */
    public int menuRow;
    public int maxMenuRow;
    static Startup startup;
    static Graphics graphics = null;
    /**
     * Loading step on screen 7, compared with loadTotal (5) to size the progress bar and pick
     * which images to load; screen 9 reuses it as a flag that the ending text has been dismissed
     * once.
     */
    static int loadStep = 0;
    static int loadTotal = 0;
    /**
     * Set once by startThread; the null check there keeps a second call from starting a second
     * frame loop.
     */
    private static Thread gameThread;
    /**
     * The frame loop in run continues while this is true; stopGame clears it.
     */
    public static boolean running = false;
    public static ImageLoader loader;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Dirty flag for the menu, text and question screens: they redraw only while it is set and
     * clear it after drawing, so any change of row, page or screen must set it again.
     */
    public static boolean needRedraw;
    /**
     * Direction and fire flags written by the key handlers: a key sets its flags on press and
     * clears them on release, and both the numeric keys and the game actions can set the same
     * flag.
     */
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyUp = false;
    public static boolean keyFire = false;
    public static boolean keyDown = false;
    /**
     * The Pressed flags stay true while a soft key, star or pound is down. The Triggered flags
     * mark a press as already used, so the same press does not also open the menu in updateGame;
     * keyReleased clears all four on any release.
     */
    public static boolean softLeftPressed = false;
    public static boolean softRightPressed = false;
    public static boolean softLeftTriggered = false;
    public static boolean softRightTriggered = false;
    /**
     * Held flags turn a held key into one action: the action runs only when the key flag is set
     * and its held flag is not, and the held flag then stays set until the key is let go.
     */
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    /**
     * Current state of keys 0 to 9; digitKeysPrev marks a press already acted on, which updateGame
     * uses so that holding key 0 switches the player only once.
     */
    public static boolean[] digitKeys = new boolean[10];
    public static boolean[] digitKeysPrev = new boolean[10];
    public static boolean fireHeld = false;
    /**
     * Timing in milliseconds: frameStart and frameEnd bracket one repaint, startTime times the
     * first screen, and fpsWindowStart with frameCount counts frames inside a one second window.
     */
    public static long frameStart;
    public static long frameEnd;
    public static long startTime;
    public static long fpsWindowStart;
    public static int frameCount;
    /**
     * Current screen: 0 first image, 2 menu, 3 level build, 4 play, 5 paged text, 7 resource
     * loading, 8 continue question, 9 ending.
     */
    public static byte screen;
    /**
     * Set once a level has been built; while it is set, the first menu row returns to play instead
     * of starting a new game.
     */
    public static boolean levelLoaded;
    static Random random;
    static Image titleImage;
    static Image textImage;
    static Image frameImage;
    /**
     * Frame counter with two uses: the menu counts it down from 400 and reloads it, and play
     * counts it from 0 to 100 so its parity can blink the newly selected player.
     */
    static int animTimer;
    /**
     * fadeOffset picks one of four 32 pixel wide frames of frameImage (0, 32, 64 or 96) for the
     * covering grid, fadeTimer holds each frame for several paints, and fadeThenNext makes the end
     * of a fadingIn sequence call nextLevel.
     */
    static int fadeOffset;
    static int fadeTimer;
    static boolean fadingOut;
    static boolean fadingIn;
    static boolean fadeThenNext;
    /**
     * 32 by 32 level grid, cell (x, y) at x + (y << 5). Values 1 to 24 draw tileImages[value - 1],
     * 255 is drawn as nothing, and values above 32 are markers that loadLevel or spawnTile turn
     * into players and objects.
     */
    public static int[] tileMap;
    public static int textLineY;
    /**
     * popupResult is the offset drawWrappedText returned for the current dialog page, -1 after the
     * last page; popupPrevious is the offset that page was drawn from, so Fire copies one into the
     * other to turn the page.
     */
    static int popupResult;
    static int popupPrevious;
    /**
     * messageId is the "/rpg" entry on show and is advanced by one when a message chains.
     * messageIsQuestion makes the dialog wait for a soft key instead of Fire, dialogOpen stops
     * player and object updates, and messageChains opens the next entry when the last page is
     * dismissed.
     */
    static int messageId;
    static boolean messageIsQuestion;
    static boolean dialogOpen;
    static boolean messageChains;
    /**
     * Panel box: indices 4 to 7 are x, y, width and height as set by setPanel and read by
     * drawPanel and by the text drawing; indices 0 and 1 are compared with in drawPanel.
     */
    public static int[] panel;
    public static int panelVelX;
    public static int panelVelY;
    /**
     * Text is drawn into the panel only while this is set; setPanel leaves it set.
     */
    public static boolean panelReady;
    /**
     * Colour scheme of the panel background, 0 to 4. Values 1 to 3 also draw a pointer under the
     * box towards players[panelStyle - 1]; layoutPanel passes the speaker number here.
     */
    public static int panelStyle;
    /**
     * RGB triples filled at indices 3 to 302 by loadResources; paletteR, paletteG and paletteB are
     * the running channel values of that fill.
     */
    public static int[] palette;
    public static int paletteR;
    public static int paletteG;
    public static int paletteB;
    /**
     * Scratch values for the cell being drawn; loadLevel also uses tileValue while scanning the
     * map.
     */
    public static int tileX;
    public static int tileY;
    public static int tileValue;
    /**
     * Counts 16 frames down after the active player changes; while it is nonzero that player is
     * drawn only on even animTimer values, so it blinks.
     */
    public static int flashTimer;
    /**
     * Index 0 to 2 of the player that gets input and that the view follows; activePlayer is
     * players[activePlayerIndex].
     */
    public static int activePlayerIndex;
    /**
     * While above zero it blocks player input and counts down once per frame; when it reaches 1
     * the level is rebuilt through screen 3.
     */
    public static int switchTimer;
    public static Player activePlayer;
    /**
     * Four players are created and given types 1 to 4, but play updates, draws and collides only
     * indices 0 to 2.
     */
    public static Player[] players;
    /**
     * While nonzero, centerView adds a random 0 to 7 pixel offset to both axes of the view; it
     * counts down once per play frame.
     */
    public static int shakeTimer;
    /**
     * viewTileX and viewTileY are the map tile at the top-left of the drawn window; focusX and
     * focusY are the world pixel the window is placed around, normally the active player.
     */
    public static int viewTileY;
    public static int viewTileX;
    public static int focusX;
    public static int focusY;
    /**
     * shakeOffset is the current shake in pixels; scrollOffsetX and scrollOffsetY are the sub-tile
     * shift, 0 to -15, of the tile grid on screen.
     */
    static int shakeOffset;
    static int scrollOffsetX;
    static int scrollOffsetY;
    /**
     * Tiles drawn per row and column, one more than covers the screen, so partly visible tiles at
     * both edges are filled.
     */
    public static int viewTilesW;
    public static int viewTilesH;
    /**
     * World pixel at the screen's top-left; subtracting it from a world position gives the screen
     * position of players, objects, projectiles and effects.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Computed when a level is built, from the screen size; the worked numbers are at that code.
     */
    public static int scrollLimitX;
    public static int scrollLimitY;
    /**
     * tileImages holds the 24 tiles of the current stage, each 16 by 16. spriteImages holds sheets
     * by slot: 4 to 6 the three players, 8 projectiles and carried tokens, 13 panel border, 14
     * text icons, 16 the status box, and 0 for tile cutting and the ending picture.
     */
    static Image[] tileImages;
    static Image[] spriteImages;
    /**
     * projectiles holds Sprite objects, items Enemy objects and effects Creature objects; each
     * list is walked from its end, so removeAt during the walk skips nothing.
     */
    static ObjectList projectiles;
    static ObjectList items;
    static ObjectList effects;
    /**
     * stage runs 1 to 3 and picks the map file, tile strips and background colour; level runs 0 to
     * 7 and picks the 32 column slice of the map.
     */
    static int stage;
    static int level;
    /**
     * Set when the stage changes, so screen 3 recuts tileImages from the new stage's strips.
     */
    static boolean needLoadTiles;
    /**
     * Progress read from and written to the save store; nextLevel copies stage and level here
     * before saving.
     */
    public static int savedStage;
    public static int savedLevel;
    /**
     * Key codes treated as the left and right soft keys, with star and pound counting too. A code
     * of 0 turns that soft key check off, star and pound included.
     */
    public static int softLeftCode = -6;
    public static int softRightCode = -7;
    
    /**
     * Only resets state; images, players, lists and texts are made later by loadResources, so
     * paint must see screen 0 first. Every field written here is static, so a new instance resets
     * the state for all code. Random is seeded with the start time.
     */
    public Game() throws IOException {
        this.levelLoaded = false;
        this.screen = 0;
        this.needRedraw = true;
        this.startTime = System.currentTimeMillis();
        this.random = new Random(this.startTime);
        this.panel = new int[8];
        this.graphics = null;
        this.gameThread = null;
    }
    
    public final void paint(final Graphics graphics) {
        // Saved so the static drawing helpers can draw on this frame's Graphics, which is only
        // valid during this paint call.
        this.graphics = graphics;
        // Game logic runs inside paint: play updates and draws the level in updateGame, and any
        // other screen is handled by drawScreen.
        if (this.screen == 4) {
            this.updateGame();
        }
        else {
            this.drawScreen();
        }
    }
    
    final synchronized void init() {
        // Must run before the thread starts: the size fields, the image loader and the saved
        // progress are read by the first screens.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Every image except the first screen's and the tile images is loaded through this loader.
        this.loader = new ImageLoader("/pal");
        this.loadProgress();
        this.startThread();
    }
    
    private void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.running = true;
            this.needRedraw = true;
            this.gameThread.start();
        }
    }
    
    public final void run() {
        // Each pass calls repaint and then serviceRepaints, so paint, and with it all game logic,
        // has finished before the frame is timed.
        this.fpsWindowStart = System.currentTimeMillis();
        while (this.running) {
            this.frameStart = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            this.frameEnd = System.currentTimeMillis();
            // frameCount restarts every second, so it counts frames inside the current one second
            // window.
            if (this.frameEnd - this.fpsWindowStart > 1000L) {
                this.fpsWindowStart = System.currentTimeMillis();
                this.frameCount = 0;
            }
            else {
                ++this.frameCount;
            }
            int sleepTime;
            // Pads each frame to about 46 ms: a paint that took 10 ms sleeps 36 ms, so the loop
            // runs at about 21 frames a second. A paint of 44 ms or more still sleeps 2 ms so
            // other threads get time.
            if (this.frameEnd - this.frameStart < 44L) {
                sleepTime = 46 - (int)(this.frameEnd - this.frameStart);
            }
            else {
                sleepTime = 2;
            }
            try {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    private void drawScreen() {
        switch (this.screen) {
            // First screen: an image centred on white, created from its resource on every paint; a
            // failed load leaves the white screen. After two seconds from construction, measured
            // with the last frameEnd, loadResources runs and loading screen 7 follows.
            case 0: {
                this.screenWidth = this.getWidth();
                this.screenHeight = this.getHeight();
                this.graphics.setColor(255, 255, 255);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setColor(0, 0, 0);
                try {
                    this.graphics.drawImage(Image.createImage("/lg"), (this.screenWidth >> 1) - 36, (this.screenHeight >> 1) - 22, 0);
                }
                catch (IOException ex2) {}
                if (this.frameEnd - this.startTime > 2000L) {
                    this.loadResources();
                    this.screen = 7;
                    break;
                }
                break;
            }
            // The menu box is redrawn only when needRedraw is set, but input is checked every
            // frame.
            case 2: {
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.needRedraw) {
                    this.clearScreen();
                    this.graphics.drawImage(this.titleImage, (this.screenWidth >> 1) - 64, 0, 20);
                    this.drawPanel(false, false);
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // The highlight bar sits 68 pixels down plus one font height per row, so with
                    // a 14 pixel font row 2 is at y 96; the three texts are drawn at the same row
                    // positions and centred, because x is -1.
                    final int highlightX = (this.screenWidth >> 1) - 58;
                    final int highlightY = 68 + this.menuRow * this.font.getHeight();
                    this.graphics.setColor(255, 64, 0);
                    this.graphics.fillRect(highlightX, highlightY, 115, this.font.getHeight());
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.drawRect(highlightX, highlightY, 115, this.font.getHeight());
                    this.graphics.setColor(255, 255, 255);
                    textLineY = 8;
                    drawText(this.texts[1].toString(), -1, 68);
                    textLineY += 8;
                    final int row2Y = 68 + this.font.getHeight();
                    drawText(this.texts[2].toString(), -1, row2Y);
                    textLineY += 8;
                    final int row3Y = row2Y + this.font.getHeight();
                    drawText(this.texts[3].toString(), -1, row3Y);
                    textLineY += 8;
                    this.needRedraw = false;
                }
                if (this.animTimer > 0) {
                    --this.animTimer;
                }
                else {
                    this.animTimer = 400;
                }
                // Up and down move the row once per press: upHeld and downHeld stay set until the
                // key is released, and the row is clamped to 0 to maxMenuRow.
                if (this.keyUp && !this.upHeld) {
                    this.upHeld = true;
                    --this.menuRow;
                    if (this.menuRow < 0) {
                        this.menuRow = 0;
                    }
                    this.needRedraw = true;
                }
                else if (!this.keyUp) {
                    this.upHeld = false;
                }
                if (this.keyDown && !this.downHeld) {
                    this.downHeld = true;
                    ++this.menuRow;
                    if (this.menuRow > this.maxMenuRow) {
                        this.menuRow = this.maxMenuRow;
                    }
                    this.needRedraw = true;
                }
                else if (!this.keyDown) {
                    this.downHeld = false;
                }
                // Fire acts once per press for the same reason; fireHeld is cleared only by
                // keyReleased.
                if (this.keyFire && !this.fireHeld) {
                    this.fireHeld = true;
                    switch (this.menuRow) {
                        case 0:
                            // First row: starts a new game when no level is built, otherwise
                            // returns to play.
                            if (!this.levelLoaded) {
                                // A new game starts at stage 1 level 0 with fresh player types;
                                // any saved position is applied only from screen 8.
                                this.stage = 1;
                                this.level = 0;
                                this.screen = 3;
                                this.needLoadTiles = true;
                                this.players[0].setType(1);
                                this.players[1].setType(2);
                                this.players[2].setType(3);
                                this.players[3].setType(4);
                                this.screen = 3;
                                // With nothing saved beyond stage 1 level 0 the level is built at
                                // once; otherwise the question screen 8 asks first.
                                if (this.savedLevel <= 0 && this.savedStage <= 1) {
                                    this.screen = 3;
                                }
                                else {
                                    // a saved game exists: ask whether to continue it
                                    setPanel(0, this.screenHeight - 48, this.screenWidth, 32, 0);
                                    this.needRedraw = true;
                                    this.textOffset = 0;
                                    this.screen = 8;
                                }
                            }
                            else {
                                this.textLineY = 0;
                                this.screen = 4;
                            }
                            this.needRedraw = true;
                            return;
                        // Second row pages through texts[10] in a tall panel on screen 5, starting
                        // at offset 0.
                        case 1: {
                            this.cursor = 0;
                            this.textIndex = 10;
                            setPanel(4, (this.screenHeight >> 1) - 64, this.screenWidth - 8, 128, 0);
                            this.screen = 5;
                            this.needRedraw = true;
                            return;
                        }
                        // Third row writes the progress and calls startup.quit.
                        case 2: {
                            this.saveProgress();
                            this.startup.quit();
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            // Builds the level in one frame: clears the object lists, cuts tiles if the stage
            // changed, reads the map, sets up the view and starts the fade, then saves and
            // switches to play.
            case 3: {
                // Objects of the previous level go first; markers in the new map spawn new ones as
                // they come into view.
                this.clearPools();
                System.gc();
                this.levelLoaded = true;
                this.dialogOpen = false;
                if (this.needLoadTiles) {
                    // Three strips of eight tiles are cut into 24 images, strip j tile k going to
                    // index (j - 1) * 8 + k by drawing the strip k * 16 pixels to the left. For
                    // stage 2, strip 3 tile 5 comes from "/t23" and lands in tileImages[21].
                    int i = 0;
                    for (int j = 1; j < 4; ++j) {
                        this.spriteImages[0] = this.loader.loadImage("/t" + this.stage + "" + j);
                        for (int k = 0; k < 8; ++k) {
                            // Tile images made on an earlier build are reused, so new ones are
                            // created only on the first build.
                            if (this.tileImages[i] == null) {
                                this.tileImages[i] = Image.createImage(16, 16);
                            }
                            this.tileImages[i].getGraphics().drawImage(this.spriteImages[0], -(k << 4), 0, 20);
                            ++i;
                        }
                    }
                    // The strip slot is cleared so the strip image can be collected.
                    this.spriteImages[0] = null;
                }
                loadLevel();
                this.screen = 4;
                this.needLoadTiles = false;
                this.viewTileX = 0;
                this.viewTileY = 0;
                // Tiles needed to cover the screen plus a spare: a 176 by 208 screen gives 13
                // columns and 15 rows.
                this.viewTilesW = (this.screenWidth + 16 >> 4) + 1;
                this.viewTilesH = (this.screenHeight + 16 >> 4) + 1;
                // The map is 512 pixels wide (32 tiles of 16). For a 176 pixel wide screen, 176 is
                // a multiple of 16, so the limit starts at 512 - 88 - 0 = 424, and since the
                // width's low four bits are zero the low four bits of 424, namely 8, are taken
                // off, giving 416.
                this.scrollLimitX = 512 - (this.screenWidth >> 1) - (this.screenWidth - (this.screenWidth >> 4 << 4) << 1);
                if ((this.screenWidth & 0xF) == 0x0) {
                    this.scrollLimitX -= (512 - (this.screenWidth >> 1) & 0xF);
                }
                // Same rule vertically: a 208 pixel high screen gives 512 - 104 = 408, minus 8, so
                // 400.
                this.scrollLimitY = 512 - (this.screenHeight >> 1) - (this.screenHeight - (this.screenHeight >> 4 << 4) << 1);
                if ((this.screenHeight & 0xF) == 0x0) {
                    this.scrollLimitY -= (512 - (this.screenHeight >> 1) & 0xF);
                }
                // Play starts with players[1] active, blinking for 16 frames, and with its
                // sub-tile position as the first scroll shift.
                this.activePlayerIndex = 1;
                this.activePlayer = this.players[this.activePlayerIndex];
                this.flashTimer = 16;
                this.switchTimer = 0;
                this.scrollOffsetX = -(this.activePlayer.posX & 0xF);
                this.scrollOffsetY = -(this.activePlayer.posY & 0xF);
                this.needRedraw = true;
                this.saveProgress();
                // Starts the fadingOut sequence from frame offset 96; fadeThenNext is off, so the
                // end of this fade does not advance the level.
                this.fadingOut = true;
                this.fadeOffset = 96;
                this.fadeTimer = 3;
                this.fadeThenNext = false;
                break;
            }
            // Each fresh Fire either shows the next page from cursor or, once drawWrappedText has
            // returned -1, goes back to the menu.
            case 5: {
                if (this.needRedraw) {
                    this.drawPanel(true, false);
                    this.graphics.setColor(255, 255, 255);
                    // The text box starts at x 36, is 44 pixels narrower than the screen and 112
                    // high, and is drawn from the offset in cursor; the result replaces cursor.
                    this.cursor = this.drawWrappedText(36, (this.screenHeight >> 1) - 60, this.textIndex, this.screenWidth - 44, 112, this.cursor);
                    this.needRedraw = false;
                }
                if (this.keyFire && !this.fireHeld) {
                    this.fireHeld = true;
                    if (this.cursor >= 0) {
                        this.needRedraw = true;
                        return;
                    }
                    this.cursor = 0;
                    this.showMenu();
                    return;
                }
                break;
            }
            // One loading step per frame, so the bar visibly grows between the image loads.
            case 7: {
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.clearScreen();
                final int barX = (this.screenWidth >> 1) - 32;
                final int barY = this.screenHeight - 18;
                this.graphics.drawImage(this.titleImage, (this.screenWidth >> 1) - 64, 0, 20);
                this.graphics.setColor(255, 255, 255);
                drawText(this.texts[13].toString(), -1, 100);
                int barWidth = 0;
                // Integer steps make the bar grow in jumps: with loadTotal 5, step 1 gives 1000 /
                // 50 = 20, 100 / 20 = 5 and 64 / 5 = 12 pixels, step 2 gives 32, and steps 3 to 5
                // give the full 64. At step 0 the inner quotient is 0, the division throws and is
                // caught, and the width stays 0.
                try {
                    barWidth = 64 / (100 / (this.loadStep * 1000 / (this.loadTotal * 10)));
                }
                catch (Exception ex3) {}
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setColor(255, 128, 0);
                this.graphics.fillRect(barX, barY + 1, barWidth, 3);
                this.graphics.setColor(215, 78, 0);
                this.graphics.fillRect(barX, barY + 3, barWidth, 3);
                this.graphics.setColor(0, 0, 0);
                this.graphics.drawRect(barX, barY, 64, 6);
                // Steps 0 to 3 fill sprite slots 4 to 12 and 14 to 16; steps 4 and 5 load nothing
                // and only move the bar.
                switch (this.loadStep) {
                    case 0: {
                        this.spriteImages[4] = this.loader.loadImage("/black");
                        this.spriteImages[5] = this.loader.loadImage("/yellow");
                        this.spriteImages[6] = this.loader.loadImage("/purple");
                        break;
                    }
                    case 1: {
                        this.spriteImages[7] = this.loader.loadImage("/fx");
                        this.spriteImages[8] = this.loader.loadImage("/a01");
                        this.spriteImages[9] = this.loader.loadImage("/a02");
                        break;
                    }
                    case 2: {
                        this.spriteImages[10] = this.loader.loadImage("/a03");
                        this.spriteImages[11] = this.loader.loadImage("/a04");
                        this.spriteImages[12] = this.loader.loadImage("/a05");
                        break;
                    }
                    case 3: {
                        this.spriteImages[14] = this.loader.loadImage("/mnu");
                        this.spriteImages[15] = this.loader.loadImage("/a06");
                        this.spriteImages[16] = this.loader.loadImage("/stats");
                        break;
                    }
                }
                ++this.loadStep;
                // After step 5 the menu opens. fireHeld copies keyFire, so a Fire still held from
                // before cannot pick a menu row at once.
                if (this.loadStep > this.loadTotal) {
                    this.textOffset = 0;
                    this.needRedraw = true;
                    if (this.keyFire) {
                        this.fireHeld = true;
                    }
                    else {
                        this.fireHeld = false;
                    }
                    this.showMenu();
                    break;
                }
                break;
            }
            case 8: {
                // Shows texts[11] with soft-key labels over the title image. The left soft key
                // loads the saved stage and level, the right one starts from stage 1 level 0, and
                // the triggered flags stop the same press from opening the menu once play begins.
                if (!this.panelReady || this.needRedraw) {
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.clearScreen();
                    this.graphics.drawImage(this.titleImage, (this.screenWidth >> 1) - 64, 0, 20);
                    this.drawPanel(false, true);
                    if (this.panelReady) {
                        this.graphics.setColor(255, 255, 255);
                        this.drawWrappedText(this.panel[4] + 2, this.panel[5] + 2, 11, this.panel[6] - 4, this.panel[7] - 4, this.textOffset);
                    }
                    this.needRedraw = false;
                }
                if (this.panelReady && this.softLeftPressed) {
                    this.level = this.savedLevel;
                    this.stage = this.savedStage;
                    // Stages run only from 1 to 3, so a larger saved stage starts over at stage 1
                    // level 0.
                    if (this.stage > 3) {
                        this.stage = 1;
                        this.level = 0;
                    }
                    this.screen = 3;
                    this.softLeftTriggered = true;
                }
                if (this.panelReady && this.softRightPressed) {
                    this.level = 0;
                    this.stage = 1;
                    this.screen = 3;
                    this.softRightTriggered = true;
                    break;
                }
                break;
            }
            case 9: {
                // Ending: a dark fill, the picture in spriteImages[0] centred, and texts[14] paged
                // in the panel at the top while cursor is not -1.
                if (this.needRedraw) {
                    System.out.println("endscreen");
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.setColor(23, 37, 53);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.drawImage(this.spriteImages[0], (this.screenWidth >> 1) - 63, (this.screenHeight >> 1) - 62, 20);
                    if (this.cursor > -1) {
                        this.drawPanel(this.cursor >= 0, false);
                        if (this.panelReady) {
                            this.graphics.setColor(255, 255, 255);
                            this.cursor = this.drawWrappedText(this.panel[4] + 4, this.panel[5] + 2, 14, this.panel[6] - 8, this.panel[7] - 12, this.textOffset);
                        }
                    }
                    this.needRedraw = false;
                }
                // Fire shows the next page while one remains. After the last page, the first Fire
                // sets loadStep to 1 and the redraw with cursor -1 leaves only the picture; the
                // second Fire returns to the menu.
                if (this.keyFire && !this.fireHeld) {
                    this.fireHeld = true;
                    this.textOffset = this.cursor;
                    this.needRedraw = true;
                    if (this.textOffset > -1) {
                        this.needRedraw = true;
                        return;
                    }
                    if (this.loadStep == 0) {
                        this.loadStep = 1;
                        return;
                    }
                    this.needRedraw = true;
                    this.showMenu();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * One play frame in order: input, view, background, tiles, objects, players, projectiles,
     * effects, status box, dialog and fade. Each part paints over the ones before it.
     */
    private void updateGame() {
        // Cycles 0 to 100; here only its parity is used, for the blink of the active player.
        ++this.animTimer;
        if (this.animTimer > 100) {
            this.animTimer = 0;
        }
        // Without a question on screen, a fresh soft key, star or pound press opens the menu; the
        // triggered flags mark presses already used by a question or by screen 8.
        if (!this.messageIsQuestion) {
            if (this.softLeftPressed && !this.softLeftTriggered) {
                this.showMenu();
            }
            if (this.softRightPressed && !this.softRightTriggered) {
                this.showMenu();
            }
        }
        int screenX = 0;
        // While a dialog is open no input is copied to the players and the focus is not moved, so
        // the view stays where openMessage put it.
        if (!this.dialogOpen) {
            // Key 0 switches the player once per press: digitKeysPrev[0] is set on the switch and
            // cleared only once key 0 is up.
            if (!Game.digitKeys[0] || Game.digitKeysPrev[0]) {
                if (!Game.digitKeys[0]) {
                    Game.digitKeysPrev[0] = false;
                }
            }
            else {
                // key 0 cycles through the three controllable players
                Game.digitKeysPrev[0] = true;
                ++this.activePlayerIndex;
                // Only indices 0 to 2 take part: 1, 2, 0, 1 and so on.
                if (this.activePlayerIndex > 2) {
                    this.activePlayerIndex = 0;
                }
                this.activePlayer = this.players[this.activePlayerIndex];
                this.flashTimer = 16;
                this.scrollOffsetX = -(this.activePlayer.posX & 0xF);
                this.scrollOffsetY = -(this.activePlayer.posY & 0xF);
            }
            // Input reaches the active player only when no switch countdown runs. firePressed is
            // set only on a fresh press and is not cleared here.
            if (this.switchTimer == 0) {
                this.activePlayer.jumpPressed = this.keyUp;
                this.activePlayer.downPressed = this.keyDown;
                this.activePlayer.leftPressed = this.keyLeft;
                this.activePlayer.rightPressed = this.keyRight;
                if (this.keyFire) {
                    if (!this.fireHeld) {
                        this.activePlayer.firePressed = true;
                    }
                    this.fireHeld = true;
                }
            }
            if (this.switchTimer > 0) {
                --this.switchTimer;
            }
            // The countdown rebuilds the current level through screen 3 one frame before it would
            // reach 0.
            if (this.switchTimer == 1) {
                this.screen = 3;
            }
            this.focusX = this.activePlayer.posX;
            this.focusY = this.activePlayer.posY;
        }
        // centerView runs every frame, also while a dialog is open, so shake still moves the view.
        this.centerView();
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Background fill per stage, drawn before the tiles.
        switch (this.stage) {
            case 1: {
                this.graphics.setColor(75, 88, 107);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            case 2: {
                this.graphics.setColor(31, 35, 13);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            case 3: {
                this.graphics.setColor(228, 211, 185);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
        }
        // An exception in any update or draw of this block is printed and the frame continues with
        // the status box.
        try {
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Tiles are drawn from the bottom-right cell back to the top-left, row i of the window
            // landing at scrollOffsetY + i * 16 + shakeOffset, which matches cameraY. With
            // viewTileY 5, scrollOffsetY -8 and no shake, map row 7 (i = 2) is drawn at y 24, and
            // 7 * 16 - cameraY = 112 - 88 = 24.
            int drawY = this.scrollOffsetY + (this.viewTilesH << 4) + this.shakeOffset;
            int i = this.viewTilesH;
            while (--i >= 0) {
                this.tileY = i + this.viewTileY;
                drawY -= 16;
                int drawX = this.scrollOffsetX + (this.viewTilesW << 4) + this.shakeOffset;
                int j = this.viewTilesW;
                while (--j >= 0) {
                    drawX -= 16;
                    this.tileX = this.viewTileX + j;
                    // The window can reach past the last map row, so cells outside the 32 by 32
                    // map are skipped.
                    if (this.tileX < 32 && this.tileY < 32 && this.tileX >= 0 && this.tileY >= 0) {
                        this.tileValue = Game.tileMap[this.tileX + (this.tileY << 5)];
                        // A marker becomes an object the first time its cell is drawn; spawnTile
                        // returns what the cell now holds, usually 255, which is not drawn.
                        // Objects therefore appear only once their cell enters the view.
                        if (this.tileValue > 32) {
                            this.tileValue = this.spawnTile(this.tileValue, this.tileX, this.tileY);
                        }
                        if (this.tileValue != 0 && this.tileValue < 33) {
                            if (this.tileValue > 100) {
                                this.tileValue -= 100;
                            }
                            // Tile values count from 1, so value 1 draws tileImages[0].
                            --this.tileValue;
                            this.graphics.drawImage(this.tileImages[this.tileValue], drawX, drawY, 20);
                        }
                    }
                }
            }
            if (this.shakeTimer > 0) {
                --this.shakeTimer;
            }
            // The active player's climbing flag is cleared before the updates, so only this
            // frame's update can set it; players[2].climbing is read after its update to pick its
            // extra part.
            this.activePlayer.climbing = false;
            // Objects update and draw before the players, and the players before projectiles and
            // effects.
            this.drawItems();
            // Players update only while no dialog is open; they are still drawn.
            if (!this.dialogOpen) {
                this.players[0].update();
            }
            if (!this.dialogOpen) {
                this.players[1].update();
            }
            if (!this.dialogOpen) {
                this.players[2].update();
            }
            // A player is drawn while alive and not frozen: its sheet is clipped to a 24 by 20 box
            // at its screen position and shifted by animFrame and spriteOffset to show the current
            // frame. onLift is cleared after drawing, so it holds only until the next frame.
            if (this.players[0].deathTimer == 0 && !this.players[0].frozen) {
                // The active player is skipped on odd animTimer values while flashTimer runs; the
                // others are drawn every frame.
                if (this.activePlayerIndex != 0 || this.flashTimer == 0 || this.animTimer % 2 == 0) {
                    screenX = this.players[0].posX - this.cameraX;
                    final int screenY = this.players[0].posY - this.cameraY;
                    this.graphics.setClip(screenX, screenY, 24, 20);
                    this.graphics.drawImage(this.spriteImages[4], screenX - this.players[0].animFrame, screenY - this.players[0].spriteOffset, 20);
                }
                this.players[0].onLift = false;
            }
            if (this.players[1].deathTimer == 0 && !this.players[1].frozen) {
                if (this.activePlayerIndex != 1 || this.flashTimer == 0 || this.animTimer % 2 == 0) {
                    screenX = this.players[1].posX - this.cameraX;
                    final int screenY = this.players[1].posY - this.cameraY;
                    this.graphics.setClip(screenX, screenY, 24, 20);
                    this.graphics.drawImage(this.spriteImages[5], screenX - this.players[1].animFrame, screenY - this.players[1].spriteOffset, 20);
                }
                this.players[1].onLift = false;
            }
            if (this.players[2].deathTimer == 0 && !this.players[2].frozen) {
                // When not climbing, player 2 also draws an extra part from row 40 of its sheet
                // (row 49 in one case), placed by form and facing: form 0 draws a 13 by 20 piece
                // at its side, other forms a 20 by 9 piece at its top.
                screenX = this.players[2].posX - this.cameraX;
                int screenY = this.players[2].posY - this.cameraY;
                if (this.activePlayerIndex != 2 || this.flashTimer == 0 || this.animTimer % 2 == 0) {
                    this.graphics.setClip(screenX, screenY, 24, 20);
                    this.graphics.drawImage(this.spriteImages[6], screenX - this.players[2].animFrame, screenY - this.players[2].spriteOffset, 20);
                }
                if (!this.players[2].climbing) {
                    if (this.players[2].form == 0) {
                        if (this.players[2].facing > 0) {
                            screenX += 14;
                            this.graphics.setClip(screenX, screenY, 13, 20);
                            this.graphics.drawImage(this.spriteImages[6], screenX, screenY - 40, 20);
                        }
                        else {
                            screenX -= 3;
                            this.graphics.setClip(screenX, screenY, 13, 20);
                            this.graphics.drawImage(this.spriteImages[6], screenX - 13, screenY - 40, 20);
                        }
                    }
                    else {
                        if (this.players[2].facing > 0) {
                            screenX += 2;
                            this.graphics.setClip(screenX, screenY, 20, 9);
                            this.graphics.drawImage(this.spriteImages[6], screenX - 26, screenY - 40, 20);
                        }
                        else {
                            screenX += 2;
                            this.graphics.setClip(screenX, screenY, 20, 9);
                            this.graphics.drawImage(this.spriteImages[6], screenX - 26, screenY - 49, 20);
                        }
                        // Landing is checked only in forms other than 0 and while player 2 is not
                        // on a lift.
                        if (!this.players[2].onLift) {
                            // the other two players can land on top of the third one
                            if (this.players[0].velY > 0 && this.players[2].contains(this.players[0].posX, this.players[0].posY)) {
                                // A falling player whose position lies inside player 2 is placed
                                // 20 pixels above it, stopped and grounded; its animFrame is reset
                                // only if it was airborne before.
                                this.players[0].posY = this.players[2].posY - 20;
                                this.players[0].velY = 0;
                                if (!this.players[0].onGround && !this.players[0].onLift) {
                                    this.players[0].animFrame = 0;
                                }
                                this.players[0].onGround = true;
                            }
                            if (this.players[1].velY > 0 && this.players[2].contains(this.players[1].posX, this.players[1].posY)) {
                                this.players[1].posY = this.players[2].posY - 20;
                                this.players[1].velY = 0;
                                if (!this.players[1].onGround && !this.players[1].onLift) {
                                    this.players[1].animFrame = 0;
                                }
                                this.players[1].onGround = true;
                            }
                        }
                    }
                }
                this.players[2].onLift = false;
            }
            if (this.flashTimer > 0) {
                --this.flashTimer;
            }
            this.updateProjectiles();
            this.drawEffects();
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
        // Status box at the top-left: the box image, then a 20 by 19 portrait cell per player,
        // each taken from that player's sheet 20 pixels further along when that player is active.
        this.graphics.setClip(4, 2, 48, 37);
        this.graphics.drawImage(this.spriteImages[16], 4, 2, 20);
        this.graphics.setClip(6, 17, 20, 19);
        if (this.activePlayerIndex == 0) {
            this.graphics.drawImage(this.spriteImages[4], -90, -23, 20);
        }
        else {
            this.graphics.drawImage(this.spriteImages[4], -110, -23, 20);
        }
        this.graphics.setClip(19, 4, 20, 19);
        if (this.activePlayerIndex == 1) {
            this.graphics.drawImage(this.spriteImages[5], -77, -36, 20);
        }
        else {
            this.graphics.drawImage(this.spriteImages[5], -97, -36, 20);
        }
        this.graphics.setClip(30, 17, 20, 19);
        if (this.activePlayerIndex == 2) {
            this.graphics.drawImage(this.spriteImages[6], -66, -23, 20);
        }
        else {
            this.graphics.drawImage(this.spriteImages[6], -86, -23, 20);
        }
        // Tokens of the active player are drawn left to right from x 28, 16 pixels apart, so any
        // two tokens sit at 28 and 44. Each uses its own 16 pixel column of spriteImages[8] at row
        // 20: column 0, 16 or 32.
        int iconX = 28;
        if (this.activePlayer.hasToken0) {
            this.graphics.setClip(28, 26, 16, 16);
            this.graphics.drawImage(this.spriteImages[8], 28, 6, 20);
            iconX += 16;
        }
        if (this.activePlayer.hasToken1) {
            this.graphics.setClip(iconX, 26, 16, 16);
            this.graphics.drawImage(this.spriteImages[8], iconX - 16, 6, 20);
            iconX += 16;
        }
        if (this.activePlayer.hasToken2) {
            this.graphics.setClip(iconX, 26, 16, 16);
            this.graphics.drawImage(this.spriteImages[8], iconX - 32, 6, 20);
        }
        // The dialog is drawn only after the level fade has finished. A question shows the
        // soft-key labels, a statement shows the more marker.
        if (this.dialogOpen && !this.fadingOut) {
            this.drawPanel(!this.messageIsQuestion, this.messageIsQuestion);
            if (this.panelReady) {
                this.graphics.setColor(255, 255, 255);
                // The page is drawn from popupPrevious, and the offset where it stopped lands in
                // popupResult.
                this.popupResult = this.drawWrappedText(this.panel[4] + 4, this.panel[5] + 4, 0, this.panel[6] - 8, this.panel[7] - 12, this.popupPrevious);
            }
            if (this.panelReady) {
                if (this.messageIsQuestion) {
                    // Either soft key answers and closes a question; its triggered flag stops the
                    // same press from opening the menu next frame.
                    if (this.softLeftPressed) {
                        this.softLeftTriggered = true;
                        this.messageIsQuestion = false;
                        this.dialogOpen = false;
                    }
                    if (this.softRightPressed) {
                        this.softRightTriggered = true;
                        this.messageIsQuestion = false;
                        this.dialogOpen = false;
                    }
                }
                else if (this.keyFire && !this.fireHeld) {
                    this.fireHeld = true;
                    if (this.popupResult >= 0) {
                        this.popupPrevious = this.popupResult;
                    }
                    else if (this.messageChains) {
                        ++this.messageId;
                        this.openMessage(this.messageId);
                    }
                    else {
                        this.dialogOpen = false;
                    }
                }
            }
        }
        // The covering grid is drawn over the whole screen in 32 pixel cells, one more column and
        // row than fit, each showing the frame of frameImage chosen by fadeOffset.
        if (this.fadingOut || this.fadingIn) {
            int column = (this.screenWidth >> 5) + 1;
            while (--column >= 0) {
                int row = (this.screenHeight >> 5) + 1;
                while (--row >= 0) {
                    this.graphics.setClip(column << 5, row << 5, 32, 32);
                    this.graphics.drawImage(this.frameImage, (column << 5) - this.fadeOffset, row << 5, 20);
                }
            }
            // After the first move each frame is held for three paints: fadeTimer counts 2, 1, 0
            // before the offset moves again.
            if (this.fadeTimer > 0) {
                --this.fadeTimer;
                return;
            }
            this.fadeTimer = 2;
            // fadingOut steps 96, 64, 32, 0, -32 and stops below 0; fadingIn steps 0, 32, 64, 96,
            // 128 and stops above 96, then advances the level if fadeThenNext is set.
            if (this.fadingOut) {
                this.fadeOffset -= 32;
                if (this.fadeOffset < 0) {
                    this.fadingOut = false;
                }
            }
            if (this.fadingIn) {
                this.fadeOffset += 32;
                if (this.fadeOffset > 96) {
                    this.fadingIn = false;
                    if (this.fadeThenNext) {
                        this.nextLevel();
                    }
                }
            }
        }
    }
    
    /**
     * Empties the object lists and lets the frame loop end after its current pass.
     */
    public static void stopGame() {
        clearPools();
        System.gc();
        running = false;
    }
    
    /**
     * Only sets flags; every reaction happens in a later paint.
     */
    protected final void keyPressed(final int keyCode) {
        if (Game.softLeftCode != 0 && (keyCode == Game.softLeftCode || keyCode == Canvas.KEY_STAR)) {
            Game.softLeftPressed = true;
        }
        if (Game.softRightCode != 0 && (keyCode == Game.softRightCode || keyCode == Canvas.KEY_POUND)) {
            Game.softRightPressed = true;
        }
        // Keys 1, 3, 7 and 9 set two directions at once for diagonal input, 2, 4, 6 and 8 one
        // each, and 5 is Fire; each also marks its digitKeys entry.
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                Game.digitKeys[0] = true;
                break;
            }
            case Canvas.KEY_NUM1: {
                Game.keyLeft = true;
                Game.keyUp = true;
                Game.digitKeys[1] = true;
                break;
            }
            case Canvas.KEY_NUM2: {
                Game.keyUp = true;
                Game.digitKeys[2] = true;
                break;
            }
            case Canvas.KEY_NUM3: {
                Game.keyRight = true;
                Game.keyUp = true;
                Game.digitKeys[3] = true;
                break;
            }
            case Canvas.KEY_NUM4: {
                Game.keyLeft = true;
                Game.digitKeys[4] = true;
                break;
            }
            case Canvas.KEY_NUM5: {
                Game.keyFire = true;
                Game.digitKeys[5] = true;
                break;
            }
            case Canvas.KEY_NUM6: {
                Game.keyRight = true;
                Game.digitKeys[6] = true;
                break;
            }
            case Canvas.KEY_NUM7: {
                Game.keyLeft = true;
                Game.keyDown = true;
                Game.digitKeys[7] = true;
                break;
            }
            case Canvas.KEY_NUM8: {
                Game.keyDown = true;
                Game.digitKeys[8] = true;
                break;
            }
            case Canvas.KEY_NUM9: {
                Game.keyRight = true;
                Game.keyDown = true;
                Game.digitKeys[9] = true;
                break;
            }
        }
        // The device's game action mapping is applied as well, so keys it maps to UP, LEFT, RIGHT,
        // DOWN and FIRE work beside the numeric layout.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                Game.keyUp = true;
                break;
            }
            case Canvas.LEFT: {
                Game.keyLeft = true;
                break;
            }
            case Canvas.RIGHT: {
                Game.keyRight = true;
                break;
            }
            case Canvas.DOWN: {
                Game.keyDown = true;
                break;
            }
            case Canvas.FIRE: {
                Game.keyFire = true;
                break;
            }
        }
    }
    
    protected final void keyReleased(final int keyCode) {
        // Releasing star during play opens the menu.
        if (keyCode == Canvas.KEY_STAR && this.screen == 4) {
            this.showMenu();
        }
        // All four soft key flags clear on any key release, whichever key it is.
        Game.softLeftPressed = false;
        Game.softLeftTriggered = false;
        Game.softRightPressed = false;
        Game.softRightTriggered = false;
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                Game.digitKeys[0] = false;
                Game.digitKeysPrev[0] = false;
                break;
            }
            case Canvas.KEY_NUM1: {
                Game.keyLeft = false;
                Game.keyUp = false;
                Game.digitKeysPrev[1] = false;
                Game.digitKeys[1] = false;
                break;
            }
            case Canvas.KEY_NUM2: {
                Game.keyUp = false;
                Game.digitKeysPrev[2] = false;
                Game.digitKeys[2] = false;
                break;
            }
            case Canvas.KEY_NUM3: {
                Game.keyRight = false;
                Game.keyUp = false;
                Game.digitKeysPrev[3] = false;
                Game.digitKeys[3] = false;
                break;
            }
            case Canvas.KEY_NUM4: {
                Game.keyLeft = false;
                Game.digitKeysPrev[4] = false;
                Game.digitKeys[4] = false;
                break;
            }
            // Releasing 5 or FIRE also clears fireHeld, which lets the next Fire press act.
            case Canvas.KEY_NUM5: {
                Game.keyFire = false;
                Game.fireHeld = false;
                Game.digitKeysPrev[5] = false;
                Game.digitKeys[5] = false;
                break;
            }
            case Canvas.KEY_NUM6: {
                Game.keyRight = false;
                Game.digitKeysPrev[6] = false;
                Game.digitKeys[6] = false;
                break;
            }
            case Canvas.KEY_NUM7: {
                Game.keyLeft = false;
                Game.keyDown = false;
                Game.digitKeysPrev[7] = false;
                Game.digitKeys[7] = false;
                break;
            }
            case Canvas.KEY_NUM8: {
                Game.keyDown = false;
                Game.digitKeysPrev[8] = false;
                Game.digitKeys[8] = false;
                break;
            }
            case Canvas.KEY_NUM9: {
                Game.keyRight = false;
                Game.keyDown = false;
                Game.digitKeysPrev[9] = false;
                Game.digitKeys[9] = false;
                break;
            }
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                Game.keyUp = false;
                break;
            }
            case Canvas.LEFT: {
                Game.keyLeft = false;
                break;
            }
            case Canvas.RIGHT: {
                Game.keyRight = false;
                break;
            }
            case Canvas.DOWN: {
                Game.keyDown = false;
                break;
            }
            case Canvas.FIRE: {
                Game.keyFire = false;
                Game.fireHeld = false;
                break;
            }
        }
    }
    
    protected final void hideNotify() {
    }
    
    protected final void showNotify() {
    }
    
    public final void resume() {
        // Forces a redraw; during play it opens the menu instead, and a Fire still held is marked
        // used so it cannot pick a menu row.
        this.needRedraw = true;
        if (this.screen == 4) {
            this.showMenu();
            if (this.keyFire) {
                this.fireHeld = true;
            }
        }
    }
    
    /**
     * Empties all three object lists; used before a level is built and when the game stops.
     */
    private static void clearPools() {
        Game.effects.clear();
        Game.projectiles.clear();
        Game.items.clear();
        System.gc();
    }
    
    private static void drawText(final String text, int x, final int y) {
        // An x of -1 centres the text on the screen using the font's width; anchor 20 is TOP |
        // LEFT, so y is the top of the text.
        final int stringWidth = Game.font.stringWidth(text);
        if (x == -1) {
            x = (Game.screenWidth >> 1) - (stringWidth >> 1);
        }
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.graphics.drawString(text, x, y, 20);
    }
    
    private static void loadProgress() {
        // Reads two ints, stage then level, from the save store. When load reports nothing stored,
        // it writes stage 1 and level 0 and saves them. An exception is ignored and leaves the
        // fields as they were.
        final SaveStore saveStore = new SaveStore("triballs");
        try {
            if (saveStore.load()) {
                Game.savedStage = saveStore.input.readInt();
                Game.savedLevel = saveStore.input.readInt();
            }
            else {
                Game.savedStage = 1;
                Game.savedLevel = 0;
                saveStore.out.writeInt(Game.savedStage);
                saveStore.out.writeInt(Game.savedLevel);
                saveStore.save();
            }
        }
        catch (Exception ex) {}
    }
    
    private static void saveProgress() {
        // Writes the same two ints in the same order that loadProgress reads them.
        final SaveStore saveStore = new SaveStore("triballs");
        try {
            saveStore.out.writeInt(Game.savedStage);
            saveStore.out.writeInt(Game.savedLevel);
            saveStore.save();
        }
        catch (Exception ex) {}
    }
    
    private void loadResources() {
        // Creates what the later screens use: players, image arrays, the first images, the map,
        // the palette, key arrays, the font, the object lists and the texts. It must run before
        // screen 7, which fills spriteImages, and before the menu, which reads texts and font.
        this.messageChains = false;
        this.loadStep = 0;
        // Screen 7 runs loadStep 0 to 5, six frames, before the menu opens.
        this.loadTotal = 5;
        this.players = new Player[4];
        this.players[0] = new Player();
        this.players[1] = new Player();
        this.players[2] = new Player();
        this.players[3] = new Player();
        this.spriteImages = new Image[17];
        this.tileImages = new Image[24];
        this.titleImage = Game.loader.loadImage("/tit");
        this.textImage = Game.loader.loadImage("/nrs");
        this.spriteImages[13] = Game.loader.loadImage("/brdr");
        this.frameImage = Game.loader.loadImage("/fr");
        this.tileMap = new int[1024];
        this.palette = new int[364];
        this.paletteR = 100;
        this.paletteG = 220;
        this.paletteB = 255;
        // Fills entries 100 down to 1 with RGB triples starting at (100, 220, 255), taking 3 from
        // each channel per entry without going below 0: entry 99 is (97, 217, 252) and red reaches
        // 0 at entry 66. Entry 0 stays zero.
        for (int i = 100; i > 0; --i) {
            this.palette[i * 3] = this.paletteR;
            this.palette[i * 3 + 1] = this.paletteG;
            this.palette[i * 3 + 2] = this.paletteB;
            if (this.paletteB > 3) {
                this.paletteB -= 3;
            }
            else {
                this.paletteB = 0;
            }
            if (this.paletteG > 3) {
                this.paletteG -= 3;
            }
            else {
                this.paletteG = 0;
            }
            if (this.paletteR > 3) {
                this.paletteR -= 3;
            }
            else {
                this.paletteR = 0;
            }
        }
        // The key arrays are replaced, dropping any presses recorded before loading.
        Game.digitKeys = new boolean[10];
        Game.digitKeysPrev = new boolean[10];
        for (int j = 9; j >= 0; --j) {
            Game.digitKeys[j] = false;
            Game.digitKeysPrev[j] = false;
        }
        this.font = Font.getDefaultFont();
        this.projectiles = new ObjectList();
        this.items = new ObjectList();
        this.effects = new ObjectList();
        // Texts 1 to 14 are entries 1 to 14 of "/loc"; slot 0 is left for openMessage.
        for (int k = 1; k < 15; ++k) {
            Game.texts[k] = new StringBuffer(this.loadString("/loc", k));
        }
    }
    
    private void showMenu() {
        // Switches to the menu at row 0 and lays out its panel: 124 wide, centred, at y 64, three
        // font lines plus 8 high but at least 64. With a 14 pixel font that is 50, so 64 is used.
        System.gc();
        this.animTimer = 300;
        this.screen = 2;
        System.gc();
        this.menuRow = 0;
        this.maxMenuRow = 2;
        int height;
        if ((height = this.font.getHeight() * (this.maxMenuRow + 1) + 8) < 64) {
            height = 64;
        }
        setPanel((this.screenWidth >> 1) - 62, 64, 124, height, 0);
        this.needRedraw = true;
    }
    
    private void drawItems() {
        // The visible area in world pixels is widened by 16 on each side; only objects for which
        // blocksRect is true for that area are updated and drawn here.
        int left = this.viewTileX << 4;
        int top = this.viewTileY << 4;
        int right = left + this.screenWidth + 16;
        int bottom = top + this.screenHeight + 16;
        left -= 16;
        top -= 16;
        int i = Game.items.count;
        while (--i >= 0) {
            Enemy enemy;
            if ((enemy = (Enemy)Game.items.get(i)) != null && enemy.blocksRect(left, top, right, bottom)) {
                if (!this.dialogOpen) {
                    enemy.update();
                }
                int screenX = enemy.x - this.cameraX;
                int screenY = enemy.y - this.cameraY;
                // A finished object is removed from items after its effect. Kind 15 starts the
                // fade that calls nextLevel when it ends; kind 13 stops all players and opens the
                // message for the current stage, level and state.
                if (enemy.finished) {
                    if (enemy.type == 15) {
                        this.fadingIn = true;
                        this.fadeOffset = 0;
                        this.fadeTimer = 3;
                        this.fadeThenNext = true;
                    }
                    if (enemy.type == 13) {
                        // Horizontal speed and left and right input of the three players are
                        // cleared before any message opens.
                        Game.players[0].velX = 0;
                        Game.players[1].velX = 0;
                        Game.players[2].velX = 0;
                        Game.players[0].rightPressed = false;
                        Game.players[1].rightPressed = false;
                        Game.players[2].rightPressed = false;
                        Game.players[0].leftPressed = false;
                        Game.players[1].leftPressed = false;
                        Game.players[2].leftPressed = false;
                        // The message entry is picked by stage, level and the object's step; for
                        // stage 1 level 0, step 3 opens entry 10. Combinations not listed open
                        // nothing, and the object is still removed.
                        switch (this.stage) {
                            case 1:
                                switch (this.level) {
                                    case 0:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(1);
                                                break;
                                            }
                                            case 2: {
                                                this.openMessage(8);
                                                break;
                                            }
                                            case 3: {
                                                this.openMessage(10);
                                                break;
                                            }
                                            case 4: {
                                                this.openMessage(9);
                                                break;
                                            }
                                        }
                                        break;
                                    case 1:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(17);
                                                break;
                                            }
                                            case 2: {
                                                this.openMessage(16);
                                                break;
                                            }
                                        }
                                        break;
                                    case 4:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(18);
                                                break;
                                            }
                                        }
                                        break;
                                    case 5:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(11);
                                                break;
                                            }
                                        }
                                        break;
                                    case 6:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(19);
                                                break;
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                switch (this.level) {
                                    case 0:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(12);
                                                break;
                                            }
                                            case 2: {
                                                this.openMessage(15);
                                                break;
                                            }
                                            case 3: {
                                                this.openMessage(20);
                                                break;
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                switch (this.level) {
                                    case 0:
                                        switch (enemy.step) {
                                            case 1: {
                                                this.openMessage(21);
                                                break;
                                            }
                                            case 2: {
                                                this.openMessage(34);
                                                break;
                                            }
                                            case 3: {
                                                this.openMessage(19);
                                                break;
                                            }
                                            case 4: {
                                                this.openMessage(35);
                                                break;
                                            }
                                        }
                                        break;
                                }
                                break;
                        }
                    }
                    Game.items.removeAt(i);
                    continue;
                }
                // Objects are drawn only inside the vertical band from -24 to the screen height
                // and only when imageIndex is above 0; there is no horizontal check here.
                if (screenY >= -24 && screenY < this.screenHeight && enemy.imageIndex > 0) {
                    this.graphics.setClip(screenX, screenY, enemy.w, enemy.h);
                    this.graphics.drawImage(this.spriteImages[enemy.imageIndex], screenX - enemy.anim, screenY - enemy.frameOffset, 20);
                    // Kind 14 is drawn a second time 16 + (16 - h) pixels lower, from row 16 of
                    // its sheet.
                    if (enemy.type == 14) {
                        screenY += 16 + (16 - enemy.h);
                        this.graphics.setClip(screenX, screenY, enemy.w, enemy.h);
                        this.graphics.drawImage(this.spriteImages[enemy.imageIndex], screenX - enemy.anim, screenY - 16, 20);
                    }
                    // Kind 18 at step 1 gets an extra 17 by 16 part from row 48 of its sheet,
                    // moved 7 down and 6 right when frameOffset is 24, or 1 right otherwise.
                    if (enemy.type == 18 && enemy.step == 1) {
                        if (enemy.frameOffset == 24) {
                            screenX += 6;
                        }
                        else {
                            ++screenX;
                        }
                        screenY += 7;
                        this.graphics.setClip(screenX, screenY, 17, 16);
                        this.graphics.drawImage(this.spriteImages[enemy.imageIndex], screenX, screenY - 48, 20);
                    }
                }
            }
        }
    }
    
    private static void drawEffects() {
        // Effects update unless a dialog is open, are removed once dead, and are drawn by the same
        // clip and shift as objects, with timer as the horizontal frame offset.
        int i = Game.effects.count;
        while (--i >= 0) {
            Creature creature;
            if ((creature = (Creature)Game.effects.get(i)) != null) {
                if (!Game.dialogOpen) {
                    creature.update();
                }
                if (creature.dead) {
                    Game.effects.removeAt(i);
                    continue;
                }
                final int screenX = creature.x - Game.cameraX;
                final int screenY;
                if ((screenY = creature.y - Game.cameraY) >= -24 && screenY < Game.screenHeight) {
                    Game.graphics.setClip(screenX, screenY, creature.width, creature.height);
                    Game.graphics.drawImage(Game.spriteImages[creature.imageIndex], screenX - creature.timer, screenY - creature.spriteOffset, 20);
                }
            }
        }
    }
    
    private static void updateProjectiles() {
        // Each projectile updates, is tested against the players and then against every object,
        // and is removed once dead or else drawn from spriteImages[8]; kind 2 is never drawn.
        int i = Game.projectiles.count;
        while (--i >= 0) {
            Sprite sprite;
            if ((sprite = (Sprite)Game.projectiles.get(i)) != null) {
                if (!Game.dialogOpen) {
                    sprite.update();
                }
                // Player 2 is checked first. The projectile kills it unless it hits in a way the
                // current form and facing block; a blocked hit destroys the projectile and spawns
                // an effect. Players 0 and 1 die on any contact.
                if (sprite.overlaps(Game.players[2].posX, Game.players[2].posY, 24, 24, 1)) {
                    // For example, a projectile moving right with velY 0 that hits player 2 in
                    // form 0 while it faces left matches none of these tests, so it is destroyed
                    // and an effect appears at its position.
                    if (sprite.velY > 0 && Game.players[2].form == 0) {
                        Game.players[2].die();
                    }
                    else if (sprite.velX != 0 && Game.players[2].form == 1) {
                        Game.players[2].die();
                    }
                    else if (sprite.velX > 0 && Game.players[2].facing > 0) {
                        Game.players[2].die();
                    }
                    else if (sprite.velX < 0 && Game.players[2].facing < 0) {
                        Game.players[2].die();
                    }
                    else {
                        sprite.dead = true;
                        Game.effects.add(new Creature(sprite.x, sprite.y, (byte)0, 0));
                    }
                }
                else if (sprite.overlaps(Game.players[0].posX, Game.players[0].posY, 24, 24, 1)) {
                    Game.players[0].die();
                }
                else if (sprite.overlaps(Game.players[1].posX, Game.players[1].posY, 24, 24, 1)) {
                    Game.players[1].die();
                }
                int j = Game.items.count;
                while (--j >= 0) {
                    Enemy enemy;
                    // If an item reports a hit from this projectile, the projectile is destroyed,
                    // except for kind 2, which goes through items.
                    if ((enemy = (Enemy)Game.items.get(j)) != null && sprite.overlaps(enemy.x, enemy.y, enemy.w, enemy.h, 0) && enemy.onInteract(sprite.velX, sprite.kind) && sprite.kind != 2) {
                        sprite.dead = true;
                    }
                }
                // A projectile marked dead here or by its own update is removed before drawing.
                if (sprite.dead) {
                    Game.projectiles.removeAt(i);
                    continue;
                }
                if (sprite.kind != 2) {
                    final int screenX = sprite.x - Game.cameraX;
                    final int screenY = sprite.y - Game.cameraY;
                    Game.graphics.setClip(screenX, screenY, sprite.boxW, sprite.boxH);
                    Game.graphics.drawImage(Game.spriteImages[8], screenX - sprite.animFrame, screenY - sprite.spriteOffset, 20);
                }
            }
        }
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
    }
    
    // Draws texts[textId] word by word from offset inside the given box: ';' starts a new line,
    // '%' ends the page and "#d" draws icon d. Returns the offset to continue from, or -1 at the end.
    private static int drawWrappedText(final int x, int y, final int textId, final int width, final int height, int offset) {
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // A line is drawn only while its bottom stays within top + height. Example with "Hi
        // there;Go" from offset 0: "Hi " is drawn with its space, then "there", then ';' starts a
        // new line, then "Go" reaches the last character and -1 is returned.
        final int top = y + 4;
        int penX = x;
        final int end = Game.texts[textId].length() - 1;
        final char[] word = new char[32];
        int wordEnd = offset;
        int pageDone = 0;
        while (pageDone == 0) {
            while (wordEnd < end && Game.texts[textId].charAt(wordEnd) != ' ' && Game.texts[textId].charAt(wordEnd) != ';' && Game.texts[textId].charAt(wordEnd) != '%') {
                ++wordEnd;
            }
            // The space after a word stays part of it and is drawn, while ';' and '%' are left in
            // place for the checks below; at the last character the word is extended to include
            // it.
            if (Game.texts[textId].charAt(wordEnd) != ';' && Game.texts[textId].charAt(wordEnd) != '%' && wordEnd <= end) {
                ++wordEnd;
            }
            Game.texts[textId].getChars(offset, wordEnd, word, 0);
            if (word[0] == '#') {
                // The digit after '#' picks a 24 by 24 cell of spriteImages[14] at column icon & 3
                // and row icon >> 2, drawn just left of the pen, which does not move; icon 5 is
                // column 1, row 1.
                final int icon = word[1] - '0';
                Game.graphics.setClip(penX - 24, y, 24, 24);
                Game.graphics.drawImage(Game.spriteImages[14], penX - 24 - (icon & 0x3) * 24, y - (icon >> 2) * 24, 20);
                Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
            else {
                // A word that would pass the right edge starts a new line first.
                if (penX + Game.font.charsWidth(word, 0, wordEnd - offset) > x + width) {
                    y += Game.font.getHeight();
                    penX = x;
                }
                // A line that would pass the box bottom ends the page: wordEnd goes back to one
                // before the word, and that value is returned, so the next page starts there.
                if (y + Game.font.getHeight() <= top + height) {
                    Game.graphics.drawChars(word, 0, wordEnd - offset, penX, y, 20);
                    penX += Game.font.charsWidth(word, 0, wordEnd - offset);
                }
                else {
                    wordEnd = offset - 1;
                    pageDone = 1;
                }
            }
            if (wordEnd < end && Game.texts[textId].charAt(wordEnd) == ';') {
                penX = x;
                y += Game.font.getHeight();
                if (wordEnd < end) {
                    ++wordEnd;
                }
            }
            if (wordEnd < end && Game.texts[textId].charAt(wordEnd) == '%') {
                if (wordEnd < end) {
                    ++wordEnd;
                }
                pageDone = 1;
            }
            // The page also ends once the next line would not fit or the text is used up.
            if (y + Game.font.getHeight() > top + height || wordEnd >= end) {
                pageDone = 1;
            }
            offset = wordEnd;
        }
        if (wordEnd >= end) {
            return -1;
        }
        return wordEnd;
    }
    
    private static void clearScreen() {
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.graphics.setColor(24, 38, 54);
        Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }
    
    private void nextLevel() {
        // Advances to the next of 8 levels, then to the next of 3 stages; after stage 3 level 7 it
        // shows the ending on screen 9 with the stage back at 1 and levelLoaded cleared. The new
        // position is saved in every case, so after the ending a new game starts at the beginning
        // without the continue question.
        ++this.level;
        this.screen = 3;
        if (this.level > 7) {
            this.level = 0;
            ++this.stage;
            if (this.stage > 3) {
                this.stage = 1;
                this.levelLoaded = false;
                this.screen = 9;
                this.spriteImages[0] = Game.loader.loadImage("/end");
                this.loadStep = 0;
                this.cursor = 0;
                this.textOffset = 0;
                setPanel(4, 4, this.screenWidth - 8, 64, 0);
            }
            // Set on every stage change, including the wrap after the ending, so the next build
            // recuts the tiles.
            this.needLoadTiles = true;
        }
        Game.savedStage = this.stage;
        Game.savedLevel = this.level;
        saveProgress();
    }
    
    // Turns object markers of the map into level objects; returns the tile to draw in their place.
    private static int spawnTile(final int marker, final int x, final int y) {
        // Markers 42 to 46 stay in the map and are drawn as nothing, and no object is made for
        // them.
        if (marker > 41 && marker < 47) {
            return 255;
        }
        // Each marker from 34 to 63 listed here adds one Enemy with its own byte argument and last
        // argument; 65 to 68 add objects with byte argument 13 and last argument marker - 64,
        // which is 1 to 4.
        if (marker == 34) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)7, 9));
        }
        if (marker == 35) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)8, 9));
        }
        if (marker == 36) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)18, 15));
        }
        if (marker == 37) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)19, 11));
        }
        if (marker == 47) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)14, 0));
        }
        if (marker == 48) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)15, 7));
        }
        if (marker == 49) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)2, 11));
        }
        if (marker == 50) {
            Game.items.add(new Enemy(x, y, 0, 1, 0, (byte)16, 10));
        }
        if (marker == 51) {
            Game.items.add(new Enemy(x, y, 0, -1, 0, (byte)16, 10));
        }
        if (marker == 52) {
            Game.items.add(new Enemy(x, y, 0, -1, 0, (byte)17, 0));
            // Markers 52 to 54 copy the value of the cell to their right into their own cell, so
            // the cell then draws that neighbour's value.
            Game.tileMap[x + (y << 5)] = Game.tileMap[x + 1 + (y << 5)];
        }
        if (marker == 53) {
            Game.items.add(new Enemy(x, y, 0, -1, 0, (byte)17, 1));
            Game.tileMap[x + (y << 5)] = Game.tileMap[x + 1 + (y << 5)];
        }
        if (marker == 54) {
            Game.items.add(new Enemy(x, y, 0, -1, 0, (byte)17, 2));
            Game.tileMap[x + (y << 5)] = Game.tileMap[x + 1 + (y << 5)];
        }
        if (marker == 55) {
            Game.items.add(new Enemy(x, y, 0, -1, 0, (byte)11, 12));
        }
        if (marker == 56) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)12, 0));
        }
        if (marker == 57) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)14, 1));
        }
        if (marker == 58) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)14, 2));
        }
        if (marker == 59) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)14, 3));
        }
        if (marker == 61) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)5, 2));
        }
        if (marker == 62) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)5, -2));
        }
        if (marker == 63) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)4, 2));
        }
        if (marker > 64 && marker < 69) {
            Game.items.add(new Enemy(x, y, 0, 0, 0, (byte)13, marker - 64));
        }
        // A cell still holding its marker becomes 255, so its object is spawned only once; cells
        // rewritten above keep their new value.
        if (Game.tileMap[x + (y << 5)] == marker) {
            Game.tileMap[x + (y << 5)] = 255;
        }
        return Game.tileMap[x + (y << 5)];
    }
    
    private static void loadLevel() {
        // After reading the map it places players 0, 1 and 2 at the cells marked 39, 40 and 41 and
        // clears those cells, and clears 25 to 32, which have no tile image. Other markers are
        // left for spawnTile.
        readMap();
        int i = 32;
        while (--i >= 0) {
            int j = 32;
            while (--j >= 0) {
                // 0 is turned into 255, so no cell of the built map holds 0.
                if (Game.tileMap[j + (i << 5)] == 0) {
                    Game.tileMap[j + (i << 5)] = 255;
                }
                Game.tileValue = Game.tileMap[j + (i << 5)];
                if (Game.tileValue == 39) {
                    Game.players[0].spawn(j, i);
                    Game.tileMap[j + (i << 5)] = 255;
                }
                if (Game.tileValue == 40) {
                    Game.players[1].spawn(j, i);
                    Game.tileMap[j + (i << 5)] = 255;
                }
                if (Game.tileValue == 41) {
                    Game.players[2].spawn(j, i);
                    Game.tileMap[j + (i << 5)] = 255;
                }
                if (Game.tileMap[j + (i << 5)] > 24 && Game.tileMap[j + (i << 5)] < 33) {
                    Game.tileMap[j + (i << 5)] = 255;
                }
            }
        }
        Game.animTimer = 0;
    }
    
    // Each stage file holds 256 columns per row; a level is a 32 column slice of it.
    private static void readMap() {
        // column counts columns within a 256 wide row of the stage file and row counts rows; only
        // columns [level*32, level*32+32) are kept. For level 2 that means columns 64 to 95.
        int column = 0;
        // The file is read one byte at a time with no header; values are kept as read, except 0,
        // which becomes 255.
        int row = 0;
        final int firstColumn = Game.level << 5;
        int x = 0;
        try {
            // The resource is opened through the String class with an absolute path, for stage 2
            // "/m2.map".
            final InputStream input = new String().getClass().getResourceAsStream("/m" + Game.stage + ".map");
            int read;
            while ((read = input.read()) >= 0) {
                if (column >= firstColumn && column < firstColumn + 32) {
                    Game.tileMap[x + (row << 5)] = (byte)read;
                    if (Game.tileMap[x + (row << 5)] == 0) {
                        Game.tileMap[x + (row << 5)] = 255;
                    }
                    // x wraps at 32 so each kept row fills exactly one 32 wide row of tileMap.
                    // The map holds 1024 cells, so a file with more than 32 rows would write past
                    // the end.
                    if (++x == 32) {
                        x = 0;
                    }
                }
                if (++column == 256) {
                    column = 0;
                    ++row;
                }
            }
            input.close();
        }
        catch (IOException ex) {
            System.out.println(ex);
        }
    }
    
    private static void layoutPanel(final int speaker) {
        // Sizes the dialog box by the length of texts[0]: under 16 characters it is 72 wide and
        // two lines high, under 32 it is 108 wide and three lines, otherwise it is the screen
        // width minus 8 and three lines plus 8. Speaker 0 centres it at y 14.
        Game.popupPrevious = 0;
        Game.popupResult = 0;
        // centerView runs first so cameraX and cameraY match the focus that openMessage may have
        // just moved, since the bubble is placed from them.
        centerView();
        int width;
        int height;
        if (Game.texts[0].length() < 16) {
            width = 72;
            height = Game.font.getHeight() * 2;
        }
        else if (Game.texts[0].length() < 32) {
            width = 108;
            height = Game.font.getHeight() * 3;
        }
        else {
            width = Game.screenWidth - 8;
            height = Game.font.getHeight() * 3 + 8;
        }
        int x = 0;
        int y = 0;
        switch (speaker) {
            case 0: {
                x = (Game.screenWidth >> 1) - (width >> 1);
                y = 14;
                break;
            }
            default: {
                // place the speech bubble above the speaking player, kept on screen
                x = Game.activePlayer.posX - Game.cameraX;
                y = Game.activePlayer.posY - Game.cameraY;
                // The bubble goes 8 pixels above the player, then is kept on screen: with the
                // player at screen (150, 60), height 42 and width 108 on a 176 wide screen, y = 60
                // - 50 = 10 and x = 176 - 108 = 68.
                if ((y -= height + 8) < 0) {
                    y = 0;
                }
                else if (y + height > Game.screenHeight) {
                    y = Game.screenHeight - height;
                }
                if (x < 0) {
                    x = 0;
                    break;
                }
                if (x + width > Game.screenWidth) {
                    x = Game.screenWidth - width;
                    break;
                }
                break;
            }
        }
        // The speaker number becomes panelStyle, which colours the box and aims its pointer at
        // that player.
        setPanel(x, y, width, height, speaker);
        Game.dialogOpen = true;
    }
    
    private void openMessage(final int messageId) {
        // Loads entry messageId of "/rpg" into texts[0] and reads its markers: a leading "#d"
        // chooses the speaker, a trailing '?' makes it a question and a trailing '$' makes the
        // next entry follow. For a "#3" prefix, players[2] becomes active, the view focuses on it
        // and the bubble is placed above it.
        Game.messageId = messageId;
        Game.texts[0] = null;
        Game.texts[0] = new StringBuffer(this.loadString("/rpg", messageId));
        int speaker;
        // "#d" prefix selects the speaking player (0 = narrator)
        if (Game.texts[0].charAt(0) == '#') {
            // Both marker characters are removed so they are not drawn.
            Game.texts[0].deleteCharAt(0);
            final int digit = Game.texts[0].charAt(0) - 48;
            Game.texts[0].deleteCharAt(0);
            if (digit > 0) {
                Game.activePlayer = Game.players[digit - 1];
                Game.activePlayerIndex = digit - 1;
                Game.flashTimer = 16;
                Game.focusX = Game.players[digit - 1].posX;
                Game.focusY = Game.players[digit - 1].posY;
            }
            speaker = digit;
        }
        else {
            // Without a prefix the current active player speaks.
            speaker = Game.activePlayerIndex + 1;
        }
        layoutPanel(speaker);
        Game.messageChains = false;
        // A trailing '?' stays in the text and is drawn; a trailing '$' is removed.
        if (Game.texts[0].charAt(Game.texts[0].length() - 1) == '?') {
            Game.messageIsQuestion = true;
        }
        else {
            Game.messageIsQuestion = false;
        }
        if (Game.texts[0].charAt(Game.texts[0].length() - 1) == '$') {
            Game.messageChains = true;
            Game.texts[0].deleteCharAt(Game.texts[0].length() - 1);
        }
    }
    
    private static void setPanel(final int x, final int y, final int width, final int height, final int panelStyle) {
        // Sets the box at once and leaves it ready, so the next drawPanel draws it at full size.
        Game.panelReady = false;
        Game.panel[4] = x;
        Game.panel[5] = y;
        Game.panel[6] = width;
        Game.panel[7] = height;
        Game.panelReady = true;
        Game.panelStyle = panelStyle;
    }
    
    private static void drawPanel(final boolean more, final boolean softKeys) {
        // Draws the box: banded background, border pieces from spriteImages[13], four corners,
        // then an optional pointer, more marker and soft-key labels.
        if (!Game.panelReady) {
            Game.panel[4] += Game.panelVelX;
            Game.panel[6] -= Game.panelVelX << 1;
            if (Game.panel[4] > Game.panel[0] && Game.panelVelX > 0) {
                if ((Game.panelVelX = -Game.panelVelX) < -1) {
                    Game.panelVelX >>= 1;
                }
            }
            else if (Game.panel[4] < Game.panel[0] && Game.panelVelX < 0) {
                if ((Game.panelVelX = -(Game.panelVelX - 2)) > 1) {
                    Game.panelVelX >>= 1;
                }
            }
            else if (Game.panel[4] == Game.panel[0] && Game.panelVelX < 2 && Game.panelVelX > -2) {
                Game.panelVelX = 0;
            }
            Game.panel[5] += Game.panelVelY;
            Game.panel[7] -= Game.panelVelY << 1;
            if (Game.panel[5] > Game.panel[1] && Game.panelVelY > 0) {
                if ((Game.panelVelY = -(Game.panelVelY >> 1)) < -1) {
                    Game.panelVelY >>= 1;
                }
            }
            else if (Game.panel[5] < Game.panel[1] && Game.panelVelY < 0) {
                if ((Game.panelVelY = -(Game.panelVelY >> 1)) > 1) {
                    Game.panelVelY >>= 1;
                }
            }
            else if (Game.panel[5] == Game.panel[1] && Game.panelVelY < 2 && Game.panelVelY > -2) {
                Game.panelVelY = 0;
            }
            if (Game.panelVelX == 0 && Game.panelVelY == 0) {
                Game.panelReady = true;
            }
        }
        Game.graphics.setClip(Game.panel[4] + 2, Game.panel[5] + 2, Game.panel[6] - 4, Game.panel[7] - 4);
        final int bandBottom = Game.panel[5] + Game.panel[7] - 10;
        // The background is painted as 8 pixel high bands from the bottom up. The colour depends
        // on the i index and panelStyle, which gives a vertical gradient.
        int i = (Game.panel[7] - 2 >> 3) + 1;
        while (--i >= 0) {
            switch (Game.panelStyle) {
                case 0: {
                    Game.graphics.setColor(32 + (i << 1), 32 + (i << 1), 32 + (i << 3));
                    break;
                }
                case 1: {
                    Game.graphics.setColor(64 + (i << 3), i << 1, 32 + (i << 1));
                    break;
                }
                case 2: {
                    Game.graphics.setColor(208 + (i << 2), 64 + (i << 3), i << 2);
                    break;
                }
                case 3: {
                    Game.graphics.setColor(128 + (i << 1), i << 1, 132 + (i << 3));
                    break;
                }
                case 4: {
                    Game.graphics.setColor(i << 1, 132 + (i << 1), 128 + (i << 3));
                    break;
                }
            }
            Game.graphics.fillRect(Game.panel[4] + 2, bandBottom - (i << 3), Game.panel[6] - 4, 8);
        }
        // Top and bottom edges are laid in 8 pixel pieces from x + 8, the last one cut short so it
        // ends 6 pixels before the right edge. For width 124 that is 14 pieces, the last one 6
        // pixels long at x + 112.
        final int bottomY = Game.panel[5] + Game.panel[7] - 4;
        int edgeX = Game.panel[4] + 8;
        i = (Game.panel[6] >> 3) - 1;
        while (--i >= 0) {
            int pieceLength = 8;
            if (edgeX + 8 > Game.panel[4] + Game.panel[6] - 6) {
                pieceLength = Game.panel[4] + Game.panel[6] - (edgeX + 6);
            }
            Game.graphics.setClip(edgeX, Game.panel[5], pieceLength, 4);
            Game.graphics.drawImage(Game.spriteImages[13], edgeX, Game.panel[5], 20);
            Game.graphics.setClip(edgeX, bottomY, pieceLength, 4);
            Game.graphics.drawImage(Game.spriteImages[13], edgeX, bottomY, 20);
            edgeX += 8;
        }
        // Left and right edges follow the same rule down the height, taking their pieces 8 pixels
        // further into the sheet.
        final int rightX = Game.panel[4] + Game.panel[6] - 4;
        int edgeY = Game.panel[5] + 8;
        i = (Game.panel[7] >> 3) - 1;
        while (--i >= 0) {
            int pieceLength = 8;
            if (edgeY + 8 > Game.panel[5] + Game.panel[7] - 6) {
                pieceLength = Game.panel[5] + Game.panel[7] - (edgeY + 6);
            }
            Game.graphics.setClip(Game.panel[4], edgeY, 4, pieceLength);
            Game.graphics.drawImage(Game.spriteImages[13], Game.panel[4] - 8, edgeY, 20);
            Game.graphics.setClip(rightX, edgeY, 4, pieceLength);
            Game.graphics.drawImage(Game.spriteImages[13], rightX - 8, edgeY, 20);
            edgeY += 8;
        }
        // The four 8 by 8 corners come from different horizontal offsets of the border sheet.
        Game.graphics.setClip(Game.panel[4], Game.panel[5], 8, 8);
        Game.graphics.drawImage(Game.spriteImages[13], Game.panel[4] - 12, Game.panel[5], 20);
        Game.graphics.setClip(Game.panel[4] + Game.panel[6] - 8, Game.panel[5], 8, 8);
        Game.graphics.drawImage(Game.spriteImages[13], Game.panel[4] + Game.panel[6] - 28, Game.panel[5], 20);
        Game.graphics.setClip(Game.panel[4], Game.panel[5] + Game.panel[7] - 8, 8, 8);
        Game.graphics.drawImage(Game.spriteImages[13], Game.panel[4] - 28, Game.panel[5] + Game.panel[7] - 8, 20);
        Game.graphics.setClip(Game.panel[4] + Game.panel[6] - 8, Game.panel[5] + Game.panel[7] - 8, 8, 8);
        Game.graphics.drawImage(Game.spriteImages[13], Game.panel[4] + Game.panel[6] - 44, Game.panel[5] + Game.panel[7] - 8, 20);
        if (Game.panelStyle != 0) {
            // bubble pointer towards the speaking player
            int pointerX;
            // The pointer starts at the speaker's screen x; past 16 pixels from the right edge it
            // moves to 26 from it, and it is kept at least 16 from the left edge. It hangs 1 pixel
            // below the box.
            if ((pointerX = Game.players[Game.panelStyle - 1].posX - Game.cameraX) > Game.panel[4] + Game.panel[6] - 16) {
                pointerX = Game.panel[4] + Game.panel[6] - 26;
            }
            if (pointerX < Game.panel[4] + 16) {
                pointerX = Game.panel[4] + 16;
            }
            final int pointerY = Game.panel[5] + Game.panel[7] - 1;
            Game.graphics.setClip(pointerX, pointerY, 6, 5);
            Game.graphics.drawImage(Game.spriteImages[13], pointerX, pointerY - 4, 20);
        }
        // more draws the "more" marker in the lower right corner; softKeys draws the two soft-key
        // labels from textImage.
        if (more) {
            final int markerX = Game.panel[4] + Game.panel[6] - 14;
            int markerY = Game.panel[5] + Game.panel[7] - 14;
            Game.graphics.setClip(markerX, markerY, 8, 8);
            Game.graphics.drawImage(Game.spriteImages[13], markerX - 44, markerY, 20);
            markerY -= 8;
            Game.graphics.setClip(markerX, markerY, 8, 8);
            Game.graphics.drawImage(Game.spriteImages[13], markerX - 52, markerY, 20);
        }
        if (softKeys) {
            final int labelY = Game.panel[5] + Game.panel[7] - 10;
            int labelX = Game.panel[4] + 6;
            Game.graphics.setClip(labelX, labelY, 16, 8);
            Game.graphics.drawImage(Game.textImage, labelX - 32, labelY - 10, 20);
            labelX = Game.panel[4] + Game.panel[6] - 16;
            Game.graphics.setClip(labelX, labelY, 13, 8);
            Game.graphics.drawImage(Game.textImage, labelX - 48, labelY - 10, 20);
        }
    }
    
    private static void centerView() {
        // On a 176 wide screen (13 columns), focusX 200 is tile 12, so viewTileX = 12 - 6 + 2 = 8,
        // scrollOffsetX = -(200 & 15) = -8 and cameraX = 128 + 8 = 136, putting the focus at
        // screen x 64.
        Game.viewTileX = (Game.focusX >> 4) - (Game.viewTilesW >> 1) + 2;
        Game.viewTileY = (Game.focusY >> 4) - (Game.viewTilesH >> 1) + 1;
        if (Game.viewTileX < 0) {
            Game.viewTileX = 0;
            Game.scrollOffsetX = 0;
        }
        else if (32 - Game.viewTileX < Game.viewTilesW) {
            Game.viewTileX = 32 - Game.viewTilesW;
            Game.scrollOffsetX = -16 + (Game.screenWidth - (Game.screenWidth >> 4 << 4));
        }
        else {
            Game.scrollOffsetX = -(Game.focusX & 0xF);
        }
        if (Game.viewTileY < 0) {
            Game.viewTileY = 0;
            Game.scrollOffsetY = 0;
        }
        else if (33 - Game.viewTileY < Game.viewTilesH) {
            Game.viewTileY = 33 - Game.viewTilesH;
            Game.scrollOffsetY = -16 + (Game.screenHeight - (Game.screenHeight >> 4 << 4));
        }
        else {
            Game.scrollOffsetY = -(Game.focusY & 0xF);
        }
        Game.shakeOffset = 0;
        if (Game.shakeTimer > 0) {
            // The shifts clear the sign bit before % 8, so the shake is 0 to 7 pixels, and the
            // same value moves both axes.
            Game.shakeOffset = (Game.random.nextInt() << 1 >>> 1) % 8;
        }
        // cameraX and cameraY use the same shift and shake as the tile drawing, so objects and
        // players line up with the tiles.
        Game.cameraX = (Game.viewTileX << 4) - Game.scrollOffsetX - Game.shakeOffset;
        Game.cameraY = (Game.viewTileY << 4) - Game.scrollOffsetY - Game.shakeOffset;
    }
    
    // Returns the index-th entry (1-based) of a text resource; entries end at a newline or '|'.
    private String loadString(final String resource, int index) {
        // Entries are separated by a newline or '|', and index counts from 1.
        StringBuffer buffer = null;
        boolean copying = false;
        int done = 0;
        int entry = 1;
        try {
            InputStream inputStream;
            if ((inputStream = this.getClass().getResourceAsStream(resource)) == null) {
                throw new Exception("File Does Not Exist");
            }
            InputStreamReader reader;
            // Tries several spellings of the UTF-8 name and falls back to the platform's default
            // encoding if none is accepted.
            try {
                reader = new InputStreamReader(inputStream, "UTF8");
            }
            catch (Exception ex) {
                try {
                    reader = new InputStreamReader(inputStream, "UTF-8");
                }
                catch (Exception ex2) {
                    try {
                        reader = new InputStreamReader(inputStream, "utf-8");
                    }
                    catch (Exception ex3) {
                        try {
                            reader = new InputStreamReader(inputStream, "utf8");
                        }
                        catch (Exception ex4) {
                            reader = new InputStreamReader(inputStream);
                        }
                    }
                }
            }
            buffer = new StringBuffer();
            // index becomes the zero-based entry index. Entry 1 starts copying immediately; otherwise
            // copying begins after the index-th separator.
            if (--index == 0) {
                copying = true;
            }
            int read;
            // Reading stops after the entry's closing separator or at end of file; '\r' and NUL
            // characters are dropped, so CRLF files give the same entries. For index 3, index
            // becomes 2: the first separator is only counted, the second starts copying and the
            // third ends it.
            while ((read = reader.read()) > -1 && done == 0) {
                final char c = (char)read;
                if (c != '\n' && read != '|') {
                    if (copying && c != '\n' && read != '|' && read != '\n' && read != '\r' && read != 0) {
                        buffer.append(c);
                    }
                    continue;
                }
                if (copying) {
                    done = 1;
                }
                else if (entry == index) {
                    copying = true;
                }
                ++entry;
            }
            reader.close();
        }
        catch (Exception ex5) {
            System.out.println(ex5);
        }
        return buffer.toString();
    }
}
