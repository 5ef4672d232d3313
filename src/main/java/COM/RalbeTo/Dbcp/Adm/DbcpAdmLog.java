/*
 * Decodes one pushed log message into the values an AdmLog reader asks for. Only op 68 is read, in
 * a fixed order: port, link, sess, stnt, op, subOp, value, text, then an optional timestamp. Any
 * other op keeps the zero and empty defaults.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;

import java.sql.Timestamp;

public class DbcpAdmLog
implements AdmLog
{	public static final Integer ZERO=new Integer(0);
	/**
	 * Defaults to ZERO so that the getters never dereference null for messages that are not
	 * decoded.
	 */
	Number op=ZERO;
	Number subOp=ZERO;
	Number value=ZERO;
	String msg;
	String port="";

	Number link=ZERO;
	Number sess=ZERO;
	Number stnt=ZERO;

	Timestamp timestamp=null;

  public DbcpAdmLog(LinkMessage lmsg)
  { msg="";
  	if(lmsg.op==68)
  	{ lmsg.reset();
  		port=lmsg.getString();
  		link=(Number)lmsg.getData();
  		sess=(Number)lmsg.getData();
  		stnt=(Number)lmsg.getData();
  		op=(Number)lmsg.getData();
  		subOp=(Number)lmsg.getData();
  		value=(Number)lmsg.getData();
  		msg=lmsg.getString();
  		if(lmsg.more()) // timestamp?
  		{	int[] intVector=(int[])lmsg.getData();
  			// The first int counts months and the second counts seconds within the month. For
  			// example, 90061 seconds gives day 90061/86400+1=2, hour 1, minute 1 and second 1. A
  			// month count of 24006 gives year argument 24006/12-1900=100 and zero-based month 6.
  			timestamp=new Timestamp(
  				intVector[0]/12-1900, // year
  				intVector[0]%12, // month
  				intVector[1]/86400+1, // day
  				(intVector[1]/3600)%24, // hour
  				(intVector[1]/60)%60, // minute
  				intVector[1]%60, // second
  				intVector[2]); // nanos
  		}
  		else
  			timestamp=null;
  	}
  }

  public long getLink()
  { return link.longValue();
  }
  
  public int getOp()
  { return op.intValue();
  }

  public String getPort()
  { return port;
  }
  
  public long getSess()
  { return sess.longValue();
  }
  
  public long getStnt()
  { return stnt.longValue();
  }

  public int getSubOp()
  { return subOp.intValue();
  }
  
  public String getText()
  { return msg;
  }
  
  public Timestamp getTimestamp()
  { return timestamp;
  }
  
  public long getValue()
  { return value.longValue();
  }
}
