/*
 * Tests three SMS-paid features, where GameScreen.paid decides whether a send succeeds: buying
 * gold from the service menu, the travel map's first-visit check, and reviving a wiped party.
 * Unpaid, the failure screen shows and nothing is granted. Paid, the counter in smsCounts or the
 * party changes as expected. Gold and smsCounts are reset before each test and paid is reset after
 * it, as all of them are static.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest
{
    private GameScreen game;

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    @Before
    public void walking() throws Exception
    {
        game = Emulator.walking(1, 0);
        Arrays.fill(GameScreen.smsCounts, (byte) 0);
        BattleScreen.gold = 100;
    }

    @After
    public void unpaid()
    {
        GameScreen.paid = false;
    }

    private void key(int key) throws Exception
    {
        Emulator.keys(game, key);
    }

    // the SMS service menu (right soft key while walking), item 2: 88888 gold
    private void buyGold() throws Exception
    {
        key(-7);
        // The two -2 presses move down to item 2.
        key(-2);
        key(-2);
        key(-5);
        key(-5);
        game.update();
    }

    @Test
    public void unpaidPurchaseFailsAndGrantsNothing() throws Exception
    {
        buyGold();
        assertEquals(6, Fields.num(game, "subState")); // 发送失败
        // Twelve frames later the failure screen has closed back to subState 0, with no gold or
        // count added.
        for (int i = 0; i < 12; i++)
            game.update();
        assertEquals(0, Fields.num(game, "subState"));
        assertEquals(100, BattleScreen.gold);
        assertArrayEquals(new byte[9], GameScreen.smsCounts);
    }

    @Test
    public void paidPurchaseTakesTwoMessagesAndAddsTheGold() throws Exception
    {
        GameScreen.paid = true;
        buyGold();
        // Runs at most 16 frames and stops early at subState 0. The purchase shows in counter 7,
        // with counter 6 left at zero.
        for (int i = 0; i < 16 && Fields.num(game, "subState") != 0; i++)
            game.update();
        assertEquals(0, GameScreen.smsCounts[6]);
        assertEquals(1, GameScreen.smsCounts[7]);
        assertEquals(100 + 88888, BattleScreen.gold);
    }

    // the village's travel map, first visit: the 正版验证
    private void travel() throws Exception
    {
        GameScreen.storyStep = 3;
        // storyStep 3 with subPhase 14 opens the map, and on a first visit the update sets
        // verified to ask for the check.
        Fields.set(game, "subPhase", (byte) 14);
        game.update();
        assertTrue((Boolean) Fields.get(game, "verified"));
        key(-5);
        game.update();
    }

    @Test
    public void unpaidTravelMapStaysClosed() throws Exception
    {
        travel();
        assertEquals(16, Fields.num(game, "subPhase")); // 发送失败
        for (int i = 0; i < 12; i++)
            game.update();
        assertEquals(1, Fields.num(game, "subPhase")); // walking again
        assertEquals(1, GameScreen.mapId);
        assertEquals(0, GameScreen.smsCounts[1]);
    }

    @Test
    public void paidTravelMapOpens() throws Exception
    {
        GameScreen.paid = true;
        travel();
        // Waits up to four frames for subPhase 3 after a good send.
        for (int i = 0; i < 4 && Fields.num(game, "subPhase") != 3; i++)
            game.update();
        assertEquals(1, GameScreen.smsCounts[1]);
        // When the map is opened again with counter 1 set, no check is asked and -5 goes straight
        // to loading map 2.
        Fields.set(game, "subPhase", (byte) 14);
        game.update();
        assertFalse((Boolean) Fields.get(game, "verified"));
        key(-5);
        assertEquals(1, Fields.num(game, "state")); // loading the chosen map
        assertEquals(2, GameScreen.mapId);
    }

    // a wiped party is offered a revive by SMS
    private BattleScreen wiped() throws Exception
    {
        BattleScreen battle = new BattleScreen();
        battle.initTables();
        Fields.set(battle, "phase", (byte) 1);
        // Phase 1, state 36, with the one member down and stat 1 at zero. One -5 and two updates
        // then bring the revive's send result.
        Fields.set(battle, "state", (byte) 36);
        BattleScreen.partyDown[0] = 1;
        BattleScreen.partyStats[0][1] = 0;
        battle.onKey(-5);
        battle.update();
        battle.update();
        return battle;
    }

    @Test
    public void unpaidReviveFailsAndTheGameEnds() throws Exception
    {
        BattleScreen battle = wiped();
        assertEquals(40, Fields.num(battle, "state")); // 发送失败
        assertEquals(1, BattleScreen.partyDown[0]);
        assertEquals(0, GameScreen.smsCounts[8]);
    }

    @Test
    public void paidReviveBringsThePartyBack() throws Exception
    {
        GameScreen.paid = true;
        BattleScreen battle = wiped();
        // After 14 more frames the member is no longer down and stat 1 equals stat 2.
        for (int i = 0; i < 14; i++)
            battle.update();
        assertEquals(0, BattleScreen.partyDown[0]);
        assertEquals(BattleScreen.partyStats[0][2], BattleScreen.partyStats[0][1]);
    }
}
