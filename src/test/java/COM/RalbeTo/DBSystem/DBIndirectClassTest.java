/*
 * Checks that DBIndirectClass builds an instance of a named Loadable class for a session only
 * while the session's catalog allows the mode given to it, and that invokeDB passes its argument
 * to that instance. Loaded keeps the arguments passed to init and echoes the argument of invokeDB.
 * A catalog is locked in a temporary folder and attached to the session through a ServerCtl.
 * makeInstance is then tried before attaching, after attaching, with an unknown class and after
 * setUpgrade. The finally block unlocks the catalog and removes its header file and the folder.
 */
package COM.RalbeTo.DBSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import COM.RalbeTo.Dbcp.Adm.AdmDatabaseDisk;
import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.Administrator;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/** Classes loaded by name for a session, as the feature modes of its catalog allow. */
public class DBIndirectClassTest {

    public static class Loaded implements Loadable {
        Object[] args;
        public void init(Object[] a) { args = a; }
        public Object invokeDB(Object x) throws DBException {
            // Gives the test a way to see a DBException come back through invokeDB.
            if (x == null) throw new DBException(DBException.DBCHECK, "null");
            return x;
        }
    }

    @Test
    public void gatedBySessionCatalog() throws Exception {
        File dir = Files.createTempDirectory("ind").toFile();
        AdmDatabaseDisk db = new AdmDatabaseDisk();
        try {
            db.lock(dir, "c", "//localhost:1");
            Object[] args = {"a"};
            DBIndirectClass upgrade = new DBIndirectClass(Loaded.class.getName(), DBSession.MODE_UPGRADE_DATABASE);
            DBSession session = new DBSession();
            // The session has no control and so no catalog yet, so no instance is made.
            assertNull(upgrade.makeInstance(session, args));

            ServerCtl control = new ServerCtl(new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0],
                null, null, new Properties()), "", 1L, null);
            control.setCatalog(db, null);
            session.control = control;
            // init receives the same array given to makeInstance.
            Loaded loaded = (Loaded) upgrade.makeInstance(session, args);
            assertSame(args, loaded.args);
            assertNull(new DBIndirectClass("COM.RalbeTo.DBSystem.NoSuchClass", DBSession.MODE_DDL).makeInstance(session, args));
            // Setting the upgrade level to the current level turns off the upgrade mode, so
            // makeInstance returns null again.
            db.setUpgrade(db.getLevel());
            assertNull(upgrade.makeInstance(session, args));

            assertEquals("v", upgrade.invokeDB(loaded, new Object[] {"v"}));
            try {
                upgrade.invokeDB(loaded, new Object[] {null});
                fail();
            }
            catch (DBException e) {
                assertEquals(DBException.DBCHECK, e.getException());
            }
        }
        finally {
            db.unlock();
            new File(dir, "catalog.header").delete();
            // File.delete on a folder only succeeds once the folder is empty, hence the header is
            // removed first.
            dir.delete();
        }
    }
}
