package COM.RalbeTo.DBSystem;

public class KeyDescr {
    public byte type;
    public int len;
    public int disp;
    public boolean asc;

    public KeyDescr(byte t, int l, int d, boolean a) {
	type = t;
	len = l;
	disp = d;
	asc = a;
    }
}
