/*
 * Server dialog for the administration port. It passes its setup unchanged to ServerDialog and
 * answers each request for a new client session with an AdmServer bound to this dialog.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.LinkDriver;
import COM.RalbeTo.Dbcp.Server.ServerDialog;
import COM.RalbeTo.Dbcp.Server.ServerSender;

/* Class to manage the first SQL Administration Server.
*/
public class AdmControl extends ServerDialog
{
  public AdmControl
    (DbcEnvironment environment, int pr, ServerSender sender, LinkDriver driver, LinkMessage packet)
  {
    super(environment, pr, sender, driver, packet);
  }

  public static boolean isDefaultPort (int pr)
  {
    // True only for 8001; any other port number returns false.
    return(pr == 8001);
  }

  public ClientSession newSession ()
  {
    return(new AdmServer(this));
  }
}
