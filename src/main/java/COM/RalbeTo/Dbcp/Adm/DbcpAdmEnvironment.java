/*
 * Creates administrator links from connection URLs. getDialog parses a URL and obtains a
 * DbcpAdmDialog through the inherited getLink. getPush builds a DbcpAdmPush, logs it on,
 * negotiates its protocol, initialises it and registers it in pushTab. Both getters store version
 * and info in shared fields that newLink reads when building dialogs, which is why they are
 * synchronized. remove closes every registered push before the inherited removal.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.DbcConnect;
import COM.RalbeTo.Dbcp.DbcLogin;
import COM.RalbeTo.Dbcp.DbcLoginUrl;
import COM.RalbeTo.Dbcp.DbcpException;
import COM.RalbeTo.Dbcp.Server.ClientLink;
import COM.RalbeTo.Dbcp.Server.DialogEnvironment;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.LinkException;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class DbcpAdmEnvironment
extends DialogEnvironment
implements AdmEnvironment
{	private int version;
	private boolean dialog;
	private Properties info;
	protected Vector pushTab=new Vector(); // vector of AdmPush

  public void close()
  { 
  	remove();
  }
  
  public synchronized AdmDialog getDialog(String url,Properties info,
  	int version)
  { this.version=version;
  	dialog=true;
  	this.info=info;
  	DbcpAdmDialog ret=null;
  	// Parse failures are swallowed and leave ret null rather than throwing.
  	try
  	{ DbcLogin log=DbcLoginUrl.parseUrl(url);
  		if(log!=null)
  			ret=(DbcpAdmDialog)getLink(log.makeLog(),0L);
  	}
  	catch(DbcpException e)
  	{ }
  	catch(SQLException e)
  	{ }
  	return ret;
  }

  /**
   * Every server maps to the same port, whatever the arguments.
   */
  protected int getPort(String server,String[] log)
  { return 8001;
  }
  
	public synchronized AdmPush getPush(String url,Properties info,
			int version)
	{	this.version=version;
		dialog=false;
		this.info=info;
		String[] log=null;
		try
		{	DbcLogin log2=DbcLoginUrl.parseUrl(url,info);
			if(log2!=null)
				log=log2.makeLog();
		}
		catch(SQLException e)
		{ }
		DbcpAdmPush ret=null;
		String remote;
		LinkDriver driver;
		// log[1] is taken as the server name; a push is built only when both a server and a driver
		// are found for it.
		if(log!=null && 
			 (remote=getServer(log[1]))!=null && (driver=getDriver(remote,log))!=null)
		{ DbcpAdmPush push=ret=
				new DbcpAdmPush(this,remote,info,version,driver);
			boolean ok;
			try
			{	ok=push.logOn("adm",Runtime.getRuntime().hashCode(),0L) &&
					push.setProtocol(log,0L);
			}
			catch(Exception e)
			{ ok=false;
			}
			if(ok)
			{ try
				{ push.init(0L);
					// Only a fully initialised push is registered; every failure path closes the
					// push and returns null.
					pushTab.addElement(push);
				}
				catch(LinkException e)
				{ push.close();
					ret=null;
				}
			}
			else
			{ push.close();
				ret=null;
			}
		}
		return ret;
	}
	
	public DbcConnect makeConnection(ClientSession sess,int type,
  	String[] log,String server,long id)
	{ return null;
	}

  public ClientLink newLink(String server,LinkDriver driver)
  { return new DbcpAdmDialog(this,server,info,
  		version,driver);
  }
  
	/**
	 * Entries are DbcpAdmPush objects whose close calls removePush, shrinking pushTab, which is
	 * what lets this loop end.
	 */
	public void remove()
	{ while(pushTab.size()>0)
		((AdmPush)pushTab.elementAt(0)).close();
		super.remove();
	}

	public void removePush(AdmPush push)
	{ pushTab.removeElement(push);
	}
}
