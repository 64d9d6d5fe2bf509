/*
 * Moves a lane object across the screen and keeps the shared Game item, bonus and coin markers
 * attached to it. The constructor and reset look up this object's slot in GameConfig's grids and
 * register it with Game as item holder, bonus carrier or one of three coin carriers. Each advance
 * commits the state queued by setState, animates, moves by elapsed time, re-places the attached
 * marker and wraps at the screen edges. For types 5 and 6 it then also schedules the next state.
 * State 0 loops, state 1 plays once and holds its last frame, and state 2 plays once and returns
 * to 0.
 */
import javax.microedition.lcdui.Graphics;

public class Vehicle
{

	/**
	 * posX is originX plus the distance covered since elapsed was last zeroed; stepX is posX's
	 * change on the last moving tick and lastX the previous tick's posX.
	 */
	public int posX, posY, originX, originY, stepX, lastX;

	public Scroller[] sprites;

	/**
	 * Glider stores per-state durations here; this class fills a local array of the same name
	 * instead.
	 */
	public int[] spriteIds;

	public int state, nextState;

	public int[] stateTimers;

	public int width, height;

	public Anchor currentFrame;

	public int direction;

	public int speed;

	public int lane;

	/**
	 * active marks the vehicle now carrying the item, atEnd that one-shot state 1 has finished,
	 * and braking lets the countdown to state 1 in updateTimers advance.
	 */
	public boolean stopped, braking, atEnd, active;

	/**
	 * linked marks the bonus carrier and done a coin carrier.
	 */
	public boolean linked, done, restarted;

	public int type;

	/**
	 * Types 5 and 6 wait timeLimit ms of braking before state 1 and timeLimitAlt ms after it ends
	 * before leaving it.
	 */
	public int timeLimit, timeLimitAlt;

	public boolean paused;

	public int elapsed;

	/**
	 * level is this vehicle's column in GameConfig's grids on row Game.level and is compared with
	 * Game.itemHolder; animId is 11, 12 or 13 for a coin carrier and -1 otherwise.
	 */
	public int level, animId;

	public int boundLeft, boundTop, boundRight, boundBottom;

	/**
	 * Runs for Glider, whose constructor has no explicit super call and sets every field itself.
	 */
	public Vehicle()
	{
	}

	public Vehicle(int type, int x, int y, int dir, int lane, int level)
	{
		this.level = level;
		stopped = false;
		linked = false;
		done = false;
		active = false;
		originX = x;
		originY = y;
		lastX = originX;
		stateTimers = new int[3];
		this.lane = lane;
		animId = -1;
		state = 0;
		nextState = state;
		if (dir < 0)
		{
			direction = -1;
		}
		else
		{
			direction = 1;
		}
		int[] spriteIds = spriteIdsFor(type, direction);
		sprites = new Scroller[3];
		sprites[0] = Resources.getSprite(spriteIds[0]);
		sprites[1] = Resources.getSprite(spriteIds[1]);
		sprites[2] = Resources.getSprite(spriteIds[2]);
		if (type == 6 || type == 5)
		{
			timeLimit = 500;
			timeLimitAlt = 400;
		}
		sprites[0].setFrame(0);
		currentFrame = sprites[0].getAnchor(0);
		updateBounds();
		posX = x;
		posY = y;
		elapsed = 0;
		this.type = type;
		done = false;
		// Types 1, 3, 5 and 7 never travel; other types use abs(dir) as the ms to cross the
		// screen, so a dir of 0 also gives a vehicle that stays put.
		if (type == 1 || type == 3 || type == 5 || type == 7)
		{
			speed = 0;
		}
		else
		{
			speed = Math.abs(dir);
		}
		width = sprites[0].getWidth();
		height = sprites[0].getHeight();
		braking = false;
		spriteIds = null;
		System.gc();
		active = false;
		paused = false;
		// Register this vehicle with the level's special-object slots
		if (GameData.mode == 0)
		{
			// Grid code 14 makes this the item holder, 7 the bonus carrier, and 11, 12 and 13 coin
			// carriers for slots 0, 1 and 2. Mode 0 reads typeGrid and any other mode reads
			// altTypeGrid, and a code matching none of these registers nothing.
			if (GameConfig.typeGrid[Game.level][level] == 14)
			{
				Game.itemHolder = level;
				active = true;
				Game.placeItem(posX, posY, width);
				Game.itemShown = true;
			}
			else if (GameConfig.typeGrid[Game.level][level] == 7)
			{
				Game.bonusActive = true;
				linked = true;
				Game.placeBonus(posX, posY, width, height);
			}
			else if (GameConfig.typeGrid[Game.level][level] == 11)
			{
				done = true;
				Game.coinsActive = true;
				Game.placeCoin(0, posX, posY, width, height);
				animId = 11;
				Game.setCoinRow(0, lane);
				Game.coinCount++;
			}
			else if (GameConfig.typeGrid[Game.level][level] == 12)
			{
				done = true;
				Game.coinsActive = true;
				Game.placeCoin(1, posX, posY, width, height);
				animId = 12;
				Game.setCoinRow(1, lane);
				Game.coinCount++;
			}
			else if (GameConfig.typeGrid[Game.level][level] == 13)
			{
				done = true;
				Game.coinsActive = true;
				Game.placeCoin(2, posX, posY, width, height);
				animId = 13;
				Game.setCoinRow(2, lane);
				Game.coinCount++;
			}
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 14)
		{
			Game.itemHolder = level;
			active = true;
			Game.placeItem(posX, posY, width);
			Game.itemShown = true;
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 7)
		{
			Game.bonusActive = true;
			linked = true;
			Game.placeBonus(posX, posY, width, height);
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 11)
		{
			done = true;
			Game.coinsActive = true;
			Game.placeCoin(0, posX, posY, width, height);
			animId = 11;
			Game.setCoinRow(0, lane);
			Game.coinCount++;
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 12)
		{
			done = true;
			Game.coinsActive = true;
			Game.placeCoin(1, posX, posY, width, height);
			animId = 12;
			Game.setCoinRow(1, lane);
			Game.coinCount++;
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 13)
		{
			done = true;
			Game.coinsActive = true;
			Game.placeCoin(2, posX, posY, width, height);
			animId = 13;
			Game.setCoinRow(2, lane);
			Game.coinCount++;
		}
	}

