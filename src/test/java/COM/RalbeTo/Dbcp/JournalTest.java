/*
 * Checks journaling between two ServerStartup child JVMs that serve copies of one database. A
 * class-level setup builds a base database with table t holding 1 and stops it cleanly. Each test
 * then calls pair, which copies that base into a fresh temp folder twice, rewrites each copy's
 * header state, starts the standby, and then starts the primary journaling to the standby's port.
 * The fields that pair sets belong to one test. stop kills both processes and removes the folder
 * after each test, and also mid-test before a second pair.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Journaling set up as a user does it: the primary's database folder copied while no server
 * runs, the copy's header set to standby with the next copy number, each folder served by its
 * own ServerStartup, the primary's with journal=localhost:<standby port>.
 */
public class JournalTest {
    @ClassRule
    public static Timeout bound = Timeout.seconds(300);

    /** A database with table t holding 1, stopped cleanly. */
    static File base;
    File dir;
    Process primary, standby;
    int primaryPort, standbyPort;

    /** Serves folder/db as catalog demo; returns once the server says it is up or not started. */
    static Process start(File folder, int port, String options, String said) throws Exception {
        // The options are appended to the host argument, as in
        // "localhost;journal=localhost:<port>". The child runs with folder as its working
        // directory, so its log files land in folder, where the stay-active test looks for the
        // .adm log.
        return ServerProcess.launch(folder, said, "ServerStartup", "localhost" + options, String.valueOf(port),
                                    "demo@" + new File(folder, "db"));
    }

