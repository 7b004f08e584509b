package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pip.kWulinMIDlet;

public class NoticesTest {

    static void inject(byte[] packet) {
        PacketClient.receivedPackets.addElement(packet);
        PacketClient.receivedPackets.addElement(new Integer(-1));
    }

    @Test
    public void timeSaveTaskAndSessionPushes() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        // the answer to a poll: the server's time in seconds
        byte[] time = beta.send(90).get(0);
        inject(time);
        waitFor("the server's time", () -> GameScreen2.lastFrameTime == Peer.in(time).readInt() * 1000L);

        // alpha's paid mail, taken by beta: the fee comes back to alpha as a pushed save
        menu(7);
        waitFor("the mailbox", () -> current() instanceof List);
        command("\u53d1\u9001\u4fe1\u4ef6");
        fill();
        mailFirstItem("beta", "\u8d27", "100");
        DataInputStream in = Peer.in(beta.send(53, -1, (short) 6, 0).get(0));
        in.skip(14);
        beta.send(57, in.readInt(), beta.save);
        waitFor("the fee", () -> GameScreen2.actors[0].getStat(6) == 600);
        key(SOFT1);
        waitFor("the mailbox", () -> current() instanceof List);
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);

        // a task record pushed: it replaces the task's, and is acknowledged
        kWulinMIDlet.applyRecord(kWulinMIDlet.parseRecord(new java.io.ByteArrayInputStream(
                Peer.payload((short) 5, "old", (byte) 0, (short) -1, new byte[0], (byte) 0, (short) -1, (short) 0, false))));
        inject(Peer.payload((byte) 92, (byte) 1, Peer.payload((short) 5, "new", (byte) 0, (short) -1, new byte[0], (byte) 0, (short) -1, (short) 0, false)));
        waitFor("the task replaced", () -> kWulinMIDlet.taskNames.contains("new"));

        // the same account logged in elsewhere: back to the lobby
        beta.send(1, "alpha", "pw", 2055, true, "peer", "stand-in");
        waitFor("the lobby", () -> view() != null && view().screenType == 3 && GameScreen2.popupQueue.isEmpty());
        toLobby();
        // a push that says so ends the MIDlet
        inject(Peer.payload((byte) 91, "bye", true));
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof kWulinMIDlet));
        assertTrue(PacketClient.instance == null);
    }
}
