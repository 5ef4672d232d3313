package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.JdbcClientTest.Descr;
import COM.RalbeTo.Dbcp.JdbcClientTest.Stmt;
import COM.RalbeTo.Dbcp.JdbcClientTest.Val;

import java.io.Reader;
import java.sql.*;
import java.util.Arrays;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

/**
 * Blob and Clob values over the real protocol, on the in-process SqlServer of JdbcClientTest:
 * what setBlob/setClob send is what the stand-in engine hands back to getBlob/getClob.
 */
public class JdbcBlobClobTest {
    @Test
    public void longBlobAndClobRoundTripAndEmptyValues() throws Exception {
	JdbcClientTest t = new JdbcClientTest();
	t.connect();
	byte[] bytes = new byte[300000];
	for (int i = 0; i < bytes.length; i++)
	    bytes[i] = (byte) (i * 7 + i / 251);
	StringBuffer buf = new StringBuffer();
	for (int i = 0; buf.length() < 200000; i++)
	    buf.append("line ").append(i).append(i % 100 == 0 ? " \u20ac\n" : "\n");
	String text = buf.toString();

	Stmt ins = t.engine.define("INSERT INTO t VALUES (?,?,?,?)", null, null, 1);
	ins.using = new Descr[] {JdbcClientTest.col("", LinkMessage.BLOB, 0, 0, 0, 0),
	    JdbcClientTest.col("", LinkMessage.VCHAR, 0, 0, 0, 0),
	    JdbcClientTest.col("", LinkMessage.BLOB, 0, 0, 0, 0),
	    JdbcClientTest.col("", LinkMessage.VCHAR, 0, 0, 0, 0)};
	PreparedStatement ps = t.con.prepareStatement("INSERT INTO t VALUES (?,?,?,?)");
	ps.setBlob(1, new SerialBlob(bytes));
	ps.setClob(2, new SerialClob(text.toCharArray()));
	ps.setBlob(3, new SerialBlob(new byte[0]));
	ps.setObject(4, new SerialClob(new char[0]));
	assertEquals(1, ps.executeUpdate());
	Val[] row = ins.params;
	assertEquals(LinkMessage.BLOB, row[0].type);
	assertEquals(LinkMessage.WVCHAR, row[1].type);
	assertEquals(LinkMessage.VCHAR, row[3].type);

	t.engine.define("SELECT * FROM t", new Descr[] {JdbcClientTest.col("B", LinkMessage.BLOB, 0, 0, 0, 0),
	    JdbcClientTest.col("C", LinkMessage.WVCHAR, 0, 0, 0, 0), JdbcClientTest.col("E", LinkMessage.BLOB, 0, 0, 0, 0),
	    JdbcClientTest.col("F", LinkMessage.VCHAR, 0, 0, 0, 0)}, new Val[][] {row}, 0);
	ResultSet rs = t.con.createStatement().executeQuery("SELECT * FROM t");
	assertTrue(rs.next());
	Blob b = rs.getBlob(1);
	assertEquals(bytes.length, b.length());
	assertArrayEquals(bytes, b.getBytes(1, (int) b.length()));
	assertArrayEquals(Arrays.copyOfRange(bytes, 123456, 123556), b.getBytes(123457, 100));
	assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length), b.getBytes(bytes.length - 2, 10));
	Clob c = rs.getClob("c");
	assertEquals(text.length(), c.length());
	assertEquals(text, c.getSubString(1, (int) c.length()));
	assertEquals(text.substring(150000, 150040), c.getSubString(150001, 40));
	assertEquals(text.indexOf("line 9000 \u20ac") + 1, c.position("line 9000 \u20ac", 1));
	Reader r = c.getCharacterStream();
	char[] head = new char[10];
	assertEquals(10, r.read(head));
	assertEquals(text.substring(0, 10), new String(head));
	assertEquals(0, rs.getBlob(3).length());
	assertEquals(0, rs.getBlob(3).getBytes(1, 0).length);
	assertEquals(0, rs.getClob(4).length());
	assertEquals("", rs.getClob(4).getSubString(1, 5));
	assertFalse(rs.wasNull());
	try {
	    b.getBytes(0, 1);
	    fail("position 0");
	} catch (SQLException e) {
	    assertEquals("07009", e.getSQLState());
	}
	try {
	    rs.getClob(1);
	    fail("binary value read as a Clob");
	} catch (SQLException e) {
	    assertEquals("HY004", e.getSQLState());
	}

	// values read go back as parameters of their own
	ps.setBlob(1, b);
	ps.setClob(2, c);
	ps.executeUpdate();
	assertArrayEquals(bytes, (byte[]) ins.params[0].data);
	assertEquals(text, ins.params[1].data);
    }
}
