/*
 * Opens and caches client links to a server named in a URI. getLink takes the host from uri[1] and
 * reuses any link already stored under that host. Otherwise it builds a socket-backed driver and
 * wraps it in a new link. It then logs on, negotiates the protocol and starts the receiver, in
 * that order, and any failure closes the driver and drops the link. Subclasses supply the default
 * port, the link class and the connection factory.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.DbcConnect;
import COM.RalbeTo.Dbcp.DbcpException;
import COM.RalbeTo.Dbcp.LinkMessage;

import java.net.Socket;

public abstract class ClientEnvironment extends DbcEnvironment {
  protected String processName = "jdbc";

  protected LinkDriver getDriver(String server, String[] uri) {
    PipeDriver d = null;
    int         port;
    String      s= uri[1];

    // uri[1] looks like //server or //server:port, and anything past "//" plus the server name is
    // read as a port. For example, //db:5000 with server db parses from index 5 and gives 5000. A
    // bad number, including an empty one after a trailing colon, returns null.
    if (server.length()+2 < s.length()) {
      try {
        port = Integer.parseInt(s.substring(server.length()+3));
      } catch (NumberFormatException nfe) {
        return null;
      }
    } else
      port = getPort(server, uri);
    try {
      // Any failure to open the socket or build the drivers leaves d null, so getLink creates no
      // link.
      d = new PipeDriver(this, new SocketDriver(new Socket(server, port)));
    } catch (Throwable t) {
    }
    return d;
  }

  public ClientLink getLink(String[] uri, long timeout)
    throws DbcpException {
    String  server;
    LinkDriver d;
    ClientLink c = null;

    // The conditions short-circuit: an alias not starting with // gives null, and a link already
    // stored under the server key is returned without logging on again.
    if ((server = getServer(uri[1])) != null
        && (c = (ClientLink)getLink(server)) == null
	&& (d = getDriver(server, uri)) != null) {
      c = newLink(server, d);
      boolean success = false;

      try {
        try {
          success = c.logOn(processName, Runtime.getRuntime().hashCode(),
                            timeout) &&
          c.setProtocol(uri, timeout);
          if (success)
            c.init(timeout);
        } catch (LinkException le) {
          throw linkException(le, 36);
        }
      } finally {
        // success stays false when logOn or setProtocol returns false or throws. The driver is
        // closed and the link removed before any exception propagates, and on a plain false the
        // caller gets null.
        if (!success) {
          d.close();
          remove(c);
          c = null;
        }
      }
    }
    return c;
  }

  protected abstract int getPort(String server, String[] uri);

  protected String getServer(String alias) {
    String s = null;

    if (alias.startsWith("//")) {
      int i = alias.indexOf(':', 2);

      if (i < 0)
        s = alias.substring(2);
      else
        s = alias.substring(2, i);
    }
    return s;
  }

  protected DbcpException linkException(LinkException le, int err) {
    String msg = null;
    int    type = 0;
    int    dbcpex;

    dbcpex = le.getError();
    // Maps the link error code to a DbcpException type. Code 1 takes the caller's err (36 from
    // getLink), and unlisted codes become type 4 with no message.
    switch (dbcpex) {
    case 2:
    case 6:
      type = 1;
      msg = le.getMessage();
      break;
    case 3:
      type = 12;
      msg = le.getMessage();
      break;
    case 4:
      type = 28;
      msg = le.getMessage();
      break;
    case 1:
      type = err;
      break;
    default:
      type = 4;
      break;
    }
    return DbcpException.exception(type, dbcpex, msg);
  }

  public abstract DbcConnect makeConnection(ClientSession clientsess,
                           int tid, String[] uri, String op, long timeout);

  public abstract ClientLink newLink(String server, LinkDriver driver);

  public LinkMessage newMessage(short op, int rqid) {
    return new LinkMessage(op, rqid);
  }

  public void setProcessName(String name) {
    processName = name;
  }
}
