/*
 * Writes one row into a fresh table with a value of each listed type code through ColDescr,
 * removes the statement, then reopens the table and reads the row back. Column offsets come from
 * the widths through a running disp that starts at 1, and its final value becomes the record
 * length. Each value read back must keep its type and mark and print as out expects. Except for
 * the rounded decimal and the cut char, it must also compare equal to the value written.
 */
package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

/** Values of every fixed type code in a table row: stored through ColDescr, read back after reopening. */
public class ValueRowTest extends Scratch {

    DBTable open(ColDescr[] cols, int recl, int opt) throws DBException {
        return openTable(new DBMetaVariable(new DBTableId("db", "cat", 7, 1), "", "v.tab",
            1024, recl, 0, 64, null, cols, null, 1), opt);
    }

    static ValueDateTime dt(String s, int t) {
        return ValueDateTime.newDateTime(null, s, (byte)t, 2, 6);
    }

    @Test
    public void everyType() throws Exception {
        byte[] type = {17, 18, 19, 20, 33, 34, 49, 65, 66, 67, 68, 1, 3,
                       81, 97, 98, 113, 114, -125, -97, -106, 19, 69, 114};
        // type, width, in and out are parallel arrays, one entry per column; the last three input
        // values are marks, and their expected text is null.
        int[] width = {2, 3, 5, 9, 5, 9, 6, 5, 9, 7, 13, 2, 12, 9, 9, 13, 13, 17, 5, 9, 5, 5, 9, 17};
        Value[] in = {
            new ValueDescr((byte)17, new Long(-100)), new ValueDescr((byte)18, new Long(-30000)),
            new ValueDescr((byte)19, new Long(70000)), new ValueDescr((byte)20, new Long(Long.MIN_VALUE)),
            new ValueDescr((byte)33, new Double(1.5)), new ValueDescr((byte)34, new Double(-2.25e100)),
            new ValueDescr((byte)49, new BigDecimal("12.345")), new ValueDescr((byte)65, "abcdef"),
            new ValueDescr((byte)66, "ab"), new ValueDescr((byte)67, "\u00e9\u4e2d"),
            new ValueDescr((byte)68, "\u4e2dx"), new ValueDescr((byte)1, Boolean.TRUE),
            new ValueDescr((byte)3, new byte[] {1, (byte)0xff}),
            dt("2000-02-29", 81), dt("10:11:12.5", 97), dt("10:11:12+02:30", 98),
            dt("1999-12-31 00:00:00", 113), dt("2024-03-01 01:00:00-05:00", 114),
            dt("-3-11", -125), dt("2 03:04:05.000006", -97), dt("30:59", -106),
            new ValueDescr((byte)19, (byte)2), new ValueDescr((byte)69, (byte)4), new ValueDescr((byte)114, (byte)2)};
        // A char is blank padded or cut to its width, a decimal loses fraction digits, rounded.
        String[] out = {"-100", "-30000", "70000", "" + Long.MIN_VALUE, "1.5", "-2.25E100", "12.35",
                        "abcd", "ab", "\u00e9\u4e2d ", "\u4e2dx", "true", "01ff",
                        "2000-02-29", "10:11:12.5", "10:11:12+02:30", "1999-12-31 00:00:00",
                        "2024-03-01 01:00:00-05:00", "-3-11", "2 03:04:05.000006", "30:59", null, null, null};
        ColDescr[] cols = new ColDescr[type.length];
        int disp = 1;
        // disp advances by each width after its column is placed, giving offsets 1, 3, 6, 11 and
        // so on.
        for (int i = 0; i < cols.length; disp += width[i++])
            cols[i] = new ColDescr(type[i], width[i], disp);
        DBTable t = open(cols, disp, 3);
        assertEquals(0, t.appendBase(true));
        for (int i = 0; i < cols.length; i++)
            cols[i].putValue(t, in[i], i == 0);
        assertEquals(0, t.insertBase());
        // Removing the statement closes the table, so the reopened table reads the row back from
        // the file.
        t.stnt.remove();

        t = open(cols, disp, 1);
        t.reset();
        assertEquals(0, t.fetchNext(false));
        for (int i = 0; i < cols.length; i++) {
            Value v = cols[i].getValue(t, i == 0);
            assertEquals("column " + i, type[i], v.getType());
            assertEquals("column " + i, in[i].getMark(), v.getMark());
            assertEquals("column " + i, out[i], v.toString());
            // Columns 6 and 7 are skipped because 12.345 became 12.35 and "abcdef" became "abcd";
            // equal unmarked values compare as 2 and marked ones as 0x20.
            if (i != 6 && i != 7)
                assertEquals("column " + i, in[i].getMark() == 0 ? 2 : 0x20, v.compare(in[i]));
        }
        t.stnt.remove();
    }
}
