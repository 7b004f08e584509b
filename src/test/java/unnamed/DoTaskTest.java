/*
 * Plays a whole task: go to world 2, take the task, win the treasure fight and hand the treasure
 * to the old man. Afterwards the test expects the thieves' loot, the guard's event 202 done, the
 * treasure gone, the task list empty and flag 1 set. Any event records still running must have ids
 * of 200 or more.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;

import pip.kWulinMIDlet;

public class DoTaskTest {

    @Test
    public void fightForTheTreasureAndHandItOver() throws Exception {
        start(true);
        register("hero");
        toWorld2();
        takeTask();
        winTreasure();
        // the thieves' loot: money from both, a combo from one and a token (world 1 to 2) from the other
        Unit player = GameScreen2.actors[0];
        assertEquals(540, player.getStat(6));
        assertTrue(player.getRecordNames().contains("\u8d3c\u62f3\u8c31"));
        // The entry holds world 1 in its high 16 bits and world 2 in its low 16: 0x10002.
        assertEquals(0x10002, player.getEntry(0));
        waitFor("the guard's event done", () -> kWulinMIDlet.recordFlags.contains(new Short((short) 202)));
        walkUntil(RIGHT, "the old man", () -> !popup().isEmpty());
        waitFor("his thanks", () -> popup().equals("\u591a\u8c22\u5c11\u4fa0!"));
        assertFalse(GameScreen2.actors[0].hasLevel("\u5b9d\u7269", 1));
        key(FIRE);
        waitFor("the task done", () -> kWulinMIDlet.taskNames.isEmpty());
        assertTrue(kWulinMIDlet.recordFlags.contains(new Short((short) 1)));
        assertFalse(kWulinMIDlet.recordList.isEmpty());
        for (Object r : kWulinMIDlet.recordList) assertTrue(((Short) ((Object[]) r)[0]).shortValue() >= 200);
    }
}
