/*
 * Keeps the parameters of a prepared statement in four parallel arrays, indexed by parameter
 * number minus one. prepare sizes them from the parameter types the server returned. The
 * one-argument setObjectEx picks a java.sql.Types type from the object's class and hands it to the
 * five-argument form. That form converts the object to a wire type byte, a subtype and data, and
 * stores all three only when the conversion succeeds. putParameters then writes every parameter in
 * order into the execute request, and it refuses to send while any parameter is still unset.
 */
package COM.RalbeTo.Dbcp;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Protocol core of a prepared statement: keeps one wire value per parameter of the prepared
 * statement (type byte, subtype, data) and sends them after the cursor type of each execute.
 */
public class DbcpPreparedStatement extends DbcpStatement {
    /** Java class name to the java.sql.Types type setObject gives an object of that class. */
    protected static java.util.Hashtable java2Sql = new java.util.Hashtable();

    static {
	// Keys are Class.getName() values, so only the exact class matches; "[B" is the name the
	// language gives byte[], and a subclass of a listed class is not found here.
	java2Sql.put("java.lang.String", new Integer(Types.VARCHAR));
	java2Sql.put("java.math.BigDecimal", new Integer(Types.NUMERIC));
	java2Sql.put("java.lang.Boolean", new Integer(Types.BIT));
	java2Sql.put("java.lang.Byte", new Integer(Types.TINYINT));
	java2Sql.put("java.lang.Short", new Integer(Types.SMALLINT));
	java2Sql.put("java.lang.Integer", new Integer(Types.INTEGER));
	java2Sql.put("java.lang.Long", new Integer(Types.BIGINT));
	java2Sql.put("java.lang.Float", new Integer(Types.REAL));
	java2Sql.put("java.lang.Double", new Integer(Types.DOUBLE));
	java2Sql.put("[B", new Integer(Types.VARBINARY));
	java2Sql.put("java.sql.Date", new Integer(Types.DATE));
	java2Sql.put("java.sql.Time", new Integer(Types.TIME));
	java2Sql.put("java.sql.Timestamp", new Integer(Types.TIMESTAMP));
    }

    /** java.sql.Types of the typeRefs classes Blob, Clob, Ref, Array, Struct. */
    protected static final int[] refTypes = {Types.BLOB, Types.CLOB, Types.REF, Types.ARRAY, Types.STRUCT};

    /**
     * The arrays stay empty until prepare, so every index is out of range before a statement is
     * prepared.
     */
    protected byte[] paramType = new byte[0];
    protected byte[] paramSubType = new byte[0];
    protected Object[] paramData = new Object[0];
    protected boolean[] paramSet = new boolean[0];

    public DbcpPreparedStatement(DbcpConnection c, boolean forwardOnly) {
	super(c, forwardOnly);
    }

    protected void prepare(String sql) throws DbcpException {
	super.prepare(sql);
	// usingType is filled by super.prepare, so it must run first; preparing again discards values
	// already set.
	int n = usingType.length;
	paramType = new byte[n];
	paramSubType = new byte[n];
	paramData = new Object[n];
	paramSet = new boolean[n];
    }

    /**
     * Only data and the set flags are cleared, and the types stay; putParameters then fails until
     * each parameter is set again.
     */
    public void clearParametersEx() throws DbcpException {
	chkClosed();
	for (int i = 0; i < paramSet.length; i++) {
	    paramData[i] = null;
	    paramSet[i] = false;
	}
    }

    protected void putParameters(LinkMessage req) throws DbcpException {
	for (int i = 0; i < paramSet.length; i++) {
	    // A parameter set to null still counts as set; the error gives the 1-based number, e.g.
	    // "Parameter 2 not set".
	    if (!paramSet[i])
		throw DbcpException.exception(DbcpException.ER_FUNCTION_SEQ,
		    "Parameter " + (i + 1) + " not set");
	    // Null data goes with AMARK but keeps its type and subtype, so the server still gets a
	    // typed null.
	    req.putData(paramType[i], paramData[i] == null ? LinkMessage.AMARK : LinkMessage.VMARK,
		paramData[i], paramSubType[i]);
	}
    }

