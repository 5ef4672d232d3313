package COM.RalbeTo.Dbcp.Adm;

import java.sql.Timestamp;

/**
 * ADM Log Record Interface
 * <p>
 */


public interface AdmLog {

/**
 * Link Log Record
 * <p>
 */
public static final int LOG_LINK =		1;
	/**
	 * Sub-operation codes are their record type times 100 plus an index; the x00 code means
	 * unknown.
	 */
	public static final int LINK_UNKNOWN =		100;
	public static final int LOG_IN =			101;
	public static final int LOG_OUT =			102;
	public static final int SET_SQL_COMMANDS =	103;
	public static final int SET_ADM_COMMANDS =	104;
	public static final int SET_ADM_LOG =		105;
	public static final int LINK_FAILURE =		106;

/**
 * Session Log Record
 * <p>
 */
public static final int LOG_SESSION =	2;
	/**
	 * Session sub-operations run from 200 to 215 under LOG_SESSION 2.
	 */
	public static final int SESSION_UNKNOWN =	200;
	public static final int SESSION_START =	201;
	public static final int SESSION_END =		202;
	public static final int CONNECT =			203;
	public static final int DISCONNECT =		204;
	public static final int TRANS_BEGIN =		205;
	public static final int TRANS_COMMIT =		206;
	public static final int TRANS_ROLLBACK =	207;
	public static final int RECOVERY_BEGIN =	208;
	public static final int RECOVERY_END =		209;
	public static final int DEADLOCK_DETECT =	210;
	public static final int DEADLOCK_CLEAR =	211;
	public static final int USER_MSG =			212;
	public static final int TRANS_ABORT =		213;
	public static final int TRANS_PREPARE =	214;
	public static final int TRANS_RECOVER =	215;

/**
 * Error Log Record
 * <p>
 */
public static final int LOG_ERROR =		3;
	/**
	 * Error sub-operations run from 300 to 305 under LOG_ERROR 3.
	 */
	public static final int ERROR_UNKNOWN =	300;
	public static final int INVALID_SEQUENCE =	301;
	public static final int INVALID_PROTOCOL_TYPE =	302;
	public static final int INVALID_PROTOCOL_VERSION = 303;
	public static final int INVALID_PROTOCOL_DATA =	304;
	public static final int INVALID_LINK_CLOSE =	305;

/**
 * ADM Log Record
 * <p>
 */
public static final int LOG_ADM =		4;
	/**
	 * ADM sub-operations run from 400 to 412 under LOG_ADM 4.
	 */
	public static final int ADM_UNKNOWN =		400;
	public static final int STARTUP =			401;
	public static final int SHUTDOWN =			402;
	public static final int ROLLBACK_SESSION =		403;
	public static final int CANCEL_SESSION =		404;
	public static final int ACQUIRE_DEADLOCK =		405;
	public static final int RELEASE_DEADLOCK =		406;
	public static final int START_PORT =		407;
	public static final int STOP_PORT =			408;
	public static final int ACQUIRE_CATALOG =	409;
	public static final int RELEASE_CATALOG =	410;
	public static final int RECOVERY_REQUIRED =	411;
	public static final int ADM_FAILURE =		412;

/**
 * Retrieve Link Number
 * <p>
 */

public long getLink() ;


/**
 * Retrieve Session Identifier
 * <p>
 */

public long getSess() ;


/**
 * Retrieve Statement Identifier
 * <p>
 */

public long getStnt() ;


/**
 * Retrieve Result Set Value
 * <p>
 */

public long getValue() ;


/**
 * Retrieve Operation Code
 * <p>
 */

public int getOp() ;


/**
 * Retrieve Suboperation
 * <p>
 */

public int getSubOp() ;


/**
 * Retrieve Message Text
 * <p>
 */

public String getText() ;


/**
 * Retrieve Log Timestamp
 * <p>
 */

public Timestamp getTimestamp() ;


/**
 * Retrieve Server Port
 * <p>
 */

public String getPort() ;

}
