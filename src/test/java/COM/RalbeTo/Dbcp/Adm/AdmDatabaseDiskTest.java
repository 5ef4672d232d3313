/*
 * Exercises catalog.header through Administrator.loadDatabase and removeDatabase, and through
 * AdmDatabaseDisk directly. The tests cover the lock entry written on load and blanked on remove,
 * state and upgrade mode kept across a reopen, a lock left by another address that forces
 * recovery, and a flash catalog that writes nothing to its folder. Each test sets root and dir,
 * and clean() deletes dir's files one level deep, then dir and root.
 */
package COM.RalbeTo.Dbcp.Adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.Catalog;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** A database's header through the Administrator's load and remove of a database. */
public class AdmDatabaseDiskTest {

    File root;
    File dir;

    /**
     * Each call builds a separate Administrator with empty descriptions and options, which stands
     * in for a second server in the lock test.
     */
    static Administrator admin() {
        return new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null, new Properties());
    }

    static String header(File dir) throws Exception {
        // ISO-8859-1 maps every byte to one char, so the contains checks see the header bytes as
        // they are.
        return new String(Files.readAllBytes(new File(dir, "catalog.header").toPath()), "ISO-8859-1");
    }

    @After
    public void clean() {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
        root.delete();
    }

    @Test
    public void newFolderLockStateAndReopen() throws Exception {
        // The db folder does not exist yet, and loadDatabase creates it together with its header.
        dir = new File(root = Files.createTempDirectory("hdr").toFile(), "db");
        Administrator adm = admin();
        AdmDatabase db = adm.loadDatabase("localhost", 8000, 0, dir);
        assertNotNull(db);
        // The lock entry carries the host and port passed to loadDatabase.
        assertTrue(header(dir).contains("lock=//localhost:8000"));
        assertTrue(db.isCatalog(db.getCatalogName()));
        assertFalse(db.isCatalog("other"));
        // a new catalog asks for its upgrade until the level is set
        assertTrue((db.getCatalogMode() & Catalog.MODE_UPGRADE_DATABASE) != 0);
        // The log path is the catalog folder itself.
        assertEquals(dir, db.getPath(Catalog.LOG_PATH));

        // a second server is refused while the first holds the lock
        assertNull(admin().loadDatabase("localhost", 8001, 0, dir));

        // Setting the upgrade to the current level clears the upgrade flag, which the reopen
        // checks.
        db.setUpgrade(db.getLevel());
        assertTrue(db.writeState(Catalog.STATE_SYNC_MASTER | Catalog.STATE_STANDBY));
        String state = db.getStateString();
        // Removing the database blanks the lock value and leaves the key followed by the platform
        // line separator.
        adm.removeDatabase(db, true);
        assertTrue(header(dir).contains("lock=" + System.getProperty("line.separator")));

        Administrator adm2 = admin();
        AdmDatabase again = adm2.loadDatabase("localhost", 8001, 0, dir);
        assertEquals(state, again.getStateString());
        assertEquals(0, again.getCatalogMode() & Catalog.MODE_UPGRADE_DATABASE);
        // a standby takes no SQL updates
        assertEquals(1, again.getMode() & 1);
        adm2.removeDatabase(again, true);
    }

    @Test
    public void staleLockNeedsRecovery() throws Exception {
        dir = root = Files.createTempDirectory("hdr").toFile();
        // The header names catalogs a and b, a lock held by another address, a state with a path
        // as its fifth field, and an option.
        Files.write(new File(dir, "catalog.header").toPath(),
            "catalog=a,b\nlock=//gone:9\nstate=7;0x1;3;4;/fwd\npool.thread=5\n".getBytes("ISO-8859-1"));
        AdmDatabaseDisk db = new AdmDatabaseDisk();
        db.init(admin(), dir, 0, 0L, false);
        try {
            db.lockDatabase("//localhost:8000");
            fail();
        }
        catch (AdmException e) {
            // The header is still read after the refused lock, as the checks below show.
            assertEquals(AdmException.RECOVER_REQUIRED, e.code);
        }
        assertTrue(db.isCatalog("b"));
        assertEquals("5", db.getCatalogOption("pool.thread"));
        // The state string keeps only the first four fields, and the path comes back as the
        // journal forward path.
        assertEquals("7;0x1;3;4", db.getStateString());
        assertEquals(new File("/fwd"), db.getPath(Catalog.JOURNAL_FORWARD_PATH));
        // unlock returns 0 and rewrites the header with the options kept.
        assertEquals(0, db.unlock());
        assertTrue(header(dir).contains("pool.thread=5"));
    }

    @Test
    public void flashNeedsNoHeader() throws Exception {
        dir = root = Files.createTempDirectory("hdr").toFile();
        Properties opts = new Properties();
        opts.setProperty("mode", "flash");
        Administrator adm = new Administrator(0, "localhost", new AdmDescr[0], new AdmDescr[0], null, null, opts);
        AdmDatabase db = adm.loadDatabase("localhost", 8000, 0, dir);
        // In flash mode any catalog name is accepted.
        assertTrue(db.isCatalog("any"));
        // a memory catalog never asks for an upgrade: its sessions could not connect
        assertEquals(0, db.getCatalogMode() & Catalog.MODE_UPGRADE_DATABASE);
        adm.removeDatabase(db, true);
        // A flash catalog leaves its folder empty after removal.
        assertEquals(0, dir.list().length);
    }
}
