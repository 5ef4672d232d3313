/*
 * Manages one disk database catalog for the Administrator, building on the header fields and the
 * lock, unlock and write helpers of CatalogHeader. init caches the administrator, path, type and
 * flags, and must run first because the other methods trace through adm and read databasePath.
 * lockDatabase locks the catalog, checks the cache mode, names the active log and runs recovery
 * through RecoverCtl when lock returns a negative value. closeDown runs a DBSystem close-down
 * through a temporary AdmServerCtl. Failures raised through exception() are remembered for
 * getException, and the optional admin journal is created lazily and released on unlock.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.CatalogHeader;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;

import java.io.File;

/* Class to manage a first SQL database.
*/
public class AdmDatabaseDisk extends CatalogHeader implements AdmDatabase
{
/* Cached catalog parameters.
*/
  protected int type;

/* Catalog flags.
*/
  protected long flags;

  protected File databasePath;

/* Set if we have an admin journal.
*/
  protected AdmJournal journal = null;

/* Set to reserved log file name.
*/
  protected File logFile = null;

  protected File logForwardFile = null;

/* Adm manager that created this catalog database.
*/
  protected Administrator adm;

  /**
   * Holds the last AdmException raised through the exception helpers; closeDown throws its
   * AdmException directly, so those failures are not stored here.
   */
  protected Throwable exception = null;

  /**
   * Passed on to the journal's init when makeAdmJournal creates it.
   */
  protected boolean stayActive;

  /**
   * A statement bound to a session from a temporary AdmServerCtl is handed to DBSystem.closeDown,
   * and the control is then removed. If close-down fails, removal is still attempted and its own
   * error discarded, so the original DBException becomes the cause. If only the removal fails,
   * that failure is also reported as CLOSE_DOWN.
   */
  public void closeDown()
    throws AdmException
  {
    adm.trace ("closeDown(" + this + ")");
    adm.trace ("logFile(" + this + ") " + logFile);
    AdmServerCtl server = new AdmServerCtl (adm, this);
    try
    {
      DBSession session = server.makeSession (adm.cacheMode);
      DBStnt stnt = new DBStnt (null);
      stnt.session = session;
      DBSystem.closeDown (stnt);
    }
    catch (DBException exception)
    {
      try
      { server.remove(); }
      catch (DBException e)
      {}
      throw new AdmException (AdmException.CLOSE_DOWN, exception);
    }
    try
    { server.remove(); }
    catch (DBException exception)
    { throw new AdmException (AdmException.CLOSE_DOWN, exception); }
  }

  protected void exception(int code)
    throws AdmException
  {
    exception (code, null);
  }

  protected void exception(int code, Throwable exception)
    throws AdmException
  {
    AdmException admException = new AdmException (code, exception);
    // Storing the exception before throwing lets callers read it later through getException.
    this.exception = admException;
    throw admException;
  }

  public static long extractLong (String load, int index)
  {
    return(CatalogHeader.extractLong(load, index));
  }

  public synchronized AdmJournal getAdmJournal ()
  {
    return(journal);
  }

  public Throwable getException ()
  {
    return(exception);
  }

  public long getFlags ()
  {
    return(flags);
  }

  public File getLogFile ()
  {
    return(logFile);
  }

  public File getLogForwardFile ()
  {
    return(logForwardFile);
  }

  public int getModeConnects ()
  {
    // Extracts bits 11 and 12 of the raw mode, giving 0 to 3; for example, a raw mode of 0x1000
    // yields (0x1000 & 0x1800) >> 11 = 2.
    return((getRawCatalogMode () & 0x1800) >> 11);
  }

  public File getPath ()
  {
    return(databasePath);
  }

  public long getReference ()
  {
    return(ref);
  }

  public int getState ()
  {
    return(state);
  }

  public String getStateString ()
  {
    return(makeStateString (id, state, gen, copy, ""));
  }

/* Cache the parameters of the database catalog.
*/
  public void init (Administrator admin, File path, int admType, long admFlags, boolean active)
  {
    adm = admin;
    databasePath = path;
    type = admType;
    flags = admFlags;
    stayActive = active;
  }

