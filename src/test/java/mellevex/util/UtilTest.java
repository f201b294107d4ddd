/*
 * Unit tests that pin down behaviours the task server and task scripts rely on: settings from the
 * environment, .rec files and two-file property readers, GetOpt parsing, the tab tokenizer,
 * on-disk reference counts, StoreState create-then-modify rules and Helper file operations.
 * Scratch files go through write under the per-test TemporaryFolder. The reference count and
 * StoreState tests instead work in the shared environment, so they build their IDs with
 * System.nanoTime to stay clear of earlier runs.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the support library that the task server and the task scripts rest on.
 */
public class UtilTest {

    /**
     * JUnit gives each test a fresh root folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Writes the content with the platform charset under the temporary root, replacing any file of
     * that name.
     */
    private File write(String name, String content) throws Exception {
        File f = new File(m_tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void settingsFromEnvironmentAndRecFiles() throws Exception {
        // Needs VAR set in the process environment; getEnv must return the same value.
        assertEquals(System.getenv("VAR"), IMEnvBase.getEnv("VAR"));
        File self = write("self.rec", "# comment\nProcessMode = Deleted\nAutoRetrieve=no\n");
        // The expected value "Deleted" shows that spaces around "=" are trimmed and "#" lines are
        // skipped.
        assertEquals("Deleted", IMEnv.getConfigProperty(self.getPath(), "ProcessMode", "Process"));
        assertEquals("x", IMEnv.getConfigProperty(self.getPath(), "Missing", "x"));
        // A .rec file that does not exist gives the default rather than failing.
        assertEquals("Process", IMEnv.getConfigProperty(self.getPath() + ".none", "ProcessMode", "Process"));
        File fallback = write("fallback.conf", "limitfile=7\nlimitmemory=9\n");
        File primary = write("primary.conf", "limitmemory=3\n");
        // The primary file wins; keys it lacks come from the fallback, else the default:
        // limitmemory 3, limitfile 7, other 1.
        DualPropsConfigReader reader = new DualPropsConfigReader(primary.getPath(), fallback.getPath());
        assertEquals("3", reader.getProperty("limitmemory", "10000"));
        assertEquals("7", reader.getProperty("limitfile", "500"));
        assertEquals("1", reader.getProperty("other", "1"));
    }

    @Test
    public void getOptReadsGroupedFlagsArgumentsAndErrors() {
        // A letter followed by ':' takes an argument. "-nl" gives n and l, "-sS1" carries S1
        // attached, "-f" takes the next word "F 1", and parsing stops at "rest", so nothing
        // follows d.
        GetOpt go = new GetOpt(new String[] {"-nl", "-sS1", "-f", "F 1", "-d", "rest"}, "nlerxdcpof:s:i:a:D:H:m:");
        List<String> seen = new ArrayList<String>();
        String opt;
        while((opt = go.getNextOption()) != null)
            seen.add(opt + "=" + go.getArgument());
        assertEquals(Arrays.asList("n=null", "l=null", "s=S1", "f=F 1", "d=null"), seen);
        assertEquals(0, go.getError());

        // "-z" is unknown and "-f" lacks its argument. Each returns "?", and getError counts up, 1
        // then 2.
        go = new GetOpt(new String[] {"-z", "-f"}, "f:");
        assertEquals("?", go.getNextOption());
        assertEquals(1, go.getError());
        assertEquals("?", go.getNextOption());
        assertEquals(2, go.getError());
        assertNull(go.getNextOption());
    }

    @Test
    public void tokenizerKeepsEmptyFields() {
        // Adjacent and trailing separators yield empty tokens, so four tokens come back, not two.
        IMStringTokenizer tok = new IMStringTokenizer("a\t\tb\t", '\t');
        List<String> tokens = new ArrayList<String>();
        while(tok.hasMoreTokens())
            tokens.add(tok.nextToken());
        assertEquals(Arrays.asList("a", "", "b", ""), tokens);
    }

    /**
     * Reads the counter file VAR/refcount/type/id/ref. It returns null when the file is gone,
     * which is how removal to zero shows.
     */
    private static String count(String type, String id, String ref) throws Exception {
        File f = new File(IMEnvBase.getEnv("VAR") + "/refcount/" + type + "/" + id + "/" + ref);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())).trim() : null;
    }

