package mellevex.types.date;

import mellevex.types.IMType;

/**
 * A date field stored as a DATE and a TIME column.
 */
public class IMTypeDA_TM extends IMType {

    /**
     * Splits "yyyyMMddHHmmss" into {"yyyy-MM-dd", "HH:mm:ss"}; a shorter value is
     * padded with zeros (an empty one gives {"0000-00-00", "00:00:00"}).
     */
    public static String[] parseDateTime(String value) {
        String v = value == null ? "" : value;
        if(v.length() < 14)
            v = (v + "00000000000000").substring(0, 14);
        return new String[] {
            v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6, 8),
            v.substring(8, 10) + ":" + v.substring(10, 12) + ":" + v.substring(12, 14)
        };
    }
}
