/*
 * Plays a challenge on the arena stage against a Peer named beta. It walks there from the start,
 * sends a challenge from the player list and is refused on waiting screen 31, where DuelTest's
 * challenge first shows a bet screen. It then takes beta's own challenge into an arena fight of
 * battle type 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ArenaDuelTest {

    @Test
    public void onAnArenaStageChallengesGoThroughTheWaitingScreen() throws Exception {
        start(true);
        register("alpha");
        walkUntil(UP, "stage 1", () -> GameScreen2.stageCode == 0x11 && view() == null);
        walkUntil(LEFT, "the arena stage", () -> GameScreen2.stageCode == 0x1f && view() == null);
        Peer beta = new Peer("beta");
        // beta is placed on the same arena stage, 0x1f, so the player list has an entry to choose.
        meet(beta, 0x1f, 60, 60);

        key('1');
        waitFor("玩家列表", () -> current() instanceof List);
        choose(0);
        command("\u51b3\u6597");
        waitFor("the waiting screen", () -> view().screenType == 31 && "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4".equals(view().statusText));
        beta.await(20);
        // State 2 is reached once the challenge has gone out, which beta.await(20) has just seen.
        waitFor("the challenge sent", () -> view().state == 2);
        // Message 22 refuses, and it carries the request id that the waiting view sent.
        beta.send(22, (short) 0, "beta\u62d2\u7edd\u4f60\u7684\u8bf7\u6c42", view().requestId);
        waitFor("the refusal", () -> view().state == 3);
        key(SOFT1);
        waitFor("the world", () -> view() == null);

        // beta's challenge is taken at once, and the fight starts with full health
        beta.send(20, "", -1, GameScreen2.actors[0].color, DuelTest.BETA, (short) 0, -1);
        beta.await(23);
        waitFor("the arena fight", () -> view() != null && view().screenType == 13 && view().battleType == 3);
        assertEquals(view().enemies[0].getStat(4), view().enemies[0].getStat(3));
        assertEquals(100, view().party[0].getStat(3));
    }
}
