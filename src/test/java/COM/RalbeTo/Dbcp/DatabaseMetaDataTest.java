package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.JdbcClientTest.Engine;
import COM.RalbeTo.Dbcp.JdbcClientTest.Stmt;
import COM.RalbeTo.DBSystem.IndirectClass;

import java.sql.*;

import org.junit.Test;

/**
 * What DatabaseMetaDataServerTest cannot make a running server do: a list whose SQL the
 * connection does not run. The session hands each request to an in-process SqlServer with
 * MetaServer chained to it by name, as SqlControl.newSession makes it; the connection is the
 * stand-in engine of JdbcClientTest.
 */
public class DatabaseMetaDataTest {
    @Test
    public void aListTheEngineCannotRunIsAnErrorOfTheCall() throws Exception {
	// MetaServer is chained by class name, as a session of the server gets it.
	SqlServer server = new SqlServer(new IndirectClass("COM.RalbeTo.Dbcp.MetaServer"));
	// A statement of no result columns, which the stand-in refuses to open as a cursor.
	Engine engine = new Engine() {
	    public ServerStatement prepare(String text, int id, int concur, long cursor) {
		// The statement gets no result columns, and its id lets the session find it to close it.
		Stmt s = define(text, null, null, 0);
		s.id = id;
		return s;
	    }
	};
	server.setInterface(engine);
	Connection con = JdbcClientTest.connect(server);
	try {
	    // The failure comes out of getColumns itself as an SQLException.
	    con.getMetaData().getColumns(null, null, "t", null);
	    fail("not run");
	} catch (SQLException e) {
	}
	// the statement is closed and gone from the session
	assertEquals(1, engine.closed.size());
	assertTrue(server.stntTab.isEmpty());
    }
}
