package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Callable statements against a running server (ServerStartup in a child JVM): the procedures are
 * the static methods of Calc, given to CREATE CLASS.
 */
public class CallableServerTest {
    static File dir;
    static Process server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
	// The catalog lives under dir, so deleting dir in stop removes the whole database.
	dir = Files.createTempDirectory("call").toFile();
	port = ServerProcess.freePort();
	server = ServerProcess.launch(dir, ServerProcess.UP, "ServerStartup", "localhost", String.valueOf(port),
	    ServerProcess.CATALOG + "@" + new File(dir, "db"));
	Connection c = connect();
	// The class is created once for every test. It is committed so that the connections of the
	// tests see it.
	c.createStatement().executeUpdate("CREATE CLASS calc FROM 'COM.RalbeTo.Dbcp.Calc'");
	c.commit();
	c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
	// The process is waited for, so the files in dir are released before they are deleted.
	server.destroyForcibly().waitFor();
	ServerProcess.delete(dir);
    }

    static Connection connect() throws Exception {
	return ServerProcess.connect(port);
    }

    static int count(Connection c) throws Exception {
	// Table t exists only after procedureWithInnerConnectionReturnsResultSet has created it.
	ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t");
	assertTrue(rs.next());
	return rs.getInt(1);
    }

    /** The method's value comes back in the output parameter, read by the getters; the call runs again with other input. */
    @Test
    public void returnValue() throws Exception {
	Connection c = connect();
	CallableStatement cs = c.prepareCall("{? = call calc.plus(?, ?)}");
	cs.registerOutParameter(1, Types.INTEGER);
	cs.setInt(2, 40);
	cs.setString(3, "ab");
	// The call gives no result set, so execute is false and the value comes only through parameter
	// 1.
	assertFalse(cs.execute());
	assertEquals(42, cs.getInt(1));
	assertFalse(cs.wasNull());
	assertEquals(Integer.valueOf(42), cs.getObject(1));
	// Parameter 3 keeps "ab" and parameter 1 stays registered, so the second run gives 1 + 2 = 3.
	cs.setInt(2, 1);
	cs.execute();
	assertEquals("3", cs.getString(1));
	cs = c.prepareCall("{? = call calc.even(?)}");
	// A boolean result is read through an output of type BIT.
	cs.registerOutParameter(1, Types.BIT);
	cs.setInt(2, 4);
	cs.execute();
	assertTrue(cs.getBoolean(1));
	c.close();
    }

    /** Input parameters, given or literal, reach the method; a null goes in and comes out. */
    @Test
    public void inAndOutParameters() throws Exception {
	Connection c = connect();
	CallableStatement cs = c.prepareCall("{? = call calc.echo(?)}");
	cs.registerOutParameter(1, Types.VARCHAR);
	cs.setString(2, "x");
	cs.execute();
	assertEquals("x", cs.getString(1));
	cs.setNull(2, Types.VARCHAR);
	cs.execute();
	assertNull(cs.getString(1));
	assertTrue(cs.wasNull());
	// The literal takes no marker, so the only ? is parameter 1, and there is no output to
	// register.
	cs = c.prepareCall("{call calc.plus(?, 'abc')}");
	cs.setInt(1, 2);
	assertFalse(cs.execute());
	c.close();
    }

    /** A parameter that is not an output, not set or of the wrong kind, and a method that throws. */
    @Test
    public void wrongParameter() throws Exception {
	Connection c = connect();
	CallableStatement cs = c.prepareCall("{? = call calc.ratio(?, ?)}");
	try {
	    cs.getInt(1);
	    fail("read before the call");
	} catch (SQLException e) {
	    assertEquals("HY010", e.getSQLState());
	}
	// ix is 0 and then 2: the first index is out of range, and parameter 2 is an input.
	for (int ix = 0; ix <= 3; ix += 2) {
	    try {
		cs.registerOutParameter(ix, Types.INTEGER);
		fail("parameter " + ix + " registered as output");
	    } catch (SQLException e) {
		assertEquals("07009", e.getSQLState());
	    }
	}
	cs.setInt(2, 6);
	try {
	    cs.execute();
	    fail("output parameter neither registered nor set");
	} catch (SQLException e) {
	    assertEquals("HY010", e.getSQLState());
	}
	// The missing output was reported before the unset input, so the order of these steps matters.
	cs.registerOutParameter(1, Types.INTEGER);
	try {
	    cs.execute();
	    fail("input parameter not set");
	} catch (SQLException e) {
	    assertEquals("HY010", e.getSQLState());
	}
	cs.setString(3, "x");
	try {
	    cs.execute();
	    fail("a text for a number");
	} catch (SQLException e) {
	    // A wrong kind of value is caught only at execute, and the message starts with "Invalid
	    // value".
	    assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid value"));
	}
	cs.setInt(3, 0);
	try {
	    cs.execute();
	    fail("the method threw");
	} catch (SQLException e) {
	    // An exception thrown by the method comes back as an SQLException that names it.
	    assertTrue(e.getMessage(), e.getMessage().contains("ArithmeticException"));
	}
	cs.setInt(3, 3);
	try {
	    // The call yields no result set, so executeQuery is refused. The statement still runs
	    // afterwards, giving 6 / 3 = 2.
	    cs.executeQuery();
	    fail("a call run as a query");
	} catch (SQLException e) {
	    assertEquals("HY010", e.getSQLState());
	}
	cs.execute();
	assertEquals(2, cs.getInt(1));
	try {
	    cs.getInt(2);
	    fail("an input parameter read");
	} catch (SQLException e) {
	    assertEquals("07009", e.getSQLState());
	}
	c.close();
    }

    /**
     * The procedure runs SQL on a connection of its own in the server, in the caller's transaction,
     * and returns the result set or statement.
     */
    @Test
    public void procedureWithInnerConnectionReturnsResultSet() throws Exception {
	Connection c = connect();
	c.createStatement().executeUpdate("CREATE TABLE t (a INT)");
	c.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
	c.commit();
	CallableStatement cs = c.prepareCall("{? = call calc.upto(?)}");
	// A returned ResultSet or Statement is read as OTHER through getObject.
	cs.registerOutParameter(1, Types.OTHER);
	cs.setInt(2, 5);
	assertFalse(cs.execute());
	ResultSet rs = (ResultSet) cs.getObject(1);
	assertTrue(rs.next());
	assertEquals(1, rs.getInt(1));
	assertTrue(rs.next());
	assertEquals(5, rs.getInt(1));
	assertFalse(rs.next());
	// The procedure's insert is in c's transaction: c counts 2 rows, and the rollback leaves only
	// row 1.
	assertEquals(2, count(c));
	c.rollback();
	assertEquals(1, count(c));
	cs = c.prepareCall("{? = call calc.cut(?)}");
	cs.registerOutParameter(1, Types.OTHER);
	cs.setInt(2, 0);
	cs.execute();
	// Row 5 was rolled back, so cut(0) deletes only row 1, and the returned statement reports 1.
	assertEquals(1, ((Statement) cs.getObject(1)).getUpdateCount());
	assertEquals(0, count(c));
	c.close();
    }
}
