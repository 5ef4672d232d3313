package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * INSERT, UPDATE, DELETE, COMMIT and ROLLBACK operators over tables with indexes, built as
 * DTCompile.compile builds them: listSet store programs, allIndex constraints and index modes.
 */
public class ExecChangeTest {

    File dir;
    DBSession session;
    DBStnt stnt;
    ValueStack stack;
    /**
     * Three bind slots, one per ? of the widest statement; run() rewrites all three every time, so
     * no value carries over from an earlier row.
     */
    ValueBuffer bind = new ValueBuffer(3);

    // P(name varchar, id int primary key, qty int with an index); C(id int primary key, pid int references P)
    static final ColDescr NAME = new ColDescr((byte)69, 10, 1), ID = new ColDescr((byte)19, 5, 11),
        QTY = new ColDescr((byte)19, 5, 16), CID = new ColDescr((byte)19, 5, 1), PID = new ColDescr((byte)19, 5, 6);
    DBTable p, c;
    KeyedAccess pPk, pQty, cPk, cFk;

    @Before
    public void setUp() throws Exception {
        dir = Scratch.folder("dbchg");
        session = Scratch.session(dir, 0x40000);
        stnt = new DBStnt(session);
        stack = new ValueStack(stnt);
        p = table(7, "p", 21, 1, new ColDescr[] {NAME, ID, QTY}, new DBMeta[] {
            index(8, "p", 129, ID), index(9, "pq", 0, QTY)});
        c = table(10, "c", 11, 0, new ColDescr[] {CID, PID}, new DBMeta[] {
            index(11, "c", 129, CID), index(12, "f1_c", 0x12, PID)});
        // The index chain follows the order of the keys array given to table(): the primary key
        // first, then the second index.
        pPk = p.head; pQty = pPk.chain; cPk = c.head; cFk = cPk.chain;
        // Opened only after both tables are linked into stnt.head.
        stnt.open();
    }

    @After
    public void tearDown() throws Exception {
        stnt.remove();
        session.remove();
        Scratch.delete(dir);
    }

    DBTable table(int id, String name, int recl, int vars, ColDescr[] cols, DBMeta[] keys) throws DBException {
        DBTable t = new DBMetaVariable(new DBTableId("db", "cat", id, 1), "", name + ".tab",
            512, recl, vars, 64, null, cols, keys, 1).makeTable(stnt, 0);
        // Pushed onto the statement's table list. The Reader's own session and each test's
        // tearDown work through this list.
        t.link = stnt.head;
        stnt.head = t;
        t.open(3);
        // as allIndex leaves the table and its indexes: keys kept up to date, modes from the catalog
        t.mode |= 0x90;
        for (KeyedAccess k = t.head; k != null; k = k.chain)
            k.mode |= ((DBMetaKeyed)k.getMeta()).data | 0x400;
        return t;
    }

    static DBMetaKeyed index(int id, String name, int data, ColDescr col) {
        // Record length is the key length plus 9. For a 5-byte int key that gives 14, the same
        // length ExecTest's index uses.
        return new DBMetaKeyed(new DBTableId("db", "cat", id, 2), "", name + ".ndx", 512, col.len + 9,
            0, 64, null, data, 1, new KeyDescr[] {new KeyDescr(col.type, col.len, col.disp, true)}, 1);
    }

    static Interpretable load(Bufferable b, ColDescr col) {
        return new StackBuffer(b, col, 1);
    }

    static Interpretable store(DBTable t, ColDescr col, boolean notNull) {
        // Mode 3 stores into a NOT NULL column and rejects a mark with DBNOTNULL. Mode 2 stores a
        // mark as null.
        return new StackBuffer(t, col.disp, col.type, col.len, notNull ? 3 : 2);
    }

    static Interpretable[] TRUE = {new StackLiteral(new ValueDescr((byte)1, Boolean.TRUE))};

    /** SET col = col + n */
    static Interpretable[] add(DBTable t, ColDescr col, long n) {
        StackArith plus = new StackArith();
        plus.set((byte)1);
        return new Interpretable[] {load(t, col), new StackLiteral(new ValueDescr((byte)19, new Long(n))),
            plus, store(t, col, false)};
    }

