package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.util.Set;

import org.junit.Test;

public class BattleWinTest {

    @Test
    public void cureStrikeAndPointThenWinMoneyLootExperienceAndLevel() throws Exception {
        start(true);
        register("fighter");
        walkUntil(RIGHT, "the bandit's battle", () -> view() != null && view().screenType == 13);
        battleTurn(LEFT);
        battleTurn(UP);
        // a strike builds the energy that 点穴 needs
        assertTrue(view().enemies[0].getStat(8) >= 70);
        battleTurn(RIGHT);
        Set<String> popups = popupsUntil("the battle's end", () -> {
            if (view() != null && view().screenType == 13 && view().state == 1) battleTurn(UP);
            return view() == null && GameScreen2.popupQueue.isEmpty();
        });
        Unit player = GameScreen2.actors[0];
        assertEquals(550, player.getStat(6));
        assertEquals(2, player.getStat(0));
        assertTrue(popups.toString(), popups.contains("\u5347\u52302\u7ea7"));
        // the cure 52 (x3) and the acupoint 40 (x2) used in the fight are spent
        assertEquals(2, ComboTest.countOf(52));
        assertEquals(1, ComboTest.countOf(40));
        // one loot item a defeated unit: the cure 53
        assertTrue(pip.kWulinMIDlet.indexOf((byte[]) player.lists[0], 53) >= 0);
        // the defeated bandit stays down
        assertFalse(GameScreen2.actors[1].active);
    }
}
