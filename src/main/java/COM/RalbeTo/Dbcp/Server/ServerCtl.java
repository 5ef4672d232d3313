package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBCtl;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBLock;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.DTSystem.DDException;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.ProxyDatabase;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.PrintWriter;

/**
 * ServerCtl is attached to the Environment for the scope of
 * the request.  Methods use the ServerCtl for UDBC interface
 * communication with the Administrator.
 *****************************************************
 */
public class ServerCtl extends ProxyDatabase implements DBCtl
{
static public final String LOG_FILE = "log00001.log";
static public final String JOURNAL_FORWARD_FILE = "log00002.log";

protected Administrator adm;
public String port;
protected long linkId;
protected ClientSession sess;
protected volatile int breakCode = 0;
int catalogMode = -1;
public Object catalogCtl = null;
Integer sessId;

public ServerCtl(Administrator adm, String port, long linkId, ClientSession sess)
{
	this.adm = adm;
	this.port = port;
	this.linkId = linkId;
	this.sess = sess;
}

/**
 * Check if a break is pending.
 *****************************************************
 */
public int checkBreak()
{
	return breakCode;
}

/**
 * Convert a throwable into a translatable DBM Exception.
 *****************************************************
 */
public static DBException dbException(Throwable e)
{
	return dbException(e, false);
}
public static DBException dbException(Throwable e, boolean fail)
{
	// Code 109 is used for any throwable not mapped below.
	int err = 109;
	String msg = String.valueOf(e);

	// DBException
	// -----------
	if (e instanceof DBException)
		return (DBException)e;

	// Server Exceptions
	// -----------------
	else if (e instanceof ServerException)
	{
		ServerException ex = (ServerException)e;
		// The first name, when present, replaces the string form as the message.
		if (ex.names != null && ex.names.length > 0)
			msg = ex.names[0];
		int xcpt = ex.flags[0];
		switch (ex.level)
		{	case 1:
			case 5:	err = 110; break;
			// Level 4 maps only flags 6 and 17; other flags keep 109.
			case 4:
				switch (xcpt)
				{	case 6: err = 111; break;
					case 17: err=6; break;
				} break;
			case 2:
				// Level 2 carries the code directly in the first flag.
				err = xcpt;
		}
	}

	// Link level exceptions
	// ---------------------
	else if (e instanceof LinkException)
	{
		LinkException ex = (LinkException)e;
		// Server failures wrapped in a link exception are unwrapped so their own code is used.
		if (ex.getError() == LinkException.ER_SERVER && ex.getException() != null)
			return dbException(ex.getException());
		msg = ex.getMessage();
	}

	// Return with attributes
	// --------------------
	return new DBException(err, msg, fail ? 1 : 0);
}

/**
 * Release the catalog and clear the database.
 *******************************************************
 */
public void dereference()
{
	if (catalogCtl != null)
	{	adm.dereferenceCatalog(catalogCtl);
		catalogCtl = null;
	}
	// Always clears the database and mode, even with no catalog set.
	setDatabase(null);
	catalogMode = -1;
}

/**
 * Terminate the current operation for a fatal failure.
 *****************************************************
 */
public void fail(Object t)
{
	adm.fail(port, linkId, t);
}

/**
 * Get the Catalog mode.
 *****************************************************
 */
public int getCatalogMode()
{
	// Bit 0x400 is set on the base mode before the Administrator adjusts it.
	return adm.getAdmCatalogMode(super.getCatalogMode()|0x400);
}

/**
 * Get the Client Session interface which is requesting an operation.
 *****************************************************
 */
public Object getClientSession()
{
	return sess;
}

/**
 * Called from Database to get a trace stream from the Administrator.
 ******************************************************
 */
public PrintWriter getDebugOut(long mask)
{
	return adm.debugOut;
}

/**
 * Called from Database to get the configured state of an option flag.
 * The debug flag is taken from the catalog, all others are queried
 * from the Administrator.
 ******************************************************
 */
public int getFlag(int maskSet)
{
	switch (maskSet)
	{
	case 6:
		// Flag set 6 is read per catalog; unknown values fall back to 5.
		switch ((int)adm.getFlags(catalogCtl))
		{	case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			default: return 5;
		}
	default: return adm.getFlag(maskSet);
	}
}

/**
 * Get the string which globally identifies a server communication.  The
 * port, link id and session id are included.
 *******************************************************
 */
public String getIdString()
{
	// An empty port yields an empty id instead of ":id:sess".
	return port.length() > 0 ? (new StringBuffer(port)
		.append(':').append(linkId).append(':').append(sessId).toString()) : "";
}

/**
 * Get the current catalog mode.
 *****************************************************
 */
public int getMode()
{
	return catalogMode;
}

/**
 * This control never reports a host shutdown.
 *******************************************************
 */
public boolean isShutdown()
{
	return false;
}

/**
 * Log an operation through the Administrator.
 *******************************************************
 */
public void log(long tid, int op, long id, Object obj)
{
	// sessId must be set by setSessId first, or this throws NullPointerException.
	adm.log(port, linkId, sessId.longValue(), tid, 4, op, id, obj);
}

/**
 * Put a throwable into a message as a Server Exception.
 *******************************************************
 */
public static int putException(LinkMessage msg, Throwable e)
{
	return serverException(e).put(msg);
}

/**
 * Send a response through the Administrator.
 *****************************************************
 */
public int response(long tid, int op, long id, Object obj)
{
	// Same precondition on sessId as log.
	return adm.response(port, linkId, sessId.longValue(), tid, 4, op, id, obj);
}

/**
 * Convert a throwable into a Server Exception.
 *******************************************************
 */
public static ServerException serverException(Throwable t)
{
	ServerException sxcpt;

	// ServerException
	// ---------------
	if (t instanceof ServerException)
		return (ServerException)t;

	// Low level exception
	// -------------------
	if (t instanceof LinkException)
		if (((LinkException)t).getError() == LinkException.ER_SERVER)
			return serverException(((LinkException)t).getException());

	// All other exceptions, (DBException, <unknown> Exception)
	// --------------------
	DBException e = dbException(t);
	if (e instanceof DDException)
	{	DDException dd = (DDException)e;
		sxcpt = new ServerException(dd.flags(), 5, 0, 0, dd.strings());
	}
	else
	{	int[] flags = {e.getException()};
		String[] strings = {e.getString()};
		sxcpt = new ServerException(flags, 2, 0, 0, strings);
	}
	// Mode 1 comes from dbException called with fail set.
	if (e.getMode() == 1)
		sxcpt.setMsgId(25);
	return sxcpt;
}

/**
 * Set a pending break for a throwable, or clear it for null.
 *****************************************************
 */
public int setBreak(Throwable t)
{
	if (t != null)
	{	int rc = adm.setBreak(t);
		if (rc==0 && t instanceof DBException)
			breakCode = ((DBException)t).getException();
		return rc;
	}
	breakCode = 0;
	return 0;
}

/**
 * Set the catalog for which this object is functioning.
 *****************************************************
 */
public void setCatalog(Catalog catalog, Object catalogCtl)
{
	// Releases any previous catalog before taking the new one.
	dereference();
	// With no catalog given, the Administrator resolves one from the control object.
	setDatabase(catalog == null ? adm.getCatalog(catalogCtl) : catalog);
	catalogMode = getCatalogMode();
	this.catalogCtl = catalogCtl;
	if (this.catalogCtl != null)
		catalogMode |= adm.getCatalogMode(this.catalogCtl);
}

/**
 * Lock the session log.
 *******************************************************
 */
public Object setLogLock(DBTransaction transaction, long timeout)
{
	return DBLock.lockSession(this, timeout, 131072, 65536);
}

/**
 * Set the session id.
 *******************************************************
 */
public void setSessId(long s)
{
	// The long id is narrowed to int, so values above the int range wrap.
	sessId = new Integer((int)s);
}

}
