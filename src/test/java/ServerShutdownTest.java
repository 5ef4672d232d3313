import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** ServerShutdown's answers and exit codes where the shutdown is not done. */
public class ServerShutdownTest {

    Programs programs = new Programs();

    @After
    public void stop() throws Exception {
        programs.stop();
    }

    @Test
    public void usageNoServerAndRefusedConnect() throws Exception {
        String[] r = Programs.run(null, "ServerShutdown", "localhost:8000", "cat");
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains("java ServerShutdown server catalog user [password]"));

        int port = Programs.freePort();
        r = Programs.run(null, "ServerShutdown", "localhost:" + port, "cat", "adm");
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Dialog"));
        assertTrue(r[1], r[1].contains("Unable to shutdown server at dbcp://localhost:" + port));

        // the server refuses a catalog it does not serve
        port = programs.startServer();
        r = Programs.run(null, "ServerShutdown", "localhost:" + port, "nocat", "adm", "pwd");
        assertEquals(r[1], "4", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Connection for adm@nocat - "));
        assertTrue(r[1], r[1].contains("Client unable to establish connection"));
        assertTrue(programs.server.isAlive());
    }
}
