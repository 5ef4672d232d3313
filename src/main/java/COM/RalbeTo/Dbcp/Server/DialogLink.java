/*
 * Client end of a link that carries several sessions at once. Each session started here is stored
 * in sessArr at its task number minus one. The start request (op 2) carries that number, and the
 * peer's op 3 reply binds it to a session id through putSession. Requests leave through the
 * sender's queue, and replies are routed by processRecv, using msg.sess, into each session's own
 * receive queue. A request whose reply could not be read records its sequence number, so that the
 * late reply is skipped on that session's next request. When the last session goes, the link asks
 * the peer to close with op 117, or tears itself down at once if it has no link id.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public abstract class DialogLink extends ClientLink
{
        /**
         * taskId counts the sessions ever started on this link and is always the length of
         * sessArr, which starts empty; it never goes down, so removed sessions leave null slots.
         */
        int taskId = 0;
        DbcSession [] sessArr = new DbcSession[taskId];
        /**
         * Flag of the last request whose reply could not be read, and the session it belonged to;
         * 0 means no stale reply is expected.
         */
        protected int cancelSeq = 0;
        protected DbcSession cancelSession = null;

public DialogLink(DbcEnvironment env,
                  LinkDriver driver,
                  String key)
{
        super(env,driver,key);
}

public void init(long timeToLive) throws LinkException
{
        super.init(timeToLive);
        initSender();
        sender.start(timeToLive);
}

protected void initSender()
{
        sendQueue = new MessageQueue();
        sender = new DbcSender(this,driver,null);
}

public DbcSession processRecv(LinkMessage msg)
{
        DbcSession session = null;

        // A null message or a cleared session table means the link is gone. linkId is zeroed
        // first, so that remove goes straight to the base teardown and sends no op 117.
        if (msg == null || sessTab == null) {
                session = null;
                linkId = 0;
                super.remove();
        } else {
                switch (msg.op) {
                case 69:
                case 118:
                        session = null;
                        linkId = 0;
                        super.remove();
                        break;
                case 3:
                        // msg.flag is the 1-based task number sent with the start request: flag 2
                        // picks sessArr[1], which is registered under the peer's id msg.id. A flag
                        // out of range or an empty slot is ignored.
                        if (msg.flag > 0 &&
                            msg.flag <= taskId &&
                            (session = sessArr[msg.flag-1]) != null)
                        {
                                putSession(session,msg.id);
                        }
                        break;
                default:
                        session = getSession(msg.sess);
                }
        }
        return (session);
}

public void remove()
{
        // While the link has an id, removal only queues a close request to the peer; the teardown
        // itself happens later in processRecv, on link loss or op 69 or 118.
        if (linkId != 0) {
                putSend(newMessage((short)117,0));
        } else {
                super.remove();
        }
}

public synchronized void remove(DbcSession session)
{
        if (sessTab != null) {
                super.remove(session);

                // The link is closed only when the base table is empty and no other session is
                // still held in sessArr.
                boolean closeIt = !anySessions();

                for (int i = 0; i < taskId; i++) {
                        if (sessArr[i] != null) {
                                if (sessArr[i] == session) {
                                        sessArr[i] = null;
                                } else {
                                        closeIt = false;
                                }
                        }
                }

                if (closeIt) {
                        // sessTab is cleared before the close goes out, so startSession returns
                        // null and processRecv treats any further message as the end of the link.
                        sessTab = null;
                        remove();
                        try {
                                Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                }
        }
}

public LinkMessage request(DbcSession session, LinkMessage req)
{
        return (request(session, req, 0));
}

public LinkMessage request(DbcSession session,
                           LinkMessage req,
                           long timeToLive)
{
        LinkMessage resp;
        // With no link id the link is closed, and the null result is turned into error 23 by
        // startSession.
        if (linkId == 0) {
                resp = null;
        } else {
                int seq = req.flag;
                putSend(req);
                try {
                        resp = session.get(timeToLive);
                        // A reply carrying the flag of a request of this session that timed out
                        // earlier is stale; it is dropped and the following reply is read.
                        if (cancelSeq > 0 &&
                            session == cancelSession &&
                            resp != null &&
                            resp.flag == cancelSeq)
                        {
                                // cancel completed already. got next resp

                                resp = session.get(timeToLive);
                        }
                        // Any reply for the session that timed out clears the marker, so only the
                        // first reply after a timeout is checked for staleness.
                        if (session == cancelSession) {
                                cancelSeq = 0;
                        }
                } catch (LinkException e) {
                        // If the reply can't be read, the request's flag is kept for skipping its
                        // late reply. The caller gets an op 1 message with id 19, the same error
                        // startSession treats as fatal.
                        cancelSeq = seq;
                        cancelSession = session;
                        resp = session.newMessage((short)1,
                                                  19);
                }
        }
        return (resp);
}

public synchronized DbcSession startSession(String task, long timeToLive)
        throws LinkException
{
        if (sessTab == null) {
                return null;
        } else {
                // The session is created with the zero-based slot index, before taskId is
                // incremented.
                DbcSession session = newSession(task, taskId);
                DbcSession [] newArr = new DbcSession[taskId+1];
                for (int i = 0; i < taskId; i++) {
                        newArr[i] = sessArr[i];
                }
                sessArr = newArr;
                sessArr[taskId++] = session;

                err = 0;

                // After the increment this is the 1-based task number: the first session sits in
                // slot 0, is requested with flag 1 and expects an op 3 reply carrying flag 1.
                int prevTaskId = taskId;

                LinkMessage req =
                        env.newMessage((short)2,
                                       prevTaskId);

                req.putString(task);
                LinkMessage resp;

                if ((resp = request(session, req, timeToLive)) != null) {
                        if (resp.op == 3) {
                                // A positive id is the peer's session id. Otherwise the refusal
                                // code is taken from the reply's data if it has any, else 2.
                                if (resp.id > 0) {
                                        if (resp.flag == taskId) {
                                                session.setSessId(resp.id);
                                        } else {
                                                err = 3;
                                        }
                                } else {
                                        err = (resp.more()) ?
                                              ((Integer)resp.getData()).
                                              intValue() :
                                              2;
                                }
                        } else if (resp.op == 1) {
                                err = resp.id;
                                // Error 19 means no reply arrived in time; the session is dropped
                                // and the failure is raised rather than returned as null.
                                if (err == 19) {
                                        remove(session);
                                        throw new LinkException(1);
                                }
                        } else {
                                err = 3;
                        }
                } else {
                        // no response: the link is closed
                        err = 23;
                }

                // Every other error removes the half-started session, and the null return becomes
                // a login failure in DialogEnvironment.
                if (err != 0) {
                        remove(session);
                        session = null;
                }

                return (session);
        }
}
}
