/*
 * Splits a string into tokens with one cursor, offset. Each parse call first skips whitespace,
 * then reads an unsigned integer, an integer in angle brackets or an identifier, and leaves offset
 * after what it consumed. parseLast accepts a token only if nothing follows it.
 */
package COM.RalbeTo.Dbcp.Adm;

/**
 * 文字列をレキシカルに解析します。
 */

class ParseString
{
    protected String str;
    protected int offset = 0;
    protected int len;

    /**
     * 対象となる文字列を指定します。
     */

    public ParseString(String stmt)
    {
	str = stmt;
	len = str.length();
    }

    /**
     * 次に有意なキャラクタの位置まで設定します。
     * 末尾に達した場合はfalseを返します。
     */

    protected boolean skipWhiteSpace()
    {
	boolean ret;

	// Stops at the first non-space character or at the end; the result says whether a character is
	// left at offset.
	for (; (ret = offset < len) &&
	       (Character.isSpace(str.charAt(offset))); offset++);

	return ret;
    }

    /**
     * 次に有意なキャラクタで始まる整数値を解析します。
     */

    protected Integer parseInteger()
    {
	Integer ret = null;

	if (skipWhiteSpace() && Character.isDigit(str.charAt(offset))) {
	    int start = offset;

	    while (++offset < len && Character.isDigit(str.charAt(offset)));
	    // Only digits are read, so there is no sign. A value too large for an int, such as
	    // 99999999999, makes the Integer constructor throw NumberFormatException.
	    ret = new Integer(str.substring(start, offset));
	}
	return ret;
    }

    /**
     * 次に有意なキャラクタで始まる文字列を解析します。
     */

    Object parseObject() {
	Object ret = null;

	if (skipWhiteSpace()) {
	    char chr = str.charAt(offset);
	    int start = offset;

	    switch (chr) {
	    // "< 12 >" gives 12. Missing digits or a missing closing '>' give null, and offset is not
	    // rewound.
	    case '<':
		offset++;
		ret = parseInteger();
		if (!skipWhiteSpace() || str.charAt(offset) != '>') {
		    ret = null;
		} else {
		    offset++;
		}
		break;
	    default:
		// Any other character gives null without moving offset.
		if (Character.isDigit(chr)) {
		    ret = parseInteger();
		} else if (Character.isLetter(chr)) {
		    while (++offset < len && Character.isLetterOrDigit(str.charAt(offset)));
		    ret = str.substring(start, offset);
		}
	    }
	}
	return ret;
    }

    /**
     * 次に有意なキャラクタを返します。
     * 末尾に達していれば空白を返します。
     */

    char parsePeek()
    {
	// Whitespace is skipped first, so a space can only mean the end of the string.
	return skipWhiteSpace() ? str.charAt(offset) : ' ';
    }

    /**
     * 最後まで到達し、かつ途中なにも見つからなければ
     * オブジェクトを返します。
     */

    Object parseLast()
    {
	Object ret = parseObject();

	// "abc" gives "abc", but "abc def" gives null.
	return (ret != null && parsePeek() == ' ')  ? ret : null;
    }
}
