/*
 * Drives a running game through its shop with GameHarness by pressing keys, waiting for screen
 * states (4 map, 15 buy/sell menu, 16 buy list, 11 sell list) and then checking coins and the
 * inventory. The tests run in name order and share one game that the first test starts, and each
 * test ends back on the map so the next one can begin there. setCoins writes the static coins
 * field on the canvas class, and coins reads it back through the harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J13: the shop from -6 on the map (buy with enough gold, too little, a full bag; sell one) and from the merchant (command 39). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * Item ids are this base plus an offset; the tests pair shop index 0 with ITEMS + 0 and index
     * 1 (回神丹) with ITEMS + 1.
     */
    private static final int ITEMS = 0x0B000000;

    private static int coins() throws Exception {
        return ((Integer) GameHarness.get("coins")).intValue();
    }

    private static void setCoins(int n) throws Exception {
        // Passing null as the receiver works only because coins is a public static int on the
        // canvas class.
        GameHarness.canvas().getClass().getField("coins").setInt(null, n);
    }

    /**
     * Static so that it survives across tests, since JUnit makes a new ShopTest instance for each
     * test method.
     */
    private static boolean started;

    /** One MIDlet per class: the first test starts a new game, the others go on from the map. */
    private static void onMap() throws Exception {
        if (!started)
            GameHarness.newGame();
        started = true;
        // Waits even when the game is already running, so a test starts only once the previous
        // test's leave has reached the map.
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4);
    }

    private static Object inventory() throws Exception {
        return GameHarness.get("inventory");
    }

    private static void dismissMessage() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the message to close", () -> GameHarness.message() == null);
    }

    /** From the map: -6, then 购买 (fire), reaching the item list. */
    private static Object openBuy() throws Exception {
        // The left soft key on the map opens the buy/sell menu, whose first entry, chosen with
        // FIRE, is buying.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the buy/sell menu", () -> GameHarness.state() == 15);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the buy list", () -> GameHarness.state() == 16);
        return GameHarness.get("buyScreen");
    }

    /** Back from the shop screen to the buy/sell menu, then to the map. */
    private static void leave() throws Exception {
        // Each press is followed by a wait for the next state, so every step is confirmed before
        // the following key is sent.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the buy/sell menu", () -> GameHarness.state() == 15);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4);
    }

    @Test
    public void a_buyWithEnoughGold() throws Exception {
        onMap();
        // With 100 coins, buying 回神丹 leaves 70, which shows its price is 30.
        setCoins(100);
        Object shop = openBuy();
        assertEquals(4, GameHarness.getField(shop, "itemCount"));
        Object[] items = (Object[]) GameHarness.getField(shop, "items");
        assertEquals("回神丹", GameHarness.call(items[1], "getName"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("the second item", () -> GameHarness.getField(shop, "selectedIndex").equals(1));
        String[][] tip = (String[][]) GameHarness.getField(GameHarness.getField(shop, "tooltip"), "lines");
        assertEquals("回复神20点。", String.join("", tip[0]));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("确认购买", () -> GameHarness.getField(shop, "confirming").equals(true));
        // The right soft key cancels the confirmation, so nothing is bought and the list stays
        // open in state 16.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the prompt to close", () -> GameHarness.getField(shop, "confirming").equals(false));
        assertEquals(16, GameHarness.state());
        // The first FIRE opens the confirmation again and the second confirms the purchase.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("购买成功", () -> "购买成功".equals(GameHarness.message()));
        assertEquals(70, coins());
        assertEquals("回神丹", GameHarness.call(GameHarness.call(inventory(), "findById", ITEMS + 1), "getName"));
        dismissMessage();
        leave();
    }

    @Test
    public void b_buyWithTooLittleGold() throws Exception {
        onMap();
        // 5 coins is below the price of the first item, so the purchase must fail with coins and
        // the bag unchanged.
        setCoins(5);
        openBuy();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("金钱不足", () -> "金钱不足".equals(GameHarness.message()));
        assertEquals(5, coins());
        assertNull(GameHarness.call(inventory(), "findById", ITEMS + 0));
        dismissMessage();
        leave();
    }

    @Test
    public void c_sellOneItem() throws Exception {
        onMap();
        setCoins(0);
        // Clearing and then adding two of ITEMS + 2 leaves exactly one sell entry, with a count of
        // 2.
        GameHarness.call(inventory(), "clear");
        GameHarness.call(inventory(), "addItem", ITEMS + 2, 2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the buy/sell menu", () -> GameHarness.state() == 15);
        // DOWN moves to the second menu entry, selling.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the sell list", () -> GameHarness.state() == 11);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("获得金币", () -> GameHarness.message() != null && GameHarness.message().startsWith("获得金币"));
        // Coins start at 0, so 30 is the price of one sale, and slot 0 drops from 2 to 1.
        assertEquals(30, coins());
        assertEquals(1, GameHarness.call(inventory(), "getCount", 0));
        dismissMessage();
        leave();
    }

    @Test
    public void d_theMerchantOpensTheShop() throws Exception {
        onMap();
        // Walks right until heroValue(2) reaches 140, then down until heroValue(3) reaches 232,
        // then left until movement stops, where FIRE talks to the merchant.
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 140);
        GameHarness.walk(GameHarness.DOWN, () -> GameHarness.heroValue(3) >= 232);
        GameHarness.walkUntilStopped(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the merchant's line", () -> "客官要买点什么？".equals(GameHarness.message()));
        dismissMessage();
        GameHarness.waitFor("the buy/sell menu", () -> GameHarness.state() == 15);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4);
    }

    @Test
    public void e_buyWithAFullBag() throws Exception {
        onMap();
        setCoins(100);
        Object bag = inventory();
        GameHarness.call(bag, "clear");
        GameHarness.call(bag, "addItem", ITEMS + 3, 1);
        Object item = GameHarness.call(bag, "findById", ITEMS + 3);
        // Slot 0 already holds the item from addItem, so filling slots 1 to 499 occupies 500 slots
        // and leaves no room for a purchase.
        for (int slot = 1; slot < 500; slot++)
            GameHarness.call(bag, "put", item, 1, slot);
        openBuy();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("背包空间不足", () -> "背包空间不足".equals(GameHarness.message()));
        // Coins stay at 100 because the full bag stops the sale before any payment.
        assertEquals(100, coins());
        assertNull(GameHarness.call(bag, "findById", ITEMS + 0));
        dismissMessage();
        leave();
    }
}
