/*
 * Checks that ServerCtl.serverException turns a DDException into a level-5 ServerException, with
 * the DDL code first in flags, then zeros, and the edge's name in names.
 */
package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.Server.ServerCtl;

import org.junit.Test;

/** A DDL error as the server hands it to a client. */
public class DDExceptionTest {

    @Test
    public void sentAsClassFive() {
        ServerException e = ServerCtl.serverException(new DDException(-31, new Edge(1, "t1")));
        assertEquals(5, e.level);
        assertArrayEquals(new int[] {-31, 0, 0}, e.flags);
        assertArrayEquals(new String[] {"t1"}, e.names);
    }
}
