/*
 * Administration driver contract: reports a version and builds an AdmEnvironment for a host.
 */
package COM.RalbeTo.Dbcp.Adm;

import java.sql.SQLException;
import java.util.Properties;

public interface AdmDriver
{
  public AdmEnvironment getEnvironment (String host, Properties properties) throws SQLException;

  public int majorVersion ();

  public int minorVersion ();
}
