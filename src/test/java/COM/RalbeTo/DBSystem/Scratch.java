package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * A scratch database folder and sessions on it for the tests below the catalog. The server control
 * is a stand-in that gives the folder as every path; setLogLock attaches the folder's rollback log
 * as the server does.
 */
class Scratch {

    /** A new empty folder. */
    static File folder(String prefix) throws IOException {
        File dir = File.createTempFile(prefix, "");
        dir.delete();
        dir.mkdir();
        return dir;
    }

    /** Deletes the folder with its files. */
    static void delete(File dir) {
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /** A session on dir; setLogLock answers a lock session of lockMode (0: none). */
    static DBSession session(final File dir, final int lockMode) {
        if (DBSystem.statistics == null) DBSystem.statistics = new DBStatistics();
        final Object monitor = dir.getAbsolutePath().intern();
        final DBSession session = new DBSession();
        session.control = (DBCtl)Proxy.newProxyInstance(DBCtl.class.getClassLoader(),
            new Class[] {DBCtl.class}, (p, m, a) -> {
                String n = m.getName();
                if (n.equals("setLogLock")) {
                    ((DBTransaction)a[0]).attachLog(new File(dir, "log00001.log"), 0x2100, 0, false);
                    return lockMode == 0 ? null : DBLock.lockSession(session.control, 0, lockMode, 0x10000);
                }
                return n.equals("getPath") ? dir : n.equals("getCatalogMonitor") ? monitor
                    : m.getReturnType() == int.class ? (Object)0 : m.getReturnType() == long.class ? (Object)0L
                    : m.getReturnType() == boolean.class ? (Object)false : null;
            });
        return session;
    }
}
