package COM.RalbeTo.DTSystem;

import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.DBSystem.DBValue;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;
import COM.RalbeTo.Dbcp.ServerValue;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A new catalog in a temp folder and sessions on it through DBConnect, driven as SqlServer drives
 * them: prepare, execute with wire values, fetch or the update count, more for the next result of
 * a batch, close.
 */
class SqlRun implements CtlInterface {

    File dir;
    AdmDatabaseDisk db;
    ServerCtl control;

    SqlRun() throws Exception {
        dir = Files.createTempDirectory("sql").toFile();
        db = new AdmDatabaseDisk();
        db.lock(dir, "c", "//localhost:1");
    }

    public Object getCatalog(String name) { return db.isCatalog(name) ? control : null; }
    public ServerConnect getConnect(String u, String p, String d, String o, long f) { return null; }
    public Object getConnection(ClassCtl c) { return null; }
    public long getSessId() { return 1L; }
    public boolean setDirectConnect(boolean d) { return false; }
    public MetaTypes getMetaTypes() { return null; }
    public LinkMessage requestXA(LinkMessage m, ServerConnect c) { return null; }
    public void setSessId(long id) { }

    /**
     * A session of its own server control (which lets the catalog go when the session closes),
     * logging its rows.
     */
    DBConnect connect() throws ServerException {
        control = new ServerCtl(new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0],
            null, null, new Properties()), "", 1L, null) {
            /** The row log of the catalog, as a server session attaches it. */
            public Object setLogLock(DBTransaction t, long timeout) {
                t.attachLog(new File(getPath(3), "log00001.log"), 8448, 0, false);
                return super.setLogLock(t, timeout);
            }
        };
        control.setCatalog(db, null);
        control.setSessId(1L);
        DBConnect c = new DBConnect();
        c.connect(this, null, "c", "adm", "", "", "", 0L);
        return c;
    }

    void close() {
        db.unlock();
        delete(dir);
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    /** A parameter in the wire form a client sends for a Java value (dates as JdbcConnection codes them, zone 0). */
    static ServerValue value(ServerStatement st, Object a) {
        if (a == null) return st.newValue(LinkMessage.VCHAR, (byte) 0, LinkMessage.AMARK, null);
        if (a instanceof Integer || a instanceof Long)
            return st.newValue(a instanceof Long ? LinkMessage.BIGINT : LinkMessage.INT, (byte) 0, (byte) 0,
                Long.valueOf(((Number) a).longValue()));
        if (a instanceof Float || a instanceof Double)
            return st.newValue(a instanceof Float ? LinkMessage.FLOAT : LinkMessage.DOUBLE, (byte) 0, (byte) 0,
                Double.valueOf(((Number) a).doubleValue()));
        if (a instanceof BigDecimal) return st.newValue(LinkMessage.NUMERIC, (byte) 0, (byte) 0, a.toString());
        if (a instanceof String) return st.newValue(LinkMessage.CHAR, (byte) 0, (byte) 0, a);
        if (a instanceof Boolean)
            return st.newValue(LinkMessage.BIT, (byte) 1, (byte) 0, new byte[] {(byte) (((Boolean) a) ? 1 : 0)});
        if (a instanceof byte[]) return st.newValue(LinkMessage.BLOB, (byte) 0, (byte) 0, a);
        java.util.Date d = (java.util.Date) a;
        if (a instanceof java.sql.Time)
            return st.newValue(LinkMessage.DATETIME, LinkMessage.TIME, (byte) 0,
                new int[] {(d.getHours() * 60 + d.getMinutes()) * 60 + d.getSeconds(), 0});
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
        ServerStatement st = c.prepare(sql, 0, 0, 0L);
        try {
            using = st.getUsing();
            ServerValue[] values = new ServerValue[args.length];
            for (int i = 0; i < args.length; i++) values[i] = value(st, args[i]);
            StringBuffer b = new StringBuffer();
            for (int type = st.execute(0, values); type != -1; type = st.more()) {
                if (b.length() > 0) b.append('|');
                if (type == 2) {
                    b.append(st.getUpdateCount());
                    continue;
                }
                if (type == 1) into = st.getInto();
                for (ServerValue[] row; (row = st.fetch()) != null; ) {
                    for (int i = 0; i < row.length; i++)
                        b.append(i == 0 ? "" : ",").append(((DBValue) row[i]).getValue());
                    b.append(';');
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
        try {
            run(c, sql, args);
        }
        catch (ServerException e) {
            return e.flags[0];
        }
        fail(sql);
        return 0;
    }
}
