/*
 * Stand-in for the game's server, which is not rebuilt: a plain local server that speaks the
 * client's protocol (see PacketClient) on 127.0.0.1. It serves the server list with the tables,
 * placeholder art and lobby pages, and the game entry (POST, UWAP1 blocks); it keeps accounts,
 * saves, mail and notices in memory and routes packets between sessions. The worlds it hands out
 * are small generated placeholders: solid-colour art, walled maps, triggers, monsters and NPCs.
 *
 * Run: java -cp target/classes stub.GameServer [port]   (default 7000)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServer {

    static final String TOKEN = "stand-in";

    static class Account {
        String name, password;
        int id;
        byte[] save, chunks = new byte[0], extra = new byte[0], flags = new byte[0];
        final List<Mail> mails = new ArrayList<Mail>();
    }

    static class Mail {
        int id, fee;
        String from, title, body;
        byte[] attachment;
    }

    /** A duel between two sessions: their hit points, and each round's moves. */
    static class Duel {
        int id;
        Session[] sides = new Session[2];
        int[][] stats = new int[2][];
        int[] hp = new int[2];
        Object[][] moves = new Object[2][];
        // the challenger's round, which both sides are told
        short round;
    }

    static class Session {
        int id;
        Account account;
        String name = "";
        short stage = -1, x, y;
        final List<byte[]> outbox = new ArrayList<byte[]>();
        // pushes for the answer after this one, once the world it asked for is loaded
        final List<byte[]> later = new ArrayList<byte[]>();
    }

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    // notices (title, body), their ids are their indices; arena routines as text
    final List<String[]> notices = new ArrayList<String[]>();
    final List<String> routines = new ArrayList<String>();
    final Map<Integer, Duel> duels = new HashMap<Integer, Duel>();
    final int port;
    int nextId = 1000;
    HttpServer http;

    public GameServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000).start();
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/serverlist", ex -> reply(ex, serverList()));
        http.createContext("/entry", ex -> reply(ex, entry(readAll(ex.getRequestBody()))));
        http.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/serverlist");
    }

    public void stop() {
        http.stop(0);
    }

    static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Writes what a packet or file holds; each call of put adds one field. */
    public static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        public Out put(Object... values) {
            try {
                for (Object v : values) {
                    if (v instanceof String) out.writeUTF((String) v);
                    else if (v instanceof Integer) out.writeInt((Integer) v);
                    else if (v instanceof Short) out.writeShort((Short) v);
                    else if (v instanceof Byte) out.writeByte((Byte) v);
                    else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
                    else if (v instanceof byte[]) { out.writeShort(((byte[]) v).length); out.write((byte[]) v); }
                    else if (v instanceof int[]) { out.writeShort(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
                    else if (v instanceof Raw) out.write(((Raw) v).data);
                    else throw new IllegalArgumentException(String.valueOf(v));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        public byte[] done() {
            return bytes.toByteArray();
        }
    }

    /** Bytes written as they are, with no length. */
    static class Raw {
        final byte[] data;

        Raw(byte[] data) {
            this.data = data;
        }
    }

    static short s(int v) {
        return (short) v;
    }

    static byte b(int v) {
        return (byte) v;
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }

    // ---- server list ------------------------------------------------------------------------

    byte[] serverList() throws IOException {
        Out o = new Out().put("token=" + TOKEN + "\n" + "stand-in=http://127.0.0.1:" + port + "/entry");
        for (int i = 0; i < 6; i++) o.put(new Raw(new byte[] { b(4 + i), b(4 + i), b(4 + i), b(90 - i * 5), b(3 + i * 2) }));
        for (int i = 0; i < 12; i++) o.put(new Raw(new byte[] { b(10 + i), b(10 + i), b(10 + i), b(80 - i * 3) }));
        for (int i = 0; i < 40; i++) o.put(new Raw(new byte[] { b(i % 8), b(1 + i % 3) }));
        for (int i = 0; i < 40; i++) o.put(new Raw(new byte[] { b(20 + i % 5), b(16 + i % 4), b(14 + i % 3), b(2 + i % 4), b(2 + i % 3), b(1 + i % 5), b(i % 2), b(1 + i % 4) }));
        for (int i = 0; i < 58; i++) o.put(s(10 + i * 2));
        o.put(png(8, 24, 24), sheet(8, 24, 24, 0), png(8, 24, 24), sheet(8, 24, 24, 0), png(8, 12, 18), sheet(8, 12, 18, 0), png(1, 60, 40));
        return o.put("stand-in registration page", "stand-in help page: walk with the arrow keys", "stand-in about page").done();
    }

    static final int[] COLOURS = { 0x3a7d44, 0x6b4226, 0xc8a040, 0x2050a0, 0xa02030, 0x808080, 0xe0e0e0, 0x40a0a0, 0x9a9a6a, 0x303060 };

    /** A sheet of n solid-colour frames in one row; a short sheet (the tiles) has colours of its own. */
    static byte[] png(int n, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < n * w; x++)
            for (int y = 0; y < h; y++) image.setRGB(x, y, COLOURS[(x / w + (n < 8 ? 8 : 0)) % COLOURS.length]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The frame table Sprite.loadFromStream reads: frame i shows sheet index i; flags per frame. */
    static byte[] sheet(int n, int w, int h, int wallFrom) {
        Out o = new Out().put(b(0), b(n), b(w), b(h));
        for (int i = 0; i < n; i++) o.put(b(i), b(wallFrom > 0 && i >= wallFrom ? 0x80 : 0));
        return o.done();
    }

    // ---- game entry -------------------------------------------------------------------------

    synchronized byte[] entry(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        Session session = null;
        while (in.available() > 0) {
            in.readFully(new byte[5]);
            int sessionId = in.readInt();
            int requestId = in.readInt();
            in.readInt();
            in.readShort();
            byte type = in.readByte();
            int length = in.readInt();
            in.readByte();
            byte[] payload = new byte[length - 6];
            in.readFully(payload);
            in.readByte();
            session = sessions.get(sessionId);
            if (session == null) {
                session = new Session();
                session.id = nextId++;
                sessions.put(session.id, session);
            }
            for (byte[] answer : handle(session, type, new DataInputStream(new ByteArrayInputStream(payload))))
                blocks.write(block(session.id, requestId, answer));
        }
        if (session != null) {
            for (byte[] push : session.outbox) blocks.write(block(session.id, -1, push));
            session.outbox.clear();
            session.outbox.addAll(session.later);
            session.later.clear();
        }
        byte[] body = blocks.toByteArray();
        return new Out().put(body.length, new Raw(body)).done();
    }

    static byte[] block(int session, int requestId, byte[] packet) {
        return new Out().put(new Raw("UWAP1".getBytes()), session, requestId, 0, s(1), packet[0], packet.length + 5, b(0),
                new Raw(java.util.Arrays.copyOfRange(packet, 1, packet.length)), b(0)).done();
    }

    /** A packet: its type, then its payload. */
    static byte[] packet(int type, Object... fields) {
        return new Out().put(b(type)).put(fields).done();
    }

    void push(Session to, byte[] packet) {
        to.outbox.add(packet);
    }

    List<byte[]> handle(Session s, byte type, DataInputStream in) throws IOException {
        List<byte[]> out = new ArrayList<byte[]>();
        switch (type) {
            case 1: { // login
                String user = in.readUTF(), password = in.readUTF();
                in.readInt();
                in.readBoolean();
                in.readUTF();
                String token = in.readUTF();
                Account a = accounts.get(user);
                if (!TOKEN.equals(token) || a == null || !a.password.equals(password)) {
                    out.add(packet(-1, s(0), "用户名或密码错误"));
                    break;
                }
                for (Session other : sessions.values())
                    if (other != s && other.account == a) {
                        push(other, packet(91, "此帐号已在别处登录", false));
                        leave(other);
                    }
                enter(s, a);
                out.add(packet(2, a.id, 0, a.name, s(0), "", a.save, 0));
                break;
            }
            case 17: { // register
                String user = in.readUTF(), password = in.readUTF();
                if (user.length() == 0 || accounts.containsKey(user)) {
                    out.add(packet(19, "该用户名已被使用", user + "1"));
                    break;
                }
                Account a = new Account();
                a.name = user;
                a.password = password;
                a.id = nextId++;
                a.save = newSave(a);
                accounts.put(user, a);
                enter(s, a);
                out.add(packet(18, a.id, 0, a.name, s(0), "", a.save));
                break;
            }
            case 3: { // world package, task, task text
                in.readUTF();
                in.readShort();
                short mode = in.readShort(), id = in.readShort();
                if (mode == 1 || mode == 3) {
                    out.add(world(s, id, mode));
                    // the tasks held get the server's current record, which the client acknowledges (93)
                    DataInputStream head = new DataInputStream(new ByteArrayInputStream(extraHead(s.account.extra)));
                    for (int n = head.readShort(); n > 0; n--)
                        if (head.readShort() == 1) s.later.add(packet(92, b(1), followUp()));
                }
                if (mode == 2) out.add(packet(4, s(2), s(0), task(id)));
                if (mode == 4) out.add(packet(4, s(4), s(0), new Out().put(id == 1 ? "寻宝: 从山贼手里夺回宝物, 交给东边的老人" : "").done()));
                break;
            }
            case 7: { // position, to the others on the stage and, on a change, on the old stage
                short old = s.stage;
                s.stage = in.readShort();
                s.x = in.readShort();
                s.y = in.readShort();
                for (Session other : sessions.values())
                    if (other != s && other.account != null && (other.stage == s.stage || other.stage == old))
                        push(other, position(s));
                break;
            }
            case 5: { // chat: everyone (-3), the guild (-6, sent as channel -2) or one player
                in.readInt();
                in.readUTF();
                int target = in.readInt();
                in.readUTF();
                in.readInt();
                String text = in.readUTF();
                int channel = target == -6 ? -2 : target;
                for (Session other : sessions.values())
                    if (other.account != null && (target < 0 || other.account.id == target))
                        push(other, packet(5, s.account.id, s.name, channel, "", -1, text));
                break;
            }
            case 20: { // a duel challenge
                in.readUTF();
                in.readInt();
                int target = in.readInt();
                int[] stats = readInts(in);
                short stake = in.readShort();
                Session other = online(target);
                if (other == null) {
                    out.add(packet(22, s(0), "对方不在线", 0));
                    break;
                }
                Duel d = new Duel();
                d.id = nextId++;
                d.sides[0] = s;
                d.sides[1] = other;
                d.stats[0] = stats;
                duels.put(d.id, d);
                out.add(packet(29, d.id));
                push(other, packet(20, s.name, s.account.id, 0, stats, stake, d.id));
                break;
            }
            case 21: { // the challenger cancels
                in.readInt();
                Duel d = duels.remove(in.readInt());
                if (d != null) push(d.sides[1], packet(21, 0, d.id));
                break;
            }
            case 22: { // refused, busy, or no money
                in.readShort();
                String text = in.readUTF();
                Duel d = duels.remove(in.readInt());
                if (d != null) push(d.sides[0], packet(22, s(0), text, d.id));
                break;
            }
            case 23: { // accepted: both sides fight
                Duel d = duels.get(in.readInt());
                in.readUTF();
                in.readInt();
                if (d == null) break;
                d.stats[1] = readInts(in);
                for (int i = 0; i < 2; i++) d.hp[i] = d.stats[i][3];
                push(d.sides[0], packet(23, d.id, s.name, s.account.id, d.stats[1]));
                short seed = (short) (System.currentTimeMillis() & 0x7fff);
                for (Session side : d.sides) push(side, packet(24, d.id, seed));
                break;
            }
            case 25: { // a duel turn; both in, the round is played
                Duel d = duels.get(in.readInt());
                short round = in.readShort();
                if (d == null) break;
                int side = d.sides[0] == s ? 0 : 1;
                d.moves[side] = new Object[] { in.readUTF(), readBytes(in), in.readInt() };
                if (side == 0) d.round = round;
                if (d.moves[1 - side] != null) playRound(d, d.round);
                break;
            }
            case 51: { // send mail: the attachment leaves the sender's save
                in.readInt();
                in.readUTF();
                String to = in.readUTF();
                Mail m = new Mail();
                m.title = in.readUTF();
                m.body = in.readUTF();
                m.attachment = readBytes(in);
                m.fee = in.readInt();
                byte[] save = readBytes(in);
                Account receiver = accounts.get(to);
                if (receiver == null) {
                    out.add(packet(-1, s(0), "没有这个玩家"));
                    break;
                }
                m.id = nextId++;
                m.from = s.name;
                receiver.mails.add(m);
                s.account.save = Save.apply(save, m.attachment, -1, 0);
                out.add(packet(52, m.id, s.account.save));
                break;
            }
            case 53: { // the mailbox, newest first, five a page
                in.readInt();
                short kind = in.readShort();
                int page = in.readInt();
                List<Mail> mails = s.account.mails;
                int first = page * 5, n = Math.max(0, Math.min(5, mails.size() - first));
                Out o = new Out().put(kind, s(0), page, Math.max(1, (mails.size() + 4) / 5), s(n));
                for (int i = first; i < first + n; i++) {
                    Mail m = mails.get(mails.size() - 1 - i);
                    o.put(m.id, m.from, m.title);
                }
                out.add(packet(54, new Raw(o.done())));
                break;
            }
            case 55: { // read a mail
                Mail m = mail(s, in.readInt());
                if (m != null) out.add(packet(56, m.id, m.from, m.body, m.attachment, m.fee));
                break;
            }
            case 57: { // take the attachment: the taker pays the fee, which goes to the sender
                Mail m = mail(s, in.readInt());
                byte[] save = readBytes(in);
                if (m == null || m.attachment.length == 0) {
                    out.add(packet(-1, s(0), "不存在附件"));
                    break;
                }
                s.account.save = Save.apply(save, m.attachment, 1, -m.fee);
                Account sender = accounts.get(m.from);
                if (sender != null && m.fee > 0) {
                    sender.save = Save.apply(sender.save, new byte[0], 0, m.fee);
                    for (Session other : sessions.values())
                        if (other.account == sender) push(other, packet(99, sender.save));
                }
                m.attachment = new byte[0];
                m.fee = 0;
                out.add(packet(58, s.account.save));
                break;
            }
            case 59: { // delete a mail
                Mail m = mail(s, in.readInt());
                s.account.mails.remove(m);
                out.add(packet(60));
                break;
            }
            case 14: { // save, and quit
                in.readInt();
                in.readInt();
                in.readShort();
                in.readShort();
                Account a = s.account;
                byte[] state = readBytes(in), chunks = readBytes(in), extra = readBytes(in), flags = readBytes(in);
                if (a != null) {
                    a.save = state;
                    a.chunks = chunks;
                    a.extra = extra;
                    a.flags = flags;
                }
                if (in.readBoolean()) {
                    leave(s);
                    out.add(packet(14));
                }
                break;
            }
            case 8: { // post a notice
                in.readInt();
                String title = in.readUTF(), body = in.readUTF();
                notices.add(new String[] { title, body });
                break;
            }
            case 9: { // a page of the notice board, newest first, five a page
                short kind = in.readShort();
                int page = in.readInt(), pages = Math.max(1, (notices.size() + 4) / 5);
                Out o = new Out().put(kind, page, pages, b(0));
                int first = page * 5, n = Math.max(0, Math.min(5, notices.size() - first));
                o.put(s(n));
                for (int i = first; i < first + n; i++) o.put(notices.size() - 1 - i, notices.get(notices.size() - 1 - i)[0]);
                out.add(packet(10, new Raw(o.done())));
                break;
            }
            case 11: { // open a notice
                int id = in.readInt();
                out.add(packet(13, id >= 0 && id < notices.size() ? notices.get(id)[0] + "\n" + notices.get(id)[1] : ""));
                break;
            }
            case 81: { // arena information: the routines submitted so far
                StringBuilder text = new StringBuilder("擂台套路:");
                for (String r : routines) text.append("\n").append(r);
                out.add(packet(82, text.toString()));
                break;
            }
            case 83: { // submit a routine of combos; they leave the save, as the client removes them
                in.readInt();
                StringBuilder routine = new StringBuilder(s.name + " " + in.readUTF() + ":");
                List<byte[]> taken = new ArrayList<byte[]>();
                for (int n = in.readByte(), i = 0; i < n; i++) {
                    String name = in.readUTF();
                    byte[] combo = readBytes(in);
                    routine.append(" ").append(name);
                    // the first combo stays, as Unit.removeRecord keeps it
                    if (!name.equals("大海无量") || !java.util.Arrays.equals(java.util.Arrays.copyOf(combo, 5), new byte[] { 0, 8, 8, 24, 24 }))
                        taken.add(new Out().put(b(5), name, new Raw(combo)).done());
                }
                routines.add(routine.toString());
                byte[] save = readBytes(in);
                for (byte[] combo : taken) save = Save.apply(save, combo, -1, 0);
                if (s.account != null) s.account.save = save;
                out.add(packet(84, save));
                break;
            }
            case 90:
                out.add(packet(90, (int) (System.currentTimeMillis() / 1000)));
                break;
            default:
                break;
        }
        return out;
    }

    void enter(Session s, Account a) {
        s.account = a;
        s.name = a.name;
        s.stage = -1;
    }

    void leave(Session s) {
        for (Session other : sessions.values())
            if (other != s && other.account != null && other.stage == s.stage)
                push(other, packet(7, s.account.id, s.name, s(0), s(1), s(-1), s.x, s.y, b(0), "", ""));
        s.account = null;
        s.stage = -1;
    }

    Session online(int id) {
        for (Session s : sessions.values())
            if (s.account != null && s.account.id == id) return s;
        return null;
    }

    static Mail mail(Session s, int id) {
        for (Mail m : s.account.mails)
            if (m.id == id) return m;
        return null;
    }

    static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    /**
     * Plays a duel round, first the challenger: a combo hits for 8 + strength / 4, a point
     * (40-51) for 12, a cure (52-57) heals 30, code -1 flees. Each side then learns its result:
     * 0 on, 1 won, 2 lost, 3 the other fled, 4 fled; a result carries 10 fame for the winner.
     */
    void playRound(Duel d, short round) {
        Out turns = new Out();
        int fled = -1, dead = -1;
        for (int i = 0; i < 2; i++) {
            byte[] move = (byte[]) d.moves[i][1];
            int amount = 0, status = 0;
            if (move.length == 1 && move[0] == -1) {
                status = 2;
                fled = i;
            } else if (move.length == 1 && move[0] >= 52 && move[0] <= 57) {
                amount = 30;
                d.hp[i] = Math.min(d.stats[i][4], d.hp[i] + amount);
            } else if (dead < 0 && fled < 0) {
                amount = move.length == 7 ? 8 + d.stats[i][1] / 4 : 12;
                d.hp[1 - i] -= amount;
                if (d.hp[1 - i] <= 0) dead = 1 - i;
            }
            d.moves[i] = new Object[] { d.moves[i][0], move, d.moves[i][2], amount, status };
        }
        for (int i = 0; i < 2; i++)
            turns.put(d.sides[i].account.id, b((Integer) d.moves[i][4]), d.moves[i][0], d.moves[i][1], d.moves[i][2], s((Integer) d.moves[i][3]), s(d.hp[i]), s(0));
        for (int i = 0; i < 2; i++) {
            int result = fled >= 0 ? (fled == i ? 4 : 3) : dead >= 0 ? (dead == i ? 2 : 1) : 0;
            Out o = new Out().put(d.id, round, new Raw(turns.done()), b(result));
            if (result != 0) o.put(s(result == 1 ? 10 : 0));
            push(d.sides[i], packet(26, new Raw(o.done())));
        }
        d.moves = new Object[2][];
        if (fled >= 0 || dead >= 0) duels.remove(d.id);
    }

    /** A player's position, level and labels: its guild and, with marks, its title. */
    byte[] position(Session s) {
        return packet(7, s.account.id, s.name, s(0), s(Save.stat(s.account.save, 0)), s.stage, s.x, s.y, b(0), "武林盟", "<江湖新人");
    }

    // ---- saves ------------------------------------------------------------------------------

    /**
     * A save in the client's layout (GameScreen2.serializeState, Unit.toBytes, the packed lists
     * of kWulinMIDlet), read far enough to change money and the attachments of mail.
     */
    static class Save {
        int marker;
        short stage, x, y, reserved;
        String name;
        int id;
        int[] stats;
        // ids, counts, tokens, combos, task items: width and values
        int[] widths = new int[5];
        List<List<byte[]>> lists = new ArrayList<List<byte[]>>();
        List<List<String>> names = new ArrayList<List<String>>();
        byte[] rest;

        Save(byte[] save) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
            marker = in.readInt();
            stage = in.readShort();
            x = in.readShort();
            y = in.readShort();
            name = in.readUTF();
            id = in.readInt();
            reserved = in.readShort();
            stats = readInts(in);
            for (int i = 0; i < 5; i++) {
                DataInputStream list = new DataInputStream(new ByteArrayInputStream(readBytes(in)));
                widths[i] = list.readByte();
                List<byte[]> values = new ArrayList<byte[]>();
                for (int n = list.readShort(); n > 0; n--) {
                    byte[] v = new byte[widths[i]];
                    list.readFully(v);
                    values.add(v);
                }
                lists.add(values);
            }
            for (int i = 0; i < 3; i++) {
                List<String> values = new ArrayList<String>();
                for (int n = in.readShort(); n > 0; n--) values.add(in.readUTF());
                names.add(values);
            }
            rest = new byte[in.available()];
            in.readFully(rest);
        }

        byte[] toBytes() {
            Out o = new Out().put(marker, stage, x, y, name, id, reserved, stats);
            for (int i = 0; i < 5; i++) {
                Out list = new Out().put(b(widths[i]), s(lists.get(i).size()));
                for (byte[] v : lists.get(i)) list.put(new Raw(v));
                o.put(list.done());
            }
            for (List<String> values : names) {
                o.put(s(values.size()));
                for (String v : values) o.put(v);
            }
            return o.put(new Raw(rest)).done();
        }

        static int stat(byte[] save, int i) {
            try {
                return new Save(save).stats[i];
            } catch (IOException e) {
                return 0;
            }
        }

        /** Index of the value in list i (with the name in name list n, unless n is -1), or -1. */
        int find(int i, byte[] value, int n, String name) {
            for (int k = 0; k < lists.get(i).size(); k++)
                if (java.util.Arrays.equals(lists.get(i).get(k), value) && (n < 0 || names.get(n).get(k).equals(name))) return k;
            return -1;
        }

        /** Adds (sign 1) or takes (sign -1) an attachment of mail, and adds money. */
        static byte[] apply(byte[] save, byte[] attachment, int sign, int money) throws IOException {
            Save v = new Save(save);
            v.stats[6] += money;
            if (attachment.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(attachment));
                switch (in.readByte()) {
                    case 0:
                        v.stats[6] += sign * in.readInt();
                        break;
                    case 1: {
                        byte[] item = { in.readByte() };
                        int k = v.find(0, item, -1, null);
                        if (k < 0 && sign > 0) {
                            v.lists.get(0).add(item);
                            v.lists.get(1).add(new byte[] { 1 });
                        } else if (k >= 0) {
                            byte[] count = v.lists.get(1).get(k);
                            count[0] += sign;
                            if (count[0] <= 0) {
                                v.lists.get(0).remove(k);
                                v.lists.get(1).remove(k);
                            }
                        }
                        break;
                    }
                    case 4:
                    case 5: {
                        int list = attachment[0] == 4 ? 2 : 3, n = attachment[0] == 4 ? 0 : 1;
                        byte[] value = new byte[list == 2 ? 4 : 7];
                        if (list == 2) in.readFully(value);
                        String name = in.readUTF();
                        if (list == 3) in.readFully(value);
                        int k = v.find(list, value, n, name);
                        if (sign > 0) {
                            v.lists.get(list).add(value);
                            v.names.get(n).add(name);
                        } else if (k >= 0) {
                            v.lists.get(list).remove(k);
                            v.names.get(n).remove(k);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return v.toBytes();
        }
    }

    /** A packed list as kWulinMIDlet keeps it: width, count, values. */
    static byte[] list(int width, int... values) {
        Out o = new Out().put(b(width), s(values.length / Math.max(1, width == 7 ? 7 : 1)));
        for (int v : values) {
            if (width == 4) o.put(v);
            else o.put(b(v));
        }
        return o.done();
    }

    /** A new player: no position yet, level 1, a few moves and cures, a token and the first combo. */
    static byte[] newSave(Account a) {
        return new Out().put(1464618034, s(-1), s(-1), s(-1), a.name, a.id, s(0),
                new int[] { 1, 10, 10, 60, 100, 0, 500, 0, 0 },
                list(1, 0, 1, 8, 9, 24, 25, 40, 52), list(1, 2, 2, 2, 2, 2, 2, 2, 3), list(4, 0x10002),
                list(7, 0, 8, 8, 24, 24, 0x13, 0x88), list(1),
                s(1), "传送令", s(1), "大海无量", s(0),
                s(0), true, b(0)).done();
    }

    // ---- worlds -----------------------------------------------------------------------------

    byte[] world(Session s, short world, short mode) throws IOException {
        Account a = s.account;
        Map<String, byte[]> files = worldFiles(world);
        Out o = new Out().put(s(mode), s(0), a.chunks, a.extra, new Raw(a.flags.length > 0 ? a.flags : new byte[2]));
        o.put(new Raw(extraHead(a.extra)));
        o.put(s(files.size()));
        for (Map.Entry<String, byte[]> f : files.entrySet()) o.put(f.getKey(), f.getValue());
        return packet(4, new Raw(o.done()));
    }

    /** The task ids and names that serializeExtra writes first. */
    static byte[] extraHead(byte[] extra) throws IOException {
        if (extra.length == 0) return new byte[4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(extra));
        int ids = in.readShort();
        in.skip(ids * 2);
        int names = in.readShort();
        for (int i = 0; i < names; i++) in.readUTF();
        return java.util.Arrays.copyOf(extra, extra.length - in.available());
    }

    Map<String, byte[]> worldFiles(int world) throws IOException {
        Map<String, byte[]> f = new java.util.LinkedHashMap<String, byte[]>();
        f.put("pkginfo", new Out().put(s(world), "world " + world, b(0), b(0), b(3), b(8)).done());
        f.put("stage.p", png(2, 12, 6));
        f.put("stage.s", sheet(2, 12, 6, 1));
        f.put("npc.p", png(8, 12, 18));
        f.put("npc.s", sheet(8, 12, 18, 0));
        f.put("c1.p", png(8, 24, 24));
        f.put("c1.s", sheet(8, 24, 24, 0));
        // monster templates: id, name, level, strength, agility, exp; their items (a cure and a
        // combo to fight with); their loot: money, a cure, a combo, a token (world 1 to 2), each
        // with a chance
        Raw combo = new Raw(new byte[] { 1, 9, 10, 25, 26, 0x13, b(0x88) });
        f.put("m.d", new Out().put(b(4),
                s(1), "山贼", s(1), s(8), s(8), s(30), b(2), b(2), b(52), b(5), "山贼刀法", combo,
                b(3), b(0), s(50), b(100), b(2), b(53), b(100), b(4), 0x10002, "传送令", b(100),
                s(1), "高手", s(20), s(200), s(60), s(500), b(1), b(5), "高手刀法", combo, b(0),
                s(1), "小贼", s(1), s(1), s(1), s(10), b(1), b(5), "小贼拳", combo,
                b(2), b(0), s(20), b(100), b(5), "贼拳谱", combo, b(100),
                s(1), "贼头", s(1), s(1), s(1), s(10), b(1), b(5), "贼头拳", combo,
                b(2), b(0), s(20), b(100), b(4), 0x10002, "传送令", b(100)).done());
        f.put("GSIS.d", new Out().put(b(4), b(52), 20, b(53), 40, b(40), 60, b(9), 30).done());
        if (world == 1) {
            // from the start tile (3, 8): right walks into the bandit, up along row 2 to the
            // trigger, left to the notice board, down past the shop to the arena
            f.put("map_0.m", map(new int[] { 1, 6, 12, 0, 100 }, new int[] { 17, 2, 0x11, 2, 2 }, new int[] { 85, 2, 14, 90, 2, 3, 95, 2, 20 }));
            // stage 1: up to world 2, right to the master, down back to stage 0, left to the arena
            f.put("map_1.m", map(new int[] { 1, 7, 7, 1, 100 }, new int[] { 1, 12, 0x10, 3, 8, 17, 2, 0x20, 3, 8, 1, 0, 0x1f, 3, 8 }, new int[0]));
            f.put("map_15.m", map(new int[0], new int[] { 18, 22, 0x11, 2, 2 }, new int[0]));
        } else {
            // from the start tile (3, 8): down to the talker (30) and the task giver (31), right
            // (or up from the giver) to the guard of the treasure (32) and on to the old man (33)
            f.put("map_0.m", map(new int[0], new int[] { 17, 2, 0x11, 2, 2 }, new int[] { 30, 2, 12, 31, 2, 18, 32, 6, 12, 33, 12, 17 }));
            f.put("w.etf", new Out().put(s(4), new Raw(event(200, 30, new Out().put(b(0), "老汉在此住了一辈子, 山里的事都知道. 近来山贼横行, 出门要小心, 天黑前就回家吧.",
                    b(1), "你还好吗?\n1.好\n2.不好", b(2), b(0), "那就好."), -1)),
                    new Raw(event(201, 31, new Out().put(b(0), "我的宝物被山贼抢了.", b(1), "帮我找回来?\n1.接受\n2.拒绝", b(2), b(2), s(1)), -1)),
                    new Raw(event(202, 32, new Out().put(b(0), "想要宝物? 先过我们这关!", b(6), new byte[] { 2, 3 }, b(3), "宝物", b(1), b(10), s(202)), -1)),
                    new Raw(followUp())).done());
        }
        f.put("map_14.m", map(null, null, new int[0]));
        return f;
    }

    /** An event record of kWulinMIDlet.parseRecord: runs near its actor on stage 0x20. */
    static byte[] event(int id, int actor, Out steps, int needs) {
        return new Out().put(s(id), "", b(actor), s(0x20), steps.done(), b(0), s(needs), s(2), false).done();
    }

    /** Task 1's record: once taken, the old man (33) takes the treasure and ends it. */
    static byte[] followUp() {
        Out steps = new Out().put(b(4), "宝物", b(1), b(5), "宝物", b(1), b(0), "多谢少侠!", b(10), s(1));
        return new Out().put(s(1), "寻宝", b(33), s(0x20), steps.done(), b(0), s(1), s(0), false).done();
    }

    static byte[] task(int id) {
        if (id != 1) return new byte[0];
        return new Out().put(s(1), "寻宝", b(0), s(-1), new byte[0], b(0), s(-1), s(0), true, new Raw(followUp())).done();
    }

    /**
     * A 20 x 24 map walled round, with a wall stub in the middle. actors: (id, x, y, template,
     * chance); triggers: (x, y, target stage, target x, target y); npcs: (id, x, y).
     */
    static byte[] map(int[] actors, int[] triggers, int[] npcs) {
        int cols = 20, rows = 24;
        byte[] tiles = new byte[cols * rows];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                tiles[r * cols + c] = b(r == 0 || c == 0 || r == rows - 1 || c == cols - 1 || (c == 10 && r > 2 && r < 6) ? 1 : 0);
        Out o = new Out().put(b(cols), b(rows), tiles);
        if (actors == null) {
            o.put(b(0), b(0));
        } else {
            o.put(b(actors.length / 5));
            for (int i = 0; i < actors.length; i += 5)
                o.put(b(actors[i]), b(actors[i + 1]), b(actors[i + 2]), b(0), b(1), b(actors[i + 3]), b(actors[i + 4]));
            o.put(b(triggers.length / 5));
            for (int i = 0; i < triggers.length; i += 5)
                o.put(b(triggers[i]), b(triggers[i + 1]), s(triggers[i + 2]), b(triggers[i + 3]), b(triggers[i + 4]));
        }
        o.put(b(npcs.length / 3));
        for (int i = 0; i < npcs.length; i += 3) o.put(b(npcs[i] | 0x80), b(npcs[i] % 8), b(npcs[i + 1]), b(npcs[i + 2]));
        return o.done();
    }
}
