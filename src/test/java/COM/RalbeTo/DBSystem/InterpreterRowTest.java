/*
 * Runs instruction programs over rows of an unindexed two-column table. An insert program pushes,
 * converts and stores values, and a select program reads the row back with arithmetic and its tag.
 * StackTable subqueries, ExecDDLx.scanDB and ExecBatch are then driven against the same table as
 * rows are added. Each test makes its own DBStnt, chains the table on it, and removes the DBStnt
 * at the end.
 */
package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import org.junit.Test;

/** Instruction programs over a table row: the store code of an insert (value, convert, store) and
  * the load code of a select list with the row tag. */
public class InterpreterRowTest extends Scratch {

    /**
     * The two 5-byte slots sit at offsets 1 and 6, ending at byte 10 of the 11-byte record.
     */
    static final ColDescr[] cols = {new ColDescr((byte)19, 5, 1), new ColDescr((byte)65, 5, 6)};

    DBTable table(DBStnt stnt) throws DBException {
        DBTable t = new DBMetaVariable(new DBTableId("db", "cat", 7, 1), "", "i.tab",
            1024, 11, 0, 64, null, cols, null, 1).makeTable(stnt, 0);
        t.link = stnt.head;
        stnt.head = t;
        t.open(3);
        return t;
    }

    @Test
    public void storeAndLoadRow() throws Exception {
        DBStnt stnt = new DBStnt(session);
        DBTable t = table(stnt);
        ValueStack s = new ValueStack(stnt);
        // Values pushed first to last, converted, stored last to first; column 0 is NOT NULL.
        Interpretable[] insert = {
            InterpreterTest.lit(49, new java.math.BigDecimal("41.9")), InterpreterTest.lit(69, "ab"),
            new StackConvert((byte)65, 4, 0, null), new StackBuffer(t, cols[1], 2),
            new StackConvert((byte)19, 0, 0, null), new StackBuffer(t, cols[0], 3)};
        // appendBase opens a record for the stores and insertBase writes it; stores take the top
        // value first, so "ab" goes to column 1 and 41.9 to NOT NULL column 0 (mode 3).
        assertEquals(0, t.appendBase(true));
        DBSystem.interpreter(s, insert);
        assertEquals(0, t.insertBase());
        // Each store pops its value.
        assertEquals(0, s.size());
        // This record is never inserted, so the fetch below finds only the first row.
        assertEquals(0, t.appendBase(true));
        try {
            DBSystem.interpreter(s, new Interpretable[] {InterpreterTest.mark(19), new StackBuffer(t, cols[0], 3)});
            fail("NOT NULL");
        } catch (DBException e) {
            assertEquals(DBException.DBNOTNULL, e.getException());
        }
        t.reset();
        assertEquals(0, t.fetchNext(false));
        // 42 comes out after adding 1 (StackArith code 1), so column 0 holds 41; the fourth item
        // reads column 1 by raw offset, and StackTag pushes the row tag.
        Interpretable[] select = {new StackBuffer(t, cols[0], 1), InterpreterTest.lit(19, 1),
            new StackArith(), new StackBuffer(t, 6, (byte)65, 5, 1), new StackTag(t)};
        ((StackOp)select[2]).set((byte)1);
        DBSystem.interpreter(s, select);
        // Pops in reverse push order: tag, then the string padded to four, then the sum.
        assertEquals(t.getTag(), s.popValue().toLong().longValue());
        assertEquals("ab  ", s.popValue().toString());
        assertEquals("42", s.popValue().toString());
        stnt.remove();
    }

    @Test
    public void subqueryScanAndResult() throws Exception {
        DBStnt stnt = new DBStnt(session);
        DBTable t = table(stnt);
        ValueStack s = new ValueStack(stnt);
        // With no program and type 0 it gives whether a row exists; with a load program and type
        // 19 it gives the single value, which is marked over an empty table.
        Interpretable exists = new StackTable(new ExecBlock(t), null, (byte)0);
        Interpretable value = new StackTable(new ExecBlock(t),
            new Interpretable[] {new StackBuffer(t, cols[0], 1)}, (byte)19);
        assertEquals("false", InterpreterTest.run(s, new Interpretable[] {exists}).toString());
        assertEquals(2, InterpreterTest.run(s, new Interpretable[] {value}).getMark());
        for (int i = 1; i <= 2; i++) {
            assertEquals(0, t.appendBase(true));
            cols[0].putValue(t, new ValueDescr((byte)19, new Long(i * 10)), true);
            assertEquals(0, t.insertBase());
            if (i == 1) {
                assertEquals("true", InterpreterTest.run(s, new Interpretable[] {exists}).toString());
                assertEquals("10", InterpreterTest.run(s, new Interpretable[] {value}).toString());
            }
        }
        // Two rows now match, so the scalar subquery raises DBSINGLE.
        try {
            DBSystem.interpreter(s, new Interpretable[] {value});
            fail("two rows");
        } catch (DBException e) {
            assertEquals(DBException.DBSINGLE, e.getException());
        }
        s.clear();
        // A catalog scan: the first call opens, each call leaves one row's values on the stack.
        Executable scan = new ExecExec(new ExecBlock(t), new Interpretable[] {new StackBuffer(t, cols[0], 1)});
        // The first call opens and leaves 10, the next leaves 20, and the third hits the end and
        // returns false, so 20 pops first.
        assertTrue(COM.RalbeTo.DTSystem.ExecDDLx.scanDB(s, scan, true));
        assertTrue(COM.RalbeTo.DTSystem.ExecDDLx.scanDB(s, scan, false));
        assertFalse(COM.RalbeTo.DTSystem.ExecDDLx.scanDB(s, scan, false));
        assertEquals("20", s.popValue().toString());
        assertEquals("10", s.popValue().toString());
        // A statement program stops at each StackResult, which publishes its result.
        COM.RalbeTo.DTSystem.DBResult query = new COM.RalbeTo.DTSystem.DBResult((byte)0, scan);
        Executable batch = new ExecBatch(new Interpretable[] {new StackResult(query, stnt)}, stnt,
            new COM.RalbeTo.DTSystem.DBResult((byte)1, null));
        // One XRESET call returns 0 and leaves the query as stnt.result.
        assertEquals(0, batch.exec(s, DBSystem.XRESET));
        assertSame(query, stnt.result);
        stnt.remove();
    }
}
