/*
 * Contract for the client end of a journal link. CLASS_NAME names JournalClientLink, which
 * implements it by forwarding each call to a JournalLink.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBLog;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.Dbcp.Adm.AdmJournal;

public interface JournalClient
{
public static final String CLASS_NAME = 
"COM.RalbeTo.Dbcp.Server.JournalClientLink";

/**
 * In JournalClientLink this init works on the link created by the six-argument init, so that one
 * must be called first.
 */
public void init(long timeToLive)
	throws LinkException;

public void init(AdmJournal admJournal,
		 DbcEnvironment env,
		 LinkDriver driver,
		 String key,
		 Catalog catalog,
		 int logRecl);

public boolean logOn(String host, int hostPort, long timeToLive)
	throws LinkException;

public void remove();

public void remove(DbcEnvironment env);

public void sendCtl(int code);

public boolean setProtocol(int logRecl, int procId,
			 String key, Options options, 
			 long timeToLive)
	throws LinkException;

public DBLog
startSession(DBSession session, String type, long timeToLive)
	throws LinkException;
}
