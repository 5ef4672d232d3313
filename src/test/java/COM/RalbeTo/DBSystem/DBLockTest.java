package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import COM.RalbeTo.Dbcp.ClientSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

/**
 * Row locks between sessions as the server takes them: DBLock.lockSession, lockRow, clear.
 */
public class DBLockTest {

	/**
	 * The table lock word for each access kind, in full locking mode.
	 */
	static final int READ = DBLock.LOCK_TAB[DBSession.READ] | DBLock.LOCK_FULL;
	static final int UPDATE = DBLock.LOCK_TAB[DBSession.UPDATE] | DBLock.LOCK_FULL;

	/** The session control the engine reports to: records events, answers 264 with answer264. */
	static class Control implements InvocationHandler {
		String name;
		int answer264;
		boolean client;
		Object lockSession;
		Vector events = new Vector();
		Vector deadlocked;
		/**
		 * Every DBCtl call on ctl lands in invoke below.
		 */
		DBCtl ctl = (DBCtl)Proxy.newProxyInstance(DBCtl.class.getClassLoader(),
				new Class[] {DBCtl.class}, this);

		Control(String name, int answer264, boolean client) {
			this.name = name;
			this.answer264 = answer264;
			this.client = client;
			// Each Control owns one full, single lock session reporting to ctl.
			lockSession = DBLock.lockSession(ctl, 0, DBLock.LOCK_FULL, DBLock.LOCK_SINGLE);
		}

		public Object invoke(Object proxy, Method m, Object[] args) {
			String n = m.getName();
			if (n.equals("getIdString") || n.equals("toString"))
				return name;
			if (n.equals("response")) {
				int event = ((Integer)args[1]).intValue();
				long gen = ((Long)args[2]).longValue();
				events.addElement(event + ":" + gen);
				// Event 264 reports a deadlock: the waiter list is taken at that moment, and
				// answer264 decides; -1 gets the default rollback, 0 leaves it to an admin.
				if (event == 264) {
					deadlocked = DBLock.getDeadlockedList(gen);
					return new Integer(answer264);
				}
				return new Integer(-1);
			}
			if (n.equals("getClientSession"))
				return client ? Proxy.newProxyInstance(ClientSession.class.getClassLoader(),
						new Class[] {ClientSession.class}, this) : null;
			if (n.equals("request")) {
				// the server aborts the session's transaction (SqlServer op 67)
				DBLock.clear(lockSession, DBSession.TRANSACTION_ABORT);
				return null;
			}
			// A proxy may not return null for a primitive result (unboxing would throw), so every
			// other call gets false or 0.
			if (m.getReturnType() == boolean.class) return Boolean.FALSE;
			if (m.getReturnType() == int.class) return new Integer(0);
			if (m.getReturnType() == long.class) return new Long(0);
			return null;
		}
	}

	/** A request that may wait, on its own thread. */
	static class Request extends Thread {
		Object session;
		int type;
		long table, row;
		Integer result;

		Request(Object session, int type, long table, long row) {
			this.session = session;
			this.type = type;
			this.table = table;
			this.row = row;
			// Daemon, so a request still waiting when a test fails does not keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			result = new Integer(DBLock.lockRow(session, type, table, row));
		}

		/**
		 * Null while lockRow is still waiting after ms milliseconds.
		 */
		Integer result(long ms) throws InterruptedException {
			join(ms);
			return result;
		}
	}

	static void awaitWaiting(Object session) throws InterruptedException {
		// Polls up to 200 × 10 ms = 2 s for the session to be queued.
		for (int i = 0; i < 200 && !DBLock.waitSession.contains(session); i++)
			Thread.sleep(10);
		assertTrue(DBLock.waitSession.contains(session));
	}

	@Test(timeout = 20000)
	public void sharedReadsAndWaitingWriter() throws Exception {
		Object r1 = new Control("r1", -1, false).lockSession;
		Object r2 = new Control("r2", -1, false).lockSession;
		Object w = new Control("w", -1, false).lockSession;
		assertEquals(0, DBLock.lockRow(r1, READ, 10, 1));
		assertEquals(0, DBLock.lockRow(r2, READ, 10, 1));
		// a temporary read is only checked, not kept
		assertEquals(0, DBLock.lockRow(w, DBLock.LOCK_TEMP | DBLock.LOCK_FULL, 10, 1));

		Request write = new Request(w, UPDATE, 10, 1);
		awaitWaiting(w);
		// The writer waits while either reader still holds the row.
		assertNull(write.result(100));
		DBLock.clear(r1, DBSession.TRANSACTION_COMMIT);
		assertNull(write.result(100));
		DBLock.clear(r2, DBSession.TRANSACTION_ROLLBACK);
		assertEquals(new Integer(0), write.result(5000));

		// now the writer excludes readers until its transaction ends
		Request read = new Request(r1, READ, 10, 1);
		awaitWaiting(r1);
		// The writer reads its own updated row without waiting.
		assertEquals(0, DBLock.lockRow(w, READ, 10, 1));
		DBLock.clear(w, DBSession.TRANSACTION_COMMIT);
		assertEquals(new Integer(0), read.result(5000));

		// a cancelled wait gives up its place
		assertEquals(0, DBLock.lockRow(w, UPDATE, 10, 2));
		Request cancelled = new Request(r2, READ, 10, 2);
		awaitWaiting(r2);
		DBLock.cancel(r2);
		assertEquals(new Integer(DBException.DBCANCEL), cancelled.result(5000));
		assertFalse(DBLock.waitSession.contains(r2));
		DBLock.clear(r1, DBSession.TRANSACTION_COMMIT);
		DBLock.clear(w, DBSession.TRANSACTION_COMMIT);
		// The table's entry goes away once its last lock is cleared.
		assertNull(DBLock.tableLock.get(new Long(10)));
	}

