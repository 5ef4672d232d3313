package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

import java.util.Vector;

/**
	Log stream processor in server.
 */

public class DBLogStream implements RowStream {

	/** Type codes
	  */

public static final byte	TYPE_IMMEDIATE	= 0x08,	// length in (value & 7)
							TYPE_INT		= 0x10,
							TYPE_FLOAT		= 0x18,
							TYPE_DATE		= 0x20,
							TYPE_TIME		= 0x28,
							TYPE_TIME_TZ	= 0x30,
							TYPE_TIMESTAMP	= 0x38,
							TYPE_TIMESTAMP_TZ=0x40,
							TYPE_YEAR		= 0x48,
							TYPE_YEAR_MONTH	= 0x50,
							TYPE_MONTH		= 0x58,
							TYPE_DAY		= 0x60,
							TYPE_DAY_HOUR	= 0x68,
							TYPE_DAY_MINUTE	= 0x70,
							TYPE_DAY_SECOND	= 0x78,
							TYPE_HOUR		= (byte)0x80,
							TYPE_HOUR_MINUTE= (byte)0x88,
							TYPE_HOUR_SECOND= (byte)0x90,
							TYPE_MINUTE		= (byte)0x98,
							TYPE_MINUTE_SECOND=(byte)0xa0,
							TYPE_SECOND		= (byte)0xa8,

							TYPE_DIRECT		= (byte)0xb0,
							TYPE_DECIMAL	= (byte)0xb8,
							TYPE_CHAR		= (byte)0xc0,
							TYPE_CHAR_W		= (byte)0xc8,
							TYPE_BINARY		= (byte)0xd0,
							TYPE_INDIRECT	= (byte)0xd8,
							TYPE_VARCHAR	= (byte)0xe0,
							TYPE_VARCHAR_W	= (byte)0xe8,
							TYPE_VARBINARY	= (byte)0xf0,
							TYPE_MASK		= (byte)0xf8;
public static final int		TYPE_SHIFT		= 0x08;

public static final byte	MOD_1 			= 0,
							MOD_2 			= 1,
							MOD_4 			= 2,
							MOD_8 			= 3,
							MOD_12			= 4,
							MOD_16			= 5,
							MOD_MARK		= 6,
							MOD_AMARK		= 6,
							MOD_IMARK		= 7,
							MOD_MASK		= 0x07;

	/** Log type descriptor by column type group (type>>4) and subtype (type&0xf).
	  */

protected static final byte[][] typeTab = {
/*		other						*/	{0,0,TYPE_VARBINARY,TYPE_VARBINARY},
/*		integers					*/	{0,TYPE_INT|MOD_1,TYPE_INT|MOD_2,TYPE_INT|MOD_4,TYPE_INT|MOD_8},
/*		floats						*/	{0,TYPE_FLOAT|MOD_4,TYPE_FLOAT|MOD_8},
/*		decimal						*/	{0,TYPE_DECIMAL|MOD_1},
/*		characters					*/	{0,TYPE_CHAR,TYPE_VARCHAR,TYPE_CHAR_W,
										   TYPE_VARCHAR_W,TYPE_VARCHAR,TYPE_VARCHAR_W},
/*		date						*/	{0,TYPE_DATE|MOD_8},
/*		time, time tz				*/	{0,TYPE_TIME|MOD_8,TYPE_TIME_TZ|MOD_12},
/*		timestamp, timestamp tz		*/	{0,TYPE_TIMESTAMP|MOD_12,TYPE_TIMESTAMP_TZ|MOD_16},
/*		year-month intervals		*/	{0,TYPE_MONTH|MOD_4,TYPE_YEAR|MOD_4,TYPE_YEAR_MONTH|MOD_4},
/*		day-time intervals			*/	{0,TYPE_SECOND|MOD_8,TYPE_MINUTE|MOD_4,TYPE_MINUTE_SECOND|MOD_8,
										 TYPE_HOUR|MOD_4,0,TYPE_HOUR_MINUTE|MOD_4,TYPE_HOUR_SECOND|MOD_8,
										 TYPE_DAY|MOD_4,0,0,0,TYPE_DAY_HOUR|MOD_4,0,
										 TYPE_DAY_MINUTE|MOD_4,TYPE_DAY_SECOND|MOD_8},
/*		direct						*/	{0}
};

