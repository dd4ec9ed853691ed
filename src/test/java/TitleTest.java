/*
 * Drives the start-up and title screens only by key presses, reading state numbers and fields to
 * check each step. State 101 is the splash and 104 the title menu, with help, settings and pause
 * screens reached from it. Tests run in name order; atTitleMenu returns each one to the first menu
 * entry, so none depends on where an earlier test stopped. The z test ends the game and must stay
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up, the title menu and its entries, driven through the game's own keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness.Keys {

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    /** Brings the game back to the title menu with the cursor on the first entry. */
    private static void atTitleMenu() {
        GameHarness.waitFor("the title", () -> GameHarness.state() == 101 || GameHarness.state() == 104);
        // At state 101 a key is still needed to reach the menu. At 104 the press is skipped and
        // only the cursor is reset.
        if (GameHarness.state() == 101) {
            GameHarness.key(FIRE);
        }
        GameHarness.waitState(104);
        GameHarness.set(GameHarness.screen(), "menuCursor", 0);
    }

    @Test
    public void a_splashThenPressAKeyThenTitleMenu() {
        GameHarness.waitState(101);
        assertNotNull(GameHarness.field("menuBackground"));
        GameHarness.key(FIRE);
        GameHarness.waitState(104);
        // four entries: the cursor wraps from the last back to the first
        GameHarness.keys(DOWN, DOWN, DOWN);
        assertEquals(3, GameHarness.intField(GameHarness.screen(), "menuCursor"));
        GameHarness.key(DOWN);
        assertEquals(0, GameHarness.intField(GameHarness.screen(), "menuCursor"));
        GameHarness.key(UP);
        assertEquals(3, GameHarness.intField(GameHarness.screen(), "menuCursor"));
    }

    @Test
    public void b_helpAndAboutScrollAndReturn() {
        atTitleMenu();
        // Entry 1 opens a sub-menu in state 41. Its cursor stays put when a screen returns to it,
        // so each later DOWN, FIRE picks the next entry.
        GameHarness.keys(DOWN, FIRE);
        assertEquals(41, GameHarness.state());
        GameHarness.key(FIRE); // 游戏帮助
        assertEquals(102, GameHarness.state());
        Object info = GameHarness.field("infoMenu");
        GameHarness.key(DOWN); // a key stops the text's own scrolling
        int offset = GameHarness.intField(info, "scrollOffset");
        GameHarness.key(DOWN);
        // Each DOWN moves the text by 3, and UP moves it back by the same amount.
        assertEquals(offset + 3, GameHarness.intField(info, "scrollOffset"));
        GameHarness.key(UP);
        assertEquals(offset, GameHarness.intField(info, "scrollOffset"));
        GameHarness.key(RIGHT_SOFT);
        assertEquals(41, GameHarness.state());
        GameHarness.keys(DOWN, FIRE); // 按键操作
        assertEquals(39, GameHarness.state());
        assertNotNull(GameHarness.field("helpImage"));
        GameHarness.key(RIGHT_SOFT);
        assertEquals(41, GameHarness.state());
        GameHarness.keys(DOWN, FIRE); // 游戏关于
        assertEquals(102, GameHarness.state());
        assertTrue(GameHarness.labels("infoMenu").length > 1);
        // The first RIGHT_SOFT leaves the about text for the sub-menu, and the second returns to
        // the title menu.
        GameHarness.keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(104, GameHarness.state());
    }

    @Test
    public void c_musicSwitchIsShownAndKeptInTheSettingsStore() throws Exception {
        atTitleMenu();
        GameHarness.keys(DOWN, DOWN, FIRE);
        assertEquals(48, GameHarness.state());
        // The array is read once and checked again after each FIRE. This relies on the menu
        // changing these same label strings in place rather than replacing the array.
        String[] labels = GameHarness.labels("settingsMenu");
        assertEquals("音乐音效开", labels[0]);
        GameHarness.key(FIRE);
        assertEquals("音乐音效关", labels[0]);
        // Each toggle is written to record 1 of "STST" at once, with byte 0 set to 0 for off and 1
        // for on.
        assertEquals(0, storedMusicSwitch());
        GameHarness.key(FIRE);
        assertEquals("音乐音效开", labels[0]);
        assertEquals(1, storedMusicSwitch());
        GameHarness.key(RIGHT_SOFT);
        assertEquals(104, GameHarness.state());
    }

    /**
     * The store is opened without creating it, so it must exist before this read. It is closed
     * even if the read throws.
     */
    private static int storedMusicSwitch() throws Exception {
        RecordStore store = RecordStore.openRecordStore("STST", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void d_hiddenOnTheTitleShowsThePauseScreenUntilRightSoft() {
        atTitleMenu();
        GameHarness.betweenTicks(() -> GameHarness.call(GameHarness.screen(), "hideNotify"));
        // On the title, hiding shows a pause screen, state 52, which FIRE does not leave; only
        // RIGHT_SOFT returns to the menu.
        assertEquals(52, GameHarness.state());
        GameHarness.key(FIRE);
        assertEquals(52, GameHarness.state());
        GameHarness.key(RIGHT_SOFT);
        assertEquals(104, GameHarness.state());
    }

    @Test
    public void e_archivesGiveWholeTextsAndSheetsKeepTheirTransparentAreas() throws Exception {
        String table = (String) GameHarness.call(GameHarness.staticField("GameScreen", "oePak"), "getString", "/arm.ini");
        String file = new String(Files.readAllBytes(Paths.get("src/main/paks/oe/arm.ini")), StandardCharsets.UTF_8);
        assertEquals("the text less its BOM", file.substring(1), table);
        int[] pixel = new int[1];
        GameHarness.betweenTicks(() -> {
            // A fully transparent 32×16 sheet split into 16×16 frames yields two frames. Pixel
            // (5,5) of the second must keep alpha 0.
            Image sheet = Image.createRGBImage(new int[32 * 16], 32, 16, true); // two frames, see-through
            Image[] frames = (Image[]) GameHarness.call(GameHarness.screen(), "splitImage", sheet, 16, 16);
            frames[1].getRGB(pixel, 0, 1, 5, 5, 1, 1);
        });
        assertEquals(0, pixel[0] >>> 24);
    }

    @Test
    public void z_quitEndsTheLoopAndDestroysTheMidlet() {
        atTitleMenu();
        // UP from the first entry wraps to the fourth, which quits. The loop then ends with state
        // -1 and the MIDlet instance cleared.
        GameHarness.keys(UP, FIRE);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> GameHarness.staticField("GameMidlet", "instance") == null);
        assertEquals(-1, GameHarness.state());
    }
}
