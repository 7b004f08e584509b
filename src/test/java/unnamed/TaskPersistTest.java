/*
 * Takes the treasure task and wins the treasure, then quits and clears the loaded task tables.
 * Logging in again must restore the task, flag 1, the task record and the treasure from the save.
 * Dropping the treasure then makes the old man's event end at once, and the task stays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Test;

import pip.kWulinMIDlet;

public class TaskPersistTest {

    static Vector ids() {
        Vector ids = new Vector();
        // Each entry in recordList is an Object array whose element 0 is the record id.
        for (Object r : kWulinMIDlet.recordList) ids.addElement(((Object[]) r)[0]);
        return ids;
    }

    @Test
    public void tasksFlagsAndItemsSurviveANewLogin() throws Exception {
        start(true);
        register("keeper");
        toWorld2();
        takeTask();
        winTreasure();
        // Flag 202 appears only once the guard's event has finished, so the quit saves it.
        waitFor("the guard's event done", () -> kWulinMIDlet.recordFlags.contains(new Short((short) 202)));
        quitToLobby();
        // as a new start of the MIDlet would have them
        kWulinMIDlet.loadIndexTable(new short[0]);
        kWulinMIDlet.loadFlags(new short[0], new String[0]);
        enter("keeper", "pw", false);
        // The login itself must bring the player back to world 2.
        waitFor("world 2 again", () -> view() == null && GameScreen2.stageCode == 0x20 && GameScreen2.loadingFlag);
        assertEquals("[\u5bfb\u5b9d]", kWulinMIDlet.taskNames.toString());
        assertTrue(kWulinMIDlet.recordFlags.contains(new Short((short) 1)));
        // the guard's done event stays done, the old man's task record is back
        assertTrue(ids().toString(), ids().contains(new Short((short) 1)) && !ids().contains(new Short((short) 202)));

        menu(2);
        waitFor("the task list", () -> current() instanceof List && ((List) current()).size() == 1);
        command("\u67e5\u770b\u4efb\u52a1\u7269\u54c1");
        waitFor("the task items", () -> current() instanceof List && ((List) current()).getTitle().equals("\u4efb\u52a1\u7269\u54c1"));
        // The restored treasure shows with count 1 on the task item list.
        assertEquals("\u5b9d\u7269 x1", ((List) current()).getString(0));
        choose(0);
        command("\u4e22\u5f03");
        waitFor("the treasure dropped", () -> ((List) current()).size() == 0);
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);
        // without the treasure the old man's run ends at once
        walkUntil(RIGHT, "the old man", () -> GameScreen2.actors[0].x > 150);
        Thread.sleep(500);
        assertEquals("", popup());
        // The task is still listed because the old man's run stopped early.
        assertEquals(1, kWulinMIDlet.taskNames.size());
    }
}
