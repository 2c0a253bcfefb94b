/**
 * Short-lived effect objects: the constructor picks size, velocity, timing and an end rule from
 * kind, and update() advances one tick per call until it sets dead. Each call counts frameCounter
 * down; at zero it reloads frameDelay, adds timerStep to timer and checks the kind's end
 * condition, and then the position moves by velX and velY. Kind 6 works in tile units on the
 * shared Game.tileMap, a grid 32 tiles wide indexed x + (y << 5), and adds copies of itself to
 * Game.effects.
 */
public final class Creature {

    /**
     * Only kind 6 sets tileX and tileY; they keep its tile coordinates after x and y are turned
     * into pixels.
     */
    public int tileX;
    public int tileY;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int width;
    public int height;
    /**
     * Ticks left until the next step; kinds 5, 7, 9 and 11 preload a longer first count, and each
     * of them ends on that first step.
     */
    public int frameCounter;
    public int frameDelay;
    public int timer;
    /**
     * Added to timer on each step; kinds with 0 here never advance timer, so their end does not
     * depend on it.
     */
    public int timerStep;
    public int spriteOffset;
    public boolean dead;
    /**
     * Only kind 11 uses this, as the +1 or -1 added to velX on every update.
     */
    public int bounceDir;
    public int imageIndex;
    public int kind;

    /**
     * Coordinates are pixels for every kind except 6, which takes tile coordinates; param is read
     * only by kind 7.
     */
    public Creature(int x, int y, byte kind, int param) {
        imageIndex = 7;
        this.x = x;
        this.y = y;
        this.kind = kind;
        velY = 0;
        velX = 0;
        frameDelay = 3;
        frameCounter = 3;
        timerStep = 16;
        switch (this.kind) {
            // Kind 0 steps every 2 updates and timer goes 10, 20, 30, so it ends on the third
            // step, after 6 updates.
            case 0:
                spriteOffset = 0;
                timerStep = 10;
                timer = 0;
                frameDelay = 2;
                width = 10;
                height = 10;
                break;

            // Kind 1 rises 1 pixel per update; timer goes 16, 32, 48, 64, 80, ending on the fifth
            // step after 15 updates.
            case 1:
                spriteOffset = 10;
                timerStep = 16;
                timer = 0;
                velY = -1;
                width = 16;
                height = 16;
                break;

            case 2:
                spriteOffset = 26;
                timerStep = 10;
                timer = 0;
                velY = 0;
                width = 10;
                height = 10;
                break;

            case 3:
                spriteOffset = 36;
                timerStep = 16;
                timer = 0;
                velY = -1;
                width = 16;
                height = 16;
                break;

            // Kind 4 starts with zero height and grows in update.
            case 4:
                spriteOffset = 32;
                timerStep = 0;
                timer = 64;
                width = 16;
                height = 0;
                break;

            case 5:
                width = 10;
                height = 10;
                spriteOffset = 25;
                timer = 50;
                frameCounter = 16;
                velY = -1;
                break;

            // Writing 255 into its own tile makes that tile no longer equal 13, so later neighbor
            // searches never pick it again.
            case 6:
                spriteOffset = 10;
                timerStep = 16;
                timer = 0;
                velY = -1;
                tileX = x;
                tileY = y;
                this.x = x << 4;
                this.y = y << 4;
                width = 16;
                height = 16;
                Game.tileMap[x + (y << 5)] = 255;
                break;

            // Kind 7 stores param times 16 in timer, which never changes since timerStep is 0; it
            // ends after 14 updates.
            case 7:
                imageIndex = 8;
                width = 16;
                height = 15;
                velY = -1;
                spriteOffset = 20;
                timer = param << 4;
                timerStep = 0;
                frameCounter = 14;
                break;

            case 8:
                width = 16;
                height = 16;
                spriteOffset = 52;
                timerStep = 16;
                timer = 0;
                break;

            // Kind 9 moves up 2 pixels on each of its 12 updates, 24 pixels in all, then ends.
            case 9:
                width = 23;
                height = 13;
                spriteOffset = 52;
                timerStep = 0;
                timer = 64;
                frameCounter = 12;
                velY = -2;
                break;

            // Kind 10 starts timer at 56, so 66, 76, 86 ends it on the third step.
            case 10:
                width = 10;
                height = 10;
                spriteOffset = 0;
                timerStep = 10;
                timer = 56;
                velY = -1;
                break;

            // Kind 11 drifts up while velX swings side to side, and ends after 16 updates.
            case 11:
                width = 7;
                height = 7;
                spriteOffset = 11;
                timer = 80;
                timerStep = 0;
                velY = -1;
                velX = -1;
                bounceDir = 1;
                frameCounter = 16;
                break;
        }
        
        dead = false;
    }

