package COM.RalbeTo.Dbcp;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Formats and writes Log Messages created during Server processing and
 * during Database Server Events.
 *
 * @summary
 *    Database Server Log.
 */
public
class ServerLog {

/**
 * A Link Failure has occurred.
 *
 * @summary
 *    A Link Failure has occurred.
 */
public final static int LOG_LINK_FAIL =					1;
/**
 * A Message Error has occurred.
 *
 * @summary
 *    A Message Error has occurred.
 */
public final static int LOG_MSG_ERROR =					2;
/**
 * A Request has occurred.
 *
 * @summary
 *    A Request has occurred.
 */
public final static int LOG_REQUEST =					3;
/**
 * A Database Server Operation has occurred.
 *
 * @summary
 *    A Database Server Operation has occurred.
 */
public final static int LOG_DBS =						4;
/**
 * An Adm Operation has occurred.
 *
 * @summary
 *    An Adm Operation has occurred.
 */
public final static int LOG_ADM =						5;
/**
 * A Control Operation has occurred.
 *
 * @summary
 *    A Control Operation has occurred.
 */
public final static int LOG_CTL =						6;
/**
 * A Direct Log Operation has occurred.
 *
 * @summary
 *    A Direct Log Operation has occurred.
 */
public final static int LOG_DIRECT =					7;
/**
 * A Physical Failure has occurred.
 *
 * @summary
 *    A Physical Failure has occurred.
 */
public final static int LOG_FAIL =						8;
/**
 * Shares the value 1 with LOG_LINK_FAIL and LOG_DIRECT_BASE. These values belong to different
 * groups and are compared only within their own context.
 */
public final static int LOG_OFF =						1;
/**
 * Direct Log of the Detail Text only.
 *
 * @summary
 *    Direct Text Log.
 */
public final static int LOG_DIRECT_BASE =				1;
/**
 * Direct Log of the Detail Text followed by the Value.
 *
 * @summary
 *    Direct Value Log.
 */
public final static int LOG_DIRECT_VALUE =				2;
/**
 * LOG_ADM ids start one above this base, from 513 to 528.
 */
public final static int LOG_ADM_BASE =					512;
/**
 * StartUp Operation.
 *
 * @summary
 *    StartUp Operation.
 */
public final static int LOG_STARTUP =					513;
/**
 * Shutdown Operation.
 *
 * @summary
 *    Shutdown Operation.
 */
public final static int LOG_SHUTDOWN =					514;
/**
 * Acquire Catalog.
 *
 * @summary
 *    Acquire Catalog.
 */
public final static int LOG_ACQUIRE_CATALOG =			515;
/**
 * Release Catalog.
 *
 * @summary
 *    Release Catalog.
 */
public final static int LOG_RELEASE_CATALOG =			516;
/**
 * Startup Server.
 *
 * @summary
 *    Startup Server.
 */
public final static int LOG_START_PORT =				517;
/**
 * Shutdown Server.
 *
 * @summary
 *    Shutdown Server.
 */
public final static int LOG_STOP_PORT =					518;
/**
 * Rollback Session.
 *
 * @summary
 *    Rollback Session.
 */
public final static int LOG_ROLLBACK_SESSION =			519;
/**
 * Cancel Session.
 *
 * @summary
 *    Cancel Session.
 */
public final static int LOG_CANCEL_SESSION =			520;
/**
 * Acquire Deadlock.
 *
 * @summary
 *    Acquire Deadlock.
 */
public final static int LOG_ACQUIRE_DEADLOCK =			521;
/**
 * Release Deadlock.
 *
 * @summary
 *    Release Deadlock.
 */
public final static int LOG_RELEASE_DEADLOCK =			522;
/**
 * Recovery Required.
 *
 * @summary
 *    Recovery Required.
 */
public final static int LOG_RECOVERY_REQUIRED =			523;
/**
 * Server Fatal Error.
 *
 * @summary
 *    Server Fatal Error.
 */
public final static int LOG_SERVER_FATAL =				524;
/**
 * Database Failure.
 *
 * @summary
 *    Database Failure.
 */
public final static int LOG_DATABASE_FAILURE =			525;
/**
 * Lock Database.
 *
 * @summary
 *    Lock Database.
 */
public final static int LOG_LOCK_DATABASE =				526;
/**
 * Unlock Database.
 *
 * @summary
 *    Unlock Database.
 */
public final static int LOG_UNLOCK_DATABASE =			527;
/**
 * Journal Control Log.
 *
 * @summary
 *    Journal Control Log.
 */
public final static int LOG_JOURNAL_CTL =				528;
/**
 * Sql Command Dialog.
 *
 * @summary
 *    Sql Command Dialog.
 */
public final static int ID_DBDIALOG_SQL =				1;
/**
 * Adm Command Dialog.
 *
 * @summary
 *    Adm Command Dialog.
 */
public final static int ID_DBDIALOG_ADM =				2;
/**
 * Adm Log Push.
 *
 * @summary
 *    Adm Log Push.
 */
public final static int ID_DBPUSH_ADM =					3;
/**
 * Journal Dialog.
 *
 * @summary
 *    Journal Dialog.
 */
public final static int ID_DBDIALOG_JOURNAL =			4;

/**
 * Format of Dates in Log Messages.
 *
 * @summary
 *    Date Format.
 */
private static final DateFormat dateFormat =
						DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);

