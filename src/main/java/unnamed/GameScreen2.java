/*
 * Runs the game's full-screen canvas: run loops forever, snapshotting the keys, calling
 * updateFrame for logic and repainting roughly every 75 ms. Most state is static and shared with
 * other classes: actors holds the player in slot 0, event units from readActors in slots 1-20 and
 * NPCs from readNpcs in slots 21-99, while activeActors holds other players built by
 * updateActorRecord. loadStage decodes a map and its units from packed record-store data;
 * per-stage NPC state is saved into saveChunks when a stage is left and reapplied when it is
 * loaded again. When currentView is set, that GameScreen takes over updating and most painting;
 * otherwise the head of popupQueue blocks world updates, and a scrolling dialog fed by
 * pendingTexts is drawn over the map. loadRecord and saveRecord store each entry as a name record
 * followed by its data record, with recordCache consulted first.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import pip.kWulinMIDlet;

/**
 * The constructor stores itself in instance, which setView uses to put this canvas back on the
 * display when another screen is showing.
 */
public final class GameScreen2 extends FullCanvas
  implements Runnable
{
  /**
   * Milliseconds the previous tick took, measured in run and handed to every Unit.update call in
   * the next updateFrame.
   */
  private long frameTime;
  /**
   * Player center x and y as recorded before the player's last move; isNearPlayer compares against
   * it so that a unit fires only on the tick the player comes into range.
   */
  private static short[] lastPlayerPos = new short[2];
  /**
   * Read from the pkginfo record; stage codes are built as worldId shifted left by 4 with a stage
   * number in the low 4 bits.
   */
  public static short worldId;
  public static Sprite stageTiles;
  public static Vector dialogQueue = new Vector();
  /**
   * Read and reset to 0 in one step by takePendingAction.
   */
  public static byte pendingAction;
  public static boolean loadingFlag;
  /**
   * Written to the save by serializeState and sent with every saveCheckpoint packet.
   */
  public static boolean networkEnabled = true;
  /**
   * Low 4 bits select both the map file map_N.m and the saveChunks slot; -1 until a package or
   * save is loaded.
   */
  public static short stageCode = -1;
  /**
   * Wrapped lines of the dialog now scrolling; null means no dialog, which lets updateDialog take
   * the next entry from pendingTexts.
   */
  private static String[] dialogLines;
  public static Display display;
  /**
   * The five trigger arrays are parallel, one entry per trigger, filled by readTriggers and
   * scanned by checkTriggers.
   */
  private static short[] triggerNpcId;
  private static byte[] triggerX;
  private static byte[] triggerY;
  private static byte[] triggerDir;
  private static byte[] triggerFlag;
  /**
   * Units to draw this frame, ordered by ascending y so units lower on screen paint over those
   * above; rebuilt each frame by sortDrawOrder.
   */
  private static Unit[] sortedActors;
  /**
   * The element at index 0 is the active popup; its Sprite.count selects the kind handled by
   * processPopupQueue and drawPopup.
   */
  public static Vector popupQueue = new Vector();
  /**
   * Frames left before the dialog resumes scrolling after each two-line page.
   */
  private static byte dialogDelay = 50;
  public static Vector friendIds = new Vector();
  public static Vector friendNames = new Vector();
  public static GameScreen currentView;
  public static GameScreen2 instance;
  /**
   * Live key state, two bits per action index (bit 2n pressed, bit 2n+1 held), written by
   * keyPressed and keyReleased.
   */
  public static long keyBits;
  /**
   * Snapshot of keyBits taken at the start of each tick; consumeKey tests this copy.
   */
  public static long prevKeyBits;
  /**
   * Option index chosen in a kind 7 menu popup, or -1 while none is waiting; read once through
   * takeMenuChoice.
   */
  public static int menuChoice = -1;
  public static long startTime = System.currentTimeMillis();
  public static Sprite faceTilesAlt;
  public static Sprite faceTiles;
  public static Sprite maleFaceTiles = null;
  /**
   * Indexed [row][column]; each cell is one tile index drawn as a 12 by 6 pixel block.
   */
  private static byte[][] mapTiles;
  public static byte minorId;
  /**
   * Record data keyed by record name; loadRecord returns an entry from here before touching the
   * record store.
   */
  public static Hashtable recordCache = new Hashtable();
  public static Vector pendingTexts = new Vector();
  /**
   * The three template arrays are parallel and indexed by template number, as filled by
   * loadActorTemplates.
   */
  public static Unit[] actorTemplates;
  public static Object[] actorTemplateData;
  public static Object[] actorTemplateScripts;
  /**
   * Indexed by the tag of an event unit; each entry is a byte list of (template index, percent
   * chance) pairs used by startBattle.
   */
  private static Object[] eventScripts;
  /**
   * Pixels the dialog text has moved up; each line is 14 pixels tall.
   */
  private static byte scrollOffset;
  private static Sprite currentDialog;
  public static boolean needsRepaint;
  public static long lastFrameTime;
  /**
   * Units for other players, keyed by their color field, added, moved and removed by
   * updateActorRecord.
   */
  public static Vector activeActors = new Vector();
  private static Sprite npcTiles;
  /**
   * Sixteen slots, one per low 4 bits of a stage code, each holding the bytes from serializeActors
   * for that stage.
   */
  private static Object[] saveChunks = new Object[16];
  /**
   * Ratio of a shop price to twice the base item price, in percent, computed by loadGoods.
   */
  public static int levelScale = 1;
  public static Random random = new Random(System.currentTimeMillis());
  public static int popupStartFrame;
  /**
   * Three goods categories: index 0 holds ids 52-57, 1 holds 40-51, 2 holds 0-39, as sorted by
   * loadGoods.
   */
  public static byte[][] goodsIds = new byte[3][];
  public static int[][] goodsPrices = new int[3][];
  public static boolean showStatus;
  public static boolean showCaption = false;

  public static boolean showSecondCaption = false;
  /**
   * Slot 0 is the player, 1-20 event units, 21-99 NPCs; a unit's slot number matches its id.
   */
  public static Unit[] actors = new Unit[100];
  public static byte startTileX;
  public static byte startTileY;
  public static boolean pausedFlag;
  public static Vector senderIds = new Vector();
  public static Vector senderNames = new Vector();
  private static Vector floatingTexts = new Vector(10);
  public static int frameCount;
  /**
   * Map size in tiles; the map is mapCols * 12 pixels wide and mapRows * 6 pixels tall.
   */
  private static short mapCols;
  private static short mapRows;
  public static short viewHeight;
  public static short viewWidth;
  /**
   * Top-left world pixel of the view, clamped so the view stays inside the map.
   */
  public static short cameraX;
  public static short cameraY;

  /**
   * The view is fixed at 128 by 128 pixels regardless of the canvas size.
   */
  public GameScreen2()
  {
    instance = this;
    viewWidth = 128;
    viewHeight = 128;
  }

  // inserts the visible units into the vector, kept sorted by y (binary search)
  private static void collectVisibleActors(Unit[] paramArrayOfUnit, Vector paramVector)
  {
    // In the battle view fighters sit at screen coordinates, so culling uses origin 0,0 instead of
    // the camera.
    short s1 = cameraX;
    short s2 = cameraY;
    if ((currentView != null) && (currentView.screenType == 13))
    {
      s1 = 0;
      s2 = 0;
    }
    for (Unit localUnit : paramArrayOfUnit)
    {
      // A unit is kept when its frame overlaps the view horizontally and its y, the bottom edge of
      // its frame, lies between the view top and the view bottom plus the frame height.
      if ((localUnit == null) || (!localUnit.active) || (localUnit.tileSet == null) || (localUnit.x + localUnit.tileSet.frameWidth < s1) || (localUnit.x > s1 + viewWidth) || (localUnit.y < s2) || (localUnit.y - localUnit.tileSet.frameHeight > s2 + viewHeight))
        continue;
      int i = 0;
      int j = paramVector.size() - 1;
      while (i <= j)
      {
        // Example: inserting y 25 into [10, 20, 30] probes index 1 (25 > 20, so i becomes 2), then
        // index 2 (25 < 30 with j equal to k), stops and inserts at 2; an equal y is inserted
        // before the match it finds.
        int k = i + j >> 1;
        int n = localUnit.y - ((Unit)paramVector.elementAt(k)).y;
        if (n < 0)
        {
          if (j != k)
          {
            j = k;
            continue;
          }
        }
        else
        {
          if (n != 0)
          {
            i = k + 1;
            continue;
          }
          i = k;
        }
        break;
      }
      paramVector.insertElementAt(localUnit, i);
    }
  }

  public static final String readUtfString(byte[] paramArrayOfByte)
  {
    try
    {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      return localDataInputStream.readUTF();
    }
    catch (IOException localIOException)
    {
    }
    return null;
  }

  private void checkNearbyActor()
  {
    for (int i = 1; i <= 20; i++)
    {
      if (actors[i] == null)
        return;
      if (!actors[i].active)
        continue;
      int j = Math.abs(actors[i].centerX() - actors[0].centerX());
      int k = Math.abs(actors[i].y - actors[0].y);
      if ((j >= 10) || (k >= 10) || (pausedFlag))
        continue;
      interactWithActor(i);
      break;
    }
  }

  private static void maybeSpawnPopup()
  {
    // Slots 85 to 99 map to popup type j / 5 - 7: 85-89 give 10, 90-94 give 11, 95-99 give 12.
    // Those are the types processPopupQueue opens as screens. At most one is queued per frame, and
    // none while goodsIds is null.
    int i = 85;
    if (goodsIds == null)
      i = 90;
    for (int j = i; j < 100; j++)
    {
      if ((!isNearPlayer((byte)j)) || (goodsIds == null))
        continue;
      popupQueue.addElement(new Sprite(j / 5 - 7, 0, 0));
      break;
    }
  }

  public static final void clearFloatingTexts()
  {
    floatingTexts.removeAllElements();
  }

  public final boolean collidesX(Unit paramUnit, int paramInt1, int paramInt2)
  {
    // Any nonzero result from isTileBlocked, including -1 for a point off the map, counts as a
    // collision.
    for (int i = paramInt1; i < paramInt1 + 9; i += 12)
      if (isTileBlocked(i, paramInt2) != 0)
        return true;
    return false;
  }

  public final boolean collidesY(Unit paramUnit, int paramInt1, int paramInt2)
  {
    // Same probe as collidesX; off-map points also count as blocked.
    for (int i = paramInt1; i < paramInt1 + 9; i += 12)
      if (isTileBlocked(i, paramInt2) != 0)
        return true;
    return false;
  }

  private static short tileToPixelX(short paramShort)
  {
    // Converts a tile column to its left pixel edge, for example column 3 gives 36.
    return (short)(paramShort * 12);
  }

  private static short tileCenterY(short paramShort)
  {
    // Returns the last pixel row of tile row paramShort, the baseline units stand on; row 2 gives
    // (2 + 1) * 6 - 1 = 17.
    return (short)((paramShort + 1) * 6 - 1);
  }

  public static final void sortDrawOrder()
  {
    Vector localVector;
    if ((currentView != null) && (currentView.screenType == 13))
    {
      localVector = new Vector(currentView.party.length + currentView.enemies.length);
      collectVisibleActors(currentView.party, localVector);
      collectVisibleActors(currentView.enemies, localVector);
    }
    else
    {
      Unit[] arrayOfUnit = new Unit[activeActors.size()];
      activeActors.copyInto(arrayOfUnit);
      localVector = new Vector();
      if (actors[0] != null)
        localVector.addElement(actors[0]);
      collectVisibleActors(actors, localVector);
      collectVisibleActors(arrayOfUnit, localVector);
    }
    sortedActors = new Unit[localVector.size()];
    localVector.copyInto(sortedActors);
  }

  public static final void addFloatingText(Unit paramUnit, String paramString, int paramInt1, int paramInt2)
  {
    Unit localUnit = new Unit((byte)8);
    localUnit.name = paramString;
    localUnit.color = paramInt1;
    localUnit.state = (byte)paramInt2;
    localUnit.frame = 0;
    localUnit.x = paramUnit.centerX();
    localUnit.y = (short)(paramUnit.y - 12);
    floatingTexts.addElement(localUnit);
  }

  public final void updateFrame()
  {
    // Garbage is collected on every tick.
    System.gc();
    frameCount += 1;
    // pausedFlag, which blocks checkNearbyActor, lifts 10 frames after popupStartFrame.
    if ((pausedFlag) && (frameCount - popupStartFrame > 10))
      pausedFlag = false;
    try
    {
      // Network messages are handled first so their effects are seen by the rest of the tick; IO
      // errors are ignored.
      PacketClient.processReceived();
    }
    catch (IOException localIOException1)
    {
    }
    for (int i = 0; i < floatingTexts.size(); i++)
    {
      Unit localUnit = (Unit)floatingTexts.elementAt(i);
      localUnit.update(frameTime, this);
      if (localUnit.active)
        continue;
      floatingTexts.removeElementAt(i);
      // Stepping the index back after a removal keeps the element that shifted into this position
      // from being skipped.
      i--;
    }
    // The dialog scrolls even while a view is open.
    updateDialog();
    if (currentView != null)
    {
      // An open view replaces the rest of the world update, so the map units and camera stay
      // frozen.
      currentView.update();
      return;
    }
    // While any popup is queued, menu keys, player movement and NPC updates all wait.
    if (processPopupQueue())
      return;
    handleMenuTriggers();
    try
    {
      kWulinMIDlet.tick();
    }
    catch (Exception localException)
    {
    }
    maybeSpawnPopup();
    short s1 = actors[0].centerX();
    short s2 = actors[0].y;
    // The position is stored before the player moves, giving isNearPlayer the previous tick's
    // position on the next tick.
    if ((Math.abs(s1 - lastPlayerPos[0]) > 0) || (Math.abs(s2 - lastPlayerPos[1]) > 0))
    {
      lastPlayerPos[0] = s1;
      lastPlayerPos[1] = s2;
    }
    actors[0].update(frameTime, this);
    // Slots 1-20 are packed from the front, so the first empty slot ends the scan.
    for (int i = 1; i <= 20; i++)
    {
      if (actors[i] == null)
        break;
      if (!actors[i].active)
        continue;
      actors[i].update(frameTime, this);
    }
    // Triggers are null until a non-battle stage has loaded.
    if (triggerX != null)
      checkTriggers(actors[0].centerX(), actors[0].y);
    // Example: with 20 columns the map is 240 pixels wide and cameraX may not exceed 240 - 128 =
    // 112; a player at x 200 gives 136, clamped to 112.
    cameraX = (short)(actors[0].x - viewWidth / 2);
    cameraY = (short)(actors[0].y - viewHeight / 2);
    if (cameraX < 0)
      cameraX = 0;
    if (cameraY < 0)
      cameraY = 0;
    int j = 12 * mapCols - viewWidth;
    int k = 6 * mapRows - viewHeight;
    if (cameraX > j)
      cameraX = (short)j;
    if (cameraY > k)
      cameraY = (short)k;
    checkNearbyActor();
    sortDrawOrder();
  }

  private final void updateDialog()
  {
    if ((dialogLines == null) && (pendingTexts.size() != 0))
    {
      Sprite localSprite = (Sprite)pendingTexts.elementAt(0);
      pendingTexts.removeElementAt(0);
      dialogLines = wrapText(localSprite.names[2], viewWidth - 20, Sprite.font);
      scrollOffset = 0;
      dialogDelay = 50;
      showStatus = true;
      currentDialog = localSprite;
      return;
    }
    if (dialogLines != null)
    {
      // Every line has scrolled off once the offset reaches lines * 14; three lines end at 42.
      if (scrollOffset == dialogLines.length * 14)
      {
        dialogLines = null;
        currentDialog = null;
      }
      // every two lines the scroll pauses for a while
      if (scrollOffset % 28 == 0)
      {
        if (dialogDelay == 0)
        {
          dialogDelay = 50;
          scrollOffset += 1;
        }
        else
        {
          dialogDelay -= 1;
        }
      }
      else
        scrollOffset += 1;
    }
  }

  public final void drawActors(Graphics paramGraphics)
  {
    short s1 = cameraX;
    short s2 = cameraY;
    if ((currentView != null) && (currentView.screenType == 13))
    {
      s1 = (short)((mapCols * 12 - viewWidth) / 2);
      s2 = (short)((mapRows * 6 - viewHeight) / 2);
    }
    // Draw order follows sortedActors, so units with a larger y draw last and appear in front.
    if (sortedActors == null)
      return;
    int i = sortedActors.length;
    for (int j = 0; j < i; j++)
    {
      sortedActors[j].draw(paramGraphics, s1, s2);
    }
  }

  public static final void fillArgbRect(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    DirectUtils.getDirectGraphics(paramGraphics).setARGBColor(paramInt1);
    paramGraphics.fillRect(paramInt2, paramInt3, paramInt4, paramInt5);
  }

  public static final void drawMap(Graphics paramGraphics)
  {
    short s1 = cameraX;
    short s2 = cameraY;
    if ((currentView != null) && (currentView.screenType == 13))
    {
      s1 = (short)((mapCols * 12 - viewWidth) / 2);
      s2 = (short)((mapRows * 6 - viewHeight) / 2);
    }
    // The tile range covers every tile touching the view, clamped to the map; the extra 1 covers a
    // tile cut at the right or bottom edge.
    int i = Math.max(0, pixelToTileX(s1));
    int j = Math.max(0, pixelToTileY(s2));
    int k = Math.min(mapCols, pixelToTileX((short)(s1 + viewWidth)) + 1);
    int m = Math.min(mapRows, pixelToTileY((short)(s2 + viewHeight)) + 1);
    // Without a loaded tile set the map is left as the black background painted by paint.
    if (stageTiles == null)
      return;
    for (int n = j; n < m; n++)
      for (int i1 = i; i1 < k; i1++)
        stageTiles.drawFrame(paramGraphics, mapTiles[n][i1] & 0xFF, i1 * 12 - s1, n * 6 - s2, 20);
  }

  public final void drawDialog(Graphics paramGraphics)
  {
    int i = 0;
    if ((currentView != null) && (currentView.screenType == 13))
      i = 20;
    // The 36 pixel band sits at the bottom of the canvas, raised 20 pixels in the battle view.
    int j = getHeight() - 36 - i;
    fillArgbRect(paramGraphics, 0xA0000000, 0, j, viewWidth, 36);
    if (dialogLines == null)
      return;
    // Clipping to 32 pixels hides lines that have scrolled above or below the band.
    paramGraphics.setClip(0, j + 2, getWidth(), 32);
    int k = dialogLines.length;
    for (int m = 0; m < k; m++)
    {
      paramGraphics.setColor(0);
      paramGraphics.setFont(Sprite.font);
      // Each line is drawn twice: a black copy offset one pixel right and down as a shadow, then
      // the line in the dialog's color.
      paramGraphics.drawString(dialogLines[m], 9 + 1, j + 2 + 1 - scrollOffset + m * 14, 20);
      paramGraphics.setColor(currentDialog.slots[3]);
      paramGraphics.drawString(dialogLines[m], 9, j + 2 - scrollOffset + m * 14, 20);
    }
  }

  public final void drawPopup(Graphics paramGraphics, Sprite paramSprite)
  {
    // Kind 5 is a dialog from showDialog; kinds 6 and 7 come from showPopup and showMenu.
    int i = paramSprite.count;
    paramGraphics.setFont(Sprite.font);
    int i3;
    if (i == 5)
    {
      int j = (viewWidth - 110) / 2;
      int k = (viewHeight - 59) / 2;
      Sprite.drawBox(paramGraphics, j, k, 110, 59);
      // Up to three lines are shown starting from slots[0], which processPopupQueue advances by
      // three per page.
      int m = paramSprite.slots[0];
      int n = paramSprite.names.length;
      int i1 = 0;
      while ((m < n) && (i1 < 3))
      {
        paramGraphics.setColor(0);
        paramGraphics.drawString(paramSprite.names[m], j + 30 + 1, k + 1 + i1 * 16 + 1 + 3, 20);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(paramSprite.names[m], j + 30, k + 1 + i1 * 16 + 3, 20);
        m++;
        i1++;
      }
      Sprite localSprite = (Sprite)paramSprite.rows[0];
      if (localSprite == null)
        return;
      // The speaker's frame slots[1] is drawn centered (anchor 3) in the left 30 pixels of the
      // box.
      localSprite.drawFrame(paramGraphics, paramSprite.slots[1], j + 15, k + 29, 3);
    }
    else if ((i == 6) || (i == 7))
    {
      int m = paramSprite.slots[2];
      // Height is 12 pixels per line plus 8 for borders; width slots[2] was set from the widest
      // line by showPopup or showMenu.
      int n = paramSprite.names.length * 12 + 6 + 2;
      int i2 = (viewWidth - m) / 2;
      i3 = (viewHeight - n) / 2;
      Sprite.drawBox(paramGraphics, i2, i3, m, n);
      for (int i4 = 0; i4 < paramSprite.names.length; i4++)
      {
        paramGraphics.setColor(0);
        paramGraphics.drawString(paramSprite.names[i4], i2 + 3 + 1 + 1, i3 + 3 + 1 + 1 + i4 * 12, 20);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(paramSprite.names[i4], i2 + 3 + 1, i3 + 3 + 1 + i4 * 12, 20);
      }
    }
  }

  public final void drawFloatingTexts(Graphics paramGraphics)
  {
    short s1 = cameraX;
    short s2 = cameraY;
    // In the battle view the fighters draw at raw screen coordinates, and so do their texts.
    if ((currentView != null) && (currentView.screenType == 13))
    {
      s1 = 0;
      s2 = 0;
    }
    int i = floatingTexts.size();
    for (int j = 0; j < i; j++)
    {
      Unit localUnit = (Unit)floatingTexts.elementAt(j);
      localUnit.draw(paramGraphics, s1, s2);
    }
  }

  public static final boolean rollPercent(byte paramByte)
  {
    return Math.abs(random.nextInt() % 100) < paramByte;
  }

  private static void interactWithActor(int paramInt)
  {
    queueActorEvent(actors[paramInt], 0, 0, (short)0, false);
  }

  public static final void sendPacket(byte paramByte, byte[] paramArrayOfByte, int paramInt)
    throws IOException
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.write(paramByte);
      PacketClient.writeBytes(localDataOutputStream, paramArrayOfByte);
      localDataOutputStream.flush();
      if (PacketClient.instance != null)
        PacketClient.instance.enqueueWithId(localByteArrayOutputStream, (byte)93, paramInt);
    }
    catch (IOException localIOException)
    {
    }
  }

  public static final byte[] serializeChunks()
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeShort(worldId >> 4 & 0xFFF);
      for (int i = 0; i < saveChunks.length; i++)
      {
        if (saveChunks[i] == null)
          continue;
        localDataOutputStream.writeByte(i);
        byte[] arrayOfByte = (byte[])saveChunks[i];
        localDataOutputStream.writeShort(arrayOfByte.length);
        localDataOutputStream.write(arrayOfByte);
      }
      return localByteArrayOutputStream.toByteArray();
    }
    catch (IOException localIOException)
    {
    }
    return null;
  }

  public static final byte takePendingAction()
  {
    byte b = pendingAction;
    pendingAction = 0;
    return b;
  }

  private static byte isTileBlocked(int paramInt1, int paramInt2)
  {
    if ((paramInt1 < 0) || (paramInt2 < 0))
      return -1;
    int i = paramInt1 / 12;
    int j = paramInt2 / 6;
    if ((i >= mapCols) || (j >= mapRows))
      return -1;
    byte b1 = mapTiles[j][i];
    // frameFlags is indexed by the unsigned tile value, so stageTiles must be loaded before any
    // collision test.
    byte b2 = stageTiles.frameFlags[b1 & 0xFF];
    if ((b2 & 0x80) != 0)
      return 1;
    for (int m = 21; m < 100; m++)
    {
      if ((actors[m] == null) || (!actors[m].active))
        continue;
      short s1 = pixelToTileX(actors[m].x);
      short s2 = pixelToTileY(actors[m].y);
      if ((s1 != i) || (s2 != j))
        continue;
      return 1;
    }
    return 0;
  }

  public static final byte[] filterSequence(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt)
  {
    int i1 = 0;
    byte[] arrayOfByte = kWulinMIDlet.newList((byte)1);
    int i;
    int j;
    switch (paramInt)
    {
    case 0:
      i = 0;
      j = 7;
      i1 = 1;
      break;
    case 1:
      i = 8;
      j = 23;
      i1 = 2;
      break;
    default:
      i = 24;
      j = 39;
      i1 = 2;
    }
    int i2 = 0;
    int i3 = kWulinMIDlet.count(paramArrayOfByte1);
    for (int i4 = 0; i4 < i3; i4++)
    {
      // Values are read through the kWulinMIDlet list helpers; paramArrayOfByte2 is a parallel
      // list of counts.
      byte n = (byte)kWulinMIDlet.valueAt(paramArrayOfByte1, i4);
      if (n < i)
        continue;
      if (n > j)
        continue;
      i2++;
      arrayOfByte = kWulinMIDlet.appendValue(arrayOfByte, n);
      // Example, category 1 with values [3, 10, 12] and counts [1, 1, 1]: 3 is skipped, 10 kept,
      // 12 kept, and the limit of two stops the scan; a count of 2 on 10 would instead give [10,
      // 10] and stop.
      if (i2 == i1)
        break;
      int k = kWulinMIDlet.valueAt(paramArrayOfByte2, i4);
      if (k <= 1)
        continue;
      arrayOfByte = kWulinMIDlet.appendValue(arrayOfByte, n);
      break;
    }
    return kWulinMIDlet.listToArray(arrayOfByte);
  }

  public static final Image loadImage(String paramString)
    throws IOException
  {
    byte[] arrayOfByte = loadPackedBytes(paramString);
    if (arrayOfByte == null)
      return null;
    return DirectUtils.createImage(arrayOfByte, 0, arrayOfByte.length);
  }

  public static final Sprite loadTileSet(String paramString1, String paramString2, boolean[] paramArrayOfBoolean)
    throws IOException
  {
    Image localImage = loadImage(paramString1);
    if (localImage == null)
      return null;
    DataInputStream localDataInputStream = null;
    if (paramString2 != null)
      localDataInputStream = new DataInputStream(openStream(paramString2));
    return Sprite.loadFromStream(localImage, localDataInputStream, paramArrayOfBoolean);
  }

  public static final int takeMenuChoice()
  {
    int i = menuChoice;
    menuChoice = -1;
    return i;
  }

  public static final byte[] serializeActors()
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      for (int i = 21; i < 100; i++)
      {
        if ((actors[i] == null) || (actors[i].state == 0))
          continue;
        localDataOutputStream.writeByte(actors[i].color);
        localDataOutputStream.writeByte(actors[i].x / 12);
        localDataOutputStream.writeByte(actors[i].y / 6);
        localDataOutputStream.writeByte(actors[i].active ? 1 : 0);
      }
      return localByteArrayOutputStream.toByteArray();
    }
    catch (Throwable localThrowable)
    {
    }
    return null;
  }

  public static final InputStream openStream(String paramString)
  {
    byte[] arrayOfByte = loadPackedBytes(paramString);
    if (arrayOfByte == null)
      return null;
    return new ByteArrayInputStream(arrayOfByte);
  }

  private static byte[] loadPackedBytes(String paramString)
  {
    byte[] arrayOfByte = loadRecord("PAK", paramString, false);
    if (arrayOfByte == null)
      arrayOfByte = loadRecord("PAK0", paramString, false);
    return arrayOfByte;
  }

  public static final byte[] serializeState()
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      // Layout read back by loadGameState: a four-byte marker, the stage code, the player data,
      // and a friend count with (int id, UTF name) pairs. A network flag and a caption byte follow.
      localDataOutputStream.writeInt(1464618034);
      localDataOutputStream.writeShort(stageCode);
      // Player data in the format Unit.toBytes writes and Unit.read in loadGameState reads back.
      localDataOutputStream.write(actors[0].toBytes());
      int i = friendIds.size();
      localDataOutputStream.writeShort(i);
      for (int j = 0; j < i; j++)
      {
        localDataOutputStream.writeInt(((Integer)friendIds.elementAt(j)).intValue());
        localDataOutputStream.writeUTF((String)friendNames.elementAt(j));
      }
      localDataOutputStream.writeBoolean(networkEnabled);
      // Bit 0 shows the figure names and bit 1 the guild names.
      byte k = 0;
      if (showCaption)
        k = 1;
      if (showSecondCaption)
        k = (byte)(k | 0x2);
      localDataOutputStream.writeByte(k);
      return localByteArrayOutputStream.toByteArray();
    }
    catch (IOException localIOException)
    {
    }
    return null;
  }

  public static final String[] splitKeyValue(String paramString)
  {
    String[] arrayOfString = new String[2];
    int i = paramString.indexOf('=');
    arrayOfString[0] = paramString.substring(0, i);
    arrayOfString[1] = paramString.substring(i + 1);
    return arrayOfString;
  }

  public static final byte goodsIdAt(int paramInt1, int paramInt2)
  {
    return goodsIds[paramInt1][paramInt2];
  }

  public static final int goodsCount(int paramInt)
  {
    return goodsIds[paramInt].length;
  }

  public static final short pixelToTileX(short paramShort)
  {
    return (short)(paramShort / 12);
  }

  public static final short pixelToTileY(short paramShort)
  {
    return (short)(paramShort / 6);
  }

  public static final Unit getActor(byte paramByte)
  {
    return actors[paramByte];
  }

  public static final Unit findActiveActor(int paramInt)
  {
    int i = activeActors.size();
    for (int j = 0; j < i; j++)
    {
      Unit localUnit = (Unit)activeActors.elementAt(j);
      if (localUnit.color == paramInt)
        return localUnit;
    }
    return null;
  }

  public static final void queueMoveEvent(short paramShort, byte paramByte1, byte paramByte2)
  {
    GameScreen localGameScreen = new GameScreen((byte)2);
    localGameScreen.savedPosition = paramShort;
    if ((paramByte1 < 0) && (paramByte2 < 0))
    {
      localGameScreen.posX = -1;
      localGameScreen.posY = -1;
    }
    else
    {
      localGameScreen.posX = (short)(paramByte1 * 12);
      localGameScreen.posY = (short)(paramByte2 * 6);
    }
    saveCurrentChunk();
    setView(localGameScreen);
  }

  public static final boolean processPopupQueue()
  {
    if (popupQueue.size() == 0)
      return false;
    Sprite localSprite = (Sprite)popupQueue.elementAt(0);
    int i;
    int j;
    int k;
    switch (localSprite.count)
    {
    // Kind 17 stops networking and returns to the menu.
    case 17:
      PacketClient.stop();
      kWulinMIDlet.instance.returnToMenu();
      break;
    case 7:
      // Actions 12 to 15 come from keys 1 to 4 (see keyCodeToAction); a choice counts only when it
      // is below slots[0], the number of options.
      if (consumeKey(12, true))
        i = 0;
      else if (consumeKey(13, true))
        i = 1;
      else if (consumeKey(14, true))
        i = 2;
      else if (consumeKey(15, true))
        i = 3;
      else
        break;
      if (localSprite.slots[0] > i)
      {
        menuChoice = i;
        popupQueue.removeElement(localSprite);
      }
      break;
    case 5:
      // Action 4 (key code -5 or the 5 key) or action 5 (key code -6) shows the next three lines;
      // paging past the last line closes the dialog.
      if ((consumeKey(4, true)) || (consumeKey(5, true)))
      {
        j = localSprite.slots[0] + 3;
        if (j >= localSprite.names.length)
          popupQueue.removeElement(localSprite);
        else
          localSprite.slots[0] = j;
      }
      break;
    // Kind 6 closes on action 4 or 5, or after slots[0] * 100 ms when slots[0] is positive; 30
    // gives three seconds, counted from the first tick it is handled, stamped in slots[1].
    case 6:
      if ((consumeKey(4, true)) || (consumeKey(5, true)))
      {
        popupQueue.removeElement(localSprite);
      }
      else if (localSprite.slots[0] > 0)
      {
        if (localSprite.slots[1] == 0)
        {
          localSprite.slots[1] = (int)System.currentTimeMillis();
        }
        else
        {
          k = (int)System.currentTimeMillis();
          if (Math.abs(k - localSprite.slots[1]) > localSprite.slots[0] * 100)
            popupQueue.removeElement(localSprite);
        }
      }
      break;
    // These kinds open a screen whose type equals the popup kind, then leave the queue.
    case 11:
    case 10:
    case 12:
      kWulinMIDlet.trace(433);
      GameScreen localGameScreen = new GameScreen((byte)localSprite.count);
      setView(localGameScreen);
      popupQueue.removeElement(localSprite);
      break;
    }
    return true;
  }

  private void handleMenuTriggers()
  {
    if ((currentView != null) || (popupQueue.size() != 0))
      return;
    if (consumeKey(11, true))
    {
      // Action 11, key 0, opens a recipient list of recent senders plus two fixed entries with ids
      // -3 and -6.
      GameScreen localGameScreen = new GameScreen((byte)15);
      localGameScreen.friendIds = new Vector();
      localGameScreen.friendNameList = new Vector();
      for (int i = 0; i < senderIds.size(); i++)
      {
        localGameScreen.friendIds.addElement(senderIds.elementAt(i));
        localGameScreen.friendNameList.addElement(senderNames.elementAt(i));
      }
      localGameScreen.friendIds.addElement(new Integer(-3));
      localGameScreen.friendNameList.addElement("所有人");
      localGameScreen.friendIds.addElement(new Integer(-6));
      localGameScreen.friendNameList.addElement("帮会");
      localGameScreen.selection = 0;
      setView(localGameScreen);
    }
    else if (consumeKey(18, true))
    {
      // Action 18, key 7, shows or hides the dialog band.
      showStatus = !showStatus;
    }
    else if (consumeKey(20, true))
    {
      // Action 20, key 9, opens the same list of recent senders, without the fixed entries, and
      // only when there is at least one.
      if (senderIds.size() != 0)
      {
        GameScreen localGameScreen = new GameScreen((byte)15);
        localGameScreen.friendIds = new Vector();
        localGameScreen.friendNameList = new Vector();
        for (int i = 0; i < senderIds.size(); i++)
        {
          localGameScreen.friendIds.addElement(senderIds.elementAt(i));
          localGameScreen.friendNameList.addElement(senderNames.elementAt(i));
        }
        localGameScreen.selection = 0;
        setView(localGameScreen);
      }
    }
    else if (consumeKey(22, true))
    {
      // Action 22, the star key, cycles captions: none, then the first, then the second, then
      // none.
      if (showCaption)
      {
        showCaption = false;
        showSecondCaption = true;
      }
      else if (showSecondCaption)
      {
        showSecondCaption = false;
      }
      else
      {
        showCaption = true;
      }
    }
    // The remaining keys need a player; action 5, action 21 (pound), key 1 and key 3 each open a
    // different screen type.
    if (actors[0] == null)
      return;
    if (consumeKey(5, true))
      setView(new GameScreen((byte)4));
    else if (consumeKey(21, true))
      setView(new GameScreen((byte)34));
    else if (consumeKey(12, true))
      setView(new GameScreen((byte)16));
    else if (consumeKey(14, true))
      setView(new GameScreen((byte)33));
    // The player reads its own movement keys after the menu keys have had the chance to consume
    // theirs.
    actors[0].handleInput();
  }

  public static final boolean isAnyActorActive()
  {
    for (int i = 1; i <= 20; i++)
    {
      if (actors[i] == null)
        return false;
      if (actors[i].active)
        return true;
    }
    return false;
  }

  public static final boolean isAdjacent(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if ((paramInt1 == paramInt3) && (Math.abs(paramInt2 - paramInt4) <= 1))
      return true;
    return (paramInt2 == paramInt4) && (Math.abs(paramInt1 - paramInt3) <= 1);
  }

  public static final void loadActorSprite(Vector paramVector, int paramInt, Hashtable paramHashtable)
    throws IOException
  {
    short i = (short)actorTemplates[paramInt].color;
    Unit localUnit = new Unit((byte)4);
    Short localShort = new Short(i);
    Sprite localSprite = (Sprite)paramHashtable.get(localShort);
    if (localSprite == null)
    {
      localSprite = loadTileSet(new StringBuffer().append("c").append(i).append(".p").toString(), new StringBuffer().append("c").append(i).append(".s").toString(), null);
      paramHashtable.put(localShort, localSprite);
    }
    localUnit.tileSet = localSprite;
    localUnit.tag = (byte)paramInt;
    localUnit.copyFrom(actorTemplates[paramInt]);
    paramVector.addElement(localUnit);
  }

  public static final void loadBattleTiles(boolean paramBoolean)
    throws IOException
  {
    faceTiles = loadTileSet("_cc2.p", "_cc2.s", null);
    if (paramBoolean)
      faceTilesAlt = loadTileSet("_cc1.p", "_cc1.s", null);
  }

  public static final Unit createFaceActor()
    throws IOException
  {
    Unit localUnit = new Unit((byte)5);
    localUnit.tileSet = faceTiles;
    localUnit.copyFrom(actors[0]);
    return localUnit;
  }

  public static final void loadPackageInfo()
  {
    try
    {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(loadRecord("PAK", "pkginfo", false));
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      worldId = localDataInputStream.readShort();
      localDataInputStream.readUTF();
      localDataInputStream.readByte();
      minorId = localDataInputStream.readByte();
      startTileX = localDataInputStream.readByte();
      startTileY = localDataInputStream.readByte();
      stageCode = (short)(worldId << 4 | minorId);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }

  public static final Unit[] buildFaceActors(Vector paramVector)
    throws IOException
  {
    Unit[] arrayOfUnit = new Unit[paramVector.size() + 1];
    Unit localUnit1 = new Unit((byte)5);
    localUnit1.tileSet = faceTiles;
    localUnit1.copyFrom(actors[0]);
    arrayOfUnit[0] = localUnit1;
    for (int i = 0; i < paramVector.size(); i++)
    {
      Sprite localSprite = (Sprite)paramVector.elementAt(i);
      Unit localUnit2 = new Unit((byte)6);
      localUnit2.color = localSprite.slots[0];
      localUnit2.tileSet = faceTiles;
      localUnit2.caption = localSprite.names[0];
      localUnit2.setStat(0, localSprite.slots[1]);
      localUnit2.setStat(3, localSprite.slots[2]);
      localUnit2.setStat(1, localSprite.slots[4]);
      localUnit2.setStat(4, localSprite.slots[5]);
      localUnit2.setStat(2, localSprite.slots[6]);
      arrayOfUnit[(i + 1)] = localUnit2;
    }
    return arrayOfUnit;
  }

  public static final void restoreRecords(byte[] paramArrayOfByte)
    throws IOException
  {
    kWulinMIDlet.restoreData(paramArrayOfByte);
    Enumeration localEnumeration = recordCache.keys();
    while (localEnumeration.hasMoreElements())
    {
      String str;
      if (!(str = (String)localEnumeration.nextElement()).endsWith(".etf"))
        continue;
      Object[] arrayOfObject = kWulinMIDlet.readObjects(openStream(str));
      recordCache.remove(str);
      kWulinMIDlet.applyObjects(arrayOfObject);
    }
    kWulinMIDlet.dataBuffer = null;
  }

  // each key uses two bits: a "pressed" bit and a "held" bit
  public static final boolean consumeKey(int paramInt, boolean paramBoolean)
  {
    long l = 3L << (paramInt << 1);
    boolean bool = (prevKeyBits & l) != 0L;
    if ((paramBoolean) && (bool))
      keyBits &= ~l;
    return bool;
  }

  public final void keyPressed(int paramInt)
  {
    try
    {
      int i = keyCodeToAction(paramInt, false);
      int j = keyCodeToAction(paramInt, true);
      if (i >= 0)
        keyBits |= 3L << (i << 1);
      if (j >= 0)
        keyBits |= 3L << (j << 1);
    }
    catch (Exception localException)
    {
    }
  }

  public final void keyReleased(int paramInt)
  {
    try
    {
      int i = keyCodeToAction(paramInt, false);
      int j = keyCodeToAction(paramInt, true);
      if (i >= 0)
        keyBits &= ~(2L << (i << 1));
      if (j >= 0)
        keyBits &= ~(2L << (j << 1));
    }
    catch (Exception localException)
    {
    }
  }

  public static final int keyCodeToAction(int paramInt, boolean paramBoolean)
  {
    if ((paramInt <= -1) && (paramInt >= -7))
      return -paramInt - 1;
    switch (paramInt)
    {
    case KEY_POUND:
      return 21;
    case KEY_STAR:
      return 22;
    }
    // With paramBoolean the keys 2, 8, 4, 6 and 5 give actions 0 to 4 and all other keys -1.
    if (paramBoolean)
      switch (paramInt)
      {
      case KEY_NUM2:
        return 0;
      case KEY_NUM8:
        return 1;
      case KEY_NUM4:
        return 2;
      case KEY_NUM6:
        return 3;
      case KEY_NUM5:
        return 4;
      default:
        return -1;
      }
    // Otherwise digits give 11 plus the digit, so key 3 gives 14.
    if ((paramInt >= KEY_NUM0) && (paramInt <= KEY_NUM9))
      return 11 + (paramInt - KEY_NUM0);
    return -1;
  }

  private static void readTriggers(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readByte();
    triggerX = new byte[i];
    triggerY = new byte[i];
    triggerNpcId = new short[i];
    triggerDir = new byte[i];
    triggerFlag = new byte[i];
    for (int j = 0; j < i; j++)
    {
      triggerX[j] = paramDataInputStream.readByte();
      triggerY[j] = paramDataInputStream.readByte();
      triggerNpcId[j] = paramDataInputStream.readShort();
      triggerDir[j] = paramDataInputStream.readByte();
      triggerFlag[j] = paramDataInputStream.readByte();
    }
  }

  // records are stored in pairs: an odd record with the name, followed by the data record
  public static final byte[] loadRecord(String paramString1, String paramString2, boolean paramBoolean)
  {
    RecordStore localObject1 = null;
    RecordEnumeration localObject2 = null;
    if (recordCache.containsKey(paramString2))
    {
      byte[] arrayOfByte1 = (byte[])recordCache.get(paramString2);
      if (paramBoolean)
        recordCache.remove(paramString2);
      return arrayOfByte1;
    }
    try
    {
      // Opening with create set makes an empty store when none exists, so a missing store just
      // yields null.
      localObject1 = RecordStore.openRecordStore(paramString1, true);
      localObject2 = localObject1.enumerateRecords(null, null, false);
      while (localObject2.hasNextElement())
      {
        int j;
        // Name records have odd ids and their data is in the record with the next id; saveRecord
        // writes them in that order.
        if ((j = localObject2.nextRecordId()) % 2 != 1)
          continue;
        byte[] arrayOfByte3 = localObject1.getRecord(j);
        String str;
        if ((str = readUtfString(arrayOfByte3)) == null)
          continue;
        if (!str.equals(paramString2))
          continue;
        return localObject1.getRecord(j + 1);
      }
      return null;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    finally
    {
      if (localObject2 != null)
        localObject2.destroy();
      if (localObject1 != null)
        try
        {
          localObject1.closeRecordStore();
        }
        catch (Exception localException2)
        {
        }
    }
  }

  public static final void loadStage(short paramShort, boolean paramBoolean, short paramShort1, short paramShort2)
    throws IOException
  {
    try
    {
      // The low 4 bits choose the map; 14 is the battle map loaded by startBattle and
      // startGroupBattle.
      int i = paramShort & 0xF;
      // Incoming network data is paused during loading and resumed in the finally block even if
      // loading fails.
      PacketClient.receiving = false;
      kWulinMIDlet.trace(111);
      sortedActors = null;
      stageTiles = null;
      mapTiles = null;
      clearFloatingTexts();
      kWulinMIDlet.trace(112);
      // Stage code 50 gives map_2.m. Header: column byte, row byte, then the compressed tile data
      // length as a short.
      DataInputStream localDataInputStream = new DataInputStream(openStream(new StringBuffer().append("map_").append(i).append(".m").toString()));
      mapCols = localDataInputStream.readByte();
      mapRows = localDataInputStream.readByte();
      mapTiles = new byte[mapRows][mapCols];
      int j = localDataInputStream.readShort();
      byte[] arrayOfByte = new byte[j];
      localDataInputStream.readFully(arrayOfByte);
      // Marks every tile index present in the map, passed on to loadTileSet.
      boolean[] arrayOfBoolean = new boolean[256];
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      // run-length decoding: a value of 208 or more repeats the next byte (value - 205) times
      int k = 0;
      while (k < arrayOfByte.length)
      {
        int m = arrayOfByte[k] & 0xFF;
        if (m >= 208)
        {
          // Example: 210 followed by 7 writes tile 7 five times; a byte below 208 is itself a tile
          // index.
          int n = m - 205;
          k++;
          byte b1 = arrayOfByte[k];
          int i1 = b1 & 0xFF;
          arrayOfBoolean[i1] = true;
          for (int i2 = 0; i2 < n; i2++)
            localByteArrayOutputStream.write(b1);
        }
        else
        {
          localByteArrayOutputStream.write(m);
          arrayOfBoolean[(m & 0xFF)] = true;
        }
        k++;
      }
      byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
      // The decoded data fills the rows in order, mapCols bytes per row.
      for (int n = 0; n < mapRows; n++)
        System.arraycopy(arrayOfByte2, n * mapCols, mapTiles[n], 0, mapCols);
      kWulinMIDlet.trace(201);
      // The battle map and loads with paramBoolean skip the event units and triggers; for the
      // battle map the NPC state of the stage being left is saved first, since stageCode has not
      // changed yet.
      if ((i == 14) || (paramBoolean))
      {
        skipEntries(localDataInputStream);
        skipBlock(localDataInputStream);
        if (i == 14)
          saveCurrentChunk();
      }
      else
      {
        // Templates must be loaded before battles read them; other players are cleared because
        // they belonged to the previous stage.
        loadActorTemplates();
        readActors(localDataInputStream);
        readTriggers(localDataInputStream);
        activeActors.removeAllElements();
      }
      // NPC block: a count and four bytes each, copied into a buffer so it can be read twice.
      int i3 = localDataInputStream.readByte();
      byte[] arrayOfByte1 = new byte[i3 * 4];
      localDataInputStream.readFully(arrayOfByte1);
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte1);
      DataInputStream localDataInputStream2 = new DataInputStream(localByteArrayInputStream);
      kWulinMIDlet.trace(202);
      for (int i4 = 21; i4 < 100; i4++)
        actors[i4] = null;
      // The first pass only marks the frames used and loads npcTiles; reset rewinds the buffer for
      // the second pass.
      if (i != 14)
      {
        readNpcs(localDataInputStream2, i3, false);
        localByteArrayInputStream.reset();
      }
      kWulinMIDlet.trace(203);
      try
      {
        // A failure here leaves stageTiles null and the map undrawn.
        stageTiles = loadTileSet("stage.p", "stage.s", arrayOfBoolean);
      }
      catch (Throwable localThrowable)
      {
      }
      kWulinMIDlet.trace(204);
      if (i != 14)
      {
        // The second pass places the NPCs, then the saved chunk for this stage restores their
        // positions and flags.
        readNpcs(localDataInputStream2, i3, true);
        applyActorState(i);
      }
      kWulinMIDlet.trace(205);
      // Loading the battle map keeps the old stage code, so the stage to return to stays recorded.
      if (i != 14)
        stageCode = paramShort;
      // The camera is clamped as in updateFrame; -1 for either coordinate keeps the player's
      // current position.
      if (actors[0] != null)
      {
        cameraX = (short)(paramShort1 - viewWidth / 2);
        cameraY = (short)(paramShort2 - viewHeight / 2);
        if (cameraX < 0)
          cameraX = 0;
        if (cameraY < 0)
          cameraY = 0;
        int i5 = 12 * mapCols - viewWidth;
        int i6 = 6 * mapRows - viewHeight;
        if (cameraX > i5)
          cameraX = (short)i5;
        if (cameraY > i6)
          cameraY = (short)i6;
        if ((paramShort1 != -1) && (paramShort2 != -1))
        {
          actors[0].x = paramShort1;
          actors[0].y = paramShort2;
        }
      }
      // Clearing the keys stops presses made during loading from taking effect afterwards.
      prevKeyBits = 0L;
      keyBits = 0L;
    }
    finally
    {
      // NPCs already hold the tile set, so only the shared reference is dropped.
      npcTiles = null;
      PacketClient.receiving = true;
    }
  }

  public static final void loadStageSimple(short paramShort, boolean paramBoolean)
    throws IOException
  {
    loadStage(paramShort, paramBoolean, (short)-1, (short)-1);
  }

  private static void loadActorTemplates()
    throws IOException
  {
    DataInputStream localDataInputStream = new DataInputStream(openStream("m.d"));
    int i = localDataInputStream.readByte();
    actorTemplates = new Unit[i];
    actorTemplateData = new Object[i];
    actorTemplateScripts = new Object[i];
    for (int j = 0; j < i; j++)
    {
      ByteArrayOutputStream localObject = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localObject);
      Unit localUnit = new Unit((byte)9);
      // The low 7 bits are the template's id and bit 7 sets state; 0x85 gives id 5 with state 1.
      short s1 = localDataInputStream.readShort();
      localUnit.color = (s1 & 0x7F);
      localUnit.state = ((byte)((s1 & 0x80) == 0 ? 0 : 1));
      localDataOutputStream.writeShort(s1);
      localUnit.name = localDataInputStream.readUTF();
      localDataOutputStream.writeUTF(localUnit.name);
      short s2 = localDataInputStream.readShort();
      localDataOutputStream.writeShort(s2);
      short s3 = localDataInputStream.readShort();
      localDataOutputStream.writeShort(s3);
      short s4 = localDataInputStream.readShort();
      localDataOutputStream.writeShort(s4);
      short s5 = localDataInputStream.readShort();
      localDataOutputStream.writeShort(s5);
      localUnit.setStat(0, s2);
      localUnit.setStat(1, s3);
      localUnit.setStat(2, s4);
      localUnit.setStat(5, s5);
      int k;
      // Stats 3 and 4 both start at the value Sprite.statForLevel gives for the first stat.
      localUnit.setStat(3, k = Sprite.statForLevel(s2));
      localUnit.setStat(4, k);
      int m = localDataInputStream.readByte();
      localDataOutputStream.writeByte(m);
      byte b;
      for (int n = 0; n < m; n++)
      {
        b = localDataInputStream.readByte();
        localDataOutputStream.writeByte(b);
        // Entry kinds: 2 adds one of an item, 3 an item with a count, 5 a named record of seven
        // bytes; any other kind has no operands.
        switch (b)
        {
        case 2:
          b = localDataInputStream.readByte();
          localUnit.addItem(b, 1);
          localDataOutputStream.writeByte(b);
          break;
        case 3:
          b = localDataInputStream.readByte();
          byte b2 = localDataInputStream.readByte();
          localUnit.addItem(b, b2);
          localDataOutputStream.writeByte(b);
          localDataOutputStream.writeByte(b2);
          break;
        case 5:
          String str = localDataInputStream.readUTF();
          byte[] arrayOfByte = new byte[7];
          localDataInputStream.readFully(arrayOfByte);
          localUnit.addRecord(arrayOfByte, str);
          localDataOutputStream.writeUTF(str);
          localDataOutputStream.write(arrayOfByte);
        }
      }
      actorTemplateData[j] = localObject.toByteArray();
      localObject = new ByteArrayOutputStream();
      localDataOutputStream = new DataOutputStream(localObject);
      // Script entries: an operation byte, operands that depend on it (none for unlisted
      // operations), then one trailing byte that every entry has.
      int i1 = localDataInputStream.readByte();
      localDataOutputStream.writeByte(i1);
      for (int i2 = 0; i2 < i1; i2++)
      {
        b = localDataInputStream.readByte();
        localDataOutputStream.writeByte(b);
        switch (b)
        {
        case 0:
          short s6 = localDataInputStream.readShort();
          localDataOutputStream.writeShort(s6);
          break;
        case 1:
        case 2:
        case 3:
          int i3 = localDataInputStream.readByte();
          localDataOutputStream.writeByte(i3);
          break;
        case 4:
          localDataOutputStream.writeInt(localDataInputStream.readInt());
          localDataOutputStream.writeUTF(localDataInputStream.readUTF());
          break;
        case 5:
          String localObject1 = localDataInputStream.readUTF();
          localDataOutputStream.writeUTF(localObject1);
          byte[] arrayOfByte = new byte[7];
          localDataInputStream.readFully(arrayOfByte);
          localDataOutputStream.write(arrayOfByte, 0, 7);
        }
        byte b3 = localDataInputStream.readByte();
        localDataOutputStream.writeByte(b3);
      }
      actorTemplates[j] = localUnit;
      actorTemplateScripts[j] = localObject.toByteArray();
    }
  }

  private static void readActors(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readByte();
    for (int j = 1; j <= 20; j++)
      actors[j] = null;
    eventScripts = new Object[i];
    for (int j = 0; j < i; j++)
    {
      int k = paramDataInputStream.readByte();
      // Low 7 bits are the tile column and bit 7 set means the unit starts inactive; 0x83 gives x
      // 36, inactive.
      int m = paramDataInputStream.readByte();
      short s1 = tileToPixelX((short)(m & 0x7F));
      // The row becomes the tile's bottom pixel, for example row 4 gives 29.
      short s2 = tileCenterY(paramDataInputStream.readByte());
      Unit localUnit = new Unit((byte)1);
      // One byte of each entry is not used.
      paramDataInputStream.readByte();
      // The remaining bytes are pairs stored as this unit's event script, which startBattle reads
      // through the unit's tag.
      int n = paramDataInputStream.readByte();
      byte[] arrayOfByte = kWulinMIDlet.newList((byte)1);
      for (int i1 = 0; i1 < n; i1++)
      {
        byte i2 = paramDataInputStream.readByte();
        byte i3 = paramDataInputStream.readByte();
        arrayOfByte = kWulinMIDlet.appendValue(arrayOfByte, i2);
        arrayOfByte = kWulinMIDlet.appendValue(arrayOfByte, i3);
      }
      eventScripts[j] = kWulinMIDlet.listToArray(arrayOfByte);
      localUnit.color = (k & 0x7F);
      localUnit.state = ((byte)((k & 0x80) == 0 ? 0 : 1));
      // tag links the unit to eventScripts[j].
      localUnit.tag = (byte)j;
      localUnit.x = s1;
      localUnit.y = s2;
      localUnit.active = ((m & 0x80) == 0);
      // The unit goes into the slot named by its id, not by its position in the list.
      actors[k & 0x7F] = localUnit;
    }
  }

  private static void readNpcs(DataInputStream paramDataInputStream, int paramInt, boolean paramBoolean)
    throws IOException
  {
    boolean[] arrayOfBoolean = new boolean[256];
    for (int i = 0; i < paramInt; i++)
    {
      int j = paramDataInputStream.readByte();
      int k = paramDataInputStream.readByte();
      int m = paramDataInputStream.readByte();
      int n = paramDataInputStream.readByte();
      int i1 = (byte)(j & 0x7F);
      // Bit 7 set means active here, the opposite of readActors.
      boolean bool = (j & 0x80) != 0;
      Unit localUnit = new Unit((byte)0);
      localUnit.color = i1;
      localUnit.active = bool;
      localUnit.x = (short)(12 * m);
      localUnit.y = (short)(6 * (n + 1) - 1);
      // Low 7 bits of the second byte are the frame, bit 7 is state.
      localUnit.frame = (byte)(k & 0x7F);
      arrayOfBoolean[(localUnit.frame & 0xFF)] = true;
      localUnit.state = ((byte)((k & 0x80) == 0 ? 0 : 1));
      if (paramBoolean)
        actors[i1] = localUnit;
    }
    // Only the first pass loads the tile set, limited to the marked frames.
    if (!paramBoolean)
    {
      try
      {
        npcTiles = loadTileSet("npc.p", "npc.s", arrayOfBoolean);
      }
      catch (Throwable localThrowable)
      {
      }
    }
    // Every filled NPC slot gets the tile set loaded in the first pass.
    for (int i = 21; i < 100; i++)
    {
      if (actors[i] == null)
        continue;
      actors[i].tileSet = npcTiles;
    }
  }

  private static void skipBlock(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readByte();
    int j = i * 6;
    byte[] arrayOfByte = new byte[j];
    paramDataInputStream.readFully(arrayOfByte);
  }

  private static void skipEntries(DataInputStream paramDataInputStream)
    throws IOException
  {
    int i = paramDataInputStream.readByte();
    for (int j = 0; j < i; j++)
    {
      paramDataInputStream.readByte();
      paramDataInputStream.readByte();
      paramDataInputStream.readByte();
      paramDataInputStream.readByte();
      int k = paramDataInputStream.readByte();
      for (int m = 0; m < k; m++)
      {
        paramDataInputStream.readByte();
        paramDataInputStream.readByte();
      }
    }
  }

  public static final void loadSaveChunks(byte[] paramArrayOfByte)
  {
    saveChunks = new Object[16];
    if (paramArrayOfByte == null)
      return;
    DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
    try
    {
      localDataInputStream.readShort();
      while (true)
      {
        int i = localDataInputStream.readByte();
        int j = localDataInputStream.readShort();
        byte[] arrayOfByte = new byte[j & 0xFFFF];
        localDataInputStream.readFully(arrayOfByte);
        saveChunks[i] = arrayOfByte;
      }
    }
    catch (IOException localIOException)
    {
    }
  }

  public static final void loadGameState(byte[] paramArrayOfByte)
    throws IOException
  {
    if (maleFaceTiles == null)
      maleFaceTiles = loadTileSet("_male.p", "_male.s", null);
    try
    {
      if (paramArrayOfByte == null)
        paramArrayOfByte = loadRecord("SAV", "psave", true);
      if ((paramArrayOfByte != null) && (paramArrayOfByte.length > 0))
      {
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
        // The four-byte marker written by serializeState is skipped without checking.
        localDataInputStream.skip(4L);
        short s = localDataInputStream.readShort();
        actors[0] = new Unit((byte)3);
        actors[0].read(localDataInputStream);
        // A player with negative x and y is placed on the package's start tile and keeps the
        // current stage code; tile 5 gives x 60.
        if ((actors[0].x < 0) && (actors[0].y < 0))
        {
          actors[0].x = (short)(startTileX * 12);
          actors[0].y = (short)(startTileY * 6);
        }
        else
        {
          stageCode = s;
        }
        friendIds.removeAllElements();
        friendNames.removeAllElements();
        int i = localDataInputStream.readShort();
        for (int k = 0; k < i; k++)
        {
          friendIds.addElement(new Integer(localDataInputStream.readInt()));
          friendNames.addElement(localDataInputStream.readUTF());
        }
        // A read error stops here, keeping the values already read.
        networkEnabled = localDataInputStream.readBoolean();
        int j = localDataInputStream.readByte();
        if ((j & 0x1) != 0)
          showCaption = true;
        else
          showCaption = false;
        if ((j & 0x2) != 0)
          showSecondCaption = true;
        else
          showSecondCaption = false;
      }
    }
    catch (IOException localIOException)
    {
    }
    // The player always gets the male tile set, whether or not a save was read.
    actors[0].tileSet = maleFaceTiles;
  }

  public static final void loadGoods()
    throws IOException
  {
    DataInputStream localDataInputStream = new DataInputStream(openStream("GSIS.d"));
    // Each entry is an id byte and an int price; ids outside 0-57 are dropped.
    int i = localDataInputStream.readByte();
    byte[][] ids = new byte[3][];
    byte[][] prices = new byte[3][];
    for (int j = 0; j < 3; j++)
    {
      ids[j] = kWulinMIDlet.newList((byte)1);
      prices[j] = kWulinMIDlet.newList((byte)4);
    }
    for (int j = 0; j < i; j++)
    {
      byte b = localDataInputStream.readByte();
      int k = localDataInputStream.readInt();
      if ((b > 51) && (b < 58))
      {
        ids[0] = kWulinMIDlet.appendValue(ids[0], b);
        prices[0] = kWulinMIDlet.appendValue(prices[0], k);
      }
      else if ((b > 39) && (b < 52))
      {
        ids[1] = kWulinMIDlet.appendValue(ids[1], b);
        prices[1] = kWulinMIDlet.appendValue(prices[1], k);
      }
      else if ((b >= 0) && (b < 40))
      {
        ids[2] = kWulinMIDlet.appendValue(ids[2], b);
        prices[2] = kWulinMIDlet.appendValue(prices[2], k);
      }
    }
    for (int j = 0; j < 3; j++)
    {
      goodsIds[j] = kWulinMIDlet.listToArray(ids[j]);
      int m = kWulinMIDlet.count(prices[j]);
      goodsPrices[j] = new int[m];
      for (int n = 0; n < goodsPrices[j].length; n++)
        goodsPrices[j][n] = kWulinMIDlet.valueAt(prices[j], n);
    }
    // levelScale comes from the first nonempty category; a price of 300 with base price 100 gives
    // 300 * 100 / 200 = 150.
    for (int j = 0; j < 3; j++)
    {
      if (goodsIds[j].length == 0)
        continue;
      byte b = goodsIds[j][0];
      levelScale = (goodsPrices[j][0] * 100 / (GameScreen.itemPrices[b] * 2));
      break;
    }
  }

  public final void paint(Graphics paramGraphics)
  {
    try
    {
      // The view area is cleared to black each frame.
      paramGraphics.setClip(0, 0, viewWidth, viewHeight);
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, viewWidth, viewHeight);
      // The map and units are drawn under a view only when it is interactive.
      if ((currentView == null) || (currentView.interactive))
      {
        drawMap(paramGraphics);
        drawActors(paramGraphics);
        drawFloatingTexts(paramGraphics);
      }
      if (currentView != null)
      {
        currentView.paintScreen(paramGraphics);
        // With a view open, the dialog band is drawn except on screen types 2 and 3.
        if ((showStatus) && (currentView.screenType != 3) && (currentView.screenType != 2))
          drawDialog(paramGraphics);
        return;
      }
      // The popup drawn is the one processPopupQueue is handling, with the clip widened to the
      // whole canvas.
      if (popupQueue.size() > 0)
      {
        Sprite localSprite = (Sprite)popupQueue.elementAt(0);
        paramGraphics.setClip(0, 0, getWidth(), getHeight());
        drawPopup(paramGraphics, localSprite);
      }
      if ((currentView != null) || (!showStatus))
        return;
      drawDialog(paramGraphics);
    }
    catch (Exception localException)
    {
    }
  }

  private void checkTriggers(int paramInt1, int paramInt2)
  {
    int i = paramInt1 / 12;
    int j = paramInt2 / 6;
    int k = triggerX.length;
    for (int m = 0; m < k; m++)
      if (isAdjacent(i, j, triggerX[m], triggerY[m]))
        queueMoveEvent(triggerNpcId[m], triggerDir[m], triggerFlag[m]);
  }

  public static final void resetGame()
  {
    actors = new Unit[100];
    worldId = -1;
    stageCode = -1;
    stageTiles = null;
    friendIds.removeAllElements();
    friendNames.removeAllElements();
    actorTemplates = null;
    actorTemplateData = null;
    actorTemplateScripts = null;
    eventScripts = null;
    sortedActors = null;
    triggerNpcId = null;
    triggerX = null;
    triggerY = null;
    triggerDir = null;
    triggerFlag = null;
    saveChunks = null;
    recordCache.clear();
    pendingTexts.removeAllElements();
    dialogQueue.removeAllElements();
    activeActors.removeAllElements();
    System.gc();
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException localInterruptedException)
    {
    }
  }

  public static final void clearSessionData()
  {
    actors = new Unit[100];
    stageTiles = null;
    friendIds.removeAllElements();
    friendNames.removeAllElements();
    actorTemplates = null;
    actorTemplateData = null;
    actorTemplateScripts = null;
    triggerNpcId = null;
    triggerX = null;
    triggerY = null;
    triggerDir = null;
    triggerFlag = null;
    sortedActors = null;
    eventScripts = null;
    saveChunks = null;
    pendingTexts.removeAllElements();
    dialogQueue.removeAllElements();
    activeActors.removeAllElements();
    mapTiles = null;
    maleFaceTiles = null;
    kWulinMIDlet.trace(675);
  }

  public static final void clearFaceTiles()
  {
    faceTilesAlt = null;
    faceTiles = null;
  }

  public static final void toggleActor(byte paramByte)
  {
    Unit localUnit;
    if ((localUnit = getActor(paramByte)) != null)
      localUnit.active = (!localUnit.active);
  }

  // each saved actor takes four bytes: id, tile x, tile y, alive flag
  public static final void applyActorState(int paramInt)
  {
    if (saveChunks[paramInt] == null)
      return;
    byte[] arrayOfByte;
    if ((arrayOfByte = (byte[])saveChunks[paramInt]) == null)
      return;
    int i = 0;
    while (i < arrayOfByte.length)
    {
      Unit localUnit;
      if ((localUnit = getActor(arrayOfByte[(i++)])) != null)
      {
        localUnit.x = (short)(arrayOfByte[(i++)] * 12);
        localUnit.y = (short)((arrayOfByte[(i++)] + 1) * 6 - 1);
        localUnit.active = (arrayOfByte[(i++)] == 1);
      }
      else
      {
        i += 3;
      }
    }
  }

  public final void run()
  {
    while (true)
    {
      long l2;
      try
      {
        prevKeyBits = keyBits;
        // clear the "pressed" bits, keep the "held" bits
        keyBits &= 0xAAAAAAAAAAAAAAAAL;
        l2 = System.currentTimeMillis();
        // Set before the update so code run from updateFrame can clear it and skip this frame's
        // repaint.
        needsRepaint = true;
        updateFrame();
        if (needsRepaint)
        {
          // serviceRepaints waits for paint to finish, so painting never overlaps the next update.
          repaint();
          serviceRepaints();
        }
        frameTime = (System.currentTimeMillis() - l2);
        // Frames are paced to 75 ms: a tick of 30 ms sleeps 45 ms, while a longer tick only yields
        // for 1 ms.
        if (frameTime < 75L)
        {
          try
          {
            Thread.sleep(75L - frameTime);
          }
          catch (InterruptedException localInterruptedException)
          {
          }
          continue;
        }
        try
        {
          Thread.sleep(1L);
        }
        catch (InterruptedException localInterruptedException1)
        {
        }
      }
      catch (Throwable localThrowable)
      {
      }
    }
  }

  public static final void saveRecord(String paramString1, String paramString2, byte[] paramArrayOfByte, boolean paramBoolean)
    throws Exception
  {
    RecordStore localObject1 = null;
    RecordEnumeration localObject2 = null;
    // The data is cached first; with paramBoolean the cache alone is updated.
    recordCache.put(paramString2, paramArrayOfByte);
    if (paramBoolean)
      return;
    int i = -1;
    try
    {
      localObject1 = RecordStore.openRecordStore(paramString1, true);
      localObject2 = localObject1.enumerateRecords(null, null, false);
      while (localObject2.hasNextElement())
      {
        int j;
        if ((j = localObject2.nextRecordId()) % 2 != 1)
          continue;
        byte[] arrayOfByte2 = localObject1.getRecord(j);
        String str;
        if ((str = readUtfString(arrayOfByte2)) == null)
          continue;
        if (!str.equals(paramString2))
          continue;
        // An existing name has its data record overwritten in place.
        localObject1.setRecord(j + 1, paramArrayOfByte, 0, paramArrayOfByte.length);
        return;
      }
      // A zero prefix makes encodeString write only the UTF name, which readUtfString can read
      // back.
      byte[] arrayOfByte1 = encodeString(0, paramString2);
      i = localObject1.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
      i = localObject1.addRecord(paramArrayOfByte, 0, paramArrayOfByte.length);
      // Once both records are added the cache entry is dropped; on failure it stays, so loadRecord
      // still returns the data.
      i = -1;
      recordCache.remove(paramString2);
    }
    catch (Exception localException)
    {
    }
    finally
    {
      if (localObject2 != null)
        localObject2.destroy();
      if (localObject1 != null)
        try
        {
          // roll back a half-written record pair
          if (i != -1)
            try
            {
              localObject1.deleteRecord(i);
            }
            catch (Exception localException2)
            {
            }
          localObject1.closeRecordStore();
        }
        catch (Exception localException3)
        {
        }
    }
  }

  public static final void saveCurrentChunk()
  {
    saveChunks[(stageCode & 0xF)] = serializeActors();
  }

  public static final void saveCheckpoint()
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.writeShort(stageCode);
      short s1 = (short)((actors[0].frame << 14 | actors[0].x) & 0xFFFF);
      short s2 = (short)((actors[0].direction << 14 | actors[0].y) & 0xFFFF);
      localDataOutputStream.writeShort(s1);
      localDataOutputStream.writeShort(s2);
      localDataOutputStream.writeBoolean(networkEnabled);
      localDataOutputStream.flush();
      if (PacketClient.instance != null)
        PacketClient.instance.enqueue(localByteArrayOutputStream, (byte)7);
    }
    catch (IOException localIOException)
    {
    }
  }

  public static final void setView(GameScreen paramGameScreen)
  {
    if ((instance != null) && (!instance.isShown()))
      display.setCurrent(instance);
    currentView = paramGameScreen;
    System.gc();
  }

  public static final void showDialog(byte paramByte, String paramString, byte paramByte2)
  {
    actors[0].setState((byte)0);
    String[] arrayOfString = wrapText(paramString, 72, Sprite.font);
    Sprite localSprite = new Sprite(5, 2, 0);
    localSprite.slots[0] = 0;
    localSprite.rows = new Object[1];
    // Id 0 shows the player's tile set at frame 0; a missing unit gives no portrait.
    if (paramByte == 0)
    {
      localSprite.rows[0] = actors[0].tileSet;
      localSprite.slots[1] = 0;
    }
    else
    {
      Unit localUnit;
      if ((localUnit = getActor(paramByte)) != null)
      {
        localSprite.rows[0] = localUnit.tileSet;
        localSprite.slots[1] = localUnit.frame;
      }
      else
      {
        localSprite.rows[0] = null;
      }
    }
    localSprite.names = arrayOfString;
    popupQueue.addElement(localSprite);
  }

  public static final void showPopup(String paramString, byte paramByte)
  {
    Sprite localSprite = new Sprite(6, 3, 0);
    localSprite.slots[0] = paramByte;
    localSprite.slots[1] = 0;
    String[] localObject = wrapText(paramString, 110, Sprite.font);
    int i = 0;
    for (int j = 0; j < localObject.length; j++)
    {
      int k;
      if ((k = Sprite.font.stringWidth(localObject[j])) > i)
        i = k;
    }
    localSprite.slots[2] = (2 + i + 6);
    localSprite.names = localObject;
    popupQueue.addElement(localSprite);
  }

  public static final void showMenu(String paramString, byte paramByte)
  {
    actors[0].setState((byte)0);
    Sprite localSprite = new Sprite(7, 3, 0);
    localSprite.slots[0] = paramByte;
    localSprite.slots[1] = 0;
    String[] localObject = wrapText(paramString, 110, Sprite.font);
    int i = 0;
    for (int j = 0; j < localObject.length; j++)
    {
      int k;
      if ((k = Sprite.font.stringWidth(localObject[j])) > i)
        i = k;
    }
    localSprite.slots[2] = (2 + i + 6);
    localSprite.names = localObject;
    popupQueue.addElement(localSprite);
  }

  public static final String[] wrapText(String paramString, int paramInt, Font paramFont)
  {
    Vector localVector = new Vector();
    int i = 0;
    int j = 0;
    int k = -1;
    int m = paramString.length();
    int n = 0;
    int i1 = 0;
    while (i1 < m)
    {
      char c = paramString.charAt(i1);
      if (c == '\n')
      {
        localVector.addElement(paramString.substring(i, i1));
        i = i1 + 1;
        k = i;
        n = 0;
      }
      else if ((n += paramFont.charWidth(c)) >= paramInt)
      {
        // Example: 10 pixel characters with a limit of 72 reach 80 at the eighth character, so the
        // line keeps seven.
        int i2 = k > i ? k + 1 : i1;
        localVector.addElement(paramString.substring(i, i2));
        i = i2;
        k = i2;
        i1 = i2 - 1;
        n = 0;
      }
      i1++;
    }
    // Remaining text forms the last line; a trailing '\n' adds no empty line, and an empty string
    // gives an empty array.
    if (i <= m - 1)
      localVector.addElement(paramString.substring(i, m));
    String[] arrayOfString = new String[localVector.size()];
    localVector.copyInto(arrayOfString);
    localVector.removeAllElements();
    return arrayOfString;
  }

  public static final void queueActorEvent(Unit paramUnit, int paramInt1, int paramInt2, short paramShort, boolean paramBoolean)
  {
    GameScreen localGameScreen = new GameScreen((byte)2);
    localGameScreen.busy = true;
    localGameScreen.pendingArgs = new Object[] { paramUnit, new Integer(paramInt1), new Integer(paramInt2), new Short(paramShort), new Boolean(paramBoolean) };
    setView(localGameScreen);
  }

  public static final void interactWithActorId(byte paramByte)
    throws IOException
  {
    interactWithActor(paramByte);
  }

  public static final void startBattle(Unit paramUnit, int paramInt, int paramInt2, short paramShort, boolean paramBoolean)
    throws IOException
  {
    GameScreen localGameScreen = new GameScreen((byte)13);
    Unit[] arrayOfUnit2 = null;
    if (paramUnit.type == 1)
    {
      loadBattleTiles(false);
      // pairs of (template index, chance in percent)
      byte[] arrayOfByte = (byte[])eventScripts[paramUnit.tag];
      Hashtable localHashtable = new Hashtable();
      Vector localVector = new Vector(3);
      int i = arrayOfByte.length;
      for (int k = 0; k < i - 1; k += 2)
      {
        byte m = arrayOfByte[k];
        if (rollPercent(arrayOfByte[(k + 1)]))
          loadActorSprite(localVector, m, localHashtable);
      }
      arrayOfUnit2 = new Unit[localVector.size()];
      localVector.copyInto(arrayOfUnit2);
      // Enemies get ids -1, -2 and so on, below any id from the data.
      for (int k = 0; k < arrayOfUnit2.length; k++)
        arrayOfUnit2[k].color = (-(k + 1));
      localVector.removeAllElements();
      localHashtable.clear();
      localGameScreen.battleType = 0;
      localGameScreen.myIndex = 0;
    }
    else if (paramUnit.type == 7)
    {
      loadBattleTiles(true);
      Unit localUnit2 = new Unit((byte)7);
      localUnit2.copyFrom(paramUnit);
      localUnit2.tileSet = faceTilesAlt;
      arrayOfUnit2 = new Unit[] { localUnit2 };
      if (paramBoolean)
        localGameScreen.battleType = 1;
      else
        localGameScreen.battleType = 3;
      localGameScreen.requestId = paramInt;
      localGameScreen.bet = paramInt2;
      localGameScreen.round = paramShort;
    }
    Unit localUnit = createFaceActor();
    localGameScreen.party = arrayOfUnit2;
    localGameScreen.enemies = new Unit[] { localUnit };
    localGameScreen.refreshFighters();
    localGameScreen.remoteSlot = stageCode;
    localGameScreen.targetFighter = paramUnit;
    // For a type 7 fight without paramBoolean, both sides set stat 3 to stat 4 before the fight.
    if ((paramUnit.type == 7) && (!paramBoolean))
    {
      localGameScreen.party[0].setStat(3, localGameScreen.party[0].getStat(4));
      localGameScreen.enemies[0].setStat(3, localGameScreen.enemies[0].getStat(4));
    }
    // Loads the battle map of this world, for example world 3 gives code 62, which saves this
    // stage's NPCs and keeps stageCode.
    loadStageSimple((short)(worldId << 4 | 0xE), false);
    setView(localGameScreen);
  }

  public static final void startGroupBattle(Unit paramUnit, byte[] paramArrayOfByte, int paramInt, Vector paramVector)
    throws IOException
  {
    loadStageSimple((short)(worldId << 4 | 0xE), false);
    loadBattleTiles(false);
    GameScreen localGameScreen = new GameScreen((byte)13);
    Vector localObject2 = new Vector(3);
    Hashtable localHashtable = new Hashtable();
    for (int i = 0; i < paramArrayOfByte.length; i++)
      loadActorSprite(localObject2, paramArrayOfByte[i], localHashtable);
    Unit[] arrayOfUnit = new Unit[(localObject2).size()];
    (localObject2).copyInto(arrayOfUnit);
    for (int j = 0; j < arrayOfUnit.length; j++)
      arrayOfUnit[j].color = (-(j + 1));
    (localObject2).removeAllElements();
    localHashtable.clear();
    localGameScreen.battleType = 2;
    localGameScreen.myIndex = 0;
    localGameScreen.party = arrayOfUnit;
    for (int j = 0; j < arrayOfUnit.length; j++)
      arrayOfUnit[j].color = (-(j + 1));
    localGameScreen.enemies = buildFaceActors(paramVector);
    localGameScreen.refreshFighters();
    localGameScreen.remoteSlot = stageCode;
    localGameScreen.targetFighter = paramUnit;
    localGameScreen.requestId = paramInt;
    setView(localGameScreen);
  }

  public static final byte[] encodeString(int paramInt, String paramString)
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      if (paramInt != 0)
        localDataOutputStream.writeInt(paramInt);
      localDataOutputStream.writeUTF(paramString);
      return localByteArrayOutputStream.toByteArray();
    }
    catch (IOException localIOException)
    {
    }
    return null;
  }

  public static final boolean isNearPlayer(byte paramByte)
  {
    Unit localUnit;
    if ((localUnit = actors[paramByte]) == null)
      return false;
    if (!localUnit.active)
      return false;
    short s1 = lastPlayerPos[0];
    short s2 = lastPlayerPos[1];
    short s3 = actors[0].centerX();
    short s4 = actors[0].y;
    short s5 = localUnit.centerX();
    short s6 = localUnit.y;
    if ((Math.abs(s5 - s1) <= 12) && (Math.abs(s6 - s2) <= 12))
      return false;
    if ((Math.abs(s5 - s3) > 12) || (Math.abs(s6 - s4) > 12))
      return false;
    return true;
  }

  // the top two bits of the packed coordinates hold frame and direction
  public static final void updateActorRecord(int paramInt1, String paramString1, short paramShort1, short paramShort2, short paramShort3, short paramShort4, byte paramByte, String paramString2, String paramString3, int paramInt2)
  {
    short s1 = (short)(paramShort3 & 0x3FFF & 0xFFFF);
    short s2 = (short)(paramShort4 & 0x3FFF & 0xFFFF);
    byte b1 = (byte)(paramShort3 >> 14 & 0x3);
    byte b2 = (byte)(paramShort4 >> 14 & 0x3);
    short s3 = stageCode;
    // During a stage change view the target stage counts as current.
    if ((currentView != null) && (currentView.screenType == 2) && (currentView.savedPosition != -1))
      s3 = currentView.savedPosition;
    int i = 0;
    int j = 0;
    // Id -1, or a player on another stage, removes matching active units.
    if ((paramInt1 == -1) || (paramShort2 != s3))
    {
      for (i = 0; i < activeActors.size(); i++)
      {
        Unit localUnit1;
        if (!(localUnit1 = (Unit)activeActors.elementAt(i)).active)
          continue;
        if (localUnit1.color != paramInt1)
          continue;
        activeActors.removeElementAt(i);
      }
    }
    else
    {
      // A known player is updated in place; otherwise a new type 2 unit with the male tile set is
      // added.
      for (i = 0; i < activeActors.size(); i++)
      {
        Unit localUnit2;
        if ((localUnit2 = (Unit)activeActors.elementAt(i)).color != paramInt1)
          continue;
        localUnit2.setStat(0, paramShort1);
        localUnit2.name = paramString1;
        localUnit2.caption = paramString2;
        localUnit2.secondCaption = paramString3;
        localUnit2.setStat(0, paramShort1);
        localUnit2.setStat(1, paramInt2);
        localUnit2.x = s1;
        localUnit2.y = s2;
        return;
      }
      Unit localUnit1 = new Unit((byte)2);
      localUnit1.color = paramInt1;
      localUnit1.tileSet = maleFaceTiles;
      localUnit1.x = s1;
      localUnit1.y = s2;
      localUnit1.frame = b1;
      localUnit1.direction = b2;
      localUnit1.name = paramString1;
      localUnit1.caption = paramString2;
      localUnit1.secondCaption = paramString3;
      localUnit1.setStat(0, paramShort1);
      localUnit1.setStat(1, paramInt2);
      localUnit1.active = true;
      activeActors.addElement(localUnit1);
    }
  }
}
