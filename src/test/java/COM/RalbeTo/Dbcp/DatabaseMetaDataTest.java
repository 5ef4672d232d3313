package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.JdbcClientTest.Descr;
import COM.RalbeTo.Dbcp.JdbcClientTest.Engine;
import COM.RalbeTo.Dbcp.JdbcClientTest.Loop;
import COM.RalbeTo.Dbcp.JdbcClientTest.Stmt;
import COM.RalbeTo.Dbcp.JdbcClientTest.Val;
import COM.RalbeTo.DBSystem.IndirectClass;
import COM.RalbeTo.Dbcp.Server.LinkEnvironment;

import java.sql.*;
import java.util.Properties;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * DatabaseMetaData over the real protocol: JdbcConnection.getMetaData on a session that hands
 * each request to an in-process SqlServer, with MetaServer chained to it by name as
 * SqlControl.newSession makes it. The engine is the stand-in of JdbcClientTest: it keeps the SQL that MetaServer prepares
 * and the values it runs it with, and answers with rows a test sets.
 */
public class DatabaseMetaDataTest {
    Catalog engine;
    SqlServer server;
    Connection con;
    DatabaseMetaData md;

    /** The stand-in engine as a connection that tells of itself; it answers any SQL. */
    static class Catalog extends Engine {
	Vector sql = new Vector();
	Stmt last;
	Descr[] into = {JdbcClientTest.col("TABLE_CAT", LinkMessage.VCHAR, 0, 0, 128, 0)};
	Val[][] rows = new Val[0][];
	boolean fail;

	public String getProduct() { return "P"; }
	public short getVersion() { return 270; }
	public String getKeywords() { return "abs,all"; }
	public String[] getFunctions() { return new String[] {"", "lower,upper", "user", "current_date"}; }
	public long getInfo() { return 0x4000000000000000L; }
	public long getOptions() { return OPTION_READ_COMMITTED; }
	public String getDatabaseName(int id) { return id == CATALOG_NAME_LIST ? "zz, cat" : "cat"; }

	public ServerStatement prepare(String text, int id, int concur, long cursor) throws ServerException {
	    if (fail)
		throw new ServerException(new int[] {1, 0, 0}, 1, 0, 0, null);
	    sql.addElement(text);
	    last = define(text, into, rows, 0);
	    last.id = id;
	    return last;
	}
    }

    @Before
    public void connect() throws Exception {
	engine = new Catalog();
	server = new SqlServer(new IndirectClass("COM.RalbeTo.Dbcp.MetaServer"));
	server.setInterface(engine);
	Loop sess = new Loop(server);
	Properties p = new Properties();
	p.put("user", "u");
	p.put("password", "pw");
	String[] log = DbcLoginUrl.parseUrl("dbcp://localhost:8000;catalog=cat", p).makeLog();
	int id = sess.connect(log);
	con = (Connection) new LinkEnvironment().makeConnection(sess, id, log, sess.catalogName, sess.connectOptions);
	md = con.getMetaData();
    }

    String lastSql() {
	return (String) engine.sql.lastElement();
    }

    Object[] params() {
	Object[] v = new Object[engine.last.params.length];
	for (int i = 0; i < v.length; i++)
	    v[i] = engine.last.params[i].data;
	return v;
    }

    @Test
    public void serverInfoAndScalars() throws Exception {
	assertEquals("P", md.getDatabaseProductName());
	assertEquals("2.70", md.getDatabaseProductVersion());
	assertEquals(2, md.getDatabaseMajorVersion());
	assertEquals(70, md.getDatabaseMinorVersion());
	assertEquals("abs,all", md.getSQLKeywords());
	assertEquals("lower,upper", md.getStringFunctions());
	assertEquals("current_date", md.getTimeDateFunctions());
	assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
	assertTrue(md.allTablesAreSelectable());
	assertEquals("u", md.getUserName());
	assertEquals(con, md.getConnection());
	assertTrue(md.storesLowerCaseIdentifiers());
	assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
	assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
	assertEquals(0, engine.sql.size());	// all from the one info request
    }

