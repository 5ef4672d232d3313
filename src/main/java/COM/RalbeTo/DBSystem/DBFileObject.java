package COM.RalbeTo.DBSystem;

import java.util.Vector;

/**
  *  Manage space allocation and storage for object data. The object file
  *  is divided into slots of whole blocks. A slot is either free space
  *  (kept in a linked list) or allocated object data.
  *
  *  The header of the object file holds the heads of the free lists, one
  *  list per power(2) number of blocks.
  *
  *                                                                     <pre>
  *  Slot Descriptor Format - 32:
  *                                0     slot length in blocks - 8
  *                                8     reference count - 8
  *                               16     next free slot - 8
  *                               24     length of object data - 8
  *                               32     object data
  *                                                                     </pre>
  *
  *    When space is requested the free list for the request size is
  *    tested first, then the lists for larger sizes. A larger free slot
  *    is split and its remainder returned to the matching free list. If
  *    no free slot fits, the file is extended.
  */
public class DBFileObject extends DBFileHeader
{
  /** Slot length. */
  public static final int BLKLEN = 512;

  /** Offset to slot space. */
  public static final int LOC_SPACE = 0;

  /** Offset to slot reference count. */
  public static final int LOC_REF = 8;

  /** Offset to free chain address. */
  public static final int LOC_CHAIN = 16;

  /** Length of data in slot. */
  public static final int LOC_DATA_SIZE = 24;

  /** Length of slot contents. */
  public static final int LOC_SIZE = 32;

  /** Indexes for free lists. */
  public static final int[] objPower = {1,2,4,8,16,32,64,128,256,512,
                                        1024,2048,4096,8192,16384,32768,
                                        65536,131072,262144,524288,1048576,
                                        2097152,4194304,8388608,16777216,
                                        Integer.MAX_VALUE};

  /** Reference list. */
  protected Vector refs = new Vector();

  /**
    * Construct a nameless object file.
    */
  public DBFileObject () { }

  /**
    * Construct a DBFileObject for an implementation.
    * @param impl the implementation having the file's information.
    */
  public DBFileObject (DBImpl impl) {

    super (impl, (short)2, objPower);

  }

  /**
    * Allocate data space for object data. The reference count of the
    * slot is set to one. The resource is accessed by the logic in DBPage.
    * @param accessor the accessor needing the write access.
    * @param dataLen the length of object data.
    * @return long the address of the page where result was put.
    * @exception DBException if the file is closed.
    */
  public synchronized long allocData (DBTableVariable accessor,
                                      long dataLen) throws DBException {

    if (file == null) {
      exceptionClosed ();
    }
    // Round up to whole blocks, including the 32-byte descriptor. With 512-byte blocks, 1000 bytes
    // of data need (1000 + 32 + 511) / 512 = 3 blocks.
    long blocks = (dataLen + LOC_SIZE + blkLen - 1) / blkLen;
    long free = 0;
    int index = requestIndex ((int)blocks);
    DBPageObject objPage = new DBPageObject (this);

    // Loop through, starting at 'index', all free list entries.

    objPage.hdr = objPage.data;
    for (free = 0; free == 0 && index < objPower.length; index++) {
      // Free list heads are longs at 304 + index * 8 in the file header. A head of 0 means the
      // list is empty.
      free = Value.getLong (hdr, 304 + index * 8);
      if (free > 0) { // slot exists in free list
        // Slot addresses are block numbers counted from the end of the file header.
        read (objPage.hdr, free * blkLen + hdrSize);
        long sz = Value.getLong (objPage.hdr, LOC_SPACE);
        // Only the head of each list is examined. A head that is too short or still referenced is
        // passed over, and the next larger list is tried.
        if (sz >= blocks) {
          // The head is taken off its list as soon as it is long enough, before its reference
          // count is tested.
          Value.putLong (Value.getLong (objPage.hdr, LOC_CHAIN), hdr,
                         304 + index * 8);
          hdrDirty = true;
          if (Value.getLong (objPage.hdr, LOC_REF) == 0) {
            // Split the slot: the front part keeps the slot address as a smaller free slot and the
            // request takes the tail. A free slot of 8 blocks at block 10, asked for 3, leaves 5
            // free blocks at 10 and returns block 15.
            if (sz > blocks) {  // return extra
              Value.putLong (sz-=blocks, objPage.hdr, LOC_SPACE);
              int i = requestIndex ((int)sz);
              Value.putLong (Value.getLong (hdr,
                                            304 + i * 8),
                             objPage.hdr, LOC_CHAIN);
              // The remainder's descriptor is written before the header is set to point to it.
              write (objPage.hdr, free * blkLen + hdrSize);
              Value.putLong (free,
                             hdr,
                             304 + i * 8);
              cleanHdr ();
              DBSystem.statistics.writePage (objPage);
              free += sz;
            }
          }
          else {
            free = 0;
          }
        }
        else {
          free = 0;
        }
      }
    }
    // No listed slot fitted, so the new slot starts just after the last block and the file grows
    // by the slot length.
    if (free == 0) {
      free = last() + 1;
      lastBlk+=(blocks); // extend file
    }

    // The descriptor goes to disk now. The object data itself is written later by cleanPage, 32
    // bytes after the slot start.
    Value.putLong (blocks, objPage.hdr, LOC_SPACE);
    Value.putLong (1, objPage.hdr, LOC_REF);
    Value.putLong (dataLen, objPage.hdr, LOC_DATA_SIZE);
    write (objPage.hdr, free * blkLen + hdrSize);
    // From here data holds only the object bytes, and the descriptor stays in hdr.
    objPage.data = new byte[(int)dataLen];
    objPage.blkPtr = free;
    // The accessor holds one object page at a time, so the old one is released before it is
    // replaced.
    removePage (accessor.objPage);
    accessor.objPage = objPage;
    objPage.ref+=1;             // keep in cache
    objPage.update ();
    DBSystem.statistics.writePage (objPage);
    // The result is a block number in this file, not a byte offset.
    return free;

  }

