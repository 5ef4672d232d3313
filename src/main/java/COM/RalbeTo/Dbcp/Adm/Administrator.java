/*
 * Runs as a thread that owns the server's databases, catalogs and listening ports, and answers
 * administrative requests passed between threads. A caller uses request, which stamps a sequence
 * number, puts the message on the send queue and waits on recv. Run takes each message from send,
 * dispatches it to a startup, shutdown or command handler that sets message.mod and sometimes
 * message.string, and posts it back on recv. Before serving, run loads catalogs: it resolves host
 * names into AdmHost entries, locks each database file named in pathCatalog that a serverCatalog
 * entry refers to, and registers an AdmCatalog per catalog name. Connections count against
 * maxConnects through getCatalog and dereferenceCatalog, and output goes through LogPush, the adm
 * log file, the failure log and a trace writer, all configured from Properties in the constructor.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBCtl;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBLock;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueStack;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.DbcObject;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.ControlEnvironment;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.DbcLink;
import COM.RalbeTo.Dbcp.Server.DbcSession;
import COM.RalbeTo.Dbcp.Server.JournalClient;
import COM.RalbeTo.Dbcp.Server.JournalServer;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.LinkException;
import COM.RalbeTo.Dbcp.Server.MessageQueue;
import COM.RalbeTo.Dbcp.Server.Options;
import COM.RalbeTo.Dbcp.Server.ServerCtl;
import COM.RalbeTo.Dbcp.Server.ServerPort;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerLog;
import COM.RalbeTo.Dbcp.SqlServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

/*
    Administrator
*/

public class  Administrator extends Thread {
    // -- Messages
    public static final int ADM_STARTUP = 1;
    /**
     * Op codes that run switches on: 1 starts a port, 2 shuts down one port or all of them, and 3
     * carries a text command. Any other op is answered with mod 1.
     */
    public static final int ADM_SHUTDOWN = 2;
    public static final int ADM_COMMAND = 3;
    // -- Timeouts
    public static final long ADM_COMMAND_TIMEOUT = 30000L;
    public static final long ADM_SHUTDOWN_TIMEOUT = 15000L;
        /**
         * closeAdministrator sleeps this many milliseconds before it closes the LogPush.
         */
        public static final int SERVER_SHUTDOWN_DELAY = 5000;
        /**
         * remove(ServerPort) sleeps this many milliseconds before it takes a port down, unless XA
         * declines.
         */
        public static final int PORT_SHUTDOWN_DELAY = 5000;
        public static final int LISTEN_SHUTDOWN_DELAY = 1*1000;
        public static final int LINK_SHUTDOWN_DELAY = 2000;
    // -- Modes
    public static final int MODE_NORMAL = 0;
    public static final int MODE_TOY = 1;
    // -- Privileges
    public static final int ALLOW_SHIFT = 8;
    /**
     * ALLOW_DIALOG covers bits 12 to 15, the same bits as SHUTDOWN, ACQUIRE, KILL_ADM and KILL_SQL
     * below. Command handlers test message.getPrivileges() against these single bits and masks.
     */
    public static final int ALLOW_DIALOG = 0xF<<12;
    public static final int ALLOW_PUSH = 0x3<<8;
    public static final int ALLOW_SHUTDOWN = 1<<15;
    public static final int ALLOW_ACQUIRE = 1<<14;
    public static final int ALLOW_KILL_ADM = 1<<13;
    public static final int ALLOW_KILL_SQL = 1<<12;
    public static final int ALLOW_KILL = ALLOW_KILL_ADM |ALLOW_KILL_SQL;
    /**
     * Two bits, 10 and 11; rollbackCommand accepts a client that holds either one.
     */
    public static final int ALLOW_ROLLBACK = 0x3<<10;
    /**
     * 0x8000|0x4000|0x3000|0xC00 gives 0xFC00, which is bits 10 to 15.
     */
    public static final int ALLOW_DIALOG_MASK = ALLOW_SHUTDOWN
        |ALLOW_ACQUIRE|ALLOW_KILL|ALLOW_ROLLBACK;
    public static final int ALLOW_PUSH_MASK = 0x3<<8;
    public static final int ALLOW_CREATE_USER = 1<<16;
    public static final int ALLOW_DROP_USER = 1<<17;
    public static final int ALLOW_ALTER_PRIV = 1<<18;
    public static final int ALLOW_ALTER_PWD = 1 <<19;
    public static final int ALLOW_USER_MASK = ALLOW_CREATE_USER
        |ALLOW_DROP_USER|ALLOW_ALTER_PRIV|ALLOW_ALTER_PWD;
    public static final int ALLOW_GRANT = 1 <<20;
    /**
     * 0xFC00 | 0x300 | 0xF0000 | 0x100000 gives 0x1FFF00, so bits 8 to 20.
     */
    public static final int ALLOW_ALL = ALLOW_DIALOG_MASK|ALLOW_PUSH_MASK|ALLOW_USER_MASK|ALLOW_GRANT;
    // -- Failure Log
    public static final int FAIL_ON = 1;
    /**
     * FAIL_ON makes the constructor open the failure log; FAIL_STACK also prints the stack trace
     * of a Throwable passed to fail(id, value, value3).
     */
    public static final int FAIL_STACK = 2;
    // -- Logs
    public static final int LOG_FILE_BASE = 1;
    /**
     * Index values accepted by getLogFile: 1 returns the catalog's base log and 2 its forward log.
     */
    public static final int LOG_FILE_FORWARD = 2;
    // -- Files
    public static final String LOG_FILE = "log00001.log";
    public static final String JOURNAL_FORWARD_FILE = "log00002.log";
    // -- Catalog Recovery
    public static final int CATALOG_RECOVER = 1;		// recover on attach
    public static final int SERVER_CATALOG_DEFAULT = 1;	// default catalog for port
    
    /* -- Default Database Transaction Isolation masks and/or values.
     */
    public static final long TRANS_ISOLATION_MASK = 0xF;
    public static final long TRANS_NONE = 0L;
    public static final long TRANS_SINGLE = 1L;
    public static final long TRANS_READ_UNCOMMITTED = 2L;
    public static final long TRANS_READ_COMMITTED = 3L;
    public static final long TRANS_READ_REPEATABLE = 4L;
    public static final long TRANS_SERIALIZABLE = 5L;
    
    /**
     * Passed to AdmHost.makeDriver for every resolved host when a port starts.
     */
    public static final int BACK_LOG = 50;
    
    public static final String SIGN_ON = "Example/J Enterprise Server  2.70  Copyright 2002-2004 Example Software.";
    
    // -- Members --
    Hashtable databaseTab = new Hashtable();		// by databasePath
    /**
     * Keyed by catalog name; makeCatalog fills it and referenceCatalog reads it.
     */
    Hashtable catalogTab = new Hashtable();		// by catalogName
    /**
     * Each CatalogPort is stored as both key and value. getCatalog finds it by building a new
     * CatalogPort from the same port and catalog name and using that as the lookup key.
     */
    Hashtable catalogPortTab = new Hashtable ();	// by portName + catalogName
    /**
     * Requests travel to the run thread on send, and replies come back on recv; closeAdministrator
     * closes both.
     */
    protected MessageQueue  send = new MessageQueue();
    protected MessageQueue  recv = new MessageQueue();
    protected Object requestLock = new Object();	// one request waits on recv at a time
    /**
     * Keyed by port name, for example "<n>", the same form that killCommand and rollbackCommand
     * build from a numeric argument.
     */
    protected Hashtable portTab = new Hashtable();	// by portName
    protected PrintWriter logOut;
    protected PrintWriter failOut;
    /**
     * Bit flags FAIL_ON and FAIL_STACK, set by getFlags(Properties).
     */
    protected int failFlags;
    protected boolean admLog;
	/**
	 * Passed to every AdmDatabase.init.
	 */
	protected boolean stayActive = false;		// remain on if no connects
	protected boolean enableXA = false;
	protected AdmXA admXA = null;
    protected LogPush logPush;
    /**
     * 4 equals TRANS_READ_REPEATABLE in the isolation bits; getFlags(Properties) overwrites only
     * those bits.
     */
    protected long defaultFlags = 4L;
    
    public int mode;						// NORMAL, TOY
    /**
     * 0 disk, 1 flash, 2 memory, 9 jit, as mapped in getFlags and in run. Flash selects
     * AdmDatabaseFlash and turns the adm and failure logs off by default; memory makes
     * removeDatabase call closeDown and cancels online backup.
     */
    public int cacheMode = 0;				// cacheing (2-way) mode
    /**
     * Stays 0 until the first database is loaded; setServerMode then fills it, and getFlag(4)
     * reports it.
     */
    public int serverMode = 0;				// 6..13
    /**
     * Set by setServerMode from tabConnects; getCatalog compares connects against it.
     */
    public long maxConnects = 0L;			// maximum allowed connects, 0 = no limit

    /**
     * Read from the "debug.ctl" property; a non-numeric value leaves it at 0.
     */
    public int debugCtl = 0;

