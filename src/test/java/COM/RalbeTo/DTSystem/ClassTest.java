/*
 * Runs stored Java classes through DBConnect sessions: CREATE CLASS, NEW and INHERITS in queries,
 * columns of a class type, UPDATE EVALUATE, DROP CLASS and static methods called as procedures.
 * Before each test, open makes a fresh SqlRun, writes the Point source into its folder and
 * compiles it there, so every test starts with demo/Point.class under sql.dir. After each test,
 * clean closes that SqlRun. Most steps commit and close one session before a new connect checks
 * what the earlier session stored.
 */
package COM.RalbeTo.DTSystem;

import static COM.RalbeTo.DTSystem.SqlRun.error;
import static COM.RalbeTo.DTSystem.SqlRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBException;

import java.io.File;
import java.io.FileWriter;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClassTest {

    /**
     * Made anew in open for each test and closed in clean, so no catalog state passes from one
     * test to the next.
     */
    SqlRun sql;

    /**
     * Instance fields and methods serve object columns and method calls. plus is a static method
     * for procedure calls, and ratio's integer division by zero throws an ArithmeticException,
     * which procedureCall uses for the method-exception case.
     */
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
        sql = new SqlRun();
        // The source goes into sql.dir, and -d sql.dir puts the output at demo/Point.class below
        // it, following the package; classLifeCycle deletes that exact path.
        File src = new File(sql.dir, "Point.java");
        FileWriter w = new FileWriter(src);
        w.write(POINT);
        w.close();
        // The system compiler returns 0 on success; getSystemJavaCompiler gives null on a runtime
        // without a compiler, and this line would then throw.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", sql.dir.getPath(), src.getPath()));
    }

    @After
    public void clean() {
        sql.close();
    }

    /** A class stored from its class file lives on in the catalog without the file, until it is dropped. */
    @Test
    public void classLifeCycle() throws Exception {
        DBConnect c = sql.connect();
        assertEquals(-41, error(c, "create class nothere from 'demo.NoThere'"));
        // This refusal comes before point exists, so its code is not the one for a name already
        // taken; that one is -43 two lines down.
        assertEquals(-42, error(c, "create class other from 'demo.Point'"));
        run(c, "create class point from 'demo.Point'");
        assertEquals(-43, error(c, "create class point from 'demo.Point'"));
        c.commit();
        c.close(false, false);
        // With the class file gone, the next session can build a Point only from what the catalog
        // stored; delete returning true proves the compile wrote to this path.
        assertTrue(new File(sql.dir, "demo/Point.class").delete());

        c = sql.connect();
        // definition_schema.tables only supplies rows; the WHERE test decides whether any come
        // back, and each row starts with plus(1, 2) = 3 and abs(-5) = 5.
        String query = "select point.plus(1, 2), math.abs(-5) from definition_schema.tables where ";
        assertTrue(run(c, query + "new point(3, 4) inherits point").startsWith("3,5;"));
        assertEquals("", run(c, query + "not (new point(3, 4) inherits point)"));
        run(c, "drop class point");
        c.commit();
        c.close(false, false);

        c = sql.connect();
        // A fresh session after the committed drop can no longer reach point.plus.
        assertEquals(111, error(c, "execute point.plus(1, 2)"));
        c.close(false, false);
    }

    /** A column of a stored class takes an object made by NEW and gives it back, across sessions; its methods run in a query. */
    @Test
    public void objectColumn() throws Exception {
        DBConnect c = sql.connect();
        run(c, "create class point from 'demo.Point'");
        run(c, "create table pts (id int, p point)");
        assertEquals("1", run(c, "insert into pts values (1, new point(3, 4))"));
        assertEquals("1", run(c, "insert into pts values (2, null)"));
        c.commit();
        c.close(false, false);

        c = sql.connect();
        // Point has no toString, so the object prints with the default class name and hash, and
        // only the prefix is checked.
        String[] row = run(c, "select id, p from pts where p inherits point").split(",");
        assertEquals("1", row[0]);
        assertTrue(row[1].startsWith("demo.Point@"));
        // Calling total() on the null object of row 2 gives null, not an error.
        assertEquals("1,7;2,null;", run(c, "select id, p.total() from pts order by id"));
        assertEquals("1", run(c, "update pts set p = new point(5, 5) where id = 2"));
        // move(1) changes the stored object and the change persists: x goes from 3 to 4, so total
        // becomes 8, and row 2 now holds 5 + 5 = 10.
        assertEquals("1", run(c, "update pts evaluate p.move(1) where id = 1"));
        assertEquals("1,8;2,10;", run(c, "select id, p.total() from pts order by id"));
        c.commit();
        c.close(false, false);
    }

    /** A class that a table uses cannot be dropped; with the table gone it can. */
    @Test
    public void blockedDrop() throws Exception {
        DBConnect c = sql.connect();
        run(c, "create class point from 'demo.Point'");
        c.commit();
        c.close(false, false);
        // Here the class is committed in an earlier session than the table;
        // blockedDropFirstSession makes both in one session.
        c = sql.connect();
        run(c, "create table pts (id int, p point)");
        assertEquals(-49, error(c, "drop class point"));
        assertEquals(-49, error(c, "drop class point restrict"));
        run(c, "drop table pts");
        run(c, "drop class point");
        // A second drop, with the class already gone, gives code 1 instead of the in-use code.
        assertEquals(1, error(c, "drop class point"));
        c.commit();
        c.close(false, false);
    }

    /** A table made in the new catalog's first session, the one that upgrades it, holds its class too. */
    @Test
    public void blockedDropFirstSession() throws Exception {
        DBConnect c = sql.connect();
        run(c, "create class point from 'demo.Point'");
        run(c, "create table pts (id int, p point)");
        c.commit();
        c.close(false, false);
        c = sql.connect();
        assertEquals(-49, error(c, "drop class point"));
        // The refused drop left the class usable for NEW.
        assertEquals("1", run(c, "insert into pts values (1, new point(3, 4))"));
        c.close(false, false);
    }

    /** A static method runs as a procedure, with parameters and its result. */
    @Test
    public void procedureCall() throws Exception {
        DBConnect c = sql.connect();
        run(c, "create class point from 'demo.Point'");
        // The first ? takes the result and is passed as null; 2 + 5 = 7 comes back as one row.
        assertEquals("7;", run(c, "execute ? = point.plus(?, ?)", null, new Integer(2), new Integer(5)));
        assertEquals("9;", run(c, "{? = call point.plus(?, 5)}", null, new Integer(4)));
        // With no result parameter, only the row terminator comes back.
        assertEquals(";", run(c, "{call point.plus(1, 1)}"));
        assertEquals(DBException.DBMETHODEXCEPTION, error(c, "execute point.ratio(1, 0)"));
        c.commit();
        c.close(false, false);
    }
}
