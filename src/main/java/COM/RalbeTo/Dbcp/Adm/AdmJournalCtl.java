/*
 * Coordinates a database's mirroring journal through at most one outbound link to a master journal
 * server (client) and one inbound cooperating server (server). makeClient and parseProtocolRequest
 * install these links. parseProtocolResponse records the peer's flags into the shared booleans and
 * into serverFlags, which a later successful parseProtocolRequest merges into its reply.
 * processEvent reads and updates the same booleans, changes the database state, forwards control
 * codes to the peer and may request server shutdown. init must run first, because most paths use
 * adm and database.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.JournalClient;
import COM.RalbeTo.Dbcp.Server.JournalServer;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.LinkException;
import COM.RalbeTo.Dbcp.Server.Options;
import COM.RalbeTo.Dbcp.Server.PipeDriver;
import COM.RalbeTo.Dbcp.Server.SocketDriver;

import java.net.Socket;

class AdmJournalCtl	implements AdmJournal {

protected Administrator adm;
protected AdmDatabaseDisk database;
protected JournalClient	client;
protected JournalServer	server;
/**
 * Cleared by negotiated flag bit 2 or by event 3, and set again by event 17; when true, a Standby
 * (mode 2) that loses its master switches itself to Active.
 */
protected boolean autoSetActive = true;		// standard behaviour
/**
 * When true, an Active database that loses its Standby (events 2, 6, 8) kills the server and shuts
 * down; init sets it to !readonly, and flag bit 1 or events 9 and 18 clear it.
 */
protected boolean autoActiveShutdown = true;		// standard behaviour

protected boolean masterOpen = false;
protected boolean arbiterClient = false;
protected boolean arbiterServer = false;
protected boolean setActive = false;
/**
 * Once set, processEvent drops every later event and returns 0, and in the same call it asks for
 * shutdown after logging.
 */
protected boolean shutdown = false;
protected boolean masterShutdown = false;
protected boolean masterAbort = false;

/**
 * Bits gathered by parseProtocolResponse (0x2000 for an arbiter peer, 8 and 4 depending on the
 * peer's mode) and OR'd into the "flags" option of an accepted protocol reply.
 */
protected int serverFlags = 0;


//
//---
//-- Abort Current Master Client Link (if any)
//--

public void clientRemove()
	{
	if (client != null)
		{
		adm.trace("removing journal client");
		client.remove();
		}
	}


//
//---
//-- Broadcast CTL to Master Client Link
//--

protected void ctlClient(int ctl)
	{
	if (client != null)
		client.sendCtl(ctl);
	}


//
//---
//-- Broadcast CTL to Journal Server
//--

protected void ctlServer(int ctl)
	{
	if (server != null)
		server.sendCtl(ctl);
	}


//
//---
//-- Retrieve Active Link to Master
//--

public synchronized JournalClient getClient()
	{
	return client;
	}


//
//---
//-- Initialize Journaling
//--

public void init(Administrator adm, AdmDatabase database, boolean readonly)
	{
	this.adm = adm;
	// The cast makes init throw ClassCastException unless the database is an AdmDatabaseDisk.
	this.database = (AdmDatabaseDisk) database;
	autoActiveShutdown = !readonly;
	}


//
//---
//-- Check Arbiter Client
//--

public boolean isArbiterClient()
	{
	return arbiterClient;
	}


//
//---
//-- Check Arbiter Server
//--

public boolean isArbiterServer()
	{
	return arbiterServer;
	}


//
//---
//-- Shutdown Master Server
//--

protected boolean killServer()
	{
	// Reports whether a server existed; clearing it makes later ctlServer calls no-ops.
	boolean rc=server != null;
	if (rc)
		{
		server.kill();
		masterOpen = false;
		server = null;
		}
	return rc;
	}


//
//---
//-- Establish Link to Master Journal Server for Connect
//--

