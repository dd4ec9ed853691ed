/*
 * Follows a character named "walker" from the town to the field map /3.s and back, using the
 * teleporter, a return scroll and its portal. It then uses the map item and runs the timed
 * challenge. Tests run in name order, each starting where the last left off. The huge HP, and the
 * monsters switched off on every arrival, keep fights out of the walks. Chapter progress is read
 * from and written to the "SCENEwalker" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Travel between chapters, the return scroll and its portal, the map item and the timed challenge. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameHarness.Keys {

    @BeforeClass
    public static void enterTheTown() {
        GameHarness.start();
        GameHarness.newGame("walker");
        GameHarness.set(GameHarness.player(), "maxHp", 30000); // strong enough to ignore the monsters
        GameHarness.set(GameHarness.player(), "hp", 30000);
    }

    private static void talkToTeleporter() {
        // the teleporter stands at (13,4)
        GameHarness.waitForPlay();
        // Approaches from two rows below and holds UP before FIRE; the chapter list then opens as
        // state 43.
        GameHarness.walkTo(13, 6);
        GameHarness.hold(UP, 8);
        GameHarness.key(FIRE);
        GameHarness.waitState(43);
    }

    /** Waits for the field's script to finish, then takes its monsters out of the way of the walks below. */
    private static void arriveInField() {
        // The field map, ordinary play and its three monsters must all be present together, so the
        // monsters exist before they are switched off.
        GameHarness.waitFor("the field", () -> "/3.s".equals(GameHarness.field("currentMapName"))
                && GameHarness.state() == 11 && GameHarness.monsters().size() == 3);
        // The later walks rely on active and enabled being cleared on every monster in the field.
        GameHarness.betweenTicks(() -> {
            for (Object unit : GameHarness.monsters()) {
                GameHarness.set(unit, "active", false);
                GameHarness.set(unit, "enabled", false);
            }
        });
        GameHarness.waitForPlay();
    }

    /**
     * Overwrites bag slot 0 with the item, opens the bag from the main menu and presses FIRE on
     * the first action to use it.
     */
    private static void useFromBag(int itemId) {
        ((byte[]) GameHarness.staticField("GameScreen", "bagItemIds"))[0] = (byte) itemId;
        GameHarness.waitForPlay();
        GameHarness.key(RIGHT_SOFT);
        GameHarness.select("mainMenu", 1); // 装备
        GameHarness.select("bagMenu", 0);
        GameHarness.key(FIRE); // 使用
    }

    @Test
    public void a_theChapterListShowsOnlyReachedChapters() {
        talkToTeleporter();
        assertEquals("皇极村", GameHarness.labels("chapterMenu")[0]);
        assertEquals("未到达", GameHarness.labels("chapterMenu")[2]);
        // With the top row selected, UP wraps to index 13, the last chapter.
        GameHarness.key(UP); // up from the top row goes to the last chapter
        assertEquals(13, GameHarness.intField(GameHarness.field("chapterMenu"), "selected"));
        GameHarness.key(RIGHT_SOFT);
        assertEquals(11, GameHarness.state());
    }

    @Test
    public void b_aReachedChapterCanBeTravelledTo() throws Exception {
        GameHarness.enterField();
        arriveInField(); // no monster stands in the way back
        GameHarness.walkTo(9, 16);
        // the field's trigger back to the town
        GameHarness.holdUntil(DOWN, "the town", () -> "/1.s".equals(GameHarness.field("currentMapName")));
        RecordStore store = RecordStore.openRecordStore("SCENEwalker", false);
        byte[] reached = store.getRecord(1);
        // Setting byte 1 of record 1 makes the list name the chapter in row 2 instead of showing
        // it as unreached.
        reached[1] = 1; // as if chapter 2 had been reached
        store.setRecord(1, reached, 0, reached.length);
        store.closeRecordStore();

        talkToTeleporter();
        assertEquals("炙炎窟", GameHarness.labels("chapterMenu")[2]);
        GameHarness.select("chapterMenu", 1);
        assertEquals("无传送阵不能到达", GameHarness.labels("messageBox")[0]);
        GameHarness.key(FIRE);
        assertEquals(43, GameHarness.state());
        // Row 1 only gives a message. Row 3 is still unreached and is ignored, leaving state 43.
        // Row 2 travels to the field.
        GameHarness.select("chapterMenu", 3); // not reached: nothing happens
        assertEquals(43, GameHarness.state());
        GameHarness.select("chapterMenu", 2);
        arriveInField();
    }

    @Test
    public void c_theReturnScrollGoesToTownAndItsPortalBack() {
        GameHarness.walkTo(12, 10);
        int[] cell = GameHarness.playerCell();
        // Item 5 used in the field takes the player to the town, where a sprite of kind 4 must
        // then be present as the portal.
        useFromBag(5); // 回城符
        GameHarness.waitFor("the town", () -> "/1.s".equals(GameHarness.field("currentMapName")));
        GameHarness.waitForPlay();
        boolean portal = false;
        for (Object unit : (java.util.Vector<?>) GameHarness.staticField("GameScreen", "sprites")) {
            portal |= GameHarness.intField(unit, "kind") == 4;
        }
        assertTrue(portal);
        // into the portal beside the player
        GameHarness.holdUntil(LEFT, "the field", () -> "/3.s".equals(GameHarness.field("currentMapName")));
        arriveInField();
        // The portal brings the player back to within one cell, in each direction, of where the
        // scroll was used.
        assertEquals(cell[0], GameHarness.playerCell()[0], 1);
        assertEquals(cell[1], GameHarness.playerCell()[1], 1);
    }

    @Test
    public void d_theMapItemTurnsOnTheMinimap() {
        useFromBag(6); // 地图
        assertEquals(Boolean.TRUE, GameHarness.field("minimapShown"));
        GameHarness.keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(11, GameHarness.state());
    }

    @Test
    public void e_theTimedChallengeSpawnsEnemiesAndEndsWithGoOne() {
        GameHarness.walkTo(15, 7);
        // up over the trigger cell (15,5)
        GameHarness.holdUntil(UP, "the challenge's script", () -> "/tm.s".equals(GameHarness.field("loadedScript")));
        GameHarness.waitFor("the clock", () -> Boolean.TRUE.equals(GameHarness.field("challengeActive")));
        GameHarness.waitFor("the challenge's enemies", () -> {
            boolean found = false;
            for (Object unit : GameHarness.monsters()) {
                found |= GameHarness.intField(unit, "kind") == 24;
            }
            return found && ((java.util.Vector<?>) GameHarness.staticField("GameScreen", "sprites")).size() >= 5;
        });
        int clock = GameHarness.intField(GameHarness.screen(), "countdown");
        // The clock must start between 1 and 180 and then fall below its first reading.
        assertTrue(clock > 0 && clock <= 180);
        GameHarness.waitFor("the clock to count down", () -> GameHarness.intField(GameHarness.screen(), "countdown") < clock);
        // skip to the end of the 180 seconds, between two of the paints that count them
        GameHarness.betweenTicks(() -> GameHarness.set(GameHarness.screen(), "countdown", 1));
        // A countdown of 1 runs out on the next count. That loads the end script /go1.s, after
        // which the field returns with its three monsters.
        GameHarness.waitFor("the end script", () -> "/go1.s".equals(GameHarness.field("loadedScript")));
        arriveInField();
    }
}
