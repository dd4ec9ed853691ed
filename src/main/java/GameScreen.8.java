import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public Random randomSource;
    String pendingText = new String();
    boolean running = true;
    //输入框
    TextField inputField;
    Command backCommand = new Command("\u8fd4\u56de", 2, 0);
    Command okCommand = new Command("\u786e\u5b9a", 4, 0);
    static final String[] labelsJ;
    static final String[] categoryNames;
    static final String[] attributeNames;
    static final String[] mainMenuItems;
    static final String[] equipItems;
    static final String[] armorNames;
    static final String[] helpItems2;
    static final String[] questNames;
    static final String[] magicMenuLabel;
    static final String[] buyCancelOptions;
    static final int[] frameOrder;
    static final int[] damageTable;
    static final int[] intArr3;
    static final int[] costTable;
    static final int[] barHeights;
    static byte gameState;
    byte savedState;
    public static boolean flagZ;
    public static boolean fireHeld;
    public static int frameCount;
    static ResourceArchive oePak;
    static ResourceArchive imageLoader;
    Image background;
    Image frameBgImage;
    static Image mapBuffer;
    static Image iconImage;
    public static byte[] saveData;
    byte[] mapData;
    Image[] tileImages;
    static Unit player;
    static Vector sprites;
    static Vector effects;
    byte collisionLayers = 2;
    int cameraX;
    int cameraY;
    String currentMapName;
    String[] sceneNames;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int blockedSteps;
    int cursorY;
    boolean blocked;
    boolean alertFlag;
    int fadeSpeed;
    int lastCellIndex;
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
    String[] armNames;
    boolean charDialogOpen;
    public static boolean dialogPending;
    boolean firstRun = true;
    String promptText = " ";
    int lastX;
    int lastY;
    int lastSkill = -1;
    static byte[] bagItemIds;
    GridMenu mainMenu;
    GridMenu loadMenu;
    GridMenu activeMenu;
    GridMenu shopMenu2;
    GridMenu dialogMenu;
    int messageIcon;
    static String[] hintLabels;
    String currentHint;
    public static int gameMode;
    public int gold;
    public int experience;
    MusicPlayer soundPlayer;
    int layoutMode;
    int lineIndex2;
    Image introImage;
    String extraText;
    String[] extraLabels;
    Image[] bigNumberImages;
    boolean fadingOut;
    int difficultyMultiplier = 1;
    public final void drawWithCamera(Graphics g, Image layer, Image tile, int posX, int posY, int transform, int tileIndex, boolean useCamera) {if (useCamera) {blendSprite(g, layer, posX, posY, -1 * (GameMidlet.canvas.cameraX + Math.abs((GameMidlet.canvas.cameraX / GameMidlet.canvas.tileWidth) * GameMidlet.canvas.tileWidth)), -1 * (GameMidlet.canvas.cameraY + Math.abs((GameMidlet.canvas.cameraY / GameMidlet.canvas.tileHeight) * GameMidlet.canvas.tileHeight)), transform, tileIndex, false);}}

    /**
     * Returns 0 when the alpha byte is below 5, which is fully transparent black rather than the
     * source colour. Otherwise each channel gets a mode-specific boost clamped to 255 and is then
     * blended back toward the source by alpha/255. For example, mode 0 with g=200 and alpha 255
     * gives g2=300, clamped to 255, and the output green is 255. An unknown mode leaves r2, g2 and
     * b2 at 0, so a high alpha darkens toward black.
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
        // Alpha 255 yields the boosted channel and alpha 5 yields almost the source. The result is
        // always opaque because 0xff000000 is ORed in.
        return 0xff000000 | (((r2 * alphaInt) + (r * (255 - alphaInt))) / 255 << 16) | (((g2 * alphaInt) + (g * (255 - alphaInt))) / 255 << 8) | (((b2 * alphaInt) + (b * (255 - alphaInt))) / 255);
    }

    private void drawHud(Graphics g) {g.drawImage(background, 0, 0, 20);
        g.setColor(255, 0, 0);
        // The bar width is 32 times the ratio. A maxHp, defense or speedScale of 0 would throw on
        // division.
        g.fillRect(35, 5, 32 * player.hp / player.maxHp, 3);
        g.setColor(0, 0, 255);
        g.fillRect(39, 14, 32 * player.power / player.defense, 3);
        g.setColor(0, 255, 0);
        g.fillRect(37, 23, 32 * player.level / (computeMaxExp() + player.level), 3);
        g.setColor(0, 0, 0);
        g.fillRect(25, 190, 50, 10);
        g.setColor(255, 255, 0);
        g.fillRect(25, 192, 48, 6);
        g.setColor(255, 0, 0);
        g.fillRect(25, 192, player.radius * 48 / player.speedScale, 6);
        if (!fadingOut && player.radius < player.speedScale) {g.drawImage(bigNumberImages[0], 2, 170, 0);} else if (fadingOut || player.radius == player.speedScale) {g.drawImage(bigNumberImages[1], 2, 170, 0);}
        // While fadingOut is set, radius falls by 5 per frame down to 0. At 0 it stops and the
        // difficulty multiplier is reset.
        if (fadingOut) {if (player.radius > 0) {player.radius -= 5;} else {player.radius = 0;
            fadingOut = false;
            difficultyMultiplier = 1;}}}

    private void handleMove(int directionCode) {player.setStance(directionCode);
        int currentCell = cellAt(player.posX + player.hitOffsetX + (player.hitWidth / 2), player.posY + player.hitOffsetY + (player.hitHeight / 2));
        int entry;
        // A scene script runs only when the player enters a new tile-indexed cell, so standing
        // still does not retrigger it. It also runs only while in mode 5, and mode 3 then blocks
        // further triggers.
        if ((entry = findTileIndex(currentCell)) != -1) {if (lastCellIndex != currentCell) {if (gameMode == 5) {loadScript(oePak, ("/" + sceneNames[entry]));
            gameMode = 3;}}}
        lastCellIndex = currentCell;
        // In state 11, fast steps of 6 use up agility. Once agility falls to luck/5 or below, the
        // step drops to 4.
        if (gameState == 11) {if (player.agility > 0 && player.moveStep == 6) {player.agility--;}
            if (player.agility > player.luck / 5) {player.moveStep = 6;} else {player.moveStep = 4;}}
        if (directionCode <= 4) {player.speedLevel = directionCode;
            if (canPlaceAt(player)) {changeScene(directionCode);
                return;}} else {player.speedLevel = directionCode;
            // For diagonal codes above 4, each component stance in motionBuf is tried in turn, so
            // a blocked axis still lets the other one slide. The diagonal direction is restored
            // afterwards.
            int count = player.motionBuf.length;
            for (int i = 0; i < count; i++) {player.setStance(player.motionBuf[i]);
                if (canPlaceAt(player)) {changeScene(player.motionBuf[i]);}}
            player.setDirection(player.speedLevel);}}

    private boolean canPlaceAt(Unit entity) {cursorY = -1;
        blocked = false;
        alertFlag = false;
        int width = 0;
        int posXTmp = entity.posX + entity.hitOffsetX;
        int posYTmp = entity.posY + entity.hitOffsetY;
        int posXNext = entity.posX;
        int posYNext = entity.posY;
        int step = entity.moveStep;
        // For a speedLevel above 4, only vertical steps are halved, while horizontal cases 2 and 4
        // still use the full moveStep. moveCamera halves speed in the same way, which keeps the
        // camera and the unit in step.
        if (entity.speedLevel > 4) {step = entity.moveStep / 2;}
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
        // Leaving the map bounds fails before any tile test is made. For a unit whose spawnY is 0,
        // blockedSteps is also reset to -1.
        if ((posXNext < 0) || (posYNext < 0) || ((posXNext + entity.width) >= (this.mapCols * this.tileWidth)) || ((posYNext + entity.height) >= (this.mapRows * this.tileHeight))) {if (entity.spawnY == 0) {blockedSteps = -1;}
            return false;}
        // Nine probes cover the four edge midpoints, the four corners and the centre of the hit
        // box. cursorY keeps the cell of the first probe that is not walkable, so callers can read
        // which cell blocked the move.
        if (!isWalkable((cursorY = cellAt(posXTmp + (entity.hitWidth / 2), posYTmp)))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp + (entity.hitWidth / 2), posYTmp + entity.hitHeight)))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp, posYTmp + (entity.hitHeight / 2))))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp + entity.hitWidth, posYTmp + (entity.hitHeight / 2))))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp, posYTmp)))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp + entity.hitWidth, posYTmp)))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp + entity.hitWidth, posYTmp + entity.hitHeight)))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp, posYTmp + entity.hitHeight)))) {blocked = true;
            return false;}
        if (!isWalkable((cursorY = cellAt(posXTmp + (entity.hitWidth / 2), posYTmp + (entity.hitHeight / 2))))) {blocked = true;
            return false;}
        width = 1;
        // Units are only tested against each other when they are less than two tiles apart on both
        // axes, and units with the same spawnY are skipped. That means a unit never collides with
        // itself.
        try {int size = sprites.size();
            for (int iii = 0; iii < size; iii++) {Unit entity2 = (Unit) sprites.elementAt(iii);
                int left = Math.abs(entity2.posX - entity.posX) / this.tileWidth;
                int right = Math.abs(entity2.posY - entity.posY) / this.tileHeight;
                if (entity2.spawnY != entity.spawnY) {if (left < 2 && right < 2) {if (entity2.isHit(posXTmp, posYTmp) || entity2.isHit(posXTmp + entity.hitWidth, posYTmp) || entity2.isHit(posXTmp, posYTmp + entity.hitHeight) || entity2.isHit(posXTmp + entity.hitWidth, posYTmp + entity.hitHeight) || entity2.isHit(posXTmp + (entity.hitWidth / 2), posYTmp + (entity.hitHeight / 2))) {width = 0;}
                    // Bumping into sprite 0 can start that unit's script, but only in walk mode 5
                    // and only for a mirrored, living mover that is not variant 1. Any collision
                    // returns false.
                    if (width == 0) {if (entity.variant != 1) {if (iii == 0) {if (entity.mirrored && entity.hp > 0) {if (gameMode == 5) {alertFlag = true;
                        blockedSteps = entity.spawnY;
                        if (player.hp > 0) {loadScript(oePak, entity.bodyPath);}gameMode = 3;}}}}
                        if (entity.variant == 1) {blockedSteps = ((Unit) sprites.elementAt(iii)).spawnY;
                            Unit g1;
                            if ((g1 = findSpriteById(blockedSteps)) != null) {if (gameMode == 5 && g1.mirrored) {g1.setStance(player.direction);
                                if (player.hp > 0) { loadScript(oePak, g1.bodyPath);}gameMode = 3;
                                return false;}}}
                        return false;}}}}
            // Any exception in the sprite scan, such as a tileWidth of 0 or a bad element, lets
            // the move through.
            return true;} catch (Exception e) {return true;}}

    private void refreshMenus() {String str = labelsJ[0];
        if (saveData[0] == 0) {str = labelsJ[1];}
        dialogMenu.labels[0] = (new StringBuffer().append(armorNames[0]).append(str).toString());}

    private static void applyItem(Unit entity, int param) {int direction = 0;
        // There is a 1-in-param chance of choosing a random direction from 1 to 4. nextInt() %
        // param can be negative, but only a result of 0 triggers the change, and a param of 0
        // throws.
        if ((GameCanvas.random.nextInt() % param) == 0) {if ((direction = Math.abs(GameCanvas.random.nextInt() % 4) + 1) == 1) {entity.setDirection(1);} else if (direction == 2) {entity.setDirection(2);} else if (direction == 3) {entity.setDirection(3);} else if (direction == 4) {entity.setDirection(4);}}}

    private final static void animateSprite(Unit sprite)  { if (sprite.active && sprite.enabled) {switch (sprite.direction) {case 1:sprite.posY += sprite.moveStep;break; case 2:sprite.posX -= sprite.moveStep;break;case 3:sprite.posY -= sprite.moveStep;break;case 4:sprite.posX += sprite.moveStep;break;}if (++sprite.frameIndex >= sprite.framesPerDir) {sprite.frameIndex = 0;}}
}

    /**
     * Each cell uses two bytes starting at offset 4 of mapData. A first byte of 0, or any negative
     * byte in the collisionLayers bytes, blocks the cell. An index out of range is caught and
     * treated as blocked, so cells off the map never pass.
     */
    private boolean isWalkable(int cell) {try {if (mapData[cell * 2 + 4] == 0) {return false;}
        for (int i = 0; i < this.collisionLayers; i++) {if (mapData[cell * 2 + 4 + i] < 0) {return false;}}} catch (Exception e) { return false;}return true;}

    /**
     * Integer division maps a pixel position to a row-major cell index. For example, with 16x16
     * tiles and 20 columns, the point (40,35) gives 2*20+2=42. Negative coordinates truncate
     * toward zero and do not floor.
     */
    private int cellAt(int x, int y) {return ((y / this.tileHeight) * this.mapCols) + (x / this.tileWidth);}

    /**
     * This is an axis-aligned overlap test against the screen rectangle at |camera|. Camera values
     * are zero or negative, so abs gives the world offset.
     */
    public final boolean isVisible(Unit g) {int baseX = Math.abs(cameraX);
        int baseY = Math.abs(cameraY);
        if ((g.posX + g.width) > baseX && (g.posY + g.height) > baseY && g.posX < baseX + GameCanvas.screenWidth && g.posY < baseY + GameCanvas.screenHeight) {return true;}
        return false;}

    /**
     * velY and velX are read here as the player's screen position, and centerY is derived from the
     * width. The camera is allowed to scroll only once the player has reached or passed the screen
     * centre in the direction of travel.
     */
    private static final boolean isDirectionOpen(int param) {int centerY = (player.velY + player.width / 2);
        int centerX = (player.velX + player.height / 2);
        int screenCenterX = (GameCanvas.screenWidth / 2);
        int screenCenterY = (GameCanvas.screenHeight / 2);
        if (param == 2) {if (centerY < screenCenterX) {return false;}return true;}
        if (param == 4) {if (centerY > screenCenterX) {return false;}return true;}
        if (param == 3) {if (centerX < screenCenterY) {return false;}return true;}
        if (param == 1) {if (centerX > screenCenterY) {return false;}return true;}
        return true;}

    /**
     * This returns null when no sprite has that spawnY, because elementAt(-1) throws.
     */
    private Unit findSpriteById(int param) {try {return (Unit) sprites.elementAt(findSpriteIndex(param));} catch (Exception e) {return null;}}

    private static int findSpriteIndex(int targetSpawnY) {int size = sprites.size();
        for (int i = 0; i < size; i++) {Unit spriteEntity = (Unit) sprites.elementAt(i);
            if (spriteEntity.spawnY == targetSpawnY) {return i;}}
        return -1;
    }

    /**
     * Camera coordinates run from 0 down to screen size minus map size, and each constant
     * expression here works out to 0. The return value is true when the camera moved, so
     * changeScene then steps the player without moving it on screen.
     */
    private boolean moveCamera(int direction, int speed) {int actualSpeed = speed;
        if (player.speedLevel > 4) {actualSpeed = speed / 2;}
        switch (direction) {case 1:if (this.cameraY < ((0) - (((0) - 0) / 2))) {this.cameraY += actualSpeed;return true;}return false;
            case 3:if (this.cameraY > (GameCanvas.screenHeight - (this.mapRows * this.tileHeight))) {this.cameraY -= actualSpeed;return true;}return false;
            case 2:if (this.cameraX > (GameCanvas.screenWidth - (this.mapCols * this.tileWidth))) {this.cameraX -= speed;return true;}return false;
            case 4:if (this.cameraX < ((0) - (((0) - 0) / 2))) {this.cameraX += speed;return true;}return false;
            default:return true;}}

    /**
     * When the camera cannot scroll, the player moves on screen inside the screen rectangle.
     */
    private void changeScene(int direction) {if (isDirectionOpen(direction)) {if (moveCamera(direction, player.moveStep)) {player.step(direction);return;} else {player.move(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);return;}}player.move(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);}

    private void fillArea(int width, int height) {int savedStep = 0;
        int targetX = width * this.tileWidth;
        int targetY = height * this.tileHeight;
        gameMode = 4;
        cameraX = cameraY = 0;
        player.reset();
        player.speedLevel = 1;
        savedStep = player.moveStep;
        player.moveStep = this.tileWidth;
        // The world is scrolled tile by tile to reach (width, height) in tiles. Mode 4 is set for
        // the duration, and the player's moveStep is restored afterwards.
        for (int x = 0; x < targetX; x += player.moveStep) {changeScene(2);}
        player.moveStep = this.tileHeight;
        for (int y = 0; y < targetY; y += player.moveStep) {changeScene(3);}
        player.moveStep = savedStep;
        gameMode = 3;
    }

    private void showIntroPanel(int param, int param2, String param3, String param4) {layoutMode = param;
        if (param2 == 0) {introImage = imageLoader.loadImage("/t0.png");}
        if (param2 == 1) {introImage = oePak.loadImage("/t1.png");}
        if (param2 == 2) {introImage = oePak.loadImage("/t2.png");}
        if (param2 == 3) {introImage = oePak.loadImage("/t3.png");}
        if (param2 == 4) {introImage = oePak.loadImage("/t4.png");}
        if (param2 == 5) {introImage = null;}
        lineIndex2 = 0;
        extraText = param3;
        extraLabels = wrapText(param4, 110);
        gameMode = 4;
        gameState = 55;}

    /**
     * Wrapped text is shown at most 4 rows high, centred vertically. The previous gameState is
     * saved so the message can return to it.
     */
    private void showMessage(String text, int param2, boolean flagZButton) {this.messageIcon = param2;
        hintLabels = wrapText(text, GameCanvas.screenWidth - 20 - 20);
        int width = hintLabels.length;
        if (width >= 5) {width = 4;}
        activeMenu = new GridMenu(null, hintLabels, 8, (GameCanvas.screenHeight - hintLabels.length * 17) / 2, width, 1, GameCanvas.screenWidth - 20 - 6, true, false);
        activeMenu.keysEnabled = false;
        activeMenu.clipping = flagZButton;
        activeMenu.setVisible(true);
        activeMenu.centerVertically();
        savedState = gameState;
        gameState = 14;
        gameMode = 4;}

    /**
     * Map and image references are dropped before System.gc() so the memory can actually be
     * reclaimed.
     */
    private void closeMenus() {if (saveData[0] == 1) {soundPlayer.stop();}
        effects.removeAllElements();
        currentLevel = " ";
        tileImages = null;
        sceneNames = null;
        clearCache();
        mapData = null;
        loadMenu = null;
        iconImage = null;
        mapBuffer = null;
        background = null;
        System.gc();
        gold = 0;
        experience = 0;
        refreshBag();
    }

    /**
     * Up to maxLines-1 spawn requests are recorded. The loop retries random cells until a free,
     * walkable, empty two-tile-tall column with no sprite is found, so a map without such a column
     * loops forever. mapRows must be above 3.
     */
    private void spawnRandomSprites(int param, int param2) {if (inputCursor + 1 < maxLines) {lineWidths[inputCursor] = param;
        lineHeights[inputCursor] = param2;
        inputCursor++;}
        int x = 0;
        int y = 0;
        boolean canPlace = false;
        for (int i = 0; i < param2; i++) {while (!canPlace) {x = Math.abs(GameCanvas.random.nextInt() % mapCols);
            y = Math.abs(GameCanvas.random.nextInt() % (mapRows - 3)) + 1;
            if (tileAt(x, y, 0) == emptyTile) {if (tileAt(x, y + 1, 0) == emptyTile) {if (isWalkable((y * mapCols) + x) && isWalkable(((y + 1) * mapCols) + x)) {if (!canSwap(x, y)) {canPlace = true;}}}}}
            spawnSprite(param, Math.abs(GameCanvas.random.nextInt() % 4) + 1, x, y);
            canPlace = false;}}

    private boolean canSwap(int targetX, int targetY) {Unit g = null;
        int size = sprites.size();
        for (int i = 0; i < size ; i++) {g = (Unit) sprites.elementAt(i);
            if (g.posX / this.tileWidth == targetX && g.posY / this.tileHeight == targetY) {return true;}
            if (g.posX / this.tileWidth == targetX && g.posY / this.tileHeight == targetY + 1) {return true;}}
        return false;}

    /**
     * chapterNo doubles as a unique spawn id. Sprites marked ready get 2%, 5% or 10% more hp and
     * base size when dropId is 1-3, 4-5 or more turns past levelStartTurn.
     */
    private Unit spawnSprite(int unitId, int direction, int posX, int posY) {int turnDiff;
        this.chapterNo++;
        gameMode = 4;
        Unit sprite = new Unit(unitId, this.chapterNo);
        turnDiff = player.dropId - this.levelStartTurn;
        int scale;
        if (sprite.ready && turnDiff > 0) {if (turnDiff <= 3) {scale = 102;
            sprite.hp = sprite.hp * scale / 100;
            sprite.baseWidth = sprite.baseWidth * scale / 100;
            sprite.baseHeight = sprite.baseHeight * scale / 100;} else if (turnDiff <= 5) {scale = 105;
            sprite.hp = sprite.hp * scale / 100;
            sprite.baseWidth = sprite.baseWidth * scale / 100;
            sprite.baseHeight = sprite.baseHeight * scale / 100;} else {scale = 110;
            sprite.hp = sprite.hp * scale / 100;
            sprite.baseWidth = sprite.baseWidth * scale / 100;
            sprite.baseHeight = sprite.baseHeight * scale / 100;}
            sprite.ready = false;}
        sprite.setDirection(direction);
        sprite.posX = posX * this.tileWidth;
        sprite.posY = posY * this.tileHeight;
        // A new unit that overlaps the saved player spot is nudged down, up, right and then left
        // by one tile. Nothing is retried after the last attempt fails.
        if (sprite.hp != 30000 || sprite.baseWidth != 0) {if (sprite.variant != 1) {int checkX = eventFlag + player.hitOffsetX;
            int checkY = savedMaxB + player.hitOffsetY;
            if (sprite.isHit(checkX, checkY) || sprite.isHit(checkX, checkY + player.hitHeight) || sprite.isHit(checkX + player.hitWidth, checkY + player.hitHeight) || sprite.isHit(checkX + player.hitWidth, checkY)) {sprite.posY += this.tileHeight;
                if (!canPlaceAt(sprite)) {sprite.posY -= this.tileHeight * 2;}
                if (!canPlaceAt(sprite)) {sprite.posX += this.tileWidth;
                    sprite.posY = player.posY;}
                if (!canPlaceAt(sprite)) {sprite.posX -= this.tileWidth * 2;
                    // A unit whose hp is 30000 and baseWidth is 0 is instead placed beside
                    // whichever sprite last blocked it, or beside its own spot.
                    sprite.posY = player.posY;}}}} else {if (!canPlaceAt(sprite)) {Unit g2;
            if ((g2 = findSpriteById(blockedSteps)) != null) {sprite.posY = g2.posY + sprite.hitHeight;
                if (!canPlaceAt(sprite)) {sprite.posY = g2.posY - sprite.hitHeight;}
                if (!canPlaceAt(sprite)) {sprite.posX = g2.posX + sprite.hitWidth;
                    sprite.posY = g2.posY;}
                if (!canPlaceAt(sprite)) {sprite.posX = g2.posX - sprite.hitWidth;
                    sprite.posY = g2.posY;}} else {int iii = sprite.posX;
                int jjj = sprite.posY;
                sprite.posY = jjj + sprite.hitHeight;
                if (!canPlaceAt(sprite)) {sprite.posY = jjj - sprite.hitHeight;}
                if (!canPlaceAt(sprite)) {sprite.posX = iii + sprite.hitWidth;
                    sprite.posY = jjj;}
                if (!canPlaceAt(sprite)) {sprite.posX = iii - sprite.hitWidth;
                    sprite.posY = jjj;}}}}
        sprites.addElement(sprite);
        gameMode = 3;
        return sprite;
    }

    private void removeSpriteById(int targetSpawnY) {blockedSteps = -1;
        // An unknown spawnY makes removeElementAt(-1) throw.
        sprites.removeElementAt(findSpriteIndex(targetSpawnY));}

    private void initGame() {mainMenu = new GridMenu(null, null, 1, 1, 1, 1, 0, true, true);
        mainMenu.selected = 1;
        charDialogOpen = true;
        openMenu(mainMenu, 0, 1);
        shopMenu2 = createBackButton(1);
        firstRun = false;}

    private int addItemToInventory(byte itemId, boolean notify) { int slotIndex = -1;
        // The first slot holding -1 is free. The return value is -1 when the bag is full.
        for (int i = 0; i < bagItemIds.length; i++) {if (bagItemIds[i] == -1) {slotIndex = i;break;}}
        if (slotIndex >= 0) {bagItemIds[slotIndex] = itemId;
            if (notify) {showMessage(new StringBuffer().append("\u5f97\u5230:").append(armNames[itemId]).toString(), 1000, false);}} else {showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);}
        return slotIndex;}

    private void showDialog(String text) {this.currentHint = text;
        fadeSpeed = 0;
        gameState = 13;
        flagZ = true;
        dialogPending = true;
    }
	private void resumeGame() {
        // canSave marks a saved position. It is restored once and then cleared.
        if (canSave) {
            canSave = false;
            cameraX = savedCameraX;
            cameraY = eventIndex;
            player.posX = eventFlag;
            player.posY = savedMaxB;
            player.velY = savedMaxC;
            player.velX = savedMaxD;
            player.direction = savedDirection;
        }
        if (lastSkill == 0) {
            if (currentMapName.compareTo(promptText) == 0) {
                restartScene();
            }
        }
        // A lastSkill of 1 becomes 2 here, so the following check spawns immediately in the same
        // call.
        if (lastSkill == 1) lastSkill = 2;
        if (lastSkill == 2) {
            if (currentMapName.compareTo("/1.s") == 0) {
                Unit sprite = spawnSprite(4, 1, player.posX / tileWidth - 1, player.posY / tileHeight);
                sprite.active = false;
            }
        }
        if (lastSkill == 3) {
            fillArea(lastX, lastY);
            lastSkill = -1;
            lastX = -1;
            lastY = -1;
        }
        // Negative hp is clamped so the HUD bar never draws with a negative width.
        if (player.hp < 0) {
            player.hp = 0;
            player.radius = 0;
        }
        gameState = 0xb;
        flagZ = false;
        frameBgImage = null;
        System.gc();
        if (saveData[0] == 1) {
            soundPlayer.play(1);
        }
    }

}
