/*
 * Routes XA protocol messages from server connections to per-transaction branches, which are kept
 * in the shared branches table keyed by Xid. It also keeps one pool of idle branches per catalog
 * so they can be reused. request either answers a recover query with the Xids of branches in state
 * 4 or 5, or finds or creates the branch for a start message (id 1), and hands every other id to
 * the branch itself. put returns a branch to its catalog's pool, while clearPool and removeXA
 * drain pools and abort branches when a port goes away. setParent must run first, because it sets
 * adm and builds the administrative XA port.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.XARecover;
import COM.RalbeTo.Dbcp.DbcpXidInternal;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.ServerCtl;
import COM.RalbeTo.Dbcp.Server.ServerPort;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to process XA messages in ServerCtl.
 */
public class AdmXACtl implements AdmXA {
  /**
   * Name of the internal administrative XA port; removeXA ignores a port with this name and
   * returns false for it.
   */
  public static final String XA_PORT_ID = "<0>";
  /**
   * Branches keyed by DbcpXidInternal; every scan and lookup in this class synchronizes on this
   * table.
   */
  protected Hashtable branches = new Hashtable();
  protected Administrator adm;
  protected DbcpXidInternal force = new DbcpXidInternal(-1, null, null);
  /**
   * Pools of idle branches keyed by catalog monitor object, which is branch.catalog or
   * control.getCatalogMonitor().
   */
  protected Hashtable poolTab = new Hashtable();
  protected AdmXAPort port;
  /**
   * Counter that AdmXARecover.store increments to number each recovery control it creates.
   */
  protected long linkId = 0;

  /**
   * Clear the pool of branches for given database.
   */
  public void clearPool(String catalogName) {
    // An unknown catalog name, or a catalog that has no pool yet, leaves nothing to do.
    Catalog catalog = (Catalog) adm.catalogTab.get(catalogName);
    if (catalog != null) {
      ObjectPool pool = (ObjectPool) poolTab.get(catalog.getCatalogMonitor());
      if (pool != null) {
        AdmXABranch branch;
        // Polls pool.get(null) until it returns null; a branch whose session has no control is
        // dropped without closeAll.
        while ((branch = (AdmXABranch) pool.get(null)) != null) {
          if (branch.session.control != null)
            branch.closeAll();
        }
      }
    }
  }

  /**
   * Get an AdmXARecover instance.
   */
  public XARecover getXARecover(AdmDatabase database) {
    return new AdmXARecover(this, database);
  }

  /**
   * Put session with respect to pooling.
   */
  protected void put(AdmXABranch branch) {
    DBSession session = branch.session;
    session.tracel(0, 0, "put(" + branch + ") " + branch.active + ","
                   + branch.session.transaction.active);
    ObjectPool pool;
    // A pool is created lazily on the first put for a catalog.
    if ((pool = (ObjectPool) poolTab.get(branch.catalog)) == null) {
      // The pool size comes from the "pool.xa" catalog option; a missing, unparsable or negative
      // value falls back to 16. For example "-3" parses to -3 and becomes 16, while "0" is kept.
      String size = session.control.getCatalogOption("pool.xa");
      int n = -1;
      try {
        if (size != null)
          n = Integer.parseInt(size);
      }
      catch (NumberFormatException e) {}
      if (n < 0)
        n = 16;
      poolTab.put(branch.catalog, pool = new ObjectPool(n));
      adm.trace("new pool(" + n + ") for " + branch.catalog);
    }
    adm.trace("pool.put(" + branch + ") " + branch.catalog);
    // When pool.put returns false the branch is not kept, so its resources are closed here.
    if (pool.put(branch) == false)
      branch.closeAll();
  }

