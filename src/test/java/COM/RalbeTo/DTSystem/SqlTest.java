/*
 * Runs SQL text through SqlRun.run on a new catalog and compares the flattened result, where
 * values are joined by ',', rows end with ';', the results of a batch are split by '|' and a DML
 * result reads as its update count. Each test gets its own folder, session and committed dept and
 * emp rows from open(), and close() ends the sessions and deletes the folder. Failures are checked
 * through SqlRun.error, which returns flags[0] of the ServerException and fails the test if the
 * statement runs. After each run, SqlRun.into and SqlRun.using hold the descriptions of the last
 * prepared statement.
 */
package COM.RalbeTo.DTSystem;

import static COM.RalbeTo.DTSystem.SqlRun.error;
import static COM.RalbeTo.DTSystem.SqlRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBException;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The statement kinds of the grammar from SQL text through DBConnect, on a new catalog: two
 * tables, dept and emp (emp.dept refers to dept, emp.boss to another emp), with nulls.
 */
public class SqlTest {

    SqlRun sql;
    DBConnect c;

    @Before
    public void open() throws Exception {
        sql = new SqlRun();
        // The session logs in as adm with an empty password, which is why user and current_user
        // read back as adm in expressions().
        c = sql.connect();
        run(c, "create table dept (id int not null, name varchar(20), primary key (id))");
        run(c, "create table emp (id int not null, name varchar(20), dept int, salary decimal(8,2), "
            + "boss int, hired date, primary key (id), foreign key (dept) references dept (id))");
        // Three inserts in one batch give three results, each an update count of 1.
        assertEquals("1|1|1", run(c, "insert into dept values (1, 'sales'); insert into dept values (2, 'dev'); "
            + "insert into dept values (3, 'empty')"));
        run(c, "insert into emp values (1, 'ann', 1, 5000.00, null, date '2001-01-15')");
        run(c, "insert into emp values (2, 'bob', 1, 3000.50, 1, date '2001-03-01')");
        run(c, "insert into emp values (3, 'cid', 2, 4000, 1, date '2002-07-31')");
        run(c, "insert into emp values (4, 'dan', 2, null, 3, date '2002-02-28')");
        // eve has no dept and no hired date, the null rows that the outer join, null predicate and
        // group-by checks count on.
        run(c, "insert into emp (id, name, salary, boss) values (5, 'eve', 2500, 3)");
        // Committing the fixture means any rollback in a test goes back to exactly these rows,
        // which transactions() relies on.
        c.commit();
    }

    @After
    public void close() throws Exception {
        sql.close();
    }

    @Test
    public void queries() throws Exception {
        // DISTINCT folds the two 1s and the two 2s, and eve's null dept sorts first in ascending
        // order.
        assertEquals("null;1;2;", run(c, "select distinct dept from emp order by dept"));
        assertEquals("ann,sales;bob,sales;cid,dev;dan,dev;",
            run(c, "select e.name as n, d.name dn from emp e, dept d where e.dept = d.id order by n"));
        // into now describes the columns of the previous query, so the names read back are its
        // aliases n and dn.
        assertEquals("n 32,dn 32", SqlRun.names(SqlRun.into));
        assertEquals("1,sales,ann;", run(c, "select d.*, e.name from dept d, emp e where d.id = e.dept and e.id = 1"));
        // The inner group counts are null:1, 1:2 and 2:2, and g.n > 1 keeps only depts 1 and 2.
        assertEquals("1,2;2,2;", run(c, "select * from (select dept, count(*) n from emp group by dept) g where g.n > 1"));
        assertEquals("ann,sales;bob,sales;cid,dev;dan,dev;eve,null;",
            run(c, "select e.name, d.name from emp e left outer join dept d on e.dept = d.id"));
        // The {oj ...} escape form works as a plain join, and dan and eve both have boss 3, who is
        // cid.
        assertEquals("dan,cid;eve,cid;",
            run(c, "select e.name, b.name from {oj emp e left outer join emp b on e.boss = b.id} where e.id > 3"));
        // The right join keeps dept 3, which has no employee, with a null name on the emp side.
        assertEquals("ann,sales;bob,sales;cid,dev;dan,dev;null,empty;",
            run(c, "select e.name, d.name from emp e right outer join dept d on e.dept = d.id"));
        // In descending order null goes last, the mirror of its first place at ascending order.
        assertEquals("2,cid;2,dan;1,ann;1,bob;null,eve;", run(c, "select dept, name from emp order by dept desc, name asc"));
        // Columns are ordered by position: within dept 2, 4000.00 comes before the null salary
        // because desc puts null last.
        assertEquals("null,2500.00;1,5000.00;1,3000.50;2,4000.00;2,null;",
            run(c, "select dept, salary from emp order by 1, 2 desc"));
        assertEquals(52, error(c, "select nothere from emp"));
        // a view and a derived table of a join, ordered by a column's name or place
        run(c, "create view rich as select e.name, d.name dname, e.salary from emp e, dept d where e.dept = d.id and e.salary > 3000");
        // The view keeps salaries above 3000, which are ann, bob and cid, because dan's null
        // salary fails the test and eve has no dept to join. The second order puts sales before
        // dev and then sorts by salary within each dept.
        assertEquals("bob,sales,3000.50;cid,dev,4000.00;ann,sales,5000.00;|bob,sales,3000.50;ann,sales,5000.00;cid,dev,4000.00;",
            run(c, "select * from rich order by salary; select * from rich order by dname desc, salary"));
        assertEquals("cid,dev;dan,dev;ann,sales;bob,sales;",
            run(c, "select x.name, x.dname from (select e.name, d.name dname from emp e, dept d where e.dept = d.id) x order by 2"));
    }

