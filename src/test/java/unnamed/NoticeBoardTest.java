/*
 * Works the notice board reached by walking LEFT: an empty board refuses paging, six notices are
 * posted, and the two pages then hold five and one. board() waits for a List with no overlay, and
 * page() also waits for a new List whose noticePage matches. Each command is therefore checked
 * only after the server's answer has replaced the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class NoticeBoardTest {

    static List board() throws Exception {
        waitFor("the board", () -> current() instanceof List && view().overlayState == 0);
        return (List) current();
    }

    static void page(String command, int page) throws Exception {
        List before = board();
        command(command);
        // current() != before ensures that a fresh List has arrived rather than the one the
        // command was given on.
        waitFor("page " + page, () -> current() != before && board().size() >= 0 && view().noticePage == page);
    }

    @Test
    public void postPageOpenAndTheLastPageMessage() throws Exception {
        start(true);
        register("reader");
        walkUntil(LEFT, "the notice board", () -> view() != null && view().screenType == 11);
        assertEquals(0, board().size());
        command("\u4e0b\u4e00\u9875");
        assertEquals("\u5df2\u7ecf\u5230\u8fbe\u6700\u540e\u4e00\u9875", alert());
        for (int i = 1; i <= 6; i++) {
            board();
            command("\u53d1\u5e03");
            fill("\u516c\u544a" + i, "\u5185\u5bb9" + i);
            command("\u53d1\u9001");
        }
        board();
        page("\u5237\u65b0", 0);
        // Six posts at five per page: page 0 holds notices 6 down to 2, page 1 holds notice 1
        // alone, and a further next is refused.
        assertEquals(5, board().size());
        assertEquals("\u516c\u544a6", board().getString(0));
        page("\u4e0b\u4e00\u9875", 1);
        assertEquals("\u516c\u544a1", board().getString(0));
        command("\u4e0b\u4e00\u9875");
        assertEquals("\u5df2\u7ecf\u5230\u8fbe\u6700\u540e\u4e00\u9875", alert());
        page("\u4e0a\u4e00\u9875", 0);
        page("\u4e0b\u4e00\u9875", 1);
        page("\u9996\u9875", 0);
        // Row 1 of page 0 is the fifth notice, so its text holds the fifth body.
        choose(1);
        command("\u6253\u5f00");
        waitFor("the notice", () -> current() instanceof Form);
        String text = ((StringItem) ((Form) current()).get(0)).getText();
        assertTrue(text, text.contains("\u5185\u5bb95"));
        command("\u8fd4\u56de");
        board();
    }
}
