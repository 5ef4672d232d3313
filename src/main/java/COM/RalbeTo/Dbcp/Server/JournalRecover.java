/*
 * Replays journal transactions received from a remote link into the local database on its own
 * daemon thread. run repeatedly scans an incoming journal through stream, which is bound to this
 * object as its block source. getNextRead chains each block message from first to last, so after
 * the scan the whole transaction is buffered. run then hands this object to link.execSess; exec,
 * when called with a statement, rereads the chain and replays it through redoLog only if the scan
 * ended on a commit record. run then answers the last block with any error. The exec flag switches
 * getNextRead between fetching new messages and rereading the buffered chain.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.DBBlockStream;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBLogRecover;
import COM.RalbeTo.DBSystem.DBLogStream;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Linkable;

import java.util.Hashtable;

public class JournalRecover 
	implements DbcSession, Runnable, Linkable, DBBlockStream
{
    protected Integer sessId = null;
    protected Linkable linkItem = null;
    protected Thread thread = null;
    protected JournalControl link;
    protected String taskName;
    protected int taskId;
    protected Administrator adm;
    /**
     * Head and tail of the chain of buffered block messages, linked through setLink. first
     * advances during replay, while last stays put to address the reply.
     */
    protected LinkMessage first = null;
    protected LinkMessage last = null;
    /**
     * False while new blocks are read, true while the buffered chain is replayed.
     */
    protected boolean exec = false;
    protected MessageQueue recvQueue = new MessageQueue();
    protected DBLogStream stream = new DBLogStream();
    protected DBLogRecover recover = new DBLogRecover();
    /**
     * Error from the last replay; run sends it back in its reply.
     */
    protected DBException dbException;
    protected boolean commit;
    
    /**
     * Cleared once by remove, so link.remove is called at most once and the run loop stops.
     */
    protected boolean active = true;
    
    public JournalRecover(JournalControl link, String taskName, int taskId,
	    Administrator adm)
    {
	this.link = link;
	this.taskName = taskName;
	this.taskId = taskId;
	this.adm = adm;
	// The stream is bound to this object; getNextRead rebinds it at each block's own offset.
	stream.set(this, 0, 1024);
    }
    
    public boolean equals(Object o) 
    { 
	// Compares by sessId against either another JournalRecover or a raw value; throws
	// NullPointerException if setSessId has not run.
	return(sessId.equals(o instanceof JournalRecover
		? ((JournalRecover) o).sessId : o));
    }
    
    public void exec(DBStnt stnt, Hashtable tableMap, Hashtable indexMap)
    {
	// Nothing is replayed unless the scan in run stopped on a commit record, so a rolled-back
	// journal is skipped.
	if (commit) { 
	    try {
		stream.resetLog(2);
		// only a journal starting with a begin record is replayed
		if (!stream.scanLog() || (stream.getOp() & 0xff) 
			!= 6) 
		{
		    return; 
		}
		int op = (int) (stream.getCtl1() | stream.getCtl2());

		recover.redoLog(1L, stnt, stream, tableMap, indexMap, op); 
		DBSystem.flushLog(stnt.session);
		stnt.session.commitSession();

	    } catch (DBException e) {
		tracel("redoLog: "+e);
		if (adm.debugOut != null) e.printStackTrace(adm.debugOut);
		dbException = e;
	    }
	}
    }

    public LinkMessage get() { return((LinkMessage) recvQueue.recv()); }

    public LinkMessage get(long millis) throws LinkException 
    { return((LinkMessage) recvQueue.recv(millis)); }

    public Linkable getLink() { return(linkItem); }
    
    protected LinkMessage getNextJournal() {
	LinkMessage msg;
	
	// Loops until a journal block arrives. Op 2 is answered with op 3 and the wait continues. Op 4
	// is answered with op 5 and ends the journal with null. Any other op gets a (1, 1) reply and
	// is skipped. A null from get also ends the loop.
	while ((msg = get()) != null) {
	    switch (msg.op) {
	    case 2:
		msg.clear();
		msg.op = 3;
		link.putSend(msg);
		continue;
		
	    case 4:
		msg.clear();
		msg.op = 5;
		msg.id = 0;
		link.putSend(msg);
		return(null);
		
	    case 70:	/* journal block */
	    case 71:	/* last journal block */
		return(msg);

	    default:
		LinkMessage msgReply = newMessage((short) 1, 1);
		
		msgReply.sess = sessId;
		link.putSend(msgReply);
	    }	// end switch on msg.op
	}	// end while
	
	return(msg);
    }

    public byte[] getNextRead() {
	byte [] buf = null;
	int offset = 0;
	
	// Example: a transaction in blocks A (70), B (70), C (71). In read mode three calls chain A, B
	// and C; a fourth call returns null because last has op 71. In replay mode the calls return A,
	// B and C from first, then null.
	if (exec) {
	    if (first != null) {
		first.reset();
		
		offset = first.getDirect();
		buf = first.getBuf();
		first = (LinkMessage) first.getLink();
	    }	// end if (first != null)
	} else if (last == null || last.op != 71) {
	    LinkMessage msg = getNextJournal();

	    if (msg != null) {
		msg.setLink(null);
		if (last == null) first = msg;
		else last.setLink(msg);
		last = msg;
		
		offset = msg.getDirect();
		buf = msg.getBuf();
	    } else
		remove();
	}
	
	// Each returned buffer rebinds the stream at that message's own data offset.
	if (buf != null) stream.set(this, offset, 1024);
	
	return(buf);
    }
    
    public byte[] getNextWrite(long flags) { return(null); }
    
    public byte[] getPriorRead() { return(null); }

    public long getSessId() { 
	return(sessId == null ? 0 :  sessId.longValue()); 
    }
    
    public int hashCode() { return(sessId.hashCode()); }

    public void log(long startContext, int rowCount, long transId, Object logCtl) {
	link.log(sessId.longValue(), startContext, 
		4, rowCount, transId, logCtl);
    }

    public LinkMessage newMessage(short  op, int id) {
	return(link.newMessage(op, id));
    }

    public void put(LinkMessage m) { recvQueue.send(m); }
    
    public void remove() {
	boolean r = active;
	
	active = false;
	if (r) link.remove(this);
    }
    
    public byte[] restoreNextRead() { return(null); }

    public byte[] restoreNextWrite() { return(null); }
    
    public byte[] restorePriorRead() { return(null); }
    
    /**
     * Answers the journal's last block with op 72, carrying e when it is not null.
     */
    protected void reply(DBException e) {
	LinkMessage msgReply = newMessage((short) 72, 0);

	// The reply is addressed to the session of the last block received.
	msgReply.sess = last.sess;
	if (e != null)
	    msgReply.id = ServerCtl.putException(msgReply, e);
	link.putSend(msgReply);
    }

    public void run() {
	adm.startThread(toString()); 
	log(0, 268, taskId, taskName);

	try {
	    while (active) {
		last = null;
		first = null;
		commit = false;
		exec = false;

		stream.resetLog(2);

		// read the journal up to its rollback or commit record
		while (stream.scanLog()) {
		    if (stream.getOp() == 8) break;
		    // The assignment inside the test records whether the stop was a commit. If the scan
		    // ends without either record, commit stays false.
		    if (commit = (stream.getOp() == 7)) break;
		} 

		// If remove ran during the scan, execution is skipped and the loop ends.
		if (active) {
		    link.stnt.session.control.setCatalogFlag(1, true); 
		    exec = true;
		    dbException = null;
		    link.execSess(this);

		    if (last != null) reply(dbException);
		}	// end if (active)
	    }	// end while(active)
	} catch (DBException e) {
	    tracel("recover: "+e);
	    if (last != null) reply(e);
	    remove();
	    ((ServerEnvironment) link.env).fail(link.linkId, 
		    4, e);
	} catch (Throwable eAll) {
	    ((ServerEnvironment) link.env).fail(link.linkId, 
		    4, eAll);
	}	// end try ... catch eAll

	// Reached both after the loop ends and after either catch block.
	log(0, 269, taskId, taskName);
	adm.stopThread(toString());
    }
    
    public void saveNextRead() { }
    
    public void setLink(Linkable item) { linkItem = item; }
    
    /**
     * Only the low 32 bits of the id are kept.
     */
    public void setSessId(long sessId) { this.sessId = new Integer((int) sessId); }
    
    public void start() {
	thread = new Thread(this);
	// As a daemon thread it does not keep the JVM running.
	thread.setDaemon(true);
	thread.start();
    }

    public void tracel(String msg) {
        adm.trace(msg);
    }
}
