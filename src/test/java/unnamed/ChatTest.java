/*
 * Checks chat between the player alpha and a Peer named beta. Key 0 opens the send form, and the
 * message beta receives as type 5 carries alpha's color, name, the target -3 and the text. beta's
 * private reply adds beta to senderIds and turns on the status line, which key 7 turns off. Key 9
 * then answers the last sender, and # lists received messages as sender:text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ChatTest {

    /**
     * Opens the send form with the given key and waits until the screen is the form with the send
     * title.
     */
    static Form chatForm(char key) throws Exception {
        key(key);
        waitFor("发送信息", () -> current() instanceof Form && ((Form) current()).getTitle().equals("\u53d1\u9001\u4fe1\u606f"));
        return (Form) current();
    }

    @Test
    public void talkToEveryoneAnswerAPrivateMessageAndReadItAgain() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        Form form = chatForm('0');
        ChoiceGroup to = (ChoiceGroup) form.get(1);
        assertEquals("\u6240\u6709\u4eba", to.getString(0));
        assertEquals("\u5e2e\u4f1a", to.getString(1));
        fill("\u5927\u5bb6\u597d");
        command("\u53d1\u9001");
        DataInputStream in = Peer.in(beta.await(5));
        assertEquals(GameScreen2.actors[0].color, in.readInt());
        assertEquals("alpha", in.readUTF());
        // -3 is the target sent for the first choice, everyone. The name and int after it are
        // skipped.
        assertEquals(-3, in.readInt());
        in.readUTF();
        in.readInt();
        assertEquals("\u5927\u5bb6\u597d", in.readUTF());

        // A type-5 message from beta, addressed to alpha's color, with the text that later shows
        // as beta:text.
        beta.send(5, -1, "", GameScreen2.actors[0].color, "", -1, "\u4f60\u597d");
        waitFor("the reply list", () -> GameScreen2.senderIds.contains(new Integer(beta.id)));
        assertTrue(GameScreen2.showStatus);
        key('7');
        assertFalse(GameScreen2.showStatus);
        form = chatForm('9');
        assertEquals("beta", ((ChoiceGroup) form.get(1)).getString(0));
        fill("\u56de\u590d");
        command("\u53d1\u9001");
        in = Peer.in(beta.await(5));
        in.readInt();
        in.readUTF();
        // The reply's target is beta's id, taken from the list of senders.
        assertEquals(beta.id, in.readInt());

        key('#');
        waitFor("查看消息", () -> current() instanceof Form && ((Form) current()).getTitle().equals("\u67e5\u770b\u6d88\u606f"));
        assertEquals("beta:\u4f60\u597d", ((StringItem) ((Form) current()).get(0)).getText());
    }
}
