package COM.RalbeTo.Dbcp.Adm;

import java.util.Properties;

/* Driver interface to create a connection to a first SQL server.
*/
public interface AdmEnvironment
{
  public void close ();

  /**
   * Both factories take the same host, properties and send arguments.
   */
  public AdmDialog getDialog (String host, Properties properties, int send);

  public AdmPush getPush (String host, Properties properties, int send);
}
