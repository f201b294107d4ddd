package mellevex.dicom;

import java.util.Vector;

/**
 * A sequence element (VR SQ): its items in order; it has no value.
 */
public class DicomSequence extends DicomElement {

    private final Vector<DicomItem> m_items = new Vector<DicomItem>();

    DicomSequence(int group, int element) {
        super(group, element, "SQ", null);
    }

    /** @return the items of the sequence */
    public Vector<DicomItem> getItems() {
        return m_items;
    }
}
