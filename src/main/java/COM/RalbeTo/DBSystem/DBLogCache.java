/*
 * Keeps an in-memory undo log for one transaction. startLog creates the DBLogTransaction, log
 * appends row records for tables whose mode bits ask for them, and endLog replays those records
 * into the tables when a rollback needs it. set supplies the statement and mode bits that log and
 * endLog read. flush, logCtl and recover do nothing here.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

//*
// * メモリ上のトランザクションログ。<p>
//*/
public class DBLogCache implements DBLog, Loadable {

	protected DBLogTransaction trans = null;
	protected DBMeta meta;
	protected int modeBase;
	protected int modeIndex;
	protected boolean reset;

	public DBLogCache() {}

	public DBLogCache(DBMeta meta) {
		this.meta = meta;
	}

	public void endLog(boolean commitFlag, long rowId)
			throws DBException {
		// Undo runs only on rollback and only when bit 0x2000 is set in modeBase or modeIndex.
		// Lock-session notification stays off during the undo and is restored in finally, even if
		// undoLog throws.
		if(!commitFlag && ((modeBase & 0x2000) != 0
				|| (modeIndex & 0x2000) != 0)) {
			Object status = DBLock.setForceRollback(stnt.session.lockSession);
			try {
				undoLog(rowId);
			} finally {
				DBLock.resetForceRollback(status);
			}
		}
	}

	public void flush(long rowId, long crc) {
	}

	public DBAccessor getAccessor() {return this;}

	public DBMeta getMeta() {return meta;}

	public DBResource getResource() {return null;}

	public void init(Object[] param) {
		meta = (DBMeta)param[0];
	}

	public void log(DBTable table, int ops, boolean append, long rowId) {
		int logMode;
		// Only tables of type 1 use modeBase; any other type gets mode 0 and is never logged.
		switch(table.getType()) {
		case 1 :
			logMode = modeBase;
			break;
		default :
			logMode = 0;
			break;
		}
		// Logs when the op shares a bit with the mode; if the mode has 0x1000, the op must carry
		// 0x1000 and append must be true. The stored op keeps the data bits both share plus the
		// op's low byte: mode 0x0300 with op 0x0204 stores 0x0204.
		if((logMode & ops) != 0 &&
				((logMode & 0x1000) == 0 ||
				((ops & 0x1000) != 0) && append)) {
			trans.putLog(table, table.getRowId(),
					(logMode & ops & MASK_DATA) | (ops & 0xff), rowId);
		}
	}

	public void logCtl(int ops, long compPoint,
			long crcSeq, byte[][] sequence, long rowId) {
	}

	protected void publishData(PrintWriter writer, Value[] data) {
		writer.print("  @");
		for(int i=0; i < data.length; i++)
			writer.print(((i == 0)? "":",") + data[i]);
		writer.println("");
	}

	public void publishRow(PrintWriter writer, DBLogRow log, boolean full) {
		writer.println("  op=" + Value.toHex(log.op, 6) +
				" old=" + ((log.oldData != null)? "yes":"no ") +
				" new=" + ((log.newData != null)? "yes":"no ") +
				" tag=" + log.tag +
				" " + log.impl);
		// Bit 0x100 of op marks an old image and 0x200 a new one; each image is printed only when
		// full is true.
		if(full && (log.op & MASK_DATA) != 0) {
			if((log.op & 0x100) != 0)
				publishData(writer, log.oldData);
			if((log.op & 0x200) != 0)
				publishData(writer, log.newData);
		}
	}

	public void publishTrans(PrintWriter writer, boolean summary, boolean full) {
		if(trans != null) {
			writer.println("trans=" + trans.trans);
			Enumeration logs = trans.elements();
			while(logs.hasMoreElements()) {
				DBLogRow log = (DBLogRow)logs.nextElement();
				publishRow(writer, log, full);
			}
		}
	}

	public boolean recover(XARecover recover) {

		boolean result = false;
		return result;
	}

	protected Hashtable recoverTab;
	/**
	 * Keeps one recovery table per impl in recoverTab for the current undo; a resource that is not
	 * a DBCacheFile fails with DBException 131.
	 */
	protected DBTable recoverDBTable(DBStnt stnt, DBImpl impl)
			throws DBException {

		DBTable table = (DBTable)recoverTab.get(impl);
		if(table == null) {
			stnt.session.tracel(1, 0, "recoverDBTable(" + impl + ") keys=" +
					((DBMetaVariable)impl.getMeta()).keys);
			DBResource resource = DBSystem.getResource(impl);
			if(!(resource instanceof DBCacheFile))
				throw new DBException(131, "Recovery Failure");
			table = ((DBCacheFile)resource).
					updateMeta(stnt).makeTable(stnt, 0);
			table.mode = 16;
			table.open(2);
			recoverTab.put(impl, table);
		}
		return table;
	}

	public void remove() {}

	DBStnt stnt;
	public void set(DBStnt stnt, DBImpl impl,
			int modeBase, int modeIndex, boolean reset) {
		this.stnt = stnt;
		this.modeBase = modeBase;
		this.modeIndex = modeIndex;
		this.reset = reset;
	}

	public void setResource(DBResource resource) {}

	//*
	// * 操作前ログの記録を開始。<br>
	// * @param rowId 行ID
	//*
	public void startLog(long rowId, long crc) {
		trans = new DBLogTransaction(rowId);
	}

	//*
	// * Undoログの操作。<br>
	// * <pre>
	// * トランザクションログをたどり、該当するテーブルのレコードを復元する。
	// * </pre>
	// * @param rowId 行ID
	//*
	protected void undoLog(long rowId) throws DBException {

		// Undo uses its own statement on the same session, with bits 0xff00 of lockMask cleared;
		// the statement is removed in finally.
		DBStnt stnt = new DBStnt(null);
		stnt.session = this.stnt.session;
		stnt.lockMask &= ~0xff00;
		recoverTab = new Hashtable();
		DBLogRow log;
		stnt.session.tracel(0, 0, "undo...");
		try {
		    while((log = trans.getLog()) != null) {
				if(stnt.session.debugOut != null)
					publishRow(stnt.session.debugOut, log, false);

				// For ops 3 and 4, a row still found by tag gets its logged image and updateBase.
				// A missing row is reappended, then rebuilt with insertBase or released with
				// appendRelease if the log holds no image. Op 5 purges the row if it is present;
				// other ops are skipped.
				switch(log.op & 0xff) {
				case 3 :
				case 4 :
				{
					DBTable table = recoverDBTable(stnt, log.impl);
					if(table.fetchRow(log.tag, true) == 0) {
						if(log.getLog(table, true)) {
							table.updateBase();
						}
					} else {
						if(table.reappend(log.tag, true) == 0) {
							if(log.getLog(table, true)) {
								table.insertBase();
							} else {
								table.appendRelease();
							}
						}
					}
					break;
				}
				case 5 :
				{
					DBTable table = recoverDBTable(stnt, log.impl);
					if(table.fetchRow(log.tag, true) == 0) {
						table.purgeBase();
					}
					break;
				}
				}
			}
		} finally {
			// Every table opened for this undo is removed, even after an exception.
			Enumeration resources = recoverTab.keys();
			while(resources.hasMoreElements()) {
				((DBTable)recoverTab.get(resources.nextElement())).remove();
			}
			recoverTab = null;
			stnt.remove();
		}
	}
}
