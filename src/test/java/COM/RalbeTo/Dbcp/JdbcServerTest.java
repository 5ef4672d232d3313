/*
 * Runs the JDBC classes against one real server process that the class shares. start turns on
 * auto-commit in the database header before launching, then logs in with an empty password to set
 * adm's password to "pw", which every later connect relies on. Each test opens its own connections
 * with connect and creates tables under names of its own. Tests cover login failures, update
 * counts, getters and metadata, scrolling, prepared binds and batches, and transactions. Blocking
 * between two connections is checked with Running, which runs a statement on another thread and
 * lets the caller tell from isAlive whether it is waiting. A 30-second Timeout bounds each test.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.*;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The JDBC classes as an application uses them, against one server started for the class. */
public class JdbcServerTest {
    /**
     * Static, so start, stop and every test use the same process and port.
     */
    static ServerProcess server = new ServerProcess();
    /** A test that fails may leave its locks behind; those after it then fail rather than wait. */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /** A new database whose header turns auto-commit on, as JDBC has new connections start. */
    @BeforeClass
    public static void start() throws Exception {
        // The header must be set before start, since it is written when the database is created.
        server.header = "auto.commit=on\n";
        server.start();
        Connection c = connect("");
        // The password starts empty, so this first login passes ""; from here on only "pw" works.
        c.createStatement().executeUpdate("ALTER USER adm SET PASSWORD 'pw'");
        c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static Connection connect(String password) throws SQLException {
        Properties p = new Properties();
        p.put("user", "adm");
        p.put("password", password);
        p.put("catalog", ServerProcess.CATALOG);
        return JdbcConnection.getConnection("dbcp://localhost:" + server.port, p);
    }

    static int count(Connection c, String table) throws SQLException {
        // table is placed into the SQL as given, so a caller can pass a condition with it, as in
        // count(b, "two WHERE n = 3").
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        assertTrue(rs.next());
        int n = rs.getInt(1);
        rs.close();
        return n;
    }

    @Test
    public void connectsWithUserPasswordAndCatalog() throws Exception {
        Connection c = connect("pw");
        assertEquals(ServerProcess.CATALOG, c.getCatalog());
        c.close();
        assertTrue(c.isClosed());
        try {
            // Any use of a closed connection fails with 08003.
            c.createStatement();
            fail("statement on a closed connection");
        } catch (SQLException e) {
            assertEquals("08003", e.getSQLState());
        }
        try {
            connect("wrong");
            fail("wrong password");
        } catch (SQLException e) {
            // A refused login reports 08004.
            assertEquals("08004", e.getSQLState());
        }
        // Binding port 0 and closing the socket at once yields a port that nothing listens on. A
        // connection there fails with 08001, and so does one to a URL of another scheme.
        java.net.ServerSocket stopped = new java.net.ServerSocket(0);
        stopped.close();
        String[] urls = {"dbcp://localhost:" + stopped.getLocalPort(), "jdbc:other://localhost"};
        for (int i = 0; i < urls.length; i++) {
            try {
                JdbcConnection.getConnection(urls[i] + ";user=adm;password=pw");
                fail(urls[i]);
            } catch (SQLException e) {
                assertEquals("08001", e.getSQLState());
            }
        }
    }

    @Test
    public void statementUpdatesWithTheirCounts() throws Exception {
        Connection c = connect("pw");
        Statement st = c.createStatement();
        // execute returns false when the statement produces no result set.
        assertFalse(st.execute("CREATE TABLE upd (i INT, s VARCHAR(10))"));
        assertEquals(1, st.executeUpdate("INSERT INTO upd VALUES (1, 'a')"));
        assertEquals(1, st.executeUpdate("INSERT INTO upd VALUES (2, 'b')"));
        assertEquals(2, st.executeUpdate("UPDATE upd SET s = 'x'"));
        // A WHERE clause that matches nothing gives a count of 0, not an error.
        assertEquals(0, st.executeUpdate("UPDATE upd SET s = 'y' WHERE i > 2"));
        assertFalse(st.execute("DELETE FROM upd WHERE i = 1"));
        assertEquals(1, st.getUpdateCount());
        try {
            st.executeUpdate("SELEC i FROM upd");
            fail("syntax error");
        } catch (SQLException e) {
            // A misspelled keyword is a syntax error, 42000.
            assertEquals("42000", e.getSQLState());
        }
        try {
            // A query run through executeUpdate must fail; only that it throws is checked.
            st.executeUpdate("SELECT i FROM upd");
            fail("a query run as an update");
        } catch (SQLException e) {
        }
        // Two rows inserted, one deleted, leaves 1.
        assertEquals(1, count(c, "upd"));
        c.close();
    }

    @Test
    public void queryReadByEveryGetterAndDescribed() throws Exception {
        Connection c = connect("pw");
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE q (i INT NOT NULL, l BIGINT, d DOUBLE, n DEC(10,2), s VARCHAR(10),"
                         + " dt DATE, tm TIME, ts TIMESTAMP)");
        st.executeUpdate("INSERT INTO q VALUES (1, 1099511627776, 0.25, 12.50, 'apple', DATE '2024-03-15',"
                         + " TIME '10:30:15', TIMESTAMP '2024-03-15 10:30:15.5')");
        // The second row sets only i, leaving every other column null.
        st.executeUpdate("INSERT INTO q (i) VALUES (0)");
        // DESC puts the full row, i = 1, first.
        ResultSet rs = st.executeQuery("SELECT * FROM q ORDER BY i DESC");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        // The inserted 1099511627776 is 2 to the 40th.
        assertEquals(1L << 40, rs.getLong(2));
        assertEquals(0.25, rs.getDouble(3), 0.0);
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(4));
        // Column names match regardless of case ("N" finds n), and 12.50 read as an int gives 12.
        assertEquals(12, rs.getInt("N"));
        assertEquals("apple", rs.getString("s"));
        assertTrue(rs.getBoolean(1));
        assertEquals(Date.valueOf("2024-03-15"), rs.getDate(6));
        assertEquals(Time.valueOf("10:30:15"), rs.getTime(7));
        assertEquals(Timestamp.valueOf("2024-03-15 10:30:15.5"), rs.getTimestamp(8));
        // A TIMESTAMP read with getDate gives its date part.
        assertEquals(Date.valueOf("2024-03-15"), rs.getDate(8));
        assertEquals("2024-03-15", rs.getString(6));
        assertEquals(Integer.valueOf(1), rs.getObject(1));
        assertEquals(new BigDecimal("12.50"), rs.getObject(4));
        assertTrue(rs.getObject(8) instanceof Timestamp);
        assertFalse(rs.wasNull());
        try {
            // 'apple' cannot convert to a number, so getInt fails with HY004.
            rs.getInt(5);
            fail("a word read as a number");
        } catch (SQLException e) {
            assertEquals("HY004", e.getSQLState());
        }
        assertTrue(rs.next());
        assertFalse(rs.getBoolean(1));
        assertNull(rs.getString(5));
        assertTrue(rs.wasNull());
        // A null DOUBLE reads as 0.0, so wasNull is the only way to tell.
        assertEquals(0.0, rs.getDouble(3), 0.0);
        assertTrue(rs.wasNull());
        assertNull(rs.getTimestamp(8));
        assertFalse(rs.next());

        // The metadata is still available after next has returned false.
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(8, md.getColumnCount());
        assertEquals("s", md.getColumnName(5));
        int[] types = {Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.NUMERIC, Types.VARCHAR,
            Types.DATE, Types.TIME, Types.TIMESTAMP};
        for (int i = 0; i < types.length; i++) {
            assertEquals(md.getColumnName(i + 1), types[i], md.getColumnType(i + 1));
        }
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
        // DEC(10,2) reports precision 10 and scale 2.
        assertEquals(10, md.getPrecision(4));
        assertEquals(2, md.getScale(4));
        try {
            rs.findColumn("nope");
            fail("unknown column");
        } catch (SQLException e) {
            assertEquals("42S22", e.getSQLState());
        }
        // an interval reads as the server writes it
        rs = st.executeQuery("SELECT (DATE '2020-03-01' - DATE '2020-02-01') DAY, INTERVAL '1 02:03:04.5' DAY TO SECOND,"
                             + " INTERVAL '-3-2' YEAR TO MONTH FROM q WHERE i = 1");
        assertTrue(rs.next());
        assertEquals("29", rs.getString(1));
        assertEquals("1 02:03:04.5", rs.getString(2));
        assertEquals("-3-2", rs.getObject(3));
        c.close();
    }