    @Test
    public void predicates() throws Exception {
        // AND binds before OR, so (dept 1 and salary > 3000) gives ann and bob (3000.50), and id =
        // 5 adds eve.
        assertEquals("ann;bob;eve;", run(c, "select name from emp where dept = 1 and salary > 3000 or id = 5"));
        assertEquals("cid;dan;", run(c, "select name from emp where not (dept = 1 or dept is null)"));
        // a null salary or dept is neither equal nor unequal
        assertEquals("ann;cid;eve;", run(c, "select name from emp where salary <> 3000.50"));
        // For eve, dept <> 1 is unknown and so is its NOT, so only ann and bob qualify.
        assertEquals("ann;bob;", run(c, "select name from emp where not (dept <> 1)"));
        assertEquals("bob;cid;", run(c, "select name from emp where salary between 3000 and 4500"));
        assertEquals("ann;eve;", run(c, "select name from emp where salary not between 3000 and 4500"));
        assertEquals("ann;cid;", run(c, "select name from emp where id in (1, 3, 7)"));
        // The 7 in the list matches no row and changes nothing for NOT IN here.
        assertEquals("bob;dan;eve;", run(c, "select name from emp where id not in (1, 3, 7)"));
        assertEquals("cid;dan;", run(c, "select name from emp where dept in (select id from dept where name = 'dev')"));
        // The same range is written with the column on either side of the operator and with >=.
        assertEquals("2;3;|3;|2;3;", run(c, "select id from dept where id > 1; select id from dept where 2 < id; "
            + "select id from dept where id >= 2"));
        run(c, "insert into dept values (4, 'a_b'); insert into dept values (5, 'axb')");
        // An unescaped '_' matches any one character, so axb matches too. Both escape forms, the
        // clause and the {escape} brace, make '_' literal.
        assertEquals("a_b;axb;|a_b;|a_b;", run(c, "select name from dept where name like 'a_b'; "
            + "select name from dept where name like 'a!_%' escape '!'; select name from dept where name like 'a$_b' {escape '$'}"));
        assertEquals("bob;cid;eve;", run(c, "select name from emp where name not like '%n'"));
        assertEquals("dan;|eve;", run(c, "select name from emp where salary is null; "
            + "select name from emp where dept is null and hired is null"));
        assertEquals("sales;dev;|empty;a_b;axb;", run(c, "select name from dept d where exists (select * from emp e where e.dept = d.id); "
            + "select name from dept d where not exists (select * from emp e where e.dept = d.id)"));
        // Dept 2 salaries are 4000 and null, so > any keeps only ann (5000). The dept 1 salaries
        // are 5000 and 3000.50, so > some keeps ann and cid. Only ann's 5000 is >= every non-null
        // salary.
        assertEquals("ann;|ann;cid;|ann;", run(c, "select name from emp where salary > any (select salary from emp where dept = 2); "
            + "select name from emp where salary > some (select salary from emp where dept = 1); "
            + "select name from emp where id < 4 and salary >= all (select salary from emp where salary is not null)"));
        // The scalar subquery yields null for eve, who has no dept.
        assertEquals("ann,sales;eve,null;|ann;", run(c, "select name, (select name from dept where id = emp.dept) from emp where id in (1, 5); "
            + "select name from emp where salary = (select max(salary) from emp)"));
        // A scalar subquery that returns more than one row is refused.
        assertEquals(DBException.DBSINGLE, error(c, "select name from emp where id = (select id from emp)"));
    }

