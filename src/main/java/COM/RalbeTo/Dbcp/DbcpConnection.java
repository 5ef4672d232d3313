package COM.RalbeTo.Dbcp;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Protocol core of a connection: one connect on a ClientSession (connect id, catalog,
 * isolation), the connection-level requests (commit 8, rollback 10, options 26, disconnect
 * 18), auto-commit, which the client drives, and the statements opened on it.
 */
public abstract class DbcpConnection implements DbcConnect {
    /**
     * There are five entries, in the order Blob, Clob, Ref, Array, Struct, matching
     * DbcpPreparedStatement.refTypes. Each class stays null until setRefClass finds it.
     */
    public static DbcpTypeRef[] typeRefs = {
	new DbcpTypeRef(), new DbcpTypeRef(), new DbcpTypeRef(), new DbcpTypeRef(), new DbcpTypeRef()};
    protected static DbcpBlobClob blobClob;
    protected ClientSession sess;
    protected int connectId;
    protected String[] log;
    protected String catalogName;
    protected ClassCtl classCtl;
    protected int transactionIsolation;
    protected boolean autoCommit;
    /** Seconds added to a time sent to the server: 0, client and server keep the same clock. */
    protected int timeZone = 0;
    protected boolean closed = false;
    protected boolean readOnly = false;
    protected DbcpWarning warnings = null;
    protected Map typeMap = new Hashtable();
    /** Statements open on this connection; closed with it. */
    protected Vector statements = new Vector();

    /**
     * @param id the connect id of the server's reply, sent as the id of connection requests
     * @param log the login fields (DbcLogin.makeLog), or null
     * @param iso the java.sql.Connection isolation level
     * @param flag auto-commit on at the start
     */
    public DbcpConnection(ClientSession sess, int id, String[] log, String cat, ClassCtl c, int iso, boolean flag) {
	this.sess = sess;
	this.connectId = id;
	this.log = log;
	this.catalogName = cat;
	this.classCtl = c;
	this.transactionIsolation = iso;
	this.autoCommit = flag;
    }

    public void chkClosed() throws DbcpException {
	if (closed)
	    throw DbcpException.exception(DbcpException.ER_CONNECT_CLOSED);
    }

    public void clearWarningsEx() throws DbcpException {
	warnings = null;
    }

    /**
     * Closes the statements still open, rolls back work not committed, disconnects (op 18) and
     * ends the session.
     */
    public void closeEx() throws DbcpException {
	// A second close does nothing.
	if (closed)
	    return;
	try {
	    // The statements close first, while connectId still names a connected session for the
	    // rollback and disconnect that follow.
	    closeStatements();
	    request(sess.newMessage(LinkMessage.OP_ROLLBACK_WORK, connectId), 0);
	    request(sess.newMessage(LinkMessage.OP_DISCONNECT_DB, connectId), 0);
	} finally {
	    // The connection is marked closed and the session removed even when a request throws, so a
	    // failed close is never repeated.
	    closed = true;
	    sess.remove();
	}
    }

    /**
     * Closes the statements still open; none is kept, even when one fails to close.
     */
    protected void closeStatements() throws DbcpException {
	try {
	    // Each closeEx must take its statement out of the vector, or this loop does not end.
	    while (statements.size() > 0)
		((DbcpStatement) statements.elementAt(0)).closeEx();
	} finally {
	    // The vector is emptied even when a closeEx throws; that exception still reaches the
	    // caller.
	    statements.removeAllElements();
	}
    }

    public void commitEx() throws DbcpException {
	chkClosed();
	request(sess.newMessage(LinkMessage.OP_COMMIT_WORK, connectId), 0);
    }

    public boolean getAutoCommitEx() throws DbcpException {
	chkClosed();
	return autoCommit;
    }

    public String getCatalogEx() throws DbcpException {
	chkClosed();
	return catalogName;
    }

    public int getTransactionIsolationEx() throws DbcpException {
	chkClosed();
	return transactionIsolation;
    }

    public Map getTypeMapEx() throws DbcpException {
	chkClosed();
	return typeMap;
    }

    public DbcpWarning getWarningsEx() throws DbcpException {
	chkClosed();
	return warnings;
    }

    public boolean isClosedEx() throws DbcpException {
	return closed;
    }

    public boolean isReadOnlyEx() throws DbcpException {
	chkClosed();
	return readOnly;
    }

    /**
     * The server reads the escape clauses itself, so the text goes unchanged.
     */
    public String nativeSQLEx(String sql) throws DbcpException {
	chkClosed();
	return sql;
    }

    public void rollbackEx() throws DbcpException {
	chkClosed();
	request(sess.newMessage(LinkMessage.OP_ROLLBACK_WORK, connectId), 0);
    }

    /**
     * Turning auto-commit on commits the transaction in progress.
     */
    public void setAutoCommitEx(boolean b) throws DbcpException {
	chkClosed();
	// Only a change from off to on commits; setting the current value again sends nothing.
	if (b && !autoCommit)
	    commitEx();
	autoCommit = b;
    }

    /**
     * A connection stays in the catalog it connected to; another catalog is not supported.
     */
    public void setCatalogEx(String c) throws DbcpException {
	chkClosed();
	// The name is compared without case, and a null name is refused.
	if (c == null || !c.equalsIgnoreCase(catalogName))
	    throw DbcpException.exception(DbcpException.ER_NOT_SUPPORTED);
    }

