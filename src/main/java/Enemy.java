/**
 * One placed object in a 32-tile-wide level; the meaning of step, counter, rand, real_x, real_y
 * and status_add depends on type, and finished marks the object as done.
 */
public final class Enemy
{

	/**
	 * Pixel position of the box's top-left corner; the constructor starts it at the tile
	 * coordinate times 16 and then nudges it per type.
	 */
	int x;
	int y;
	/**
	 * Box height in pixels; several types change it while running, such as the gate shrinking it
	 * or the hazard growing it.
	 */
	int h; 
	int w;
	/**
	 * Height used for the player overlap tests in update(); the constructor presets it to -1 and
	 * replaces it with h at the end unless the type sets its own, which only type 15 does (32
	 * while h is 10).
	 */
	int hitHeight; 
	/**
	 * Type-dependent countdown: hit points for the walkers, spent in onInteract()'s default
	 * branch, and a 64-frame effect cycle for type 18.
	 */
	int timer;
	int velX;
	int velY;
	int dirX;
	int dirY;
	/**
	 * Per-type state index read by update() and onInteract(); its values mean different things for
	 * each type.
	 */
	int step; 
	/**
	 * Sprite frame offset; for the walker it is 0 when moving right and h when moving left.
	 */
	int frameOffset;
	/**
	 * When true, onInteract() ignores every collision kind except 2, and its default branch ends
	 * the object instead of damaging it.
	 */
	boolean invulnerable;
	/**
	 * Set once the object is done: collected, triggered, off screen or knocked out.
	 */
	boolean finished;
	int type;
	/**
	 * Frames left before the next animation step; it is reloaded from animDelay, so one step
	 * happens every animDelay + 1 calls to update().
	 */
	int animTimer;
	int animDelay;
	/**
	 * Type-dependent countdown or index; type 18 stores the riding player's index here.
	 */
	int counter;
	/**
	 * Current animation frame value, stepped by animAdd and bounced between animMin and animMax.
	 */
	int anim;
	int animMin;
	int animMax;
	int animAdd;
	int imageIndex;
	/**
	 * Per-type extra coordinates, most often a limit or aim point in pixels, though several types
	 * keep tile indices or other values here.
	 */
	int real_x;
	int real_y;
	/**
	 * Per-type value: shot direction, gate kind, lift home height or hazard orientation.
	 */
	int rand;
	/**
	 * Per-type value: lift lower limit or shot direction component.
	 */
	int status_add;
	
