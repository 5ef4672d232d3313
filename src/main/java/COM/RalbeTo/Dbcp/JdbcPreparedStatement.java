/*
 * Adapts a Dbcp prepared statement to java.sql.PreparedStatement. Most JDBC calls pass straight to
 * a matching *Ex method of the superclass and turn any DbcpException into a JdbcException. Calls
 * that run SQL or move through results lock the shared connection object `connect` first. The
 * parameterless execute calls also check the connection with chkClosed, while the String overloads
 * prepare new SQL first. Typed setters pass a java.sql.Types code to setObjectDbcp, and the stream
 * setters read the whole stream into memory before binding.
 */
package COM.RalbeTo.Dbcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Gets its statement state, including the `connect` field, from DbcpPreparedStatement; this class
 * converts argument types, result types and exceptions, and keeps no state of its own apart from
 * three static class references.
 */
public class JdbcPreparedStatement extends DbcpPreparedStatement implements PreparedStatement {

  public void addBatch() throws SQLException {
    // Always fails, so batching of parameter sets is not available, while addBatch(String) below
    // passes SQL text through to the superclass.
    throw new JdbcException(DbcpException.exception(6));
  }

  public void addBatch(String sql) throws SQLException {
    try {
      addBatchEx(sql);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void cancel() throws SQLException {
    try {
      cancelEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void clearBatch() throws SQLException {
    try {
      clearBatchEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void clearParameters() throws SQLException {
    try {
      clearParametersEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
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
      // Closing holds the connection lock, so it cannot run in the middle of an execute or result
      // fetch on another thread that shares this connection.
      synchronized (connect) {
        closeEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public boolean execute() throws SQLException {
    try {
      synchronized (connect) {
        // The open check and the execution sit in the same synchronized block, so both see the
        // same connection state.
        connect.chkClosed();
        return executeEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public boolean execute(String sql) throws SQLException {
    try {
      synchronized (connect) {
        // The String overloads replace the SQL prepared in the constructor with this text and then
        // run it. Both steps hold the lock, so no other thread can execute between prepare and
        // execute.
        prepare(sql);
        return executeEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int[] executeBatch() throws SQLException {
    try {
      return executeBatchEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public ResultSet executeQuery() throws SQLException {
    try {
      synchronized (connect) {
        connect.chkClosed();
        // executeQueryEx returns a Dbcp-level object that is cast to ResultSet, so it must be an
        // object that implements the JDBC interface.
        return (ResultSet)executeQueryEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    try {
      synchronized (connect) {
        prepare(sql);
        return (ResultSet)executeQueryEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int executeUpdate() throws SQLException {
    try {
      synchronized (connect) {
        connect.chkClosed();
        return executeUpdateEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int executeUpdate(String sql) throws SQLException {
    try {
      synchronized (connect) {
        prepare(sql);
        return executeUpdateEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public Connection getConnection() throws SQLException {
    try {
      // Same cast pattern as executeQuery: the object returned by getConnectionEx must implement
      // java.sql.Connection.
      return (Connection)getConnectionEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int getFetchDirection() throws SQLException {
    // The stored Dbcp fetch-direction code is mapped back to the JDBC constant by the connection.
    // setFetchDirection does the opposite mapping before storing.
    return (connect.fromDbcpFetchDirection(getFetchDirectionEx()));
  }

  public int getFetchSize() throws SQLException {
    try {
      return getFetchSizeEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int getMaxFieldSize() throws SQLException {
    try {
      return getMaxFieldSizeEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int getMaxRows() throws SQLException {
    try {
      return getMaxRowsEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    // Always fails; no result metadata is produced before execution.
    throw new JdbcException(DbcpException.exception(6));
  }

  public boolean getMoreResults() throws SQLException {
    try {
      synchronized (connect) {
        // Locked like execute, because moving to the next result changes the state that
        // getResultSet and getUpdateCount read.
        return getMoreResultsEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int getQueryTimeout() throws SQLException {
    try {
      return getQueryTimeoutEx();
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public ResultSet getResultSet() throws SQLException {
    try {
      synchronized (connect) {
        return (ResultSet)getResultSetEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public int getResultSetConcurrency() {
    // The stored concurrency is kept as a Dbcp code and is converted to the JDBC constant on every
    // read.
    return (connect.fromDbcpResultSetConcurrency(getResultSetConcurrencyEx()));
  }

  public int getResultSetType() {
    return (connect.fromDbcpResultSetType(getResultSetTypeEx()));
  }

  public int getUpdateCount() throws SQLException {
    try {
      synchronized (connect) {
        return getUpdateCountEx();
      }
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public SQLWarning getWarnings() throws SQLException {
    try {
      DbcpWarning dw = getWarningsEx();
      // A null Dbcp warning stays null. Any other warning is wrapped, so callers always get a
      // java.sql.SQLWarning or null.
      return (dw != null ? new JdbcWarning(dw) : null);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setArray(int ix, Array array) throws SQLException {
    // The typed setters pass raw java.sql.Types codes to setObjectDbcp without toDbcpType. Only
    // setObject with an explicit type, and setNull, convert the caller's code first.
    setObjectDbcp(ix, array, Types.ARRAY);
  }

  public void setAsciiStream(int ix, InputStream stream, int length) throws SQLException {
    // The reader uses the platform default charset. The length argument is never read, and the
    // whole stream is consumed: for 2500 characters the loop appends 1024, 1024 and 452
    // characters, then read returns -1.
    Reader reader = new InputStreamReader(stream);
    StringBuffer buf = new StringBuffer();
    char tbuf[] = new char[1024];
    IOException readError = null;
    try {
      // A read error ends the loop and is raised as an SQLException once the stream is closed.
      for (int cnt; (cnt = reader.read(tbuf)) > 0;)
        buf.append(tbuf, 0, cnt);
    } catch(IOException e) {
      readError = e;
    }
    try {
      // The caller's stream is closed whether the read succeeded or not. A failed close is
      // ignored, so it can neither hide a read error nor fail a read that worked.
      reader.close();
    } catch(IOException e2) {
    }
    if (readError != null)
      throw new SQLException(readError);
    // The collected text is bound as one VARCHAR string, so memory use grows with the size of the
    // stream.
    setObjectDbcp(ix, buf.toString(), Types.VARCHAR);
  }

  public void setBigDecimal(int ix, BigDecimal decimal) throws SQLException {
    setObjectDbcp(ix, decimal, Types.DECIMAL);
  }

  public void setBinaryStream(int ix, InputStream stream, int length) throws SQLException {
    // Works like setAsciiStream but copies raw bytes: the length is ignored, the stream is read to
    // its end and closed, and the bytes are bound as VARBINARY.
    BufferedInputStream byteStr = new BufferedInputStream(stream);
    ByteArrayOutputStream outStr = new ByteArrayOutputStream();
    byte tbuf[] = new byte[1024];
    IOException readError = null;
    try {
      // An IOException stops the copy and is raised as an SQLException once the stream is closed.
      for (int cnt; (cnt = byteStr.read(tbuf)) > 0;)
        outStr.write(tbuf, 0, cnt);
    } catch(IOException e) {
      readError = e;
    }
    try {
      byteStr.close();
    } catch(IOException e2) {
    }
    if (readError != null)
      throw new SQLException(readError);
    setObjectDbcp(ix, outStr.toByteArray(), Types.VARBINARY);
  }

  public void setBlob(int ix, Blob blob) throws SQLException {
    setObjectDbcp(ix, blob, Types.BLOB);
  }

  public void setBoolean(int ix, boolean flag) throws SQLException {
    // Always fails, so boolean parameters must be bound some other way, for example through
    // setObject.
    throw new JdbcException(DbcpException.exception(6));
  }

  public void setByte(int ix, byte x) throws SQLException {
    // Primitives are boxed so that every value reaches setObjectEx as an Object paired with a type
    // code.
    setObjectDbcp(ix, Byte.valueOf(x), Types.TINYINT);
  }

  public void setBytes(int ix, byte[] x) throws SQLException {
    setObjectDbcp(ix, x, Types.VARBINARY);
  }

  public void setCharacterStream(int ix, Reader reader, int length) throws SQLException {
    // Like setAsciiStream but without charset decoding. This method also closes the caller's
    // reader, and the length is ignored.
    StringBuffer buf = new StringBuffer();
    char tbuf[] = new char[1024];
    IOException readError = null;
    try {
      for (int cnt; (cnt = reader.read(tbuf)) > 0;)
        buf.append(tbuf, 0, cnt);
    } catch(IOException e) {
      readError = e;
    }
    try {
      reader.close();
    } catch(IOException e2) {
    }
    if (readError != null)
      throw new SQLException(readError);
    setObjectDbcp(ix, buf.toString(), Types.VARCHAR);
  }

  public void setClob(int ix, Clob clob) throws SQLException {
    setObjectDbcp(ix, clob, Types.CLOB);
  }

  public void setCursorName(String name) throws SQLException {
    try {
      setCursorNameEx(name);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setDate(int ix, Date date) throws SQLException {
    setObjectDbcp(ix, date, Types.DATE);
  }

  public void setDate(int ix, Date date, Calendar calendar) throws SQLException {
    // The Calendar overloads go to the five-argument helper, which fails for any non-null
    // calendar. Only a null calendar gets through to setObjectEx.
    setObjectDbcp(ix, date, Types.DATE, 0, calendar);
  }

  public void setDouble(int ix, double x) throws SQLException {
    setObjectDbcp(ix, Double.valueOf(x), Types.DOUBLE);
  }

  public void setEscapeProcessing(boolean flag) throws SQLException {
    try {
      setEscapeProcessingEx(flag);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setFetchDirection(int direction) throws SQLException {
    try {
      // The JDBC direction constant is converted to a Dbcp code before it is stored.
      setFetchDirectionEx(connect.toDbcpFetchDirection(direction));
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setFetchSize(int size) throws SQLException {
    try {
      setFetchSizeEx(size);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setFloat(int ix, float x) throws SQLException {
    // Float is bound as REAL and double as DOUBLE, following the usual JDBC mapping.
    setObjectDbcp(ix, Float.valueOf(x), Types.REAL);
  }

  public void setInt(int ix, int x) throws SQLException {
    setObjectDbcp(ix, Integer.valueOf(x), Types.INTEGER);
  }

  public void setLong(int ix, long x) throws SQLException {
    setObjectDbcp(ix, Long.valueOf(x), Types.BIGINT);
  }

  public void setMaxFieldSize(int max) throws SQLException {
    try {
      setMaxFieldSizeEx(max);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setMaxRows(int max) throws SQLException {
    try {
      setMaxRowsEx(max);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setNull(int ix, int type) throws SQLException {
    // Goes through setObject, so the caller's JDBC type code is converted by toDbcpType, unlike
    // the typed setters, which pass codes unchanged.
    setObject(ix, null, type);
  }

  public void setNull(int ix, int type, String typeName) throws SQLException {
    // The typeName overload always fails, even for plain types.
    throw new JdbcException(DbcpException.exception(6));
  }

  public void setObject(int ix, Object object) throws SQLException {
    try {
      // No type code is given, so setObjectEx chooses how to bind the value from the object
      // itself.
      setObjectEx(ix, object);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setObject(int ix, Object object, int typ) throws SQLException {
    // Scale defaults to 0 when the caller gives none.
    setObject(ix, object, typ, 0);
  }

  public void setObject(int ix, Object object, int typ, int scale) throws SQLException {
    try {
      // The caller's JDBC type code is converted to the Dbcp code, and no calendar is passed.
      setObjectEx(ix, object, connect.toDbcpType(typ), scale, null);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  /**
   * Expects typ to be a code setObjectEx accepts as it stands, because no conversion happens here.
   * Scale is 0 and there is no calendar.
   */
  protected void setObjectDbcp(int ix, Object object, int typ) throws SQLException {
    try {
      setObjectEx(ix, object, typ, 0, null);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  protected void setObjectDbcp(int ix, Object object, int typ, int scale, Object calendar) throws SQLException {
    try {
      // A non-null calendar is refused before anything is stored, so the parameter at ix keeps its
      // previous value.
      if (calendar != null)
        throw DbcpException.exception(6);
      setObjectEx(ix, object, typ, scale, calendar);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setQueryTimeout(int timeout) throws SQLException {
    try {
      setQueryTimeoutEx(timeout);
    } catch (DbcpException e) {
      throw new JdbcException(e);
    }
  }

  public void setRef(int ix, Ref ref) throws SQLException {
    setObjectDbcp(ix, ref, Types.REF);
  }

  public void setShort(int ix, short x) throws SQLException {
    setObjectDbcp(ix, Short.valueOf(x), Types.SMALLINT);
  }

  public void setString(int ix, String x) throws SQLException {
    setObjectDbcp(ix, x, Types.VARCHAR);
  }

  public void setTime(int ix, Time x) throws SQLException {
    setObjectDbcp(ix, x, Types.TIME);
  }

  public void setTime(int ix, Time x, Calendar calendar) throws SQLException {
    setObjectDbcp(ix, x, Types.TIME, 0, calendar);
  }

  public void setTimestamp(int ix, Timestamp x) throws SQLException {
    setObjectDbcp(ix, x, Types.TIMESTAMP);
  }

  public void setTimestamp(int ix, Timestamp x, Calendar calendar) throws SQLException {
    setObjectDbcp(ix, x, Types.TIMESTAMP, 0, calendar);
  }

  public void setUnicodeStream(int ix, InputStream stream, int length) throws SQLException {
    throw new JdbcException(DbcpException.exception(6));
  }

  /**
   * The connection and nls flag go to the superclass, then the SQL is prepared, so the
   * parameterless execute methods can run straight away. Failures arrive as DbcpException, not
   * SQLException.
   */
  public JdbcPreparedStatement(DbcpConnection connect, String sql, boolean nls) throws DbcpException {
    super(connect, nls);
    prepare(sql);
  }

  // Register the java.sql date and time classes with their SQL type codes.

  static Class sqlDateClass;
  /**
   * Cached Class objects that the static block loads once.
   */
  static Class sqlTimeClass;
  static Class sqlTimestampClass;

  static {
    // During class initialization each field is still null, so each ternary calls loadClass
    // exactly once. For example, the key "java.sql.Date" is mapped to Integer Types.DATE in the
    // inherited java2Sql map.
    java2Sql.put((sqlDateClass != null ? sqlDateClass : (sqlDateClass = loadClass("java.sql.Date"))).getName(), Integer.valueOf(Types.DATE));
    java2Sql.put((sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass = loadClass("java.sql.Time"))).getName(), Integer.valueOf(Types.TIME));
    java2Sql.put((sqlTimestampClass != null ? sqlTimestampClass : (sqlTimestampClass = loadClass("java.sql.Timestamp"))).getName(), Integer.valueOf(Types.TIMESTAMP));
  }

  /**
   * A missing class is raised as NoClassDefFoundError, an Error, so a failure during static
   * initialization leaves this class unusable.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

    //////////////////////////////////////////////////////////////////////////////
    // Methods that later java.sql versions add to the interface. Where the class
    // holds no answer they are not supported.
    //////////////////////////////////////////////////////////////////////////////

    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException {
	// There is no wrapped delegate, so unwrapping only works for types this object already is; any
	// other type throws.
	if (a0.isInstance(this))
	    return a0.cast(this);
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException {
	// Matches unwrap: it is true exactly when unwrap would return this object.
	return a0.isInstance(this);
    }
    public boolean getMoreResults(int a0) throws java.sql.SQLException {
	// Checking results across several open result sets is refused; only the no-argument
	// getMoreResults above works.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * The generated-key variants of executeUpdate and execute all throw, and so does
     * getGeneratedKeys, so keys can't be retrieved through this class.
     */
    public int executeUpdate(String a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public int executeUpdate(String a0, int[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public int executeUpdate(String a0, String[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean execute(String a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean execute(String a0, int[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean execute(String a0, String[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public int getResultSetHoldability() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Throws rather than reporting state, so callers can't use it to check whether close has run.
     */
    public boolean isClosed() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setPoolable(boolean a0) throws java.sql.SQLException {
	// Both pool hint methods throw, so pool code that sets or reads this hint gets an exception.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isPoolable() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void closeOnCompletion() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isCloseOnCompletion() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setURL(int a0, java.net.URL a1) throws java.sql.SQLException {
	// setURL, parameter metadata, row ids and the national-character setters all throw.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNString(int a0, String a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	// The long-length stream overloads throw, while the int-length versions above read and bind
	// the stream.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Unlike the int-length setAsciiStream, this overload reads nothing from the stream before it
     * throws.
     */
    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
	// The stream setters with no length argument also throw, so a stream can only be bound through
	// the int-length overloads.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException {
	// Blob and Clob values can still be bound as objects through setBlob(int, Blob) and
	// setClob(int, Clob); only the stream forms throw.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
}
