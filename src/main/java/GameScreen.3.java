import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public Random random2;
    String pendingText = new String();
    boolean running = true;
    TextField inputField;
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command okCommand = new Command("确定", Command.OK, 0);
    static final String[] menuLabels;
    static final String[] categoryNames;
    static final String[] mainMenuItems;
    static final String[] equipItems;
    static final String[] armorNames;
    static final String[] helpItems2;
    static final String[] questNames;
    static final String[] magicMenuLabel;
    static final String[] buyCancelOptions;
    static final String[] mapNames2;
    static final String[] helpTexts;
    static final String[] commandTexts;
    static final String[] hintLabels2;
    static final int[] frameWidths;
    static final int[] frameOrder;
    static final int[] damageTable;
    byte[] commonDrops = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
    byte[] downKeyCodes = { 11, 14, 18, 19, 24, 29, 33 };
    byte[] menuKeys = { 9, 12, 15, 20, 25, 30, 34 };
    static byte gameState;
    byte savedState;
    public static boolean dialogOpen;
    public static boolean battleOpen;
    public static boolean leftHeld;
    public static boolean bagOpen;
    public static boolean inputLocked;
    public static boolean fireHeld;
    static ResourceArchive oePak;
    static ResourceArchive imageLoader;
    Image boardImage;
    Image frameImage;
    Image cursorImage;
    Image bottomImage;
    Image panelImage;
    Image frameImage2;
    Image menuBackground;
    static Image mapBuffer;
    static Image iconImage;
    int menuCursor;
    int cursorRow;
    public static byte[] saveData;
    byte[] mapData;
    Image[] tileImages;
    static Unit player;
    static Vector sprites;
    static Vector effects;
    byte collisionLayers = 2;
    int cameraX;
    int cameraY;
    String currentMessage;
    String[] sceneNames;
    int[] sceneIds;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int baseX;
    int baseY;
    int targetSpriteId;
    int cursorY;
    boolean blocked;
    int dataOffset;
    int messageTimer;
    int chapterNo;
    int levelStartTurn;
    int emptyTile;
    boolean charDialogOpen;
    public static boolean dialogPending;
    boolean firstRun = true;
    static byte[] bagItemIds;
    static byte[] bagCounts;
    static byte[] itemLevels;
    GridMenu mainMenu;
    GridMenu charMenu;
    GridMenu charSubMenu;
    GridMenu loadMenu;
    GridMenu actionMenu;
    GridMenu equipMenu;
    GridMenu bagMenu;
    GridMenu shopMenu;
    GridMenu shopMenu2;
    GridMenu animSprite;
    GridMenu characterSelectMenu;
    GridMenu optionsMenu;
    GridMenu chapterMenu;
    GridMenu infoMenu;
    GridMenu dialogMenu;
    GridMenu confirmPanel;
    public static int gameMode;
    String eventMessage;
    public boolean autoSave = true;
    boolean actionPending = false;
    GridMenu confirmMenu;
    GridMenu confirmMenu2;
    int tapCount = 0;
    long lastKeyTime;
    long elapsedMs;
    MusicPlayer soundPlayer;
    int lineIndex2;
    Image introImage;
    String[] extraLabels;
    int pageCount;
    boolean fadingOut;
    int difficultyMultiplier = 1;

    private boolean loadLevel(String baseName, String mapFile, int variantCount) {
        // gameMode stays 4 while the level loads and is set to 3 only once everything is read.
        gameMode = 4;
        cameraY = 0;
        cameraX = 0;
        autoSave = true;
        currentMessage = eventMessage;
        if (chapterMenu != null) {
            chapterMenu = null;
        }
        sceneNames = null;
        clearCache();
        clearLevelCache();
        chapterNo = 0;
        // The player is added again after the caches are cleared.
        sprites.addElement(player);
        player.reset();
        // levelStartTurn keeps the player's frame as it is right after reset.
        levelStartTurn = player.frame;
        // a random variant number is inserted after the first two characters of the file name
        int variant = Math.abs(random2.nextInt()) % variantCount;
        String varSuffix = "-" + variant;
        // For baseName "ab.map" and variant 2 this builds "ab-2.map".
        String fileName = baseName.substring(0, 2) + varSuffix + baseName.substring(2);
        // The map header is read from the start of the unpacked data in a fixed order: columns,
        // rows, tile width, tile height, the layer grid, then the scene table.
        dataOffset = 0;
        mapData = oePak.getDecompressed(fileName);
        mapCols = nextByte();
        mapRows = nextByte();
        tileWidth = nextByte();
        tileHeight = nextByte();
        // This skips the per-cell layer data, one byte per cell per layer. A 20 x 15 map with 2
        // layers skips 600 bytes.
        dataOffset += mapCols * mapRows * collisionLayers;
        int sceneCount = nextByte();
        sceneNames = new String[sceneCount];
        sceneIds = new int[sceneCount];
        for (int i = 0, idx = 0; i < sceneCount; i++) {
            // The scene id is two bytes, high byte first. The low byte is masked so a value above
            // 127 does not sign-extend: 0x01, 0xF0 gives 496.
            int sceneId = (nextByte() << 8) | (nextByte() & 0xFF);
            int nameLen = nextByte();
            sceneIds[idx] = sceneId;
            // The name bytes are decoded with the platform default encoding, and the offset then
            // moves past them.
            sceneNames[idx] = new String(mapData, dataOffset, nameLen);
            dataOffset += nameLen;
            idx++;
        }
        emptyTile = nextByte();
        loadMap(mapFile);
        // baseX and baseY count the tiles that fit fully on screen. The buffers get one extra tile
        // so a partly scrolled edge still fits: a 240 px screen with 16 px tiles gives 15, and the
        // buffer is 256 px wide.
        baseX = GameCanvas.screenWidth / tileWidth;
        baseY = GameCanvas.screenHeight / tileHeight;
        mapBuffer = Image.createImage((baseX + 1) * tileWidth, (baseY + 1) * tileHeight);
        iconImage = Image.createImage((baseX + 1) * tileWidth, tileHeight);
        gameMode = 3;
        return true;
    }

    private void clearLevelCache() {
        effects.removeAllElements();
        tileImages = null;
        mapBuffer = null;
        iconImage = null;
        System.gc();
    }

    /**
     * This releases the previous level's images before splitting the new tile sheet, so both are
     * not held at once.
     */
    private void loadMap(String mapFile) {
        clearLevelCache();
        tileImages = GameCanvas.splitImage(oePak.loadImage(mapFile), tileWidth, tileHeight);
        System.gc();
    }

    /**
     * This returns the first slot whose id matches and whose name is set, or -1 when none matches.
     */
    private int findTileIndex(int sceneId) {
        for (int i = 0, end = sceneIds.length; i < end; i++) {
            if (sceneId == sceneIds[i] && sceneNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSelectKey(int keyCode) {
        return keyCode == 22 || keyCode == 53 || keyCode == 20;
    }

    /**
     * This runs only when no action is in progress. In order it tries a target sprite's script,
     * then the terrain block, then a spell, then a melee step.
     */
    private void handleAction() {
        if (player.actionActive == 0) {
            Unit unit = null;
            // The script branch needs a found sprite and a cursorY inside the map's cell count.
            if (!canPlaceAt(player) && !dialogPending && !blocked
                    && (unit = findSpriteById(targetSpriteId)) != null
                    && cursorY >= 0 && cursorY < mapCols * mapRows) {
                if (unit.bodyPath != null) {
                    loadScript(oePak, unit.bodyPath);
                }
                gameMode = 3;
                return;
            }
            if (!dialogPending) {
                // A nonzero terrain column 1 for the current spell blocks the action, unless a
                // dialog is pending.
                if (getTerrainValue(player.spellType, 1) != 0) {
                    player.showMessage("这边不行", 500);
                    return;
                }
            }
            if (!actionPending) {
                if (player.spellType >= 0) {
                    // The bonus is applied only when column 8 is 1 and the player's power reaches
                    // the column 5 threshold.
                    if (getTerrainValue(player.spellType, 8) == 1 && player.power >= getTerrainValue(player.spellType, 5)) {
                        addHp(spellElement(player.spellType));
                    }
                    // Spell 0 is refused while hp is already at its maximum.
                    if (player.spellType == 0 && player.hp >= player.maxHp) {
                        player.showMessage("生命值已满", 500);
                        return;
                    } else {
                        player.startAction((byte) 2, getTerrainValue(player.spellType, 9));
                        return;
                    }
                }
            } else {
                // quick repeated presses raise the attack step
                if (player.actionKind == 0) {
                    elapsedMs = System.currentTimeMillis() - lastKeyTime;
                    if (!pendingText.equals("/13.pak")) {
                        // A press under 500 ms after lastKeyTime raises tapCount by one, up to 4,
                        // then wraps to 0. A slower press resets it to 0.
                        tapCount = (elapsedMs < 500L) ? (tapCount < 4 ? tapCount + 1 : 0) : 0;
                    } else {
                        tapCount = 0;
                    }
                }
                // Only steps 0 to 2 start an attack, lasting 500, 1000 and 1500 ms. For steps 3
                // and 4, pageCount keeps its previous value.
                if (tapCount == 0) {
                    player.startAction((byte) 1, 500);
                    player.tier = tapCount + 1;
                    pageCount = 500;
                } else if (tapCount == 1) {
                    player.startAction((byte) 1, 1000);
                    player.tier = tapCount + 1;
                    pageCount = 1000;
                } else if (tapCount == 2) {
                    player.startAction((byte) 1, 1500);
                    player.tier = tapCount + 1;
                    pageCount = 1500;
                }
                actionPending = false;
                // lastKeyTime is pushed past the end of the attack, so the 500 ms window for the
                // next step starts when this attack finishes. After a 1000 ms attack the next
                // press must come within 1500 ms.
                lastKeyTime = System.currentTimeMillis() + (long) pageCount;
                if (tapCount > 6) {
                    tapCount = 0;
                }
            }
        }
    }

    /**
     * removeFromBag receives the old id, so it has to run before the slot is overwritten with -1.
     */
    private void clearSlot(int slot) {
        removeFromBag(bagItemIds[slot], 1, slot);
        bagItemIds[slot] = -1;
        if (bagMenu != null) {
            bagMenu.images[slot] = null;
        }
        bagCounts[slot] = 0;
    }

    private void openStartMenu() {
        int length;
        String[] labels = new String[length = mainMenuItems.length];
        for (int i = 0; i < length; i++) {
            labels[i] = mainMenuItems[i];
        }
        loadMenu = new GridMenu(null, labels, 22, 12, length, 1, 65, true, true);
        loadMenu.centerVertically();
        loadMenu.activate();
        loadMenu.setVisible(true);
        gameState = 18;
    }

    /**
     * States are dispatched on gameState, and inputLocked drops every key. Keys 21 and -11 act as
     * back in nearly every menu state.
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
                        // Direction flags are not set during action kind 1. keyReleased clears
                        // them all.
                        if (player.actionKind != 1) {
                            dialogOpen = true;
                        }
                        break;
                    case 2:
                        if (player.actionKind != 1) {
                            leftHeld = true;
                        }
                        break;
                    case 5:
                        if (player.actionKind != 1) {
                            bagOpen = true;
                        }
                        break;
                    case 6:
                        if (player.actionKind != 1) {
                            battleOpen = true;
                        }
                        break;
                    case 20:
                        if (player.actionKind != 1) {
                            actionPending = true;
                            handleAction();
                        }
                        break;
                    case 21:
                        if (!pendingText.equals("/13.pak")) {
                            firstRun = true;
                            Image[] images = GameCanvas.splitImage(imageLoader.loadImage("/i.png"), 16, 16);
                            mainMenu = new GridMenu(images, (GameCanvas.screenWidth - 90) / 2, GameCanvas.screenHeight - 75, 1, 3);
                            mainMenu.resetIcons();
                            mainMenu.cellWidth = 18;
                            mainMenu.cellHeight = 18;
                            mainMenu.hints = categoryNames;
                            mainMenu.activate();
                            gameState = 16;
                        }
                        break;
                    case 22:
                        if (!pendingText.equals("/13.pak")) {
                            openStartMenu();
                        }
                        break;
                    case 48:
                        fadingOut = true;
                        difficultyMultiplier = 3;
                        break;
                    case 49:
                        if (!pendingText.equals("/13.pak")) {
                            if (!dialogPending && getTerrainValue(player.spellType, 1) != 0) {
                                player.showMessage("这边不行", 500);
                                return;
                            }
                            // Key 49 maps to slot 0 and keys 50 to 56 to slots 1 to 7, so
                            // itemLevels needs at least 8 entries.
                            int slot = key - 49;
                            if (itemLevels[slot] > 0) {
                                player.spellType = slot;
                                messageTimer = 1;
                            } else {
                                player.showMessage("魔法不足", 500);
                            }
                            // Key 49 always starts a 3000 ms tier 3 action, even when the slot has
                            // no level.
                            player.startAction((byte) 1, 3000);
                            player.tier = 3;
                        }
                        break;
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        if (!pendingText.equals("/13.pak")) {
                            int slot = key - 49;
                            if (itemLevels[slot] > 0) {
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
                gameMode = 3;
                gameState = 11;
                return;
            case 14:
                if (key != 20 && key != 22 && key != 21 && key != -11) {
                    break;
                }
                resetToMenu();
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
                // Three rows means the sub menu has focus. Key 22 switches between the full 7-row
                // list and the split view.
                if (charMenu.rows == 3) {
                    if (key == 1 || key == 6) {
                        charSubMenu.handleKey(key);
                    }
                    if (key == 5 || key == 53 || key == 20) {
                        pickEntry(charSubMenu, 0, charSubMenu.getSelected());
                    }
                }
                if (key == 22) {
                    if (charMenu.rows == 7) {
                        charMenu.rows = 3;
                        charMenu.scrollRow = 7;
                        charSubMenu.activate();
                        return;
                    }
                    charMenu.rows = 7;
                    charMenu.scrollRow = 0;
                    charMenu.activate();
                    return;
                }
                if (key != 21 && key != -11) {
                    break;
                }
                charMenu = null;
                charSubMenu = null;
                gameState = 16;
                mainMenu.activate();
                return;
            case 18:
                loadMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                loadMenu = null;
                gameState = 11;
                return;
            case 24:
                if (actionMenu != null) {
                    actionMenu.handleKey(key);
                    if (key == 21 || key == -11) {
                        // Arrays compare by reference here. The label array the action menu was
                        // built from decides which panel gets focus back.
                        if (!actionMenu.labels.equals(questNames)) {
                            if (actionMenu.labels.equals(magicMenuLabel)) {
                                shopMenu.activate();
                            } else if (actionMenu.labels.equals(buyCancelOptions)) {
                                shopMenu2.activate();
                            } else if (actionMenu.labels.equals(mapNames2)) {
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
                if (!charDialogOpen) {
                    if (shopMenu.isActive()) {
                        if (key == 5) {
                            bagMenu.activate();
                        }
                        shopMenu.handleKey(key);
                    }
                } else if (shopMenu2.isActive()) {
                    shopMenu2.handleKey(key);
                }
                if (bagMenu.isActive()) {
                    if (key == 35) {
                        // sort the bag by item id, empty slots go last
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == -1) {
                                bagItemIds[i] = Byte.MAX_VALUE;
                            }
                        }
                        // This is a selection sort by id. Each count moves with its id so pairs
                        // stay matched.
                        for (int i = 0; i < bagItemIds.length - 1; i++) {
                            byte minId = bagItemIds[i];
                            byte minCount = bagCounts[i];
                            int minIndex = i;
                            for (int j = i + 1; j < bagItemIds.length; j++) {
                                if (bagItemIds[j] < minId) {
                                    minId = bagItemIds[j];
                                    minIndex = j;
                                    minCount = bagCounts[j];
                                }
                            }
                            bagCounts[minIndex] = bagCounts[i];
                            bagCounts[i] = minCount;
                            bagItemIds[minIndex] = bagItemIds[i];
                            bagItemIds[i] = minId;
                        }
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == Byte.MAX_VALUE) {
                                bagItemIds[i] = -1;
                            }
                        }
                        // The bag menu is rebuilt so its icons follow the new order.
                        bagMenu = createBackButton(0);
                    }
                    bagMenu.handleKey(key);
                }
                if (key != 21 && key != -11) {
                    break;
                }
                boardImage = null;
                frameImage2 = null;
                panelImage = null;
                bagMenu = null;
                shopMenu = null;
                shopMenu2 = null;
                charDialogOpen = false;
                System.gc();
                // Closing goes back to the main menu only when it is open and firstRun is set.
                // Otherwise play resumes and the main menu is dropped.
                if (mainMenu == null || firstRun) {
                    if (mainMenu != null && firstRun) {
                        gameState = 16;
                        mainMenu.activate();
                        return;
                    }
                    return;
                }
                gameState = 11;
                mainMenu = null;
                return;
            case 28:
                if (equipMenu != null) {
                    // Each select press spends one deathTimer point on the selected skill. A level
                    // of -1 is raised twice, so the first point brings it to 1.
                    if (isSelectKey(key) && player.deathTimer > 0 && equipMenu.labels[0].compareTo(helpTexts[0]) == 0) {
                        player.deathTimer--;
                        if (itemLevels[animSprite.getSelected()] == -1) {
                            itemLevels[animSprite.getSelected()]++;
                        }
                        itemLevels[animSprite.getSelected()]++;
                        applySkill();
                    }
                    if (key == 21 || key == -11) {
                        equipMenu = null;
                        // The rebuild resets the animation menu, so the previous selection is
                        // restored by hand.
                        int previous = animSprite.getSelected();
                        buildAnimation();
                        animSprite.selected = previous;
                        animSprite.activate();
                        return;
                    }
                    return;
                }
                animSprite.handleKey(key);
                int idx = 0;
                // frameOrder lists the selectable indices in navigation order. A selection not in
                // it starts from position 0.
                for (int k = 0; k < frameOrder.length; k++) {
                    if (frameOrder[k] == animSprite.getSelected()) {
                        idx = k;
                    }
                }
                // Movement clamps at both ends of frameOrder instead of wrapping.
                if ((key == 2 || key == 4) && idx > 0) {
                    idx--;
                }
                if ((key == 5 || key == 6) && idx < frameOrder.length - 1) {
                    idx++;
                }
                animSprite.selected = frameOrder[idx];
                if (key == 21 || key == -11) {
                    animSprite = null;
                    frameImage = null;
                    cursorImage = null;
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
                characterSelectMenu = null;
                gameState = 104;
                return;
            case 39:
                if (loadMenu != null) {
                    if (key != 21 && key != -11) {
                        break;
                    }
                    bottomImage = null;
                    gameState = 18;
                    loadMenu.activate();
                    return;
                } else if (mainMenu != null) {
                    if (key != 21 && key != -11) {
                        break;
                    }
                    bottomImage = null;
                    gameState = 16;
                    mainMenu.activate();
                    return;
                } else if (optionsMenu != null) {
                    if (key != 21 && key != -11) {
                        break;
                    }
                    bottomImage = null;
                    gameState = 41;
                    optionsMenu.activate();
                    return;
                } else if (key != 21 && key != -11) {
                    break;
                } else {
                    // saveData[2] is cleared before the common data is reloaded.
                    saveData[2] = 0;
                    loadCommonData();
                    if (bottomImage != null) {
                        bottomImage = null;
                    }
                    gameState = 11;
                    return;
                }
            case 41:
                optionsMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                optionsMenu = null;
                System.gc();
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
                dialogMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                } else if (dialogMenu != null) {
                    dialogMenu = null;
                    System.gc();
                    gameState = 104;
                    return;
                } else {
                    return;
                }
            case 49:
                dialogMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                gameState = 18;
                if (dialogMenu != null) {
                    dialogMenu = null;
                    System.gc();
                    gameState = 18;
                    loadMenu.activate();
                    return;
                }
                return;
            case 50:
                confirmPanel.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                confirmPanel = null;
                gameState = 38;
                characterSelectMenu.activate();
                return;
            case 52:
                if (key == 21) {
                    buildMainMenu();
                    return;
                }
                return;
            case 53:
                confirmMenu.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                confirmMenu = null;
                gameState = 11;
                return;
            case 55:
                if (key == 20 || key == 6 || key == 56) {
                    lineIndex2++;
                    if (lineIndex2 >= extraLabels.length) {
                        savedState = 12;
                        gameMode = 3;
                        gameState = 11;
                        introImage = null;
                        System.gc();
                        return;
                    }
                    return;
                }
                return;
            case 56:
                confirmMenu2.handleKey(key);
                if (key != 21 && key != -11) {
                    break;
                }
                confirmMenu2 = null;
                gameState = 11;
                return;
            case 101:
                menuBackground = oePak.loadImage("/m2.png");
                gameState = 104;
                return;
            case 102:
                if (cursorRow == 2 || cursorRow == 0) {
                    infoMenu.handleKey(key);
                    if (key != 21 && key != -11) {
                        if (key == 1) {
                            infoMenu.clipping = false;
                            // Scrolling moves 3 rows at a time, and the offset never goes below
                            // zero.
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
                repaint();
                serviceRepaints();
                return;
            case 104:
                if (key == 21 || key == 42 || key == -11) {
                    return;
                }
                if (key == 1 || key == 50) {
                    // menuCursor wraps around within 0 to 3.
                    if (menuCursor < 1) {
                        menuCursor = 3;
                        return;
                    }
                    menuCursor--;
                    return;
                } else if (key == 6 || key == 56) {
                    if (menuCursor > 2) {
                        menuCursor = 0;
                        return;
                    }
                    menuCursor++;
                    return;
                } else if (key == 20 || key == 22 || key == 53) {
                    switch (menuCursor) {
                        case 0:
                            loadCharacterList();
                            gameState = 38;
                            break;
                        case 1:
                            int length;
                            String[] names = new String[length = equipItems.length];
                            for (int i = 0; i < length; i++) {
                                names[i] = equipItems[i];
                            }
                            optionsMenu = new GridMenu(null, names, 22, 100, length, 1, 70, true, true);
                            optionsMenu.reset();
                            optionsMenu.activate();
                            optionsMenu.setVisible(true);
                            gameState = 41;
                            break;
                        case 2:
                            String[] names2 = new String[length = armorNames.length];
                            for (int i = 0; i < length; i++) {
                                names2[i] = armorNames[i];
                            }
                            dialogMenu = new GridMenu(null, names2, 22, 100, length, 1, 90, true, true);
                            refreshMenus();
                            dialogMenu.reset();
                            dialogMenu.activate();
                            dialogMenu.setVisible(true);
                            gameState = 48;
                            break;
                        case 3:
                            soundPlayer.stop();
                            // gameState -1 marks exit, so the screen is not refreshed afterwards.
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

    private void loadCharacterList() {
        int length;
        String[] names = new String[length = 1];
        names[0] = "新建角色";
        try {
            RecordStore store;
            // The store is created if absent. Records are read as ids 1 to n, and each begins with
            // a UTF name.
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
        // At most 5 rows are shown at once.
        if ((length = names.length) > 5) {
            length = 5;
        }
        characterSelectMenu = new GridMenu("选择角色", names, 0, 0, length, 1, GameCanvas.screenWidth - 40, true, true);
        characterSelectMenu.textAlign = 1;
        characterSelectMenu.centerVertically();
        characterSelectMenu.activate();
    }

    /**
     * Releasing any key clears every held flag, not only the released one.
     */
    protected final void keyReleased(int keyCode) {
        bagOpen = false;
        leftHeld = false;
        battleOpen = false;
        dialogOpen = false;
        fireHeld = false;
    }

    /**
     * Java's % keeps the sign, so the level varies by up to range-1 either way before the
     * percentage is taken. Base 200, level 50, range 10 gives 82 to 118. A range of 0 throws.
     */
    private static int calcBonus(int baseValue, int level, int range) {
        return Math.abs(baseValue * (level + GameCanvas.random.nextInt() % range) / 100);
    }
}