    public static final int DEBUG_JOURNAL_FILE = 1;
    public static final int DEBUG_JOURNAL_SOCKETS = 2;
    public static final int DEBUG_CLASS_CTL_MASK = 12;
    public static final int DEBUG_CLASS_CTL_SQL =  8;
    /**
     * 4|8 gives 12, which equals DEBUG_CLASS_CTL_MASK.
     */
    public static final int DEBUG_CLASS_CTL_DDL =  (4|DEBUG_CLASS_CTL_SQL);
    public static final int DEBUG_ONLINE_BACKUP =  16;

    /**
     * Opened in the constructor only when tracing is on. When it is null, trace, dumps and
     * stack-trace output all do nothing.
     */
    public PrintWriter debugOut = null;

    /**
     * Changed only while synchronized on this, in getCatalog and dereferenceCatalog.
     */
    public long connects = 0L;
    /**
     * Each entry pairs a port name (primary) with a catalog name (secondary) and type flags. run
     * matches the primary against the startup string, and loadCatalogs parses the port number from
     * it.
     */
    protected AdmDescr[] serverCatalog;
    /**
     * Each entry pairs a catalog name (primary) with a database file path (secondary). Its type is
     * passed on as the recover value.
     */
    protected AdmDescr[] pathCatalog;
    protected String hostName;
        /**
         * Built only when hostName has the "(a,b,c)" form; otherwise it is null.
         */
        protected Vector hostNameList;
        /**
         * AdmHost entries resolved by loadCatalogs. ADM_STARTUP makes one listening driver for
         * each of them.
         */
        protected Vector hostAddrList;

    /**
     * Created only when loadCatalogs loads at least one catalog; removeCatalogs closes it.
     */
    protected DeadlockControl deadlockControl = null;
    
    /**
     * request resets this to 8 on every call and returns it when no reply arrives; setBreak raises
     * it to 11.
     */
    protected long lastServerError = 8L;
    /**
     * Nonzero after setBreak and holds the reason code.
     */
    protected int serverFatal = 0;			// non-zero means shutdown
    
    /**
     * From the "journal" property. When it is set, every new database must also obtain a journal
     * client, or loading fails.
     */
    protected String journalUrl;
    /**
     * Passed to AdmJournal.makeClient when a database opens its journal link.
     */
    protected DbcEnvironment controlEnv = (DbcEnvironment) new ControlEnvironment(this);
    
    protected ThreadPool threadPool = null;
    /**
     * -1 means no database gave a usable "pool.thread" option, and run then sizes the pool at 16.
     */
    protected int threadLimit = -1;
    
    /**
     * Incremented only while requestLock is held, so each request gets a distinct number.
     */
    private long messageSequence = 0L; 			// adjust for rollover ?
    
    protected boolean traceOn = false;
    protected int traceMask = 0;
    /**
     * traceMask bits come from the "trace.mode" tokens: compile 1, ddl 2, engine 4, adm 8. trace()
     * prints only when bit 8 is set.
     */
    protected int traceLevel = 0;

    // maximum connects by server index and mode connects index
    private final int[][] tabConnects = {
	{4, 8, 16, 32},
	{4, 8, 16, 0},
	{4, 16, 64, 0},
	{8, 32, 128, 0},
	{16, 64, 256, 0}
    };