    @Test
    public void scrollsWhereTheStatementTypeAllows() throws Exception {
        Connection c = connect("pw");
        c.createStatement().executeUpdate("CREATE TABLE sc (n INT)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO sc VALUES (?)");
        for (int i = 1; i <= 5; i++) {
            ps.setInt(1, i);
            ps.executeUpdate();
        }
        Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // With a fetch size of 2, the 5 rows come in more than one fetch, so jumps back and forth
        // cross fetch boundaries.
        st.setFetchSize(2);
        ResultSet rs = st.executeQuery("SELECT n FROM sc ORDER BY n");
        assertTrue(rs.next());
        assertTrue(rs.isFirst());
        assertTrue(rs.last());
        assertEquals(5, rs.getInt(1));
        assertTrue(rs.previous());
        assertEquals(4, rs.getInt(1));
        assertTrue(rs.absolute(2));
        // absolute(2) is on row 2, and relative(2) moves to row 4.
        assertTrue(rs.relative(2));
        assertEquals(4, rs.getInt(1));
        // Counted from the end of 5 rows, absolute(-5) is row 1.
        assertTrue(rs.absolute(-5));
        assertEquals(1, rs.getInt(1));
        // One step back from row 1 goes before the first row, returns false and leaves the cursor
        // there.
        assertFalse(rs.relative(-1));
        assertTrue(rs.isBeforeFirst());
        // Row 6 of 5 puts the cursor after the last row.
        assertFalse(rs.absolute(6));
        assertTrue(rs.isAfterLast());
        assertTrue(rs.first());
        assertEquals(1, rs.getRow());

        Statement fwd = c.createStatement();
        // With max rows set to 3, a forward read stops after 1, 2, 3.
        fwd.setMaxRows(3);
        rs = fwd.executeQuery("SELECT n FROM sc ORDER BY n");
        int n = 0;
        while (rs.next()) {
            assertEquals(++n, rs.getInt(1));
        }
        assertEquals(3, n);
        try {
            // A forward-only result set refuses previous with HY107.
            rs.previous();
            fail("previous on a forward-only result set");
        } catch (SQLException e) {
            assertEquals("HY107", e.getSQLState());
        }
        c.close();
    }

