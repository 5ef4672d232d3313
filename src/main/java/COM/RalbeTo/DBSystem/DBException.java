/*
 * A checked exception for the database engine. It carries an integer code from the constants
 * below, a detail string, a mode and a break flag. DBConnect.dbException reads these through the
 * getters to build a ServerException, and gives MODE_MIRROR and the break flag special treatment.
 */
package COM.RalbeTo.DBSystem;

/**
** This class encapsulates all exceptions raised from the Transact Database.
**/

public class DBException extends Exception { 


public static final int  DBPEOF = 1;			// premature end of file 
public static final int  DBDUPLICATE = 4;
public static final int  DBNOLOCK = 5;
public static final int  DBROLLBACK = 6;
public static final int  DBCANCEL = 7;
public static final int  DBCHECK = 8;
public static final int  DBDATA_SUBSTR = 9;
public static final int  DBDATA_TRIM = 10;
public static final int  DBDATA_DATETIME_OVFLOW = 11;
public static final int  DBDATA_INTERVAL_OVFLOW = 12;
public static final int  DBRESTRICTED = 16;
public static final int  DBNOTNULL = 32;
public static final int  DBLOCKED = 64;
public static final int  DBSINGLE = 128;
public static final int  DBABORT = 127;
public static final int  DBFILE = 129;
public static final int  DBINDEX = 130;
public static final int  DBRECOVER = 131;
public static final int  DBREMOVE = 132;
public static final int  DBQUERY = 133;
public static final int  DBCONNECT_UID = 134;
public static final int  DBCONNECT_PWD = 135;
public static final int  DBCONNECT_DB = 136;
public static final int  DBCORRUPT = 137;
public static final int  DBINVALID_LOCATOR = 138;
public static final int  DBCONNECT_CAT = 139;
public static final int  DBMETHODEXCEPTION = 140;
public static final int  DBMETHODERROR = 141;
public static final int  DBOBJECTEXCEPTION = 142;
public static final int  DBCASTOBJECTEXCEPTION = 143;
public static final int  DBCATALOGCORRUPT = 144;
public static final int  DBOBJECTINVALID = 145;
public static final int  DBFORCEROLLBACK = 146;
public static final int  DBENGINEERROR = 147;
public static final int  DBFILECLOSED = 148;
public static final int  DBFILEDROPPED = 149;

public static final int  DBFILENOTAVAILABLE = 100;
public static final int  DBCACHENOTAVAILABLE = 101;
public static final int  DBUPGRADEREQUIRED = 102;
public static final int  DBCANCELSTNT = 103;
public static final int  DBKILLSESSION = 104;
public static final int  DBOUTOFMEMORY = 105;
public static final int  DBILLEGALACCESS = 106;
public static final int  DBCONTEXT = 107;
public static final int  DBRECURSIVELOOP = 108;
public static final int  DBGENERAL = 109;
public static final int  DBSYNTAX = 110;
public static final int  DBCONNECT = 111;
public static final int  DBTIMEOUT_CONN = 112;
public static final int  DBTIMEOUT_QUERY = 113;
public static final int  DBXANOTACTIVE = 114;
public static final int  DBXATRANSACTION = 115;

public static final int  DBTRANSMODE = 116;

public static final int  DBNOTIMPLEMENTED = 255;

public static final int MODE_NORMAL = 0;
public static final int MODE_MIRROR = 1;

/**
 * Normally one of the DB* constants, though the constructors do not check it against them.
 */
int exception;
String string;
/**
 * MODE_NORMAL or MODE_MIRROR; mirror errors get message id 25 and a <Mirror> prefix in controller
 * reports.
 */
protected int mode;

/**
 * Can only be set after construction, through setBreak; dbException copies it onto the
 * ServerException.
 */
protected boolean breakFlag = false;

/**
 * Defaults mode to 0, which is MODE_NORMAL.
 */
public DBException(int exception, String string)
	{this(exception,string,0);
	}
	
public DBException(int exception, String string, int mode)
	{this.exception = exception;
	this.string = string;
	this.mode = mode;
	}

	public int getException() { return exception; }
	public int getMode() { return mode; }
	public String getString() { return string; }
	public boolean isBreak() { return breakFlag; }
	public void setBreak() { breakFlag=true; }
	/**
	 * Example: new DBException(DBFILE, "x") prints as (129,0)x.
	 */
	public String toString() {return "("+exception+","+mode+")"+string;}
}
