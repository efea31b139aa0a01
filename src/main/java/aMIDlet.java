/*
 * Boots the game: startApp creates one shared GameCanvas and shows it, and quitApp ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class aMIDlet extends MIDlet
{
    public static GameCanvas instance = null;
    private static aMIDlet   midlet   = null;

    protected void startApp()
    {
        midlet = this;
        // A repeated startApp call reuses the existing canvas.
        if (instance == null)
            instance = new GameCanvas();
        Display.getDisplay(this).setCurrent(instance);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public static void quitApp()
    {
        // Works only after startApp has set midlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
