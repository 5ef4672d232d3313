/*
 * Tracks one transaction's log sequence and fans every log request out to a list of attached DBLog
 * objects. nextLog opens a transaction (new number, sequence 1, begin control record) or advances
 * the sequence. log and logCtl call nextLog, start each log on the first record, write to every
 * log and mark the transaction active. endLog closes it with a commit, rollback or abort control
 * record, flushing before and after the per-log end records. While recover runs, the recovery flag
 * makes log and logCtl do nothing.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/** Statement-specific transaction log information */
public class DBTransaction extends DBStnt {
    /** Fixed 512-byte size for log records */
    public static final int LOGRECL = 512,

            /** Log type for old table version */
            TRANS_LOG_OLD = 0x100,

            /** Log type for new table version or insert */
            TRANS_LOG_NEW = 0x200,

            /** Mark the table with the log sequence */
            TRANS_MARK = 0x400,

            /** Lock table or record logging */
            TRANS_LOG_LOCK = 0x1000,

            /** Stop recovery logging */
            TRANS_LOG_ROLLBACK = 0x2000,

            /** Start recovery logging */
            TRANS_LOG_ROLLFORWARD = 0x4000,

            /** Do not flush corresponding log record to disk */
            TRANS_LOG_TRANSIENT = 0x8000,

            /** Log command rather than after-images */
            TRANS_LOG_LOGICAL = 0x800,

            /** Mask for scanning log records types */
            TRANS_MASK = 0xFF00;

    /** Sequence number of the current log record in the transaction */
    protected long curSequence = 0;

    /** All log records up to this sequence are flushed to disk */
    long flushSequence = 0;

    /** Current transaction number */
    public long trans = 0;

    /** Is a transaction active boolean */
    public boolean active = false;


    /** List enumerating log files for transaction */
    protected Vector /*of DBLog*/ logs = new Vector();
    /**
     * Set while recover runs, so neither logCtl nor log (the catalog reads of the undo) starts a
     * transaction in the log being recovered.
     */
    protected boolean recovery = false;

    /********************************************************************/

    public DBTransaction() {
        // The logging methods dereference session, so it must be set before any of them is called.
        super(null);
    }

    /**
     * Builds a DBLog accessor from the file's metadata, configures and lists it, then attaches it
     * to this statement.
     */
    public void attachLog(DBImpl file, int wrMode, int lck, boolean init) throws
            DBException {
        DBLog log = (DBLog) file.getMeta().makeAccessor(this, 0);
        attachLog(log, file, wrMode, lck, init);
        DBSystem.attach(this, file, log);
    }

    /********************************************************************/

    public void attachLog(DBLog log, DBImpl file, int wrMode, int lck, boolean init) throws
            DBException {
        // The log is configured before it joins the list, so the loops in log, logCtl and endLog
        // only meet configured logs.
        log.set(this, file, wrMode, lck, init);
        logs.addElement(log);
    }

    /********************************************************************/

    public void attachLog(File table, int wrMode, int lck, boolean init) {
        session.tracel(0, 0,
                       "attachLog(" + table + "," + Integer.toHexString(wrMode) + ")");
        try {
            // Format 1 when session mode 10 is on or when wrMode or lck carries the 0x4000 bit
            // (the TRANS_LOG_ROLLFORWARD value), otherwise 2; wrMode 0x4100 gives 1.
            int fmt = (session.checkMode(10) || ((wrMode | lck) & 0x4000) != 0)
                      ? 1 : 2;
            attachLog(new DBImplLog(this, table, fmt), wrMode, lck, init);
        } catch (DBException exc) {
            // This overload declares no checked exception, so a DBException is rethrown wrapped in
            // a RuntimeException.
            throw new RuntimeException(exc);
        }
    }

    /********************************************************************/

    public boolean endLog(int action) throws DBException {
        session.tracel(0, 0,
                       "endLog(" + action + ") active=" + active);
        // Returns whether a transaction was open on entry; statistics are recorded either way.
        boolean save = active;
        int kind;
        boolean commit;

        // Action 1 commits (kind 260), 2 rolls back (261), and any other value aborts (277).
        switch (action) {
        case 2:
            DBSystem.statistics.rollbackTransaction(this);
            kind = 261;
            commit = false;
            break;
        case 1:
            DBSystem.statistics.commitTransaction(this);
            kind = 260;
            commit = true;
            break;
        default:
            DBSystem.statistics.abortTransaction(this);
            kind = 277;
            commit = false;
            break;
        }

        if (active) {
            // All pending records are flushed before the end record is written under the next
            // sequence number.
            flushLog(0, Long.MAX_VALUE);
            DBSystem.flushLog(session);
            curSequence += 1;
            session.control.log(0, kind, trans, null);

            // A NoSuchElementException from a list shrinking mid-walk ends the loop instead of
            // failing.
            for (Enumeration i = logs.elements(); i.hasMoreElements();) {
                try {
                    DBLog log = (DBLog) i.nextElement();
                    log.endLog(commit, curSequence);
                } catch (NoSuchElementException e) {
                    break;
                }
            }
            // Flushes again so each log's end record is written before the transaction is marked
            // inactive.
            flushLog(0, Long.MAX_VALUE);
            active = false;
        }
        return save;
    }

/********************************************************************/

