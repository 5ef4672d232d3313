package COM.RalbeTo.DTSystem;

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
    public Class getClassReference() { throw new UnsupportedOperationException("gap"); }
    public String getDomainCatalog() { throw new UnsupportedOperationException("gap"); }
    public String getDomainSchema() { throw new UnsupportedOperationException("gap"); }
    public String getDomainName() { throw new UnsupportedOperationException("gap"); }
    public byte getMode() { throw new UnsupportedOperationException("gap"); }
    public String getName() { throw new UnsupportedOperationException("gap"); }
    public byte getSqlType() { throw new UnsupportedOperationException("gap"); }
    public DTClass getSuper() { throw new UnsupportedOperationException("gap"); }
    public boolean isSuper(DTClass c) { throw new UnsupportedOperationException("gap"); }
    public static String makeSqlName(COM.RalbeTo.DBSystem.ValueStack s) { throw new UnsupportedOperationException("gap"); }
}
