/*
 * Drives DBSystem.interpreter over hand-built postfix programs and checks the single value each
 * one leaves, or the DBException code it raises. op instantiates an operator class by name and
 * sets its code byte, lit and mark push plain or marked literals, and dt pushes a parsed date/time
 * literal. run executes a program on a stack and insists that exactly one value remains, so a
 * program that leaves extra values fails even if its top is right. text renders that value,
 * showing a mark as mark plus its number, and error returns the exception code instead.
 */
package COM.RalbeTo.DBSystem;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

/**
	Postfix programs as DTCompile.generate emits them (operands first, operators built by class
	name, new instance and set(op) as DTCatalog.generate does), run by DBSystem.interpreter.
**/
public class InterpreterTest {

	/**
	 * Loads the operator reflectively and calls set with the code byte before it is used; name
	 * must be a class in this package with a no-argument constructor that implements StackOp, or
	 * forName or the cast throws.
	 */
	static StackOp op(String name, int code) throws Exception
	{
		StackOp o = (StackOp)Class.forName("COM.RalbeTo.DBSystem." + name).newInstance();
		o.set((byte)code);
		return o;
	}

	static Interpretable lit(int t, Object o)
	{
		return new StackLiteral(new ValueDescr((byte)t, o));
	}

	static Interpretable mark(int t)
	{
		// The byte second argument selects the ValueDescr constructor that makes a value of type t
		// carrying mark 2, which text reports as mark2.
		return new StackLiteral(new ValueDescr((byte)t, (byte)2));
	}

	static Value run(ValueStack s, Interpretable[] code) throws DBException
	{
		DBSystem.interpreter(s, code);
		// A leftover or missing value fails the test here, before the top is taken, so every
		// program must leave exactly one result.
		assertEquals(1, s.size());
		return s.popValue();
	}

	static Value run(Interpretable... code) throws DBException
	{
		return run(new ValueStack(), code);
	}

	static String text(Interpretable... code) throws DBException
	{
		Value v = run(code);
		// getMark is nonzero only on marked values, so mark 2 and mark 4 print differently without
		// relying on the value's own toString.
		return v.getMark() != 0 ? "mark" + v.getMark() : v.toString();
	}

	static int error(Interpretable... code)
	{
		try {
			run(code);
		} catch (DBException e) {
			// Returns the code carried by the exception; the return 0 after fail is never reached
			// because fail throws.
			return e.getException();
		}
		fail("no error");
		return 0;
	}

	static Interpretable dt(String s, int t)
	{
		return new StackLiteral(ValueDateTime.newDateTime(null, s, (byte)t, 9, -1));
	}

