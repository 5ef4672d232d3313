/*
 * Wraps a DialogSession for administration and tracks each DbcpAdmConnect it opens in connectTab.
 * getConnect builds a login from properties, connects through the session and records the
 * connection. close closes every tracked connection and then removes the session. The
 * package-private helpers let DbcpAdmConnect build and send messages through the same session.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.DbcLoginUrl;
import COM.RalbeTo.Dbcp.DbcpException;
import COM.RalbeTo.Dbcp.JdbcException;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DialogSession;

import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

public class DbcpAdmSession
implements AdmSession
{	DialogSession sess;
	AdmDialog link;
	Vector connectTab=new Vector();

  public DbcpAdmSession(AdmDialog link,DialogSession sess)
  { this.link=link;
  	this.sess=sess;
  }

  public void close()
  { AdmConnect con=null;
  	try
  	{ for(;;)
    { con=(AdmConnect)connectTab.firstElement();
  		con.close();
  		}
  	}
  	catch(NoSuchElementException e)
  	{ }
  	sess.remove();
  }

  public AdmConnect getConnect(Properties info) 
  throws SQLException
  { DbcLoginUrl log=new DbcLoginUrl();
  	log.parseProp(info);
  	String[] stringLog=log.makeLog();
  	try
  	{ int id=sess.connect(stringLog);
  		DbcpAdmConnect dbcon=new DbcpAdmConnect(this,stringLog,id);
  		connectTab.addElement(dbcon);
  		return dbcon;
  	}
  	catch(DbcpException e)
  	{ throw new JdbcException(e);
  	}
  }

  public int getSessionId()
  { return (int)sess.getSessId();
  }

  LinkMessage newMessage(short op,int id)
  { return sess.newMessage(op,id);
  }

  void remove(AdmConnect con)
  { connectTab.removeElement(con);
  }

  LinkMessage request(LinkMessage msg)
  { return sess.request(msg);
  }
  
  LinkMessage request(LinkMessage msg,long delay)
  { return sess.request(msg,delay);
  }
}
