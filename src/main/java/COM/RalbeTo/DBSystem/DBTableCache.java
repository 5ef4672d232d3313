/*
 * DBTable over an in-memory cache (DBCacheFile) whose rows are DBCacheRow objects. Reads go
 * straight to the current row. Changes are staged in rec, which points at the reused data array
 * filled by putRow; update writes them back and purge drops the row. put reports 1 until values
 * are staged, which gates the inherited insert and update paths. open attaches a cache through
 * DBSystem.attach when none is set, and physical row ids are mapped to cache positions with
 * cache.translate and loadOffset.
 */
package COM.RalbeTo.DBSystem;

public class DBTableCache extends DBTable implements DBAccessor, Loadable
{
  DBMetaVariable meta = null;
  DBCacheRow row = null;
  DBCacheFile cache = null;
  /**
   * Reused buffer with one Value per column, sized from meta.cols; rec points at it while values
   * are staged.
   */
  Value[] data;
  /**
   * Null means no values are staged, so getValue reads the stored row.
   */
  Value[] rec = null;

  public DBTableCache()
  {
  }

  public DBTableCache(DBMetaVariable meta)
  {
    this.meta = meta;
    data = new Value[this.meta.cols.length];
  }

  protected int append(boolean forUpdate) throws DBException
  {
    rec = null;
    row = cache.append(0);
    // Physical pointer is the logical one plus loadOffset; for example, logPtr 5 with offset 100
    // gives 105.
    row.phyPtr = row.logPtr + cache.loadOffset;
    setTag(row.logPtr);
    // Staging the new row at once makes put return 0 for the insert that follows.
    putRow();
    return 0;
  }

  public int appendRow(long phyPtr, boolean forUpdate) throws DBException
  {
    int ret = appendBase(forUpdate);
    // An explicit phyPtr overrides the derived one and resets loadOffset so later appends continue
    // from it. Example: phyPtr 200 at logPtr 7 gives offset 193, so the next append at logPtr 8
    // gets 201.
    if (ret == 0 && phyPtr > 0)
    {
      row.phyPtr = phyPtr;
      cache.loadOffset = phyPtr - row.logPtr;
    }
    return ret;
  }

  public void close() throws DBException
  {
    super.close();
    if (cache != null)
      cache.closeTable(this);
  }

  public void delete()
  {
    cache.delete();
  }

  public boolean exists()
  {
    return cache.exists();
  }

  protected int fetch(long pos, boolean forUpdate) throws DBException
  {
    rec = null;
    int ret;
    row = cache.fetch(pos);
    // Code 2 means no row at pos; an empty slot returns 1, which fetchNext skips.
    if (row == null)
      ret = 2;
    else if (row.isEmpty())
    {
      ret = 1;
      row = null;
    }
    else
      ret = 0;
    return ret;
  }

  public int fetchRow(long id, boolean forUpdate) throws DBException
  {
    // The id is mapped to a cache position before fetching.
    return fetchBase(cache.translate(id), forUpdate);
  }

  public byte[] getBuffer()
  {
    return null;
  }

  public int getDisp(int column)
  {
    return meta.getDisp(column);
  }

  public long getId()
  {
    return meta.id.getId();
  }

  public DBMeta getMeta()
  {
    return meta;
  }

  public String getName()
  {
    return cache != null ? cache.getName() : meta.getName();
  }

  public int getOffset()
  {
    return 0;
  }

  public int getRecl()
  {
    return 0;
  }

  public DBResource getResource()
  {
    return cache;
  }

  public long getRowId()
  {
    // Reports the row's physical pointer in place of curPtr, and 0 when there is no current row.
    return row != null ? row.phyPtr : 0;
  }

  public int getType()
  {
    return meta.id.typeTab;
  }

  public Value getValue(byte format, int column, int len)
  {
    // Staged values take precedence over the stored row.
    return rec == null ? row.getValue(stnt.session, format, column, len) :
        rec[column];
  }

  public Value getValue(byte format, int column, int len, boolean forUpdate)
  {
    return getValue(format, column, len);
  }

  public void init(Object[] args)
  {
    meta = (DBMetaVariable)args[0];
    this.data = new Value[meta.cols.length];
  }

  public boolean mark(long logPtr) throws DBException
  {
    return false;
  }