  public boolean isOnlineBackup ()
  {
    // True when bit 0x4000 or bit 0x400 of state is set.
    return((state & 0x4400) != 0);
  }

/* Lock a database catalog and recover any open log if the catalog
 * was still locked on entry.  Returns the log file.
*/
  public File lockDatabase (String servers)
    throws AdmException
  {
  // A result of 0 fails with LOCK_DATABASE. A negative result takes the recovery branch below, and
  // a positive one skips it.
  int locked= lock (databasePath, "firstsql", servers);
    adm.trace ("lock(" + databasePath + ",firstsql," + servers + "):" + locked);

    // exception() always throws, so execution stops here on a failed lock.
    if(locked == 0)
    exception (AdmException.LOCK_DATABASE);

    if(! checkCache (adm.cacheMode))
    {
      // The lock is released before failing, so a cache-mode mismatch does not leave the catalog
      // locked; unlock also removes any journal client.
      unlock ();
      exception (AdmException.CACHE_MODE);
    }

  boolean delete = true;
    // Unless the low four bits of state equal 5, the log is named log00001.log under getPath(3);
    // otherwise logFile keeps its prior value, which is null on a fresh object.
    if((state & 0xf) != 5)
    logFile = new File (getPath (3), "log00001.log");

    // In cache mode 1 the log is kept, unless recovery below runs, because recover's result then
    // overwrites delete.
    if(adm.cacheMode == 1)
    delete = false;

    if(locked < 0)
    {
      // Recovery is only allowed when bit 1 of the cached type is set; otherwise the call fails
      // with RECOVER_REQUIRED.
      if((type & 1) == 0)
      exception (AdmException.RECOVER_REQUIRED);

      if(logFile != null)
      {
        delete = recover (logFile);
        // If bit 0x100 or 0x800 is set, bits 0x9f0 are cleared and 0x10 is set; for example, 0x905
        // becomes 0x005 and then 0x015.
        if((state & 0x900) != 0)
        state = (state & ~0x9f0) | 0x10;
        adm.trace ("$$deleteLog(" + logFile + ") " + delete);
      }
    }

    if(delete && logFile != null)
    logFile.delete ();

    return(logFile);
  }

  public synchronized AdmJournal makeAdmJournal ()
  {
    if(journal == null)
    {
      try
      {
        // The class is loaded by name through reflection. If loading or init fails, journal is
        // reset to null and the failure is only traced, so a later call tries again. Both journal
        // accessors are synchronized, so concurrent callers create at most one journal.
        journal =
          (AdmJournal)Class.forName ("COM.RalbeTo.Dbcp.Adm.AdmJournalCtl").newInstance ();
        journal.init (adm, this, stayActive);
      }
      catch (Throwable exception)
      {
        journal = null;
        adm.trace ("unable to load AdmJournal: " + exception);
      }
    }
    return(journal);
  }

/* Recover a database from an active log.
*/
  protected boolean recover (File log)
    throws AdmException
  {
  // Uses the same cleanup pattern as closeDown, but failures go through exception(), so they are
  // also recorded for getException.
  boolean delete = true;
  RecoverCtl recover = new RecoverCtl (adm, this);
    try
    { delete = recover.recover (log); }
    catch (DBException exception)
    {
      try
      { recover.remove (); }
      catch (DBException e)
      {}
      exception (AdmException.RECOVER_FAILURE, exception);
    }
    try
    { recover.remove (); }
    catch (DBException exception)
    { exception (AdmException.RECOVER_FAILURE, exception); }
    return(delete);
  }

  public void reference ()
  {
    ref++;
  }

  public void setFlags (long newFlags)
  {
    flags = newFlags;
  }

  public void setLogForwardFile ()
  {
    // The forward log is named at most once, and only while an online backup is flagged; if bit
    // 0x400 is set, any existing file with that name is deleted.
    if(logForwardFile == null && isOnlineBackup ())
    {
      logForwardFile = new File (getPath (5), "log00002.log");
      if((state & 0x400) != 0)
      logForwardFile.delete ();
    }
  }

  public void setReadonly (boolean readonly)
  {
    // Only bit 1 of the inherited mode changes; other mode bits are preserved.
    if(readonly)
    mode |= 1;
    else
    mode &= ~1;
  }

  public void setState (int newState)
  {
    state = newState;
  }

  public String toString ()
  {
    return(databasePath.toString ());
  }

/* Release journal client as well.
*/
  public int unlock ()
  {
    // The journal client is removed before the inherited unlock releases the catalog.
    if(journal != null)
    journal.clientRemove ();
    return(super.unlock ());
  }

  public boolean writeState (int newState)
  {
  state = newState;
  // Only the fifth header value is supplied, holding the rebuilt state string; the first four are
  // passed as null to write.
  String[] values = new String[] {null, null, null, null, makeStateString (id, state, gen, copy, journalForward)};
    return(write (path, header, values));
  }
}
