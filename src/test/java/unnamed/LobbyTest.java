/*
 * Checks the splash screen (screenType 29), then the lobby menu, whose selection goes from 1 to 0
 * and wraps from 0 to 3, and FIRE on 3 ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Play.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pip.kWulinMIDlet;

public class LobbyTest {

    @Test
    public void splashThenMenuMovedWithUpDownThenQuitEndsTheMidlet() throws Exception {
        start(true);
        assertEquals(29, view().screenType);
        toLobby();
        key(DOWN);
        assertEquals(1, view().selection);
        key(UP);
        key(UP);
        assertEquals(3, view().selection);
        key(FIRE);
        // The MIDlet has ended once MIDletBridge no longer reports a kWulinMIDlet as current.
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof kWulinMIDlet));
    }
}