	/** The table's current row through DBSession's LOCK_* words, as DBSession.lock passes them. */
	@Test(timeout = 20000)
	public void tableRowByLockMode() throws Exception {
		DBTable table = new DBTableCache() {
			public long getId() {return 40;}
			public long getRowId() {return 1;}
		};
		// No control: these sessions report to nobody.
		Object basic = DBLock.lockSession(null, 0, DBLock.LOCK_BASIC, DBLock.LOCK_SINGLE);
		Object full = DBLock.lockSession(null, 0, DBLock.LOCK_FULL, DBLock.LOCK_SINGLE);
		// a plain read locks only in full mode
		assertEquals(0, DBLock.lockRow(basic, table, DBSession.LOCK_READ));
		assertNull(DBLock.tableLock.get(new Long(40)));
		assertEquals(0, DBLock.lockRow(full, table, DBSession.LOCK_READ));
		final int[] result = {-1};
		Thread update = new Thread() {
			public void run() {result[0] = DBLock.lockRow(basic, table, DBSession.LOCK_UPDATE);}
		};
		update.start();
		awaitWaiting(basic);
		// a reset unlock drops the read lock, so the update goes on; it keeps an update lock
		DBLock.unlockRow(full, table, true);
		update.join(5000);
		assertEquals(0, result[0]);
		DBLock.unlockRow(basic, table, true);
		Request read = new Request(full, READ, 40, 1);
		awaitWaiting(full);
		DBLock.clear(basic, DBSession.TRANSACTION_COMMIT);
		assertEquals(new Integer(0), read.result(5000));
		DBLock.clear(full, DBSession.TRANSACTION_COMMIT);
	}

	@Test(timeout = 20000)
	public void deadlockDefaultRollback() throws Exception {
		Control c1 = new Control("c1", -1, false);
		Control c2 = new Control("c2", -1, false);
		assertEquals(0, DBLock.lockRow(c1.lockSession, UPDATE, 20, 1));
		assertEquals(0, DBLock.lockRow(c2.lockSession, UPDATE, 20, 2));
		Request first = new Request(c1.lockSession, UPDATE, 20, 2);
		awaitWaiting(c1.lockSession);
		// c2 closes the cycle: it is the victim, reported and rolled back by default
		Request second = new Request(c2.lockSession, UPDATE, 20, 1);
		// The request that closes the cycle is the one reported and rolled back.
		assertEquals(new Integer(DBException.DBFORCEROLLBACK), second.result(5000));
		long gen = DBLock.deadlockGeneration;
		assertEquals("264:" + gen, c2.events.elementAt(0));
		assertEquals("265:" + gen, c2.events.elementAt(1));
		assertEquals(1, c2.deadlocked.size());
		assertSame(c1.ctl, c2.deadlocked.elementAt(0));
		// A resolved deadlock's list is emptied.
		assertTrue(DBLock.getDeadlockedList(gen).isEmpty());
		// c1 goes on once the victim's transaction is rolled back
		assertNull(first.result(100));
		DBLock.clear(c2.lockSession, DBSession.TRANSACTION_ROLLBACK);
		assertEquals(new Integer(0), first.result(5000));
		DBLock.clear(c1.lockSession, DBSession.TRANSACTION_COMMIT);
	}

	@Test(timeout = 20000)
	public void deadlockLeftToAdminThenForced() throws Exception {
		Control c1 = new Control("c1", 0, true);
		Control c2 = new Control("c2", 0, true);
		assertEquals(0, DBLock.lockRow(c1.lockSession, UPDATE, 30, 1));
		assertEquals(0, DBLock.lockRow(c2.lockSession, READ, 30, 2));
		assertEquals(0, DBLock.lockRow(c1.lockSession, READ, 30, 2));
		Request first = new Request(c1.lockSession, UPDATE, 30, 2);
		awaitWaiting(c1.lockSession);
		Request second = new Request(c2.lockSession, READ, 30, 1);
		// c2 is delayed rather than queued, so the wait is for its report, not for waitSession.
		for (int i = 0; i < 200 && c2.events.isEmpty(); i++)
			Thread.sleep(10);
		long gen = DBLock.deadlockGeneration;
		assertEquals("264:" + gen, c2.events.elementAt(0));
		// an admin client decides: both still wait, `list deadlock gen#` names the waiter
		assertNull(second.result(100));
		Vector list = DBLock.getDeadlockedList(gen);
		assertEquals(1, list.size());
		assertSame(c1.ctl, list.elementAt(0));
		// Lists are kept by generation; the previous one has nothing.
		assertTrue(DBLock.getDeadlockedList(gen - 1).isEmpty());
		// a third session that has to wait meanwhile is delayed, and queued when it clears
		Control c3 = new Control("c3", -1, false);
		Request third = new Request(c3.lockSession, READ, 30, 1);
		for (int i = 0; i < 200 && !DBLock.delaySession.contains(c3.lockSession); i++)
			Thread.sleep(10);
		assertTrue(DBLock.delaySession.contains(c3.lockSession));
		// the forced rollback, as DeadlockControl does it, aborts c2 through its client session
		DBLock.deadlockForce(gen);
		assertEquals(new Integer(DBException.DBFORCEROLLBACK), second.result(5000));
		assertEquals(new Integer(0), first.result(5000));
		assertEquals("265:" + gen, c2.events.elementAt(1));
		awaitWaiting(c3.lockSession);
		DBLock.clear(c1.lockSession, DBSession.TRANSACTION_COMMIT);
		assertEquals(new Integer(0), third.result(5000));
		DBLock.clear(c3.lockSession, DBSession.TRANSACTION_COMMIT);
		assertNull(DBLock.tableLock.get(new Long(30)));
	}
}