    @Test
    public void expressions() throws Exception {
        String one = " from dept where id = 1";
        // 2 + 2 * 3 gives 8 (multiplication first), and bob's 3000.50 / 2 gives 1500.25.
        assertEquals("8,1,1500.25,-2,bob-x;", run(c, "select id + 2 * 3, id - 1, salary / 2, -id, name || '-' || 'x' from emp where id = 2"));
        // Integer 7 / 2 truncates to 3, while 7.0 / 2 keeps the fraction, 3.5.
        assertEquals("2.5,6.0,3,3.5;", run(c, "select 1.5 + 1, 2.0e0 * 3, 7 / 2, 7.0 / 2" + one));
        // cast to char(3) pads '1' with two blanks before the '|', and cast(salary as int) drops
        // the .00.
        assertEquals("1  |,42,5000,2001-01-15;", run(c, "select cast(id as char(3)) || '|', cast('42' as int), "
            + "cast(salary as int), cast(hired as char(10)) from emp where id = 1"));
        // dan's null salary becomes 0.00, and eve's null dept falls through to her boss, 3.
        assertEquals("5000.00,1;3000.50,1;4000.00,2;0.00,2;2500.00,3;", run(c, "select coalesce(salary, 0), coalesce(dept, boss, 99) from emp"));
        // The shorter branch values read back blank-padded ('one ', 'low '), and dan's null salary
        // takes the 'none' branch.
        assertEquals("one ,high;one ,low ;two ,high;two ,none;none,low ;", run(c, "select case dept when 1 then 'one' when 2 then 'two' else 'none' end, "
            + "case when salary > 3500 then 'high' when salary is null then 'none' else 'low' end from emp"));
        assertEquals("2002,7,31,10,30;", run(c, "select extract(year from hired), extract(month from hired), extract(day from hired), "
            + "extract(hour from timestamp '2001-01-01 10:20:30'), extract(second from time '10:20:30') from emp where id = 3"));
        assertEquals("nn,an,ANN,ab;", run(c, "select substring(name from 2), substring(name from 1 for 2), upper(name), lower('AB') from emp where id = 1"));
        // trim leading 'x' from 'xxabx' leaves 'abx', and trailing leaves 'xxab'.
        assertEquals("ab,abx,xxab,ab;", run(c, "select trim('  ab  '), trim(leading 'x' from 'xxabx'), "
            + "trim(trailing 'x' from 'xxabx'), trim(both 'x' from 'xxabx')" + one));
        assertEquals("1,3,3,3;", run(c, "select position('b' in name), char_length(name), character_length('abc'), octet_length('abc') from emp where id = 2"));
        // Jan 31 plus one month comes out as Feb 28, 10:00 plus 90 minutes is 11:30, and Mar 1
        // minus Jan 1 2001 is 31 + 28 = 59 days.
        assertEquals("2001-02-28,2001-02-28,2001-01-01 11:30:00,59,2001-01-25;", run(c, "select date '2001-01-31' + interval '1' month, "
            + "date '2001-03-01' - interval '1' day, timestamp '2001-01-01 10:00:00' + interval '90' minute, "
            + "(date '2001-03-01' - date '2001-01-01') day, hired + interval '10' day from emp where id = 1"));
        assertEquals("adm,adm;", run(c, "select user, current_user from dept where current_date <= current_timestamp "
            + "and current_time is not null and current_date > date '2001-01-01' and id = 1"));
        // 2020 is a leap year, so Feb 1 to Mar 1 is 29 days by timestampdiff.
        assertEquals("SALES,salesx,5,2001-02-03,10:11:12,2001-02-03 10:11:12,3.0,29;", run(c, "select {fn ucase(name)}, {fn concat(name, 'x')}, "
            + "{fn length(name)}, {d '2001-02-03'}, {t '10:11:12'}, {ts '2001-02-03 10:11:12'}, {fn ceiling(2.1)}, "
            + "{fn timestampdiff(SQL_TSI_DAY, {ts '2020-02-01 00:00:00'}, {ts '2020-03-01 00:00:00'})}" + one));
        // a parameter of each wire type
        assertEquals("bob;|cid;|ann;cid;|ann;cid;|bob;|ann;bob;|x-sales,11,10:11:12;|1;", run(c,
            "select name from emp where id = ?; select name from emp where name = ?; select name from emp where salary > ?; "
            + "select name from emp where salary > ?; select name from emp where hired = ?; select name from emp where hired < ?; "
            + "select ? || name, id + ?, cast(? as time)" + one + "; select count(*) from emp where salary is null or salary > ?",
            2, "cid", 3500.5, new BigDecimal("3500.5"), java.sql.Date.valueOf("2001-03-01"), Timestamp.valueOf("2001-03-01 00:00:01"),
            "x-", 10, Time.valueOf("10:11:12"), null));
        // A Long and a Float take the BIGINT and FLOAT paths of SqlRun.value. They match ann by id
        // and bob by salary 3000.5, cid matches by hired date, and 'dev' = 'x' is false.
        assertEquals("ann;bob;cid;", run(c, "select name from emp where id = ? or salary = ? or hired = ? or 'dev' = ?",
            1L, 3000.5f, java.sql.Date.valueOf("2002-07-31"), "x"));
        // using describes the four parameters of the previous statement in order, and none of them
        // has a name.
        assertEquals("null 112,null 176,null 192,null 16", SqlRun.names(SqlRun.using));
        // Division by zero fails the statement with the general error code.
        assertEquals(DBException.DBGENERAL, error(c, "select id / 0" + one));
    }

