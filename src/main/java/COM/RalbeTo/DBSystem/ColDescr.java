package COM.RalbeTo.DBSystem;

/**
	Physical column: type, storage width (mark included) and displacement in the row. A table is
	read at the place its getDisp gives for the displacement, any other buffer at the displacement.
**/

public class ColDescr {
    public byte type;
    public int len;
    public int disp;

    public ColDescr(byte t, int l, int d) {
	type = t;
	len = l;
	disp = d;
    }

    /** Value of this column in b; first tells the first column of a row, none of the buffers needs it. */
    public Value getValue(Bufferable b, boolean first) {
	return b.getValue(type, at(b), len);
    }

    int at(Bufferable b) {
	// A DBTable maps the displacement through its getDisp; every other Bufferable is read and
	// written at the displacement itself.
	return b instanceof DBTable ? ((DBTable)b).getDisp(disp) : disp;
    }

    /** Stores v into this column of b. */
    public void putValue(Bufferable b, Value v, boolean first) {
	b.putValue(v, at(b), len);
    }
}
