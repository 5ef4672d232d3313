/*
 * Builds a JDBC connection that uses the real client message path with no network or server
 * process. Loop hands each LinkMessage to an in-process SqlServer whose interface is Engine, and
 * Engine answers each prepare from a table of statements that a test defines beforehand with
 * define. connect makes a new Engine and SqlServer for every test, so the commit count, the
 * closed-statement list and the disconnected flag start empty. Stmt copies the parameters it is
 * given, checks the cursor type against whether it has result columns, and serves its rows in
 * order. col and v build the descriptors and values that the rows are made of.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.Server.LinkEnvironment;

import java.sql.*;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The JDBC classes over the real protocol: JdbcConnection as LinkEnvironment makes it, on a
 * session that hands each request to an in-process SqlServer (as SessionEmbedded does). Only
 * the engine behind SqlServer is a stand-in: statements whose descriptors and rows a test sets.
 * It shows only what a real server cannot (JdbcServerTest runs the jobs against one).
 */
public class JdbcClientTest {
    Engine engine;
    Connection con;

    @Before
    public void connect() throws Exception {
	engine = new Engine();
	SqlServer server = new SqlServer();
	// The engine must be in place before the login, which calls Engine.getConnect to check the
	// password.
	server.setInterface(engine);
	con = connect(server);
    }

    /** A connection as LinkEnvironment makes it, on a session that hands its requests to server. */
    static Connection connect(SqlServer server) throws Exception {
	Loop sess = new Loop(server);
	Properties p = new Properties();
	p.put("user", "u");
	p.put("password", "pw");
	// The URL names catalog "cat", the name Engine.getDatabaseName also returns; user and password
	// come from p.
	String[] log = DbcLoginUrl.parseUrl("dbcp://localhost:8000;catalog=cat", p).makeLog();
	int id = sess.connect(log);
	// The connection is built on the session id and the catalog and options that the session
	// received at login.
	return (Connection) new LinkEnvironment().makeConnection(sess, id, log, sess.catalogName, sess.connectOptions);
    }

    static Descr col(String name, int type, int sub, int flags, int len, int scale) {
	// Only the low byte of type is kept, so a negative constant such as -128 is stored as 128.
	return new Descr(name, type & 0xff, sub, flags, len, scale);
    }

    static Val v(int type, int sub, Object data) {
	// A null value gets the AMARK mark and any other value gets 0; the test in
	// bitAndBinaryColumnsRead reads a null BLOB back this way.
	return new Val((byte) type, (byte) sub, data == null ? LinkMessage.AMARK : 0, data);
    }

