package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DTCatalog;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.*;

public class ValueTest {

	/** Fixed columns of a record as DBTableVariable reads and writes them. */
	static class Row implements Bufferable {
		byte[] rec = new byte[200];

		public Value getValue(byte t, int c, int l)
		{
			return new ValueDescr(t, rec, c, l);
		}

		public void putValue(Value v, int c, int l)
		{
			v.toBytes(rec, c, l);
		}
	}

	/** Stores v through a column of type t and width len, reads it back. */
	static Value store(byte t, int len, Value v)
	{
		Row row = new Row();
		ColDescr col = new ColDescr(t, len, 7);
		col.putValue(row, v, true);
		return col.getValue(row, true);
	}

	@Test
	public void numeric()
	{
		Value v = store((byte)17, 2, new ValueDescr((byte)17, new Long(-100)));
		assertEquals(-100L, v.toLong().longValue());
		assertEquals(Long.MIN_VALUE, store((byte)20, 9, new ValueDescr((byte)20, new Long(Long.MIN_VALUE))).toLong().longValue());
		assertEquals(70000L, store((byte)19, 5, new ValueDescr((byte)19, new Long(70000))).toLong().longValue());
		assertEquals(1.5, store((byte)33, 5, new ValueDescr((byte)33, new Double(1.5))).toDouble().doubleValue(), 0);
		assertEquals(-2.25e100, store((byte)34, 9, new ValueDescr((byte)34, new Double(-2.25e100))).toDouble().doubleValue(), 0);
		Value d = store((byte)49, 8, new ValueDescr((byte)49, new BigDecimal("-12.345")));
		assertEquals("-12.345", d.toString());
		// A decimal that does not fit loses fraction digits, rounded.
		assertEquals("12.35", store((byte)49, 6, new ValueDescr((byte)49, new BigDecimal("12.345"))).toString());

		// Compare across the numeric families.
		assertEquals(2, new ValueDescr((byte)19, new Long(3)).compare(new ValueDescr((byte)34, new Double(3.0))));
		assertEquals(4, new ValueDescr((byte)19, new Long(3)).compare(d.convert((byte)19)));
		assertEquals(4, new ValueDescr((byte)49, new BigDecimal("0.1")).compare(new ValueDescr((byte)20, new Long(0))));
		assertEquals(1, new ValueDescr((byte)20, new Long(Long.MAX_VALUE - 1)).compare(new ValueDescr((byte)20, new Long(Long.MAX_VALUE))));
		assertEquals(-12L, d.toLong().longValue());
		// Text has no numeric form (an ORDER BY literal '2' is no position), but casts to one.
		assertNull(new ValueDescr((byte)69, "2").toLong());
		assertEquals(42L, new ValueDescr((byte)69, " 42 ").convert((byte)19).toLong().longValue());
		assertNull(new ValueDescr((byte)69, "x").convert((byte)49));
		// An Integer literal becomes a Long.
		assertEquals(new Long(5), new ValueDescr((byte)19, new Integer(5)).getRaw());
	}

