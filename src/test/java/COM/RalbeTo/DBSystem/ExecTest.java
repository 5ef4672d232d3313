/*
 * Builds a five-row employee table with an index on its boss column, wires operator trees over it,
 * and reads each result through rows, which calls exec with 512 once, then exec with 1 until a
 * nonzero code, and asserts that code is DBEOF. Extra cursors over the same catalog entry come
 * from table and are chained on stnt.head, so self-joins and recursive walks each scan their own
 * cursor and tearDown frees them all through stnt.remove.
 */
package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Operators wired as DTCompile.compile (and DTAgg, SetComponent) wire them, over a real table with
  * an index, fetched as DBStatement fetches: exec 512, then exec 1 until it ends. */
public class ExecTest extends Scratch {

    DBStnt stnt;
    DBMetaVariable meta;

    // emp with an index on boss
    @Before
    public void setUp() throws Exception {
        stnt = new DBStnt(session);
        // Index record length 14 is the 5-byte key plus 9; the sort record below follows the same
        // pattern: 31 = 5 + 2 + 5 + 10 + 9.
        DBMetaKeyed ndx = new DBMetaKeyed(new DBTableId("db", "cat", 9, 2), "", "emp.ndx", 512, 14,
            0, 0, null, 0, new KeyDescr[] {new KeyDescr((byte)19, 5, 16, true)}, 1);
        // The index is the table's only key, so each table made from this meta has it as head,
        // used below as b.head.
        meta = new DBMetaVariable(new DBTableId("db", "cat", 8, 1), "", "emp.tab", 512, 21, 1, 64,
            null, new ColDescr[] {NAME, ID, BOSS}, new DBMeta[] {ndx}, 1);
        // table leaves this first cursor unopened because the chain was empty, so it is opened
        // here with mode 3 to take the inserts; later cursors are opened with 2.
        DBTable t = table();
        t.open(3);
        // Ids run 1 to 5, so A is the root, B and C report to 1, and D and E report to 2; every
        // expected string below follows from this tree.
        String[] names = {"A", "B", "C", "D", "E"};
        Long[] boss = {null, 1L, 1L, 2L, 2L};
        for (int i = 0; i < names.length; i++) {
            assertEquals(0, insert(t, names[i], i + 1, boss[i]));
        }
    }

    @After
    public void tearDown() throws Exception {
        stnt.remove();
    }

    DBTable table() throws DBException {
        DBTable t = meta.makeTable(stnt, 0);
        t.link = stnt.head;
        stnt.head = t;
        if (stnt.head.link != null) t.open(2);
        return t;
    }

    /**
     * Instantiates a StackOp class of this package by name and sets its code; per the test
     * comments, StackComp 2 is equality, 4 is greater than and 5 is inequality.
     */
    static StackOp op(String name, int code) throws Exception {
        StackOp o = (StackOp)Class.forName("COM.RalbeTo.DBSystem." + name).newInstance();
        o.set((byte)code);
        return o;
    }

    static Interpretable lit(int t, Object o) {
        return new StackLiteral(new ValueDescr((byte)t, o));
    }

    static Interpretable load(Bufferable b, ColDescr c) {
        return new StackBuffer(b, c, 1);
    }

    /** All rows of a query, the values of a row joined by commas (null for a mark). */
    static String rows(Executable q) throws DBException {
        // Each row's values are popped last to first into v, so they print in push order and the
        // stack is empty before the next row; a nonzero code from exec 512 skips the loop and
        // fails the assertion.
        ValueStack s = new ValueStack();
        StringBuffer b = new StringBuffer();
        int ret = q.exec(s, 512);
        while (ret == 0 && (ret = q.exec(s, 1)) == 0) {
            Value[] v = new Value[s.size()];
            for (int i = v.length; i-- > 0;) v[i] = s.popValue();
            for (int i = 0; i < v.length; i++)
                b.append(i > 0 ? "," : b.length() > 0 ? " " : "").append(v[i].getMark() == 0 ? v[i].toString() : "null");
        }
        assertEquals(DBSystem.DBEOF, ret);
        return b.toString();
    }

