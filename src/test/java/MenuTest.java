/*
 * Opens the game menu with the left soft key while walking on map 1 with one member, then presses
 * key sequences through Emulator.keys, one frame per key. The checks read the stock, equipment and
 * party statics and the menu's private sub-states: an item heals and is used up, a full member is
 * not healed, a weapon equips only at its level, the music switches and its volume steps, and the
 * menu can return to the title.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the game menu: left soft key while walking
public class MenuTest
{
    private GameScreen game;

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    @Before
    public void open() throws Exception
    {
        // A test turns music on, so it is turned off again before each menu opens.
        GameState.soundOn = false;
        game = Emulator.walking(1, 0);
        // With one member, the member choice in each sequence has only one target.
        GameState.playerCount = 1;
        keys(-6);
        assertEquals(5, Fields.num(game, "state"));
    }

    private void keys(int... keys) throws Exception
    {
        Emulator.keys(game, keys);
    }

    @Test
    public void itemHealsTheChosenMember() throws Exception
    {
        GameScreen.itemIds[0] = 0;
        GameScreen.itemCounts[0] = 3;
        GameScreen.itemCount = 1;
        BattleScreen.partyStats[0][1] = 20;
        keys(-4, -5, -5, 0);
        assertEquals(2, GameScreen.itemCounts[0]);
        // HP 20 becomes 120 and the stack drops from 3 to 2.
        assertEquals(120, BattleScreen.partyStats[0][1]);
    }

    @Test
    public void aFullMemberIsNotHealed() throws Exception
    {
        GameScreen.itemIds[0] = 0;
        GameScreen.itemCounts[0] = 3;
        GameScreen.itemCount = 1;
        keys(-4, -5, -5, 0);
        // A member at full HP ends in item sub-state 6, and the stack stays at 3.
        assertEquals(6, Fields.num(game, "itemSub"));
        assertEquals(3, GameScreen.itemCounts[0]);
    }

    @Test
    public void equippingAWeaponAddsItsAttack() throws Exception
    {
        GameScreen.bagIds[0] = 0;
        GameScreen.bagCounts[0] = 1;
        GameScreen.bagSize = 1;
        // Level 7 meets weapon 0's requirement; equipping sets stat 9 to 100 and takes the weapon
        // out of the bag.
        BattleScreen.partyStats[0][0] = 7;
        keys(-4, -4, -5, -5, 0, 0);
        assertEquals(0, GameScreen.equipped[0][0]);
        assertEquals(100, BattleScreen.partyStats[0][9]);
        assertEquals(0, GameScreen.bagCounts[0]);
    }

    @Test
    public void aWeaponAboveTheLevelIsRefused() throws Exception
    {
        GameScreen.bagIds[0] = 0; // needs level 7
        GameScreen.bagCounts[0] = 1;
        GameScreen.bagSize = 1;
        // One key fewer than the equipping test; the weapon stays in the bag and the slot stays
        // -1.
        keys(-4, -4, -5, -5, 0);
        assertEquals(-1, GameScreen.equipped[0][0]);
        assertEquals(1, GameScreen.bagCounts[0]);
    }

    @Test
    public void musicSwitchesOffAndOnAndTheVolumeSteps() throws Exception
    {
        GameState.soundOn = true;
        keys(-3, -2, -2, -2, -2, -5);
        // saveSub 5 is the music setting; its first confirm turns music off, and the next keys
        // turn it on again at volume 1.
        assertEquals(5, Fields.num(game, "saveSub"));
        keys(-5);
        assertFalse(GameState.soundOn);
        keys(-5, -4);
        assertTrue(GameState.soundOn);
        assertEquals(1, GameScreen.volume);
    }

    @Test
    public void backToTheTitle() throws Exception
    {
        keys(-3, -2, -2, -2, -2, -2, -5, -5);
        // GameCanvas.screen 3 is the title after leaving the game.
        assertEquals(3, GameCanvas.screen);
    }
}
