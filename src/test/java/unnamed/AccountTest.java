/*
 * Plays the account flow through the emulator's UI with Play's helpers. It registers a new name,
 * then registers the same name again to get the taken-name answer, then logs in with a wrong
 * password, then with the right one into the world. key, fill and command drive the forms, and
 * waitFor polls the open view's status text for each answer from the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class AccountTest {

    @Test
    public void registerTakenNameWrongPasswordThenLogin() throws Exception {
        start(true);
        register("hero");
        // the package's start tile (3, 8)
        assertEquals(36, GameScreen2.actors[0].x);
        assertEquals(48, GameScreen2.actors[0].y);
        assertEquals("hero", GameScreen2.actors[0].name);
        quitToLobby();

        // The true argument registers instead of logging in, as the login further down passes
        // false.
        enter("hero", "other", true);
        waitFor("the taken-name answer", () -> "\u8be5\u7528\u6237\u540d\u5df2\u88ab\u4f7f\u7528".equals(view().statusText));
        key(SOFT2);
        fill();
        command("\u8fd4\u56de");
        toLobby();

        enter("hero", "wrong", false);
        waitFor("the wrong-password message", () -> "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef".equals(view().statusText));
        key(SOFT2);
        Form form = fill();
        // the form remembers what was typed last
        assertEquals("hero", ((TextField) form.get(0)).getString());
        assertEquals("wrong", ((TextField) form.get(1)).getString());
        fill("hero", "pw");
        command("\u767b\u9646");
        inWorld();
        assertEquals("hero", GameScreen2.actors[0].name);
    }
}
