package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * Constants here are plain int codes and bit masks. Several groups reuse the same small values, so
 * a value only has meaning together with the method or mask it is used with.
 */
public interface Catalog {
	
	public static final int PWD_DECRYPT = 1;
	public static final int PWD_ENCRYPT = 2;
	public static final int DBCP_DECRYPT = 3;
	public static final int DBCP_ENCRYPT = 4;

	public static final int DEFAULT_PATH = 1;
	public static final int CATALOG_PATH = 2;
	public static final int LOG_PATH = 3;
	public static final int TEMP_PATH = 4;
	public static final int JOURNAL_FORWARD_PATH = 5;

	public static final int  OBJ_MONITOR = 1;			// MonitorService service object(FirstMonitor)
	public static final int  OBJ_SANDBOX_TAB = 2;		// The sandbox table entry
	public static final int  OBJ_DBCLASS_TAB = 3;		// The dbclass table entry
	public static final int  OBJ_CLASSPATH_TAB = 4; 		// The classpath table entry

	public static final int MODE_READONLY = 1; // The nature of the catalog: READONLY or MODIFIABLE
	public static final int MODE_PRIVILEGE_MASK = 0x06; // The level of security required by the catalog
	public static final int MODE_PRIVILEGE_NONE = 0x00; // NONE
	public static final int MODE_PRIVILEGE_IMPLICIT = 0x02;  // IMPLICIT
	public static final int MODE_PRIVILEGE_BASIC = 0x04;  // BASIC
	public static final int MODE_PRIVILEGE_FULL = 0x06;  // FULL

	/**
	 * Configuration profiles sit in bits 3 through 8, above the privilege bits. To get a profile,
	 * mask the mode with this value. Shifting right by MODE_CONFIG_SHIFT gives a small index, for
	 * example 0x58 & 0x1F8 = 0x58, and 0x58 >> 3 = 11.
	 */
	public static final int MODE_CONFIG_MASK = 0x1F8;
	public static final int MODE_CONFIG_SHIFT = 3;

	// Configuration profiles, stored in the MODE_CONFIG_MASK bits of the mode.
	public static final int MODE_CONFIG_MICRO1 = 0x08;  
	public static final int MODE_CONFIG_MICRO2 = 0x10;   
	public static final int MODE_CONFIG_STANDALONE1 = 0x18; 
	public static final int MODE_CONFIG_STANDALONE2 = 0x20;
	public static final int MODE_CONFIG_STANDALONE3 = 0x28;
	public static final int MODE_CONFIG_STANDALONE4 = 0x30;
	public static final int MODE_CONFIG_MICROA = 0x38;   
	public static final int MODE_CONFIG_MICROB = 0x40; 
	public static final int MODE_CONFIG_MICROC = 0x48; 
	public static final int MODE_CONFIG_MINIMAL = 0x50;
	public static final int MODE_CONFIG_BASIC = 0x58;  
	public static final int MODE_CONFIG_NORMAL = 0x60;
	public static final int MODE_CONFIG_FULL = 0x68;
	public static final int MODE_CONFIG_MACRO = 0x70;

	public static final int MODE_ADMINISTRATOR = 0x200;
	public static final int MODE_ENTERPRISE = 0x400;

	/**
	 * The class field takes bits 11-12. MODE_CLASS_DDL equals the whole mask, so test for it with
	 * equality after masking, not with a nonzero check.
	 */
	public static final int MODE_CLASS_MASK = 0x1800; // The query interface for the catalog
	public static final int MODE_CLASS_NONE = 0x000; // NONE
	public static final int MODE_CLASS_BUILTIN = 0x800; // BUILTIN
	public static final int MODE_CLASS_SQL = 0x1000; // SQL
	public static final int MODE_CLASS_DDL = 0x1800; // DDL

	public static final int MODE_UPGRADE_DATABASE = 0x4000000;

	/**
	 * These values overlap MODE_READONLY and the privilege bits of the mode constants above, so
	 * they cannot be ORed into the same mode word. MODE_JIT is 0x09, which is 0x08 | MODE_FLASH,
	 * so a test for MODE_FLASH with a bit check also matches MODE_JIT.
	 */
	public static final int MODE_FLASH = 0x01;
	public static final int MODE_TRANSIENT = 0x02;
	public static final int MODE_PERSISTENT = 0x0;
	public static final int MODE_JIT = 0x09;

	/**
	 * The low nibble holds one exclusive state value (0-5), not independent flags, so compare it
	 * with equality after masking with STATE_MASK.
	 */
	public static final int STATE_MASK = 0x0F;
	public static final int STATE_NULL = 0x0;
	public static final int STATE_ACTIVE = 0x01;
	public static final int STATE_STANDBY = 0x02;
	public static final int STATE_REPLICA = 0x03;
	public static final int STATE_BACKUP = 0x04;
	public static final int STATE_READONLY = 0x05;

	/**
	 * The shutdown reason is a second exclusive field in bits 4-7. Values 0x10 through 0x60 are
	 * codes, not single bits.
	 */
	public static final int STATE_SHUTDOWN_MASK = 0xF0;
	public static final int STATE_SHUTDOWN_RECOVERED = 0x10;	// The catalog was successfully recovered using WriteAheadLogs or using Bad block failover
	public static final int STATE_SHUTDOWN_LOST = 0x20;			// The catalog was unrecoverable and was eventually initialized with new interfaces
	public static final int STATE_SHUTDOWN_RESTORE = 0x30;		// The catalog was restored from a MediaBackup
	public static final int STATE_SHUTDOWN_FORCED = 0x40;		// The catalog was forced to startup : synchronization might be required
	public static final int STATE_SHUTDOWN_ORPHANED = 0x50;
	public static final int STATE_SHUTDOWN_SWITCHED = 0x60;		// The catalog was closed before a switch to the FORWARD database

