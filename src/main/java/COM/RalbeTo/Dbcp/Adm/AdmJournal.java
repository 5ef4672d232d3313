package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.Server.DbcEnvironment;
import COM.RalbeTo.Dbcp.Server.JournalClient;
import COM.RalbeTo.Dbcp.Server.JournalServer;
import COM.RalbeTo.Dbcp.Server.Options;

/* Interface to control journaling between first SQL servers for a database.
*/
public interface AdmJournal
{
/* Current protocol versions supported.
*/
  public static final int ARBITER_VERSION = 301;
  /**
   * Both versions are 301, but they are separate constants, so either can change without the
   * other.
   */
  public static final int PROTOCOL_VERSION = 301;

/* Event codes.
*/
  public static final int JOURNAL_CTL_UPSTREAM_LOST = 1;
  /**
   * In 22 to 25 and 28 to 31, each upstream code is even and its downstream partner is the next
   * odd value.
   */
  public static final int JOURNAL_CTL_DOWNSTREAM_LOST = 2;
  public static final int JOURNAL_CTL_NO_SWITCH = 3;
  public static final int JOURNAL_CTL_SWITCH_ACTIVE = 4;
  public static final int JOURNAL_CTL_UPSTREAM_TIMEOUT = 5;
  public static final int JOURNAL_CTL_DOWNSTREAM_TIMEOUT = 6;
  public static final int JOURNAL_CTL_STANDBY_ACTIVE = 7;
  public static final int JOURNAL_CTL_STANDBY_LOST = 8;
  public static final int JOURNAL_CTL_MIRROR_SHUTDOWN = 9;
  public static final int JOURNAL_CTL_MASTER_FORCE = 10;
  public static final int JOURNAL_CTL_MASTER_LOST = 11;
  public static final int JOURNAL_CTL_MASTER_ACTIVE = 12;
  public static final int JOURNAL_CTL_FORCED_SHUTDOWN = 13;
  public static final int JOURNAL_CTL_LINK_ESTABLISHED = 14;
  public static final int JOURNAL_CTL_MIRROR_CLOSE = 15;
  public static final int JOURNAL_CTL_STANDBY_SWITCH_OFF = 16;
  public static final int JOURNAL_CTL_STANDBY_SWITCH_ON = 17;
  public static final int JOURNAL_CTL_ACTIVE_SWITCH_OFF = 18;
  public static final int JOURNAL_CTL_ACTIVE_SWITCH_ON = 19;
  public static final int JOURNAL_CTL_MASTER_OPEN = 20;
  public static final int JOURNAL_CTL_MASTER_CLOSE = 21;
  public static final int JOURNAL_CTL_CONTROL_SHUTDOWN_UPSTREAM = 22;
  public static final int JOURNAL_CTL_CONTROL_SHUTDOWN_DOWNSTREAM = 23;
  public static final int JOURNAL_CTL_FORCE_SHUTDOWN_UPSTREAM = 24;
  public static final int JOURNAL_CTL_FORCE_SHUTDOWN_DOWNSTREAM = 25;
  public static final int JOURNAL_CTL_MASTER_SHUTDOWN = 26;
  public static final int JOURNAL_CTL_MASTER_ABORT = 27;
  public static final int JOURNAL_CTL_ARBITER_UPSTREAM = 28;
  public static final int JOURNAL_CTL_ARBITER_DOWNSTREAM = 29;
  public static final int JOURNAL_CTL_FLAGS_UPSTREAM = 30;
  public static final int JOURNAL_CTL_FLAGS_DOWNSTREAM = 31;

  public static final int JOURNAL_CODE_LOG_ALL = 1;
  public static final int JOURNAL_CODE_LOG_ARBITER = 2;

  /**
   * Protocol values are distinct single bits (1, 2, 4, 8, 16, 4096, 8192, 16384), so several OR
   * into one int. For example, ARBITER with ARBITER_UPSTREAM gives 20480.
   */
  public static final int JOURNAL_PROTOCOL_ACTIVE_SWITCH = 1;
  public static final int JOURNAL_PROTOCOL_STANDBY_SWITCH = 2;
  public static final int JOURNAL_PROTOCOL_ARBITER = 16384;
  /**
   * A new protocol flag must take an unused bit so existing combined masks still decode.
   */
  public static final int JOURNAL_PROTOCOL_STANDBY_DOWNSTREAM = 4;
  public static final int JOURNAL_PROTOCOL_MIRROR_DOWNSTREAM = 8;
  public static final int JOURNAL_PROTOCOL_ARBITER_DOWNSTREAM = 8192;
  public static final int JOURNAL_PROTOCOL_MASTER_UPSTREAM = 16;
  public static final int JOURNAL_PROTOCOL_ARBITER_UPSTREAM = 4096;

/* Remove the journal client.
*/
  public void clientRemove ();

/* Get the client configured for the current database.
*/
  public JournalClient getClient ();

/* Initialize the journal.
*/
  public void init (Administrator administrator, AdmDatabase database, boolean stayActive);

/* Method to return true if the journal represents a connection to an Arbiter server.
*/
  public boolean isArbiterClient ();

/* Method to return true if the journal represents a connection to an Arbiter client.
*/
  public boolean isArbiterServer ();

/* Create a client interface.
*/
  public JournalClient makeClient (String control, String tag, DbcEnvironment environment);

/* Parse a protocol request.
*/
  public int parseProtocolRequest (JournalServer connect, Options request, Options response);

/* Parse a protocol response.
*/
  public boolean parseProtocolResponse (Options request);

/* Process an event.
*/
  public int processEvent (int event, LinkMessage message);

/* Remove the client reference.
*/
  public void remove (JournalClient client);

/* Remove the server reference.
*/
  public void remove (JournalServer controller);
}
