/*
 * Encodes and decodes link-protocol messages: a 24-byte big-endian header plus a body of
 * self-describing items, each starting with a type byte that holds the type in its high nibble, a
 * null flag and a 3-bit length code. That code either names a signed parameter of 1, 2, 4 or 8
 * bytes that follows, or carries a value 0..3 itself; the parameter is a length, a subtype, or for
 * numeric types the value. Writers append at offset and grow buf through expand, while consecutive
 * nulls of one type are held as a pending run in markType and markCount, written only when the
 * next item, a growth, getSize or reset flushes it. Readers walk the same cursor after reset or
 * setMsg, and getData, fetchType and getDirect hand back items one by one, replaying a null run as
 * repeated nulls. Because offset and the run state serve both directions, a built message is reset
 * before it is read.
 */
package COM.RalbeTo.Dbcp;

import java.io.PrintWriter;

/**
* <P>
* Message format class
*
*/
public class LinkMessage 
	implements Linkable
{
	//operation codes
	public static final short OP_START_SESSION = 0x02;
	public static final short OP_START_RESP = 0x03;
	public static final short OP_END_SESSION = 0x04;
	public static final short OP_END_RESP = 0x05;
	public static final short OP_PROTOCOL_SET = 0x06;
	public static final short OP_PROTOCOL_RESP = 0x07;
	public static final short OP_LOG_IN = 0x0c;
	public static final short OP_LOG_RESP = 0x0d;
	public static final short OP_BREAK = 0x0f;
	public static final short OP_CONNECT_DB = 0x10;
	public static final short OP_CONNECT_RESP = 0x11;
	public static final short OP_DISCONNECT_DB = 0x12;
	public static final short OP_DISCONNECT_RESP = 0x13;
	public static final short OP_INFO_REQ = 0x14;
	public static final short OP_INFO_RESP = 0x15;
	public static final short OP_BROWSE_CONNECT = 0x16;
	public static final short OP_BROWSE_RESP = 0x17;
	public static final short OP_BROWSE_NEXT = 0x18;
	public static final short OP_OPTION_SET = 0x1a;
	public static final short OP_OPTION_RESP = 0x1b;
	public static final short OP_BREAK_CLEAR = 0x1d;
	public static final short OP_RESTART_SESSION = 0x1e;
	public static final short OP_RESTART_RESP = 0x1f;
	public static final short OP_PREPARE_STNT = 0x20;
	public static final short OP_PREPARE_RESP = 0x21;
	public static final short OP_EXEC_STNT = 0x22;
	public static final short OP_EXEC_RESP = 0x23;
	public static final short OP_FETCH_STNT = 0x24;
	public static final short OP_FETCH_RESP = 0x25;
	public static final short OP_CLOSE_STNT = 0x26;
	public static final short OP_CLOSE_RESP = 0x27;
	public static final short OP_SET_CURSOR = 0x28;
	public static final short OP_SET_RESP = 0x29;
	public static final short OP_GET_CURSOR = 0x2a;
	public static final short OP_GET_RESP = 0x2b;
	public static final short OP_FIND_CURSOR = 0x2c;
	public static final short OP_FIND_RESP = 0x2d;
	public static final short OP_DIRECT_EXEC = 0x2e;
	public static final short OP_DIRECT_RESP = 0x2f;
	public static final short OP_CONV_ITEM = 0x30;
	public static final short OP_CONV_RESP = 0x31;

	public static final short OP_ATTN_MSG = 0x41;
	public static final short OP_ATTN_RESP = 0x42;
	public static final short OP_CANCEL_STNT = 0x4e;
	public static final short OP_CANCEL_RESP = 0x4f;
	public static final short OP_ABORT_TRANSACTION = 0x43;

	public static final short OP_TAB_STNT = 0x61;
	public static final short OP_TAB_RESP = 0x62;
	public static final short OP_COL_STNT = 0x63;
	public static final short OP_COL_RESP = 0x64;
	public static final short OP_PKY_STNT = 0x65;
	public static final short OP_PKY_RESP = 0x66;
	public static final short OP_FKY_STNT = 0x67;
	public static final short OP_FKY_RESP = 0x68;
	public static final short OP_STAT_STNT = 0x69;
	public static final short OP_STAT_RESP = 0x6a;
	public static final short OP_SPEC_STNT = 0x6c;
	public static final short OP_SPEC_RESP = 0x6d;
	public static final short OP_TYPE_STNT = 0x6e;
	public static final short OP_TYPE_RESP = 0x6f;
	public static final short OP_TABPRI_STNT = 0x71;
	public static final short OP_TABPRI_RESP = 0x72;
	public static final short OP_COLPRI_STNT = 0x73;
	public static final short OP_COLPRI_RESP = 0x74;
	public static final short OP_UDT_STNT = 0x55;
	public static final short OP_UDT_RESP = 0x56;
	public static final short OP_TABTYP_STNT = 0x57;
	public static final short OP_TABTYP_RESP = 0x58;
	public static final short OP_PROC_STNT = 0x59;
	public static final short OP_PROC_RESP = 0x5a;
	public static final short OP_PCOL_STNT = 0x5b;
	public static final short OP_PCOL_RESP = 0x5c;
	public static final short OP_CAT_STNT = 0x5d;
	public static final short OP_CAT_RESP = 0x5e;
	public static final short OP_SCHEMA_STNT = 0x5f;
	public static final short OP_SCHEMA_RESP = 0x60;

	public static final short OP_OFF_LINK = 0x75;
	public static final short OP_OFF_RESP = 0x76;

	public static final short OP_MORE_RESULTS = 0x53;	//multiple result sets
	public static final short OP_MORE_RESP = 0x54;

	public static final short OP_ADM_COMMAND = 0x77;
	public static final short OP_ADM_RESP = 0x78;

	public static final short OP_SHUTDOWN_SERVER = 0x79;
	public static final short OP_SHUTDOWN_RESP = 0x7a;

	public static final short OP_KILL_SESSION = 0x45;

	public static final short OP_DEBUG_REQ = 0x7c;
	public static final short OP_DEBUG_RESP = 0x7d;

	public static final short OP_INTERNAL_REQ = 0x7e;
	public static final short OP_INTERNAL_RESP = 0x7f;

	public static final short OP_PUSH_LOG = 0x44;

	public static final short OP_JOURNAL_CONT = 0x46;
	public static final short OP_JOURNAL_END = 0x47;
	public static final short OP_JOURNAL_RESP = 0x48;

	public static final short OP_COMMIT_WORK = 0x08;
	public static final short OP_COMMIT_RESP = 0x09;

	public static final short OP_ROLLBACK_WORK = 0x0a;
	public static final short OP_ROLLBACK_RESP = 0x0b;

	public static final short OP_JOURNAL_CTL = 0x4b;
	public static final short OP_JOURNAL_CTL_RESP = 0x4c;

	public static final short OP_STATUS_REQ = 0x49;
	public static final short OP_STATUS_RESP = 0x4a;

	public static final short OP_DEADLOCKD = 0xd1;
	public static final short OP_DEADLOCKC = 0xd2;

	public static final short OP_XA_REQ = 0x32;
	public static final short OP_XA_RESP = 0x33;

	//operation mask
	public static final short OP_MASK = (short)0xff;
	//header code
	public static final short HDR_CODE = (short)-9253;  //0xdbdb
	//continuation flag
	public static final short OP_CONTINUE = (short)0x80;

	//error response message
	public static final short OP_ERROR_RESP = 0x01;
	//message from device that is not device specific (not on real message)
	public static final short OP_ERROR_DEVICE = 0x0e;

	//extended error response return codes
	public static final int RE_SUCCESS 		= 0;
	public static final int RE_INVALID_OP 	= 1;
	public static final int RE_INVALID_SESS	= 2;
	public static final int RE_INVALID_ID 	= 3;
	public static final int RE_INVALID_STNT = 4;
	public static final int RE_MAX_SESS 	= 5;
	public static final int RE_CONNECT 		= 6;
	public static final int RE_SQL 			= 7;
	public static final int RE_CURSOR 		= 8;
	public static final int RE_INVALID_FLAG = 9;
	public static final int RE_DEVICE 		= 10;
	public static final int RE_DUP_SESS 	= 11;
	public static final int RE_INVALID_SEQ 	= 12;
	public static final int RE_INVALID_THND = 13;
	public static final int RE_INVALID_DATA = 14;
	public static final int RE_EXTENDED_ERROR = 15;
	public static final int RE_END_OF_SET 	= 16;
	public static final int RE_TRANSACTION_ABORT = 17;	//Transaction has been aborted
	public static final int RE_GENERAL_FAILURE = 18;
	public static final int RE_TIMEOUT = 19;
	public static final int RE_NULL	= 20;
	public static final int RE_INVALID_LINK	= 21;
	public static final int RE_DUP_LINK	= 22;
	public static final int RE_SHUTDOWN_LINK = 23;
	public static final int RE_JOURNAL_CTL = 24;
	public static final int RE_MIRROR_ERROR = 25;

	public static final int RE_XA_HEURRB = 26;
	public static final int RE_XA_PROTO = 27;
	public static final int RE_XA_NOTA = 28;
	public static final int RE_XA_RMERR = 29;
	public static final int RE_XA_RBROLLBACK = 30;
	public static final int RE_XA_DUPID = 31;
	public static final int RE_XA_OUTSIDE = 32;
	public static final int RE_XA_RMFAIL = 33;
	public static final int RE_XA_INVAL = 34;
	public static final int RE_XA_RBTIMEOUT = 35;

	//xa AX... operations
	public static final int XA_START = 1;
	public static final int XA_JOIN = 2;
	public static final int XA_RESUME = 3;
	public static final int XA_END = 4;
	public static final int XA_SUSPEND = 5;
	public static final int XA_FAIL = 6;
	public static final int XA_PREPARE = 7;
	public static final int XA_COMMIT1 = 8;
	public static final int XA_COMMIT2 = 9;
	public static final int XA_ROLLBACK = 10;
	public static final int XA_FORGET = 11;
	public static final int XA_RECOVER = 12;

	//link control flags
	public static final int CO_DBF 			= 0x01;
	public static final int CO_BROWSE 		=  0x02;
	public static final int CO_BROWSEFIRST 	= 0x04;
	public static final int CO_TRANS_LOCK   =  0x08;
	public static final int CO_TRANS_AUTO 	= 0x10;
	/**
	 * CO_MASK is the OR of the five flags above: 0x01|0x02|0x04|0x08|0x10 = 0x1f.
	 */
	public static final int CO_MASK 		= 0x1f;

 	//Internal link state flag
 	public static final int CM_START 		= 0;
 	public static final int CM_UID_REQUIRED = 1;
 	public static final int CM_PWD_REQUIRED = 2;
 	public static final int CM_DB_REQUIRED 	= 3;
 	public static final int CM_DB_OPTIONAL = 4;
 	public static final int CM_COMPLETE 	= 5;
 	public static final int CM_ERROR 		= 6;

	//conversion table type
	public static final int CT_BEST_ROW 	= 0x01;
	public static final int CT_ROW_VER 		= 0x02;

	//key type
	public static final int KT_IMPORTED = 0x01;
	public static final int KT_EXPORTED = 0x02;
	public static final int KT_CROSS = 0x03;

	/**
	 * How the last item read was marked: VMARK for a value, AMARK for a null counted in a run,
	 * IMARK for a null item whose count is zero; putData takes the same codes to choose how to
	 * write. VMARK is 0, so zeroing markType in reset means no run is pending.
	 */
	public static final byte VMARK = 0;
	public static final byte AMARK = 2;
	public static final byte IMARK = 4;

	//type sizes
	public static final int SIZESHORT 	= 2;
	public static final int SIZEINT 	= 4;
	public static final int SIZELONG	= 8;
	public static final int SIZEFLOAT	= 4;
	public static final int SIZEDOUBLE	= 8;

	/**
	 * Type codes fill the high nibble of a type byte, leaving the low nibble for FLAG_NULL and the
	 * length code; EXT is 0, so its type byte carries only those low bits.
	 */
	public static final byte CHAR 	= 0x10;
    public static final byte VCHAR 	= 0x20;
    public static final byte WCHAR 	= 0x30;
    public static final byte WVCHAR = 0x40;
    public static final byte TINYINT 	= 0x50;
    public static final byte SMALLINT 	= 0x60;
    public static final byte INT 	= 0x70;
    public static final byte BIGINT = (byte)0x80;
    public static final byte FLOAT 	= (byte)0x90;
    public static final byte DOUBLE = (byte)0xa0;
    public static final byte NUMERIC = (byte)0xb0;
    public static final byte DATETIME = (byte)0xc0;
    public static final byte BIT = (byte)0xd0;
    public static final byte BLOB = (byte)0xe0;
	public static final byte ARR = (byte)0xf0;

	//extended types (SUBTYPE)
	public static final byte EXT = 0x00;
	public static final byte MISSING = 0x00;
	public static final byte LOG = 0x01;
	public static final byte BYTECODES = 0x02;
	public static final byte STATEMENT = 0x04;
	public static final byte RESULTSET = 0x05;

	//subtypes for DATETIME
	public static final byte DATE = 0x00;
	/**
	 * DATETIME subtypes 0..3 fit in the length code itself, so putParm writes no byte for them;
	 * the larger interval subtypes take one byte.
	 */
	public static final byte TIMESTAMP = 0x01;
	public static final byte TIME = 0x02;
	public static final byte TIMESTAMPTZ = 0x03;		//w/  time zone
	public static final byte TIMETZ = 0x04;				//w/  time zone

	//subtypes for INTERVAL
	public static final byte YEAR = 0x05;
	public static final byte YEARMONTH = 0x06;
	public static final byte MONTH = 0x07;
	public static final byte DAY = 0x08;
	public static final byte DAYHOUR = 0x09;
	public static final byte DAYMINUTE = 0x0a;
	public static final byte DAYSECOND = 0x0b;
	public static final byte HOUR = 0x0c;
	public static final byte HOURMINUTE = 0x0d;
	public static final byte HOURSECOND = 0x0e;
	public static final byte MINUTE = 0x0f;
	public static final byte MINUTESECOND = 0x10;
	public static final byte SECOND = 0x11;

	//null specificaton bit
	public static final byte FLAG_NULL = 0x08;

	/**
	 * Length codes 0, 1, 3 and 7 mean a signed parameter of 1, 2, 4 or 8 bytes follows; codes 2,
	 * 4, 5 and 6 carry the values 0, 1, 2 and 3 with no bytes following.
	 */
	public static final byte MASK_LEN   = 0x07;
	public static final byte MASK_TYPE  = (byte)0xf0;
	public static final int SHIFT_TYPE = 4;

	//offset constants
	public static final int HDR_HDR		= 0;
	public static final int HDR_OP		= 2;
	public static final int HDR_LEN		= 4;
	public static final int HDR_ID		= 8;
	public static final int HDR_FLAG	= 12;
	public static final int HDR_SESS	= 16;
	public static final int HDR_CHK		= 20;

	/**
	 * Two shorts and five ints at the offsets above give 2+2+5*4 = 24 bytes.
	 */
	public static final int HDRSIZE = 24;

	//expansion constants
	static final int MINEXPAND = 10;
	/**
	 * MINEXPAND (10) covers one type byte, up to eight parameter bytes and one DATETIME subtype
	 * byte; STDEXPAND is the slack added on each growth, and THRESHOLD is the capacity above which
	 * clear drops the buffer.
	 */
	static final int STDEXPAND = 128;
	static final int THRESHOLD = 100000;

	//number of data bytes for each parameter length code
	protected static final byte rangeTab[] = new byte[8];

	static {
		// Indexed by length code; entries 2, 4, 5 and 6 stay 0 because those codes carry their
		// value and no bytes follow.
		rangeTab[0] = 0x01;
		rangeTab[1] = 0x02;
		rangeTab[3] = 0x04;
		rangeTab[7] = 0x08;
	}

	/**
	 * Header fields, copied out by getHdr and in by setMsg.
	 */
	public short op;
	public int id;
	public int flag = 0;
	public int sess = 0;
	/**
	 * type is the type byte of the last item read or reserved; subType holds a DATETIME or EXT
	 * subtype, or for BIT the bits used in the last byte; length is set by getDirect to the byte
	 * count it skipped.
	 */
	public byte type = VMARK;
	public byte mark = VMARK;
	public byte subType;
	public int length;
	Linkable link;
	/**
	 * buf holds the body only. While reading, size counts the valid bytes; while writing, only
	 * offset moves and size catches up in getSize.
	 */
	public byte[] buf = null;
	public int size = 0;
	int offset = 0;
	/**
	 * Capacity as tracked by expand; 0 means the next expand allocates a fresh array.
	 */
	private int extent = 0;
	/**
	 * Pending null run shared by both directions: when writing, markCount nulls not yet put into
	 * buf; when reading, markCount nulls still to return before the next item is read. markType
	 * VMARK means none.
	 */
	private byte markType = VMARK;
	private int markCount = 0;

	public LinkMessage() {
		op = 0;
		id = 0;
	}

	public LinkMessage(short op, int id) {
		this.op = op;
		this.id = id;
	}

	/**
	 * Empties the body for rewriting but keeps the header fields and, below THRESHOLD, the array,
	 * so a reused message does not reallocate; a larger array is dropped so the next expand starts
	 * small.
	 */
	public void clear() {
		offset = size = 0;
		type = markType = VMARK;
		//set up again for large messages
		if (extent > THRESHOLD) {
			buf = null;
			extent = 0;
		}
	}

	/**
	 * Folds one more element into the length code shared by a whole int array; putArr calls it per
	 * element, starting with mode -1. A width code only ever widens: for {5, 300}, 5 gives code 0,
	 * then range(300) = 2 > 1 gives code 1, so each element takes two bytes.
	 */
	byte coalesce(byte mode, int v, int first) {
		int len, lo;

		if (mode < 0) {
			//values 0..3 are encoded in the length code itself
			switch (v) {
				case 0:
					return 2;

				case 1:
					return 4;

				case 2:
					return 5;

				case 3:
					return 6;
			}
			mode = 0;
		}
		len = range(v);
		// lo is 0 for a code carrying a value; that code is kept only while v equals the first
		// element, since the value is then implied for every element, otherwise the width code
		// len-1 (0, 1 or 3) replaces it.
		if (len > (lo = rangeTab[mode]) && (lo > 0 || v != first))
			mode = (byte)(len - 1);
		return mode;
	}

	/**
	 * Prints buf[0..size) as a hex dump: each line has the offset in four hex digits, up to 16
	 * bytes in two-digit hex, and the same bytes as text with anything outside 0x20..0x7e shown as
	 * '.'. Bytes past size are not shown, so just-written data appears once getSize or reset has
	 * moved size up; a null writer prints nothing.
	 */
	public void dm(PrintWriter writer) {
		int i, j, b;
		char[] line = new char[16];

		if (writer == null)
			return;
		j = 0;
		b = 0;
		for (i = 0; i < size; i++) {
			if ((i & 0xf) == 0) {
				if (i > 0)
					writer.println("  " + new String(line));
				writer.print(toHex(b, 4) + "  ");
				b += 16;
			}
			if (buf[j+i] >= 0x20 && buf[j+i] <= 0x7e)
				line[i&0xf] = (char)buf[j+i];
			else
				line[i&0xf] = '.';
			writer.print(" " + toHex(buf[j+i], 2));
		}
		// i now equals size; its low four bits count the bytes on the last line, 0 meaning a full
		// 16, and each missing byte is padded with three spaces so the text column lines up (size
		// 20 leaves 4 bytes and 36 spaces).
		if (i > 0) {
			if ((i &= 0xf) == 0)
				i = 16;
			for (int k = i; k < 16; k++)
					writer.print("   ");
			writer.println("  " + new String(line, 0, i));
		}
	}

	/**
	 * Ensures len free bytes at offset, but first flushes a pending null run, which must land
	 * ahead of whatever the caller adds. markType is cleared before the recursive call so it grows
	 * the buffer instead of flushing again, and len+MINEXPAND covers the run's bytes plus the
	 * caller's. Growth sets capacity to extent+len+STDEXPAND and copies buf[0..offset) only; from
	 * an empty message, expand(10) allocates 138 bytes.
	 */
	void expand(int len) {
		byte mark;

		if (markType != VMARK) {
			mark = markType;
			markType = VMARK;
			expand(len+MINEXPAND);
			putParm((byte)(mark|FLAG_NULL), (long)markCount);
			// A DATETIME run is followed by its subtype byte, which readers take after the count.
			if ((byte)(mark&MASK_TYPE) == DATETIME)
				buf[offset++] = subType;
		}
		else if (len > extent-offset) {
			byte[] b = new byte[extent += len+STDEXPAND];

			if (buf != null)
				System.arraycopy(buf, 0, b, 0, offset);
			buf = b;
		}
	}

	/**
	 * Reads the next type byte and returns true only for a non-null value, leaving offset on its
	 * parameter for the caller. A pending run yields its next null without touching buf, and the
	 * end sets type to VMARK. For a null item the count is read: 0 is a single IMARK null, n >= 1
	 * an AMARK run whose first null is this one, with n-1 queued in markCount.
	 */
	protected boolean fetchType() {
		long lo;

		if (markType != VMARK) {
			type = markType;
			if (--markCount == 0)
				markType = VMARK;
			return false;
		}
		if (more() == false) {
			type = VMARK;
			return false;
		}
		type = buf[offset++];
		if ((type&FLAG_NULL) != 0) {
			lo = getParm(type);
			if ((byte)(type&MASK_TYPE) == DATETIME)
				subType = buf[offset++];
			else
				subType = 0;
			mark = lo == 0 ? IMARK : AMARK;
			if (lo > 1) {
				markType = type;
				markCount = (int)lo-1;
			}
			return false;
		}
		mark = VMARK;
		return true;
	}

	//force NULL to be put on output with multiple nulls
	void forceNull() {
		byte mark;

		// markType is cleared before expand so expand grows the buffer rather than flushing the
		// same run again; the run's count is always at least 1, so it reads back as AMARK.
		if (markType != VMARK) {
			mark = markType;
			markType = VMARK;
			//guarantee enough space for run of nulls
			expand(MINEXPAND);
			putParm((byte)(mark|FLAG_NULL), (long)markCount);
			if ((byte)(mark&MASK_TYPE) == DATETIME)
				buf[offset++] = subType;
		}
	}

	/**
	 * Reads an array item as putArr writes it: a type byte with ARR in the high nibble and the
	 * element count as parameter, then one element type byte whose length code every element
	 * shares. Int elements return as int[], CHAR and VCHAR as String[]; other element types, a
	 * non-array item or the end give null. On return type holds the element type without its
	 * length code.
	 */
	public Object getArr() {
		int j, i;
		long lo;
		String[] strs;
		int[] ints;
		Object ret;

		// Both sides are promoted to int with the same sign extension, so a type byte of
		// 0xf0..0xff matches ARR.
		if (offset >= size || (buf[offset]&MASK_TYPE) != ARR)
			return null;
		i = (int)getParm(buf[offset++]);
		type = buf[offset++];
		switch ((byte)(type&MASK_TYPE)) {
			case INT:
				ints = new int[i];
				for (j = 0; j < i; j++)
					ints[j] = (int)getParm(type);
				ret = ints;
				break;
			case CHAR:
			case VCHAR:
				strs = new String[i];
				for (j = 0; j < i; j++) {
					lo = getParm(type);
					strs[j] = getData(type, lo).toString();
				}
				ret = strs;
				break;
			default:
				ret = null;
		}
		type = (byte)(type&MASK_TYPE);
		return ret;
	}

	public byte[] getBuf() {
		return buf;
	}

	/**
	 * Returns the next item as an object, or null for a null, an EXT item or the end; callers tell
	 * these apart by type and mark. Null items and runs are handled as in fetchType. For a value,
	 * the parameter is the subtype for DATETIME and otherwise a length or the value, passed on to
	 * getData(type, lo).
	 */
	public Object getData() {
		long lo;
		Object o;

		if (markType != VMARK) {
			type = markType;
			if (--markCount == 0)
				markType = VMARK;
			return null;
		}
		if (more() == false) {
			type = VMARK;
			return null;
		}
		type = buf[offset++];
		lo = getParm(type);
		if ((type&FLAG_NULL) != 0) {
			if ((byte)(type&MASK_TYPE) == DATETIME)
				subType = buf[offset++];
			else
				subType = 0;
			mark = lo == 0 ? IMARK : AMARK;
			if (lo > 1) {
				markType = type;
				markCount = (int)lo-1;
			}
		}
		else {
			if ((byte)(type&MASK_TYPE) == DATETIME)
				subType = (byte)lo;
			else
				subType = 0;
			o = getData(type, lo);
			mark = VMARK;
			return o;
		}
		return null;
	}

	/**
	 * Decodes a non-null item whose parameter lo is already read, moving offset past any bytes
	 * used. lo is the byte count for CHAR, VCHAR, NUMERIC, BLOB, WCHAR and WVCHAR, the value for
	 * integer types (returned as Long), the bits of a double for FLOAT and DOUBLE, and the subtype
	 * for DATETIME and EXT.
	 */
	Object getData(byte type, long lo) {
		Double d;
		int i;
		int[] ints;

		switch ((byte)(type&MASK_TYPE)) {
			case CHAR:
			case VCHAR:
			case NUMERIC:
				// This String constructor makes each byte one char with a zero high byte, so no
				// charset is applied.
				String tmp = new String(buf, 0, offset, (int)lo);
				offset += (int)lo;
				return tmp;
			case BIT:
				byte[] buffer;
				// For BIT, lo is (bytes-1)*8 plus the bits used in the last byte: lo = 11 gives 2
				// bytes with 3 bits used, and lo = 16 gives 2 bytes with lo&7 = 0 read as 8 bits.
				subType = (byte)(lo&7);
				i = (int)((lo+7)>>3);
				if (subType == 0 && lo > 0)
					subType = 8;
				buffer = new byte[i];
				System.arraycopy(buf, offset, buffer, 0, i);
				offset += i;
				return (Object)buffer;
			case FLOAT:
			case DOUBLE:
				// Floats were widened to double when written, so both types decode as Double.
				d = new Double(Double.longBitsToDouble(lo));
				return (Object)d;
			case BIGINT:
			case TINYINT:
			case SMALLINT:
			case INT:
				return (Object)(new Long(lo));
			case EXT:
				subType = (byte)lo;
				return null;
			case BLOB:
				buffer = new byte[(int)lo];
				System.arraycopy(buf, offset, buffer, 0, (int)lo);
				offset += (int)lo;
				return (Object)buffer;
			case DATETIME:
				// DATETIME data is big-endian ints: 8 bytes for DATE, TIME, DAYSECOND, HOURSECOND,
				// MINUTESECOND and SECOND, 12 for TIMESTAMP and TIMETZ, 16 for TIMESTAMPTZ, 4 for
				// the other intervals; an unknown subtype reads nothing and returns null.
				switch((int)lo) {
					case DATE:
					case TIME:
					case DAYSECOND:
					case HOURSECOND:
					case MINUTESECOND:
					case SECOND:
						ints = new int[2];
						ints[0] = getInt(buf, offset);
						ints[1] = getInt(buf, offset+4);
						offset += 8;
						return (Object)ints;
					case TIMESTAMP:
					case TIMETZ:
						ints = new int[3];
						ints[0] = getInt(buf, offset);
						ints[1] = getInt(buf, offset+4);
						ints[2] = getInt(buf, offset+8);
						offset += 12;
						return (Object)ints;
					case TIMESTAMPTZ:
						ints = new int[4];
						ints[0] = getInt(buf, offset);
						ints[1] = getInt(buf, offset+4);
						ints[2] = getInt(buf, offset+8);
						ints[3] = getInt(buf, offset+12);
						offset += 16;
						return (Object)ints;
					case YEAR:
					case YEARMONTH:
					case MONTH:
					case DAY:
					case DAYHOUR:
					case DAYMINUTE:
					case HOUR:
					case HOURMINUTE:
					case MINUTE:
						ints = new int[1];
						ints[0] = getInt(buf, offset);
						offset += 4;
						return (Object)ints;
				}
				return null;
			case WCHAR:
			case WVCHAR:
				// Wide strings are two big-endian bytes per char and lo counts bytes, so lo = 6
				// gives three chars.
				String wstr = getString(buf, offset, (int)lo);
				offset += (int)lo;
				return (Object)wstr;
		}
		return null;
	}

	/**
	 * Finds the next value's data without copying it: returns the offset where its bytes start and
	 * moves offset past them, setting length for string, NUMERIC, BLOB and BIT types. It returns 0
	 * for a null, the end, and types whose value is wholly in the parameter (integers, floats,
	 * EXT); 0 is never a real data offset since a type byte always precedes data. DATETIME leaves
	 * length unchanged.
	 */
	public int getDirect() {
		int ret;
		long lo;

		ret = 0;
		if (fetchType()) {
			lo = getParm(type);
			if ((byte)(type&MASK_TYPE) == DATETIME)
				subType = (byte)lo;
			else
				subType = 0;
			switch ((byte)(type&MASK_TYPE)) {
				case CHAR:
				case VCHAR:
				case WCHAR:
				case WVCHAR:
				case NUMERIC:
				case BLOB:
					ret = offset;
					offset += (length = (int)lo);
					break;
				case BIT:
					ret = offset;
					subType = (byte)(lo&7);
					if (subType == 0 && lo > 0)
						subType = 8;
					offset += (length = (int)((lo+7)>>3));
					break;
				case DATETIME:
					ret = offset;
					switch ((int)lo) {
						case DATE:
						case TIME:
						case DAYSECOND:
						case HOURSECOND:
						case MINUTESECOND:
						case SECOND:
							offset += 8;
							break;
						case TIMESTAMP:
						case TIMETZ:
							offset += 12;
							break;
						case TIMESTAMPTZ:
							offset += 16;
							break;
						case YEAR:
						case YEARMONTH:
						case MONTH:
						case DAY:
						case DAYHOUR:
						case DAYMINUTE:
						case HOUR:
						case HOURMINUTE:
						case MINUTE:
							offset += 4;
							break;
						default:
							ret = 0;
					}
					break;
				case EXT:
					ret = 0;
					subType = (byte)lo;
					break;
				default:
					ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Fills a header of at least HDRSIZE bytes. getSize runs here, so a pending null run is
	 * flushed into the body and the length field includes it; the check field is written as 0.
	 */
	public void getHdr(byte[] hdr) {
		putShort(HDR_CODE, hdr, HDR_HDR);
		putShort(op, hdr, HDR_OP);
		putInt(getSize(), hdr, HDR_LEN);
		putInt(id, hdr, HDR_ID);
		putInt(flag, hdr, HDR_FLAG);
		putInt(sess, hdr, HDR_SESS);
		putInt(0, hdr, HDR_CHK);
	}

	/**
	 * Big-endian; each byte is masked with 0xff so a negative byte does not sign-extend into the
	 * higher bits.
	 */
	public static int getInt(byte[] b, int i) {
		return ((int)(b[i]&0xff)<<24)|((int)(b[i+1]&0xff)<<16)|
			((int)(b[i+2]&0xff)<<8)|(int)(b[i+3]&0xff);
	}

	public Linkable getLink() {
		return link;
	}

	public static long getLong(byte[] b, int i) {
		return ((long)(b[i]&0xff)<<56)|((long)(b[i+1]&0xff)<<48)|
			((long)(b[i+2]&0xff)<<40)|((long)(b[i+3]&0xff)<<32)|
			((long)(b[i+4]&0xff)<<24)|((long)(b[i+5]&0xff)<<16)|
			((long)(b[i+6]&0xff)<<8)|(long)(b[i+7]&0xff);
	}

	//low three bits select the parameter width or a small constant value
	long getParm(byte t) {
		long lo;

		// Shorter widths are read signed and sign-extended, matching putParm's use of a shorter
		// width only when the value fits it signed; code 2 falls to the default and yields 0 with
		// no bytes read.
		switch (t&7) {
			case 7:
				lo = (long)getLong(buf, offset);
				offset += 8;
				break;
			case 4:
				lo = (long)1;;
				break;
			case 5:
				lo = (long)2;
				break;
			case 6:
				lo = (long)3;
				break;
			case 3:
				lo = (long)(int)getInt(buf, offset);
				offset += 4;
				break;
			case 1:
				lo = (long)(int)getShort(buf, offset);
				offset += 2;
				break;
			case 0:
				lo = (long)(int)buf[offset++];
				break;
			default:
				lo = (long)0;
		}
		return lo;
	}

	public static short getShort(byte[] b, int i) {
		return (short)(((int)(b[i]&0xff)<<8)|(int)(b[i+1]&0xff));
	}

	/**
	 * Writers move only offset, so size reaches the written length here.
	 */
	public int getSize() {
		//flush any pending run of nulls
		forceNull();

		//assure size and offset are correct
		if (offset > size)
			size = offset;
		return size;
	}

	public String getString() {
		Object o;

		if (more() && (o = getData()) != null)
			return o.toString();
		return null;
	}

	/**
	 * Decodes len bytes as len/2 big-endian UTF-16 units; an odd last byte is ignored.
	 */
	public static String getString(byte[] b, int i, int len) {
		int k, j;
		char[] c;

		c = new char[j = len/2];
		for (k = 0; k < j; k++, i+=2)
			c[k] = (char)(((b[i]&0xff)<<8)|(b[i+1]&0xff));
		return new String(c);
	}

	public boolean more() {
		return (offset < size || markType != VMARK);
	}

	/**
	 * Appends an array item for getArr: type byte ARR with the element count as parameter, one
	 * element type byte, then each element using the shared length code. Strings share the width
	 * range(len), len being the longest string unless given; lengths 3 and 200 both take 2-byte
	 * lengths. Ints take the code coalesce chooses, and a code carrying a value writes no element
	 * bytes. Other modes write nothing.
	 */
	public void putArr(byte mode, Object value, int len) {
		int j, k, i;
		int[] ints;
		String[] strs;
		byte code;

		switch (mode) {
			case CHAR:
			case VCHAR:
				strs = (String[])value;
				expand(MINEXPAND);
				i = offset++;
				if (len == 0)
					for (k = 0; k < strs.length; k++)
						if (strs[k].length() > len)
							len = strs[k].length();
				k = strs.length;
				// The count's length code goes into the array type byte at slot i, reserved before
				// the count was written.
				buf[i] = (byte)(putParm(k, 0)|ARR);
				j = range(len);
				buf[offset++] = (byte)(mode|((byte)j-1));
				for (k = 0; k < strs.length; k++)
					putData(mode, strs[k], 0, j);
				break;
			case INT:
				ints = (int[])value;
				if (ints.length > 0) {
					len = ints[0];
					for (k = 0, code = -1; k < ints.length; k++)
						code = coalesce(code, ints[k], len);
				}
				else
					code = 2;
				// len is now bytes per element: 0 for a code carrying a value, else 1, 2 or 4; an
				// empty array uses code 2 and writes just two type bytes.
				len = rangeTab[code];
				expand(MINEXPAND + ints.length*len);
				i = offset++;
				buf[i] = (byte)(putParm((int)ints.length, 0)|ARR);
				buf[offset++] = (byte)(mode|code);
				if (len > 0)
					for (k = 0; k < ints.length; k++)
						putParm((int)ints[k], len);
				break;
		}
	}

	/**
	 * Appends one item, the form chosen by nullmode: VMARK writes value, or treats a null value as
	 * AMARK; AMARK adds a null to the pending run of the same type and subtype; IMARK writes one
	 * null item with count 0 at once.
	 */
	public void putData(byte mode, byte nullmode, Object value, int subtype) {
		int k;
		byte b;

		if (value == null && nullmode == VMARK)
			nullmode = AMARK;
		if (nullmode == AMARK && mode == EXT)
			nullmode = IMARK;	//a run of EXT nulls would read as no run: its type is VMARK
		switch (nullmode) {
			case VMARK:
				// The pending run must be written before this item's type slot is taken, or the
				// run would land after it.
				forceNull();
				// The slot is taken before any growth; the inner putData's expand copies through
				// offset, which includes it, and the code returned is then stored there.
				k = offset++;
				b = putData(mode, value, subtype, 0);
				buf[k] = (byte)(mode|b);
				break;
			case AMARK:
				putNull(mode, (byte)subtype);
				break;
			case IMARK:
				forceNull();
				expand(1);
				buf[offset++] = (byte)(mode|FLAG_NULL|2);	//null marker
				if ((byte)(mode&MASK_TYPE) == DATETIME)
					buf[offset++] = (byte)subtype;
				break;
		}
	}

	/**
	 * Writes a value's parameter and data at offset and returns the length code for the caller to
	 * OR into the type byte. minRange above 0 forces the parameter to at least that many bytes,
	 * which putArr uses to give elements one width. Each known type expands for its worst case
	 * before writing.
	 */
	byte putData(byte mode, Object value, int subtype, int minRange) {
		int[] ints;
		byte b;

		switch (mode) {
			case BIT:
				byte[] bits = (byte[])value;
				expand(MINEXPAND+bits.length);
				// The parameter is (bytes-1)*8 + subtype, so the round trip holds for subtype 1..8
				// bits used in the last byte; an empty array writes 0.
				b = (byte)putParm(bits.length == 0 ? (long)0 : ((long)(bits.length-1)<<3)+subtype, minRange);
				System.arraycopy(value, 0, this.buf, offset, bits.length);
				offset += bits.length;
				break;
			case CHAR:
			case VCHAR:
			case NUMERIC:
				String str = (String)value;
				expand(MINEXPAND+str.length());
				b = putParm(str.length(), minRange);
				// This getBytes keeps only the low eight bits of each char, matching the
				// one-byte-per-char read in getData.
				str.getBytes(0, str.length(), this.buf, offset);
				offset += str.length();
				break;
			case TINYINT:
			case SMALLINT:
			case INT:
			case BIGINT:
				expand(MINEXPAND);
				if (value instanceof Long)
					b = putParm(((Long)value).longValue(), minRange);
				else if (value instanceof Integer)
					b = putParm(((Integer)value).intValue(), minRange);
				else if (value instanceof Short)
					b = putParm(((Short)value).shortValue(), minRange);
				else if (value instanceof Byte)
					b = putParm(((Byte)value).byteValue(), minRange);
				else
					b = 0;
				break;
			case FLOAT:
			case DOUBLE:
				expand(MINEXPAND);
				// The bit pattern is the parameter, so 0.0, whose bits are all zero, takes code 2
				// and no bytes.
				if (value instanceof Double)
					b = putParm(Double.doubleToLongBits(((Double)value).doubleValue()), minRange);
				else if (value instanceof Float)
					b = putParm(Double.doubleToLongBits((double)((Float)value).floatValue()), minRange);
				else
					b = 0;
				break;
			case DATETIME:
				// The subtype goes in the parameter, then the ints that subtype needs, the same
				// sizes getData reads.
				expand(16+MINEXPAND);	//maximum for datetime
				b = putParm((byte)subtype, minRange);
				ints = (int[])value;
				putInt(ints[0], buf, offset);
				offset += 4;
				switch ((byte)subtype) {
					case DATE:
					case TIME:
					case DAYSECOND:
					case HOURSECOND:
					case MINUTESECOND:
					case SECOND:
						putInt(ints[1], buf, offset);
						offset += 4;
						break;
					case TIMESTAMP:
					case TIMETZ:
						putInt(ints[1], buf, offset);
						putInt(ints[2], buf, offset+4);
						offset += 8;
						break;
					case TIMESTAMPTZ:
						putInt(ints[1], buf, offset);
						putInt(ints[2], buf, offset+4);
						putInt(ints[3], buf, offset+8);
						offset += 12;
						break;
				}
				break;
			case WCHAR:
			case WVCHAR:
				String tmpstr = (String)value;
				expand(MINEXPAND+2*tmpstr.length());
				b = putParm(2*tmpstr.length(), minRange);
				putString(tmpstr, buf, offset);
				offset += 2*tmpstr.length();
				break;
			case BLOB:
				int blen = ((byte[])value).length;
				expand(MINEXPAND+blen);
				b = putParm(blen, minRange);
				System.arraycopy(value, 0, buf, offset, blen);
				offset += blen;
				break;
			case EXT:
				expand(MINEXPAND);
				b = putParm(subtype, minRange);
				break;
			default:
				b = 0;
				break;
		}
		return b;
	}

	public static void putInt(int i, byte[] b, int j) {
		b[j] = (byte)(i>>24);
		b[j+1] = (byte)(i>>16);
		b[j+2] = (byte)(i>>8);
		b[j+3] = (byte)i;
	}

	public static void putLong(long lo, byte[] b, int i) {
		b[i] = (byte)(lo>>56);
		b[i+1] = (byte)(lo>>48);
		b[i+2] = (byte)(lo>>40);
		b[i+3] = (byte)(lo>>32);
		b[i+4] = (byte)(lo>>24);
		b[i+5] = (byte)(lo>>16);
		b[i+6] = (byte)(lo>>8);
		b[i+7] = (byte)lo;
	}

	/**
	 * Counts one more null into the pending run. A null of another type or subtype first flushes
	 * the current run, so a run always holds one type and subtype; forceNull or expand writes it
	 * later.
	 */
	void putNull(byte mark, byte subType) {
		if (markType != mark || this.subType != subType) {
			if (markType != VMARK)
				forceNull();
			markCount = 0;
			markType = mark;
			this.subType = subType;
		}
		markCount++;
	}

	/**
	 * End of the narrowing chain: with minRange 0, the values 0..3 go into the length code (0 as
	 * code 2, 1..3 as codes 4..6); otherwise, negatives included, one byte is written with code 0.
	 */
	byte putParm(byte i, int minRange) {
		byte b;

		if (minRange < 1 && i >= 0 && i < 4) {
			if (i == 0)
				b = 2;	//zero needs no data bytes
			else
				b = (byte)(i+3);
		}
		else {
			b = 0;
			buf[offset++] = i;
		}
		return b;
	}

	/**
	 * Writes a type byte and parameter; the slot is reserved first because the length code is
	 * known only after the parameter is written.
	 */
	void putParm(byte mode, long lo) {
		int i;
		byte b;

		i = offset++;
		b = (byte)(mode|putParm(lo, 0));
		buf[i] = b;
	}

	/**
	 * Each putParm overload writes at its own width unless minRange is below that width and the
	 * value fits the next narrower signed type, when it hands down: 300 goes int to short, is too
	 * big for a byte, and takes two bytes with code 1. minRange 4 stops at int, so 300 then takes
	 * four bytes with code 3.
	 */
	byte putParm(int i, int minRange) {
		byte b;

		// The masked bits are 0 or all ones exactly when i lies in -32768..32767.
		if (minRange < 4 && ((i&0xffff8000) == 0 || (i&0xffff8000) == (int)0xffff8000))
			b = putParm((short)i, minRange);
		else {
			b = 3;
			putInt(i, buf, offset);
			offset += 4;
		}
		return b;
	}

	byte putParm(long lo, int minRange) {
		byte b;

		if (minRange < 8 && ((lo&0xffffffff80000000L) == 0 || (lo&0xffffffff80000000L) == 0xffffffff80000000L))
			b = putParm((int)lo, minRange);
		else {
			b = 7;
			putLong(lo, buf, offset);
			offset += 8;
		}
		return b;
	}

	byte putParm(short i, int minRange) {
		byte b;

		if (minRange < 2 && ((short)(i&0xff80) == 0 || (short)(i&0xff80) == (short)0xff80))
			b = putParm((byte)i, minRange);
		else {
			b = 1;
			putShort(i, buf, offset);
			offset += 2;
		}
		return b;
	}

	/**
	 * Starts an item whose data the caller writes into buf: writes type and a length for size,
	 * returns where the data starts, and moves offset back to the type byte; setReserve must
	 * follow with the real size. expand runs first, so a pending null run lands before this item.
	 * The length keeps the width picked for size, so the real size must fit it, and a reserved
	 * size of 0..3, held in the code, is not rewritten.
	 */
	public int putReserve(byte type, int size) {
		int j;

		expand(9+size);
		j = offset++;
		type |= putParm(size, 0);
		size = offset;
		offset = j;
		buf[j] = type;
		this.type = type;
		return size;
	}

	public static void putShort(int i, byte[] b, int j) {
		b[j] = (byte)(i>>8);
		b[j+1] = (byte)i;
	}

	/**
	 * A null s is written as a null, since putData treats a null value under VMARK as AMARK.
	 */
	public void putString(String s) {
		putData(VCHAR, VMARK, (Object)s, 0);
	}

	/**
	 * Writes each char as two big-endian bytes; b needs 2*s.length() bytes from i.
	 */
	public static void putString(String s, byte[] b, int i) {
		char c;
		int len;

		len = s.length();
		for (int k = 0; k < len; k++, i+=2) {
			c = (char)s.charAt(k);
			b[i] = (byte)(c>>8);
			b[i+1] = (byte)c;
		}
	}

	/**
	 * Signed bytes needed for a value: 1, 2, 4, or 8 for a long; range(200) is 2 since 200 is
	 * outside -128..127. Unlike putParm, the 0..3 codes are ignored.
	 */
	int range(int i) {
		return ((i&0xffff8000) == 0 || (i&0xffff8000) == (int)0xffff8000) ? range((short)i) : 4;
	}

	int range(long lo) {
		return ((lo&0xffffffff80000000L) == 0 || (lo&0xffffffff80000000L) == 0xffffffff80000000L) ?
			range((int)lo) : 8;
	}

	int range(short i) {
		return ((short)(i&0xff80) == 0 || (short)(i&0xff80) == (short)0xff80) ? 1 : 2;
	}

	/**
	 * Switches from writing to reading: getSize flushes any run and fixes size, then cursor and
	 * run state go back to the start. Returns whether any item is present.
	 */
	public boolean reset() {
		getSize();
		offset = type = mark = markType = 0;
		return more();
	}

	public void setLink(Linkable link) {
		this.link = link;
	}

	/**
	 * Adopts a received header and body for reading; only the first size bytes of buf count, and
	 * the header's length field is not read. For an empty body extent is 0, so a later write
	 * allocates a new array instead of using the one passed in.
	 */
	public void setMsg(byte[] hdr, byte[] buf, int size) {
		this.op = getShort(hdr, HDR_OP);
		this.id = getInt(hdr, HDR_ID);
		this.flag = getInt(hdr, HDR_FLAG);
		this.sess = getInt(hdr, HDR_SESS);
		this.buf = buf;
		this.size = size;
		extent = size == 0 ? 0 : buf.length;
		offset = 0;
	}

	/**
	 * Steps over the type byte and rewrites the length at the reserved width, since (type&7)+1
	 * gives minRange 1, 2, 4 or 8 for codes 0, 1, 3 and 7, then skips the data.
	 */
	public void setReserve(int size) {
		offset++;
		if (rangeTab[type&7] > 0)
			putParm(size, (type&7)+1);
		offset += size;
	}

	/**
	 * Gives the low len hex digits of val, zero-padded; -1 with len 2 gives "ff", since only low
	 * nibbles are taken.
	 */
	public String toHex(long val, int len) {
		char[] cbuf;

		cbuf = new char[len];
		while (len-- > 0) {
			cbuf[len] = "0123456789abcdef".charAt((int)(val&0xf));
			val >>= 4;
		}
		return new String(cbuf);
	}

	/**
	 * Shows the larger of offset and size without calling getSize, so printing does not flush a
	 * pending run.
	 */
	public String toString() {
		return "Msg:"+op+","+id+","+flag+","+sess+"["+(offset > size ? offset : size)+"]";
	}
}
