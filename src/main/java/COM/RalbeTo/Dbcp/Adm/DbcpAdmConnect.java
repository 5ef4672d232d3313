/*
 * Wraps one connection opened through a DbcpAdmSession. request sends a server name under an op
 * chosen from the request code, then stores the reply's error code and string. close sends a
 * closing message and removes itself from the session's table. err and text keep the outcome of
 * the last request for getErrorText.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;

public class DbcpAdmConnect
implements AdmConnect
{	DbcpAdmSession sess;
	String[] log;
	int connectId;
	int err=0;
	String text;

  public DbcpAdmConnect(DbcpAdmSession sess,
  	String[] log,
  	int connectId)
  { this.sess=sess;
  	this.log=log;
  	this.connectId=connectId;
  }

  public void close()
  { if(connectId!=0)
  	{ sess.request(sess.newMessage((short)18,connectId),10000L);
  		connectId=0;
  	}
  	sess.remove(this);
  }

  public int getConnectId()
  { return connectId;
  }
  
  public int getError()
  { return err;
  }

  public String getErrorText()
  { return AdmMessage.getErrorText(getError(),text);
  }

  public String request(int sqlCode,String server)
  { String ret;
  	int op,rop;
  	// map the request code to the request and reply message ops
  	switch(sqlCode)
  	{ case 1:
  			op=119;
  			rop=120;
  			break;
  		case 2:
  			op=121;
  			rop=122;
  			break;
  		// Codes other than 1 and 2 send nothing, leaving err 0 and the result null.
  		default:
  			op=0;
  			rop=0;
  			break;
  	}
  	err=0;
  	if(op!=0)
  	{ LinkMessage lmsg=sess.newMessage((short)op,connectId);
  		lmsg.putString(server);
  		lmsg=sess.request(lmsg);
  		if(lmsg!=null)
  		{ if(lmsg.op==rop)
  			{ err=lmsg.id;
  				ret=err==0 ? lmsg.getString() : null;
  			}
  			else
  				ret=null;
  		}
  		else
  		{ err=12;
  			ret=null;
  		}
  	}
  	else
  		ret=null;
  	text=ret;
  	return ret;
  }
}