  /**
    * Attach the accessor to the file.
    * @param stnt the statement attaching to the file.
    * @param accessor the accessor needing the resource.
    * @exception DBException
    */
  public synchronized void attach (DBStnt stnt, DBAccessor accessor)
    throws DBException {

    // closeFile and removeFile count these entries to decide when the file can go.
    refs.addElement (accessor);

  }

  /**
    * Write the object data of a dirty page to disk.
    * @param page the page to be written to disk.
    */
  protected void cleanPage (DBPage page) throws DBException {

    if (page != null && page.dirty) {
      // Only the data part is written here. Descriptors are written where counts or chains change.
      write (page.data, page.blkPtr * blkLen + hdrSize + LOC_SIZE);
      DBSystem.statistics.writePage (page);
      page.dirty = false;
    }

  }

  /**
    * Close the file (internal interface).
    * @param accessor the variable file that is closing.
    * @exception DBException DBSystemException.
    */
  public synchronized void closeFile (DBFileVariable accessor)
    throws DBException {

    // The file closes only when the caller is the sole attached variable file. Any other case goes
    // to exceptionClosed.
    if (refs.size () == 1 && refs.firstElement () == accessor) {
      close ();
    }
    else {
      exceptionClosed ();
    }

  }

  /**
    * Free space for object data. The slot reference count is
    * decremented; at zero the slot is returned to its free list.
    * @param accessor the accessor needing the write access.
    * @return boolean true if the reference count was decremented.
    * @exception DBException if the file is closed.
    */
  public synchronized boolean freeData (DBTableVariable accessor)
    throws DBException {

    if (file == null) {
      exceptionClosed ();
    }
    DBPageObject objPage = accessor.objPage;
    long free = 0;
    long refCount;
    // A slot with a zero count is already free. It is left as is, and false is returned.
    if (objPage != null && (refCount = Value.getLong (objPage.hdr, LOC_REF)) > 0) {
      Value.putLong (--refCount, objPage.hdr, LOC_REF);
      if (refCount == 0) {  // return slot to free list
        // The slot is filed by its full length in blocks, so split remainders and whole slots
        // share lists by size.
        int i = requestIndex ((int)Value.getLong (objPage.hdr, LOC_SPACE));
        i = i * 8 + 304;
        Value.putLong (Value.getLong (hdr, i), objPage.hdr, LOC_CHAIN);
        // The descriptor with its new chain is written before the header head is changed to it.
        write (objPage.hdr, objPage.blkPtr * blkLen + hdrSize);
        Value.putLong (objPage.blkPtr, hdr, i);
        cleanHdr ();
      }
      else {
        write (objPage.hdr, objPage.blkPtr * blkLen + hdrSize);
      }
      // free serves only as the success flag here.
      free=1;
      DBSystem.statistics.writePage (objPage);
    }
    return free > 0;

  }

