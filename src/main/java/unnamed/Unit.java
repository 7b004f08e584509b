/*
 * Represents one game entity whose numeric type decides what data it allocates, how update
 * advances it and how draw renders it. Types 3 and 9 own packed byte lists of items, entries,
 * records and levels, each paired index for index with a name vector, and the add, remove and
 * query methods keep each list and its names aligned. For type 3, handleInput turns key presses
 * into a direction and state, then update advances the walk frame and steps the unit diagonally
 * through GameScreen2's collision checks. toBytes and read use the same field order, while
 * copyFrom copies inventory between units and share makes two units use the same arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pip.kWulinMIDlet;

public final class Unit {
    /**
     * Indexed by stats[1] in the type 2 branch of draw, clamped to 3 so the highest values share
     * the last color.
     */
    public static final int[] NAME_COLORS;
    /**
     * Compared byte by byte with the first five bytes of a record in isProtected.
     */
    private static final byte[] PROTECTED_RECORD;
    /**
     * Maps the frame counter to a column offset of 0 or 1; draw adds direction * 2, so each
     * direction owns two adjacent sprite frames, e.g. direction 2 with frame 1 gives frame 5.
     */
    public static final int[] WALK_FRAMES = new int[]{0, 1, 0, 1};
    public byte direction;
    public String name;
    public byte frame = 0;
    /**
     * Type 3 moves in states 1 and 2, type 8 uses it as its lifetime in frames, and types 4 to 7
     * draw it as the body frame except for states 3 and 4.
     */
    public byte state;
    public short x;
    public short y;
    /**
     * toBytes writes 0 in this slot, while read and copyFrom fill it from their source.
     */
    public short reserved;
    // packed lists: 0 item ids, 1 item counts, 2 entries, 3 records, 4 levels
    public Object[] lists;
    // name lists: 0 entry names, 1 record names, 2 level names
    private Vector[] names;
    public String caption;
    public String secondCaption;
    public int color;
    /**
     * Index 3 is a current value that consumeItem caps at index 4 and draw shows as a bar against
     * it; reduceMoney lowers index 6 and wear reads index 0.
     */
    public int[] stats;
    public Sprite tileSet;
    public byte type;
    public byte tag;
    /**
     * Cleared once a type 8 unit has used up its lifetime in update.
     */
    public boolean active = true;

    static {
        new Random();
        NAME_COLORS = new int[]{0, 255, 16646399, 16711680};
        PROTECTED_RECORD = new byte[]{0, 8, 8, 24, 24};
    }

    /**
     * Types 3 and 9 start with empty lists and name vectors; types 4 to 7 get only empty slots,
     * which copyFrom or share fill in later; type 2 gets two stats and type 1 allocates nothing.
     */
    public Unit(byte type) {
        this.type = type;
        if(this.type == 1) {
            // this type carries no data
        } else if(this.type == 2) {
            this.stats = new int[2];
        } else if(this.type >= 5 && this.type <= 7) {
            this.stats = new int[9];
            this.lists = new Object[5];
            this.names = new Vector[3];
        } else if(this.type == 3 || this.type == 9) {
            this.stats = new int[9];
            this.lists = new Object[5];
            this.lists[0] = kWulinMIDlet.newList((byte)1);
            this.lists[1] = kWulinMIDlet.newList((byte)1);
            this.lists[2] = kWulinMIDlet.newList((byte)4);
            this.lists[3] = kWulinMIDlet.newList((byte)7);
            this.lists[4] = kWulinMIDlet.newList((byte)1);
            this.names = new Vector[3];
            this.names[0] = new Vector();
            this.names[1] = new Vector();
            this.names[2] = new Vector();
        } else if(this.type == 4) {
            this.stats = new int[9];
            this.lists = new Object[5];
            this.names = new Vector[3];
        }

    }

    /**
     * Unlike setStat, the sum is not floored at zero.
     */
    public final void addStat(int index, int delta) {
        this.stats[index] += delta;
    }

    /**
     * Records share the 40-slot limit with items and entries through usedSlots; the name goes to
     * names[1] at the same index as the record.
     */
    public final boolean addRecord(byte[] record, String recordName) {
        if(this.usedSlots() < 40) {
            this.lists[3] = kWulinMIDlet.appendRecord((byte[])this.lists[3], record);
            this.names[1].addElement(recordName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An id already present is stacked onto its count, a new id is appended to both parallel
     * lists, and a full unit refuses even stacking. The under-99 check looks at the count before
     * the amount is added.
     */
    public final boolean addItem(byte id, int amount) {
        byte[] ids = (byte[])this.lists[0];
        byte[] counts = (byte[])this.lists[1];
        if(this.usedSlots() < 40) {
            int index;
            if((index = kWulinMIDlet.indexOf(ids, id)) >= 0) {
                int current;
                if((current = kWulinMIDlet.valueAt(counts, index)) < 99) {
                    kWulinMIDlet.setValue(counts, current + amount, index);
                    return true;
                } else {
                    return false;
                }
            } else {
                // appendValue returns the array to keep, so both list slots are reassigned.
                this.lists[0] = kWulinMIDlet.appendValue(ids, id);
                this.lists[1] = kWulinMIDlet.appendValue(counts, amount);
                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean addEntry(short high, short low, String entryName) {
        if(this.usedSlots() < 40) {
            // The high value fills the upper 16 bits and the low value the lower 16; masking stops
            // a negative low from sign-extending over the high half, e.g. high 1 and low -1 give
            // 0x0001FFFF.
            this.lists[2] = kWulinMIDlet.appendValue((byte[])this.lists[2], (high & 0xFFFF) << 16 | low & 0xFFFF);
            this.names[0].addElement(entryName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds to an existing level found by name, or appends the name and the unclamped amount as a
     * new level.
     */
    public final void addLevel(String levelName, int amount) {
        int size = this.names[2].size();

        for(int index = 0; index < size; ++index) {
            String current = (String)this.names[2].elementAt(index);
            if(current.equals(levelName)) {
                int level;
                // Both parts are masked to 0..255 before adding and the sum is capped at 127, e.g.
                // 120 + 10 = 130 is stored as 127.
                if((level = (kWulinMIDlet.valueAt((byte[])this.lists[4], index) & 255) + (amount & 255)) > 127) {
                    level = 127;
                }

                kWulinMIDlet.setValue((byte[])this.lists[4], level, index);
                return;
            }
        }

        this.names[2].addElement(levelName);
        this.lists[4] = kWulinMIDlet.appendValue((byte[])this.lists[4], amount);
    }

    // compares the first first.length bytes of both arrays
    public static final boolean matches(byte[] first, byte[] second) {
        // Only the length of the first array is walked, so it works as a prefix test against the
        // second.
        for(int index = 0; index < first.length; ++index) {
            if(first[index] != second[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shallow copy: the new vector holds the same element objects as the source.
     */
    public static final Vector copyVector(Vector source) {
        Vector copy = new Vector(source.size());

        for(int index = 0; index < source.size(); ++index) {
            copy.addElement(source.elementAt(index));
        }

        return copy;
    }

    public final void update(long time, GameScreen2 game) {
        switch(this.type) {
            case 1:
                return;
            case 3:
                // States 1 and 2 both cycle the frame through 0, 1 and 2 and try one step each
                // tick.
                if(this.state == 1) {
                    ++this.frame;
                    if(this.frame > 2) {
                        this.frame = 0;
                    }

                    this.move(game);
                }

                if(this.state == 2) {
                    ++this.frame;
                    if(this.frame > 2) {
                        this.frame = 0;
                    }

                    this.move(game);
                }
                break;
            case 8:
                // floating text rises one pixel per frame until its duration runs out
                if(this.frame < this.state) {
                    ++this.frame;
                    --this.y;
                } else {
                    this.active = false;
                }
        }

    }

    /**
     * Floors the result at zero, so spending more than the unit holds leaves it with 0.
     */
    public final void reduceMoney(int amount) {
        int remaining;
        if((remaining = this.getStat(6) - amount) < 0) {
            remaining = 0;
        }

        this.setStat(6, remaining);
    }

    /**
     * Looks for a stored record that starts with the bytes of the given one; a match at index 0
     * stops the search without a change.
     */
    public final void wear(byte[] record) {
        for(int index = 0; index < kWulinMIDlet.count((byte[])this.lists[3]); ++index) {
            if(matches(record, kWulinMIDlet.recordAt((byte[])this.lists[3], index))) {
                if(index == 0) {
                    return;
                }

                short value;
                // The short at byte offset 5 is lowered only while it is above 2500, by stat 0 /
                // 10 + 1, e.g. 3000 with stat 0 at 45 becomes 2995, and then the record is written
                // back into the list.
                if((value = kWulinMIDlet.readShort(record, 5)) > 2500) {
                    kWulinMIDlet.writeShort(record, 5, (short)(value - this.getStat(0) / 10 - 1));
                    kWulinMIDlet.setRecord((byte[])this.lists[3], record, index);
                    return;
                }
            }
        }
    }

    public final void draw(Graphics graphics, short offsetX, short offsetY) {
        // Any exception while drawing is swallowed, so for example a missing tileSet leaves this
        // unit undrawn instead of aborting the frame.
        try {
            switch(this.type) {
                case 0:
                    // Anchor 36 is BOTTOM | LEFT in MIDP Graphics, so x and y give the sprite's
                    // bottom-left corner.
                    this.tileSet.drawFrame(graphics, this.frame, this.x - offsetX, this.y - offsetY, 36);
                    break;
                case 1:
                default:
                    return;
                case 2: {
                    int walkFrame = this.direction * 2 + WALK_FRAMES[this.frame];
                    this.tileSet.drawFrame(graphics, walkFrame, this.x - offsetX, this.y - offsetY, 36);
                    graphics.setColor(0);
                    graphics.setFont(Sprite.font);
                    // Text starts 2 pixels above the sprite's top edge; each caption drawn moves
                    // the name 14 pixels higher.
                    int textY = this.y - this.tileSet.frameHeight - 2 - offsetY;
                    // At most one caption is shown, and the first one wins when both are enabled
                    // and set.
                    if(GameScreen2.showCaption && this.caption != null && this.caption.length() > 0) {
                        // Anchor 33 is BOTTOM | HCENTER, centring the text over the sprite.
                        graphics.drawString(this.caption, this.x - offsetX + this.tileSet.frameWidth / 2, textY, 33);
                        textY -= 14;
                    } else if(GameScreen2.showSecondCaption && this.secondCaption != null && this.secondCaption.length() > 0) {
                        graphics.drawString(this.secondCaption, this.x - offsetX + this.tileSet.frameWidth / 2, textY, 33);
                        textY -= 14;
                    }

                    int rank;
                    if((rank = this.stats[1]) > 3) {
                        rank = 3;
                    }

                    graphics.setColor(NAME_COLORS[rank]);
                    graphics.drawString(this.name, this.x - offsetX + this.tileSet.frameWidth / 2, textY, 33);
                    break;
                }
                case 3:
                    this.tileSet.drawFrame(graphics, this.direction * 2 + WALK_FRAMES[this.frame], this.x - offsetX, this.y - offsetY, 36);
                    break;
                case 4:
                case 5:
                case 6:
                case 7: {
                    byte bodyFrame;
                    // States 3 and 4 reuse body frame 0; any other state is used directly as the
                    // frame index.
                    if(this.state != 3 && this.state != 4) {
                        bodyFrame = this.state;
                    } else {
                        bodyFrame = 0;
                    }

                    // These types are drawn at their own x and y without the camera offsets,
                    // anchored TOP | LEFT.
                    this.tileSet.drawFrame(graphics, bodyFrame, this.x, this.y, 20);
                    graphics.setColor(16711680);
                    byte width = this.tileSet.frameWidth;
                    // Bar width is stat 3 as a share of stat 4, e.g. 30 of 60 on a 24-pixel frame
                    // gives 12 pixels.
                    int barWidth = this.getStat(3) * width / this.getStat(4);
                    graphics.fillRect(this.x, this.y - 2, barWidth, 2);
                    graphics.setColor(0);
                    graphics.setFont(Sprite.altFont);
                    graphics.drawString(this.name, this.x + width / 2, this.y - 3, 33);
                    break;
                }
                case 8:
                    graphics.setFont(Sprite.font);
                    graphics.setColor(0);
                    // Drawing the name once in black one pixel down and right, then in its color,
                    // gives it a shadow.
                    graphics.drawString(this.name, this.x - offsetX + 1, this.y - offsetY + 1, 20);
                    graphics.setColor(this.color);
                    graphics.drawString(this.name, this.x - offsetX, this.y - offsetY, 20);
            }

        } catch (Exception ignored) {
        }
    }

    public final int getStat(int index) {
        return this.stats[index];
    }

    public final byte[] getRecords() {
        return (byte[])this.lists[3];
    }

    public final byte[] getRecord(int index) {
        return kWulinMIDlet.recordAt((byte[])this.lists[3], index);
    }

    public final Vector getRecordNames() {
        return this.names[1];
    }

    /**
     * Counts distinct item ids, entries and records together against the 40 limit used by the add
     * methods; levels and item quantities do not count.
     */
    public final int usedSlots() {
        return kWulinMIDlet.count((byte[])this.lists[0]) + kWulinMIDlet.count((byte[])this.lists[2]) + kWulinMIDlet.count((byte[])this.lists[3]);
    }

    /**
     * Writes fields in the order read expects, with a zero short in place of reserved.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(this.x);
        out.writeShort(this.y);
        out.writeUTF(this.name);
        out.writeInt(this.color);
        out.writeShort(0);
        PacketClient.writeIntArray(out, this.stats);

        int index;
        for(index = 0; index < this.lists.length; ++index) {
            PacketClient.writeBytes(out, (byte[])this.lists[index]);
        }

        for(index = 0; index < this.names.length; ++index) {
            int size = this.names[index].size();
            out.writeShort(size);

            for(int element = 0; element < size; ++element) {
                out.writeUTF((String)this.names[index].elementAt(element));
            }
        }

        return bytes.toByteArray();
    }

    /**
     * Ids below 40 are category 0, 40 to 51 are category 1, and 52 or more are category 2, the
     * range consumeItem looks up in healingTable.
     */
    public static final int category(int id) {
        if(id < 40) {
            return 0;
        } else {
            return id >= 52?2:1;
        }
    }

    /**
     * Returns new parallel arrays {ids, counts} holding only the items of the wanted category, in
     * inventory order.
     */
    public final Object[] itemsOfCategory(int wanted) {
        byte[] foundIds = kWulinMIDlet.newList((byte)1);
        byte[] foundCounts = kWulinMIDlet.newList((byte)1);
        byte[] ids = (byte[])this.lists[0];
        byte[] counts = (byte[])this.lists[1];

        for(int index = 0; index < kWulinMIDlet.count(ids); ++index) {
            int id = kWulinMIDlet.valueAt(ids, index);
            int amount = kWulinMIDlet.valueAt(counts, index);
            if(category(id) == wanted) {
                foundIds = kWulinMIDlet.appendValue(foundIds, id);
                foundCounts = kWulinMIDlet.appendValue(foundCounts, amount);
            }
        }

        return new Object[]{foundIds, foundCounts};
    }

    public final int count(int kind) {
        byte[] list = null;
        switch(kind) {
            case 0:
            case 1:
            case 2:
                // Kinds 0, 1 and 2 map to categories 2, 1 and 0 in reverse; kinds above 4 leave
                // the list null.
                list = (byte[])this.itemsOfCategory(2 - kind)[0];
                break;
            case 3:
                list = (byte[])this.lists[3];
                break;
            case 4:
                list = (byte[])this.lists[2];
        }

        return kWulinMIDlet.count(list);
    }

    public final int getEntry(int index) {
        return kWulinMIDlet.valueAt((byte[])this.lists[2], index);
    }

    public final Vector getEntryNames() {
        return this.names[0];
    }

    public final byte[] getLevels() {
        return (byte[])this.lists[4];
    }

    public final Vector getLevelNames() {
        return this.names[2];
    }

    public final short centerX() {
        // Without a tileSet the unit is taken as 12 pixels wide, so the centre is x + 6.
        return this.tileSet == null?(short)(this.x + 6):(short)(this.x + this.tileSet.frameWidth / 2);
    }

    /**
     * Keys are checked in order 0 to 3 and the last one pressed wins. Pressing a new direction
     * while walking stops the unit and turns it, and pressing the facing direction while standing
     * starts walking, so a turn needs a second press to move. With no key the unit stops and its
     * frame resets.
     */
    public final void handleInput() {
        int pressed = -1;
        if(GameScreen2.consumeKey(0, false)) {
            pressed = 0;
        }

        if(GameScreen2.consumeKey(1, false)) {
            pressed = 1;
        }

        if(GameScreen2.consumeKey(2, false)) {
            pressed = 2;
        }

        if(GameScreen2.consumeKey(3, false)) {
            pressed = 3;
        }

        if(pressed != -1) {
            if(this.state == 1) {
                if(this.direction != pressed) {
                    this.state = 0;
                }
            } else if(this.state == 0 && this.direction == pressed) {
                this.state = 1;
            }

            this.direction = (byte)pressed;
        } else {
            this.state = 0;
            this.frame = 0;
        }
    }

    /**
     * Steps 4 pixels across and 2 down or up per tick; x and y are checked separately, so a unit
     * blocked on one axis can still slide along the other.
     */
    private void move(GameScreen2 game) {
        int stepX = 0;
        int stepY = 0;
        switch(this.direction) {
            case 0:
                stepX = 4;
                stepY = -2;
                break;
            case 1:
                stepX = -4;
                stepY = 2;
                break;
            case 2:
                stepX = -4;
                stepY = -2;
                break;
            case 3:
                stepX = 4;
                stepY = 2;
        }

        int newX = stepX + this.x;
        int newY = stepY + this.y;
        switch(this.direction) {
            case 0:
                // Direction 0 tests 6 pixels past the new x and 6 above the new y; direction 3
                // tests both the new x and 6 pixels past it.
                if(!game.collidesX(this, newX + 6, this.y)) {
                    this.x = (short)newX;
                }

                if(!game.collidesY(this, this.x, newY - 6)) {
                    this.y = (short)newY;
                }
                break;
            case 1:
                if(!game.collidesX(this, newX, this.y)) {
                    this.x = (short)newX;
                }

                if(!game.collidesY(this, this.x, newY)) {
                    this.y = (short)newY;
                }
                break;
            case 2:
                if(!game.collidesX(this, newX, this.y)) {
                    this.x = (short)newX;
                }

                if(!game.collidesY(this, this.x, newY)) {
                    this.y = (short)newY;
                }
                break;
            case 3:
                if(!game.collidesX(this, newX, this.y) && !game.collidesX(this, newX + 6, this.y)) {
                    this.x = (short)newX;
                }

                if(!game.collidesY(this, this.x, newY)) {
                    this.y = (short)newY;
                }
        }

    }

    /**
     * Returns false when no level has this name; otherwise compares the stored value with the
     * minimum.
     */
    public final boolean hasLevel(String levelName, int minimum) {
        int size = this.names[2].size();

        for(int index = 0; index < size; ++index) {
            String current = (String)this.names[2].elementAt(index);
            if(current.equals(levelName)) {
                return minimum <= kWulinMIDlet.valueAt((byte[])this.lists[4], index);
            }
        }

        return false;
    }

    /**
     * Reads fields in the order toBytes writes them. The lists and name vectors must already
     * exist, and names are appended to whatever the vectors hold.
     */
    public final void read(DataInputStream in) throws IOException {
        this.x = in.readShort();
        this.y = in.readShort();
        this.name = in.readUTF();
        this.color = in.readInt();
        this.reserved = in.readShort();
        this.stats = PacketClient.readIntArray(in);

        int index;
        for(index = 0; index < 5; ++index) {
            this.lists[index] = PacketClient.readBytes(in);
        }

        for(index = 0; index < 3; ++index) {
            short size = in.readShort();

            for(int element = 0; element < size; ++element) {
                this.names[index].addElement(in.readUTF());
            }
        }

    }

    public final void copyFrom(Unit other) {
        // A type 9 source leaves this unit's color unchanged. Lists and names are deep-copied only
        // from types 3, 5 and 9, so a battle's player copy (type 5) brings back what it spent.
        if(other.type != 9) {
            this.color = other.color;
        }

        if(other.type == 9 || other.type == 3 || other.type == 5) {
            int index;
            for(index = 0; index < other.lists.length; ++index) {
                this.lists[index] = kWulinMIDlet.copy((byte[])other.lists[index]);
            }

            for(index = 0; index < other.names.length; ++index) {
                this.names[index] = copyVector(other.names[index]);
            }
        }

        this.name = other.name;
        this.reserved = other.reserved;
        // Only stats 0 to 5 are copied; this unit keeps its own values from index 6 on.
        System.arraycopy(other.stats, 0, this.stats, 0, 6);
    }

    /**
     * A record counts as protected only when it has this exact name and its first five bytes equal
     * PROTECTED_RECORD.
     */
    private boolean isProtected(String recordName, byte[] record) {
        if("大海无量".equals(recordName)) {
            for(int index = 0; index < PROTECTED_RECORD.length; ++index) {
                if(record[index] != PROTECTED_RECORD[index]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Protected records are never removed. Otherwise the first record whose name matches and whose
     * stored bytes all equal the given record's is removed along with its name.
     */
    public final void removeRecord(String recordName, byte[] record) {
        if(this.isProtected(recordName, record)) {
            return;
        }

        for(int index = 0; index < this.names[1].size(); ++index) {
            if(((String)this.names[1].elementAt(index)).equals(recordName)) {
                byte[] stored = kWulinMIDlet.recordAt((byte[])this.lists[3], index);
                boolean same = true;

                for(int position = 0; position < stored.length; ++position) {
                    if(stored[position] != record[position]) {
                        same = false;
                        break;
                    }
                }

                if(same) {
                    this.removeRecordAt(index);
                    return;
                }
            }
        }
    }

    /**
     * Removes the record and its name at the same index so the two stay aligned.
     */
    public final void removeRecordAt(int index) {
        kWulinMIDlet.removeAt((byte[])this.lists[3], index);
        this.names[1].removeElementAt(index);
    }

    /**
     * Takes one unit of the item and returns the count left: 0 when the last one went and both
     * parallel entries were dropped, or -1 when the id is absent.
     */
    public final int removeItem(byte id) {
        byte[] ids = (byte[])this.lists[0];
        byte[] counts = (byte[])this.lists[1];
        int index;
        if((index = kWulinMIDlet.indexOf(ids, id)) >= 0) {
            int remaining = kWulinMIDlet.valueAt(counts, index);
            if(--remaining == 0) {
                kWulinMIDlet.removeAt(ids, index);
                kWulinMIDlet.removeAt(counts, index);
            } else {
                kWulinMIDlet.setValue(counts, remaining, index);
            }

            return remaining;
        } else {
            return -1;
        }
    }

    /**
     * Looks up the packed value built by addEntry; an absent value changes nothing.
     */
    public final void removeEntry(int value) {
        int index;
        if((index = kWulinMIDlet.indexOf((byte[])this.lists[2], value)) != -1) {
            kWulinMIDlet.removeAt((byte[])this.lists[2], index);
            this.names[0].removeElementAt(index);
        }

    }

    public final void removeEntryAt(int index) {
        kWulinMIDlet.removeAt((byte[])this.lists[2], index);
        this.names[0].removeElementAt(index);
    }

    /**
     * With restore set, adds healingTable[id - 52][4] * 10 to stat 3, capped at stat 4, e.g. a
     * table value of 5 with stat 3 at 40 and stat 4 at 80 gives 90, stored as 80.
     */
    public final void consumeItem(byte id, boolean restore) {
        this.removeItem(id);
        if(restore) {
            int current = this.getStat(3);
            int maximum = this.getStat(4);
            int restored;
            if((restored = current + GameScreen.healingTable[id - 52][4] * 10) > maximum) {
                restored = maximum;
            }

            this.setStat(3, restored);
        }

    }

    /**
     * Lowers the first level with this name; at zero or below, the name and value are dropped
     * instead of being stored.
     */
    public final void reduceLevel(String levelName, byte amount) {
        int size = this.names[2].size();

        for(int index = 0; index < size; ++index) {
            String current = (String)this.names[2].elementAt(index);
            if(current.equals(levelName)) {
                int level = kWulinMIDlet.valueAt((byte[])this.lists[4], index);
                int remaining;
                if((remaining = level - amount) <= 0) {
                    this.names[2].removeElementAt(index);
                    kWulinMIDlet.removeAt((byte[])this.lists[4], index);
                } else {
                    kWulinMIDlet.setValue((byte[])this.lists[4], remaining, index);
                }
                break;
            }
        }

    }

    /**
     * Uses the other unit's list and name arrays themselves, so changes made through either unit
     * show in both; only stat 3 is copied, raised to at least 1.
     */
    public final void share(Unit other) {
        this.names = other.names;
        this.lists = other.lists;
        this.stats[3] = other.getStat(3);
        if(this.stats[3] <= 0) {
            this.stats[3] = 1;
        }

    }

    /**
     * Negative values are stored as 0.
     */
    public final void setStat(int index, int value) {
        if(value <= 0) {
            value = 0;
        }

        this.stats[index] = value;
    }

    /**
     * The frame resets only when the state actually changes, so repeating the same state keeps the
     * animation running.
     */
    public final void setState(byte newState) {
        if(this.state != newState) {
            this.state = newState;
            this.frame = 0;
        }

    }
}
