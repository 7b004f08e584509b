/*
 * Buys and sells in the shop and checks money (stat 6), item counts and the refusal alerts. The
 * shop is opened by walking down onto it, with a choice of buying or selling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ShopTest {

    static int money() {
        // Stat 6 holds the player's money.
        return GameScreen2.actors[0].getStat(6);
    }

    static void openShop(int choice) throws Exception {
        walkUntil(DOWN, "the shop", () -> view() != null && view().screenType == 10);
        // the held walking key may already have moved the choice; up and down stop at its ends
        key(choice == 1 ? DOWN : UP);
        key(FIRE);
        waitFor("the shop's list", () -> current() instanceof List);
    }

    @Test
    public void buySellAndTheirMessages() throws Exception {
        start(true);
        register("buyer");
        openShop(0);
        // 补 52 at 20, 补 53 at 40, 穴 40 at 60, 式 9 at 30
        choose(0);
        Object shown = current();
        command("\u4e70\u5165");
        // 480 after one item at 20, so the player starts with 500.
        waitFor("the purchase", () -> money() == 480);
        assertEquals(4, ComboTest.countOf(52));
        relisted(shown);
        choose(1);
        shown = current();
        command("\u4e70\u516510\u4e2a");
        // Ten at 40 cost 400, leaving 80.
        waitFor("ten bought", () -> money() == 80);
        assertEquals(10, ComboTest.countOf(53));
        relisted(shown);
        choose(1);
        command("\u4e70\u516510\u4e2a");
        // Ten more would cost 400 against 80, so the purchase is refused.
        assertEquals("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", alert());
        choose(0);
        command("\u4fe1\u606f");
        assertTrue(alert().startsWith("\u4ef7\u683c:20"));
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);

        // away and back again, then sell
        walkUntil(UP, "away from the shop", () -> GameScreen2.actors[0].y < 60);
        openShop(1);
        List sale = (List) current();
        int index = 0;
        while (!sale.getString(index).contains("x10")) index++;
        choose(index);
        command("\u5356\u51fa");
        waitFor("one sold", () -> ComboTest.countOf(53) == 9);
        // The money above 80 after one sale is the sale price of one item.
        int price = money() - 80;
        assertTrue(price > 0);
        relisted(sale);
        choose(index);
        command("\u5356\u51fa10\u4e2a");
        // The ten-item sale takes the 9 that are left, so ten items are sold in all.
        waitFor("the rest sold", () -> ComboTest.countOf(53) == 0);
        assertEquals(80 + 10 * price, money());
        // a full bag takes no new item
        for (int i = 2; i < 40; i++) GameScreen2.actors[0].addItem((byte) i, 1);
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);
        walkUntil(UP, "away from the shop", () -> GameScreen2.actors[0].y < 60);
        openShop(0);
        choose(2);
        command("\u4e70\u5165");
        assertEquals("\u80cc\u5305\u5df2\u6ee1", alert());
    }
}