  /**
    * Initialize after creating this object.
    * @param psFile file descriptor fields.
    */
  public void init (Object[] psFile) {

    // Same settings as the constructor, with 512-byte blocks.
    super.init (new Object[] {psFile[0],
                              new Short ((short)2),
                              objPower,
                              new Integer (BLKLEN)});

  }

  /**
    * Read a page from the resource. The page is formatted as required
    * by the DBFile.
    * @param blkPtr the relative block id to access from begining of file.
    * @return DBPage the page that needs to be written or updated.
    */
  protected DBPage newPage (long blkPtr) throws DBException {

    DBPageObject temp = null;
    // An object page already held by an accessor of any attached variable file is shared rather
    // than read again. Its ref count records the extra holder.
    for (int i = 0; temp == null && i < refs.size (); i++) {
      for (DBTableVariable accessor = (DBTableVariable)((DBFileVariable)refs.elementAt (i)).head;
           accessor != null;
           accessor = (DBTableVariable)accessor.chain) {
        if (accessor.objPage != null && accessor.objPage.blkPtr == blkPtr) {
          temp = accessor.objPage;
          temp.ref+=1;        // allocated
          break;
        }
      }
    }
    if (temp == null) {
      temp = new DBPageObject (this);
      long ofs;
      temp.blkPtr = blkPtr;
      ofs = blkPtr * blkLen + hdrSize;
      // The descriptor is read into the page's initial buffer first. A data buffer sized from the
      // stored data length is then filled from 32 bytes further on. A short read raises
      // DBException 1 with the file name.
      if (!read (temp.hdr = temp.data, ofs)) {
        throw new DBException (1, fileName.toString());
      }
      temp.data = new byte[(int)Value.getLong (temp.hdr, LOC_DATA_SIZE)];
      if (!read (temp.data, ofs + LOC_SIZE)) {
        throw new DBException (1, fileName.toString());
      }
      DBSystem.statistics.readPage (temp);
      temp.ref+=1;          // allocate
    }
    return (DBPage)temp;

  }

  /**
    * Set the reference to the active object page (based on blkPtr).
    * @param accessor the accessor needing the write access.
    * @param blkPtr the page to be accessed.
    */
  public synchronized void newPage (DBTableFile accessor, long blkPtr)
    throws DBException {

    DBTableVariable variable = (DBTableVariable)accessor;
    // Asking for the page the accessor already holds keeps the current page instead of reloading
    // it.
    if (variable.objPage != null && variable.objPage.blkPtr == blkPtr) {
      return;
    }
    else {
      // Release the old page first, so its reference is dropped before the new one is taken.
      removePage (variable.objPage);
      variable.objPage = null;
      variable.objPage = (DBPageObject)newPage (blkPtr);
    }

  }

  /**
    * Open the resource for use.
    * @param stnt the statement opening the file.
    * @param userType int the type of user access being granted.
    * @exception DBException
    */
  public synchronized void open (DBStnt stnt, int userType)
    throws DBException {

    // When mode is nonzero, access type 3 is lowered to 2 for this file.
    if (mode != 0 && userType == 3) {
      userType = 2;
    }
    super.open (stnt, userType);

  }

  /**
    * Add reference to object data space.
    * @param accessor the accessor needing the write access.
    * @return boolean true if file is updated.
    * @exception DBException if the file is closed.
    */
  public synchronized boolean referenceData (DBTableVariable accessor)
    throws DBException {

    if (file == null) {
      exceptionClosed ();
    }
    DBPageObject objPage = accessor.objPage;
    long free = 0, refCount;
    // Only a live slot (count above zero) gains a reference. The new count is written through at
    // once.
    if (objPage != null && (refCount = Value.getLong (objPage.hdr, LOC_REF)) > 0) {
      Value.putLong (++refCount, objPage.hdr, LOC_REF);
      write (objPage.hdr, objPage.blkPtr * blkLen + hdrSize);
      free=1;
      DBSystem.statistics.writePage (objPage);
    }
    return free > 0;

  }

  /**
    * Remove reference to the file from the accessor. The file is removed
    * when no references are left.
    * @param accessor the accessor no longer needing the resource.
    * @exception DBException DBSystemException.
    */
  public synchronized void removeFile (DBFileVariable accessor)
    throws DBException {

    if (!refs.contains (accessor)) {
      exceptionClosed ();
    }
    // The variable file's link is dropped. When no variable files remain, the object file itself
    // is removed.
    accessor.objFile = null;
    refs.removeElement (accessor);
    if (refs.isEmpty ()) {
      remove ();
    }

  }

}
