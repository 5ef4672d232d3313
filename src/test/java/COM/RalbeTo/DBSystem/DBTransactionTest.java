package COM.RalbeTo.DBSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Commit, rollback and crash recovery through DBSession/DBTransaction with the file log
 * (DBTableLog over DBFileLog), and memory tables with the memory log (DBLogCache).
 */
public class DBTransactionTest {

    // file table: status byte, one locator slot, one int column (mark + 4 bytes)
    static final ColDescr[] COLS = {new ColDescr((byte)69, 10, 1), new ColDescr((byte)19, 5, 11)};
    // memory table: values by column number
    static final ColDescr[] MEM = {new ColDescr((byte)69, 10, 0), new ColDescr((byte)19, 5, 1)};

    File dir;
    Vector sessions = new Vector();

    @Before
    public void setUp() throws Exception {
        dir = File.createTempFile("dbtrans", "");
        dir.delete();
        dir.mkdir();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = 0; i < sessions.size(); i++) ((DBSession)sessions.elementAt(i)).remove();
        DBSystem.getResourceTab().clear();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /** A session of a disk (cacheMode 0) or memory (cacheMode 1) catalog in dir, with its log. */
    static DBSession session(final File dir, int cacheMode) throws DBException {
        if (DBSystem.statistics == null) DBSystem.statistics = new DBStatistics();
        final Object monitor = dir.getAbsolutePath().intern();
        DBSession session = new DBSession();
        session.cacheMode = cacheMode;
        session.control = (DBCtl)Proxy.newProxyInstance(DBCtl.class.getClassLoader(),
            new Class[] {DBCtl.class}, (p, m, a) -> {
                String n = m.getName();
                if (n.equals("setLogLock")) {
                    // as the server does: the rollback log of the catalog, no row locks
                    ((DBTransaction)a[0]).attachLog(new File(dir, "log00001.log"), 0x2100, 0, false);
                    return null;
                }
                return n.equals("getPath") ? dir : n.equals("getCatalogMonitor") ? monitor
                    : m.getReturnType() == int.class ? (Object)0 : m.getReturnType() == long.class ? (Object)0L
                    : m.getReturnType() == boolean.class ? (Object)false : null;
            });
        session.startTransactions(null);
        return session;
    }

    DBSession session(int cacheMode) throws DBException {
        DBSession s = session(dir, cacheMode);
        sessions.addElement(s);
        return s;
    }

    /** Open the test table in a new statement of the session. */
    static DBTable open(DBSession session, boolean memory) throws DBException {
        DBStnt stnt = new DBStnt(null);
        session.addStnt(stnt);
        DBMetaVariable meta = memory
            ? new DBMetaVariable(new DBTableId("db", "cat", 7, 1), "", "m.tab", 512, 16, 1, 32, null, MEM, null, 2)
            : new DBMetaVariable(new DBTableId("db", "cat", 7, 1), "", "t.tab", 512, 16, 1, 32, null, COLS, null, 1);
        DBTable t = meta.makeTable(stnt, DBTable.UPDATE | DBTable.DELETE | DBTable.INSERT);
        t.link = stnt.head;
        stnt.head = t;
        stnt.open();
        return t;
    }

    static long insert(DBTable t, String s, long n) throws DBException {
        ColDescr[] c = t.getMeta().cols;
        assertEquals(0, t.appendBase(true));
        c[0].putValue(t, new ValueDescr((byte)69, s), true);
        c[1].putValue(t, new ValueDescr((byte)19, new Long(n)), false);
        assertEquals(0, t.insertBase());
        return t.getRowId();
    }

    static void update(DBTable t, long id, String s) throws DBException {
        assertEquals(0, t.fetchRow(id, true));
        t.getMeta().cols[0].putValue(t, new ValueDescr((byte)69, s), true);
        assertEquals(0, t.updateBase());
    }

    static void delete(DBTable t, long id) throws DBException {
        assertEquals(0, t.fetchRow(id, true));
        assertEquals(0, t.purgeBase());
    }