    @Test
    public void scanIndexProductOuterUnion() throws Exception {
        // b is a second cursor over e's table, so joins pair each row with every row.
        DBTable e = stnt.head, b = table();
        // scan with a predicate: name where id > 2
        assertEquals("C D E", rows(new ExecExec(new ExecProd(new Executable[] {new ExecBlock(e)},
            new Interpretable[] {load(e, ID), lit(19, 2L), op("StackComp", 4)}, -1),
            new Interpretable[] {load(e, NAME)})));
        // index range: boss = 2 and id <> 5 through the index on boss
        Interpretable[] has = {load(b, ID), lit(19, 5L), op("StackComp", 5)};
        // Key 2 finds D and E on the boss index, and id <> 5 drops E.
        assertEquals("D,4", rows(new ExecExec(new ExecIndex(b, b.head, new Interpretable[] {lit(19, 2L)}, has),
            new Interpretable[] {load(b, NAME), load(b, ID)})));
        // no key: all rows in index order, the marked boss first
        assertEquals("A B C D E", rows(new ExecExec(new ExecIndex(b, b.head, null, null),
            new Interpretable[] {load(b, NAME)})));
        // product: employee and boss
        Interpretable[] join = {load(e, BOSS), load(b, ID), op("StackComp", 2)};
        // A's marked boss matches no id, so A drops out.
        assertEquals("B,A C,A D,B E,B", rows(new ExecExec(new ExecProd(new Executable[] {new ExecBlock(e),
            new ExecBlock(b)}, join, -1), new Interpretable[] {load(e, NAME), load(b, NAME)})));
        // outer product: the padded side is saved into a buffer, pad marks it
        ValueBuffer pb = new ValueBuffer(1);
        // pb starts as Z, so the A,null result shows that the pad program overwrote it.
        pb.putValue(new ValueDescr((byte)69, "Z"), 0, 0);
        Executable padded = new ExecSave(new ExecProd(new Executable[] {new ExecBlock(b)}, join, -1),
            new Interpretable[] {load(b, NAME), new StackBuffer(pb, 0, 2)});
        // No inner row matches A, so the pad program stores the marked literal into pb and A
        // prints null; every other row gets its boss's name, saved by ExecSave.
        assertEquals("A,null B,A C,A D,B E,B", rows(new ExecExec(new ExecOuter(new ExecBlock(e), padded,
            new Interpretable[] {new StackLiteral(new ValueDescr((byte)69, (byte)2)), new StackBuffer(pb, 0, 2)}),
            new Interpretable[] {load(e, NAME), new StackBuffer(pb, 0, 1)})));
        // union of a scan and an index range, stored into the union buffer
        ValueBuffer ub = new ValueBuffer(1);
        // The first branch keeps only id 1 (A) against 2, and the second gives D and E by key 2;
        // each branch has its own load program, both share the store into ub, and the outer
        // program reads ub.
        assertEquals("A D E", rows(new ExecExec(new ExecUnion(new Executable[] {
            new ExecProd(new Executable[] {new ExecBlock(e)}, new Interpretable[] {load(e, ID), lit(19, 2L), op("StackComp", 1)}, -1),
            new ExecIndex(b, b.head, new Interpretable[] {lit(19, 2L)}, null)},
            new Interpretable[][] {{load(e, NAME)}, {load(b, NAME)}}, new Interpretable[] {new StackBuffer(ub, 0, 2)}),
            new Interpretable[] {new StackBuffer(ub, 0, 1)})));
        // an empty branch and ExecNil end cleanly
        assertEquals("", rows(new ExecUnion(new Executable[] {new ExecNil()}, new Interpretable[][] {{}}, new Interpretable[0])));
    }

