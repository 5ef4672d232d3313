package COM.RalbeTo.Dbcp;

/**
 * <code>DbcpException</code> provides error handling information.<br>
 * <P>
 * Each <code>DbcpException</code> carries:
 * <UL>
 * <LI>Reason - Short description of exception.
 * <LI>SQLState - ODBC/ISO SQL state code.
 * <LI>VendorCode - Engine specific error code.
 * </UL>
 * <P>
 * The static <code>exception</code> methods map local error codes and
 * server link messages (<code>LinkMessage</code>) to these values.
 * Exceptions may be chained with <code>setNextException()</code>.
 */

public class DbcpException extends Exception {

	// Local Connection Error Codes 
	public static final int ER_CONNECT_UNABLE = 1;			//Could not connect
	public static final int ER_CONNECT_USER = 2;			//Invalid authorization
	public static final int ER_RESULTSET_CLOSED = 3;		//ResultSet has been closed
	public static final int ER_GENERAL = 4;					//General Error
	public static final int ER_FUNCTION_SEQ = 5;			//Sequence Error
	public static final int ER_NOT_SUPPORTED = 6;			//Function Not Supported
	public static final int ER_NOT_CAPABLE = 7;				//Incapable Function
	public static final int ER_INVALID_INDEX = 8;			//Descriptor Index Invalid
	public static final int ER_INVALID_SQL_TYPE = 9;		//SQL Type Invalid
	public static final int ER_INCONSISTENT_DATA = 10;		//Descriptor inconsistent
	public static final int ER_SYNTAX = 11;					//Syntax error or Access Violation
	public static final int ER_CONNECT_FAILURE = 12;		//Connect Failure
	public static final int ER_CONNECT_INUSE = 13;			//Connect in use
	public static final int ER_INSERT_LIST = 14;			//Insert Value List
	public static final int ER_TABLE_DEGREE = 15;			//Degree in Derived Table
	public static final int ER_TABLE_NOT_FOUND = 16;		//Table Not Found
	public static final int ER_COLUMN_NOT_FOUND = 17;		//Column Not Found
	public static final int ER_ASSIGNMENT = 18;				//Error in Assignment
	public static final int ER_ACCESS = 19;					//Access Denied
	public static final int ER_DATETIME_OVERFLOW = 20;		//Field Overflow
	public static final int ER_INTEGRITY = 21;				//Integrity Violation
	public static final int ER_SERIALIZATION = 22;			//Serialization Error
	public static final int ER_INDEX_NOT_FOUND = 23;		//Index Not Found
	public static final int ER_DUPLICATE_TABLE = 25;		//Duplicate Table
	public static final int ER_DUPLICATE_COLUMN = 26;		//Duplicate Column
	public static final int ER_DUPLICATE_INDEX = 27;		//Duplicate Index
	public static final int ER_CONNECT_CLOSED = 28;			//Connection Closed
	public static final int ER_COLUMN_NUMBER = 29;			//Column Number
	public static final int ER_SCOPE_TYPE = 30;				//Scope Type
	public static final int ER_ROLLBACK = 31;				//Transaction is rolled back
	public static final int ER_DISCONNECT = 32;				//Disconnect Error
	public static final int ER_SCROLL_OPTION = 33;			//Scroll Option
	public static final int ER_CONCUR_OPTION = 34;			//Concurrency Option
	public static final int ER_QUERY_TIMEOUT = 35;			//Query Timeout
	public static final int ER_CONN_TIMEOUT = 36;			//Connection Timeout
	public static final int ER_NULL = 37; 					//Invalid use of null pointer
	public static final int ER_CHECK = 38; 					//WITH CHECK OPTION violation
	public static final int ER_CANCEL = 39; 	  			//Operation canceled
	// Query timeout state
	static public final String STATE_QUERY_TIMEOUT = "HYT00"; 

	// Database Error Codes
	public static final int DB_PEOF = 1;					//At end-of-file
	public static final int DB_NORECORD = 1;				//Record/File not found
	public static final int DB_DUPLICATE = 4;				//Duplicate key (index)
	public static final int DB_NOLOCK = 5;					//No locks availible
	public static final int DB_ROLLBACK = 6;				//Transaction rolled back
	public static final int DB_CANCEL = 7;					//Cancel set for command
	public static final int DB_CHECK = 8;					//Check option violated
	public static final int DB_DATA_SUBSTR = 9;				//Substring field overflow
	public static final int DB_DATA_TRIM = 10;				//String trimmed on assignment
	public static final int DB_DATA_DATETIME_OVFLOW= 11;	//Datetime field overflow
	public static final int DB_DATA_INTERVAL_OVFLOW= 12;	//Interval field overflow
	public static final int DB_RESTRICTED = 16;				//Restricted drop condition
	public static final int DB_NOTNULL = 32;				//Cannot put NULL to column
	public static final int DB_LOCKED = 64;					//Record already Locked
	public static final int DB_SINGLE = 128;				//Subquery returned > 1 row
	public static final int DB_ABORT = 127;					//Restricted Operation

