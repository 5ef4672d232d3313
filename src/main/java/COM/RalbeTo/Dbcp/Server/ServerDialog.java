package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.LinkMessage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A ServerDialog serves a client link and creates a session
 * server for each session request.
 ******************************************************
 */
public abstract class ServerDialog extends ServerLink
{

int sessId = 0;
Options options;

public ServerDialog(DbcEnvironment env, int sid, ServerSender sender,
	LinkDriver driver, LinkMessage connect)
{
	this(env, sid, sender, driver, connect, null);
}

/**
 * Construct the ServerDialog from an accepted Connection.
 *******************************************************
 */
public ServerDialog(DbcEnvironment env, int sid, ServerSender sender,
	LinkDriver driver, LinkMessage connect, String[] mode)
{
	super(env, sid, sender, driver);

	LinkMessage msg = connect;
	if (connect != null)
	{
		// Only op 6 is parsed as a protocol connect; others pass to the receiver unchanged.
		if (connect.op == 6)
		{
			// Parse the connect message
			// =========================
			version = msg.flag;
			options = parseProtocol(msg);

			// Return the protocol response
			// ============================
			sender.put(msg);

			// clear the connect data from the msg
			// ===================================
			if (options == null)
			{	fail = true;
				// A failed parse is logged and the receiver is never started.
				log(0L, 0L, 2, msg.id, 0L, msg);
			}
			else msg = null;
		}
	}

	// Initialize and start the Receiver
	// =================================
	if (!fail)
	{	initReceiver(msg);
		// A start failure is ignored here.
		try { receiver.start(0L); }
		catch (LinkException x1) {}
	}
}

/***********************************
 * Get the current Client Sessions.
 ******************************************************
 */
public Enumeration getSessions()
{
	Vector v = new Vector();
	ServerEnvironment.getList(v, sessTab);
	return v.elements();
}

/**
 * Create the receiver for the link.
 *******************************************************
 */
protected void initReceiver(LinkMessage connect)
{
	receiver = new DbcReceiver(this, driver, connect);
}

/**
 * Return a new Client Session.
 */
public abstract ClientSession newSession();

/**
 * Create a Client Session.
 */
public DbcSession newSession(String sess, int tag)
{
	ClientSession clientInterface = newSession();
	SessionServer ss = new SessionServer(this, sess, tag, clientInterface);
	clientInterface.setInterface(ss);
	// Session ids start at 1 and grow per dialog.
	putSession(ss, ++sessId);
	ss.start();
	return ss;
}

/**
 * Parse the protocol message.
 ******************************************************
 */
protected Options parseProtocol(LinkMessage connect)
{
	return ServerLink.parseProtocol(linkId, connect);
}

public DbcSession processRecv(LinkMessage msg)
{
	DbcSession currentSession;
	if (msg == null)
	{
		// Handle the breaking of the connection
		// -------------------------------------
		// 1 Sleep briefly, and then remove
		currentSession = null;
		// A null message means the link broke; the pause comes before removal.
		try { Thread.sleep(2000); }
		catch (InterruptedException e) {}
		remove();
	}

	else
	{
		// Handle Create session request
		// -----------------------------
		switch (msg.op)
		{	case 2:
				msg.flag = msg.id;
				try
				{	currentSession = newSession(msg.getString(), msg.id);
					if (currentSession != null)
						msg.id = (int)currentSession.getSessId();
				} catch (Throwable t1)
				{
					((ServerEnvironment)env).stack(t1);
					currentSession = null;
				}
				if (currentSession == null)
				{	msg.op = 3;
					msg.id = 0;
					msg.clear();
					putSend(msg);
				}
				break;
			// Op 117 is answered with 118 and opens no session.
			case 117:
				currentSession = null;
				msg.clear();
				msg.op = 118;
				msg.id = 0;
				putSend(msg);
				break;
			default:	// Lookup the sessId
						// -------------
				currentSession = getSession(msg.sess);
		}
	}

	return currentSession;
}

public void processSend(LinkMessage msg) {}

/**
 * Remove the session when it closes.
 *******************************************************
 */
public synchronized void remove()
{
	// Removal runs once; clearing linkId makes later calls do nothing.
	if (linkId != null)
	{	super.remove();

		// Log the disconnect
		// ------------------
		log(0L, 0L, 6, 1, linkId.longValue(), null);
		linkId = null;
	}
}

}
