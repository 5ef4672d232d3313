package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ValueStack;

/**
 * Compile-time descriptor of a Java class domain: the class, its SQL name,
 * its mode (DBCatalog.NONE..CLIENT_PERSISTENT: 0 no static calls, 0 or 1
 * no instances, 3 or 5 storable in a column) and its kind. A built-in
 * class has no catalog or schema and no super domain; DTDBClass describes
 * the classes stored in the catalog.
 */

public class DTClass {
    protected Class classReference;
    protected String name;
    protected byte mode;
    protected byte kind;
    protected int count;

    public DTClass() {
    }
    public DTClass(Class c, String n, byte m, byte h, int l) {
	classReference = c;
	name = n;
	mode = m;
	kind = h;
	count = l;
    }
    public Class getClassReference() {
	return classReference;
    }
    /**
     * Null, because a built-in class has no catalog or schema.
     */
    public String getDomainCatalog() {
	return null;
    }
    public String getDomainSchema() {
	return null;
    }
    public String getDomainName() {
	return name;
    }
    public byte getMode() {
	return mode;
    }

    /**
     * The key the class is registered under: its SQL name.
     */
    public String getName() {
	return name;
    }

    /**
     * Values of a class are objects.
     */
    public byte getSqlType() {
	return 2;
    }

    /**
     * The super domain, null when the class has none in the catalog.
     */
    public DTClass getSuper() {
	return null;
    }

    /**
     * True when the class c is this class or one it descends from.
     */
    public boolean isSuper(DTClass c) {
	// True for this same descriptor, or when c's Java class is assignable from this class. A null
	// c gives false.
	return c == this || c != null &&
	    c.getClassReference().isAssignableFrom(getClassReference());
    }

    /**
     * The SQL name of the catalog, schema and name on top of the stack
     * (name on top); the three values are consumed. A missing part is left
     * out.
     */
    public static String makeSqlName(ValueStack s) {
	// The parts pop in reverse order: name, then schema, then catalog. A part whose mark is
	// nonzero is skipped, so a null catalog with schema S and name T gives S.T.
	String n = s.popValue().toString();
	COM.RalbeTo.DBSystem.Value v = s.popValue();
	if (v.getMark() == 0) n = v.toString() + "." + n;
	v = s.popValue();
	if (v.getMark() == 0) n = v.toString() + "." + n;
	return n;
    }
}
