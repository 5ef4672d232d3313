/*
 * Contract for a shared resource that statements attach to, drop, close down and detach accessors
 * from.
 */
package COM.RalbeTo.DBSystem;

public interface DBResource
{public void setAttach();
 public void attach(DBStnt dbs, DBAccessor dbt) throws DBException;
 public boolean closeDown(DBStnt dbs);
 public void drop(DBStnt dbs, String name) throws DBException;
 public boolean isDropped();
 public DBImpl getImpl();
 public boolean remove(DBAccessor accessor) throws DBException;
}
