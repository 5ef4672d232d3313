/*
 * Serves one accepted connection on its own thread. The first message must have op 12 and gets an
 * op 13 reply carrying a new link id from the environment. Further messages are then read until
 * one makes the environment create a link, after which the inherited run takes the thread over.
 * Failures go to the environment under the current link id.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public class ServerSender extends DbcSender implements DbcFail
{
	ServerEnvironment env;
	protected	int	linkId = 0;
	protected	int	processId = -1;
	protected	String processName = null;

	public ServerSender (ServerEnvironment env, LinkDriver driver)
	{
		super (null, driver, null);
		this.driver.setFail (this);
		this.env = env;
	}

	public void fail (int caller, Throwable th)
	{
		// linkId is 0 until the first message has been accepted.
		env.fail (linkId, caller, th);
	}

	public boolean put (LinkMessage xi)
	{
		return waitDriver () && driver.put (xi);
	}

	public void run ()
	{
		env.startThread ("ServerSender:" + this);
		try
		{
			LinkMessage xi = driver.get ();

			if (xi != null)
			{
				boolean ok = false;
				LinkMessage xo;

				if (xi.op == 12)
				{
					processId = xi.id;
					processName = ((String[])xi.getArr())[2];
					// A message that already names a session is refused with link id 0, so ok
					// stays false and nothing more is read.
					if (xi.sess != 0)
					{	// session already assigned
						xo = new LinkMessage ((short) 13, 0);
						xo.flag = processId;
						xo.putData ((byte) 112, (byte) 0, new Integer (2), 0);
						env.log (0, 0, 2, 2, 0, xo);
					}
					else
					{
						xo = new LinkMessage ((short) 13, linkId = env.nextLinkId());
						xo.flag = processId;
						ok = true;
					}
				}
				else
				{
					xo = new LinkMessage ((short) 1, 1);
					env.log (0, 0, 2, 1, 0, xo);
				}
				// A reply that cannot be written also ends the connection.
				if (!put (xo))
				{
					env.log (0, 0, 1, 0, 0, driver);
					ok = false;
				}
				if (ok)
				{
					env.log (linkId, 0, 3, xo.op, linkId, xo);
					do
					{
						if (!waitDriver () || (xi = driver.get ()) == null)
							break;

						env.trace ("ServerSender(" + this + "): " + xi);
						switch (xi.op)
						{
						case 117:
							xi.op = 118;
							xi.id = 0;
							put (xi);
							break;
						case 2:
							// If no link is made, the message becomes an op 3 error reply whose
							// flag holds the requested id, and reading goes on.
							if ((link = env.getLink (linkId, this, driver, xi)) == null)
							{
								xi.clear ();
								xi.flag = xi.id;
								xi.id = 0;
								xi.putData ((byte) 112, (byte) 0, new Integer (1), 0);
								xi.op = 3;
								env.log (0, 0, 2, 1, 0, xi);
								put (xi);
								continue;
							}
							break;
						case 6:
							env.log (linkId, 0, 3, xi.op, xi.id, xi);
							if ((link = env.getLink (linkId, this, driver, xi)) == null)
							{
								env.trace ("ServerSender(" + this + ") protocol fail?: " + xi);

								// A nonzero id is answered with op 7 and reading goes on. Id 0
								// gets no reply, and stopThread is called here because returning
								// skips the calls at the end of run.
								if (xi.id != 0)
								{
									xi.op = 7;
									put (xi);
									continue;
								}

								env.stopThread ("ServerSender`:" + this);

								/* Illegal protocol: return without sending
								   a protocol response so that the
								   connection is dropped.
								*/

								return;
							}
							break;

						default:
							xo = new LinkMessage ((short) 1, 1);
							env.log (0, 0, 2, 1, 0, xo);
							put (xo);
							continue;
						}
						if (link != null)
						{
							// the link takes over this thread
							super.run ();
						}
						break;

					}
					while (true);
				}
			}
		}
		catch (Throwable th)
		{
			env.fail (0, 4, th);
		}
		setDriver (null);
		env.stopThread ("ServerSender:" + this);
	}

	public void start (long timeout) throws LinkException
	{
		thread = env.startRunnable (this, timeout);
	}

}