public synchronized JournalClient makeClient(String master,
											  String masterServer,
											  DbcEnvironment em)
	{
	if (client == null)
		{
		// master has the form host:port; an empty host part such as ":5000" means localhost, and
		// without a colon no link is tried and null is returned.
		int port = master.indexOf(':');
		if (port >= 0)
			{
			String host = (port > 0) ? master.substring(0, port) : "localhost";
			try	{
				int x = Integer.parseInt(master.substring(port + 1));
				Socket s = new Socket(host, x);
				SocketDriver network = new SocketDriver(s);
				LinkDriver driver = new PipeDriver(em, network);
				// Loaded by name, so a failure to load or instantiate lands in the Throwable
				// handler below.
				client = (JournalClient)
							Class.forName("COM.RalbeTo.Dbcp.Server.JournalClientLink").newInstance();
				client.init(this, em, driver, host, database, 512);
				boolean logon = false;
				try {
					// Catalog name and state string reach the master through setProtocol, which is
					// attempted only if logOn succeeded.
					Options logonOpt = new Options();
					logonOpt.setOption("catalog", database.getCatalogName());
					logonOpt.setOption("state", database.getStateString());
					logon = client.logOn("journal", 0, 0);
					logon = logon && client.setProtocol(4, 301,
										masterServer + '@' +
										database.getCatalogName() + '@',
										logonOpt, 0);
					adm.trace("newJournal(" + master + "): " + logon);
					if (logon)
						{
						client.init(0);
						adm.trace("newJournal(" + master + "): " + client);
						adm.logJournal("Link to Mirror Server Established",
									   14, database);
						}
					}
				catch (LinkException ex)
					{
					logon = false;
					adm.trace("newJournal(" + master + "): " + ex);
					adm.startupFail("Journal: " + ex.getMessage());
					}
				finally
					{
					// Runs on every failure path, including an exception that escapes to the outer
					// handlers, so client is never left half built.
					if (!logon)	// rollback to NULL on failure to complete
						{
						driver.close();
						client.remove(em);
						client = null;
						}
					}
				}
			catch (LinkException ex)
				{
				adm.startupFail("Journal: " + ex.getMessage());
				adm.trace("newJournal'(" + master + "): " + ex);
				}
			catch (NumberFormatException ex)
				{
				adm.startupFail("Invalid port number for Journal");
				}
			catch (Throwable ex)
				{
				adm.startupFail("Journal: " + ex);
				adm.trace("newJournal''(" + master + "): " + ex);
				if (adm.debugOut != null)
					ex.printStackTrace(adm.debugOut);
				}
			}
		}
	// An existing link is returned unchanged; otherwise the new link, or null on failure.
	return client;
	}


//
//---
//-- Parse Protocol Options for Cooperating Server
//--
//-- flags 1		Active does not shutdown when Standby is lost
//-- flags 2		Standby does not automatically become Active
//-- flags 0x4000	Server is an Arbiter
//--

