/*
 * Plays a BattleScreen frame by frame onto an offscreen 240x320 Graphics, and starts each test in
 * a random three-member battle of encounter group 1, opened the way GameScreen opens one. play
 * presses one key per frame and stops at a wanted state, at the end of the battle or at a frame
 * cap, so a test can step to a menu state and then read party and enemy stats. Private fields are
 * read through Fields, and the states asserted are BattleScreen's own numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest
{
    private static Graphics g;
    private BattleScreen battle;

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        // An offscreen image lets paint run with no display.
        g = Image.createImage(240, 320).getGraphics();
    }

    // a random battle of encounter group 1 opened as GameScreen opens it
    @Before
    public void open() throws Exception
    {
        // These statics are shared with other tests and screens, so each battle sets them again
        // before it opens.
        GameState.playerCount = 3;
        GameState.forcedEncounter = false;
        GameScreen.paid = false;
        battle = new BattleScreen();
        battle.initTables();
        battle.resetState();
        // Images load step by step as the letterbox grows from 20 to 160; the loop exits with fade
        // at 180, so it is set back to 160.
        for (GameState.fade = 20; GameState.fade <= 160; GameState.fade += 20)
            battle.loadImages(GameState.fade, 1);
        GameState.fade = 160;
        battle.update(); // phase 0: the enemies
        play(0, 2, 100);
    }

    private int state() throws Exception
    {
        return Fields.num(battle, "state");
    }

    // runs update and paint, pressing key each frame, until the battle is in state or over
    private void play(int key, int state, int frames) throws Exception
    {
        // The frame cap ends the loop if the state is never reached, so a wrong state fails an
        // assert rather than hanging the test.
        for (int i = 0; i < frames && !battle.isFinished() && state() != state; i++)
        {
            // Key 0 means no key press; the frame only advances.
            if (key != 0)
                battle.onKey(key);
            battle.update();
            battle.paint(g);
        }
    }

    private int[][] enemies() throws Exception
    {
        return (int[][]) Fields.get(battle, "enemyStats");
    }

    @Test
    public void attacksWinTheBattleWithExpGoldAndLevelUps() throws Exception
    {
        play(-5, -1, 5000);
        assertTrue(battle.isFinished());
        assertFalse(BattleScreen.gameEnded);
        assertTrue(BattleScreen.gold > 0);
        assertTrue(BattleScreen.partyStats[0][0] > 1 || BattleScreen.partyStats[0][11] > 0);
    }

    @Test
    public void boughtDoubleGoldDoublesTheReward() throws Exception
    {
        // The counter is cleared right after play, so the doubled reward does not reach other
        // tests.
        GameScreen.smsCounts[5] = 1;
        play(-5, 11, 5000);
        GameScreen.smsCounts[5] = 0;
        int money = 0;
        // Reward = the sum of enemy column 6, and the gold must be twice it; for example, enemies
        // worth 30 and 25 give 110.
        for (int[] enemy : enemies())
            money += enemy[6];
        assertTrue(money > 0);
        assertEquals(2 * money, BattleScreen.gold);
    }

    @Test
    public void rageSkillHitsThriceAndSpendsTheRage() throws Exception
    {
        int hp = enemies()[0][2];
        // Stat 5 is filled before the skill is chosen; the test expects it spent to 0.
        BattleScreen.partyStats[0][5] = 100;
        battle.onKey(-1);
        battle.update();
        play(-5, 6, 500);
        assertEquals(0, BattleScreen.partyStats[0][5]);
        // One hit deals the hero's stat 7 minus the enemy's column 4, and three hits stop at 0 HP;
        // for example, 200 HP and 40 per hit leave 80.
        int once = BattleScreen.partyStats[0][7] - enemies()[0][4];
        assertEquals(Math.max(0, hp - 3 * once), enemies()[0][2]);
    }

    @Test
    public void withoutRageTheSkillIsRefused() throws Exception
    {
        BattleScreen.partyStats[0][5] = 0;
        battle.onKey(-1);
        battle.update();
        battle.onKey(-5);
        battle.update();
        battle.update();
        // The refusal shows as state 33, which falls back to the command state 2 within 50 frames.
        assertEquals(33, state());
        play(0, 2, 50);
        assertEquals(2, state());
    }

    @Test
    public void itemHealsTheMemberAndIsUsedUp() throws Exception
    {
        GameScreen.itemIds[0] = 0;
        GameScreen.itemCounts[0] = 3;
        GameScreen.itemCount = 1;
        BattleScreen.partyStats[0][1] = 10;
        battle.onKey(-3);
        battle.update();
        play(-5, 15, 500);
        assertEquals(2, GameScreen.itemCounts[0]);
        // HP 10 becomes 110, so item 0 restores 100 here, and its stack drops from 3 to 2.
        assertEquals(110, BattleScreen.partyStats[0][1]);
    }

    @Test
    public void escapeEndsTheBattleOrPassesTheTurn() throws Exception
    {
        battle.onKey(-4);
        battle.update();
        play(-5, 31, 200);
        play(0, 15, 200);
        // Either outcome passes: the battle ended, or the turn passed to state 15.
        assertTrue(battle.isFinished() || state() == 15);
    }

    @Test
    public void noEscapeFromAStoryBattle() throws Exception
    {
        // In a story battle, escape leads to state 29 and then back to command state 2 instead of
        // ending the battle.
        GameState.forcedEncounter = true;
        battle.onKey(-4);
        battle.update();
        play(-5, 29, 200);
        assertEquals(29, state());
        play(0, 2, 50);
        assertEquals(2, state());
    }

    @Test
    public void aWipedPartyDeclinesTheReviveAndTheGameEnds() throws Exception
    {
        // Every member is left at 1 HP and every enemy at 100000, so the party is wiped before the
        // enemies fall.
        for (int i = 0; i < 3; i++)
            BattleScreen.partyStats[i][1] = 1;
        for (int[] enemy : enemies())
            enemy[2] = 100000;
        play(-5, 36, 2000);
        assertEquals(36, state());
        play(-7, -1, 2000);
        assertTrue(BattleScreen.gameEnded);
    }
}
