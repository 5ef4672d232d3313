/*
 * Checks that restarting ServerStartup with -r after a kill keeps committed rows and drops those
 * of a transaction left open. One ServerProcess instance is started twice on the same folder and
 * port; because its server field is already set, the second start passes -r.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

/** A server killed while a transaction is open, then started again with -r on its folder. */
public class RecoveryTest {
    ServerProcess server = new ServerProcess();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    static void exec(Connection c, String sql, int... values) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setInt(i + 1, values[i]);
        }
        ps.executeUpdate();
        ps.close();
    }

    @Test(timeout = 120000)
    public void recoveryKeepsTheCommittedAndUndoesTheOpenWorkOfALaterTransaction() throws Exception {
        server.start();
        Connection c = ServerProcess.connect(server.port);
        exec(c, "CREATE TABLE k (id INT PRIMARY KEY, bal INT)");
        exec(c, "INSERT INTO k VALUES (?, ?)", 1, 100);
        exec(c, "INSERT INTO k VALUES (?, ?)", 2, 200);
        c.commit();
        exec(c, "INSERT INTO k VALUES (?, ?)", 3, 300);
        c.commit();
        // These three changes stay uncommitted when the server is killed.
        exec(c, "UPDATE k SET bal = ? WHERE id = ?", 111, 1);
        exec(c, "INSERT INTO k VALUES (?, ?)", 4, 400);
        exec(c, "DELETE FROM k WHERE id = ?", 2);
        // The server is killed with no shutdown, as in a crash.
        server.server.destroyForcibly().waitFor();

        server.start();
        c = ServerProcess.connect(server.port);
        ResultSet rs = c.createStatement().executeQuery("SELECT id, bal FROM k ORDER BY id");
        String rows = "";
        while (rs.next()) {
            rows += rs.getInt(1) + "," + rs.getInt(2) + ";";
        }
        // The update to 111, the insert of 4 and the delete of 2 are all undone, while rows 1 to 3
        // from the two commits remain.
        assertEquals("1,100;2,200;3,300;", rows);
        c.close();
    }
}
