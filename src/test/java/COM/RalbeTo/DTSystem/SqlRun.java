package COM.RalbeTo.DTSystem;

import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.CatalogHeader;
import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.DBSystem.DBValue;
import COM.RalbeTo.Dbcp.Adm.AdmDatabase;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseFlash;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ProxyDatabase;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;
import COM.RalbeTo.Dbcp.ServerValue;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * A new catalog in a temp folder and sessions on it through DBConnect, driven as SqlServer drives
 * them: prepare, execute with wire values, fetch or the update count, more for the next result of
 * a batch, close.
 */
class SqlRun implements CtlInterface {

    /**
     * The catalog folder, deleted with everything in it by close().
     */
    File dir;
    AdmDatabase db;
    Administrator adm = new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null,
        new Properties());

    /** The catalog the sessions connect to and its name. */
    Catalog served;
    String name = "c";

    /** Roll forward log the sessions write to, null for none. */
    File forward;

    /** The sessions made, closed at the end if a test left them open. */
    Vector open = new Vector();

    SqlRun() throws Exception {
        this(null);
    }

    /** A new catalog folder whose header has the given mode word, or the default one. */
    SqlRun(String mode) throws Exception {
        // The header must exist before the lock below, which reads the mode from it.
        dir = Files.createTempDirectory("sql").toFile();
        if (mode != null) {
            FileWriter w = new FileWriter(new File(dir, CatalogHeader.HEADER_FILE));
            w.write("mode=" + mode + "\n");
            w.close();
        }
        // The disk catalog is locked under a server address of its own, which close() releases
        // before the folder goes.
        AdmDatabaseDisk disk = new AdmDatabaseDisk();
        disk.lock(dir, name, "//localhost:1");
        served = db = disk;
    }

    /**
     * The catalog kept in memory instead, as a server in flash mode keeps it, served under the
     * catalog name the first user is given.
     */
    void flash() throws Exception {
        // The disk lock is let go first so that the memory catalog can lock the same folder.
        db.unlock();
        Properties p = new Properties();
        p.setProperty("mode", "flash");
        adm = new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null, p);
        db = new AdmDatabaseFlash();
        db.init(adm, dir, 0, 0L, false);
        db.lockDatabase("//localhost:1");
        // The name a DBConnect uses when none is given, so that connect() finds the catalog by it.
        name = new DBConnect().catalogName;
        served = new ProxyDatabase(db) {
            public String getCatalogName() { return name; }
        };
    }

    /** Each session has its own server control of the catalog, which lets it go when the session closes. */
    public Object getCatalog(String name) {
        // An unknown catalog name gives null to the caller.
        if (!served.isCatalog(name)) return null;
        ServerCtl control = new ServerCtl(adm, "", 1L, null) {
            /**
             * The row log of the catalog, as a server session attaches it, after the forward log
             * if one is kept (the first log is the one recover() replays).
             */
            public Object setLogLock(DBTransaction t, long timeout) {
                // The forward log goes first, so a recover() replays it and not the row log.
                if (forward != null) t.attachLog(forward, 0x4200, 0, false);
                t.attachLog(new File(getPath(3), "log00001.log"), 8448, 0, false);
                return super.setLogLock(t, timeout);
            }
        };
        // Each session gets its own control, never one shared between sessions.
        control.setCatalog(served, null);
        control.setSessId(1L);
        return control;
    }
    /**
     * The members below are not used by these sessions and return empty values.
     */
    public ServerConnect getConnect(String u, String p, String d, String o, long f) { return null; }
    public Object getConnection(ClassCtl c) { return null; }
    public long getSessId() { return 1L; }
    public boolean setDirectConnect(boolean d) { return false; }
    public MetaTypes getMetaTypes() { return null; }
    public LinkMessage requestXA(LinkMessage m, ServerConnect c) { return null; }
    public void setSessId(long id) { }

    DBConnect connect() throws ServerException {
        return connect("adm", "");
    }

    /** A session of a user, logged in with the password coded for the link, as a client sends it. */
    DBConnect connect(String user, String password) throws ServerException {
        DBConnect c = new DBConnect();
        // The sign bit of the key is cleared so that the code gets a non-negative int.
        c.connect(this, null, name, user,
            DBSystem.code(password, (int) served.getEncryptDecrypt(Catalog.DBCP_ENCRYPT) & 0x7fffffff, 1), "", "", 0L);
        // Kept so that close() can end it if the test does not.
        open.addElement(c);
        return c;
    }

    void close() {
        // a failed test leaves no session that holds locks
        for (int i = 0; i < open.size(); i++)
            try {
                DBConnect c = (DBConnect) open.elementAt(i);
                // Only a session that still has its control is closed; an exception is ignored so
                // that the remaining sessions still close.
                if (c.control != null) c.close(true, true);
            }
            catch (ServerException e) {
            }
        // The lock goes before the folder, which is deleted with everything in it.
        db.unlock();
        delete(dir);
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles() gives null for a plain file, so the recursion ends at files.
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    /** A parameter in the wire form a client sends for a Java value (dates as JdbcConnection codes them, zone 0). */
    static ServerValue value(ServerStatement st, Object a) {
        // A null is sent as VCHAR with the AMARK flag and no value.
        if (a == null) return st.newValue(LinkMessage.VCHAR, (byte) 0, LinkMessage.AMARK, null);
        // Integer and Long both travel as a Long; only the wire type tells them apart.
        if (a instanceof Integer || a instanceof Long)
            return st.newValue(a instanceof Long ? LinkMessage.BIGINT : LinkMessage.INT, (byte) 0, (byte) 0,
                Long.valueOf(((Number) a).longValue()));
        if (a instanceof Float || a instanceof Double)
            return st.newValue(a instanceof Float ? LinkMessage.FLOAT : LinkMessage.DOUBLE, (byte) 0, (byte) 0,
                Double.valueOf(((Number) a).doubleValue()));
        if (a instanceof BigDecimal) return st.newValue(LinkMessage.NUMERIC, (byte) 0, (byte) 0, a.toString());
        if (a instanceof String) return st.newValue(LinkMessage.CHAR, (byte) 0, (byte) 0, a);
        // A BIT carries one byte, 1 for true and 0 for false.
        if (a instanceof Boolean)
            return st.newValue(LinkMessage.BIT, (byte) 1, (byte) 0, new byte[] {(byte) (((Boolean) a) ? 1 : 0)});
        if (a instanceof byte[]) return st.newValue(LinkMessage.BLOB, (byte) 0, (byte) 0, a);
        // Any other type must be a Date, or this throws ClassCastException.
        java.util.Date d = (java.util.Date) a;
        // Seconds of the day, for example 10:11:12 gives (10 * 60 + 11) * 60 + 12 = 36672.
        if (a instanceof java.sql.Time)
            return st.newValue(LinkMessage.DATETIME, LinkMessage.TIME, (byte) 0,
                new int[] {(d.getHours() * 60 + d.getMinutes()) * 60 + d.getSeconds(), 0});
        // Months from year 0 with a 0-based month, and whole days before the date in seconds. For
        // example 2001-03-01 gives 2001 * 12 + 2 = 24014 and 0.
        int months = (d.getYear() + 1900) * 12 + d.getMonth(), days = (d.getDate() - 1) * 86400;
        if (a instanceof java.sql.Date)
            return st.newValue(LinkMessage.DATETIME, LinkMessage.DATE, (byte) 0, new int[] {months, days});
        return st.newValue(LinkMessage.DATETIME, LinkMessage.TIMESTAMP, (byte) 0, new int[] {months,
            days + (d.getHours() * 60 + d.getMinutes()) * 60 + d.getSeconds(), ((java.sql.Timestamp) a).getNanos()});
    }

    /**
     * Runs a statement with parameters; each result of it (a batch gives several) reads as its rows,
     * values by ',' and rows by ';', or as its update count, and results are split by '|'.
     */
    static String run(DBConnect c, String sql, Object... args) throws ServerException {
        // The statement is closed in the finally block whatever the outcome.
        ServerStatement st = c.prepare(sql, 0, 0, 0L);
        try {
            using = st.getUsing();
            ServerValue[] values = new ServerValue[args.length];
            for (int i = 0; i < args.length; i++) values[i] = value(st, args[i]);
            StringBuffer b = new StringBuffer();
            // execute() gives the kind of the first result and more() gives the next one, until
            // -1.
            for (int type = st.execute(0, values); type != -1; type = st.more()) {
                if (b.length() > 0) b.append('|');
                // Kind 2 is an update count and has no rows.
                if (type == 2) {
                    b.append(st.getUpdateCount());
                    continue;
                }
                // Only kind 1 results set into, so into keeps the columns of the last such result.
                if (type == 1) into = st.getInto();
                for (ServerValue[] row; (row = st.fetch()) != null; ) {
                    for (int i = 0; i < row.length; i++)
                        b.append(i == 0 ? "" : ",").append(((DBValue) row[i]).getValue());
                    b.append(';');
                    // Kind 3 gives one row only.
                    if (type == 3) break;
                }
            }
            return b.toString();
        }
        finally {
            st.close();
        }
    }

    /** The descriptions SqlServer sends of the last statement: of its parameters, of its columns. */
    static ServerDescr[] using, into;

    /** The names and wire types of descriptions. */
    static String names(ServerDescr[] d) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < d.length; i++)
            b.append(i == 0 ? "" : ",").append(d[i].getName()).append(' ').append(d[i].getType() & 0xff);
        return b.toString();
    }

    /** The error code a statement fails with. */
    static int error(DBConnect c, String sql, Object... args) {
        // The first flag of the exception holds the error code.
        return failure(c, sql, args).flags[0];
    }

    /** The error a statement fails with. */
    static ServerException failure(DBConnect c, String sql, Object... args) {
        try {
            run(c, sql, args);
        }
        catch (ServerException e) {
            return e;
        }
        // fail() throws, so the null is never returned.
        fail(sql);
        return null;
    }
}
