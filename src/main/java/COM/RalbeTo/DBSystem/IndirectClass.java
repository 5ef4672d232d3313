package COM.RalbeTo.DBSystem;

/**
 * A class named by a string, so that its absence only disables the feature it serves:
 * instances are made by name, and any failure to load, make or initialize one gives null.
 */
public class IndirectClass {
    /** Name of the class, resolved when an instance is first asked for. */
    protected String className;

    public IndirectClass(String n) {
	className = n;
    }

    /**
     * A new instance, initialized with the arguments when the class is Loadable; null on any
     * failure.
     */
    public Object makeInstance(Object[] a) {
	try {
	    // This needs a public no-argument constructor. Throwable is caught, so a missing class, a
	    // failing static initializer or a failing init all give null.
	    Object o = Class.forName(className).newInstance();
	    // Only a Loadable gets the arguments; any other class ignores them.
	    if (o instanceof Loadable) ((Loadable) o).init(a);
	    return o;
	}
	catch (Throwable e) {
	    return null;
	}
    }

    /**
     * A new instance made by the public no-argument constructor only; null on any failure.
     */
    public Object getInstance() {
	try {
	    return Class.forName(className).newInstance();
	}
	catch (Throwable e) {
	    return null;
	}
    }
}
