package COM.RalbeTo.Dbcp.Adm;

/** ADM Message
 */


public class AdmMessage extends Message	{


/** Illegal Operation  */
public static final int ADM_ER_OP = 			1;
/** Invalid Argument  */
public static final int ADM_ER_ARG = 			2;
/** Undefined Resource */
public static final int ADM_ER_UNDEFINED = 		3;
/**  Duplicate Resource  */
public static final int ADM_ER_DUPLICATE = 		4;
/** Undefined Command */
public static final int ADM_ER_COMMAND = 		5;
/** Insufficient Privilege */
public static final int ADM_ER_ALLOW = 			6;
/** Prohibit Operation on Self */
public static final int ADM_ER_SELF = 			7;
/** General Failure */
public static final int ADM_ER_UNABLE = 		8;
/** Recovery Required */
public static final int ADM_ER_RECOVERY_REQUIRED = 9;
/** Command Timeout */
public static final int ADM_ER_TIMEOUT =		10;
/** Fatal Server Error */
public static final int ADM_ER_FATAL = 			11;
/** Server Failure */
public static final int ADM_ER_SERVER_FAILURE = 12;
/** Server Exception */
public static final int ADM_ER_SERVER_EXCEPTION = 13;


public int op;
public long mod;
public String string;
/**
 * The constructor does not set this; it stays 0 until assigned.
 */
public long sequence;


private AdmClient adm;


/**
 * Construct ADM Message
 *
 * @param op		Operation Code
 * @param mod		Operation Modifiers
 * @param string	Message Text or Argument
 * @param adm		ADM Client
 */


	public AdmMessage(int op,
					  long mod,
					  String string,
					  AdmClient adm)
		{
		this.op = op;
		this.mod = mod;
		this.string = string;
		this.adm = adm;
		}


/**
 * Retrieve ADM Client
 *
 * @return Message ADM Client	Java Object
 */

	public AdmClient getClient()
		{
		return adm;
		}


/**
 * Retrieve ADM Error Text
 *
 * @param er ADM error code
 *
 * @return ADM Error Text
 */

	public static String getErrorText(int er)
		{
		// Same as passing no exception text, so server exceptions get no suffix.
		return getErrorText(er, null);
		}


/**
 * Retrieve ADM Error Text
 *
 * @param er ADM error code
 * @param ex	exception text appended to server exceptions
 *
 * @return ADM Error Text
 */

public static String getErrorText(int er, String ex)
	{
	String string;
	// Code 0 means success. Any code not listed, including negatives, gets the generic "Operation
	// failed".
	switch (er) {
	case 0  :
		string = "Operation was successful";
		break;
	case ADM_ER_OP:
		string = "Illegal operation";
		break;
	case ADM_ER_ARG:
		string = "Illegal command argument";
		break;
	case ADM_ER_UNDEFINED:
		string = "Resource not found";
		break;
	case ADM_ER_DUPLICATE:
		string = "Resource duplicated";
		break;
	case ADM_ER_COMMAND:
		string = "Command undefined";
		break;
	case ADM_ER_ALLOW:
		string = "Insufficient privileges";
		break;
	case ADM_ER_SELF:
		string = "Illegal operation on self";
		break;
	case ADM_ER_UNABLE:
		string = "Unable to perform";
		break;
	case ADM_ER_RECOVERY_REQUIRED:
		string = "Recovery Required";
		break;
	case ADM_ER_TIMEOUT:
		string = "Command Timeout";
		break;
	case ADM_ER_FATAL:
		string = "Fatal Server Error";
		break;
	case ADM_ER_SERVER_FAILURE:
		string = "Server Failure";
		break;
	case ADM_ER_SERVER_EXCEPTION:
		string = "Server Exception";
		// Only server exceptions append the given text, for example "Server Exception-- " plus the
		// message.
		if (ex != null)
			string += "-- " + ex;
		break;
	default:
		string = "Operation failed";
		}
	return string;
	}


/**
 * Retrieve Administration Privilege Flags
 *
 * @return	Privilege Flags
 */

	public int getPrivileges()
		{
		// A message with no client carries no privileges.
		return adm != null ? adm.getPrivileges() : 0;
		}
	}
