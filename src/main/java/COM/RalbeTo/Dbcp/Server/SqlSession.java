/*
 * A dialog session bound to an SqlLink that adds nothing to DialogSession.
 */
package COM.RalbeTo.Dbcp.Server;

public class SqlSession extends DialogSession {
	public SqlSession(SqlLink link)
	{
		super(link);
	}
}
