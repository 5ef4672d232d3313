package COM.RalbeTo.Dbcp.Adm;

/* An interface to manage an admin connection between two firstSQL servers.
*/
public interface AdmDialog extends AdmLink
{
/* Function to get a session handle to the remote server.
*/
  public AdmSession getSession (String credentials);
}
