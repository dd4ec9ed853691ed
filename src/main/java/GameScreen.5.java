import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public Random random;
    String currentPak = new String();
    String currentScript = new String();
    boolean noSaveMap;
    boolean running = true;
    TextField nameInput;
    Command backCommand = new Command("返回", 2, 0);
    Command okCommand = new Command("确定", 4, 0);
    static final String[] menuTexts;
    static final String[] roleTexts;
    static final String[] itemTexts;
    static final String[] skillTexts;
    static final String[] mapTexts;
    static final String[] tipTexts;
    static final String[] armorNames;
    static final String[] helpItems2;
    static final String[] questNames;
    static final String[] magicMenuLabel;
    static final String[] buyCancelOptions;
    static final String[] mapNames2;
    static final String[] helpTexts;
    static final String[] stateTexts;
    static final String[] hintLabels2;
    static final int[] offsetTable;
    static final int[] sizeTable;
    static final byte[] shopItemIds;
    static final byte[] slotTypes;
    static byte[] sceneData;
    int currentMap;
    public static int[] savedStats;
    static byte gameState;
    public static boolean pauseFlag;
    public static int tickCounter;
    static ResourceLoader scenePak;
    static ResourceLoader imageLoader;
    Image skillImage;
    Image magicImage;
    Image bottomImage;
    Image roleImage;
    byte[] dataBuffer;
    public static byte[] settings;
    static MinEff player;
    String currentMapName;
    int tileWidth;
    int tileHeight;
    String lastScript;
    boolean canSave;
    String[] messages;
    String[] itemNotes;
    String playerName;
    boolean charDialogOpen;
    boolean exitRequested = false;
    String returnScript = " ";
    String promptText = " ";
    int lastX;
    int lastY;
    int lastMode = -1;
    static byte[] bagItemIds;
    static byte[] bagCounts;
    static byte[] itemCooldown;
    static byte[] itemState;
    static byte[] itemLevels;
    public static String playerName2;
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
    GridMenu eventMenu;
    GridMenu dialogMenu;
    GridMenu confirmPanel;
    public static Vector messageQueue;
    Image[] cursorFrames;
    GridMenu confirmMenu;
    GridMenu confirmMenu2;
    SoundPlayer soundPlayer;

    /**
     * Handles a selection from any GridMenu. The source decides which branch runs, and code and
     * choice are read only by some branches. Most branches finish by setting gameState, which
     * selects the next screen.
     */
    public final void onMenuAction(Object source, int code, int choice) {
        if ((GridMenu) source == confirmMenu2) {
            Option option = new Option();
            if (confirmMenu2.getSelected() != 0) {
                // A non-zero selection stores 6 in the "gs" entry and the other branch stores 5.
                // Both values are also copied into currentMap, which is why the record write below
                // always runs.
                option = (Option) messageQueue.elementAt(findVariableIndex("gs"));
                option.value = 6;
                int idx = findVariableIndex("gs");
                currentMap = option.value;
                if (currentMap > 0) {
                    // store the new scene state in the scene record
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore("SCENE" + playerName, true);
                        recordStore.getRecord(1);
                        for (int index = 20; index < messageQueue.size(); ++index) {
                        }
                        // The scene record keeps one byte per queue entry from index 20 onward, so
                        // entry idx lives at sceneData[idx - 20]. The value is cast to a byte and
                        // so must stay within -128..127.
                        sceneData[idx - 20] = (byte) option.value;
                        recordStore.setRecord(1, sceneData, 1, sceneData.length);
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

                // Clearing confirmMenu2 marks the dialog as closed, so a later call cannot match
                // this branch again.
                gameState = 11;
                confirmMenu2 = null;
            } else {
                option = (Option) messageQueue.elementAt(findVariableIndex("gs"));
                option.value = 5;
                int idx = findVariableIndex("gs");
                currentMap = option.value;
                if (currentMap > 0) {
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore("SCENE" + playerName, true);
                        recordStore.getRecord(1);
                        for (int index = 20; index < messageQueue.size(); ++index) {
                        }
                        sceneData[idx - 20] = (byte) option.value;
                        recordStore.setRecord(1, sceneData, 1, sceneData.length);
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

                gameState = 11;
                confirmMenu2 = null;
                return;
            }
        } else {
            if ((GridMenu) source == confirmMenu) {
                // Selection 0 leaves the dialog open and the state unchanged. Any other selection
                // closes it.
                if (confirmMenu.getSelected() == 0) {
                    return;
                }

                confirmMenu = null;
                gameState = 11;
                return;
            }
            if ((GridMenu) source == chapterMenu) {
                int id = chapterMenu.getSelected() + 1;
                System.out.println("idididididid=" + id);
                if (currentMap != id) {
                    Object previous = null;
                    Option var4;
                    int i = 0;
                    for (; i < messageQueue.size(); ++i) {
                        var4 = (Option) messageQueue.elementAt(i);
                        // Every entry whose label is "s", in any letter case, is reset to 0 before
                        // changing chapter. This happens even when the chapter turns out to be
                        // locked.
                        if (var4.label.toLowerCase().compareTo("s") == 0) {
                            var4.value = 0;
                        }
                    }

                    System.out.println("id=" + id);
                    // only maps that have been unlocked can be travelled to
                    if (dataBuffer[id - 1] == 1) {
                        if (id == 1) {
                            loadLevel("/1.pak");
                            loadScript(scenePak, "/1.s");
                        } else if (id == 2) {
                            // Chapters 2, 5, 8 and 11 cannot be reached from this menu and only
                            // show a message.
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 3) {
                            loadLevel("/3.pak");
                            loadScript(scenePak, "/3.s");
                        } else if (id == 4) {
                            // Chapter 4 loads only its pak and keeps the current script.
                            loadLevel("/4.pak");
                        } else if (id == 5) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 6) {
                            // From chapter 6 on, the pak number and the script number differ, e.g.
                            // chapter 6 loads /5.pak with /6.s. Keep the two in step when adding
                            // chapters.
                            loadLevel("/5.pak");
                            loadScript(scenePak, "/6.s");
                        } else if (id == 7) {
                            loadLevel("/6.pak");
                            loadScript(scenePak, "/7.s");
                        } else if (id == 8) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 9) {
                            loadLevel("/7.pak");
                            loadScript(scenePak, "/9.s");
                        } else if (id == 10) {
                            loadLevel("/8.pak");
                            loadScript(scenePak, "/10.s");
                        } else if (id == 11) {
                            showMessage("无传送阵不能到达", 2000, false);
                        } else if (id == 12) {
                            loadLevel("/10.pak");
                            loadScript(scenePak, "/12.s");
                        } else if (id == 13) {
                            loadLevel("/11.pak");
                            loadScript(scenePak, "/13.s");
                        } else if (id == 14) {
                            loadLevel("/12.pak");
                            loadScript(scenePak, "/14.s");
                        }

                    } else {
                        return;
                    }
                }

            } else if ((GridMenu) source == dialogMenu) {
                switch (choice) {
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
                    // settings[0].
                    refreshMenus();
                    gameState = cursorFrames != null ? (byte) 48 : (byte) 49;
                    break;
                default:
                }
                return;

            } else if ((GridMenu) source == mainMenu) {
                switch (choice) {
                case 0:
                    // The two panels open together. charMenu only displays, because its keys are
                    // off, and charSubMenu takes the input.
                    charMenu = new GridMenu((Image) null, buildRoleItems(), 30, 25, 7, 1, 120, true, true);
                    charMenu.setVisible(true);
                    charMenu.textColor = 16777215;
                    charMenu.keysEnabled = false;
                    charMenu.showBorder = false;
                    charSubMenu = new GridMenu((Image) null, buildLevelItems(), 25, 85, 4, 1, 100, true, true);
                    charSubMenu.setVisible(true);
                    charSubMenu.showBorder = false;
                    gameState = 17;
                    return;
                case 1:
                    openItems();
                    return;
                case 2:
                    skillImage = imageLoader.loadImage("/sk.png");
                    magicImage = imageLoader.loadImage("/mk.png");
                    initSkillScreen();
                    gameState = 28;
                    return;
                case 3:
                    if (bottomImage == null) {
                        bottomImage = imageLoader.loadImage("/help.png");
                    }

                    gameState = 39;
                    return;
                case 4:
                    // The current exp, level and money are copied into savedStats before the state
                    // changes.
                    savedStats[0] = player.exp;
                    savedStats[1] = player.dropId;
                    savedStats[2] = player.sightRange;
                    gameState = 40;
                    return;
                default:
                    return;
                }

            } else if ((GridMenu) source == eventMenu) {
                gameState = 51;
                return;

            } else if ((GridMenu) source == loadMenu) {
                switch (choice) {
                case 0:
                    loadMenu = null;
                    gameState = 11;
                    return;
                case 1:
                    if (bottomImage == null) {
                        bottomImage = imageLoader.loadImage("/help.png");
                    }

                    gameState = 39;
                    return;
                case 2:
                    String[] var8 = new String[armorNames.length];

                    for (int i = 0; i < var8.length; ++i) {
                        var8[i] = armorNames[i];
                    }
                    dialogMenu = new GridMenu((Image) null, var8, 22, 12, var8.length, 1, 120, true, true);
                    refreshMenus();
                    dialogMenu.centerVertically();
                    dialogMenu.activate();
                    dialogMenu.setVisible(true);
                    gameState = 49;
                    return;
                case 3:
                    // Saving is refused on the scripts /2.s, /5.s, /8.s and /11.s and on /13.pak.
                    // The flag is recalculated on every save attempt.
                    this.noSaveMap = currentScript.equals("/2.s") || currentScript.equals("/5.s") || currentScript.equals("/8.s") || currentScript.equals("/11.s") || this.currentPak.equals("/13.pak");
                    if (this.noSaveMap) {
                        showMessage("当前地图不能存储", 2000, false);
                        return;
                    }
                    showMessage("正在保存数据...", 5000, false);

                    // The screen is repainted first so that the saving message is visible while
                    // finishSave runs.
                    if (gameState != -1) {
                        refreshScreen();
                    }

                    finishSave();
                    return;
                case 4:
                    // This case has no return, so it falls through to the empty default.
                    closeMenus();
                default:
                }

            } else if ((GridMenu) source == optionsMenu) {
                switch (choice) {
                case 0:
                    // The text is wrapped to the screen width minus 18 pixels so that the lines
                    // fit the info panel.
                    String[] var7 = wrapText(introTexts[0], GameCanvas.screenWidth - 18);
                    infoMenu = new GridMenu((Image) null, var7, -2, 5, 12, 1, GameCanvas.screenWidth, true, true);
                    infoMenu.keysEnabled = false;
                    infoMenu.textColor = 16777215;
                    infoMenu.showBorder = false;
                    infoMenu.clipping = true;
                    gameState = 102;
                    return;
                case 1:
                    if (bottomImage == null) {
                        bottomImage = imageLoader.loadImage("/help.png");
                    }

                    gameState = 39;
                    return;

                case 2:
                    String[] var7x = wrapText(introTexts[1], GameCanvas.screenWidth - 18);
                    infoMenu = new GridMenu((Image) null, var7x, -2, -5, 12, 1, GameCanvas.screenWidth, true, true);
                    infoMenu.keysEnabled = false;
                    infoMenu.textColor = 16777215;
                    infoMenu.showBorder = false;
                    infoMenu.clipping = true;
                    gameState = 102;
                    break;
                default:
                }

            } else if ((GridMenu) source == charSubMenu && player.shadowOffset > 0) {
                switch (charSubMenu.getSelected()) {
                case 0:
                    // The growth uses integer percentages and rounds down. For example, baseWidth
                    // 50 * 103 / 100 gives 51, and values below 34 do not grow at all.
                    player.baseWidth = player.baseWidth * 103 / 100;
                    player.animType++;
                    break;
                case 1:
                    player.baseHeight = player.baseHeight * 102 / 100;
                    // frameTotal is capped at 100 here, as it is in applyItemStats.
                    if (player.frameTotal < 100) {
                        ++player.frameTotal;
                    }

                    ++player.spawnCount;
                    break;
                case 2:
                    player.luck = player.luck * 104 / 100;
                    MinEff stats = player;
                    // maxHp is set from the new luck value, not from its own previous value.
                    stats.maxHp = player.luck * 104 / 100;
                    ++player.flashTimer;
                    break;
                case 3:
                    player.defense = player.defense * 103 / 100;
                    ++player.tintLevel;
                default:
                }

                player.shadowOffset -= 1;
                // The labels are rebuilt so that both panels show the stats and the remaining
                // points.
                charMenu.labels = buildRoleItems();
                charSubMenu.labels = buildLevelItems();
            } else if ((GridMenu) source == confirmPanel) {
                switch (choice) {
                case 0:
                    characterSelectMenu = null;
                    roleImage = null;
                    cursorFrames = null;
                    confirmPanel = null;
                    // The character-select images are dropped and collected before the game data
                    // is loaded.
                    System.gc();
                    soundPlayer.stop();
                    loadGame(canSave);
                    gameState = 99;
                    return;
                case 1:
                    // Deleting a slot rebuilds the list and goes back to the selection screen,
                    // state 38.
                    deleteSaveSlot(playerName);
                    confirmPanel = null;
                    loadCharacterList();
                    gameState = 38;
                    return;
                default:
                }

            } else if ((GridMenu) source == characterSelectMenu) {
                // Entry 0 of the list creates a new character. Any other entry is an existing
                // save.
                if (characterSelectMenu.getSelected() == 0) {
                    Form form = new Form("新建角色");
                    // The name field accepts at most 6 characters.
                    nameInput = new TextField("输入玩家名字:", "", 6, 0);
                    form.append(nameInput);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    GameMidlet.display.setCurrent(form);
                    return;
                }

                playerName2 = characterSelectMenu.labels[characterSelectMenu.getSelected()];
                // The list label holds several fields separated by spaces. Field 1 of that split
                // is used as the record key.
                playerName = getSplitPart(playerName2, 1, " ");
                // canSave records whether a ROLE record already exists for this name, and it is
                // passed to loadGame.
                canSave = checkRecordExists("ROLE" + playerName);
                String[] var9 = new String[helpItems2.length];

                for (int i = 0; i < helpItems2.length; ++i) {
                    var9[i] = helpItems2[i];
                }
                confirmPanel = new GridMenu((Image) null, var9, 22, 12, helpItems2.length, 1, 70, true, true);
                confirmPanel.centerVertically();
                confirmPanel.activate();
                confirmPanel.setVisible(true);
                gameState = 50;
                return;
            } else if ((GridMenu) source == shopMenu2) {
                // Code -2 moves the focus from the shop list to the bag. In the bag, code -1 moves
                // it back to whichever shop list is open.
                if (code == -2) {
                    bagMenu.activate();
                    return;
                }

                // A negative item id marks an empty slot, and such slots are ignored. The same
                // rule holds in the bag and equipment arrays.
                if (code >= 0 && shopItemIds[shopMenu2.getSelected()] >= 0) {
                    buyItem(shopItemIds[shopMenu2.getSelected()]);
                }
            } else if ((GridMenu) source == bagMenu) {
                if (code == -1) {
                    if (!charDialogOpen) {
                        shopMenu.activate();
                    } else {
                        shopMenu2.activate();
                    }
                    return;
                }

                if (code >= 0 && bagItemIds[bagMenu.getSelected()] >= 0) {
                    buyItem(bagItemIds[bagMenu.getSelected()]);
                }
            } else if ((GridMenu) source == shopMenu) {
                if (itemCooldown[shopMenu.getSelected()] >= 0) {
                    buyItem(itemCooldown[shopMenu.getSelected()]);
                }
            } else if ((GridMenu) source == animSprite) {
                showItemInfo();
            } else if ((GridMenu) source == actionMenu) {
                switch (actionMenu.getSelected()) {
                case 0:
                    int index;
                    int itemId;
                    // The label array of the action menu identifies the context: equip from the
                    // bag, unequip, buy or sell.
                    if (actionMenu.labels.equals(questNames)) {
                        itemId = bagMenu.getSelected();
                        // The item's segment is mapped to the equipment slot of that type. No
                        // matching slot means the item cannot be worn, and its bag slot is
                        // cleared.
                        int slot = findItemIndex((byte) findSegment(bagItemIds[itemId]));
                        byte usedItem = bagItemIds[itemId];
                        if (slot < 0) {
                            clearSlot(itemId);
                        } else if (player.dropId < calcValue(bagItemIds[itemId], 3, 0)) {
                            showMessage("等级未达到", 1000, false);
                        } else {
                            byte oldItem = -1;
                            Image oldImage = null;
                            byte oldCount = 0;
                            // Only an occupied slot, with an id above 0, is remembered, so the old
                            // item can be swapped back into the bag slot being freed.
                            if (itemCooldown[slot] > 0) {
                                oldItem = itemCooldown[slot];
                                oldImage = shopMenu.images[slot];
                                oldCount = itemState[slot];
                            }

                            itemCooldown[slot] = bagItemIds[itemId];

                            shopMenu.images[slot] = bagMenu.images[itemId];
                            itemState[slot] = bagCounts[itemId];
                            // The new item is applied using its bag level, which is read before
                            // the bag slot is overwritten below.
                            applyItemStats(bagItemIds[itemId], 1, itemId);
                            if (oldItem >= 0) {
                                bagItemIds[itemId] = (byte) oldItem;
                                bagCounts[itemId] = (byte) oldCount;
                                bagMenu.images[itemId] = oldImage;
                                // The old item's stats are removed using the level now stored in
                                // itemState, because direction -1 reads that array.
                                applyItemStats(oldItem, -1, slot);
                            } else {
                                bagItemIds[itemId] = -1;
                                bagMenu.images[itemId] = null;
                                bagCounts[itemId] = 0;
                            }
                        }

                        actionMenu = null;
                        bagMenu.activate();
                        // Type 5 returns the player to the start script. The tile position, the
                        // script and the map name are stored so that the player can come back
                        // later.
                        if (calcValue(usedItem, 0, 0) == 5) {
                            // return item: remember the current position and jump back to the start script
                            lastMode = -1;
                            lastY = -1;
                            lastX = -1;
                            returnScript = lastScript;
                            promptText = currentMapName;
                            if (lastX == -1) {
                                // The pixel position is converted to tile coordinates. For
                                // example, posX 100 with tileWidth 16 gives column 6.
                                lastX = player.posX / tileWidth;
                            }

                            if (lastY == -1) {
                                lastY = player.posY / tileHeight;
                            }

                            keyPressed(21);
                            keyPressed(21);
                            loadScript(imageLoader, "/start.s");
                            // lastMode is set only after the start script has loaded.
                            lastMode = 1;
                        }

                        // Type 6 only raises exitRequested. The exit is handled elsewhere.
                        if (calcValue(usedItem, 0, 0) == 6) {
                            this.exitRequested = true;
                        }
                        return;

                    } else if (actionMenu.labels.equals(magicMenuLabel)) {
                        index = shopMenu.getSelected();
                        int bagSlot;
                        // Unequipping needs a free bag slot. When the bag is full, nothing
                        // changes.
                        if ((bagSlot = addItemToInventory(itemCooldown[index], false)) >= 0) {
                            // The stats are removed while itemState still holds the item's level,
                            // because it is cleared just below.
                            applyItemStats(itemCooldown[index], -1, index);
                            itemCooldown[index] = -1;
                            bagMenu.images[bagSlot] = shopMenu.images[index];
                            shopMenu.images[index] = null;
                            bagCounts[bagSlot] = itemState[index];
                            itemState[index] = 0;
                        }

                        actionMenu = null;
                        shopMenu.activate();
                        return;

                    } else if (actionMenu.labels.equals(buyCancelOptions)) {
                        byte shopItem = shopItemIds[shopMenu2.getSelected()];
                        if (player.sightRange >= calcValue(shopItem, 2, 0)) {
                            int bagSlot;
                            if ((bagSlot = addItemToInventory(shopItem, false)) >= 0) {
                                // The price is deducted only when the item actually fits in the
                                // bag. A bought item starts at level 0.
                                player.sightRange -= calcValue(shopItem, 2, 0);
                                bagCounts[bagSlot] = 0;
                            }

                            // All bag icons are rebuilt from the ids, so this also runs when the
                            // purchase failed.
                            bagMenu.images = decodeImages(bagItemIds);

                        } else {
                            showMessage("金钱不足！", 500, false);
                        }

                        actionMenu = null;
                        shopMenu2.activate();
                        return;

                    } else if (actionMenu.labels.equals(mapNames2)) {
                        itemId = bagMenu.getSelected();
                        // Selling returns half the leveled price, rounded down. For example, a
                        // value of 31 gives 15.
                        player.sightRange += calcValue(bagItemIds[itemId], 2, bagCounts[itemId]) / 2;

                        bagItemIds[itemId] = -1;
                        bagCounts[itemId] = 0;
                        bagMenu.images[itemId] = null;
                        actionMenu = null;
                        bagMenu.activate();
                        return;
                    }
                    break;
                case 1:
                    if (actionMenu.labels.equals(questNames)) {
                        // Option 1 in the bag or equipment context discards the item without any
                        // refund.
                        bagItemIds[bagMenu.getSelected()] = -1;
                        bagCounts[bagMenu.getSelected()] = 0;
                        bagMenu.images[bagMenu.getSelected()] = null;
                        bagMenu.activate();
                    } else if (actionMenu.labels.equals(magicMenuLabel)) {
                        itemState[shopMenu.getSelected()] = 0;
                        itemCooldown[shopMenu.getSelected()] = -1;
                        shopMenu.images[shopMenu.getSelected()] = null;
                        shopMenu.activate();
                    } else if (actionMenu.labels.equals(buyCancelOptions)) {
                        shopMenu2.activate();
                    } else if (actionMenu.labels.equals(mapNames2)) {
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
     * Returns the first equipment slot whose type matches, or -1 when no slot matches.
     */
    private static int findItemIndex(int slotType) {
        for (int i = 0; i < slotTypes.length; ++i) {
            if (slotType == slotTypes[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * direction is +1 to apply an item and -1 to remove it. The slot indexes bagCounts when
     * applying and itemState when removing, because the item's level is read from that array.
     */
    private void applyItemStats(int itemId, int direction, int slot) {
        byte level = bagCounts[slot];
        if (direction < 0) {
            level = itemState[slot];
        }

        // Items of category 0 change the stats through the add helpers. Other items change the
        // player's fields directly.
        if (calcValue(itemId, 1, 0) == 0) {
            addHp(direction * calcValue(itemId, 4, level));
            addDefense(direction * calcValue(itemId, 5, level));
            addMana(direction * calcValue(itemId, 9, level));
        } else {
            MinEff stats = player;
            stats.maxHp += direction * calcValue(itemId, 4, level);
            stats = player;
            stats.defense += direction * calcValue(itemId, 5, level);
            player.luck += direction * calcValue(itemId, 9, level);
        }

        MinEff gameScreen = player;
        gameScreen.baseWidth += direction * calcValue(itemId, 6, level);
        gameScreen = player;
        gameScreen.baseHeight += direction * calcValue(itemId, 7, level);
        gameScreen = player;
        gameScreen.frameTotal += direction * calcValue(itemId, 8, level);
        // frameTotal never exceeds 100. Removing an item afterwards can therefore take it below
        // the value it had before equipping.
        if (player.frameTotal > 100) {
            player.frameTotal = 100;
        }

    }

    /**
     * The checks run in this order: the level requirement is not met; the item is at its maximum
     * level; the prerequisite item, given by field 2 where 999 means none, has not been learned.
     * If none of these applies, the item is available.
     */
    private String itemStatus(int itemId) {
        return player.dropId < getTerrainValue(itemId, 3) ? helpTexts[2] : (itemLevels[itemId] >= getTerrainValue(itemId, 4) ? helpTexts[1] : ((getTerrainValue(itemId, 2) != 999 && itemLevels[getTerrainValue(itemId, 2)] <= 0) ? helpTexts[2] : helpTexts[0]));
    }

    /**
     * Compound growth per level above 1. For example, base 100 at 10% and level 3 gives 100, then
     * 110, then 121. Level 0 or 1 returns the base value.
     */
    public final int calcUpgradedValue(int itemId) {
        int result = getTerrainValue(itemId, 6);

        for (int i = 1; i < itemLevels[itemId]; ++i) {
            result = result * (100 + getTerrainValue(itemId, 7)) / 100;
        }

        return result;
    }

    private void showItemInfo() {
        int itemIndex = animSprite.getSelected();
        String description = "";
        String[] status = new String[1];
        // Entries with a note longer than one character show only that note and their status.
        if (itemNotes[itemIndex].length() > 1) {
            description = description + itemNotes[itemIndex];
            status[0] = itemStatus(itemIndex);
        } else {
            if (itemLevels[itemIndex] > 0) {
                status[0] = itemStatus(itemIndex);
                description = description + hintLabels2[1] + ":" + itemLevels[itemIndex] + "\n";
            } else {
                // Items that have not been learned get a second line showing the required level.
                status = new String[2];
                status[0] = itemStatus(itemIndex);
                status[1] = hintLabels2[0] + ":" + getTerrainValue(itemIndex, 3);
            }

            if (getTerrainValue(itemIndex, 5) > 0) {
                description = description + hintLabels2[3] + ":" + getTerrainValue(itemIndex, 5);
            }

            int kind;
            // Field 8 picks the label for the upgraded value. Kinds 0 and below share the first
            // label, and a kind above 4 shows nothing.
            if ((kind = getTerrainValue(itemIndex, 8)) <= 0 && getTerrainValue(itemIndex, 6) > 0) {
                description = description + "\n" + hintLabels2[4] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 1 && getTerrainValue(itemIndex, 6) > 0) {
                description = description + "\n" + hintLabels2[5] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 2 && getTerrainValue(itemIndex, 6) > 0) {
                description = description + "\n" + hintLabels2[6] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 3 && getTerrainValue(itemIndex, 6) > 0) {
                description = description + "\n" + hintLabels2[7] + ":" + calcUpgradedValue(itemIndex);
            } else if (kind == 4 && getTerrainValue(itemIndex, 6) > 0) {
                description = description + "\n" + hintLabels2[8] + ":" + calcUpgradedValue(itemIndex);
            }
        }

        equipMenu = new GridMenu(messages[itemIndex] + "\n" + description, status, 0, 0, status.length, 1, 100, true, true);
        equipMenu.textColor = 16777215;
        equipMenu.setVisible(true);
        equipMenu.centerVertically();
        // Selection -1 starts the info panel with no row highlighted.
        equipMenu.selected = -1;
        equipMenu.activate();
    }
}
