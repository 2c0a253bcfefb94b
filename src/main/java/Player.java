/**
 * Holds one playable character's physics and input state on 16-pixel tiles in Game.tileMap, a grid
 * 32 tiles wide indexed x + (y << 5). setType picks run speed, jump power, fall cap and form for
 * types 1 to 4, and spawn places the character and resets its state. update reads the pressed
 * flags set by the caller and clears them at its end; between those steps it applies input and
 * gravity, resolves floor and wall contact from tile values and fires type-specific actions. It
 * can call die, which hands focus to Game.players[type - 1].
 */
public final class Player {
    public int type;
    public int posX;
    public int posY;
    public int lastDir;
    public int velX;
    public int velY;
    public int maxRun;
    public int jumpPower;
    public int maxFall;
    /**
     * Positive values count down a running action (7 for a type 1 shot, 16 for a type 2 dash);
     * negative values count up the recoil after a type 2 dash hits a tile of value 13.
     */
    public int actionTimer;
    public int cooldown;
    public int hurtTimer;
    /**
     * Picks the fall cap: 0 gives maxFall 16 and 1 gives 3. Type 3 fire toggles it.
     */
    public int form;
    public int facing;
    public boolean hasToken0;
    public boolean hasToken1;
    public boolean hasToken2;
    /**
     * Frame index in steps of 24: 0 to 96 while walking, 24 while airborne, 120 while climbing, 48
     * and 72 for some action poses.
     */
    public int animFrame;
    /**
     * 0 while facing right, 20 while facing left, 40 during an action pose.
     */
    public int spriteOffset;
    public int animTick;
    public boolean invulnerable;
    /**
     * While positive, update keeps invulnerable true; at 0 it clears it.
     */
    public int blinkTimer;
    public int deathTimer;
    public boolean onGround;
    public boolean onLift;
    public boolean frozen;
    public boolean noAnim;
    public boolean climbing;
    public boolean wasClimbing;
    public boolean jumpPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public int life;

    /**
     * Types 1 and 2 leave form as it was, so their fall cap in spawn follows whatever form held
     * before.
     */
    public final void setType(int type) {
        deathTimer = 0;
        this.type = type;
        switch (this.type) {
            case 1:
                maxRun = 3;
                jumpPower = 8;
                maxFall = 16;
                break;

            case 2:
                maxRun = 4;
                jumpPower = 10;
                maxFall = 16;
                break;

            case 3:
                maxRun = 2;
                jumpPower = 6;
                form = 1;
                maxFall = 16;
                break;

            case 4:
                maxRun = 2;
                jumpPower = 2;
                form = 0;
                maxFall = 2;
                break;
        }
        facing = 1;
        spriteOffset = 0;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        jumpPressed = false;
    }

    /**
     * Tile (3, 5) becomes posX 48 and posY 76. If spawn follows setType, its maxFall replaces
     * setType's: for type 4 (form 0) the 2 becomes 16. blinkTimer 20 keeps the character
     * invulnerable for 20 updates.
     */
    public final void spawn(int tileX, int tileY) {
        posX = tileX << 4;
        posY = (tileY << 4) - 4;
        velY = 0;
        velX = 0;
        frozen = false;
        onLift = false;
        onGround = false;
        climbing = false;
        wasClimbing = false;
        actionTimer = 0;
        deathTimer = 0;
        animFrame = 0;
        spriteOffset = 0;
        facing = 1;
        noAnim = false;
        hurtTimer = 0;
        if (form == 0) {
            maxFall = 16;
        } else {
            maxFall = 3;
        }
        invulnerable = true;
        blinkTimer = 20;
        hasToken0 = false;
        hasToken2 = false;
        hasToken1 = false;
    }

