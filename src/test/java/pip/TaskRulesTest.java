/*
 * Drives kWulinMIDlet's task and event records directly, without a server. record() writes the
 * byte layout that parseRecord reads, steps() encodes an event's step script, and run() parses a
 * script into a record and adds it to recordList so that each tick() advances it. All of this
 * state is static: recordList, taskIds, taskNames, recordFlags and GameScreen2's actors, popup
 * queue, view, menu choice and pending action. For that reason clean() resets it before each test.
 * The tests read element 5 of a running record as the step it has reached, which is 0 again once a
 * run ends.
 */
package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.PacketClient;
import unnamed.Play;
import unnamed.Unit;

public class TaskRulesTest {

    /**
     * The view open after start. Tests put it back after a step opens an offer or a fight, so the
     * next tick sees the world again.
     */
    static GameScreen lobby;

    @BeforeClass
    public static void device() throws Exception {
        // the emulator's device, for the fonts that dialogs measure with; while a view is open
        // the frame loop leaves the steps to this test
        Play.start(false);
        lobby = GameScreen2.currentView;
    }

    @Before
    public void clean() throws IOException {
        // Empty data and tables clear whatever task state the previous test left behind.
        kWulinMIDlet.restoreData(null);
        kWulinMIDlet.loadIndexTable(new short[0]);
        kWulinMIDlet.loadFlags(new short[0], new String[0]);
        GameScreen2.popupQueue.removeAllElements();
        GameScreen2.actors = new Unit[100];
        // Actor slot 0 is the player that the item steps give to, check and take from.
        GameScreen2.actors[0] = new Unit((byte) 3);
        GameScreen2.actors[0].name = "p";
        GameScreen2.stageCode = 0x20;
    }

    /** A record's bytes as parseRecord reads them. */
    static byte[] record(int id, String name, int actor, int stage, byte[] steps, int needs, int flags, byte[] next) throws IOException {
        // Fields in order: id short, name UTF, actor byte, stage short, the step script with a
        // short length, a zero byte, needs short, flags short, then a boolean and, when true, a
        // nested record of the same layout that parse returns as element 8.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeUTF(name);
        out.writeByte(actor);
        out.writeShort(stage);
        out.writeShort(steps.length);
        out.write(steps);
        out.writeByte(0);
        out.writeShort(needs);
        out.writeShort(flags);
        out.writeBoolean(next != null);
        if (next != null) out.write(next);
        return bytes.toByteArray();
    }

    static Object[] parse(byte[] bytes) throws IOException {
        return kWulinMIDlet.parseRecord(new ByteArrayInputStream(bytes));
    }

    /** Steps: each op byte, then its arguments (String as UTF, Integer as short, Byte as byte). */
    static byte[] steps(Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A byte[] part is written with its length as a short in front, so a step argument that is
        // a list reads back whole.
        for (Object p : parts) {
            if (p instanceof String) out.writeUTF((String) p);
            else if (p instanceof Integer) out.writeShort((Integer) p);
            else if (p instanceof byte[]) { out.writeShort(((byte[]) p).length); out.write((byte[]) p); }
            else out.writeByte((Byte) p);
        }
        return bytes.toByteArray();
    }

    static Object[] run(byte[] steps) throws IOException {
        // Flags 2 keeps the record out of the task list, as the plain record in
        // parseApplyAndReplace shows, so it only runs as an event.
        Object[] r = parse(record(300, "e", 0, -1, steps, -1, 2, null));
        kWulinMIDlet.recordList.addElement(r);
        return r;
    }

    static short flag(int id) {
        return (short) id;
    }

    @Test
    public void parseApplyAndReplace() throws Exception {
        // Task 7 carries, as its next part, an event record with actor 33, stage 0x20, needs 7 and
        // the one step byte 8.
        Object[] task = parse(record(7, "task", 0, -1, new byte[0], -1, 0, record(7, "after", 33, 0x20, new byte[] { 8 }, 7, 0, null)));
        assertEquals((short) 7, ((Short) task[0]).shortValue());
        assertEquals("task", task[1]);
        assertEquals((short) -1, ((Short) task[3]).shortValue());
        Object[] after = (Object[]) task[8];
        assertEquals((byte) 33, ((Byte) after[2]).byteValue());
        assertArrayEquals(new byte[] { 8 }, (byte[]) after[4]);
        // Applying task 7 adds it to taskIds. The plain record with flags 2 adds nothing, so the
        // count stays 1.
        kWulinMIDlet.applyRecord(task);
        kWulinMIDlet.applyRecord(parse(record(8, "plain", 0, -1, new byte[0], -1, 2, null)));
        assertEquals(1, kWulinMIDlet.count(kWulinMIDlet.taskIds));
        assertEquals(7, kWulinMIDlet.valueAt(kWulinMIDlet.taskIds, 0));
        kWulinMIDlet.recordList.addElement(after);
        // Replacing record 7 renames the task and rewrites the steps of the running record with
        // the same id, while that record's actor byte 33 is kept.
        kWulinMIDlet.replaceRecord(parse(record(7, "renamed", 1, 1, new byte[] { 9, 9 }, -1, 0, null)));
        assertEquals("renamed", kWulinMIDlet.taskNames.elementAt(0));
        assertArrayEquals(new byte[] { 9, 9 }, (byte[]) after[4]);
        assertEquals((byte) 33, ((Byte) after[2]).byteValue());
    }

