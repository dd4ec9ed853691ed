import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    public Random rand;
    String string = new String();
    boolean noticeShown = true;
    TextField textField;
    Command backCmd = new Command("\u8fd4\u56de" /* "返回" */, Command.BACK, 0);
    Command okCmd = new Command("\u786e\u5b9a" /* "确定" */, Command.OK, 0);
    static final String[] menuTexts;
    static final String[] helpTexts;
    static final String[] attributeLabels;
    static final String[] statusLabels;
    static final String[] optionTexts;
    static final String[] hintTexts;
    static final String[] promptTexts;
    static final String[] titleTexts;
    static final String[] infoTexts;
    static final String[] tipTexts;
    static final String[] messageTexts;
    static final String[] captionTexts;
    static final String[] noteTexts;
    static final int[] costTable;
    static final int[] auxValues;
    static final int[] extraValues;
    static final int[] slotX;
    static final int[] slotY;
    // 掉落物品 id，按稀有度分组
    byte[] commonItems = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] uncommonItems = {11, 14, 18, 19, 24, 29, 33};
    byte[] rareItems = {9, 12, 15, 20, 25, 30, 34};
    byte[] epicItems = {21, 31};
    static byte[] stateBytes;
    static final String[] nameTexts;
    static byte screenState;
    public static boolean enabled;
    public static int counter;
    static ResourceLoader auxLoader;  // 资源加载器
    static ResourceLoader mainLoader;  // 资源加载器
    Image image;
    public Image[] menuImages;
    static Unit player;  // 玩家角色对象
    static Vector vector;  // 动态对象列表
    int targetIndex;
    boolean invulnerable;
    int noticeTimer;
    static byte[] valueData;
    static byte terrainRows;
    static byte terrainStride;
    static byte valueRows;
    static byte valueStride;
    String[] itemNames;
    static byte[] terrainData;
    boolean minimalMode;
    String noticeText = "";
    static byte[] itemGrades;
    GridMenu stringMenu;
    GridMenu hitCounter;
    GridMenu statusBar;
    GridMenu spriteMenu;
    int damageMultiplier = 1;

    public final void resolveHit(Unit attacker)
    {
        Unit unit = new Unit(attacker);
        // Works on a copy with double range so the hit test does not change the attacker.
        unit.range = unit.range * 2;
        // Damage is applied only when the doubled-range copy cannot be placed, meaning something
        // blocks it, and a target index is set.
        if (!canPlaceAt(unit) && targetIndex > 0)
        {
            Unit sprite = findSpriteById(targetIndex);
            if (unit.variant == 1 && targetIndex > 0)
            {
                if (sprite.baseWidth > 0)
                    sprite.showHealthBar();
                // Kind 24 takes plain base damage, while every other kind takes damageMultiplier
                // times it.
                if (sprite.kind == 24)
                {
                    if (player.actionKind == 1)
                        sprite.hp -= player.baseWidth;
                } else if (player.actionKind == 1)
                    sprite.hp -= player.baseWidth * damageMultiplier;
                if (sprite.hp <= 0)
                {
                    dropLoot(sprite, targetIndex);
                    return;
                }
            } else if (player.hp >= 0 && !invulnerable)
            {
                // Damage taken is the attacker's baseWidth minus the player's baseHeight, with a
                // floor of baseWidth / 3. For example, 9 against 12 gives 3.
                int power = sprite.baseWidth - player.baseHeight;
                if (power <= 0)
                    power = sprite.baseWidth / 3;
                // The remainder is 1 only for positive odd values, so a hit lands about 75% of the
                // time.
                if (GameCanvas.random.nextInt() % 2 != 1)
                {
                    // With spellType 1 the player takes a fifth of the damage, e.g. 10 becomes 2.
                    if (player.spellType == 1)
                        player.hp -= power / 5;
                    else
                        player.hp -= power;
                    // radius rises by 2 per hit and is set to speedScale once it has reached it; a
                    // value of speedScale minus 1 can still reach speedScale plus 1.
                    if (player.radius < player.speedScale)
                        player.radius += 2;
                    else
                        player.radius = player.speedScale;
                }
                checkDeath();
            }
        }
    }

    public final void checkDeath()
    {
        // Death is checked with hp < 0, so 0 hp still counts as alive.
        if (player.hp < 0)
        {
            player.radius = 0;
            loadScript(mainLoader, "/end.s");
            if (stringMenu != null)
                stringMenu = null;
            if (player.sightRange > 0)
                player.sightRange = (player.sightRange * 2) / 3;
        }
    }


    public final void dropLoot(Unit spr, int deadIndex)
    {
        int grade = 0;
        // item drop
        if (spr.kind >= 13 && spr.kind <= 23)
        {
            // No Math.abs here, so negative remainders count as misses; the real chance is about
            // 34%, not 69%.
            if (GameCanvas.random.nextInt() % 100 > 30)
            {
                byte byte0 = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                // Negative remainders always pass this test, so grade 4 comes up about 70% of the
                // time, not 40%.
                if (GameCanvas.random.nextInt() % 100 < 40)
                    grade = 4;
                int index;
                // A negative index means the item was not stored, so no grade is written, but the
                // notice is still shown.
                if ((index = addItemToInventory(byte0, false)) >= 0)
                {
                    itemGrades[index] = (byte)grade;
                }
                noticeTimer = 20;
                noticeShown = true;
                noticeText = "得到:" + itemNames[byte0];
            }
        } else if (spr.kind >= 10)
        {
            // Only non-negative remainders above 50 pass, so this drops about a quarter of the
            // time.
            if (GameCanvas.random.nextInt() % 100 > 50)
            {
                byte byte0 = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                // As above, negative remainders pass, which gives grade 3 about 75% of the time.
                if (GameCanvas.random.nextInt() % 100 < 50)
                    grade = 3;
                int index;
                if ((index = addItemToInventory(byte0, false)) >= 0)
                {
                    itemGrades[index] = (byte)grade;
                }
                noticeTimer = 20;
                noticeShown = true;
                noticeText = "得到:" + itemNames[byte0];
            }
        } else if (spr.kind <= 23)
        {
            int roll;
            // Math.abs keeps roll in 0..99: 70 and above is an item drop, below 30 is gold, and 30
            // to 69 drops nothing.
            if ((roll = Math.abs(GameCanvas.random.nextInt() % 100)) >= 70)
            {
                int abyte5 = Math.abs(GameCanvas.random.nextInt() % 100);
                // A roll of exactly 60 falls into neither branch, so no item drops even though the
                // outer roll succeeded.
                if (abyte5 < 60)
                {
                    noticeTimer = 20;
                    noticeShown = true;
                    int offset = Math.abs(GameCanvas.random.nextInt() % 6);
                    // calcCost(0, offset) is offset itself, so this gives an item id from 0 to 5,
                    // and the notice looks up the same id.
                    addItemToInventory((byte)calcCost(0, offset), false);
                    noticeText = "得到:" + itemNames[calcCost(0, offset)];
                } else if (abyte5 > 60)
                {
                    int tierRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                    byte byte0;
                    int abyte4;
                    // higher levels shift the odds towards rarer items
                    if (player.dropId <= 10)
                    {
                        if (tierRoll < 80)
                        {
                            byte0 = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            // The remainder can be negative, which makes the rarity grade more
                            // likely than 40% (about 70%). The same skew holds for every tier
                            // below.
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                        } else if (tierRoll < 92)
                        {
                            byte0 = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                        } else if (tierRoll < 97)
                        {
                            byte0 = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                        } else
                        {
                            byte0 = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                        }
                    } else if (player.dropId <= 25)
                    {
                        if (tierRoll < 65)
                        {
                            byte0 = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                        } else if (tierRoll < 85)
                        {
                            byte0 = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                        } else if (tierRoll < 95)
                        {
                            byte0 = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                        } else
                        {
                            byte0 = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                        }
                    } else if (player.dropId <= 45)
                    {
                        if (tierRoll < 40)
                        {
                            byte0 = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                        } else if (tierRoll < 70)
                        {
                            byte0 = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                        } else if (tierRoll < 90)
                        {
                            byte0 = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                        } else
                        {
                            byte0 = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                        }
                    } else if (tierRoll < 30)
                    {
                        byte0 = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                        abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 1;
                    } else if (tierRoll < 60)
                    {
                        byte0 = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                        abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 2;
                    } else if (tierRoll < 85)
                    {
                        byte0 = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                        abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 3;
                    } else
                    {
                        byte0 = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                        abyte4 = GameCanvas.random.nextInt() % 100 >= 40 ? 0 : 4;
                    }
                    int k11;
                    if ((k11 = addItemToInventory(byte0, false)) >= 0)
                    {
                        itemGrades[k11] = (byte)abyte4;
                    }
                    noticeTimer = 20;
                    noticeShown = true;
                    noticeText = "得到:" + itemNames[byte0];
                }
            } else if (roll < 30)
            {
                int l = calcBonus(spr.baseWidth, 60, 30);
                player.sightRange += l;
                noticeTimer = 20;
                noticeShown = true;
                noticeText = "得到:" + l + "金币";
            }
        }
        // experience
        if (spr.kind <= 23)
            player.level += spr.maxHp / 2;
        if (spr != null)
        {
            loadScript(auxLoader, spr.deathScript);
        }
        // A spellType of -1 marks the dead sprite before it is handed to the death effect and the
        // list rebuild.
        spr.spellType = -1;
        Effect effect = new Effect((byte)0, spr, this, spr.posX + spr.width / 2, spr.posY + spr.height / 2);
        vector.addElement(effect);
        player.actionActive = 0;
        buildShopList(deadIndex);
        // Only one levelUp runs per kill, even if the experience gained covers more than one
        // level.
        if (player.level >= computeMaxExp())
        {
            levelUp();
        }
    }

    private static int calcCost(int n, int n2)
    {
        int sum = 0;
        // Adds the first n costTable entries as a base offset, then n2 on top; with n of 0 the
        // result is just n2.
        for (int i2 = 0; i2 < n; i2++) {
            sum += costTable[i2];
        }
        return sum + n2;
    }

    private static int calcValue(int type, int level, int i)
    {
        // Record offset is (type * valueRows + level + 1) * valueStride; the extra stride skips
        // one leading row, e.g. type 2, level 3, valueRows 10, valueStride 4 gives 2*40 + 12 + 4 =
        // 96.
        int i2 = type * valueRows * valueStride + level * valueStride + 1 * valueStride;
        // Reads a big-endian 16-bit value whose high byte keeps its sign, so high bytes 0x80 and
        // up give a negative result.
        int n = valueData[i2] << 8 | valueData[i2 + 1] & 255;
        // Grades 1 to 4 scale the base value by 110%, 118%, 130% and 150%; any other grade returns
        // it unchanged. Integer division truncates, so 95 at grade 1 gives 104.
        switch (i)
        {
            case 1: return n * 110 / 100;
            case 2: return n * 118 / 100;
            case 3: return n * 130 / 100;
            case 4: return n * 150 / 100;
        }
        return n;
    }

    public static int getTerrainValue(int n, int n2)
    {
        // Same layout as calcValue: one stride-sized row is skipped before row n2 of block n, and
        // the pair read there is a signed big-endian 16-bit value.
        int n3 = n * terrainRows * terrainStride + n2 * terrainStride + 1 * terrainStride;
        return terrainData[n3] << 8 | terrainData[n3 + 1] & 255;
    }

    private void buildAnimation()
    {
        Image[] arrimg = this.menuImages;
        int[] arrn = new int[8];
        for (int i = 0; i < 8; ++i)
        {
            arrn[i] = 15;
        }
        // An 8 by 1 grid whose cells are each 15 pixels wide and high, placed by slotX and slotY.
        this.spriteMenu = new GridMenu(arrimg, 0, 0, 8, 1);
        this.spriteMenu.setBounds(slotX, slotY, arrn, arrn);
        this.spriteMenu.reset();
        this.spriteMenu.showBorder = false;
        this.spriteMenu.pulse = true;
        this.spriteMenu.setVisible(true);
        this.spriteMenu.activate();
    }

    private String[] buildRoleItems()
    {
        // The array is sized from statusLabels but indices 0 to 9 are written, so at least 10
        // labels are needed.
        String[] arrstring = new String[statusLabels.length];
        arrstring[0] = statusLabels[0] + ":" + player.dropId;
        arrstring[1] = statusLabels[1] + ":" + player.level;
        arrstring[2] = statusLabels[2] + ":" + computeMaxExp();
        arrstring[3] = statusLabels[3] + ":" + player.hp + "/" + player.maxHp;
        arrstring[4] = statusLabels[4] + ":" + player.power + "/" + player.defense;
        arrstring[5] = statusLabels[5] + ":" + player.agility + "/" + player.luck;
        int n2 = 0;
        if (getTerrainValue(player.spellType, 1) == 2)
            n2 = skillBonus(player.spellType);
        // The shown damage range is 80% to 120% of baseWidth, plus the skill bonus only when the
        // spell's terrain entry is 2.
        arrstring[6] = statusLabels[6] + ":" + (player.baseWidth * 80 / 100 + n2) + "-" + (player.baseWidth * 120 / 100 + n2);
        arrstring[7] = statusLabels[7] + ":" + player.baseHeight;
        arrstring[8] = statusLabels[8] + ":" + player.frameTotal + "%";
        arrstring[9] = statusLabels[9] + ":" + player.shadowOffset;
        return arrstring;
    }

    private static String[] buildLevelItems()
    {
        String[] arrstring = new String[attributeLabels.length];
        arrstring[0] = attributeLabels[0] + " - " + player.animType;
        arrstring[1] = attributeLabels[1] + " - " + player.spawnCount;
        arrstring[2] = attributeLabels[2] + " - " + player.flashTimer;
        arrstring[3] = attributeLabels[3] + " - " + player.tintLevel;
        return arrstring;
    }

    private void loadResources()
    {
        // Minimal mode skips loading the image and the status bar, but still sets up the back
        // button and state 24.
        if (!this.minimalMode && this.image == null)
        {
            this.image = mainLoader.loadImage("/p.png");
        }
        this.hitCounter = createBackButton(0);
        if (!this.minimalMode)
        {
            this.statusBar = createMenuButton();
        }
        screenState = 24;
    }
}
