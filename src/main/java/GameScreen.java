/*
 * Runs the field part of a tile-based role-playing game on a MIDP Canvas. update() advances one
 * state machine by one tick, drawFrame(g) paints whatever the current state shows, and
 * handleKey/releaseKey turn key codes into GameState flags or walking flags that update() consumes
 * and clears. A new map is loaded over twenty ticks in state 1 from the m<n>.bin, s<n>.bin and
 * sp<n>.data resources, then a title fade runs before the scripted intro (map 0) or free walking
 * (state 4). Walking, exit and story zones, scripted dialogs, shops, the menus, message sending
 * and the hand-off to BattleScreen all work on shared progress kept in static fields such as
 * storyStep, mapId and the bag arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds two kinds of state: per-map data, rebuilt by resetLevel() and loadMap() on
 * every map change, and progress data in static fields, which survive map changes and are put back
 * only by reset().
 */
public class GameScreen
{ 
	
	/**
	 * Top-level mode read by update(), drawFrame() and handleKey(): 0 first store check, 1
	 * loading, 2 map title, 3 intro scene, 4 walking on a map, 5 info menu, 6 battle, 7 closing
	 * text, 8 shop, 9 message menu.
	 */
	private byte state; 
	/**
	 * General tick counter shared by many steps: the loader raises it by 4 up to 80, the save step
	 * by 8 up to 80, and notices count it past 8 before closing; most users set it back to 0 when
	 * they finish, so a step that relies on equality tests expects to start from 0.
	 */
	private short stateTicks;
	/**
	 * Created once at loading tick 4 and kept across maps; state 6 hands update, paint and keys to
	 * it, and the intro and the battle fade-out feed it images.
	 */
	public BattleScreen battle = null;
	/**
	 * Short-lived SaveStore: built where a save, load or flag write is needed and set back to null
	 * afterwards, so a null test decides whether a new one must be made.
	 */
	public SaveStore sms = null;
	/**
	 * Music control created at loading tick 4; whether its track field is null decides if load()
	 * must run before setState(0) and setVolume() start playback.
	 */
	public HudPanel player = null;
	
	/**
	 * Sprite frames for the NPCs of the current map (and for the first figure of the intro),
	 * loaded from npc0, npc1 or npc2 depending on map and story step; resetLevel() drops them.
	 */
	private Image[] npcImages = null;
	/**
	 * Walking frames of the player, indexed through frameSeq; resetLevel() keeps them, so they
	 * load once and are reloaded from tick 44 only after a scripted exit (subPhases 8 and 9)
	 * clears them.
	 */
	private Image[] playerImages = null;
	/**
	 * Frames for the second scripted figure, drawn at markX/markY by drawMark().
	 */
	private Image[] markImages = null; 
	/**
	 * Marker frames drawn above a speaker or a nearby NPC; loaded only on maps 0 and 1 and indexed
	 * by animFrame, 0 to 4.
	 */
	private Image[] indicatorImages = null;
	/**
	 * Current map, 0 to 24; it indexes mapTracks, collisionZones and encounterMap, which each hold
	 * exactly 25 rows.
	 */
	public static byte mapId; 
	/**
	 * Map the player came from; setPosition() uses it to choose the entry point on mapId, so
	 * spawnId 2 with mapId 1 puts the player at 312,432.
	 */
	public static byte spawnId;
	/**
	 * Tile size in pixels and map size in tiles, all read by loadMap() from single bytes.
	 */
	private byte tileWidth;
	private byte tileHeight;
	private byte mapCols;
	private byte mapRows;
	/**
	 * Tiles per row of the sheet, computed at loading tick 36 as sheetWidth / tileWidth; a 256-px
	 * sheet of 16-px tiles gives 16.
	 */
	private byte sheetCols;
	/**
	 * Whole tile sheet, held only from loading tick 28 to 36, then released once sliced into
	 * tileImages.
	 */
	private Image tileSheet = null;
	/**
	 * Image index per [row][col]; drawMap() looks each one up in tileImages.
	 */
	private short[][] tileIds;
	/**
	 * Flag value per [row][col]; checkTileCollision() treats any value of 16 or more as solid.
	 */
	private short[][] tileFlags = null; 
	/**
	 * Tile pictures cut from the sheet, one per tile id.
	 */
	private Image[] tileImages = null;
	/**
	 * Building picture stamped at every x,y pair of decorLayouts[decorIndex]; loaded only for maps
	 * 1, 23 and 24.
	 */
	private Image houseImage;
	/**
	 * Resource name of the tile sheet, the first string of the map file.
	 */
	private String mapFileName;
	/**
	 * Map name shown during the title fade and in the top-left panel while walking.
	 */
	private String mapTitle;
	/**
	 * Pixel width of the tile sheet, read from the map file.
	 */
	private short sheetWidth; 
	/**
	 * Target coordinate of the current scripted walk in the intro; a walk adds 4 each tick while
	 * the moving coordinate is below it, so it can stop up to 3 px past it.
	 */
	private short moveLimit;
	
	/**
	 * Grey level of the map title, moved by bobStep: 0, 15, 30 … 255, then back down; since 255 =
	 * 17 × 15 it peaks exactly at 255, inside the range Graphics.setColor accepts, and the step
	 * below 0 ends the title.
	 */
	private short bobOffset; 
	private byte bobStep;
	/**
	 * Player position copied while saving and put back after the next load that runs with
	 * GameState.loaded false.
	 */
	public static short savedX;
	public static short savedY;
	/**
	 * Track number started for the last map; loading compares it with mapTracks[mapId] so a map
	 * with the same number does not load the track again, and the battle exit reloads it.
	 */
	private int lastTrack;
	// music track for each map
	private int[] mapTracks = {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 5, 5, 6, 6, 7, 7, 7, 7, 7, 1, 8};
	/**
	 * Counters for sends, written by sms.saveFlags(): [0] sends toward the next field unlock and
	 * [1] field unlocks done; [2]/[3], [4]/[5] and [6]/[7] are the pending and completed counts
	 * for message-menu options 0, 1 and 2. Every completion takes two successful sends.
	 */
	public static byte[] smsCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Walking flags set on key press; each press clears the other three, so at most one is set,
	 * and collisions, triggers and menus clear them so a held key has to be pressed again.
	 */
	private boolean movingUp;
	private boolean movingDown;
	private boolean movingLeft;
	private boolean movingRight;
	/**
	 * Chooses what subPhase 2 shows: true puts up the message prompt and sends on fire, false
	 * lists the areas to travel to. subPhase 14 sets it from smsCounts[1] and storyStep.
	 */
	private boolean verified;

	
	//每张地图的能触发任务的碰撞区域
	private int[][] collisionZones = {
		{0},
		{3, 271, 364, 446, 450 ,14}, //1
		{2, 255, 272, -2, 4, 2, 1, 0, 8, 414, 432, 2, 3}, //2
		{2, 616, 624, 0, 0, 3, 2, 0, 8, 240, 256, 3, 4}, //3 
		{2, 216, 224, -2, 14, 4, 3, 216, 224, 558, 590, 4, 5},  //4
		{1,-1,8, -2, 14, 5, 4}, //5
		{2, -2,7, 224, 256, 6, 1,-2, 7, 112, 128, 6, 7}, //6 
		{2, 456, 464, 272, 272, 7, 6, 456, 464, 142, 158,7, 8}, //7
		{2, -2, 7, 48, 72, 8, 7, -2, 7, 272, 272, 8, 9}, //8
		{1, 696, 704, 272, 272, 9, 8},  //9 
		{2, 79,  96, 0, 8, 10,  1 , 655, 672, 282, 288, 10, 11}, //10 
		{1, 161, 174, -2, 7, 11, 10}, //11 
		{2, 480, 528, 0, 8, 12, 1, 15, 32, 0, 8, 12, 13 },  //12
		{2, 271, 272, 360, 368, 13, 12, 79, 80, 16, 20, 13, 14},  //13
		{2, 47, 64, 284, 288, 14, 13, 637, 656, 284, 288, 14, 15},   //14 
		{1, 63, 64, 128, 164, 15, 14}, //15
		{2, 399, 432, 604, 608, 16, 1, 431, 432, 0, 8, 16, 17},  //16 
		{1, 95, 112, 604, 608, 17, 16},  //17 
		{2, 111, 144, 592, 608,18,  1, 175, 176, 160, 164, 18, 19},  //18 
		{2, 79, 96, 604, 608, 19, 18, 47, 48, 480, 484, 19, 20}, //19 
		{2, 623,640, 284, 288, 20, 19, 159, 160, 176, 180,20, 21}, //20
		{2, 79, 96, 604, 608, 21, 20, 95, 96, 368, 372,21 , 22}, //21 
		{1, 143, 160, 444, 448, 22, 21},  //22 
		{0},
		{1, 31, 176, 280, 288 , 24, 1}  //24
		
	};
	
	/**
	 * Script rows from sp<n>.data, one per dialog block: when block dialogIndex ends, subPhase 6
	 * runs scriptData[dialogIndex], whose element 0 picks the action and whose later elements are
	 * its arguments.
	 */
	public int[][] scriptData = null;

	//剧情进行 
	public static byte storyStep = 0; //故事进度 
	/**
	 * Index into dialogTexts for the banner after an event-type script row; values 5, 8, 9, 15, 17
	 * and 20 also change gold or the NPC row.
	 */
	public static byte eventId = 0; 
	/**
	 * Index into infoTexts and infoTitles for the quest tab, taken from element 5 of an event row.
	 */
	public static byte infoIndex = 0; 
	
	
	/**
	 * Banner texts indexed by eventId; 25 entries, so event ids run 0 to 24.
	 */
	private String[] dialogTexts = {
			"\u65f6\u95f4\u901d\u53bb...",//1
			"\u4efb\u52a1:\u6536\u8d2d\u79bd\u517d",  //2
			"\u4e09\u4eba\u628a\u9152\u8a00\u6b22",//3
			"\u4efb\u52a1:\u730e\u6740\u72fc\u738b",//4
			"\u767d\u5b9c\u4f73\u52a0\u5165",//5
			"\u5f97\u5230\u91d1 +1000",//6
			"\u4efb\u52a1\uff1a\u6311\u6218\u5510\u4e0d\u82e6",//7
			"\u6597\u7b20\u602a\u4eba\u79bb\u5f00", //8
			"\u5510\u4e0d\u82e6\u51fa\u73b0",//9 
			"\u5510\u4e0d\u82e6\u79bb\u5f00",  //10
			"\u4efb\u52a1\uff1a\u5bfb\u4ec7",  //11
			"\u5510\u5f88\u751c\u52a0\u5165",   //12
			"\u4efb\u52a1:\u524d\u5f80\u4eac\u57ce",  //13 
			"\u4efb\u52a1\uff1a\u5bfb\u627e\u79d8\u7c4d",  //14
			"\u5f97\u5230\u300a\u8475\u82b1\u5b9d\u5178\u300b",  //15 
			"\u5f97\u5230\u91d1 +1000",  //16
			"\u4efb\u52a1\uff1a\u5bfb\u5251",  //17
			"\u83b7\u5f97\u72ec\u5b64\u5251",  //18 
			"\u6559\u4e3b\u592b\u4eba\u9003\u8d70\u4e86",  //19
			"\u4eac\u57ce\u6b66\u6797\u5927\u4f1a", //20
			"\u79fb\u4e0d\u52a8\u9003\u8d70\u4e86",//21
			"\u4efb\u52a1\uff1a\u9b54\u6559\u603b\u575b",//22 
			"\u79fb\u4e0d\u52a8\u6b7b\u4e86..", //23
			"\u5510\u4e0d\u82e6\u5927\u53eb\u4e00\u58f0",  //24
			"\u6c5f\u5c0f\u767d\u9003\u8d70\u4e86",//25  
			};  
	
	/**
	 * Quest texts for the quest tab; 14 entries, paired by index with infoTitles.
	 */
	private String[] infoTexts = {
			"\u7ec8\u4e8e\u5230\u674f\u82b1\u6751\u4e86\uff0c\u9152\u9999\u6251\u9f3b\uff0c\u998b\u6b7b\u4e86\uff0c\u8d76\u5feb\u53bb\u9152\u5e97\u4e70\u9152\u559d\u5427\u3002",
			"\u53bb\u5357\u90ca\u91ce\u5916\u6253\u730e,\u8d5a\u591f200\u4e24\u94f6\u5b50\u56de\u53bb\u9152\u5e97\u4f19\u8ba1\u90a3\u91cc\u4e70\u9152!",
			"\u6682\u65f6\u6ca1\u4ec0\u4e48\u4efb\u52a1", 
			"\u6069..,\u600e\u4e48\u53bb\u96ea\u72fc\u68ee\u6797??\u5934\u75bc,\u7b97\u4e86,\u5148\u53bb\u5357\u90ca\u63a2\u63a2\u8def\u5427..\u5bf9\u957f\u8001\u627f\u8bfa\u7684\u7b2c\u4e00\u4ef6\u4e8b\u60c5,\u53bb\u96ea\u72fc\u68ee\u6797\u730e\u6740\u96ea\u72fc\u738b!!",
			"\u5509,\u534a\u8def\u6765\u4e2a\u5c0f\u9ebb\u70e6,\u597d\u5728\u8fd9\u5bb6\u4f19\u719f\u6089\u5730\u5f62,\u77e5\u9053\u96ea\u72fc\u8001\u7a9d,\u8981\u4e0d\u5c0f\u4fa0\u6211\u8fd8\u5f97\u627e\u8def!\u7ecf\u8fc7\u5357\u90ca,\u897f\u90ca,\u897f\u90ca\u6811\u6797\u4e4b\u540e\u5c31\u5230\u4e86\u96ea\u72fc\u68ee\u6797.",
			"\u53bb\u5510\u95e8,\u4e0e\u5510\u95e8\u7b2c\u4e00\u9ad8\u624b\u5510\u4e0d\u82e6\u51b3\u6597!",
			"\u6211\u4eec\u8fd9\u5c31\u51fa\u53d1\u53bb\u7edd\u60c5\u8c37\uff01\u5bfb\u627e\u51fb\u4f24\u5510\u4e0d\u82e6\u7684\u4eba.",
			"\u524d\u5f80\u4eac\u57ce\u8c03\u67e5",
			"\u542c\u8bf4\u300a\u8475\u82b1\u5b9d\u5178\u300b\u5728\u9ed1\u6728\u5d16\u4e1c\u65b9\u4e0d\u8d25\u624b\u4e2d", 
			"\u56de\u4eac\u57ce\u548c\u795e\u79d8\u5973\u4eba\u5bf9\u8bdd",
			"\u65ad\u5cf0\u8c37\u7684\u897f\u65b9\u5fc5\u8d25\u6709\u4e00\u4ef6\u5b9d\u7269\u53eb\u505a\u72ec\u5b64\u5251\uff0c\u60f3\u529e\u6cd5\u5f97\u5230\u5b83", 
			"\u5df2\u7ecf\u83b7\u5f97\u72ec\u5b64\u5251,\u56de\u4eac\u57ce\u795e\u79d8\u5973\u4eba\u90a3\u91cc", 
			"\u524d\u53bb\u4eac\u57ce,\u5411\u5929\u4e0b\u63ed\u793a\u9b54\u6559\u7684\u9634\u8c0b!", 
			"\u524d\u53bb\u9b54\u6559\u603b\u575b,\u51fb\u6740\u79fb\u4e0d\u52a8!"
	};
	
	
	/**
	 * Heading drawn above infoTexts[infoIndex]; same 14 indexes.
	 */
	private String[] infoTitles = {
			"\u63d0\u793a",//1
			"\u6536\u8d2d\u79bd\u517d",  //2
			"\u672a\u63a5\u4efb\u52a1",//3
			"\u63d0\u793a", //4
			"\u730e\u6740\u96ea\u72fc\u738b",//5
			"\u6311\u6218\u5510\u4e0d\u82e6",//6
			"\u5bfb\u4ec7",  //7
			"\u524d\u5f80\u4eac\u57ce",//8
			"\u5bfb\u627e\u79d8\u7c4d",   //9 
			"\u63d0\u793a" ,  //10
			"\u5bfb\u5251" ,  //11
			"\u63d0\u793a",   //12 
			"\u4eac\u57ce\u6bd4\u6b66\u5927\u4f1a",  //13
			"\u9b54\u6559\u603b\u575b"  //14
	};
	
	//战斗数据
	private byte encounterGroup; 
	/**
	 * Encounter group per map; -1 (maps 0, 1, 23 and 24) turns random battles off, any other value
	 * becomes encounterGroup and goes to battle.loadImages().
	 */
	private int[] encounterMap = {-1,-1,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,-1,-1};
	/**
	 * Walking ticks left before a random battle; set to 20 + GraphicsUtil.randomInt(30) by
	 * resetLevel() and after every battle.
	 */
	private int stepsToEncounter;
	
	/**
	 * Row of npcLayouts used for drawing and NPC contact; -1 until a map sets it, and script
	 * events 8, 9, 17 and 20 switch it in the middle of a scene.
	 */
	private byte npcSprite = -1; 
	/**
	 * Row of decorLayouts used when houseImage is drawn; set to 0, 1 and 2 on maps 1, 23 and 24.
	 */
	private byte decorIndex = -1;
	/**
	 * Flat x,y pairs read two at a time by drawFrame(): row 0 places eight copies of the house
	 * picture, rows 1 and 2 one copy each.
	 */
	private short[][] decorLayouts = {
			{0,208, 208, 96, 320, 96, 512, 48, 464 ,160, 560, 160, 416 , 336, 80, 336},
			{8, 72},
			{8, 0}}; 
	
	/**
	 * Flat triples of sprite frame, x and y per NPC; the position i of a triple is what
	 * checkNpcCollision() stores in hitIndex and what subPhase 5 turns into a dialog.
	 */
	private int [][]  npcLayouts = {
			{5, 240, 126, 0 , 352, 126, 3, 496, 190, 8, 592, 190, 9, 32, 238, 7, 448, 366, 2, 112, 366, 10, 416, 416, 6, 248, 256, 11, 304, 282, 1, 88, 144},
			{4, 112, 88},
			{0, 568, 220},
			{1, 344, 142},
			{1, 344, 142, 2, 360, 142},
			{3, 208, 584},
			{6, 104, 112},
			{0, 24, 80},
			{4, 232, 68},
			{5, 16, 408},
			{5, 16, 408, 0, 264, 352},
			{0, 112, 88},
			{7, 104, 112, 6, 80, 136, 6, 128, 136, 8, 80, 160, 8, 128, 160, 9, 80, 184, 9, 128, 184},
			{0, 104, 120, 2, 88, 120, 6, 128, 136, 8, 80, 160, 8, 128, 160, 9, 80, 184, 9, 128, 184},
			{7, 144, 72, 6, 160, 72},
			{0, 112, 88, 2, 128, 88, 1, 80, 96}	
	};
	

	
	/**
	 * Toggled every tick of the pre-battle flash (subPhase 12); drawFrame() fills the screen only
	 * on ticks where it is true, which makes the flicker.
	 */
	public boolean blinkFlag = false; 
	/**
	 * Cursor in the message menu, 0 to 3 with wrap-around.
	 */
	private byte menuSel;
	/**
	 * Step of the shop inside the message menu, playing the part subState plays in the ordinary
	 * shop.
	 */
	private byte shopSub; 
	/**
	 * Which row of shopLists the shop offers; kinds 0 and 3 deal in items, 1 and 2 in equipment.
	 */
	private byte shopKind; 
	/**
	 * Buy (0), sell (1) or leave (2), chosen in subPhase 11 and read by the shop to pick its list.
	 */
	private byte tradeSub;
	/**
	 * Step counter shared by the shop (state 8) and the message menu (state 9); subPhase 11 and
	 * resetSmsMenu() both set it to 0 on entry.
	 */
	private byte subState;
	/**
	 * Highlighted row of a shop list; in the message-menu shop it is also the item id.
	 */
	private byte itemSel;
	/**
	 * Cursor row inside the visible window of the equipment list, 0 to 8; stepping past either
	 * edge scrolls scrollPx by one 25-px row.
	 */
	private byte scrollTicks;
	/**
	 * Amount to buy or sell; never below 1 while adjusting.
	 */
	private byte quantity = 1; 
	/**
	 * How many of the chosen entry are already held, looked up when the entry is picked.
	 */
	private byte ownedCount;
	/**
	 * unitPrice × quantity, recomputed every tick of the quantity step.
	 */
	private int price;
	/**
	 * Price of one unit: the list price in the shop, double in the message-menu shop, a quarter
	 * when selling.
	 */
	private int unitPrice;
	/**
	 * Slot that already holds the chosen id, or -1, meaning a purchase needs a new slot.
	 */
	private int ownedIdx;
	/**
	 * Pixel offset subtracted from every equipment row so the list can scroll.
	 */
	private short scrollPx = 0;
	/**
	 * Ids offered per shop kind: rows 0 and 3 index itemNames and itemStats, rows 1 and 2 index
	 * equipNames and equipStats.
	 */
	private byte[][] shopLists = {
			{3,4,5},
			{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14},
			{15,16,17,18,19,20,21,22,23,24,25,26,27,28,29},
			{0,1,2,6,7}
	};
	/**
	 * The seven destinations of the travel list; position mapSel here matches the map chosen for
	 * that value in subPhase 2.
	 */
	private String[] areaNames = {"\u674f\u82b1\u6751\u5357\u90ca","\u5510\u5bb6\u5821","\u7edd\u60c5\u8c37","\u4eac\u57ce\u524d\u95e8","\u9ed1\u6728\u5d16" ,"\u65ad\u5cf0\u8c37","\u90aa\u6559\u8ff7\u5bab"};
	
