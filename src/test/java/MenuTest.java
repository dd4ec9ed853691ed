/*
 * Builds GridMenu objects by reflection and drives them between game ticks. It checks that a menu
 * whose items fill fewer rows than it shows keeps a valid selection and scroll, and that it can
 * still be drawn. The game is started once for the class and must reach state 101 or 104 before
 * any menu is built.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's menus at the ends of a list that fills fewer rows than they show. */
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        GameHarness.waitFor("the title", () -> GameHarness.state() == 101 || GameHarness.state() == 104);
    }

    /**
     * The constructor is looked up by its exact parameter types, so the array passed in must match
     * the declared signature. Any reflective failure becomes an IllegalStateException, which fails
     * the test.
     */
    private static Object menu(Class<?>[] types, Object... args) {
        try {
            return GameHarness.type("GridMenu").getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the menu's rows, without the panel art around them. */
    private static void draw(Object menu) {
        GameHarness.set(menu, "showBorder", false);
        Graphics g = Image.createImage(176, 208).getGraphics();
        GameHarness.call(menu, "drawMenu", g);
    }

    @Test
    public void upOrLeftFromTheFirstItemGoesToTheLastAndDrawsFromTheTop() {
        GameHarness.betweenTicks(() -> {
            // four icons in two columns: two rows of items in five shown rows
            Object grid = menu(new Class<?>[] {Image[].class, int.class, int.class, int.class, int.class},
                    new Image[4], 0, 0, 5, 2);
            // Keys 1 and 2 are each tried from a fresh reset. With 4 items in 2 columns the last
            // index is 3, and because the 2 item rows fit in 5 shown rows, the scroll stays at row
            // 0.
            for (int key : new int[] {1, 2}) {
                GameHarness.call(grid, "reset");
                GameHarness.call(grid, "handleKey", key);
                assertEquals(3, GameHarness.intField(grid, "selected"));
                assertEquals(0, GameHarness.intField(grid, "scrollRow"));
                draw(grid);
            }
        });
    }

    @Test
    public void aCentredListDrawsRowsPastItsLabels() {
        GameHarness.betweenTicks(() -> {
            Object list = menu(new Class<?>[] {String.class, String[].class, int.class, int.class, int.class, int.class,
                int.class, boolean.class, boolean.class}, null, new String[] {"是", "否"}, 0, 0, 4, 1, 60, true, true);
            GameHarness.set(list, "textAlign", (byte) 1);
            // The test passes when drawing two centred labels in a four-row list completes without
            // an exception.
            draw(list);
        });
    }
}