  /**
   * Remove port from administration.
   * @param port is the port to remove
   */
  public boolean removeXA(ServerPort port) {
    String portName = port.getName();
    // For the administrative port nothing is done and false is returned; any other port returns
    // true.
    boolean admPort = XA_PORT_ID.equals(portName);
    if (!admPort) {
      // First drains the branch pools of every catalog bound to this port.
      for (Enumeration e = adm.catalogPortTab.keys(); e.hasMoreElements(); ) {
        CatalogPort catalogPort = (CatalogPort) e.nextElement();
        if (port == catalogPort.port)
          clearPool(catalogPort.catalogName);
      }
      // Matching branches are collected under the lock and aborted after it is released, so
      // abortSession runs without holding the branches monitor.
      Vector abort = new Vector();
      AdmXABranch branch;
      synchronized (branches) {
        Enumeration e = branches.elements();
        while (e.hasMoreElements()) {
          branch = (AdmXABranch) e.nextElement();
          DBSession session = branch.session;
          adm.trace("AdmXACtl removeXA() " + session + " ctl="
                    + session.control + " "
                    + (session.control instanceof ServerCtl
                       ? ((ServerCtl) session.control).port : null));
          // Recovery branches are skipped; only branches whose control is a ServerCtl on this port
          // name are aborted.
          if (branch.recovery == false
              && session.control instanceof ServerCtl
              && portName.equals(((ServerCtl) session.control).port)) {
            abort.addElement(branch);
          }
        }
      }
      Enumeration e = abort.elements();
      while (e.hasMoreElements()) {
        branch = (AdmXABranch) e.nextElement();
        if (branch.session != null) {
          try {
            branch.session.abortSession();
          }
          catch (DBException e2) {
            adm.trace("AdmXACtl removeXA() " + e2);
          }
        }
        // State 6 is the value AdmXAPort.create skips when it builds links; notifyAll wakes
        // threads waiting on the branch monitor.
        synchronized (branch) {
          branch.state = 6;
          branch.notifyAll();
        }
      }
    }
    return admPort == false;
  }

  /**
   * Process XA message. <BR>
   * A recover request returns the list of Xids of the ended or prepared
   * branches, otherwise the message is processed by its branch.
   * @see LinkMessage#id
   */
  public LinkMessage request(LinkMessage message, DBSession session) {
    int id = message.id;
    // Every reply carries op 51, whatever the request id.
    message.op = 51;
    // Id 12 is a recover request: the message is cleared and refilled with Xids.
    if (id == 12) {
      message.id = 0;
      message.clear();
      // A null session lists branches of all catalogs; otherwise only branches of the session's
      // catalog monitor are listed.
      Object monitor =
          session != null ? session.control.getCatalogMonitor() : null;
      synchronized (branches) {
        Enumeration e = branches.elements();
        AdmXABranch branch;
        while (e.hasMoreElements()) {
          branch = (AdmXABranch) e.nextElement();
          if (monitor == null || monitor == branch.catalog) {
            int state = branch.state;
            // Only branches in state 4 or 5 are reported, which the class comment calls ended or
            // prepared.
            if (state == 4
                || state == 5) {
              DbcpXidInternal.putXid(message, branch.xid);
            }
          }
        }
      }
    }
    else {
      AdmXABranch branch;
      DbcpXidInternal xid;
      synchronized (branches) {
        // The key is a DbcpXidInternal built from the message. Lookup and creation both run under
        // the branches lock, so two starts for one Xid are serialized.
        branch = (AdmXABranch) branches.get(xid = new DbcpXidInternal(message));
        // For a start, a known Xid sets reply id 31, and a DBException from the branch constructor
        // sets reply id 29.
        if (id == 1) {
          if (branch != null)
            message.id = 31;
          else {
            ObjectPool pool;
            if (session != null
                && (pool = (ObjectPool) poolTab.get(session.control.
                getCatalogMonitor())) != null) {
              // skip pooled branches whose session has been closed
              while ( (branch = (AdmXABranch) pool.get(null)) != null
                     && branch.session.control == null) {
              }
            }
            // A pooled branch is reused by re-initialising it for the new Xid; otherwise a new
            // branch is built.
            if (branch != null)
              branch.initTransaction(xid, session, message);
            else {
              try {
                branch = new AdmXABranch(this, xid, session, message);
              }
              catch (DBException e) {
                message.id = 29;
              }
            }
          }
        }
      }
      // Other ids are handed to the branch outside the lock; an unknown Xid gets reply id 28.
      if (id != 1) {
        if (branch == null)
          message.id = 28;
        else
          message = branch.request(message, session);
      }
    }
    return message;
  }

  /**
   * Set the parent.
   */
  public void setParent(Administrator adm) {
    this.adm = adm;
    // Constructing the port registers it in adm.portTab under XA_PORT_ID, so adm has to be
    // assigned first.
    port = new AdmXAPort(this, XA_PORT_ID);
  }
}