	public void updateBounds()
	{
		boundLeft = currentFrame.getLeft();
		boundTop = currentFrame.getTop();
		boundRight = currentFrame.getRight();
		boundBottom = currentFrame.getBottom();
	}

	/**
	 * Keeps the sprites, width and height from construction, rewinds sprite 0 and reruns the same
	 * grid registration, so a coin carrier adds to Game.coinCount on each reset as well as at
	 * construction.
	 */
	public void reset(int x, int y, int dir)
	{
		restarted = false;
		active = false;
		paused = false;
		stopped = false;
		linked = false;
		done = false;
		braking = false;
		atEnd = false;
		originX = x;
		originY = y;
		lastX = originX;
		stateTimers = new int[3];
		animId = -1;
		state = 0;
		nextState = state;
		if (dir < 0)
		{
			direction = -1;
		}
		else
		{
			direction = 1;
		}
		sprites[0].setFrame(0);
		updateBounds();
		posX = x;
		posY = y;
		elapsed = 0;
		done = false;
		if (type == 1 || type == 3 || type == 5 || type == 7)
		{
			speed = 0;
		}
		else
		{
			speed = Math.abs(dir);
		}
		braking = false;
		System.gc();
		active = false;
		paused = false;
		if (GameData.mode == 0)
		{
			if (GameConfig.typeGrid[Game.level][level] == 14)
			{
				Game.itemHolder = level;
				active = true;
				Game.placeItem(posX, posY, width);
				Game.itemShown = true;
			}
			else if (GameConfig.typeGrid[Game.level][level] == 7)
			{
				Game.bonusActive = true;
				linked = true;
				Game.placeBonus(posX, posY, width, height);
			}
			else if (GameConfig.typeGrid[Game.level][level] == 11)
			{
				done = true;
				Game.coinsActive = true;
				Game.placeCoin(0, posX, posY, width, height);
				animId = 11;
				Game.setCoinRow(0, lane);
				Game.coinCount++;
			}
			else if (GameConfig.typeGrid[Game.level][level] == 12)
			{
				done = true;
				Game.coinsActive = true;
				Game.placeCoin(1, posX, posY, width, height);
				animId = 12;
				Game.setCoinRow(1, lane);
				Game.coinCount++;
			}
			else if (GameConfig.typeGrid[Game.level][level] == 13)
			{
				done = true;
				Game.coinsActive = true;
				Game.placeCoin(2, posX, posY, width, height);
				animId = 13;
				Game.setCoinRow(2, lane);
				Game.coinCount++;
			}
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 14)
		{
			Game.itemHolder = level;
			active = true;
			Game.placeItem(posX, posY, width);
			Game.itemShown = true;
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 7)
		{
			Game.bonusActive = true;
			linked = true;
			Game.placeBonus(posX, posY, width, height);
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 11)
		{
			done = true;
			Game.coinsActive = true;
			Game.placeCoin(0, posX, posY, width, height);
			animId = 11;
			Game.setCoinRow(0, lane);
			Game.coinCount++;
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 12)
		{
			done = true;
			Game.coinsActive = true;
			Game.placeCoin(1, posX, posY, width, height);
			animId = 12;
			Game.setCoinRow(1, lane);
			Game.coinCount++;
		}
		else if (GameConfig.altTypeGrid[Game.level][level] == 13)
		{
			done = true;
			Game.coinsActive = true;
			Game.placeCoin(2, posX, posY, width, height);
			animId = 13;
			Game.setCoinRow(2, lane);
			Game.coinCount++;
		}
	}