	// Value size by modifier; marks carry no value.
public static final int []MOD_TO_SIZE = {1,2,4,8,12,16,0,0};


	/** Constants.
	  */

public static final int SIZEPRE			= 17, 			// # data bytes in pre
						SIZEREC			= 48,			// # bytes/record
						PRE_SIZE 		= 0,			// offset to buf size
						PRE_REC 		= 4, 			// offset to first record
						PRE_GEN			= 8, 			// offset to gen
						PRE_FLAG		= 16, 			// offset to flag
						FLAG_ABORT		= 0x01;			// flag: aborting

public static final int	MASK_DATA		= 0x300,		// row data op bits

						WRITE			= 1,			// put logs
						READFORWARD		= 2,			// get next log
						READBACKWARD	= 3,			// get prior log
						WRITERESTORE	= 4;			// restore log pos



	/** Variables.
	  */

protected long				bufLen	= 0,		// length of buffer
							ctl1, ctl2,			// control values
							trans,				// transaction value
							id,					// identifier value
							sequence,			// statement sequences #
							gen;				// sequence fence

protected byte				flag;				// flags
protected int				op = 0,				// op code
							logDisp = 0,		// displacement in block
							dir 		= 0,	// log direction flag
							hdrSize,			// header size
							blockSize,			// block size
							limit, disp 	= 0,// limit, pos log in blk
							recDisp 		= 0;// record pos in block
protected DBBlockStream		stream			= null;// block stream
protected byte [] data 		= null;

private byte []work;
protected byte []descr		= new byte[9];

	/** Advance position in block, moving to the next block as needed.
	  * @return 		true if block data available.
	  */

public boolean advance(int size)
	throws DBException
{
	// A size of 0 only checks and refills the block; it does not move the position.
	disp += size;

	if (dir == WRITE) {
		// A write block is full once disp reaches blockSize; its data length is saved before the
		// next block is fetched. The new block's remaining space is recorded at hdrSize+4.
		if (blockSize - disp <= 0) {

			// Save block length.

			Value.putInt(disp-(hdrSize+SIZEPRE), data, hdrSize);

			// Get next write block.

			data = stream.getNextWrite(sequence);
			disp = hdrSize+SIZEPRE;
			Value.putInt(blockSize - disp, data, hdrSize+4);
		}
	} else {
		// A read block ends at limit, its stored data length plus the prefix; data stays null
		// after the last block, which makes this return false.
		if (disp >= limit) {
			data = stream.getNextRead();
			disp = hdrSize+SIZEPRE;

			if (data != null)
				limit = Value.getInt(data, hdrSize) + disp;
		}
	}
	return data != null;
}

	/** Get a work buffer of at least given size.
	 */

protected byte []byteBuffer(int size)
{
	byte []buf;

	// A single buffer is reused and only grows, so its contents are overwritten by the next call.
	if (work == null || work.length < size)
		this.work = buf = new byte[size];
	else buf = work;

	return buf;
}

	/** Get ctl1.
	  * @return 		control value
	  */

public long getCtl1()
{
	return ctl1;
}

	/** Get ctl2.
	  * @return 		second control value
	  */

public long getCtl2()
{
	return ctl2;
}

	/** Get current block data.
	 */

public byte[] getData()					{ return data; }

	/** Get current block data, failing if none.
	 */

protected byte[] getDirect()
	throws LogStreamException
{
	if (data != null)
		return data;
	throw new LogStreamException();
}

	/** Return flag.
	 *  @return 	state flag
	 */

public byte getFlag()
{
	return flag;
}

	/** Get integer value from descriptor in buffer.
	  */

protected long getInt()
	throws DBException, LogStreamException
{
	long ret = 0;
	// The descriptor byte must be read before advancing, since advance may swap the block.
	byte mark = getDirect()[disp];

	if (advance(1))
		return getSize(mark);
	throw new LogStreamException();
}

