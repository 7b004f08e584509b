/*
 * Exercises the byte-array list helpers of kWulinMIDlet. Lists are made by newList with an element
 * width of 1, 4 or 7 bytes and filled by appendValue or appendRecord. They are read by count,
 * valueAt, recordAt and indexOf, and changed in place by removeAt and resetItems. The tests expect
 * an append to return the array to keep using, and that array stays the same one while it still
 * has room.
 */
package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ListHelpersTest {

    @Test
    public void byteListGrowsOnlyWhenFullAndKeepsSignedValues() {
        byte[] list = kWulinMIDlet.newList((byte) 1);
        byte[] first = list;
        // The values run from -5 to 14, so the 1-byte list must keep negatives, and the loop
        // appends enough that the list outgrows its first array.
        for (int i = 0; i < 20; i++) list = kWulinMIDlet.appendValue(list, i - 5);
        assertEquals(20, kWulinMIDlet.count(list));
        assertEquals(-5, kWulinMIDlet.valueAt(list, 0));
        assertEquals(14, kWulinMIDlet.valueAt(list, 19));
        // the first array was filled in place before the list grew
        assertEquals(-5, kWulinMIDlet.valueAt(first, 0));
        // -2 is appended when i = 3, so its index is 3. A value that was never appended gives -1.
        assertEquals(3, kWulinMIDlet.indexOf(list, -2));
        assertEquals(-1, kWulinMIDlet.indexOf(list, 99));
    }

    @Test
    public void resetThenAppendFillsTheSameArray() {
        byte[] list = kWulinMIDlet.newList((byte) 7);
        list = kWulinMIDlet.appendRecord(list, new byte[] { 1, 2, 3, 4, 5, 6, 7 });
        list = kWulinMIDlet.appendRecord(list, new byte[] { 8, 9, 10, 11, 12, 13, 14 });
        // resetItems returns nothing, so it can only clear the count inside the array it is given.
        kWulinMIDlet.resetItems(list);
        assertEquals(0, kWulinMIDlet.count(list));
        // a caller that drops the result still appends while there is room
        assertSame(list, kWulinMIDlet.appendRecord(list, new byte[] { 7, 6, 5, 4, 3, 2, 1 }));
        assertEquals(1, kWulinMIDlet.count(list));
        assertArrayEquals(new byte[] { 7, 6, 5, 4, 3, 2, 1 }, kWulinMIDlet.recordAt(list, 0));
    }

    @Test
    public void removalShiftsInPlaceForEveryWidth() {
        byte[] ints = kWulinMIDlet.newList((byte) 4);
        // 65538 and 70000 do not fit in 16 bits, so they check that the 4-byte width keeps all 32
        // bits, and -1 checks the sign.
        for (int v : new int[] { 65538, -1, 70000 }) ints = kWulinMIDlet.appendValue(ints, v);
        kWulinMIDlet.removeAt(ints, 0);
        assertEquals(2, kWulinMIDlet.count(ints));
        assertEquals(-1, kWulinMIDlet.valueAt(ints, 0));
        assertEquals(1, kWulinMIDlet.indexOf(ints, 70000));

        byte[] bytes = kWulinMIDlet.newList((byte) 1);
        for (int v = 0; v < 3; v++) bytes = kWulinMIDlet.appendValue(bytes, v);
        kWulinMIDlet.removeAt(bytes, 1);
        // listToArray gives only the live values: 0, 1, 2 with index 1 removed leaves 0 and 2.
        assertArrayEquals(new byte[] { 0, 2 }, kWulinMIDlet.listToArray(bytes));

        byte[] records = kWulinMIDlet.newList((byte) 7);
        records = kWulinMIDlet.appendRecord(records, new byte[] { 1, 1, 1, 1, 1, 0, 0 });
        records = kWulinMIDlet.appendRecord(records, new byte[] { 2, 2, 2, 2, 2, 0, 0 });
        kWulinMIDlet.removeAt(records, 0);
        assertEquals(2, kWulinMIDlet.recordAt(records, 0)[0]);
        // The copy must stand apart from records: emptying records afterwards still leaves the
        // copy with its one record.
        byte[] copy = kWulinMIDlet.copy(records);
        kWulinMIDlet.removeAt(records, 0);
        assertEquals(1, kWulinMIDlet.count(copy));
    }
}
