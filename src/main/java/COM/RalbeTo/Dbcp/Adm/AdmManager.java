/*
 * Keeps a registry of AdmDriver instances in one static Vector and returns an administration
 * environment by asking each driver in registration order. The immediate-administration object is
 * created by reflection from a fixed class name. Every method is static and synchronized, so
 * registration and lookup never interleave.
 */
package COM.RalbeTo.Dbcp.Adm;

/**
 * DBCP Immediate Administration Manager
 */


public class AdmManager
{
private static java.util.Vector drivers = new java.util.Vector();
public  static synchronized AdmImmediate getAdmImmediate()
	{
	try
		{
		// Any exception while loading or instantiating yields null instead of being thrown.
		Object o = Class.forName(ADM_IMMEDIATE).newInstance();
		return (AdmImmediate)o;
		}
	catch(Exception e)
		{}
	return null;
	}

	public static synchronized AdmEnvironment getEnvironment(String jdbcCS,java.util.Properties props) throws java.sql.SQLException
	{
		AdmEnvironment ADME = null;

		for(int i=0; i < drivers.size(); i++)
			{
			AdmDriver driver = (AdmDriver)drivers.elementAt(i);
			ADME=driver.getEnvironment(jdbcCS, props);


			// The first non-null environment wins; with no drivers, or none matching, the result
			// is null.
			if(ADME!=null) break;
			}

		return ADME;
		}

	/**
	 * Register Driver
	 * <p>
	 */

 public static synchronized void registerDriver(AdmDriver driver) throws java.sql.SQLException
 	{
 	// The duplicate check uses equals, so a driver registered twice is kept once.
 	if(!drivers.contains(driver))
 		drivers.addElement(driver);
  	}


	public static final String  ADM_IMMEDIATE = "COM.RalbeTo.Dbcp.Adm.DbcpAdmImmediate";
	}
