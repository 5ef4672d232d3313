/*
 * Base for environments that keep a table of links and build messages. Links register with put,
 * are found with getLink and are dropped with remove, and startRunnable runs sender and receiver
 * loops on daemon threads.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.DbcObject;
import COM.RalbeTo.Dbcp.LinkMessage;

import java.util.Hashtable;

public abstract class DbcEnvironment implements DbcObject {
  protected Hashtable linkTab = new Hashtable();

  public DbcEnvironment() {
  }

  public DbcLink getLink(Object e) {
    return (DbcLink) linkTab.get(e);
  }

  public abstract LinkMessage newMessage(short op, int id);

  public void put(Object e, DbcLink l) {
    linkTab.put(e, l);
  }

  public void remove() {
    DbcLink.remove(linkTab);
  }

  public void remove(DbcLink c) {
    // Removes the entry keyed by the link id as an Integer, so it takes effect only for links
    // stored under that key.
    linkTab.remove(new Integer((int) c.getLinkId()));
  }

  public Thread startRunnable(Runnable r, long timeout)
    throws LinkException {
    Thread t  = new Thread(r); 

    t.setDaemon(true);
    t.start();
    return t;
  }
}
