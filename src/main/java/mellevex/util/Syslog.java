package mellevex.util;

/**
 * A named logger with syslog levels, printing through Helper
 * (levels up to 3 as errors, 4 to 6 as info, 7 as debug).
 */
public class Syslog {

    private String m_ident;

    /**
     * @param option   syslog option (not used: output goes through Helper)
     * @param facility syslog facility (not used: output goes through Helper)
     */
    public Syslog(String ident, int option, String facility) {
        m_ident = ident;
    }

    public void syslog(int level, String msg) {
        if(level <= 3)
            Helper.ERRORLOG(m_ident, msg);
        else if(level <= 6)
            Helper.INFOLOG(m_ident + ": " + msg);
        else
            Helper.DEBUG(m_ident, msg);
    }
}
