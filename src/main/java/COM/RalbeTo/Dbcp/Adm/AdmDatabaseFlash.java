/*
 * Flash-memory variant of AdmDatabase built on FlashDatabase, where most administrative calls
 * return fixed answers or do nothing. It has no journal, no online backup and no forward log, and
 * getState returns 1 regardless of setState or writeState. init stores only the path and flags,
 * lockDatabase takes no lock and only names the log file, and flags and a reference count are kept
 * locally.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.FlashDatabase;

import java.io.File;

/* Class to manage a first SQL database.
*/
public class AdmDatabaseFlash extends FlashDatabase implements AdmDatabase
{
/* Catalog flags.
*/
  protected long flags;

/* Catalog reference count.
*/
  protected long ref = 0;

/* Set to reserved log file name.
*/
  protected File logFile;

  public void closeDown () throws AdmException
  {}

  public void dereference ()
  {
    ref--;
  }

  public AdmJournal getAdmJournal ()
  {
    return(null);
  }

  public Throwable getException ()
  {
    return(null);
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
    return(null);
  }

  public int getModeConnects ()
  {
    return(0);
  }

  public File getPath ()
  {
    return(path);
  }

  public long getReference ()
  {
    return(ref);
  }

  public int getState ()
  {
    return(1);
  }

  public String getStateString ()
  {
    // Builds the hash code of path followed by ";1;1;1", so a hash of 42 gives "42;1;1;1". path
    // must be set by init first, or hashCode throws NullPointerException.
    return(new StringBuffer(String.valueOf(path.hashCode ())).append(';').append(1).append(";1;1").toString ());
  }

  public void init (Administrator adm, File path, int type, long flags, boolean active)
  {
    this.path = path;
    this.flags = flags;
  }

  public boolean isOnlineBackup ()
  {
    return(false);
  }

  public File lockDatabase (String servers) throws AdmException
  {
    // The servers argument is ignored. The method records and returns log00001.log under
    // getPath(3), the same name the disk variant uses.
    return(logFile =  new File (getPath (3), "log00001.log"));
  }

  public AdmJournal makeAdmJournal ()
  {
    return(null);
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
  {}

  public void setReadonly (boolean readonly)
  {}

  public void setState (int newState)
  {}

  public boolean writeState (int newState)
  {
    // Reports success without storing the new state.
    return(true);
  }
}
