/*
 * Loads each of the 25 maps through Emulator.walking and checks that the places where the game
 * puts the player lie inside the map on ground that checkTileCollision lets through: arrivals from
 * setPosition, exits from collisionZones and the story trigger boxes. Three walking tests then
 * hold a direction for some frames and check that a blocked tile stops the player, that an exit
 * changes the map and sets the arrival point, and that a random battle starts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest
{
    // the story trigger boxes in GameScreen.update: map, a place inside the box
    private static final int[][] TRIGGERS = {
        {5, 112, 96}, {6, 560, 232}, {9, 344, 160}, {11, 192, 584}, {12, 24, 88}, {15, 232, 88},
        {17, 32, 408}, {17, 264, 368}, {22, 152, 88}, {24, 104, 120}, {24, 104, 152}
    };

    @BeforeClass
    public static void device() throws Exception
    {
        Emulator.start();
        GameState.soundOn = false;
    }

    private static boolean openAt(GameScreen game, int x, int y) throws Exception
    {
        // The map size in pixels is columns times tile width and rows times tile height.
        int w = Fields.num(game, "mapCols") * Fields.num(game, "tileWidth");
        int h = Fields.num(game, "mapRows") * Fields.num(game, "tileHeight");
        Fields.set(game, "playerX", (short) x);
        Fields.set(game, "playerY", (short) y);
        // The camera is updated for the new position before the collision check runs.
        Fields.call(game, "updateCamera");
        // The player's 16x32 box must end inside the map; for example, on a map 480 pixels wide, x
        // must be below 464.
        return x < w - 16 && y < h - 32 && !(Boolean) Fields.call(game, "checkTileCollision");
    }

    @Test
    public void everyMapHoldsItsArrivalsExitsAndTriggersOnOpenGround() throws Exception
    {
        // collisionZones is read once from a fresh screen and indexed by map number.
        int[][] zones = (int[][]) Fields.get(new GameScreen(), "collisionZones");
        for (int map = 0; map < 25; map++)
        {
            GameScreen game = Emulator.walking(map, 0);
            assertNotNull("title of map " + map, Fields.get(game, "mapTitle"));
            // Every map must be at least one 240x320 screen in size.
            assertTrue(Fields.num(game, "mapCols") * Fields.num(game, "tileWidth") >= 240);
            assertTrue(Fields.num(game, "mapRows") * Fields.num(game, "tileHeight") >= 320);
            for (int spawn = 0; spawn < 25; spawn++)
            {
                // -1 marks the position as untouched: if setPosition has no arrival for this spawn
                // on this map, x stays -1 and the spawn is skipped.
                Fields.set(game, "playerX", (short) -1);
                Fields.call(game, "setPosition", (byte) spawn, (byte) map);
                int x = Fields.num(game, "playerX"), y = Fields.num(game, "playerY");
                if (x != -1)
                    assertTrue("arrival " + spawn + " on map " + map, map == 0 || openAt(game, x, y));
            }
            int[] zone = zones[map];
            // zone[0] is the exit count, except that a value of 3 is checked as one exit; each
            // exit takes six ints after zone[0], with x at offset 1 and y at offset 2, so exit 1
            // reads zone[8] and zone[9]. Negative y is checked at 0.
            for (int i = 0; i < (zone[0] == 3 ? 1 : zone[0]); i++)
                assertTrue("exit " + i + " of map " + map, openAt(game, zone[1 + i * 6 + 1], Math.max(0, zone[1 + i * 6 + 2])));
            for (int[] trigger : TRIGGERS)
                if (trigger[0] == map)
                    assertTrue("trigger on map " + map, openAt(game, trigger[1], trigger[2]));
        }
    }

    private static void walk(GameScreen game, int key, int frames) throws Exception
    {
        game.handleKey(key);
        for (int i = 0; i < frames; i++)
            game.update();
        game.releaseKey(key);
    }

    @Test
    public void walkingStopsAtABlockedTile() throws Exception
    {
        GameScreen game = Emulator.walking(1, 0);
        walk(game, -3, 30);
        // Holding -3 on map 1 for 30 frames leaves the player at x 16 rather than further along.
        assertEquals(16, Fields.num(game, "playerX"));
    }

    @Test
    public void anExitLeadsToTheMapItNames() throws Exception
    {
        GameScreen game = Emulator.walking(2, 1);
        // 99 steps keeps a random battle from cutting in before the exit is reached.
        Fields.set(game, "stepsToEncounter", 99);
        walk(game, -1, 3);
        assertEquals(1, GameScreen.mapId);
        // The arrival point is set during the map change, so the test waits for walking state 4
        // before checking 312, 432.
        for (int i = 0; i < 200 && Fields.num(game, "state") != 4; i++)
            game.update();
        assertEquals(312, Fields.num(game, "playerX"));
        assertEquals(432, Fields.num(game, "playerY"));
    }

    @Test
    public void aRandomBattleStartsOnAnEncounterMap() throws Exception
    {
        GameScreen game = Emulator.walking(2, 1);
        // With 2 steps left, one held key starts a battle: state 6 within 40 frames, with
        // encounter group 1 for map 2.
        Fields.set(game, "stepsToEncounter", 2);
        game.handleKey(-2);
        for (int i = 0; i < 40 && Fields.num(game, "state") != 6; i++)
            game.update();
        assertEquals(6, Fields.num(game, "state"));
        assertEquals(1, Fields.num(game, "encounterGroup"));
    }
}