	/**
	 * Label groups by use: row 0 forms the tab bar, row 3 is drawn beside each party member, row 4
	 * in the detail view, row 5 as the system list and row 6 once per equipment slot.
	 */
	private String[][] menuLabels = {
			{"\u72b6\u6001","\u9053\u5177","\u88c5\u5907","\u4efb\u52a1","\u7cfb\u7edf"},
			{"\u91d1\u94b1","\u7ecf\u9a8c"},
			{"\u786e\u5b9a","\u8fd4\u56de"},
			{"\u7b49\u7ea7","\u751f\u547d","\u6012\u6c14"},
			{"\u653b\u51fb\u529b","\u9632\u5fa1\u529b","\u901f\u5ea6","\u547d\u4e2d","\u56de\u907f","\u4f1a\u5fc3\u4e00\u51fb"},
			{"\u7ee7\u7eed\u6e38\u620f","\u5b58\u50a8\u6e38\u620f","\u8bfb\u53d6\u6e38\u620f","\u6e38\u620f\u5e2e\u52a9","\u97f3\u4e50\u8bbe\u7f6e","\u8fd4\u56de\u5c01\u9762"},
			{"\u6b66\u5668 ","\u9632\u5177 "}
	};
	/**
	 * Selected party member, kept within 0 to GameState.playerCount - 1.
	 */
	private byte partySel;
	/**
	 * Info menu tab 0 to 4; left and right walk through the tabs in a ring.
	 */
	private byte menuTab;
	/**
	 * Row of the system list, 0 to 5, clamped rather than wrapped.
	 */
	private byte sysSel;
	/**
	 * Eight item names indexed by item id, the same id as the row of itemStats.
	 */
	public static String[] itemNames = {"\u91d1\u75ae\u836f","\u4e94\u9f99\u4e39","\u91d1\u9999\u7389","\u674f\u82b1\u9152","\u5973\u513f\u7ea2","\u7af9\u53f6\u9752","\u627f\u4ed9\u4e39","\u8fd8\u9b42\u4e39"};
	/**
	 * Thirty equipment names indexed by equipment id, the same id as the row of equipStats.
	 */
	private String[] equipNames = {"\u65a9\u9a6c\u5200","\u96c1\u7fce\u5200","\u9f99\u9cde\u5200","\u7edd\u5f71\u5200",
			"\u60ca\u795e\u5200","\u5b54\u96c0\u7ea2","\u8ffd\u5fc3\u5f39","\u9739\u96f3\u96f7\u706b",
			"\u542b\u6c99\u5c04\u5f71","\u4e03\u661f\u900f\u9aa8","\u677e\u7eb9\u5f13","\u8bdb\u5fc3\u5f13",
			"\u8d64\u9704\u5f13","\u9f99\u6e0a\u5f13","\u540e\u7fbf\u5f13","\u9501\u5b50\u7532",
			"\u9038\u4fa0\u888d","\u5929\u68a6\u88c5","\u5510\u730a\u7532","\u7487\u9f99\u888d",
			"\u7eee\u4e3d\u886b","\u97f5\u9713\u88f3","\u84dd\u71d5\u7532","\u743c\u7389\u886b",
			"\u8ff7\u9b42\u88f3","\u7d27\u8eab\u8863","\u7ea2\u7eeb\u88f3","\u7075\u86c7\u7532",
			"\u523a\u5ba2\u886b","\u7ea2\u9713\u88f3"};
	/**
	 * Equipment id worn in slot 0 and slot 1 by each of three party members; -1 means empty.
	 */
	public static byte[][] equipped = {{-1,-1},{-1,-1},{-1,-1}};
	/**
	 * Per member, the id taken off while equipping, kept until equipSub 5 puts it back in the bag;
	 * -1 when that slot was empty.
	 */
	public static byte[] pendingEquip = {-1,-1,-1};
	/**
	 * Equipment ids of the bag; only the first bagSize entries count, the rest are leftovers
	 * overwritten when a slot is added.
	 */
	public static byte[] bagIds = {0,1,2,3,4,5,6,10};
	/**
	 * Stack size per bag slot, up to 99; slots at bagSize and beyond are kept at 0, which the
	 * append with ++ in equipSub 5 relies on.
	 */
	public static byte[] bagCounts = {0,0,0,0,0,0,0,0};
	private byte bagCursor;
	/**
	 * Number of used bag slots, at most 8.
	 */
	public static byte bagSize = 0;
	/**
	 * Step of the equipment tab: 0 list, 1 member choice, 2 checks, 3 wrong-owner notice, 4 wear,
	 * 5 return the old piece, 6 to 8 notices.
	 */
	private byte equipSub;
	/**
	 * Per equipment id: [0] slot 0 or 1, [1] the one party member who may wear it, [2] level
	 * needed, [3] bonus written to partyStats[9] or [10], [4] list price.
	 */
	private int[][] equipStats = {
			{0,0,7,100,5000},//0
			{0,0,14,200,10000},//1
			{0,0,21,300,20000},//2
			{0,0,28,400,50000},//3
			{0,0,35,500,100000},//4
			{0,2,7,100,5000},//5
			{0,2,14,200,10000},//6
			{0,2,21,300,20000},//7
			{0,2,28,400,50000},//8
			{0,2,35,500,100000},//9
			{0,1,7,100,5000},//10
			{0,1,14,200,10000},//11
			{0,1,21,300,20000},//12
			{0,1,28,400,50000},//13
			{0,1,35,500,100000},//14	
			{1,0,6,25,5000},//15
			{1,0,12,50,10000},//16
			{1,0,18,75,20000},//17
			{1,0,24,100,50000},//18
			{1,0,32,150,100000},//19
			{1,1,6,25,5000},//20
			{1,1,12,50,10000},//21
			{1,1,18,75,20000},//22
			{1,1,24,100,50000},//23
			{1,1,32,150,100000},//24	
			{1,2,6,25,5000},//25
			{1,2,12,50,10000},//26
			{1,2,18,75,20000},//27
			{1,2,24,100,50000},//28
			{1,2,30,150,100000},//29						
	};  
	
	/**
	 * Used item slots, at most 8; it starts at 1 so slot 0 of itemIds/itemCounts, three of item 0,
	 * is owned from the start.
	 */
	public static byte itemCount = 1 ; 
	/**
	 * Highlighted item slot in the items tab.
	 */
	private byte itemCursor;
	/**
	 * Item id per slot; only the first itemCount entries are live.
	 */
	public static byte [] itemIds = {0,3,1,4,2,5,6,7};
	/**
	 * Count per item slot, up to 99.
	 */
	public static byte [] itemCounts = {3,0,0,0,0,0,0,0};
	/**
	 * Step of the items tab: 0 list, 1 member choice, 2 apply, 3 remove an empty slot, 4 to 7
	 * refusal notices, 8 after a use.
	 */
	private byte itemSub;
	/**
	 * Step of the status tab: 0 overview of every member, 1 detail of partySel.
	 */
	private byte infoSub;
	/**
	 * Step of the system tab: 0 list, 1 saving, 2 saved notice, 3 load confirm, 4 help, 5 sound, 6
	 * quit confirm.
	 */
	private byte saveSub;
	/**
	 * Per item id: [0] the id itself, [1] effect kind (0 adds to partyStats[1], 1 adds to
	 * partyStats[5], 2 revives a downed member and adds to partyStats[1]), [2] amount, [4] list
	 * price.
	 */
	public static short[][] itemStats ={
		{0,0,100,0,240},
		{1,0,400,0,800},
		{2,0,800,0,1200},
		{3,1,25,0,400},
		{4,1,50,0,1000},
		{5,1,100,0,2500},
		{6,0,2000,0,3000},
		{7,2,800,1,2500},
	};
	/**
	 * Volume 1 to 3 given to player.setVolume(); drawInfo() indexes a three-entry array with
	 * volume - 1, so it must stay in that range.
	 */
	public static byte volume = 3; 
	/**
	 * Bag slot already holding pendingEquip, or -1; set back to -1 only when the equipment tab's
	 * member choice opens.
	 */
	private byte equipIdx = -1;
	
	/**
	 * Triple position in npcLayouts[npcSprite] of the NPC whose feet box was last touched.
	 */
	private byte hitIndex; 
	/**
	 * True while touching an NPC on map 1; only then does fire start a talk.
	 */
	private boolean moving;
	
	/**
	 * Row of the travel list, 0 to 6 with wrap-around.
	 */
	private byte mapSel;
	/**
	 * Marker frame, 0 to 4; in the intro it also counts the five marker ticks before a dialog
	 * opens.
	 */
	private byte animFrame;
	/**
	 * Map point the marker is drawn above, 10 px higher; 0,0 when no one is targeted.
	 */
	private int indicatorX;
	private int indicatorY;
	/**
	 * First intro figure, drawn with npcImages; standFrame cycles 4 to 7 while it walks.
	 */
	private short standX;
	private short standY;
	/**
	 * In the intro, 1 or 2 says which pair of walks is running and 3 makes the player walk left;
	 * resetLevel() sets it to 1.
	 */
	private byte moveDir;
	/**
	 * Current frameSeq index of the first figure.
	 */
	private byte standFrame;
	
	//开幕情节
	private short markX;
	/**
	 * Position of the second figure in map pixels, used by the intro and by story scenes that
	 * place it.
	 */
	private short markY;
	/**
	 * frameSeq index of the second figure, used like playerFrame.
	 */
	private byte markFrame;
	/**
	 * Current dialog block in dialogSpeech and dialogSpeakers, and the scriptData row run when it
	 * ends.
	 */
	private byte dialogIndex;
	/**
	 * Line within the block; the block is over when it reaches dialogSpeech[dialogIndex].length.
	 */
	private short dialogLine;
	/**
	 * Set on every tick of a dialog step; drawDialog() draws nothing while it is false.
	 */
	private boolean dialogShown;
	/**
	 * Index into frameSeq in four-frame groups: 0–3, 4–7, 8–11 and 12–15 belong to the up, right,
	 * left and down keys, the first of each group being the standing pose.
	 */
	private byte playerFrame;
	/**
	 * Player position in map pixels; drawImage anchor 0 makes it the sprite's top-left corner.
	 */
	private short playerX;
	private short playerY;
	/**
	 * Pixels moved per walking tick; reset() sets it to 8, and blocked steps are undone by the
	 * same amount.
	 */
	private byte moveSpeed; 
	/**
	 * Step inside states 3 and 4; the same number means different things in the two states.
	 */
	private byte subPhase; 
	/**
	 * True while the intro shows the battle, so drawFrame() paints battle.paintIntro() instead of
	 * the map.
	 */
	private boolean fading;
	/**
	 * Which fade of the intro runs: 1 before the battle, 2 into it, 3 back out of it, 4 the
	 * closing fade to map 1.
	 */
	private byte phase;
	/**
	 * Direction of the subPhase 0 fade: true lowers GameState.fade by 20 per tick toward 0, false
	 * raises it toward 160.
	 */
	private boolean fadeIn;
	/**
	 * Lines per dialog block from s<n>.bin, indexed [block][line].
	 */
	private String[][] dialogSpeech;
	/**
	 * Speaker name for each line, same shape as dialogSpeech.
	 */
	private String[][] dialogSpeakers;
	/**
	 * Turns a four-frame walking group into image indexes: each group shows a middle image, one
	 * step, the middle again and the other step, so playerFrame 4 to 7 gives images 10, 9, 10, 11.
	 */
	private byte[] frameSeq = {7,6,7,8, 10,9,10,11, 4,3,4,5, 1,0,1,2};
	/**
	 * Top-left corner of the view in map pixels, set by updateCamera() and subtracted from every
	 * map drawing.
	 */
	private short cameraX; 
	private short cameraY;
	
	/**
	 * Visible tile range, half-open [from, to), recomputed by updateCamera(); drawMap() and
	 * checkTileCollision() only look inside it.
	 */
	private short tileFromX;
	private short tileFromY;
	private short tileToX;
	private short tileToY;
	
	/**
	 * Character index where drawPagedText() starts the current page of the line.
	 */
	public int textOffset;
	/**
	 * Index of the first character left off the last full page.
	 */
	public int textNext;
	/**
	 * Set when the line did not fit; the next fire then shows the following page instead of the
	 * next line.
	 */
	public boolean textMore;
	
	
	/**
	 * Returns progress to a new game: map 0 from spawn 0 (which makes setPosition() call
	 * initStats()), story step 0, walking speed 8 and volume 3. It does not touch the bag, the
	 * items or the party; the load path of the system tab calls it before state 1 runs sms.load().
	 */
	public void reset()
	{ 
		mapId = 0;
		spawnId = 0;
		state = 0;
		stateTicks = 0;
		dialogShown = false; 
		// With this false the next battle's music is f0 rather than f1.
		GameState.forcedEncounter = false; 
		storyStep = 0;
		eventId = 0;
		moveSpeed = 8;
		// 0 matches no entry of mapTracks, so the next load always starts the map's own track.
		lastTrack = 0;
		volume = 3;
	} 

	/**
	 * Drops everything tied to the previous map before loadMap() runs at loading tick 24, and
	 * draws a new random-encounter count; playerImages, the battle and the music object are kept.
	 */
	private void resetLevel()
	{
		tileWidth = 0; 
		tileHeight = 0; 
		mapCols = 0;
		mapRows = 0;
		sheetCols = 0;
		tileSheet = null; 
		tileImages = null;
		tileFlags = null;
		tileIds = null; 
		mapFileName = null;
		mapTitle = null;
		sheetWidth = 0;
		dialogSpeech = null;
		dialogSpeakers = null;
		scriptData = null;
		
		moveDir = 1;
		indicatorImages = null;
		npcImages = null;
		markImages = null;
		houseImage = null;
		mapSel = 0;
		// First random battle comes after this many walking ticks.
		stepsToEncounter = 20+GraphicsUtil.randomInt(30); 
		encounterGroup = 0;
		cameraX = 0; 
		cameraY = 0;
		tileFromX = 0;
		tileFromY = 0; 
		tileToX = 0;
		tileToY = 0; 
		
		// Title fade always starts rising.
		bobStep = 15;
		hitIndex = 0; 
		moving = false;
	} 

	/**
	 * Start positions of the three intro figures on map 0; the player begins above the view (y
	 * -32) and walks in during subPhase 6, and moveLimit 90 is the first figure's first walk
	 * target.
	 */
	private void initStats()
	{
		standX = 80; 
		standY = 121; 
		standFrame = 4; 
		markX = 100; 
		markY = 120;
		markFrame = 0; 
		playerX = 180;
		playerY = -32; 
		playerFrame = 12;
		moveLimit = 90;
	}

