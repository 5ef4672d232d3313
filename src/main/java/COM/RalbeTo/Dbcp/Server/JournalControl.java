/*
 * Server end of a journal link, a ServerDialog that opens its own DBSession on the catalog named
 * by the "catalog" option ("firstsql" by default) and replays journal work into it. An op 71
 * message queues its JournalRecover session on execQueue, and execSess lets queued sessions run
 * their statements strictly in queue order, one at a time under sessMonitor. Connect (16), status
 * (73) and control (75) messages are answered directly. Timeouts, link loss and close requests are
 * reported to the AdmJournal as events. The off flag, set once by checkEvent, marks shutdown; a
 * nonzero forceResponse makes processRecv answer each later message with an error instead of
 * handling it.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.ValueStack;
import COM.RalbeTo.DTSystem.DTSystem;
import COM.RalbeTo.Dbcp.Adm.AdmJournal;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Linkable;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.File;
import java.util.Hashtable;

public class JournalControl extends ServerDialog implements JournalServer
{
/**
 * Record length offered to the peer as the "recl" option when the protocol is agreed.
 */
public static final int LOG_RECL = 1024;

protected MessageQueue execQueue = new MessageQueue();
protected Administrator adm;
protected JournalRecover curSess = null;
protected ServerCtl ctl = null;
protected DBSession sess;
protected boolean off = false;
/**
 * forceResponse is the error id sent back to every message while shutting down, 0 meaning normal
 * handling; forceCode is the extra code carried for peers at version 301 or above.
 */
protected int forceResponse = 0;
protected int forceCode = 0;
protected int heartbeat = 0;
/**
 * Both tables are passed to every JournalRecover.exec, so all sessions of this link share them.
 */
protected Hashtable tabHash = new Hashtable();
protected Hashtable newHash = new Hashtable();
protected DBStnt stnt;
protected boolean forced = false;
protected AdmJournal admJournal;
protected boolean connected = false;
private Object sessMonitor = new Object();

public JournalControl(ServerHost env,
		      int linkId,
		      ServerSender sender,
		      LinkDriver driver,
		      LinkMessage msg)
{
    super(env,linkId,sender,driver,dumpMsg("in",env.adm,msg));
    adm = env.adm;
    if (!fail) {
	adm.trace("JournalControl: catalog=" +
		  options.getOption("catalog",null));
	// A catalog that cannot be found marks the dialog failed, and it is removed at the end of the
	// constructor.
	Object obj = env.getCatalog(options.getOption("catalog","firstsql"));
	if (obj == null) {
	    fail = true;
	} else {
	    sess = new DBSession();
	    sess.sessionFlag |= 1;
	    ctl = new JournalServerCtl((ServerHost)env,sess);
	    ctl.setCatalog(null,obj);
	    ctl.setSessId(0);
	    DBSystem.init(ctl);
	    sess.debugOut = adm.debugOut;
	    sess.control = ctl;
	    sess.catalogName = ctl.getCatalogName();
	    stnt = new DBStnt(null);
	    stnt.session = sess;
	    try {
		// Control flag 5 supplies the time limit for the internal connect.
		int timeToLive = ctl.getFlag(5);
		DTSystem ds = sess.connect(timeToLive);

		// Debug output is attached to the DTSystem only when either of the two low bits of control
		// flag 2 is set.
		if (sess.debugOut != null && 
		    (ctl.getFlag(2) & 
		     3) != 0) {
		    ds.debug = sess.debugOut;
		}
		adm.trace("JournalControl started");
	    } catch (DBException e) {
		fail = true;
	    }
	}

	if (fail) {
	    remove();
	}
    }
    dumpMsg("out",adm,msg);
}

protected synchronized boolean checkEvent()
{
	// Returns true only on the first call. This way the timeout and link-loss events are reported
	// at most once, and never after kill or a close request.
	boolean done = !off;
	off = true;
	return (done);
}

private static LinkMessage dumpMsg(String dir, 
				   Administrator adm, 
				   LinkMessage msg)
{
	adm.trace("JournalControl:" + dir + " " + msg);
	msg.dm(adm.debugOut);
	return (msg);
}

public boolean execSess(JournalRecover sess)
{
	synchronized (sessMonitor) {
		// The head of execQueue becomes curSess. If it is another session, this caller waits until
		// that one has run and cleared curSess, then takes the next head. The recv blocks while
		// holding sessMonitor.
		while (!off && curSess != sess) {
			if (curSess == null) {
				curSess = (JournalRecover)execQueue.recv();
			} else {
				try {
					sessMonitor.wait();
				} catch (InterruptedException e) {
					return (false);
				}
			}
		}
		
		// After shutdown, remove wakes the waiters and they return false without running.
		if (off) {
			return (false);
		} else {
			adm.trace("curSess=" + curSess);
			curSess = null;
			sess.exec(stnt,tabHash,newHash);
			sessMonitor.notifyAll();
			return (true);
		}
	}
}

