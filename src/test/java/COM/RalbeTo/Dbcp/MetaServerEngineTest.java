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
    public void tablesKeysViewAndIndex() throws Exception {
	Statement st = con.createStatement();
	st.executeUpdate("create table p (id int not null, name varchar(20), primary key (id), unique (name))");
	st.executeUpdate("create table q (k int not null, pid int, x dec(8,2), primary key (k),"
	    + " foreign key (pid) references p (id) on delete cascade)");
	st.executeUpdate("create table r (k int not null, pid int, primary key (k),"
	    + " foreign key (pid) references p (id) on delete set null on update cascade)");
	st.executeUpdate("create index qp on q (pid desc, k)");
	st.executeUpdate("create view v as select id, name from p where id > 1");

	assertEquals("p,TABLE;q,TABLE;r,TABLE;v,VIEW;", rows(md.getTables("c", "adm", "%", null),
	    new String[] {"TABLE_NAME", "TABLE_TYPE"}));
	assertEquals("v;", rows(md.getTables(null, null, null, new String[] {"VIEW"}), new String[] {"TABLE_NAME"}));
	assertEquals("k,4,int,10,0,0,NO;pid,4,int,10,0,1,YES;x,2,dec,8,2,1,YES;", rows(md.getColumns(null, "adm", "q", "%"),
	    new String[] {"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE", "IS_NULLABLE"}));
	assertEquals("v,name,12,20;", rows(md.getColumns(null, "adm", "v", "n%"),
	    new String[] {"TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE"}));
	assertEquals("q,k,1,q;", rows(md.getPrimaryKeys(null, "adm", "q"),
	    new String[] {"TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"}));
	String[] keys = {"PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE",
	    "DELETE_RULE", "FK_NAME", "PK_NAME"};
	assertEquals("p,id,q,pid,1,3,0,f1_q,p;", rows(md.getImportedKeys(null, "adm", "q"), keys));
	assertEquals("p,id,q,pid,1,3,0,f1_q,p;p,id,r,pid,1,0,2,f1_r,p;", rows(md.getExportedKeys("c", "adm", "p"), keys));
	assertEquals("p,id,r,pid,1,0,2,f1_r,p;", rows(md.getCrossReference(null, "adm", "p", null, "adm", "r"), keys));
	assertEquals("", rows(md.getCrossReference(null, "adm", "q", null, "adm", "r"), keys));
	String[] index = {"NON_UNIQUE", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC"};
	assertEquals("0,q,3,1,k,A;1,f1_q,3,1,pid,A;1,qp,3,1,pid,D;1,qp,3,2,k,A;",
	    rows(md.getIndexInfo(null, "adm", "q", false, false), index));
	assertEquals("0,p,3,1,id,A;0,s1_p,3,1,name,A;", rows(md.getIndexInfo(null, "adm", "p", true, false), index));
	assertEquals("k,4,int;", rows(md.getBestRowIdentifier(null, "adm", "q", DatabaseMetaData.bestRowSession, false),
	    new String[] {"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME"}));
	assertEquals("adm;definition_schema;", rows(md.getSchemas(), new String[] {"TABLE_SCHEM"}));
	st.executeUpdate("create user b password 'x'");
	st.executeUpdate("grant select on p to b");
	st.executeUpdate("grant update (name) on p to b");
	assertEquals("p,adm,b,select,NO;p,adm,b,update,NO;", rows(md.getTablePrivileges(null, "adm", "%"),
	    new String[] {"TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"}));
	assertEquals("", rows(md.getTablePrivileges(null, "adm", "q"), new String[] {"TABLE_NAME"}));
	assertEquals("p,name,b,update;", rows(md.getColumnPrivileges(null, "adm", "p", "n%"),
	    new String[] {"TABLE_NAME", "COLUMN_NAME", "GRANTEE", "PRIVILEGE"}));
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
