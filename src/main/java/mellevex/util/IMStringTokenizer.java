package mellevex.util;

import java.util.NoSuchElementException;

/**
 * Splits a string at a separator character like StringTokenizer, but empty
 * fields are tokens too: n separators always give n+1 tokens.
 */
public class IMStringTokenizer {

    private String m_str;

    private char m_separator;

    /** start of the next token; past the end when all are read */
    private int m_pos = 0;

    public IMStringTokenizer(String str, char separator) {
        m_str = str;
        m_separator = separator;
    }

    public boolean hasMoreTokens() {
        return m_pos <= m_str.length();
    }

    public String nextToken() {
        if(!hasMoreTokens())
            throw new NoSuchElementException();
        int end = m_str.indexOf(m_separator, m_pos);
        if(end < 0)
            end = m_str.length();
        String token = m_str.substring(m_pos, end);
        m_pos = end + 1;
        return token;
    }
}
