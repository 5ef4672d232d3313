/*
 * One XA transaction branch, kept as a DBTransaction with its own branch session and a state from
 * the constants below. A new branch gets a private server control and session and registers under
 * its xid in the parent's branches table; request then moves it between states as clients start,
 * suspend, end, prepare and finish it. While a client works in the branch, saveBaseSession points
 * that client's transaction and lock session at the branch, and restoreBaseSession undoes this.
 * Recovered branches start PREPARED and are torn down by closeXid, while other branches go back to
 * the parent through put.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBImplLog;
import COM.RalbeTo.DBSystem.DBLock;
import COM.RalbeTo.DBSystem.DBLog;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.Dbcp.DbcpXidInternal;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

class AdmXABranch
		extends DBTransaction
{
	public final static int INITIAL = 0;				// used as dummy value
	public final static int ACTIVE = 1;
	public final static int IDLE = 2;
	public final static int SUSPENDED = 3;
	public final static int PREPARED = 4;
	public final static int HEURISTIC = 5;
	public final static int CLOSED = 6;
	public final static int ABORT = 7;
	public final static int ROLLBACKONLY = 8;

	protected AdmXACtl parent;
	protected DbcpXidInternal xid;
	protected int state = INITIAL;
	/**
	 * True for branches built by the recovery constructor; initTransaction clears it, which
	 * decides whether closeXid calls closeAll or parent.put.
	 */
	protected boolean recovery;

	protected Object catalog;				// save catalog for comparison
	/**
	 * Hold the hooked client's own lock session and transaction while the branch replaces them;
	 * restoreBaseSession puts them back.
	 */
	protected Object saveLockSession;
	protected DBTransaction saveTransaction;
	protected DBSession baseSession = null;
	/**
	 * While false, endLog refuses flags 1 and 2, so those endings go through endLock instead.
	 */
	protected boolean remove = false;

	/**
	Construct a prepared branch being recovered.
	
	@param parent the XA control owning this branch.
	@param xid the transaction id of the branch.
	@param session the session the branch runs in.
	*/
	public AdmXABranch(AdmXACtl parent, DbcpXidInternal xid, DBSession session)
	{
		this.parent = parent;
		this.xid = xid;
		recovery = true;
		state = PREPARED;
		this.session = session;
		catalog = session.control.getCatalogMonitor();
	}

	/**
	Construct a new transaction branch for a client session.
	
	@param parent the XA control owning this branch.
	@param xid the transaction id of the branch.
	@param session the client session starting the branch.
	@param msg the message receiving the result status.
	*/
	public AdmXABranch(
			AdmXACtl parent,
			DbcpXidInternal xid,
			DBSession session,
			LinkMessage msg
	)
			throws DBException
	{
		this.parent = parent;
		/*
		 * Hook the session if we need to.
		 */
		if(session != null)
		{
			// A client already inside an active transaction gets no branch session here, and
			// initTransaction then answers 32.
			if(!session.transaction.active)
			{
				// ++parent.linkId gives each branch control a fresh link id from the parent's
				// counter.
				AdmXAServerCtl ctl = new AdmXAServerCtl(
						parent.adm,
						++parent.linkId);
				ctl.branch = this;
				parent.port.makeLink(this, ctl);
				ctl.setCatalog(null, ((ServerCtl)session.control).catalogCtl);
				// The branch session uses the client's cache mode and catalog control, and its
				// catalog monitor is kept so request can reject clients of another catalog.
				this.session = ctl.makeSession(session.cacheMode);
				// customise our session a little
				this.session.privileges = 2096896;
				this.session.transaction = this;
				this.session.addStnt(this);
				this.session.lockSession =
						session.control.setLogLock(
								this,
								this.session.id);
				// When Administrator flag 5 equals 2 a log file is attached; a null file or a
				// DBException while attaching leaves the branch without that log.
				if(parent.adm.getFlag(5) == 2)
				{
					File logFile = parent.adm.getLogFile(
							ctl.catalogCtl,
							1);
					if(logFile != null)
						try
						{
							attachLog(
									new DBImplLog(
											this,
											logFile,
											1),
									32768, 0, false);
						}
						catch(DBException de)
						{}
				}
				open();
				catalog = this.session.control.getCatalogMonitor();
			}
		}
		initTransaction(xid, session, msg);
	}

	protected synchronized void abort()
	{
		session.tracel(
				0,
				0,
				"abort() state was " + state);
		// A prepared branch becomes HEURISTIC, anything else ABORT; notifyAll wakes a client
		// waiting in request op 2.
		state = state == PREPARED ? HEURISTIC : ABORT;
		notifyAll();
	}

	protected void closeAll()
	{
		session.tracel(
				0,
				0,
				"closeAll() branchSession=" + session);
		((AdmXAServerCtl)session.control).remove();
	}

	protected void closeXid()
	{
		// Only the first call has effect, since later calls find CLOSED.
		if(state != CLOSED)
		{
			session.control.log(
					0,
					269,
					0,
					recovery ? "XA Recovery" : "XA Transaction");
			parent.branches.remove(xid);
			state = CLOSED;
			notifyAll();
			if(recovery)
				closeAll();
			else
				parent.put(this);
		}
	}

	protected void endLock(int flag)
			throws DBException
	{
		// Calls the inherited endLog directly, bypassing this class's check on flags 1 and 2, then
		// clears the locks of the branch's lock session with the same flag.
		super.endLog(flag);
		if(session.lockSession != null)
			DBLock.clear(session.lockSession, flag);
	}

	public boolean endLog(int flag)
			throws DBException
	{
		session.tracel(0, 0, "endLog*(" + flag + ") active=" + active);
		// Flags 1 and 2 raise DBException 115 unless remove is set; any other flag first aborts an
		// active branch.
		switch(flag)
		{
			case 1:
			case 2:
				if(!remove)
				{
					throw new DBException(
							115, "");
				}
				break;
			default:
				if(active)
					abort();
				break;
		}
		return super.endLog(flag);
	}

	protected void initTransaction(DbcpXidInternal xid, DBSession session,
	                               LinkMessage message)
	{

		if(this.session == null)
		{
			parent.adm.trace(
					"initTransaction(" + xid + "," + session + ") branchSession=" + this.session);
		}
		else
		{
			this.session.tracel(
					0,
					0,
					"initTransaction(" + xid + "," + session + ") branchSession=" + this.session);
		}
		// Status 32 when there is no client session or it already has an active transaction;
		// otherwise 0 and the branch becomes ACTIVE for that client.
		int status;
		recovery = false;
		if(session == null)
		{
			status = 32;
		}
		else if(session.transaction.active)
		{
			status = 32;
		}
		else
		{
			this.xid = xid;
			status = 0;
			state = ACTIVE;
			saveBaseSession(session);
			this.session.control.log(
					0, 268, 0, "XA Transaction");
			parent.branches.put(this.xid, this);
		}
		message.id = status;
		message.clear();
	}

	public boolean prepare()
			throws DBException
	{
		// With nothing logged yet, nextLog is called and each log is started at trans before the
		// prepare record is written.
		if(!active)
			nextLog();
		// The prepare record carries the format id, global transaction id, branch qualifier and
		// current sequence, written as control record 40972 to every attached log.
		byte[][] partXid = {
		                   xid.getGlobalTransactionId(),
		                   xid.getBranchQualifier()
		                   };
		Enumeration en = logs.elements();
		while(en.hasMoreElements())
			try
			{
				DBLog lg = (DBLog)en.nextElement();
				if(!active)
					lg.startLog(trans, 0);
				lg.logCtl(
						40972,
						xid.getFormatId(),
						0,
						partXid,
						curSequence);
			}
			catch(NoSuchElementException nse)
			{}
		// Both the branch logs and the system log are flushed before event 280 is logged, and the
		// method returns true whenever it does not throw.
		active = true;
		flushLog(0, Long.MAX_VALUE);
		DBSystem.flushLog(session);
		session.control.log(
				0,
				280,
				trans,
				null);
		return active;
	}

	public void recoverLog(long trans)
	{
		// Takes the transaction number from recovery and marks the branch active, as prepare does,
		// then logs event 281.
		this.trans = trans;
		active = true;
		session.control.log(
				0,
				281,
				trans,
				null);
	}

	public void remove()
			throws DBException
	{
		super.remove();
	}

	public synchronized LinkMessage request(LinkMessage msg, DBSession client)
	{
		int status = 0;
		// The XA operation code travels in msg.id, and the reply status replaces it there.
		int op = msg.id;
		session.tracel(
				0,
				0,
				"AdmXABranch request(" +
				msg + ")" + " state=" + state + " ... " +
				client + " ... " +
				baseSession);
		msg.clear();
		// A client whose catalog monitor differs from the branch's gets status 28 and no state
		// change.
		if((client != null) && (catalog !=
		                        client.control.getCatalogMonitor()))
		{
			status = 28;
		}
		else
		{
			switch(op)
			{
				case 2:		// idle -> active, waiting while another session is active
					if(client != baseSession)
						try
						{
							// wait releases this object's monitor; notifyAll in ops 4 and 6, abort
							// or closeXid wakes it, and an interrupt ends the wait early.
							while(state == ACTIVE)
								wait();
						}
						catch(InterruptedException ie){}
					// Status 27 answers an operation the current state does not accept; 28 answers
					// an aborted branch, which is then closed.
					if((state == IDLE) && (client != null))
					{
						state = ACTIVE;
						saveBaseSession(client);
					}
					else if(state == ABORT)
					{
						status = 28;
						closeXid();
					}
					else
						status = 27;
					break;
				case 3:		// suspended -> active
					if((state == SUSPENDED) && (client != null))
					{
						state = ACTIVE;
						saveBaseSession(client);
					}
					else if(state == ABORT)
					{
						status = 28;
						closeXid();
					}
					else
						status = 27;
					break;
				case 4:		// active or suspended -> idle
				case 6:
					if((state == SUSPENDED) || (state == ACTIVE))
					{
						state = IDLE;
						restoreBaseSession();
						notifyAll();
					}
					else if(state == ABORT)
					{
						status = 28;
						closeXid();
					}
					else
						status = 27;
					break;
				case 5:		// active -> suspended
					if(state == ACTIVE)
					{
						state = SUSPENDED;
						restoreBaseSession();
					}
					else if(state == ABORT)
					{
						status = 28;
						closeXid();
					}
					else
						status = 27;
					break;
				case 7:		// prepare, or close when nothing was logged
					if((state == IDLE) || (state == SUSPENDED))
					{
						try
						{
							// active is true only after something was logged or prepared; an empty
							// branch is closed at once and its reply carries extra data instead.
							if(active)
							{
								prepare();
								state = PREPARED;
							}
							else
							{
								closeXid();
								msg.putData((byte)112, (byte)0, new Integer(1), 0);
							}
						}
						catch(DBException dbe)
						{
							status = 29;
						}
					}
					else if(state == ABORT)
					{
						status = 30;
						closeXid();
					}
					else
						status = 27;
					break;
				case 8:		// end with flag 1 from idle or suspended
					if((state == IDLE) || (state == SUSPENDED))
					{
						try
						{
							endLock(1);
						}
						catch(DBException dbe)
						{
							status = 29;
						}
						// The branch is closed even when ending failed; the failure shows only as
						// status 29.
						closeXid();
					}
					else if(state == ABORT)
					{
						status = 30;
						closeXid();
					}
					else
						status = 27;
					break;
				case 9:		// end with flag 1 from prepared
					if(state == PREPARED)
					{
						try
						{
							endLock(1);
						}
						catch(DBException dbe)
						{
							status = 29;
						}
						closeXid();
					}
					else if(state == HEURISTIC)
						status = 26;
					else
						status = 27;
					break;
				case 10:	// end with flag 2
					if((state == IDLE) || (state == PREPARED) ||
					   (state == SUSPENDED))
					{
						try
						{
							endLock(2);
						}
						catch(DBException dbe)
						{
							status = 29;
						}
						closeXid();
					}
					else if(state == HEURISTIC)
					{
						status = 26;
					}
					else if(state == ABORT)
					{
						status = 30;
						closeXid();
					}
					else
						status = 27;
					break;
				case 11:	// close a heuristic branch
					if(state == HEURISTIC)
						closeXid();
					else
						status = 27;
					break;
				// Unknown ops leave status 0 and change nothing.
				default:
					break;
			}
		}
		msg.id = status;
		session.tracel(
				0,
				0,
				"AdmXABranch response(" + op + "," + msg + ")" + " state=" +
				state + " ... " +
				session);
		return msg;
	}

	protected void restoreBaseSession()
	{
		// No-op when no client is hooked, so repeated calls from ops 4, 5 and 6 have no further
		// effect.
		if(baseSession != null)
		{
			baseSession.lockSession = saveLockSession;
			baseSession.transaction = saveTransaction;
			baseSession = null;
		}
	}

	protected void saveBaseSession(DBSession client)
	{
		// Only one client is hooked at a time: saving a second one without restoreBaseSession
		// would overwrite the first client's saved values. The branch session also takes the
		// client's user, catalog and database.
		baseSession = client;
		saveLockSession = baseSession.lockSession;
		saveTransaction = baseSession.transaction;
		baseSession.transaction = this;
		baseSession.lockSession = session.lockSession;
		session.currentUser = baseSession.currentUser;
		session.userCatalog = baseSession.userCatalog;
		session.userDatabase = baseSession.userDatabase;
		session.catalogName = baseSession.catalogName;
		session.database = baseSession.database;
	}
}
