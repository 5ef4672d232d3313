/*
 * Starts a real server process for the class and checks that large binary and text values survive
 * a trip through Blob and Clob parameters and results. start makes a temporary directory, compiles
 * a small serializable class into its db folder, launches the server on a free port with that
 * folder and opens the one connection that the first two tests share. Each of those tests creates
 * its own table, because all of them run against the same server. The last test instead uses
 * JdbcClientTest's in-process connection and scripted engine to reach wire types that the server's
 * columns refuse. stop closes the connection, kills the server and removes the directory.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.JdbcClientTest.Descr;
import COM.RalbeTo.Dbcp.JdbcClientTest.Stmt;
import COM.RalbeTo.Dbcp.JdbcClientTest.Val;

import java.io.File;
import java.io.FileWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.*;
import java.util.Arrays;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Blob and Clob values in the long columns of a table on a running server, kept in the table's
 * .dat file: a column of a stored class holds the bytes of a serialized object, a VARCHAR over
 * 256 characters holds long text.
 */
public class JdbcBlobClobTest {
    static File dir;
    static Process server;
    static Connection con;

    @BeforeClass
    public static void start() throws Exception {
	dir = Files.createTempDirectory("lob").toFile();
	File db = new File(dir, "db");
	File src = new File(dir, "Doc.java");
	FileWriter w = new FileWriter(src);
	w.write("package demo;\npublic class Doc implements java.io.Serializable {\n  byte[] data;\n"
	    + "  public Doc(byte[] data) { this.data = data; }\n  public int size() { return data.length; }\n}\n");
	w.close();
	// The compiler returns 0 on success. -d puts demo/Doc.class under db, the folder the server is
	// given and the one longBlobRoundTrip loads the class from, so both sides use the same class.
	assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", db.getPath(), src.getPath()));
	int port = ServerProcess.freePort();
	server = ServerProcess.launch(dir, ServerProcess.UP, "ServerStartup", "localhost", String.valueOf(port),
	    ServerProcess.CATALOG + "@" + db);
	con = JdbcConnection.getConnection("dbcp://localhost:" + port + ";user=adm;password=p");
    }

    @AfterClass
    public static void stop() throws Exception {
	if (con != null)
	    con.close();
	if (server != null)
	    server.destroyForcibly().waitFor();
	ServerProcess.delete(dir);
    }

