package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.Server.LinkEnvironment;

import java.math.BigDecimal;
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
 */
public class JdbcClientTest {
    Engine engine;
    Connection con;

    @Before
    public void connect() throws Exception {
	engine = new Engine();
	SqlServer server = new SqlServer();
	server.setInterface(engine);
	Loop sess = new Loop(server);
	Properties p = new Properties();
	p.put("user", "u");
	p.put("password", "pw");
	String[] log = DbcLoginUrl.parseUrl("dbcp://localhost:8000;catalog=cat", p).makeLog();
	int id = sess.connect(log);
	con = (Connection) new LinkEnvironment().makeConnection(sess, id, log, sess.catalogName, sess.connectOptions);
    }

    static Descr col(String name, int type, int sub, int flags, int len, int scale) {
	return new Descr(name, type & 0xff, sub, flags, len, scale);
    }

    static Val v(int type, int sub, Object data) {
	return new Val((byte) type, (byte) sub, data == null ? LinkMessage.AMARK : 0, data);
    }

    static final int[] DATE = {2024 * 12 + 2, 14 * 86400};			// 2024-03-15
    static final int[] TIME = {(10 * 60 + 30) * 60 + 15, 0};			// 10:30:15
    static final int[] TS = {2024 * 12 + 2, 14 * 86400 + 37815, 500000000};	// 2024-03-15 10:30:15.5

    @Test
    public void queryReadByEveryGetterAndDescribed() throws Exception {
	engine.define("SELECT * FROM t", new Descr[] {
	    col("ID", LinkMessage.INT, 0, 2, 10, 0), col("NAME", LinkMessage.VCHAR, 0, 0, 20, 0),
	    col("PRICE", LinkMessage.NUMERIC, 0, 0, 10, 2), col("RATE", LinkMessage.DOUBLE, 0, 0, 15, 0),
	    col("BIG", LinkMessage.BIGINT, 0, 0, 19, 0), col("OK", LinkMessage.BIT, 1, 0, 1, 0),
	    col("DATA", LinkMessage.BLOB, 0, 0, 8, 0), col("D", LinkMessage.DATETIME, 0, 0, 0, 0),
	    col("T", LinkMessage.DATETIME, 2, 0, 0, 0), col("TS", LinkMessage.DATETIME, 1, 0, 0, 0)},
	    new Val[][] {
		{v(LinkMessage.INT, 0, new Long(5)), v(LinkMessage.VCHAR, 0, "apple"),
		 v(LinkMessage.NUMERIC, 0, "12.50"), v(LinkMessage.DOUBLE, 0, new Double(0.25)),
		 v(LinkMessage.BIGINT, 0, new Long(1L << 40)), v(LinkMessage.BIT, 1, new byte[] {(byte) 0x80}),
		 v(LinkMessage.BLOB, 0, new byte[] {1, 2, 3}), v(LinkMessage.DATETIME, 0, DATE),
		 v(LinkMessage.DATETIME, 2, TIME), v(LinkMessage.DATETIME, 1, TS)},
		{v(LinkMessage.INT, 0, new Long(-7)), v(LinkMessage.VCHAR, 0, null),
		 v(LinkMessage.NUMERIC, 0, null), v(LinkMessage.DOUBLE, 0, null),
		 v(LinkMessage.BIGINT, 0, null), v(LinkMessage.BIT, 1, new byte[] {0}),
		 v(LinkMessage.BLOB, 0, null), v(LinkMessage.DATETIME, 0, null),
		 v(LinkMessage.DATETIME, 2, null), v(LinkMessage.DATETIME, 1, null)}}, 0);
	ResultSet rs = con.createStatement().executeQuery("SELECT * FROM t");
	assertTrue(rs.next());
	assertEquals(5, rs.getInt(1));
	assertEquals("5", rs.getString("id"));
	assertEquals("apple", rs.getString(2));
	assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
	assertEquals(12, rs.getInt(3));
	assertEquals(0.25, rs.getDouble(4), 0.0);
	assertEquals(1L << 40, rs.getLong(5));
	assertTrue(rs.getBoolean(6));
	assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(7));
	assertEquals(Date.valueOf("2024-03-15"), rs.getDate(8));
	assertEquals(Time.valueOf("10:30:15"), rs.getTime(9));
	assertEquals(Timestamp.valueOf("2024-03-15 10:30:15.5"), rs.getTimestamp(10));
	assertEquals(Date.valueOf("2024-03-15"), rs.getDate(10));
	assertEquals("2024-03-15", rs.getString(8));
	assertEquals(Integer.valueOf(5), rs.getObject(1));
	assertEquals(new BigDecimal("12.50"), rs.getObject(3));
	assertEquals(Boolean.TRUE, rs.getObject(6));
	assertTrue(rs.getObject(10) instanceof Timestamp);
	assertFalse(rs.wasNull());
	try {
	    rs.getInt(2);
	    fail("a word read as a number");
	} catch (SQLException e) {
	    assertEquals("HY004", e.getSQLState());
	}
	assertTrue(rs.next());
	assertEquals(-7, rs.getInt(1));
	assertNull(rs.getString(2));
	assertTrue(rs.wasNull());
	assertEquals(0.0, rs.getDouble(4), 0.0);
	assertTrue(rs.wasNull());
	assertFalse(rs.getBoolean(6));
	assertFalse(rs.wasNull());
	assertNull(rs.getTimestamp(10));
	assertFalse(rs.next());
	try {
	    rs.getInt(1);
	    fail("read after the last row");
	} catch (SQLException e) {
	}