    @Test
    public void tablesFilteredByPatternsAndTypes() throws Exception {
	engine.into = new Descr[] {JdbcClientTest.col("TABLE_CAT", LinkMessage.VCHAR, 0, 0, 128, 0),
	    JdbcClientTest.col("TABLE_NAME", LinkMessage.VCHAR, 0, 0, 128, 0)};
	engine.rows = new Val[][] {{JdbcClientTest.v(LinkMessage.VCHAR, 0, "cat"), JdbcClientTest.v(LinkMessage.VCHAR, 0, "t1")},
	    {JdbcClientTest.v(LinkMessage.VCHAR, 0, "cat"), JdbcClientTest.v(LinkMessage.VCHAR, 0, "t2")}};
	ResultSet rs = md.getTables("cat", "s%", "t\\_%", new String[] {"TABLE", "VIEW"});
	String sql = lastSql();
	assertTrue(sql, sql.startsWith("SELECT t.table_catalog AS \"TABLE_CAT\", t.table_schema AS \"TABLE_SCHEM\","));
	assertTrue(sql, sql.indexOf(" FROM definition_schema.tables t WHERE t.table_catalog = ?"
	    + " AND t.table_schema LIKE ? ESCAPE '\\' AND t.table_name LIKE ? ESCAPE '\\' AND (CASE") > 0);
	assertTrue(sql, sql.endsWith(" = ? OR CASE WHEN t.table_type = 2 THEN 'VIEW' WHEN t.table_schema ="
	    + " 'definition_schema' THEN 'SYSTEM TABLE' ELSE 'TABLE' END = ?) ORDER BY 4, 1, 2, 3"));
	assertArrayEquals(new Object[] {"cat", "s%", "t\\_%", "TABLE", "VIEW"}, params());
	assertEquals(LinkMessage.VCHAR, engine.last.params[0].type);
	assertTrue(rs.next());
	assertEquals("t1", rs.getString("TABLE_NAME"));
	assertTrue(rs.next());
	assertFalse(rs.next());
	Stmt first = engine.last;
	rs.close();

	// No pattern, no condition; the statement of the closed list is closed on the server.
	md.getTables(null, null, null, null);
	assertTrue(lastSql().endsWith(" FROM definition_schema.tables t ORDER BY 4, 1, 2, 3"));
	assertEquals(0, params().length);
	assertTrue(engine.closed.contains(first));
	assertNull(server.stntTab.get(new Integer(first.id)));

	// A list the engine cannot prepare is an error of the call.
	engine.fail = true;
	try {
	    md.getColumns(null, null, "t", null);
	    fail("prepare failed");
	} catch (SQLException e) {
	    assertEquals("42000", e.getSQLState());
	}
    }

    @Test
    public void columnsKeysAndIndexInfo() throws Exception {
	md.getColumns("cat", "s", "t%", "c%");
	String sql = lastSql();
	assertTrue(sql, sql.indexOf(" FROM definition_schema.columns c LEFT OUTER JOIN definition_schema.datatypes d ON"
	    + " d.table_catalog = c.table_catalog") > 0);
	assertTrue(sql, sql.indexOf("CASE WHEN d.data_type IS NULL THEN 2000 ELSE CASE d.data_type WHEN 'tinyint' THEN -6") > 0);
	assertTrue(sql, sql.indexOf("WHEN 'int' THEN 4 ") > 0);
	assertTrue(sql, sql.indexOf("CASE d.data_type WHEN 'tinyint' THEN 3 ") > 0);	// fixed precision
	assertTrue(sql, sql.endsWith(" AND c.column_name LIKE ? ESCAPE '\\' ORDER BY 1, 2, 3, 17"));
	assertArrayEquals(new Object[] {"cat", "s", "t%", "c%"}, params());

	md.getPrimaryKeys(null, "s", "t");
	assertTrue(lastSql().endsWith(" AND x.index_type = 1 AND x.table_schema = ? AND x.table_name = ? ORDER BY 4"));
	assertArrayEquals(new Object[] {"s", "t"}, params());

	md.getImportedKeys(null, "s", "t");
	sql = lastSql();
	assertTrue(sql, sql.endsWith(" AND f.table_schema = ? AND f.table_name = ? ORDER BY 1, 2, 3, 9"));
	assertTrue(sql, sql.indexOf("THEN 2 WHEN (f.index_mode - f.index_mode / 128 * 128) >= 32 THEN 0 ELSE 3 END AS \"DELETE_RULE\"") > 0);
	md.getExportedKeys(null, "s", "t");
	assertTrue(lastSql().endsWith(" AND p.table_schema = ? AND p.table_name = ? ORDER BY 5, 6, 7, 9"));
	md.getCrossReference(null, "s", "p", null, "s", "f");
	assertTrue(lastSql().endsWith(" AND p.table_schema = ? AND p.table_name = ?"
	    + " AND f.table_schema = ? AND f.table_name = ? ORDER BY 5, 6, 7, 9"));
	assertArrayEquals(new Object[] {"s", "p", "s", "f"}, params());

	md.getIndexInfo(null, "s", "t", true, false);
	sql = lastSql();
	assertTrue(sql, sql.indexOf(" AND (x.index_type = 1 OR x.index_type = 2 OR x.index_mode = 1)"
	    + " AND x.table_schema = ? AND x.table_name = ? ORDER BY 4, 7, 6, 8") > 0);
	md.getIndexInfo(null, "s", "t", false, false);
	assertTrue(lastSql().indexOf(" AND (x.index_type") < 0);
    }

