import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import COM.RalbeTo.Dbcp.ServerProcess;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** ServerStartup as a child JVM, the way AdmCmd's startup command runs it. */
public class ServerStartupTest {

    Programs programs = new Programs();

    @After
    public void stop() throws Exception {
        programs.stop();
    }

    @Test
    public void badArgumentsGiveTheUsageAndExitOne() throws Exception {
        String db = new File(System.getProperty("java.io.tmpdir"), "db").getPath();
        String[][] bad = {
            {"ServerStartup"},
            {"ServerStartup", "-r", "localhost", "8000"},
            {"ServerStartup", "localhost", "8000:x1", "c@" + db},
            {"ServerStartup", "localhost;mode=flash", "8000", "c@" + db, db},
        };
        for (String[] args : bad) {
            String[] r = ServerProcess.run(null, args);
            assertEquals(String.join(" ", args), "1", r[0]);
            assertTrue(r[1], r[1].startsWith("java ServerStartup [-r] host[;key=value...] port[:port...] catalog@path ..."));
            assertFalse(r[1], r[1].contains("Server Startup complete"));
        }
    }

    @Test(timeout = 60000)
    public void startsOnAnEmptyFolder() throws Exception {
        int port = programs.startServer();
        assertTrue(new File(programs.dir, "db/catalog.header").isFile());
        new Socket("localhost", port).close();
    }

    @Test(timeout = 60000)
    public void afterAnUncleanStopOnlyRecoveryStarts() throws Exception {
        int port = programs.startServer();
        programs.server.destroyForcibly().waitFor();

        String[] r = ServerProcess.run(programs.dir, programs.serverArgs(port));
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("**Port " + port + " not started - "));
        assertFalse(r[1], r[1].contains("Server Startup complete"));
        assertTrue(log(), log().contains("Recovery Required {"));

        programs.startServer("-r", port);
        assertFalse(log(), log().contains("Recovery Required {"));
    }

    /** The administrator's log, in the folder the server runs in. */
    String log() throws Exception {
        String log = "";
        for (File f : programs.dir.listFiles()) {
            if (f.getName().endsWith(".adm")) {
                log += new String(Files.readAllBytes(f.toPath()));
            }
        }
        return log;
    }
}
