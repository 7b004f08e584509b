/*
 * Goes up to stage 1 and right into the master's battle, then picks the UP action on every turn
 * until the view closes with popups queued. It expects the defeat popup, with the player back on
 * stage 0x10 at 36, 48, the position AccountTest checks after registering.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.util.Set;

import org.junit.Test;

public class BattleLoseTest {

    @Test
    public void losingSendsThePlayerBackToTheStartTile() throws Exception {
        start(true);
        register("loser");
        walkUntil(UP, "stage 1", () -> GameScreen2.stageCode == 0x11 && view() == null);
        walkUntil(RIGHT, "the master's battle", () -> view() != null && view().screenType == 13);
        Set<String> popups = popupsUntil("the defeat", () -> {
            if (view() != null && view().screenType == 13 && view().state == 1) battleTurn(UP);
            return view() == null && !GameScreen2.popupQueue.isEmpty();
        });
        assertTrue(popups.toString(), popups.contains("\u6218\u6597\u5931\u8d25"));
        assertEquals(0x10, GameScreen2.stageCode);
        assertEquals(36, GameScreen2.actors[0].x);
        assertEquals(48, GameScreen2.actors[0].y);
    }
}
