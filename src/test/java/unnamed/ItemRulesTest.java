/*
 * Checks the bag rules of a single Unit with no emulator running: counted items stack up to a cap
 * and leave at zero, cures raise stat 3 up to stat 4, items, records and entries share forty
 * slots, entries are stored as packed ints, and records wear by use. Each test builds a fresh Unit
 * through player(); the cure test also sets the static GameScreen.healingTable before consuming
 * anything.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pip.kWulinMIDlet;

public class ItemRulesTest {

    /**
     * Stat 3 starts at 40 with stat 4 at 100, so a cure's gain is visible and its cap can be
     * reached.
     */
    static Unit player() {
        Unit u = new Unit((byte) 3);
        u.stats[3] = 40;
        u.stats[4] = 100;
        return u;
    }

    /**
     * Bytes 5 and 6 hold 0x1388, read by readShort as 5000; this record is added first in the
     * tests that use it.
     */
    static final byte[] FIRST = { 0, 8, 8, 24, 24, 0x13, (byte) 0x88 };

    @Test
    public void countedItemsStackCapAndLeaveAtZero() {
        Unit u = player();
        assertTrue(u.addItem((byte) 52, 98));
        assertTrue(u.addItem((byte) 52, 5));
        // the cap is checked before adding: 103 stays, and no more goes on
        assertEquals(103, kWulinMIDlet.valueAt((byte[]) u.lists[1], 0));
        // A further add on item 52 is refused once 103 is held.
        assertFalse(u.addItem((byte) 52, 1));
        assertTrue(u.addItem((byte) 9, 1));
        // removeItem returns the count left; at 0 the id leaves lists[0] entirely, so a second
        // remove returns -1.
        assertEquals(0, u.removeItem((byte) 9));
        assertEquals(-1, kWulinMIDlet.indexOf((byte[]) u.lists[0], 9));
        assertEquals(-1, u.removeItem((byte) 9));
        // count(0) is 1 because only item 52 remains; nothing was added to the list that count(2)
        // reports.
        assertEquals(1, u.count(0));
        assertEquals(0, u.count(2));
    }

    @Test
    public void curesRestoreUpToTheMaximum() {
        // The test expects item 52 to use row 0 and item 53 row 1, with byte 4 times ten as the
        // gain: 40 + 30 gives 70, then 70 + 90 would be 160 but stops at stat 4's 100.
        GameScreen.healingTable = new byte[][] { { 0, 0, 0, 0, 3 }, { 0, 0, 0, 0, 9 } };
        Unit u = player();
        u.addItem((byte) 52, 2);
        u.addItem((byte) 53, 1);
        u.consumeItem((byte) 52, true);
        assertEquals(70, u.getStat(3));
        u.consumeItem((byte) 53, true);
        assertEquals(100, u.getStat(3));
        // One of the two item-52 cures is left and item 53 is used up, so one kind remains.
        assertEquals(1, u.count(0));
    }

    @Test
    public void fortySlotsFillTheBagForItemsCombosAndTokens() {
        Unit u = player();
        // 38 item kinds, one record and one entry make 40 used slots; after that each of the three
        // adders refuses.
        for (int i = 0; i < 38; i++) assertTrue(u.addItem((byte) i, 1));
        assertTrue(u.addRecord(FIRST, "\u5927\u6d77\u65e0\u91cf"));
        assertTrue(u.addEntry((short) 1, (short) 2, "\u4ee4"));
        assertEquals(40, u.usedSlots());
        assertFalse(u.addItem((byte) 39, 1));
        assertFalse(u.addRecord(FIRST, "x"));
        assertFalse(u.addEntry((short) 1, (short) 3, "y"));
    }

    @Test
    public void tokensPackTheirStagesAndLeaveByValue() {
        Unit u = player();
        u.addEntry((short) 1, (short) 2, "a");
        u.addEntry((short) 2, (short) -1, "b");
        // The first short goes in the high half and the second in the low: (1, 2) gives 0x10002,
        // and (2, -1) gives 0x2ffff because -1 keeps only its low 16 bits.
        assertEquals(0x10002, u.getEntry(0));
        assertEquals(0x2ffff, u.getEntry(1));
        // removeEntry matches the packed value; an unmatched value such as 12345 leaves the
        // entries as they were.
        u.removeEntry(0x10002);
        assertEquals(1, u.count(4));
        assertEquals("b", u.getEntryNames().elementAt(0));
        u.removeEntry(12345);
        assertEquals(1, u.count(4));
    }

    @Test
    public void theFirstCombosNeverLeaveOrWear() {
        Unit u = player();
        u.addRecord(FIRST, "\u5927\u6d77\u65e0\u91cf");
        byte[] worn = { 1, 9, 9, 25, 25, 0x0b, (byte) 0xb8 };
        u.addRecord(worn, "\u5200");
        u.stats[0] = 20;
        // Removing the first record is refused, so both records stay.
        u.removeRecord("\u5927\u6d77\u65e0\u91cf", FIRST.clone());
        assertEquals(2, u.count(3));
        // a later match above 2500 wears by stat 0 / 10 + 1; the first record never does
        u.wear(worn.clone());
        // With stat 0 at 20 the wear is 20 / 10 + 1 = 3, taking the worn record's 0x0bb8 (3000) to
        // 2997.
        assertEquals(3000 - 3, kWulinMIDlet.readShort(u.getRecord(1), 5));
        u.wear(FIRST.clone());
        assertArrayEquals(FIRST, u.getRecord(0));
        // The second record can be removed, leaving one record and one name.
        u.removeRecord("\u5200", u.getRecord(1));
        assertEquals(1, u.count(3));
        assertEquals(1, u.getRecordNames().size());
    }
}
