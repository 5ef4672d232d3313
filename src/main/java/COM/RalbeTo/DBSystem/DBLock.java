/*
 * Holds the global row-lock state and the deadlock detector for lock sessions. Callers hold
 * sessions as opaque Object handles from lockSession and pass them back to static methods that
 * cast them to LockSession. A session that cannot get a row calls waiting. That call puts it in
 * waitSession, puts it in delaySession while an earlier deadlock is pending, or runs
 * detectDeadlock over a wait-for graph built by waitsFor. At most one deadlock is recorded at a
 * time. removeDeadlock clears it, wakes the cycle members and returns the delayed sessions for
 * retry.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ClientSession;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

//*
// * 行ロックセッション。<p>
//*/
public class DBLock {

	public static final int LOCK_SINGLE			= 0x00010000;
	public static final int LOCK_BASIC			= 0x00020000;
	public static final int LOCK_FULL			= 0x00040000;
	/**
	 * RESP_* values are the codes passed to LockSession.response and returned by waiting and
	 * clear.
	 */
	public static final int RESP_DEADLOCK_CLEARED	= 0x0001;
	public static final int RESP_DEADLOCK_WAIT	= 0x0002;
	public static final int RESP_DEADLOCK_DETECT	= 0x0003;
	public static final int RESP_LOCKED		= 0x0004;
	public static final int RESP_DELAY_WAITING	= 0x0005;
	public static final int RESP_DELAY_DEADLOCK	= 0x0006;
	public static final int RESP_COMMIT		= 0x0007;
	public static final int RESP_ROLLBACK		= 0x0008;
	public static final int RESP_FORCE_ROLLBACK	= 0x0009;
	public static final int RESP_CANCEL		= 0x000A;
	public static final int RESP_CLEAR		= 0x000B;
	public static final int FLAG_UPDATE		= 0x0001;
	public static final int FLAG_READ			= 0x0002;
	public static final int SHIFT_MASK			= 8;
	public static final int OTHER_MASK			= 0x000000FF;
	public static final int SELF_MASK			= 0x0000FF00;
	public static final int FLAG_TEMP			= 0x00080000;
	/**
	 * The LOCK_ values combine a self byte (SELF_MASK) and an other byte (OTHER_MASK), SHIFT_MASK
	 * bits apart. LOCK_UPDATE sets 0x03 only in the self byte, LOCK_READ sets 0x03 in both, and
	 * LOCK_TEMP is LOCK_READ plus FLAG_TEMP.
	 */
	public static final int LOCK_UPDATE		= 0x00000300;
	public static final int LOCK_READ			= 0x00000303;
	public static final int LOCK_TEMP			= 0x00080303;
	public static final int[] LOCK_TAB			= {
		0,
		LOCK_READ,
		LOCK_READ,
		LOCK_UPDATE,
		LOCK_UPDATE,
		LOCK_UPDATE,
		0,
		0,
		0,
		LOCK_UPDATE,
		0,
		0,
		0,
		LOCK_TEMP
	};
	/**
	 * Registry of every TableLock; publishLocks and summarizeLocks walk it table by table and then
	 * row by row.
	 */
	public static TableHash tableLock = new TableHash();

	//*
	// * 待ちセッション。<br>
	//*
	public static Vector waitSession = new Vector();
	/**
	 * Sessions queued by waiting while a deadlock is already recorded (flag bit 2). removeDeadlock
	 * swaps this Vector for a fresh one and returns the old one so their locks can be retried.
	 */
	public static Vector delaySession = new Vector();
	/**
	 * The session whose wait closed a cycle; while it is non-null no new detection runs, and later
	 * waiters are delayed until removeDeadlock resets it to null.
	 */
	public static LockSession deadlockSession = null;
	/**
	 * Bits indexed by waitId mark every member of the recorded cycle, including deadlockSession
	 * itself.
	 */
	public static BitSet deadlockFlags = null;
	/**
	 * Incremented on each detected deadlock. deadlockForce and getDeadlockedList act only when the
	 * caller's generation still matches, so a request made for an earlier deadlock does nothing.
	 */
	public static long deadlockGeneration = 0L;

	public synchronized static void addDelay(LockSession deadLockSession) {
		delaySession.addElement(deadLockSession);
	}

	public static void cancel(Object lockSession) {
		((LockSession)lockSession).response(RESP_CANCEL);
	}