	public static final int STATE_SYNC_STANDBY = 0x100;			// Possible informations needed for synchronizing
	public static final int STATE_SYNC_REPLICA = 0x200;
	public static final int STATE_SYNC_BACKUP = 0x400;
	public static final int STATE_SYNC_MASTER = 0x800;

	public static final int STATE_PRIOR_STANDBY = 0x1000;		// The catalog state prior to STANDBY
	public static final int STATE_PRIOR_REPLICA = 0x2000;		// The catalog state prior to REPLICA
	public static final int STATE_PRIOR_BACKUP = 0x4000;		// The catalog state prior to BACKUP

	public static final int STATE_JOURNAL_STANDBY = 0x8000;		// The state of the journaling log
	public static final int STATE_JOURNAL_REPLICA = 0x10000;
	public static final int STATE_JOURNAL_MASTER = 0x20000;

	/**
	 * STATE_ACTIVE_STANDBY and STATE_UPDATED share the bit 0x40000, so a state word cannot tell
	 * them apart.
	 */
	public static final int STATE_ACTIVE_STANDBY = 0x40000;		// Activating non synchronized STANDBY
	public static final int STATE_UPDATED = 0x40000;			// Catalog has been updated	
	public static final int STATE_MAINT = 0x40000000;		// Catalog is under maintenance operation	

	/**
	 * This is a flag mask for getCatalogFlag and setCatalogFlag, separate from the STATE_ bits,
	 * even though the comment matches STATE_UPDATED.
	 */
	public static final int FLAG_UPDATED = 0x01;				// Catalog has been updated	

	public static final int PROP_ID = 0x01;
	public static final int PROP_GEN = 0x02;
	public static final int PROP_COPY = 0x04;

	/**
	 * Event codes are values, not masks. Every server event lies above LOG_DBS_BASE, and codes
	 * 0x10E through 0x113 are not defined here.
	 */
	public static final int LOG_DBS_BASE = 0x100;	// DBMS Server Events
	public static final int LOG_CONNECT = 0x101;	// Client connection to the server
	public static final int LOG_DISCONNECT = 0x102;	// Client disconnection from the server
	public static final int LOG_TRANS_BEGIN = 0x103;	// Beginning of a new user transaction
	public static final int LOG_TRANS_COMMIT = 0x104;	// Successful transaction execution
	public static final int LOG_TRANS_ROLLBACK = 0x105; // Transaction rollback to save point
	public static final int LOG_RECOVERY_BEGIN = 0x106; // Beginning of a full page recovery
	public static final int LOG_RECOVERY_END = 0x107;	// End of a successful full page recovery
	public static final int LOG_DEADLOCK_DETECT = 0x108; // Processing instantiating a deadlock
	public static final int LOG_DEADLOCK_CLEAR = 0x109;	// Processing resulting from a deadlock
	public static final int LOG_STARTUP = 0x10A;	// Start of the DBMS server process
	public static final int LOG_SHUTDOWN = 0x10B;	// End of the DBMS server process
	public static final int LOG_SESSION_START = 0x10C;	// Start of a new execution instance in a pool
	public static final int LOG_SESSION_END = 0x10D;	// End of current execution instance in a pool
	public static final int LOG_USER_MSG = 0x114;	// Output message sent by the application
	public static final int LOG_TRANS_ABORT = 0x115;	// Aborted transaction (explicit ROLLBACK command)
	public static final int LOG_SYSTEM_MSG = 0x116;	// System message event
	public static final int LOG_SYSTEM_FAILURE = 0x117;	// Uncatchable system failure
	public static final int LOG_TRANS_PREPARE = 0x118;	// Distributed transaction(s) preparation
	public static final int LOG_TRANS_RECOVER = 0x119;  // Error recovery for a distributed transaction
	 
	public short getLevel();
	public short getUpgrade();
	public void setUpgrade(short upgrade);

	public int getMode();
	public int unlock();

	public Object getCatalogObject(int code);
	public String getCatalogName();
	public String getCatalogList();
	public String getCatalogOption(String name);
	/**
	 * mask is tested against catalog flags such as FLAG_UPDATED.
	 */
	public boolean getCatalogFlag(int mask);			// Check for specific bits
	public boolean isCatalog(String pathname);
	
	public long getCatalogProp(int code);
	/**
	 * code is expected to be one of PWD_DECRYPT, PWD_ENCRYPT, DBCP_DECRYPT or DBCP_ENCRYPT.
	 */
	public long getEncryptDecrypt(int code);
	public boolean setCatalogFlag(int mask, boolean enabled);
	public int getCatalogMode();
	public int getCatalogId();
	public Object getCatalogMonitor();
	public boolean setCatalogObject(int code,Object object);
	/**
	 * type is expected to be one of the *_PATH constants, DEFAULT_PATH through
	 * JOURNAL_FORWARD_PATH.
	 */
	public File getPath(int type);
}
