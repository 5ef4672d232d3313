/*
 * Control used for recovering one XA branch from the log: it binds to the given database and
 * writes an "XA Recovery" log entry when its session is made. When a recovery table log is set, it
 * attaches that log to the transaction before taking the regular log lock.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTransaction;

class AdmXARecoverCtl extends AdmXAServerCtl {
  protected AdmXARecover recoverXA;
  /**
   * Set by AdmXARecover.store before setLogLock is called; while it is null, setLogLock behaves
   * like the superclass.
   */
  protected AdmXATableLog log = null;

  public AdmXARecoverCtl(AdmXARecover recoverXA, AdmDatabase database,
                         long num) {
    super(recoverXA.parent.adm, num);
    setCatalog(database, null);
    this.recoverXA = recoverXA;
    this.recoverXA.parent.adm.trace("new AdmXARecoverCtl(" + num + "," +
                                    getSessId() + ")");
  }

  public DBSession makeSession(int recoveryLevel) throws DBException {
    super.makeSession(recoveryLevel);
    log(0, 268, 0, "XA Recovery");
    return saveSession;
  }

  public Object setLogLock(DBTransaction tnt, long id) {
    if (log != null) {
      try {
        // Attach failures are ignored, and the superclass lock is still taken.
        tnt.attachLog(log, log.getImpl(), 0x2100, 0, false);
        DBSystem.attach(tnt, log.getImpl(), log);
      }
      catch (DBException e) {}
    }
    return super.setLogLock(tnt, id);
  }
}
