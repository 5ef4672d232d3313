/*
 * Checked exception for Administrator failures, carrying one of the code constants and an optional
 * cause. getMessage maps the code to fixed text and appends the cause's message. log sends the
 * resulting text both to the administrator's fail call and to its log call.
 */
package COM.RalbeTo.Dbcp.Adm;

/* Class used to report local run-time failures during Administrator operation.
 * Maps error code to error text.
*/
public class AdmException extends Exception
{
  public static final int LOCK_DATABASE = 1;
  public static final int CACHE_MODE = 2;
  public static final int RECOVER_REQUIRED = 3;
  public static final int RECOVER_FAILURE = 4;
  public static final int UNDEFINED_CATALOG = 5;
  public static final int DUPLICATE_CATALOG = 6;
  public static final int CLOSE_DOWN = 7;
  public static final int UNKNOWN_HOST = 8;
  public static final int DRIVER_FAILURE = 9;

  /**
   * The cause is kept only in this field and is not passed to Exception's constructor, so getCause
   * returns null.
   */
  protected Throwable exception;

  protected int code;

  public AdmException (int errorCode)
  {
    this(errorCode, null);
  }

  public AdmException (int errorCode, Throwable causeException)
  {
    code = errorCode;
    exception = causeException;
  }

/* Return an appropriate error message for a particular AdmException code.
*/
  public String getMessage ()
  {
  String message;
    switch(code)
    {
      case LOCK_DATABASE:
        message = "Lock Failure";
        break;

      case CACHE_MODE:
        message = "Cache Mode Invalid";
        break;

      case RECOVER_REQUIRED:
        message = "Recovery Required";
        break;

      case UNDEFINED_CATALOG:
        message = "Undefined Catalog Name";
        break;

      case DUPLICATE_CATALOG:
        message = "Duplicate Catalog Name";
        break;

      case CLOSE_DOWN:
        message = "Close Down Failure";
        break;

      case UNKNOWN_HOST:
        message = "Unknown Host";
        break;

      case DRIVER_FAILURE:
        message = "Unable to create driver";
        break;

      default:
        // RECOVER_FAILURE has no case of its own, so it falls here with any other unlisted code.
        message = "Administrator Failure";
        break;
    }

    // With a cause, its message follows a colon; for example, code 1 with a cause message "busy"
    // yields "Lock Failure: busy".
    if(exception != null)
    message += ": " + exception.getMessage ();

    return(message);
  }

  public void log (Administrator admin, long server, Object tableInfo)
  {
    // lastServerError is set to 9 only for RECOVER_REQUIRED; for other codes it is left unchanged.
    if(code == RECOVER_REQUIRED)
    admin.lastServerError = 9L;
  String message = getMessage ();
    // A non-null tableInfo is appended in braces, e.g. "Recovery Required {t1}".
    if(tableInfo != null)
    message += " {" + tableInfo + "}";
    admin.fail (message);
    admin.log (525, server, message);
  }
}
