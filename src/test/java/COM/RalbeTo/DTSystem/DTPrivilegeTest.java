package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.CatalogHeader;
import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;
import COM.RalbeTo.Dbcp.ServerValue;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Users, GRANT and REVOKE through DBConnect as a server session drives it, on a new catalog folder. */
public class DTPrivilegeTest {

    File dir;
    AdmDatabaseDisk db;
    Administrator adm;
    Vector open = new Vector();

    class Ctl implements CtlInterface {
        /** Each session has its own control of the one catalog of the test. */
        public Object getCatalog(String name) {
            if (!db.isCatalog(name)) return null;
            ServerCtl control = new ServerCtl(adm, "", 1L, null);
            control.setCatalog(db, null);
            control.setSessId(1L);
            return control;
        }
        public ServerConnect getConnect(String u, String p, String d, String o, long f) { return null; }
        public Object getConnection(ClassCtl c) { return null; }
        public long getSessId() { return 1L; }
        public boolean setDirectConnect(boolean d) { return false; }
        public MetaTypes getMetaTypes() { return null; }
        public LinkMessage requestXA(LinkMessage m, ServerConnect c) { return null; }
        public void setSessId(long id) { }
    }

    /** A new catalog folder whose header has the given mode word, or the default one. */
    void open(String mode) throws Exception {
        dir = Files.createTempDirectory("priv").toFile();
        if (mode != null) {
            FileWriter w = new FileWriter(new File(dir, CatalogHeader.HEADER_FILE));
            w.write("mode=" + mode + "\n");
            w.close();
        }
        db = new AdmDatabaseDisk();
        db.lock(dir, "c", "//localhost:1");
        adm = new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null, new Properties());
    }

    @After
    public void clean() {
        // a failed test leaves no session that holds locks
        for (int i = 0; i < open.size(); i++)
            try {
                ((DBConnect) open.elementAt(i)).close(true, true);
            }
            catch (ServerException e) {
            }
        db.unlock();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }

    /** Logs in with the password coded for the link, as a client sends it. */
    DBConnect connect(String user, String password) throws ServerException {
        DBConnect c = new DBConnect();
        c.connect(new Ctl(), null, "c", user,
            DBSystem.code(password, (int) db.getEncryptDecrypt(Catalog.DBCP_ENCRYPT) & 0x7fffffff, 1), "", "", 0L);
        open.addElement(c);
        return c;
    }

    /** The code a refused login gives, 0 when it is let in. */
    int login(String user, String password) {
        try {
            connect(user, password);
            return 0;
        }
        catch (ServerException e) {
            return e.flags[0];
        }
    }

    /** Runs a statement and commits; a query gives its rows, one line each, else the update count. */
    static String run(DBConnect c, String sql) throws ServerException {
        ServerStatement st = c.prepare(sql, 0, 0, 0L);
        try {
            int type = st.execute(0, new ServerValue[0]);
            if (type == 2) return String.valueOf(st.getUpdateCount());
            StringBuffer b = new StringBuffer();
            for (ServerValue[] row; (row = st.fetch()) != null; ) {
                for (int i = 0; i < row.length; i++) b.append(i == 0 ? "" : ",").append(row[i].getData());
                b.append(';');
            }
            return b.toString();
        }
        finally {
            st.close();
            c.commit();
        }
    }

    /** The error code of a refused statement. */
    static int error(DBConnect c, String sql) throws ServerException {
        try {
            run(c, sql);
        }
        catch (ServerException e) {
            c.rollback();
            return e.flags[0];
        }
        fail(sql);
        return 0;
    }

    @Test
    public void userLifeCycle() throws Exception {
        open(null);
        DBConnect a = connect("adm", "");
        run(a, "create user bob password 'pw'");
        assertEquals(0, login("bob", "pw"));
        assertEquals(135, login("bob", "px"));
        run(a, "alter user bob set password 'new'");
        assertEquals(135, login("bob", "pw"));
        assertEquals(0, login("bob", "new"));
        run(a, "drop user bob");
        assertEquals(134, login("bob", "new"));
    }

    @Test
    public void grantAndRevokeEachKind() throws Exception {
        open("0x1864");
        DBConnect a = connect("adm", "");
        run(a, "create table t (id int not null, name varchar(20), primary key (id))");
        run(a, "insert into t values (1, 'one')");
        run(a, "create user bob password 'b'");
        DBConnect b = connect("bob", "b");

        assertEquals(58, error(b, "select id from adm.t"));
        run(a, "grant select on t to bob");
        assertEquals("1,one;", run(b, "select id, name from adm.t"));
        assertEquals(58, error(b, "delete from adm.t where id = 1"));
        run(a, "revoke select on t from bob");
        assertEquals(58, error(b, "select id from adm.t"));

        assertEquals(58, error(b, "insert into adm.t values (2, 'two')"));
        run(a, "grant insert on t to bob");
        assertEquals("1", run(b, "insert into adm.t values (2, 'two')"));
        run(a, "revoke insert on t from bob");
        assertEquals(58, error(b, "insert into adm.t values (3, 'three')"));

        assertEquals(58, error(b, "update adm.t set name = 'uno' where id = 1"));
        run(a, "grant update (name) on t to bob");
        assertEquals("1", run(b, "update adm.t set name = 'uno' where id = 1"));
        assertEquals(58, error(b, "update adm.t set id = 5 where id = 1"));
        run(a, "revoke update on t from bob");
        assertEquals(58, error(b, "update adm.t set name = 'one' where id = 1"));
        // the revoke took the column rows too: an update granted again holds for every column
        run(a, "grant update on t to bob");
        assertEquals("1", run(b, "update adm.t set id = 3 where id = 2"));
        run(a, "revoke update on t from bob");

        assertEquals(58, error(b, "delete from adm.t where id = 2"));
        run(a, "grant delete on t to public");
        assertEquals("1", run(b, "delete from adm.t where id = 3"));
        run(a, "revoke delete on t from public");
        assertEquals(58, error(b, "delete from adm.t where id = 1"));

        assertEquals("1,uno;", run(a, "select id, name from t"));
    }

    @Test
    public void refusedPaths() throws Exception {
        open(null);
        DBConnect a = connect("adm", "");
        run(a, "create table t (id int, name varchar(20))");
        run(a, "create user bob password 'b'");
        assertEquals(4, error(a, "create user bob"));
        assertEquals(-67, error(a, "create user public"));
        assertEquals(-53, error(a, "drop user adm"));
        assertEquals(-63, error(a, "grant select on t to nobody"));
        assertEquals(-66, error(a, "grant select on t to adm"));
        assertEquals(-61, error(a, "grant update (nothere) on t to bob"));
        assertEquals(-60, error(a, "grant update (name, name) on t to bob"));
        assertEquals(-65, error(a, "revoke select on t from bob"));
        run(a, "grant select on t to bob");
        assertEquals(-64, error(a, "grant select on t to bob"));

        // bob holds no user privileges, and grants only on tables of his own schema
        DBConnect b = connect("bob", "b");
        assertEquals(-51, error(b, "create user eve"));
        assertEquals(-51, error(b, "drop user adm"));
        assertEquals(-31, error(b, "grant select on adm.t to public"));

        // only a privilege held WITH GRANT OPTION is passed on
        run(a, "create user carol privileges create user with grant option password 'c'");
        run(a, "create user dave privileges create user password 'd'");
        DBConnect c = connect("carol", "c");
        run(c, "create user eve privileges create user");
        DBConnect d = connect("dave", "d");
        assertEquals(-51, error(d, "create user fay privileges create user"));
        run(d, "create user fay");
    }

    @Test
    public void implicitModeLetsOthersReadOnly() throws Exception {
        open("0x1862");
        DBConnect a = connect("adm", "");
        run(a, "create table t (id int)");
        run(a, "insert into t values (1)");
        run(a, "create user bob password 'b'");
        DBConnect b = connect("bob", "b");
        assertEquals("1;", run(b, "select id from adm.t"));
        assertEquals(58, error(b, "insert into adm.t values (2)"));
    }
}