	/** get all log values from current position.
	  * @return 		all log values in order
	  */

public byte[][] getLog()
	throws DBException
{
	Vector items = new Vector();
	try {
		// A zero mark ends the record; each item is a byte array, or null for a mark or amark.
		for (byte mark; (mark = getDirect()[getOffset()]) != 0 && advance(1);){
			byte []buf;
			if ((mark & MOD_MASK) < MOD_MARK) { // value present
				int size =
					(mark&0xff) < (TYPE_DIRECT&0xff) ?
					MOD_TO_SIZE[mark&MOD_MASK] :
					(int)getSize(mark);
				buf = new byte[size];
				getSlice(buf, 0, size);
			} else  buf = null;				// mark or amark
			items.addElement(buf);
		}
	} catch (LogStreamException e) {
		return null;
	}

	// Copy values to array.

	byte [][]vals = new byte[items.size()][];
	items.copyInto(vals);

	// Restore block

	if (dir == READBACKWARD)
		data = stream.restorePriorRead();
	return vals;

}

	/** Load values into a table (via table put values).
	  * @param 		table			table to load values into from log
	  * @param 		key				true if keyed or false unkeyed.
	  * @return 		true if log entry has row data that was loaded.
	  */

public boolean getLog(DBTable table, boolean key)
	throws DBException
{
	// Bit 0x100 marks keyed row data and 0x200 unkeyed; only the bit matching the key argument
	// counts.
	boolean log = (op&MASK_DATA&(key?0x100:0x200)) != 0;

	try {
		if (log) {
			byte []buf = table.putBuffer();
			ColDescr []cols = table.getMeta().cols;

			for (int i = 0; i < cols.length; i++) {

				// Get descriptor and value pointer.

				ColDescr col = cols[i];
				byte mark = getDirect()[getOffset()];
				int disp = table.getDisp(col.disp);

				// Case on data type.

				if (mark == 0 || !advance(1))
					table.putValue(
						new ValueDescr(col.type, (byte)2),
						disp, 0);

				else if ((mark & MOD_MASK) < MOD_MARK) {// value present

					// Value held in the row.
			
					if ((mark&0xff) < (TYPE_INDIRECT&0xff)) {
						int size = (mark&0xff) < (TYPE_DIRECT&0xff)?
									MOD_TO_SIZE[mark&MOD_MASK] :
									(int)getSize(mark);
						byte []tmp;
						if (buf == null) {
							(tmp = byteBuffer(size+1))[0] = 0;
							getSlice(tmp, 1, size);
							table.putValue(
								new ValueDescr(col.type, tmp, 0, size+1),
								disp, 0);
						} else {
							buf[disp] = 0;
							getSlice(buf, disp+1, size);
						}

					// Value held through an object locator.

					} else {
						long size = getSize(mark);
						byte []tmp = new byte[(int)size];
						getSlice(tmp, 0, (int)size);
						table.putValue(
							new ValueDescr(col.type,
										   new DBObjLocator(table.stnt.session, tmp)),
							disp, 0);
					}
				} else 									// mark or amark
					table.putValue(
						new ValueDescr(
							col.type,
							(mark&MOD_MASK) == MOD_MARK ? (byte)2 :
														(byte)4),
						disp, 0);
			}

		// Restore block

		if (dir == READBACKWARD)
			data = stream.restorePriorRead();

		}
	} catch (LogStreamException e) {
		log = false;
	}
	return log;
}

	/** Get offset of log position
	  * @return 	offset
	  */

public int getOffset()
{
	return disp;
}

	/** Get op code.
	  * @return 		op code from log entry.
	  */

public int getOp()
{
	return op;
}

	/** Get remaining bytes in current block
	  * @return 	bytes remaining
	  */

public int getRemaining()
{
	return blockSize-disp;
}

	/** Get value of size item.
	  */

protected long getSize(byte type)
	throws DBException, LogStreamException
{
	long size = 0;

	switch (type & MOD_MASK) {
	case MOD_1:
		size = getDirect()[disp];
		if (!advance(1))
			throw new LogStreamException();
		break;
	case MOD_2:
		if (getSlice(descr, 0, 2))
			size = Value.getShort(descr, 0);
		break;

	case MOD_4:
		if (getSlice(descr, 0, 4))
			size = Value.getInt(descr, 0);
		break;

	case MOD_8:
		if (getSlice(descr, 0, 8))
			size = Value.getLong(descr, 0);
		break;

	case MOD_12:
		break;

	}
	return size;
}

