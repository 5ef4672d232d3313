/*
 * Reads and writes table records whose variable-length columns live in 10-byte slots at the front
 * of each fixed-size record. Each value is kept inline, on a data page of the table file, or in a
 * separate object file. Record pointers pack a block number and an index as block * blkLen +
 * index; fetch, fetchNext, append and reappend turn them into recDisp on the current page. Writes
 * are staged: putBuffer copies the on-page record into a working buffer, putValue changes fixed
 * columns there and caches variable ones in recValue, and update frees the old storage, writes new
 * locators and stores the record. Locator contents are read through getLocator, which leaves its
 * result in shared locator fields, so the public locator methods are synchronized.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

/** Table accessor for records with variable-length columns */
public class DBTableVariable extends DBTableBlock
{
    /** Current data page for variable-length records */
    public DBPageVariable dataPage;

    /** Data space of the object file */
    public String objDataSpace;

    /** Name of the object file */
    public String objFileName;
    /**
     * Number of variable-length columns; each owns a 10-byte slot in the record.
     */
    public int varCount;
    /**
     * Offset just past the last slot: byte 0 is the record's status byte and slots start at 1, so
     * 3 variable columns give 31; column offsets below it are variable-length.
     */
    public int varDisp;
    /**
     * Bytes per record on a data page, used as the stride after preSize when locating recDisp.
     */
    public int recLen;
    /**
     * Multiplier that packs a block number and an in-block index into one long, both for record
     * pointers and for data-page locators.
     */
    public int blkLen;

    /**
     * Pending values for variable-length columns, indexed by slot (column offset / 10); null means
     * the slot in rec is unchanged.
     */
    Value[] recValue;

    public int recAlloc;
    /**
     * Object-file page that getLocator reads and putLocator writes after the object file has
     * loaded or allocated it.
     */
    public DBPageObject objPage;

    protected DBMetaVariable meta = null;
    /**
     * Buffer and offset filled by getLocator and read by the locator methods right after it;
     * locatorSave holds an inline locator's 8 bytes as a 4-byte length, then data.
     */
    protected transient byte[] locatorBuf;
    protected transient long locatorOffset;
    protected transient byte[] locatorSave = new byte[8];

    /**
     * Leaves the layout fields unset; init fills them from the metadata passed in params[0].
     */
    public DBTableVariable() {
        dataPage = null;
        objPage = null;
    }

    public DBTableVariable(DBMetaVariable meta) {
        super(meta);
        dataPage = null;
        objPage = null;

        // Without object-file metadata, both object-file names stay null.
        this.objDataSpace = ( (meta.metaObject != null) ? meta.metaObject.
                             fileDataSpace : null);
        this.objFileName = ( (meta.metaObject != null) ? meta.metaObject.
                            fileName : null);
        this.blkLen = meta.blkl;
        this.recLen = meta.recl;
        this.varCount = meta.varCount;
        this.varDisp = 1 + varCount * 10;
        this.recAlloc = meta.recAlloc;
        this.recValue = new Value[varCount];

        this.meta = meta;
    }

    /**
     * Claims the slot at recDisp for recPtr and clears all its variable slots, so later frees in
     * update or purge find mark 0 and type 0 and release nothing. It then asks the statement for a
     * lock. On success it copies the slot into the working buffer with an empty cache; on refusal
     * it frees the slot again. The lock result is returned either way.
     */
    protected int append(long recPtr, boolean forUpdate) throws DBException {
        rec = null;
        curPtr = recPtr;
        Value.clear(page.data, recDisp + 1, varDisp - 1);
        int res = stnt.lock(this, forUpdate ? 462850 : 266241);
        if (res == 0) {
            page.fetch(recDisp, rec = data);
            Value.clear(recValue);
        } else {
            ( (DBFileVariable) file).free(this, curPtr, true);
        }
        return res;
    }

    /**
     * Allocates a fresh slot and derives its pointer: blkLen 4096, recLen 100, preSize 16, block 3
     * and recDisp 216 give index (216-16)/100 = 2 and recPtr 3*4096+2 = 12290.
     */
    protected int append(boolean forUpdate) throws DBException {
        recDisp = ( (DBFileVariable) file).alloc(this);
        long recPtr = page.blkPtr * blkLen +
                      ( (recDisp - ( (DBFileVariable) file).preSize) / recLen);
        return append(recPtr, forUpdate);
    }