/**
 * Print Writer for Logging Messages.
 *
 * @summary
 *    Log Print Writer.
 */
protected		PrintWriter			out;

/**
 * Create Server Log.
 *
 * @param out
 *    Print writer for Log Messages
 *
 * @summary
 *    Constructor.
 */
public
ServerLog(PrintWriter out) {
    this.out = out;
}
/**
 * Formats a Date into a human-readable form.
 *
 * @param date
 *    Date to Format.
 *
 * @summary
 *    Format Date into human-readable form.
 */
public
static
synchronized
String formatDate(Date date) {
    // A DateFormat instance is not thread-safe, so this method is synchronized around the single
    // shared instance. The trailing colon is followed directly by the id text, with no space.
    StringBuffer buffer = new StringBuffer();
    buffer.append(dateFormat.format(date));
    buffer.append(":");
    return buffer.toString();
}
/**
 * Combine Database Name, Session Id, Request Id and Cursor Id into a
 * single colon-separated name.
 *
 * @param database
 *    Database Name.
 *
 * @param session
 *    Session Id.
 *
 * @param request
 *    Request Id.
 *
 * @param cursor
 *    Cursor Id.
 *
 * @return
 *    Formatted Id String.
 *
 * @summary
 *    Return Formatted Id String.
 */
public
static
String formatId(String database, long session, long request, long cursor) {
    StringBuffer buffer = new StringBuffer(database);
    // Each part is added only when the part before it was added. ("db",7,3,0) gives "db:7:3",
    // ("db",0,3,9) gives "db", and an empty name gives "". A null name throws
    // NullPointerException.
    if (database.length() > 0 && session != 0) {
        buffer.append(':').append(session);
        if (request != 0) {
            buffer.append(':').append(request);
            if (cursor != 0)
                buffer.append(':').append(cursor);
        }
    }
    return buffer.toString();
}
/**
 * Return a Formatted Log Message.  Unknown messages are formatted as
 * [category,id,value].
 *
 * @param category
 *    Log Message Category.
 *
 * @param id
 *    Log Message Id.
 *
 * @param value
 *    Log Message Value.
 *
 * @param detail
 *    Log Message Detail.
 *
 * @return
 *    Formatted String of Log Message.
 *
 * @summary
 *    Get Formatted Log Message.
 */