    /**
     * Read-only is a hint the server has no option for: it is kept, and a warning tells that
     * the connection can still write.
     */
    public void setReadOnlyEx(boolean b) throws DbcpException {
	chkClosed();
	// The warning is added only on the change to read-only, not on every call.
	if (b && !readOnly)
	    addWarning(new DbcpWarning("Read-only is not enforced",
		DbcpWarning.STATE_OPTION_CHANGED, 0));
	readOnly = b;
    }

    /**
     * Sends the server isolation code (2 read uncommitted, 3 read committed, 4 repeatable read,
     * 5 serializable) with op 26; TRANSACTION_NONE has no code.
     */
    public void setTransactionIsolationEx(int i) throws DbcpException {
	chkClosed();
	long code;
	switch (i) {
	    case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
		code = ServerConnect.OPTION_READ_UNCOMMITTED;
		break;
	    case java.sql.Connection.TRANSACTION_READ_COMMITTED:
		code = ServerConnect.OPTION_READ_COMMITTED;
		break;
	    case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
		code = ServerConnect.OPTION_READ_REPEATABLE;
		break;
	    case java.sql.Connection.TRANSACTION_SERIALIZABLE:
		code = ServerConnect.OPTION_SERIALIZABLE;
		break;
	    default:
		// TRANSACTION_NONE and unknown levels are refused before any request, so the level stays
		// as it was.
		throw DbcpException.exception(DbcpException.ER_NOT_CAPABLE);
	}
	LinkMessage msg = sess.newMessage(LinkMessage.OP_OPTION_SET, connectId);
	msg.putData(LinkMessage.BIGINT, LinkMessage.VMARK, new Long(code), 0);
	request(msg, 0);
	// The level is kept only after the server accepted it; a failed request leaves the old level.
	transactionIsolation = i;
    }

    public void setTypeMapEx(Map m) throws DbcpException {
	chkClosed();
	typeMap = m;
    }

    /**
     * Registers a result set made by makeResultSet(DbcpStatement, LinkMessage) as the current
     * result of its statement.
     */
    protected DbcpResultSet makeResultSet(DbcpResultSet rs) throws DbcpException {
	// This replaces any earlier result set of the statement.
	rs.statement.resultSet = rs;
	return rs;
    }

    /**
     * Sends a request and gives the reply when its id is 0; otherwise the error it carries is
     * thrown. A timeout is in milliseconds, 0 for none.
     */
    protected LinkMessage request(LinkMessage msg, long timeout) throws DbcpException {
	LinkMessage reply = timeout > 0 ? sess.request(msg, timeout) : sess.request(msg);
	// A null reply, an error op or a nonzero id all throw.
	if (reply == null || reply.op == LinkMessage.OP_ERROR_RESP || reply.id != 0)
	    throw exception(reply);
	return reply;
    }

    /**
     * The exception an error reply carries. A reply with id 0 and a body (prepare, connect)
     * holds a server result record.
     */
    static DbcpException exception(LinkMessage reply) {
	// A reply with id 0 and a body is relabelled RE_EXTENDED_ERROR so that its record is read as
	// the error.
	if (reply != null && reply.op != LinkMessage.OP_ERROR_RESP && reply.id == 0 && reply.more())
	    reply.id = LinkMessage.RE_EXTENDED_ERROR;
	return DbcpException.exception(reply);
    }

    /**
     * Ends an auto-committed statement: commits it, or after an error rolls it back.
     */
    protected void autoCommit(boolean commit) throws DbcpException {
	// Nothing is sent when auto-commit is off or the connection is already closed.
	if (autoCommit && !closed) {
	    if (commit)
		commitEx();
	    else {
		// A failing rollback is dropped, so the statement's own error is the one the caller sees.
		try {
		    rollbackEx();
		} catch (DbcpException e) {
		}
	    }
	}
    }

    protected void addWarning(DbcpWarning w) {
	warnings = DbcpWarning.add(warnings, w);
    }

    protected abstract void controlAutoCommit(boolean ctl) throws DbcpException;
    protected abstract int[] convertDate(Object obj, Object member);
    protected abstract java.util.Date convertDate(int[] v, int phase, Object member);
    protected abstract int[] convertTime(Object obj, Object member);
    protected abstract java.util.Date convertTime(int[] v, int phase, Object member);
    protected abstract int[] convertTimestamp(Object obj, Object member);
    protected abstract java.util.Date convertTimestamp(int[] v, int phase, Object member);
    protected abstract int fromDbcpFetchDirection(int d);
    protected abstract int fromDbcpResultSetConcurrency(int c);
    protected abstract int fromDbcpResultSetType(int t);
    protected abstract int fromDbcpType(int t);
    public abstract Object makeEmbeddedConnection(ClassCtl c);
    protected abstract DbcpResultSet makeResultSet(DbcpStatement s, LinkMessage m) throws DbcpException;
    protected abstract DbcpStatement makeStatement(boolean autoInvoked);
    protected abstract int toDbcpFetchDirection(int d) throws DbcpException;
    protected abstract int toDbcpType(int t);
}
