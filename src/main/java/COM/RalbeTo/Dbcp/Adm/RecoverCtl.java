/*
 * Controls recovery for a server database: it opens a session, starts transactions from a
 * directory and recovers them, using an XA recovery object when admXA is present. Before taking
 * the log lock it attaches a fixed log file from path 3.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.DBSystem.XARecover;

import java.io.File;

class RecoverCtl
  extends AdmServerCtl
{

    public RecoverCtl(Administrator adm, AdmDatabase db)
    {
	super(adm, db);
    }

    public boolean recover(File dir)
      throws DBException
    {
	XARecover recover;
	boolean ret = true;

	// The session must exist before dbSession is used on the next line.
	makeSession(0);
	dbSession.startTransactions(dir);

	recover =
	  adm.admXA != null ? adm.admXA.getXARecover(database) : null;

	dbSession.transaction.recover(recover);
	if (recover != null) {
	    // The result comes from deleteLog only when XA recovery was used; otherwise it stays true.
	    ret = recover.deleteLog();
	}
	return ret;
    }

    public Object setLogLock(DBTransaction trans, long timeout)
    {
	// The log file is attached to the transaction before the superclass takes the lock.
	trans.attachLog(new File(getPath(3), "log00001.log"),
			8448, 0, false);
	return super.setLogLock(trans, timeout);
    }
}
