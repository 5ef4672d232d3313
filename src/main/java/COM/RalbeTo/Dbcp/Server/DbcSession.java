/*
 * Per-session message queue: the receiver puts messages in, consumers take them with or without a
 * timeout, and links file sessions by the id set through setSessId.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.DbcObject;
import COM.RalbeTo.Dbcp.LinkMessage;

public interface DbcSession extends DbcObject {
  LinkMessage get();

  LinkMessage get(long timeout) throws LinkException;

  long getSessId();

  void put(LinkMessage lm);

  void setSessId(long sessid);
}
