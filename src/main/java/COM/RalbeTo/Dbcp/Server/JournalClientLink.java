/*
 * Adapter that implements JournalClient by forwarding every call to a JournalLink held in link.
 * The six-argument init must run first: it creates that link and sets its log record length, and
 * each other method uses it.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBLog;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.Dbcp.Adm.AdmJournal;

public class JournalClientLink implements JournalClient
{
public JournalLink link;

public void init(long timeToLive)
	throws LinkException
{
	link.init(timeToLive);
}

public void init(AdmJournal admJournal,
		 DbcEnvironment env,
		 LinkDriver driver,
		 String key,
		 Catalog catalog,
		 int logRecl)
{
	link = new JournalLink(admJournal,env,driver,key,catalog);
	link.logRecl = logRecl;
}

public boolean logOn(String host, int hostPort, long timeToLive)
	throws LinkException
{
	return (link.logOn(host,hostPort,timeToLive));
}

public void remove()
{
	// The client is unregistered from its AdmJournal before the link itself is removed.
	link.admJournal.remove(this);
	link.remove();
}

public void remove(DbcEnvironment env)
{
	env.remove(link);
}

public void sendCtl(int code)
{
	link.sendCtl(code);
}

/**
 * The arguments are passed to JournalLink.setProtocol in the same positions.
 */
public boolean setProtocol(int version, int logFlag,
			 String task, Options options, 
			 long timeToLive)
	throws LinkException
{
	return (link.setProtocol(version,logFlag,task,options,
				 timeToLive));
}

public DBLog
startSession(DBSession session, String type, long timeToLive)
	throws LinkException
{
	// The session the link starts is returned cast to DBLog.
	return ((DBLog)link.startSession(session,type,timeToLive));
}
}
