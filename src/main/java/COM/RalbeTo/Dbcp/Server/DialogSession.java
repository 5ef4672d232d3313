/*
 * A single logical session on a DialogLink. Ordinary requests are stamped with a per-session
 * sequence number and this session's id, sent through the link, and answered from recvQueue, which
 * the link fills by calling put. Cancel requests (op 78) bypass the link's request path. For them,
 * cancelMsg is a one-slot handoff: cancelRequest sends the request and waits until put routes the
 * op 79 reply with the same flag to cancelResponse. A reply whose session or sequence does not
 * match is returned as null.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ConnectSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;

public class DialogSession 
extends ConnectSession 
implements DbcSession
{
public DialogLink link;
MessageQueue recvQueue = new MessageQueue();
Integer sessId;
int seq = 0;
protected LinkMessage cancelMsg = null;
private final Object requestLock = new Object();

public DialogSession(DialogLink link)
{
	super();
	this.link = link;
}

protected LinkMessage cancelRequest(LinkMessage req, long timeToLive)
{
	long timeLimit = 0;
	if (timeToLive > 0) {
		timeLimit = timeToLive +
			System.currentTimeMillis();
	}
	
	LinkMessage cancel;

	// wait for lock
	synchronized (this) { 
		// Only one cancel may be outstanding per session; a second caller waits here until the
		// first has taken its reply and cleared the slot.
		while (cancelMsg != null) {
			if (timeToLive > 0) {
				timeToLive = timeLimit -
				    System.currentTimeMillis();
				if (timeToLive <= 0) {
					return newMessage(
						   (short)1,
						   19);
				}
			}
			
			try {
				// A time-to-live of 0 makes wait(0), which waits with no limit.
				wait(timeToLive);
			} catch (InterruptedException e) {
			}
		}
		 
		cancelMsg = req;
	}

	link.putSend(req);
	
	// wait for cancel processed
	synchronized (this) {
		while (req == cancelMsg) {
			if (timeToLive > 0) {
				timeToLive = timeLimit -
				    System.currentTimeMillis();
				if (timeToLive <= 0) {
					// On timeout an op 1 error with id 19 replaces the request in the slot, which
					// ends the loop and is returned as the cancel's answer.
					cancelMsg =
						newMessage(
							   (short)1,
							   19);
					continue;
				}
			}
			
			try {
				wait(timeToLive);
			} catch (InterruptedException e) {}
		}

		cancel = cancelMsg;
		cancelMsg = null;
		// Wakes cancel callers waiting for the slot to become free.
		notifyAll();
	}

	return (cancel);
}

protected synchronized void cancelResponse(LinkMessage msg)
{
	// The reply is matched to the pending cancel by its flag, the sequence number set in request.
	if (cancelMsg != null && msg.flag == cancelMsg.flag) {
		cancelMsg = msg;
		notifyAll();
	}
}

public String code(String pwd)
{
	// The link's encrypt value is masked to a non-negative int before being passed to
	// DbcLink.code.
	return (DbcLink.code(pwd,link.encrypt & 0x7fffffff,1));
}

public boolean equals(Object obj)
{
	// Equality and hashing use sessId alone, so two sessions with the same id are equal, and an
	// Integer with the same value compares equal too.
	return (sessId.equals(obj instanceof DialogSession ?
			      ((DialogSession)obj).sessId : obj));
}

public LinkMessage get()
{
	return ((LinkMessage)recvQueue.recv());
}

public LinkMessage get(long timeToLive)
        throws LinkException
{
	return ((LinkMessage)recvQueue.recv(timeToLive));
}

public long getSessId()
{
	return (sessId != null ? sessId.longValue() : 0);
}

public int hashCode()
{
	return sessId.hashCode();
}

public LinkMessage newMessage(short op, int id)
{
	return (link.newMessage(op,id));
}

public void put(LinkMessage msg)
{
	switch (msg.op) {
	case 79:
		cancelResponse(msg);
		break;

	default:
		recvQueue.send(msg);
	}
}

public void remove()
{
	recvQueue.close();
	super.remove();
	link.remove(this);
}

public LinkMessage request(LinkMessage req)
{
	return (request(req, 0));
}

public LinkMessage request(LinkMessage req,
			   long timeToLive)
{
	int seqId = ++seq;
	req.flag = seqId;
	req.sess = sessId;

	LinkMessage resp;

	switch (req.op) {
	case 78:
		resp = cancelRequest(req, timeToLive);
		break;

	default:
		// requestLock lets only one ordinary request of this session at a time wait on recvQueue,
		// so replies are not read by the wrong caller.
		synchronized (requestLock) {
			resp = link.request(this,
					    req,
					    timeToLive); 
		}
	}

	// Error replies (op 1) are kept as they are. Any other reply must carry this session's id and
	// this request's sequence number, or it is dropped as null.
	if (resp != null &&
	    resp.op != 1 &&
	    (resp.sess != sessId.intValue() ||
	     resp.flag != seqId)) {
		resp = null;
	}

	return (resp);
}

public void setInterface(CtlInterface env)
{
}

public void setSessId(long sessId)
{
	// The id is narrowed to int, which is the width request compares against resp.sess.
	this.sessId = new Integer((int)sessId);
}
}