	@Test
	public void arithmetic() throws Exception
	{
		// Operands are pushed first and the operator pops both: 7 then 2 under code 4 gives 3, the
		// truncated quotient, and keeps type 19.
		Value v = run(lit(19, 7), lit(19, 2), op("StackArith", 4));
		assertEquals(19, v.getType());
		assertEquals(3L, v.toLong().longValue());
		// The left operand is pushed first, so 0 then 5 under code 2 gives -5, here with a type 20
		// and a type 19 operand mixed.
		assertEquals("-5", text(lit(20, 0), lit(19, 5), op("StackArith", 2)));
		// Integers overflow past the range of the wider type.
		assertEquals(DBException.DBGENERAL, error(lit(17, 100), lit(17, 100), op("StackArith", 1)));
		// The same sum 100 + 100 that overflowed with two type 17 operands fits once one operand
		// is type 18, so the range follows the wider operand.
		assertEquals("200", text(lit(17, 100), lit(18, 100), op("StackArith", 1)));
		// Long.MAX_VALUE + 1 overflows even the widest integer and raises DBGENERAL rather than
		// wrapping to a negative number.
		assertEquals(DBException.DBGENERAL, error(lit(20, Long.MAX_VALUE), lit(19, 1), op("StackArith", 1)));
		assertEquals(DBException.DBGENERAL, error(lit(19, 1), lit(19, 0), op("StackArith", 4)));
		// Decimals: exact, a quotient keeps the larger scale.
		v = run(lit(19, 2), lit(49, new BigDecimal("0.25")), op("StackArith", 3));
		assertEquals(49, v.getType());
		// Integer 2 times decimal 0.25 gives a type 49 result that keeps two fraction digits,
		// 0.50.
		assertEquals("0.50", v.toString());
		// 1.00 divided by 3 is cut to two fraction digits, 0.33, instead of failing on a
		// non-terminating quotient.
		assertEquals("0.33", text(lit(49, new BigDecimal("1.00")), lit(19, 3), op("StackArith", 4)));
		assertEquals(DBException.DBGENERAL, error(lit(49, new BigDecimal("1.5")), lit(49, BigDecimal.ZERO), op("StackArith", 4)));
		// Floats: a double makes the result double; infinity and x/0 are errors.
		v = run(lit(19, 3), lit(34, 0.5), op("StackArith", 3));
		assertEquals(34, v.getType());
		// 3 times 0.5 is exactly 1.5, so the comparison uses zero tolerance.
		assertEquals(1.5, v.toDouble().doubleValue(), 0);
		// 1e308 times 10 would be an infinite double, and the interpreter raises DBGENERAL instead
		// of returning it.
		assertEquals(DBException.DBGENERAL, error(lit(34, 1e308), lit(34, 10.0), op("StackArith", 3)));
		// 3e38 plus 3e38 is finite as a double but beyond the float range, so with two type 33
		// operands the narrower range is checked.
		assertEquals(DBException.DBGENERAL, error(lit(33, 3e38), lit(33, 3e38), op("StackArith", 1)));
		// Dividing a type 33 value by integer 0 is an error, not an infinity.
		assertEquals(DBException.DBGENERAL, error(lit(33, 1.0), lit(19, 0), op("StackArith", 4)));
		// A NULL operand gives a mark of the number's type, an I-mark wins over an A-mark.
		v = run(new StackLiteral(new ValueDescr((byte)2, (byte)2)), lit(19, 1), op("StackArith", 1));
		// The left operand is type 2 with mark 2; adding integer 1 keeps mark 2 but takes type 19
		// from the numeric operand.
		assertEquals(2, v.getMark());
		assertEquals(19, v.getType());
		assertEquals(4, run(new StackLiteral(new ValueDescr((byte)19, (byte)4)), mark(19), op("StackArith", 3)).getMark());
	}

