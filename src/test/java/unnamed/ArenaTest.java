/*
 * Plays the arena. After registering, it creates one more combo, walks past the shop to the arena,
 * opens its form and submits a routine. Adding two combos and confirming brings the alert that
 * asks for more. A third combo and a name then submit the routine, and the submitted combo leaves
 * the player's record names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ArenaTest {

    @Test
    public void arenaInformationThenSubmitARoutineOfThreeCombos() throws Exception {
        start(true);
        register("champion");
        menu(4);
        waitFor("创建拳谱", () -> view().screenType == 5 && view().state == 1);
        ComboTest.create("\u65b0\u62db");
        walkUntil(DOWN, "the shop", () -> view() != null && view().screenType == 10);
        key(SOFT2);
        walkUntil(DOWN, "the arena", () -> view() != null && view().screenType == 12);
        waitFor("the arena's form", () -> current() instanceof Form && ((Form) current()).size() > 0);
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().startsWith("\u64c2\u53f0\u5957\u8def"));
        command("\u63d0\u4ea4\u5957\u8def");
        // Each add rebuilds the list, so relisted waits for a new List before the next choice is
        // made.
        for (int i = 0; i < 2; i++) {
            waitFor("the combos", () -> current() instanceof List && ((List) current()).getTitle().equals("\u63d0\u4ea4\u5957\u8def"));
            List combos = (List) current();
            choose(0);
            command("\u52a0\u5230\u5957\u8def");
            relisted(combos);
        }
        command("\u786e\u5b9a");
        // Two combos are too few, so the confirm brings an alert instead of the name form.
        assertEquals("\u8bf7\u63d0\u4ea43\u52305\u4e2a\u62db", alert());
        List combos = (List) current();
        choose(1);
        command("\u52a0\u5230\u5957\u8def");
        relisted(combos);
        command("\u786e\u5b9a");
        fill("\u94c1\u9635");
        command("\u786e\u5b9a");
        waitFor("the routine submitted", () -> "\u5957\u8def\u63d0\u4ea4\u5b8c\u6210".equals(view().statusText));
        // the submitted 新招 is gone from the loaded save; the protected 大海无量 stays
        assertEquals("[\u5927\u6d77\u65e0\u91cf]", GameScreen2.actors[0].getRecordNames().toString());
    }
}
