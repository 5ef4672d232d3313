/*
 * Adapts DbcpConnection to java.sql.Connection. Each public JDBC method calls the matching
 * Ex-suffixed superclass operation and rethrows any DbcpException as a JdbcException. The class
 * also supplies the hooks DbcpConnection calls back into: packing dates, times and timestamps into
 * int arrays and back, mapping JDBC type and result-set constants, and building statements, result
 * sets and embedded connections. Auto-commit can be suspended through controlAutoCommit; while it
 * is suspended, setAutoCommit only records the caller's wish, which is applied on resume.
 * Statements are limited to forward-only or scroll-insensitive, read-only result sets.
 */
package COM.RalbeTo.Dbcp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class JdbcConnection extends DbcpConnection implements Connection {

static {  // register the java.sql classes for Blob, Clob, Ref, Array and Struct
    // Index 0 must stay the Blob entry because the check below reads typeRefs[0] to decide whether
    // LOB support is worth loading.
    DbcpConnection.typeRefs[0].setRefClass("java.sql.Blob");
    DbcpConnection.typeRefs[1].setRefClass("java.sql.Clob");
    DbcpConnection.typeRefs[2].setRefClass("java.sql.Ref");
    DbcpConnection.typeRefs[3].setRefClass("java.sql.Array");
    DbcpConnection.typeRefs[4].setRefClass("java.sql.Struct");



    // Reflective loading is tried only when the Blob entry resolved to a class; otherwise blobClob
    // keeps whatever value the superclass gave it.
    if (DbcpConnection.typeRefs[0].getRefClass() != null) {
	try { // Blob is there, try the combined Blob/Clob support
	    // Catching Throwable means a missing class, a linkage error or a failed cast all fall
	    // through to the Blob-only attempt rather than breaking class initialisation.
	    blobClob = (DbcpBlobClob)
                    Class.forName("COM.RalbeTo.Dbcp.JdbcBlobClob").newInstance();
	} catch(Throwable e) {
	    // Some Blob/Clob stuff is here, try only Blob
	    try {
		// If this second attempt also fails, the error is swallowed and blobClob is left
		// unchanged, so the connection works without LOB support.
		blobClob = (DbcpBlobClob)
		    Class.forName("COM.RalbeTo.Dbcp.JdbcBlob").newInstance();
	    } catch(Throwable e2) {
	    }
        }
    }
}
	/*------------------------------------------------------------
	 	constructors
	  ------------------------------------------------------------*/

public  JdbcConnection (ClientSession sess
			, int  trace
			, String[] codetable
			, String catalogName )
	{this(sess, trace, codetable, catalogName, null);
	}

/**
 * Passes 8, which is the value of Connection.TRANSACTION_SERIALIZABLE, as the default isolation
 * level; the four-argument constructor reaches here with a null classCtl.
 */
public  JdbcConnection (ClientSession sess
			, int  trace
			, String[] codetable
			, String  catalogName
			, ClassCtl classCtl)
	{this(sess, trace, codetable, catalogName, classCtl, 8);
	}
  
public  JdbcConnection (ClientSession sess
			, int  trace
			, String[] codeTable
			, String  catalogName
			, ClassCtl classCtl
			, int transactionIsolation)
	{
	    // Every shorter constructor ends here with mainConn set to true.
	    this(sess, trace, codeTable,catalogName, classCtl, 
		 transactionIsolation, true);
	}

public  JdbcConnection (ClientSession sess
			, int  trace
			, String[] codeTable
			, String  catalogName
			, ClassCtl classCtl
			, int transactionIsolation
			, boolean mainConn) {
    // All constructor chains end in this single superclass call, so every default is settled
    // before the superclass sees it.
    super(sess, trace, codeTable,catalogName, classCtl, transactionIsolation, mainConn);
}
	/*------------------------------------------------------------
	 	protected instance variables
	 -------------------------------------------------------------*/

/**
 *  a flag which indicates whether auto commit can be changed
 */
 protected  boolean           enableAutoCommit = true;
/**
 *  for preserving auto commit
 */
 protected  boolean            saveAutoCommit;

	/*------------------------------------------------------------
	 *	Connection and DbcpConnection methods
	  ------------------------------------------------------------*/
  /**
   * required method.
   **/
 public  void  clearWarnings  ()   throws SQLException {
	try{
	    clearWarningsEx();
	}catch(DbcpException e){
	    // A method declaring only SQLException throws JdbcException here, so JDBC callers see the
	    // DbcpException only as its SQLException wrapper; the same pattern recurs in every
	    // delegating method below.
	    throw new JdbcException(e);
	}
    }



/**
 * required method; delegates to DbcpConnection.closeEx
 **/
synchronized public  void  close  ()   throws SQLException {
	try{
	    // Being synchronized, close cannot interleave with commit, rollback, setAutoCommit or
	    // statement preparation on the same connection object.
	    closeEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
 * required method.
 **/
 synchronized public  void  commit  ()   throws SQLException {
	try{
	    commitEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



    /**
     * required method in DbcpConnection. used to enable or disable
     * auto commit, preserving the requested setting while disabled
     **/
 synchronized protected  void  controlAutoCommit (boolean ctl) throws DbcpException{
    // The method acts only on a real change, so a repeated call with the same value cannot
    // overwrite the saved setting.
    if(enableAutoCommit != ctl){
	// The assignment inside the condition updates the flag first, then branches on its new value.
	if((enableAutoCommit = ctl)){
	    // On resume, the saved value goes through setAutoCommitEx. Example: autoCommit true,
	    // controlAutoCommit(false) saves true and forces false; the caller then calls
	    // setAutoCommit(false), which only sets saveAutoCommit to false; controlAutoCommit(true)
	    // applies false.
	    setAutoCommitEx(saveAutoCommit);
	}else{
	    saveAutoCommit = autoCommit;
	    // On suspend, the field is forced to false directly, without calling setAutoCommitEx.
	    autoCommit = false;
	}
    }
  }




/**
  * required method in DbcpConnection; no conversion; assumes in proper
  * dbms format
  **/
protected  int[] convertDate (Object obj,Object amember)
	{

        // Produces {absolute month count, seconds to the start of the day within the month}. For
        // 15 March 2024, getYear() is 124 and getMonth() is 2, giving {2024*monthsPerYear + 2,
        // 14*secondsPerDay}.
        java.sql.Date objDate = (java.sql.Date)obj;
        return new int[] {(objDate.getYear()+1900) * DbcpDateTime.monthsPerYear
                               + objDate.getMonth(),
                        (objDate.getDate()-1) * DbcpDateTime.secondsPerDay};
    }




/**
  * required method in DbcpConnection; no conversion; assumes in proper
  * dbms format
  **/
protected  Date convertDate (int[] intdate
			     , int phase
			     , Object amember)
	{
      // Reverses the packing above. The year is the quotient minus 1900 and the month is the
      // remainder, both as the deprecated java.sql.Date constructor expects; the day is whole days
      // plus one, so any seconds left over in intdate[1] are dropped. The phase and amember
      // arguments are ignored.
      return new java.sql.Date((intdate[0]/DbcpDateTime.monthsPerYear) -
                                1900,
                               (intdate[0]% DbcpDateTime.monthsPerYear),
                               (intdate[1]/DbcpDateTime.secondsPerDay) +1);

    }




/**
  * required method in DbcpConnection; no conversion; assumes in proper
  * dbms format
  **/
protected  int[] convertTime (Object obj
			      , Object amember)
	{
	java.sql.Time objTime = (java.sql.Time)obj;
      int[] time =  new int[2];
	// Packs seconds since midnight plus the connection's timeZone offset into element 0. For
	// 13:45:30 this is (13*minutesPerHour + 45)*secondsPerMin + 30 + timeZone. Element 1 stays 0.
	time[0]=(objTime.getHours()*DbcpDateTime.minutesPerHour +
			objTime.getMinutes()) * DbcpDateTime.secondsPerMin +
		         objTime.getSeconds() + timeZone;
      return time;
    }




/**
  * required method in DbcpConnection; no conversion; assumes in proper
  * dbms format
  **/
protected  Date convertTime (int[] time
			     , int phase
			     , Object amember)
	{
       // Splits element 0 back into hours, minutes and seconds; the modulo by hoursPerDay wraps
       // any value that runs past one day.
       return new java.sql.Time(
                        (time[0]/DbcpDateTime.secondsPerHour)% DbcpDateTime.hoursPerDay,
                        (time[0]/DbcpDateTime.secondsPerMin) % DbcpDateTime.minutesPerHour,
                        time[0] % DbcpDateTime.secondsPerMin);

    }




/**
  * required method in DbcpConnection; no conversion; assumes in proper
  * dbms format
  **/
protected  int[] convertTimestamp (Object ts_
				   , Object amember)
	{
	java.sql.Timestamp ts = (Timestamp) ts_;
      // Three elements: absolute month count, seconds from the start of the month (day minus one,
      // then hours, minutes and seconds, plus timeZone), and the nanosecond part.
      return new int[] {
       (ts.getYear() +1900)* DbcpDateTime.monthsPerYear + ts.getMonth()
       , (((ts.getDate() -1) * DbcpDateTime.hoursPerDay + ts.getHours())
         * DbcpDateTime.minutesPerHour + ts.getMinutes()) * DbcpDateTime.secondsPerMin
         +  ts.getSeconds() + timeZone
       , ts.getNanos()};
    }




/**
  * required method in DbcpConnection; no conversion; assumes in proper
  * dbms format
  **/
protected  Date convertTimestamp (int[] ts
				  , int phase
				  , Object amember)
	{
	// Decodes the same three elements; the day comes from whole days plus one, the time of day
	// from the remainders, and the nanoseconds pass through unchanged.
	return new Timestamp(
                        (ts[0] /DbcpDateTime.monthsPerYear)-
                                1900,
                        (ts[0]% DbcpDateTime.monthsPerYear),
                        (ts[1] /DbcpDateTime.secondsPerDay)+1,
                        (ts[1] /DbcpDateTime.secondsPerHour)%
                                        DbcpDateTime.hoursPerDay,
                        (ts[1] /DbcpDateTime.secondsPerMin) %
                                        DbcpDateTime.minutesPerHour,
                        (ts[1] % DbcpDateTime.secondsPerMin),
                        ts[2]);
    }



/**
 * required method.
 **/
public  Statement createStatement  ()   throws SQLException {
	// The no-argument form uses the JDBC defaults, so it goes through the same checks as the
	// two-argument form.
	return createStatement (ResultSet.TYPE_FORWARD_ONLY
				,ResultSet.CONCUR_READ_ONLY) ;
    }



/**
 * required method.
 **/
public  Statement createStatement  (int arg1
				    , int arg2)    throws SQLException {
	try{
	    // The closed check runs first, so a closed connection reports that before any argument
	    // error.
	    chkClosed();
	    boolean forwardOnly = arg1 == ResultSet.TYPE_FORWARD_ONLY;
	    // Only TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE are accepted; TYPE_SCROLL_SENSITIVE
	    // and unknown values raise error 7.
	    if(!forwardOnly && arg1 != ResultSet.TYPE_SCROLL_INSENSITIVE){
		throw DbcpException.exception(7);
	    }

	    if(arg2 != ResultSet.CONCUR_READ_ONLY ){
		throw DbcpException.exception(7);
	    }
	    // Only the scrolling choice reaches the statement, as a boolean; concurrency needs no
	    // field because it can only be read-only here.
	    return new JdbcStatement(this, forwardOnly);
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }




/**
  * required method in DbcpConnection; fultTypeConversion
  **/
protected  int fromDbcpFetchDirection (int dbcpfetchDirection)
	{
     // An identity mapping: the three known directions map to themselves and any other value is
     // returned unchanged rather than rejected.
     switch(dbcpfetchDirection){
	case ResultSet.FETCH_FORWARD:
	    dbcpfetchDirection = ResultSet.FETCH_FORWARD;
	    break;
	case ResultSet.FETCH_REVERSE:
	    dbcpfetchDirection = ResultSet.FETCH_REVERSE;
	    break;
	case ResultSet.FETCH_UNKNOWN:
	    dbcpfetchDirection = ResultSet.FETCH_UNKNOWN;
       default:
      }
      return  dbcpfetchDirection;

    }




/**
  * required method in DbcpConnection; fultTypeConversion
  **/
protected  int fromDbcpResultSetConcurrency(int dbcpconcurrency)
	{
     // Identity mapping; an unknown concurrency value is returned unchanged.
     switch(dbcpconcurrency){
	case ResultSet.CONCUR_READ_ONLY:
	    dbcpconcurrency = ResultSet.CONCUR_READ_ONLY;
	    break;
	case ResultSet.CONCUR_UPDATABLE:
	    dbcpconcurrency = ResultSet.CONCUR_UPDATABLE;
       default:
      } 
     
      return dbcpconcurrency;
}




/**
  * required method in DbcpConnection; fultTypeConversion
  **/
protected  int fromDbcpResultSetType(int dbcpType)
	{
     // Identity mapping; an unknown result-set type is returned unchanged.
     switch(dbcpType){
	case ResultSet.TYPE_FORWARD_ONLY:
	    dbcpType = ResultSet.TYPE_FORWARD_ONLY;
	    break;
	case ResultSet.TYPE_SCROLL_INSENSITIVE:
	    dbcpType = ResultSet.TYPE_SCROLL_INSENSITIVE;
	    break;
	case ResultSet.TYPE_SCROLL_SENSITIVE:
	    dbcpType = ResultSet.TYPE_SCROLL_SENSITIVE;
       default:
      }
      return dbcpType;

    }




/**
  * required method in DbcpConnection; fultTypeConversion; just
  * a subset (supported types) of java.sql.Types
  **/
protected  int fromDbcpType(int dbcpType)
	{
     // Each listed type maps to itself; any unlisted code returns 0, which equals
     // java.sql.Types.NULL, so it cannot be told apart from a real NULL type.
     int javaType = 0;
     switch (dbcpType){
	case java.sql.Types.ARRAY:
	    javaType = java.sql.Types.ARRAY;
	    break;
	case java.sql.Types.BIGINT:
	    javaType = java.sql.Types.BIGINT;
	    break;
	case java.sql.Types.BINARY:
	    javaType = java.sql.Types.BINARY;
	    break;
	case java.sql.Types.BIT:
	    javaType = java.sql.Types.BIT;
	    break;
	case java.sql.Types.BLOB:
	    javaType = java.sql.Types.BLOB;
	    break;
	case java.sql.Types.CHAR:
	    javaType = java.sql.Types.CHAR;
	    break;
	case java.sql.Types.CLOB:
	    javaType = java.sql.Types.CLOB;
	    break;
	case java.sql.Types.DATE:
	    javaType = java.sql.Types.DATE;
	    break;
	case java.sql.Types.DECIMAL:
	    javaType = java.sql.Types.DECIMAL;
	    break;
	case java.sql.Types.DISTINCT:
	    javaType = java.sql.Types.DISTINCT;
	    break;
	case java.sql.Types.DOUBLE:
	    javaType = java.sql.Types.DOUBLE;
	    break;
	case java.sql.Types.FLOAT:
	    javaType = java.sql.Types.FLOAT;
	    break;
	case java.sql.Types.INTEGER:
	    javaType = java.sql.Types.INTEGER;
	    break;
	case java.sql.Types.JAVA_OBJECT:
	    javaType = java.sql.Types.JAVA_OBJECT;
	    break;
	case java.sql.Types.LONGVARBINARY:
	    javaType = java.sql.Types.LONGVARBINARY;
	    break;
	case java.sql.Types.LONGVARCHAR:
	    javaType = java.sql.Types.LONGVARCHAR;
	    break;
	case java.sql.Types.NULL:
	    javaType = java.sql.Types.NULL;
	    break;
	case java.sql.Types.NUMERIC:
	    javaType = java.sql.Types.NUMERIC;
	    break;
	case java.sql.Types.OTHER:
	    javaType = java.sql.Types.OTHER;
	    break;
	case java.sql.Types.REAL:
	    javaType = java.sql.Types.REAL;
	    break;
	case java.sql.Types.REF:
	    javaType = java.sql.Types.REF;
	    break;
	case java.sql.Types.SMALLINT:
	    javaType = java.sql.Types.SMALLINT;
	    break;
	case java.sql.Types.STRUCT:
	    javaType = java.sql.Types.STRUCT;
	    break;
	case java.sql.Types.TIME:
	    javaType = java.sql.Types.TIME;
	    break;
	case java.sql.Types.TIMESTAMP:
	    javaType = java.sql.Types.TIMESTAMP;
	    break;
	case java.sql.Types.TINYINT:
	    javaType = java.sql.Types.TINYINT;
	    break;
	case java.sql.Types.VARBINARY:
	    javaType = java.sql.Types.VARBINARY;
	    break;
	case java.sql.Types.VARCHAR:
	    javaType = java.sql.Types.VARCHAR;
	    break;
       default:
      }

	return javaType;
    }



/**
 * required method.
 **/
 public  boolean getAutoCommit  ()   throws SQLException {
	try{
	    return getAutoCommitEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }




/**
 * required method.
 **/
 public  String getCatalog  ()   throws SQLException {
	try{
	    return getCatalogEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



    public static Connection getConnection(String url)throws SQLException{
	// Calls the two-argument form with null properties, so all login details must come from the
	// URL.
	return getConnection(url, null);
    }
    public static Connection getConnection(String url, java.util.Properties prop)
	throws SQLException{
	// A new LocalEnvironment is built on every call and handed the login parsed from the URL and
	// properties.
	return new LocalEnvironment().connect(DbcLoginUrl.parseUrl(url, prop));
    }

/**
 * required method.
 **/
public  DatabaseMetaData getMetaData  ()   throws SQLException {
	try{
	    // Each call builds a new metadata object bound to this connection, but only after the
	    // closed check passes.
	    chkClosed();
	    return new DbcpDatabaseMetaData(this);
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
 * required method.
 **/
public  int getTransactionIsolation  ()   throws SQLException {
	try{
	    return getTransactionIsolationEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
 * required method.
 **/
 public  Map getTypeMap  ()   throws SQLException {
    try{
	return getTypeMapEx();
    }catch(DbcpException e){
	throw new JdbcException(e);
    }
  }



/**
 * required method.
 **/
 public  SQLWarning getWarnings  ()   throws SQLException {
	try{
	    DbcpWarning w = getWarningsEx();
	    // A missing warning chain stays null instead of becoming an empty wrapper, as JDBC callers
	    // expect.
	    return w != null ? new JdbcWarning(w) : null;
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
 * required method.
 **/
public  boolean isClosed  ()   throws SQLException {
	try{
	    return isClosedEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
 * required method.
 **/
public  boolean isReadOnly  ()   throws SQLException {
	try{
	    return isReadOnlyEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
  * required method in DbcpConnection; reuses this connection when the
  * class control matches, otherwise opens a new embedded connection
  **/
public  Object makeEmbeddedConnection(ClassCtl classCtl) {
	// The classCtl comparison is by reference. On a match, this connection is reused. Otherwise a
	// new EmbeddedConnection is opened on the same session, catalog and isolation, with trace 1
	// and no code table. Either way the result is wrapped in a ServerEmbeddedConnection.
	return new ServerEmbeddedConnection(this.classCtl == classCtl ? this :
		    new EmbeddedConnection(sess, 1, null, catalogName, classCtl,
		    transactionIsolation)
	);
    }




/**
  * required method in DbcpConnection
  **/
protected  DbcpResultSet makeResultSet(DbcpStatement stmt
				       , LinkMessage msg) throws DbcpException{
	// Wraps the message in a JdbcResultSet and passes it to the other makeResultSet overload.
	return makeResultSet(new JdbcResultSet(stmt, msg));
    }




/**
  * required method in DbcpConnection
  **/
protected  DbcpStatement makeStatement (boolean autoInvoked) {
	// Creates a statement bound to this connection without the closed or argument checks that
	// createStatement applies.
	return new JdbcStatement(this, autoInvoked);
    }



/**
 * required method.
 **/
public  String nativeSQL  (String sql)throws  SQLException {
	try{
	    return nativeSQLEx(sql);
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }




/**
 * required method.
 **/
 public  CallableStatement prepareCall  (String sql)
					  throws  SQLException{
	return prepareCall (sql
			  , ResultSet.TYPE_FORWARD_ONLY
			  , ResultSet.CONCUR_READ_ONLY) ;
    }



/**
 * required method.
 **/
 public  CallableStatement prepareCall  (String sql
				    , int arg1
				    , int arg2)   throws SQLException {
	// The arguments are validated before the try block and outside the lock, so bad arguments fail
	// without taking the connection monitor.
	if(arg1 != ResultSet.TYPE_FORWARD_ONLY && arg1 !=
	       ResultSet.TYPE_SCROLL_INSENSITIVE){
	    throw new JdbcException(DbcpException.exception(7));
	}

	if(arg2 != ResultSet.CONCUR_READ_ONLY){
	    throw new JdbcException(DbcpException.exception(7));
	}
	try{
        // Locking the connection keeps statement creation from interleaving with the synchronized
        // commit, rollback and close methods.
        synchronized(this){
	    JdbcCallableStatement ret =
	    new JdbcCallableStatement(this, sql, arg1 ==
                ResultSet.TYPE_FORWARD_ONLY);
	    return ret; 
            }
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }




/**
 * required method.
 **/
 public  PreparedStatement prepareStatement  (String sql)
					  throws SQLException {
	return prepareStatement(sql
				, ResultSet.TYPE_FORWARD_ONLY
				, ResultSet.CONCUR_READ_ONLY);
    }



/**
 * required method.
 **/
 public  PreparedStatement prepareStatement  (String sql
					, int arg1
					, int arg2)throws SQLException{
	// Same checks as prepareCall: forward-only or scroll-insensitive, read-only, error 7
	// otherwise.
	if(arg1 != ResultSet.TYPE_FORWARD_ONLY && arg1 !=
	       ResultSet.TYPE_SCROLL_INSENSITIVE){
	    throw new JdbcException(DbcpException.exception(7));
	}

	if(arg2 != ResultSet.CONCUR_READ_ONLY){
	    throw new JdbcException(DbcpException.exception(7));
	}
	try{
        // Built under the connection lock for the same reason as prepareCall; the boolean tells
        // the statement whether it is forward-only.
        synchronized(this){
	    JdbcPreparedStatement ret =
	    new JdbcPreparedStatement(this, sql, arg1 ==
                ResultSet.TYPE_FORWARD_ONLY);
	    return ret; 
            }
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}


    }



/**
 * required method.
 **/
 synchronized public  void rollback  ()   throws SQLException {
	try{
	    rollbackEx();
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }

    /**
     * required method.
     **/
    synchronized public void setAutoCommit(boolean arg1)    throws SQLException {
        // While controlAutoCommit has suspended auto-commit, the request is only stored; the live
        // setting stays false until controlAutoCommit(true) applies the stored value.
        if(enableAutoCommit){
            try{
                setAutoCommitEx(arg1);
            }catch(DbcpException e){
                throw new JdbcException(e);
            }
        }else{
            saveAutoCommit = arg1;
        }

    }


/**
 * required method.
 **/
 public  void setCatalog  (String arg1)throws SQLException{
    try{
	setCatalogEx(arg1);
    }catch(DbcpException e){
	throw new JdbcException(e);
    }

    }



/**
 * required method.
 **/
 public  void setReadOnly  (boolean arg1)
					   throws SQLException {
	try{
	    setReadOnlyEx(arg1);
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }



/**
 * required method.
 **/
 synchronized public  void setTransactionIsolation (int arg1)throws SQLException {

	try{

	    int n;
	    // The five standard levels map to themselves; any other value raises a plain SQLException
	    // with SQLState HY000, which the DbcpException handler below does not catch.
	    switch(arg1){
		case Connection.TRANSACTION_SERIALIZABLE :
		n = Connection.TRANSACTION_SERIALIZABLE;
		break;
		case Connection.TRANSACTION_REPEATABLE_READ:
		n = Connection.TRANSACTION_REPEATABLE_READ;
		break;
		case Connection.TRANSACTION_READ_COMMITTED:
		n = Connection.TRANSACTION_READ_COMMITTED;
		break;
		case Connection.TRANSACTION_READ_UNCOMMITTED:
		n = Connection.TRANSACTION_READ_UNCOMMITTED;
		break;
		case Connection.TRANSACTION_NONE:
		n = Connection.TRANSACTION_NONE;
		break;
		default:
		    throw new SQLException("Invalid transaction isolation",
			"HY000", 0);
	    }
	    // Reached only with a validated level, so setTransactionIsolationEx never sees an unknown
	    // constant from this path.
	    setTransactionIsolationEx(n);
	}catch(DbcpException e){
	    throw new JdbcException(e);
	}
    }

/**
 * required method.
 **/
 public  void setTypeMap  (Map arg1)
					   throws  SQLException{
    try{
	setTypeMapEx(arg1);
    }catch(DbcpException e){
	throw new JdbcException(e);
    }
    }



/**
  * required method in DbcpConnection; fultTypeConversion
  **/
protected  int toDbcpFetchDirection(int fetchDirection)
	throws DbcpException{
     // Unlike fromDbcpFetchDirection, an unknown direction is rejected here, with error 33.
     switch(fetchDirection){
	case ResultSet.FETCH_FORWARD:
	    fetchDirection = ResultSet.FETCH_FORWARD;
	    break;
	case ResultSet.FETCH_REVERSE:
	    fetchDirection = ResultSet.FETCH_REVERSE;
	    break;
	case ResultSet.FETCH_UNKNOWN:
	    fetchDirection = ResultSet.FETCH_UNKNOWN;
	    break;
       default:
	  throw DbcpException.exception(33,
				      "Invalid fetch direction");

      }

      return fetchDirection;
    }




/**
  * required method in DbcpConnection; fultTypeConversion
  **/
protected int toDbcpType(int javaType)
	{
     // Same table as fromDbcpType; unlisted codes become 0, the value of Types.NULL.
     int dbcpType = 0;
     switch (javaType){
	case java.sql.Types.ARRAY:
	    dbcpType = java.sql.Types.ARRAY;
	    break;
	case java.sql.Types.BIGINT:
	    dbcpType = java.sql.Types.BIGINT;
	    break;
	case java.sql.Types.BINARY:
	    dbcpType = java.sql.Types.BINARY;
	    break;
	case java.sql.Types.BIT:
	    dbcpType = java.sql.Types.BIT;
	    break;
	case java.sql.Types.BLOB:
	    dbcpType = java.sql.Types.BLOB;
	    break;
	case java.sql.Types.CHAR:
	    dbcpType = java.sql.Types.CHAR;
	    break;
	case java.sql.Types.CLOB:
	    dbcpType = java.sql.Types.CLOB;
	    break;
	case java.sql.Types.DATE:
	    dbcpType = java.sql.Types.DATE;
	    break;
	case java.sql.Types.DECIMAL:
	    dbcpType = java.sql.Types.DECIMAL;
	    break;
	case java.sql.Types.DISTINCT:
	    dbcpType = java.sql.Types.DISTINCT;
	    break;
	case java.sql.Types.DOUBLE:
	    dbcpType = java.sql.Types.DOUBLE;
	    break;
	case java.sql.Types.FLOAT:
	    dbcpType = java.sql.Types.FLOAT;
	    break;
	case java.sql.Types.INTEGER:
	    dbcpType = java.sql.Types.INTEGER;
	    break;
	case java.sql.Types.JAVA_OBJECT:
	    dbcpType = java.sql.Types.JAVA_OBJECT;
	    break;
	case java.sql.Types.LONGVARBINARY:
	    dbcpType = java.sql.Types.LONGVARBINARY;
	    break;
	case java.sql.Types.LONGVARCHAR:
	    dbcpType = java.sql.Types.LONGVARCHAR;
	    break;
	case java.sql.Types.NULL:
	    dbcpType = java.sql.Types.NULL;
	    break;
	case java.sql.Types.NUMERIC:
	    dbcpType = java.sql.Types.NUMERIC;
	    break;
	case java.sql.Types.OTHER:
	    dbcpType = java.sql.Types.OTHER;
	    break;
	case java.sql.Types.REAL:
	    dbcpType = java.sql.Types.REAL;
	    break;
	case java.sql.Types.REF:
	    dbcpType = java.sql.Types.REF;
	    break;
	case java.sql.Types.SMALLINT:
	    dbcpType = java.sql.Types.SMALLINT;
	    break;
	case java.sql.Types.STRUCT:
	    dbcpType = java.sql.Types.STRUCT;
	    break;
	case java.sql.Types.TIME:
	    dbcpType = java.sql.Types.TIME;
	    break;
	case java.sql.Types.TIMESTAMP:
	    dbcpType = java.sql.Types.TIMESTAMP;
	    break;
	case java.sql.Types.TINYINT:
	    dbcpType = java.sql.Types.TINYINT;
	    break;
	case java.sql.Types.VARBINARY:
	    dbcpType = java.sql.Types.VARBINARY;
	    break;
	case java.sql.Types.VARCHAR:
	    dbcpType = java.sql.Types.VARCHAR;
	    break;
       default:
      }

	return dbcpType;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Methods that later java.sql versions add to the interface. Where the class
    // holds no answer they are not supported.
    //////////////////////////////////////////////////////////////////////////////

    public <T> T unwrap(Class<T> a0) throws java.sql.SQLException {
	// Unwrapping succeeds only to a type this object already is, returning this object cast to it;
	// nothing else is wrapped.
	if (a0.isInstance(this))
	    return a0.cast(this);
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isWrapperFor(Class<?> a0) throws java.sql.SQLException {
	return a0.isInstance(this);
    }
    /**
     * Holdability, savepoints, the holdability and generated-key forms of statement creation, LOB
     * and XML factories, validity checks, schemas, abort and network timeouts all throw
     * SQLFeatureNotSupportedException.
     */
    public void setHoldability(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public int getHoldability() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Savepoint setSavepoint(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    /**
     * Unsupported even though the two-argument form works, because it also takes a holdability
     * argument.
     */
    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.PreparedStatement prepareStatement(String a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.PreparedStatement prepareStatement(String a0, int[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.PreparedStatement prepareStatement(String a0, String[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Clob createClob() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Blob createBlob() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.NClob createNClob() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public boolean isValid(int a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException {
	// The interface signature allows only SQLClientInfoException here, so that type is thrown
	// instead of SQLFeatureNotSupportedException.
	throw new java.sql.SQLClientInfoException();
    }
    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
	throw new java.sql.SQLClientInfoException();
    }
    public String getClientInfo(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Array createArrayOf(String a0, Object[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public java.sql.Struct createStruct(String a0, Object[] a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setSchema(String a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public String getSchema() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
    public int getNetworkTimeout() throws java.sql.SQLException {
	throw new java.sql.SQLFeatureNotSupportedException();
    }
}