	ResultSetMetaData md = rs.getMetaData();
	assertEquals(10, md.getColumnCount());
	assertEquals("NAME", md.getColumnName(2));
	int[] types = {Types.INTEGER, Types.VARCHAR, Types.NUMERIC, Types.DOUBLE, Types.BIGINT,
	    Types.BIT, Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP};
	for (int i = 0; i < types.length; i++)
	    assertEquals(md.getColumnName(i + 1), types[i], md.getColumnType(i + 1));
	assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
	assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
	assertEquals(10, md.getPrecision(3));
	assertEquals(2, md.getScale(3));
	assertEquals("java.sql.Timestamp", md.getColumnClassName(10));
	assertEquals(7, rs.findColumn("data"));
	try {
	    rs.findColumn("nope");
	    fail("unknown column");
	} catch (SQLException e) {
	    assertEquals("42S22", e.getSQLState());
	}
    }

    @Test
    public void scrollingOverRowsFetchedInBlocks() throws Exception {
	Val[][] rows = new Val[5][];
	for (int i = 0; i < 5; i++)
	    rows[i] = new Val[] {v(LinkMessage.INT, 0, new Long(i + 1))};
	Descr[] into = {col("N", LinkMessage.INT, 0, 0, 10, 0)};
	engine.define("SELECT n FROM t", into, rows, 0);

	Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	st.setFetchSize(2);
	ResultSet rs = st.executeQuery("SELECT n FROM t");
	assertTrue(rs.isBeforeFirst());
	assertTrue(rs.next());
	assertTrue(rs.isFirst());
	assertTrue(rs.last());
	assertEquals(5, rs.getInt(1));
	assertTrue(rs.isLast());
	assertTrue(rs.previous());
	assertEquals(4, rs.getInt(1));
	assertTrue(rs.absolute(2));
	assertEquals(2, rs.getRow());
	assertTrue(rs.relative(2));
	assertEquals(4, rs.getInt(1));
	assertTrue(rs.absolute(-5));
	assertEquals(1, rs.getInt(1));
	assertFalse(rs.relative(-1));
	assertTrue(rs.isBeforeFirst());
	assertFalse(rs.absolute(6));
	assertTrue(rs.isAfterLast());
	assertTrue(rs.previous());
	assertEquals(5, rs.getInt(1));
	rs.beforeFirst();
	assertTrue(rs.first());
	assertEquals(1, rs.getInt(1));
	rs.afterLast();
	assertFalse(rs.next());
	assertEquals(0, rs.getRow());

	Statement fwd = con.createStatement();
	fwd.setMaxRows(3);
	rs = fwd.executeQuery("SELECT n FROM t");
	int n = 0;
	while (rs.next())
	    assertEquals(++n, rs.getInt(1));
	assertEquals(3, n);
	try {
	    rs.previous();
	    fail("previous on a forward-only result set");
	} catch (SQLException e) {
	    assertEquals("HY107", e.getSQLState());
	}
    }

    @Test
    public void resultSetHandedBackInARow() throws Exception {
	Descr[] into = {col("N", LinkMessage.INT, 0, 0, 10, 0)};
	engine.define("SELECT n FROM t", into, new Val[][] {{v(LinkMessage.INT, 0, new Long(1))},
	    {v(LinkMessage.INT, 0, new Long(2))}}, 0);
	DbcpResultSet inner = (DbcpResultSet) con.createStatement().executeQuery("SELECT n FROM t");
	engine.define("SELECT r FROM p", new Descr[] {col("R", LinkMessage.EXT, 5, 0, 0, 0), into[0]},
	    new Val[][] {{v(LinkMessage.EXT, LinkMessage.RESULTSET, inner), v(LinkMessage.INT, 0, new Long(9))}}, 0);
	ResultSet rs = con.createStatement().executeQuery("SELECT r FROM p");
	assertTrue(rs.next());
	assertEquals(9, rs.getInt(2));
	ResultSet got = (ResultSet) rs.getObject(1);
	assertEquals("N", got.getMetaData().getColumnName(1));
	assertTrue(got.next());
	assertEquals(1, got.getInt(1));
	assertTrue(got.next());
	assertEquals(2, got.getInt(1));
	assertFalse(got.next());
    }

    @Test
    public void preparedParametersOfEachFamilyAndRerun() throws Exception {
	Descr[] using = new Descr[10];
	for (int i = 0; i < using.length; i++)
	    using[i] = col("", LinkMessage.VCHAR, 0, 0, 0, 0);
	using[9] = col("", LinkMessage.DATETIME, 0, 0, 0, 0);
	Stmt s = engine.define("INSERT INTO t VALUES (?,?,?,?,?,?,?,?,?,?)", null, null, 1);
	s.using = using;
	PreparedStatement ps = con.prepareStatement("INSERT INTO t VALUES (?,?,?,?,?,?,?,?,?,?)");
	ps.setInt(1, 7);
	ps.setString(2, "x\u20ac");
	ps.setBigDecimal(3, new BigDecimal("12.50"));
	ps.setDouble(4, 0.5);
	ps.setLong(5, 1L << 40);
	ps.setBytes(6, new byte[] {9, 8});
	ps.setDate(7, Date.valueOf("2024-03-15"));
	ps.setTime(8, Time.valueOf("10:30:15"));
	ps.setTimestamp(9, Timestamp.valueOf("2024-03-15 10:30:15.5"));
	ps.setObject(10, null);
	assertEquals(1, ps.executeUpdate());
	Val[] got = s.params;
	assertEquals(10, got.length);
	check(got[0], LinkMessage.INT, new Long(7));
	check(got[1], LinkMessage.WVCHAR, "x\u20ac");
	check(got[2], LinkMessage.NUMERIC, "12.50");
	check(got[3], LinkMessage.DOUBLE, new Double(0.5));
	check(got[4], LinkMessage.BIGINT, new Long(1L << 40));
	assertArrayEquals(new byte[] {9, 8}, (byte[]) got[5].data);
	assertArrayEquals(DATE, (int[]) got[6].data);
	assertEquals(LinkMessage.DATE, got[6].sub);
	assertArrayEquals(TIME, (int[]) got[7].data);
	assertEquals(LinkMessage.TIME, got[7].sub);
	assertArrayEquals(TS, (int[]) got[8].data);
	assertEquals(LinkMessage.TIMESTAMP, got[8].sub);
	assertEquals(LinkMessage.DATETIME, got[9].type);
	assertEquals(LinkMessage.AMARK, got[9].mark);

	ps.setInt(1, 8);
	ps.setNull(2, Types.VARCHAR);
	ps.setObject(3, "3.25", Types.NUMERIC);
	ps.executeUpdate();
	check(s.params[0], LinkMessage.INT, new Long(8));
	assertEquals(LinkMessage.AMARK, s.params[1].mark);
	check(s.params[2], LinkMessage.NUMERIC, "3.25");
	ps.clearParameters();
	try {
	    ps.executeUpdate();
	    fail("parameters not set");
	} catch (SQLException e) {
	}
	try {
	    ps.setInt(11, 1);
	    fail("no parameter 11");
	} catch (SQLException e) {
	    assertEquals("07009", e.getSQLState());
	}
    }

    static void check(Val v, byte type, Object data) {
	assertEquals(type, v.type);
	assertEquals(LinkMessage.VMARK, v.mark);
	assertEquals(data, v.data);
    }

    @Test
    public void updatesBatchesAndTransactions() throws Exception {
	engine.define("UPDATE t SET n = 1", null, null, 3);
	engine.define("SELECT n FROM t", new Descr[] {col("N", LinkMessage.INT, 0, 0, 10, 0)},
	    new Val[][] {{v(LinkMessage.INT, 0, new Long(1))}}, 0);
	assertTrue(con.getAutoCommit());
	assertEquals(Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
	assertEquals("cat", con.getCatalog());
	Statement st = con.createStatement();
	assertEquals(3, st.executeUpdate("UPDATE t SET n = 1"));
	assertEquals(1, engine.commits);
	assertFalse(st.execute("UPDATE t SET n = 1"));
	assertEquals(3, st.getUpdateCount());
	assertEquals(2, engine.commits);
	assertTrue(st.execute("SELECT n FROM t"));
	assertEquals(2, engine.commits);
	ResultSet rs = st.getResultSet();
	assertTrue(rs.next());
	assertFalse(rs.next());
	assertEquals(3, engine.commits);	// the query is complete at its end
	try {
	    st.executeUpdate("SELECT n FROM t");
	    fail("a query run as an update");
	} catch (SQLException e) {
	}
	assertEquals(1, engine.rollbacks);

	st.addBatch("UPDATE t SET n = 1");
	st.addBatch("UPDATE t SET n = 1");
	int commits = engine.commits;
	assertArrayEquals(new int[] {3, 3}, st.executeBatch());
	assertEquals(commits + 1, engine.commits);	// one transaction

	con.setAutoCommit(false);
	st.executeUpdate("UPDATE t SET n = 1");
	assertEquals(commits + 1, engine.commits);
	con.rollback();
	assertEquals(2, engine.rollbacks);
	st.executeUpdate("UPDATE t SET n = 1");
	con.commit();
	assertEquals(commits + 2, engine.commits);
	con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	assertEquals(ServerConnect.OPTION_READ_COMMITTED, engine.options);
	assertEquals(Connection.TRANSACTION_READ_COMMITTED, con.getTransactionIsolation());

	st.close();
	assertTrue(engine.closed.size() > 0);
	con.close();
	assertTrue(engine.disconnected);
	assertTrue(con.isClosed());
	try {
	    con.createStatement();
	    fail("statement on a closed connection");
	} catch (SQLException e) {
	    assertEquals("08003", e.getSQLState());
	}
    }

    @Test
    public void serverErrorsAndWarnings() throws Exception {
	Statement st = con.createStatement();
	try {
	    st.executeQuery("SELEC x");
	    fail("syntax error");
	} catch (SQLException e) {
	    assertEquals("42000", e.getSQLState());
	}
	engine.define("SELECT s FROM t", new Descr[] {col("S", LinkMessage.VCHAR, 0, 0, 20, 0)},
	    new Val[][] {{v(LinkMessage.VCHAR, 0, "abcdef")}}, 0);
	st.setMaxFieldSize(3);
	ResultSet rs = st.executeQuery("SELECT s FROM t");
	assertTrue(rs.next());
	assertNull(rs.getWarnings());
	assertEquals("abc", rs.getString(1));
	SQLWarning w = rs.getWarnings();
	assertEquals("01004", w.getSQLState());
	rs.clearWarnings();
	assertNull(rs.getWarnings());
	st.setEscapeProcessing(false);
	assertEquals("01S02", st.getWarnings().getSQLState());
	con.setReadOnly(true);
	assertTrue(con.isReadOnly());
	assertEquals("01S02", con.getWarnings().getSQLState());
	con.clearWarnings();
	assertNull(con.getWarnings());
    }

    @Test
    public void getConnectionFailsWithoutServer() throws Exception {
	java.net.ServerSocket ss = new java.net.ServerSocket(0);
	int port = ss.getLocalPort();
	ss.close();
	try {
	    JdbcConnection.getConnection("dbcp://localhost:" + port + ";user=u;password=p");
	    fail("no server on port " + port);
	} catch (SQLException e) {
	    assertEquals("08001", e.getSQLState());
	}
	try {
	    JdbcConnection.getConnection("jdbc:other://localhost");
	    fail("not a dbcp URL");
	} catch (SQLException e) {
	    assertEquals("08001", e.getSQLState());
	}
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
	    m.reset();
	    LinkMessage r = server.request(m);
	    r.reset();
	    return r;
	}

	public LinkMessage request(LinkMessage m, long timeout) {
	    return request(m);
	}

	public void setInterface(CtlInterface ctl) {
	}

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
	    if (into != null ? cursorType == 2 || cursorType == 3 : cursorType == 1 || cursorType == 3)
		throw new ServerException(new int[] {133}, 2, 0, 0, null);
	    next = 0;
	    return into != null ? 1 : 2;
	}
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
	Hashtable stmts = new Hashtable();
	Vector closed = new Vector();
	int commits, rollbacks;
	long options;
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
	public long getOptions() { return OPTION_AUTO_COMMIT | OPTION_SERIALIZABLE; }
	public String getProduct() { return null; }
	public short getVersion() { return 0; }
	public ServerStatement prepare(String sql, int id, int concur, long cursor) throws ServerException {
	    Stmt s = (Stmt) stmts.get(sql);
	    if (s == null)
		throw new ServerException(new int[] {1, 0, 0}, 1, 0, 0, null);
	    s.id = id;
	    return s;
	}
	public boolean rollback() { rollbacks++; return true; }
	public void setOptions(long options) { this.options = options; }
    }
}