    @Test
    public void aggregates() throws Exception {
        // count(salary) skips dan's null, giving 4. The sum is 5000 + 3000.50 + 4000 + 2500 =
        // 14500.50, and avg = 14500.50 / 4 = 3625.125, read back to eight places.
        assertEquals("5,4,14500.50,3625.12500000,2500.00,5000.00;", run(c, "select count(*), count(salary), sum(salary), avg(salary), "
            + "min(salary), max(salary) from emp"));
        // The null dept forms a group of its own (eve), and dept 2 sums to 4000.00 because dan's
        // null is skipped.
        assertEquals("null,1,2500.00,eve,null;1,2,8000.50,ann,2001-03-01;2,2,4000.00,cid,2002-07-31;",
            run(c, "select dept, count(*), sum(salary), min(name), max(hired) from emp group by dept"));
        // Both depts 1 and 2 have two rows, but dept 2 has one non-null salary. Only dept 1's
        // 8000.50 sum is above 5000.
        assertEquals("1,2;2,1;|1;", run(c, "select dept, count(salary) from emp group by dept having count(*) > 1; "
            + "select dept from emp group by dept having sum(salary) > 5000"));
        // The distinct depts 1 and 2 give count 2 and sum 3. The distinct bosses 1 and 3 sum to 4,
        // and count(boss) skips ann's null, giving 4.
        assertEquals("2,3;|4,4;", run(c, "select count(distinct dept), sum(distinct dept) from emp; "
            + "select sum(distinct boss), count(boss) from emp"));
        // With no matching row, avg is null and count is 0, still in one row.
        assertEquals("null,0;", run(c, "select avg(salary), count(*) from emp where dept = 9"));
        // Order by the alias s, with the null group's 2500.00 last.
        assertEquals("1,8000.50;2,4000.00;null,2500.00;", run(c, "select dept, sum(salary) s from emp group by dept order by s desc"));
        // the DISTINCT aggregates of a query share one operand
        assertEquals(77, error(c, "select count(distinct dept), sum(distinct boss) from emp"));
    }