    /** The server's SQL has no boolean or binary column; a stand-in statement gives them. */
    @Test
    public void bitAndBinaryColumnsRead() throws Exception {
	engine.define("SELECT * FROM t", new Descr[] {
	    col("OK", LinkMessage.BIT, 1, 0, 1, 0), col("DATA", LinkMessage.BLOB, 0, 0, 8, 0)},
	    new Val[][] {
		{v(LinkMessage.BIT, 1, new byte[] {(byte) 0x80}), v(LinkMessage.BLOB, 0, new byte[] {1, 2, 3})},
		{v(LinkMessage.BIT, 1, new byte[] {0}), v(LinkMessage.BLOB, 0, null)}}, 0);
	ResultSet rs = con.createStatement().executeQuery("SELECT * FROM t");
	assertTrue(rs.next());
	// The BIT value 0x80 reads as true and the value 0 in the next row as false.
	assertTrue(rs.getBoolean(1));
	assertEquals(Boolean.TRUE, rs.getObject(1));
	assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(2));
	assertTrue(rs.next());
	assertFalse(rs.getBoolean(1));
	assertFalse(rs.wasNull());
	// A null BLOB gives a null array and sets wasNull.
	assertNull(rs.getBytes(2));
	assertTrue(rs.wasNull());
	ResultSetMetaData md = rs.getMetaData();
	// The test expects BIT to report as Types.BIT and BLOB as Types.VARBINARY.
	assertEquals(Types.BIT, md.getColumnType(1));
	assertEquals(Types.VARBINARY, md.getColumnType(2));
    }

    @Test
    public void resultSetHandedBackInARow() throws Exception {
	Descr[] into = {col("N", LinkMessage.INT, 0, 0, 10, 0)};
	engine.define("SELECT n FROM t", into, new Val[][] {{v(LinkMessage.INT, 0, new Long(1))},
	    {v(LinkMessage.INT, 0, new Long(2))}}, 0);
	DbcpResultSet inner = (DbcpResultSet) con.createStatement().executeQuery("SELECT n FROM t");
	// The first column's value is the open DbcpResultSet itself; the second column reuses the N
	// descriptor from the inner query.
	engine.define("SELECT r FROM p", new Descr[] {col("R", LinkMessage.EXT, 5, 0, 0, 0), into[0]},
	    new Val[][] {{v(LinkMessage.EXT, LinkMessage.RESULTSET, inner), v(LinkMessage.INT, 0, new Long(9))}}, 0);
	ResultSet rs = con.createStatement().executeQuery("SELECT r FROM p");
	assertTrue(rs.next());
	assertEquals(9, rs.getInt(2));
	// getObject hands back the inner result set with its own metadata and rows, still readable.
	ResultSet got = (ResultSet) rs.getObject(1);
	assertEquals("N", got.getMetaData().getColumnName(1));
	assertTrue(got.next());
	assertEquals(1, got.getInt(1));
	assertTrue(got.next());
	assertEquals(2, got.getInt(1));
	assertFalse(got.next());
    }

    /** What a second connection cannot see: a batch in auto-commit is one transaction. */
    @Test
    public void batchCommitsOnce() throws Exception {
	engine.define("UPDATE t SET n = 1", null, null, 3);
	Statement st = con.createStatement();
	st.addBatch("UPDATE t SET n = 1");
	st.addBatch("UPDATE t SET n = 1");
	// Each entry reports the defined count of 3, and the engine's commit count shows a single
	// commit for the whole batch.
	assertArrayEquals(new int[] {3, 3}, st.executeBatch());
	assertEquals(1, engine.commits);
    }

    ////////////////////////////////////////////////////////////////////////
    // The session and the engine stand-in
    ////////////////////////////////////////////////////////////////////////

    /** Hands each request to the server, as SessionEmbedded does. */
    static class Loop extends ConnectSession {
	SqlServer server;

	Loop(SqlServer server) {
	    this.server = server;
	}

	public LinkMessage newMessage(short op, int id) {
	    return new LinkMessage(op, id);
	}

	public LinkMessage request(LinkMessage m) {
	    // Both messages are reset at the handover, m before the server reads it and the reply
	    // before the caller gets it.
	    m.reset();
	    LinkMessage r = server.request(m);
	    r.reset();
	    return r;
	}

	/**
	 * The timeout is ignored because the request runs on the calling thread to the end.
	 */
	public LinkMessage request(LinkMessage m, long timeout) {
	    return request(m);
	}

	public void setInterface(CtlInterface ctl) {
	}

	/**
	 * The password goes out unchanged, so Engine.getConnect compares the plain text with "pw".
	 */
	public String code(String password) {
	    return password;
	}
    }

    static class Descr implements ServerDescr {
	String name;
	int type, sub, flags, len, scale;

	Descr(String name, int type, int sub, int flags, int len, int scale) {
	    this.name = name;
	    this.type = type;
	    this.sub = sub;
	    this.flags = flags;
	    this.len = len;
	    this.scale = scale;
	}

	public int getType() { return type; }
	public int getSubType() { return sub; }
	public int getFlags() { return flags; }
	public int getLength() { return len; }
	public int getScale() { return scale; }
	public String getTypeName() { return ""; }
	public String getName() { return name; }
    }

    static class Val implements ServerValue {
	byte type, sub, mark;
	Object data;

	Val(byte type, byte sub, byte mark, Object data) {
	    this.type = type;
	    this.sub = sub;
	    this.mark = mark;
	    this.data = data;
	}

	public byte getType() { return type; }
	public byte getSubType() { return sub; }
	public byte getMark() { return mark; }
	public Object getData() { return data; }
    }

    static class Stmt implements ServerStatement {
	Engine engine;
	int id;
	/**
	 * using defaults to no parameters; into stays null for a statement that returns no rows.
	 */
	Descr[] into, using = new Descr[0];
	Val[][] rows;
	long count;
	int next;
	Val[] params;

	public void cancel() {}
	public void close() { engine.closed.addElement(this); }
	public int execute(int cursorType, ServerValue[] values) throws ServerException {
	    params = new Val[values.length];
	    System.arraycopy(values, 0, params, 0, values.length);
	    // Cursor types are checked against the statement's kind: a query rejects types 2 and 3,
	    // and an update rejects types 1 and 3. For example, an update executed with type 1 throws.
	    if (into != null ? cursorType == 2 || cursorType == 3 : cursorType == 1 || cursorType == 3)
		throw new ServerException(new int[] {133}, 2, 0, 0, null);
	    // Resetting next makes a re-executed query serve its rows from the first one again.
	    next = 0;
	    // The return value tells the caller what ran: 1 for a query with result columns, 2 for an
	    // update.
	    return into != null ? 1 : 2;
	}
	/**
	 * Rows come out in order, then null once they run out.
	 */
	public ServerValue[] fetch() { return next < rows.length ? rows[next++] : null; }
	public ServerConnect getConnect() { return engine; }
	public int getId() { return id; }
	public ServerDescr[] getInto() { return into; }
	public long getUpdateCount() { return count; }
	public ServerDescr[] getUsing() { return using; }
	public int more() { return -1; }
	public ServerValue newValue(byte type, byte subType, byte mark, Object data) {
	    return new Val(type, subType, mark, data);
	}
    }

    static class Engine implements ServerConnect, CtlInterface {
	/**
	 * Statements are kept under their exact SQL text; defining the same text again replaces the
	 * earlier one.
	 */
	Hashtable stmts = new Hashtable();
	Vector closed = new Vector();
	int commits;
	boolean disconnected;

	Stmt define(String sql, Descr[] into, Val[][] rows, long count) {
	    Stmt s = new Stmt();
	    s.engine = this;
	    s.into = into;
	    s.rows = rows;
	    s.count = count;
	    stmts.put(sql, s);
	    return s;
	}

	// CtlInterface
	public Object getCatalog(String name) { return this; }
	public ServerConnect getConnect(String user, String pwd, String db, String opts, long id) throws ServerException {
	    // Any password other than "pw" fails the login.
	    if (!"pw".equals(pwd))
		throw new ServerException(new int[] {135}, 2, 0, 0, null);
	    return this;
	}
	public Object getConnection(ClassCtl ctl) { return null; }
	public long getSessId() { return 1; }
	public boolean setDirectConnect(boolean direct) { return false; }
	public MetaTypes getMetaTypes() { return null; }
	public LinkMessage requestXA(LinkMessage msg, ServerConnect connect) { return null; }
	public void setSessId(long id) {}

	// ServerConnect
	public boolean abort() { return false; }
	public void close(boolean rollback, boolean logout) { disconnected = true; }
	public boolean commit() { commits++; return true; }
	public void connect(CtlInterface ctl, String a, String b, String c, String d, String e, String f, long o) {}
	public Class getDBClass(String className) { return null; }
	public String getDatabaseName(int id) { return "cat"; }
	public String[] getFunctions() { return null; }
	public long getInfo() { return 0; }
	public ServerDescr getJavaDescr(Class cls, String methodName, boolean param) { return null; }
	public String getKeywords() { return null; }
	/**
	 * The engine reports auto-commit on, so a connection starts in auto-commit.
	 */
	public long getOptions() { return OPTION_AUTO_COMMIT | OPTION_SERIALIZABLE; }
	public String getProduct() { return null; }
	public short getVersion() { return 0; }
	public ServerStatement prepare(String sql, int id, int concur, long cursor) throws ServerException {
	    // Every prepare of the same text returns the same Stmt object, with the newest id, so a
	    // test can read the params of the last run. Text with no definition fails the prepare.
	    Stmt s = (Stmt) stmts.get(sql);
	    if (s == null)
		throw new ServerException(new int[] {1, 0, 0}, 1, 0, 0, null);
	    s.id = id;
	    return s;
	}
	public boolean rollback() { return true; }
	public void setOptions(long options) {}
    }
}
