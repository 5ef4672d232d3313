/*
 * Covers users, passwords, GRANT and REVOKE. Each test builds its own SqlRun, some with a mode
 * string, and clean closes it afterwards. A session from sql.connect() does the setup, and
 * sessions of created users check what they may do. run commits after every statement and error
 * rolls back after every refusal, so each step starts from committed state and a refused statement
 * leaves nothing behind. login turns a refused connect into its first flag.
 */
package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.Dbcp.ServerException;

import org.junit.After;
import org.junit.Test;

/** Users, GRANT and REVOKE through DBConnect as a server session drives it, on a new catalog folder. */
public class DTPrivilegeTest {

    /**
     * Each test sets this itself, because tests pass different arguments to SqlRun.
     */
    SqlRun sql;

    @After
    public void clean() {
        sql.close();
    }

    /** The code a refused login gives, 0 when it is let in. */
    int login(String user, String password) {
        try {
            sql.connect(user, password);
            return 0;
        }
        catch (ServerException e) {
            // The first flag carries the refusal: 135 here for a wrong password, 134 once the user
            // is dropped.
            return e.flags[0];
        }
    }

    /** Runs a statement and commits; a query gives its rows, else the update count. */
    static String run(DBConnect c, String sql) throws ServerException {
        try {
            return SqlRun.run(c, sql);
        }
        finally {
            // The commit sits in a finally block, so it runs even when the statement throws, and
            // other sessions such as b see the change.
            c.commit();
        }
    }

    /** The error code of a refused statement, which is rolled back. */
    static int error(DBConnect c, String sql) throws ServerException {
        int code = SqlRun.error(c, sql);
        // Rolling back the failed statement leaves the session free for the next one.
        c.rollback();
        return code;
    }

    @Test
    public void userLifeCycle() throws Exception {
        sql = new SqlRun();
        DBConnect a = sql.connect();
        run(a, "create user bob password 'pw'");
        assertEquals(0, login("bob", "pw"));
        assertEquals(135, login("bob", "px"));
        run(a, "alter user bob set password 'new'");
        // After ALTER USER the old password is refused, and only the new one logs in.
        assertEquals(135, login("bob", "pw"));
        assertEquals(0, login("bob", "new"));
        run(a, "drop user bob");
        assertEquals(134, login("bob", "new"));
    }

    @Test
    public void grantAndRevokeEachKind() throws Exception {
        // Under this mode bob reads nothing of adm.t until granted, unlike the mode in
        // implicitModeLetsOthersReadOnly.
        sql = new SqlRun("0x1864");
        DBConnect a = sql.connect();
        run(a, "create table t (id int not null, name varchar(20), primary key (id))");
        run(a, "insert into t values (1, 'one')");
        run(a, "create user bob password 'b'");
        DBConnect b = sql.connect("bob", "b");

        // bob has to qualify the table with adm, the schema it was created in.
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
        // The grant covers only the name column, so setting id is refused.
        assertEquals(58, error(b, "update adm.t set id = 5 where id = 1"));
        run(a, "revoke update on t from bob");
        assertEquals(58, error(b, "update adm.t set name = 'one' where id = 1"));
        // the revoke took the column rows too: an update granted again holds for every column
        run(a, "grant update on t to bob");
        // Row 2 becomes row 3, which the delete under PUBLIC removes; row 1, renamed to uno, is
        // all that remains at the end.
        assertEquals("1", run(b, "update adm.t set id = 3 where id = 2"));
        run(a, "revoke update on t from bob");

        assertEquals(58, error(b, "delete from adm.t where id = 2"));
        // A grant to public reaches bob without naming him.
        run(a, "grant delete on t to public");
        assertEquals("1", run(b, "delete from adm.t where id = 3"));
        run(a, "revoke delete on t from public");
        assertEquals(58, error(b, "delete from adm.t where id = 1"));

        assertEquals("1,uno;", run(a, "select id, name from t"));
    }

    @Test
    public void refusedPaths() throws Exception {
        sql = new SqlRun();
        DBConnect a = sql.connect();
        run(a, "create table t (id int, name varchar(20))");
        run(a, "create user bob password 'b'");
        // Each refusal has its own code: a user that exists, the name public, dropping adm, an
        // unknown grantee, granting to adm, an unknown column, a repeated column, revoking what
        // was never granted, and granting twice.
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
        DBConnect b = sql.connect("bob", "b");
        assertEquals(-51, error(b, "create user eve"));
        assertEquals(-51, error(b, "drop user adm"));
        // adm.t is outside bob's schema, so even a grant to public is refused.
        assertEquals(-31, error(b, "grant select on adm.t to public"));

        // only a privilege held WITH GRANT OPTION is passed on
        run(a, "create user carol privileges create user with grant option password 'c'");
        run(a, "create user dave privileges create user password 'd'");
        DBConnect c = sql.connect("carol", "c");
        run(c, "create user eve privileges create user");
        DBConnect d = sql.connect("dave", "d");
        // dave holds create user without grant option, so he may create fay but not pass the
        // privilege on.
        assertEquals(-51, error(d, "create user fay privileges create user"));
        run(d, "create user fay");
    }

    @Test
    public void implicitModeLetsOthersReadOnly() throws Exception {
        // Under this mode bob reads adm.t with no grant but still cannot insert.
        sql = new SqlRun("0x1862");
        DBConnect a = sql.connect();
        run(a, "create table t (id int)");
        run(a, "insert into t values (1)");
        run(a, "create user bob password 'b'");
        DBConnect b = sql.connect("bob", "b");
        assertEquals("1;", run(b, "select id from adm.t"));
        assertEquals(58, error(b, "insert into adm.t values (2)"));
    }
}
