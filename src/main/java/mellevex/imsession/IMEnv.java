package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Session environment: the shared database connection and config file values.
 */
public class IMEnv extends IMEnvBase {

    private static Connection m_db = null;

    private static int m_connectionCount = 0;

    /**
     * Returns the shared JDBC connection (DB_URL, DB_USER, DB_PASSWORD),
     * opening a new one when there is none or it is no longer valid.
     */
    public static synchronized Connection getDB() throws SQLException {
        if(m_db == null || !m_db.isValid(2)) {
            if(m_db != null) {
                try {
                    m_db.close();
                } catch(SQLException e) {
                    // the lost connection is dropped anyway
                }
                m_db = null;
            }
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
            m_connectionCount++;
        }
        return m_db;
    }

    /**
     * @return how many connections getDB has opened so far
     */
    public static synchronized int getConnectionCount() {
        return m_connectionCount;
    }

    /**
     * @return the value of key in the .rec file recFile, def when the file or key is missing
     */
    public static String getConfigProperty(String recFile, String key, String def) {
        IMProperties prp = new IMProperties();
        prp.recRead(recFile);
        return prp.getProperty(key, def);
    }
}
