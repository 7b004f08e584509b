/*
 * Meets a second player, beta, and follows it in the world. Its name, its colour (beta's peer id),
 * its two captions and stat 1 are checked, its moves arrive as position updates, and '*' cycles
 * the label flags. Alpha's walk is then seen from beta's side, and beta leaves alpha's view first
 * by changing stage and then by quitting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.io.DataInputStream;

import org.junit.Test;

public class OthersTest {

    /**
     * First active actor, or null once nobody else is in view; the later waits rely on the null.
     */
    static Unit other() {
        return GameScreen2.activeActors.isEmpty() ? null : (Unit) GameScreen2.activeActors.elementAt(0);
    }

    @Test
    public void anotherPlayerShowsMovesAndLeaves() throws Exception {
        start(true);
        register("alpha");
        Peer beta = new Peer("beta");
        meet(beta, 0x10, 60, 60);
        Unit b = other();
        assertEquals("beta", b.name);
        assertEquals(beta.id, b.color);
        // the title with one mark (name colour 1), shown by 显示形象名称, and the guild
        assertEquals("\u6c5f\u6e56\u65b0\u4eba", b.caption);
        assertEquals("\u6b66\u6797\u76df", b.secondCaption);
        assertEquals(1, b.getStat(1));
        beta.position(0x10, 80, 70);
        waitFor("beta's move", () -> b.x == 80 && b.y == 70);
        // '*' picks the label shown: the title, the guild, then none
        key('*');
        assertTrue(GameScreen2.showCaption);
        key('*');
        assertTrue(GameScreen2.showSecondCaption && !GameScreen2.showCaption);
        key('*');
        assertTrue(!GameScreen2.showSecondCaption && !GameScreen2.showCaption);

        // alpha's checkpoint reaches beta while alpha walks
        hold(DOWN, 600);
        // x is read after the walk, so the checkpoint must carry the position alpha stopped at.
        short x = GameScreen2.actors[0].x;
        waitFor("alpha's checkpoint", () -> {
            // Reads a kind-7 packet as beta gets it: alpha's colour and name, the shorts 0, 1 and
            // stage 0x10, then x in the low 14 bits of the next short.
            DataInputStream in = Peer.in(beta.await(7));
            return in.readInt() == GameScreen2.actors[0].color && in.readUTF().equals("alpha") && in.readShort() == 0
                    && in.readShort() == 1 && in.readShort() == 0x10 && (in.readShort() & 0x3fff) == x;
        });

        // Stage 0x11 differs from alpha's 0x10, so beta drops out of activeActors; meeting again
        // brings it back before quitting is checked.
        beta.position(0x11, 60, 60);
        waitFor("beta gone to stage 1", () -> other() == null);
        meet(beta, 0x10, 60, 60);
        beta.quit();
        waitFor("beta gone", () -> other() == null);
    }
}
