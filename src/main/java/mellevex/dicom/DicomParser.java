package mellevex.dicom;

import mellevex.util.Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Reader of DICOM Part 10 files: 128-byte preamble, "DICM", the file meta group (0002) in explicit VR
 * little endian, then the dataset in the transfer syntax of (0002,0010): implicit VR little endian
 * (1.2.840.10008.1.2), every other one is read as explicit VR little endian.
 * The file meta elements are the first elements of the dataset. Pixel data (7FE0,0010) is skipped
 * (its element has no value).
 * <p>
 * Implicit VR: the VR of a tag is unknown, every element gets "UN" (its value is read as text), except
 * sequences: an element of undefined length, or one of the sequence tags in SQ_TAGS (defined length).
 */
public class DicomParser {

    /** Implicit VR little endian */
    private static final String IMPLICIT_LE = "1.2.840.10008.1.2";

    /** Tags read as sequences in implicit VR datasets even with a defined length */
    private static final int[] SQ_TAGS = {0xF2151062};

    /**
     * Tags are packed as group << 16 | element, the form readTag and peekTag return.
     */
    private static final int PIXELDATA = 0x7FE00010;
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;
    /**
     * An undefined length (all bits set) read as a signed int.
     */
    private static final int UNDEFINED = -1;

    /** Explicit VRs with a 2-byte reserved field and a 4-byte length */
    private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

    private final String m_file;
    private DicomItem m_dataset;
    private ByteBuffer m_buf;

    /** @param file path of the DICOM file */
    public DicomParser(String file) {
        m_file = file;
    }

    /**
     * Reads the file.
     * @return false when it is no DICOM Part 10 file or is broken
     */
    public boolean parse() {
        try {
            // mapped, not read: skipped values (pixel data) are never loaded
            try(FileChannel channel = FileChannel.open(Paths.get(m_file))) {
                // Both the meta group and every dataset read here are little endian, so the order
                // is set once for the whole file.
                m_buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
            }
            // 128-byte preamble plus the 4-byte magic.
            if(m_buf.remaining() < 132)
                return false;
            byte[] magic = new byte[4];
            m_buf.position(128);
            m_buf.get(magic);
            if(!"DICM".equals(new String(magic, StandardCharsets.ISO_8859_1)))
                return false;
            DicomItem dataset = new DicomItem();
            // Meta elements are read while the next group is 0002. The group is the first
            // little-endian short at the position, so no tag is consumed.
            while(m_buf.remaining() >= 4 && m_buf.getShort(m_buf.position()) == 0x0002)
                dataset.add(readElement(false));
            boolean implicit = IMPLICIT_LE.equals(dataset.getElementValue(0x0002, 0x0010));
            readElements(dataset, m_buf.limit(), implicit);
            m_dataset = dataset;
            return true;
        } catch(Throwable th) {
            Helper.DEBUG("DicomParser.parse", m_file + ": " + Helper.throwable2String(th));
            return false;
        } finally {
            // The buffer is only needed during parse, so it is dropped on every exit.
            m_buf = null;
        }
    }

    /** @return the dataset read by parse(), null before */
    public DicomItem getDataset() {
        return m_dataset;
    }

    /** Reads elements into item up to end or to an item delimiter. */
    private void readElements(DicomItem item, int end, boolean implicit) {
        while(m_buf.position() < end) {
            // An item delimiter is 4 tag bytes plus a 4-byte zero length, so 8 bytes are skipped.
            if(peekTag() == ITEM_END) {
                m_buf.position(m_buf.position() + 8);
                return;
            }
            item.add(readElement(implicit));
        }
    }

