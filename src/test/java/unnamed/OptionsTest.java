/*
 * Checks that the options form, opened as menu entry 8, keeps its choices. Unticking the first
 * group's first box and picking the second group's entry 1 turns off GameScreen2.showCaption, and
 * the reopened form shows both choices as they were left. Picking entry 0 again is likewise shown
 * on the next opening.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Play.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class OptionsTest {

    static Form options() throws Exception {
        menu(8);
        // Title and type are both checked so the wait cannot end on an earlier Form.
        waitFor("选项", () -> current() instanceof Form && ((Form) current()).getTitle().equals("\u9009\u9879"));
        return (Form) current();
    }

    @Test
    public void networkAndNameChoicesAreKeptAndShownAgain() throws Exception {
        start(true);
        register("chooser");
        Form form = options();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        command("\u786e\u5b9a");
        waitFor("the world", () -> view() == null);
        assertFalse(GameScreen2.showCaption);
        form = options();
        assertFalse(((ChoiceGroup) form.get(0)).isSelected(0));
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        command("\u786e\u5b9a");
        waitFor("the world", () -> view() == null);
        assertEquals(0, ((ChoiceGroup) options().get(1)).getSelectedIndex());
    }
}
