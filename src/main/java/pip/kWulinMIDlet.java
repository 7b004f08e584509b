/*
 * Launches the game: the first startApp call reads the ChannelID application property, hands the
 * Display to GameCanvas, shows a new GameCanvas and runs it on its own thread. Static fields give
 * other code the MIDlet, the display and the channel.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

public class kWulinMIDlet extends MIDlet {

    public static kWulinMIDlet instance = null;
    public static Display display = null;
    private boolean started = false;
    public static String channelId = null;

    public kWulinMIDlet() {
        instance = this;
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public final void pauseApp() {
    }

    public final void startApp() throws MIDletStateChangeException {
        // startApp is called again on every resume from pause, so this guard keeps a second canvas
        // and thread from being created.
        if (!started) {
            started = true;
            instance = this;
            channelId = getAppProperty("ChannelID");
            // An absent property becomes an empty string, so readers of channelId never need a
            // null check.
            if (channelId == null) channelId = "";
            display = Display.getDisplay(this);
            GameCanvas.display = display;
            GameCanvas canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }
}
