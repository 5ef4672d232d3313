/*
 * Environment bound to an administrator, whose links build ServerMessage instances; DbcSender
 * writes traces through adm.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.ServerMessage;

public class ControlEnvironment extends DbcEnvironment {
  Administrator adm;

  public ControlEnvironment(Administrator a) {
    adm = a;
  }

  public LinkMessage newMessage(short op, int id) {
    return new ServerMessage(op, id);
  }
}
