package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBValue;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;
import COM.RalbeTo.Dbcp.ServerValue;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClassTest {

    File dir;
    AdmDatabaseDisk db;
    ServerCtl control;

    class Ctl implements CtlInterface {
        public Object getCatalog(String name) { return db.isCatalog(name) ? control : null; }
        public ServerConnect getConnect(String u, String p, String d, String o, long f) { return null; }
        public Object getConnection(ClassCtl c) { return null; }
        public long getSessId() { return 1L; }
        public boolean setDirectConnect(boolean d) { return false; }
        public MetaTypes getMetaTypes() { return null; }
        public LinkMessage requestXA(LinkMessage m, ServerConnect c) { return null; }
        public void setSessId(long id) { }
    }

    static final String POINT =
        "package demo;\n"
        + "public class Point implements java.io.Serializable {\n"
        + "  public int x, y;\n"
        + "  public Point(int x, int y) { this.x = x; this.y = y; }\n"
        + "  public int total() { return x + y; }\n"
        + "  public void move(int d) { x += d; }\n"
        + "  public static int plus(int a, int b) { return a + b; }\n"
        + "  public static int ratio(int a, int b) { return a / b; }\n"
        + "}\n";

    @Before
    public void open() throws Exception {
        dir = Files.createTempDirectory("cls").toFile();
        File src = new File(dir, "Point.java");
        FileWriter w = new FileWriter(src);
        w.write(POINT);
        w.close();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        db = new AdmDatabaseDisk();
        db.lock(dir, "c", "//localhost:1");
    }

    @After
    public void clean() {
        db.unlock();
        delete(dir);
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    DBConnect connect() throws ServerException {
        control = new ServerCtl(new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0],
            null, null, new Properties()), "", 1L, null);
        control.setCatalog(db, null);
        control.setSessId(1L);
        DBConnect c = new DBConnect();
        c.connect(new Ctl(), null, "c", "adm", "", "", "", 0L);
        return c;
    }

    /** Runs a statement with parameters; a query or call gives its rows (a call one), else the update count. */
    static String run(DBConnect c, String sql, Object... args) throws ServerException {
        ServerStatement st = c.prepare(sql, 0, 0, 0L);
        try {
            ServerValue[] values = new ServerValue[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = st.newValue(LinkMessage.INT, (byte) 0, (byte) 0, args[i]);
            int type = st.execute(0, values);
            if (type == 2) return String.valueOf(st.getUpdateCount());
            StringBuffer b = new StringBuffer();
            for (ServerValue[] row; (row = st.fetch()) != null; ) {
                for (int i = 0; i < row.length; i++)
                    b.append(i == 0 ? "" : ",").append(((DBValue) row[i]).getValue());
                b.append(';');
                if (type == 3) break;
            }
            return b.toString();
        }
        finally {
            st.close();
        }
    }

    static int error(DBConnect c, String sql) {
        try {
            run(c, sql);
        }
        catch (ServerException e) {
            return e.flags[0];
        }
        fail(sql);
        return 0;
    }

    /** A class stored from its class file lives on in the catalog without the file, until it is dropped. */
    @Test
    public void classLifeCycle() throws Exception {
        DBConnect c = connect();
        assertEquals(-41, error(c, "create class nothere from 'demo.NoThere'"));
        assertEquals(-42, error(c, "create class other from 'demo.Point'"));
        run(c, "create class point from 'demo.Point'");
        assertEquals(-43, error(c, "create class point from 'demo.Point'"));
        c.commit();
        c.close(false, false);
        assertTrue(new File(dir, "demo/Point.class").delete());

        c = connect();
        String query = "select point.plus(1, 2), math.abs(-5) from definition_schema.tables where ";
        assertTrue(run(c, query + "new point(3, 4) inherits point").startsWith("3,5;"));
        assertEquals("", run(c, query + "not (new point(3, 4) inherits point)"));
        run(c, "drop class point");
        c.commit();
        c.close(false, false);

        c = connect();
        assertEquals(111, error(c, "execute point.plus(1, 2)"));
        c.close(false, false);
    }

    /** A column of a stored class takes an object made by NEW and gives it back, across sessions; its methods run in a query. */
    @Test
    public void objectColumn() throws Exception {
        DBConnect c = connect();
        run(c, "create class point from 'demo.Point'");
        run(c, "create table pts (id int, p point)");
        assertEquals("1", run(c, "insert into pts values (1, new point(3, 4))"));
        assertEquals("1", run(c, "insert into pts values (2, null)"));
        c.commit();
        c.close(false, false);

        c = connect();
        String[] row = run(c, "select id, p from pts where p inherits point").split(",");
        assertEquals("1", row[0]);
        assertTrue(row[1].startsWith("demo.Point@"));
        assertEquals("1,7;2,null;", run(c, "select id, p.total() from pts order by id"));
        assertEquals("1", run(c, "update pts set p = new point(5, 5) where id = 2"));
        assertEquals("1", run(c, "update pts evaluate p.move(1) where id = 1"));
        assertEquals("1,8;2,10;", run(c, "select id, p.total() from pts order by id"));
        c.commit();
        c.close(false, false);
    }

    /** A class that a table uses cannot be dropped; with the table gone it can. */
    @Test
    public void blockedDrop() throws Exception {
        DBConnect c = connect();
        run(c, "create class point from 'demo.Point'");
        c.commit();
        c.close(false, false);
        c = connect();
        run(c, "create table pts (id int, p point)");
        assertEquals(-49, error(c, "drop class point"));
        assertEquals(-49, error(c, "drop class point restrict"));
        run(c, "drop table pts");
        run(c, "drop class point");
        assertEquals(1, error(c, "drop class point"));
        c.commit();
        c.close(false, false);
    }

    /** A static method runs as a procedure, with parameters and its result. */
    @Test
    public void procedureCall() throws Exception {
        DBConnect c = connect();
        run(c, "create class point from 'demo.Point'");
        assertEquals("7;", run(c, "execute ? = point.plus(?, ?)", null, new Integer(2), new Integer(5)));
        assertEquals("9;", run(c, "{? = call point.plus(?, 5)}", null, new Integer(4)));
        assertEquals(";", run(c, "{call point.plus(1, 1)}"));
        assertEquals(DBException.DBMETHODEXCEPTION, error(c, "execute point.ratio(1, 0)"));
        c.commit();
        c.close(false, false);
    }
}
