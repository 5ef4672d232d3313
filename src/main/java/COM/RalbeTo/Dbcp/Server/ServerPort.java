/*
 * Groups one ServerHost per driver under a single port name. The hosts share this port's link
 * counter and default catalog, and start, remove and stop are applied to each host in order. Ports
 * compare and hash by name.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ServerLog;

import java.util.Enumeration;
import java.util.Vector;

public class ServerPort
{
	public	String 		portName;

	protected	String	defaultCatalog = null;
	protected	Administrator	adm;
	protected	ServerHost[]	hosts;
	protected	int		linkId = 0;

	public ServerPort (Administrator adm, ServerLog log, String port, Vector drivers)
	{
		this.adm = adm;
		portName = port;
		hosts = new ServerHost[drivers.size ()];
		for (int i = 0; i < hosts.length; i++)
			hosts[i] = new ServerHost (this, this.adm, log, port, (ServerDriver)drivers.elementAt (i));
	}

	public boolean equals (Object obj)
	{
		return portName.equals (obj instanceof ServerPort ? ((ServerPort)
			obj).portName : obj);
	}

	public Object getCatalog (String catalogName)
	{
		return adm.getCatalog (this, catalogName);
	}

	public String getDefaultCatalog ()
	{
		return defaultCatalog;
	}

	public DbcLink getLink (Object identifier)
	{
		DbcLink result = null;

		// Hosts are asked in order and the first non-null link is returned, or null if none has
		// it.
		for (int i = 0; result == null && i < hosts.length; i++)
		{
			result = hosts[i].getLink (identifier);
		}

		return result;
	}

	public Enumeration getLinks ()
	{
		Vector links = new Vector ();

		for (int i = 0; i < hosts.length; i++)
			hosts[i].getLinks (links);

		return links.elements ();
	}

	public String getName ()
	{
		return portName;
	}

	public int hashCode ()
	{
		return portName.hashCode ();
	}

	public int nextLinkId ()
	{
		// Pre-increment, so the first id handed out is 1.
		return	++linkId;
	}

	public synchronized void remove ()
	{
		for (int i = 0; i < hosts.length; i++)
			hosts[i].remove ();
	}

	public void setDefaultCatalog (String catalog)
	{
		defaultCatalog = catalog;
	}

	public synchronized void start ()
	{
		for (int i = 0; i < hosts.length; i++)
			hosts[i].start ();
	}

	public void stop ()
	{
		// remove closes each host's driver first. Each host's stop then repeats remove, which
		// skips the driver once it is null, and joins that host's thread.
		remove ();
		for (int i = 0; i < hosts.length; i++)
			hosts[i].stop ();
	}

	public String toString ()
	{
		return portName;
	}

}
