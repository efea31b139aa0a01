// global state shared by the screens
public class GameState
{
    /**
     * Screen size in pixels. soundPromptPos is laid out for it: 120 is the horizontal centre, 4
     * and 236 sit 4 pixels in from the edges, and 317 is 3 above the bottom. Its anchors are MIDP
     * Graphics flags: 17 = HCENTER|TOP, 36 = LEFT|BOTTOM, 40 = RIGHT|BOTTOM.
     */
    public static final int width  = 240;
    /**
     * MapTest requires every map to cover at least width by height pixels.
     */
    public static final int height = 320;

    // music on/off, set by the music prompt and the system menu
    public static boolean soundOn = true;
    // false: the game screen loads the saved game first
    public static boolean loaded = true;
    // party size, 1..3
    public static byte    playerCount = 1;
    // story battle: its enemy count
    public static boolean forcedEncounter = false;
    public static byte    enemyCount = 0;
    // letterbox height 0..160 between the map and a battle
    public static short   fade = 0;

    // key flags, title menu and battle
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean selectPressed;
    public static boolean cancelPressed;
    public static boolean rightSoftPressed;
    // key flags, game screen
    public static boolean up;
    public static boolean down;
    public static boolean left;
    public static boolean right;
    public static boolean fire;
    public static boolean softRight;
    public static boolean softLeft;

    // scrolling text and letterbox
    public static int     scrollOffset = 0;
    public static boolean scrolling = false;
    public static short   textOffset = 0;

    // x, y, anchor of 是否打开音乐？, 是, 否
    public static int[] soundPromptPos = {
        120, 150, 17,
        4, 317, 36,
        236, 317, 40
    };

    // slices {x, y, w, h} for GraphicsUtil.loadSlicedImages
    // a walking character: 12 frames of 16x32
    public static int[] walkSlices = {
        0, 0, 16, 32, 16, 0, 16, 32, 32, 0, 16, 32, 48, 0, 16, 32,
        64, 0, 16, 32, 80, 0, 16, 32, 96, 0, 16, 32, 112, 0, 16, 32,
        128, 0, 16, 32, 144, 0, 16, 32, 160, 0, 16, 32, 176, 0, 16, 32
    };
    // bq_1: 5 frames of 32x32
    public static int[] indicatorSlices = {
        0, 0, 32, 32, 32, 0, 32, 32, 64, 0, 32, 32, 96, 0, 32, 32, 128, 0, 32, 32
    };
    // fkx2, lin, lln: 6 battle poses of 32x48
    public static int[] fkxSlices = {
        0, 0, 32, 48, 32, 0, 32, 48, 64, 0, 32, 48, 96, 0, 32, 48, 128, 0, 32, 48, 160, 0, 32, 48
    };
    /**
     * This is the same array object as fkxSlices, not a copy. The lin and lln sheets must be cut
     * into the same 6 slices of 32x48, and a write to any of the three tables changes all of them.
     */
    public static int[] lineSlices = fkxSlices;
    public static int[] llnSlices = fkxSlices;
    // tx1: 4 hit effects of 32x32
    public static int[] txSlices = {
        0, 0, 32, 32, 32, 0, 32, 32, 64, 0, 32, 32, 96, 0, 32, 32
    };
    // tx3: 4 item effects of 32x16
    public static int[] itemEffectSlices = {
        0, 0, 32, 16, 32, 0, 32, 16, 64, 0, 32, 16, 96, 0, 32, 16
    };
    // fm1: 6 formation marks of 16x16
    public static int[] formSlices = {
        0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 16, 16, 48, 0, 16, 16, 64, 0, 16, 16, 80, 0, 16, 16
    };
    // fm2: 2 cursors of 16x16
    public static int[] fmSlices = {
        0, 0, 16, 16, 16, 0, 16, 16
    };
    // num1, num2: digits 0..9 and the sign, 8x12
    public static int[] numSlices = {
        0, 0, 8, 12, 8, 0, 8, 12, 16, 0, 8, 12, 24, 0, 8, 12, 32, 0, 8, 12, 40, 0, 8, 12,
        48, 0, 8, 12, 56, 0, 8, 12, 64, 0, 8, 12, 72, 0, 8, 12, 80, 0, 8, 12
    };

    // battle poses: 0 stand, 1 stand, 2 step, 3 lunge, 4 strike, 5 down
    // hero, per sprite id: {fkx2 slice, dx, dy}
    public static short[][] spriteMap = {
        {0, 0, 0}, {1, 0, 0}, {2, -16, 0}, {3, -48, 0}, {4, -96, 0}, {5, 0, 16}
    };
    // second and third member, per sprite id: {slice, dx, dy}
    public static short[][] upperAnchors = {
        {0, 0, 0}, {1, 0, 0}, {2, -16, 0}, {3, -48, 0}, {4, -96, 0}, {5, 0, 16}
    };
    /**
     * This is the same array as upperAnchors, so the second and third members share offsets.
     * lowerLineFrames must stay below its 6 rows.
     */
    public static short[][] lowerAnchors = upperAnchors;

    // animation sets: 0 stand, 1 attack, 2 hurt, 3 rage skill, 4 victory, 5 and 6 down
    public static short[][] animFrames = {
        {0, 0, 1, 1},
        {0, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 0},
        {1, 1, 0, 0},
        {0, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 0},
        {0, 1},
        {5}
    };
    /**
     * Each value picks a row of upperAnchors (0..5), and ArtTest fails if one reaches 6. Unlike
     * animFrames it holds 7 sets; the last is the down pose alone.
     */
    public static short[][] lineFrames = {
        {0, 0, 1, 1},
        {0, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 0},
        {1, 1, 0, 0},
        {0, 0, 1, 1},
        {0, 1},
        {0, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 0},
        {5}
    };
    /**
     * Values index rows 0..5 of lowerAnchors. Set 5 here has 33 entries against 31 in lineFrames.
     */
    public static short[][] lowerLineFrames = {
        {0, 0, 1, 1},
        {0, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 0},
        {1, 1, 0, 0},
        {0, 0, 1, 1},
        {0, 1},
        {0, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 0},
        {5}
    };
    // effects per hitCounter 0..3: {slice, dx, dy}; row 3 hits (tx1), row 5 items (tx3)
    public static short[][] effectAnchors = {
        {},
        {},
        {},
        {0, -16, -40, 1, -16, -40, 2, -16, -40, 3, -16, -40},
        {},
        {0, 0, 0, 1, 0, -4, 2, 0, -8, 3, 0, -12}
    };
}
