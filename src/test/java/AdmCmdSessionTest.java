/*
 * Runs AdmCmd's session commands against a server started for a catalog folder named by its
 * header. Each test opens two JDBC connections with auto-commit off and leaves a committed table t
 * plus an uncommitted insert on a. adm feeds command lines to the AdmCmd console after a connect
 * line, strips the connect banner and returns the rest, in which each next prompt ">>" separates
 * one command's answer from the next. Outcomes are checked from that text and from what a and b
 * see afterwards, and every test stops the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import COM.RalbeTo.Dbcp.JdbcConnection;

/**
 * AdmCmd's session commands against a running server with two JDBC connections open: a on link 1
 * inside an unfinished transaction, b on link 2.
 */
public class AdmCmdSessionTest {

    Programs programs = new Programs();
    int port;
    Connection a, b;

    @Before
    public void start() throws Exception {
        programs.catalog = "demo";
        // The folder is made before startServer, which is given only the catalog name set above.
        File db = new File(programs.dir(), "db");
        db.mkdirs();
        // an empty folder would take AdmCmd's default catalog name
        Files.write(new File(db, "catalog.header").toPath(), "catalog=demo\n".getBytes());
        // a is opened before b, so the listing test can expect a on link 1, b on link 2 and
        // AdmCmd's own link on 3.
        port = programs.startServer();
        a = open();
        b = open();
        a.createStatement().executeUpdate("CREATE TABLE t (a INT)");
        // t is committed, and then a's insert of 1 stays pending, giving every test an open
        // transaction on a.
        a.commit();
        a.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
    }

    @After
    public void stop() throws Exception {
        programs.stop();
    }

    Connection open() throws Exception {
        Connection c = JdbcConnection.getConnection("dbcp://localhost:" + port + ";user=adm");
        // With auto-commit off, a statement's work stays pending until commit or rollback.
        c.setAutoCommit(false);
        return c;
    }

    /** What AdmCmd prints for the lines, connected to the server on a link of its own. */
    String adm(String lines) {
        String text = AdmCmdTest.console("connect localhost " + port + " demo adm\n" + lines);
        assertTrue(text, text.startsWith(">>  [[Connected: adm@localhost:" + port + "]]\n"));
        // The +3 skips the newline and the two characters of the next prompt, so the text begins
        // with the first command's answer.
        return text.substring(text.indexOf('\n') + 3);
    }

    /**
     * Commits after reading so the reader holds no transaction; values come space-separated, e.g.
     * "4 ".
     */
    static String rows(Connection c) throws Exception {
        String rows = "";
        ResultSet rs = c.createStatement().executeQuery("SELECT a FROM t ORDER BY a");
        while (rs.next()) {
            rows += rs.getInt(1) + " ";
        }
        rs.close();
        c.commit();
        return rows;
    }

    @Test(timeout = 60000)
    public void listSessShowsEachSessionByPortLinkAndSession() throws Exception {
        String p = "..sess <" + port + ">:";
        // A bare list shows all three sessions, a link filter shows only that link, session 2 on
        // link 1 does not exist, and 1 is not the server's port, so the last two print nothing.
        String text = adm("list sess\nlist sess " + port + " 2\nlist sess " + port + " 1 1\n"
                          + "list sess " + port + " 1 2\nlist sess 1\n");
        // The -1 keeps trailing empty answers so that empty outputs can be compared.
        String[] answers = text.split(">>", -1);
        assertTrue(text, answers[0].contains(p + "1:1  sql\n") && answers[0].contains(p + "2:1  sql\n")
                   && answers[0].contains(p + "3:1  adm\n"));
        assertEquals(p + "2:1  sql\n", answers[1]);
        assertEquals(p + "1:1  sql\n", answers[2]);
        assertEquals("", answers[3]);
        assertEquals("", answers[4]);
    }

