/*
 * Serves one client session over a server dialog link by turning incoming link messages into
 * requests on the wrapped ClientSession. put either handles a message at once (op 78) or queues it
 * for the run loop. That loop takes messages one at a time, passes each to request and sends the
 * reply back on the link, until a null message or an ending reply stops it. remove, which another
 * thread may call, closes the queue, signals a running request through breakCode and the held
 * lock, and waits for inProcess to drop before detaching the session. The class also builds
 * database connections, either a reflectively created ServerConnect or a cached embedded
 * connection, and attaches log files and a lock to transactions.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBLock;
import COM.RalbeTo.DBSystem.DBLog;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.ClientSession;
import COM.RalbeTo.Dbcp.ConnectSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.DbcpClose;
import COM.RalbeTo.Dbcp.DbcpException;
import COM.RalbeTo.Dbcp.JdbcMetaTypes;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerEmbeddedConnection;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.File;

public class SessionServer extends ServerCtl implements Runnable, DbcSession,
        CtlInterface, JdbcMetaTypes {
    /**
     * Length in milliseconds of one wait in remove; the wait loop re-checks inProcess after every
     * slice, so this limits a single wait, not the whole removal.
     */
    public static final int SESSION_REMOVE_DELAY = 15000;
    ServerDialog link;
    MessageQueue recvQueue = new MessageQueue();
    String taskName;
    int taskId;
    protected boolean directConnect = false;
    protected DbcpClose connection = null;
    /**
     * True while run is handing a message to request; it is volatile because remove reads it
     * before taking the monitor, and it is changed only under the monitor so the wait and
     * notifyAll in remove and run agree.
     */
    protected volatile boolean inProcess = false;
    protected Thread thread = null;
    /**
     * Result of the last DBLock.lockSession call in setLogLock, kept so remove can cancel it while
     * a request is running.
     */
    protected Object lockSession = null;
    protected ServerConnect connect = null;
    protected SessionEmbedded embeddedSess = null;
    private String serverPath = "COM.RalbeTo.DBSystem.DBConnect";
    public SessionServer(ServerDialog link,String taskName,int taskId,ClientSession sess) {
        super(((ServerHost)link.env).adm,((ServerEnvironment)link.env).getName(),link.linkId.longValue(),sess);
        this.link = link;
        this.taskName = taskName;
        this.taskId = taskId;
    }
    /**
     * Equality rests on sessId alone: another SessionServer compares by its sessId, and anything
     * else is compared directly with sessId, so a server equals its own id object; hashCode
     * follows the same field.
     */
    public boolean equals(Object obj) {
        return sessId.equals((obj instanceof SessionServer)
                ? ((SessionServer)obj).sessId : obj);
    }
    public LinkMessage get() {
        return (LinkMessage)recvQueue.recv();
    }
    public LinkMessage get(long timeout) throws LinkException {
        return (LinkMessage)recvQueue.recv(timeout);
    }
    /**
     * Returns this when the session already uses a catalog of that name, or when one was found and
     * installed. Returns null when the environment knows no such catalog; in that case setCatalog
     * is not called and the current catalog stays in place.
     */
    public Object getCatalog(String catalogName) {
        SessionServer catalogName2 = this;
        if (database == null || !database.getCatalogName().equals(catalogName)) {
            Object catalogCtl = ((ServerEnvironment)link.env)
                    .getCatalog(catalogName);
            if (catalogCtl != null) {
                setCatalog(null,catalogCtl);
            }
            else {
                catalogName2 = null;
            }
        }
        return catalogName2;
    }
    @Override
    public String getClass(int index) {
        return JdbcMetaTypes.CLASSES[index];
    }
    /**
     * Builds a ServerConnect by instantiating the class named in serverPath; if the class can't be
     * loaded or instantiated, the field becomes null and null is returned without a connect
     * attempt. The catalog comes from the catalog option, falling back to the environment default,
     * and when both are absent a ServerException with code 139 is thrown. Any ServerException,
     * including that one, closes the new connection before propagating, while this.connect still
     * refers to it.
     */
    public ServerConnect getConnect(String connectName,String user,String password,
            String options,long timeout) throws ServerException {
        try {
            this.connect = ((ServerConnect)Class
                    .forName(serverPath)
                    .newInstance());
        }
        catch (java.lang.ClassNotFoundException classNotFoundException) {
            this.connect = null;
        }
        catch (java.lang.InstantiationException instantiationException) {
            this.connect = null;
        }
        catch (java.lang.IllegalAccessException illegalAccessException) {
            this.connect = null;
        }
        if (connect != null) {
            String catalogName = ConnectSession
                    .getOption(options,"catalog",
                            ((ServerEnvironment)link.env)
                            .getDefaultCatalog());
            try {
                if (catalogName == null) {
                    throw new ServerException(new int[]{139},
                            2,0,0,null);
                }
                connect.connect(this,null,catalogName,connectName,user,password,
                        options,timeout);
            } catch (ServerException exception) {
                connect.close(true,true);
                throw exception;
            }
        }
        return connect;
    }
    /**
     * While direct connection is on, the embedded connection is made once and cached in
     * connection, and later calls return the same object until setDirectConnect(false) closes it.
     * With direct connection off, every call returns a fresh ServerEmbeddedConnection built with
     * null.
     */
    @Override
    public synchronized Object getConnection(ClassCtl cls) {
        if (directConnect && connection == null) {
            // The embedded session is created on first need and reused for every later connection
            // of this server.
            if (embeddedSess == null) {
                embeddedSess = new SessionEmbedded(sess);
            }
            int flag;
            // Maps flag 6 to the connection flag: 2 gives 1, 3 gives 2, 4 gives 4, and any other
            // value gives 8. For example, a session whose flag 6 is 3 gets an embedded connection
            // made with flag 2.
            switch (getFlag(6)) {
                case 2:
                    flag = 1;
                    break;
                case 3:
                    flag = 2;
                    break;
                case 4:
                    flag = 4;
                    break;
                default:
                    flag = 8;
                    break;
            }
            connection = ((DbcpClose)new SessionConnection(embeddedSess,cls,flag)
                                                                               .makeEmbeddedConnection(cls));
        }
        return directConnect ? (Object)connection
                : (Object)new ServerEmbeddedConnection(null);
    }
    @Override
    public int getInt(int index) {
        return getType(index).intValue();
    }
    @Override
    public long getLong(int index) {
        return getType(index);
    }
    @Override
    public MetaTypes getMetaTypes() {
        return (MetaTypes)this;
    }
    @Override
    public long getSessId() {
        // Returns 0 instead of failing when no session id has been assigned.
        return sessId != null ? sessId.longValue() : 0L;
    }
    @Override
    public Long getType(int index) {
        return JdbcMetaTypes.TYPES[index];
    }
    @Override
    public int hashCode() {
        return sessId.hashCode();
    }
    @Override
    public void log(long tranId,int msgId, long seq,Object arg) {
        link.log(sessId.longValue(),tranId,4,msgId,seq,arg);
    }
    @Override
    public LinkMessage newMessage(short op, int id) {
        return link.newMessage(op, id);
    }
    @Override
    public void put(LinkMessage msg) {
        // Op 78 is handled at once on the caller's thread through request, outside the queue and
        // the inProcess bookkeeping of run; every other op is queued for run.
        switch (msg.op) {
            case 78:
                request(msg);
                break;
            default:
                recvQueue.send(msg);
        }
    }
    @Override
    public void remove() {
        recvQueue.close();
        // A request in progress is told to stop by setting breakCode to 104 and, if setLogLock
        // left a lock, by cancelling that lock so a blocked wait can end.
        if (inProcess) {
            breakCode = 104;
            if (lockSession != null) {
                DBLock.cancel(lockSession);
            }
        }
        synchronized (this) {
            // wait until the running request has finished
            while (inProcess) {
                try {
                    wait(SESSION_REMOVE_DELAY);
                } catch (java.lang.InterruptedException interruptedException) {}
            }
            // Once no request runs, breakCode is cleared and the client session and link entry are
            // dropped, all under the monitor so run cannot start another request meanwhile.
            breakCode = 0;
            sess.remove();
            link.remove(this);
        }
    }
    /**
     * Passes the message to the client session and sends back its reply. If the session throws,
     * the failure is reported and the same message object is reused as an op 1, id 18 reply. The
     * result tells run whether to go on: false for a null reply, for op 69 and for op 5 with id 0,
     * and true otherwise.
     */
    protected boolean request(LinkMessage msg) {
        try {
            msg = sess.request(msg);
        }
        catch (java.lang.Throwable throwable) {
            ((ServerEnvironment)link.env).fail(link.linkId,4,
                    throwable);
            msg.clear();
            msg.op = 1;
            msg.id = 18;
        }
        boolean flag;
        if (flag = msg != null) {
            link.putSend(msg);
            switch (msg.op) {
                case 5:
                    flag = !(msg.id == 0);
                    break;
                default:
                    break;
                case 69:
                    flag = false;
            }
        }
        return flag;
    }
    @Override
    public LinkMessage requestXA(LinkMessage msg,ServerConnect connect) {
        // connect must actually be a DBSession, or the cast fails before the administrator sees
        // the message.
        return adm.requestXA(msg,(DBSession)connect);
    }
    @Override
    public int response(long tranId,int flags,long cmdId,Object key) {
        return link.response(sessId.longValue(),tranId,4,flags,cmdId,key);
    }
    /**
     * Thread body: logs message 268 on start and 269 on each exit path, and takes messages until
     * get returns null or request returns false, calling remove itself in both cases.
     */
    @Override
    public void run() {
        adm.startThread(toString());
        log(0L,268,taskId,taskName);
        try {
            LinkMessage msg;
            boolean flag = true;
            while (flag) {
                msg = this.get();
                synchronized (this) {
                    // inProcess is set under the monitor so remove, which waits on this same
                    // monitor, sees a consistent value.
                    inProcess = msg != null;
                    if (!inProcess) {
                        this.remove();
                        log(0L,269,taskId,taskName);
                        break;
                    }
                }
                flag = request(msg);
                synchronized (this) {
                    inProcess = false;
                    // notifyAll wakes a remove that is waiting for this request to finish.
                    notifyAll();
                    if (!flag) {
                        this.remove();
                        log(0L,269,taskId,taskName);
                        break;
                    }
                }
            }
        }
        catch (java.lang.Throwable throwable) {
            ((ServerEnvironment)link.env).fail(link.linkId,4,
                    throwable);
            try {
                this.remove();
                log(0L,269,taskId,taskName);
            }
            catch (java.lang.Throwable throwable2) {
                ((ServerEnvironment)link.env).fail(link.linkId,4,
                        throwable2);
            }
        }
        // Cleared again after the loop because the exception path can leave inProcess true, which
        // would keep remove in its wait loop.
        synchronized (this) {
            inProcess = false;
            notifyAll();
        }
        adm.stopThread(toString());
    }
    @Override
    public boolean setDirectConnect(boolean direct) {
        // Returns the previous setting. Switching off closes and forgets the cached connection,
        // ignoring close errors, while switching on only takes effect at the next getConnection.
        boolean directConnect2 = this.directConnect;
        this.directConnect = direct;
        if (!direct && connection != null) {
            try {
                connection.closeEx();
            }
            catch (DbcpException exception) {}
            connection = null;
        }
        return directConnect2;
    }
    /**
     * Attaches log files and the journal to trans, then takes the session lock. An adm flag 5
     * equal to 2 adds a second attachment for log file 1 and sets bit 2048 in the flags for log
     * file 2 and the journal; for example, flag 2 gives 0x4200|2048 = 0x4A00 for log file 2.
     * Journal failures are only traced, so the lock is taken regardless.
     */
    public Object setLogLock(DBTransaction trans,long timeout) {
        int catalogFlags = adm.getFlag(5);
        File logFile;
        if ((logFile = adm.getLogFile(catalogCtl,1)) != null) {
            trans.attachLog(logFile,8448,0,false);
            if (catalogFlags == 2) {
                trans.attachLog(logFile,51712,0,false);
            }
        }
        if ((logFile = adm.getLogFile(catalogCtl,2)) != null) {
            trans.attachLog(logFile,0x4200 |
                    (catalogFlags == 2 ? 2048 : 0),0,false);
        }
        JournalClient journal;
        if ((journal = adm.getJournalClient(catalogCtl)) != null) {
            try {
                DBLog journalLog;
                if ((journalLog = journal.startSession((DBSession)connect,
                        "journal",0L)) != null) {
                    try {
                        trans.attachLog(journalLog,null,0x4200 |
                                (catalogFlags ==
                                2
                                ? 2048
                                : 0),0,false);
                        this.adm.trace("journal session started");
                    } 
                    
                    catch (DBException exception) {
                        this.adm.trace("Exception on Journal Sockets "+exception);
                    }
                }
            }
            catch (LinkException exception) {
                this.adm.trace("Exception on Journal Sockets " + exception);
            }
        }
        // Lock mode is 0x20000 when flag 6 is 2, else 0x40000.
        int mode = (getFlag(6) ==
        2)
                ? 0x20000 : 0x40000;
        return lockSession = DBLock.lockSession(this,timeout,mode,0x10000);
    }
    public void start() {
        adm.start(this);
    }
    @Override
    public String toString() {
        return "SessionServer(" + getIdString() + ")";
    }
}
