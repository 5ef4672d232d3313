/*
 * Client link that receives administrator log messages pushed by the server. processRecv queues
 * each incoming message, and a null message closes the queue. getLog takes the next queued message
 * and wraps it in a DbcpAdmLog, or returns null when the queue yields none. remove unregisters
 * from the owning environment, detaches the receiver and closes both the driver and the queue.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.ClientLink;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.DbcSession;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.LinkException;
import COM.RalbeTo.Dbcp.Server.MessageQueue;
import COM.RalbeTo.Dbcp.Server.Options;

import java.util.Properties;

public class DbcpAdmPush
extends ClientLink
implements AdmPush
{	protected String server;
	protected Properties info;
	protected int version;
	protected MessageQueue pushQueue=new MessageQueue();
	
  public DbcpAdmPush(DbcEnvironment env,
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
  
  public AdmLog getLog()
  { LinkMessage lmsg=(LinkMessage)pushQueue.recv();
  	return lmsg!=null ? new DbcpAdmLog(lmsg) : null;
  }

  public Properties getProperties()
  { return info;
  }

  public String getServer()
  { return server;
  }

  public int getVersion()
  { return version;
  }

  public DbcSession newSession(String sessionStr,int flags)
  { return null;
  }
  
  public DbcSession processRecv(LinkMessage msg)
  {	if(msg!=null)
  		pushQueue.send(msg);
  	else
  		pushQueue.close();
  	return null;
  }

  public void processSend(LinkMessage msg)
  { 
  }
  
	public void remove()
	{ ((DbcpAdmEnvironment)env).removePush(this);
		if(receiver!=null)
		{	receiver.setDriver(null);
			receiver=null;
		}
		driver.close();
		pushQueue.close();
	}

	public void remove(DbcSession session)
	{
	}

  /**
   * Entries 1 to 4 of dbcLog hold server, user, password and database. Entry 5 holds extra
   * name=value options separated by semicolons.
   */
  public boolean setProtocol(String[] dbcLog,long id)
  throws LinkException
  { Options options=new Options();
  	options.setOption("server",dbcLog[1]);
  	options.setOption("user",dbcLog[2]);
  	options.setOption("password",dbcLog[3]);
  	options.setOption("database",dbcLog[4]);
  	String data=dbcLog[5];
  	int i;
  	int j=data.length();
  	int k=0;
  	// For example, "a=1;;b" splits into "a=1", an empty option and "b". Only a=1 is set, since
  	// entries without '=' or starting with it are skipped.
  	while(k<j)
  	{	String option;
  		i=data.indexOf((int)';',k);
  		if(i>=k)
  		{ option=data.substring(k,i);
  			k=i+1;
  		}
  		else
  		{ option=data.substring(k);
  			k=j;
  		}
      
      i=option.indexOf((int)'=');
      if(i>0)
        options.setOption(option.substring(0,i),option.substring(i+1));
  	}
  	return setProtocol(3,300,toString(),
  		options,id);
  }
}
