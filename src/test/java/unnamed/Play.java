package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.GameServer;

/**
 * Plays the game as a player does: the stand-in server and the MIDlet in MicroEmulator, keys
 * through the emulator's display, commands on the shown form. Each test class runs in its own JVM.
 */
public class Play {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static GameServer server;

    public static void start(boolean withServer) throws Exception {
        if (withServer) {
            server = new GameServer(7071);
            server.start();
        }
        String jad = Play.class.getResource("/test.jad").getFile();
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "pip.kWulinMIDlet" });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static GameScreen view() {
        return GameScreen2.currentView;
    }

    public static void key(int code) throws InterruptedException {
        hold(code, 30);
        Thread.sleep(250);
    }

    public static void hold(int code, long millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
    }

    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (done.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        GameScreen v = view();
        fail("waited in vain for " + what + "; view " + (v == null ? "none" : v.screenType + "/" + v.state + " " + v.statusText)
                + ", stage " + GameScreen2.stageCode + ", shown " + current() + ", popup " + popup());
    }

    /** Picks the shown screen's command with this label, as its soft key does. */
    public static void command(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(shown))
            if (((Command) c).getLabel().equals(label)) {
                try {
                    display().commandAction((Command) c, shown);
                } catch (RuntimeException e) {
                    // the emulator's event thread logs what a listener throws, and goes on
                    e.printStackTrace();
                }
                return;
            }
        fail("no command " + label + " on " + shown);
    }

    public static Form fill(String... values) throws Exception {
        waitFor("a form", () -> current() instanceof Form);
        Form form = (Form) current();
        for (int i = 0; i < values.length; i++) ((TextField) form.get(i)).setString(values[i]);
        return form;
    }

    public static void toLobby() throws Exception {
        waitFor("the lobby menu", () -> view().screenType == 3 && view().state == 0);
    }

    /** From the lobby: 登陆江湖, the first server, the login form, then 登陆 or 注册. */
    public static void enter(String user, String password, boolean register) throws Exception {
        toLobby();
        key(FIRE);
        waitFor("the server list", () -> view().state == 4);
        key(FIRE);
        fill(user, password);
        command(register ? "\u6ce8\u518c" : "\u767b\u9646");
    }

    /** Opens the side menu and picks entry index (0 我的属性 ... 9 退出游戏). */
    public static void menu(int index) throws Exception {
        key(SOFT1);
        waitFor("the side menu", () -> view().screenType == 4);
        // the shorter way round the ten entries
        if (index > 5) for (int i = index; i < 10; i++) key(UP);
        else for (int i = 0; i < index; i++) key(DOWN);
        key(FIRE);
    }

    public static void register(String user) throws Exception {
        enter(user, "pw", true);
        inWorld();
    }

    public static void quitToLobby() throws Exception {
        menu(9);
        waitFor("the lobby", () -> view().screenType == 3);
        toLobby();
    }

    /** Holds a key until the condition holds. */
    public static void walkUntil(int code, String what, Callable<Boolean> done) throws Exception {
        display().keyPressed(code);
        try {
            waitFor(what, done);
        } finally {
            display().keyReleased(code);
        }
        Thread.sleep(200);
    }

    /** The texts of the popups seen while waiting for the condition. */
    public static java.util.Set<String> popupsUntil(String what, Callable<Boolean> done) throws Exception {
        java.util.Set<String> seen = new java.util.HashSet<String>();
        waitFor(what, () -> {
            boolean over = done.call();
            for (Object p : GameScreen2.popupQueue.toArray()) seen.add(String.join("", ((Sprite) p).names));
            return over;
        });
        return seen;
    }

    /** In a battle's choice state: the arrow that picks the action, fire, then 确认 on its list. */
    public static void battleTurn(int arrow) throws Exception {
        waitFor("the battle's choice", () -> view().screenType == 13 && view().state == 1);
        int round = view().round;
        key(arrow);
        key(FIRE);
        // the move's list, then with several foes the target's list
        waitFor("the turn", () -> {
            if (current() instanceof javax.microedition.lcdui.List) command("\u786e\u8ba4");
            return view() == null || view().screenType != 13 || view().round > round;
        });
    }

    public static String alert() throws Exception {
        waitFor("an alert", () -> current() instanceof javax.microedition.lcdui.Alert);
        javax.microedition.lcdui.Alert shown = (javax.microedition.lcdui.Alert) current();
        display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, shown);
        waitFor("the alert to close", () -> current() != shown);
        return shown.getString();
    }

    public static void choose(int index) {
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
    }

    /** The peer reports its position, as a client does each cycle, until this client shows it. */
    public static void meet(Peer peer, int stage, int x, int y) throws Exception {
        long[] next = { 0 };
        waitFor(peer.name + " on the stage", () -> {
            if (System.currentTimeMillis() > next[0]) {
                peer.position(stage, x, y);
                next[0] = System.currentTimeMillis() + 500;
            }
            return GameScreen2.findActiveActor(peer.id) != null;
        });
    }

    /** Waits for the list shown to be rebuilt after a command. */
    public static void relisted(Object before) throws Exception {
        waitFor("the list again", () -> current() instanceof javax.microedition.lcdui.List && current() != before);
    }

    /** On the mail form: the first item of 我的物品 as attachment, then 发送 until the server's answer. */
    public static void mailFirstItem(String to, String title, String fee) throws Exception {
        command("\u9644\u4ef6");
        waitFor("the items", () -> current() instanceof javax.microedition.lcdui.List);
        choose(0);
        command("\u52a0\u4e3a\u9644\u4ef6");
        fill(to, title, "\u5185\u5bb9", fee, "");
        command("\u53d1\u9001");
        waitFor("the mail sent", () -> "\u4fe1\u4ef6\u53d1\u9001\u6210\u529f".equals(view().statusText));
    }

    /** The head popup's text, or "" with none queued. */
    public static String popup() {
        Object[] queued = GameScreen2.popupQueue.toArray();
        return queued.length == 0 ? "" : String.join("", ((Sprite) queued[0]).names);
    }

    /** Uses the token 传送令, the last entry of 我的物品, to reach world 2. */
    public static void toWorld2() throws Exception {
        menu(1);
        waitFor("the item list", () -> current() instanceof javax.microedition.lcdui.List);
        choose(((javax.microedition.lcdui.List) current()).size() - 1);
        command("\u4f7f\u7528");
        waitFor("world 2", () -> GameScreen2.stageCode == 0x20 && view() == null && GameScreen2.loadingFlag);
    }

    /** Pages the queued dialogs with fire until the question shows, then answers it. */
    public static void answer(String question, char key) throws Exception {
        waitFor("the question " + question, () -> {
            if (!popup().isEmpty() && !popup().startsWith(question)) key(FIRE);
            return popup().startsWith(question);
        });
        key(key);
    }

    /** In world 2 from the start tile: down past the talker to the giver, and accept task 1. */
    public static void takeTask() throws Exception {
        walkUntil(DOWN, "the talker", () -> !popup().isEmpty());
        answer("\u4f60\u8fd8\u597d\u5417", '2');
        walkUntil(DOWN, "the task giver", () -> !popup().isEmpty());
        answer("\u5e2e\u6211\u627e\u56de\u6765", '1');
        waitFor("the task download", () -> view() != null && view().screenType == 18);
        waitFor("the task", () -> view() == null && pip.kWulinMIDlet.taskNames.contains("\u5bfb\u5b9d"));
    }

    /** From the task giver: up to the guard, and win the group fight for the treasure. */
    public static void winTreasure() throws Exception {
        walkUntil(UP, "the guard", () -> popup().startsWith("\u60f3\u8981\u5b9d\u7269"));
        key(FIRE);
        waitFor("the treasure", () -> {
            if (view() != null && view().screenType == 13 && view().state == 1) battleTurn(UP);
            else if (view() == null && !popup().isEmpty()) key(FIRE);
            return GameScreen2.actors[0] != null && GameScreen2.actors[0].hasLevel("\u5b9d\u7269", 1) && view() == null;
        });
    }

    public static void inWorld() throws Exception {
        waitFor("the world", () -> view() == null && GameScreen2.actors[0] != null && GameScreen2.loadingFlag);
    }
}
