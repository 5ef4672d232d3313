package COM.RalbeTo.DBSystem;

public class IndirectClass {
    /** Name of the class, resolved when an instance is first asked for. */
    protected String className;

    public IndirectClass(String n) {
	className = n;
    }
    public Object makeInstance(Object[] a) { throw new UnsupportedOperationException("gap"); }
    public Object getInstance() { throw new UnsupportedOperationException("gap"); }
}
