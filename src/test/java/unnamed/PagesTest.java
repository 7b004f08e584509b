package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class PagesTest {

    static String pageText() throws Exception {
        Field lines = TextPage.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join(" ", (String[]) lines.get(current()));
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
        assertEquals(0, view().state);
        key(DOWN);
        key(FIRE);
        waitFor("the about page", () -> current() instanceof TextPage);
        assertTrue(pageText(), pageText().contains("about"));
    }
}
