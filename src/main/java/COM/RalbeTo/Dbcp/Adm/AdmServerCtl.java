package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

/**
 * Server control for the administrator's own database, with no session id and no log lock.
 */
public class AdmServerCtl extends ServerCtl
{
    /** Database session to be used.*/
    public DBSession dbSession = null;

	protected AdmDatabase database;				// our database

    
    /**
    Construct a server control.
    
    @param database the AdmDatabase controlled by this control.
    */
    public AdmServerCtl(Administrator adm, AdmDatabase database)
    { this(adm,database,"", 0); }

    /**
    Construct a server control.
    
    @param database the AdmDatabase controlled by this control.
    @param srvName a server name to use for logging.
    @param sessId the session id passed to the server control.
    */
    public AdmServerCtl(Administrator adm, AdmDatabase database, String srvName,
		long sessId)
    {
        super(adm, srvName, sessId, null);
        this.database = database;
        // The catalog must be set before makeSession runs, because the session's connect goes
        // through this control.
        setCatalog(database, null);
        setSessId(0);
    }

    /**
	Obtain the session for the server control.
	
	@param cacheMode the cache mode to connect the session with
	@return the new database session.
    */
    public DBSession makeSession(int cacheMode) throws DBException 
	{
	    dbSession = new DBSession();
	    // The flag is set before DBSystem.init and connect, so it takes effect from the first step
	    // of the session.
	    dbSession.sessionFlag |= 1;
	    DBSystem.init(this);
	    dbSession.debugOut = adm.debugOut;
	    dbSession.control = this;
	    dbSession.connect(cacheMode);
	
    	return dbSession;
    }

    /**
    Remove this control, allowing garbage collection.
    */
    public void remove() throws DBException
    {
        // The finally block still dereferences the control even if removing the session throws.
        try
        {
            if(dbSession != null)
	            dbSession.remove();
        }
        finally
        {
	        this.dbSession = null;
            dereference();
	    }
    }

    public Object setLogLock(DBTransaction tr, long id)
    {
		// Returning null means sessions under this control run with no lock session.
		return null;     	// no log lock
    }
    
    
};
