/*
 * Drives the player as an eleven-state machine: idle states 0 to 3, hop tweens 4 and 5, death 6,
 * throw 7, vertical tween 8, goal 9 and a timed state 10. setAction queues a state, rewinds its
 * sprite and stores the current position in prevX/prevY as a tween start. update commits the
 * queued state on the next tick, runs that state's timer, and tweens posX or posY from prevX/prevY
 * toward originX/originY. clampToWorld runs after every state step and either kills the player or
 * clamps it at the screen edges. The class also writes shared Game and GameData fields for lives,
 * the thrown item and achievements.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player has eleven states, each with its own sprite, duration and timer. setAction records the
 * start point of a tween, and update interpolates toward originX/originY.
 */
public class Player
{

	/**
	 * prevX/prevY hold a tween's start, originX/originY its target, and startX/startY the spawn
	 * point that reset returns to.
	 */
	public int posX, posY, originX, originY, prevX, prevY, startX, startY;

	public Scroller[] sprites;

	/**
	 * Per-state animation durations in ms from getDuration; an entry stays 0 where getSprite
	 * returned null.
	 */
	public int[] frameCounts;

	public int state, nextState;

	public int moveDirection, facing;

	public int[] stateTimers;

	public int frameWidth, frameHeight;

	public Anchor currentFrame;

	public Anchor secondaryFrame;

	public int lastDx, lastDy;

	public int moveSpeed;

	public int kind;

	public int timer;

	public boolean ready, hasItem, hurt;

	public int direction;

	public boolean onHazard;

	public int lane;

	public int frameIndex, spriteFrames, airTime;

	/**
	 * hitWidth and hitHeight are the item's release offset from posX/posY, taken from the throw
	 * sprite's anchor on hitFrame.
	 */
	public int hitWidth, hitHeight, hitFrame;

	public int boundLeft, boundTop, boundRight, boundBottom;

	public int altLeft, altTop, altRight, altBottom;

	public int hits = 0;

	public boolean overWater;

	public static boolean crashed = false;

