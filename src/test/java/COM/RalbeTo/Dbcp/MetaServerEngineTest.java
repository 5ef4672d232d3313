package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.IndirectClass;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.Server.LinkEnvironment;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DatabaseMetaData against the engine: a JDBC connection over the protocol to an in-process
 * SqlServer whose connection is a DBConnect on a new catalog folder, with MetaServer chained to
 * it. The lists read the catalog tables that the first start describes under definition_schema.
 */
public class MetaServerEngineTest {
    File dir;
    AdmDatabaseDisk db;
    ServerCtl control;
    Connection con;
    DatabaseMetaData md;

    /** The control of the session: the one catalog of the test. */
    class Ctl implements CtlInterface {
	public Object getCatalog(String name) { return db.isCatalog(name) ? control : null; }
	public ServerConnect getConnect(String u, String p, String d, String o, long f) throws ServerException {
	    DBConnect c = new DBConnect();
	    c.connect(this, null, "c", u, p, d, o, f);
	    return c;
	}
	public Object getConnection(ClassCtl c) { return null; }
	public long getSessId() { return 1L; }
	public boolean setDirectConnect(boolean d) { return false; }
	public MetaTypes getMetaTypes() { return null; }
	public LinkMessage requestXA(LinkMessage m, ServerConnect c) { return null; }
	public void setSessId(long id) { }
    }

    @Before
    public void open() throws Exception {
	dir = Files.createTempDirectory("meta").toFile();
	db = new AdmDatabaseDisk();
	db.lock(dir, "c", "//localhost:1");
	control = new ServerCtl(new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0],
	    null, null, new Properties()), "", 1L, null);
	control.setCatalog(db, null);
	control.setSessId(1);
	SqlServer server = new SqlServer(new IndirectClass("COM.RalbeTo.Dbcp.MetaServer"));
	server.setInterface(new Ctl());
	JdbcClientTest.Loop sess = new JdbcClientTest.Loop(server);
	Properties p = new Properties();
	p.put("user", "adm");
	p.put("password", "");
	String[] log = DbcLoginUrl.parseUrl("dbcp://localhost:8000;catalog=c", p).makeLog();
	int id = sess.connect(log);
	con = (Connection) new LinkEnvironment().makeConnection(sess, id, log, sess.catalogName, sess.connectOptions);
	md = con.getMetaData();
    }

    @After
    public void clean() throws Exception {
	try {
	    con.close();
	} finally {
	    db.unlock();
	    File[] files = dir.listFiles();
	    for (int i = 0; files != null && i < files.length; i++)
		files[i].delete();
	    dir.delete();
	}
    }

    /** The rows of a list, the columns of each joined by commas, blanks at the end dropped. */
    static String rows(ResultSet rs, String[] cols) throws SQLException {
	StringBuffer b = new StringBuffer();
	while (rs.next()) {
	    for (int i = 0; i < cols.length; i++) {
		String s = rs.getString(cols[i]);
		b.append(i == 0 ? "" : ",").append(s != null ? s.trim() : null);
	    }
	    b.append(';');
	}
	rs.close();
	return b.toString();
    }

    static void labels(ResultSet rs, String[] names) throws SQLException {
	ResultSetMetaData m = rs.getMetaData();
	assertEquals(names.length, m.getColumnCount());
	for (int i = 0; i < names.length; i++)
	    assertEquals(names[i], m.getColumnName(i + 1));
	rs.close();
    }

    @Test
    public void listsOfTheSystemTables() throws Exception {
	assertEquals("2.70", md.getDatabaseProductVersion());
	assertEquals("c", md.getConnection().getCatalog());

	ResultSet rs = md.getTables(null, "definition_schema", "%s", null);
	labels(rs, new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
	    "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"});
	assertEquals("column_privileges;columns;domains;view_domains;",
	    rows(md.getTables(null, "definition_schema", "%o%_%s", null), new String[] {"TABLE_NAME"}));
	assertEquals("column_privileges,SYSTEM TABLE;", rows(md.getTables("c", "definition_schema", "%o%\\_%s",
	    new String[] {"SYSTEM TABLE"}), new String[] {"TABLE_NAME", "TABLE_TYPE"}));
	assertEquals("", rows(md.getTables(null, null, "%", new String[] {"TABLE", "VIEW"}), new String[] {"TABLE_NAME"}));
	assertEquals("", rows(md.getTables("other", null, null, null), new String[] {"TABLE_NAME"}));

	assertEquals("table_name,12,varchar,128,1,3,YES;column_name,12,varchar,128,1,4,YES;"
	    + "domain_name,12,varchar,128,1,8,YES;is_nullable,-6,tinyint,3,1,10,YES;",
	    rows(md.getColumns(null, "definition_schema", "columns", "%n%e"), new String[] {"COLUMN_NAME", "DATA_TYPE",
		"TYPE_NAME", "COLUMN_SIZE", "NULLABLE", "ORDINAL_POSITION", "IS_NULLABLE"}));
	labels(md.getColumns(null, null, "x", null), new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
	    "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
	    "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
	    "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
	    "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"});

	// The system tables have no keys nor indexes: the lists run and are empty.
	labels(md.getPrimaryKeys(null, "definition_schema", "columns"), new String[] {"TABLE_CAT", "TABLE_SCHEM",
	    "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"});
	String[] keys = {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT",
	    "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME",
	    "PK_NAME", "DEFERRABILITY"};
	labels(md.getImportedKeys(null, "definition_schema", "columns"), keys);
	labels(md.getExportedKeys(null, "definition_schema", "tables"), keys);
	assertEquals("", rows(md.getCrossReference(null, "definition_schema", "tables", null, "definition_schema",
	    "columns"), keys));
	labels(md.getIndexInfo(null, "definition_schema", "columns", true, true), new String[] {"TABLE_CAT",
	    "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION",
	    "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION"});
	assertEquals("", rows(md.getIndexInfo(null, "definition_schema", "columns", false, true),
	    new String[] {"INDEX_NAME"}));
	labels(md.getBestRowIdentifier(null, "definition_schema", "columns", DatabaseMetaData.bestRowSession, true),
	    new String[] {"SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
	    "DECIMAL_DIGITS", "PSEUDO_COLUMN"});
	assertEquals("", rows(md.getVersionColumns(null, "definition_schema", "columns"), new String[] {"COLUMN_NAME"}));
	assertEquals("", rows(md.getProcedures(null, null, "%"), new String[] {"PROCEDURE_NAME"}));
	assertEquals("", rows(md.getUDTs(null, null, null, null), new String[] {"TYPE_NAME"}));

	assertEquals("definition_schema,c;", rows(md.getSchemas(), new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}));
	assertEquals("", rows(md.getSchemas("c", "x%"), new String[] {"TABLE_SCHEM"}));
	assertEquals("c;", rows(md.getCatalogs(), new String[] {"TABLE_CAT"}));
    }
}