    public void attach() throws DBException {
        // Attaches only once. The object-file data space is looked up only when object-file
        // metadata exists.
        if (file == null) {
            DBSystem.attach(stnt,
                            new DBImplVariable(stnt,
                    stnt.session.getDataSpace(meta.fileDataSpace,
                                              meta.id.typeTab), meta,
                    (meta.metaObject == null) ? null : stnt.session.
                    getDataSpace(meta.metaObject.fileDataSpace,
                                 meta.metaObject.id.typeTab),
                    meta.metaObject), this);
        }
    }

    /**
     * Positions recDisp on the record at recPtr. It returns 0 for a live record and 2 when the
     * page's first byte is -1. It returns 1 for block 0, for an index at or past the page's count
     * at byte 1, or for a status byte with its top bit set. Example: recPtr 12290 with blkLen 4096
     * loads block 3, anchor 2, recDisp 2*100+preSize.
     */
    protected int fetch(long recPtr, boolean forUpdate) throws DBException {
        int res = 0;
        rec = null;
        long datPtr = 0;
        int anchor = (int) (recPtr % blkLen);
        datPtr = recPtr / blkLen;
        if (datPtr > 0) {
            file.newPage(this, datPtr);
            if (page.data[0] == -1) {
                res = 2;
            } else {
                if (anchor < Value.getInt(page.data, 1)) {
                    recDisp = (anchor * recLen) +
                            ( (DBFileVariable) file).preSize;
                    // The mask keeps only the sign bit, so any negative status byte counts as no
                    // record.
                    if ( (page.data[recDisp] & ~ (byte) 127) != 0) {
                        res = 1;
                    }
                } else {
                    res = 1;
                }
            }
        } else {
            res = 1;
        }
        return res;
    }

    /**
     * Walks forward from the current pointer until fetchBase returns something other than 1; an
     * unpositioned accessor (curPtr 0) starts at file.blkLen.
     */
    public int fetchNext(boolean forUpdate) throws DBException {
        long recPtr;
        if (curPtr == 0) {
            recPtr = file.blkLen;
        } else {
            recPtr = curPtr + 1;
        }
        int res;
        while ( (res = fetchBase(recPtr, forUpdate)) == 1) {
            // Inside the page's record count it moves to the next index, otherwise to index 0 of
            // the next block: with blkLen 4096, recPtr 12295 becomes (12295+4096)/4096*4096 =
            // 16384.
            if ( (recPtr % blkLen) <
                Value.getInt(page.data, 1)) {
                recPtr += 1;
            } else {
                recPtr = ( (recPtr + blkLen) / blkLen) * blkLen;
            }
        }
        return res;
    }

    /**
     * Releases the storage behind the slot whose mark is at disp. Only mark 0 has storage, and its
     * locator type selects nothing (inline), data-page space, or an object; any other type raises
     * error 138. The nine bytes after the mark are cleared in every case, and the mark itself is
     * kept.
     */
    void freeLocator(byte[] buf, int disp) throws DBException {
        if (buf[disp++] == 0) {
            switch (buf[disp]) {
                case 0:
                    break;
                case 1:
                    ( (DBFileVariable) file).free(this,
                            Value.getLong(buf, 1 + disp), false);
                    break;
                case 2:
                    ( (DBFileVariable) file).freeObject(this,
                            Value.getLong(buf, 1 + disp));
                    break;
                default:
                    throw new DBException(138,
                                          file.fileName.toString());
            }
        }
        Value.clear(buf, disp, 9);
    }

    /**
     * Resolves a locator and returns the value length, leaving locatorBuf and locatorOffset on the
     * first data byte. Type 0 unpacks the 8 locator bytes into locatorSave. Type 1 loads data page
     * locator / blkLen and reads a 4-byte length at offset locator % blkLen. Type 2 loads an
     * object page whose length is the long at header offset 24.
     */
    protected long getLocator(byte locType, long locator) throws DBException {
        long locLen;
        switch (locType) {
            case 0:
                Value.putLong(locator, locatorBuf = locatorSave, 0);
                locatorOffset = 4;
                locLen = Value.getInt(locatorSave, 0);
                break;
            case 1:
                ( (DBFileVariable) file).newDataPage(this, locator / blkLen);
                locatorBuf = dataPage.data;
                locatorOffset = locator % blkLen;
                // An offset below the int at byte 9 of the data page is refused with error 137,
                // naming the locator and that bound in hex.
                if (locatorOffset < Value.getInt(locatorBuf, 9)) {
                    throw new DBException(137,
                                          "{" +
                                          Long.toHexString(locator) + "," +
                                          Integer.toHexString(Value.getInt(
                            locatorBuf, 9)) + "}" + file.fileName);
                }
                locLen = Value.getInt(locatorBuf, (int) locatorOffset);
                locatorOffset += 4;
                break;
            case 2:
                DBFileObject objFile = ( (DBFileVariable) file).objFile;
                if (objFile == null) {
                    throw new DBException(138,
                                          file.fileName.toString());
                }
                objFile.newPage(this, locator);
                locatorBuf = objPage.data;
                locatorOffset = 0;
                locLen = Value.getLong(objPage.hdr, 24);
                break;
            default:
                throw new DBException(138,
                                      file.fileName.toString());
        }
        return locLen;
    }

