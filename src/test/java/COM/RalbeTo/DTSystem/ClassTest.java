package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBClassLoader;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBValue;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackEvaluate;
import COM.RalbeTo.DBSystem.StackInherits;
import COM.RalbeTo.DBSystem.StackInvoke;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackNew;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import COM.RalbeTo.DBSystem.DBConnect;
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

    static Interpretable lit(int i) {
        return new StackLiteral(new ValueDescr((byte) 19, new Long(i)));
    }

    /**
     * The instructions over a stored class: NEW makes an object that a column of the class stores
     * and gives back, loaded again by the session's class loader; its methods run on it.
     */
    @Test
    public void objectColumnAndMethods() throws Exception {
        DBConnect c = connect();
        run(c, "create class point from 'demo.Point'");
        Class point = c.getDBClass("demo.Point");
        assertTrue(point.getClassLoader() instanceof DBClassLoader);
        DBStnt stnt = new DBStnt(c);
        DBTableId id = new DBTableId("db", "cat", 7, 1);
        ColDescr col = new ColDescr((byte) 2, 10, 1);
        DBTable t = new DBMetaVariable(id, "", "o.tab", 1024, 11, 1, 11, new DBMetaObject(id, "", "o.dat"),
            new ColDescr[] {col}, null, 1).makeTable(stnt, 0);
        stnt.head = t;
        t.open(3);
        ValueStack s = new ValueStack(stnt);
        Interpretable[] insert = {lit(3), lit(4),
            new StackNew(c, new byte[] {19, 19}, point.getConstructor(new Class[] {int.class, int.class})),
            new StackBuffer(t, col, 2)};
        assertEquals(0, t.appendBase(true));
        DBSystem.interpreter(s, insert);
        assertEquals(0, t.insertBase());
        t.reset();
        assertEquals(0, t.fetchNext(false));
        Interpretable[] select = {new StackBuffer(t, col, 1), new StackCtl(0, 1), new StackInherits(point),
            new StackCtl(1, 1), new StackInvoke(c, new byte[0], (byte) 19, point.getMethod("total", new Class[0])),
            new StackCtl(2, 3), lit(10),
            new StackEvaluate(c, new byte[] {19}, point.getMethod("move", new Class[] {int.class})),
            new StackInvoke(c, new byte[0], (byte) 19, point.getMethod("total", new Class[0]))};
        DBSystem.interpreter(s, select);
        assertEquals("17", s.popValue().toString());
        assertEquals("7", s.popValue().toString());
        assertEquals("true", s.popValue().toString());
        assertEquals(0, s.size());
        // A null object gives null, and is no instance of the class.
        Interpretable[] none = {new StackLiteral(new ValueDescr((byte) 2, (byte) 2)), new StackCtl(0, 1),
            new StackInherits(point), new StackCtl(1, 3),
            new StackInvoke(c, new byte[0], (byte) 19, point.getMethod("total", new Class[0]))};
        DBSystem.interpreter(s, none);
        assertEquals(2, s.popValue().getMark());
        assertEquals(2, s.popValue().getMark());
        stnt.remove();
        c.commit();
        c.close(false, false);
    }
}
