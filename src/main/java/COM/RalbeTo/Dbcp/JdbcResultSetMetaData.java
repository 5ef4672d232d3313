/*
 * Exposes the column metadata of a DbcpResultSet through java.sql.ResultSetMetaData. Each method
 * calls the matching ...Ex method inherited from DbcpResultSetMetaData and wraps any DbcpException
 * in a JdbcException. Two answers are translated on the way out: the column type is mapped by the
 * connection reached through the result set's statement, and the boolean nullability becomes one
 * of the JDBC constants.
 */
package COM.RalbeTo.Dbcp;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * DBCP implementation of a JDBC result set meta data.
 */

public class JdbcResultSetMetaData
    extends DbcpResultSetMetaData implements ResultSetMetaData {

    //constructs the result set meta data

    public JdbcResultSetMetaData(DbcpResultSet resultSet) {
        // The result set goes to DbcpResultSetMetaData, and getColumnType later reaches the
        // statement and connection through the inherited resultSet field.
        super(resultSet);
    }

    /**
     * Like the other methods here, this passes the column index straight to its Ex method, so any
     * range check on the index happens there.
     */
    public String getCatalogName(int column) throws SQLException {
        try {
            return getCatalogNameEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public String getColumnClassName(int column) throws SQLException {
        try {
            return getColumnClassNameEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * The count comes from this object's own getColumnCountEx, not from
     * JdbcResultSet.getColumnCount.
     */
    public int getColumnCount() throws SQLException {
        try {
            return getColumnCountEx();
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        try {
            return getColumnDisplaySizeEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public String getColumnLabel(int column) throws SQLException {
        try {
            return getColumnLabelEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public String getColumnName(int column) throws SQLException {
        try {
            return getColumnNameEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * The DBCP type code from getColumnTypeEx is mapped to a java.sql.Types value by
     * resultSet.statement.connect. The mapping is inside the try, so a DbcpException from either
     * call is wrapped.
     */
    public int getColumnType(int column) throws SQLException {
        try {
            return resultSet.statement.connect.fromDbcpType(
                getColumnTypeEx(column)
            );
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public String getColumnTypeName(int column) throws SQLException {
        try {
            return getColumnTypeNameEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public int getPrecision(int column) throws SQLException {
        try {
            return getPrecisionEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public int getScale(int column) throws SQLException {
        try {
            return getScaleEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public String getSchemaName(int column) throws SQLException {
        try {
            return getSchemaNameEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public String getTableName(int column) throws SQLException {
        try {
            return getTableNameEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        try {
            return isAutoIncrementEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        try {
            return isCaseSensitiveEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isCurrency(int column) throws SQLException {
        try {
            return isCurrencyEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        try {
            return isDefinitelyWritableEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * isNullableEx answers only true or false, so the result is always columnNullable or
     * columnNoNulls; columnNullableUnknown is never returned.
     */
    public int isNullable(int column) throws SQLException {
        try {
            return isNullableEx(column) ?
                ResultSetMetaData.columnNullable :
                ResultSetMetaData.columnNoNulls;
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isReadOnly(int column) throws SQLException {
        try {
            return isReadOnlyEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    /**
     * The boolean from isSearchableEx is returned as is, with no mapping to other values.
     */
    public boolean isSearchable(int column) throws SQLException {
        try {
            return isSearchableEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isSigned(int column) throws SQLException {
        try {
            return isSignedEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    public boolean isWritable(int column) throws SQLException {
        try {
            return isWritableEx(column);
        } catch (DbcpException e) {
            throw new JdbcException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Methods that later java.sql versions add to the interface. Where the class
    // holds no answer they are not supported.
    //////////////////////////////////////////////////////////////////////////////

    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException {
	// Returns this object cast to the requested class when it is an instance, for example
	// ResultSetMetaData; otherwise it throws SQLFeatureNotSupportedException.
	if (a0.isInstance(this))
	    return a0.cast(this);
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException {
	// Uses the same isInstance test as unwrap, so the two always agree.
	return a0.isInstance(this);
    }
}