    static void insert(Connection c, int a) throws SQLException {
        PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?)");
        ps.setInt(1, a);
        // The statement is closed only when the assertion passes.
        assertEquals(1, ps.executeUpdate());
        ps.close();
    }

    @BeforeClass
    public static void makeDatabase() throws Exception {
        // The header starts out holding only the catalog line.
        base = Files.createTempDirectory("journal").toFile();
        new File(base, "db").mkdir();
        Files.write(new File(base, "db/catalog.header").toPath(), "catalog=demo\n".getBytes());
        int port = ServerProcess.freePort();
        Process p = start(base, port, "", "Server Startup complete");
        try {
            Connection c = ServerProcess.connect(port);
            c.createStatement().executeUpdate("CREATE TABLE t (a INT)");
            insert(c, 1);
            c.commit();
            c.close();
            // ServerShutdown is started but not waited on. The test waits instead for the server
            // itself to exit, so the base folder is left by a clean stop before any copy is made.
            ServerProcess.java(base, "ServerShutdown", "localhost:" + port, "demo", "adm").start();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // This runs on success and failure alike, so a failed setup leaves no server running.
            p.destroyForcibly().waitFor();
        }
    }

    @AfterClass
    public static void deleteDatabase() {
        ServerProcess.delete(base);
    }

    /** A copy of the base folder in dir/name whose header state ends "state;gen;copy". */
    File copy(String name, String state) throws Exception {
        File folder = new File(dir, name), db = new File(folder, "db");
        db.mkdirs();
        File[] files = new File(base, "db").listFiles();
        for (int i = 0; i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(db, files[i].getName()).toPath());
        }
        File header = new File(db, "catalog.header");
        String text = new String(Files.readAllBytes(header.toPath()));
        // The regex keeps "state=<digits>;" and replaces the rest of that line. Since . matches no
        // newline, a line "state=5;x;y;z" given "0x101;1;1" becomes "state=5;0x101;1;1". A header
        // with no such line is written back unchanged.
        Files.write(header.toPath(), text.replaceFirst("(state=\\d+;).*", "$1" + state).getBytes());
        return folder;
    }

    /** A standby, then a primary journaling to it, which says so. */
    void pair(String primaryState, String standbyState, String options, String said) throws Exception {
        // Each call gets a new temp folder, so the second pair in the stay-active test starts from
        // fresh copies of the base.
        dir = Files.createTempDirectory("journal").toFile();
        File p = copy("p", primaryState), s = copy("s", standbyState);
        standbyPort = ServerProcess.freePort();
        primaryPort = ServerProcess.freePort();
        // The standby must be up before the primary starts, because the primary is given its port
        // to journal to.
        standby = start(s, standbyPort, "", "Server Startup complete");
        primary = start(p, primaryPort, ";journal=localhost:" + standbyPort + options, said);
    }

    @After
    public void stop() throws Exception {
        if (primary != null) {
            primary.destroyForcibly().waitFor();
        }
        if (standby != null) {
            standby.destroyForcibly().waitFor();
        }
        ServerProcess.delete(dir);
    }

    @Test(timeout = 120000)
    public void committedWorkIsReplayedAndTheStandbyTakesOverALostPrimary() throws Exception {
        // The standby's copy is 2 and the primary's is 1, the one before it.
        pair("0x101;1;1", "0x802;1;2", "", "Server Startup complete");
        Connection c = ServerProcess.connect(primaryPort);
        insert(c, 2);
        c.commit();
        insert(c, 3);
        // Row 2 is committed and row 3 is rolled back, so a replay should hold 1 and 2 only.
        c.rollback();
        // the standby's own replay, read while it is still read-only
        Connection s = ServerProcess.connect(standbyPort);
        assertEquals("1 2 ", ServerProcess.rows(s));
        try {
            insert(s, 4);
            fail("a standby takes no updates");
        } catch (SQLException e) {
            // This clears the failed transaction before the connection is closed.
            s.rollback();
        }
        s.close();
        primary.destroyForcibly().waitFor();
        // a session connected after the takeover may update
        long end = System.currentTimeMillis() + 30000;
        // This retries every 200 ms for up to 30 s. Each try uses a new connection, and the
        // for-update closes it whether the insert succeeded or threw.
        for (boolean active = false; !active; s.close()) {
            s = ServerProcess.connect(standbyPort);
            try {
                insert(s, 4);
                s.commit();
                active = true;
            } catch (SQLException e) {
                assertTrue("standby not active: " + e, System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        assertEquals("1 2 4 ", ServerProcess.rows(ServerProcess.connect(standbyPort)));
        String header = new String(Files.readAllBytes(new File(dir, "s/db/catalog.header").toPath()));
        // After takeover the first state field differs from the "0x802" written by copy, while the
        // trailing "1;2" stays.
        assertTrue(header, header.contains(";0x40001;1;2"));
    }

    @Test(timeout = 120000)
    public void thePrimaryStopsWhenItsStandbyIsLostUnlessStayActive() throws Exception {
        pair("0x101;1;1", "0x802;1;2", "", "Server Startup complete");
        standby.destroyForcibly().waitFor();
        // With its standby gone and no stay.active, the primary is expected to exit by itself
        // within 30 s.
        assertTrue(primary.waitFor(30, TimeUnit.SECONDS));
        String header = new String(Files.readAllBytes(new File(dir, "p/db/catalog.header").toPath()));
        assertTrue(header, header.contains(";0x121;1;1"));
        // This kills both processes and deletes the folder, so pair can run again on new folders
        // and ports.
        stop();

        pair("0x101;1;1", "0x802;1;2", ";stay.active=on", "Server Startup complete");
        standby.destroyForcibly().waitFor();
        File[] files = new File(dir, "p").listFiles();
        File adm = null;
        // If several .adm files exist, the last one listed is kept.
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".adm")) {
                adm = files[i];
            }
        }
        long end = System.currentTimeMillis() + 30000;
        String log;
        // This polls the primary's log for up to 30 s until it records losing the standby.
        while (!(log = new String(Files.readAllBytes(adm.toPath()))).contains("Standby Lost")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertFalse(log, log.contains("Shutdown"));
        Connection c = ServerProcess.connect(primaryPort);
        insert(c, 5);
        c.commit();
        // The primary is a fresh copy of the base, so it holds only row 1 plus the 5 just
        // committed.
        assertEquals("1 5 ", ServerProcess.rows(c));
        assertTrue(primary.isAlive());
    }

    @Test(timeout = 120000)
    public void theStandbyRefusesAPrimaryWhoseCopyIsNotTheOneBefore() throws Exception {
        // Both copies are 1 here, so the primary's copy is not the one before the standby's, and
        // launch asserts the primary reports "Server not started".
        pair("0x101;1;1", "0x802;1;1", "", "Server not started");
        assertTrue(primary.waitFor(30, TimeUnit.SECONDS));
        assertEquals(3, primary.exitValue());
        // the same standby takes the primary once its header is mended
        File header = new File(dir, "p/db/catalog.header");
        String text = new String(Files.readAllBytes(header.toPath()));
        // Setting the primary's copy to 0 makes it the one before the still-running standby's 1.
        Files.write(header.toPath(), text.replace(";0x101;1;1", ";0x101;1;0").getBytes());
        // launch asserts the startup line, so this restart must now succeed on the same ports.
        primary = start(new File(dir, "p"), primaryPort, ";journal=localhost:" + standbyPort, "Server Startup complete");
    }
}
