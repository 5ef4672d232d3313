package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.JdbcClientTest.Descr;
import COM.RalbeTo.Dbcp.JdbcClientTest.Val;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.DbcReceiver;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.ServerDriver;
import COM.RalbeTo.Dbcp.Server.ServerHost;
import COM.RalbeTo.Dbcp.Server.SessionServer;
import COM.RalbeTo.Dbcp.Server.SqlControl;

import java.sql.*;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Callable statements over the real protocol, on the connection and stand-in engine of
 * JdbcClientTest: a call statement of the stand-in runs a "procedure" on the parameters it
 * gets and hands back its row, as DBStatement does for a call (result kind 3).
 */
public class JdbcCallableStatementTest {
    JdbcClientTest.Engine engine;
    Connection con;

    @Before
    public void connect() throws Exception {
	JdbcClientTest t = new JdbcClientTest();
	t.connect();
	engine = t.engine;
	con = t.con;
    }

    /**
     * The body a Call runs on the values the client sent; the row it returns is the call's output.
     */
    interface Proc {
	Val[] run(Val[] params) throws Exception;
    }

    static class Call extends JdbcClientTest.Stmt {
	Proc proc;
	Val[] row;

	/**
	 * This copies the parameters as Stmt.execute does, then runs the procedure. Any exception from
	 * the procedure reaches the client as a ServerException carrying its text.
	 */
	public int execute(int cursorType, ServerValue[] values) throws ServerException {
	    params = new Val[values.length];
	    System.arraycopy(values, 0, params, 0, values.length);
	    try {
		row = proc.run(params);
	    } catch (Exception e) {
		throw new ServerException(new int[] {4}, 2, 0, 0, new String[] {e.toString()});
	    }
	    // Result kind 3 marks a call, whose output row is read with fetch.
	    return 3;
	}

	/**
	 * This hands back the same row on every fetch; it never returns null.
	 */
	public ServerValue[] fetch() { return row; }
    }

    Call call(String sql, Descr[] using, Proc proc) {
	Call c = new Call();
	c.engine = engine;
	c.using = using;
	c.proc = proc;
	// Statements are looked up by their SQL text, so this replaces any statement defined earlier
	// with the same text.
	engine.stmts.put(sql, c);
	return c;
    }

    static Descr param(int type, int sub, int flags) {
	return JdbcClientTest.col("", type, sub, flags, 10, 0);
    }

    static Val v(int type, int sub, Object data) {
	return JdbcClientTest.v(type, sub, data);
    }

    /**
     * The procedure asks the session for its connection (SessionServer.getConnection, as code
     * inside the server does), updates and queries on it, and returns the result set: the
     * connection ends with the request, and auto-commit waits for the end of the result set.
     * (Calls on a running server: CallableServerTest.)
     */
    @Test
    public void procedureWithInnerConnectionReturnsResultSet() throws Exception {
	engine.define("UPDATE t SET n = 1", null, null, 2);
	engine.define("SELECT n FROM t", new Descr[] {JdbcClientTest.col("N", LinkMessage.INT, 0, 0, 10, 0)},
	    new Val[][] {{v(LinkMessage.INT, 0, new Long(1))}, {v(LinkMessage.INT, 0, new Long(2))}}, 0);
	SqlServer server = ((JdbcClientTest.Loop) ((DbcpConnection) con).sess).server;
	final SessionServer session = new SessionServer(new Link(), "t", 1, server);
	server.setInterface(session);
	final ClassCtl cls = new ClassCtl() {};
	final Connection[] inner = new Connection[1];
	call("{? = call Shop.list(?)}", new Descr[] {param(LinkMessage.EXT, LinkMessage.RESULTSET, 0x40),
	    param(LinkMessage.INT, 0, 0)}, new Proc() {
		public Val[] run(Val[] p) throws Exception {
		    // This is asked inside the request, so the session hands out a live connection; the
		    // same question outside a request gets none (see below).
		    inner[0] = ((ServerEmbeddedConnection) session.getConnection(cls)).getConnection();
		    assertEquals(2, inner[0].createStatement().executeUpdate("UPDATE t SET n = 1"));
		    ResultSet rs = inner[0].createStatement().executeQuery("SELECT n FROM t");
		    return new Val[] {v(LinkMessage.EXT, LinkMessage.RESULTSET, rs)};
		}
	    });
	// No request is running here, so the session gives no connection.
	assertNull(((ServerEmbeddedConnection) session.getConnection(cls)).getConnection());

	CallableStatement cs = con.prepareCall("{? = call Shop.list(?)}");
	cs.registerOutParameter(1, Types.OTHER);
	cs.setInt(2, 5);
	assertFalse(cs.execute());
	// The call ran under auto-commit, but the result set it returned is still open, so nothing is
	// committed yet.
	assertEquals(0, engine.commits);	// the inner update is in the caller's transaction
	try {
	    // The inner connection ended with the request that made it. It fails with 08003, while its
	    // result set stays readable.
	    inner[0].createStatement();
	    fail("the inner connection is used after its request");
	} catch (SQLException e) {
	    assertEquals("08003", e.getSQLState());
	}
	ResultSet rs = (ResultSet) cs.getObject(1);
	assertTrue(rs.next());
	assertEquals(1, rs.getInt(1));
	assertTrue(rs.next());
	assertEquals(2, rs.getInt(1));
	assertFalse(rs.next());
	// Reading past the last row of the returned result set is what ends the statement and commits.
	assertEquals(1, engine.commits);	// committed at the end of the result set
	assertFalse(engine.disconnected);
    }

    /**
     * A connection made for code of another class on a client connection's session: it runs on
     * that session, in its transaction, and closing it leaves the session connected.
     */
    @Test
    public void embeddedConnectionOnTheSession() throws Exception {
	engine.define("UPDATE t SET n = 1", null, null, 2);
	Connection e = ((ServerEmbeddedConnection) ((JdbcConnection) con)
	    .makeEmbeddedConnection(new ClassCtl() {})).getConnection();
	assertNotSame(con, e);
	// The embedded connection does not auto-commit. Its update therefore stays in the session's
	// transaction, and commits stays 0.
	assertFalse(e.getAutoCommit());
	Statement st = e.createStatement();
	assertEquals(2, st.executeUpdate("UPDATE t SET n = 1"));
	assertEquals(0, engine.commits);
	e.close();
	assertTrue(engine.closed.size() > 0);		// its statement is closed on the server
	assertFalse(engine.disconnected);
	assertTrue(e.isClosed());
	// The outer connection still works on the same session after the embedded one is closed.
	assertEquals(2, con.createStatement().executeUpdate("UPDATE t SET n = 1"));
    }

    /** A server link whose receiver is not started: the session only runs requests given to it. */
    static class Link extends SqlControl {
	/**
	 * The host has no users, an empty administrator list and a driver whose accept() gives null,
	 * so nothing here listens or accepts links.
	 */
	Link() throws Exception {
	    super(new ServerHost(null, new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0],
		null, null, new Properties()), null, "8000", new Driver()), 1, null, null, null);
	}

	protected void initReceiver(LinkMessage connect) {
	    receiver = new DbcReceiver(this, null, connect) {
		// The receiver is never started, so the session only runs the requests the test hands it.
		public void start(long timeout) {}
	    };
	}
    }

    static class Driver implements ServerDriver {
	public LinkDriver accept() { return null; }
	public void close() {}
	public String getHostName() { return "localhost"; }
	public String getPhysicalAddress() { return null; }
	public int getPort() { return 0; }
	public void setEnv(DbcEnvironment env) {}
    }
}