    public DBMeta getMeta() {
        return meta;
    }

    public int getRecl() {
        return recLen;
    }

    /**
     * Builds a Value over the column at offset colNo. With no working buffer it reads the page
     * image at recDisp, otherwise the buffer, where a value cached by putValue wins for types 2,
     * 69 and 70. Those types get a DBObjLocator only when the slot's mark is 0; other types in a
     * variable slot get ValueDescr(type, 2) without reading the slot.
     */
    public Value getValue(byte type, int colNo, int disp) {
        Value v;
        byte[] buf;
        if (colNo < varDisp) { // variable-length column stored as locator
            switch (type) {
                case 2:
                case 69:
                case 70:
                    if (rec == null) {
                        buf = page.data;
                        colNo += recDisp;
                    } else if ( (v = recValue[colNo / 10]) != null) {
                        // return cached object
                        break;
                    } else {
                        buf = rec;
                    }
                    byte tech = buf[colNo];
                    v = new ValueDescr(type, tech,
                                       (tech == 0)
                                       ? new DBObjLocator(this, buf, colNo + 1)
                                       : null);
                    break;
                default:
                    v = new ValueDescr(type, (byte) 2);
                    break;
            }
        } else {
            v = (rec == null)
                    ? new ValueDescr(type, page.data, colNo + recDisp,
                                     disp)
                    : new ValueDescr(type, rec, colNo,
                                     disp);
        }
        return v;
    }

    /**
     * Repeats the metadata constructor's layout setup for accessors created empty.
     */
    public void init(Object[] params) {
        super.init(params);

        this.meta = (DBMetaVariable) params[0];
        if (meta.metaObject != null) {
            this.objDataSpace = meta.metaObject.fileDataSpace;
            this.objFileName = meta.metaObject.fileName;
        }
        this.blkLen = meta.blkl;
        this.recLen = meta.recl;
        this.varCount = meta.varCount;
        this.varDisp = 1 + varCount * 10;
        this.recAlloc = meta.recAlloc;
        this.recValue = new Value[varCount];

    }

    /**
     * Synchronized because getLocator writes the shared locator fields.
     */
    public synchronized long locatorLength(byte locType, long locator) throws
            DBException {
        long locLen = getLocator(locType, locator);
        return locLen;
    }

    /**
     * Copies up to recLen bytes from byte pos of the value; this parameter hides the field of that
     * name. The count is clamped: length 10, pos 6, recLen 8 copies 4 and returns 4. At or past
     * the end, nothing is copied and the result is 0 or below.
     */
    public synchronized long locatorToBytes(byte locType, long locator,
                                            long pos, long recLen, byte[] buf,
                                            int offs) throws
            DBException {
        long len = getLocator(locType, locator) - pos;
        if (len < recLen) {
            recLen = len;
        }
        if (recLen > 0) {
            Value.move(buf, offs, locatorBuf, (int) (locatorOffset + pos),
                       (int) recLen);
        }
        return recLen;
    }

    /**
     * Copies the whole value, so buf needs that many bytes free from offs.
     */
    public synchronized long locatorToBytes(byte locType, long locator,
                                            byte[] buf, int offs) throws
            DBException {
        long bLen = getLocator(locType, locator);
        Value.move(buf, offs, locatorBuf, (int) locatorOffset, (int) bLen);
        return bLen;
    }

    /**
     * valueClass is the locator type for getLocator and locType the value type. Type 69 widens
     * each stored byte to a char with a zero high byte, 70 decodes through Value.wideString, and
     * any other type gives null.
     */
    public synchronized String locatorToString(byte locType, byte valueClass,
                                               long locator) throws
            DBException {
        long sLen = getLocator(valueClass, locator);
        switch (locType) {
            case 69:
                return new String(locatorBuf, 0, (int) locatorOffset,
                                  (int) sLen);
            case 70:
                return Value.wideString(locatorBuf, (int) locatorOffset,
                                        (int) sLen);
        }
        return null;
    }

