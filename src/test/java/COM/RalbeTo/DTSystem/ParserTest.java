/*
 * Checks the parser by printing parse trees as one-line strings and comparing them with expected
 * text. open builds a single session and parser that all tests share, and close ends them. parse
 * resets the static name counter before every statement, so generated names and stack references
 * come out the same whatever ran before. It parses with a fresh DTUsing and adds " ?n" when n
 * parameters were collected. check wraps each expected tree in program(sql(...)) and keeps that
 * suffix outside the frame.
 */
package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.DBConnect;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL text through BaseComponent.parser (the entry DTSystem.parse uses) into parse trees, with the
 * parser of the compiler a session on a new catalog keeps.
 */
public class ParserTest {

    /**
     * Static because open and close run once for the whole class, so every test shares this
     * session and parser.
     */
    static SqlRun sql;
    static DBConnect session;
    static BaseComponent parser;

    @BeforeClass
    public static void open() throws Exception {
        sql = new SqlRun();
        session = sql.connect();
        // The cast relies on the session's catalog being a DTSystem.
        parser = ((DTSystem) session.catalog).baseComponent;
    }

    @AfterClass
    public static void close() {
        sql.close();
    }

    /**
     * The tree in one line: node(edges...), names bare, quoted names in quotes, literals as text,
     * stack references as <n>.
     */
    static String tree(Edge e) {
        // An absent edge prints as "-", so a missing child keeps its place in the list.
        if (e == null) return "-";
        switch (e.op) {
            case Edge.NODE: {
                Node n = (Node) e.obj;
                // A nameless node prints as just its parenthesised children.
                StringBuffer b = new StringBuffer(n.name == null ? "" : n.name.trim()).append('(');
                // A node with no edge array prints as name().
                for (int i = 0; n.edge != null && i < n.edge.length; i++)
                    b.append(i > 0 ? "," : "").append(tree(n.edge[i]));
                return b.append(')').toString();
            }
            case Edge.NAME: return (String) e.obj;
            case Edge.QUOTEDNAME: return "\"" + e.obj + "\"";
            case Edge.NULL: return "null";
            case Edge.STKREF: return "<" + e.obj + ">";
            // Any other kind prints its object with String.valueOf, so an int column size such as
            // 10 prints as digits.
            default: return String.valueOf(e.obj);
        }
    }

    static String parse(String sql) throws DTException {
        DTUsing using = new DTUsing();
        // Generated names and stack references count from here.
        SyntaxComponent.uniqueNumber = 0;
        String t = tree(parser.parser(session, using, sql, 3000));
        // For "insert into t (a, b) values (?, ?)" two entries are collected, so the text gets "
        // ?2" appended.
        return using.size() > 0 ? t + " ?" + using.size() : t;
    }

    /** Pairs of statement and expected tree, the tree given without its program(sql( ... )) frame. */
    static void check(String[] cases) throws DTException {
        for (int i = 0; i < cases.length; i += 2) {
            // For "output(...) ?2" the body becomes output(...) and the tail " ?2", which gives
            // program(sql(output(...))) ?2 to compare against.
            int q = cases[i + 1].indexOf(" ?");
            String tail = q < 0 ? "" : cases[i + 1].substring(q);
            String body = q < 0 ? cases[i + 1] : cases[i + 1].substring(0, q);
            // The statement itself is the assertion message, so a failure names the case that
            // broke.
            assertEquals(cases[i], "program(sql(" + body + ")" + tail, parse(cases[i]));
        }
    }

