/*
 * Walks down to the talker in world 2 and pages its dialog with fire, three lines a page. It
 * answers the question with 1 and gets the reply, then comes back, answers 2 and expects the talk
 * to end with no popup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.Test;

public class TalkTest {

    @Test
    public void theTalkerPagesItsDialogAndAsksAQuestion() throws Exception {
        start(true);
        register("listener");
        toWorld2();
        walkUntil(DOWN, "the talker's dialog", () -> !popup().isEmpty());
        Sprite dialog = (Sprite) GameScreen2.popupQueue.elementAt(0);
        // The dialog's count and face row are checked before any paging.
        assertEquals(5, dialog.count);
        // the talker's face: the NPC sheet
        assertNotNull(dialog.rows[0]);
        assertTrue(dialog.names.length > 3);
        key(FIRE);
        // One fire moves the first visible line from 0 to 3, so a page is three lines.
        assertEquals(3, dialog.slots[0]);
        while (dialog.slots[0] + 3 < dialog.names.length) key(FIRE);
        key(FIRE);
        waitFor("the question", () -> popup().startsWith("\u4f60\u8fd8\u597d\u5417"));
        key('1');
        waitFor("the answer to 1", () -> popup().equals("\u90a3\u5c31\u597d."));
        key(FIRE);
        waitFor("the end of the talk", () -> popup().isEmpty());
        // coming near again asks again; 2 ends the talk
        walkUntil(UP, "away", () -> GameScreen2.actors[0].y < 50);
        walkUntil(DOWN, "the dialog again", () -> !popup().isEmpty());
        while (!popup().startsWith("\u4f60\u8fd8\u597d\u5417")) key(FIRE);
        key('2');
        // A fixed pause, because what is checked is that no popup appears.
        Thread.sleep(500);
        assertEquals("", popup());
    }
}
