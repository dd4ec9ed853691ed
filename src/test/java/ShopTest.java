/*
 * Opens the town shop as "buyer" and checks buying, refusals and selling through the gold field
 * and the bag arrays. Tests run in name order, carrying gold and bag over from one to the next. A
 * bag slot of -1 is empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town's shopkeeper: buying, selling and leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness.Keys {

    @BeforeClass
    public static void enterTheTown() {
        GameHarness.start();
        GameHarness.newGame("buyer");
    }

    private static int gold() {
        return GameHarness.intField(GameHarness.player(), "gold");
    }

    private static byte[] bag() {
        return (byte[]) GameHarness.staticField("GameScreen", "bagItemIds");
    }

    /**
     * Selects the first shop item, checks the two actions and the price line in the header, then
     * presses FIRE on the first action to buy.
     */
    private static void buyFirstItem() {
        GameHarness.select("shopMenu", 0); // 小还丹, 20 gold
        assertArrayEquals(new String[] {"买进", "取消"}, GameHarness.labels("actionMenu"));
        assertTrue(String.join("", (String[]) GameHarness.field(GameHarness.field("actionMenu"), "header")).contains("价格:20金币"));
        GameHarness.key(FIRE);
    }

    @Test
    public void a_talkingToTheShopkeeperOpensTheShopAndBuys() {
        // the shopkeeper stands at (9,4)
        GameHarness.walkTo(9, 6);
        GameHarness.hold(UP, 8);
        GameHarness.key(FIRE);
        GameHarness.waitState(24);
        assertEquals(Boolean.TRUE, GameHarness.field("shopOpen"));
        assertNull("no equipment row", GameHarness.field("equipMenu"));
        buyFirstItem();
        assertEquals(0, bag()[0]);
        assertEquals(0, ((byte[]) GameHarness.staticField("GameScreen", "bagGrades"))[0]);
        // Gold falls from 300 to 280 for the 20-gold item, which lands in bag slot 0 at grade 0.
        assertEquals(280, gold());
    }

    @Test
    public void b_tooLittleGoldOrAFullBagBuysNothing() {
        GameHarness.set(GameHarness.player(), "gold", 10);
        buyFirstItem();
        assertEquals("金钱不足！", GameHarness.labels("messageBox")[0]);
        GameHarness.key(FIRE);
        GameHarness.waitState(24);
        assertEquals(-1, bag()[1]);
        assertEquals(10, gold());

        GameHarness.set(GameHarness.player(), "gold", 300);
        byte[] saved = bag().clone();
        // bag() hands back the game's own array, so filling it with 1 occupies every slot. The
        // saved copy is written back into the same array at the end.
        Arrays.fill(bag(), (byte) 1);
        buyFirstItem();
        assertEquals("物品箱已满", GameHarness.labels("messageBox")[0]);
        GameHarness.key(FIRE);
        GameHarness.waitState(24);
        assertEquals(300, gold());
        System.arraycopy(saved, 0, bag(), 0, saved.length);
    }

    @Test
    public void c_sellingGivesHalfTheGradedPrice() {
        bag()[1] = 7; // 一品剑, 100 gold
        ((byte[]) GameHarness.staticField("GameScreen", "bagGrades"))[1] = 2; // grade 2: 118%
        GameHarness.moveTo("shopMenu", 2);
        GameHarness.key(RIGHT); // off the shop's right edge into the bag
        assertTrue((Boolean) GameHarness.call(GameHarness.field("bagMenu"), "isActive"));
        GameHarness.select("bagMenu", 1);
        assertArrayEquals(new String[] {"卖出", "取消"}, GameHarness.labels("actionMenu"));
        GameHarness.key(FIRE);
        assertEquals(-1, bag()[1]);
        // The sale price is half the graded price: 100 × 118% = 118, and half of that is 59, added
        // to the 300 left by b.
        assertEquals(300 + 59, gold());
    }

    @Test
    public void d_backLeavesTheShop() {
        GameHarness.key(RIGHT_SOFT);
        assertEquals(11, GameHarness.state());
        GameHarness.waitForPlay();
    }
}
