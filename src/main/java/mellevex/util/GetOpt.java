package mellevex.util;

/**
 * POSIX getopt: options are read from argv as described by an option string
 * such as "ab:c" (a letter followed by ':' takes an argument). Flags may be
 * grouped ("-ac"), an argument may follow its letter directly ("-bvalue") or
 * be the next word; the options end at "--" or at the first word that is not
 * an option.
 */
public class GetOpt {

    private String[] m_argv;

    private String m_optString;

    /** index of the word being read */
    private int m_optind = 0;

    /** position in the word being read, 0 = start a new word */
    private int m_charPos = 0;

    private String m_argument = null;

    private int m_error = 0;

    public GetOpt(String[] argv, String optString) {
        m_argv = argv;
        m_optString = optString;
    }

    /**
     * @return the next option letter, "?" for an unknown option or a missing
     *         argument (getError() is then non-zero), null at the end
     */
    public String getNextOption() {
        m_argument = null;
        if(m_charPos == 0) {
            if(m_optind >= m_argv.length)
                return null;
            String word = m_argv[m_optind];
            if("--".equals(word)) {
                m_optind++;
                return null;
            }
            if(word == null || word.length() < 2 || word.charAt(0) != '-')
                return null;
            m_charPos = 1;
        }
        String word = m_argv[m_optind];
        char c = word.charAt(m_charPos++);
        boolean wordDone = m_charPos >= word.length();
        int pos = m_optString.indexOf(c);
        if(c == ':' || pos < 0) {
            Helper.DEBUG("GetOpt", "unknown option -" + c);
            m_error++;
            nextWordIf(wordDone);
            return "?";
        }
        if(pos + 1 < m_optString.length() && m_optString.charAt(pos + 1) == ':') {
            if(!wordDone) {
                m_argument = word.substring(m_charPos);
            } else if(m_optind + 1 < m_argv.length) {
                m_optind++;
                m_argument = m_argv[m_optind];
            } else {
                Helper.DEBUG("GetOpt", "option -" + c + " requires an argument");
                m_error++;
                nextWordIf(true);
                return "?";
            }
            nextWordIf(true);
            return String.valueOf(c);
        }
        nextWordIf(wordDone);
        return String.valueOf(c);
    }

    private void nextWordIf(boolean done) {
        if(done) {
            m_optind++;
            m_charPos = 0;
        }
    }

    /**
     * @return the argument of the last option, null if it takes none
     */
    public String getArgument() {
        return m_argument;
    }

    /**
     * @return the number of errors so far (unknown options, missing arguments)
     */
    public int getError() {
        return m_error;
    }
}