	/**
	 * Builds an object at tile column x and row y; x and y are shifted left by 4 into pixels (tile
	 * 3 becomes 48), while real_x and real_y keep the tile coordinates that the per-type setup
	 * uses to index Game.tileMap as column + row*32. Several types read and rewrite map tiles
	 * here, so the map has to be loaded before objects are built.
	 */
	public Enemy(int x, int y, int timer, int rand, int status, byte type, int param)
	{
		this.type = type;
		this.real_x = x;
		this.real_y = y;
		this.rand = rand;
		this.status_add = status;
		this.imageIndex = param;
		invulnerable = false;
		this.x = x << 4;
		this.y = y << 4;
		this.timer = timer;
		this.animDelay = 3;
		this.animTimer = 0;
		this.step = 0;
		finished = false;
		this.hitHeight = -1;
		switch(this.type)
		{
		case 1: //Health pickup
			this.anim = 0;
			this.animMin = 0;
			this.animMax = 0;
			this.animAdd = 0;
			this.y -= 8;
			this.x -= 8;
			this.w = 24;
			this.h = 24;
			break;
		case 2: //Pokey
			this.animMin = 0;
			this.animMax = 40;
			this.animAdd = 20;
			// x has just been multiplied by 16 and is even, so this term is 0 and the walker
			// starts at animMin.
			this.anim = animMin + (this.x % 2)*24;
			this.velX = -2;
			this.y -= 4;
			this.w = 20;
			this.h = 20;
			// timer is the number of hits onInteract() must apply: one for this walker, two for
			// the type 11 variant.
			this.timer = 1;
			this.rand = 0;
			break;
		case 3: //Bomb
			this.anim = 24;
			this.animMin = 24;
			this.animMax = 24;
			this.w = 24;
			this.h = 24;
			this.y -= 8;
			// Clears the bomb's own map tile to 0.
			Game.tileMap[this.real_x + this.real_y*32] = 0;
			break;
		case 4: //Vertical cannon
			this.w = 16;
			this.h = 16;
			this.counter = 0;
			// param 1 or 2 aims down (12), any other value up (-12); a magnitude of 2 sets step 1,
			// which makes update() fire whatever the player position.
			if(param == 1 || param == 2){this.dirY = 12;}
			else{this.dirY = -12;}
			// Lowers the stored tile value by 44 or 40, depending on the magnitude of param.
			if(param == 2 || param == -2){this.step = 1;Game.tileMap[this.real_x + this.real_y*32] = Game.tileMap[this.real_x + this.real_y*32] - 44;}
			else{this.step = 0;Game.tileMap[this.real_x + this.real_y*32] = Game.tileMap[this.real_x + this.real_y*32] - 40;}
			this.imageIndex = 0;
			this.invulnerable = true;
			break;
		case 5: //Horizontal cannon
			this.w = 16;
			this.h = 16;
			this.counter = 0;
			// Only the sign of param matters for the direction; the magnitude picks step and
			// the tile offset below.
			if(param > 0){this.dirX = 1;}
			else{this.dirX = -1;}
			// As for the vertical cannon, param of magnitude 2 gives step 1, which fires whatever
			// the player position, and lowers the tile by 44 instead of 40.
			if(param == 2 || param == -2){this.step = 1;Game.tileMap[this.real_x + this.real_y*32] = Game.tileMap[this.real_x + this.real_y*32] - 44;}
			else{this.step = 0;Game.tileMap[this.real_x + this.real_y*32] = Game.tileMap[this.real_x + this.real_y*32] - 40;}
			this.imageIndex = 0;
			this.invulnerable = true;
			break;
		case 6: //Extending hazard
			// Orientation comes from the first neighbour whose tile value is at most 13, checked
			// below, then right, then left, stored in rand as 0, 1 or 2; if none matches, w and h
			// stay 0 and rand keeps the passed value.
			if(Game.tileMap[real_x + (real_y + 1)*32] <= 13){
				this.w = 16;
				this.h = 1;
				// The 1-pixel strip sits on the tile's bottom row and real_y keeps that resting
				// row in pixels; tile row 5 gives y = 80 + 15 = 95, the height update() retracts
				// back to.
				this.y += 15;
				this.real_y = this.y;
				this.step = 0;
				this.anim = 24;
				this.animMax = 24;
				this.animMin = 24;
				this.rand = 0;
			}else if(Game.tileMap[real_x + 1 + real_y*32] <= 13){
				this.h = 16;
				this.w = 1;
				// Same for the rightward kind: a 1-pixel column on the tile's right edge, with
				// real_x as the resting pixel column.
				this.x += 15;
				this.real_x = this.x;
				this.step = 0;
				this.anim = 36;
				this.animMax = 36;
				this.animMin = 36;
				this.frameOffset = 16;
				this.rand = 1;
			}else if(Game.tileMap[real_x - 1 + real_y*32] <= 13){
				Game.tileMap[real_x + real_y*32] = 25;
				this.h = 16;
				this.real_x = this.x;
				this.step = 0;
				this.anim = 52;
				this.frameOffset = 16;
				this.w = 1;
				// The leftward kind grows by lowering anim rather than moving x, so its frame
				// starts 15 past the base of 52, at 67.
				this.anim = this.anim + 15;
				this.animMin = this.anim;
				this.animMax = this.anim;
				this.rand = 2;
			}
			// A negative param spawns the hazard already extended by 15 pixels and starts it in
			// step 3, which update() never leaves.
			if(this.imageIndex < 0)
			{
				// imageIndex still holds param at this point; its sign is cleared once read.
				this.imageIndex = -this.imageIndex;
				switch(this.rand){
					case 0:this.y -= 15;this.h += 15;break;
					case 1:this.x -= 15;this.w += 15;break;
					case 2:this.w += 15;this.anim -= 15;this.animMin = this.anim; this.animMax = this.anim; break;
				}
				step = 3;
			}
			invulnerable = true;
			break;
		case 7: //Lift
			this.w = 32;
			this.h = 16;
			// 32 pixels wide and shifted 8 left, so it overhangs the tile by 8 on each side.
			this.x -= 8;
			this.anim = 0;
			this.animMax = 0;
			this.animMin = 0;
			this.frameOffset = 32;
			this.step = 0;
			// Initial pause that update() counts down before a horizontal lift first moves or an
			// idle vertical lift heads home.
			this.counter = 48;
			this.invulnerable = true;
			// A tile 24 on either side makes this a horizontal lift (steps 4 to 7 in update());
			// otherwise it runs vertically along a column of 23 tiles.
			if(Game.tileMap[real_x + 1 + real_y*32] == 24 || Game.tileMap[real_x - 1 + real_y*32] == 24)
			{
				this.step = 4;
				Game.tileMap[real_x + real_y*32] = 24;
			}
			else
			{
				this.step = 0;
				// rand keeps the starting pixel height, the rest position the lift returns to when
				// nobody rides it.
				this.rand = this.y;
				Game.tileMap[real_x + real_y*32] = 23;
				this.status_add = real_y;
				// Walks up and then down while the tile is 23 and turns both ends into pixel
				// limits. Example: lift on row 6 under 23 tiles on rows 3 to 5, with row 7 holding
				// a tile of at most 22: real_y stops at row 2 and becomes 2*16 + 16 = 48,
				// status_add stops at row 7 and becomes 7*16 - 16 = 96, the start height.
				while(Game.tileMap[real_x + real_y*32] == 23 && real_y > 0)
				{
					real_y--;
				}
				while(Game.tileMap[real_x + status_add*32] == 23 && status_add > 0)
				{
					status_add++;
				}
				this.real_y = (real_y << 4) + 16;
				if(Game.tileMap[real_x + status_add*32] <= 22)this.status_add = (status_add << 4) - 16;
				else this.status_add = (status_add << 4) - 6;
			}
			break;
		case 8: //Block row switch
			this.w = 12;
			this.x += 2;
			this.h = 16;
			// Replaces its own tile with the tile above it.
			Game.tileMap[real_x + real_y*32] = Game.tileMap[real_x + (real_y - 1)*32];
			this.anim = 32; this.animMin = 32; this.animMax = 32; this.frameOffset = 32;
			this.real_y -= 4;
			this.status_add = y + 4;
			if(real_y < 0){ real_y = 0; }
			if(status_add > 31){ status_add = 31; }
			// real_x and real_y end as pixel values, real_y taken four rows up and clamped at 0;
			// onInteract() recomputes both from x and y before scanning.
			this.real_x = real_x << 4;
			this.real_y = real_y << 4;
			this.rand = 128;
			this.status_add = 128;
			this.step = 0;
			break;
		case 9: //Exclamation
			this.w = 16;
			this.h = 16;
			// Aim point four tiles up and left, converted to pixels and clamped at 0; onInteract()
			// passes it, with rand and status_add of 128, to the projectile it spawns. Tile (6, 2)
			// gives (32, 0) after the clamp.
			this.real_x = real_x - 4;
			real_x = real_x << 4;
			this.real_y = real_y - 4;
			real_y = real_y << 4;
			if(real_x < 0){ real_x = 0; }
			if(real_y < 0){ real_y = 0; }
			this.rand = 128;
			this.status_add = 128;
			this.step = 0;
			break;
		case 10:
			// rand and status are the direction components of the shot; update() shapes the box
			// from their signs.
			dirX = rand; //Shot object
			dirY = status;
			// Copies tile 25 into its own slot when the tile above or to the left holds it.
			if(Game.tileMap[real_x + (real_y - 1)*32] == 25)
			{
				Game.tileMap[real_x + real_y*32] = 25;
			}
			if(Game.tileMap[real_x - 1 + real_y*32] == 25)
			{
				Game.tileMap[real_x + real_y*32] = 25;
			}
			this.invulnerable = true;
			// 30 idle frames before update() first shapes the shot.
			this.counter = 30;
			this.step = 0;
			break;
		case 11: //Dropper
			this.animMin = 0;
			this.animMax = 48;
			this.animAdd = 24;
			this.anim = animMin + (this.x % 2)*24;
			this.velX = -1;
			this.y -= 8;
			this.w = 24;
			this.h = 24;
			this.timer = 2;
			this.rand = 1;
			// Built as a type 2 walker with rand 1, which lets update() make it fire at players
			// ahead of it; it takes two hits.
			this.type = 2;
			break;
		case 12: //Ladder
			this.w = 8;
			this.h = 16;
			this.x += 4;
			// The ladder takes the tile below it, so the loop that follows counts how many tiles
			// of that value stack below.
			Game.tileMap[real_x + real_y*32] = Game.tileMap[real_x + (real_y + 1)*32];
			this.status_add = real_y + 1;
			// Grows the ladder by 16 pixels for each tile below that matches the copied tile.
			while(Game.tileMap[real_x + status_add*32] == Game.tileMap[real_x + real_y*32])
			{
				status_add++;
				h = h + 16;
			}
			// For a one-tile ladder this leaves h = 16 - 12 = 4 pixels.
			h = h - 12;
			this.invulnerable = true;
			break;
		case 13: //Exit
			this.x -= 4;
			this.y -= 4;
			this.w = 20;
			this.h = 20;
			// step stores param; its own tile takes the value of the tile to its right.
			this.step = param;
			this.imageIndex = 0;
			Game.tileMap[real_x + real_y*32] = Game.tileMap[real_x + 1 + real_y*32];
			break;
		case 14: //Token gate
			this.w = 16;
			this.h = 16;
			this.step = 0;
			this.invulnerable = true;
			// The frame is param times 16, e.g. param 2 gives anim 32.
			this.anim = param << 4;
			this.animMax = anim;
			this.animMin = anim;
			this.animAdd = 0;
			this.animDelay = 1;
			this.imageIndex = 9;
			// rand holds the gate kind: 0 opens whenever a player is nearby, and 1 to 3 need
			// token 0, 1 or 2.
			this.rand = param;
			// Clears the tile under the gate; update() sets it to 255 while opening and back to 0
			// while closing.
			Game.tileMap[real_x + (real_y+1)*32] = 0;
			break;
		case 15: //Spike starter
			this.w = 26;
			this.h = 10;
			this.anim = 30;
			this.animMax = 30;
			this.animMin = 30;
			this.invulnerable = true;
			// Lets 4 frames pass before update() spawns its first effect.
			this.counter = 4;
			this.hitHeight = 32;
			break;
		case 16: //Switchable shooter
			this.w = 24;
			this.h = 20;
			this.y -= 4;
			this.x -= 2;
			this.real_y = this.y + 4;
			// The sign of rand picks facing: negative uses frameOffset 24 with the muzzle at the
			// left edge, otherwise the muzzle is 22 pixels right; real_y sits 4 below the shifted
			// top.
			if(rand < 0)
			{
				this.frameOffset = 24;
				this.real_x = this.x;
			}
			else
			{
				this.frameOffset = 0;
				this.real_x = this.x + 22;
			}
			this.anim = 0;
			this.animMax = 0;
			this.animMin = 0;
			this.step = 0;
			// 30 frames before the first shot.
			this.counter = 30;
			this.invulnerable = true;
			break;
		case 17: //Token pickup
			this.w = 16;
			this.h = 15;
			this.imageIndex = 8;
			this.frameOffset = 20;
			// param picks both the token frame (param*16) and, through step, which token flag
			// update() sets.
			this.anim = param << 4;
			this.animMin = anim;
			this.animMax = anim;
			this.step = param;
			this.invulnerable = true;
			break;
		case 18: //Rideable block
			this.w = 24;
			this.h = 24;
			this.frameOffset = 0;
			this.anim = 0;
			this.animAdd = 24;
			this.animMax = 48;
			this.animMin = 0;
			this.step = 0;
			// Marks its tile 15; update() lets the ridden block move only onto tiles 15 or 16.
			Game.tileMap[real_x + real_y*32] = 15;
			this.invulnerable = true;
			this.y -= 12;
			// real_x and real_y keep the starting pixel position.
			real_x = this.x;
			real_y = this.y;
			break;
		case 19: //Floater
			this.w = 24;
			this.h = 24;
			// Marks its tile 16, the other value the ridden block may move through.
			Game.tileMap[real_x + real_y*32] = 16;
			this.frameOffset = 0;
			anim = 60;
			this.animAdd = 0;
			this.animMax = 60;
			this.animMin = 60;
			this.step = 0;
			this.velY = -2;
			break;
		}
		
		// Types that set no hitHeight use their box height for the touch tests.
		if(hitHeight == -1)
		{
			hitHeight = h;
		}
		
	}

