/*
 * Keeps the per-connection state of the engine: identity, users, catalog, transaction, lock
 * session and debug settings. Sessions form a static list headed by base, newest first, and each
 * session keeps its own statement list headed by head; the transaction is registered as one of
 * those statements. connect(int) has to run first, because it creates classCtl and the catalog
 * that the password connect and the serialization helpers rely on. Locking, logging and commit or
 * rollback pass through the transaction and the lock session, and remove() undoes all of it before
 * unlinking the session.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DTCompile;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.util.Calendar;

public class DBSession
{
/**
 * Head of the global session list; changed only under the class lock by add and remove.
 */
public static DBSession base = null;
public static final int baseTimezone;
/**
 * Last id handed out; add pre-increments it, so the first session gets 1.
 */
public static long lastId = 0;
// === Qualifiers ===
public static final int READ = 1;
public static final int READFOR = 2;
public static final int UPDATE = 3;
public static final int DELETE = 4;
public static final int INSERT = 5;
public static final int START = 6;
public static final int END = 7;
public static final int ABORT = 8;
public static final int UNINSERT = 9;
public static final int DDL = 10;
public static final int PREAMBLE = 11;
public static final int PREPARE = 12;
public static final int READTEMP = 13;
public static final int MASK_OP = 0xff;

public static final int LOCK_READTEMP = 262157;
public static final int LOCK_READ = 266241;
public static final int LOCK_READFOR = 462850;
public static final int LOCK_UPDATE = 489219;
public static final int LOCK_DELETE = 488708;
public static final int LOCK_INSERT = 488965;
public static final int LOCK_UNINSERT = 487433;
public static final int LOCK_MASK = 0x7fffffff;

public static final int TRANSACTION_COMMIT = 1;
public static final int TRANSACTION_ROLLBACK = 2;
public static final int TRANSACTION_ABORT = 3;
// === Component Types ===
public static final int CREATE_TABLE = 1;
public static final int DROP_TABLE = 2;
public static final int CREATE_INDEX = 3;
public static final int CREATE_UNIQUE = 4;
public static final int DROP_INDEX = 5;
public static final int CREATE_VIEW = 6;
public static final int DROP_VIEW = 7;
public static final int REINDEX = 10;
public static final int DROP_FK = 11;
public static final int CREATE_USER = 20;
public static final int DROP_USER = 21;
public static final int ALTER_USER = 23;
public static final int GRANT_PRIVILEGE = 30;
public static final int REVOKE_PRIVILEGE = 31;
public static final int CREATE_CLASS = 40;
public static final int DROP_CLASS = 41;
// === Catalog Control Modes ===
public static final int MODE_UPGRADE_DATABASE = 1;
public static final int MODE_LEVEL_BETA2 = 2;
public static final int MODE_DDL_USER = 3;
public static final int MODE_PRIVILEGE_IMPLICIT = 4;
public static final int MODE_PRIVILEGE_BASIC = 5;
public static final int MODE_PRIVILEGE_FULL = 6;
public static final int MODE_DDL = 7;
public static final int MODE_FILE = 8;
public static final int MODE_CACHE = 9;
public static final int MODE_PERSISTENT = 10;
public static final int MODE_JIT = 11;
public static final int MODE_OBJECTS = 12;
public static final int MODE_DDL_CLASS = 13;
public static final int MODE_BUILTIN_CLASS = 14;
public static final int MODE_READONLY = 15;
public static final int MODE_SET = 16;

// === Session Flags ===
public static final int FLAG_SYSTEM = 1;

// === Lock Modes
public static final int LOCK_READ_AFTER = 1;
public static final int LOCK_READ_TEMP = 2;
public static final int LOCK_READ_UNLOCK = 4;

/**
 * connect(int) builds classCtl from this, passing the new session as the only constructor
 * argument.
 */
public static DBIndirectClass classCtlIndirect = new DBIndirectClass("COM.RalbeTo.DBSystem.DBClassCtl", false, 12);

// === Instance Variables ===
protected DTCompile system = null;
public int privileges = 0;
public long id;
public DBSession chain;
/**
 * Newest statement first; each statement links to the next through its own chain field.
 */
public DBStnt head = null;
public DBTransaction transaction = null;
public DBUserCatalog catalog = null;
/**
 * Token from control.setLogLock that the session-level DBLock calls here receive; null until
 * startTransactions runs.
 */
