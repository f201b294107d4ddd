package mellevex.dicom;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A dataset or a sequence item: its elements in the order of the file.
 */
public class DicomItem {

    private final LinkedHashMap<Integer, DicomElement> m_elements = new LinkedHashMap<Integer, DicomElement>();

    void add(DicomElement elem) {
        m_elements.put(elem.getTag(), elem);
    }

    /** @return the element with the tag, null when missing */
    public DicomElement getElement(int group, int element) {
        return m_elements.get((group << 16) | (element & 0xFFFF));
    }

    /** @return the value of the element with the tag (see DicomElement.getValue), null when missing */
    public String getElementValue(int group, int element) {
        DicomElement elem = getElement(group, element);
        return elem == null ? null : elem.getValue();
    }

    /** @return the elements in order */
    public Iterator<DicomElement> iterator() {
        return m_elements.values().iterator();
    }

    /** @return true when the item has no element */
    public boolean isEmpty() {
        return m_elements.isEmpty();
    }
}