	@Test
	public void comparisonAndLogic() throws Exception
	{
		// 3 is compared with 3.5 across integer and decimal types, answering true under code 3.
		assertEquals("true", text(lit(19, 3), lit(49, new BigDecimal("3.5")), op("StackComp", 3)));
		assertEquals("false", text(lit(19, 3), lit(19, 3), op("StackComp", 5)));
		// Type 65 "ab  " equals type 69 "ab" under code 2, so trailing blanks do not count in the
		// comparison.
		assertEquals("true", text(lit(65, "ab  "), lit(69, "ab"), op("StackComp", 2)));
		// Comparing with a mark gives mark 2 instead of false, even when both sides are marks.
		assertEquals("mark2", text(lit(19, 3), mark(19), op("StackComp", 2)));
		assertEquals("mark2", text(mark(19), mark(19), op("StackComp", 2)));
		// Short-circuit: the right side of a decided andf/orf is not run (it would divide by zero).
		Interpretable[] boom = {lit(19, 1), lit(19, 0), op("StackArith", 4), lit(19, 0), op("StackComp", 2)};
		Interpretable t = lit(1, Boolean.TRUE), f = lit(1, Boolean.FALSE), u = mark(1);
		// set attaches the right-hand program to StackLogf and returns the operator, so only the
		// left operand is on the stack; false under code 0 and true under code 1 already decide
		// the answer.
		assertEquals("false", text(f, ((StackLogf)op("StackLogf", 0)).set(boom)));
		assertEquals("true", text(t, ((StackLogf)op("StackLogf", 1)).set(boom)));
		// Three-valued tables.
		assertEquals("mark2", text(u, ((StackLogf)op("StackLogf", 0)).set(new Interpretable[] {t})));
		assertEquals("false", text(u, ((StackLogf)op("StackLogf", 0)).set(new Interpretable[] {f})));
		assertEquals("true", text(u, ((StackLogf)op("StackLogf", 1)).set(new Interpretable[] {t})));
		// False combined with unknown under code 1 gives unknown, and unknown with true gives
		// true.
		assertEquals("mark2", text(f, ((StackLogf)op("StackLogf", 1)).set(new Interpretable[] {u})));
		// StackLog takes both operands from the stack, already evaluated, unlike StackLogf, which
		// runs its right side only when needed.
		assertEquals("true", text(u, t, op("StackLog", 1)));
		assertEquals("mark2", text(t, u, op("StackLog", 0)));
		assertEquals("mark2", text(u, op("StackLog", 3)));
		assertEquals("false", text(t, op("StackLog", 3)));
		assertEquals("true", text(u, op("StackLog", 4)));
		assertEquals("false", text(f, op("StackLog", 4)));
		// Mark tests: null/missing either mark, a_marked and i_marked one kind.
		Interpretable imark = new StackLiteral(new ValueDescr((byte)19, (byte)4));
		// On a value with mark 4, codes 6 and 4 answer true and code 2 answers false.
		assertEquals("true", text(imark, op("StackMarked", 6)));
		assertEquals("false", text(imark, op("StackMarked", 2)));
		assertEquals("true", text(imark, op("StackMarked", 4)));
		// An unmarked zero is not treated as marked.
		assertEquals("false", text(lit(19, 0), op("StackMarked", 6)));
	}

	@Test
	public void like() throws Exception
	{
		// The subject is pushed before the pattern; under code 0 "%" matches any run of characters
		// and "_" exactly one, so "a_" fails on "abc".
		assertEquals("true", text(lit(69, "abc"), lit(65, "a%"), op("StackLike", 0)));
		assertEquals("false", text(lit(69, "abc"), lit(65, "a_"), op("StackLike", 0)));
		// Code 1 pops a third operand as the escape character, after which "\%" matches only a
		// literal percent sign.
		assertEquals("true", text(lit(69, "a%c"), lit(65, "a\\%c"), lit(65, "\\"), op("StackLike", 1)));
		assertEquals("false", text(lit(69, "abc"), lit(65, "a\\%c"), lit(65, "\\"), op("StackLike", 1)));
		// With "!" as the escape, "a!_%" matches a literal underscore followed by anything.
		assertEquals("true", text(lit(69, "a_c"), lit(65, "a!_%"), lit(65, "!"), op("StackLike", 1)));
		assertEquals("mark2", text(mark(69), lit(65, "%"), op("StackLike", 0)));
		// An escape string of two characters is rejected with DBGENERAL.
		assertEquals(DBException.DBGENERAL, error(lit(69, "a"), lit(65, "a"), lit(65, "!!"), op("StackLike", 1)));
	}

