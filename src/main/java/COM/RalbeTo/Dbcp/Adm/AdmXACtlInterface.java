/*
 * Minimal CtlInterface attached to the client sessions of administrative XA links: it only stores
 * and returns the session id set by AdmXAPort.makeLink, and every other method returns null or
 * false.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerException;

class AdmXACtlInterface implements CtlInterface {
  /**
   * Session id copied from the AdmXAServerCtl when its link is made.
   */
  protected long sessId;

  public Object getCatalog(String catalogName) {
    return null;
  }

  public ServerConnect getConnect(String catalog, String user,
                                  String catalogFile, String database,
                                  long linkFlag) throws ServerException {
    return null;
  }

  public Object getConnection(ClassCtl ctl) {
    return null;
  }

  public long getSessId() {
    return sessId;
  }

  public boolean setDirectConnect(boolean f) {
    return false;
  }

  public MetaTypes getMetaTypes() {
    return null;
  }

  public LinkMessage requestXA(LinkMessage msg, ServerConnect session) {
    return null;
  }

  public void setSessId(long id) {
    sessId = id;
  }
}
