/*
 * Runs a new game from reset for up to 3000 frames with fire held, updating and drawing each frame
 * until the player walks on map 1 in state 4. It records that the game passed loading (state 1),
 * the title on map 0 (state 2) and the opening (state 3, subPhase 4), then checks map 1's title
 * and that the story is still at step 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest
{
    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    @Test
    public void newGameLoadsTitlesMapZeroPlaysTheOpeningThenTheVillage() throws Exception
    {
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameScreen game = new GameScreen();
        game.reset();
        GameState.loaded = true;
        boolean loading = false, title = false, opening = false;
        // The 3000-frame cap ends the run if map 1 is never reached, and the asserts that follow
        // then fail.
        for (int i = 0; i < 3000 && !(GameScreen.mapId == 1 && Fields.num(game, "state") == 4); i++)
        {
            int state = Fields.num(game, "state");
            loading |= state == 1;
            title |= state == 2 && GameScreen.mapId == 0;
            opening |= state == 3 && Fields.num(game, "subPhase") == 4;
            // Fire is held on every frame so that each step of the sequence can advance.
            GameState.fire = true;
            game.update();
            game.drawFrame(g);
        }
        assertTrue(loading && title && opening);
        assertEquals(1, GameScreen.mapId);
        assertEquals("杏花村", Fields.get(game, "mapTitle"));
        assertEquals(0, GameScreen.storyStep);
    }
}