    static String rows(DBTable t) throws DBException {
        ColDescr[] c = t.getMeta().cols;
        StringBuffer b = new StringBuffer();
        t.reset();
        while (t.fetchNext(false) == 0)
            b.append(c[0].getValue(t, true)).append('=').append(c[1].getValue(t, false)).append(' ');
        return b.toString().trim();
    }

    /** Rows a file table has on disk, read in a session of its own. */
    String diskRows() throws DBException {
        DBSession s = session(dir, 0);
        DBTable t = open(s, false);
        String r = rows(t);
        t.stnt.remove();
        s.remove();
        return r;
    }

    @Test
    public void commitKeepsAndRollbackUndoes() throws Exception {
        DBSession s = session(0);
        DBTable t = open(s, false);
        long a = insert(t, "a", 1);
        long b = insert(t, "b", 2);
        assertTrue(s.commitSession());
        assertFalse(s.transaction.active);

        // a second transaction: changed, then rolled back
        insert(t, "c", 3);
        update(t, a, "a2");
        delete(t, b);
        assertEquals("a2=1 c=3", rows(t));
        assertTrue(s.rollbackSession());
        assertEquals("a=1 b=2", rows(t));

        // a third one after the rollback commits; a rollback with nothing logged changes nothing
        update(t, b, "b3");
        assertTrue(s.commitSession());
        assertFalse(s.rollbackSession());
        t.stnt.remove();
        assertEquals("a=1 b3=2", diskRows());
    }

    /**
     * Child process: commits a, b, then changes the table without commit and ends at once; with
     * "rollback" it deletes the first row, rolls back and ends.
     */
    public static void main(String[] args) throws Exception {
        DBSession s = session(new File(args[0]), 0);
        DBTable t = open(s, false);
        if (args.length > 1) {
            t.fetchNext(true);
            assertEquals(0, t.purgeBase());
            s.rollbackSession();
        } else {
            long a = insert(t, "a", 1);
            long b = insert(t, "b", 2);
            s.commitSession();
            update(t, b, "b1");
            s.commitSession();
            insert(t, "r", 9);
            s.rollbackSession();
            insert(t, "c", 3);
            update(t, a, "a2");
            delete(t, b);
            for (int i = 0; i < 40; i++) insert(t, "x" + i, i);
        }
        // the statement ends, so its changed pages are written (the log first)
        t.stnt.remove();
        Runtime.getRuntime().halt(0);
    }

    void child(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = getClass().getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** Recovery as at a start after a crash: the catalog's table is open, then the log is read. */
    String recover(boolean undo) throws Exception {
        DBSession r = session(dir, 0);
        DBTable t = open(r, false);
        assertEquals(undo, r.transaction.recover(null));
        String rows = rows(t);
        t.stnt.remove();
        r.remove();
        return rows;
    }

    @Test
    public void recoveryAfterUnclosedRun() throws Exception {
        child(dir.getPath());
        // the changes of the unended transaction reached the file (x0 took b's slot)
        assertTrue(diskRows().startsWith("a2=1 x0=0 c=3 x1=1"));
        assertEquals("a=1 b1=2", recover(true));
        // the log was cleared: a second recovery finds nothing to undo
        assertEquals("a=1 b1=2", recover(false));

        // a run that ends right after a rollback: the abort record is in the log, nothing is
        // undone twice
        child(dir.getPath(), "rollback");
        assertEquals("a=1 b1=2", recover(false));
    }

    @Test
    public void memoryTable() throws Exception {
        DBSession s = session(1);
        DBTable t = open(s, true);
        long a = insert(t, "a", 1);
        long b = insert(t, "b", 2);
        assertTrue(s.commitSession());
        t.stnt.remove();
        assertFalse(new File(dir, "m.tab").exists());

        // the rows stay for the next statement
        t = open(s, true);
        assertEquals("a=1 b=2", rows(t));
        insert(t, "c", 3);
        update(t, a, "a2");
        delete(t, b);
        assertEquals("a2=1 c=3", rows(t));
        assertTrue(s.rollbackSession());
        assertEquals("a=1 b=2", rows(t));
        assertEquals(0, t.fetchRow(b, false));
    }
}
