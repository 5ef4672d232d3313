package COM.RalbeTo.Dbcp.Adm;

/* Interface to manage connection to a first SQL driver.
*/
public interface AdmConnect
{
/* Operation types.
*/
  public static final int ADM_COMMAND = 1;
  /**
   * Operation codes accepted by request.
   */
  public static final int ADM_SHUTDOWN = 2;

/* Close the connection.
*/
  public void close ();

  public int getConnectId ();

/* Return the last error.
*/
  public int getError ();

/* Return the last error text.
*/
  public String getErrorText ();

  /**
   * operation is ADM_COMMAND or ADM_SHUTDOWN. Afterwards getError and getErrorText describe the
   * last failure.
   */
  public String request (int operation, String argument);
}
