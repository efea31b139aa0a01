import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// the music player: one looping track at a time
public class HudPanel
{
    public Player track = null;

    // load track "/<name>.mid"; nothing loads with music off or without a sound device
    public void load(String name)
    {
        if (!GameState.soundOn)
            return;
        try
        {
            // A new track replaces the field. A failure at any step below leaves it null.
            track = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            if (track.getState() == Player.CLOSED) // no sound device
                throw new Exception();
            track.realize();
            track.prefetch();
            // A count of -1 loops the track until it is stopped.
            track.setLoopCount(-1);
        }
        catch (Exception e)
        {
            // Every other method returns at once on null, so the game runs silent.
            track = null;
        }
    }

    // 0 start, 1 stop, 3 stop and release
    public void setState(int state)
    {
        if (track == null)
            return;
        try
        {
            if (state == 0)
                track.start();
            else
                track.stop();
        }
        catch (Exception e)
        {
        }
        // The player closes even when start or stop threw.
        if (state == 3)
        {
            track.close();
            track = null;
        }
    }

    // volume 1..3
    public void setVolume(byte volume)
    {
        if (track == null)
            return;
        VolumeControl control = (VolumeControl) track.getControl("VolumeControl");
        if (control != null)
            control.setLevel(volume * 33);
    }
}
