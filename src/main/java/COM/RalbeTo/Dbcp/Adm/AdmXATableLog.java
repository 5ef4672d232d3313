/*
 * Log view over an existing DBTableLog, sharing its metadata, used to replay one branch's log
 * range during XA recovery. initLog registers a log index at begin, positions on the transaction
 * start and returns a stream ready to scan up to last. releaseLog zeroes that index entry again,
 * and setLogChange marks the log as modified after rows are relocked.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBFileLog;
import COM.RalbeTo.DBSystem.DBImpl;
import COM.RalbeTo.DBSystem.DBLogStream;
import COM.RalbeTo.DBSystem.DBPage;
import COM.RalbeTo.DBSystem.DBTableLog;
import COM.RalbeTo.DBSystem.Value;

/**
 * Special case of DBTableLog for XA recovery; the log init and release
 * are overridden.
 */
class AdmXATableLog extends DBTableLog {
  protected DBTableLog parent;

  public AdmXATableLog(DBTableLog log) {
    parent = log;
    init(new Object[] {
         parent.getMeta()});
  }

  protected DBImpl getImpl() {
    // Uses the underlying log file's implementation, which AdmXARecoverCtl attaches to the
    // transaction.
    return parent.file.getImpl();
  }

  /**
   * Init log.
   */
  protected DBLogStream initLog(long begin, long start, long last) throws
      DBException {
    // An index page is set up and bound to begin before positioning, so the file tracks the range.
    DBPage p = ((DBFileLog) file).initLogIndex(this);
    ((DBFileLog) file).setLogIndex(this, begin, p);
    beginLog = begin;
    beginTrans = start;
    logEnd = last;
    logLast = logEnd;
    // Scanning starts at the transaction start, not at begin.
    curPtr = beginTrans; // set curPtr
    // A fetch result of 0 means the page was read; any other result returns null, so the caller
    // has nothing to scan.
    if (fetch(curPtr, false) == 0) {
      parent.stnt.session.tracel(0, 0,
          "initLog(" + curPtr + ") gen=" + Value.getLong(page.data, 25) + " "
          + page.blkPtr);
      // The stream generation is the long read at offset 25 of the fetched page.
      stream.setGen(gen = Value.getLong(page.data, 25));
      startLog = true;
      stream.resetLog(2);
      return stream;
    }
    return null;
  }

  /**
   * Release log.
   */
  protected void releaseLog() throws DBException {
    try {
      // If there is existing log index, remove...
      if (beginLogIndex > 0) {
        if (fetch(beginLogIndex, false) == 0) {
          Value.putLong(0, page.data, beginLogOffset);
          page.update();
          file.cleanPage(this);
        }
      }
    }
    finally {
      // Cleared in finally, so even a failed release leaves no index recorded.
      beginLog = beginLogIndex = 0;
    }
  }

  /**
   * Set that the log has changed.
   */
  protected void setLogChange() {
    logChange = true;
  }
}
