/*
 * Replays or reverses the row and DDL records of a DBLogStream. redoLog scans forward applying DDL
 * (op 10), updates (op 3), deletes (ops 4 and 9) and inserts (op 5) until an op 7 record. undoLog
 * scans until an op 6 record, restoring updated rows, purging inserted rows and reinserting
 * deleted ones. Both keep a Hashtable of DBTableRecover units keyed by table id, reached through
 * recoverDBTable, which maps each row key written in the log to the row id it has now. Every row
 * actually changed is tagged with the caller's marker through table.mark.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;
import COM.RalbeTo.DTSystem.DTCompile;
import COM.RalbeTo.DTSystem.DTException;
import COM.RalbeTo.DTSystem.DTTable;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.Node;

import java.util.Hashtable;

/**
 * The DBLogRecover implements redo/undo of logs.
 */
public class DBLogRecover
{
    /*
     * The key of invalid record.
     */
    public final static Long ZEROL = new Long(0);
    /**
     * Created on the first DDL record seen by redoLog and kept afterwards, so later calls reuse it
     * with the oldNew and text tables of the call that created it.
     */
    protected RecoverDDL recoverDDL = null;

    /**
     * Decodes the whole array from offset 0 to its length; a null array fails on bytes.length.
     */
    protected String getString(byte bytes[]) {
        return Value.toString(bytes, 0, bytes.length);
    }

    /*
     * Recover DBTable unit
     */
    protected DBTableRecover recoverDBTable(DBStnt stnt,
            Hashtable oldNew, long tableID)
                throws DBException
    {
        /*
         * Search recover hash
         */
        Long lTableID = new Long(tableID);
        DBTableRecover recover;

        // Lookup or create: the first request for a table id builds and stores a unit, and later
        // requests return that same unit, so key mappings build up across all records of one pass.
        if ((recover = (DBTableRecover)oldNew.get(lTableID)) == null) {
            recover = new DBTableRecover(stnt, tableID, lTableID, false);
            oldNew.put(lTableID, recover);
        }
        return recover;
    }

    /**
     * Redo an operation log.
     *
     * @param marker mark for recovery
     * @param stnt DBStnt object
     * @param stream DBLogStream object for log
     * @param oldNew hash Hashtable of table recovery units by table id
     * @param text hash Hashtable passed to DDL recovery
     * @return true if the log reached its completion record
     * @exception DBException generic exception
     */
    public boolean redoLog(long marker, DBStnt stnt, DBLogStream stream,
            Hashtable oldNew, Hashtable text)
                throws DBException
    {
	// Passes lockMode 0, so inserts append new rows only when session mode 9 is set.
	return redoLog(marker, stnt, stream, oldNew, text, 0);
    }

