/*
 * Wraps an AdmDatabase as a named catalog. The same database object is handed to the ProxyDatabase
 * superclass and kept as admDatabase. The log, forward-log and path getters delegate to
 * admDatabase, and the journal client is looked up through it. A reference count is moved up and
 * down by reference and dereference.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.ProxyDatabase;
import COM.RalbeTo.Dbcp.Server.JournalClient;

import java.io.File;

/* Named catalog backed by an AdmDatabase.
*/
class AdmCatalog extends ProxyDatabase
{
/* The catalog name.
*/
  protected String name;

/* The AdmDatabase driver for the catalog.
*/
  protected AdmDatabase admDatabase;

/* Catalog reference count.
*/
  protected long ref = 0;

  public AdmCatalog (AdmDatabase database, String catalog)
  {
    super (database);
    admDatabase = database;
    name = catalog;
  }

  public void dereference ()
  {
    ref--;
  }

  public String getCatalogName ()
  {
    return(name);
  }

  public AdmDatabase getDatabase ()
  {
    return(admDatabase);
  }

  public JournalClient getJournalClient ()
  {
    AdmJournal journal = admDatabase.getAdmJournal ();
    // The result is null whenever the database has no admin journal, which is always the case for
    // AdmDatabaseFlash, since its getAdmJournal returns null.
    return(journal != null ? journal.getClient() : null);
  }

  public File getLogFile ()
  {
    return(admDatabase.getLogFile());
  }

  public File getLogForwardFile ()
  {
    return(admDatabase.getLogForwardFile ());
  }

  public File getPath()
  {
    return(admDatabase.getPath ());
  }

  public void reference ()
  {
    ref++;
  }
}
