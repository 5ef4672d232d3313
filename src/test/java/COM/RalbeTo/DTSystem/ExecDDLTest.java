package COM.RalbeTo.DTSystem;

import static COM.RalbeTo.DTSystem.SqlRun.run;
import static org.junit.Assert.assertEquals;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Catalog and DDL through DBConnect as a server session drives it, on a new catalog folder. */
public class ExecDDLTest {

    SqlRun sql;

    @Before
    public void open() throws Exception {
        sql = new SqlRun();
    }

    @After
    public void clean() {
        sql.close();
    }

    /** The error of a statement that must fail: level * 1000 + code (DDL errors are level 5). */
    static int error(DBConnect c, String sql) {
        ServerException e = SqlRun.failure(c, sql);
        // Level 5 with code -39 gives 4961. Dividing by 1000 gives the level back only for codes
        // from 0 to 999.
        return e.level * 1000 + e.flags[0];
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
        DBConnect c = sql.connect();
        // the first connect made the catalog: its tables are described and its level is set
        assertEquals(sql.db.getLevel(), sql.db.getUpgrade());
        // The columns table of definition_schema has 11 column rows, kept in file t2.tab.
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
        // Besides the named indexes, p and q get primary key indexes named after their tables. The
        // foreign key adds f1_q and the unique constraint adds s1_p.
        if (described) assertEquals("q,f1_q;p,p;p,pn;q,q;q,qp;p,s1_p;",
            run(c, "select table_name, index_name from definition_schema.indexes order by index_name"));
        c.commit();
        c.close(false, false);
        // A new session must see the committed rows, the view and the keys.
        c = sql.connect();
        assertEquals("1,uno;2,two;", run(c, "select id, name from p order by id"));
        assertEquals("2,two;", run(c, "select * from v"));
        assertEquals("10,1;", run(c, "select k, pid from q"));
        assertEquals("1", run(c, "delete from p where id = 2"));
        run(c, "drop view v");
        assertEquals(1, error(c, "select * from v") / 1000);
        run(c, "drop index qp");
        // The foreign key is dropped first, or dropping p would be refused as still referenced.
        run(c, "alter table q drop foreign key references p");
        run(c, "drop table p");
        run(c, "drop table q");
        // A statement on an unknown table fails at level 1.
        assertEquals(1, error(c, "select * from p") / 1000);
        if (described) {
            // After the drops, none of adm's objects is left in definition_schema.
            assertEquals("", run(c, "select index_name from definition_schema.indexes"));
            assertEquals("", run(c, "select table_name from definition_schema.tables where table_schema = 'adm'"));
        }
        c.commit();
        c.close(false, false);
    }

    @Test
    public void memoryCatalogWorksWithinItsRun() throws Exception {
        // a server in flash mode keeps the catalog in memory
        sql.flash();
        // job(false) skips the definition_schema checks, since a memory catalog has no rows there.
        job(false);
        // rows of a memory table roll back through the memory log
        DBConnect c = sql.connect();
        run(c, "create table r (id int not null, s varchar(9), primary key (id))");
        run(c, "insert into r values (1, 'a')");
        c.commit();
        // After the commit come an insert, an update and a delete, all undone by the rollback.
        run(c, "insert into r values (2, 'b')");
        run(c, "update r set s = 'x' where id = 1");
        run(c, "delete from r where id = 1");
        assertEquals("2,b;", run(c, "select * from r"));
        c.rollback();
        assertEquals("1,a;", run(c, "select * from r"));
        // The key lookup also finds the restored row, so the primary key index rolled back with
        // the rows.
        assertEquals("1,a;", run(c, "select * from r where id = 1"));
        assertEquals("", run(c, "select * from r where id = 2"));
        c.commit();
        c.close(false, false);
    }

    @Test
    public void ddlErrors() throws Exception {
        DBConnect c = sql.connect();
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
        // A view on p blocks the drop like the foreign key did, with its own code -27.
        assertEquals(5000 - 27, error(c, "drop table p restrict"));
        run(c, "drop table p cascade");
        assertEquals(1, error(c, "select * from v") / 1000);
        c.commit();
        c.close(false, false);
    }

    @Test
    public void ddlReplaysFromTheForwardLog() throws Exception {
        // The log is set before the first connect so the session's statements are written to it.
        File log = sql.forward = File.createTempFile("fwd", ".log");
        try {
            DBConnect c = sql.connect();
            run(c, "create table p (id int not null, name varchar(20), primary key (id))");
            run(c, "insert into p values (1, 'one')");
            run(c, "create view v as select name from p");
            c.commit();
            c.close(false, false);

            // a new catalog gets the statements of the log
            clean();
            // open() makes a fresh SqlRun on a new folder, and the same log is set on it before it
            // connects.
            open();
            sql.forward = log;
            c = sql.connect();
            // Replaying the log brings back the table, its row and the view.
            c.transaction.recover();
            assertEquals("one;", run(c, "select * from v"));
            c.commit();
            c.close(false, false);
        }
        finally {
            // The temp file is deleted even when an assert fails.
            log.delete();
        }
    }
}
