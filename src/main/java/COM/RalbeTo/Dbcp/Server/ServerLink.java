/*
 * Base for server-side links. Each link is identified by its Integer linkId, which equals and
 * hashCode use, and it sends log and response entries through its ServerEnvironment tagged with
 * that id. parseProtocol checks a client's handshake message and rewrites it in place into the
 * reply.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public abstract class ServerLink extends DbcLink
{
	// protocol handshake constants
	private static final String SERVER_KEY = "aa0b";
	private static final int PUBLIC_DECRYPT_KEY = 1250101829;
	private static final int SERVER_VERSION = 300;

	// version limits for client logon
	private static final int MIN_CLIENT_VERSION = 300;
	private static final int MAX_CLIENT_VERSION = 99999;

	public Integer linkId;

	protected boolean fail = false;

	public ServerLink (DbcEnvironment env, int ID, DbcSender sender,
					   LinkDriver driver)
	{
		super (env, driver);

		this.sender = sender;
		this.linkId = new Integer (ID);
		sendQueue = new MessageQueue ();
	}

	protected static String codeString (String key, int s)
	{
		// The sign bit is cleared so code always gets a non-negative key.
		return code (key, s & 0x7FFFFFFF, 1);
	}

	public boolean equals (Object obj)
	{
		// Compares against another link's id or against obj itself, so a link equals an Integer
		// holding its id.
		return linkId.equals (obj instanceof ServerLink ?
							  ((ServerLink) obj).linkId : obj);
	}

	protected static String getClientProtocolString (String myCredentials)
	{
		return codeString (myCredentials, PUBLIC_DECRYPT_KEY);
	}

	public boolean getFail ()
	{
		return fail;
	}

	public long getLinkId ()
	{
		return linkId.longValue ();
	}

	public int hashCode ()
	{
		return linkId.hashCode ();
	}

	public void log (long sessionID, long kind, int op, int sqlCode, long rows,
					 Object data)
	{
		((ServerEnvironment) env).log (linkId != null ? linkId.longValue () :
									   0, sessionID, kind, op, sqlCode, rows,
									   data);
	}

	public static Options parseProtocol (int ID, LinkMessage xi)
	{
		String protocol, myCredentials;
		int rc;

		protocol = xi.getString ();
		myCredentials = getClientProtocolString (xi.getString ());
		// Options are read before xi.clear wipes the body for the reply.
		Options options = new Options (xi);

		// rc stays 14 unless the link id in the credentials matches ID and the protocol name
		// matches. In that case it is 0 for a client version flag from 300 to 99999, else 9.
		rc = 14;

		int decryptKey = DbcLink.getEncrypt (DbcLink.parseProtocolKey (myCredentials));

		if (DbcLink.parseProtocolLinkId (myCredentials) == ID)
		{
			if (protocol.equals ("FirstSQL"))
			{
				if (xi.flag >= MIN_CLIENT_VERSION && xi.flag <= MAX_CLIENT_VERSION)
				{
					rc = 0;
				}
				else
				{
					rc = 9;
				}
			}
		}

		// send reply to client
		xi.op = 7;
		xi.id = rc;
		xi.flag = SERVER_VERSION;
		xi.clear ();

		if (rc == 0)
		{
			xi.putString ("FirstSQL");
			// For ID 5 and client id c the text before coding is 4:aa0b5:c; on any nonzero rc the
			// reply has no body and null is returned.
			xi.putString (codeString (SERVER_KEY.length ()+":" + SERVER_KEY + ID + ":" + DbcLink.parseProtocolClientId (myCredentials), decryptKey));
		}
		else
		{
			options = null;
		}

		return options;
	}

	public int response (long sessionID, long kind, int op, int sqlCode,
						 long rows, Object data)
	{
		return ((ServerEnvironment) env).response (linkId != null ?
												   linkId.longValue () : 0,
												   sessionID, kind, op,
												   sqlCode, rows, data);
	}
}
