/*
 * Drives the character list of one running game through GameHarness, and the three tests run in
 * name order, each starting from the list the one before left. The first creates six characters
 * and checks their order and the row count. The second feeds the new-character form a blank name
 * and a taken one. The third deletes one character with its record stores, then calls the delete
 * directly with a name on no entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character list: creating, listing and deleting characters. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterListTest extends GameHarness.Keys {

    @BeforeClass
    public static void startGame() {
        // Start runs the game only once per JVM, so every test class in the run shares it.
        GameHarness.start();
        GameHarness.toCharacterList();
    }

    /**
     * Tells the form from the list by comparing what the host's Display shows against the game
     * screen.
     */
    private static Object current() {
        return ((Display) GameHarness.staticField("GameMidlet", "display")).getCurrent();
    }

    @Test
    public void a_newCharactersAreListedNewestFirstFiveRowsAtATime() {
        assertArrayEquals(new String[] {"新建角色"}, GameHarness.labels("characterSelectMenu"));
        for (String name : new String[] {"a1", "a2", "a3", "a4", "a5", "a6"}) {
            GameHarness.createCharacter(name);
            // After each accepted name the list screen is shown again, not the form.
            assertTrue(current() == GameHarness.screen());
        }
        // Entry 0 stays the new-character entry, and the names follow it newest first.
        assertArrayEquals(new String[] {"新建角色", "a6", "a5", "a4", "a3", "a2", "a1"}, GameHarness.labels("characterSelectMenu"));
        // Seven labels against five rows, so the list scrolls.
        assertEquals(5, GameHarness.intField(GameHarness.field("characterSelectMenu"), "rows"));
        assertEquals(38, GameHarness.state());
    }

    @Test
    public void b_blankOrTakenNamesAreRefusedAndBackLeavesTheForm() {
        GameHarness.createCharacter("  ");
        assertTrue(current() instanceof Form);
        ((javax.microedition.lcdui.TextField) GameHarness.field("inputField")).setString("a3");
        GameHarness.command("okCommand");
        assertTrue(current() instanceof Form);
        GameHarness.command("backCommand");
        assertTrue(current() == GameHarness.screen());
        // Still seven labels: neither refused name was added.
        assertEquals(7, GameHarness.labels("characterSelectMenu").length);
    }

    @Test
    public void c_deletingACharacterDropsItAndItsStores() throws Exception {
        // Each store gets one record so that the delete has something to drop.
        for (String store : new String[] {"ROLEa2", "SCENEa2"}) {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.addRecord(new byte[] {1}, 0, 1);
            rs.closeRecordStore();
        }
        // The index of a2 is looked up because the list order comes from the first test.
        GameHarness.select("characterSelectMenu", Arrays.asList(GameHarness.labels("characterSelectMenu")).indexOf("a2"));
        assertEquals(50, GameHarness.state());
        GameHarness.select("confirmPanel", 1); // 删除角色
        assertEquals(38, GameHarness.state());
        assertArrayEquals(new String[] {"新建角色", "a6", "a5", "a4", "a3", "a1"}, GameHarness.labels("characterSelectMenu"));
        String[] stores = RecordStore.listRecordStores();
        assertFalse(Arrays.asList(stores).contains("ROLEa2"));
        assertFalse(Arrays.asList(stores).contains("SCENEa2"));

        // Runs between two passes so the game is not moving while deleteCharacter runs; five
        // records matches the five characters left after a2.
        GameHarness.betweenTicks(() -> GameHarness.call(GameHarness.screen(), "deleteCharacter", "nobody"));
        RecordStore list = RecordStore.openRecordStore("RLS", false);
        assertEquals("a name on no entry keeps the list as it is", 5, list.getNumRecords());
        list.closeRecordStore();
    }
}
