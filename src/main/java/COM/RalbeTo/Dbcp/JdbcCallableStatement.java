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
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * An implementation of JDBC java.sql.CallableStatement.
 */
public class JdbcCallableStatement extends DbcpCallableStatement implements CallableStatement {
    /*
     * Initialize the JAVA to SQL type mappings.
     */
    static {
        // These entries let a Date, Time or Timestamp object passed to setObject(index, object) be
        // typed by its class name. The map is inherited and filled once, when this class loads.
        java2Sql.put(java.sql.Date.class.getName(), new Integer(java.sql.Types.DATE));
        java2Sql.put(java.sql.Time.class.getName(), new Integer(java.sql.Types.TIME));
        java2Sql.put(java.sql.Timestamp.class.getName(), new Integer(java.sql.Types.TIMESTAMP));
    }

    /**
     * Creates a callable statement and prepares the given SQL.
     *
     * @param connect The connection object that creates this instance.
     * @param statement The SQL statement.
     * @param escapeProcessing TRUE if escape processing is on, FALSE if off.
     * @throws DbcpException thrown if method fails.
     */
    public JdbcCallableStatement(DbcpConnection connect, String statement,
	boolean escapeProcessing) throws DbcpException {
	// The superclass sets up the statement state before prepare, which relies on that state.
	super(connect, escapeProcessing);
	// The SQL is prepared in the constructor, so a bad statement fails at creation and no instance
	// is returned.
	prepare(statement);
    }

    /**
     * Add a set of parameters to this batch of commands.
     *
     * @exception SQLException Unsupported operation.
     */
    public void addBatch() throws SQLException {
	// Parameter-set batching is not supported and always throws. Only SQL-string batching through
	// addBatch(String) works.
	throw(new JdbcException(DbcpException.exception(6)));
    }

