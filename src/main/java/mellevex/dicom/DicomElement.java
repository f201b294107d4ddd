package mellevex.dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One element of a DICOM dataset: tag, VR and raw value (little endian).
 * Two elements are equal when they have the same tag.
 */
public class DicomElement {

    private final int m_tag;
    private final String m_vr;
    private final byte[] m_value;

    /**
     * @param value the raw value, null when it was skipped (pixel data)
     */
    DicomElement(int group, int element, String vr, byte[] value) {
        m_tag = (group << 16) | (element & 0xFFFF);
        m_vr = vr;
        m_value = value;
    }

    /** @return the tag as (group << 16) | element */
    int getTag() {
        return m_tag;
    }

    /** @return the value representation ("UN" for every non-sequence of an implicit VR dataset) */
    public String getVR() {
        return m_vr;
    }

    /**
     * The value as a string: US/UL/SS/SL/FL/FD as numbers (several joined with "\"), null for SQ and
     * skipped values, else the bytes as ISO-8859-1 text trimmed of padding (spaces and NULs).
     */
    public String getValue() {
        if(m_value == null || "SQ".equals(m_vr))
            return null;
        int size = numberSize(m_vr);
        if(size == 0)
            return trim(new String(m_value, StandardCharsets.ISO_8859_1));
        ByteBuffer buf = ByteBuffer.wrap(m_value).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder ret = new StringBuilder();
        while(buf.remaining() >= size) {
            if(ret.length() > 0)
                ret.append('\\');
            if("US".equals(m_vr))
                ret.append(buf.getShort() & 0xFFFF);
            else if("UL".equals(m_vr))
                ret.append(buf.getInt() & 0xFFFFFFFFL);
            else if("SS".equals(m_vr))
                ret.append(buf.getShort());
            else if("SL".equals(m_vr))
                ret.append(buf.getInt());
            else if("FL".equals(m_vr))
                ret.append(buf.getFloat());
            else
                ret.append(buf.getDouble());
        }
        return ret.toString();
    }

    /** @return the size of one binary number of the VR, 0 for other VRs */
    private static int numberSize(String vr) {
        if("US".equals(vr) || "SS".equals(vr))
            return 2;
        if("UL".equals(vr) || "SL".equals(vr) || "FL".equals(vr))
            return 4;
        if("FD".equals(vr))
            return 8;
        return 0;
    }

    /** Removes leading and trailing spaces and NULs. */
    private static String trim(String s) {
        int start = 0;
        int end = s.length();
        while(start < end && (s.charAt(start) == ' ' || s.charAt(start) == '\0'))
            start++;
        while(end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0'))
            end--;
        return s.substring(start, end);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DicomElement && ((DicomElement) other).m_tag == m_tag;
    }

    @Override
    public int hashCode() {
        return m_tag;
    }
}