protected void initReceiver(LinkMessage msg)
{
	super.initReceiver(msg);
	if (heartbeat > 0) {
		// The receiver's ping interval is twice the heartbeat from the "hb" option.
		receiver.setPing(heartbeat*2);
	}
}

public static boolean isDefaultPort(int port) 
{
	return (false);
}

public void kill()
{
	checkEvent();
	remove();
}

public ClientSession newSession()
{
	return (null);
}

public DbcSession newSession(String task, int taskId)
{
	JournalRecover session = new JournalRecover(this,task,taskId,adm);
	// Session ids on this side come from the running sessId counter; taskId is the peer's 1-based
	// task number.
	putSession(session,++sessId);
	session.start();
	adm.trace("newSession(" + task + "," + taskId + ") sessId=" + sessId);
	return (session);
}

protected Options parseProtocol(LinkMessage msg)
{
	Options options = super.parseProtocol(msg);

	if (options != null) {
		heartbeat = options.getOption("hb",0);
		Options myOptions = new Options();
		myOptions.setOption("recl",String.valueOf(LOG_RECL));
		Administrator adm = 
			((ServerHost)env).adm;
		int procId = 0;

		try {
			procId = adm.parseJournalProtocol(
			       adm.getCatalog(
					      ((ServerEnvironment)
					       env).getCatalog(
							      options.getOption(
										"catalog",
										"firstsql"))),
			       this,
			       options,
			       myOptions);

			// The message becomes the protocol reply: procId 0 means accepted, and the reply
			// options with "recl" are added; a nonzero procId returns null options.
			msg.id = procId;
			msg.flag = 301;
		
			if (procId == 0) {
				myOptions.put(msg);
			} else {
				options = null;
			}
		} catch (RuntimeException e) {
			if (adm.debugOut != null) {
				e.printStackTrace(adm.debugOut);
			}
			// The error is printed to the debug stream if there is one, then passed on unchanged.
			throw e;
		}
	}

	return (options);
}

public DbcSession processRecv(LinkMessage msg)
{
	((ServerEnvironment)env).trace("JournalControl processRecv(" + msg + ")" + 
				       " $$ " + System.currentTimeMillis());

	DbcSession session = null;
	if (msg != null && msg.op == 14) {
		switch (msg.id) {
		// A timeout is reported as event 5 at most once, then handed to the base class as a null
		// message, the same as a lost link.
		case 19:
			((ServerEnvironment)env).trace("JournalControl timeout " + System.currentTimeMillis());
			if (checkEvent()) {
				admJournal.processEvent(5,msg);
			}
			msg = null;
			break;
		}

		session = super.processRecv(msg);
	} else {
		synchronized (this) { 
			// While shutting down with a forced response, each message gets an op 1 error.
			// sendCtl(7) sets forceResponse 23: a peer below version 301 gets id 23, while a newer
			// one gets id 24 with 7 as data. A null message, meaning the link has ended, instead
			// wakes remove.
			if (!off && forceResponse != 0) {
				((ServerEnvironment)env).trace("JournalControl(" + version + "): forceResponse(" +
							       forceResponse + "," +
							       forceCode + ") to " +
							       msg);
				forced = true;
				if (msg != null) {
					LinkMessage resp;
					if (version < 301) {
						resp = 
						    newMessage((short)1,
							       forceResponse);
					} else {
						resp = 
						    newMessage((short)1,
							       24);
						resp.putData((byte)112,
							     (byte)0,
							     new Integer(forceCode),
							     0);
					}
					putSend(resp);
				} else {
					notifyAll();
				}
				return (null);
			}
		}

		if (msg == null) {
			// Link loss is reported as event 1 only when the link had an id and no event was
			// reported before.
			if (linkId != null && checkEvent()) {
				admJournal.processEvent(1,msg);
			}
			session = super.processRecv(msg);
		} else {
			switch (msg.op) {
			case 16:
				adm.trace("JournalControl connect: " + msg + 
					  " ... " + System.currentTimeMillis());

				msg.dm(adm.debugOut);
				// param[0] becomes the user and param[2] the database. The reply is op 17, with id
				// 1 on success or if already connected, and id 0 plus the error otherwise.
				String [] param = (String [])msg.getArr();
				msg.clear();
				msg.op = 17;
				ValueStack exprStak = new ValueStack();
				if (connected) {
					msg.id = 1; // connected flag
				} else {
					try {
						msg.id = 0;
						if (sess.connect(
								 exprStak,
								 param[0],
								 param[1])
						    == 0) {
							// The three values are popped in the order connect leaves them:
							// database, catalog, then privileges.
							sess.userDatabase =
							    exprStak.popValue()
							     .toString();
							sess.userCatalog =
							    exprStak.popValue()
							     .toString();
							sess.privileges =
							  (int)(exprStak.popValue()
								.toLong()
								.intValue());
							sess.systemUser =
							    sess.sessionUser =
							    sess.currentUser =
								param[0];
							sess.database =
								param[2];
							adm.trace("JournalControl: connect(" +
								  param[0] + "," +
								  param[2] + ") " + 
								  sess.userDatabase);
							// start transactions on an empty log file
							try { 
							    sess.startTransactions(new File("empty.log"));
							    msg.id = 1;
							    connected = true;
							}
							catch (DBException e) {
							    // A failure to start the transactions is written into the reply,
							    // and id stays 0, so the next connect tries again.
							    ServerCtl
								.putException(
									      msg,
									      e);
							}
						}
					} catch (ServerException e) {
						e.put(msg);
					}
				}
				putSend(msg);
				break;
			case 71:
				// A known session is queued for execSess; an unknown one is refused with op 72, id
				// 2.
				if ((session = getSession(msg.sess)) != null) {
					execQueue.send((Linkable)session);
				} else {
					msg.id = 2;
					msg.op = 72;
					adm.trace("JournalControl: missing sess " + msg);
					putSend(msg);
				}
				break;
			case 73:
				((ServerEnvironment)env).trace(
					"JournalControl Status: " + msg + 
					" ... " + System.currentTimeMillis());

				msg.dm(((ServerHost)env).adm.debugOut);
				// A status request is echoed back unchanged as op 74.
				msg.op = 74;
				putSend(msg);
				break;
			case 75:
				int cmd = msg.id;
				msg.clear();
				msg.op = 76;
				// The message's id is handed to the AdmJournal as the event code; a negative
				// result means no reply is sent.
				int err = admJournal.processEvent(cmd,msg);
				if (err >= 0) {
					msg.id = err;
					putSend(msg);
				}
				break;
			case 117:
				// A close request marks shutdown and reports event 26, even if an earlier event
				// was already reported.
				checkEvent();
				admJournal.processEvent(26,
						     msg);
					
				session = super.processRecv(msg);
				break;
			default:
				session = super.processRecv(msg);
			}
		} 
	}

	return (session);
}

