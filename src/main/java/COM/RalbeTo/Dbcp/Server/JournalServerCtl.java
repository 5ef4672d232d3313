/*
 * Server control for a journal database session. On each setLogLock call it attaches up to two
 * logs to the transaction: a local log file if the catalog has one, and a remote journal session
 * if a journal client exists. It returns null.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBLog;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBTransaction;

import java.io.File;

class JournalServerCtl extends ServerCtl {
	protected DBSession session;
	protected ServerEnvironment env;

	public JournalServerCtl(ServerHost env, DBSession session) {
		super(env.adm, env.getName(), 0L, null);
		this.env = env;
		this.session = session;
	}
	
	public Object setLogLock(DBTransaction trans, long timeout) {
    // A value of 2 for flag 5 adds 2048 to the 0x4200 attach flags of both logs.
    int logMode = adm.getFlag(5);
	File logFile;
	JournalClient journalClient; 

	if ((logFile = adm.getLogFile(catalogCtl, 2)) != null) 
		trans.attachLog(logFile, 0x4200
		    		| ((logMode == 2)
						? 2048 : 0), 0, false);
    if ((journalClient = adm.getJournalClient(catalogCtl)) != null) {
    	DBLog dbLog;
    	try {
    		// Failures to start or attach the journal session are only traced, so the transaction
    		// goes on with the file log alone.
    		if ((dbLog = journalClient.startSession(session, "journal", 0L)) != null) {
    			try {
    				trans.attachLog(dbLog, null, 0x4200
    						| ((logMode == 2)
    								? 2048 : 0), 0, false);
    				adm.trace("journal session started");
    			} catch (DBException e) {
    				adm.trace("Exception on Journal Sockets " + e);
    			}
    		}
     	} catch (LinkException e) {adm.trace("Exception on Journal Sockets " + e);}
    }

	return(null);

}
}
