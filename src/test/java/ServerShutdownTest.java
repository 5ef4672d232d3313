import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void stopsTheServer() throws Exception {
        int port = programs.startServer();
        String[] r = Programs.run(null, "ServerShutdown", "localhost:" + port, new AdmCmd().catalog, "adm");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("Shutting down server at dbcp://localhost:" + port));
        assertTrue(r[1], r[1].contains("Shutdown accepted."));
        assertEquals(0, programs.server.waitFor());
    }

    @Test(timeout = 60000)
    public void usageNoServerAndRefusedConnects() throws Exception {
        String[] r = Programs.run(null, "ServerShutdown", "localhost:8000", "cat");
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains("java ServerShutdown server catalog user [password]"));

        int port = Programs.freePort();
        r = Programs.run(null, "ServerShutdown", "localhost:" + port, "cat", "adm");
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Dialog"));
        assertTrue(r[1], r[1].contains("Unable to shutdown server at dbcp://localhost:" + port));

        // the server refuses an unknown user and a catalog it does not serve
        port = programs.startServer();
        String[][] refused = {{new AdmCmd().catalog, "nobody"}, {"nocat", "adm"}};
        for (String[] login : refused) {
            r = Programs.run(null, "ServerShutdown", "localhost:" + port, login[0], login[1], "pwd");
            assertEquals(r[1], "4", r[0]);
            assertTrue(r[1], r[1].contains("Unable to get Adm Connection for " + login[1] + "@" + login[0] + " - "));
            assertTrue(r[1], r[1].contains("Client unable to establish connection"));
        }
        assertTrue(programs.server.isAlive());
    }
}
