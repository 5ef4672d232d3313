/*
 * Administrative server port that exposes XA branches as links, and registers itself in
 * adm.portTab under its name when constructed. Its linkTab is built lazily by create, either the
 * first time links are requested or when equals matches the port, with one link for each branch
 * not in state 6. After that, makeLink adds a link per new branch. remove builds the table if
 * needed, then tears down all its links.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.Server.DbcLink;
import COM.RalbeTo.Dbcp.Server.ServerPort;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to represent the XA port in Administrator.
 */
class AdmXAPort extends ServerPort {
  protected AdmXACtl parent;
  /**
   * Null until create runs; while it is null makeLink does nothing, and create later adds links
   * for the existing branches.
   */
  protected Hashtable linkTab = null;

  public AdmXAPort(AdmXACtl parent, String name) {
    super(parent.adm, null, name, new Vector());
    this.parent = parent;
    this.parent.adm.portTab.put(name, this);
  }

  /**
   * Create link table.
   */
  synchronized protected void create() {
    if (linkTab == null) {
      linkTab = new Hashtable();
      // Locks are taken in the order port monitor, then branches; makeLink is also synchronized on
      // this port and re-enters it here.
      synchronized (parent.branches) {
        Enumeration e = parent.branches.elements();
        while (e.hasMoreElements()) {
          AdmXABranch branch = (AdmXABranch) e.nextElement();
          // Each branch not in state 6 must have an AdmXAServerCtl as its control, because of the
          // cast.
          if (branch.state != 6)
            makeLink(branch, (AdmXAServerCtl) branch.session.control);
        }
      }
    }
  }

  /**
   * Create linkTab and propagate equals to super.
   */
  public boolean equals(Object o) {
    boolean eq = super.equals(o);
    // A lookup that matches this port triggers building of the link table.
    if (eq)
      create();
    return eq;
  }

  /**
   * Get the link for the given key.
   */
  public DbcLink getLink(Object connect) {
    create();
    return (DbcLink) linkTab.get(connect);
  }

  /**
   * Get all links.
   */
  public Enumeration getLinks() {
    create();
    return linkTab.elements();
  }

  /**
   * Make new link for XA branch.
   */
  public synchronized void makeLink(AdmXABranch branch, AdmXAServerCtl ctl) {
    if (linkTab != null) {
      parent.adm.trace("create(" + ctl.getLinkId() + "," + ctl.getSessId()
                       + ") " + ctl);
      // Each branch gets its own link, keyed by the control's link id, holding the control as its
      // only session.
      AdmXALink link = new AdmXALink(this, (int) ctl.getLinkId());
      link.putSession(ctl, (int) ctl.getSessId());
      ctl.setLink(link);
      // The control is wired to a client session over the branch, whose interface reports the same
      // session id.
      ClientSession sess = new AdmXAClientSession(branch);
      ctl.setClientSession(sess);
      CtlInterface iface = new AdmXACtlInterface();
      iface.setSessId(ctl.getSessId());
      sess.setInterface(iface);
      linkTab.put(new Integer((int) ctl.getLinkId()), link);
    }
  }

  /**
   * Remove port from administration.
   */
  public void remove() {
    // Built first so that linkTab is never null here.
    create();
    parent.adm.trace("AdmXAPort remove(" + linkTab.size() + ")");
    DbcLink.remove(linkTab);
  }

  public void stop() {
  }
}
