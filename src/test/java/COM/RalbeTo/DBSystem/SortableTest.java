/*
 * Exercises Sortable, made from a DBMetaKeyed, against the emp table that setUp fills with six
 * rows, two of them named C. The ORDER BY test chains ExecBlock over the table into ExecOrder,
 * which loads boss, name and id into the sort and its save buffer, and ExecExec, which pushes name
 * and id back out. exec with 512 starts the query and each exec with 1 yields a row; the whole
 * pass is run twice to show the result repeats. The sort is then restarted and fed pushed values
 * directly, and build drives index builds.
 */
package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sorts as ORDER BY (ExecOrder) and index builds (ExecDDLs.buildIndex) use them. */
public class SortableTest extends Scratch {

    /**
     * Shared by every sort and index in the test; tearDown removes it.
     */
    DBStnt stnt;
    DBTable t;

    @Before
    public void setUp() throws Exception {
        stnt = new DBStnt(session);
        t = new DBMetaVariable(new DBTableId("db", "cat", 8, 1), "", "emp.tab", 512, 21, 1, 64,
            null, new ColDescr[] {NAME, ID, BOSS}, null, 1).makeTable(stnt, 0);
        stnt.head = t;
        t.open(3);
        // Ids run 1 to 6 in insertion order, and C appears with ids 3 and 6, so a unique name
        // index meets a duplicate.
        String[] names = {"A", "B", "C", "D", "E", "C"};
        Long[] boss = {null, 1L, 1L, 2L, 2L, 1L};
        for (int i = 0; i < names.length; i++) {
            assertEquals(0, insert(t, names[i], i + 1, boss[i]));
        }
    }

    @After
    public void tearDown() throws Exception {
        stnt.remove();
    }

    Sortable sort(String file, int data, int min, KeyDescr... k) throws DBException {
        // The entry length is Keyed.length of all the keys plus 9 bytes; data and min are passed
        // on as given.
        return new DBMetaKeyed(new DBTableId("db", "cat", 20, 2), "", file, 512, Keyed.length(k, k.length) + 9,
            0, 0, null, data, min, k, 1).makeSortable(stnt, 0);
    }

    @Test
    public void orderDistinctAndIndexBuild() throws Exception {
        // order by boss, name desc, then id: the keys come first, the other column last
        Sortable s = sort("_o.ndx", 0, 3, new KeyDescr((byte)19, 5, 0, true), new KeyDescr((byte)69, 10, 1, false),
            new KeyDescr((byte)19, 5, 2, true));
        ValueBuffer save = new ValueBuffer(3);
        Executable order = new ExecOrder(s, new ExecBlock(t), save, new Interpretable[] {
            new StackBuffer(t, BOSS, 1), new StackBuffer(t, NAME, 1), new StackBuffer(t, ID, 1)});
        Executable q = new ExecExec(order, new Interpretable[] {new StackBuffer(save, 1, 1), new StackBuffer(save, 2, 1)});
        // Null boss sorts first (A1), then boss 1 with names descending and the two Cs by
        // ascending id, then boss 2 with E before D.
        String all = "A1 C3 C6 B2 E5 D4";
        for (int pass = 0; pass < 2; pass++) {
            ValueStack st = new ValueStack(stnt);
            StringBuffer b = new StringBuffer();
            assertEquals(0, q.exec(st, 512));
            while (q.exec(st, 1) == 0) {
                String id = st.popValue().toString();
                // ExecExec pushes name and then id, so id is popped first.
                b.append(b.length() > 0 ? " " : "").append(st.popValue()).append(id);
            }
            assertEquals(all, b.toString());
        }
        // an entry equal to another in every key and the tag is dropped
        s.start(null, 0);
        ValueStack st = new ValueStack(stnt);
        for (int i = 0; i < 3; i++) {
            st.pushValue((byte)19, new Long(1));
            st.pushValue((byte)69, "X");
            // The first two entries are equal in every key and share tag 1, so one is dropped,
            // while the third differs with 8; build consumes the pushed values, leaving the stack
            // empty.
            st.pushValue((byte)19, new Long(i == 2 ? 8 : 7));
            assertEquals(0, s.build(st, 1));
        }
        assertEquals(0, st.size());
        assertEquals(0, s.fetch(true));
        assertEquals(0, s.fetch(false));
        assertEquals(8L, s.getValue((byte)19, 2, 5).toLong().longValue());
        assertEquals(DBSystem.DBEOF, s.fetch(false));

        // index build of a unique index on name: the repeated C is a duplicate
        KeyDescr[] k = {new KeyDescr((byte)69, 10, 1, true)};
        assertEquals(DBSystem.DBDUPLICATE, build(sort("u.ndx", 1, 1, k)));
        // on name, id it builds; the index file then serves searches
        KeyDescr[] k2 = {k[0], new KeyDescr((byte)19, 5, 11, false)};
        assertEquals(0, build(sort("n.ndx", 1, 2, k2)));
        // Reopened with entry length 24, the built index finds C at id 6 before id 3 because id is
        // a descending key.
        KeyedAccess ndx = new DBMetaKeyed(new DBTableId("db", "cat", 20, 2), "", "n.ndx", 512, 24,
            0, 0, null, 1, 2, k2, 1).makeKeyed(stnt, 0);
        ndx.open(stnt, 1);
        ndx.save.putValue(new ValueDescr((byte)69, "C"), 0, 0);
        assertEquals(0, ndx.find(false, 1));
        assertEquals(6L, ndx.getValue((byte)19, 1, 5).toLong().longValue());
        assertEquals(0, t.fetchBase(ndx.tag(), false));
        assertEquals(6L, ID.getValue(t, false).toLong().longValue());
        assertEquals(0, ndx.next(false));
        assertEquals(3L, ndx.getValue((byte)19, 1, 5).toLong().longValue());
        ndx.remove();
    }

    /** The calls of ExecDDLs.buildIndex. */
    int build(Sortable ndx) throws DBException {
        ValueStack stack = new ValueStack(stnt);
        // Starts the load with 4, 1 and the table's resource, then adds each row's keys with the
        // row's tag; a final build with tag 0 ends the load, any nonzero answer stops early, and
        // remove runs either way.
        ndx.start(null, 4, 1L, t.getResource());
        t.reset();
        int dir = 0;
        while (dir == 0 && t.fetchNext(false) == 0) {
            ndx.load(stack, t, ndx.key().length);
            dir = ndx.build(stack, t.getTag());
        }
        if (dir == 0)
            dir = ndx.build(stack, 0L);
        ndx.remove();
        return dir;
    }
}