    /**
     * Returns 1 when no page is loaded. Otherwise it frees every variable slot's storage from the
     * page image, then the record slot, and drops the working buffer.
     */
    protected int purge() throws DBException {
        if (page == null) {
            return 1;
        }
        int disp;
        for (disp = 1; disp < varDisp; disp += 10) {
            freeLocator(page.data, disp + recDisp);
        }
        ( (DBFileVariable) file).free(this, curPtr, true);
        rec = null;
        return 0;
    }

    /**
     * Copies the on-page record into the working buffer on the first write and empties the value
     * cache; later calls return the same buffer until rec is reset.
     */
    public byte[] putBuffer() {
        if (rec == null) {
            page.fetch(recDisp, rec = data);
            Value.clear(recValue);
        }
        return rec;
    }

    /**
     * Writes val into the slot at buf[disp]. A non-zero mark is stored alone with the locator
     * cleared. For mark 0 the byte length is computed per type, with two bytes per char for 67, 68
     * and 70. The value goes inline at 4 bytes or less, to an object above 256 bytes when an
     * object file exists, and to a data page when length + 4 fits blkLen + preSize. Otherwise the
     * slot gets mark 2 and nothing is stored.
     */
    protected void putLocator(Value val, byte[] buf, int disp) throws
            DBException {
        byte type = val.getMark();
        if ( (buf[disp] = type) != 0) {
            Value.clear(buf, disp + 1, 9);
        } else {
            String sVal = null;
            byte[] bVal = null;
            int vLen;
            type = val.getType();

            switch (type) {
                case 2:
                    try {
                        vLen = ( (DBLocator)((ValueDescr)val).obj).size();
                    } catch (ServerException e) {
                        throw new DBException(138,
                                              e.toString());
                    }
                    break;
                case 3:
                    bVal = (byte[]) val.getRaw();
                    vLen = bVal.length;
                    break;
                case 67:
                case 68:
                case 70:
                    sVal = val.toString();
                    vLen = sVal.length() * 2;
                    break;
                default:
                    sVal = val.toString();
                    vLen = sVal.length();
                    break;
            }

            byte bufType;
            byte[] vBuf;
            int offs;
            // Inline layout: mark, type, 4-byte length at disp+2 and data at disp+6, filling the 8
            // locator bytes that getLocator type 0 unpacks.
            if (vLen <= 4) {
                // short value kept inside the record
                bufType = 0;
                vBuf = buf;
                Value.putInt(vLen, buf, disp + 2);
                offs = disp + 2 + 4;
            } else if (vLen > 256 &&
                       ( (DBFileVariable) file).objFile != null) {
                // large value kept in the object file
                bufType = 2;
                Value.putLong( ( (DBFileVariable) file).allocObject(this, vLen),
                              buf, disp + 2);
                offs = 0;
                vBuf = objPage.data;
            } else if (vLen + 4 >
                       blkLen + ( (DBFileVariable) file).preSize) {
                buf[disp] = 2;
                Value.clear(buf, disp + 1, 9);
                return;
            } else {
                // value kept on a data page of the table file
                bufType = 1;
                offs = ( (DBFileVariable) file).alloc(this, vLen);
                vBuf = dataPage.data;
                Value.putInt(vLen, vBuf, offs);
                // Packs page and offset as offset + blkPtr * blkLen, matching the / and % split in
                // getLocator.
                Value.putLong(offs + dataPage.blkPtr * blkLen, buf, disp + 2);
                offs += 4;
            }
            buf[disp + 1] = bufType;
            switch (type) {
                case 2:
                    try {
                          ( (DBLocator)((ValueDescr)val).obj).toBytes(vBuf, offs);
                    } catch (ServerException e)
                    {
                      throw new DBException(138, e.toString());
                    }
                    break;
                case 3:
                    Value.move(vBuf, offs, bVal, 0, vLen);
                    break;
                case 67:
                case 68:
                case 70:
                    Value.toBytesWide(sVal, vBuf, offs);
                    break;
                default:
                    // The deprecated String.getBytes keeps each char's low byte, matching the one
                    // byte per char counted above.
                    sVal.getBytes(0, vLen, vBuf, offs);
                    break;
            }
            // A data page is pushed only when the value landed on a page other than the record's
            // own; each flush holds the owning file's monitor.
            switch (bufType) {
                case 1:
                    if (page != dataPage) {
                        synchronized (file) {
                            dataPage.update();
                            file.cleanPage(dataPage);
                        }
                    }
                    break;
                case 2:
                    synchronized ( ( (DBFileVariable) file).objFile) {
                        ( (DBFileVariable) file).objFile.cleanPage(objPage);
                    }
                    break;
            }
        }
    }

