/*
 * Takes the treasure task, then checks that it can't be taken twice. It reads its intro and gives
 * it up, after which going back to the giver offers and downloads the task again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import pip.kWulinMIDlet;

public class TaskTest {

    static void backToTheGiver() throws Exception {
        // Leaving above y 96 lets the next approach start the giver's dialog again.
        walkUntil(UP, "away from the giver", () -> GameScreen2.actors[0].y < 96);
        walkUntil(DOWN, "the task giver", () -> !popup().isEmpty());
        answer("\u5e2e\u6211\u627e\u56de\u6765", '1');
    }

    @Test
    public void takeReadAndGiveUpATask() throws Exception {
        start(true);
        register("seeker");
        toWorld2();
        takeTask();
        assertTrue(kWulinMIDlet.recordFlags.contains(new Short((short) 1)));
        // taken: accepting again downloads nothing
        backToTheGiver();
        // A fixed wait, since the check is that no download screen appears.
        Thread.sleep(1000);
        assertNull(view());
        assertEquals(1, kWulinMIDlet.taskNames.size());

        menu(2);
        waitFor("the task list", () -> current() instanceof List && ((List) current()).size() == 1);
        choose(0);
        command("\u4efb\u52a1\u4ecb\u7ecd");
        // The intro alert begins with the task's name.
        assertTrue(alert().startsWith("\u5bfb\u5b9d:"));
        waitFor("the task list", () -> current() instanceof List);
        choose(0);
        command("\u653e\u5f03\u4efb\u52a1");
        // Giving up empties the list at once and clears taskNames.
        waitFor("the task gone", () -> ((List) current()).size() == 0);
        assertEquals(0, kWulinMIDlet.taskNames.size());
        command("\u8fd4\u56de");
        waitFor("the world", () -> view() == null);
        // given up: offered again
        backToTheGiver();
        // Screen type 18 is the task download, shown again because the task was given up.
        waitFor("the task download", () -> view() != null && view().screenType == 18);
        waitFor("the task again", () -> kWulinMIDlet.taskNames.size() == 1);
    }
}
