import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public Random random2;
    String pendingText = new String();
    String secondaryText = new String();
    boolean inputDone;
    static final String[] introTexts = {"\n\n       \u8f69\u8f95\u964d\u9b54\u8bb0\n\n      \u5343\u5e74\u4ee5\u524d\uff0c\u9ec4\u5e1d\u8f69\u8f95\u6c0f\u7387\u9886\u4e0a\u53e4\u795e\u65cf\u5c01\u5370\u4e86\u9b54\u795e\u86a9\u5c24\u3002\u5982\u4eca\uff0c\u5343\u5e74\u8fc7\u53bb\u4e86\uff0c\u5c01\u5370\u5f00\u59cb\u677e\u52a8\uff0c\u5c11\u5e74\u8f69\u8f95\u6613\u5728\u6beb\u65e0\u51c6\u5907\u7684\u60c5\u51b5\u4e0b\uff0c\u5c06\u80cc\u8d1f\u8d77\u6d88\u706d\u86a9\u5c24\uff0c\u62ef\u6551\u5929\u4e0b\u7684\u4f7f\u547d\u2026\u2026\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n  \u6e38\u620f\u4e2d\u62db\u5f0f\u5206\u4e3a\u7269\u7406\u548c\u9053\u672f\u4e24\u79cd\uff0c\u7269\u7406\u62db\u5f0f\u52a8\u4f5c\u6d41\u7545\uff0c\u9053\u672f\u62db\u5f0f\u573a\u9762\u534e\u4e3d\u3002\n\n  ",
            "\n\n       \u8f69\u8f95\u964d\u9b54\u8bb0\n\n\u7248\u672c\u53f7\uff1a1.0\nExample Studio\nSample Games\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n\u5ba2\u670d\u7535\u8bdd:\n000-00000000\n\u5ba2\u670d\u90ae\u7bb1:\nservice@studio.example  \n\n"};
    static final String[] onOffLabels = {"开", "关"};
    static final String[] categoryNames = {"人物", "装备", "技能"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] helpItems = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    static final String[] mainMenuItems = {"返回游戏", "游戏帮助", "游戏设置", "保存游戏", "退出游戏"};
    static final String[] equipItems = {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] armorNames = {"音乐音效"};
    static final String[] helpItems2 = {"进入游戏", "删除角色"};
    static final String[] questNames = {"使用", "丢弃"};
    static final String[] magicMenuLabel = {"卸下", "丢弃"};
    static final String[] buyCancelOptions = {"买进", "取消"};
    static final String[] sellCancelOptions = {"卖出", "取消"};
    static final String[] helpTexts = {"可以升级", "最高级别", "暂时不能升级"};
    static final String[] commandTexts = {"等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"};
    static final String[] hintLabels2 = {"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有"};
    static final int[] frameCounts = {3, 4, 5, 6, 7, 8, 9};
    static final int[] frameWidths = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] frameOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    static final int[] damageTable = {32, 48, 67, 32, 49, 65, 50};
    static final int[] offsetTable = {58, 42, 61, 91, 76, 97, 123};
    static final int[] costTable = {13, 15, 14, 14, 17, 16, 15};
    static final int[] fontHeights = {13, 15, 14, 19, 19, 16, 15};
    static final int[] barWidths = {50, 50, 99, 86, 86, 112, 112, 112};
    static final int[] barHeights = {67, 93, 37, 66, 93, 66, 93, 120};
    static final byte[] itemIdTable = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    static final byte[] slotOrder = {3, 1, 2, 4, 5, 6, 7};
    byte[] commonDrops = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] downKeyCodes = {11, 14, 18, 19, 24, 29, 33};
    byte[] menuKeysC = {9, 12, 15, 20, 25, 30, 34};
    byte[] epicDrops = {21, 31};
    static byte[] saveBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] mapBytes = new byte[30];
    static final String[] mapNames = {"皇极村", "皇极村外", "炙炎窟", "神木林", "雷鸣泽", "雷鸣泽", "玄冰洞", "天之极", "天之极", "阴阳村", "残虎洞", "神界", "地之极", "暗之极"};
    int currentMap;
    public static int[] slotValues = new int[3];
    static byte gameState;
    byte savedState;
    byte prevState;
    public static boolean dialogOpen;
    public static boolean battleOpen;
    public static boolean leftHeld;
    public static boolean bagOpen;
    public static boolean holdFlag;
    public static boolean fireHeld;
    private Thread gameThread;
    public static int frameCount;
    static ResourceArchive mapPak;
    static ResourceArchive oePak;
    static ResourceArchive imageLoader;
    static ResourceArchive pakTemp;
    Image[] dotImages;
    Image boardImage;
    Image frameImage;
    Image cursorImage;
    public Image[] frames;
    Image bottomImage;
    Image background;
    Image barBgImage;
    Image panelImage;
    Image frameImage2;
    Image numberImage;
    Image coinImage;
    Image menuBackground;
    Image adImage;
    Image frameBgImage;
    static Image mapBuffer;
    static Image iconImage;
    byte[] dataBuffer;
    static int[][] alphaBuffers = new int[3][1];
    static int[][] pixelBuffers = new int[3][1];
    static int[] slotCounts = new int[3];
    static int[] slotLimits = new int[3];
    public static int[] menuIndexOrder = {2, 1, 3, 0, 1, 3, 1, 1, 0};
    int menuCursor;
    int cursorRow;
    int blinkFrame;
    public static byte[] saveData = new byte[4];
    public static int checksumSeed = -2063597568;
    byte[] mapData;
    public static byte[] itemData;
    public static byte bagCapacity = 44;
    Image[] tileImages;
    static Unit player;
    static Vector sprites = new Vector();
    static Vector effects = new Vector();
    byte collisionLayers = 2;
    int cameraX;
    int cameraY;
    String currentMapName;
    String[] sceneNames;
    int[] sceneIds;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int baseX;
    int baseY;
    static byte cacheCount;
    static byte cacheCapacity = 20;
    static String[] cacheKeys = new String[cacheCapacity];
    static Image[][] cacheImages = new Image[cacheCapacity][1];
    int blockedSteps;
    int cursorY;
    boolean blocked;
    boolean alertFlag;
    int dataOffset;
    int fadeSpeed;
    int messageTimer;
    int lastTick;
    String errorMessage = null;
    int lastCellIndex;
    String lastScript;
    String currentLevel = new String(" ");
    int chapterNo;
    boolean canSave;
    int levelStartTurn;
    int savedCameraX;
    int eventIndex;
    int eventFlag;
    int savedMaxB;
    int savedMaxC;
    int savedMaxD;
    byte savedDirection;
    int maxLines = 5;
    int[] lineWidths = new int[maxLines];
    int[] lineHeights = new int[maxLines];
    int inputCursor;
    int emptyTile;
    static byte[] armTable;
    static byte maxPlayerLevel = 10;
    static byte maxEquipTier = 2;
    static byte maxSkillLevel = 10;
    static byte maxItemTier = 2;
    String[] armNames;
    String[] armValues;
    static byte[] keyMap;
    String[] messages;
    String[] itemNotes;
    Image[] baseImages;
    public static int selectedSlot;
    String playerName;
    String[] recordNames;
    boolean charDialogOpen;
    public static boolean dialogPending;
    boolean firstRun = true;
    boolean exitRequested = false;
    String leftLabel = " ";
    String promptText = " ";
    int lastX;
    int lastY;
    int lastSkill = -1;
    String emptyText = "";
    int buyPrice;
    static byte[] bagItemIds;
    static byte[] bagCounts;
    static byte slotCount = 7;
    static byte[] itemCooldown = new byte[slotCount];
    static byte[] itemState = new byte[slotCount];
    int mapCol;
    static byte[] itemLevels;
    public static String playerName2 = "player";
    Command backCommand = new Command("返回", 2, 0);
    Command okCommand = new Command("确定", 4, 0);
    TextField inputField;
    boolean running = true;
    GridMenu mainMenu;
    GridMenu charMenu;
    GridMenu charSubMenu;
    GridMenu loadMenu, activeMenu, actionMenu, equipMenu, bagMenu, shopMenu, shopMenu2, animSprite, characterSelectMenu, optionsMenu, chapterMenu, infoMenu, eventMenu, dialogMenu, confirmPanel;
    int messageIcon;
    int elapsed;
    static String[] hintLabels;
    String currentHint;
    private static int lineIndex;
    public int labelLine;
    private static Vector pendingRecords;
    public static Vector messageQueue;
    public static int gameMode;
    String messageText;
    public boolean autoSave = true;
    boolean isDirty;
    boolean needsReload = true;
    public int gold;
    public int experience;
    int countdown;
    long lastSaveTime;
    long nowTime;
    int tickCount;
    boolean isPaused = false;
    boolean actionPending = false;
    String lastInput = "";
    Image[] cursorFrames;
    GridMenu confirmMenu;
    GridMenu confirmMenu2;
    String[] yesNoLabels = {"是", "否"};
    int tapCount = 0;
    long lastKeyTime;
    long elapsedMs;
    MusicPlayer soundPlayer;
    int layoutMode;
    int lineIndex2;
    Image introImage;
    String extraText;
    String[] extraLabels;
    int pageSize;
    int pageCount;
    int idleFrames;
    Image[] bigNumberImages;
    boolean fadingOut;
    int difficultyMultiplier = 1;
    int cameraX2;
    int cameraY2;

    public GameScreen() {
        // Settings record; byte 0 switches the music on or off
        try {
            RecordStore store;
            // Record 1 of "STST" holds the settings bytes; on first run the store is empty, so
            // defaults are written as record 1 and later saves can use setRecord(1, ...).
            if ((store = RecordStore.openRecordStore("STST", true)).getNumRecords() > 0) {
                saveData = store.getRecord(1);
            } else {
                // Defaults are 1 for all four bytes except byte 2, which the next line sets to 0.
                // Byte 0 is the music switch tested before every soundPlayer.play call.
                saveData[0] = saveData[1] = saveData[2] = saveData[3] = 1;
                saveData[2] = 0;
                store.addRecord(saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        // Archives and images are loaded before the thread starts, because the run loop may draw
        // with them as soon as it runs.
        imageLoader = new ResourceArchive("/co.pak", true);
        soundPlayer = new MusicPlayer();

        oePak = new ResourceArchive("/oe.pak", true);
        menuBackground = oePak.loadImage("/m.png");

        baseImages = GameCanvas.splitImage(oePak.loadImage("/a.png"), 16, 16);
        background = oePak.loadImage("/bar.png");
        barBgImage = oePak.loadImage("/bb1.png");
        background.getHeight();

        // Slot 4 of Effect.frameCache is never filled here; any code reading it must cope with
        // whatever the array held before.
        Effect.frameCache[0] = loadCachedImages(imageLoader, "/m2.png", Effect.offsetsX[0], Effect.offsetsY[0], true, false);
        Effect.frameCache[1] = loadCachedImages(imageLoader, "/m3.png", Effect.offsetsX[1], Effect.offsetsY[1], true, false);
        Effect.frameCache[2] = loadCachedImages(imageLoader, "/m4.png", Effect.offsetsX[2], Effect.offsetsY[2], false, false);
        Effect.frameCache[3] = loadCachedImages(imageLoader, "/m5.png", Effect.offsetsX[3], Effect.offsetsY[3], true, false);
        Effect.frameCache[5] = loadCachedImages(imageLoader, "/m7.png", Effect.offsetsX[5], Effect.offsetsY[5], true, false);

        bigNumberImages = GameCanvas.splitImage(oePak.loadImage("/nu.png"), 32, 32);
        numberImage = imageLoader.loadImage("/num.png");

        random2 = new Random();

        // State 100 is the first state the run loop sees; frameCount is set to 80 right after it.
        gameState = 100;

        frameCount = 80;
        // The thread is only created when none exists, so constructing the screen starts exactly
        // one loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Writes saveData back over record 1 of "STST". This needs the record to exist, which the
     * constructor guarantees by adding it when the store is empty; errors are dropped silently.
     */
    private static void loadCommonData() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("STST", true)).setRecord(1, saveData, 0, saveData.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * When another display or a call takes the screen, input flags are cleared so no key stays
     * "held" on return. Nothing happens while characterSelectMenu exists.
     */
    protected final void hideNotify() {
        if (characterSelectMenu != null) {
            return;
        }
        // remember where to resume, unless already in state 52
        if (gameState != 52) {
            prevState = gameState;
        }

        leftHeld = bagOpen = fireHeld = false;
        dialogOpen = battleOpen = false;

        if (gameState == 11) {
            openStartMenu();
        }
        // States 101 and 104 become 52 here, so the music check below never sees them after this
        // point and only state 11 can start a track.
        if (gameState == 101 || gameState == 104) {
            gameState = 52;
        }

        if (gameState == 104 || gameState == 101) {
            if (saveData[0] == 1) soundPlayer.play(0);
        } else if (gameState == 11) {
            if (saveData[0] == 1) soundPlayer.play(1);
        }

        refreshScreen();
    }

    /**
     * Restarts the track for the current state when the screen is shown again, honouring the music
     * switch in saveData[0].
     */
    protected final void showNotify() {
        if (gameState == 104 || gameState == 101) {
            if (saveData[0] == 1) soundPlayer.play(0);
        } else if (gameState == 11) {
            if (saveData[0] == 1) soundPlayer.play(1);
        }

        refreshScreen();
    }

    /**
     * Returns to the state saved by hideNotify.
     */
    private void buildMainMenu() {
        gameState = prevState;
        refreshScreen();
    }

    /**
     * The OK command adds a new character name to "RLS". Empty or whitespace-only names are
     * ignored and the text box stays on screen because of the early return.
     */
    public final void commandAction(Command command, Displayable disp) {
        if (command == okCommand) {
            String name;
            if ((name = inputField.getString()).trim().length() <= 0) {
                return;
            } else {
                // a name that is already saved is not added twice
                try {
                    RecordStore store = RecordStore.openRecordStore("RLS", true);

                    for (int index = 1; index <= store.getNumRecords(); index++) {
                        byte[] record = store.getRecord(index);
                        ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                        DataInputStream dataIn;
                        String entry = (dataIn = new DataInputStream(bytesIn)).readUTF();
                        dataIn.close();
                        bytesIn.close();
                        String parseEntry = getSplitPart(entry, 1, " ");
                        if (parseEntry.equals(name)) {
                            store.closeRecordStore();
                            return;
                        }
                    }
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
                saveRecord(name, false, 0);
                loadCharacterList();
            }
        }
        GameMidlet.display.setCurrent(this);
    }

    /**
     * Replaces the whole entry of every record whose field 1 equals scriptName with mapName. RMS
     * record ids start at 1, hence i + 1.
     */
    private void setMapAndScript(String mapName, String scriptName) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("RLS", true)).getNumRecords() > 0) {
                String[] entries = new String[store.getNumRecords()];
                ByteArrayInputStream bytesIn = null;
                DataInputStream dataIn = null;
                for (int i = 0; i < entries.length; ++i) {
                    byte[] record = store.getRecord(i + 1);
                    bytesIn = new ByteArrayInputStream(record);
                    dataIn = new DataInputStream(bytesIn);
                    entries[i] = dataIn.readUTF();
                }
                // Only the last pair of streams is closed. If no entry matches, dataOut is null
                // and closing it throws; the catch then drops the exception.
                dataIn.close();
                bytesIn.close();
                ByteArrayOutputStream bytesOut = null;
                DataOutputStream dataOut = null;
                for (int i = 0; i < entries.length; ++i) {
                    String parseEntry = getSplitPart(entries[i], 1, " ");
                    if (parseEntry.equals(scriptName)) {
                        bytesOut = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(bytesOut);
                        dataOut.writeUTF(mapName);
                        byte[] recordData = bytesOut.toByteArray();
                        store.setRecord(i + 1, recordData, 0, recordData.length);
                    }
                }
                dataOut.close();
                bytesOut.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Appends mapName as a new "RLS" record when skipAdd is false, or else overwrites record
     * recordId, which must then exist.
     */
    private static void saveRecord(String mapName, boolean skipAdd, int recordId) {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            dataOut.writeUTF(mapName);
            byte[] recordData = bytesOut.toByteArray();
            if (!skipAdd) {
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
     * RMS cannot reindex records, so deleting a character means reading all entries except the
     * deleted one, dropping the whole "RLS" store and adding the rest back in order. The
     * character's "SCENE" and "ROLE" stores are dropped as well.
     */
    private void deleteSaveSlot(String scriptName) {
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
            // The array has one slot fewer than the record count, so exactly one entry must match
            // scriptName. If none matches, the last write overflows and the catch exits before
            // "RLS" is deleted. If several match, the rebuilt list has trailing nulls and writeUTF
            // fails on the first one.
            this.recordNames = new String[numRecords - 1];

            for (i = 0; i < numRecords; i++) {
                byte[] rawData = store.getRecord(i + 1);
                ByteArrayInputStream scr = new ByteArrayInputStream(rawData);
                DataInputStream dataStream = new DataInputStream(scr);
                String line = dataStream.readUTF();
                dataStream.close();
                scr.close();

                String label = getSplitPart(line, 1, " ");
                if (!label.equals(scriptName)) {
                    this.recordNames[j] = line;
                    j++;
                }
            }

            store.closeRecordStore();
            RecordStore.deleteRecordStore("RLS");
        } catch (Exception ex) {
        }

        try {
            RecordStore store;
            // Opening with create = true makes an empty store if none exists; it is closed and
            // left in place in that case.
            if ((store = RecordStore.openRecordStore("SCENE" + scriptName, true)).getNumRecords() <= 0) {
                store.closeRecordStore();
            } else {
                store.deleteRecord(1);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("SCENE" + scriptName);
            }
        } catch (Exception ex) {
        }
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("ROLE" + scriptName, true)).closeRecordStore();
            RecordStore.deleteRecordStore("ROLE" + scriptName);
        } catch (Exception ex) {
        }
        // write the remaining entries back into a fresh list
        try {
            // If the first block failed, recordNames may be null or from an earlier call, and this
            // loop then throws or writes stale names.
            RecordStore store = RecordStore.openRecordStore("RLS", true);

            for (i = 0; i < this.recordNames.length; i++) {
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
     * On the first call the archive opened by the constructor is reused. After that, the archive
     * is reopened each time, because it may have been replaced or released while the game was
     * running.
     */
    private void refreshBag() {
        if (!this.needsReload) {
            oePak = new ResourceArchive("/oe.pak", true);
        } else {
            this.needsReload = false;
        }

        menuBackground = oePak.loadImage("/m.png");
        cursorFrames = GameCanvas.splitImage(oePak.loadImage("/zi.png"), 44, 45);
        // These images are only loaded if missing, so those already set by the constructor are
        // kept.
        if (baseImages == null) {
            baseImages = GameCanvas.splitImage(oePak.loadImage("/a.png"), 16, 16);
        }
        if (background == null) {
            background = oePak.loadImage("/bar.png");
        }
        if (barBgImage == null) {
            barBgImage = oePak.loadImage("/bb1.png");
        }
        if (adImage == null) {
            adImage = oePak.loadImage("/ad.png");
        }
        if (dotImages == null) {
            dotImages = GameCanvas.splitImage(oePak.loadImage("/r.png"), 8, 8);
        }
        this.menuCursor = 0;
        // Puts the game in state 101 with the menu cursor at the top, then starts track 0 if music
        // is switched on.
        gameState = 101;
        if (saveData[0] == 1) {
            soundPlayer.play(0);
        }
    }
}
