/*
 * Exercises the icon menu that the right soft key opens from free play: spending attribute points,
 * wearing, using, dropping and sorting bag items, and learning a skill. One character made in
 * startup is shared by the three tests, which run in name order. Each test opens its entry from
 * free play and backs out to play state 11 so the next can start. The points from a single levelUp
 * call are spent across them: two attribute points in the first test and the one skill point in
 * the last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-play icon menu: stats and attribute points, bag and equipment, skills. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenusTest extends GameHarness.Keys {

    @BeforeClass
    public static void enterTheTown() {
        GameHarness.start();
        GameHarness.newGame("menus");
        // Without this call the character has no points, and the first and last tests have nothing
        // to spend.
        GameHarness.betweenTicks(() -> GameHarness.call(GameHarness.screen(), "levelUp")); // what the first kill gives: 5 points, 1 skill point
    }

    private static void openIconMenuEntry(int entry) {
        // The right soft key only opens the icon menu in free play, so the test waits for it
        // first.
        GameHarness.waitForPlay();
        GameHarness.key(RIGHT_SOFT);
        assertEquals(16, GameHarness.state());
        GameHarness.select("mainMenu", entry);
    }

    /**
     * One right-soft press per menu level backs out.
     */
    private static void back(int times) {
        for (int i = 0; i < times; i++) {
            GameHarness.key(RIGHT_SOFT);
        }
    }

    @Test
    public void a_attributePointsRaiseTheirStats() {
        openIconMenuEntry(0); // 人物
        assertEquals(17, GameHarness.state());
        // Label 9 of statusMenu shows the points left.
        assertEquals("剩余点数:5", GameHarness.labels("statusMenu")[9]);
        GameHarness.key(LEFT_SOFT); // focus to the attribute list
        GameHarness.moveTo("attributeMenu", 2); // 活力
        GameHarness.key(FIRE);
        // 220 + 220 * 4 / 100 = 220 + 8 = 228 in integer arithmetic, while hp stays at 220, as the
        // next label shows.
        assertEquals("maxHp rises by 4%", 228, GameHarness.playerInt("maxHp"));
        assertEquals(109, GameHarness.playerInt("maxStamina"));
        assertEquals("生命:220/228", GameHarness.labels("statusMenu")[3]);
        assertEquals("活力 - 1", GameHarness.labels("attributeMenu")[2]);
        GameHarness.moveTo("attributeMenu", 0); // 力量
        GameHarness.key(FIRE);
        assertEquals(41, GameHarness.playerInt("attack"));
        // Two of the five points are now spent.
        assertEquals("剩余点数:3", GameHarness.labels("statusMenu")[9]);
        assertEquals("力量 - 1", GameHarness.labels("attributeMenu")[0]);
        back(2);
        assertEquals(11, GameHarness.state());
    }

    /**
     * Gives the game's live array, so writes here change the bag directly; -1 marks an empty slot.
     */
    private static byte[] bag() {
        return (byte[]) GameHarness.staticField("GameScreen", "bagItemIds");
    }

    private static byte[] worn() {
        return (byte[]) GameHarness.staticField("GameScreen", "equippedIds");
    }

    @Test
    public void b_bagItemsAreWornUsedThrownAwayAndSorted() {
        // Seeds slots 0 to 4 before the bag menu is opened, so the menu lists these items.
        byte[] bag = bag();
        bag[0] = 8; // 二品剑, attack +20
        bag[1] = 9; // 三品剑, needs level 2
        bag[2] = 0; // 小还丹, hp +50
        bag[3] = 7; // 一品剑, attack +10
        bag[4] = 16; // 一品腕
        int attack = GameHarness.playerInt("attack");
        openIconMenuEntry(1); // 装备
        assertEquals(24, GameHarness.state());
        GameHarness.select("bagMenu", 0);
        assertArrayEquals(new String[] {"使用", "丢弃"}, GameHarness.labels("actionMenu"));
        GameHarness.key(FIRE); // 使用: worn in the weapon slot
        // Slot 1 of the worn array is where swords go, and the bag slot the sword left becomes -1.
        assertEquals(8, worn()[1]);
        assertEquals(-1, bag[0]);
        assertEquals(attack + 20, GameHarness.playerInt("attack"));

        GameHarness.select("bagMenu", 1);
        GameHarness.key(FIRE);
        assertEquals("等级未达到", GameHarness.labels("messageBox")[0]);
        // This press dismisses the message, and the refused sword stays in its slot.
        GameHarness.key(FIRE);
        assertEquals(9, bag[1]);

        ((byte[]) GameHarness.staticField("GameScreen", "bagGrades"))[3] = 2; // grade 2: 118%
        // Grade 2 on a +10 sword gives 10 * 118 / 100 = 11, so attack goes from +20 to +11 as the
        // +20 sword returns to slot 3.
        GameHarness.select("bagMenu", 3);
        GameHarness.key(FIRE); // the worn sword swaps back into the bag
        assertEquals(7, worn()[1]);
        assertEquals(8, bag[3]);
        assertEquals(attack + 11, GameHarness.playerInt("attack"));

        GameHarness.set(GameHarness.player(), "hp", 100);
        GameHarness.select("bagMenu", 2);
        GameHarness.key(FIRE); // a consumable is used up
        // 100 + 50 = 150, and the slot is emptied.
        assertEquals(150, GameHarness.playerInt("hp"));
        assertEquals(-1, bag[2]);

        GameHarness.select("bagMenu", 4);
        GameHarness.select("actionMenu", 1); // 丢弃
        assertEquals(-1, bag[4]);

        // Before the sort the bag holds -1, 9, -1, 8, -1; afterwards it holds 8, 9 and then an
        // empty slot.
        GameHarness.key('#');
        assertEquals(8, bag[0]);
        assertEquals(9, bag[1]);
        assertEquals(-1, bag[2]);

        // left from the bag's first column reaches the equipment row; 卸下 puts the sword back
        GameHarness.moveTo("bagMenu", 0);
        GameHarness.key(LEFT);
        assertTrue((Boolean) GameHarness.call(GameHarness.field("equipMenu"), "isActive"));
        GameHarness.select("equipMenu", 1);
        assertArrayEquals(new String[] {"卸下", "丢弃"}, GameHarness.labels("actionMenu"));
        GameHarness.key(FIRE);
        assertEquals(-1, worn()[1]);
        // The removed sword lands in slot 2, the first empty slot after the sort.
        assertEquals(7, bag[2]);
        assertEquals(attack, GameHarness.playerInt("attack"));

        GameHarness.key(RIGHT); // back to the bag, and the sword on again
        // Slot 0 still holds the +20 sword, which is worn again here.
        GameHarness.select("bagMenu", 0);
        GameHarness.key(FIRE);
        assertEquals(attack + 20, GameHarness.playerInt("attack"));
        GameHarness.moveTo("bagMenu", 0);
        GameHarness.key(LEFT);
        GameHarness.select("equipMenu", 1);
        GameHarness.select("actionMenu", 1); // 丢弃 takes the sword's attack with it
        assertEquals(-1, worn()[1]);
        assertEquals(attack, GameHarness.playerInt("attack"));
        back(2);
        assertEquals(11, GameHarness.state());
    }

    @Test
    public void c_skillPointsLearnAndRaiseSkills() {
        openIconMenuEntry(2); // 技能
        assertEquals(28, GameHarness.state());
        // The skill grid can still be unset when state 28 is reached, so the test waits for the
        // field.
        GameHarness.waitFor("the skill grid", () -> GameHarness.field("skillMenu") != null);
        for (int presses = 0; GameHarness.intField(GameHarness.field("skillMenu"), "selected") != 7; presses++) {
            // Caps the presses so a cursor that never reaches entry 7 fails instead of looping.
            assertTrue(presses < 8);
            GameHarness.key(RIGHT); // through skillOrder to 八方, level 4
        }
        GameHarness.key(FIRE);
        // The character is level 1, below the level 4 this skill needs.
        assertEquals("暂时不能升级", GameHarness.labels("skillInfoMenu")[0]);
        GameHarness.key(RIGHT_SOFT);
        for (int presses = 0; GameHarness.intField(GameHarness.field("skillMenu"), "selected") != 3; presses++) {
            assertTrue(presses < 8);
            GameHarness.key(LEFT); // back to 回春, level 1, not learned yet
        }
        GameHarness.key(FIRE);
        assertEquals("可以升级", GameHarness.labels("skillInfoMenu")[0]);
        GameHarness.key(FIRE); // the first point learns it
        byte[] levels = (byte[]) GameHarness.staticField("GameScreen", "skillLevels");
        assertEquals(1, levels[3]);
        // The single skill point from levelUp is spent learning the skill.
        assertEquals(0, GameHarness.playerInt("skillPoints"));
        assertTrue(String.join("", (String[]) GameHarness.field(GameHarness.field("skillInfoMenu"), "header")).contains("技能等级:1"));
        GameHarness.key(FIRE); // no points left
        // With no points left, the press changes nothing.
        assertEquals(1, levels[3]);
        back(3);
        assertEquals(11, GameHarness.state());
    }
}
