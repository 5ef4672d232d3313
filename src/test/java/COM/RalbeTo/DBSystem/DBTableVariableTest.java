package COM.RalbeTo.DBSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Variable-record tables through DBMeta.makeTable, DBSystem.attach and the DBTable row calls. */
public class DBTableVariableTest extends Scratch {

    // status byte, three 10-byte locator slots, then one int column (mark + 4 bytes)
    static final ColDescr[] COLS = {
        new ColDescr((byte)69, 10, 1), new ColDescr((byte)70, 10, 11),
        new ColDescr((byte)69, 10, 21), new ColDescr((byte)19, 5, 31)};

    /**
     * Record length 36 = 31 + 5 for the int column; the optional t.dat takes values that do not
     * fit the page. Option 3 is used where rows change, 1 where they are only read.
     */
    DBTable open(boolean dat, int opt) throws DBException {
        return openTable(new DBMetaVariable(new DBTableId("db", "cat", 7, 1), "", "t.tab",
            512, 36, 3, 64, dat ? new DBMetaObject(new DBTableId("db", "cat", 7, 5), "", "t.dat") : null,
            COLS, null, 1), opt);
    }

    static void put(DBTable t, String a, String b, String c, long n) {
        COLS[0].putValue(t, new ValueDescr((byte)69, a), true);
        COLS[1].putValue(t, new ValueDescr((byte)70, b), false);
        COLS[2].putValue(t, new ValueDescr((byte)69, c), false);
        COLS[3].putValue(t, new ValueDescr((byte)19, new Long(n)), false);
    }

    static long insert(DBTable t, String a, String b, String c, long n) throws DBException {
        assertEquals(0, t.appendBase(true));
        put(t, a, b, c, n);
        assertEquals(0, t.insertBase());
        return t.getRowId();
    }

    static String row(DBTable t) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < COLS.length; i++) {
            Value v = COLS[i].getValue(t, i == 0);
            // A value with a nonzero mark is shown as null.
            s.append(i > 0 ? "|" : "").append(v.getMark() == 0 ? v.toString() : "null");
        }
        return s.toString();
    }

    static Vector rows(DBTable t) throws DBException {
        Vector v = new Vector();
        t.reset();
        while (t.fetchNext(false) == 0) v.addElement(t.getRowId() + ":" + row(t));
        return v;
    }

    static String text(char c, int n) {
        char[] b = new char[n];
        Arrays.fill(b, c);
        return new String(b);
    }

    void close(DBTable t) throws DBException {
        t.stnt.remove();
        // Removing the statement has to release every resource the table opened.
        assertTrue(DBSystem.resourceTab.isEmpty());
    }

    @Test
    public void roundTrip() throws Exception {
        String mid = text('m', 100), big = text('L', 1000);
        DBTable t = open(true, 3);
        long r1 = insert(t, "ab", "wide", mid, 1);
        long r2 = insert(t, "short", mid, big, 2);
        long r3 = insert(t, "x", "", big + "!", 3);
        assertEquals(0, t.fetchRow(r2, true));
        put(t, "abc", "y", mid + mid, 22);
        assertEquals(0, t.updateBase());
        // the object slot the update let go is taken again, the .dat file does not grow
        long dat = new File(dir, "t.dat").length();
        long r4 = insert(t, "", "", big, 4);
        assertEquals(dat, new File(dir, "t.dat").length());
        assertEquals(0, t.fetchRow(r1, true));
        assertEquals(0, t.purgeBase());
        close(t);

        t = open(true, 1);
        Vector v = rows(t);
        // r1 was purged; rows come back in row-id order.
        assertEquals(3, v.size());
        assertEquals(r2 + ":abc|y|" + mid + mid + "|22", v.elementAt(0));
        assertEquals(r3 + ":x||" + big + "!|3", v.elementAt(1));
        assertEquals(r4 + ":||" + big + "|4", v.elementAt(2));
        // 1: no such row.
        assertEquals(1, t.fetchRow(r1, false));
        close(t);
    }

    @Test
    public void pageFullAndDeletedSlots() throws Exception {
        String mid = text('v', 120);
        DBTable t = open(false, 3);
        long[] id = new long[8];
        for (int i = 0; i < id.length; i++) id[i] = insert(t, "" + i, "", mid + i, i);
        // the rows and their variable data do not fit one 512-byte page
        long last = id[7] / 512;
        assertNotEquals(id[0] / 512, last);
        // a deleted middle slot is taken by the next insert of that page
        assertEquals(0, t.fetchRow(id[1], true));
        assertEquals(0, t.purgeBase());
        assertEquals(1, t.fetchRow(id[1], false));
        // The insert gets exactly the deleted row's id back.
        assertEquals(id[1], insert(t, "n", "", mid, 9));
        // a value too long for a page and no object file is stored as null
        long nul = insert(t, "z", "", text('q', 600), 10);
        assertEquals(0, t.fetchRow(nul, false));
        assertEquals("z||null|10", row(t));
        // deleting every row gives all slots and variable space back
        t.reset();
        while (t.fetchNext(true) == 0) assertEquals(0, t.purgeBase());
        close(t);

        RandomAccessFile f = new RandomAccessFile(new File(dir, "t.tab"), "r");
        byte[] page = new byte[512];
        // Checks each data page from 1 to the last used one.
        for (long b = 1; b <= last; b++) {
            f.seek(b * 512);
            f.readFully(page);
            assertEquals(0, Value.getInt(page, DBFileVariable.PRE_NUM_RECS));
            // The values of a page with no rows left: 0 records, bottom 509, free 480.
            assertEquals(509, Value.getInt(page, DBFileVariable.PRE_BOTTOM_VAR));
            assertEquals(480, Value.getInt(page, DBFileVariable.PRE_FREE_SIZE));
        }
        f.close();

        // after reopening, the free space is found again instead of growing the file
        t = open(false, 1);
        assertEquals(0, rows(t).size());
        long r = insert(t, "a", "", mid, 1);
        // The new row lands in an existing page, not past the last one.
        assertTrue(r / 512 <= last);
        close(t);
    }

    @Test
    public void dropFindsOpenResource() throws Exception {
        DBTable t = open(true, 3);
        insert(t, "a", "b", text('L', 300), 1);
        // the drop key has other sizes and meta than the open table, only path and name match
        DBSystem.drop(t.stnt, "", "t.tab", 1, 1, "u");
        DBSystem.drop(t.stnt, "", "t.dat", 5, 1, "u");
        assertTrue(DBSystem.resourceTab.isEmpty());
        assertEquals(0, dir.list().length);
        t.stnt.remove();
    }
}