	/** Copy the next slice.
	 *	@param 		buf				buffer to fill.
	 *	@param 		disp			offset in buffer to place.
	 *	@param 		len				length requested.
	 *	@return 	true if len actually returned.
	 */

protected boolean getSlice(byte[] buf, int disp, int len)
	throws DBException
{
	for (;;) {
		// Copying may cross blocks; this returns false when the stream runs out before len bytes
		// are read, leaving a partial copy in buf. A null buf skips bytes.
		if (this.disp >= limit) {								// new buffer
			if ((data = stream.getNextRead()) == null)
				return false;
			this.disp = hdrSize+SIZEPRE;
			limit = Value.getInt(data, hdrSize)+this.disp;
		}

		int actu = limit - this.disp;

		// A len of 0 returns only once a block with data is loaded, so this also refills a
		// finished block.
		if (actu > len) {
			if (len == 0)
				return true;
			actu = len;
		}
		if (buf != null) {
			Value.move(buf, disp, data, this.disp, actu);
			disp += actu;
		}
		this.disp += actu;
		len -= actu;
	}
}

	/** Get transaction ID.
	  * @return		transaction ID
	  */

public long getTrans()
{
	return trans;
}

	/** Log row.
	  * @param 		row 			data to log
	  * @param 		ctl1			control 1 of row
	  * @param 		ctl2			control 2 of row
	  * @param 		op				op to log
	  * @param 		trans			transaction value
	  * @param 		id				id value
	  * @param 		seq				sequence number
	  */

public void log(RowSource row, long ctl1, long ctl2, int op,
				long trans, long id, long seq)
	throws DBException
{
	sequence = seq;
	logHdr(op, ctl1, ctl2, trans, id);	// write the header
	if ((op & MASK_DATA) != 0)
		row.putRow(this, (op&0x100) != 0);
	logEnd();
}

	/** Log control record
	  * @param 		c1			control 1
	  * @param 		c2			control 2
	  * @param 		op			log operation code
	  * @param 		trans		transaction id
	  * @param 		id			identifier
	  * @param 		buf			buffers to write
	  * @param 		name		names of buffers
	  * @param 		seq			initial sequence number
	  */

public void logCtl(long c1, long c2, int op,
				   long trans, long id, byte [][]buf, String []name,
				   long seq)
	throws DBException
{
	sequence = seq;						// set sequence number
	logHdr(op, c1, c2, trans, id);		// one off header

	for (int i = 0; i < name.length; i++) {
		int size = name[i].length();
		putDescr(TYPE_VARBINARY, size);
		byte []tmp = byteBuffer(size);
		name[i].getBytes(0, size, tmp, 0);
		putSlice(tmp, 0, size);
	}

	for (int i = 0; i < buf.length; i++) {
		int size = buf[i].length;
		putDescr(TYPE_VARBINARY, size);
		putSlice(buf[i], 0, size);
	}
	logEnd();
}

	/** End log record.
	  */

protected void logEnd()
{

	// Put end of record. Change the length of the record if possible.

	data[disp++] = 0;
	// PRE_REC keeps the offset of the first record starting in the block; it is only lowered, so a
	// record continued from the prior block keeps the value set at block start. The block length
	// at hdrSize is updated after every record.
	int size = disp - (hdrSize+SIZEPRE);
	if (Value.getInt(data, PRE_REC+hdrSize) >= size)
		Value.putInt(size, data, PRE_REC+hdrSize);
	Value.putInt(size, data, hdrSize);
	recDisp = disp;
}

	/** Put header of log entry.
	  * @param 		op				op of entry
	  * @param 		ctl1			control 1 of entry
	  * @param 		ctl2			control 2 of entry
	  * @param 		trans			transaction id
	  * @param 		id				statement id 
	  */

protected void logHdr(int op, long ctl1, long ctl2, long trans, long id)
	throws DBException
{

	// Start a new write block if needed.

	if (dir != WRITE || data == null || recDisp == blockSize) {
		dir = WRITE;
		data = stream.getNextWrite(sequence);
		recDisp = disp = hdrSize+SIZEPRE;
		Value.putInt(0, data, hdrSize+PRE_REC);
	}
stream.tracel(
	"put:op="+Integer.toHexString(op)+
	" ctl="+Long.toHexString(ctl1)+","+Long.toHexString(ctl2)+
	" seq="+sequence+" disp="+disp+" recDisp="+recDisp);

	// Add descriptors to log entries.

	putDescr(TYPE_INT, op);
	putDescr(TYPE_INT, ctl1);
	putDescr(TYPE_INT, ctl2);
	putDescr(TYPE_INT, trans);
	putDescr(TYPE_INT, id);
}

