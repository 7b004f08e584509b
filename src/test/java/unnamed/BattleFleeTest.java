/*
 * Walks into the bandit's battle to the right of the start and picks the DOWN action on every turn
 * until the battle view closes with popups queued. The test then expects the flight message, the
 * bandit still active and the player's stat 3 above zero.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.util.Set;

import org.junit.Test;

public class BattleFleeTest {

    @Test
    public void fleeingReturnsToTheStageWithTheBanditStillThere() throws Exception {
        start(true);
        register("coward");
        walkUntil(RIGHT, "the bandit's battle", () -> view() != null && view().screenType == 13);
        Set<String> popups = popupsUntil("the flight", () -> {
            if (view() != null && view().screenType == 13 && view().state == 1) battleTurn(DOWN);
            return view() == null && !GameScreen2.popupQueue.isEmpty();
        });
        assertTrue(popups.toString(), popups.contains("\u9003\u8dd1\u6210\u529f"));
        assertTrue(GameScreen2.actors[1].active);
        assertTrue(GameScreen2.actors[0].getStat(3) > 0);
    }
}
