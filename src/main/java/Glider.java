/*
 * Runs a lane object that alternates between flying and holding a pose, reusing Vehicle's fields
 * and its updatePosition and wrapAround. A flight state (0 or 2 heading left, 1 or 3 heading
 * right) lasts timeLimit ms. State 4 or 5 then plays once and holds its last frame until
 * timeLimitAlt ms pass. State 6 or 7 then plays once and returns to flight. setState queues a
 * state and rewinds its sprite, and advance commits it at the start of the next tick.
 */
import javax.microedition.lcdui.Graphics;

public class Glider extends Vehicle
{

	/**
	 * Shared by the flight and hold phases: it counts to timeLimit while flying, is zeroed, then
	 * counts to timeLimitAlt while holding, so each phase lasts about 4000 ms.
	 */
	private int flightTimer;

	/**
	 * No super call is written, so Vehicle's empty constructor runs and nothing is registered with
	 * the level's item or coin slots; dir gives heading and speed, the ms to cross the screen,
	 * with negative starting in state 0, zero in state 3 with speed 0, and positive in state 1.
	 */
	public Glider(int type, int x, int y, int dir, int lane)
	{
		originX = x;
		originY = y;
		lastX = originX;
		posX = x;
		posY = y;
		stopped = false;
		if (dir < 0)
		{
			direction = -1;
			if (dir == 0)
			{
				state = 2;
			}
			else
			{
				state = 0;
			}
		}
		else
		{
			direction = 1;
			if (dir == 0)
			{
				state = 3;
			}
			else
			{
				state = 1;
			}
		}
		this.type = type;
		timeLimit = 4000;
		timeLimitAlt = 4000;
		flightTimer = 0;
		nextState = state;
		speed = Math.abs(dir);
		this.lane = lane;
		elapsed = 0;
		sprites = new Scroller[8];
		spriteIds = new int[8];
		stateTimers = new int[8];
		sprites[0] = Resources.getSprite(131162);
		sprites[1] = Resources.getSprite(131160);
		sprites[2] = Resources.getSprite(131163);
		sprites[3] = Resources.getSprite(131164);
		sprites[4] = Resources.getSprite(131161);
		sprites[5] = Resources.getSprite(131167);
		sprites[6] = Resources.getSprite(131166);
		sprites[7] = Resources.getSprite(131165);
		// Here the array holds each animation's duration
		spriteIds[0] = sprites[0].getDuration();
		spriteIds[1] = sprites[1].getDuration();
		spriteIds[2] = sprites[2].getDuration();
		spriteIds[3] = sprites[3].getDuration();
		spriteIds[4] = sprites[4].getDuration();
		spriteIds[5] = sprites[5].getDuration();
		spriteIds[6] = sprites[6].getDuration();
		spriteIds[7] = sprites[7].getDuration();
		// Size and the first anchor come from sprite 2, and updateBounds copies that anchor's
		// edges into the bound fields.
		width = sprites[2].getWidth();
		height = sprites[2].getHeight();
		sprites[2].setFrame(0);
		currentFrame = sprites[2].getAnchor(0);
		updateBounds();
	}

	/**
	 * Reuses the loaded sprites, clears flags and timers and reruns the constructor's dir-to-state
	 * choice, but rewinds no sprite frame.
	 */
	public void reset(int x, int y, int dir)
	{
		flightTimer = 0;
		restarted = false;
		active = false;
		paused = false;
		stopped = false;
		linked = false;
		done = false;
		braking = false;
		atEnd = false;
		elapsed = 0;
		lastX = x;
		stateTimers = new int[8];
		posX = x;
		posY = y;
		originX = posX;
		originY = posY;
		elapsed = 0;
		if (dir < 0)
		{
			direction = -1;
			if (dir == 0)
			{
				state = 2;
			}
			else
			{
				state = 0;
			}
		}
		else
		{
			direction = 1;
			if (dir == 0)
			{
				state = 3;
			}
			else
			{
				state = 1;
			}
		}
		nextState = state;
		speed = Math.abs(dir);
	}

	/**
	 * Unlike Vehicle.advance this skips syncEffects and updateTimers, so a glider never carries
	 * markers along or follows the braking cycle.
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
				direction = -1;
				sprites[0].update(dt);
				flightTimer += dt;
				if (flightTimer >= timeLimit)
				{
					flightTimer = 0;
					setState(4);
				}
				break;
			case 1: // '\001'
				direction = 1;
				sprites[1].update(dt);
				flightTimer += dt;
				if (flightTimer >= timeLimit)
				{
					flightTimer = 0;
					setState(5);
				}
				break;
			case 2: // '\002'
				direction = -1;
				sprites[2].update(dt);
				flightTimer += dt;
				if (flightTimer >= timeLimit)
				{
					flightTimer = 0;
					setState(4);
				}
				break;
			case 3: // '\003'
				direction = 1;
				sprites[3].update(dt);
				flightTimer += dt;
				if (flightTimer >= timeLimit)
				{
					flightTimer = 0;
					setState(5);
				}
				break;
			case 4: // '\004'
				stateTimers[4] += dt;
				sprites[4].update(dt);
				if (stateTimers[4] >= spriteIds[4])
				{
					// Once stateTimers[4] reaches the animation's duration the sprite is pinned on
					// its last frame for the rest of the hold, and stopped is set until state 6
					// clears it.
					sprites[4].setFrame(sprites[4].getFrameCount() - 1);
					if (!stopped)
					{
						stopped = true;
					}
				}
				flightTimer += dt;
				if (flightTimer >= timeLimitAlt)
				{
					flightTimer = 0;
					stateTimers[4] = 0;
					setState(6);
				}
				break;
			case 5: // '\005'
				stateTimers[5] += dt;
				sprites[5].update(dt);
				if (stateTimers[5] >= spriteIds[5])
				{
					sprites[5].setFrame(sprites[5].getFrameCount() - 1);
					if (!stopped)
					{
						stopped = true;
					}
				}
				flightTimer += dt;
				if (flightTimer >= timeLimitAlt)
				{
					flightTimer = 0;
					stateTimers[5] = 0;
					setState(7);
				}
				break;
			case 6: // '\006'
				if (stopped)
				{
					stopped = false;
				}
				stateTimers[6] += dt;
				sprites[6].update(dt);
				if (stateTimers[6] >= spriteIds[6])
				{
					stateTimers[6] = 0;
					// A glider with speed 0 does not travel and returns to state 2; a moving one
					// returns to state 0.
					if (speed == 0)
					{
						setState(2);
					}
					else
					{
						setState(0);
					}
				}
				break;
			case 7: // '\007'
				if (stopped)
				{
					stopped = false;
				}
				stateTimers[7] += dt;
				sprites[7].update(dt);
				if (stateTimers[7] >= spriteIds[7])
				{
					stateTimers[7] = 0;
					if (speed == 0)
					{
						setState(3);
					}
					else
					{
						setState(1);
					}
				}
				break;
		}
		updatePosition(dt);
		wrapAround();
	}

	/**
	 * Unlike Vehicle.setState this also rewinds the target sprite and refreshes currentFrame and
	 * the bounds at once, while state changes only on the next advance.
	 */
	public void setState(int state)
	{
		nextState = state;
		resetFrame(state);
	}

	public void resetFrame(int state)
	{
		sprites[state].setFrame(0);
		currentFrame = sprites[state].getAnchor(0);
		updateBounds();
	}

	public void draw(Graphics g, int offset)
	{
		sprites[state].draw(posX, posY + offset);
	}

	public void clear()
	{
		super.clear();
	}
}
