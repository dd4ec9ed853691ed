import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public Random random;
    String pendingText = new String();
    boolean running = true;
    TextField inputField;
    Command backCommand = new Command("\u8fd4\u56de", 2, 0);
    Command okCommand = new Command("\u786e\u5b9a", 4, 0);
    static final String[] menuLabels;
    static final String[] categoryNames;
    static final String[] attributeNames;
    static final String[] helpItems;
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
    static final int[] frameCounts;
    static final int[] frameWidths;
    static final int[] damageTable;
    static final int[] rowHeights;
    static final int[] costTable;
    static final int[] fontHeights;
    static final byte[] gridIconIds;
    static byte gameState;
    public static boolean bagOpen;
    public static boolean extraFlag;
    public static boolean fireHeld;
    public static int frameCount;
    static ResourceArchive levelPak;
    static ResourceArchive imageLoader;
    static ResourceArchive pakTemp;
    public Image[] frames;
    Image coinImage;
    int cursorRow;
    byte[] mapData;
    public static byte[] itemData;
    static Unit player;
    static Vector sprites;
    static Vector effects;
    int cameraX;
    int cameraY;
    String currentMapName;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int baseX;
    int baseY;
    static byte cacheCount;
    static byte cacheCapacity;
    static String[] cacheKeys;
    static Image[][] cacheImages;
    int dataOffset;
    int fadeSpeed;
    int messageTimer;
    String errorMessage = null;
    String lastScript;
    String currentLevel = new String(" ");
    boolean canSave;
    int savedCameraX;
    int eventIndex;
    int eventFlag;
    int savedPosY;
    int savedVelY;
    int savedVelX;
    byte savedDirection;
    static byte[] armTable;
    String[] armNames;
    String[] armValues;
    static byte[] keyMap;
    String[] messages;
    String[] itemNotes;
    Image[] baseImages;
    public static int selectedSlot;
    String playerName;
    String leftLabel = " ";
    String promptText = " ";
    int lastX;
    int lastY;
    int lastSkill = -1;
    static byte[] bagItemIds;
    static byte[] bagCounts;
    static byte slotCount;
    static byte[] itemCooldown;
    static byte[] itemState;
    int mapCol;
    static byte[] itemLevels;
    GridMenu activeMenu;
    GridMenu infoMenu;
    int messageIcon;
    int elapsed;
    private static int lineIndex;
    private static Vector pendingRecords;
    public static Vector messageQueue;
    public static int gameMode;
    boolean isDirty;

    /**
     * Main loop. Each pass updates the current state, repaints unless quitting, then yields until
     * frameCount milliseconds have passed since the pass began.
     */
    public final void run() {
        while (gameState != -1) {
            long currentTimeMillis = System.currentTimeMillis();
            if (!this.isDirty) {
                closeMenus();
            }
            this.fadeSpeed++;
            this.messageTimer++;
            switch (gameState) {
                case 11:
                    handleInput();
                    // Energy is added every 8 ticks and mana every 6 ticks, both scaled by player
                    // stats.
                    if (this.fadeSpeed % 8 == 0) {
                        addEnergy(player.dropId + 1);
                    }
                    if (this.fadeSpeed % 6 == 0) {
                        addMana(player.spawnCount / 10 + 1);
                    }
                    Object marker1 = null;
                    int i4 = 0;
                    while (i4 < effects.size()) {
                        Effect effect;
                        if ((effect = (Effect) effects.elementAt(i4)).finished) {
                            effects.removeElementAt(i4);
                            System.gc();
                        } else {
                            effect.update();
                        }
                        i4++;
                    }
                    Object marker2 = null;
                    // Index 0 of sprites is not updated by this loop.
                    for (int i5 = 1; i5 < sprites.size(); i5++) {
                        Unit unit = (Unit) sprites.elementAt(i5);
                        if (canUse(unit)) {
                            canEquip(unit);
                        }
                    }
                    break;
                case 14:
                    this.elapsed += frameCount;
                    this.activeMenu.animate();
                    if (this.elapsed >= this.messageIcon) {
                        resetToMenu();
                    }
                    break;
                case 45:
                    try {
                        Thread.sleep(2000L);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 100:
                    // Loading is spread over ticks 1, 18, 36 and 50 of fadeSpeed. The archive and
                    // temporary image are released at tick 50.
                    if (this.fadeSpeed == 1) {
                        pakTemp = new ResourceArchive("/ma.pak", true);
                        this.coinImage = pakTemp.loadImage("/mo.png");
                        break;
                    } else if (this.fadeSpeed == 18) {
                        this.coinImage = pakTemp.loadImage("/sp.png");
                        this.frames = GameCanvas.splitImage(imageLoader.loadImage("/mf.png"), 16, 16);
                        break;
                    } else if (this.fadeSpeed == 36) {
                        this.coinImage = pakTemp.loadImage("/m8.png");
                        break;
                    } else if (this.fadeSpeed == 50) {
                        this.coinImage = null;
                        pakTemp = null;
                        refreshBag();
                        break;
                    }
                    break;
                case 102:
                    // Only cursor rows 0 and 2 animate the info menu.
                    if (this.cursorRow == 2 || this.cursorRow == 0) {
                        this.infoMenu.animate();
                        break;
                    }
            }
            if (gameState != -1) {
                refreshScreen();
            }
            while (System.currentTimeMillis() - currentTimeMillis < ((long) frameCount)) {
                Thread.yield();
            }
        }
        // GameMidlet.quit runs only once the loop has ended on state -1.
        if (gameState == -1) {
            GameMidlet.quit();
        }
    }

    public static void drawImage(Graphics graphics, Image image, int i, int i2) {
        if (image != null) {
            graphics.drawImage(image, i, i2, 20);
        }
    }

    /**
     * The transform values are the MIDP Sprite constants: 3 is a half turn and 2 is a mirror. Any
     * other angle draws the image unchanged. A new image is created on every call.
     */
    public static void drawRotatedImage(Graphics graphics, Image image, int i, int i2, int angle) {
        // maps the angle (or the 8192 mirror flag) to an image transform
        int transform = 0;
        switch (angle) {
            case 90:
                transform = 6;
                break;
            case 180:
                transform = 3;
                break;
            case 270:
                transform = 5;
                break;
            case 8192:
                transform = 2;
                break;
            default:
                break;
        }
        graphics.drawImage(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform), i, i2, 20);
    }

    /**
     * Returns the index of the segment whose cumulative frameWidths span contains i. For widths
     * {10,20}, i=15 returns 1. It returns -1 when i is at or beyond the total width.
     */
    private static int findSegment(int i) {
        int i2 = 0;
        int length = frameWidths.length;
        for (int i3 = 0; i3 < length; i3++) {
            if ((i2 += frameWidths[i3]) > i) {
                return i3;
            }
        }
        return -1;
    }

    /**
     * Type 0 builds the 5x3 bag grid right of centre, with per-cell counts taken from bagCounts.
     * Any other type builds the fixed icon grid left of centre.
     */
    private GridMenu createBackButton(int menuType) {
        GridMenu menu2;
        if (menuType == 0) {
            menu2 = new GridMenu(decodeImages(bagItemIds), (GameCanvas.screenWidth / 2) + 2, 30, 5, 3);
            menu2.colorIndex = bagCounts;
        } else {
            menu2 = new GridMenu(decodeImages(gridIconIds), (GameCanvas.screenWidth / 2) - 62, 30, 5, 3);
        }
        menu2.cellWidth = 17;
        menu2.cellHeight = 17;
        menu2.padding = 1;
        menu2.showBorder = false;
        menu2.autoCenter = false;
        menu2.activate();
        menu2.wrap = true;
        menu2.reset();
        return menu2;
    }

    /**
     * One row holds slotCount cells, with counts taken from itemState.
     */
    private GridMenu createMenuButton() {
        GridMenu menu2;
        (menu2 = new GridMenu(decodeImages(itemCooldown), 0, 0, slotCount, 1)).colorIndex = itemState;
        menu2.setBounds(damageTable, rowHeights, costTable, fontHeights);
        menu2.showBorder = false;
        menu2.autoCenter = false;
        menu2.setVisible(true);
        menu2.wrap = true;
        menu2.pulse = true;
        menu2.reset();
        return menu2;
    }

    /**
     * A negative id leaves a null slot in the result, which drawImage skips.
     */
    private Image[] decodeImages(byte[] bArr) {
        int length;
        Image[] imageArr = new Image[(length = bArr.length)];
        for (int i = 0; i < length; i++) {
            if (this.baseImages[6] == null) {
                System.out.println("uuuuuuuuuuuuuuu");
            }
            if (bArr[i] >= 0) {
                imageArr[i] = this.baseImages[bArr[i]];
            }
        }
        return imageArr;
    }

    /**
     * Draws the text four times in i3, offset one pixel left, right, up and down, then once in i4
     * on top. Anchor 20 is top-left.
     */
    public static void drawOutlinedText(Graphics graphics, String str, int i, int i2, int i3, int i4) {
        graphics.setColor(i3);
        graphics.drawString(str, i - 1, i2, 20);
        graphics.drawString(str, i + 1, i2, 20);
        graphics.drawString(str, i, i2 - 1, 20);
        graphics.drawString(str, i, i2 + 1, 20);
        graphics.setColor(i4);
        graphics.drawString(str, i, i2, 20);
    }

    /**
     * Splits text into lines no wider than i pixels in defaultFont, and also at each newline. A
     * '\n' is appended so the final line is always emitted, which means an empty string yields one
     * empty line. When the width limit is reached, the character that crossed it starts the next
     * line. A newline character itself is skipped.
     */
    public static String[] wrapText(String str, int i) {
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        Vector vector5 = new Vector();
        String str2;
        int length = (str2 = new StringBuffer().append(str).append('\n').toString()).length();
        for (int i5 = 0; i5 < length; i5++) {
            if ((i4 += GameCanvas.defaultFont.charWidth(str2.charAt(i5))) >= i || str2.charAt(i5) == '\n') {
                vector5.addElement(new String(str2.substring(i2, i5)));
                i4 = 0;
                i2 = i5;
                if (str2.charAt(i5) == '\n') {
                    i2++;
                }
            }
        }
        String[] strArr6 = new String[(i3 = vector5.size())];
        for (int i6 = 0; i6 < i3; i6++) {
            strArr6[i6] = (String) vector5.elementAt(i6);
        }
        return strArr6;
    }

    private void loadGame(boolean z) {
        Effect.frameCache[4] = loadCachedImages(imageLoader, "/m6.png", Effect.offsetsX[4], Effect.offsetsY[4], true, false);
        showDialog("");
        itemData = levelPak.getDecompressed("/x.spr");
        player = new Unit(0, 0);
        player.variant = 1;
        this.mapCol = computeMaxExp();
        armTable = levelPak.getDecompressed("/arm.g");
        // The first two bytes are a big-endian entry count. Bytes 0x01, 0x2C give 300 names and
        // 300 values.
        int i5 = armTable[0] << 8 | armTable[1] & 0xFF;
        this.armNames = new String[i5];
        this.armValues = new String[i5];
        loadTable("/arm.ini", this.armNames, this.armValues);
        keyMap = levelPak.getDecompressed("/sk.g");
        // Same two-byte count header as the arm table. It sizes messages, itemNotes and
        // itemLevels, and loadGame reads and writes exactly that many level bytes.
        int i6 = keyMap[0] << 8 | keyMap[1] & 0xFF;
        this.messages = new String[i6];
        this.itemNotes = new String[i6];
        loadTable("/sk.ini", this.messages, this.itemNotes);
        this.cameraY = 0;
        this.cameraX = 0;
        this.lastSkill = -1;
        this.lastY = -1;
        this.lastX = -1;
        itemLevels = new byte[i6];
        // The bag always has 30 slots, each with an id and a count. The save writes all 30 slots.
        bagItemIds = new byte[30];
        bagCounts = new byte[30];
        int i7 = 0;
        for (int i8 = 29; i8 >= 0; i8--) {
            bagItemIds[i8] = -1;
            bagCounts[i8] = 0;
        }
        // An id of -1 marks an empty slot, which decodeImages leaves null.
        for (int i9 = slotCount - 1; i9 >= 0; i9--) {
            itemCooldown[i9] = -1;
            itemState[i9] = 0;
        }
        for (int i10 = i6 - 1; i10 >= 0; i10--) {
            itemLevels[i10] = 0;
        }
        // Entries 0 and 2 start at level 1. selectedSlot starts at 2.
        itemLevels[0] = 1;
        itemLevels[2] = 1;
        selectedSlot = 2;
        gameState = 13;
        refreshScreen();
        prepareScene();
        if (z) {
            try {
                RecordStore store15;
                if ((store15 = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(this.playerName).toString(), true)).getNumRecords() <= 0) {
                    gameMode = 3;
                    store15.closeRecordStore();
                    // With no saved record this returns before spellType is set below.
                    return;
                }
                gameMode = 5;
                pendingRecords.removeAllElements();
                this.currentLevel = " ";
                showDialog("");
                refreshScreen();
                byte[] bArr15 = store15.getRecord(1);
                ByteArrayInputStream byteArrayInputStream16 = new ByteArrayInputStream(bArr15);
                DataInputStream dataInputStream17;
                // This layout must match finishSave field for field and in the same order. Any
                // field added, removed or resized on one side shifts every later read.
                int i18 = (dataInputStream17 = new DataInputStream(byteArrayInputStream16)).readShort();
                Object marker19 = null;
                // The saved count drives the loop, so messageQueue must already hold at least that
                // many Option entries.
                for (i7 = 0; i7 < i18; i7++) {
                    Option option20;
                    (option20 = (Option) messageQueue.elementAt(i7)).value = dataInputStream17.readInt();
                }
                this.cameraX = dataInputStream17.readShort();
                this.cameraY = dataInputStream17.readShort();
                player.dropId = dataInputStream17.readShort();
                player.level = dataInputStream17.readInt();
                player.sightRange = dataInputStream17.readInt();
                this.mapCol = dataInputStream17.readInt();
                player.hp = dataInputStream17.readInt();
                player.maxHp = dataInputStream17.readInt();
                player.power = dataInputStream17.readInt();
                player.defense = dataInputStream17.readInt();
                player.baseWidth = dataInputStream17.readInt();
                player.baseHeight = dataInputStream17.readInt();
                player.posX = dataInputStream17.readShort();
                player.posY = dataInputStream17.readShort();
                player.velY = dataInputStream17.readShort();
                player.velX = dataInputStream17.readShort();
                player.direction = dataInputStream17.readByte();
                player.agility = dataInputStream17.readInt();
                player.luck = dataInputStream17.readInt();
                player.shadowOffset = dataInputStream17.readShort();
                player.deathTimer = dataInputStream17.readShort();
                player.animType = dataInputStream17.readShort();
                player.spawnCount = dataInputStream17.readShort();
                player.flashTimer = dataInputStream17.readShort();
                player.tintLevel = dataInputStream17.readShort();
                player.frameTotal = dataInputStream17.readByte();
                this.lastSkill = dataInputStream17.readByte();
                selectedSlot = dataInputStream17.readByte();
                for (i7 = 0; i7 < i6; i7++) {
                    itemLevels[i7] = dataInputStream17.readByte();
                }
                for (i7 = 0; i7 < 30; i7++) {
                    bagItemIds[i7] = dataInputStream17.readByte();
                    bagCounts[i7] = dataInputStream17.readByte();
                }
                for (i7 = 0; i7 < slotCount; i7++) {
                    itemCooldown[i7] = dataInputStream17.readByte();
                    itemState[i7] = dataInputStream17.readByte();
                }
                byte b30;
                byte[] bArr28 = new byte[(b30 = dataInputStream17.readByte())];
                dataInputStream17.read(bArr28);
                this.lastScript = new String(bArr28);
                byte b31;
                byte[] bArr29 = new byte[(b31 = dataInputStream17.readByte())];
                dataInputStream17.read(bArr29);
                // This is the map name that finishSave wrote from currentMapName. It is replayed
                // below through addLine with a "6" prefix rather than stored directly.
                String str32 = new String(bArr29);
                // These snapshots are taken after the player fields are read but before the
                // trailing fields. They hold the position just loaded from the save.
                this.savedCameraX = this.cameraX;
                this.eventIndex = this.cameraY;
                this.eventFlag = player.posX;
                this.savedPosY = player.posY;
                this.savedVelY = player.velY;
                this.savedVelX = player.velX;
                this.savedDirection = player.direction;
                this.lastX = dataInputStream17.readShort();
                this.lastY = dataInputStream17.readShort();
                // lastSkill appears twice in the record, and finishSave writes it twice. The
                // second read overwrites the first.
                this.lastSkill = dataInputStream17.readByte();
                byte b33;
                byte[] bArr36 = new byte[(b33 = dataInputStream17.readByte())];
                dataInputStream17.read(bArr36);
                this.leftLabel = new String(bArr36);
                byte b34;
                byte[] bArr37 = new byte[(b34 = dataInputStream17.readByte())];
                dataInputStream17.read(bArr37);
                this.promptText = new String(bArr37);
                player.radius = dataInputStream17.readInt();
                System.out.println(new StringBuffer().append("role.nuzhi=").append(player.radius).toString());
                // The loaded level and the map are queued as script lines. The level ("M" prefix)
                // is queued before the map ("6" prefix).
                lineIndex = 0;
                addLine(new StringBuffer().append("M").append(this.lastScript).toString());
                addLine(new StringBuffer().append("6").append(str32).toString());
                dataInputStream17.close();
                byteArrayInputStream16.close();
                store15.closeRecordStore();
            } catch (Exception ex14) {
            }
            // This runs after a successful load and also after any exception in the try block. A
            // corrupt record therefore still leaves gameMode at 3.
            gameMode = 3;
        } else {
            // A new game runs the start script instead of reading a record.
            loadScript(imageLoader, "/start.s");
            gameMode = 3;
        }
        player.spellType = selectedSlot;
    }

    /**
     * Parses a comma-separated list into pairs. Even-numbered fields go to strArr and odd-numbered
     * fields to strArr2 at index field/2. "a,1,b,2," gives a/1 and b/2. Text after the last comma
     * is ignored.
     */
    private static void loadTable(String str, String[] strArr, String[] strArr2) {
        String string3 = levelPak.getString(str);
        int i4 = 0;
        int i5 = 0;
        int length = string3.length();
        for (int i6 = 0; i6 < length; i6++) {
            if (string3.charAt(i6) == ',') {
                String[] strArr7;
                int i8;
                String str9;
                if (i4 % 2 == 0) {
                    strArr7 = strArr;
                    i8 = i4 / 2;
                    str9 = new String(string3.substring(i5, i6));
                } else {
                    strArr7 = strArr2;
                    i8 = i4 / 2;
                    str9 = new String(string3.substring(i5, i6));
                }
                strArr7[i8] = str9;
                i4++;
                i5 = i6 + 1;
            }
        }
    }

    private void finishSave() {
        setMapAndScript(new StringBuffer().append(this.playerName).append(" ").append(player.dropId).append("\u7ea7").toString(), this.playerName);
        try {
            Object marker1 = null;
            Object marker2 = null;
            ByteArrayOutputStream byteArrayOutputStream3;
            DataOutputStream dataOutputStream4 = new DataOutputStream(byteArrayOutputStream3 = new ByteArrayOutputStream());
            int i6 = messageQueue.size();
            // The order of every write below is the record format that loadGame parses.
            dataOutputStream4.writeShort(i6);
            Object marker6 = null;
            int i7 = 0;
            for (int i8 = 0; i8 < messageQueue.size(); i8++) {
                dataOutputStream4.writeInt(((Option) messageQueue.elementAt(i8)).value);
            }
            dataOutputStream4.writeShort(this.cameraX);
            dataOutputStream4.writeShort(this.cameraY);
            // The next block of writes follows loadGame's reads one for one, including the
            // repeated lastSkill byte.
            dataOutputStream4.writeShort(player.dropId);
            dataOutputStream4.writeInt(player.level);
            dataOutputStream4.writeInt(player.sightRange);
            dataOutputStream4.writeInt(this.mapCol);
            dataOutputStream4.writeInt(player.hp);
            dataOutputStream4.writeInt(player.maxHp);
            dataOutputStream4.writeInt(player.power);
            dataOutputStream4.writeInt(player.defense);
            dataOutputStream4.writeInt(player.baseWidth);
            dataOutputStream4.writeInt(player.baseHeight);
            dataOutputStream4.writeShort(player.posX);
            dataOutputStream4.writeShort(player.posY);
            dataOutputStream4.writeShort(player.velY);
            dataOutputStream4.writeShort(player.velX);
            dataOutputStream4.writeByte(player.direction);
            dataOutputStream4.writeInt(player.agility);
            dataOutputStream4.writeInt(player.luck);
            dataOutputStream4.writeShort(player.shadowOffset);
            dataOutputStream4.writeShort(player.deathTimer);
            dataOutputStream4.writeShort(player.animType);
            dataOutputStream4.writeShort(player.spawnCount);
            dataOutputStream4.writeShort(player.flashTimer);
            dataOutputStream4.writeShort(player.tintLevel);
            dataOutputStream4.writeByte(player.frameTotal);
            dataOutputStream4.writeByte(this.lastSkill);
            dataOutputStream4.writeByte(selectedSlot);
            i7 = 0;
            for (int i9 = itemLevels.length; i7 < i9; i7++) {
                dataOutputStream4.writeByte(itemLevels[i7]);
            }
            for (int i10 = 0; i10 < 30; i10++) {
                dataOutputStream4.writeByte(bagItemIds[i10]);
                dataOutputStream4.writeByte(bagCounts[i10]);
            }
            for (int i11 = 0; i11 < slotCount; i11++) {
                dataOutputStream4.writeByte(itemCooldown[i11]);
                dataOutputStream4.writeByte(itemState[i11]);
            }
            // Each string is prefixed by a single length byte, and loadGame reads it back with
            // readByte.
            dataOutputStream4.writeByte(this.lastScript.length());
            dataOutputStream4.write(this.lastScript.getBytes());
            dataOutputStream4.writeByte(this.currentMapName.length());
            dataOutputStream4.write(this.currentMapName.getBytes());
            dataOutputStream4.writeShort(this.lastX);
            dataOutputStream4.writeShort(this.lastY);
            dataOutputStream4.writeByte(this.lastSkill);
            dataOutputStream4.writeByte(this.leftLabel.length());
            dataOutputStream4.write(this.leftLabel.getBytes());
            dataOutputStream4.writeByte(this.promptText.length());
            dataOutputStream4.write(this.promptText.getBytes());
            dataOutputStream4.writeInt(player.radius);
            RecordStore store11;
            // The store keeps one record. Record 1 is overwritten when it exists, otherwise it is
            // added as the first record.
            if ((store11 = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(this.playerName).toString(), true)).getNumRecords() > 0) {
                store11.setRecord(1, byteArrayOutputStream3.toByteArray(), 0, byteArrayOutputStream3.toByteArray().length);
            } else {
                store11.addRecord(byteArrayOutputStream3.toByteArray(), 0, byteArrayOutputStream3.toByteArray().length);
            }
            store11.closeRecordStore();
            dataOutputStream4.close();
            byteArrayOutputStream3.close();
            return;
        } catch (Exception ex12) {
            return;
        }
    }

    /**
     * Empties the sprite list and replaces the image cache with fresh arrays of cacheCapacity
     * entries. The old arrays are nulled before System.gc so their memory can be reclaimed before
     * reallocation.
     */
    private static void clearCache() {
        sprites.removeAllElements();
        cacheKeys = null;
        cacheImages = (Image[][]) null;
        System.gc();
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity][1];
        cacheCount = 0;
    }

    /** Copies a region of the image and makes every pixel of the transparent key color fully transparent. */
    public static Image removeBackground(Image image, int i, int i2, int w, int h) {
        Image image2 = Image.createImage(w, h);
        image2.getGraphics().drawImage(image, i * -1, i2 * -1, 20);
        System.gc();
        int[] iArr3 = new int[w * h];
        image2.getRGB(iArr3, 0, w, 0, 0, w, h);
        System.gc();
        for (int i4 = 0; i4 < iArr3.length / 10 * 10; i4++) {
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
            i4++;
            if (iArr3[i4] == GameCanvas.transparentColor) {
                iArr3[i4] = 0;
            }
        }
        for (int i3 = iArr3.length / 10 * 10; i3 < iArr3.length; i3++) {
            if (iArr3[i3] == GameCanvas.transparentColor) {
                iArr3[i3] = 0;
            }
        }
        return Image.createRGBImage(iArr3, w, h, true);
    }

    /**
     * Images are cached by path through a linear compare over the first cacheCount keys. A hit
     * returns the stored array without touching the archive, so the flags and frame sizes given
     * later for the same path are ignored.
     */
    public final Image[] loadCachedImages(ResourceArchive resourceArchive, String str, int i, int i2, boolean z, boolean z2) {
        Image[] imageArr;
        int i5 = -1;
        for (int i6 = 0; i6 < cacheCount; i6++) {
            if (str.compareTo(cacheKeys[i6]) == 0) {
                i5 = i6;
                break;
            }
        }
        if (i5 == -1) {
            cacheKeys[cacheCount] = str;
            Object marker8 = null;
            Image image9 = resourceArchive.loadImage(str);
            cacheImages[cacheCount] = GameCanvas.splitImage(image9, i, i2);
            Image[][] imageArrArr10;
            // Rotation takes precedence over mirroring when both flags are set. The result holds n
            // frames per orientation, so frame k in orientation r sits at k + n*r.
            if (z) {
                // appends the frames rotated by three quarter turns
                int i11 = cacheImages[cacheCount].length;
                Object marker14 = null;
                Image[] imageArr13 = new Image[i11 * 4];
                for (int i12 = 0; i12 < i11; i12++) {
                    imageArr13[i12] = cacheImages[cacheCount][i12];
                    imageArr13[i12 + i11] = Image.createImage(imageArr13[i12], 0, 0, i, i2, 6);
                    imageArr13[i12 + i11 * 2] = Image.createImage(imageArr13[i12], 0, 0, i, i2, 3);
                    imageArr13[i12 + i11 * 3] = Image.createImage(imageArr13[i12], 0, 0, i, i2, 5);
                }
                imageArrArr10 = cacheImages;
                imageArrArr10[cacheCount] = imageArr13;
            } else if (z2) {
                // appends the mirrored frames
                int i15 = cacheImages[cacheCount].length;
                Object marker14 = null;
                imageArr = new Image[i15 * 2];
                for (int i16 = 0; i16 < i15; i16++) {
                    imageArr[i16] = cacheImages[cacheCount][i16];
                    imageArr[i15 + i16] = Image.createImage(imageArr[i16], 0, 0, i, i2, 2);
                }
                imageArrArr10 = cacheImages;
                imageArrArr10[cacheCount] = imageArr;
            }
            cacheCount++;
            imageArr = cacheImages[cacheCount - 1];
        } else {
            imageArr = cacheImages[i5];
        }
        return imageArr;
    }

    /**
     * Opening with create set to true makes an empty store when none exists, and false is then
     * returned. Any error also yields false.
     */
    private static boolean checkRecordExists(String str) {
        try {
            RecordStore store4;
            if ((store4 = RecordStore.openRecordStore(str, true)).getNumRecords() > 0) {
                store4.closeRecordStore();
                return true;
            }
            store4.closeRecordStore();
        } catch (Exception ex3) {
            return false;
        }
        return false;
    }

    /**
     * The threshold depends on the current dropId and, from dropId 3 on, scales the previous
     * threshold held in mapCol. For dropId 3 and mapCol 1000 the result is 1000*200/105 = 1904.
     * For dropId 7 it is mapCol*162/105.
     */
    private int computeMaxExp() {
        if (player.dropId == 0) {
            return 100;
        }
        if (player.dropId == 1) {
            return 400;
        }
        if (player.dropId == 2) {
            return 1000;
        }
        if (player.dropId > 2 && player.dropId < 7) {
            return (this.mapCol * (200 - (player.dropId - 3) * 10)) / 105;
        }
        if (player.dropId >= 7 && player.dropId <= 10) {
            return (this.mapCol * (170 - (player.dropId - 6) * 8)) / 105;
        }
        if (player.dropId >= 11 && player.dropId < 20) {
            return (this.mapCol * (150 - (player.dropId - 10) * 5)) / 102;
        }
        if (player.dropId >= 20 && player.dropId < 30) {
            return (this.mapCol * (130 - (player.dropId - 19) * 2)) / 105;
        }
        return (this.mapCol * 102) / 100;
    }

    private void levelUp() {
        // computeMaxExp runs before dropId is incremented, so it uses the old level's formula.
        // Moving the increment earlier changes every threshold.
        this.mapCol = computeMaxExp();
        // Integer percentages truncate. A maxHp of 100 becomes 110, while 5 stays 5.
        player.maxHp = (player.maxHp * 110) / 100;
        // The player is fully healed to the new maximum.
        player.hp = player.maxHp;
        player.defense = (player.defense * 115) / 100;
        player.power = player.defense;
        player.luck = (player.luck * 105) / 100;
        player.agility = player.luck;
        player.shadowOffset += 5;
        player.deathTimer++;
        player.dropId++;
        if (player.frameTotal > 100) {
            player.frameTotal = 100;
        }
    }

    private void loadLevel(String str) {
        System.out.println(new StringBuffer().append("wwwwwwwwww=").append(str).toString());
        gameState = 13;
        this.errorMessage = str;
        str.equals("/13.pak");
        // Loading the path already loaded returns without reloading, but gameState and
        // errorMessage are still set.
        if (this.currentLevel.compareTo(str) == 0) {
            return;
        }
        // Caches and the old archive are dropped before the new archive opens, so both are never
        // held at once.
        clearLevelCache();
        clearCache();
        levelPak = null;
        System.gc();
        this.lastScript = str;
        this.currentLevel = str;
        levelPak = new ResourceArchive(str, true);
    }

    /**
     * Returns 0 rather than dividing when tileWidth is not positive.
     */
    private int countBagItems() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        return Math.abs(this.cameraX) / this.tileWidth;
    }

    private int countSkills() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(this.cameraY) / this.tileHeight;
    }

    /**
     * Adds one column when the map edge does not sit exactly on the screen edge, covering a partly
     * visible column.
     */
    private int countEquipped() {
        return this.mapCols * this.tileWidth + this.cameraX == GameCanvas.screenWidth ? this.baseX : this.baseX + 1;
    }

    /**
     * Same as countEquipped, applied to rows against the screen height.
     */
    private int countShopItems() {
        return this.mapRows * this.tileHeight + this.cameraY == GameCanvas.screenHeight ? this.baseY : this.baseY + 1;
    }

    /**
     * Converts a column and row to a row-major cell index.
     */
    private byte tileAt(int i, int i2, int i3) {
        return cellAt(this.mapCols * i2 + i, i3);
    }

    /**
     * The map data has a 4-byte header, then two bytes per cell. i2 picks the byte within the
     * cell, and the absolute value is returned.
     */
    private byte cellAt(int i, int i2) {
        return (byte) Math.abs(this.mapData[i * 2 + i2 + 4]);
    }

    /**
     * Reads sequentially from mapData and advances dataOffset.
     */
    private byte nextByte() {
        byte b1 = this.mapData[this.dataOffset];
        this.dataOffset++;
        return b1;
    }
}
