/*
 * Checks that the class named by DBSystem.BASE_STATISTICS counts each kind of statement fed to it,
 * and that a plain DBStatistics reports nothing.
 */
package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import org.junit.Test;

public class DBStatisticsTest {

	/** Loaded by name as DBSystem.init does for modes 10-13, fed as DTCompile feeds it. */
	@Test
	public void countsStatementsByKind() throws Exception {
		// Loaded through its no-argument constructor, just as a class name from configuration
		// would be.
		DBStatistics statistics = (DBStatistics)Class.forName(DBSystem.BASE_STATISTICS).newInstance();
		statistics.sql(null);
		statistics.selectSql(null);
		statistics.sql(null);
		statistics.selectSql(null);
		statistics.sql(null);
		statistics.ddlSql(null);
		statistics.insertSql(null);
		statistics.fetchRow(null, 0);
		statistics.fetchRow(null, 1);
		statistics.commitTransaction(null);
		// The character passed in separates the name=value pairs.
		String text = statistics.getStatistics(';');
		assertTrue(text, text.startsWith("connects=0;disconnects=0;sql=3;select=2;insert=1;"
				+ "update=0;delete=0;call=0;ddl=1;begin=0;commit=1;"));
		assertTrue(text, text.indexOf(";rowFetches=1;") > 0);
		// The base class keeps no counts and returns an empty string.
		assertEquals("", new DBStatistics().getStatistics(';'));
	}
}
