/*
 * Receiver loop for a link. Each pass reads one message from the driver, waiting until the ping
 * deadline when one is set. It passes the message to the link and queues it on any session the
 * link returns. Error 1 or an interrupted read becomes a synthetic message (op 14, id 19), while
 * other link errors retry the read.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

import java.io.InterruptedIOException;

public class DbcReceiver extends DbcSendRecv {
  protected int pingTimeout = 0;

  public DbcReceiver(DbcLink c, LinkDriver d, LinkMessage lm){
    super(c, d, lm);
  }

  protected boolean processMsg(LinkMessage lm) {
    DbcSession s;
    long timeend = 0;

    if (lm == null) {
      while (true) {
        try {
          // driver.get gets an absolute end time, or 0 with no ping timeout. With a ping timeout
          // set, the link must be a JournalControl for the trace cast.
          timeend = pingTimeout > 0 ?
	    pingTimeout + System.currentTimeMillis() : 0;
          if (pingTimeout > 0 && ((JournalControl) link).adm != null)
            ((JournalControl) link).adm.trace("$$setTimeout("+pingTimeout+
	      ") "+timeend);
	  lm = driver.get(timeend);
	  break;
        } catch (LinkException le) {
          if (pingTimeout > 0 && ((JournalControl) link).adm != null)
            ((JournalControl) link).adm.trace("$$LinkEx("+le.getError()+
	      ") "+le+"  "+le.getException());
          if (le.getError() == 1 ||
	      le.getException() instanceof InterruptedIOException)
	    lm = link.newMessage((short) 14, 19);
	  else continue;
	  break;
	}
      }
    }
    s = link.processRecv(lm);
    // A null from processRecv means the link consumed the message itself.
    if (s != null && lm != null)
      s.put(lm);
    // Continues while a driver is present, so setDriver(null) stops the loop.
    return waitDriver(); 
  }

  public void setPing(int i) {
    pingTimeout = i;
    ((ServerEnvironment)link.env).trace("$$setPing("+pingTimeout+")" );
  }

  public String toString() {
    return "Receiver:" + super.toString();
  }
}