    /** Reads one element at the current position (a sequence with its items). */
    private DicomElement readElement(boolean implicit) {
        int tag = readTag();
        int group = tag >>> 16;
        int element = tag & 0xFFFF;
        String vr;
        int length;
        if(implicit) {
            length = m_buf.getInt();
            // Pixel data of undefined length is encapsulated, not a sequence.
            vr = (length == UNDEFINED && tag != PIXELDATA) || isSqTag(tag) ? "SQ" : "UN";
        } else {
            byte[] vrBytes = new byte[2];
            m_buf.get(vrBytes);
            vr = new String(vrBytes, StandardCharsets.ISO_8859_1);
            // Long VRs have 2 reserved bytes before a 4-byte length. All others have a 2-byte
            // length.
            if(LONG_VRS.contains(vr)) {
                m_buf.getShort();
                length = m_buf.getInt();
            } else {
                // Masked to unsigned, so 0 to 65535.
                length = m_buf.getShort() & 0xFFFF;
            }
        }
        // Lengths from 0x80000000 to 0xFFFFFFFE turn negative. Buffer positions are ints, so such
        // a value can't be read.
        if(length < UNDEFINED)
            throw new IllegalStateException("length too large at " + Integer.toHexString(tag));
        if("SQ".equals(vr) || ("UN".equals(vr) && length == UNDEFINED && !implicit)) {
            // an explicit UN of undefined length is a sequence encoded in implicit VR
            DicomSequence seq = new DicomSequence(group, element);
            // Items of an explicit UN of undefined length are read as implicit VR.
            readItems(seq, length, implicit || "UN".equals(vr));
            return seq;
        }
        if(length == UNDEFINED) {
            // encapsulated pixel data: fragments up to the sequence delimiter
            while(readTag() != SEQUENCE_END) {
                int fragmentLength = m_buf.getInt();
                m_buf.position(m_buf.position() + fragmentLength);
            }
            // Skips the delimiter's 4-byte length.
            m_buf.getInt();
            return new DicomElement(group, element, vr, null);
        }
        if(tag == PIXELDATA) {
            m_buf.position(m_buf.position() + length);
            return new DicomElement(group, element, vr, null);
        }
        byte[] value = new byte[length];
        m_buf.get(value);
        return new DicomElement(group, element, vr, value);
    }

    /** Reads the items of a sequence of defined or undefined length. */
    private void readItems(DicomSequence seq, int length, boolean implicit) {
        // An undefined length is bounded only by the file end. It must end with the sequence
        // delimiter.
        int end = length == UNDEFINED ? m_buf.limit() : m_buf.position() + length;
        while(m_buf.position() < end) {
            int tag = readTag();
            // Items and the delimiter both carry a 4-byte length after the tag.
            int itemLength = m_buf.getInt();
            if(tag == SEQUENCE_END)
                return;
            if(tag != ITEM)
                throw new IllegalStateException("item expected in sequence " + Integer.toHexString(seq.getTag()));
            DicomItem item = new DicomItem();
            // An item of undefined length ends at its item delimiter inside readElements.
            readElements(item, itemLength == UNDEFINED ? m_buf.limit() : m_buf.position() + itemLength, implicit);
            seq.getItems().add(item);
        }
        // Running to the end without a delimiter means the file is cut short.
        if(length == UNDEFINED)
            throw new IllegalStateException("sequence delimiter missing in " + Integer.toHexString(seq.getTag()));
    }

    /** @return the tag at the current position, which moves past it */
    private int readTag() {
        // Masks stop sign extension. Bytes FE FF 00 E0 give 0xFFFE and 0xE000, so 0xFFFEE000.
        int group = m_buf.getShort() & 0xFFFF;
        return (group << 16) | (m_buf.getShort() & 0xFFFF);
    }

    /** @return the tag at the current position, which stays */
    private int peekTag() {
        int pos = m_buf.position();
        return ((m_buf.getShort(pos) & 0xFFFF) << 16) | (m_buf.getShort(pos + 2) & 0xFFFF);
    }

    private static boolean isSqTag(int tag) {
        for(int sqTag : SQ_TAGS) {
            if(sqTag == tag)
                return true;
        }
        return false;
    }
}
