/*
 * Starts the emulated device and checks the opening: screen 1 advances to screen 2 within 60
 * frames, and -7 there turns sound off and moves to screen 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenMusicPromptThenTitleMenu() throws Exception
    {
        GameCanvas canvas = Emulator.start();
        assertNotNull(canvas);
        assertEquals(1, GameCanvas.screen);
        for (int i = 0; i < 60 && GameCanvas.screen == 1; i++)
            Emulator.frames(1);
        assertEquals(2, GameCanvas.screen);
        canvas.keyPressed(-7);
        assertFalse(GameState.soundOn);
        assertEquals(3, GameCanvas.screen);
    }
}