	public int[] spriteIdsFor(int type, int direction)
	{
		int[] spriteIds = new int[3];
		// Only types 5 and 6 get sprites for state 1, and only type 5 for state 2; other slots
		// stay 0 and are still passed to Resources.getSprite.
		switch (type)
		{
			case 1: // '\001'
				spriteIds[0] = 131155;
				break;
			case 2: // '\002'
			case 7: // '\007'
				spriteIds[0] = 131113;
				break;
			case 3: // '\003'
			case 4: // '\004'
				spriteIds[0] = 131109;
				break;
			case 5: // '\005'
				spriteIds[0] = 131147;
				spriteIds[1] = 131157;
				spriteIds[2] = 131156;
				break;
			case 6: // '\006'
				spriteIds[0] = 131114;
				spriteIds[1] = 131108;
				break;
			default:
				spriteIds[0] = 131113;
				break;
		}
		return spriteIds;
	}

	/**
	 * Position is updated before syncEffects so markers land on this tick's position, and
	 * updateTimers runs last, so any state it queues starts on the next call.
	 */
	public void advance(int dt)
	{
		if (state != nextState)
		{
			state = nextState;
		}
		switch (state)
		{
			case 0: // '\0'
				stateTimers[0] += dt;
				// State 0 sets the animation from its total time rather than stepping by dt.
				sprites[0].setTime(stateTimers[0]);
				break;
			case 1: // '\001'
				stateTimers[1] += dt;
				// Once its duration has passed, state 1 holds the last frame and sets atEnd, which
				// lets updateTimers start counting toward state 2.
				if (stateTimers[1] < sprites[1].getDuration())
				{
					sprites[1].update(dt);
				}
				else
				{
					sprites[1].setFrame(sprites[1].getFrameCount() - 1);
					atEnd = true;
				}
				break;
			case 2: // '\002'
				stateTimers[2] += dt;
				if (stateTimers[2] < sprites[2].getDuration())
				{
					sprites[2].update(dt);
				}
				else
				{
					stateTimers[2] = 0;
					atEnd = false;
					braking = false;
					setState(0);
				}
				break;
		}
		updatePosition(dt);
		syncEffects();
		wrapAround();
		updateTimers(dt);
	}

	/**
	 * Coin carriers re-place their coin slot and the bonus carrier re-places the bonus. Any other
	 * vehicle drops the item once Game.itemTaken is set; otherwise types 2, 4 and 6 carry it along
	 * while active.
	 */
	public void syncEffects()
	{
		if (done)
		{
			if (animId == 11)
			{
				Game.placeCoin(0, posX, posY, width, height);
			}
			else if (animId == 12)
			{
				Game.placeCoin(1, posX, posY, width, height);
			}
			else if (animId == 13)
			{
				Game.placeCoin(2, posX, posY, width, height);
			}
		}
		else if (linked)
		{
			Game.placeBonus(posX, posY, width, height);
		}
		else
		{
			if (Game.itemTaken)
			{
				active = false;
				Game.itemShown = false;
			}
			if (active && (type == 4 || type == 6 || type == 2))
			{
				Game.placeItem(posX, posY, width);
			}
		}
	}

