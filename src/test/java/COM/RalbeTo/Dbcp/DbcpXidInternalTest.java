package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;

import org.junit.After;
import org.junit.Test;

/** Xids on op 50, as a transaction manager sends them on a JDBC connection's session. */
public class DbcpXidInternalTest extends ServerProcess {

    public DbcpXidInternalTest() {
        // The options must be set before start() reads them, so the server runs with xa on.
        options = ";xa=on";
    }

    @After
    public void stop() throws Exception {
        super.stop();
    }

    /** Sends op 50 with the verb and the Xid on the connection's session; returns the op-51 reply. */
    static LinkMessage xa(Connection c, int verb, DbcpXidInternal xid) {
        // The request goes on the connection's own session, so the branch is bound to that
        // session.
        ClientSession s = ((DbcpConnection) c).sess;
        LinkMessage m = s.newMessage(LinkMessage.OP_XA_REQ, verb);
        // recover sends no Xid.
        if (xid != null) {
            DbcpXidInternal.putXid(m, xid);
        }
        LinkMessage r = s.request(m);
        assertEquals(LinkMessage.OP_XA_RESP, r.op);
        return r;
    }

    /** What AdmCmd answers to the lines, connected to the server. */
    String admCmd(String lines) throws Exception {
        Process p = java(dir, "AdmCmd").start();
        // Closing the input ends AdmCmd's commands after exit.
        p.getOutputStream().write(("connect localhost " + port + " " + CATALOG + " adm\n" + lines + "exit\n").getBytes());
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // The output is read to its end before waitFor, so a full pipe cannot block the process.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        p.waitFor();
        return out.toString();
    }

    @Test
    public void branchVerbsOnAClientSession() throws Exception {
        start();
        Connection c = connect(port);
        // a branch starts on a session with no transaction of its own (else RE_XA_OUTSIDE)
        c.commit();
        DbcpXidInternal x = new DbcpXidInternal(7, new byte[] {1, 2}, new byte[] {3});
        // A reply id of 0 means success.
        assertEquals(0, xa(c, LinkMessage.XA_START, x).id);
        // the same Xid, read from another message, finds the branch
        assertEquals(LinkMessage.RE_XA_DUPID,
                     xa(c, LinkMessage.XA_START, new DbcpXidInternal(7, new byte[] {1, 2}, new byte[] {3})).id);
        // A different branch qualifier makes another Xid, so no branch is found.
        assertEquals(LinkMessage.RE_XA_NOTA, xa(c, LinkMessage.XA_END, new DbcpXidInternal(7, new byte[] {1, 2}, new byte[] {4})).id);
        String list = admCmd("list sess 0\n");
        assertTrue(list, list.contains("sess <0>:1:0  sql"));
        assertEquals(0, xa(c, LinkMessage.XA_END, x).id);
        // A second-phase commit before prepare breaks the order of the verbs.
        assertEquals(LinkMessage.RE_XA_PROTO, xa(c, LinkMessage.XA_COMMIT2, x).id);
        // nothing logged: prepare ends the branch and answers 1 (read-only)
        LinkMessage r = xa(c, LinkMessage.XA_PREPARE, x);
        assertEquals(0, r.id);
        assertEquals(Long.valueOf(1), r.getData());
        // The read-only prepare has ended the branch, so it is gone.
        assertEquals(LinkMessage.RE_XA_NOTA, xa(c, LinkMessage.XA_COMMIT2, x).id);
        // the pooled branch takes the Xid again
        assertEquals(0, xa(c, LinkMessage.XA_START, x).id);
        assertEquals(0, xa(c, LinkMessage.XA_END, x).id);
        // A one-phase commit needs no prepare.
        assertEquals(0, xa(c, LinkMessage.XA_COMMIT1, x).id);
        r = xa(c, LinkMessage.XA_RECOVER, null);
        assertEquals(0, r.id);
        // Nothing is prepared, so recover returns no Xid.
        assertFalse(r.more());
        c.close();
    }

    @Test(timeout = 60000)
    public void refusedWithoutXaOn() throws Exception {
        // options is cleared before start(), so the server runs without xa.
        options = "";
        start();
        assertEquals(33, xa(connect(port), LinkMessage.XA_START, new DbcpXidInternal(1, new byte[] {1}, new byte[] {1})).id);
    }