	/**
	 * Lazily holds DBLock.class, loaded by name. Synchronizing on it uses the same monitor as the
	 * static synchronized methods, so the blocks in deadlockForce and removeDeadlock exclude
	 * waiting, addDelay and the others.
	 */
	static Class lockClass;
	/**
	 * Turns a missing class into NoClassDefFoundError so callers need not handle a checked
	 * exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	//*
	// * ロック解除。<br>
	// * @param lockSession ロックセッション
	//*
	public static int clear(Object lockSession, int opr) {
		LockSession session = (LockSession)lockSession;
		int lockResp;
		// opr 1, 2 and 3 map to commit, rollback and forced rollback; any other value returns
		// RESP_CANCEL without touching the session.
		switch(opr) {
		case 1:
			lockResp = RESP_COMMIT;
			break;
		case 2:
			lockResp = RESP_ROLLBACK;
			break;
		case 3:
			lockResp = RESP_FORCE_ROLLBACK;
			break;
		default:
			return RESP_CANCEL;
		}

		session.clear(lockResp);
		// The result is the session's lockResponse field as clear left it.
		return session.lockResponse;
	}

	//*
	// * デッドロック中のセッションを強制ロールバック。<br>
	//*
	public static void deadlockForce(long generation) {

		LockSession deadLockSession;
		// Only the check of the recorded deadlock runs under the class monitor; the rollback
		// request below runs under the session's own monitor instead.
		synchronized((lockClass != null)? lockClass:
				(lockClass=classForName("COM.RalbeTo.DBSystem.DBLock"))) {
			deadLockSession = deadlockSession;
			// Returns at once when no deadlock is recorded or a newer one has replaced it. For
			// example, a caller holding generation 4 does nothing once deadlockGeneration is 5.
			if(deadLockSession == null || generation != deadlockGeneration)
				return;
		}
		ClientSession session = (ClientSession)deadLockSession.
						control.getClientSession();
		// A session with no client session is left alone; otherwise a message of type 67 goes to
		// the client before the session is woken with RESP_FORCE_ROLLBACK.
		if(session != null) {
			synchronized(deadLockSession) {
				session.request(session.newMessage((short)67,0));
				deadLockSession.response(RESP_FORCE_ROLLBACK);
			}
		}
	}

	//*
	// * デッドロック発生の有無を見る。<br>
	//*
	protected static boolean detectDeadlock(LockSession deadLockSession) {

		boolean result = false;
		// Runs only when others are waiting and no deadlock is already recorded; with an empty
		// waitSession the result is false.
		if(waitSession.size() > 0 && deadlockSession == null) {
			// Each waiter gets its Vector index as waitId and the caller gets the next index, so
			// after the increment row idx-1 of waitFlags belongs to the caller.
			int idx=0;
			for(; idx < waitSession.size(); idx++)
				((LockSession)waitSession.elementAt(idx)).waitId = idx;
			deadLockSession.waitId = idx++;
			BitSet[] waitFlags = new BitSet[idx];
			// Builds the wait-for graph: waitFlags[k] holds the waitIds of the sessions that
			// session k waits on, with the caller counted as a holder although it is not in
			// waitSession.
			for(int i=0; i < waitSession.size(); i++) {
				waitsFor(waitFlags, (LockSession)waitSession.elementAt(i),
						deadLockSession);
			}
			waitsFor(waitFlags, deadLockSession, null);

			BitSet waits = waitFlags[idx-1];
			if(waits != null) {
				//
				// 本 deadLockSession にかかわるデッドロックのみ検知
				//
				int[] list = new int[idx];
				// list[i] becomes the breadth-first distance from the caller to session i, with 0
				// meaning not reached. The search stops when a level adds nothing or reaches the
				// caller again (i == idx-1), which closes a cycle. Example with waiters A(0), B(1)
				// and caller S(2), where S waits on A, A on B and B on S: list starts [1,0,0],
				// level 1 marks B with 2, and level 2 reaches S and breaks with threadNo 2.
				for(int i=0; i < idx; i++)
					list[i] = waits.get(i)? 1:0;
				result = true;
				int threadNo = 1;
				search:
				while(result && threadNo < idx) {
					result = false;
					for(int j=0; j < idx; j++) {
						waits = waitFlags[j];
						if(list[j] == threadNo && waits != null) {
							for(int i=0; i < idx; i++) {
								if(waits.get(i) && list[i] == 0) {
									result = true;
									if(i == idx-1)
										break search;
									list[i] = threadNo + 1;
								}
							}
						}
					}
					threadNo++;
				}
				//
				// 今回の deadLockSession の待ちにおいてデッドロックが発生
				//
				if(result) {
					deadlockSession = deadLockSession;
					deadlockFlags = new BitSet();
					// Walks the cycle backwards from the caller, at each level picking the first
					// session at distance threadNo that waits on the session just marked. In the
					// example, 2 is set, then B (list 2, waits on 2), then A (list 1, waits on 1),
					// giving deadlockFlags {0,1,2}.
					idx--;
					deadlockFlags.set(idx);
					do {
						int j;
						for(j=0; list[j] != threadNo || waitFlags[j] == null ||
								!waitFlags[j].get(idx); j++) {}
						deadlockFlags.set(idx = j);
					} while(--threadNo > 0);
					// The caller drops bits 1 and 2 and takes bit 4, which marks it as the
					// deadlock session rather than a plain waiter; it is never added to
					// waitSession here.
					deadLockSession.flag = (deadLockSession.flag & ~0x0003) | 4;
					deadlockGeneration++;
					// Only the cycle members in waitSession are told RESP_DEADLOCK_WAIT; waiters
					// outside the cycle are not touched.
					for(int i=0; i < waitSession.size(); i++) {
						if(deadlockFlags.get(i)) {
							((LockSession)waitSession.
									elementAt(i)).response(RESP_DEADLOCK_WAIT);
						}
					}
				}
			}
		}
		return result;
	}

	//*
	// * デッドロックのリストを取得。<br>
	//*
	public synchronized static Vector getDeadlockedList(long generation) {
		Vector deadLockList = new Vector();
		// Collects the control of each session still flagged waiting (bit 1) whose waitId is in
		// the cycle. With a stale generation or no deadlock, the Vector comes back empty.
		if(deadlockSession != null && generation == deadlockGeneration) {
			for(int i=0; i < waitSession.size(); i++) {
				LockSession session = (LockSession)waitSession.elementAt(i);
				if((session.flag & 0x0001) != 0 && deadlockFlags.get(session.waitId))
					deadLockList.addElement(session.control);
			}
		}
		return deadLockList;
	}

	//*
	// * ロックステータスを取得。<br>
	//*
	public static Object getStatus(Object lockSession) {
		return (lockSession != null)? new LockStatus(lockSession):null;
	}

	//*
	// * レコードをロック。<br>
	// * @param lockSession ロックセッション
	// * @param lockType ロックタイプ
	// * @param lockId ロックID
	// * @param rowId 行ID
	// * @return ロック情報
	//*
	public static int lockRow(Object lockSession, int lockType,
			long lockId, long rowId) {

		// Returns 0 when there is no lock session or the row lock is granted at once; otherwise
		// returns the value of session.complete().
		int complete = 0;
		if(lockSession != null) {
			LockSession session = (LockSession)lockSession;
			if(!session.lockRow(lockType, lockId, rowId))
				complete = session.complete();
		}
		return complete;
	}

	//*
	// * テーブルをロック。<br>
	// * @param table ロックするテーブル
	// * @param rowId 行ID
	// * @return ロック情報
	//*
	public static int lockRow(Object lockSession, DBTable table, int rowId) {

		int complete = 0;
		if(lockSession != null) {
			LockSession session = (LockSession)lockSession;
			if(!session.lockRow(table, rowId))
				complete = session.complete();
		}
		return complete;
	}

	//*
	// * 行ロックセッションを取得。<br>
	//*
	public static Object lockSession(DBCtl control, long atomicValue, int eids,
			int lockMode) {
		return new LockSession(control, atomicValue, eids, lockMode);
	}

	//*
	// * ロック状態の表示。<br>
	//*
	public static void publishLocks(PrintWriter writer) {
		publishLocks(writer, false);
	}

	public static void publishLocks(PrintWriter writer, boolean debug) {

		// A null writer prints nothing.
		if(writer == null) return;

		writer.println("Locks:");
		try {
			Enumeration tables = tableLock.elements();
			while(tables.hasMoreElements()) {
				TableLock tableLock = (TableLock)tables.nextElement();
				writer.println("table(" + tableLock + "," + tableLock.ref + ")");
				Enumeration rows = tableLock.elements();
				while(rows.hasMoreElements()) {
					RowLock rowLock = (RowLock)rows.nextElement();
					writer.println("  row(" + rowLock.getId() + "," +
							Value.toHex(rowLock.type, 6) + "," +
							rowLock.waiting + "," +
							rowLock.ref + ")");
					// An error while listing one row's holders is printed and the dump moves on to
					// the next row; the outer catch ends the whole dump with a single line.
					try {
						Vector rowSessions = rowLock.locks;
						for(int i=0; i < rowSessions.size(); i++) {
							RowSession rowSession = (RowSession)rowSessions.elementAt(i);
							rowSession.session.publish(writer,
									"    " + Value.toHex(rowSession.type, 6) + ",",
									debug);
						}
					} catch (Throwable ex) {
						writer.println("Locks`:" + ex);
					}
				}
			}
		} catch (Throwable ex) {
			writer.println("Locks:" + ex);
		}
	}

	//*
	// * セッションロック状態の表示。<br>
	//*
	public static void publishLocks(Object lockSession,
			PrintWriter writer, boolean debug) {
		((LockSession)lockSession).publish(writer, "", debug);
	}

	//*
	// * デッドロックをクリア。<br>
	//*
	protected static Vector removeDeadlock(LockSession session) {

		Vector clearSessions;
		RowLock rowLock = null;
		synchronized((lockClass != null)? lockClass:
				(lockClass=classForName("COM.RalbeTo.DBSystem.DBLock"))) {
			// Clearing happens only when a deadlock is recorded, the session is a waiter or the
			// deadlock session (bit 1 or 4), and its waitId is in the cycle. Otherwise null is
			// returned and nothing changes.
			boolean clear = (deadlockSession == null)? false:
					((session.flag & 5) != 0)?
					deadlockFlags.get(session.waitId):false;
			if(clear) {
				//
				// セッション待ちステータスクリア
				//
				for(int i=0; i < waitSession.size(); i++) {
					LockSession waiter = (LockSession)waitSession.elementAt(i);
					if(deadlockFlags.get(waiter.waitId) && waiter != session)
						waiter.response(RESP_DEADLOCK_CLEARED);
				}
				// If the deadlock session clears itself, it gives up its pending row wait, and
				// that RowLock is unlocked after the monitor is released. Otherwise the deadlock
				// session joins the delayed sessions and is told the deadlock is cleared.
				if(deadlockSession == session) {
					rowLock = session.waitsFor;
					session.waitsFor = null;
					session.flag &= ~4;
				} else {
					DBLock.delaySession.addElement(deadlockSession);
					deadlockSession.response(RESP_DEADLOCK_CLEARED);
				}
				// The delayed sessions go to the caller and an empty Vector replaces them. The
				// last response carries the generation, and deadlockSession is reset so detection
				// can run again.
				clearSessions = DBLock.delaySession;
				DBLock.delaySession = new Vector();
				deadlockSession.response(265, deadlockGeneration);
				deadlockSession = null;
			} else
				clearSessions = null;
		}
		//
		// 待ち行ロックの解除
		//
		if(rowLock != null) {
			rowLock.unlock();
		}
		return clearSessions;
	}

	/**
	 * Returns true only when removeDeadlock cleared something. In that case each returned session
	 * except the caller retries the row it waited for with its saved lockType, and then the caller
	 * is answered with req.
	 */
	public static boolean removeDeadlock(LockSession waitSession, int req) {

		Vector clearSessions = removeDeadlock(waitSession);
		boolean clear = (clearSessions != null);
		if(clear) {
			//
			// 待ちセッションのロック再開
			//
			for(int i=0; i < clearSessions.size(); i++) {
				LockSession session = (LockSession)clearSessions.elementAt(i);
				if(session != waitSession) {
					RowLock rowLock = session.waitsFor;
					if(rowLock != null)
						rowLock.lock(session, session.lockType);
				}
			}
			waitSession.response(req);
		}
		return clear;
	}

