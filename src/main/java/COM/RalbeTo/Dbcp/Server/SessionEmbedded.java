/*
 * Passes calls through to a wrapped ClientSession, resetting the request before sending it and the
 * response before returning it. The timeout is ignored, and remove leaves the wrapped session
 * alone.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;

class SessionEmbedded
	implements ClientSession
{
	protected	ClientSession		sess;

	public SessionEmbedded (ClientSession sess)
	{
		this.sess = sess;
	}

	public LinkMessage newMessage (short op, int marker)
	{
		return sess.newMessage (op, marker);
	}

	public void remove ()
	{
	}

	public LinkMessage request (LinkMessage xi)
	{
		xi.reset ();

		LinkMessage xo = sess.request (xi);

		xo.reset ();
		return xo;
	}

	public LinkMessage request (LinkMessage xi, long timeout)
	{
		return request (xi);
	}

	public void setInterface (CtlInterface control)
	{
		sess.setInterface (control);
	}

}
