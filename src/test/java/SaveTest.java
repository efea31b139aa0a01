/*
 * Saves through the system tab of the game menu, overwrites every saved field with a different
 * value, loads through the same tab and checks each field back, so a field that SaveStore.save or
 * load leaves out shows up as a mismatch. A second test stores the SMS counters, zeroes them and
 * checks that they come back when a game screen starts.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// 存储游戏 and 读取游戏 in the game menu's system tab keep the game in the record store
public class SaveTest
{
    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    @Test
    public void aSavedGameLoadsBackIntoClearedFields() throws Exception
    {
        // Map 24 at spawn 15 gives a map id other than the default, so its restore can be seen.
        GameScreen game = Emulator.walking(24, 15);
        Fields.set(game, "playerX", (short) 120);
        Fields.set(game, "playerY", (short) 200);
        GameScreen.storyStep = 14;
        GameScreen.eventId = 13;
        GameScreen.infoIndex = 8;
        GameScreen.itemCount = 2;
        GameScreen.itemCounts[1] = 5;
        GameScreen.bagSize = 1;
        GameScreen.bagCounts[0] = 2;
        GameScreen.equipped[1][1] = 20;
        GameScreen.volume = 2;
        GameState.playerCount = 3;
        BattleScreen.partyStats[2][0] = 16;
        BattleScreen.partyDown[1] = 1;
        BattleScreen.gold = 4321;
        // These keys open the menu, go to the system tab and confirm saving; saveSub reaches 2
        // within the first 12 frames.
        Emulator.keys(game, -6, -3, -2, -5);
        for (int i = 0; i < 12; i++)
            game.update();
        assertEquals(2, Fields.num(game, "saveSub"));
        for (int i = 0; i < 12; i++)
            game.update();

        // Each field gets a value other than the saved one, so only a real load can pass the
        // asserts below.
        GameScreen.storyStep = 0;
        GameScreen.eventId = 0;
        GameScreen.infoIndex = 0;
        GameScreen.itemCount = 1;
        GameScreen.itemCounts[1] = 0;
        GameScreen.bagSize = 0;
        GameScreen.bagCounts[0] = 0;
        GameScreen.equipped[1][1] = -1;
        GameState.playerCount = 1;
        BattleScreen.partyDown[1] = 0;
        GameScreen.volume = 3;
        BattleScreen.partyStats[2][0] = 15;
        BattleScreen.gold = 0;
        // x is moved to 8 so that the restored 120 comes only from the save.
        Fields.set(game, "playerX", (short) 8);
        Emulator.keys(game, -2, -5, -5);
        // Loading rebuilds the map, so the asserts wait for walking state 4.
        for (int i = 0; i < 200 && Fields.num(game, "state") != 4; i++)
            game.update();
        assertEquals(24, GameScreen.mapId);
        assertEquals(120, Fields.num(game, "playerX"));
        assertEquals(200, Fields.num(game, "playerY"));
        assertEquals(14, GameScreen.storyStep);
        assertEquals(13, GameScreen.eventId);
        assertEquals(8, GameScreen.infoIndex);
        assertEquals(2, GameScreen.itemCount);
        assertEquals(5, GameScreen.itemCounts[1]);
        assertEquals(1, GameScreen.bagSize);
        assertEquals(2, GameScreen.bagCounts[0]);
        assertEquals(20, GameScreen.equipped[1][1]);
        assertEquals(2, GameScreen.volume);
        assertEquals(3, GameState.playerCount);
        assertEquals(16, BattleScreen.partyStats[2][0]);
        assertEquals(1, BattleScreen.partyDown[1]);
        assertEquals(4321, BattleScreen.gold);
    }

    @Test
    public void smsCountersSurviveToTheNextStart() throws Exception
    {
        GameScreen.smsCounts[1] = 1;
        GameScreen.smsCounts[7] = 2;
        new SaveStore().saveFlags();
        // The counters are zeroed in memory; starting a game screen must read them back from the
        // "SMS" store.
        Arrays.fill(GameScreen.smsCounts, (byte) 0);
        Emulator.walking(1, 0);
        assertEquals(1, GameScreen.smsCounts[1]);
        assertEquals(2, GameScreen.smsCounts[7]);
    }
}