	@Test
	public void strings() throws Exception
	{
		assertEquals("abcd", text(lit(65, "ab"), lit(69, "cd"), op("StackString", 1)));
		assertEquals("mark2", text(lit(65, "ab"), mark(69), op("StackString", 1)));
		// Code 2 on "hello" answers 5, while code 3 on the two-character type 70 "he" answers 4,
		// not 2.
		assertEquals("5", text(lit(69, "hello"), op("StackString", 2)));
		assertEquals("4", text(lit(70, "he"), op("StackString", 3)));
		// Substring positions count from 1: starting at 2 gives "ello", and with length 3 gives
		// "ell".
		assertEquals("ello", text(lit(69, "hello"), lit(19, 2), op("StackString", 4)));
		assertEquals("ell", text(lit(69, "hello"), lit(19, 2), lit(19, 3), op("StackString", 5)));
		// Start 0 with length 2 covers positions 0 and 1, so only "h" remains; a start of 9, past
		// the end, gives an empty string rather than an error.
		assertEquals("h", text(lit(69, "hello"), lit(19, 0), lit(19, 2), op("StackString", 5)));
		assertEquals("", text(lit(69, "hello"), lit(19, 9), lit(19, 2), op("StackString", 5)));
		// A negative length raises DBDATA_SUBSTR.
		assertEquals(DBException.DBDATA_SUBSTR, error(lit(69, "hello"), lit(19, 1), lit(19, -1), op("StackString", 5)));
		// TRIM: the trim character is pushed before the string.
		assertEquals("a", text(lit(65, "x"), lit(69, "xxaxx"), op("StackString", 6)));
		assertEquals("axx", text(lit(65, "x"), lit(69, "xxaxx"), op("StackString", 7)));
		assertEquals("xxa", text(lit(65, "x"), lit(69, "xxaxx"), op("StackString", 8)));
		// A trim string of more than one character raises DBDATA_TRIM.
		assertEquals(DBException.DBDATA_TRIM, error(lit(65, "xy"), lit(69, "xxaxx"), op("StackString", 6)));
		assertEquals("ABC", text(lit(69, "aBc"), op("StackString", 9)));
		assertEquals("abc", text(lit(69, "aBc"), op("StackString", 10)));
		// Code 11 finds "ll" at position 3 of "hello" and answers 0 when the search string is
		// absent.
		assertEquals("3", text(lit(65, "ll"), lit(69, "hello"), op("StackString", 11)));
		assertEquals("0", text(lit(65, "z"), lit(69, "hello"), op("StackString", 11)));
	}

