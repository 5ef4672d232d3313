package COM.RalbeTo.Dbcp;

import java.util.Map;

public abstract class DbcpConnection implements DbcConnect {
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
    protected int timeZone;

    public DbcpConnection(ClientSession sess, int id, String[] log, String cat, ClassCtl c, int iso, boolean flag) { throw new UnsupportedOperationException("gap"); }
    public void chkClosed() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void clearWarningsEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void closeEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void commitEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public boolean getAutoCommitEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public String getCatalogEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public int getTransactionIsolationEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public Map getTypeMapEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public DbcpWarning getWarningsEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public boolean isClosedEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public boolean isReadOnlyEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public String nativeSQLEx(String sql) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void rollbackEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setAutoCommitEx(boolean b) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setCatalogEx(String c) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setReadOnlyEx(boolean b) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setTransactionIsolationEx(int i) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setTypeMapEx(Map m) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    protected DbcpResultSet makeResultSet(DbcpResultSet rs) throws DbcpException { throw new UnsupportedOperationException("gap"); }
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
