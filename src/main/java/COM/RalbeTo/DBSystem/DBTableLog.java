/*
 * Keeps a transaction log as a chain of fixed-size records inside file pages, where each record
 * header holds next and prior pointers, so one stream can be written forward and read forward or
 * backward. set binds the table to a statement, its transaction and a new log stream. startLog
 * marks where a transaction begins, log and logCtl add entries through the stream, and endLog
 * undoes the entries on rollback and then either hands the chain to the file to keep or frees it.
 * resetLog picks the direction and start point that the getNext, getPrior and restore methods walk
 * from. The public recover walks index pages of begin pointers and replays or undoes each logged
 * transaction.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Hashtable;

public class DBTableLog extends DBTableBlock
implements DBLog, DBBlockStream {

	/**
	 * The header fields follow on from HDR_SIZE, so HDR_REC is 21, HDR_GEN 25 and HDR_FLAG 33,
	 * just below SIZEHDR of 34. The last four values are the modes resetLog accepts.
	 */
	public static final int
		SIZEHDR = 34,
		SIZEDATA = 478,
		SIZEREC = 48,
		HDR_NEXT = 1,
		HDR_PRIOR = 9,
		PRE_OFFSET = 17,
		HDR_SIZE = 17,
		HDR_REC = HDR_SIZE + 4,
		HDR_GEN = HDR_REC + 4,
		HDR_FLAG = HDR_GEN + 8,
		MASK_DATA = 0x300,
		WRITE = 1,
		READFORWARD = 2,
		READBACKWARD = 3,
		WRITERESTORE = 4;

	public static final Long ZEROL = new Long(0);

	/**
	 * Log masks given by set. Bit 0x2000 is needed for endLog to undo on rollback, and bit 0x4000
	 * selects the keep-or-free path in endLog and is passed to the file's startLog.
	 */
	protected int
		modeBase,
		modeIndex;

	protected boolean
		reset;

	protected int
		dir = WRITE;

	/**
	 * gen is read from a begin record during recovery and handed to the stream. beginLogIndex is
	 * the index page that recover is walking, and it is zero outside recover.
	 */
	protected long
		gen = 0,
		beginLog = 0,
		beginLogIndex = 0;

	protected int
		beginLogOffset;

	/**
	 * beginTrans is the first record of the current transaction and logLast the last one written.
	 * logEnd is the furthest record allocated; getNextWrite allocates past it instead of reusing
	 * linked records.
	 */
	protected long
		beginTrans,
		logLast = 0,
		logEnd = 0;


	protected DBImpl
		impl;

	protected DBMetaFile
		metaFile;

	protected int
		blkLen,
		recLen,
		blocking;

	protected DBLogStream
		stream;

	protected DBTransaction
		trans;

	protected boolean
		logChange = false;

	protected DBLogRecover
		recover = null;

	/**
	 * While startLog is true, the next getNext or getPrior call returns the record at curPtr
	 * instead of following a link.
	 */
	protected boolean
		ddl,
		startLog = true;

	protected long
		priorPtr,
		savePtr;


	public DBTableLog() {
	}

	/**
	 * blocking is records per page; for example, a block length of 1024 with a record length of
	 * 512 gives 2.
	 */
	public DBTableLog(DBMetaFile metaFile) {
		super(metaFile);
		recLen = metaFile.recl;
		blkLen = metaFile.blkl;
		blocking = blkLen / recLen;
	}

	/**
	 * Pointers are 1-based: record p sits in page (p-1)/blocking at byte ((p-1)%blocking)*recLen.
	 * Scanning starts after the last allotted record, or after the file's last page. A record is
	 * locked before it is tested, and only a write lock is released before moving on. A nonzero
	 * lock code is returned at once. The first record whose lead byte is -1 is marked 64 and
	 * copied into data.
	 */
	protected int append(boolean write) throws DBException {
		rec = null;
		curPtr = (allot != 0) ? allot - 1 : file.last() * blocking;
		int rc = 0;
		locked = false;
		do {
			if (locked)	stnt.unlock(this);
			curPtr++;
			rc = stnt.lock(this, write ? 462850 : 266241);
			if (rc != 0) return rc;
			locked = write;
			file.newPage(this, (curPtr - 1) / blocking);
		} while (page.data[recDisp =
			(int) ((curPtr - 1) % blocking) * recLen] != -1);
		page.data[recDisp] = 64;
		allot = curPtr;
		page.fetch(recDisp, rec = data);
		return 0;
	}

	/**
	 * On rollback with changes and bit 0x2000, the log is read backward and undone under
	 * forced-rollback locking, and that locking is reset in finally even if the undo throws. After
	 * that the write position is restored and the log is flushed before the end entry (7 commit, 8
	 * rollback) is written.
	 */
	public void endLog(boolean commit, long logSequence)
	throws DBException {
		boolean restore = !commit && logChange
			&& ((modeBase | modeIndex) & 0x2000) != 0;
		if (restore) {
			resetLog(READBACKWARD, 0);
			stream.setGen(gen);
			Object lockState = DBLock.setForceRollback(stnt.session.lockSession);
			try {
				getRecover().undoLog(stnt.session, stream, logSequence);
			} finally {
				DBLock.resetForceRollback(lockState);
			}
			resetLog(WRITERESTORE, 0);
			trans.flushLog(0, Long.MAX_VALUE);
			DBSystem.flushLog(stnt.session);
		}
		log(null, 0, 0, (commit) ? 7 : 8, logSequence);

		stnt.session.tracel(0, 0, "endLog("
			+ commit + "," + restore + "," + logChange + "," + (((modeBase | modeIndex) & 0x4000) != 0) + ")");
		if (restore) trans.flushLog(0, Long.MAX_VALUE);
		else if (((modeBase | modeIndex) & 0x4000) != 0) {
			// A rolled-back DDL transaction whose begin record is still readable gets bit 1 set in
			// its HDR_FLAG. It then counts as committed, and because logCtl set logChange, the
			// chain is kept instead of freed.
			if (!commit && ddl) {
				commit = fetch(curPtr = beginTrans, false) == 0;
				if (commit) {
					page.data[HDR_FLAG] |= 1;
					page.update();
					file.cleanPage(this);
				}
			}
			if (!commit || !logChange)
				stnt.session.tracel(1, 0, "endLog free("
					+ Long.toHexString(beginTrans) + "," + Long.toHexString(logLast) + ")  "
					+ this);
			if (commit && logChange)
				((DBFileLog) file).storeForward(this, modeBase, modeIndex, beginTrans, logLast);
			else {
				((DBFileLog) file).free(beginTrans, logLast);
				file.removePage(this);
			}
			// Cleared so the next startLog sets new bounds.
			beginTrans = 0;
			logLast = 0;
		}
	}

	/**
	 * Returns 0 when the record's lead byte is non-negative, 2 when it is -1 and 1 for any other
	 * negative byte. The page stays loaded whatever the result.
	 */
	protected int fetch(long ptr, boolean write)
	throws DBException {
		int rc = 0;
		rec = null;
		recDisp = (int) ((ptr - 1) % blocking) * recLen;
		file.newPage(this, (ptr - 1) / blocking);
		if ((page.data[recDisp] & 0xffffff80) != 0)
			rc = (int) page.data[recDisp] == -1 ? 2 : 1;
		return rc;
	}

	/**
	 * Writes the page only if its last stamped sequence lies in (seqLow, seqHigh].
	 */
	public void flush(long seqLow, long seqHigh)
	throws DBException {
		if (page != null && page.logSequence > seqLow
			&& page.logSequence <= seqHigh)
			file.cleanPage(this);
	}

	/**
	 * Returns null when the chain ends with a zero pointer or the next record is not readable.
	 */
	public byte[] getNextRead()
	throws DBException {
		long ptr = curPtr;
		if (startLog) startLog = false;
		else ptr = Value.getLong(page.data, HDR_NEXT);
		if (ptr > 0) {
			curPtr = ptr;
			if (fetch(ptr, false) == 0) return page.data;
		}
		return null;
	}

	/**
	 * The filled record is first marked changed and stamped. Below logEnd, a readable linked
	 * record is reused and re-initialised with its old prior pointer and the current gen.
	 * Otherwise a new record is allocated and logEnd moves up to it.
	 */
	public byte[] getNextWrite(long logSequence)
	throws DBException {
		if (startLog) startLog = false;
		else {
			update();
			page.logSequence = logSequence;
			page.logSession = stnt.session;
			long ptr = curPtr == logEnd ? 0 : Value.getLong(page.data, HDR_NEXT);
			if (ptr > 0 && fetch(ptr, false) == 0) {
				tracel("$$Log reuse next("
					+ ptr + " was " + curPtr + " logLast=" + logLast + " logEnd=" + logEnd);
				curPtr = ptr;
				((DBFileLog)file).initPage(this,
					Value.getLong(page.data, HDR_PRIOR), gen);
			}
			else {
				// The failed fetch left the next record's page loaded, so the current record is
				// loaded again before allocation.
				if (ptr > 0) fetch(curPtr, false);
				((DBFileLog)file).alloc(this);
				tracel("$$Log alloc("
					+ curPtr + " logLast=" + logLast + " logEnd=" + logEnd);
				logEnd = curPtr;
			}
			logLast = curPtr;
		}
		return putBuffer();
	}

	public byte[] getPriorRead()
	throws DBException {
		long ptr = curPtr;
		if (startLog) startLog = false;
		else ptr = Value.getLong(page.data, HDR_PRIOR);
		priorPtr = curPtr = ptr;
		return ptr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
	}

	protected DBLogRecover getRecover() {
		if (recover == null) recover = new DBLogRecover();
		return recover;
	}

	public void init(Object[] args) {
		super.init(args);
		recLen = meta.recl;
		blkLen = meta.blkl;
		blocking = blkLen / recLen;
	}

	/**
	 * Only table types 1 (base) and 2 (index) have a mask; any other type logs nothing. If the
	 * mask has bit 0x1000, the entry is logged only when logMask also has it and call is true. The
	 * logged type keeps the shared MASK_DATA bits plus logMask's low byte; for example, mask
	 * 0x0302 with logMask 0x0102 gives 0x0102.
	 */
	public void log(DBTable dtab, int logMask, boolean call, long logSequence)
	throws DBException {
		int mask = 0;
		switch (dtab.getType()) {
		case 1:
			mask = modeBase;
			break;
		case 2:
			mask = modeIndex;
		}
		if ((mask & logMask) != 0
			&& ((mask & 0x1000) == 0
			|| ((logMask & 0x1000) != 0 && call))) {
			log(dtab, dtab.getId(), dtab.getRowId(),
				(mask & logMask & MASK_DATA) | (logMask & 0xff), logSequence);
			logChange = true;
		}
	}

	/**
	 * Stamping the page with the sequence and session is what lets flush select it later.
	 */
	public void log(RowSource src, long objId, long prop, int logType
	, long logSequence)
	throws DBException {
		stream.log(src, objId, prop, logType, trans.trans, stnt.session.id, logSequence);
		update();
		page.logSequence = logSequence;
		page.logSession = stnt.session;
	}

	/**
	 * Op 10 marks the transaction as DDL, which endLog checks on rollback.
	 */
	public void logCtl(int logMask, long objId, long prop, byte[][] ddl
	, long logSequence)
	throws DBException {
		tracel("DBTableLog.log(" + Value.toHex(logMask, 4)
			+ "," + objId + "," + Long.toHexString(prop)
			+ ")  " + Value.toHex(modeBase | modeIndex, 4));
		if (((modeBase | modeIndex) & logMask) != 0) {
			int op = logMask & 0xff;
			DBSession sess = stnt.session;
			stream.logCtl(objId, prop, op, trans.trans
				, sess.id, ddl, new String[] {sess.currentUser, sess.userCatalog
					, sess.userDatabase, sess.catalogName, sess.database}, logSequence);
			update();
			page.logSequence = logSequence;
			page.logSession = stnt.session;
			if (op == 10) {
				this.ddl = true;
				logChange = true;
			}

			// Flush the logged page immediately.
			file.cleanPage(this);
		}
	}

	public void publishHdr(PrintWriter prt, boolean body)
	throws DBException {
	}

	/**
	 * publishHdr does nothing here, so this only scans the stream and puts the write position
	 * back.
	 */
	public void publishTrans(PrintWriter prt, boolean body, boolean later)
	throws DBException {
		resetLog(body ? READFORWARD : READBACKWARD, 0);
		while (stream.scanLog())
			publishHdr(prt, later);
		resetLog(WRITERESTORE, 0);
		// Re-fetch the current page
		fetch(curPtr, false);
	}

	/**
	 * Like append, but starts at rec and stops at the first record whose lead byte is negative,
	 * without marking or copying it.
	 */
	public int reappend(long rec, boolean write) throws DBException {
		if (locked) stnt.unlock(this);
		this.rec = null;
		curPtr = rec - 1;
		int rc = 0;
		locked = false;
		do {
			if (locked)	stnt.unlock(this);
			curPtr++;
			rc = stnt.lock(this, write ? 462850 : 266241);
			if (rc != 0) return rc;
			locked = write;
			file.newPage(this, (curPtr - 1) / blocking);
		} while ((page.data[recDisp =
			(int) ((curPtr - 1) % blocking) * recLen] & 0xffffff80) == 0);
		allot = curPtr;
		return 0;
	}

	/**
	 * Index pages are chained from record 1. Each page holds a count at PRE_OFFSET followed by
	 * 8-byte begin pointers from offset 34; a count of 3 puts them at 34, 42 and 50, so end is 58.
	 * Each pointer is cleared and its page written once its transaction is handled, so it is not
	 * recovered twice. The result is true if any transaction's recovery returned true, and false
	 * when no pointers were found.
	 */
	public boolean recover(XARecover xa)
	throws DBException {
		getRecover();
		boolean fail = true;
		boolean first = true;
		beginLogIndex = 1;
		while (beginLogIndex > 0 && fetch(curPtr = beginLogIndex, false) == 0) {
			int end = Value.getInt(page.data, PRE_OFFSET) * 8 + 34;
			for (beginLogOffset = 34; beginLogOffset < end; beginLogOffset += 8) {
				long beginLog = Value.getLong(page.data, beginLogOffset);
				if (beginLog > 0) {
					fail = recover(xa, beginLog, first) || !first && fail;
					first = false;
					// The transaction recovery moved curPtr, so the index page is loaded again
					// before it is changed.
					fetch(curPtr = beginLogIndex, false);
					Value.putLong(0, page.data, beginLogOffset);
					page.update();
					file.cleanPage(this);
				}
			}
			beginLogIndex = Value.getLong(page.data, HDR_NEXT);
		}
		beginLogIndex = 0;
		if (first) fail = false;
		else if (fail)
			stnt.session.control.log(0, 263, 0, 
				stnt.session.control.getCatalogName());
		return fail;
	}

	/**
	 * Reads forward from the begin record. A start entry (op 6) whose mode lacks bit 0x4000 begins
	 * an open transaction that is tracked through xa. One with that bit is replayed through
	 * redoLog, and scanning stops if redoLog returns false. Entries before an open start are
	 * skipped. Ops 7 and 8 close the transaction, and op 12 prepares it.
	 */
	protected boolean recover(XARecover xa, long id, boolean first)
	throws DBException {
		tracel("recover(" + xa + ","
			+ id + "," + first + ")...");
		boolean fail = false;
		boolean redo = false;
		curPtr = id;
		if (fetch(curPtr, false) == 0) {
			gen = Value.getLong(page.data, HDR_GEN);
			tracel("begin gen=" + gen);
			stream.setGen(gen);
			resetLog(READFORWARD, curPtr);
			long dtrans = 0;
			DBStnt stnt = new DBStnt(null);
			stnt.session = this.stnt.session;
			// A separate statement on the same session, with lock bits 0xff00 cleared.
			stnt.lockMask &= ~0xff00;
			getRecover();
			Hashtable tables = new Hashtable(), blks = new Hashtable();
			while (stream.scanLog()) {
				tracel("op="
					+ Integer.toHexString(stream.getOp()) + " ctl="
					+ Long.toHexString(stream.getCtl1()) + ","
					+ Long.toHexString(stream.getCtl2()) + " gen="
					+ stream.gen + "," + Value.getLong(page.data, HDR_GEN));
				int op = stream.getOp() & 0xff;
				if (op == 6) {
					int mode = (int) (stream.getCtl1() | stream.getCtl2());
					if ((mode & 0x4000) == 0) {
						dtrans = stream.getTrans();
						fail = true;
						xa.start(curPtr, mode);
					}
					else {
						stream.setGen(Value.getLong(page.data, HDR_GEN));
						redo = true;
						try {
							if (!recover.redoLog(1, stnt, stream, tables, blks, mode)) break;
						} catch (DBException ex) {
							stnt.session.tracel(0, 0, "redo " + ex);
							if (stnt.session.debugOut != null)
								ex.printStackTrace(stnt.session.debugOut);
							throw ex;
						}
					}
				}
				else if (!fail) {}
				else if (gen != Value.getLong(page.data, HDR_GEN)
					|| dtrans != stream.getTrans()) {
					curPtr = Value.getLong(page.data, HDR_PRIOR);
					tracel("break curPtr=" + curPtr);
					break;
				}
				else {
					fail = op != 7 && op != 8;
					if (fail && op == 12)
						xa.prepare(stream);
				}
			}
			stnt.remove();
			if (first && fail)
				stnt.session.control.log(0, 262, 0,
					stnt.session.control.getCatalogName());
			// The undo runs only when xa.store returns true.
			if (xa.store(this, id, fail)) {
				resetLog(READBACKWARD, curPtr);
				tracel("undo curPtr=" + curPtr + "(" + page.blkPtr + ") "
					+ stream.recDisp);
				recover.undoLog(stnt.session, stream, 1);
				DBSystem.flushLog(stnt.session);
			}
			xa.free();
		}
		return fail || redo;
	}

	public synchronized void remove() throws DBException {
		if (file != null) ((DBFileLog)file).stopLog(this);
		super.remove();
	}

	/**
	 * READFORWARD starts at beginTrans. READBACKWARD starts at logLast and sets priorPtr to seq,
	 * or to the position before the reset. WRITERESTORE goes back to WRITE at logLast with
	 * startLog off, so the next getNextWrite moves past that record. A nonzero seq overrides the
	 * start point in the read modes.
	 */
	public void resetLog(int dir, long seq)
	throws DBException {
		long ptr = logLast;
		startLog = true;
		if ((this.dir = dir) == READFORWARD) ptr = beginTrans;
		else if (dir == READBACKWARD) priorPtr = seq != 0 ? seq : curPtr;
		else if (dir == WRITERESTORE) {
			this.dir = WRITE;
			seq = 0;
			startLog = false;
		}

		if (seq != 0) ptr = seq;
		// The loaded page is dropped when writing or when the position changes, so the next fetch
		// loads the right one.
		if (dir == WRITE || ptr != curPtr) file.removePage(this);

		curPtr = ptr;
		stream.resetLog(dir);
	}

	public byte[] restoreNextRead()
	throws DBException {
		curPtr = savePtr;
		savePtr = 0;
		return curPtr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
	}

	public byte[] restoreNextWrite() throws DBException {
		curPtr = logLast;
		startLog = false;
		return curPtr > 0 && fetch(curPtr, false) == 0 ? putBuffer() : null;
	}

	/**
	 * Avoids a fetch when the prior record is still loaded.
	 */
	public byte[] restorePriorRead() throws DBException {
		if (curPtr > 0 && curPtr == priorPtr && page != null)
			return page.data;
		curPtr = priorPtr;
		return curPtr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
	}

	public void saveNextRead() {
		savePtr = curPtr;
	}

	/**
	 * Puts this table at the head of the statement's list and uses the statement as the
	 * transaction, so the statement must be a DBTransaction.
	 */
	public void set(DBStnt dstnt, DBImpl impl, int logMask, int logIndex
	, boolean reset) {
		stnt = dstnt;
		this.impl = impl;
		modeBase = logMask;
		modeIndex = logIndex;
		this.reset = reset;
		link = stnt.head;
		stnt.head = this;
		trans = (DBTransaction) stnt;
		stream = new DBLogStream();
		stream.set(this, HDR_SIZE, 512);
	}

	/**
	 * On the first call, beginLog and logEnd take the start record. When the file reports a new
	 * log, an entry of type 11 with the catalog properties and the current time comes first. A
	 * start entry (type 6) carrying both masks always follows; recover reads its mode from that
	 * entry.
	 */
	public void startLog(long seq, long logSequence)
	throws DBException {
		boolean beginLog = ((DBFileLog) file).startLog(this,
			((modeBase | modeIndex) & 0x4000) != 0);
		if (this.beginLog == 0)
			logEnd = this.beginLog = curPtr;
		logLast = beginTrans = curPtr;
		startLog = true;
		ddl = false;
		logChange = false;
		stream.resetLog(WRITE);
		if (beginLog) {
			Catalog ctl = stnt.session.control;
			stream.log(null, ctl.getCatalogProp(1)
				, ctl.getCatalogProp(2)
				, 11, System.currentTimeMillis(), stnt.session.id
				, logSequence);
		}
		log(null, modeBase, modeIndex, 6, logSequence);
	}

	public void tracel(String text) {
		stnt.session.tracel(1, 0, text);
	}
}