    /**
     * One branch from start to the end the verbs give, inserting a row with a statement that stays
     * open, so only the branch's own ends write the changed page; returns the last reply.
     */
    static int branch(Connection c, DbcpXidInternal x, int row, int... verbs) throws Exception {
        assertEquals(0, xa(c, LinkMessage.XA_START, x).id);
        java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?)");
        ps.setInt(1, row);
        assertEquals(1, ps.executeUpdate());
        assertEquals(0, xa(c, LinkMessage.XA_END, x).id);
        int id = 0;
        // The loop stops at the first reply that is not 0, and that reply is returned.
        for (int i = 0; i < verbs.length && id == 0; i++) {
            id = xa(c, verbs[i], x).id;
        }
        return id;
    }

    @Test
    public void preparedBranchesCommitOrRollBackAndOutliveACrash() throws Exception {
        start();
        Connection c = connect(port);
        c.createStatement().executeUpdate("CREATE TABLE t (a INT)");
        c.commit();
        assertEquals(0, branch(c, new DbcpXidInternal(1, new byte[] {1}, new byte[] {1}), 1,
                               LinkMessage.XA_PREPARE, LinkMessage.XA_COMMIT2));
        DbcpXidInternal x = new DbcpXidInternal(1, new byte[] {4}, new byte[] {1});
        assertEquals(0, branch(c, x, 4, LinkMessage.XA_PREPARE));
        // The server is killed with branch x prepared but not committed. The restart opens the
        // same database.
        server.destroyForcibly().waitFor();
        start();
        c = connect(port);
        // other sees only committed rows.
        Connection other = connect(port);
        LinkMessage r = xa(c, LinkMessage.XA_RECOVER, null);
        // x is the only prepared branch, because the first one was committed before the crash.
        assertEquals(x, new DbcpXidInternal(r));
        assertFalse(r.more());
        assertEquals(0, xa(c, LinkMessage.XA_COMMIT2, x).id);
        assertEquals("1 4 ", rows(other));
        assertEquals(0, branch(c, new DbcpXidInternal(1, new byte[] {2}, new byte[] {1}), 2,
                               LinkMessage.XA_PREPARE, LinkMessage.XA_ROLLBACK));
        assertEquals(0, branch(c, new DbcpXidInternal(1, new byte[] {3}, new byte[] {1}), 3,
                               LinkMessage.XA_COMMIT1));
        // Row 2 was rolled back, and row 3 went in by the one-phase commit.
        assertEquals("1 3 4 ", rows(other));
    }

    @Test
    public void recoverReplyCarriesEachXid() {
        // AdmXACtl puts one Xid after another in the recover reply; the reader takes them back
        // in order from the bytes as a link receives them
        DbcpXidInternal[] xids = {
            new DbcpXidInternal(1, new byte[] {9, 8, 7}, new byte[0]),
            new DbcpXidInternal(-1, null, null),
            new DbcpXidInternal(0x10000, new byte[64], new byte[] {1}),
        };
        // The Xids cover an empty and a null qualifier, a negative and a large format id, and a
        // 64-byte transaction id.
        LinkMessage m = new LinkMessage(LinkMessage.OP_XA_RESP, 0);
        for (int i = 0; i < xids.length; i++) {
            DbcpXidInternal.putXid(m, xids[i]);
        }
        // The header and buffer are copied as a link receives them, so the read starts from the
        // bytes alone.
        byte[] hdr = new byte[LinkMessage.HDRSIZE];
        m.getHdr(hdr);
        LinkMessage r = new LinkMessage();
        r.setMsg(hdr, m.getBuf(), m.getSize());
        java.util.Hashtable table = new java.util.Hashtable();
        for (int i = 0; i < xids.length; i++) {
            DbcpXidInternal x = new DbcpXidInternal(r);
            assertEquals(xids[i], x);
            // The Hashtable checks that equals and hashCode agree for an Xid that has been read
            // back.
            table.put(x, x);
        }
        assertFalse(r.more());
        assertEquals(xids[0], table.get(new DbcpXidInternal(1, new byte[] {9, 8, 7}, new byte[0])));
        // A null qualifier does not equal an empty one, and a different format id makes a
        // different Xid.
        assertNull(table.get(new DbcpXidInternal(1, new byte[] {9, 8, 7}, null)));
        assertNull(table.get(new DbcpXidInternal(2, new byte[] {9, 8, 7}, new byte[0])));
    }
}
