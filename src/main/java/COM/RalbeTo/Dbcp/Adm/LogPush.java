/*
 * Runs as a thread that takes log messages off a queue, keeps the newest ones as history and
 * pushes each one to every registered LinkDriver. A driver that fails a put is closed and dropped.
 * addPush and the run loop both lock on this object, so a new driver gets each message either in
 * its history replay or in the broadcast, never both.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.MessageQueue;

import java.util.Vector;

/**
 * 保持する管理ログ情報のキューを管理します。
 */

public class LogPush
  extends Thread
{
    protected MessageQueue pushQueue = new MessageQueue();
    protected Vector pushDrivers = new Vector();
    /**
     * Maximum number of messages kept in pushHistory for replay.
     */
    protected int limit;
    protected Vector pushHistory = new Vector();
    protected Administrator adm;

    /**
     * 対象のADMと保持する履歴の件数を指定して
     * 管理します。
     */

    public LogPush(Administrator adm, int limit)
    {
	this.adm = adm;
	this.limit = limit;
    }

    /**
     * 新たなLinkDriverを受け付けます。
     */

    public synchronized void addPush(LinkDriver driver)
    {
	adm.trace("addPush(" + driver + ") size=" + pushHistory.size());

	int i = 0;
	for (i = 0; i < pushHistory.size(); i++) {
	    // If the replay fails, the driver is closed and never registered.
	    if (!driver.put(((LogMessage)pushHistory.elementAt(i)).toLinkMessage())) {
		adm.trace("put failure");
		driver.close();
		return;
	    }
	}
	pushDrivers.addElement(driver);
    }

    /**
     * キューを閉じ、スレッドの終了を待ちます。
     */

    public void close()
    {
	// The queue is closed under the lock so it cannot interleave with a broadcast. join happens
	// outside the lock, because run needs the lock to finish its current message.
	synchronized (this) {
	    adm.trace("stopping LogPush");
	    pushQueue.close();
	}
	try {
	    adm.trace("join LogPush");
	    join();
	} catch (InterruptedException ex) {}
    }

    /**
     * 新たなメッセージを受け付け、全接続者に対しプッシュします。
     */

    public void push(LogMessage msg)
    {
	pushQueue.send(msg);
    }

    /**
     * キューにあるメッセージを読み込み
     * LinkDriverにプッシュし、失敗時にクローズします。
     */

    public void run()
    {
	LogMessage msg; 
	LinkDriver driver;

	adm.startThread("LogPush");
	while ((msg = (LogMessage)pushQueue.recv()) != null) {
	    synchronized (this) {
		// The isEmpty check matters when limit is 0 or less: history then still keeps the single
		// latest message. With limit 3 and three stored, the oldest is dropped before the new one
		// is added.
		if (pushHistory.size() >= limit && !pushHistory.isEmpty()) {
		    pushHistory.removeElementAt(0);
		}
		pushHistory.addElement(msg);

		int i = 0;
		// i advances only on success, because removing a driver shifts the later ones down into
		// slot i.
		while (i < pushDrivers.size()) {
		    driver = (LinkDriver)pushDrivers.elementAt(i);
		    if (driver.put(msg.toLinkMessage())) {
			i++;
		    } else {
			adm.trace("driver.close(" + driver + ")");
			driver.close();
			pushDrivers.removeElementAt(i);
		    }
		}
	    }
	}
	// Reached once recv returns null; any drivers still registered are closed.
	adm.trace("closing drivers:" + pushDrivers.size());
	for (int i = 0; i < pushDrivers.size(); i++) {
	    ((LinkDriver)pushDrivers.elementAt(i)).close();
	}
	adm.stopThread("LogPush");
    }
}
