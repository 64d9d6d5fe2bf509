/*
 * Moves and draws one on-screen actor as a state machine over states 0 to 6: idle, walking left,
 * walking right, a timed state 3, an attack, a gravity fall and a timed state 6. Each frame the
 * caller runs update(t) and then draw(g, scroll_y). update first applies the state queued by
 * setAction, advances that state's sprite and timer, then lets updateEffects move the single
 * effect slot that an attack spawns. States 3, 4 and 6 end by queuing a walk in the facing
 * direction, so facing carries across states, and distances are integers scaled by t >> 7. reset
 * releases every sprite and nulls the arrays, after which the actor must not be updated or drawn.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
    
    /**
     * Top-left corner in screen coordinates; draw adds scroll_y to posY only.
     */
    public int posX, posY;
    /**
     * groundY is the landing height for applyGravity: the fall ends once posY passes it, and posY
     * is snapped back to it.
     */
    public int maxX, startY, prevX, prevY, lastX, groundY;
    /**
     * Thirteen sprites picked by state and facing: 0/1 for state 0, 2/3 for walking while jumping
     * is set, 4/5 for walking otherwise, 6/7 for state 3, 8 for state 4, 9/10 for state 5 and
     * 11/12 for state 6; the lower index of each pair is used when facing is -1.
     */
    public Scroller[] frames;
    
    /**
     * Current state, 0 to 6; it changes only at the top of update, where it is copied from
     * nextState.
     */
    public int action;
    public int nextState;
    /**
     * Per-state time accumulators indexed by state number; states 3, 4 and 6 compare theirs with a
     * limit and set it back to 0, and landing clears index 5.
     */
    public int[] counters;
    
    public int spriteW, spriteH;
    
    /**
     * Frame 0 of frames[0]; its width is the right-edge margin when walking right, and
     * updateHitBox copies its box.
     */
    public Anchor hitBox;
    /**
     * Its x and y offset the spawned effect from posX and posY.
     */
    public Anchor hitOffset;
    
    public int waitTime = 0;
    
    public boolean entering;
    /**
     * Set when state 3 ends and cleared once maxHits attacks are done; it makes walking use
     * sprites 2/3 instead of 4/5.
     */
    public boolean jumping;
    
    public boolean isPlayer;
    
    public boolean hit;
    
    /**
     * True from the start for players, and set again each time the effect slot finishes.
     */
    public boolean done;
    
    public int jumpVelocity;
    public Scroller[] effectFrames;
    public Scroller shadow;
    
    /**
     * One effect slot: [slot][0] is x and [slot][1] is y, before scrolling.
     */
    public int[][] hitZones;
    /**
     * Slot state: -1 empty, 0 falling (isActive), 1 playing effectFrames[1] once; writes go to
     * nextHitStates and are copied at the start of updateEffects.
     */
    public int[] hitStates;
    public int[] nextHitStates;
    /**
     * Index of the slot the next attack fills; with one slot it must be 0 when an attack lands,
     * and state 3 sets it back to 0.
     */
    public int hitCount;
    
    public int shadowX, shadowY;
    public int maxHits;
    /**
     * Walking pins this at 30 so that a later state 4 animates at once; state 4 adds t and
     * animates only while it is at least 30.
     */
    public int cooldown;
    public int hitTimer;
    public int totalHits;
    /**
     * Attacks since the effect slot last emptied; compared with maxHits in state 4 and cleared to
     * 0 when the slot empties.
     */
    public int hitsDone;
    public int duration;
    public int jumpDuration;
    public boolean attacking;
    public boolean returning;
    public boolean shadowHidden;
    /**
     * -1 for left and 1 for right; any other value, including the initial -2, selects the
     * right-facing sprite of a pair.
     */
    public int facing;
    public int mode;
    // Set by Game: 0 walks, 1 walks and goes home, 2 waits then chases
    public int behavior;
    public int boxLeft, boxTop, boxRight, boxBottom;
    public boolean dirty;
    
    /**
     * Vertical velocity for applyGravity, upward positive; it starts and restarts at 30 and drops
     * by gravity scaled by t.
     */
    private int velocity;
    private int gravity;
    private int frameIndex;
    private int frameTimer;
    
    /**
     * Fall rate of the effect in updateEffects, scaled like positions by t >> 7.
     */
    private int speed;
    
    /**
     * Actors with mode 0 or 2 are players with no shadow and done already true; other modes load
     * the shadow. duration and jumpDuration are the time limits of states 6 and 3.
     */
    public Actor(int x, int y, int mode, int maxHits, int speedType, int duration, int jumpDuration)
    {
        this.mode = mode;
        this.entering = false;
        this.shadowHidden = false;
        this.dirty = false;
        this.done = false;
        this.returning = false;
        counters = new int[7];
        this.duration = duration;
        waitTime = 0;
        this.jumpDuration = jumpDuration;
        hitsDone = 0;
        facing = -2;
        
        this.velocity = 30;
        this.gravity = 10;
        
        //Sprites
        this.frames = new Scroller[13];
        
        // Both branches leave speed at 8; any other speedType leaves it at 0, so the effect then
        // does not fall.
        if (speedType == 1)
            this.speed = 8;
        else if (speedType == 0)
        {
            this.speed = 4;
            if (speed < 8)
                this.speed = 8;
        }
        
        //Shadow
        if (mode != 0 && mode != 2)
        {
            shadow = Resources.getSprite(131126);
            
            this.shadowX = Game.cellX(2);
            this.shadowY = y - shadow.getHeight()/3 + 0;
            isPlayer = false;
        }
        else
        {
            done = true;
            isPlayer = true;
        }
        
        totalHits = 0;
        
        frames[0] = Resources.getSprite(131150);
        frames[1] = Resources.getSprite(131116);
        frames[2] = Resources.getSprite(131121);
        frames[3] = Resources.getSprite(131120);
        frames[4] = Resources.getSprite(131149);
        frames[5] = Resources.getSprite(131153);
        
        if (isPlayer)
        {
            frames[7] = Resources.getSprite(131169);
            frames[6] = Resources.getSprite(131170);
        }
        else
        {
            frames[7] = Resources.getSprite(131127);
            frames[6] = Resources.getSprite(131152);
        }
        
        frames[8] = Resources.getSprite(131122);
        frames[9] = Resources.getSprite(131168);
        frames[10] = Resources.getSprite(131124);
        frames[12] = Resources.getSprite(131123);
        frames[11] = Resources.getSprite(131151);
        
        effectFrames = new Scroller[2];
        effectFrames[0] = Resources.getSprite(131125);
        effectFrames[1] = Resources.getSprite(131133);
        
        jumping = false;
        hit = false;
        this.maxHits = maxHits;
        hitZones = new int[1][2];
        
        hitStates = new int[1];
        nextHitStates = new int[1];
        for (int i = 0; i < 1; i++)
        {
            hitStates[i] = -1;
            nextHitStates[i] = hitStates[i];
        }
        hitCount = 0;
        hitsDone = 0;
        
        cooldown = 30;
        
        // frames[8] is moved to frame 3 before hitOffset is read and then put back to frame 0, so
        // the attack animation starts at its first frame.
        frames[0].setFrame(0);
        frames[8].setFrame(3);
        hitBox = frames[0].getFrame(0);
        updateHitBox();
        hitOffset = frames[8].getFrame(0);
        frames[8].setFrame(0);
        
        // The size of the first walking sprite drives placement and maxX.
        spriteW = frames[2].getWidth();
        spriteH = frames[2].getHeight();
        
        {
            if (GameConfig.layoutModes[Game.level] == 0)
            {
                // Centres the sprite across a cell of width cellSize[1] and rests its bottom on
                // the cell's vertical middle: with y 100, cellSize[0] 32 and spriteH 20, posY is
                // 100 + 16 - 20 = 96.
                this.posX = x + ((Game.cellSize[1] - spriteW) >> 1);
                this.posY = y + (Game.cellSize[0] >> 1) - spriteH;
                if (mode == 0)
                    this.action = 2;
                else
                    this.action = 0;
            }
            else if (GameConfig.layoutModes[Game.level] == 1)
            {
                // This layout starts at the right edge, so a mode 0 actor walks left; the other
                // layouts start it walking right.
                this.posX = Game.screenWidth - spriteW;
                this.posY = y + (Game.cellSize[0] >> 1) - spriteH;
                if (mode == 0)
                    this.action = 1;
                else
                    this.action = 0;
            }
            else
            {
                this.posX = (Game.screenWidth - spriteW) >> 1;
                this.posY = y + (Game.cellSize[0] >> 1) - spriteH;
                if (mode == 0)
                    this.action = 2;
                else
                    this.action = 0;
            }
        }
        // Starting with nextState equal to action keeps the first update from switching state.
        nextState = action;
        lastX = posX;
        groundY = posY;
        prevX = posX;
        prevY = posY;
        maxX = Game.screenWidth - spriteW;
        startY = posY;
        
        hitTimer = 0;
        
        attacking = false;
    }
    
    /**
     * boxRight and boxBottom receive the frame's width and height, not edge coordinates.
     */
    public void updateHitBox()
    {
        boxLeft = hitBox.getX();
        boxTop = hitBox.getY();
        boxRight = hitBox.getWidth();
        boxBottom = hitBox.getHeight();
    }
    
   public void update(int t)
    {
        // A state set through setAction takes effect at the start of the next update, so each
        // update runs in one state throughout.
        if (action != nextState)
            action = nextState;
        
        switch (action)
        {
            case 0:
            {
                if (this.facing == -1)
                    frames[0].update(t);
                else
                    frames[1].update(t);

                break;
            }
            
            case 1:
            {
                facing = -1;
                
                counters[1] += t;
                if (jumping)
                    frames[2].update(t);
                else
                    frames[4].update(t);
                
                // Moves 8 pixels per 128 of t, rounded down: t 64 gives 4 pixels, while t 15 gives
                // 0, so very short steps do not move.
                this.posX += -1 * ((8 * t) >> 7);
                
                cooldown = 30;
                
                // The turn is only queued, so posX can stay below 0 for the rest of this update
                // and its draw.
                if (this.posX < 0)
                    setAction(2);
                
                break;
            }
            
            case 2:
            {
                facing = 1;
                
                counters[2] += t;
                if (jumping)
                    frames[3].update(t);
                else
                    frames[5].update(t);
                
                this.posX += 1 * ((8 * t) >> 7);
                
                cooldown = 30;
                
                if (this.posX + hitBox.getWidth() > Game.screenWidth)
                    setAction(1);
                
                break;
            }
            case 3:
            {
                counters[3] += t;
                if (facing == -1)
                    frames[6].update(t);
                else
                    frames[7].update(t);
                
                // Once the state-3 time reaches jumpDuration, the actor walks on the way it faced,
                // with jumping set so the walk uses sprites 2/3.
                if (counters[3] >= jumpDuration)
                {
                    counters[3] = 0;
                    
                    if (facing == -1)
                        setAction(1);
                    else
                        setAction(2);
                    
                    jumping = true;
                    
                    if (hitCount >= 1)
                        hitCount = 0;
                }

                break;
            }
            case 4:
            {
                // With maxHits 0 or every attack spent, state 4 neither animates nor leaves; the
                // actor stays in it until another state is set.
                if (maxHits > 0 && hitsDone < maxHits)
                {
                    cooldown += t;
                    if (cooldown >= 30)
                    {
                        counters[4] += t;
                        frames[8].update(t);
                        
                        // The test is strictly greater, so the attack runs slightly past the
                        // sprite's full duration before the effect spawns at posX, posY plus
                        // hitOffset.
                        if( counters[4] > frames[8].getDuration()) {
                            nextHitStates[hitCount] = 0;
                            totalHits++;
                            hitZones[hitCount][0] = posX + hitOffset.getX();
                            hitZones[hitCount][1] = posY + hitOffset.getY();

                            hitCount++;
                            hitsDone++;
                            counters[4] = 0;
                            
                            if (facing == -1)
                                setAction(1);
                            else
                                setAction(2);
                            
                            cooldown = 0;
                            
                            if (hitsDone >= maxHits)
                                jumping = false;
                        }
                    }
                }
                
                break;
            }
            case 5:
            {
                // applyGravity may queue the landing state; the frame it picked is then shown on
                // the sprite for the current facing.
                applyGravity(t);
                if (facing == -1)
                    frames[9].setFrame(frameIndex);
                else
                    frames[10].setFrame(frameIndex);
                break;
            }
            case 6:
            {
                counters[6] += t;
                if (facing == -1)
                    frames[11].update(t);
                else
                    frames[12].update(t);
                
                // Ending state 6 also clears Game.itemGrabbed and resets the scroll to the screen
                // size.
                if (counters[6] >= duration)
                {
                    if (facing == -1)
                        setAction(1);
                    else
                        setAction(2);

                    Game.itemGrabbed = false;
                    
                    attacking = false;

                    Game.setItemPosition(Game.screenWidth, Game.screenHeight);
                    
                    counters[6] = 0;
                }
                
                break;
            }
        }
        // Effects advance on every update, whatever the state.
        updateEffects(t);
    }
   
    public void draw(Graphics g, int scroll_y)
    {
        // Uses action as update left it; a state queued during that update is drawn only after the
        // next update applies it.
        switch (action)
        {
            case 0:
                {
                    if (facing == -1) {
                        frames[0].draw(posX, scroll_y + posY);
                    } else
                    {
                        frames[1].draw(posX, scroll_y + posY);
                    }
                    
                    break;
                }
            case 1:
                {
                    if (jumping)
                    {
                        frames[2].draw(posX, scroll_y + posY);
                    } else
                    {
                        frames[4].draw(posX, scroll_y + posY);
                    }

                    break;
                }
            case 2:
                {
                    if (jumping)
                    {
                        frames[3].draw(posX, scroll_y + posY);
                    } else
                    {
                        frames[5].draw(posX, scroll_y + posY);
                    }

                    break;
                }
            case 3:
                {
                    if (facing == -1) {
                        frames[6].draw(posX, scroll_y + posY);
                    } else
                    {
                        frames[7].draw(posX, scroll_y + posY);
                    }

                    break;
                }
            case 4:
                {
                    frames[8].draw(posX, scroll_y + posY);
                    break;
                }
            case 5: {
                    if (facing == -1) {
                        frames[9].draw(posX, scroll_y + posY);
                    } else
                    {
                        frames[10].draw(posX, scroll_y + posY);
                    }

                    break;
                }
            case 6:
                {
                    if (facing == -1) {
                        frames[11].draw(posX, scroll_y + posY);
                    } else
                    {
                        frames[12].draw(posX, scroll_y + posY);
                    }

                    break;
                }

            default:
            {
                break;
            }
        }
        
        // Effect sprites are placed by hitZones, not by the actor, so an effect keeps falling
        // where it spawned while the actor moves on.
        for (int i = 0; i < 1; i++)
        {
            if (isActive(i)) {
                effectFrames[0].draw(hitZones[i][0], scroll_y + hitZones[i][1]);
            } else if(hitStates[i] == 1)
            {
                effectFrames[1].draw(hitZones[i][0], scroll_y + hitZones[i][1]);
            }
        }
        
        // Players never draw the shadow; other actors draw it only when the level's stage limit is
        // positive.
        if (!isPlayer && !shadowHidden)
            if (GameConfig.stageLimits[Game.level] > 0)
            shadow.draw(shadowX, scroll_y + shadowY);
    }
    
    public void updateEffects(int t)
    {
        for (int i = 0; i < 1; i++)
        {
            // Applies slot changes queued since the last call, in the same way that update applies
            // nextState.
            if (hitStates[i] != nextHitStates[i])
                hitStates[i] = nextHitStates[i];
         
            if (isActive(i))
            {
                // Falls speed pixels per 128 of t: with speed 8 and t 128 it moves 8 pixels down.
                hitZones[i][1] += 1 * ((speed * t) >> 7);
                
                effectFrames[0].update(t);
                
                // Clearing is queued, so the slot still counts as active for this frame's draw;
                // both endings also zero hitsDone, which lets state 4 attack again.
                if (hitZones[i][1] > Game.screenHeight)
                {
                    nextHitStates[i] = -1;
                    hitsDone = 0;
                    this.done = true;
                }
            }
            else if(hitStates[i] == 1)
            {
                hitTimer += t;
                effectFrames[1].update(t);
                
                if (hitTimer >= effectFrames[1].getDuration())
                {
                    nextHitStates[i] = -1;
                    hitsDone = 0;
                    this.done = true;
                    hitTimer = 0;
                }
            }
        }
    }
    
    public void applyGravity(int t)
    {
        // Both steps scale by t and shift right by 7. In the second, -1 * binds before >>, so the
        // negated product is shifted and rounds toward negative infinity: with velocity 30 and t
        // 64, velocity becomes 30 + (-640 >> 7) = 25 and posY changes by -1600 >> 7 = -13, moving
        // up 13.
        velocity += (-gravity * t) >> 7;
        
        this.posY += -1 * (velocity * t) >> 7;
        
        frameTimer += t;
        // Picks the fall frame from elapsed time at 8 frames per 60 of t, capped at the last frame
        // of frames[9] for both facings; frameTimer 120 gives 16 before the cap.
        frameIndex = ((frameTimer * 8) / 60);
        if (frameIndex > frames[9].getFrameCount() - 1)
            frameIndex = frames[9].getFrameCount() - 1;
        
        // On landing, velocity goes back to 30 and frameTimer to 0, so the next fall starts the
        // same way.
        if (this.posY > this.groundY) {
            this.posY = this.groundY;
            velocity = 30;
            frameTimer = 0;
            
            if (!Game.shaking) {
            }
            
            if (facing == -1)
                frames[9].setFrame(0);
            else
                frames[10].setFrame(0);
            hit = true;
            
            // An entering actor goes to state 0 on landing; otherwise it walks on in the direction it
            // faces.
            if (entering)
                setAction(0);
            else
            {
                if (facing == -1)
                    setAction(1);
                else
                    setAction(2);
            }
            // Each landing advances Game.introStage by one.
            Game.introStage++;
            
            counters[5] = 0;
        }
    }

    public boolean isActive(int id)
    {
        return hitStates[id] ==  0;
    }
    
    /**
     * Only queues the state; if it is called several times within one update, the last call wins.
     */
    public void setAction(int state)
    {
        this.nextState = state;
    }
    
    /**
     * Releases every sprite and nulls frames, counters, effectFrames, hitZones and hitStates, so
     * update and draw must not run on this actor afterwards.
     */
    public void reset()
    {
        posX = 0;
        posY = 0;
        maxX = 0;
        startY = 0;
        prevX = 0;
        prevY = 0;
        lastX = 0;
        groundY = 0;
        
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null)
                    frames[i].release();
            }
        }
        frames = null;
        
        action = 0;
        nextState = 0;
        counters = null;
        
        spriteW = 0;
        spriteH = 0;
        
        hitBox = null;
        hitOffset = null;
        
        jumping = false;
        isPlayer = false;
        hit = false;
        jumpVelocity = 0;
        
        if (effectFrames != null) {
            for (int i = 0; i < effectFrames.length; i++) {
                if (effectFrames[i] != null) {
                    effectFrames[i].release();
                }
            }
        }
        effectFrames = null;
        
        if (shadow != null)
            shadow.release();
        
        boxLeft = 0;
        boxTop = 0;
        boxRight = 0;
        boxBottom = 0;
        
        hitZones = null;
        hitStates = null;
        
        hitCount = 0;
        
        hitCount = 0;
        
        shadowX = 0;
        shadowY = 0;
        
        maxHits = 0;
        
        cooldown = 0;
        hitTimer = 0;
        totalHits = 0;
        
        velocity = 0;
        gravity = 0;
        
        frameIndex = 0;
        frameTimer = 0;
        
        attacking = false;
        facing = 0;
        duration = 0;
        done = false;
        dirty = false;
        shadowHidden = false;
        entering = false;
    }
}
