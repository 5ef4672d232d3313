/*
 * Adapts the DBCP result set from DbcpResultSet to java.sql.ResultSet. Cursor, status and lookup
 * methods call the matching ...Ex method of the superclass and turn a DbcpException into a
 * JdbcException, which is a SQLException. Typed getters all pass through convert with a
 * java.sql.Types code and cast what it returns; the primitive getters map null to zero or false,
 * and each String-named overload first turns the name into an index with findColumn. The two
 * byte-stream getters are built on getString and getBytes. Update, insert, delete, row-status and
 * most of the newer interface methods throw straight away, so no write succeeds through this
 * class.
 */
package COM.RalbeTo.Dbcp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * DBCP implementation of the JDBC result set.
 */

public class JdbcResultSet extends DbcpResultSet implements ResultSet {

    //constructs a new result set.

    public JdbcResultSet(DbcpStatement statement, LinkMessage resultMsg) {
        // The statement and result message go to DbcpResultSet unchanged; this class declares no
        // fields of its own, so the cursor methods below work on state held by the superclass.
        super(statement, resultMsg);
    }

    /**
     * Returns absoluteEx's boolean unchanged. A DbcpException is caught and wrapped in a
     * JdbcException, so callers holding the interface type only ever see SQLException; the other
     * try/catch wrappers in this class follow the same pattern.
     */
    public boolean absolute(int row) throws SQLException {
        try {
            return absoluteEx(row);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public void afterLast() throws SQLException {
        try {
            afterLastEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public void beforeFirst() throws SQLException {
        try {
            beforeFirstEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Cancelling is left entirely to cancelEx; only the exception type changes on the way out.
     */
    public void cancel() throws SQLException {
        try {
            cancelEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Always throws the exception that exception builds from code 6, without touching the cursor
     * or the row.
     */
    public void cancelRowUpdates() throws SQLException {
        throw exception(6);
    }

    public void clearWarnings() throws SQLException {
        try {
            clearWarningsEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public void close() throws SQLException {
        try {
            closeEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Single path for the typed getters. The Types code chooses the target class, and scale is
     * passed through as is, so getBigDecimal(column, 2) reaches convertEx with scale 2 while every
     * other getter passes 0.
     */
    protected Object convert(int column, int type, int scale)
        throws SQLException {
        try {
            return convertEx(column, type, scale);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Takes an extra object that is either a type map or a Calendar. Any non-null value throws
     * before convertEx runs, and the object is never forwarded, so a null value gives the same
     * result as the three-argument convert.
     */
    protected Object convert(int column, int type, int scale, Object map)
        throws SQLException {
        // Example: getDate(3, calendar) with a non-null Calendar arrives here as map and throws
        // the code 6 exception, while getDate(3, null) returns what getDate(3) would.
        if (map != null) throw exception(6);
        try {
            return convertEx(column, type, scale);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public void deleteRow() throws SQLException {
        throw exception(6);
    }

    /**
     * Builds a JdbcException around DbcpException.exception(code) but does not throw it; callers
     * write throw exception(6), so the declared SQLException type is what escapes.
     */
    protected SQLException exception(int code) {
        return new JdbcException(DbcpException.exception(code));
    }

    /**
     * Same as exception(int), with the message handed to DbcpException.exception together with the
     * code.
     */
    protected SQLException exception(int code, String message) {
        return new JdbcException(DbcpException.exception(code, message));
    }

    /**
     * Turns a column name into the index that the int overloads use. Every String-named getter
     * calls this first, so an unknown name fails here before any conversion is tried.
     */
    public int findColumn(String column) throws SQLException {
        try {
            return findColumnEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean first() throws SQLException {
        try {
            return firstEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * The object from convert is cast straight to Array; a null from convert stays null, because
     * casting null always succeeds.
     */
    public Array getArray(int column) throws SQLException {
        return (Array)convert(column, Types.ARRAY, 0);
    }

    public Array getArray(String column) throws SQLException {
        return getArray(findColumn(column));
    }

    /**
     * Reads the same VARCHAR conversion as getString; a null string gives a null stream, not an
     * empty one. StringBufferInputStream turns each char into one byte from its low eight bits.
     */
    public InputStream getAsciiStream(int column) throws SQLException {
        String value = getString(column);
        return (value != null) ? new StringBufferInputStream(value) : null;
    }

    public InputStream getAsciiStream(String column) throws SQLException {
        return getAsciiStream(findColumn(column));
    }

    /**
     * Fixes the scale at 0, so this call reaches convert exactly as getBigDecimal(column, 0)
     * would.
     */
    public BigDecimal getBigDecimal(int column) throws SQLException {
        return getBigDecimal(column, 0);
    }

    public BigDecimal getBigDecimal(int column, int scale)
        throws SQLException {
        // The caller's scale goes to convert unchanged; how it is applied is decided by convertEx.
        return (BigDecimal)convert(column, Types.NUMERIC, scale);
    }

    public BigDecimal getBigDecimal(String column) throws SQLException {
        return getBigDecimal(findColumn(column), 0);
    }

    public BigDecimal getBigDecimal(String column, int scale)
        throws SQLException {
        return getBigDecimal(findColumn(column), scale);
    }

    /**
     * Built on getBytes, with the same rule as getAsciiStream: a null array gives a null stream.
     */
    public InputStream getBinaryStream(int column) throws SQLException {
        byte[] value = getBytes(column);
        return (value != null) ? new ByteArrayInputStream(value) : null;
    }

    public InputStream getBinaryStream(String column) throws SQLException {
        return getBinaryStream(findColumn(column));
    }

    public Blob getBlob(int column) throws SQLException {
        return (Blob)convert(column, Types.BLOB, 0);
    }

    public Blob getBlob(String column) throws SQLException {
        return getBlob(findColumn(column));
    }

    /**
     * A null from convert becomes false, so from the return value alone a SQL null cannot be told
     * apart from a stored false.
     */
    public boolean getBoolean(int column) throws SQLException {
        Boolean value = (Boolean)convert(column, Types.BIT, 0);
        return (value != null) ? value.booleanValue() : false;
    }

    public boolean getBoolean(String column) throws SQLException {
        return getBoolean(findColumn(column));
    }

    /**
     * The cast is to Number, so any numeric class that convert returns is accepted and narrowed by
     * byteValue, which keeps the low eight bits: a Number holding 300 gives 44. Null becomes 0.
     */
    public byte getByte(int column) throws SQLException {
        Number value = (Number)convert(column, Types.TINYINT, 0);
        return (value != null) ? value.byteValue() : (byte)0;
    }

    public byte getByte(String column) throws SQLException {
        return getByte(findColumn(column));
    }

    /**
     * Requests VARBINARY and casts the result to byte[]; getBinaryStream relies on this method.
     */
    public byte[] getBytes(int column) throws SQLException {
        return (byte[])convert(column, Types.VARBINARY, 0);
    }

    public byte[] getBytes(String column) throws SQLException {
        return getBytes(findColumn(column));
    }

    /**
     * Unlike getAsciiStream, this is not built on getString. Both overloads throw the code 6
     * exception at once, so the String form never looks up the column.
     */
    public Reader getCharacterStream(int column) throws SQLException {
        throw exception(6);
    }

    public Reader getCharacterStream(String column) throws SQLException {
        throw exception(6);
    }

    public Clob getClob(int column) throws SQLException {
        return (Clob)convert(column, Types.CLOB, 0);
    }

    public Clob getClob(String column) throws SQLException {
        return getClob(findColumn(column));
    }

    /**
     * Not declared by java.sql.ResultSet, so callers that hold only the interface type cannot
     * reach it.
     */
    public int getColumnCount() throws SQLException {
        try {
            return getColumnCountEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Turns the DBCP concurrency value into its JDBC constant through connect before returning it.
     */
    public int getConcurrency() throws SQLException {
        return connect.fromDbcpResultSetConcurrency(
            getConcurrencyEx()
        );
    }

    /**
     * Throws the code 6 exception; no cursor name is ever returned.
     */
    public String getCursorName() throws SQLException {
        throw exception(6);
    }

    public Date getDate(int column) throws SQLException {
        return (Date)convert(column, Types.DATE, 0);
    }

    /**
     * The Calendar travels as the map argument of the four-argument convert, so only a null
     * calendar succeeds, and the calendar is never applied to the value.
     */
    public Date getDate(int column, Calendar calendar) throws SQLException {
        return (Date)convert(column, Types.DATE, 0, calendar);
    }

    public Date getDate(String column) throws SQLException {
        return getDate(findColumn(column));
    }

    public Date getDate(String column, Calendar calendar)
        throws SQLException {
        return getDate(findColumn(column), calendar);
    }

    /**
     * The cast is to Double, not Number, so convert must return a Double or null for Types.DOUBLE,
     * or the cast raises ClassCastException. A null becomes 0.0.
     */
    public double getDouble(int column) throws SQLException {
        Double value = (Double)convert(column, Types.DOUBLE, 0);
        return (value != null) ? value.doubleValue() : (double)0.0;
    }

    public double getDouble(String column) throws SQLException {
        return getDouble(findColumn(column));
    }

    /**
     * Turns the DBCP fetch direction into its JDBC constant through connect.
     */
    public int getFetchDirection() throws SQLException {
        return connect.fromDbcpFetchDirection(
            getFetchDirectionEx()
        );
    }

    /**
     * Returns getFetchSizeEx unchanged, with no translation, unlike the fetch direction.
     */
    public int getFetchSize() throws SQLException {
        return getFetchSizeEx();
    }

    /**
     * Requests Types.REAL and casts to Float, so convert must return a Float or null here; a null
     * becomes 0.0f.
     */
    public float getFloat(int column) throws SQLException {
        Float value = (Float)convert(column, Types.REAL, 0);
        return (value != null) ? value.floatValue() : (float)0.0;
    }

    public float getFloat(String column) throws SQLException {
        return getFloat(findColumn(column));
    }

    /**
     * A null becomes 0. intValue narrows wider values by keeping the low 32 bits, so a Long
     * 4294967297 gives 1.
     */
    public int getInt(int column) throws SQLException {
        Number value = (Number)convert(column, Types.INTEGER, 0);
        return (value != null) ? value.intValue() : 0;
    }

    public int getInt(String column) throws SQLException {
        return getInt(findColumn(column));
    }

    /**
     * A null becomes 0; any Number that convert returns is read through longValue.
     */
    public long getLong(int column) throws SQLException {
        Number value = (Number)convert(column, Types.BIGINT, 0);
        return (value != null) ? value.longValue() : (long)0;
    }

    public long getLong(String column) throws SQLException {
        return getLong(findColumn(column));
    }

    /**
     * Returns a new JdbcResultSetMetaData on every call, bound to this result set so that its type
     * mapping can reach the statement's connection.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return new JdbcResultSetMetaData(this);
    }

    /**
     * With Types.OTHER, convert picks the class of the returned object; no cast is applied.
     */
    public Object getObject(int column) throws SQLException {
        return convert(column, Types.OTHER, 0);
    }

    /**
     * A non-null map throws, as in the four-argument convert; a null map behaves like
     * getObject(column).
     */
    public Object getObject(int column, Map map) throws SQLException {
        return convert(column, Types.OTHER, 0, map);
    }

    public Object getObject(String column) throws SQLException {
        return getObject(findColumn(column));
    }

    public Object getObject(String column, Map map) throws SQLException {
        return getObject(findColumn(column), map);
    }

    public Ref getRef(int column) throws SQLException {
        return (Ref)convert(column, Types.REF, 0);
    }

    public Ref getRef(String column) throws SQLException {
        return getRef(findColumn(column));
    }

    /**
     * The row number is whatever getRowEx reports; only the exception type is changed.
     */
    public int getRow() throws SQLException {
        try {
            return getRowEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * A null becomes 0; shortValue keeps the low 16 bits of any Number, so 70000 gives 4464.
     */
    public short getShort(int column) throws SQLException {
        Number value = (Number)convert(column, Types.SMALLINT, 0);
        return (value != null) ? value.shortValue() : (short)0;
    }

    public short getShort(String column) throws SQLException {
        return getShort(findColumn(column));
    }

    /**
     * The object from getStatementEx is cast to java.sql.Statement before it is returned.
     */
    public Statement getStatement() throws SQLException {
        try {
            return (Statement)getStatementEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * This VARCHAR conversion also feeds getAsciiStream, so both return the same text for a
     * column.
     */
    public String getString(int column) throws SQLException {
        return (String)convert(column, Types.VARCHAR, 0);
    }

    public String getString(String column) throws SQLException {
        return getString(findColumn(column));
    }

    public Time getTime(int column) throws SQLException {
        return (Time)convert(column, Types.TIME, 0);
    }

    /**
     * As with getDate, the Calendar is passed as the map argument, so only null is accepted.
     */
    public Time getTime(int column, Calendar calendar)
        throws SQLException {
        return (Time)convert(column, Types.TIME, 0, calendar);
    }

    public Time getTime(String column) throws SQLException {
        return getTime(findColumn(column));
    }

    public Time getTime(String column, Calendar calendar)
        throws SQLException {
        return getTime(findColumn(column), calendar);
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return (Timestamp)convert(column, Types.TIMESTAMP, 0);
    }

    /**
     * The Calendar reaches convert as the map argument; a non-null one throws the code 6
     * exception.
     */
    public Timestamp getTimestamp(int column, Calendar calendar)
        throws SQLException {
        return (Timestamp)convert(column, Types.TIMESTAMP, 0, calendar);
    }

    public Timestamp getTimestamp(String column) throws SQLException {
        return getTimestamp(findColumn(column));
    }

    public Timestamp getTimestamp(String column, Calendar calendar)
        throws SQLException {
        return getTimestamp(findColumn(column), calendar);
    }

    /**
     * Turns the DBCP result set type into its JDBC constant through connect.
     */
    public int getType() throws SQLException {
        return connect.fromDbcpResultSetType(
            getTypeEx()
        );
    }

    /**
     * Both Unicode stream overloads throw the code 6 exception and never read the column.
     */
    public InputStream getUnicodeStream(int column) throws SQLException {
        throw exception(6);
    }

    public InputStream getUnicodeStream(String column) throws SQLException {
        throw exception(6);
    }

    /**
     * Each call wraps the current DbcpWarning in a new JdbcWarning; when there is no warning the
     * result is null, not an empty SQLWarning.
     */
    public SQLWarning getWarnings() throws SQLException {
        try {
            DbcpWarning warning = getWarningsEx();
            return (warning != null) ? new JdbcWarning(warning) : null;
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public void insertRow() throws SQLException {
        throw exception(6);
    }

    /**
     * The four position queries below pass their Ex results through unchanged.
     */
    public boolean isAfterLast() throws SQLException {
        try {
            return isAfterLastEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isBeforeFirst() throws SQLException {
        try {
            return isBeforeFirstEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isFirst() throws SQLException {
        try {
            return isFirstEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isLast() throws SQLException {
        try {
            return isLastEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean last() throws SQLException {
        try {
            return lastEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public void moveToCurrentRow() throws SQLException {
        throw exception(6);
    }

    public void moveToInsertRow() throws SQLException {
        throw exception(6);
    }

    /**
     * Advancing the row is done entirely by nextEx; its boolean is returned unchanged.
     */
    public boolean next() throws SQLException {
        try {
            return nextEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean previous() throws SQLException {
        try {
            return previousEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Throws the code 6 exception; rows are never re-read from the source.
     */
    public void refreshRow() throws SQLException {
        throw exception(6);
    }

    /**
     * The signed offset goes to relativeEx unchanged, so a negative value is handled there.
     */
    public boolean relative(int row) throws SQLException {
        try {
            return relativeEx(row);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * The three row-status queries throw the code 6 exception rather than return false.
     */
    public boolean rowDeleted() throws SQLException {
        throw exception(6);
    }

    public boolean rowInserted() throws SQLException {
        throw exception(6);
    }

    public boolean rowUpdated() throws SQLException {
        throw exception(6);
    }

    /**
     * The JDBC direction is translated by connect inside the try, so a DbcpException from either
     * the translation or the setter reaches the caller as a JdbcException.
     */
    public void setFetchDirection(int direction) throws SQLException {
        try {
            setFetchDirectionEx(
                connect.toDbcpFetchDirection(direction)
            );
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * rows is passed to setFetchSizeEx without translation, unlike the direction above.
     */
    public void setFetchSize(int rows) throws SQLException {
        try {
            setFetchSizeEx(rows);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * Each older update method, in both the int and String forms, throws the code 6 exception
     * before it looks at its arguments, so a String column name is never resolved.
     */
    public void updateAsciiStream(int column, InputStream value, int length)
        throws SQLException {
        throw exception(6);
    }

    public void updateAsciiStream(String column, InputStream value, int length)
        throws SQLException {
        throw exception(6);
    }

    public void updateBigDecimal(int column, BigDecimal value)
        throws SQLException {
        throw exception(6);
    }

    public void updateBigDecimal(String column, BigDecimal value)
        throws SQLException {
        throw exception(6);
    }

    public void updateBinaryStream(int column, InputStream value, int length)
        throws SQLException {
        throw exception(6);
    }

    public void updateBinaryStream(String column, InputStream value, int length)
        throws SQLException {
        throw exception(6);
    }

    public void updateBoolean(int column, boolean value)
        throws SQLException {
        throw exception(6);
    }

    public void updateBoolean(String column, boolean value)
        throws SQLException {
        throw exception(6);
    }

    public void updateByte(int column, byte value) throws SQLException {
        throw exception(6);
    }

    public void updateByte(String column, byte value) throws SQLException {
        throw exception(6);
    }

    public void updateBytes(int column, byte[] value) throws SQLException {
        throw exception(6);
    }

    public void updateBytes(String column, byte[] value)
        throws SQLException {
        throw exception(6);
    }

    public void updateCharacterStream(int column, Reader value, int length)
        throws SQLException {
        throw exception(6);
    }

    public void updateCharacterStream(String column, Reader value, int length)
        throws SQLException {
        throw exception(6);
    }

    public void updateDate(int column, Date value) throws SQLException {
        throw exception(6);
    }

    public void updateDate(String column, Date value) throws SQLException {
        throw exception(6);
    }

    public void updateDouble(int column, double value) throws SQLException {
        throw exception(6);
    }

    public void updateDouble(String column, double value)
        throws SQLException {
        throw exception(6);
    }

    public void updateFloat(int column, float value) throws SQLException {
        throw exception(6);
    }

    public void updateFloat(String column, float value) throws SQLException {
        throw exception(6);
    }

    public void updateInt(int column, int value) throws SQLException {
        throw exception(6);
    }

    public void updateInt(String column, int value) throws SQLException {
        throw exception(6);
    }

    public void updateLong(int column, long value) throws SQLException {
        throw exception(6);
    }

    public void updateLong(String column, long value) throws SQLException {
        throw exception(6);
    }

    /**
     * Setting a column to null is not possible either; both overloads throw the code 6 exception.
     */
    public void updateNull(int column) throws SQLException {
        throw exception(6);
    }

    public void updateNull(String column) throws SQLException {
        throw exception(6);
    }

    public void updateObject(int column, Object value)
        throws SQLException {
        throw exception(6);
    }

    public void updateObject(int column, Object value, int scale)
        throws SQLException {
        throw exception(6);
    }

    public void updateObject(String column, Object value)
        throws SQLException {
        throw exception(6);
    }

    public void updateObject(String column, Object value, int scale)
        throws SQLException {
        throw exception(6);
    }

    /**
     * Throws the code 6 exception; there are no pending changes to write.
     */
    public void updateRow() throws SQLException {
        throw exception(6);
    }

    public void updateShort(int column, short value) throws SQLException {
        throw exception(6);
    }

    public void updateShort(String column, short value)
        throws SQLException {
        throw exception(6);
    }

    public void updateString(int column, String value) throws SQLException {
        throw exception(6);
    }

    public void updateString(String column, String value)
        throws SQLException {
        throw exception(6);
    }

    public void updateTime(int column, Time value) throws SQLException {
        throw exception(6);
    }

    public void updateTime(String column, Time value) throws SQLException {
        throw exception(6);
    }

    public void updateTimestamp(int column, Timestamp value)
        throws SQLException {
        throw exception(6);
    }

    public void updateTimestamp(String column, Timestamp value)
        throws SQLException {
        throw exception(6);
    }

    /**
     * The primitive getters return 0 or false for a null value, so their results alone cannot show
     * it; this returns wasNullEx's answer.
     */
    public boolean wasNull() throws SQLException {
        try {
            return wasNullEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Methods that later java.sql versions add to the interface. Where the class
    // holds no answer they are not supported.
    //////////////////////////////////////////////////////////////////////////////

    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException {
	// Only this object can come back: if it is an instance of the requested class, such as
	// ResultSet or DbcpResultSet, it is cast and returned; otherwise
	// SQLFeatureNotSupportedException is thrown.
	if (a0.isInstance(this))
	    return a0.cast(this);
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException {
	// Uses the same isInstance test as unwrap, so true here means unwrap with the same class will
	// succeed.
	return a0.isInstance(this);
    }
    /**
     * URL values cannot be read; both overloads throw SQLFeatureNotSupportedException.
     */
    public java.net.URL getURL(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.net.URL getURL(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * The Ref, Blob, Clob and Array updates throw SQLFeatureNotSupportedException, a different
     * exception class from the JdbcException that the older update methods throw.
     */
    public void updateRef(int a0, java.sql.Ref a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateRef(String a0, java.sql.Ref a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBlob(String a0, java.sql.Blob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateClob(int a0, java.sql.Clob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateClob(String a0, java.sql.Clob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateArray(int a0, java.sql.Array a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateArray(String a0, java.sql.Array a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Row ids can be neither read nor set.
     */
    public java.sql.RowId getRowId(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.RowId getRowId(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateRowId(String a0, java.sql.RowId a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Holdability is not reported; the call throws instead of returning a ResultSet constant.
     */
    public int getHoldability() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Throws rather than answering, even after close has been called.
     */
    public boolean isClosed() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * The national-character updates for strings and NClob throw, just as the other update methods
     * do.
     */
    public void updateNString(int a0, String a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNString(String a0, String a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNClob(String a0, java.sql.NClob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * NClob values cannot be read, even though getClob goes through convert.
     */
    public java.sql.NClob getNClob(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.NClob getNClob(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * SQLXML can be neither read nor written through this class.
     */
    public java.sql.SQLXML getSQLXML(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.SQLXML getSQLXML(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateSQLXML(String a0, java.sql.SQLXML a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Throws instead of falling back to getString.
     */
    public String getNString(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public String getNString(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.io.Reader getNCharacterStream(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.io.Reader getNCharacterStream(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * The update overloads that take a long length throw like the older int-length ones, so the
     * length type makes no difference.
     */
    public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBlob(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateClob(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNClob(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * The update overloads with no length throw as well.
     */
    public void updateNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNCharacterStream(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateAsciiStream(String a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBinaryStream(String a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateCharacterStream(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateBlob(String a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateClob(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void updateNClob(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * The typed getObject overloads throw; they do not call convert with the requested class.
     */
    public <T> T getObject(int a0, Class<T> a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public <T> T getObject(String a0, Class<T> a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
}
