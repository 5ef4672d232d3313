/*
 * Shared loop for sender and receiver threads. run calls processMsg with the initial message, then
 * with null until it returns false, and then clears thread. setDriver swaps or detaches the
 * driver: it closes the old one, interrupts the thread and wakes any waitDriver caller.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public abstract class DbcSendRecv implements Runnable {
  protected DbcLink link;
  protected LinkDriver driver;
  protected LinkMessage msg;
  protected Thread thread = null;

  public DbcSendRecv(DbcLink c, LinkDriver d, LinkMessage lm) {
    link = c;
    driver = d;
    msg = lm;
  }

  void process(LinkMessage msg) {
    while (processMsg(msg))
      msg = null;
  }

  protected abstract boolean processMsg(LinkMessage msg);

  public void run() {
    process(msg);
    synchronized (this) {
      thread = null;
    }
  }

  public synchronized void setDriver(LinkDriver d) {
    if (driver != null)
      driver.close();
    driver = d;
    if (thread != null) {
      try {
	thread.interrupt();
      } catch (SecurityException se) {
      } finally {
        thread = null;
      }
    }
    notifyAll();
  }

  public void start(long timeout)
    throws LinkException {
    thread = link.env.startRunnable(this, timeout);
  }

  protected synchronized boolean waitDriver() {
    // Blocks while the current driver is closed until setDriver supplies another or null.
    // Interrupts are ignored, and it returns false only for null.
    while (driver != null && driver.closed())
      try {
        wait();
      } catch (InterruptedException ie) {
      }
    return driver != null;
  }
}
