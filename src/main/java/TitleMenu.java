/*
 * Drives the title sequence in three stages chosen by state. Stage 3 slides three picture strips
 * in and waits for a key. Stage 1 shows a loading bar while music and title images are set up.
 * Stage 2 runs the press-any-key prompt and the menu, whose sub-screens are picked by menuState.
 * GameCanvas calls update() then render() once per frame and forwards keys to keyPressed(), which
 * only raises input flags in GameState; update() reads those flags and clears them. Finishing the
 * intro or finding a save calls setFinished(true), which GameCanvas polls to start play before
 * calling release().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleMenu
{

    private boolean blink = true;
    /**
     * Stage: 3 slide-in strips, 1 loading bar, 2 title and menu. reset() starts at 3.
     */
    private byte    state = 3;

    /**
     * Loading progress in stage 1, raised by 20 per frame up to 80.
     */
    private short   timer = 0;
    private Image   bgImage    = null;
    private Image   titleText  = null;
    private Image   choice1Image  = null;
    private Image   choice2Image = null;

    private Image   stateImage = null;

    /**
     * Sub-screen in stage 2: 1 press any key, 2 menu, 3 load save, 4 intro, 5 controls, 6 quit
     * prompt, 7 about.
     */
    private byte    menuState  = 1;

   

    /**
     * Width in pixels of the revealed part of sImage, grown by 4 per frame once the intro text has
     * scrolled away.
     */
    private short   slideX;
    public  SaveStore saveStore;
    private Image   sImage  = null;
    
    private boolean textDone = false;
    /**
     * Menu row from 0 to 6, wrapping at both ends.
     */
    private byte    selectedIndex = 0;
    /**
     * Cursor wobble, cycling 0, 1, 2, 3 with one step per frame.
     */
    private byte    offsetX = 0;
    public HudPanel player  = null;
    private boolean finished;
    
    private Image    mn1Image;
    private Image    mn2Image;
    private Image    mn3Image;
    private Image    ab1Image;
    private Image    ab2Image;
    private Image    ab3Image;
    
    
    /**
     * Strips 1 and 3 start 240 pixels to the right and strip 2 starts 240 to the left; each slides
     * to 0.
     */
    private int      mn1X   = 240;
    private int      mn2X   = -240;
    private int      mn3X   = 240;
    /**
     * Set when SaveStore.open("SAVE") returns null, and only then does the load sub-screen draw
     * its notice.
     */
    public boolean noRecord;
    
    
   

    private void drawSplash(Graphics g)
    {
        g.setColor(0x0);
        g.fillRect(0, 0, GameState.width, GameState.height);

        GraphicsUtil.drawPanel(g, 53, 133, 135, 50);

        GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "启动游戏..", 120, 145,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x5c2716);
        // The filled length is timer, growing by 20 per frame inside an outline 80 pixels wide.
        GraphicsUtil.drawBar(g, timer, 80, 165, 80, 7);
    }

    private void drawPressAnyKey(Graphics g)
    {
        String message = "请按任意键";
        g.setColor(0x5c2716);
        g.drawString(message, GameState.width >> 1, GameState.height >> 1,
                Graphics.TOP | Graphics.HCENTER);
    }

    private void drawBackground(Graphics g)
    {
        g.setColor(0x0);
        g.fillRect(0, 0, GameState.width, GameState.height);
        // bgImage stays null until frame 60 of the loading stage, or for good if it fails to load,
        // leaving only black.
        if (bgImage != null)
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTitleText(Graphics g)
    {
        if (titleText != null)
        {
            g.drawImage(titleText, 120, 10,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }


    

    private void drawIntro(Graphics g)
    {
        
        final String introText = "这是一个开心轻松的江湖传奇，没有血海深仇，没有生离死别，有的只是爆笑幽默而又温馨的江湖冒险。请您忘记生活中的烦恼吧，专心体验一把江湖的快乐生活：宝剑、杏花、美酒，还有姑娘...o(∩_∩)o...哈哈！";

        
        g.setColor(0x5c2716);
        // The text starts 320 pixels below the top and scrolls up. When it has passed, the offset
        // is reset and scrolling flips from true to false. The offset then stays 0, so this check
        // cannot pass again on later frames.
        if (GraphicsUtil.drawWrappedText(g, introText, 10, 0,
                227, 310, 320))
        {
            GameState.scrollOffset = 0;
            GameState.scrolling = !GameState.scrolling;
            textDone = true;
        }

        if (textDone)
        {
            if (sImage != null)
            {
                // reveal the picture from its right edge as slideX grows
                g.setClip(
                        120 + (sImage.getWidth() >> 1)
                                - slideX, 10, 1 + slideX, 208);

                g.drawImage(sImage, 120, 10,
                        Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, GameState.width, GameState.height);
            }
            // The bands grow from top and bottom as update() raises textOffset after the picture
            // is fully revealed.
            GraphicsUtil.drawLetterbox(g, GameState.textOffset);
        }
    }

    private void drawMenu(Graphics g)
    {
        if (choice1Image != null)
            g.drawImage(choice1Image, 120, 160,
                    Graphics.VCENTER | Graphics.HCENTER);
        // The cursor sits beside row selectedIndex, 13 pixels per row from y 120, shifted right by
        // offsetX.
        if (stateImage != null)
            g.drawImage(stateImage, 80 + offsetX, 120 + selectedIndex * 13,
                    Graphics.VCENTER | Graphics.HCENTER);

        if (choice2Image != null)
        {
            // Only a 49x13 band of choice2Image at the selected row is drawn over choice1Image;
            // for row 2 the band starts 26 pixels below the image top. render() restores the clip
            // afterwards.
            g.setClip(120 - (choice2Image.getWidth() >> 1),
                    160 - (choice2Image.getHeight() >> 1) + selectedIndex * 13,
                    49, 13);
            g.drawImage(choice2Image, 120, 160,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void render(Graphics g)
    {
        switch (state)
        {
        case 1:
            drawSplash(g);
            break;
        case 2:
            drawBackground(g);
            if (menuState == 1 || menuState == 2)
                drawTitleText(g);
            switch (menuState)
            {
            case 1:
                if (blink)
                    drawPressAnyKey(g);
                break;
            case 4:
                drawIntro(g);
                break;
            case 2:
                drawMenu(g);
                break;

            case 3:
                if (noRecord)
                    {
            	     {
                     GraphicsUtil.drawPanel(g, 53, 103, 135, 50);
 
                     g.setColor(0x5c2716);
                     
                     g.drawString("当前没有记录", 120, 120, Graphics.TOP | Graphics.HCENTER);
                     
                     GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "返回", 236, 317,
                     Graphics.BOTTOM | Graphics.RIGHT);                	
            	     }
                    }
                 break;
            case 5:

                String controls = "菜单界面下，左软键、导航中心键和5键确定，右软键返回或退出，游戏模式下，左软键进入游戏菜单，右软键进入到短信服务菜单。";
                GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "操作方式", 120, 20,
                        Graphics.TOP | Graphics.HCENTER);
          
                
                g.setColor(0x5c2716);
                // Scrolling was switched off when this sub-screen was chosen, so the text stays
                // still, 50 pixels from the top.
                GraphicsUtil.drawWrappedText(g, controls, 10, 0,
                        227, 310, 50);
                
                GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "返回", 236, 317,
                        Graphics.BOTTOM | Graphics.RIGHT);                
                
                break;
            case 6:

                {
                    GraphicsUtil.drawPanel(g, 53, 103, 135, 50);

                    g.setColor(0x5c2716);
                    g.drawString("要退出游戏吗?", 120, 120, Graphics.TOP
                            | Graphics.HCENTER);

                    GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "确定", 4, 317,
                            Graphics.BOTTOM | Graphics.LEFT);
                    GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "返回", 236, 317,
                            Graphics.BOTTOM | Graphics.RIGHT);

                }
                break;
            case 7:

                
                GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "关于", 120, 20,
                        Graphics.TOP | Graphics.HCENTER);   
                
                g.setColor(0x5c2716);
                g.drawString("客服email：support@game.example", 120, 45,
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString("发行：示例出品", 120, 70, Graphics.TOP
                        | Graphics.HCENTER);
                g.drawString("更多精彩游戏尽在：games.example", 120, 95,
                        Graphics.TOP | Graphics.HCENTER);
                
                GraphicsUtil.drawOutlinedText(g, 0xf1bf68, "返回", 236, 317,
                        Graphics.BOTTOM | Graphics.RIGHT); 
                
                break;
            default:
                break;
            }
            break;
        case 3:
        {
    		// Strips are drawn at y 0, 105 and 210, and each gets its side picture once the strip
    		// has reached x 0.
    		g.setColor(0x0);
    		g.fillRect(0, 0, GameState.width, GameState.height);
    		if (mn1Image != null)
    		  g.drawImage(mn1Image, mn1X, 0, Graphics.TOP | Graphics.LEFT);
            if (mn2Image != null)
    		  g.drawImage(mn2Image, mn2X, 105, Graphics.TOP | Graphics.LEFT);
            if (mn3Image != null)
      		  g.drawImage(mn3Image, mn3X, 210, Graphics.TOP | Graphics.LEFT);
            if (mn1X == 0 && ab1Image != null)
        		  g.drawImage(ab1Image, 160, 0, Graphics.TOP | Graphics.LEFT);
            if (mn2X == 0 && ab2Image != null)
        		  g.drawImage(ab2Image, 40, 105, Graphics.TOP | Graphics.LEFT);
            if (mn3X == 0 && ab3Image != null)
        		  g.drawImage(ab3Image, 160, 210, Graphics.TOP | Graphics.LEFT);
        }
            break;
        }

        // drawIntro and drawMenu narrow the clip, so it is widened again for the next frame.
        g.setClip(0, 0, GameState.width, GameState.height);
    }

    public void update()
    {
        switch (state)
        {
        case 1:
        	// The stage 3 pictures are no longer drawn, and dropping them lets their memory be
        	// reclaimed.
        	if (mn1Image != null) mn1Image = null;
        	if (mn2Image != null) mn2Image = null;
        	if (mn3Image != null) mn3Image = null;
        	
        	if (ab1Image != null) ab1Image = null;
        	if (ab2Image != null) ab2Image = null;
        	if (ab3Image != null) ab3Image = null;
        	
            timer += 20;

            // Player setup is spread over frames. At timer 20 the player is created; with a null
            // track it calls load("0"), otherwise setState(3). At 40, with music on and a track
            // present, it gets setState(0) and volume 3.
            if (timer == 20)
            {
                player = new HudPanel();
                if (player.track != null)
                {
                    player.setState(3);
                }
                if (player.track == null)
                    player.load("0");  
            }
            
            if (timer == 40)
            {
                if (GameState.soundOn && player.track != null)
                {
                    player.setState(0);
                    player.setVolume((byte) 3);
                }
            }

            if (timer == 60)
            {
                if (bgImage == null)
                    bgImage = GraphicsUtil.loadImage("/title_bg");
            }

            // Retried every frame until the image loads.
            if (titleText == null)
                titleText = GraphicsUtil.loadImage("/title_font");
            // update runs before render, so the bar is drawn at 20, 40 and 60, and at 80 the stage
            // switches to the title.
            if (timer >= 80)
            {
                timer = 0;
                state = 2;
            }
            break;
        case 2:
            switch (menuState)
            {
            case 1:
                // Toggled every frame, so the prompt shows on alternate frames.
                blink = !blink;

                if (stateImage == null)
                    stateImage = GraphicsUtil.loadImage("/title_state");
                if (choice1Image == null)
                    choice1Image = GraphicsUtil.loadImage("/title_choise_1");
                if (choice2Image == null)
                    choice2Image = GraphicsUtil.loadImage("/title_choise_2");
                break;
            case 4:
                // The title and menu images are dropped while the intro plays.
                if (titleText != null)
                    titleText = null;
                if (choice1Image != null)
                    choice1Image = null;
                if (choice2Image != null)
                    choice2Image = null;
                if (sImage == null)
                    sImage = GraphicsUtil.loadImage("/title_s");
                GameState.loaded = true;
                if (textDone)
                {
                    // Once the text is done, slideX grows by 4 until 120, which takes 30 frames.
                    // textOffset then rises by 20 from 0 to 180 over nine frames, and the next
                    // frame sees 180 > 160, resets it to 0 and finishes the menu.
                    if (slideX >= 120)
                    {
                        if (GameState.textOffset <= 160)
                            GameState.textOffset += 20;
                        else
                        {
                            GameState.textOffset = 0;
                            setFinished(true);
                        }
                    }
                    else
                        slideX += 4;
                }
                break;
            case 2:

                if (offsetX < 3)
                    offsetX++;
                else
                    offsetX = 0;

                // Right soft returns from the menu to the press-any-key prompt with the cursor on
                // row 0.
                if (GameState.rightSoftPressed)
                {
                    selectedIndex = 0;
                    menuState = 1;
                    GameState.rightSoftPressed = false;
                }

                if (GameState.selectPressed)
                {
                    // Rows 3 and 6 match no case, so selecting them does nothing.
                    switch (this.selectedIndex)
                    {
                    case 0:
                    	menuState = 3;
                        break;
                    case 1:
                        GameState.scrollOffset = 0;
                        GameState.scrolling = true;
                        menuState = 4;
                        break;
                    case 2:
                        GameState.scrollOffset = 0;
                        GameState.scrolling = false;
                        menuState = 5;
                        break;

                    case 4:
                        menuState = 7;
                        break;

                    case 5:
                        menuState = 6;
                        break;
                    }
                    GameState.selectPressed = false;
                }

                if (GameState.upPressed)
                {
                    // selectedIndex is a byte, so 0 - 1 gives -1, which wraps to 6; going down, 7
                    // wraps to 0.
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = 6;
                    GameState.upPressed = false;
                }

                if (GameState.downPressed)
                {
                    selectedIndex++;
                    if (selectedIndex > 6)
                        selectedIndex = 0;
                    GameState.downPressed = false;
                }

                break;

            case 3:
            	// The store is opened once per visit. It is set back to null on leaving, so the
            	// next visit checks again.
            	if (saveStore == null)
            		{
            		saveStore = new SaveStore();
            		if (saveStore.open("SAVE") == null)
            		    {
            			noRecord = true;            			
            		    }
            		else
            		{
            			noRecord = false;
            		}
            		}

            		if (noRecord) 
            		{
            			if (GameState.rightSoftPressed)
                        {
                            selectedIndex = 0;
                            menuState = 1;
                            saveStore = null;
                            GameState.rightSoftPressed = false;
                        }
            		
            		} else 
            			{
            			
                        // A save exists: scroll and letterbox state are cleared and the menu
                        // finishes, which hands over to the play screen.
                        GameState.scrollOffset = 0;
                        GameState.scrolling = false;
                        GameState.textOffset = 0;
                        GameState.loaded = false; 
                        saveStore = null;
                        setFinished(true);
            			
            		}
                        
            
            	
                break;

            case 5:
                if (GameState.rightSoftPressed)
                {
                    selectedIndex = 0;
                    menuState = 1;
                    GameState.rightSoftPressed = false;
                }
                break;
            case 7:

                if (GameState.rightSoftPressed)
                {
                    selectedIndex = 0;
                    menuState = 1;
                    GameState.rightSoftPressed = false;
                }
                break;
            case 6:

                if (GameState.rightSoftPressed)
                {
                    selectedIndex = 0;
                    menuState = 1;
                    GameState.rightSoftPressed = false;
                }
                if (GameState.selectPressed)
                {
                    aMIDlet.quitApp();
                    GameState.selectPressed = false;
                }

                break;
            }
            // All input flags are cleared after every stage 2 frame. A key acts only on the next
            // update, and presses that a sub-screen does not read are dropped, not queued.
            GameState.rightSoftPressed = false;
            GameState.upPressed = false;
            GameState.downPressed = false;
            GameState.selectPressed = false;
            break;
            
            case 3:
            	if(mn1Image== null)
            		mn1Image = GraphicsUtil.loadImage("/mn1");
            	if(mn2Image== null)
            		mn2Image = GraphicsUtil.loadImage("/mn2");
            	if(mn3Image== null)
            		mn3Image = GraphicsUtil.loadImage("/mn3");

            	// Strip 1 moves left by 20 pixels per frame, 12 frames from 240. Strip 2 starts
            	// only when strip 1 is at 0, and strip 3 waits for strip 2. Each side picture
            	// loads once its strip has stopped.
            	if (mn1X > 0)
             	  mn1X -= 20;
            	else
            	{
            		mn1X = 0;
            		if(ab1Image== null)
                		ab1Image = GraphicsUtil.loadImage("/ab1");
            		if (mn2X < 0)
            			mn2X += 20;
            		else
            		{
                		mn2X = 0;
                		if(ab2Image== null)
                    		ab2Image = GraphicsUtil.loadImage("/ab2");
                		if (mn3X > 0)
                			mn3X -= 20;
                		else
                		{
                    		mn3X = 0;
                    		if(ab3Image== null)
                        		ab3Image = GraphicsUtil.loadImage("/ab3");
                		}
            		}
            	}
           	// A key counts only after all three strips are in place, because the flag is cleared
           	// at the end of every stage 3 frame.
           	if (mn3X == 0 && mn2X == 0 && mn1X == 0){
            		if (GameState.selectPressed)
            		{
             			state = 1;
            			GameState.selectPressed = false;
            	   }
           		}
            GameState.selectPressed = false;
            break;        
        }
     
     }


    public void keyPressed(int key)
    {
        switch (state)
        {
        case 2:
            switch (menuState)
            {
            case 1:
               
                // Any nonzero key opens the menu.
                if (key != 0)
                    menuState = 2;
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 3:
                // Other sub-screens map keys to flags read by update(): -7 to right soft,
                // KEY_NUM5, -5 and -6 to select, -1 and KEY_NUM2 to up, -2 and KEY_NUM8 to down.
                switch (key)
                {
                
                case -7:
                	GameState.rightSoftPressed = true;
                	break;
                case Canvas.KEY_NUM5:
                case -5: // FIRE
                case -6:	
                    GameState.selectPressed = true;
                    break;
                case -1: // UP
                case Canvas.KEY_NUM2:
                    GameState.upPressed = true;
                    break;

                case -2: // DOWN
                case Canvas.KEY_NUM8:
                    GameState.downPressed = true;
                    break;
                }
                break;
            }
            break;
        case 3:
           // In stage 3 any nonzero key counts as select, and stage 1 ignores keys.
           if (key != 0)
         	 GameState.selectPressed = true;
        	break;       
        }
    }

    public void reset()
    {
        // Prepares a full run from the slide-in stage, with scrolling on for the intro and the
        // strips back off-screen.
        GameState.scrollOffset = 0;
        GameState.scrolling = true;
        GameState.textOffset = 0;
        slideX = 0;
        blink = true;
        finished = false;

        state = 3;        
        menuState = 1;

        timer = 0;
       textDone = false;
        selectedIndex = 0;
        offsetX = 0;
        
        mn1X   = 240;
        mn2X   = -240;
        mn3X   = 240;
    }

    public void release()
    {
        bgImage = null;
        titleText = null;
        choice1Image = null;
        choice2Image = null;
        stateImage = null;
        // The player gets setState(3) before it is dropped.
        if (player != null)
        {
            player.setState(3);
            player = null;
        }
    }

    private void setFinished(boolean finished)
    {
        this.finished = finished;

    }

    /**
     * GameCanvas polls this after each update to switch to the play screen.
     */
    public boolean getFinished()
    {
        return finished;
    }
}
