/*
 * Primary side of a journal link: it extends DialogLink with a fixed heartbeat, passes the event
 * number in each incoming control message to the AdmJournal, and opens JournalSession objects for
 * database sessions. The off flag is shared state: once a shutdown message or an event answered
 * with 23 sets it, startSession refuses new sessions and JournalSession stops writing log records.
 * A successful setProtocol fills logRecl, and each JournalSession copies it when built, so a
 * session built before that carries zero.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.Dbcp.Adm.AdmJournal;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.LinkMessage;

public class JournalLink extends DialogLink {
    /**
     * Used both as the sender's ping values and as the hb option placed into setProtocol, so one
     * interval serves both.
     */
    public static int HEARTBEAT = 10000;
    public int logRecl;
    
    public AdmJournal admJournal;

    protected Catalog catalog;
    protected Administrator adm;

    /**
     * Never reset in this class, so once true it stays true for the link's life.
     */
    protected boolean off = false;

    public JournalLink(AdmJournal admJournal, DbcEnvironment env, LinkDriver linkDriver, String childThreadName,
			Catalog catalog) {
		super(env, linkDriver, childThreadName);
		this.admJournal = admJournal;
		this.catalog = catalog;
		adm = ((ControlEnvironment) this.env).adm;
    }
    
    public boolean anySessions() { return true; }
    
    protected void initSender() {
	super.initSender();
	sender.setPing(HEARTBEAT, HEARTBEAT);
    }
    
    public DbcSession newSession(String name, int mode) { return new JournalSession(this); }

    /**
     * Every non-null message first goes to sender.processReply. Op 1 control messages with a known
     * id are consumed here and return null, and op 76 is dropped. Everything else, including
     * status op 74 and control messages with an unknown id, falls through to DialogLink.
     */
    public DbcSession processRecv(LinkMessage msg) {
	adm.trace("JournalLink processRecv("+msg+") "+System.currentTimeMillis());
	if (msg != null) {
	    sender.processReply(msg);
	    switch (msg.op) {
	    case 1:		/* control message */
		switch (msg.id) { 
		case 23:	/* shutdown of the link */
		    adm.trace("JournalLink: got RE_SHUTDOWN_LINK off="+off);
		    // off is set before the event is passed on, so startSession rejects new sessions from
		    // this point.
		    off = true;
		    admJournal.processEvent(9, msg);
		    remove();		/* remove this secondary link */
		    return(null);
		    
		case 24:	/* journal event notification */
		    Object o = msg.getData();
		    // A payload that is not a Number is ignored, and the message is still consumed.
		    if (o instanceof Number) {
			int event = ((Number) o).intValue();
			switch (event) {
			case 7:
			case 22:
			case 24:
			    // For events 7, 22 and 24, an answer of 23 tears the link down, with linkId
			    // cleared to 0 before remove.
			    if (admJournal.processEvent(event, msg) == 23) {
				off = true;
				linkId = 0;
				remove();
			    }
			    break;
			    
			case 8:
			case 9:
			    if (admJournal.processEvent(event, msg) == 23) {
				off = true;
				// For events 8 and 9 an arbiter client is only marked off and keeps its link; any
				// other client is removed as above.
				if (!admJournal.isArbiterClient()) {
				    linkId = 0;
				    remove();
				}
			    }
			    break;

			default:
			    admJournal.processEvent(event, msg);
			}
		    }
		    return(null);

		default:
		    adm.fail("", linkId, "Unrecognized Message from Secondary Server");
		}	// end of switch on msg.id
		break;

	    case 76:
		return(null);
		
	    case 74:	/* status message */
		adm.trace("JournalLink Status: "+msg+" ... "+System.currentTimeMillis());
		msg.dm(adm.debugOut);
	    }	// end of switch on msg.op
	} else if (!off) {
	    admJournal.processEvent(2, msg);
	}
	
	return(super.processRecv(msg));	
    }
    
    public void processSend(LinkMessage msg) {
	adm.trace("JournalLink processSend("+msg+") "+System.currentTimeMillis());
    }
    
    public void remove() {
	super.remove();
	adm.trace("JournalLink remove... "+System.currentTimeMillis());
    }
    
    public synchronized void remove(DbcSession sess) {
	super.remove(sess);

	// Also clears every slot of sessArr below taskId that holds this session, duplicates included,
	// so it cannot be found there again.
	for (int idx = 0; idx < taskId; idx++) {
	    if (sessArr[idx] == sess) {
		sessArr[idx] = null;
	    }
	}
    }
    
    public void sendCtl(int type) { putSend(newMessage((short) 75, type)); }
    
    public boolean setProtocol(int mode, int timezone, String protocol, Options options, long timeout)
        throws LinkException {

    // The heartbeat is written into the caller's options before super.setProtocol runs, so the
    // negotiation sees it.
    options.setOption("hb", String.valueOf(HEARTBEAT));
    
	boolean rc = super.setProtocol(mode, timezone, protocol, options, timeout);
	
	if (rc) {
	    // Read from the field this.options rather than the argument, and defaults to 512 when recl
	    // is absent.
	    logRecl = this.options.getOption("recl", 512);
	    adm.trace("JournalLink setProtocol("+protocol+") logRecl="+logRecl);
	    admJournal.parseProtocolResponse(this.options);
	}

	return(rc); 
    }

    public boolean setProtocol(String [] flds, long timeout)
	throws LinkException { 

	throw new IllegalStateException("shouldn't be called");
    }

    public synchronized DbcSession startSession(DBSession sess, String name, long timeout) throws LinkException {
    	adm.trace("JournalLink: start session off="+off);
    	// A link that is off refuses with LinkException(4) before any session is created.
    	if (off) throw new LinkException(4);
    	
	DbcSession dbcSess = super.startSession(name, timeout);
	boolean b = false;
	
	try {
	    if (dbcSess != null) {
	    	b = ((JournalSession) dbcSess).connect(sess, timeout);
	    	// A refused connect removes the session and returns null. A LinkException also removes
	    	// it but is rethrown. If super returns null, null is returned with no connect attempt.
	    	if (!b) {
		    remove(dbcSess);
		    dbcSess = null;
	    	}
	    }
	} catch (LinkException e) {
	    remove(dbcSess);
	    throw e;
	}
	return(dbcSess);
    }
}
