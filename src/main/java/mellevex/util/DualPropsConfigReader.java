package mellevex.util;

/**
 * Reads a setting from a primary config file, falling back to a second one.
 */
public class DualPropsConfigReader {

    private IMProperties m_primary = new IMProperties();

    private IMProperties m_fallback = new IMProperties();

    public DualPropsConfigReader(String primary, String fallback) {
        m_primary.recRead(primary);
        m_fallback.recRead(fallback);
    }

    /**
     * @return the primary file's value, else the fallback's, else def
     */
    public String getProperty(String key, String def) {
        String value = m_primary.getProperty(key);
        if(value == null)
            value = m_fallback.getProperty(key, def);
        return value;
    }
}
