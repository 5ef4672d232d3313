/*
 * Tests a database server that runs as a separate process. The cases are rejected command lines, a
 * first start on an empty folder, a refused start after a forced kill until recovery is asked for,
 * and memory mode writing committed work back to disk. ServerProcess.run returns the exit code and
 * output as strings r[0] and r[1], and launch and connect start a server and open JDBC
 * connections. Servers started through the shared Programs field are handed to its stop after each
 * test, even one that fails midway.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import COM.RalbeTo.Dbcp.ServerProcess;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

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
        // Each list must be refused before anything starts: a bare program name, -r without a
        // catalog, a non-numeric extra port, and an unrecognised mode key.
        String[][] bad = {
            {"ServerStartup"},
            {"ServerStartup", "-r", "localhost", "8000"},
            {"ServerStartup", "localhost", "8000:x1", "c@" + db},
            {"ServerStartup", "localhost;mode=flash", "8000", "c@" + db, db},
        };
        for (String[] args : bad) {
            String[] r = ServerProcess.run(null, args);
            // The joined arguments are the assertion message, so a failure shows which list was
            // accepted.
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
        // The kill skips any orderly shutdown and leaves the folder as after a crash, and waiting
        // keeps the next start from racing the dying process.
        programs.server.destroyForcibly().waitFor();

        String[] r = ServerProcess.run(programs.dir, programs.serverArgs(port));
        // A refused start exits with 3 and the port-not-started line, apart from the usage error's
        // 1.
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("**Port " + port + " not started - "));
        assertFalse(r[1], r[1].contains("Server Startup complete"));
        assertTrue(log(), log().contains("Recovery Required {"));

        // Starting with -r recovers, after which the log read again must no longer hold the entry
        // the refused start wrote.
        programs.startServer("-r", port);
        assertFalse(log(), log().contains("Recovery Required {"));
    }

    @Test(timeout = 120000)
    public void memoryModeServesTheFolderAndWritesBackWhatWasCommitted() throws Exception {
        int port = programs.startServer();
        Statement s = ServerProcess.connect(port).createStatement();
        s.executeUpdate("CREATE TABLE t (a INT PRIMARY KEY)");
        s.executeUpdate("INSERT INTO t VALUES (1)");
        s.getConnection().commit();
        shutdown(port);

        String[] args = programs.serverArgs(port);
        // args[1] is the host argument, so the mode joins it as host;key=value in the usage's
        // form.
        args[1] += ";mode=memory";
        // The result is stored in programs.server so that shutdown can wait on this process's
        // exit.
        programs.server = ServerProcess.launch(programs.dir, ServerProcess.UP, args);
        String adm = AdmCmdTest.console("connect localhost " + port + " " + programs.catalog + " adm\nlist mode\nexit\n");
        assertTrue(adm, adm.contains("cache=2"));
        s = ServerProcess.connect(port).createStatement();
        assertEquals("1 ", rows(s, "SELECT a FROM t WHERE a = 1"));
        s.executeUpdate("INSERT INTO t VALUES (2)");
        s.executeUpdate("INSERT INTO t VALUES (4)");
        // The rollback drops 2 and 4, and 2 is then inserted again and committed together with
        // table u.
        s.getConnection().rollback();
        s.executeUpdate("INSERT INTO t VALUES (2)");
        s.executeUpdate("CREATE TABLE u (b INT PRIMARY KEY)");
        s.executeUpdate("INSERT INTO u VALUES (3)");
        s.getConnection().commit();
        // A separate connection inserts 5 without committing, so the expected rows after restart
        // are only 1 and 2.
        ServerProcess.connect(port).createStatement().executeUpdate("INSERT INTO t VALUES (5)");
        shutdown(port);

        // a plain start reads what memory mode wrote back, the indexes with it
        programs.startServer(null, port);
        s = ServerProcess.connect(port).createStatement();
        assertEquals("1 2 ", rows(s, "SELECT a FROM t"));
        assertEquals("2 ", rows(s, "SELECT a FROM t WHERE a = 2"));
        assertEquals("3 ", rows(s, "SELECT b FROM u WHERE b = 3"));
    }

    /** Stops the server with ServerShutdown and waits for its end. */
    void shutdown(int port) throws Exception {
        String[] r = ServerProcess.run(null, "ServerShutdown", "localhost:" + port, programs.catalog, "adm");
        assertTrue(r[1], r[1].contains("Shutdown accepted."));
        // The accepted shutdown must end the process with exit code 0.
        assertEquals(0, programs.server.waitFor());
    }

    /** The first column of the rows of a query, each followed by a blank. */
    static String rows(Statement s, String sql) throws Exception {
        String rows = "";
        ResultSet rs = s.executeQuery(sql);
        while (rs.next()) {
            // For example, rows 1 and 2 give "1 2 ", and no rows give "".
            rows += rs.getInt(1) + " ";
        }
        rs.close();
        return rows;
    }

    /** The administrator's log, in the folder the server runs in. */
    String log() throws Exception {
        String log = "";
        for (File f : programs.dir.listFiles()) {
            if (f.getName().endsWith(".adm")) {
                // Every .adm file in the folder is appended in listing order.
                log += new String(Files.readAllBytes(f.toPath()));
            }
        }
        return log;
    }
}
