/*
 * Abstract base for row storage. It keeps row bookkeeping in common: the current position curPtr,
 * whether the last move found a row, and whether a row lock is held. Indexes are kept as a chain
 * of KeyedAccess objects starting at head. The public Base methods wrap the abstract primitives
 * fetch, append, put, update and purge with locking through stnt, index upkeep along the chain,
 * mark calls and statistics. A change normally positions with fetchBase or appendBase, sets
 * values, then calls insertBase, updateBase or purgeBase, and each of these clears locked on
 * success. Code 0 means success and 1 an empty or missing row; other codes come from the subclass
 * or the lock.
 */
package COM.RalbeTo.DBSystem;

public abstract class DBTable implements Bufferable, DBAccessor, RowSource
{
  public static final int UPDATE = 1;
  public static final int DELETE = 2;
  public static final int INSERT = 4;
  public static final int MARK = 8;
  public static final int MAINTAIN = 16;
  public static final int CREATE = 32;
  public static final int OPEN = 64;
  public static final int ALLNDX = 128;
  public static final int EXCLUSIVE = 256;

  /**
   * Position of the current row, returned by getRowId and getTag and advanced by fetchNext.
   */
  protected long curPtr = 0;
  boolean found = false;
  boolean locked = false;
  public int mode = 0;
  public DBStnt stnt = null;
  public DBTable link = null;
  public KeyedAccess head = null;

  protected abstract int append(boolean forUpdate) throws DBException;

  public int appendBase(boolean forUpdate) throws DBException
  {
    // Any lock on the previous row is released before moving to the new one.
    if (locked)
      stnt.unlock(this);
    int ret = append(forUpdate);
    found = ret == 0 ? true : false;
    locked = forUpdate;
    return ret;
  }

  /**
   * purge runs only when put returns 0; otherwise put's code is returned.
   */
  public int appendRelease() throws DBException
  {
    int ret = put();
    return ret == 0 ? purge() : ret;
  }

  /**
   * phyPtr is ignored here; subclasses that place rows physically override this.
   */
  public int appendRow(long phyPtr, boolean forUpdate) throws DBException
  {
    return appendBase(forUpdate);
  }

  public void clear()
  {
  }

  public void close() throws DBException
  {
    if (locked)
    {
      stnt.unlock(this);
      locked = false;
    }
    for (KeyedAccess index = head; index != null; index = index.chain)
      index.close();
  }

  public abstract void delete();

  public abstract boolean exists();

  protected abstract int fetch(long pos, boolean forUpdate) throws DBException;

  public int fetchBase(long pos, boolean forUpdate) throws DBException
  {
    int ret;
    if (locked)
      stnt.unlock(this);
    curPtr = pos;
    // A read-only fetch with either of the session lockMode's low two bits set reads first and
    // locks afterwards; a fetch for update always locks first. Example: lockMode 6 gives 6 & 3 =
    // 2, so the row is locked after the read with 262157.
    int sessionlock = forUpdate ? 0 : stnt.session.lockMode & 3;
    ret = sessionlock != 0 ?
        0 : stnt.lock(this, forUpdate ? 462850 : 266241);
    if (ret == 0)
    {
      ret = fetch(curPtr, forUpdate);
      if (sessionlock != 0)
      {
        if (ret == 0)
          ret = stnt.lock(this, (sessionlock & 2) != 0 ?
                          262157 : 266241);
        // the lock may have waited on another session's change of the row: read it again
        if (ret == 0)
          ret = fetch(curPtr, forUpdate);
      }
    }
    else
      forUpdate = false;
    // Statistics are recorded for every attempt, failed ones included.
    DBSystem.statistics.fetchRow(this, ret);
    found = ret == 0 ? true : false;
    locked = forUpdate;
    return ret;
  }

  public int fetchCurrent(boolean forUpdate) throws DBException
  {
    return fetchBase(curPtr, forUpdate);
  }

  public int fetchNext(boolean forUpdate) throws DBException
  {
    int ret;
    // skip rows reported as empty
    while ((ret = fetchBase(curPtr + 1, forUpdate)) ==
           1)
      continue;
    return ret;
  }

  public int fetchRow(long id, boolean forUpdate) throws DBException
  {
    return fetchBase(id, forUpdate);
  }

  public DBAccessor getAccessor()
  {
    return this;
  }

  public abstract byte[] getBuffer();

  public abstract int getDisp(int column);

  public abstract long getId();

  public abstract DBMeta getMeta();

  public abstract String getName();

  public abstract int getOffset();

  public abstract int getRecl();

  public abstract DBResource getResource();

  public long getRowId()
  {
    return curPtr;
  }

  public long getTag()
  {
    return curPtr;
  }

  public abstract int getType();

  public abstract Value getValue(byte type, int column, int len);

  public abstract Value getValue(byte type, int column, int len,
                                 boolean forUpdate);

