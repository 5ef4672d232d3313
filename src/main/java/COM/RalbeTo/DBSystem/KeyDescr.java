package COM.RalbeTo.DBSystem;

/**
	Key column: type, width, displacement in the row and order (asc false = descending).
**/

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

    /** Value of this key column in b. */
    public Value getValue(Bufferable b) {
	return b.getValue(type, disp, len);
    }

    /** Stores v into this key column of b. */
    public void putValue(Bufferable b, Value v) {
	b.putValue(v, disp, len);
    }

    /** Compare bits of x against y in key order: less and greater swap for a descending key. */
    public int compare(Value x, Value y) {
	int c = x.compare(y);
	// For a descending key, bits 0x11 and 0x44 swap places and all other bits stay. For example, c
	// = 0x01 gives 0x04 and 0x40 gives 0x10.
	return asc ? c : c & ~0x55 | (c & 0x11) << 2 | (c & 0x44) >> 2;
    }
}