	/**
	 * For types 5 and 6, stateTimers[1] first counts braking time; at timeLimit (500) state 1 is
	 * queued and the slot is zeroed, then advance reuses it as state 1's play time. stateTimers[2]
	 * likewise counts from atEnd up to timeLimitAlt (400) and is zeroed before state 2 plays.
	 * Without a sprite for state 2, the cycle goes straight back to state 0 with the flags
	 * cleared.
	 */
	public void updateTimers(int dt)
	{
		switch (type)
		{
			case 5: // '\005'
			case 6: // '\006'
				if (!atEnd)
				{
					if (state != 1)
					{
						if (braking)
						{
							stateTimers[1] += dt;
						}
						if (stateTimers[1] >= timeLimit)
						{
							setState(1);
							stateTimers[1] = 0;
							sprites[1].setFrame(0);
						}
					}
				}
				else if (state != 2 && state != 0)
				{
					stateTimers[2] += dt;
					if (stateTimers[2] >= timeLimitAlt)
					{
						if (sprites[2] != null)
						{
							stateTimers[2] = 0;
							setState(2);
							sprites[2].setFrame(0);
						}
						else
						{
							stateTimers[2] = 0;
							braking = false;
							atEnd = false;
							setState(0);
						}
						stateTimers[1] = 0;
					}
				}
				break;
		}
	}

	/**
	 * A moving vehicle fully past an edge gets originX just outside the opposite edge and elapsed
	 * zeroed, so the next updatePosition restarts it there: with width 40 and screen 240, a
	 * left-mover at -40 restarts from 240. If the item is hidden and this vehicle holds it, the
	 * item is shown again, and stationary types 1, 3 and 5 also place it at once.
	 */
	public void wrapAround()
	{
		if (type == 1 || type == 3 || type == 5)
		{
			if (Game.itemHidden && level == Game.itemHolder)
			{
				active = true;
				Game.itemShown = true;
				Game.itemHidden = false;
				Game.placeItem(posX, posY, width);
			}
		}
		else if (direction == -1)
		{
			if (posX <= -width)
			{
				originX = Game.screenWidth;
				elapsed = 0;
				if (Game.itemHidden && level == Game.itemHolder)
				{
					active = true;
					Game.itemShown = true;
					Game.itemHidden = false;
				}
			}
		}
		else if (posX >= Game.screenWidth)
		{
			originX = -width;
			elapsed = 0;
			if (Game.itemHidden && level == Game.itemHolder)
			{
				active = true;
				Game.itemShown = true;
				Game.itemHidden = false;
			}
		}
	}

	public void updatePosition(int dt)
	{
		// Computed from total elapsed time rather than summed per tick, so rounding does not build
		// up: with screenWidth 240, speed 4000 and elapsed 1000, posX = originX plus or minus 60.
		// With speed 0, posX and stepX keep their values.
		elapsed += dt;
		// speed is the time needed to cross the whole screen width
		if (speed != 0)
		{
			if (direction == -1)
			{
				posX = originX - Game.screenWidth * elapsed / speed;
				stepX = posX - lastX;
			}
			else
			{
				posX = originX + Game.screenWidth * elapsed / speed;
				stepX = posX - lastX;
			}
		}
		lastX = posX;
	}

	public void draw(Graphics g, int offset)
	{
		// A state whose sprite slot is null draws nothing.
		if (sprites[state] != null)
		{
			sprites[state].draw(posX, offset + posY);
		}
	}

	public boolean isActive()
	{
		return state != -1;
	}

	/**
	 * Only queues the state; advance switches to it on its next call.
	 */
	public void setState(int state)
	{
		nextState = state;
	}

	/**
	 * Calls release on each loaded sprite and drops the sprites and timers, so draw and advance
	 * have nothing to work on afterwards.
	 */
	public void clear()
	{
		posX = 0;
		posY = 0;
		originX = 0;
		originY = 0;
		boundLeft = 0;
		boundTop = 0;
		boundRight = 0;
		boundBottom = 0;
		stepX = 0;
		lastX = 0;
		if (sprites != null)
		{
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] != null)
				{
					sprites[i].release();
				}
			}
		}
		sprites = null;
		spriteIds = null;
		state = 0;
		nextState = 0;
		stateTimers = null;
		width = 0;
		height = 0;
		currentFrame = null;
		direction = 0;
		speed = 0;
		lane = 0;
		stopped = false;
		type = 0;
		braking = false;
		atEnd = false;
		active = false;
		linked = false;
		done = false;
		timeLimit = 0;
		timeLimitAlt = 0;
		paused = false;
		elapsed = 0;
		animId = 0;
		level = 0;
	}
}
