/*
 * Opens the help and about pages from the lobby menu and checks their text, read from TextPage's
 * private lines field. It then checks scrolling on a built 41-line page by painting it to an image
 * and looking for dark pixels in its top and bottom line bands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class PagesTest {

    /**
     * Joins the private lines array of the current screen, which must be a TextPage.
     */
    static String pageText() throws Exception {
        Field lines = TextPage.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join(" ", (String[]) lines.get(current()));
    }

    /** Whether the page, painted, shows dark pixels in rows from to to. */
    static boolean inked(TextPage page, int from, int to) {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(page.getWidth(), page.getHeight());
        page.paint(shot.getGraphics());
        // The band has to - from full-width rows, so from must be below to.
        int[] rows = new int[page.getWidth() * (to - from)];
        shot.getRGB(rows, 0, page.getWidth(), 0, from, page.getWidth(), to - from);
        // Only the low (blue) byte is tested, and below 0x80 counts as ink against the page's
        // light background.
        for (int p : rows) if ((p & 0xff) < 0x80) return true;
        return false;
    }

    @Test
    public void helpAndAboutShowTheDownloadedTextAndReturnToTheMenu() throws Exception {
        start(true);
        toLobby();
        key(DOWN);
        key(FIRE);
        waitFor("the help page", () -> current() instanceof TextPage);
        assertTrue(pageText(), pageText().contains("help"));
        command("\u8fd4\u56de");
        waitFor("the canvas", () -> current() == GameScreen2.instance);
        // Back from the help page, the lobby view's state is 0 again.
        assertEquals(0, view().state);
        key(DOWN);
        key(FIRE);
        waitFor("the about page", () -> current() instanceof TextPage);
        assertTrue(pageText(), pageText().contains("about"));
        // a page taller than the screen opens at its first line, and down scrolls to its last
        StringBuilder body = new StringBuilder("A");
        // 'A', 40 newlines and 'Z' make 41 lines, taller than the screen, so 'Z' starts out of
        // view.
        for (int i = 0; i < 40; i++) body.append('\n');
        TextPage page = new TextPage(GameScreen2.instance, "", body.append('Z').toString());
        GameScreen2.display.setCurrent(page);
        waitFor("the long page", () -> current() == page);
        int line = Sprite.font.getHeight(), height = page.getHeight();
        assertTrue(inked(page, 0, line));
        assertFalse(inked(page, height - line, height));
        // One short DOWN press per line, 41 in all, scrolls at least as far as the last line.
        for (int i = 0; i < 41; i++) hold(DOWN, 5);
        waitFor("the last line", () -> inked(page, height - line, height));
    }
}