    /**
     * Runs once per death: the invulnerable flag and the positive Game.switchTimer it sets block
     * any repeat call. The character is knocked 6 up and 6 along its facing.
     */
    public final void die() {
        if (invulnerable || Game.switchTimer > 0) { return; }
        onLift = false;
        climbing = false;
        wasClimbing = false;
        invulnerable = true;
        deathTimer = 80;
        Game.switchTimer = 80;
        velY = -6;
        animFrame = 0;
        if (facing > 0) { velX = 6; } else { velX = -6; }
        // Effect kind 4 starts below the body and grows upward; kind 9 rises from above it.
        Game.effects.add(new Creature(posX, posY + 20, (byte) 4, 0));
        Game.effects.add(new Creature(posX, posY - 7, (byte) 9, 0));
        // Types 1 to 4 map to player slots 0 to 3.
        Game.activePlayer = Game.players[type - 1];
        Game.activePlayerIndex = type - 1;
        Game.focusX = posX;
        Game.focusY = posY;
    }

    public final void update() {
        // A frozen update returns before the flags are cleared at the end, so presses made while
        // frozen stay set.
        if (frozen) { return; }
        
        if (jumpPressed && onGround && !onLift) {
            velY = -jumpPower;
        }

        // With no direction held, velX moves one step toward 0 per update.
        if (leftPressed) {
            velX = -maxRun;
        } else if (rightPressed) {
            velX = maxRun;
        } else if (velX > 0) {
            velX--;
        } else if (velX < 0) {
            velX++;
        }

        if (firePressed) {
            switch (type) {
                case 1:
                    if (actionTimer == 0 && !climbing) {
                        actionTimer = 7;
                        spriteOffset = 40;
                        if (facing > 0) {
                            animFrame = 0;
                            // Spawns a team 0 kind 0 Sprite moving 2 pixels per tick;
                            // Sprite.update speeds it up to 8.
                            Game.projectiles.add(new Sprite(0, (byte) 0, posX, posY + 7, 2, 0));
                        } else {
                            animFrame = 24;
                            Game.projectiles.add(new Sprite(0, (byte) 0, posX, posY + 7, -2, 0));
                        }

                        if (onGround || onLift) {
                            velY = -4;
                        }
                    }
                    break;

                case 2:
                    if (actionTimer == 0 && !climbing) {
                        actionTimer = 16;
                        // The dash speed itself is applied near the end of this method while
                        // actionTimer is positive.
                        if (onGround || onLift) {
                            velY = -3;
                        }
                    }
                    break;

                case 3:
                    if (actionTimer == 0 && !climbing) {
                        actionTimer = 7;
                        // Lowering the cap to 3 does not slow a fall already faster than that,
                        // since velY only grows while below maxFall.
                        form = 1 - form;
                        if (form == 0) { maxFall = 16; } else { maxFall = 3; }
                    }
                    break;
            }
        }

        if (velY < maxFall) {
            velY++;
        }

        // rightTile is one column further right when the point 12 pixels in lies more than 8
        // pixels into its tile: posX 40 gives 52, tile 3, remainder 4, so rightTile stays 3.
        int leftTile = posX >> 4;
        if(leftTile < 0) { leftTile = 0; }

        int rightTile = posX + 12 >> 4;
        if(((posX + 12) % 16) > 8) { rightTile++; }

        // Row reached 12 pixels below posY after this tick's vertical move.
        int groundTile = posY + velY + 12 >> 4;
        if(groundTile < 0) { groundTile = 0; }

        int midTile = posY + 12 >> 4;
        if(((posY + 12) % 16) > 8) { midTile++; }

        // animTick alternates 1 and 0, so walking frames 0, 24, 48, 72, 96 advance every other
        // update and then wrap to 0.
        if (animTick > 0) {
            animTick--;
        } else {
            animTick = 1;

            if (onGround || onLift) {
                if (!noAnim) {
                    if (velX != 0) { animFrame += 24; }
                    if (animFrame > 96) { animFrame = 0; }
                } else {
                    animFrame = 0;
                }
            }
        }

        // Tile values 15 and 16 kill the character.
        if (Game.tileMap[leftTile + (groundTile << 5)] > 14 && Game.tileMap[leftTile + (groundTile << 5)] < 17) {
            die();
        }

        if (velY < 0) {
            if (groundTile >= 0) {
                // Rising continues only while both tiles are above 9 and neither is 13; otherwise
                // velY drops to 0.
                if (Game.tileMap[leftTile + (groundTile << 5)] > 9 &&
                    Game.tileMap[rightTile + (groundTile << 5)] > 9 &&
                    Game.tileMap[leftTile + (groundTile << 5)] != 13 &&
                    Game.tileMap[rightTile + (groundTile << 5)] != 13) {
                    onGround = false;
                    animFrame = 24;
                } else {
                    velY = 0;
                }
            } else {
                onGround = false;
                animFrame = 24;
            }
        } else if (groundTile >= 32) {
            die();
        } else if (groundTile >= 0) {
            // Both floor tiles in the next row above 13 mean there is nothing to stand on, so the
            // fall goes on unless a lift holds the character.
            if (Game.tileMap[leftTile + (groundTile + 1 << 5)] > 13 &&
                Game.tileMap[rightTile + (groundTile + 1 << 5)] > 13 &&
                Game.tileMap[leftTile + (groundTile + 1 << 5)] != 13 &&
                Game.tileMap[rightTile + (groundTile + 1 << 5)] != 13) {
                if (!onLift) {
                    onGround = false;
                    animFrame = 24;
                }
            } else {
                if (!onGround && !onLift) {
                    animFrame = 0;
                }

                // Landing at more than 6 shakes the view; only 16, the top of the default fall
                // cap, kills. A fall cap of 3 triggers neither.
                if (velY > 6) {
                    Game.shakeTimer = 4;
                }

                if (velY > 15) {
                    die();
                }

                onGround = true;
                lastDir = leftTile;
                // lastDir starts at leftTile and moves down one for a floor tile on the left and
                // up one for a floor tile on the right, so floor on both sides leaves it at
                // leftTile.
                if (leftTile > 0 && Game.tileMap[(leftTile - 1) + (groundTile + 1 << 5)] <= 13) {
                    lastDir--;
                }
                if (leftTile < 191 && Game.tileMap[(leftTile + 1) + (groundTile + 1 << 5)] <= 13) {
                    lastDir++;
                }
                velY = 0;
                // Snaps the feet onto the floor row: groundTile 5 gives posY 96 - 20 = 76, so posY
                // + 20 meets the top of row 6.
                posY = (groundTile + 1 << 4) - 20;
            }
        } else if (!onLift) {
            onGround = false;
            animFrame = 24;
        }

        if (velX < 0) {
            spriteOffset = 20;
            facing = -1;
            // A wall tile (9 or less, or 13) to the left stops movement only within the first 4
            // pixels of the current tile.
            if (posX > 16 && groundTile >= 0) {
                // A type 2 dash into a tile of value 13 starts a kind 6 effect there, which sets
                // that tile to 255 and spreads to touching 13 tiles. The character bounces back at
                // 2 and starts a 16-tick recoil.
                if (type == 2 && Game.tileMap[(leftTile - 1) + (groundTile << 5)] == 13 &&
                    posX % 16 < 4 && actionTimer > 0) {
                    Game.effects.add(new Creature(leftTile - 1, groundTile, (byte) 6, 0));
                    velX = 2;
                    actionTimer = -16;
                }

                if (Game.tileMap[(leftTile - 1) + (groundTile << 5)] <= 9 && posX % 16 < 4) {
                    velX = 0;
                }

                if (Game.tileMap[(leftTile - 1) + (groundTile << 5)] == 13 && posX % 16 < 4) {
                    velX = 0;
                }
            } else if (posX < 16) {
                velX = 0;
                posX = 16;
            }
        } else if (velX > 0) {
            spriteOffset = 0;
            facing = 1;
            int checkTile = leftTile;
            // Once more than 3 pixels into the tile, the wall checks look one column further
            // right.
            if (posX % 16 > 3) {
                checkTile++;
            }
            if (groundTile >= 0) {
                // The dash check on the right reads the midTile row, while the wall checks below
                // read the groundTile row.
                if (type == 2 && Game.tileMap[(checkTile + 1) + (midTile << 5)] == 13 &&
                    posX % 16 > 4 && actionTimer > 0) {
                    Game.effects.add(new Creature(checkTile + 1, midTile, (byte) 6, 0));
                    velX = -2;
                    actionTimer = -16;
                }

                if (Game.tileMap[(checkTile + 1) + (groundTile << 5)] <= 9 && posX % 16 > 4) {
                    velX = 0;
                }

                if (Game.tileMap[(checkTile + 1) + (groundTile << 5)] == 13 && posX % 16 > 4) {
                    velX = 0;
                }
            }
        } else if (velX == 0 && onGround) {
            animFrame = 0;
        }

        // The action row (40) falls back to the facing row on every tick; the action blocks below
        // set it again while an action runs.
        if (spriteOffset > 20) {
            if (facing < 0) { spriteOffset = 20; } else { spriteOffset = 0; }
            animFrame = 0;
        }

        // Climbing overrides vertical speed: up and down move 2 per tick, and neither held stops
        // the climber.
        if (climbing) {
            animFrame = 120;
            if (posY % 16 < 8) { spriteOffset = 20; } else { spriteOffset = 0; }
            if (jumpPressed) {
                velY = -2;
                onGround = true;
            } else if (downPressed) {
                velY = 2;
                onGround = true;
            } else {
                velY = 0;
            }
        }
        // wasClimbing is only copied here; setting it never changes anything within this method.
        wasClimbing = climbing;

        // Position moves after every velocity change above; the dash speed set below takes effect
        // on the next tick.
        posX += velX;
        posY += velY;

        if (blinkTimer > 0) {
            blinkTimer--;
            invulnerable = true;
        } else {
            invulnerable = false;
        }

        if (cooldown > 0) { cooldown--; }
        if (hurtTimer > 0) { hurtTimer--; }

        if (actionTimer > 0) {
            actionTimer--;
            if (type == 1) {
                spriteOffset = 40;
                if (facing > 0) { animFrame = 0; } else { animFrame = 24; }
            }

            if (type == 2) {
                spriteOffset = 40;
                if (facing > 0) {
                    animFrame = 0;
                    velX = 6;
                } else {
                    animFrame = 24;
                    velX = -6;
                }
            }
        } else if (actionTimer < 0) {
            actionTimer++;
            if (type == 2) {
                spriteOffset = 40;
                if (Game.animTimer % 4 < 2) { animFrame = 72; } else { animFrame = 48; }
                if (actionTimer % 4 == 0) {
                    Game.effects.add(new Creature(posX, posY - 10, (byte) 10, 0));
                }
            }
        }

        // A type 3 in form 1 falling freely shows a gliding pose.
        if (type == 3 && velY > 0 && form == 1 && !climbing && !onLift) {
            spriteOffset = 40;
            if (facing > 0) { animFrame = 48; } else { animFrame = 72; }
        }

        // Inputs last one tick; the caller sets them again before each update.
        jumpPressed = false;
        leftPressed = false;
        rightPressed = false;
        downPressed = false;
        firePressed = false;
    }

    /**
     * Tests two 20 by 20 boxes with edges included: with posX 0, a box at x 20 overlaps and one at
     * x 21 does not.
     */
    public final boolean contains(int otherX, int otherY) {
        int rightEdge = posX + 20;
        int bottomEdge = posY + 20;
        if (otherX <= rightEdge && otherX + 20 >= posX &&
            otherY <= bottomEdge && otherY + 20 >= posY) {
            return true;
        }
        return false;
    }
}
