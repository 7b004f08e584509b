/*
 * Checks the player list with a second player placed on the stage. It checks the list entry and
 * the message form, which names that player. Adding the friend once works, and a second add
 * alerts. Padding the friend list alerts again, and the duel command opens the duel screen aimed
 * at the peer's id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayerListTest {

    static void players() throws Exception {
        // Key '1' is what opens the player list in the world.
        key('1');
        waitFor("玩家列表", () -> current() instanceof List && ((List) current()).getTitle().equals("\u73a9\u5bb6\u5217\u8868"));
    }

    @Test
    public void nearbyPlayersMessageBefriendAndChallenge() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        // meet keeps reporting the peer's position until this client shows it, so the list has an
        // entry.
        meet(beta, 0x10, 60, 60);
        players();
        assertEquals("[1]beta", ((List) current()).getString(0));
        choose(0);
        command("\u53d1\u9001\u6d88\u606f");
        waitFor("发送信息", () -> current() instanceof Form);
        assertEquals("beta", ((ChoiceGroup) ((Form) current()).get(1)).getString(0));
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);

        players();
        choose(0);
        command("\u52a0\u4e3a\u597d\u53cb");
        // Read right after the command with no wait, so the friend is added at once on the client.
        assertEquals("[beta]", GameScreen2.friendNames.toString());
        command("\u52a0\u4e3a\u597d\u53cb");
        assertEquals("\u5df2\u7ecf\u5728\u597d\u53cb\u5217\u8868\u4e2d\u4e86", alert());
        // With beta these 14 make 15 names, enough for the next add to be refused.
        for (int i = 0; i < 14; i++) {
            GameScreen2.friendIds.addElement(new Integer(i));
            GameScreen2.friendNames.addElement("f" + i);
        }
        command("\u52a0\u4e3a\u597d\u53cb");
        assertEquals("\u597d\u53cb\u5217\u8868\u5df2\u7ecf\u6ee1\u4e86", alert());
        command("\u51b3\u6597");
        waitFor("the duel screen", () -> view().screenType == 14 && view().state == 1 && view().targetId == beta.id);
    }
}