	@Test
	public void cast() throws Exception
	{
		// StackConvert takes the target type, two size arguments and a class; " 42 " converts to
		// 42 because the surrounding blanks are ignored.
		Value v = run(lit(69, " 42 "), new StackConvert((byte)19, 0, 0, null));
		assertEquals(19, v.getType());
		assertEquals(42L, v.toLong().longValue());
		// 3.7 converted to type 20 gives 3, so the fraction is dropped, not rounded.
		assertEquals("3", text(lit(49, new BigDecimal("3.7")), new StackConvert((byte)20, 0, 0, null)));
		// 300 does not fit type 17 and raises DBGENERAL, and so does text that is not a number.
		assertEquals(DBException.DBGENERAL, error(lit(19, 300), new StackConvert((byte)17, 0, 0, null)));
		assertEquals(DBException.DBGENERAL, error(lit(69, "abc"), new StackConvert((byte)19, 0, 0, null)));
		// 2.345 converted to type 49 with 5 and 2 gives 2.35, rounded to two fraction digits;
		// 1234.5 needs four integer digits where 5 and 2 leave three, so it fails.
		assertEquals("2.35", text(lit(34, 2.345), new StackConvert((byte)49, 5, 2, null)));
		assertEquals(DBException.DBGENERAL, error(lit(49, new BigDecimal("1234.5")), new StackConvert((byte)49, 5, 2, null)));
		assertEquals(DBException.DBGENERAL, error(lit(34, 1e300), new StackConvert((byte)33, 0, 0, null)));
		// Characters: CHAR pads, a longer string may lose blanks only.
		assertEquals("ab  ", text(lit(69, "ab"), new StackConvert((byte)65, 4, 0, null)));
		// "abc   " fits width 3 because only blanks are lost, while "abcd" would lose a letter and
		// raises DBDATA_TRIM.
		assertEquals("abc", text(lit(65, "abc   "), new StackConvert((byte)69, 3, 0, null)));
		assertEquals(DBException.DBDATA_TRIM, error(lit(69, "abcd"), new StackConvert((byte)69, 3, 0, null)));
		assertEquals("12", text(lit(19, 12), new StackConvert((byte)69, 0, 0, null)));
		// Date/time from text and from other date/time values; numbers give intervals.
		assertEquals("2024-02-29", text(lit(69, "2024-02-29"), new StackConvert((byte)81, 0, 0, null)));
		assertEquals(DBException.DBDATA_DATETIME_OVFLOW, error(lit(69, "2023-02-29"), new StackConvert((byte)81, 0, 0, null)));
		// A third argument of 1 keeps one fraction digit, so .567 becomes .5, truncated rather
		// than rounded.
		assertEquals("2024-01-31 10:11:12.5", text(dt("2024-01-31 10:11:12.567", 113), new StackConvert((byte)113, 0, 1, null)));
		assertEquals("2024-01-31", text(dt("2024-01-31 10:11:12", 113), new StackConvert((byte)81, 0, 0, null)));
		// Number 5 converts to type -104 and prints 5; the text "1-6" converts to type -125.
		assertEquals("5", text(lit(19, 5), new StackConvert((byte)-104, 2, 0, null)));
		assertEquals("1-6", text(lit(69, "1-6"), new StackConvert((byte)-125, 2, 0, null)));
		// A mark becomes a mark of the type; an object must be of the class.
		v = run(mark(69), new StackConvert((byte)19, 0, 0, null));
		assertEquals(19, v.getType());
		assertEquals(2, v.getMark());
		// With a class argument, a type 2 value holding a String is checked against Integer and
		// fails with DBCASTOBJECTEXCEPTION.
		assertEquals(DBException.DBCASTOBJECTEXCEPTION, error(lit(2, "x"), new StackConvert((byte)2, 0, 0, Integer.class)));
	}

	@Test
	public void caseAndCoalesce() throws Exception
	{
		// The three conditions compare 1 with 2 (false), 1 with 1 (true), and a mark with 1
		// (unknown).
		Interpretable[] no = {lit(19, 1), lit(19, 2), op("StackComp", 2)};
		Interpretable[] yes = {lit(19, 1), lit(19, 1), op("StackComp", 2)};
		Interpretable[] unknown = {mark(19), lit(19, 1), op("StackComp", 2)};
		Interpretable[][] then = {{lit(19, 1)}, {lit(19, 2)}, {lit(19, 3)}};
		Interpretable toBig = new StackConvert((byte)20, 0, 0, null);
		// The first true condition picks its branch, so yes selects then[1], and toBig converts
		// the 2 to type 20.
		Value v = run(new StackCase(toBig, new Interpretable[][] {no, yes, null}, then));
		assertEquals(20, v.getType());
		assertEquals(2L, v.toLong().longValue());
		// An unknown condition is not taken; with the second condition false, the null entry acts
		// as the default and selects 3.
		assertEquals("3", text(new StackCase(toBig, new Interpretable[][] {unknown, no, null}, then)));
		// COALESCE keeps the first value that is not marked, else the last mark, of its type.
		Interpretable[][] args = {{mark(19)}, {new StackLiteral(new ValueDescr((byte)19, (byte)4))}, {lit(19, 7)}, {lit(19, 8)}};
		// COALESCE skips mark 2 and mark 4, keeps 7 and never reaches 8; converted to type 20 it
		// is added to 99, giving 106.
		v = run(lit(19, 99), new StackCoalesce(toBig, args), op("StackArith", 1));
		assertEquals(106L, v.toLong().longValue());
		// When every argument is marked, the result is mark 2 of type 20, although the last mark
		// came from a type 17 value.
		v = run(new StackCoalesce(toBig, new Interpretable[][] {{mark(19)}, {mark(17)}}));
		assertEquals(20, v.getType());
		assertEquals(2, v.getMark());
	}

