/*
 * Drives the emulated client end to end with a live peer: alpha meets beta in the world, adds beta
 * from the player list, then reopens the friends list through key '3' to mail, to message and to
 * remove beta. Screens change asynchronously, so each step waits on the current displayable, and
 * each round goes back to the world (view() null) before the friends list is opened again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FriendsTest {

    /**
     * Key '3' opens the friends list; the wait checks both type and title so that an earlier List
     * still on screen is not taken for it.
     */
    static List friends() throws Exception {
        key('3');
        waitFor("好友列表", () -> current() instanceof List && ((List) current()).getTitle().equals("\u597d\u53cb\u5217\u8868"));
        return (List) current();
    }

    @Test
    public void mailMessageAndRemoveAFriend() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        meet(beta, 0x10, 60, 60);
        key('1');
        waitFor("玩家列表", () -> current() instanceof List);
        choose(0);
        command("\u52a0\u4e3a\u597d\u53cb");
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);

        assertEquals("beta", friends().getString(0));
        choose(0);
        command("\u53d1\u4fe1");
        waitFor("the mail form", () -> current() instanceof Form && ((Form) current()).getTitle().equals("\u53d1\u9001\u4fe1\u4ef6"));
        // The mail form opens with the friend's name already in its first field.
        assertEquals("beta", ((TextField) ((Form) current()).get(0)).getString());
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);

        friends();
        choose(0);
        command("\u53d1\u6d88\u606f");
        waitFor("发送信息", () -> current() instanceof Form);
        // The message form's second item is a choice that already holds the friend's name.
        assertEquals("beta", ((ChoiceGroup) ((Form) current()).get(1)).getString(0));
        fill("\u670b\u53cb");
        command("\u53d1\u9001");
        // The message reaches beta: the first byte of what beta.await(5) returns must be 5.
        assertEquals(5, beta.await(5)[0]);

        friends();
        choose(0);
        command("\u5220\u9664");
        waitFor("no friends", () -> current() instanceof List && ((List) current()).size() == 0);
        // Removal must empty the static GameScreen2.friendIds, not only the list on screen.
        assertTrue(GameScreen2.friendIds.isEmpty());
    }
}