  public int insertBase() throws DBException
  {
    KeyedAccess index;
    int ret = put();
    if (ret == 0 &&
        (ret = stnt.lock(this, 488965)) == 0)
    {
      // Adds the row to each index in turn and stops at the first failure, leaving index on the
      // index that failed.
      for (index = head;
           index != null &&
           (ret = index.add(this, curPtr)) == 0; index = index.chain)
        ;
      if (ret == 0)
        ret = update();
      if (ret != 0)
      {
        // undo the index entries added before the failure
        for (KeyedAccess ind = this.head; ind != index; ind = ind.chain)
          ind.purge(this, curPtr);
        if (stnt.session != null)
          stnt.session.log(this, stnt.lockMask & 0x77009);
        purge();
      }
      else
        locked = false;
      // mark and statistics run whether or not the insert succeeded, once the lock was taken.
      mark(1L);
      DBSystem.statistics.insertRow(this, ret);
    }
    return ret;
  }

  public abstract boolean mark(long logPtr) throws DBException;

  public void open(int opt) throws DBException
  {
    DBSystem.statistics.openTable(this, opt);
    // Indexes receive option 2 in place of 3, while statistics see the option as passed.
    if (opt == 3)
      opt = 2;
    for (KeyedAccess impl = head; impl != null; impl = impl.chain)
      impl.open(stnt, opt);
  }

  public void open(int opt, long init) throws DBException
  {
    open(opt);
  }

  protected abstract int purge() throws DBException;

  public int purgeBase() throws DBException
  {
    int ret;
    // Only a row found by the last fetch or append can be purged; otherwise the method returns 1.
    // Index entries are removed before the row itself.
    if (found)
    {
      KeyedAccess index;
      if ( (ret = stnt.lock(this, 488708)) ==
          0)
      {
        for (index = head; index != null; index = index.chain)
          index.purge(this, curPtr);
        ret = purge();
        if (ret == 0)
        {
          mark(1L);
          locked = false;
        }
        DBSystem.statistics.purgeRow(this, ret);
      }
    }
    else
      ret = 1;
    return ret;
  }

  protected abstract int put();

  public abstract byte[] putBuffer();

  protected Value[] putRow() throws DBException
  {
    putBuffer();
    return null;
  }

  public boolean putRow(RowStream stream, boolean forUpdate) throws DBException
  {
    return false;
  }

  public abstract void putValue(Value value, int column, int len);

  public abstract void putValue(Value value, int column, int len,
                                boolean forUpdate);

  public abstract int reappend(long phyPtr, boolean forUpdate) throws
      DBException;

  public void remove() throws DBException
  {
    KeyedAccess index;
    if (locked)
      stnt.unlock(this);
    DBSystem.statistics.closeTable(this);
    for (index = head; index != null; index = index.chain)
      index.remove();
  }

  public int reset() throws DBException
  {
    if (locked)
    {
      stnt.unlock(this);
      locked = false;
    }
    // With position 0, the next fetchNext starts at row 1.
    curPtr = 0;
    found = false;
    return 0;
  }

  protected abstract void setNew(boolean forInsert);

  /**
   * Public wrapper that gives outside code access to the protected setNew.
   */
  public void setNewDebug(boolean forInsert)
  {
    setNew(forInsert);
  }

  protected abstract boolean setOld();

  public boolean setOldDebug(){
    return setOld();
  }

  public abstract void setResource(DBResource resource);

  public void setTag(long value)
  {
    curPtr = value;
  }

  protected abstract int update() throws DBException;

  public int updateBase() throws DBException
  {
    int ret = put();
    KeyedAccess index;
    boolean oldmode;
    if (ret == 0 &&
        (ret = stnt.lock(this,
                         489219)) == 0)
    {
      // Bit 0x1000 marks the indexes given a new entry during this call, so it is cleared on every
      // index first.
      for (index = head; index != null; index = index.chain)
        index.mode &= ~0x1000;

      // add new entries for indexes whose key changed
      for (index = head; index != null; index = index.chain)
        if ( (index.mode & 0x400) != 0)
        {
          // setOld exposes the stored values so the old key is copied into index.save; setNew then
          // restores the staged values using the state setOld returned.
          oldmode = setOld();
          index.move(index.save, this, index.count);
          setNew(oldmode);
          // A new entry is added only when the old and new keys differ in bits other than 0x22.
          if ( (index.compare(index.save, this, index.count) &
                ~0x22) != 0)
          {
            if ( (ret = index.add(this, curPtr)) != 0)
              break;
            index.mode |= 0x1000;
          }
        }

      // OK for update

      if (ret == 0)
      {
        // forUpdate is called on each marked index while the old values are visible.
        oldmode = setOld();
        for (index = head; ret == 0 && index != null; index = index.chain)
          if ( (index.mode & 0x1000) != 0)
          {
            ret = index.forUpdate(this, curPtr);
          }
        setNew(oldmode);
        if (ret == 0)
        {
          ret = update();
          mark(1L);
          if (ret == 0)
            locked = false;
        }
      }
      // On success, marked indexes get purge() with no arguments; on failure, the new entries
      // added above are removed for curPtr.
      for (index = head; index != null; index = index.chain)
        if ( (index.mode & 0x1000) != 0)
        {
          if (ret == 0)
            index.purge();
          else
            index.purge(this, curPtr);
        }

      DBSystem.statistics.updateRow(this, ret);
    }
    return ret;
  }

}
