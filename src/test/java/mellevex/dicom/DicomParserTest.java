package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DicomParserTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** Both transfer syntaxes: values, order, sequences of defined and undefined length, skipped pixel data. */
    @Test
    public void readsExplicitAndImplicitVR() throws Exception {
        // Each pass writes a fresh file, so the same checks run once with explicit VR and once
        // with implicit VR.
        for(boolean implicit : new boolean[] {false, true}) {
            File file = m_tmp.newFile();
            DicomWriter edit = new DicomWriter(implicit).text(0xF2151015, "LO", "20260101").text(0xF2151016, "LO", "120000");
            // The elements are written in this order, not sorted by tag, and parse still has to
            // reach every one of them.
            new DicomWriter(implicit)
                    .bytes(0x00280010, "US", new byte[] {0, 2, 1, 0})
                    .text(0xF2151002, "LO", "-1")
                    .seq(0xF2151062, false, edit)
                    .seq(0x0040A730, true, new DicomWriter(implicit).text(0x0040A040, "CS", "TEXT"), new DicomWriter(implicit))
                    .text(0xF2151045, "LO", "STUDY")
                    .bytes(0x7FE00010, "OW", new byte[] {1, 2, 3, 4})
                    .write(file);
            DicomParser parser = new DicomParser(file.getPath());
            assertTrue(parser.parse());
            DicomItem ds = parser.getDataset();
            // The writer pads both UIDs to even length with a NUL, and the value read back must
            // not carry it.
            assertEquals(implicit ? "1.2.840.10008.1.2" : "1.2.840.10008.1.2.1", ds.getElementValue(0x0002, 0x0010));
            // Implicit VR stores no VR, so the element reads as UN and its value is only compared
            // in the explicit pass.
            assertEquals(implicit ? "UN" : "US", ds.getElement(0x0028, 0x0010).getVR());
            if(!implicit)
                assertEquals("512\\1", ds.getElementValue(0x0028, 0x0010));
            assertEquals("-1", ds.getElementValue(0xF215, 0x1002));
            // This sequence has a defined length of 38 bytes: an 8-byte item header plus 16 and 14
            // bytes for the two elements.
            DicomSequence editSeq = (DicomSequence) ds.getElement(0xF215, 0x1062);
            assertNull(editSeq.getValue());
            Iterator<DicomElement> it = editSeq.getItems().firstElement().iterator();
            assertEquals("20260101", it.next().getValue());
            assertEquals("120000", it.next().getValue());
            assertFalse(it.hasNext());
            DicomSequence undefSeq = (DicomSequence) ds.getElement(0x0040, 0xA730);
            assertEquals(2, undefSeq.getItems().size());
            assertEquals("TEXT", undefSeq.getItems().get(0).getElementValue(0x0040, 0xA040));
            // The second item has no elements, because its header is followed at once by the item
            // delimiter.
            assertTrue(undefSeq.getItems().get(1).isEmpty());
            // It was written as "STUDY " to reach even length, and the padding must be gone when
            // read.
            assertEquals("STUDY", ds.getElementValue(0xF215, 0x1045));
            // Pixel data is skipped, so no value is kept even though four bytes were written.
            assertNull(ds.getElementValue(0x7FE0, 0x0010));
        }
    }

    /** Not DICOM (no "DICM", too short, cut in an element, missing) -> false. */
    @Test
    public void rejectsNonDicom() throws Exception {
        File text = m_tmp.newFile();
        // 200 zero bytes are long enough, but there is no "DICM" after the preamble.
        Files.write(text.toPath(), new byte[200]);
        assertFalse(new DicomParser(text.getPath()).parse());
        Files.write(text.toPath(), "hello".getBytes());
        assertFalse(new DicomParser(text.getPath()).parse());
        File cut = m_tmp.newFile();
        new DicomWriter(false).text(0x00100010, "PN", "Doe^John").write(cut);
        byte[] b = Files.readAllBytes(cut.toPath());
        // Cutting 3 bytes leaves the last element shorter than its length field says.
        Files.write(cut.toPath(), Arrays.copyOf(b, b.length - 3));
        assertFalse(new DicomParser(cut.getPath()).parse());
        assertFalse(new DicomParser(m_tmp.getRoot() + "/missing").parse());
    }
}
