/*
 * Declares the server session contract: connect opens a session from user, password, catalog and
 * schema names and an option word, prepare turns SQL into a ServerStatement, commit, rollback and
 * abort end transactions, and close ends the session. The constants give name selectors and the
 * option word's bit layout.
 */
package COM.RalbeTo.Dbcp;

public
interface ServerConnect
extends ServerSystem {

public final static int USER_CATALOG_NAME =								1;
public final static int USER_SCHEMA_NAME =								2;
public final static int DATABASE_CATALOG_NAME =							3;
public final static int DATABASE_SCHEMA_NAME =							4;
public final static int CATALOG_NAME_LIST =								5;

/**
 * The low four bits hold one isolation level from 0 to 5; read it as options &
 * OPTION_ISOLATION_MASK and compare the result with the level constants below.
 */
public final static long	OPTION_ISOLATION_MASK =			0x000000000000000FL;
public final static long	OPTION_ISOLATION_NONE =			0x0000000000000000L;
public final static long	OPTION_ISOLATION_SINGLE =		0x0000000000000001L;
public final static long	OPTION_READ_UNCOMMITTED =		0x0000000000000002L;
public final static long	OPTION_READ_COMMITTED =			0x0000000000000003L;
public final static long	OPTION_READ_REPEATABLE =		0x0000000000000004L;
public final static long	OPTION_SERIALIZABLE =			0x0000000000000005L;
/**
 * Auto-commit is bit 4, outside the isolation mask, so it combines freely: OPTION_READ_COMMITTED |
 * OPTION_AUTO_COMMIT is 0x13, and masking that gives 3, read committed.
 */
public final static long	OPTION_AUTO_COMMIT =			0x0000000000000010L;

public
boolean abort()
throws ServerException;
public
void close(boolean rollback, boolean logout)
throws ServerException;
public
boolean commit()
throws ServerException;
public
void connect(CtlInterface ctl, String user, String passwd, String userCatalog, String userSchema, String databaseCatalog, String databaseSchema, long options)
throws ServerException;
public
Class getDBClass(String className)
;
public
String getDatabaseName(int Id)
;
public
String[] getFunctions()
;
public
long getInfo()
;
public
ServerDescr getJavaDescr(Class cls, String methodName, boolean param)
;
public
String getKeywords()
;
public
long getOptions()
;
public
String getProduct()
;
public
short getVersion()
;
public
ServerStatement prepare(String sql, int type, int concur, long cursor)
throws ServerException;
public
boolean rollback()
throws ServerException;
public
void setOptions(long options)
throws ServerException;
}
