package COM.RalbeTo.Dbcp;

public class DbcpPreparedStatement extends DbcpStatement {
    protected static java.util.Hashtable java2Sql = new java.util.Hashtable();

    public DbcpPreparedStatement(DbcpConnection c, boolean forwardOnly) { super((DbcpConnection) null, false); throw new UnsupportedOperationException("gap"); }
    public void clearParametersEx() throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setObjectEx(int ix, Object o) throws DbcpException { throw new UnsupportedOperationException("gap"); }
    public void setObjectEx(int ix, Object o, int type, int scale, Object extra) throws DbcpException { throw new UnsupportedOperationException("gap"); }
}
