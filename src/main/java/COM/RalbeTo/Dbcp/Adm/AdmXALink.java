/*
 * Virtual link that holds the session of one XA control in the administrative port's linkTab,
 * identified by its integer link id. It carries no message traffic of its own: newSession and
 * processRecv return null and processSend does nothing. It removes itself from linkTab once its
 * last session is removed.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DbcLink;
import COM.RalbeTo.Dbcp.Server.DbcSession;
import COM.RalbeTo.Dbcp.Server.LinkException;

/**
 * Class represents remote virtual XA link.
 */
class AdmXALink extends DbcLink {
  protected AdmXACtl parent;
  protected AdmXAPort port;
  protected Integer linkIdInteger;

  public AdmXALink(AdmXAPort port, int linkId) {
    super(null, null);
    this.parent = port.parent;
    this.port = port;
    this.linkId = linkId;
    // Boxed copy of linkId, used by equals so that a link compares equal to a matching Integer key
    // of linkTab.
    linkIdInteger = new Integer(this.linkId);
  }

  /**
   * Are there any sessions still associated with this link ?
   */
  public boolean anySessions() {
    return sessTab.size() > 0;
  }

  /**
   * Does the linkId for this DbcLink equal linkId of other object ?
   */
  public boolean equals(Object other) {
    // A link equals another link with the same id, or an Integer equal to its id.
    if (other instanceof AdmXALink)
      other = ((AdmXALink) other).linkIdInteger;
    return linkIdInteger.equals(other);
  }

  public DbcSession newSession(String db, int med) throws LinkException {
    return null;
  }

  public DbcSession processRecv(LinkMessage msg) {
    return null;
  }

  public void processSend(LinkMessage msg) {
  }

  /**
   * Remove link.
   */
  public void remove() {
    if (sessTab != null)
      DbcLink.remove(sessTab);
    // The key matches the Integer key that AdmXAPort.makeLink puts into linkTab.
    port.linkTab.remove(new Integer(linkId));
    parent.adm.trace("AdmXALink remove(" + port.linkTab.size() + ")");
  }

  public void remove(DbcSession session) {
    // Removing the last session removes the whole link from the port.
    sessTab.remove(new Integer((int) session.getSessId()));
    if (sessTab != null && sessTab.size() == 0)
      remove();
  }
}
