/*
 * Checks that IMEnv.getDB hands out one shared connection until it is closed, then opens a new,
 * working one and raises the connection count by one.
 */
package mellevex.imsession;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The shared database connection is reopened when it was lost.
 */
public class IMEnvTest {

    @Test
    public void lostConnectionIsReopened() throws Exception {
        Connection db = IMEnv.getDB();
        int count = IMEnv.getConnectionCount();
        assertSame(db, IMEnv.getDB());
        // Closing the shared connection makes the next getDB treat it as lost.
        db.close();
        Connection again = IMEnv.getDB();
        assertNotSame(db, again);
        assertEquals(count + 1, IMEnv.getConnectionCount());
        ResultSet rs = again.createStatement().executeQuery("select 1");
        assertTrue(rs.next());
    }
}
