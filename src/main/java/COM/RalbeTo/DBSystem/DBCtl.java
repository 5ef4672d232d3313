package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
** This is the interface describing the database controller.
**/

public interface DBCtl extends Catalog {

/**
 * Indexes passed to getFlag.
 */
int FLAG_TRACE_LEVEL = 1;							// Trace Level
int FLAG_TRACE_MASK = 2;							// Trace Mask
int FLAG_TRACE_ON = 3;								// Trace On
int FLAG_SERVER_MODE = 4;							// Server Mode
int FLAG_CACHE_MODE = 5;							// Cache Mode
int FLAG_TRANS_ISOLATION = 6;						// Transaction Isolation

/**
 * Bits tested against the FLAG_TRACE_MASK value. DT or DD sends system debug output to the
 * session's trace.
 */
int MASK_TRACE_DT = 1;								// MASK: DataTypes
int MASK_TRACE_DD = 2;								// MASK: Management
int MASK_TRACE_DB = 4;								// MASK: Database
int MASK_TRACE_ADM = 8;								// MASK: Admin

/**
 * The values are distinct but do not follow declaration order; SERVER_STANDALONE4 is 14.
 */
int 	SERVER_MICRO1 = 1;
int 	SERVER_MICRO2 = 2;
int 	SERVER_STANDALONE1 = 3;
int 	SERVER_STANDALONE2 = 4;
int 	SERVER_STANDALONE3 = 5;
int		SERVER_STANDALONE4 = 14;
int 	SERVER_MICROA = 6;
int 	SERVER_MICROB = 7;
int 	SERVER_MICROC = 8;
int 	SERVER_MINIMAL = 9;
int 	SERVER_BASIC = 10;
int 	SERVER_NORMAL = 11;
int 	SERVER_FULL = 12;
int 	SERVER_MACRO = 13;

/**
 * Values 2-5 equal the isolation codes in DBConnect option words.
 */
int TRANS_NONE = 0;	
int TRANS_SINGLE = 1;	
int TRANS_READ_UNCOMMITTED = 2;
int TRANS_READ_COMMITTED = 3;
int TRANS_READ_REPEATABLE = 4;	
int TRANS_SERIALIZABLE = 5;	

int checkBreak();		// Check Break
void dereference();
void fail(Object o);
Object getClientSession();
PrintWriter getDebugOut(long id);
int getFlag(int indx);
String getIdString();
boolean isShutdown();
void log(long id, int indx, long lvl, Object o);
int response(long id, int indx, long lvl, Object o);
int setBreak(Throwable ex);
Object setLogLock(DBTransaction transaction, long timeout);
}