    /**
     * INSERT INTO P VALUES (?, ?, ?): the values pushed in order, stored last to first; check
     * false fails as a view's WITH CHECK OPTION does.
     */
    ExecInsert insertP(boolean check) {
        // The stack pops the top first, so the stores must mirror the pushes: QTY, the last value
        // pushed, is stored first.
        return new ExecInsert(p, new Interpretable[] {new StackBuffer(bind, 0, 1), new StackBuffer(bind, 1, 1),
            new StackBuffer(bind, 2, 1), store(p, QTY, false), store(p, ID, true), store(p, NAME, false)},
            check ? TRUE : new Interpretable[] {new StackLiteral(new ValueDescr((byte)1, Boolean.FALSE))}, null, null);
    }

    /** INSERT INTO C VALUES (?, ?) with the parent check allIndex(C, 4) gives. */
    ExecInsert insertC() {
        return new ExecInsert(c, new Interpretable[] {new StackBuffer(bind, 0, 1), new StackBuffer(bind, 1, 1),
            store(c, PID, false), store(c, CID, true)}, TRUE, null, childChecks());
    }

    DBConstraint[] childChecks() {
        // With this check, inserting or updating a row of C fails with DBRESTRICTED when its pid
        // matches no id in P. A null pid passes.
        return new DBConstraint[] {new DBConstraint(p, cFk, pPk.mode, null, pPk)};
    }

    int run(Executable e, Object a, Object b, Object q) throws DBException {
        bind.putValue(value(a), 0, 0);
        bind.putValue(value(b), 1, 0);
        bind.putValue(value(q), 2, 0);
        return once(e);
    }

    /** Executed as DBStatement executes an insert or a transaction statement. */
    int once(Executable e) throws DBException {
        e.exec(stack, 512);
        // The first step does the single insert and returns 0 or an error code such as DBDUPLICATE
        // or DBCHECK. A second step returns DBEOF.
        return e.exec(stack, 1);
    }

    static Value value(Object o) {
        return o instanceof String ? new ValueDescr((byte)69, o) :
            new ValueDescr((byte)19, o == null ? (Object)new Byte((byte)2) : new Long(((Number)o).longValue()));
    }

    /** Steps the operator to its end as DBStatement counts an update; the count, or -code. */
    int count(Executable e) throws DBException {
        int n = 0, ret;
        e.exec(stack, 512);
        while ((ret = e.exec(stack, 1)) == 0) n++;
        // A code above 3 is an error. It is returned negated so it can never be read as a row
        // count; codes up to 3 end the scan normally.
        return ret > 3 ? -ret : n;
    }

