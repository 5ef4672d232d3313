/*
 * Extends Catalog with the administrative lifecycle of one database, implemented here by
 * AdmDatabaseDisk and AdmDatabaseFlash. init caches the administrator, path, mode and flags.
 * lockDatabase locks the catalog and returns the active log file, makeAdmJournal and getAdmJournal
 * manage an optional journal, and closeDown shuts the database down.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.Catalog;

import java.io.File;

/**
 * Interface for managing a first SQL database.  Centralizes details between flash memory and disk storage.
 */
public interface AdmDatabase extends Catalog
{
  public void closeDown
    ()
    throws
    AdmException;

  public AdmJournal getAdmJournal
    ();

  public Throwable getException
    ();

  public long getFlags
    ();

  public File getLogFile
    ();

  public File getLogForwardFile
    ();

  public int getModeConnects
    ();

  public File getPath
    ();

  public long getReference
    ();

  public int getState
    ();

  public String getStateString
    ();

  /**
   * In the disk implementation this must run before lockDatabase, closeDown or makeAdmJournal,
   * which read the administrator and path cached here.
   */
  public void init
    (Administrator administrator, File databasePath, int mode, long flags, boolean stayActive);

  public boolean isOnlineBackup
    ();

  public File lockDatabase
    (String databaseName)
    throws
    AdmException;

  public AdmJournal makeAdmJournal
    ();

  public void reference
    ();

  public void setFlags
    (long flags);

  public void setLogForwardFile
    ();

  public void setReadonly
    (boolean readOnly);

  public void setState
    (int state);

  /**
   * Unlike setState, the disk implementation also rewrites the state string in the catalog header
   * and returns whether that write succeeded.
   */
  public boolean writeState
    (int state);
}
