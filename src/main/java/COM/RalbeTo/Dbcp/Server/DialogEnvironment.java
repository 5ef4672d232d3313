/*
 * Opens a client connection over a dialog link in two steps. First, startSession gets a DialogLink
 * from getLink and starts a DialogSession on it. Then newConnect logs the user on through that
 * session and wraps the result with makeConnection. A relative time-to-live in seconds becomes one
 * absolute millisecond deadline, 0 meaning no limit, and each step works out its remaining
 * milliseconds from it. If logon fails, the session is removed before the exception is thrown.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.ConnectSession;
import COM.RalbeTo.Dbcp.DbcConnect;
import COM.RalbeTo.Dbcp.DbcpException;

public abstract class DialogEnvironment extends ClientEnvironment
{
    DbcConnect newConnect(String [] param, long timeToLive)
        throws DbcpException
    {
        long timeLimit = 0;
        if (timeToLive > 0) {
            // The time-to-live is in seconds and the deadline in milliseconds: 30 becomes now plus
            // 30000.
            timeLimit = timeToLive * 1000 +
                        System.currentTimeMillis();
        }

        DialogSession session = startSession(param, timeLimit);
        return (newConnect(param, session, timeLimit));
    }

public DbcConnect newConnect(String [] param,
                             DialogSession session,
                             long timeLimit)
        throws DbcpException
{
        DbcpException ex = null;
        int sessionId = 0;

        // param[2] carries the user; an empty one is rejected with code 2 before anything is sent
        // on the link.
        if (param[2].length() == 0) {
                ex = DbcpException.exception(2,
                                             "Connect failure -- user= not specified");
        } else {
                long timeToLive = 0;
                // With no deadline, 0 is passed on to connect. With a deadline, the remaining time
                // is passed on: 4000 ms left passes 4000, and a deadline already past ends in
                // exception 36.
                if (timeLimit <= 0 ||
                    (timeToLive = timeLimit - System.currentTimeMillis()) > 0) {
                        try {
                                sessionId = session.connect(param,
                                                            timeToLive);
                        } catch (DbcpException e) {
                                ex = e;
                                // A link-level timeout (SQLState HYT00) is reported with the same
                                // code 36 as an expired deadline.
                                if (e.getSQLState().equals("HYT00")) {
                                        ex = DbcpException.exception(36);
                                }
                        }
                } else {
                        ex = DbcpException.exception(36);
                }
        }

        if (ex != null) {
                // Removing the session closes its receive queue and takes it off the link, so a
                // failed logon leaves no session registered there.
                session.remove();
                throw (ex);
        } else {
                return (makeConnection(session, sessionId,
                                       param, session.catalogName,
                                       session.connectOptions));
        }
}

public DialogSession startSession(String [] param, long timeLimit)
        throws DbcpException
{
        DialogLink link = (DialogLink)getLink(param, timeLimit);
        // The task name is the "session" option in param[5], or param[1] when that option is
        // absent.
        String task =
               ConnectSession.getOption(param[5],
                                        "session",
                                        param[1]);

        long timeToLive = 0;

        if (link != null) {
                if (timeLimit > 0 &&
                    (timeToLive = timeLimit - System.currentTimeMillis()) <= 0)
                {
                        throw DbcpException.exception(36);
                }

                try {
                        DbcSession session =
                            link.startSession(task,timeToLive);
                        // DialogLink.startSession returns null when the link is already closing or
                        // the peer refused the start, which is reported here as code 1.
                        if (session == null) {
                                throw DbcpException.exception(1);
                        } else {
                                return ((DialogSession)session);
                        }
                } catch (LinkException e) {
                        throw (linkException(e, 36));
                }
        } else {
                throw DbcpException.exception(1,"Login failure on " +
                                                param[1]);
        }
}
}