	public static final int DB_FILE = 129;					//File System Error
	public static final int DB_INDEX = 130;					//Index is Corrupt
	public static final int DB_RECOVER = 131;
	public static final int DB_REMOVE = 132;
	public static final int DB_QUERY = 133;
	public static final int DB_CONNECT_UID = 134;
	public static final int DB_CONNECT_PWD = 135;
	public static final int DB_CONNECT_DB = 136;
	public static final int DB_CORRUPT = 137;				//Dictionary is Corrupt
	public static final int DB_INVALID_LOCATOR = 138;		//Invalid LOB Locator
	public static final int DB_CONNECT_CAT = 139;
	public static final int DB_METHOD_EXCEPTION = 140;		//Method.invoke exception
	public static final int DB_METHOD_ERROR = 141;			//Method.invoke error
	public static final int DB_OBJECT_EXCEPTION = 142;		//UncheckedObject exception
	public static final int DB_CAST_OBJECT_EXCEPTION = 143;	//CastObject error
	public static final int DB_CATALOG_CORRUPT = 144;		//Catalog can't be opened,corrupt
	public static final int DB_OBJECT_INVALID = 145;		//Invalid object update/delete
	//Additional Error Codes
	public static final int DB_FORCE_ROLLBACK = 146;
	public static final int DB_ENGINE_ERROR = 147;
	public static final int DB_FILE_CLOSED = 148;			//File not available
	public static final int DB_FILE_DROPPED = 149;			//File has been dropped
	public static final int DB_FILE_NOT_AVAILABLE = 100;	//DB_RC, File System not available
	public static final int DB_CACHE_NOT_AVAILABLE = 101;	//DB_RC, Cache not available
	public static final int DB_UPGRADE_REQUIRED = 102;		//DB_RC, Database upgrade required
	public static final int DB_CANCEL_STNT = 103;			//DB_RC, Canceling Stnt Task
	public static final int DB_KILL_SESSION = 104;			//DB_RC, Ending Session
	public static final int DB_OUT_OF_MEMORY = 105;			//DB_RC, Out of Memory
	public static final int DB_ILLEGAL_ACCESS = 106;		//DB_RC, Illegal Access
	public static final int DB_CONTEXT = 107;				//DB_RC, Invalid Context
	public static final int DB_RECURSIVE_LOOP = 108;		//DB_RC, Loop in Recursion
	public static final int DB_GENERAL = 109;				//DB_RC, General Failure
	public static final int DB_SYNTAX = 110;				//DB_RC, Invalid SQL Statement
	public static final int DB_CONNECT = 111;				//DB_RC, Connection failed
	public static final int DB_TIMEOUT_CONN = 112;			//DB_RC, CONNECT Timeout
	public static final int DB_TIMEOUT_QUERY = 113;			//DB_RC, Query Timeout
	public static final int DB_XA_NOTACTIVE = 114;			//DB_RC, XA Transaction Not Active
	public static final int DB_XA_TRANSACTION = 115;		//DB_RC, XA Transaction Invalid
	public static final int DB_TRANS_MODE = 116;			//DB_TRANSACTION, Invalid commit
	public static final int DB_DDL = 150;					//DB_RC, Schema Operation

	/**
	* Reason text, SQL state and vendor code of this exception, and the
	* next exception in the chain.
	*/
	protected String reason;
	protected String sqlState;
	protected int vendorCode;
	protected DbcpException exceptionChain = null;


	/**
	* Constructs a <code>DbcpException</code> object with the reason,
	* SQL state and vendor code set to supplied values.
	* @param reason Exception reason
	* @param sqlState Exception state picked from ODBC list
	* @param vendorCode Engine error code
	*/
	public DbcpException (String reason, String sqlState, int vendorCode) {
		// The reason is stored both as the Exception message and in its own field.
		super(reason);
		this.reason = reason;
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
	}  // END constructor

	/**
	* Generates an <code>DbcpException</code> object.
	* @param errorCode exception error code
	* @return DBCPDriver exception with Reason,VendorCode and SQLState set
	*/
	public static DbcpException exception (int errorCode) {
		// This uses vendor code 0 and the standard reason text for the code.
		return exception (errorCode, 0, null);
	}  // END exception

	/**
	* Generates an JDBC <code>DbcpException</code> object.
	* @param errorCode exception error code
	* @param vendorCode vendor exception information
	* @return DBCPDriver exception
	*/
	public static DbcpException exception (int errorCode, int vendorCode) {
		return exception (errorCode, vendorCode, null);
	}  // END exception

