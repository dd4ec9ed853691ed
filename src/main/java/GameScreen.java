/*
 * Runs the whole game on one canvas: a thread started by the constructor loops in run, stepping
 * the script and updating the current gameState, while keyPressed and paint both switch on that
 * same state to handle input and draw. A line-based script, loaded by loadScript and run one line
 * per pass by stepScript and executeLine, drives level loading, dialogue, messages, spawning,
 * saving and menus; gameMode 3 lets it run, 4 holds it and 5 hands control to the player. Levels
 * come from pak archives, and the map is drawn through a tile buffer that updateView scrolls one
 * tile at a time as the camera moves. Units share the static sprites list with the player at index
 * 0, and canPlaceAt reports collisions through shared fields that callers read after each call.
 * Progress lives in record stores: settings in "STST", the character list in "RLS", each save in
 * "ROLE" plus the name, and reached maps and story variables in "SCENE" plus the name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Runnable serves the game thread started in the constructor, and CommandListener serves the
 * name-entry form; GameCanvas supplies the screen size, fonts, key normalisation, image splitting
 * and the shared random source used here.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Picks the map variant in the level loader and the tile positions of timed-challenge spawns;
     * other random rolls use GameCanvas.random.
     */
    public Random random2;
    /**
     * Compared with "/13.pak" to block the main and system menus, the skill keys and the attack
     * combo steps.
     */
    String currentPak = new String();
    /**
     * Path last passed to loadMapScript; the system menu refuses to save while it is one of four
     * listed scripts.
     */
    String mapScript = new String();
    boolean saveRefused;
    /**
     * Help texts: entry 0 is shown by help choice 0 and entry 1 by help choice 2, each wrapped to
     * the screen width minus 18 pixels and scrolled in state 102.
     */
    static final String[] introTexts = {"\n\n       \u8f69\u8f95\u964d\u9b54\u8bb0\n\n      \u5343\u5e74\u4ee5\u524d\uff0c\u9ec4\u5e1d\u8f69\u8f95\u6c0f\u7387\u9886\u4e0a\u53e4\u795e\u65cf\u5c01\u5370\u4e86\u9b54\u795e\u86a9\u5c24\u3002\u5982\u4eca\uff0c\u5343\u5e74\u8fc7\u53bb\u4e86\uff0c\u5c01\u5370\u5f00\u59cb\u677e\u52a8\uff0c\u5c11\u5e74\u8f69\u8f95\u6613\u5728\u6beb\u65e0\u51c6\u5907\u7684\u60c5\u51b5\u4e0b\uff0c\u5c06\u80cc\u8d1f\u8d77\u6d88\u706d\u86a9\u5c24\uff0c\u62ef\u6551\u5929\u4e0b\u7684\u4f7f\u547d\u2026\u2026\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n  \u6e38\u620f\u4e2d\u62db\u5f0f\u5206\u4e3a\u7269\u7406\u548c\u9053\u672f\u4e24\u79cd\uff0c\u7269\u7406\u62db\u5f0f\u52a8\u4f5c\u6d41\u7545\uff0c\u9053\u672f\u62db\u5f0f\u573a\u9762\u534e\u4e3d\u3002\n\n  ",
            "\n\n       \u8f69\u8f95\u964d\u9b54\u8bb0\n\n\u7248\u672c\u53f7\uff1a1.0\nExample Studio\nSample Games\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n\u5ba2\u670d\u7535\u8bdd:\n000-00000000\n\u5ba2\u670d\u90ae\u7bb1:\nservice@studio.example  \n\n"};
    /**
     * refreshSoundLabel appends index 0 when settings[0] is 1 and index 1 when it is 0.
     */
    static final String[] onOffLabels = {"开", "关"};
    /**
     * Hints for the three icons of the in-game main menu, in icon order.
     */
    static final String[] categoryNames = {"人物", "装备", "技能"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    /**
     * Prefixes of the ten status lines that buildStatusLabels fills by position, so entries and
     * indices must stay matched.
     */
    static final String[] statusLabels = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    /**
     * Order matters: onMenuAction treats choice 0 as back to play, 1 as the help picture, 2
     * settings, 3 save and 4 quit to the title.
     */
    static final String[] systemMenuItems = {"返回游戏", "游戏帮助", "游戏设置", "保存游戏", "退出游戏"};
    static final String[] helpMenuItems = {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] settingsItems = {"音乐音效"};
    /**
     * Choice 0 enters the game and choice 1 deletes the character, as handled for confirmPanel.
     */
    static final String[] characterActions = {"进入游戏", "删除角色"};
    /**
     * These four arrays are compared by identity with actionMenu.labels, in onMenuAction and in
     * state 24, to tell which grid an item action panel came from.
     */
    static final String[] bagItemActions = {"使用", "丢弃"};
    static final String[] equippedItemActions = {"卸下", "丢弃"};
    static final String[] buyCancelOptions = {"买进", "取消"};
    static final String[] sellCancelOptions = {"卖出", "取消"};
    /**
     * skillStatus returns one of these; state 28 allows an upgrade only when the info panel's
     * first label is entry 0.
     */
    static final String[] skillStates = {"可以升级", "最高级别", "暂时不能升级"};
    /**
     * Labels for arm-table fields 3 to 9; showItemDetail takes the label at field minus 3.
     */
    static final String[] itemStatLabels = {"等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"};
    /**
     * showSkillInfo uses entry 0 for the required level, 1 for the current level, 3 for the mana
     * cost, and 4 to 8 for the value line chosen by skill field 8.
     */
    static final String[] skillInfoLabels = {"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有"};
    /**
     * Arm-table fields listed in item details, in display order; field 3 is the level requirement
     * and is read without the grade bonus.
     */
    static final int[] itemStatFields = {3, 4, 5, 6, 7, 8, 9};
    /**
     * Item ids are split into consecutive categories of these sizes, 35 ids in all (cumulative
     * ends 7, 10, 13, 16, 22, 26, 32, 35). itemCategory(7) is 1, because 7 is not below 7 but is
     * below 10; ids 0 to 6 form category 0, which no equipment slot accepts.
     */
    static final int[] categorySizes = {7, 3, 3, 3, 6, 4, 6, 3};
    /**
     * Skill indices in the order that left and right moves visit them in state 28; each must be a
     * valid cell of the skill grid.
     */
    static final int[] skillOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    /**
     * Equipment slot rectangles, one per slot and in slot order, given to createEquipRow; slot i
     * accepts items whose category is slotTypes[i].
     */
    static final int[] equipSlotX = {32, 48, 67, 32, 49, 65, 50};
    static final int[] equipSlotY = {58, 42, 61, 91, 76, 97, 123};
    static final int[] equipSlotWidths = {13, 15, 14, 14, 17, 16, 15};
    static final int[] equipSlotHeights = {13, 15, 14, 19, 19, 16, 15};
    /**
     * Positions of the eight skill icons, used for the skill grid cells and for the lock markers
     * drawn over unlearned skills.
     */
    static final int[] skillIconX = {50, 50, 99, 86, 86, 112, 112, 112};
    static final int[] skillIconY = {67, 93, 37, 66, 93, 66, 93, 120};
    /**
     * Item ids offered by the shop grid; -1 entries are empty cells that itemIconsFor leaves null
     * and that onMenuAction ignores.
     */
    static final byte[] shopItemIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    /**
     * findEquipSlot returns the first slot whose entry equals an item's category, so category 3
     * goes to slot 0, and category 0 matches no slot, which makes those items consumables.
     */
    static final byte[] slotTypes = {3, 1, 2, 4, 5, 6, 7};
    /**
     * Drop pools by rarity; dropLoot takes a uniform entry from one pool and then may give the
     * pool's grade, 1 for common up to 4 for epic.
     */
    byte[] commonDrops = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] uncommonDrops = {11, 14, 18, 19, 24, 29, 33};
    byte[] rareDrops = {9, 12, 15, 20, 25, 30, 34};
    byte[] epicDrops = {21, 31};
    /**
     * Record 1 of the "SCENE" store: byte k is 1 once map k + 1 has been reached; script command
     * '8' on variable "s" writes it.
     */
    static byte[] mapFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Record 2 of the "SCENE" store: variable i, from index 20 on, is kept as one signed byte at i
     * - 20.
     */
    static byte[] variableBytes = new byte[30];
    /**
     * Chapter labels; entry i pairs with reachedMaps[i] and with chapter id i + 1 in onMenuAction.
     */
    static final String[] mapNames = {"皇极村", "皇极村外", "炙炎窟", "神木林", "雷鸣泽", "雷鸣泽", "玄冰洞", "天之极", "天之极", "阴阳村", "残虎洞", "神界", "地之极", "暗之极"};
    /**
     * Last value written to a persisted script variable; only positive values are stored.
     */
    int currentMap;
    public static int[] slotValues = new int[3];
    /**
     * Screen state read by run, keyPressed and paint: 100 splash, 101 press-a-key title, 104 title
     * menu, 38 character list, 50 character actions, 41 help menu, 48 title settings, 102
     * scrolling text, 13 loading, 11 play, 12 waits for any key, 14 timed message, 16 main menu,
     * 17 status, 18 system menu, 24 bag or shop, 28 skills, 39 help picture, 43 chapter list, 49
     * in-game settings, 52 paused, 53 and 56 yes/no prompts, 55 dialogue, and -1 ends the loop.
     */
    static byte gameState;
    /**
     * State restored by closeMessage; showMessage records the state it interrupts.
     */
    byte savedState;
    /**
     * State to resume from the pause screen; hideNotify records it and key 21 in state 52 restores
     * it.
     */
    byte prevState;
    /**
     * Movement flags set by key presses in play and read once per pass by handleInput; any key
     * release clears all of them.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * While true keyPressed ignores every key; showLoading sets it and resumeGame clears it.
     */
    public static boolean inputLocked;
    public static boolean fireHeld;
    private Thread gameThread;
    /**
     * Minimum length of one run-loop pass in milliseconds; state 14 also counts message time in
     * these steps.
     */
    public static int frameMillis;
    /**
     * oePak is the current level archive and is replaced by loadLevel, while imageLoader holds the
     * common "/co.pak" data and is also where loadScript looks for scripts missing from oePak;
     * splashPak lives only during state 100.
     */
    static ResourceArchive rolePak;
    static ResourceArchive oePak;
    static ResourceArchive imageLoader;
    static ResourceArchive splashPak;
    Image[] borderImages;
    Image boardImage;
    Image skillPanelImage;
    Image lockImage;
    public Image[] skillIcons;
    Image helpImage;
    Image hudImage;
    Image barBgImage;
    Image goldImage;
    Image frameImage2;
    Image numberImage;
    Image splashImage;
    Image menuBackground;
    Image adImage;
    Image loadingBarImage;
    /**
     * Off-screen copy of the visible tiles plus one extra column and row, shifted a tile at a time
     * by updateView; rowBuffer holds one tile row while rows are moved.
     */
    static Image mapBuffer;
    static Image rowBuffer;
    /**
     * Record 1 of the "SCENE" store as read by openChapterMenu; travel to a chapter needs its byte
     * to be 1.
     */
    byte[] reachedMaps;
    /**
     * Per-slot buffers for blendSprite: pixelBuffers receive pixels, alphaBuffers give each
     * pixel's blend strength, and overlayWidths and overlayHeights give the slot size, so each
     * buffer needs width times height entries.
     */
    static int[][] alphaBuffers = new int[3][1];
    static int[][] pixelBuffers = new int[3][1];
    static int[] overlayWidths = new int[3];
    static int[] overlayHeights = new int[3];
    public static int[] overlayModes = {2, 1, 3, 0, 1, 3, 1, 1, 0};
    int menuCursor;
    int cursorRow;
    int blinkFrame;
    /**
     * Four persisted bytes from record 1 of "STST"; byte 0 is the music switch and byte 2 is
     * cleared when the in-game help picture closes.
     */
    public static byte[] settings = new byte[4];
    /**
     * ARGB 0x85000000, black at about half opacity, used by drawPanel for filled panels.
     */
    public static int panelColor = -2063597568;
    /**
     * Decompressed level data: four header bytes, two bytes per cell for mapCols times mapRows
     * cells, then the scene trigger table and the empty-tile byte.
     */
    byte[] mapData;
    public static byte[] unitRecords;
    public static byte unitRecordSize = 44;
    Image[] tileImages;
    /**
     * The level loader adds the player first, so sprites index 0 is the player during play.
     */
    static Unit player;
    /**
     * All units of the current level in insertion order; paint works out a drawing order each
     * frame without reordering this list.
     */
    static Vector sprites = new Vector();
    static Vector effects = new Vector();
    /**
     * Bytes per map cell; isWalkable checks this many bytes and the level loader skips this many
     * per cell.
     */
    byte collisionLayers = 2;
    /**
     * Map offset in pixels: 0 at the top-left, and negative as the view moves right or down, down
     * to screen size minus map size.
     */
    int cameraX;
    int cameraY;
    String currentMapName;
    String[] sceneNames;
    int[] sceneIds;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int screenCols;
    int screenRows;
    /**
     * Path-keyed cache of split sprite sheets filled by loadCachedImages; cacheCount is the next
     * free entry and clearCache empties it.
     */
    static byte cacheCount;
    static byte cacheCapacity = 20;
    static String[] cacheKeys = new String[cacheCapacity];
    static Image[][] cacheImages = new Image[cacheCapacity][1];
    /**
     * Results of the last canPlaceAt call: the unit bumped into, the cell that blocked the move,
     * whether a wall blocked it and whether a unit touched the player.
     */
    int hitUnitId;
    int blockedCell;
    boolean hitWall;
    boolean touchedPlayer;
    /**
     * Read position in mapData for nextByte.
     */
    int dataOffset;
    /**
     * Run-loop passes since the last showLoading; state 100 schedules its splash steps by this
     * count.
     */
    int ticks;
    /**
     * Passes since a skill was picked or a notice was set; paint shows the skill name below 20 and
     * a notice from 20 to 39.
     */
    int messageTimer;
    int lastTick;
    /**
     * Pak path last passed to loadLevel; loadMapScript copies it into savedPak.
     */
    String requestedPak = null;
    /**
     * Cell the player stood on at the last move, so a trigger script runs on entering a cell
     * rather than on every step inside it.
     */
    int lastCellIndex;
    String savedPak;
    /**
     * Path of the archive open as oePak; a single space matches no path, which forces the next
     * loadLevel to open its pak.
     */
    String loadedPak = new String(" ");
    int lastUnitId;
    /**
     * Set when the chosen character has a ROLE record; loadGame then reads that save, and
     * resumeGame restores the saved position once and clears it.
     */
    boolean hasSave;
    /**
     * player.frame as taken when a level loads; spawnUnit compares player.level with it to scale
     * new units.
     */
    int levelStartTurn;
    int savedCameraX;
    int savedCameraY;
    int savedPosX;
    int savedPosY;
    int savedScreenPosX;
    int savedScreenPosY;
    byte savedDirection;
    /**
     * Random-spawn requests recorded by spawnRandomUnits as kind and count pairs, at most
     * maxSpawnRequests minus one.
     */
    int maxSpawnRequests = 5;
    int[] spawnRequestIds = new int[maxSpawnRequests];
    int[] spawnRequestCounts = new int[maxSpawnRequests];
    int spawnRequestCount;
    /**
     * Layer-0 tile number counted as open ground by random spawning and drawn as a dot on the
     * minimap.
     */
    int emptyTile;
    /**
     * Both tables begin with a two-byte count followed by fixed rows of signed big-endian 16-bit
     * fields; itemValue and skillValue step over the count with their one-field stride.
     */
    static byte[] armTable;
    static byte skillFieldCount = 10;
    static byte skillFieldBytes = 2;
    static byte itemFieldCount = 10;
    static byte itemFieldBytes = 2;
    String[] armNames;
    String[] armDescriptions;
    static byte[] skillTable;
    String[] skillNames;
    String[] skillNotes;
    Image[] itemIcons;
    /**
     * Skill used by the number keys and casting; saved and loaded with the game and copied into
     * player.spellType.
     */
    public static int selectedSkill;
    String playerName;
    /**
     * Scratch array used by deleteCharacter for the entries it keeps.
     */
    String[] recordNames;
    /**
     * True while the bag was opened by openShop: the shop grid replaces the equipment row and bag
     * items are sold instead of used.
     */
    boolean shopOpen;
    /**
     * Set by showLoading and cleared by script command 'f'; while set, handleAction and key 1 skip
     * the skill field 1 refusal and a blocked bump does not start a unit's script.
     */
    public static boolean dialogPending;
    /**
     * False when the bag came from the shop, so closing it returns to play instead of the main
     * menu.
     */
    boolean mainMenuShown = true;
    /**
     * Set by using an item of type 6; paint then draws the minimap in play.
     */
    boolean minimapShown = false;
    /**
     * Return point for the portal: level pak, map script, tile position and a stage in
     * returnState, with -1 for nothing pending, 0 a portal placed, 1 and 2 a trip to "/start.s",
     * and 3 a walk back to returnX, returnY.
     */
    String returnPak = " ";
    String returnScript = " ";
    int returnX;
    int returnY;
    int returnState = -1;
    String noticeText = "";
    int fireHeldTicks;
    /**
     * Bag of 30 slots: an item id or -1, and a grade from 0 to 4 that scales the item's values.
     */
    static byte[] bagItemIds;
    static byte[] bagGrades;
    /**
     * Seven equipment slots in the same id and grade form as the bag.
     */
    static byte equipSlotCount = 7;
    static byte[] equippedIds = new byte[equipSlotCount];
    static byte[] equippedGrades = new byte[equipSlotCount];
    /**
     * Experience needed for the next level; from level 3 on computeNextLevelExp also scales from
     * this value.
     */
    int nextLevelExp;
    /**
     * Level of each skill, sized from the skill table; 0 or less means not learned.
     */
    static byte[] skillLevels;
    /**
     * Label of the chosen character-list entry; the text before its first space is the player
     * name.
     */
    public static String selectedEntry = "player";
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command okCommand = new Command("确定", Command.OK, 0);
    /**
     * Name field of the character-creation form, read by commandAction.
     */
    TextField inputField;
    boolean noticeShown = true;
    GridMenu mainMenu;
    GridMenu statusMenu;
    GridMenu attributeMenu;
    /**
     * Each panel field is null while that panel is closed; keyPressed and paint test these fields
     * to decide what to handle and draw.
     */
    GridMenu systemMenu, messageBox, actionMenu, skillInfoMenu, bagMenu, equipMenu, shopMenu, skillMenu, characterSelectMenu, helpMenu, chapterMenu, infoMenu, eventMenu, settingsMenu, confirmPanel;
    /**
     * Message timing in milliseconds: run adds frameMillis to elapsed each pass in state 14 and
     * closes the box at messageDuration.
     */
    int messageDuration;
    int elapsed;
    static String[] messageLines;
    /**
     * Text drawn at the top of the screen in play, set by script command 'H' through showLoading.
     */
    String areaTitle;
    /**
     * Index of the next script line for stepScript; loadScript resets it, and branches and ';'
     * move it.
     */
    private static int lineIndex;
    /**
     * Line count the loading bar fills towards, set by loadScript.
     */
    public int loadingLines;
    /**
     * Trimmed non-empty lines of the script being run.
     */
    private static Vector scriptLines;
    /**
     * Script variables as Option label and value pairs; command '7' pads the first 20 entries,
     * keeps "s" at index 1 and appends other names from index 20 on.
     */
    public static Vector variables;
    /**
     * Script mode: 3 runs one line per pass, 4 holds the script while something loads or waits,
     * and 5 means the script is done and play input is handled.
     */
    public static int gameMode;
    String loadedScript;
    /**
     * Makes the next updateView repaint the whole map buffer, as needed after a level load.
     */
    public boolean fullRedraw = true;
    /**
     * Set while runVarScript steps the script itself, so the run loop does not step it too.
     */
    boolean scriptBusy;
    /**
     * The first showTitle call keeps the archive the constructor opened.
     */
    boolean firstTitle = true;
    /**
     * First column and row held in mapBuffer; updateView compares them with the camera to decide
     * what to shift.
     */
    public int drawnCol;
    public int drawnRow;
    /**
     * Seconds left in the timed challenge, counted down in paint.
     */
    int countdown;
    long lastSecondTime;
    long nowTime;
    int timerStarted;
    /**
     * Timed challenge switch, set by script command 'N' and cleared once the time-up notice has
     * shown for 21 frames.
     */
    boolean challengeActive = false;
    /**
     * Set by the fire key around handleAction so it starts the attack combo instead of casting the
     * selected skill.
     */
    boolean actionPending = false;
    String lastInput = "";
    /**
     * Title cursor images; non-null only on the title screens, which is how the sound toggle picks
     * the title track or the game track.
     */
    Image[] cursorFrames;
    GridMenu miniGameMenu;
    GridMenu agreeMenu;
    String[] yesNoLabels = {"是", "否"};
    /**
     * Attack combo position from 0 to 4; lastKeyTime holds when the current attack was due to end.
     */
    int comboStep = 0;
    long lastKeyTime;
    long elapsedMs;
    MusicPlayer soundPlayer;
    /**
     * Dialogue layout: 0 puts the speaker and portrait on the left, any other value puts the
     * portrait on the right.
     */
    int layoutMode;
    int dialogueLine;
    Image portraitImage;
    String speakerName;
    String[] dialogueLines;
    int dialogueRows;
    int attackMillis;
    int timeUpFrames;
    /**
     * Rage icons: index 0 while rage builds, index 1 when rage is full or active.
     */
    Image[] rageIcons;
    /**
     * Set by key 0; the player's damage is multiplied by damageMultiplier until drawHud drains
     * rage to 0.
     */
    boolean rageActive;
    int damageMultiplier = 1;
    /**
     * Top-left corner of the title cursor image, set by paint for the current menuCursor.
     */
    int titleCursorX;
    int titleCursorY;

    /**
     * Loads the settings, the shared archives, item icons, HUD images and effect frame sheets,
     * then starts the game thread.
     */
    public GameScreen() {
        // Settings record; byte 0 switches the music on or off
        try {
            RecordStore store;
            // Opening with create true makes "STST" on first run; record 1 then holds the four
            // settings bytes.
            if ((store = RecordStore.openRecordStore("STST", true)).getNumRecords() > 0) {
                settings = store.getRecord(1);
            } else {
                // First-run defaults are {1, 1, 0, 1}: the chained assignment sets all four to 1,
                // then byte 2 is cleared.
                settings[0] = settings[1] = settings[2] = settings[3] = 1;
                settings[2] = 0;
                // Adding record 1 here is what lets saveSettings overwrite it later.
                store.addRecord(settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // The common archive has to be open before the effect sheets below, which are read from
        // it.
        imageLoader = new ResourceArchive("/co.pak", true);
        soundPlayer = new MusicPlayer();

        oePak = new ResourceArchive("/oe.pak", true);
        menuBackground = oePak.loadImage("/m.png");

        // Item icons are 16-pixel squares indexed by item id.
        itemIcons = GameCanvas.splitImage(oePak.loadImage("/a.png"), 16, 16);
        hudImage = oePak.loadImage("/bar.png");
        barBgImage = oePak.loadImage("/bb1.png");
        hudImage.getHeight();

        // Effect slots 0, 1, 3 and 5 are stored with four rotations each and slot 2 unrotated;
        // slot 4 is loaded by loadGame.
        Effect.frameCache[0] = loadCachedImages(imageLoader, "/m2.png", Effect.frameWidths[0], Effect.frameHeights[0], true, false);
        Effect.frameCache[1] = loadCachedImages(imageLoader, "/m3.png", Effect.frameWidths[1], Effect.frameHeights[1], true, false);
        Effect.frameCache[2] = loadCachedImages(imageLoader, "/m4.png", Effect.frameWidths[2], Effect.frameHeights[2], false, false);
        Effect.frameCache[3] = loadCachedImages(imageLoader, "/m5.png", Effect.frameWidths[3], Effect.frameHeights[3], true, false);
        Effect.frameCache[5] = loadCachedImages(imageLoader, "/m7.png", Effect.frameWidths[5], Effect.frameHeights[5], true, false);

        rageIcons = GameCanvas.splitImage(oePak.loadImage("/nu.png"), 32, 32);
        numberImage = imageLoader.loadImage("/num.png");

        random2 = new Random();

        // State 100 is the first state the run loop sees; frameMillis is set to 80 right after it.
        gameState = 100;

        frameMillis = 80;
        // Only one game thread is created; it runs run() until gameState becomes -1.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Writes settings back over record 1 of "STST". This needs the record to exist, which the
     * constructor guarantees by adding it when the store is empty; errors are dropped silently.
     */
    private static void saveSettings() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("STST", true)).setRecord(1, settings, 0, settings.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Called when the canvas leaves the screen. Nothing changes while the character list is open;
     * otherwise held keys are cleared, play switches to the system menu, and the title screens
     * switch to the pause screen.
     */
    protected final void hideNotify() {
        if (characterSelectMenu != null) {
            return;
        }
        // remember where to resume, unless already in state 52
        if (gameState != 52) {
            // A second hide while already paused must not overwrite the state to come back to.
            prevState = gameState;
        }

        // With every held flag cleared, the player stops until a new key press arrives.
        leftHeld = rightHeld = fireHeld = false;
        upHeld = downHeld = false;

        // Play is not paused here; openSystemMenu moves it to state 18.
        if (gameState == 11) {
            openSystemMenu();
        }
        if (gameState == 101 || gameState == 104) {
            gameState = 52;
        }

        if (gameState == 104 || gameState == 101) {
            if (settings[0] == 1) soundPlayer.play(0);
        } else if (gameState == 11) {
            if (settings[0] == 1) soundPlayer.play(1);
        }

        refreshScreen();
    }

    /**
     * Restarts the track for the current state when the screen is shown again, honouring the music
     * switch in settings[0]. Only a repaint is asked for: MicroEmulator runs showNotify before the
     * screen is current, and serviceRepaints then throws on the host's event thread.
     */
    protected final void showNotify() {
        if (gameState == 104 || gameState == 101) {
            if (settings[0] == 1) soundPlayer.play(0);
        } else if (gameState == 11) {
            if (settings[0] == 1) soundPlayer.play(1);
        }

        repaint();
    }

    /**
     * Returns to the state hideNotify stored in prevState and repaints at once.
     */
    private void resumeFromPause() {
        gameState = prevState;
        refreshScreen();
    }

    /**
     * Handles the name-entry form. OK with a non-blank new name appends it to "RLS" and rebuilds
     * the character list; a blank name, or one equal to an existing entry's name field, returns
     * before switching screens, so the form stays up.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String name;
            if ((name = inputField.getString()).trim().length() <= 0) {
                return;
            } else {
                // a name that is already saved is not added twice
                try {
                    RecordStore store = RecordStore.openRecordStore("RLS", true);

                    // Record ids start at 1, so the loop runs up to getNumRecords inclusive.
                    for (int index = 1; index <= store.getNumRecords(); index++) {
                        byte[] record = store.getRecord(index);
                        ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                        DataInputStream dataIn;
                        String entry = (dataIn = new DataInputStream(bytesIn)).readUTF();
                        dataIn.close();
                        bytesIn.close();
                        // saveGame rewrites entries as the name, a space and the level, so only
                        // the text before the first space is compared.
                        String parseEntry = getSplitPart(entry, 1, " ");
                        if (parseEntry.equals(name)) {
                            store.closeRecordStore();
                            return;
                        }
                    }
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
                // A new entry stores the bare name, with no level yet.
                saveListEntry(name, false, 0);
                loadCharacterList();
            }
        }
        // Back, and OK after a name was added, show this canvas again.
        GameMidlet.display.setCurrent(this);
    }

    /**
     * Replaces the whole entry of every record whose field 1 equals name with entry. RMS record
     * ids start at 1, hence i + 1.
     */
    private void updateListEntry(String entry, String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RLS", true)).getNumRecords() > 0) {
                // All entries are read first and then rewritten in place, so record ids stay
                // unchanged.
                String[] entries = new String[store.getNumRecords()];
                ByteArrayInputStream bytesIn = null;
                DataInputStream dataIn = null;
                for (int i = 0; i < entries.length; ++i) {
                    byte[] record = store.getRecord(i + 1);
                    bytesIn = new ByteArrayInputStream(record);
                    dataIn = new DataInputStream(bytesIn);
                    entries[i] = dataIn.readUTF();
                }
                // Only the last pair of streams is closed.
                dataIn.close();
                bytesIn.close();
                ByteArrayOutputStream bytesOut = null;
                DataOutputStream dataOut = null;
                for (int i = 0; i < entries.length; ++i) {
                    String parseEntry = getSplitPart(entries[i], 1, " ");
                    if (parseEntry.equals(name)) {
                        bytesOut = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(bytesOut);
                        dataOut.writeUTF(entry);
                        byte[] recordData = bytesOut.toByteArray();
                        store.setRecord(i + 1, recordData, 0, recordData.length);
                    }
                }
                if (dataOut != null) {
                    dataOut.close();
                    bytesOut.close();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Appends entry as a new "RLS" record when replace is false, or else overwrites record
     * recordId, which must then exist.
     */
    private static void saveListEntry(String entry, boolean replace, int recordId) {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            dataOut.writeUTF(entry);
            byte[] recordData = bytesOut.toByteArray();
            if (!replace) {
                store.addRecord(recordData, 0, recordData.length);
            } else {
                store.setRecord(recordId, recordData, 0, recordData.length);
            }
            store.closeRecordStore();
            dataOut.close();
            bytesOut.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes a character: rebuilds "RLS" without entries whose name field equals name, then
     * deletes its "SCENE" and "ROLE" stores. j ends as the number of kept entries written back at
     * the end.
     */
    private void deleteCharacter(String name) {
        int i = 0;
        int j = 0;

        // keep every entry of the list except the deleted one
        try {
            RecordStore store;
            int numRecords;
            if ((numRecords = (store = RecordStore.openRecordStore("RLS", true)).getNumRecords()) <= 0) {
                store.closeRecordStore();
                return;
            }
            // Every entry whose name differs from name is kept; j counts them.
            this.recordNames = new String[numRecords];

            for (i = 0; i < numRecords; i++) {
                byte[] record = store.getRecord(i + 1);
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(bytesIn);
                String line = dataIn.readUTF();
                dataIn.close();
                bytesIn.close();

                String label = getSplitPart(line, 1, " ");
                if (!label.equals(name)) {
                    this.recordNames[j] = line;
                    j++;
                }
            }

            store.closeRecordStore();
            // Dropping the store and re-adding the kept entries renumbers them from 1 without
            // gaps.
            RecordStore.deleteRecordStore("RLS");
        } catch (Exception ex) {
        }

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("SCENE" + name, true)).getNumRecords() <= 0) {
                store.closeRecordStore();
            } else {
                store.deleteRecord(1);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("SCENE" + name);
            }
        } catch (Exception ex) {
        }
        try {
            // The ROLE store is opened with create true and closed before deleteRecordStore, so
            // the delete finds a store even when no save was made.
            RecordStore store;
            (store = RecordStore.openRecordStore("ROLE" + name, true)).closeRecordStore();
            RecordStore.deleteRecordStore("ROLE" + name);
        } catch (Exception ex) {
        }
        // write the remaining entries back into a fresh list
        try {
            // If the first block failed before "RLS" was dropped, the j entries read so far are
            // added to it again.
            RecordStore store = RecordStore.openRecordStore("RLS", true);

            // Kept entries are re-added in their original order.
            for (i = 0; i < j; i++) {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeUTF(this.recordNames[i]);

                byte[] record = bytesOut.toByteArray();
                store.addRecord(record, 0, record.length);
                dataOut.close();
                bytesOut.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the press-a-key title in state 101. After a game oePak holds a level pak, so "/oe.pak"
     * is opened again; the first call keeps the one the constructor opened. Background and cursor
     * frames are always loaded, other images only when missing.
     */
    private void showTitle() {
        if (!this.firstTitle) {
            oePak = new ResourceArchive("/oe.pak", true);
        } else {
            this.firstTitle = false;
        }

        menuBackground = oePak.loadImage("/m.png");
        // paint draws cursorFrames[menuCursor] for entries 0 to 3, so the sheet must split into at
        // least four frames.
        cursorFrames = GameCanvas.splitImage(oePak.loadImage("/zi.png"), 44, 45);
        if (itemIcons == null) {
            itemIcons = GameCanvas.splitImage(oePak.loadImage("/a.png"), 16, 16);
        }
        if (hudImage == null) {
            hudImage = oePak.loadImage("/bar.png");
        }
        if (barBgImage == null) {
            barBgImage = oePak.loadImage("/bb1.png");
        }
        if (adImage == null) {
            adImage = oePak.loadImage("/ad.png");
        }
        if (borderImages == null) {
            borderImages = GameCanvas.splitImage(oePak.loadImage("/r.png"), 8, 8);
        }
        // The title menu starts on its first entry.
        this.menuCursor = 0;
        gameState = 101;
        if (settings[0] == 1) {
            soundPlayer.play(0);
        }
    }

    /**
     * Main loop. Each pass updates the current state, repaints unless quitting, then yields until
     * frameMillis milliseconds have passed since the pass began.
     */
    public final void run() {
        while (gameState != -1) {
            long passStart = System.currentTimeMillis();
            // runVarScript steps the script itself while scriptBusy is set.
            if (!this.scriptBusy) {
                stepScript();
            }
            // messageTimer only grows here; other code resets it to 1 to show a skill name or to
            // 20 to show a notice.
            this.ticks++;
            this.messageTimer++;
            switch (gameState) {
                case 11:
                    handleInput();
                    // MP is added every 8 ticks and stamina every 6 ticks, both scaled by player
                    // stats.
                    if (this.ticks % 8 == 0) {
                        // A level 4 player gains 5 MP each time, capped at maxMp by addMp.
                        addMp(player.level + 1);
                    }
                    if (this.ticks % 6 == 0) {
                        // 35 agility points give 35 / 10 + 1 = 4 stamina; addStamina adds nothing
                        // while the player is paused.
                        addStamina(player.agilityPoints / 10 + 1);
                    }
                    int index = 0;
                    // Finished effects are removed in place; index is not advanced after a removal
                    // because the next effect has moved into that position.
                    while (index < effects.size()) {
                        Effect effect;
                        if ((effect = (Effect) effects.elementAt(index)).finished) {
                            effects.removeElementAt(index);
                            System.gc();
                            continue;
                        } else {
                            effect.update();
                        }
                        index++;
                    }
                    // Starts at 1 to skip the player at index 0; off-screen monsters do not move.
                    for (int i = 1; i < sprites.size(); i++) {
                        Unit unit = (Unit) sprites.elementAt(i);
                        if (isVisible(unit)) {
                            updateMonster(unit);
                        }
                    }
                    break;
                case 14:
                    // A 2000 ms message at 80 ms per pass closes on the 25th pass, since 25 times
                    // 80 is 2000.
                    this.elapsed += frameMillis;
                    this.messageBox.animate();
                    if (this.elapsed >= this.messageDuration) {
                        closeMessage();
                    }
                    break;
                case 45:
                    try {
                        // State 45 pauses the loop for two seconds on each pass.
                        Thread.sleep(2000L);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 100:
                    // Loading is spread over ticks 1, 18, 36 and 50. The archive and
                    // temporary image are released at tick 50.
                    if (this.ticks == 1) {
                        // The splash archive and its images live only until tick 50.
                        splashPak = new ResourceArchive("/ma.pak", true);
                        this.splashImage = splashPak.loadImage("/mo.png");
                        break;
                    } else if (this.ticks == 18) {
                        this.splashImage = splashPak.loadImage("/sp.png");
                        this.skillIcons = GameCanvas.splitImage(imageLoader.loadImage("/mf.png"), 16, 16);
                        break;
                    } else if (this.ticks == 36) {
                        this.splashImage = splashPak.loadImage("/m8.png");
                        break;
                    } else if (this.ticks == 50) {
                        this.splashImage = null;
                        splashPak = null;
                        showTitle();
                        break;
                    }
                    break;
                case 102:
                    if (this.cursorRow == 2 || this.cursorRow == 0) {
                        this.infoMenu.animate();
                        break;
                    }
            }
            // After quitting no repaint is asked for; the loop then ends and the MIDlet quits.
            if (gameState != -1) {
                refreshScreen();
            }
            // Yields until frameMillis has passed, so a short pass is padded and a long one is not
            // padded at all.
            while (System.currentTimeMillis() - passStart < frameMillis) {
                Thread.yield();
            }
        }
        if (gameState == -1) {
            GameMidlet.quit();
        }
    }

    /**
     * Draws image by its top-left corner, or nothing when it is null, so optional images can be
     * passed unchecked.
     */
    public static void drawImage(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Angles and the mirror flag map to the MIDP Sprite transforms. Any other angle draws the
     * image unchanged. A new image is created on every call.
     */
    public static void drawRotatedImage(Graphics graphics, Image image, int x, int y, int angle) {
        // maps the angle (or the 8192 mirror flag) to an image transform
        int transform = Sprite.TRANS_NONE;
        // Angles count counterclockwise while the Sprite rotations turn clockwise, so 90 maps to
        // TRANS_ROT270 and 270 to TRANS_ROT90.
        switch (angle) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            default:
                break;
        }
        graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the index of the category whose cumulative categorySizes span contains itemId. For
     * sizes {10,20}, itemId 15 returns 1. It returns -1 when itemId is at or beyond the total.
     */
    private static int itemCategory(int itemId) {
        int end = 0;
        int length = categorySizes.length;
        for (int category = 0; category < length; category++) {
            if ((end += categorySizes[category]) > itemId) {
                return category;
            }
        }
        return -1;
    }

    /**
     * Type 0 builds the 5x3 bag grid right of centre, with per-cell counts taken from bagGrades.
     * Any other type builds the fixed icon grid left of centre.
     */
    private GridMenu createItemGrid(int menuType) {
        GridMenu menu;
        if (menuType == 0) {
            menu = new GridMenu(itemIconsFor(bagItemIds), (GameCanvas.screenWidth / 2) + 2, 30, 5, 3);
            menu.grades = bagGrades;
        } else {
            menu = new GridMenu(itemIconsFor(shopItemIds), (GameCanvas.screenWidth / 2) - 62, 30, 5, 3);
        }
        menu.cellWidth = 17;
        menu.cellHeight = 17;
        menu.padding = 1;
        menu.showBorder = false;
        menu.autoCenter = false;
        menu.activate();
        menu.wrap = true;
        menu.reset();
        return menu;
    }

    /**
     * One row holds equipSlotCount cells, with counts taken from equippedGrades.
     */
    private GridMenu createEquipRow() {
        GridMenu menu;
        (menu = new GridMenu(itemIconsFor(equippedIds), 0, 0, equipSlotCount, 1)).grades = equippedGrades;
        menu.setBounds(equipSlotX, equipSlotY, equipSlotWidths, equipSlotHeights);
        menu.showBorder = false;
        menu.autoCenter = false;
        menu.setVisible(true);
        menu.wrap = true;
        menu.pulse = true;
        menu.reset();
        return menu;
    }

    /**
     * Builds icons parallel to ids; an id indexes itemIcons directly and -1 leaves the cell null,
     * so every other id must be below itemIcons.length.
     */
    private Image[] itemIconsFor(byte[] ids) {
        int length;
        Image[] icons = new Image[(length = ids.length)];
        for (int i = 0; i < length; i++) {
            if (this.itemIcons[6] == null) {
                System.out.println("uuuuuuuuuuuuuuu");
            }
            if (ids[i] >= 0) {
                icons[i] = this.itemIcons[ids[i]];
            }
        }
        return icons;
    }

    /**
     * Draws the text four times in outlineColor, offset one pixel left, right, up and down, then
     * once in textColor on top, anchored at its top-left corner.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits text into lines no wider than maxWidth pixels in defaultFont, and also at each
     * newline. A '\n' is appended so the final line is always emitted, which means an empty string
     * yields one empty line. When the width limit is reached, the character that crossed it starts
     * the next line. A newline character itself is skipped.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineCount = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String padded;
        int length = (padded = new StringBuffer().append(text).append('\n').toString()).length();
        for (int i = 0; i < length; i++) {
            // Width grows before the test, so the character that reaches maxWidth ends the line
            // and starts the next. With 10-pixel characters and maxWidth 30, "abcd" gives "ab" and
            // "cd".
            if ((lineWidth += GameCanvas.defaultFont.charWidth(padded.charAt(i))) >= maxWidth || padded.charAt(i) == '\n') {
                lines.addElement(new String(padded.substring(lineStart, i)));
                lineWidth = padded.charAt(i) == '\n' ? 0 : GameCanvas.defaultFont.charWidth(padded.charAt(i));
                lineStart = i;
                if (padded.charAt(i) == '\n') {
                    lineStart++;
                }
            }
        }
        String[] result = new String[(lineCount = lines.size())];
        for (int i = 0; i < lineCount; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Starts a session for playerName: resets the player, item and skill tables, bag and
     * equipment, runs "/var.s" to build the variables, then either reads the ROLE save and queues
     * two script lines that reload its level and map, or queues "/start.s" for a new game.
     * fromSave is hasSave, set from whether the ROLE store has records.
     */
    private void loadGame(boolean fromSave) {
        Effect.frameCache[4] = loadCachedImages(imageLoader, "/m6.png", Effect.frameWidths[4], Effect.frameHeights[4], true, false);
        showLoading("");
        unitRecords = oePak.getDecompressed("/x.spr");
        player = new Unit(0, 0);
        player.variant = 1;
        this.nextLevelExp = computeNextLevelExp();
        armTable = oePak.getDecompressed("/arm.g");
        // The count is big-endian: the high byte is shifted and the low byte masked against sign
        // extension, so bytes 0x01 and 0x90 give 400.
        int itemCount = armTable[0] << 8 | armTable[1] & 0xFF;
        this.armNames = new String[itemCount];
        this.armDescriptions = new String[itemCount];
        loadTable("/arm.ini", this.armNames, this.armDescriptions);
        skillTable = oePak.getDecompressed("/sk.g");
        // Same two-byte count header as the arm table. It sizes skillNames, skillNotes and
        // skillLevels, and loadGame reads and writes exactly that many level bytes.
        int skillCount = skillTable[0] << 8 | skillTable[1] & 0xFF;
        this.skillNames = new String[skillCount];
        this.skillNotes = new String[skillCount];
        loadTable("/sk.ini", this.skillNames, this.skillNotes);
        this.cameraY = 0;
        this.cameraX = 0;
        this.returnState = -1;
        this.returnY = -1;
        this.returnX = -1;
        skillLevels = new byte[skillCount];
        // The bag always has 30 slots; saving and loading loop over exactly 30.
        bagItemIds = new byte[30];
        bagGrades = new byte[30];
        int index = 0;
        for (int i = 29; i >= 0; i--) {
            bagItemIds[i] = -1;
            bagGrades[i] = 0;
        }
        // An id of -1 marks an empty slot, which itemIconsFor leaves null.
        for (int i = equipSlotCount - 1; i >= 0; i--) {
            equippedIds[i] = -1;
            equippedGrades[i] = 0;
        }
        for (int i = skillCount - 1; i >= 0; i--) {
            skillLevels[i] = 0;
        }
        // Entries 0 and 2 start at level 1. selectedSkill starts at 2.
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        selectedSkill = 2;
        gameState = 13;
        refreshScreen();
        // "/var.s" runs to its end here, so the variables exist before the save's values are read
        // into them.
        runVarScript();
        if (fromSave) {
            try {
                RecordStore store;
                if ((store = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(this.playerName).toString(), true)).getNumRecords() <= 0) {
                    // With no record the method returns early, so player.spellType is not set from
                    // selectedSkill.
                    gameMode = 3;
                    store.closeRecordStore();
                    return;
                }
                gameMode = 5;
                // Clearing the queue leaves only the two lines added at the end to run.
                scriptLines.removeAllElements();
                // A single-space loadedPak matches no path, so the queued "M" line always opens
                // the saved pak.
                this.loadedPak = " ";
                showLoading("");
                refreshScreen();
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                DataInputStream dataIn;
                // This layout must match saveGame field for field and in the same order. Any
                // field added, removed or resized on one side shifts every later read.
                int variableCount = (dataIn = new DataInputStream(bytesIn)).readShort();
                // The saved count drives the loop, so variables must already hold at least that
                // many Option entries.
                for (index = 0; index < variableCount; index++) {
                    ((Option) variables.elementAt(index)).value = dataIn.readInt();
                }
                this.cameraX = dataIn.readShort();
                this.cameraY = dataIn.readShort();
                player.level = dataIn.readShort();
                player.exp = dataIn.readInt();
                player.gold = dataIn.readInt();
                this.nextLevelExp = dataIn.readInt();
                player.hp = dataIn.readInt();
                player.maxHp = dataIn.readInt();
                player.mp = dataIn.readInt();
                player.maxMp = dataIn.readInt();
                player.attack = dataIn.readInt();
                player.defense = dataIn.readInt();
                player.posX = dataIn.readShort();
                player.posY = dataIn.readShort();
                player.screenPosX = dataIn.readShort();
                player.screenPosY = dataIn.readShort();
                player.direction = dataIn.readByte();
                player.stamina = dataIn.readInt();
                player.maxStamina = dataIn.readInt();
                player.attributePoints = dataIn.readShort();
                player.skillPoints = dataIn.readShort();
                player.strengthPoints = dataIn.readShort();
                player.agilityPoints = dataIn.readShort();
                player.vitalityPoints = dataIn.readShort();
                player.energyPoints = dataIn.readShort();
                player.hitRate = dataIn.readByte();
                this.returnState = dataIn.readByte();
                selectedSkill = dataIn.readByte();
                for (index = 0; index < skillCount; index++) {
                    skillLevels[index] = dataIn.readByte();
                }
                for (index = 0; index < 30; index++) {
                    bagItemIds[index] = dataIn.readByte();
                    bagGrades[index] = dataIn.readByte();
                }
                for (index = 0; index < equipSlotCount; index++) {
                    equippedIds[index] = dataIn.readByte();
                    equippedGrades[index] = dataIn.readByte();
                }
                // Length prefixes are read as signed bytes, so each saved string must encode to at
                // most 127 bytes.
                byte[] pakBytes = new byte[dataIn.readByte()];
                dataIn.read(pakBytes);
                this.savedPak = new String(pakBytes);
                byte[] mapBytes = new byte[dataIn.readByte()];
                dataIn.read(mapBytes);
                // This is the map name that saveGame wrote from currentMapName. It is replayed
                // below through addLine with a "6" prefix rather than stored directly.
                String mapName = new String(mapBytes);
                this.savedCameraX = this.cameraX;
                this.savedCameraY = this.cameraY;
                this.savedPosX = player.posX;
                this.savedPosY = player.posY;
                this.savedScreenPosX = player.screenPosX;
                this.savedScreenPosY = player.screenPosY;
                this.savedDirection = player.direction;
                this.returnX = dataIn.readShort();
                this.returnY = dataIn.readShort();
                // returnState appears twice in the record, and saveGame writes it twice. The
                // second read overwrites the first.
                this.returnState = dataIn.readByte();
                byte[] returnPakBytes = new byte[dataIn.readByte()];
                dataIn.read(returnPakBytes);
                this.returnPak = new String(returnPakBytes);
                byte[] returnScriptBytes = new byte[dataIn.readByte()];
                dataIn.read(returnScriptBytes);
                this.returnScript = new String(returnScriptBytes);
                player.rage = dataIn.readInt();
                System.out.println(new StringBuffer().append("role.nuzhi=").append(player.rage).toString());
                lineIndex = 0;
                addLine(new StringBuffer().append("M").append(this.savedPak).toString());
                addLine(new StringBuffer().append("6").append(mapName).toString());
                dataIn.close();
                bytesIn.close();
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            // Mode 3 lets the run loop execute the queued lines; a read error also arrives here
            // with whatever was read so far.
            gameMode = 3;
        } else {
            // A new game starts from "/start.s" in the common archive.
            loadScript(imageLoader, "/start.s");
            gameMode = 3;
        }
        player.spellType = selectedSkill;
    }

    /**
     * Parses a comma-separated list into pairs. Even-numbered fields go to names and odd-numbered
     * fields to values at index field/2. "a,1,b,2," gives a/1 and b/2. Text after the last comma
     * is ignored.
     */
    private static void loadTable(String name, String[] names, String[] values) {
        String text = oePak.getString(name);
        int field = 0;
        int fieldStart = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == ',') {
                if (field % 2 == 0) {
                    names[field / 2] = new String(text.substring(fieldStart, i));
                } else {
                    values[field / 2] = new String(text.substring(fieldStart, i));
                }
                field++;
                fieldStart = i + 1;
            }
        }
    }

    /**
     * Saves the current character: the list label becomes the name, a space, the level and a
     * suffix, then all fields go to record 1 of "ROLE" plus the name. Errors are dropped, and one
     * thrown before the record is written leaves the previous save as it was.
     */
    private void saveGame() {
        updateListEntry(new StringBuffer().append(this.playerName).append(" ").append(player.level).append("\u7ea7").toString(), this.playerName);
        try {
            ByteArrayOutputStream bytesOut;
            DataOutputStream dataOut = new DataOutputStream(bytesOut = new ByteArrayOutputStream());
            // The count written first tells loadGame how many variable values follow.
            int variableCount = variables.size();
            dataOut.writeShort(variableCount);
            int index = 0;
            for (int i = 0; i < variables.size(); i++) {
                dataOut.writeInt(((Option) variables.elementAt(i)).value);
            }
            dataOut.writeShort(this.cameraX);
            dataOut.writeShort(this.cameraY);
            // The next block of writes follows loadGame's reads one for one, including the
            // repeated returnState byte.
            dataOut.writeShort(player.level);
            dataOut.writeInt(player.exp);
            dataOut.writeInt(player.gold);
            dataOut.writeInt(this.nextLevelExp);
            dataOut.writeInt(player.hp);
            dataOut.writeInt(player.maxHp);
            dataOut.writeInt(player.mp);
            dataOut.writeInt(player.maxMp);
            dataOut.writeInt(player.attack);
            dataOut.writeInt(player.defense);
            dataOut.writeShort(player.posX);
            dataOut.writeShort(player.posY);
            dataOut.writeShort(player.screenPosX);
            dataOut.writeShort(player.screenPosY);
            dataOut.writeByte(player.direction);
            dataOut.writeInt(player.stamina);
            dataOut.writeInt(player.maxStamina);
            dataOut.writeShort(player.attributePoints);
            dataOut.writeShort(player.skillPoints);
            dataOut.writeShort(player.strengthPoints);
            dataOut.writeShort(player.agilityPoints);
            dataOut.writeShort(player.vitalityPoints);
            dataOut.writeShort(player.energyPoints);
            dataOut.writeByte(player.hitRate);
            dataOut.writeByte(this.returnState);
            dataOut.writeByte(selectedSkill);
            index = 0;
            for (int skillCount = skillLevels.length; index < skillCount; index++) {
                dataOut.writeByte(skillLevels[index]);
            }
            for (int i = 0; i < 30; i++) {
                dataOut.writeByte(bagItemIds[i]);
                dataOut.writeByte(bagGrades[i]);
            }
            for (int i = 0; i < equipSlotCount; i++) {
                dataOut.writeByte(equippedIds[i]);
                dataOut.writeByte(equippedGrades[i]);
            }
            // Each string is prefixed by a single byte with its encoded length, and loadGame reads
            // it back with readByte.
            dataOut.writeByte(this.savedPak.getBytes().length);
            dataOut.write(this.savedPak.getBytes());
            dataOut.writeByte(this.currentMapName.getBytes().length);
            dataOut.write(this.currentMapName.getBytes());
            dataOut.writeShort(this.returnX);
            dataOut.writeShort(this.returnY);
            dataOut.writeByte(this.returnState);
            dataOut.writeByte(this.returnPak.getBytes().length);
            dataOut.write(this.returnPak.getBytes());
            dataOut.writeByte(this.returnScript.getBytes().length);
            dataOut.write(this.returnScript.getBytes());
            dataOut.writeInt(player.rage);
            RecordStore store;
            // Record 1 is replaced when the store has records; otherwise the data is added as its
            // first record.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(this.playerName).toString(), true)).getNumRecords() > 0) {
                store.setRecord(1, bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
            } else {
                store.addRecord(bytesOut.toByteArray(), 0, bytesOut.toByteArray().length);
            }
            store.closeRecordStore();
            dataOut.close();
            bytesOut.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Empties sprites, player included, and the image cache. Nulling the old arrays before
     * System.gc lets them be collected before new ones are allocated. Effect.frameCache keeps its
     * own references to frame arrays returned earlier.
     */
    private static void clearCache() {
        sprites.removeAllElements();
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity][1];
        cacheCount = 0;
    }

    /** Copies a region of the image and makes every pixel of the transparent key color fully transparent. */
    public static Image removeBackground(Image image, int x, int y, int w, int h) {
        Image region = Image.createImage(w, h);
        Graphics g = region.getGraphics();
        // The key color under the region makes its alpha-transparent pixels transparent too.
        g.setColor(GameCanvas.fillColor);
        g.fillRect(0, 0, w, h);
        g.drawImage(image, x * -1, y * -1, Graphics.TOP | Graphics.LEFT);
        System.gc();
        int[] rgb = new int[w * h];
        region.getRGB(rgb, 0, w, 0, 0, w, h);
        System.gc();
        // The loop is unrolled ten pixels at a time over the largest multiple of ten, and the
        // second loop does the rest; for 37 pixels, indices 0 to 29 go here and 30 to 36 below.
        for (int i = 0; i < rgb.length / 10 * 10; i++) {
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
            i++;
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
        }
        for (int i = rgb.length / 10 * 10; i < rgb.length; i++) {
            if (rgb[i] == GameCanvas.transparentColor) {
                rgb[i] = 0;
            }
        }
        // processAlpha true keeps the zeroed pixels fully transparent.
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Returns the frames for path from the cache, or loads, splits and stores them. The key is the
     * path alone, so a later call with other sizes or flags gets the first result. With rotate, n
     * frames become 4n in blocks: as loaded, then TRANS_ROT270, ROT180 and ROT90, so frame i
     * turned 90 degrees counterclockwise sits at i + n. Mirror applies only without rotate and
     * gives 2n frames.
     */
    public final Image[] loadCachedImages(ResourceArchive archive, String path, int frameWidth, int frameHeight, boolean rotate, boolean mirror) {
        Image[] frames;
        int cached = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (path.compareTo(cacheKeys[i]) == 0) {
                cached = i;
                break;
            }
        }
        if (cached == -1) {
            cacheKeys[cacheCount] = path;
            Image sheet = archive.loadImage(path);
            cacheImages[cacheCount] = GameCanvas.splitImage(sheet, frameWidth, frameHeight);
            if (rotate) {
                // appends the frames rotated by three quarter turns
                int count = cacheImages[cacheCount].length;
                Image[] rotated = new Image[count * 4];
                for (int i = 0; i < count; i++) {
                    rotated[i] = cacheImages[cacheCount][i];
                    rotated[i + count] = Image.createImage(rotated[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT270);
                    rotated[i + count * 2] = Image.createImage(rotated[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180);
                    rotated[i + count * 3] = Image.createImage(rotated[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT90);
                }
                cacheImages[cacheCount] = rotated;
            } else if (mirror) {
                // appends the mirrored frames
                int count = cacheImages[cacheCount].length;
                frames = new Image[count * 2];
                for (int i = 0; i < count; i++) {
                    frames[i] = cacheImages[cacheCount][i];
                    frames[count + i] = Image.createImage(frames[i], 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR);
                }
                cacheImages[cacheCount] = frames;
            }
            cacheCount++;
            frames = cacheImages[cacheCount - 1];
        } else {
            frames = cacheImages[cached];
        }
        return frames;
    }

    /**
     * True only when the store has at least one record; opening with create true leaves an empty
     * store behind for a name that did not exist.
     */
    private static boolean checkRecordExists(String storeName) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * The threshold depends on the current level and, from level 3 on, scales the previous
     * threshold held in nextLevelExp. For level 3 and nextLevelExp 1000 the result is
     * 1000*200/105 = 1904.
     * For level 7 it is nextLevelExp*162/105.
     */
    private int computeNextLevelExp() {
        // Levels 0 to 2 return fixed thresholds and ignore nextLevelExp.
        if (player.level == 0) {
            return 100;
        }
        if (player.level == 1) {
            return 400;
        }
        if (player.level == 2) {
            return 1000;
        }
        if (player.level > 2 && player.level < 7) {
            return (this.nextLevelExp * (200 - (player.level - 3) * 10)) / 105;
        }
        // Levels 11 to 19 divide by 102 instead of 105; from level 30 on the threshold grows 2%
        // per level, so 50000 becomes 51000.
        if (player.level >= 7 && player.level <= 10) {
            return (this.nextLevelExp * (170 - (player.level - 6) * 8)) / 105;
        }
        if (player.level >= 11 && player.level < 20) {
            return (this.nextLevelExp * (150 - (player.level - 10) * 5)) / 102;
        }
        if (player.level >= 20 && player.level < 30) {
            return (this.nextLevelExp * (130 - (player.level - 19) * 2)) / 105;
        }
        return (this.nextLevelExp * 102) / 100;
    }

    private void levelUp() {
        // computeNextLevelExp runs before level is incremented, so it uses the old level's formula.
        // Moving the increment earlier changes every threshold.
        this.nextLevelExp = computeNextLevelExp();
        // Growth uses integer math: maxHp 200 becomes 220, maxMp 100 becomes 115 and maxStamina 50
        // becomes 52; current values are refilled to the new maxima.
        player.maxHp = (player.maxHp * 110) / 100;
        player.hp = player.maxHp;
        player.maxMp = (player.maxMp * 115) / 100;
        player.mp = player.maxMp;
        player.maxStamina = (player.maxStamina * 105) / 100;
        player.stamina = player.maxStamina;
        // Each level gives five attribute points and one skill point.
        player.attributePoints += 5;
        player.skillPoints++;
        player.level++;
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }
    }

    /**
     * Switches the level archive. It always shows the loading state and records requestedPak;
     * unless the path is already open it drops level images, units and cached sheets, opens the
     * new pak as oePak and records it in savedPak and loadedPak.
     */
    private void loadLevel(String pakPath) {
        System.out.println(new StringBuffer().append("wwwwwwwwww=").append(pakPath).toString());
        gameState = 13;
        this.requestedPak = pakPath;
        pakPath.equals("/13.pak");
        // Loading the path already loaded returns without reloading, but gameState and
        // requestedPak are still set.
        if (this.loadedPak.compareTo(pakPath) == 0) {
            return;
        }
        clearLevelCache();
        clearCache();
        // The old archive is released and collected before the new one is opened.
        oePak = null;
        System.gc();
        this.savedPak = pakPath;
        this.loadedPak = pakPath;
        oePak = new ResourceArchive(pakPath, true);
    }

    /**
     * First map column under the left screen edge: cameraX -40 with 16-pixel tiles gives 2. The
     * guard returns 0 before a level has set tileWidth.
     */
    private int firstVisibleCol() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        return Math.abs(this.cameraX) / this.tileWidth;
    }

    private int firstVisibleRow() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(this.cameraY) / this.tileHeight;
    }

    /**
     * A 20-column map of 16-pixel tiles on a 240-pixel screen with cameraX -80 ends exactly at
     * 240, so 15 columns; at any other offset a 16th, partly shown column is drawn.
     */
    private int visibleCols() {
        return this.mapCols * this.tileWidth + this.cameraX == GameCanvas.screenWidth ? this.screenCols : this.screenCols + 1;
    }

    /**
     * Same as visibleCols, applied to rows against the screen height.
     */
    private int visibleRows() {
        return this.mapRows * this.tileHeight + this.cameraY == GameCanvas.screenHeight ? this.screenRows : this.screenRows + 1;
    }

    /**
     * Cells are stored row by row, so (col, row) is cell mapCols times row plus col.
     */
    private byte tileAt(int col, int row, int layer) {
        return layerByteAt(this.mapCols * row + col, layer);
    }

    /**
     * The map data has a 4-byte header, then two bytes per cell. layer picks the byte within the
     * cell, and the absolute value is returned.
     */
    private byte layerByteAt(int cell, int layer) {
        return (byte) Math.abs(this.mapData[cell * 2 + layer + 4]);
    }

    /**
     * Returns the signed byte at dataOffset and advances by one; the level loader reads the header
     * and the scene table with it.
     */
    private byte nextByte() {
        byte value = this.mapData[this.dataOffset];
        this.dataOffset++;
        return value;
    }

    /**
     * Script command '3': loads a map variant from the current oePak, rebuilds the sprite list
     * with the player as entry 0, parses the header and scene triggers, loads the tile sheet and
     * sizes the scroll buffers. gameMode is 4 during the load and 3 after it.
     */
    private boolean loadLevel(String baseName, String mapFile, int variantCount) {
        gameMode = 4;
        cameraY = 0;
        cameraX = 0;
        fullRedraw = true;
        // The running script's name is kept as the map name; saveGame stores it so a load can run
        // it again.
        currentMapName = loadedScript;
        if (chapterMenu != null) {
            chapterMenu = null;
        }
        sceneNames = null;
        clearCache();
        clearLevelCache();
        lastUnitId = 0;
        sprites.addElement(player);
        player.reset();
        levelStartTurn = player.frame;
        // a random variant number is inserted after the first two characters of the file name
        int variant = Math.abs(random2.nextInt()) % variantCount;
        String varSuffix = "-" + variant;
        // For baseName "/1.map" and variant 2 the file is "/1-2.map". variantCount must be at
        // least 1, since a modulo by 0 throws.
        String fileName = baseName.substring(0, 2) + varSuffix + baseName.substring(2);
        dataOffset = 0;
        mapData = oePak.getDecompressed(fileName);
        // Header values are single signed bytes, so map and tile dimensions must stay at or below
        // 127.
        mapCols = nextByte();
        mapRows = nextByte();
        tileWidth = nextByte();
        tileHeight = nextByte();
        // Skips the cell bytes to reach the scene table; layerByteAt reads cells from their fixed
        // offset instead.
        dataOffset += mapCols * mapRows * collisionLayers;
        int sceneCount = nextByte();
        sceneNames = new String[sceneCount];
        sceneIds = new int[sceneCount];
        for (int i = 0, idx = 0; i < sceneCount; i++) {
            // Each trigger is a big-endian 16-bit cell index, a one-byte name length and the name
            // bytes; handleMove matches the cell it enters and loads "/" plus the name.
            int sceneId = (nextByte() << 8) | (nextByte() & 0xFF);
            int nameLen = nextByte();
            sceneIds[idx] = sceneId;
            // The name is decoded with the platform default encoding.
            sceneNames[idx] = new String(mapData, dataOffset, nameLen);
            dataOffset += nameLen;
            idx++;
        }
        emptyTile = nextByte();
        loadMap(mapFile);
        // screenCols and screenRows count the tiles that fit fully on screen. The buffers get one
        // extra tile so a partly scrolled edge still fits: a 240 px screen with 16 px tiles gives
        // 15, and the buffer is 256 px wide.
        screenCols = GameCanvas.screenWidth / tileWidth;
        screenRows = GameCanvas.screenHeight / tileHeight;
        mapBuffer = Image.createImage((screenCols + 1) * tileWidth, (screenRows + 1) * tileHeight);
        rowBuffer = Image.createImage((screenCols + 1) * tileWidth, tileHeight);
        gameMode = 3;
        return true;
    }

    /**
     * Drops effects, tile images and both scroll buffers; loadMap calls it again before loading
     * tiles.
     */
    private void clearLevelCache() {
        effects.removeAllElements();
        tileImages = null;
        mapBuffer = null;
        rowBuffer = null;
        System.gc();
    }

    /**
     * Splits the tile sheet into tileWidth by tileHeight images; tile number n in the map data
     * draws tileImages[n - 1].
     */
    private void loadMap(String mapFile) {
        clearLevelCache();
        tileImages = GameCanvas.splitImage(oePak.loadImage(mapFile), tileWidth, tileHeight);
        System.gc();
    }

    /**
     * Returns the first trigger whose cell index matches and whose name is set, or -1.
     */
    private int findTrigger(int sceneId) {
        for (int i = 0, end = sceneIds.length; i < end; i++) {
            if (sceneId == sceneIds[i] && sceneNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keys 20 and 22 and the 5 key count as select; state 28 uses this to spend a skill point.
     */
    public static boolean isSelectKey(int keyCode) {
        return keyCode == 22 || keyCode == KEY_NUM5 || keyCode == 20;
    }

    /**
     * Acts only while no action is running. A blocked step into a unit runs that unit's touch
     * script first; otherwise actionPending false casts player.spellType and true starts the basic
     * attack combo.
     */
    private void handleAction() {
        if (player.actionActive == 0) {
            Unit unit = null;
            // The script branch needs a found sprite and a blockedCell inside the map's cell count.
            if (!canPlaceAt(player) && !dialogPending && !hitWall
                    && (unit = findUnitById(hitUnitId)) != null
                    && blockedCell >= 0 && blockedCell < mapCols * mapRows) {
                if (unit.touchScript != null) {
                    loadScript(oePak, unit.touchScript);
                }
                gameMode = 3;
                return;
            }
            if (!dialogPending) {
                // A non-zero skill field 1 refuses the action here unless dialogPending is set.
                if (skillValue(player.spellType, 1) != 0) {
                    player.showMessage("这边不行", 500);
                    return;
                }
            }
            if (!actionPending) {
                if (player.spellType >= 0) {
                    // The bonus is applied only when column 8 is 1 and the player's mp reaches
                    // the column 5 threshold.
                    if (skillValue(player.spellType, 8) == 1 && player.mp >= skillValue(player.spellType, 5)) {
                        addHp(calcUpgradedValue(player.spellType));
                    }
                    // Skill 0 is refused at full health.
                    if (player.spellType == 0 && player.hp >= player.maxHp) {
                        player.showMessage("生命值已满", 500);
                        return;
                    } else {
                        // The cast uses action kind 2 and passes skill field 9 where attacks pass
                        // their length in milliseconds.
                        player.startAction((byte) 2, skillValue(player.spellType, 9));
                        return;
                    }
                }
            } else {
                // quick repeated presses raise the attack step
                if (player.actionKind == 0) {
                    // lastKeyTime holds when the previous attack was due to end, so the 500 ms
                    // window counts from that moment rather than from the previous press.
                    elapsedMs = System.currentTimeMillis() - lastKeyTime;
                    if (!currentPak.equals("/13.pak")) {
                        // A press under 500 ms after lastKeyTime raises comboStep by one, up to 4,
                        // then wraps to 0. A slower press resets it to 0.
                        comboStep = (elapsedMs < 500L) ? (comboStep < 4 ? comboStep + 1 : 0) : 0;
                    } else {
                        comboStep = 0;
                    }
                }
                // Only steps 0 to 2 start an attack, lasting 500, 1000 and 1500 ms. For steps 3
                // and 4, attackMillis keeps its previous value.
                if (comboStep == 0) {
                    player.startAction((byte) 1, 500);
                    player.tier = comboStep + 1;
                    attackMillis = 500;
                } else if (comboStep == 1) {
                    player.startAction((byte) 1, 1000);
                    player.tier = comboStep + 1;
                    attackMillis = 1000;
                } else if (comboStep == 2) {
                    player.startAction((byte) 1, 1500);
                    player.tier = comboStep + 1;
                    attackMillis = 1500;
                }
                actionPending = false;
                lastKeyTime = System.currentTimeMillis() + attackMillis;
                if (comboStep > 6) {
                    comboStep = 0;
                }
            }
        }
    }

    /**
     * applyItemStats receives the old id, so it has to run before the slot is overwritten with -1.
     */
    private void clearSlot(int slot) {
        applyItemStats(bagItemIds[slot], 1, slot);
        bagItemIds[slot] = -1;
        // bagMenu may be closed, so its icon is cleared only when it exists.
        if (bagMenu != null) {
            bagMenu.images[slot] = null;
        }
        bagGrades[slot] = 0;
    }

    /**
     * Opens the five-entry system menu centred on screen in state 18; the labels are a fresh copy
     * of systemMenuItems.
     */
    private void openSystemMenu() {
        int length;
        String[] labels = new String[length = systemMenuItems.length];
        for (int i = 0; i < length; i++) {
            labels[i] = systemMenuItems[i];
        }
        systemMenu = new GridMenu(null, labels, 22, 12, length, 1, 65, true, true);
        systemMenu.centerVertically();
        systemMenu.activate();
        systemMenu.setVisible(true);
        gameState = 18;
    }

    /**
     * Dispatches a key by gameState after normalizeKey maps it to a game code: 1, 2, 5 and 6 are
     * the directions with 2 left and 5 right, 4 also moves left in the skill panel, 20 is fire, 21
     * and -11 are back, 22 is the other soft key, and the digit constants select skills. All input
     * is ignored while inputLocked is set.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        int key = GameCanvas.normalizeKey(keyCode);
        switch (gameState) {
            case 11:
                switch (key) {
                    case 1:
                        // During an action of kind 1 the direction keys set no flags.
                        if (player.actionKind != 1) {
                            upHeld = true;
                        }
                        break;
                    case 2:
                        if (player.actionKind != 1) {
                            leftHeld = true;
                        }
                        break;
                    case 5:
                        if (player.actionKind != 1) {
                            rightHeld = true;
                        }
                        break;
                    case 6:
                        if (player.actionKind != 1) {
                            downHeld = true;
                        }
                        break;
                    case 20:
                        if (player.actionKind != 1) {
                            // actionPending true makes handleAction start the attack combo, and it
                            // is cleared right after.
                            actionPending = true;
                            handleAction();
                            actionPending = false;
                        }
                        break;
                    case 21:
                        // Menus, the system menu and skills are blocked while "/13.pak" is the
                        // current pak.
                        if (!currentPak.equals("/13.pak")) {
                            mainMenuShown = true;
                            // The main menu icons are loaded each time it opens, three 18-pixel
                            // cells near the bottom of the screen.
                            Image[] images = GameCanvas.splitImage(imageLoader.loadImage("/i.png"), 16, 16);
                            mainMenu = new GridMenu(images, (GameCanvas.screenWidth - 90) / 2, GameCanvas.screenHeight - 75, 1, 3);
                            mainMenu.reset();
                            mainMenu.cellWidth = 18;
                            mainMenu.cellHeight = 18;
                            mainMenu.hints = categoryNames;
                            mainMenu.activate();
                            gameState = 16;
                        }
                        break;
                    case 22:
                        if (!currentPak.equals("/13.pak")) {
                            openSystemMenu();
                        }
                        break;
                    case KEY_NUM0:
                        // Rage mode starts whatever the current rage; drawHud drains rage by 5 per
                        // frame and resets the multiplier to 1 once it reaches 0.
                        rageActive = true;
                        damageMultiplier = 3;
                        break;
                    case KEY_NUM1:
                        if (!currentPak.equals("/13.pak")) {
                            if (!dialogPending && skillValue(player.spellType, 1) != 0) {
                                player.showMessage("这边不行", 500);
                                return;
                            }
                            // Key 1 maps to slot 0 and keys 2 to 8 to slots 1 to 7, so
                            // skillLevels needs at least 8 entries.
                            int slot = key - KEY_NUM1;
                            if (skillLevels[slot] > 0) {
                                player.spellType = slot;
                                messageTimer = 1;
                            } else {
                                player.showMessage("魔法不足", 500);
                            }
                            // Key 1 always starts a 3000 ms tier 3 action, even when the slot has
                            // no level.
                            player.startAction((byte) 1, 3000);
                            player.tier = 3;
                        }
                        break;
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                        if (!currentPak.equals("/13.pak")) {
                            // KEY_NUM2 to KEY_NUM8 pick slots 1 to 7 and act at once through
                            // handleAction with actionPending false, so the skill is cast.
                            int slot = key - KEY_NUM1;
                            if (skillLevels[slot] > 0) {
                                player.spellType = slot;
                                messageTimer = 1;
                                handleAction();
                            } else {
                                player.showMessage("魔法不足", 500);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                // Any key leaves state 12 and resumes the script in play.
                gameMode = 3;
                gameState = 11;
                return;
            case 14:
                if (key != 20 && key != 22 && key != 21 && key != -11) {
                    break;
                }
                closeMessage();
                return;
            case 16:
                mainMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                mainMenu = null;
                gameState = 11;
                return;
            case 17:
                // rows 3 means the attribute list has focus: up and down move it, and right, 5 or
                // fire spend a point through onMenuAction.
                if (statusMenu.rows == 3) {
                    if (key == 1 || key == 6) {
                        attributeMenu.handleKey(key);
                    }
                    if (key == 5 || key == KEY_NUM5 || key == 20) {
                        onMenuAction(attributeMenu, 0, attributeMenu.getSelected());
                    }
                }
                // Key 22 toggles between the seven-line status list and the attribute list; paint
                // draws the attribute list only when scrollRow is 7.
                if (key == 22) {
                    if (statusMenu.rows == 7) {
                        statusMenu.rows = 3;
                        statusMenu.scrollRow = 7;
                        attributeMenu.activate();
                        return;
                    }
                    statusMenu.rows = 7;
                    statusMenu.scrollRow = 0;
                    statusMenu.activate();
                    return;
                }
                if (key != 21 && key != -11) {
                    break;
                }
                // Back closes both panels and returns focus to the main menu.
                statusMenu = null;
                attributeMenu = null;
                gameState = 16;
                mainMenu.activate();
                return;
            case 18:
                systemMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                systemMenu = null;
                gameState = 11;
                return;
            case 24:
                // An open item action panel takes every key; back reopens the grid it came from,
                // found by which label array it shows.
                if (actionMenu != null) {
                    actionMenu.handleKey(key);
                    if (key == 21 || key == -11) {
                        if (!actionMenu.labels.equals(bagItemActions)) {
                            if (actionMenu.labels.equals(equippedItemActions)) {
                                equipMenu.activate();
                            } else if (actionMenu.labels.equals(buyCancelOptions)) {
                                shopMenu.activate();
                            } else if (actionMenu.labels.equals(sellCancelOptions)) {
                                bagMenu.activate();
                            }
                        } else {
                            bagMenu.activate();
                        }
                        actionMenu = null;
                        return;
                    }
                    return;
                }
                // Without the shop the equipment row has focus first, and right moves focus to the
                // bag.
                if (!shopOpen) {
                    if (equipMenu.isActive()) {
                        if (key == 5) {
                            bagMenu.activate();
                        }
                        equipMenu.handleKey(key);
                    }
                } else if (shopMenu.isActive()) {
                    shopMenu.handleKey(key);
                }
                if (bagMenu.isActive()) {
                    // The pound key sorts the bag.
                    if (key == KEY_POUND) {
                        // sort the bag by item id, empty slots go last
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == -1) {
                                bagItemIds[i] = Byte.MAX_VALUE;
                            }
                        }
                        // Selection sort on ids that moves each grade with its id; empty slots
                        // were turned into 127 so they sort last, and {5, -1, 2} becomes {2, 5,
                        // -1}.
                        for (int i = 0; i < bagItemIds.length - 1; i++) {
                            byte minId = bagItemIds[i];
                            byte minCount = bagGrades[i];
                            int minIndex = i;
                            for (int j = i + 1; j < bagItemIds.length; j++) {
                                if (bagItemIds[j] < minId) {
                                    minId = bagItemIds[j];
                                    minIndex = j;
                                    minCount = bagGrades[j];
                                }
                            }
                            bagGrades[minIndex] = bagGrades[i];
                            bagGrades[i] = minCount;
                            bagItemIds[minIndex] = bagItemIds[i];
                            bagItemIds[i] = minId;
                        }
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == Byte.MAX_VALUE) {
                                bagItemIds[i] = -1;
                            }
                        }
                        // The grid is rebuilt so icons and grades follow the new order.
                        bagMenu = createItemGrid(0);
                    }
                    bagMenu.handleKey(key);
                }
                if (key != 21 && key != -11) {
                    break;
                }
                // Panel images are released when the bag closes.
                boardImage = null;
                frameImage2 = null;
                goldImage = null;
                bagMenu = null;
                equipMenu = null;
                shopMenu = null;
                shopOpen = false;
                System.gc();
                // Closing goes back to the main menu only when it is open and mainMenuShown is set.
                // Otherwise play resumes and the main menu is dropped.
                if (mainMenu == null || mainMenuShown) {
                    if (mainMenu != null && mainMenuShown) {
                        gameState = 16;
                        mainMenu.activate();
                        return;
                    }
                }
                gameState = 11;
                mainMenu = null;
                return;
            case 28:
                if (skillInfoMenu != null) {
                    // Each select press spends one skill point on the selected skill. A level
                    // of -1 is raised twice, so the first point brings it to 1.
                    if (isSelectKey(key) && player.skillPoints > 0 && skillInfoMenu.labels[0].compareTo(skillStates[0]) == 0) {
                        player.skillPoints--;
                        if (skillLevels[skillMenu.getSelected()] == -1) {
                            skillLevels[skillMenu.getSelected()]++;
                        }
                        skillLevels[skillMenu.getSelected()]++;
                        showSkillInfo();
                    }
                    if (key == 21 || key == -11) {
                        skillInfoMenu = null;
                        // The skill grid is rebuilt on closing the info panel, keeping the
                        // selection, so levels and lock markers show any upgrade.
                        int previous = skillMenu.getSelected();
                        buildSkillMenu();
                        skillMenu.selected = previous;
                        skillMenu.activate();
                        return;
                    }
                    return;
                }
                skillMenu.handleKey(key);
                int idx = 0;
                // skillOrder lists the selectable indices in navigation order. A selection not in
                // it starts from position 0.
                for (int k = 0; k < skillOrder.length; k++) {
                    if (skillOrder[k] == skillMenu.getSelected()) {
                        idx = k;
                    }
                }
                // Movement clamps at both ends of skillOrder instead of wrapping.
                if ((key == 2 || key == 4) && idx > 0) {
                    idx--;
                }
                if ((key == 5 || key == 6) && idx < skillOrder.length - 1) {
                    idx++;
                }
                // The selection is always set to a skillOrder entry, replacing whatever handleKey
                // chose.
                skillMenu.selected = skillOrder[idx];
                if (key == 21 || key == -11) {
                    skillMenu = null;
                    skillPanelImage = null;
                    lockImage = null;
                    System.gc();
                    gameState = 16;
                    mainMenu.activate();
                    return;
                }
                return;
            case 38:
                characterSelectMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                // Back from the character list returns to the title menu.
                characterSelectMenu = null;
                gameState = 104;
                return;
            case 39:
                // Back from the help picture returns to whichever panel opened it: the system
                // menu, the main menu, the help menu, or else play.
                if (systemMenu != null) {
                    if (key != 21 && key != -11) {
                        break;
                    }
                    helpImage = null;
                    gameState = 18;
                    systemMenu.activate();
                    return;
                } else if (mainMenu != null) {
                    if (key != 21 && key != -11) {
                        break;
                    }
                    helpImage = null;
                    gameState = 16;
                    mainMenu.activate();
                    return;
                } else if (helpMenu != null) {
                    if (key != 21 && key != -11) {
                        break;
                    }
                    helpImage = null;
                    gameState = 41;
                    helpMenu.activate();
                    return;
                } else if (key != 21 && key != -11) {
                    break;
                } else {
                    // settings[2] is cleared before the common data is reloaded.
                    settings[2] = 0;
                    saveSettings();
                    if (helpImage != null) {
                        helpImage = null;
                    }
                    gameState = 11;
                    return;
                }
            case 41:
                helpMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                helpMenu = null;
                System.gc();
                // Back from the help menu returns to the title menu.
                gameState = 104;
                return;
            case 42:
                if (key != 21 && key != -11) {
                    break;
                }
                gameState = 11;
                return;
            case 43:
                chapterMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                chapterMenu = null;
                System.gc();
                gameState = 11;
                return;
            case 48:
                settingsMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                } else if (settingsMenu != null) {
                    settingsMenu = null;
                    System.gc();
                    gameState = 104;
                    return;
                } else {
                    return;
                }
            case 49:
                settingsMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                gameState = 18;
                if (settingsMenu != null) {
                    settingsMenu = null;
                    System.gc();
                    gameState = 18;
                    systemMenu.activate();
                    return;
                }
                return;
            case 50:
                confirmPanel.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                // Back from the character action panel returns to the character list.
                confirmPanel = null;
                gameState = 38;
                characterSelectMenu.activate();
                return;
            case 52:
                // Only key 21 leaves the pause screen.
                if (key == 21) {
                    resumeFromPause();
                    return;
                }
                return;
            case 53:
                miniGameMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                miniGameMenu = null;
                gameState = 11;
                return;
            case 55:
                if (key == 20 || key == 6 || key == KEY_NUM8) {
                    // Each fire, down or 8 press advances one line; past the last line the
                    // dialogue closes and play resumes.
                    dialogueLine++;
                    if (dialogueLine >= dialogueLines.length) {
                        savedState = 12;
                        gameMode = 3;
                        gameState = 11;
                        portraitImage = null;
                        System.gc();
                        return;
                    }
                    return;
                }
                return;
            case 56:
                agreeMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                agreeMenu = null;
                gameState = 11;
                return;
            case 101:
                // Any key on the press-a-key screen swaps the background and opens the title menu.
                menuBackground = oePak.loadImage("/m2.png");
                gameState = 104;
                return;
            case 102:
                // Each press scrolls three rows: up only while the offset is at least 3, down
                // while it does not exceed totalRows.
                if (cursorRow == 2 || cursorRow == 0) {
                    infoMenu.handleKey(key);
                    if (key != 21 && key != -11) {
                        if (key == 1) {
                            infoMenu.clipping = false;
                            if (infoMenu.scrollOffset >= 3) {
                                infoMenu.scrollOffset -= 3;
                            }
                        } else if (key != 6) {
                            infoMenu.clipping = false;
                        } else {
                            infoMenu.clipping = false;
                            if (infoMenu.scrollOffset <= infoMenu.totalRows) {
                                infoMenu.scrollOffset += 3;
                            }
                        }
                    } else {
                        infoMenu = null;
                        gameState = 41;
                    }
                }
                // This state repaints at once instead of waiting for the next pass.
                repaint();
                serviceRepaints();
                return;
            case 104:
                // Back, star and -11 do nothing on the title menu.
                if (key == 21 || key == KEY_STAR || key == -11) {
                    return;
                }
                if (key == 1 || key == KEY_NUM2) {
                    // The cursor wraps over four entries: up from 0 goes to 3 and down from 3 goes
                    // to 0.
                    if (menuCursor < 1) {
                        menuCursor = 3;
                        return;
                    }
                    menuCursor--;
                    return;
                } else if (key == 6 || key == KEY_NUM8) {
                    if (menuCursor > 2) {
                        menuCursor = 0;
                        return;
                    }
                    menuCursor++;
                    return;
                } else if (key == 20 || key == 22 || key == KEY_NUM5) {
                    switch (menuCursor) {
                        case 0:
                            // Entry 0 opens the character list, 1 the help menu, 2 the settings
                            // menu and 3 quits.
                            loadCharacterList();
                            gameState = 38;
                            break;
                        case 1:
                            int length;
                            String[] names = new String[length = helpMenuItems.length];
                            for (int i = 0; i < length; i++) {
                                names[i] = helpMenuItems[i];
                            }
                            helpMenu = new GridMenu(null, names, 22, 100, length, 1, 70, true, true);
                            helpMenu.reset();
                            helpMenu.activate();
                            helpMenu.setVisible(true);
                            gameState = 41;
                            break;
                        case 2:
                            String[] settingsLabels = new String[length = settingsItems.length];
                            for (int i = 0; i < length; i++) {
                                settingsLabels[i] = settingsItems[i];
                            }
                            settingsMenu = new GridMenu(null, settingsLabels, 22, 100, length, 1, 90, true, true);
                            refreshSoundLabel();
                            settingsMenu.reset();
                            settingsMenu.activate();
                            settingsMenu.setVisible(true);
                            gameState = 48;
                            break;
                        case 3:
                            // Quitting stops the music and sets state -1, which ends the run loop.
                            soundPlayer.stop();
                            gameState = -1;
                            return;
                    }
                    if (gameState != -1) {
                        refreshScreen();
                        return;
                    }
                    return;
                } else {
                    return;
                }
        }
    }

    /**
     * Builds the character list: a fixed first entry for creating a character, then each "RLS"
     * entry, newest first. The menu shows at most five rows at a time.
     */
    private void loadCharacterList() {
        int length;
        String[] names = new String[length = 1];
        names[0] = "新建角色";
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RLS", true)).getNumRecords() > 0) {
                names = new String[store.getNumRecords() + 1];
                names[0] = "新建角色";
                for (int i = 0; i < store.getNumRecords(); i++) {
                    byte[] record = store.getRecord(i + 1);
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream reader = new DataInputStream(stream);
                    names[i + 1] = reader.readUTF();
                    reader.close();
                    stream.close();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // newest saves first, the "new character" entry stays on top
        for (int last = names.length - 1, i = 1; i <= last / 2; i++) {
            String tmp = names[i];
            names[i] = names[last - i + 1];
            names[last - i + 1] = tmp;
        }
        if ((length = names.length) > 5) {
            length = 5;
        }
        characterSelectMenu = new GridMenu("选择角色", names, 0, 0, length, 1, GameCanvas.screenWidth - 40, true, true);
        characterSelectMenu.textAlign = 1;
        characterSelectMenu.centerVertically();
        characterSelectMenu.activate();
    }

    /**
     * Any release clears every held direction and fire flag, so releasing one of two held keys
     * also stops the other.
     */
    protected final void keyReleased(int keyCode) {
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        fireHeld = false;
    }

    /**
     * Scales baseValue by percent plus a random term; nextInt() % range lies from -(range - 1) to
     * range - 1, so calcBonus(100, 60, 30) gives 31 to 89, and Math.abs keeps the result
     * non-negative.
     */
    private static int calcBonus(int baseValue, int percent, int range) {
        return Math.abs(baseValue * (percent + GameCanvas.random.nextInt() % range) / 100);
    }

    /**
     * Resolves one hit: a Unit built from attacker is probed one step ahead with twice its
     * moveStep, and nothing happens unless the probe is blocked and hitUnitId names a unit. A
     * player probe (variant 1) damages the unit it hit; any other probe makes that unit hurt the
     * player.
     */
    public final void resolveHit(Unit attacker)
    {
        Unit unit = new Unit(attacker);
        unit.moveStep = unit.moveStep * 2;
        if (!canPlaceAt(unit) && hitUnitId > 0)
        {
            Unit sprite = findUnitById(hitUnitId);
            if (unit.variant == 1 && hitUnitId > 0)
            {
                if (sprite.attack > 0)
                    sprite.showHealthBar();
                // Kind 24 units, the challenge spawns, take plain attack without the rage
                // multiplier; in both cases damage lands only during a kind 1 attack.
                if (sprite.kind == 24)
                {
                    if (player.actionKind == 1)
                        sprite.hp -= player.attack;
                } else if (player.actionKind == 1)
                    sprite.hp -= player.attack * damageMultiplier;
                // A killed unit goes to dropLoot, which also removes it.
                if (sprite.hp <= 0)
                {
                    dropLoot(sprite, hitUnitId);
                    return;
                }
            } else if (player.hp >= 0 && !hitWall)
            {
                // Damage taken is the attacker's attack minus the player's defense, with a
                // floor of attack / 3. For example, 9 against 12 gives 3.
                int damage = sprite.attack - player.defense;
                if (damage <= 0)
                    damage = sprite.attack / 3;
                // nextInt() % 2 is 1 only for positive odd values, so the hit lands about three
                // times in four.
                if (GameCanvas.random.nextInt() % 2 != 1)
                {
                    // Skill 1 cuts the damage taken to a fifth, so 10 becomes 2.
                    if (player.spellType == 1)
                        player.hp -= damage / 5;
                    else
                        player.hp -= damage;
                    // rage rises by 2 per hit and is set to maxRage once it has reached it; a
                    // value of maxRage minus 1 can still reach maxRage plus 1.
                    if (player.rage < player.maxRage)
                        player.rage += 2;
                    else
                        player.rage = player.maxRage;
                }
                checkDeath();
            }
        }
    }

    /**
     * Death is hp below 0, not at 0: rage is emptied, "/end.s" runs and gold falls to two thirds
     * rounded down, so 100 becomes 66.
     */
    public final void checkDeath()
    {
        if (player.hp < 0)
        {
            player.rage = 0;
            loadScript(imageLoader, "/end.s");
            if (mainMenu != null)
                mainMenu = null;
            if (player.gold > 0)
                player.gold = (player.gold * 2) / 3;
        }
    }


    /**
     * Rewards a killed unit: rolls an item or gold by kind, gives experience to kinds up to 23
     * (half their maxHp), runs the death script, adds a death effect at the unit's centre, removes
     * it and levels the player up once if the threshold is reached.
     */
    public final void dropLoot(Unit unit, int unitId)
    {
        // Kinds 13 to 23 roll the epic pool, kinds 10 to 12 and 24 upward the rare pool, and kinds
        // up to 9 the general table.
        int grade = 0;
        // item drop
        if (unit.kind >= 13 && unit.kind <= 23)
        {
            // nextInt() % 100 runs from -99 to 99, so above 30 passes for about a third of rolls,
            // while the grade test below 40 holds about seven times in ten because every negative
            // value counts.
            if (GameCanvas.random.nextInt() % 100 > 30)
            {
                byte itemId = epicDrops[Math.abs(GameCanvas.random.nextInt() % epicDrops.length)];
                if (GameCanvas.random.nextInt() % 100 < 40)
                    grade = 4;
                int index;
                // addItemToInventory returns -1 on a full bag, so no grade is set, yet the notice
                // is still set.
                if ((index = addItemToInventory(itemId, false)) >= 0)
                {
                    bagGrades[index] = (byte)grade;
                }
                messageTimer = 20;
                noticeShown = true;
                noticeText = "得到:" + armNames[itemId];
            }
        } else if (unit.kind >= 10)
        {
            // Above 50 passes for about a quarter of rolls, and the grade test below 50 for about
            // three in four.
            if (GameCanvas.random.nextInt() % 100 > 50)
            {
                byte itemId = rareDrops[Math.abs(GameCanvas.random.nextInt() % rareDrops.length)];
                if (GameCanvas.random.nextInt() % 100 < 50)
                    grade = 3;
                int index;
                if ((index = addItemToInventory(itemId, false)) >= 0)
                {
                    bagGrades[index] = (byte)grade;
                }
                messageTimer = 20;
                noticeShown = true;
                noticeText = "得到:" + armNames[itemId];
            }
        } else if (unit.kind <= 23)
        {
            int roll;
            // roll is non-negative: 70 to 99 gives an item, 0 to 29 gold, and 30 to 69 nothing.
            if ((roll = Math.abs(GameCanvas.random.nextInt() % 100)) >= 70)
            {
                int itemRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                // itemRoll below 60 gives a consumable, above 60 equipment, and exactly 60
                // nothing.
                if (itemRoll < 60)
                {
                    messageTimer = 20;
                    noticeShown = true;
                    int offset = Math.abs(GameCanvas.random.nextInt() % 6);
                    // categoryItemId(0, offset) is offset itself, so this gives an item id from 0
                    // to 5, and the notice looks up the same id.
                    addItemToInventory((byte)categoryItemId(0, offset), false);
                    noticeText = "得到:" + armNames[categoryItemId(0, offset)];
                } else if (itemRoll > 60)
                {
                    // Tier thresholds by player level: up to 10 they are 80, 92 and 97; up to 25
                    // they are 65, 85 and 95; up to 45 they are 40, 70 and 90; above that 30, 60
                    // and 85. The grade roll then gives the tier's grade, 1 to 4, about seven
                    // times in ten.
                    int tierRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                    byte itemId;
                    int dropGrade;
                    // higher levels shift the odds towards rarer items
                    if (player.level <= 10)
                    {
                        if (tierRoll < 80)
                        {
                            itemId = commonDrops[Math.abs(GameCanvas.random.nextInt() % commonDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                        } else if (tierRoll < 92)
                        {
                            itemId = uncommonDrops[Math.abs(GameCanvas.random.nextInt() % uncommonDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                        } else if (tierRoll < 97)
                        {
                            itemId = rareDrops[Math.abs(GameCanvas.random.nextInt() % rareDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                        } else
                        {
                            itemId = epicDrops[Math.abs(GameCanvas.random.nextInt() % epicDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                        }
                    } else if (player.level <= 25)
                    {
                        if (tierRoll < 65)
                        {
                            itemId = commonDrops[Math.abs(GameCanvas.random.nextInt() % commonDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                        } else if (tierRoll < 85)
                        {
                            itemId = uncommonDrops[Math.abs(GameCanvas.random.nextInt() % uncommonDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                        } else if (tierRoll < 95)
                        {
                            itemId = rareDrops[Math.abs(GameCanvas.random.nextInt() % rareDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                        } else
                        {
                            itemId = epicDrops[Math.abs(GameCanvas.random.nextInt() % epicDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                        }
                    } else if (player.level <= 45)
                    {
                        if (tierRoll < 40)
                        {
                            itemId = commonDrops[Math.abs(GameCanvas.random.nextInt() % commonDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                        } else if (tierRoll < 70)
                        {
                            itemId = uncommonDrops[Math.abs(GameCanvas.random.nextInt() % uncommonDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                        } else if (tierRoll < 90)
                        {
                            itemId = rareDrops[Math.abs(GameCanvas.random.nextInt() % rareDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                        } else
                        {
                            itemId = epicDrops[Math.abs(GameCanvas.random.nextInt() % epicDrops.length)];
                            dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                        }
                    } else if (tierRoll < 30)
                    {
                        itemId = commonDrops[Math.abs(GameCanvas.random.nextInt() % commonDrops.length)];
                        dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                    } else if (tierRoll < 60)
                    {
                        itemId = uncommonDrops[Math.abs(GameCanvas.random.nextInt() % uncommonDrops.length)];
                        dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                    } else if (tierRoll < 85)
                    {
                        itemId = rareDrops[Math.abs(GameCanvas.random.nextInt() % rareDrops.length)];
                        dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                    } else
                    {
                        itemId = epicDrops[Math.abs(GameCanvas.random.nextInt() % epicDrops.length)];
                        dropGrade = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                    }
                    int slot;
                    if ((slot = addItemToInventory(itemId, false)) >= 0)
                    {
                        bagGrades[slot] = (byte)dropGrade;
                    }
                    messageTimer = 20;
                    noticeShown = true;
                    noticeText = "得到:" + armNames[itemId];
                }
            } else if (roll < 30)
            {
                // Gold comes from the unit's attack: attack 50 gives 50 times 31 to 89 over 100,
                // that is 15 to 44.
                int gold = calcBonus(unit.attack, 60, 30);
                player.gold += gold;
                messageTimer = 20;
                noticeShown = true;
                noticeText = "得到:" + gold + "金币";
            }
        }
        // experience
        if (unit.kind <= 23)
            player.exp += unit.maxHp / 2;
        if (unit != null)
        {
            loadScript(oePak, unit.deathScript);
        }
        unit.spellType = -1;
        Effect effect = new Effect((byte)0, unit, this, unit.posX + unit.width / 2, unit.posY + unit.height / 2);
        effects.addElement(effect);
        player.actionActive = 0;
        removeUnitById(unitId);
        // Only one level is gained per kill even if the experience covers more.
        if (player.exp >= computeNextLevelExp())
        {
            levelUp();
        }
    }

    private static int categoryItemId(int category, int offset)
    {
        int sum = 0;
        // Adds the first category entries of categorySizes as a base offset, then offset on top;
        // with category 0 the result is just offset.
        for (int i = 0; i < category; i++) {
            sum += categorySizes[i];
        }
        return sum + offset;
    }

    /**
     * Returns one field of item itemId from the arm table, scaled by grade: 1 adds 10%, 2 adds
     * 18%, 3 adds 30% and 4 adds 50%, rounded down, so 20 at grade 3 is 26. Grade 0 or any other
     * value returns the raw number.
     */
    private static int itemValue(int itemId, int field, int grade)
    {
        // Record offset is (itemId * itemFieldCount + field + 1) * itemFieldBytes; the extra stride
        // skips one leading row, e.g. itemId 2, field 3, itemFieldCount 10, itemFieldBytes 4 gives
        // 2*40 + 12 + 4 = 96.
        int offset = itemId * itemFieldCount * itemFieldBytes + field * itemFieldBytes + 1 * itemFieldBytes;
        int value = armTable[offset] << 8 | armTable[offset + 1] & 255;
        switch (grade)
        {
            case 1: return value * 110 / 100;
            case 2: return value * 118 / 100;
            case 3: return value * 130 / 100;
            case 4: return value * 150 / 100;
        }
        return value;
    }

    /**
     * The table's first two bytes are the skill count, and the one-field stride in the offset
     * steps over exactly those two bytes.
     */
    public static int skillValue(int skillId, int field)
    {
        // Same layout as itemValue: one stride-sized row is skipped before row field of block
        // skillId, and the pair read there is a signed big-endian 16-bit value.
        int offset = skillId * skillFieldCount * skillFieldBytes + field * skillFieldBytes + 1 * skillFieldBytes;
        return skillTable[offset] << 8 | skillTable[offset + 1] & 255;
    }

    /**
     * Rebuilds the skill grid with its pulsing highlight over the skill panel image and gives it
     * focus.
     */
    private void buildSkillMenu()
    {
        Image[] icons = this.skillIcons;
        int[] cellSizes = new int[8];
        for (int i = 0; i < 8; ++i)
        {
            cellSizes[i] = 15;
        }
        // An 8 by 1 grid whose cells are each 15 pixels wide and high, placed by skillIconX and
        // skillIconY.
        this.skillMenu = new GridMenu(icons, 0, 0, 8, 1);
        this.skillMenu.setBounds(skillIconX, skillIconY, cellSizes, cellSizes);
        this.skillMenu.reset();
        this.skillMenu.showBorder = false;
        this.skillMenu.pulse = true;
        this.skillMenu.setVisible(true);
        this.skillMenu.activate();
    }

    /**
     * Builds the ten status lines from the player's current values; onMenuAction rebuilds them
     * after each attribute point. Attack 50 reads as 40-60 when no skill bonus applies.
     */
    private String[] buildStatusLabels()
    {
        String[] labels = new String[statusLabels.length];
        labels[0] = statusLabels[0] + ":" + player.level;
        labels[1] = statusLabels[1] + ":" + player.exp;
        labels[2] = statusLabels[2] + ":" + computeNextLevelExp();
        labels[3] = statusLabels[3] + ":" + player.hp + "/" + player.maxHp;
        labels[4] = statusLabels[4] + ":" + player.mp + "/" + player.maxMp;
        labels[5] = statusLabels[5] + ":" + player.stamina + "/" + player.maxStamina;
        int skillBonus = 0;
        if (skillValue(player.spellType, 1) == 2)
            skillBonus = calcUpgradedValue(player.spellType);
        // The shown damage range is 80% to 120% of attack, plus the skill bonus only when the
        // spell's terrain entry is 2.
        labels[6] = statusLabels[6] + ":" + (player.attack * 80 / 100 + skillBonus) + "-" + (player.attack * 120 / 100 + skillBonus);
        labels[7] = statusLabels[7] + ":" + player.defense;
        labels[8] = statusLabels[8] + ":" + player.hitRate + "%";
        labels[9] = statusLabels[9] + ":" + player.attributePoints;
        return labels;
    }

    /**
     * One line per attribute, in attributeNames order, with the points spent on it.
     */
    private static String[] buildAttributeLabels()
    {
        String[] labels = new String[attributeNames.length];
        labels[0] = attributeNames[0] + " - " + player.strengthPoints;
        labels[1] = attributeNames[1] + " - " + player.agilityPoints;
        labels[2] = attributeNames[2] + " - " + player.vitalityPoints;
        labels[3] = attributeNames[3] + " - " + player.energyPoints;
        return labels;
    }

    private void openBag()
    {
        // In the shop (shopOpen) the boardImage and the equipment row (equipMenu) are skipped, but
        // the bag grid and state 24 are still set up.
        if (!this.shopOpen && this.boardImage == null)
        {
            this.boardImage = imageLoader.loadImage("/p.png");
        }
        this.bagMenu = createItemGrid(0);
        if (!this.shopOpen)
        {
            this.equipMenu = createEquipRow();
        }
        gameState = 24;
    }

    /**
     * Receives a confirmed choice from a panel and dispatches on which field the source is. For
     * the shop and bag grids a negative code moves focus instead of choosing an item: -2 from the
     * shop goes to the bag, and -1 from the bag goes to the equipment row or the shop.
     */
    public final void onMenuAction(Object source, int code, int choice) {
        if (source == agreeMenu) {
            Option option = new Option();
            // Choice 0 sets variable "gs" to 5 and the other choice sets it to 6; "gs" must
            // already exist among the variables.
            if (agreeMenu.getSelected() != 0) {
                option = (Option) variables.elementAt(findVariableIndex("gs"));
                option.value = 6;
                int variableIndex = findVariableIndex("gs");
                currentMap = option.value;
                if (currentMap > 0) {
                    // store the new scene state in the scene record
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore("SCENE" + playerName, true);
                        // getRecord(1) throws when the scene store is empty, which skips the
                        // write, so this is only saved once record 1 exists.
                        recordStore.getRecord(1);
                        // Record 1 of the scene store holds the reached maps and record 2 one byte
                        // per variable from index 20 onward, so variable variableIndex lives at
                        // variableBytes[variableIndex - 20]. The value is cast to a byte and so
                        // must stay within -128..127.
                        variableBytes[variableIndex - 20] = (byte) option.value;
                        if (recordStore.getNumRecords() < 2) {
                            recordStore.addRecord(variableBytes, 0, variableBytes.length);
                        } else {
                            recordStore.setRecord(2, variableBytes, 0, variableBytes.length);
                        }
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

                // Clearing agreeMenu marks the dialog as closed, so a later call cannot match
                // this branch again.
                gameState = 11;
                agreeMenu = null;
            } else {
                option = (Option) variables.elementAt(findVariableIndex("gs"));
                option.value = 5;
                int variableIndex = findVariableIndex("gs");
                currentMap = option.value;
                if (currentMap > 0) {
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore("SCENE" + playerName, true);
                        recordStore.getRecord(1);
                        variableBytes[variableIndex - 20] = (byte) option.value;
                        if (recordStore.getNumRecords() < 2) {
                            recordStore.addRecord(variableBytes, 0, variableBytes.length);
                        } else {
                            recordStore.setRecord(2, variableBytes, 0, variableBytes.length);
                        }
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

                gameState = 11;
                agreeMenu = null;
                return;
            }
        } else {
            if (source == miniGameMenu) {
                if (miniGameMenu.getSelected() == 0) {
                    return;
                }

                miniGameMenu = null;
                gameState = 11;
                return;
            }
            if (source == chapterMenu) {
                // Chapter ids are one more than the selected index.
                int id = chapterMenu.getSelected() + 1;
                System.out.println("idididididid=" + id);
                if (currentMap != id) {
                    Option variable;
                    int i = 0;
                    // Every variable named "s", in any case, is reset to 0 before travelling.
                    for (; i < variables.size(); ++i) {
                        variable = (Option) variables.elementAt(i);
                        if (variable.label.toLowerCase().compareTo("s") == 0) {
                            variable.value = 0;
                        }
                    }

                    System.out.println("id=" + id);
                    // only maps that have been unlocked can be travelled to
                    if (reachedMaps[id - 1] == 1) {
                        // Chapters 2, 5, 8 and 11 only show a message; the others open their pak
                        // and, except chapter 4, run a script.
                        if (id == 1) {
                            loadLevel("/1.pak");
                            loadScript(oePak, "/1.s");
                        } else if (id == 2) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 3) {
                            loadLevel("/3.pak");
                            loadScript(oePak, "/3.s");
                        } else if (id == 4) {
                            loadLevel("/4.pak");
                        } else if (id == 5) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 6) {
                            loadLevel("/5.pak");
                            loadScript(oePak, "/6.s");
                        } else if (id == 7) {
                            loadLevel("/6.pak");
                            loadScript(oePak, "/7.s");
                        } else if (id == 8) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 9) {
                            loadLevel("/7.pak");
                            loadScript(oePak, "/9.s");
                        } else if (id == 10) {
                            loadLevel("/8.pak");
                            loadScript(oePak, "/10.s");
                        } else if (id == 11) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 12) {
                            loadLevel("/10.pak");
                            loadScript(oePak, "/12.s");
                        } else if (id == 13) {
                            loadLevel("/11.pak");
                            loadScript(oePak, "/13.s");
                        } else if (id == 14) {
                            loadLevel("/12.pak");
                            loadScript(oePak, "/14.s");
                        }

                    } else {
                        return;
                    }
                }

            } else if (source == settingsMenu) {
                switch (choice) {
                // cursorFrames is set only on the title screens, so the title turns on track 0 and
                // play turns on track 1.
                case 0:
                    // toggle the sound on or off
                    if (cursorFrames != null) {
                        if (settings[0] == 1) {
                            soundPlayer.stop();
                            settings[0] = 0;
                        } else {
                            soundPlayer.play(0);
                            settings[0] = 1;
                        }
                    } else {
                        if (settings[0] == 1) {
                            soundPlayer.stop();
                            settings[0] = 0;
                        } else {
                            soundPlayer.play(1);
                            settings[0] = 1;
                        }
                    }
                    // The menus are rebuilt so that the sound label shows the new value in
                    // settings[0], and the switch is kept in the settings store.
                    refreshSoundLabel();
                    saveSettings();
                    // The state goes back to the settings menu it came from: 48 on the title, 49
                    // in play.
                    gameState = cursorFrames != null ? (byte) 48 : (byte) 49;
                    break;
                default:
                }
                return;

            } else if (source == mainMenu) {
                switch (choice) {
                case 0:
                    // The two panels open together. statusMenu only displays, because its keys are
                    // off, and attributeMenu takes the input.
                    statusMenu = new GridMenu(null, buildStatusLabels(), 30, 25, 7, 1, 120, true, true);
                    statusMenu.setVisible(true);
                    statusMenu.textColor = 16777215;
                    statusMenu.keysEnabled = false;
                    statusMenu.showBorder = false;
                    attributeMenu = new GridMenu(null, buildAttributeLabels(), 25, 85, 4, 1, 100, true, true);
                    attributeMenu.setVisible(true);
                    attributeMenu.showBorder = false;
                    gameState = 17;
                    return;
                case 1:
                    openBag();
                    return;
                case 2:
                    skillPanelImage = imageLoader.loadImage("/sk.png");
                    lockImage = imageLoader.loadImage("/mk.png");
                    buildSkillMenu();
                    gameState = 28;
                    return;
                case 3:
                    if (helpImage == null) {
                        helpImage = imageLoader.loadImage("/help.png");
                    }

                    gameState = 39;
                    return;
                case 4:
                    // The current exp, level and money are copied into slotValues before the state
                    // changes.
                    slotValues[0] = player.exp;
                    slotValues[1] = player.level;
                    slotValues[2] = player.gold;
                    gameState = 40;
                    return;
                default:
                    return;
                }

            } else if (source == eventMenu) {
                gameState = 51;
                return;

            } else if (source == systemMenu) {
                switch (choice) {
                case 0:
                    systemMenu = null;
                    gameState = 11;
                    return;
                case 1:
                    if (helpImage == null) {
                        helpImage = imageLoader.loadImage("/help.png");
                    }

                    gameState = 39;
                    return;
                case 2:
                    String[] labels = new String[settingsItems.length];

                    for (int i = 0; i < labels.length; ++i) {
                        labels[i] = settingsItems[i];
                    }
                    settingsMenu = new GridMenu(null, labels, 22, 12, labels.length, 1, 120, true, true);
                    refreshSoundLabel();
                    settingsMenu.centerVertically();
                    settingsMenu.activate();
                    settingsMenu.setVisible(true);
                    gameState = 49;
                    return;
                case 3:
                    this.saveRefused = mapScript.equals("/2.s") || mapScript.equals("/5.s") || mapScript.equals("/8.s") || mapScript.equals("/11.s") || this.currentPak.equals("/13.pak");
                    if (this.saveRefused) {
                        showMessage("当前地图不能存储", 2000, false);
                        return;
                    }
                    // The saving message is state 14 for up to 5000 ms; saveGame runs inside this
                    // call, before the box closes.
                    showMessage("正在保存数据...", 5000, false);

                    // The screen is repainted first so that the saving message is visible while
                    // saveGame runs.
                    if (gameState != -1) {
                        refreshScreen();
                    }

                    saveGame();
                    return;
                case 4:
                    // After quitToTitle the switch falls through to an empty default.
                    quitToTitle();
                default:
                }

            } else if (source == helpMenu) {
                switch (choice) {
                case 0:
                    // Text is wrapped to the screen width minus 18 pixels and shown twelve rows at
                    // a time, scrolled by keys in state 102.
                    String[] introLines = wrapText(introTexts[0], GameCanvas.screenWidth - 18);
                    infoMenu = new GridMenu(null, introLines, -2, 5, 12, 1, GameCanvas.screenWidth, true, true);
                    infoMenu.keysEnabled = false;
                    infoMenu.textColor = 16777215;
                    infoMenu.showBorder = false;
                    infoMenu.clipping = true;
                    gameState = 102;
                    return;
                case 1:
                    if (helpImage == null) {
                        helpImage = imageLoader.loadImage("/help.png");
                    }

                    gameState = 39;
                    return;

                case 2:
                    String[] aboutLines = wrapText(introTexts[1], GameCanvas.screenWidth - 18);
                    infoMenu = new GridMenu(null, aboutLines, -2, -5, 12, 1, GameCanvas.screenWidth, true, true);
                    infoMenu.keysEnabled = false;
                    infoMenu.textColor = 16777215;
                    infoMenu.showBorder = false;
                    infoMenu.clipping = true;
                    gameState = 102;
                    break;
                default:
                }

            } else if (source == attributeMenu && player.attributePoints > 0) {
                // Strength raises attack 3%, agility defense 2% and hit rate by 1, vitality maxHp
                // and maxStamina 4%, and energy maxMp 3%, all rounded down.
                switch (attributeMenu.getSelected()) {
                case 0:
                    // The growth uses integer percentages and rounds down. For example, attack
                    // 50 * 103 / 100 gives 51, and values below 34 do not grow at all.
                    player.attack = player.attack * 103 / 100;
                    player.strengthPoints++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    // hitRate is capped at 100 here, as it is in applyItemStats.
                    if (player.hitRate < 100) {
                        ++player.hitRate;
                    }

                    ++player.agilityPoints;
                    break;
                case 2:
                    player.maxStamina = player.maxStamina * 104 / 100;
                    player.maxHp = player.maxHp * 104 / 100;
                    ++player.vitalityPoints;
                    break;
                case 3:
                    player.maxMp = player.maxMp * 103 / 100;
                    ++player.energyPoints;
                default:
                }

                // The point is spent and both lists are rebuilt so the panels show the new values.
                player.attributePoints -= 1;
                statusMenu.labels = buildStatusLabels();
                attributeMenu.labels = buildAttributeLabels();
            } else if (source == confirmPanel) {
                switch (choice) {
                case 0:
                    characterSelectMenu = null;
                    // Title resources are released first. loadGame shows the loading screen; state
                    // 99 then idles while the queued script runs, until a script 'I' line calls
                    // resumeGame.
                    menuBackground = null;
                    cursorFrames = null;
                    confirmPanel = null;
                    System.gc();
                    soundPlayer.stop();
                    loadGame(hasSave);
                    gameState = 99;
                    return;
                case 1:
                    // Deleting reloads the list and stays on it.
                    deleteCharacter(playerName);
                    confirmPanel = null;
                    loadCharacterList();
                    gameState = 38;
                    return;
                default:
                }

            } else if (source == characterSelectMenu) {
                if (characterSelectMenu.getSelected() == 0) {
                    // Entry 0 opens a form for a name of at most six characters; commandAction
                    // handles its commands.
                    Form form = new Form("新建角色");
                    inputField = new TextField("输入玩家名字:", "", 6, TextField.ANY);
                    form.append(inputField);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    GameMidlet.display.setCurrent(form);
                    return;
                }

                selectedEntry = characterSelectMenu.labels[characterSelectMenu.getSelected()];
                playerName = getSplitPart(selectedEntry, 1, " ");
                // hasSave records whether a ROLE record already exists for this name, and it is
                // passed to loadGame.
                hasSave = checkRecordExists("ROLE" + playerName);
                String[] labels = new String[characterActions.length];

                for (int i = 0; i < characterActions.length; ++i) {
                    labels[i] = characterActions[i];
                }
                confirmPanel = new GridMenu(null, labels, 22, 12, characterActions.length, 1, 70, true, true);
                confirmPanel.centerVertically();
                confirmPanel.activate();
                confirmPanel.setVisible(true);
                gameState = 50;
                return;
            } else if (source == shopMenu) {
                if (code == -2) {
                    bagMenu.activate();
                    return;
                }

                // Only real shop items open a detail panel; -1 cells are ignored.
                if (code >= 0 && shopItemIds[shopMenu.getSelected()] >= 0) {
                    showItemDetail(shopItemIds[shopMenu.getSelected()]);
                }
            } else if (source == bagMenu) {
                if (code == -1) {
                    if (!shopOpen) {
                        equipMenu.activate();
                    } else {
                        shopMenu.activate();
                    }
                    return;
                }

                if (code >= 0 && bagItemIds[bagMenu.getSelected()] >= 0) {
                    showItemDetail(bagItemIds[bagMenu.getSelected()]);
                }
            } else if (source == equipMenu) {
                if (equippedIds[equipMenu.getSelected()] >= 0) {
                    showItemDetail(equippedIds[equipMenu.getSelected()]);
                }
            } else if (source == skillMenu) {
                showSkillInfo();
            } else if (source == actionMenu) {
                switch (actionMenu.getSelected()) {
                case 0:
                    int index;
                    int itemId;
                    if (actionMenu.labels.equals(bagItemActions)) {
                        itemId = bagMenu.getSelected();
                        // itemCategory gives the category that findEquipSlot matches against
                        // slotTypes; a category with no slot, such as 0, makes the item a
                        // consumable that clearSlot uses up.
                        int slot = findEquipSlot((byte) itemCategory(bagItemIds[itemId]));
                        byte usedItem = bagItemIds[itemId];
                        if (slot < 0) {
                            clearSlot(itemId);
                        } else if (player.level < itemValue(bagItemIds[itemId], 3, 0)) {
                            // Field 3 of the item is its required level, compared without any
                            // grade bonus.
                            showMessage("等级未达到", 1000, false);
                        } else {
                            byte oldItem = -1;
                            Image oldImage = null;
                            byte oldCount = 0;
                            // Only an occupied slot, with an id of 0 or above, is remembered, so
                            // the old item can be swapped back into the bag slot being freed. Its
                            // stats are removed at the level stored in equippedGrades, before the
                            // new item's level is written there.
                            if (equippedIds[slot] >= 0) {
                                oldItem = equippedIds[slot];
                                oldImage = equipMenu.images[slot];
                                oldCount = equippedGrades[slot];
                                applyItemStats(oldItem, -1, slot);
                            }

                            equippedIds[slot] = bagItemIds[itemId];

                            equipMenu.images[slot] = bagMenu.images[itemId];
                            equippedGrades[slot] = bagGrades[itemId];
                            // Applied before the bag slot is overwritten, so bagGrades[itemId]
                            // still holds the new item's grade.
                            applyItemStats(bagItemIds[itemId], 1, itemId);
                            // The old item takes the freed bag slot, so swapping equipment works
                            // even with a full bag.
                            if (oldItem >= 0) {
                                bagItemIds[itemId] = oldItem;
                                bagGrades[itemId] = oldCount;
                                bagMenu.images[itemId] = oldImage;
                            } else {
                                bagItemIds[itemId] = -1;
                                bagMenu.images[itemId] = null;
                                bagGrades[itemId] = 0;
                            }
                        }

                        actionMenu = null;
                        bagMenu.activate();
                        if (itemValue(usedItem, 0, 0) == 5) {
                            // return item: remember the current position and jump back to the start script
                            returnState = -1;
                            returnY = -1;
                            returnX = -1;
                            returnPak = savedPak;
                            returnScript = currentMapName;
                            if (returnX == -1) {
                                returnX = player.posX / tileWidth;
                            }

                            if (returnY == -1) {
                                returnY = player.posY / tileHeight;
                            }

                            // The bag is reached through the main menu, so two back presses close
                            // the bag and then the main menu before "/start.s" is loaded.
                            keyPressed(21);
                            keyPressed(21);
                            loadScript(imageLoader, "/start.s");
                            // returnState is set only after the start script has loaded.
                            returnState = 1;
                        }

                        // Type 6 only raises minimapShown; paint then draws the minimap.
                        if (itemValue(usedItem, 0, 0) == 6) {
                            this.minimapShown = true;
                        }
                        return;

                    } else if (actionMenu.labels.equals(equippedItemActions)) {
                        index = equipMenu.getSelected();
                        int bagSlot;
                        // On a full bag addItemToInventory shows a message and returns -1, and the
                        // item stays equipped.
                        if ((bagSlot = addItemToInventory(equippedIds[index], false)) >= 0) {
                            // The stats are removed while equippedGrades still holds the item's
                            // level, because it is cleared just below.
                            applyItemStats(equippedIds[index], -1, index);
                            equippedIds[index] = -1;
                            bagMenu.images[bagSlot] = equipMenu.images[index];
                            equipMenu.images[index] = null;
                            bagGrades[bagSlot] = equippedGrades[index];
                            equippedGrades[index] = 0;
                        }

                        actionMenu = null;
                        equipMenu.activate();
                        return;

                    } else if (actionMenu.labels.equals(buyCancelOptions)) {
                        byte shopItem = shopItemIds[shopMenu.getSelected()];
                        // Field 2 is the price; gold is taken only when a bag slot was free, and a
                        // bought item always has grade 0.
                        if (player.gold >= itemValue(shopItem, 2, 0)) {
                            int bagSlot;
                            if ((bagSlot = addItemToInventory(shopItem, false)) >= 0) {
                                player.gold -= itemValue(shopItem, 2, 0);
                                bagGrades[bagSlot] = 0;
                            }

                            bagMenu.images = itemIconsFor(bagItemIds);

                        } else {
                            showMessage("金钱不足！", 500, false);
                        }

                        actionMenu = null;
                        shopMenu.activate();
                        return;

                    } else if (actionMenu.labels.equals(sellCancelOptions)) {
                        itemId = bagMenu.getSelected();
                        // Selling returns half of the graded price, so price 100 at grade 2 gives
                        // 59.
                        player.gold += itemValue(bagItemIds[itemId], 2, bagGrades[itemId]) / 2;

                        bagItemIds[itemId] = -1;
                        bagGrades[itemId] = 0;
                        bagMenu.images[itemId] = null;
                        actionMenu = null;
                        bagMenu.activate();
                        return;
                    }
                    break;
                case 1:
                    if (actionMenu.labels.equals(bagItemActions)) {
                        // Dropping from the bag discards the item without touching stats; dropping
                        // an equipped item removes its stats first.
                        bagItemIds[bagMenu.getSelected()] = -1;
                        bagGrades[bagMenu.getSelected()] = 0;
                        bagMenu.images[bagMenu.getSelected()] = null;
                        bagMenu.activate();
                    } else if (actionMenu.labels.equals(equippedItemActions)) {
                        applyItemStats(equippedIds[equipMenu.getSelected()], -1, equipMenu.getSelected());
                        equippedGrades[equipMenu.getSelected()] = 0;
                        equippedIds[equipMenu.getSelected()] = -1;
                        equipMenu.images[equipMenu.getSelected()] = null;
                        equipMenu.activate();
                    } else if (actionMenu.labels.equals(buyCancelOptions)) {
                        shopMenu.activate();
                    } else if (actionMenu.labels.equals(sellCancelOptions)) {
                        bagMenu.activate();
                    }

                    actionMenu = null;
                    break;
                default:
                }
            }
        }
    }

    /**
     * Returns the first slot whose accepted category equals slotType, or -1.
     */
    private static int findEquipSlot(int slotType) {
        for (int i = 0; i < slotTypes.length; ++i) {
            if (slotType == slotTypes[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * direction is +1 to apply an item and -1 to remove it. The slot indexes bagGrades when
     * applying and equippedGrades when removing, because the item's level is read from that array.
     */
    private void applyItemStats(int itemId, int direction, int slot) {
        byte level = bagGrades[slot];
        if (direction < 0) {
            level = equippedGrades[slot];
        }

        if (itemValue(itemId, 1, 0) == 0) {
            addHp(direction * itemValue(itemId, 4, level));
            addMp(direction * itemValue(itemId, 5, level));
            addStamina(direction * itemValue(itemId, 9, level));
        } else {
            player.maxHp += direction * itemValue(itemId, 4, level);
            player.maxMp += direction * itemValue(itemId, 5, level);
            player.maxStamina += direction * itemValue(itemId, 9, level);
        }

        player.attack += direction * itemValue(itemId, 6, level);
        player.defense += direction * itemValue(itemId, 7, level);
        player.hitRate += direction * itemValue(itemId, 8, level);
        // hitRate never exceeds 100. Removing an item afterwards can therefore take it below
        // the value it had before equipping.
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }

    }

    /**
     * Picks the status line for a skill: below the required level (field 3) it cannot be raised;
     * at or above the maximum (field 4) it is at its highest; if field 2 names a prerequisite
     * skill (999 means none) that is not yet learned it cannot be raised; otherwise it can be.
     */
    private String skillStatus(int itemId) {
        return player.level < skillValue(itemId, 3) ? skillStates[2] : (skillLevels[itemId] >= skillValue(itemId, 4) ? skillStates[1] : ((skillValue(itemId, 2) != 999 && skillLevels[skillValue(itemId, 2)] <= 0) ? skillStates[2] : skillStates[0]));
    }

    /**
     * Starts from field 6 and grows it by field 7 percent for each level above 1, rounding down
     * each step: base 20 at 10% and level 3 gives 22, then 24. Levels 0 and 1 return the base.
     */
    public final int calcUpgradedValue(int itemId) {
        int result = skillValue(itemId, 6);

        for (int i = 1; i < skillLevels[itemId]; ++i) {
            result = result * (100 + skillValue(itemId, 7)) / 100;
        }

        return result;
    }

    /**
     * Builds the info panel for the selected skill. A note longer than one character replaces the
     * generated text; otherwise it lists the level, or the required level for an unlearned skill,
     * the mana cost and one value line labelled by field 8. State 28 checks the first status label
     * before allowing an upgrade.
     */
    private void showSkillInfo() {
        int itemIndex = skillMenu.getSelected();
        String description = "";
        String[] status = new String[1];
        if (skillNotes[itemIndex].length() > 1) {
            description = description + skillNotes[itemIndex];
            status[0] = skillStatus(itemIndex);
        } else {
            if (skillLevels[itemIndex] > 0) {
                status[0] = skillStatus(itemIndex);
                description = description + skillInfoLabels[1] + ":" + skillLevels[itemIndex] + "\n";
            } else {
                status = new String[2];
                status[0] = skillStatus(itemIndex);
                status[1] = skillInfoLabels[0] + ":" + skillValue(itemIndex, 3);
            }

            if (skillValue(itemIndex, 5) > 0) {
                description = description + skillInfoLabels[3] + ":" + skillValue(itemIndex, 5);
            }

            int kind;
            // Field 8 at 0 or below labels the value as damage, and 1 to 4 as the matching
            // recovery; the line appears only when field 6 is positive.
            if ((kind = skillValue(itemIndex, 8)) <= 0 && skillValue(itemIndex, 6) > 0) {
                description = description + "\n" + skillInfoLabels[4] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 1 && skillValue(itemIndex, 6) > 0) {
                description = description + "\n" + skillInfoLabels[5] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 2 && skillValue(itemIndex, 6) > 0) {
                description = description + "\n" + skillInfoLabels[6] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 3 && skillValue(itemIndex, 6) > 0) {
                description = description + "\n" + skillInfoLabels[7] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 4 && skillValue(itemIndex, 6) > 0) {
                description = description + "\n" + skillInfoLabels[8] + ":" + calcUpgradedValue(itemIndex);
            }
        }

        skillInfoMenu = new GridMenu(skillNames[itemIndex] + "\n" + description, status, 0, 0, status.length, 1, 100, true, true);
        skillInfoMenu.textColor = 16777215;
        skillInfoMenu.setVisible(true);
        skillInfoMenu.centerVertically();
        skillInfoMenu.selected = -1;
        skillInfoMenu.activate();
    }

	/**
	 * 打开物品详情弹窗：名称、品质、（购买时）价格及各项属性。
	 */
	private void showItemDetail(int itemId) {
		// Chooses the action pair by focus: the bag gives use and drop or, in the shop, sell at
		// half price; the equipment row gives unequip and drop; the shop grid gives buy and cancel
		// with grade 0.
		String[] actions;
		byte grade = 0;
		int priceDiv = 1;
		if (bagMenu.isActive()) {
			if (!shopOpen) {
				actions = bagItemActions;
			} else {
				actions = sellCancelOptions;
				priceDiv = 2;
			}
			grade = bagGrades[bagMenu.getSelected()];
		} else if (!shopOpen) {
			actions = equippedItemActions;
			grade = equippedGrades[equipMenu.getSelected()];
		} else {
			actions = buyCancelOptions;
		}

		String stats = "";
		int idx = 0;
		// Each positive field becomes one line; fields at 0 or below are left out.
		while (true) {
			if (idx >= itemStatFields.length) break;
			int value;
			if (idx == 0) {
				value = itemValue(itemId, itemStatFields[idx], 0);
			} else {
				value = itemValue(itemId, itemStatFields[idx], grade);
			}
			if (value > 0) {
				// "属性名:数值\n"
				stats = stats + (itemStatLabels[itemStatFields[idx] - 3] + ":" + value + "\n");
			}
			idx++;
		}

		String detail;
		// With no positive field the item description is shown instead.
		if (stats.length() > 1) {
			detail = stats.substring(0, stats.length() - 1);
		} else {
			detail = armDescriptions[itemId];
		}

		String[] gradeNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
		String body;
		if (!shopOpen) {
			// 品级为 0 时不加品质标
			if (grade == 0) {
				body = armNames[itemId] + '\n';
			} else {
				// Grades 1 to 4 name gradeNames[grade - 1].
				body = armNames[itemId] + '\n' + gradeNames[grade - 1] + '\n';
			}
		} else {
			// 购买：品级 + 价格（金币，除以 priceDiv）
			if (grade == 0) {
				body = armNames[itemId] + "\n";
			} else {
				body = armNames[itemId] + "\n" + gradeNames[grade - 1] + '\n';
			}
			body = body + ("价格:" + (itemValue(itemId, 2, grade) / priceDiv) + "金币" + '\n');
		}
		body = body + detail;

		actionMenu = new GridMenu(body, actions, 0, 3, 2, 1, 100, true, true);
		actionMenu.centerVertically();
		actionMenu.reset();
		actionMenu.textAlign = 1;
		actionMenu.textColor = GridMenu.gradeColor(grade);
		actionMenu.activate();
	}

	/**
	 * 补充气血值，不超过上限
	 */
	private static void addHp(int extra) {
		// Only the upper bound is clamped; a negative extra, as when equipment is removed, can
		// take hp below 0.
		player.hp += extra;
		if (player.hp > player.maxHp) {
			player.hp = player.maxHp;
		}
	}

	/**
	 * 非暂停时补充数值，不超过上限
	 */
	private static void addStamina(int extra) {
		// Nothing is added while player.paused is set, and a negative extra is not floored.
		if (!player.paused) {
			player.stamina += extra;
			if (player.stamina > player.maxStamina) {
				player.stamina = player.maxStamina;
			}
		}
	}

	/**
	 * 增加能量，不超过上限
	 */
	private static void addMp(int extra) {
		// A negative extra, as when equipment is removed, is not floored at 0.
		player.mp += extra;
		if (player.mp > player.maxMp) {
			player.mp = player.maxMp;
		}
	}

	/**
	 * Asks for a repaint and waits for paint to finish, so the new frame is drawn before the
	 * caller goes on.
	 */
	private void refreshScreen() {

		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Works only in script mode 5. One held direction is handled per pass, tested in the order of
	 * codes 3, 1, 2 and 4, so holding two keys moves along the first only; the player's own tick
	 * runs on every mode-5 pass.
	 */
	private void handleInput() {
		if (gameMode != 5) {
			return;
		}

		if (downHeld) {
			handleMove(3);
		} else if (upHeld) {
			handleMove(1);
		} else if (rightHeld) {
			handleMove(2);
		} else if (leftHeld) {
			handleMove(4);
		} else if (fireHeld) {
			lastTick++;
			fireHeldTicks++;
		}
		player.tick();
	}

	/**
	 * 怪物朝角色转向并移动；返回 true 表示本次撞上角色并停留
	 */
	private boolean updateMonster(Unit target) {
		// tick runs even for inactive units.
		target.tick();
		if (!target.active) {
			return false;
		}

		// Distances are whole tiles; horizontal closeness is tested first, so a monster turns
		// vertically only when it shares the player's column span or is over four tiles away
		// sideways.
		int deltaX = Math.abs(target.posX - player.posX) / tileWidth;
		int deltaY = Math.abs(target.posY - player.posY) / tileHeight;
		byte oldDir = target.direction;

		// 水平或垂直 1~4 格内转向角色，并按概率触发动作
		if (deltaX <= 4 && deltaX > 0) {
			if (target.posX > player.posX) {
				target.setDirection(2);
			} else if (target.posX < player.posX) {
				target.setDirection(4);
			}
			// nextInt() % 3 is 1 for about one roll in six; units with at least 1000 hp then start
			// action kind 2 for 2000 - 2 times attack, so attack 300 gives 1400. The vertical case
			// needs 5000 hp and about one roll in four.
			if (GameCanvas.random.nextInt() % 3 == 1 && target.attack > 0 && target.hp >= 1000) {
				target.startAction((byte) 2, 2000 - target.attack * 2);
			}
		} else if (deltaY <= 4 && deltaY > 0) {
			if (target.posY > player.posY) {
				target.setDirection(3);
			} else if (target.posY < player.posY) {
				target.setDirection(1);
			}
			if (GameCanvas.random.nextInt() % 2 == 1 && target.attack > 0 && target.hp >= 5000) {
				target.startAction((byte) 2, 2000 - target.attack * 2);
			}
		}

		if (!canPlaceAt(target)) {
			// turnRandomly with chance 1 always picks a new random direction, since any number
			// modulo 1 is 0.
			if (hitWall || !touchedPlayer) {
				turnRandomly(target, 1);
				if (canPlaceAt(target)) {
					stepUnit(target);
				}
			} else if (hitUnitId > 0) {
				// 撞上角色时按概率触发普攻动作
				if (GameCanvas.random.nextInt() % 3 == 1 && target.attack > 0) {
					// On contact the monster starts a 200 ms kind 1 action about one pass in six.
					target.startAction((byte) 1, 200);
				}
				return true;
			} else {
				target.direction = oldDir;
				turnRandomly(target, 1);
				return false;
			}
		} else {
			stepUnit(target);
		}

		if (target.active) {
			// About one pass in thirty a moving monster turns at random.
			turnRandomly(target, 30);
		}
		return false;
	}

	/**
	 * Closes the timed message and returns to savedState; when that equals the current state the
	 * game goes to play, state 11.
	 */
	private void closeMessage() {
		elapsed = 0;
		lastInput = "";
		messageBox = null;
		gameMode = 3;
		if (gameState == savedState) {
			gameState = 11;
		} else {
			gameState = savedState;
		}
		refreshScreen();
	}

    /**
     * Draws the frame for the current gameState. Play-like states draw the map, effects and
     * depth-sorted units, any open in-game menus, the HUD, notices, dialogue and minimap; other
     * states draw their own panels. Some states load or release images here.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(defaultFont);
        switch (gameState) {
            case 11:
            case 16:
            case 18:
            case 42:
            case 43:
            case 49:
            case 53:
            case 55:
            case 56:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
                    updateView();
                    drawMap(graphics);
                    int numberOfEffects = effects.size();
                    // With fullScreen set, effect overlays are drawn before the units; effect
                    // bodies are always drawn after them.
                    if (fullScreen) {
                        for (int effectIndex = 0; effectIndex < numberOfEffects; effectIndex++) {
                            Effect effect;
                            if (!(effect = (Effect) effects.elementAt(effectIndex)).finished) {
                                effect.renderOverlay(graphics, cameraX, cameraY);
                            }
                        }
                    }
                    // Sprites are drawn sorted by their bottom edge (posY + height)
                    int numberOfSprites = sprites.size();
                    // Selection sort on the bottom edge, kept in two parallel arrays: sortKeys
                    // holds the sort keys and sortedIndex holds the original Vector positions.
                    // Sprites higher on screen are drawn first, so sprites lower down overlap
                    // them.
                    int[] sortKeys = new int[numberOfSprites];
                    int[] sortedIndex = new int[numberOfSprites];
                    boolean firstPass = true;
                    // sprites must hold at least the player here, or elementAt(0) throws.
                    Unit first = (Unit) sprites.elementAt(0);
                    sortKeys[0] = first.posY + first.height;
                    sortedIndex[0] = 0;
                    for (int spriteIndex = 0; spriteIndex < numberOfSprites; spriteIndex++) {
                        if (spriteIndex < numberOfSprites - 1) {
                            int minValue = sortKeys[spriteIndex];
                            int minIndex = sortedIndex[spriteIndex];
                            int minPos = spriteIndex;
                            for (int next = spriteIndex + 1; next < numberOfSprites; next++) {
                                // Keys are filled during the first outer pass, as the inner loop
                                // reaches each index.
                                if (firstPass) {
                                    Unit unit = (Unit) sprites.elementAt(next);
                                    sortKeys[next] = unit.posY + unit.height;
                                    sortedIndex[next] = next;
                                }
                                if (sortKeys[next] < minValue) {
                                    minValue = sortKeys[next];
                                    minIndex = sortedIndex[next];
                                    minPos = next;
                                }
                            }
                            firstPass = false;
                            sortKeys[minPos] = sortKeys[spriteIndex];
                            sortKeys[spriteIndex] = minValue;
                            sortedIndex[minPos] = sortedIndex[spriteIndex];
                            sortedIndex[spriteIndex] = minIndex;
                        }
                        Unit unit;
                        // Disabled units, or units that isVisible rejects, keep their sorted slot but
                        // are not drawn.
                        if ((unit = (Unit) sprites.elementAt(sortedIndex[spriteIndex])).enabled && isVisible(unit)) {
                            unit.draw(graphics, cameraX, cameraY);
                            if (unit.hasMessage()) {
                                unit.drawMessage(graphics);
                            }
                        }
                    }
                    for (int effectIndex = 0; effectIndex < numberOfEffects; effectIndex++) {
                        Effect effect;
                        if (!(effect = (Effect) effects.elementAt(effectIndex)).finished) {
                            effect.render(graphics, cameraX, cameraY);
                        }
                    }
                }
                // Timed mode: counts down from 180 and spawns enemies while time remains
                if (challengeActive) {
                    // timerStarted is used only as a one-shot latch: the first paint in timed mode
                    // sets the timer to 180 and records the start time.
                    if (timerStarted == 0) {
                        countdown = 180;
                        lastSecondTime = System.currentTimeMillis();
                        timerStarted++;
                    }
                    // Once time is up, 21 frames of the notice pass before "/go1.s" runs and the
                    // challenge ends.
                    if (timeUpFrames > 20) {
                        challengeActive = false;
                        loadScript(oePak, "/go1.s");
                        timeUpFrames = 0;
                    }
                    if (countdown == 0) {
                        timeUpFrames++;
                        graphics.drawString("\u65f6\u95f4\u5230\uff0c\u6e38\u620f\u7ed3\u675f", 50, 80, 0);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u65f6\u95f4:", 5, 190, 0);
                    if (countdown > 0) {
                        nowTime = System.currentTimeMillis();
                        // The countdown drops at most one second per paint, when more than 1000 ms
                        // have passed since the last drop.
                        if (nowTime - lastSecondTime > 1000L) {
                            lastSecondTime = nowTime;
                            countdown--;
                        }
                    }
                    // numberImage is read as a strip of 6-pixel digit cells, drawn 2 pixels apart.
                    drawDigits(graphics, numberImage, "" + countdown, 30, 190, 6, 2);
                    // While time remains, a kind 24 unit appears at a random tile from 2 to 11 on
                    // each axis whenever fewer than five sprites, player included, exist.
                    if (countdown > 0 && sprites.size() < 5) {
                        spawnUnit(24, 2, Math.abs(random2.nextInt() % 10) + 2, Math.abs(random2.nextInt() % 10) + 2);
                    }
                }
                if (mainMenu != null && mainMenuShown) {
                    mainMenu.drawMenu(graphics);
                }
                if (systemMenu != null) {
                    systemMenu.drawMenu(graphics);
                }
                if (chapterMenu != null) {
                    chapterMenu.drawMenu(graphics);
                }
                if (settingsMenu != null) {
                    settingsMenu.drawMenu(graphics);
                }
                if (miniGameMenu != null) {
                    miniGameMenu.drawMenu(graphics);
                }
                if (agreeMenu != null) {
                    agreeMenu.drawMenu(graphics);
                }
                drawOutlinedText(graphics, areaTitle, 100, 2, 0, 0xff0000);
                drawHud(graphics);
                // Below 20 frames, the message for the player's current spell type is drawn with a
                // one-pixel black outline in four directions, then in white. skillNames must have
                // an entry for every spellType value.
                if (messageTimer < 20) {
                    graphics.setColor(0);
                    graphics.drawString(skillNames[player.spellType], (screenWidth - defaultFont.stringWidth(skillNames[player.spellType])) / 2 + 1, (screenHeight - 24) - 18, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(skillNames[player.spellType], (screenWidth - defaultFont.stringWidth(skillNames[player.spellType])) / 2 - 1, (screenHeight - 24) - 18, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(skillNames[player.spellType], (screenWidth - defaultFont.stringWidth(skillNames[player.spellType])) / 2, (screenHeight - 24) - 18 + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(skillNames[player.spellType], (screenWidth - defaultFont.stringWidth(skillNames[player.spellType])) / 2, (screenHeight - 24) - 18 - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xffffff);
                    graphics.drawString(skillNames[player.spellType], (screenWidth - defaultFont.stringWidth(skillNames[player.spellType])) / 2, (screenHeight - 24) - 18, Graphics.TOP | Graphics.LEFT);
                    noticeText = "";
                    // Showing the spell message clears noticeShown, so the later branch for frames
                    // 20 to 39 only runs if something sets noticeShown again.
                    noticeShown = false;
                } else if (noticeShown && messageTimer >= 20 && messageTimer < 40) {
                    drawOutlinedText(graphics, noticeText, (screenWidth - defaultFont.stringWidth(noticeText)) - 10, (screenHeight - 24) - 24, 0, 0xffffff);
                } else {
                    noticeShown = false;
                    noticeText = "";
                }
                if (gameState == 55) {
                    drawPanel(graphics, 2, (screenHeight - 40) - 20, 172, 55, true);
                    int portraitX = 0;
                    int portraitY = 0;
                    if (layoutMode == 0) {
                        drawOutlinedText(graphics, speakerName, 53, 158, 0xffffff, 0);
                        if (portraitImage != null) {
                            int top = 204 - portraitImage.getHeight();
                            graphics.drawImage(portraitImage, 2, top, 0);
                        }
                        int shown = 0;
                        // Shows at most dialogueRows lines starting at dialogueLine, 14 pixels
                        // apart. A dialogueRows of 0 still shows one line, because the break test
                        // runs after the first line is drawn.
                        for (int k = dialogueLine; k < dialogueLines.length; k++) {
                            drawOutlinedText(graphics, dialogueLines[k], 53, 174 + 14 * (k - dialogueLine), 0, 0xffffff);
                            shown++;
                            if (shown >= dialogueRows) {
                                break;
                            }
                        }
                    } else {
                        drawOutlinedText(graphics, speakerName, 12, 158, 0xffffff, 0);
                        if (portraitImage != null) {
                            portraitX = 174 - portraitImage.getWidth();
                        }
                        if (portraitImage != null) {
                            portraitY = 204 - portraitImage.getHeight();
                        }
                        if (portraitImage != null) {
                            graphics.drawImage(portraitImage, portraitX, portraitY, 0);
                        }
                        int shown = 0;
                        for (int k = dialogueLine; k < dialogueLines.length; k++) {
                            drawOutlinedText(graphics, dialogueLines[k], 12, 174 + 14 * (k - dialogueLine), 0, 0xffffff);
                            shown++;
                            if (shown >= dialogueRows) {
                                break;
                            }
                        }
                    }
                }
                // Minimap: one pixel per matching tile, player marked in red
                if (minimapShown) {
                    // Each tile becomes a dot every 2 pixels, so a 30 by 20 map covers about 60 by
                    // 40 pixels, offset from the screen centre by the map size.
                    int mapLeft = (screenWidth / 2 - mapCols) + 45;
                    int mapTop = (screenHeight / 2 - mapRows) - 60;
                    graphics.setColor(0xffffff);
                    for (int row = 0; row < mapRows; row++) {
                        for (int i = 0; i < mapCols; i++) {
                            if (tileAt(i, row, 0) == emptyTile) {
                                graphics.fillRect(i * 2 + mapLeft, row * 2 + mapTop, 1, 1);
                            }
                        }
                    }
                    graphics.setColor(0xff0000);
                    // The player marker divides positions by 16 as the tile size and is 3 pixels
                    // square.
                    graphics.fillRect((player.posX / 16) * 2 + mapLeft, (player.posY / 16) * 2 + mapTop, 3, 3);
                }
                break;

            case 13: {
                if (loadingBarImage == null) {
                    loadingBarImage = imageLoader.loadImage("/du.png");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                String s = "\u52a0\u8f7d\u4e2d...";
                graphics.drawString(s, (screenWidth - defaultFont.stringWidth(s)) / 2 - 10, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
                if (loadingLines <= 0) {
                    return;
                }
                graphics.setColor(0xff0000);
                int i;
                if ((i = (lineIndex * 138) / loadingLines) > 138) {
                    i = 138;
                }
                // The bar image is clipped to the progress width, but only when loadingLines
                // exceeds 5. With smaller totals, only the loading text is drawn.
                if (loadingLines > 5) {
                    graphics.setClip(16, 114, i, 38);
                    graphics.drawImage(loadingBarImage, 16, 114, 0);
                    return;
                }
                break;
            }

            case 14:
                if (messageBox != null) {
                    messageBox.drawMenu(graphics);
                    graphics.setColor(0xffff00);
                    graphics.drawString("" + lastInput, 50, 50, 0);
                    return;
                }
                break;

            case 17:
                drawMap(graphics);
                if (mainMenu != null) {
                    mainMenu.drawMenu(graphics);
                }
                // blinkFrame cycles 1, 2, 3, 0 over four frames and bobs the image by that many
                // pixels.
                if (blinkFrame++ >= 3) {
                    blinkFrame = 0;
                }
                drawPanel(graphics, 25, 28, 128, 150, false);
                statusMenu.drawMenu(graphics);
                if (statusMenu.scrollRow == 7) {
                    attributeMenu.drawMenu(graphics);
                }
                if (adImage != null) {
                    graphics.drawImage(adImage, 128, 149 + blinkFrame, Graphics.TOP | Graphics.LEFT);
                }
                drawHud(graphics);
                return;

            case 24:
                // The gold and frame images are loaded on every paint in this state and released
                // when the bag closes.
                goldImage = imageLoader.loadImage("/mn.png");
                frameImage2 = imageLoader.loadImage("/tt.png");
                drawMap(graphics);
                if (mainMenu != null && mainMenuShown) {
                    mainMenu.drawMenu(graphics);
                }
                drawPanel(graphics, 25, 28, 64, 139, false);
                drawPanel(graphics, screenWidth / 2, 28, 64, 139, false);
                drawImage(graphics, boardImage, 32, 38);
                graphics.setColor(0xffff00);
                graphics.drawImage(frameImage2, screenWidth / 2 + 6, 130, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(goldImage, 32, 146, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(player.gold), 48, 147, Graphics.TOP | Graphics.LEFT);
                bagMenu.drawMenu(graphics);
                if (equipMenu != null) {
                    equipMenu.drawMenu(graphics);
                }
                if (shopMenu != null) {
                    shopMenu.drawMenu(graphics);
                }
                if (actionMenu != null) {
                    actionMenu.drawMenu(graphics);
                }
                drawHud(graphics);
                return;

            case 28:
                drawMap(graphics);
                if (mainMenu != null) {
                    mainMenu.drawMenu(graphics);
                }
                drawPanel(graphics, 25, 28, 128, 138, false);
                drawImage(graphics, skillPanelImage, screenWidth / 2 - 39, 37);
                graphics.setColor(0xffffff);
                graphics.drawString("\u6280\u80fd\u70b9:" + player.skillPoints, 35, 135, Graphics.TOP | Graphics.LEFT);
                skillMenu.drawMenu(graphics);
                // A locked-item marker is drawn for each entry whose level is zero or below.
                // skillIconX and skillIconY must be at least as long as skillLevels, and they
                // supply x and then y.
                for (int k = 0; k < skillLevels.length; k++) {
                    if (skillLevels[k] <= 0) {
                        drawImage(graphics, lockImage, skillIconX[k], skillIconY[k]);
                    }
                }
                if (skillInfoMenu != null) {
                    skillInfoMenu.drawMenu(graphics);
                }
                drawHud(graphics);
                return;

            case 38:
            case 41:
            case 48:
            case 50:
                drawMenuBackground(graphics);
                if (helpMenu != null) {
                    helpMenu.drawMenu(graphics);
                }
                if (settingsMenu != null) {
                    settingsMenu.drawMenu(graphics);
                }
                if (characterSelectMenu != null) {
                    characterSelectMenu.drawMenu(graphics);
                }
                if (confirmPanel != null) {
                    confirmPanel.drawMenu(graphics);
                    return;
                }
                break;

            case 39:
                // With neither in-game menu open, the help picture goes over the title background
                // when the help menu is open, or over the map otherwise.
                if (mainMenu == null && systemMenu == null) {
                    if (helpMenu != null) {
                        drawMenuBackground(graphics);
                        drawHelpImage(graphics);
                        return;
                    }
                    drawMap(graphics);
                    drawHelpImage(graphics);
                    return;
                }
                drawMap(graphics);
                if (mainMenu != null) {
                    mainMenu.drawMenu(graphics);
                }
                if (systemMenu != null) {
                    systemMenu.drawMenu(graphics);
                }
                drawHelpImage(graphics);
                return;

            case 52: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The pause text is wrapped to the full screen width and each line is centred, 15
                // pixels apart.
                String[] lines = wrapText("\u6e38\u620f\u6682\u505c\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                        screenWidth);
                graphics.setFont(defaultFont);
                for (int k = 0; k < lines.length; k++) {
                    drawOutlinedText(graphics, lines[k], (screenWidth - defaultFont.stringWidth(lines[k])) / 2, 80 + k * 15, 0xffff00, 0);
                }
                return;
            }

            case 100:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;

            case 101: {
                drawMenuBackground(graphics);
                // The prompt shows while blinkFrame is 1 to 3 and hides at 0, so it blinks once
                // every four frames.
                if (blinkFrame++ >= 3) {
                    blinkFrame = 0;
                }
                if (adImage != null) {
                    graphics.drawImage(adImage, screenWidth - 10, (screenHeight + blinkFrame) - 18, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setFont(defaultFont);
                String prompt = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
                if (blinkFrame >= 1) {
                    graphics.setColor(0);
                    graphics.drawString(prompt, (screenWidth - defaultFont.stringWidth(prompt)) / 2 - 1, 170, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(prompt, (screenWidth - defaultFont.stringWidth(prompt)) / 2 + 1, 170, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(prompt, (screenWidth - defaultFont.stringWidth(prompt)) / 2, 170 - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(prompt, (screenWidth - defaultFont.stringWidth(prompt)) / 2, 170 + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xffffff);
                    graphics.drawString(prompt, (screenWidth - defaultFont.stringWidth(prompt)) / 2, 170, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            }

            case 102:
                if (cursorRow == 0 || cursorRow == 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    infoMenu.drawMenu(graphics);
                }
                // Calling repaint from paint keeps this state redrawing continuously.
                repaint();
                return;

            case 104:
                drawMenuBackground(graphics);
                // Each entry draws its label at a fixed spot, a 1-pixel white outline under blue
                // text, and places the cursor image at the matching titleCursorX, titleCursorY.
                if (menuCursor == 0) {
                    titleCursorX = 57;
                    titleCursorY = 143;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 61, 184, 0);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 59, 184, 0);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 60, 185, 0);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 60, 183, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 60, 184, 0);
                } else if (menuCursor == 1) {
                    titleCursorX = 14;
                    titleCursorY = 126;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 6, 165, 0);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 4, 165, 0);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 166, 0);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 164, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 165, 0);
                } else if (menuCursor == 2) {
                    titleCursorX = 60;
                    titleCursorY = 100;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 61, 135, 0);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 59, 135, 0);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 136, 0);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 134, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 135, 0);
                } else if (menuCursor == 3) {
                    titleCursorX = 120;
                    titleCursorY = 126;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 111, 165, 0);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 109, 165, 0);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 110, 166, 0);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 110, 164, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 110, 165, 0);
                }
                graphics.drawImage(cursorFrames[menuCursor], titleCursorX, titleCursorY, 0);
                return;

            default:
                break;
        }
    }

    /**
     * Tints a region of a bitmap with a color, using the alpha buffer of the given slot.
     * Pixels whose alpha buffer entry equals GameCanvas.fillColor become transparent.
     *
     * @param g             Graphics context
     * @param bitmap        Source bitmap image
     * @param centerX       X position on screen
     * @param centerY       Y position on screen
     * @param offsetX       X offset into the bitmap
     * @param offsetY       Y offset into the bitmap
     * @param mode          Tint mode passed to tintColor
     * @param bufferIndex   Index of the pixel and alpha buffers to use
     * @param asImage       Return a new image instead of drawing
     * @return              New image if asImage is set, else null
     */
    private Image blendSprite(Graphics g, Image bitmap, int centerX, int centerY, int offsetX, int offsetY, int mode, int bufferIndex, boolean asImage) {
        // Returns without drawing when the overlay would not fit fully on screen at (centerX,
        // centerY).
        if (centerX < 0 || centerY < 0 || centerX > GameCanvas.screenWidth - overlayWidths[bufferIndex] - 1 || centerY > GameCanvas.screenHeight - overlayHeights[bufferIndex] - 1) {
            return null;
        }
        int[] pixelBuffer = pixelBuffers[bufferIndex];
        // New pixels are read only when the whole region lies inside the bitmap; otherwise the
        // buffer keeps its previous contents.
        if (centerX + offsetX > 0 && centerY + offsetY > 0 && centerX + offsetX + overlayWidths[bufferIndex] < bitmap.getWidth() && centerY + offsetY + overlayHeights[bufferIndex] < bitmap.getHeight()) {
            bitmap.getRGB(pixelBuffer, 0, overlayWidths[bufferIndex], centerX + offsetX, centerY + offsetY, overlayWidths[bufferIndex], overlayHeights[bufferIndex]);
        }
        int[] alphaBuffer = alphaBuffers[bufferIndex];
        // Only whole groups of ten pixels are blended; the last width times height modulo 10
        // pixels keep the colours read from the bitmap.
        int totalPixels = (overlayWidths[bufferIndex] * overlayHeights[bufferIndex] / 10) * 10;
        for (int pixelIndex = 0; pixelIndex < totalPixels; pixelIndex += 10)
        {
            // Pixels whose alpha entry is the fill key become 0, fully transparent; the others are
            // tinted with the entry's red byte as strength.
            pixelBuffer[pixelIndex] = alphaBuffer[pixelIndex] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex], mode, alphaBuffer[pixelIndex] >> 16) : 0;
            pixelBuffer[pixelIndex + 1] = alphaBuffer[pixelIndex + 1] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 1], mode, alphaBuffer[pixelIndex + 1] >> 16) : 0;
            pixelBuffer[pixelIndex + 2] = alphaBuffer[pixelIndex + 2] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 2], mode, alphaBuffer[pixelIndex + 2] >> 16) : 0;
            pixelBuffer[pixelIndex + 3] = alphaBuffer[pixelIndex + 3] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 3], mode, alphaBuffer[pixelIndex + 3] >> 16) : 0;
            pixelBuffer[pixelIndex + 4] = alphaBuffer[pixelIndex + 4] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 4], mode, alphaBuffer[pixelIndex + 4] >> 16) : 0;
            pixelBuffer[pixelIndex + 5] = alphaBuffer[pixelIndex + 5] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 5], mode, alphaBuffer[pixelIndex + 5] >> 16) : 0;
            pixelBuffer[pixelIndex + 6] = alphaBuffer[pixelIndex + 6] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 6], mode, alphaBuffer[pixelIndex + 6] >> 16) : 0;
            pixelBuffer[pixelIndex + 7] = alphaBuffer[pixelIndex + 7] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 7], mode, alphaBuffer[pixelIndex + 7] >> 16) : 0;
            pixelBuffer[pixelIndex + 8] = alphaBuffer[pixelIndex + 8] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 8], mode, alphaBuffer[pixelIndex + 8] >> 16) : 0;
            pixelBuffer[pixelIndex + 9] = alphaBuffer[pixelIndex + 9] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 9], mode, alphaBuffer[pixelIndex + 9] >> 16) : 0;
        }
        if (asImage) {
            return Image.createRGBImage(pixelBuffer, overlayWidths[bufferIndex], overlayHeights[bufferIndex], true);
        }
        g.drawRGB(pixelBuffer, 0, overlayWidths[bufferIndex], centerX, centerY, overlayWidths[bufferIndex], overlayHeights[bufferIndex], true);
        return null;
    }

    /**
     * Draws layer through blendSprite, offset by how far GameMidlet.canvas's camera sits inside
     * its current tile: cameraX -40 with 16-pixel tiles gives -(-40 + 32) = 8, the same sub-tile
     * offset drawMap uses. Nothing is drawn when useCamera is false.
     */
    public final void drawWithCamera(Graphics g, Image layer, Image tile, int posX, int posY, int mode, int bufferIndex, boolean useCamera) {if (useCamera) {blendSprite(g, layer, posX, posY, -1 * (GameMidlet.canvas.cameraX + Math.abs((GameMidlet.canvas.cameraX / GameMidlet.canvas.tileWidth) * GameMidlet.canvas.tileWidth)), -1 * (GameMidlet.canvas.cameraY + Math.abs((GameMidlet.canvas.cameraY / GameMidlet.canvas.tileHeight) * GameMidlet.canvas.tileHeight)), mode, bufferIndex, false);}}

    /**
     * Tints one pixel: mode 0 adds mostly green, 1 less green, 2 blue, 3 blue with some red, each
     * channel capped at 255, then mixes tinted and original by alpha over 255. Red 100 in mode 0
     * at alpha 128 becomes (105 times 128 + 100 times 127) / 255 = 102. Alpha under 5 gives 0, and
     * an unknown mode mixes toward black.
     */
    private static final int tintColor(int colorSource, int mode, int alpha) {int r = (byte) (colorSource >> 16) & 0xff, g = (byte) (colorSource >> 8) & 0xff, b = (byte) (colorSource) & 0xff, r2 = 0, g2 = 0, b2 = 0, alphaInt = alpha & 0xff;
        if (alphaInt < 5) {return 0;}
        switch (mode) {
            case 0:
                r2 = r + 5;
                g2 = g + 100;
                b2 = b + 10;
                break;
            case 1:
                r2 = r + 5;
                g2 = g + 80;
                b2 = b + 5;
                break;
            case 2:
                r2 = r + 5;
                g2 = g + 5;
                b2 = b + 80;
                break;
            case 3:
                r2 = r + 30;
                g2 = g + 10;
                b2 = b + 140;
                break;
        }
        if (r2 > 255) {r2 = 255;}
        if (g2 > 255) {g2 = 255;}
        if (b2 > 255) {b2 = 255;}
        return 0xff000000 | (((r2 * alphaInt) + (r * (255 - alphaInt))) / 255 << 16) | (((g2 * alphaInt) + (g * (255 - alphaInt))) / 255 << 8) | (((b2 * alphaInt) + (b * (255 - alphaInt))) / 255);
    }

    /**
     * Draws the HUD image, red hp, blue mp and green experience bars 32 pixels long at full, and a
     * 48-pixel rage bar. The experience bar is exp over threshold plus exp, so 100 with a
     * threshold of 300 fills 8 pixels.
     */
    private void drawHud(Graphics g) {g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 0, 0);
        // The bar width is 32 times the ratio. A maxHp, maxMp or maxRage of 0 would throw on
        // division.
        g.fillRect(35, 5, 32 * player.hp / player.maxHp, 3);
        g.setColor(0, 0, 255);
        g.fillRect(39, 14, 32 * player.mp / player.maxMp, 3);
        g.setColor(0, 255, 0);
        g.fillRect(37, 23, 32 * player.exp / (computeNextLevelExp() + player.exp), 3);
        g.setColor(0, 0, 0);
        g.fillRect(25, 190, 50, 10);
        g.setColor(255, 255, 0);
        g.fillRect(25, 192, 48, 6);
        g.setColor(255, 0, 0);
        g.fillRect(25, 192, player.rage * 48 / player.maxRage, 6);
        if (!rageActive && player.rage < player.maxRage) {g.drawImage(rageIcons[0], 2, 170, 0);} else if (rageActive || player.rage == player.maxRage) {g.drawImage(rageIcons[1], 2, 170, 0);}
        // While rageActive is set, rage falls by 5 per frame down to 0. At 0 it stops and the
        // difficulty multiplier is reset.
        if (rageActive) {if (player.rage > 0) {player.rage -= 5;} else {player.rage = 0;
            rageActive = false;
            damageMultiplier = 1;}}}

    /**
     * Steps the player in directionCode: runs a trigger script on entering a new trigger cell in
     * mode 5, spends stamina on fast steps, then walks if the next position is free. Codes above 4
     * try each direction of player.motionBuf in turn and then restore the facing.
     */
    private void handleMove(int directionCode) {player.setStance(directionCode);
        int currentCell = cellAt(player.posX + player.hitOffsetX + (player.hitWidth / 2), player.posY + player.hitOffsetY + (player.hitHeight / 2));
        int entry;
        if ((entry = findTrigger(currentCell)) != -1) {if (lastCellIndex != currentCell) {if (gameMode == 5) {loadScript(oePak, ("/" + sceneNames[entry]));
            gameMode = 3;}}}
        lastCellIndex = currentCell;
        // In state 11, fast steps of 6 use up stamina. Once stamina falls to maxStamina/5 or below,
        // the step drops to 4.
        if (gameState == 11) {if (player.stamina > 0 && player.moveStep == 6) {player.stamina--;}
            if (player.stamina > player.maxStamina / 5) {player.moveStep = 6;} else {player.moveStep = 4;}}
        if (directionCode <= 4) {player.moveDirection = directionCode;
            if (canPlaceAt(player)) {walkPlayer(directionCode);
                return;}} else {player.moveDirection = directionCode;
            int count = player.motionBuf.length;
            for (int i = 0; i < count; i++) {player.setStance(player.motionBuf[i]);
                if (canPlaceAt(player)) {walkPlayer(player.motionBuf[i]);}}
            player.setDirection(player.moveDirection);}}

    /**
     * Tests whether entity can take one step in its facing direction: map bounds, nine tile
     * probes, then overlaps with nearby units. Callers read blockedCell, hitWall, touchedPlayer
     * and hitUnitId afterwards. An exception during the unit checks counts as free.
     */
    private boolean canPlaceAt(Unit entity) {blockedCell = -1;
        hitWall = false;
        touchedPlayer = false;
        int free = 0;
        int posXTmp = entity.posX + entity.hitOffsetX;
        int posYTmp = entity.posY + entity.hitOffsetY;
        int posXNext = entity.posX;
        int posYNext = entity.posY;
        int step = entity.moveStep;
        // For a moveDirection above 4, only vertical steps are halved, while horizontal cases 2 and
        // 4 still use the full moveStep. moveCamera halves speed in the same way, which keeps the
        // camera and the unit in step.
        if (entity.moveDirection > 4) {step = entity.moveStep / 2;}
        switch (entity.direction) {
            case 1:
                posYTmp += step;
                posYNext += step;
                break;
            case 2:
                posXTmp -= entity.moveStep;
                posXNext -= entity.moveStep;
                break;
            case 3:
                posYTmp -= step;
                posYNext -= step;
                break;
            case 4:
                posXTmp += entity.moveStep;
                posXNext += entity.moveStep;
                break;
        }
        // Leaving the map bounds fails before any tile test is made. For a unit whose unitId is 0,
        // hitUnitId is also reset to -1.
        if ((posXNext < 0) || (posYNext < 0) || ((posXNext + entity.width) >= (this.mapCols * this.tileWidth)) || ((posYNext + entity.height) >= (this.mapRows * this.tileHeight))) {if (entity.unitId == 0) {hitUnitId = -1;}
            return false;}
        // Nine probes cover the four edge midpoints, the four corners and the centre of the hit
        // box. blockedCell keeps the cell of the first probe that is not walkable, so callers can
        // read which cell blocked the move.
        if (!isWalkable((blockedCell = cellAt(posXTmp + (entity.hitWidth / 2), posYTmp)))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp + (entity.hitWidth / 2), posYTmp + entity.hitHeight)))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp, posYTmp + (entity.hitHeight / 2))))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp + entity.hitWidth, posYTmp + (entity.hitHeight / 2))))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp, posYTmp)))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp + entity.hitWidth, posYTmp)))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp + entity.hitWidth, posYTmp + entity.hitHeight)))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp, posYTmp + entity.hitHeight)))) {hitWall = true;
            return false;}
        if (!isWalkable((blockedCell = cellAt(posXTmp + (entity.hitWidth / 2), posYTmp + (entity.hitHeight / 2))))) {hitWall = true;
            return false;}
        free = 1;
        // Units are only tested against each other when they are less than two tiles apart on both
        // axes, and units with the same unitId are skipped. That means a unit never collides with
        // itself.
        try {int size = sprites.size();
            for (int i = 0; i < size; i++) {Unit other = (Unit) sprites.elementAt(i);
                int dx = Math.abs(other.posX - entity.posX) / this.tileWidth;
                int dy = Math.abs(other.posY - entity.posY) / this.tileHeight;
                if (other.unitId != entity.unitId) {if (dx < 2 && dy < 2) {if (other.isHit(posXTmp, posYTmp) || other.isHit(posXTmp + entity.hitWidth, posYTmp) || other.isHit(posXTmp, posYTmp + entity.hitHeight) || other.isHit(posXTmp + entity.hitWidth, posYTmp + entity.hitHeight) || other.isHit(posXTmp + (entity.hitWidth / 2), posYTmp + (entity.hitHeight / 2))) {free = 0;}
                    // Bumping into sprite 0 can start that unit's script, but only in walk mode 5
                    // and only for an interactive, living mover that is not variant 1. Any
                    // collision returns false.
                    if (free == 0) {if (entity.variant != 1) {if (i == 0) {if (entity.interactive && entity.hp > 0) {if (gameMode == 5) {touchedPlayer = true;
                        hitUnitId = entity.unitId;
                        if (player.hp > 0) {loadScript(oePak, entity.touchScript);}gameMode = 3;}}}}
                        if (entity.variant == 1) {hitUnitId = ((Unit) sprites.elementAt(i)).unitId;
                            Unit touched;
                            if ((touched = findUnitById(hitUnitId)) != null) {if (gameMode == 5 && touched.interactive) {touched.setStance(player.direction);
                                if (player.hp > 0) { loadScript(oePak, touched.touchScript);}gameMode = 3;
                                return false;}}}
                        return false;}}}}
            return true;} catch (Exception e) {return true;}}

    /**
     * Rewrites the first settings label as the sound item followed by on or off from settings[0];
     * settingsMenu must be open.
     */
    private void refreshSoundLabel() {String state = onOffLabels[0];
        if (settings[0] == 0) {state = onOffLabels[1];}
        settingsMenu.labels[0] = (new StringBuffer().append(settingsItems[0]).append(state).toString());}

    private static void turnRandomly(Unit entity, int chance) {int direction = 0;
        // There is a 1-in-chance chance of choosing a random direction from 1 to 4. nextInt() %
        // chance can be negative, but only a result of 0 triggers the change, and a chance of 0
        // throws.
        if ((GameCanvas.random.nextInt() % chance) == 0) {if ((direction = Math.abs(GameCanvas.random.nextInt() % 4) + 1) == 1) {entity.setDirection(1);} else if (direction == 2) {entity.setDirection(2);} else if (direction == 3) {entity.setDirection(3);} else if (direction == 4) {entity.setDirection(4);}}}

    /**
     * Moves an active, enabled unit by moveStep in its direction (1 adds to y, 2 takes from x, 3
     * takes from y, 4 adds to x) and advances its animation frame, wrapping at framesPerDir; no
     * collision test is made.
     */
    private final static void stepUnit(Unit sprite)  { if (sprite.active && sprite.enabled) {switch (sprite.direction) {case 1:sprite.posY += sprite.moveStep;break; case 2:sprite.posX -= sprite.moveStep;break;case 3:sprite.posY -= sprite.moveStep;break;case 4:sprite.posX += sprite.moveStep;break;}if (++sprite.frameIndex >= sprite.framesPerDir) {sprite.frameIndex = 0;}}
}

    /**
     * A cell is blocked when its first byte is 0 or either byte is negative; an index outside
     * mapData also counts as blocked.
     */
    private boolean isWalkable(int cell) {try {if (mapData[cell * 2 + 4] == 0) {return false;}
        for (int i = 0; i < this.collisionLayers; i++) {if (mapData[cell * 2 + 4 + i] < 0) {return false;}}} catch (Exception e) { return false;}return true;}

    /**
     * Pixel to cell, row by row: (40, 70) with 16-pixel tiles and 20 columns is row 4, column 2,
     * cell 82.
     */
    private int cellAt(int x, int y) {return ((y / this.tileHeight) * this.mapCols) + (x / this.tileWidth);}

    /**
     * True when the unit's box overlaps the screen-sized view at the camera offset; edges that
     * only touch do not count.
     */
    public final boolean isVisible(Unit unit) {int left = Math.abs(cameraX);
        int top = Math.abs(cameraY);
        if ((unit.posX + unit.width) > left && (unit.posY + unit.height) > top && unit.posX < left + GameCanvas.screenWidth && unit.posY < top + GameCanvas.screenHeight) {return true;}
        return false;}

    /**
     * screenPosX and screenPosY are the player's position on screen. The camera is allowed to
     * scroll only once the player has reached or passed the screen centre in the direction of
     * travel.
     */
    private static final boolean canScroll(int direction) {int centerX = (player.screenPosX + player.width / 2);
        int centerY = (player.screenPosY + player.height / 2);
        int screenCenterX = (GameCanvas.screenWidth / 2);
        int screenCenterY = (GameCanvas.screenHeight / 2);
        if (direction == 2) {if (centerX < screenCenterX) {return false;}return true;}
        if (direction == 4) {if (centerX > screenCenterX) {return false;}return true;}
        if (direction == 3) {if (centerY < screenCenterY) {return false;}return true;}
        if (direction == 1) {if (centerY > screenCenterY) {return false;}return true;}
        return true;}

    /**
     * This returns null when no sprite has that unitId, because elementAt(-1) throws.
     */
    private Unit findUnitById(int unitId) {try {return (Unit) sprites.elementAt(findUnitIndex(unitId));} catch (Exception e) {return null;}}

    /**
     * Returns the index of the first unit with unitId, or -1.
     */
    private static int findUnitIndex(int unitId) {int size = sprites.size();
        for (int i = 0; i < size; i++) {Unit unit = (Unit) sprites.elementAt(i);
            if (unit.unitId == unitId) {return i;}}
        return -1;
    }

    /**
     * Camera coordinates run from 0 down to screen size minus map size, and each constant
     * expression here works out to 0. The return value is true when the camera moved, so
     * walkPlayer then steps the player without moving it on screen.
     */
    private boolean moveCamera(int direction, int speed) {int actualSpeed = speed;
        if (player.moveDirection > 4) {actualSpeed = speed / 2;}
        switch (direction) {case 1:if (this.cameraY < ((0) - (((0) - 0) / 2))) {this.cameraY += actualSpeed;return true;}return false;
            case 3:if (this.cameraY > (GameCanvas.screenHeight - (this.mapRows * this.tileHeight))) {this.cameraY -= actualSpeed;return true;}return false;
            case 2:if (this.cameraX > (GameCanvas.screenWidth - (this.mapCols * this.tileWidth))) {this.cameraX -= speed;return true;}return false;
            case 4:if (this.cameraX < ((0) - (((0) - 0) / 2))) {this.cameraX += speed;return true;}return false;
            default:return true;}}

    /**
     * When the player has reached the screen centre and the camera can still scroll, the camera
     * moves and player.step is called; otherwise player.move is called with the screen as bounds.
     */
    private void walkPlayer(int direction) {if (canScroll(direction)) {if (moveCamera(direction, player.moveStep)) {player.step(direction);return;} else {player.move(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);return;}}player.move(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);}

    /**
     * Places the player at tile (col, row) by walking from the origin in tile-sized steps, so the
     * camera ends where normal walking would leave it.
     */
    private void moveToTile(int col, int row) {int savedStep = 0;
        int targetX = col * this.tileWidth;
        int targetY = row * this.tileHeight;
        gameMode = 4;
        cameraX = cameraY = 0;
        player.reset();
        player.moveDirection = 1;
        savedStep = player.moveStep;
        player.moveStep = this.tileWidth;
        // The world is scrolled tile by tile to reach (col, row) in tiles. Mode 4 is set for
        // the duration, and the player's moveStep is restored afterwards.
        for (int x = 0; x < targetX; x += player.moveStep) {walkPlayer(2);}
        player.moveStep = this.tileHeight;
        for (int y = 0; y < targetY; y += player.moveStep) {walkPlayer(3);}
        player.moveStep = savedStep;
        gameMode = 3;
    }

    /**
     * Opens a dialogue box: portrait 0 comes from the common archive, 1 to 4 from the level
     * archive, 5 clears it, and any other value keeps the previous one. Text wraps at 110 pixels,
     * and mode 4 holds the script until the last line is read.
     */
    private void showDialogue(int layout, int portrait, String speaker, String text) {layoutMode = layout;
        if (portrait == 0) {portraitImage = imageLoader.loadImage("/t0.png");}
        if (portrait == 1) {portraitImage = oePak.loadImage("/t1.png");}
        if (portrait == 2) {portraitImage = oePak.loadImage("/t2.png");}
        if (portrait == 3) {portraitImage = oePak.loadImage("/t3.png");}
        if (portrait == 4) {portraitImage = oePak.loadImage("/t4.png");}
        if (portrait == 5) {portraitImage = null;}
        dialogueLine = 0;
        speakerName = speaker;
        dialogueLines = wrapText(text, 110);
        gameMode = 4;
        gameState = 55;}

    /**
     * Opens a timed message in state 14 and holds the script in mode 4 until closeMessage. Lines
     * wrap at the screen width minus 40; five or more lines show four rows at a time; scrolls
     * turns on clipping.
     */
    private void showMessage(String text, int duration, boolean scrolls) {this.messageDuration = duration;
        messageLines = wrapText(text, GameCanvas.screenWidth - 20 - 20);
        int rows = messageLines.length;
        if (rows >= 5) {rows = 4;}
        messageBox = new GridMenu(null, messageLines, 8, (GameCanvas.screenHeight - messageLines.length * 17) / 2, rows, 1, GameCanvas.screenWidth - 20 - 6, true, false);
        messageBox.keysEnabled = false;
        messageBox.clipping = scrolls;
        messageBox.setVisible(true);
        messageBox.centerVertically();
        savedState = gameState;
        gameState = 14;
        gameMode = 4;}

    /**
     * Ends the session: stops the music if on, releases level data, units, buffers and the HUD
     * image, resets the drawn tile origin and shows the title. The reset loadedPak makes the next
     * level load open its pak.
     */
    private void quitToTitle() {if (settings[0] == 1) {soundPlayer.stop();}
        effects.removeAllElements();
        loadedPak = " ";
        tileImages = null;
        sceneNames = null;
        clearCache();
        mapData = null;
        systemMenu = null;
        rowBuffer = null;
        mapBuffer = null;
        hudImage = null;
        System.gc();
        drawnCol = 0;
        drawnRow = 0;
        showTitle();
    }

    /**
     * Up to maxSpawnRequests-1 spawn requests are recorded. The loop retries random cells until a
     * free, walkable, empty two-tile-tall column with no sprite is found, so a map without such a
     * column loops forever. mapRows must be above 3.
     */
    private void spawnRandomUnits(int unitKind, int count) {if (spawnRequestCount + 1 < maxSpawnRequests) {spawnRequestIds[spawnRequestCount] = unitKind;
        spawnRequestCounts[spawnRequestCount] = count;
        spawnRequestCount++;}
        int x = 0;
        int y = 0;
        boolean canPlace = false;
        for (int i = 0; i < count; i++) {while (!canPlace) {x = Math.abs(GameCanvas.random.nextInt() % mapCols);
            // y runs from 1 to mapRows - 3, so the unit and the tile below it stay inside the map;
            // mapRows 10 gives 1 to 7.
            y = Math.abs(GameCanvas.random.nextInt() % (mapRows - 3)) + 1;
            if (tileAt(x, y, 0) == emptyTile) {if (tileAt(x, y + 1, 0) == emptyTile) {if (isWalkable((y * mapCols) + x) && isWalkable(((y + 1) * mapCols) + x)) {if (!isOccupied(x, y)) {canPlace = true;}}}}}
            spawnUnit(unitKind, Math.abs(GameCanvas.random.nextInt() % 4) + 1, x, y);
            canPlace = false;}}

    /**
     * True when any unit's top-left tile is (targetX, targetY) or the tile just below it.
     */
    private boolean isOccupied(int targetX, int targetY) {Unit unit = null;
        int size = sprites.size();
        for (int i = 0; i < size ; i++) {unit = (Unit) sprites.elementAt(i);
            if (unit.posX / this.tileWidth == targetX && unit.posY / this.tileHeight == targetY) {return true;}
            if (unit.posX / this.tileWidth == targetX && unit.posY / this.tileHeight == targetY + 1) {return true;}}
        return false;}

    /**
     * lastUnitId gives each spawned unit a unique id. Sprites marked ready get 2%, 5% or 10% more
     * hp, attack and defense when the player's level is 1-3, 4-5 or more above levelStartTurn.
     */
    private Unit spawnUnit(int kind, int direction, int posX, int posY) {int levelsAbove;
        this.lastUnitId++;
        gameMode = 4;
        Unit sprite = new Unit(kind, this.lastUnitId);
        levelsAbove = player.level - this.levelStartTurn;
        int scale;
        if (sprite.ready && levelsAbove > 0) {if (levelsAbove <= 3) {scale = 102;
            sprite.hp = sprite.hp * scale / 100;
            sprite.attack = sprite.attack * scale / 100;
            sprite.defense = sprite.defense * scale / 100;} else if (levelsAbove <= 5) {scale = 105;
            sprite.hp = sprite.hp * scale / 100;
            sprite.attack = sprite.attack * scale / 100;
            sprite.defense = sprite.defense * scale / 100;} else {scale = 110;
            sprite.hp = sprite.hp * scale / 100;
            sprite.attack = sprite.attack * scale / 100;
            sprite.defense = sprite.defense * scale / 100;}
            sprite.ready = false;}
        sprite.setDirection(direction);
        sprite.posX = posX * this.tileWidth;
        sprite.posY = posY * this.tileHeight;
        // Other units that start on the player's saved spot are moved one tile down, then up, then
        // to either side on the player's row, stopping at the first free place.
        if (sprite.hp != 30000 || sprite.attack != 0) {if (sprite.variant != 1) {int checkX = savedPosX + player.hitOffsetX;
            int checkY = savedPosY + player.hitOffsetY;
            if (sprite.isHit(checkX, checkY) || sprite.isHit(checkX, checkY + player.hitHeight) || sprite.isHit(checkX + player.hitWidth, checkY + player.hitHeight) || sprite.isHit(checkX + player.hitWidth, checkY)) {sprite.posY += this.tileHeight;
                if (!canPlaceAt(sprite)) {sprite.posY -= this.tileHeight * 2;}
                if (!canPlaceAt(sprite)) {sprite.posX += this.tileWidth;
                    sprite.posY = player.posY;}
                if (!canPlaceAt(sprite)) {sprite.posX -= this.tileWidth * 2;
                    // A unit whose hp is 30000 and attack is 0 is instead placed beside
                    // whichever sprite last blocked it, or beside its own spot.
                    sprite.posY = player.posY;}}}} else {if (!canPlaceAt(sprite)) {Unit blocker;
            if ((blocker = findUnitById(hitUnitId)) != null) {sprite.posY = blocker.posY + sprite.hitHeight;
                if (!canPlaceAt(sprite)) {sprite.posY = blocker.posY - sprite.hitHeight;}
                if (!canPlaceAt(sprite)) {sprite.posX = blocker.posX + sprite.hitWidth;
                    sprite.posY = blocker.posY;}
                if (!canPlaceAt(sprite)) {sprite.posX = blocker.posX - sprite.hitWidth;
                    sprite.posY = blocker.posY;}} else {int startX = sprite.posX;
                int startY = sprite.posY;
                sprite.posY = startY + sprite.hitHeight;
                if (!canPlaceAt(sprite)) {sprite.posY = startY - sprite.hitHeight;}
                if (!canPlaceAt(sprite)) {sprite.posX = startX + sprite.hitWidth;
                    sprite.posY = startY;}
                if (!canPlaceAt(sprite)) {sprite.posX = startX - sprite.hitWidth;
                    sprite.posY = startY;}}}}
        sprites.addElement(sprite);
        gameMode = 3;
        return sprite;
    }

    private void removeUnitById(int unitId) {hitUnitId = -1;
        // An unknown unitId makes removeElementAt(-1) throw.
        sprites.removeElementAt(findUnitIndex(unitId));}

    /**
     * Opens the shop as a bag view: a hidden one-cell mainMenu with choice 1 goes through
     * onMenuAction, which opens the bag with shopOpen set, and then the shop grid is built.
     * mainMenuShown false makes closing return straight to play.
     */
    private void openShop() {mainMenu = new GridMenu(null, null, 1, 1, 1, 1, 0, true, true);
        mainMenu.selected = 1;
        shopOpen = true;
        onMenuAction(mainMenu, 0, 1);
        shopMenu = createItemGrid(1);
        mainMenuShown = false;}

    /**
     * Puts itemId in the first empty bag slot and returns its index, leaving the grade to the
     * caller; a full bag shows a message and returns -1. notify announces the item.
     */
    private int addItemToInventory(byte itemId, boolean notify) { int slotIndex = -1;
        for (int i = 0; i < bagItemIds.length; i++) {if (bagItemIds[i] == -1) {slotIndex = i;break;}}
        if (slotIndex >= 0) {bagItemIds[slotIndex] = itemId;
            if (notify) {showMessage(new StringBuffer().append("\u5f97\u5230:").append(armNames[itemId]).toString(), 1000, false);}} else {showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);}
        return slotIndex;}

    /**
     * Enters the loading screen: sets the area title, restarts ticks, locks input until resumeGame
     * and sets dialogPending until script command 'f'.
     */
    private void showLoading(String text) {this.areaTitle = text;
        ticks = 0;
        gameState = 13;
        inputLocked = true;
        dialogPending = true;
    }
	/**
	 * Script command 'I' ends loading: restores a saved position once, handles the portal stages
	 * in returnState, raises negative hp to 0, returns to play with input unlocked and starts the
	 * game track if music is on.
	 */
	private void resumeGame() {
        // hasSave marks a saved position. It is restored once and then cleared.
        if (hasSave) {
            hasSave = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            player.posX = savedPosX;
            player.posY = savedPosY;
            player.screenPosX = savedScreenPosX;
            player.screenPosY = savedScreenPosY;
            player.direction = savedDirection;
        }
        if (returnState == 0) {
            // The portal is placed again only on the map it was opened from.
            if (currentMapName.compareTo(returnScript) == 0) {
                openPortal();
            }
        }
        // A returnState of 1 becomes 2 here, so the following check spawns immediately in the same
        // call.
        if (returnState == 1) returnState = 2;
        if (returnState == 2) {
            if (currentMapName.compareTo("/1.s") == 0) {
                // On "/1.s" an inactive kind 4 unit appears one tile left of the player.
                Unit sprite = spawnUnit(4, 1, player.posX / tileWidth - 1, player.posY / tileHeight);
                sprite.active = false;
            }
        }
        if (returnState == 3) {
            // Stage 3 walks the player to the saved tile and clears the return point.
            moveToTile(returnX, returnY);
            returnState = -1;
            returnX = -1;
            returnY = -1;
        }
        if (player.hp < 0) {
            player.hp = 0;
            player.rage = 0;
        }
        gameState = 0xb;
        inputLocked = false;
        loadingBarImage = null;
        System.gc();
        if (settings[0] == 1) {
            soundPlayer.play(1);
        }
    }

	/** 加载并运行变量脚本 */
	private void runVarScript() {
		scriptBusy = true;
		variables = new Vector();
		scriptLines = new Vector();

		loadScript(oePak, "/var.s");
		gameMode = 3;

		// stepScript sets mode 5 only when the lines run out, so every line of "/var.s" must leave
		// gameMode at 3.
		while (gameMode != 5) {
			stepScript();
		}
		scriptBusy = false;
	}

	/** 添加脚本行 */
	private static void addLine(String line) {
		// Queues a line after the current ones without touching lineIndex.
		scriptLines.addElement(line);
	}

	/** 加载脚本 */
	private boolean loadScript(ResourceArchive archive, String script) {
		loadingLines = 0;
		if (script == null) {
			return false;
		}
		// A script missing from the given archive is read from the common archive instead.
		if (archive.indexOf(script) < 0) {
			archive = imageLoader;
		}
		gameMode = 4;
		this.loadedScript = script;
		// The added '\r' ends the last line like the others; "7s,0\r\n;" yields "7s,0" and ";"
		// because the '\n' left at the start of the next piece is trimmed away.
		script = archive.getString(script) + '\r';
		int lineStart = 0;
		lineIndex = 0;
		scriptLines.removeAllElements();
		int length = script.length();
		String line = null;
		System.out.println("com=" + length);
		for (int j = 0; j < length; j++) {
			if (script.charAt(j) == '\r') {
				line = new String(script.substring(lineStart, j).trim());
				// This loop runs at most once and works as an if. Only lines that are non-empty
				// after trimming are stored. Setting lineStart to j makes the next substring start at
				// this '\r', which the next trim removes.
				for (line = line.trim(), lineStart = j; line.length() > 0;) {
					// loadingLines keeps the index of the first stored line that starts with '4' or
					// 'I'. If that line is at index 0, loadingLines stays 0 and is then set to the
					// line count below.
					if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && loadingLines == 0) {
						loadingLines = scriptLines.size();
					}
					scriptLines.addElement(line);
					break;
				}
			}
			System.out.print(script.charAt(j) + " ");
		}
		if (loadingLines == 0) {
			loadingLines = scriptLines.size();
		}
		System.gc();
		gameMode = 3;
		return true;
	}

	/**
	 * Script command '6': replaces the running script with path; savedPak takes the pak named by
	 * the last loadLevel.
	 */
	private void loadMapScript(String path) {
		mapScript = path;
		path.equals("/13.s");
		savedPak = requestedPak;
		gameMode = 5;
		loadScript(oePak, path);
		lineIndex = -1;
	}

	/** 运行脚本 */
	private boolean executeLine(String line) {
		if (line.charAt(line.length() - 1) == ':') // 如跳转标志
		{
			return true;
		}
		String name = null;
		Option variable;
		variable = new Option();
		System.out.println("case=" + (int) line.charAt(0));
		System.out.println("case=" + line.charAt(0));

		switch (line.charAt(0)) {
			case '0':
				moveToTile(getIntField(line, 1), getIntField(line, 2));
				break;
			case '4': {
				name = getField(line, 1);
				int duration = getIntField(line, 2);
				if (duration <= 0) {
					duration = 1000;
				}
				showMessage(name, duration, getBoolField(line, 3));
			}
				break;
			case '1': {
				int layout = getIntField(line, 1);
				int portrait = getIntField(line, 2);
				String speaker = getField(line, 3);
				String text = getField(line, 4);
				showDialogue(layout, portrait, speaker, text);
			}
				break;
			case '3': {
				int variantCount = getIntField(line, 3);
				String mapFile = getField(line, 1);
				String tileSheet = getField(line, 2);
				loadLevel(mapFile, tileSheet, variantCount);
			}
				break;
			case 'C': {
				int index = getIntField(line, 1); // 第几个
				Unit sprite = findUnitById(index);
				boolean active = getBoolField(line, 2);
				sprite.active = active;
			}
				break;
			case '2': {
				saveGame();
				quitToTitle();
			}
				break;
			case 'K': {
				agreeMenu = new GridMenu("\u662f\u5426\u540c\u610f", yesNoLabels, 5, 10, 1, 2, 40, true, true);
				agreeMenu.centerVertically();
				agreeMenu.activate();
				agreeMenu.setVisible(true);
				agreeMenu.animate();
				gameState = 56;
			}
				break;
			case 'L': {
				miniGameMenu = new GridMenu("\u8fdb\u5165\u5c0f\u6e38\u620f", yesNoLabels, 5, 10, 1, 2, 40, true, true);
				miniGameMenu.centerVertically();
				miniGameMenu.activate();
				miniGameMenu.setVisible(true);
				miniGameMenu.animate();
				gameState = 53;
			}
				break;
			case 'i':
				openChapterMenu();
				break;
			case 'f': //关闭对话框
				dialogPending = false;
				break;
			case 'M':
				loadLevel(getField(line, 1));
				break;
			case ';': //结束脚本
				gameMode = 5;
				lineIndex = scriptLines.size();
				break;
			case '6':
				loadMapScript(getField(line, 1));
				break;
			case 'O': {
				byte index = (byte) getIntField(line, 1);
				boolean flag = getBoolField(line, 2);
				addItemToInventory(index, flag);
			}
				break;
			case '<':
				spawnUnit(getIntField(line, 1), directionCode(getField(line, 2).toLowerCase()),
						getIntField(line, 3), getIntField(line, 4));

				break;
			case 'd':
				spawnRandomUnits(getIntField(line, 1), getIntField(line, 2));
				break;
			case ']':
				levelUp();
				break;
			case '>':
				player.setDirection(directionCode(getField(line, 1).toLowerCase()));
				break;
			case 'V':
				addHp(player.maxHp);
				addMp(player.maxMp);
				addStamina(player.maxStamina);
				break;

			case '7': { //设置变量
				// 变量表不足20项时先补足前20项
				if (variables.size() < 20) {
					for (int i = 0; i < 20; i++) {
						Option filler = new Option();
						filler.label = "";
						variables.addElement(filler);
					}
				}
				name = getField(line, 1);
				int value = getIntField(line, 2);
				variable.label = name;
				variable.value = value;

				if (variable.label.equals("s")) {
					variables.setElementAt(variable, 1);
				} else {
					variables.addElement(variable);
				}

				System.out.println("size=" + variables.size());
			}
				break;
			case '8': {
				name = getField(line, 1);
				int variableIndex;
				if (findVariableIndex(name) < 0) {
					variableIndex = 0;
				} else {
					variableIndex = findVariableIndex(name);
				}

				variable = (Option) variables.elementAt(variableIndex);
				variable.value = getIntField(line, 2);
				name = getField(line, 1);
				variableIndex = findVariableIndex(name);
				System.out.println("num=" + variableIndex);
				currentMap = variable.value;
				if (currentMap > 0) {
					try {
						RecordStore store = RecordStore.openRecordStore("SCENE" + playerName, true);
						System.out.println("eeeeeeedb=" + store.getNumRecords());

						if (store.getNumRecords() <= 0) {
							//创建初始存档
							if (variable.label.equals("s")) {
								for (int d = 0; d < 20; d++) {
									mapFlags[d] = 0;
								}
								mapFlags[currentMap - 1] = 1;
								store.addRecord(mapFlags, 0, mapFlags.length);
								System.out.println("next=" + store.getNextRecordID());
							} else {
								for (int d = 20; d < variables.size(); d++) {
									variableBytes[d - 20] = 0;
								}
								// Variables from entry 20 on map to variableBytes starting at 0, so
								// entry 23 writes variableBytes[3].
								variableBytes[variableIndex - 20] = (byte) variable.value;
								System.out.println("varvar[num-20]=" + variableBytes[variableIndex - 20]);
								// Record 1 holds the reached maps, none yet; the variables go to
								// record 2.
								store.addRecord(new byte[mapFlags.length], 0, mapFlags.length);
								store.addRecord(variableBytes, 0, variableBytes.length);
							}
						} else {
							//存储进度
							if (variable.label.equals("s"))
							{
								byte[] flags = store.getRecord(1);
								System.out.println("b.length = " + flags.length);
								flags[currentMap - 1] = 1;
								// Counts the unlocked maps after marking this one. The record is
								// written only when currentMap is at least that count. For
								// example, bytes 1,1,1 with map 3 give reached = 3, and 3 >= 3 writes
								// the record.
								int reached = 0;
								for (int k = 0; k < flags.length; k++) {
									if (flags[k] == 1) {
										reached++;
									}
								}
								if (currentMap >= reached) {
									store.setRecord(1, flags, 0, flags.length);
								}
							} else //设置其他剧情变量
							{
								store.getRecord(1);
								variableBytes[variableIndex - 20] = (byte) variable.value;
								if (store.getNumRecords() < 2) {
									store.addRecord(variableBytes, 0, variableBytes.length);
								} else {
									store.setRecord(2, variableBytes, 0, variableBytes.length);
								}
							}
						}
						store.closeRecordStore();
					} catch (Exception e) {
					}
				}
			}
				break;
			case '9':
				// 判断if语句是否成立，不成立则跳到 "a" 行
				name = getField(line, 1);
				boolean holds = evalCondition(name);
				if (!holds) {
					int lineCount = scriptLines.size();
					for (int n = lineIndex; n < lineCount; n++) {
						if ((((String) scriptLines.elementAt(n)).compareTo("a")) == 0) {
							break;
						}
						lineIndex++;
					}
				}
				break;
			case 'G':
			{
				openShop();
			}
				break;
			case 'N': {
				timerStarted = 0;
				challengeActive = true;
			}
				break;
			case 'g': {
				// returnState 0 is set by openPortal. The first 'g' after it loads "/start.s";
				// later 'g' lines reload the level and script saved there.
				if (returnState == 0) {
					loadMapScript("/start.s");
					returnState = 1;
					break;
				}
				loadLevel(returnPak);
				loadMapScript(returnScript);
				returnState = 3;
			}
				break;
			case 'H':
				showLoading(getField(line, 1));
				break;
			case 'I':
				resumeGame();
				System.gc();
		}

		return true;
	}

	private void openChapterMenu() {
		try {
			RecordStore store = RecordStore.openRecordStore("SCENE" + playerName, true);
			if (store.getNumRecords() > 0) {
				reachedMaps = store.getRecord(1);
				store.closeRecordStore();
				String[] unlockedLabels = new String[mapNames.length];
				for (int i = 0; i < mapNames.length; i++) {
					unlockedLabels[i] = reachedMaps[i] == 1 ? mapNames[i] : "\u672a\u5230\u8fbe";
				}
				chapterMenu = new GridMenu("\u9009\u62e9\u573a\u666f", unlockedLabels, 22, 12, 6, 2, 60,
						true, true);
				chapterMenu.centerVertically();
				chapterMenu.activate();
				chapterMenu.setVisible(true);
				chapterMenu.animate();
				gameState = 43;
			} else {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private void openPortal() {
		returnPak = savedPak;
		returnScript = currentMapName;
		if (returnX == -1) {
			returnX = player.posX / tileWidth;
		}
		if (returnY == -1) {
			returnY = player.posY / tileHeight;
		}
		returnState = 0;
		Unit icon = spawnUnit(4, 1, returnX, returnY);
		icon.active = false;
	}

	/** 方向 */
	private static int directionCode(String word) {
		switch (word.charAt(0)) {
			case 'l':
				return 2;
			case 'r':
				return 4;
			case 'u':
				return 3;
			default:
				return 1;
		}
	}

	/** 判断if语句是否成立 */
	private boolean evalCondition(String condition) {
		int variable;
		int value;
		int pos = 0;
		String[] operators = {"<", "=", ">", "!"};
		int operator = 0;
		String text = condition;
		for (int i = 0, count = operators.length; i < count; i++) {
			pos = text.indexOf(operators[i]);
			if (pos >= 0) {
				operator = i;
				break;
			}
		}
		if (pos < 0) {
			return false;
		}
		variable = getVariableValue(text.substring(0, pos)); // 取第一个变量值
		value = parseIntOrZero(text.substring(pos + 1, text.length())); // 取第二个值
		switch (operator) {
			case 0:
				if (variable < value) { // 比较
					return true;
				}
				return false;
			case 1:
				if (variable == value) {
					return true;
				}
				return false;
			case 2:
				if (variable > value) {
					return true;
				}
				return false;
			case 3:
				if (variable != value) {
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	/** 取变量位置 */
	private static int findVariableIndex(String name) {
		int length = variables.size();
		for (int i = 0; i < length; i++) {
			Option variable = (Option) variables.elementAt(i);
			int order = variable.label.toLowerCase().compareTo(name.toLowerCase());
			if (order == 0) {
				return i;
			}
		}
		return -1;
	}

	/** 取变量值 */
	private static int getVariableValue(String name) {
		int length = variables.size();
		String label = null;
		for (int i = 0; i < length; i++) {
			Option variable = (Option) variables.elementAt(i);
			label = variable.label.toLowerCase();
			int order = label.compareTo(name.toLowerCase());
			if (order == 0) {
				return variable.value;
			}
		}
		return 0;
	}

	/** 按分离符号取字段文本 */
	private String getField(String line, int field) {
		try {
			line = new String(line.substring(1, line.length()).trim()); // 去掉首字母
			line = line + ","; // 加逗号
			return getSplitPart(line, field, ",");
		} catch (Exception e) {
			return null;
		}
	}

	private boolean getBoolField(String line, int field) {
		try {
			int order = getField(line, field).toLowerCase().compareTo("true");
			if (order == 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/** 按分离符号取值 */
	private int getIntField(String line, int field) {
		try {
			String text = getField(line, field);
			return parseIntOrZero(text);
		} catch (Exception e) {
			return 0;
		}
	}

	private void stepScript() {
		switch (gameMode) {
			case 3:
				if (lineIndex < scriptLines.size()) {
					String line = (String) scriptLines.elementAt(lineIndex);
					executeLine(line);
					lineIndex++;
				}
				else {
					gameMode = 5;
					scriptLines.removeAllElements();
					loadingLines = 0;
				}
				break;
		}
	}

	/** 绘画框架 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled) {
		if (!filled) {
			g.setColor(7929856);
			g.fillRect(x + 3, y + 3, w - 6, h - 6);
		}
		if (filled) {
			if (w < 8) {
				w = 8;
			}
			if (h < 16) {
				h = 16;
			}
			panelColor = -2063597568;
			fillRgbRect(g, panelColor, x + 3, y + 3, w - 6, h - 6);
		}
		g.setClip(x - 3, y, w - 4, h);
		for (int i = 0; i < w / borderImages[1].getWidth() + 1; i++) {
			drawImage(g, borderImages[1], x + borderImages[1].getWidth() * i + 4, y);
			drawImage(g, borderImages[7], x + borderImages[1].getWidth() * i + 4, (y + h)
					- borderImages[7].getHeight());
		}
		g.setClip(x, y + 3, w, h - 6);
		for (int i = 0; i < h / borderImages[3].getHeight() + 1; i++) {
			drawImage(g, borderImages[3], x, y + borderImages[3].getHeight() * i);
			drawImage(g, borderImages[5], (x + w) - borderImages[5].getWidth(), y
					+ borderImages[5].getHeight() * i);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawImage(g, borderImages[0], x, y);
		drawImage(g, borderImages[2], (x + w) - borderImages[2].getWidth(), y);
		drawImage(g, borderImages[6], x, (y + h) - borderImages[6].getHeight());
		drawImage(g, borderImages[8], (x + w) - borderImages[8].getWidth(), (y + h)
				- borderImages[8].getHeight());
	}

	private static void fillRgbRect(Graphics g, int color, int x, int y, int width, int height) {
		int size = width * height;
		int[] pix = new int[size];
		for (int i = 0; i < size; i++) {
			pix[i] = color;
		}
		g.drawRGB(pix, 0, width, x, y, width, height, true);
	}

	private String getSplitPart(String input, int part, String separator) {
		String result;
		int start = indexOfPart(input, part, separator);
		if (start == -1) {
			return null;
		}
		result = new String(input.substring(start, endOfPart(input, part, separator)));
		return result;
	}

	private static int indexOfPart(String text, int part, String separator) {
		if (part == 1) {
			return 0;
		}
		int count = 1;
		int wanted = part;
		int from = 0;
		while (true) {
			int found = text.indexOf(separator, from);
			count++;
			if (found == -1) {
				break;
			}
			from = found + separator.length();
			if (count == wanted) {
				return from;
			}
		}
		return -1;
	}

	private static int endOfPart(String text, int part, String separator) {
		int count = 0;
		int from = 0;
		while (true) {
			int found = text.indexOf(separator, from);
			count++;
			if (found == -1) {
				return text.length();
			}
			if (count == part) {
				return found;
			}
			from = found + separator.length();
		}
	}

	/** 将数字文本转为整数 */
	private static int parseIntOrZero(String text) {
		int value;
		try {
			value = Integer.valueOf(text);
		} catch (NumberFormatException e) {
			value = 0;
		}
		return value;
	}

	/** 更新画面 */
	private void updateView() {
		// The first update after fullRedraw is set repaints the whole buffer.
		if (fullRedraw) {
			redrawAll();
			fullRedraw = false;
			return;
		}
		int firstCol = firstVisibleCol(); // 首列
		int firstRow = firstVisibleRow(); // 首行
		int cols = visibleCols(); // 显示列数
		int rows = visibleRows(); // 显示行数

		// drawnCol and drawnRow hold the first column and row that are already drawn; if both are
		// unchanged, nothing is redrawn.
		if (drawnCol == firstCol && drawnRow == firstRow) {
			return;
		}

		Graphics g = mapBuffer.getGraphics();
		Graphics rowGraphics = rowBuffer.getGraphics();
		int w = rowBuffer.getWidth();
		int h = rowBuffer.getHeight();
		rowGraphics.setColor(0);

		int endRow = firstRow + rows;
		int endCol = firstCol + cols;
		int lastRow = endRow - 1; // 最后一行
		int lastCol = endCol - 1; // 最后一列

		// 优先操作右侧
		if (drawnCol < firstCol) { // 若原来的首列小于现在的首列时
			drawImage(g, mapBuffer, -tileWidth, 0); // 将地图向左平移一格
			for (int i = endRow - 1; i >= firstRow; i--) {
				drawTile(g, lastCol, i, firstCol, firstRow);
			}
			drawnCol = firstCol;
		}
		// 逆向修正左边
		else if (drawnCol > firstCol) { // 若原来的首列大于现在的首列时
			// Moves each tile row from screenRows upward through rowBuffer into the position one tile
			// to the right, then repaints the left column.
			for (int row = screenRows; row >= 0; row--) {
				rowGraphics.fillRect(0, 0, w, h); // 清空copy
				drawImage(rowGraphics, mapBuffer, 0, -row * tileHeight); // 将地图向上平移
				drawImage(g, rowBuffer, tileWidth, row * tileHeight); // 将copy向右平移一格绘回
			}
			for (int i = endRow - 1; i >= firstRow; i--) {
				drawTile(g, firstCol, i, firstCol, firstRow); // 重修左边
			}
			drawnCol = firstCol;
		}
		// 先操作底边
		else if (drawnRow < firstRow) { // 若原来的首行小于现在的首行
			drawImage(g, mapBuffer, 0, -tileHeight); // 将地图向上平移一格
			for (int i = endCol - 1; i >= firstCol; i--) {
				drawTile(g, i, lastRow, firstCol, firstRow); // 重修底边
			}
			drawnRow = firstRow;
		}
		// 逆向修正顶边
		else if (drawnRow > firstRow) { // 若原来的首行大于现在的首行
			// Moves each tile row, from the bottom up, one tile down through rowBuffer, then
			// repaints the top row.
			for (int row = screenRows; row >= 0; row--) {
				rowGraphics.fillRect(0, 0, w, h); // 清空copy
				drawImage(rowGraphics, mapBuffer, 0, -row * tileHeight); // 将地图向上平移
				drawImage(g, rowBuffer, 0, (row + 1) * tileHeight); //将copy向下平移一格绘回
			}
			for (int i = endCol - 1; i >= firstCol; i--) {
				drawTile(g, i, firstRow, firstCol, firstRow); // 重修顶边
			}
			drawnRow = firstRow;
		}
	}

	/** 描绘基块 */
	private void drawTile(Graphics g, int col, int row, int logicalCol, int logicalRow) {
		if (col >= mapCols || row >= mapRows || col < 0 || row < 0) {
			return;
		}
		int drawCol = (col - logicalCol) * tileWidth;
		int drawRow = (row - logicalRow) * tileHeight;
		g.setColor(0);
		g.fillRect(drawCol, drawRow, tileWidth, tileHeight);
		if (tileAt(col, row, 0) != 0) {
			drawImage(g, tileImages[tileAt(col, row, 0) - 1], drawCol, drawRow);
		}
		if (tileAt(col, row, 1) > 0) {
			drawImage(g, tileImages[tileAt(col, row, 1) - 1], drawCol, drawRow);
		}
	}

	/** 初描画面 */
	private void redrawAll() {
		Graphics g = mapBuffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int firstCol = firstVisibleCol(); // 首列
		int firstRow = firstVisibleRow(); // 首行
		int cols = visibleCols(); // 显示列数
		int rows = visibleRows(); // 显示行数
		int endRow = firstRow + rows;
		int endCol = firstCol + cols;
		for (int i = endRow - 1; i >= firstRow; i--) { //从底边开始
			for (int j = endCol - 1; j >= firstCol; j--) { // 从右侧开始
				drawTile(g, j, i, firstCol, firstRow);
			}
		}
		drawnCol = firstCol;
		drawnRow = firstRow;
	}

	/** 按偏量描画场景 */
	private void drawMap(Graphics g) {
		int x = cameraX + Math.abs(cameraX) / tileWidth * tileWidth;
		int y = cameraY + Math.abs(cameraY) / tileHeight * tileHeight;
		drawImage(g, mapBuffer, x, y);
	}

	private void drawDigits(Graphics g, Image img, String digits, int x, int y, int cellWidth, int gap) {
		String digitText = null;
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		int cellX;
		int cellY;
		int digit;
		for (int i = 0; i < digits.length(); i++) {
			digitText = digits.substring(i, i + 1);
			cellX = i * (cellWidth + gap) + x;
			cellY = y;
			// '*' 使用数字之后的第 10 格
			switch (digitText.hashCode()) {
				case 42:
					digit = 58;
					break;
				default:
					digit = digitText.hashCode();
					break;
			}
			digit -= 48;
			// Clips to one cell and shifts the strip left by digit * cellWidth, so "7" draws the
			// image at cellX - 7 * cellWidth.
			g.setClip(cellX, cellY, cellWidth, img.getHeight());
			drawImage(g, img, cellX - digit * cellWidth, cellY);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawMenuBackground(Graphics g) {
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawHelpImage(Graphics g)
	{
		g.drawImage(helpImage, 0, 25, Graphics.TOP | Graphics.LEFT);
	}
}