    @Test
    public void indexedRanges() throws Exception {
        // a range over the key r.k or the descending index r.d gives the rows it gives over s, which
        // has no index, in any order, and an update of the key within its range moves each row once
        run(c, "create table r (k int not null, d int, primary key (k)); create index rd on r (d desc); "
            + "create table s (k int not null, d int)");
        // Rows k 1..6, where d equals k except for row 6, which has a null d, go to both tables.
        for (int i = 1; i <= 6; i++)
            run(c, "insert into r values (?, ?); insert into s values (?, ?)", i, i < 6 ? i : null, i, i < 6 ? i : null);
        // '#' stands for the column under test. Forms containing " and " take two bounds, 2 and 4,
        // and the rest take one bound, 2.
        String[] where = {"# >= ? and # <= ?", "# between ? and ?", "# > ? and ? > #", "# > ?", "? >= #", "not (# < ?)"};
        for (String[] col : new String[][] {{"k", "d"}, {"d", "k"}})
            for (String w : where)
                for (String o : new String[] {"#", "# desc", col[1]}) {
                    // %s is left for the table name, so the same text runs on s and r. For
                    // example, column k, form '# > ?' and order d give "select k, d from %s where
                    // k > ? order by d".
                    String q = "select k, d from %s where " + (w + " order by " + o).replace("#", col[0]);
                    Object[] bounds = w.contains(" and ") ? new Object[] {2, 4} : new Object[] {2};
                    // The unindexed s gives the expected rows, and the query text is the message
                    // that names any mismatch.
                    assertEquals(q, run(c, String.format(q, "s"), bounds), run(c, String.format(q, "r"), bounds));
                }
        // Five rows with k > 1 move from 2..6 to 12..16, and none is raised twice. k = 1 stays.
        assertEquals("5|1;12;13;14;15;16;", run(c, "update r set k = k + 10 where k > ?; select k from r order by k", 1));
    }

    @Test
    public void setAndRecursiveQueries() throws Exception {
        // UNION drops the duplicate rows, and the result here reads in name order without an ORDER
        // BY.
        assertEquals("ann;bob;cid;dan;dev;empty;eve;sales;", run(c, "select name from emp union select name from dept"));
        // UNION ALL keeps emp's dept values as inserted, duplicates and null included, before the
        // dept ids. Plain UNION leaves null, 1, 2 and 3.
        assertEquals("1;1;2;2;null;1;2;3;|null;1;2;3;", run(c, "select dept from emp union all select id from dept; "
            + "select dept from emp union select id from dept"));
        // The parenthesised union is evaluated as one operand: emp ids 1 and 2, dept ids 2 and 3,
        // and the constant 7.
        assertEquals("1;2;3;7;", run(c, "select id from emp where id < 3 union (select id from dept where id > 1 union select 7 from dept)"));
        assertEquals("sales;eve;empty;dev;", run(c, "select name from emp where id > 4 union select name from dept order by 1 desc"));
        // The walk starts at ann (no boss) at level 1, bob and cid report to 1 at level 2, and dan
        // and eve report to 3 at level 3. The path joins the names with '/'.
        assertEquals("ann,1,/ann;bob,2,/ann/bob;cid,2,/ann/cid;dan,3,/ann/cid/dan;eve,3,/ann/cid/eve;", run(c,
            "select name, level, set.connectByPath(name, '/') from emp start with boss is null connect by boss = prior id"));
        // With prior on boss the walk goes upward, from cid to ann.
        assertEquals("cid,1;ann,2;", run(c, "select name, level from emp start with id = 3 connect by prior boss = id"));
        // A union of a name column with an int column is refused.
        assertEquals(56, error(c, "select name from emp union select id from dept"));
    }

