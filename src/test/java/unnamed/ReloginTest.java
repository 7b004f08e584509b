/*
 * Walks up for a second and quits to the lobby. It then logs in again and expects the same
 * position on stage 0x10, so the quit must have saved them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import org.junit.Test;

public class ReloginTest {

    @Test
    public void quitSavesAndLoginPutsThePlayerWhereItLeft() throws Exception {
        start(true);
        register("rover");
        hold(UP, 1000);
        Thread.sleep(300);
        short x = GameScreen2.actors[0].x, y = GameScreen2.actors[0].y;
        quitToLobby();
        enter("rover", "pw", false);
        inWorld();
        assertEquals(x, GameScreen2.actors[0].x);
        assertEquals(y, GameScreen2.actors[0].y);
        assertEquals(0x10, GameScreen2.stageCode);
    }
}
