package COM.RalbeTo.Dbcp.Server;

/**
 * A Piped object facilitates data transfer.  It can be implemented
 * as a socket open to a particular client, or as a queue for
 * data messages.
 *****************************************************
 */
public interface Piped
{
	public void close();
	public boolean closed();
	public String getLogicalAddress();
	public String getPhysicalAddress();
	/**
	 * Returns false on failure; the timed form may also throw LinkException.
	 */
	public boolean recv(byte[] buf, int ofs, int len);
	public boolean recv(byte[] buf, int ofs, int len, long timeout)
		throws LinkException;
	public boolean send(byte[] buf, int ofs, int len);
	public void setFail(DbcFail fail);
}
