/*
 * Runs ServerShutdown as a child JVM and checks its exit code and output. One test sets adm's
 * password over JDBC and then shuts down with a wrong password and a right one. The other covers
 * too few arguments, a port with no server started on it, and a catalog the server does not serve.
 * A Programs instance holds the server under test, and stop kills it and deletes its folder after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.RalbeTo.Dbcp.JdbcConnection;
import COM.RalbeTo.Dbcp.ServerProcess;

import java.sql.Connection;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** ServerShutdown against a server in a child JVM, and where none answers. */
public class ServerShutdownTest {

    Programs programs = new Programs();

    @After
    public void stop() throws Exception {
        programs.stop();
    }

    @Test(timeout = 60000)
    public void stopsTheServerGivenTheRightPassword() throws Exception {
        int port = programs.startServer();
        // This is the same default catalog that Programs serves from its folder.
        String catalog = new AdmCmd().catalog;
        Properties p = new Properties();
        p.put("user", "adm");
        p.put("catalog", catalog);
        // The connection gives no password, since none is set yet.
        try (Connection c = JdbcConnection.getConnection("dbcp://localhost:" + port, p)) {
            // the grammar takes the password only as a literal
            c.createStatement().executeUpdate("ALTER USER adm SET PASSWORD 'pw'");
            c.commit();
        }

        String[] r = ServerProcess.run(null, "ServerShutdown", "localhost:" + port, catalog, "adm", "wrong");
        // A wrong password gives exit code 4 and leaves the server running.
        assertEquals(r[1], "4", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Connection for adm@" + catalog + " - "));
        assertTrue(r[1], r[1].contains("Client unable to establish connection"));
        assertTrue(programs.server.isAlive());

        r = ServerProcess.run(null, "ServerShutdown", "localhost:" + port, catalog, "adm", "pw");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Shutting down server at dbcp://localhost:" + port));
        assertTrue(r[1], r[1].contains("Shutdown accepted."));
        // The right password ends the server itself with exit code 0.
        assertEquals(0, programs.server.waitFor());
    }

    @Test(timeout = 60000)
    public void usageNoServerAndACatalogNotServed() throws Exception {
        // Without a user argument, ServerShutdown prints its usage and exits with 1.
        String[] r = ServerProcess.run(null, "ServerShutdown", "localhost:8000", "cat");
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains("java ServerShutdown server catalog user [password]"));

        // This port was just released by freePort and no server has been started on it, so
        // ServerShutdown exits with 3.
        int port = ServerProcess.freePort();
        r = ServerProcess.run(null, "ServerShutdown", "localhost:" + port, "cat", "adm");
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Dialog"));
        assertTrue(r[1], r[1].contains("Unable to shutdown server at dbcp://localhost:" + port));

        port = programs.startServer();
        // The server runs, but it serves no catalog named nocat, so the connection fails with 4
        // and the server stays up.
        r = ServerProcess.run(null, "ServerShutdown", "localhost:" + port, "nocat", "adm");
        assertEquals(r[1], "4", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Connection for adm@nocat - "));
        assertTrue(r[1], r[1].contains("Client unable to establish connection"));
        assertTrue(programs.server.isAlive());
    }
}
