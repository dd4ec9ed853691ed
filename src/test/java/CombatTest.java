import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting: the melee chain, monsters, a kill, skills, rage and death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends GameHarness.Keys {

    /**
     * One game for the whole class, run in name order. f dies and lands in town, so g and h run in
     * town.
     */
    @BeforeClass
    public static void enterTheField() {
        GameHarness.start();
        GameHarness.newGame("fight");
        GameHarness.enterField();
    }

    private static Object nearestMonster() {
        Object nearest = null;
        int best = Integer.MAX_VALUE;
        for (Object m : GameHarness.monsters()) {
            // Manhattan distance, in the same units as posX and posY.
            int d = Math.abs(GameHarness.intField(m, "posX") - GameHarness.playerInt("posX"))
                    + Math.abs(GameHarness.intField(m, "posY") - GameHarness.playerInt("posY"));
            if (d < best) {
                best = d;
                nearest = m;
            }
        }
        return nearest;
    }

    /** Steps towards the nearest monster a pass at a time, striking it if asked, until the condition holds. */
    private static void fightUntil(String what, boolean strike, java.util.function.BooleanSupplier done) {
        for (int round = 0; !done.getAsBoolean(); round++) {
            assertTrue("no " + what + " after " + round + " rounds", round < 1000);
            Object target = nearestMonster();
            int dx = GameHarness.intField(target, "posX") - GameHarness.playerInt("posX");
            // The gap is taken between the feet (pos plus height), so the vertical step lines up
            // the bottoms of the two bodies.
            int dy = GameHarness.intField(target, "posY") + GameHarness.intField(target, "height")
                    - GameHarness.playerInt("posY") - GameHarness.playerInt("height");
            // Each round is one pass along the larger gap, so the player closes in on one axis at
            // a time.
            GameHarness.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
            if (strike) {
                GameHarness.key(FIRE);
                waitIdle();
            }
        }
    }

    /**
     * Presses select at the first pass where the player is idle and gives the step of the attack
     * it starts. The game times the pause between attacks on the clock while an attack lasts a
     * number of passes, so the end of the last attack is put on the clock the given time before,
     * as a phone running at full speed would have it.
     */
    private static int strikeAfter(long msSinceLastAttack) {
        // A one-element array lets the lambda on the event thread hand back the step.
        Integer[] tier = {null};
        for (int pass = 0; tier[0] == null; pass++) {
            assertTrue("the player stays busy", pass < 100);
            GameHarness.betweenTicks(() -> {
                if (GameHarness.playerInt("actionKind") == 0) {
                    // lastKeyTime is set just before the press, so the pause the game measures is
                    // the one asked for, however many passes the wait took.
                    GameHarness.set(GameHarness.screen(), "lastKeyTime", System.currentTimeMillis() - msSinceLastAttack);
                    GameHarness.press(FIRE);
                    tier[0] = GameHarness.playerInt("tier");
                }
            });
        }
        return tier[0];
    }

    /**
     * Places a kind-2 monster in the cell right of the player's, as a script's spawn line would, so
     * that a fight stays where it starts and never walks onto the cells that leave the field.
     */
    private static void spawnBeside() {
        GameHarness.betweenTicks(() -> {
            int[] cell = GameHarness.playerCell();
            // The spawn line takes the column first, then the row; column + 1 is the cell to the
            // right.
            GameHarness.call(GameHarness.screen(), "executeLine", "<2,l," + (cell[0] + 1) + "," + cell[1]);
        });
    }

    @Test
    public void a_monstersHitBackForTheirAttackLessTheDefence() {
        spawnBeside();
        int hp = GameHarness.playerInt("hp");
        fightUntil("monster's hit", false, () -> GameHarness.playerInt("hp") < hp);
        // Each hit costs 12 - 5 = 7, so the loss is a multiple of 7 even if several hits landed in
        // one pass.
        assertEquals("attack 12 less defence 5 per hit", 0, (hp - GameHarness.playerInt("hp")) % 7);
    }

    @Test
    public void b_aKillGivesExperienceAndALevel() {
        GameHarness.key('0'); // rage: triple melee damage
        assertEquals(3, GameHarness.intField(GameHarness.screen(), "damageMultiplier"));
        GameHarness.betweenTicks(() -> { // the monsters leave, so that the one beside makes the one kill
            for (Object m : GameHarness.monsters()) {
                ((java.util.Vector<?>) GameHarness.staticField("GameScreen", "sprites")).removeElement(m);
            }
        });
        spawnBeside();
        fightUntil("kill", true, () -> GameHarness.monsters().isEmpty());
        // Expected: exp 100 from maxHp / 2, so the kind-2 monster has maxHp 200.
        assertEquals("the kind-2 monster's maxHp / 2", 100, GameHarness.playerInt("exp"));
        assertEquals(1, GameHarness.playerInt("level"));
        assertEquals(220, GameHarness.playerInt("maxHp"));
        assertEquals(5, GameHarness.playerInt("attributePoints"));
        assertEquals(1, GameHarness.playerInt("skillPoints"));
        GameHarness.waitFor("the death script's message", () -> "/kill.s".equals(GameHarness.field("loadedScript")));
        // Later tests need normal damage, so this waits for rage to end.
        GameHarness.waitFor("the rage bar to drain", () -> GameHarness.intField(GameHarness.screen(), "damageMultiplier") == 1);
    }

    @Test
    public void c_quickPressesChainTheAttackToItsThirdStep() {
        GameHarness.waitForPlay();
        // 600 ms counts as slow and 100 ms as quick. A fourth press that is slow starts again at
        // step 1.
        assertEquals(1, strikeAfter(600));
        assertEquals(2, strikeAfter(100));
        assertEquals(3, strikeAfter(100));
        assertEquals("too slow: back to the first step", 1, strikeAfter(600));
    }

    private static void waitIdle() {
        GameHarness.waitForPlay();
        GameHarness.waitFor("the player to be idle", () -> GameHarness.playerInt("actionKind") == 0);
    }

    /** Presses a key and gives the message the player shows then. */
    private static String messageAfter(int code) {
        String[] message = {null};
        GameHarness.betweenTicks(() -> {
            GameHarness.press(code);
            String[] lines = (String[]) GameHarness.field(GameHarness.player(), "messageLines");
            message[0] = lines == null ? null : lines[0];
        });
        return message[0];
    }

    @Test
    public void d_skillsCostMagicAndHealWhenTheirColumnEightIsOne() {
        waitIdle();
        int[] seen = new int[3];
        // The reads and presses share one pause between passes, so the game cannot change mp or hp
        // between them.
        GameHarness.betweenTicks(() -> {
            seen[0] = GameHarness.playerInt("mp");
            GameHarness.press('3'); // skill 2, learned from the start
            seen[1] = GameHarness.playerInt("mp");
            seen[2] = ((java.util.Vector<?>) GameHarness.staticField("GameScreen", "effects")).size();
            GameHarness.press(FIRE); // while the skill lasts: starts nothing, and the heal below is still a skill
        });
        assertEquals(2, GameHarness.playerInt("spellType"));
        // The skill costs 5 mp.
        assertEquals(seen[0] - 5, seen[1]);
        assertTrue(seen[2] > 0);
        assertEquals("魔法不足", messageAfter('5')); // skill 4 is not learned
        waitIdle();
        GameHarness.betweenTicks(() -> {
            ((byte[]) GameHarness.staticField("GameScreen", "skillLevels"))[3] = 1; // as if learned
            GameHarness.set(GameHarness.player(), "hp", 50);
            GameHarness.press('4'); // skill 3 heals 60
            seen[0] = GameHarness.playerInt("hp");
        });
        // 50 + 60 = 110, with no pass in between for a monster to strike.
        assertEquals(110, seen[0]);
    }

    @Test
    public void f_deathRunsTheEndScriptAndCostsAThirdOfTheGold() {
        waitIdle();
        int gold = GameHarness.playerInt("gold");
        GameHarness.betweenTicks(() -> {
            GameHarness.set(GameHarness.player(), "hp", 0);
            // a monster steps onto the player's feet, as a script's spawn line would place it
            int[] cell = GameHarness.playerCell();
            // The monster stands on the player's own cell, so its touch comes while hp is already
            // 0.
            GameHarness.call(GameHarness.screen(), "executeLine", "<2,l," + cell[0] + "," + cell[1]);
        });
        GameHarness.waitFor("death", () -> "/end.s".equals(GameHarness.field("loadedScript")));
        GameHarness.waitFor("the town", () -> "/1.s".equals(GameHarness.field("currentMapName")));
        GameHarness.waitForPlay();
        // Integer arithmetic: 100 gold leaves 66, so the loss of a third is rounded up.
        assertEquals(gold * 2 / 3, GameHarness.playerInt("gold"));
        assertTrue("refilled", GameHarness.playerInt("hp") > GameHarness.playerInt("maxHp") / 2);
    }

    @Test
    public void g_combatSkillsAreRefusedInTown() {
        waitIdle();
        // After f the player is in town, where this message refuses the skill.
        assertEquals("这边不行", messageAfter('3'));
    }

    /** A Random that hands out the given values first, as the loot rolls. */
    private static final class Rolls extends java.util.Random {
        private final java.util.ArrayDeque<Integer> queued = new java.util.ArrayDeque<>();

        Rolls(Integer... values) {
            queued.addAll(java.util.Arrays.asList(values));
        }

        @Override
        public int nextInt() {
            // Once the queue is empty, rolls fall back to the seeded sequence.
            Integer next = queued.poll();
            return next != null ? next : super.nextInt();
        }
    }

    /** Kills a fresh kind-2 monster through the game's own dropLoot with the given rolls; gives the message shown. */
    @SuppressWarnings("unchecked")
    private static Object killWithRolls(Integer... rolls) {
        Object[] message = {null};
        GameHarness.betweenTicks(() -> {
            Class<?> canvas = GameHarness.type("GameCanvas");
            java.util.Random real = (java.util.Random) GameHarness.staticField("GameCanvas", "random");
            try {
                Object monster = GameHarness.type("Unit").getConstructor(int.class, int.class).newInstance(2, 99);
                ((java.util.Vector<Object>) GameHarness.staticField("GameScreen", "sprites")).addElement(monster);
                // The game's shared Random is swapped for this call only; the finally puts the
                // real one back even when a reflective call fails.
                GameHarness.set(canvas, "random", new Rolls(rolls));
                GameHarness.call(GameHarness.screen(), "dropLoot", monster, 99);
                message[0] = GameHarness.field("noticeText");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                GameHarness.set(canvas, "random", real);
            }
        });
        return message[0];
    }

    @Test
    public void h_lootIsGoldOrAnItemByItsRolls() {
        waitIdle();
        int gold = GameHarness.playerInt("gold");
        assertEquals("得到:7金币", killWithRolls(10, 0)); // roll below 30: gold, attack 12 * 60%
        // 12 * 60 / 100 = 7.2, credited as 7.
        assertEquals(gold + 7, GameHarness.playerInt("gold"));
        GameHarness.waitForPlay();
        assertEquals("得到:大还丹", killWithRolls(75, 10, 3)); // roll of 70 or more, then below 60: consumable number 3
        boolean stored = false;
        for (byte id : (byte[]) GameHarness.staticField("GameScreen", "bagItemIds")) {
            // The consumable may land in any slot, so every slot is checked.
            stored |= id == 3;
        }
        assertTrue(stored);
    }
}
