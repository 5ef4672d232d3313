/*
 * Coordinates deadlock handling between client threads and a daemon control thread. The public
 * calls post DeadlockMessage entries to a DeadlockQueue, and run acts on them. On detection with a
 * client acquired, the thread waits holdWait milliseconds, or a held time, before forcing the
 * default rollback through DBLock; with no client acquired it forces it at once. The thread and
 * queue start lazily at the first detect that finds an acquired client. acquireSave and
 * deadlockSave mirror, on the caller side, what the thread tracks in acquired and
 * deadlockGeneration.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.DBLock;

import java.util.Date;

/**
 * track lock requests to detect and invoke deadlock operations
 */
 
public class DeadlockControl
implements Runnable
{ public static final int DETECT=1; // a deadlock was detected
  public static final int CLEAR=2;  // clear the detected deadlock
  public static final int HOLD=3; // hold the client
  public static final int UNHOLD=4; // unhold the client
  public static final int ACQUIRE=5;
  public static final int RELEASE=6;
  public static final int STOP=7; // stop the thread
  protected AdmClient acquired; // currently aquired client
  protected boolean deadlockDetected; // a deadlock is being handled
  protected boolean hold; // the client is being held
  protected long deadlockGeneration; // generation current for the deadlock
  protected long holdWait=15000; // wait milliseconds before invoking default rollback
  protected DeadlockQueue deadlockQueue; // messages from executing clients to the control thread
  protected Thread thread=null; // the contol thread
  protected AdmClient acquireSave=null; // the acquired client
  protected long deadlockSave=0; // generation of the last detected deadlock
  protected Administrator adm;
    
  public DeadlockControl(Administrator adm)
  { this.adm=adm;
  }

  /**
   * Only one client can hold acquireSave at a time. Before the thread exists the ACQUIRE message
   * is dropped, which is why detect resends it.
   */
  public boolean acquire(AdmClient client)
  { boolean ret= acquireSave==null;
  	if(ret)
  	{ acquireSave=client;
  		send(ACQUIRE,0,acquireSave,0);
  	}
    return ret;
  }
  
  /**
   * Matches only the generation last passed to detect; stale generations return false.
   */
  public boolean clear(long generation)
  { boolean ret=deadlockSave==generation;
    if(ret)
    { deadlockSave=0;
    	ret=send(CLEAR,0,null,generation);
    }
    return ret;
  }

  public void close()
  { if(thread!=null)
    { deadlockQueue.close();
      if(thread.isAlive())
      { try
          { thread.join();
          }
          catch(InterruptedException e)
          { }
      }
      thread=null;
    }
  }
  
  /**
   * The thread starts only if a client is already acquired. Otherwise DETECT cannot be delivered
   * and false is returned, though deadlockSave is still recorded.
   */
  public boolean detect(long generation)
  { if(thread==null && acquireSave!=null) // start the thread?
    { deadlockQueue =new DeadlockQueue();
      thread=new Thread(this);
      thread.setDaemon(true);
      thread.start();
    	send(ACQUIRE,0,acquireSave,0);
    }
    deadlockSave=generation;
    return send(DETECT,0,null,generation);
  }

  protected void forceDefaultRollback(long generation)
  { deadlockDetected=false;
    DBLock.deadlockForce(generation);
  }

  /**
   * Accepted only for the current generation and the acquired client; time becomes the new wait in
   * milliseconds.
   */
  public boolean hold(AdmClient client,long time,long generation)
  { return deadlockSave==generation &&
    	acquireSave==client &&
      send(HOLD,time,client,generation);
  }
  
  public boolean release(AdmClient client)
  { boolean ret=acquireSave==client;
    if(ret)
    {	acquireSave=null;
    	send(RELEASE,0,client,0);
    }
    return ret;
  }

  public void run()
  {	adm.startThread("DeadlockControl");
    acquired=null;
    long ctime=0;
    DeadlockMessage msg;
    while((msg=(DeadlockMessage)deadlockQueue.recv())!=null)
    { adm.trace("DeadlockMessage("+msg.op+","+msg.value+","+
        msg.generation+") "+msg.client);
      // Both flags reset for each message taken by the blocking recv. The inner loop then keeps
      // taking timed messages while a deadlock is pending.
      hold=false;
      deadlockDetected=false;
      do
      { long time=new Date().getTime();
      	switch(msg.op)
      	{ case DETECT:
      		if(acquired==null)
      		{ forceDefaultRollback(msg.generation);
      			break;
      		}
      		deadlockDetected=true;
      		hold=false;
      		deadlockGeneration=msg.generation;
      		// For example, a detection at time 1000 with holdWait 15000 sets the deadline to
      		// 16000.
      		ctime=time+holdWait; // wait until this to force default rollback
      		break;
      	case CLEAR:
      		deadlockDetected=false;
      		break;
      	case HOLD:
      		if(deadlockDetected && msg.client==acquired &&
      				msg.generation==deadlockGeneration)
      		{ ctime=time+msg.value;
      			hold=true;
      		}
      		break;
      	case UNHOLD:
      		if(deadlockDetected && msg.client==acquired &&
      				msg.generation==deadlockGeneration)
      		{	forceDefaultRollback(deadlockGeneration);
      			break;
      		}
      		break;
      	case ACQUIRE:
      		if(acquired==null)
      			acquired=msg.client;
      		break;
      	case RELEASE:
      		if(acquired==msg.client)
      		{ acquired=null;
      			// Releasing the acquired client while a deadlock is pending leaves no one to act,
      			// so the rollback is forced.
      			if(deadlockDetected)
      				forceDefaultRollback(deadlockGeneration);
      		}
      		break;
      	case STOP:
      		// STOP returns directly, skipping the stopThread call at the end of run, so the call
      		// is made here.
      		adm.stopThread("DeadlockControl");
      		return;
      	}
      	// While a deadlock is pending, the thread waits only until the deadline. A null from the
      	// queue, or a deadline already passed, forces the rollback.
      	if(deadlockDetected) // rollback after hold wait
      	{ if(time<ctime)
      		msg=(DeadlockMessage)deadlockQueue.recv(ctime-time);
      	else
      		msg=null;
      	if(msg==null)
      		forceDefaultRollback(deadlockGeneration);
      	}
      } while(deadlockDetected);
    }
    adm.stopThread("DeadlockControl");
  }
  
  /**
   * Messages are dropped, returning false, until detect has started the thread.
   */
  protected boolean send(int op,long value,AdmClient client,long generation)
  { boolean ret=thread!=null;
  	if(ret)
  	{ DeadlockMessage msg=new DeadlockMessage(op,value,client);
  		msg.generation=generation;
  		deadlockQueue.send(msg);
  	}
  	return ret;
  }
  
  /**
   * Uses the same checks as hold; the thread forces the rollback when it receives the message.
   */
  public boolean unhold(AdmClient client,long generation)
  { return deadlockSave==generation &&
    	acquireSave==client &&
      send(UNHOLD,0,client,generation);
  }
}
