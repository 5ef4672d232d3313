/*
 * Runs DatabaseMetaData calls against a server started through ServerProcess, whose header also
 * gives the database the second catalog name aa. The @BeforeClass method builds tables, keys, an
 * index, a view, a class, a user and grants, commits once, and keeps one connection and its
 * DatabaseMetaData for every test. Each test checks a list's column labels with labels() and its
 * content with rows(), so a whole list compares in a single assertEquals. No test changes the
 * schema, so the tests may run in any order.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.DBSystem.DBConnect;

import java.sql.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * DatabaseMetaData against a running server (ServerStartup in a child JVM) serving a catalog
 * with a few tables, keys, a view, an index, a class and a second user with grants; the
 * database is known by a second catalog name too.
 */
public class DatabaseMetaDataServerTest {
    /**
     * As a class rule, the time bound covers the server start and setup as well as the tests.
     */
    @ClassRule
    public static Timeout bound = Timeout.seconds(120);

    static final String CATALOG = ServerProcess.CATALOG;
    static ServerProcess server = new ServerProcess();
    static Connection con;
    static DatabaseMetaData md;

    @BeforeClass
    public static void start() throws Exception {
	// The header has to be set before start(); the ", aa" part adds the second catalog name that
	// getCatalogs lists.
	server.header = "catalog=" + CATALOG + ", aa\n";
	server.start();
	con = ServerProcess.connect(server.port);
	Statement st = con.createStatement();
	// The unique constraint on name shows up later as the index s1_p.
	st.executeUpdate("create table p (id int not null, name varchar(20), primary key (id), unique (name))");
	// The foreign key of q becomes f1_q, with a delete rule of cascade and no update rule.
	st.executeUpdate("create table q (k int not null, pid int, x dec(8,2), d date, c char(3), primary key (k),"
	    + " foreign key (pid) references p (id) on delete cascade)");
	// r gives the other rules: set null on delete and cascade on update.
	st.executeUpdate("create table r (k int not null, pid int, primary key (k),"
	    + " foreign key (pid) references p (id) on delete set null on update cascade)");
	st.executeUpdate("create index qp on q (pid desc, k)");
	st.executeUpdate("create view v as select id, name from p where id > 1");
	// a_b and axb differ only where an underscore could act as a wildcard, so the table-name tests
	// can tell an escaped underscore from a bare one.
	st.executeUpdate("create table a_b (z int)");
	st.executeUpdate("create table axb (z int)");
	st.executeUpdate("create class calc from 'COM.RalbeTo.Dbcp.Calc'");
	// User b gets grants on p only; without any grant on q, allTablesAreSelectable is false.
	st.executeUpdate("create user b password 'x'");
	st.executeUpdate("grant select on p to b");
	st.executeUpdate("grant update (name) on p to b");
	con.commit();
	md = con.getMetaData();
    }

    @AfterClass
    public static void stop() throws Exception {
	server.stop();
    }

    /** The rows of a list, the columns of each joined by commas, as they come. */
    static String rows(ResultSet rs, String... cols) throws SQLException {
	// Every row, the last one included, ends with ';', so an empty list gives "". The result set
	// is closed here, which the closing checks in tablesSchemasAndCatalogs depend on.
	StringBuffer b = new StringBuffer();
	while (rs.next()) {
	    for (int i = 0; i < cols.length; i++)
		b.append(i == 0 ? "" : ",").append(rs.getString(cols[i]));
	    b.append(';');
	}
	rs.close();
	return b.toString();
    }

    /** The column labels of a list, joined by commas. */
    static String labels(ResultSet rs) throws SQLException {
	// Uses getColumnName rather than getColumnLabel, so it compares the names the list declares.
	ResultSetMetaData m = rs.getMetaData();
	StringBuffer b = new StringBuffer();
	for (int i = 1; i <= m.getColumnCount(); i++)
	    b.append(i == 1 ? "" : ",").append(m.getColumnName(i));
	rs.close();
	return b.toString();
    }

