package mellevex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes small DICOM Part 10 files for the tests, in explicit or implicit VR little endian.
 */
public class DicomWriter {

    private final boolean m_implicit;
    /**
     * This holds only the dataset; write puts the preamble and the meta group in front of it.
     */
    private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

    public DicomWriter(boolean implicit) {
        m_implicit = implicit;
    }

    /** Adds a text element, padded to even length (UI with NUL, others with a space). */
    public DicomWriter text(int tag, String vr, String value) {
        // For example, "STUDY" (5 chars) becomes "STUDY ", and "1.2.840.10008.1.2" (17 chars) gets
        // a NUL.
        if(value.length() % 2 == 1)
            value += "UI".equals(vr) ? "\0" : " ";
        // ISO-8859-1 gives one byte per char, so the length written matches the padded string.
        return bytes(tag, vr, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Adds an element with a binary value. */
    public DicomWriter bytes(int tag, String vr, byte[] value) {
        header(m_out, m_implicit, tag, vr, value.length);
        m_out.writeBytes(value);
        return this;
    }

    /**
     * Adds a sequence of the items: of defined length with items of defined length, or of undefined
     * length with items of undefined length and the delimiters.
     */
    public DicomWriter seq(int tag, boolean undefined, DicomWriter... items) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for(DicomWriter item : items) {
            byte[] b = item.m_out.toByteArray();
            // With undefined length the length field is -1, which is written as 0xFFFFFFFF.
            tagAndLength(body, 0xFFFEE000, undefined ? -1 : b.length);
            body.writeBytes(b);
            if(undefined)
                tagAndLength(body, 0xFFFEE00D, 0);
        }
        if(undefined)
            tagAndLength(body, 0xFFFEE0DD, 0);
        // A defined sequence length also counts the item headers: 8 bytes per item plus its
        // content.
        header(m_out, m_implicit, tag, "SQ", undefined ? -1 : body.size());
        m_out.writeBytes(body.toByteArray());
        return this;
    }

    /** Writes the preamble, "DICM", the meta group (transfer syntax) and this dataset into file. */
    public void write(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[128]);
        out.writeBytes("DICM".getBytes(StandardCharsets.ISO_8859_1));
        // The meta group is always explicit VR, whatever the syntax of the dataset, and it holds
        // only the transfer syntax.
        DicomWriter meta = new DicomWriter(false).text(0x00020010, "UI", m_implicit ? "1.2.840.10008.1.2" : "1.2.840.10008.1.2.1");
        out.writeBytes(meta.m_out.toByteArray());
        out.writeBytes(m_out.toByteArray());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void header(ByteArrayOutputStream out, boolean implicit, int tag, String vr, int length) {
        if(implicit) {
            // With implicit VR an element has only the tag and a four-byte length, with no VR.
            tagAndLength(out, tag, length);
            return;
        }
        // The tag goes as group, then element, each two bytes little endian; for example,
        // 0x00280010 becomes 28 00 10 00.
        le(out, tag >>> 16, 2);
        le(out, tag, 2);
        out.writeBytes(vr.getBytes(StandardCharsets.ISO_8859_1));
        // These VRs take two zero bytes and a four-byte length; all others have a two-byte length,
        // so their values must stay under 65536 bytes.
        if(Arrays.asList("OB", "OW", "SQ", "UN", "UT").contains(vr)) {
            le(out, 0, 2);
            le(out, length, 4);
        } else {
            le(out, length, 2);
        }
    }

    private static void tagAndLength(ByteArrayOutputStream out, int tag, int length) {
        le(out, tag >>> 16, 2);
        le(out, tag, 2);
        le(out, length, 4);
    }

    /** Writes the low n bytes of v, little endian. */
    private static void le(ByteArrayOutputStream out, int v, int n) {
        for(int i = 0; i < n; i++)
            out.write(v >>> (8 * i));
    }
}