    static Vector rows(DBTable t, ColDescr[] cols) throws DBException {
        Vector v = new Vector();
        t.reset();
        while (t.fetchNext(false) == 0) {
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < cols.length; i++) {
                Value x = cols[i].getValue(t, i == 0);
                s.append(i > 0 ? "|" : "").append(str(x));
            }
            v.addElement(s.toString());
        }
        return v;
    }

    static String str(Value x) {
        return x.getMark() == 0 ? x.toString() : "null";
    }

    /** The keys of an index in order, with the row each entry points to. */
    static Vector keys(KeyedAccess k, DBTable t, ColDescr col) throws DBException {
        Vector v = new Vector();
        // Both 0 and DBKEYGREATER leave the index on an entry, so both continue the walk. Any
        // other code ends it.
        for (int r = k.find(false, 0); r == 0 || r == DBSystem.DBKEYGREATER; r = k.next(false)) {
            // Every entry must reach a live row. An entry left behind by a delete or a key change
            // fails here.
            assertEquals(0, t.fetchBase(k.tag(), false));
            // Each entry prints as "key=column value", so an index out of step with its row shows
            // as two different numbers.
            v.addElement(str(k.getValue(col.type, 0, col.len)) + "=" + str(col.getValue(t, false)));
        }
        return v;
    }

    String state() throws DBException {
        return rows(p, new ColDescr[] {NAME, ID, QTY}) + " " + keys(pPk, p, ID) + " " + keys(pQty, p, QTY)
            + " " + rows(c, new ColDescr[] {CID, PID}) + " " + keys(cPk, c, CID) + " " + keys(cFk, c, PID);
    }

    /** WHERE id = ? over the primary key: the restriction ends the scan past the key. */
    Executable byId(DBTable t, KeyedAccess k, ColDescr id, long v) throws Exception {
        bind.putValue(value(new Long(v)), 0, 0);
        // The key is read from bind slot 0 when the operator runs, not here. Nothing may rewrite
        // slot 0 between building and counting.
        return new ExecIndex(t, k, new Interpretable[] {new StackBuffer(bind, 0, 1)},
            new Interpretable[] {new StackBuffer(bind, 0, 1), load(t, id), ExecTest.op("StackComp", 2)});
    }

    DBConstraint[] parentChecks() {
        // With this check, deleting a row of P, or changing its id, fails with DBRESTRICTED while
        // a row of C refers to it through f1_c.
        return new DBConstraint[] {new DBConstraint(c, cFk, cFk.mode, null, pPk)};
    }

    @Test
    public void insertUpdateDeleteKeepIndexes() throws Exception {
        ExecInsert ins = insertP(true);
        assertEquals(0, run(ins, "a", 1, 10));
        // one VALUES row per execution
        assertEquals(DBSystem.DBEOF, ins.exec(stack, 1));
        assertEquals(0, run(ins, "bb", 2, 20));
        assertEquals(0, run(ins, "ccccc", 3, 30));
        assertEquals("[a|1|10, bb|2|20, ccccc|3|30] [1=1, 2=2, 3=3] [10=10, 20=20, 30=30] [] [] []", state());
        // UPDATE P SET qty = qty + 5; UPDATE P SET id = id + 10 WHERE id = 2
        assertEquals(3, count(new ExecUpdate(p, add(p, QTY, 5), TRUE, new ExecBlock(p), null)));
        // Moving key 2 to 12 reorders the primary key to 1, 3, 12, while the rows keep their
        // stored order.
        assertEquals(1, count(new ExecUpdate(p, add(p, ID, 10), TRUE, byId(p, pPk, ID, 2), null)));
        assertEquals("[a|1|15, bb|12|25, ccccc|3|35] [1=1, 3=3, 12=12] [15=15, 25=25, 35=35] [] [] []", state());
        // INSERT INTO C SELECT id, id FROM P
        ExecInsert sel = new ExecInsert(c, new Interpretable[] {load(p, ID), load(p, ID), store(c, PID, false),
            store(c, CID, true)}, TRUE, new ExecBlock(p), childChecks());
        // Every pid here equals an existing id of P, so all three inserts pass the parent check.
        assertEquals(3, count(sel));
        assertEquals("[1|1, 12|12, 3|3] [1=1, 3=3, 12=12] [1=1, 3=3, 12=12]",
            rows(c, new ColDescr[] {CID, PID}) + " " + keys(cPk, c, CID) + " " + keys(cFk, c, PID));
        // DELETE FROM C WHERE id = 3; DELETE FROM C; DELETE FROM P
        assertEquals(1, count(new ExecDelete(c, byId(c, cPk, CID, 3), null)));
        assertEquals("[1|1, 12|12] [1=1, 12=12]", rows(c, new ColDescr[] {CID, PID}) + " " + keys(cFk, c, PID));
        assertEquals(2, count(new ExecDelete(c, new ExecBlock(c), null)));
        // C is empty by now, so the parent check lets all three rows go.
        assertEquals(3, count(new ExecDelete(p, new ExecBlock(p), parentChecks())));
        assertEquals("[] [] [] [] [] []", state());
    }

    @Test
    public void constraintErrorsLeaveNoChange() throws Exception {
        ExecInsert ins = insertP(true), insC = insertC();
        run(ins, "a", 1, 10);
        run(ins, "b", 2, 20);
        // C has two columns, so bind slot 2 goes unused.
        assertEquals(0, run(insC, 100, 1, null));
        String before = state();
        // duplicate primary key, by insert and by update
        assertEquals(DBSystem.DBDUPLICATE, run(ins, "x", 2, 30));
        // Id 1 + 1 collides with the existing id 2.
        assertEquals(-DBSystem.DBDUPLICATE, count(new ExecUpdate(p, add(p, ID, 1), TRUE, byId(p, pPk, ID, 1), null)));
        // NOT NULL column
        try {
            run(ins, "x", null, 30);
            fail();
        } catch (DBException e) {
            assertEquals(DBException.DBNOTNULL, e.getException());
        }
        // a child without parent, by insert and by update
        assertEquals(DBSystem.DBRESTRICTED, run(insC, 101, 9, null));
        assertEquals(-DBSystem.DBRESTRICTED, count(new ExecUpdate(c, add(c, PID, 5), TRUE, new ExecBlock(c), childChecks())));
        // a referenced parent can be neither deleted nor given another key
        assertEquals(-DBSystem.DBRESTRICTED, count(new ExecDelete(p, byId(p, pPk, ID, 1), parentChecks())));
        assertEquals(-DBSystem.DBRESTRICTED, count(new ExecUpdate(p, add(p, ID, 10), TRUE, byId(p, pPk, ID, 1), parentChecks())));
        // Each failed statement must undo its partial row and index changes, and leave the stack
        // state unchanged.
        assertEquals(before, state());
        // a row outside the checked view
        assertEquals(DBSystem.DBCHECK, run(insertP(false), "x", 3, 30));
        assertEquals(before, state());
        // a null foreign key needs no parent; an unreferenced parent goes
        assertEquals(0, run(insC, 101, null, null));
        assertEquals(1, count(new ExecDelete(p, byId(p, pPk, ID, 2), parentChecks())));
        // A null key sorts first in the foreign key index.
        assertEquals("[a|1|10] [1=1] [10=10] [100|1, 101|null] [100=100, 101=101] [null=null, 1=1]", state());
    }

    /** Another session reading a row of P for update. */
    class Reader extends Thread {
        long row;
        String name;
        Exception failure;

        public void run() {
            try {
                DBSession other = new DBSession();
                other.control = session.control;
                // The other session shares this session's control, so the two compete for the same
                // row locks.
                other.lockSession = DBLock.lockSession(session.control, 0, 0x40000, 0x10000);
                DBStnt st = new DBStnt(other);
                st.head = p.getMeta().makeTable(st, 0);
                st.head.open(2);
                // This fetch reads for update, so it waits while the test session holds a changed
                // row.
                if (st.head.fetchBase(row, true) == 0) name = str(NAME.getValue(st.head, true));
                st.remove();
                other.endLock(DBSession.TRANSACTION_COMMIT);
            } catch (Exception e) {
                // An exception thrown in this thread would not fail the test, so it is kept and
                // asserted on the main thread.
                failure = e;
            }
        }
    }

    @Test
    public void rollbackOfMultiRowChange() throws Exception {
        session.startTransactions(new File(dir, "log00001.log"));
        ExecInsert ins = insertP(true);
        run(ins, "a", 1, 10);
        run(ins, "bb", 2, 20);
        run(ins, "ccc", 3, 30);
        // A commit, which fixes the baseline that the rollback must restore.
        assertEquals(0, once(new ExecTransaction(true)));
        String committed = state();
        // UPDATE P SET name = ?; INSERT; DELETE FROM P WHERE id = 1
        bind.putValue(value("changed"), 0, 0);
        assertEquals(3, count(new ExecUpdate(p, new Interpretable[] {new StackBuffer(bind, 0, 1), store(p, NAME, false)},
            TRUE, new ExecBlock(p), null)));
        assertEquals(0, run(ins, "dddd", 4, 40));
        assertEquals(1, count(new ExecDelete(p, byId(p, pPk, ID, 1), null)));
        assertEquals("[changed|2|20, changed|3|30, dddd|4|40] [2=2, 3=3, 4=4] [20=20, 30=30, 40=40] [] [] []", state());
        // another session waits for a changed row until the rollback releases it
        Reader reader = new Reader();
        pPk.save.putValue(value(new Long(3)), 0, 0);
        // The tag of the row with id 3, looked up through the primary key. 0 when it is not found.
        reader.row = pPk.find(false, 1) == 0 ? pPk.tag() : 0;
        // A daemon thread, so a reader left blocked cannot keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        reader.join(300);
        // Still waiting after 300 ms: the uncommitted update holds the row.
        assertTrue(reader.isAlive());
        assertEquals(0, once(new ExecTransaction(false)));
        reader.join(5000);
        assertNull(reader.failure);
        // The reader sees the rolled-back name, not "changed".
        assertEquals("ccc", reader.name);
        // The deleted row 1 is back and row 4 is gone, in the rows and in all their indexes.
        assertEquals(committed, state());
    }
}
