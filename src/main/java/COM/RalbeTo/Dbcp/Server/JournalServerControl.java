/*
 * Factory whose makeServer builds a JournalControl from exactly the arguments it receives.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public class JournalServerControl implements JournalServerFactory {

    public ServerLink makeServer(ServerHost env, int timeZone,
	    ServerSender sender, LinkDriver driver, LinkMessage msg) {
        return new COM.RalbeTo.Dbcp.Server.JournalControl(env, timeZone, sender,
		driver, msg);
    }
    
}