	//*
	// * 待ちセッション(Delay)をクリア。<br>
	//*
	public synchronized static void removeDelay(LockSession session) {
		delaySession.removeElement(session);
	}

	//*
	// * 待ちセッションをクリア。<br>
	//*
	public synchronized static void removeWait(LockSession session) {
		waitSession.removeElement(session);
	}

	//*
	// * 更新影響によるロールバック。<br>
	//*
	public static void resetForceRollback(Object lockStatus) {
		// Restores the status captured by setForceRollback and turns notify back on.
		// DBLogCache.endLog pairs it with setForceRollback in a finally block around an undo.
		if(lockStatus != null) {
			((LockStatus)lockStatus).set();
			((LockStatus)lockStatus).lockSession.notify = true;
		}
	}

	/**
	 * Turns notify off and returns a LockStatus snapshot for resetForceRollback; a null session
	 * gives null.
	 */
	public static Object setForceRollback(Object lockSession) {
		if(lockSession == null)
			return null;
		((LockSession)lockSession).notify = false;
		return new LockStatus(lockSession);
	}

	//*
	// * モードをセット。<br>
	// * @param timeout タイムアウト
	// * @param recover リカバリモード
	//*
	public static void setMode(Object lockSession, int timeout, int recover) {
		if(lockSession != null)
			((LockSession)lockSession).setMode(timeout, recover);
	}

