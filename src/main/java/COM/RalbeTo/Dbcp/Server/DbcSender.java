/*
 * Sender loop for a link. It takes messages from the link's send queue and writes each to the
 * driver, retrying while the driver rejects it and is still present. With a ping interval set, it
 * alternates between an interval phase ending in a ping and a timeout phase awaiting the reply.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public class DbcSender extends DbcSendRecv {
  protected boolean interval = true;
  protected boolean pinging = false;
  protected int pingInterval = 0;
  protected int pingTimeout = 0;
  protected long timeend = 0;
  protected int status = 0;

  public DbcSender(DbcLink c, LinkDriver d, LinkMessage lm){
    super(c, d, lm);
  }

  protected boolean processMsg(LinkMessage lm) {
    long timeremains;
    int  timed;
    boolean sent;

    // When the interval phase expires, a ping (op 73 carrying status) is sent and the timeout
    // phase begins. If that phase expires with pinging still set, the loop ends. Otherwise timeend
    // advances by interval minus timeout. For example, interval 10000 and timeout 3000 ping at
    // 10000, wait until 13000 and ping again at 20000. A LinkException from getSend counts as
    // expiry.
    if (lm == null) {
      while (true) {
        timed = 0;
        timeremains = 0;
        if (pingInterval > 0) {
	  timeremains = timeend - System.currentTimeMillis();
	  timed = (timeremains > 0) ? 0 : 1;
	}
	if (timed == 0)
	  try {
	    lm = link.getSend(timeremains);
	  } catch (LinkException le) {
	    timed = 1;
	  }
	if (timed == 0)
	  break;
        if (pingInterval > 0) {
          if (interval) {
	    lm = link.newMessage((short) 73, status);
	    interval = false;
	    pinging = true;
            timeend = pingTimeout + System.currentTimeMillis();
	    break;
	  } else {
	    if (pinging)
	      return false;
	    interval = true;
	    timeend += pingInterval - pingTimeout;
	  }
	}
      }
    }
    link.processSend(lm);
    sent = lm != null;
    // A null message or a detached driver (waitDriver false) ends both the retry loop and the
    // sender.
    while ((sent = (sent && waitDriver())) && !driver.put(lm)) {
    }
    return sent;
  }

  public boolean processReply(LinkMessage lm) {
    boolean reply;

    // Returns true only for the first reply after a ping, and clears the outstanding ping.
    reply = pinging;
    pinging = false;
    return reply;
  }

  public synchronized void setDriver(LinkDriver d) {
    super.setDriver(d);
    if (link != null)
      link.popSend();
  }

  public void setPing(int interval, int timeout) {
    pingInterval = interval;
    pingTimeout = timeout;
    timeend = (pingInterval > 0) ? pingInterval + System.currentTimeMillis() : 0;
    if (link.env instanceof ControlEnvironment) {
      ((ControlEnvironment)link.env).adm.trace("$$setPing("+pingTimeout+","+pingInterval+") "+timeend);
    } else {
      ((ServerEnvironment)link.env).trace("$$setPing("+pingTimeout+","+pingInterval+") "+timeend);
    }
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String toString() {
    return "Sender:" + super.toString();
  }
}