	public Player(int type, int x, int y)
	{
		hits = 0;
		airTime = 0;
		overWater = false;
		state = 1;
		nextState = state;
		stateTimers = new int[11];
		frameCounts = new int[11];
		int[] spriteIds = spriteIdsFor(type);
		sprites = new Scroller[11];
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i] = Resources.getSprite(spriteIds[i]);
			if (sprites[i] != null)
			{
				frameCounts[i] = sprites[i].getDuration();
			}
		}
		direction = -1;
		hasItem = false;
		hurt = false;
		spriteFrames = sprites[4].getFrameCount();
		sprites[0].setFrame(0);
		currentFrame = sprites[0].getAnchor(0);
		secondaryFrame = sprites[0].getAnchor(1);
		updateBounds();
		frameWidth = sprites[0].getFrameWidth(0);
		frameHeight = sprites[0].getFrameHeight(0);
		// Subtraction binds before the shift, so this centres the frame in the cell: a cell of 24
		// and a frame width of 16 give posX = x + 4, and posY puts the frame's middle on y.
		posX = x + (Game.cellSize[1] - frameWidth >> 1);
		posY = y - (frameHeight >> 1);
		startX = posX;
		startY = posY;
		prevX = posX;
		prevY = posY;
		lastDx = -1;
		lastDy = -1;
		moveDirection = 0;
		facing = 0;
		kind = type;
		ready = true;
		lane = -1;
		hitFrame = 2;
		// Read the hit point offset from frame 2 of the throw animation
		sprites[7].setFrame(2);
		hitWidth = sprites[7].getAnchor(0).getLeft();
		hitHeight = sprites[7].getAnchor(0).getTop();
		sprites[7].setFrame(0);
		onHazard = false;
		switch (moveSpeed)
		{
			case 0: // '\0'
				moveSpeed = 13;
				break;
			case 1: // '\001'
				moveSpeed = 10;
				break;
			case 2: // '\002'
				moveSpeed = 16;
				break;
		}
	}

	/**
	 * Types 1 and 2 set most slots to -1 and only type 1 fills slot 10; any other type leaves
	 * every slot 0.
	 */
	public int[] spriteIdsFor(int type)
	{
		int[] spriteIds = new int[11];
		switch (type)
		{
			case 1: // '\001'
				spriteIds[0] = -1;
				spriteIds[1] = -1;
				spriteIds[4] = -1;
				spriteIds[5] = -1;
				spriteIds[3] = -1;
				spriteIds[2] = -1;
				spriteIds[7] = -1;
				spriteIds[6] = 131132;
				spriteIds[8] = -1;
				spriteIds[9] = -1;
				spriteIds[10] = 131185;
				break;
			case 2: // '\002'
				spriteIds[0] = -1;
				spriteIds[1] = -1;
				spriteIds[4] = -1;
				spriteIds[5] = -1;
				spriteIds[3] = -1;
				spriteIds[2] = -1;
				spriteIds[7] = -1;
				spriteIds[6] = 131132;
				spriteIds[8] = -1;
				spriteIds[9] = -1;
				break;
			case 0: // '\0'
				spriteIds[0] = 131174;
				spriteIds[1] = 131173;
				spriteIds[4] = 131112;
				spriteIds[5] = 131110;
				spriteIds[3] = 131141;
				spriteIds[2] = 131140;
				spriteIds[7] = 131115;
				spriteIds[6] = 131132;
				spriteIds[8] = 131111;
				spriteIds[9] = 131172;
				break;
		}
		return spriteIds;
	}

	public void updateBounds()
	{
		boundLeft = currentFrame.getLeft();
		boundTop = currentFrame.getTop();
		boundRight = currentFrame.getRight();
		boundBottom = currentFrame.getBottom();
		altLeft = secondaryFrame.getLeft();
		altTop = secondaryFrame.getTop();
		altRight = secondaryFrame.getRight();
		altBottom = secondaryFrame.getBottom();
	}

	/**
	 * The queued state is committed first, so a setAction from the previous tick takes effect now;
	 * airTime grows only while overWater is set.
	 */
	public void update(int dt)
	{
		if (state != nextState)
		{
			state = nextState;
		}
		if (overWater)
		{
			airTime += dt;
		}
		switch (state)
		{
			case 0: // '\0'
				// States 0 to 3 animate only in kind 2 or while moving is set. Otherwise they
				// are frozen on frame 0.
				if (kind == 2)
				{
					sprites[0].update(dt);
				}
				else if (Game.moving)
				{
					sprites[0].update(dt);
				}
				else
				{
					sprites[0].setFrame(0);
				}
				break;
			case 1: // '\001'
				if (kind == 2)
				{
					sprites[1].update(dt);
				}
				else if (Game.moving)
				{
					sprites[1].update(dt);
				}
				else
				{
					sprites[1].setFrame(0);
				}
				break;
			case 2: // '\002'
				if (kind == 2)
				{
					sprites[2].update(dt);
				}
				else if (Game.moving)
				{
					sprites[2].update(dt);
				}
				else
				{
					sprites[2].setFrame(0);
				}
				break;
			case 3: // '\003'
				if (kind == 2)
				{
					sprites[3].update(dt);
				}
				else if (Game.moving)
				{
					sprites[3].update(dt);
				}
				else
				{
					sprites[3].setFrame(0);
				}
				break;
			case 4: // '\004'
				// The frame shown uses the frameIndex from the previous tick, and dt is added
				// after updateAnimation, so both the frame and the tween read the timer as it was
				// before this tick.
				sprites[4].setFrame(frameIndex);
				updateAnimation(moveDirection);
				stateTimers[4] += dt;
				break;
			case 5: // '\005'
				sprites[5].setFrame(frameIndex);
				updateAnimation(moveDirection);
				stateTimers[5] += dt;
				break;
			case 6: // '\006'
				stateTimers[6] += dt;
				// crashed is static, so it is shared by every player and never cleared here.
				if (!crashed)
				{
					crashed = true;
				}
				// When the death animation has run its full length, reset respawns the player at
				// startX/startY in state 1 and a life is taken.
				if (stateTimers[6] >= frameCounts[6])
				{
					reset();
					stateTimers[6] = 0;
					Game.lives--;
				}
				else
				{
					sprites[6].update(dt);
				}
				break;
			case 7: // '\007'
				stateTimers[7] += dt;
				sprites[7].update(dt);
				// This stays true for every tick spent on hitFrame, so setItemPosition can be called
				// more than once per throw.
				if (sprites[7].getCurrentFrame() == hitFrame)
				{
					hasItem = false;
					Game.itemTaken = false;
					Game.itemFlying = true;
					Game.setItemPosition(posX + hitWidth, posY + hitHeight);
				}
				// At the end of the throw the player returns to idle state 1 when direction is -1,
				// otherwise to state 0.
				if (stateTimers[7] >= frameCounts[7])
				{
					stateTimers[7] = 0;
					if (direction == -1)
					{
						setAction(1);
					}
					else
					{
						setAction(0);
					}
					sprites[7].setFrame(0);
				}
				break;
			case 8: // '\b'
				sprites[8].update(dt);
				stateTimers[8] += dt;
				// Linear move from prevY to originY over the state's duration: with prevY 100,
				// originY 80, duration 400 and 200 ms elapsed, posY = 100 - 20*200/400 = 90.
				posY = prevY - (prevY - originY) * stateTimers[8] / frameCounts[8];
				if (stateTimers[8] >= frameCounts[8])
				{
					hurt = false;
					stateTimers[8] = 0;
					posY = originY;
					prevY = originY;
					if (direction == -1)
					{
						setAction(3);
					}
					else
					{
						setAction(2);
					}
				}
				break;
			case 9: // '\t'
				// In modes 1 and 2 reaching the goal respawns the player at once; in any other
				// mode this state does nothing here.
				if (GameData.mode == 1 || GameData.mode == 2)
				{
					reset();
				}
				break;
			case 10: // '\n'
				stateTimers[10] += dt;
				sprites[10].update(dt);
				if (stateTimers[10] >= 2000)
				{
					stateTimers[10] = 0;
					setAction(1);
				}
				break;
		}
		clampToWorld();
		if (!ready)
		{
			tickInvulnerable(dt);
		}
	}

	public void clampToWorld()
	{
		// The test uses the feet line, posY + frameHeight - boundBottom. Strictly between rows 3
		// and 10, leaving the screen in the last horizontal move direction kills: to the left once
		// fully off, to the right once posX reaches the screen width. On other rows the player is
		// clamped to the edge instead.
		if (posY + frameHeight - boundBottom < Game.cellY(10) && posY + frameHeight - boundBottom > Game.cellY(3))
		{
			if (lastDx == -1)
			{
				if (posX <= -frameWidth)
				{
					die();
				}
			}
			else if (posX >= Device.getScreenWidth())
			{
				die();
			}
		}
		else if (lastDx == -1)
		{
			if (posX <= 0)
			{
				posX = 0;
			}
		}
		else if (posX + frameWidth >= Game.screenWidth)
		{
			posX = Game.screenWidth - frameWidth;
		}
		if (posY + frameHeight > Game.screenHeight)
		{
			posY = Game.screenHeight - frameHeight;
		}
		// goalBottom is the highest allowed position for the feet.
		if (posY + frameHeight < Game.goalBottom)
		{
			posY = Game.goalBottom - frameHeight;
		}
	}

	public void move(int dx, int dy, int dt)
	{
		// Distance per axis is moveSpeed*dt/128 rounded down, times the unit direction: moveSpeed
		// 13 and dt 50 give 650>>7 = 5 pixels, while dt 9 gives 0. lastDx is kept for
		// clampToWorld.
		posX += dx * (moveSpeed * dt >> 7);
		posY += dy * (moveSpeed * dt >> 7);
		lastDx = dx;
		lastDy = dy;
	}

	public void updateAnimation(int direction)
	{
		// Maps the 180 ms hop onto the frames of sprite 4: with 5 frames and 90 ms elapsed,
		// frameIndex = 90*4/180 = 2. Past 180 ms the clamp holds it at the last frame.
		frameIndex = stateTimers[state] * (spriteFrames - 1) / 180;
		if (frameIndex > spriteFrames - 1)
		{
			frameIndex = spriteFrames - 1;
		}
		// Directions 0 and 1 move vertically and 2 and 3 horizontally. Each takes 180 ms, and the
		// follow-up state depends on this.direction.
		switch (direction)
		{
			case 0: // '\0'
			case 1: // '\001'
				posY = prevY - (prevY - originY) * stateTimers[state] / 180;
				if (stateTimers[state] >= 180)
				{
					stateTimers[state] = 0;
					posY = originY;
					prevY = originY;
					hurt = false;
					// The parameter shadows the field, so this.direction picks the idle state to
					// follow: vertical hops end in state 3 for -1 and state 2 otherwise,
					// horizontal hops in state 1 or state 0.
					if (this.direction == -1)
					{
						setAction(3);
					}
					else
					{
						setAction(2);
					}
				}
				break;
			case 2: // '\002'
			case 3: // '\003'
				posX = prevX - (prevX - originX) * stateTimers[state] / 180;
				if (stateTimers[state] >= 180)
				{
					stateTimers[state] = 0;
					posX = originX;
					prevX = originX;
					hurt = false;
					if (this.direction == -1)
					{
						setAction(1);
					}
					else
					{
						setAction(0);
					}
				}
				break;
		}
	}

	/**
	 * Sets origin and tween start to the spawn point, so the next tween starts and ends there; it
	 * also clears Game.moving and Game.itemTaken.
	 */
	public void reset()
	{
		onHazard = false;
		setAction(1);
		posX = startX;
		posY = startY;
		prevX = posX;
		prevY = posY;
		originX = posX;
		originY = posY;
		ready = true;
		hurt = false;
		hasItem = false;
		Game.moving = false;
		Game.itemTaken = false;
		airTime = 0;
		overWater = false;
	}

	public void draw(Graphics g, int offset)
	{
		sprites[state].draw(posX, posY + offset);
	}

	public boolean isActive()
	{
		// Only state 6 (dying) and -1 count as inactive, so the goal and throw states still report
		// active.
		return state != 6 && state != -1;
	}

	/**
	 * Queues the death state; the first achievement bit is set if onHazard is true at that moment.
	 */
	public void die()
	{
		setAction(6);
		if ((GameData.achievements & 4) == 0)
		{
			Game.timesThrownBack = 0;
		}
		if (onHazard && (GameData.achievements & 1) == 0)
		{
			GameData.achievements |= 1;
		}
		Game.timesThrownBack = 0;
	}

	public void reachGoal()
	{
		setAction(9);
		if ((GameData.achievements & 4) == 0)
		{
			Game.timesThrownBack = 0;
		}
	}

	/**
	 * Snapshots the current position as the start of the next tween. The sprite rewinds
	 * immediately, although state changes only on the next update.
	 */
	public void setAction(int state)
	{
		nextState = state;
		prevX = posX;
		prevY = posY;
		resetSprite(state);
	}

	public void land()
	{
		sprites[state].setFrame(0);
	}

	public void resetSprite(int state)
	{
		sprites[state].setFrame(0);
	}

	public void tickInvulnerable(int dt)
	{
		// Called only while ready is false; after 180 ms of such calls ready is set again.
		timer += dt;
		if (timer >= 180)
		{
			ready = true;
			timer = 0;
		}
	}

	public boolean isReady()
	{
		return state == 1 || state == 3 || state == 0 || state == 2;
	}

	/**
	 * Calls release on each loaded sprite and zeroes or nulls every other field, including
	 * frameCounts, stateTimers and both anchors.
	 */
	public void clear()
	{
		posX = 0;
		posY = 0;
		originX = 0;
		originY = 0;
		prevX = 0;
		prevY = 0;
		startX = 0;
		startY = 0;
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
		boundLeft = 0;
		boundTop = 0;
		boundRight = 0;
		boundBottom = 0;
		altLeft = 0;
		altTop = 0;
		altRight = 0;
		altBottom = 0;
		frameCounts = null;
		state = 0;
		nextState = 0;
		moveDirection = 0;
		facing = 0;
		stateTimers = null;
		frameWidth = 0;
		frameHeight = 0;
		currentFrame = null;
		secondaryFrame = null;
		lastDx = 0;
		lastDy = 0;
		moveSpeed = 0;
		kind = 0;
		timer = 0;
		ready = false;
		hasItem = false;
		hurt = false;
		direction = 0;
		lane = 0;
		frameIndex = 0;
		spriteFrames = 0;
		airTime = 0;
		overWater = false;
		hitWidth = 0;
		hitHeight = 0;
		hitFrame = 0;
		onHazard = false;
	}
}