public
static
String formatLog(int category, int id, long value, Object detail) {
    // Text left null by the switch falls back to "[category,id,value]" below.
    String text = null;
    switch (category) {
        case LOG_LINK_FAIL :
            text = "Link Failure";
            break;
        case LOG_MSG_ERROR :
            {
                // For this category, detail must be a LinkMessage. Ids 1, 2, 3, 6, 9, 14 and 21
                // read its op, so a null detail throws NullPointerException there.
                LinkMessage message = (LinkMessage) detail;
                switch (id) {
                    case 1 :
                        switch (message.op) {
                            case 3 :
                                text = "Invalid Sequence";
                                break;
                            default :
                                text = "Invalid Command Sequence";
                                break;
                        }
                        break;
                    case 2 :
                        switch (message.op) {
                            case 13 :
                                text = "Reconnect not supported";
                                break;
                            case 118 :
                                text = "Link close with active sessions";
                                break;
                        }
                        break;
                    case 3 :
                        switch (message.op) {
                            case 6 :
                            case 7 :
                                text = "Protocol not recognized by server";
                                break;
                        }
                        break;
                    case 6 :
                        switch (message.op) {
                            case 6 :
                            case 7 :
                                text = "Insufficient privileges to use this protocol";
                                break;
                        }
                        break;
                    case 9 :
                        switch (message.op) {
                            case 6 :
                            case 7 :
                                text = "Protocol version not supported by server";
                                break;
                        }
                        break;
                    case 14 :
                        switch (message.op) {
                            case 6 :
                            case 7 :
                                text = "Protocol version not supported by server";
                                break;
                        }
                        break;
                    case 21 :
                        switch (message.op) {
                            case 6 :
                            case 7 :
                                text = "Mismatch between Master and Slave Server";
                                break;
                            default :
                                text = "Invalid Link to Mirror Server";
                                break;
                        }
                        break;
                    case 22 :
                        text = "Link attempt by a second Master";
                        break;
                }
                // A recognised message drops the LinkMessage detail so it is not printed. An
                // unrecognised one keeps it and gets the bracket text.
                if (text != null)
                    detail = null;
            }
            break;
        case LOG_REQUEST :
            // A null detail skips this switch and leads to the bracket text.
            if (detail != null)
            switch (((LinkMessage) detail).op) {
                case 6 :
                case 7 :
                    switch ((int) value) {
                        case 1 :
                            detail = "Sql Commands";
                            break;
                        case 2 :
                            detail = "Adm Commands";
                            break;
                        case 3 :
                            detail = "Adm Log";
                            break;
                        case 4 :
                            detail = "Remote Journalling";
                            break;
                        default :
                            // An unknown protocol value removes the detail, so only "Set Protocol"
                            // is logged.
                            detail = null;
                            break;
                    }
                    text = "Set Protocol";
                    break;
                case 12 :
                case 13 :
                    text = "Log In";
                    // For log in, the value replaces the message as the detail.
                    detail = Long.toString(value);
                    break;
            }
            break;
        case LOG_DBS :
            switch (id) {
                case 257 :
                    text = "Connect";
                    break;
                case 258 :
                    text = "Disconnect";
                    break;
                case 259 :
                    // The transaction value goes into the text itself, and any detail is still
                    // appended in braces.
                    text = "Begin Transaction " + value;
                    break;
                case 260 :
                    text = "Commit Transaction " + value;
                    break;
                case 261 :
                    text = "Rollback Transaction " + value;
                    break;
                case 262 :
                    text = "Begin Recovery";
                    break;
                case 263 :
                    text = "End Recovery";
                    break;
                case 264 :
                    text = "Deadlock Detected";
                    break;
                case 265 :
                    text = "Deadlock Cleared";
                    break;
                case 268 :
                    text = "Start Session";
                    break;
                case 269 :
                    text = "End Session";
                    break;
                case 276 :
                    text = "User Msg";
                    break;
                case 277 :
                    text = "Abort Transaction " + value;
                    break;
                case 278 :
                    text = "System Msg";
                    break;
                case 279 :
                    text = "Internal Engine Error";
                    break;
                case 280 :
                    text = "Prepare (XA) Transaction " + value;
                    break;
                case 281 :
                    text = "Recover (XA) Transaction " + value;
                    break;
            }
            break;
        case LOG_ADM :
            switch (id) {
                case LOG_STARTUP :
                    text = "System Startup";
                    break;
                case LOG_SHUTDOWN :
                    text = "System Shutdown";
                    detail = null;
                    break;
                case LOG_ACQUIRE_CATALOG :
                    text = "Acquire Catalog";
                    break;
                case LOG_RELEASE_CATALOG :
                    text = "Release Catalog";
                    break;
                case LOG_START_PORT :
                    text = "Start Server";
                    break;
                case LOG_STOP_PORT :
                    text = "Stop Server";
                    break;
                case LOG_ROLLBACK_SESSION :
                    text = "Rollback Session";
                    break;
                case LOG_CANCEL_SESSION :
                    text = "Cancel Session";
                    break;
                case LOG_ACQUIRE_DEADLOCK :
                    text = "Acquire Deadlock";
                    // The deadlock value replaces whatever detail was passed.
                    detail = Long.toString(value);
                    break;
                case LOG_RELEASE_DEADLOCK :
                    text = "Release Deadlock";
                    detail = Long.toString(value);
                    break;
                case LOG_RECOVERY_REQUIRED :
                    text = "Recovery Required";
                    break;
                case LOG_SERVER_FATAL :
                    // Only code 105 has a name. Other codes print the full long value, for example
                    // "Server Fatal Error (7)".
                    switch ((int) value) {
                        case 105 :
                            text = "Server Fatal Error -- Out of Memory";
                            break;
                        default :
                            text = "Server Fatal Error (" + value + ")";
                            break;
                    }
                    break;
                case LOG_DATABASE_FAILURE :
                    // For this id, detail must be non-null. Its text becomes the message and
                    // nothing is appended.
                    text = detail.toString();
                    detail = null;
                    break;
                case LOG_LOCK_DATABASE :
                    text = "Lock Database";
                    break;
                case LOG_UNLOCK_DATABASE :
                    text = "Unlock Database";
                    break;
                case LOG_JOURNAL_CTL :
                    text = detail.toString();
                    detail = null;
                    break;
                default :
                    text = null;
                    break;
            }
            break;
        case LOG_CTL :
            switch (id) {
                case 1 :
                    text = "Log Out";
                    detail = Long.toString(value);
                    break;
            }
            break;
        case LOG_DIRECT :
            // A null detail leads to the bracket text, because there is nothing to print directly.
            if (detail != null)
                switch (id) {
                    case LOG_DIRECT_BASE :
                        text = detail.toString();
                        detail = null;
                        break;
                    case LOG_DIRECT_VALUE :
                        text = detail.toString();
                        detail = Long.toString(value);
                        break;
                }
            break;
        case LOG_FAIL :
            text = "Physical Failure";
            break;
        default :
            break;
    }
    // For example, category 4, id 300 and value 7 give "[4,300,7]", followed by any detail in
    // braces.
    if (text == null)
        text = "[" + category + "," + id + "," + value + "]";
    return formatLog(text,detail);
}
/**
 * Return a Formatted Log Message.
 *
 * @param database
 *    Database Name.
 *
 * @param session
 *    Session Id.
 *
 * @param request
 *    Request Id.
 *
 * @param cursor
 *    Cursor Id.
 *
 * @param category
 *    Log Message Category.
 *
 * @param id
 *    Log Message Id.
 *
 * @param value
 *    Log Message Value.
 *
 * @param detail
 *    Log Message Detail.
 *
 * @return
 *    Formatted String of Log Message.
 *
 * @summary
 *    Get Formatted Log Message.
 */
