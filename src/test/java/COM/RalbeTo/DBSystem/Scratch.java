package COM.RalbeTo.DBSystem;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;

/**
 * A scratch database folder and sessions on it for the tests below the catalog. The server control
 * is a stand-in that gives the folder as every path; setLogLock attaches the folder's rollback log
 * as the server does. A test that extends it gets a folder and a session on it for each test, and
 * the emp table's columns.
 */
public class Scratch {

    File dir;
    DBSession session;

    // emp: name (long varchar slot), id, boss
    static final ColDescr NAME = new ColDescr((byte)69, 10, 1), ID = new ColDescr((byte)19, 5, 11),
        BOSS = new ColDescr((byte)19, 5, 16);

    @Before
    public void makeScratch() throws Exception {
        // Each test class gets its own uniquely named folder.
        dir = folder("db" + getClass().getSimpleName());
        session = session(dir, 0);
    }

    @After
    public void removeScratch() throws Exception {
        // The session is removed before its folder is deleted.
        DBSession.remove(session);
        delete(dir);
    }

    /** A table of meta on a new statement of the session, at its head: made (opt 3) or opened with the statement. */
    DBTable openTable(DBMetaVariable meta, int opt) throws DBException {
        DBStnt stnt = new DBStnt(null);
        stnt.session = session;
        DBTable t = meta.makeTable(stnt, 0);
        // Tables of a statement are chained through link from head.
        t.link = stnt.head;
        stnt.head = t;
        // Opt 3 opens only this table. Otherwise the statement opens its chained tables.
        if (opt == 3) t.open(3);
        else stnt.open();
        return t;
    }

    /** Appends an emp row; returns what insertBase answers. */
    static int insert(DBTable t, String name, long id, Long boss) throws DBException {
        assertEquals(0, t.appendBase(true));
        NAME.putValue(t, new ValueDescr((byte)69, name), true);
        ID.putValue(t, new ValueDescr((byte)19, new Long(id)), false);
        BOSS.putValue(t, new ValueDescr((byte)19, boss), false);
        // The result of insertBase is returned, not asserted, so a test can check for DBDUPLICATE.
        return t.insertBase();
    }

    /** A new empty folder. */
    static File folder(String prefix) throws IOException {
        File dir = File.createTempFile(prefix, "");
        // createTempFile reserves a unique name. The file is deleted and a folder made under that
        // name.
        dir.delete();
        dir.mkdir();
        return dir;
    }

    /** Deletes the folder with its files. */
    static void delete(File dir) {
        // Only the files directly inside dir are deleted.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /** A session on dir; setLogLock answers a lock session of lockMode (0: none). */
    static DBSession session(final File dir, final int lockMode) {
        // The statistics are shared by every session and made only once.
        if (DBSystem.statistics == null) DBSystem.statistics = new DBStatistics();
        // intern gives equal paths one monitor object, so sessions on the same folder share a
        // catalog monitor.
        final Object monitor = dir.getAbsolutePath().intern();
        final DBSession session = new DBSession();
        session.control = (DBCtl)Proxy.newProxyInstance(DBCtl.class.getClassLoader(),
            new Class[] {DBCtl.class}, (p, m, a) -> {
                String n = m.getName();
                if (n.equals("setLogLock")) {
                    ((DBTransaction)a[0]).attachLog(new File(dir, "log00001.log"), 0x2100, 0, false);
                    return lockMode == 0 ? null : DBLock.lockSession(session.control, 0, lockMode, 0x10000);
                }
                // Every other method answers 0, 0L, false or null to match its return type, so a
                // primitive result is never unboxed from null.
                return n.equals("getPath") ? dir : n.equals("getCatalogMonitor") ? monitor
                    : m.getReturnType() == int.class ? (Object)0 : m.getReturnType() == long.class ? (Object)0L
                    : m.getReturnType() == boolean.class ? (Object)false : null;
            });
        return session;
    }
}