	/**
	 * Applies a hit or use; collision 2 gets through even for invulnerable objects. Returns false
	 * when the call is ignored or taken as a shooter toggle, true otherwise; hitDir only sets the
	 * knock-back direction in the default branch.
	 */
	public final boolean onInteract(int hitDir, int collision)
	{
		if(invulnerable && collision != 2){return false;}
		
		switch(type)
		{
		case 7:
		case 12:
		case 13:
			break;
		case 16:
			if(collision == 2)
			{
				// Toggles the shooter between firing (0) and stopped (1); update() fires only in
				// step 0.
				step = 1 - step;
				Game.effects.add(new Creature(x, y, (byte)5, 0));
				return false;
			}
			break;
		case 9:
			if(step == 0)
			{
				// Fires once toward the aim point set in the constructor; step 1 makes later calls
				// return false. update() also calls this when a player touches it.
				Game.projectiles.add(new Sprite(0, (byte)2, real_x, real_y, rand, status_add));
				step = 1;
			}
			else return false;
			break;
		case 3: //Bomb
			if(collision == 2 && step != 1)
			{
				// The tile under the bomb becomes 25 if the tile to its left is at most 13, else
				// 255.
				if(Game.tileMap[real_x - 1 + real_y*32] <= 13)Game.tileMap[real_x + real_y*32] = 25;
				else Game.tileMap[real_x + real_y*32] = 255;
				invulnerable = true;
				// Knocks the bomb away from player 0 at 6 pixels per frame; update() then kills
				// players it touches until it leaves the 32-tile width.
				if(Game.players[0].posX < x)this.velX = -6;
				else velX = 6;
				step = 1;
			}
			break;
		case 8: //Block row switch
			// Works in tiles from its pixel position; the constructor's +2 nudge does not change
			// the column.
			real_x = x >> 4;
			real_y = y >> 4;
			
			counter = 0;
			// A tile 42 on the left starts a leftward scan down to column 1, a tile 45 on the
			// right a rightward scan up to column 30; counter counts consecutive 46 tiles in the
			// current run.
			if(Game.tileMap[real_x - 1 + real_y*32] == 42)
			{
				real_x--;
				while(real_x > 0)
				{
					// Each 46 tile turns into 10, 11 or 12 by its place in the run, and a 255
					// diagonally below-right turns into 25. Scanning left over 46 at columns 5, 4,
					// 3: 5 becomes 12, 4 becomes 10, then 3 becomes 10 and turns 4 into 11.
					if(Game.tileMap[real_x + real_y*32] == 46 )
					{
						Game.effects.add(new Creature(real_x << 4, real_y << 4, (byte)1, 0));
						if(counter == 0)
						{
							Game.tileMap[real_x + real_y*32] = 12;
							if(Game.tileMap[real_x+1 + (real_y+1)*32] == 255)
							{
								Game.tileMap[real_x + 1 + (real_y+1)*32] = 25;
							}
						}
						else
						{
							Game.tileMap[real_x + real_y*32] = 10;
							if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 255)
							{
								Game.tileMap[real_x + 1 + (real_y+1)*32] = 25;
							}
						}
						if(counter > 1)
						{
							Game.tileMap[(real_x+1) + real_y*32] = 11;
							if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 255)
							{
								Game.tileMap[real_x + 1 + (real_y+1)*32] = 25;
							}
						}
						counter++;
					}else if(Game.tileMap[real_x + real_y*32] > 9 && Game.tileMap[real_x + real_y*32] < 13)
					{
						Game.effects.add(new Creature(real_x << 4, real_y << 4, (byte)1, 0));
						Game.tileMap[real_x + real_y*32] = 46;
						if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 25)
						{
							Game.tileMap[real_x + 1 + (real_y+1)*32] = 255;
						}
					}else{
						// Any other tile ends the run.
						counter = 0;
					}
					real_x--;
				}
			}
			if(Game.tileMap[real_x + 1 +  real_y*32] == 45)
			{
				real_x++;
				while(real_x < 31)
				{
					// Mirrors the leftward scan, giving a run's first tile 10 and later ones 12.
					if(Game.tileMap[real_x + real_y*32] == 46)
					{
						Game.effects.add(new Creature(real_x << 4, real_y << 4,(byte)1, 0));
						if(counter == 0)
						{
							Game.tileMap[real_x + real_y*32] = 10;
							if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 255)
							{
								Game.tileMap[real_x + 1 + (real_y+1)*32] = 25;
							}
						}
						else
						{
							Game.tileMap[real_x + real_y*32] = 12;
							if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 255)
							{
								Game.tileMap[real_x + 1 + (real_y+1)*32] = 25;
							}
						}
						if(counter > 1)
						{
							Game.tileMap[(real_x - 1) +  real_y*32] = 11;
							if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 255)
							{
								Game.tileMap[real_x + 1 + (real_y+1)*32] = 25;
							}
						}
						counter++;
					}else if(Game.tileMap[real_x + real_y*32] > 9 && Game.tileMap[real_x + real_y*32] < 13)
					{
						Game.effects.add(new Creature(real_x << 4, real_y << 4,(byte)1, 0));
						Game.tileMap[real_x + real_y*32] = 46;
						if(Game.tileMap[real_x + 1 + (real_y+1)*32] == 25)
						{
							Game.tileMap[real_x + 1 + (real_y+1)*32] = 255;
						}
					}else{
						counter = 0;
					}
					real_x++;
				}
			}
			
			Game.effects.add(new Creature(x, y,(byte)5, 0));
			break;
		default:
			// Invulnerable objects with no branch of their own end on contact; others lose one
			// point of timer and at 0 are knocked up at -6 and sideways at ±6 by the sign of
			// hitDir. For a type 2 walker, step 1 makes update() end it on its next call.
			if(invulnerable){
				finished = true;
			}else{
				timer--;
				if(timer < 1)
				{
					invulnerable = true;
					step = 1;
					this.velY = -6;
					this.anim = 72; 
					this.animMin = 72; 
					this.animMax = 72;
					this.animAdd = 0;
					this.frameOffset = 0;
					if( hitDir > 0)this.velX = 6;
					else this.velX = -6;
					Game.effects.add(new Creature(x, y,(byte) 3, 0));
					Game.effects.add(new Creature(x, y + this.h, (byte)4, 0));
				}
			}
			break;
		}
		return true;
	}

	// Returns false only when the box lies inside the given bounds and the type is neither 7 nor 3
	public final boolean blocksRect(int left, int top, int right, int bottom) {
		
		if(x <= left-w && y <= top-h && x >= right && y >= bottom)
		{
			if(type == 7 || type == 3)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs one frame: tests players 0 to 2 for touch (hit) and a wider proximity (near), steps the
	 * animation, runs the type's behaviour, then adds velX and velY to the position. players[3] is
	 * only written, by type 18.
	 */
	public final void update()
	{
		// Map cell of the box's centre, with the row taken after this frame's vertical move.
		int mapX = x + 8 >> 4;
		int mapY = y + velY + 8 >> 4;
		boolean hit0 = false;
		boolean hit1 = false;
		boolean hit2 = false;
		boolean near0 = false;
		boolean near1 = false;
		boolean near2 = false;
		
		// After the loop these hold player 0's position, which the walker and both cannon types
		// use.
		int player_y = Game.activePlayer.posY;
		int player_x = Game.activePlayer.posX;
		
		for(int idx = 3; --idx >= 0;)
		{
			player_x = Game.players[idx].posX;
			player_y = Game.players[idx].posY;
			
			// A resting hazard tests players against its extended shape with a 16-pixel player
			// box, regardless of player invulnerability, then shrinks back; continue skips the
			// near test for it.
			if(type == 6 && step == 0)
			{
				// Test against the extended shape, then restore it
				switch(rand)
				{
				case 0:
					y -= 15; 
					h += 15; 
					x += 4; 
					w -= 8; 
					break;
				// Case 1 falls through, so a rightward hazard both moves left 15 and widens by 15,
				// as in its extended form.
				case 1:
					x -= 15; 
				case 2:
					w += 15; 
					break;
					
					}
				if(player_y+16 >= y && player_y <= y+hitHeight && player_x+16 >= x && player_x <= x+w)
				{
					if(idx == 0)hit0 = true;
					else if(idx == 1)hit1 = true;
					else if(idx == 2)hit2 = true;
				}
				switch(rand)
				{
				case 0:
					y += 15; 
					h -= 15; 
					x -= 4; 
					w += 8; 
					break;
				case 1:
					x += 15; 
				case 2:
					w -= 15; 
					break;
				}
				continue;
			}
			else if(!Game.players[idx].invulnerable)
			{
				// Other types count a touch with a 24-pixel player box, only while the player
				// isn't invulnerable.
				if(player_y+24 >= y && player_y <= y+hitHeight && player_x+24 >= x && player_x <= x+w)
				{
					if(idx == 0)hit0 = true;
					else if(idx == 1)hit1 = true;
					else if(idx == 2)hit2 = true;
				}
			}
			
			// near widens that player box by 24 pixels on every side and ignores player
			// invulnerability.
			if(player_y+48 >= y && player_y-24 <= y + hitHeight && player_x+48 >= x && player_x-24 <= x+w)
			{
				if(idx == 0)near0 = true;
				else if(idx == 1)near1 = true;
				else if(idx == 2)near2 = true;
			}
		}
		
		if(animTimer > 0)animTimer--;
		else
		{
			// Ping-pong animation: anim moves by animAdd and reverses at each limit. With limits 0
			// and 40 and a step of 20: 0, 20, 40, 20, 0, 20. With animAdd 0 anim only changes when
			// clamped back inside a limit.
			animTimer = this.animDelay;
			this.anim += this.animAdd;
			if(anim >= animMax)
			{
				animAdd = -animAdd;
				anim = animMax;
			}
			else if(anim <= animMin)
			{
				animAdd = -animAdd;
				anim = animMin;
			}
		}
		
		
		switch(type)
		{
		case 18:
			// timer loops from 64 down to 0, and an effect spawns whenever it is a multiple of 8.
			if(timer > 0){timer--;}
			else timer = 64;
			if(timer%8 == 0)
			{
				Game.effects.add(new Creature(x, y, (byte)11, 0));
			}
			
			switch(step)
			{
			case 0:
				// A player touching it while not rising is frozen and becomes the rider; counter
				// keeps the index of the last of 0 to 2 that qualifies.
				if(hit0 && Game.players[0].velY >= 0)
				{
					Game.players[0].frozen = true;
					step = 1;
					counter = 0;
				}
				if(hit1 && Game.players[1].velY >= 0)
				{
					Game.players[1].frozen = true;
					step = 1;
					counter = 1;
				}
				if(hit2 && Game.players[2].velY >= 0)
				{
					Game.players[2].frozen = true;
					step = 1;
					counter = 2;
					this.velY = 2;
				}
				
				// Keeps players[3] at the block while it is unridden.
				Game.players[3].posX = x;
				Game.players[3].posY = y;
				break;
			case 1:
				// The rider's direction inputs move the block 2 pixels per frame; the move is
				// cancelled unless the next cell, measured from the block's lower half, is tile 15
				// or 16.
				if(Game.players[counter].leftPressed)this.velX = -2;
				
				if(Game.players[counter].rightPressed)this.velX = 2;
				
				if(Game.players[counter].jumpPressed)this.velY = -2;
				
				if(Game.players[counter].downPressed)this.velY = 2;
				
				if(this.velX < 0)this.frameOffset = 0;
				else if(this.velX > 0)this.frameOffset = 24;
				
				int nextX = x + velX + 8 >> 4;
				int nextY = y + velY + 16 >> 4;
				
				if(Game.tileMap[nextX + nextY*32] == 15 || Game.tileMap[nextX + nextY*32] == 16)
				{
					
				}
				else
				{
					velX = 0;
					velY = 0;
				}
				
				x += velX;
				y += velY;
				
				// Fire ejects the rider at -12 upward and ±6 sideways toward the facing given by
				// frameOffset; step 2 then blocks re-boarding for 10 frames.
				if(Game.players[counter].firePressed)
				{
					Game.players[counter].velY = -12;
					if(frameOffset == 24)Game.players[counter].velX = 6;
					else Game.players[counter].velX = -6;
					Game.players[counter].posY = y - 24;
					Game.players[counter].frozen = false;
					Game.players[counter].spriteOffset = 0;
					step = 2;
				}
				
				// The rider's inputs are cleared every frame after use, and the rider is kept at
				// the block's position.
				Game.players[counter].jumpPressed = false;
				Game.players[counter].leftPressed = false;
				Game.players[counter].rightPressed = false;
				Game.players[counter].downPressed = false;
				Game.players[counter].firePressed = false;
				
				Game.players[counter].posX = x;
				Game.players[counter].posY = y;
				
				if(step == 2)counter = 10;
				
				// The move is already applied above, so both velocities are cleared to keep the
				// final x += velX from moving the block again.
				velX = 0;
				velY = 0;
				break;
			case 2:
				if(counter > 0)counter--;
				else{step = 0;}
				break;
			}
			break;
		case 17: //Token pickup
			// Each touching player gets the token numbered by step; several can collect in the
			// same frame before finished takes effect.
			if(hit0)
			{
				switch(step)
				{
				case 0:Game.players[0].hasToken0 = true; break;
				case 1:Game.players[0].hasToken1 = true; break;
				case 2:Game.players[0].hasToken2 = true; break;
				}
				Game.effects.add(new Creature(Game.players[0].posX, Game.players[0].posY, (byte)7, step));
				finished = true;
			}
			if(hit1)
			{
				switch(step)
				{
				case 0:Game.players[1].hasToken0 = true; break;
				case 1:Game.players[1].hasToken1 = true; break;
				case 2:Game.players[1].hasToken2 = true; break;
				}
				Game.effects.add(new Creature(Game.players[1].posX, Game.players[1].posY, (byte)7, step));
				finished = true;
			}
			if(hit2)
			{
				switch(step)
				{
				case 0:Game.players[2].hasToken0 = true; break;
				case 1:Game.players[2].hasToken1 = true; break;
				case 2:Game.players[2].hasToken2 = true; break;
				}
				Game.effects.add(new Creature(Game.players[2].posX, Game.players[2].posY, (byte)7, step));
				finished = true;
			}
			break;
		case 16:
			if(step == 0){
			if(counter > 0){counter--;}else{
				counter = 64; 
				Game.projectiles.add(new Sprite(1, (byte)4, real_x, real_y, rand, status_add));
			}
			}
			break;
		case 14: //Token gate
			
			// Kind 0 opens when any player is near while step is below 3; kinds 1 to 3 open once
			// when a nearby player holds the matching token, which is then cleared from all three
			// players.
			if(rand == 0 && step < 3)
			{
				if(near0 || near1 || near2) 
				{
					step = 1;
				}
			}
			else if(rand == 1 && step == 0)
			{
				if((near0 && Game.players[0].hasToken0) || (near1 && Game.players[1].hasToken0) || (near2 && Game.players[2].hasToken0))
				{
					step = 1;
					Game.effects.add(new Creature(Game.activePlayer.posX, Game.activePlayer.posY, (byte)7, 0));
					Game.effects.add(new Creature(x, y, (byte)8, 0));
					Game.players[0].hasToken0 = false;
					Game.players[1].hasToken0 = false;
					Game.players[2].hasToken0 = false;
				}
			}
			else if(rand == 2 && step == 0)
			{
				if((near0 && Game.players[0].hasToken1) || (near1 && Game.players[1].hasToken1) || (near2 && Game.players[2].hasToken1))
				{
					step = 1;
					Game.effects.add(new Creature(Game.activePlayer.posX, Game.activePlayer.posY, (byte)7, 1));
					Game.effects.add(new Creature(x, y, (byte)8, 0));
					Game.players[0].hasToken1 = false;
					Game.players[1].hasToken1 = false;
					Game.players[2].hasToken1 = false;
				}
			}
			else if(rand == 3 && step == 0)
			{
				if((near0 && Game.players[0].hasToken2) || (near1 && Game.players[1].hasToken2) || (near2 && Game.players[2].hasToken2))
				{
					step = 1;
					Game.effects.add(new Creature(Game.activePlayer.posX, Game.activePlayer.posY, (byte)7, 2));
					Game.effects.add(new Creature(x, y, (byte)8, 0));
					Game.players[0].hasToken2 = false;
					Game.players[1].hasToken2 = false;
					Game.players[2].hasToken2 = false;
				}
			}
			
			switch(step)
			{
			// Opening shrinks the gate 2 pixels a frame and moves frameOffset by the same amount;
			// from h 16 that takes 7 frames to reach 2. Kind 0 then closes again in step 2, the
			// others stay open in step 3.
			case 1:
				if(h > 2)
				{
					h -= 2;
					frameOffset += 2;
				}
				else
				{
					h = 2; 
					if(rand == 0)
						step = 2;
					else
						step = 3;
				}
				// While opening, the gate's tile is 0 and the tile below is 255; closing sets both
				// to 0.
				Game.tileMap[real_x + real_y*32] = 0;
				Game.tileMap[real_x + (real_y + 1)*32] = 255;
				break;
			case 2:
				if(h < 16)
				{
					h += 2;
					frameOffset -= 2;
				}
				else
				{
					h = 16; 
					step = 0;
				}
				Game.tileMap[real_x + real_y*32] = 0;
				Game.tileMap[real_x + (real_y + 1)*32] = 0;
				break;
			}
			break;
		case 10:
			// Only player 0 is hurt, and only while the shot is active in step 1.
			if(hit0 && step == 1)Game.players[0].die();
			// counter times each phase; while it runs, an active horizontal shot cycles
			// frameOffset through 0, 8, 16, 24 whenever animTimer is 1.
			if(counter > 0){
				counter--;
				if(step == 1 && this.dirX != 0 && animTimer == 1){
					this.frameOffset += 8;
					if(this.frameOffset > 24)this.frameOffset = 0;
				}
				break;
			}
			switch(step)
			{
			// Shapes the box from the shot's direction, 16x8 horizontal or 8x16 vertical, and
			// keeps it active 16 frames; case 1 then collapses the box to nothing for 30 frames
			// before the cycle repeats.
			case 0:
				if(this.dirX < 0)
				{
					this.frameOffset = 0;
					this.anim = 75;
					this.animMax = 75;
					this.animAdd = 0;
					this.w = 16;
					this.h = 8;
				}
				else if(this.dirX > 0)
				{
					this.frameOffset = 0;
					this.anim = 91;
					this.animMax = 91;
					this.animAdd = 0;
					this.w = 16;
					this.h = 8;
				}
				else if(this.dirY < 0)
				{
					this.frameOffset = 32;
					this.anim = 0;
					this.animMax = 24;
					this.animAdd = 16;
					this.w = 8;
					this.h = 16;
				}
				else
				{
					this.frameOffset = 32;
					this.anim = 32;
					this.animMax = 56;
					this.animAdd = 16;
					this.w = 8;
					this.h = 16;
				}
				step = 1;
				counter = 16;
				animMin = anim;
				animTimer = 3;
				break;
			case 1:
				w = 0;
				h = 0;
				counter = 30;
				step = 0;
				break;
			}
			break;
		case 15: //Spike grower
			if(counter > 0){
				counter--;
			}else{
				// A new effect every 31 frames; the object ends only when all three players touch
				// it in the same frame.
				counter = 30;
				Game.effects.add(new Creature(x + 5, y + 24, (byte)1, 0));
			}
			if(hit0 && hit1 && hit2)finished = true;
			break;
		case 13: //Exit
			// Touching ends the exit unless a dialog is open.
			if(hit0 || hit1 || hit2)
			{
				if(Game.dialogOpen){
					break;
				}
				finished = true;
			}
			break;
		case 12: //Ladder
			if(hit0)useLadder(0);
			if(hit1)useLadder(1);
			if(hit2)useLadder(2);
			break;
		case 19: //Floater
			if(hit0)Game.players[0].die();
			if(hit1)Game.players[1].die();
			if(hit2)Game.players[2].die();
			// Tile cell of the floater's middle; vertical speed flips when the tile above while
			// rising, or below while falling, is at most 13.
			real_x = x >> 4;
			real_y = y + 12 >> 4;
			if(velY < 0)
			{
				if(Game.tileMap[real_x + (real_y-1)*32] <= 13)velY = -velY;
			}
			else if(velY > 0)
			{
				if(Game.tileMap[real_x + (real_y+1)*32] <= 13)velY = -velY;
			}
			break;
		case 2: // pokey/dropper
			switch(step)
			{
			case 0:
				
				if(hit0)
				{
					Game.players[0].die();
				}
				if(hit1)Game.players[1].die();
				if(hit2)
				{
					// Player 2 dies unless its form is 0 and it faces against the walker's motion;
					// then the walker turns and is placed just outside that player's 24-pixel box.
					if(Game.players[2].form != 0 || (velX > 0 && Game.players[2].facing > 0) || (velX < 0 && Game.players[2].facing < 0))
						Game.players[2].die();
					else
					{
						velX = -velX;
						if(velX > 0)x = Game.players[2].posX + 24 + Game.players[2].velX;
						else x = Game.players[2].posX - w + Game.players[2].velX;
					}
					
				}
				
				// Turns at the map edge, at a tile of at most 13 ahead, when the tile ahead and
				// one row down is above 22, or at tile 45 ahead moving left and 42 moving right.
				if(velX < 0)
				{
					if(mapX < 1)
					{
						velX = -velX;
					}
					else
					{
						int tile = Game.tileMap[mapX - 1 + mapY*32];
						if(tile <= 13)
						{
							velX = -velX;
						}else if(Game.tileMap[mapX - 1 + (mapY + 1)*32] > 22){
							velX = -velX;
						}
						else if(tile == 45){
							velX = -velX;
						}
					}
				}
				else if(velX > 0)
				{
					if(mapX > 30)
					{
						velX = -velX;
					}
					else
					{
						int tile = Game.tileMap[mapX + 1 + mapY*32];
						if(tile <= 13)
						{
							velX = -velX;
						}else if(Game.tileMap[mapX + 1 + (mapY + 1)*32] > 22){
							velX = -velX;
						}
						else if(tile == 42){
							velX = -velX;
						}
					}
				}
				
				// frameOffset selects the facing row: 0 moving right, h moving left.
				if(velX > 0)frameOffset = 0;
				else frameOffset = this.h;
				
				if(counter > 0)counter--;
				else{
					// Once counter runs out, the dropper (rand 1) fires if any player is near and
					// player 0 is ahead of it; it stops and turns invulnerable for 16 frames in
					// step 2, then resumes with a 48-frame wait before it can fire again.
					if(this.rand == 1)
					{
						if((near0 || near1 || near2) && ((velX < 0 && player_x < x) || (velX > 0 && player_x > x)))
						{
							step = 2;
						Game.projectiles.add(new Sprite(1, (byte)4, x, y + 4, velX, 0));
						counter = 16;
						invulnerable = true;
						velX = 0;
						}
					}
				}
				break;
			case 1:
				// onInteract() sets step 1 when hit points run out, so the walker ends on the next
				// update.
				finished = true;
				break;
			case 2:
				this.anim = 24;
				if(counter > 0)counter--;
				else
				{
					step = 0;
					counter = 48;
					invulnerable = false;
					// Resumes walking at 1 pixel per frame toward the side frameOffset shows.
					if(frameOffset == 0)velX = 1;
					else velX = -1;
				}
				break;
			}
			break;
		case 3: //Bomb
			if(step == 1)
			{
				if(hit0)Game.players[0].die();
				if(hit1)Game.players[1].die();
				if(hit2)Game.players[2].die();
				// Ends once x leaves -24 to 512, 512 being the 32-tile width in pixels.
				if(this.x >= -24 && x <= 512){
					
				}else{
					finished = true;
				}
			}
			break;
		case 1: //Health pickup
			if(hit0 || hit1 || hit2)
			{
				this.finished = true;
				// Each touching player's life is set to 3.
				if(hit0)Game.players[0].life = 3;
				if(hit1)Game.players[1].life = 3;
				if(hit2)Game.players[2].life = 3;
			}
			break;
		case 4: //Cannon
			// No counter limits this cannon, so it adds a projectile every frame while step is 1
			// or player 0 is within the window around it.
			if(step == 1 || (player_x+32 >= x && player_x-8 <= x + w && player_y+56 >= y && player_y-32 <= y + this.h))
			{
				Game.projectiles.add(new Sprite(1, (byte)3, x + 4, y, 0, 16));
			}
			break;
		case 5: //Cannon
			// 40 frames between shots; fires when step is 1 or player 0 is in the wide horizontal
			// window, from x+16 facing right or x-8 facing left.
			if(counter > 0){counter--;break;}
			if(step == 1 || (player_y+40 >= y && player_y-16 <= y + this.h && player_x+88 >= x && player_x-64 <= x+w))
			{
				if(this.dirX > 0)
				{
					Game.projectiles.add(new Sprite(1, (byte)4, x + 16, y + 4, dirX, 0));
				}
				else 
				{
					Game.projectiles.add(new Sprite(1, (byte)4, x - 8, y + 4, dirX, 0));
				}
				counter = 40;
			}
			break;
		case 6: //Extending hazard
			if(hit0)Game.players[0].die();
			if(hit1)Game.players[1].die();
			if(hit2)Game.players[2].die();
			switch(step)
			{
			// Touching players die whatever the step. In step 0 a touch by player 0 on the test
			// shape snaps it out 15 pixels, step 1 holds it 32 frames, and step 2 pulls it back 1
			// pixel per frame to the rest position from the constructor.
			case 0:
				if(hit0)
				{
					switch(rand)
					{
					case 0:y -= 15;h += 15;break;
					case 1:x -= 15;w += 15;break;
					case 2:w += 15;anim -= 15;animMax = animMin = anim;break;
					}
					step = 1;
					counter = 32;
				}
				break;
			case 1:
				if(counter > 0){counter--;break;}
				step = 2;
				break;
			case 2:
				switch(rand)
				{
				case 0:
					if(y < real_y){y++;h--;}
					else step = 0;
					break;
				case 1:
					if(x < real_x){x++;w--;}
					else step = 0;
					break;
				case 2:
					if(w > 1){anim++;animMax = animMin = anim;w--;}
					else step = 0;
					break;
				}
				break;
			}
			break;
		case 7: //Lift
			// A player above the top (posY < y - 12) that isn't rising is placed 20 pixels above
			// the lift, offset by this frame's motion, and marked grounded and on the lift.
			if(hit0 && Game.players[0].velY >= 0 && Game.players[0].posY < y - 12)
			{
				Game.players[0].posY = y - 20 + velY;
				Game.players[0].posX += velX;
				Game.players[0].velY = 0;
				Game.players[0].onGround = true;
				Game.players[0].onLift = true;
				if(Game.players[0].velX == 0)Game.players[0].animFrame = 0;
			}
			if(hit1 && Game.players[1].velY >= 0 && Game.players[1].posY < y - 12)
			{
				Game.players[1].posY = y - 20 + velY;
				Game.players[1].posX += velX;
				Game.players[1].velY = 0;
				Game.players[1].onGround = true;
				Game.players[1].onLift = true;
				if(Game.players[1].velX == 0)Game.players[1].animFrame = 0;
			}
			if(hit2 && Game.players[2].velY >= 0 && Game.players[2].posY < y - 12)
			{
				Game.players[2].posY = y - 20 + velY;
				Game.players[2].posX += velX;
				Game.players[2].velY = 0;
				Game.players[2].onGround = true;
				Game.players[2].onLift = true;
				if(Game.players[2].velX == 0)Game.players[2].animFrame = 0;
			}
			switch(step)
			{
			case 0:
				velY = 0;
				velX = 0;
				// Jump sends the lift up and down sends it down; a down press in the same frame
				// wins because it is checked second.
				if(hit0 && Game.players[0].onLift && Game.players[0].jumpPressed)step = 1;
				else if(hit1 && Game.players[1].onLift && Game.players[1].jumpPressed)step = 1;
				else if(hit2 && Game.players[2].onLift && Game.players[2].jumpPressed)step = 1;
				if(hit0 && Game.players[0].onLift && Game.players[0].downPressed)step = 2;
				else if(hit1 && Game.players[1].onLift && Game.players[1].downPressed)step = 2;
				else if(hit2 && Game.players[2].onLift && Game.players[2].downPressed)step = 2;
				// Return to the home height when nobody is on it
				if(!hit0 && !hit1 && !hit2 && y != rand)
				{
					// counter delays the return; rand is the home height from the constructor.
					if(counter > 0)counter--;
					else if(rand < y)step = 1;
					else if(rand > y)step = 2;
				}
				break;
			case 1:
				// Rises 2 pixels per frame until the top limit real_y, then snaps to it and rests
				// 24 frames; a down press reverses it.
				if(y <= real_y)
				{
					step = 0;
					counter = 24;
					velY = 0;
					y = real_y;
				}
				else velY = -2;
				if(hit0 && Game.players[0].onLift && Game.players[0].downPressed)step = 2;
				else if(hit1 && Game.players[1].onLift && Game.players[1].downPressed)step = 2;
				else if(hit2 && Game.players[2].onLift && Game.players[2].downPressed)step = 2;
				break;
			case 2:
				// Descends toward status_add in the same way, with a jump press reversing it.
				if(y >= status_add)
				{
					velY = 0;
					step = 0;
					counter = 24;
					y = status_add;
				}
				else velY = 2;
				if(hit0 && Game.players[0].onLift && Game.players[0].jumpPressed)step = 1;
				else if(hit1 && Game.players[1].onLift && Game.players[1].jumpPressed)step = 1;
				else if(hit2 && Game.players[2].onLift && Game.players[2].jumpPressed)step = 1;
				break;
			// A horizontal lift waits 24 frames, moves left until its column on row real_y no
			// longer holds tile 24, waits, then moves right the same way, and repeats.
			case 4:
				velX = 0;
				if(counter > 0)counter--;
				else step = 5;
				break;
			case 5:
				if(Game.tileMap[(x >> 4) + real_y*32] != 24)
				{
					step = 6;
					counter = 24;
					velX = 2;
				}
				else velX = -2;
				break;
			case 6:
				velX = 0;
				if(counter > 0)counter--;
				else step = 7;
				break;
			case 7:
				if(Game.tileMap[(x >> 4) + real_y*32] != 24)
				{
					velX = -2;
					step = 4;
					counter = 24;
				}
				else velX = 2;
				break;
			}
			break;
		case 8:
			// This case only counts down counter.
			if(counter > 0){counter--;break;}
			if((hit0 && Game.players[0].firePressed) || (hit1 && Game.players[1].firePressed) || !hit2 || !Game.players[2].firePressed){}
			break;
		case 9: //Exclamation
			if(hit0 || hit1 || hit2)
			{
				// Touching fires the exclamation's projectile through onInteract() and ends it.
				onInteract(0, 0);
				finished = true;
			}
			break;
		}
		// Applies this frame's velocity; type 18 clears it after moving itself.
		x += velX;
		y += velY;
		
	}
	
	// Lets a player climb the ladder with up or down, or stand on its top
	private void useLadder(int i)
	{
		// Up or down sets climbing and wasClimbing and a 14-frame cooldown; while climbing, the
		// player's own update moves it up or down the ladder.
		if(Game.players[i].jumpPressed || Game.players[i].downPressed)
		{
			Game.players[i].onGround = true;
			Game.players[i].climbing = true;
			Game.players[i].wasClimbing = true;
			Game.players[i].cooldown = 14;
			return;
		}
		
		if(Game.players[i].wasClimbing)
		{
			Game.players[i].climbing = true;
			return;
		}
		
		if(Game.players[i].posY < y - 12)
		{
			if(Game.players[i].velY >= 0)
			{
				// Standing on the ladder's top: a player above y - 12 that isn't rising is placed
				// 24 above it and carried by its motion.
				Game.players[i].posY = y - 24 + velY;
				Game.players[i].posX += velX;
				Game.players[i].velY = 0;
				Game.players[i].onGround = true;
			}
		}
	}
	
	
}
