/*
 * Plays a second player over HTTP against the game server that Play.start opens on port 7071. The
 * constructor logs in with packet type 17 and keeps the returned id and save bytes, and quit sends
 * them back with type 14. Every request goes through send, which wraps one packet in an envelope,
 * posts it, and splits the reply into packets whose byte 0 is the type. send also takes over the
 * session from each reply and appends every packet to received, which await searches while polling
 * with type 90.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stub.GameServer;

/** A second player, played through the protocol against the stand-in. */
public class Peer {

    /**
     * session starts at 0 for the login and is replaced by the value each reply envelope carries,
     * so later requests reuse it.
     */
    public int session, id;
    public final String name;
    public byte[] save;
    /** Every packet received so far: its type, then its payload. */
    public final List<byte[]> received = new ArrayList<byte[]>();

    public Peer(String name) throws Exception {
        this.name = name;
        // Only the first answer packet is read; in() steps past its type byte.
        DataInputStream reply = in(send(17, name, "pw", (short) 0, 2055, "peer", "0").get(0));
        id = reply.readInt();
        reply.readInt();
        reply.readUTF();
        reply.readShort();
        reply.readUTF();
        // The save is a block prefixed by its short length, kept to be sent back unchanged by
        // quit.
        save = new byte[reply.readShort()];
        reply.readFully(save);
    }

    public void quit() throws Exception {
        send(14, id, 2055, (short) 0, (short) 0, save, new byte[0], new byte[0], new byte[0], true);
    }

    public static DataInputStream in(byte[] packet) {
        // Offset 1 drops the type byte that send puts at index 0.
        return new DataInputStream(new ByteArrayInputStream(packet, 1, packet.length - 1));
    }

    /** A payload in the protocol's field layout, written as the stand-in writes its own. */
    public static byte[] payload(Object... fields) {
        return new GameServer.Out().put(fields).done();
    }

    /** Sends one packet, and returns the packets of the answer. */
    public List<byte[]> send(int type, Object... fields) throws Exception {
        byte[] payload = payload(fields);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7071/entry").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        out.write("UWAP1".getBytes());
        out.writeInt(session);
        out.writeInt(0);
        out.writeInt(25 + payload.length);
        out.writeShort(1);
        out.writeByte(type);
        // The packet length counts the type byte, this int and the zero flag byte (6) plus the
        // payload, but not the trailing byte.
        out.writeInt(payload.length + 6);
        out.writeByte(0);
        out.write(payload);
        out.writeByte(0);
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        // The whole body is read first, so available() below counts only the body's bytes.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        in = new DataInputStream(new ByteArrayInputStream(body));
        List<byte[]> packets = new ArrayList<byte[]>();
        // A body may hold several envelopes, each with its own count of packets.
        while (in.available() > 0) {
            in.skip(5);
            session = in.readInt();
            in.skip(8);
            for (int n = in.readShort(); n > 0; n--) {
                byte t = in.readByte();
                // With a 10-byte payload the length reads 16, so p gets 11 bytes: the type at
                // index 0, then the payload.
                byte[] p = new byte[in.readInt() - 5];
                in.readByte();
                p[0] = t;
                in.readFully(p, 1, p.length - 1);
                packets.add(p);
            }
            in.readByte();
        }
        received.addAll(packets);
        return packets;
    }

    public void position(int stage, int x, int y) throws Exception {
        send(7, (short) stage, (short) x, (short) y, true);
    }

    /** Polls until a packet of this type has come, and returns the latest such. */
    public byte[] await(int type) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Newest first, so the latest match is removed and returned while older ones stay
            // queued.
            for (int k = received.size() - 1; k >= 0; k--)
                if (received.get(k)[0] == type) return received.remove(k);
            // An empty type-90 packet only fetches whatever the server has pending.
            send(90);
            Thread.sleep(200);
        }
        throw new AssertionError(name + " waited in vain for packet " + type);
    }
}
