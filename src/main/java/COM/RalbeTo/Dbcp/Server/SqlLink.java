/*
 * A dialog link whose sessions are SqlSession objects tied to this link, ignoring task name and
 * id; processSend does nothing, and setProtocol ignores the offered list and delegates with fixed
 * values 1 and 300.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public class SqlLink extends DialogLink {
	public SqlLink(DbcEnvironment env,LinkDriver driver,String tag)
	{
		super(env,driver,tag);
	}
	public DbcSession newSession(String taskName,int taskId) {
		return new SqlSession(this);
	}
	public void processSend(LinkMessage msg) {
	}
	public boolean setProtocol(String protocol[],long until) throws LinkException {
		return setProtocol(1,300,toString(),null,until);
	}
}
