package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.DBConnect;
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
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Catalog and DDL through DBConnect as a server session drives it, on a new catalog folder. */
public class ExecDDLTest {

    File dir;
    AdmDatabaseDisk db;
    Administrator adm;
    DBConnect open;

    /** The control of a server session: the one catalog of the test. */
    class Ctl implements CtlInterface {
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

    @Before
    public void open() throws Exception {
        dir = Files.createTempDirectory("ddl").toFile();
        db = new AdmDatabaseDisk();
        db.lock(dir, "c", "//localhost:1");
        adm = new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null, new Properties());
    }

    @After
    public void clean() {
        // a failed test leaves no session that holds locks
        if (open != null)
            try {
                open.close(true, true);
            }
            catch (ServerException e) {
            }
        db.unlock();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }

    DBConnect connect() throws ServerException {
        DBConnect c = new DBConnect();
        c.connect(new Ctl(), null, "c", "adm", "", "", "", 0L);
        open = c;
        return c;
    }

    /** Runs a statement; a query gives its rows, one line each, else the update count. */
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
        }
    }

    /** The error of a statement that must fail: level * 1000 + code (DDL errors are level 5). */
    static int error(DBConnect c, String sql) {
        try {
            run(c, sql);
        }
        catch (ServerException e) {
            return e.level * 1000 + e.flags[0];
        }
        fail(sql);
        return 0;
    }

    @Test
    public void tablesIndexesViewsAndRowsLastAcrossSessions() throws Exception {
        DBConnect c = connect();
        run(c, "create table p (id int not null, name varchar(20), primary key (id), unique (name))");
        run(c, "create table q (k int not null, pid int, primary key (k), foreign key (pid) references p (id))");
        run(c, "create index qp on q (pid)");
        run(c, "create unique index pn on p (name, id)");
        assertEquals("1", run(c, "insert into p values (1, 'one')"));
        assertEquals("1", run(c, "insert into p values (2, 'two')"));
        assertEquals("1", run(c, "insert into q values (10, 1)"));
        run(c, "create view v as select id, name from p where id > 1");
        assertEquals("2,two;", run(c, "select id, name from v"));
        assertEquals("1", run(c, "update p set name = 'uno' where id = 1"));
        run(c, "reindex pn");
        assertEquals("q,f1_q;p,p;p,pn;q,q;q,qp;p,s1_p;",
            run(c, "select table_name, index_name from definition_schema.indexes order by index_name"));
        c.commit();
        c.close(false, false);
        c = connect();
        assertEquals("1,uno;2,two;", run(c, "select id, name from p order by id"));
        assertEquals("2,two;", run(c, "select * from v"));
        assertEquals("10,1;", run(c, "select k, pid from q"));
        assertEquals("1", run(c, "delete from p where id = 2"));
        run(c, "drop view v");
        assertEquals(1, error(c, "select * from v") / 1000);
        run(c, "drop index qp");
        run(c, "alter table q drop foreign key references p");
        run(c, "drop table p");
        run(c, "drop table q");
        assertEquals(1, error(c, "select * from p") / 1000);
        assertEquals("", run(c, "select index_name from definition_schema.indexes"));
        assertEquals("", run(c, "select table_name from definition_schema.tables where table_schema = 'adm'"));
        c.commit();
        c.close(false, false);
    }

    @Test
    public void ddlErrors() throws Exception {
        DBConnect c = connect();
        run(c, "create table p (id int not null, primary key (id))");
        run(c, "create table q (k int, pid int, foreign key (pid) references p (id))");
        // duplicate table, unknown column, table still referenced
        assertEquals(5000 - 39, error(c, "create table p (x int)"));
        assertEquals(5000 - 20, error(c, "create index px on p (nothere)"));
        assertEquals(5000 - 21, error(c, "drop table p restrict"));
        // the failed statements left the tables as they were
        assertEquals("1", run(c, "insert into p values (1)"));
        assertEquals("1", run(c, "insert into q values (2, 1)"));
        run(c, "drop table q");
        run(c, "drop table p restrict");
        c.commit();
        c.close(false, false);
    }
}
