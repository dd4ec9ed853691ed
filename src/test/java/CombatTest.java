import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting in the field: melee, monsters, a kill, skills, rage and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends GameHarness.Keys {

    @BeforeClass
    public static void enterTheField() {
        GameHarness.start();
        GameHarness.newGame("fight");
        GameHarness.enterField();
    }

    /** Turns towards the nearest monster and strikes until the condition holds. */
    private static void fightUntil(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out fighting for " + what, System.currentTimeMillis() < end);
            Object target = null;
            int best = Integer.MAX_VALUE;
            for (Object m : GameHarness.monsters()) {
                int d = Math.abs(GameHarness.intField(m, "posX") - GameHarness.playerInt("posX"))
                        + Math.abs(GameHarness.intField(m, "posY") - GameHarness.playerInt("posY"));
                if (d < best) {
                    best = d;
                    target = m;
                }
            }
            if (target == null) {
                GameHarness.pause(100);
                continue;
            }
            int dx = GameHarness.intField(target, "posX") - GameHarness.playerInt("posX");
            int dy = GameHarness.intField(target, "posY") + GameHarness.intField(target, "height")
                    - GameHarness.playerInt("posY") - GameHarness.playerInt("height");
            int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            GameHarness.hold(dir, 80);
            GameHarness.key(FIRE);
            GameHarness.pause(450);
        }
    }

    @Test
    public void a_quickPressesChainTheAttackToItsThirdStep() {
        GameHarness.key(FIRE);
        assertEquals(1, GameHarness.playerInt("tier"));
        GameHarness.pause(480);
        GameHarness.key(FIRE);
        assertEquals(2, GameHarness.playerInt("tier"));
        GameHarness.pause(980);
        GameHarness.key(FIRE);
        assertEquals(3, GameHarness.playerInt("tier"));
        GameHarness.pause(2300);
        GameHarness.key(FIRE); // too slow: back to the first step
        assertEquals(1, GameHarness.playerInt("tier"));
    }

    @Test
    public void b_monstersHitBackForTheirAttackLessTheDefence() {
        int hp = GameHarness.playerInt("hp");
        fightUntil("a monster's hit", () -> GameHarness.playerInt("hp") < hp);
        assertEquals("attack 12 less defence 5 per hit", 0, (hp - GameHarness.playerInt("hp")) % 7);
    }

    @Test
    public void c_aKillGivesExperienceAndALevel() {
        GameHarness.key('0'); // rage: triple melee damage
        assertEquals(3, GameHarness.intField(GameHarness.screen(), "difficultyMultiplier"));
        int monsters = GameHarness.monsters().size();
        fightUntil("a kill", () -> GameHarness.monsters().size() < monsters);
        assertEquals("the kind-2 monster's maxHp / 2", 100, GameHarness.playerInt("level"));
        assertEquals(1, GameHarness.playerInt("dropId"));
        assertEquals(220, GameHarness.playerInt("maxHp"));
        assertEquals(5, GameHarness.playerInt("shadowOffset"));
        assertEquals(1, GameHarness.playerInt("deathTimer"));
        GameHarness.waitFor("the death script's message", () -> "/kill.s".equals(GameHarness.field("messageText")));
        GameHarness.waitFor("the rage bar to drain", () -> GameHarness.intField(GameHarness.screen(), "difficultyMultiplier") == 1);
    }

    private static void waitIdle() {
        GameHarness.waitForPlay();
        GameHarness.waitFor("the player to be idle", () -> GameHarness.playerInt("actionKind") == 0);
    }

    private static String playerMessage() {
        String[] lines = (String[]) GameHarness.field(GameHarness.player(), "messageLines");
        return lines == null ? null : lines[0];
    }

    @Test
    public void d_skillsCostMagicAndHealWhenTheirColumnEightIsOne() {
        waitIdle();
        GameHarness.key(FIRE); // a strike first uses up the select pressed during the last action
        waitIdle();
        int mp = GameHarness.playerInt("power");
        GameHarness.key('3'); // skill 2, learned from the start
        assertEquals(2, GameHarness.playerInt("spellType"));
        assertEquals(mp - 5, GameHarness.playerInt("power"));
        assertTrue(((java.util.Vector<?>) GameHarness.staticField("GameScreen", "effects")).size() > 0);
        GameHarness.key('5'); // skill 4 is not learned
        assertEquals("魔法不足", playerMessage());
        ((byte[]) GameHarness.staticField("GameScreen", "itemLevels"))[3] = 1; // as if learned
        waitIdle();
        GameHarness.set(GameHarness.player(), "hp", 50);
        GameHarness.key('4'); // skill 3 heals 60
        assertTrue(GameHarness.playerInt("hp") > 100);
    }

    @Test
    public void f_deathRunsTheEndScriptAndCostsAThirdOfTheGold() {
        waitIdle();
        int gold = GameHarness.playerInt("sightRange");
        GameHarness.set(GameHarness.player(), "hp", 0);
        // a monster steps onto the player's feet, as a script's spawn line would place it
        int[] cell = GameHarness.playerCell();
        GameHarness.call(GameHarness.screen(), "executeLine", "<2,l," + cell[0] + "," + cell[1]);
        GameHarness.waitFor("death", () -> "/end.s".equals(GameHarness.field("messageText")));
        GameHarness.waitFor("the town", () -> "/1.s".equals(GameHarness.field("currentMapName")));
        GameHarness.waitForPlay();
        assertEquals(gold * 2 / 3, GameHarness.playerInt("sightRange"));
        assertTrue("refilled", GameHarness.playerInt("hp") > GameHarness.playerInt("maxHp") / 2);
    }

    @Test
    public void g_combatSkillsAreRefusedInTown() {
        waitIdle();
        GameHarness.key('3');
        assertEquals("这边不行", playerMessage());
    }

    /** A Random that hands out the given values first, as the loot rolls. */
    private static final class Rolls extends java.util.Random {
        private final java.util.ArrayDeque<Integer> queued = new java.util.ArrayDeque<>();

        Rolls(Integer... values) {
            queued.addAll(java.util.Arrays.asList(values));
        }

        @Override
        public int nextInt() {
            Integer next = queued.poll();
            return next != null ? next : super.nextInt();
        }
    }

    /** Kills a fresh kind-2 monster through the game's own dropLoot with the given rolls. */
    @SuppressWarnings("unchecked")
    private static void killWithRolls(Integer... rolls) throws Exception {
        Object monster = GameHarness.type("Unit").getConstructor(int.class, int.class).newInstance(2, 99);
        ((java.util.Vector<Object>) GameHarness.staticField("GameScreen", "sprites")).addElement(monster);
        Class<?> canvas = GameHarness.type("GameCanvas");
        java.util.Random real = (java.util.Random) GameHarness.staticField("GameCanvas", "random");
        GameHarness.set(canvas, "random", new Rolls(rolls));
        try {
            GameHarness.call(GameHarness.screen(), "dropLoot", monster, 99);
        } finally {
            GameHarness.set(canvas, "random", real);
        }
    }

    @Test
    public void h_lootIsGoldOrAnItemByItsRolls() throws Exception {
        waitIdle();
        int gold = GameHarness.playerInt("sightRange");
        killWithRolls(10, 0); // roll below 30: gold, attack 12 * 60%
        assertEquals(gold + 7, GameHarness.playerInt("sightRange"));
        assertEquals("得到:7金币", GameHarness.field("emptyText"));
        GameHarness.waitForPlay();
        killWithRolls(75, 10, 3); // roll of 70 or more, then below 60: consumable number 3
        boolean stored = false;
        for (byte id : (byte[]) GameHarness.staticField("GameScreen", "bagItemIds")) {
            stored |= id == 3;
        }
        assertTrue(stored);
        assertEquals("得到:大还丹", GameHarness.field("emptyText"));
    }
}
