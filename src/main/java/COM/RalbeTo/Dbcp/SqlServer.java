package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.IndirectClass;
import COM.RalbeTo.DBSystem.Loadable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * This class provides the DBS (DataBase System) objects to comply with DBCP protocol.
 */
public class SqlServer implements ClientSession, Loadable
    {
    // ---------------------------------------------------------------------
    // Public static fields
    // ---------------------------------------------------------------------

    /**
     * The message offset above which no more rows are fetched into the message
     */
    public static final int MESSAGE_THRESHOLD = 1000000;

    // ---------------------------------------------------------------------
    // Protected fields
    // ---------------------------------------------------------------------

    /**
     * The object for the class that is chained to SqlServer
     */
    protected IndirectClass chainClass;

    /**
     * An objects for the chained class
     */
    protected ClientSession chainObject;

    /**
     * The server connection object connected to this session
     */
    protected ServerConnect connect = null;
    
    /**
     * A hashtable to store the server stnt objects that are generated when
     * prepare() method is invoked. The key of the stnt object is an id in the
     * hashtable.
     */
    protected Hashtable stntTab = new Hashtable();

    /**
     * The next id to be distributed as a key to the hashtable stntTab.
     */
    protected int stntId = 1;

    /**
     * This is an interface object to control the server
     */
    protected CtlInterface ctl = null;

    
    /**
     * Force the rollback of the server connection
     */
   	protected boolean rollbackForce = false;

    // ---------------------------------------------------------------------
    // Package fields
    // ---------------------------------------------------------------------

    /**
     * The database for user
     */
    String userDatabase;

    // ---------------------------------------------------------------------
    // Class methods
    // ---------------------------------------------------------------------

    /**
     * Constructor
     */
   public SqlServer()
        {
        this(null);
        }

    /**
     * Constructor
     */
   public SqlServer(IndirectClass chainClass)
        {
        this.chainClass = chainClass;
        }

    // ---------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------

    /**
     * The catalog for user
     */
    String userCatalog = "firstsql";

    /**
     * Add a stnt object to the stnt table. The key of the hashtable is an id
     * of the stnt object.
     */
    public void addStnt(ServerStatement stnt)
        {
        // A statement with an id already in the table replaces the old entry.
        stntTab.put(new Integer(stnt.getId()), stnt);
        }

    /**
     * Check and process of the force rollback.
     * @param msg the message to accept the exception information.
     * @return true if the force rollback occures. If it is true, no operation
     * is processed.
     */
    protected boolean checkRollbackForce(LinkMessage msg)
	    {
	    // Obtains the force rollback state
	    boolean rollback = rollbackForce;
	    // Clear it.
	    rollbackForce = false;
	    // The flag is read and cleared before any rollback, so a pending forced rollback is acted
	    // on only once, even if the rollback or the reply fails.
	    if (rollback)
	        {
		    // Must roll back to the connection object
	        if (connect != null)
		        {
		        try
		            {
		            // A failing rollback is ignored. The client still receives the forced rollback
		            // exception below.
		            connect.rollback();
		            }
		        catch (ServerException e)
		            {
		            }
		        }
		    // Put a exception to the message
	        msg.id = new ServerException(new int[] { 17 },
	                4, 0, 0, null).put(msg);
	        }
	    return rollback;
	    }

    /**
     * Get a server connect object
     */
    public ServerConnect getConnect()
        {
        return connect;
        }

    /**
     * Get a connection id connected to this
     */
    public int getConnectId()
        {
        // This session has only one connection, so its id is always 1.
        return 1;
        }

    /**
     * Get ctl object
     */
    public CtlInterface getCtl()
        {
        return ctl;
        }

    /**
     * Get ServerValue objects from the message. It is used by the execute
     * request, which needs an array of values as an argument of the call.
     */
    protected ServerValue[] getValue(ServerStatement stnt, LinkMessage msg)
        {
        // The array grows by one slot for each value, so reading n values copies O(n²) elements in
        // total. This keeps the order the values were read in.
        ServerValue[] svs = new ServerValue[0];
        while (msg.more())
            {
            Object obj = msg.getData();
            int size = svs.length;
            ServerValue[] newSvs = new ServerValue[size + 1];
            System.arraycopy(svs, 0, newSvs, 0, size);
            svs = newSvs;
            // Only the high four bits of the message type are passed on. For example, type 0x75
            // becomes 0x70.
            svs[size] = stnt.newValue((byte) (msg.type & 240), msg.subType, msg.mark, obj);
            }
        return svs;
        }

    /**
     * Initialize this for chain class
     */
    public void init(Object[] args)
        {
        // Retain the chain class
        this.chainClass = (IndirectClass) args[0];
        }

    /**
     * Create a new message
     */
    public LinkMessage newMessage(short opCode, int id)
        {
        return (new ServerMessage(opCode, id));
        }

    /**
     * Create a new message
     */
    public LinkMessage newMessage(short opCode, int id, int sess)
        {
        LinkMessage msg = new ServerMessage(opCode, id);

        msg.sess = sess;

        return msg;
        }

    /**
     * Dispence a next id of the stnt
     */
    public synchronized int nextStntId()
        {
        // Synchronized so that concurrent callers never receive the same id. The counter is not
        // range checked and wraps around after Integer.MAX_VALUE.
        return stntId++;
        }

    /**
     * Put a descriptor to the message. Because descriptor information is
     * arranged as arrays, the array must be put by the putArr method.
     */
    protected void putDescr(LinkMessage msg, ServerDescr[] descrs)
        {
        // A null descriptor array is sent as six empty arrays, so the reader always finds the same
        // number of arrays.
        int size = (descrs != null) ? descrs.length : 0;
        int[] arr = new int[size];

        // Put the type
        for (int i = 0; i < size; i++)
            {
            arr[i] = descrs[i].getType();
            }
        msg.putArr((byte) 112, arr, 0);

        // Put sub type
        for (int i = 0; i < size; i++)
            {
            arr[i] = descrs[i].getSubType();
            }
        msg.putArr((byte) 112, arr, 0);

        // Put flags
        for (int i = 0; i < size; i++)
            {
            arr[i] = descrs[i].getFlags();
            }
        msg.putArr((byte) 112, arr, 0);

        // Put the length
        for (int i = 0; i < size; i++)
            {
            arr[i] = descrs[i].getLength();
            }
        msg.putArr((byte) 112, arr, 0);

        // Put the scale
        for (int i = 0; i < size; i++)
            {
            arr[i] = descrs[i].getScale();
            }
        msg.putArr((byte) 112, arr, 0);

        // Put the type name
        String[] strs = new String[size];
        for (int i = 0; i < size; i++)
            {
            strs[i] = descrs[i].getTypeName();
            if (strs[i] == null)
                {
                // A null type name is sent as an empty string, because the string array is sent
                // whole.
                strs[i] = "";
                }
            }
        msg.putArr((byte) 16, strs, 0);
        }

    /**
     * Put the into descriptor of the stnt to the message. This includes
     * the names of the into columns.
     */
    void putIntoDescr(LinkMessage msg, ServerDescr[] descrs)
        {
        putDescr(msg, descrs);

        int size = (descrs != null) ? descrs.length : 0;

        // Put the into name
        String[] strs = new String[size];
        for (int i = 0; i < size; i++)
            {
            strs[i] = descrs[i].getName();
            if (strs[i] == null)
                {
                strs[i] = "";
                }
            }
        msg.putArr((byte) 16, strs, 0);

        // Empty comment information
        msg.putArr((byte) 16, new String[0], 0);

        }

    /**
     * Put a row of values to the message.
     */
    void putIntoValues(LinkMessage msg, ServerValue[] vals)
        {
        int size = vals.length;

        for (int i = 0; i < size; i++)
            {
            ServerValue val = vals[i];
            byte type = val.getType();
            byte subType = val.getSubType();
            byte mark = val.getMark();
            Object data = val.getData();
            if (type == 0)
                {
                switch (subType)
                    {
                case 4:
                    if ((mark == 0) && (data != null) && (data instanceof DbcpStatement))
                    	{
	                    DbcpStatement stnt = (DbcpStatement) data;
	                    msg.putData((byte) 0, (byte) 0, data, 4);
	                    // Put the stnt id
	                    msg.putData((byte) 112, (byte) 0, new Integer(stnt.statementId), 0);
	                    // A message to import the stnt
	                    LinkMessage impMsg = stnt.msg;
	                    // Zeroing statementId marks the statement as handed over in this message,
	                    // so it is not exported a second time.
	                    stnt.statementId = 0; // the stnt was consumed
	                    if (impMsg != null)
	                    	{
		                	// The import message may already have been read, so it is reset to
		                	// read from its head.
		                	impMsg.reset(); // Need to read from the head
	                        Object obj = impMsg.getData();
		                    msg.putData((byte) 112, (byte) 0, obj, 0);
		                    // The first value of the import message picks the layout that follows.
		                    // 1 means five int arrays and one string array of descriptor data, 2
		                    // means one long value, and anything else is sent as -1.
		                    switch (((Number) obj).intValue())
		                    	{
		                    case 1:
		                        // The five int arrays are copied in the same order that putDescr
		                        // writes them: type, sub type, flags, length and scale.
		                        for (int j = 0; j < 5; j++)
		                	    	{
				        	    	msg.putArr((byte) 112, impMsg.getArr(), 0);
				        	    	}
			                    msg.putArr((byte) 16, impMsg.getArr(), 0);
				                break;
				            case 2:
	                            msg.putData((byte) -128, (byte) 0, impMsg.getData(), 0);
	                            break;
	                        default:
	                            msg.putData((byte) 112, (byte) 0, new Integer(-1), 0);
	                            break;
		                    	}
		            		}
		            	else
	            			{
	                        msg.putData((byte) 112, (byte) 0, new Integer(-1), 0);
	                        }
                    	}
                    else
                        {
                        msg.putData(type, (byte) 0, null, 0);
                        }
                    break;

                case 5:
                	if ((mark == 0) && (data instanceof DbcpResultSet))
                		{
	                	DbcpResultSet rs = (DbcpResultSet) data;
	                	DbcpStatement stnt = rs.statement;
	        			msg.putData((byte) 0, (byte) 0, data, 5);
	        			// Put the stnt id
	        			msg.putData((byte) 112, (byte) 0, new Integer(stnt.statementId), 0);
	        			msg.putData((byte) 112, (byte) 0, new Integer(1), 0);
	        	    	// Like the statement case above, the statement behind the result set is
	        	    	// marked as consumed. The constant 1 that follows takes the place of the
	        	    	// layout code, so the descriptor arrays follow it just as in the case 1
	        	    	// layout.
	        	    	stnt.statementId = 0; // the stnt was consumed
	                	msg.putArr((byte) 112, rs.intoType, 0);
	                	msg.putArr((byte) 112, rs.intoSubType, 0);
	                	msg.putArr((byte) 112, rs.intoFlags, 0);
	                	msg.putArr((byte) 112, rs.intoLen, 0);
	                	msg.putArr((byte) 112, rs.intoScale, 0);
	                	msg.putArr((byte) 16, rs.intoTypeName, 0);
	                	// Put the into names of the rs
	                	msg.putArr((byte) 16, rs.intoName, 0);
              			} // If the data is not rs object, put a null
        		    else
        		        {
	    	    		msg.putData(type, (byte) 0, null, 0);
    		    		}
		                break;

        		    default:
        		        msg.putData(type, (byte) 0, null, 0);
        		        break;
                	}
                }
            else
                {
        		// Values other than type 0 are passed through with their own mark and sub type.
        		// Type 0 values with sub type 4 or 5 carry a statement or a result set object.
        		msg.putData(type, mark, data, subType);
                }
            }

        // After the values are put, the reply id is set to 0, the success code.
        msg.id = 0;
        }

    /**
     * Remove this object
     */
    public void remove()
        {
        // Remove the chained object
        if (chainObject != null)
            {
            // The chained object is removed first, before the connection is closed.
            chainObject.remove();
            }

        // Close the database connection
        if (connect != null)
            {
	        try
	            {
	            connect.close(true, false);
	            }
	        catch (ServerException e)
	            {
	            }
            // The connection is dropped even if close fails, so a second remove does not close it
            // again.
            connect = null;
            }

        }

    /**
     * Process a request message.
     */
    public LinkMessage request(LinkMessage msg)
        {
        int sess = msg.sess;
        int id = msg.id;

        switch (msg.op)
            {
            ////////////////// Control functions

            case 2:
                // Just clear the message and answer
                msg.clear();
                msg.op = 3;
                break;

            case 67:
                msg.clear();
	            // Abort the current operation of the database system
	            if((connect != null) && !rollbackForce)
	            	{
		            try
			            {
			            // Abort may ask for a forced rollback. Later execute, fetch, commit and
			            // more requests then answer with the exception set up in
			            // checkRollbackForce, and do no work.
			            rollbackForce = connect.abort();
			            }
			        catch (ServerException e)
			            {
				        if(e.isBreak())
				            {
				            e.put(msg);
				            }
				        }
	                }
                break;

            case 4:
                msg.clear();
                msg.op = 5;
                if (connect != null)
                    {
                    try
                        {
                        connect.close(true, false);
                        connect = null;
                        msg.id = 0;
                        checkRollbackForce(msg);
                        }
                    catch (ServerException e)
                        {
                        msg.id = e.put(msg);
                        }
                    }
                else
                    {
                    msg.id = 0;
                    }
                break;

            case 8:
                msg.clear();
                msg.op = 9;
                if ((connect != null) && checkRollbackForce(msg))
                    {
                    break;
                    }
                if (connect != null)
                    {
                    try
                        {
                        connect.commit();
                        msg.id = 0;
                        }
                    catch (ServerException e)
                        {
                        msg.id = e.put(msg);
                        }
                    }
                else
                    {
                    msg.id = 6;
                    }
                // A forced rollback asked for during the commit is reported only when the commit
                // itself succeeded. In every case the flag is then cleared, so an earlier commit
                // error does not leave it pending.
                if(msg.id == 0)
                	{
                	checkRollbackForce(msg);
                	}
                rollbackForce = false;
                break;

            case 10:
                msg.clear();
                msg.op = 11;
                if (connect != null)
                    {
                    try
                        {
                        connect.rollback();
                        msg.id = 0;
                        }
                    catch (ServerException e)
                        {
                        msg.id = e.put(msg);
                        }
                    }
                else
                    {
                    msg.id = 6;
                    }
                // An explicit rollback covers any pending forced rollback, so the flag is cleared
                // without a second rollback.
                rollbackForce = false;
                break;

            case 16:
                String[] cStrs = (String[]) msg.getArr();
                msg.clear();
                msg.op = 17;
                try
	                {
	                // A connection is made only when none exists yet. A repeated connect, or a
	                // missing control object, fails with code 6 instead of replacing the existing
	                // connection.
	                if ((connect == null) && (ctl != null) &&
	                        ((connect = ctl.getConnect(cStrs[0], cStrs[1], cStrs[2], cStrs[3], id)) != null))
	    	            {
	    	            // Retain the database name
		                userCatalog = connect.getDatabaseName(1);
		                userDatabase = connect.getDatabaseName(2);
                        msg.putString(connect.getDatabaseName(3));
                        msg.putData((byte) -128, (byte) 0, new Long(connect.getOptions()), 0);
		                // For connect requests id 1 means success. The catch sets id 0 for
		                // failure, which is the opposite of most other replies.
		                msg.id = 1;
		                }
	                else
	                    {
		                throw new ServerException(new int[] { 6 },
		                		4, 0, 0, null);
	                    }
		            }
		        catch(ServerException e)
			        {
			        e.put(msg);
			        msg.id = 0;
		        	}
                break;
                
            case 18:
                msg.clear();
                msg.op = 19;
                // Only the internal connection id 1 may disconnect. Any other id is answered with
                // code 3.
                if(id == 1)
                	{ // Internal messsage always uses the id = 1
	                if (connect != null)
	                    {
	                    try
	                        {
	                        for (Enumeration e = stntTab.elements(); e.hasMoreElements(); )
	                            {
	                            try
		                            {
	                                ServerStatement stnt = (ServerStatement) e.nextElement();
	                                stnt.close();
		                            // Removing entries while walking the Hashtable enumeration is
		                            // tolerated here by ignoring NoSuchElementException. If close
		                            // throws, the loop and the disconnect stop, and the remaining
		                            // statements stay in the table.
		                            stntTab.remove(new Integer(stnt.getId()));
		                            }
	                            catch (NoSuchElementException ee)
		                            {
		                            }
	                            }
	                        connect.close(false, false);
	                        connect = null;
	                        msg.id = 0;
	                        }
	                    catch (ServerException e)
		                    {
	                        msg.id = e.put(msg);
	                        }
	                    }
	                else
	                    {
	                    msg.id = 6; // not opened
	                    }
                	}
	            else
                	{
	                msg.id = 3;
                	}
                break;

            case 26:
            	// To set options of the connection
                long opts = (msg.more())?((Long) msg.getData()).longValue():0;
                msg.clear();
                msg.op = 27;
                if(connect != null)
                	{
	                try
	                    {
	                	// An options value of 0, whether sent or defaulted because none was given,
	                	// leaves the connection options unchanged.
	                	if(opts != 0)
		                    connect.setOptions(opts);
	                    msg.id = 0;
	                    }
	                catch (ServerException e)
		                {
		        		msg.id = e.put(msg);
		            	}
                	}
	            else
                	{
		            msg.id = 6;
                	}
                break;

            ////////////////// Ddl and manipulation functions

            case 32:
        	    String stnt = msg.getString();
        	    int stntOpts = ((Long) msg.getData()).intValue();
        	    long stntId = ((Long) msg.getData()).longValue();
                msg.clear();
                msg.op = 33;
                if(checkRollbackForce(msg))
                	{
                	msg.id = 0;
                	break;
                	}
                try
                    {
	                // Statements are prepared only on the single connection id returned by
	                // getConnectId, which is always 1.
	                if ((connect != null) && (id == getConnectId()))
		                {
		                ServerStatement ss = connect.prepare((String) stnt,
		                		(msg.id = nextStntId()), stntOpts, stntId);
		                addStnt(ss);
		                // Return the using descriptor
		                putDescr(msg, ss.getUsing());
		                }
	                else
		                {
	                	throw new ServerException(new int[] { 3 },
	                			4, 0, 0, null);
		                }
	            	}
	            catch (ServerException e)
		        	{
		        	e.put(msg);
	            	msg.id = 0;
		        	break;
		        	}
                break;
                        
            case 34:
        	    ServerStatement stnt2 = (ServerStatement) stntTab.get(new Integer(id));
        	    int stnt2Opts = ((Long) msg.getData()).intValue();
                // The statement is looked up and its arguments are read before the message is
                // cleared. If the statement is null, getValue is not called and the check below
                // answers with code 4.
                ServerValue[] vals = (stnt2 != null) ? getValue(stnt2, msg) : null;
                msg.clear();
                msg.op = 35;
                if(stnt2 != null)
                    {
	                if(checkRollbackForce(msg))
	                	break;
	
	                try
		                {
		                // Be sure to execute this in a direct mode
		                boolean prevDirect = ctl.setDirectConnect(true);
		                
		                // Execute the stnt
		                int type = stnt2.execute(stnt2Opts, vals);
			            // The previous direct mode is restored only when execute returns normally.
			            // If execute throws, the catch below does not restore it.
			            ctl.setDirectConnect(prevDirect);
		                msg.putData((byte) 112, (byte) 0, new Integer(type), 0);
		                msg.id = 0;
		                switch(type)
		                    {
		                   	case 2:
			                    // Put an update count information and return
			                    msg.putData((byte) -128, (byte) 0, new Long(stnt2.getUpdateCount()), 0);
			                    break;
		                   	case 1:
		                   		// Put an into information and return
		                   		putIntoDescr(msg, stnt2.getInto());
		                   		break;
		                   		
		                   	case 3:
		                   		// Put a values of a row of the result set
		                   		putIntoValues(msg, stnt2.fetch());
	                            break;
		                    }
		                }
		            catch (ServerException e)
		                {
		                msg.id = e.put(msg);
		                }
                    }
                else
                    {
                	// Code 4 means the id does not name an open statement in stntTab.
                	msg.id = 4;
                    }
                break;

            case 36:
        	    ServerStatement stnt3 = (ServerStatement) stntTab.get(new Integer(id));
        	    int stnt3FetchCount = 1;
                // A missing or non-positive fetch count is treated as 1, so every fetch request
                // returns at least one row unless the statement is exhausted or a rollback is
                // pending.
                if (msg.more() && (((stnt3FetchCount = ((Long) msg.getData()).intValue()) < 1)))
                	stnt3FetchCount = 1;
                msg.clear();
                msg.op = 37;
                if(stnt3 != null)
                    {
	                if (!checkRollbackForce(msg))
	                	{
		                // Be sure to execute this as a direct mode.
		                boolean prevDirect = ctl.setDirectConnect(true);
		                
		                // Fetches at most the requested count of rows, and stops early once the
		                // reply has grown past MESSAGE_THRESHOLD, so one reply never keeps growing
		                // with a large result set. The threshold is checked before each row, so
		                // the last row added may carry the offset somewhat past it.
		                for (; stnt3FetchCount-- > 0 && msg.offset < MESSAGE_THRESHOLD;)
		                    {
		                    try
			                    {
			                    ServerValue[] vals2 = stnt3.fetch();
			                    if(vals2 != null)
			                        {
					                putIntoValues(msg, vals2);
			                        }
			                    else
			                        {
			                        // Id 16 tells the client that the statement has no more rows.
			                        // Rows already put into this reply stay in it.
			                        msg.id = 16;
			                        break;
			                        }
			                    }
		                    catch (ServerException e)
				                {
			                	// On an error the rows gathered so far are thrown away, so the
			                	// reply carries only the exception and never a partial result
			                	// mixed with it.
			                	msg.clear();
			                    msg.id = e.put(msg);
				                break;
				                }
		                    }
		                // The previous direct mode is restored after the loop, but only on this
		                // path, because fetch errors are caught inside the loop.
		                ctl.setDirectConnect(prevDirect);
                		}
                    }
                else
                    {
	                msg.id = 4;
                    }
                break;


            case 78:
        	    ServerStatement stnt5 = (ServerStatement) stntTab.get(new Integer(id));
                msg.clear();
                msg.op = 79;
                if(stnt5 != null)
                    {
	                try
		                {
	                    stnt5.cancel();
	                    msg.id = 0;
		            	}
		            catch (ServerException e)
			        	{
	                    msg.id = e.put(msg);
			        	}
                    }
                else
                    {
                    msg.id = 4; // not opened as stnt
                    }
                break;

            case 38:
        	    ServerStatement stnt6 = (ServerStatement) stntTab.get(new Integer(id));
                msg.clear();
                msg.op = 39;
                if(stnt6 != null)
                    {
	                try
		                {
	                    stnt6.close();
		                stntTab.remove(new Integer(id));
	                    msg.id = 0;
		            	}
		            catch (ServerException e)
			        	{
	                    msg.id = e.put(msg);
			        	}
                    }
                else
                    {
                    msg.id = 4; // not opened as stnt
                    }
                break;

            case 83:
        	    ServerStatement stnt7 = (ServerStatement) stntTab.get(new Integer(id));
                // Unlike the other requests, the message is not cleared here, so any data the
                // request carried stays ahead of the reply data.
                msg.op = 84;
                if(stnt7 != null)
                    {
	                if (!checkRollbackForce(msg))
	                	{
	                    try
		                    {
			                int type = stnt7.more();
			                msg.putData((byte) 112, (byte) 0, new Integer(type), 0);
			                msg.id = 0;
			                switch(type)
			                    {
			               	case 2:
			                    // Put an update count information and return
			                    msg.putData((byte) -128, (byte) 0, new Long(stnt7.getUpdateCount()), 0);
			                    break;
			               	case 1:
			               		putIntoDescr(msg, stnt7.getInto());
			               		break;
	                        case 3:
	                            // Put a fetched values to the message and return
	                            putIntoValues(msg, stnt7.fetch());
	                            break;
	                        // A value of -1 from more means no further results, so the reply is
	                        // marked with the no data code 16.
	                        case -1:
	                            // Send no data information
	                            msg.id = 16;
	                            break;
			                }
		                    }
		                catch (ServerException e)
				            {
		                    msg.id = e.put(msg);
				            }
	                	}
                    }
                else
                    {
                    msg.id = 4; // not opened as stnt
                    }
                break;

            ////////////////// XA functions
            case 50:
                // Let the interface object handle the XA request
                int flag = msg.flag;
                msg = ctl.requestXA(msg, connect);
                // If the control object gives no XA reply, an op 51 message with id 33 is built so
                // the caller always receives a message.
                if(msg == null)
                	{
				    msg = newMessage((short) 51, 33);
                    }
                // The reply may be a different message object, so the session and sequence of the
                // request are copied onto it.
                msg.sess = sess; // Restore the session of the request
                msg.flag = flag;
                break;

            default:
	            // If there is a chained object, let it handle
	            if ((chainClass != null) &&
		        	(((chainObject != null) ||
				      ((chainObject = (ClientSession) chainClass.makeInstance(new Object[] { this })) != null))))
	                {
		            msg = chainObject.request(msg);
		            }
	            else
		            {
		            // Default case
                    int sesId = msg.sess;
		            // With no chain, an unknown op is answered with an op 1 message that keeps the
		            // session of the request.
		            msg = newMessage((short) 1, 1);
                    msg.sess = sesId;
		            }
                break;
            }

        return msg;
        }

    /**
     * Process a request message.
     */
    public LinkMessage request(LinkMessage msg, long subType)
        {
        return request(msg);
        }

    /**
     * Set a chained class
     */
    public void setChain(IndirectClass chainClass)
        {
        this.chainClass = chainClass;
        }

    /**
     * Set an interface class
     */
    public void setInterface(CtlInterface ctl)
        {
        // Set the object
        this.ctl = ctl;
        }
    }
