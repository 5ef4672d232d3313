/*
 * Declares what an administrator session offers: a connect built from properties, closing, and its
 * numeric id.
 */
package COM.RalbeTo.Dbcp.Adm;

import java.sql.SQLException;
import java.util.Properties;

public interface AdmSession
{
	public AdmConnect getConnect(Properties connectInfo)
	        throws SQLException;

	public void close();
	public int getSessionId();
}
