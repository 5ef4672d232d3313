package COM.RalbeTo.DBSystem;

public class ColDescr {
    public byte type;
    public int len;
    public int disp;

    public ColDescr(byte t, int l, int d) {
	type = t;
	len = l;
	disp = d;
    }
    public Value getValue(Bufferable b, boolean first) { throw new UnsupportedOperationException("gap"); }
    public void putValue(Bufferable b, Value v, boolean first) { throw new UnsupportedOperationException("gap"); }
}
