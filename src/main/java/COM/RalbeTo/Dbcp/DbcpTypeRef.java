package COM.RalbeTo.Dbcp;

/**
 * Reference to a java.sql class that the running Java may lack (Blob, Clob, Ref, Array, Struct):
 * the class is looked up by name once, and stays null when it is not there.
 */
public class DbcpTypeRef {
    Class cls;

    public void setRefClass(String n) {
	try {
	    // Throwable is caught, so a missing class or a failing static initializer leaves cls null.
	    cls = Class.forName(n);
	} catch (Throwable e) {
	    cls = null;
	}
    }

    public Class getRefClass() {
	return cls;
    }
}