public
static
String formatLog(String database, long session, long request, long cursor, int category, int id, long value, Object detail) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(formatId(database,session,request,cursor));
    buffer.append(" ");
    buffer.append(formatLog(category,id,value,detail));
    return buffer.toString();
}
/**
 * Return a Formatted Log Message; the detail, if any, is appended in braces.
 *
 * @param text
 *    Log Message Text.
 *
 * @param detail
 *    Log Message Detail.
 *
 * @return
 *    Formatted String of Log Message.
 *
 * @summary
 *    Get Formatted Log Message.
 */
public
static
String formatLog(String text, Object detail) {
    // For example, "Log In" with detail "42" gives "Log In {42}".
    if (detail != null)
        text += " {" + detail + "}";
    return text;
}
/**
 * Format a Log Message into a String and include Date and Time.
 *
 * @param date
 *    Date and Time of Log Message.
 *
 * @param database
 *    Database Name.
 *
 * @param session
 *    Session Id.
 *
 * @param request
 *    Request Id.
 *
 * @param cursor
 *    Cursor Id.
 *
 * @param category
 *    Log Message Category.
 *
 * @param id
 *    Log Message Id.
 *
 * @param value
 *    Log Message Value.
 *
 * @param detail
 *    Log Message Detail.
 *
 * @return
 *    Formatted String of Log Message.
 *
 * @summary
 *    Get Formatted Log Message.
 */
public
static
String formatLog(Date date, String database, long session, long request, long cursor, int category, int id, long value, Object detail) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(formatDate(date));
    buffer.append(formatLog(database,session,request,cursor,category,id,value,detail));
    return buffer.toString();
}
/**
 * Add a Log Message to the Log Stream.
 *
 * @param database
 *    Database Name.
 *
 * @param session
 *    Session Id.
 *
 * @param request
 *    Request Id.
 *
 * @param cursor
 *    Cursor Id.
 *
 * @param category
 *    Log Message Category.
 *
 * @param id
 *    Log Message Id.
 *
 * @param value
 *    Log Message Value.
 *
 * @param detail
 *    Log Message Detail.
 *
 * @summary
 *    Log Message Method.
 */
public
synchronized
void log(String database, long session, long request, long cursor, int category, int id, long value, Object detail) {
    // A null writer turns logging into a no-op. Synchronizing keeps whole lines from interleaving
    // on the shared writer.
    if (out != null)
        out.println(formatLog(new Date(),database,session,request,cursor,category,id,value,detail));
}
/**
 * Log the Message and return the Response Code.
 *
 * @param database
 *    Database Name.
 *
 * @param session
 *    Session Id.
 *
 * @param request
 *    Request Id.
 *
 * @param cursor
 *    Cursor Id.
 *
 * @param category
 *    Log Message Category.
 *
 * @param id
 *    Log Message Id.
 *
 * @param value
 *    Log Message Value.
 *
 * @param detail
 *    Log Message Detail.
 *
 * @return
 *    Always -1 (Log Only).
 *
 * @summary
 *    Log Message and return Response Code.
 */
public
int response(String database, long session, long request, long cursor, int category, int id, long value, Object detail) {
    log(database,session,request,cursor,category,id,value,detail);
    // The caller always receives -1, whatever was logged.
    return (int) -1;
}
}