	//*
	// * ロックステータスを設定。<br>
	//*
	public static void setStatus(Object lockStatus) {
		if(lockStatus != null)
			((LockStatus)lockStatus).set();
	}

	/**
	 * Prints one session, the row lock it waits for and every holder of that row with its lock
	 * type.
	 */
	private static void showSession(PrintWriter writer, LockSession mySession) {
		writer.println(mySession.control.getIdString() +
				"{waitsFor=" + mySession.waitsFor + "," +
				Value.toHex(mySession.lockType, 5) + "} " + mySession);
		if(mySession.waitsFor != null) {
			Vector locks = mySession.waitsFor.locks;
			for(int i=0; i < locks.size(); i++) {
				RowSession row = (RowSession)locks.elementAt(i);
				writer.println("<" + Value.toHex(row.type, 5) + "> " + row.session);
			}
		}
	}

	//*
	// * ロックの概要表示。<br>
	//*
	public static void summarizeLocks(PrintWriter writer) {

		// Counts each table's row locks and sums their ref counts instead of printing every row.
		if(writer == null) return;

		writer.println("Locks:");
		Enumeration tables = tableLock.elements();
		while(tables.hasMoreElements()) {
			TableLock tableLock = (TableLock)tables.nextElement();
			long rows = 0;
			long refs = 0;
			Enumeration locks = tableLock.elements();
			while(locks.hasMoreElements()) {
				RowLock rowLock = (RowLock)locks.nextElement();
				rows++;
				refs += rowLock.ref;
			}
			writer.println("table(" + tableLock + "," + tableLock.ref + ")" +
					" rows=" + rows + " row.refs=" + refs);
		}
	}

