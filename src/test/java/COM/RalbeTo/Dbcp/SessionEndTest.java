package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

/** A session that ends without commit, on a server in a child JVM: its open work is undone. */
public class SessionEndTest {
    ServerProcess server = new ServerProcess();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** A client process that leaves work open and ends without closing its connection. */
    public static void main(String[] args) throws Exception {
        // Run in a child JVM by the test; the port arrives as its only argument.
        leaveOpen(ServerProcess.connect(Integer.parseInt(args[0])));
        // The JVM exits with the connection still open and its work uncommitted.
        System.exit(0);
    }

    static Connection leaveOpen(Connection c) throws Exception {
        Statement s = c.createStatement();
        s.executeUpdate("INSERT INTO t VALUES (99)");
        s.executeUpdate("UPDATE t SET a = 11 WHERE a = 1");
        s.executeUpdate("DELETE FROM t WHERE a = 2");
        s.close();
        return c;
    }

    @Test(timeout = 60000)
    public void closeProcessEndAndShutdownRollBack() throws Exception {
        server.start();
        Connection c = ServerProcess.connect(server.port);
        c.createStatement().executeUpdate("CREATE TABLE t (a INT PRIMARY KEY)");
        java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?)");
        for (int a = 1; a <= 3; a++) {
            p.setInt(1, a);
            p.executeUpdate();
        }
        c.commit();

        // First case: the connection is closed without a commit.
        leaveOpen(ServerProcess.connect(server.port)).close();
        assertEquals("1 2 3 ", ServerProcess.rows(c));

        // A null folder runs the child in the current directory. Second case: the client process
        // ends.
        String[] r = ServerProcess.run(null, getClass().getName(), String.valueOf(server.port));
        assertEquals(r[1], "0", r[0]);
        // the server ends the session once it sees the link go; a scan does not wait for that
        for (int i = 0; i < 50 && !"1 2 3 ".equals(ServerProcess.rows(c)); i++) {
            Thread.sleep(100);
        }
        assertEquals("1 2 3 ", ServerProcess.rows(c));

        // Third case: the connection stays open while the server is shut down.
        leaveOpen(ServerProcess.connect(server.port));
        r = ServerProcess.run(null, "ServerShutdown", "localhost:" + server.port, ServerProcess.CATALOG, "adm");
        assertTrue(r[1], r[1].contains("Shutdown accepted."));
        server.server.waitFor();
        // Clearing server makes start restart the same folder and port without -r.
        server.server = null;
        server.start();
        assertEquals("1 2 3 ", ServerProcess.rows(ServerProcess.connect(server.port)));
    }
}