public int parseProtocolRequest(JournalServer server, Options opt, Options rep)
	{
	int rc;
	int flags = opt.getOption("flags", 0);
	if ((flags & 1) != 0)
		autoActiveShutdown = false;
	if ((flags & 2) != 0)
		autoSetActive = false;
	if ((flags & 0x4000) != 0)
		arbiterServer = true;
	adm.trace("Journal Protocol flags=" + Integer.toHexString(flags) +
			  " arbiterServer=" + arbiterServer);
	adm.logJournal("Journal Settings: set-active=" + autoSetActive +
				   " active-shutdown=" + autoActiveShutdown,
				   0, database);

	// A second cooperating server is refused with 22 and never installed; 21 is the default
	// refusal and 0 means accepted.
	if (this.server != null)
		rc = 22;
	else
		{
		rc = 21;
		this.server = server;
		server.setAdmJournal(this);
		String state = opt.getOption("state", null);
		if (state != null)
			{
			// The peer state string is read by field index: id, flag, generation and copy.
			long id = AdmDatabaseDisk.extractLong(state, 0);
			int flag = (int) AdmDatabaseDisk.extractLong(state, 1);
			long gen = AdmDatabaseDisk.extractLong(state, 2);
			long copy = AdmDatabaseDisk.extractLong(state, 3);
			adm.trace("Journal(" + database.getStateString() + ") " +
					  "In(" + state + ")=" +
					  Long.toHexString(id) + ";" +
					  Integer.toHexString(flag) + ";" +
					  gen + ";" + copy);
			// The comparison runs only when local state has bit 0x800; otherwise rc stays 21 while
			// the server remains installed.
			if ((database.state & 0x800) != 0)
			switch (database.state & 0xf)
			{
			case 2 :
				// Acceptance needs the peer's mode bit (0x100 for mode 2, 0x200 for mode 3), the
				// same id and generation, and a local copy exactly one ahead: local copy 5 accepts
				// peer copy 4 but not 5.
				if ((flag & 0x100) != 0 &&
					database.id == id &&
					(database.gen == gen) &&
					(database.copy == (copy+1)))
					rc = 0;
				break;

			case 3 :
				if ((flag & 0x200) != 0 &&
					database.id == id &&
					(database.gen == gen) &&
					(database.copy == (copy+1)))
					rc = 0;
				break;
				}
			if (rc == 0)
				rep.setOption("state", database.getStateString());
			}
		}
	// serverFlags is merged into the reply only on acceptance; for example serverFlags 0xC with
	// reply flags 1 gives "13".
	if (rc == 0 &&
		serverFlags != 0)
		rep.setOption("flags", String.valueOf(serverFlags | rep.getOption("flags", 0)));
	return rc;
	}


//
//---
//-- Parse Protocol Options for Cooperating Server
//--
//-- flags 1		Active does not shutdown when Standby is lost
//-- flags 2		Standby does not automatically become Active
//-- flags 0x4000	Server is an Arbiter
//--

public boolean parseProtocolResponse(Options msg)
	{
	// A null msg leaves flags at 0 and skips the state, so only logging happens; the result is
	// always true.
	int flags = 0;
	if (msg != null)
		flags = msg.getOption("flags", 0);
	if ((flags & 1) != 0)
		autoActiveShutdown = false;
	if ((flags & 2) != 0)
		autoSetActive = false;
	if ((flags & 0x4000) != 0)
		{
		arbiterClient = true;
		serverFlags |= 0x2000;
		}
	String state = msg != null ? msg.getOption("state", null) : null;
	if (state != null)
		{
		int flag = (int) AdmDatabaseDisk.extractLong(state, 1);
		// A peer in mode 2 adds bits 8 and 4, a peer in mode 3 adds bit 8, and other modes add
		// nothing.
		switch (flag & 0xf)
		{
		case 2 :
			serverFlags |= 8 | 4;
			break;

		case 3 :
			serverFlags |= 8;
			break;
			}
		}
	adm.trace("Journal Protocol flags=" + Integer.toHexString(flags) +
			  " serverFlags=" + Integer.toHexString(serverFlags) +
			  " arbiterClient=" + arbiterClient );
	adm.logJournal("Journal Settings: set-active=" + autoSetActive +
				   " active-shutdown=" + autoActiveShutdown,
				  0, database);
	return true;
	}


//
//---
//-- Process Broadcast Journal Events either from Client or Server
//--