	//*
	// * ロックをクリア。<br>
	// * @param lockSession ロックセッション
	// * @param table テーブル
	// * @param reset リセットフラグ
	//*
	public static void unlockRow(Object lockSession,
			DBTable table, boolean reset) {
		if(lockSession != null)
			((LockSession)lockSession).unlockRow(table, reset);
	}

	//*
	// * 行待ち。<br>
	// * @return ロック状態(RESP_DEADLOCK_DETECT|RESP_DELAY_WAITING|RESP_DELAY_DEADLOCK)
	//*
	public static synchronized int waiting(LockSession session, RowLock rowLock) {

		int lockResp;
		// There are three outcomes. With a deadlock already recorded, the session is delayed with
		// flag bit 2. If its wait closes a cycle, it becomes the deadlock session. Otherwise it
		// joins waitSession with flag bit 1 and raises the row's waiting count.
		if(deadlockSession != null) {
			session.flag = (session.flag & ~0x0005) | 2;
			delaySession.addElement(session);
			lockResp = RESP_DELAY_DEADLOCK;
		} else if(detectDeadlock(session)) {
			lockResp = RESP_DEADLOCK_DETECT;
		} else {
			lockResp = RESP_DELAY_WAITING;
			waitSession.addElement(session);
			session.flag = (session.flag & ~0x0006) | 1;
			rowLock.waiting++;
		}
		return lockResp;
	}

	//*
	// * WFGの作成。<br>
	//*
	protected static void waitsFor(BitSet[] waits,
			LockSession mySession, LockSession thisSession) {

		// A session that waits on no row, or whose row has no qualifying holder, gets a null
		// entry.
		RowLock rowLock = mySession.waitsFor;
		BitSet myWaits = null;
		if(rowLock != null) {
			Vector rowSessions = rowLock.locks;
			synchronized(rowSessions) {
				for(int i=0; i < rowSessions.size(); i++) {
					RowSession lockSession = (RowSession)rowSessions.elementAt(i);
					// Scanned under the holder list's monitor. A holder counts only if it is
					// itself waiting (bit 1) or is thisSession, the caller not yet in waitSession.
					// The session itself is skipped, so no self-loop appears.
					if(((lockSession.session.flag & 1) != 0
							|| lockSession.session == thisSession) &&
							lockSession.session != mySession) {
						if(myWaits == null) {
							myWaits = new BitSet();
						}
						myWaits.set(lockSession.session.waitId);
					}
				}
			}
		}
		waits[mySession.waitId] = myWaits;
	}

	//*
	// * 行ロックを待つセッションを検索。<br>
	//*
	public synchronized static Vector waitsForRow(RowLock rowLock) {
		// Returns the sessions still flagged waiting whose wait target is exactly this RowLock.
		Vector sessions = new Vector();
		for(int i=0; i < waitSession.size(); i++) {
			LockSession session = (LockSession)waitSession.elementAt(i);
			if(session.waitsFor == rowLock && (session.flag & 1) != 0)
				sessions.addElement(session);
		}
		return sessions;
	}
}
