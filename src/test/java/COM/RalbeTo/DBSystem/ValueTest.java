package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DTCatalog;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.*;

public class ValueTest {

	/**
	 * compare answers 1 for less, 2 for equal and 4 for greater, across the numeric types.
	 */
	@Test
	public void numeric()
	{
		Value d = new ValueDescr((byte)49, new BigDecimal("-12.345"));
		// Compare across the numeric families.
		assertEquals(2, new ValueDescr((byte)19, new Long(3)).compare(new ValueDescr((byte)34, new Double(3.0))));
		// -12.345 is converted before the compare, and 3 is greater than it.
		assertEquals(4, new ValueDescr((byte)19, new Long(3)).compare(d.convert((byte)19)));
		assertEquals(4, new ValueDescr((byte)49, new BigDecimal("0.1")).compare(new ValueDescr((byte)20, new Long(0))));
		// Adjacent longs near the top must stay apart. As doubles both would round to 2^63 and
		// compare equal.
		assertEquals(1, new ValueDescr((byte)20, new Long(Long.MAX_VALUE - 1)).compare(new ValueDescr((byte)20, new Long(Long.MAX_VALUE))));
		// The conversion truncates toward zero: -12, not -13.
		assertEquals(-12L, d.toLong().longValue());
		// Text has no numeric form (an ORDER BY literal '2' is no position), but casts to one.
		assertNull(new ValueDescr((byte)69, "2").toLong());
		// The cast trims the blanks around the digits.
		assertEquals(42L, new ValueDescr((byte)69, " 42 ").convert((byte)19).toLong().longValue());
		assertNull(new ValueDescr((byte)69, "x").convert((byte)49));
		// An Integer literal becomes a Long.
		assertEquals(new Long(5), new ValueDescr((byte)19, new Integer(5)).getRaw());
	}

