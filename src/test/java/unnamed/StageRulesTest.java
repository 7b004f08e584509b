/*
 * Tests stage rules by calling private static members of GameScreen2 through reflection.
 * readActors is fed a hand-made stage record, and isTileBlocked is checked against a one-row map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class StageRulesTest {

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Only the method with exactly these parameter types is found; invoke with null works
        // because it is static.
        Method m = GameScreen2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void anEventActorWithTheModeBitTakesTheSlotOfItsId() throws Exception {
        // one actor: id 2 with the mode bit, tile (3, 4), an unused byte, no battle pairs
        byte[] stage = { 1, (byte) 0x82, 3, 4, 0, 0 };
        call("readActors", new Class<?>[] { DataInputStream.class }, new DataInputStream(new ByteArrayInputStream(stage)));
        assertEquals(2, GameScreen2.actors[2].color);
        assertEquals(1, GameScreen2.actors[2].state);
    }

    @Test
    public void tilesFrom128OnAreBlockedByTheirFlags() throws Exception {
        set("mapTiles", new byte[][] { { (byte) 200, 0 } });
        set("mapCols", (short) 2);
        set("mapRows", (short) 1);
        GameScreen2.stageTiles = new Sprite();
        GameScreen2.stageTiles.frameFlags = new byte[256];
        // Tile 200 is read as 128 or more, so flag 0x80 on frame 200 decides that it is blocked.
        GameScreen2.stageTiles.frameFlags[200] = (byte) 0x80;
        Class<?>[] types = { int.class, int.class };
        // x 5 lies in column 0, which holds tile 200 and is blocked; x 17 lies in column 1, which
        // holds tile 0 and is free.
        assertEquals((byte) 1, call("isTileBlocked", types, 5, 3));
        assertEquals((byte) 0, call("isTileBlocked", types, 17, 3));
    }
}
