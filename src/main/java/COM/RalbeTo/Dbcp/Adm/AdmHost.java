/*
 * Resolves a host name once, at construction, and uses the resulting address both for equality and
 * for building a SocketServer driver. A null name skips resolution and leaves the address null.
 * Resolution and driver failures are reported as AdmException with UNKNOWN_HOST or DRIVER_FAILURE.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.Server.SocketServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AdmHost
{
  protected String hostName;
  protected InetAddress addr;

  public AdmHost (String host)
    throws AdmException
  {
    addr = null;
    hostName = host;

    if(hostName != null)
    {
      try
      { addr = InetAddress.getByName (hostName); }

      catch (UnknownHostException exception)
      { throw new AdmException (AdmException.UNKNOWN_HOST, exception); }
    }
  }

  public boolean equals (Object compare)
  {
    // Compares resolved addresses, not names, so two names resolving to one address are equal, and
    // two hosts built from null are equal.
    return(compare instanceof AdmHost && (addr == null ? ((AdmHost)compare).addr == null : addr.equals (((AdmHost)compare).addr)));
  }

  public SocketServer makeDriver (int send, int receive)
    throws AdmException
  {
    try
    { return(new SocketServer (hostName, send, receive, addr)); }

    catch (Throwable exception)
    { throw new AdmException (AdmException.DRIVER_FAILURE, exception); }
  }

  public String toString ()
  {
    // Produces the name in braces followed by the address, or "{null}null" when no name was given.
    StringBuffer accum = new StringBuffer ("{");
    accum.append (hostName);
    accum.append ('}');
    accum.append (addr);
    return(accum.toString ());
  }
}
