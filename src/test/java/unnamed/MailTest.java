/*
 * Works the mailbox from both ends: beta, a peer client, sends alpha three mails with attachments,
 * and alpha refuses, takes or deletes them through the UI. Alpha then sends mail; invalid forms
 * are checked to raise no overlay, and a valid one is checked by asking the server as beta.
 * mailbox(size) waits for both title and row count, so each step goes on only after the list has
 * refreshed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MailTest {

    static List mailbox(int size) throws Exception {
        waitFor("the mailbox", () -> current() instanceof List && ((List) current()).getTitle().equals("\u98de\u9e3d\u4f20\u4e66")
                && ((List) current()).size() == size);
        return (List) current();
    }

    static void open(int index) throws Exception {
        choose(index);
        command("\u67e5\u770b");
        waitFor("the mail", () -> current() instanceof Form && ((Form) current()).getTitle().equals("\u4fe1\u4ef6\u5185\u5bb9"));
    }

    /**
     * A refused send raises no overlay: after 300 ms overlayState must still be 0.
     */
    static void sendFails() throws Exception {
        command("\u53d1\u9001");
        Thread.sleep(300);
        assertEquals(0, view().overlayState);
    }

    @Test
    public void readTakeDeleteAndSendMail() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        // The mails are listed newest first, so this paid one ends up at index 2 and the item gift
        // at index 0.
        beta.send(51, -1, "", "alpha", "\u8d27", "\u8981\u4ed8\u8d39", new byte[] { 1, 53 }, 1000, beta.save);
        beta.send(51, -1, "", "alpha", "\u793c", "\u9001\u94b1", new byte[] { 0, 0, 0, 0, 50 }, 0, beta.save);
        beta.send(51, -1, "", "alpha", "\u7269", "\u9001\u7269", new byte[] { 1, 54 }, 0, beta.save);
        menu(7);
        assertEquals("\u7269", mailbox(3).getString(0));
        // the fee is more than alpha has
        open(2);
        command("\u63d0\u53d6\u9644\u4ef6");
        assertEquals("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", alert());
        command("\u8fd4\u56de");
        mailbox(3);
        open(1);
        command("\u63d0\u53d6\u9644\u4ef6");
        // The money attachment adds 50 to alpha's 500.
        waitFor("the gift", () -> GameScreen2.actors[0].getStat(6) == 550);
        mailbox(3);
        // a full bag refuses an item
        for (int i = 2; i < 40; i++) GameScreen2.actors[0].addItem((byte) i, 1);
        open(0);
        command("\u63d0\u53d6\u9644\u4ef6");
        assertEquals("\u4f60\u7684\u7269\u54c1\u5df2\u6ee1", alert());
        command("\u8fd4\u56de");
        mailbox(3);
        choose(0);
        command("\u5220\u9664");
        mailbox(2);

        command("\u53d1\u9001\u4fe1\u4ef6");
        // Each of these forms is refused: the first has no recipient, and the next two put a
        // number in only one of the last two fields.
        fill("", "\u4fe1", "\u5185\u5bb9", "", "");
        sendFails();
        fill("beta", "\u4fe1", "\u5185\u5bb9", "", "9999");
        sendFails();
        fill("beta", "\u4fe1", "\u5185\u5bb9", "10", "");
        sendFails();
        mailFirstItem("beta", "\u4fe1", "");
        // the server's save has the move gone: one of the two left
        assertEquals(1, ComboTest.countOf(0));
        // Kind 53 lists beta's mail; after 12 skipped bytes the short is the mail count, 1,
        // followed by the mail's id.
        DataInputStream in = Peer.in(beta.send(53, -1, (short) 6, 0).get(0));
        in.skip(12);
        assertEquals(1, in.readShort());
        int id = in.readInt();
        in = Peer.in(beta.send(55, id).get(0));
        in.readInt();
        assertEquals("alpha", in.readUTF());
        in.readUTF();
        byte[] attachment = new byte[in.readShort()];
        in.readFully(attachment);
        assertArrayEquals(new byte[] { 1, 0 }, attachment);

        // a money gift leaves alpha's money in the server's save
        key(SOFT1);
        mailbox(2);
        // Money is read after the earlier gift, so the check is exactly 30 off this value once the
        // success status shows.
        int money = GameScreen2.actors[0].getStat(6);
        command("\u53d1\u9001\u4fe1\u4ef6");
        fill("beta", "\u793c", "\u94b1", "", "30");
        command("\u53d1\u9001");
        waitFor("the gift sent", () -> "\u4fe1\u4ef6\u53d1\u9001\u6210\u529f".equals(view().statusText));
        assertEquals(money - 30, GameScreen2.actors[0].getStat(6));
    }
}