    @Test
    public void preparedBindsEachFamilyRerunsAndBatches() throws Exception {
        Connection c = connect("pw");
        c.createStatement().executeUpdate("CREATE TABLE pr (i INT, l BIGINT, d DOUBLE, n DEC(10,2),"
                                          + " s VARCHAR(10), dt DATE, tm TIME, ts TIMESTAMP)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO pr VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setInt(1, 1);
        ps.setLong(2, 1L << 40);
        ps.setDouble(3, 0.5);
        ps.setBigDecimal(4, new BigDecimal("12.50"));
        ps.setString(5, "x\u00e9");
        ps.setDate(6, Date.valueOf("2024-03-15"));
        ps.setTime(7, Time.valueOf("10:30:15"));
        ps.setTimestamp(8, Timestamp.valueOf("2024-03-15 10:30:15.5"));
        assertEquals(1, ps.executeUpdate());
        ps.setInt(1, 2);
        // On the second run, parameters 3, 6 and 7 keep their first values; the later read of dt
        // on row 2 shows they carry over.
        ps.setNull(2, Types.BIGINT);
        // The string "3.25" is converted to NUMERIC as it is bound.
        ps.setObject(4, "3.25", Types.NUMERIC);
        // Bytes bound to a VARCHAR column read back as the hex text "090a".
        ps.setBytes(5, new byte[] {9, 10});
        ps.setObject(8, null);
        assertEquals(1, ps.executeUpdate());

        PreparedStatement q = c.prepareStatement("SELECT * FROM pr WHERE i = ?");
        q.setInt(1, 1);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(1L << 40, rs.getLong(2));
        assertEquals(0.5, rs.getDouble(3), 0.0);
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(4));
        assertEquals("x\u00e9", rs.getString(5));
        assertEquals(Date.valueOf("2024-03-15"), rs.getDate(6));
        assertEquals(Time.valueOf("10:30:15"), rs.getTime(7));
        assertEquals(Timestamp.valueOf("2024-03-15 10:30:15.5"), rs.getTimestamp(8));
        q.setInt(1, 2);
        rs = q.executeQuery();
        assertTrue(rs.next());
        assertNull(rs.getObject(2));
        assertEquals(new BigDecimal("3.25"), rs.getBigDecimal(4));
        assertEquals("090a", rs.getString(5));
        assertEquals(Date.valueOf("2024-03-15"), rs.getDate(6));
        assertNull(rs.getTimestamp(8));
        assertFalse(rs.next());

        // addBatch with SQL text adds plain statements to the prepared one's batch; each affects 1
        // row, leaving 1 row in the table.
        ps.addBatch("UPDATE pr SET s = 'b' WHERE i = 1");
        ps.addBatch("DELETE FROM pr WHERE i = 2");
        assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
        assertEquals(1, count(c, "pr"));
        // After clearParameters nothing is bound, so executeUpdate must fail; only that it throws
        // is checked.
        ps.clearParameters();
        try {
            ps.executeUpdate();
            fail("parameters not set");
        } catch (SQLException e) {
        }
        try {
            // The statement has 8 parameters, so index 9 fails with 07009.
            ps.setInt(9, 1);
            fail("no parameter 9");
        } catch (SQLException e) {
            assertEquals("07009", e.getSQLState());
        }
        c.close();
    }