    @Test
    public void serverInfoAndScalars() throws Exception {
	DBConnect engine = new DBConnect();
	assertEquals(engine.getProduct(), md.getDatabaseProductName());
	// The engine's version is major * 100 + minor; for example, 305 means major 3 and minor 5, and
	// the product version is then "3.5".
	assertEquals(engine.getVersion(), md.getDatabaseMajorVersion() * 100 + md.getDatabaseMinorVersion());
	assertEquals(md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion(), md.getDatabaseProductVersion());
	// Wrapping the list in commas makes the match cover a whole entry, so ",select," cannot match
	// inside a longer keyword.
	assertTrue(("," + md.getSQLKeywords() + ",").contains(",select,"));
	assertTrue(("," + md.getStringFunctions() + ",").contains(",lower,"));
	assertTrue(("," + md.getTimeDateFunctions() + ",").contains(",current_date,"));
	assertEquals(con.getTransactionIsolation(), md.getDefaultTransactionIsolation());
	// the catalog keeps privileges: b may not read q
	assertFalse(md.allTablesAreSelectable());
	assertEquals("adm", md.getUserName());
	assertSame(con, md.getConnection());
    }

    @Test
    public void tablesSchemasAndCatalogs() throws Exception {
	// A pattern that matches no table still gives a list with its full set of columns.
	assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
	    + "SELF_REFERENCING_COL_NAME,REF_GENERATION", labels(md.getTables(null, null, "x", null)));
	String[] t = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"};
	String c = CATALOG + ",adm,";
	// Schema pattern a% matches adm, and the rows come ordered by type and then by name, so the
	// view comes last.
	assertEquals(c + "a_b,TABLE;" + c + "axb,TABLE;" + c + "p,TABLE;" + c + "q,TABLE;" + c + "r,TABLE;" + c + "v,VIEW;",
	    rows(md.getTables(CATALOG, "a%", "%", null), t));
	// The escaped underscore matches itself only; the bare one on the next line matches any single
	// character, so axb matches too.
	assertEquals("a_b;", rows(md.getTables(null, null, "a\\_b", null), "TABLE_NAME"));
	assertEquals("a_b;axb;", rows(md.getTables(null, null, "a_b", null), "TABLE_NAME"));
	assertEquals("v,VIEW;", rows(md.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME", "TABLE_TYPE"));
	// "_" selects the one-letter names, and both of the requested types are listed.
	assertEquals("p,TABLE;q,TABLE;r,TABLE;v,VIEW;", rows(md.getTables(null, null, "_", new String[] {"VIEW", "TABLE"}),
	    "TABLE_NAME", "TABLE_TYPE"));
	assertEquals("definition_schema,column_privileges,SYSTEM TABLE;definition_schema,columns,SYSTEM TABLE;",
	    rows(md.getTables(null, "def%", "col%", new String[] {"SYSTEM TABLE"}), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
	// Asking for the second catalog name gives no tables, even though getCatalogs lists that name.
	assertEquals("", rows(md.getTables("aa", null, "p", null), "TABLE_NAME"));

	assertEquals("adm," + CATALOG + ";definition_schema," + CATALOG + ";",
	    rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG"));
	assertEquals("definition_schema;", rows(md.getSchemas(CATALOG, "d%"), "TABLE_SCHEM"));
	assertEquals("TABLE_CAT", labels(md.getCatalogs()));
	// The catalogs come sorted by name, so the expected order is worked out from CATALOG, which is
	// not fixed here.
	assertEquals(CATALOG.compareTo("aa") < 0 ? CATALOG + ";aa;" : "aa;" + CATALOG + ";", rows(md.getCatalogs(), "TABLE_CAT"));
	assertEquals("SYSTEM TABLE;TABLE;VIEW;", rows(md.getTableTypes(), "TABLE_TYPE"));

	// The statement of a list whose result set is closed is closed at the next list.
	ResultSet rs = md.getTables(null, null, "p", null);
	Statement s = rs.getStatement();
	rs.close();
	assertNull(s.getResultSet());
	md.getTableTypes().close();
	try {
	    s.getResultSet();
	    fail("closed");
	} catch (SQLException e) {
	}
    }

    @Test
    public void columns() throws Exception {
	assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,"
	    + "DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,"
	    + "CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,"
	    + "SOURCE_DATA_TYPE,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", labels(md.getColumns(null, null, "x", null)));
	String[] cols = {"TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS",
	    "NUM_PREC_RADIX", "NULLABLE", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE"};
	// DATA_TYPE holds java.sql.Types values (4 INTEGER, 2 NUMERIC, 91 DATE, 1 CHAR). k is declared
	// not null and so has NULLABLE 0, and CHAR_OCTET_LENGTH is null for every type except char(3),
	// where it is 3.
	assertEquals("q,k,4,int,10,0,10,0,null,1,NO;q,pid,4,int,10,0,10,1,null,2,YES;q,x,2,dec,8,2,10,1,null,3,YES;"
	    + "q,d,91,date,10,0,10,1,null,4,YES;q,c,1,char,3,0,10,1,3,5,YES;", rows(md.getColumns(CATALOG, "adm", "q", null), cols));
	// The view's columns come from p, so name keeps varchar(20) and ordinal position 2.
	assertEquals("v,name,12,varchar,20,0,10,1,20,2,YES;", rows(md.getColumns(null, "%", "v", "n%"), cols));
	assertEquals("columns,is_nullable,-6,tinyint,3;", rows(md.getColumns(null, "definition_schema", "col%s", "%null%"),
	    "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE"));
	// As with the tables, the second catalog name finds no columns.
	assertEquals("", rows(md.getColumns("aa", null, "q", null), "COLUMN_NAME"));
    }

    @Test
    public void keysAndIndexInfo() throws Exception {
	assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME", labels(md.getPrimaryKeys(null, null, "x")));
	// PK_NAME is the table name, q.
	assertEquals(CATALOG + ",adm,q,k,1,q;", rows(md.getPrimaryKeys(CATALOG, "adm", "q"),
	    "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"));
	// getPrimaryKeys takes the table name literally, not as a pattern, so "_" matches no table.
	assertEquals("", rows(md.getPrimaryKeys(null, null, "_"), "COLUMN_NAME"));

	String keys = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,"
	    + "FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
	assertEquals(keys, labels(md.getImportedKeys(null, null, "x")));
	String[] k = keys.split(",");
	// For q, the missing update rule is reported as no action and the delete rule as cascade; the
	// key is named f1_q and points at p's key p.
	String q = CATALOG + ",adm,p,id," + CATALOG + ",adm,q,pid,1," + DatabaseMetaData.importedKeyNoAction + ","
	    + DatabaseMetaData.importedKeyCascade + ",f1_q,p," + DatabaseMetaData.importedKeyNotDeferrable + ";";
	String r = CATALOG + ",adm,p,id," + CATALOG + ",adm,r,pid,1," + DatabaseMetaData.importedKeyCascade + ","
	    + DatabaseMetaData.importedKeySetNull + ",f1_r,p," + DatabaseMetaData.importedKeyNotDeferrable + ";";
	assertEquals(q, rows(md.getImportedKeys(null, "adm", "q"), k));
	assertEquals("", rows(md.getImportedKeys(null, "adm", "p"), k));
	// p exports both keys, q's row first and then r's.
	assertEquals(q + r, rows(md.getExportedKeys(CATALOG, "adm", "p"), k));
	// Only the r key references p; q and r are not linked, so the next call gives nothing.
	assertEquals(r, rows(md.getCrossReference(null, null, "p", null, null, "r"), k));
	assertEquals("", rows(md.getCrossReference(null, null, "q", null, null, "r"), k));

	assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,"
	    + "COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION", labels(md.getIndexInfo(null, null, "x", false, false)));
	String[] index = {"TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION",
	    "COLUMN_NAME", "ASC_OR_DESC"};
	// With unique false every index of q is listed: the primary key (NON_UNIQUE 0), the index f1_q
	// made by the foreign key, and both columns of qp, where pid is D because it was declared
	// desc. TYPE 3 is tableIndexOther.
	assertEquals("q,0,adm,q,3,1,k,A;q,1,adm,f1_q,3,1,pid,A;q,1,adm,qp,3,1,pid,D;q,1,adm,qp,3,2,k,A;",
	    rows(md.getIndexInfo(null, "adm", "q", false, true), index));
	// With unique true only p's key and the unique constraint s1_p remain.
	assertEquals("p,0,adm,p,3,1,id,A;p,0,adm,s1_p,3,1,name,A;", rows(md.getIndexInfo(CATALOG, "adm", "p", true, false), index));
	// A view has no indexes.
	assertEquals("", rows(md.getIndexInfo(null, null, "v", false, false), index));

	String best = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN";
	// The best identifier of q is its key column k; scope bestRowTransaction is requested, but the
	// row reports bestRowSession, and BUFFER_LENGTH is null.
	assertEquals(DatabaseMetaData.bestRowSession + ",k,4,int,10,null,0," + DatabaseMetaData.bestRowNotPseudo + ";",
	    rows(md.getBestRowIdentifier(null, "adm", "q", DatabaseMetaData.bestRowTransaction, true), best.split(",")));
	assertEquals(best, labels(md.getVersionColumns(null, "adm", "q")));
	// The list of version columns has the same columns as the best-row list, and no rows.
	assertEquals("", rows(md.getVersionColumns(null, "adm", "q"), "COLUMN_NAME"));
    }

    @Test
    public void typeInfo() throws Exception {
	ResultSet rs = md.getTypeInfo();
	assertEquals("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,"
	    + "CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,"
	    + "MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX", labels(rs));
	rs = md.getTypeInfo();
	StringBuffer some = new StringBuffer();
	// last starts at Integer.MIN_VALUE so that the first row passes the ordering check; together
	// the checks require DATA_TYPE never to decrease.
	int last = Integer.MIN_VALUE, n = 0;
	while (rs.next()) {
	    n++;
	    assertTrue(rs.getInt("DATA_TYPE") >= last);
	    last = rs.getInt("DATA_TYPE");
	    assertEquals(DatabaseMetaData.typeNullable, rs.getShort("NULLABLE"));
	    assertEquals(DatabaseMetaData.typeSearchable, rs.getShort("SEARCHABLE"));
	    String name = rs.getString("TYPE_NAME");
	    if (name.equals("int") || name.equals("varchar") || name.equals("double") || name.equals("dec")
		|| name.equals("timestamp") || name.equals("interval day to second")) {
		// All 18 columns of the list are read by position.
		for (int i = 1; i <= 18; i++)
		    some.append(i == 1 ? "" : ",").append(rs.getString(i));
		some.append(';');
	    }
	}
	// There is one row for each entry of MetaServer.TYPE_NAMES.
	assertEquals(MetaServer.TYPE_NAMES.length, n);
	// The six chosen rows come in DATA_TYPE order: 2, 4, 8, 12, 93, 1111. double is the one with
	// radix 2, and only the character and date-time types have literal quotes and are case
	// sensitive.
	assertEquals("dec,2,0,null,null,precision,scale,1,false,3,false,false,false,dec,0,0,null,null,10;"
	    + "int,4,10,null,null,null,1,false,3,false,false,false,int,0,0,null,null,10;"
	    + "double,8,15,null,null,null,1,false,3,false,false,false,double,0,0,null,null,2;"
	    + "varchar,12,0,',',length,1,true,3,true,false,false,varchar,0,0,null,null,null;"
	    + "timestamp,93,29,TIMESTAMP ',',null,1,false,3,true,false,false,timestamp,0,9,null,null,null;"
	    + "interval day to second,1111,0,INTERVAL ',' DAY TO SECOND,null,1,false,3,true,false,false,"
	    + "interval day to second,0,0,null,null,null;", some.toString());
    }

    @Test
    public void privilegesProceduresAndClasses() throws Exception {
	// Both of b's grants on p appear as table privileges, including the update that was granted on
	// column name; neither can be passed on (NO).
	assertEquals("p,adm,b,select,NO;p,adm,b,update,NO;", rows(md.getTablePrivileges(CATALOG, "a%", "%"),
	    "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"));
	assertEquals("", rows(md.getTablePrivileges(null, null, "q"), "TABLE_NAME"));
	assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE",
	    labels(md.getColumnPrivileges(null, null, "x", null)));
	// As a column privilege, the update appears only on name, so the id pattern on the next line
	// finds nothing.
	assertEquals("p,name,b,update,NO;", rows(md.getColumnPrivileges(null, "adm", "p", "n%"),
	    "TABLE_NAME", "COLUMN_NAME", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"));
	assertEquals("", rows(md.getColumnPrivileges(null, "adm", "p", "i%"), "COLUMN_NAME"));

	assertEquals("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
	    + "PROCEDURE_TYPE,SPECIFIC_NAME", labels(md.getProcedures(null, null, "x")));
	int returns = DatabaseMetaData.procedureReturnsResult;
	// Procedures are named class.method, come sorted by name, and are each reported as returning a
	// result.
	assertEquals("calc.cut," + returns + ";calc.echo," + returns + ";calc.even," + returns + ";calc.plus," + returns
	    + ";calc.ratio," + returns + ";calc.upto," + returns + ";", rows(md.getProcedures(CATALOG, "adm", "calc.%"),
	    "PROCEDURE_NAME", "PROCEDURE_TYPE"));
	assertEquals("calc.echo;calc.even;", rows(md.getProcedures(null, null, "%.e%"), "PROCEDURE_NAME"));
	assertEquals("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,"
	    + "PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS", labels(md.getProcedureColumns(null, null, "x", null)));
	// plus has a return row and then one row per parameter. p1 is its int parameter, reported with
	// no nulls; p2 is its String parameter, reported as nullable.
	assertEquals("calc.plus,return," + DatabaseMetaData.procedureColumnReturn + ",4,int," + DatabaseMetaData.procedureNullable
	    + ";calc.plus,p1," + DatabaseMetaData.procedureColumnIn + ",4,int," + DatabaseMetaData.procedureNoNulls
	    + ";calc.plus,p2," + DatabaseMetaData.procedureColumnIn + ",12,varchar," + DatabaseMetaData.procedureNullable + ";",
	    rows(md.getProcedureColumns(null, null, "calc.plus", null), "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE",
	    "DATA_TYPE", "TYPE_NAME", "NULLABLE"));
	assertEquals("calc.ratio,p2;", rows(md.getProcedureColumns(null, null, "%.r%", "p2"), "PROCEDURE_NAME", "COLUMN_NAME"));

	assertEquals("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE", labels(md.getUDTs(null, null, "x", null)));
	// The class created at setup is reported as a JAVA_OBJECT type named calc, together with its
	// Java class name; a search for STRUCT finds nothing.
	assertEquals("calc,COM.RalbeTo.Dbcp.Calc," + Types.JAVA_OBJECT + ";", rows(md.getUDTs(CATALOG, "adm", "c%",
	    new int[] {Types.JAVA_OBJECT}), "TYPE_NAME", "CLASS_NAME", "DATA_TYPE"));
	assertEquals("", rows(md.getUDTs(null, null, null, new int[] {Types.STRUCT}), "TYPE_NAME"));
    }
}
