package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.ConnectSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.ServerHost;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerMessage;

import java.util.Hashtable;

/**
An Administrator ClientSession implementation for a client connected
via an AdmControl.
*/
public class AdmServer implements ClientSession
{
    CtlInterface	ctl = null;
    Administrator	adm;
    AdmControl		link;					// link to controller
    protected ServerHost env;					// our environment

    protected long			connectId = 0;
    protected Hashtable		connectTab = new Hashtable();
    
    /**
    Construct an AdmServer class.
    
    @param admCtl the AdmControl which is constructing this connection.
    */
    public AdmServer(AdmControl admCtl)
    {
    	link = admCtl;
    	env = (ServerHost)link.env;
		adm = env.adm;
    }

    /** 
    Return the control interface of this session.
    
    @return the control interface of this session.
    */
    public CtlInterface getCtl()
    { return ctl; }

    /**
    Request gets a value from the ClientSession entity.
    
    @param request the request to send to the ClientSession
    @return the response message from the ClientSession
    */
    public LinkMessage request(LinkMessage request)
    {
    		// The incoming message is reused as the reply, so each case reads what it needs from
    		// it before clear() and then sets op and id for the response.
    		LinkMessage message = request;
    		int id = request.id;
			AdmServerConnect cp;
			String			string;
		switch(request.op)
		{
			// An op of 2 is answered with op 3 and an empty body.
			case 2:
				message.clear();
				message.op = 3;
				break;
			case 4:		// end
			    adm.trace("Adm::End Session("+id+")");
			    message.clear();
			    message.op = 5;		// End
			    message.id = 0;
			    break;
			case 18: // disconnect
				adm.trace("Adm::Disconnect("+id+")");
				message.clear();
				message.op = 19;
				// The table is keyed by Long, so the request id must be boxed to match the keys
				// that connect stored.
				cp = (AdmServerConnect)connectTab.get(
														new Long(id));
				if(cp != null)
				{
					env.log(link.linkId.longValue(), ctl.getSessId(), 0, 4,
							258, id, 
							cp.getConnectString());
					// Only the entry for this session is dropped; an unknown id leaves the table
					// unchanged and answers with id 3.
					connectTab.remove(cp.getId());
					message.id = 0;
				}
				else
					message.id = 3;
				break;

			case 16: // connect
			    String[] connectInfo = (String[])request.getArr();
			    	String ss = "";
			    	// The entry at index 1 is masked, so the trace shows user and options but
			    	// never the password.
			    	for(int i = 0; i < connectInfo.length; i++)
			    	{
			    		if(i > 0)
			    			ss += ",";
			    		// the password is not written to the trace
			    		ss += (i == 1) ? "*" : connectInfo[i];
			    	}
			    adm.trace("Adm Connect("+ss+")");
			    // connectInfo needs at least four entries (user, password, and options at index
			    // 3); a shorter array throws ArrayIndexOutOfBoundsException here.
			    string = ConnectSession.getOption(
										connectInfo[3], "catalog", "");
			    int privileges = adm.connect(
									   ((ServerHost)link.env).parent, link.linkId.longValue(),
									   string, connectInfo[0], connectInfo[1]);
			    adm.trace("privileges="+Value.toHex(privileges, 8));
			    message.op = 17;
			    message.clear();
			    // Without any of the privilege bits in 0xfc00 the connect is refused with an
			    // exception in the reply, and no table entry is made.
			    if((privileges & 0xfc00) == 0)
			    {
			    	new ServerException(
							new int[] {6},
							4,
							0, 0, null).put(message);
			    	message.id = 0;
				}
			    else
			    {
			        string = "Catalog=" + string + ";" + "User=" + connectInfo[0];
				    // Ids start at 1 and only grow within this session, so a reply id of 0 never
				    // names a live connect.
				    connectId += 1;
			    	// The cast to int wraps once connectId passes Integer.MAX_VALUE, while the
			    	// table key keeps the full long.
			    	message.id = (int)connectId;
			        cp = new AdmServerConnect(
			        			connectId, string, privileges, this);
			        connectTab.put(cp.getId(), cp);
			        env.log(link.linkId.longValue(), ctl.getSessId(), 0, 4, 257, connectId, string);
			    }
			    break;
			case 119:
				string = message.getString();
				message.clear();
	    		message.op = (short)120;
			    cp = (AdmServerConnect)connectTab.get(new Long(id));
			    if(cp != null)
			    {
			    	// The call waits up to 30000 ms; a null result means no answer came in time,
			    	// and the reply id becomes 12.
			    	AdmMessage amsg = adm.request(
			    									new AdmMessage(
			    										3,
														id, string,
														cp),
			    											30000);
			    	if(amsg != null)
			    	{
			    		message.id = (int) amsg.mod;
			    		message.putString(amsg.string);
			    	}
			    	else
			    	message.id = 12;			// timeout
			    }
			    else
			    	message.id = -1;			// connect not found
			    break;
			case 121: // shutdown
				string = message.getString();
				message.clear();
	    		message.op = (short)122;		// Shutdown
			    cp = (AdmServerConnect)connectTab.get(new Long(id));
			    adm.trace("Adm::Shutdown("+string+") " + cp);
			    if(cp != null)
			    {
			        // The shutdown waits up to 15000 ms, and the returned value becomes the reply
			        // id.
			        message.id = (int)adm.request(
			        							2, 0, string, cp,
			        							15000);
			        message.putString("");
			    }
			    else
			    	message.id = -1;			// connect not found
			    break;
			default:
				// Unknown ops get a new ServerMessage with op 1 in place of the request.
				message = new ServerMessage((short)1, 1);
				break;
		}
	    return(message);
    }

    /**
    Request gets a value from the ClientSession entity.
    
    @param request the request to send to the ClientSession
    @param waitTimeout time in ms to wait for completion message (unused)
    @return the completion message from the ClientSession
    */
    public LinkMessage request(LinkMessage request, long waitTimeout)
    { return request(request); }

    /**
    Set a break point in the message processing.  Breakpoints are
    ignored by this session.
    
    @param breakPoint the breakpoint which can be hit
    */
    public void setBreak(int breakPoint)
    {
    }

    /**
    Set the interface to the Server MultiThreadControl.
    
    @param aCtl the CtlInterface to this class.
    */
    public void setInterface(CtlInterface aCtl)
    {
    	ctl = aCtl;
    }

    /**
    Clean up this client session, releasing any resources which would prevent
    the class becoming cold.
    */
    public void remove()
    {
    }
    
    /**
    Build a new ServerMessage for this session.
    */
    public LinkMessage newMessage(short op, int channel)
    {
    	LinkMessage mess = new ServerMessage(op, channel);
    	return(mess);
    }

};
