/*
 * Client session for a branch's link: op 67 aborts the branch session and replies 0, the
 * ServerException result on failure, or 6 when the branch has no session. Any other op gets a new
 * op 1 message on channel 1 for the same sess, and remove does nothing.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.SqlServer;

class AdmXAClientSession
		extends SqlServer
{
	protected AdmXABranch branch;

	public AdmXAClientSession(AdmXABranch branch)
	{
		super();
		this.branch = branch;
	}

	public void remove()
	{}

	public synchronized LinkMessage request(LinkMessage msg)
	{
		switch(msg.op)
		{
			case 67:	// abort the branch session
				msg.clear();
				if(branch.session != null)
				{
					try
					{
						branch.session.abortSession();
						msg.id = 0;
					}
					catch(DBException de)
					{
						msg.id = new ServerException(
								new int[] {de.getException()},
								2,
								0,
								0,
								new String[] {de.getString()}
						).put(msg);
					}
				}
				else
					msg.id = 6;
				break;
			default:
				msg = newMessage((short)1, 1,
				                 msg.sess);
				break;
		}
		return msg;
	}
}