    /**
     * Returns true on every path, so callers learn of the end only through dead.
     */
    public final boolean update() {
        frameCounter--;
        if (frameCounter == 0) {
            frameCounter = frameDelay;
            timer += timerStep;
            switch (kind) {
                case 0:
                    if (timer > 20) {
                        dead = true;
                    }
                    break;

                case 1:
                    if (timer > 64) {
                        dead = true;
                    }
                    break;

                case 2:
                    if (timer > 40) {
                        dead = true;
                    }
                    break;

                case 3:
                    if (timer > 32) {
                        dead = true;
                    }
                    break;

                case 4:
                    // Trace: height goes 0, 4, 8, 12, 16, 20 over five steps while y drops 4 each
                    // time, so the bottom edge stays put; at 20 the overshoot correction is 0, and
                    // frameCounter 64 holds the effect for 64 updates.
                    if (height < 20) {
                        height += 4;
                        y -= 4;
                        if (height >= 20) {
                            y -= height - 20;
                            height -= height - 20;
                            frameCounter = 64;
                        }
                    }
                    // On the step that reaches 20, frameCounter is still 64 so the effect
                    // survives; on the next step it was reloaded to frameDelay (3), so dead is
                    // set.
                    if (height >= 20 && frameCounter != 64) {
                        dead = true;
                    }
                    break;

                case 5:
                    dead = true;
                    break;

                case 6:
                    // Timer 48 and 64 both pass this test, so two steps each spread to one
                    // neighbor of value 13, checked up, down, right, left. The first copy marks
                    // its tile 255 at once, so the second step finds a different neighbor. Timer
                    // 80 ends it.
                    if (timer > 32) {
                        if (Game.tileMap[tileX + (tileY - 1 << 5)] == 13) {
                            Game.effects.add(new Creature(tileX, tileY - 1, (byte) 6, 0));
                        } else if (Game.tileMap[tileX + (tileY + 1 << 5)] == 13) {
                            Game.effects.add(new Creature(tileX, tileY + 1, (byte) 6, 0));
                        } else if (Game.tileMap[tileX + 1 + (tileY << 5)] == 13) {
                            Game.effects.add(new Creature(tileX + 1, tileY, (byte) 6, 0));
                        } else if (Game.tileMap[(tileX - 1) + (tileY << 5)] == 13) {
                            Game.effects.add(new Creature(tileX - 1, tileY, (byte) 6, 0));
                        }
                    }
                    if (timer > 64) {
                        dead = true;
                    }
                    break;

                case 7:
                    dead = true;
                    break;

                case 8:
                    if (timer > 48) {
                        dead = true;
                    }
                    break;

                case 9:
                    dead = true;
                    break;

                case 10:
                    if (timer > 76) {
                        dead = true;
                    }
                    break;

                case 11:
                    dead = true;
                    break;
            }
        }

        // Starting at velX -1 with bounceDir 1: 0, 1, 2, 3, then the direction flips and it runs 2
        // down to -3, then flips again, so velX stays within -3 to 3.
        if (kind == 11) {
            velX += bounceDir;
            if (velX < -2 && bounceDir < 0) {
                bounceDir = 1;
            } else if (velX > 2 && bounceDir > 0) {
                bounceDir = -1;
            }
        }

        // Movement still runs on the step that sets dead.
        x += velX;
        y += velY;

        return true;
    }
}
