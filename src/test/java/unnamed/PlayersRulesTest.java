package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayersRulesTest {

    @BeforeClass
    public static void device() throws Exception {
        // the emulator's device and its frame loop, in the lobby
        Play.start(false);
        GameScreen2.actors[0] = new Unit((byte) 3);
        GameScreen2.actors[0].color = 7;
        GameScreen2.stageCode = 0x10;
    }

    @Test
    public void theReplyListKeepsTheLastFivePrivateSenders() throws Exception {
        GameScreen2.senderIds.removeAllElements();
        GameScreen2.senderNames.removeAllElements();
        java.util.Vector batch = new java.util.Vector();
        for (int sender = 1; sender <= 6; sender++) {
            batch.addElement(Peer.payload((byte) 5, sender, "s" + sender, 7, "", -1, "hi"));
            batch.addElement(new Integer(-1));
        }
        // a channel message and a second one from a sender already listed change nothing
        batch.addElement(Peer.payload((byte) 5, 9, "s9", -3, "", -1, "all"));
        batch.addElement(new Integer(-1));
        batch.addElement(Peer.payload((byte) 5, 6, "s6", 7, "", -1, "again"));
        batch.addElement(new Integer(-1));
        // the frame loop takes them, as it takes what the network thread receives
        PacketClient.receivedPackets.addAll(batch);
        Play.waitFor("the packets taken", () -> PacketClient.receivedPackets.isEmpty());
        assertEquals("[s2, s3, s4, s5, s6]", GameScreen2.senderNames.toString());
        assertEquals(new Integer(2), GameScreen2.senderIds.elementAt(0));
    }

    @Test
    public void actorRecordsAddUpdateAndRemovePlayers() {
        GameScreen2.activeActors.removeAllElements();
        // frame 2 and direction 1 ride in the top bits of x and y
        GameScreen2.updateActorRecord(5, "b", (short) 3, (short) 0x10, (short) (0x8000 | 100), (short) (0x4000 | 50), (byte) 0, "guild", "title", 1);
        Unit b = GameScreen2.findActiveActor(5);
        assertEquals(100, b.x);
        assertEquals(50, b.y);
        assertEquals(2, b.frame);
        assertEquals(1, b.direction);
        assertEquals(3, b.getStat(0));
        GameScreen2.updateActorRecord(5, "b2", (short) 4, (short) 0x10, (short) 120, (short) (0xc000 | 60), (byte) 0, "g", "t", 2);
        assertEquals(1, GameScreen2.activeActors.size());
        assertEquals("b2", b.name);
        assertEquals(120, b.x);
        assertEquals(60, b.y);
        // an update keeps the frame and direction it had
        assertEquals(1, b.direction);
        assertEquals(2, b.getStat(1));
        GameScreen2.updateActorRecord(5, "b2", (short) 4, (short) 0x11, (short) 0, (short) 0, (byte) 0, "", "", 0);
        assertNull(GameScreen2.findActiveActor(5));
    }
}