  public void open(int opt) throws DBException
  {
    if (cache == null)
    {
      // Attaches a DBImplVariable built from the session's data spaces for meta and, when present,
      // for metaObject.
      DBSystem.attach(this.stnt,
                      new DBImplVariable(this.stnt,
                                         this.stnt.session.getDataSpace(meta.
          fileDataSpace, meta.id.typeTab),
                                              meta, meta.metaObject != null ?
                                              this.stnt.session.getDataSpace(
          meta.metaObject.fileDataSpace, meta.metaObject.id.typeTab) :
                                         null,
                                         meta.metaObject, 2),
                      this);

    }
    cache.open(opt);
    super.open(opt);
  }

  public void open(int opt, long count) throws DBException
  {
    open(opt);
    DBCacheFile file = (DBCacheFile)this.stnt.session.catalog.tabResource;
    DBCacheRow row = file.fetch(count);
    // Replaces the catalog row at 1-based position count with a DBCacheRowTable over this cache;
    // count 3 sets element 2.
    file.rows.setElementAt(new DBCacheRowTable(cache, row, file), (int)count - 1);
    cache.updated = true;
  }

  protected int purge()
  {
    int ret = 0;
    if (row != null)
    {
      // Once set, updated stays true; row.purge's result can only set it.
      cache.updated = row.purge() || cache.updated;
      rec = null;
    }
    else
      ret = 1;
    return ret;
  }

  protected int put()
  {
    // Returns 0 only while values are staged, so insertBase, updateBase and appendRelease stop
    // with 1 until putRow or putValue has run.
    return rec == null ? 1 : 0;
  }

  public byte[] putBuffer()
  {
    return null;
  }

  protected Value[] putRow()
  {
    // The first call copies the row into data, resolves each value and fills nulls with a
    // ValueDescr of the column type. Later calls return the same array, so successive putValue
    // edits add up.
    if (rec == null)
    {
      row.fetch(rec = data);
      for (int column = 0; column < rec.length; column++)
      {
        rec[column] = DBCacheRow.getValue(stnt.session, rec[column]);
        if (rec[column] == null)
          rec[column] = new ValueDescr(meta.cols[column].type,
                                       (byte)2);
      }
    }
    return rec;
  }

  public boolean putRow(RowStream stream, boolean forUpdate) throws DBException
  {
    for (int i = 0; i < meta.cols.length; i++)
    {
      ColDescr descr = meta.cols[i];
      // For update the stored row is read with format 0; otherwise the staged rec is used, so
      // values must be staged first.
      stream.putValue(forUpdate ? row.getValue(stnt.session, (byte)0, i, 0) :
                      rec[i],
                      descr);
    }
    return true;
  }

  public void putValue(Value value, int column, int len)
  {
    putRow()[column] = value;
  }

  public void putValue(Value value, int column, int len, boolean forUpdate)
  {
    putValue(value, column, len);
  }

  public int reappend(long phyPtr, boolean forUpdate) throws DBException
  {
    rec = null;
    int ret;
    // Reuses the slot at the translated phyPtr when it is empty; otherwise a new row is appended.
    if ( (row = cache.fetch(cache.translate(phyPtr))) != null &&
        row.isEmpty())
    {
      ret = 0;
      putRow();
    }
    else
    {
      ret = append(forUpdate);
    }
    return ret;
  }

  public synchronized void remove() throws DBException
  {
    super.remove();
    DBSystem.remove(this);
  }

  public int reset() throws DBException
  {
    rec = null;
    row = null;
    return super.reset();
  }

  protected void setNew(boolean forInsert)
  {
    if (forInsert)
      rec = data;
  }

  protected boolean setOld()
  {
    // Hides the staged values so reads see the stored row, and returns whether values were staged
    // so that setNew can restore them.
    boolean forInsert = rec != null;
    rec = null;
    return forInsert;
  }

  public void setResource(DBResource resource)
  {
    cache = (DBCacheFile)resource;
  }

  public String toString()
  {
    return new StringBuffer("TableCache:").append(getName()).toString();
  }

  protected int update()
  {
    int ret = 0;
    // Writes the staged values into the row and marks the cache updated; returns 1 when nothing is
    // staged.
    if (rec != null)
    {
      row.update(rec);
      cache.updated = true;
    }
    else
      ret = 1;
    return ret;
  }
}
