import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** ServerShutdown's answers and exit codes where no server takes the request. */
public class ServerShutdownTest {

    @Test
    public void usageAndNoServer() throws Exception {
        String[] r = ServerStartupTest.run("ServerShutdown", "localhost:8000", "cat");
        assertEquals("1", r[0]);
        assertTrue(r[1], r[1].contains("java ServerShutdown server catalog user [password]"));

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        r = ServerStartupTest.run("ServerShutdown", "localhost:" + port, "cat", "adm");
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("Unable to get Adm Dialog"));
        assertTrue(r[1], r[1].contains("Unable to shutdown server at dbcp://localhost:" + port));
    }
}
