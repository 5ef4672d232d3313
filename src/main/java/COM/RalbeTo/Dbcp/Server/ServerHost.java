/*
 * Runs one accept loop per server driver: run takes each connection from the driver and hands it
 * to a new ServerSender thread, and getLink later turns a sender's opening messages into an SQL,
 * administration or journal link kept in the inherited link table. Catalog lookups and link
 * numbering go to the owning ServerPort, while logging, tracing, failures and thread bookkeeping
 * go to the Administrator and ServerLog. start must run before any connection is accepted; remove
 * clears the volatile driver so the loop ends, and stop then joins the thread.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.Dbcp.Adm.AdmControl;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.ServerLog;
import COM.RalbeTo.Dbcp.ServerMessage;

import java.util.Vector;

// one thread that accepts connections for a network port (at an IP address)
// and starts a sender for each accepted connection
public class ServerHost
		extends ServerEnvironment implements Runnable
{
	public Administrator adm;
	public ServerPort parent;

	public String portName;

	/**
	 * Volatile so the accept loop in run sees the null that remove sets from another thread.
	 */
	volatile	ServerDriver	driver;
	ServerLog		log;

	protected Thread thread = null;
	protected String fullName;

	public ServerHost (ServerPort parent, Administrator adm, ServerLog log,
					   String port, ServerDriver driver)
	{
		this.parent = parent;
		this.adm = adm;
		this.log = log;
		this.portName = port;
		this.driver = driver;

		// fullName becomes host:port, or just the port name when the driver reports no host.
		driver.setEnv (this);
		fullName = this.driver.getHostName();

		fullName = fullName != null ? fullName + ":" + portName : this.portName;
	}

	public void dm (byte[] data, int offset, int len)
	{
		if (adm.debugOut != null) Value.dm (adm.debugOut, data, offset, len);
	}

	public void fail (int caller, int select, Throwable th)
	{
		adm.fail (portName, caller, th);
	}

	public Object getCatalog (String catalogName)
	{
		return parent.getCatalog (catalogName);
	}

	public String getDefaultCatalog ()
	{
		return parent.getDefaultCatalog ();
	}

	public ServerLink getLink (int ID, ServerSender sender, 
							   LinkDriver driver, LinkMessage xi)
	{
		trace ("getLink " + xi);

		ServerLink link = null;
		Options options;

		// Op 6 picks the link kind from the message id; any other op picks it from the port the
		// driver listens on.
		switch (xi.op)
		{
		case 6:
			switch (xi.id)
			{
			case 1:
				link = new SqlControl (this, ID, sender, driver, xi);
				break;
			case 2:
				link = new AdmControl (this, ID, sender, driver, xi);
				break;
			case 4:

				String sClass = "COM.RalbeTo.Dbcp.Server.JournalServerControl";
				try
				{
					// Any failure while loading or building the journal link leaves link null, so
					// null is returned.
					link = ((JournalServerFactory) Class.forName (sClass).
							newInstance ()).
						makeServer (this, ID, sender, driver, xi);
				}
				catch (Throwable th)
				{
					link = null;
					trace ("getLink fails " + th);
					stack (th);
				}
				break;
			case 3:
				// parseProtocol has already turned xi into the reply. If it succeeds and the
				// masked connect result is zero, the reply id is set to 6. Otherwise id 0 stays,
				// and after the reply is sent the driver goes to adm.addPush. No link is made
				// here.
				if ((options = ServerLink.parseProtocol (ID, xi)) != null)
				{
					int connectError = adm.connect (parent,
													ID,
													options.getOption ("catalog", ""),
													options.getOption ("user", ""),
													options.getOption ("password", ""));
					switch (connectError & 0x300)
					{
					case 0:
						xi.id = 6;
						break;
					}
					driver.put (xi);
					if (xi.id == 0)
					{
						adm.addPush (driver);
					}
				}
				break;
			default:
				// An unknown id is answered with an emptied message carrying id 3 and no link.
				xi.clear ();
				xi.id = 3;

				log (0, 0, 2, 3, 0, xi);
				break;		// drop connection after error reply
			}
			break;
		default:
			int port = this.driver.getPort ();

			if (SqlControl.isDefaultPort (port))
				link = new SqlControl (this, ID, sender, driver, xi);
			else if (AdmControl.isDefaultPort (port))
				link = new AdmControl (this, ID, sender, driver, xi);
		}
		if (link != null)
		{
			// A link that failed while being built is removed and not registered.
			if (link.getFail ())
			{
				trace ("link getFail() " + link);
				try
				{
					link.remove ();
				}
				catch (RuntimeException rt)
				{
					stack (rt);
					throw rt;
				}

				link = null;
			}
			else
			{
				put (link.linkId, link);
			}
		}

		return link;
	}

	public void getLinks (Vector list)
	{
		ServerEnvironment.getList (list, linkTab);
	}

	public String getName ()
	{
		return portName;
	}

	public void log (long ID, long sessionID, long kind, int op, int sqlCode,
					 long rows, Object data)
	{
		log.log (portName, ID, sessionID, kind, op, sqlCode, rows, data);
	}

	public LinkMessage newMessage (short op, int id)
	{
		return new ServerMessage (op, id);
	}

	public int nextLinkId ()
	{
		return	parent.nextLinkId ();
	}

	/**
	 * Clearing driver first stops run and makes a second call skip the close; the ServerClose
	 * thread is waited for before the old driver is closed.
	 */
	public synchronized void remove ()
	{
		super.remove ();
		if (driver != null)
		{
			log (0, 0, 0, 5, 518, 0, fullName);

			ServerDriver oldDriver = driver;

			driver = null;

			Thread closeThread = new ServerClose (this, oldDriver.getPort ());

			closeThread.start ();
			try
			{
				closeThread.join ();
			}
			catch (InterruptedException e)
			{
			}
			oldDriver.close ();
		}
	}

	public int response (long ID, long sessionID, long kind, int op,
						 int sqlCode, long rows, Object data)
	{
		return log.response (portName, ID, sessionID, kind, op, sqlCode, rows,
							 data);
	}

	public void run ()
	{
		startThread ("ServerHost:" + fullName);
		log (0, 0, 0, 5, 517, 0, fullName);

		try
		{
			LinkDriver newConnection;

			// A LinkException from one sender is ignored and other failures are reported.
			// Accepting goes on until the driver is cleared or accept returns null.
			while (driver != null && (newConnection = driver.accept ()) !=
				   null)
			{
				try
				{
					new ServerSender (this, newConnection).start (0);
				}
				catch (LinkException xi)
				{
				}
				catch (Throwable th)
				{
					fail (0, 1, th);
				}
			}
		}
		catch (Throwable th)
		{
			fail (0, 1, th);
		}
		finally
		{
			trace ("fall out of run .... driver " + driver);
			try
			{
				remove ();
			}
			catch (Throwable ignore)
			{
				fail (0, 4, ignore);
			}
		}

		stopThread ("ServerHost:" + fullName);
	}

	public void stack (Object th)
	{
		if (adm.debugOut != null)
		{
			(th instanceof Throwable ? (Throwable) th : new Exception ("" +
				th)).printStackTrace (adm.debugOut);
		}
	}

	public synchronized void start ()
	{
		if (thread == null)
		{
			thread = new Thread (this);
			thread.setDaemon (true);
			thread.start ();
		}
	}

	public Thread startRunnable (Runnable runner, long interval)
		throws LinkException
	{
		return adm.start (runner);
	}

	public void startThread (String what)
	{
		adm.startThread (what);
	}

	public void stop ()
	{
		// The join happens outside the lock because run's finally calls the synchronized remove,
		// which would otherwise block.
		remove ();
		Thread t;

		synchronized (this)
		{
			t = thread;
			thread = null;
		}
		if (t != null && t.isAlive ())
		{
			try
			{
				t.join ();
			}
			catch (InterruptedException ignore)
			{
			}
		}
	}

	public void stopThread (String what)
	{
		adm.stopThread (what);
	}

	public String toString ()
	{
		return fullName + ":" + (driver != null ? driver.getPhysicalAddress () :
								 "*");
	}

	public void trace (String msg)
	{
		adm.trace (msg);
	}
}