	/**
	* Generates an JDBC <code>DbcpException</code> object.
	* @param errorCode exception error code
	* @param vendorCode vendor exception information
	* @param message reason text; the standard reason is used when null
	* @return DBCPDriver exception
	*/
	public static DbcpException exception (int errorCode, int vendorCode, String message) {
		String sqlState;
		String reason;
		switch (errorCode) {
			case ER_GENERAL:						//General Error
				sqlState = "HY000";
				reason = "General error";
				break;
			case ER_FUNCTION_SEQ:
				sqlState = "HY010";
				reason = "Function sequence error";
				break;
			case ER_NOT_SUPPORTED:
				sqlState = "IM001";
				reason = "Driver does not support this function";
				break;
			case ER_NOT_CAPABLE:
				sqlState = "HYC00";
				reason = "Driver not capable";
				break;
			case ER_INVALID_INDEX:
				sqlState = "07009";
				reason = "Invalid descriptor index";
				break;
			case ER_INVALID_SQL_TYPE:
				sqlState = "HY004";
				reason = "Invalid SQL data type";
				break;
			case ER_INCONSISTENT_DATA:
				sqlState = "HY021";
				reason = "Inconsistent descriptor information";
				break;
			case ER_SYNTAX:
				sqlState = "42000";
				reason = "Syntax error or access violation";
				break;
			case ER_CONNECT_UNABLE:					//Database not found,Invalid Name
				sqlState = "08001";
				reason = "Client unable to establish connection";
				break;
			case ER_CONNECT_USER:					//Insufficient privilege 
				sqlState = "28000";
				reason = "Invalid authorization string";
				break;
			case ER_CONNECT_FAILURE:				//Server rejected the connection
				sqlState = "08004";
				reason = "Server rejected the connection";
				break;
			case ER_CONNECT_INUSE:					//Connection name in use
				sqlState = "08002";
				reason = "Connection name in use (Run Recovery to unlock database)";
				break;
			case ER_INSERT_LIST:					//Number of input values do not match
				sqlState = "21S01";
				reason = "Insert value list does not match column list";
				break;
			case ER_TABLE_DEGREE:					//Number of input/output values do not match
				sqlState = "21S02";
				reason = "Degree of derived table does not match column list";
				break;
			case ER_TABLE_NOT_FOUND:				//Table name not found
				sqlState = "42S02";
				reason = "Base table or view not found";
				break;
			case ER_COLUMN_NOT_FOUND:				//Column name not found
				sqlState = "42S22";
				reason = "Column not found";
				break;
			case ER_ASSIGNMENT:					//Assignment error
				sqlState = "22005";
				reason = "Error in length assignment";
				break;
			// ER_ACCESS shares SQL state 42000 and the reason text with ER_SYNTAX, so callers can
			// tell them apart only by vendor code.
			case ER_ACCESS:						//Access denied
				sqlState = "42000";
				reason = "Syntax error or access violation";
				break;
			case ER_NULL:						//Invalid use of null pointer
				sqlState = "HY009";
				reason = "Invalid use of null pointer";
				break;
			case ER_DATETIME_OVERFLOW:				//Field Overflow
				sqlState = "22008";
				reason = "Datetime field overflow";
				break;
			case ER_INTEGRITY:					//Integrity violation
				sqlState = "23000";
				reason = "Integrity constraint violation";
				break;
			case ER_SERIALIZATION:				//Update Aborted
				sqlState = "40001";
				reason = "Serialization failure";
				break;
			case ER_INDEX_NOT_FOUND:
				sqlState = "42S12";
				reason = "Index not found";
				break;
			case ER_DUPLICATE_TABLE:				//References duplicate entry
				sqlState = "42S01";
				reason = "Base table or view already exists";
				break;
			case ER_DUPLICATE_COLUMN:
				sqlState = "42S21";
				reason = "Column already exists";
				break;
			case ER_DUPLICATE_INDEX:
				sqlState = "42S11";
				reason = "Index already exists";
				break;
			case ER_CONNECT_CLOSED:					//Connection does not exist
				sqlState = "08003";
				reason = "Connection does not exist";
				break;
			case ER_COLUMN_NUMBER:					//Invalid column number
				sqlState = "HY002";
				reason = "Invalid column number";
				break;
			case ER_SCOPE_TYPE:						//Invalid scope type
				sqlState = "HY098";
				reason = "Scope type out of range";
				break;
			case ER_ROLLBACK:						//Rollback on error
				sqlState = "25S03";
				reason = "Transaction is rolled back";
				break;
			case ER_CANCEL:							//User Cancel
				sqlState = "HY008";
				reason = "Operation canceled";
				break;
			case ER_CHECK:							//WITH CHECK OPTION violation
				sqlState = "44000";
				reason = "WITH CHECK OPTION violation";
				break;
			case ER_DISCONNECT:						//Disconnect error
				sqlState = "01002";
				reason = "Disconnect error";
				break;
			case ER_SCROLL_OPTION:						//Scroll Option
				sqlState = "HY107";
				reason = "Scroll option out of range";
				break;
			case ER_CONCUR_OPTION:					//Concurrency Option
				sqlState = "HY108";
				reason = "Concurrency option out of range";
				break;
			case ER_QUERY_TIMEOUT:					//Query timeout expired
				sqlState = STATE_QUERY_TIMEOUT;
				reason = "Timeout expired";
				break;
			case ER_CONN_TIMEOUT:					//Connection timeout expired
				sqlState = "HYT01";
				reason = "Connection timeout expired";
				break;
			// Codes with no case of their own (including ER_DISCONNECT's neighbours like 24, or
			// any unknown value) fall back to HY000 "General error".
			default:
				sqlState = "HY000";
				reason = "General error";
				break;
		}
		// A non-null message replaces the standard reason text, but the sqlState is always the one
		// picked by the switch. An empty message counts as non-null.
		DbcpException exception = new DbcpException(message != null ? message : reason, sqlState, vendorCode);	
		return exception;
	}  // END exception


	/**
	* Generates an JDBC <code>DbcpException</code> object with the
	* given reason text.
	* @param errorCode exception error code
	* @param message reason text
	* @return DBCPDriver exception
	*/
	public static DbcpException exception (int errorCode, String message) {
		// The vendor code is 0; a null message falls back to the standard reason.
		return exception( errorCode, 0,message);
	}  // END exception    


	/**
	* Generates an JDBC <code>DbcpException</code> object. A missing link
	* message or a link message with operation 1 is translated from the
	* server data; otherwise the given error code is used.
	* @param errorCode exception error code
	* @param ex link message from the server
	* @return DBCPDriver exception
	*/
	public static DbcpException exception (int errorCode, LinkMessage ex) {
		// A null message or operation 1 is translated from server data. Any other operation
		// discards the message contents and only errorCode is used, with vendor code 0.
		if (ex == null || ex.op == 1)
			return exception (ex);
		else
			return exception (errorCode);
	}	// END exception