    /**
     * Sets parameter ix to o with the type its class gives (java2Sql, then the typeRefs
     * classes); any other object goes as a serialized Java object.
     */
    public void setObjectEx(int ix, Object o) throws DbcpException {
	// Stays JAVA_OBJECT for a class found in neither table, e.g. java.util.Date, which is then
	// serialized.
	int type = Types.JAVA_OBJECT;
	if (o == null)
	    type = Types.NULL;
	else {
	    Integer t = (Integer) java2Sql.get(o.getClass().getName());
	    if (t != null)
		type = t.intValue();
	    else
		for (int i = 0; i < refTypes.length; i++) {
		    // refTypes[i] is the type for typeRefs[i]; an entry whose class the running Java lacks
		    // has a null class and is skipped, and the first class that matches wins.
		    Class cls = DbcpConnection.typeRefs[i].getRefClass();
		    if (cls != null && cls.isInstance(o)) {
			type = refTypes[i];
			break;
		    }
		}
	}
	// Scale 0 leaves a NUMERIC value unrounded.
	setObjectEx(ix, o, type, 0, null);
    }

    /**
     * Sets parameter ix to o converted to the java.sql.Types type; a null is sent as a null of
     * that type, or of the parameter's own type when the type has no wire form.
     */
    public void setObjectEx(int ix, Object o, int type, int scale, Object extra) throws DbcpException {
	chkClosed();
	if (ix < 1 || ix > paramSet.length)
	    throw DbcpException.exception(DbcpException.ER_INVALID_INDEX);
	// From here on ix is 0-based.
	ix--;
	byte wire;
	byte sub = 0;
	// Stays null for a null o, which putParameters sends as AMARK.
	Object data = null;
	try {
	    switch (type) {
		case Types.CLOB:
		    // A Clob that is not already a String is read to text, then falls through to the
		    // character case.
		    if (o != null && !(o instanceof String))
			o = DbcpResultSet.blobClob().getString(o);
		    // the text goes as a character value
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		    wire = LinkMessage.VCHAR;
		    if (o != null) {
			// toPlainString avoids exponent form: new BigDecimal("1E+3") goes as "1000", not
			// "1E+3".
			String s = o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
			// Any character above 0xff switches to the wide form: "é" (0xe9) stays VCHAR, "€"
			// (0x20ac) makes WVCHAR.
			for (int i = 0; i < s.length(); i++)
			    if (s.charAt(i) > 0xff)
				wire = LinkMessage.WVCHAR;
			data = s;
		    }
		    break;
		case Types.BIT:
		    wire = LinkMessage.BIT;
		    sub = 1;
		    if (o != null) {
			// wireType marks a String as VCHAR so convert reads it as text; toWire turns a Boolean
			// or number into the Long, Double or decimal string a message would carry. The result
			// goes as one byte, 0x80 for true and 0 for false.
			Boolean b = (Boolean) DbcpResultSet.convert(connect, toWire(o), wireType(o), 0, Types.BIT, 0);
			data = new byte[] {(byte) (b.booleanValue() ? 0x80 : 0)};
		    }
		    break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		    // Only the wire byte differs between the four widths; data is a Long for all of them.
		    wire = type == Types.TINYINT ? LinkMessage.TINYINT : type == Types.SMALLINT
			? LinkMessage.SMALLINT : type == Types.INTEGER ? LinkMessage.INT : LinkMessage.BIGINT;
		    if (o != null)
			data = new Long(DbcpResultSet.toLong(toWire(o)));
		    break;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		    // REAL maps to the FLOAT wire type, while FLOAT and DOUBLE both map to DOUBLE.
		    wire = type == Types.REAL ? LinkMessage.FLOAT : LinkMessage.DOUBLE;
		    if (o != null)
			data = new Double(DbcpResultSet.toDouble(toWire(o)));
		    break;
		case Types.NUMERIC:
		case Types.DECIMAL:
		    wire = LinkMessage.NUMERIC;
		    if (o != null) {
			BigDecimal d = DbcpResultSet.toDecimal(toWire(o));
			// Rounds half up only for a positive scale, e.g. 2.345 with scale 2 becomes 2.35.
			if (scale > 0)
			    d = d.setScale(scale, BigDecimal.ROUND_HALF_UP);
			data = d.toPlainString();
		    }
		    break;
		case Types.BLOB:
		    if (o != null && !(o instanceof byte[]))
			o = DbcpResultSet.blobClob().getBytes(o);
		    // the bytes go as a binary value
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		    wire = LinkMessage.BLOB;
		    // A value that is not a byte[] by now throws ClassCastException, reported below as
		    // ER_INVALID_SQL_TYPE.
		    data = (byte[]) o;
		    break;
		case Types.DATE:
		    wire = LinkMessage.DATETIME;
		    sub = LinkMessage.DATE;
		    // A String is parsed by java.sql.Date.valueOf (yyyy-mm-dd), and a bad one gives
		    // IllegalArgumentException; any other Date is copied by its milliseconds.
		    if (o != null)
			data = connect.convertDate(o instanceof String ? java.sql.Date.valueOf((String) o)
			    : new java.sql.Date(((java.util.Date) o).getTime()), null);
		    break;
		case Types.TIME:
		    wire = LinkMessage.DATETIME;
		    sub = LinkMessage.TIME;
		    if (o != null)
			data = connect.convertTime(o instanceof String ? java.sql.Time.valueOf((String) o)
			    : new java.sql.Time(((java.util.Date) o).getTime()), null);
		    break;
		case Types.TIMESTAMP:
		    wire = LinkMessage.DATETIME;
		    sub = LinkMessage.TIMESTAMP;
		    // An existing Timestamp is passed on as it is, so its nanoseconds survive, while a
		    // plain Date is wrapped by its milliseconds.
		    if (o instanceof String)
			o = java.sql.Timestamp.valueOf((String) o);
		    else if (o != null && !(o instanceof java.sql.Timestamp))
			o = new java.sql.Timestamp(((java.util.Date) o).getTime());
		    if (o != null)
			data = connect.convertTimestamp(o, null);
		    break;
		case Types.JAVA_OBJECT:
		case Types.OTHER:
		    wire = LinkMessage.BLOB;
		    // A class that cannot be serialized raises an IOException in serialize, which becomes
		    // ER_INVALID_SQL_TYPE.
		    if (o != null)
			data = serialize(o);
		    break;
		case Types.NULL:
		    if (o != null)
			throw DbcpException.exception(DbcpException.ER_INVALID_SQL_TYPE);
		    // A typed null takes the parameter's own wire type and subtype from the prepare reply.
		    wire = (byte) usingType[ix];
		    sub = (byte) usingSubType[ix];
		    break;
		default:
		    throw DbcpException.exception(DbcpException.ER_NOT_SUPPORTED);
	    }
	} catch (NumberFormatException e) {
	    throw DbcpException.exception(DbcpException.ER_INVALID_SQL_TYPE, "Invalid number: " + o);
	} catch (IllegalArgumentException e) {
	    throw DbcpException.exception(DbcpException.ER_INVALID_SQL_TYPE, "Invalid date/time: " + o);
	} catch (ClassCastException e) {
	    throw DbcpException.exception(DbcpException.ER_INVALID_SQL_TYPE);
	}
	// Reached only after a successful conversion, so a failed call leaves the earlier value and
	// set flag of the parameter in place.
	paramType[ix] = wire;
	paramSubType[ix] = sub;
	paramData[ix] = data;
	paramSet[ix] = true;
    }

    /**
     * A Java number or boolean as a value read from a message would be (Long, Double or a
     * decimal String).
     */
    static Object toWire(Object o) {
	// Double and Float are checked before the general Number case so fractions survive: 1.5f
	// becomes Double 1.5, while Integer 7 becomes Long 7.
	if (o instanceof Boolean)
	    return new Long(((Boolean) o).booleanValue() ? 1 : 0);
	if (o instanceof Double || o instanceof Float)
	    return new Double(((Number) o).doubleValue());
	if (o instanceof BigDecimal)
	    return ((BigDecimal) o).toPlainString();
	if (o instanceof Number)
	    return new Long(((Number) o).longValue());
	return o;
    }

    static int wireType(Object o) {
	// Every non-String object gets 0.
	return o instanceof String ? LinkMessage.VCHAR : 0;
    }

    static byte[] serialize(Object o) throws DbcpException {
	try {
	    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
	    java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
	    out.writeObject(o);
	    // close flushes the stream's buffered data; without it toByteArray could miss trailing
	    // bytes.
	    out.close();
	    return bytes.toByteArray();
	} catch (java.io.IOException e) {
	    throw DbcpException.exception(DbcpException.ER_INVALID_SQL_TYPE, e.toString());
	}
    }
}
