import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// the music player: one looping track at a time
public class HudPanel
{
    public Player icon = null;

    // load track "/<name>.mid"; nothing loads with music off or without a sound device
    public void setText(String name)
    {
        if (!GameState.soundOn)
            return;
        try
        {
            icon = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            if (icon.getState() == Player.CLOSED) // no sound device
                throw new Exception();
            icon.realize();
            icon.prefetch();
            icon.setLoopCount(-1);
        }
        catch (Exception e)
        {
            icon = null;
        }
    }

    // 0 start, 1 stop, 3 stop and release
    public void show(int state)
    {
        if (icon == null)
            return;
        try
        {
            if (state == 0)
                icon.start();
            else
                icon.stop();
        }
        catch (Exception e)
        {
        }
        if (state == 3)
        {
            icon.close();
            icon = null;
        }
    }

    // volume 1..3
    public void show(byte volume)
    {
        if (icon == null)
            return;
        VolumeControl control = (VolumeControl) icon.getControl("VolumeControl");
        if (control != null)
            control.setLevel(volume * 33);
    }
}
