/*
 * Builds a character named "saver", saves it through the system menu and loads it again from the
 * title, then compares the values changed before the save with those restored. Tests run in name
 * order and share the cell and bag captured in the first one. Record 1 of the "ROLEsaver" store is
 * read directly to see what was written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving a character from the system menu and loading it again from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameHarness.Keys {
    /**
     * The player's cell and a copy of the bag at save time, both compared after loading in c.
     */
    private static int[] cell;
    private static byte[] bag;

    @BeforeClass
    public static void enterTheTown() {
        GameHarness.start();
        GameHarness.newGame("saver");
    }

    /**
     * The store is opened without creating it, so it must already exist. It is closed even when
     * the read throws.
     */
    private static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ROLEsaver", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void saveFromSystemMenu() {
        GameHarness.waitForPlay();
        GameHarness.key(LEFT_SOFT);
        GameHarness.select("systemMenu", 3); // 保存游戏
    }

    @Test
    public void a_savingWritesTheCharacterAndRelabelsIt() throws Exception {
        // Each change here must come back after loading: the level from levelUp, 123 gold, bag
        // slots 0 and 1, the cell at (13,12) and a return map name.
        GameHarness.betweenTicks(() -> GameHarness.call(GameHarness.screen(), "levelUp"));
        GameHarness.set(GameHarness.player(), "gold", 123);
        byte[] bagNow = (byte[]) GameHarness.staticField("GameScreen", "bagItemIds");
        bagNow[0] = 3;
        bagNow[1] = 16;
        GameHarness.walkTo(13, 12);
        cell = GameHarness.playerCell();
        // The copy keeps later writes to the game's array from altering what c expects.
        bag = bagNow.clone();
        GameHarness.set(GameHarness.screen(), "returnPak", "皇极村"); // a map name of more bytes than characters
        saveFromSystemMenu();
        assertEquals("正在保存数据...", GameHarness.labels("messageBox")[0]);
        assertTrue(savedRecord().length > 100);
        GameHarness.key(FIRE);
        GameHarness.key(RIGHT_SOFT);
        GameHarness.waitForPlay();
    }

    @Test
    public void b_savingIsRefusedOnTheNoSaveMaps() throws Exception {
        byte[] before = savedRecord();
        String map = (String) GameHarness.field("mapScript");
        // Saving is refused on "/2.s". The gold change would show in the record if anything were
        // written. Both are put back afterwards so that c still finds 123 gold.
        GameHarness.set(GameHarness.screen(), "mapScript", "/2.s");
        GameHarness.set(GameHarness.player(), "gold", 999);
        saveFromSystemMenu();
        assertEquals("当前地图不能存储", GameHarness.labels("messageBox")[0]);
        assertArrayEquals(before, savedRecord());
        GameHarness.set(GameHarness.screen(), "mapScript", map);
        GameHarness.set(GameHarness.player(), "gold", 123);
        GameHarness.key(FIRE);
        GameHarness.key(RIGHT_SOFT);
    }

    @Test
    public void c_loadingRestoresWhatWasSaved() {
        GameHarness.waitForPlay();
        GameHarness.key(LEFT_SOFT);
        GameHarness.select("systemMenu", 4); // 退出游戏
        GameHarness.toCharacterList();
        String[] list = GameHarness.labels("characterSelectMenu");
        assertEquals("saver 1级", list[1]);
        GameHarness.select("characterSelectMenu", 1);
        GameHarness.select("confirmPanel", 0); // 进入游戏
        GameHarness.waitForPlay();
        assertEquals("/1.s", GameHarness.field("currentMapName"));
        assertArrayEquals(cell, GameHarness.playerCell());
        assertEquals(1, GameHarness.playerInt("level"));
        // 220 max HP, 5 attribute points and level 1 in skill slot 2 are the values expected after
        // the single levelUp. If the save drops any of them, this test fails.
        assertEquals(220, GameHarness.playerInt("maxHp"));
        assertEquals(5, GameHarness.playerInt("attributePoints"));
        assertEquals(123, GameHarness.playerInt("gold"));
        assertArrayEquals(bag, (byte[]) GameHarness.staticField("GameScreen", "bagItemIds"));
        assertEquals(1, ((byte[]) GameHarness.staticField("GameScreen", "skillLevels"))[2]);
        assertEquals("皇极村", GameHarness.field("returnPak"));
    }

    @Test
    public void d_scriptCommandTwoSavesAndQuitsToTheTitle() throws Exception {
        GameHarness.set(GameHarness.player(), "gold", 77);
        byte[] before = savedRecord();
        // Script line "2" saves and returns to the title. Setting gold to 77 first ensures the new
        // record differs from the old one.
        GameHarness.betweenTicks(() -> GameHarness.call(GameHarness.screen(), "executeLine", "2"));
        GameHarness.waitState(101);
        assertTrue(!Arrays.equals(before, savedRecord()));
    }
}