	@Test
	public void character()
	{
		assertEquals("ab  ", store((byte)65, 5, new ValueDescr((byte)65, "ab")).toString());
		assertEquals("abcd", store((byte)65, 5, new ValueDescr((byte)65, "abcdef")).toString());
		assertEquals("ab", store((byte)66, 9, new ValueDescr((byte)66, "ab")).toString());
		assertEquals("\u00e9\u4e2d ", store((byte)67, 7, new ValueDescr((byte)67, "\u00e9\u4e2d")).toString());
		assertEquals("\u4e2dx", store((byte)68, 13, new ValueDescr((byte)68, "\u4e2dx")).toString());
		// Blank padding does not count in a compare; otherwise the order is by character.
		assertEquals(2, new ValueDescr((byte)65, "ab  ").compare(new ValueDescr((byte)69, "ab")));
		assertEquals(1, new ValueDescr((byte)69, "ab").compare(new ValueDescr((byte)69, "abc")));
		assertEquals(4, new ValueDescr((byte)69, "b").compare(new ValueDescr((byte)69, "abc")));
		// Binary keeps its bytes and orders them unsigned.
		Value b = store((byte)3, 12, new ValueDescr((byte)3, new byte[] {1, (byte)0xff}));
		assertArrayEquals(new byte[] {1, (byte)0xff}, (byte[])b.getRaw());
		assertEquals(4, b.compare(new ValueDescr((byte)3, new byte[] {1, 2, 3})));
		// Type names go into the catalog and must come back to the same code.
		byte[] types = {2, 17, 18, 19, 20, 33, 34, 49, 65, 69, 81, 97, 98, 113, 114, -127, -126, -125,
						-111, -110, -109, -108, -106, -105, -104, -100, -98, -97};
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], DTCatalog.typeLookup(Value.typeName(types[i])));
	}

	@Test
	public void dateTime()
	{
		ValueDateTime ts = ValueDateTime.newDateTime(null, "2024-01-31 23:59:58.25", (byte)113, 0, -1);
		assertEquals("2024-01-31 23:59:58.25", ts.toString());
		assertEquals(250000000, ts.getFraction());
		assertArrayEquals(new int[] {2024 * 12, 30 * 86400 + 86398, 250000000}, ts.ints());
		byte[] types = {81, 97, 98, 113, 114, -125, -97, -106, -111};
		String[] text = {"2000-02-29", "10:11:12.5", "10:11:12+02:30", "1999-12-31 00:00:00",
						 "2024-03-01 01:00:00-05:00", "-3-11", "2 03:04:05.000006", "30:59", "45.5"};
		int[] width = {9, 9, 13, 13, 17, 5, 9, 5, 9};
		for (int i = 0; i < types.length; i++) {
			ValueDateTime v = ValueDateTime.newDateTime(null, text[i], types[i], 2, 6);
			Value r = store(types[i], width[i], v);
			assertEquals(text[i], r.toString());
			assertEquals(2, r.compare(v));
		}
		// Invalid text gives null: no 30th of February, second past 59, too many digits.
		assertNull(ValueDateTime.newDateTime(null, "2023-02-29", (byte)81, 0, -1));
		assertNull(ValueDateTime.newDateTime(null, "10:00:60", (byte)97, 0, -1));
		assertNull(ValueDateTime.newDateTime(null, "123", (byte)-104, 2, 0));
		assertNull(ValueDateTime.newDateTime(null, "1.1234567", (byte)-111, 2, 6));
		// A zone in the text makes a value with a zone, kept in UTC.
		ValueDateTime z = ValueDateTime.newDateTime(null, "2024-03-01 01:00:00-05:00", (byte)113, 0, -1);
		assertEquals(114, z.getType());
		assertEquals(2, z.compare(ValueDateTime.newDateTime(null, "2024-03-01 06:00:00", (byte)113, 0, -1)));

		// Arithmetic: the day stays within the month, day-time carries over.
		ValueDateTime month = ValueDateTime.newDateTime(null, "1", (byte)-127, 2, 0);
		assertEquals("2024-02-29 23:59:58.25", ts.add(month, false).toString());
		ValueDateTime sec = ValueDateTime.newDateTime(null, "2.75", (byte)-111, 2, 6);
		assertEquals("2024-02-01 00:00:01", ts.add(sec, false).toString());
		ValueDateTime dayToSec = ValueDateTime.newDateTime(null, "1 00:00:00", (byte)-97, 2, 0);
		assertEquals("1 00:00:02.75", dayToSec.add(sec, false).toString());
		assertEquals(-97, DBDayTime.mergeType((byte)-104, (byte)-111));
		assertEquals(-98, DBDayTime.mergeType((byte)-104, (byte)-110));
		assertEquals(-125, DBYearMonth.mergeType((byte)-126, (byte)-127));
		assertEquals("0 00:01:00.25", ts.diff(ValueDateTime.newDateTime(null, "2024-01-31 23:58:58", (byte)113, 0, -1), (byte)-97).toString());
		assertEquals("-1", ValueDateTime.newDateTime(null, "2024-01-15", (byte)81, 0, -1)
			.diff(ValueDateTime.newDateTime(null, "2024-02-20", (byte)81, 0, -1), (byte)-127).toString());
		assertEquals("1 12:00:00", dayToSec.multiply(new BigDecimal("1.5"), false).toString());
		assertEquals("2024-01-31", ts.cast((byte)81).toString());
		// EXTRACT
		assertEquals(2024L, ts.extract(DBSystem.DATEYR, 0).toLong().longValue());
		assertEquals(31L, ts.extract(DBSystem.DATEDAY, 0).toLong().longValue());
		assertEquals("58.25", ts.extract(DBSystem.TIMESEC, 2).toString());
		assertEquals(-5L, z.extract(DBSystem.TIMEZONEHR, 0).toLong().longValue());
		assertEquals(1L, z.extract(DBSystem.TIMEHR, 0).toLong().longValue());
		// Negation of an interval literal happens in place.
		month.negate();
		assertEquals("-1", month.toString());
		assertEquals(1, month.compare(ValueDateTime.newDateTime(null, "0", (byte)-127, 2, 0)));
		// A stored date comes back as a ValueDescr; its date/time view gives the same value.
		Value stored = store((byte)81, 9, ValueDateTime.newDateTime(null, "2000-02-29", (byte)81, 0, -1));
		assertEquals("2000-03-01", ValueDateTime.getDateTime(stored).add(ValueDateTime.newDateTime(null, "1", (byte)-104, 2, 0), false).toString());
	}

	@Test
	public void marks()
	{
		Value a = new ValueDescr((byte)19, (byte)2), i = new ValueDescr((byte)19, (byte)4);
		Value one = new ValueDescr((byte)19, new Long(1));
		assertEquals(2, store((byte)19, 5, a).getMark());
		assertEquals(4, store((byte)69, 9, new ValueDescr((byte)69, (byte)4)).getMark());
		assertEquals(2, store((byte)113, 13, new ValueDescr((byte)113, (byte)2)).getMark());
		assertNull(a.toLong());
		assertEquals("", a.toString());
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
		assertEquals(4, stack.popValue().getMark());
		assertEquals(2, stack.popValue().getMark());
		assertEquals(2, stack.popValue().getMark());
		assertEquals(0, stack.size());
		assertEquals(2, new ValueBuffer(2).getValue((byte)65, 1, 0).getMark());
		assertNull(a.convert((byte)34).toDouble());
		assertEquals(2, a.convert((byte)34).getMark());
	}
}
