package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.Linkable;

/**
 * A Message Queue holds Linkable objects.
 *****************************************************
 */
public class MessageQueue
{

/**
 * The first and last message in the queue.
 *****************************************************
 */
protected volatile Linkable first = null;
/**
 * The queue is a singly linked chain through setLink; last is null exactly when first is null.
 */
protected volatile Linkable last = null;
protected volatile boolean closed = false;

public MessageQueue()	{}

/**
 * Close a message queue.
 *****************************************************
 */
public void close()
{
	// Close does not clear queued messages; recv still returns them until the queue is empty.
	if (!closed)
	{
		closed = true;
		// Wakes blocked receivers so they see closed and return null.
		pop();
	}
}

/**
 * Wake up all waiters.
 *****************************************************
 */
public synchronized void pop()
{
	notifyAll();
}

/**
 * Wait for the next message.
 *****************************************************
 */
public synchronized Linkable recv()
{
	// A timeout cannot occur with zero wait, so the catch only maps the declared exception to
	// null.
	try { return recv(0); }
	catch (LinkException e) { return null; }
}

public synchronized Linkable recv(long ms) throws LinkException
{
	Linkable message;
	// Absolute deadline, e.g. ms=500 at time 1000 gives 1500; zero means wait forever.
	long timeout = ms > 0 ? ms+System.currentTimeMillis() : 0;

	// Wait for next message
	// ---------------------
	while ((message = first) == null)
		if (closed)									{ return null; }
		else try
		{
			// wait(0) blocks until notified, and spurious wakeups just loop again.
			wait(ms);
			// Clears the interrupt flag and returns null, the same as on close.
			if (Thread.interrupted())			{ return null; }
			if (first == null && ms > 0)
			{
				// Remaining time is recomputed so repeated wakeups never extend the total wait
				// past the deadline.
				ms = timeout - System.currentTimeMillis();
				if (ms <= 0)							{ throw new LinkException(LinkException.ER_TIMEOUT); }
			}
		} catch (InterruptedException e)
		{ return null; }

	// Dequeue the message
	// -------------------
	first = message.getLink();
	// Keeps last consistent so send starts a new chain when the queue drains.
	if (first == null)	{ last = null; }
	return message;
}

/**
 * Send a message.
 *****************************************************
 */
public synchronized void send(Linkable message)
{
	// Clears any old link so the message is the tail of this chain only.
	message.setLink(null);
	// Only an empty-to-nonempty send notifies; otherwise waiters are already awake or busy.
	if (last == null)	{ first = message; last = message; notifyAll(); }
	else					{ last.setLink(message); last = message; }
}

}
