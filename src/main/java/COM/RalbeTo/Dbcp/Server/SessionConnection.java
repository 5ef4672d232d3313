package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.JdbcConnection;

/**
 * A JDBC connection over an existing session. close only sets a flag and leaves the session open.
 */
class SessionConnection extends JdbcConnection
{
	protected boolean closed = false;

	public SessionConnection (ClientSession sess, ClassCtl ctl,
							  int transactionMode)
	{
		super (sess, 1, null, null, ctl, transactionMode,
			   false);
	}

    /** Marks connection as closed.
     */
	public synchronized void close ()
	{
		closed = true;
	}

	public void finalize ()
	{
		// intentionally empty: the session is not closed here
	}

    /** Checks if connection is closed.
     *
     * @return connection closed
     */
	public synchronized boolean isClosed ()
	{
		return closed;
	}

}