    @Test
    public void autoCommitCommitAndRollback() throws Exception {
        Connection c = connect("pw");
        Connection other = connect("pw");
        // Auto-commit is on from the start, because of the database header.
        assertTrue(c.getAutoCommit());
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE tx (n INT)");
        st.executeUpdate("INSERT INTO tx VALUES (1)");
        // The other connection sees the row at once, because each statement commits.
        assertEquals(1, count(other, "tx"));
        c.setAutoCommit(false);
        st.executeUpdate("INSERT INTO tx VALUES (2)");
        // The rollback drops row 2, leaving 1.
        c.rollback();
        assertEquals(1, count(c, "tx"));
        st.executeUpdate("INSERT INTO tx VALUES (3)");
        c.commit();
        assertEquals(2, count(other, "tx"));
        st.executeUpdate("INSERT INTO tx VALUES (4)");
        // Turning auto-commit back on commits the pending row 4, so other counts 3.
        c.setAutoCommit(true);
        assertEquals(3, count(other, "tx"));
        c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        c.close();
        other.close();
    }

    /** Runs sql on another thread, keeping a query's first column as "a;b;"; gives the thread after half a second. */
    static Running running(Connection c, String sql) throws Exception {
        Running t = new Running();
        t.st = c.createStatement();
        t.sql = sql;
        t.start();
        // The join waits at most half a second, so a statement that blocks on a lock leaves the
        // thread alive.
        t.join(500);
        return t;
    }

    static class Running extends Thread {
        Statement st;
        String sql;
        /**
         * Filled by the thread; the caller reads it only after join.
         */
        StringBuffer rows = new StringBuffer();

