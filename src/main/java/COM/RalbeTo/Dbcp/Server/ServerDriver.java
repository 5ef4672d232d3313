package COM.RalbeTo.Dbcp.Server;

/**
 * The ServerDriver interface gets a link driver for an incoming
 * connection and implements methods to close the server.
 ******************************************************
 */
public interface ServerDriver
{
	/**
	 * Returns the driver for the next incoming connection.
	 */
	public LinkDriver accept();
	public void close();
	public String getHostName();
	public String getPhysicalAddress();
	public int getPort();
	public void setEnv(DbcEnvironment env);
}