public void processSend(LinkMessage msg)
{
	adm.trace("JournalControl processSend(" + msg + ")" +
		  "  " + System.currentTimeMillis());
}

public void remove()
{
	adm.trace("JournalControl remove() ctl=" + ctl + " off=" + off + " " +
		  "forceResponse=" + forceResponse + " $$ " + System.currentTimeMillis());
	if (ctl != null) {
		adm.getCatalog(ctl.catalogCtl);

		synchronized (this) {
			if (!off) {
				// The first remove asks the AdmJournal (event 13) which response to force, with
				// code 9. A result of 0 means nothing to force, so there is no wait; otherwise
				// remove waits until processRecv sees the link end and notifies.
				if (forceResponse == 0) {
					forceResponse =
						admJournal.processEvent(
									13,
									null);
					forceCode = 9;
					forced = forceResponse == 0;
					adm.trace("$$JournalControl remove() forced(" + forceResponse + ") " +
						  forced);
				}
			
				if (!forced) {
					try {
						wait();
						adm.trace("$$JournalControl remove() wait done");
					} catch (InterruptedException e) {
						adm.trace("$$JournalControl remove() wait exception " + e);
					}
				}
			}

			// off is set only after the wait, so that processRecv keeps forcing responses until
			// then.
			notifyAll();
			off = true;
		}

		synchronized (sessMonitor) {
			// Releases callers blocked in execSess so that they see off and return false.
			sessMonitor.notifyAll();
		}

		// Failures closing the statement and session are ignored, so that the catalog control and
		// registration are still released.
		try {
			stnt.remove();
		} catch (DBException e) {
		}

		try {
			sess.remove();
		} catch (DBException e) {
		}

		ctl.dereference();
		ctl = null;
		admJournal.remove(this);
	} else if (admJournal != null) {
		// a primary refused in the protocol was still taken as this database's journal server
		admJournal.remove(this);
	}

	super.remove();
	adm.trace("$$JournalControl remove() done " + System.currentTimeMillis());
}

public synchronized void sendCtl(int code)
{
	// Only the first request is kept: it forces error 23 with the given code, and later codes are
	// ignored.
	if (forceResponse == 0) {
		forceResponse = 23;
		forceCode = code;
	}
}

public void setAdmJournal(AdmJournal admJournal)
{
	this.admJournal = admJournal;
}
}