    @Test
    public void statementKinds() throws DTException {
        // The expected trees show the parser's rewrites as well as its structure: IN and > ANY
        // turn into exists over a where with assign, and HAVING moves into the group node.
        check(new String[] {
            "select distinct t.a, u.b from t, u where t.a = u.b and not t.c < u.d",
                "declare(using(distinct(select(from(where(from(t,u),andf(=(qual(t,a),qual(u,b)),not(<(qual(t,c),qual(u,d)))))),qual(t,a),qual(u,b))))))",
            "select a, b from t x left outer join u on x.a = u.b order by a desc, b",
                "declare(using(order(select(from(from(outerjoinleft(alias(t,x),u,=(qual(x,a),qual(u,b))))),a,b),desc(a),b))))",
            "select a, count(*), sum(all b) from t group by a having count(*) > b",
                "declare(using(group(from(from(t)),seq(a),>(countall(),b),a,countall(),sum(b)))))",
            "select a from t union select b from u union all select c from v",
                "declare(using(unionall(union(select(from(from(t)),a),select(from(from(u)),b)),select(from(from(v)),c)))))",
            "select name from emp start with boss is null connect by prior id = boss",
                "declare(using(select(connectby(from(from(emp)),null(boss),=(prior(id),boss)),name))))",
            "select a from (select a from t) x where a > any (select b from u) order by 1",
                "declare(using(order(select(from(where(from(alias(select(from(from(t)),a),x)),exists(where(assign(select(from(from(u)),b),1),>(a,1))))),a),1))))",
            "insert into t (a, b) values (?, ?)",
                "output(using(insert1(select(from(t),a,b),var(1),var(2))))) ?2",
            "insert into t select * from u",
                "output(using(insert2(from(t),select(from(from(u)),')))))",
            "update t set a = ?, b = b + c where a = d",
                "output(using(update(select(where(t,=(a,d)),a,b),null,var(1),+(b,c))))) ?1",
            "delete from t where a in (select b from u)",
                "output(using(delete(where(t,exists(where(assign(select(from(from(u)),b),1),=(a,1))))))))",
            "create table t (a int not null primary key, b varchar(20), c char(3) references u)",
                "ddl(createtable(t,type(a,int,10,-1,1),pk((a)),type(b,character varying,20,-1,0),type(c,char,3,-1,0),fk((c),u,16384)),-1))",
            "create table t (a int, b int, primary key (a), check (a < b))",
                "ddl(createtable(t,type(a,int,10,-1,0),type(b,int,10,-1,0),pk((a)),check(<(a,b))),-1))",
            "drop table t cascade",
                "ddl(droptable(t,1),-1))",
            "create unique index i on t (a asc, b desc)",
                "ddl(createunique(i,t,(a,desc(b))),-1))",
            "drop index i",
                "ddl(dropindex(i),12))",
            "create view v (x, y) as select a, b from t with check option",
                "ddl(createview(v,13,60,assign(check(select(from(from(t)),a,b),1),x,y)),-1))",
            "drop view v",
                "ddl(dropview(v),11))",
            "create user bob password 'x'",
                "ddl(createuser(bob,0,null,x),28))",
            "drop user bob",
                "ddl(dropuser(bob),13))",
            "create class c from 'java.lang.String'",
                "ddl(createclass(c,java.lang.String),38))",
            "drop class c",
                "ddl(dropclass(c),12))",
            "grant select, update (a) on t to bob",
                "ddl(grantprivilege((t),(select,update(a)),(bob)),36))",
            "revoke all privileges on t from bob",
                "ddl(revokeprivilege((t),(all),(bob)),35))",
            "commit work",
                "commit())",
            "rollback",
                "rollback())",
        });
        // Several statements make one program.
        assertEquals("program(sql(commit()),sql(rollback()))", parse("commit; rollback"));
    }

    @Test
    public void odbcEscapes() throws DTException {
        // ODBC escapes become ordinary nodes: fn ucase gives upper, a {d} literal its date text,
        // {fn curdate()} a sys_value node, and a call escape a call node whose result marker
        // counts as var(1).
        check(new String[] {
            "select {fn ucase(a)}, {fn concat(a, b)}, {fn convert(c, SQL_VARCHAR)} from {oj t left outer join u on t.a = u.b}",
                "declare(using(select(from(from(outerjoinleft(t,u,=(qual(t,a),qual(u,b))))),upper(a),concat(a,b),cast(c,char,1,-1)))))",
            "select a from t where d = {d '2001-02-03'} and b like c {escape '!'}",
                "declare(using(select(from(where(from(t),andf(=(d,2001-02-03),elike(b,c,!)))),a))))",
            "select {fn curdate()}, {fn user()} from t",
                "declare(using(select(from(from(t)),sys_value(21,current_date,81),sys_value(11,user,66)))))",
            "{? = call x.y.z(?, ?)}",
                "call(qual(x,y),z,seq(var(2),var(3)),var(1))) ?3",
        });
    }

    @Test
    public void syntaxErrors() {
        // Each error names the offset of the token where the parse stopped.
        String[] cases = {"select a from t t1 t2", "19", "select from t", "7", "select a from t where", "21",
            "create table t (a int,)", "22"};
        // The pairs are a statement and the offset expected in the error.
        for (int i = 0; i < cases.length; i += 2)
            try {
                parse(cases[i]);
                fail(cases[i]);
            } catch (DTException e) {
                // Every case gives 1 as the first flag, and the third flag is the offset: in
                // "select from t" the stop is at 7, where "from" begins.
                assertEquals(cases[i], 1, e.flags()[0]);
                assertEquals(cases[i], Integer.parseInt(cases[i + 1]), e.flags()[2]);
            }
    }
}
