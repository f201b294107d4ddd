package mellevex.types;

import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypequ;

/**
 * Type of an info field (colid); subclasses for the fields that need special handling.
 */
public class IMType {

    /**
     * @return IMTypequ for 1QUE, IMTypeDA_TM for 1DAT, a plain IMType otherwise
     */
    public static IMType getTypeForColid(String colid) {
        if("1QUE".equals(colid))
            return new IMTypequ();
        if("1DAT".equals(colid))
            return new IMTypeDA_TM();
        return new IMType();
    }
}
