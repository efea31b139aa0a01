/*
 * Plays the whole story on a fresh GameScreen: each frame sets GameState.fire, updates and draws,
 * until state reaches 7, and the test fails past 60000 frames. Battles are marked finished at
 * once. When the player idles while walking, the loop moves them to the map and spot that WHERE
 * lists for the current storyStep, with one row for each step from 0 to 32. A second test checks
 * that drawPagedText pages a long speech.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest
{
    // per storyStep: the map and the place where the story goes on (an NPC or a trigger box)
    private static final int[][] WHERE = {
        {1, 240, 126}, {1, 240, 126}, {1, 240, 126}, {2, 264, 16}, {5, 112, 96}, {5, 112, 96},
        {6, 560, 232}, {6, 560, 232}, {9, 344, 160}, {9, 344, 160}, {23, 112, 104}, {11, 192, 584},
        {11, 192, 584}, {24, 104, 120}, {12, 24, 88}, {12, 24, 88}, {15, 232, 88}, {15, 232, 88},
        {24, 104, 120}, {17, 32, 408}, {17, 32, 408}, {17, 264, 368}, {17, 264, 368}, {24, 104, 120},
        {24, 104, 120}, {23, 112, 104}, {24, 104, 152}, {24, 104, 152}, {24, 104, 152}, {24, 104, 152},
        {22, 152, 88}, {22, 152, 88}, {23, 112, 104}
    };

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    @Test
    public void storyRunsFromTheOpeningToTheEnding() throws Exception
    {
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameScreen game = new GameScreen();
        game.reset();
        GameState.loaded = true;
        boolean sawTwo = false;
        int frames = 0;
        int walking = 0;
        while (Fields.num(game, "state") != 7)
        {
            assertTrue("stuck at storyStep " + GameScreen.storyStep, ++frames < 60000);
            int state = Fields.num(game, "state");
            int sub = Fields.num(game, "subPhase");
            if (state == 6)
                Fields.set(game.battle, "finished", Boolean.TRUE); // the battles have their own test
            // Counts consecutive frames in state 4 with subPhase 1, and any other frame resets it
            // to 0. A move therefore only happens after more than three idle walking frames.
            walking = state == 4 && sub == 1 ? walking + 1 : 0;
            if (walking > 3) // nothing happens where the player stands
            {
                int[] where = WHERE[GameScreen.storyStep];
                if (GameScreen.mapId != where[0])
                {
                    // travel as the travel map does, past its SMS check
                    GameScreen.mapId = (byte) where[0];
                    GameScreen.spawnId = 1;
                    // State 1 loads the map just set at spawn point 1. Once the player is walking
                    // again, the next idle spell puts them at the row's x, y.
                    Fields.set(game, "state", (byte) 1);
                }
                else
                {
                    Fields.set(game, "playerX", (short) where[1]);
                    Fields.set(game, "playerY", (short) where[2]);
                }
            }
            if (GameScreen.storyStep == 1 && walking > 0)
                BattleScreen.gold = 10; // the price of the wine, earned by selling
            GameState.fire = true;
            game.update();
            game.drawFrame(g);
            // Remembers whether the party ever had two members on the way to the final three.
            sawTwo |= GameState.playerCount == 2;
        }
        assertTrue(sawTwo);
        assertEquals(3, GameState.playerCount);
        assertEquals(32, GameScreen.storyStep);
        assertEquals(13, GameScreen.infoIndex);
        assertEquals(22, GameScreen.eventId);
    }

    @Test
    public void aLongSpeechIsPagedWithEveryLineInsideTheBox() throws Exception
    {
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameScreen game = new GameScreen();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // (207 + w - 1) / w rounds 207 / w up, so a 12-pixel glyph gives 218 / 12 = 18.
        int perLine = (207 + font.stringWidth("江") - 1) / font.stringWidth("江"); // the box's 227 less 20
        String text = "";
        // Eight lines' worth of glyphs, which the test expects to overflow one 64-pixel page.
        for (int i = 0; i < 8 * perLine; i++)
            text += "江";
        game.drawPagedText(g, text, 10, 245, 227, 64); // as the dialog box draws it
        assertTrue(game.textMore);
        // textNext / perLine counts the glyph lines before the next page. With a 14-pixel font, at
        // most 4 of them fit in the 64 pixels.
        assertTrue(game.textNext / perLine * font.getHeight() <= 64); // the next page starts after the last whole line
    }
}