    @Test
    public void removingATaskClearsItsFlagOnlyWhenGivenUp() throws Exception {
        for (int id : new int[] { 1, 2 }) {
            // Each task's nested event has the task's own id as its needs field.
            Object[] task = parse(record(id, "t" + id, 0, -1, new byte[0], -1, 0, record(id, "", 5, -1, new byte[0], id, 0, null)));
            kWulinMIDlet.applyRecord(task);
            kWulinMIDlet.setFlag(kWulinMIDlet.recordFlags, flag(id));
            kWulinMIDlet.recordList.addElement(task[8]);
        }
        // Both tasks and both events go. Only the removal passed true, the given-up one, clears
        // its flag, so flag 1 stays and flag 2 goes.
        kWulinMIDlet.removeTask(flag(1), false);
        kWulinMIDlet.removeTask(flag(2), true);
        assertEquals(0, kWulinMIDlet.taskNames.size());
        assertEquals(0, kWulinMIDlet.recordList.size());
        assertTrue(kWulinMIDlet.recordFlags.contains(new Short(flag(1))));
        assertFalse(kWulinMIDlet.recordFlags.contains(new Short(flag(2))));
    }

    @Test
    public void theSaveRoundTripKeepsTasksFlagsAndProgress() throws Exception {
        Object[] task = parse(record(1, "t", 0, -1, new byte[0], -1, 0, null));
        kWulinMIDlet.applyRecord(task);
        kWulinMIDlet.setFlag(kWulinMIDlet.recordFlags, flag(1));
        kWulinMIDlet.setFlag(kWulinMIDlet.recordFlags, flag(9));
        // The running event of task 1 has three steps. It is parsed once to run here and its bytes
        // are written again into the file below.
        byte[] etf = record(1, "after", 5, -1, new byte[] { 8, 8, 8 }, 1, 0, null);
        Object[] running = parse(etf);
        running[5] = new Byte((byte) 2);
        kWulinMIDlet.recordList.addElement(running);
        // Two snapshots: the extra bytes that restoreData takes and whose head loadFlags reads
        // back, and the flag array that loadIndexTable reads.
        byte[] extra = kWulinMIDlet.serializeExtra(), flags = kWulinMIDlet.serializeFlags();

        clean();
        // what the stand-in hands back: the event data, the flags, the head of the event data
        kWulinMIDlet.restoreData(extra);
        // A short count of 3, then three event records for readObjects: the running event, done
        // event 9 whose flag is set, and event 4, which needs task 4 that was never taken.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeShort(3);
        file.write(etf);
        file.write(record(9, "done", 5, -1, new byte[0], -1, 2, null));
        file.write(record(4, "locked", 5, -1, new byte[0], 4, 2, null));
        kWulinMIDlet.applyObjects(kWulinMIDlet.readObjects(new ByteArrayInputStream(file.toByteArray())));
        DataInputStream head = new DataInputStream(new ByteArrayInputStream(extra));
        kWulinMIDlet.loadIndexTable(PacketClient.readShortArray(new DataInputStream(new ByteArrayInputStream(flags))));
        kWulinMIDlet.loadFlags(PacketClient.readShortArray(head), PacketClient.readStringArray(head));
        // Only task t comes back, and the flags are 1 and 9.
        assertEquals("[t]", kWulinMIDlet.taskNames.toString());
        assertEquals(2, kWulinMIDlet.recordFlags.size());
        // the task's record runs on where it was; the done event and the locked one stay out
        assertEquals(1, kWulinMIDlet.recordList.size());
        assertEquals((byte) 2, ((Byte) ((Object[]) kWulinMIDlet.recordList.elementAt(0))[5]).byteValue());
    }