	/** Put integer value into descriptor.
	  */

protected void putDescr(byte mode, long value)
	throws DBException
{
	// Picks the smallest width whose sign extension reproduces the value: the upper 33 bits must
	// all be 0 or all be 1 to fit 4 bytes. Example: -1 fits in 1 byte, 200 needs 2 bytes, 40000
	// needs 4 bytes.
	if ((value & 0xffffffff80000000L) != 0 &&
		(value & 0xffffffff80000000L) != 0xffffffff80000000L) {

		// Value needs all 8 bytes.

		descr[0] = (byte)(mode|MOD_8);
		Value.putLong(value, descr, 1);
		putSlice(descr, 0, 9);
		return;
	}

	int ivalue = (int)(value & 0xffffffffL);

	if ((ivalue & 0xffff8000) != 0  &&
		(ivalue & 0xffff8000) != 0xffff8000) {
		descr[0] = (byte)(mode|MOD_4);
		Value.putInt(ivalue, descr, 1);
		putSlice(descr, 0, 5);
		return;
	}

	// Same test at 16 and 8 bits: 0x7f and -128 fit MOD_1, while 0x80 needs MOD_2.
	int svalue = ivalue & 0xffff;

	if ((svalue & 0xff80) != 0  &&
		(svalue & 0xff80) != 0xff80) {
		descr[0] = (byte)(mode|MOD_2);
		Value.putShort(ivalue, descr, 1);
		putSlice(descr, 0, 3);
		return;
	}

	descr[0] = (byte)(mode|MOD_1);
	descr[1] = (byte)(svalue & 0xff);
	putSlice(descr, 0, 2);
}

	/** Put descriptor.
	  * @param 		col 		column descriptor.
	  * @param 		mode 		null or update indicator
	  * @return 		true if value present
	  */

public boolean putDescr(ColDescr col, byte mode)
	throws DBException
{
	return putDescr(col, col.len-1, mode);
}

	/** Put descriptor.
	  * @param 		col 		column descriptor.
	  * @param 		len 		length of value
	  * @param 		mode 		null or update indicator
	  * @return 		true if value present
	  */

public boolean putDescr(ColDescr col, long len, byte mode)
	throws DBException
{
	boolean value = mode == 0;
	// Column type splits into group (high nibble) and subtype (low nibble); pairs with no entry in
	// typeTab give 0 or throw on a short row.
	byte type = typeTab[(col.type>>4)&0xf][col.type&0xf];

	if (value) {
		if ((type&0xff) < (TYPE_DIRECT&0xff)) {
			data[disp] = type;
			advance(1);
		} else
			putDescr(type, len);
	} else {
		// A non-zero mode writes a mark instead of a value: 2 gives MOD_MARK, any other gives
		// MOD_IMARK.
		data[disp]  = (byte)((type&~MOD_MASK) | (mode == 2 ?
											MOD_MARK : MOD_IMARK));
		advance(1);
	}

	return value;
}

	/** Put slice of bytes
	  */

public void putSlice(byte []buf, int disp, int len)
	throws DBException
{
	// Does nothing when disp is 0 or less, for example after resetLog(READFORWARD) set it to -1.
	if (this.disp > 0)								// if positioned in block
		for (;;) {
			int actu = blockSize - this.disp;		// size of data to move
			if (actu == 0) {
				Value.putInt(this.disp-(hdrSize+SIZEPRE), data, hdrSize);
				data = stream.getNextWrite(sequence);
				this.disp = hdrSize+SIZEPRE;
				actu = blockSize - this.disp;
				Value.putInt(actu, data, hdrSize+4);
			}
			if (actu > len) {
				if (len == 0)
					return;
				actu = len;
			}
			Value.move(data, this.disp, buf, disp, actu);
			disp += actu;
			this.disp += actu;
			len -= actu;
		}
}

