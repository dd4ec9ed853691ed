import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public Random random2;
    String un = new String();
    boolean running = true;
    Command okCommand = new Command("\u786e\u5b9a", 4, 0);
    static final int[] barHeights;
    static final int[] barWidths;
    static final byte[] dataI;
    static byte gameState;
    static ResourceArchive oePak;
    static ResourceArchive imageLoader;
    Image boardImage;
    Image frameImage;
    Image cursorImage;
    Image panelImage;
    Image frameImage2;
    Image numberImage;
    Image coinImage;
    Image adImage;
    Image frameBgImage;
    static int[][] alphaBuffers;
    static int[][] pixelBuffers;
    static int[] slotCounts;
    static int[] slotLimits;
    int menuCursor;
    int cursorRow;
    int blinkFrame;
    static Unit player;
    static Vector sprites;
    static Vector effects;
    int cameraX;
    int cameraY;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int messageTimer;
    int emptyTile;
    String[] messages;
    boolean firstRun = true;
    boolean exitRequested = false;
    String emptyText = "";
    static byte[] itemLevels;
    GridMenu mainMenu;
    GridMenu charMenu;
    GridMenu charSubMenu;
    GridMenu loadMenu;
    GridMenu activeMenu;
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
    String currentHint;
    private static int lineIndex;
    public int labelLine;
    int countdown;
    long lastSaveTime;
    long nowTime;
    int frameCount2;
    boolean isPaused = false;
    String lastInput = "";
    Image[] cursorFrames;
    GridMenu confirmMenu;
    GridMenu confirmMenu2;
    int layoutMode;
    int lineIndex2;
    Image introImage;
    String extraText;
    String[] extraLabels;
    int pageSize;
    int idleFrames;
    int cameraX2;
    int cameraY2;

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
                // Drawing the map needs nonzero tile dimensions. The check against state 13 can
                // never fail here, because 13 is handled by its own case.
                if (tileWidth != 0 && tileHeight != 0 && gameState != 13) {
                    updateCamera();
                    drawScrolled(graphics);
                    int numberOfEffects = effects.size();
                    // Overlays are drawn beneath the sprites and only in full-screen mode. Normal
                    // effect rendering comes after the sprites, so those effects appear on top.
                    if (fullScreen) {
                        for (int effectIndex = 0; effectIndex < numberOfEffects; effectIndex++) {
                            Effect tempEffect;
                            if (!(tempEffect = (Effect) effects.elementAt(effectIndex)).finished) {
                                tempEffect.renderOverlay(graphics, cameraX, cameraY);
                            }
                        }
                    }
                    // Sprites are drawn sorted by their bottom edge (posY + height)
                    int numberOfSprites = sprites.size();
                    // Selection sort on the bottom edge, kept in two parallel arrays: spritesTemp
                    // holds the sort keys and spritesMinIndex holds the original Vector positions.
                    // Sprites higher on screen are drawn first, so sprites lower down overlap
                    // them.
                    int[] spritesTemp = new int[numberOfSprites];
                    int[] spritesMinIndex = new int[numberOfSprites];
                    boolean firstPass = true;
                    // Element 0 is read with no size check, so the sprites Vector must not be
                    // empty whenever a map is shown.
                    Unit unitTemp = (Unit) sprites.elementAt(0);
                    spritesTemp[0] = unitTemp.posY + unitTemp.height;
                    spritesMinIndex[0] = 0;
                    for (int spriteIndex = 0; spriteIndex < numberOfSprites; spriteIndex++) {
                        if (spriteIndex < numberOfSprites - 1) {
                            int minValue = spritesTemp[spriteIndex];
                            int minIndex = spritesMinIndex[spriteIndex];
                            int minPos = spriteIndex;
                            for (int next = spriteIndex + 1; next < numberOfSprites; next++) {
                                // Keys for positions 1 and up are filled lazily during the first
                                // outer pass. The swaps that follow depend on every key being set
                                // before the first pass ends.
                                if (firstPass) {
                                    Unit unit = (Unit) sprites.elementAt(next);
                                    spritesTemp[next] = unit.posY + unit.height;
                                    spritesMinIndex[next] = next;
                                }
                                if (spritesTemp[next] < minValue) {
                                    minValue = spritesTemp[next];
                                    minIndex = spritesMinIndex[next];
                                    minPos = next;
                                }
                            }
                            firstPass = false;
                            // Swaps the smallest remaining key into the current slot. The key and
                            // the Vector index move together, so each draw still targets the right
                            // unit.
                            spritesTemp[minPos] = spritesTemp[spriteIndex];
                            spritesTemp[spriteIndex] = minValue;
                            spritesMinIndex[minPos] = spritesMinIndex[spriteIndex];
                            spritesMinIndex[spriteIndex] = minIndex;
                        }
                        Unit unit;
                        // Disabled units, or units that canUse rejects, keep their sorted slot but
                        // are not drawn.
                        if ((unit = (Unit) sprites.elementAt(spritesMinIndex[spriteIndex])).enabled && canUse(unit)) {
                            unit.draw(graphics, cameraX, cameraY);
                            if (unit.hasMessage()) {
                                unit.drawMessage(graphics);
                            }
                        }
                    }
                    for (int effectIndex = 0; effectIndex < numberOfEffects; effectIndex++) {
                        Effect tempEffect;
                        if (!(tempEffect = (Effect) effects.elementAt(effectIndex)).finished) {
                            tempEffect.render(graphics, cameraX, cameraY);
                        }
                    }
                }
                // Timed mode: counts down from 180 and spawns enemies while time remains
                if (isPaused) {
                    // frameCount2 is used only as a one-shot latch: the first paint in timed mode
                    // sets the timer to 180 and records the start time.
                    if (frameCount2 == 0) {
                        countdown = 180;
                        lastSaveTime = System.currentTimeMillis();
                        frameCount2++;
                    }
                    // After the time-up text has been shown for more than 20 frames, timed mode
                    // ends and the go1 script is loaded.
                    if (idleFrames > 20) {
                        isPaused = false;
                        loadScript(oePak, "/go1.s");
                        idleFrames = 0;
                    }
                    if (countdown == 0) {
                        idleFrames++;
                        graphics.drawString("\u65f6\u95f4\u5230\uff0c\u6e38\u620f\u7ed3\u675f", 50, 80, 0);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("\u65f6\u95f4:", 5, 190, 0);
                    if (countdown > 0) {
                        nowTime = System.currentTimeMillis();
                        // The countdown is driven by paint calls. It drops by at most one per
                        // frame and only after more than 1000 ms, so a slow frame rate stretches
                        // the timer and does not skip seconds.
                        if (nowTime - lastSaveTime > 1000L) {
                            lastSaveTime = nowTime;
                            countdown--;
                        }
                    }
                    drawDigits(graphics, numberImage, "" + countdown, 30, 190, 6, 2);
                    // While time remains, a sprite is spawned every frame until there are five
                    // sprites. Its coordinates fall between 2 and 11, because abs of nextInt mod
                    // 10 gives 0 to 9, plus 2.
                    if (countdown > 0 && sprites.size() < 5) {
                        spawnSprite(24, 2, Math.abs(random2.nextInt() % 10) + 2, Math.abs(random2.nextInt() % 10) + 2);
                    }
                }
                if (mainMenu != null && firstRun) {
                    mainMenu.drawMenu(graphics);
                }
                if (loadMenu != null) {
                    loadMenu.drawMenu(graphics);
                }
                if (chapterMenu != null) {
                    chapterMenu.drawMenu(graphics);
                }
                if (dialogMenu != null) {
                    dialogMenu.drawMenu(graphics);
                }
                if (confirmMenu != null) {
                    confirmMenu.drawMenu(graphics);
                }
                if (confirmMenu2 != null) {
                    confirmMenu2.drawMenu(graphics);
                }
                drawOutlinedText(graphics, currentHint, 100, 2, 0, 0xff0000);
                drawHud(graphics);
                // Below 20 frames, the message for the player's current spell type is drawn with a
                // one-pixel black outline in four directions, then in white. messages must have an
                // entry for every spellType value.
                if (messageTimer < 20) {
                    graphics.setColor(0);
                    graphics.drawString(messages[player.spellType], (screenWidth - defaultFont.stringWidth(messages[player.spellType])) / 2 + 1, (screenHeight - 24) - 18, 20);
                    graphics.drawString(messages[player.spellType], (screenWidth - defaultFont.stringWidth(messages[player.spellType])) / 2 - 1, (screenHeight - 24) - 18, 20);
                    graphics.drawString(messages[player.spellType], (screenWidth - defaultFont.stringWidth(messages[player.spellType])) / 2, (screenHeight - 24) - 18 + 1, 20);
                    graphics.drawString(messages[player.spellType], (screenWidth - defaultFont.stringWidth(messages[player.spellType])) / 2, (screenHeight - 24) - 18 - 1, 20);
                    graphics.setColor(0xffffff);
                    graphics.drawString(messages[player.spellType], (screenWidth - defaultFont.stringWidth(messages[player.spellType])) / 2, (screenHeight - 24) - 18, 20);
                    emptyText = "";
                    // Showing the spell message clears running, so the later branch for frames 20
                    // to 39 only runs if something sets running again.
                    running = false;
                } else if (running && messageTimer >= 20 && messageTimer < 40) {
                    drawOutlinedText(graphics, emptyText, (screenWidth - defaultFont.stringWidth(emptyText)) - 10, (screenHeight - 24) - 24, 0, 0xffffff);
                } else {
                    running = false;
                    emptyText = "";
                }
                if (gameState == 55) {
                    drawPanel(graphics, 2, (screenHeight - 40) - 20, 172, 55, true);
                    int i1 = 0;
                    int j1 = 0;
                    if (layoutMode == 0) {
                        drawOutlinedText(graphics, extraText, 53, 158, 0xffffff, 0);
                        // The portrait is pinned so that its bottom edge sits at y 204. Layout 0
                        // puts it at the left and the text at x 53; the other layout right-aligns
                        // it to x 174 and starts the text at x 12.
                        int top = 204 - introImage.getHeight();
                        graphics.drawImage(introImage, 2, top, 0);
                        int shown = 0;
                        // Shows at most pageSize lines starting at lineIndex2, 14 pixels apart. A
                        // pageSize of 0 still shows one line, because the break test runs after
                        // the first line is drawn.
                        for (int k = lineIndex2; k < extraLabels.length; k++) {
                            drawOutlinedText(graphics, extraLabels[k], 53, 174 + 14 * (k - lineIndex2), 0, 0xffffff);
                            shown++;
                            if (shown >= pageSize) {
                                break;
                            }
                        }
                    } else {
                        drawOutlinedText(graphics, extraText, 12, 158, 0xffffff, 0);
                        if (introImage != null) {
                            i1 = 174 - introImage.getWidth();
                        }
                        if (introImage != null) {
                            j1 = 204 - introImage.getHeight();
                        }
                        if (introImage != null) {
                            graphics.drawImage(introImage, i1, j1, 0);
                        }
                        int shown = 0;
                        for (int k = lineIndex2; k < extraLabels.length; k++) {
                            drawOutlinedText(graphics, extraLabels[k], 12, 174 + 14 * (k - lineIndex2), 0, 0xffffff);
                            shown++;
                            if (shown >= pageSize) {
                                break;
                            }
                        }
                    }
                }
                // Minimap: one pixel per matching tile, player marked in red
                if (exitRequested) {
                    // Each map cell takes 2 pixels, and cells matching emptyTile are plotted as
                    // single white dots. The player's 3x3 red mark is taken from pixel position
                    // divided by 16, which assumes 16-pixel tiles.
                    int i2 = (screenWidth / 2 - mapCols) + 45;
                    int l2 = (screenHeight / 2 - mapRows) - 60;
                    graphics.setColor(0xffffff);
                    for (int l = 0; l < mapRows; l++) {
                        for (int i = 0; i < mapCols; i++) {
                            if (tileAt(i, l, 0) == emptyTile) {
                                graphics.fillRect(i * 2 + i2, l * 2 + l2, 1, 1);
                            }
                        }
                    }
                    graphics.setColor(0xff0000);
                    graphics.fillRect((player.posX / 16) * 2 + i2, (player.posY / 16) * 2 + l2, 3, 3);
                }
                break;

            case 13: {
                if (frameBgImage == null) {
                    frameBgImage = imageLoader.loadImage("/du.png");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                String s = "\u52a0\u8f7d\u4e2d...";
                graphics.drawString(s, (screenWidth - defaultFont.stringWidth(s)) / 2 - 10, screenHeight / 2 - 20, 20);
                if (labelLine <= 0) {
                    return;
                }
                graphics.setColor(0xff0000);
                int i;
                // The progress bar width is lineIndex scaled to 138 pixels and capped at 138. For
                // example, 3 of 12 gives 34 pixels.
                if ((i = (lineIndex * 138) / labelLine) > 138) {
                    i = 138;
                }
                // The bar image is clipped to the progress width, but only when labelLine exceeds
                // 5. With smaller totals, only the loading text is drawn.
                if (labelLine > 5) {
                    graphics.setClip(16, 114, i, 38);
                    graphics.drawImage(frameBgImage, 16, 114, 0);
                    return;
                }
                break;
            }

            case 14:
                if (activeMenu != null) {
                    activeMenu.drawMenu(graphics);
                    graphics.setColor(0xffff00);
                    graphics.drawString("" + lastInput, 50, 50, 0);
                    return;
                }
                break;

            case 17:
                drawScrolled(graphics);
                if (mainMenu != null) {
                    mainMenu.drawMenu(graphics);
                }
                // blinkFrame cycles through 0 to 3 once per paint. It gives the indicator image
                // its bobbing offset.
                if (blinkFrame++ >= 3) {
                    blinkFrame = 0;
                }
                drawPanel(graphics, 25, 28, 128, 150, false);
                charMenu.drawMenu(graphics);
                // The sub-menu is shown only while the character menu's scrollRow is 7.
                if (charMenu.scrollRow == 7) {
                    charSubMenu.drawMenu(graphics);
                }
                if (adImage != null) {
                    graphics.drawImage(adImage, 128, 149 + blinkFrame, 20);
                }
                drawHud(graphics);
                return;

            case 24:
                // Both images are loaded again on every paint in this state.
                panelImage = imageLoader.loadImage("/mn.png");
                frameImage2 = imageLoader.loadImage("/tt.png");
                drawScrolled(graphics);
                if (mainMenu != null && firstRun) {
                    mainMenu.drawMenu(graphics);
                }
                drawPanel(graphics, 25, 28, 64, 139, false);
                drawPanel(graphics, screenWidth / 2, 28, 64, 139, false);
                drawImage2(graphics, boardImage, 32, 38);
                graphics.setColor(0xffff00);
                graphics.drawImage(frameImage2, screenWidth / 2 + 6, 130, 20);
                graphics.drawImage(panelImage, 32, 146, 20);
                graphics.drawString(String.valueOf(player.sightRange), 48, 147, 20);
                bagMenu.drawMenu(graphics);
                if (shopMenu != null) {
                    shopMenu.drawMenu(graphics);
                }
                if (shopMenu2 != null) {
                    shopMenu2.drawMenu(graphics);
                }
                if (actionMenu != null) {
                    actionMenu.drawMenu(graphics);
                }
                drawHud(graphics);
                return;

            case 28:
                drawScrolled(graphics);
                if (mainMenu != null) {
                    mainMenu.drawMenu(graphics);
                }
                drawPanel(graphics, 25, 28, 128, 138, false);
                drawImage2(graphics, frameImage, screenWidth / 2 - 39, 37);
                graphics.setColor(0xffffff);
                graphics.drawString("\u6280\u80fd\u70b9:" + player.skillPoints, 35, 135, 20);
                animSprite.drawMenu(graphics);
                // A locked-item marker is drawn for each entry whose level is zero or below.
                // barHeights and barWidths must be at least as long as itemLevels, and they supply
                // x and then y.
                for (int k = 0; k < itemLevels.length; k++) {
                    if (itemLevels[k] <= 0) {
                        drawImage2(graphics, cursorImage, barHeights[k], barWidths[k]);
                    }
                }
                if (equipMenu != null) {
                    equipMenu.drawMenu(graphics);
                }
                drawHud(graphics);
                return;

            case 38:
            case 41:
            case 48:
            case 50:
                drawHud2(graphics);
                if (optionsMenu != null) {
                    optionsMenu.drawMenu(graphics);
                }
                if (dialogMenu != null) {
                    dialogMenu.drawMenu(graphics);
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
                if (mainMenu == null && loadMenu == null) {
                    if (optionsMenu != null) {
                        drawHud2(graphics);
                        drawBottomImage(graphics);
                        return;
                    }
                    drawScrolled(graphics);
                    drawBottomImage(graphics);
                    return;
                }
                drawScrolled(graphics);
                if (mainMenu != null) {
                    mainMenu.drawMenu(graphics);
                }
                if (loadMenu != null) {
                    loadMenu.drawMenu(graphics);
                }
                drawBottomImage(graphics);
                return;

            case 52: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String[] as = wrapText("\u6e38\u620f\u6682\u505c\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
                        screenWidth);
                graphics.setFont(defaultFont);
                for (int k = 0; k < as.length; k++) {
                    drawOutlinedText(graphics, as[k], (screenWidth - defaultFont.stringWidth(as[k])) / 2, 80 + k * 15, 0xffff00, 0);
                }
                return;
            }

            case 100:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (coinImage != null) {
                    graphics.drawImage(coinImage, screenWidth / 2, screenHeight / 2, 3);
                    return;
                }
                break;

            case 101: {
                drawHud2(graphics);
                if (blinkFrame++ >= 3) {
                    blinkFrame = 0;
                }
                if (adImage != null) {
                    graphics.drawImage(adImage, screenWidth - 10, (screenHeight + blinkFrame) - 18, 20);
                }
                graphics.setFont(defaultFont);
                String s2 = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
                // The prompt shows on three of every four frames, which makes it blink. It is
                // hidden when blinkFrame has just wrapped to 0.
                if (blinkFrame >= 1) {
                    graphics.setColor(0);
                    graphics.drawString(s2, (screenWidth - defaultFont.stringWidth(s2)) / 2 - 1, 170, 20);
                    graphics.drawString(s2, (screenWidth - defaultFont.stringWidth(s2)) / 2 + 1, 170, 20);
                    graphics.drawString(s2, (screenWidth - defaultFont.stringWidth(s2)) / 2, 170 - 1, 20);
                    graphics.drawString(s2, (screenWidth - defaultFont.stringWidth(s2)) / 2, 170 + 1, 20);
                    graphics.setColor(0xffffff);
                    graphics.drawString(s2, (screenWidth - defaultFont.stringWidth(s2)) / 2, 170, 20);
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
                // This state repaints itself continuously. The info menu is drawn only when
                // cursorRow is 0 or 2.
                repaint();
                return;

            case 104:
                drawHud2(graphics);
                // Each option sets the cursor image position and draws its label with a white
                // outline in blue. menuCursor must stay between 0 and 3, since cursorFrames is
                // indexed by it.
                if (menuCursor == 0) {
                    cameraX2 = 57;
                    cameraY2 = 143;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 61, 184, 0);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 59, 184, 0);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 60, 185, 0);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 60, 183, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u5f00\u59cb\u6e38\u620f", 60, 184, 0);
                } else if (menuCursor == 1) {
                    cameraX2 = 14;
                    cameraY2 = 126;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 6, 165, 0);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 4, 165, 0);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 166, 0);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 164, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 165, 0);
                } else if (menuCursor == 2) {
                    cameraX2 = 60;
                    cameraY2 = 100;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 61, 135, 0);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 59, 135, 0);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 136, 0);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 134, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 135, 0);
                } else if (menuCursor == 3) {
                    cameraX2 = 120;
                    cameraY2 = 126;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 111, 165, 0);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 109, 165, 0);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 110, 166, 0);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 110, 164, 0);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString("\u9000\u51fa\u6e38\u620f", 110, 165, 0);
                }
                graphics.drawImage(cursorFrames[menuCursor], cameraX2, cameraY2, 0);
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
     * @param mapOffset     X offset into the bitmap
     * @param sliceX        Y offset into the bitmap
     * @param fillColor     RGB color to blend
     * @param bufferIndex   Index of the pixel and alpha buffers to use
     * @param asImage       Return a new image instead of drawing
     * @return              New image if asImage is set, else null
     */
    private Image blendSprite(Graphics g, Image bitmap, int centerX, int centerY, int mapOffset, int sliceX, int fillColor, int bufferIndex, boolean asImage) {
        // Returns null without drawing when the slot rectangle would not fit fully on screen; the
        // right and bottom bounds subtract the slot size plus one, so a slot 20 wide on a 176-wide
        // screen accepts centerX only up to 155.
        if (centerX < 0 || centerY < 0 || centerX > GameCanvas.screenWidth - slotCounts[bufferIndex] - 1 || centerY > GameCanvas.screenHeight - slotLimits[bufferIndex] - 1) {
            return null;
        }
        int[] pixelBuffer = pixelBuffers[bufferIndex];
        // The source rectangle must lie strictly inside the bitmap, with offsets above zero and
        // far edges below the width and height. Otherwise getRGB is skipped and the buffer keeps
        // whatever pixels the slot held from its previous use.
        if (centerX + mapOffset > 0 && centerY + sliceX > 0 && centerX + mapOffset + slotCounts[bufferIndex] < bitmap.getWidth() && centerY + sliceX + slotLimits[bufferIndex] < bitmap.getHeight()) {
            bitmap.getRGB(pixelBuffer, 0, slotCounts[bufferIndex], centerX + mapOffset, centerY + sliceX, slotCounts[bufferIndex], slotLimits[bufferIndex]);
        }
        int[] alphaBuffer = alphaBuffers[bufferIndex];
        // The pixel count is rounded down to a multiple of ten because the loop below handles ten
        // pixels per pass. For a 13x7 slot, 91 pixels become 90, and the last pixel is not tinted.
        int totalPixels = (slotCounts[bufferIndex] * slotLimits[bufferIndex] / 10) * 10;
        // Unrolled by ten. Every index up to pixelIndex + 9 stays below totalPixels, so neither
        // buffer is read past its rounded length.
        for (int pixelIndex = 0; pixelIndex < totalPixels; pixelIndex += 10)
        {
            // An alpha entry equal to GameCanvas.fillColor produces a fully transparent pixel, 0.
            // Any other entry tints the source pixel, with the bits from 16 upward of the alpha
            // entry passed as the blend amount.
            pixelBuffer[pixelIndex] = alphaBuffer[pixelIndex] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex], fillColor, alphaBuffer[pixelIndex] >> 16) : 0;
            pixelBuffer[pixelIndex + 1] = alphaBuffer[pixelIndex + 1] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 1], fillColor, alphaBuffer[pixelIndex + 1] >> 16) : 0;
            pixelBuffer[pixelIndex + 2] = alphaBuffer[pixelIndex + 2] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 2], fillColor, alphaBuffer[pixelIndex + 2] >> 16) : 0;
            pixelBuffer[pixelIndex + 3] = alphaBuffer[pixelIndex + 3] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 3], fillColor, alphaBuffer[pixelIndex + 3] >> 16) : 0;
            pixelBuffer[pixelIndex + 4] = alphaBuffer[pixelIndex + 4] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 4], fillColor, alphaBuffer[pixelIndex + 4] >> 16) : 0;
            pixelBuffer[pixelIndex + 5] = alphaBuffer[pixelIndex + 5] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 5], fillColor, alphaBuffer[pixelIndex + 5] >> 16) : 0;
            pixelBuffer[pixelIndex + 6] = alphaBuffer[pixelIndex + 6] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 6], fillColor, alphaBuffer[pixelIndex + 6] >> 16) : 0;
            pixelBuffer[pixelIndex + 7] = alphaBuffer[pixelIndex + 7] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 7], fillColor, alphaBuffer[pixelIndex + 7] >> 16) : 0;
            pixelBuffer[pixelIndex + 8] = alphaBuffer[pixelIndex + 8] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 8], fillColor, alphaBuffer[pixelIndex + 8] >> 16) : 0;
            pixelBuffer[pixelIndex + 9] = alphaBuffer[pixelIndex + 9] != GameCanvas.fillColor ?
                    tintColor(pixelBuffer[pixelIndex + 9], fillColor, alphaBuffer[pixelIndex + 9] >> 16) : 0;
        }
        // The new image is built from the shared slot buffer, so that buffer must not be reused
        // for this slot until the image has been created.
        if (asImage) {
            return Image.createRGBImage(pixelBuffer, slotCounts[bufferIndex], slotLimits[bufferIndex], true);
        }
        // Drawn with processAlpha set to true, so the zeroed pixels show as holes instead of
        // black.
        g.drawRGB(pixelBuffer, 0, slotCounts[bufferIndex], centerX, centerY, slotCounts[bufferIndex], slotLimits[bufferIndex], true);
        return null;
    }
}