    /**
     * Add an SQL command to this batch of commands.
     *
     * @param sql The SQL command to add.
     * @throws SQLException Thrown if method fails.
     */
    public void addBatch(String sql) throws SQLException {
	try {
	    addBatchEx(sql);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The cancel() method allows one thread to cancel a statement that 
     * is being executed by another thread. 
     *
     * @throws SQLException Thrown if method fails.
     */
    public void cancel() throws SQLException {
	try {
	    // Work that touches server state holds the connection lock, so statements sharing one
	    // connection do not interleave. cancel takes no lock, so it can go out while an execute
	    // holding that lock waits.
	    cancelEx();
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The clearBatch() method empties the batch of commands of this statement.
     *
     * @throws SQLException Thrown if method fails.
     */
    public void clearBatch() throws SQLException {
	try {
	    clearBatchEx();
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * This causes values of all parameters of this prepared statement to be cleared.
     *
     * @throws SQLException Thrown if method fails.
     */
    public void clearParameters() throws SQLException {
	try {
	    clearParametersEx();
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The clearWarnings() method clears the warnings reported for this statement.
     *
     * @throws SQLException Thrown if method fails.
     */
    public void clearWarnings() throws SQLException {
	try {
	    clearWarningsEx();
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The close() method notifies the JDBC driver that any resources 
     * associated with this statement can be freed.
     *
     * @throws SQLException Thrown if method fails.
     */
    public void close() throws SQLException {
	try {
	    synchronized(connect) {
		closeEx();
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * This method converts the value at the given index to the target SQL type.
     * <p>A DbcpException is rethrown as a JdbcException.
     *
     * @param index The index being read. The first index is 1.
     * @param target The target SQL type.
     * @param flags Conversion flags, such as the scale.
     * @return The converted object.
     * @throws SQLException Thrown if method fails.
     */
    protected Object convert(int index, int target, int flags) throws SQLException {
	try {
	    return(convertEx(index, target, flags));
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * This method converts the value at the given index to the target SQL type.
     * <p>A DbcpException is rethrown as a JdbcException.
     *
     * @param index The index being read. The first index is 1.
     * @param target The target SQL type.
     * @param flags Conversion flags, such as the scale.
     * @param extra Must be null; any other value is not supported.
     * @return The converted object.
     * @throws SQLException Thrown if method fails.
     */
    protected Object convert(int index, int target, int flags, Object extra) throws SQLException {
	try {
	    // Only a null extra is supported. Calendar and Map overloads pass their argument here, so
	    // any non-null Calendar or type map is rejected with exception 6 before any conversion is
	    // attempted.
	    if(extra != null) throw(DbcpException.exception(6));
	    return(convertEx(index, target, flags));
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Execute the prepared statement.
     *
     * @return TRUE if the result is a result set.
     * @throws SQLException Thrown if method fails.
     */
    public boolean execute() throws SQLException {
	try {
	    synchronized(connect) {
		// The closed check runs inside the lock, so a concurrent close cannot slip in between the
		// check and the execute.
		connect.chkClosed();
		return(executeEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Prepare and execute the given SQL statement.
     * Execute a <code>getMoreResults()</code> method
     * to determine whether there are additional result sets.
     * @param sql is the SQL statement to execute.
     * @return TRUE if the result is a result set.
     * @throws SQLException Thrown if method fails.
     */
    public boolean execute(String sql) throws SQLException {
	try {
	    synchronized(connect) {
		// This re-prepares the statement with new SQL, replacing the prepared text and plan. It
		// does not call chkClosed first, unlike execute().
		prepare(sql);
		return(executeEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Execute the batch of commands.
     *
     * @return The array of row counts. Each entry equals row counts for SQL commands.
     * @throws SQLException Thrown if method fails.
     */
    public int[] executeBatch() throws SQLException {
	try {
	    // Batch execution takes no connection lock, unlike the single-statement execute methods.
	    return(executeBatchEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Execute a prepared query statement that returns a result set.
     *
     * @return The result set.
     * @throws SQLException Thrown if method fails.
     */
    public ResultSet executeQuery() throws SQLException {
	try {
	    synchronized(connect) {
		connect.chkClosed();
		// The internal result object is cast to java.sql.ResultSet, so the base class must return
		// a type that implements it.
		return((ResultSet)executeQueryEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Prepare and execute a query statement that returns a result set.
     * @param sql is the SQL statement to execute.
     * @return The result set.
     * @throws SQLException Thrown if method fails.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
	try {
	    synchronized(connect) {
		prepare(sql);
		return((ResultSet)executeQueryEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Execute a prepared update statement that returns a row count.
     *
     * @return The row count.
     * @throws SQLException Thrown if method fails.
     */
    public int executeUpdate() throws SQLException {
	try {
	    synchronized(connect) {
		connect.chkClosed();
		return(executeUpdateEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Prepare and execute an update statement that returns a row count.
     *
     * @param sql is the SQL statement to execute.
     * @return The row count.
     * @throws SQLException Thrown if method fails.
     */
    public int executeUpdate(String sql) throws SQLException {
	try {
	    synchronized(connect) {
		prepare(sql);
		return(executeUpdateEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getArray() method gets the SQL ARRAY value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns an array object.
     * @throws SQLException
     */
    public Array getArray(int index) throws SQLException {
	return((Array)convert(index, java.sql.Types.ARRAY, 0));
    }

    /**
     * The getBigDecimal() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a BigDecimal object containing the value.
     * @throws SQLException
     */
    public BigDecimal getBigDecimal(int index) throws SQLException {
	// With scale 0, the NUMERIC conversion is asked for no specific scale.
	return((BigDecimal)convert(index, java.sql.Types.NUMERIC, 0));
    }

    /**
     * The getBigDecimal() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @param scale Indicates the scale factor for the value.
     * @return Returns a BigDecimal object containing the value.
     * @throws SQLException
     */
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException {
	// The scale is passed through the flags argument of convert.
	return((BigDecimal)convert(index, java.sql.Types.NUMERIC, scale));
    }

    /**The getBlob() method gets the SQL BLOB value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a Blob object.
     * @throws SQLException
     */
    public Blob getBlob(int index) throws SQLException {
	return((Blob)convert(index, java.sql.Types.BLOB, 0));
    }

    /**
     * The getBoolean() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns true or false; false for SQL NULL.
     * @throws SQLException
     */
    public boolean getBoolean(int index) throws SQLException {
	// Null and false both give false, so wasNull() is the only way to tell SQL NULL apart.
	Boolean bool = (Boolean)convert(index, java.sql.Types.BIT, 0);
	// Null-safe unboxing: SQL NULL yields false rather than a NullPointerException.
	if(bool != null && bool.booleanValue() == true) return(true);
	return(false);
    }

    /**
     * The getByte() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a byte value; 0 for SQL NULL.
     * @throws SQLException
     */
    public byte getByte(int index) throws SQLException {
	Byte by = (Byte)convert(index, java.sql.Types.TINYINT, 0);
	// SQL NULL maps to 0; call wasNull() to tell NULL from a stored zero. The same rule holds for
	// the other primitive getters below.
	return(by != null ? by.byteValue() : 0);
    }

    /**
     * The getBytes() method gets the SQL VARBINARY value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a byte array.
     * @throws SQLException
     */
    public byte[] getBytes(int index) throws SQLException {
	return((byte[])convert(index, java.sql.Types.VARBINARY, 0));
    }

    /**
     * The getClob() method gets the SQL CLOB value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a Clob object.
     * @throws SQLException
     */
    public Clob getClob(int index) throws SQLException {
	return((Clob)convert(index, java.sql.Types.CLOB, 0));
    }

    /**
     * The getConnection() method returns the connection
     * that produced this statement.
     *
     * @return Returns the connection.
     */
    public Connection getConnection() throws SQLException {
	try {
	    // The cast assumes the connection object implements java.sql.Connection.
	    return((Connection)getConnectionEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getDate() method gets the SQL DATE value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a java.sql.Date object.
     */
    public Date getDate(int index) throws SQLException {
	return((Date)convert(index, java.sql.Types.DATE, 0));
    }

    /**
     * The getDate() method gets the SQL DATE value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @param calendar Must be null; any other value is not supported.
     * @return Returns a java.sql.Date object.
     * @throws SQLException
     */
    public Date getDate(int index, java.util.Calendar calendar) throws SQLException {
	return((Date)convert(index, java.sql.Types.DATE, 0, calendar));
    }

    /**
     * The getDouble() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a double value; 0 for SQL NULL.
     * @throws SQLException
     */
    public double getDouble(int index) throws SQLException {
	Double dbl = (Double)convert(index, java.sql.Types.DOUBLE, 0);
	return(dbl != null ? dbl.doubleValue() : 0);
    }

    /**
     * The getFetchDirection() method retrieves the direction by which 
     * rows are to be fetched in the result set.
     *
     * @return Returns the direction for fetching rows.
     * @throws SQLException
     */
    public int getFetchDirection() throws SQLException {
	// The internal direction code is mapped back to a java.sql.ResultSet FETCH_* constant. No
	// DbcpException is caught here.
	return(connect.fromDbcpFetchDirection(getFetchDirectionEx()));
    }

    /**
     * This method retrieves the number of rows to be fetched at a time. 
     *
     * @return Returns the number of rows to be fetched at a time.
     * @throws SQLException
     */
    public int getFetchSize() throws SQLException {
	try {
	    return(getFetchSizeEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getFloat() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a float value; 0 for SQL NULL.
     * @throws SQLException
     */
    public float getFloat(int index) throws SQLException {
	Float flt = (Float)convert(index, java.sql.Types.REAL, 0);
	return(flt != null ? flt.floatValue() : 0);
    }

    /**
     * The getInt() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns an integer value; 0 for SQL NULL.
     * @throws SQLException
     */
    public int getInt(int index) throws SQLException {
	Integer rc = (Integer)convert(index, java.sql.Types.INTEGER, 0);
	return(rc != null ? rc.intValue() : 0);
    }

    /**
     * The getLong() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a long value; 0 for SQL NULL.
     * @throws SQLException
     */
    public long getLong(int index) throws SQLException {
	Long lon = (Long)convert(index, java.sql.Types.BIGINT, 0);
	return(lon != null ? lon.longValue() : 0);
    }

    /**
     * The getMaxFieldSize() method gets the limit for the maximum number of bytes that can be
     * returned for character and binary column values in a result set.
     *
     * @return The limit of the column size is returned.
     * @throws SQLException
     */
    public int getMaxFieldSize() throws SQLException {
	try {
	    return(getMaxFieldSizeEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getMaxRows() method gets the maximum number of rows that may be contained in
     * a result set.
     *
     * @return The limit of the number of rows returned.
     * @throws SQLException
     */
    public int getMaxRows() throws SQLException {
	try {
	    return(getMaxRowsEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getMetaData() method retrieves a description of the columns in
     * the ResultSet object returned when this PreparedStatement object is
     * executed. This currently is not implemented.
     *
     * @return The ResultSetMetaData.
     * @throws SQLException
     */
    public ResultSetMetaData getMetaData() throws SQLException {
	// Result metadata before execution is not supported and always throws.
	throw(new JdbcException(DbcpException.exception(6)));
    }

    /**
     * The getMoreResults() method moves to a Statement object's next
     * result. It returns true if this result is a ResultSet object.
     * <P>It returns false if the returned value is an update count or
     * there is no more result.
     *
     * @return The next result.
     * @throws SQLException
     */
    public boolean getMoreResults() throws SQLException {
	try {
	    synchronized(connect) {
		return(getMoreResultsEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getObject() method gets a value of any type at the given index.
     * <P>This method will return the value as a Java object.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a object of any type.
     * @throws SQLException
     */
    public Object getObject(int index) throws SQLException {
	// OTHER asks the conversion for the value in its natural Java type.
	return(convert(index, java.sql.Types.OTHER, 0));
    }

    /**
     * The getObject() method gets a value of any type at the given index.
     * <P>Only a null Map is supported; any other Map is rejected.
     * @param index The index being read. The first index is 1.
     * @param map Map from SQL type names to Java classes; must be null.
     * @return Returns a object of any type.
     * @throws SQLException
     */
    public Object getObject(int index, Map map) throws SQLException {
	return(convert(index, java.sql.Types.OTHER, 0, map));
    }

    /**
     * The getQueryTimeout() method returns the current query timeout limit
     * in seconds. 0 implies that there is no timeout limit.
     *
     * @return Returns the query timeout limit in seconds; zero means there is no limit.
     * @throws SQLException
     */
    public int getQueryTimeout() throws SQLException {
	try {
	    return(getQueryTimeoutEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getRef() method gets the SQL REF(&lt;structured-type&gt;) value
     * at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return The REF(&lt;structured-type&gt;) value as a Java Ref type.
     * @throws SQLException
     */
    public Ref getRef(int index) throws SQLException {
	return((Ref)convert(index, java.sql.Types.REF, 0));
    }

    /**
     * The getResultSet() method gets the current result as a ResultSet object.
     *
     * @return The ResultSet is returned.
     * @throws SQLException
     */
    public ResultSet getResultSet() throws SQLException {
	try {
	    synchronized(connect) {
		return((ResultSet)getResultSetEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The getResultSetConcurrency() method determines the concurrency mode
     * of a result set. It returns the concurrency mode as an int. The
     * concurrency modes are defined in the java.sql.ResultSet and
     * are one of the constants java.sql.ResultSet.CONCUR_READ_ONLY
     * or java.sql.ResultSet.CONCUR_UPDATABLE.
     *
     * @return The concurrency mode of the result set.
     */
    public int getResultSetConcurrency() {
	// The internal concurrency code is translated to a JDBC CONCUR_* constant.
	return(connect.fromDbcpResultSetConcurrency(getResultSetConcurrencyEx()));
    }

    /**
     * The getResultSetType() method determines the type of result set.
     * It returns the type of result set as an int. The type of
     * result sets are defined in the java.sql.ResultSet interface
     * returned is one of java.sql.ResultSet constants: TYPE_FORWARD_ONLY,
     * TYPE_SCROLL_INSENSITIVE, or TYPE_SCROLL_SENSITIVE.
     *
     * @return The type of result set.
     */
    public int getResultSetType() {
	// The internal result set type is translated to a JDBC TYPE_* constant.
	return(connect.fromDbcpResultSetType(getResultSetTypeEx()));
    }

    /**
     * The getShort() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a short value; 0 for SQL NULL.
     * @throws SQLException
     */
    public short getShort(int index) throws SQLException {
	Short rc = (Short)convert(index, java.sql.Types.SMALLINT, 0);
	// The cast keeps the conditional expression of type short.
	return(rc != null ? rc.shortValue() : (short)0);
    }

    /**
     * The getString() method gets the SQL scalar value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a string object.
     * @throws SQLException
     */
    public String getString(int index) throws SQLException {
	return((String)convert(index, java.sql.Types.VARCHAR, 0));
    }

    /**
     * The getTime() method gets the SQL TIME value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a time as a Time object.
     * @throws SQLException
     */
    public Time getTime(int index) throws SQLException {
	return((Time)convert(index, java.sql.Types.TIME, 0));
    }

    /**
     * The getTime() method gets the SQL TIME value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @param calendar Must be null; any other value is not supported.
     * @return Returns a time as a Time object.
     * @throws SQLException
     */
    public Time getTime(int index, Calendar calendar) throws SQLException {
	return((Time)convert(index, java.sql.Types.TIME, 0, calendar));
    }

    /**
     * The getTimestamp() method gets the SQL TIMESTAMP value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @return Returns a timestamp object.
     * @throws SQLException
     */
    public Timestamp getTimestamp(int index) throws SQLException {
	return((Timestamp)convert(index, java.sql.Types.TIMESTAMP, 0));
    }

    /**
     * The getTimestamp() method gets the SQL TIMESTAMP value at the given index.
     *
     * @param index The index being read. The first index is 1.
     * @param calendar Must be null; any other value is not supported.
     * @return Returns a timestamp object.
     * @throws SQLException
     */
    public Timestamp getTimestamp(int index, Calendar calendar) throws SQLException {
	return((Timestamp)convert(index, java.sql.Types.TIMESTAMP, 0, calendar));
    }

    /**
     * The getUpdateCount() method returns the current result as an update count.
     *
     * @return Returns the row count.
     * @throws SQLException
     */
    public int getUpdateCount() throws SQLException {
	try {
	    synchronized(connect) {
		return(getUpdateCountEx());
	    }
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /*
     * The getWarnings() method returns the first SQLWarning object reported by the 
     * operation of the most recently executed statement, or null if there are no warnings.
     * 
     * @return The warning chain is returned.
     * @throws SQLException
     */
    public SQLWarning getWarnings() throws SQLException {
	try {
	    DbcpWarning warning = getWarningsEx();
	    // The internal warning chain is wrapped on each call, so repeated calls return distinct
	    // SQLWarning objects for the same chain; null means no warnings.
	    if(warning != null) return(new JdbcWarning(warning));
	    return(null);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Registers the SQL type of an output parameter, with a precision of zero.
     *
     * @param index The number of the parameter to be registered.
     * The numbering for parameters is sequential. The first parameter is number 1, the second parameter 2, ...
     * @param target The SQL data type in the database.
     * @throws SQLException
     */
    public void registerOutParameter(int index, int target) throws SQLException {
	// A precision of 0 is passed for types that take no precision.
	registerOutParameter(index, target, 0);
    }

    /**
     * The registerOutParameter() method registers the JDBC type for a procedure 
     * parameter together with a precision.
     *
     * @param index The number of the parameter to be registered.
     * The numbering for parameters is sequential. The first parameter is number 1, the second parameter 2, ...
     * @param target The SQL data type in the database.
     * @param precision The precision of the parameter.
     * @throws SQLException
     */
    public void registerOutParameter(int index, int target, int precision) throws SQLException {
	try {
	    // The JDBC type code is mapped to the internal code before registration; the parameter
	    // index is 1-based.
	    registerOutParameterEx(index, connect.toDbcpType(target), precision);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The registerOutParameter() method registers the JDBC type for a procedure 
     * parameter that is declared to be a structured type, e.g, ARRAY, STRUCT.
     *
     * @param index The number of the parameter to be registered.
     * The numbering for parameters is sequential. The first parameter is number 1, the second parameter 2, ...
     * @param target The SQL data type in the database.
     * @param typeName The name of the SQL structured type.
     * @throws SQLException Thrown if method fails.
     */
    public void registerOutParameter(int index, int target, String typeName) throws SQLException {
	try {
	    // Structured types are registered by name; the type code is mapped the same way as in the
	    // precision overload.
	    registerOutParameterEx(index, connect.toDbcpType(target), typeName);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Sets the designated parameter to an array object.
     *
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param array The value to be set.
     * @throws SQLException
     */
    public void setArray(int index, Array array) throws SQLException {
	setObjectDbcp(index, array, java.sql.Types.ARRAY);
    }

    /**
     * Sets an argument in a query statement to an ASCII stream value.
     * The stream is read fully and set as a VARCHAR value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param inputStream The stream to be read.
     * @param length Not used.
     * @throws SQLException
     */
    public void setAsciiStream(int index, InputStream inputStream, int length) throws SQLException {
	// The InputStreamReader uses the platform default charset, not strictly ASCII, so bytes
	// outside ASCII decode per that charset. The length argument is ignored; the whole stream is
	// read until end.
	Reader reader = new InputStreamReader(inputStream);
	StringBuffer buffer = new StringBuffer(); 
       	try {
	    char[] array = new char[1024];
	    // A read of -1 ends the loop. A read of 0 would also end it early, though a blocking
	    // Reader returns 0 only for a zero-length array, which this 1024-char buffer never is.
	    for(int l = 0; (l = reader.read(array)) > 0; )
		buffer.append(array, 0, l);
	 } catch(IOException exec) {
	    try { reader.close(); } catch(IOException ignore) {}
	    throw(new SQLException(exec.getMessage(), exec));
	 }
 
       	// The caller's stream is closed here, so it cannot be reused after this call, and a
       	// failure to close is ignored.
       	try { reader.close(); } catch(IOException exec) {}
	setObjectDbcp(index, buffer.toString(), java.sql.Types.VARCHAR);
    }

    /**
     * The setBigDecimal() method sets an argument in a query statement to a java.math.BigDecimal value.
     * <P>The value is set as an SQL DECIMAL value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setBigDecimal(int index, BigDecimal value) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.DECIMAL);
    }

    /**
     * Sets an argument in a query statement to a BinaryStream value.
     * The stream is read fully and set as a VARBINARY value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param inputStream The stream to be read.
     * @param length Not used.
     * @throws SQLException
     */
    public void setBinaryStream(int index, InputStream inputStream, int length) throws SQLException {
	// The length argument is ignored; the stream is read to its end and buffered fully in memory,
	// so very large streams cost heap equal to their size.
	BufferedInputStream inStream = new BufferedInputStream(inputStream);
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
       	try {
	    byte[] array = new byte[1024];
	    // The loop stops on -1 at end of stream; bytes are copied in chunks of up to 1024.
	    for(int l = 0; (l = inStream.read(array)) > 0; )
		buffer.write(array, 0, l);
	 } catch(IOException exec) {
	    try { inStream.close(); } catch(IOException ignore) { }
	    throw(new SQLException(exec.getMessage(), exec));
	 }
 	// Closing the wrapper also closes the caller's stream.
 	try { inStream.close(); } catch(IOException exec) { }
	setObjectDbcp(index, buffer.toByteArray(), java.sql.Types.VARBINARY);
    }

    /**
     * The setBlob() method sets an argument in a query statement to a
     * java.sql.Blob value.
     * <P>The value is set as an SQL BLOB value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param blob The new blob object to be set.
     * @throws SQLException
     */
    public void setBlob(int index, Blob blob) throws SQLException {
	setObjectDbcp(index, blob, java.sql.Types.BLOB);
    }

    /**
     * The setBoolean() method is not supported.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException Always thrown.
     */
    public void setBoolean(int index, boolean value) throws SQLException {
	// Boolean parameters are not supported and always throw. getBoolean still reads values through
	// the TINYINT conversion.
	throw(new JdbcException(DbcpException.exception(6)));
    }

    /**
     * The setByte() method sets an argument in a query statement to a
     * byte value.
     * <P>The value is set as an SQL TINYINT value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setByte(int index, byte value) throws SQLException {
	setObjectDbcp(index, new java.lang.Byte(value), java.sql.Types.TINYINT);
    }

    /**
     * The setBytes() method sets an argument in a query statement to a
     * byte array value.
     * <P>The value is set as an SQL VARBINARY value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setBytes(int index, byte value[]) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.VARBINARY);
    }

    /**
     * The setCharacterStream() method sets an argument in a query statement
     * to a character stream value.
     * <P>The stream is read fully and set as an SQL VARCHAR value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param reader The value to be set.
     * @param length Not used.
     * @throws SQLException
     */
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
	// The length argument is ignored; the reader is drained fully into memory.
	StringBuffer buffer = new StringBuffer(); 
       	try {
	    char[] array = new char[1024];
	    for(int l = 0; (l = reader.read(array)) > 0; )
		buffer.append(array, 0, l);
	 } catch(IOException exec) {
	    try { reader.close(); } catch(IOException ignore) { }
	    throw(new SQLException(exec.getMessage(), exec));
	 }
 	// The caller's reader is closed after reading, even when reading failed.
 	try { reader.close(); } catch(IOException exec) { }
	setObjectDbcp(index, buffer.toString(), java.sql.Types.VARCHAR);
    }
 
    /**
     * The setClob() method sets an argument in a query statement to a
     * java.sql.Clob value.
     * <P>The value is set as an SQL CLOB value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param clob The value to be set.
     * @throws SQLException
     */
    public void setClob(int index, Clob clob) throws SQLException {
	setObjectDbcp(index, clob, java.sql.Types.CLOB);
    }

    /**
     * The setCursorName() method sets the database cursor name.
     * @param name The name of the cursor.
     * @throws SQLException
     */
    public void setCursorName(String name) throws SQLException {
	try {
	    setCursorNameEx(name);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setDate() method sets an argument in a query statement to a java.sql.Date value.
     * <P>The value is set as an SQL DATE value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The date value to be set.
     * @throws SQLException
     */
    public void setDate(int index, Date value) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.DATE);
    }

    /**
     * The setDate() method sets an argument in a query statement to a java.sql.Date value.
     * <P>The value is set as an SQL DATE value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The date value to be set.
     * @param calendar Must be null; any other value is not supported.
     * @throws SQLException
     */
    public void setDate(int index, Date value, Calendar calendar) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.DATE, 0, calendar);
    }

    /**
     * The setDouble() method sets an argument in a query statement to a
     * double value.
     * <P>The value is set as an SQL DOUBLE value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setDouble(int index, double value) throws SQLException {
	setObjectDbcp(index, new Double(value), java.sql.Types.DOUBLE);
    }

    /**
     * The setEscapeProcessing() method turns escape processing on or off.
     * <p>If escaping processing is on, standard JDBC
     * escape sequences are processed, if off, they are sent as is.
     *
     * @throws SQLException
     */
    public void setEscapeProcessing(boolean flag) throws SQLException {
	try {
	    setEscapeProcessingEx(flag);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setFetchDirection() method gives the driver
     * a hint as to the direction in which the rows in a result
     * set will be processed. The hint applies only to result
     * sets created using this statement object.
     * <pre>java.sql.ResultSet.FETCH_FORWARD;
     * java.sql.ResultSet.FETCH_REVERSE;
     * java.sql.ResultSet.FETCH_UNKNOWN;
     * </pre>
     * @throws SQLException
     */
    public void setFetchDirection(int direction) throws SQLException {
	try {
	    // The JDBC FETCH_* constant is mapped to the internal code before it is stored.
	    setFetchDirectionEx(connect.toDbcpFetchDirection(direction));
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setFetchSize() method gives the driver a hint as to the
     * number of rows that should be fetched from the database
     * when more rows are needed.
     * @throws SQLException
     */
    public void setFetchSize(int fetchSize) throws SQLException {
	try {
	    setFetchSizeEx(fetchSize);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setFloat() method sets an argument in a query statement to a
     * float value.
     * <P>The value is set as an SQL REAL value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setFloat(int index, float value) throws SQLException {
	setObjectDbcp(index, new Float(value), java.sql.Types.REAL);
    }

    /**
     * The setInt() method sets an argument in a query statement to a
     * int value.
     * <P>The value is set as an SQL INTEGER value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setInt(int index, int value) throws SQLException {
	setObjectDbcp(index, new Integer(value), java.sql.Types.INTEGER);
    }

    /**
     * The setLong() method sets an argument in a query statement to a
     * long value.
     * <P>The value is set as an SQL BIGINT value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setLong(int index, long value) throws SQLException {
	setObjectDbcp(index, new Long(value), java.sql.Types.BIGINT);
    }

    /**
     * The setMaxFieldSize() method sets the maximum number of bytes
     * that can be returned for character and binary column values in
     * a result set.
     *
     * @param max The maximum field size. Zero means no limit.
     * @throws SQLException
     */
    public void setMaxFieldSize(int max) throws SQLException {
	try {
	    setMaxFieldSizeEx(max);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setMaxRows() method sets the maximum number of rows for a
     * result set to a specified number.
     *
     * @param max The maximum number of rows. Zero means no limit.
     * @throws SQLException
     */
    public void setMaxRows(int max) throws SQLException {
	try {
	    setMaxRowsEx(max);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setNull() method sets an argument in a query statement to a
     * NULL (missing value) value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param target The SQL type descriptor against which the parameter is set.
     * @throws SQLException
     */
    public void setNull(int index, int target) throws SQLException {
	// This goes through the public setObject, so target is a java.sql.Types code and is mapped
	// with toDbcpType. The setObjectDbcp helpers instead take internal codes and do no mapping.
	setObject(index, null, target);
    }

    /**
     * This form of setNull() is not supported.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param target The SQL type descriptor against which the parameter is set.
     * @param typeName The name of the SQL structured type.
     * @throws SQLException Always thrown.
     */
    public void setNull(int index, int target, String typeName) throws SQLException {
	// The typed-name form of setNull is not supported and always throws.
	throw(new JdbcException(DbcpException.exception(6)));
    }

    /**
     * The setObject() method sets an argument in a query statement to an object.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param object The new object to be set.
     * @throws SQLException
     */
    public void setObject(int index, Object object) throws SQLException {
	try {
	    // With no target type given, the type is inferred from the object's class, for example
	    // through the java2Sql entries added above.
	    setObjectEx(index, object);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Sets the value of a parameter using an object; use the
     * java.lang equivalent objects for integral values.
     *
     * @param index The parameter index.
     * @param object The parameter value.
     * @param target the SQL type descriptor against which the parameter is set.
     * @throws SQLException
     */
    public void setObject(int index, Object object, int target) throws SQLException {
	setObject(index, object, target, 0);
    }

    /**
     * Sets the value of a parameter using an object; use the
     * java.lang equivalent objects for integral values.
     *
     * @param index The parameter index.
     * @param object The parameter value.
     * @param target the SQL type descriptor against which the parameter is set.
     * @param extra the number of digits after the decimal point for DECIMAL
     * and NUMERIC types.
     * @throws SQLException
     */
    public void setObject(int index, Object object, int target, int extra) throws SQLException {
	try {
	    // toDbcpType maps the JDBC type code to the internal code. The protected setObjectDbcp
	    // helpers skip this mapping, so callers must pass codes that setObjectEx already accepts.
	    setObjectEx(index, object, connect.toDbcpType(target), extra, null);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Sets the value of a parameter using an object and an internal type.
     *
     * @param index The parameter index.
     * @param object The parameter value.
     * @param target the SQL type descriptor against which the parameter is set.
     * @throws SQLException
     */
    protected void setObjectDbcp(int index, Object object, int target) throws SQLException {
	try {
	    // The target is passed through without toDbcpType mapping, and all typed setters in this
	    // class rely on that. Scale is fixed at 0.
	    setObjectEx(index, object, target, 0, null);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * Sets the value of a parameter using an object and an internal type.
     *
     * @param index The parameter index.
     * @param object The parameter value.
     * @param target the SQL type descriptor against which the parameter is set.
     * @param extra the number of digits after the decimal point for DECIMAL
     * and NUMERIC types.
     * @param extra2 Must be null; any other value is not supported.
     * @throws SQLException
     */
    protected void setObjectDbcp(int index, Object object, int target, int extra, Object extra2) throws SQLException {
	try {
	    // Same rule as convert: a non-null calendar is rejected before the value is stored, so the
	    // parameter keeps its earlier value.
	    if(extra2 != null) throw(DbcpException.exception(6));
	    setObjectEx(index, object, target, extra, extra2);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setQueryTimeout() method sets the number of seconds the driver
     * should wait for a statement to execute.
     *
     * @param seconds The new query timeout limit in seconds; zero means there is no limit.
     * @throws SQLException
     */
    public void setQueryTimeout(int seconds) throws SQLException {
	try {
	    setQueryTimeoutEx(seconds);
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    /**
     * The setRef() method sets an argument in a query statement to a
     * java.sql.Ref value.
     * <P>The value is set as an SQL REF value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param reference The value to be set.
     * @throws SQLException
     */
    public void setRef(int index, Ref reference) throws SQLException {
	setObjectDbcp(index, reference, java.sql.Types.REF);
    }

    /**
     * The setShort() method sets an argument in a query statement to a
     * short value.
     * <P>The value is set as an SQL SMALLINT value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setShort(int index, short value) throws SQLException {
	setObjectDbcp(index, new Short(value), java.sql.Types.SMALLINT);
    }

    /**
     * The setString() method sets an argument in a query statement to a String value.
     * <P>The value is set as an SQL VARCHAR value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setString(int index, String value) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.VARCHAR);
    }

    /**
     * The setTime() method sets an argument in a query statement to a java.sql.Time value.
     * <P>The value is set as an SQL TIME value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setTime(int index, Time value) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.TIME);
    }

    /**
     * The setTime() method sets an argument in a query statement to a java.sql.Time value.
     * <P>The value is set as an SQL TIME value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @param calendar Must be null; any other value is not supported.
     * @throws SQLException
     */
    public void setTime(int index, Time value, Calendar calendar) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.TIME, 0, calendar);
    }

    /**
     * The setTimestamp() method sets an argument in a query statement to a java.sql.Timestamp value.
     * <P>The value is set as an SQL TIMESTAMP value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @throws SQLException
     */
    public void setTimestamp(int index, Timestamp value) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.TIMESTAMP);
    }

    /**
     * The setTimestamp() method sets an argument in a query statement to a java.sql.Timestamp value.
     * <P>The value is set as an SQL TIMESTAMP value.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param value The value to be set.
     * @param calendar Must be null; any other value is not supported.
     * @throws SQLException
     */
    public void setTimestamp(int index, Timestamp value, Calendar calendar) throws SQLException {
	setObjectDbcp(index, value, java.sql.Types.TIMESTAMP, 0, calendar);
     }

    /**
     * The setUnicodeStream() method is not supported.
     * @param index The parameter index (first parameter is 1, second is 2, ...).
     * @param inputstream The stream to be set.
     * @param length The length of the stream.
     * @throws SQLException Always thrown.
     */
    public void setUnicodeStream(int index, InputStream inputstream, int length) throws SQLException {
	// Unicode streams are not supported and always throw; use setCharacterStream instead.
	throw(new JdbcException(DbcpException.exception(6)));
    }

    /**
     * The wasNull() method reports whether the last value read was SQL NULL.
     * @return True if last read was null.
     * @throws SQLException
     */
    public boolean wasNull() throws SQLException {
	try {
	    return(wasNullEx());
	} catch(DbcpException exec) {
	    throw(new JdbcException(exec));
	}
    }

    //////////////////////////////////////////////////////////////////////////////
    // Methods that later java.sql versions add to the interface. Where the class
    // holds no answer they are not supported.
    //////////////////////////////////////////////////////////////////////////////

    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException {
	if (a0.isInstance(this))
	    return a0.cast(this);
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException {
	return a0.isInstance(this);
    }
    public boolean getMoreResults(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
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
    public boolean isClosed() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setPoolable(boolean a0) throws java.sql.SQLException {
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
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String a0, int a1, int a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void registerOutParameter(String a0, int a1, String a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.net.URL getURL(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setURL(String a0, java.net.URL a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNull(String a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBoolean(String a0, boolean a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setByte(String a0, byte a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setShort(String a0, short a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setInt(String a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setLong(String a0, long a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setFloat(String a0, float a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setDouble(String a0, double a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBigDecimal(String a0, java.math.BigDecimal a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setString(String a0, String a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBytes(String a0, byte[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setDate(String a0, java.sql.Date a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setTime(String a0, java.sql.Time a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setTimestamp(String a0, java.sql.Timestamp a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setAsciiStream(String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setObject(String a0, Object a1, int a2, int a3) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setObject(String a0, Object a1, int a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setObject(String a0, Object a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(String a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setDate(String a0, java.sql.Date a1, java.util.Calendar a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setTime(String a0, java.sql.Time a1, java.util.Calendar a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setTimestamp(String a0, java.sql.Timestamp a1, java.util.Calendar a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNull(String a0, int a1, String a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public String getString(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean getBoolean(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public byte getByte(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public short getShort(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public int getInt(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public long getLong(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public float getFloat(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public double getDouble(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public byte[] getBytes(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Date getDate(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Time getTime(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Timestamp getTimestamp(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public Object getObject(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.math.BigDecimal getBigDecimal(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public Object getObject(String a0, java.util.Map<String,Class<?>> a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Ref getRef(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Blob getBlob(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Clob getClob(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Array getArray(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Date getDate(String a0, java.util.Calendar a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Time getTime(String a0, java.util.Calendar a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.net.URL getURL(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.RowId getRowId(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.RowId getRowId(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setRowId(String a0, java.sql.RowId a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNString(String a0, String a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNCharacterStream(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(String a0, java.sql.NClob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setClob(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBlob(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.NClob getNClob(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.NClob getNClob(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setSQLXML(String a0, java.sql.SQLXML a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.SQLXML getSQLXML(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.SQLXML getSQLXML(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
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
    public java.io.Reader getCharacterStream(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.io.Reader getCharacterStream(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBlob(String a0, java.sql.Blob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setClob(String a0, java.sql.Clob a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setAsciiStream(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setAsciiStream(String a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBinaryStream(String a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setCharacterStream(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNCharacterStream(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setClob(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setBlob(String a0, java.io.InputStream a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNClob(String a0, java.io.Reader a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public <T> T getObject(int a0, Class<T> a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public <T> T getObject(String a0, Class<T> a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
}
