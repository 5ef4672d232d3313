package COM.RalbeTo.DBSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An IndirectClass for a feature of a database: a session gets an instance only when its
 * catalog allows the feature (DBSession.checkMode).
 */
public class DBIndirectClass extends IndirectClass {
    /** DBSession.checkMode() code of the feature the class serves. */
    protected int mode;
    protected boolean flag;

    public DBIndirectClass(String n, int m) {
	super(n);
	mode = m;
    }
    public DBIndirectClass(String n, boolean b, int m) {
	super(n);
	flag = b;
	mode = m;
    }

    /**
     * An instance initialized with the arguments, or null when the session's catalog does not
     * allow the feature or the class cannot be made.
     */
    public Object makeInstance(DBSession s, Object[] a) {
	// A null session gets no instance, and neither does a mode the catalog refuses.
	return s != null && s.checkMode(mode) ? makeInstance(a) : null;
    }

    /**
     * Call the public method invokeDB of the instance that takes as many arguments as given.
     * A DBException it throws comes through as it is; any other failure becomes
     * DBMETHODEXCEPTION, and a missing or inaccessible method DBMETHODERROR.
     */
    public Object invokeDB(Object o, Object[] a) throws DBException {
	Method[] methods = o.getClass().getMethods();
	// The first public invokeDB with as many parameters as arguments is called. Overloads with the
	// same count are not told apart, and getMethods gives them in no fixed order.
	for (int i = 0; i < methods.length; i++)
	    if (methods[i].getName().equals("invokeDB")
	    && methods[i].getParameterTypes().length == a.length)
		try {
		    return methods[i].invoke(o, a);
		}
		catch (InvocationTargetException e) {
		    Throwable t = e.getTargetException();
		    // The DBException is unwrapped, so the caller sees the method's own error code.
		    if (t instanceof DBException) throw (DBException) t;
		    throw new DBException(DBException.DBMETHODEXCEPTION, className + ": " + t);
		}
		catch (Exception e) {
		    // Reached when the method cannot be called, for example because it is inaccessible or
		    // the arguments have the wrong types.
		    throw new DBException(DBException.DBMETHODERROR, className + ": " + e);
		}
	throw new DBException(DBException.DBMETHODERROR, className + ".invokeDB");
    }
}