    @Test
    public void groupingAndAggregates() throws Exception {
        DBTable e = stnt.head;
        // select boss, count(*), sum(id), max(name) group by boss having sum(id) > 2, as DTAgg
        // compiles it: rel = boss, rank, id, name; the sort groups on boss and rank
        BufferStack rel = new BufferStack(4), acc = new BufferStack(3);
        KeyDescr[] k = {new KeyDescr((byte)19, 5, 0, true), new KeyDescr((byte)1, 2, 1, true),
            new KeyDescr((byte)19, 5, 2, true), new KeyDescr((byte)69, 10, 3, true)};
        Sortable sort = new DBMetaKeyed(new DBTableId("db", "cat", 10, 2), "", "_g.ndx", 512, 31,
            0, 0, null, 0, 2, k, 1).makeSortable(stnt, 0);
        ValueBuffer out = new ValueBuffer(4);
        Interpretable[] operands = {load(e, BOSS), new StackCtl(1, 1), load(e, ID), load(e, NAME)};
        // StackAgg with true accumulates count, sum of id and max of name; eval reads them with
        // false and stores into out last to first, so out holds boss, count, sum and max.
        Interpretable[] total = {new StackAgg(acc, 0, (byte)20, (byte)6, true),
            new StackBuffer(rel, 2, 1), new StackAgg(acc, 1, (byte)19, (byte)1, true),
            new StackBuffer(rel, 3, 1), new StackAgg(acc, 2, (byte)69, (byte)3, true)};
        Interpretable[] eval = {new StackBuffer(rel, 0, 1), new StackAgg(acc, 0, (byte)20, (byte)6, false),
            new StackAgg(acc, 1, (byte)20, (byte)1, false), new StackAgg(acc, 2, (byte)69, (byte)3, false),
            new StackBuffer(out, 3, 2), new StackBuffer(out, 2, 2), new StackBuffer(out, 1, 2), new StackBuffer(out, 0, 2)};
        // The null-boss group has sum 1 and fails > 2; boss 1 has B and C (sum 5, max C); boss 2
        // has D and E (sum 9, max E).
        Interpretable[] having = {new StackBuffer(rel, 1, 1), new StackAgg(acc, 1, (byte)20, (byte)1, false),
            lit(19, 2L), op("StackComp", 4), op("StackLog", 1)};
        Interpretable[] sel = {new StackBuffer(out, 0, 1), new StackBuffer(out, 1, 1),
            new StackBuffer(out, 2, 1), new StackBuffer(out, 3, 1)};
        // REWINDABLE lets the second rows call reopen the group through exec 512 and get the same
        // rows.
        Executable group = new ExecGroup(new ExecBlock(e), operands, eval, having, total, null, sort,
            acc, rel, -3, ExecAgg.REWINDABLE);
        assertEquals("1,2,5,C 2,2,9,E", rows(new ExecExec(group, sel)));
        // again after a reset, and a count(distinct boss) over all rows with no grouping column
        assertEquals("1,2,5,C 2,2,9,E", rows(new ExecExec(group, sel)));
        BufferStack rel2 = new BufferStack(1), acc2 = new BufferStack(1);
        Sortable ds = new DBMetaKeyed(new DBTableId("db", "cat", 11, 2), "", "_d.ndx", 512, 14,
            0, 0, null, 0, 0, new KeyDescr[] {k[0]}, 1).makeSortable(stnt, 0);
        Executable cd = new ExecGroup(new ExecBlock(e), new Interpretable[] {load(e, BOSS)},
            new Interpretable[] {new StackAgg(acc2, 0, (byte)20, (byte)5, false)}, null, null,
            new Interpretable[] {new StackBuffer(rel2, 0, 1), new StackAgg(acc2, 0, (byte)19, (byte)5, true)},
            ds, acc2, rel2, -3, ExecAgg.REWINDABLE);
        // The distinct non-null bosses are 1 and 2, so the count is 2.
        assertEquals("2", rows(cd));
        // without sorting: count(*), avg(id) where id > 9 gives its one row over no rows
        Executable agg = new ExecAgg(new ExecProd(new Executable[] {new ExecBlock(e)},
            new Interpretable[] {load(e, ID), lit(19, 9L), op("StackComp", 4)}, -1),
            new Interpretable[] {new StackAgg(acc, 0, (byte)20, (byte)6, false), new StackAgg(acc, 1, (byte)49, (byte)2, false)},
            null, new Interpretable[] {new StackAgg(acc, 0, (byte)20, (byte)6, true), load(e, ID),
            new StackAgg(acc, 1, (byte)19, (byte)2, true)}, acc, null, ExecAgg.REWINDABLE);
        // No id exceeds 9, yet one row comes out: count 0 and a marked average.
        assertEquals("0,null", rows(agg));
    }

