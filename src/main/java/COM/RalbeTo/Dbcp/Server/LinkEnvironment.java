/*
 * Client-side environment that opens JDBC connections. connect turns a DbcLogin into a Connection
 * and wraps any DbcpException as a JdbcException. newLink creates an SqlLink and registers it
 * under its name. makeConnection maps option bits to a session type for each JdbcConnection.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.DbcConnect;
import COM.RalbeTo.Dbcp.DbcLogin;
import COM.RalbeTo.Dbcp.DbcpException;
import COM.RalbeTo.Dbcp.DriverEnvironment;
import COM.RalbeTo.Dbcp.JdbcConnection;
import COM.RalbeTo.Dbcp.JdbcException;

import java.sql.Connection;
import java.sql.SQLException;

public class LinkEnvironment extends DialogEnvironment implements DriverEnvironment {
    
    public Connection connect(DbcLogin login) throws SQLException {
	try {
	    return (Connection) (newConnect(login.makeLog(), login.getLoginTimeout()));
	} catch (DbcpException e) {
	    throw new JdbcException(e);
	}
    }
    
    protected int getPort(String name, String [] flds) {
	// Returns 8000 whatever the name and fields.
	return(8000);
    }
    
    public DbcConnect makeConnection(ClientSession clientSession, int netType, String [] flds, String name, long options) {
	int sessType;
		
	// low four bits select the cursor type, bit 0x10 marks read-only
	switch((int) (options & 0xfL)) {
	// Example: options 0x13 gives cursor code 3, so sessType is 2 and the last flag is true. Codes
	// outside 2 to 4 give 8.
	case 2:
	    sessType = 1;
	    break;
	case 3:	
	    sessType = 2;
	    break;
	case 4:
	    sessType = 4;
	    break;
	default:
	    sessType = 8;
	}
	
	return(new JdbcConnection(clientSession, netType, flds, name, null,
			sessType, (options & 0x10L) != 0L));
    }
    
    public ClientLink newLink(String name, LinkDriver linkDriver) {
	SqlLink sqlLink = new SqlLink(this, linkDriver, name);
	
	// Registered under its name before it is returned.
	put(name, sqlLink);
		
	return(sqlLink);
    }
}
