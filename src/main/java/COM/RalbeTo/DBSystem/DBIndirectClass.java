package COM.RalbeTo.DBSystem;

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
    public Object makeInstance(DBSession s, Object[] a) { throw new UnsupportedOperationException("gap"); }
    public Object invokeDB(Object o, Object[] a) { throw new UnsupportedOperationException("gap"); }
}