	/**
	 * Routes a key press by state: only steps that read GameState flags set them, walking goes to
	 * handleSubKey(), battle keys go straight to battle.onKey(), and states 0 to 2 ignore keys.
	 * Key code -5 counts as fire together with KEY_NUM5 throughout.
	 */
	public void handleKey(int key)
	{
		switch (state)
		{
		// Intro: only dialog pages react, to fire.
		case 3:
			switch (subPhase)
			{
			case 4: 
				switch (key)
				{
				case -5: 
				case Canvas.KEY_NUM5:
					GameState.fire = true;
					break;
				default:
					break;
				} 
				break;
			default:
				break;
			}
			break; 
		case 4:
			switch (subPhase)
			{
			// While walking, handleSubKey() handles directions, soft keys and fire.
			case 1:
				handleSubKey(key);
				break;
			// Travel list or message prompt: fire (also key code -6), up, down and softRight.
			case 2:
				switch (key)
				{
				case -7:
					GameState.softRight = true;
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					GameState.fire = true;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					GameState.down = true;
					break;
				case -1:
				case Canvas.KEY_NUM2:
					GameState.up = true;
					break; 
				default:
					break;
				}
				break; 
			// Dialog page: fire shows the next page or line.
			case 4:
				switch (key)
				{
				case -5:
				case Canvas.KEY_NUM5:
					GameState.fire = true;
					break; 
				default:
					break;
				}
				break;
			// Trade menu: same keys as the travel list.
			case 11:
				switch (key)
				{
				case -7:
					GameState.softRight = true;
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					GameState.fire = true;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					GameState.down = true;
					break;
				case -1:
				case Canvas.KEY_NUM2:
					GameState.up = true;
					break; 
				default:
					break;
				}
				break; 
			default:
				break;
			}
			break; 
		case 5:
			handleInfoKey(key);
			break;
		case 6:
			battle.onKey(key);
			break; 
		// Closing text: only key code -6, as softLeft, which leaves the game screen.
		case 7:
			switch (key)
			{
			case -6:
				GameState.softLeft = true;
				break;
			default:
				break;
			}
			break; 
		case 8: 
		case 9:
			handleMenuKey(key);
			break; 
		default:
			break;
		}
	}	

	
	/**
	 * Sets one walking flag and clears the other three, so the last direction pressed wins, and
	 * turns the player to that direction's standing frame at once; soft keys and fire become
	 * GameState flags.
	 */
	private void handleSubKey(int key)
	{
		switch (key)
		{
		case -7:
			GameState.softRight = true;
			break;
		case -6:
			GameState.softLeft = true;
			break;
		case -5:
		case Canvas.KEY_NUM5:
			GameState.fire = true;
			break;
		case -4: 
		case Canvas.KEY_NUM6: 
			movingRight = true;
			movingLeft = false;
			movingDown = false;
			movingUp = false;
			playerFrame = 4; 
			break; 
		case -3: 
		case Canvas.KEY_NUM4:
			movingLeft = true;
			movingRight = false;
			movingDown = false;
			movingUp = false;
			playerFrame = 8; 
			break; 
		case -2:
		case Canvas.KEY_NUM8:
			movingDown = true;
			movingUp = false;
			movingRight = false;
			movingLeft = false;
			playerFrame = 12; 
			break; 
		case -1: 
		case Canvas.KEY_NUM2:
			movingUp = true;
			movingLeft = false;
			movingRight = false;
			movingDown = false;
			playerFrame = 0; 
			break; 
		default:
			break;
		}
	}
	
	
	/**
	 * Acts only while walking. Releasing a direction clears its flag and, when no other direction
	 * is set, puts the player on that direction's standing frame so the walk cycle does not stop
	 * mid-step.
	 */
	public void releaseKey(int key)
	{
		if (state == 4 && subPhase == 1)
		{
			switch (key)
			{
			case -7:
				GameState.softRight = false;
				break; 
			case -6:
				GameState.softLeft = false;
				break; 
			case -5:
			case Canvas.KEY_NUM5:
				GameState.fire = false;
				break; 
			case -4:
			case Canvas.KEY_NUM6:
				movingRight = false;
				if (!movingUp && !movingDown && !movingLeft)
				{
					playerFrame = 4;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				movingLeft = false;
				if (!movingUp && !movingRight && !movingDown)
				{
					playerFrame = 8;
				}
				break; 
			case -2:
			case Canvas.KEY_NUM8:
				movingDown = false;
				if (!movingUp && !movingRight && !movingLeft)
				{
					playerFrame = 12;
				}
				break; 
			case -1:
			case Canvas.KEY_NUM2:
				movingUp = false;
				if (!movingLeft && !movingRight && !movingDown)
				{
					playerFrame = 0;
				}
				break; 
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Advances the current state by one tick. Each branch consumes the GameState flags it reads,
	 * and softLeft/softRight are cleared at the end of every call so a soft-key press never
	 * carries into a later tick.
	 */
	public void update()
	{
		switch (state)
		{
	
		// Runs once: opens the store named SMS, calls init() when open() returns non-null, drops
		// the object and starts loading.
		case 0:
			if(sms == null)
			{
				sms = new SaveStore(); 
				if(sms.open("SMS")== null)
				{
					System.out.println("dddd");
				}else
				{
					System.out.println("this");
					sms.init();
				}
			}
			sms = null;
			state = 1;
			break; 
		// Loading runs as a schedule: stateTicks grows by 4 per tick and most resources are
		// fetched when it equals their own multiple of 4 (4, 8, 12 … 76), spreading the work over
		// twenty ticks while drawLoading() shows progress; reaching 80 ends the load.
		case 1:
			stateTicks+=4;
			if (stateTicks==4)
			{
				// Made once and kept for the rest of the game; the null tests make later loads
				// skip them.
				if (battle == null)
				{
					battle = new BattleScreen();
					battle.initTables();
				}
				if (player == null)
				{
					player = new HudPanel();
				}
				if(sms == null)
				{
					sms= new SaveStore(); 
					if(sms.open("SMS")== null)
					{System.out.println("dddd");}else{System.out.println("this");sms.init();} 
				}
				sms = null;
			}
			// Reads saved progress only while GameState.loaded is false, before the level is reset
			// at tick 16.
			if (stateTicks==8)
			{
				if (!GameState.loaded && sms == null)
				{
					sms = new SaveStore();
					sms.load();
				}
			}
			
			// Music changes only when the new map's track number differs from lastTrack:
			// setState(3) is called on a loaded track, load() runs if the track is null after
			// that, and playback starts at the stored volume when sound is on.
			if (stateTicks==12)
			{
				if (player!=null)
				{
					
					if (lastTrack != mapTracks[mapId])
					{ 
						
						if (player.track != null)
						{
							player.setState(3);
						}
					
						if (player.track==null)
						{
							player.load(""+mapTracks[mapId]);
						}
						
					}
					if (GameState.soundOn)
					{
						if(player.track!=null)
						{ 	
							
							player.setState(0);
							player.setVolume(volume); 
						}					
					}
				}
				// Recorded even when no music object exists, so the next map compares against it.
				lastTrack = mapTracks[mapId];
			}
			// Clearing the level after the save is read keeps the order: saved data, music, then
			// fresh per-map fields for loadMap() at tick 24.
			if (stateTicks == 16)
			{ 
				sms = null;
				resetLevel();
			}
			if (stateTicks == 24)
			{
				loadMap(mapId);  
			} 
			if (stateTicks==28)
			{ 
				// Sheet name comes from the map file read at tick 24.
				if (tileSheet == null)
				{ 
					tileSheet = GraphicsUtil.loadImage(mapFileName); 
				}
			}
			// Cuts the sheet into tiles, sheetWidth / tileWidth per row, then drops the sheet so
			// only the tiles stay held.
			if (tileSheet != null && stateTicks == 36)
			{
				sheetCols = (byte)(sheetWidth/tileWidth);
				if (tileImages == null)
				{
					tileImages = GraphicsUtil.sliceTiles(tileSheet, tileWidth, tileHeight, sheetCols);
				}
				tileSheet = null;
			}
			
			// Loaded on the first tick at or after 44 and kept while non-null.
			if (playerImages == null && stateTicks >= 44)
			{
				playerImages = GraphicsUtil.loadSlicedImages("/kx1", GameState.walkSlices);
			}
			
			// Marker frames are needed only for the intro and for the NPC talk on map 1.
			if ((mapId==0||mapId==1) && indicatorImages == null && stateTicks == 52)
			{ 
				indicatorImages = GraphicsUtil.loadSlicedImages("/bq_1",GameState.indicatorSlices);  
			}
			// Per-map extras picked by mapId and storyStep: sprites, houses, dialog and script.
			// Dialog s<n>.bin always comes with script sp<n>.data of the same n, except the intro,
			// which loads dialog 0 and no script.
			switch (mapId)
			{
			case 0:
				if (markImages == null)
				{
					if (stateTicks == 60)
					{
						markImages = GraphicsUtil.loadSlicedImages("/lin_1",GameState.walkSlices);
					}
				}
				if (npcImages == null)
				{
					if (stateTicks == 68)
					{
						npcImages = GraphicsUtil.loadSlicedImages("/npc0",GameState.walkSlices);
					}
				} 
				if (stateTicks == 72)
				{ 
					if (dialogSpeakers == null)
					{ 
						loadDialog(0); 
					}
				}
				break; 
			// The second figure is placed only before story step 3; npcSprite 0 and decorIndex 0
			// choose this map's rows of npcLayouts and decorLayouts.
			case 1:
				if (storyStep < 3)
				{
					if (markImages == null)
					{
						if (stateTicks == 60)
						{
							markImages = GraphicsUtil.loadSlicedImages("/lin_1",GameState.walkSlices);
						}
					}
					markX = 368;
					markY = 144;
				} 
				if (npcImages == null)
				{
					if (stateTicks == 68)
					{
						npcImages = GraphicsUtil.loadSlicedImages("/npc1",GameState.walkSlices);
					}
				}  
				if (houseImage == null)
				{
					if (stateTicks == 72)
					{
						houseImage = GraphicsUtil.loadImage("/house1");
					}
				}
				if (stateTicks == 76)
				{
					if (dialogSpeakers == null)
					{
						loadDialog(1);
					}
				}
				if (scriptData == null)
				{
					loadScript(1);
				}
				npcSprite = 0;
				decorIndex = 0;
				break; 
			
			// NPC frames and houses are dropped on every tick here so nothing from map 1 is drawn;
			// at story step 3 the second figure waits at 264,28 for the scene that starts on
			// arrival.
			case 2: 
				npcImages = null;  
				houseImage = null;
				if (storyStep == 3)
				{
					markX = 264;
					markY = 28;
					markFrame = 8;
					if (markImages == null)
					{
						if (stateTicks == 48)
						{
							markImages = GraphicsUtil.loadSlicedImages("/lin_1",GameState.walkSlices);
						}
					}
					if (stateTicks == 60)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(3);
						}					
					}
					if (scriptData == null)
					{
						loadScript(3);
					}
				} 
				break;
			// Map 5 has no NPC row of its own; at story step 4 only the dialog and script load.
			case 5:
				if (storyStep == 4)
				{ 
					if (dialogSpeakers == null)
					{ 
						loadDialog(4);
					}
					if (scriptData == null)
					{
						loadScript(4);
					}
				}
				break; 
			// Maps 6, 9, 11, 12, 15, 17 and 22 share one pattern: at their story steps an NPC row
			// is chosen, npc2 frames load at tick 60 and dialog plus script at tick 72.
			case 6:
				 if (storyStep == 6) 
				 { 
					 npcSprite = 2; 
					 if (npcImages == null)
					 {
						if (stateTicks==60)
						{ 
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					 } 
					 if (stateTicks == 72)
					 {
						 if (dialogSpeakers == null)
						 { 
							 loadDialog(6); 
						 }
					 }
					 if (scriptData == null)
					 {
						 loadScript(6);
					 }
				 }
				 break; 
			case 9:
				if (storyStep == 8)
				{
					npcSprite = 3;
					if (npcImages == null)
					{
						if (stateTicks == 60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices);  
						}
					}
					if (stateTicks == 72)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(7);
						}
					}
					if (scriptData == null)
					{
						loadScript(7);
					}
				}
				break; 
			case 11:
				if (storyStep == 11)
				{ 
					npcSprite = 5;
					if (npcImages == null)
					{
						if (stateTicks == 60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
					if (stateTicks == 72)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(9);
							if (scriptData == null)
							{
								loadScript(9);
							}
						}
					}
				}
				break; 
			case 12:
				if (storyStep == 14)
				{
					npcSprite = 7;
					if (npcImages == null)
					{
						if (stateTicks == 60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
					if (stateTicks == 72)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(12);
							if (scriptData == null)
							{
								loadScript(12);
							}
						}
					}
				}
				break; 
			case 15:
				if (storyStep == 16)
				{
					npcSprite = 8;
					if (npcImages == null)
					{
						if (stateTicks == 60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
					if (stateTicks == 72)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(13);
							if (scriptData == null)
							{
								loadScript(13);
							}
						}
					}
				}
				break; 
			case 17:
				if (storyStep == 19||storyStep==21)
				{
					npcSprite = 9;
					if (npcImages == null)
					{
						if (stateTicks == 60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
					if (stateTicks == 72)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(15);
							if (scriptData == null)
							{
								loadScript(15);
							}
						}
					}
				} 
				break;
			case 22:
				if (storyStep == 30)
				{
					npcSprite = 14;
					if (npcImages == null)
					{
						if (stateTicks == 60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
					if (stateTicks == 72)
					{
						if (dialogSpeakers == null)
						{
							loadDialog(19);
							if (scriptData == null)
							{
								loadScript(19);
							}
						}
					}
				} 
				break; 
			// Indoor map with one house picture: the NPC row, sprite file and second figure's spot
			// depend on the story step, and the dialog loaded at tick 76 covers the same steps (2,
			// 5, 10, 12, 25, 32) that start a scene here on entry.
			case 23: 
				decorIndex = 1;
				if (houseImage == null)
				{
					if (stateTicks == 60)
					{
						houseImage = GraphicsUtil.loadImage("/house2");
					}
				}
				if (markImages == null)
				{
					if (stateTicks == 68)
					{
						markImages = GraphicsUtil.loadSlicedImages("/lin_1",GameState.walkSlices);
					}
				}
				if (storyStep == 25)
				{
					if (npcImages == null)
					{
						if (stateTicks == 72)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
					npcSprite = 11;
					markX = 132;
					markY = 104;
					markFrame = 8;
				}else if (storyStep == 32)
				{ 
					if (npcImages == null)
					{
						if(stateTicks==72)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices);
						}
					}
					npcSprite = 15;
					markX = 96;
					markY = 96;
					markFrame = 12;
				}
				else
				{
					if (npcImages == null)
					{
						if (stateTicks == 72)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc1",GameState.walkSlices); 
						}
					}
					npcSprite = 1;
					markX = 132;
					markY = 88;
					markFrame = 12;										
				}
				if (stateTicks == 76)
				{
					if (dialogSpeakers == null)
					{
						if (storyStep==2)
						{
							loadDialog(2);
							if (scriptData == null)
							{
								loadScript(2);
							}
						}
						if (storyStep==5)
						{
							loadDialog(5);
							if (scriptData == null)
							{
								loadScript(5);
							}
						}
						if (storyStep==10)
						{
							loadDialog(8);
							if (scriptData == null)
							{
 								loadScript(8);
							} 
						} 
						if (storyStep==12)
						{
							loadDialog(10);
							if (scriptData == null)
							{
 								loadScript(10);
							} 							
						}
						if (storyStep==25)
						{
							loadDialog(17);
							if (scriptData == null)
							{
								loadScript(17);
							}
						}
						if (storyStep==32)
						{
							loadDialog(20);
							if (scriptData==null)
							{
								loadScript(20);
							}
						}
					}
				}
				
				break; 
			// Map 24: story step 26 uses NPC row 12, steps 13, 18 and 23 use row 6, and each of
			// these steps loads its own dialog and script at tick 72.
			case 24: 
				decorIndex = 2;
				if (storyStep == 26)
				{
					npcSprite = 12;
					if (npcImages==null)
					{
						if (stateTicks==60)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices);
						}
					}
				}
				if (houseImage == null)
				{
					if (stateTicks == 68)
					{
						houseImage = GraphicsUtil.loadImage("/house3");
					}
				}
				if (storyStep==13||storyStep==18||storyStep==23)
				{
					npcSprite = 6;
					if (npcImages == null)
					{
						if (stateTicks == 76)
						{
							npcImages = GraphicsUtil.loadSlicedImages("/npc2",GameState.walkSlices); 
						}
					}
				}
				if (stateTicks == 72)
				{
					if (dialogSpeakers == null)
					{
						if (storyStep==26)
						{
							loadDialog(18);
							if (scriptData==null)
							{
								loadScript(18);
							}
						}
						if (storyStep==13)
						{
							loadDialog(11);
							if (scriptData==null)
							{
								loadScript(11);
							}
						}
						if (storyStep==18)
						{
							loadDialog(14);
							if (scriptData==null)
							{
								loadScript(14);
							}
						}
						if (storyStep==23)
						{
							loadDialog(16);
							if (scriptData==null)
							{
								loadScript(16);
							}
						}
					}
				}
				break; 
			default:
				break;		
			}
			// Load finished: place the player by spawnId, or at the saved position on the first
			// tick after a restore, then start the title with GameState.fade at 160, the value
			// every fade-in counts down from, and all dialog and fade fields cleared.
			if (stateTicks >= 80)
			{
				stateTicks = 80; 
				setPosition(spawnId, mapId);
				if (!GameState.loaded)
				{
					playerX = savedX;
					playerY = savedY;
					GameState.loaded = true;
				}
				GameState.fade = 160;
				dialogIndex = 0;
				dialogLine = 0;
				dialogShown = false;
				fadeIn = true;
				phase = 1;
				fading = false;
				subPhase = 0;
				state = 2;
			}
			break;
		// Title grey rises from 0 to 255 in steps of 15 and falls back; the tick that takes it
		// below 0 resets it and enters the intro on map 0 or walking elsewhere, 35 ticks after
		// loading.
		case 2:
			bobOffset+=bobStep;
			if (bobOffset>=255)
			{
				bobStep = -15;
			}
			if (bobOffset<0)
			{
				bobOffset = 0;
				bobStep = 15;
				stateTicks = 0;
				if(mapId==0)
				{
					state = 3; 
				}else
				{
					state = 4; 
				}
			}
			break; 
		// Intro scene on map 0. Dialog steps (1, 2, 4) alternate with walks (3, 5, 6, 10, 12),
		// subPhase 0 runs the fades and 7/9 the first battle inside the scene; the block that just
		// ended (case 4) decides the next step.
		case 3:
			updateCamera();
			switch (subPhase)
			{
			case 0:
				// Fade-in: from 160 it reaches 0 after 8 ticks and the ninth goes below 0, ends
				// the fade and, by phase, starts dialog 0 (1), the battle (2) or the after-battle
				// step (3).
				if (fadeIn)
				{
					GameState.fade -= 20;
					if (phase==1)
					{
						if (GameState.fade<0)
						{
							GameState.fade = 0; 
							subPhase = 1;
						}
					}
					if (phase == 2)
					{
						if (GameState.fade<0)
						{
							GameState.fade = 0;
							subPhase = 7;
						}
					}
					if (phase == 3)
					{
						if (GameState.fade<0)
						{
							GameState.fade = 0;
							subPhase = 9;
						}
					}
				}else
				{
					// Fade-out: phase 1 passes each fade value to battle.loadImagesLazy() and at
					// 160 switches the view to the battle and fades back in; phase 3 returns to
					// the map view; phase 4 holds at 160 and moves on to subPhase 13.
					GameState.fade += 20;
					if (phase==1)
					{
						if (battle != null)
						{
							battle.loadImagesLazy(GameState.fade, 0);
						}
						if (GameState.fade >= 160)
						{
							GameState.fade = 160;  
							fading = true;
							fadeIn = true;
							phase = 2;
							npcImages = null;
							subPhase = 0;
						}
					}
					if (phase == 3)
					{
						if (GameState.fade >= 160)
						{
							GameState.fade = 160; 
							fading = false;
							fadeIn = true;
							subPhase = 0;
						}					
					}
					if (phase == 4)
					{
						if (GameState.fade >= 160)
						{
							GameState.fade = 160;
							subPhase = 13;
						}
					}
				} 
				break;
			// Points the marker at the speaker of block dialogIndex: 0, 2 and 5 the first figure,
			// 1, 3, 4, 6, 7 and 9 the second, 8 the player.
			case 1:
				indicatorX = 0;
				indicatorY = 0;
				switch (dialogIndex) 
				{
				case 0:
				case 2:
				case 5: 
					indicatorX = standX;
					indicatorY = standY;
					break;
				case 1:
				case 3:
				case 4:
				case 6:
				case 7:
				case 9: 
					indicatorX = markX;
					indicatorY = markY;
					break;
				case 8: 
					indicatorX = playerX;
					indicatorY = playerY;
					break;
				default:
					break;
				}
				subPhase = 2;
				break;
			// Five ticks of marker animation before the dialog box opens.
			case 2:
				animFrame++;
				if (animFrame>=5)
				{
					animFrame = 0;
					subPhase = 4; 
				}
				break;
			// First figure walks right 4 px per tick while standX is below moveLimit; from 80 with
			// limit 90 it stops at 92 after three steps, then moveDir chooses dialog 1 or 3.
			case 3:
				if (standFrame>=7)
				{
					standFrame = 4; 
				}else
				{
					standFrame++;
				}
				if (standX<moveLimit)
				{
					standX+=4;
				}else
				{ 
					standFrame = 4; 
					if (moveDir==1)
					{
						dialogIndex = 1;
						subPhase = 1;
					}
					if (moveDir==2)
					{
						dialogIndex = 3;
						subPhase = 1;
					}
				}
				break; 
			// Fire shows the next page if drawPagedText() left text over, otherwise moves to the
			// next line and restarts paging; once every line of the block is shown, the block
			// number picks the next walk, fade or dialog.
			case 4: 
				if (GameState.fire)
				{
					if (textMore)
					{
						textOffset = textNext;
						textMore = false;
					}else
					{
						textOffset = 0;
						textNext = 0;
						dialogLine++;
					}
					GameState.fire = false;
				}
				dialogShown = true;
				if (dialogLine>=dialogSpeech[dialogIndex].length)
				{
					dialogLine = 0;
					dialogShown = false;
					switch (dialogIndex)
					{
					// Each case sets the next walk's target; after block 1 the second figure walks
					// to 140, after block 2 the first figure walks on to 110 and moveDir 2 leads
					// into the player's entrance.
					case 0:
						subPhase = 3;
						moveDir = 1; 
						moveLimit = 90;
						break;
					case 1:
						subPhase = 5;
						moveLimit = 140;
						break; 
					case 2:
						subPhase = 3;
						moveLimit = 110;
						moveDir = 2;
						break;
					case 3:
						subPhase = 5;
						moveLimit = 154;
						break; 
					case 4:
						moveDir = 3;
						subPhase = 6;
						break;
					case 5:
						fadeIn = false;
						phase = 1; 
						subPhase = 0;
						break; 
					case 6:
						subPhase = 10;
						markFrame = 12;
						moveLimit = 230;
						playerFrame = 12;
						break;
					case 7:
						subPhase = 11;
						break; 
					case 8:
						subPhase = 12; 
						playerFrame = 12;
						break;
					case 9:
						fadeIn = false;
						phase = 4;
						subPhase = 0;
						break; 
					default:
						break;
					}
				}
				break; 
			// Second figure walks right 4 px per tick while below moveLimit; from 100 to 140 takes
			// ten steps. moveDir 1 then opens dialog 2, moveDir 2 starts the player's walk-in.
			case 5:
				if (markFrame>=3)
				{
					markFrame = 0;
				}else
				{
					markFrame++;
				}
				if (markX < moveLimit)
				{
					markX+=4;
				}else
				{ 
					markFrame = 0; 
					if (moveDir==1)
					{
						dialogIndex = 2;
						subPhase = 1;
					} 
					if (moveDir==2)
					{
						dialogIndex = 3;
						subPhase = 6;
					}
				}
				break;
			// moveDir 2: the player walks down from -32 to 120 in 38 steps of 4 and dialog 4
			// opens; moveDir 3: the player walks left from 180 to 140 and dialog 5 opens.
			case 6:
				if (moveDir==2)	
				{
					if (playerFrame>=15)
					{
						playerFrame = 12;
					}else
					{
						playerFrame++;
					}
					if (playerY<120)
					{
						playerY+=4;
					}else
					{
						playerFrame = 8; 
						markFrame = 6; 
						dialogIndex = 4;
						subPhase = 1;
					}
				}
				if (moveDir==3)
				{
					if (playerFrame>=11)
					{
						playerFrame = 8;
					}else
					{
						playerFrame++;
					}
					if (playerX>140)
					{
						playerX-=4;
					}else
					{
						markFrame = 0; 
						playerFrame = 8; 
						dialogIndex = 5;
						subPhase = 1;
					}
				}
				break; 
			// Battle runs through battle.tick() while fading is set; once isFinished() holds, six
			// more ticks pass before the fade back out (phase 3).
			case 7: 
				if (fading)
				{
					battle.tick();
					if (battle.isFinished())
					{
						stateTicks++;
						if (stateTicks>=6)
						{
							stateTicks = 0;
							fadeIn = false;
							phase = 3;
							subPhase = 0;
						}
					}
				}
				break; 
			// After the battle the scene frees the battle images and the second figure opens
			// dialog 6 with the player on frame 4.
			case 9:
				battle.releaseImages();
				playerFrame = 4;
				subPhase = 1;
				dialogIndex = 6;
				break;
			// Second figure walks down to moveLimit (230), then left to 100; once markY reaches
			// 160 the player follows down to 230 and left to 116, and dialog 7 opens.
			case 10:
				if (markY<moveLimit)
				{
					markY+=4;
					if (markFrame>=15)
					{
						markFrame = 12;
					}else
					{
						markFrame++;
					} 
				}else
				{
					if (markX>100)
					{
						markX-=4;
						if (markFrame>=3)
						{
							markFrame=0;
						}else
						{
							markFrame++;
						}
					}
				}
				if (markY>=160)
				{
					
					if (playerY<moveLimit)
					{
						playerY+=4;
						if (playerFrame>=15)
						{
							playerFrame = 12;
						}else
						{
							playerFrame++;
						}
					}else
					{
						if (playerX > 116)
						{
							playerX-=4;
							if (playerFrame>=11)
							{
								playerFrame = 8;
							}else
							{
								playerFrame++;
							}
						}else
						{
							playerFrame = 8;
							markFrame = 6;
							dialogIndex = 7;
							subPhase = 1;
						}
					}
				}
				break; 
			case 11:
				dialogIndex = 8;
				subPhase = 1;
				break; 
			// Player walks down until playerY reaches GameState.height, leaving the view, then
			// dialog 9 opens.
			case 12:
				if (playerY<GameState.height)
				{
					playerY+=4;
					if (playerFrame>=15)
					{
						playerFrame = 12;
					}else
					{
						playerFrame++;
					}
				}else
				{
					playerFrame = 12;
					markFrame = 12;
					dialogIndex = 9;
					subPhase = 1;
				}
				break; 
			// Black screen after the closing fade; spawnId is still 0 from reset(), so
			// setPosition() puts the player at map 1's entry for spawn 0, 128,16.
			case 13:
				mapId = 1;
				state = 1;
				break;
			default:
				break;
			}
			break;
		// Walking on a map. subPhase 1 moves the player and checks, in this order, solid tiles,
		// NPCs, exit zones, story triggers and random battles; the other steps run dialogs,
		// scripts, menus, fades and scripted walks started from there.
		case 4:
			updateCamera();
			switch (subPhase)
			{
				case 0:
					// Fade-in after loading or a battle, nine ticks from 160 before walking
					// starts.
					if (fadeIn)
					{
						GameState.fade -= 20;
						if (GameState.fade<0)
						{
							GameState.fade = 0;
							subPhase = 1;
						}
					}else
					{
						GameState.fade += 20;
						if (GameState.fade==20)
						{
							
							if (GameState.soundOn)
							{ 
								
								if (player.track != null)
								{
									player.setState(3);
								}
								if (player.track==null)
								{
									if (GameState.forcedEncounter)
									{
										player.load("f1");	
									}
									else
									{
										player.load("f0");	 
									}
								}
							}
						}
						if (GameState.fade==40)
						{
							if (GameState.soundOn)
							{
								if (player.track!=null)
								{
									player.setState(0);
									player.setVolume(volume); 									
								}
							}
						}
								
						if (battle != null)
						{
							battle.resetState();
							battle.loadImages(GameState.fade, encounterGroup);
						}
						if (GameState.fade >= 160)
						{ 
							GameState.fade = 160;  
							state = 6;  
						}					
					} 
					break; 
				case 1:
					// Moves first; the tests below undo the step when it ended somewhere it may
					// not.
					updateMovement();
					if (movingUp || movingDown || movingLeft ||movingRight)
					{
						// A step onto a solid tile is undone by moving back moveSpeed and the flag
						// is cleared, so the player stands facing the wall until the key is
						// pressed again.
						if (checkTileCollision())
						{
							if (movingLeft)
							{
								playerX+=moveSpeed;
								playerFrame = 8;
								movingLeft = false;
							}
							if (movingRight)
							{
								playerX-=moveSpeed;
								playerFrame = 4;
								movingRight = false;
							}
							if (movingUp)
							{
								playerY+=moveSpeed;
								playerFrame = 0; 
								movingUp = false;
							}
							if (movingDown)
							{ 
								playerY-=moveSpeed;
								playerFrame = 12;
								movingDown = false;
							}
						}
					}
					// NPC talk exists only on map 1: touching an NPC's feet box points the marker
					// at it and animates the marker 0 to 4; leaving it hides the marker.
					if (mapId==1)
					{
						if (checkNpcCollision())
						{
							moving = true;
							indicatorX = npcLayouts[npcSprite][hitIndex*3+1];
							indicatorY = npcLayouts[npcSprite][hitIndex*3+2]; 
							if (animFrame>=4)
							{
								animFrame = 0;
							}else
							{
								animFrame++;
							}
						}else
						{
							moving = false;
							animFrame = 0; 
							indicatorX = 0; 
							indicatorY = 0;  
						}
					} 
					// Fire starts a talk only while touching an NPC; otherwise it is thrown away
					// so a press made while walking is not kept for later.
					if (moving)
					{
						if (GameState.fire)
						{
							subPhase = 5;
							GameState.fire = false;
						}
							
					}else
					{
						GameState.fire = false;
					}
					// collisionZones[mapId] begins with a code. Code 1 or 2 is followed by one or
					// two exits of six values: x low (exclusive) and high, y low and high
					// (inclusive), the spawn id and the target map; standing inside loads that
					// map. Code 3, only on map 1, has one box whose sixth value is a subPhase to
					// enter (14). Code 0 means no zones. On map 2, x 256 to 272 with y -2 to 4
					// loads map 1 with spawn 2.
					if (collisionZones[mapId][0] ==3)
					{
						if (playerX>collisionZones[mapId][1]&&playerX<=collisionZones[mapId][2]&&playerY>=collisionZones[mapId][3]&&playerY<=collisionZones[mapId][4]) 
						{
							movingDown = false;
							movingRight = false;
							movingUp  = false;
							movingLeft = false;
							subPhase = (byte)collisionZones[mapId][5];
						}
									
					}
					if (collisionZones[mapId][0] == 2)
					{
						if (playerX>collisionZones[mapId][1]&&playerX<=collisionZones[mapId][2]&&playerY>=collisionZones[mapId][3]&&playerY<=collisionZones[mapId][4]) 
						{
							movingDown = false;
							movingRight = false;
							movingUp  = false;
							movingLeft = false;
							// The spawn id of each exit equals the map it leaves, which
							// setPosition() uses to place the player at the matching entry of the
							// target map.
							spawnId = (byte)collisionZones[mapId][5];
							mapId = (byte)collisionZones[mapId][6];
							state = 1;
						}else if (playerX>collisionZones[mapId][7]&&playerX<=collisionZones[mapId][8]&&playerY>=collisionZones[mapId][9]&&playerY<=collisionZones[mapId][10]) 
						{
							movingDown = false;
							movingRight = false;
							movingUp  = false;
							movingLeft = false;
							spawnId = (byte)collisionZones[mapId][11];
							mapId = (byte)collisionZones[mapId][12];
							state = 1; 
						}
					
					} 
					// The three exit blocks run in sequence and each reads collisionZones[mapId],
					// which already names the new map if a block above changed mapId on this tick.
					if (collisionZones[mapId][0] == 1)
					{
						if (playerX>collisionZones[mapId][1]&&playerX<=collisionZones[mapId][2]&&playerY>=collisionZones[mapId][3]&&playerY<=collisionZones[mapId][4]) 
						{
							movingDown = false;
							movingRight = false;
							movingUp  = false;
							movingLeft = false;
							spawnId = (byte)collisionZones[mapId][5];
							mapId = (byte)collisionZones[mapId][6];
							state = 1;
						}
					}
					// Arriving on map 2 at story step 3 adds the second member and opens that
					// map's scene at once.
					if (mapId==2)
					{
						if (storyStep == 3)
						{
							GameState.playerCount = 2;
							movingDown = false;
							movingRight = false;
							movingUp  = false;
							movingLeft = false;
							subPhase = 4;
						}
					}
					
					// Each story trigger below fires only inside its box and at its pair of story
					// steps: it snaps the player to a fixed spot and facing, stops walking and
					// opens block dialogIndex; the script run after the dialog is what can move
					// storyStep on.
					if (mapId==5)
					{
						if (playerX>111 && playerX <=118 && playerY >= 94&&playerY<=103)
						{  
							if (storyStep == 4||storyStep == 5)
							{
								playerX = 112;
								subPhase = 4;
								playerFrame=4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;
							} 
						}
					}
					if (mapId==6)
					{
						if (playerX>559&&playerX<=576&&playerY>=224&&playerY<=232)
						{
							if (storyStep==6||storyStep==7)
							{
								playerY = 232;
								subPhase = 4;
								playerFrame=0;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;
							}
						}
					}
					if (mapId==9)
					{
						if (playerX>335&&playerX<=368&&playerY>=158&&playerY<=166)
						{
							if (storyStep==8||storyStep==9)
							{
								playerFrame = 0;
								playerY = 166;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;	 
							}
						}
					} 
					if (mapId==11)  
					{
						if (playerX>184&&playerX<=192&&playerY>=576&&playerY<=592)
						{
							if (storyStep==11||storyStep==12)
							{
								playerX = 186;
								playerFrame = 4;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;	 
							}
						} 
					} 
					if (mapId==12)  
					{
						if (playerX>15&&playerX<=32&&playerY>=88&&playerY<=96)
						{
							if (storyStep==14||storyStep==15)
							{
								playerFrame = 0;
								playerY = 92;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;	 
							}
						} 
					}
					if (mapId==15)
					{ 
						if (playerX>223&&playerX<=240&&playerY>=80&&playerY<=90)
						{
							if (storyStep==16||storyStep==17)
							{
								playerY = 88;
								playerFrame = 0;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;	 
							}
						} 
					}
					if (mapId==17)
					{ 
						if (playerX>31&&playerX<=40&&playerY>=400&&playerY<=416)
						{
							 if (storyStep == 19||storyStep==20)
							 { 
								playerX=32;
								playerFrame = 8;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;
							 } 
						} 
						// At story step 21 this box also switches to block 3.
						if (playerX>255&&playerX<=272&&playerY>=360&&playerY<=376)
						{
							if (storyStep == 21)
							{
								dialogIndex = 3;
							}
							if (storyStep == 21||storyStep == 22)
							{ 
								playerFrame = 0;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;
							}
							 
						}
						
					}
					if (mapId==22)  
					{
						if (playerX>111&&playerX<=192&&playerY>=80&&playerY<=96)
						{
							if (storyStep==30||storyStep==31)
							{
								playerX=152;
								playerY =88;
								playerFrame = 0;
								subPhase = 4;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;	 
							}
						} 
					}
					// Map 23: at these story steps the scene opens as soon as the map is entered,
					// wherever the player stands.
					if (mapId==23)
					{
						if (storyStep==2||storyStep==5||storyStep==10||storyStep==12||storyStep==25||storyStep==32)
						{
							movingDown = false;
							movingRight = false;
							movingUp  = false;
							movingLeft = false;
							playerFrame = 0;
							subPhase = 4;
						}
					}
					// Map 24 has two boxes, one for steps 13, 18, 23 and 24 and one for steps 26
					// to 29.
					if (mapId==24) 
					{
						if (storyStep==13||storyStep==18||storyStep==23||storyStep==24)
						{
							if (playerX>87&&playerX<=120&&playerY>=112&&playerY<=136)
							{
								playerY = 128;
								subPhase = 4;
								playerFrame = 0;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;	 
							}
						}
						if (storyStep==26||storyStep==27||storyStep==28||storyStep==29)
						{ 
							if (playerX>95&&playerX<=112&&playerY >=144&&playerY<=160)
							{
								subPhase = 4;
								playerFrame = 0;
								movingDown = false;
								movingRight = false;
								movingUp  = false;
								movingLeft = false;
							}
						}
					}

					// From story step 10 on the party counts three members.
					if (storyStep >= 10)
					{
						GameState.playerCount = 3; 
					}
					// Random battles: each walking tick on a map with a group counts
					// stepsToEncounter down; at 0 the last step is taken back and subPhase 12
					// flashes the screen before the fade-out.
					if(encounterMap[mapId]!=-1)
					{
						encounterGroup = (byte)encounterMap[mapId];
						if (movingUp || movingDown || movingLeft ||movingRight)
						{
							stepsToEncounter--;
							System.out.println("\u9047\u654c\u6b65\u6570"+stepsToEncounter);
							if(stepsToEncounter<=0)
							{  
								if (movingLeft)
								{
									playerX+=moveSpeed;
									playerFrame = 8;
									movingLeft = false; 
								}
								if (movingRight)
								{
									playerX-=moveSpeed;
									playerFrame = 4;
									movingRight = false;
								}
								if (movingUp)
								{
									playerY+=moveSpeed;
									playerFrame = 0; 
									movingUp = false;
								}
								if (movingDown)
								{ 
									playerY-=moveSpeed;
									playerFrame = 12;
									movingDown = false;
								}
								subPhase = 12; 
							}
						}
							
					}
					
					break; 
				// Travel list, or the message prompt when verified is true, reached from map 1's
				// code-3 box through subPhase 14. Fire on the list loads the chosen map with spawn
				// 1; softRight leaves through subPhase 3.
				case 2: 
					if (!verified)
					{	
						if (GameState.fire)
						{
							// mapSel to map: 0→2, 1→6, 2→10, 3→24, 4→12, 5→16, 6→18, in the order
							// of areaNames.
							switch (mapSel)
							{
							case 0:
								mapId = 2;
								break;
							case 1:
								mapId = 6;
								break; 
							case 2:
								mapId = 10;
								break; 
							case 3: 
								mapId = 24;
								break; 
							case 4:
								mapId = 12;
								break;
							case 5:
								mapId = 16;
								break; 
							case 6:
								mapId = 18;
								break;
							default:
								break;
							} 
							spawnId = 1;
							state = 1;
							GameState.fire = false;
						} 

						if (GameState.up)
						{
							mapSel--;
							if (mapSel<0)
							{
								mapSel = 6;
							}
							GameState.up = false;
						}
						if (GameState.down)
						{
							mapSel++;
							if (mapSel>6)
							{
								mapSel = 0;
							}
							GameState.down = false;
						}
					}else
					{
						if (GameState.fire)
						{
							subPhase = 13;
							GameState.fire = false;
						}
					}
					if (GameState.softRight)
					{
						subPhase = 3;
						GameState.softRight = false;
					}
					
					break;
				// Walks the player up 2 px per tick until playerY is 438, out of map 1's trigger
				// box (y 446 to 450), so closing the list does not reopen it; from 448 this takes
				// five steps.
				case 3:
					if (playerY>438)
					{
						playerY-=2;
					}else
					{
						subPhase = 1;
						playerFrame = 12;
					}
					break; 
				// Same paging as the intro dialog; when the block ends subPhase 6 runs its script
				// row.
				case 4:
					if (GameState.fire)
					{
						if (textMore)
						{
							textOffset = textNext;
							textMore = false;
						}else
						{
							textOffset = 0;
							textNext = 0;
							dialogLine++;
						}
						GameState.fire = false;
					}
					dialogShown = true;
					if (dialogLine>=dialogSpeech[dialogIndex].length)
					{
						dialogLine = 0;
						dialogShown = false;
						subPhase = 6;  
					}
					break;
				// Chooses the block for the NPC at hitIndex on map 1. The first NPC depends on
				// storyStep; at step 1 it takes 10 gold and gives block 3, or gives block 2 when
				// gold is below 10. NPCs 5 to 10 pick one of two blocks with randomInt(2).
				case 5:
					switch (hitIndex)	
					{
					case 0:
						if (storyStep==0)
						{
							dialogIndex = 0;
						}else if(storyStep==1)
						{
							if (BattleScreen.gold>=10)
							{
								dialogIndex = 3;
								BattleScreen.gold-=10;
							}else
							{
								dialogIndex = 2;
							}
						}
						if (storyStep==2)
						{
							dialogIndex = 4;
						}
						if (storyStep>2)
						{
							dialogIndex = 6;
						}
						break;
					case 1:
						dialogIndex = 9;
						break;
					case 2: 
						dialogIndex = 7;
						break;
					case 3:
						dialogIndex = 8;
						break; 
					case 4:
						dialogIndex = 10;
						break; 
					case 5:
						if (GraphicsUtil.randomInt(2)==0)
						{ 
							dialogIndex = 12;
						}else
						{
							dialogIndex = 11;
						}
						break; 
					case 6:
						if (GraphicsUtil.randomInt(2)==0)
						{
							dialogIndex =	16;
						}else
						{
							dialogIndex = 15;
						}
						break; 
					case 7:
						if (GraphicsUtil.randomInt(2)==0)
						{
							dialogIndex = 14;
						}else
						{
							dialogIndex = 13;
						}
						break;
					case 8:
						if (GraphicsUtil.randomInt(2)==0)
						{
							dialogIndex = 18;
						}else
						{
							dialogIndex = 17;
						}
						break; 
					case 9:
						if (GraphicsUtil.randomInt(2)==0)
						{
							dialogIndex = 20;
						}else
						{
							dialogIndex = 19;
						}
						break; 
					case 10:
						if (GraphicsUtil.randomInt(2)==0)
						{
							dialogIndex= 21;
						}else
						{
							dialogIndex = 22;
						}
						break;
					default:
						break;
					} 
					dialogLine = 0;
					movingDown = false;
					movingRight = false;
					movingUp = false;
					movingLeft = false;
					subPhase = 4;
					break; 
				case 6:	
					// Row type 0 is an event: dialogTexts[eventId] shows for 12 ticks, then the
					// event applies (1000 gold for 5 and 15, a new NPC row for 8, 9, 17 and 20)
					// and element 2 picks the follow-up: 1 sets storyStep from element 4 and
					// either walks on (element 3 = 0) or jumps to the step, block and facing of
					// elements 8, 6 and 7; 2 and 4 set storyStep and open block element 3, and 2
					// also drops the NPC frames.
					if (scriptData[dialogIndex][0]==0)
					{
						eventId = (byte)scriptData[dialogIndex][1];
						infoIndex = (byte)scriptData[dialogIndex][5]; 
						if (stateTicks<12)
						{
							stateTicks++;
						}else
						{
							stateTicks = 0;
							if (eventId==5||eventId ==15)
							{
								BattleScreen.gold+=1000; 
							}
							if (eventId==8)
							{
								npcSprite=4;
							}
							if (eventId==9)
							{
								npcSprite=3;
							}
							if (eventId==17)
							{
								npcSprite=10;
							}
							if (eventId==20)
							{
								npcSprite=13;
							}
							// Each test of element 2 reads scriptData[dialogIndex] afresh, so once
							// a branch has replaced dialogIndex the tests after it look at the new
							// row.
							if (scriptData[dialogIndex][2]==1)
							{
								if (scriptData[dialogIndex][3]==0)
								{
									storyStep = (byte)scriptData[dialogIndex][4];
									subPhase = 1;
								}
								if (scriptData[dialogIndex][3]==1)
								{
									playerFrame = (byte)scriptData[dialogIndex][7];
									storyStep = (byte)scriptData[dialogIndex][4];
									subPhase = (byte)scriptData[dialogIndex][8];
									dialogIndex = (byte)scriptData[dialogIndex][6];
								}
							} 
							if (scriptData[dialogIndex][2] == 2)
							{
								npcImages = null; 
								storyStep = (byte)scriptData[dialogIndex][4];
								dialogIndex = (byte)scriptData[dialogIndex][3];
								subPhase = 4;
							}  
							if (scriptData[dialogIndex][2] == 4)
							{
								storyStep = (byte)scriptData[dialogIndex][4];
								dialogIndex = (byte)scriptData[dialogIndex][3];
								subPhase = 4;
							}
						}
					}else
					{
						// Row type 1 sets storyStep from element 2; element 1 then picks walking
						// (0), the second figure's walk (2), walking with the block of element 3
						// ready for the next trigger (5), or the player walking off with that
						// block (6, subPhase 9).
						if (scriptData[dialogIndex][0]==1)
						{
							if (scriptData[dialogIndex][1]==0)
							{
								storyStep = (byte)scriptData[dialogIndex][2];
								subPhase = 1;
							}
							if (scriptData[dialogIndex][1]==2)
							{
								storyStep = (byte)scriptData[dialogIndex][2];
								subPhase = 7;
							}  
							if (scriptData[dialogIndex][1] == 5)
							{
								storyStep = (byte)scriptData[dialogIndex][2];
								dialogIndex = (byte)scriptData[dialogIndex][3];
								subPhase = 1;
							}
							if (scriptData[dialogIndex][1] == 6)
							{
								playerFrame = 12;
								storyStep = (byte)scriptData[dialogIndex][2];
								dialogIndex = (byte)scriptData[dialogIndex][3];
								subPhase = 9;
							}
						}
						else if (scriptData[dialogIndex][0] == 2)
						{
							if (scriptData[dialogIndex][1]==1)
							{
								spawnId = (byte)scriptData[dialogIndex][2];
								mapId	= (byte)scriptData[dialogIndex][3];
								state = 1;
							}
							
						}else if (scriptData[dialogIndex][0]==3)
						{ 
							GameState.forcedEncounter = true;
							encounterGroup = (byte)scriptData[dialogIndex][1];
							GameState.enemyCount = (byte)scriptData[dialogIndex][2];
							storyStep = (byte)scriptData[dialogIndex][3];
							dialogIndex = (byte)scriptData[dialogIndex][4];
							subPhase = 0;
							fadeIn = false;  
				
						} else if(scriptData[dialogIndex][0] == 5)
						{
							shopKind = (byte)scriptData[dialogIndex][1];
							tradeSub = 0;
							subPhase = 11;
						}else if (scriptData[dialogIndex][0] == 6)
						{
							subPhase = 1;
						}
						else if (scriptData[dialogIndex][0] == 7)
						{
							subPhase = 10;
						}
					}
					
					break; 
				// Second figure walks left 4 px per tick down to x 272, then block 5 opens with
				// the player facing right.
				case 7:
					if (markFrame >= 3)  
					{
						markFrame = 0;
					}else
					{
						markFrame++;
					}
					if (markX > 272)
					{
						markX-=4; 
					}else
					{
						markFrame = 0; 
						playerFrame = 4; 
						dialogIndex = 5;
						subPhase = 4;
					}
					break; 
				// Player walks down 8 px per tick until y 200, then the player frames are dropped
				// so the player vanishes and the dialog continues.
				case 8: 
					if (playerFrame>=15)
					{
						playerFrame = 12;
					}else
					{
						playerFrame++;
					}
					if (playerY<200)
					{
						playerY+=8;
					}else
					{
						// The next map load fetches them again from tick 44.
						playerImages = null;
						markFrame = 0;
						subPhase = 4;
					}
					break; 
				// Same exit at 12 px per tick, reached from script type 1 with action 6.
				case 9:  
					if (playerFrame>=15)
					{
						playerFrame = 12;
					}else
					{
						playerFrame++;
					}
					if (playerY<200)
					{
						playerY+=12;
					}else
					{
						playerImages = null; 
						subPhase = 4;
					} 
					break; 
				// Fades up to 160 and shows the closing text (state 7).
				case 10:
					GameState.fade+=20;
					if (GameState.fade>=160)
					{
						GameState.fade = 160; 
						state = 7;
					}
					break; 
				// Trade menu. The shop fields are cleared on every tick here so the shop always
				// opens at the top with quantity 1; buy and sell both open state 8 with tradeSub
				// telling which, leave returns to walking.
				case 11:
					itemSel = 0;
					subState = 0; 
					scrollPx = 0; 
					scrollTicks = 0;
					ownedIdx = -1;
					quantity = 1;
					unitPrice = 0;
					price = 0;
					ownedCount = 0;
					if (GameState.fire)
					{
						switch (tradeSub)
						{
						case 0: 
							state = 8;
							break; 
						case 1:
							state = 8;
							break;
						case 2:
							subPhase = 1;
							break; 		
						default:
							break;
						}
						GameState.fire = false; 
					}
					if (GameState.softRight)
					{
						subPhase = 1;
						GameState.softRight = false;
					}
					if (GameState.up)
					{
						tradeSub--;
						if (tradeSub < 0)
						{
							tradeSub = 2;
						}
						GameState.up = false;
					}
					if (GameState.down)
					{
						tradeSub++;
						if (tradeSub > 2)
						{
							tradeSub = 0;
						}
						GameState.down = false;
					}
					break;	
				// Six ticks of flicker, then the fade-out into the battle.
				case 12:
					blinkFlag = !blinkFlag;
					if (stateTicks <= 4)
					{
						stateTicks++;
					}else
					{
						stateTicks = 0;
						blinkFlag = false;
						subPhase = 0;
						fadeIn = false;
					}
					break;
				// Sends one message; success counts it (15), failure shows a notice (16).
				case 13:
					if (sendSms("10000000000000000", "DB"))
					{
						subPhase = 15;
					}else
					{
						subPhase = 16;
					}
					break;
				// Decides on entering map 1's code-3 box whether the prompt is needed: always
				// before the first unlock, once more at story step 13 after one unlock, never
				// after two.
				case 14:
					if (smsCounts[1] == 0)
					{
						verified = true;
					}else if (smsCounts[1] == 1)
					{
						if (storyStep == 13)
						{
							verified = true;
						}else
						{
							verified = false;
						}
					}else
					{
						verified = false;
					}
					sms = null;
					subPhase = 2;
					break;
				// Two successful sends make one unlock: after the first it returns to subPhase 13
				// to send again; the second raises smsCounts[1], clears verified, saves the
				// counters and walks the player out of the box.
				case 15:
					if (sms == null)
					{
						sms = new SaveStore();
					}
					smsCounts[0]++;
					if (smsCounts[0] >= 2)
					{
						smsCounts[1]++;
						smsCounts[0] = 0;
						verified = false;
						if (sms != null)
						{
							sms.saveFlags();
						}
						subPhase = 3;
						break;
					}
					if (sms != null)
					{
						sms.saveFlags();
					}
					subPhase = 13;
					break;
				// Failure notice, shown until stateTicks passes 8, then the player is walked out
				// of the box.
				case 16:
					if (stateTicks <= 8)
					{
						stateTicks++;
					}else
					{
						stateTicks = 0;
						sms = null;
						subPhase = 3;
					}
					break;
				default:
					break;
			}
			break; 
		// Walking flags are cleared so the player does not keep moving once the menu closes.
		case 5:
			movingDown = false;
			movingRight = false;
			movingUp = false;
			movingLeft = false;
			updateInfo();
			break;
		// When the battle reports finished, either the game ends (gameEnded) or the map track is
		// reloaded from lastTrack, a new step count is drawn and walking resumes through a
		// fade-in; until then battle.update() runs.
		case 6:
			if (battle != null)
			{
				if (battle.isFinished())
				{
					if (BattleScreen.gameEnded)
					{
						if (player.track != null)
						{
							player.setState(3);
						}
						aMIDlet.instance.setScreen((byte) 3);
						break;
					}
					if (player.track != null)
					{
						player.setState(3);
					}
					if (player.track == null)
					{
						player.load("" + lastTrack);
					}
					if (GameState.soundOn && player.track != null)
					{
						player.setState(0);
						player.setVolume(volume);
					}
					state = 4;
					stepsToEncounter = 20 + GraphicsUtil.randomInt(30);
					subPhase = 0;
					fadeIn = true;
					GameState.forcedEncounter = false;
					break;
				}
				battle.update();
			}
			break;
		// softLeft stops the music and hands control to screen 3.
		case 7:
			if (GameState.softLeft)
			{
				if (player.track != null)
				{
					player.setState(3);
				}
				aMIDlet.instance.setScreen((byte) 3);
				GameState.softLeft = false;
			}
			break;
		case 8:
			updateShop();
			break;
		case 9:
			updateSmsMenu();
			break;
		default:
			break;
		}
		// Soft-key flags never outlive a tick, even in states that do not read them.
		GameState.softLeft = false;
		GameState.softRight = false;
	}
	
	// billing stand-in: no operator bills here, so no message is paid; only a test sets paid
	static boolean paid = false;
	/**
	 * Callers treat true as a successful send and false as a failure; the result is whatever paid
	 * holds.
	 */
	public static boolean sendSms(String number, String content)
	{
		return paid;
	}

	/**
	 * Paints the current state from the fields update() set; its only writes are the paging fields
	 * through drawDialog() and the clip.
	 */
	public void drawFrame(Graphics g)
	{
		switch (state)
		{
		case 1:
			drawLoading(g);
			break;
		case 2:
			drawMapTitle(g);
			break;
		// Intro: the battle view replaces the map while fading is set; otherwise the map, first
		// figure, second figure and player are drawn in that order, then the overlay of the
		// current step.
		case 3:
			if (fading)
			{
				if (battle != null)
				{
					battle.paintIntro(g);
				}
			}else
			{
				drawMap(g, cameraX, cameraY);
				if (npcImages != null)
				{
					g.drawImage(npcImages[frameSeq[standFrame]], standX - cameraX, standY - cameraY, 0);
				}
				drawMark(g, cameraX, cameraY);
				drawPlayer(g, cameraX, cameraY);
			}
			switch (subPhase)
			{
			case 0:
				GraphicsUtil.drawLetterbox(g, GameState.fade);
				break;
			case 2:
				drawIndicator(g, cameraX, cameraY);
				break;
			case 4:
				drawDialog(g);
				break;
			case 13:
				g.setColor(0);
				g.fillRect(0, 0, GameState.width, GameState.height);
				break;
			default:
				break;
			} 
			break;
		// Map, houses, NPCs, the title panel and the player are drawn in that order, so the player
		// covers NPCs and houses.
		case 4:
			drawMap(g, cameraX, cameraY);
			if (houseImage != null)
			{
				for (int i = 0; i < decorLayouts[decorIndex].length / 2; i++)
				{
					g.drawImage(houseImage, decorLayouts[decorIndex][i << 1] - cameraX, decorLayouts[decorIndex][(i << 1) + 1] - cameraY, 0);
				}
			}
			if (npcImages != null)
			{
				for (int i = 0; i < npcLayouts[npcSprite].length / 3; i++)
				{
					g.drawImage(npcImages[npcLayouts[npcSprite][i * 3]], npcLayouts[npcSprite][i * 3 + 1] - cameraX, npcLayouts[npcSprite][i * 3 + 2] - cameraY, 0);
				}
			}
			GraphicsUtil.drawPanel(g, 3, 3, 90, 25);
			g.setColor(6039318);
			g.drawString(mapTitle, 48, 8, 17);
			drawPlayer(g, cameraX, cameraY);
			// Second figure shows at story step 2, on map 23, or at step 3 on map 2 (&& binds
			// before ||).
			if (storyStep == 2 || mapId == 23 || storyStep == 3 && mapId == 2)
			{
				drawMark(g, cameraX, cameraY);
			}
			switch (subPhase)
			{
			case 0:
				GraphicsUtil.drawLetterbox(g, GameState.fade);
				break;
			case 1:
				g.setColor(6039318);
				// Anchor 24 is TOP | RIGHT, so the coordinate text ends at the right edge.
				g.drawString(playerX + "/" + playerY, GameState.width, 0, 24);
				GraphicsUtil.drawOutlinedText(g, 15843176, "\u83dc\u5355", 4, 317, 36);
				GraphicsUtil.drawOutlinedText(g, 15843176, "\u79d8\u7c4d", 236, 317, 40);
				if (npcImages != null && moving)
				{
					drawIndicator(g, cameraX, cameraY);
				}
				break;
			// Prompt text depends on how many unlocks are done, smsCounts[1] 0 or 1.
			case 2:
				{
					String text = "";
					if (smsCounts[1] == 0)
					{
						text = "\u70b9\u51fb<\u786e\u5b9a>\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280,\u53ef\u4ee5\u901a\u8fc7\u6b63\u7248\u9a8c\u8bc1!\u6b63\u5f0f\u8e0f\u4e0a\u9999\u8273\u7206\u7b11\u7684\u6c5f\u6e56\u4e4b\u8def,\u4fe1\u606f\u8d391\u5143/\u6761(\u51712\u6761,\u5408\u8ba12\u5143),\u4e0d\u542b\u901a\u4fe1\u8d39.";
					}else if (smsCounts[1] == 1)
					{
						text = "\u70b9\u51fb<\u786e\u5b9a>\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280,\u53ef\u4ee5\u7ee7\u7eed\u8fdb\u884c\u6e38\u620f!\u8fd9\u662f\u6574\u4e2a\u6e38\u620f\u4e2d\u7684\u7b2c\u4e8c\u6b21,\u4e5f\u662f\u6700\u540e\u4e00\u6b21\u6b63\u7248\u9a8c\u8bc1,\u4fe1\u606f\u8d391\u5143/\u6761(\u51712\u6761,\u5408\u8ba12\u5143),\u4e0d\u542b\u901a\u4fe1\u8d39.";
					}
					if (verified)
					{
						GraphicsUtil.drawPanel(g, 33, 53, 175, 215);
						GraphicsUtil.drawOutlinedText(g, 15843176, "\u6b63\u7248\u9a8c\u8bc1", 120, 60, 17);
						g.setColor(6039318);
						GraphicsUtil.drawWrappedText(g, text, 40, 0, 170, 110, 95);
					}else
					{
						GraphicsUtil.drawPanel(g, 63, 113, 115, 180);
						g.setColor(6039318);
						for (int i = 0; i < areaNames.length; i++)
						{
							g.drawString(areaNames[i], 120, 120 + i * 25, 17);
						}
						GraphicsUtil.drawOutlinedText(g, 15843176, areaNames[mapSel], 120, 120 + mapSel * 25, 17);
					}
					GraphicsUtil.drawOutlinedText(g, 15843176, "\u786e\u5b9a", 4, 317, 36);
					GraphicsUtil.drawOutlinedText(g, 15843176, "\u8fd4\u56de", 236, 317, 40);
					break;
				}
			case 4:
				drawDialog(g);
				break;
			case 6:
				// Event banner shows while stateTicks is 2 to 11 of the 12-tick wait in subPhase
				// 6, and only for event rows (type 0).
				if (scriptData[dialogIndex][0] == 0 && stateTicks < 12 && stateTicks > 1)
				{
					GraphicsUtil.drawPanel(g, 43, 163, 155, 25);
					g.setColor(6039318);
					g.drawString(dialogTexts[eventId], 120, 166, 17);
				}
				break;
			case 10:
				GraphicsUtil.drawLetterbox(g, GameState.fade);
				break;
			case 11:
				{
					GraphicsUtil.drawPanel(g, 73, 163, 95, 80);
					String[] options = {"\u6211\u8981\u4e70", "\u6211\u8981\u5356", "\u79bb\u5f00"};
					g.setColor(6039318);
					for (int i = 0; i < options.length; i++)
					{
						g.drawString(options[i], 120, 170 + i * 25, 17);
					}
					GraphicsUtil.drawOutlinedText(g, 15843176, options[tradeSub], 120, 170 + tradeSub * 25, 17);
					break;
				}
			case 12:
				g.setColor(16777215);
				if (blinkFlag)
				{
					g.fillRect(0, 0, GameState.width, GameState.height);
				}
				break;
			case 16:
				GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
				g.setColor(6039318);
				g.drawString("\u53d1\u9001\u5931\u8d25", 120, 140, 17);
				break;
			default:
				break;
			}
			break; 
		case 5:
			drawInfo(g);
			break; 
		case 6:
			if (battle != null)
			{
				battle.paint(g);
			}
			break; 
		case 7:
			{
				g.setColor(0);
				g.fillRect(0, 0, GameState.width, GameState.height);
				g.setColor(6039318);
				GraphicsUtil.drawWrappedText(g,
						"\u611f\u8c22\u60a8\u5c06\u8fd9\u4e2a\u6e38\u620f\u6253\u7a7f\uff01\u8fd9\u4e2a\u6e38\u620f\u6709\u5f88\u591a\u4e0d\u8db3\uff0c\u4f46\u662f\u6211\u4eec\u4ecd\u7136\u5e0c\u671b\u60a8\u80fd\u559c\u6b22\u6211\u4eec\u7684\u4f5c\u54c1\uff0c\u5e0c\u671b\u5b83\u80fd\u7ed9\u60a8\u7684\u751f\u6d3b\u5e26\u6765\u4e00\u4e9b\u5feb\u4e50\uff01\u5982\u679c\u8fd9\u4e2a\u6e38\u620f\u6709\u4ec0\u4e48\u8ba9\u60a8\u4e0d\u723d\u7684\u5730\u65b9\uff0c\u6216\u8005\u6709\u4ec0\u4e48\u60a8\u5e0c\u671b\u6211\u4eec\u6539\u8fdb\u7684\u5730\u65b9\uff0c\u6b22\u8fce\u60a8\u53d1\u90ae\u4ef6\u7ed9\u6211\u4eec\uff0c\u6211\u4eec\u7684\u5ba2\u670d\u90ae\u7bb1\u662f\uff1asupport@mail.example\u3002",
						20, 0, 200, 320, 60);
				GraphicsUtil.drawOutlinedText(g, 15843176, "\u8fd4\u56de", 4, 317, 36);
				break;
			}
		// Shop view: header, list and footer; tradeSub 0 lists the shop's offer, 1 the player's
		// own items or bag, and subState adds the quantity box or a notice.
		case 8:
			GraphicsUtil.drawPanel(g, 3, 3, 234, 313);
			GraphicsUtil.drawPanel(g, 3, 3, 234, 25);
			GraphicsUtil.drawPanel(g, 3, 273, 234, 25);
			g.setColor(6039318);
			g.drawString("\u540d\u79f0", 30, 10, 17);
			g.drawString("\u4ef7\u683c", 204, 10, 17);
			if (tradeSub == 0)
			{
				if (shopKind == 0 || shopKind == 3)
				{
					g.setColor(6039318);
					for (int i = 0; i < shopLists[shopKind].length; i++)
					{
						g.drawString(itemNames[shopLists[shopKind][i]], 20, 40 + i * 25, 0);
						g.drawString(itemStats[shopLists[shopKind][i]][4] + "", 176, 40 + i * 25, 0);
					}
					if (itemStats[shopLists[shopKind][itemSel]][1] == 0)
					{
						g.drawString("\u751f\u547d+ " + itemStats[shopLists[shopKind][itemSel]][2], 120, 278, 17);
					}else if (itemStats[shopLists[shopKind][itemSel]][1] == 1)
					{
						g.drawString("\u6012\u6c14+ " + itemStats[shopLists[shopKind][itemSel]][2], 120, 278, 17);
					}else
					{
						g.drawString("\u5355\u4f53\u6062\u590d\u6b7b\u4ea1\u72b6\u6001", 120, 278, 17);
					}
					GraphicsUtil.drawOutlinedText(g, 15843176, itemNames[shopLists[shopKind][itemSel]], 20, 40 + itemSel * 25, 0);
					GraphicsUtil.drawOutlinedText(g, 15843176, itemStats[shopLists[shopKind][itemSel]][4] + "", 176, 40 + itemSel * 25, 0);
					switch (subState)
					{
					case 2:
						GraphicsUtil.drawPanel(g, 63, 83, 115, 130);
						g.setColor(6039318);
						g.drawString("\u6301\u6709: " + ownedCount, 120, 90, 17);
						g.drawString("\u4ef7\u683c: " + price, 120, 130, 17);
						g.drawString("\u8d2d\u4e70\u6570\u91cf: < " + quantity + " >", 120, 170, 17);
						break;
					case 4:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u8d2d\u4e70\u6210\u529f", 120, 140, 17);
						break;
					case 5:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u7269\u54c1\u6570\u91cf\u5df2\u6700\u5927", 120, 140, 17);
						break;
					case 6:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u91d1\u94b1\u4e0d\u591f", 120, 140, 17);
						break;
					default:
						break;
					}
				}
				if (shopKind == 1 || shopKind == 2)
				{
					g.setColor(6039318);
					// Equipment lists clip to y 31 to 261 and shift by scrollPx, so about nine
					// 25-px rows show at a time.
					g.setClip(0, 31, 240, 230);
					for (int i = 0; i < shopLists[shopKind].length; i++)
					{
						g.drawString(equipNames[shopLists[shopKind][i]], 20, 40 + i * 25 - scrollPx, 0);
						g.drawString(equipStats[shopLists[shopKind][i]][4] + "", 176, 40 + i * 25 - scrollPx, 0);
					}
					g.setClip(0, 0, GameState.width, GameState.height);
					if (shopKind == 1)
					{
						g.drawString("\u653b\u51fb +" + equipStats[shopLists[shopKind][itemSel]][3] + " \u8981\u6c42 " + equipStats[shopLists[shopKind][itemSel]][2] + "\u7ea7", 120, 278, 17);
					}
					if (shopKind == 2)
					{
						g.drawString("\u9632\u5fa1 +" + equipStats[shopLists[shopKind][itemSel]][3] + " \u8981\u6c42 " + equipStats[shopLists[shopKind][itemSel]][2] + "\u7ea7", 120, 278, 17);
					}
					GraphicsUtil.drawOutlinedText(g, 15843176, equipNames[shopLists[shopKind][itemSel]] + "", 20, 40 + itemSel * 25 - scrollPx, 0);
					GraphicsUtil.drawOutlinedText(g, 15843176, equipStats[shopLists[shopKind][itemSel]][4] + "", 176, 40 + itemSel * 25 - scrollPx, 0);
					switch (subState)
					{
					case 2:
						GraphicsUtil.drawPanel(g, 63, 83, 115, 130);
						g.setColor(6039318);
						g.drawString("\u6301\u6709: " + ownedCount, 120, 90, 17);
						g.drawString("\u4ef7\u683c: " + price, 120, 130, 17);
						g.drawString("\u8d2d\u4e70\u6570\u91cf: < " + quantity + " >", 120, 170, 17);
						break;
					case 4:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u8d2d\u4e70\u6210\u529f", 120, 140, 17);
						break;
					case 5:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u88c5\u5907\u6570\u91cf\u5df2\u6700\u5927", 120, 140, 17);
						break;
					case 6:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u91d1\u94b1\u4e0d\u591f", 120, 140, 17);
						break;
					case 7:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u53ea\u80fd\u643a\u5e268\u79cd\u88c5\u5907", 120, 140, 17);
						break;
					default:
						break;
					}
				}
			}
			// Selling lists what the player holds, not the shop's row.
			if (tradeSub == 1)
			{
				if (shopKind == 0 || shopKind == 3)
				{
					g.setColor(6039318);
					if (itemCount > 0)
					{
						for (int i = 0; i < itemCount; i++)
						{
							g.drawString(itemNames[itemIds[i]], 20, 40 + i * 25, 0);
							g.drawString(itemStats[itemIds[i]][4] + "", 176, 40 + i * 25, 0);
						}
						if (itemStats[itemIds[itemSel]][1] == 0)
						{
							g.drawString("\u751f\u547d+ " + itemStats[itemIds[itemSel]][2], 120, 278, 17);
						}else if (itemStats[itemIds[itemSel]][1] == 1)
						{
							g.drawString("\u6012\u6c14+ " + itemStats[itemIds[itemSel]][2], 120, 278, 17);
						}else
						{
							g.drawString("\u5355\u4f53\u6062\u590d\u6b7b\u4ea1\u72b6\u6001", 120, 278, 17);
						}
						GraphicsUtil.drawOutlinedText(g, 15843176, itemNames[itemIds[itemSel]], 20, 40 + itemSel * 25, 0);
						GraphicsUtil.drawOutlinedText(g, 15843176, itemStats[itemIds[itemSel]][4] + "", 176, 40 + itemSel * 25, 0);
						switch (subState)
						{
						case 2:
							GraphicsUtil.drawPanel(g, 63, 83, 115, 130);
							g.setColor(6039318);
							g.drawString("\u6301\u6709: " + ownedCount, 120, 90, 17);
							g.drawString("\u4ef7\u683c: " + price, 120, 130, 17);
							g.drawString("\u5356\u51fa\u6570\u91cf: < " + quantity + " >", 120, 170, 17);
							break;
						case 5:
							GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
							g.setColor(6039318);
							g.drawString("\u4ea4\u6613\u6210\u529f", 120, 140, 17);
							break;
						default:
							break;
						}
					}else
					{
						g.setColor(6039318);
						g.drawString("\u80cc\u5305\u5185\u65e0\u7269\u54c1", 120, 278, 17);
					}
				}
				if (shopKind == 1 || shopKind == 2)
				{
					g.setColor(6039318);
					if (bagSize > 0)
					{
						for (int i = 0; i < bagSize; i++)
						{
							g.drawString(equipNames[bagIds[i]], 20, 40 + i * 25, 0);
							g.drawString(equipStats[bagIds[i]][4] + "", 176, 40 + i * 25, 0);
						}
						if (equipStats[bagIds[itemSel]][0] == 0)
						{
							g.drawString("\u653b\u51fb+" + equipStats[bagIds[itemSel]][3] + " \u8981\u6c42 " + equipStats[bagIds[itemSel]][2] + "\u7ea7", 120, 278, 17);
						}else
						{
							g.drawString("\u9632\u5fa1+" + equipStats[bagIds[itemSel]][3] + " \u8981\u6c42 " + equipStats[bagIds[itemSel]][2] + "\u7ea7", 120, 278, 17);
						}
						GraphicsUtil.drawOutlinedText(g, 15843176, equipNames[bagIds[itemSel]], 20, 40 + itemSel * 25, 0);
						GraphicsUtil.drawOutlinedText(g, 15843176, equipStats[bagIds[itemSel]][4] + "", 176, 40 + itemSel * 25, 0);
						switch (subState)
						{
						case 2:
							GraphicsUtil.drawPanel(g, 63, 83, 115, 130);
							g.setColor(6039318);
							g.drawString("\u6301\u6709: " + ownedCount, 120, 90, 17);
							g.drawString("\u4ef7\u683c: " + price, 120, 130, 17);
							g.drawString("\u5356\u51fa\u6570\u91cf: < " + quantity + " >", 120, 170, 17);
							break;
						case 5:
							GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
							g.setColor(6039318);
							g.drawString("\u4ea4\u6613\u6210\u529f", 120, 140, 17);
							break;
						default:
							break;
						}
					}else
					{
						g.setColor(6039318);
						g.drawString("\u80cc\u5305\u5185\u65e0\u88c5\u5907", 120, 278, 17);
					}
				}
			}
			g.setColor(6039318);
			g.drawString("\u91d1: " + BattleScreen.gold, 120, 302, 17);
			GraphicsUtil.drawOutlinedText(g, 15843176, "\u786e\u5b9a", 4, 317, 36);
			GraphicsUtil.drawOutlinedText(g, 15843176, "\u8fd4\u56de", 236, 317, 40);
			break;
		// Message menu: four options, then a detail page, the double-price shop or a notice
		// depending on subState.
		case 9:
			{
				GraphicsUtil.drawPanel(g, 3, 3, 234, 313);
				GraphicsUtil.drawOutlinedText(g, 15843176, "\u77ed\u4fe1\u83dc\u5355", 120, 20, 17);
				String[] options = {"\u53cc\u500d\u7ecf\u9a8c", "\u53cc\u500d\u91d1\u94b1", "\u5151\u6362\u91d1\u94b1",
						"\u968f\u8eab\u5546\u5e97"};
				String[] descriptions = {"\u70b9\u51fb<\u786e\u5b9a>\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280\uff0c\u6bcf\u573a\u6218\u6597\u5373\u53ef\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u66f4\u53ef\u591a\u6b21\u8d2d\u4e70\uff0c\u7d2f\u8ba1\u8ba1\u7b97\uff01\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u51712\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
						"\u70b9\u51fb<\u786e\u5b9a>\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280\uff0c\u6bcf\u573a\u6218\u6597\u5373\u53ef\u83b7\u5f97\u53cc\u500d\u91d1\u94b1\uff0c\u66f4\u53ef\u591a\u6b21\u8d2d\u4e70\uff0c\u7d2f\u8ba1\u8ba1\u7b97\uff01\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u51712\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
						"\u70b9\u51fb<\u786e\u5b9a>\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280\uff0c\u5373\u53ef\u76f4\u63a5\u5f97\u523088888\u91d1\uff0c\u6f47\u6d12\u8d2d\u7269\u53bb\u4e5f\uff01\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u51712\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"};
				g.setColor(6039318);
				for (int i = 0; i < 4; i++)
				{
					g.drawString(options[i], 120, 100 + i * 30, 17);
				}
				GraphicsUtil.drawOutlinedText(g, 15843176, options[menuSel], 120, 100 + menuSel * 30, 17);
				switch (subState)
				{
				case 1:
					{
						GraphicsUtil.drawPanel(g, 33, 53, 175, 215);
						GraphicsUtil.drawOutlinedText(g, 15843176, options[0], 120, 60, 17);
						g.setColor(6039318);
						GraphicsUtil.drawWrappedText(g, descriptions[0], 40, 0, 170, 110, 95);
						break;
					}
				case 2:
					{
						GraphicsUtil.drawPanel(g, 33, 53, 175, 215);
						GraphicsUtil.drawOutlinedText(g, 15843176, options[1], 120, 60, 17);
						g.setColor(6039318);
						GraphicsUtil.drawWrappedText(g, descriptions[1], 40, 0, 170, 110, 95);
						break;
					}
				case 3:
					{
						GraphicsUtil.drawPanel(g, 33, 53, 175, 215);
						GraphicsUtil.drawOutlinedText(g, 15843176, options[2], 120, 60, 17);
						g.setColor(6039318);
						GraphicsUtil.drawWrappedText(g, descriptions[2], 40, 0, 170, 110, 95);
						break;
					}
				case 4:
					GraphicsUtil.drawPanel(g, 3, 3, 234, 313);
					GraphicsUtil.drawPanel(g, 3, 3, 234, 25);
					GraphicsUtil.drawPanel(g, 3, 273, 234, 25);
					g.setColor(6039318);
					g.drawString("\u540d\u79f0", 30, 10, 17);
					g.drawString("\u4ef7\u683c", 204, 10, 17);
					g.drawString("\u91d1: " + BattleScreen.gold, 120, 302, 17);
					// Lists all eight items at double price (itemStats[i][4] << 1), matching what
					// shopSub 1 charges.
					for (int i = 0; i < 8; i++)
					{
						g.drawString(itemNames[i], 20, 40 + i * 25, 0);
						g.drawString((itemStats[i][4] << 1) + "", 176, 40 + i * 25, 0);
					}
					if (itemStats[itemSel][1] == 0)
					{
						g.drawString("\u751f\u547d+ " + itemStats[itemSel][2], 120, 278, 17);
					}else if (itemStats[itemSel][1] == 1)
					{
						g.drawString("\u6012\u6c14+ " + itemStats[itemSel][2], 120, 278, 17);
					}else
					{
						g.drawString("\u5355\u4f53\u6062\u590d\u6b7b\u4ea1\u72b6\u6001", 120, 278, 17);
					}
					GraphicsUtil.drawOutlinedText(g, 15843176, itemNames[itemSel], 20, 40 + itemSel * 25, 0);
					GraphicsUtil.drawOutlinedText(g, 15843176, (itemStats[itemSel][4] << 1) + "", 176, 40 + itemSel * 25, 0);
					switch (shopSub)
					{
					case 2:
						GraphicsUtil.drawPanel(g, 63, 83, 115, 130);
						g.setColor(6039318);
						g.drawString("\u6301\u6709: " + ownedCount, 120, 90, 17);
						g.drawString("\u4ef7\u683c: " + price, 120, 130, 17);
						g.drawString("\u8d2d\u4e70\u6570\u91cf: < " + quantity + " >", 120, 170, 17);
						break;
					case 4:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u8d2d\u4e70\u6210\u529f", 120, 140, 17);
						break;
					case 5:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u7269\u54c1\u6570\u91cf\u5df2\u6700\u5927", 120, 140, 17);
						break;
					case 6:
						GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
						g.setColor(6039318);
						g.drawString("\u91d1\u94b1\u4e0d\u591f", 120, 140, 17);
						break;
					default:
						break;
					}
					break;
				case 6:
					GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
					g.setColor(6039318);
					g.drawString("\u53d1\u9001\u5931\u8d25", 120, 140, 17);
					break;
				case 8:
					GraphicsUtil.drawPanel(g, 63, 133, 115, 30);
					g.setColor(6039318);
					g.drawString("\u53d1\u9001\u6210\u529f", 120, 140, 17);
					break;
				default:
					break;
				}
				GraphicsUtil.drawOutlinedText(g, 15843176, "\u786e\u5b9a", 4, 317, 36);
				GraphicsUtil.drawOutlinedText(g, 15843176, "\u8fd4\u56de", 236, 317, 40);
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Called when softRight opens the message menu from walking, so it always starts on the first
	 * option with no purchase pending.
	 */
	private void resetSmsMenu()
	{
		subState = 0;
		menuSel = 0;
		itemSel = 0;
		shopSub = 0;
		ownedIdx = -1;
		price = 0;
		unitPrice = 0;
		quantity = 1;
	}

	/**
	 * Message menu steps: 0 list, 1 to 3 option pages, 4 the double-price shop with its own step
	 * field shopSub, 5 send, 6 failure notice, 7 count sends, 8 success notice. All input flags
	 * are cleared at the end of each tick.
	 */
	private void updateSmsMenu()
	{
		movingDown = false;
		movingRight = false;
		movingUp = false;
		movingLeft = false;
		switch (subState)
		{
		case 0:
			if (GameState.softRight)
			{
				state = 4;
				subPhase = 1;
				GameState.softRight = false;
			}
			if (GameState.up)
			{
				menuSel--;
				if (menuSel < 0)
				{
					menuSel = 3;
				}
				GameState.up = false;
			}
			if (GameState.down)
			{
				menuSel++;
				if (menuSel > 3)
				{
					menuSel = 0;
				}
				GameState.down = false;
			}
			if (GameState.fire)
			{
				switch (menuSel)
				{
				case 0:
					subState = 1;
					break;
				case 1:
					subState = 2;
					break;
				case 2:
					subState = 3;
					break;
				case 3:
					subState = 4;
					break;
				default:
					break;
				}
				GameState.fire = false;
			}
			break;
		// Fire on an option page sends the first message.
		case 1:
		case 2:
		case 3:
			if (GameState.fire)
			{
				subState = 5;
				GameState.fire = false;
			}
			if (GameState.softRight)
			{
				subState = 0;
				GameState.softRight = false;
			}
			break;
		case 4:
			switch (shopSub)
			{
			case 0:
				ownedCount = 0;
				quantity = 1;
				ownedIdx = -1;
				if (GameState.up)
				{
					itemSel--;
					if (itemSel < 0)
					{
						itemSel = 7;
					}
					GameState.up = false;
				}
				if (GameState.down)
				{
					itemSel++;
					if (itemSel > 7)
					{
						itemSel = 0;
					}
					GameState.down = false;
				}
				if (GameState.softRight)
				{
					subState = 0;
					GameState.softRight = false;
				}
				if (GameState.fire)
				{
					shopSub = 1;
					GameState.fire = false;
				}
				break;
			// Looks up whether the item id, equal to itemSel here, already has a slot, and prices
			// it at double the list price; with 99 held the maximum notice shows instead.
			case 1:
				for (int i = 0; i < itemCount; i++)
				{
					if (itemSel == itemIds[i])
					{
						ownedIdx = i;
					}
				}
				if (ownedIdx != -1)
				{
					ownedCount = itemCounts[ownedIdx];
				}else
				{
					ownedCount = 0;
				}
				quantity = 1;
				unitPrice = itemStats[itemSel][4] << 1;
				price = unitPrice;
				if (ownedCount == 99)
				{
					shopSub = 5;
					break;
				}
				shopSub = 2;
				break;
			case 2:
				if (GameState.softRight)
				{
					shopSub = 0;
					GameState.softRight = false;
				}
				if (GameState.left)
				{
					quantity--;
					if (quantity < 1)
					{
						quantity = 1;
					}
					GameState.left = false;
				}
				// quantity stops at 99 - ownedCount; with 95 held it cannot pass 4.
				if (GameState.right)
				{
					quantity++;
					if (quantity >= 99 - ownedCount)
					{
						quantity = (byte) (99 - ownedCount);
					}
					GameState.right = false;
				}
				if (GameState.fire)
				{
					shopSub = 3;
					GameState.fire = false;
				}
				price = unitPrice * quantity;
				break;
			// Gold is checked first; then the purchase stacks onto the existing slot, or takes a
			// new slot while fewer than 8 are used.
			case 3:
				if (BattleScreen.gold < price)
				{
					shopSub = 6;
					break;
				}
				if (ownedIdx != -1)
				{
					BattleScreen.gold -= price;
					itemCounts[ownedIdx] = (byte) (ownedCount + quantity);
					shopSub = 4;
					break;
				}
				if (itemCount < 8)
				{
					itemCount++;
					itemIds[itemCount - 1] = itemSel;
					itemCounts[itemCount - 1] = (byte) (ownedCount + quantity);
					BattleScreen.gold -= price;
					shopSub = 4;
				}
				break;
			// Notices stay until stateTicks passes 8, then the list returns.
			case 4:
			case 5:
			case 6:
				if (stateTicks <= 8)
				{
					stateTicks++;
					break;
				}
				stateTicks = 0;
				shopSub = 0;
				break;
			default:
				break;
			}
			break;
		// Each successful send bumps the pending counter of the chosen option.
		case 5:
			if (sendSms("10000000000000000", "DB"))
			{
				if (menuSel == 0)
				{
					smsCounts[2]++;
				}
				if (menuSel == 1)
				{
					smsCounts[4]++;
				}
				if (menuSel == 2)
				{
					smsCounts[6]++;
				}
				subState = 7;
				break;
			}
			subState = 6;
			break;
		case 6:
			if (stateTicks <= 8)
			{
				stateTicks++;
				break;
			}
			stateTicks = 0;
			subState = 0;
			break;
		// Every two sends for the same option complete one purchase: the pending counter is reset,
		// the completed counter raised and the success notice shown; after the first send it goes
		// back to subState 5 for the second. The counters are saved either way.
		case 7:
			if (sms == null)
			{
				sms = new SaveStore();
			}
			if (menuSel == 0)
			{
				if (smsCounts[2] >= 2)
				{
					smsCounts[3]++;
					smsCounts[2] = 0;
					subState = 8;
				}else
				{
					subState = 5;
				}
			}
			if (menuSel == 1)
			{
				if (smsCounts[4] >= 2)
				{
					smsCounts[5]++;
					smsCounts[4] = 0;
					subState = 8;
				}else
				{
					subState = 5;
				}
			}
			if (menuSel == 2)
			{
				if (smsCounts[6] >= 2)
				{
					smsCounts[7]++;
					smsCounts[6] = 0;
					subState = 8;
				}else
				{
					subState = 5;
				}
			}
			if (sms != null)
			{
				sms.saveFlags();
			}
			break;
		// After the notice, option 2 adds 88888 times the completed count in smsCounts[7], so a
		// second exchange adds 177776; gold is then capped at 999999.
		case 8:
			if (stateTicks <= 8)
			{
				stateTicks++;
				break;
			}
			if (menuSel == 2)
			{
				BattleScreen.gold += smsCounts[7] * 88888;
			}
			if (BattleScreen.gold >= 1000000)
			{
				BattleScreen.gold = 999999;
			}
			stateTicks = 0;
			subState = 0;
			break;
		default:
			break;
		}
		GameState.fire = false;
		GameState.down = false;
		GameState.up = false;
		GameState.left = false;
		GameState.right = false;
		GameState.softRight = false;
	}

	/**
	 * Shop (state 8) by tradeSub and shopKind. Buying runs subState 0 list, 1 lookup, 2 quantity,
	 * 3 pay, 4 to 7 notices; selling runs 0 list, 1 lookup, 2 quantity, 3 pay out, 5 notice and 4
	 * to remove an emptied slot. All input flags are cleared at the end.
	 */
	private void updateShop()
	{
		if (tradeSub == 0)
		{
			if (shopKind == 0 || shopKind == 3)
			{
				switch (subState)
				{
				case 0:
					ownedCount = 0;
					quantity = 1;
					ownedIdx = -1;
					if (GameState.fire)
					{
						subState = 1;
						GameState.fire = false;
					}
					if (GameState.down)
					{
						itemSel++;
						// Cursor wraps from the last entry to the first and back.
						if (itemSel > shopLists[shopKind].length - 1)
						{
							itemSel = 0;
						}
						GameState.down = false;
					}
					if (GameState.up)
					{
						itemSel--;
						if (itemSel < 0)
						{
							itemSel = (byte) (shopLists[shopKind].length - 1);
						}
						GameState.up = false;
					}
					if (GameState.softRight)
					{
						state = 4;
						subPhase = 1;
						GameState.softRight = false;
					}
					break;
				// Finds the slot already holding the chosen id so a purchase stacks onto it; the
				// list price is charged in full.
				case 1:
					for (int i = 0; i < itemCount; i++)
					{
						if (shopLists[shopKind][itemSel] == itemIds[i])
						{
							ownedIdx = i;
						}
					}
					if (ownedIdx != -1)
					{
						ownedCount = itemCounts[ownedIdx];
					}else
					{
						ownedCount = 0;
					}
					quantity = 1;
					unitPrice = itemStats[shopLists[shopKind][itemSel]][4];
					price = unitPrice;
					if (ownedCount == 99)
					{
						subState = 5;
						break;
					}
					subState = 2;
					break;
				case 2:
					if (GameState.softRight)
					{
						subState = 0;
						GameState.softRight = false;
					}
					if (GameState.left)
					{
						quantity--;
						if (quantity < 1)
						{
							quantity = 1;
						}
						GameState.left = false;
					}
					if (GameState.right)
					{
						quantity++;
						if (quantity >= 99 - ownedCount)
						{
							quantity = (byte) (99 - ownedCount);
						}
						GameState.right = false;
					}
					if (GameState.fire)
					{
						subState = 3;
						GameState.fire = false;
					}
					price = unitPrice * quantity;
					break;
				// Gold is checked before anything changes; with all 8 slots used and no matching
				// slot nothing is bought.
				case 3:
					if (BattleScreen.gold < price)
					{
						subState = 6;
						break;
					}
					if (ownedIdx != -1)
					{
						BattleScreen.gold -= price;
						itemCounts[ownedIdx] = (byte) (ownedCount + quantity);
						subState = 4;
						break;
					}
					if (itemCount < 8)
					{
						itemCount++;
						itemIds[itemCount - 1] = shopLists[shopKind][itemSel];
						itemCounts[itemCount - 1] = (byte) (ownedCount + quantity);
						BattleScreen.gold -= price;
						subState = 4;
					}
					break;
				case 4:
				case 5:
				case 6:
					if (stateTicks <= 8)
					{
						stateTicks++;
						break;
					}
					stateTicks = 0;
					subState = 0;
					break;
				default:
					break;
				}
			}
			if (shopKind == 1 || shopKind == 2)
			{
				switch (subState)
				{
				case 0:
					ownedCount = 0;
					quantity = 1;
					ownedIdx = -1;
					if (GameState.softRight)
					{
						state = 4;
						subPhase = 1;
						GameState.softRight = false;
					}
					if (GameState.fire)
					{
						subState = 1;
						GameState.fire = false;
					}
					// scrollTicks is the cursor's row in the view; moving below row 8 scrolls one
					// row. Wrapping to the first entry resets the scroll, and wrapping to the last
					// sets scrollPx to 150 = (15 − 9) × 25, so row 14 is drawn at 40 + 350 − 150 =
					// 240, inside the clip.
					if (GameState.down)
					{
						itemSel++;
						scrollTicks++;
						if (itemSel > shopLists[shopKind].length - 1)
						{
							scrollTicks = 0;
							itemSel = 0;
							scrollPx = 0;
						}
						if (scrollTicks > 8)
						{
							scrollPx += 25;
							scrollTicks = 8;
						}
						GameState.down = false;
					}
					if (GameState.up)
					{
						itemSel--;
						scrollTicks--;
						if (itemSel < 0)
						{
							scrollTicks = 8;
							itemSel = (byte) (shopLists[shopKind].length - 1);
							scrollPx = 150;
						}
						if (scrollTicks < 0 && scrollPx != 0)
						{
							scrollPx -= 25;
							scrollTicks = 0;
						}
						GameState.up = false;
					}
					break;
				// Same lookup for equipment, in bagIds and bagCounts.
				case 1:
					for (int i = 0; i < bagSize; i++)
					{
						if (shopLists[shopKind][itemSel] == bagIds[i])
						{
							ownedIdx = i;
						}
					}
					if (ownedIdx != -1)
					{
						ownedCount = bagCounts[ownedIdx];
					}else
					{
						ownedCount = 0;
					}
					quantity = 1;
					unitPrice = equipStats[shopLists[shopKind][itemSel]][4];
					price = unitPrice;
					if (ownedCount == 99)
					{
						subState = 5;
						break;
					}
					subState = 2;
					break;
				case 2:
					if (GameState.softRight)
					{
						subState = 0;
						GameState.softRight = false;
					}
					if (GameState.left)
					{
						quantity--;
						if (quantity < 1)
						{
							quantity = 1;
						}
						GameState.left = false;
					}
					if (GameState.right)
					{
						quantity++;
						if (quantity >= 99 - ownedCount)
						{
							quantity = (byte) (99 - ownedCount);
						}
						GameState.right = false;
					}
					if (GameState.fire)
					{
						subState = 3;
						GameState.fire = false;
					}
					price = unitPrice * quantity;
					break;
				case 3:
					if (BattleScreen.gold < price)
					{
						subState = 6;
						break;
					}
					if (ownedIdx != -1)
					{
						BattleScreen.gold -= price;
						bagCounts[ownedIdx] = (byte) (ownedCount + quantity);
						subState = 4;
						break;
					}
					// Equipment stacks up to 99 per slot and at most 8 different ids fit; a ninth
					// id shows notice 7.
					if (bagSize < 8)
					{
						bagSize++;
						bagIds[bagSize - 1] = shopLists[shopKind][itemSel];
						bagCounts[bagSize - 1] = (byte) (ownedCount + quantity);
						BattleScreen.gold -= price;
						subState = 4;
						break;
					}
					subState = 7;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					if (stateTicks <= 8)
					{
						stateTicks++;
						break;
					}
					stateTicks = 0;
					subState = 0;
					break;
				default:
					break;
				}
			}
		}
		if (tradeSub == 1)
		{
			if (shopKind == 0 || shopKind == 3)
			{
				if (itemCount > 0)
				{
					switch (subState)
					{
					case 0:
						ownedCount = 0;
						quantity = 1;
						if (GameState.fire)
						{
							subState = 1;
							GameState.fire = false;
						}
						if (GameState.down)
						{
							itemSel++;
							if (itemSel > itemCount - 1)
							{
								itemSel = (byte) (itemCount - 1);
							}
							GameState.down = false;
						}
						if (GameState.up)
						{
							itemSel--;
							if (itemSel < 0)
							{
								itemSel = 0;
							}
							GameState.up = false;
						}
						if (GameState.softRight)
						{
							state = 4;
							subPhase = 1;
							GameState.softRight = false;
						}
						break;
					// Selling pays a quarter of the list price (>> 2): an item listed at 240 sells
					// for 60 each.
					case 1:
						ownedCount = itemCounts[itemSel];
						quantity = 1;
						unitPrice = itemStats[itemIds[itemSel]][4] >> 2;
						price = unitPrice;
						subState = 2;
						break;
					case 2:
						if (GameState.softRight)
						{
							subState = 0;
							GameState.softRight = false;
						}
						if (GameState.left)
						{
							quantity--;
							if (quantity < 1)
							{
								quantity = 1;
							}
							GameState.left = false;
						}
						if (GameState.right)
						{
							quantity++;
							// Cannot sell more than is held.
							if (quantity > ownedCount)
							{
								quantity = ownedCount;
							}
							GameState.right = false;
						}
						if (GameState.fire)
						{
							subState = 3;
							GameState.fire = false;
						}
						price = unitPrice * quantity;
						break;
					case 3:
						// Gold is capped at 999999.
						BattleScreen.gold += price;
						if (BattleScreen.gold >= 1000000)
						{
							BattleScreen.gold = 999999;
						}
						ownedCount -= quantity;
						itemCounts[itemSel] = ownedCount;
						subState = 5;
						break;
					// Since from equals i, every slot with count 0 is swapped one place forward,
					// and as i moves on it meets the same zero again, carrying it to the last used
					// slot. With counts {3,0,5,2}: {3,5,0,2}, then {3,5,2,0}, then itemCount drops
					// to 3.
					case 4:
						// move the emptied slot towards the end of the bag
						for (int i = 0; i < itemCount; i++)
						{
							if (itemCounts[i] == 0)
							{
								int from = i;
								int to = from + 1;
								if (to >= itemCount - 1)
								{
									to = itemCount - 1;
								}
								if (itemCounts[from] <= itemCounts[i])
								{
									byte count = itemCounts[from];
									itemCounts[from] = itemCounts[to];
									itemCounts[to] = count;
									byte id = itemIds[from];
									itemIds[from] = itemIds[to];
									itemIds[to] = id;
								}
							}
						}
						itemCount--;
						itemSel = (byte) (itemCount - 1);
						if (itemSel < 0)
						{
							itemSel = 0;
						}
						subState = 0;
						break;
					// After the notice an emptied slot is removed (subState 4); otherwise the list
					// returns.
					case 5:
						if (stateTicks <= 8)
						{
							stateTicks++;
							break;
						}
						stateTicks = 0;
						if (ownedCount == 0)
						{
							subState = 4;
							break;
						}
						subState = 0;
						break;
					default:
						break;
					}
				}else if (GameState.softRight)
				{
					state = 4;
					subPhase = 1;
					GameState.softRight = false;
				}
			}
			if (shopKind == 1 || shopKind == 2)
			{
				if (bagSize > 0)
				{
					switch (subState)
					{
					case 0:
						ownedCount = 0;
						quantity = 1;
						if (GameState.fire)
						{
							subState = 1;
							GameState.fire = false;
						}
						if (GameState.down)
						{
							itemSel++;
							if (itemSel > bagSize - 1)
							{
								itemSel = (byte) (bagSize - 1);
							}
							GameState.down = false;
						}
						if (GameState.up)
						{
							itemSel--;
							if (itemSel < 0)
							{
								itemSel = 0;
							}
							GameState.up = false;
						}
						if (GameState.softRight)
						{
							state = 4;
							subPhase = 1;
							GameState.softRight = false;
						}
						break;
					case 1:
						ownedCount = bagCounts[itemSel];
						quantity = 1;
						// Equipment also sells for a quarter: 5000 gives 1250.
						unitPrice = equipStats[bagIds[itemSel]][4] >> 2;
						price = unitPrice;
						subState = 2;
						break;
					case 2:
						if (GameState.softRight)
						{
							subState = 0;
							GameState.softRight = false;
						}
						if (GameState.left)
						{
							quantity--;
							if (quantity < 1)
							{
								quantity = 1;
							}
							GameState.left = false;
						}
						if (GameState.right)
						{
							quantity++;
							if (quantity > ownedCount)
							{
								quantity = ownedCount;
							}
							GameState.right = false;
						}
						if (GameState.fire)
						{
							subState = 3;
							GameState.fire = false;
						}
						price = unitPrice * quantity;
						break;
					case 3:
						BattleScreen.gold += price;
						if (BattleScreen.gold >= 1000000)
						{
							BattleScreen.gold = 999999;
						}
						ownedCount -= quantity;
						bagCounts[itemSel] = ownedCount;
						subState = 5;
						break;
					case 4:
						// move the emptied slot towards the end of the bag
						for (int i = 0; i < bagSize; i++)
						{
							if (bagCounts[i] == 0)
							{
								int from = i;
								int to = from + 1;
								if (to >= bagSize - 1)
								{
									to = bagSize - 1;
								}
								if (bagCounts[from] <= bagCounts[i])
								{
									byte count = bagCounts[from];
									bagCounts[from] = bagCounts[to];
									bagCounts[to] = count;
									byte id = bagIds[from];
									bagIds[from] = bagIds[to];
									bagIds[to] = id;
								}
							}
						}
						bagSize--;
						itemSel = (byte) (bagSize - 1);
						if (itemSel < 0)
						{
							itemSel = 0;
						}
						subState = 0;
						break;
					case 5:
						if (stateTicks <= 8)
						{
							stateTicks++;
							break;
						}
						stateTicks = 0;
						if (ownedCount == 0)
						{
							subState = 4;
							break;
						}
						subState = 0;
						break;
					default:
						break;
					}
				}else if (GameState.softRight)
				{
					state = 4;
					subPhase = 1;
					GameState.softRight = false;
				}
			}
		}
		GameState.fire = false;
		GameState.down = false;
		GameState.up = false;
		GameState.left = false;
		GameState.right = false;
		GameState.softRight = false;
	}

	/**
	 * Key mapping for the shop and the message menu: directions and softRight become GameState
	 * flags, and key code -6 counts as fire here.
	 */
	private void handleMenuKey(int key)
	{
		switch (key)
		{
		case -7:
			GameState.softRight = true;
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			GameState.fire = true;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			GameState.right = true;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			GameState.left = true;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			GameState.down = true;
			break;
		case -1:
		case Canvas.KEY_NUM2:
			GameState.up = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Called when softLeft opens the menu from walking; returns to the first tab with every step
	 * cleared.
	 */
	private void resetInfoMenu()
	{
		itemSub = 0;
		partySel = 0;
		menuTab = 0;
		infoSub = 0;
		saveSub = 0;
		sysSel = 0;
	}

	/**
	 * Tab bar first, then the content of menuTab, then the two soft-key labels.
	 */
	private void drawInfo(Graphics g)
	{
		GraphicsUtil.drawPanel(g, 3, 3, 234, 313);
		GraphicsUtil.drawPanel(g, 12, 8, 216, 20);
		for (int i = 0; i < menuLabels[0].length; i++)
		{
			g.setColor(6039318);
			g.drawString(menuLabels[0][i], 16 + i * 44, 10, 0);
		}
		GraphicsUtil.drawOutlinedText(g, 15843176, menuLabels[0][menuTab], 16 + menuTab * 44, 10, 0);
		switch (menuTab)
		{
		case 0:
			switch (infoSub)
			{
			case 0:
				GraphicsUtil.drawPanel(g, 12, 280, 216, 16);
				// One 80-px panel per party member; GameState.playerCount decides how many.
				// partyStats[0] is shown by the first status row, [1]/[2] and [5]/[6] as
				// current/max pairs, [11]/[12] as exp.
				for (int i = 0; i < GameState.playerCount; i++)
				{
					GraphicsUtil.drawPanel(g, 12, 40 + i * 80, 216, 70);
					g.setColor(6039318);
					g.drawString(BattleScreen.partyNames[i], 20, 45 + i * 80, 0);
					for (int row = 0; row < menuLabels[3].length; row++)
					{
						g.drawString(menuLabels[3][row], 90, 45 + row * 20 + i * 80, 0);
					}
					g.drawString("" + BattleScreen.partyStats[i][0], 170, 45 + i * 80, 17);
					g.drawString(BattleScreen.partyStats[i][1] + " / " + BattleScreen.partyStats[i][2], 170, 65 + i * 80, 17);
					g.drawString(BattleScreen.partyStats[i][5] + " / " + BattleScreen.partyStats[i][6], 170, 85 + i * 80, 17);
				}
				g.drawString("exp: " + BattleScreen.partyStats[partySel][11] + " / " + BattleScreen.partyStats[partySel][12], 120, 282, 17);
				g.drawString("\u91d1: " + BattleScreen.gold, 120, 302, 17);
				g.setColor(65280);
				g.drawRect(9, 37 + partySel * 80, 221, 75);
				break;
			case 1:
				GraphicsUtil.drawPanel(g, 12, 40, 216, 70);
				g.setColor(6039318);
				for (int i = 0; i < menuLabels[3].length; i++)
				{
					g.drawString(menuLabels[3][i], 90, 45 + i * 20, 0);
				}
				for (int i = 0; i < menuLabels[4].length; i++)
				{
					g.drawString(menuLabels[4][i], 20, 130 + i * 25, 0);
				}
				g.drawString(BattleScreen.partyNames[partySel], 20, 45, 0);
				g.drawString("" + BattleScreen.partyStats[partySel][7], 160, 130, 17);
				g.drawString("" + BattleScreen.partyStats[partySel][8], 160, 155, 17);
				g.drawString(" + " + BattleScreen.partyStats[partySel][9], 200, 130, 17);
				g.drawString(" + " + BattleScreen.partyStats[partySel][10], 200, 155, 17);
				g.drawString("" + BattleScreen.partyStats[partySel][0], 170, 45, 17);
				g.drawString(BattleScreen.partyStats[partySel][1] + " / " + BattleScreen.partyStats[partySel][2], 170, 65, 17);
				g.drawString(BattleScreen.partyStats[partySel][5] + " / " + BattleScreen.partyStats[partySel][6], 170, 85, 17);
				break;
			default:
				break;
			}
			break;
		case 1:
			GraphicsUtil.drawPanel(g, 23, 43, 195, 200);
			GraphicsUtil.drawPanel(g, 23, 253, 195, 40);
			// Slots with count 0 are skipped while drawing, the case between using up an item and
			// its slot being removed.
			if (itemCount > 0)
			{
				g.setColor(6039318);
				for (int i = 0; i < itemCount; i++)
				{
					if (itemCounts[i] > 0)
					{
						g.drawString(itemNames[itemIds[i]], 30, 50 + i * 25, 0);
						g.drawString(itemCounts[i] + "", 196, 50 + i * 25, 0);
					}
				}
				if (itemCounts[itemCursor] > 0)
				{
					if (itemStats[itemIds[itemCursor]][1] == 0)
					{
						g.drawString("\u751f\u547d+ " + itemStats[itemIds[itemCursor]][2], 120, 264, 17);
					}else if (itemStats[itemIds[itemCursor]][1] == 1)
					{
						g.drawString("\u6012\u6c14+ " + itemStats[itemIds[itemCursor]][2], 120, 264, 17);
					}else
					{
						g.drawString("\u5355\u4f53\u6062\u590d\u6b7b\u4ea1\u72b6\u6001", 120, 264, 17);
					}
					GraphicsUtil.drawOutlinedText(g, 15843176, itemNames[itemIds[itemCursor]], 30, 50 + itemCursor * 25, 0);
					GraphicsUtil.drawOutlinedText(g, 15843176, itemCounts[itemCursor] + "", 196, 50 + itemCursor * 25, 0);
				}
				switch (itemSub)
				{
				case 1:
					for (int i = 0; i < GameState.playerCount; i++)
					{
						GraphicsUtil.drawPanel(g, 43, 63 + i * 60, 155, 50);
						g.setColor(6039318);
						for (int row = 0; row < menuLabels[3].length; row++)
						{
							g.drawString(menuLabels[3][row], 108, 65 + row * 16 + i * 60, 17);
						}
						g.drawString(BattleScreen.partyNames[i], 66, 65 + i * 60, 17);
						g.drawString("" + BattleScreen.partyStats[i][0], 160, 65 + i * 60, 17);
						g.drawString(BattleScreen.partyStats[i][1] + " / " + BattleScreen.partyStats[i][2], 160, 81 + i * 60, 17);
						g.drawString(BattleScreen.partyStats[i][5] + " / " + BattleScreen.partyStats[i][6], 160, 97 + i * 60, 17);
					}
					g.setColor(65280);
					g.drawRect(40, 60 + partySel * 60, 160, 55);
					break;
				case 4:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u6211\u8fd8\u6ca1\u6b7b\u5462", 120, 110, 17);
					break;
				case 5:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u8bf7\u4f7f\u7528\u590d\u6d3b\u836f\u54c1", 120, 110, 17);
					break;
				case 6:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u8840\u503c\u5df2\u6700\u5927", 120, 110, 17);
					break;
				case 7:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u6012\u6c14\u5df2\u6700\u5927", 120, 110, 17);
					break;
				default:
					break;
				}
				// Leaves the tab here, so the empty-bag text below is drawn only when itemCount is
				// 0.
				break;
			}
			g.setColor(6039318);
			g.drawString("\u80cc\u5305\u5185\u65e0\u7269\u54c1", 120, 265, 17);
			break;
		case 2:
			GraphicsUtil.drawPanel(g, 23, 43, 195, 200);
			GraphicsUtil.drawPanel(g, 23, 253, 195, 40);
			g.setColor(6039318);
			if (bagSize > 0)
			{
				for (int i = 0; i < bagSize; i++)
				{
					if (bagCounts[i] > 0)
					{
						g.drawString(equipNames[bagIds[i]], 30, 50 + i * 25, 0);
						g.drawString(bagCounts[i] + "", 196, 50 + i * 25, 0);
					}
				}
				if (equipStats[bagIds[bagCursor]][0] == 0)
				{
					g.drawString("\u653b\u51fb +" + equipStats[bagIds[bagCursor]][3] + " \u8981\u6c42 " + equipStats[bagIds[bagCursor]][2] + "\u7ea7", 120, 264, 17);
				}else
				{
					g.drawString("\u9632\u5fa1 +" + equipStats[bagIds[bagCursor]][3] + " \u8981\u6c42 " + equipStats[bagIds[bagCursor]][2] + "\u7ea7", 120, 264, 17);
				}
				if (bagCounts[bagCursor] > 0)
				{
					GraphicsUtil.drawOutlinedText(g, 15843176, equipNames[bagIds[bagCursor]], 30, 50 + bagCursor * 25, 0);
					GraphicsUtil.drawOutlinedText(g, 15843176, bagCounts[bagCursor] + "", 196, 50 + bagCursor * 25, 0);
				}
				switch (equipSub)
				{
				case 1:
					for (int i = 0; i < GameState.playerCount; i++)
					{
						GraphicsUtil.drawPanel(g, 43, 63 + i * 60, 155, 50);
						g.setColor(6039318);
						g.drawString(BattleScreen.partyNames[i], 120, 65 + i * 60, 17);
						for (int slot = 0; slot < menuLabels[6].length; slot++)
						{
							g.drawString(menuLabels[6][slot], 74, 81 + slot * 16 + i * 60, 17);
							if (equipped[i][slot] == -1)
							{
								g.drawString("(\u7a7a)", 130, 81 + slot * 16 + i * 60, 17);
							}else
							{
								g.drawString(equipNames[equipped[i][slot]], 130, 81 + slot * 16 + i * 60, 17);
							}
						}
					}
					g.setColor(65280);
					g.drawRect(40, 60 + partySel * 60, 160, 55);
					break;
				case 3:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u8fd9\u4e0d\u662f\u6211\u7684\u88c5\u5907", 120, 110, 17);
					break;
				case 6:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					// Names what the member now wears in the slot just filled.
					if (equipStats[bagIds[bagCursor]][0] == 0)
					{
						g.drawString("\u88c5\u5907" + equipNames[equipped[partySel][0]] + "\u6210\u529f", 120, 110, 17);
						break;
					}
					g.drawString("\u88c5\u5907" + equipNames[equipped[partySel][1]] + "\u6210\u529f", 120, 110, 17);
					break;
				case 7:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u80cc\u5305\u5df2\u6ee1 \u65e0\u6cd5\u88c5\u5907", 120, 110, 17);
					break;
				case 8:
					GraphicsUtil.drawPanel(g, 53, 103, 135, 30);
					g.setColor(6039318);
					g.drawString("\u7b49\u7ea7\u4e0d\u591f \u65e0\u6cd5\u88c5\u5907", 120, 110, 17);
					break;
				default:
					break;
				}
				// Same early exit as the items tab: the text below shows only for an empty bag.
				break;
			}
			g.setColor(6039318);
			g.drawString("\u80cc\u5305\u5185\u65e0\u88c5\u5907", 120, 265, 17);
			break;
		case 3:
			{
				GraphicsUtil.drawPanel(g, 33, 53, 175, 235);
				GraphicsUtil.drawOutlinedText(g, 15843176, infoTitles[infoIndex], 120, 60, 17);
				g.setColor(6039318);
				GraphicsUtil.drawWrappedText(g, infoTexts[infoIndex], 40, 0, 170, 145, 95);
				break;
			}
		case 4:
			GraphicsUtil.drawPanel(g, 63, 73, 115, 155);
			for (int i = 0; i < menuLabels[5].length; i++)
			{
				g.setColor(6039318);
				g.drawString(menuLabels[5][i], 120, 80 + i * 25, 17);
			}
			GraphicsUtil.drawOutlinedText(g, 15843176, menuLabels[5][sysSel], 120, 80 + sysSel * 25, 17);
			switch (saveSub)
			{
			case 1:
				GraphicsUtil.drawPanel(g, 53, 103, 135, 50);
				g.setColor(6039318);
				g.drawString("\u5b58\u50a8\u4e2d..", 120, 110, 17);
				// Bar fills with stateTicks, which saving raises by 8 up to 80.
				GraphicsUtil.drawBar(g, stateTicks, 80, 135, 80, 7);
				break;
			case 2:
				GraphicsUtil.drawPanel(g, 53, 103, 135, 50);
				g.setColor(6039318);
				g.drawString("\u5b58\u50a8\u5b8c\u6bd5..", 120, 110, 17);
				GraphicsUtil.drawBar(g, 80, 80, 135, 80, 7);
				break;
			case 3:
				GraphicsUtil.drawPanel(g, 53, 103, 135, 50);
				g.setColor(6039318);
				g.drawString("\u662f\u8981\u8bfb\u53d6\u5417?", 120, 120, 17);
				break;
			case 4:
				{
					GraphicsUtil.drawPanel(g, 33, 53, 175, 215);
					String help = "\u83dc\u5355\u754c\u9762,\u5de6\u8f6f\u952e,\u5bfc\u822a\u4e2d\u5fc3\u952e/5\u952e\u786e\u5b9a,\u53f3\u8f6f\u952e\u8fd4\u56de/\u9000\u51fa;\u6e38\u620f\u6a21\u5f0f,\u5de6\u8f6f\u952e\u8fdb\u5165\u6e38\u620f\u83dc\u5355,\u53f3\u8f6f\u952e\u8fdb\u5165\u77ed\u4fe1\u83dc\u5355.";
					GraphicsUtil.drawOutlinedText(g, 15843176, "\u64cd\u4f5c\u65b9\u5f0f", 120, 60, 17);
					g.setColor(6039318);
					GraphicsUtil.drawWrappedText(g, help, 40, 0, 170, 105, 95);
					break;
				}
			case 5:
				{
					GraphicsUtil.drawPanel(g, 33, 53, 175, 215);
					GraphicsUtil.drawOutlinedText(g, 15843176, "\u58f0\u97f3\u8bbe\u7f6e", 120, 60, 17);
					g.setColor(6039318);
					g.drawString("\u97f3\u4e50\u5f00\u5173", 40, 90, 0);
					if (GameState.soundOn)
					{
						g.drawString("\u5f00", 160, 90, 0);
					}else
					{
						g.drawString("\u5173", 160, 90, 0);
					}
					g.drawString("\u97f3\u91cf\u5927\u5c0f", 40, 120, 0);
					// volume 1 to 3 picks one of the three labels.
					g.drawString((new String[]{"\u5c0f", "\u4e2d", "\u5927"})[volume - 1], 160, 120, 0);
					GraphicsUtil.drawWrappedText(g,
							"\u4e2d\u5fc3\u952e/5\u952e\u63a7\u5236\u58f0\u97f3\u7684\u5f00\u5173,\u5de6/\u53f3\u952e\u62162/4\u952e\u63a7\u5236\u97f3\u91cf\u5927\u5c0f;\u58f0\u97f3\u5f00\u7684\u65f6\u5019\u53ef\u4ee5\u8bbe\u7f6e\u97f3\u91cf\u5927\u5c0f",
							40, 0, 170, 105, 160);
					break;
				}
			case 6:
				GraphicsUtil.drawPanel(g, 53, 103, 135, 50);
				g.setColor(6039318);
				g.drawString("\u8981\u9000\u51fa\u6e38\u620f\u5417?", 120, 120, 17);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		GraphicsUtil.drawOutlinedText(g, 15843176, "\u786e\u5b9a", 4, 317, 36);
		GraphicsUtil.drawOutlinedText(g, 15843176, "\u8fd4\u56de", 236, 317, 40);
	}

	/**
	 * Same key mapping as handleMenuKey(): key codes -6 and -5 and KEY_NUM5 are fire.
	 */
	private void handleInfoKey(int key)
	{
		switch (key)
		{
		case -7:
			GameState.softRight = true;
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			GameState.fire = true;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			GameState.right = true;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			GameState.left = true;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			GameState.down = true;
			break;
		case -1:
		case Canvas.KEY_NUM2:
			GameState.up = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Info menu by tab; left and right change tab only from each tab's top-level step, and
	 * softRight there returns to walking. All input flags are cleared at the end.
	 */
	private void updateInfo()
	{
		switch (menuTab)
		{
		case 0:
			switch (infoSub)
			{
			case 0:
				if (GameState.fire)
				{
					infoSub = 1;
					GameState.fire = false;
				}
				if (GameState.down)
				{
					partySel++;
					// Clamped, not wrapped, to the members present.
					if (partySel >= GameState.playerCount - 1)
					{
						partySel = (byte) (GameState.playerCount - 1);
					}
					GameState.down = false;
				}
				if (GameState.up)
				{
					partySel--;
					if (partySel <= 0)
					{
						partySel = 0;
					}
					GameState.up = false;
				}
				if (GameState.left)
				{
					menuTab = 4;
					sysSel = 0;
					GameState.left = false;
				}
				if (GameState.right)
				{
					menuTab = 1;
					itemSub = 0;
					itemCursor = 0;
					GameState.right = false;
				}
				if (GameState.softRight)
				{
					state = 4;
					subPhase = 1;
					GameState.softRight = false;
				}
				break;
			case 1:
				if (GameState.softRight)
				{
					infoSub = 0;
					GameState.softRight = false;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (itemSub)
			{
			case 0:
				if (GameState.fire)
				{
					if (itemCount > 0)
					{
						itemSub = 1;
					}else
					{
						itemSub = 0;
					}
					GameState.fire = false;
				}
				if (GameState.down)
				{
					itemCursor++;
					if (itemCursor > itemCount - 1)
					{
						itemCursor = 0;
					}
					GameState.down = false;
				}
				if (GameState.up)
				{
					itemCursor--;
					if (itemCursor < 0)
					{
						itemCursor = (byte) (itemCount - 1);
					}
					GameState.up = false;
				}
				if (GameState.left)
				{
					menuTab = 0;
					infoSub = 0;
					partySel = 0;
					GameState.left = false;
				}
				if (GameState.right)
				{
					menuTab = 2;
					equipSub = 0;
					bagCursor = 0;
					GameState.right = false;
				}
				if (GameState.softRight)
				{
					state = 4;
					subPhase = 1;
					GameState.softRight = false;
				}
				break;
			case 1:
				if (GameState.fire)
				{
					itemSub = 2;
					GameState.fire = false;
				}
				if (GameState.softRight)
				{
					itemSub = 0;
					GameState.softRight = false;
				}
				if (GameState.up)
				{
					partySel--;
					if (partySel <= 0)
					{
						partySel = 0;
					}
					GameState.up = false;
				}
				if (GameState.down)
				{
					partySel++;
					if (partySel >= GameState.playerCount - 1)
					{
						partySel = (byte) (GameState.playerCount - 1);
					}
					GameState.down = false;
				}
				break;
			// Uses item itemIds[itemCursor] on member partySel: kind 2 only on a downed member
			// (partyDown 1), clearing the flag and adding the amount to partyStats[1]; other kinds
			// are refused for downed members, and kinds 0 and 1 need [1] below [2] or [5] below
			// [6]. Both values are clamped afterwards, so 90/100 plus 100 ends at 100.
			case 2:
				if (itemStats[itemIds[itemCursor]][1] == 2)
				{
					if (BattleScreen.partyDown[partySel] == 1)
					{
						itemCounts[itemCursor]--;
						BattleScreen.partyDown[partySel] = 0;
						BattleScreen.partyStats[partySel][1] += itemStats[itemIds[itemCursor]][2];
						itemSub = 8;
					}else
					{
						itemSub = 4;
					}
				}else if (BattleScreen.partyDown[partySel] == 1)
				{
					itemSub = 5;
				}else
				{
					if (itemStats[itemIds[itemCursor]][1] == 0)
					{
						if (BattleScreen.partyStats[partySel][1] < BattleScreen.partyStats[partySel][2])
						{
							itemCounts[itemCursor]--;
							BattleScreen.partyStats[partySel][1] += itemStats[itemIds[itemCursor]][2];
							itemSub = 8;
						}else
						{
							itemSub = 6;
						}
					}
					if (itemStats[itemIds[itemCursor]][1] == 1)
					{
						if (BattleScreen.partyStats[partySel][5] < BattleScreen.partyStats[partySel][6])
						{
							itemCounts[itemCursor]--;
							BattleScreen.partyStats[partySel][5] += itemStats[itemIds[itemCursor]][2];
							itemSub = 8;
						}else
						{
							itemSub = 7;
						}
					}
				}
				if (BattleScreen.partyStats[partySel][5] > BattleScreen.partyStats[partySel][6])
				{
					BattleScreen.partyStats[partySel][5] = BattleScreen.partyStats[partySel][6];
				}
				if (BattleScreen.partyStats[partySel][1] > BattleScreen.partyStats[partySel][2])
				{
					BattleScreen.partyStats[partySel][1] = BattleScreen.partyStats[partySel][2];
				}
				break;
			// Same slot compaction as the shop; the cursor then moves to the last slot.
			case 3:
				// move the emptied slot towards the end of the bag
				for (int i = 0; i < itemCount; i++)
				{
					if (itemCounts[i] == 0)
					{
						int from = i;
						int to = from + 1;
						if (to >= itemCount - 1)
						{
							to = itemCount - 1;
						}
						if (itemCounts[from] <= itemCounts[i])
						{
							byte count = itemCounts[from];
							itemCounts[from] = itemCounts[to];
							itemCounts[to] = count;
							byte id = itemIds[from];
							itemIds[from] = itemIds[to];
							itemIds[to] = id;
						}
					}
				}
				itemCount--;
				if (itemCount > 0)
				{
					itemCursor = (byte) (itemCount - 1);
				}
				itemSub = 0;
				break;
			// Refusal notices stay until stateTicks passes 8, then the member choice returns.
			case 4:
			case 5:
			case 6:
			case 7:
				if (stateTicks <= 8)
				{
					stateTicks++;
					break;
				}
				stateTicks = 0;
				itemSub = 1;
				break;
			// An emptied slot goes to compaction; otherwise the member choice stays open for
			// another use.
			case 8:
				if (itemCounts[itemCursor] <= 0)
				{
					itemCounts[itemCursor] = 0;
					itemSub = 3;
					break;
				}
				itemSub = 1;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (equipSub)
			{
			case 0:
				stateTicks = 0;
				if (GameState.fire)
				{
					if (bagSize > 0)
					{
						equipSub = 1;
						equipIdx = -1;
					}else
					{
						equipSub = 0;
					}
					GameState.fire = false;
				}
				if (GameState.down)
				{
					bagCursor++;
					if (bagCursor > bagSize - 1)
					{
						bagCursor = 0;
					}
					GameState.down = false;
				}
				if (GameState.up)
				{
					bagCursor--;
					if (bagCursor < 0)
					{
						bagCursor = (byte) (bagSize - 1);
					}
					GameState.up = false;
				}
				if (GameState.left)
				{
					menuTab = 1;
					itemSub = 0;
					itemCursor = 0;
					GameState.left = false;
				}
				if (GameState.right)
				{
					menuTab = 3;
					equipSub = 0;
					bagCursor = 0;
					GameState.right = false;
				}
				if (GameState.softRight)
				{
					state = 4;
					subPhase = 1;
					GameState.softRight = false;
				}
				break;
			case 1:
				if (GameState.fire)
				{
					equipSub = 2;
					GameState.fire = false;
				}
				if (GameState.softRight)
				{
					equipSub = 0;
					GameState.softRight = false;
				}
				if (GameState.up)
				{
					partySel--;
					if (partySel <= 0)
					{
						partySel = 0;
					}
					GameState.up = false;
				}
				if (GameState.down)
				{
					partySel++;
					if (partySel >= GameState.playerCount - 1)
					{
						partySel = (byte) (GameState.playerCount - 1);
					}
					GameState.down = false;
				}
				break;
			// Checks the owner (equipStats[1] against partySel) and the level (partyStats[0]
			// against [2]), records what the member wears in that slot, and refuses (7) only when
			// that piece has no stack to join, the bag is full and the chosen stack will not
			// empty.
			case 2:
				if (equipStats[bagIds[bagCursor]][1] == partySel)
				{
					if (BattleScreen.partyStats[partySel][0] >= equipStats[bagIds[bagCursor]][2])
					{
						if (equipStats[bagIds[bagCursor]][0] == 0)
						{
							pendingEquip[partySel] = equipped[partySel][0];
						}else
						{
							pendingEquip[partySel] = equipped[partySel][1];
						}
						if (pendingEquip[partySel] != -1)
						{
							for (int i = 0; i < bagSize; i++)
							{
								if (pendingEquip[partySel] == bagIds[i])
								{
									equipIdx = (byte) i;
								}
							}
							if (equipIdx == -1 && bagSize >= 8 && bagCounts[bagCursor] > 1)
							{
								equipSub = 7;
								break;
							}
							equipSub = 4;
							break;
						}
						equipSub = 4;
						break;
					}
					equipSub = 8;
					break;
				}
				equipSub = 3;
				break;
			case 3:
				if (stateTicks <= 8)
				{
					stateTicks++;
					break;
				}
				stateTicks = 0;
				equipSub = 1;
				break;
			// Wears the piece: its id goes into equipped, its bonus into partyStats[9] for slot 0
			// or [10] for slot 1, and one is taken off the stack.
			case 4:
				if (equipStats[bagIds[bagCursor]][0] == 0)
				{
					equipped[partySel][0] = bagIds[bagCursor];
					BattleScreen.partyStats[partySel][9] = equipStats[bagIds[bagCursor]][3];
				}else
				{
					equipped[partySel][1] = bagIds[bagCursor];
					BattleScreen.partyStats[partySel][10] = equipStats[bagIds[bagCursor]][3];
				}
				bagCounts[bagCursor]--;
				if (bagCounts[bagCursor] <= 0)
				{
					bagCounts[bagCursor] = 0;
				}
				equipSub = 5;
				break;
			// Returns the removed piece to the bag. If the worn stack emptied, it is compacted
			// away first; the old piece then joins its own stack or a new slot appended with ++.
			// With bag {A×1} while wearing B: A empties, bagSize drops to 0, then B takes slot 0
			// and its count goes from 0 to 1.
			case 5:
				if (bagCounts[bagCursor] <= 0)
				{
					// move the emptied slot towards the end of the bag
					for (int i = 0; i < bagSize; i++)
					{
						if (bagCounts[i] == 0)
						{
							int from = i;
							int to = from + 1;
							if (to >= bagSize - 1)
							{
								to = bagSize - 1;
							}
							if (bagCounts[from] <= bagCounts[i])
							{
								byte count = bagCounts[from];
								bagCounts[from] = bagCounts[to];
								bagCounts[to] = count;
								byte id = bagIds[from];
								bagIds[from] = bagIds[to];
								bagIds[to] = id;
							}
						}
					}
					bagSize--;
					if (pendingEquip[partySel] != -1)
					{
						for (int i = 0; i < bagSize; i++)
						{
							if (pendingEquip[partySel] == bagIds[i])
							{
								equipIdx = (byte) i;
							}
						}
						if (equipIdx != -1)
						{
							bagCounts[equipIdx]++;
						}else
						{
							bagSize++;
							bagIds[bagSize - 1] = pendingEquip[partySel];
							bagCounts[bagSize - 1]++;
						}
					}
					equipSub = 6;
					break;
				}
				// Stack not emptied: search again and return the old piece; a new slot is held at
				// index 7 at most.
				for (int i = 0; i < bagSize; i++)
				{
					if (pendingEquip[partySel] == bagIds[i])
					{
						equipIdx = (byte) i;
					}
				}
				if (pendingEquip[partySel] != -1)
				{
					if (equipIdx != -1)
					{
						bagCounts[equipIdx]++;
					}else
					{
						bagSize++;
						if (bagSize >= 8)
						{
							bagSize = 8;
						}
						bagIds[bagSize - 1] = pendingEquip[partySel];
						bagCounts[bagSize - 1]++;
					}
				}
				equipSub = 6;
				break;
			// Notices stay until stateTicks passes 8, then the cursor moves to the last slot.
			case 6:
			case 7:
			case 8:
				if (stateTicks <= 8)
				{
					stateTicks++;
					break;
				}
				stateTicks = 0;
				if (bagSize > 0)
				{
					bagCursor = (byte) (bagSize - 1);
				}
				equipSub = 0;
				break;
			default:
				break;
			}
			break;
		case 3:
			if (GameState.left)
			{
				menuTab = 2;
				equipSub = 0;
				bagCursor = 0;
				GameState.left = false;
			}
			if (GameState.right)
			{
				menuTab = 4;
				sysSel = 0;
				GameState.right = false;
			}
			if (GameState.softRight)
			{
				state = 4;
				subPhase = 1;
				GameState.softRight = false;
			}
			break;
		// System tab.
		case 4:
			switch (saveSub)
			{
			case 0:
				if (GameState.fire)
				{
					switch (sysSel)
					{
					case 0:
						state = 4;
						subPhase = 1;
						break;
					// Setting stateTicks to 0 lets the save step hit its equality checks.
					case 1:
						stateTicks = 0;
						saveSub = 1;
						break;
					case 2:
						saveSub = 3;
						break;
					case 3:
						saveSub = 4;
						break;
					case 4:
						saveSub = 5;
						break;
					case 5:
						saveSub = 6;
						break;
					default:
						break;
					}
					GameState.fire = false;
				}
				if (GameState.down)
				{
					sysSel++;
					if (sysSel >= 5)
					{
						sysSel = 5;
					}
					GameState.down = false;
				}
				if (GameState.up)
				{
					sysSel--;
					if (sysSel <= 0)
					{
						sysSel = 0;
					}
					GameState.up = false;
				}
				if (GameState.left)
				{
					menuTab = 3;
					itemSub = 0;
					itemCursor = 0;
					GameState.left = false;
				}
				if (GameState.right)
				{
					menuTab = 0;
					GameState.right = false;
				}
				if (GameState.softRight)
				{
					state = 4;
					subPhase = 1;
					GameState.softRight = false;
				}
				break;
			// Save runs over ten ticks: at 16 the position is copied to savedX/savedY, at 24 a
			// SaveStore is made, at 40 save() runs, and at 80 the done notice shows.
			case 1:
				stateTicks += 8;
				if (stateTicks == 16)
				{
					savedX = playerX;
					savedY = playerY;
				}
				if (sms == null && stateTicks == 24)
				{
					sms = new SaveStore();
				}
				if (sms != null && stateTicks == 40)
				{
					sms.save();
				}
				if (stateTicks >= 80)
				{
					stateTicks = 0;
					sms = null;
					saveSub = 2;
				}
				break;
			case 2:
				if (stateTicks <= 8)
				{
					stateTicks++;
					break;
				}
				stateTicks = 0;
				saveSub = 0;
				break;
			// reset() plus loaded = false sends state 1 down its restore path: sms.load() at tick
			// 8 and the saved position at tick 80.
			case 3:
				if (GameState.fire)
				{
					stateTicks = 0;
					reset();
					GameState.loaded = false;
					state = 1;
					GameState.fire = false;
				}
				if (GameState.softRight)
				{
					saveSub = 0;
					GameState.softRight = false;
				}
				break;
			case 4:
				if (GameState.softRight)
				{
					saveSub = 0;
					GameState.softRight = false;
				}
				break;
			// Fire toggles sound with setState(1) or setState(0); while sound is on, left and
			// right cycle volume 1 to 3 and apply it every tick.
			case 5:
				if (GameState.softRight)
				{
					saveSub = 0;
					GameState.softRight = false;
				}
				if (GameState.fire)
				{
					if (GameState.soundOn)
					{
						GameState.soundOn = false;
						player.setState(1);
					}else
					{
						GameState.soundOn = true;
						player.setState(0);
					}
					GameState.fire = false;
				}
				if (GameState.soundOn)
				{
					if (GameState.right)
					{
						volume++;
						if (volume > 3)
						{
							volume = 1;
						}
						GameState.right = false;
					}
					if (GameState.left)
					{
						volume--;
						if (volume < 1)
						{
							volume = 3;
						}
						GameState.right = false;
					}
					player.setVolume(volume);
				}
				break;
			// Quit: stops the music and hands control to screen 3.
			case 6:
				if (GameState.fire)
				{
					player.setState(3);
					aMIDlet.instance.setScreen((byte) 3);
					GameState.fire = false;
				}
				if (GameState.softRight)
				{
					saveSub = 0;
					GameState.softRight = false;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		GameState.up = false;
		GameState.down = false;
		GameState.left = false;
		GameState.right = false;
		GameState.fire = false;
		GameState.softRight = false;
	}

	/**
	 * Centres the view on the player and clamps it to the map; on a screen 240 px wide with
	 * playerX 100 the view starts at -20, clamped to 0. The tile range is one tile wider than the
	 * view to cover partial tiles: with 16-px tiles and cameraX 40 it is columns 2 up to 18,
	 * exclusive.
	 */
	private void updateCamera()
	{
		cameraX = (short) (playerX - (GameState.width >> 1));
		cameraY = (short) (playerY - (GameState.height >> 1));
		if (cameraX < 0)
		{
			cameraX = 0;
		}else if (cameraX > mapCols * tileWidth - GameState.width)
		{
			cameraX = (short) (mapCols * tileWidth - GameState.width);
		}
		if (cameraY < 0)
		{
			cameraY = 0;
		}else if (cameraY > mapRows * tileHeight - GameState.height)
		{
			cameraY = (short) (mapRows * tileHeight - GameState.height);
		}
		tileFromX = (short) (cameraX / tileWidth);
		tileToX = (short) ((cameraX + GameState.width) / tileWidth + 1);
		if (tileToX > mapCols)
		{
			tileToX = mapCols;
		}
		tileFromY = (short) (cameraY / tileHeight);
		tileToY = (short) ((cameraY + GameState.height) / tileHeight + 1);
		if (tileToY > mapRows)
		{
			tileToY = mapRows;
		}
	}

	/**
	 * Reads m<mapIndex>.bin: sheet name and title (UTF), sheet width (short), one skipped byte,
	 * then tile width, tile height, columns and rows, then a flag byte and a tile byte per cell,
	 * all rows of column 0 first. An IOException ends reading without notice, keeping what was
	 * read.
	 */
	private void loadMap(byte mapIndex)
	{
		InputStream resourceAsStream = getClass().getResourceAsStream("m" + mapIndex + ".bin");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try
		{
			mapFileName = stream.readUTF();
			mapTitle = stream.readUTF();
			sheetWidth = stream.readShort();
			stream.read();
			tileWidth = (byte) stream.read();
			tileHeight = (byte) stream.read();
			mapCols = (byte) stream.read();
			mapRows = (byte) stream.read();
			tileIds = new short[mapRows][mapCols];
			tileFlags = new short[mapRows][mapCols];
			for (int col = 0; col < mapCols; col++)
			{
				for (int row = 0; row < mapRows; row++)
				{
					tileFlags[row][col] = (short) stream.read();
					tileIds[row][col] = (short) stream.read();
				}
			}
			stream.close();
			resourceAsStream.close();
		} catch (IOException e)
		{
		}
	}

	/**
	 * Reads s<index>.bin: a block count, then per block a line count and the lines, each a short
	 * length followed by that many chars, then the same layout again for the speaker names, one
	 * per line.
	 */
	private void loadDialog(int index)
	{
		InputStream resourceAsStream = getClass().getResourceAsStream("s" + index + ".bin");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try
		{
			short count = stream.readShort();
			dialogSpeech = new String[count][];
			dialogSpeakers = new String[count][];
			for (int i = 0; i < count; i++)
			{
				short lineCount = stream.readShort();
				dialogSpeech[i] = new String[lineCount];
				for (int line = 0; line < lineCount; line++)
				{
					StringBuffer buffer = new StringBuffer("");
					short length = stream.readShort();
					for (int c = 0; c < length; c++)
					{
						buffer.append(stream.readChar());
					}
					dialogSpeech[i][line] = buffer.toString();
				}
			}
			for (int i = 0; i < count; i++)
			{
				short lineCount = stream.readShort();
				dialogSpeakers[i] = new String[lineCount];
				for (int line = 0; line < lineCount; line++)
				{
					StringBuffer buffer = new StringBuffer("");
					short length = stream.readShort();
					for (int c = 0; c < length; c++)
					{
						buffer.append(stream.readChar());
					}
					dialogSpeakers[i][line] = buffer.toString();
				}
			}
			stream.close();
			resourceAsStream.close();
		} catch (IOException e)
		{
		}
	}

	/**
	 * Reads sp<index>.data: a row count, then per row a length and that many shorts widened to
	 * int.
	 */
	private void loadScript(int index)
	{
		InputStream resourceAsStream = getClass().getResourceAsStream("sp" + index + ".data");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try
		{
			short count = stream.readShort();
			scriptData = new int[count][];
			for (int i = 0; i < count; i++)
			{
				short length = stream.readShort();
				scriptData[i] = new int[length];
				for (int j = 0; j < scriptData[i].length; j++)
				{
					scriptData[i][j] = stream.readShort();
				}
			}
			stream.close();
			resourceAsStream.close();
		} catch (IOException e)
		{
		}
	}

	/**
	 * Steps the walk animation inside the direction's four-frame group and moves by moveSpeed
	 * while inside the map, keeping x below map width − 16 and y below map height − 32. Soft keys
	 * while walking open the info menu (left) or the message menu (right).
	 */
	private void updateMovement()
	{
		if (movingLeft)
		{
			if (playerFrame >= 11)
			{
				playerFrame = 8;
			}else
			{
				playerFrame++;
			}
			if (playerX > 0)
			{
				playerX -= moveSpeed;
			}
		}
		if (movingRight)
		{
			if (playerFrame >= 7)
			{
				playerFrame = 4;
			}else
			{
				playerFrame++;
			}
			if (playerX < tileWidth * mapCols - 16)
			{
				playerX += moveSpeed;
			}
		}
		if (movingUp)
		{
			if (playerFrame >= 3)
			{
				playerFrame = 0;
			}else
			{
				playerFrame++;
			}
			if (playerY > 0)
			{
				playerY -= moveSpeed;
			}
		}
		if (movingDown)
		{
			if (playerFrame >= 15)
			{
				playerFrame = 12;
			}else
			{
				playerFrame++;
			}
			if (playerY < tileHeight * mapRows - 32)
			{
				playerY += moveSpeed;
			}
		}
		if (GameState.softLeft)
		{
			resetInfoMenu();
			state = 5;
			GameState.softLeft = false;
		}
		if (GameState.softRight)
		{
			resetSmsMenu();
			state = 9;
			GameState.softRight = false;
		}
	}

	/**
	 * Places the player on map by the map it came from (fromSpawn): each known pair has a fixed
	 * spot and facing frame, and other pairs leave the position as it was. Map 0 from 0 runs
	 * initStats(), and on map 24 spawn 1 uses y 152 instead of 264 at story step 26.
	 */
	private void setPosition(byte fromSpawn, byte map)
	{
		mapId = map;
		switch (map)
		{
		case 0:
			if (fromSpawn == 0)
			{
				initStats();
			}
			break;
		case 1:
			switch (fromSpawn)
			{
			case 0:
				playerX = 128;
				playerY = 16;
				playerFrame = 12;
				break;
			case 2:
			// All maps whose exits lead here share one entry spot.
			case 6:
			case 10:
			case 12:
			case 16:
			case 18:
			case 24:
				playerX = 312;
				playerY = 432;
				playerFrame = 0;
				break;
			case 23:
				playerX = 544;
				playerY = 80;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (fromSpawn)
			{
			case 0:
			case 1:
				playerX = 264;
				playerY = 16;
				playerFrame = 12;
				break;
			case 3:
				playerX = 24;
				playerY = 416;
				playerFrame = 4;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (fromSpawn)
			{
			case 2:
				playerX = 600;
				playerY = 0;
				playerFrame = 8;
				break;
			case 4:
				playerX = 24;
				playerY = 248;
				playerFrame = 4;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (fromSpawn)
			{
			case 3:
				playerX = 200;
				playerY = 8;
				playerFrame = 8;
				break;
			case 5:
				playerX = 200;
				playerY = 576;
				playerFrame = 8;
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (fromSpawn)
			{
			case 4:
				playerX = 24;
				playerY = 0;
				playerFrame = 4;
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (fromSpawn)
			{
			case 1:
				playerX = 16;
				playerY = 232;
				playerFrame = 4;
				break;
			case 7:
				playerX = 16;
				playerY = 128;
				playerFrame = 4;
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (fromSpawn)
			{
			case 6:
				playerX = 440;
				playerY = 272;
				playerFrame = 8;
				break;
			case 8:
				playerX = 440;
				playerY = 144;
				playerFrame = 8;
				break;
			default:
				break;
			}
			break;
		case 8:
			switch (fromSpawn)
			{
			case 7:
				playerX = 24;
				playerY = 64;
				playerFrame = 4;
				break;
			case 9:
				playerX = 24;
				playerY = 272;
				playerFrame = 4;
				break;
			default:
				break;
			}
			break;
		case 9:
			switch (fromSpawn)
			{
			case 8:
				playerX = 688;
				playerY = 272;
				playerFrame = 8;
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (fromSpawn)
			{
			case 1:
				playerX = 88;
				playerY = 24;
				playerFrame = 12;
				break;
			case 11:
				playerX = 664;
				playerY = 272;
				playerFrame = 0;
				break;
			default:
				break;
			}
			break;
		case 11:
			switch (fromSpawn)
			{
			case 10:
				playerX = 168;
				playerY = 16;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 12:
			switch (fromSpawn)
			{
			case 1:
				playerX = 520;
				playerY = 24;
				playerFrame = 12;
				break;
			case 13:
				playerX = 24;
				playerY = 24;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 13:
			switch (fromSpawn)
			{
			case 12:
				playerX = 272;
				playerY = 344;
				playerFrame = 0;
				break;
			case 14:
				playerX = 80;
				playerY = 40;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 14:
			switch (fromSpawn)
			{
			case 13:
				playerX = 56;
				playerY = 272;
				playerFrame = 0;
				break;
			case 15:
				playerX = 648;
				playerY = 272;
				playerFrame = 0;
				break;
			default:
				break;
			}
			break;
		case 15:
			switch (fromSpawn)
			{
			case 14:
				playerX = 64;
				playerY = 176;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 16:
			switch (fromSpawn)
			{
			case 1:
				playerX = 416;
				playerY = 584;
				playerFrame = 0;
				break;
			case 17:
				playerX = 432;
				playerY = 24;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 17:
			switch (fromSpawn)
			{
			case 16:
				playerX = 104;
				playerY = 592;
				playerFrame = 0;
				break;
			default:
				break;
			}
			break;
		case 18:
			switch (fromSpawn)
			{
			case 1:
				playerX = 128;
				playerY = 560;
				playerFrame = 0;
				break;
			case 19:
				playerX = 176;
				playerY = 176;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 19:
			switch (fromSpawn)
			{
			case 18:
				playerX = 88;
				playerY = 592;
				playerFrame = 0;
				break;
			case 20:
				playerX = 48;
				playerY = 504;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 20:
			switch (fromSpawn)
			{
			case 19:
				playerX = 632;
				playerY = 272;
				playerFrame = 0;
				break;
			case 21:
				playerX = 160;
				playerY = 192;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 21:
			switch (fromSpawn)
			{
			case 20:
				playerX = 88;
				playerY = 592;
				playerFrame = 0;
				break;
			case 22:
				playerX = 96;
				playerY = 384;
				playerFrame = 12;
				break;
			default:
				break;
			}
			break;
		case 22:
			switch (fromSpawn)
			{
			case 21:
				playerX = 152;
				playerY = 432;
				playerFrame = 0;
				break;
			default:
				break;
			}
			break;
		case 23:
			switch (fromSpawn)
			{
			case 1:
			case 5:
			case 9:
			case 11:
			case 22:
			case 24:
				playerX = 112;
				playerY = 104;
				playerFrame = 0;
				break;
			default:
				break;
			}
			break;
		case 24:
			switch (fromSpawn)
			{
			case 1:
				if (storyStep == 26)
				{
					playerX = 104;
					playerY = 152;
					playerFrame = 0;
					break;
				}
				playerX = 104;
				playerY = 264;
				playerFrame = 0;
				break;
			case 15:
			case 17:
				playerX = 104;
				playerY = 264;
				playerFrame = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tests a 12×10 box at the player's feet (x + 2, y + 20) against each tile flagged 16 or more
	 * in the visible range; tiles outside the view are never tested, so updateCamera() must run
	 * first, as state 4 does at the top of each tick.
	 */
	private boolean checkTileCollision()
	{
		int footX = playerX + 2;
		int footY = playerY + 20;
		int footWidth = 12;
		int footHeight = 10;
		if (tileFlags != null)
		{
			for (int col = tileFromX; col < tileToX; col++)
			{
				for (int row = tileFromY; row < tileToY; row++)
				{
					if (tileFlags[row][col] >= 16 && GraphicsUtil.intersects(footX, footY, footWidth, footHeight, col * tileWidth, row * tileHeight, tileWidth, tileHeight))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Compares the player's feet box with the same 12×10 box offset from each NPC of
	 * npcLayouts[npcSprite]; the first overlap sets hitIndex. npcSprite must name a valid row,
	 * which the map-1 load sets to 0.
	 */
	private boolean checkNpcCollision()
	{
		int footX = playerX + 2;
		int footY = playerY + 20;
		int footWidth = 12;
		int footHeight = 10;
		if (npcLayouts != null)
		{
			for (int i = 0; i < npcLayouts[npcSprite].length / 3; i++)
			{
				if (GraphicsUtil.intersects(footX, footY, footWidth, footHeight, npcLayouts[npcSprite][i * 3 + 1] + 2, npcLayouts[npcSprite][i * 3 + 2] + 20, 12, 10))
				{
					hitIndex = (byte) i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Black screen with a progress bar driven by stateTicks against 80; the text depends on
	 * GameState.loaded.
	 */
	private void drawLoading(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameState.width, GameState.height);
		String text;
		if (GameState.loaded)
		{
			text = "\u52a0\u8f7d\u6570\u636e..";
		}else
		{
			text = "\u8bfb\u53d6\u6570\u636e..";
		}
		GraphicsUtil.drawPanel(g, 53, 133, 135, 50);
		GraphicsUtil.drawOutlinedText(g, 15843176, text, 120, 145, 17);
		g.setColor(6039318);
		GraphicsUtil.drawBar(g, stateTicks, 80, 165, 80, 7);
	}

	/**
	 * Draws the map title in grey level bobOffset on black.
	 */
	private void drawMapTitle(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameState.width, GameState.height);
		g.setColor(bobOffset, bobOffset, bobOffset);
		if (mapTitle != null)
		{
			g.drawString(mapTitle, GameState.width >> 1, (GameState.height >> 1) - 20, 17);
		}
	}

	/**
	 * Speaker in the small box, current line paged into the large one; the clip set by
	 * drawPagedText() is reset afterwards so later drawing is not cut off.
	 */
	private void drawDialog(Graphics g)
	{
		if (!dialogShown)
		{
			return;
		}
		GraphicsUtil.drawPanel(g, 5, 210, 85, 25);
		GraphicsUtil.drawPanel(g, 5, 240, 230, 75);
		g.setColor(6039318);
		if (dialogSpeakers != null)
		{
			g.drawString(dialogSpeakers[dialogIndex][dialogLine], 46, 216, 17);
		}
		if (dialogSpeech != null)
		{
			drawPagedText(g, dialogSpeech[dialogIndex][dialogLine], 10, 245, 227, 64);
		}
		g.setClip(0, 0, GameState.width, GameState.height);
	}

	/**
	 * Fills the background, then draws only the visible tiles, each at its map position minus the
	 * camera offset.
	 */
	private void drawMap(Graphics g, int offsetX, int offsetY)
	{
		g.setColor(15843176);
		g.fillRect(0, 0, GameState.width, GameState.height);
		if (tileImages != null)
		{
			for (int col = tileFromX; col < tileToX; col++)
			{
				for (int row = tileFromY; row < tileToY; row++)
				{
					g.drawImage(tileImages[tileIds[row][col]], col * tileWidth - offsetX, row * tileHeight - offsetY, 0);
				}
			}
		}
	}

	/**
	 * frameSeq turns playerFrame into the sprite image index.
	 */
	private void drawPlayer(Graphics g, int offsetX, int offsetY)
	{
		if (playerImages != null)
		{
			g.drawImage(playerImages[frameSeq[playerFrame]], playerX - offsetX, playerY - offsetY, 0);
		}
	}

	/**
	 * Same frame lookup for the second figure.
	 */
	private void drawMark(Graphics g, int offsetX, int offsetY)
	{
		if (markImages != null)
		{
			g.drawImage(markImages[frameSeq[markFrame]], markX - offsetX, markY - offsetY, 0);
		}
	}

	/**
	 * Drawn 10 px above the target point.
	 */
	private void drawIndicator(Graphics g, int offsetX, int offsetY)
	{
		if (indicatorImages != null)
		{
			g.drawImage(indicatorImages[animFrame], indicatorX - offsetX, indicatorY - 10 - offsetY, 0);
		}
	}

	// draws text wrapped to the box, starting at textOffset; sets textMore when it does not fit
	public void drawPagedText(Graphics g, String text, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int length = text.length();
		int lineHeight = font.getHeight();
		int lineWidth = 0;
		int lineStart = textOffset;
		int lineY = 0;
		int index;
		// Characters are measured one at a time; a line is drawn when its width reaches width − 20
		// or the text ends. With a 16-px font and height 64, lines land at 0, 16, 32 and 48, and
		// after the fourth 64 + 16 > 64 ends the page, storing the next index in textNext.
		for (index = textOffset; index < length; index++)
		{
			lineWidth += font.stringWidth(text.substring(index, index + 1));
			if (lineWidth >= width - 20 || index == length - 1)
			{
				g.drawSubstring(text, lineStart, index - lineStart + 1, x, y + lineY, 0);
				lineStart = index + 1;
				lineWidth = 0;
				lineY += lineHeight;
				if (lineY + lineHeight > height)
				{
					textNext = index + 1;
					textMore = true;
					break;
				}
			}
		}
		// textMore is cleared here only when a page ended exactly on the last character; otherwise
		// the fire handler clears it when the next page is shown.
		if (index == length - 1)
		{
			textMore = false;
		}
	}
	
}
