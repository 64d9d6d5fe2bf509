/**
 * Lane code 10. Four states: 0 and 1 idle facing left and right, 2 and 3 the bump for each side,
 * which plays once and then returns to idle. Game sets paused when the player touches it.
 */
public class Hazard extends Vehicle
{

	/**
	 * The no-argument Vehicle constructor runs, so a hazard never takes a grid slot.
	 */
	public Hazard(int type, int x, int y, int dir, int lane)
	{
		this.type = type;
		this.lane = lane;
		sprites = new Scroller[4];
		sprites[0] = Resources.getSprite(131186);
		sprites[1] = Resources.getSprite(131187);
		sprites[2] = Resources.getSprite(131188);
		sprites[3] = Resources.getSprite(131189);
		width = sprites[0].getWidth();
		height = sprites[0].getHeight();
		reset(x, y, dir);
	}

	public void reset(int x, int y, int dir)
	{
		paused = false;
		stateTimers = new int[4];
		posX = x;
		posY = y;
		originX = x;
		originY = y;
		lastX = originX;
		elapsed = 0;
		speed = Math.abs(dir);
		if (dir < 0)
		{
			direction = -1;
			state = 0;
		}
		else
		{
			direction = 1;
			state = 1;
		}
		setState(state);
	}

	public void advance(int dt)
	{
		if (state != nextState)
		{
			state = nextState;
		}
		switch (state)
		{
			case 0:
			case 1:
				sprites[state].update(dt);
				// A touch starts the bump for the side the hazard faces.
				if (paused)
				{
					setState(state + 2);
				}
				break;
			case 2:
			case 3:
				stateTimers[state] += dt;
				sprites[state].update(dt);
				// The bump plays once. Touches during it are dropped with the flag.
				if (stateTimers[state] >= sprites[state].getDuration())
				{
					stateTimers[state] = 0;
					paused = false;
					setState(state - 2);
				}
				break;
		}
		currentFrame = sprites[state].getAnchor(0);
		updateBounds();
		updatePosition(dt);
		wrapAround();
	}

	public void setState(int state)
	{
		nextState = state;
		sprites[state].setFrame(0);
		currentFrame = sprites[state].getAnchor(0);
		updateBounds();
	}
}