    /**
     * Redo an operation log.
     *
     * @param marker mark for recovery
     * @param stnt DBStnt object
     * @param stream DBLogStream object for log
     * @param oldNew hash Hashtable of table recovery units by table id
     * @param text hash Hashtable passed to DDL recovery
     * @param lockMode mode flags
     * @return true if the log reached its completion record
     * @exception DBException generic exception
     */
    public boolean redoLog(long marker, DBStnt stnt, DBLogStream stream,
            Hashtable oldNew, Hashtable text, int lockMode)
                throws DBException
    {
        ValueStack stack = null;
        DBSession session = stnt.session;
        DBTable table;
        DBTableRecover recover;
        long tableID, oldKey, find, newKey;
        int op;
        boolean complete = false;
        // When set, inserts use table.append instead of reappending at the logged key, so the row
        // can land on a different id; that id is recorded in the unit for later records.
        boolean alwaysVer = (lockMode & 0x800) != 0
            || stnt.session.checkMode(9);
        // Flag bit 1 of the stream makes the row records 3, 4, 5 and 9 no-ops, while DDL records
        // are still replayed.
        boolean skip = (stream.getFlag() & 1) != 0;
        byte bdata[][];
        String current, access, actual, catalog, database, ddl;
        int privilege;

        session.tracel(1, 0, "redo...");
        // If the stream runs out before an op 7 record, complete stays false and that is what is
        // returned.
        while (stream.scanLog()) {
            op = stream.getOp() & 0xff;
            if (op == 7) {
                complete = true;
                break;
            }
            tableID = stream.getCtl1();
            oldKey = stream.getCtl2();
            switch (op) {
            case 10:
                session.tracel( 1, 0,
                    new StringBuffer("DDL:op=").append(op).append(" ctl1=")
                        .append(tableID).append(" ctl2=")
                        .append(oldKey).toString());
		if (recoverDDL == null) {
		    recoverDDL = new RecoverDDL(stnt, oldNew, text);
		}
		if (stack == null) {
		    stack = new ValueStack(stnt);
		}
                // Saves the session identity before the log overwrites it; catalog holds
                // session.database and database holds session.catalogName, and the finally block
                // restores each to the field it came from.
                bdata = stream.getLog();
                current = session.currentUser;
                access = session.userCatalog;
                actual = session.userDatabase;
                catalog = session.database;
                database = session.catalogName;
                privilege = session.privileges;
                /*
                 * Issue DDL
                 */
                try {
                    // Log payload layout: entries 0 to 4 are user, user catalog, user database,
                    // catalog name and database, and entry 5 is the DDL text.
                    session.currentUser = getString(bdata[0]);
                    session.userCatalog = getString(bdata[1]);
                    session.userDatabase = getString(bdata[2]);
                    session.catalogName = getString(bdata[3]);
                    session.database = getString(bdata[4]);
                    /*
                     * Temporary privileges for replaying the DDL
                     */
                    session.privileges = 2096896;
                    ddl = getString(bdata[5]);
                    DTCompile dtcomp = (DTCompile)session.catalog;
                    // A null parse result and a DTException from parse, analyse or exec both end
                    // as DBException 131 with the same message.
                    Edge edge = dtcomp.parse(ddl);
                    if (edge == null) {
                        throw new DBException(131, "Invalid DDL found");
                    }
                    dtcomp.analyse(edge, stnt);
		    // Hands the DDL text and the logged ctl2 value to recoverDDL before the statement
		    // runs.
		    recoverDDL.set(ddl, oldKey);
                    // The casts rely on analyse having left stnt.exec as an ExecBatch whose first
                    // entry is a StackResult holding a DBResult; any other shape gives a
                    // ClassCastException, which the DTException handler does not catch.
                    Executable exec
                        = ((DBResult)((StackResult)((ExecBatch)stnt.exec).
                        batch[0]).result).tab;
                    ((Loadable)exec).init(new Object[] {
                        dtcomp,
                        ((Node)((DTTable)((Node)((Node)edge.obj).edge[0].obj).edge[0].obj).exp.obj).edge[0],
			recoverDDL});
                    // The plan runs twice with different flags; the finally block clears stnt.exec
                    // even if either run throws, so the compiled DDL does not stay on the
                    // statement.
                    try {
                        exec.exec(stack, 512);
                        exec.exec(stack, -769);
                    }
                    finally {
                        stnt.exec = null;
                    }
                }
                catch (DTException dt) {
                    throw new DBException(131, "Invalid DDL found");
                }
                finally {
                    /*
                     * reset session
                     */
                    session.currentUser = current;
                    session.userCatalog = access;
                    session.userDatabase = actual;
                    session.database = catalog;
                    session.catalogName = database;
                    session.privileges = privilege;
                    session.tracel(1, 0, "DDL complete");
                }
                break;
            case 3:
		if (skip) {
		    break;
		}
                recover = recoverDBTable(stnt, oldNew, tableID);
                table = recover.getTable();
                /*
                 * Update row for log
                 */
                newKey = recover.find(new Long(oldKey));
		session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" find=").append(newKey).toString());
                // The checks run in order: positive id, fetchRow returning 0, and getLog loading
                // the logged image into the table; only then is the base row rewritten.
                if (newKey > 0 && table.fetchRow(newKey, true) == 0
			&& stream.getLog(table, false)) {
                    table.updateBase();
                    /*
                     * Mark updated
                     */
                    table.mark(marker);
                }
                break;
            case 4:
            case 9:
		if (skip) {
		    break;
		}
                recover = recoverDBTable(stnt, oldNew, tableID);
                table = recover.getTable();
                /*
                 * Delete row for log
                 */
                newKey = recover.remove(new Long(oldKey));
		stnt.session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" find=").append(newKey).toString());
                if (newKey > 0 && table.fetchRow(newKey, true) == 0) {
                    table.purgeBase();
                    /*
                     * Mark deleted
                     */
                    table.mark(marker);
                }
                break;
            case 5:
		if (skip) {
		    break;
		}
                recover = recoverDBTable(stnt, oldNew, tableID);
                table = recover.getTable();
		// This lookup only feeds the trace line; find is reused just below for the append result.
		find = recover.find(new Long(oldKey));
                session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" find=").append(find).toString());
                /*
                 * Insert row for log
                 */
                if ((find = (alwaysVer ? table.append(true) :
                        table.reappend(oldKey, true))) == 0) {
                    if (stream.getLog(table, false)) {
                        newKey = table.getRowId();
			int flag = table.insertBase();
                        session.tracel( 1, 0,
			    new StringBuffer("insertBase flag=").append(flag).toString());
                        table.mark(marker);
			/*
			 * Remember the new row id for the old key
			 */
                        if (flag == 0 && oldKey != newKey) {
                            recover.put(oldKey, newKey);
                        }
                    }
                    else {
			session.tracel( 1, 0, "no stream.getLog()");
		    }
                }
                break;
            default:
            }
        }
        session.tracel(1, 0,
	    new StringBuffer("redo done ").append(complete).toString());
        return complete;
    }

    /**
     * Undo an operation log for recovery
     *
     * @param session DBSession object
     * @param stream DBLogStream object for log
     * @param marker mark for recovery
     * @exception DBException generic exception
     */
    public void undoLog(DBSession session, DBLogStream stream, long marker)
        throws DBException
    {
        // Uses its own statement and a fresh key map, so no mapping from a redo pass carries into
        // undo.
        DBStnt stnt = new DBStnt(null);
        DBTable table;
        DBTableRecover recover;
        long tableID, oldKey, newKey, find;
        int op;

        stnt.session = session;
        // Clears bits 8 to 15 of the statement's lock mask before any table is touched.
        stnt.lockMask &= ~0xff00;
	session.tracel(1, 0, "undo...");
        Hashtable<Long, DBTableRecover> oldNew = new Hashtable<Long, DBTableRecover>();

        while (stream.scanLog()) {
            op = stream.getOp() & 0xff;
            // Undo stops at op 6, not op 7, and returns nothing, so the caller cannot tell whether
            // the stream ran out first.
            if (op == 6) {
                break;
            }
            tableID = stream.getCtl1();
            oldKey = stream.getCtl2();
            switch (op) {
            case 9:
                stnt.session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" put=").append(0).toString());
                /*
                 * Insert invalid record for marker
                 */
                recoverDBTable(stnt, oldNew, tableID).put(new Long(oldKey), ZEROL);
                break;
            case 3:
                recover = recoverDBTable(stnt, oldNew, tableID);
                table = recover.getTable();
                find = recover.find(new Long(oldKey));
		stnt.session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" find=").append(find).toString());
                /*
                 * Restore for log
                 */
                if (find > 0 && table.fetchRow(find, true) == 0
			&& stream.getLog(table, true)) {
                    table.updateBase();
                    /*
                     * Mark updated
                     */
                    table.mark(marker);
                }
                break;
            case 5:
                recover = recoverDBTable(stnt, oldNew, tableID);
                table = recover.getTable();
                // Undoing an insert drops the key mapping and purges the row it pointed to.
                find = recover.remove(new Long(oldKey));
		stnt.session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" find=").append(find).toString());
                /*
                 * Remove the appended row
                 */
                if (find > 0 && table.fetchRow(find, true) == 0) {
                    table.purgeBase();
                    /*
                     * Mark deleted
                     */
                    table.mark(marker);
                }
                break;
            case 4:
                recover = recoverDBTable(stnt, oldNew, tableID);
                table = recover.getTable();
		find = recover.find(new Long(oldKey));
                stnt.session.tracel( 1, 0,
	    	    new StringBuffer("op=").append(op).append(" old=").append(oldKey)
			.append(" find=").append(find).toString());
                /*
                 * Reinsert the deleted row by oldKey
                 */
                if (table.reappend(oldKey, true) == 0) {
                    if (stream.getLog(table, true)) {
                        newKey = table.getRowId();
			// Unlike redo, the mapping is stored before insertBase and whatever insertBase
			// returns.
			if (oldKey != newKey) {
                            recover.put(oldKey, newKey);
			}
                        table.insertBase();
                        /*
                         * Mark restored
                         */
                        table.mark(marker);
                    }
                    else {
                        table.purge();
                    }
                }
                break;
            // DDL records are only traced during undo; nothing is reversed.
            case 10:
                stnt.session.tracel( 1, 0,
                    new StringBuffer("DDL:op=").append(op).append(" ctl1=")
                        .append(tableID).append(" ctl2=")
                        .append(oldKey).toString());
                break;
            default:
            }
        }
	stnt.session.tracel(1, 0, "undo done");
        // Reached only when the loop ends without an exception.
        stnt.remove();
    }
}
