/*
 * Client-side administration link that keeps the server name, properties and version it was built
 * with. It hands out DbcpAdmSession objects, each wrapping a DialogSession started for one user.
 * setProtocol negotiates with fixed arguments, and processSend ignores outgoing messages.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.DbcSession;
import COM.RalbeTo.Dbcp.Server.DialogLink;
import COM.RalbeTo.Dbcp.Server.DialogSession;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.LinkException;

import java.util.Properties;

public class DbcpAdmDialog 
extends DialogLink
implements AdmDialog
{	protected String server;
	protected Properties info;
	protected int version;

  public DbcpAdmDialog(DbcEnvironment env,
  	String server,
  	Properties info,
  	int version,
  	LinkDriver driver)
  { super(env,driver,server);
  	this.server=server;
  	this.info=info;
  	this.version=version;
  }

  public void close()
  { remove();
  }

  public Properties getProperties()
  { return info;
  }

  public String getServer()
  { return server;
  }

  public AdmSession getSession(String user)
  { try
  	{
  		// A LinkException from starting the session becomes a null return, so callers must check
  		// for null.
  		return new DbcpAdmSession(this,(DialogSession)startSession(user,0L));
  	}
  	catch(LinkException e)
  	{ return null;
  	}
  }

  public int getVersion()
  { return version;
  }

  public DbcSession newSession(String server,int flags)
  { return new DialogSession(this);
  }

  public void processSend(LinkMessage msg)
  { 
  }

  public boolean setProtocol(String[] log,long id)
  throws LinkException
  { return setProtocol(2,300,
  		toString(),null,id);
  }
}
