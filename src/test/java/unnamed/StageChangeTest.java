package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StageChangeTest {

    @Test
    public void tokenTriggersAndWorldDownloadsMoveThePlayer() throws Exception {
        start(true);
        register("traveller");
        // the token 传送令 (world 1 to world 2) is the last entry of 我的物品
        menu(1);
        waitFor("the item list", () -> current() instanceof List);
        choose(((List) current()).size() - 1);
        command("\u4f7f\u7528");
        waitFor("world 2", () -> GameScreen2.stageCode == 0x20 && view() == null && GameScreen2.loadingFlag);
        assertEquals(0, GameScreen2.actors[0].count(4));
        // world 2's trigger leads to stage 1 of world 1, downloaded again
        walkUntil(UP, "world 1, stage 1", () -> GameScreen2.stageCode == 0x11 && view() == null);
        assertEquals(1, GameScreen2.worldId);
        assertEquals(24, GameScreen2.actors[0].x);
        assertEquals(12, GameScreen2.actors[0].y);
        // stage 1's trigger at (1, 12) leads back to stage 0 of the same world
        walkUntil(DOWN, "stage 0", () -> GameScreen2.stageCode == 0x10 && view() == null);
        assertEquals(36, GameScreen2.actors[0].x);
        assertEquals(48, GameScreen2.actors[0].y);
    }
}
