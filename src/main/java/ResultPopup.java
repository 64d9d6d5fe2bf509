/*
 * Runs a popup that grows open, shows a Menu and shrinks away, driven by a state value and a
 * progress count from 0 to 300. The constructor fills the menu by `kind`: 8 builds three gated
 * rows whose selection is copied to GameData.character, 9 shows the next score target, 2 adds a
 * result display revealed part by part, and the rest show one text row. `update` opens the popup
 * in state 1, runs the menu and reveal in state 2 and shrinks it in state 3. `paint` draws nothing
 * until a quarter open. `handleKey` acts only in state 2 and ends through `close`, which starts
 * state 3. Static fields share the suppressed flag, the kind 7 side panel and its last selection
 * with other code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultPopup
{
	private int width ;
	private int height;
	private int top;
	private int left;
	/**
	 * Open amount from 0 (closed) to 300 (fully open); it scales the background in drawBackground
	 * and gates paint.
	 */
	private int progress ;
	private int state ;

	public int kind ;
	private int scrollOffset;
	private boolean compact;
	/**
	 * Starts at 300 so the first visible update of a kind 2 popup reveals part 0 at once instead
	 * of waiting.
	 */
	private int frameCounter;
	private int cursorX=0;
	
	/**
	 * Only filled for kind 2; the result drawing methods index it, and slot 5 is used as a digit
	 * strip by drawTime.
	 */
	private Scroller[] sprites;
	/**
	 * Offsets from sprite 131179; every result element is placed at an anchor plus the popup's
	 * left and top.
	 */
	private Anchor[] anchors;
	private int rowIndex;
	/**
	 * One flag per result part 0 to 4, set to 1 in index order by update or all at once by
	 * handleKey; paint draws only flagged parts.
	 */
	private int[] unlocked ;
	private int unlockCount ;
	private String text;
	/**
	 * True only while subPanel paints inside paint, so other code can tell that a side panel draw
	 * is in progress.
	 */
	public  static boolean drawingSub=false ;
	private Menu menu;
	private int menuHeight ;
	/**
	 * Static and shared: set for a kind 2 popup with no title, it makes drawBackground use the
	 * full-width band; reset by the constructor and when closing finishes.
	 */
	public static boolean suppressed=false;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Static side panel built by kind 7 popups; paint, update and handleKey use it whenever it is
	 * non-null.
	 */
	public static Menu subPanel ;
	public final static  int[] buffer = new int[1];
	private int menuTop;
	private int textX;
	private int textY;
	private int textWidth;
	private String numberText;
	private int digit;
	private int titleWidth;
    /**
     * Holds the side panel's selection as read at the start of each visible update, before that
     * update runs.
     */
    public static int lastSelected=-1;
    private int savedIndex ;


	/**
	 * A height of -1 asks the menu for its preferred height; titleId or contentId of -1 means no
	 * such text; replacement is fed to Device.format; any nonzero compact turns the background on.
	 */
	ResultPopup(int width, int height, int anchor, int titleId, int contentId, String[] replacement, int kind, int compact)
	{
		this.width = width;
		this.height = height;
		this.kind =kind; 
		suppressed=false;
		String symbols="";
		// Appended to the row text; it is cleared for kind 7 and for a non-kind-2 popup with
		// neither title nor content.
		String time = Device.getText(160) ;
	    if (compact == 0)
	        this.compact = false;
	    else
	        this.compact = true;
	    this.progress = 0;
	    this.state = 1;
	    menu = null;
	    frameCounter = 300;
	    screenWidth = Device.getScreenWidth();
	    screenHeight = Device.getScreenHeight();
	    
	    // Anchors are loaded for every kind, though only the kind 2 drawing methods read them.
	    anchors = Resources.getSprite(131179).getAnchors();
	    unlocked =new int[5] ;
	    unlockCount =0;
	    if (this.kind == 2)
	    {
	        sprites = new Scroller[9];
	        sprites[0] = Resources.getSprite(131145);
	        sprites[1] = Resources.getSprite(131142);
	        sprites[2] = Resources.getSprite(131146);
	        sprites[3] = Resources.getSprite(131143);
	        sprites[4] = Resources.getSprite(131144);
	        sprites[5] = Resources.getSprite(131117);
	        sprites[6] = Resources.getSprite(131178);
	        sprites[7]  = Resources.getSprite(131177);
	        sprites[8] = Resources.getSprite(131180);
	        // The three rating sprites are fixed to frames 0, 1 and 2, one per rating position.
	        sprites[6].setFrame(0);
	        sprites[7].setFrame(1);
	        sprites[8].setFrame(2);
	    }
	    
	    // anchor: -1 and 1 centre the popup, 0 puts it near the top, 2 at the bottom
	    switch(anchor)
        {
            case -1:
            	// top starts at 0, so each += acts as an assignment. Halving each term rounds
            	// differently from case 1: on a 320 high screen with height 101, this gives 160 -
            	// 50 = 110 while case 1 gives 219 >> 1 = 109.
            	this.top += (Device.getScreenHeight() >> 1) - (this.height >> 1);
                break;
            case 0:
            	// Near the top: a 320 high screen gives 10 - 3 = 7.
            	this.top += (Device.getScreenHeight() >> 5) - 3;
                break;
            case 2:
            	// Sits the bottom edge just above the soft key bar.
            	this.top += Device.getScreenHeight() - this.height - Device.getSoftKeyHeight();
                break;
            case 1:
            	this.top += (Device.getScreenHeight() - this.height >> 1);
        }
	    this.menu = new Menu();
	    this.menu.setType(2);
	    rowIndex=0;
	    text="";
	    if(this.kind ==8)
	    {
	    	// Three rows; row 0 is always open, rows 1 and 2 only once computeTotal reaches 45 and
	    	// 60, the same limits handleKey checks before accepting a choice.
	    	menu.setLayout(0, 3, 2);
	    	menu.setTitle(Device.getText(109), null, 1);
	    	// An entry with a positive saved value shows its saved label; otherwise text 150 is
	    	// shown.
	    	if(GameData.saveValues[0][GameData.selectedIndex]>0)
	    		menu.addSpriteItem(0,0,GameData.saveLabels[0][GameData.selectedIndex],Resources.getSprite(131174),-1);
	    	else	    		
	    		menu.addSpriteItem(0,0,Device.getText(150),Resources.getSprite(131174),-1);
	    	
	    	if(GameData.computeTotal()>=45){
	    		if( GameData.saveValues[1][GameData.selectedIndex]>0)
	    			menu.addSpriteItem(1,0,GameData.saveLabels[1][GameData.selectedIndex],Resources.getSprite(-1),-1);
	    		else
	    			menu.addSpriteItem(1,0,Device.getText(150),Resources.getSprite(-1),-1);
	    	}
	    	else
	    		menu.addSpriteItem(1,0,Device.getText(148),Resources.getSprite(131184),-1);
	    	if(GameData.computeTotal()>=60){
	    		if( GameData.saveValues[2][GameData.selectedIndex]>0)
	    			menu.addSpriteItem(2,0,GameData.saveLabels[2][GameData.selectedIndex],Resources.getSprite(-1),-1);
	    		else
	    			menu.addSpriteItem(2,0,Device.getText(150),Resources.getSprite(-1),-1);
	    	}
	    	else
	    		menu.addSpriteItem(2,0,Device.getText(148),Resources.getSprite(131183),-1);
	    	// Selection starts on row 0, which update then copies into GameData.character.
	    	menu.setSelectedIndex(savedIndex=0);
	    	menu.refresh();
	    }
	    else if(this.kind==9)
	    {
	     // Shows the target for the first threshold the score is still below. Each branch adds
	     // four rows, so rowIndex ends at 4. A score at or above GameConfig.maxScore adds no rows.
	     menu.setLayout(1, 9, 3);
	     // The title carries the current total, so the rows below only name the next target.
	     menu.setTitle(Device.getText(60)+" "+GameData.computeTotal(), null, 3);
	      menu.setFonts(GameData.headerStyle, GameData.defaultStyle, GameData.defaultStyle);
		
		
		    if(GameData.computeTotal()<GameConfig.starGoals[0]){
		    		  menu.addItem(rowIndex, 1,Device.getText(158), null, -1);
		    		  rowIndex ++;
		    		  menu.addSpriteItem(rowIndex, 1,"x "+GameConfig.starGoals[0],Resources.getSprite(131128),-1);
		    		  rowIndex ++;
		  		menu.addItem(rowIndex,1,Device.getText(89),null,-1);
		  	  rowIndex++;
		  	menu.addItem(rowIndex,1,Device.getText(90),null,-1);
		  	  rowIndex++;

		  }
		    else if(GameData.computeTotal()<GameConfig.starGoals[1]){
		    	menu.addItem(rowIndex,1,Device.getText(158), null, -1);
		  		  rowIndex ++;
		    	 menu.addSpriteItem(rowIndex,1,"x "+GameConfig.starGoals[1],Resources.getSprite(131128),-1);
	  		  rowIndex ++;
	  		menu.addItem(rowIndex,1,Device.getText(89),null,-1);
	  		  
	  		  rowIndex++;
	  		menu.addItem(rowIndex,1,Device.getText(90),null,-1);
	  		  
	  		  rowIndex++;
		    }
		    else if(GameData.computeTotal()<GameConfig.starGoals[2]){
		   
		    	menu.addItem(rowIndex,1,Device.getText(158),null,-1);
		    	 rowIndex++;
		    	menu.addSpriteItem(rowIndex,1,"x "+GameConfig.starGoals[2],Resources.getSprite(131128),-1);
	  	  rowIndex ++;
	  	menu.addItem(rowIndex,1,Device.getText(89),null,-1);
	  	  rowIndex++;
	  	menu.addItem(rowIndex,1,Device.getText(90),null,-1);
	  	  rowIndex++;
		    }
			else if(GameData.computeTotal()<45){
			    	
			    	menu.addItem(rowIndex,1,Device.getText(158),null,-1);
			    	 rowIndex++;
			 menu.addSpriteItem(rowIndex,1,"x "+45,Resources.getSprite(131128),-1);
		  	  rowIndex ++;
		  	menu.addItem(rowIndex,1,Device.getText(89),null,-1);
		  	  rowIndex++;
		  	menu.addItem(rowIndex,1,Device.getText(111),null,-1);
		  	rowIndex++;}
			else if(GameData.computeTotal()<60){
			
				menu.addItem(rowIndex,1, Device.getText(158),null, -1);
				 
				 rowIndex ++;
				 menu.addSpriteItem(rowIndex,1,"x "+60,Resources.getSprite(131128),-1);
				 
				  rowIndex ++; 
				  menu.addItem(rowIndex,1,Device.getText(89),null,-1);
				 
				  rowIndex++;
				  menu.addItem(rowIndex,1,Device.getText(112),null,-1);	
				  rowIndex++;
			}
			else if(GameData.computeTotal()<GameConfig.maxScore){
				
				menu.addItem(rowIndex,1, Device.getText(158),null, -1);
				 
				 rowIndex ++;
				 menu.addSpriteItem(rowIndex,1,"x "+GameConfig.maxScore,Resources.getSprite(131128),-1);
				 
				  rowIndex ++; 
				  menu.addItem(rowIndex,1,Device.getText(89),null,-1);
				 
				  rowIndex++;
				  menu.addItem(rowIndex,1,Device.getText(35),null,-1);	
				  
				  rowIndex++;
			}

	    }
	    else
	    {
	    	// Default single-text layout used by every kind other than 8 and 9.
	    	menu.setLayout(1, 4, 3);
	        if (contentId != -1)
	        {
	            if (replacement != null)
	            {
	                // Device.format fills the content text with the replacement strings before any
	                // row is built.
	                text = Device.format(Device.getText(contentId), replacement);
	            }
	            else    
	                text = Device.getText(contentId);
	        }
	       
	        if (titleId == -1)
	        {
	            // The hint layout needs an item taken, hint slot 2 unseen and mode 0; text must
	            // already be set, since addNestedPanel reads the field.
	            if (Game.itemTaken && GameData.hintShown[2] == 0 &&GameData.mode ==0)
	            {
	            	addNestedPanel(menu);
	            }
	            else if (Game.caughtHintShown  && GameData.mode ==0)
	            {
                	// The caught hint flag is cleared after use, so that layout is shown once per
                	// hint.
                	addNestedPanel(menu);
	                if (Game.caughtHintShown)
	                    Game.caughtHintShown = false;
	            }
	            else{
	            	
	            	// For kind 2 the else below is skipped, so the result popup keeps the time
	            	// text and marks the background as suppressed.
	            	if (this.kind ==2)
		            {
		                suppressed = true;
		                
		            }
	            	else
	          	if (titleId == -1 && contentId == -1)
	          	{
	          		time = "";
	          	}
	            	
	              // Reached by every popup without a title that is not showing a hint, including
	              // kind 2.
	              menu.addItem(rowIndex, 1,text +time, null, -1);
	           
	            }
	            
	        }
	        else{
	        	// Kind 7 builds a two-row side panel, full screen width and a third of the screen
	        	// height plus 50, drawn by paint at a third of the height.
	        	if(kind == 7){
	        		time= "";
	        		 subPanel = new Menu();
	                 subPanel.setLayout(0, 2, 3);
	                 subPanel.setTitle(null, null, 1);
	                 subPanel.addItem(0, 0, Device.getText(16), null, 0);
	                 subPanel.addItem(1, 0, Device.getText(17), null, -3);
	                 subPanel.setSize(Device.getScreenWidth(), Device.getScreenHeight()/3+50);
	        	}
	        	
	        	// Row text is the title followed by the content text, if any, and the time text.
	        	if(contentId != -1)
	        		 menu.addItem(rowIndex,1,Device.getText(titleId)+text+time, null, -1);
	        	else
	        		menu.addItem(rowIndex,1,Device.getText(titleId)+time, null, -1);
	        }
	    }
	    if (height == -1)
	    {
	        // The preferred height is capped at 90% of the screen: 320 pixels gives a cap of 288.
	        menuHeight = menu.getPreferredHeight(width, Device.getScreenHeight() * 90 / 100);
	        menu.setSize(width, menuHeight);
	        this.height = menuHeight;
	    }
	    else
	        menu.setSize(width, (this.height + 0));
	    // Refresh after sizing so the menu lays out for the final size.
	    menu.refresh();
	}

	
	
	/**
	 * Switches the given menu to a container layout holding one child with an empty row and the
	 * text plus time row, then selects that child.
	 */
	private void addNestedPanel(Menu menu2) {
		String myText="";
		String time = Device.getText(160) ;
		menu2.setLayout(3, 1, 3);
		Menu[] child = new Menu[1];
		int row = 0;
		child[0] = new Menu();
		child[0].setLayout(1,4, 3);
		child[0].addItem(row++, 1, myText, null, -1);
		child[0].addItem(row, 1, text + time, null, -1);
		menu2.addChild(0, child[0]);
		menu2.setSelectedIndex(0);
	}
 /**
  * Draws the background only for compact popups; the menu and result parts only once visible; the
  * kind 7 side panel whenever it exists.
  */
 public void paint(Graphics g)
 {
	  
    // Below 75 of 300 (a quarter open) nothing is drawn, so the first frames of opening and the
    // last of closing are blank.
    if(progress < 75)
        return;
    if (compact)
    {
        this.drawBackground(g);
    }
   menuTop= 0;
   
    // drawingSub is raised only around this call so code run during the side panel's paint can
    // detect it.
    if(kind==7 && subPanel !=null)
    {
    	drawingSub=true ;
    	subPanel.paint(g, 1, screenHeight/3);
    	drawingSub=false ;
    }
    		
    if (menu != null && getState() == 2)
    {
    	// left and top are shared with the result drawing methods; left is only updated by
    	// drawBackground, so non-compact popups keep its last value.
    	menuTop = top-0;

    	// Kind 7 menus are lifted 40 pixels, clear of the side panel drawn at a third of the
    	// screen height.
    	if(kind==7 )
    		menuTop -= 40;
        menu.paint(g, ((screenWidth / 2) - (width / 2)), menuTop);
        if (this.kind ==2)
        {
            if (unlocked[0] == 1)
            	drawScore(g);
            // The coin display is skipped for levels whose coin target is 0.
            if (unlocked[1] == 1 && GameConfig.coinTargets[Game.level] > 0 )
            {
                drawStars(g, Game.coinsCollected, GameConfig.coinTargets[Game.level]);
            }
           if (unlocked[2] == 1 && GameData.mode!=1)
            {
            	
            	drawTime(g,Game.minutes,Game.seconds);
            }
            if (unlocked[3] == 1)
            {
            	drawLevel(g,Game.score);
            }
            if (unlocked[4] == 1)
            {
            	// Part 4 shows text 157 in mode 1 and the rating sprites otherwise.
            	if(GameData.mode==1)
            		drawMessage(g);
            	else{
                	drawRating(g,Game.stars);
            	}
            }
           
        }
    }
    }
 
 private void drawMessage(Graphics g) {
		// Centred text placed at anchor 1 plus a third more than top.
		GameData.headerStyle.drawString(g,Device.getText(157), Device.getScreenWidth() >> 1, anchors[1].getY() + top*4/3, Graphics.HCENTER|Graphics.TOP);
	}



 /**
  * Positions one, two or three rating sprites for a rating of 1, 2 or 3; modes 1 and 2 always
  * place all three. It sets positions only and draws nothing with g.
  */
 private void drawRating(Graphics g, int des) 
 {
 
 	
     if (des == 3 || GameData.mode==1 || GameData.mode ==2)
     {
         sprites[6].setPosition(left + anchors[1].getX(), anchors[1].getY() + top);
         sprites[7].setPosition(left + anchors[2].getX(), anchors[2].getY() + top);
         sprites[8].setPosition(left + anchors[3].getX(), anchors[3].getY() + top);
     }
     else if (des == 2)
     {	
         sprites[6].setPosition(left + anchors[1].getX(), anchors[1].getY() + top);
         sprites[7].setPosition(left + anchors[2].getX(), anchors[2].getY() + top);
     }
     else if (des == 1)
     {
         sprites[6].setPosition(left + anchors[1].getX(), anchors[1].getY() + top);
     }
 }
 
 private void drawScore(Graphics g)
 {
	
	 // textX and textY are the lives position: anchor 4 plus the HUD sprite's own anchor 0.
	 textX =(left + anchors[4].getX())+(Game.hudSprite.getAnchor(0).getX());
	 textY =  (top + anchors[4].getY())+(Game.hudSprite.getAnchor(0).getY());
     if (GameData.mode == 0)
     {
         if(GameConfig.coinTargets[Game.level] > 0)
         {
           Game.hudSprite.setPosition(left + anchors[4].getX(), anchors[4].getY() + top);
         }
         else
         {    
             // Without a coin target the HUD sprite is centred horizontally instead of placed at
             // anchor 4.
             Game.hudSprite.setPosition(Device.getScreenWidth() /2-Game.hudSprite.getWidth() / 2, anchors[4].getY() + top);
         }
         if (Game.lives < 1)
         {
           // Fewer than one life clamps to frame 0, so a negative count never reaches setFrame.
           Game.livesSprite.setFrame(0);
         }
         else
         {
           Game.livesSprite.setFrame(Game.lives);
         }
         if(GameConfig.coinTargets[Game.level] > 0)
           Game.livesSprite.setPosition(textX ,textY);
         
         else{
             // Matches the centred HUD: its centred left edge plus its anchor 0.
             textX = (Device.getScreenWidth() >> 1) - ((Game.hudSprite.getWidth() >> 1)) + (Game.hudSprite.getAnchor(0).getX()) ;
             Game.livesSprite.setPosition(textX ,textY);
         }
     }
     else if (GameData.mode == 1)
     { 
         if(GameConfig.coinTargets[Game.level] > 0)
         {
           Game.hudSprite.setPosition(left + anchors[4].getX(), anchors[4].getY() + top);
           // Mode 1 writes the goal count as text, 4 pixels left and a quarter font height above
           // the lives position.
           GameData.defaultStyle.drawString(g, "" + Game.goalsReached, textX-4, textY - (GameData.defaultStyle.getHeight() >> 2), Graphics.TOP|Graphics.LEFT);
         }
         else
         { 
         	Game.hudSprite.setPosition(Device.getScreenWidth() /2-Game.hudSprite.getWidth() / 2, anchors[4].getY() + top);
         	textX = (Device.getScreenWidth() >> 1) - ((Game.hudSprite.getWidth() >> 1)) + (Game.hudSprite.getAnchor(0).getX()) ;
         	GameData.defaultStyle.drawString(g, "" + Game.goalsReached, textX-4, textY - (GameData.defaultStyle.getHeight() >> 2), Graphics.TOP|Graphics.LEFT);
         }
     }
 	
 }
 
 /**
  * Places the coin icons and the digit strip at anchors 5 to 8 relative to the popup's left and
  * top.
  */
 private void drawStars(Graphics graphics, int stars, int limit)
 {
     sprites[0].setPosition(left + anchors[5].getX(), anchors[5].getY() + top);
     sprites[4].setPosition(left + anchors[7].getX(), anchors[7].getY() + top);
     
     sprites[5].setFrame(stars);
     sprites[5].setPosition(left + anchors[6].getX(), anchors[6].getY() + top);
     
     sprites[5].setFrame(limit);
     sprites[5].setPosition(left+anchors[8].getX() ,anchors[8].getY() + top );
 }
 
 private void drawTime(Graphics graphics, int minutes, int seconds)
 {
     // Estimated total width: one digit-frame width per character of Game.timeText plus the widths
     // of label 147 and a colon; used only to place the label.
     textWidth = ((sprites[5].getFrameWidth(0) * Game.timeText.length())) + (GameData.defaultStyle.stringWidth(Device.getText(147)) + GameData.defaultStyle.stringWidth(":"));
     numberText =""+ minutes;
     cursorX = left + anchors[11].getX();
     
     // Digits are printed from the most significant one: for minutes 125, position 0 divides twice
     // (1), position 1 once (12 % 10 = 2), position 2 not at all (5).
     for(int i = 0; i != numberText.length(); i++)
     {
         digit = minutes;
         for (int j = 0; j != numberText.length() - i - 1; j++)
         digit /= 10;
         
         sprites[5].setFrame(digit % 10);
         sprites[5].paint(graphics, cursorX+5, top + anchors[11].getY()+2);
         cursorX += sprites[5].getFrameWidth(digit % 10);
     }
     
     GameData.defaultStyle.drawString(graphics, "  : ", cursorX, anchors[9].getY() + top - ((sprites[5].getHeight() >> 2))+2, Graphics.TOP|Graphics.LEFT);
     cursorX += GameData.defaultStyle.stringWidth( " : " );
     
     // Seconds below ten get a leading zero frame, so 7 prints as 0 then 7.
     digit = seconds;
     // seconds below ten get a leading zero
     if(seconds / 10 == 0)
     {
         sprites[5].setFrame(0);
         sprites[5].paint(graphics, cursorX, top + anchors[11].getY()+2);
         cursorX += sprites[5].getFrameWidth(digit % 10);
     }
     numberText = ""+ seconds;
     for(int i = 0; i != numberText.length(); i++)
     {
         digit = seconds;
         for (int j = 0; j != numberText.length() - i - 1; j++)
             digit /= 10;
         sprites[5].setFrame(digit % 10);
         sprites[5].paint(graphics, cursorX+4, top + anchors[11].getY()+2);
         cursorX += sprites[5].getFrameWidth(digit % 10);
     }
           
     // Label 147 is centred on the estimated width minus 20: screen 240 and width 100 give x = 60.
     GameData.defaultStyle.drawString(graphics, Device.getText(147), (Device.getScreenWidth() - 20 - textWidth) >> 1, anchors[9].getY() + top, Graphics.TOP|Graphics.LEFT);
 }
 
 /**
  * Centres the score label, then draws the number with the digit strip in slot 2, centred inside
  * the popup width.
  */
 private void drawLevel(Graphics graphics, int levels)
 {
     titleWidth = GameData.defaultStyle.stringWidth(Game.scoreLabel);
     GameData.defaultStyle.drawString(graphics, Game.scoreLabel, (Device.getScreenWidth() - titleWidth) >> 1, anchors[12].getY() + top, Graphics.TOP|Graphics.LEFT);
     
     
     
     numberText = ""+levels;
     textWidth = (sprites[2].getFrameWidth(0) * numberText.length());
     // Centring assumes every digit is as wide as frame 0: width 200, frame width 10 and value 345
     // give textWidth 30 and cursorX = left + 85.
     cursorX = left + ((width - textWidth) >> 1);
     for(int i = 0; i != numberText.length(); i++)
     {
         digit = levels;
         for (int j = 0; j != numberText.length() - i - 1; j++)
         digit /= 10;
         
         sprites[2].setFrame(digit % 10);
         sprites[2].paint(graphics, cursorX, top + anchors[13].getY() +5);
         cursorX += sprites[2].getFrameWidth(digit % 10);
     }
 }
 
 public final void drawBackground(Graphics graphics)
 {
     // Scales both sides by progress/300, capped at the full size: width 200 at progress 150 gives
     // 100.
     int progressW = Math.min(width, width * Math.abs(progress) / 300);
     int progressH = Math.min(height, height * Math.abs(progress) / 300);
     
     int offsetX = (screenWidth >> 1) - (progressW >> 1);
     int offsetY = top;
     int progressW1 =progressW;
     int progressH1 =progressH;
     // The only place left is set; the result drawing methods read it, so it must run before them
     // each frame for their positions to follow the popup.
     left=offsetX;
         if((kind != 7 && !suppressed))
          {
           
             graphics.setColor(0x37AFD7);
             // The panel extends 20 pixels left, 10 right, 10 above and 40 below the scaled popup
             // area, outlined one pixel outside that box.
             graphics.fillRect(offsetX-20, offsetY-10, progressW1+30, progressH1+50);
             
             graphics.setColor(0);
             graphics.drawRect(offsetX - 1-20, offsetY - 1-10, progressW1 + 1+30, progressH1 + 1+50);
            
          }
     
    else         
    {
    	
    	 graphics.setColor(0x37AFD7);
         // Kind 7 and suppressed popups get a full-width band from the top of the screen, 110
         // pixels taller than the scaled height.
         graphics.fillRect(0, 1, screenWidth+2, progressH1+110);
         
         graphics.setColor(0);
         graphics.drawRect(0, 0, screenWidth+2, progressH1 + 1+110);
       
    }
  }
 
 /**
  * Advances the current state by frameCount time units; the open and close animations take 300
  * units each.
  */
 public void update(int frameCount) 
 {
	    switch(getState())
	    {
	        case 1: 
	            // With frameCount 40 the count goes 40, 80, ... 280 and then caps at 300,
	            // switching to visible on the eighth call.
	            progress = Math.min(progress+frameCount, 300);
	            if(progress == 300)
	            	setState(2);
	            break;
	            
	        case 2: 
	        if (kind == 7)
	          {
	                if(subPanel != null)
	                {
	                	// Read before the panel's update, so lastSelected trails the panel's
	                	// selection by one update.
	                	lastSelected=	subPanel.getSelectedIndex() ;
	                	subPanel.update(frameCount);
	                }
	            }
	       
	        if(kind == 8)
	        { 
	            // The kind 8 selection is copied every visible update, so GameData.character
	            // always matches the highlighted row.
	            GameData.character = menu.getSelectedIndex();
	        }
	        else if (this.kind == 2)
	        {
	            // reveals the next part of the result every 300 time units
	            frameCounter += frameCount;
	            // After all five parts are revealed the count stops; frameCounter keeps growing
	            // but nothing more happens.
	            if (frameCounter >= 300 && unlockCount < 5)
	            {
	            	
	                frameCounter = 0;
	                unlocked[unlockCount] = 1;
	                unlockCount++;
	            }
	            // Only the rating sprites that drawRating places for the current rating are
	            // animated.
	            if (Game.stars == 3)
	            {
	                sprites[6].update(frameCount);
	                sprites[7].update(frameCount);
	                sprites[8].update(frameCount);
	            }
	            else if (Game.stars == 2)
	            {
	                sprites[6].update(frameCount);
	                sprites[7].update(frameCount);
	            }
	            else if (Game.stars == 1)
	            {
	                sprites[6].update(frameCount);
	            }
	        }
	        scrollOffset += frameCount;
	        if (menu != null)
	            menu.update(frameCount);
	        break;
	        
	        case 3: 
	            // Closing runs progress back down to 0; only then does the popup become hidden and
	            // suppressed reset.
	            progress = Math.max(progress-frameCount, 0);
	            if(progress == 0)
	            {
	                suppressed = false;
	                setState(0);
	            }
	            break;
	    }
	}
 
 
 /**
  * Acts only in state 2; type 0 and 1 key events go through game actions, type 3 events are
  * filtered by raw key code per kind.
  */
 public void handleKey(int key, int type) 
 {
	switch (getState())
	{
	case 2:
	
	if(type == 0  || type == 1)
	{ 
	    int command = Device.getGameAction(key);
	    // The side panel, if present, sees every key before the popup handles it.
	    if(subPanel!=null)
	    	subPanel.keyEvent(key,type);
	    switch (command)
	    {
	        case 53:
	            if (type == 0)
	            {
	                // For a kind 2 result with lives left, the first action 53 press reveals all
	                // five parts and the next one closes.
	                if (kind == 2 && Game.lives > 0)
	                { 
	                    if (unlocked[4]==1)
	                    {
	                        close();
	                        break;
	                    }
	                    for (int i = 0; i < unlocked.length; i++)
	                    {
	                        unlocked[i] = 1;
	                    }
	                }
	                else
	                {
	                	if (kind ==8 || kind ==9) 
		                	{
		                		// Kinds 8 and 9 report the key only when the chosen character is
		                		// unlocked: character 1 needs a total of 45, character 2 needs 60.
		                		if(GameData.computeTotal()>=45 || GameData.character!=1)
		                    	       if( GameData.computeTotal()>=60 || GameData.character!=2)
		                    Game.keyState = key;
		                	}
	                	if(kind ==7)
	                		Game.keyState= key;
	                	if(kind ==10)
	                	{
	                		Game.keyState= key;
	                	}
	                	if(kind ==5)
	                	{
	                		Game.keyState= key;
	                	}
	                	// The same lock test applies to every kind reaching this branch; a locked
	                	// selection keeps the popup open.
	                	if(GameData.computeTotal()<45 && GameData.character==1 || GameData.computeTotal()<60 && GameData.character==2) 
	                		
	                		break;
	                	else 
	                    close();
	                }
	            }
	            break;
	            
	        default: 
	            if (menu != null)
	                menu.keyEvent(key, type);
	    }
	}
	else if(type == 3)
	{
		
	    // Only key codes 1, 2, 7, 0 and 14 are acted on; each kind accepts its own subset below.
	    if((type == 3 && key == 1) || (type == 3 && key == 2) || (type == 3 && key == 7) || (type == 3 && key == 0) || (type == 3 && key == 14))
	    {
	        if(kind == 8)
	        {
	            // Kind 8 closes only on key 0, under the same unlock rule as above.
	            if(type == 3 && key == 0 && (GameData.computeTotal()>=45 || GameData.character!=1) && (GameData.computeTotal()>=60 || GameData.character!=2))
	            {
	            	Game.pendingKey = key;
	            	close();
	            }
	        }
	        else if(kind == 9)
	        {
	            Game.pendingKey = key;
	            close();
	        }
	      
	        else if(kind ==7 )
	        {
	        	if((type == 3 && key == 2)||(type == 3 && key == 7))
	        	{
		            Game.pendingKey = key;
	        		close();
	        	}
	        }
	        else if(kind ==10 )
	        {
	        	if(type == 3 && key == 14)
	        	{
	        		Game.pendingKey = key;
	        		close();
	        	}
	        }
	        else if(kind ==5 )
	        {
	        	if(type == 3 && key == 14)
	        	{
	        		Game.pendingKey = key;
	        		close();
	        	}
	        }
	        else
	        {
		          // Other kinds close on any listed key, unless the lock rule above holds for the
		          // current character.
		          if(GameData.computeTotal()<45 && GameData.character==1 || GameData.computeTotal()<60 && GameData.character==2) 
	                	break;
	        	else
	            	close();
	        }
	    }
	    
	}
	break;
	}
}


 public void close()
	{
	
	  setState(3);
	 // Kinds 5, 7, 8, 9 and 10 report through keyState or pendingKey instead, so they skip
	 // this callback.
	 if(kind != 10&&kind != 5&& kind != 7&& kind != 8&& kind != 9)
	   Game.clearKeys();
			
	}
 // states: 0 hidden, 1 opening, 2 visible, 3 closing
 public void setState(int state)
 {
     // Entering the visible state forces progress to 300, so a popup set visible directly draws at
     // full size at once.
     if (state == 2)
         progress = 300;
     this.state = state;
 }
 
 public int getState()
 {
     return state;
 }
 
 public void setCommand(int id, int x)
 {
       // Forwards the command to the menu and refreshes it so the new command takes effect in the
       // layout.
       menu.setCommand(id, x);
     menu.refresh();
 } 
}