public Object lockSession = null;
public int timeZone = baseTimezone;
public DBCtl control = null;
public PrintWriter debugOut = null;
public int debugLevel = 0;
public int debugMask = 0;
public String currentUser = null;
public String sessionUser = null;
public String systemUser = null;
public String userPassword = null;
public String database = null;
public String userDatabase = null;
public String userCatalog = null;
public String catalogName = "firstsql";
/**
 * Set by connect(int); checkMode treats the values 0, 1 and 9 specially.
 */
public int cacheMode = 0;
public int catMeta = 1;
public int baseMeta = 1;
public int tempMeta = 1;
public int indexMeta = 1;
public int sessionFlag = 0;
/**
 * Bit set of LOCK_READ_* flags chosen by setTransactionIsolation.
 */
public int lockMode = 0;
/**
 * Starts at 5, which maps to lockMode 0, so a later request for 5 returns early without calling
 * DBLock.
 */
public int transactionIsolation = 5;
public ClassCtl classCtl;
/**
 * One-shot flag so the catalog flag is set at most once per session.
 */
protected boolean updated = false;
/**
 * Text gathered by trace() waits here until tracel() prints it with the session id.
 */
private StringBuffer traceSave = new StringBuffer();

// Local time zone offset in seconds, with inverted sign
static
	{Calendar calendar = Calendar.getInstance();
	 // Computed once at class load from the current date; an offset of +3600000 ms gives -3600.
	 baseTimezone = -calendar.getTimeZone().getOffset(calendar.get(Calendar.ERA),
		calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
		calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK),
		calendar.get(Calendar.MILLISECOND)) / 1000;
	}

	/**
	 * Each session is linked into the global list and given its id as it is built.
	 */
	public DBSession()
	{super();
	 add(this);
	}

	public boolean abortSession() throws DBException
	{return endLock(TRANSACTION_ABORT);
	}

	/**
	 * Pushes at the front; the id is taken under the class lock, so no two sessions share one.
	 */
	public synchronized static void add(DBSession session)
	{session.chain = base;
	 base = session;
	 session.id = ++lastId;
	}

	/**
	 * Pushes at the front and binds the statement to this session.
	 */
	public synchronized void addStnt(DBStnt stnt)
	{stnt.session = this;
	 stnt.chain = head;
	 head = stnt;
	}

	/**
	 * Cheap unsynchronized test first; the static method repeats it under the control's lock.
	 * Needs control to be set.
	 */
	public void checkBreak() throws DBException
	{if (control.checkBreak() != 0 || DBSystem.serverBreak) checkBreak(control);
	}

	/**
	 * A server-wide break is checked first, logged with a !!!! prefix and rethrown.
	 */
	public static void checkBreak(DBCtl control) throws DBException
	{try {DBSystem.checkBreak();}
	 catch (DBException dbe)
		{PrintWriter debugOut = control.getDebugOut(0);
		 if (debugOut != null) debugOut.println ("!!!!" + dbe);
		 throw dbe;
		}
	 // Reading and clearing the status under one lock means a given kill request reaches only one
	 // caller.
	 synchronized (control)
		{int status = control.checkBreak();
		 if (status != 0)
			{DBException dbe = new DBException(status, "Kill Session");
			 dbe.setBreak();
			 PrintWriter debugOut = control.getDebugOut(0);
			 if (debugOut != null) debugOut.println(">>>>" + dbe);
			 control.setBreak(null);
			 throw dbe;
			}
		}
	}

	public boolean checkClass(String className)
	{return classCtl != null && classCtl.checkClass(className);
	}

	/**
	 * False for every mode when control is null and for any mode not listed. Catalog-mode bits
	 * 0x1800 rank class support: 0x1000 enables OBJECTS and BUILTIN_CLASS but not DDL_CLASS.
	 * Privilege bits 6 give 2 implicit, 4 basic, 6 full; 0 falls back on the upgrade level,
	 * implicit below 2 and basic from 2 up.
	 */
	public boolean checkMode(int mode)
	{boolean result = false;
	 if (control != null)
		switch (mode)
		{case MODE_DDL:
			result = true;
			break;

		 case MODE_DDL_USER:
			result = true;
			break;

		 case MODE_UPGRADE_DATABASE:
			result = (control.getCatalogMode() &
				0x4000000) != 0;
			break;

		 case MODE_LEVEL_BETA2:
			result = control.getUpgrade() >= 2;
			break;

		 // FILE is false only in cache mode 1 and CACHE only in mode 0; PERSISTENT holds for 0 and
		 // 9, JIT only for 9.
		 case MODE_FILE:
			result = cacheMode != 1;
			break;

		 case MODE_CACHE:
			result = cacheMode != 0;
			break;

		 case MODE_PERSISTENT:
			result = cacheMode == 0 ||
				cacheMode == 9;
			break;

		 case MODE_JIT:
			result = cacheMode == 9;
			break;

		 case MODE_OBJECTS:
			result = (control.getCatalogMode() & 0x1800) >=
				0x1000;
			break;

		 case MODE_DDL_CLASS:
			result = (control.getCatalogMode() & 0x1800) >=
				0x1800;
			break;

		 case MODE_BUILTIN_CLASS:
			result = (control.getCatalogMode() & 0x1800) >=
				0x800;
			break;

		 case MODE_READONLY:
			// System sessions are never read-only.
			result = (sessionFlag & FLAG_SYSTEM) == 0 &&
				(control.getMode() & 1) != 0;
			break;

		 case MODE_PRIVILEGE_IMPLICIT:
			int privilege = control.getCatalogMode() &
				6;
			result = privilege == 2 ||
				(privilege == 0 &&
				control.getUpgrade() < 2);
			break;

		 case MODE_PRIVILEGE_BASIC:
			privilege = control.getCatalogMode() &
				6;
			result = privilege == 4  ||
				(privilege == 0 &&
				control.getUpgrade() >= 2);
			break;

		 case MODE_PRIVILEGE_FULL:
			result = (control.getCatalogMode() &
				6) ==
				6;
			break;

		 case MODE_SET:
			result = true;
			break;
		 }
	 return result;
	}

	public boolean commitSession() throws DBException
	{return endLock(TRANSACTION_COMMIT);
	}

	/**
	 * extended is read before cacheMode changes, and modes 1 and 2 refuse an upgraded catalog with
	 * error 102 after the metadata fields are set. Without a control it returns null and catalog
	 * stays null.
	 */
	public DTCompile connect(int mode) throws DBException
	{classCtl = (ClassCtl)classCtlIndirect.makeInstance(new Object[]{this});
	 boolean extended = checkMode(MODE_UPGRADE_DATABASE);
	 cacheMode = mode;
	 switch (mode)
		{case 1:
			catMeta = baseMeta = tempMeta = indexMeta = 2;
			if (extended) throw new DBException(102, "");
			break;

		 case 2:
			catMeta = baseMeta = 26;
			tempMeta = indexMeta = 2;
			if (extended) throw new DBException(102, "");
			break;

		 default:
			catMeta = baseMeta = tempMeta = indexMeta = 1;
		 }

	 DTCompile compile = null;
	 if (control != null)
		{catalogName = control.getCatalogName();
		 compile = new DTCompile(this);
		 catalog = compile;
		 catalog.session = this;
		 debugLevel = control.getFlag(1);
		 debugMask = control.getFlag(2);
		 int isolation = control.getFlag(6);
		 // A flag of 0 keeps the default isolation.
		 if (isolation != 0) setTransactionIsolation(isolation);
		}
	 return compile;
	}

	/**
	 * Needs catalog and control from connect(int). Returns 0 on success, 134 for an unknown user
	 * and 135 for a wrong password.
	 */
	public int connect(ValueStack stack, String user, String password) throws ServerException
	{int result = 0;
	 // In cache mode 1 the adm row is seeded at login under the table resource's lock; a
	 // DBException from seeding is ignored so the login goes on.
	 if (cacheMode == 1 && user.equals("adm"))
		{DBTable table = catalog.user;
		 DBResource resource = table.getResource();

		 try {synchronized (resource)
			{if (table.fetch(1L, false) == 2 &&
			 		table.append(false) == 0)
				{table.putValue(new ValueDescr((byte)66,
					"adm"), 0, 0);
				 table.putValue(new ValueDescr((byte)66,
					""), 1, 0);
			 	 table.putValue(new ValueDescr((byte)66,
					"firstsql"), 2, 0);
				 table.putValue(new ValueDescr((byte)66,
					"adm"), 3, 0);
				 table.putValue(new ValueDescr((byte)19,
					new Long(2096896L)), 4, 0);
				 table.update();
				}
			}
		 	}
		 catch (DBException e) {}
		}

	 try {if (catalog.udtSearch(stack, user))
			{Value topValue = stack.popValue();
			 Value secondValue = stack.popValue();
			 Value thirdValue = stack.popValue();
			 String storedPassword = stack.popValue().toString();
			 // An empty stored password accepts any password; otherwise the given one is coded
			 // twice, with keys 3 then 2 from control masked to non-negative, and compared.
			 if (storedPassword.length() != 0 &&
				!storedPassword.equals(DBSystem.code(
					DBSystem.code(password,
					(int)control.getEncryptDecrypt(
					3) & 0x7fffffff, 1),
					(int)control.getEncryptDecrypt(
					2) & 0x7fffffff, 1))) result = 135;
			 else
				{stack.pushValue(thirdValue);
				 stack.pushValue(secondValue);
				 stack.pushValue(topValue);
				}
			}
		else result = 134;
		}
	 catch (DBException dbe) {throw dbException(dbe);}
	 // Recorded whatever the result.
	 userPassword = password;
	 return result;
	}

	public ServerException dbException(Throwable e)
	{return null;
	}

	/**
	 * Null without classCtl; DBObjLocator turns a null result into error 145.
	 */
	public Object deserialize(byte[] bytes) throws IOException, StreamCorruptedException, ClassNotFoundException
	{return classCtl != null ? classCtl.deserialize(bytes) : null;
	}

	/**
	 * Sessions' own locks are listed from level 20, with the flag set from 30; the global dump's
	 * flag is set from level 10.
	 */
	public static synchronized void dumpAll(PrintWriter out, int level)
	{DBSession session = base;
	 out.println("dumpAll()");
	 while (session != null)
		{out.println("session:" + session.id + " lockSession=" +
			session.lockSession + " ...");
		 if (session.lockSession != null && level >= 20)
				DBLock.publishLocks(session.lockSession, out, level >=
					30);
		 session = session.chain;
		}
	 DBLock.publishLocks(out, level >= 10);
	}

	/**
	 * The log is ended before locks are released, and locks are cleared even without a
	 * transaction; only endLog can make the result true.
	 */
	public boolean endLock(int action) throws DBException
	{boolean committed = transaction != null && transaction.endLog(action);
	 if (lockSession != null) DBLock.clear(lockSession, action);
	 return committed;
	}

	public byte[] findDBClass(ValueStack stack) throws DBException
	{return classCtl != null ? classCtl.findDBClass(stack) : null;
	}

	public byte[] findDBClassDomain(ValueStack stack) throws DBException
	{return classCtl != null ? classCtl.findDBClassDomain(stack) : null;
	}

	public Class getDBClass(String name)
	{return classCtl != null ? classCtl.getDBClass(name) : null;
	}

	/**
	 * Only type 4 uses path 2; types 1, 2, 5 and any other value use path 1.
	 */
	public File getDataSpace(String catalog, int type)
	{File space;
	 switch (type)
		{case 1:
		 case 2:
		 case 5:
			space = control.getPath(1);
			break;
		 case 4:
			space = control.getPath(2);
			break;
		 default:
			space = control.getPath(1);
		 }
	 return space;
	}

	/**
	 * A null filename gives null rather than the directory.
	 */
	public File getFilePath(String catalog, String filename, int type)
	{return filename != null ? new File(getDataSpace(catalog, type), filename) : null;
	}

	public byte[] loadClassBytes(String className)
	{return classCtl != null ? classCtl.loadClassBytes(className) : null;
	}

	public int lock(DBTable table, int mode) throws DBException
	{int status = DBLock.lockRow(lockSession, table, mode);
	 // Logs only a lock that succeeded, status 0.
	 if (status == 0) log(table, mode);
	 return status;
	}

	public void log(DBTable table, int mode) throws DBException
	{if (transaction != null) transaction.log(table, mode);
	}

	/**
	 * Commits first, then tears down statements, transaction and catalog, keeping only the first
	 * DBException and throwing it once cleanup is done.
	 */
	public void remove() throws DBException
	{commitSession();
	 DBException exp = null;
	 // removeStnt unlinks a statement even when its remove throws, so the outer loop resumes with
	 // the next head; the inner loop ends when removeStnt(null) returns false.
	 while (head != null)
		try {while (removeStnt(head)) ;}
		catch (DBException e) {if (exp == null) exp = e;}
	 removeStnt(transaction);
	 if (catalog != null)
		try {catalog.remove();}
		catch (DBException e) {if (exp == null) exp = e;}
	 // Shutdown runs only if the session was unlinked, which needs no statements left, and control
	 // reports shutdown; a bare DBStnt carries the session.
	 boolean closeDown = remove(this) && control != null &&
	 	control.isShutdown();
	 if (closeDown)
		{DBStnt stnt = new DBStnt(null);
		 stnt.session = this;
		 tracel(1, 0, "shutdown");
		 DBSystem.closeDown(stnt);
		}
	 if (exp != null) throw exp;
	}

	/**
	 * The else pairs with the inner if: a session still holding statements stays linked and false
	 * is returned; otherwise it is unlinked from the front or from its predecessor.
	 */
	public synchronized static boolean remove(DBSession session) throws DBException
	{if (session.head == null)
		 if (base == session) base = session.chain;
	 else
		{DBSession s = base;
		 while (s != null && s.chain != session) s = s.chain;
		 if (s != null) s.chain = session.chain;
		}
	 return session.head == null;
	}

	/**
	 * Returns false only for null. The finally unlinks the statement even when its remove throws.
	 */
	public synchronized boolean removeStnt(DBStnt stnt) throws DBException
	{boolean exists = stnt != null;
	 if (exists)
		try {stnt.remove();}
		finally {if (stnt == head) head = stnt.chain;
		 else
			{DBStnt s = head;
			 while (s != null && s.chain != stnt) s = s.chain;
			 if (s != null) s.chain = stnt.chain;
			}
		 }
	 return exists;
	}

	public boolean rollbackSession() throws DBException
	{return endLock(TRANSACTION_ROLLBACK);
	}

	public byte[] serialize(Object object) throws IOException
	{return classCtl != null ? classCtl.serialize(object) : null;
	}

	/**
	 * The same level returns before the active-transaction check, so it is accepted
	 * mid-transaction. 2 sets LOCK_READ_UNLOCK, 3 adds LOCK_READ_TEMP, 4 sets LOCK_READ_AFTER, 5
	 * clears all, others fail with 116; the field is set before DBLock.setMode runs.
	 */
	public synchronized void setTransactionIsolation(int transactionIsolation) throws DBException
	{tracel(0, 0, "setTransactionIsolation(" +
		transactionIsolation + ") old=" +this.transactionIsolation);
	 if (transactionIsolation == this.transactionIsolation) return;
	 if (transaction != null && transaction.active)
		throw new DBException(116, "Transaction is active");

	 int mode;
	 switch (transactionIsolation)
		{case 2:
			this.lockMode = LOCK_READ_UNLOCK;
			mode = 0x20000;
			break;
		 case 3:
			lockMode = LOCK_READ_TEMP | LOCK_READ_UNLOCK;
			mode = 0x40000;
			break;
		 case 4:
			lockMode = LOCK_READ_AFTER;
			mode = 0x40000;
			break;
		 case 5:
			lockMode = 0;
			mode = 0x40000;
			break;
		 default:
			throw new DBException(116,
				"Transaction isolation mode not supported");
		 }
	 this.transactionIsolation = transactionIsolation;
	 DBLock.setMode(lockSession, mode, 0x10000);
	 tracel(0, 0, "setTransactionIsolation(" +
		transactionIsolation + "," + lockMode + "," +
		Integer.toHexString(mode) + ")");
	}

	/**
	 * The assignment inside the call sets updated and passes true; system sessions never mark the
	 * catalog.
	 */
	public synchronized void setUpdated()
	{if (!updated && (sessionFlag & FLAG_SYSTEM) == 0)
		{control.setCatalogFlag(1, updated = true);
		}
	}

	/**
	 * The transaction is registered as a statement so remove() tears it down, and it is opened
	 * only once its lock session exists.
	 */
	public void startTransactions(File log) throws DBException
	{transaction = new DBTransaction();
	 addStnt(transaction);
	 lockSession = control.setLogLock(transaction, id);
	 transaction.open();
	}

	/**
	 * Appends with no prefix or newline; the text waits for the next tracel. Mask 0 passes
	 * whatever debugMask holds.
	 */
	public void trace(int level, int mask, String text)
	{if (debugOut != null && debugLevel > level && (mask == 0 || (debugMask & mask) != 0))
			traceSave.append(text);
	}

	public void tracel(int level, int mask, String text)
{if (debugOut != null && debugLevel > level && (mask == 0 || (debugMask & mask) != 0))
	synchronized (traceSave)
		{traceSave.append(text); traceSave.insert(0, '>');
		 traceSave.insert(0, id);
		 traceSave.insert(0, '<');
		 debugOut.println (traceSave);
		 traceSave.setLength(0);
		}
}

	/**
	 * Isolation levels 2 and 3 set LOCK_READ_UNLOCK, which decides the flag passed here.
	 */
	public synchronized void unlock(DBTable table) throws DBException
	{DBLock.unlockRow(lockSession, table, (lockMode & LOCK_READ_UNLOCK) != 0);
	}
}
