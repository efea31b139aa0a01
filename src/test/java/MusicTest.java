/*
 * Checks that the title menu and the game screen each create a track only when GameState.soundOn
 * is true, that the track is playing, and that leaving the screen closes it. With music off,
 * HudPanel.load returns before creating a player, so track stays null.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// the music player as the title menu and the game screen drive it, on the stand-in sound device
// that pom.xml hands the tests (src/test/resources/alsa-null.conf)
public class MusicTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    private static TitleMenu loadedTitle()
    {
        TitleMenu menu = new TitleMenu();
        menu.reset();
        for (int i = 0; i < 100; i++)
        {
            // -5 is pressed on each of 100 frames to bring the menu to the point where its music
            // plays.
            menu.keyPressed(-5);
            menu.update();
        }
        return menu;
    }

    @Test
    public void titleTrackPlaysOnlyWithMusicOnAndIsReleased() throws Exception
    {
        GameState.soundOn = false;
        assertNull(loadedTitle().player.track);
        GameState.soundOn = true;
        TitleMenu menu = loadedTitle();
        // The test keeps its own reference so the track's state can still be read after the screen
        // lets go of it.
        Player track = menu.player.track;
        assertEquals(Player.STARTED, track.getState());
        menu.release();
        assertEquals(Player.CLOSED, track.getState());
    }

    @Test
    public void mapTrackPlaysWithMusicOnAndIsReleasedForTheTitle() throws Exception
    {
        GameState.soundOn = false;
        assertNull(Emulator.walking(1, 0).player.track);
        GameState.soundOn = true;
        GameScreen game = Emulator.walking(1, 0);
        Player track = game.player.track;
        assertEquals(Player.STARTED, track.getState());
        // The same keys as MenuTest's return to the title, opened here with -6; the screen's track
        // is cleared and the player closed.
        Emulator.keys(game, -6, -3, -2, -2, -2, -2, -2, -5, -5);
        assertNull(game.player.track);
        assertEquals(Player.CLOSED, track.getState());
    }
}