	/**
	* Generates an JDBC <code>DbcpException</code> object from a server
	* link message. The server result codes are translated into an error
	* code, a vendor code and a reason text.
	* @param ex link message from the server
	* @return DBCPDriver exception
	*/
	public static DbcpException exception (LinkMessage ex) {
		String exceptionText = null;
		// A missing reply is reported as ER_GENERAL with a fixed text instead of failing on ex.
		if (ex == null) 
			return (exception (ER_GENERAL, "Server not responding"));
		int exceptionId = ex.id;
		// The id used below is normally ex.id. Operation 3 reads the id from the next data item,
		// which consumes it from the message. Operation 69 forces id 15 so the abort is decoded as
		// a result record.
		switch(ex.op) {
			case 3 :								//Exception id carried in the data
				exceptionId = ((Number)ex.getData()).intValue();
				break;
			case 69 :								//Abort
				exceptionId = 15;
				break;
			default:
				break;
		}
		int vendorCode;
		int errorCode;
		switch(exceptionId) {
			case 15 :
			case 25 : {								//Server result record (25 = mirror)
				// A result record with no payload yields a plain general error with vendor code 0.
				// The <Abort>/<Mirror> prefixes below are skipped in that case.
				if (!ex.more())
					return exception(ER_GENERAL, 0, null);
				// The read order is fixed by the message layout and must not be changed. First
				// come the result code array (vendor code at [0], position at [2]), then the
				// result type, then two items that are skipped, then an optional string argument
				// array. An empty code array throws here.
				int resultCodes[] = (int[])ex.getArr();
				vendorCode = resultCodes[0];
				int resultType = ((Number)ex.getData()).intValue();
				ex.getData();
				ex.getData();
				String argArray[] = null;
				if( ex.more() )
					argArray = (String[])ex.getArr();

				switch( resultType ) {
					case 1 : {						//Error compiling query
						// Element [2] holds a position for the error text; it is shown only when
						// present and positive, for example " at 17".
						if (resultCodes.length > 2 && resultCodes[2] > 0)
							exceptionText = " at " + resultCodes[2];
						else
							exceptionText = "";
						// ER_SYNTAX and the "Syntax error" prefix are the defaults for type 1.
						// Each vendor case may override either one, and unknown codes keep the
						// defaults with just the position text.
						errorCode = ER_SYNTAX;
						String prefix = "Syntax error";
						switch( vendorCode ) {
							case 2:
								exceptionText = exceptionText + "; Unmatched quotes (')";
								break;
							case 3:
								errorCode = ER_ASSIGNMENT;
								exceptionText = exceptionText + "; Data type incompatibility";
								prefix = "Semantic error";
								break;
							case 4:
								exceptionText = exceptionText + "; All CASE results are NULL (mark)";
								prefix = "Semantic error";
								break;
							case 6:
								exceptionText = exceptionText + "; Unmatched double quotes or embedded single quote";
								break;
							case 7:
								exceptionText = exceptionText + "; Invalid format for number: " + getString( argArray, 0 );
								break;
							case 10:
								exceptionText = exceptionText + "; Operation not currently supported";
								break;
							case 31:
								errorCode = ER_DATETIME_OVERFLOW;
								exceptionText = exceptionText + "; Invalid datetime literal";
								break;
							case 51:
								errorCode = ER_TABLE_NOT_FOUND;
								exceptionText = exceptionText + "; Table or view name not found: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 52:
							case 59:
								errorCode = ER_COLUMN_NOT_FOUND;
								exceptionText = exceptionText + "; Column name not found: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 54:
								exceptionText = exceptionText + "; Table is not updatable";
								prefix = "Semantic error";
								break;
							case 55:
								exceptionText = exceptionText + "; UPDATE/DELETE/INSERT table self-reference in subquery: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 56:
								exceptionText = exceptionText + "; Columns in UNION don't match in type";
								prefix = "Semantic error";
								break;
							case 57:
								exceptionText = exceptionText + "; # of columns in UNION don't match";
								prefix = "Semantic error";
								break;
							case 58:
								errorCode = ER_ACCESS;
								// A null text makes the final exception(...) call use the standard
								// reason of the chosen error code, and the prefix is not added.
								exceptionText = null;
								break;
							case 77:
								exceptionText = exceptionText + "; Set functions with different DISTINCT operands";
								prefix = "Semantic error";
								break;
							case 80:
								errorCode = ER_INSERT_LIST;
								exceptionText = null;
								break;
							case 81:
								exceptionText = exceptionText + "; Non-null column not assigned value in INSERT";
								prefix = "Semantic error";
								break;
							case 101:
							case 102:
								errorCode = ER_TABLE_DEGREE;
								exceptionText = null;
								break;
							case 104:
								exceptionText = exceptionText + "; Invalid column number in ORDER BY: " + getString( argArray, 0 );
								prefix = "Semantic error";
								break;
							case 105:
								exceptionText = exceptionText + "; Improper use of Set Function";
								prefix = "Semantic error";
								break;
							case 106:
								exceptionText = exceptionText + "; Subquery must be single column";
								prefix = "Semantic error";
								break;
							case 111:
								errorCode = ER_ACCESS;
								exceptionText = exceptionText + "; Unable to load class: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 112:
								exceptionText = exceptionText + "; Qualifier expression for Method must evaluate to database object";
								prefix = "Semantic error";
								break;
							case 113:
								exceptionText = exceptionText + "; Ambiguous Method Reference";
								prefix = "Semantic error";
								break;
							case 114:
								exceptionText = exceptionText + "; No Matching Method Found: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 115:
								exceptionText = exceptionText + "; Method does not Return a Value: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 116:
								exceptionText = exceptionText + "; No Matching Constructor Found: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 117:
								exceptionText = exceptionText + "; Ambiguous Constructor Reference: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 119:
								exceptionText = exceptionText + "; Referenced Java Class not defined in Database: " + qualifiedName(argArray);
								prefix = "Semantic error";
								break;
							case 120:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Operation not Allowed on Class: " + qualifiedName(argArray);
								break;
							case 121:
								errorCode = ER_GENERAL;
								// This case replaces the position text instead of appending to it.
								exceptionText = "; Install latest version";
								prefix = "Unable to Upgrade Database";
								break;
							case 122:
								exceptionText = exceptionText + "; Subject of INHERITS must be Java Object";
								prefix = "Semantic error";
								break;
							case 123:
								exceptionText = exceptionText + "; Subject never INHERITS from specified Java Class";
								prefix = "Semantic error";
								break;
							case 124:
								exceptionText = exceptionText + "; Subject can't be CAST to specified Java Class";
								prefix = "Semantic error";
								break;
							case 125:
								exceptionText = exceptionText + "; Method does not return a value";
								prefix = "Semantic error";
								break;
							case 126:
								exceptionText = exceptionText + "; Database Classes are not supported in this configuration";
								prefix = "Semantic error";
								break;
							case 127:
								exceptionText = exceptionText + "; Update Operations not allowed in Readonly Database";
								prefix = "Semantic error";
								break;
							case 128:
								exceptionText = exceptionText + "; DDL Operations not allowed in Readonly Database";
								prefix = "Semantic error";
								break;
							case 129:
								exceptionText = exceptionText + "; DDL Operations require catalog to match catalog for user schema";
								prefix = "Semantic error";
								break;
							case 130:
								exceptionText = exceptionText + "; Operation not currently supported";
								prefix = "Semantic error";
								break;
							case 131:
								exceptionText = exceptionText + "; Construct not valid in this context";
								prefix = "Semantic error";
								break;
							default:
								break;
						}
						// The prefix goes only in front of a built text. For example, vendor 51 at
						// position 17 with args {"T","S"} gives "Semantic error at 17; Table or
						// view name not found: S.T".
						if (exceptionText != null)
							exceptionText = prefix + exceptionText;
						break;
					}

					case 2 : {						//Database result code
						// Two more items are skipped for database result codes before the text is
						// chosen; the order matches what the server sends.
						ex.getData();
						ex.getData();
						// This text is the fallback for vendor codes that reach default, with
						// errorCode ER_GENERAL and the vendor code kept.
						exceptionText = "General error:" + getString(argArray, 0);
						switch( vendorCode ) {
							case 1:
							case DB_CORRUPT:
								errorCode = ER_GENERAL;
								exceptionText = "Corrupt Database File: " + getString( argArray, 0 );
								break;
							case DB_DUPLICATE:
								errorCode = ER_INTEGRITY;
								exceptionText = null;
								break;
							case DB_NOLOCK:
							case DB_LOCKED:
								errorCode = ER_SERIALIZATION;
								exceptionText = null;
								break;
							case DB_ROLLBACK:
								errorCode = ER_ROLLBACK;
								exceptionText = null;
								break;
							case DB_CHECK:
								errorCode = ER_CHECK;
								exceptionText = null;
								break;
							case DB_DATA_DATETIME_OVFLOW:
							case DB_DATA_INTERVAL_OVFLOW:
								errorCode = ER_DATETIME_OVERFLOW;
								exceptionText = null;
								break;
							case DB_RESTRICTED: {
								errorCode = ER_INTEGRITY;
								String text = getString(argArray, 0);
								// An empty argument gives null so that the standard integrity
								// reason is used.
								exceptionText = text.equals("") ? null : text;
								break;
							}
							case DB_NOTNULL:
								errorCode = ER_INTEGRITY;
								exceptionText = "NOT NULL Violation";	//		NULL constraint violated
								break;
							case DB_FILE_NOT_AVAILABLE:		//DB_RC, File System not available
								errorCode = ER_GENERAL;
								exceptionText = "External File Routines not installed";
								break;
							case DB_CACHE_NOT_AVAILABLE:		//DB_RC, Cache not available
								errorCode = ER_GENERAL;
								exceptionText = "File Caching Routines not installed";
								break;
							case DB_UPGRADE_REQUIRED:
								errorCode = ER_GENERAL;
								exceptionText = "Database upgrade required; use DISK mode";
								break;
							case DB_CANCEL_STNT:		//DB_RC, Canceling Stnt Task
								exceptionText = null;
								errorCode = ER_CANCEL;
								break;
							case DB_OUT_OF_MEMORY:
							case DB_ENGINE_ERROR:
								errorCode = ER_GENERAL;
								exceptionText = "Operation Failed; Internal Error: " + getString( argArray, 0 );
								break;
							case DB_ILLEGAL_ACCESS:
								errorCode = ER_GENERAL;
								exceptionText = "Illegal operation for this configuration: " + getString( argArray, 0 );
								break;
							case DB_CONTEXT:
								errorCode = ER_GENERAL;
								exceptionText = "Operation not valid in this context: " + getString( argArray, 0 );
								break;
							case DB_RECURSIVE_LOOP:
								errorCode = ER_GENERAL;
								exceptionText = "Loop detected in recursive query: " + getString( argArray, 0 );
								break;
							case DB_GENERAL:
								errorCode = ER_GENERAL;
								exceptionText = getString( argArray, 0 );
								break;
							case DB_SYNTAX:
								errorCode = ER_SYNTAX;
								exceptionText = "Syntax error or access violation: " + getString(argArray, 0);
								break;
							case DB_CONNECT:
								errorCode = ER_CONNECT_UNABLE;
								exceptionText = getString(argArray, 0);
								break;
							case DB_TIMEOUT_CONN:
								errorCode = ER_CONN_TIMEOUT;
								exceptionText = getString(argArray, 0);
								break;
							case DB_TIMEOUT_QUERY:
								errorCode = ER_QUERY_TIMEOUT;
								exceptionText = getString(argArray, 0);
								break;
							case DB_XA_NOTACTIVE:
								errorCode = ER_SERIALIZATION;
								exceptionText ="Distributed transaction is not active";
								break;
							case DB_XA_TRANSACTION:
								errorCode = ER_SERIALIZATION;
								exceptionText ="Commit/Rollback not allowed on distributed transaction";
								break;
							case DB_TRANS_MODE:
								errorCode = ER_SERIALIZATION;
								exceptionText = getString(argArray, 0);
								break;
							case DB_SINGLE:
								errorCode = ER_INTEGRITY;
								exceptionText = "Single Value Subquery produced more than 1 row";
								break;
							case DB_FILE:
								errorCode = ER_GENERAL;
								exceptionText = "File System Error:" + getString(argArray, 0);
								// The vendor code is cleared for file system errors, so
								// getErrorCode reports 0.
								vendorCode = 0;
								break;
							case DB_QUERY:
								errorCode = ER_FUNCTION_SEQ;
								exceptionText = null;
								break;
							case DB_CONNECT_UID:				//Invalid User ID
							case DB_CONNECT_PWD:				//Invalid Password
							case DB_CONNECT_DB:					//Invalid Database Path
							case DB_CONNECT_CAT:
								errorCode = ER_CONNECT_FAILURE;
								exceptionText = "Server rejected the connection";
								break;
							case DB_METHOD_EXCEPTION:
								errorCode = ER_GENERAL;
								exceptionText = "Exception thrown by User Java Method: " + getString( argArray, 0 );
								break;
							case DB_METHOD_ERROR:
								errorCode = ER_GENERAL;
								exceptionText = "Error thrown by User Java Method: " + getString( argArray, 0 );
								break;
							case DB_OBJECT_EXCEPTION:
								errorCode = ER_GENERAL;
								exceptionText = "Serialization Failure on User Java Object: " + getString( argArray, 0 );
								break;
							case DB_CAST_OBJECT_EXCEPTION:
								errorCode = ER_GENERAL;
								exceptionText = "Unable to Convert Client Java Object: " + getString( argArray, 0 );
								break;
							case DB_CATALOG_CORRUPT:
								errorCode = ER_CONNECT_FAILURE;
								exceptionText = "Invalid or Corrupt Database Catalog: " + getString(argArray, 0);
								break;
							case DB_OBJECT_INVALID:
								errorCode = ER_GENERAL;
								exceptionText = "Invalid User Java Object: " + getString( argArray, 0 );
								break;
							case DB_FORCE_ROLLBACK:
								errorCode = ER_ROLLBACK;
								exceptionText = null;
								break;
							case DB_FILE_CLOSED:
							case DB_FILE_DROPPED:
								errorCode = ER_GENERAL;
								exceptionText = "Table/Index no longer available: " + getString(argArray, 0);
								break;
							default:
								errorCode = ER_GENERAL;
								break;
						}
						break;
					}

					case 3 :						//Other server error
						// Other server errors are shifted into the 5000 range, for example 12
						// becomes 5012, so they do not collide with database codes.
						vendorCode += 5000;
						errorCode = ER_GENERAL;
						exceptionText = "General error:" + getString(argArray, 0);
						break;

					case 4 :						//Connection state error
						switch( vendorCode ) {
							case 6:
								errorCode = ER_CONNECT_UNABLE;
								vendorCode = 0;
								break;
							case 17:
								errorCode = ER_ROLLBACK;
								// Both branches set the same value, so the operation does not
								// change the outcome.
								switch( ex.op ) {
									case 5:
									case 9:
										exceptionText = null;
										break;
									default:
										exceptionText = null;
										break;
								}
								vendorCode = 0;
								break;
							case 20:
								errorCode = ER_NULL;
								vendorCode = 0;
								break;
							default:
								errorCode = ER_GENERAL;
								break;
						}
						break;

					case 5 : {						//Error compiling DDL
						if (resultCodes.length > 2 && resultCodes[2] > 0)
							exceptionText = " at " + resultCodes[2];
						else
							exceptionText = "";
						errorCode = ER_SYNTAX;
						String prefix = "Semantic error";
						// Map the result code to the message number
						switch( vendorCode ) {
							case 0 :
								break;
							case DB_DUPLICATE :
								vendorCode = 198;
								break;
							case DB_RESTRICTED :
								vendorCode = 199;
								break;
							default :
								if( vendorCode < 0 ) {
									// A negative result code is mapped above 150, for example -3
									// becomes 153, and matched by the next switch. DB_DUPLICATE
									// maps to 198, DB_RESTRICTED to 199, and other positive codes
									// to 150 "not Found". Zero stays 0 and falls to default, which
									// keeps only the position text.
									vendorCode = 150 - vendorCode;
									break;
								}
								vendorCode = 150;
								break;
						}
						switch( vendorCode ) {
							case 150:
								errorCode = ER_TABLE_NOT_FOUND;
								exceptionText = exceptionText + "; Table/view/file not Found: " + qualifiedName(argArray);
								break;
							case 153:
								exceptionText = exceptionText + "; Delete Table must match Reference Table";
								break;
							case 155:
								errorCode = ER_COLUMN_NOT_FOUND;
								exceptionText = exceptionText + "; Key Name must be in Field List: " + qualifiedName( argArray );
								break;
							case 156:
								exceptionText = exceptionText + "; Update Key List must match Reference Key";
								break;
							case 157:
								exceptionText = exceptionText + "; Update Key List must match Reference Key";
								break;
							case 158:
								exceptionText = exceptionText + "; Foreign Key must match type of Reference Key: " + qualifiedName(argArray);
								break;
							case 159:
								exceptionText = exceptionText + "; Primary Key must match type of Reference Key";
								break;
							case 160:
								exceptionText = exceptionText + "; Foreign Key List must match Reference Key";
								break;
							case 161:
								exceptionText = exceptionText + "; Primary Key List must match Reference Key";
								break;
							case 162:
								exceptionText = exceptionText + "; Record Length of Table exceeds System Maximum Size";
								break;
							case 163:
								errorCode = ER_DUPLICATE_COLUMN;
								exceptionText = exceptionText + "; Duplicate Field Name: " + qualifiedName(argArray);
								break;
							case 164:
								errorCode = ER_DUPLICATE_COLUMN;
								exceptionText = exceptionText + "; Duplicate Field Name";
								break;
							case 165:
								exceptionText = exceptionText + "; Unable to create Table";
								break;
							case 166:
								errorCode = ER_DUPLICATE_TABLE;
								exceptionText = exceptionText + "; View Name duplicates existing Table Name";
								break;
							case 167:
								exceptionText = exceptionText + "; Unable to create Index";
								break;
							case 168:
								exceptionText = exceptionText + "; All Update Fields must be Revoked together";
								break;
							case 169:
								exceptionText = exceptionText + "; Cannot Mark Foreign Key when 'NOT NULL'";
								break;
							case 170:
								errorCode = ER_COLUMN_NOT_FOUND;
								exceptionText = exceptionText + "; Index Key Field not Found: " + qualifiedName(argArray);
								break;
							case 171:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Restrict - Table referenced by Foreign Key: " + qualifiedName( argArray );
								break;
							case 172:
								errorCode = ER_TABLE_NOT_FOUND;
								exceptionText = exceptionText + "; Index Table not Found";
								break;
							case 173:
								exceptionText = exceptionText + "; Unable to reindex";
								break;
							case 174:
								exceptionText = exceptionText + "; Total Key Length of Index exceeds System Maximum Size";
								break;
							case 175:
								exceptionText = exceptionText + "; Unnamed Column in View";
								break;
							case 176:
								exceptionText = exceptionText + "; Multiple Primary Keys specified";
								break;
							case 177:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Restrict - table/view referenced by another view";
								break;
							case 178:
								errorCode = ER_INDEX_NOT_FOUND;
								exceptionText = exceptionText + "; Index not found: " + qualifiedName(argArray);
								break;
							case 179:
								errorCode = ER_DUPLICATE_INDEX;
								exceptionText = exceptionText + "; Duplicate index name";
								break;
							case 180:
								exceptionText = exceptionText + "; Redundant uniqueness constraints";
								break;
							case 181:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Invalid Schema Name: " + qualifiedName(argArray);
								break;
							case 182:
								errorCode = ER_DUPLICATE_INDEX;
								exceptionText = exceptionText + "; Duplicate index name: " + qualifiedName(argArray);
								break;
							case 183:
								exceptionText = exceptionText + "; Foreign Key contained in Primary Key in self-reference";
								break;
							case 184:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Only Base Tables can be Referenced: " + qualifiedName(argArray);
								break;
							case 185:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Only Base Tables can be Indexed: " + qualifiedName(argArray);
								break;
							case 186:
								exceptionText = exceptionText + "; Drop Table invalid for View: " + qualifiedName(argArray);
								break;
							case 187:
								exceptionText = exceptionText + "; Drop View invalid for Base Table: " + qualifiedName(argArray);
								break;
							case 188:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; View must be updatable for WITH CHECK OPTION: " + qualifiedName(argArray);
								break;
							case 189:
								errorCode = ER_DUPLICATE_TABLE;
								exceptionText = exceptionText + "; Table Name duplicates existing Table Name: " + qualifiedName(argArray);
								break;
							case 190:
								errorCode = ER_ACCESS;
								exceptionText = exceptionText + "; Index Key Field must be a Searchable Java Object: " + qualifiedName(argArray);
								break;
							case 191:
								errorCode = ER_ACCESS;
								exceptionText = exceptionText + "; Unable to load class/interface: " + qualifiedName(argArray);
								break;
							case 192:
								exceptionText = exceptionText + "; Database Class Name must Match Base Name of Java Class (Ignoring Case): " + qualifiedName(argArray);
								break;
							case 193:
								exceptionText = exceptionText + "; Duplicate Class Name: " + qualifiedName(argArray);
								break;
							case 194:
								exceptionText = exceptionText + "; Column Object must be Persistent: " + qualifiedName(argArray);
								break;
							case 195:
								exceptionText = exceptionText + "; Built-In Classes may not be Used: " + getString( argArray, 0 );
								break;
							case 196:
								exceptionText = exceptionText + "; No Qualifying Foreign Keys Found: " + getString( argArray, 0 );
								break;
							case 197:
								exceptionText = exceptionText + "; Operation not supported in this configuration";
								break;
							case 198:
								errorCode = ER_DUPLICATE_TABLE;
								exceptionText = exceptionText + "; Duplicate Data Found";
								break;
							case 199:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Operation is Restricted";
								break;
							case 201:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Operation is Restricted";
								break;
							case 202:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Restrict - table/view defined for schema";
								break;
							case 203:
								errorCode = ER_ACCESS;
								exceptionText = exceptionText + "; Can't DROP Active User/Schema";
								break;
							case 204:
								errorCode = ER_GENERAL;
								// This case appends with no "; " separator and clears the prefix,
								// so the text is the position text followed directly by "Failure
								// to Update User".
								exceptionText = exceptionText + "Failure to Update User";
								prefix = "";
								break;
							case 205:
								exceptionText = exceptionText + "; invalid inherited class/interface for physical class";
								break;
							case 206:
								exceptionText = exceptionText + "; INHERITS class/interface not in physical class";
								break;
							case 207:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Restrict - class/domain referenced by view/class";
								break;
							case 208:
								exceptionText = exceptionText + "; INHERITS class not found: " + qualifiedName(argArray);
								break;
							case 209:
								errorCode = ER_INTEGRITY;
								exceptionText = exceptionText + "; Restrict - class/domain defined for schema";
								break;
							case 210:
								exceptionText = exceptionText + "; Duplicate column name referenced: " + getString( argArray, 0 );
								break;
							case 211:
								exceptionText = exceptionText + "; Undefined column name: " + getString( argArray, 0 );
								break;
							case 213:
								exceptionText = exceptionText + "; Undefined user name: " + getString( argArray, 0 );
								break;
							case 214:
								exceptionText = exceptionText + "; All privileges were already granted";
								break;
							case 215:
								exceptionText = exceptionText + "; No privileges were found to revoke";
								break;
							case 216:
								exceptionText = exceptionText + "; Can't grant/revoke self: " + getString( argArray, 0 );
								break;
							case 217:
								exceptionText = exceptionText + "; Invalid user name: " + getString( argArray, 0 );
								break;
							case 218:
								exceptionText = exceptionText + "; Duplicate data found for unique index";
								break;
							case 219:
								exceptionText = exceptionText + "; FOR catalog name not defined in Database";
								break;
							case 220:
								exceptionText = exceptionText + "; Multiple Foreign Key definitions for same key set";
								break;
							default:
								break;
						}
						if (exceptionText != null)
							exceptionText = prefix + exceptionText;
						break;
					}

					default:
						// An unknown result type is reported as ER_GENERAL with vendor code
						// exceptionId + 2000, for example 2015 for a normal record.
						vendorCode = exceptionId + 2000;
						errorCode = ER_GENERAL;
						break;
				}
				break;
			}

			case 19 :								//Query timeout
				errorCode = ER_QUERY_TIMEOUT;
				vendorCode = 0;
				break;

			default:
				errorCode = ER_GENERAL;
				// Unrecognised message ids become ER_GENERAL with vendor code id + 1000, for
				// example 1042 for id 42.
				vendorCode = exceptionId + 1000;
				break;
		}  //END  switch(exceptionId)

		// These markers are added even when exceptionText is null, which produces for example
		// "<Abort>null". A mirror abort is not marked <Mirror>, since operation 69 forces id 15.
		if( ex.op == 69)
			exceptionText = "<Abort>" + exceptionText;
		if( exceptionId == 25)
			exceptionText = "<Mirror>" + exceptionText;
	
		// The final mapping to SQL state and reason happens here. A null text leaves the standard
		// reason for errorCode in place.
		return exception(errorCode, vendorCode, exceptionText);
	}  // END exception

