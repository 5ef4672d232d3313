/*
 * Implements the server connection for one database session on top of DBSession. connect resolves
 * the catalog controller, authenticates, picks the user database, starts transaction logging and
 * may run an upgrade, after which prepare, commit, rollback, abort and close drive the session.
 * The session operations pass failures through dbException, which turns engine exceptions into
 * ServerException codes and reports corruption or engine errors to the controller. control is set
 * by connect and released by close. The keyword list, the function list and the java.sql class
 * lookups are built lazily into static fields shared by all connections.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.BaseComponentTable;
import COM.RalbeTo.DTSystem.DDException;
import COM.RalbeTo.DTSystem.DTException;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.TypeDescr;
import COM.RalbeTo.Dbcp.ConnectSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
** This class provides the DBConnect interface for FirstSQL.
**/

public class DBConnect extends DBSession implements ServerConnect {

/**
 * The int literal is -32, so as a long it covers every bit from bit 5 upward. The low five bits
 * carry the isolation code and the auto-commit flag that getOptions reports, and setOptions never
 * stores them.
 */
public static final long OPTION_SET_MASK = 0xffffffe0;
	
/**
 * Set whole by connect; setOptions later replaces only the bits under OPTION_SET_MASK.
 */
long options = 0;		// Database Options etc

static protected final String stringFunc = "character_length,char_length,lower,octet_length,position,substring,trim,upper";
static protected final String systemFunc = "coalesce,current_user,database,session_user,system_user,user";
static protected final String timeDateFunc = "current_date,current_time,current_timestamp,extract";
/**
 * Slot 0 starts null and is filled by the first getFunctions call, from classCtl or as an empty
 * string when there is none.
 */
static protected String functions [] = { null, stringFunc, systemFunc, timeDateFunc };
	
static protected String keywords;

static Class dbConnectClass;			// cached class lookups
static Class statementClass;
static Class resultSetClass;

/**
 * Any Throwable, checked or not, is converted by dbException, so callers only ever see
 * ServerException.
 */
public boolean abort()					// Abort Session ?
	throws ServerException
	{try
	{return abortSession();
	}catch (Throwable ex)
	{throw dbException(ex);
	}
	}
		
/**
 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the lazy
 * lookups can sit inside expressions.
 */
static Class classForName(String cls)			// get class for name ...
{try
{return Class.forName(cls);
}catch (ClassNotFoundException ex)
{throw new NoClassDefFoundError(ex.getMessage());
}
}

public synchronized void close(			// Close Session
	boolean rollback,				// Rollback ?
	boolean terminate)					// Terminate ?
	throws ServerException
	{tracel(0,0,"connect close("+terminate+","+rollback+")");
	// Without terminate or rollback, close is refused with DBREMOVE while head is set and either
	// differs from transaction or transaction has a chain. Otherwise the session commits, or rolls
	// back when asked, before it is removed.
	if (!terminate && !rollback && head != null &&
			(head != transaction || transaction.chain != null))
		throw new ServerException(new int[] { DBException.DBREMOVE }, 2, 0, 0, new String[] { "" });
	
	try					// rollback
	{if (rollback)
		rollbackSession();
	else
	 	commitSession();
	
	remove();			// remove session
	
	tracel(0,0,"End Session <<"+Runtime.getRuntime().freeMemory()+">>");

	// control is cleared after dereference, so a repeated close skips this cleanup.
	if (control != null)
		{DBSystem.statistics.disconnect(this);			// remove thread id

		control.log(0, 258, 1,				// log disconnect
			"Catalog="+catalogName+";User="+sessionUser);
		
		control.dereference();
		control = null;
		}
	
	}catch (Throwable ex)
	{throw dbException(ex);
	}
	}

public boolean commit()					// Commit Session
	throws ServerException
	{try
	{return commitSession();
	}catch (Throwable ex)
	{throw dbException(ex);
	}
	}

/**
 * Steps run in a fixed order: resolve the controller (DBCONNECT_CAT if unknown), open the system
 * in the controller's cache mode, authenticate, choose the user database and check that its
 * catalog is catName. Then it starts transactions, initialises the database class, upgrades and
 * registers statistics. Authentication leaves user database, user catalog and privileges on the
 * stack, popped in that order.
 */
public void connect(				// Connect
	CtlInterface ctl,
	String type,
	String catName,					// Catalog Name
	String user,					// System User Name
	String authenticator,			// Password
	String userDbName,				// User Database Name
	String optionString,			// Database Options etc
	long options)
	throws ServerException
	{control = (DBCtl) ctl.getCatalog(catName);		// get control
	if (control == null)
		throw new ServerException(new int[] { DBException.DBCONNECT_CAT }, 2, 0, 0, null);

	DBSystem.init(control);
	debugOut = control.getDebugOut(id);
	int mode = control.getFlag(DBCtl.FLAG_CACHE_MODE);

	try
	{system = connect(mode);			// setup connection
	}catch (Throwable ex)			// Failed to connect
	{throw dbException(ex);
	}
	
	this.options = options;						// save options
	
	ValueStack stack = new ValueStack();			// authenticate
	int auth = connect(stack,user,authenticator);
	
	// A nonzero result is itself the error code and is raised unchanged.
	if (auth != 0)									// author failed
		throw new ServerException(new int[] { auth }, 2, 0, 0, null);

	userDatabase = stack.popValue().toString();		// save user data
	userCatalog = stack.popValue().toString();
	privileges = stack.popValue().toLong().intValue();

	String udb;
	String ucat;

	// An empty name keeps the defaults from authentication. Otherwise udtSearch must find the
	// name, and of the four values it leaves, only the second popped (the catalog) is kept.
	if (userDbName.length() == 0)		// user database defaulted ?
		{ucat = userCatalog;
		udb = userDatabase;
		}
	else								// search user defined database
	{try							// for user
		{if (!catalog.udtSearch(stack,userDbName))
			throw new ServerException(new int[] { DBException.DBCONNECT_DB }, 2, 0, 0, null);

		stack.popValue();				// pop database id
		ucat = stack.popValue().toString();
		stack.popValue();				// pop type
		stack.popValue();				// pop check
	
		}catch (DBException ex)			// resource exception ?
		{throw dbException(ex);
		}
	
		udb = userDbName;
		}

	if (!ucat.equals(catName))		// access through wrong catalog ?
		throw new ServerException(new int[] { DBException.DBCONNECT_CAT }, 2, 0, 0, null);

	tracel(0, 0,
		"Start Session for "+control.getIdString()+
		" mode="+mode+
		" traceLevel="+control.getFlag(DBCtl.FLAG_TRACE_LEVEL));

	tracel(0, 0,
		"options="+optionString+
		" mode="+ConnectSession.getOption(optionString,"mode")+
		","+control.getFlag(DBCtl.FLAG_CACHE_MODE)+
		","+Integer.toHexString(control.getCatalogMode()));

	// System debug output is redirected only when DD or DT tracing is enabled in the trace mask.
	if (debugOut != null &&
		(control.getFlag(DBCtl.FLAG_TRACE_MASK) & 
			(DBCtl.MASK_TRACE_DD|DBCtl.MASK_TRACE_DT)) != 0)
		system.debug = debugOut;
	
	control.log(0, 257, 1,				// log connect
		"Catalog="+catalogName+";User="+user);

	systemUser = user;
	sessionUser = user;
	currentUser = systemUser;

	database = udb;

	File logdir = system.appendDefault(
			control.getPath(3),
			"log00001.log");

	try
	{startTransactions(logdir);
	}catch (Throwable ex)				// Failed to connect
	{throw dbException(ex);
	}
	
	// A missing or failing class controller is reported through control.fail but does not stop the
	// connect.
	if (classCtl != null)
	  try
		{classCtl.initializeDBClass(ctl);		// initialize dbclass
		}catch (Throwable ex)
		{control.fail("Unable to initialize COM.RalbeTo.Dbcp.Database: "+ex);
		}
	else
		control.fail("Unable to initialize COM.RalbeTo.Dbcp.Database: Not Supported");

	upgrade();					// Upgrade Database ?

	try
	{DBSystem.statistics.connect(this);			// update statistics
	}catch (DBException ex)
	{throw dbException(ex);
	}
	
	tracel(0,0,"start "+user+
		"  timeZone="+timeZone+
		" <<"+Runtime.getRuntime().freeMemory()+">>");
	}

public ServerException dbException(Throwable ex)
	{return dbException(ex,null);
	}

/**
 * DDException keeps its flag and string arrays. DBException gives one code and string, and
 * corruption or file errors are reported to the controller. DTException delegates to its wrapped
 * DBException when it has one. Anything else asks the controller for a break code. Mirror mode
 * sets message id 25, a break is carried over with setBreak, and lineNo and colNo stay 0.
 */
ServerException dbException(
	Throwable ex,			// Exception
	DBStatement st)
	{ServerException svx;
	int lineNo = 0;
	int colNo = 0;

	if (debugOut != null)
	{tracel(0,0,"ex---"+ex);
	 ex.printStackTrace(debugOut);
	}
	
	if (ex instanceof DDException)
		{DDException dex = (DDException) ex;
		int flags[] = dex.flags();
		String flagStrings[] = dex.strings();
		
		svx = new ServerException(flags, 5,lineNo,colNo,flagStrings);

		if (dex.getMode() == DBException.MODE_MIRROR)
			svx.setMsgId(25);
		}

	else if (ex instanceof DBException)
		{DBException dx = (DBException) ex;
		int flag = dx.getException();
		String string = dx.getString();
		int mode = dx.getMode();
		mode = mode == DBException.MODE_MIRROR?1:0;
			
		// Reporting is skipped when no controller is attached, for example after close; the
		// ServerException is built either way.
		if (control != null)
		{String mirror = mode != 0?"<Mirror>":"";
		 switch (flag)
			{case DBException.DBPEOF:			// Physical Error
			case DBException.DBCORRUPT:			// Corrupt Database File	
				control.fail(mirror+"Corrupt Database File: "+string);
				if (debugOut != null)
					ex.printStackTrace(debugOut);
				break;
				
			case DBException.DBFILE:			// Database File Error
				control.fail(mirror+"Database File Error: "+string);
				break;
						
			case DBException.DBCATALOGCORRUPT:
				control.fail(mirror+"Corrupt Database Catalog: "+string);
				break;
			}
		}
		
		svx = new ServerException(new int[] { flag }, 2, lineNo,colNo,
						new String[] { string });
		if (mode != 0)
			svx.setMsgId(25);

		if (dx.isBreak())	// Break Species
			svx.setBreak();
		}

	else if (ex instanceof DTException)
		{DTException dtx = (DTException) ex;
		// A wrapped DBException goes through the DBException branch, so its code, mirror and break
		// handling apply.
		DBException dbx = dtx.getException();
		
		if (dbx != null)
			svx = dbException(dbx,st);
		else
			{
			int flags[] = dtx.flags();
			String strings[] = dtx.strings();
			svx = new ServerException(flags, 1,lineNo,colNo,strings);
			}
		}

	else	
		{int break_flag = 0;
		 // Without a controller break_flag stays 0, so unchecked exceptions report DBENGINEERROR
		 // and checked ones report code 0.
		 if (control != null)			// fail if control
			break_flag = control.setBreak(ex);
			
		if (ex instanceof Error || ex instanceof RuntimeException)
		{int server_error = DBException.DBENGINEERROR;
		 if (break_flag != 0)
		 	server_error = break_flag;
		
		 if (control != null)
			 control.fail(ex);
		 
		 svx = new ServerException(new int[] { server_error },
			 2, lineNo, colNo, new String[] { ex.toString() });
		
		 if (break_flag == 0 && control != null)
		 	 control.log(0,279, 0, ex);
		}
		else
		 svx = new ServerException(new int[] { break_flag },
			 3, lineNo, colNo, new String[] { ex.toString() });
	
		if (break_flag != 0)			// a break error
			svx.setBreak();
		}

	return svx;
	}

/**
 * Selectors 1 to 5 pick one name and any other value yields null; selector 5 needs control, which
 * connect sets.
 */
public String getDatabaseName(			// Get Database Name
	int selector)						// Selector
	{String name;
	
	switch (selector)
		{case 1:				// Init/User Catalog
			name = userCatalog;
			break;

		case 2:			// Init/User Database
			name = userDatabase;
			break;

		case 3:			// Connected Catalog
			name = catalogName;
			break;

		case 4:			// Connected Database
			name = database;
			break;

		case 5:		// List of Catalog Names
			name = control.getCatalogList();
			break;
			
		default:
			name = null;
		}

	return name;
	}
	

public String[] getFunctions()
	{if (functions[0] == null)
	 	functions[0] = classCtl != null?classCtl.getFunctions():"";
	
	return functions;
	}

/**
 * Starts from a fixed mask and adds exactly one of three high bits: the first for checkMode(6),
 * else the second for checkMode(5), else the third. One more bit is added when checkMode(8) is
 * false.
 */
public long getInfo() {
	
	long s = 84861645091L;			// supported type options
			
	if (checkMode(6))
		s |= 0x1000000000000000L;

	else
	if (checkMode(5))
		s |= 0x2000000000000000L;
	else
		s |= 0x4000000000000000L;

	if (!checkMode(8))
		s |= 0x2000000000L;
		
	return s;
	}

/**
 * With access set, java.sql.Statement and java.sql.ResultSet get fixed descriptors. Any other
 * class, or any class when access is false, is described by classCtl, and a DTException there
 * yields null rather than an error.
 */
public ServerDescr getJavaDescr(				// Get Java class descr
	Class cls,						// Class
	String catName,					// Catalog Name
	boolean access)					// Access Variation
	{TypeDescr descr;

	String name = cls.getName();		// get name & check for specials
	
	if (!access ||
		!name.equals((statementClass != null?statementClass:
			(statementClass = classForName("java.sql.Statement"))).getName()))
	if (!access ||
		!name.equals((resultSetClass != null?resultSetClass:
			(resultSetClass = classForName("java.sql.ResultSet"))).getName()))

	try							// get descr
		{descr = system.classCtl.class2Descr(cls,null);
		}catch (DTException exc)
		{descr = null;
		}
	else										// result set
		descr = new TypeDescr((byte) -94,0,0,0,0,0);
	else										// statement
		descr = new TypeDescr((byte) -95,0,0,0,0,0);
		

	return descr != null?new DBDescr(descr,catName):null;
	}

/**
 * Locks on the DBConnect class object so the list is built once even with concurrent first calls.
 * Keys beginning with a lowercase letter are joined with commas and the "_|_" entry is excluded;
 * keys select, + and from give "select,from" in enumeration order.
 */
public String getKeywords()			// Get Keyword List
{synchronized	
 (dbConnectClass != null?dbConnectClass:
	 (dbConnectClass = classForName("COM.RalbeTo.DBSystem.DBConnect")))
	{if (keywords == null)						// need to generate keywords

		{StringBuffer buffer = new StringBuffer();
		Enumeration values =
			BaseComponentTable.lexicalTable.keys();
		
		while (values.hasMoreElements())
			{try {String s = (String) values.nextElement();
			char c = s.charAt(0);
			
			if (c >= 'a' && c <= 'z' && !s.equals("_|_"))
				{if (buffer.length() > 0) buffer.append(",");
				buffer.append(s); 
				}
			}catch (NoSuchElementException ex) {}
			}

		keywords = buffer.toString();
		}
	}

	return keywords;
	}

/**
 * Isolation maps back to codes 2 to 5, with unknown levels reported as 5. Bit 16 is added when the
 * catalog option auto.commit is "on". Example: options 0x20, read committed and auto-commit on
 * give 0x20|16|3 = 0x33.
 */
public long getOptions()
	{long trans;
	switch (transactionIsolation)
		{case DBCtl.TRANS_SERIALIZABLE:
			trans = 5;
			break;
		case DBCtl.TRANS_READ_REPEATABLE:
			trans = 4;
			break;
		case DBCtl.TRANS_READ_COMMITTED:
			trans = 3;
			break;
		case DBCtl.TRANS_READ_UNCOMMITTED:
			trans = 2;
			break;
		default:
			trans = 5;
		}
		
	return options |
		("on".equals(control.getCatalogOption("auto.commit")) ? 
			16L : 0L) | trans;
	}

public String getProduct()
{return "FirstSQL/J";		
}

public short getVersion()
	{return 270;
 	}




/**
 * Parsing and analysis hold the system monitor, so prepares that share it run one at a time. The
 * statement is registered with addStnt before its DBStatement wrapper is built, and is opened
 * last. Any failure, including the parse failure raised here, goes through dbException together
 * with the wrapper if it already exists.
 */
public ServerStatement prepare(						// Prepare statement
	String querytext,				// Query
	int result_type,				// result set type
	int concurrency,				// concurrency option
	long namedParams)				// named parameters supported ?
	throws ServerException
	{DBStatement svx = null;
	
	try
	{synchronized (system)				// serialize on DDSystem
		{system.debug.println("<<"+Runtime.getRuntime().freeMemory()+">>"+querytext);
		tracel(0,0,"<<"+Runtime.getRuntime().freeMemory()+","+
							System.currentTimeMillis()+">>"+querytext);

		Edge query_edge = system.parse(querytext);

		if (query_edge == null)			// parse failed ?
			throw new ServerException(
					new int[] { 1, 0, 0 },
					1,
					0,
					0,
					null);

		if (debugLevel > 0)				// Publish the parse tree
			query_edge.publish(system.debug,0);
					
		system.debug.flush();
	
		DBStnt stmt = new DBStnt(null);			// create new statement
		stmt.session = this;
		system.analyse(query_edge,stmt);			// analyse statement

		addStnt(stmt);
		svx = new DBStatement(this,result_type,stmt,query_edge);	// new statement
		stmt.open();
		}
	}catch (Throwable ex)				// analysation problem
	{throw dbException(ex,svx);
	}

	return svx;
	}

public boolean rollback()				// Rollback session
	throws ServerException
	{try
	{return rollbackSession();
	}catch (Throwable ex)
	{throw dbException(ex);
	}
	}

/**
 * High bits are merged only when at least one is set. The low four bits choose isolation, and
 * codes other than 2 to 5 pass TRANS_NONE. Example: 0x23 stores bit 0x20 and selects
 * TRANS_READ_COMMITTED.
 */
public void setOptions(long options)
	throws ServerException
	{long nopt = options & OPTION_SET_MASK;
	if (nopt != 0)
		this.options = (this.options & (~OPTION_SET_MASK)) | nopt;

	try
	{int trans = DBCtl.TRANS_NONE;
	switch ((int) (options & 0xf))
		{case 5:
			trans = DBCtl.TRANS_SERIALIZABLE;
			break;
		case 4:
			trans = DBCtl.TRANS_READ_REPEATABLE;
			break;
		case 3:
			trans = DBCtl.TRANS_READ_COMMITTED;
			break;
		case 2:
			trans = DBCtl.TRANS_READ_UNCOMMITTED;
			break;
		}
	setTransactionIsolation(trans);
	}catch (DBException ex)
	{throw dbException(ex);
	}
	}

/**
 * Runs only while checkMode(1) holds and is serialised on the catalog monitor. A DBException from
 * the indirectly loaded upgrade is ignored. Success means checkMode(1) is cleared afterwards;
 * otherwise the controller is told the upgrade failed.
 */
protected void upgrade()				// Upgrade
	{if (checkMode(1))
		synchronized (control.getCatalogMonitor())
			{Object exec =
				new DBIndirectClass(
					"COM.RalbeTo.DTSystem.ExecDDLu",1).makeInstance(
									this,
									new Object[] {system});
			
			tracel(0,0,"upgrade instance="+exec);
			if (exec != null)
			{boolean notSucc;
			
			try				// Execute the upgrade to the database
				{control.log(0,278,0,
						"Upgrading database to current version");
				((Executable) exec).exec(system.stack,-1);
				}catch (DBException ex)
			 	{}

			notSucc = checkMode(1);
			control.log(0,278,0,notSucc?
				"Upgrade failed":"Upgrade succeeded");
			if (notSucc)
				{control.fail("Database Upgrade Failed");
				}
			}
		}
	}
	
}
