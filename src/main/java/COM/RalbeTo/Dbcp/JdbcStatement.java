/*
 * Adapts the DbcpStatement base class to java.sql.Statement: each JDBC method calls the base
 * method of the same name ending in Ex and rethrows a caught DbcpException wrapped in a
 * JdbcException. The execution methods run prepare(sql) and then the execute step inside one lock
 * on the inherited connect object, and close, batch runs and result reads take the same lock.
 * Fetch direction, result set type and concurrency codes pass through the connection's mapping
 * methods in both directions. Most methods from later java.sql versions throw
 * SQLFeatureNotSupportedException, and only the wrapper checks give an answer.
 */
package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public
class JdbcStatement
extends DbcpStatement
implements Statement
{
public void addBatch(String sql)
throws SQLException {
    try {
        // This only hands the text to the base, without the lock; the batch runs later in
        // executeBatch under the connection lock.
        addBatchEx(sql);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public
JdbcStatement(DbcpConnection connection, boolean embedded) {
    // The connection becomes the connect field used below, both as the lock object and for the
    // code mappings.
    super(connection, embedded);
}
public void cancel()
throws SQLException {
    try {
        // Calls that change or read execution state lock the shared connection object, so
        // statements on one connection never run these steps at the same time. Option getters and
        // setters take no lock, and neither does cancel, so that it can go out while an execute
        // waits.
        cancelEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void clearBatch()
throws SQLException {
    try {
        clearBatchEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void clearWarnings()
throws SQLException {
    try {
        clearWarningsEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void close()
throws SQLException {
    try {
        // Taking the connection lock makes close wait until any execute, batch run or result read
        // on the same connection has left its locked block.
        synchronized (connect) {
            closeEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public boolean execute(String sql)
throws SQLException {
    try {
        synchronized (connect) {
            // prepare and the execute step share one locked block, so no other locked call on this
            // connection can run between them and replace the prepared text.
            prepare(sql);
            return executeEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public int[] executeBatch()
throws SQLException {
    try {
        synchronized (connect) {
            return executeBatchEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public ResultSet executeQuery(String sql)
throws SQLException {
    try {
        synchronized (connect) {
            prepare(sql);
            // Only DbcpException is caught, so if executeQueryEx returned an object that is not a
            // ResultSet, the ClassCastException would reach the caller unwrapped.
            return (ResultSet) executeQueryEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public int executeUpdate(String sql)
throws SQLException {
    try {
        synchronized (connect) {
            prepare(sql);
            return executeUpdateEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public Connection getConnection()
throws SQLException {
    try {
        return (Connection) getConnectionEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public int getFetchDirection()
throws SQLException {
    // Unlike most getters, this one has no try block: the base's direction code goes straight to
    // the connection, which turns it into the JDBC constant.
    return connect.fromDbcpFetchDirection(getFetchDirectionEx());
}
public int getFetchSize()
throws SQLException {
    try {
        return getFetchSizeEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public int getMaxFieldSize()
throws SQLException {
    try {
        return getMaxFieldSizeEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public int getMaxRows()
throws SQLException {
    try {
        return getMaxRowsEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public boolean getMoreResults()
throws SQLException {
    try {
        synchronized (connect) {
            return getMoreResultsEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public int getQueryTimeout()
throws SQLException {
    try {
        return getQueryTimeoutEx();
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public ResultSet getResultSet()
throws SQLException {
    try {
        synchronized (connect) {
            return (ResultSet) getResultSetEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
/**
 * Declared without throws; the connection maps the base's concurrency code to the JDBC value, as
 * getResultSetType below does for the type.
 */
public int getResultSetConcurrency() {
    return connect.fromDbcpResultSetConcurrency(getResultSetConcurrencyEx());
}
public int getResultSetType() {
    return connect.fromDbcpResultSetType(getResultSetTypeEx());
}
public int getUpdateCount()
throws SQLException {
    try {
        synchronized (connect) {
            return getUpdateCountEx();
        }
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public SQLWarning getWarnings()
throws SQLException {
    try {
        // Returns null when the base holds no warning; otherwise the DbcpWarning is wrapped in a
        // JdbcWarning.
        DbcpWarning warning = getWarningsEx();
        if (warning != null)
            return new JdbcWarning(warning);
        return null;
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setCursorName(String name)
throws SQLException {
    try {
        setCursorNameEx(name);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setEscapeProcessing(boolean enable)
throws SQLException {
    try {
        setEscapeProcessingEx(enable);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setFetchDirection(int direction)
throws SQLException {
    try {
        // The JDBC direction is turned into the base's code before it is stored, and the mapping
        // sits inside the try, so any DbcpException it throws is wrapped as well.
        setFetchDirectionEx(connect.toDbcpFetchDirection(direction));
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setFetchSize(int rows)
throws SQLException {
    try {
        setFetchSizeEx(rows);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setMaxFieldSize(int max)
throws SQLException {
    try {
        setMaxFieldSizeEx(max);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setMaxRows(int max)
throws SQLException {
    try {
        setMaxRowsEx(max);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}
public void setQueryTimeout(int seconds)
throws SQLException {
    try {
        setQueryTimeoutEx(seconds);
    } catch (DbcpException e){
        throw new JdbcException(e);
    }
}

    //////////////////////////////////////////////////////////////////////////////
    // Methods that later java.sql versions add to the interface. Where the class
    // holds no answer they are not supported.
    //////////////////////////////////////////////////////////////////////////////

    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException {
	// Only this object can be unwrapped: unwrap(Statement.class) returns this statement, while a
	// class it is not an instance of, such as String.class, gives SQLFeatureNotSupportedException.
	if (a0.isInstance(this))
	    return a0.cast(this);
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException {
	// Answers true for exactly the classes unwrap accepts, so a true result means unwrap will not
	// throw.
	return a0.isInstance(this);
    }
    public boolean getMoreResults(int a0) throws java.sql.SQLException {
	// Throws for any argument and leaves the current result untouched; the no-argument
	// getMoreResults above is the supported form.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
	// Generated keys are never returned, and the execute and executeUpdate overloads below that
	// ask for them throw too, so callers must use the single-argument forms.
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
	// Gives no answer either way; it throws whether or not close has run.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setPoolable(boolean a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isPoolable() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void closeOnCompletion() throws java.sql.SQLException {
	// Close-on-completion can be neither set nor read; each call throws.
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isCloseOnCompletion() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
}
