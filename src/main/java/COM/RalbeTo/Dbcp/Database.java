package COM.RalbeTo.Dbcp;

/**
 * The database as Java code run inside the server sees it. Each session initializes it when it
 * connects (DBClassCtl.initializeDBClass) with its control and class control; a session runs its
 * requests on a thread of its own, so code run in a request finds its own session here.
 */
public class Database {
    protected static ThreadLocal session = new ThreadLocal();

    public static void initialize(CtlInterface ctl, ClassCtl classCtl) {
	// The value is kept per thread, so each session's request thread finds its own ctl and
	// classCtl.
	session.set(new Object[] {ctl, classCtl});
    }

    /**
     * The connection of the session's request in progress (CtlInterface.getConnection): it runs in
     * the caller's transaction and ends with the request. Null outside a request.
     */
    public static java.sql.Connection getConnection() {
	Object[] s = (Object[]) session.get();
	Object c = s == null ? null : ((CtlInterface) s[0]).getConnection((ClassCtl) s[1]);
	// Anything but a ServerEmbeddedConnection, including no session on this thread, gives null.
	return c instanceof ServerEmbeddedConnection ? ((ServerEmbeddedConnection) c).getConnection() : null;
    }
}
