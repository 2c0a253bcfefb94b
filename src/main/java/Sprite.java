/**
 * A short-lived projectile or effect. Its frame (animFrame, spriteOffset) and hit box (boxW, boxH)
 * are chosen per kind and team in the constructor; the box is tested in overlaps().
 */
public final class Sprite {
    public int velX;
    public int velY;
    public int x;
    public int y;
    public int spriteOffset;
    public int animFrame;
    public int boxW;
    public int boxH;
    public byte kind;
    public int team;
    public int life;
    public boolean dead = false;

    public Sprite(int team, byte kind, int x, int y, int velX, int velY) {
        this.kind = kind;
        this.team = team;
        this.velX = velX;
        this.velY = velY;
        spriteOffset = 0;
        boxW = 16;
        boxH = 16;
        this.x = x;
        this.y = y;
        switch (this.kind) {
            // Team 0 kind 0 is the player's shot, with its frame picked by direction. Other teams
            // use a frame and box that depend on the stage and on whether the shot moves sideways.
            case 0:
                if (team == 0) {
                    animFrame = 10;
                    boxW = 16;
                    boxH = 10;
                    if (this.velX > 0) { spriteOffset = 0; } else { spriteOffset = 10; }
                    life = 12;
                    return;
                }
                life = 48;
                switch (Game.stage) {
                    case 2:
                        spriteOffset = 0;
                        animFrame = 64;
                        boxW = 10;
                        boxH = 8;
                        return;
                    
                    default:
                        spriteOffset = 0;
                        if (this.velX != 0) {
                            animFrame = 8;
                            boxW = 16;
                            boxH = 8;
                        } else {
                            animFrame = 0;
                            boxW = 8;
                            boxH = 16;
                        }
                        return;
                }

            case 1:
                spriteOffset = 16;
                animFrame = 0;
                boxW = 12;
                boxH = 16;
                // Shifts a right-facing kind 1 sprite 10 pixels forward before it starts falling.
                if (this.velX > 0) { this.x = this.x + 10; }
                life = 12;
                return;

            case 2:
                // Kind 2 reads its size from the velocity arguments: velX by velY, with the frame
                // offsets their negatives (kind 2 is not drawn). Then it stands still for 4 ticks.
                animFrame = -velX;
                spriteOffset = -velY;
                boxW = velX;
                boxH = velY;
                this.velX = 0;
                this.velY = 0;
                life = 4;
                return;

            case 3:
                animFrame = 0;
                // Shifting left then unsigned right clears the sign bit, so % 2 gives 0 or 1.
                // Shifted by 3, spriteOffset becomes 0 or 8.
                spriteOffset = 0 + ((Game.random.nextInt() << 1) >>> 1) % 2 << 3;
                boxW = 10;
                boxH = 8;
                this.velY = 8;
                life = 999;
                return;

            case 4:
                if (this.velX > 0) { spriteOffset = 0; } else { spriteOffset = 10; }
                animFrame = 26;
                this.velX = velX << 3;
                boxW = 16;
                boxH = 10;
                life = 14;
                return;
        }
    }

    public final void update() {
        // Tile coordinates on 16-pixel tiles, moved one tile ahead in the direction of travel so
        // collision checks the tile being entered.
        int tileX = x >> 4;
        int tileY = y >> 4;
        if (velX > 0) { tileX++; }
        if (velY > 0) { tileY++; }
        
        if (life > 0) {
            life--;
        } else { 
            dead = true; 
            return;
        }
        
        // The map is 32x32 tiles indexed as tileX + tileY*32, so anything outside 0..31 dies
        // before the map is indexed.
        if (tileY > 31 || tileX < 0 || tileX > 31 || tileY < 0) {
            dead = true;
            return;
        }

        switch (this.kind) {
            case 0:
                // Tile values 13 and below are solid; hitting one spawns a kind-2 Creature effect.
                if (Game.tileMap[tileX + (tileY << 5)] <= 13) {
                    dead = true;
                    Game.effects.add(new Creature(x, y, (byte) 2, 0));
                }
                x += velX;
                // Accelerates by 1 per tick toward a cap of 8 in either direction.
                if (velX > 0 && velX < 8) {
                    velX++;
                }
                if (velX < 0 && velX > -8) {
                    velX--;
                }
                y += velY;
                return;

            case 1:
                // Kind 1 steps its frame 12 pixels on every 12 ticks. Once animFrame passes 24 it
                // becomes a 64x32 team-1 kind 2 area centred near its old position, which then
                // lasts 4 ticks.
                if (life == 1) {
                    life = 12;
                    animFrame += 12;
                    if (animFrame > 24) {
                        animFrame = -200;
                        spriteOffset = -200;
                        boxW = 64;
                        boxH = 32;
                        x -= 32;
                        y -= 24;
                        life = 4;
                        kind = 2;
                        team = 1;
                    }
                }

                if (tileY == 31 || Game.tileMap[tileX + (tileY + 1 << 5)] > 13) {
                    y += 2;
                } else {
                    y = (tileY + 1 << 4) - 16;
                }
                return;

            case 3:
                if (Game.tileMap[tileX + (tileY << 5)] <= 13 && y % 16 > 4) {
                    Game.effects.add(new Creature(x, y, (byte) 0, 0));
                    dead = true;
                }
                y += velY;
                return;

            case 4:
                if (Game.tileMap[tileX + (tileY << 5)] <= 13) {
                    Game.effects.add(new Creature(x, y, (byte) 2, 0));
                    dead = true;
                }
                x += velX;
                break;
        }
    }

    /**
     * Team 2 hits everything; otherwise the teams must match. Kind 1 never collides. Edges are
     * inclusive.
     */
    public final boolean overlaps(int otherX, int otherY, int otherW, int otherH, int otherTeam) {
        if (team != otherTeam && otherTeam != 2) return false;
        if (kind == 1) return false;

        int endX = x + boxW;
        int endY = y + boxH;
        if (otherX <= endX && otherX + otherW >= x && otherY <= endY && otherY + otherH >= y) {
            return true;
        }
        return false;
    }
}