    @Test
    public void typeInfoCatalogsAndTableTypes() throws Exception {
	ResultSet rs = md.getTypeInfo();
	ResultSetMetaData m = rs.getMetaData();
	String[] names = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
	    "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE",
	    "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE",
	    "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX"};
	assertEquals(names.length, m.getColumnCount());
	for (int i = 0; i < names.length; i++)
	    assertEquals(names[i], m.getColumnName(i + 1));
	int last = Integer.MIN_VALUE, n = 0;
	boolean seenInt = false, seenVarchar = false, seenDate = false;
	while (rs.next()) {
	    n++;
	    int type = rs.getInt("DATA_TYPE");
	    assertTrue(type >= last);
	    last = type;
	    String name = rs.getString(1);
	    if (name.equals("int")) {
		seenInt = true;
		assertEquals(Types.INTEGER, type);
		assertEquals(10, rs.getInt("PRECISION"));
		assertFalse(rs.getBoolean("UNSIGNED_ATTRIBUTE"));
		assertEquals(10, rs.getInt("NUM_PREC_RADIX"));
	    } else if (name.equals("varchar")) {
		seenVarchar = true;
		assertEquals(Types.VARCHAR, type);
		assertEquals("'", rs.getString("LITERAL_PREFIX"));
		assertEquals("length", rs.getString("CREATE_PARAMS"));
		assertTrue(rs.getBoolean("CASE_SENSITIVE"));
		rs.getInt("NUM_PREC_RADIX");
		assertTrue(rs.wasNull());
	    } else if (name.equals("date")) {
		seenDate = true;
		assertEquals(Types.DATE, type);
		assertEquals("DATE '", rs.getString("LITERAL_PREFIX"));
	    } else if (name.equals("interval day to second"))
		assertEquals("' DAY TO SECOND", rs.getString("LITERAL_SUFFIX"));
	    assertEquals(DatabaseMetaData.typeNullable, rs.getShort("NULLABLE"));
	}
	assertEquals(MetaServer.TYPE_NAMES.length, n);
	assertTrue(seenInt && seenVarchar && seenDate);
	assertEquals(0, engine.sql.size());

	rs = md.getCatalogs();
	assertEquals("TABLE_CAT", rs.getMetaData().getColumnName(1));
	assertTrue(rs.next());
	assertEquals("cat", rs.getString(1));
	assertTrue(rs.next());
	assertEquals("zz", rs.getString(1));
	assertFalse(rs.next());

	rs = md.getTableTypes();
	assertTrue(rs.next());
	assertEquals("SYSTEM TABLE", rs.getString("TABLE_TYPE"));
	assertTrue(rs.next());
	assertTrue(rs.next());
	assertEquals("VIEW", rs.getString(1));
	assertFalse(rs.next());
    }
}