    @Test
    public void dmlAndConstraints() throws Exception {
        run(c, "create table t (k int not null, v varchar(10), primary key (k))");
        // The insert-select adds dept ids plus 10 (11, 12, 13), and the one filtered on id > 7
        // inserts 0 rows.
        assertEquals("1|1|3|0", run(c, "insert into t values (1, 'a'); insert into t (k) values (2); "
            + "insert into t select id + 10, name from dept; insert into t select id, name from dept where id > 7"));
        // Row 1 becomes 101 with 'a!', and the row with null v (k 2) becomes 5.
        assertEquals("3|1|1", run(c, "update t set v = 'z' where k > 10; update t set v = v || '!', k = k + 100 where k = 1; "
            + "update t set k = 5 where v is null"));
        assertEquals("5,null;11,z;12,z;13,z;101,a!;|101,a!;", run(c, "select * from t order by k; select * from t where k = 101"));
        // Three 'z' rows go, k = 99 matches none, and the last delete removes the remaining 5 and
        // 101.
        assertEquals("3|0|2", run(c, "delete from t where v = 'z'; delete from t where k = 99; delete from t"));
        // The BigDecimal parameter goes over the wire as NUMERIC text, and the null goes as a
        // marked VCHAR.
        assertEquals("1", run(c, "insert into emp values (?, ?, ?, ?, ?, ?)", 6, "fay", 2, new BigDecimal("1234.5"), null,
            java.sql.Date.valueOf("2003-04-05")));
        // The Double 99.5 reads back as 99.50 in the decimal(8,2) column.
        assertEquals("1|6,fay,2,99.50,null,2003-04-05;", run(c, "update emp set salary = ? where id = ?; select * from emp where id = 6", 99.5, 6));
        assertEquals(DBException.DBDUPLICATE, error(c, "insert into dept values (2, 'dup')"));
        assertEquals(DBException.DBDUPLICATE, error(c, "update emp set id = 1 where id = 2"));
        assertEquals(DBException.DBNOTNULL, error(c, "insert into dept values (null, 'x')"));
        // Dept 7 does not exist, so the foreign key refuses the insert.
        assertEquals(DBException.DBRESTRICTED, error(c, "insert into emp values (9, 'bad', 7, 1, null, null)"));
        // Dept 1 still has ann and bob referring to it.
        assertEquals(DBException.DBRESTRICTED, error(c, "delete from dept where id = 1"));
        // cid and dan refer to dept 2, so its key can't change.
        assertEquals(DBException.DBRESTRICTED, error(c, "update dept set id = 9 where id = 2"));
        assertEquals(DBException.DBRESTRICTED, error(c, "update emp set dept = 8 where id = 1"));
        // a changed table is not read by a subquery of its own statement
        assertEquals(55, error(c, "delete from emp where salary > (select avg(salary) from emp)"));
        // None of the refused statements left a change. fay from the insert above adds the third
        // 2.
        assertEquals("1;2;3;|null;1;1;2;2;2;", run(c, "select id from dept; select dept from emp order by 1"));
    }

    @Test
    public void transactions() throws Exception {
        // rollback takes a result of its own in the batch, read as 1, and undoes the insert of
        // dept 4.
        assertEquals("1|1|1;2;3;", run(c, "insert into dept values (4, 'ops'); rollback; select id from dept"));
        // The commit makes dept 5 durable, so the following rollback has nothing left to undo.
        assertEquals("1|1|1", run(c, "insert into dept values (5, 'hr'); commit work; rollback work"));
        assertEquals("1|1|hr;", run(c, "update dept set name = 'x' where id = 5; rollback; select name from dept where id = 5"));
        // Deleting dept 1 removes ann and bob, leaving 3. After the rollback the count is 5 again.
        assertEquals("2|3;|1|5;", run(c, "delete from emp where dept = 1; select count(*) from emp; rollback; select count(*) from emp"));
        // a batch stops at its failing statement; what ran before it stays until the rollback
        assertEquals(DBException.DBDUPLICATE, error(c, "insert into dept values (6, 'a'); insert into dept values (6, 'b')"));
        // The first insert of the failed batch, dept 6, is still visible until rollback. Dept 5,
        // committed before, stays.
        assertEquals("1;2;3;5;6;|1|1;2;3;5;", run(c, "select id from dept; rollback; select id from dept"));
        // The delete of 5 and the insert of 7 are committed, while dept 8 is left pending when the
        // session is closed.
        run(c, "delete from dept where id = 5; insert into dept values (7, 'z'); commit; insert into dept values (8, 'y')");
        c.close(true, false);
        c = sql.connect();
        // The new session sees the committed 7 without 5, and does not see the pending 8.
        assertEquals("1;2;3;7;", run(c, "select id from dept"));
        assertTrue(c.rollback());
    }
}