    /**
     * Rereads varCount column values through save, with this table as both source and target, so
     * locator-backed values are replaced by copies before update stores them.
     */
    protected Value[] putRow() throws DBException {
        putBuffer();
        save(this, this, meta.cols, varCount);
        return null;
    }

    /**
     * Streams every column to stream, from the page image when fromRec is set, otherwise from the
     * working buffer, where values cached by putValue take precedence. A variable column with mark
     * 0 sends its length, then its bytes in chunks sized by the stream's free space: 10000 bytes
     * with 4096 free go as 4096, 4096 and 1808. Fixed columns send their first byte as an
     * indicator, then the other col.len - 1 bytes when putDescr accepts it.
     */
    public boolean putRow(RowStream stream, boolean fromRec) throws
            DBException {
        byte[] buf;
        int off;
        if (fromRec) {
            buf = page.data;
            off = recDisp;
        } else {
            buf = rec;
            off = 0;
        }
        for (int i = 0; i < meta.cols.length; i++) {
            ColDescr col = meta.cols[i];
            int disp = off + col.disp;
            if (col.disp < varDisp) {
                Value obj;
                if (fromRec || (obj = recValue[col.disp / 10]) == null) {
                    byte tech = buf[disp];
                    if (tech == 0) {
                        byte locType = buf[disp + 1];
                        long locator = Value.getLong(buf, disp + 2);
                        long locLen = locatorLength(locType, locator);
                        stream.putDescr(col, locLen, tech);
                        long offs = 0;

                        while (locLen > 0) {
                            int len = (int) locatorToBytes(locType, locator,
                                    offs, stream.getRemaining(), stream.getData(), stream.getOffset());
                            offs += len;
                            locLen -= len;
                            stream.advance(len);
                        }
                    } else {
                        stream.putDescr(col, 0, tech);
                    }
                } else {
                    stream.putValue(obj, col);
                }
            } else {
                if (stream.putDescr(col, buf[disp])) {
                    stream.putSlice(buf, disp + 1, col.len - 1);
                }
            }
        }
        return true;
    }

    /**
     * Variable columns are only cached until update stores them; fixed columns go straight into
     * the working buffer.
     */
    public void putValue(Value v, int colNo, int disp) {
        putBuffer();
        if (colNo < varDisp) {
            recValue[colNo / 10] = v;
        } else {
            v.toBytes(rec, colNo, disp);
        }
    }

    /**
     * Reuses the slot at recPtr only when it can be reallocated and locked; otherwise it appends a
     * fresh slot and returns that result.
     */
    public int reappend(long recPtr, boolean forUpdate) throws DBException {
        recDisp = ((int)(recPtr % blkLen))*recLen + ((DBFileVariable)file).preSize;
        if (!((DBFileVariable)file).realloc(this, recPtr/blkLen, recDisp) ||
            append(recPtr, forUpdate) != 0) {
            return append(forUpdate);
        }
        return 0;
    }

    /**
     * Copies n column values from one buffer to another. Each mark-0 value of type 2, 69 or 70
     * holding a DBLocator is replaced by the locator's copy for the statement's session, and a
     * ServerException becomes error 138. The first column is flagged by passing true.
     */
    public void save(Bufferable to, Bufferable from, ColDescr[] cols, int n) throws DBException {
        for (int i = 0; i < n; i++) {
            ColDescr col = cols[i];
            Value val = col.getValue(from, i==0);
            if (val.getMark() == 0) {
                switch (col.type) {
                  case 2:
                  case 69:
                  case 70:
                    Object obj = ((ValueDescr)val).obj;
                    if (obj instanceof DBLocator) {
                        try {
                            val = new ValueDescr(col.type, ((DBLocator)obj).copy(stnt.session, col.type));
                        } catch (ServerException e) {
                            throw new DBException(138, e.toString());
                        }
                    }
                }
            }
            col.putValue(to, val, i==0);
        }
    }

    /**
     * Returns 1 if putBuffer never ran. All old storage of changed slots is freed before any new
     * value is placed, and unchanged slots keep their locators. Status byte 0x40 is set before the
     * buffer is written to the page.
     */
    protected int update() throws DBException {
        if (rec == null) {
            return 1;
        }
        int disp;
        for (int i = 0; i < varCount; i++) {
            if (recValue[i] != null) {
                freeLocator(rec, 1 + i * 10);
            }
        }
        disp = 1;
        for (int i = 0; i < varCount; disp += 10, i++) {
            if (recValue[i] != null) {
                putLocator(recValue[i], rec, disp);
            }
        }
        rec[0] = 0x40;
        page.update(recDisp, rec);

        return 0;
    }
}
