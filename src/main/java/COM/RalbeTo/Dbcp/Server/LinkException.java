package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ServerException;

/**
 * An exception thrown when a link fails in some way.  The exception
 * includes a number for use in a switch statement, and a message.
 *
 * <ul>
 *  <li>ER_TIMEOUT (1): A timeout occurred</li>
 *  <li>ER_LINK (2): The link is broken</li>
 *  <li>ER_CONNECT (3): Connect failed</li>
 *  <li>ER_CLOSE (4): The link is closed</li>
 *  <li>ER_SERVER (5): A ServerException occurred</li>
 *  <li>ER_THREAD (6): Thread failure</li>
 * </ul>
 *
 * Constructors are provided to wrap a ServerException or
 * another throwable.
 ******************************************************
 */
public class LinkException extends Exception
{

/**
 * A link exception has a number, a message and an optional cause.
 ******************************************************
 */
protected int error = 0;
/**
 * Holds the wrapped cause, only set by the Throwable and ServerException constructors; otherwise
 * null.
 */
protected Throwable exception = null;

/**
 * These codes feed getErrorMessage and switch statements, so existing values must not be
 * renumbered.
 */
public static final int ER_TIMEOUT	= 1;
public static final int ER_LINK	= 2;
public static final int ER_CONNECT = 3;
public static final int ER_CLOSE	= 4;
public static final int ER_SERVER = 5;
public static final int ER_THREAD = 6;

// Constructors
// ------------
public LinkException(int error)	{ this(error, getErrorMessage(error)); }

/**
 * A link exception is created from a number and a message,
 * a throwable, or a Server Exception.
 ******************************************************
 */
public LinkException(int error, String message)
{
	super(message);
	this.error = error;
}
public LinkException(int error, Throwable exception)
{
	// The cause must be non-null, since its message is read before the field is set.
	this(error, "Link Failure: " + exception.getMessage());
	this.exception = exception;
}
public LinkException(ServerException e)
{
	// The message is the server exception's string form, which also covers a null argument as
	// "null".
	this(ER_SERVER, String.valueOf(e));
	this.exception = e;
}

/***********************************
 * Get the error number.
 ******************************************************
 */
public int getError() { return error; }

/***********************************
 * Get a message for a given exception number.
 ******************************************************
 */
public static String getErrorMessage(int error)
{
	String message;
	switch (error)
	{
		// ER_THREAD has no case of its own and falls to the default text.
		case ER_TIMEOUT:		message = "Link Timeout"; break;
		case ER_LINK:		message = "Link Failure"; break;
		case ER_CLOSE:		message = "Link is closed"; break;
		case ER_SERVER:	message = "Server Exception"; break;
		case ER_CONNECT:	message = "Unable to connect"; break;
		default:			message = "Unable to establish link"; break;
	}
	return message;
}

/**
 * Returns null unless a cause was wrapped.
 */
public Throwable getException()
{
	return exception;
}

}