	@Test
	public void dateTime() throws Exception
	{
		// Date plus months keeps the day within the month; interval plus date is the same.
		assertEquals("2024-02-29", text(dt("2024-01-31", 81), dt("1", -127), op("StackArith", 1)));
		assertEquals("2024-02-29", text(dt("1", -127), dt("2024-01-31", 81), op("StackArith", 1)));
		// 23:00 plus 1:00:01.5 crosses both midnight and the month end, reaching 2024-03-01
		// 00:00:01.5.
		assertEquals("2024-03-01 00:00:01.5", text(dt("2024-02-29 23:00:00", 113), dt("1:00:01.5", -105), op("StackArith", 1)));
		assertEquals("2023-12-31", text(dt("2024-01-01", 81), dt("1", -104), op("StackArith", 2)));
		// 00:30 minus a type -108 interval of 1 wraps past midnight to 23:30:00 instead of
		// failing.
		assertEquals("23:30:00", text(dt("00:30:00", 97), dt("1", -108), op("StackArith", 2)));
		// Intervals of types -104 and -108 add up to type -100, which prints "1 02".
		Value v = run(dt("1", -104), dt("2", -108), op("StackArith", 1));
		assertEquals(-100, v.getType());
		assertEquals("1 02", v.toString());
		// "1-6" times 2 carries into the leading field, giving "3-0", and the integer may be
		// either operand.
		assertEquals("3-0", text(dt("1-6", -125), lit(19, 2), op("StackArith", 3)));
		assertEquals("3-0", text(lit(19, 2), dt("1-6", -125), op("StackArith", 3)));
		// "1 00" divided by 2 carries the remainder into the smaller field, giving "0 12";
		// dividing by 0 raises DBGENERAL.
		assertEquals("0 12", text(dt("1 00", -100), lit(19, 2), op("StackArith", 4)));
		assertEquals(DBException.DBGENERAL, error(dt("1 00", -100), lit(19, 0), op("StackArith", 4)));
		assertEquals(DBException.DBDATA_DATETIME_OVFLOW, error(dt("9999-12-31", 81), dt("1", -104), op("StackArith", 1)));
		// interval builds values directly from a count; two values of 2000000000 add past the
		// range and raise DBDATA_INTERVAL_OVFLOW.
		assertEquals(DBException.DBDATA_INTERVAL_OVFLOW, error(new StackLiteral(ValueDateTime.interval((byte)-111, 2000000000L)), new StackLiteral(ValueDateTime.interval((byte)-111, 2000000000L)), op("StackArith", 1)));
		// Differences: (a - b) interval type.
		StackOp diff = op("StackDateTime", 1);
		((StackDateTime)diff).setType((byte)-97);
		// Code 1 with setType -97 subtracts the second timestamp from the first: 2024-03-01
		// 01:00:00.5 minus 2024-02-29 00:00:00 is 1 day 01:00:00.5.
		assertEquals("1 01:00:00.5", text(dt("2024-03-01 01:00:00.5", 113), dt("2024-02-29 00:00:00", 113), diff));
		StackOp months = op("StackDateTime", 1);
		((StackDateTime)months).setType((byte)-125);
		// As type -125 the difference counts whole months: from 2024-01-31 to 2025-03-01 is 1-1.
		assertEquals("1-1", text(dt("2025-03-01", 81), dt("2024-01-31", 81), months));
		// Nearly 9000 years does not fit type -97 and raises DBDATA_INTERVAL_OVFLOW.
		assertEquals(DBException.DBDATA_INTERVAL_OVFLOW, error(dt("9000-01-01", 81), dt("0001-01-01", 81), diff));
		// EXTRACT: integer fields, seconds as a decimal with the fraction, zone hours.
		String[] want = {"2024", "2", "29", "23", "59", "58.25"};
		// Code 4 extracts the field given by setType; the loop adds i to DATEYR for the first
		// three fields and i - 3 to TIMEHR for the rest, so each group's constants must be
		// consecutive. Seconds keep their fraction, 58.25.
		for (int i = 0; i < want.length; i++) {
			StackOp ex = op("StackDateTime", 4);
			((StackDateTime)ex).setType((byte)(i < 3 ? DBSystem.DATEYR + i : DBSystem.TIMEHR + i - 3));
			assertEquals(want[i], text(dt("2024-02-29 23:59:58.25", 113), ex));
		}
		StackOp zh = op("StackDateTime", 4);
		((StackDateTime)zh).setType(DBSystem.TIMEZONEHR);
		// Offset -05:30 extracts as -5, so the offset's minutes are not part of the hour field.
		assertEquals("-5", text(dt("10:00:00-05:30", 98), zh));
		assertEquals("mark2", text(mark(81), zh));
	}

