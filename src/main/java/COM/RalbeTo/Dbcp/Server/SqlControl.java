/*
 * A server dialog whose sessions are created reflectively as COM.RalbeTo.Dbcp.SqlServer instances,
 * each given an IndirectClass for COM.RalbeTo.Dbcp.MetaServer; port 8000 counts as the default.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.IndirectClass;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.LinkMessage;

public class SqlControl extends ServerDialog {
	public SqlControl(DbcEnvironment env,int index,ServerSender sender,LinkDriver driver,LinkMessage msg)
	{
		super(env,index,sender,driver,msg);
	}
	public static boolean isDefaultPort(int port) {
		return port == 8000;
	}
	public ClientSession newSession() {
		return (ClientSession)(new IndirectClass("COM.RalbeTo.Dbcp.SqlServer")).
			makeInstance(new Object[]{(new IndirectClass("COM.RalbeTo.Dbcp.MetaServer"))});
	}
}
