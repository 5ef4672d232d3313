/*
 * Builds the ServerLink for a journal server from host, time zone, sender, driver and first
 * message.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public interface JournalServerFactory {

    ServerLink makeServer(ServerHost env, int timeZone,
	    ServerSender sender, LinkDriver driver, LinkMessage msg);

}
