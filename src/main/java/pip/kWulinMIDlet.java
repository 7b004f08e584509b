/*
 * Launches the game: the first startApp call reads the ChannelID and ServerListURL application
 * properties, hands the Display to GameScreen2, shows a new GameScreen2, runs it on its own thread
 * and opens the splash view. Static fields give other code the MIDlet, the display and the
 * channel. The class also holds the packed list helpers and the task and event records.
 */
package pip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.PacketClient;
import unnamed.Sprite;
import unnamed.Unit;

public class kWulinMIDlet extends MIDlet {

    public static kWulinMIDlet instance = null;
    public static Display display = null;
    private boolean started = false;
    public static String channelId = null;
    // task ids (width 4) and names, index-aligned
    public static byte[] taskIds = newList((byte)4);
    public static Vector taskNames = new Vector();
    // ids (Short) of tasks taken or done
    public static Vector recordFlags = new Vector();
    // records that run on the stages
    public static Vector recordList = new Vector();
    // saved record ids and next steps, kept between restoreData and applyObjects
    public static byte[] dataBuffer = null;
    private static Object[] running = null;
    // the op whose answer the running record waits for: 1 a menu choice, 6 a battle result
    private static byte waiting = 0;

    public kWulinMIDlet() {
        instance = this;
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public final void pauseApp() {
    }

    public final void startApp() throws MIDletStateChangeException {
        // startApp is called again on every resume from pause, so this guard keeps a second canvas
        // and thread from being created.
        if (!started) {
            started = true;
            instance = this;
            channelId = getAppProperty("ChannelID");
            // An absent property becomes an empty string, so readers of channelId never need a
            // null check.
            if (channelId == null) channelId = "";
            String url = getAppProperty("ServerListURL");
            if (url != null) PacketClient.serverListUrl = url;
            display = Display.getDisplay(this);
            GameScreen2.display = display;
            GameScreen2 canvas = new GameScreen2();
            display.setCurrent(canvas);
            GameScreen2.setView(new GameScreen((byte)29));
            new Thread(canvas).start();
        }
    }

    public static void trace(int code) {
        System.out.println("trace " + code);
    }

    public final void returnToMenu() {
        GameScreen2.popupQueue.removeAllElements();
        Sprite.showMessage(null);
    }

    // A packed list is: width byte, count short, then room for the values.
    public static byte[] newList(byte width) {
        byte[] list = new byte[3 + width * 8];
        list[0] = width;
        return list;
    }

    public static int count(byte[] list) {
        return list == null ? 0 : readShort(list, 1);
    }

    private static byte[] room(byte[] list) {
        int n = count(list);
        if (3 + (n + 1) * list[0] <= list.length) return list;
        byte[] grown = new byte[3 + n * 2 * list[0] + list[0]];
        System.arraycopy(list, 0, grown, 0, list.length);
        return grown;
    }

    public static byte[] appendValue(byte[] list, int value) {
        list = room(list);
        int n = count(list);
        writeShort(list, 1, (short)(n + 1));
        setValue(list, value, n);
        return list;
    }

    public static byte[] appendRecord(byte[] list, byte[] record) {
        list = room(list);
        int n = count(list);
        writeShort(list, 1, (short)(n + 1));
        setRecord(list, record, n);
        return list;
    }

    public static int valueAt(byte[] list, int index) {
        int at = 3 + index * list[0];
        return list[0] == 4 ? (readShort(list, at) << 16) | (readShort(list, at + 2) & 0xffff) : list[at];
    }

    public static void setValue(byte[] list, int value, int index) {
        int at = 3 + index * list[0];
        if (list[0] == 4) putInt(list, at, value);
        else list[at] = (byte)value;
    }

    public static byte[] recordAt(byte[] list, int index) {
        byte[] record = new byte[list[0]];
        System.arraycopy(list, 3 + index * list[0], record, 0, list[0]);
        return record;
    }

    public static void setRecord(byte[] list, byte[] record, int index) {
        System.arraycopy(record, 0, list, 3 + index * list[0], list[0]);
    }

    public static int indexOf(byte[] list, int value) {
        for (int i = 0; i < count(list); i++)
            if (valueAt(list, i) == (list[0] == 1 ? (byte)value : value)) return i;
        return -1;
    }

    public static void removeAt(byte[] list, int index) {
        int n = count(list);
        int at = 3 + index * list[0];
        System.arraycopy(list, at + list[0], list, at, (n - index - 1) * list[0]);
        writeShort(list, 1, (short)(n - 1));
    }

    public static void resetItems(byte[] list) {
        writeShort(list, 1, (short)0);
    }

    public static byte[] copy(byte[] list) {
        byte[] copy = new byte[list.length];
        System.arraycopy(list, 0, copy, 0, list.length);
        return copy;
    }

    public static byte[] listToArray(byte[] list) {
        byte[] values = new byte[count(list) * list[0]];
        System.arraycopy(list, 3, values, 0, values.length);
        return values;
    }

    public static short readShort(byte[] data, int offset) {
        return (short)((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte)(value >> 8);
        data[offset + 1] = (byte)value;
    }

    public static void putInt(byte[] data, int offset, int value) {
        writeShort(data, offset, (short)(value >> 16));
        writeShort(data, offset + 2, (short)value);
    }

    // Records: 0 id, 1 name, 2 actor, 3 stage, 4 steps, 5 next step, 6 needed flag, 7 flags,
    // 8 the record that runs once the task is taken.
    public static Object[] parseRecord(ByteArrayInputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Object[] r = new Object[9];
        r[0] = new Short(in.readShort());
        r[1] = in.readUTF();
        r[2] = new Byte(in.readByte());
        r[3] = new Short(in.readShort());
        r[4] = PacketClient.readBytes(in);
        r[5] = new Byte(in.readByte());
        r[6] = new Short(in.readShort());
        r[7] = new Short(in.readShort());
        if (in.readBoolean()) r[8] = parseRecord(stream);
        return r;
    }

    private static short id(Object[] r) {
        return ((Short)r[0]).shortValue();
    }

    public static void applyRecord(Object[] r) {
        if ((((Short)r[7]).shortValue() & 2) == 0) {
            taskIds = appendValue(taskIds, id(r));
            taskNames.addElement(r[1]);
        }
    }

    public static void replaceRecord(Object[] r) {
        int index = indexOf(taskIds, id(r));
        if (index >= 0) taskNames.setElementAt(r[1], index);
        for (int i = 0; i < recordList.size(); i++) {
            Object[] old = (Object[])recordList.elementAt(i);
            if (id(old) == id(r)) {
                old[1] = r[1];
                old[4] = r[4];
                old[5] = r[5];
            }
        }
    }

    public static void removeTask(short id, boolean clear) {
        int index = indexOf(taskIds, id);
        if (index >= 0) {
            removeAt(taskIds, index);
            taskNames.removeElementAt(index);
        }
        for (int i = recordList.size() - 1; i >= 0; i--)
            if (id((Object[])recordList.elementAt(i)) == id) recordList.removeElementAt(i);
        if (clear) recordFlags.removeElement(new Short(id));
    }

    public static void setFlag(Vector flags, short id) {
        if (!flags.contains(new Short(id))) flags.addElement(new Short(id));
    }

    // A record runs when its needed flag is set, and while its own id is unset or still a task.
    private static boolean allowed(Object[] r) {
        short need = ((Short)r[6]).shortValue();
        return (need == -1 || recordFlags.contains(r[6]))
            && (!recordFlags.contains(r[0]) || indexOf(taskIds, id(r)) >= 0);
    }

    public static Object[] readObjects(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Object[] records = new Object[in.readShort()];
        byte[] all = new byte[in.available()];
        in.readFully(all);
        ByteArrayInputStream rest = new ByteArrayInputStream(all);
        for (int i = 0; i < records.length; i++) records[i] = parseRecord(rest);
        return records;
    }

    // The flag rule is applied by loadFlags, once the flags and tasks of this login are in.
    public static void applyObjects(Object[] records) throws IOException {
        for (int i = 0; i < records.length; i++) {
            Object[] r = (Object[])records[i];
            if (dataBuffer != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                for (int n = in.readShort(); n > 0; n--) {
                    short saved = in.readShort();
                    byte step = in.readByte();
                    if (saved == id(r)) r[5] = new Byte(step);
                }
            }
            recordList.addElement(r);
        }
    }

    public static void restoreData(byte[] data) throws IOException {
        running = null;
        waiting = 0;
        recordList.removeAllElements();
        dataBuffer = null;
        if (data == null || data.length == 0) return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        PacketClient.readShortArray(in);
        PacketClient.readStringArray(in);
        dataBuffer = new byte[in.available()];
        in.readFully(dataBuffer);
    }

    public static void loadIndexTable(short[] flags) {
        recordFlags.removeAllElements();
        for (int i = 0; flags != null && i < flags.length; i++) recordFlags.addElement(new Short(flags[i]));
    }

    public static void loadFlags(short[] ids, String[] names) {
        taskIds = newList((byte)4);
        taskNames.removeAllElements();
        for (int i = 0; ids != null && i < ids.length; i++) {
            taskIds = appendValue(taskIds, ids[i]);
            taskNames.addElement(names[i]);
        }
        for (int i = recordList.size() - 1; i >= 0; i--)
            if (!allowed((Object[])recordList.elementAt(i))) recordList.removeElementAt(i);
    }

    public static byte[] serializeFlags() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(recordFlags.size());
            for (int i = 0; i < recordFlags.size(); i++) out.writeShort(((Short)recordFlags.elementAt(i)).shortValue());
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    public static byte[] serializeExtra() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(count(taskIds));
            for (int i = 0; i < count(taskIds); i++) out.writeShort(valueAt(taskIds, i));
            out.writeShort(taskNames.size());
            for (int i = 0; i < taskNames.size(); i++) out.writeUTF((String)taskNames.elementAt(i));
            out.writeShort(recordList.size());
            for (int i = 0; i < recordList.size(); i++) {
                Object[] r = (Object[])recordList.elementAt(i);
                out.writeShort(id(r));
                out.writeByte(((Byte)r[5]).byteValue());
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    // Runs one step of the record in progress, or starts one whose actor is near.
    public static void tick() throws IOException {
        Object[] r = running;
        if (r == null) {
            for (int i = 0; i < recordList.size() && r == null; i++) {
                Object[] c = (Object[])recordList.elementAt(i);
                short stage = ((Short)c[3]).shortValue();
                byte actor = ((Byte)c[2]).byteValue();
                if ((stage == -1 || stage == GameScreen2.stageCode) && (actor == 0 || GameScreen2.isNearPlayer(actor))) r = c;
            }
            if (r == null) return;
            running = r;
        }
        if (waiting != 0) {
            boolean goOn = waiting == 1 ? GameScreen2.takeMenuChoice() == 0 : GameScreen2.takePendingAction() == 1;
            waiting = 0;
            if (!goOn) end(r);
            return;
        }
        byte[] steps = (byte[])r[4];
        // the next step is a byte offset into the steps, read unsigned
        int at = ((Byte)r[5]).byteValue() & 0xff;
        if (at >= steps.length) {
            end(r);
            return;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(steps, at, steps.length - at);
        DataInputStream in = new DataInputStream(stream);
        byte actor = ((Byte)r[2]).byteValue();
        Unit player = GameScreen2.actors[0];
        boolean goOn = true;
        switch (in.readByte()) {
            case 0:
                GameScreen2.showDialog(actor, in.readUTF(), (byte)0);
                break;
            case 1:
                GameScreen2.showMenu(in.readUTF(), in.readByte());
                break;
            case 2: {
                short task = in.readShort();
                if (!recordFlags.contains(new Short(task))) {
                    GameScreen offer = new GameScreen((byte)18);
                    offer.targetId = task;
                    GameScreen2.setView(offer);
                }
                break;
            }
            case 3:
                player.addLevel(in.readUTF(), in.readByte());
                break;
            case 4:
                goOn = player.hasLevel(in.readUTF(), in.readByte());
                break;
            case 5:
                player.reduceLevel(in.readUTF(), in.readByte());
                break;
            case 6: {
                GameScreen fight = new GameScreen((byte)2);
                fight.busy = true;
                fight.pendingArgs = new Object[] { GameScreen2.getActor(actor), PacketClient.readBytes(in), new Integer(0), null, new Vector() };
                GameScreen2.setView(fight);
                break;
            }
            case 7:
                GameScreen2.interactWithActorId(in.readByte());
                break;
            case 8:
                goOn = !GameScreen2.isAnyActorActive();
                break;
            case 9:
                GameScreen2.toggleActor(in.readByte());
                break;
            case 10: {
                short task = in.readShort();
                setFlag(recordFlags, task);
                removeTask(task, false);
                recordList.removeElement(r);
                running = null;
                return;
            }
        }
        r[5] = new Byte((byte)(steps.length - stream.available()));
        if (steps[at] == 1 || steps[at] == 6) waiting = steps[at];
        if (!goOn) end(r);
    }

    private static void end(Object[] r) {
        r[5] = new Byte((byte)0);
        running = null;
    }
}
