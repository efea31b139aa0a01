/*
 * Runs the game's frame loop on its own thread and moves through four screens held in screen.
 * Screen 1 shows two splash images, 2 asks whether to turn music on, 3 hands work to a TitleMenu
 * and 4 to a GameScreen. Each pass of run() sleeps, flushes pending repaints, updates and renders
 * the current screen into an off-screen image, then requests a repaint, and paint() copies that
 * image to the display. Keys are routed by screen, and each of screens 3 and 4 drops the other's
 * object while it runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    public Graphics     graphics;
    public Image        backBuffer;
    /**
     * Current screen: 1 splash, 2 sound prompt, 3 title menu, 4 play. keyPressed, updateScreen and
     * renderScreen all switch on it.
     */
    public static byte  screen       = 1;
    private Image       splashImage  = null;

    /**
     * Counts down by one per frame from 0 while screen 1 runs, and its value decides which splash
     * image is loaded and when the prompt appears.
     */
    private short       splashTimer;
    private boolean     stopped;
    private TitleMenu   titleMenu    = null;
    private GameScreen   playScene = null;

    public GameCanvas()
    {
        stopped = false;
        // The back buffer must exist before the loop thread starts, because every pass of the loop
        // renders into graphics.
        initGraphics();
        new Thread(this).start();
    }

    private void initGraphics()
    {
        setFullScreenMode(true);
        backBuffer = Image.createImage(GameState.width, GameState.height);
        graphics = backBuffer.getGraphics();
        setScreen((byte) 1);
    }

    public void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameState.width, GameState.height);
        g.drawImage(backBuffer, GameState.width >> 1, GameState.height >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0x00ff00);
        g.setClip(0, 0, GameState.width, GameState.height);
    }

    public void run() // thread for game loop             
    {
        while (!stopped)

        {
            try
            {
                // Paces the frames; an interrupted sleep is ignored and the frame runs anyway.
                Thread.sleep(80);
            }
            catch (Exception e)
            {
            }

            // Flushes the last requested paint before this frame overwrites the back buffer that
            // paint() copies.
            serviceRepaints();
            updateScreen();
            renderScreen();
            repaint();
        }
    }

    public void keyPressed(int key)
    {
        // Keys on the splash screen match no case and are ignored.
        switch (screen)
        {
        case 2:
            // On the prompt, -6 turns music on and -7 turns it off; either key moves on to the
            // title menu, and other keys are ignored.
            switch (key)
            {

            case -6:
                GameState.soundOn = true;

                setScreen((byte) 3); 
                break;
            case -7:

                GameState.soundOn = false; 


                setScreen((byte) 3); 
                break;
            }
            break;
        case 3:
            if (titleMenu != null)
                titleMenu.keyPressed(key);
            break;
        case 4:
            GameScreen scene = playScene;
            if (scene != null)
                scene.handleKey(key);
            break;
        }
    }

    public void keyReleased(int key) {
      	// Releases go to the play scene on any screen, as long as one exists.
      	GameScreen scene = playScene;
      	if (scene != null){
      		scene.releaseKey(key);	
      	 }
    }
    
    public void setScreen(byte state)
    {
        switch (state)
        {
        case 1:
            splashTimer = 0;
            break;
        case 3:

            if (titleMenu == null)
            {
                titleMenu = new TitleMenu();
                titleMenu.reset();
            }
            
            break;
        case 4:
            if (playScene == null)
            {
                playScene = new GameScreen();
                playScene.reset();
            }
          // Runs even on a scene created just above, so every entry into screen 4 starts from a
          // reset.
          if (playScene != null)
                playScene.reset();
            break;
        }
        screen = state;
    }

    private void updateScreen()
    {
        switch (screen)
        {
        case 1:
            // Splash timeline: lg01 is loaded at timer 0, retried each frame while missing down to
            // -10, and shown until -11. There it is dropped and the timer jumps to -13, so lg02
            // loads in the same frame and shows until -23, when the prompt takes over. If lg01
            // never loads, the -11 branch is skipped and lg02 still appears once the count passes
            // -13.
            if ((splashTimer >= -10) && (splashImage == null))
                splashImage = GraphicsUtil.loadImage("/lg01");
            if (splashTimer == -11 && splashImage != null)
            {
                splashImage = null;
                splashTimer = -13;
            }
            if (splashTimer <= -13)
            {
                if (splashImage == null)
                    splashImage = GraphicsUtil.loadImage("/lg02");

            }

            if (splashTimer <= -23)
            {
                splashTimer = 3;
                // Assigned directly, so the per-screen setup in setScreen is not run for screen 2.
                screen = 2;
                if (splashImage != null)
                    splashImage = null;
                return;
            }

            splashTimer--;
            break;
        case 3: 
            // Any play scene left from an earlier game is dropped while the title is showing.
            if (playScene != null)
            {
                if (playScene.player != null)
                    playScene.player = null;
                playScene = null;
            }

            if (titleMenu != null)
            {
                titleMenu.update();
                if (titleMenu.getFinished() == true)
                {
                    setScreen((byte) 4);
                }
            }
            break;

        case 4: 
            if (titleMenu != null)
            {
                titleMenu.release();
                titleMenu = null;
                // The menu's images are now unreachable, and a collection is requested so their
                // memory can be reclaimed.
                System.gc();
            }
            if (playScene != null)
                playScene.update();
            break;
        }
    }

    private void renderScreen()
    {

        switch (screen)
        {
        case 1:
            drawSplash(graphics);
            break;
        case 2:
            drawSoundPrompt(graphics);
            break;
        case 3:
        	
            if (titleMenu != null)
                titleMenu.render(graphics);
            break;

        case 4:
            if (playScene != null)
                playScene.drawFrame(graphics);
            break;
        }
    }

    private void drawSplash(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameState.width, GameState.height);

        if (splashImage != null)
            g.drawImage(splashImage, GameState.width >> 1, GameState.height >> 1, Graphics.VCENTER| Graphics.HCENTER);
    }

    private void drawSoundPrompt(Graphics g)
    {
        String[] messages =
        {
                "是否打开音乐？", "是", "否"
        };
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.fillRect(0, 0, GameState.width, GameState.height);
        g.setColor(0xFFFFFF);

        for (int idx = 0; idx < messages.length; idx++)
        {
            // soundPromptPos holds one x, y, anchor triple per message, so message 1 uses entries
            // 3, 4 and 5.
            g.drawString(messages[idx], GameState.soundPromptPos[(idx * 3)],
                    GameState.soundPromptPos[(idx * 3) + 1],
                    GameState.soundPromptPos[(idx * 3) + 2]);

        }
    }
}