	/**
	* Returns the vendor-specific exception code.
	* @return int exception information
	*/
	public int getErrorCode () {
		// This is the vendor code, not the local ER_ code used to build the exception.
		return vendorCode;
	}  // END getErrorCode

	/**
	* Returns the chained exception (if no exception, then null).
	* @return exception chain object
	*/
	public DbcpException getNextException () {
		return exceptionChain;
	}  // END getNextException

	/**
	* Returns the SQLState of the current DbcpException.
	* @return SQLState
	*/
	public java.lang.String getSQLState () {
		return sqlState;
	}  // END getSQLState

	/**
	* Returns individual error item as a string.
	*/
	protected static String getString(String argArray[], int sub) {
		// This never fails on a short or missing argument list. It returns "" when argArray is
		// null or too short, so message texts can always concatenate the result. A negative sub is
		// not guarded.
		return (argArray != null && sub < argArray.length ? argArray[sub] : "");
	}	// END getString()

	/**
	* Returns qualified name of field or class as a single string.
	* The name parts are joined in reverse order.
	*/
	protected static String qualifiedName(String argArray[]) {
		// The parts are inserted at the front, so the last element comes out first. For example
		// {"COL","TAB","SCH"} gives "SCH.TAB.COL". A null array gives an empty string, and a null
		// element shows as "null".
		StringBuffer name = new StringBuffer();
		if (argArray != null) {
			for (int i = 0; i < argArray.length; i++) {
				if (i > 0)
					name.insert(0, ".");
				name.insert(0, argArray[i]);
			}
		}
		return name.toString();
	}	// END qualifiedName()

	/**
	* Appends an exception at the end of the exception chain.
	* @param ex next exception in chain
	*/
	public void setNextException (DbcpException ex) {
		// The added exception's own chain is cut off before it is linked, so appending never
		// carries along a tail that was built elsewhere, and the chain stays a single list that
		// this method controls.
		ex.exceptionChain = null;		  // Detach any chain of the added exception
		// The method recurses down the chain to the last link, so the cost of appending grows with
		// the length of the chain. An exception that is already somewhere in the chain would be
		// re-linked with its tail dropped, and adding it to itself would make a cycle.
		if (exceptionChain == null)
			exceptionChain = ex;
		else 
			exceptionChain.setNextException(ex);
	}	// setNextException()

}  // END DbcpException
