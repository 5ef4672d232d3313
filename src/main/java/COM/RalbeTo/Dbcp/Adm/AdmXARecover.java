/*
 * Rebuilds XA branches from a transaction log while it is scanned. prepare captures the user,
 * catalog and Xid fields of a logged branch, and start resets the per-entry state. On a
 * synchronous entry with captured data, store creates a recovery session and branch, replays
 * row-change records as row locks, and registers the branch in the parent's branches table once an
 * op 12 record is reached. free releases the log range if no branch was kept, then resets the
 * state.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBFileLog;
import COM.RalbeTo.DBSystem.DBLock;
import COM.RalbeTo.DBSystem.DBLogStream;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBTableLog;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.XARecover;
import COM.RalbeTo.Dbcp.DbcpXidInternal;

/**
 * Class is a callback to iterate logging file and create XABranches.
 */
class AdmXARecover extends XARecover {
  protected AdmDatabase database;
  protected long begin = 0;
  protected long start = 0;
  /**
   * Log range from begin to last, recorded by store and released by free unless a branch was kept.
   */
  protected long last = 0;
  protected int modeFlag = 0;
  /**
   * Fields captured by prepare: indices 0 to 4 are user, user catalog, user database, catalog name
   * and database; 5 and 6 form the Xid together with formatXid.
   */
  protected byte[][] data = null;
  protected int formatXid = -1;
  protected DBSession sess = null;
  protected DBTableLog log = null;
  /**
   * Set once a branch is kept, which stops free from releasing the log range.
   */
  protected boolean stored = false;
  /**
   * Cleared when a branch is kept, so deleteLog reports that the log must stay.
   */
  protected boolean deleteLog = true;
  protected AdmXACtl parent;

  public AdmXARecover(AdmXACtl parent, AdmDatabase database) {
    this.parent = parent;
    this.database = database;
  }

  public boolean deleteLog() {
    return deleteLog;
  }

  public void free() {
    // begin stays 0 until store runs, so nothing is freed before that.
    if (stored == false && begin > 0 && log != null) {
      try {
        parent.adm.trace("XARecover: free(" + begin + "," + last + ")");
        ((DBFileLog) log.file).free(begin, last);
      }
      catch (DBException e2) {
        parent.adm.trace("XARecover: ex2: " + e2);
      }
    }
    // Clears log, stored and data for the next entry.
    start(0, 0);
  }

  /**
   * Get string from byte array.
   */
  protected String getString(byte[] data) {
    return Value.toString(data, 0, data.length);
  }

  public void prepare(DBLogStream s) {
    try {
      // Control field 1 of the stream holds the Xid format id.
      formatXid = (int) s.getCtl1();
      data = s.getLog();
      parent.adm.trace(
          "XARecover: prepare() " + getString(data[0]) + "," + getString(data[1])
          + "," + getString(data[2]) + "," + getString(data[3]) + ","
          + getString(data[4]) + "  " + new DbcpXidInternal(formatXid, data[5],
          data[6]));
    }
    catch (DBException e2) {}
  }

  public void start(long time, int flag) {
    log = null;
    stored = false;
    data = null;
    start = time;
    modeFlag = flag;
  }

  public boolean store(DBTableLog log, long logId, boolean sync) {
    this.log = log;
    begin = logId;
    last = log.getTag();
    parent.adm.trace(
        "XARecover: store(" + logId + "," + last + "," + sync + ") data=" + data);
    // A branch is rebuilt only for a synchronous entry for which prepare supplied data; otherwise
    // sync is returned unchanged.
    if (sync && data != null) {
      // Each recovery control gets a fresh link id from the parent's counter.
      AdmXARecoverCtl ctl = new AdmXARecoverCtl(this, database, ++parent.linkId);
      DBLogStream t = null;
      try {
        sess = ctl.makeSession(0);
        sess.currentUser = getString(data[0]);
        sess.userCatalog = getString(data[1]);
        sess.userDatabase = getString(data[2]);
        sess.catalogName = getString(data[3]);
        sess.database = getString(data[4]);
        sess.privileges = 2096896;
        AdmXABranch branch = new AdmXABranch(
            parent,
            new DbcpXidInternal(formatXid, data[5], data[6]),
            sess);
        ctl.branch = branch;
        // The branch serves both as the session's transaction and as a statement added to it.
        sess.transaction = branch;
        sess.addStnt(branch);
        // Log replay is skipped during online backup or when adm flag 5 is 2; the branch is then
        // aborted but still registered.
        if (database.isOnlineBackup() == false
            && parent.adm.getFlag(5) != 2) {
          AdmXATableLog file = new AdmXATableLog(log);
          ctl.log = file;
          try {
            // The lock session is set before the log is scanned, because scanned rows are locked
            // through it.
            sess.lockSession = ctl.setLogLock(branch, sess.id);
            branch.open();
            branch.recoverLog(0);
            // initLog returns null when the start page cannot be fetched; then no scan runs and no
            // branch is stored.
            if ( (t = file.initLog(logId, start, last)) != null) {
              while (t.scanLog() != false) {
                // Ops 3 to 5 relock the row at page pno, row rno, with lock bits taken from
                // LOCK_TAB by op, and mark the log as changed.
                int op = t.getOp() & 0xff;
                long pno = t.getCtl1();
                long rno = t.getCtl2();
                parent.adm.trace(
                    "XARecover: scanning op=" + op + " " + pno + "," + rno);
                switch (op) {
                  case 3:
                  case 4:
                  case 5:
                    DBLock.lockRow(
                        sess.lockSession,
                        DBLock.LOCK_TAB[op]
                        | (ctl.getFlag(6) == 5
                           ? 262144
                           : 131072),
                        pno,
                        rno);
                    file.setLogChange();
                    break;
                  // Op 12 ends the scan with the branch kept: stored and deleteLog prevent
                  // freeing, and false is returned.
                  case 12:
                    t.resetLog(1);
                    stored = true;
                    sync = false;
                    deleteLog = false;
                    parent.branches.put(branch.xid, branch);
                    return sync;
                  default:
                    break;
                }
              }
            }
          }
          catch (DBException e2) {
            // On failure the temporary log index is released, the branch is removed and an "XA
            // Recovery" entry is logged.
            parent.adm.trace("XARecover: ex1: " + e2);
            try {
              file.releaseLog();
            }
            catch (DBException eignore) {}
            try {
              branch.remove();
            }
            catch (DBException e2t) {
              parent.adm.trace("XARecover: ex5: " + e2t);
            }
            ctl.log(0, 269, 0, "XA Recovery");
          }
        }
        else {
          branch.abort();
          parent.adm.trace("XARecover: force abort sess=" + sess + "  "
                           + branch.xid);
          // In the abort path the branch is registered even though nothing was replayed.
          parent.branches.put(branch.xid, branch);
        }
      }
      catch (DBException e) {
        parent.adm.trace("XARecover: ex0: " + e);
      }
    }
    // Returns the incoming sync value unless op 12 was reached.
    return sync;
  }
}
