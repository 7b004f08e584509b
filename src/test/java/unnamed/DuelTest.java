/*
 * Plays duels between alpha and a Peer named beta, with each message type given by its number.
 * challenge() opens the bet screen from the player list, raises the bet to 100 with UP, sends it,
 * reads beta's copy as type 20 and waits until the view holds the same request id. The test runs
 * its cases in order: beta refuses, alpha cancels, alpha refuses beta's challenge and then is busy
 * while a menu is open, and finally a duel where beta sends a move each round, won for the stake.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.io.DataInputStream;
import java.util.Set;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class DuelTest {

    /**
     * beta's nine stats as sent in its challenges, in the same order as a Unit's stats.
     */
    static final int[] BETA = { 1, 10, 10, 60, 100, 0, 500, 0, 0 };

    /** From the player list: 决斗, a bet of 100, and the challenge; returns its id as beta sees it. */
    static int challenge(Peer beta) throws Exception {
        key('1');
        waitFor("玩家列表", () -> current() instanceof List);
        choose(0);
        command("\u51b3\u6597");
        waitFor("the bet", () -> view().screenType == 14 && view().state == 1);
        key(UP);
        assertEquals(100, view().bet);
        key(SOFT1);
        // Type 20 as beta reads it: alpha's name, two ints, the stats array, the bet as a short
        // and the request id.
        DataInputStream in = Peer.in(beta.await(20));
        assertEquals("alpha", in.readUTF());
        in.readInt();
        in.readInt();
        PacketClient.readIntArray(in);
        assertEquals(100, in.readShort());
        int id = in.readInt();
        waitFor("the challenge's id", () -> view().requestId == id);
        return id;
    }

    @Test
    public void refuseCancelBusyThenFightForTheStake() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        meet(beta, 0x10, 60, 60);
        int id = challenge(beta);
        // Type 22 refuses: a short, the refusal text and the request id.
        beta.send(22, (short) 0, "beta\u62d2\u7edd\u4f60\u7684\u8bf7\u6c42", id);
        waitFor("the refusal", () -> view().state == 5 && "beta\u62d2\u7edd\u4f60\u7684\u8bf7\u6c42".equals(view().statusText));
        key(SOFT1);
        waitFor("the world", () -> view() == null);

        int cancelled = challenge(beta);
        key(SOFT2);
        // Type 21 cancels: an int, then the id of the cancelled challenge.
        DataInputStream in = Peer.in(beta.await(21));
        in.readInt();
        assertEquals(cancelled, in.readInt());
        waitFor("the world", () -> view() == null);

        // beta's challenges: refused, then turned down as busy
        beta.send(20, "", -1, GameScreen2.actors[0].color, BETA, (short) 50, -1);
        // Type 29 tells beta the id of its own incoming challenge, which alpha's refusal must
        // carry back.
        int incoming = Peer.in(beta.await(29)).readInt();
        waitFor("beta's challenge", () -> view() != null && view().screenType == 14 && view().state == 2);
        key(SOFT2);
        in = Peer.in(beta.await(22));
        in.readShort();
        assertEquals("alpha\u62d2\u7edd\u4f60\u7684\u8bf7\u6c42", in.readUTF());
        assertEquals(incoming, in.readInt());
        // With a menu open, alpha is busy, so beta's next challenge is turned down with the busy
        // text and no screen.
        menu(0);
        beta.send(20, "", -1, GameScreen2.actors[0].color, BETA, (short) 50, -1);
        in = Peer.in(beta.await(22));
        in.readShort();
        assertEquals("\u5bf9\u65b9\u6b63\u5728\u5fd9\u788c", in.readUTF());
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);

        int duel = challenge(beta);
        // Type 23 accepts the duel with beta's name, id and stats, and the duel starts as battle
        // type 1.
        beta.send(23, duel, "beta", beta.id, BETA, (short) 0);
        waitFor("the duel", () -> view().screenType == 13 && view().battleType == 1);
        // Stat 6 is 400 while the bet of 100 is held, and after the win it is 600, which is 200
        // more.
        assertEquals(400, GameScreen2.actors[0].getStat(6));
        Set<String> popups = popupsUntil("the duel's end", () -> {
            if (view() != null && view().screenType == 13 && view().state == 1) {
                // Each player turn picks UP and confirms with FIRE, then beta sends type 25 for
                // the same round with its move record.
                short round = view().round;
                key(UP);
                key(FIRE);
                // beta's move record uses the seven-byte layout, and its last two bytes give a
                // durability of 0x1388, which is 5000.
                beta.send(25, duel, round, "\u62f3", new byte[] { 1, 9, 9, 25, 25, 0x13, (byte) 0x88 }, GameScreen2.actors[0].color);
            }
            // A List shown during the duel is confirmed so that the loop can go on.
            if (current() instanceof List) command("\u786e\u8ba4");
            return view() == null && !GameScreen2.popupQueue.isEmpty();
        });
        assertTrue(popups.toString(), popups.contains("\u6218\u6597\u80dc\u5229\u5f97\u5230100\u94b1"));
        assertEquals(600, GameScreen2.actors[0].getStat(6));
        assertEquals(10, GameScreen2.actors[0].getStat(7));
    }
}
