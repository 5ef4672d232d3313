/*
 * Contract for immediate administration requests: server startup, join, port start, shutdown and
 * free-text commands. After a failure, getError returns one of the ER_ codes and getErrorText
 * describes it.
 */
package COM.RalbeTo.Dbcp.Adm;

import java.util.Properties;

public interface AdmImmediate
{
  public static final int CATALOG_RECOVER = 1;

  public static final int SERVER_CATALOG_DEFAULT = 1;

/* Error codes.
*/
  public static final int ER_OP = 1;
  public static final int ER_ARG = 2;
  public static final int ER_UNDEFINED = 3;
  public static final int ER_DUPLICATE = 4;
  public static final int ER_COMMAND = 5;
  public static final int ER_ALLOW = 6;
  public static final int ER_SELF = 7;
  public static final int ER_UNABLE = 8;
  public static final int ER_RECOVERY_REQUIRED = 9;

  public int getError ();

  public String getErrorText ();

  public String getSignOn ();

  public int joinServer ();

  public String request (String command);

  public int shutdownServer ();

  public int startPort (String port);

  /**
   * Unlike the other operations, this reports success as a boolean rather than an int code.
   */
  public boolean startupServer(String primary, AdmDescr[] master, AdmDescr[] standby, Properties properties);
}
