/*
 * Sending side of a journal: a DBLog that writes a transaction's log records into link messages
 * and ships them over its JournalLink. connect logs the remote session in with the user's
 * credentials, and set binds the session to a statement and its log modes. startLog, the log calls
 * and endLog then write records through stream, which is bound to this object as its block source;
 * getNextWrite supplies each new block. Filled blocks are sent as op 70 without an answer, and the
 * last block goes as op 71 in a request from endLog whose answer is checked. Nothing is logged
 * while the link is off.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.DBAccessor;
import COM.RalbeTo.DBSystem.DBBlockStream;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBImpl;
import COM.RalbeTo.DBSystem.DBLog;
import COM.RalbeTo.DBSystem.DBLogStream;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBResource;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.DBSystem.RowSource;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.XARecover;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.PrintWriter;

public class JournalSession implements DbcSession, DBLog, DBBlockStream {
	MessageQueue recvQueue = new MessageQueue();
	Integer sessId;

	/**
	 * Bit masks for base and index tables; a record is logged only for types whose bits are set.
	 */
	int modeBase;
	int modeIndex;
	boolean reset;
	long gen = 0;
	DBImpl impl;
	DBStnt stnt;
	DBTransaction trans;
	DBLogStream stream;
	int logRecl;

	JournalLink link;
	LinkMessage msg;
	/**
	 * Offset of the reserved record area in msg. Before a block is sent, the int stored there plus
	 * 17 becomes its reserve size.
	 */
	int msgOffset;
	/**
	 * Block number within one transaction, reset by startLog.
	 */
	int id = 0;
	/**
	 * True right after startLog, so the first getNextWrite only allocates a block and sends
	 * nothing.
	 */
	boolean startLog;

	public JournalSession(JournalLink link) {
		this.link = link;
		this.logRecl = link.logRecl;
	}
	
	/**
	 * Sends op 16 with user, password, database and catalog=name. Returns true only for a reply
	 * with op 17 and a nonzero id. A reply with op 17, id 0 and a payload throws a LinkException
	 * wrapping a ServerException with message id 25. A reply with op 1 and id 19 throws
	 * LinkException(1). A null reply returns false.
	 */
	public boolean connect(DBSession userSessionId, long timeout) throws LinkException {
		boolean rc = false;
		LinkMessage m = newMessage((short) 16, 0), reply;

		m.sess = sessId;

		String[] flds = new String[4];
		DBSession sess = userSessionId;

		tracel("JournalLink currentUser="+sess.currentUser+" database="+sess.catalogName+"."+sess.database+" sessId="+sessId);
		flds[0] = sess.currentUser;
		flds[1] = sess.userPassword;
		flds[2] = sess.database;
		flds[3] = "catalog="+sess.catalogName;
		
		m.putArr((byte) 32, flds, 0);

		if ((reply = link.request(this, m, timeout)) != null) {
			rc = true;
			tracel("JournalLink gets "+reply);
			if (reply.op == 17) {
				if (reply.id == 0) {
					reply.reset();
					
					if (reply.more()) {
						ServerException serverException = new ServerException(reply);
						
						serverException.setMsgId(25);
						
						throw new LinkException(serverException);
					}
					
					rc = false;
				}	
			} else {
				rc = false;
				if (reply.op == 1 && reply.id == 19)
					throw new LinkException(1);
			}
		}

		return(rc);
	}		

	public void endLog(boolean commit, long context) throws DBException {
		if (msg != null) {
			// The closing record is op 7 on commit and op 8 on rollback, written before the last
			// block is sent.
			log(null, 0, 0, commit ? 7 : 8, context);

			// The final block keeps op 71 and goes as a request. msg is then cleared, so a second
			// endLog does nothing.
			msg.setReserve(Value.getInt(msg.getBuf(), msgOffset) + 17);
			LinkMessage responseMessage = link.request(this, msg);
			msg = null;
			tracel("journal end resp "+responseMessage);

			if (responseMessage != null) {
				// An answer with id 15 carries a server error, which is rethrown as a DBException.
				if (responseMessage.id == 15) {
					responseMessage.reset();
					throw ServerCtl.dbException(new ServerException(responseMessage), true);
				}
			}
		}
	}

	public boolean equals(Object o) { 
		return sessId.equals(o instanceof JournalSession
		? ((JournalSession) o).sessId : o);
	}


	public void flush(long context, long trans) throws DBException { }

	public LinkMessage get() { return((LinkMessage) recvQueue.recv()); }

	public LinkMessage get(long millis) throws LinkException 
	{ return((LinkMessage) recvQueue.recv(millis)); }

	public DBAccessor getAccessor() { return(this); }
	public DBMeta getMeta() { return(null); }

	public byte[] getNextRead() throws DBException { return(msg.getBuf()); }

	public byte[] getNextWrite(long flags) throws DBException {
		// Blocks of one transaction are numbered 0, 1, 2 and so on. Only the current block carries
		// op 71; each earlier block is switched to 70 when it is sent.
		if (startLog) startLog = false;
		else {
			// send the filled block before starting a new one
			msg.op = 70;
			msg.setReserve(Value.getInt(msg.getBuf(), msgOffset) + 17);
			link.putSend(msg);
			id++;
		}
	
		msg = newMessage((short) 71, id);
		msg.flag = (int) flags;
		msg.sess = sessId;
		// A logRecl-sized area is reserved in each new message, and the stream is rebound to it.
		msgOffset = msg.putReserve((byte) -32, logRecl);
		stream.set(this, msgOffset, logRecl);
		
		return(msg.getBuf());
	}

	public byte[] getPriorRead() throws DBException { return(msg.getBuf()); }

	public DBResource getResource() { return(null); }

	public long getSessId() { 
		return(sessId == null ? 0 :  sessId.longValue()); 
	}

	public int hashCode() { return(sessId.hashCode()); }
	   
	public void log(DBTable table, int type, boolean update, long context) throws DBException {
		int mode;

		// Table type 1 uses modeBase and type 2 uses modeIndex; any other type has mode 0 and logs
		// nothing.
		switch (table.getType()) {
			case 1:
				mode = modeBase;
				break;
			case 2:
				mode = modeIndex;
				break;
			default:
				mode = 0;
		}
	
		// A record is written when mode and type share a bit, and either mode lacks 0x1000 or type
		// has 0x1000 and this is an update. Example: mode 0x1103 with type 0x1101 logs only on
		// update, as op 0x100 | 0x01 = 0x101.
		if (((mode & type) != 0) 
			&& (((mode & 0x1000) == 0) 
				|| (((type & 0x1000) != 0) && update))) 
		{
			log(table, table.getId(), table.getRowId(), ((mode & type) & 0x300) 
			  | (type & 0xff), context);
		}		
	}
	
	public void log(RowSource cursor, long tableId, long rowId, int op, long context)
	throws DBException {
		tracel("$$JournalSession log("+op+") "+link.off);
		// While the link is off, records are dropped without any error.
		if (!link.off) {
			stream.log(cursor, tableId, rowId, op, trans.trans, sessId.intValue(), context);
		}
	}

	public void logCtl(int type, long tranId, long baseTable, byte[][] fldArr, long context)
    		throws DBException {
		tracel("$$JournalSession logDDL("+Integer.toHexString(type)+") "+link.off+"modes="+Integer.toHexString(modeBase)+"/"+Integer.toHexString(modeIndex));
		if (!link.off) {
			// Control records are written only if their type shares a bit with either mode. The
			// session's user, catalog and database names travel with them.
			if (((modeBase | modeIndex) & type) != 0) {
				DBSession dbSession = this.stnt.session;
				stream.logCtl(tranId, baseTable, type & 0xff, trans.trans, dbSession.id, fldArr,
				new String []
				    {dbSession.currentUser, dbSession.userCatalog, dbSession.userDatabase, dbSession.catalogName, dbSession.database}, context);
			}
		}
	}

	public LinkMessage newMessage(short op, int id) {
		return(link.newMessage(op, id));
	}

	public void publishTrans(PrintWriter out, boolean unResolvedOnly, 
			boolean detail) throws DBException { }

	public void put(LinkMessage m) { recvQueue.send(m); }

	public boolean recover(XARecover xaRecover) throws DBException {
		return(false);
	}

	public void remove() {
		tracel("JournalSession remove()");
		MessageQueue mq = recvQueue;

		// Only the first call acts: it sends op 4 with id 1 as a request, then clears and closes
		// the queue and drops this session from the link.
		if (mq != null) {
			LinkMessage msg = newMessage((short) 4, 1);
			msg.sess = sessId;
			link.request(this, msg);
			recvQueue = null;
			mq.close();
			link.remove(this);
		}
	}

	public byte[] restoreNextRead() throws DBException { return(msg.getBuf()); }

	public byte[] restoreNextWrite() throws DBException { return(msg.getBuf()); }

	public byte[] restorePriorRead() throws DBException { return(msg.getBuf()); }

	public void saveNextRead() { }

	/**
	 * Must run before startLog because it creates the stream; trans is the same statement cast to
	 * DBTransaction.
	 */
	public void set(DBStnt stnt, DBImpl impl, int modeBase, int modeIndex, boolean reset) {
		this.stnt = stnt;
		this.impl = impl;
		this.modeBase = modeBase;
		this.modeIndex = modeIndex;
		this.reset = reset;
		this.trans = (DBTransaction) stnt;
		stream = new DBLogStream();
		stream.set(this, msgOffset, logRecl);
	}

	public void setResource(DBResource newRes) { }

	public void setSessId(long sessId) { this.sessId = new Integer((int) sessId); }

	public void startLog(long rowsEstimated, long context) throws DBException {
		id = 0;

		// Set before the begin record is written, so the first block allocated for it is not sent
		// early. Op 6 is the record JournalRecover requires at the start before it replays.
		startLog = true;
		stream.resetLog(1);
		log(null, modeBase, modeIndex, 6, context);
	}

	public String toString() {
		return "JournalSession:" 
	    + sessId;
	}

	public void tracel(String msg) {
        ((ControlEnvironment) link.env).adm.trace(msg);
    }
}
