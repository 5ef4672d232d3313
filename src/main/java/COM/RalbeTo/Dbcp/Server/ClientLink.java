/*
 * Client side of a link. It logs on through a request and reply sent straight over the driver,
 * then negotiates the protocol, checking that the server's coded reply echoes the link id and the
 * client password. Only then does init start a receiver thread. Links hash like their server name
 * and compare equal to a link with the same name.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public abstract class ClientLink extends DbcLink {
  private static final String CLIENT_KEY = "aa0b";
  private static final int PUBLIC_ENCRYPT_KEY = 1647337825;
  private static final int CLIENT_DECRYPT_KEY = 1250101829;

  int encrypt = 0;
  String serverName;
  protected Options options = null;

  public ClientLink(DbcEnvironment e, LinkDriver d, String caddr) {
    super(e, d);
    serverName = caddr;
  }

  public boolean equals(Object o) {
    // A non-link argument is compared directly with serverName, so a plain String can match.
    return serverName.equals(o instanceof ClientLink ?
      ((ClientLink) o).serverName : o);
  }

  public int hashCode() {
    return serverName.hashCode();
  }

  public void init(long timeout) 
    throws LinkException {
    receiver = new DbcReceiver(this, driver, null);
    receiver.start(timeout);
  }

  public boolean logOn(String process, int id, long timeout)
    throws LinkException {
    LinkMessage lm;

    // The log-on request carries the request id. The reply is accepted only if it is op 13 and
    // echoes that id in flag, and its id becomes linkId, where zero means failure.
    lm = env.newMessage((short) 12, id);
    lm.putArr((byte) 32,
      new String[] { driver.getPhysicalAddress(),
                     driver.getLogicalAddress(),
	             process }, 0);
    linkId = 0;
    if ((lm = requestDirect(lm, timeout)) != null &&
        lm.op == 13 &&
	lm.flag == id)
      linkId = lm.id;
    return (linkId != 0);
  }

  /**
   * Bypasses the send queue and receiver. Before init, no receiver is reading the driver yet.
   */
  LinkMessage requestDirect(LinkMessage lm, long timeout)
    throws LinkException {
    if (!driver.put(lm))
      return null;
    return driver.get(timeout);
  }

  public boolean setProtocol(int id, int ver, String pw, Options o,
    long timeout)
    throws LinkException {
    LinkMessage lm;
    boolean success = false;

    lm = env.newMessage((short) 6, id);
    lm.putString(DbcLink.PROTOCOL_TYPE);
    // The credential is the key's length, a colon, the key, linkId, a colon and pw, all coded with
    // the public key. The server's reply is expected to decode to the same layout for the parse
    // helpers.
    lm.putString(code("" + CLIENT_KEY.length() + ":" + CLIENT_KEY + linkId +
      ":" + pw, PUBLIC_ENCRYPT_KEY, 1));
    if (o != null) {
      // A non-empty password option is coded in place, so the caller's Options object is changed.
      if (o.getOption("password", "").length() > 0)
        o.setOption("password", code(o.getOption("password", ""),
          PUBLIC_ENCRYPT_KEY, 1));
      o.putOptional(lm);
    }
    lm.flag = ver;
    lm = requestDirect(lm, timeout);
    if (lm != null && lm.op == 7) {
      success = true;
      // Reply id 0 means accepted, and flag carries the negotiated version. Success then needs the
      // decoded link id, the protocol type and the decoded client id all to match.
      if ((success = lm.id == 0)) {
        String ptys = lm.getString();
	String key;

	key = code(lm.getString(), CLIENT_DECRYPT_KEY, 1);
        this.options = new Options(lm);
        encrypt = getEncrypt(parseProtocolKey(key));
	version = lm.flag;
	if ((success = (parseProtocolLinkId(key) == linkId) &&
	               ptys.equals(DbcLink.PROTOCOL_TYPE)))
  	  success = parseProtocolClientId(key).equals(pw);
      } else {
        // Known refusal codes throw error 3, which linkException maps to type 12. Any other code
        // just returns false.
        switch (lm.id) {
        case 3:
        case 14:
          throw new LinkException(3, "Protocol not recognized by server");
        case 6:
          throw new LinkException(3, "Insufficient privileges to use this protocol");
        case 9:
          throw new LinkException(3, "Protocol version not supported by server");
        case 21:
          throw new LinkException(3, "Protocol option mismatch");
        default:
	  break;
        }
      }
    }
    return success;
  }

  public abstract boolean setProtocol(String[]uri, long timeout)
    throws LinkException;
}
