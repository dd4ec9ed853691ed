/*
 * Plays one new game named "hero" through tests that run in name order, each starting where the
 * previous one left the player, map and state. State 11 is ordinary play. The tests press keys,
 * read the game's fields and check the scene records in the RecordStore. The z test quits to state
 * 101, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game in the town: entering, walking, talking and the system menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness.Keys {

    @BeforeClass
    public static void enterTheTown() {
        GameHarness.start();
        GameHarness.newGame("hero");
    }

    private static Object player() {
        return GameHarness.player();
    }

    @Test
    public void a_newCharacterEntersTheTownWithItsPeople() {
        assertEquals(11, GameHarness.state());
        assertEquals("/1.s", GameHarness.field("currentMapName"));
        Vector<?> sprites = (Vector<?>) GameHarness.staticField("GameScreen", "sprites");
        assertEquals(4, sprites.size());
        assertTrue(sprites.contains(player()));
        // placed on tile (9,9); its feet stand in the row below
        assertEquals(9, GameHarness.playerCell()[0]);
        assertEquals(10, GameHarness.playerCell()[1]);
        assertEquals(Boolean.FALSE, GameHarness.staticField("GameScreen", "dialogPending"));
        assertNotNull(GameHarness.staticField("GameScreen", "mapBuffer"));
        // var.s: "s" in slot 1, "gs" after the first 20 slots
        assertEquals(1, GameHarness.call(GameHarness.screen(), "findVariableIndex", "s"));
        assertEquals(20, GameHarness.call(GameHarness.screen(), "findVariableIndex", "gs"));
    }

    @Test
    public void b_directionKeysWalkAndTheCameraFollows() {
        int x = GameHarness.playerInt("posX");
        int stamina = GameHarness.playerInt("stamina");
        // Holding RIGHT for 8 ticks must both move the player and lower stamina. The later walk to
        // column 16 then checks that the camera has shifted.
        GameHarness.hold(RIGHT, 8);
        assertTrue(GameHarness.playerInt("posX") > x);
        assertTrue("fast steps use stamina", GameHarness.playerInt("stamina") < stamina);
        int cameraX = GameHarness.intField(GameHarness.screen(), "cameraX");
        GameHarness.walkTo(16, 9);
        assertTrue("the map scrolls", GameHarness.intField(GameHarness.screen(), "cameraX") != cameraX);
    }

    @Test
    public void c_wallsAndPeopleBlock() {
        GameHarness.walkTo(17, 9);
        GameHarness.hold(RIGHT, 10);
        assertEquals("the wall column 19 stops the player", 18, GameHarness.playerCell()[0]);
        int x = GameHarness.playerInt("posX");
        // Once the player is against the wall, four more ticks of RIGHT must leave posX exactly
        // unchanged, not merely within the same cell.
        GameHarness.hold(RIGHT, 4);
        assertEquals(x, GameHarness.playerInt("posX"));
        // the shopkeeper stands at (9,4)
        GameHarness.walkTo(9, 7);
        // Starting three rows below the shopkeeper at (9,7), 19 ticks of UP end at row 5, just
        // beneath him, so a person blocks like a wall.
        GameHarness.hold(UP, 19);
        assertEquals(5, GameHarness.playerCell()[1]);
    }

    @Test
    public void d_talkingRunsThePersonsScriptWithItsChoice() throws Exception {
        // the villager stands at (5,4)
        GameHarness.walkTo(5, 6);
        GameHarness.hold(UP, 10);
        GameHarness.key(FIRE);
        GameHarness.waitState(55); // portrait dialogue
        GameHarness.key(FIRE);
        GameHarness.waitState(56); // yes / no
        // Entry 0 of the yes/no menu sets gs to 5 and writes the scene store at once. Record 1
        // holds the reached flags, with byte 0 for the town. Record 2 starts at variable slot 20,
        // so its byte 0 is gs.
        GameHarness.select("agreeMenu", 0);
        assertEquals(5, variable("gs"));
        RecordStore scene = RecordStore.openRecordStore("SCENEhero", false);
        assertEquals("the town is reached", 1, scene.getRecord(1)[0]);
        assertEquals("gs, the first variable after slot 20", 5, scene.getRecord(2)[0]);
        scene.closeRecordStore();
        GameHarness.waitForPlay();
        // Talking again now takes the gs=5 branch, and the mini-game prompt follows its message.
        // FIRE on the first entry keeps state 53; only entry 1 or RIGHT_SOFT returns to 11, and
        // each is checked on a separate talk.
        GameHarness.key(FIRE);
        GameHarness.waitState(14); // the message of the gs=5 branch
        assertEquals("你接受了考验", GameHarness.labels("messageBox")[0]);
        GameHarness.key(FIRE);
        GameHarness.waitState(53); // the mini-game prompt
        GameHarness.key(FIRE); // 是 leaves it open
        assertEquals(53, GameHarness.state());
        GameHarness.select("miniGameMenu", 1); // 否
        assertEquals(11, GameHarness.state());
        GameHarness.waitForPlay();
        GameHarness.key(FIRE);
        GameHarness.waitState(14);
        GameHarness.key(FIRE);
        GameHarness.waitState(53);
        GameHarness.key(RIGHT_SOFT);
        assertEquals(11, GameHarness.state());
    }

    /**
     * Resolves the variable's slot by name, then reads the value field of the entry at that slot
     * in GameScreen.variables.
     */
    private static int variable(String name) {
        int index = (Integer) GameHarness.call(GameHarness.screen(), "findVariableIndex", name);
        return GameHarness.intField(((Vector<?>) GameHarness.staticField("GameScreen", "variables")).get(index), "value");
    }

    @Test
    public void e_systemMenuResumesShowsHelpAndTogglesMusic() {
        GameHarness.waitForPlay();
        // LEFT_SOFT in play opens the system menu as state 18. Each entry is checked by the state
        // it leads to, and RIGHT_SOFT steps back one level at a time.
        GameHarness.key(LEFT_SOFT);
        assertEquals(18, GameHarness.state());
        GameHarness.select("systemMenu", 0); // 返回游戏
        assertEquals(11, GameHarness.state());
        GameHarness.key(LEFT_SOFT);
        GameHarness.select("systemMenu", 1); // 游戏帮助
        assertEquals(39, GameHarness.state());
        assertNotNull(GameHarness.field("helpImage"));
        GameHarness.key(RIGHT_SOFT);
        assertEquals(18, GameHarness.state());
        GameHarness.select("systemMenu", 2); // 游戏设置
        // Settings opened from play is state 49, while from the title it is 48. Each FIRE toggles
        // the first label between the two music texts.
        assertEquals(49, GameHarness.state());
        GameHarness.key(FIRE);
        assertEquals("音乐音效关", GameHarness.labels("settingsMenu")[0]);
        GameHarness.key(FIRE);
        assertEquals("音乐音效开", GameHarness.labels("settingsMenu")[0]);
        GameHarness.key(RIGHT_SOFT);
        assertEquals(18, GameHarness.state());
        GameHarness.key(RIGHT_SOFT);
        assertEquals(11, GameHarness.state());
    }

    @Test
    public void f_hiddenInPlayOpensTheSystemMenu() {
        // Calling hideNotify during play is expected to switch to the system menu, state 18, just
        // as LEFT_SOFT does.
        GameHarness.betweenTicks(() -> GameHarness.call(GameHarness.screen(), "hideNotify"));
        assertEquals(18, GameHarness.state());
        GameHarness.select("systemMenu", 0);
        assertEquals(11, GameHarness.state());
    }

    @Test
    public void g_aDialogueWithoutPortraitIsDrawn() {
        GameHarness.waitForPlay();
        GameHarness.betweenTicks(() -> {
            GameHarness.call(GameHarness.screen(), "executeLine", "10,5,村民,你好"); // layout 0, portrait 5: none
            // Painting right after the command draws the dialogue with no portrait. The step
            // passes if this paint does not throw and state 55 follows.
            GameHarness.call(GameHarness.screen(), "paint", Image.createImage(176, 208).getGraphics());
        });
        assertEquals(55, GameHarness.state());
        GameHarness.key(FIRE);
        GameHarness.waitForPlay();
    }

    @Test
    public void z_quitReturnsToTheTitle() {
        GameHarness.key(LEFT_SOFT);
        // Entry 4 quits, and the wait for state 101 leaves the game at the title.
        GameHarness.select("systemMenu", 4); // 退出游戏
        GameHarness.waitState(101);
    }
}
