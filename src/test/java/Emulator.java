import org.microemu.app.Headless;

// starts the real MIDlet on MicroEmulator's classes without a window, as org.microemu.app.Headless does
public class Emulator
{
    public static GameCanvas start() throws Exception
    {
        // The emulator starts once per JVM. Later calls reuse the running MIDlet.
        if (aMIDlet.instance == null)
            Headless.main(new String[] { "--usesystemclassloader", "aMIDlet" });
        // Waits up to 5 s (100 x 50 ms) for instance to be set, and returns null if it never is.
        for (int i = 0; i < 100 && aMIDlet.instance == null; i++)
            Thread.sleep(50);
        return aMIDlet.instance;
    }

    // a game screen loaded as the game loads it, walking on map at spawn
    public static GameScreen walking(int map, int spawn) throws Exception
    {
        GameScreen game = new GameScreen();
        game.reset();
        GameState.loaded = true;
        GameScreen.mapId = (byte) map;
        GameScreen.spawnId = (byte) spawn;
        // Stops at state 4 subPhase 1, or after 200 frames with the screen as it is.
        for (int i = 0; i < 200 && !(Fields.num(game, "state") == 4 && Fields.num(game, "subPhase") == 1); i++)
            game.update();
        return game;
    }

    // presses each key on the game screen, one frame a key
    public static void keys(GameScreen game, int... keys) throws Exception
    {
        for (int key : keys)
        {
            game.handleKey(key);
            game.update();
        }
    }

    // waits until the game loop has run the frames
    public static void frames(int count) throws InterruptedException
    {
        // Allows about 90 ms per frame.
        Thread.sleep(count * 90L);
    }
}