    static Hashtable counts(String text) {
        Hashtable counts = new Hashtable();
        // Reads only the first answer line, after "..", as ';'-separated key=value pairs:
        // "..connects=2;sql=5" gives connects 2 and sql 5.
        String[] pairs = text.substring(text.indexOf("..") + 2, text.indexOf('\n')).split(";");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            counts.put(pairs[i].substring(0, eq), Long.valueOf(pairs[i].substring(eq + 1)));
        }
        return counts;
    }

    @Test(timeout = 60000)
    public void listStatisticsCountsGrowWithStatements() throws Exception {
        Hashtable before = counts(adm("list statistics\n"));
        // Expects 2 before any further statement is run.
        assertEquals(Long.valueOf(2), before.get("connects"));
        b.createStatement().executeUpdate("INSERT INTO t VALUES (2)");
        b.createStatement().executeUpdate("CREATE TABLE u (k INT)");
        b.commit();
        // rows(a) adds a select and a commit; together with b's insert, create and commit, each
        // listed counter must rise strictly.
        rows(a);
        Hashtable after = counts(adm("list statistics\n"));
        String[] grow = {"sql", "insert", "select", "ddl", "commit", "rowInserts", "rowFetches"};
        for (int i = 0; i < grow.length; i++) {
            assertTrue(grow[i] + ": " + before + " " + after,
                       ((Long) after.get(grow[i])).longValue() > ((Long) before.get(grow[i])).longValue());
        }
    }

    /** Runs an update on its own thread; the buffer takes its outcome. */
    static Thread update(final Connection c, final String sql, final StringBuffer out) {
        // The thread records "ok" or the exception message; the caller joins it before reading the
        // buffer.
        Thread t = new Thread() {
            public void run() {
                try {
                    c.createStatement().executeUpdate(sql);
                    out.append("ok");
                } catch (SQLException e) {
                    out.append(e.getMessage());
                }
            }
        };
        t.start();
        return t;
    }

    @Test(timeout = 60000)
    public void listDeadlockShowsTheWaitingSession() throws Exception {
        // A second committed table lets a and b lock rows in opposite order.
        a.createStatement().executeUpdate("CREATE TABLE u (a INT)");
        a.createStatement().executeUpdate("INSERT INTO u VALUES (1)");
        a.commit();
        // an admin client that acquires deadlocks keeps one pending until it lets it go
        AdmCmd holder = new AdmCmd();
        assertTrue(holder.connect("localhost", String.valueOf(port), "adm", "", "demo"));
        // holder is a separate admin link whose acquire keeps a found deadlock pending until the
        // release below.
        assertEquals("", holder.connect.request(1, "acquire deadlock"));
        a.createStatement().executeUpdate("UPDATE t SET a = 2");
        b.createStatement().executeUpdate("UPDATE u SET a = 2");
        StringBuffer ra = new StringBuffer();
        StringBuffer rb = new StringBuffer();
        Thread ta = update(a, "UPDATE u SET a = 3", ra);
        // a locks t and b locks u, then a waits for u; the pause lets a start waiting first, so
        // b's wait for t closes the cycle.
        Thread.sleep(300);
        Thread tb = update(b, "UPDATE t SET a = 3", rb);
        // Polls up to 50 times 100 ms until generation 1 shows.
        for (int i = 0; i < 50 && holder.connect.request(1, "list deadlock 1").length() == 0; i++) {
            Thread.sleep(100);
        }
        // b found the deadlock (generation 1 of this server) while a waits for it
        String text = adm("list deadlock 1\nlist deadlock 2\nlist deadlock x\n");
        // Generation 1 lists the waiting session a (link 1, session 1), generation 2 prints
        // nothing, and "x" is rejected.
        assertEquals("..<" + port + ">:1:1\n>>>>**Failure - Illegal command argument\n>>", text);
        // released, it ends by the default rollback of the session that found it
        assertEquals("", holder.connect.request(1, "release deadlock"));
        // After the release b is rolled back and a's update completes, and then generation 1 lists
        // nothing.
        ta.join();
        tb.join();
        assertEquals("ok", ra.toString());
        assertEquals("", adm("list deadlock 1\n").replace(">>", ""));
        assertEquals("Transaction is rolled back", rb.toString());
    }

    @Test(timeout = 60000)
    public void rollbackUndoesTheOpenTransaction() throws Exception {
        a.createStatement().executeUpdate("INSERT INTO t VALUES (2)");
        // Only the first command succeeds and prints nothing; session 2 and port 1 are not found,
        // and a missing session number is rejected.
        String text = adm("rollback " + port + " 1 1\nrollback " + port + " 1 2\nrollback 1 1 1\n"
                          + "rollback " + port + " 1\n");
        assertEquals(">>**Failure - Resource not found\n>>**Failure - Resource not found\n"
                     + ">>**Failure - Illegal command argument\n>>", text);
        try {
            // a learns of the rollback on its next statement; the commit then ends that state, and
            // b sees neither 1 nor 2.
            a.createStatement().executeUpdate("INSERT INTO t VALUES (3)");
            fail();
        } catch (SQLException e) {
            assertEquals("Transaction is rolled back", e.getMessage());
        }
        a.commit();
        assertEquals("", rows(b));
        // the session goes on
        a.createStatement().executeUpdate("INSERT INTO t VALUES (4)");
        a.commit();
        assertEquals("4 ", rows(b));
    }

    @Test(timeout = 60000)
    public void killEndsTheConnection() throws Exception {
        // Killing link 1 prints nothing and removes 1:1 from the listing; link 3 is AdmCmd's own,
        // port 1 and session 9 are not found, and "x" is rejected.
        String text = adm("kill " + port + " 1 1\nlist sess\nkill " + port + " 3 1\nkill 1 2 1\n"
                          + "kill " + port + " 2 9\nkill " + port + " x 1\n");
        assertTrue(text, text.startsWith(">>..sess <"));
        assertFalse(text, text.contains(":1:1  sql"));
        assertTrue(text, text.contains("..sess <" + port + ">:2:1  sql\n"));
        assertTrue(text, text.endsWith(">>**Failure - Illegal operation on self\n>>**Failure - Resource not found\n"
                                       + ">>**Failure - Resource not found\n>>**Failure - Illegal command argument\n>>"));
        try {
            // Any use of the killed connection must throw, and b then sees that a's pending insert
            // of 1 was undone.
            rows(a);
            fail();
        } catch (SQLException e) {
        }
        // its open insert is undone
        assertEquals("", rows(b));
    }
}