	@Test
	public void character()
	{
		// Blank padding does not count in a compare; otherwise the order is by character.
		assertEquals(2, new ValueDescr((byte)65, "ab  ").compare(new ValueDescr((byte)69, "ab")));
		// A prefix orders before the longer string.
		assertEquals(1, new ValueDescr((byte)69, "ab").compare(new ValueDescr((byte)69, "abc")));
		assertEquals(4, new ValueDescr((byte)69, "b").compare(new ValueDescr((byte)69, "abc")));
		// Binary keeps its bytes and orders them unsigned.
		Value b = new ValueDescr((byte)3, new byte[] {1, (byte)0xff});
		// 0xff counts as 255, so {1, 255} is greater than {1, 2, 3} although it is shorter.
		assertEquals(4, b.compare(new ValueDescr((byte)3, new byte[] {1, 2, 3})));
		// Type names go into the catalog and must come back to the same code.
		byte[] types = {2, 17, 18, 19, 20, 33, 34, 49, 65, 69, 81, 97, 98, 113, 114, -127, -126, -125,
						-111, -110, -109, -108, -106, -105, -104, -100, -98, -97};
		// Every listed code must round-trip, so a new type needs both a name and a lookup entry.
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], DTCatalog.typeLookup(Value.typeName(types[i])));
	}

	@Test
	public void dateTime() throws Exception
	{
		ValueDateTime ts = ValueDateTime.newDateTime(null, "2024-01-31 23:59:58.25", (byte)113, 0, -1);
		assertEquals("2024-01-31 23:59:58.25", ts.toString());
		assertEquals(250000000, ts.getFraction());
		// Months since year 0 with January as 0 give 2024*12. Day 31 is 30 whole days, and
		// 23:59:58 adds 86398 seconds. The .25 is kept as nanoseconds.
		assertArrayEquals(new int[] {2024 * 12, 30 * 86400 + 86398, 250000000}, ts.ints());
		// Time fields move to UTC by the session's zone (seconds, sign inverted) as the client's do;
		// a date does not move.
		DBSession session = new DBSession();
		// -3600 puts the session one hour ahead of UTC, so 10:00 is stored as 9:00.
		session.timeZone = -3600;
		try {
			assertArrayEquals(new int[] {9 * 3600, 0}, ValueDateTime.newDateTime(session, "10:00:00", (byte)97, 0, -1).ints());
			// The third int keeps the zone offset of 3600 seconds.
			assertArrayEquals(new int[] {9 * 3600, 0, 3600}, ValueDateTime.newDateTime(session, "10:00:00", (byte)98, 0, -1).ints());
			assertEquals("2024-01-01", ValueDateTime.newDateTime(session, "2024-01-01", (byte)81, 0, -1).toString());
		} finally {
			// The session is removed even when an assert above fails.
			DBSession.remove(session);
		}
		// Invalid text gives null: no February 29 in 2023, second past 59, too many digits.
		assertNull(ValueDateTime.newDateTime(null, "2023-02-29", (byte)81, 0, -1));
		assertNull(ValueDateTime.newDateTime(null, "10:00:60", (byte)97, 0, -1));
		assertNull(ValueDateTime.newDateTime(null, "123", (byte)-104, 2, 0));
		assertNull(ValueDateTime.newDateTime(null, "1.1234567", (byte)-111, 2, 6));
		// A zone in the text makes a value with a zone, kept in UTC.
		ValueDateTime z = ValueDateTime.newDateTime(null, "2024-03-01 01:00:00-05:00", (byte)113, 0, -1);
		assertEquals(114, z.getType());
		// 01:00 at -05:00 is 06:00 UTC, so it equals the plain timestamp.
		assertEquals(2, z.compare(ValueDateTime.newDateTime(null, "2024-03-01 06:00:00", (byte)113, 0, -1)));

		// Arithmetic: the day stays within the month, day-time carries over.
		ValueDateTime month = ValueDateTime.newDateTime(null, "1", (byte)-127, 2, 0);
		// January 31 plus one month is clamped to February 29, the last day of February in 2024.
		assertEquals("2024-02-29 23:59:58.25", ts.add(month, false).toString());
		ValueDateTime sec = ValueDateTime.newDateTime(null, "2.75", (byte)-111, 2, 6);
		// 23:59:58.25 plus 2.75 seconds reaches 24:00:01, which carries into February 1.
		assertEquals("2024-02-01 00:00:01", ts.add(sec, false).toString());
		ValueDateTime dayToSec = ValueDateTime.newDateTime(null, "1 00:00:00", (byte)-97, 2, 0);
		assertEquals("1 00:00:02.75", dayToSec.add(sec, false).toString());
		assertEquals(-97, DBDayTime.mergeType((byte)-104, (byte)-111));
		assertEquals(-98, DBDayTime.mergeType((byte)-104, (byte)-110));
		assertEquals(-125, DBYearMonth.mergeType((byte)-126, (byte)-127));
		// 23:59:58.25 minus 23:58:58 is 60.25 seconds.
		assertEquals("0 00:01:00.25", ts.diff(ValueDateTime.newDateTime(null, "2024-01-31 23:58:58", (byte)113, 0, -1), (byte)-97).toString());
		// January 15 to February 20 is one month and five days. Only the whole month counts, and
		// it is negative because the later date is subtracted.
		assertEquals("-1", ValueDateTime.newDateTime(null, "2024-01-15", (byte)81, 0, -1)
			.diff(ValueDateTime.newDateTime(null, "2024-02-20", (byte)81, 0, -1), (byte)-127).toString());
		// One day times 1.5 is 36 hours.
		assertEquals("1 12:00:00", dayToSec.multiply(new BigDecimal("1.5"), false).toString());
		assertEquals("2024-01-31", ts.cast((byte)81).toString());
		// EXTRACT
		assertEquals(2024L, ts.extract(DBSystem.DATEYR, 0).toLong().longValue());
		assertEquals(31L, ts.extract(DBSystem.DATEDAY, 0).toLong().longValue());
		assertEquals("58.25", ts.extract(DBSystem.TIMESEC, 2).toString());
		assertEquals(-5L, z.extract(DBSystem.TIMEZONEHR, 0).toLong().longValue());
		// The hour comes back in the value's own zone as 1, not as the stored UTC hour 6.
		assertEquals(1L, z.extract(DBSystem.TIMEHR, 0).toLong().longValue());
		// Negation of an interval literal happens in place.
		month.negate();
		assertEquals("-1", month.toString());
		// After negate, -1 is less than 0, so the value itself was changed.
		assertEquals(1, month.compare(ValueDateTime.newDateTime(null, "0", (byte)-127, 2, 0)));
		// A date read from a row is a ValueDescr over the payload; its date/time view computes.
		Value stored = new ValueDescr((byte)81, new int[] {2000 * 12 + 1, 28 * 86400});
		// Month 2000*12+1 is February, and 28 whole days make the 29th, a leap day, so adding 1
		// crosses into March.
		assertEquals("2000-03-01", ValueDateTime.getDateTime(stored).add(ValueDateTime.newDateTime(null, "1", (byte)-104, 2, 0), false).toString());
	}

	@Test
	public void marks()
	{
		// A Byte payload makes a mark, not a number: 2 for the A-mark, 4 for the I-mark.
		Value a = new ValueDescr((byte)19, (byte)2), i = new ValueDescr((byte)19, (byte)4);
		Value one = new ValueDescr((byte)19, new Long(1));
		assertNull(a.toLong());
		assertNull(a.toString());
		// Both marked alike: 0x20; a marked value orders before a value, an A-mark before an I-mark.
		assertEquals(0x20, a.compare(new ValueDescr((byte)34, (byte)2)));
		assertEquals(0x10, a.compare(one));
		assertEquals(0x40, one.compare(a));
		assertEquals(0x10, a.compare(i));
		// A descending key swaps less and greater.
		assertEquals(4, new KeyDescr((byte)19, 5, 1, false).compare(new ValueDescr((byte)19, new Long(0)), one));
		assertEquals(0x40, new KeyDescr((byte)19, 5, 1, false).compare(a, one));
		// Pushes of null or a Byte give marks; an empty buffer slot reads as an A-mark.
		ValueStack stack = new ValueStack();
		stack.pushValue((byte)19, new Byte((byte)2));
		stack.pushValue((byte)69, null);
		stack.pushValue((byte)19, (byte)4);
		// Pops run last in, first out, so the I-mark comes first. The null push then reads as an
		// A-mark.
		assertEquals(4, stack.popValue().getMark());
		assertEquals(2, stack.popValue().getMark());
		assertEquals(2, stack.popValue().getMark());
		assertEquals(0, stack.size());
		// Slot 1 of a new buffer has not been filled yet.
		assertEquals(2, new ValueBuffer(2).getValue((byte)65, 1, 0).getMark());
		assertNull(a.convert((byte)34).toDouble());
		// The conversion keeps the mark and gives no number.
		assertEquals(2, a.convert((byte)34).getMark());
	}
}
