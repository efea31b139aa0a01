import static org.junit.Assert.*;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.Test;

// the music player as the title menu and the game screen drive it
public class MusicTest
{
    private static boolean soundDevice;

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        try
        {
            Sequencer sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.close();
            soundDevice = true;
        }
        catch (Exception e)
        {
            soundDevice = false;
        }
    }

    private static TitleMenu loadedTitle()
    {
        TitleMenu menu = new TitleMenu();
        menu.reset();
        for (int i = 0; i < 100; i++)
        {
            menu.keyPressed(-5);
            menu.update();
        }
        return menu;
    }

    @Test
    public void titleTrackLoadsOnlyWithMusicOnAndIsReleased() throws Exception
    {
        GameState.soundOn = false;
        assertNull(loadedTitle().player.icon);
        GameState.soundOn = true;
        TitleMenu menu = loadedTitle();
        assertEquals(soundDevice, menu.player.icon != null);
        menu.release();
        assertNull(menu.player);
    }

    @Test
    public void mapTrackLoadsWithMusicOnAndStopsForTheTitle() throws Exception
    {
        GameState.soundOn = false;
        assertNull(Emulator.walking(1, 0).hud.icon);
        GameState.soundOn = true;
        GameScreen game = Emulator.walking(1, 0);
        assertEquals(soundDevice, game.hud.icon != null);
        Emulator.keys(game, -6, -3, -2, -2, -2, -2, -2, -5, -5);
        assertNull(game.hud.icon);
    }
}
