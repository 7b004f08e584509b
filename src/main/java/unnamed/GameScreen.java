/*
 * Runs one full-screen mode of a MIDP game client at a time. The byte given to the constructor
 * picks the mode: splash, lobby and login, side menu, combo editor, shop, notice board, mail,
 * challenge dialogs, battle and others. The same instance then does per-frame logic in update(),
 * drawing in paintScreen(), LCDUI Form and List commands in commandAction() and, for the loading
 * and lobby modes, blocking work on a worker thread through run(). Each mode keeps its progress in
 * the shared state field, and overlayState can lay a message box, or a timed wait for a server
 * reply, over whatever mode is active. Battles go from handleKeys() through prepareTurn() and
 * resolveTurn(), which fill a table of per-fighter turn entries; playEvent() and advanceStep()
 * then animate those entries and finishBattle() applies the outcome. Static tables downloaded with
 * the server list feed the move, stat, healing and price calculations used across the class.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import pip.kWulinMIDlet;

/**
 * Implements Runnable so the loading and lobby modes can hand slow work to a thread, and
 * CommandListener so every Form and List built here reports back to this instance. Commands are
 * told apart only by the displayable's title and the command label, so changing a title or label
 * string here also means changing the matching comparison in commandAction or handleListCommand.
 */
public final class GameScreen implements Runnable, CommandListener {
    /**
     * Entries of the lobby's scrolling menu. update() maps selection 0 to the server list, 1 and 2
     * to stored text pages and 3 to quitting, so reordering this array changes what each entry
     * does.
     */
    public static final String[] menuItems = {"\u767b\u9646\u6c5f\u6e56", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u4e16\u754c", "\u9000\u9690\u5c71\u6797"};
    /**
     * Battle action labels. paintBattle draws them as a cross: index 0 on top, 1 on the right, 2
     * at the bottom, 3 on the left. handleKeys treats index 1 as the action that needs stat 8 of
     * at least 70 and index 2 as the flee choice.
     */
    public final String[] actionNames = {"\u51fa\u62db", "\u70b9\u7a74", "\u9003\u8dd1", "\u8865\u8840"};
    /**
     * Side-menu entries. openMenuTarget matches them by exact string equality, so an entry changed
     * here must also be changed there. Ten entries exceed nine, which switches paintSideMenu into
     * its scrolling layout.
     */
    private static final String[] menuLabels = {"\u6211\u7684\u5c5e\u6027", "\u6211\u7684\u7269\u54c1", "\u4efb\u52a1\u7ba1\u7406",
            "\u67e5\u770b\u6d88\u606f", "\u521b\u5efa\u62f3\u8c31", "\u73a9\u5bb6\u5217\u8868",
            "\u597d\u53cb\u5217\u8868", "\u98de\u9e3d\u4f20\u4e66", "\u9009\u9879", "\u9000\u51fa\u6e38\u620f"};
    public static final String[] tradeActions = {"\u4e70\u5165", "\u5356\u51fa"};
    /**
     * Record keys in the PAK0 store for the three text pages downloaded in networkTask; lobby
     * states 7, 8 and 9 read pageKeys[state - 7].
     */
    public static String[] pageKeys = {"reg", "hlp", "ab"};
    /**
     * Single-byte action whose only code is -1, which resolveTurn handles as a flee attempt.
     */
    public static final byte[] noTarget = {-1};
    private static final String[] infoTabs = {"\u4fe1\u606f", "\u6392\u884c", "\u63cf\u8ff0"};
    private static final String[] treatmentKinds = {"\u8865", "\u7a74", "\u5f0f", "\u4ee4", "\u62db"};
    /**
     * Move names indexed directly by codes 0–39, forty in all; describeMove groups them as 0–7,
     * 8–23 and 24–39 under three prefixes.
     */
    public static final String[] moveNames = {"\u76f4", "\u6321", "\u9000", "\u865a", "\u8f6c", "\u95ea", "\u6b3a", "\u9760", "\u6b47",
            "\u62ff", "\u6376", "\u628a", "\u538b", "\u51b2", "\u6311", "\u5f00", "\u5d29", "\u4eae", "\u4e91",
            "\u56de", "\u7ffb", "\u52fe", "\u6446", "\u5173", "\u6b47", "\u4e0a", "\u7eca", "\u62d0", "\u8e6c",
            "\u5f13", "\u8e39", "\u5f39", "\u8e22", "\u62a2", "\u6446", "\u5408", "\u70b9", "\u5212", "\u62ac",
            "\u538b"};
    /**
     * Twelve names indexed by code minus 40, one for each bit of the 12-bit mask that
     * Sprite.toBitmask builds from a combo.
     */
    public static final String[] acupointNames = {"\u767e\u4f1a\u7a74", "\u592a\u9633\u7a74", "\u80a9\u4e95\u7a74", "\u81bb\u4e2d\u7a74",
            "\u547d\u95e8\u7a74", "\u7b11\u8170\u7a74", "\u6c14\u6d77\u7a74", "\u4f1a\u9634\u7a74",
            "\u73af\u8df3\u7a74", "\u8840\u6d77\u7a74", "\u4e09\u9634\u4ea4", "\u6d8c\u6cc9\u7a74"};
    /**
     * Six names indexed by code minus 52, matching the six rows of healingTable.
     */
    public static final String[] skillNames = {"\u95ed\u76ee\u517b\u795e", "\u6253\u5750\u5fc3\u8bc0", "\u84c4\u9510\u7597\u6cd5",
            "\u8fd8\u795e\u529f\u6cd5", "\u6c14\u8840\u56de\u8fd8", "\u56de\u8f6c\u4e7e\u5764"};
    /**
     * Record names for the seven resource blobs that networkTask copies, in this order, from the
     * server-list response into the PAK0 store; the array length sets how many blobs are read from
     * the stream.
     */
    public static final String[] resourceNames = {"_cc1.p", "_cc1.s", "_cc2.p", "_cc2.s", "_male.p", "_male.s", "gamemenu.png"};
    public static final byte[] kindCodes = {16, 9, 125, 40};
    public static final String[] bodyParts = {"\u8eab", "\u81c2", "\u81c2", "\u817f", "\u817f"};
    /**
     * Six rows of five bytes, one per healing code 52–57. Column 4 times 10 is the health
     * restored, so a value of 8 heals 80. It is filled in networkTask and stays null until the
     * server list has loaded.
     */
    public static byte[][] healingTable = null;
    /**
     * Read from the server-list response as 12 rows of 4 bytes (sceneTable) and 40 rows of 2 bytes
     * (pointData); the stream is parsed in sequence, so both must be read for the fields that
     * follow to line up.
     */
    public static byte[][] sceneTable = null;
    public static byte[][] pointData = null;
    /**
     * Forty rows of eight bytes, one per move code. computeStats sums all eight columns over a
     * combo's five moves, and calcDefense uses column 6 alone.
     */
    public static byte[][] statTable = null;
    /**
     * Base prices for all 58 codes. A sale pays itemPrices[code] * levelScale / 100, so a base of
     * 50 at a scale of 80 yields 40.
     */
    public static short[] itemPrices = null;
    public static String[] noticeLines = null;
    /**
     * Value of the first key/value item in the server list; sendLogin sends it together with the
     * user name and password.
     */
    public static String sessionToken;
    /**
     * Screen coordinates for fighters. Only the middle row of slotPositionsA is used: playEvent
     * moves an attacker there. slotPositionsB and slotPositionsC are the party and opposing rows
     * that assignPositions fills.
     */
    public static short[][] slotPositionsA = {{77, 40}, {43, 51}, {30, 63}};
    public static short[][] slotPositionsB = {{56, 17}, {32, 29}, {8, 41}};
    public static short[][] slotPositionsC = {{98, 62}, {75, 73}, {49, 85}};
    /**
     * Shared by all instances and loaded lazily by paintButtons; while loading fails it stays null
     * and the next paint tries again.
     */
    private static Image buttonsImage = null;
    public int requestId;
    /**
     * Mode selector fixed at construction. update(), paintScreen() and run() all switch on it, and
     * a value with no case does nothing.
     */
    public byte screenType;
    /**
     * Mode-specific sub-state. Its meaning differs per screenType, for example the lobby step, the
     * battle input stage, or mail list versus mail view.
     */
    public int state;
    public boolean interactive = true;
    public String statusText;
    public long timeoutStart;
    /**
     * 0 means no overlay. 1 shows statusText until key 5 is pressed. 2 shows a wait for a server
     * reply that times out after 30 seconds. While it is non-zero, update() skips the mode logic
     * entirely.
     */
    public byte overlayState;
    /**
     * When a message overlay is dismissed, true closes this view through setView(null) instead of
     * returning to the mode.
     */
    public boolean closeWhenDone;
    /**
     * Identifier returned by the PacketClient call this screen is waiting on; update() zeroes it
     * on timeout or cancel.
     */
    public int pendingRequest;
    public boolean showButtons;
    /**
     * paintScreen draws the wait box only when this is 1; the challenge dialog passes 2 so that
     * only its own dialog text shows while it waits.
     */
    public byte drawMode = 1;
    /**
     * State that setState restores when a wait ends by timeout or cancel; the notice-posting form
     * also switches to it after sending.
     */
    public int pendingMode;
    /**
     * Index into enemies of the unit the local player controls. That unit's action comes from
     * chosenMove, and its death or escape ends a local battle.
     */
    public byte myIndex;
    public Unit[] enemies;
    public Unit fighter;
    /**
     * The other side in local battles. Their ids are negative there, which findFighter uses to
     * decide which array to search.
     */
    public Unit[] party;
    /**
     * Map unit the battle started from; it is deactivated after a local win, or when key 4 is
     * pressed in battle state 6.
     */
    public Unit targetFighter;
    /**
     * Stage code reloaded after the battle, unless a local loss sends the player to the world's
     * start tile.
     */
    public short remoteSlot;
    /**
     * 0 and 2 are resolved on the device by prepareTurn and resolveTurn; 1 and 3 receive their
     * turn table from outside this class and send the player's choice through
     * PacketClient.sendItem.
     */
    public byte battleType;
    /**
     * Animation phase 0–4 of the entry being played; advanceStep resets it to 0.
     */
    public int phase;
    public int stepIndex;
    /**
     * Id of the fighter the player's next action targets; prepareTurn copies it into the player's
     * turn entry as slot 2.
     */
    public int targetIndex;
    public short round;
    /**
     * Turn entries. Each is a Sprite whose slots hold, in order: id, status (0 alive, 1 down, 2
     * fled), target id, amount dealt or healed, current health, stat 8, stat 1, maximum health,
     * stat 2 and stat 0. The action bytes are in rows[0] and the action label in names[0].
     */
    public Sprite[] turnTable;
    /**
     * Entries being animated this round. In local battles this is the same array as turnTable;
     * advanceStep clears it when the round ends.
     */
    public Sprite[] turnOrder;
    /**
     * Round summary. Slot 0 is the round, 1 the result code, 2 experience, 3 reputation and 4 the
     * number of entries processed; rows[0] holds the loot script.
     */
    public Sprite resultRecord;
    /**
     * Action bytes for the player's fighter: seven bytes for a combo, one byte for an acupoint or
     * healing code, or noTarget to flee.
     */
    public byte[] chosenMove;
    public String chosenName;
    /**
     * List row of the last chosen combo. It is reused as the cursor default, and it must not be -1
     * for the repeat key to work.
     */
    public int chosenIndex = -1;
    /**
     * Set by playEvent while entries are animating; advanceStep clears it at the end of a round,
     * except on the battleType 2 path that goes straight back to state 3.
     */
    public boolean actionPending;
    /**
     * 0 while the battle goes on. resolveTurn sets 1 when every party member is down or fled with
     * at least one down, 2 when the player's fighter falls, 3 when every party member fled, and 4
     * when the player flees.
     */
    public byte resultType;
    public short expGained;
    public short repReward;
    /**
     * Loot script: a count byte, then for each item a kind byte, kind-specific data and a trailing
     * byte, as written by buildSaveData and read by finishBattle.
     */
    public byte[] resultScript;
    /**
     * Party members downed (deadCount) and fled (defeatedCount). Neither is reset in this class,
     * so the sums build up over the whole battle, and reaching party.length ends a local battle.
     */
    public byte deadCount;
    public byte defeatedCount;
    public String username;
    public int selection;
    public int cursor;
    public int subIndex;
    /**
     * Encoded mail attachment built by one of the build*Packet methods. An empty array means
     * nothing is attached; null means nothing has been chosen yet.
     */
    public byte[] attachment;
    /**
     * Mail being viewed: slots[0] is its id for the server, slots[1] the fee the reader must be
     * able to pay, and names[1] the text shown.
     */
    public Sprite mailAttachment;
    public Vector mailList;
    public int mailCount;
    /**
     * Recipient ids and names for the message form (mode 15), filled in by the screen that opens
     * it and kept in the same order.
     */
    public Vector friendIds;
    public Vector friendNameList;
    /**
     * Snapshot of the active players taken when the list was built, so list rows keep matching
     * their ids even if the live actor list changes.
     */
    private Sprite[] playerList;
    /**
     * Arena routine building. comboNames and comboIds list every owned combo, and selectedNames
     * and selectedIds list the ones added so far; each pair is kept in step index by index.
     */
    public Vector comboNames;
    public Vector selectedNames;
    public Vector comboIds;
    public Vector selectedIds;
    /**
     * Codes the current combo slot may take, from Sprite.filterCodes; an entry of -1 is drawn as
     * an empty choice.
     */
    private byte[] choiceList;
    public List list;
    public Form form;
    public String password;
    /**
     * Combo being edited: five move codes for slots 0–4, then a two-byte value at offset 5, set to
     * 5000, which describeStats prints as its last figure.
     */
    private byte[] comboMoves;
    /**
     * Eight totals from computeStats for comboMoves. Indexes 6 and 7 must be non-negative for the
     * combo to be accepted.
     */
    private int[] statValues;
    /**
     * One key per list row: (kind << 12) | index, decoded with >> 12 and & 0xfff. For example,
     * 0x3002 is kind 3, the third combo record.
     */
    private int[] itemKeys;
    /**
     * Parallel arrays from loadServerList; cursor indexes both.
     */
    private String[] serverNames;
    private String[] serverAddrs;
    /**
     * State the notice board returns to when the posting form is cancelled.
     */
    private int savedMode;
    public long startTime;
    /**
     * In the combo editor, true means the cursor is on the confirm/cancel pair (subIndex 0 or 1)
     * rather than on the move slots.
     */
    private boolean editingSlots;
    public boolean networkEnabled;
    public int targetId;
    /**
     * Stake, changed in steps of 100 and kept below the current money. A won challenge pays back
     * twice the stake.
     */
    public int bet;
    public int noticePage;
    public int noticePages;
    public Sprite[] notices;
    /**
     * Coordinates the player is placed at by saveOrLoadGame; -1 until set.
     */
    public short posX = -1;
    public short posY = -1;
    public Sprite lastMessage;
    public Sprite arenaInfo;
    /**
     * Set when the combo editor cannot start; update() then shows statusText as a popup and closes
     * the view.
     */
    private boolean loadFailed;
    public Image portrait;
    private String[] infoLines;
    public boolean showCharacterNames;
    /**
     * Background thread running run(). While it is non-null, update() does not start another one.
     */
    public Thread worker;
    /**
     * When true, the loading worker starts a battle from pendingArgs instead of changing stage.
     */
    public boolean busy = false;
    /**
     * Battle start arguments. If element 1 is a byte[], startGroupBattle gets elements 0, 1, 2 and
     * 4 (Unit, byte[], Integer, Vector); otherwise startBattle gets elements 0–4 as Unit, Integer,
     * Integer, Short and Boolean.
     */
    public Object[] pendingArgs;
    /**
     * Stage code to load. Bits 4–15 give the world, so 0x0052 means world 5; -1 means unset.
     */
    public short savedPosition = -1;
    /**
     * Attacker's position before phase 1 moves it forward; phase 3 puts it back.
     */
    private short savedX;
    private short savedY;
    /**
     * Screen that opened this compose screen; the back command and state 3 return to it.
     */
    private GameScreen parentScreen;

    /**
     * Prepares each mode's starting data. Modes that need the server call beginWait and store the
     * request id right away, so the first update() already shows the wait overlay.
     */
    public GameScreen(byte status) {
        this.screenType = status;
        switch (this.screenType) {
            case 2:
                this.interactive = false;
                this.statusText = "\u6b63\u5728\u8f7d\u5165\u6570\u636e";
                // Cleared here; finishBattle and the same-world path of saveOrLoadGame set it back
                // to true when the load is done.
                GameScreen2.loadingFlag = false;
                return;
            case 3:
                // The lobby starts in state 6, which update() turns into a worker that fetches the
                // server list.
                this.state = 6;
                this.statusText = "\u8bf7\u7a0d\u5019";
                this.interactive = false;
                return;
            case 4:
                return;
            case 5: {
                // Combo creation needs exactly one group-0 move and two each of groups 1 and 2
                // among the category-0 items, and uses them to seed the five slots; otherwise
                // loadFailed makes update() show the message and close.
                Object[] group = GameScreen2.actors[0].itemsOfCategory(0);
                byte[] items = (byte[]) group[0];
                byte[] counts = (byte[]) group[1];
                byte[] bodyMoves = GameScreen2.filterSequence(items, counts, 0);
                byte[] armMoves = GameScreen2.filterSequence(items, counts, 1);
                byte[] legMoves = GameScreen2.filterSequence(items, counts, 2);
                if (bodyMoves.length == 1 && armMoves.length == 2 && legMoves.length == 2) {
                    this.comboMoves = new byte[7];
                    this.comboMoves[0] = bodyMoves[0];
                    this.comboMoves[1] = armMoves[0];
                    this.comboMoves[2] = armMoves[1];
                    this.comboMoves[3] = legMoves[0];
                    this.comboMoves[4] = legMoves[1];
                    // The value at offset 5 takes two bytes, which is why comboMoves has seven
                    // bytes for five moves.
                    kWulinMIDlet.writeShort(this.comboMoves, 5, (short) 5000);
                    // Choices start with slot 0's candidates and no excluded partner; the
                    // left/right handlers rebuild the list when the slot changes.
                    this.choiceList = Sprite.filterCodes(items, counts, 0, (byte) -1, false);
                    this.statValues = new int[8];
                    computeStats(this.comboMoves, this.statValues);
                    this.state = 1;
                    return;
                }
                this.loadFailed = true;
                this.statusText = "\u5f0f\u4e0d\u5168,\u65e0\u6cd5\u521b\u5efa\u62db";
                return;
            }
            case 6:
                // Eight display lines built once from the player's stats; update() turns them into
                // a Form on the first frame.
                this.infoLines = new String[8];
                this.infoLines[0] = GameScreen2.actors[0].name;
                this.infoLines[1] = new StringBuffer().append("\u7b49\u7ea7").append(GameScreen2.actors[0].getStat(0)).toString();
                this.infoLines[2] = new StringBuffer().append("\u58f0\u671b").append(GameScreen2.actors[0].getStat(7)).toString();
                this.infoLines[3] = new StringBuffer().append("\u751f\u547d").append(GameScreen2.actors[0].getStat(3)).append("/").append(GameScreen2.actors[0].getStat(4)).toString();
                this.infoLines[4] = new StringBuffer().append("\u529b\u91cf").append(GameScreen2.actors[0].getStat(1)).toString();
                this.infoLines[5] = new StringBuffer().append("\u654f\u6377").append(GameScreen2.actors[0].getStat(2)).toString();
                this.infoLines[6] = new StringBuffer().append("\u94f6\u4e24").append(GameScreen2.actors[0].getStat(6)).toString();
                // Shows stat 5 against the amount Sprite.expForLevel returns for stat 0.
                this.infoLines[7] = new StringBuffer().append("\u7ecf\u9a8c").append(GameScreen2.actors[0].getStat(5)).append("/").append(Sprite.expForLevel(GameScreen2.actors[0].getStat(0))).toString();
                return;
            case 9:
                return;
            case 11:
                this.state = 15;
                // The notice board asks for page 0. Both state and pendingMode are 15, so a
                // timeout or cancel lands back on the board list.
                beginWait(true, true, 15, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                this.pendingRequest = PacketClient.requestListPage(6, 0);
                return;
            case 12:
                this.state = 1;
                beginWait(true, true, 1, "\u6b63\u5728\u8bfb\u53d6\u64c2\u53f0\u4fe1\u606f", (byte) 1);
                // The arena mode waits for a heartbeat reply before update() shows its form in
                // state 1.
                this.pendingRequest = PacketClient.sendHeartbeat();
                return;
            case 13:
                this.state = 1;
                return;
            case 16:
                return;
            case 17:
                this.interactive = false;
                this.statusText = "\u6b63\u5728\u9000\u51fa\u6e38\u620f";
                return;
            case 18:
                this.statusText = "\u6b63\u5728\u4e0b\u8f7d\u4efb\u52a1...";
                return;
            case 21:
                this.state = 0;
                // Mail opens by asking for page 0 of the list and waits in state 0; showButtons is
                // true, so the wait can be cancelled with key 6.
                beginWait(false, true, 0, "\u6b63\u5728\u8bfb\u53d6\u4fe1\u7bb1", (byte) 1);
                this.pendingRequest = PacketClient.requestMailList(6, 0);
                return;
            case 29:
                // Start time for the 2000 ms splash that update() measures; a missing image only
                // leaves portrait null.
                this.startTime = System.currentTimeMillis();
                this.interactive = false;
                try {
                    this.portrait = Image.createImage("/splash.png");
                } catch (IOException e) {
                }
                return;
            case 35:
                this.statusText = "\u6b63\u5728\u91cd\u8fde\u670d\u52a1\u5668";
                return;
        }
    }

    // Item keys are (kind << 12) | index; plain inventory entries use kind 0.
    private void appendItems(List resList, byte[] ids, byte[] counts, int[] itemIds) {
        // Row i pairs ids[i] with counts[i], both read through kWulinMIDlet.count and valueAt, and
        // stores the code in itemIds[i]; the caller must size itemIds to at least the count.
        for (int i = 0; i < kWulinMIDlet.count(ids); i++) {
            itemIds[i] = kWulinMIDlet.valueAt(ids, i);
            String kind = "";
            // Codes whose category is not 0, 1 or 2 get no prefix.
            switch (Unit.category(itemIds[i])) {
                case 0:
                    kind = "\u5f0f:";
                    break;
                case 1:
                    kind = "\u7a74:";
                    break;
                case 2:
                    kind = "\u8865:";
                    break;
            }
            // The row text is the prefix, the short describeMove text, then " x" and the count,
            // e.g. prefix, name, " x3".
            resList.append(new StringBuffer().append(kind).append(describeMove((byte) kWulinMIDlet.valueAt(ids, i), true)).append(" x").append(kWulinMIDlet.valueAt(counts, i)).toString(), null);
        }
    }

    /**
     * If both a form and a list exist, the list ends up current because it is set last.
     */
    public final void setState(int state) {
        this.state = state;
        if (this.form != null) {
            GameScreen2.display.setCurrent(this.form);
        }
        if (this.list != null) {
            GameScreen2.display.setCurrent(this.list);
        }
    }

    /**
     * Picks an action for an AI party member and writes it into rows[0] and names[0] of its entry.
     * It returns false only for the low-health healing choice, which prepareTurn turns into a
     * self-target; true keeps the player's fighter as the target.
     */
    private boolean chooseMove(Unit unit, Sprite entry) {
        // Below a third of maximum health (20 of 90 is under 30), a 50% roll tries to heal. If
        // count(0) is zero, it falls through to the random record instead.
        if (entry.slots[4] < entry.slots[7] / 3 && GameScreen2.rollPercent((byte) 50)) {
            if (unit.count(0) > 0) {
                byte code = (byte) kWulinMIDlet.valueAt((byte[]) unit.itemsOfCategory(2)[0], 0);
                entry.rows[0] = new byte[]{code};
                entry.names[0] = nameOf(code);
                return false;
            }
        } else if (entry.slots[5] >= 70 && unit.count(1) > 0 && GameScreen2.rollPercent((byte) 70)) {
            byte code = (byte) kWulinMIDlet.valueAt((byte[]) unit.itemsOfCategory(1)[0], 0);
            entry.rows[0] = new byte[]{code};
            entry.names[0] = nameOf(code);
            return true;
        }
        // Fallback is a random stored record. The unit must own at least one record, because a
        // modulo by a total of zero throws ArithmeticException.
        int total = kWulinMIDlet.count(unit.getRecords());
        int idx = Math.abs(new Random().nextInt() % total);
        entry.rows[0] = unit.getRecord(idx);
        entry.names[0] = (String) unit.getRecordNames().elementAt(idx);
        return true;
    }

    /**
     * Sums the statTable rows of the first five codes into info[0..7], skipping -1 (empty slots),
     * then turns columns 6 and 7 into 100 minus their sums. For example, column-6 values 10, 20,
     * 0, 30 and 15 give 100 - 75 = 25. info needs at least eight elements and codes at least five.
     */
    public static final void computeStats(byte[] codes, int[] info) {
        int count = 0;
        for (int i = 0; i < info.length; i++) {
            info[i] = 0;
        }
        while (count < 5) {
            if (codes[count] != -1) {
                info[0] = info[0] + statTable[codes[count]][0];
                info[1] = info[1] + statTable[codes[count]][1];
                info[2] = info[2] + statTable[codes[count]][2];
                info[3] = info[3] + statTable[codes[count]][3];
                info[4] = info[4] + statTable[codes[count]][4];
                info[5] = info[5] + statTable[codes[count]][5];
                info[6] = info[6] + statTable[codes[count]][6];
                info[7] = info[7] + statTable[codes[count]][7];
            }
            count++;
        }
        // A column sum over 100 makes these negative, and confirmSpell rejects the combo.
        info[6] = 100 - info[6];
        info[7] = 100 - info[7];
    }

    /**
     * Returns the value resolveTurn stores as experience: the attackers' summed stat 5, times a
     * level factor, times (attackers + 9), divided by 100. Example: stat 5 of 20 and 30, stat 0 of
     * 5 and 7, defender stat 0 of 4 gives a factor of (6 - 4) + 10 = 12, so the result is 50 * 12
     * * 11 / 100 = 66.
     */
    public final int calcDamage(Unit[] attackers, Unit defender) {
        int i = 0;
        int s = 0;
        for (int j = 0; j < attackers.length; j++) {
            i += attackers[j].getStat(5);
            s += attackers[j].getStat(0);
        }
        // The factor is 10 plus the gap between the attackers' average stat 0 and the defender's,
        // clamped to 0–13; a gap of -10 or less yields 0, and 3 or more yields 13.
        int result = ((s / attackers.length) - defender.getStat(0)) + 10;
        if (result < 0) {
            result = 0;
        } else if (result > 13) {
            result = 13;
        }
        return ((i * result) * (attackers.length + 9)) / 100;
    }

    /**
     * Builds the loot script for a local win by rolling each party member's drop table from
     * GameScreen2.actorTemplateScripts[tag]. Table entries are kind 0 with a short amount, kinds
     * 1–3 with one code, kind 4 with an int and a string, and kind 5 with a string and seven
     * codes; each ends with a chance byte passed to rollPercent. Gold from successful rolls is
     * summed.
     */
    private byte[] buildSaveData() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        int gold = 0;
        byte itemCount = 0;
        for (int i = 0; i < party.length; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) GameScreen2.actorTemplateScripts[party[i].tag]));
            byte cnt = in.readByte();
            boolean dropped = false;
            for (int j = 0; j < cnt; j++) {
                byte kind = in.readByte();
                switch (kind) {
                    case 0: {
                        short value = in.readShort();
                        if (GameScreen2.rollPercent(in.readByte())) {
                            gold += value;
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        byte code = in.readByte();
                        if (GameScreen2.rollPercent(in.readByte())) {
                            // Each written entry ends with a count byte of 1, which matches the
                            // trailing readByte in finishBattle; write(int) in the other cases
                            // emits the same single byte as writeByte.
                            out.writeByte(kind);
                            out.writeByte(code);
                            out.writeByte(1);
                            dropped = true;
                            itemCount++;
                        }
                        break;
                    }
                    case 4: {
                        int pos = in.readInt();
                        String rec = in.readUTF();
                        if (GameScreen2.rollPercent(in.readByte())) {
                            out.write(kind);
                            out.writeInt(pos);
                            out.writeUTF(rec);
                            out.writeByte(1);
                            dropped = true;
                            itemCount++;
                        }
                        break;
                    }
                    case 5: {
                        String nm = in.readUTF();
                        byte[] codes = new byte[7];
                        in.readFully(codes);
                        if (GameScreen2.rollPercent(in.readByte())) {
                            out.write(kind);
                            out.writeUTF(nm);
                            out.write(codes);
                            out.writeByte(1);
                            dropped = true;
                            itemCount++;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // At most one item drops per defeated unit.
                if (dropped) {
                    break;
                }
            }
        }
        // All gold won is written as one kind-0 entry at the end. Its amount is written as a
        // short, so the total has to stay within the short range to be read back unchanged.
        if (gold != 0) {
            out.write(0);
            out.writeShort(gold);
            out.writeByte(1);
            itemCount++;
        }
        // The count is only known after the loop, so the body is built first and then copied one
        // byte to the right to make room for the leading count.
        byte[] raw = bout.toByteArray();
        byte[] result = new byte[raw.length + 1];
        System.arraycopy(raw, 0, result, 1, raw.length);
        result[0] = itemCount;
        return result;
    }

    /**
     * Resolves one sorted local turn on the entries in turnTable, recording each amount in slot 3
     * and health in slot 4. Units are not touched here; playEvent and playAllEvents apply the
     * results later. Remote battle types are left alone.
     */
    private void resolveTurn(Sprite[] turn) {
        if (this.battleType == 0 || this.battleType == 2) {
            this.resultRecord = new Sprite(17, 5, 0);
            this.resultRecord.rows = new Object[1];
            this.resultRecord.slots[0] = this.round;
            for (int i = 0; i < turn.length; i++) {
                Sprite t = turn[i];
                // Counts the entries processed; a break below leaves the remaining entries out,
                // and advanceStep stops at this count.
                this.resultRecord.slots[4]++;
                if (t.slots[4] > 0) {
                    byte[] action = (byte[]) turn[i].rows[0];
                    Sprite target = findTableEntry(t.slots[2]);
                    // Attacks are acupoint codes 40–51 or seven-byte combos; any other single byte
                    // is a heal or a flee.
                    if (action.length == 1 && action[0] > 39 && action[0] < 52 || action.length == 7) {
                        int dmg = 0;
                        if (action.length == 1) {
                            byte[] storedCodes = (byte[]) target.rows[0];
                            if (storedCodes.length == 7) {
                                // An acupoint strike takes all of the target's health when the bit
                                // for its code is clear in the mask of the target's own combo
                                // (code 43 tests bit 3). Against a target that is not using a
                                // combo, it has a 10% chance.
                                short mask = Sprite.toBitmask(storedCodes);
                                if ((mask & 1 << action[0] - 40) == 0) {
                                    dmg = target.slots[4];
                                }
                            } else if (GameScreen2.rollPercent((byte) 10)) {
                                dmg = target.slots[4];
                            }
                            // An acupoint costs 70 of slot 5 whether it lands or not; handleKeys
                            // and chooseMove require at least 70 before offering one.
                            t.slots[5] = t.slots[5] - 70;
                        } else {
                            // A combo has to pass the hit roll on both sides' slot 9. A miss
                            // leaves dmg at 0, which playEvent shows with a fixed label. Either
                            // way, the combo raises slot 5 by calcDefense, capped at 100.
                            if (Sprite.rollHit(t.slots[9], target.slots[9])) {
                                dmg = Sprite.calcDamage(t.slots[6], target.slots[9], t.slots[8], target.slots[8], action, (byte[]) target.rows[0]);
                            }
                            int def = t.slots[5] + calcDefense(action);
                            if (def > 100) {
                                def = 100;
                            }
                            t.slots[5] = def;
                        }
                        t.slots[3] = dmg;
                        target.slots[4] -= dmg;
                        // A downed player fighter ends the round at once with result 2; a downed
                        // party member only adds to deadCount.
                        if (target.slots[4] <= 0) {
                            target.slots[1] = 1;
                            if (target.slots[0] == this.enemies[this.myIndex].color) {
                                this.resultRecord.slots[1] = 2;
                                break;
                            }
                            this.deadCount++;
                        }
                    } else if (action.length == 1) {
                        byte code = action[0];
                        if (code > 51 && code < 58) {
                            // The heal goes to the acting entry itself, not its target, and stops
                            // at slot 7; a table value of 5 restores 50.
                            int heal = healingTable[code - 52][4] * 10;
                            t.slots[4] += heal;
                            if (t.slots[4] > t.slots[7]) {
                                t.slots[4] = t.slots[7];
                            }
                            t.slots[3] = heal;
                        } else if (code == -1) {
                            // Fleeing rolls the actor's slot 8 against the party's average stat 2;
                            // success is stored as 1 in slot 3 and status 2.
                            int total = 0;
                            for (int k = 0; k < this.party.length; k++) {
                                total += this.party[k].getStat(2);
                            }
                            int avg = total / this.party.length;
                            t.slots[3] = Sprite.rollDodge(t.slots[8], avg) ? 1 : 0;
                            if (t.slots[3] == 1) {
                                t.slots[1] = 2;
                                // A successful flee by the player ends the round with result 4; a
                                // party member that flees counts toward defeatedCount.
                                if (t.slots[0] == this.enemies[this.myIndex].color) {
                                    this.resultRecord.slots[1] = 4;
                                    break;
                                }
                                this.defeatedCount++;
                            }
                        }
                    }
                } else {
                    // An actor already at zero health is marked down with target 0, which
                    // playEvent phase 0 recognises and skips.
                    t.slots[1] = 1;
                    t.slots[2] = 0;
                }
            }
            // When every party member is down or fled, the result is 1 if any were downed and 3
            // otherwise.
            if (this.resultRecord.slots[1] == 0 && this.defeatedCount + this.deadCount == this.party.length) {
                if (this.deadCount != 0) {
                    this.resultRecord.slots[1] = 1;
                } else {
                    this.resultRecord.slots[1] = 3;
                }
            }
            // Only result 1 earns loot and experience, computed against the map player actors[0];
            // an IOException leaves both unset.
            if (this.resultRecord.slots[1] == 1) {
                try {
                    this.resultRecord.rows[0] = buildSaveData();
                    this.resultRecord.slots[2] = calcDamage(this.party, GameScreen2.actors[0]);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * For a combo, returns 100 minus the column-6 sum of its first five codes, floored at 0; for
     * example, values 10, 5, 20, 0 and 15 leave 50. Single-byte actions return 0.
     */
    public static final byte calcDefense(byte[] action) {
        if (action.length == 1) {
            return 0;
        }
        byte x = 100;
        for (int i = 0; i < 5; i++) {
            x -= statTable[action[i]][6];
        }
        return (byte) Math.max(0, x);
    }

    /**
     * Produces the next round's entries and copies the round summary into the fields that
     * advanceStep and finishBattle read. A local battle builds and resolves a fresh table. A
     * remote battle needs turnTable and resultRecord to be set already, consumes that table, and
     * returns false until it is there.
     */
    private boolean prepareTurn() {
        boolean flag = false;
        if (this.battleType == 0 || this.battleType == 2) {
            // Fighters are the active party members followed by the player's unit, so the table
            // has one entry per active participant.
            Vector fighters = new Vector(6);
            for (int i = 0; i < this.party.length; i++) {
                if (this.party[i].active) {
                    fighters.addElement(this.party[i]);
                }
            }
            fighters.addElement(this.enemies[this.myIndex]);
            allocTurnTable(fighters.size());
            for (int i2 = 0; i2 < fighters.size(); i2++) {
                Unit u = (Unit) fighters.elementAt(i2);
                Sprite entry = new Sprite(18, 11, 1);
                entry.rows = new Object[1];
                entry.slots[0] = u.color;
                if (u == this.enemies[this.myIndex]) {
                    // The player aims at targetIndex. Every party member aims at the player,
                    // except that chooseMove's healing choice points the entry at itself.
                    entry.slots[2] = this.targetIndex;
                } else {
                    entry.slots[2] = this.enemies[this.myIndex].color;
                }
                // Health, slot 5 and the other stats are copied, so resolveTurn can work on the
                // entries without touching the units.
                entry.slots[4] = u.getStat(3);
                entry.slots[5] = u.getStat(8);
                entry.slots[6] = u.getStat(1);
                entry.slots[7] = u.getStat(4);
                entry.slots[8] = u.getStat(2);
                entry.slots[9] = u.getStat(0);
                if (u == this.enemies[this.myIndex]) {
                    entry.rows[0] = this.chosenMove;
                    entry.names[0] = this.chosenName;
                } else if (!chooseMove(u, entry)) {
                    entry.slots[2] = entry.slots[0];
                }
                this.turnTable[i2] = entry;
            }
            // Sprite.sortByScore sets the acting order before resolving, so a change to its
            // scoring changes who strikes first.
            Sprite.sortByScore(this.turnTable);
            resolveTurn(this.turnTable);
            // In local battles turnOrder and turnTable share one array, so findTurnEntry sees the
            // resolved values.
            this.turnOrder = this.turnTable;
            flag = true;
        } else if (this.turnTable != null) {
            this.turnOrder = this.turnTable;
            this.turnTable = null;
            flag = true;
        }
        if (flag) {
            this.round = (short) this.resultRecord.slots[0];
            this.resultType = (byte) this.resultRecord.slots[1];
            this.expGained = (short) this.resultRecord.slots[2];
            this.repReward = (short) this.resultRecord.slots[3];
            this.resultScript = (byte[]) this.resultRecord.rows[0];
        }
        return flag;
    }

    /**
     * Sends List events to handleListCommand and handles Forms by title and command label; a title
     * that matches no branch does nothing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof List) {
            handleListCommand(command, (List) displayable);
            return;
        }
        // Every non-List displayable that reaches this listener is a Form built by this class.
        Form form = (Form) displayable;
        String title = form.getTitle();
        String label = command.getLabel();
        // In the arena form, the submit label copies the player's combos into the routine vectors
        // and moves to state 2, where update() builds the selection list.
        if (title.equals("\u64c2\u53f0")) {
            if (label.equals("\u63d0\u4ea4\u5957\u8def")) {
                this.comboNames = new Vector();
                this.selectedNames = new Vector();
                this.comboIds = new Vector();
                this.selectedIds = new Vector();
                Vector names = GameScreen2.actors[0].getRecordNames();
                byte[] ids = GameScreen2.actors[0].getRecords();
                for (int i = 0; i < names.size(); i++) {
                    this.comboNames.addElement(names.elementAt(i));
                    this.comboIds.addElement(kWulinMIDlet.recordAt(ids, i));
                }
                this.state = 2;
            }
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
            } else {
                openSection(label);
            }
        }
        if (title.equals("\u516c\u544a\u677f")) {
            // The board's message form has a BACK command (type 2), which returns to the list in
            // state 15.
            if (command.getCommandType() == 2) {
                this.state = 15;
                GameScreen2.display.setCurrent(this.list);
                this.form = null;
                return;
            }
            return;
        } else if (title.equals("\u9009\u9879")) {
            if (label.equals("\u786e\u5b9a")) {
                // Both choice groups are read by index: the single checkbox of the first group
                // toggles networking, and choosing the first or second option of the second group
                // decides which of the two caption flags is set.
                if (((ChoiceGroup) this.form.get(0)).isSelected(0)) {
                    GameScreen2.networkEnabled = true;
                } else {
                    GameScreen2.networkEnabled = false;
                }
                if (((ChoiceGroup) this.form.get(1)).isSelected(0)) {
                    GameScreen2.showCaption = true;
                    GameScreen2.showSecondCaption = false;
                } else {
                    GameScreen2.showCaption = false;
                    GameScreen2.showSecondCaption = true;
                }
            }
            GameScreen2.setView(null);
            GameScreen2.display.setCurrent(GameScreen2.instance);
            this.form = null;
            return;
        } else if (title.equals("\u4fe1\u4ef6\u5185\u5bb9")) {
            if (label.equals("\u8fd4\u56de")) {
                this.state = 0;
                this.attachment = null;
                this.form = null;
                return;
            }
            // Taking an attachment needs enough money for the fee in slots[1], and also fewer than
            // 40 used slots unless the attachment is gold (kind 0).
            if (this.state == 1) {
                if (this.attachment != null && this.attachment.length != 0) {
                    if (GameScreen2.actors[0].getStat(6) < this.mailAttachment.slots[1]) {
                        showAlert("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", form);
                        return;
                    } else if (this.attachment[0] == 0 || GameScreen2.actors[0].usedSlots() < 40) {
                        int mailIndex = this.mailAttachment.slots[0];
                        beginWait(false, false, 0, "\u6b63\u5728\u6536\u53d6\u9644\u4ef6", (byte) 1);
                        // The request carries the serialized player state along with the mail id.
                        this.pendingRequest = PacketClient.takeMailAttachment(mailIndex, GameScreen2.serializeState());
                        this.form = null;
                        return;
                    } else {
                        showAlert("\u4f60\u7684\u7269\u54c1\u5df2\u6ee1", form);
                        return;
                    }
                }
                showAlert("\u4e0d\u5b58\u5728\u9644\u4ef6", form);
                return;
            }
            return;
        } else if (title.equals("\u767b\u9646")) {
            if (label.equals("\u8fd4\u56de")) {
                this.form = null;
                this.cursor = 0;
                this.state = 0;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            } else if (!label.equals("\u767b\u9646") && !label.equals("\u6ce8\u518c")) {
                return;
            } else {
                // The credentials go to the DATA record store before connecting, so the next login
                // form is prefilled; storage errors are ignored.
                this.username = ((TextField) form.get(0)).getString();
                this.password = ((TextField) form.get(1)).getString();
                try {
                    GameScreen2.saveRecord("DATA", "username", GameScreen2.encodeString(0, this.username), false);
                    GameScreen2.saveRecord("DATA", "password", GameScreen2.encodeString(0, this.password), false);
                } catch (Exception e) {
                }
                this.statusText = "\u6b63\u5728\u8fde\u63a5\uff0c\u8bf7\u7a0d\u5019...";
                // The login label leads to state 3 and the register label to state 5; update()
                // then starts the worker that runs networkTask for that state.
                if (label.equals("\u767b\u9646")) {
                    this.state = 3;
                } else {
                    this.state = 5;
                }
                // The menu artwork is dropped here; update() reloads it if the lobby comes back to
                // state 0.
                this.portrait = null;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
        } else if (title.equals("\u4fe1\u606f")) {
            if (label.equals("\u8fd4\u56de")) {
                this.form = null;
                this.state = 0;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            return;
        } else if (title.equals("\u8f93\u5165\u62db\u5f0f\u540d\u79f0")) {
            if (label.equals("\u786e\u5b9a")) {
                // A blank name does nothing and keeps the form open.
                TextField t = (TextField) this.form.get(0);
                String s = t.getString().trim();
                if (s.length() > 0) {
                    // On success the five moves are removed from the inventory as items. If
                    // addRecord refuses, the editor goes back to state 1 with an error overlay.
                    if (GameScreen2.actors[0].addRecord(this.comboMoves, s)) {
                        for (int i2 = 0; i2 < 5; i2++) {
                            GameScreen2.actors[0].removeItem(this.comboMoves[i2]);
                        }
                        GameScreen2.setView(null);
                        return;
                    }
                    this.state = 1;
                    showError("\u80cc\u5305\u5df2\u6ee1");
                    GameScreen2.display.setCurrent(GameScreen2.instance);
                    return;
                }
                return;
            } else if (label.equals("\u8fd4\u56de")) {
                this.state = 1;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            } else {
                return;
            }
        } else if (title.equals("\u53d1\u5e03\u6d88\u606f")) {
            if (label.equals("\u53d1\u9001")) {
                TextField subjectField = (TextField) this.form.get(0);
                TextField bodyField = (TextField) this.form.get(1);
                // Notice posting sends subject and body without waiting for a reply, then returns
                // to pendingMode.
                PacketClient.sendTextPair(0, subjectField.getString(), bodyField.getString());
                this.state = this.pendingMode;
                this.form = null;
                return;
            } else if (label.equals("\u8fd4\u56de")) {
                this.state = this.savedMode;
                this.form = null;
                return;
            } else {
                return;
            }
        } else if (title.equals("\u53d1\u9001\u4fe1\u606f")) {
            if (label.equals("\u53d1\u9001")) {
                String msg = ((TextField) this.form.get(0)).getString();
                int pos = ((ChoiceGroup) this.form.get(1)).getSelectedIndex();
                // The position chosen in the ChoiceGroup indexes friendIds, which holds the ids in
                // the same order as the names openNoticeSend listed.
                this.targetId = ((Integer) this.friendIds.elementAt(pos)).intValue();
                PacketClient.sendText(this.targetId, msg);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                GameScreen2.setView(null);
                return;
            } else if (label.equals("\u8fd4\u56de")) {
                GameScreen2.display.setCurrent(GameScreen2.instance);
                GameScreen2.setView(null);
                return;
            } else {
                return;
            }
        } else if (title.equals("\u53d1\u9001\u4fe1\u4ef6")) {
            if (label.equals("\u53d1\u9001")) {
                String receiver = ((TextField) this.form.get(0)).getString().trim();
                String subject = ((TextField) this.form.get(1)).getString().trim();
                String detail = ((TextField) this.form.get(2)).getString().trim();
                String feeText = ((TextField) this.form.get(3)).getString().trim();
                // Fee and gift come from numeric fields; empty or unparsable text counts as 0.
                int fee = 0;
                try {
                    fee = Integer.parseInt(feeText);
                } catch (NumberFormatException e) {
                }
                String giftText = ((TextField) this.form.get(4)).getString().trim();
                int gift = 0;
                try {
                    gift = Integer.parseInt(giftText);
                } catch (NumberFormatException e) {
                }
                // Nothing is sent without a receiver, or when the gift exceeds the current money.
                if (receiver.length() == 0 || gift > GameScreen2.actors[0].getStat(6)) {
                    return;
                }
                // A gift only becomes a gold attachment when no item was attached.
                if (this.attachment == null) {
                    if (gift > 0) {
                        this.attachment = buildGainPacket(gift);
                    } else {
                        this.attachment = new byte[0];
                    }
                }
                // A paid mail must carry an item attachment and no money gift.
                if (fee > 0 && (this.attachment.length == 0 || this.attachment.length > 0 && gift > 0)) {
                    return;
                }
                beginWait(true, false, 0, "\u6b63\u5728\u53d1\u9001", (byte) 1);
                // Right after the request is sent, applyReward removes the attachment from the
                // local inventory, without waiting for the reply.
                this.pendingRequest = PacketClient.sendTransfer(receiver, subject, detail, this.attachment, fee, GameScreen2.serializeState());
                if (this.attachment != null && this.attachment.length > 0) {
                    applyReward(this.attachment);
                }
                GameScreen2.display.setCurrent(GameScreen2.instance);
                this.form = null;
                return;
            } else if (label.equals("\u8fd4\u56de")) {
                if (this.parentScreen != null) {
                    GameScreen2.setView(this.parentScreen);
                    return;
                } else {
                    GameScreen2.setView(null);
                    GameScreen2.display.setCurrent(GameScreen2.instance);
                    return;
                }
            } else if (label.equals("\u9644\u4ef6")) {
                // State 1 makes update() open the item list in attach mode; the compose form is
                // kept so the list can return to it.
                this.state = 1;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                this.list = null;
                return;
            } else {
                return;
            }
        } else if (title.equals("\u8f93\u5165\u5957\u8def\u540d\u79f0")) {
            if (label.equals("\u8fd4\u56de")) {
                this.state = 1;
                this.form = null;
                this.list = null;
                this.selectedNames.removeAllElements();
                this.comboNames.removeAllElements();
                return;
            }
            // Any command other than back submits; an empty name leaves the form up.
            String routineName = ((TextField) form.get(0)).getString().trim();
            if (routineName.length() != 0) {
                beginWait(false, false, 1, "\u6b63\u5728\u53d1\u9001", (byte) 1);
                this.state = 2;
                // The selected combos are sent, then removed from the player's records by name and
                // codes.
                this.pendingRequest = PacketClient.sendRoutine(routineName, this.selectedNames, this.selectedIds, GameScreen2.serializeState());
                for (int i3 = 0; i3 < this.selectedNames.size(); i3++) {
                    String name = (String) this.selectedNames.elementAt(i3);
                    byte[] codes = (byte[]) this.selectedIds.elementAt(i3);
                    GameScreen2.actors[0].removeRecord(name, codes);
                }
                this.form = null;
                this.list = null;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            return;
        } else if (title.equals("\u6211\u7684\u5c5e\u6027") || title.equals("\u67e5\u770b\u6d88\u606f")) {
            GameScreen2.setView(null);
            GameScreen2.display.setCurrent(GameScreen2.instance);
            return;
        } else {
            return;
        }
    }

    /**
     * Builds the three visible lobby rows: the previous entry, the current one between > and <,
     * and the next, wrapping at both ends. With four entries and selection 0, the rows show
     * entries 3, 0 and 1.
     */
    public final void updateRegionMenu() {
        this.infoLines = new String[3];
        int p = this.selection - 1;
        if (p < 0) {
            p = menuItems.length - 1;
        }
        this.infoLines[0] = menuItems[p];
        this.infoLines[1] = new StringBuffer().append(">").append(menuItems[this.selection]).append("<").toString();
        p = this.selection + 1;
        if (p > menuItems.length - 1) {
            p = 0;
        }
        this.infoLines[2] = menuItems[p];
    }

    /**
     * Rebuilds the inventory list from scratch and makes it current, so callers use it to refresh
     * after a change. Rows are plain items first, then combo records (kind 3), then tokens (kind
     * 4), and itemKeys is sized for all three.
     */
    private void showItemList() {
        this.list = new List("\u6211\u7684\u7269\u54c1", 3);
        byte[] itemsList = (byte[]) GameScreen2.actors[0].lists[0];
        byte[] indexList = (byte[]) GameScreen2.actors[0].lists[1];
        Vector nlist = GameScreen2.actors[0].getRecordNames();
        Vector plist = GameScreen2.actors[0].getEntryNames();
        this.itemKeys = new int[kWulinMIDlet.count(itemsList) + nlist.size() + plist.size()];
        appendItems(this.list, itemsList, indexList, this.itemKeys);
        int i = kWulinMIDlet.count(itemsList);
        for (int j = 0; j < nlist.size(); j++) {
            // 0x3000 is kind 3 shifted left by 12; j has to stay below 0x1000 to survive the &
            // 0xfff decode.
            this.itemKeys[i] = j | 0x3000;
            i++;
            this.list.append(new StringBuffer().append("\u62db:").append(nlist.elementAt(j)).toString(), null);
        }
        for (int j = 0; j < plist.size(); j++) {
            this.itemKeys[i] = j | 0x4000;
            i++;
            this.list.append(new StringBuffer().append("\u4ee4:").append(plist.elementAt(j)).toString(), null);
        }
        // In the compose screen's attach mode only the attach and back commands are offered.
        if (this.screenType == 23 && this.state == 1) {
            this.list.addCommand(new Command("\u52a0\u4e3a\u9644\u4ef6", 8, 4));
            this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
        } else {
            this.list.addCommand(new Command("\u4f7f\u7528", 8, 0));
            this.list.addCommand(new Command("\u4e22\u5f03", 8, 1));
            this.list.addCommand(new Command("\u8be6\u7ec6\u4fe1\u606f", 8, 2));
            this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
        }
        this.list.setCommandListener(this);
        GameScreen2.display.setCurrent(this.list);
    }

    /**
     * Parses the server list text. The value of the first key/value item becomes sessionToken, and
     * each later item is a name/address pair, so n items yield n - 1 servers.
     */
    public final void loadServerList(String data) {
        if (data == null) {
            this.serverNames = new String[0];
            this.serverAddrs = new String[0];
        }
        String[] items = GameScreen2.wrapText(data, 10000, Sprite.font);
        sessionToken = GameScreen2.splitKeyValue(items[0])[1];
        this.serverNames = new String[items.length - 1];
        this.serverAddrs = new String[items.length - 1];
        for (int i = 0; i < this.serverNames.length; i++) {
            String[] pair = GameScreen2.splitKeyValue(items[i + 1]);
            this.serverNames[i] = pair[0];
            this.serverAddrs[i] = pair[1];
        }
    }

    /**
     * State 0 lists the names in kWulinMIDlet.taskNames; any other value lists the task items with
     * their counts. Both replace the current list and make it current.
     */
    private void showTaskList(int state) {
        if (state == 0) {
            this.list = new List("\u4efb\u52a1\u5217\u8868", 3);
            Vector tasks = kWulinMIDlet.taskNames;
            for (int i = 0; i < tasks.size(); i++) {
                this.list.append((String) tasks.elementAt(i), null);
            }
            this.list.addCommand(new Command("\u67e5\u770b\u4efb\u52a1\u7269\u54c1", 1, 0));
            this.list.addCommand(new Command("\u4efb\u52a1\u4ecb\u7ecd", 8, 1));
            this.list.addCommand(new Command("\u653e\u5f03\u4efb\u52a1", 8, 2));
        } else {
            this.list = new List("\u4efb\u52a1\u7269\u54c1", 3);
            Vector names = GameScreen2.actors[0].getLevelNames();
            byte[] counts = GameScreen2.actors[0].getLevels();
            for (int i2 = 0; i2 < names.size(); i2++) {
                String name = (String) names.elementAt(i2);
                byte count = (byte) kWulinMIDlet.valueAt(counts, i2);
                this.list.append(new StringBuffer().append(name).append(" x").append(count).toString(), null);
            }
            this.list.addCommand(new Command("\u67e5\u770b\u4efb\u52a1\u5217\u8868", 1, 0));
            this.list.addCommand(new Command("\u4e22\u5f03", 8, 2));
        }
        this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
        this.list.setCommandListener(this);
        GameScreen2.display.setCurrent(this.list);
    }

    /**
     * Called once per frame. A message overlay waits for key 5, a wait overlay times out after
     * 30000 ms or can be cancelled with key 6, and the mode logic runs only when there is no
     * overlay.
     */
    public final void update() {
        if (this.overlayState == 1) {
            if (GameScreen2.consumeKey(5, true)) {
                if (this.closeWhenDone) {
                    GameScreen2.setView(null);
                } else {
                    this.overlayState = 0;
                }
                if (this.form != null) {
                    GameScreen2.display.setCurrent(this.form);
                } else if (this.list != null) {
                    GameScreen2.display.setCurrent(this.list);
                }
            }
        } else if (this.overlayState == 2) {
            long timestamp = System.currentTimeMillis();
            // The timeout counts from timeoutStart, which beginWait sets; on expiry the wait turns
            // into a message overlay that the user must dismiss.
            if (timestamp - this.timeoutStart > 30000L) {
                this.pendingRequest = 0;
                setState(this.pendingMode);
                this.timeoutStart = 0L;
                this.overlayState = 1;
                this.statusText = "\u8bf7\u6c42\u8d85\u65f6";
                return;
            }
            // Cancelling goes back to pendingMode without showing a message.
            if (this.showButtons && GameScreen2.consumeKey(6, true)) {
                this.pendingRequest = 0;
                setState(this.pendingMode);
                this.timeoutStart = 0L;
                this.overlayState = 0;
            }
        } else {
            switch (this.screenType) {
                case 2:
                    if (this.state == 2) {
                        // State 2 waits for any key (prevKeyBits non-zero) to dismiss the message.
                        if (GameScreen2.prevKeyBits != 0L) {
                            Sprite.showMessage(null);
                            return;
                        }
                        return;
                    } else if (this.worker == null) {
                        this.worker = new Thread(this);
                        this.worker.start();
                        if (this.busy) {
                            this.statusText = "\u6b63\u5728\u8f7d\u5165\u6218\u6597...";
                            return;
                        } else {
                            this.statusText = "\u6b63\u5728\u8f7d\u5165\u5730\u56fe...";
                            return;
                        }
                    } else {
                        return;
                    }
                case 3:
                    switch (this.state) {
                        case 0:
                            // The menu artwork is loaded on first display; if loading fails,
                            // portrait stays null, paintMenu skips it and the load is tried again
                            // next frame.
                            if (this.portrait == null) {
                                try {
                                    this.portrait = GameScreen2.loadImage("gamemenu.png");
                                } catch (Exception e) {
                                }
                            }
                            if (GameScreen2.consumeKey(4, true) || GameScreen2.consumeKey(5, true)) {
                                switch (this.selection) {
                                    case 0:
                                        this.state = 4;
                                        return;
                                    case 1:
                                        this.state = 8;
                                        return;
                                    case 2:
                                        this.state = 9;
                                        return;
                                    case 3:
                                        // Quitting stops the network client before exiting.
                                        PacketClient.stop();
                                        kWulinMIDlet.instance.quit();
                                        return;
                                    default:
                                        return;
                                }
                            } else if (GameScreen2.consumeKey(0, true)) {
                                this.selection--;
                                if (this.selection < 0) {
                                    this.selection = menuItems.length - 1;
                                }
                                updateRegionMenu();
                                return;
                            } else if (GameScreen2.consumeKey(1, true)) {
                                this.selection++;
                                if (this.selection > menuItems.length - 1) {
                                    this.selection = 0;
                                }
                                updateRegionMenu();
                                return;
                            } else {
                                return;
                            }
                        case 1:
                        default:
                            return;
                        case 2:
                            if (this.form != null) {
                                return;
                            }
                            // Saved credentials prefill the form only when one of them is still
                            // unset in memory, and the password is read only if a name was stored.
                            if (this.username == null || this.password == null) {
                                byte[] savedName = GameScreen2.loadRecord("DATA", "username", false);
                                if (savedName != null && savedName.length != 0) {
                                    this.username = GameScreen2.readUtfString(savedName);
                                    byte[] savedPassword = GameScreen2.loadRecord("DATA", "password", false);
                                    if (savedPassword != null && savedPassword.length != 0) {
                                        this.password = GameScreen2.readUtfString(savedPassword);
                                    }
                                }
                            }
                            this.form = new Form("\u767b\u9646");
                            this.form.append(new TextField("\u7528\u6237\u540d:", this.username, 20, 0));
                            // Constraint 65536 is TextField.PASSWORD; command type 8 is ITEM and 2
                            // is BACK.
                            this.form.append(new TextField("\u5bc6\u7801\uff1a", this.password, 20, 65536));
                            this.form.addCommand(new Command("\u767b\u9646", 8, 0));
                            this.form.addCommand(new Command("\u6ce8\u518c", 8, 1));
                            this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
                            this.form.setCommandListener(this);
                            GameScreen2.display.setCurrent(this.form);
                            return;
                        case 3:
                            // State 3 logs in. The first frame starts a worker running
                            // networkTask, and key 6 while waiting stops the client and returns to
                            // the login form in state 2.
                            if (this.worker == null) {
                                this.worker = new Thread(this);
                                this.worker.start();
                                return;
                            } else if (GameScreen2.consumeKey(6, true)) {
                                this.worker = null;
                                this.state = 2;
                                PacketClient.stop();
                                this.form = null;
                                this.worker = null;
                                return;
                            } else {
                                return;
                            }
                        case 4:
                            if (GameScreen2.consumeKey(0, true)) {
                                if (this.cursor > 0) {
                                    this.cursor--;
                                    return;
                                }
                                return;
                            } else if (GameScreen2.consumeKey(1, true)) {
                                // The cursor stays within the server list; confirming stores the
                                // chosen HTTP entry URL before moving to the login form.
                                if (this.cursor >= this.serverNames.length - 1) {
                                    return;
                                }
                                this.cursor++;
                                return;
                            } else if (GameScreen2.consumeKey(4, true) || GameScreen2.consumeKey(5, true)) {
                                this.state = 2;
                                PacketClient.httpEntryUrl = this.serverAddrs[this.cursor];
                                return;
                            } else if (GameScreen2.consumeKey(6, true)) {
                                this.state = 0;
                                this.cursor = 0;
                                return;
                            } else {
                                return;
                            }
                        case 5:
                            if (this.worker == null) {
                                this.worker = new Thread(this);
                                this.worker.start();
                                return;
                            } else if (GameScreen2.consumeKey(6, true)) {
                                this.worker = null;
                                this.state = 2;
                                PacketClient.stop();
                                this.form = null;
                                return;
                            } else {
                                return;
                            }
                        case 6:
                            // State 6 fetches the server list, and key 6 during the fetch quits.
                            // After a failed fetch the worker field stays set, so no retry starts
                            // and quitting is the only way on.
                            if (this.worker == null) {
                                this.worker = new Thread(this);
                                this.worker.start();
                                return;
                            } else if (GameScreen2.consumeKey(6, true)) {
                                this.worker = null;
                                PacketClient.stop();
                                kWulinMIDlet.instance.quit();
                                return;
                            } else {
                                return;
                            }
                        case 7:
                        case 8:
                        case 9:
                            // The page's back command shows the canvas again, where the lobby waits in state 0.
                            String s = GameScreen2.readUtfString(GameScreen2.loadRecord("PAK0", pageKeys[this.state - 7], false));
                            // If no page was stored, the lobby simply goes back to state 0.
                            if (s != null) {
                                GameScreen2.display.setCurrent(new TextPage(GameScreen2.instance, "\u4fe1\u606f", s));
                            }
                            this.state = 0;
                            return;
                        case 10:
                            if (GameScreen2.consumeKey(6, true)) {
                                this.state = 0;
                                return;
                            }
                            return;
                    }
                case 4:
                    // Side menu: keys 4 or 5 open the highlighted entry, keys 0 and 1 move it with
                    // wrap-around, and key 6 closes the menu.
                    if (GameScreen2.consumeKey(4, true) || GameScreen2.consumeKey(5, true)) {
                        openMenuTarget(menuLabels[this.selection]);
                        return;
                    } else if (GameScreen2.consumeKey(0, true)) {
                        // Adding the length keeps the modulus non-negative: moving up from 0 gives
                        // (0 - 1 + 10) % 10 = 9.
                        this.selection = (((this.selection - 1) + menuLabels.length) % menuLabels.length);
                        return;
                    } else if (GameScreen2.consumeKey(1, true)) {
                        this.selection = (((this.selection + 1) + menuLabels.length) % menuLabels.length);
                        return;
                    } else if (GameScreen2.consumeKey(6, true)) {
                        GameScreen2.setView(null);
                        return;
                    } else {
                        return;
                    }
                case 5:
                    // On a failed start the message goes to a popup and the view closes. state is
                    // still 0 then, so the rest of this case only clears needsRepaint.
                    if (this.loadFailed) {
                        GameScreen2.showPopup(this.statusText, (byte) 15);
                        GameScreen2.setView(null);
                    }
                    if (this.state == 1) {
                        // Keys 0 and 1 either step through the current slot's choices, writing
                        // each into comboMoves at once and recomputing the totals, or move between
                        // confirm (subIndex 0) and cancel (1) while editingSlots is set.
                        if (GameScreen2.consumeKey(0, true)) {
                            if (!this.editingSlots) {
                                if (this.cursor > 0) {
                                    this.cursor--;
                                    this.comboMoves[this.selection] = this.choiceList[this.cursor];
                                    computeStats(this.comboMoves, this.statValues);
                                    return;
                                }
                                return;
                            } else if (this.subIndex > 0) {
                                this.subIndex--;
                                return;
                            } else {
                                return;
                            }
                        } else if (GameScreen2.consumeKey(1, true)) {
                            if (!this.editingSlots) {
                                if (this.cursor < this.choiceList.length - 1) {
                                    this.cursor++;
                                    this.comboMoves[this.selection] = this.choiceList[this.cursor];
                                    computeStats(this.comboMoves, this.statValues);
                                    return;
                                }
                                return;
                            } else if (this.subIndex < 1) {
                                this.subIndex++;
                                return;
                            } else {
                                return;
                            }
                        } else if (GameScreen2.consumeKey(2, true)) {
                            // Keys 2 and 3 move between slots 0–4 and rebuild choiceList for the
                            // new slot; cursor lands on the move already in that slot.
                            if (!this.editingSlots) {
                                if (this.selection > 0) {
                                    this.selection--;
                                }
                                // Paired slots exclude the move chosen in their partner slot.
                                byte partner = -1;
                                if (this.selection == 1) {
                                    partner = this.comboMoves[2];
                                }
                                if (this.selection == 2) {
                                    partner = this.comboMoves[1];
                                }
                                if (this.selection == 3) {
                                    partner = this.comboMoves[4];
                                }
                                if (this.selection == 4) {
                                    partner = this.comboMoves[3];
                                }
                                Object[] group = GameScreen2.actors[0].itemsOfCategory(0);
                                this.choiceList = Sprite.filterCodes((byte[]) group[0], (byte[]) group[1], this.selection, partner, this.selection != 0);
                                this.cursor = indexOf(this.choiceList, this.comboMoves[this.selection]);
                                return;
                            }
                            return;
                        } else if (GameScreen2.consumeKey(3, true)) {
                            if (!this.editingSlots) {
                                if (this.selection < 4) {
                                    this.selection++;
                                }
                                byte partner = -1;
                                if (this.selection == 1) {
                                    partner = this.comboMoves[2];
                                }
                                if (this.selection == 2) {
                                    partner = this.comboMoves[1];
                                }
                                if (this.selection == 3) {
                                    partner = this.comboMoves[4];
                                }
                                if (this.selection == 4) {
                                    partner = this.comboMoves[3];
                                }
                                Object[] group = GameScreen2.actors[0].itemsOfCategory(0);
                                this.choiceList = Sprite.filterCodes((byte[]) group[0], (byte[]) group[1], this.selection, partner, this.selection != 0);
                                this.cursor = indexOf(this.choiceList, this.comboMoves[this.selection]);
                                return;
                            }
                            return;
                        } else if (GameScreen2.consumeKey(4, true)) {
                            // Key 4 only confirms from the confirm/cancel row; key 5 enters that
                            // row from the slots, or confirms from it.
                            if (this.editingSlots) {
                                this.editingSlots = false;
                                confirmSpell();
                                return;
                            }
                            return;
                        } else if (GameScreen2.consumeKey(5, true)) {
                            if (!this.editingSlots) {
                                this.editingSlots = true;
                                return;
                            }
                            this.editingSlots = false;
                            confirmSpell();
                            return;
                        } else if (GameScreen2.consumeKey(6, true)) {
                            if (!this.editingSlots) {
                                GameScreen2.setView(null);
                                return;
                            } else {
                                this.editingSlots = false;
                                return;
                            }
                        } else {
                            // With no key this frame, the repaint flag is cleared so an idle
                            // editor does not redraw.
                            GameScreen2.needsRepaint = false;
                            return;
                        }
                    } else {
                        GameScreen2.needsRepaint = false;
                        return;
                    }
                case 6:
                    // The info form is built once from infoLines; its back command is handled in
                    // commandAction.
                    if (this.form == null) {
                        this.form = new Form("\u6211\u7684\u5c5e\u6027");
                        for (int i = 0; i < this.infoLines.length; i++) {
                            this.form.append(this.infoLines[i]);
                        }
                        this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
                        this.form.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.form);
                        return;
                    }
                    return;
                case 9:
                    if (this.list == null) {
                        showTaskList(0);
                        return;
                    }
                    return;
                case 10:
                    // Shop state 0 picks buy (selection 0) or sell (1); confirming moves to state
                    // selection + 1, where the matching list is built.
                    if (this.state == 0) {
                        if (GameScreen2.consumeKey(0, true)) {
                            if (this.selection > 0) {
                                this.selection--;
                                return;
                            }
                            return;
                        } else if (GameScreen2.consumeKey(1, true)) {
                            if (this.selection < 1) {
                                this.selection++;
                                return;
                            }
                            return;
                        } else if (GameScreen2.consumeKey(4, true) || GameScreen2.consumeKey(5, true)) {
                            this.state = this.selection + 1;
                            this.selection = 0;
                            return;
                        } else if (GameScreen2.consumeKey(6, true)) {
                            GameScreen2.setView(null);
                            kWulinMIDlet.trace(434);
                            return;
                        } else {
                            return;
                        }
                    } else if (this.list == null) {
                        // Lists are rebuilt whenever handleListCommand sets list to null after a
                        // trade, which also refreshes the money shown in the ticker.
                        if (this.state == 1) {
                            this.list = new List("\u5e97\u94fa-\u4e70\u7269\u54c1", 3);
                            Ticker ticker = new Ticker(new StringBuffer().append("\u60a8\u5171\u6709").append(GameScreen2.actors[0].getStat(6)).append("\u94b1").toString());
                            this.list.setTicker(ticker);
                            // Buy rows carry their goods group in the high bits (0, 0x1000,
                            // 0x2000) and their position in that group in the low bits;
                            // handleListCommand passes both to goodsIdAt and goodsPrices.
                            this.itemKeys = new int[GameScreen2.goodsIds[0].length + GameScreen2.goodsIds[1].length + GameScreen2.goodsIds[2].length];
                            int count = 0;
                            for (int i2 = 0; i2 < GameScreen2.goodsIds[0].length; i2++) {
                                this.itemKeys[count] = i2;
                                count++;
                                this.list.append(new StringBuffer().append("\u8865\uff1a").append(describeMove(GameScreen2.goodsIds[0][i2], true)).append(", [").append(GameScreen2.goodsPrices[0][i2]).append("\u94b1]").toString(), null);
                            }
                            for (int i3 = 0; i3 < GameScreen2.goodsIds[1].length; i3++) {
                                this.itemKeys[count] = i3 | 0x1000;
                                count++;
                                this.list.append(new StringBuffer().append("\u7a74\uff1a").append(describeMove(GameScreen2.goodsIds[1][i3], true)).append(", [").append(GameScreen2.goodsPrices[1][i3]).append("\u94b1]").toString(), null);
                            }
                            for (int i4 = 0; i4 < GameScreen2.goodsIds[2].length; i4++) {
                                this.itemKeys[count] = i4 | 0x2000;
                                count++;
                                this.list.append(new StringBuffer().append("\u5f0f\uff1a").append(describeMove(GameScreen2.goodsIds[2][i4], true)).append(", [").append(GameScreen2.goodsPrices[2][i4]).append("\u94b1]").toString(), null);
                            }
                            this.list.addCommand(new Command("\u4fe1\u606f", 8, 0));
                            this.list.addCommand(new Command("\u4e70\u5165", 8, 1));
                            this.list.addCommand(new Command("\u4e70\u516510\u4e2a", 8, 2));
                            this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
                            this.list.setCommandListener(this);
                            GameScreen2.display.setCurrent(this.list);
                            return;
                        } else if (this.state == 2) {
                            this.list = new List("\u5e97\u94fa-\u5356\u7269\u54c1", 3);
                            Ticker ticker = new Ticker(new StringBuffer().append("\u60a8\u5171\u6709").append(GameScreen2.actors[0].getStat(6)).append("\u94b1").toString());
                            this.list.setTicker(ticker);
                            byte[] itemsList = (byte[]) GameScreen2.actors[0].lists[0];
                            byte[] indexList = (byte[]) GameScreen2.actors[0].lists[1];
                            // Sell rows come from appendItems, so their keys are item codes with
                            // kind 0.
                            this.itemKeys = new int[kWulinMIDlet.count(itemsList)];
                            appendItems(this.list, itemsList, indexList, this.itemKeys);
                            this.list.addCommand(new Command("\u4fe1\u606f", 8, 0));
                            this.list.addCommand(new Command("\u5356\u51fa", 8, 1));
                            this.list.addCommand(new Command("\u5356\u51fa10\u4e2a", 8, 2));
                            this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
                            this.list.setCommandListener(this);
                            GameScreen2.display.setCurrent(this.list);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 11:
                    // State 17 is the posting form opened by openMailCompose and is left alone
                    // here; state 15 shows the board list and 16 the last opened message.
                    if (this.state == 17) {
                        return;
                    } else if (this.state == 15) {
                        if (this.list == null) {
                            this.list = new List("\u516c\u544a\u677f", 3);
                            if (this.notices != null) {
                                int num = this.notices.length;
                                for (int i5 = 0; i5 < num; i5++) {
                                    this.list.append(this.notices[i5].names[0], null);
                                }
                            }
                            // The previous-page command is only added past page 0; its handler
                            // checks the bounds again.
                            if (this.noticePage > 0) {
                                this.list.addCommand(new Command("\u4e0a\u4e00\u9875", 8, 1));
                            }
                            this.list.addCommand(new Command("\u4e0b\u4e00\u9875", 8, 0));
                            this.list.addCommand(new Command("\u5237\u65b0", 8, 2));
                            this.list.addCommand(new Command("\u53d1\u5e03", 8, 3));
                            this.list.addCommand(new Command("\u9996\u9875", 8, 4));
                            this.list.addCommand(new Command("\u6253\u5f00", 8, 5));
                            this.list.addCommand(new Command("\u9000\u51fa", 2, 6));
                            this.list.setCommandListener(this);
                            GameScreen2.display.setCurrent(this.list);
                        }
                    } else if (this.state == 16 && this.lastMessage != null && this.form == null) {
                        this.form = new Form("\u516c\u544a\u677f");
                        String text = "";
                        for (int i6 = 0; i6 < this.lastMessage.names.length; i6++) {
                            text = new StringBuffer().append(text).append(this.lastMessage.names[i6]).append("\n").toString();
                        }
                        this.form.append(text);
                        this.form.addCommand(new Command("\u8fd4\u56de", 2, 5));
                        this.form.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.form);
                    }
                    if (GameScreen2.consumeKey(6, true)) {
                        if (this.state == 0) {
                            GameScreen2.setView(null);
                            return;
                        }
                        return;
                    } else if (GameScreen2.consumeKey(0, true)) {
                        if (this.editingSlots) {
                            if (this.subIndex > 0) {
                                this.subIndex--;
                                return;
                            }
                            return;
                        } else if (this.state != 0 || this.selection <= 0) {
                            return;
                        } else {
                            this.selection--;
                            return;
                        }
                    } else if (GameScreen2.consumeKey(1, true)) {
                        if (this.editingSlots) {
                            if (this.subIndex < noticeLines.length - 1) {
                                this.subIndex++;
                                return;
                            }
                            return;
                        } else if (this.state != 0 || this.selection >= 1) {
                            return;
                        } else {
                            this.selection++;
                            return;
                        }
                    } else {
                        return;
                    }
                case 12:
                    // Arena state 1 shows the info form once; state 2 builds the routine list,
                    // with a ticker naming the combos already added.
                    if (this.state == 1) {
                        if (this.form == null) {
                            openSection("\u64c2\u53f0\u4fe1\u606f");
                            return;
                        }
                        return;
                    }
                    if (this.state == 2 && this.list == null) {
                        this.list = new List("\u63d0\u4ea4\u5957\u8def", 3);
                        if (this.selectedNames != null && this.selectedNames.size() > 0) {
                            String summary = "\u5957\u8def\u5305\u62ec\u62db\u5f0f\uff1a";
                            for (int i7 = 0; i7 < this.selectedNames.size(); i7++) {
                                summary = new StringBuffer().append(summary).append((String) this.selectedNames.elementAt(i7)).append(", ").toString();
                            }
                            Ticker ticker = new Ticker(summary);
                            this.list.setTicker(ticker);
                        }
                        for (int i8 = 0; i8 < this.comboNames.size(); i8++) {
                            this.list.append((String) this.comboNames.elementAt(i8), null);
                        }
                        this.list.addCommand(new Command("\u52a0\u5230\u5957\u8def", 8, 0));
                        this.list.addCommand(new Command("\u786e\u5b9a", 8, 1));
                        this.list.addCommand(new Command("\u8fd4\u56de", 2, 2));
                        this.list.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.list);
                        return;
                    }
                    return;
                case 13:
                    handleKeys();
                    return;
                case 14:
                    if (GameScreen2.consumeKey(0, true)) {
                        // The stake rises by 100 only while the new value stays below the current
                        // money, and falls by 100 down to 0.
                        if (this.state == 1 && (this.bet + 100) < GameScreen2.actors[0].getStat(6)) {
                            this.bet += 100;
                            return;
                        }
                        return;
                    } else if (GameScreen2.consumeKey(1, true)) {
                        if (this.state == 1 && (this.bet - 100) >= 0) {
                            this.bet -= 100;
                            return;
                        }
                        return;
                    } else if (GameScreen2.consumeKey(5, true)) {
                        if (this.state == 2) {
                            beginWait(true, false, 0, null, (byte) 2);
                            PacketClient.sendRoomEntry(this.requestId, false);
                            this.state = 4;
                            return;
                        } else if (this.state == 1) {
                            if (this.bet < 0 || this.bet > GameScreen2.actors[0].getStat(6)) {
                                return;
                            }
                            beginWait(true, false, 0, null, (byte) 2);
                            this.pendingRequest = PacketClient.sendChallenge(this.targetId, this.bet, false);
                            this.state = 3;
                            return;
                        } else if (this.state == 5) {
                            GameScreen2.setView(null);
                            return;
                        } else {
                            return;
                        }
                    } else if (GameScreen2.consumeKey(6, true)) {
                        // Key 6 in state 2 declines and tells the challenger by requestId; in
                        // state 3 it withdraws the pending challenge.
                        if (this.state == 2) {
                            PacketClient.sendStatus(0, new StringBuffer().append(GameScreen2.actors[0].name).append("\u62d2\u7edd\u4f60\u7684\u8bf7\u6c42").toString(), this.requestId);
                            GameScreen2.setView(null);
                            return;
                        } else if (this.state == 1) {
                            GameScreen2.setView(null);
                            return;
                        } else if (this.state == 3) {
                            PacketClient.sendCancelChallenge(this.requestId);
                            GameScreen2.setView(null);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 15:
                    if (this.form == null) {
                        openNoticeSend();
                        return;
                    }
                    return;
                case 16:
                    if (this.list == null) {
                        this.list = new List("\u73a9\u5bb6\u5217\u8868", 3);
                        Vector vector = GameScreen2.activeActors;
                        // Each row is labelled [stat 0]name, and the Sprite keeps the player's id
                        // in slot 0 for handleListSelection.
                        this.playerList = new Sprite[vector.size()];
                        for (int i9 = 0; i9 < vector.size(); i9++) {
                            Sprite sprite = new Sprite(21, 3, 1);
                            Unit unit = (Unit) vector.elementAt(i9);
                            sprite.names[0] = unit.name;
                            sprite.slots[0] = unit.color;
                            sprite.slots[1] = 0;
                            sprite.slots[2] = unit.getStat(0);
                            this.playerList[i9] = sprite;
                            this.list.append(new StringBuffer().append("[").append(sprite.slots[2]).append("]").append(sprite.names[0]).toString(), null);
                        }
                        this.list.addCommand(new Command("\u53d1\u9001\u6d88\u606f", 8, 0));
                        this.list.addCommand(new Command("\u51b3\u6597", 8, 1));
                        this.list.addCommand(new Command("\u52a0\u4e3a\u597d\u53cb", 8, 3));
                        this.list.addCommand(new Command("\u8fd4\u56de", 2, 4));
                        this.list.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.list);
                        return;
                    }
                    return;
                case 17:
                    // selection serves as a run-once flag: the exit steps run on the first frame
                    // and the increment stops them repeating; actors[0] is cleared only after the
                    // final state has been sent.
                    if (this.selection == 0) {
                        GameScreen2.saveCurrentChunk();
                        PacketClient.sendHello(null, true);
                        GameScreen2.actors[0] = null;
                        this.selection++;
                    }
                    return;
                case 18:
                    // Moving to state 1 first makes sure the task download request goes out only
                    // once.
                    if (this.state == 0) {
                        this.state = 1;
                        beginWait(true, false, 0, "\u6b63\u5728\u4e0b\u8f7d\u4efb\u52a1", (byte) 1);
                        this.pendingRequest = PacketClient.sendItemAction((short) this.targetId);
                        return;
                    }
                    return;
                case 21:
                    if (this.state == 0) {
                        if (this.list == null) {
                            this.list = new List("\u98de\u9e3d\u4f20\u4e66", 3);
                            if (this.mailList != null) {
                                int count = this.mailList.size();
                                for (int i10 = 0; i10 < count; i10++) {
                                    this.list.append(((Sprite) this.mailList.elementAt(i10)).names[1], null);
                                }
                            }
                            this.list.addCommand(new Command("\u67e5\u770b", 8, 0));
                            this.list.addCommand(new Command("\u5220\u9664", 8, 1));
                            this.list.addCommand(new Command("\u53d1\u9001\u4fe1\u4ef6", 8, 2));
                            this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
                            this.list.setCommandListener(this);
                            GameScreen2.display.setCurrent(this.list);
                            return;
                        }
                        return;
                    } else if (this.form == null) {
                        this.form = new Form("\u4fe1\u4ef6\u5185\u5bb9");
                        if (this.mailAttachment != null) {
                            this.form.append(this.mailAttachment.names[1]);
                        }
                        this.form.addCommand(new Command("\u63d0\u53d6\u9644\u4ef6", 8, 0));
                        this.form.addCommand(new Command("\u8fd4\u56de", 2, 1));
                        this.form.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.form);
                        return;
                    } else {
                        return;
                    }
                case 23:
                    // State 3 closes the compose screen and returns to parentScreen when one
                    // opened it; states 0 and 1 show the form or the item list for attaching.
                    if (this.state == 3) {
                        if (this.parentScreen != null) {
                            GameScreen2.setView(this.parentScreen);
                        } else {
                            GameScreen2.setView(null);
                        }
                    }
                    if (this.state == 0) {
                        if (this.form == null) {
                            openMailSend();
                            return;
                        }
                        return;
                    } else if (this.state == 1 && this.list == null) {
                        showItemList();
                        return;
                    } else {
                        return;
                    }
                case 28:
                    if (this.list == null) {
                        showItemList();
                        return;
                    }
                    return;
                case 29:
                    // After 2000 ms the splash image is released and the lobby replaces this view.
                    long timeStamp = System.currentTimeMillis();
                    if (timeStamp - this.startTime >= 2000L) {
                        this.portrait = null;
                        GameScreen2.setView(new GameScreen((byte) 3));
                        return;
                    }
                    return;
                case 31:
                    // Stage challenge: state 1 sends a zero-stake request once and moves to state
                    // 2; in state 3, key 5 closes the view.
                    if (this.state == 1) {
                        this.pendingRequest = PacketClient.sendChallenge(this.targetId, 0, true);
                        this.state = 2;
                        return;
                    } else if (this.state == 3 && GameScreen2.consumeKey(5, true)) {
                        GameScreen2.setView(null);
                        return;
                    } else {
                        return;
                    }
                case 32:
                    if (this.form == null) {
                        // ChoiceGroup type 2 is MULTIPLE (one checkbox) and type 1 is EXCLUSIVE;
                        // the current global flags preselect the entries, and command type 4 is
                        // OK.
                        this.form = new Form("\u9009\u9879");
                        this.showCharacterNames = GameScreen2.showCaption;
                        this.networkEnabled = GameScreen2.networkEnabled;
                        ChoiceGroup[] choices = new ChoiceGroup[2];
                        choices[0] = new ChoiceGroup("\u7f51\u7edc", 2, new String[]{"\u5f00\u542f\u7f51\u7edc\u8fde\u63a5"}, null);
                        if (this.networkEnabled) {
                            choices[0].setSelectedIndex(0, true);
                        } else {
                            choices[0].setSelectedIndex(0, false);
                        }
                        choices[1] = new ChoiceGroup("\u663e\u793a", 1, new String[]{"\u663e\u793a\u5f62\u8c61\u540d\u79f0", "\u663e\u793a\u5e2e\u4f1a\u540d\u79f0"}, null);
                        if (this.showCharacterNames) {
                            choices[1].setSelectedIndex(0, true);
                        } else {
                            choices[1].setSelectedIndex(1, true);
                        }
                        this.form.append(choices[0]);
                        this.form.append(choices[1]);
                        this.form.addCommand(new Command("\u786e\u5b9a", 4, 1));
                        this.form.addCommand(new Command("\u8fd4\u56de", 2, 2));
                        this.form.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.form);
                        return;
                    }
                    return;
                case 33:
                    if (this.list == null) {
                        this.list = new List("\u597d\u53cb\u5217\u8868", 3);
                        for (int i11 = 0; i11 < GameScreen2.friendNames.size(); i11++) {
                            this.list.append((String) GameScreen2.friendNames.elementAt(i11), null);
                        }
                        this.list.addCommand(new Command("\u53d1\u4fe1", 1, 0));
                        this.list.addCommand(new Command("\u5220\u9664", 8, 1));
                        this.list.addCommand(new Command("\u53d1\u6d88\u606f", 8, 2));
                        this.list.addCommand(new Command("\u8fd4\u56de", 2, 3));
                        this.list.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.list);
                        return;
                    }
                    return;
                case 34:
                    if (this.form == null) {
                        this.form = new Form("\u67e5\u770b\u6d88\u606f");
                        // Shows names[2] of every queued dialog message, each followed by a
                        // newline.
                        for (int i12 = 0; i12 < GameScreen2.dialogQueue.size(); i12++) {
                            Sprite message = (Sprite) GameScreen2.dialogQueue.elementAt(i12);
                            this.form.append(message.names[2]);
                            this.form.append("\n");
                        }
                        this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
                        this.form.setCommandListener(this);
                        GameScreen2.display.setCurrent(this.form);
                        return;
                    }
                    return;
                case 35:
                    if (GameScreen2.consumeKey(6, true)) {
                        Sprite.showMessage(null);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Battle input and turn driver, called every frame while the battle mode has no overlay. State
     * 1 picks an action, 2 the move or item, 5 the target, 3 resolves the turn, 4 plays it, 6
     * leaves the battle and 7 aims a heal at the player. Draw order is re-sorted after every call.
     */
    public final void handleKeys() {
        if (GameScreen2.consumeKey(18, true)) {
            GameScreen2.showStatus = !GameScreen2.showStatus;
            return;
        }
        switch (this.state) {
            case 1:
                // Each direction key selects the action box on that side of the cross that
                // paintBattle draws.
                if (GameScreen2.consumeKey(0, true)) {
                    this.selection = 0;
                    break;
                }
                if (GameScreen2.consumeKey(1, true)) {
                    this.selection = 2;
                    break;
                }
                if (GameScreen2.consumeKey(2, true)) {
                    this.selection = 3;
                    break;
                }
                if (GameScreen2.consumeKey(3, true)) {
                    this.selection = 1;
                    break;
                }
                if (!GameScreen2.consumeKey(4, true) && !GameScreen2.consumeKey(5, true)) {
                    // Repeat the last combo directly.
                    if (GameScreen2.consumeKey(12, true) && this.chosenIndex != -1 && this.chosenMove != null && this.chosenMove.length == 7) {
                        startTurn();
                        this.state = 3;
                        this.targetIndex = validatePartyId(this.targetIndex);
                    }
                    break;
                }
                if (this.selection == 2) {
                    this.chosenMove = noTarget;
                    this.chosenName = "\u9003\u8dd1";
                } else if (this.selection == 1 && this.enemies[this.myIndex].getStat(8) < 70) {
                    break;
                }
                this.state = 2;
                // For combos the cursor starts on the last chosen row; list is reset so that state
                // 2 builds a fresh one.
                if (this.selection == 0 && this.chosenIndex != -1) {
                    this.cursor = this.chosenIndex;
                } else {
                    this.cursor = 0;
                }
                this.list = null;
                break;
            case 2:
                if (this.selection == 2) {
                    this.state = 5;
                    break;
                }
                if (this.list == null) {
                    // Combo rows use the kind-3 key format; acupoint and healing rows come from
                    // categories 1 and 2 through appendItems.
                    if (this.selection == 0) {
                        this.list = new List("\u9009\u62e9\u62db\u5f0f", 3);
                        Vector items = this.enemies[this.myIndex].getRecordNames();
                        this.itemKeys = new int[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            this.itemKeys[i] = i | 0x3000;
                            this.list.append((String) items.elementAt(i), null);
                        }
                    } else if (this.selection == 1 || this.selection == 3) {
                        this.list = new List(this.selection == 1 ? "\u9009\u62e9\u7a74\u9053" : "\u9009\u62e9\u533b\u7ecf", 3);
                        Object[] group = this.enemies[this.myIndex].itemsOfCategory(this.selection == 1 ? 1 : 2);
                        byte[] itemsList = (byte[]) group[0];
                        byte[] indexList = (byte[]) group[1];
                        this.itemKeys = new int[kWulinMIDlet.count(itemsList)];
                        appendItems(this.list, itemsList, indexList, this.itemKeys);
                    }
                    this.list.addCommand(new Command("\u786e\u8ba4", 4, 0));
                    this.list.addCommand(new Command("\u53d6\u6d88", 2, 1));
                    this.list.setCommandListener(this);
                    GameScreen2.display.setCurrent(this.list);
                }
                break;
            case 3:
                // For remote battles prepareTurn stays false until their turn table arrives, so
                // this state polls every frame.
                if (prepareTurn()) {
                    this.state = 4;
                }
                break;
            case 4:
                playEvent(this.turnOrder[this.stepIndex]);
                break;
            case 5:
                // With the flee choice, or only one active party member, the target is chosen
                // automatically: fleeing targets the player's own id, and anything else the first
                // active party member.
                if (this.selection != 2 && countActive() != 1) {
                    if (this.selection != 0 && this.selection != 1 || this.list != null) {
                        break;
                    }
                    this.list = new List("\u9009\u62e9\u76ee\u6807", 3);
                    String[] names = getActiveNames();
                    for (int i3 = 0; i3 < names.length; i3++) {
                        this.list.append(names[i3], null);
                    }
                    this.list.addCommand(new Command("\u786e\u8ba4", 4, 0));
                    this.list.addCommand(new Command("\u53d6\u6d88", 2, 1));
                    this.list.setCommandListener(this);
                    GameScreen2.display.setCurrent(this.list);
                    break;
                }
                this.targetIndex = this.selection == 2 ? this.enemies[this.myIndex].color : getPartyId(0);
                this.state = 3;
                startTurn();
                break;
            case 6:
                // Key 4 deactivates the map unit, closes the battle and reloads the stage at the
                // player's position.
                if (GameScreen2.consumeKey(4, true) && this.targetFighter != null) {
                    this.targetFighter.active = false;
                    GameScreen2.setView(null);
                    try {
                        GameScreen2.loadStage(this.remoteSlot, true, GameScreen2.actors[0].x, GameScreen2.actors[0].y);
                    } catch (IOException e) {
                    }
                }
                break;
            case 7:
                // A heal is always aimed at the player's own unit.
                this.targetIndex = this.enemies[this.myIndex].color;
                this.state = 3;
                startTurn();
                break;
            default:
                break;
        }
        GameScreen2.sortDrawOrder();
    }

    /**
     * Draws the action cross in state 1 or a message in state 6, then a bottom bar showing health
     * (stat 3 out of stat 4, red) and stat 8 out of 100 (blue).
     */
    private void paintBattle(Graphics g) {
        switch (this.state) {
            case 1: {
                int left = GameScreen2.viewWidth / 5;
                int top = GameScreen2.viewHeight / 5;
                // Each box is one line of text plus 8 pixels tall and 32 pixels wide, placed
                // around a point one fifth of the way into the view.
                int h = Sprite.font.getHeight() + 6 + 2;
                Sprite.drawLabeledBox(g, left + 32, top, 32, h, this.actionNames[0], this.selection == 0);
                Sprite.drawLabeledBox(g, left + 64, top + h, 32, h, this.actionNames[1], this.selection == 1);
                Sprite.drawLabeledBox(g, left + 32, top + 2 * h, 32, h, this.actionNames[2], this.selection == 2);
                Sprite.drawLabeledBox(g, left, top + h, 32, h, this.actionNames[3], this.selection == 3);
                break;
            }
            case 6:
                Sprite.drawDialog(g, this.statusText);
                break;
        }
        int barHeight = Sprite.font.getHeight() + 2 + 6;
        Sprite.drawBox(g, 0, GameScreen2.viewHeight - barHeight, GameScreen2.viewWidth, barHeight);
        Sprite.drawProgressBar(g, 5, GameScreen2.viewHeight - barHeight + 1 + 3, 25, this.enemies[this.myIndex].getStat(3), this.enemies[this.myIndex].getStat(4), 16777215, 16711680, "\u4f53\u529b");
        Sprite.drawProgressBar(g, GameScreen2.viewWidth / 2, GameScreen2.viewHeight - barHeight + 1 + 3, 25, this.enemies[this.myIndex].getStat(8), 100, 16777215, 255, "\u5185\u529b");
    }

    private void paintSpellEdit(Graphics g) {
        if (this.state == 1) {
            if (this.loadFailed) {
                return;
            }
            Sprite.drawTopBanner(g, "\u521b\u5efa\u62db\u5f0f");
            Sprite.drawTextRows(g, bodyParts, 5, 23, this.selection, this.selection);
            // The list height is the view height minus 48 pixels of margins and banners: with a
            // 208-pixel view it is 160, so the dots below sit 13 pixels apart.
            int listHeight = GameScreen2.viewHeight - 5 - 20 - 3 - 20;
            String[] names = new String[this.choiceList.length];
            for (int i = 0; i < this.choiceList.length; i++) {
                if (this.choiceList[i] == -1) {
                    names[i] = "<\u7a7a>";
                } else {
                    names[i] = nameOf(this.choiceList[i]);
                }
            }
            Sprite.drawListBox(g, 5, 43, 40, listHeight, names, this.cursor, 0);
            // The totals are recomputed on every paint, so what is shown always matches
            // comboMoves.
            computeStats(this.comboMoves, this.statValues);
            String[] info = new String[4];
            info[0] = new StringBuffer().append("\u653b").append(this.statValues[0]).append("/").append(this.statValues[1]).append("/").append(this.statValues[2]).toString();
            info[1] = new StringBuffer().append("\u9632").append(this.statValues[3]).append("/").append(this.statValues[4]).append("/").append(this.statValues[5]).toString();
            info[2] = new StringBuffer().append("\u654f\u6377").append(this.statValues[6]).toString();
            info[3] = new StringBuffer().append("\u5185\u529b").append(this.statValues[7]).toString();
            Sprite.drawListBox(g, 45, 43, GameScreen2.viewWidth - 40 - 10 - 10, listHeight, info, -1, 0);
            // One dot per acupoint, lit when the combo protects it.
            short vec = Sprite.toBitmask(this.comboMoves);
            int d = listHeight / 12;
            for (int i2 = 0; i2 < 12; i2++) {
                int c = 0;
                if ((vec & (1 << i2)) != 0) {
                    c = 65280;
                }
                g.setColor(c);
                g.fillArc(GameScreen2.viewWidth - 8, 43 + i2 * d, 6, 6, 0, 360);
            }
        }
    }

    /**
     * Bit 1 of buttons draws the left corner icon and bit 2 the right one. Unless overlay is true,
     * nothing is drawn while an overlay is up. The clip is saved and restored around the draws.
     */
    public final void paintButtons(Graphics g, byte buttons, boolean overlay) {
        if (!overlay && this.overlayState != 0) {
            return;
        }
        if (buttonsImage == null) {
            try {
                buttonsImage = Image.createImage("/buttons.png");
            } catch (Exception e) {
            }
            if (buttonsImage == null) {
                return;
            }
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        // Both icons come from one image: the left corner shows its first 9 pixels, while the
        // right corner draws the image 18 pixels from the edge, clipped to the last 9, so pixels
        // 9–17 show. Anchor 20 is TOP|LEFT.
        if ((buttons & 1) != 0) {
            g.setClip(0, GameScreen2.viewHeight - 9, 9, 9);
            g.drawImage(buttonsImage, 0, GameScreen2.viewHeight - 9, 20);
        }
        if ((buttons & 2) != 0) {
            g.setClip(GameScreen2.viewWidth - 9, GameScreen2.viewHeight - 9, 9, 9);
            g.drawImage(buttonsImage, GameScreen2.viewWidth - 18, GameScreen2.viewHeight - 9, 20);
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
        g.setColor(16777215);
        // Anchor 17 is TOP|HCENTER; the text sits about mid-view, allowing for a 12-pixel line.
        g.drawString(this.statusText, GameScreen2.viewWidth / 2, (GameScreen2.viewHeight - 12) / 2, 17);
    }

    private void paintMenu(Graphics g) {
        switch (this.state) {
            case 0:
                g.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
                if (this.portrait != null) {
                    g.drawImage(this.portrait, 10, 0, 20);
                }
                g.setColor(6710886);
                // The rows are drawn at fixed heights 96, 108 and 120, the middle one in white and
                // its neighbours in grey (0x666666).
                g.drawString(this.infoLines[0], GameScreen2.viewWidth / 2, 96, 17);
                g.setColor(16777215);
                g.drawString(this.infoLines[1], GameScreen2.viewWidth / 2, 108, 17);
                g.setColor(6710886);
                g.drawString(this.infoLines[2], GameScreen2.viewWidth / 2, 120, 17);
                return;
            case 3:
            case 5:
            case 6:
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
                // States 3, 5 and 6 centre the status text vertically; state 10 places it near the
                // bottom.
                paintText(g, this.statusText, GameScreen2.viewWidth - 8, this.state != 10);
                return;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
                int y = 5;
                // Servers are listed 14 pixels apart, with the cursor row in yellow.
                for (int i = 0; i < this.serverNames.length; i++) {
                    g.setColor(this.cursor == i ? 16776960 : 16777215);
                    g.drawString(this.serverNames[i], 5, y, 20);
                    y += 14;
                }
                return;
            default:
                return;
        }
    }

    private void paintIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
        paintText(g, this.statusText, GameScreen2.viewWidth - 8, true);
    }

    private void paintSideMenu(Graphics g) {
        // centerX is the width of a fixed label and is used as the menu box width; the box is
        // centred horizontally.
        int centerX = Sprite.font.stringWidth("\u5de6\u53f3\u7a74\u9053");
        Sprite.drawBox(g, (GameScreen2.viewWidth - centerX) / 2, 0, centerX, GameScreen2.viewHeight);
        int count = menuLabels.length;
        if (count > 9) {
            // Scrolling view: the selected entry is always on the first row.
            for (int i = 0; i < 10; i++) {
                Sprite.drawText(g, menuLabels[(this.selection + i + menuLabels.length) % menuLabels.length], (GameScreen2.viewWidth - centerX) / 2, 2 + i * 14, i == 0);
            }
            return;
        }
        for (int k = 0; k < count; k++) {
            Sprite.drawText(g, menuLabels[k], (GameScreen2.viewWidth - centerX) / 2, 2 + k * 14, k == this.selection);
        }
    }

    /**
     * Wraps statusText to the given width and draws each line horizontally centred, either as a
     * block in the middle of the view or ending 4 pixels above the bottom; every line takes the
     * font height plus 2.
     */
    private void paintText(Graphics g, String text, int width, boolean centered) {
        g.setColor(16777215);
        g.setFont(Sprite.font);
        int y = 0;
        String[] lines = GameScreen2.wrapText(this.statusText, width, Sprite.font);
        if (centered) {
            y = (GameScreen2.viewHeight - ((Sprite.font.getHeight() + 2) * lines.length)) / 2;
        } else {
            // Three lines of a 12-pixel font in a 208-pixel view start at 208 - 42 - 4 = 162.
            y = (GameScreen2.viewHeight - ((Sprite.font.getHeight() + 2) * lines.length)) - 4;
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], GameScreen2.viewWidth / 2, y, 17);
            y += Sprite.font.getHeight() + 2;
        }
    }

    /**
     * Challenge dialog. State 1 edits the stake, 2 shows an incoming challenge with the
     * challenger's stat 0 and stake, 3 and 4 are waiting messages, and 5 shows the outcome. Mask 3
     * draws both corner buttons.
     */
    private void paintDialog(Graphics g) {
        switch (this.state) {
            case 1:
                Sprite.drawDialog(g, new StringBuffer().append("\u8bf7\u8f93\u5165\u8d4c\u6ce8\n").append(this.bet).toString());
                paintButtons(g, (byte) 3, false);
                return;
            case 2:
                StringBuffer buff = new StringBuffer();
                buff.append(this.fighter.name);
                buff.append(new StringBuffer().append("(").append(this.fighter.getStat(0)).append("\u7ea7)\u8981\u6c42\u4f60\u51b3\u6597\n\u8d4c\u6ce8\u4e3a").append(":").toString());
                buff.append(this.bet);
                Sprite.drawDialog(g, buff.toString());
                paintButtons(g, (byte) 3, false);
                return;
            case 3:
                Sprite.drawDialog(g, "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4");
                return;
            case 4:
                Sprite.drawDialog(g, "\u7b49\u5f85\u6218\u6597");
                return;
            case 5:
                Sprite.drawDialog(g, this.statusText);
                paintButtons(g, (byte) 1, false);
                return;
            default:
                return;
        }
    }

    private void paintWait(Graphics g) {
        Sprite.drawDialog(g, this.statusText);
        if (this.state == 3) {
            paintButtons(g, (byte) 1, false);
        }
    }

    private void paintExit(Graphics g) {
        Sprite.drawDialog(g, this.statusText);
        Sprite.drawLabeledBox(g, GameScreen2.viewWidth - 32, GameScreen2.viewHeight - 20, 32, 20, "\u9000\u51fa", true);
    }

    private void paintShopChoice(Graphics g) {
        if (this.state == 0) {
            Sprite.drawListBox(g, 52, 45, 34, 38, tradeActions, this.selection, 0);
            paintButtons(g, (byte) 2, false);
        }
    }

    private void paintImage(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
        g.drawImage(this.portrait, GameScreen2.viewWidth / 2, GameScreen2.viewWidth / 2, 3);
    }

    /**
     * Draws the mode, then any overlay on top: a message box for overlay 1, or for overlay 2 a
     * wait box only when drawMode is 1, plus the cancel icon when showButtons is set.
     */
    public final void paintScreen(Graphics g) {
        g.setFont(Sprite.font);
        switch (this.screenType) {
            case 2:
                paintIntro(g);
                break;
            case 3:
                paintMenu(g);
                break;
            case 4:
                paintSideMenu(g);
                break;
            case 5:
                paintSpellEdit(g);
                break;
            case 10:
                paintShopChoice(g);
                break;
            case 13:
                paintBattle(g);
                break;
            case 14:
                paintDialog(g);
                break;
            case 17:
                paintLoading(g);
                break;
            case 29:
                paintImage(g);
                break;
            case 31:
                paintWait(g);
                break;
            case 35:
                paintExit(g);
                break;
        }
        if (this.overlayState != 0) {
            if (this.overlayState == 1) {
                Sprite.drawDialog(g, this.statusText);
            } else if (this.overlayState == 2 && this.drawMode == 1) {
                Sprite.drawDialog(g, this.statusText);
                if (this.showButtons) {
                    paintButtons(g, (byte) 2, true);
                }
            }
        }
    }

    /**
     * Ends a battle. It copies the fighter back, settles the stake, applies loot, experience and
     * reputation, frees the battle data and reloads a stage. It must run once, after the last
     * step, because it nulls enemies and party.
     */
    public final void finishBattle() {
        releaseFighter();
        // After a local win the map unit the battle started from is switched off.
        if (this.resultType == 1 && (this.battleType == 0 || this.battleType == 2) && this.targetFighter != null) {
            this.targetFighter.active = false;
        }
        try {
            // Stake settlement for battleType 1: a win adds twice the stake, results 3 and 4 add
            // it back once, and a loss adds nothing.
            if (this.battleType == 1) {
                if (this.resultType == 1) {
                    int money = GameScreen2.actors[0].getStat(6);
                    GameScreen2.actors[0].setStat(6, money + (this.bet * 2));
                    GameScreen2.showPopup(new StringBuffer().append("\u6218\u6597\u80dc\u5229\u5f97\u5230").append(this.bet).append("\u94b1").toString(), (byte) 7);
                } else if (this.resultType == 2) {
                    GameScreen2.showPopup("\u6218\u6597\u5931\u8d25", (byte) 7);
                } else if (this.resultType == 3) {
                    GameScreen2.showPopup("\u5bf9\u65b9\u9003\u8dd1", (byte) 7);
                    GameScreen2.actors[0].addStat(6, this.bet);
                } else if (this.resultType == 4) {
                    GameScreen2.showPopup("\u9003\u8dd1\u6210\u529f", (byte) 7);
                    GameScreen2.actors[0].addStat(6, this.bet);
                }
            }
            // The script mirrors buildSaveData: a count, then per entry its kind-specific data and
            // a trailing byte that is read and discarded.
            if (this.resultScript != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.resultScript));
                int itemCount = in.readByte();
                for (int i = 0; i < itemCount; i++) {
                    int kind = in.readByte();
                    switch (kind) {
                        case 0: {
                            short amount = in.readShort();
                            GameScreen2.actors[0].setStat(6, GameScreen2.actors[0].getStat(6) + amount);
                            GameScreen2.showPopup(new StringBuffer().append("\u83b7\u5f97").append(amount).append("\u94b1").toString(), (byte) 7);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            byte code = in.readByte();
                            GameScreen2.actors[0].addItem(code, 1);
                            GameScreen2.showPopup(new StringBuffer().append("\u83b7\u5f97").append(describeMove(code, false)).toString(), (byte) 7);
                            break;
                        }
                        case 4: {
                            int packed = in.readInt();
                            // Kind 4 packs two shorts into an int, high half first: 0x00030007
                            // gives 3 and 7.
                            short px = (short) (packed >> 16 & 0xffff);
                            short py = (short) (packed & 0xffff);
                            String str = in.readUTF();
                            GameScreen2.actors[0].addEntry(px, py, str);
                            GameScreen2.showPopup(new StringBuffer().append("\u83b7\u5f97").append(str).append("\u9ed1\u6728\u4ee4").toString(), (byte) 7);
                            break;
                        }
                        case 5: {
                            byte[] codes = new byte[7];
                            String s = in.readUTF();
                            in.readFully(codes);
                            GameScreen2.actors[0].addRecord(codes, s);
                            GameScreen2.showPopup(new StringBuffer().append("\u83b7\u5f97").append(s).toString(), (byte) 7);
                            break;
                        }
                        default:
                            break;
                    }
                    in.readByte();
                }
            }
            if (this.expGained != 0) {
                int exp = GameScreen2.actors[0].getStat(5) + this.expGained;
                GameScreen2.showPopup(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append((int) this.expGained).toString(), (byte) 7);
                // Sprite.levelUp receives the new total (stat 5 plus the gain), not the gain
                // alone.
                Sprite.levelUp(exp);
            }
            if (this.repReward > 0) {
                GameScreen2.showPopup(new StringBuffer().append("\u83b7\u5f97").append((int) this.repReward).append("\u58f0\u671b").toString(), (byte) 7);
                GameScreen2.actors[0].setStat(7, GameScreen2.actors[0].getStat(7) + this.repReward);
            }
        } catch (IOException e) {
        }
        // The view is closed and the battle arrays dropped, and System.gc() runs, before the next
        // stage is loaded.
        GameScreen2.setView(null);
        GameScreen2.clearFaceTiles();
        this.enemies = null;
        this.party = null;
        System.gc();
        if (this.resultType == 2 && (this.battleType == 0 || this.battleType == 2)) {
            try {
                // A local loss respawns the player at the world's start tile, scaled by 12 and 6,
                // on stage (worldId << 4) | minorId; world 3, minor 2 gives stage 50.
                GameScreen2.loadStage((short) ((GameScreen2.worldId << 4) | GameScreen2.minorId), false, (short) (GameScreen2.startTileX * 12), (short) (GameScreen2.startTileY * 6));
            } catch (IOException e) {
            }
        } else {
            try {
                GameScreen2.loadStage(this.remoteSlot, true, GameScreen2.actors[0].x, GameScreen2.actors[0].y);
            } catch (IOException e) {
            }
        }
        // The flee and loss popups of local battles are shown after the load and pause the game
        // from the current frame.
        GameScreen2.loadingFlag = true;
        if (this.resultType == 4 && (this.battleType == 0 || this.battleType == 2)) {
            GameScreen2.pausedFlag = true;
            GameScreen2.popupStartFrame = GameScreen2.frameCount;
            GameScreen2.showPopup("\u9003\u8dd1\u6210\u529f", (byte) 7);
        }
        if (this.resultType == 2 && (this.battleType == 0 || this.battleType == 2)) {
            GameScreen2.pausedFlag = true;
            GameScreen2.popupStartFrame = GameScreen2.frameCount;
            GameScreen2.showPopup("\u6218\u6597\u5931\u8d25", (byte) 7);
        }
    }

    /**
     * Formats the eight computeStats totals of a seven-byte combo, followed by the two-byte value
     * stored at offset 5.
     */
    public static final String describeStats(byte[] enemyUnit) {
        int[] stats = new int[8];
        computeStats(enemyUnit, stats);
        StringBuffer sb = new StringBuffer();
        sb.append("\u4e0a\u653b:");
        sb.append(stats[0]);
        sb.append("\u4e2d\u653b:");
        sb.append(stats[1]);
        sb.append("\u4e0b\u653b:");
        sb.append(stats[2]);
        sb.append("\u4e0a\u9632:");
        sb.append(stats[3]);
        sb.append("\u4e2d\u9632:");
        sb.append(stats[4]);
        sb.append("\u4e0b\u9632:");
        sb.append(stats[5]);
        sb.append("\u4f53\u529b:");
        sb.append(stats[6]);
        sb.append("\u654f\u6377:");
        sb.append(stats[7]);
        sb.append("\u5b8c\u597d\u5ea6:");
        sb.append((int) kWulinMIDlet.readShort(enemyUnit, 5));
        return sb.toString();
    }

    /**
     * Returns the id of the index-th active party member, counting only active ones, or -1 when
     * there are fewer.
     */
    public final int getPartyId(int index) {
        int pos = 0;
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i].active) {
                if (pos == index) {
                    return this.party[i].color;
                }
                pos++;
            }
        }
        return -1;
    }

    /**
     * Number of party members still active; handleKeys chooses the target itself when this is 1.
     */
    public final int countActive() {
        int n = 0;
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i].active) {
                n++;
            }
        }
        return n;
    }

    /**
     * Names of the active party members in party order, so row i of the target list matches
     * getPartyId(i).
     */
    public final String[] getActiveNames() {
        Vector list = new Vector();
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i].active) {
                list.addElement(this.party[i].name);
            }
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * Gold attachment: kind byte 0 and a four-byte amount, unlike the two-byte gold in the loot
     * script; receiveAttachment adds it and applyReward subtracts it.
     */
    public static final byte[] buildGainPacket(int value) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(0);
            out.writeInt(value);
            return bout.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Combo attachment: kind 5, the name in modified UTF-8, then the seven combo bytes.
     */
    public static final byte[] buildNamedItemPacket(byte[] combo, String name) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(5);
            out.writeUTF(name);
            out.write(combo);
            return bout.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Token attachment: kind 4, the packed int, then the name; receiveAttachment reads the int
     * back as two shorts.
     */
    public static final byte[] buildTextPacket(int mailId, String text) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(4);
            out.writeInt(mailId);
            out.writeUTF(text);
            return bout.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Item attachment: kind 1 and a single code. It is used for every kind below 3.
     */
    public static final byte[] buildSimplePacket(byte info) {
        return new byte[]{1, info};
    }

    /**
     * Linear search of the round's entries by id; it returns null when none matches, which
     * applyFighterState treats as the unit having left.
     */
    private Sprite findTurnEntry(int id) {
        for (int i = 0; i < this.turnOrder.length; i++) {
            if (this.turnOrder[i].slots[0] == id) {
                return this.turnOrder[i];
            }
        }
        return null;
    }

    /**
     * In local battles negative ids belong to party and all others to enemies, with null if none
     * matches. In battle types 1 and 3 it returns party[0] when its id matches and enemies[0] for
     * any other id.
     */
    private Unit findFighter(int id) {
        if (this.battleType != 1 && this.battleType != 3) {
            if (id < 0) {
                for (int i = 0; i < this.party.length; i++) {
                    if (id == this.party[i].color) {
                        return this.party[i];
                    }
                }
                return null;
            }
            for (int i2 = 0; i2 < this.enemies.length; i2++) {
                if (this.enemies[i2].color == id) {
                    return this.enemies[i2];
                }
            }
            return null;
        }
        if (this.party[0].color == id) {
            return this.party[0];
        }
        return this.enemies[0];
    }

    /**
     * Only healing codes 52–57 have a text: the health restored, column 4 times 10. Every other
     * code gives an empty string.
     */
    public static final String describeHealing(byte code) {
        if (code >= 0 && code < 40) {
            return "";
        }
        if (code > 39 && code < 52) {
            return "";
        }
        if (code > 51 && code < 58) {
            return new StringBuffer().append("\u589e\u52a0\u751f\u547d\u503c").append(healingTable[code - 52][4] * 10).toString();
        }
        return "";
    }

    // Codes 0-39 are moves, 40-51 acupoints, 52-57 healing skills.
    public static final String nameOf(byte code) {
        if (code >= 0 && code < 40) {
            return moveNames[code];
        }
        if (code > 39 && code < 52) {
            return acupointNames[code - 40];
        }
        if (code > 51 && code < 58) {
            return skillNames[code - 52];
        }
        return "";
    }

    /**
     * brief leaves out the trailing suffix, and move codes also get one of three group prefixes
     * (0–7, 8–23, 24–39). Codes outside 0–57 give an empty string.
     */
    public static final String describeMove(byte code, boolean brief) {
        if (code >= 0 && code < 40) {
            String part = "";
            if (code >= 0 && code < 8) {
                part = "\u8eab-";
            } else if (code >= 8 && code < 24) {
                part = "\u81c2-";
            } else if (code >= 24 && code < 40) {
                part = "\u817f-";
            }
            if (brief) {
                return new StringBuffer().append(part).append(moveNames[code]).toString();
            }
            return new StringBuffer().append(part).append(moveNames[code]).append("\u5f0f").toString();
        }
        if (code > 39 && code < 52) {
            if (brief) {
                return new StringBuffer().append("").append(acupointNames[code - 40]).toString();
            }
            return new StringBuffer().append(acupointNames[code - 40]).append("\u7a74\u9053\u533b\u7ecf").toString();
        }
        if (code > 51 && code < 58) {
            if (brief) {
                return new StringBuffer().append("").append(skillNames[code - 52]).toString();
            }
            return new StringBuffer().append(skillNames[code - 52]).append("\u8865\u8840\u533b\u7ecf").toString();
        }
        return "";
    }

    /**
     * Same search as findTurnEntry, but over turnTable, which resolveTurn uses while entries are
     * being resolved.
     */
    private Sprite findTableEntry(int id) {
        for (int i = 0; i < this.turnTable.length; i++) {
            if (this.turnTable[i].slots[0] == id) {
                return this.turnTable[i];
            }
        }
        return null;
    }

    /**
     * Keeps id if it belongs to an active party member; otherwise it falls back to the first
     * active one, or -1 if there is none.
     */
    public final int validatePartyId(int id) {
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i].color == id && this.party[i].active) {
                return id;
            }
        }
        return getPartyId(0);
    }

    /**
     * Returns the position of code, or codes.length - 1 when code is absent, and -1 for an empty
     * array.
     */
    public static final int indexOf(byte[] codes, byte code) {
        int pos = -1;
        for (int i = 0; i < codes.length; i++) {
            pos++;
            if (code == codes[i]) {
                return pos;
            }
        }
        return pos;
    }

    /**
     * Applies an incoming attachment to the player. Gold is added, and an item or token is added
     * with the result telling whether it fit; a combo is always reported as added. Unknown kinds
     * and read errors return true.
     */
    public static final boolean receiveAttachment(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        boolean ok = true;
        try {
            switch (in.readByte()) {
                case 0: {
                    int gold = in.readInt();
                    GameScreen2.actors[0].setStat(6, GameScreen2.actors[0].getStat(6) + gold);
                    ok = true;
                    break;
                }
                case 1: {
                    byte itemCode = in.readByte();
                    ok = GameScreen2.actors[0].addItem(itemCode, 1);
                    break;
                }
                case 4: {
                    short px = in.readShort();
                    short py = in.readShort();
                    String name = in.readUTF();
                    ok = GameScreen2.actors[0].addEntry(px, py, name);
                    break;
                }
                case 5: {
                    byte[] codes = new byte[7];
                    String name = in.readUTF();
                    in.readFully(codes);
                    GameScreen2.actors[0].addRecord(codes, name);
                    ok = true;
                    break;
                }
                default:
                    break;
            }
        } catch (IOException e) {
        }
        return ok;
    }

    /**
     * subIndex 1 cancels and closes. subIndex 0 needs all five slots filled and both 100-minus
     * totals non-negative before it asks for a name.
     */
    private void confirmSpell() {
        if (this.subIndex == 1) {
            GameScreen2.setView(null);
            return;
        }
        if (this.subIndex == 0) {
            for (int i = 0; i < 5; i++) {
                if (this.comboMoves[i] == -1) {
                    showError("\u6ca1\u6709\u9009\u62e9\u8db3\u591f\u62db\u5f0f");
                    return;
                }
            }
            if (this.statValues[6] >= 0 && this.statValues[7] >= 0) {
                openNameInput(this.comboMoves);
                return;
            }
            showError("\u62db\u5f0f\u5c5e\u6027\u9519\u8bef");
        }
    }

    /**
     * Acts on the mail list in state 0: subIndex 0 reads the selected mail and 1 deletes it, both
     * waiting for the server; 2 opens a compose screen that returns to this one.
     */
    private void handleMailAction() {
        if (this.state == 0) {
            switch (this.subIndex) {
                case 0:
                    if (this.mailList != null && this.mailList.size() != 0) {
                        int mailId = ((Sprite) this.mailList.elementAt(this.list.getSelectedIndex())).slots[0];
                        beginWait(false, true, 0, "\u8bfb\u53d6\u90ae\u4ef6\u5185\u5bb9", (byte) 1);
                        this.pendingRequest = PacketClient.readMail(mailId);
                        return;
                    }
                    break;
                case 1:
                    if (this.mailList != null && this.mailList.size() != 0) {
                        int mailId = ((Sprite) this.mailList.elementAt(this.list.getSelectedIndex())).slots[0];
                        beginWait(false, false, 0, "\u6b63\u5728\u5220\u9664\u4fe1\u4ef6", (byte) 1);
                        this.pendingRequest = PacketClient.deleteMail(mailId);
                        return;
                    }
                    break;
                case 2: {
                    GameScreen compose = new GameScreen((byte) 23);
                    GameScreen2.setView(compose);
                    compose.parentScreen = this;
                    this.list = null;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Maps a side-menu label to a new screen of the matching mode; a label with no branch leaves
     * the menu open.
     */
    private void openMenuTarget(String label) {
        if (label.equals("\u6211\u7684\u5c5e\u6027")) {
            GameScreen gs = new GameScreen((byte) 6);
            GameScreen2.setView(gs);
            return;
        }
        if (label.equals("\u6211\u7684\u7269\u54c1")) {
            GameScreen2.setView(new GameScreen((byte) 28));
            return;
        }
        if (label.equals("\u4efb\u52a1\u7ba1\u7406")) {
            GameScreen2.setView(new GameScreen((byte) 9));
            return;
        }
        if (label.equals("\u521b\u5efa\u62f3\u8c31")) {
            GameScreen2.setView(new GameScreen((byte) 5));
            return;
        }
        if (label.equals("\u73a9\u5bb6\u5217\u8868")) {
            GameScreen2.setView(new GameScreen((byte) 16));
            return;
        }
        if (label.equals("\u9000\u51fa\u6e38\u620f")) {
            GameScreen2.setView(new GameScreen((byte) 17));
            return;
        }
        if (label.equals("\u98de\u9e3d\u4f20\u4e66")) {
            GameScreen2.setView(new GameScreen((byte) 21));
            return;
        }
        if (label.equals("\u9009\u9879")) {
            GameScreen2.setView(new GameScreen((byte) 32));
            return;
        }
        if (label.equals("\u597d\u53cb\u5217\u8868")) {
            GameScreen2.setView(new GameScreen((byte) 33));
        } else if (label.equals("\u67e5\u770b\u6d88\u606f")) {
            GameScreen2.setView(new GameScreen((byte) 34));
        }
    }

    /**
     * Acts on the selected player: subIndex 0 opens a message form addressed to them, 1 challenges
     * them and 3 adds them as a friend.
     */
    private void handleListSelection(List list) {
        if (this.playerList == null || this.playerList.length == 0) {
            showAlert("\u65e0\u9009\u4e2d\u5bf9\u8c61", list);
            return;
        }
        if (this.subIndex == 0) {
            GameScreen gs = new GameScreen((byte) 15);
            gs.friendIds = new Vector(1);
            gs.friendNameList = new Vector(1);
            gs.friendIds.addElement(new Integer(this.playerList[this.selection].slots[0]));
            gs.friendNameList.addElement(this.playerList[this.selection].names[0]);
            gs.selection = 0;
            GameScreen2.setView(gs);
            return;
        }
        if (this.subIndex == 1) {
            // On a stage whose low four bits are 15, the challenge uses the zero-stake mode 31;
            // elsewhere mode 14 asks for a stake.
            if ((GameScreen2.stageCode & 0xf) != 15) {
                GameScreen screen = new GameScreen((byte) 14);
                screen.targetId = this.playerList[this.selection].slots[0];
                screen.state = 1;
                GameScreen2.setView(screen);
                return;
            }
            GameScreen screen = new GameScreen((byte) 31);
            screen.targetId = this.playerList[this.selection].slots[0];
            screen.state = 1;
            screen.statusText = "\u7b49\u5f85\u5bf9\u65b9\u786e\u8ba4";
            GameScreen2.setView(screen);
            return;
        }
        if (this.subIndex == 3) {
            // The friend list holds at most 15 ids, and an id that is already there is refused
            // with an alert.
            if (GameScreen2.friendIds.size() >= 15) {
                showAlert("\u597d\u53cb\u5217\u8868\u5df2\u7ecf\u6ee1\u4e86", list);
                return;
            }
            Unit u = GameScreen2.findActiveActor(this.playerList[this.selection].slots[0]);
            if (u == null) {
                return;
            }
            Integer ti = new Integer(u.color);
            if (GameScreen2.friendIds.contains(ti)) {
                showAlert("\u5df2\u7ecf\u5728\u597d\u53cb\u5217\u8868\u4e2d\u4e86", list);
            } else {
                GameScreen2.friendIds.addElement(ti);
                GameScreen2.friendNames.addElement(u.name);
            }
        }
    }

    public final void allocTurnTable(int n) {
        this.turnTable = new Sprite[n];
    }

    /**
     * Handles List commands by title. Setting list to null after a change makes update() rebuild
     * the list with fresh data on the next frame. Outside battle, a list with no matching title
     * closes the view on a BACK command.
     */
    private void handleListCommand(Command cmd, List list) {
        String title = list.getTitle();
        String label = cmd.getLabel();
        int index = list.getSelectedIndex();
        if (title.equals("\u63d0\u4ea4\u5957\u8def")) {
            if (label.equals("\u52a0\u5230\u5957\u8def")) {
                this.selectedIds.addElement(this.comboIds.elementAt(index));
                this.selectedNames.addElement(this.comboNames.elementAt(index));
                this.list = null;
            } else if (label.equals("\u786e\u5b9a")) {
                int len = this.selectedNames.size();
                // A routine needs 3 to 5 combos.
                if (len >= 3 && len <= 5) {
                    this.state = 3;
                    openComboNameInput();
                } else {
                    showAlert("\u8bf7\u63d0\u4ea43\u52305\u4e2a\u62db", this.list);
                }
            } else if (label.equals("\u6e05\u9664\u5957\u8def\u62db\u5f0f")) {
                this.selectedIds.removeAllElements();
                this.selectedNames.removeAllElements();
                this.list = null;
            } else if (label.equals("\u8fd4\u56de")) {
                this.state = 1;
                this.form = null;
                this.list = null;
                return;
            }
        }
        if (title.equals("\u516c\u544a\u677f")) {
            if (label.equals("\u4e0a\u4e00\u9875")) {
                if (this.state == 15) {
                    if (this.noticePage > 0) {
                        beginWait(false, true, 15, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                        this.pendingRequest = PacketClient.requestListPage(6, this.noticePage - 1);
                        this.list = null;
                    } else {
                        showAlert("\u5df2\u7ecf\u5230\u8fbe\u9996\u9875", this.list);
                    }
                }
            } else if (label.equals("\u4e0b\u4e00\u9875")) {
                if (this.state == 15) {
                    if (this.noticePage < this.noticePages - 1) {
                        beginWait(false, true, 15, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                        this.pendingRequest = PacketClient.requestListPage(6, this.noticePage + 1);
                        this.list = null;
                    } else {
                        showAlert("\u5df2\u7ecf\u5230\u8fbe\u6700\u540e\u4e00\u9875", this.list);
                    }
                }
            } else if (label.equals("\u5237\u65b0")) {
                beginWait(false, true, 15, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                this.pendingRequest = PacketClient.requestListPage(6, this.noticePage);
                this.list = null;
            } else if (label.equals("\u53d1\u5e03")) {
                openMailCompose();
            } else if (label.equals("\u9996\u9875")) {
                beginWait(false, true, 15, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                this.pendingRequest = PacketClient.requestListPage(6, 0);
                this.list = null;
            } else if (label.equals("\u6253\u5f00")) {
                // Opening a notice needs mailCount above 0, and it requests the id kept in
                // slots[0] of the selected row.
                if (this.mailCount > 0) {
                    beginWait(false, true, 15, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                    this.pendingRequest = PacketClient.sendRequest(this.notices[index].slots[0]);
                } else {
                    showAlert("\u6ca1\u6709\u4fe1\u4ef6", this.list);
                }
            }
        } else if (title.startsWith("\u5e97\u94fa")) {
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                this.list = null;
                this.form = null;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            // An empty list has no rows to decode, so every trade command except back stops here.
            if (this.itemKeys.length == 0) {
                return;
            }
            int itemKind = this.itemKeys[index] >> 12;
            int itemIndex = this.itemKeys[index] & 0xfff;
            if (label.equals("\u4fe1\u606f")) {
                String info = "";
                if (this.state == 1) {
                    if (GameScreen2.goodsCount(itemKind) > 0) {
                        byte id = GameScreen2.goodsIdAt(itemKind, itemIndex);
                        info = new StringBuffer().append("\u4ef7\u683c:").append(GameScreen2.goodsPrices[itemKind][itemIndex]).append("\n").append(describeHealing(id)).toString();
                    }
                } else {
                    byte id = (byte) itemIndex;
                    // Sale price example: base 50 at levelScale 80 gives 50 * 80 / 100 = 40.
                    int price = (itemPrices[id] * GameScreen2.levelScale) / 100;
                    info = new StringBuffer().append("\u4ef7\u683c:").append(price).append("\n").append(describeHealing(id)).toString();
                }
                if (info.length() == 0) {
                    info = "\u6ca1\u6709\u63cf\u8ff0\u4fe1\u606f";
                }
                showAlert(info, this.list);
            } else if (label.equals("\u4e70\u5165")) {
                byte id = GameScreen2.goodsIdAt(itemKind, itemIndex);
                int price = GameScreen2.goodsPrices[itemKind][itemIndex];
                int money = GameScreen2.actors[0].getStat(6);
                if (money >= price) {
                    // Money is taken only if the item fits; the list is rebuilt either way so that
                    // the ticker shows current money.
                    if (!GameScreen2.actors[0].addItem(id, 1)) {
                        showAlert("\u80cc\u5305\u5df2\u6ee1", this.list);
                    } else {
                        GameScreen2.actors[0].setStat(6, money - price);
                    }
                    this.list = null;
                } else {
                    showAlert("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", this.list);
                }
            } else if (label.equals("\u4e70\u516510\u4e2a")) {
                byte id = GameScreen2.goodsIdAt(itemKind, itemIndex);
                int price = GameScreen2.goodsPrices[itemKind][itemIndex] * 10;
                int money = GameScreen2.actors[0].getStat(6);
                if (money >= price) {
                    if (!GameScreen2.actors[0].addItem(id, 10)) {
                        showAlert("\u80cc\u5305\u5df2\u6ee1", this.list);
                    } else {
                        GameScreen2.actors[0].setStat(6, money - price);
                    }
                    this.list = null;
                } else {
                    showAlert("\u6ca1\u6709\u8db3\u591f\u7684\u91d1\u94b1", this.list);
                }
            } else if (label.equals("\u5356\u51fa")) {
                byte id = (byte) itemIndex;
                int price = (itemPrices[id] * GameScreen2.levelScale) / 100;
                if (GameScreen2.actors[0].removeItem(id) >= 0) {
                    GameScreen2.actors[0].reduceMoney(-price);
                }
                this.list = null;
            } else if (label.equals("\u5356\u51fa10\u4e2a")) {
                byte id = (byte) itemIndex;
                int price = (itemPrices[id] * GameScreen2.levelScale) / 100;
                // Selling ten stops early when removeItem reports a negative result, so only the
                // items removed are paid for.
                for (int i = 0; i < 10 && GameScreen2.actors[0].removeItem(id) >= 0; i++) {
                    GameScreen2.actors[0].reduceMoney(-price);
                }
                this.list = null;
            }
        } else if (title.equals("\u98de\u9e3d\u4f20\u4e66")) {
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (label.equals("\u53d1\u9001\u4fe1\u4ef6")) {
                this.subIndex = 2;
            } else {
                // View and delete need a selected row; compose does not.
                if (this.list.getSelectedIndex() == -1) {
                    showAlert("\u8bf7\u9009\u62e9\u90ae\u4ef6", list);
                    return;
                }
                if (label.equals("\u67e5\u770b")) {
                    this.subIndex = 0;
                } else if (label.equals("\u5220\u9664")) {
                    this.subIndex = 1;
                }
            }
            handleMailAction();
            return;
        }
        if (title.equals("\u597d\u53cb\u5217\u8868")) {
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (index == -1) {
                showAlert("\u8bf7\u9009\u62e9\u597d\u53cb", list);
                return;
            }
            this.selection = index;
            if (label.equals("\u53d1\u4fe1")) {
                GameScreen gs = new GameScreen((byte) 23);
                gs.username = (String) GameScreen2.friendNames.elementAt(this.selection);
                GameScreen2.setView(gs);
                return;
            }
            if (label.equals("\u5220\u9664")) {
                GameScreen2.friendIds.removeElementAt(this.selection);
                GameScreen2.friendNames.removeElementAt(this.selection);
                this.list = null;
                return;
            }
            GameScreen screen = new GameScreen((byte) 15);
            screen.friendIds = new Vector();
            screen.friendNameList = new Vector();
            screen.friendIds.addElement(GameScreen2.friendIds.elementAt(this.selection));
            screen.friendNameList.addElement(GameScreen2.friendNames.elementAt(this.selection));
            screen.selection = 0;
            GameScreen2.setView(screen);
            return;
        }
        if (title.equals("\u73a9\u5bb6\u5217\u8868")) {
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (index == -1) {
                showAlert("\u8bf7\u9009\u62e9\u73a9\u5bb6", list);
                return;
            }
            this.selection = index;
            if (label.equals("\u53d1\u9001\u6d88\u606f")) {
                this.subIndex = 0;
            } else if (label.equals("\u51b3\u6597")) {
                this.subIndex = 1;
            } else {
                this.subIndex = 3;
            }
            handleListSelection(list);
            return;
        }
        if (title.equals("\u6211\u7684\u7269\u54c1")) {
            if (label.equals("\u8fd4\u56de")) {
                if (this.screenType == 23 && this.state == 1) {
                    this.state = 0;
                    GameScreen2.display.setCurrent(this.form);
                    this.list = null;
                    return;
                }
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (index == -1) {
                showAlert("\u6ca1\u6709\u9009\u4e2d\u7269\u54c1", list);
                return;
            }
            int itemKind = this.itemKeys[index] >> 12;
            int itemIndex = this.itemKeys[index] & 0xfff;
            this.selection = itemKind;
            this.cursor = itemIndex;
            if (label.equals("\u4f7f\u7528")) {
                // Only kind-0 items of category 2 and kind-4 tokens can be used.
                if ((itemKind != 0 && itemKind != 4) || (itemKind == 0 && Unit.category(itemIndex) != 2)) {
                    showAlert("\u65e0\u6cd5\u4f7f\u7528", list);
                } else if (itemKind == 0) {
                    GameScreen2.actors[0].consumeItem((byte) itemIndex, true);
                    showItemList();
                } else if (itemKind == 4) {
                    // A token moves the player only from its source stage to a different target stage.
                    int record = GameScreen2.actors[0].getEntry(itemIndex);
                    short px = (short) ((record >> 16) & 0xffff);
                    short py = (short) (record & 0xffff);
                    // Bits 4–15 of stageCode hold the current stage id; the destination is queued
                    // as py << 4.
                    short stageId = (short) ((GameScreen2.stageCode >> 4) & 0xfff);
                    if (px == stageId && py != stageId) {
                        GameScreen2.actors[0].removeEntryAt(itemIndex);
                        GameScreen2.queueMoveEvent((short) (py << 4), (byte) -1, (byte) -1);
                    }
                    showItemList();
                }
            } else if (label.equals("\u4e22\u5f03")) {
                if (itemKind == 0) {
                    GameScreen2.actors[0].removeItem((byte) itemIndex);
                } else if (itemKind == 3) {
                    // Record 0 can be neither dropped nor attached.
                    if (itemIndex == 0) {
                        showAlert("\u6b64\u62db\u4e0d\u80fd\u88ab\u4e22\u5f03", list);
                        return;
                    }
                    GameScreen2.actors[0].removeRecordAt(itemIndex);
                } else if (itemKind == 4) {
                    GameScreen2.actors[0].removeEntryAt(itemIndex);
                }
                showItemList();
            } else if (label.equals("\u8be6\u7ec6\u4fe1\u606f")) {
                String info = null;
                switch (itemKind) {
                    case 0:
                        info = describeHealing((byte) itemIndex);
                        break;
                    case 3:
                        info = describeStats(GameScreen2.actors[0].getRecord(itemIndex));
                        break;
                    case 4:
                        info = (String) GameScreen2.actors[0].getEntryNames().elementAt(itemIndex);
                        break;
                }
                if (info == null || info.length() == 0) {
                    info = "\u65e0\u8be6\u7ec6\u4fe1\u606f";
                }
                showAlert(info, list);
            } else if (label.equals("\u52a0\u4e3a\u9644\u4ef6") && this.screenType == 23 && this.state == 1) {
                // Items of kinds 0–2 become a kind-1 packet of the item code. Attaching returns to
                // the compose form in state 0.
                if (itemKind < 3) {
                    this.attachment = buildSimplePacket((byte) itemIndex);
                } else if (itemKind == 4) {
                    this.attachment = buildTextPacket(GameScreen2.actors[0].getEntry(itemIndex), (String) GameScreen2.actors[0].getEntryNames().elementAt(itemIndex));
                } else if (itemKind == 3) {
                    if (itemIndex == 0) {
                        showAlert("\u6b64\u62db\u65e0\u6cd5\u53d1\u9001", this.list);
                        return;
                    }
                    this.attachment = buildNamedItemPacket(GameScreen2.actors[0].getRecord(itemIndex), (String) GameScreen2.actors[0].getRecordNames().elementAt(itemIndex));
                }
                this.list = null;
                this.state = 0;
                GameScreen2.display.setCurrent(this.form);
            }
        } else if (title.equals("\u4efb\u52a1\u5217\u8868")) {
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (label.equals("\u67e5\u770b\u4efb\u52a1\u7269\u54c1")) {
                showTaskList(1);
                return;
            }
            if (label.equals("\u4efb\u52a1\u4ecb\u7ecd") && this.list.size() > 0) {
                // Rows line up with kWulinMIDlet.taskIds, so the list index picks the task id.
                short id = (short) kWulinMIDlet.valueAt(kWulinMIDlet.taskIds, index);
                beginWait(false, true, 1, "\u6b63\u5728\u8bfb\u53d6\u6570\u636e", (byte) 1);
                this.pendingRequest = PacketClient.sendStageAction(id);
            } else if (label.equals("\u653e\u5f03\u4efb\u52a1") && this.list.size() > 0) {
                kWulinMIDlet.removeTask((short) kWulinMIDlet.valueAt(kWulinMIDlet.taskIds, index), true);
                this.list.delete(index);
            }
        } else if (title.equals("\u4efb\u52a1\u7269\u54c1")) {
            if (label.equals("\u8fd4\u56de")) {
                GameScreen2.setView(null);
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (label.equals("\u67e5\u770b\u4efb\u52a1\u5217\u8868")) {
                showTaskList(0);
                return;
            }
            if (index == -1) {
                showAlert("\u6ca1\u6709\u9009\u4e2d\u7269\u54c1", list);
                return;
            }
            if (label.equals("\u4e22\u5f03")) {
                Vector names = GameScreen2.actors[0].getLevelNames();
                byte[] counts = GameScreen2.actors[0].getLevels();
                // Dropping removes the name and the count at the same index, then the row, which
                // keeps all three aligned.
                names.removeElementAt(index);
                kWulinMIDlet.removeAt(counts, index);
                this.list.delete(index);
            }
        } else if (this.screenType == 13) {
            // Battle lists: BACK returns to action choice in state 1, and OK applies the choice
            // according to the title.
            if (cmd.getCommandType() == 2) {
                this.state = 1;
                this.list = null;
                GameScreen2.display.setCurrent(GameScreen2.instance);
                return;
            }
            if (cmd.getCommandType() == 4) {
                if (index == -1) {
                    return;
                }
                if (title.equals("\u9009\u62e9\u62db\u5f0f")) {
                    // A chosen combo moves on to target choice in state 5; acupoints also go to
                    // state 5, and heals go to state 7.
                    this.chosenMove = kWulinMIDlet.recordAt(this.enemies[this.myIndex].getRecords(), index);
                    this.chosenName = (String) this.enemies[this.myIndex].getRecordNames().elementAt(index);
                    this.chosenIndex = index;
                    this.state = 5;
                    this.list = null;
                } else if (!title.equals("\u9009\u62e9\u7a74\u9053") && !title.equals("\u9009\u62e9\u533b\u7ecf")) {
                    if (title.equals("\u9009\u62e9\u76ee\u6807")) {
                        this.targetIndex = getPartyId(index);
                        this.list = null;
                        this.state = 3;
                        startTurn();
                    }
                } else {
                    Object[] group = this.enemies[this.myIndex].itemsOfCategory(this.selection == 3 ? 2 : 1);
                    this.chosenMove = new byte[]{(byte) kWulinMIDlet.valueAt((byte[]) group[0], index)};
                    this.chosenName = this.selection == 3 ? "\u8865\u8840" : "\u70b9\u7a74";
                    this.state = this.selection == 3 ? 7 : 5;
                    this.list = null;
                }
                GameScreen2.display.setCurrent(GameScreen2.instance);
            }
            return;
        }
        if (cmd.getCommandType() == 2) {
            GameScreen2.setView(null);
            this.list = null;
            this.form = null;
            GameScreen2.display.setCurrent(GameScreen2.instance);
        }
    }

    /**
     * Moves on after an entry finishes. After the last processed entry it either ends the battle,
     * or starts a new round: stats are copied from entries to units and input resumes in state 1.
     * In battleType 2 a downed player skips input and resolves again in state 3, with
     * actionPending still set.
     */
    public final void advanceStep() {
        this.phase = 0;
        // slots[4] counts the entries resolveTurn processed, so entries after an early end are
        // never played.
        if (this.stepIndex < this.resultRecord.slots[4] - 1) {
            this.stepIndex++;
        } else if (this.resultType != 0) {
            if (this.resultType == 1) {
                GameScreen2.pendingAction = 1;
            } else {
                GameScreen2.pendingAction = 2;
            }
            finishBattle();
        } else {
            this.selection = 0;
            this.cursor = 0;
            this.round++;
            this.stepIndex = 0;
            playAllEvents();
            this.turnOrder = null;
            this.state = 1;
            if (this.battleType == 2 && this.enemies[this.myIndex].getStat(3) <= 0) {
                this.state = 3;
                return;
            }
        }
        this.actionPending = false;
    }

    /**
     * Resets the menu positions and, for remote battles, sends the chosen move, its name and its
     * target for this round; a null name is sent as an empty one.
     */
    private void startTurn() {
        this.selection = 0;
        this.cursor = 0;
        this.subIndex = 0;
        System.currentTimeMillis();
        if (this.chosenName == null) {
            this.chosenName = "";
        }
        if (this.battleType == 1 || this.battleType == 3) {
            PacketClient.sendItem(this.requestId, this.round, this.chosenName, this.chosenMove, this.targetIndex);
        }
    }

    /**
     * Removes from the player what an outgoing attachment carries: gold is subtracted, and an
     * item, a token (by its packed int) or a combo is removed. It reads the same layouts the
     * build*Packet methods write.
     */
    public static final void applyReward(byte[] gen) {
        ByteArrayInputStream bin = new ByteArrayInputStream(gen);
        DataInputStream in = new DataInputStream(bin);
        try {
            switch (in.readByte()) {
                case 0: {
                    int gold = in.readInt();
                    GameScreen2.actors[0].setStat(6, GameScreen2.actors[0].getStat(6) - gold);
                    return;
                }
                case 1: {
                    byte itemCode = in.readByte();
                    GameScreen2.actors[0].removeItem(itemCode);
                    return;
                }
                case 4: {
                    int timestamp = in.readInt();
                    in.readUTF();
                    GameScreen2.actors[0].removeEntry(timestamp);
                    return;
                }
                case 5: {
                    String name = in.readUTF();
                    byte[] codes = new byte[7];
                    in.readFully(codes);
                    GameScreen2.actors[0].removeRecord(name, codes);
                    return;
                }
                default:
                    return;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Copies the battle unit's state back onto the map player, except in battleType 3.
     */
    public final void releaseFighter() {
        if (this.battleType != 3) {
            GameScreen2.actors[0].copyFrom(this.enemies[this.myIndex]);
        }
    }

    /**
     * Worker entry point: mode 2 loads a stage or a battle, and mode 3 runs the lobby's network
     * step for the current state. Exceptions are printed and otherwise dropped.
     */
    public final void run() {
        try {
            switch (this.screenType) {
                case 2:
                    saveOrLoadGame();
                    return;
                case 3:
                    networkTask();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * States 3 and 5 start the client and send login or registration, storing the request id;
     * state 6 downloads the server list and the static tables over HTTP.
     */
    public final void networkTask() {
        switch (this.state) {
            case 3:
                try {
                    PacketClient.start();
                    this.pendingRequest = PacketClient.sendLogin(this.username, this.password, sessionToken);
                    return;
                } catch (Exception e) {
                    this.statusText = "\u7f51\u7edc\u9519\u8bef\uff0c\u7a0d\u5019\u518d\u8bd5";
                    return;
                }
            case 5:
                try {
                    PacketClient.start();
                    this.pendingRequest = PacketClient.sendRegister(this.username, this.password, 0);
                    GameScreen2.display.setCurrent(GameScreen2.instance);
                    return;
                } catch (Exception e) {
                    this.statusText = "\u7f51\u7edc\u9519\u8bef\uff0c\u7a0d\u5019\u518d\u8bd5";
                    return;
                }
            case 6: {
                HttpConnection conn = null;
                try {
                    conn = (HttpConnection) Connector.open(PacketClient.serverListUrl);
                    int res = conn.getResponseCode();
                    // Responses 200 and 302 are both read as a body; any other code shows an error
                    // and leaves the lobby in state 6.
                    if (res == 200 || res == 302) {
                        DataInputStream in = conn.openDataInputStream();
                        // The body is read strictly in order: server list text, 6×5 healing, 12×4,
                        // 40×2 and 40×8 stat bytes, 58 prices, seven resource blobs, then three
                        // page texts. Changing any of these sizes shifts everything after it.
                        String servers = in.readUTF();
                        GameScreen2.saveRecord("PAK0", "servers", GameScreen2.encodeString(0, servers), false);
                        loadServerList(servers);
                        healingTable = new byte[6][5];
                        for (int i = 0; i < 6; i++) {
                            in.readFully(healingTable[i]);
                        }
                        sceneTable = new byte[12][4];
                        for (int i2 = 0; i2 < 12; i2++) {
                            in.readFully(sceneTable[i2]);
                        }
                        pointData = new byte[40][2];
                        for (int i3 = 0; i3 < 40; i3++) {
                            in.readFully(pointData[i3]);
                        }
                        statTable = new byte[40][8];
                        for (int i4 = 0; i4 < 40; i4++) {
                            in.readFully(statTable[i4]);
                        }
                        itemPrices = new short[58];
                        for (int i5 = 0; i5 < 58; i5++) {
                            itemPrices[i5] = in.readShort();
                        }
                        // Failures to save a blob or page are ignored, and the download goes on
                        // with the next one.
                        for (int i6 = 0; i6 < resourceNames.length; i6++) {
                            try {
                                GameScreen2.saveRecord("PAK0", resourceNames[i6], PacketClient.readBytes(in), false);
                            } catch (Exception e) {
                            }
                        }
                        for (int i7 = 0; i7 < 3; i7++) {
                            String page = in.readUTF();
                            try {
                                GameScreen2.saveRecord("PAK0", pageKeys[i7], GameScreen2.encodeString(0, page), false);
                            } catch (Exception e) {
                            }
                        }
                        // On success the lobby menu appears and worker is cleared, so a later
                        // lobby state that needs a worker can start one.
                        this.state = 0;
                        updateRegionMenu();
                        this.worker = null;
                        return;
                    }
                    this.statusText = "\u8bfb\u53d6\u5217\u8868\u51fa\u9519";
                } catch (Exception e) {
                    e.printStackTrace();
                    this.statusText = "\u8bfb\u53d6\u5217\u8868\u51fa\u9519";
                    return;
                } finally {
                    // The connection is closed on every path, including errors.
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Worker task for mode 2. When busy is set it starts a battle from pendingArgs. Otherwise it
     * moves the player to savedPosition, locally when the world is unchanged and through the
     * server when it is not. An IOException's message becomes statusText, and state 2 waits for a
     * key.
     */
    public final void saveOrLoadGame() {
        try {
            if (this.busy) {
                if (this.pendingArgs[1] instanceof byte[]) {
                    GameScreen2.startGroupBattle((Unit) this.pendingArgs[0], (byte[]) this.pendingArgs[1], ((Integer) this.pendingArgs[2]).intValue(), (Vector) this.pendingArgs[4]);
                    return;
                }
                GameScreen2.startBattle((Unit) this.pendingArgs[0], ((Integer) this.pendingArgs[1]).intValue(), ((Integer) this.pendingArgs[2]).intValue(), ((Short) this.pendingArgs[3]).shortValue(), ((Boolean) this.pendingArgs[4]).booleanValue());
                return;
            }
            short lastWorld = 1;
            if (this.savedPosition != -1) {
                lastWorld = (short) ((this.savedPosition >> 4) & 0xfff);
            }
            // Same world: switch stage locally without contacting the server.
            if (this.savedPosition != -1 && lastWorld == GameScreen2.worldId) {
                GameScreen2.loadStage(this.savedPosition, false, this.posX, this.posY);
                GameScreen2.actors[0].x = this.posX;
                GameScreen2.actors[0].y = this.posY;
                GameScreen2.worldId = lastWorld;
                GameScreen2.stageCode = this.savedPosition;
                GameScreen2.setView(null);
                GameScreen2.loadingFlag = true;
                return;
            }
            // Leaving the world: the current chunks are sent and a local save written before the
            // session data is cleared and the new world requested.
            if (GameScreen2.actors[0] != null) {
                byte[] save = GameScreen2.serializeChunks();
                // stageCode and the position are updated before serializeState, so the saved state
                // already points at the destination.
                GameScreen2.stageCode = this.savedPosition;
                GameScreen2.actors[0].x = this.posX;
                GameScreen2.actors[0].y = this.posY;
                try {
                    GameScreen2.saveRecord("SAV", "psave", GameScreen2.serializeState(), true);
                } catch (Exception e) {
                }
                PacketClient.sendHello(save, false);
            }
            GameScreen2.clearSessionData();
            this.pendingRequest = PacketClient.sendAction(lastWorld, (short) -1, false);
        } catch (IOException ex) {
            this.statusText = ex.getMessage();
            this.state = 2;
        }
    }

    /**
     * Rebuilds the arena form; the info text is added only for the info title and only once
     * arenaInfo is present.
     */
    private void openSection(String title) {
        this.form = new Form("\u64c2\u53f0");
        if (this.arenaInfo != null && title.equals("\u64c2\u53f0\u4fe1\u606f")) {
            this.form.append(this.arenaInfo.names[0]);
        }
        this.form.addCommand(new Command("\u63d0\u4ea4\u5957\u8def", 8, 3));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 4));
        this.form.setCommandListener(this);
        GameScreen2.display.setCurrent(this.form);
    }

    public final void refreshFighters() {
        // Party units go to row B and the others to row C.
        assignPositions(this.party, true);
        assignPositions(this.enemies, false);
    }

    /**
     * One unit takes the middle spot, two take the outer spots, and three take all three; other
     * array sizes are left where they are.
     */
    public final void assignPositions(Unit[] units, boolean isParty) {
        short[][] points = null;
        if (isParty) {
            points = slotPositionsB;
        } else {
            points = slotPositionsC;
        }
        if (units.length == 1) {
            units[0].x = points[1][0];
            units[0].y = points[1][1];
        } else if (units.length == 2) {
            units[0].x = points[0][0];
            units[0].y = points[0][1];
            units[1].x = points[2][0];
            units[1].y = points[2][1];
        } else if (units.length == 3) {
            units[0].x = points[0][0];
            units[0].y = points[0][1];
            units[1].x = points[1][0];
            units[1].y = points[1][1];
            units[2].x = points[2][0];
            units[2].y = points[2][1];
        }
    }

    /**
     * Starts overlay 2, records the time for the 30-second timeout and brings the canvas back, so
     * the wait box shows even if a Form or List was current.
     */
    public final void beginWait(boolean closeWhenDone, boolean showButtons, int pendingMode, String statusText, byte drawMode) {
        this.closeWhenDone = closeWhenDone;
        this.pendingMode = pendingMode;
        this.showButtons = showButtons;
        this.statusText = statusText;
        this.drawMode = drawMode;
        this.overlayState = 2;
        this.timeoutStart = System.currentTimeMillis();
        GameScreen2.display.setCurrent(GameScreen2.instance);
    }

    /**
     * Shows message in overlay 1; with closeWhenDone false, dismissing it returns to this mode.
     */
    public final void showError(String message) {
        this.overlayState = 1;
        this.statusText = message;
        this.closeWhenDone = false;
    }

    /**
     * State 2 marks the naming step of the combo editor; the name is limited to 8 characters.
     */
    private final void openNameInput(byte[] combo) {
        this.form = new Form("\u8f93\u5165\u62db\u5f0f\u540d\u79f0");
        this.form.append(new TextField("\u62db\u5f0f\u540d\u79f0\uff1a", null, 8, 0));
        this.form.addCommand(new Command("\u786e\u5b9a", 8, 0));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
        this.form.setCommandListener(this);
        this.state = 2;
        GameScreen2.display.setCurrent(this.form);
    }

    /**
     * Shows an INFO alert that goes back to disp when dismissed.
     */
    public static final void showAlert(String message, Displayable disp) {
        Alert alert = new Alert("\u4fe1\u606f", message, null, AlertType.INFO);
        GameScreen2.display.setCurrent(alert, disp);
    }

    /**
     * Remembers the board state for cancel, and sets state 17 so update() leaves the board alone
     * while the posting form is up.
     */
    private void openMailCompose() {
        this.savedMode = this.state;
        this.state = 17;
        this.list = null;
        this.form = new Form("\u53d1\u5e03\u6d88\u606f");
        this.form.append(new TextField("\u6807\u9898:", null, 60, 0));
        this.form.append(new TextField("\u5185\u5bb9\uff1a", null, 200, 0));
        this.form.addCommand(new Command("\u53d1\u9001", 8, 0));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
        this.form.setCommandListener(this);
        GameScreen2.display.setCurrent(this.form);
    }

    /**
     * Fee and gift use NUMERIC fields (constraint 2); the receiver is prefilled from username,
     * which the friend list sets.
     */
    private void openMailSend() {
        this.form = new Form("\u53d1\u9001\u4fe1\u4ef6");
        this.form.append(new TextField("\u6536\u4ef6\u4eba:", this.username, 20, 0));
        this.form.append(new TextField("\u6807\u9898:", null, 20, 0));
        this.form.append(new TextField("\u5185\u5bb9\uff1a", null, 70, 0));
        this.form.append(new TextField("\u8981\u6c42\u4ed8\u8d39:", null, 20, 2));
        this.form.append(new TextField("\u8d60\u9001\u91d1\u94b1:", null, 20, 2));
        this.form.addCommand(new Command("\u9644\u4ef6", 8, 0));
        this.form.addCommand(new Command("\u53d1\u9001", 8, 0));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
        this.form.setCommandListener(this);
        GameScreen2.display.setCurrent(this.form);
    }

    /**
     * Lists friendNameList in an EXCLUSIVE group and preselects selection; commandAction maps the
     * chosen index back into friendIds.
     */
    private void openNoticeSend() {
        this.form = new Form("\u53d1\u9001\u4fe1\u606f");
        this.form.append(new TextField("\u5185\u5bb9\uff1a", null, 60, 0));
        ChoiceGroup cg = new ChoiceGroup("\u5bf9\u8c61", 1);
        if (this.friendNameList != null) {
            for (int i = 0; i < this.friendNameList.size(); i++) {
                cg.append((String) this.friendNameList.elementAt(i), null);
            }
            cg.setSelectedIndex(this.selection, true);
        }
        this.form.append(cg);
        this.form.addCommand(new Command("\u53d1\u9001", 8, 0));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 0));
        this.form.setCommandListener(this);
        GameScreen2.display.setCurrent(this.form);
    }

    /**
     * The form is not kept in this.form, so commandAction reads its field from the Displayable it
     * receives.
     */
    public final void openComboNameInput() {
        Form f = new Form("\u8f93\u5165\u5957\u8def\u540d\u79f0");
        f.append(new TextField("\u5957\u8def\u540d\u79f0:", this.username, 20, 0));
        f.addCommand(new Command("\u786e\u5b9a", 8, 0));
        f.addCommand(new Command("\u8fd4\u56de", 2, 0));
        f.setCommandListener(this);
        GameScreen2.display.setCurrent(f);
    }

    // Plays one turn entry across phases: 0 status, 1 step in, 2 effects, 3 step back, 4 apply.
    private void playEvent(Sprite entry) {
        // actionPending stays true until advanceStep ends the round.
        this.actionPending = true;
        byte[] action = (byte[]) entry.rows[0];
        if (this.phase == 0) {
            // A downed entry with no target sets health to 0, deactivates the unit and shows it in
            // state 5, then skips to the next entry.
            if (entry.slots[1] == 1 && entry.slots[2] == 0) {
                Unit u = findFighter(entry.slots[0]);
                u.setStat(3, 0);
                u.active = false;
                u.state = 5;
                advanceStep();
                return;
            }
            if (entry.slots[1] == 2) {
                Unit u = findFighter(entry.slots[0]);
                if (u.active) {
                    u.active = false;
                    GameScreen2.addFloatingText(u, "\u9003\u8dd1", 65280, 10);
                    u.state = 4;
                }
                advanceStep();
                return;
            }
            // An action of -3 is skipped.
            if (action.length == 1 && action[0] == -3) {
                advanceStep();
            }
        } else if (this.phase == 1) {
            // Only attacks step forward: the attacker's place is saved, then it moves to the
            // middle spot of slotPositionsA.
            if (action.length == 1 && action[0] > 39 && action[0] < 52 || action.length == 7) {
                Unit u = findFighter(entry.slots[0]);
                this.savedX = u.x;
                this.savedY = u.y;
                u.x = slotPositionsA[1][0];
                u.y = slotPositionsA[1][1];
            }
        } else if (this.phase == 2) {
            if (action.length == 1 && action[0] > 39 && action[0] < 52 || action.length == 7) {
                Unit attacker = findFighter(entry.slots[0]);
                Unit target = findFighter(entry.slots[2]);
                attacker.state = 1;
                target.state = 2;
                // Slot 3 holds the damage; 0 is shown with a fixed label instead of a number.
                String msg = new StringBuffer().append("").append(entry.slots[3]).toString();
                if (entry.slots[3] == 0) {
                    msg = "\u8eb2\u95ea";
                }
                GameScreen2.addFloatingText(attacker, entry.names[0], 16711680, 10);
                GameScreen2.addFloatingText(target, msg, 16711680, 10);
                // Single-byte attacks by the player, or by a unit with a negative id, use up that
                // item; the player's combos are passed to wear() instead.
                if (attacker != this.enemies[this.myIndex] && attacker.color >= 0 || action.length != 1) {
                    if (attacker == this.enemies[this.myIndex] && action.length == 7) {
                        attacker.wear(action);
                    }
                } else {
                    attacker.removeItem(action[0]);
                }
            } else {
                byte code = action[0];
                if (code > 51 && code < 58) {
                    Unit user = findFighter(entry.slots[0]);
                    Unit target = findFighter(entry.slots[2]);
                    target.state = 3;
                    String msg = new StringBuffer().append("+").append(entry.slots[3]).toString();
                    // A heal uses up its item for users with a negative id, and for the player's
                    // unit when its id is positive.
                    if (user.color < 0 || user.color > 0 && user == this.enemies[this.myIndex]) {
                        user.removeItem(code);
                    }
                    GameScreen2.addFloatingText(target, msg, 65280, 10);
                }
            }
        } else if (this.phase == 3) {
            Unit u = findFighter(entry.slots[0]);
            if (action.length == 1 && action[0] > 39 && action[0] < 52 || action.length == 7) {
                u.x = this.savedX;
                u.y = this.savedY;
            }
            u.state = 0;
        } else if (this.phase == 4) {
            // An entry aimed at another unit changes that unit's health by slot 3, adding for heal
            // codes and subtracting otherwise. The target drops only when both its new health and
            // its turn entry's health are at or below zero.
            if (entry.slots[0] != entry.slots[2]) {
                if (entry.slots[2] != 0) {
                    Unit target = findFighter(entry.slots[2]);
                    int health;
                    if (action.length == 1 && action[0] > 51 && action[0] < 58) {
                        health = target.getStat(3) + entry.slots[3];
                    } else {
                        health = target.getStat(3) - entry.slots[3];
                    }
                    Sprite f = findTurnEntry(entry.slots[2]);
                    target.setStat(3, health);
                    target.state = 0;
                    if (health <= 0 && f.slots[4] <= 0) {
                        target.state = 5;
                        target.active = false;
                    }
                }
            } else {
                // Heals aimed at oneself are capped at stat 4.
                byte code = action[0];
                if (code > 51 && code < 58) {
                    Unit user = findFighter(entry.slots[0]);
                    int health = user.getStat(3) + entry.slots[3];
                    if (health > user.getStat(4)) {
                        health = user.getStat(4);
                    }
                    user.setStat(3, health);
                }
            }
            advanceStep();
            return;
        }
        // Each call advances one phase; phase 4 instead finishes through advanceStep, which resets
        // the phase to 0.
        this.phase++;
    }

    /**
     * Copies health and the slot-5 value from the unit's turn entry. A unit with no entry, or with
     * health at or below zero, is deactivated and set to state 5. Any exception is swallowed.
     */
    public final void applyFighterState(Unit u) {
        try {
            Sprite f = findTurnEntry(u.color);
            if (f == null) {
                if (u.active) {
                    u.active = false;
                    u.state = 5;
                }
                return;
            }
            int oldBlood = f.slots[4];
            u.setStat(3, f.slots[4]);
            if (oldBlood <= 0 && u.active) {
                u.active = false;
                u.state = 5;
            }
            u.setStat(8, f.slots[5]);
        } catch (Throwable th) {
        }
    }

    /**
     * Brings every party and enemy unit in line with the finished round's entries.
     */
    public final void playAllEvents() {
        for (int i = 0; i < this.party.length; i++) {
            applyFighterState(this.party[i]);
        }
        for (int i2 = 0; i2 < this.enemies.length; i2++) {
            applyFighterState(this.enemies[i2]);
        }
    }
}