	/** Put value
	  */

public void putValue(Value value, ColDescr col)
	throws DBException
{
	byte type = typeTab[(col.type>>4)&0x0f][col.type&0x0f];
	byte mark = value.getMark();

	if (mark == 0) {
		byte [] buf = null;
		int end = 0;

		// Fixed types below TYPE_DIRECT take byte 0 of toBytes as the type code; other in-row
		// types write a length descriptor and skip that byte, so size-1 bytes follow.
		if ((type&0xff) < (TYPE_INDIRECT&0xff)) {
			int size = col.len;
			byte []tmp = byteBuffer(size);
			value.toBytes(tmp, 0, col.len);
			if ((type&0xff) < (TYPE_DIRECT&0xff)) {
				tmp[0] = type;
				putSlice(tmp, 0, size);
			} else {
				putDescr(type, size-1);
				putSlice(tmp, 1, size-1);
			}

		} else switch (value.getType()) {
		case 3:
			buf = (byte [])value.getRaw();
			end = buf.length;
			break;

		case 2:
			try {
				DBLocator loc = (DBLocator)((ValueDescr)value).obj;
				long len;
				putDescr(type, len = loc.size());

				// Locator bytes are written straight into the block up to its free space; advance
				// moves to the next block when it is full.
				for (int off = 0; len > 0;) {
					int put = loc.toBytes(off, blockSize-disp, data, disp);
					off += put;
					len -= put;
					advance(put);
				}
			} catch (ServerException e) {
				throw new DBException(138, e.toString());
			}
			break;

		default:
			String str = value.toString();
			end = str.length();
			str.getBytes(0, end, buf = byteBuffer(end), 0);
			break;

		// Wide character types take two bytes per char, so a 5-char string gives a length of 10.
		case 67:
		case 68:
		case 70:
			String str2 = value.toString();
			end = str2.length()*2;
			Value.toBytesWide(str2, buf = byteBuffer(end), 0);
			break;

		}

		if (buf != null) {
			putDescr(type, end);
			putSlice(buf, 0, end);
		}
	} else {
		// A non-zero mark writes only the descriptor byte: mark 2 gives MOD_MARK and any other
		// gives MOD_IMARK.
		data[disp]  = (byte)((type&~MOD_MASK) | (mark == 2 ? MOD_MARK : MOD_IMARK));
		advance(1);
	}
}

	/** Reset log for given direction.
	  */

public void resetLog(int dir)
	throws DBException
{
	switch (dir) {
	case WRITE:
		data = null;
		break;

	case READFORWARD:
		data = null;
		// A disp of -1 lies below any first record offset, so the first scanLog jumps to the
		// block's first record.
		disp = -1;
		break;

	case READBACKWARD:
		data = stream.getPriorRead(); // read last

		//	Position at end of last record.
		if (data != null)
			limit = Value.getInt(data, hdrSize)+hdrSize+SIZEPRE;
		// Backward scanning starts from the end of the last block's data.
		recDisp = limit;
		break;

	case WRITERESTORE:
		dir = WRITE;
		data = stream.restoreNextWrite();
		// Writing resumes after the last record of the block.
		if (data != null)
			recDisp = disp = Value.getInt(data, hdrSize)+hdrSize+SIZEPRE;
		break;
	}
	this.dir = dir;
}

	/** Reset log for given direction.
	  * @param 	dir			restart direction.
	  * @param 	gen			fence value
	  */

public void resetLog(int dir, long gen)
	throws DBException
{
	resetLog(dir);
	setGen(gen);
}