        public void run() {
            try {
                if (st.execute(sql)) {
                    for (ResultSet rs = st.getResultSet(); rs.next(); )
                        rows.append(rs.getString(1) + ";");
                }
            } catch (SQLException e) {
                // run cannot throw SQLException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void twoConnectionsSeeCommittedRowsAndWaitOnLocks() throws Exception {
        Connection a = connect("pw");
        Connection b = connect("pw");
        a.createStatement().executeUpdate("CREATE TABLE two (n INT)");
        a.setAutoCommit(false);
        a.createStatement().executeUpdate("INSERT INTO two VALUES (1)");
        // The select waits on a's uncommitted insert.
        Thread t = running(b, "SELECT n FROM two");
        assertTrue("b waits on a's insert", t.isAlive());
        a.commit();
        // The commit releases the lock, and the waiting select then finishes.
        t.join();
        assertEquals(1, count(b, "two"));
        // b reads in a transaction of its own: a waits until b commits
        b.setAutoCommit(false);
        // This count runs inside b's open transaction, so its read keeps a's update waiting until
        // b commits.
        assertEquals(1, count(b, "two"));
        t = running(a, "UPDATE two SET n = 2");
        assertTrue("a waits on b's read", t.isAlive());
        b.commit();
        t.join();
        a.commit();
        // an auto-committed query is complete at its end: a does not wait
        b.setAutoCommit(true);
        // In auto-commit, b's query ends its transaction when it completes, so a's update right
        // after does not wait.
        assertEquals(1, count(b, "two"));
        t = running(a, "UPDATE two SET n = 3");
        assertFalse(t.isAlive());
        a.commit();
        assertEquals(1, count(b, "two WHERE n = 3"));
        // a query that waited on a's insert, which a then rolls back, does not find the row
        a.createStatement().executeUpdate("CREATE TABLE acc (id INT NOT NULL, v VARCHAR(10), PRIMARY KEY (id))");
        a.createStatement().executeUpdate("INSERT INTO acc VALUES (1, 'one')");
        a.commit();
        // Both reads wait on the pending row 3. After the rollback, the full scan returns only
        // "one;", and the lookup of id 3 finds nothing.
        String[][] queries = {{"SELECT v FROM acc", "one;"}, {"SELECT v FROM acc WHERE id = 3", ""}};
        for (int i = 0; i < queries.length; i++) {
            // a is still out of auto-commit, so this insert holds its lock until the rollback.
            a.createStatement().executeUpdate("INSERT INTO acc VALUES (3, 'new')");
            Running r = running(b, queries[i][0]);
            assertTrue("b waits on a's insert", r.isAlive());
            a.rollback();
            r.join();
            assertEquals(queries[i][1], r.rows.toString());
        }
        // a cancel from another thread goes out while the statement waits on a's insert
        a.createStatement().executeUpdate("INSERT INTO acc VALUES (3, 'new')");
        final Running r = running(b, "UPDATE acc SET v = 'b'");
        Thread cancel = new Thread() {
            public void run() {
                try {
                    r.st.cancel();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        cancel.start();
        // The cancel gets up to 5 seconds and must return without waiting for the update it
        // cancels.
        cancel.join(5000);
        assertFalse("the cancel does not wait for the update", cancel.isAlive());
        // The rollback releases the lock, so the update thread can end before the connections
        // close.
        a.rollback();
        r.join();
        a.close();
        b.close();
    }

    @Test
    public void warningsReachGetWarnings() throws Exception {
        Connection c = connect("pw");
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE w (s VARCHAR(10))");
        st.executeUpdate("INSERT INTO w VALUES ('abcdef')");
        // With a limit of 3, 'abcdef' reads as "abc"; the truncation warning 01004 appears only
        // once getString has run.
        st.setMaxFieldSize(3);
        ResultSet rs = st.executeQuery("SELECT s FROM w");
        assertTrue(rs.next());
        assertNull(rs.getWarnings());
        assertEquals("abc", rs.getString(1));
        assertEquals("01004", rs.getWarnings().getSQLState());
        rs.clearWarnings();
        assertNull(rs.getWarnings());
        st.setEscapeProcessing(false);
        // Turning escape processing off adds 01S02 to the statement's warnings, and setReadOnly
        // adds 01S02 to the connection's.
        assertEquals("01S02", st.getWarnings().getSQLState());
        c.setReadOnly(true);
        assertEquals("01S02", c.getWarnings().getSQLState());
        c.clearWarnings();
        assertNull(c.getWarnings());
        c.close();
    }
}