    /** Flushes the log up to the given sequence */
    public synchronized void flushLog(long seq) throws DBException {
        // Only the range from flushSequence to seq is flushed, so a lower or repeated seq does
        // nothing: flushSequence 3 and seq 7 flush 3..7 and store 7, and a later seq 5 is skipped.
        if (seq > flushSequence) {
            flushLog(flushSequence, seq);
            flushSequence = seq;
        }
    }

/********************************************************************/

    protected void flushLog(long from, long till) throws DBException {
        // Passes the same range to every attached log.
        for (Enumeration i = logs.elements(); i.hasMoreElements();) {
            try {
                DBLog log = (DBLog) i.nextElement();
                log.flush(from, till);
            } catch (NoSuchElementException e) {
                break;
            }
        }
    }

    /********************************************************************/

    public int lock(DBTable tab, int flags) {
        // Grants every request with 0, which append in DBTableVariable treats as a granted lock.
        return 0;
    }

/********************************************************************/

    public void log(DBTable tab, int flags) throws DBException {
        // Only flags with a bit in TRANS_MASK are logged, and nothing is logged while recovering.
        if ((flags & DBTransaction.TRANS_MASK) != 0
            && !recovery) {
            boolean first = true;
            // The sequence advances once, so every log records this entry under the same
            // curSequence.
            nextLog();

            for (Enumeration i = logs.elements(); i.hasMoreElements();) {
                try {
                    DBLog log = (DBLog) i.nextElement();
                    // active is set only after the loop, so in a new transaction every log gets
                    // startLog before its first record.
                    if (!active) {
                        log.startLog(trans, 0);
                    }
                    log.log(tab, flags, first, curSequence);
                    // With TRANS_MARK the table is stamped with the sequence; when mark returns
                    // false, the logs are flushed up to it at once.
                    if ((flags & TRANS_MARK) != 0) {
                        if (!tab.mark(curSequence)) {
                            flushLog(curSequence);
                        }
                    }
                } catch (NoSuchElementException e) {
                }
            }
            active = true;
        }
    }

    /********************************************************************/

    public void logCtl(int type, long from, long till, byte[][] stmnts)
            throws
            DBException {
        // Writes a control record to every log with the same sequence and start rules as log, but
        // for any type.
        if (!recovery) {
            nextLog();
            for (Enumeration i = logs.elements(); i.hasMoreElements();) {
                try {
                    DBLog log = (DBLog) i.nextElement();
                    if (!active) {
                        log.startLog(trans, 0);
                    }
                    log.logCtl(type, from, till, stmnts, curSequence);
                } catch (NoSuchElementException e) {
                }
            }
            active = true;
        }
    }

    /********************************************************************/

    protected void nextLog() throws DBException {
        // Inactive with trans 4 gives trans 5, curSequence 1, flushSequence 0 and a begin control
        // record of kind 259; while active, only curSequence increments.
        if (active) {
            curSequence += 1;
        } else {
            DBSystem.statistics.beginTransaction(this);
            curSequence = 1;
            flushSequence = 0;
            trans += 1;
            session.control.log(0, 259, trans, null);
        }
    }

    /********************************************************************/

    public void publishTrans(PrintWriter writer, boolean situation, boolean matrix)
            throws
            DBException {
        // Only the first attached log reports.
        if (logs.size() > 0) {
            DBLog log = (DBLog) logs.firstElement();
            log.publishTrans(writer, situation, matrix);
        }
    }

/********************************************************************/

    public boolean recover() throws DBException {
        return recover(null);
    }

    /********************************************************************/

    public boolean recover(XARecover xa) throws DBException {
        // The flag is cleared in finally, so a failing recovery does not leave logging off. Only
        // the first log recovers, and with none attached the result is false.
        recovery = true;
        try {
            if (xa == null) {
                // A fresh XARecover is used when the caller passes none.
                xa = new XARecover();
            }
            return (logs.size() > 0) ? ((DBLog) logs.firstElement()).recover(xa) :
                    false;
        } finally {
            recovery = false;
        }
    }

/********************************************************************/

    public void remove() throws DBException {
        // Calls remove on every log; the list itself keeps its entries.
        for (Enumeration i = logs.elements(); i.hasMoreElements();) {
            try {
                DBLog log = (DBLog) i.nextElement();
                log.remove();
            } catch (NoSuchElementException e) {
                break;
            }
        }
    }

    /********************************************************************/

    public void unlock(DBTable tab) {
    }
}
