/*
 * Takes a freshly registered player through the attribute form and the item list in the emulator.
 * The form's StringItems are joined into one string and searched for the name and two figure
 * strings. The item list then shows ten rows, the last three being a cure with a count, a move
 * record and an entry. Each command is checked by the row text it changes, the stat it moves or
 * the alert it raises.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ItemsTest {

    /**
     * Text of row i of the List on screen; a List must be current or the cast fails.
     */
    static String entry(int i) {
        return ((List) current()).getString(i);
    }

    @Test
    public void figuresThenUseDropAndDescribeItems() throws Exception {
        start(true);
        register("keeper");
        menu(0);
        waitFor("我的属性", () -> current() instanceof Form && ((Form) current()).getTitle().equals("\u6211\u7684\u5c5e\u6027"));
        Form form = (Form) current();
        StringBuilder figures = new StringBuilder();
        for (int i = 0; i < form.size(); i++) figures.append(((StringItem) form.get(i)).getText()).append(' ');
        assertTrue(figures.toString(), figures.indexOf("keeper") >= 0 && figures.indexOf("\u751f\u547d60/100") >= 0 && figures.indexOf("\u94f6\u4e24500") >= 0);
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null && current() == GameScreen2.instance);

        menu(1);
        waitFor("我的物品", () -> current() instanceof List);
        assertEquals(10, ((List) current()).size());
        assertEquals("\u8865:\u95ed\u76ee\u517b\u795e x3", entry(7));
        assertEquals("\u62db:\u5927\u6d77\u65e0\u91cf", entry(8));
        assertEquals("\u4ee4:\u4f20\u9001\u4ee4", entry(9));
        choose(7);
        command("\u4f7f\u7528");
        // Using the cure drops its count from three to two and raises stat 3 from the form's 60 to
        // 90.
        waitFor("the cure used", () -> entry(7).endsWith("x2"));
        assertEquals(90, GameScreen2.actors[0].getStat(3));
        choose(0);
        command("\u4f7f\u7528");
        // Row 0 cannot be used, so an alert comes back instead of a change.
        assertEquals("\u65e0\u6cd5\u4f7f\u7528", alert());
        choose(0);
        command("\u4e22\u5f03");
        // Dropping from row 0 lowers its count by one rather than removing the row.
        waitFor("one move dropped", () -> entry(0).endsWith("x1"));
        choose(8);
        command("\u4e22\u5f03");
        // The move record in row 8 cannot be dropped; an alert answers instead.
        assertEquals("\u6b64\u62db\u4e0d\u80fd\u88ab\u4e22\u5f03", alert());
        choose(7);
        command("\u8be6\u7ec6\u4fe1\u606f");
        assertEquals("\u589e\u52a0\u751f\u547d\u503c30", alert());
    }
}
