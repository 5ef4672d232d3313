package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.Catalog;
import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBTransaction;
import COM.RalbeTo.Dbcp.Adm.AdmDatabase;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDatabaseFlash;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.ClassCtl;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.LinkMessage;
import COM.RalbeTo.Dbcp.MetaTypes;
import COM.RalbeTo.Dbcp.ProxyDatabase;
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
    AdmDatabase db;

    /** The catalog the sessions connect to and its name. */
    Catalog served;
    String name = "c";
    Administrator adm;
    DBConnect open;

    /** Roll forward log the sessions write to, null for none. */
    File forward;

    /** Log of the database the sessions undo their changes from, null for none. */
    File undo;

    /** The control of a server session: the one catalog of the test. */
    class Ctl implements CtlInterface {
        public Object getCatalog(String name) {
            if (!served.isCatalog(name)) return null;
            ServerCtl control = new ServerCtl(adm, "", 1L, null) {
                public Object setLogLock(DBTransaction trans, long timeout) {
                    // as a server session does while a forward log is kept
                    if (forward != null) trans.attachLog(forward, 0x4200, 0, false);
                    if (undo != null) trans.attachLog(undo, 0x2100, 0, false);
                    return super.setLogLock(trans, timeout);
                }
            };
            control.setCatalog(served, null);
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
        AdmDatabaseDisk disk = new AdmDatabaseDisk();
        disk.lock(dir, "c", "//localhost:1");
        served = db = disk;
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
        c.connect(new Ctl(), null, name, "adm", "", "", "", 0L);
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
        job(true);
    }

    /**
     * DDL and rows of one session, seen by the next one, then dropped. A described catalog has
     * the rows of definition_schema; a memory catalog has none.
     */
    void job(boolean described) throws Exception {
        DBConnect c = connect();
        // the first connect made the catalog: its tables are described and its level is set
        assertEquals(db.getLevel(), db.getUpgrade());
        if (described) assertEquals("t2.tab,11;", run(c, "select file_name, count(*) from definition_schema.tables t, "
            + "definition_schema.columns c where t.table_name = 'columns' and c.table_name = t.table_name "
            + "group by file_name"));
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
        if (described) assertEquals("q,f1_q;p,p;p,pn;q,q;q,qp;p,s1_p;",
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
        if (described) {
            assertEquals("", run(c, "select index_name from definition_schema.indexes"));
            assertEquals("", run(c, "select table_name from definition_schema.tables where table_schema = 'adm'"));
        }
        c.commit();
        c.close(false, false);
    }

    @Test
    public void memoryCatalogWorksWithinItsRun() throws Exception {
        // a server in flash mode keeps the catalog in memory
        db.unlock();
        Properties p = new Properties();
        p.setProperty("mode", "flash");
        adm = new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null, p);
        db = new AdmDatabaseFlash();
        db.init(adm, dir, 0, 0L, false);
        undo = db.lockDatabase("//localhost:1");
        // served under the catalog name the first user is given
        name = new DBConnect().catalogName;
        served = new ProxyDatabase(db) {
            public String getCatalogName() { return name; }
        };
        job(false);
        // rows of a memory table roll back through the memory log
        DBConnect c = connect();
        run(c, "create table r (id int not null, s varchar(9), primary key (id))");
        run(c, "insert into r values (1, 'a')");
        c.commit();
        run(c, "insert into r values (2, 'b')");
        run(c, "update r set s = 'x' where id = 1");
        run(c, "delete from r where id = 1");
        assertEquals("2,b;", run(c, "select * from r"));
        c.rollback();
        assertEquals("1,a;", run(c, "select * from r"));
        assertEquals("1,a;", run(c, "select * from r where id = 1"));
        assertEquals("", run(c, "select * from r where id = 2"));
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
        // a view on the table: refused unless cascaded, which drops the view too
        run(c, "create view v as select id from p");
        assertEquals(5000 - 27, error(c, "drop table p restrict"));
        run(c, "drop table p cascade");
        assertEquals(1, error(c, "select * from v") / 1000);
        c.commit();
        c.close(false, false);
    }

    @Test
    public void ddlReplaysFromTheForwardLog() throws Exception {
        File log = forward = File.createTempFile("fwd", ".log");
        try {
            DBConnect c = connect();
            run(c, "create table p (id int not null, name varchar(20), primary key (id))");
            run(c, "insert into p values (1, 'one')");
            run(c, "create view v as select name from p");
            c.commit();
            c.close(false, false);

            // a new catalog gets the statements of the log
            clean();
            open();
            c = connect();
            c.transaction.recover();
            assertEquals("one;", run(c, "select * from v"));
            c.commit();
            c.close(false, false);
        }
        finally {
            log.delete();
        }
    }
}