	@Test
	public void niladic() throws Exception
	{
		DBSession session = new DBSession();
		session.currentUser = "ann";
		session.database = "db1";
		// One hour east of UTC (the session keeps the sign inverted).
		session.timeZone = -3600;
		DBStnt stnt = new DBStnt(session);
		// The statement's clock is 2024-03-01 23:30:00 in seconds, times 1000, plus 750 ms; one
		// hour east shifts it to 2024-03-02 00:30:00, and the fraction does not appear in the
		// output.
		stnt.currentTimestamp = new Date(ValueDateTime.newDateTime(null, "2024-03-01 23:30:00", (byte)113, 0, -1).seconds() * 1000L + 750);
		int[] code = {DBSystem.SVCURUSER, DBSystem.SVDATABASE, DBSystem.SVCURDATE, DBSystem.SVCURTIME, DBSystem.SVCURTIMESTAMP};
		String[] want = {"ann", "db1", "2024-03-02", "00:30:00+01:00", "2024-03-02 00:30:00+01:00"};
		byte[] type = {66, 66, 81, 98, 114};
		for (int i = 0; i < code.length; i++) {
			// The niladic values come from the statement and its session, so the stack is built on
			// stnt.
			Value v = run(new ValueStack(stnt), new Interpretable[] {op("StackSys", code[i])});
			assertEquals(want[i], v.toString());
			assertEquals(type[i], v.getType());
		}
	}

	@Test
	public void bufferAndStack() throws Exception
	{
		// Load, shuffle and store as the compiler's let/under and listSet code does.
		ValueBuffer buf = new ValueBuffer(2);
		ValueStack s = new ValueStack();
		// 10 20 30: copy depth 2, remove depth 2, move depth 1 up, store the top: 10 10 left.
		DBSystem.interpreter(s, new Interpretable[] {lit(19, 10), lit(19, 20), lit(19, 30),
			new StackCtl(2, 1), new StackCtl(2, 2), new StackCtl(1, 3), new StackBuffer(buf, 1, 2)});
		assertEquals(2, s.size());
		assertEquals("10", s.popValue().toString());
		assertEquals("10", s.popValue().toString());
		// Slot 1 holds 30 from the store above, and slot 0, never written, reads back as mark 2.
		assertEquals("30", run(new StackBuffer(buf, 1, (byte)19, 5, 1)).toString());
		assertEquals(2, run(new StackBuffer(buf, 0, (byte)19, 5, 1)).getMark());
		// Mode 3 refuses a mark (NOT NULL); mode 2 stores it.
		assertEquals(DBException.DBNOTNULL, error(mark(19), new StackBuffer(buf, 0, (byte)19, 5, 3), lit(19, 0)));
		DBSystem.interpreter(s, new Interpretable[] {mark(19), new StackBuffer(buf, 0, (byte)19, 5, 2)});
		assertEquals(2, buf.getValue((byte)19, 0, 5).getMark());
	}
}
