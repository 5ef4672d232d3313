package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.DbcLoginUrl;

import java.sql.SQLException;
import java.util.Properties;

/**
 *  Administrators JDBC/FirstSQL driver.
 */

public class DbcpAdmDriver
implements AdmDriver
{ static
  { try
    { AdmManager.registerDriver(new DbcpAdmDriver());
    }
    catch(SQLException err)
    { }
  }

  /**
   * Any URL that DbcLoginUrl accepts gets a fresh environment; other URLs return null so another
   * driver may claim them.
   */
  public AdmEnvironment getEnvironment(String url,Properties info)
  throws SQLException
  { DbcLoginUrl dbcLog=DbcLoginUrl.parseUrl(url);
  	return dbcLog!=null ? new DbcpAdmEnvironment() : null;
  }

  /** The major version of this driver.
   */
  public int majorVersion()
  { return 1;
  }
  
  /** The minor version of this driver.
   */
  public int minorVersion()
  { return 0;
  }
}
