/*
 * Splits a query string into tokens, one per call to token(). Each call skips characters at or
 * below a space, then reads a lowercased symbol, a number, a double-quoted identifier, a
 * single-quoted string or a one-character delimiter, and wraps it in an EdgeParse with its kind,
 * line and start column. Numbers go through tokenNum and scanNum, which build typed ValueDescr
 * values. Symbols and delimiters are then looked up in the keyword table, and delimiters grow to
 * the longest run of punctuation found there. All scanning shares the cursor pos: set() can move
 * it back, and token(int) returns the text from a saved start up to it.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.math.BigDecimal;
import java.util.Hashtable;

public class Scan
{
    /**
     * Token kinds stored in EdgeParse; when a symbol or delimiter matches the keyword table, the
     * Integer from the table replaces them.
     */
    static public final int SYMBOL = 1;
    static public final int INTEGER = 2;
    static public final int STRING = 3;
    static public final int QUOTE_ER = 4;
    static public final int END = 5;
    static public final int DECIMAL = 6;
    static public final int REAL = 7;
    static public final int NUM_ER = 8;
    static public final int DELIMITER = 9;

    String string;
    int pos = 0;
    /**
     * Maps lowercased symbols and raw delimiter strings to Integer token kinds; token() looks it
     * up after every symbol or delimiter.
     */
    protected Hashtable lexicalTable;   // keyword table

    public Scan(String s, Hashtable lex) 
    {
        string = s;
        lexicalTable = lex;
    }
	public int col()
	{
		return pos;
	}
	/**
	 * Returns false here, so the whitespace loop in token() stops at the end of the string instead
	 * of asking for more input.
	 */
	public boolean fetch()
	{
		return false;
	}
	public int get()
	{
		return pos;
	}
	protected boolean isAlpha(char c) { 
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
	protected boolean isAlphanumeric(char c) {
		return isAlpha(c) || isNumeric(c) || c == '_';
	}
	protected boolean isNumeric(char c) {
		return c >= '0' && c <= '9';
	}
	/**
	 * Always 0 here; col() alone reports the position, as an offset within the one string.
	 */
	public int line()
	{
		return 0;
	}
	public boolean more()
	{
		return pos < string.length();
	}
	/**
	 * Advances one character unless already at the end, then returns the new current character, or
	 * char 0 once past the end.
	 */
	public char next() {
		if (more()) {
			pos += 1;
		}
		return peek();
	}
	public char peek() {
		// Char 0 at the end sorts below space, so token() treats the end of input like whitespace.
		return more() ? string.charAt(pos) : (char)0;
	}
	protected void scanInt() {
		while (isNumeric(peek())) {
			next();
		}
	}
    // mode: 0 = any number, 1 = integer only, 2 = no exponent, 3 = float
    protected Value scanNum(int mode) 
    {
        // state records the widest form seen: 1 for plain digits, 2 for a decimal point, 3 for an
        // exponent. The cursor is not restored when null is returned, so callers can read the
        // consumed text through token(begin).
        boolean int1;
        boolean int2;
        int state;
        int begin = get();
        scanSign();
        int1 = isNumeric(peek());
		scanInt();
		char c = peek();
        // Without leading digits only a point can start a number, and mode 1 refuses even that;
        // for example "-" alone gives null.
        if (!int1 && (c != '.' || mode == 1)) {
            return null;
        }            
        if (c == '.') {
            state = 2;
            // A point needs digits on at least one side: ".5" and "5." pass, while "." alone fails
            // below. In mode 1, digits after the point reject the number.
            int2 = isNumeric(next());
			scanInt();
            if ((int2 && mode == 1) || (!int2 && !int1)) {
                return null;
            }
            c = peek();
        } else {
            state = 1;
        }
		// An exponent needs at least one digit after its optional sign; once that digit is seen,
		// modes 1 and 2 reject the number.
		if (c == 'e' || c == 'E') {
			next();
			scanSign();
			if (!isNumeric(peek())) {
				return null;
			} else if (mode == 1 || mode == 2) {
				return null;
			}
			scanInt();
            state = 3;
			c = peek();
		}
		String token = token(begin);
		
        try {
            // In mode 0, "42" stays state 1 and becomes a Long tagged 19 because it fits an int,
            // and "3000000000" gets 20. "12.5" (state 2) becomes a BigDecimal tagged 49, and "1e5"
            // (state 3) a Double tagged 34. The state < mode test sends plain digits to the
            // decimal path in mode 2 and to the float path in mode 3.
            if (state > 1 || state < mode) {
                if (state == 3 || mode == 3) {    // FLOAT
                    return new ValueDescr(
                        (byte) 34,
                        new Double(token)
                    );
                } else {                          // DECIMAL
                    try {
                        return new ValueDescr(
                            (byte) 49,
                            new BigDecimal(token)
                        );
                    } catch(NumberFormatException e) {
                        // In mode 0, text that BigDecimal rejects is retried as a Double; other
                        // modes give null.
                        return mode == 0 ? new ValueDescr((byte) 34, new Double(token)) : null;
                    }
                }
            } else {
                try {
                    long i = Long.parseLong(token);
                    return new ValueDescr(
                        i >= Integer.MIN_VALUE && i <= Integer.MAX_VALUE ? (byte) 19 : (byte) 20,
                        new Long(i)
                    );
                } catch(NumberFormatException e) {
                    // too large for a long: FLOAT if any number is allowed
                    return mode == 0 ? new ValueDescr((byte) 34, new Double(token)) : null;
                }
            }
        } catch(NumberFormatException e) {
            // Reached when Double cannot parse the text either.
            return null;
        }
    }
	/**
	 * Consumes at most one leading sign and reports whether it was a minus.
	 */
	protected boolean scanSign() {
		char c = peek();
		if (c == '-' || c == '+') {
			next();
		}
		return c == '-';
	}
	/**
	 * Moves the cursor and returns the old position, so callers can rewind after looking ahead.
	 */
	public int set(int n) {
		int p = pos;
		pos = n;
		return p;
	}
    public EdgeParse token() 
    {
        char c;
        int type;
        Integer tag = null;
        Object s = null;
        // b becomes the first EdgeParse argument: 1 by default, 7 for symbols, 9 for delimiters,
        // number errors and keyword matches.
        int b = 1;
    
        // Char 0 at the end also counts here; because fetch() is false the loop stops, c stays 0,
        // and the default case below returns null.
        while ((c = peek()) <= ' ' && (more() || fetch())) {
            next();
        }
        // Line and column are captured after the whitespace, so they point at the token's first
        // character.
        int ln = line();
        int ps = col();
        int begin = get();
        
        if (isAlpha(c)) {
            type = SYMBOL;
            while (isAlphanumeric(next()));
		    b = 7;
			s = token(begin).toLowerCase();
		} else {
            boolean dotFlag = c == '.';
            if (dotFlag || isNumeric(c)) {  // Number -- parse it
                if ((s = tokenNum()) != null) {
                    // The high bits of the value type pick the kind: 34 masks to 32 (REAL), 19 and
                    // 20 to 16 (INTEGER), 49 to 48 (DECIMAL).
                    switch(((Value)s).getType() & ~0xf) {
                      case 32:
                        type = REAL;
                        break;
                      case 16:
                        type = INTEGER;
                        break;
                      case 48:
                        type = DECIMAL;
                        break;
                      default:
                        type = NUM_ER;
                    }
                } else {            
                    // A point that does not begin a number leaves the cursor just past it and
                    // becomes a delimiter, so it can still match a keyword; any other failure
                    // keeps the consumed text as a NUM_ER token.
                    if (dotFlag) {
                        set(begin+1);
                        type = DELIMITER;
                    } else {
                        type = NUM_ER;
                    }
                    b = 9;
                    s = token(begin);
                }
            } else {
                switch (c) {
                  case '"': {
                    // quoted identifier
                    int lim = SYMBOL;
                    StringBuffer qs = new StringBuffer();
                    begin++;
                    while (true) {
                        char q = next();
                        if (q != '"' && q != '\'' && more()) {
                            continue;
                        }
                        // begin starts past the opening quote and the closing quote is left out.
                        // After a doubled quote, begin sits on the second quote, so one quote is
                        // kept: "a""b" gives a"b.
                        qs.append(token(begin));
                        if (more() && q != '\'') {
                            next();
                            begin = get();
                            if (peek() == '"') {   // doubled quote stands for one quote
                                continue;
                            }
                        } else {
                            lim = QUOTE_ER;
                        }
                        return new EdgeParse(11, qs.toString(), ln, ps, lim);
                    }
                  }
                  case '\'':
                    // 'It''s' yields It's, because the doubled quote continues the loop with begin
                    // on the second quote. An unclosed literal is marked QUOTE_ER but is still
                    // returned as a value tagged 65.
                    type = STRING;
                    StringBuffer qs = new StringBuffer();
                    begin++;
                    while (true) {
                        while (next() != '\'' && more());
                        qs.append(token(begin));
                        if (!more()) {
                            type = QUOTE_ER;
                        }
                        next();
                        begin = get();
                        if (peek() != '\'') {   // a doubled quote continues the literal
                            s = new ValueDescr(
                                (byte) 65,
                                qs.toString()
                            );
                            break;
                        }
                    }
					break;
                  default:
                      // Any other character becomes a one-character delimiter; at the end of input
                      // type stays 0.
                      if (more()) {
                          next();
                          b = 9;
                          type = DELIMITER;
						  s = token(begin);
                      } else {
                          type = 0;
                      }
                      break;
                }
            }
        }
            
        if (type == SYMBOL || type == DELIMITER) {
            // find the longest delimiter sequence that is in the keyword table
            String ts = (String)s;
            String found = null;
            int end = get();
            while (true) {
				Integer tt;
				// Longest match: with "<" and "<=" in the table, "<=x" tries "<" and then "<=",
				// stops before x, and ends the token after "<=". If only "<" is present, "<>"
				// still tries "<>", but set(end) rewinds to just after "<".
				if ((tt = (Integer)lexicalTable.get(ts)) != null) {
					tag = tt;
					end = get();
					found = ts;
				}
                // Only delimiters grow, and only by characters that are not whitespace, letters or
                // digits; char 0 at the end counts as whitespace.
                if (type != DELIMITER || (c = peek()) <= ' ' || isAlpha(c) || isNumeric(c)) {
                    break;
                }
                ts += c;
                next();
            }
            set(end);

			// A match replaces the kind with the table's Integer and the text with the matched
			// key.
			if (tag != null){
				type = tag;
				s = found;
				b = 9;
			}
        }
        // Type 0, set only by the end-of-input case, gives null.
        return type > 0 ? new EdgeParse(b, s, ln, ps, type) : null;
    }
    public String token(int begin) {
        return string.substring(begin, pos);
    }
	protected Value tokenNum() {
		Value n = scanNum(0);
		// A letter directly after a number, as in "12abc", makes it invalid; one letter is
		// consumed, so the NUM_ER text includes it.
		if (n != null && isAlpha(peek())) {
			next();
			return null;
		}
		return n;
	}	
}
