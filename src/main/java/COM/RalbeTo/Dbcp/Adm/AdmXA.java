/*
 * Declares the XA service the Administrator plugs in: it takes its parent, supplies recovery for a
 * database, removes XA state for a port, answers XA requests for a session and clears named pools.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.XARecover;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.ServerPort;

public interface AdmXA
{
	public void setParent(Administrator adm);
	
	public XARecover getXARecover(AdmDatabase database);

	public boolean removeXA(ServerPort port);

	public LinkMessage request(LinkMessage request, DBSession session);

	public void clearPool(String poolName);
}
