/*
 * Drives an in-process Administrator thread instead of a network link. startupServer creates and
 * starts it once. request, startPort and shutdownServer pass requests to it, and joinServer waits
 * for it to end. Each call stores its result code in err, with -1 meaning no administrator exists,
 * and getErrorText turns that code into a message.
 */
package COM.RalbeTo.Dbcp.Adm;

import java.util.Properties;

/**
 *  A class that uses an embedded administrator to request operations
 */

public class DbcpAdmImmediate
implements AdmImmediate
{	protected int err=0;
	protected Administrator adm=null;

  public int getError()
  { return err;
  }
  
  public String getErrorText()
  { String code;
	  switch(err)
	  { case -1:
	  		code="Server not started";
	  		break;
	  	case 0:
	  		code="No Errors";
	  		break;
	  	default:
	  		code=AdmMessage.getErrorText(err);
	  		break;
	  }
	return code;
  }

  public String getSignOn()
  { return "ExampleCo/J Enterprise Server  2.70  Copyright 2002-2004 ExampleCo, Inc.";
  }

  public int joinServer()
  { int ret=adm!=null ? 0 : -1;
  	if(ret==0)
  	{	if(adm.isAlive())
  		{ try { adm.join();
  			}
  			catch(InterruptedException e)
  			{ }
  		}
  	}
  	return ret;
  }

  public String request(String data)
  { String ret;
  	AdmMessage msg;
  	if(adm!=null)
  	{ msg=adm.request(new AdmMessage(119,0L,data,null));
  		if(msg!=null)
  		{ err=(int)msg.mod;
  			// The reply's mod field carries the error code, and its string is returned only when
  			// that code is zero.
  			ret=err==0 ? msg.string : null;
  		}
  		else
  		{ ret=null;
  			err=-1;
  		}
  	}
  	else
  	{ ret=null;
  		err=-1;
  	}
  	return ret;
  }
  
  public int shutdownServer()
  { return err=adm!=null ? (int)adm.request(2,0L,"",null)
  		: -1;
  }
  
  public int startPort(String data)
  { return err=adm!=null ? (int)adm.request(1,0L,data,null)
  		: -1;
  }
  
  public boolean startupServer(String server,
    AdmDescr[] descr,
    AdmDescr[] param,
    Properties info)
  { boolean ret=adm==null;
  	if(ret)
  	{ adm=new Administrator(0,server,descr,param,info);
  		adm.start();
  	}
  	return ret;
  }
}