    // DEBUG ONLY
    //
    static int countThread = 0;



/*
    Constructors
*/

public Administrator (int mode, String hostName, AdmDescr[] serverCatalog
,AdmDescr[] pathCatalog, File logFile, File failFile, Properties opts)
{
    // Options are read first because traceOn, admLog, failFlags and enableXA decide which writers
    // and which XA support this constructor sets up.
    getFlags (opts);
    // getFlag(3) is 1 only when "trace.mode" left a nonzero mask. If opening the file fails,
    // debugOut stays null and all trace output is dropped.
    if (getFlag (3) != 0) {
	try {
	    debugOut = new PrintWriter (new FileWriter
		("firstsql.out"), true);
	    debugOut.println (SIGN_ON);
	}
	catch (IOException e) {
	}
    }			    

    // This line appears only if debugOut opened and the mask includes the adm bit 8.
    trace ("adm properties: trace("+traceOn
	+","+traceLevel
	+","+Value.toHex (traceMask, 4)
	+","+Integer.toHexString (debugCtl)
	+") mode="+cacheMode);
	
    // hostName must not be null, because startsWith is called on it directly below.
    this.serverCatalog = serverCatalog;
    this.pathCatalog = pathCatalog;
    this.hostName = hostName;

    // if hostName starts with "(", build a list from "(a,b,c)".

    if (this.hostName.startsWith ("(")) {
	// Duplicates are skipped. For example, "(hostA,hostB,hostA)" has its ")" cut off, and scanning
	// from index 1 gives hostA and then hostB, and the second hostA is dropped.
	hostNameList = new Vector();
	
	int end = this.hostName.indexOf (")");
	// Without a closing ")", the whole string after the "(" is split.
	String list = (end < 0
	?    this.hostName
	:    this.hostName.substring (0, end)
	);
	
	// begin moves past each comma, and the final token runs to the end of list, where end < 0 ends
	// the loop.
	for (int begin = 1;; begin = end + 1) {
	    end = list.indexOf (',', begin);
	    String addr = (end < 0
	    ?   list.substring (begin)
	    :   list.substring (begin, end)
	    );
	    if (!hostNameList.contains (addr)) hostNameList.addElement (addr);
	    
	    if (end < 0) break;
	}
	trace ("hostNameList: " + hostNameList);
    }
    else hostNameList = null;
	
	
    // LogPush is created here but started only in run, as a daemon thread.
    logPush = new LogPush (this, 64);
    failOut = null;
    logOut = null;
    // The adm log file opens only when admLog is on. If opening fails, logOut stays null and the
    // log methods skip the file copy.
    if (logFile != null && admLog) {
        try {
            logOut = new PrintWriter (new FileWriter (logFile), true);
            logOut.println (SIGN_ON);
        }
        catch (IOException e) {}
    }
    // The failure log needs the FAIL_ON bit; a FAIL_STACK value from "fail.log" includes that bit.
    if (failFile != null && (failFlags & FAIL_ON) != 0) {
        try {
            failOut = new PrintWriter (new FileWriter (failFile), true);
            failOut.println (SIGN_ON);
            failOut.println ("Failure Log.");
        }
        catch (IOException e) {}
    }
    
    this.mode = mode;
    
	// The XA controller is loaded by class name, so any Throwable, including a missing class, is
	// caught. It is logged and written to the failure log, and admXA stays null, which requestXA
	// and remove treat as having no XA.
	if (enableXA) {
		try {
		    admXA = (AdmXA) Class.forName ("COM.RalbeTo.Dbcp.Adm.AdmXACtl").newInstance ();
		    admXA.setParent (this);
		}
		catch (Throwable e) {
		    String message = "XA: " + e;
		    log ("", 0L, 0L, 0L, 8, 0, 0L, message);
		    fail (message);
		    admXA = null;
		}
	}
}


public Administrator (int mode, String hostName, AdmDescr[] serverCatalog
,AdmDescr[] pathCatalog, Properties opts) {
    // Uses fixed adm and failure log file names, resolved against the working directory.
    this (mode, hostName, serverCatalog, pathCatalog,
	new File ("firstsql.adm"),
	new File ("firstsql.fail"), opts
    );
}
    

/* -- Commands --
*/

protected void acquireCommand (AdmMessage message, ParseString parse) {
    // The command must end with "deadlock". Reply codes are 0 when acquired, 4 when
    // DeadlockControl refuses, 6 without ALLOW_ACQUIRE and 2 for any other argument. run serves
    // commands only after loadCatalogs has created deadlockControl.
    Object cmd = parse.parseLast ();
    if ("deadlock".equals (cmd)) {
	if ((message.getPrivileges () & ALLOW_ACQUIRE) != 0) {
	    if (deadlockControl.acquire (message.getClient ())) {
		// This logs the mod the client sent, before it is overwritten with the result.
		log (521, message.mod, cmd);
		message.mod = 0L;
	    }
	    else message.mod = 4L;
	}
	else message.mod = 6L;
    }
    else message.mod = 2L;
}


/**
 * Log messages queued through log(LogMessage) are also pushed to this driver.
 */
public void addPush (LinkDriver driver) {
    logPush.addPush (driver);
}


/**
 * The queues are closed first, so the send.recv loop in run ends and a blocked request returns.
 * Databases are then unlocked and the shutdown is logged. The file writers are closed last, so
 * messages produced during catalog removal still reach logOut.
 */
protected void closeAdministrator () {
    send.close ();
    recv.close ();

    removeCatalogs ();
    log (514, 0L, "");
	// pause 5 secs before closing the log push
    try { sleep (SERVER_SHUTDOWN_DELAY); } catch (InterruptedException e) {}
    if (logPush != null) {
	logPush.close ();
	logPush = null;
    }
	
    if (threadPool != null)
        threadPool.clear ();

    trace ("Threads="+countThread+" Connects="+connects);

    if (logOut != null) {
        logOut.println ("Database Exit.");
        logOut.close ();
        logOut = null;
    }
    if (failOut != null) {
        failOut.println ("Log Exit.");
        failOut.close ();
        failOut = null;
    }
    if (debugOut != null) {
        debugOut.println ("Database Exit.");
        debugOut.close ();
        debugOut = null;
    }
}


/**
 * Checks a user id and password against a catalog served on the port. It builds a temporary
 * ServerCtl and DBSession, opens the user catalog, starts transactions and calls session.connect.
 * It returns 0 when no catalog is available, including when maxConnects is reached, or when any
 * step throws.
 */
public int connect (ServerPort port, long streamId, String catalogName,
String userId, String password) {
    trace ("connect("+port+","+catalogName+","+userId+",****)");
    int resultCode = 0;
    Object catalogPort = getCatalog (port, catalogName);
    if (catalogPort != null) {
	ServerCtl control = new ServerCtl (this, port.portName, streamId
	    , null);
	control.setCatalog (null, catalogPort);
	control.setSessId (1L);
	DBSession session = new DBSession ();
	DBSystem.init (control);

	session.debugOut = debugOut;
	try {
	    // A failure of this engine-level connect is ignored, and the session is still set up and
	    // tried below.
	    session.connect (cacheMode);
	} catch (Exception e) {}	// ignored
	session.control = (DBCtl) control;
	session.catalogName = control.getCatalogName ();
	session.debugLevel = control.getFlag (1);
	session.debugMask = control.getFlag (2);
	try {
	    session.catalog = new DBUserCatalog (session);

	    session.catalog.open ();

	    // transactions on
	    session.startTransactions ( session.catalog.appendDefault
		(control.getPath (3), LOG_FILE)
	    );
	    // When session.connect returns 0, the code drops the top two stack values and reads the
	    // third as the result code.
	    ValueStack stack = new ValueStack ();
	    if (session.connect (stack, userId, password) == 0) {
		stack.popValue ();
		stack.popValue ();
		resultCode = stack.popValue ().toLong ().intValue ();
	    }
	}
	catch (DBException e) {}
	catch (ServerException e) {}

	// Cleanup runs whether or not login succeeded; a DBException from remove is discarded.
	try {
	    session.remove ();
	} catch (DBException e) {}
	control.dereference ();
    }
    return resultCode;
}


/**
 * Counterpart of getCatalog(port, name): it drops the CatalogPort reference and one connection.
 * Objects that are not CatalogPort are ignored, so connects is left unchanged.
 */
public void dereferenceCatalog (Object object) {
    if (object != null && object instanceof CatalogPort) {
        ((CatalogPort) object).dereference ();						
	synchronized (this) {connects -= 1;}
	trace ("disconnect "+connects);
    }
}


/**
 * The integer argument goes to DBSession.dumpAll. The reply is 0 even when debugOut is closed and
 * nothing is written.
 */
protected void dumpCommand (AdmMessage message, ParseString parse) {
    Object cmd = parse.parseLast ();
    if (cmd instanceof Integer) {
	trace ("dump "+cmd);
	if (debugOut != null) DBSession.dumpAll (debugOut, (Integer) cmd);
	message.mod = 0L;
    }
    else message.mod = 2L;
}


/**
 * Argument 1 reports free and total memory. Argument 2 also runs gc, giving text such as
 * "Before=(f,t)GC();After=(f2,t2)". Any other value, or a value that is not an integer, gives mod
 * 2.
 */
protected void execCommand (AdmMessage message, ParseString parse) {
    Object cmd = parse.parseLast ();
    if (cmd instanceof Integer) {
	Runtime runtime = Runtime.getRuntime ();
	message.mod = 0L;
	switch (((Integer) cmd).intValue ()) {
	case 1:
	    message.string = new StringBuffer ()
		.append ("Memory=(")
		.append (runtime.freeMemory ())
		.append (',')
		.append (runtime.totalMemory ())
		.append (')')
		.toString ();
	    break;
	case 2:
	    message.string = new StringBuffer ()
		.append ("Before=(")
		.append (runtime.freeMemory ())
		.append (',')
		.append (runtime.totalMemory ())
		.append (')')
		.toString ();
	    runtime.gc ();
	    message.string = new StringBuffer ()
		.append (message.string)
		.append ("GC();")
		.append ("After=(")
		.append (runtime.freeMemory ())
		.append (',')
		.append (runtime.totalMemory ())
		.append (')')
		.toString ();
	    break;
	default:
	    message.mod =  2L;
	}
    }
    else message.mod = 2L;
}


/**
 * Writes a timestamped line, or nothing when the failure log is not open.
 */
public void fail (String message) {
    if (failOut != null)
	failOut.println (ServerLog.formatDate (new Date ())
	    + " " + message
	);
}


/**
 * Without a failure log, the entry goes to the normal log with code 8 instead, so it is not lost.
 * It is always traced, and a null value3 appears as "null".
 */
public void fail (String id, long value, Object value3) {
    String text = String.valueOf (value3);
    if (failOut == null)
	log (id, value, 0L, 0L, 8, 0, 0L, text);
    else fail (ServerLog.formatId (id, value, 0L, 0L) + " " + text);

    if (failOut != null
    && value3 instanceof Throwable
    && ((failFlags & FAIL_STACK) != 0))
    ((Throwable) value3).printStackTrace (failOut);
    
    trace (ServerLog.formatId (id, value, 0L, 0L) + " " + text);
}


/**
 * Adds bit 0x200, so mode 5 becomes 0x205.
 */
public int getAdmCatalogMode (int mode) {
    return mode | 0x200;
}


protected AdmDatabase getAdmDatabase (Catalog catalog) {
    return catalog instanceof AdmCatalog
	? ((AdmCatalog) catalog).getDatabase ()
	: catalog instanceof AdmDatabase
	? (AdmDatabase) catalog
	: null;
}


/**
 * The reference is taken before the limit check and released again when the limit is hit. For
 * example, with maxConnects 4 and connects 4 the result is null; with maxConnects 0 there is never
 * a limit. Each non-null result must be balanced by dereferenceCatalog.
 */
public Object getCatalog (ServerPort port, String catalogName) {
    CatalogPort catalogPort = (CatalogPort)
	catalogPortTab.get (new CatalogPort (this, port, catalogName, 0));
    if (catalogPort != null) {
	catalogPort.reference ();
	synchronized (this) {
	    if (maxConnects != 0L && connects >= maxConnects) {
		catalogPort.dereference ();
		catalogPort = null;
	    }
	    else connects += 1L;
	}
	trace ("connect "+connects);
    }
    return catalogPort;
}


/**
 * Anything that is not a CatalogPort, including null, gives null.
 */
public Catalog getCatalog (Object catalogPort) {
    return catalogPort != null && catalogPort instanceof CatalogPort
	?   ((CatalogPort) catalogPort).catalog
	:   null;
}


/**
 * Returns -1 for anything that is not a CatalogPort.
 */
public int getCatalogMode (Object catalogPort) {
    return catalogPort != null && catalogPort instanceof CatalogPort
	?   ((CatalogPort) catalogPort).mode
	:   -1;
}


/**
 * Walks every port, link and session and counts them. For SQL sessions it also counts the
 * statements on the DBSession chain and the tables and sort areas on each statement. It then runs
 * a lock or XA action chosen by flag. Each NoSuchElementException ends only the enumeration it
 * came from.
 */
protected String getDebug (Object flags) {
    // A flag that is not a Number becomes 0, which selects no action below.
    int flag = (flags instanceof Number
    ?   ((Number) flags).intValue () : 0);
    String debug = DBSystem.statistics.getDebug (flag);
    long ports = 0;
    long links = 0;
    long sessions = 0;
    long stnts = 0;
    long tabs = 0;
    long sorts = 0;

    for (Enumeration eports = portTab.elements (); eports.hasMoreElements ();) {
	try {
	    ServerPort port = (ServerPort) eports.nextElement ();
	    ports += 1L;
	    for (Enumeration elinks = port.getLinks (); elinks.hasMoreElements ();) {
		try {
		    DbcLink link = (DbcLink) elinks.nextElement ();
		    links += 1L;
		    for (Enumeration esessions = link.getSessions (); esessions.hasMoreElements ();) {
			try {
			    Object session = esessions.nextElement ();
			    sessions += 1L;
			    if (session instanceof DBCtl) {
				Object client = ((DBCtl) session).getClientSession ();
				if (client instanceof SqlServer) {
				    ServerConnect connect = ((SqlServer) client).getConnect ();
				    if (connect != null) {
				        // Only sessions whose client is a SqlServer with a live connect add
				        // statements, tables and sorts.
				        for (DBStnt stnt = ((DBSession) connect).head; stnt != null; stnt = stnt.chain) {
					    stnts += 1L;
					    for (DBTable table = stnt.head; table != null; table = table.link) {
						tabs += 1L;
					    }
					    for (Sortable sort = stnt.temp; sort != null; sort = sort.getLink ()) {
						sorts += 1L;
					    }
				        }
				    }
				}
			    }
			}
			catch (NoSuchElementException e) {break;}
		    }
		}
		catch (NoSuchElementException e) {break;}
	    }
	}
	catch (NoSuchElementException e) {break;}
    }
    
    
    // 1 summarizes locks and 2 and 3 publish them to debugOut, which requires it to be open. 4
    // clears the XA pool when XA is loaded.
    switch (flag) {
    case 1:
        if (debugOut != null) DBLock.summarizeLocks (debugOut);
	break;
    case 2:
        if (debugOut != null) DBLock.publishLocks (debugOut, false);
	break;
    case 3:
        if (debugOut != null) DBLock.publishLocks (debugOut, true);
	break;
    case 4:
	if (admXA != null) admXA.clearPool ("firstsql");
	break;
    }
    // For example, "ports=1;links=2;sessions=3;stnts=0;tabs=0;sorts=0;" followed by the statistics
    // text.
    return "ports=" + ports
	+ ";links=" + links
	+ ";sessions=" + sessions
	+ ";stnts=" + stnts
	+ ";tabs=" + tabs
	+ ";sorts=" + sorts
	+ ";" + debug;
}


/**
 * Types 1 to 5 return the trace level, trace mask, trace on flag, server mode and cache mode; any
 * other type gives 0.
 */
public int getFlag (int type) {
    switch (type) {
    case 1:
	return traceLevel;
    case 2:
	return traceMask;
    case 3:
	return traceOn ? 1 : 0;
    case 4:
	return serverMode;
    case 5:
	return cacheMode;
    }
    return 0;
}


/**
 * Returns 0 when catalogPort does not resolve to a catalog.
 */
public long getFlags (Object catalogPort) {
    AdmCatalog catalog = (AdmCatalog) getCatalog (catalogPort);
    return  catalog != null
	?    catalog.getDatabase ().getFlags ()
	:    0L;
}


/**
 * Parses the startup properties. Later settings override earlier ones: the cache mode first sets
 * the log defaults, and "adm.log" and "fail.log" can then change them. Unrecognised values leave
 * the current setting unchanged.
 */
protected void getFlags (Properties opts) {
    String value;
    
    if ((value = opts.getProperty ("mode")) != null) {
	if (value.equalsIgnoreCase ("flash"))
		cacheMode = 1;
	else if (value.equalsIgnoreCase ("memory"))
		cacheMode = 2;
	else if (value.equalsIgnoreCase ("jit"))
		cacheMode = 9;
    }
    
    // Defaults to repeatable read when "transaction.isolation" is absent or unrecognised.
    long flag = TRANS_READ_REPEATABLE;
    
    if ((value = opts.getProperty ("transaction.isolation")) != null) {
	if (value.equalsIgnoreCase ("serializable"))
	    flag = TRANS_SERIALIZABLE;
	else if (value.equalsIgnoreCase ("repeatable.read"))
	    flag =  TRANS_READ_REPEATABLE;
	else if (value.equalsIgnoreCase ("read.committed"))
	    flag = TRANS_READ_COMMITTED;
	else if (value.equalsIgnoreCase ("read.uncommitted"))
	    flag = TRANS_READ_UNCOMMITTED;
    }
    
    // For example, with defaultFlags 4 and "read.committed", (4 & ~0xF) | 3 gives 3, and any bits
    // above the low four are kept.
    defaultFlags = (defaultFlags &~ TRANS_ISOLATION_MASK) | flag;
    
    // Flash mode defaults the adm and failure logs to off; every other mode defaults them to on.
    if (cacheMode == 1) {
    	failFlags = 0;
        admLog = false;
    }
    else {
    	failFlags = FAIL_ON;
        admLog = true;
    }

    if ((value = opts.getProperty ("trace.mode")) != null) {
    	traceMask = 0;
    	// Comma-separated tokens, read from left to right. For example, "compile,adm" gives 1|8 =
    	// 9, and "adm,off" ends at 0 because "off" clears the earlier bits. Unknown tokens are
    	// ignored.
    	for (int off = 0, end = 0; off < value.length (); off = end + 1) {
	    end = value.indexOf (',', off);
	    if (end < 0) end = value.length ();
	    String token = value.substring (off, end).trim ();
	    if (token.equalsIgnoreCase ("all"))
	    	traceMask = ~0;
            else if (token.equalsIgnoreCase ("off"))
            	traceMask = 0;
	    else if (token.equalsIgnoreCase ("compile"))
		traceMask |= 1;
	    else if (token.equalsIgnoreCase ("adm"))
		traceMask |= 8;
	    else if (token.equalsIgnoreCase ("engine"))
		traceMask |= 4;
	    else if (token.equalsIgnoreCase ("ddl"))
		traceMask |= 2;
	}
        // Tracing is on exactly when some bit is set, and that also decides whether the
        // constructor opens debugOut.
        traceOn = traceMask != 0;
    }
    
    if ((value = opts.getProperty ("trace.level")) != null) {
	try {
	    // A non-numeric value keeps the previous level.
	    traceLevel = Integer.parseInt (value);	    
	} catch (NumberFormatException e) {}
    }
    
    if ((value = opts.getProperty ("debug.ctl")) != null) {
	try {
	    debugCtl = Integer.parseInt (value);	    
	} catch (NumberFormatException e) {}
    }
    
    if ((value = opts.getProperty ("adm.log")) != null) {
        if (value.equalsIgnoreCase ("on"))
            admLog = true;
        else if (value.equalsIgnoreCase ("off"))
            admLog = false;
    }
    
    if ((value = opts.getProperty ("fail.log")) != null) {
        if (value.equalsIgnoreCase ("on"))
            failFlags = FAIL_ON;
	else if (value.equalsIgnoreCase ("off"))
	    failFlags = 0;
	else if (value.equalsIgnoreCase ("stack"))
	    failFlags = (FAIL_STACK|FAIL_ON);
    }

    if ((value = opts.getProperty ("stay.active")) != null) {
        if (value.equalsIgnoreCase ("on"))
            stayActive = true;
        else if (value.equalsIgnoreCase ("off"))
            stayActive = false;
    }

    // Null when the property is absent, and then no journal link is required.
    journalUrl = opts.getProperty ("journal");

	value = opts.getProperty ("xa");
	// enableXA is set only when the value equals "on", ignoring case; any other value leaves it
	// false.
	if (value != null && value.equalsIgnoreCase ("on")) {
        if (value.equalsIgnoreCase ("on"))
            enableXA = true;
        else if (value.equalsIgnoreCase ("off"))
            enableXA = false;
    }
}

/*
    Get Accessors
*/


public JournalClient getJournalClient (Object catalogPort) {
    // Null when catalogPort does not resolve to a catalog.
    AdmCatalog catalog = (AdmCatalog) getCatalog (catalogPort);
    return  catalog != null ? catalog.getJournalClient () : null;
}


/**
 * Null when no port is registered under serverName.
 */
protected DbcLink getLink (Object serverName, Integer linkId) {
    DbcLink link = null;
    ServerPort port = (ServerPort) portTab.get (serverName);
    if (port != null) link = port.getLink (linkId);
    return link;
}


/**
 * Returns null when there is no catalog or when index is neither LOG_FILE_BASE nor
 * LOG_FILE_FORWARD.
 */
public File getLogFile (Object catalogPort, int index) {
AdmCatalog catalog = (AdmCatalog) getCatalog (catalogPort);
File logFile = null;

    if (catalog != null)
    switch (index) {
    case LOG_FILE_BASE:
        logFile = catalog.getLogFile ();
        break;
    case LOG_FILE_FORWARD:
        logFile = catalog.getLogForwardFile ();
        break;
    }
    
    return logFile;
}


/**
 * A null link gives a null session.
 */
protected DbcSession getSession (DbcLink link, int sessionId) {
    return link != null ? link.getSession (sessionId) : null;
}


protected DbcSession getSession
(Object serverName, Integer linkId, int sessionId) {
    return getSession (getLink (serverName, linkId), sessionId);
}


protected void holdCommand (AdmMessage message, ParseString parse) {
    Object cmd = parse.parseObject ();
    if ("deadlock".equals (cmd)) {
	cmd = parse.parseObject ();
	if (cmd instanceof Number) {
	    long mask = ((Number) cmd).longValue ();
	    cmd = parse.parseLast ();
	    if (cmd instanceof Number) {
		if (deadlockControl.hold (
		    message.getClient (), ((Number) cmd).longValue (), mask)) {
		    message.mod = 0L;
		}
		else message.mod = 8L;
	    }
	    else message.mod = 2L;
	}
	else message.mod = 2L;
    }
    else message.mod = 2L;
}


/**
 * Expects three integers: port, link and session. The port becomes the "<n>" key used in portTab.
 * An AdmControl link needs ALLOW_KILL_ADM and any other link, including a missing one, needs
 * ALLOW_KILL_SQL. The reply is 6 without that bit, 3 when no engine session is found, 7 when the
 * client targets its own session, and 0 after the kill.
 */
protected void killCommand (AdmMessage message, ParseString parse) {
    Object serverName = parse.parseObject ();
    Object linkId = parse.parseObject ();
    Object sessionId = parse.parseLast ();
    if (serverName instanceof Integer
    && linkId instanceof Integer
    && sessionId instanceof Integer) {
	String server = "<"+ serverName + ">";
	DbcLink link = getLink (server, (Integer) linkId);
	int mask = (link instanceof AdmControl ? ALLOW_KILL_ADM : ALLOW_KILL_SQL);
	if ((message.getPrivileges () & mask) != 0) {
	    DbcObject session
		= getSession (link, ((Integer) sessionId).intValue ());
	    if (session instanceof DBCtl) {
		// See if it is ourself
		AdmClient client = message.getClient ();
		// Compares against the requesting client's own server, link and session so that an
		// administrator cannot cancel the session that sent the command.
		if (client.getServer ().equals (server)
		&& ((Number) linkId).longValue () == client.getLink ()
		&& ((Number) sessionId).longValue () == client.getSession ())
		message.mod = 7L; // may not kill self
		else {
		    log (520,
			message.mod,
			String.valueOf (server)
			+":"+linkId
			+":"+sessionId);
		    ClientSession clientSession
			= (ClientSession) ((DBCtl) session).getClientSession ();
		    // The client is first sent link message 67; the session is then removed either way.
		    if (clientSession != null) {
			// Cancel the client session
			clientSession.request (
			    new LinkMessage (
				(short) 67,
				0));
		    }
		    session.remove ();
		    // The link is also removed once its last session is gone.
		    if (!link.anySessions ()) link.remove ();
		    message.mod = 0L;
		}
	    }
	    else message.mod = 3L;
	}
	else message.mod = 6L;
    }
    else message.mod = 2L;
}



/**
 * Subcommands are "deadlock <n>", "statistics", "sess" with optional filters, "debug" with an
 * optional flag, and "mode". Any other word gives mod 2.
 */
protected void listCommand (AdmMessage message, ParseString parse) {
    Object cmd = parse.parseObject ();
    if ("deadlock".equals (cmd)) {
	cmd = parse.parseLast ();
	if (cmd instanceof Number) {
	    // Lists the id strings of the deadlocked sessions, separated by single spaces.
	    Vector v = DBLock.getDeadlockedList (((Number) cmd).longValue ());
	    StringBuffer buffer = new StringBuffer ();
	    for (int i = 0; i < v.size (); i++) {
		if (i > 0) buffer.append (" ");
		buffer.append (((DBCtl) v.elementAt (i)).getIdString ());
	    }
	    message.string = buffer.toString ();
	    message.mod = 0L;
	}
	else message.mod = 2L;
    }
    else if ("statistics".equals (cmd)) {
	message.string = DBSystem.statistics.getStatistics (';');
	message.mod = 0L;
    }
    else if ("sess".equals (cmd)) {
		listSession (message, parse);
    }
    else if ("debug".equals (cmd)) {
	message.string = getDebug (parse.parseObject ());
	message.mod = 0L;
    }
    else if ("mode".equals (cmd)) {
	message.string = "cache=" + cacheMode;
	message.mod = 0L;
    }
    else message.mod = 2L;
}

/**
 * Builds one line per engine session in the form "sess <port>:<link>:<sess>  sql|adm", separated
 * by newlines. Optional numbers narrow the listing by port, then link, then session, and each
 * number is read only if the one before it was a number. A client that is not a SqlServer is
 * treated as an AdmServer.
 */
protected void listSession (AdmMessage message, ParseString parse) {
    String server = null;
	  
	  Number sessNumber = null;
	  Number linkNumber = null;
	  Object portNumber = parse.parseObject ();
	  if (portNumber instanceof Number) {
	    server = "<"+portNumber+">";
	    Object test = parse.parseObject ();
	    if (test instanceof Number) {
		      linkNumber = (Number) test;
	      test = parse.parseObject ();
	      if (test instanceof Number) sessNumber = (Number) test;
	    }
    }
	
    Enumeration ports = portTab.elements ();
	  StringBuffer buffer = new StringBuffer ();
    while (ports.hasMoreElements ()) {
      try {
	ServerPort port = (ServerPort) ports.nextElement ();
	if (server != null && !port.equals (server)) continue; 
	Enumeration links = port.getLinks ();
	while (links.hasMoreElements ()) {
	  try {
	    DbcLink link = (DbcLink) links.nextElement ();
	    if (linkNumber != null && !link.equals (linkNumber)) continue;
	    Enumeration sessions = link.getSessions ();  
	    while (sessions.hasMoreElements ()) {
	      try {
		Object node = sessions.nextElement ();
		if (node instanceof DBCtl) {
		  Object client = ((DBCtl)node).getClientSession ();
		  boolean isSql = client instanceof SqlServer;
				long sessId = (isSql
				    ? ((SqlServer)client).getCtl ()
				    : ((AdmServer)client).getCtl ()).getSessId ();
				// Sessions whose id differs from the requested session number are skipped.
				if (sessNumber != null && sessId != sessNumber.longValue ()) continue;
		  if (buffer.length () > 0) buffer.append ('\n');
		  buffer.append ("sess ")
		      .append (port.getName ()).append (':')
		      .append (link.getLinkId ()).append (':')
		      .append (sessId)
		      .append ("  ")
			  .append (isSql ? "sql" : "adm");
				}				
			    }
			    catch (NoSuchElementException e) {break;}	
			}
	      }
	      catch (NoSuchElementException e) {break;}
	    }								
	}
	catch (NoSuchElementException e) {break;}
      }
	    message.mod = 0L;
	    message.string = buffer.toString ();   
	}	
	

/**
 * Returns true only when this call creates the catalog. A name already loaded from the same file
 * returns false without an error. A name already loaded from a different file logs AdmException 6,
 * and a database that lacks the catalog logs AdmException 5.
 */
protected boolean loadCatalog (String hostName, int portNumber
, String catalogName, int recover, File path) {
    File file = path;
    AdmException exception = null;

    AdmCatalog catalog = (AdmCatalog) catalogTab.get (catalogName);
    boolean ret = false;
    
    if (catalog != null) {
        if (!catalog.getPath ().equals (file)) {
	    exception = new AdmException (6);
	    exception.log (this, 0L, catalogName);
	}
    }
    else {
        AdmDatabase database = loadDatabase (hostName, portNumber, recover, file);
        if (database != null) {
            if (database.isCatalog (catalogName)) {
		makeCatalog (database, catalogName);
                ret = true;
	    }
	    else {
		exception = new AdmException (5);
		exception.log (this, 0L, catalogName);
	    }
        }
    }
    return ret;
}


/**
 * Returns false without loading anything when no host resolves. A failed host is logged and
 * skipped, and a null host name asks AdmHost for a default.
 */
protected boolean loadCatalogs () {
	Vector resolvedAddress = new Vector ();
	hostAddrList = resolvedAddress;
	
	if (hostNameList != null) {
	    for (int i = 0; i < hostNameList.size (); i++) {
		String hostName = (String) hostNameList.elementAt (i);
		try {
		    resolvedAddress.addElement (new AdmHost (hostName));
		}
		catch (AdmException e) {
		    e.log (this, 0L, hostName);
		}	
	    }
	}
	else {
	    try {
	        resolvedAddress.addElement (new AdmHost ((String) null));
	    }
	    catch (AdmException e) {
		e.log (this, 0L, null);
	    }	
	}
	if (resolvedAddress.size () == 0) return false;
	trace ("hostAddrList: " + hostAddrList);

    boolean loadOk = false;
    // Each catalog in pathCatalog is loaded only if some serverCatalog entry names it. The first
    // matching entry supplies the port number used in the lock name.
    for (int path = 0; path < pathCatalog.length; path++) {
	String pathName = pathCatalog[path].getPrimary ();
	int server = 0;
	while (server < serverCatalog.length
	&& !pathName.equals (serverCatalog[server].getSecondary ())) {
	    server += 1;
	}
        if (server < serverCatalog.length) {
	    Object portNumber = new ParseString (serverCatalog[server].getPrimary ()).parseLast ();
            // loadOk is placed after ||, so loadCatalog still runs for every entry after the first
            // success.
            if (portNumber instanceof Integer)
	        loadOk = loadCatalog (hostName
		    , ((Integer) portNumber).intValue ()
		    , pathName
	            , pathCatalog[path].getType ()
	            , new File (pathCatalog[path].getSecondary ()))
		|| loadOk;
	}
    }

    // Release databases not referenced by any catalog
    Vector list = new Vector ();
    // Databases that were locked but gave no catalog, for example because the catalog name was
    // missing, are unlocked and dropped from databaseTab.
    for (Enumeration e = databaseTab.elements (); e.hasMoreElements ();) {
        AdmDatabase database = (AdmDatabase) e.nextElement ();
        if (database.getReference () == 0L) list.addElement (database);
    }
    for (int ix = 0; ix < list.size (); ix++) {
        removeDatabase ((AdmDatabase) list.elementAt (ix), true);
    }
    // DeadlockControl exists only when at least one catalog loaded.
    if (loadOk) deadlockControl = new DeadlockControl (this);
    return loadOk;
}


/**
 * Returns the cached database for file, or null if that one recorded an exception. Otherwise it
 * creates, locks and configures a new one and adds it to databaseTab only on success. Any
 * AdmException is logged and gives null.
 */
protected AdmDatabase loadDatabase (String hostName, int portNumber, int recover, File file) {
    Catalog catalog = (AdmDatabase) databaseTab.get (file);
    if (catalog != null) {
        if (((AdmDatabase) catalog).getException () != null) catalog = null;
    }
    else {
	// Flash cache mode uses AdmDatabaseFlash; every other mode uses the disk database.
	catalog = cacheMode == 1
	    ? (Catalog) new AdmDatabaseFlash ()
	    : (Catalog) new AdmDatabaseDisk ();
	((AdmDatabase) catalog).init (this, file, recover, defaultFlags, stayActive);
	// The lock name is "//host:port", for example "//hostA:8000"; the ":port" part is left out
	// when portNumber is 0 or less.
	StringBuffer name 
	    = new StringBuffer ().append ("//").append (hostName);
	if (portNumber > 0) name.append (":").append (portNumber);
    
	try {
	    ((AdmDatabase) catalog).lockDatabase (name.toString ());

            // Only the first database loaded sets serverMode and maxConnects.
            if (serverMode == 0)  setServerMode ((AdmDatabase) catalog);

            // With a journal URL configured, a database that cannot make a journal client is
            // unlocked and rejected, and the failure goes to the failure log.
            if (journalUrl != null) {
				AdmJournal newJournal
				    = ((AdmDatabase) catalog).makeAdmJournal ();
                JournalClient journal = null;

				if (newJournal != null)
				    journal = newJournal.makeClient (journalUrl, hostName, controlEnv);
                if (journal == null) {
                    catalog.unlock ();
                    fail ("", 0L,
			"Unable to establish link to mirror {"
                        + journalUrl
                        + "}"
                    );
		    catalog = null;
		    trace ("newJournal Fails");
                }
            }
            if (catalog != null) {   
		// Memory mode cannot run online backup, so the backup is logged, written to the failure
		// log and cancelled by clearing state bits 0x4400. Otherwise the forward log file is set
		// up.
		if (cacheMode == 2
		&& ((AdmDatabase) catalog).isOnlineBackup ()) {
		    fail (logJournal
			("Online Backup Cancelled; not supported for mode=memory"
				, 0L
				, catalog));
		    ((AdmDatabase) catalog).setState (
			((AdmDatabase) catalog).getState ()
			    &~0x4400);
		}
		else ((AdmDatabase) catalog).setLogForwardFile ();

                databaseTab.put (file, catalog);
			    // Thread limits add up across databases. For example, pool.thread values 4 and 8
			    // give 12. A missing option makes parseInt throw NumberFormatException, which is
			    // ignored, and negative values are skipped.
			    String s = catalog.getCatalogOption ("pool.thread");
			    try {
				int limit = Integer.parseInt (s);
				if (limit >= 0) {
				    if (threadLimit < 0) threadLimit = 0;
				    threadLimit += limit;
				}
			    }
			    catch (NumberFormatException e) {}

			    String isolation;
	
			    // Values 0 and 1 fall through to "serializable" in the log text.
			    switch ((int) (((AdmDatabase) catalog).getFlags () & TRANS_ISOLATION_MASK)) {
	
			    case 2:
				    isolation = "readuncommitted";
				    break;
	
			    case 3:
				    isolation = "readcommitted";
				    break;
	
			    case 4:
				    isolation = "repeatableread";
				    break;
	
			    case 5:
			    default:
				    isolation = "serializable";
				    break;
			    }
			    // Logs code 526 with the file and, for example, "(rw,repeatableread)"; "ro" is
			    // used when mode bit 1 is set.
			    log (526, 0L,
				file
				+ (((catalog.getMode () & 1) != 0 ) ? "(ro," : "(rw,")
				+ isolation
				+")"
			    );
            }
	}
	catch (AdmException e) {
	    e.log (this, 0L, catalog);
	    catalog = null;
	}
    }
    return (AdmDatabase) catalog;
}


/**
 * Short form that passes 5 as the fifth field and leaves the other numeric fields at 0.
 */
protected void log (int value2, long value4, Object value5) {
    log ("", 0L, 0L, 0L, 5
	, value2, value4, value5);
}


/**
 * Queued to LogPush, which sends it to the drivers added through addPush.
 */
public void log (LogMessage message) {
    logPush.push (message);
}


/**
 * Sends the entry to AdmServerLog and, when the adm log is open, also writes a timestamped copy
 * there.
 */
public void log (String value1, long value2, long value3, long value4
, int value5, int value6, long value7, Object value8) {
    AdmServerLog.push (this, value1, value2, value3, value4
	, value5, value6, value7, value8
    );
    if (logOut != null)
    logOut.println (ServerLog.formatLog (
        new Date (), value1, value2, value3, value4, value5
    	, value6, value7, value8));
}


/**
 * Rewrites level-5 entries with known codes into readable text at level 7, with field 6 set to 1,
 * or to 2 for the deadlock codes 521 and 522. A level-5 entry with an unknown code keeps level 5
 * but loses its text. Entries at other levels pass through unchanged.
 */
protected void logDirect (String value1, long value2, long value3, long value4
, int value5, int value6, long value7, Object value8) {
	/*
	* informal message filter
	*/
	if (value5 == 5)
	switch (value6) {
	case 513:
		value8 = "System Startup";
		value5 = 7;
		value6 = 1;
		break;
	case 514:
		value8 = "System Shutdown";
		value5 = 7;
		value6 = 1;
		break;
    	case 515:
	    value8 = ServerLog.formatLog ("Acquire Catalog", value8);
		value5 = 7;
		value6 = 1;
		break;
	case 516:
	    value8 = ServerLog.formatLog ("Release Catalog", value8);
		value5 = 7;
		value6 = 1;
		break;
	case 517:
	    value8 = ServerLog.formatLog ("Start Server", value8);
		value5 = 7;
		value6 = 1;
		break;
	case 518:
	    value8 = ServerLog.formatLog ("Stop Server", value8);
		value5 = 7;
		value6 = 1;
		break;
	case 519:
		value8 = "Rollback Session";
		value5 = 7;
		value6 = 1;
		break;
	case 520:
		value8 = "Cancel Session";
		value5 = 7;
		value6 = 1;
		break;
	case 521:
		value8 = "Acquire Deadlock";
		value5 = 7;
		value6 = 2;
		break;
	case 522:
		value8 = "Release Deadlock";
		value5 = 7;
		value6 = 2;
		break;
	case 523:
		value8 = ServerLog.formatLog
		    ("Recovery Required", value8);
		value5 = 7;
		value6 = 1;
		break;
	case 526:
		value8 = ServerLog.formatLog
		    ("Lock Database", value8);
		value5 = 7;
		value6 = 1;
		break;
	case 527:
		value8 = ServerLog.formatLog
		    ("Unlock Database", value8);		
		value5 = 7;
		value6 = 1;
		break;
	default:
		value8 = null;
		break;
	}

    AdmServerLog.push (this, value1, value2, value3, value4
	, value5, value6, value7, value8
    );
    if (logOut != null)
    logOut.println (ServerLog.formatLog (
        new Date (), value1, value2, value3
        , value4, value5, value6, value7, value8));
}


/**
 * Logs code 528 with the failure appended in braces and returns the text so callers can pass it on
 * to fail. A null message is neither logged nor changed.
 */
public String logJournal (String message, long value3, Object logFailure) {
    if (message != null) {
        if (logFailure != null) message += " {"+ logFailure+"}";
	log (528, value3, message);
    }
    return message;
}

/*
* Make Catalog entry.
*/

protected void makeCatalog (AdmDatabase database, String catalogName) {
    AdmCatalog catalog = new AdmCatalog (database, catalogName);
    catalogTab.put (catalogName, catalog);
    database.reference ();
    log (515, 0L, catalogName);
}


/**
 * Returns 21 when the catalog has no AdmDatabase or that database makes no journal; otherwise it
 * returns the journal's own code.
 */
public int parseJournalProtocol (Catalog catalog, JournalServer server
, Options options, Options reply) {
    AdmDatabase database = getAdmDatabase (catalog);
    int code = 21;
    AdmJournal journal;
    if (database != null
    && (journal = database.makeAdmJournal ()) != null) {
	code = journal.parseProtocolRequest (server, options, reply);
    }

    return code;
}


/**
 * Returns null for an unknown name; otherwise the caller holds a reference on the catalog.
 */
public synchronized AdmCatalog referenceCatalog (String name) {
    AdmCatalog catalog = (AdmCatalog) catalogTab.get (name);
    if (catalog != null) catalog.reference ();
    return catalog;
}


/**
 * Unlike acquire, no privilege is checked here. The reply is 3 when DeadlockControl does not
 * release for this client, and 2 when the argument is not "deadlock".
 */
protected void releaseCommand (AdmMessage message, ParseString parse) {
    Object cmd = parse.parseLast ();
    if ("deadlock".equals (cmd)) {
	if (deadlockControl.release (message.getClient ())) {
	    log (522, message.mod, cmd);
	    message.mod = 0L;
	}
	else message.mod = 3L;
    }
    else message.mod = 2L;
}



/**
 * Sleeps PORT_SHUTDOWN_DELAY first unless XA's removeXA returns false. The port is taken out of
 * portTab before it is stopped, so later lookups no longer find it.
 */
public void remove (ServerPort port) {
	// pause before removing the port unless XA declines
	if (admXA == null || admXA.removeXA (port))
		try { sleep (PORT_SHUTDOWN_DELAY); } catch (InterruptedException e) {}
    trace ("remove port "+port);
    port.remove ();
    portTab.remove (port.getName ());
    port.stop ();
}

/**
 * Databases are unlocked but stay in databaseTab, because delete is false.
 */
protected void removeCatalogs () {
    if (deadlockControl != null) {
	deadlockControl.close ();
	deadlockControl = null;
    }

    for (Enumeration e = databaseTab.elements (); e.hasMoreElements ();) {
        try {
	    AdmDatabase database = (AdmDatabase) e.nextElement ();
            removeDatabase ((AdmDatabase) database, false);
	}
	catch (NoSuchElementException ex) {break;}
    }
}

/**
 * A database that recorded an exception is skipped for closing and unlocking. Memory mode or
 * online backup needs closeDown before unlock; closeDown failures are logged and the unlock still
 * happens.
 */
protected void removeDatabase (AdmDatabase database, boolean delete) {
    if (database.getException () == null) {
        if (cacheMode == 2
	|| database.isOnlineBackup ()) {
            try {database.closeDown ();}
            catch (AdmException e) {e.log (this, 0L, database);}
	    catch (Throwable e) {if (debugOut != null) e.printStackTrace (debugOut);}
        }
	trace ("before unlock FLAG_UPDATED="+
			   database.getCatalogFlag (1));
        int flag = database.unlock ();
	log (527, flag, database.getPath ());
	trace ("unlock flag="+flag);
    }
    if (delete) databaseTab.remove (database.getPath ());
}

/* -- Message protocol --
    1) request message then
    2) reply to same client when received or by timeout.
*/

public long request (int op, long mod, String name, AdmClient client) {
    // Waits with a timeout of 0 and returns the reply's mod, or lastServerError when no reply
    // arrives.
    return request (op, mod, name, client, 0L);
}


public  long request (int op, long mod, String name, AdmClient client, long timeout) {
    AdmMessage message = request (
	new AdmMessage (op, mod, name, client), timeout
    );
    // A null reply from the timed wait returns lastServerError, which is 8 unless setBreak raised
    // it to 11.
    return message != null ? message.mod : lastServerError;
}


public  AdmMessage request (AdmMessage message) {
    return request (message, 0L);
}


/**
 * Each request gets a new sequence number, and only a reply carrying that number is returned. A
 * reply left over from an earlier request that timed out has an older number and is dropped here,
 * so it can never be taken as the answer to this request. Only one request waits on recv at a
 * time; it holds requestLock, not the Administrator, which the command may need meanwhile.
 */
public  AdmMessage request (AdmMessage message, long timeout) {
  synchronized (requestLock) {
    message.sequence = (messageSequence += 1);
    send.send (message);
    try {
	AdmMessage reply;
	// lastServerError is reset for each request before waiting.
	for (lastServerError = 8L; true;) {
	    reply = (AdmMessage) recv.recv (timeout);
	    if (reply == null
	    || reply.sequence == messageSequence) break;
	}
        return reply;
    }
    catch (LinkException e) {
	// A LinkException from the queues becomes a reply with mod 10 for the same op and client.
	return new AdmMessage (message.op
	    , 10L
	    , ""
	    , message.getClient ());
    }
  }
}


/**
 * Returns null when XA support is not loaded.
 */
public LinkMessage requestXA (LinkMessage rpc, DBSession session) {
	return admXA != null ? admXA.request (rpc, session) : null;
}


/**
 * Same output as the full log method, but it always returns -1.
 */
public int response (String value1, long value2, long value3, long value4
, int value5, int value6, long value7, Object value8) {
    AdmServerLog.push (this, value1, value2, value3, value4
	, value5, value6, value7, value8
    );
    if (logOut != null)
    logOut.println (ServerLog.formatLog (
        new Date (), value1, value2, value3, value4, value5
    	, value6, value7, value8));
    return -1;
}


/**
 * Needs either ALLOW_ROLLBACK bit. It sends the client session the same link message 67 that kill
 * uses, but leaves the session and link registered. The reply is 3 when no engine session or
 * client session is found.
 */
protected void rollbackCommand (AdmMessage message, ParseString parse) {
    Object serverName = parse.parseObject ();
    Object linkId = parse.parseObject ();
    Object sessionId = parse.parseLast ();
    if (serverName instanceof Integer
    && linkId instanceof Integer
    && sessionId instanceof Integer) {
	int mask = ALLOW_ROLLBACK;
	if ((message.getPrivileges () & mask) != 0) {
	    int id = ((Integer) sessionId).intValue ();
	    String server = "<"+ serverName + ">";
	    DbcSession session
		= getSession (server, (Integer) linkId, id);
	    if (session instanceof DBCtl) {
	        log (519,
		    message.mod,
		    String.valueOf (server)
		    +":"+linkId
		    +":"+sessionId);

		ClientSession clientSession
		    = (ClientSession) ((DBCtl) session).getClientSession ();
		if (clientSession != null) {
		    // Rollback SQL Session
	            clientSession.request (
	                new LinkMessage (
		            (short) 67,
		            0));
		    message.mod = 0L;
		    // WARNING -- link is still open . . . 
	        }
		else message.mod = 3L;
	    }
	    else message.mod = 3L;
	}
	else message.mod = 6L;
    }
    else message.mod = 2L;
}

/*
    Administrator Thread
*/

public void run () {
    // As a daemon thread, LogPush does not keep the JVM running on its own.
    logPush.setDaemon (true);
    logPush.start ();

    // The cache mode name is included in the startup log entry 513.
    String mode = "disk";
    switch (cacheMode) {
        case 1: mode = "flash"; break;
        case 2: mode = "memory"; break;
        case 9: mode = "jit"; break;
    }
    log (513, 0L, mode);
    // If no catalog loads, no request is served and the administrator closes at once.
    if (loadCatalogs ()) {

	trace ("ThreadLimit="+threadLimit);
	threadPool = new ThreadPool (this,
	    threadLimit >= 0 ? threadLimit : 16
	);

    // Administrator Server

    AdmMessage message;

    // send.recv returns null once the queue is closed, which ends the loop.
    while ((message = (AdmMessage) send.recv ()) != null) {
        switch (message.op) {
        case ADM_STARTUP:
	    // A port name already running gives 4. A name that does not start with "<" or whose last
	    // token is not a number gives 2.
	    if (portTab.containsKey (message.string))
		message.mod = 4L;
	    else {
		Vector serverDriver = new Vector ();
		ParseString parse = null;
		Object portNumberObject = null;
		if ((parse = new ParseString (message.string)).parsePeek () != '<'
		|| !((portNumberObject = parse.parseLast ()) instanceof Number))
		    message.mod = 2L;
		else {
		    int port = ((Number) portNumberObject).intValue (); 
		    // One listening driver is made per resolved host. A failing host is logged, and the
		    // others still get drivers.
		    for (int ix = 0; ix < hostAddrList.size (); ix++) {
			AdmHost admDriver = (AdmHost) hostAddrList.elementAt (ix);
			trace ("host="+admDriver+" port="+port);
			try {
			    serverDriver.addElement (
				admDriver.makeDriver (port, BACK_LOG));
			}
		        catch (AdmException e) {
			    if (debugOut != null) e.printStackTrace (debugOut);
		            e.log (this, 0L, admDriver.toString ());
		        }
			catch (Throwable e) {
		            fail (message.string, 0L, e);
			}
		    }
		    if (serverDriver.size () > 0) {
			ServerPort server = new ServerPort (this,
			    new AdmServerLog (this, logOut),
			    message.string, serverDriver);
			trace ("ServerPort="+server+"  "+serverDriver);
		        boolean catalogOk = false;
			// Every serverCatalog entry for this port is attached, because startupCatalog is
			// called before the || test. The port is kept only if at least one catalog attached;
			// otherwise the reply is 3 and the port is removed.
			for (int ix = 0; ix < serverCatalog.length; ix++) {
	                    if (serverCatalog[ix].getPrimary ().equals (message.string)) {
				boolean error = !startupCatalog (server
				    , serverCatalog[ix].getSecondary ()
				    , serverCatalog[ix].getType ());
				catalogOk = catalogOk || !error;
		            }
	                }
		        if (catalogOk) {
		            portTab.put (server.getName (), server);
		            server.start ();
			    message.mod = 0L;
		        }
			else {
			    message.mod = 3L;
		            server.remove ();
			}
	            }
	            else message.mod = 3L;
		}
		    
	    }
	    break;
        case ADM_SHUTDOWN:
	    trace ("ADM_SHUTDOWN("+message.string+")"
		+" client="+message.getClient ()
	    );

	    // A message with no client skips the privilege check; one from a client needs
	    // ALLOW_SHUTDOWN.
	    if (message.getClient () != null
	    && ((message.getPrivileges () & ALLOW_SHUTDOWN) == 0)) {
		message.mod = 6L;
		recv.send (message);
		break;
	    }

	    // An empty name replies first and then removes every port, each with its delay, before
	    // closing the administrator.
	    if (message.string.length () <= 0) {
	        message.mod = 0L;
		recv.send (message);
		for (Enumeration e = portTab.elements (); e.hasMoreElements ();) {
		    try {remove ((ServerPort) e.nextElement ());}
		    catch (NoSuchElementException ex) {break;}
	        }
	    }
	    else {
	        ServerPort port;
                if ((port = (ServerPort) portTab.get (message.string)) == null)
		    message.mod = 3L;
		else message.mod = 0L;
	        // The reply is posted before the port is removed, so the requester does not wait
	        // through the shutdown delay.
	        recv.send (message);
		if (port == null) break;
		remove (port);
		// The administrator closes only when removing this port left portTab empty.
		if (portTab.size () > 0) break;
	    }
            closeAdministrator ();
	    return;
	case ADM_COMMAND:
	    ParseString parse = new ParseString (message.string);
	    // Text is cleared so that handlers which set no reply text return an empty string.
	    message.string = "";
	    Object cmd = parse.parseObject ();
	    try {
	        if ("list".equals (cmd)) listCommand (message, parse);
	        else if ("rollback".equals (cmd)) rollbackCommand (message, parse);
	        else if ("kill".equals (cmd)) killCommand (message, parse);
	        else if ("acquire".equals (cmd)) acquireCommand (message, parse);
	        else if ("release".equals (cmd)) releaseCommand (message, parse);
	        else if ("hold".equals (cmd)) holdCommand (message, parse);
	        else if ("unhold".equals (cmd)) unholdCommand (message, parse);
	        else if ("dump".equals (cmd)) dumpCommand (message, parse);
	        else if ("exec".equals (cmd)) execCommand (message, parse);
		else message.mod = 5L;
	    }
	    catch (Throwable e) {
		// A handler failure becomes mod 13 with the exception text, and is written to the failure
		// log under the client's server and link.
		if (debugOut != null) e.printStackTrace (debugOut);
		message.mod = 13L;
		message.string = e.toString ();
		AdmClient client = message.getClient ();
		fail (client.getServer (), client.getLink (), e);
	    }
	    break;
	default:
	    message.mod = 1L;
	}
	    recv.send (message);
    }
	}
    closeAdministrator ();
}


/**
 * Records a fatal reason, logs code 524, passes it to DBSystem and sets lastServerError to 11 for
 * requests that get no reply.
 */
protected synchronized void setBreak (int serverFatal) {
    log (524, serverFatal, "");
trace ("server fatal -- "+serverFatal);
    DBSystem.setBreak (serverFatal);
    this.serverFatal = serverFatal;
    lastServerError = 11L;
}


/**
 * Only OutOfMemoryError triggers a break, with reason 105. Any other Throwable returns 0 and
 * changes nothing.
 */
public int setBreak (Throwable e) {
    int reason = 0;
    if (e instanceof OutOfMemoryError) reason = 105;
    if (reason != 0) {
	setBreak (reason);
	fail ("", 0L, (Object) e);
    }
    return reason;
}


/**
 * Bits 0x1f8 of the catalog mode choose serverMode and a row of tabConnects, and getModeConnects
 * chooses the column. For example, mode bits 72 give serverMode 8 and row 1, and column 2 then
 * gives maxConnects 16. Cases that set no row, such as 96 and the default, leave maxConnects at 0,
 * meaning no limit.
 */
protected void setServerMode (AdmDatabase database) {
    int serverIndex = -1;
    switch (database.getCatalogMode () & 0x1f8) {
    case 8:
	serverMode = 6;
	serverIndex = 0;
	break;
    case 16:
    case 24:
	serverMode = 7;
	serverIndex = 1;
	break;
    case 32:
	serverMode = 8;
	serverIndex = 1;
	break;
    case 40:
	serverMode = 9;
	serverIndex = 1;
	break;
    case 48:
	serverMode = 11;
	serverIndex = 2;
	break;

    case 56:
	serverMode = 6;
	serverIndex = 0;
	break;
    case 64:
	serverMode = 7;
	serverIndex = 1;
	break;
    case 72:
	serverMode = 8;
	serverIndex = 1;
	break;
    case 80:
	serverMode = 9;
	serverIndex = 1;
	break;
    case 88:
	serverMode = 10;
	serverIndex = 1;
	break;
    case 96:
	serverMode = 11;
	break;

    case 104:
	serverMode = 12;
	serverIndex = 3;
	break;
    case 112:
	serverMode = 13;
	serverIndex = 4;
	break;
    default:
	serverMode = 11;
	break;
    }
    // A 0 entry in the table, such as row 1 column 3, also means no limit.
    if (serverIndex < 0)  maxConnects = 0L;
    else {
	int connectIndex = database.getModeConnects ();
	maxConnects = tabConnects[serverIndex][connectIndex];
    }
    trace ("serverMode="+serverMode
	+" maxConnects="+maxConnects
	+" catalogMode="+
	Integer.toHexString (database.getCatalogMode ()));
}


/**
 * Valid only after run has created the thread pool, which happens once catalogs have loaded.
 */
public Thread start (Runnable runnable) {
    return threadPool.start (runnable);
}


/**
 * The count is static and shared by every Administrator.
 */
public static synchronized void startThread () {countThread += 1;}

/**
 * Prints, for example, "start Thread(name) 3->4".
 */
public static synchronized void startThread (PrintWriter out, String name) {
    countThread += 1;
    if (out != null) out.println ("start Thread(" + name + ") "
	+ (countThread-1)+ "->" + countThread);
}

public void startThread (String name) {startThread (debugOut, name);}


/**
 * Only catalogs that loadCatalogs registered can attach, and each one gets a CatalogPort entry for
 * this port. The first attached catalog whose type has SERVER_CATALOG_DEFAULT becomes the port's
 * default.
 */
protected boolean startupCatalog (ServerPort server, String catalogName
, int catalogType) {
    boolean ok = (AdmCatalog) catalogTab.get (catalogName) != null;
    if (ok) {
        CatalogPort catalogPort = new CatalogPort (this, server, catalogName, 0);
	catalogPortTab.put (catalogPort, catalogPort);
        if ((catalogType & SERVER_CATALOG_DEFAULT) != 0
        && server.getDefaultCatalog () == null)
            server.setDefaultCatalog (catalogName);
    }
    return ok;
}


/**
 * Writes the message to the failure log, or to the normal log when no failure log is open, and
 * also to the adm log file.
 */
protected void startupFail (String message) {
    fail ("", 0L, message);
    startupLog (message);
}


protected void startupLog (String message) {
    if (logOut != null) logOut.println (message);
}


public static synchronized void stopThread () {countThread -= 1;}

public static synchronized void stopThread (PrintWriter out, String name) {
    countThread -= 1;
    if (out != null) out.println ("stop  Thread(" + name + ") "
	+ (countThread+1)+ "->" + countThread);
}

public void stopThread (String name) {stopThread (debugOut, name);}


/**
 * Needs both an open debugOut and mask bit 8. With "trace.mode" set to "engine" the mask is 4, so
 * debugOut opens but nothing is traced here.
 */
public void trace (String value) {
    if (debugOut != null
    &&  (traceMask & 8) != 0)
    debugOut.println (value);
}


/**
 * Expects "deadlock <n>". The reply is 0 when DeadlockControl accepts, 8 when it refuses, and 2
 * for malformed input.
 */
protected void unholdCommand (AdmMessage message, ParseString parse) {
    Object cmd = parse.parseObject ();
    if ("deadlock".equals (cmd)) {
	cmd = parse.parseLast ();
	if (cmd instanceof Number) {
	    if (deadlockControl.unhold (
		message.getClient (), ((Number) cmd).longValue ())) {
		message.mod = 0L;
	    }
	    else message.mod = 8L;
	}
	else message.mod = 2L;
    }
    else message.mod = 2L;
}

}