    @Test
    public void referenceCounts() throws Exception {
        // The slash makes the ID two folder levels deep.
        String id = "study" + System.nanoTime() + "/file";
        assertTrue(ReferenceCounter.createReference("STUDYDIR", id, "file"));
        assertEquals("1", count("STUDYDIR", id, "file"));
        assertTrue(ReferenceCounter.addReference("STUDYDIR", id, "file"));
        assertTrue(ReferenceCounter.createReference("STUDYDIR", id, "file"));
        // After create, add and a second create, the count reads 2, not 3.
        assertEquals("2", count("STUDYDIR", id, "file"));
        assertTrue(ReferenceCounter.removeReference("STUDYDIR", id, "file"));
        assertEquals("1", count("STUDYDIR", id, "file"));
        assertTrue(ReferenceCounter.removeReference("STUDYDIR", id, "file"));
        // The last removal deletes the counter file, so a further removal returns false.
        assertNull(count("STUDYDIR", id, "file"));
        assertFalse(ReferenceCounter.removeReference("STUDYDIR", id, "file"));
    }

    @Test
    public void storeStateCreatesOnceThenModifies() throws Exception {
        String study = "1.2.3." + System.nanoTime();
        StoreState ss = new StoreState(study);
        ss.setMode(0);
        assertTrue(ss.modify(new Vector<String>(Arrays.asList("--processmode", "Process", "--setowner", "DEV1"))));
        // A second mode-0 modify returns false and writes nothing, so the owner stays DEV1, as the
        // reload checks.
        ss.setMode(0);
        assertFalse(ss.modify(new Vector<String>(Arrays.asList("--setowner", "DEV2"))));
        // A separate object reads the stored state. Retrieved is "no" though no option set it.
        StoreState other = new StoreState(study);
        other.load();
        assertEquals("DEV1", other.getAttribute("OwnerDevice"));
        assertEquals("no", other.getAttribute("Retrieved"));
        assertEquals("DEV1", other.getNextToStudyTop("SELF"));

        // Mode 1 edits the existing state: B remains staged after A is added then removed, and
        // ProcessMode keeps its creation value.
        other.setMode(1);
        assertTrue(other.modify(new Vector<String>(Arrays.asList("--setstaged", "A", "--setstaged", "B",
                "--removedevice", "A", "--stagestate", "Staged", "--dontedit", "yes"))));
        ss.load();
        assertEquals(new java.util.HashSet<String>(Arrays.asList("B")), ss.getStagedDevices());
        assertEquals("Staged", ss.getAttribute("StageState"));
        assertEquals("Process", ss.getAttribute("ProcessMode"));

        ss.setMode(1);
        try {
            // The unknown option throws, and DontEdit staying "yes" shows the "--dontedit no"
            // earlier in the same call was not stored.
            ss.modify(new Vector<String>(Arrays.asList("--dontedit", "no", "--bogus", "x")));
            fail("unknown option accepted");
        } catch(IMException e) {
            // expected; nothing written
        }
        ss.load();
        assertEquals("yes", ss.getAttribute("DontEdit"));
    }

    @Test
    public void helperFileOperations() throws Exception {
        File a = write("a", "same");
        File b = write("b", "same");
        File c = write("c", "diff");
        File missing = new File(m_tmp.getRoot(), "missing");
        // Compares contents; a missing file counts as different.
        assertTrue(Helper.filesAreIdentical(a, b));
        assertFalse(Helper.filesAreIdentical(a, c));
        assertFalse(Helper.filesAreIdentical(a, missing));

        // Renaming onto an existing file fails unless the third argument is true, which overwrites
        // c with a's content.
        assertFalse(Helper.renameTo(a, c));
        assertTrue(a.exists());
        assertTrue(Helper.renameTo(a, c, true));
        assertFalse(a.exists());
        assertEquals("same", new String(Files.readAllBytes(c.toPath())));
        assertTrue(Helper.renameTo(b, missing));
        assertFalse(b.exists());

        // A folder that does not exist gives null rather than an empty stream.
        assertNull(Helper.getDirectoryStream(m_tmp.getRoot() + "/nofolder", "*.jpg"));
    }
}
