/*
 * Checks that a row of server values of many kinds comes back intact after crossing the wire. Each
 * Value is wrapped in a DBValue, one SqlServer writes the whole array into a single LinkMessage,
 * and a second SqlServer reads the message back as statement parameters. Every value must keep its
 * mark; values with mark 0 must also compare as 2 against the original, and the rest need only
 * keep their type.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBStatement;
import COM.RalbeTo.DBSystem.DBValue;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDateTime;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.*;

public class DBValueWireTest {

	/** A row of result values goes to the client and comes back as parameters of a statement. */
	@Test
	public void roundTrip() throws Exception
	{
		// The last four entries are built from a byte rather than an object, and the first two of
		// those are identical, so a repeated value is also carried.
		Value[] row = {
			new ValueDescr((byte)19, new Long(-7)),
			new ValueDescr((byte)34, new Double(2.5)),
			new ValueDescr((byte)49, new BigDecimal("123.450")),
			new ValueDescr((byte)65, "abc"),
			new ValueDescr((byte)70, "\u4e2d\u6587"),
			new ValueDescr((byte)1, Boolean.TRUE),
			new ValueDescr((byte)3, new byte[] {0, 1, 2}),
			ValueDateTime.newDateTime(null, "2024-03-15 10:30:15.5", (byte)113, 0, -1),
			ValueDateTime.newDateTime(null, "2024-03-15", (byte)81, 0, -1),
			ValueDateTime.newDateTime(null, "-1 02:00:00", (byte)-97, 2, 0),
			new ValueDescr((byte)20, (byte)2),
			new ValueDescr((byte)20, (byte)2),
			new ValueDescr((byte)69, (byte)4),
			new ValueDescr((byte)81, (byte)2)};
		DBValue[] vals = new DBValue[row.length];
		for (int i = 0; i < row.length; i++)
			vals[i] = new DBValue(row[i]);
		// The client's own date packing: months from year 0, then seconds in the month.
		assertArrayEquals(new int[] {2024 * 12 + 2, 14 * 86400}, (int[])vals[8].getData());
		LinkMessage msg = new LinkMessage();
		new SqlServer().putIntoValues(msg, vals);
		// The same message is written and then read, so it is reset between the put and the read.
		msg.reset();
		ServerValue[] back = new SqlServer().getValue(new DBStatement(null, 1, null, null), msg);
		assertEquals(row.length, back.length);
		// The values must come back in the order they were put.
		for (int i = 0; i < row.length; i++) {
			Value v = ((DBValue)back[i]).getValue();
			assertEquals("value " + i, row[i].getMark(), v.getMark());
			if (row[i].getMark() == 0)
				assertEquals("value " + i, 2, v.compare(row[i]));
			else
				assertEquals("value " + i, row[i].getType(), v.getType());
		}
	}
}
