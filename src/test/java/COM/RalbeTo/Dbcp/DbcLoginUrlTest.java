/*
 * Checks how DbcLoginUrl.parseUrl turns a dbcp URL plus Properties into a six-entry login array,
 * and how ConnectSession.getOption reads the option string in its last entry. Entries 0 to 4 hold
 * the URL as given, its //host:port part, the user, the password and the database, and entry 5
 * keeps the remaining options.
 */
package COM.RalbeTo.Dbcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

/** The login a dbcp URL and Properties give, and the option lookup the server side reads it with. */
public class DbcLoginUrlTest {

    @Test
    public void urlAndPropertiesMakeTheLog() throws Exception {
        // A URL of another scheme, or null, gives null rather than a login.
        assertNull(DbcLoginUrl.parseUrl("jdbc:other://localhost:8000"));
        assertNull(DbcLoginUrl.parseUrl(null));

        // as AdmCmd and ServerShutdown hand it on: URL first, then catalog/user/password
        Properties p = new Properties();
        p.put("Catalog", "cat2");
        p.put("user", "adm");
        String url = "dbcp://localhost:8001;catalog=cat1;session=shutdown;database=db;noname;=x";
        String[] log = DbcLoginUrl.parseUrl(url, p).makeLog();
        assertEquals(6, log.length);
        assertArrayEquals(new String[] {url, "//localhost:8001", "adm", "", "db"},
                          new String[] {log[0], log[1], log[2], log[3], log[4]});
        // The Properties key "Catalog" overrides catalog=cat1 from the URL, and the key lookup
        // ignores case.
        assertEquals("cat2", ConnectSession.getOption(log[5], "catalog", ""));
        assertEquals("shutdown", ConnectSession.getOption(log[5], "SESSION"));
        // Only catalog and session are left in the options. database has moved to its own entry,
        // and the entries noname and "=x" are dropped.
        assertEquals(2, log[5].split(";").length);

        // Parts that are missing become empty strings, and the jdbc: prefix is kept in entry 0 but
        // not in entry 1.
        assertArrayEquals(new String[] {"jdbc:dbcp://h", "//h", "", "", "", ""},
                          DbcLoginUrl.parseUrl("jdbc:dbcp://h").makeLog());
    }

    @Test
    public void getOptionFindsTheFirstMatchingEntry() {
        // The first entry whose key matches, ignoring case, wins, so c1 is returned and not c2.
        // The value is everything after the first '=', as with mode. An entry with no '=' (x)
        // gives the default, while "user=" gives "" rather than the default. A null string gives
        // the default, and an empty string gives null.
        String options = "Catalog=c1;x;mode=a=b;catalog=c2;user=";
        assertEquals("c1", ConnectSession.getOption(options, "catalog"));
        assertEquals("a=b", ConnectSession.getOption(options, "mode"));
        assertEquals("", ConnectSession.getOption(options, "user", "d"));
        assertEquals("d", ConnectSession.getOption(options, "x", "d"));
        assertEquals("d", ConnectSession.getOption(null, "catalog", "d"));
        assertNull(ConnectSession.getOption("", "catalog"));
    }
}
