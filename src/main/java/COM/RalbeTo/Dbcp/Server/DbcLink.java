/*
 * Common base of a link. It owns the driver, a send queue, a sender, a receiver and a table of
 * sessions keyed by Integer id. Outgoing messages pass through putSend and getSend. Removal tears
 * down sessions, detaches sender and receiver, closes driver and queue, and drops the link from
 * its environment. It also holds the keyed byte coding and the parsers for the colon-separated
 * strings used in protocol negotiation.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.DbcObject;
import COM.RalbeTo.Dbcp.LinkMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public abstract class DbcLink implements DbcObject {
  public static final String PROTOCOL_TYPE = "FirstSQL";

  public static final int ID_DBDIALOG_SQL     = 1;
  public static final int ID_DBDIALOG_ADM     = 2;
  public static final int ID_DBPUSH_ADM       = 3;
  public static final int ID_DBDIALOG_JOURNAL = 4;

  protected MessageQueue sendQueue;
  protected DbcSender sender = null;
  protected DbcReceiver receiver = null;
  protected LinkDriver driver;
  protected volatile Hashtable sessTab = new Hashtable();
  public DbcEnvironment env;
  public int linkId = 0;
  public int err = 0;
  int version = 0;

  public DbcLink(DbcEnvironment e, LinkDriver d) {
    env = e;
    driver = d;
  }

  public boolean anySessions() {
    return sessTab.size() > 0;
  }

  /**
   * The deprecated getBytes keeps only the low byte of each char, and new String(b, 0) rebuilds
   * chars with a zero high byte. The text is coded in 2-byte, 16-bit blocks.
   */
  protected static String code(String s, int key, int func) {
    byte[] b;

    b = new byte[s.length()];
    s.getBytes(0, s.length(), b, 0);
    code(b, 0, b.length, key, func, 2, 16, 65535L);
    return new String(b, 0);
  }

  /**
   * Codes l bytes from offset i in place, in blocks of blksiz bytes holding bitsiz bits, with mask
   * bounding the value. Key bits are read low bit first, and j counts down, so bit 0 selects case
   * 6 and bit 6 case 0. Bit 7 is skipped while j wraps to 16, and bit 8 selects case 15. Cases 7
   * and 9 change nothing. key must be non-negative, because the arithmetic shift of a negative k
   * never reaches zero.
   */
  protected static void code(byte[] b, int i, int l, int key, int func,
    int blksiz, int bitsiz, long mask) {
    long shift = bitsiz - func;

    // l drops by blksiz before each block, and when it goes negative, l plus blksiz is the
    // leftover count. For example, 5 bytes in 2-byte blocks give two blocks and one leftover byte.
    while ((l -= blksiz) >= 0) {
      long v = 0L;
      long k;
      int j, n;

      // pack the block into one value, high byte first
      for (n = 0; n < blksiz; n++)
        v = v << 8 | b[n + i] & 0xffL;
      // every set bit of the key applies the transformation selected by j
      k = key;
      j = 7;
      do {
        if (j-- != 0) {
          if ((k & 1L) != 0L) {
            switch (j) {
            case 0:
            case 15:
              // Mixes in a table entry chosen by the low four bits of v, shifted into the top four
              // bits.
              v ^= 0x428190L & mask ^ (long) maskTab[(byte) v & 0xf] << bitsiz - 4;
              break;
            case 1:
              v = (v << 6 | v >> bitsiz - 6) & mask;
              break;
            case 2:
              v = (v << bitsiz - 5 | v >> 5) & mask;
              break;
            case 3:
              v = (v << func | v >> (int) shift) & mask;
              break;
            case 4: {
              long t;

              // Adds func modulo mask plus 1, then inverts every masked bit.
              if ((t = v + func) > mask)
                t -= mask + 1L;
              v = t ^ mask;
              break;
            }
            case 5:
            case 8:
              v ^= 0x5a5a5a5aL & mask;
              break;
            case 6: {
              long t = v ^ ~0x6789abcdL & mask;

              v = t ^ t << (bitsiz >> 1) & mask;
              break;
            }
            case 10:
              v ^= (0xffffffff98765432L ^ v << (bitsiz >> 1)) & mask;
              break;
            case 11: {
              long t = v ^ mask;

              // Inverts the masked bits, then subtracts func modulo mask plus 1.
              v = t - (t >= func ? func : func - (mask + 1L));
              break;
            }
            case 12:
              v = (v << (int) shift | v >> func) & mask;
              break;
            case 13:
              v = (v << bitsiz - 6 | v >> 6) & mask;
              break;
            case 14:
              v = (v << 5 | v >> bitsiz - 5) & mask;
              break;
            default:
              break;
            }
          }
        } else
          j = 16;
      } while ((k >>= 1) != 0L);
      // unpack the value back into the block
      for (n = blksiz; n-- > 0; v >>= 8)
        b[n + i] = (byte) v;
      i += blksiz;
    }
    // a trailing partial block is coded byte by byte
    if ((l += blksiz) > 0) {
      code(b, i, l, key, func, 1, 8, 255L);
    }
  }

  protected static int getEncrypt(String s) {
    // Packs the first four chars into an int, low byte first. For example, chars 1, 2, 0, 0 give
    // 513. The string needs at least four chars, and chars are assumed below 256.
    return s.charAt(0) | s.charAt(1)<<8 | s.charAt(2)<<16 | s.charAt(3)<<24; 
  }

  private static int getInt(String s) {
    // Reads the integer before the first colon, giving 12 for "12:ab", and 0 when there is no
    // colon or no number.
    int i = s.indexOf(':');
    
    if (i >= 0) {
      try {
        return Integer.parseInt(s.substring(0, i));
      } catch (NumberFormatException nfe) {
        return 0;
      }
    }
    return 0;
  }

  public long getLinkId() {
    return linkId;
  }

  public DbcReceiver getReceiver() {
    return receiver;
  }

  public LinkMessage getSend() {
    return (LinkMessage) sendQueue.recv();
  }

  public LinkMessage getSend(long timeout)
    throws LinkException {
    return (LinkMessage) sendQueue.recv(timeout);
  }

  public DbcSender getSender() {
    return sender;
  }

  public DbcSession getSession(int sessid) {
    return (DbcSession) sessTab.get(new Integer(sessid));
  }

  public Enumeration getSessions() {
    return sessTab.elements();
  }

  public LinkMessage newMessage(short op, int id) {
    return env.newMessage(op, id);
  }

  public abstract DbcSession newSession(String uri, int tid)
    throws LinkException;

  static final int BYTEMASK = 0x0FF;
  static final int BITSIZE = 8;

  static final byte maskTab[]={11,6,14,2,9,15,1,5,8,13,7,14,3,10,9,0};

  protected static String parseProtocolClientId(String s) {
    s = s.substring(skipKey(s));
    return s.substring(skipInt(s));
  }

  /**
   * For "3:abc7:pw", the length 3 is read, "3:" is skipped and "abc" is returned.
   */
  protected static String parseProtocolKey(String s) {
    int n;

    n = getInt(s);
    s = s.substring(skipInt(s));
    return s.substring(0, n);
  }

  protected static int parseProtocolLinkId(String s) {
    // For "3:abc7:pw", skipKey gives 5, leaving "7:pw", which yields link id 7.
    // parseProtocolClientId then skips "7:" to return "pw".
    return getInt(s.substring(skipKey(s)));
  }

  public void popSend() {
    sendQueue.pop();
  }

  public abstract DbcSession processRecv(LinkMessage lm);

  public abstract void processSend(LinkMessage lm);

  public void putSend(LinkMessage lm) {
    sendQueue.send(lm);
  }

  public void putSession(DbcSession c, int id) {
    c.setSessId(id);
    sessTab.put(new Integer(id), c);
  }

  /**
   * Order matters. Sessions go first, then sender and receiver get a null driver, which closes the
   * old one and interrupts their threads. Finally the queue closes and the environment forgets the
   * link.
   */
  public void remove() {
    if (sessTab != null)
      remove(sessTab);
    if (receiver != null) {
      receiver.setDriver(null);
      receiver = null;
    }
    if (sender != null) {
      sender.setDriver(null);
      sender = null;
    }
    driver.close();
    if (sendQueue != null)
      sendQueue.close();
    env.remove(this);
  }

  public void remove(DbcSession c) {
    // The long id set by putSession is narrowed to int to match the Integer key.
    sessTab.remove(new Integer((int) c.getSessId()));
  }

  /**
   * Fetches one element under the table's lock and calls its remove outside the lock. Each
   * element's remove must take it out of h, or the same element is fetched again.
   */
  public static void remove(Hashtable h) {
    Enumeration en;

    while (true) {
      DbcObject o;

      synchronized (h) {
        en = h.elements();
        if (!en.hasMoreElements())
          break;
        try {
          o = (DbcObject) en.nextElement();
        } catch (NoSuchElementException nsee) {
          break;
        }
      }
      o.remove();
    }
    h.clear();
  }

  private static int skipInt(String s) {
    int i = s.indexOf(':');

    if (i >= 0)
      return i + 1;
    return 0;
  }

  private static int skipKey(String s) {
    return getInt(s) + skipInt(s);
  }


}
