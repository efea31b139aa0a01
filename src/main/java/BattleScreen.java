/*
 * Runs one turn-based battle, plus a short intro animation, on a J2ME canvas. The caller loads
 * images through loadImages, then calls update once per tick, paint to draw and onKey for key
 * presses. onKey only raises GameState input flags. update reads those flags in the current state
 * and clears all six of them at the end of every battle tick. Phase 0 rolls the enemy line-up from
 * stageTable and enemyTable; PHASE_BATTLE steps through player commands, damage, enemy
 * counterattacks, rewards, level-ups and the revive offer; PHASE_TRANSITION_OUT fades out and
 * drops images. Party progress lives in public statics that outlive the instance, and tick,
 * paintIntro and loadImagesLazy reuse the same state, frame and image fields for the intro.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {

    /**
     * Battle backdrop, drawn at (120,70) with anchor 17, which is Graphics.HCENTER (1) plus
     * Graphics.TOP (16), so the image hangs centred below that point.
     */
    private Image fightImage;
    /**
     * Slices for the lead hero; drawHero indexes them with the image numbers stored in
     * GameState.spriteMap.
     */
    private Image[] heroImages = null;
    /**
     * Sprite slices for the second party member, loaded only when playerCount is above 1; drawLine
     * returns early while this is null.
     */
    private Image[] lineImages = null;
    /**
     * Sprite slices for the third party member, loaded only when playerCount is above 2 and drawn
     * by drawLowerLine.
     */
    private Image[] lowerLineImages = null;
    /**
     * Digit images for damage numbers; drawNumber draws index 10 as a leading mark and indices 0
     * to 9 as digits.
     */
    private Image[] numImages1 = null;
    /**
     * Second digit set, used only for the amount an item restores in STATE_CONFIRM_ACTION, so
     * healing numbers look different from damage numbers.
     */
    private Image[] numImages2 = null;
    /**
     * Hit-effect slices for the party's attacks; drawHitEffect picks one through
     * GameState.effectAnchors row 3 and hitCounter.
     */
    private Image[] effectImages = null;
    /**
     * Two enemy images, one for each enemy id in columns 1 and 2 of the stage's stageTable row;
     * each slot's pick value (0 or 1) chooses which one it shows.
     */
    private Image[] monsterImages = null;
    /**
     * Command-menu images: drawFormation draws index 1 as each button's base, index 0 as the
     * highlight, and the index stored in fourSlotPos as each button's icon.
     */
    private Image[] formationImages = null;
    /**
     * Slices drawn by drawItemEffect over the party member who is being hit during an enemy
     * attack.
     */
    private Image[] itemEffectImages = null;
    /**
     * Index 0 is the pointer used for targets and item recipients, and index 1 marks the member
     * who is acting or being chosen for.
     */
    private Image[] cursorImages = null;
    /**
     * Single enemy image used only by the intro (loadImagesLazy, tick, paintIntro); update's
     * battle code draws monsterImages instead.
     */
    private Image monsterImage = null;

    // 战斗状态
    private byte hitCounter;
    /**
     * Intro-only slide: tick raises it during the late frames of the intro attack and lowers it
     * one step per tick afterwards, and paintIntro draws monsterImage this many pixels left of x
     * 27.
     */
    private byte slideOffset;
    /**
     * Current step of the battle (or intro) state machine, one of the STATE_ values; update acts
     * on it only while phase is PHASE_BATTLE.
     */
    private byte state;

    /**
     * The update switch matches states 36 to 40 by literal numbers rather than by these names, so
     * renumbering STATE_SMS_ASK through STATE_SMS_FAIL would disconnect those cases.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_TURN_START = 1;
    private static final int STATE_FORMATION = 2;
    private static final int STATE_TARGET_SELECT = 3;
    private static final int STATE_ANIM_PLAY = 4;
    private static final int STATE_DAMAGE_CALC = 5;
    private static final int STATE_HP_DEPLETE = 6;
    private static final int STATE_REVERT_ANIM = 7;
    private static final int STATE_REVERT_EFFECT = 8;
    private static final int STATE_HURT_CALC = 9;
    private static final int STATE_VICTORY = 10;
    private static final int STATE_REWARD_CONFIRM = 11;
    private static final int STATE_LEVELUP_CONFIRM = 12;
    private static final int STATE_LEVELUP_DISPLAY = 13;
    private static final int STATE_ENDING_SCROLL = 14;
    private static final int STATE_NEXT_TURN = 15;
    private static final int STATE_SELECT_ALIVE_TARGET = 16;
    private static final int STATE_HURT_ANIM = 17;
    private static final int STATE_HURT_EFFECT = 18;
    private static final int STATE_FIND_NEXT_ACTOR = 19;
    private static final int STATE_ITEM_MENU = 20;
    private static final int STATE_ITEM_TARGET = 21;
    private static final int STATE_REVIVAL_CHECK = 22;
    private static final int STATE_CONFIRM_ACTION = 23;
    private static final int STATE_SYNC_INVENTORY = 24;
    private static final int STATE_ERR_DOWNED = 25;
    private static final int STATE_ERR_USE_REVIVE = 26;
    private static final int STATE_ERR_USELESS = 27;
    private static final int STATE_ASK_ESCAPE = 28;
    private static final int STATE_WAIT_ESCAPE_ANSWER = 29;
    private static final int STATE_ESCAPE_CHECK = 30;
    private static final int STATE_ESCAPE_RESULT = 31;
    private static final int STATE_RAGE_MENU = 32;
    private static final int STATE_ERR_NO_RAGE = 33;
    private static final int STATE_RAGE_ATTACK = 34;
    private static final int STATE_RAGE_DEPLETE = 35;
    private static final int STATE_SMS_ASK = 36;
    private static final int STATE_SMS_SEND = 37;
    private static final int STATE_SMS_VERIFY = 38;
    private static final int STATE_REVIVE_PLAYER = 39;
    private static final int STATE_SMS_FAIL = 40;

    // 全局状态
    private byte phase;

    /**
     * Set once everything for the battle or intro has been released; the owner polls it through
     * isFinished.
     */
    private boolean finished;
    /**
     * Chooses the fade direction in STATE_INIT: true fades the battle in and starts play, false
     * fades it out and drops every image.
     */
    private boolean inBattle;

    /**
     * phase 0, with no name, is the one-tick encounter roll; PHASE_BATTLE runs the state machine;
     * PHASE_TRANSITION_OUT is reached only from the game-over panel.
     */
    private static final int PHASE_BATTLE = 1;
    private static final int PHASE_TRANSITION_OUT = 2;

    // 敌人槽位状态
    private boolean slot0Alive;
    /**
     * Each slotNAlive flag both hides a dead enemy in drawEnemies and steers targeting; a slot at
     * or beyond enemyCount is never set alive.
     */
    private boolean slot1Alive;
    private boolean slot2Alive;
    private boolean slot3Alive;
    /**
     * Each pick is 0 or 1 and selects, for its slot, both the stageTable column (pick + 1) holding
     * the enemy id and the monsterImages entry that draws it.
     */
    private byte pick0, pick1, pick2, pick3;
    /**
     * Number of enemy rows in enemyStats, from 1 to 4; the later enemyCount > n guards stop code
     * from reading rows that were never allocated.
     */
    private byte enemyCount;

    /**
     * Party index whose turn it is while the player commands; during the enemy turn it is instead
     * the member being attacked, and during level-ups the member being raised.
     */
    private byte activeIndex;
    /**
     * TARGET_SINGLE or TARGET_ALL; it only changes which cursors and effects are drawn and whether
     * up/down moves the target.
     */
    private byte targetMode;
    /**
     * Enemy slot 0 to 3 that the player aims at; during the enemy turn it is the slot whose enemy
     * is attacking.
     */
    private byte targetSlot;

    /**
     * Result of the escape roll: 0 means the party got away, anything else means it failed.
     */
    private byte escapeResult;
    /**
     * Text shown by STATE_ESCAPE_RESULT, chosen together with escapeResult.
     */
    private String escapeMessage = null;

    /**
     * Constants for targetMode; drawSelectedTargets and drawHitEffect switch on them.
     */
    private static final int TARGET_SINGLE = 1;
    private static final int TARGET_ALL = 2;

    /**
     * Command picked in STATE_FORMATION: 0 attack, 1 rage attack, 2 item, 3 escape. The attack
     * animations also read it to tell a normal hit from a rage hit.
     */
    private byte menuCursor;

    // 角色敌人属性
    private int[][] enemyStats = null;
    /**
     * Row of stageTable for this battle, stored by loadImages and read when phase 0 fills
     * enemyStats.
     */
    private byte stage;

    /**
     * True once the game-over panel has finished unrolling, and again when the transition out
     * ends.
     */
    public static boolean gameEnded = false;
    /**
     * One flag per party slot, where 1 means that member is down; the pose, turn order and
     * targeting code all test it.
     */
    public static int[] partyDown = new int[]{0, 0, 0};
    /**
     * Per-member stats as the code reads them: 0 level, 1 HP, 2 max HP, 5 rage, 6 max rage, 7
     * attack, 8 defense, 9 attack bonus, 10 defense bonus, 11 experience, 12 experience needed.
     * initTables installs rows of 13 values, which index 12 requires.
     */
    public static int[][] partyStats = new int[3][12];

    /**
     * Experience from the last victory after the multiplier; it is added to every member in the
     * party, including those who are down.
     */
    private int expGain;
    /**
     * Gold from the last victory after its multiplier, added to gold and shown on the reward
     * panel.
     */
    private int moneyGain;

    /**
     * Row of GameState.animFrames for the lead hero; the code uses 5 while down, 0 idle, 4
     * victory, 1 and 3 for the two attacks and 2 while being hit.
     */
    private short animSet;
    /**
     * Position inside the animSet row; it is advanced and wrapped at the end of every battle tick,
     * and the attack states compare it with hit frames.
     */
    private byte frame;
    /**
     * X offset passed to drawHero. The lead's attack sets it from slotOffsets, and during an enemy
     * attack it is used as a counter that pushes the hero right and then back.
     */
    private short effectX;
    /**
     * Y offset passed to drawHero, set from slotOffsets while the lead's attack connects and
     * cleared in STATE_DAMAGE_CALC.
     */
    private short effectY;
    /**
     * One (x, y) pair per enemy slot that moves the lead hero onto that enemy; for example slot 1
     * reads indices 2 and 3, which gives (-113, 30).
     */
    public short[] slotOffsets = new short[]{-110, 0, -113, 30, -70, -10, -73, 20};
    /**
     * Resting x of each enemy slot, equal to the starting x values in spritePos; hits push an
     * enemy to anchor - 2 and enemy attacks pull it to anchor + 2.
     */
    private byte[] slotAnchor = new byte[]{27, 23, 77, 73};
    /**
     * Frame id looked up from animFrames each tick and used as the row of GameState.spriteMap in
     * drawHero.
     */
    private short spriteId;

    /**
     * animFrames-style row for the second member, read from GameState.lineFrames; 6 marks down, 0
     * idle, 1 and 5 its two attacks.
     */
    private short animSet2;
    private byte frame2;
    /**
     * Second member's x shift while being hit; drawLine adds it, and the enemy-attack states count
     * it up and back to 0.
     */
    private short hitCount1;
    /**
     * Second member's frame id, used as the row of GameState.upperAnchors in drawLine.
     */
    private short sprite2Id;

    /**
     * Row of GameState.lowerLineFrames for the third member, with the same meaning of values as
     * animSet2.
     */
    private short animSet3;
    private byte frame3;
    /**
     * Third member's x shift while being hit, counted up and back to 0 like hitCount1.
     */
    private short hitCount2;
    /**
     * Third member's frame id, used as the row of GameState.lowerAnchors in drawLowerLine.
     */
    private short sprite3Id;

    /**
     * Index into GameScreen's inventory arrays (itemCounts, itemIds) for the highlighted item.
     */
    private int itemCursor;
    /**
     * Party member chosen to receive the item, wrapped within 0 to playerCount - 1.
     */
    private int partyCursor;
    /**
     * HP or rage amount the chosen item restores, copied from column 2 of its GameScreen.itemStats
     * row.
     */
    private int itemAmount;

    /**
     * Height driver for the game-over panel: it rises by 15 per tick up to 120, and paint draws
     * the panel -5 + endingY pixels tall.
     */
    private int endingY;
    /**
     * Party gold, capped at 999999 when rewards are added.
     */
    public static int gold;

    // 字符串表
    public static String[] partyNames = new String[]{"江小白", "白宜佳", "唐很甜"};
    /**
     * Indexed by enemy id (column 0 of enemyStats); it has 32 names, one for each enemyTable row.
     */
    private String[] enemyNames = new String[]{
        "狂野恶猫", "深林野兔", "疯狂鬣狗", "邪恶黑鸦", "狂暴土狼",
        "下级侍卫", "中级侍卫", "高级侍卫", "女侍卫长", "阴谷毒蝎",
        "深林雪狼", "紫毒蜘蛛", "白头恶鹰", "黑山怪蛇", "魔窟骷髅",
        "剧毒狂人", "鬼头刀兵", "饿鬼刀客", "魔教打手", "魔教女侍",
        "魔教护法", "魔教长老", "雪狼王", "斗笠怪人", "唐很甜",
        "李寻欢", "斗笠怪人", "东方不败", "西方必败", "斗笠怪人",
        "教主夫人", "移不动"
    };

    /**
     * Four values per command button, in menuCursor order; the second value is the formationImages
     * icon and the last two are x and y. For example, menuCursor 2 starts at offset 8 and draws
     * icon 3 at (93,200).
     */
    private short[] fourSlotPos = {
        1, 4, 120, 200,
        1, 5, 120, 184,
        1, 3, 93, 200,
        1, 2, 147, 200
    };

    /**
     * Screen (x, y) for each party member, used for cursors, item numbers and damage numbers;
     * member 1 reads indices 2 and 3, which gives (196,154).
     */
    private short[] partyPos = {
        164, 122,
        196, 154,
        192, 106
    };

    /**
     * Shake used by the second member's rage attack: it climbs to at most 2 during the animation
     * and falls by 1 per tick in STATE_RAGE_ATTACK. drawEnemies subtracts it from each enemy's x,
     * and the damage numbers wait until it is 0.
     */
    private int shakeOffset;
    /**
     * First animation frame at which a party attack connects (14 or 12 for the lead, 15 or 26 for
     * the third member). After that frame, hitCounter cycles 0 to 3 to choose the effect slice.
     */
    private byte hitThreshold;
    /**
     * Shared delay counter. A timer <= 6 check fires on the 8th tick, a timer <= 8 check fires on
     * the 10th, and the escape bar adds 10 per tick so it reaches 80 after 8 ticks.
     */
    private byte timer;
    /**
     * Damage dealt to each slot by the last rage attack, kept so STATE_RAGE_DEPLETE can draw one
     * number per surviving enemy.
     */
    private int[] slotDamage = new int[]{1, 1, 1, 1};

    /**
     * Damage of the last single-target party attack, already clamped to 1..9999.
     */
    private int damage;
    /**
     * Damage of the last enemy hit on a party member, clamped to 1..9999.
     */
    private int damageShown;
    /**
     * (x, y) of each inventory line in two columns, with the count drawn 80 px to the right of the
     * name; item 0 is at (20,210), item 1 at (120,210) and item 2 at (20,235).
     */
    private int[] itemSlotPos = {
        20, 210, 120, 210,
        20, 235, 120, 235,
        20, 260, 120, 260,
        20, 285, 120, 285
    };

    /**
     * Vertical offset drawNumber adds to the last digit.
     */
    private byte digitOffsetY;
    /**
     * Vertical offset drawNumber adds to the middle digits.
     */
    private byte digitOffsetY2;

    // 角色属性等级表和敌人类型表
    private int[][] growthTable = new int[][]{
        {1, 5, 0, 150, 17, 50},
        {1, 6, 0, 140, 18, 48},
        {1, 4, 0, 160, 16, 55}
    };

    /**
     * One row per enemy id: 0 is how far above the sprite the target cursor sits, 1 HP, 2 attack,
     * 3 defense, 4 experience, 5 gold. Phase 0 copies columns 0 to 3 into enemyStats columns 1 to
     * 4, and victory copies 4 and 5.
     */
    private int[][] enemyTable = new int[][]{
        {24, 300, 60, 30, 50, 5},
        {32, 500, 90, 50, 50, 5},
        {30, 800, 150, 90, 100, 10},
        {32, 1200, 210, 130, 150, 15},
        {42, 1600, 270, 170, 200, 15},
        {48, 2000, 330, 210, 200, 20},
        {48, 2800, 360, 230, 250, 30},
        {48, 3400, 420, 270, 300, 40},
        {46, 3900, 480, 310, 400, 60},
        {31, 4600, 600, 390, 450, 15},
        {48, 5100, 660, 430, 500, 100},
        {28, 5700, 720, 470, 550, 15},
        {39, 5900, 750, 490, 600, 15},
        {30, 6200, 780, 510, 650, 65},
        {31, 6500, 810, 530, 700, 80},
        {47, 7000, 900, 590, 750, 80},
        {31, 7400, 960, 630, 800, 100},
        {31, 7800, 1020, 670, 850, 150},
        {45, 8500, 1120, 730, 900, 260},
        {45, 9000, 1170, 770, 950, 280},
        {48, 9400, 1200, 790, 950, 300},
        {61, 9800, 1230, 810, 1000, 400},
        {48, 20000, 340, 200, 4000, 100},
        {63, 20000, 400, 300, 6000, 100},
        {31, 50000, 600, 400, 15000, 200},
        {48, 70000, 1000, 500, 20000, 200},
        {63, 90000, 1000, 500, 30000, 100},
        {64, 100000, 1500, 600, 40000, 400},
        {68, 120000, 1800, 700, 50000, 400},
        {63, 100000, 2000, 700, 40000, 100},
        {56, 160000, 2800, 750, 60000, 1000},
        {71, 200000, 3200, 810, 80000, 1000}
    };

    // 关卡敌人配置表
    public int[][] stageTable = new int[][]{
        {0, 18, 18}, {0, 0, 1}, {0, 1, 2}, {1, 2, 3}, {1, 3, 4},
        {2, 5, 6}, {2, 6, 7}, {2, 7, 8}, {2, 8, 8}, {1, 9, 10},
        {1, 9, 10}, {3, 11, 12}, {3, 12, 13}, {4, 13, 14}, {3, 12, 12},
        {1, 15, 16}, {4, 15, 16}, {3, 17, 18}, {4, 18, 19}, {4, 19, 20},
        {4, 20, 21}, {4, 21, 21}, {1, 22, 22}, {2, 23, 23}, {2, 24, 24},
        {1, 25, 25}, {3, 26, 26}, {3, 27, 27}, {4, 28, 28}, {4, 29, 29},
        {2, 30, 30}, {2, 19, 19}, {2, 20, 20}, {2, 21, 21}, {4, 30, 31}
    };

    /**
     * The x values change while enemies are hit or attack, and each one is put back to slotAnchor
     * afterwards; the y values never change.
     */
    private short[] spritePos = new short[]{27, 160, 23, 190, 77, 150, 73, 180}; // enemy screen positions

    /**
     * Clears the per-battle state machine, animation counters, enemy slots and cursors so a new
     * battle or intro starts from STATE_INIT. It leaves phase, inBattle, spritePos, shakeOffset,
     * slideOffset, images and the static party data as they are.
     */
    public void resetState() {
        this.state = STATE_INIT;

        this.sprite2Id = 0;
        this.sprite3Id = 0;
        this.animSet = 0;
        this.frame = 0;
        this.frame2 = 0;
        this.frame3 = 0;

        this.effectX = 0;
        this.effectY = 0;
        this.hitCount1 = 0;
        this.hitCount2 = 0;

        this.spriteId = 0;
        this.hitCounter = 0;
        this.animSet2 = 0;
        this.animSet3 = 0;

        this.finished = false;

        this.enemyCount = 0;
        this.slot0Alive = false;
        this.slot1Alive = false;
        this.slot2Alive = false;
        this.slot3Alive = false;

        this.pick0 = 0;
        this.pick1 = 0;
        this.pick2 = 0;
        this.pick3 = 0;

        this.targetSlot = 0;
        this.activeIndex = 0;
        this.menuCursor = 0;
        this.targetMode = TARGET_SINGLE;
        this.itemCursor = 0;
        this.partyCursor = 0;

        this.timer = 0;
        this.endingY = 0;
    }

    /**
     * Starts a new game by replacing the static party rows and clearing down flags, gold and
     * gameEnded. Row 0 starts at level 1 with 150/150 HP, 0/100 rage, attack 200, defense 60 and
     * needs 50 experience, which is 1 x 1 x 50 from growthTable row 0.
     */
    public void initTables() {
        partyStats = new int[][]{
            {1, 150, 150, 1, 1, 0, 100, 200, 60, 0, 0, 0, 50},
            {3, 300, 300, 1, 1, 0, 100, 350, 88, 0, 0, 0, 450},
            {15, 760, 760, 1, 1, 0, 100, 2000, 250, 0, 0, 0, 12375}
        };

        this.partyDown[0] = 0;
        this.partyDown[1] = 0;
        this.partyDown[2] = 0;

        this.gameEnded = false;
        this.gold = 0;
    }

    /**
     * Meant to be called repeatedly while a loading bar advances. The background and hero,
     * monster, hit-effect and menu images each load only at one exact progress value (60, 80, 100,
     * 120, 140), so the caller must pass each of those values; other groups load on any call while
     * still null. Stores the stage and sets phase 0 so the next update rolls the enemies.
     */
    public void loadImages(int progress, int stageIndex) {
        this.stage = (byte) stageIndex;
        this.phase = 0;

        if (progress == 60) {
            if (this.fightImage == null) {
                // The stage row's first column picks the background file; for example, stage 5,
                // whose row is {2, 5, 6}, loads "/fight2".
                this.fightImage = GraphicsUtil.loadImage("/fight" + this.stageTable[stageIndex][0]);
            }
        }
        if (progress == 80) {
            if (this.heroImages == null) {
                this.heroImages = GraphicsUtil.loadSlicedImages("/fkx2", GameState.fkxSlices);
            }
        }
        // The second and third members' images do not wait for a particular progress value and
        // load on the first call once the party is large enough.
        if (GameState.playerCount > 1 && this.lineImages == null) {
            this.lineImages = GraphicsUtil.loadSlicedImages("/lin", GameState.lineSlices);
        }
        if (GameState.playerCount > 2 && this.lowerLineImages == null) {
            this.lowerLineImages = GraphicsUtil.loadSlicedImages("/lln", GameState.llnSlices);
        }
        // The two-entry array exists before progress 100 so the monster loads can fill it, and
        // drawEnemies can test entries for null.
        if (this.monsterImages == null) {
            this.monsterImages = new Image[2];
        }
        if (progress == 100 && this.monsterImages != null) {
            if (this.monsterImages[0] == null) {
                // Both stage enemy types are loaded even if the roll later uses only one; for
                // stage 3, whose row is {1, 2, 3}, this loads "/monster2" and "/monster3".
                this.monsterImages[0] = GraphicsUtil.loadImage("/monster" + this.stageTable[stageIndex][1]);
            }
            if (this.monsterImages[1] == null) {
                this.monsterImages[1] = GraphicsUtil.loadImage("/monster" + this.stageTable[stageIndex][2]);
            }
        }
        if (progress == 120) {
            if (this.effectImages == null) {
                this.effectImages = GraphicsUtil.loadSlicedImages("/tx1", GameState.txSlices);
            }
        }
        if (progress == 140) {
            if (this.formationImages == null) {
                this.formationImages = GraphicsUtil.loadSlicedImages("/fm1", GameState.formSlices);
            }
        }
        if (this.numImages1 == null) {
            this.numImages1 = GraphicsUtil.loadSlicedImages("/num1", GameState.numSlices);
        }
        if (this.numImages2 == null) {
            this.numImages2 = GraphicsUtil.loadSlicedImages("/num2", GameState.numSlices);
        }
        if (this.itemEffectImages == null) {
            this.itemEffectImages = GraphicsUtil.loadSlicedImages("/tx3", GameState.itemEffectSlices);
        }
        if (this.cursorImages == null) {
            this.cursorImages = GraphicsUtil.loadSlicedImages("/fm2", GameState.fmSlices);
        }
    }

    /**
     * Advances the battle by one tick. Phase 0 rolls the encounter, PHASE_BATTLE runs one step of
     * the state machine and then advances every animation frame, and PHASE_TRANSITION_OUT fades
     * the screen and frees resources.
     */
    public void update() {
        switch (this.phase) {
            case 0: {
                // Dropping the old rows makes the check below allocate a fresh table sized to this
                // battle's enemyCount.
                this.enemyStats = null;

                // rollCount chooses 1 to 4 enemies from the party size; the four picks then give
                // each slot one of the stage's two enemy types.
                this.enemyCount = rollCount(GameState.playerCount);
                this.pick0 = (byte) GraphicsUtil.randomInt(2);
                this.pick1 = (byte) GraphicsUtil.randomInt(2);
                this.pick2 = (byte) GraphicsUtil.randomInt(2);
                this.pick3 = (byte) GraphicsUtil.randomInt(2);

                // A forced encounter overrides the random count. For two enemies it also places
                // one of each stage type, then clears GameState.enemyCount after reading it.
                if (GameState.forcedEncounter) {
                    this.enemyCount = GameState.enemyCount;
                    if (GameState.enemyCount == 2) {
                        this.pick0 = 0;
                        this.pick1 = 1;
                        GameState.enemyCount = 0;
                    }
                }

                if (this.enemyStats == null) {
                    // Columns: 0 enemy id, 1 cursor height, 2 current HP, 3 attack, 4 defense, 5
                    // experience and 6 gold (5 and 6 are filled only at victory).
                    this.enemyStats = new int[this.enemyCount][7];
                }
                // Slot 0 always exists, so it is marked alive without a count check.
                this.slot0Alive = true;

                if (this.enemyStats != null) {
                    // Example: stage 3 has the row {1, 2, 3}. With pick0 = 1, slot 0 gets id 3,
                    // and enemyTable[3] gives cursor height 32, HP 1200, attack 210 and defense
                    // 130.
                    this.enemyStats[0][0] = this.stageTable[this.stage][this.pick0 + 1];
                    this.enemyStats[0][1] = this.enemyTable[this.enemyStats[0][0]][0];
                    this.enemyStats[0][2] = this.enemyTable[this.enemyStats[0][0]][1];
                    this.enemyStats[0][3] = this.enemyTable[this.enemyStats[0][0]][2];
                    this.enemyStats[0][4] = this.enemyTable[this.enemyStats[0][0]][3];

                    if (this.enemyCount > 1) {
                        this.slot1Alive = true;
                        this.enemyStats[1][0] = this.stageTable[this.stage][this.pick1 + 1];
                        this.enemyStats[1][1] = this.enemyTable[this.enemyStats[1][0]][0];
                        this.enemyStats[1][2] = this.enemyTable[this.enemyStats[1][0]][1];
                        this.enemyStats[1][3] = this.enemyTable[this.enemyStats[1][0]][2];
                        this.enemyStats[1][4] = this.enemyTable[this.enemyStats[1][0]][3];
                    }
                    if (this.enemyCount > 2) {
                        this.slot2Alive = true;
                        this.enemyStats[2][0] = this.stageTable[this.stage][this.pick2 + 1];
                        this.enemyStats[2][1] = this.enemyTable[this.enemyStats[2][0]][0];
                        this.enemyStats[2][2] = this.enemyTable[this.enemyStats[2][0]][1];
                        this.enemyStats[2][3] = this.enemyTable[this.enemyStats[2][0]][2];
                        this.enemyStats[2][4] = this.enemyTable[this.enemyStats[2][0]][3];
                    }
                    if (this.enemyCount > 3) {
                        this.slot3Alive = true;
                        this.enemyStats[3][0] = this.stageTable[this.stage][this.pick3 + 1];
                        this.enemyStats[3][1] = this.enemyTable[this.enemyStats[3][0]][0];
                        this.enemyStats[3][2] = this.enemyTable[this.enemyStats[3][0]][1];
                        this.enemyStats[3][3] = this.enemyTable[this.enemyStats[3][0]][2];
                        this.enemyStats[3][4] = this.enemyTable[this.enemyStats[3][0]][3];
                    }
                }

                // Console trace of how many enemies were rolled.
                System.out.println(this.enemyCount + "怪物的数量");

                // inBattle = true makes STATE_INIT fade in, and the next tick enters the state
                // machine, since resetState left state at STATE_INIT.
                this.inBattle = true;
                this.phase = PHASE_BATTLE;
                break;
            }

            case PHASE_BATTLE: {
                // Frame ids are read before the state switch and before the frame counters advance
                // at the end of the tick, so drawing shows this tick's starting frame.
                this.spriteId = GameState.animFrames[this.animSet][this.frame];

                if (GameState.playerCount > 1) {
                    this.sprite2Id = GameState.lineFrames[this.animSet2][this.frame2];
                }
                if (GameState.playerCount > 2) {
                    this.sprite3Id = GameState.lowerLineFrames[this.animSet3][this.frame3];
                }

                switch (this.state) {
                    case STATE_INIT: {
                        // Fade-in: fade drops by 20 per tick and the battle starts only when it
                        // would go below 0. From 160 that takes 9 ticks, and the first player turn
                        // then starts through STATE_FIND_NEXT_ACTOR.
                        if (this.inBattle) {
                            GameState.fade -= 20;
                            if (GameState.fade < 0) {
                                GameState.fade = 0;
                                this.state = STATE_FIND_NEXT_ACTOR;
                            }
                        } else {
                            // Fade-out after a victory or a successful escape: at full fade every
                            // battle image is dropped and finished is set, while phase stays
                            // PHASE_BATTLE.
                            GameState.fade += 20;
                            if (GameState.fade >= 160) {
                                GameState.fade = 160;
                                this.fightImage = null;
                                this.heroImages = null;
                                this.effectImages = null;
                                this.lineImages = null;
                                this.numImages2 = null;
                                this.numImages1 = null;
                                this.itemEffectImages = null;
                                this.lowerLineImages = null;
                                this.formationImages = null;
                                this.cursorImages = null;
                                if (this.monsterImages != null) {
                                    this.monsterImages[0] = null;
                                    this.monsterImages[1] = null;
                                    this.monsterImages = null;
                                }
                                this.finished = true;
                            }
                        }
                        break;
                    }

                    // Starts a player's command turn: resets the menu and the shake, puts each
                    // member in the down or idle pose, and points targetSlot at the first live
                    // enemy so the cursor never starts on a dead one.
                    case STATE_TURN_START: {
                        this.menuCursor = 0;
                        this.shakeOffset = 0;
                        if (this.partyDown[0] == 1) {
                            this.animSet = 5;
                        } else {
                            this.animSet = 0;
                        }
                        if (this.partyDown[1] == 1) {
                            this.animSet2 = 6;
                        } else {
                            this.animSet2 = 0;
                        }
                        if (this.partyDown[2] == 1) {
                            this.animSet3 = 6;
                        } else {
                            this.animSet3 = 0;
                        }

                        if (this.slot0Alive) {
                            this.targetSlot = 0;
                        } else if (this.slot1Alive) {
                            this.targetSlot = 1;
                        } else if (this.slot2Alive) {
                            this.targetSlot = 2;
                        } else if (this.slot3Alive) {
                            this.targetSlot = 3;
                        }

                        this.state = STATE_FORMATION;
                        break;
                    }

                    // Waits on the command menu. The poses are reapplied every tick, and
                    // targetMode is reset to single after the input check, so only STATE_RAGE_MENU
                    // can switch to hitting all enemies.
                    case STATE_FORMATION: {
                        if (this.partyDown[0] == 1) {
                            this.animSet = 5;
                        } else {
                            this.animSet = 0;
                        }
                        if (this.partyDown[1] == 1) {
                            this.animSet2 = 6;
                        } else {
                            this.animSet2 = 0;
                        }

                        // 菜单光标操作
                        handleMenuInput();
                        // Runs after handleMenuInput, so a command chosen this tick still leaves
                        // with single targeting until STATE_RAGE_MENU decides otherwise.
                        this.targetMode = TARGET_SINGLE;
                        break;
                    }

                    // Up or down moves the target to the next slot, and only in single mode. The
                    // clamp below then moves the slot forward past dead enemies and wraps it after
                    // the last live one.
                    case STATE_TARGET_SELECT: {
                        // 目标选择
                        if (GameState.upPressed || GameState.downPressed) {
                            if (this.targetMode == TARGET_SINGLE) {
                                this.targetSlot++;
                            }
                            GameState.upPressed = false;
                            GameState.downPressed = false;
                        }

                        // 目标钳位逻辑
                        if (!this.slot3Alive) {
                            // Each branch covers one pattern of dead slots. Example: slots 0 and 2
                            // alive, 1 and 3 dead. From target 0 a press gives 1, which becomes 2;
                            // another press gives 3, which is >= 3 and becomes 0.
                            if (!this.slot2Alive) {
                                if (!this.slot1Alive) {
                                    // With only slot 0 alive, or every slot dead, the target stays
                                    // on 0.
                                    this.targetSlot = 0;
                                } else if (!this.slot0Alive) {
                                    this.targetSlot = 1;
                                } else {
                                    if (this.targetSlot >= 2) {
                                        this.targetSlot = 0;
                                    }
                                }
                            } else if (!this.slot1Alive) {
                                if (!this.slot0Alive) {
                                    this.targetSlot = 2;
                                } else {
                                    if (this.targetSlot >= 3) {
                                        this.targetSlot = 0;
                                    }
                                    if (this.targetSlot == 1) {
                                        this.targetSlot = 2;
                                    }
                                }
                            } else if (!this.slot0Alive) {
                                if (this.targetSlot >= 3) {
                                    this.targetSlot = 1;
                                }
                            } else {
                                if (this.targetSlot >= 3) {
                                    this.targetSlot = 0;
                                }
                            }
                        } else if (!this.slot2Alive) {
                            if (!this.slot1Alive) {
                                if (!this.slot0Alive) {
                                    this.targetSlot = 3;
                                } else {
                                    if (this.targetSlot >= 4) {
                                        this.targetSlot = 0;
                                    }
                                    if (this.targetSlot == 1) {
                                        this.targetSlot = 3;
                                    }
                                }
                            } else if (!this.slot0Alive) {
                                if (this.targetSlot >= 4) {
                                    this.targetSlot = 1;
                                }
                                if (this.targetSlot == 2) {
                                    this.targetSlot = 3;
                                }
                            } else {
                                if (this.targetSlot >= 4) {
                                    this.targetSlot = 0;
                                }
                                if (this.targetSlot == 2) {
                                    this.targetSlot = 3;
                                }
                            }
                        } else if (!this.slot1Alive) {
                            if (!this.slot0Alive) {
                                if (this.targetSlot >= 4) {
                                    this.targetSlot = 2;
                                }
                            } else {
                                if (this.targetSlot >= 4) {
                                    this.targetSlot = 0;
                                }
                                if (this.targetSlot == 1) {
                                    this.targetSlot = 2;
                                }
                            }
                        } else if (!this.slot0Alive) {
                            if (this.targetSlot >= 4) {
                                this.targetSlot = 1;
                            }
                        } else {
                            if (this.targetSlot >= 4) {
                                this.targetSlot = 0;
                            }
                        }

                        // Cancel returns to the command menu without spending the turn.
                        if (GameState.cancelPressed) {
                            this.state = STATE_FORMATION;
                            GameState.cancelPressed = false;
                        }
                        // Select commits the attack on targetSlot; the animation state reads
                        // menuCursor to tell a normal hit from a rage hit.
                        if (GameState.selectPressed) {
                            this.state = STATE_ANIM_PLAY;
                            GameState.selectPressed = false;
                        }
                        break;
                    }

                    // Plays the acting member's attack animation and drives the hit visuals. The
                    // state ends when that member's animation row reaches its last frame.
                    case STATE_ANIM_PLAY: {
                        switch (this.activeIndex) {
                            case 0: {
                                // Lead hero: a normal attack uses animation 1 and connects from
                                // frame 14; a rage attack uses animation 3 and connects from frame
                                // 12.
                                if (this.menuCursor == 0) {
                                    this.animSet = 1;
                                    this.hitThreshold = 14;
                                }
                                if (this.menuCursor == 1) {
                                    this.animSet = 3;
                                    this.hitThreshold = 12;
                                }
                                // While the hit is connecting, the hero sits on the enemy's
                                // slotOffsets position, hitCounter cycles 0 to 3 for the effect
                                // slice, and the enemy is pushed left one pixel per tick to no
                                // further than anchor - 2. For slot 0 that means x 27, then 26,
                                // then 25.
                                if (this.frame >= this.hitThreshold) {
                                    this.effectX = this.slotOffsets[this.targetSlot << 1];
                                    this.effectY = this.slotOffsets[(this.targetSlot << 1) + 1];
                                    this.hitCounter++;
                                    if (this.hitCounter >= 4) {
                                        this.hitCounter = 0;
                                    }
                                    if (this.spritePos[this.targetSlot << 1] > this.slotAnchor[this.targetSlot] - 2) {
                                        this.spritePos[this.targetSlot << 1]--;
                                    }
                                }
                                // Resetting frame here starts the next animation row from 0,
                                // because the frame wrap at the end of the tick sees frame 0 and
                                // only increments it.
                                if (this.frame >= GameState.animFrames[this.animSet].length - 1) {
                                    this.frame = 0;
                                    this.state = STATE_DAMAGE_CALC;
                                }
                                break;
                            }
                            // Second member: a normal attack connects from frame 14 and leads to
                            // single-target damage.
                            case 1: {
                                if (this.menuCursor == 0) {
                                    this.animSet2 = 1;
                                    if (this.frame2 >= 14) {
                                        this.hitCounter++;
                                        if (this.spritePos[this.targetSlot << 1] > this.slotAnchor[this.targetSlot] - 2) {
                                            this.spritePos[this.targetSlot << 1]--;
                                        }
                                    }
                                    if (this.hitCounter >= 4) {
                                        this.hitCounter = 0;
                                    }
                                    if (this.frame2 >= GameState.lineFrames[1].length - 1) {
                                        this.frame2 = 0;
                                        this.state = STATE_DAMAGE_CALC;
                                    }
                                }
                                // The second member's rage uses animation 5. From frame 24 it
                                // shakes every enemy through shakeOffset (at most 2) instead of
                                // pushing one, and then hands over to the all-enemy damage in
                                // STATE_RAGE_ATTACK.
                                if (this.menuCursor == 1) {
                                    this.animSet2 = 5;
                                    if (this.frame2 >= 24) {
                                        this.hitCounter++;
                                        if (this.shakeOffset < 2) {
                                            this.shakeOffset++;
                                        }
                                    }
                                    if (this.hitCounter >= 4) {
                                        this.hitCounter = 0;
                                    }
                                    if (this.frame2 >= GameState.lineFrames[5].length - 1) {
                                        this.frame2 = 0;
                                        this.state = STATE_RAGE_ATTACK;
                                    }
                                }
                                break;
                            }
                            // Third member: the hit connects only during frames 10 to 14 of a
                            // normal attack, or 21 to 25 of a rage attack, which gives five ticks
                            // of push and effect each.
                            case 2: {
                                if (this.menuCursor == 0) {
                                    this.animSet3 = 1;
                                    this.hitThreshold = 15;
                                    if (this.frame3 >= 10 && this.frame3 < 15) {
                                        this.hitCounter++;
                                        if (this.spritePos[this.targetSlot << 1] > this.slotAnchor[this.targetSlot] - 2) {
                                            this.spritePos[this.targetSlot << 1]--;
                                        }
                                    }
                                }
                                if (this.menuCursor == 1) {
                                    this.animSet3 = 5;
                                    this.hitThreshold = 26;
                                    if (this.frame3 >= 21 && this.frame3 < 26) {
                                        this.hitCounter++;
                                        if (this.spritePos[this.targetSlot << 1] > this.slotAnchor[this.targetSlot] - 2) {
                                            this.spritePos[this.targetSlot << 1]--;
                                        }
                                    }
                                }
                                if (this.hitCounter >= 4) {
                                    this.hitCounter = 0;
                                }
                                // After the hit window, the enemy is eased back right one pixel
                                // per tick toward its anchor while the animation finishes.
                                if ((this.frame3 > this.hitThreshold) && (this.spritePos[this.targetSlot << 1] < this.slotAnchor[this.targetSlot])) {
                                    this.spritePos[this.targetSlot << 1]++;
                                }
                                if (this.frame3 >= GameState.lowerLineFrames[this.animSet3].length - 1) {
                                    this.frame3 = 0;
                                    this.state = STATE_DAMAGE_CALC;
                                }
                                break;
                            }
                        }
                        break;
                    }

                    // Resolves a single-target hit. Poses and effect offsets are reset first; the
                    // damage is applied only once the target has slid back to its anchor, one
                    // pixel per tick.
                    case STATE_DAMAGE_CALC: {
                        if (this.partyDown[0] == 1) {
                            this.animSet = 5;
                        } else {
                            this.animSet = 0;
                        }
                        if (this.partyDown[1] == 1) {
                            this.animSet2 = 6;
                        } else {
                            this.animSet2 = 0;
                        }
                        if (this.partyDown[2] == 1) {
                            this.animSet3 = 6;
                        } else {
                            this.animSet3 = 0;
                        }

                        this.hitCounter = 0;
                        this.effectX = 0;
                        this.effectY = 0;
                        this.hitThreshold = 0;

                        if (this.spritePos[this.targetSlot << 1] < this.slotAnchor[this.targetSlot]) {
                            this.spritePos[this.targetSlot << 1]++;
                        } else {
                            this.spritePos[this.targetSlot << 1] = this.slotAnchor[this.targetSlot];

                            // Damage is attack plus attack bonus minus the enemy's defense.
                            // Example: the lead's attack 200 against defense 130 gives 70. A rage
                            // attack triples this to 210 and empties the attacker's rage; the
                            // result is then kept within 1 to 9999.
                            this.damage = this.partyStats[this.activeIndex][7] + this.partyStats[this.activeIndex][9] - this.enemyStats[this.targetSlot][4];

                            if (this.menuCursor == 1) {
                                this.damage = (this.partyStats[this.activeIndex][7] + this.partyStats[this.activeIndex][9] - this.enemyStats[this.targetSlot][4]) * 3;
                                this.partyStats[this.activeIndex][5] = 0;
                            }
                            if (this.damage <= 0) {
                                this.damage = 1;
                            }
                            if (this.damage > 9999) {
                                this.damage = 9999;
                            }

                            // HP never goes below 0, so a dead slot reads exactly 0 in the death
                            // checks and on the HUD.
                            this.enemyStats[this.targetSlot][2] -= this.damage;
                            if (this.enemyStats[this.targetSlot][2] < 0) {
                                this.enemyStats[this.targetSlot][2] = 0;
                            }
                            this.state = STATE_HP_DEPLETE;
                        }
                        break;
                    }

                    // Holds the damage number on screen for 8 ticks, then marks every enemy with 0
                    // HP as dead. The turn passes on unless no slot is left alive, which means
                    // victory.
                    case STATE_HP_DEPLETE: {
                        if (this.timer <= 6) {
                            this.timer++;
                        } else {
                            this.timer = 0;
                            if (this.enemyStats[0][2] <= 0) {
                                this.slot0Alive = false;
                            }
                            // The enemyCount guard keeps the check away from rows that do not
                            // exist in a smaller battle.
                            if ((this.enemyCount > 1) && this.enemyStats[1][2] <= 0) {
                                this.slot1Alive = false;
                            }
                            if ((this.enemyCount > 2) && this.enemyStats[2][2] <= 0) {
                                this.slot2Alive = false;
                            }
                            if ((this.enemyCount > 3) && this.enemyStats[3][2] <= 0) {
                                this.slot3Alive = false;
                            }
                            if (this.slot0Alive || this.slot1Alive || this.slot2Alive || this.slot3Alive) {
                                this.state = STATE_NEXT_TURN;
                            } else {
                                this.state = STATE_VICTORY;
                            }
                        }
                        break;
                    }

                    // One enemy's attack on member activeIndex. The enemy first slides right one
                    // pixel per tick to anchor + 2. Each tick after that, the victim's hurt pose
                    // is shown and its shift counter and hitCounter go up. When hitCounter reaches
                    // 4, the enemy snaps back and the shift unwinds in the next state.
                    case STATE_REVERT_ANIM: {
                        if (this.spritePos[this.targetSlot << 1] < this.slotAnchor[this.targetSlot] + 2) {
                            this.spritePos[this.targetSlot << 1]++;
                        } else {
                            switch (this.activeIndex) {
                                case 0:
                                    // Example for slot 0: x goes 27, 28, 29 in two ticks, then
                                    // four hit ticks leave effectX at 4, so the lead hero is drawn
                                    // 4 px to the right.
                                    this.animSet = 2;
                                    this.effectX++;
                                    this.hitCounter++;
                                    break;
                                case 1:
                                    this.animSet2 = 2;
                                    this.hitCount1++;
                                    this.hitCounter++;
                                    break;
                                case 2:
                                    this.animSet3 = 2;
                                    this.hitCount2++;
                                    this.hitCounter++;
                                    break;
                            }
                        }
                        // The check runs on every tick, but hitCounter only rises after the slide,
                        // so the 4-tick hit always follows the full slide.
                        if (this.hitCounter >= 4) {
                            this.hitCounter = 0;
                            this.spritePos[this.targetSlot << 1] = this.slotAnchor[this.targetSlot];
                            this.state = STATE_REVERT_EFFECT;
                        }
                        break;
                    }

                    // Counts the victim's shift back down by 1 per tick; at 0 the idle pose
                    // returns and the hit is resolved in STATE_HURT_ANIM.
                    case STATE_REVERT_EFFECT: {
                        switch (this.activeIndex) {
                            case 0:
                                if (this.effectX > 0) {
                                    this.effectX--;
                                } else {
                                    this.effectX = 0;
                                    this.animSet = 0;
                                    this.state = STATE_HURT_ANIM;
                                }
                                break;
                            case 1:
                                if (this.hitCount1 > 0) {
                                    this.hitCount1--;
                                } else {
                                    this.hitCount1 = 0;
                                    this.animSet2 = 0;
                                    this.state = STATE_HURT_ANIM;
                                }
                                break;
                            case 2:
                                if (this.hitCount2 > 0) {
                                    this.hitCount2--;
                                } else {
                                    this.hitCount2 = 0;
                                    this.animSet3 = 0;
                                    this.state = STATE_HURT_ANIM;
                                }
                                break;
                        }
                        break;
                    }

                    // After an 8-tick pause showing the damage, a member at 0 HP is marked down
                    // and given the down pose. The next live enemy after targetSlot then attacks,
                    // so enemies act once each in slot order; after the last one, play returns to
                    // the party.
                    case STATE_HURT_CALC: {
                        if (this.timer <= 6) {
                            this.timer++;
                        } else {
                            this.timer = 0;

                            if (this.partyStats[this.activeIndex][1] <= 0) {
                                this.partyStats[this.activeIndex][1] = 0;
                                this.partyDown[this.activeIndex] = 1;
                                if (this.activeIndex == 0) {
                                    this.animSet = 5;
                                }
                                if (this.activeIndex == 1) {
                                    this.animSet2 = 6;
                                }
                                if (this.activeIndex == 2) {
                                    this.animSet3 = 6;
                                }
                            }

                            // Example: with enemies 0 and 2 alive and slot 0 just done, targetSlot
                            // becomes 2 and another attacker is chosen. After slot 2,
                            // STATE_FIND_NEXT_ACTOR begins the party's turn.
                            if (this.targetSlot == 0) {
                                if (this.slot1Alive) {
                                    this.targetSlot = 1;
                                    this.state = STATE_SELECT_ALIVE_TARGET;
                                } else if (this.slot2Alive) {
                                    this.targetSlot = 2;
                                    this.state = STATE_SELECT_ALIVE_TARGET;
                                } else if (this.slot3Alive) {
                                    this.targetSlot = 3;
                                    this.state = STATE_SELECT_ALIVE_TARGET;
                                } else {
                                    this.state = STATE_FIND_NEXT_ACTOR;
                                }
                            } else if (this.targetSlot == 1) {
                                if (this.slot2Alive) {
                                    this.targetSlot = 2;
                                    this.state = STATE_SELECT_ALIVE_TARGET;
                                } else if (this.slot3Alive) {
                                    this.targetSlot = 3;
                                    this.state = STATE_SELECT_ALIVE_TARGET;
                                } else {
                                    this.state = STATE_FIND_NEXT_ACTOR;
                                }
                            } else if (this.targetSlot == 2) {
                                if (this.slot3Alive) {
                                    this.targetSlot = 3;
                                    this.state = STATE_SELECT_ALIVE_TARGET;
                                } else {
                                    this.state = STATE_FIND_NEXT_ACTOR;
                                }
                            } else {
                                this.state = STATE_FIND_NEXT_ACTOR;
                            }
                        }

                        // These checks run on every tick of this state, so once every member in
                        // the party is down they override the state chosen above and open the
                        // revive offer.
                        if ((GameState.playerCount == 1) && this.partyDown[0] == 1) {
                            this.state = STATE_SMS_ASK;
                        }
                        if ((GameState.playerCount == 2) && (this.partyDown[0] == 1) && this.partyDown[1] == 1) {
                            this.state = STATE_SMS_ASK;
                        }
                        if ((GameState.playerCount == 3) && ((this.partyDown[0] == 1) && this.partyDown[1] == 1) && this.partyDown[2] == 1) {
                            this.state = STATE_SMS_ASK;
                        }
                        break;
                    }

                    // Runs for one tick. It sets victory poses, totals the rewards from enemyTable
                    // columns 4 and 5 for every enemy row, applies the experience and gold
                    // multipliers and moves to the reward panel.
                    case STATE_VICTORY: {
                        if (this.partyDown[0] == 1) {
                            this.animSet = 5;
                        } else {
                            this.animSet = 4;
                        }
                        if (GameState.playerCount > 1) {
                            if (this.partyDown[1] == 1) {
                                this.animSet2 = 6;
                            } else {
                                this.animSet2 = 4;
                            }
                        }
                        if (GameState.playerCount > 2) {
                            if (this.partyDown[2] == 1) {
                                this.animSet3 = 6;
                            } else {
                                this.animSet3 = 4;
                            }
                        }

                        this.expGain = 0;
                        if (this.enemyStats != null) {
                            // Example: enemies with ids 2 and 3 give 100 + 150 = 250 experience
                            // and 10 + 15 = 25 gold. With GameScreen.smsCounts[3] at 1, the
                            // experience doubles to 500.
                            this.enemyStats[0][5] = this.enemyTable[this.enemyStats[0][0]][4];
                            this.enemyStats[0][6] = this.enemyTable[this.enemyStats[0][0]][5];
                            this.expGain = this.enemyStats[0][5];
                            this.moneyGain = this.enemyStats[0][6];
                            if (this.enemyCount > 1) {
                                this.enemyStats[1][5] = this.enemyTable[this.enemyStats[1][0]][4];
                                this.enemyStats[1][6] = this.enemyTable[this.enemyStats[1][0]][5];
                                this.expGain = this.enemyStats[0][5] + this.enemyStats[1][5];
                                this.moneyGain = this.enemyStats[0][6] + this.enemyStats[1][6];
                            }
                            if (this.enemyCount > 2) {
                                this.enemyStats[2][5] = this.enemyTable[this.enemyStats[2][0]][4];
                                this.enemyStats[2][6] = this.enemyTable[this.enemyStats[2][0]][5];
                                this.expGain = this.enemyStats[0][5] + this.enemyStats[1][5] + this.enemyStats[2][5];
                                this.moneyGain = this.enemyStats[0][6] + this.enemyStats[1][6] + this.enemyStats[2][6];
                            }
                            if (this.enemyCount > 3) {
                                this.enemyStats[3][5] = this.enemyTable[this.enemyStats[3][0]][4];
                                this.enemyStats[3][6] = this.enemyTable[this.enemyStats[3][0]][5];
                                this.expGain = this.enemyStats[0][5] + this.enemyStats[1][5] + this.enemyStats[2][5] + this.enemyStats[3][5];
                                this.moneyGain = this.enemyStats[0][6] + this.enemyStats[1][6] + this.enemyStats[2][6] + this.enemyStats[3][6];
                            }
                        }

                        this.expGain *= (GameScreen.smsCounts[3] + 1);
                        this.moneyGain *= (GameScreen.smsCounts[5] + 1);

                        // Every member in the party gains the full amount, whether standing or
                        // down.
                        this.partyStats[0][11] += this.expGain;
                        if (GameState.playerCount > 1) {
                            this.partyStats[1][11] += this.expGain;
                        }
                        if (GameState.playerCount > 2) {
                            this.partyStats[2][11] += this.expGain;
                        }

                        this.gold += this.moneyGain;
                        // Any total of 1000000 or more is held at 999999.
                        if (this.gold >= 1000000) {
                            this.gold = 999999;
                        }

                        GameState.selectPressed = false;
                        this.state = STATE_REWARD_CONFIRM;
                        break;
                    }

                    // The reward panel stays up until select; STATE_HURT_EFFECT then checks who
                    // can level up.
                    case STATE_REWARD_CONFIRM: {
                        if (GameState.selectPressed) {
                            this.state = STATE_HURT_EFFECT;
                            GameState.selectPressed = false;
                        }
                        break;
                    }

                    // Levels up member activeIndex by one step. Spent experience is removed, then
                    // level, attack and defense grow by growthTable, and max HP grows by the new
                    // level times growthTable column 1; current HP is left alone.
                    case STATE_LEVELUP_CONFIRM: {
                        this.partyStats[this.activeIndex][11] = this.partyStats[this.activeIndex][11] - this.partyStats[this.activeIndex][12];

                        // Example for the lead at level 1 with 60 of 50 experience: experience
                        // becomes 10, level 2, attack 350, defense 77, max HP 150 + 2 x 5 = 160,
                        // and the next need is 2 x 2 x 50 = 200.
                        this.partyStats[this.activeIndex][0] = this.partyStats[this.activeIndex][0] + this.growthTable[this.activeIndex][0];
                        this.partyStats[this.activeIndex][7] = this.partyStats[this.activeIndex][7] + this.growthTable[this.activeIndex][3];
                        this.partyStats[this.activeIndex][8] = this.partyStats[this.activeIndex][8] + this.growthTable[this.activeIndex][4];
                        this.partyStats[this.activeIndex][2] = this.partyStats[this.activeIndex][2] + this.partyStats[this.activeIndex][0] * this.growthTable[this.activeIndex][1];
                        this.partyStats[this.activeIndex][12] = this.partyStats[this.activeIndex][0] * this.partyStats[this.activeIndex][0] * this.growthTable[this.activeIndex][5];

                        this.state = STATE_LEVELUP_DISPLAY;
                        break;
                    }

                    // Returning to STATE_HURT_EFFECT re-checks everyone, so a member with enough
                    // experience for several levels gains them one confirmed panel at a time.
                    case STATE_LEVELUP_DISPLAY: {
                        if (GameState.selectPressed) {
                            this.state = STATE_HURT_EFFECT;
                            GameState.selectPressed = false;
                        }
                        break;
                    }

                    // Unrolls the game-over panel: 0 to 120 in 8 ticks of 15. gameEnded is set on
                    // the next tick, and only then does select start the final fade-out.
                    case STATE_ENDING_SCROLL: {
                        if (this.endingY < 120) {
                            this.endingY += 15;
                        } else {
                            this.endingY = 120;
                            this.gameEnded = true;
                        }
                        if (this.gameEnded && GameState.selectPressed) {
                            this.phase = PHASE_TRANSITION_OUT;
                            GameState.selectPressed = false;
                        }
                        break;
                    }

                    // After a party action, the turn goes to the next standing member with a
                    // higher index. When none is left, the enemy turn starts from the first live
                    // slot. Example: with three members and member 1 down, member 0 hands the turn
                    // to member 2.
                    case STATE_NEXT_TURN: {
                        if (this.activeIndex == 0) {
                            if (GameState.playerCount > 1 && this.partyDown[1] == 0) {
                                this.activeIndex = 1;
                                this.state = STATE_TURN_START;
                            } else if (GameState.playerCount > 2 && this.partyDown[2] == 0) {
                                this.activeIndex = 2;
                                this.state = STATE_TURN_START;
                            } else {
                                if (this.slot0Alive) {
                                    this.targetSlot = 0;
                                } else if (this.slot1Alive) {
                                    this.targetSlot = 1;
                                } else if (this.slot2Alive) {
                                    this.targetSlot = 2;
                                } else if (this.slot3Alive) {
                                    this.targetSlot = 3;
                                }
                                this.state = STATE_SELECT_ALIVE_TARGET;
                            }
                        } else if (this.activeIndex == 1) {
                            if (GameState.playerCount > 2 && this.partyDown[2] == 0) {
                                this.activeIndex = 2;
                                this.state = STATE_TURN_START;
                            } else {
                                if (this.slot0Alive) {
                                    this.targetSlot = 0;
                                } else if (this.slot1Alive) {
                                    this.targetSlot = 1;
                                } else if (this.slot2Alive) {
                                    this.targetSlot = 2;
                                } else if (this.slot3Alive) {
                                    this.targetSlot = 3;
                                }
                                this.state = STATE_SELECT_ALIVE_TARGET;
                            }
                        } else if (this.activeIndex == 2) {
                            if (this.slot0Alive) {
                                this.targetSlot = 0;
                            } else if (this.slot1Alive) {
                                this.targetSlot = 1;
                            } else if (this.slot2Alive) {
                                this.targetSlot = 2;
                            } else if (this.slot3Alive) {
                                this.targetSlot = 3;
                            }
                            this.state = STATE_SELECT_ALIVE_TARGET;
                        }
                        break;
                    }

                    // Chooses which party member the current enemy attacks: a random index from
                    // GraphicsUtil.randomInt(playerCount), replaced by a standing member when the
                    // roll lands on one who is down. Example: with three members and member 0
                    // down, the roll is redone as 1 or 2, and forced to 2 if member 1 is also
                    // down.
                    case STATE_SELECT_ALIVE_TARGET: {
                        this.activeIndex = (byte) GraphicsUtil.randomInt(GameState.playerCount);

                        if (GameState.playerCount == 2) {
                            if (this.partyDown[0] == 1) {
                                this.activeIndex = 1;
                            }
                            if (this.partyDown[1] == 1) {
                                this.activeIndex = 0;
                            }
                        }

                        if (GameState.playerCount == 3) {
                            if (this.partyDown[0] == 1) {
                                this.activeIndex = (byte) (GraphicsUtil.randomInt(2) + 1);
                                if (this.partyDown[1] == 1) {
                                    this.activeIndex = 2;
                                }
                                if (this.partyDown[2] == 1) {
                                    this.activeIndex = 1;
                                }
                            }
                            if (this.partyDown[1] == 1) {
                                if (GraphicsUtil.randomInt(2) == 0) {
                                    this.activeIndex = 0;
                                } else {
                                    this.activeIndex = 2;
                                }
                                if (this.partyDown[0] == 1) {
                                    this.activeIndex = 2;
                                }
                                if (this.partyDown[2] == 1) {
                                    this.activeIndex = 0;
                                }
                            }
                            if (this.partyDown[2] == 1) {
                                this.activeIndex = (byte) GraphicsUtil.randomInt(2);
                                if (this.partyDown[0] == 1) {
                                    this.activeIndex = 1;
                                }
                                if (this.partyDown[1] == 1) {
                                    this.activeIndex = 0;
                                }
                            }
                        }
                        this.state = STATE_REVERT_ANIM;
                        break;
                    }

                    // Computes the enemy hit: the enemy's attack minus defense plus defense bonus,
                    // kept within 1 to 9999. The victim gains rage equal to damage x 150 / max HP,
                    // using integer division and a cap of 100. HP is floored at 0.
                    case STATE_HURT_ANIM: {
                        this.hitCounter = 0;
                        this.spritePos[this.targetSlot << 1] = this.slotAnchor[this.targetSlot];

                        this.damageShown = this.enemyStats[this.targetSlot][3] - (this.partyStats[this.activeIndex][8] + this.partyStats[this.activeIndex][10]);
                        if (this.damageShown <= 0) {
                            this.damageShown = 1;
                        }
                        if (this.damageShown >= 9999) {
                            this.damageShown = 9999;
                        }

                        // Example: enemy attack 210 against the lead's defense 60 deals 150. Rage
                        // rises by 150 x 150 / 150 = 150, which the cap holds at 100, and HP drops
                        // from 150 to 0.
                        this.partyStats[this.activeIndex][5] += this.damageShown * 150 / this.partyStats[this.activeIndex][2];
                        this.partyStats[this.activeIndex][1] = this.partyStats[this.activeIndex][1] - this.damageShown;

                        if (this.partyStats[this.activeIndex][5] >= 100) {
                            this.partyStats[this.activeIndex][5] = 100;
                        }
                        if (this.partyStats[this.activeIndex][1] <= 0) {
                            this.partyStats[this.activeIndex][1] = 0;
                        }

                        this.state = STATE_HURT_CALC;
                        break;
                    }

                    // Checks members 0, 1 and 2 in order and levels up the first whose experience
                    // meets its requirement. When none qualifies, inBattle is cleared and
                    // STATE_INIT fades the battle out.
                    case STATE_HURT_EFFECT: {
                        if (this.partyStats[0][11] >= this.partyStats[0][12]) {
                            this.activeIndex = 0;
                            this.state = STATE_LEVELUP_CONFIRM;
                        } else if (this.partyStats[1][11] >= this.partyStats[1][12]) {
                            this.activeIndex = 1;
                            this.state = STATE_LEVELUP_CONFIRM;
                        } else if (this.partyStats[2][11] >= this.partyStats[2][12]) {
                            this.activeIndex = 2;
                            this.state = STATE_LEVELUP_CONFIRM;
                        } else {
                            this.state = STATE_INIT;
                            this.inBattle = false;
                        }
                        break;
                    }

                    // Gives the first command turn to the lowest-index member still standing; it
                    // falls to member 2 when members 0 and 1 are both down.
                    case STATE_FIND_NEXT_ACTOR: {
                        if (this.partyDown[0] == 1) {
                            if (this.partyDown[1] == 1) {
                                this.activeIndex = 2;
                            } else {
                                this.activeIndex = 1;
                            }
                        } else {
                            this.activeIndex = 0;
                        }
                        this.state = STATE_TURN_START;
                        break;
                    }

                    // Browses the inventory with wrapping; for example, with itemCount 3, pressing
                    // up on item 0 moves to item 2. Select moves on only when there is at least
                    // one item, and cancel returns to the command menu.
                    case STATE_ITEM_MENU: {
                        if (GameState.upPressed) {
                            this.itemCursor--;
                            if (this.itemCursor < 0) {
                                this.itemCursor = GameScreen.itemCount - 1;
                            }
                            GameState.upPressed = false;
                        }
                        if (GameState.downPressed) {
                            this.itemCursor++;
                            if (this.itemCursor > GameScreen.itemCount - 1) {
                                this.itemCursor = 0;
                            }
                            GameState.downPressed = false;
                        }
                        if (GameState.selectPressed) {
                            if (GameScreen.itemCount > 0) {
                                this.state = STATE_ITEM_TARGET;
                            } else {
                                this.state = STATE_ITEM_MENU;
                            }
                            GameState.selectPressed = false;
                        }
                        if (GameState.cancelPressed) {
                            this.state = STATE_FORMATION;
                            GameState.cancelPressed = false;
                        }
                        // Clearing select here consumes the press whether or not the inventory had
                        // anything to choose.
                        GameState.selectPressed = false;
                        break;
                    }

                    // Chooses which party member receives the item, wrapping within the party
                    // size. Cancel also resets both cursors so the item list starts again from the
                    // top.
                    case STATE_ITEM_TARGET: {
                        if (GameState.selectPressed) {
                            this.state = STATE_REVIVAL_CHECK;
                            GameState.selectPressed = false;
                        }
                        if (GameState.cancelPressed) {
                            this.partyCursor = 0;
                            this.itemCursor = 0;
                            this.state = STATE_ITEM_MENU;
                            GameState.cancelPressed = false;
                        }
                        if (GameState.upPressed) {
                            this.partyCursor--;
                            if (this.partyCursor < 0) {
                                this.partyCursor = GameState.playerCount - 1;
                            }
                            GameState.upPressed = false;
                        }
                        if (GameState.downPressed) {
                            this.partyCursor++;
                            if (this.partyCursor > GameState.playerCount - 1) {
                                this.partyCursor = 0;
                            }
                            GameState.downPressed = false;
                        }
                        GameState.upPressed = false;
                        break;
                    }

                    // Checks that the item suits the chosen member. Column 1 of itemStats is the
                    // item type: 2 revives a downed member, 0 restores HP and 1 restores rage.
                    // Column 2 is the amount.
                    case STATE_REVIVAL_CHECK: {
                        if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 2) {
                            if (this.partyDown[this.partyCursor] == 1) {
                                // A revive clears the down flag and the down pose here, before the
                                // amount is applied after the confirm delay.
                                this.partyDown[this.partyCursor] = 0;
                                if (this.partyCursor == 0) {
                                    this.animSet = 0;
                                } else if (this.partyCursor == 1) {
                                    this.animSet2 = 0;
                                } else {
                                    this.animSet3 = 0;
                                }
                                this.itemAmount = GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][2];
                                this.state = STATE_CONFIRM_ACTION;
                            } else {
                                this.state = STATE_ERR_DOWNED;
                            }
                        } else {
                            // Healing items cannot be used on a downed member, and they are
                            // refused when HP (type 0) or rage (type 1) is already at its maximum.
                            if (this.partyDown[this.partyCursor] == 1) {
                                this.state = STATE_ERR_USE_REVIVE;
                            } else {
                                if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 0) {
                                    if (this.partyStats[this.partyCursor][1] == this.partyStats[this.partyCursor][2]) {
                                        this.state = STATE_ERR_USELESS;
                                    } else {
                                        this.itemAmount = GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][2];
                                        this.state = STATE_CONFIRM_ACTION;
                                    }
                                }
                                if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 1) {
                                    if (this.partyStats[this.partyCursor][5] == this.partyStats[this.partyCursor][6]) {
                                        this.state = STATE_ERR_USELESS;
                                    } else {
                                        this.itemAmount = GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][2];
                                        this.state = STATE_CONFIRM_ACTION;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // Shows the amount for 10 ticks, then spends one of the item and adds the
                    // amount to HP (revive or heal) or to rage. An emptied stack sends the state
                    // through STATE_SYNC_INVENTORY before the turn ends.
                    case STATE_CONFIRM_ACTION: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;

                            GameScreen.itemCounts[this.itemCursor]--;

                            if ((GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 2) || (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 0)) {
                                this.partyStats[this.partyCursor][1] += this.itemAmount;
                            } else {
                                this.partyStats[this.partyCursor][5] += this.itemAmount;
                            }

                            if (GameScreen.itemCounts[this.itemCursor] <= 0) {
                                GameScreen.itemCounts[this.itemCursor] = 0;
                                this.state = STATE_SYNC_INVENTORY;
                            } else {
                                this.state = STATE_NEXT_TURN;
                            }
                        }
                        // These clamps run on every tick of this state, so the addition above is
                        // trimmed at once. Example: HP 100 of 150 plus a potion of 80 gives 180,
                        // which becomes 150.
                        if (this.partyStats[this.partyCursor][5] > this.partyStats[this.partyCursor][6]) {
                            this.partyStats[this.partyCursor][5] = this.partyStats[this.partyCursor][6];
                        }
                        if (this.partyStats[this.partyCursor][1] > this.partyStats[this.partyCursor][2]) {
                            this.partyStats[this.partyCursor][1] = this.partyStats[this.partyCursor][2];
                        }
                        break;
                    }

                    // Moves each emptied stack to the end of the list and then drops one entry. A
                    // zero count is swapped, together with its id, with the next entry, and the
                    // loop meets that zero again at the next index. Example: counts {2, 0, 5}
                    // become {2, 5, 0}, and itemCount goes from 3 to 2.
                    case STATE_SYNC_INVENTORY: {
                        for (int i = 0; i < GameScreen.itemCount; i++) {
                            int tempA = 0;
                            int tempB = 0;

                            if (GameScreen.itemCounts[i] == 0) {
                                tempA = i;
                                tempB = tempA + 1;
                                if (tempB >= GameScreen.itemCount - 1) {
                                    tempB = GameScreen.itemCount - 1;
                                }
                                if (GameScreen.itemCounts[tempA] <= GameScreen.itemCounts[i]) {
                                    byte countTmp = GameScreen.itemCounts[tempA];
                                    GameScreen.itemCounts[tempA] = GameScreen.itemCounts[tempB];
                                    GameScreen.itemCounts[tempB] = countTmp;
                                    byte idTmp = GameScreen.itemIds[tempA];
                                    GameScreen.itemIds[tempA] = GameScreen.itemIds[tempB];
                                    GameScreen.itemIds[tempB] = idTmp;
                                }
                                tempA = 0;
                                tempB = 0;
                            }
                        }

                        GameScreen.itemCount--;

                        if (GameScreen.itemCount > 0) {
                            // The cursor moves to the last remaining item so it never points past
                            // the shortened list.
                            this.itemCursor = (byte) (GameScreen.itemCount - 1);
                        }
                        this.state = STATE_NEXT_TURN;
                        break;
                    }

                    // Shows the refusal message for 10 ticks and then returns to choosing a
                    // recipient, so the item is not spent.
                    case STATE_ERR_DOWNED:
                    case STATE_ERR_USE_REVIVE:
                    case STATE_ERR_USELESS: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;
                            this.state = STATE_ITEM_TARGET;
                        }
                        break;
                    }

                    // Asks for confirmation. In a forced encounter select only shows the refusal
                    // notice; otherwise it starts the escape roll.
                    case STATE_ASK_ESCAPE: {
                        if (GameState.selectPressed) {
                            if (GameState.forcedEncounter) {
                                this.state = STATE_WAIT_ESCAPE_ANSWER;
                            } else {
                                this.state = STATE_ESCAPE_CHECK;
                                this.escapeResult = 0;
                            }
                            GameState.selectPressed = false;
                        }
                        if (GameState.cancelPressed) {
                            this.state = STATE_FORMATION;
                            GameState.cancelPressed = false;
                        }
                        break;
                    }

                    // Shows the refusal for 10 ticks, then returns to the command menu without
                    // spending the turn.
                    case STATE_WAIT_ESCAPE_ANSWER: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;
                            this.state = STATE_FORMATION;
                        }
                        break;
                    }

                    // Fills the escape bar by 10 per tick for 8 ticks, then makes a single
                    // GraphicsUtil.randomInt(2) roll where 0 means the party got away.
                    case STATE_ESCAPE_CHECK: {
                        this.timer = (byte) (this.timer + 10);
                        if (this.timer >= 80) {
                            this.timer = 0;
                            this.escapeMessage = null;

                            this.escapeResult = (byte) GraphicsUtil.randomInt(2);
                            if (this.escapeResult == 0) {
                                this.escapeMessage = "逃跑成功";
                            } else {
                                this.escapeMessage = "逃跑失败";
                            }
                            this.state = STATE_ESCAPE_RESULT;
                        }
                        break;
                    }

                    // After 10 ticks a successful escape fades out through STATE_INIT with no
                    // rewards. A failed one sets activeIndex to the last member so STATE_NEXT_TURN
                    // goes straight to the enemies, and the failed escape costs the rest of the
                    // party's turn.
                    case STATE_ESCAPE_RESULT: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;
                            if (this.escapeResult == 0) {
                                this.phase = PHASE_BATTLE;
                                this.state = STATE_INIT;
                                this.inBattle = false;
                            } else {
                                if (GameState.playerCount == 2) {
                                    this.activeIndex = 1;
                                } else if (GameState.playerCount == 3) {
                                    this.activeIndex = 2;
                                }
                                this.state = STATE_NEXT_TURN;
                            }
                        }
                        break;
                    }

                    // A rage attack needs rage of at least 100. Member 1's rage hits every enemy,
                    // while the others hit one chosen target with triple damage in
                    // STATE_DAMAGE_CALC.
                    case STATE_RAGE_MENU: {
                        if (this.partyStats[this.activeIndex][5] >= 100) {
                            if (this.activeIndex == 1) {
                                this.targetMode = TARGET_ALL;
                            } else {
                                this.targetMode = TARGET_SINGLE;
                            }
                            this.state = STATE_TARGET_SELECT;
                        } else {
                            this.state = STATE_ERR_NO_RAGE;
                        }
                        break;
                    }

                    // Shows the "not enough rage" notice for 10 ticks and returns to the command
                    // menu.
                    case STATE_ERR_NO_RAGE: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;
                            this.state = STATE_FORMATION;
                        }
                        break;
                    }

                    // Resolves the second member's all-enemy rage attack. The shake set during the
                    // animation unwinds one step per tick; then every enemy row takes (attack +
                    // bonus - defense) x 2, kept within 1 to 9999, and rage resets to 0.
                    case STATE_RAGE_ATTACK: {
                        if (this.partyDown[1] == 1) {
                            this.animSet2 = 6;
                        } else {
                            this.animSet2 = 0;
                        }
                        this.hitCounter = 0;
                        this.hitThreshold = 0;

                        if (this.shakeOffset > 0) {
                            this.shakeOffset--;
                        } else {
                            this.shakeOffset = 0;

                            int base = this.partyStats[this.activeIndex][7] + this.partyStats[this.activeIndex][9];
                            this.partyStats[this.activeIndex][5] = 0;

                            for (int slot = 0; slot < this.enemyCount; slot++) {
                                // Example: attack 350 against defense 130 gives (350 - 130) x 2 =
                                // 440. A row that is already at 0 HP stays at 0 because of the
                                // floor below.
                                this.slotDamage[slot] = (base - this.enemyStats[slot][4]) << 1;
                                if (this.slotDamage[slot] <= 0) {
                                    this.slotDamage[slot] = 1;
                                }
                                if (this.slotDamage[slot] > 9999) {
                                    this.slotDamage[slot] = 9999;
                                }
                                this.enemyStats[slot][2] -= this.slotDamage[slot];
                                if (this.enemyStats[slot][2] < 0) {
                                    this.enemyStats[slot][2] = 0;
                                }
                            }
                            this.state = STATE_RAGE_DEPLETE;
                        }
                        break;
                    }

                    // Same 8-tick pause and death check as STATE_HP_DEPLETE, but with the rage
                    // damage numbers on screen.
                    case STATE_RAGE_DEPLETE: {
                        if (this.timer <= 6) {
                            this.timer++;
                        } else {
                            this.timer = 0;

                            if (this.enemyStats[0][2] <= 0) {
                                this.slot0Alive = false;
                            }
                            if ((this.enemyCount > 1) && (this.enemyStats[1][2] <= 0)) {
                                this.slot1Alive = false;
                            }
                            if ((this.enemyCount > 2) && (this.enemyStats[2][2] <= 0)) {
                                this.slot2Alive = false;
                            }
                            if ((this.enemyCount > 3) && (this.enemyStats[3][2] <= 0)) {
                                this.slot3Alive = false;
                            }

                            if (this.slot0Alive || this.slot1Alive || this.slot2Alive || this.slot3Alive) {
                                this.state = STATE_NEXT_TURN;
                            } else {
                                this.state = STATE_VICTORY;
                            }
                        }
                        break;
                    }

                    // STATE_SMS_ASK, the revive offer shown when every party member is down:
                    // cancel goes to the game-over panel and select starts sending.
                    case 36: {
                        if (GameState.cancelPressed) {
                            this.state = STATE_ENDING_SCROLL;
                            GameState.cancelPressed = false;
                        }
                        if (GameState.selectPressed) {
                            this.state = STATE_SMS_SEND;
                            GameState.selectPressed = false;
                        }
                        break;
                    }

                    // STATE_SMS_SEND: sends one message through GameScreen.sendSms and counts each
                    // success in smsCounts[8]; a failed send goes to STATE_SMS_FAIL.
                    case 37: {
                        if (GameScreen.sendSms("106600000000000000", "DB")) {
                            GameScreen.smsCounts[8]++;
                            this.state = STATE_SMS_VERIFY;
                        } else {
                            this.state = STATE_SMS_FAIL;
                        }
                        break;
                    }

                    // STATE_SMS_VERIFY: the revive needs two successful sends, matching the two
                    // messages stated on the offer panel. After the first it loops back to send
                    // again, and after the second it resets the count.
                    case 38: {
                        if (GameScreen.smsCounts[8] >= 2) {
                            GameScreen.smsCounts[8] = 0;
                            this.state = STATE_REVIVE_PLAYER;
                        } else {
                            this.state = STATE_SMS_SEND;
                        }
                        break;
                    }

                    // STATE_REVIVE_PLAYER: after a 10-tick confirmation, every member in the party
                    // is stood up with full HP and full rage, and the party's turn restarts.
                    case 39: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;

                            this.partyDown[0] = 0;
                            this.animSet = 0;
                            this.partyStats[0][1] = this.partyStats[0][2];
                            this.partyStats[0][5] = this.partyStats[0][6];

                            if (GameState.playerCount > 1) {
                                this.partyDown[1] = 0;
                                this.animSet2 = 0;
                                this.partyStats[1][1] = this.partyStats[1][2];
                                this.partyStats[1][5] = this.partyStats[1][6];
                            }
                            if (GameState.playerCount > 2) {
                                this.partyDown[2] = 0;
                                this.animSet3 = 0;
                                this.partyStats[2][1] = this.partyStats[2][2];
                                this.partyStats[2][5] = this.partyStats[2][6];
                            }

                            this.state = STATE_FIND_NEXT_ACTOR;
                        }
                        break;
                    }

                    // STATE_SMS_FAIL: shows the failure for 10 ticks and then falls through to the
                    // game-over panel.
                    case 40: {
                        if (this.timer <= 8) {
                            this.timer++;
                        } else {
                            this.timer = 0;
                            this.state = STATE_ENDING_SCROLL;
                        }
                        break;
                    }
                }

                // Wrap indices for all animation frames
                if (this.frame >= GameState.animFrames[this.animSet].length - 1) {
                    // Each member's frame wraps at the end of its current row, so a row change
                    // made by the state code takes effect from this frame index.
                    this.frame = 0;
                } else {
                    this.frame++;
                }
                if (GameState.playerCount > 1) {
                    if (this.frame2 >= GameState.lineFrames[this.animSet2].length - 1) {
                        this.frame2 = 0;
                    } else {
                        this.frame2++;
                    }
                }
                if (GameState.playerCount > 2) {
                    if (this.frame3 >= GameState.lowerLineFrames[this.animSet3].length - 1) {
                        this.frame3 = 0;
                    } else {
                        this.frame3++;
                    }
                }

                // Every input flag is dropped at the end of a battle tick, so a press acts only on
                // the tick after it arrives and any press the current state ignores is lost.
                GameState.upPressed = false;
                GameState.downPressed = false;
                GameState.leftPressed = false;
                GameState.rightPressed = false;
                GameState.selectPressed = false;
                GameState.cancelPressed = false;
                break;
            }

            // Final fade after the game-over panel: fade rises by 16 per tick to 160 (10 ticks
            // from 0), then every image and the enemy table are released and the battle reports
            // itself finished.
            case PHASE_TRANSITION_OUT: {
                GameState.fade += 16;
                if (GameState.fade >= 160) {
                    GameState.fade = 160;
                    if (this.monsterImages != null) {
                        this.monsterImages[0] = null;
                        this.monsterImages[1] = null;
                        this.monsterImages = null;
                    }
                    this.fightImage = null;
                    this.heroImages = null;
                    this.numImages1 = null;
                    this.effectImages = null;
                    this.formationImages = null;
                    this.cursorImages = null;
                    this.itemEffectImages = null;
                    this.monsterImage = null;
                    this.enemyStats = null;
                    this.lineImages = null;
                    this.numImages2 = null;
                    this.itemEffectImages = null;
                    this.lowerLineImages = null;
                    gameEnded = true;
                    this.finished = true;
                }
                break;
            }
        }
    }

    /**
     * Draws the current phase. The battle scene is drawn back to front: background, enemies, third
     * member, lead hero, second member. The HUD and the overlay for the current state follow.
     */
    public void paint(Graphics graphics) {
        switch (this.phase) {
            case 0:
                break;

            case PHASE_BATTLE: {
                drawBackground(graphics);
                drawEnemies(graphics, this.shakeOffset);
                if (GameState.playerCount > 2) {
                    drawLowerLine(graphics, this.hitCount2, 0);
                }
                drawHero(graphics, this.effectX, this.effectY);
                if (GameState.playerCount > 1) {
                    drawLine(graphics, this.hitCount1, 0);
                }

                graphics.setColor(0x5C2716);
                // Reads enemyStats, so it relies on phase 0 having rolled the enemies, which it
                // has done by the time phase is PHASE_BATTLE.
                graphics.drawString(this.enemyNames[this.enemyStats[this.targetSlot][0]] + " HP:" + this.enemyStats[this.targetSlot][2], 70, 40, Graphics.HCENTER | Graphics.TOP);

                // One column per member, 80 px apart; for example member 1's HP line is drawn at x
                // 92.
                for (int idx = 0; idx < GameState.playerCount; idx++) {
                    graphics.drawString(partyNames[idx], 20 + idx * 80, 205, 0);
                    graphics.drawString("Hp", 12 + idx * 80, 225, 0);
                    graphics.drawString(this.partyStats[idx][1] + " / " + this.partyStats[idx][2], 12 + idx * 80, 245, 0);
                    graphics.drawString("Cp", 12 + idx * 80, 265, 0);
                    graphics.drawString(this.partyStats[idx][5] + " / " + this.partyStats[idx][6], 12 + idx * 80, 285, 0);
                }

                switch (this.state) {
                    case STATE_INIT:
                        // During the fade in and the fade out after victory or escape, the
                        // letterbox covers the scene according to GameState.fade.
                        GraphicsUtil.drawLetterbox(graphics, GameState.fade);
                        break;

                    case STATE_FORMATION:
                        graphics.setColor(0x5C2716);
                        graphics.drawString(partyNames[this.activeIndex] + "行动中", 120, 20, Graphics.HCENTER | Graphics.TOP);
                        drawFormation(graphics);
                        break;

                    case STATE_TARGET_SELECT:
                        drawSelectedTargets(graphics);
                        break;

                    case STATE_ANIM_PLAY: {
                        // The effect windows mirror the hit frames update uses for each member, so
                        // the spark appears only while a hit is actually connecting.
                        if ((this.menuCursor == 0) && ((this.frame >= 14) || (this.frame2 >= 14) || ((this.frame3 >= 10) && (this.frame3 < 15)))) {
                            drawHitEffect(graphics, TARGET_SINGLE);
                        }
                        if ((this.menuCursor == 1) && ((this.frame >= 12) || ((this.frame3 >= 21) && (this.frame3 < 26)) || (this.frame2 >= 24))) {
                            drawHitEffect(graphics, this.targetMode);
                        }
                        break;
                    }

                    case STATE_HP_DEPLETE:
                        // The damage number waits until the target has settled back at its anchor,
                        // and is drawn 10 px left of and 25 px above the sprite's anchor point.
                        if (this.spritePos[this.targetSlot << 1] >= this.slotAnchor[this.targetSlot]) {
                            drawNumber(graphics, this.damage, this.spritePos[this.targetSlot * 2] - 10, this.spritePos[this.targetSlot * 2 + 1] - 25, this.numImages1, this.digitOffsetY, this.digitOffsetY2);
                        }
                        break;

                    case STATE_REVERT_ANIM: {
                        graphics.setColor(0x5C2716);
                        graphics.drawString(this.enemyNames[this.enemyStats[this.targetSlot][0]] + " 攻击了 " + this.partyNames[this.activeIndex], 120, 20, Graphics.HCENTER | Graphics.TOP);
                        // The hit effect on the party member starts once the attacking enemy has
                        // reached anchor + 2, the same point where update starts counting the hit.
                        if (this.spritePos[this.targetSlot << 1] >= this.slotAnchor[this.targetSlot] + 2) {
                            drawItemEffect(graphics);
                        }
                        break;
                    }

                    case STATE_HURT_CALC:
                        graphics.setColor(0x5C2716);
                        graphics.drawString(this.partyNames[this.activeIndex] + " 生命减少 " + this.damageShown, 120, 20, Graphics.HCENTER | Graphics.TOP);
                        // The enemy's damage is drawn below the victim's party position, using the
                        // damage digit set.
                        drawNumber(graphics, this.damageShown, this.partyPos[activeIndex << 1] - 4, this.partyPos[activeIndex * 2 + 1] + 16, this.numImages1, this.digitOffsetY, this.digitOffsetY2);
                        break;

                    case STATE_REWARD_CONFIRM:
                        GraphicsUtil.drawPanel(graphics, 63, 103, 115, 115);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("获得 " + this.expGain + " 经验", 120, 110, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("获得 " + this.moneyGain + " 金", 120, 135, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_LEVELUP_DISPLAY:
                        GraphicsUtil.drawPanel(graphics, 63, 103, 115, 130);
                        graphics.setColor(0x5C2716);
                        graphics.drawString(this.partyNames[this.activeIndex] + " 升级了", 120, 110, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("等级 " + this.partyStats[this.activeIndex][0], 120, 135, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("攻击 " + this.partyStats[this.activeIndex][7], 120, 160, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("防御 " + this.partyStats[this.activeIndex][8], 120, 185, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("血值 " + this.partyStats[this.activeIndex][2], 120, 210, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_ENDING_SCROLL:
                        // The panel's height follows endingY, and the text appears only after
                        // gameEnded is set when the panel is fully open.
                        GraphicsUtil.drawPanel(graphics, 43, 103, 155, -5 + this.endingY);
                        graphics.setColor(0x5C2716);
                        if (this.gameEnded) {
                            graphics.drawString("人生自古谁无死..", 120, 110, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("留取丹心照汗青..", 120, 135, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("大侠,你已经挂了.", 120, 160, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("再来过吧..", 120, 185, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;

                    case STATE_ITEM_MENU: {
                        // Only stacks with a count above zero are listed; the highlighted item is
                        // redrawn in outlined text, and what it does is shown at the top of the
                        // screen.
                        graphics.drawImage(this.cursorImages[1], this.partyPos[activeIndex << 1], this.partyPos[(activeIndex << 1) + 1], 33);
                        GraphicsUtil.drawPanel(graphics, 3, 201, 234, 115);

                        graphics.setColor(0x5C2716);

                        if (GameScreen.itemCount > 0) {
                            for (int idx = 0; idx < GameScreen.itemCount; idx++) {
                                if (GameScreen.itemCounts[idx] > 0) {
                                    graphics.drawString(GameScreen.itemNames[GameScreen.itemIds[idx]], this.itemSlotPos[idx << 1], this.itemSlotPos[idx * 2 + 1], 0);
                                    graphics.drawString(GameScreen.itemCounts[idx] + "", this.itemSlotPos[idx << 1] + 80, this.itemSlotPos[idx * 2 + 1], 0);
                                }
                            }

                            if (GameScreen.itemCounts[this.itemCursor] > 0) {
                                short stat = GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][2];

                                if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 0) {
                                    graphics.drawString("生命+ " + stat, 120, 20, Graphics.HCENTER | Graphics.TOP);
                                } else if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 1) {
                                    graphics.drawString("怒气+ " + stat, 120, 20, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    graphics.drawString("单体恢复死亡状态", 120, 20, Graphics.HCENTER | Graphics.TOP);
                                }

                                GraphicsUtil.drawOutlinedText(graphics, 0xF1BF68, GameScreen.itemNames[GameScreen.itemIds[this.itemCursor]], this.itemSlotPos[itemCursor << 1], this.itemSlotPos[itemCursor * 2 + 1], 0);
                                GraphicsUtil.drawOutlinedText(graphics, 0xF1BF68, GameScreen.itemCounts[this.itemCursor] + "", this.itemSlotPos[itemCursor << 1] + 80, this.itemSlotPos[itemCursor * 2 + 1], 0);
                            }
                        } else {
                            graphics.setColor(0x5C2716);
                            graphics.drawString("背包内无物品", 120, 240, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }

                    case STATE_ITEM_TARGET: {
                        drawParty(graphics);
                        graphics.setColor(0x5C2716);
                        short stat = GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][2];

                        if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 0) {
                            graphics.drawString("生命+ " + stat, 120, 20, Graphics.HCENTER | Graphics.TOP);
                        } else if (GameScreen.itemStats[GameScreen.itemIds[this.itemCursor]][1] == 1) {
                            graphics.drawString("怒气+ " + stat, 120, 20, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            graphics.drawString("单体恢复死亡状态", 120, 20, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    }

                    case STATE_CONFIRM_ACTION:
                        // Uses the second digit set so restored amounts are distinct from damage.
                        drawNumber(graphics, this.itemAmount, this.partyPos[this.partyCursor << 1] - 4, this.partyPos[this.partyCursor * 2 + 1] + 16, this.numImages2, this.digitOffsetY, this.digitOffsetY2);
                        break;

                    case STATE_ERR_DOWNED:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 25);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("我还没挂呢...", 120, 130, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_ERR_USE_REVIVE:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 25);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("请使用复活药品", 120, 130, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_ERR_USELESS:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 25);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("我不需要这个道具", 120, 130, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_ASK_ESCAPE:
                        GraphicsUtil.drawPanel(graphics, 53, 133, 135, 50);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("确定逃跑吗?", 120, 140, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("中心键确定,右软键取消", 120, 165, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_WAIT_ESCAPE_ANSWER:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 25);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("Boss战还想跑??", 120, 130, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_ESCAPE_CHECK:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 40);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("逃跑中..", 120, 130, Graphics.HCENTER | Graphics.TOP);
                        // The bar's fill follows timer as it climbs from 0 to 80.
                        GraphicsUtil.drawBar(graphics, this.timer, 80, 150, 80, 7);
                        break;

                    case STATE_ESCAPE_RESULT:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 40);
                        graphics.setColor(0x5C2716);
                        graphics.drawString(this.escapeMessage, 120, 130, Graphics.HCENTER | Graphics.TOP);
                        GraphicsUtil.drawBar(graphics, 80, 80, 150, 80, 7);
                        break;

                    case STATE_ERR_NO_RAGE:
                        GraphicsUtil.drawPanel(graphics, 53, 123, 135, 25);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("怒气不足", 120, 130, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_RAGE_DEPLETE:
                        // Numbers appear only after the shake has unwound, and only over enemies
                        // that survived the hit.
                        if (this.shakeOffset <= 0) {
                            if (this.slot0Alive) {
                                drawNumber(graphics, this.slotDamage[0], this.spritePos[0] - 10, this.spritePos[1] - 25, this.numImages1, this.digitOffsetY, this.digitOffsetY2);
                            }
                            if (this.slot1Alive) {
                                drawNumber(graphics, this.slotDamage[1], this.spritePos[2] - 10, this.spritePos[3] - 25, this.numImages1, this.digitOffsetY, this.digitOffsetY2);
                            }
                            if (this.slot2Alive) {
                                drawNumber(graphics, this.slotDamage[2], this.spritePos[4] - 10, this.spritePos[5] - 25, this.numImages1, this.digitOffsetY, this.digitOffsetY2);
                            }
                            if (this.slot3Alive) {
                                drawNumber(graphics, this.slotDamage[3], this.spritePos[6] - 10, this.spritePos[7] - 25, this.numImages1, this.digitOffsetY, this.digitOffsetY2);
                            }
                        }
                        break;

                    case STATE_SMS_ASK: {
                        GraphicsUtil.drawPanel(graphics, 33, 53, 175, 215);
                        // The fee notice is shown before anything is sent; the confirm and back
                        // labels match the select and cancel handling in state 36.
                        String smsText = "点击<确定>短信点播看游戏秘技,即可原地复活并且血怒全满.信息费1元/条(共2条,合计2元),不含通信费.";
                        GraphicsUtil.drawOutlinedText(graphics, 0xF1BF68, "原地复活", 120, 60, Graphics.HCENTER | Graphics.TOP);
                        GraphicsUtil.drawOutlinedText(graphics, 0xF1BF68, "确定", 40, 263, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawOutlinedText(graphics, 0xF1BF68, "返回", 200, 263, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.setColor(0x5C2716);
                        GraphicsUtil.drawWrappedText(graphics, smsText, 40, 0, 170, 110, 95);
                        break;
                    }

                    case STATE_REVIVE_PLAYER:
                        GraphicsUtil.drawPanel(graphics, 63, 133, 115, 30);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("发送成功", 120, 140, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case STATE_SMS_FAIL:
                        GraphicsUtil.drawPanel(graphics, 63, 133, 115, 30);
                        graphics.setColor(0x5C2716);
                        graphics.drawString("发送失败", 120, 140, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
                break;
            }

            case PHASE_TRANSITION_OUT:
                GraphicsUtil.drawLetterbox(graphics, GameState.fade);
                break;
        }
    }

    /**
     * Turns key codes into GameState flags, and only during PHASE_BATTLE. Negative codes and
     * keypad digits 2, 8, 4, 6 and 5 map to up, down, left, right and select, -6 also selects and
     * -7 cancels. update consumes the flags on its next tick.
     */
    public void onKey(int keyCode) {
        switch (this.phase) {
            case 0:
                break;

            case PHASE_BATTLE: {
                switch (keyCode) {
                    case -1:
                    case Canvas.KEY_NUM2:
                        GameState.upPressed = true;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        GameState.downPressed = true;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        GameState.leftPressed = true;
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        GameState.rightPressed = true;
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        GameState.selectPressed = true;
                        break;
                    case -6:
                        GameState.selectPressed = true;
                        break;
                    case -7:
                        GameState.cancelPressed = true;
                        break;
                }
                break;
            }
        }
    }

    /**
     * Draws the four command buttons from fourSlotPos: each base, then its icon 2 px higher, then
     * the highlight on menuCursor's button and the pointer over the acting member. Example:
     * menuCursor 3 reads offset 12, so the highlight sits at (147,200).
     */
    private void drawFormation(Graphics graphics) {
        if (this.formationImages != null) {
            for (int idx = 0; idx < 4; idx++) {
                graphics.drawImage(this.formationImages[1], this.fourSlotPos[(idx << 2) + 2], this.fourSlotPos[(idx << 2) + 3], 33);
                graphics.drawImage(this.formationImages[this.fourSlotPos[(idx << 2) + 1]], this.fourSlotPos[(idx << 2) + 2], this.fourSlotPos[(idx << 2) + 3] - 2, 33);
            }
            graphics.drawImage(this.formationImages[0], this.fourSlotPos[(menuCursor << 2) + 2], this.fourSlotPos[(menuCursor << 2) + 3], 33);
            if (this.cursorImages != null) {
                graphics.drawImage(this.cursorImages[0], this.partyPos[activeIndex << 1], this.partyPos[(activeIndex << 1) + 1], 33);
            }
        }
    }

    /**
     * Marks the acting member and the chosen target. The pointer sits above each enemy by that
     * enemy's cursor height; for example, slot 0 holding id 3 puts it at y 160 - 32 = 128.
     */
    private void drawSelectedTargets(Graphics graphics) {
        if (this.cursorImages != null) {
            graphics.drawImage(this.cursorImages[1], this.partyPos[activeIndex << 1], this.partyPos[(activeIndex << 1) + 1], 33);

            switch (this.targetMode) {
                case TARGET_SINGLE:
                    graphics.drawImage(this.cursorImages[0], this.spritePos[targetSlot << 1], this.spritePos[(targetSlot << 1) + 1] - this.enemyStats[this.targetSlot][1], 33);
                    graphics.setColor(0x5C2716);
                    graphics.drawString("选择了" + this.enemyNames[this.enemyStats[this.targetSlot][0]], 120, 20, Graphics.HCENTER | Graphics.TOP);
                    break;

                case TARGET_ALL:
                    graphics.setColor(0x5C2716);
                    graphics.drawString("选择了全体敌人", 120, 20, Graphics.HCENTER | Graphics.TOP);
                    if (this.slot0Alive) {
                        graphics.drawImage(this.cursorImages[0], this.spritePos[0], this.spritePos[1] - this.enemyStats[0][1], 33);
                    }
                    if (this.slot1Alive) {
                        graphics.drawImage(this.cursorImages[0], this.spritePos[2], this.spritePos[3] - this.enemyStats[1][1], 33);
                    }
                    if (this.slot2Alive) {
                        graphics.drawImage(this.cursorImages[0], this.spritePos[4], this.spritePos[5] - this.enemyStats[2][1], 33);
                    }
                    if (this.slot3Alive) {
                        graphics.drawImage(this.cursorImages[0], this.spritePos[6], this.spritePos[7] - this.enemyStats[3][1], 33);
                    }
                    break;
            }
        }
    }

    /**
     * Marks the acting member and puts the pointer, offset by (4, 2), on the member who will
     * receive the item.
     */
    private void drawParty(Graphics graphics) {
        if (this.cursorImages != null) {
            graphics.drawImage(this.cursorImages[1], this.partyPos[activeIndex << 1], this.partyPos[(activeIndex << 1) + 1], 33);
            graphics.drawImage(this.cursorImages[0], this.partyPos[partyCursor << 1] + 4, this.partyPos[(partyCursor << 1) + 1] + 2, 33);
        }
    }

    /**
     * Moves the command cursor around the cross of buttons: 0 in the centre, 1 above, 2 left, 3
     * right. Left cycles 0, 2, 3; right cycles 0, 3, 2; up and down swap 0 and 1. Select is
     * handled first, so it uses the cursor from before this tick's move.
     */
    private void handleMenuInput() {
        if (GameState.selectPressed) {
            switch (this.menuCursor) {
                case 0:
                    this.state = STATE_TARGET_SELECT;
                    break;
                case 1:
                    this.state = STATE_RAGE_MENU;
                    break;
                case 2:
                    this.state = STATE_ITEM_MENU;
                    break;
                case 3:
                    this.state = STATE_ASK_ESCAPE;
                    break;
            }
            GameState.selectPressed = false;
        }

        if (GameState.leftPressed) {
            if (this.menuCursor == 0) {
                this.menuCursor = 2;
                GameState.leftPressed = false;
                // Each branch returns after one move, so a single press can't chain through
                // several buttons in one tick.
                return;
            }
            if (this.menuCursor == 2) {
                this.menuCursor = 3;
                GameState.leftPressed = false;
                return;
            }
            if (this.menuCursor == 3) {
                this.menuCursor = 0;
                GameState.leftPressed = false;
                return;
            }
        }

        if (GameState.rightPressed) {
            if (this.menuCursor == 0) {
                this.menuCursor = 3;
                GameState.rightPressed = false;
                return;
            }
            if (this.menuCursor == 3) {
                this.menuCursor = 2;
                GameState.rightPressed = false;
                return;
            }
            if (this.menuCursor == 2) {
                this.menuCursor = 0;
                GameState.rightPressed = false;
                return;
            }
        }

        if (GameState.upPressed) {
            if (this.menuCursor == 0) {
                this.menuCursor = 1;
                GameState.upPressed = false;
                return;
            }
            if (this.menuCursor == 1) {
                this.menuCursor = 0;
                GameState.upPressed = false;
                return;
            }
        }

        if (GameState.downPressed) {
            if (this.menuCursor == 0) {
                this.menuCursor = 1;
                GameState.downPressed = false;
                return;
            }
            if (this.menuCursor == 1) {
                this.menuCursor = 0;
                GameState.downPressed = false;
                return;
            }
        }
    }

    /**
     * Draws the top and bottom frames first so the battle art and HUD text sit on top of them.
     */
    private void drawBackground(Graphics graphics) {
        GraphicsUtil.drawPanel(graphics, 3, 3, 234, 64);
        GraphicsUtil.drawPanel(graphics, 3, 201, 234, 115);

        if (this.fightImage != null) {
            graphics.drawImage(this.fightImage, 120, 70, 17);
        }
    }

    /**
     * The spriteMap row for spriteId holds triples of (image index, dx, dy), so a row of length 6
     * draws two pieces. Each piece is drawn at (164 + dx + x, 160 + dy + y), with x and y being
     * the effectX/effectY shift.
     */
    private void drawHero(Graphics graphics, int x, int y) {
        if (this.heroImages == null) {
            return;
        }

        int count = GameState.spriteMap[this.spriteId].length / 3;

        for (int j = 0; j < count; j++) {
            short imageIdx = GameState.spriteMap[this.spriteId][j * 3 + 0];
            graphics.drawImage(this.heroImages[imageIdx], 164 + GameState.spriteMap[this.spriteId][j * 3 + 1] + x, 160 + GameState.spriteMap[this.spriteId][j * 3 + 2] + y, 0);
        }
    }

    /**
     * Draws one piece for the second member from the upperAnchors triple of sprite2Id, at (195 +
     * dx + x, 190 + dy + y).
     */
    private void drawLine(Graphics graphics, int x, int y) {
        if (this.lineImages == null) {
            return;
        }

        graphics.drawImage(
                this.lineImages[GameState.upperAnchors[this.sprite2Id][0]],
                195 + x + GameState.upperAnchors[this.sprite2Id][1],
                190 + y + GameState.upperAnchors[this.sprite2Id][2],
                0
        );
    }

    /**
     * Draws one piece for the third member from the lowerAnchors triple of sprite3Id, at (195 + dx
     * + x, 140 + dy + y).
     */
    private void drawLowerLine(Graphics graphics, int x, int y) {
        if (this.lowerLineImages == null) {
            return;
        }

        graphics.drawImage(
                this.lowerLineImages[GameState.lowerAnchors[this.sprite3Id][0]],
                195 + x + GameState.lowerAnchors[this.sprite3Id][1],
                140 + y + GameState.lowerAnchors[this.sprite3Id][2],
                0
        );
    }

    /**
     * Draws each live slot with the image its pick selects. shift moves every enemy left together,
     * which makes the rage shake; entries that failed to load are skipped.
     */
    private void drawEnemies(Graphics graphics, int shift) {
        if (this.monsterImages != null) {
            if (this.slot0Alive && this.monsterImages[this.pick0] != null) {
                graphics.drawImage(this.monsterImages[this.pick0], this.spritePos[0] - shift, this.spritePos[1], 33);
            }
            if (this.slot1Alive && this.monsterImages[this.pick1] != null) {
                graphics.drawImage(this.monsterImages[this.pick1], this.spritePos[2] - shift, this.spritePos[3], 33);
            }
            if (this.slot2Alive && this.monsterImages[this.pick2] != null) {
                graphics.drawImage(this.monsterImages[this.pick2], this.spritePos[4] - shift, this.spritePos[5], 33);
            }
            if (this.slot3Alive && this.monsterImages[this.pick3] != null) {
                graphics.drawImage(this.monsterImages[this.pick3], this.spritePos[6] - shift, this.spritePos[7], 33);
            }
        }
    }

    /**
     * effectAnchors row 3 holds four (image, dx, dy) triples, and hitCounter 0 to 3 picks one.
     * Single mode draws it on the target; all mode draws it on every live slot.
     */
    private void drawHitEffect(Graphics graphics, int mode) {
        if (this.effectImages == null) {
            return;
        }

        switch (mode) {
            case TARGET_SINGLE:
                graphics.drawImage(
                        this.effectImages[GameState.effectAnchors[3][this.hitCounter * 3 + 0]],
                        this.spritePos[this.targetSlot << 1] + GameState.effectAnchors[3][this.hitCounter * 3 + 1],
                        this.spritePos[this.targetSlot * 2 + 1] + GameState.effectAnchors[3][this.hitCounter * 3 + 2],
                        0
                );
                break;

            case TARGET_ALL:
                if (this.slot0Alive) {
                    graphics.drawImage(
                            this.effectImages[GameState.effectAnchors[3][this.hitCounter * 3 + 0]],
                            this.spritePos[0] + GameState.effectAnchors[3][this.hitCounter * 3 + 1],
                            this.spritePos[1] + GameState.effectAnchors[3][this.hitCounter * 3 + 2],
                            0
                    );
                }
                if (this.slot1Alive) {
                    graphics.drawImage(
                            this.effectImages[GameState.effectAnchors[3][this.hitCounter * 3 + 0]],
                            this.spritePos[2] + GameState.effectAnchors[3][this.hitCounter * 3 + 1],
                            this.spritePos[3] + GameState.effectAnchors[3][this.hitCounter * 3 + 2],
                            0
                    );
                }
                if (this.slot2Alive) {
                    graphics.drawImage(
                            this.effectImages[GameState.effectAnchors[3][this.hitCounter * 3 + 0]],
                            this.spritePos[4] + GameState.effectAnchors[3][this.hitCounter * 3 + 1],
                            this.spritePos[5] + GameState.effectAnchors[3][this.hitCounter * 3 + 2],
                            0
                    );
                }
                if (this.slot3Alive) {
                    graphics.drawImage(
                            this.effectImages[GameState.effectAnchors[3][this.hitCounter * 3 + 0]],
                            this.spritePos[6] + GameState.effectAnchors[3][this.hitCounter * 3 + 1],
                            this.spritePos[7] + GameState.effectAnchors[3][this.hitCounter * 3 + 2],
                            0
                    );
                }
                break;
        }
    }

    /**
     * Uses effectAnchors row 5 with hitCounter, drawn at the victim's party position shifted by
     * (-20, +30).
     */
    private void drawItemEffect(Graphics graphics) {
        if (this.itemEffectImages != null) {
            graphics.drawImage(
                    this.itemEffectImages[GameState.effectAnchors[5][this.hitCounter * 3 + 0]],
                    this.partyPos[activeIndex << 1] + GameState.effectAnchors[5][this.hitCounter * 3 + 1] - 20,
                    this.partyPos[activeIndex * 2 + 1] + GameState.effectAnchors[5][this.hitCounter * 3 + 2] + 30,
                    0
            );
        }
    }

    /**
     * Polled by the owner to know when the battle or intro has released its resources and is done.
     */
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Taking randomInt(n) as a value from 0 to n - 1, as its use for the two-entry pick indices
     * needs: one member meets 1 or 2 enemies, and three members meet 2 to 4. For two members, an
     * odd roll out of five (2 in 5) allows 2 to 4 enemies, and otherwise 2 or 3.
     */
    private byte rollCount(byte playerCount) {
        if (playerCount == 1) {
            return (byte) (GraphicsUtil.randomInt(2) + 1);
        }
        if (playerCount == 2) {
            if (GraphicsUtil.randomInt(5) % 2 != 0) {
                return (byte) (GraphicsUtil.randomInt(3) + 2);
            } else {
                return (byte) (GraphicsUtil.randomInt(2) + 2);
            }
        }
        return (byte) (GraphicsUtil.randomInt(3) + 2);
    }

    /**
     * Draws images[10] as a leading mark and then each decimal digit 8 px further right. Callers
     * cap damage at 9999, so value / 1000 stays one digit. Example: 470 draws 4, 7 and 0 at x + 8,
     * x + 16 and x + 24; a negative value draws only the mark.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, Image[] images, int digitOffsetY, int digitOffsetY2) {
        graphics.drawImage(images[10], x, y, 33);

        if (value < 10 && value >= 0) {
            graphics.drawImage(images[value % 1000 % 100 % 10], x + 8, y + digitOffsetY, 33);
        }
        if (value >= 10 && value < 100) {
            graphics.drawImage(images[value % 1000 % 100 / 10], x + 8, y + digitOffsetY2, 33);
            graphics.drawImage(images[value % 1000 % 100 % 10], x + 16, y + digitOffsetY, 33);
        }
        if (value >= 100 && value < 1000) {
            graphics.drawImage(images[value % 1000 / 100], x + 8, y + digitOffsetY2, 33);
            graphics.drawImage(images[value % 1000 % 100 / 10], x + 16, y + digitOffsetY2, 33);
            graphics.drawImage(images[value % 1000 % 100 % 10], x + 24, y + digitOffsetY, 33);
        }
        if (value >= 1000) {
            graphics.drawImage(images[value / 1000], x + 8, y, 33);
            graphics.drawImage(images[value % 1000 / 100], x + 16, y, 33);
            graphics.drawImage(images[value % 1000 % 100 / 10], x + 24, y + digitOffsetY2, 33);
            graphics.drawImage(images[value % 1000 % 100 % 10], x + 32, y + digitOffsetY, 33);
        }
    }

    /**
     * Drops the images the intro loads, so the intro can be repeated or the battle's own loading
     * can start fresh.
     */
    public void releaseImages() {
        if (this.monsterImage != null) {
            this.monsterImage = null;
        }
        if (this.fightImage != null) {
            this.fightImage = null;
        }
        if (this.heroImages != null) {
            this.heroImages = null;
        }
        if (this.effectImages != null) {
            this.effectImages = null;
        }
    }

    /**
     * Loads the intro images. The thresholds are compared with >=, so a caller that skips progress
     * values still gets every image. The intro shows only the enemy type from column 1 of the
     * stage row.
     */
    public void loadImagesLazy(int progress, int stageIndex) {
        if (progress >= 10 && this.fightImage == null) {
            this.fightImage = GraphicsUtil.loadImage("/fight" + this.stageTable[stageIndex][0]);
        }
        if (progress >= 20 && this.heroImages == null) {
            this.heroImages = GraphicsUtil.loadSlicedImages("/fkx2", GameState.fkxSlices);
        }
        if (progress >= 40 && this.monsterImage == null) {
            this.monsterImage = GraphicsUtil.loadImage("/monster" + this.stageTable[stageIndex][1]);
        }
        if (progress >= 60) {
            if (this.effectImages == null) {
                this.effectImages = GraphicsUtil.loadSlicedImages("/tx1", GameState.txSlices);
            }
        }
    }

    /**
     * Steps the intro: STATE_INIT starts animation 3 on slot 0, and STATE_TURN_START plays it to
     * its last frame. STATE_FORMATION then slides the enemy back and sets finished. It shares
     * state and frame with update and starts from STATE_INIT, which resetState sets.
     */
    public void tick() {
        this.spriteId = GameState.animFrames[this.animSet][this.frame];

        switch (this.state) {
            case STATE_INIT:
                this.animSet = 3;
                this.targetSlot = 0;
                this.state = STATE_TURN_START;
                break;

            case STATE_TURN_START:
                if (this.frame >= GameState.animFrames[3].length - 1) {
                    this.frame = 0;
                    this.state = STATE_FORMATION;
                } else {
                    this.frame++;
                }

                // From frame 12 the hero jumps to (-110, 0), the hit effect cycles, and the enemy
                // is driven further left one pixel per tick.
                if (this.frame >= 12) {
                    this.effectX = -110;
                    this.effectY = 0;
                    this.hitCounter++;
                    this.slideOffset++;
                } else {
                    this.effectX = 0;
                    this.effectY = 0;
                }
                if (this.hitCounter >= 4) {
                    this.hitCounter = 0;
                }
                break;

            case STATE_FORMATION:
                // The enemy returns one pixel per tick; once the offset would go negative, the
                // intro ends with the victory pose and drops its monster image.
                this.slideOffset--;
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                    this.animSet = 4;
                    this.frame = 0;
                    this.monsterImage = null;
                    this.finished = true;
                }
                break;
        }
    }

    /**
     * Draws the intro over the battle backdrop, with the enemy shifted left by slideOffset; the
     * hit effect appears from frame 19 of the intro attack.
     */
    public void paintIntro(Graphics graphics) {
        if (this.fightImage != null) {
            graphics.drawImage(this.fightImage, 120, 70, 17);
            drawHero(graphics, this.effectX, this.effectY);
            if (this.monsterImage != null) {
                graphics.drawImage(this.monsterImage, 27 - this.slideOffset, 160, 33);
            }

            switch (this.state) {
                case STATE_TURN_START:
                    if (this.frame >= 19) {
                        drawHitEffect(graphics, TARGET_SINGLE);
                    }
                    break;
            }
        }
    }
}
