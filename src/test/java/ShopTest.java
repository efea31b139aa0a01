/*
 * Drives the village shops through key presses and checks gold and inventory after each trade.
 * Every test starts from the static inventory set in village. Then enter places the player at a
 * shopkeeper, talks, and chooses buy or sell, and four more keys finish one trade.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the village shops: talk to a shopkeeper, then buy or sell
public class ShopTest
{
    private GameScreen game;

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    @Before
    public void village() throws Exception
    {
        game = Emulator.walking(1, 0);
        // Slot 0 holds three of item 0 and the bag is empty, so the expected counts below start
        // from these.
        GameScreen.itemIds[0] = 0;
        GameScreen.itemCounts[0] = 3;
        GameScreen.itemCount = 1;
        GameScreen.bagSize = 0;
    }

    private void keys(int... keys) throws Exception
    {
        Emulator.keys(game, keys);
    }

    // walk up to the shopkeeper at x, y, talk, and pick 我要买 (buy) or 我要卖 (sell)
    private void enter(int x, int y, boolean buy) throws Exception
    {
        Fields.set(game, "playerX", (short) x);
        Fields.set(game, "playerY", (short) y);
        game.update();
        keys(-5, 0, -5, 0, 0);
        assertEquals(11, Fields.num(game, "subPhase"));
        // The choice starts on buy, and one -2 press moves it to sell.
        if (!buy)
            keys(-2);
        keys(-5);
        assertEquals(8, Fields.num(game, "state"));
    }

    @Test
    public void buyingMedicineTakesItsPrice() throws Exception
    {
        BattleScreen.gold = 1000;
        enter(352, 126, true);
        keys(-5, 0, -5, 0);
        assertEquals(4, GameScreen.itemCounts[0]);
        // Medicine costs 240, so 1000 - 240 = 760.
        assertEquals(760, BattleScreen.gold);
    }

    @Test
    public void withoutTheGoldNothingIsBought() throws Exception
    {
        BattleScreen.gold = 100;
        enter(352, 126, true);
        // 100 gold is below that 240 price.
        keys(-5, 0, -5, 0);
        assertEquals(6, Fields.num(game, "subState"));
        assertEquals(3, GameScreen.itemCounts[0]);
        assertEquals(100, BattleScreen.gold);
    }

    @Test
    public void sellingGivesAQuarterOfThePrice() throws Exception
    {
        BattleScreen.gold = 0;
        enter(352, 126, false);
        keys(-5, 0, -5, 0);
        assertEquals(2, GameScreen.itemCounts[0]);
        // A quarter of 240 is 60, and one of the three is sold.
        assertEquals(60, BattleScreen.gold);
    }

    @Test
    public void aBoughtWeaponGoesToTheBag() throws Exception
    {
        BattleScreen.gold = 6000;
        enter(496, 190, true);
        keys(-5, 0, -5, 0);
        assertEquals(1, GameScreen.bagSize);
        assertEquals(0, GameScreen.bagIds[0]);
        // The weapon costs 5000, so 6000 - 5000 = 1000.
        assertEquals(1000, BattleScreen.gold);
    }
}
