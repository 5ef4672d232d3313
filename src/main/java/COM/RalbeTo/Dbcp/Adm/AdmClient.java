package COM.RalbeTo.Dbcp.Adm;

/* Interface describing an administration client.
*/
public interface AdmClient
{
  /**
   * Read-only view of a connected client: link, session, server name and privileges.
   */
  public long getLink ();

  public int getPrivileges ();

  public String getServer ();

  public long getSession ();
}
