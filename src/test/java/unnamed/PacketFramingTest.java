/*
 * Tests PacketClient's wire format directly, with no server. buildFrame puts a type byte, an int
 * length and a zero byte before the payload, and writePacket wraps a frame in a UWAP1 header
 * carrying session, request id and length. parsePackets reads such blocks back, keeping the first
 * session and putting the type before each payload. Private members are reached by reflection; the
 * last tests cover the outgoing queue's request ids and how processReceived pairs each received
 * packet with the Integer id after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class PacketFramingTest {

    /**
     * Finds a private PacketClient method by its exact parameter types, opens it and invokes it;
     * anything the method throws comes back wrapped in InvocationTargetException.
     */
    static Object call(Object client, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = PacketClient.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(client, args);
    }

    /**
     * Builds a frame from raw payload bytes so that whole frames can be compared byte for byte.
     */
    static byte[] frame(int type, byte... payload) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(payload, 0, payload.length);
        return PacketClient.buildFrame(buffer, (byte) type);
    }

    @Test
    public void buildFrameAndWritePacketLayOutTheRequest() throws Exception {
        byte[] frame = frame(7, (byte) 1, (byte) 2);
        // The length 8 counts the whole frame: 1 type byte, 4 length bytes, 1 zero byte and the 2
        // payload bytes.
        assertArrayEquals(new byte[] { 7, 0, 0, 0, 8, 0, 1, 2 }, frame);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        call(new PacketClient("x"), "writePacket", new Class<?>[] { byte[].class, int.class, DataOutputStream.class }, frame, 5, new DataOutputStream(body));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        byte[] header = new byte[5];
        in.readFully(header);
        // A new client sends session 0, then the request id 5; the length counts the 19 header
        // bytes (5 + 4 + 4 + 4 + 2) and the frame, but not the trailing zero byte.
        assertEquals("UWAP1", new String(header));
        assertEquals(0, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals(19 + frame.length, in.readInt());
        assertEquals(1, in.readShort());
        byte[] packet = new byte[frame.length];
        in.readFully(packet);
        assertArrayEquals(frame, packet);
        assertEquals(0, in.readByte());
        assertEquals(0, in.available());
    }

    /**
     * Builds a reply block in the layout parsePackets reads: the 19-byte header with length 0,
     * then type 13, the declared length, a zero byte, the payload and a closing zero byte.
     */
    static byte[] block(int session, int requestId, int declared, byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("UWAP1".getBytes());
        out.writeInt(session);
        out.writeInt(requestId);
        out.writeInt(0);
        out.writeShort(1);
        out.writeByte(13);
        out.writeInt(declared);
        out.writeByte(0);
        out.write(payload);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void parsePacketsKeepsTheFirstSessionAndPrependsTheType() throws Exception {
        PacketClient client = new PacketClient("x");
        Class<?>[] types = { DataInputStream.class, Vector.class };
        Vector packets = new Vector();
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(block(42, 3, 8, new byte[] { 9, 8 }));
        two.write(block(77, -1, 7, new byte[] { 6 }));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(two.toByteArray()));
        // Each call reads one block and returns its request id: 3, then -1.
        assertEquals(3, call(client, "parsePackets", types, in, packets));
        assertEquals(-1, call(client, "parsePackets", types, in, packets));
        // The type byte 13 is put before each payload; declared 8 matches 1 + 4 + 1 + 2 payload
        // bytes, as in buildFrame's count, and 7 matches the 1-byte payload.
        assertArrayEquals(new byte[] { 13, 9, 8 }, (byte[]) packets.elementAt(0));
        assertArrayEquals(new byte[] { 13, 6 }, (byte[]) packets.elementAt(1));
        // the session of the first block is kept for the requests that follow
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        call(client, "writePacket", new Class<?>[] { byte[].class, int.class, DataOutputStream.class }, frame(90), -1, new DataOutputStream(body));
        // Bytes 5 to 8 of the next request hold the session: 42 from the first block, not 77 from
        // the second.
        assertEquals(42, new DataInputStream(new ByteArrayInputStream(body.toByteArray(), 5, 4)).readInt());
    }

    @Test
    public void parsePacketsRefusesALengthPastTheBody() throws Exception {
        // Declared 50 against a 2-byte payload: reading runs past the block, and the EOFException
        // comes back as the cause.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(block(1, 0, 50, new byte[] { 1, 2 })));
        try {
            call(new PacketClient("x"), "parsePackets", new Class<?>[] { DataInputStream.class, Vector.class }, in, new Vector());
            fail("a packet longer than the body was read");
        } catch (InvocationTargetException e) {
            assertEquals(EOFException.class, e.getCause().getClass());
        }
    }

    @Test
    public void aGivenRequestIdIsQueuedWithItsPacket() throws Exception {
        PacketClient client = new PacketClient("x");
        // enqueueWithId queues 12 as given, while enqueue picks its own id.
        client.enqueueWithId(new ByteArrayOutputStream(), (byte) 93, 12);
        client.enqueue(new ByteArrayOutputStream(), (byte) 90);
        java.lang.reflect.Field ids = PacketClient.class.getDeclaredField("outgoingIds");
        ids.setAccessible(true);
        Vector queued = (Vector) ids.get(client);
        assertEquals(2, queued.size());
        assertEquals(12, ((Integer) queued.elementAt(0)).intValue());
        // the client's own requests are numbered apart, and apart from an idle screen's 0
        int first = ((Integer) queued.elementAt(1)).intValue();
        int next = client.enqueue(new ByteArrayOutputStream(), (byte) 90);
        assertTrue(first + " then " + next, first > 0 && next > 0 && next != first);
    }

    @Test
    public void aPushedTaskRecordIsAcknowledgedWithItsKindAndRecord() throws Exception {
        PacketClient.instance = new PacketClient("x");
        // Kind 1 with a 2-byte record and id 12 is queued as a kind-93 frame whose payload is the
        // kind, the record length as a short (0, 2) and the record.
        GameScreen2.sendPacket((byte) 1, new byte[] { 7, 8 }, 12);
        java.lang.reflect.Field packets = PacketClient.class.getDeclaredField("outgoingPackets");
        packets.setAccessible(true);
        assertArrayEquals(frame(93, (byte) 1, (byte) 0, (byte) 2, (byte) 7, (byte) 8), (byte[]) ((Vector) packets.get(PacketClient.instance)).elementAt(0));
    }

    @Test
    public void answersWithNoScreenOpenAreSkippedAndAPacketWaitsForItsId() throws Exception {
        GameScreen2.currentView = null;
        Vector received = PacketClient.receivedPackets;
        // a notice page and a notice, answered once their screen has closed
        received.addElement(new byte[] { 10 });
        received.addElement(new Integer(3));
        received.addElement(new byte[] { 13, 0, 1, 'x' });
        received.addElement(new Integer(3));
        // processReceived takes the queue as packet and Integer id pairs, so these four elements
        // make two answers and all four are removed.
        PacketClient.processReceived();
        assertEquals(0, received.size());
        // the network thread has added a packet and not yet its request id
        received.addElement(new byte[] { 90, 0, 0, 0, 5 });
        // A packet whose id has not yet been added is left in place until the id arrives.
        PacketClient.processReceived();
        assertEquals(1, received.size());
        received.addElement(new Integer(-1));
        PacketClient.processReceived();
        // Kind 90 carries seconds as an int: 5 becomes 5000 ms in lastFrameTime.
        assertEquals(5000L, GameScreen2.lastFrameTime);
    }
}
