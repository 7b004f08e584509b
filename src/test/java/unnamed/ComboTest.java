/*
 * Plays the combo builder. Menu 4 opens the creation screen, DOWN picks the body slot's next move,
 * and create names and confirms the combo. countOf finds a move in the player's first list and
 * returns its count from the second list, or 0 when the move is not held. After the first combo,
 * moves 1, 8 and 24 are left at 1, 0 and 0, and after a second combo the next try fails with the
 * incomplete-set popup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

import pip.kWulinMIDlet;

public class ComboTest {

    static int countOf(int id) {
        byte[] ids = (byte[]) GameScreen2.actors[0].lists[0];
        int i = kWulinMIDlet.indexOf(ids, id);
        return i < 0 ? 0 : kWulinMIDlet.valueAt((byte[]) GameScreen2.actors[0].lists[1], i);
    }

    /**
     * SOFT1 and FIRE lead to the naming form, and the helper returns only once the world is back.
     */
    static void create(String name) throws Exception {
        key(SOFT1);
        key(FIRE);
        fill(name);
        command("\u786e\u5b9a");
        waitFor("the world", () -> view() == null);
    }

    @Test
    public void pickMovesNameTheComboThenRunOutOfMoves() throws Exception {
        start(true);
        register("smith");
        menu(4);
        waitFor("创建拳谱", () -> view().screenType == 5 && view().state == 1);
        // statValues is private, so reflection reads it to see that the figures shown change with
        // the pick.
        Field figures = GameScreen.class.getDeclaredField("statValues");
        figures.setAccessible(true);
        int[] before = ((int[]) figures.get(view())).clone();
        // the body slot's next move: 1 instead of 0
        key(DOWN);
        assertFalse(Arrays.equals(before, (int[]) figures.get(view())));
        create("\u65b0\u62db");
        // The new combo joins the one already held, making two.
        assertEquals(2, GameScreen2.actors[0].count(3));
        assertTrue(GameScreen2.actors[0].getRecordNames().contains("\u65b0\u62db"));
        assertEquals(1, countOf(1));
        assertEquals(0, countOf(8));
        assertEquals(0, countOf(24));

        menu(4);
        waitFor("创建拳谱", () -> view().screenType == 5 && view().state == 1);
        create("\u7b2c\u4e8c\u62db");
        // the arm and leg moves are used up now
        Set<String> popups = popupsUntil("the incomplete set", () -> {
            // Reopens the builder whenever the world is back with no popup, until some popup
            // appears.
            if (view() == null && GameScreen2.popupQueue.isEmpty()) menu(4);
            return !GameScreen2.popupQueue.isEmpty();
        });
        assertTrue(popups.toString(), popups.contains("\u5f0f\u4e0d\u5168,\u65e0\u6cd5\u521b\u5efa\u62db"));
    }
}
