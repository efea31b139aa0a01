import org.microemu.app.Headless;

// starts the real MIDlet on MicroEmulator's classes without a window, as org.microemu.app.Headless does
public class Emulator
{
    public static GameCanvas start() throws Exception
    {
        if (aMIDlet.instance == null)
            Headless.main(new String[] { "--usesystemclassloader", "aMIDlet" });
        for (int i = 0; i < 100 && aMIDlet.instance == null; i++)
            Thread.sleep(50);
        return aMIDlet.instance;
    }

    // waits until the game loop has run the frames
    public static void frames(int count) throws InterruptedException
    {
        Thread.sleep(count * 90L);
    }
}
