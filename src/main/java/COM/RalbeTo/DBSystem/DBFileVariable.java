package COM.RalbeTo.DBSystem;

import java.io.File;

/**
  *  Variable length record file. Each page starts with a prefix holding
  *  the record count, deleted record count, bottom of variable data,
  *  free head, free size and free chain pointer, followed by fixed length
  *  record slots. Pages with available space are kept in free lists whose
  *  heads are stored in the file header, one list per size class.
  *  Object data is stored in a linked DBFileObject.
  */
public class DBFileVariable extends DBFileHeader
                            implements DBAccessor
{

  /** Prefix for numDataRecords. */
  public static final int PRE_NUM_RECS = 0x01;

  /** Prefix for numDeleted. */
  public static final int PRE_DEL_RECS = 0x05;

  /** Prefix for bottomVar. */
  public static final int PRE_BOTTOM_VAR = 0x09;

  /** Prefix for freeHead. */
  public static final int PRE_FREE_HEAD = 0x0d;

  /** Prefix for freeSize. */
  public static final int PRE_FREE_SIZE = 0x11;

  /** Prefix chain pointer. */
  public static final int PRE_CHAIN = 0x15;

  /** Prefix length. */
  public static final int PRE_SIZE = 0x1d;

  /** Indexes for free lists. */
  public static final int[] varPower = {16,32,64,128,256,512,1024,2048,4096,
                                        8192,16384,32768,65536,131072,262144,
                                        524288,1048576,2097152,4194304,8388608,
                                        16777216,33554432,67108864,134217728,
                                        268435456,Integer.MAX_VALUE};

  /** Prefix length. */
  public int preSize = PRE_SIZE;

  /** Preferred prefix. */
  public int minBottom = PRE_SIZE;

  /** Link to data file. */
  public DBFileObject objFile = null;

  /**
    * Construct a nameless variable file.
    */
  public DBFileVariable () { }

  /**
    * Construct a DBFileVariable for a DBMetaVariable.
    * @param impl a DBImplVariable having all information about the table.
    */
  public DBFileVariable (DBImpl impl) {

    // Default block length is 512 bytes.
    this (impl, 512);

  }

  /**
    * Construct a DBFileVariable for a DBMetaVariable.
    * @param impl a DBImplVariable having all information about the table.
    * @param blkLen the length of a block.
    */
  public DBFileVariable (DBImpl impl, int blkLen) {

    super (impl, (short)1, varPower, blkLen);
    DBMetaVariable meta = (DBMetaVariable)this.impl.getMeta ();
    recLen = meta.recl;
    recAlloc = meta.recAlloc;
    // hdrSize is 512 minus the block length: 0 with 512-byte blocks, 256 with 256-byte blocks.
    hdrSize = 512 - this.blkLen;
    objFileName = ((DBImplVariable)this.impl).getObjFile ();
    objDataSpace = (meta.metaObject != null ? meta.metaObject.fileDataSpace : null);
    objBaseName = (meta.metaObject != null ? meta.metaObject.fileName : null);
    // The high-water mark starts at block 1. On an empty file appendPage moves past block 0 before
    // formatting.
    highWater = this.blkLen;

  }

  /**
    * Construct a DBFileVariable for a DBMetaVariable.
    * @param impl a DBImplVariable having all information about the table.
    */
  public DBFileVariable (DBImplVariable impl) {

    this (impl, 512);

  }

  /**
    * Allocate a slot on the current page.
    * @param pageData DBDataPage holding the slots.
    * @param pageIndex int the space requested when not updating.
    * @param update boolean set true to allocate a record slot.
    * @return int the slot number or 0.
    */
  protected int alloc (DBPageVariable pageData,
                       int pageIndex,
                       boolean update) {

    // Byte 0 of each record slot is its state: -128 deleted, -64 in use. A real slot offset is at
    // least preSize, so 0 means no room.
    int index = 0;
    if (update) {                   // update uses old delete or new slot
      int i, n, totalCount = Value.getInt (pageData.data, PRE_NUM_RECS);
      // search for a delete slot to use.
      index = preSize;
      i = totalCount;
      n = index + i * recLen;
      // Find the first deleted slot among the NUM_RECS slots.
      for (; index < n && pageData.data[index] != -128; index += recLen) ;
      if (index < n) {  // reuse a slot
        // Reusing a deleted slot leaves the record count and free size unchanged. Only the deleted
        // count drops.
        undelete (pageData, index);
      }
      else {            // use last record for this element
        // A new slot fits only if it ends at or before the start of variable data. With preSize
        // 29, recLen 20 and 3 records, the slot at 89 ends at 109, so BOTTOM_VAR must be at least
        // 109.
        n = index + recLen;
        int free = Value.getInt (pageData.data, PRE_FREE_SIZE);
        if (n <= Value.getInt (pageData.data, PRE_BOTTOM_VAR)) {
          Value.putInt (++i, pageData.data, PRE_NUM_RECS);
          // Free size drops by recLen, not recAlloc.
          Value.putInt (free-recLen, pageData.data, PRE_FREE_SIZE);
          pageData.data[index] = -64;
          pageData.update ();
        }
        else {
          index = 0;
        }
      }
    }
    else {
      // Here pageIndex is the byte count requested, and the page allocates the variable space.
      index = pageData.alloc (pageIndex);
    }
    return index;

  }

  /**
    * Allocate a record slot.
    * @param accessor the table needing the allocation.
    * @return int the slot number or 0.
    * @exception DBException IOException.
    */
  public synchronized int alloc (DBTableVariable accessor)
    throws DBException {

    // varBytes 0 selects a record slot.
    return allocSpace (accessor, 0);

  }

  /**
    * Allocate varBytes of variable data.
    * @param accessor the table needing the allocation.
    * @param varBytes the number of bytes needed.
    * @return int the slot number or 0.
    * @exception DBException IOException.
    */
  public synchronized int alloc (DBTableVariable accessor, int varBytes)
    throws DBException {

    // No space is taken for zero or negative lengths.
    return (varBytes > 0 ? allocSpace (accessor, varBytes) : 0);

  }

  /**
    * Allocate object data space in the object file.
    * @param varLength number of bytes that reside outside the row.
    * @return long the address of object data or 0.
    * @exception DBException
    */
  public synchronized long allocObject (DBTableVariable accessor, int varLength)
    throws DBException {

    // Returns 0 when there is no object file or this file is closed.
    return (objFile == null || file == null ? 0 :
            objFile.allocData (accessor, varLength));

  }

  /**
    * Allocate a record slot (varBytes 0) or varBytes of variable data.
    * @param accessor the table needing the allocation.
    * @param varBytes the number of variable bytes, 0 for a record slot.
    * @return int the slot number or 0.
    * @exception DBException IOException.
    */
  protected int allocSpace (DBTableVariable accessor, int varBytes)
    throws DBException {

    // Variable data carries a 4-byte length prefix, written once the slot is known. A request for
    // 100 bytes needs 104.
    int length = varBytes == 0 ? recAlloc : varBytes+4;
    int success = 0;
    DBPageVariable pageData = null;
    long pageNext;
    boolean update = varBytes == 0;

    // Loop through, starting at 'index', all free list entries.

    int index = requestIndex (length);
    int bottomIndex;
    for (; success == 0 && index < varPower.length; index++) {
      // While moveHead stays true, pages walked past are dropped from the head of this list.
      boolean moveHead = true;  // replace the list head when done
      long current = Value.getLong (hdr, 304 + index * 8);
      pageNext = 0;
      while (moveHead && current > 0 && success == 0) {
        pageData = (DBPageVariable)newPage (current);
        // A page chained to itself ends the walk. It is traced, and with pageNext 0 the list head
        // is cleared below.
        if ((pageNext = Value.getLong (pageData.data, PRE_CHAIN))
            == current) {
          accessor.stnt.session.tracel (0, 0, "**bug 2** free chain loop for " + index + " @ " + Long.toHexString (current) + " head=" + Long.toHexString (Value.getLong (hdr, 304 + index * 8)) + "  " + impl);
          pageNext = 0;
          break;
        }
        if (update) check (pageData);
        success = alloc (pageData, length, update);
        // Measured after the allocation, so it reflects the space left on the page.
        bottomIndex = pageIndex (pageData);
        if (bottomIndex >= indexStart) {
          // The page took the request but still has room, so it moves to the list for its new
          // size. If rechain declines, the page is recorded as the head of that list.
          if (success > 0) {  // remove from free chain
            moveHead = false;
            if (!rechain (pageData, index)) {
              Value.putLong (current, hdr, 304 + bottomIndex * 8);
              hdrDirty = true;
            }
          }
          else {
            moveHead = rechain (pageData, index);
          }
        }
        else if (success > 0) {
          moveHead = false;
          rechain (pageData, index);
        }
        // Release the page before reading the next one in the chain.
        if (success == 0) {  // get the next page in the free list
          current = pageNext;
          removePage (pageData);
        }
      }
      // Advance the header head past the pages just walked.
      if (moveHead) {
        Value.putLong (pageNext, hdr, 304 + index * 8);
        hdrDirty = true;
      }
    }

    if (success == 0) {  // must extend
      // Try the last page first, or format the first page of an empty file.
      bottomIndex = (last () > 0L ? 1 : 2);
      pageData = (last () > 0L ? (DBPageVariable)newPage (lastBlk) : appendPage (null));
      if (update) check (pageData);
      // If the last page is full, one new page is appended and tried once. A request larger than a
      // fresh page still returns 0.
      if ((success = alloc (pageData, length, update)) == 0) {
        pageData = appendPage (pageData);
        if (update) check (pageData);
        success = alloc (pageData, length, update);
        bottomIndex = 3;
      }
    }
    if (success > 0) {

      pageData.update ();

      // A record slot becomes the accessor's page and variable data its dataPage. The previous
      // page is released first.
      if (update) {
        removePage (accessor);
        accessor.page = pageData;
      }
      else { // objectId/data page
        removePage (accessor.dataPage);
        accessor.dataPage = pageData;
        // copy length at begining of var data
        Value.putInt (varBytes, pageData.data, success);
      }
      // page and dataPage on the same block through separate page objects would hold diverging
      // copies. The case is traced together with whether the accessor is chained in this file.
      if (accessor.page != null && accessor.dataPage != null &&
          accessor.page.blkPtr == accessor.dataPage.blkPtr &&
          accessor.page != accessor.dataPage) {
        DBTableFile f = head;
        while (f != null && f != accessor) {
          f = f.chain;
        }
        accessor.stnt.session.tracel (0, 0, " **bug 1** at (" + varBytes + ") " +
                            Long.toHexString (accessor.page.blkPtr) + "," +
                            Long.toHexString (accessor.dataPage.blkPtr) + "   " +
                            accessor.page + "," +
                            accessor.dataPage + "  " + (f != null) +
                            "  [" + pageData + "] " + impl);
      }
    }
    return success;

  }

  /**
    * Append a block to the file by formatting a new last page.
    * @param current page currently referenced, or null.
    * @return DBPageVariable the formatted last page.
    * @exception DBException IOException.
    */
  protected DBPageVariable appendPage (DBPageVariable current)
    throws DBException {

    // On an empty file the first data page is block 1.
    if (last () == 0) {
      lastBlk++;
    }
    // Walk forward from lastBlk until an unformatted page (byte 0 is -1) is found. Pages already
    // in use are filed in the free lists and skipped.
    for (;;) {
      if (current != null) {
        if (current.blkPtr == lastBlk) { // append
          if (current.data[0] == -1) {
            // The free area is rounded down to a multiple of 8. With blkLen 512 and preSize 29,
            // (483 / 8) * 8 = 480, so variable data starts at 509. Records grow from preSize up to
            // that bottom.
            int freeA = ((blkLen - preSize) / 8) * 8;
            current.data[0] = 64;
            Value.putInt (0, current.data, PRE_NUM_RECS);
            Value.putInt (0, current.data, PRE_DEL_RECS);
            Value.putInt (preSize+freeA, current.data, PRE_BOTTOM_VAR);
            Value.putInt (0, current.data, PRE_FREE_HEAD);
            Value.putInt (freeA, current.data, PRE_FREE_SIZE);
            // A page chained to itself is on no free list, and rechain relies on this.
            Value.putLong (lastBlk, current.data, PRE_CHAIN);
            current.update ();
            break;
          }
          // Index -1 tells rechain the page comes from no list.
          rechain (current, -1);
          lastBlk++;
        }
        removePage (current);
      }
      current = (DBPageVariable)newPage (lastBlk);
    }
    return current;

  }

  /** Summarize the record counts of a page for tracing. */
  private String check (DBPageVariable pageData) {
    int numRecs = Value.getInt (pageData.data, PRE_NUM_RECS);
    int delRecs = Value.getInt (pageData.data, PRE_DEL_RECS);
    int okRecs = 0, unRecs = 0;
    int n = numRecs;
    // Cap the scan at the slots a page can hold, so an oversized count does not read past the
    // page. The result marks that case with *. With blkLen 512, preSize 29 and recLen 20 the cap
    // is 24.
    if (n > (blkLen - preSize) / recLen) {
      n = (blkLen - preSize) / recLen;
    }
    for (int i=0; i<n; i++) {
      // okRecs counts deleted slots, and unRecs counts slots with an unknown state byte.
      switch (pageData.data[preSize+i*recLen]) {
        case -128: okRecs++; break;
      case -64:
     case 64: break;
      default: unRecs++; break;
      }
    }
    return "(" + (numRecs > (blkLen - preSize) / recLen ? "*" : "") + numRecs +
           "," + delRecs +
           "," + okRecs +
           "," + unRecs + ")";
  }

  /** 
    * Write the pages changed by a particular session.
    * @param active DBSession that has committed, cleanup only its changes.
    * @exception DBException IOException.
    */
  protected synchronized void cleanLog (DBSession active)
    throws DBException {

    // Only pages stamped with the committing session are written. Pages of other sessions are not
    // written here.
    if (file != null) {
      // check each page for changes
      DBTableVariable cur = (DBTableVariable)head;
      while (cur != null) {
        if (cur.page != null && cur.page.logSession == active) {
          cleanPage (cur.page);
        }
        if (cur.dataPage != null && cur.dataPage.logSession == active) {
          cleanPage (cur.dataPage);
        }
        cur = (DBTableVariable)cur.chain;
      }
    }

  }

  /**
    * Close the file and its object file.
    * @exception DBException DBSystemException.
    */
  public void close () throws DBException {

    // The object file is handed back first. closeFile closes it only when this is its sole
    // attached file.
    if (objFile != null) {
      objFile.closeFile (this);
    }
    super.close ();

  }

  /**
    * Free the slot.
    * @param accessor instance for writing to the file.
    * @param free address of slot to be freed.
    * @param update boolean set true to free a record slot.
    * @exception DBException if the file is closed.
    */
  public synchronized void free (DBTableVariable accessor, long free, boolean update)
    throws DBException {

    if (file == null) {
      exceptionClosed ();
    }
    // free packs block and offset: block = free / blkLen, and the remainder is the slot number for
    // records or the data offset otherwise. With 512-byte blocks, 1027 is slot 3 of block 2.
    DBPageVariable pageData = (DBPageVariable)newPage (free / blkLen);
    // Taken before the change, so rechain can find the page on the list it is on now.
    int pageIndex = pageIndex (pageData);
    if (update) {
      check (pageData);
      int index = (int)(free % blkLen);
      // numRecs holds the deleted count here.
      int numRecs = Value.getInt (pageData.data, PRE_DEL_RECS);
      // Freeing the last slot trims it and any deleted slots directly below it. With 5 records,
      // freeing slot 4 while 3 and 2 are deleted and 1 is live leaves 2 records, removes 2 deleted
      // entries and returns 3 slots to the free size.
      if (index == Value.getInt (pageData.data, PRE_NUM_RECS) - 1) { // last slot, trim deleted tail
        int oldNum = index;
        while (index > 0 &&
               pageData.data[preSize+(index-1)*recLen] == -128) {
          index--;
        }
        Value.putInt (index, pageData.data, PRE_NUM_RECS);
        numRecs-= (oldNum - index);
        Value.putInt (Value.getInt (pageData.data, PRE_FREE_SIZE) + (oldNum + 1 - index) * recLen, pageData.data, PRE_FREE_SIZE);
      }
      else {
        // A middle slot is only marked deleted. It stays counted in the deleted count, which
        // pageIndex uses for reuse.
        pageData.data[preSize+index * recLen] = -128;
        numRecs++;
      }
      Value.putInt (numRecs, pageData.data, PRE_DEL_RECS);
      pageData.update ();
    }
    else {
      pageData.free ((int)(free % blkLen));
    }
    // The last page is not rechained, since allocSpace reaches it directly when it extends.
    if (free / blkLen != last ()) {
      rechain (pageData, pageIndex);
    }
    removePage (pageData);

  }

  /**
    * Free space for object data.
    * @param accessor the accessor needing the write access.
    * @param objectId the address of object data to delete.
    * @return boolean true if the reference count was decremented.
    * @exception DBException
    */
  public synchronized boolean freeObject (DBTableVariable accessor, long objectId)
    throws DBException {

    boolean success = false;
    if (objFile != null) {
      // objectId is a block number in the object file. The accessor's previous object page is
      // released before loading it.
      objFile.removePage (accessor.objPage);
      accessor.objPage = (DBPageObject)objFile.newPage (objectId);  // allocated
      success = objFile.freeData (accessor);
    }
    return success;

  }

  /**
    * Return the object in access for the table.
    * @return Object the table.
    */
  public DBAccessor getAccessor () {
    return this;
  }

  /**
    * Get the implementation for this resource.
    * @return DBImpl the implementation.
    */
   public DBImpl getImpl() {    
      return this.impl;
   }

  /**
    * Get the meta data of the object file.
    * @return DBMeta the implemented meta data.
    */
  public DBMeta getMeta () {
    // Requires an attached object file.
    return this.objFile.getImpl ().getMeta ();
  }

  /**
    * Get the resource for this descriptor.
    * @return DBResource the resource.
    */
  public DBResource getResource () {
    return this.objFile;
  }

  /**
    * Initialize after creating this object.
    * @param psFile file descriptor fields.
    */
  public void init (Object[] psFile) {

    // Block length comes from psFile[1] when given, else 512. The derived fields match the
    // constructor.
    super.init (new Object[] {psFile[0],
                              new Short ((short)1),
                              varPower,
                              (psFile.length > 1 ? psFile[1] :
                                 new Integer (512))});
    DBMetaVariable meta = (DBMetaVariable)impl.getMeta ();
    recLen = meta.recl;
    recAlloc = meta.recAlloc;
    hdrSize = 512 - blkLen;
    objFileName = ((DBImplVariable)impl).getObjFile ();
    objDataSpace = (meta.metaObject != null ?
                    meta.metaObject.fileDataSpace : null);
    objBaseName = (meta.metaObject != null ? meta.metaObject.fileName : null);
    highWater = blkLen;

  }

  /**
    * Set the reference to the active data page (based on blkPtr).
    * @param accessor the accessor needing the write access.
    * @param blkPtr the page to be accessed.
    */
  public synchronized void newDataPage (DBTableVariable accessor, long blkPtr)
    throws DBException {

    // Asking for the data page already held goes to exceptionClosed.
    if (accessor.dataPage != null && accessor.dataPage.blkPtr == blkPtr) {
      exceptionClosed ();
    }
    else {
      removePage (accessor.dataPage);
      accessor.dataPage = null;
      accessor.dataPage = (DBPageVariable)newPage (blkPtr);
    }
    if (accessor.page != null && accessor.page.blkPtr == blkPtr &&
        accessor.page != accessor.dataPage) {
      DBTableFile f = head;
      while (f != null && f != accessor) {
        f = f.chain;
      }
      accessor.stnt.session.tracel (0, 0, " **bug 1** at newDataPage() " +
                          Long.toHexString (accessor.page.blkPtr) + "," +
                          Long.toHexString (blkPtr) + "   " +
                          accessor.page + "," +
                          accessor.dataPage + "  " + (f != null) + "  " + impl);
    }

  }

  /**
    * Create an empty page formatted as required by the DBFileVariable.
    * @return DBPage the page to hold the data.
    */
  protected DBPage newPage () {

    return (DBPage)new DBPageVariable (this);

  }

  /**
    * Read a page from the resource, reusing a data page already held
    * by an accessor.
    * @param blkPtr the relative block id to access from begining of file.
    * @return DBPage the page that needs to be written or updated.
    * @exception DBException IOException thru read method.
    */
  protected DBPage newPage (long blkPtr) throws DBException {

    // Only data pages held by accessors are shared. The ref count records the extra holder, so one
    // copy serves all.
    DBPage temp = null;
    for (DBTableVariable accessor = (DBTableVariable)head;
         accessor != null;
         accessor = (DBTableVariable)accessor.chain) {
      if (accessor.dataPage != null && accessor.dataPage.blkPtr == blkPtr) {
        temp = accessor.dataPage;
        temp.ref++;
        break;
      }
    }
    if (temp == null) {
      temp = super.newPage (blkPtr);
    }
    return temp;

  }

  /**
    * Set the reference to the active page (based on blkPtr).
    * @param accessor the accessor needing the write access.
    * @param blkPtr the page to be accessed.
    */
  public synchronized void newPage (DBTableFile accessor, long blkPtr)
    throws DBException {

    super.newPage (accessor, blkPtr);
    DBTableVariable acc = (DBTableVariable)accessor;
    if (acc.dataPage != null && blkPtr == acc.dataPage.blkPtr &&
        acc.page != acc.dataPage) {
      DBTableFile f = head;
      while (f != null && f != acc) {
        f = f.chain;
      }
      acc.stnt.session.tracel (0, 0, " **bug 1** at newPage() " +
                          Long.toHexString (blkPtr) + "," +
                          Long.toHexString (acc.dataPage.blkPtr) + "   " +
                          acc.page + "," +
                          acc.dataPage + "  " + (f != null) + "  " + impl);
    }

  }

  /**
    * Open the resource for use, attaching the object file if needed.
    * @param stnt the statement opening the file.
    * @param userType int the type of user access being granted.
    * @exception DBException
    */
  public synchronized void open (DBStnt stnt, int userType)
    throws DBException {

    // The object file is attached once, before this file is opened, and is then opened with the
    // same access type.
    if (objFileName != null && objFile == null) {
      DBSystem.attach (stnt,
                       new DBImplFile (stnt,
                      new File (objFileName.getParent ()),
                      ((DBMetaVariable)this.impl.getMeta ()).metaObject),
                       this);
    }
    super.open (stnt, userType);
    if (objFile != null) {
      objFile.open (stnt, userType);
    }

  }

  /**
    * Get page index based on page available space.
    * @param pageData the page to classify.
    * @return int the page index or -1 if unlinked.
    */
  protected int pageIndex (DBPageVariable pageData) {

    int index = -1;
    int size = Value.getInt (pageData.data, PRE_FREE_SIZE);
    // A page is listed if it has room for one more slot and recAlloc bytes of free space. It is
    // also listed if it has a deleted slot to reuse and at least recAlloc - recLen free, since
    // reuse needs no new slot bytes. Otherwise the result is -1.
    if (((Value.getInt (pageData.data, PRE_NUM_RECS) + 1) * recLen) + preSize <=
        Value.getInt (pageData.data, PRE_BOTTOM_VAR) && size >= recAlloc  ||
        Value.getInt (pageData.data, PRE_DEL_RECS) > 0 &&
        size >= recAlloc-recLen) {
      index = requestIndex ((size)) - 1;
    }
    return index;

  }

  /**
    * Restore the selected slot by setting it used. This is used for
    * undo operation on a delete.
    * @param accessor the accessor needing the write access.
    * @param blkPtr the blkPtr for file.
    * @param slot the slot to reactivate.
    * @return boolean true if update was successful.
    * @exception DBException writePage.
    */
  public synchronized boolean realloc (DBTableVariable accessor, long blkPtr, int slot)
    throws DBException {

    // Here slot is a byte offset in the page, not a slot number. It must lie within the used slots
    // and be marked deleted.
    newPage (accessor, blkPtr);
    boolean success = slot < Value.getInt (accessor.page.data, PRE_NUM_RECS) * recLen +
                                              preSize &&
                      accessor.page.data[slot] == -128;
    if (success) {      // allocate slot
      undelete ((DBPageVariable)accessor.page, slot);
    }
    return success;

  }

  /**
    * Move a page from the free list at index to the free list matching
    * its available space.
    * @param pageData page reference.
    * @param index page index for candidate.
    * @return boolean true if the page was moved.
    * @exception DBException IOException.
    */
  protected boolean rechain (DBPageVariable pageData, int index)
    throws DBException {

    int pageIndex = pageIndex (pageData);
    // Nothing moves when the page is already on its matching list.
    boolean success = index != pageIndex || index < indexStart;
    if (success) {
      long free = pageData.blkPtr;
      long next = Value.getLong (pageData.data, PRE_CHAIN);
      boolean loop = next == free;
      // Only the head of a list can be unlinked, having no predecessor, so otherwise the move is
      // deferred. A page from no list is linked only if it chains to itself.
      if (index >= indexStart) {
        if (Value.getLong (hdr, 304 + index * 8) != free) {
          return false;  // defer
        }
        Value.putLong ((loop ? 0 : next),
                       hdr, 304 + index * 8);
        hdrDirty = true;
      }
      else if (!loop) {
        return false;  // defer
      }
      if (pageIndex >= indexStart) {
        next = Value.getLong (hdr, 304 + pageIndex * 8);
        // If the page already heads the target list, defer rather than make it point to itself.
        if (next == free) {
          return false;  // defer
        }
        else {
          Value.putLong (next, pageData.data, PRE_CHAIN);
          pageData.update ();
          // write the page before the header points to it
          cleanPage (pageData);
          Value.putLong (free, hdr, 304 + pageIndex * 8);
          cleanHdr ();
        }
      }
      else {
        // A page too full to list chains to itself, marking it unlinked.
        Value.putLong (free, pageData.data, PRE_CHAIN);
        pageData.update ();
      }
    }
    return success;

  }

  /**
    * Add a reference to object data.
    * @param accessor the accessor needing the write access.
    * @param objectId the address of object data.
    * @return boolean true if the reference was added.
    * @exception DBException
    */
  public synchronized boolean referenceObject (DBTableVariable accessor, long objectId)
    throws DBException {

    boolean success = false;
    if (objFile != null) {
      objFile.removePage (accessor.objPage);
      accessor.objPage = (DBPageObject)objFile.newPage (objectId);  // allocated
      success = objFile.referenceData (accessor);
    }
    return success;

  }

  /**
    * Remove the accessor from the file, releasing its data and object
    * pages. The object file is released when the last accessor is removed.
    * @param accessor DBTableVariable.
    * @return boolean the result of removing the accessor from the file.
    * @exception DBException
    */
  public synchronized boolean remove (DBAccessor accessor)
    throws DBException {

    DBTableVariable cur = (DBTableVariable)accessor.getAccessor ();
    if (file != null) {
      removePage (cur.dataPage);
      cur.dataPage = null;
      if (objFile != null) {
        objFile.removePage (cur.objPage);
        // opens is decremented inside this trace message, so the count changes only when this
        // branch runs.
        if (head == cur && cur.chain == null &&
            objFile.refs.size () == 1) {
          cur.stnt.session.tracel (1, 0, "#close(" + --opens + ") " + objFile.fileName);
        }
        // The last accessor of this file releases the object file link.
        if (head == cur && cur.chain == null) {
          objFile.removeFile (this);
        }
      }
    }
    return super.remove (accessor);

  }

  /**
    * Set the highWater mark (end of file), adding the live records of
    * the high water page to recCount. Read errors are ignored.
    * @param position the highWater mark set when this file is used.
    */
  protected void setHighWater (long position) {

    // A read failure leaves recCount and the high-water mark unchanged.
    try {
      DBPageVariable pageData = (DBPageVariable)newPage (position/blkLen);
      // update for highWater mark page
      if (pageData.data[0] != -1) {
        // Adds the live records (records minus deleted) of the high-water page, unless that page
        // is unformatted.
        recCount+= Value.getInt (pageData.data, PRE_NUM_RECS)
                   - Value.getInt (pageData.data, PRE_DEL_RECS);
      }
      removePage (pageData);
      super.setHighWater (position);
    }
    catch (DBException e) { }

  }

  /**
    * Set the resource reference for this descriptor.
    * @param resource the resource.
    */
  public void setResource (DBResource resource) {
    // resource must be a DBFileObject.
    this.objFile = (DBFileObject)resource;
  }

  /**
    * Restore the selected slot by setting it used. This is used for
    * undo operation on a delete.
    * @param pageData the DBPageVariable for restore.
    * @param slot the slot to reactivate.
    */
  protected void undelete (DBPageVariable pageData, int slot) {

    // Callers check that the slot is deleted, since this method does not. The record count and
    // free size are unchanged.
    int numRecs = Value.getInt (pageData.data, PRE_DEL_RECS);
    // one fewer deleted record
    Value.putInt (--numRecs, pageData.data, PRE_DEL_RECS);
    pageData.data[slot] = -64;
    pageData.update ();

  }

}
