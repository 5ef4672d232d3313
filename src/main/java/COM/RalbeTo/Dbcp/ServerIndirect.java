package COM.RalbeTo.Dbcp;

/**
 * Hook for Indirect Access to Database Server.  Holds the connection
 * from which embedded connections are made while access is enabled.
 *
 * @summary
 *    Hook for Indirect Access to Database Server.
 */
public
class ServerIndirect {

private static boolean enable = false;
private static DbcpConnection connection = null;

static
synchronized
boolean checkConnection() {
    return connection != null;
}
static
synchronized
Object getConnection(ClassCtl ctl)
{
    // Returns null unless access is enabled and a connection is set. Each call asks the connection
    // for a new embedded connection.
    return enable && connection != null ? connection.makeEmbeddedConnection(ctl) : null;
}
static
synchronized
void resetConnection(DbcpConnection connection)
{
    // Clears the hook only when it still holds this connection, so a newer connection set by
    // someone else is kept. Clearing also disables access.
    if (connection == ServerIndirect.connection) {
        ServerIndirect.connection = null;
        enable = false;
    }
}
static
synchronized
void setConnection(DbcpConnection connection)
{
    // Setting a connection does not enable access.
    ServerIndirect.connection = connection;
}
static
synchronized
boolean setEnable(boolean enable)
{
    // Returns the previous setting so the caller can restore it.
    boolean value = ServerIndirect.enable;
    ServerIndirect.enable = enable;
    return value;
}
}
