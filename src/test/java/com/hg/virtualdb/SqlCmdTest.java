/*
 * Tests the SqlCmd console end to end by starting it as a separate JVM in a temporary working
 * folder, feeding it a whole script of statements on standard input, and checking the printed
 * text. run builds that process, gathers its merged output and collapses runs of spaces, so
 * assertions compare tables as single-spaced rows. assertHas and count then search that text.
 * Tests that call run more than once rely on the later process, started in the same folder,
 * finding the databases the earlier one created.
 */
package com.hg.virtualdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the console as its user does: a new JVM in a working folder, statements on its input.
 */
public class SqlCmdTest {

    /**
     * Each test gets a fresh folder, so a database created in one test never reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run(File dir, String script) throws Exception {
        // Runs the java binary of the JVM running the test, with the same class path, so the child
        // loads the same SqlCmd classes and dependencies.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.hg.virtualdb.SqlCmd");
        // Every call for one test passes the same folder, which is what lets the persistence tests
        // see a database created by an earlier run.
        pb.directory(dir);
        // Error text is merged into the one stream that is read, so refusals and errors appear in
        // order with the rows, and only one pipe has to be drained.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        in.write(script.getBytes());
        // Closing the input ends the console's stream once the script is used up, so a console
        // still reading cannot wait forever.
        in.close();
        // The whole output is read to end of stream before waitFor, so the child never stalls
        // writing to a full pipe.
        InputStream out = p.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = out.read(b)) > 0) buf.write(b, 0, n);
        // Fails if the console takes longer than 60 seconds; exit code 0 is required even for
        // scripts with failing statements, whose errors show up only in the output.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // table cells are padded: fold the padding so rows read "| a | b |"
        return buf.toString().replaceAll(" +", " ");
    }

    private String run(String script) throws Exception {
        return run(tmp.getRoot(), script);
    }

    private static void assertHas(String out, String text) {
        // The failure message carries the whole output, so a mismatch shows what the console
        // actually printed.
        assertTrue("expected [" + text + "] in:\n" + out, out.indexOf(text) >= 0);
    }

    private static int count(String out, String text) {
        int c = 0;
        // Each search restarts one character past the previous match, so overlapping matches
        // count: count("aaa", "aa") is 2. No match gives 0.
        for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1)) c++;
        return c;
    }

    @Test
    public void connectRefusesAWrongPasswordThenConnectsAndExits() throws Exception {
        // The second disconnect finds no open connection, which is what prints 未连接到数据库.
        String out = run("connect hg/wrong@$RAM;\nconnect hg/hg@$RAM;\ndisconnect;\ndisconnect;\nexit;\n");
        assertHas(out, "hgsql>");
        assertHas(out, "用户名或口令错误");
        assertHas(out, "已连接到 $RAM");
        assertHas(out, "已断开连接");
        assertHas(out, "未连接到数据库");
        assertHas(out, "已退出");
    }

    @Test
    public void tablesWithConstraintsAndQueries() throws Exception {
        // The three inserts after Cid's are each rejected, by the primary key, the check and the
        // foreign key in turn, so the later results see only Ann, Bob and Cid.
        String out = run("connect hg/hg@$RAM;\n"
                + "create table dept (id int primary key, name varchar(20) not null unique);\n"
                + "create table emp (id int primary key, name varchar(20), dept_id int references dept(id), salary double check (salary > 0));\n"
                + "insert into dept values (1, 'RD');\n"
                + "insert into dept values (2, 'Sales');\n"
                + "insert into emp values (1, 'Ann', 1, 100);\n"
                + "insert into emp values (2, 'Bob', 1, 200);\n"
                + "insert into emp values (3, 'Cid', 2, 150);\n"
                + "insert into dept values (1, 'Dup');\n"
                + "insert into emp values (9, 'Bad', 1, -5);\n"
                + "insert into emp values (8, 'NoDept', 77, 10);\n"
                + "select dept_id, sum(salary) total from emp group by dept_id order by dept_id;\n"
                + "select e.name, d.name dname from emp e join dept d on e.dept_id = d.id where d.name = 'Sales';\n"
                + "select name from emp order by name desc limit 1,2;\n"
                + "update emp set salary = 300 where id = 2;\n"
                + "delete from emp where id = 3;\n"
                + "alter table emp add age int;\n"
                + "select * from emp;\n"
                + "create table pay as select name, abs(salary), id + 1 from emp where id = 2;\nselect * from pay;\n"
                + "drop table emp;\n"
                + "select * from emp;\n"
                + "exit;\n");
        assertHas(out, "违反唯一约束DEPT_PRIMARY1");
        assertHas(out, "违反检查约束 EMP_CHECK");
        assertHas(out, "违反外键约束 EMP_FOREIGN");
        // Department 1 sums Ann 100 and Bob 200 to 300, department 2 has Cid's 150; the update to
        // Bob runs only after this query.
        assertHas(out, "| 1 | 300 |\n| 2 | 150 |");
        assertHas(out, "| Cid | Sales |");
        // Names descending are Cid, Bob, Ann; limit 1,2 skips one row and keeps two, and the "+"
        // shows the table ends after Ann.
        assertHas(out, "| Bob |\n| Ann |\n+");
        // The column added by alter table comes last in select *.
        assertHas(out, "| ID | NAME | DEPT_ID | SALARY | AGE |");
        assertHas(out, "| 2 | Bob | 1 | 300");
        // unaliased expressions of CREATE TABLE ... AS SELECT keep their values
        assertHas(out, "| NAME | ABS(SALARY) | ID + 1 |");
        // Only Bob has id 2: abs of his updated salary prints as 300.0 and id + 1 gives 3.
        assertHas(out, "| Bob | 300.0 | 3 |");
        // Cid shows only in the join result, because the limit skips him and the delete removes
        // him before select *.
        assertEquals(1, count(out, "| Cid"));
        // The last error is printed after the last AGE header, so the select on the dropped table
        // fails.
        assertTrue(out, out.lastIndexOf("执行出错") > out.lastIndexOf("AGE"));
    }

    @Test
    public void droppingAColumnKeepsTheColumnWhoseNameItExtends() throws Exception {
        // name is a prefix of name2, so dropping name2 must not take name with it.
        String out = run("connect hg/hg@$RAM;\ncreate table t (name varchar(9), name2 int);\n"
                + "insert into t values ('a', 1);\nalter table t drop name2;\nselect * from t;\nexit;\n");
        assertHas(out, "| NAME |\n");
        assertHas(out, "| a |\n+");
    }

    @Test
    public void scriptBlocksAndTransactions() throws Exception {
        // :x and :i put the block variable's current value into the SQL statement.
        String out = run("connect hg/hg@$RAM;\n"
                + "create table t (id int, v varchar(20));\n"
                + "begin x := 1; while x <= 2 loop insert into t values (:x, 'w'); x := x + 1; end loop; end;\n"
                + "begin x := 5; if x > 3 then insert into t values (:x, 'big'); else insert into t values (:x, 'small'); end if; end;\n"
                + "begin for i in 1..2 loop insert into t values (:i, 'for'); end loop; end;\n"
                + "begin raise 'boom'; end;\n"
                + "begin raise 'boom'; exception insert into t values (99, 'caught'); end;\n"
                + "alter session set autocommit false;\n"
                + "insert into t values (100, 'x');\n"
                + "rollback;\n"
                + "insert into t values (101, 'y');\n"
                + "commit;\n"
                + "alter session set autocommit true;\n"
                + "select * from t order by id;\n"
                + "exit;\n");
        // The first raise has no exception part, so its message is reported as an error; the
        // second is caught and its handler inserts row 99.
        assertHas(out, "执行出错：boom");
        // The while loop runs for x = 1 and 2, then stops when x reaches 3.
        assertEquals(2, count(out, "| w |"));
        // x is 5, so only the then branch inserts.
        assertHas(out, "| 5 | big |");
        assertEquals(2, count(out, "| for |"));
        assertHas(out, "| 99 | caught |");
        assertHas(out, "| 101 | y |");
        // Row 100 was inserted with autocommit off and then rolled back; row 101 was committed.
        assertEquals(0, count(out, "| 100 |"));
    }

    @Test
    public void databasesKeepTablesAndConstraintsAcrossRuns() throws Exception {
        // Connects without a target to create d1, then sets up tables with a foreign key and a
        // check in it.
        run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\n"
                + "create table p (id int primary key, name varchar(20));\n"
                + "create table c (id int primary key, pid int references p(id), amount double check (amount > 0));\n"
                + "insert into p values (1,'one');\ninsert into p values (2,'two');\n"
                + "insert into c values (10,1,5.5);\nexit;\n");
        // A new process that only connects to d1 must still see the rows and constraints the first
        // run created.
        String out = run("connect hg/hg@d1;\nselect p.name, c.amount from p join c on c.pid = p.id;\n"
                + "select * from p;\ninsert into c values (12,1,-1);\nexit;\n");
        assertHas(out, "| one | 5.5 |");
        assertHas(out, "| 1 | one |\n| 2 | two |\n+");
        // The check constraint also survived, rejecting the negative amount.
        assertHas(out, "违反检查约束 C_CHECK");
    }

    @Test
    public void triggersOfAFileDatabaseLastUntilDropped() throws Exception {
        // The trigger is created in the first run and fires in the second, so it too is kept with
        // d1.
        run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\n"
                + "create table emp(id int, name varchar(20));\ncreate table log(msg varchar(40));\n"
                + "create trigger trg for emp as begin insert into log values(new(2)); end;\nexit;\n");
        // Inserts ann while the trigger exists, then drops it.
        run("connect hg/hg@d1;\ninsert into emp values (1, 'ann');\ndrop trigger trg;\nexit;\n");
        String out = run("connect hg/hg@d1;\ninsert into emp values (2, 'bob');\nselect * from log;\nexit;\n");
        // Two log rows per insert, as the later test shows the trigger firing both before and
        // after an insert.
        assertEquals(out, 2, count(out, "| ann |"));
        // After the drop, bob's insert logs nothing.
        assertEquals(0, count(out, "| bob |"));
    }

    @Test
    public void functionsOfEachFamilyThroughTheFunctionMap() throws Exception {
        String out = run("connect hg/hg@$RAM;\n"
                + "create table t (g varchar(5), v int);\n"
                + "insert into t values ('a', 1);\ninsert into t values ('a', 2);\ninsert into t values ('b', 5);\n"
                + "select substr('hello world', 2, 3), length('hello'), trim('  ab  '), lpad('7', 3, '0');\n"
                + "select abs(-3), mod(7,3), sqrt(16);\n"
                + "select year(addday('2024-12-25', 10)), daybetween('2024-03-01','2024-03-15');\n"
                + "select toint('42'), tormb(1234.5), tocnum(123);\n"
                + "select g, count(*), sum(v), max(v) from t group by g order by g;\n"
                + "select abs(-2.5), sum(t.v), hg.t.g from t group by g order by g;\n"
                + "select nosuchfunc(1);\n"
                + "exit;\n");
        // substr counts from 1, so ('hello world', 2, 3) gives "ell"; lpad fills '7' to width 3
        // with zeros.
        assertHas(out, "| ell | 5 | ab | 007 |");
        // sqrt returns a double, so 16 prints as 4.0.
        assertHas(out, "| 3 | 1 | 4.0 |");
        // Ten days after 2024-12-25 is 2025-01-04, so year gives 2025; March 1 to March 15 is 14
        // days.
        assertHas(out, "| 2025 | 14.0 |");
        assertHas(out, "| 42 | 壹仟贰佰叁拾肆元伍角 | 一百二十三 |");
        // Group a has values 1 and 2 (count 2, sum 3, max 2); group b has only 5.
        assertHas(out, "| a | 2 | 3 | 2 |\n| b | 1 | 5 | 5 |");
        // Unaliased expressions are headed by their upper-cased text, while the qualified column
        // hg.t.g is headed by its bare name.
        assertHas(out, "| ABS(-2.5) | SUM(T.V) | G |");
        // The unknown function must be reported as an error.
        assertHas(out, "执行出错");
    }

    @Test
    public void lobsAndFilesInAFolder() throws Exception {
        File files = tmp.newFolder("files");
        Files.write(new File(files, "in.txt").toPath(), "line one\nline two\n".getBytes());
        String f = files.getPath();
        String out = run("connect hg/hg@$RAM;\n"
                + "create table docs (id int, c varchar(40), b varchar(40));\n"
                + "insert into docs values (1, clob('hello'), blob('0a0b0c'));\n"
                + "select clobappend(c,' world'), clobread(c), cloblength(c), blobread(b,1,1) from docs;\n"
                + "select lobtofile(c,'" + f + "/out.txt') from docs;\n"
                + "select filetolob(c,'" + f + "/in.txt'), cloblength(c) from docs;\n"
                + "select * from txtread('" + f + "/in.txt');\n"
                + "exit;\n");
        // clobappend changes the stored clob, so the next columns read "hello world" of length 11;
        // reading one byte at offset 1 gives the blob's second byte.
        assertHas(out, "| hello world | 11 | 0B |");
        // The file written by lobtofile holds the appended text.
        assertEquals("hello world", new String(Files.readAllBytes(new File(files, "out.txt").toPath())));
        // in.txt has two 8-character lines, each ending in a newline, so the loaded clob's length
        // is 18.
        assertHas(out, "| 18 |");
        // txtread returns one row per line of the file.
        assertHas(out, "| line one |\n| line two |");
    }

    @Test
    public void usersRolesAndGrantsAreEnforced() throws Exception {
        String out = run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\n"
                + "create table t(a int primary key, b varchar(10));\ninsert into t values(1,'x');\n"
                + "create user u1 password 'p1';\ncreate role r1;\n"
                + "grant select to role r1 on table_name='T';\ngrant role r1 to u1;\n"
                + "connect u1/p1@d1;\nselect * from hg.t;\ninsert into hg.t values(2,'y');\n"
                + "connect hg/hg@d1;\nrevoke role r1 from u1;\n"
                + "connect u1/p1@d1;\nselect * from hg.t;\n"
                + "connect hg/hg@d1;\ndrop user u1;\nconnect u1/p1@d1;\nexit;\n");
        // u1 reads the table through the role's select grant.
        assertHas(out, "| 1 | x |");
        // The role grants no insert, so u1's insert is refused.
        assertHas(out, "没有对 表:HG.T 的 INSERT 权限");
        // After the revoke, u1 can no longer select either.
        assertHas(out, "没有对 表:HG.T 的 SELECT 权限");
        // The last login refusal comes after the last select refusal, so it belongs to the connect
        // after drop user.
        assertTrue(out, out.lastIndexOf("用户名或口令错误") > out.lastIndexOf("SELECT 权限"));
    }

    @Test
    public void sequencesViewsSynonymsCommentsProceduresAndTriggers() throws Exception {
        String out = run("connect hg/hg@$RAM;\n"
                + "create table emp(id int, name varchar(20), sal double);\n"
                + "insert into emp values (1, 'ann', 100);\ninsert into emp values (2, 'bob', 200);\n"
                + "create sequence sq start 10 increment 5;\ncreate table t2(id int sequence sq, v varchar(5));\n"
                + "insert into t2 (v) values('a');\ninsert into t2 (v) values('b');\nselect currval('sq');\n"
                + "create view rich as select name, sal from emp where sal > 150;\nselect * from rich;\n"
                + "create synonym staff for emp;\nselect name from staff where id = 1;\n"
                + "comment on table hg.emp is 'employees';\nselect * from sys.comment;\n"
                + "create procedure dbl(a int) return int as begin x := :a * 2; return :x; end;\nselect dbl(21);\n"
                + "create table log(msg varchar(40));\n"
                + "create trigger trg for emp as begin insert into log values(:type || ' ' || new(2)); end;\n"
                + "insert into emp values (3, 'cy');\nselect * from log;\n"
                + "exit;\n");
        // The sequence starts at 10 and steps by 5, so the two inserts take 10 and 15 and currval
        // gives 15.
        assertHas(out, "| 15 |");
        // Only bob's salary is above 150, so the view returns only his row.
        assertHas(out, "| bob | 200.0 |");
        assertHas(out, "| ann |");
        assertHas(out, "| TABLE | HG.EMP | employees |");
        assertHas(out, "| 42 |");
        // The trigger fires twice per insert, first with type BEFORE_INSERT, then with
        // AFTER_INSERT; new(2) is the inserted name.
        assertHas(out, "| BEFORE_INSERT cy |\n| AFTER_INSERT cy |");
    }

    @Test
    public void aMinusSignAfterAProductAndASubqueryBesideAnAggregate() throws Exception {
        String out = run("connect hg/hg@$RAM;\ncreate table t (v int);\ninsert into t values (2);\ninsert into t values (5);\n"
                + "select sum(v) * -1, (select max(v) from t) from t;\nexit;\n");
        // sum(v) is 2 + 5 = 7, times -1 gives -7; the subquery's max is 5.
        assertHas(out, "| -7 | 5 |");
    }

    @Test
    public void rowGrantsAdmitTheRowsTheirConditionAllows() throws Exception {
        String out = run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\n"
                + "create table t(a int primary key, b varchar(10));\ncreate user u1 password 'p1';\n"
                + "grant select,insert to u1 on table_name='T';\ngrant insert@hg.t to u1 on a > 0;\n"
                + "connect u1/p1@d1;\ninsert into hg.t values(5,'ok');\ninsert into hg.t values(-1,'no');\n"
                + "select * from hg.t;\nexit;\n");
        assertHas(out, "| 5 | ok |");
        // The row grant's condition a > 0 admits 5 and rejects -1.
        assertEquals(0, count(out, "| -1 | no |"));
    }

    @Test
    public void alterViewGrantAdmitsTheAlter() throws Exception {
        String out = run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\n"
                + "create table t(a int primary key);\ncreate view v as select a from t;\ncreate user u1 password 'p1';\n"
                + "grant alter_view to u1 on view_name='V';\nconnect u1/p1@d1;\nalter view hg.v as select a, a from hg.t;\nexit;\n");
        assertEquals(0, count(out, "执行出错"));
    }

    @Test
    public void aSelectxOperandMakesTheWholeSetResultXml() throws Exception {
        String out = run("connect hg/hg@$RAM;\ncreate table t (a int);\ninsert into t values (1);\n"
                + "select a from t union selectx a from t;\nselectx 'a' xml from t union all select 'b' xml from t;\nexit;\n");
        assertEquals(0, count(out, "执行出错"));
    }

    @Test
    public void dropDatabaseInsideADatabaseIsRefused() throws Exception {
        String out = run("connect hg/hg;\ncreate database d1;\nconnect hg/hg@d1;\ndrop database d1;\nexit;\n");
        // Dropping a database is refused while connected to a database.
        assertHas(out, "执行出错：数据库 D1 只能在管理连接");
    }

    @Test
    public void txtqrySplitsEveryRecordOfALine() throws Exception {
        File f = tmp.newFile("q.txt");
        Files.write(f.toPath(), "a,1;b,2;c,3\n".getBytes());
        String out = run("connect hg/hg@$RAM;\nselect * from txtqry('" + f.getPath() + "', ';', ',');\nexit;\n");
        // ';' splits the single line into three records and ',' splits each record into two
        // fields.
        assertHas(out, "| a | 1 |\n| b | 2 |\n| c | 3 |\n+");
    }

    @Test
    public void exitWithoutConditionEndsALoop() throws Exception {
        String out = run("connect hg/hg@$RAM;\ncreate table t (id int);\n"
                + "begin x := 1; loop insert into t values (:x); x := x + 1; if x > 2 then exit; end if; end loop; end;\n"
                + "select * from t;\nexit;\n");
        // The bare exit runs once x reaches 3, after rows 1 and 2 have been inserted.
        assertHas(out, "| 1 |\n| 2 |\n+");
    }

    @Test
    public void unionOfBracketedQueries() throws Exception {
        String out = run("connect hg/hg@$RAM;\ncreate table t (id int);\n"
                + "insert into t values (1);\ninsert into t values (2);\ninsert into t values (3);\n"
                + "(select id from t where id = 1) union (select id from t where id = 3);\nexit;\n");
        assertHas(out, "| 1 |\n| 3 |\n+");
    }

    @Test
    public void cubeOfFourColumnsHasEveryGroupingSet() throws Exception {
        // A cube of four columns has 2^4 = 16 grouping sets.
        String out = run("connect hg/hg@$RAM;\ncreate table c (a varchar(5), b varchar(5), c varchar(5), d varchar(5), n int);\n"
                + "insert into c values ('a1', 'b1', 'c1', 'd1', 1);\ninsert into c values ('a1', 'b1', 'c2', 'd1', 2);\n"
                + "select a, b, d, sum(n) from c group by cube(a, b, c, d);\nexit;\n");
        // the grouping set (a, b, d) adds both rows up
        assertHas(out, "| a1 | b1 | d1 | 3 |");
    }

    @Test
    public void constraintOfAnUnqualifiedTableIsDisabledAndEnabled() throws Exception {
        String out = run("connect hg/hg@$RAM;\ncreate table t (id int check (id > 0));\n"
                + "alter table t disable constraint T_CHECK1;\ninsert into t values (-1);\n"
                + "alter table t enable constraint T_CHECK1;\ninsert into t values (-2);\nselect * from t;\nexit;\n");
        // -1 was inserted while the check was disabled; once it is enabled, -2 is rejected. Only
        // spaces are collapsed, so the dashed border keeps its width.
        assertHas(out, "| ID |\n+----+\n| -1 |\n+");
        assertHas(out, "违反检查约束 T_CHECK1");
    }

    @Test
    public void addtaskRunsItsExpressionOnTheConnectionLater() throws Exception {
        // The sleep gives the task time to run on the connection before the select.
        String out = run("connect hg/hg@$RAM;\ncreate table t (id int);\n"
                + "select addtask('execute(''insert into t values (7)'')');\n"
                + "select evaljava('Thread.sleep(2000)');\nselect * from t;\nexit;\n");
        assertHas(out, "| 7 |\n+");
    }

    @Test
    public void disconnectStopsTheConnectionsTasks() throws Exception {
        String out = run("connect hg/hg@$RAM;\ncreate table t (id int);\n"
                + "select addtask('execute(''insert into t values (7)'')', curtime(), '1s');\ndisconnect;\n"
                + "connect hg/hg@$RAM;\nselect evaljava('Thread.sleep(2000)');\nexit;\n");
        // The task repeats every second; no 已关闭 text may appear during the two-second wait after
        // the disconnect and reconnect.
        assertEquals(0, count(out, "已关闭"));
    }
}
