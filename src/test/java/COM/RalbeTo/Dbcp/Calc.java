package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Procedures a callable statement runs in the server: static methods of a class in the catalog. */
public class Calc {
    /**
     * b must not be null; plus(40, "ab") is 40 + 2 = 42.
     */
    public static int plus(int a, String b) {
	return a + b.length();
    }

    public static String echo(String s) {
	return s;
    }

    public static boolean even(int n) {
	return n % 2 == 0;
    }

    /**
     * A zero b throws ArithmeticException. The division truncates, so ratio(6, 3) is 2 and
     * ratio(7, 2) is 3.
     */
    public static int ratio(int a, int b) {
	return a / b;
    }

    /** Adds row n to t on the connection of the call, and returns the rows up to n. */
    public static ResultSet upto(int n) throws SQLException {
	Connection c = Database.getConnection();
	PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?)");
	ps.setInt(1, n);
	ps.executeUpdate();
	// ps is left open, because closing it would close the result set that is returned.
	ps = c.prepareStatement("SELECT a FROM t WHERE a <= ? ORDER BY a");
	ps.setInt(1, n);
	return ps.executeQuery();
    }

    /** Deletes the rows of t above n on the connection of the call; returns the statement. */
    public static Statement cut(int n) throws SQLException {
	PreparedStatement ps = Database.getConnection().prepareStatement("DELETE FROM t WHERE a > ?");
	ps.setInt(1, n);
	ps.executeUpdate();
	return ps;
    }
}
