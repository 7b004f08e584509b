/*
 * Models one on-screen entity whose byte type decides which fields are allocated, how update moves
 * or animates it each tick, and how draw paints it relative to a camera offset. Types 3 and 9 also
 * carry an inventory of parallel ValueLists: id/count pairs for the id ranges 0–39, 40–51 and
 * 52–57, packed positions with labels, and byte-array entries with labels, all sharing a 40-entry
 * limit through totalCount, plus a separate label/count list. Movement comes from readInput
 * followed by step, which asks GameCanvas about collisions, or from pathPoints consumed by
 * moveTowardTarget.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Creature {

    /**
     * One generator shared by all instances, so every randomDirection call draws from the same
     * sequence.
     */
    private static Random random = new Random();
    public boolean alive = true;
    public int color;
    public String name;
    public String nameTag;
    public String titleTag;
    /**
     * Chooses behavior in the constructor, update and draw; the shown code handles values 0
     * through 9.
     */
    public byte type;
    public byte mode = 0;
    /**
     * For type 3, 0 stands still and 1 or 2 step each update; for type 8 it is the number of
     * updates to rise before dying; for types 4 to 7 it picks the sprite frame.
     */
    public byte state = 0;
    public byte moveSpeed;
    public byte flag;
    public byte stepSize;
    /**
     * Values 0 to 3; step and clampMove treat 0 as +x/−y, 1 as −x/+y, 2 as −x/−y and 3 as +x/+y,
     * and draw uses it as a row of three sprite frames.
     */
    public byte direction;
    public int tick;
    public Sprite sprite;
    public byte frame;
    public short x;
    public short y;
    public short homeX;
    /**
     * Flat list of x, y pairs; the head pair is the current target and is removed once reached.
     */
    public ValueList pathPoints;
    private Vector[] stringLists;
    /**
     * Slots 0/1, 2/3 and 4/5 hold ids and counts for the three id ranges, 6 packed positions, 7
     * byte-array entries and 8 counts for the labels in stringLists[2]; stringLists[0] and [1]
     * hold the labels for slots 6 and 7 at the same indexes.
     */
    private ValueList[] lists;
    public int[] stats;
    /**
     * Milliseconds carried between updates for type 1's 100 ms frame timer.
     */
    public long elapsed;
    public static final int[] COLORS;
    /**
     * Maps frame 0..3 to columns 0, 1, 0, 2 so walking alternates around a middle pose; direction
     * 2 at frame 3 draws frame 2*3+2 = 8.
     */
    public static final int[] FRAME_CYCLE;
    private static final byte[] signature;

    /**
     * Allocates only what the type uses: type 1 gets step and speed but no stats, and types 0 and
     * 8 get neither, so stat calls on them would fail. Type 6 is matched before the 5–7 range, so
     * it gets stats but no lists.
     */
    public Creature(byte type) {
        this.tick = 0;
        this.frame = 0;
        this.type = type;
        if (this.type == 1) {
            this.stepSize = 16;
            this.moveSpeed = 32;
        } else if (this.type == 2) {
            this.stats = new int[2];
        } else if (this.type == 6) {
            this.stats = new int[9];
        } else if (this.type >= 5 && this.type <= 7) {
            this.stats = new int[9];
            this.lists = new ValueList[9];
            this.stringLists = new Vector[3];
        } else if (this.type == 3 || this.type == 9) {
            this.stats = new int[9];
            this.lists = new ValueList[9];
            this.lists[0] = new ValueList((byte) 1);
            this.lists[1] = new ValueList((byte) 1);
            this.lists[2] = new ValueList((byte) 1);
            this.lists[3] = new ValueList((byte) 1);
            this.lists[4] = new ValueList((byte) 1);
            this.lists[5] = new ValueList((byte) 1);
            this.lists[6] = new ValueList((byte) 4);
            this.lists[7] = new ValueList((byte) 7);
            this.lists[8] = new ValueList((byte) 1);
            this.stringLists = new Vector[3];
            this.stringLists[0] = new Vector();
            this.stringLists[1] = new Vector();
            this.stringLists[2] = new Vector();
        } else if (this.type == 4) {
            this.stats = new int[9];
            this.lists = new ValueList[9];
            this.stringLists = new Vector[3];
        }
    }

    /**
     * Both arguments are ignored; the result is always 0..3, because Math.abs(Integer.MIN_VALUE)
     * stays negative but is a multiple of 4 and so yields 0.
     */
    private final int randomDirection(long delta, GameCanvas canvas) {
        return Math.abs(random.nextInt()) % 4;
    }

    /**
     * Unlike setStat, no lower clamp is applied, so a negative amount can leave a stat below zero.
     */
    public void addStat(int index, int amount) {
        this.stats[index] += amount;
    }

    private boolean addFirstGroup(byte id, byte count) {
        return this.addCounted(id, count, this.lists[0], this.lists[1]);
    }

    private boolean addFirstGroupOne(byte id) {
        return this.addCounted(id, (byte) 1, this.lists[0], this.lists[1]);
    }

    /**
     * Appends the entry and its label at the same index so slot 7 and stringLists[1] stay
     * parallel; duplicates are accepted, and nothing is added once 40 entries exist.
     */
    public boolean addSavedEntry(byte[] entry, String label) {
        if (this.totalCount() < 40) {
            this.lists[7].add(entry);
            this.stringLists[1].addElement(label);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the list pair from the id's range; negative ids and ids of 58 or more return false and
     * change nothing.
     */
    public final boolean addItem(byte id, byte count) {
        if (id >= 0 && id < 40) {
            return this.addFirstGroup(id, count);
        } else if (id > 39 && id < 52) {
            return this.addSecondGroup(id, count);
        } else {
            return id > 51 && id < 58 ? this.addThirdGroup(id, count) : false;
        }
    }

    public final boolean addOne(byte id) {
        if (id >= 0 && id < 40) {
            return this.addFirstGroupOne(id);
        } else if (id > 39 && id < 52) {
            return this.addSecondGroupOne(id);
        } else {
            return id > 51 && id < 58 ? this.addThirdGroupOne(id) : false;
        }
    }

    // Stacks onto an existing id (up to 99) or appends a new id/count pair while capacity remains.
    private boolean addCounted(byte id, byte count, ValueList ids, ValueList amounts) {
        if (this.totalCount() < 40) {
            // Only the first stack with this id is considered.
            for (int i = 0; i < ids.size(); ++i) {
                if ((byte) ids.get(i) == id) {
                    int amount = amounts.get(i);
                    // The cap is checked before adding, so a stack at 98 plus 5 stores 103; only a
                    // stack already at 99 or more is refused.
                    if (amount < 99) {
                        amounts.set(amount + count, i);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // A new id uses one of the 40 entries counted by totalCount, while growing an existing
            // stack does not.
            ids.add(id);
            amounts.add(count);
            return true;
        } else {
            return false;
        }
    }

    public boolean addPosEntry(short x, short y, String label) {
        if (this.totalCount() < 40) {
            // Packs x into the high 16 bits and y into the low 16; x = 3, y = -1 gives 0x0003FFFF,
            // and the masks keep a negative y from spilling into x's bits.
            this.lists[6].add((x & '\uffff') << 16 | y & '\uffff');
            this.stringLists[0].addElement(label);
            return true;
        } else {
            return false;
        }
    }

    public boolean addThirdGroup(byte id, byte count) {
        return this.addCounted(id, count, this.lists[4], this.lists[5]);
    }

    public boolean addThirdGroupOne(byte id) {
        return this.addCounted(id, (byte) 1, this.lists[4], this.lists[5]);
    }

    /**
     * Label counts live in slot 8, which totalCount ignores, so these never hit the 40-entry
     * limit. Both values are read as unsigned bytes before summing, and an existing label is
     * capped at 127: 120 plus 10 stores 127. A new label stores count as given.
     */
    public void addString(String label, byte count) {
        for (int i = 0; i < this.stringLists[2].size(); ++i) {
            if (((String) this.stringLists[2].elementAt(i)).equals(label)) {
                int newAmount = (this.lists[8].get(i) & 255) + (count & 255);
                if (newAmount > 127) {
                    newAmount = 127;
                }
                this.lists[8].set(newAmount, i);
                return;
            }
        }
        this.stringLists[2].addElement(label);
        this.lists[8].add(count);
    }

    public boolean addSecondGroup(byte id, byte count) {
        return this.addCounted(id, count, this.lists[2], this.lists[3]);
    }

    public boolean addSecondGroupOne(byte id) {
        return this.addCounted(id, (byte) 1, this.lists[2], this.lists[3]);
    }

    /**
     * Compares only a.length bytes, so b must be at least that long and any extra bytes in b are
     * ignored.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new Vector; String.toString returns the same string object, so both Vectors share
     * their immutable elements.
     */
    public static Vector copyStrings(Vector source) {
        Vector copy = new Vector(source.size());
        for (int i = 0; i < source.size(); ++i) {
            copy.addElement(((String) source.elementAt(i)).toString());
        }
        return copy;
    }

    /**
     * Called once per game tick; the type picks timer animation, path following, input-driven
     * stepping or a floating rise.
     */
    public void update(long delta, GameCanvas canvas) {
        switch (this.type) {
            case 1:
                long accumulated = this.elapsed + delta;
                // Advances one frame per 100 ms and keeps the remainder: elapsed 80 plus delta 50
                // gives 130, so frame steps, elapsed becomes 30 and a new random direction is
                // chosen.
                if (accumulated >= 100L) {
                    ++this.frame;
                    if (this.frame > 3) {
                        this.frame = 0;
                    }
                    this.elapsed = accumulated - 100L;
                    this.direction = (byte) this.randomDirection(delta, canvas);
                } else {
                    this.elapsed = accumulated;
                }
                break;
            case 2:
                this.moveTowardTarget();
                break;
            case 3:
                // Mode 2 hands a type 3 creature to path following; otherwise it moves only while
                // readInput has put it in state 1, or while state is 2.
                if (this.mode == 2) {
                    this.moveTowardTarget();
                } else {
                    if (this.state == 1) {
                        ++this.frame;
                        if (this.frame > 3) {
                            this.frame = 0;
                        }
                        this.step(canvas);
                    }
                    if (this.state == 2) {
                        ++this.frame;
                        if (this.frame > 3) {
                            this.frame = 0;
                        }
                        this.elapsed = 0L;
                        this.step(canvas);
                    }
                }
                break;
            case 8:
                // Rises one pixel per update until frame reaches state, then clears alive; with
                // state 10 it rises 10 pixels over 10 updates.
                if (this.frame < this.state) {
                    ++this.frame;
                    --this.y;
                } else {
                    this.alive = false;
                }
        }

    }

    /**
     * Lowers stat 6 and never lets it go below zero.
     */
    public void reduceHealth(int amount) {
        int health = this.getStat(6) - amount;
        if (health < 0) {
            health = 0;
        }
        this.setStat(6, health);
    }

    /**
     * Finds stored entries equal over entry's length. A match at index 0 ends the search
     * untouched. Otherwise, when the short at offset 5 exceeds 2500, it subtracts stat 0 / 10 + 1,
     * writes that into the caller's array and stores it in that slot: 3000 with stat 0 at 250
     * becomes 2974. Matches at or below 2500 let the search go on.
     */
    public void useSavedEntry(byte[] entry) {
        for (int i = 0; i < this.lists[7].size(); ++i) {
            if (bytesEqual(entry, this.lists[7].getBytes(i))) {
                if (i == 0) {
                    return;
                }
                int points = GameCanvas.readShort(entry, 5);
                if (points > 2500) {
                    GameCanvas.writeShort(entry, 5, (short) (points - this.getStat(0) / 10 - 1));
                    this.getSavedList().setBytes(entry, i);
                    return;
                }
            }
        }

    }

    /**
     * Positions are world coordinates shifted by the camera, so the camera offset is subtracted
     * from every drawn point.
     */
    public void draw(Graphics g, short cameraX, short cameraY) {
        switch (this.type) {
            case 0:
                this.sprite.drawFrame(g, this.frame, this.x - cameraX, this.y - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 1:
                this.sprite.drawFrame(g, this.frame, this.x - cameraX, this.y - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 2:
                // Labels are stacked upward from 2 pixels above the sprite: the name tag, or the
                // title if tags are off, then the name one line higher.
                int walkFrame = this.direction * 3 + FRAME_CYCLE[this.frame];
                this.sprite.drawFrame(g, walkFrame, this.x - cameraX, this.y - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                // The level in stats[1] picks the label color and is clamped to 3 so it stays
                // inside COLORS.
                int lv = this.stats[1];
                if (lv > 3) {
                    lv = 3;
                }
                g.setColor(COLORS[lv]);
                int labelY = this.y - this.sprite.frameHeight(walkFrame) - 2 - cameraY;
                // The name tag takes priority; the title is drawn only when the tag is off or
                // empty.
                if (GameCanvas.showNameTags && nameTag != null && nameTag.length() > 0) {
                    g.drawString(nameTag, this.x - cameraX + this.sprite.frameWidth(0) / 2, labelY, Graphics.BOTTOM | Graphics.HCENTER);
                    labelY -= Resources.lineSpacing;
                } else if (GameCanvas.showTitles && titleTag != null && titleTag.length() > 0) {
                    g.drawString(titleTag, this.x - cameraX + this.sprite.frameWidth(0) / 2, labelY, Graphics.BOTTOM | Graphics.HCENTER);
                    labelY -= Resources.lineSpacing;
                }
                g.drawString(this.name, this.x - cameraX + this.sprite.frameWidth(0) / 2, labelY, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 3:
                int fIdx = this.direction * 3 + FRAME_CYCLE[this.frame];
                this.sprite.drawFrame(g, fIdx, this.x - cameraX, this.y - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                int frameIndex;
                // States 3 and 4 reuse frame 0; other states are used directly as the frame index.
                if (this.state != 3 && this.state != 4) {
                    frameIndex = this.state;
                } else {
                    frameIndex = 0;
                }
                this.sprite.drawFrame(g, frameIndex, this.x - cameraX, this.y - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xff0000);
                int barWidth = this.sprite.frameWidth(1);
                // The health bar scales stat 3 over stat 4 to the width of frame 1: 30 of 60 with
                // a 24-pixel frame fills 12 pixels.
                int filled = this.getStat(3) * barWidth / this.getStat(4);
                g.fillRect(this.x - barWidth / 2 - cameraX, this.y - this.sprite.frameHeight(frameIndex) / 2 - 2 - cameraY, filled, 2);
                g.setColor(0);
                g.setFont(Resources.font);
                g.drawString(this.name, this.x - cameraX, this.y - this.sprite.frameHeight(frameIndex) / 2 - 3 - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 8:
                g.setFont(Resources.boldFont);
                g.setColor(0);
                // A black copy offset by one pixel is drawn first so the colored text has a
                // shadow.
                g.drawString(this.name, this.x - cameraX + 1, this.y - cameraY + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(this.color);
                g.drawString(this.name, this.x - cameraX, this.y - cameraY, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public int getStat(int index) {
        return this.stats[index];
    }

    public ValueList getListA0() {
        return this.lists[0];
    }

    public ValueList getListA1() {
        return this.lists[1];
    }

    public ValueList getSavedList() {
        return this.lists[7];
    }

    public final byte[] getSavedEntry(int i) {
        return this.lists[7].getBytes(i);
    }

    public final Vector getSavedStrings() {
        return this.stringLists[1];
    }

    /**
     * Counts entries, not quantities: three stacks of any size plus two positions gives 5. Slot
     * 8's label counts are excluded.
     */
    public int totalCount() {
        return this.lists[0].size() + this.lists[2].size() + this.lists[4].size() + this.lists[6].size() + this.lists[7].size();
    }

    /**
     * Section numbers run opposite to the id ranges: 0 is ids 52–57, 1 is 40–51 and 2 is 0–39;
     * other sections give −1.
     */
    public byte getItemId(int section, int index) {
        switch (section) {
            case 0:
                return (byte) this.lists[4].get(index);
            case 1:
                return (byte) this.lists[2].get(index);
            case 2:
                return (byte) this.lists[0].get(index);
            default:
                return -1;
        }
    }

    public byte getItemCount(int section, int index) {
        switch (section) {
            case 0:
                return (byte) this.lists[5].get(index);
            case 1:
                return (byte) this.lists[3].get(index);
            case 2:
                return (byte) this.lists[1].get(index);
            default:
                return -1;
        }
    }

    /**
     * Sections 3 and 4 give the saved-entry and position counts; other values give 0.
     */
    public int getListSize(int section) {
        switch (section) {
            case 0:
                return this.lists[4].size();
            case 1:
                return this.lists[2].size();
            case 2:
                return this.lists[0].size();
            case 3:
                return this.lists[7].size();
            case 4:
                return this.lists[6].size();
            default:
                return 0;
        }
    }

    public ValueList getPosList() {
        return this.lists[6];
    }

    public int getPosValue(int i) {
        return this.lists[6].get(i);
    }

    /**
     * Looks up the id at the index and then removes one by id, so it is taken from the first stack
     * with that id.
     */
    public void decrementByType(int section, int index) {
        switch (section) {
            case 0:
                this.decrementThird((byte) this.lists[4].get(index), 1);
                break;
            case 1:
                this.decrementSecond((byte) this.lists[2].get(index), 1);
                break;
            case 2:
                this.decrementFirst((byte) this.lists[0].get(index), 1);
        }

    }

    /**
     * Compares against packed position values and removes only the first match, along with its
     * label so both lists stay aligned.
     */
    public void removeItemById(int id) {
        for (int i = 0; i < this.lists[6].size(); ++i) {
            if (this.lists[6].get(i) == id) {
                this.lists[6].removeAt(i);
                this.stringLists[0].removeElementAt(i);
                return;
            }
        }

    }

    public void removePosAt(int index) {
        this.lists[6].removeAt(index);
        this.stringLists[0].removeElementAt(index);
    }

    public void decrementThird(byte id, int count) {
        this.decrementCounted(id, count, this.lists[4], this.lists[5]);
    }

    /**
     * Works on the 52–57 range by index. The id is read before the stack may be removed, so
     * healing still sees it. Healing adds 10 times column 4 of itemTable row id − 52, capped at
     * stat 4: id 53 with value 3 adds 30.
     */
    public void consume(int index, boolean heal) {
        int amount = this.lists[5].get(index);
        int itemId = this.lists[4].get(index);
        if (amount > 1) {
            this.lists[5].set(amount - 1, index);
        } else {
            this.lists[4].removeAt(index);
            this.lists[5].removeAt(index);
        }
        if (heal) {
            int health = this.getStat(3);
            int maxHealth = this.getStat(4);
            health += 10 * Resources.itemTable[itemId - 52][4];
            if (health > maxHealth) {
                health = maxHealth;
            }
            this.setStat(3, health);
        }
    }

    public Vector getFirstStrings() {
        return this.stringLists[0];
    }

    public ValueList getListA4() {
        return this.lists[4];
    }

    public ValueList getListA5() {
        return this.lists[5];
    }

    public ValueList getListA8() {
        return this.lists[8];
    }

    public Vector getThirdStrings() {
        return this.stringLists[2];
    }

    /**
     * Uses frame 0's width whatever frame is showing.
     */
    public short centerX() {
        return (short) (this.x + this.sprite.frameWidth(0) / 2);
    }

    public ValueList getListA2() {
        return this.lists[2];
    }

    public ValueList getListA3() {
        return this.lists[3];
    }

    private void moveTowardTarget() {
        if (this.pathPoints.size() != 0) {
            int targetX = this.pathPoints.get(0);
            int targetY = this.pathPoints.get(1);
            // A position of (−1, −1) marks a creature not yet placed, and it jumps to the first
            // point.
            if (this.x == -1 && this.y == -1) {
                this.x = (short) targetX;
                this.y = (short) targetY;
                this.pathPoints.removeAt(0);
                this.pathPoints.removeAt(0);
            } else if (this.x == targetX && this.y == targetY) {
                this.pathPoints.removeAt(0);
                this.pathPoints.removeAt(0);
            } else {
                ++this.frame;
                if (this.frame > 3) {
                    this.frame = 0;
                }

                int dx = targetX - this.x;
                int dy = targetY - this.y;
                // Direction comes from the signs of dx and dy and matches step's vectors; a zero
                // dx or dy counts as positive.
                if (dx >= 0) {
                    if (dy >= 0) {
                        this.direction = 3;
                    } else {
                        this.direction = 0;
                    }
                } else if (dy >= 0) {
                    this.direction = 1;
                } else {
                    this.direction = 2;
                }

                // From (10, 10) toward (20, 13): dx 10, dy 3 gives direction 3, and clampMove
                // moves (4, 2) to (14, 12).
                this.clampMove(targetX, targetY);
            }
        }
    }

    /**
     * Later keys override earlier ones, so with keys 1 and 3 held the direction is 3. Pressing a
     * new direction only turns the creature while leaving it in state 0; holding the same
     * direction on the next call starts walking. A change of direction while walking stops it, and
     * releasing all keys resets state, timer and frame.
     */
    public final void readInput() {
        int dir = -1;
        if (GameCanvas.isPressed(0, false)) {
            dir = 0;
        }
        if (GameCanvas.isPressed(1, false)) {
            dir = 1;
        }
        if (GameCanvas.isPressed(2, false)) {
            dir = 2;
        }
        if (GameCanvas.isPressed(3, false)) {
            dir = 3;
        }
        if (dir != -1) {
            if (this.state == 1) {
                if (this.direction != dir) {
                    this.state = 0;
                }
            } else if (this.state == 0 && this.direction == dir) {
                this.state = 1;
            }
            this.direction = (byte) dir;
        } else {
            this.state = 0;
            this.elapsed = 0L;
            this.frame = 0;
        }
    }

    /**
     * Moves 6 pixels in x and 3 in y per call. Each axis is checked on its own, so a blocked axis
     * leaves the other free to slide along a wall. The y check uses the x already updated.
     */
    private final void step(GameCanvas canvas) {
        int dx = 0;
        int dy = 0;
        switch (this.direction) {
            case 0:
                dx = 6;
                dy = -3;
                break;
            case 1:
                dx = -6;
                dy = 3;
                break;
            case 2:
                dx = -6;
                dy = -3;
                break;
            case 3:
                dx = 6;
                dy = 3;
        }
        int nx = dx + this.x;
        int ny = dy + this.y;
        if (this.direction != 0 && this.direction != 2) {
            if (!canvas.isBlockedX(this, nx, this.y)) {
                this.x = (short) nx;
            }
            if (!canvas.isBlockedY(this, this.x, ny)) {
                this.y = (short) ny;
            }
        } else {
            // Directions 0 and 2 move toward smaller y, and for them both checks sample a point 5
            // pixels higher.
            if (!canvas.isBlockedX(this, nx, this.y - 5)) {
                this.x = (short) nx;
            }
            if (!canvas.isBlockedY(this, this.x, ny - 5)) {
                this.y = (short) ny;
            }
        }
    }

    /**
     * Caps each call at 4 pixels in x and 2 in y, but takes the remaining distance when it is
     * smaller, so the target is reached exactly without overshoot.
     */
    private void clampMove(int targetX, int targetY) {
        int dx = targetX - this.x;
        int dy = targetY - this.y;
        int moveX = 0;
        int moveY = 0;
        switch (this.direction) {
            case 0:
                moveX = Math.min(dx, 4);
                moveY = Math.max(-2, dy);
                break;
            case 1:
                moveX = Math.max(-4, dx);
                moveY = Math.min(2, dy);
                break;
            case 2:
                moveX = Math.max(-4, dx);
                moveY = Math.max(-2, dy);
                break;
            case 3:
                moveX = Math.min(4, dx);
                moveY = Math.min(2, dy);
        }

        this.x += moveX;
        this.y += moveY;
    }

    public final boolean hasItemAtLeast(byte id, byte count) {
        ValueList ids = null;
        ValueList amounts = null;
        if (id >= 0 && id < 40) {
            ids = this.lists[0];
            amounts = this.lists[1];
        } else if (id > 39 && id < 52) {
            ids = this.lists[2];
            amounts = this.lists[3];
        } else if (id > 51 && id < 58) {
            ids = this.lists[4];
            amounts = this.lists[5];
        }
        for (int i = 0; i < ids.size(); ++i) {
            // Only the first stack with the id is compared, and true means it holds at least
            // count.
            if (id == (byte) ids.get(i) && count <= amounts.get(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An absent label gives false even for a count of zero or less.
     */
    public boolean hasStringCount(String label, int count) {
        for (int i = 0; i < this.stringLists[2].size(); ++i) {
            if (((String) this.stringLists[2].elementAt(i)).equals(label)) {
                return count <= this.lists[8].get(i);
            }
        }
        return false;
    }

    /**
     * Color is copied unless the source is type 9. Lists and labels are copied into fresh objects
     * only when the source is type 3 or 9, so this creature's arrays must already be sized to
     * match. Stats 0–5 go through setStat, so negatives become 0, and stats 6–8 are left as they
     * were.
     */
    public void copyFrom(Creature other) {
        if (other.type != 9) {
            this.color = other.color;
        }
        if (other.type == 9 || other.type == 3) {
            int i;
            for (i = 0; i < other.lists.length; ++i) {
                this.lists[i] = other.lists[i].copy();
            }
            for (i = 0; i < other.stringLists.length; ++i) {
                this.stringLists[i] = copyStrings(other.stringLists[i]);
            }
        }
        this.name = other.name;
        this.homeX = other.homeX;
        this.setStat(0, other.getStat(0));
        this.setStat(1, other.getStat(1));
        this.setStat(2, other.getStat(2));
        this.setStat(3, other.getStat(3));
        this.setStat(4, other.getStat(4));
        this.setStat(5, other.getStat(5));
    }

    // Matches the protected saved entry that removeSavedEntry never deletes.
    private boolean isSignature(String label, byte[] entry) {
        if ("\u5927\u6d77\u65e0\u91cf".equals(label)) {
            for (int i = 0; i < signature.length; ++i) {
                if (entry[i] != signature[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean isFull() {
        return this.totalCount() >= 40;
    }

    private void decrementFirst(byte id, int count) {
        this.decrementCounted(id, count, this.lists[0], this.lists[1]);
    }

    /**
     * Deletes the first saved entry whose label and bytes both match, skipping index 0 and the
     * signature entry. The comparison runs over the stored length, so entry must be at least that
     * long.
     */
    public void removeSavedEntry(String label, byte[] entry) {
        if (!this.isSignature(label, entry)) {
            for (int i = 0; i < this.stringLists[1].size(); ++i) {
                if (((String) this.stringLists[1].elementAt(i)).equals(label) && i != 0) {
                    byte[] stored = this.lists[7].getBytes(i);
                    boolean equal = true;
                    for (int j = 0; j < stored.length; ++j) {
                        if (stored[j] != entry[j]) {
                            equal = false;
                            break;
                        }
                    }
                    if (equal) {
                        this.stringLists[1].removeElementAt(i);
                        this.lists[7].removeAt(i);
                        return;
                    }
                }
            }
        }
    }

    public void removeSavedAt(int index) {
        this.lists[7].removeAt(index);
        this.stringLists[1].removeElementAt(index);
    }

    /**
     * Ids outside 0–57 are ignored.
     */
    public final void decrementItem(byte id, int count) {
        if (id >= 0 && id < 40) {
            this.decrementFirst(id, count);
        } else if (id > 39 && id < 52) {
            this.decrementSecond(id, count);
        } else if (id > 51 && id < 58) {
            this.decrementThird(id, count);
        }
    }

    /**
     * Only the first matching stack changes; a result at or below zero removes it, so taking 5
     * from 3 deletes the stack. An absent id changes nothing.
     */
    private void decrementCounted(byte id, int count, ValueList ids, ValueList amounts) {
        for (int i = 0; i < ids.size(); ++i) {
            if ((byte) ids.get(i) == id) {
                int remaining = amounts.get(i) - count;
                if (remaining <= 0) {
                    ids.removeAt(i);
                    amounts.removeAt(i);
                } else {
                    amounts.set(remaining, i);
                }
                break;
            }
        }

    }

    /**
     * Works like decrementCounted on the label list, removing the label and its count together
     * when the result drops to zero or below.
     */
    public void reduceString(String label, byte amount) {
        for (int i = 0; i < this.stringLists[2].size(); ++i) {
            if (((String) this.stringLists[2].elementAt(i)).equals(label)) {
                int remaining = this.lists[8].get(i) - amount;
                if (remaining <= 0) {
                    this.stringLists[2].removeElementAt(i);
                    this.lists[8].removeAt(i);
                } else {
                    this.lists[8].set(remaining, i);
                }
                break;
            }
        }

    }

    public void decrementSecond(byte id, int count) {
        this.decrementCounted(id, count, this.lists[2], this.lists[3]);
    }

    /**
     * Takes the source's list arrays by reference, so both creatures share and change the same
     * inventory afterward. Health in stat 3 is raised to at least 1.
     */
    public void restoreState(Creature source) {
        this.stringLists = source.stringLists;
        this.lists = source.lists;
        this.stats[3] = source.getStat(3);
        if (this.stats[3] <= 0) {
            this.stats[3] = 1;
        }
    }

    /**
     * Negative values become 0; there is no upper bound.
     */
    public void setStat(int index, int value) {
        if (value <= 0) {
            value = 0;
        }
        this.stats[index] = value;
    }

    /**
     * The timer argument is ignored; animation always restarts from frame 0.
     */
    public final void resetTimer(byte timer) {
        this.elapsed = 0L;
        this.frame = 0;
    }

    /**
     * Resets the timer and frame only on a real change, so calling it every tick with the same
     * state does not restart the animation.
     */
    public final void setState(byte newState) {
        if (this.state != newState) {
            this.state = newState;
            this.elapsed = 0L;
            this.frame = 0;
        }
    }

    static {
        // COLORS needs at least four entries, because draw clamps stats[1] to 3 before indexing
        // it.
        COLORS = new int[]{0, 255, 16646399, 16711680};
        FRAME_CYCLE = new int[]{0, 1, 0, 2};
        signature = new byte[]{0, 8, 8, 24, 24};
    }
}
