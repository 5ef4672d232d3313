/*
 * Adds a timed receive to MessageQueue that returns null on close, interrupt or timeout, which
 * DeadlockControl treats as the hold deadline expiring.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.Linkable;
import COM.RalbeTo.Dbcp.Server.MessageQueue;

/**
 * manage the deadlock control queue
 */
 
class DeadlockQueue
extends MessageQueue
{ public synchronized Linkable recv(long wait)
  { Linkable ret=first;
    if(ret==null)
    { if(closed)
        return null;
      try
      { wait(wait);
        if(Thread.interrupted())
          return null;
        ret=first;
        if(ret==null)
          return null;
      }
      catch(InterruptedException e)
      { return null;
      }
    }
    // Unlinking the last entry also clears last.
    if((first=ret.getLink())==null)
      last=null;
    return ret;
  }
}