    @Test
    public void longBlobRoundTrip() throws Exception {
	Statement st = con.createStatement();
	st.executeUpdate("CREATE CLASS doc FROM 'demo.Doc'");
	st.executeUpdate("CREATE TABLE docs (id INT, d doc)");
	// 300000 bytes of varied content, for example i = 300 gives 2100 + 1 = 2101, stored as the
	// byte 53.
	byte[] data = new byte[300000];
	for (int i = 0; i < data.length; i++)
	    data[i] = (byte) (i * 7 + i / 251);
	// demo.Doc is not on the test's class path, so it is loaded from the compiled folder and
	// serialized here into the bytes the Blob carries.
	ClassLoader classes = new URLClassLoader(new URL[] {new File(dir, "db").toURI().toURL()});
	byte[] bytes = DbcpPreparedStatement.serialize(
	    classes.loadClass("demo.Doc").getConstructor(byte[].class).newInstance(data));

	PreparedStatement ps = con.prepareStatement("INSERT INTO docs VALUES (?, ?)");
	ps.setInt(1, 1);
	ps.setBlob(2, new SerialBlob(bytes));
	assertEquals(1, ps.executeUpdate());
	ResultSet rs = st.executeQuery("SELECT d, d.size() FROM docs");
	assertTrue(rs.next());
	Blob b = rs.getBlob(1);
	assertEquals(data.length, rs.getInt(2));	// the server holds the object the bytes make
	assertEquals(bytes.length, b.length());
	// Blob positions start at 1, so position 1 with the full length returns the whole array.
	assertArrayEquals(bytes, b.getBytes(1, (int) b.length()));
	// Position 123457 is array index 123456.
	assertArrayEquals(Arrays.copyOfRange(bytes, 123456, 123556), b.getBytes(123457, 100));
	// Position length - 2 is index length - 3; a request for 10 bytes there returns only the 3
	// that remain rather than failing.
	assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length), b.getBytes(bytes.length - 2, 10));
	try {
	    b.getBytes(0, 1);
	    fail("position 0");
	} catch (SQLException e) {
	    assertEquals("07009", e.getSQLState());
	}
	try {
	    // A class column holds binary data, so reading it as text is refused with HY004.
	    rs.getClob(1);
	    fail("binary value read as a Clob");
	} catch (SQLException e) {
	    assertEquals("HY004", e.getSQLState());
	}

	// a Blob read goes back as a parameter of its own
	ps.setInt(1, 2);
	// Row 2 is written from the Blob read out of row 1, so a Blob returned by the driver must be
	// usable as a parameter.
	ps.setBlob(2, b);
	assertEquals(1, ps.executeUpdate());
	rs = st.executeQuery("SELECT d FROM docs WHERE id = 2");
	assertTrue(rs.next());
	assertArrayEquals(bytes, rs.getBytes(1));
    }

    @Test
    public void longClobRoundTripAndEmptyValue() throws Exception {
	con.createStatement().executeUpdate("CREATE TABLE notes (id INT, t VARCHAR(300000))");
	StringBuffer buf = new StringBuffer();
	for (int i = 0; buf.length() < 200000; i++)
	    buf.append("line ").append(i).append(i % 100 == 0 ? " \u00e9\n" : "\n");
	String text = buf.toString();

	PreparedStatement ps = con.prepareStatement("INSERT INTO notes VALUES (?, ?)");
	ps.setInt(1, 1);
	ps.setClob(2, new SerialClob(text.toCharArray()));
	assertEquals(1, ps.executeUpdate());
	ps.setInt(1, 2);
	// Row 2 holds a zero-length text value, not SQL NULL.
	ps.setClob(2, new SerialClob(new char[0]));
	assertEquals(1, ps.executeUpdate());
	ResultSet rs = con.createStatement().executeQuery("SELECT id, t FROM notes ORDER BY id");
	assertTrue(rs.next());
	Clob c = rs.getClob("t");
	assertEquals(text.length(), c.length());
	assertEquals(text, c.getSubString(1, (int) c.length()));
	// Position 150001 is string index 150000.
	assertEquals(text.substring(150000, 150040), c.getSubString(150001, 40));
	assertEquals(text.indexOf("line 9000 \u00e9") + 1, c.position("line 9000 \u00e9", 1));
	Reader r = c.getCharacterStream();
	char[] head = new char[10];
	assertEquals(10, r.read(head));
	assertEquals(text.substring(0, 10), new String(head));
	assertTrue(rs.next());
	assertEquals(0, rs.getClob(2).length());
	// Asking for 5 characters of an empty Clob gives "", and wasNull stays false because the value
	// is empty, not null.
	assertEquals("", rs.getClob(2).getSubString(1, 5));
	assertFalse(rs.wasNull());
    }

    /**
     * What the server's columns cannot hold, on the stand-in engine of JdbcClientTest: an empty
     * Blob (a class column takes only an object's bytes) and text beyond one byte a character,
     * which a Clob sends as wide characters.
     */
    @Test
    public void emptyBlobAndWideClobOnTheWire() throws Exception {
	JdbcClientTest t = new JdbcClientTest();
	t.connect();
	String text = "price \u20ac 5";
	Stmt ins = t.engine.define("INSERT INTO t VALUES (?,?)", null, null, 1);
	ins.using = new Descr[] {JdbcClientTest.col("", LinkMessage.BLOB, 0, 0, 0, 0),
	    JdbcClientTest.col("", LinkMessage.VCHAR, 0, 0, 0, 0)};
	PreparedStatement ps = t.con.prepareStatement("INSERT INTO t VALUES (?,?)");
	ps.setBlob(1, new SerialBlob(new byte[0]));
	ps.setClob(2, new SerialClob(text.toCharArray()));
	assertEquals(1, ps.executeUpdate());
	Val[] row = ins.params;
	// The parameter was declared VCHAR, but "€" needs more than one byte, so the Clob goes over
	// the wire as WVCHAR.
	assertEquals(LinkMessage.WVCHAR, row[1].type);

	// The captured parameter row is served back as the query's only row.
	t.engine.define("SELECT * FROM t", new Descr[] {JdbcClientTest.col("E", LinkMessage.BLOB, 0, 0, 0, 0),
	    JdbcClientTest.col("C", LinkMessage.WVCHAR, 0, 0, 0, 0)}, new Val[][] {row}, 0);
	ResultSet rs = t.con.createStatement().executeQuery("SELECT * FROM t");
	assertTrue(rs.next());
	assertEquals(0, rs.getBlob(1).length());
	// The empty Blob reads with length 0 and yields an empty array, not null.
	assertEquals(0, rs.getBlob(1).getBytes(1, 0).length);
	assertFalse(rs.wasNull());
	assertEquals(text, rs.getClob(2).getSubString(1, text.length()));
    }
}