    @Test
    public void connectBy() throws Exception {
        // start scans e, and connect scans its own cursor c.
        DBTable e = stnt.head, c = table();
        // start with boss is null connect by boss = prior id; save holds name, id per level
        BufferStack save = new BufferStack(2);
        Executable start = new ExecProd(new Executable[] {new ExecBlock(e)},
            new Interpretable[] {load(e, BOSS), op("StackMarked", 6)}, -1);
        Executable connect = new ExecProd(new Executable[] {new ExecBlock(c)},
            new Interpretable[] {load(c, BOSS), new StackBuffer(save, 1, 1), op("StackComp", 2)}, -1);
        Executable walk = new ExecRecursive(start, connect,
            new Interpretable[] {load(e, NAME), new StackBuffer(save, 0, 2), load(e, ID), new StackBuffer(save, 1, 2)},
            new Interpretable[] {load(c, NAME), new StackBuffer(save, 0, 2), load(c, ID), new StackBuffer(save, 1, 2)},
            save);
        // Depth first, so D and E (under B) come before C; the output shows the second value as
        // depth and the third as path, e.g. D at 3 with /A/B/D.
        assertEquals("A,1,/A B,2,/A/B D,3,/A/B/D E,3,/A/B/E C,2,/A/C", rows(new ExecExec(walk,
            new Interpretable[] {new StackBuffer(save, 0, 1), new StackSet(1, save),
            new StackSet(2, save, new Interpretable[] {lit(66, "/"), new StackBuffer(save, 0, 1), op("StackString", 1)})})));
    }

    @Test
    public void statementBatch() throws Exception {
        DBTable e = stnt.head;
        // a batch of a query and a statement with no rows, driven by DBStatement
        Executable query = new ExecExec(new ExecIndex(e, e.head, new Interpretable[] {lit(19, 1L)},
            new Interpretable[] {load(e, BOSS), lit(19, 1L), op("StackComp", 2)}),
            new Interpretable[] {load(e, NAME), load(e, ID)});
        // A query result over boss = 1, an op 2 result with no rows, then a closing op 1 result.
        stnt.exec = new ExecBatch(new Interpretable[] {
            new StackResult(new COM.RalbeTo.DTSystem.DBResult((byte)0, query), stnt),
            new StackResult(new COM.RalbeTo.DTSystem.DBResult((byte)2, new ExecNil()), stnt)},
            stnt, new COM.RalbeTo.DTSystem.DBResult((byte)1, null));
        DBStatement st = new DBStatement(null, 1, stnt, null);
        // fetch yields B2 then C3, each name followed by its id.
        assertEquals(1, st.execute(0, null));
        StringBuffer b = new StringBuffer();
        COM.RalbeTo.Dbcp.ServerValue[] row;
        while ((row = st.fetch()) != null)
            b.append(((DBValue)row[0]).getValue()).append(((DBValue)row[1]).getValue());
        assertEquals("B2C3", b.toString());
        // The second StackResult makes more return 2; after that, more gives -1 and the closing
        // result stays in stnt.result.
        assertEquals(2, st.more());
        assertEquals(-1, st.more());
        assertEquals(1, ((COM.RalbeTo.DTSystem.DBResult)stnt.result).op);
    }
}