	/** scanLog to next position and read header.
	  * @return		true if not at end
	  */

public boolean scanLog()
	throws DBException
{
	// Initialize for stream position.

	boolean ok = false;

	// Backward scan: each block's first record offset (PRE_REC) is the only entry point, so
	// records are walked forward from there until one ends exactly at rLimit; that record's start
	// becomes disp. If none qualifies, the prior block is tried with its full length as the limit.
	scan:
	switch (dir) {

	// Read forward in stream.

	case READFORWARD:
		if (data == null) {
			data = stream.getNextRead();
			if (data != null)
				limit = Value.getInt(data, hdrSize)+hdrSize+SIZEPRE;
		}

		// Okay if at fence value.

		if (ok = data != null && gen == Value.getLong(data, hdrSize+PRE_GEN)) {

			// A position before the block's first record start is inside a record continued from
			// the prior block, so it jumps straight to that first record instead of parsing
			// mid-record bytes.
			if (disp < Value.getInt(data, hdrSize+PRE_REC)+hdrSize+SIZEPRE) {
				disp = Value.getInt(data, hdrSize+PRE_REC)+hdrSize+SIZEPRE;
				ok = advance(0);
			} else while (ok) {
				byte mark = data[disp];				// get mark byte
				ok = advance(1);					// advance past byte

				if (ok && mark != 0) {
					long len = 0;

					if ((mark&0xff) < (TYPE_DIRECT&0xff))
						len = MOD_TO_SIZE[mark&MOD_MASK];
					else try{
						len = getSize(mark);
					} catch (LogStreamException e) {
						ok = false;
						break;
					}

					// Skips an operand that may span blocks; each new block's data starts at
					// hdrSize+SIZEPRE and its limit is its stored length plus that offset.
					for (;ok && len > 0;) {
						int lim = blockSize - disp;
						if (lim > len) {
							disp += len;
							break;
						}

						// Move to next block

						len -= lim;
						data = stream.getNextRead();
						disp = hdrSize+SIZEPRE;
						if (ok = data != null)
							limit = Value.getInt(data, hdrSize)+disp;
					}
				} else
					break;
			}
		}
		break;

	// Reading backwards.

	case READBACKWARD:

		//	Get the current block and keep the scan limit within it.

		data = stream.restorePriorRead();
		if (data != null)
			limit = Value.getInt(data, hdrSize)+hdrSize+SIZEPRE;
		// recDisp holds the start of the record returned last time, so scanning stops before it;
		// capped at limit so a stale recDisp from another block cannot run past this block's data.
		int rLimit = recDisp > limit ? limit : recDisp;

		while (data != null && gen == Value.getLong(data, hdrSize+PRE_GEN)) {

			// Scan forward from the first record of the block to find the
			// record ending at the limit, then position at its start.

			disp = Value.getInt(data, hdrSize+PRE_REC)+hdrSize+SIZEPRE;

			if (disp < rLimit)
				for (;;) {
					int start = disp;				// start of current record
					for (;;) {
						byte mark = data[disp++];
						findend: {
							if (mark == 0) {

								// End of record; go to next unless at limit.

								if (!(ok = disp == rLimit))
									break;

							// Add length of operand.

							} else {
								long len = MOD_TO_SIZE[mark&MOD_MASK];
								if ((mark&0xff) >= (TYPE_DIRECT&0xff)) {
									if (ok = disp+len >= rLimit)
										break findend;
									try {
										len = getSize(mark);
									} catch (LogStreamException e) {
										break findend;
									}
								}
								if (!(ok = disp+len >= rLimit)) {
									disp += len;
									continue;
								}
							}
						}
						disp = start;
						break scan;
					}
				}

			// Nothing before the limit in this block; go to prior block.

			data = stream.getPriorRead();
			if (data != null)
				rLimit = limit = Value.getInt(data, hdrSize)+hdrSize+SIZEPRE;
		}
		break;
	}

	// The header is read at the record start, and recDisp keeps that start for the next backward
	// step.
	if (ok) {
		recDisp = disp;
		try {
			op = (int)getInt();
			ctl1 = getInt();
			ctl2 = getInt();
			trans = getInt();
			id = getInt();
			flag = data[hdrSize+PRE_FLAG];
			ok = data != null;
		} catch (LogStreamException e) {
			ok = false;
		}
	}
	// op is cleared on failure so later getLog calls load no row data.
	if (!ok)
		op = 0;
	return ok;
}

	/** Set block stream 
	  * @param 		stream  		stream to read or write from.
	  * @param 		headerSize 		size of header before log record.
	  * @param 		blockSize 		total size of a block.
	  */

public void set(DBBlockStream stream, int headerSize, int blockSize)
{
	this.stream = stream;
	this.hdrSize = headerSize;
	this.blockSize = blockSize;
}

	/** Set fence value.
	  * @param 		gen 			fence value.
	  */

public void setGen(long gen)
{
	this.gen = gen;
}
}