public int processEvent(int ev, LinkMessage msg)
	{
	int rc;
	String action;
	if (shutdown)
		return 0;
	adm.trace("processJournalEvent(" + database + "," + ev + "," + msg + ")");
	switch (ev)
	{
	case 1 :
	case 5 :		// 5: timed out
		rc = 0;
		// Loss or timeout of the master acts only if no normal shutdown or abort was seen, except
		// that an arbiter server not yet Active still acts after an abort.
		if (!masterShutdown && (!masterAbort || arbiterServer && !setActive))
			{
			int state = database.getState();
			// A Standby with autoSetActive takes over and is logged as event 7; otherwise it shuts
			// down with 0x5 in bits 4-7, so state 0x802 becomes 0x852.
			if ((state & 0xf) == 2 && autoSetActive)
				{
				ev = 7;
				action = "Standby Changing to Active";
				setActive();
				}
			else
				{
				String peer = arbiterServer ? "Arbiter" : "Master";
				action = "Automatic Shutdown - " +
						 (ev == 5 ? peer + " Timed Out" : "Lost " + peer);
				ev = 11;
				ctlClient(11);
				shutdown = true;
				database.setState((state & ~0xf0) | 0x50);
				}
			}
		else
			action = null;
		break;
	case 2 :
	case 6 :
	case 8 :
		{
		rc = 23;
		int state = database.getState();
		// Without bit 0x100 the loss is only logged; with it, autoActiveShutdown decides between
		// shutdown with 0x2 in bits 4-7 and logging only.
		if ((state & 0x100) == 0)
			action = "Replica Lost";
		else
		if (autoActiveShutdown)
			{
			killServer();
			action = "Automatic Shutdown - Standby Lost";
			shutdown = true;
			database.setState((state & ~0xf0) | 0x20);
			}
		else
			action = "Standby Lost";
		}
		break;
	case 3 :
		action = null;
		// Events 3 and 17 change autoSetActive only in Standby mode 2 and otherwise return 21; an
		// action is logged only when the value actually changes.
		if ((database.getState() & 0xf) == 2)
			{
			rc = 0;
			if (autoSetActive)
				{
				autoSetActive = false;
				action = "Control turns off Automatic Set Active";
				}
			}
		else
			rc = 21;
		break;
	case 4 :
		rc = 0;
		action = "Standby Changing to Active";
		// Marking an abort makes later master-loss events and events 10, 11, 26 and 27 do nothing.
		masterAbort = true;
		setActive();
		break;
	case 7 :
		{
		int state = database.getState();
		// With bit 0x100 the peer Standby has gone Active, so this side shuts down; an arbiter
		// server forwards 7 to its server instead of killing it.
		if ((state & 0x100) != 0)
			{
			rc = 23;
			if (arbiterServer)
				{
				ctlServer(7);
				}
			else
				killServer();
			action = "Automatic Shutdown - Standby Active";
			shutdown = true;
			database.setState((state & ~0xf0) | 0x60);
			}
		else
			{
			action = null;
			rc = 21;
			}
		}
		break;
	case 9 :
		rc = 23;
		autoActiveShutdown = false;
		action = "Mirror Shutdown Forced";
		break;
	case 10 :
		rc = 0;
		if (masterShutdown || masterAbort)
			action = null;
		else
			{
			ctlClient(10);
			database.setState((database.getState() & ~0xf0) | 0x40);
			action = "Master Shutdown Forced";
			shutdown = true;
			}
		break;
	case 11 :
		rc = 0;
		if (masterShutdown || masterAbort)
			action = null;
		else
		{
		database.getState();
		ctlClient(11);
		action = "Automatic Shutdown - Lost Master";
		shutdown = true;
		database.setState((database.getState() & ~0xf0) | 0x50);
		}
		break;
	case 12 :
		rc = 0;
		action = null;
		break;
	case 13 :
		// Sends 10 and sets 0x4 in bits 4-7 only when not Active and no master shutdown was seen;
		// in both branches the shutdown flag is not set.
		if (!setActive && !masterShutdown)
			{
			ctlClient(10);
			database.setState((database.getState() & ~0xf0) | 0x40);
			rc = 23;
			action = "Forced Shutdown";
			}
		else
			{
			rc = 23;
			action = null;
			}
		break;
	case 15 :
		rc = 0;
		action = "Mirror Shutdown Forced";
		break;
	case 17 :
		action = null;
		if ((database.getState() & 0xf) == 2)
			{
			rc = 0;
			if (!autoSetActive)
				{
				autoSetActive = true;
				action = "Control turns on Automatic Set Active";
				}
			}
		else
			rc = 21;
		break;
	case 18 :
		{
		action = null;
		int mode = database.getState() & 0xf;
		// Events 18 and 19 are accepted only in modes 1 and 2; the inner break leaves the switch
		// with no action to log.
		if (mode != 1 && mode != 2)
			{
			rc = 21;
			break;
			}
		rc = 0;
		if (autoActiveShutdown)
			{
			autoActiveShutdown = false;
			action = "Control turns off Automatic Active Shutdown";
			}
		}
		break;
	case 19 :
		{
		action = null;
		int mode = database.getState() & 0xf;
		if (mode != 1 && mode != 2)
			{
			rc = 21;
			break;
			}
		rc = 0;
		if (!autoActiveShutdown)
			{
			autoActiveShutdown = true;
			action = "Control turns on Automatic Active Shutdown";
			}
		}
		break;
	case 20 :
		rc = 0;
		// Events 20 and 21 track masterOpen and log only on an actual change.
		if (masterOpen)
			action = null;
		else
			{
			masterOpen = true;
			action = "Journal Link from Master Open";
			}
		break;
	case 21 :
		rc = 0;
		if (masterOpen)
			{
			masterOpen = false;
			action = "Journal Link from Master Close";
			}
		else
			action = null;
		break;
	case 22 :
		rc = 0;
		// Events 22 and 24 signal the server with 9, event 23 signals the client with 26, and
		// event 25 signals the client with 10; events 24 and 25 also set 0x4 in bits 4-7.
		shutdown = true;
		ctlServer(9);
		action = "Server shutdown requested by Control";
		break;
	case 23 :
		rc = 0;
		shutdown = true;
		ctlClient(26);
		action = "Server shutdown requested by Control";
		break;
	case 24 :
		rc = 23;
		shutdown = true;
		ctlServer(9);
		database.setState((database.getState() & ~0xf0) | 0x40);
		action = "Server shutdown forced by Control";
		break;
	case 25 :
		shutdown = true;
		ctlClient(10);
		rc = 23;
		database.setState((database.getState() & ~0xf0) | 0x40);
		action = "Server shutdown forced by Control";
		break;
	case 26 :
		rc = 0;
		if (masterShutdown || masterAbort)
			action = null;
		else
		{
		ctlClient(26);
		action = "Master Normal Shutdown";
		masterShutdown = true;
		// A normal master shutdown also disables automatic takeover, so a later loss event does
		// not make this side Active.
		autoSetActive = false;
		}
		break;
	case 27 :
		rc = 0;
		if (masterShutdown || masterAbort)
			action = null;
		else
			{
			action = "Master Aborted";
			masterAbort = true;
			}
		break;
	default :
		rc = -1;
		action = "Unimplemented Journal Event (" + ev + ")";
		}

	// A null action marks a silent case; whatever logJournal returns becomes the reason given to
	// shutdown, which runs only after logging.
	action = adm.logJournal(action, ev, database);
	if (shutdown)
		shutdown(action);
	return rc;
	}


//
//---
//-- Remove Journal Client
//--

public void remove(JournalClient client)
	{
	// Identity comparison, so removing a stale link leaves the current one in place.
	if (client == this.client)
		this.client = null;
	}


//
//---
//-- Remove Journal Server
//--

public void remove(JournalServer server)
	{
	if (server == this.server)
		{
		masterOpen = false;
		this.server = null;
		}
	}


//
//---
//-- Switch Database to Active
//--

protected void setActive()
	{
	setActive = true;
	masterOpen = false;
	ctlClient(12);
	// Mode becomes 1 and bits 0x700 are kept: state 0x902 becomes 0x40101.
	database.writeState(0x40001 |
						(database.getState() & 0x700));
	database.setReadonly(false);
	}


//
//---
//-- Request Server Shutdown
//--

protected void shutdown(String reason)
	{
	// With a null reason adm.fail is skipped, but the shutdown request is still issued.
	if (reason != null)
		adm.fail(reason);
	long stnt = adm.request(2, 0, "", null);
	adm.trace("shutdown() " + stnt);
	}
}
