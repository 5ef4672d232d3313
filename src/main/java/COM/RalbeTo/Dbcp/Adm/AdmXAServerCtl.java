/*
 * Server control with no real connection, bound to the administrative XA port name, that owns a
 * system DBSession for an XA branch. Its message methods do nothing or return null. remove tears
 * down in order: it flags the branch, detaches from its link, then aborts and removes the saved
 * session.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DbcSession;
import COM.RalbeTo.Dbcp.Server.LinkException;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

/**
 * Class implements a servers connection for XA support negotiation.
 */
class AdmXAServerCtl extends ServerCtl implements DbcSession {
  /**
   * Created by makeSession and cleared by remove; null means there is no session to close.
   */
  protected DBSession saveSession = null;
  protected AdmXABranch branch;
  protected AdmXALink xaLink = null;

  public AdmXAServerCtl(Administrator adm, long linkId) {
    super(adm, AdmXACtl.XA_PORT_ID, linkId, null);
    setSessId(0);
  }

  public LinkMessage get() {
    return null;
  }

  public LinkMessage get(long timeout) throws LinkException {
    return null;
  }

  protected long getLinkId() {
    return linkId;
  }

  public long getSessId() {
    return 0;
  }

  /**
   * Make system session.
   */
  public DBSession makeSession(int recoveryLevel) throws DBException {
    saveSession = new DBSession();
    // DBSystem.init runs on this control before the new session is bound to it and connected at
    // the given recovery level.
    DBSystem.init(this);
    saveSession.debugOut = adm.debugOut;
    saveSession.control = this;
    saveSession.connect(recoveryLevel);
    return saveSession;
  }

  public LinkMessage newMessage(short op, int id) {
    return new LinkMessage(op, id);
  }

  public void put(LinkMessage msg) {
  }

  public void remove() {
    adm.trace("AdmXAServerCtl remove() " + saveSession);
    if (branch != null) {
      // The branch is flagged before the session is aborted.
      branch.remove = true;
    }
    // Leaving the link may also remove the link from the port, when this was its last session.
    if (xaLink != null)
      xaLink.remove(this);
    try {
      if (saveSession != null) {
        try {
          // An abort failure is only traced; the session is still removed and the field cleared.
          saveSession.abortSession();
        }
        catch (DBException e) {
          adm.trace("AdmXAServerCtl remove()'' " + e);
        }
        saveSession.remove();
        saveSession = null;
      }
    }
    catch (DBException e) {
      adm.trace("AdmXAServerCtl remove()' " + e);
    }
  }

  protected void setClientSession(ClientSession sess) {
    this.sess = sess;
  }

  protected void setLink(AdmXALink link) {
    xaLink = link;
  }
}
