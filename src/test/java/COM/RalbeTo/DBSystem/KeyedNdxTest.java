package COM.RalbeTo.DBSystem;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Index files kept by DBTable insertBase/updateBase/purgeBase through the indexes its meta
  * chains, searched as DBSystem.postConstraint and testConstraint search them. */
public class KeyedNdxTest extends Scratch {

    DBMetaVariable meta;

    // emp with a unique index on id, an index on boss asc, name desc
    @Before
    public void setUp() throws Exception {
        // The key displacements 11 and 16, and NAME at 1, must match the ID, BOSS and NAME columns
        // in Scratch.
        DBMetaKeyed unique = new DBMetaKeyed(new DBTableId("db", "cat", 9, 2), "", "id.ndx", 512, 14,
            0, 0, null, 1, new KeyDescr[] {new KeyDescr((byte)19, 5, 11, true)}, 1);
        DBMetaKeyed boss = new DBMetaKeyed(new DBTableId("db", "cat", 10, 2), "", "boss.ndx", 512, 24,
            0, 0, null, 0, new KeyDescr[] {new KeyDescr((byte)19, 5, 16, true), new KeyDescr((byte)69, 10, 1, false)}, 1);
        meta = new DBMetaVariable(new DBTableId("db", "cat", 8, 1), "", "emp.tab", 512, 21, 1, 64,
            null, new ColDescr[] {NAME, ID, BOSS}, new DBMeta[] {unique, boss}, 1);
    }

    DBTable open(int opt) throws DBException {
        DBStnt stnt = new DBStnt(session);
        DBTable t = meta.makeTable(stnt, 0);
        // The table is put at the head of its statement before it is opened.
        stnt.head = t;
        t.open(opt);
        return t;
    }

    /** Names of the rows whose first n key columns equal save, in index order. */
    static String scan(KeyedAccess k, DBTable t, int n, Object... key) throws DBException {
        for (int i = 0; i < key.length; i++)
            k.save.putValue(new ValueDescr(k.key[i].type, key[i]), i, 0);
        StringBuffer b = new StringBuffer();
        int ret = k.find(false, n);
        while (ret == 0 && (k.compare(k.save, k, n) & 0x22) != 0) {
            // The tag of the entry locates the row it indexes.
            assertEquals(0, t.fetchBase(k.tag(), false));
            b.append(NAME.getValue(t, true));
            ret = k.next(false);
        }
        return b.toString();
    }

    @Test
    public void insertFindRemoveUnique() throws Exception {
        DBTable t = open(3);
        // head is the first index in the meta's order (id); chain is the second (boss).
        KeyedAccess id = t.head, boss = id.chain;
        assertEquals(0, insert(t, "ann", 1, null));
        assertEquals(0, insert(t, "bob", 2, 1L));
        assertEquals(0, insert(t, "cid", 3, 1L));
        assertEquals(0, insert(t, "dan", 4, 1L));
        assertEquals(0, insert(t, "eve", 5, 2L));
        // a second id 3 is refused, and its entry in no index nor its row stays
        assertEquals(DBSystem.DBDUPLICATE, insert(t, "xxx", 3, 2L));
        // The refused row left no entry under boss 2 either.
        assertEquals("eve", scan(boss, t, 1, 2L));
        // by key, by prefix (name descending), everything from a missing key up
        assertEquals("cid", scan(id, t, 1, 3L));
        // Within boss 1 the names descend.
        assertEquals("dancidbob", scan(boss, t, 1, 1L));
        assertEquals("", scan(id, t, 1, 9L));
        // an entry added before the current one does not move the scan
        boss.save.putValue(new ValueDescr((byte)19, new Long(1)), 0, 0);
        assertEquals(0, boss.find(false, 1));
        // abe, with boss 0, sorts before the current entry, so next still gives cid after dan.
        assertEquals(0, insert(t, "abe", 0, 0L));
        assertEquals(0, boss.next(false));
        assertEquals("cid", boss.getValue((byte)69, 1, 10).toString());
        id.save.putValue(new ValueDescr((byte)19, new Long(-1)), 0, 0);
        // id -1 is absent, so find reports DBKEYGREATER and stands on the next key, abe's 0.
        assertEquals(DBSystem.DBKEYGREATER, id.find(false, 1));
        StringBuffer range = new StringBuffer();
        for (int ret = 0; ret != DBSystem.DBEOF && id.getValue((byte)19, 0, 5).toLong().longValue() <= 3; ret = id.next(false)) {
            t.fetchBase(id.tag(), false);
            range.append(NAME.getValue(t, true));
        }
        assertEquals("abeannbobcid", range.toString());
        // existence checks as constraints make them: the key of the current row, another row
        t.fetchBase(id.tag(), false);
        ValueStack s = new ValueStack();
        assertTrue(DBSystem.testConstraint(s, id, t, null, id));
        boss.save.putValue(new ValueDescr((byte)19, new Long(2)), 0, 0);
        boss.save.putValue(new ValueDescr((byte)69, "eve"), 1, 0);
        // (2, "eve") is held by a row other than tag 0.
        assertTrue(boss.findOther(0));
        id.save.putValue(new ValueDescr((byte)19, new Long(5)), 0, 0);
        assertEquals(0, id.find(false, 1));
        // id 5 belongs only to eve's own row, so no other row holds it.
        assertFalse(id.findOther(id.tag()));
        // an update of a maintained key moves the entry; a purge removes the entries of the row
        boss.mode |= 0x400;
        assertEquals(0, t.fetchRow(t.getTag(), true));
        assertEquals("dan", NAME.getValue(t, true).toString());
        BOSS.putValue(t, new ValueDescr((byte)19, new Long(2)), false);
        assertEquals(0, t.updateBase());
        // dan moved from boss 1 to boss 2 and comes after eve, since names descend.
        assertEquals("evedan", scan(boss, t, 1, 2L));
        assertEquals("cidbob", scan(boss, t, 1, 1L));
        id.save.putValue(new ValueDescr((byte)19, new Long(2)), 0, 0);
        assertEquals(0, id.find(false, 1));
        assertEquals(0, t.fetchBase(id.tag(), true));
        assertEquals(0, t.purgeBase());
        assertEquals("", scan(id, t, 1, 2L));
        // Purging bob removed his entry from both indexes.
        assertEquals("cid", scan(boss, t, 1, 1L));
        t.stnt.remove();
        // Removing the statement must release every resource it took.
        assertTrue(DBSystem.resourceTab.isEmpty());

        // the entries are read back from the index files
        t = open(1);
        // Opened with 1 instead of 3: the entries come from the files written above.
        assertEquals("cid", scan(t.head.chain, t, 1, 1L));
        // a range start in the descending column: (2, "zz") comes before (2, "eve")
        KeyedAccess k = t.head.chain;
        // No row has (2, "zz"). Since names descend, "zz" sorts before "eve", and find stops on
        // eve.
        assertEquals("", scan(k, t, 2, 2L, "zz"));
        assertEquals(DBSystem.DBKEYGREATER, k.find(false, 2));
        assertEquals("eve", k.getValue((byte)69, 1, 10).toString());
        assertEquals("dan", scan(t.head, t, 1, 4L));
        t.stnt.remove();
    }
}