    @Test
    public void itemStepsGiveCheckAndTake() throws Exception {
        Unit p = GameScreen2.actors[0];
        // Gem goes to level 2, then to 1 after one is taken. The check for level 2 then fails and
        // ends the run, and the restarted run gives 2 again, making 3.
        Object[] r = run(steps((byte) 3, "gem", (byte) 2, (byte) 5, "gem", (byte) 1, (byte) 4, "gem", (byte) 2));
        kWulinMIDlet.tick();
        assertTrue(p.hasLevel("gem", 2));
        kWulinMIDlet.tick();
        assertTrue(p.hasLevel("gem", 1) && !p.hasLevel("gem", 2));
        // the check fails: the run ends and starts again from its first step
        kWulinMIDlet.tick();
        assertEquals((byte) 0, ((Byte) r[5]).byteValue());
        kWulinMIDlet.tick();
        assertTrue(p.hasLevel("gem", 3));
    }

    @Test
    public void aMenuGoesOnOnlyWithTheFirstChoice() throws Exception {
        // The first tick queues the menu popup. Choice 1 ends the run, while choice 0 on the next
        // pass lets it go on to the following step, whose popup has count 5.
        Object[] r = run(steps((byte) 1, "q", (byte) 2, (byte) 0, "yes"));
        kWulinMIDlet.tick();
        assertEquals(7, ((unnamed.Sprite) GameScreen2.popupQueue.elementAt(0)).count);
        GameScreen2.popupQueue.removeAllElements();
        GameScreen2.menuChoice = 1;
        kWulinMIDlet.tick();
        assertEquals((byte) 0, ((Byte) r[5]).byteValue());
        kWulinMIDlet.tick();
        GameScreen2.popupQueue.removeAllElements();
        GameScreen2.menuChoice = 0;
        kWulinMIDlet.tick();
        kWulinMIDlet.tick();
        assertEquals(5, ((unnamed.Sprite) GameScreen2.popupQueue.elementAt(0)).count);
    }

    @Test
    public void offersFightsAndDoneSteps() throws Exception {
        // Two offers for tasks 5 and 6, a fight with the argument list {0}, then a done step
        // naming 300, the id that run() gives its record.
        Object[] r = run(steps((byte) 2, 5, (byte) 2, 6, (byte) 6, new byte[] { 0 }, (byte) 10, 300));
        kWulinMIDlet.setFlag(kWulinMIDlet.recordFlags, flag(6));
        kWulinMIDlet.tick();
        GameScreen offer = GameScreen2.currentView;
        assertEquals(18, offer.screenType);
        assertEquals(5, offer.targetId);
        GameScreen2.currentView = lobby;
        // task 6 is taken already: no offer
        kWulinMIDlet.tick();
        assertEquals(lobby, GameScreen2.currentView);
        kWulinMIDlet.tick();
        GameScreen fight = GameScreen2.currentView;
        assertEquals(2, fight.screenType);
        assertArrayEquals(new byte[] { 0 }, (byte[]) fight.pendingArgs[1]);
        GameScreen2.currentView = lobby;
        // pendingAction 2 is read as the fight lost. The win further down uses 1.
        GameScreen2.pendingAction = 2;
        // lost: the run ends
        kWulinMIDlet.tick();
        assertEquals((byte) 0, ((Byte) r[5]).byteValue());
        // The restarted run replays the first offer, the skipped offer and the fight, and each
        // view that opens is dropped again.
        for (int i = 0; i < 3; i++) {
            kWulinMIDlet.tick();
            GameScreen2.currentView = lobby;
        }
        GameScreen2.pendingAction = 1;
        // The won fight goes on to the done step, which sets flag 300 and takes the run out of
        // recordList.
        kWulinMIDlet.tick();
        kWulinMIDlet.tick();
        assertTrue(kWulinMIDlet.recordFlags.contains(new Short(flag(300))));
        assertFalse(kWulinMIDlet.recordList.contains(r));
    }

    @Test
    public void actorStepsToggleAttackAndWaitForAClearStage() throws Exception {
        Unit guard = new Unit((byte) 1);
        GameScreen2.actors[1] = guard;
        // Op 8 waits for a clear stage, op 9 with 1 turns actor 1 back on, and op 7 with 1 opens a
        // fight against actor 1, in that order over the ticks below.
        Object[] r = run(steps((byte) 8, (byte) 9, (byte) 1, (byte) 7, (byte) 1));
        // an actor still up ends the run at the clear step
        kWulinMIDlet.tick();
        assertEquals((byte) 0, ((Byte) r[5]).byteValue());
        guard.active = false;
        kWulinMIDlet.tick();
        kWulinMIDlet.tick();
        assertTrue(guard.active);
        kWulinMIDlet.tick();
        assertEquals(guard, GameScreen2.currentView.pendingArgs[0]);
        GameScreen2.currentView = lobby;
    }
}
