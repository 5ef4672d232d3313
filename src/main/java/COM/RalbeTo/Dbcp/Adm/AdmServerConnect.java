package COM.RalbeTo.Dbcp.Adm;

/**
 * Wraps one administrator connect so it can be stored in AdmServer's table, keyed by its Long id.
 */
class AdmServerConnect
		implements AdmClient
{
	protected AdmServer server;
	protected String connectString;
	protected Long connectId;
	protected int connectPrivileges;

	/**
	Construct a connect class to go into the table.
	
	@param connectKey the connect key (for the table)
	@param connectString the connect string used to connect this link
	@param connectPrivileges the privileges this connect holds
	@param server the AdmServer this connect belongs to.
	*/
	public AdmServerConnect(
							long connectKey,
							String connectString,
							int connectPrivileges, 
							AdmServer server)
	{
		this.connectId = new Long(connectKey);
		this.connectString = connectString;
		this.connectPrivileges = connectPrivileges;
		this.server = server;
	}
	
	/**
	Return whether this object equals the Object in question.
	For our purposes, two objects equal if their connect keys
	are equal.
	
	@param conObj the object to compare
	@return whether it is the same connect object.
	*/
	public boolean equals(Object conObj)
	{
		// An AdmServerConnect is compared by its id, so equals matches both another connect and a
		// bare Long key with the same value. Other objects are compared to the id directly.
		if(conObj instanceof AdmServerConnect)
			conObj = ((AdmServerConnect)conObj).connectId;
		// equals and hashCode both use connectId only, which keeps the two consistent for
		// Hashtable lookups.
		return(connectId.equals(conObj));
	}
	
	/**
	Return the connection string we were initialised with.
	
	@return the connection string we were initialised with.
	*/
	public String getConnectString()
	{ return(connectString); }
	
	/**
	Return the connect Id for the lookup.
	
	@return the connect Id for the lookup.
	*/
	public Long getId()
	{ return(connectId); }
	
	/**
	Return the link Id for the connect.
	
	@return the link Id for the connect session.
	*/
	public long getLink()
	{ return(server.link.linkId.longValue()); }
	
	/**
	Return the privileges the connection has been initialised
	with.
	
	@return the privileges the connection has been initialised
	with.
	*/	
	public int getPrivileges()
	{ return(connectPrivileges); }

	/**
	Return the name for the server we are connected to.
	This is the port name of the server environment.
	
	@return the name for the server we are connected to.
	*/
	public String getServer()
	{ return(server.env.portName); }

	/**
	Return the session for the connect, taken from the server's
	control interface.
	
	@return the session for the connect
	*/
	public long getSession()
	{ return(server.ctl.getSessId()); }

	/**
	Return the hash code for the connect.  This is our Id
	(i.e. connectId).
	
	@return the hash code for the ServerConnect.
	*/
	public int hashCode()
	{ return(connectId.hashCode()); }
}
