/*
 * Exercises the StorescpReg task against a running TestServer. Each test writes a DICOM object
 * into $IMAGE_TMP, runs the task, then checks the repository, the store state, the reference
 * counter files and the child tasks read back from the taskstore table. The task is run either
 * through Taskd, by dropping a task file, or directly through run. Study UIDs and job names share
 * one counter, and job names also carry a per-run timestamp, so every test works on its own
 * studies and jobs. TestServer.start must run once before any test, which @BeforeClass does.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.dicom.DicomWriter;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.Taskd;
import mellevex.taskd.TestServer;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorescpRegTest {

    /**
     * Base-36 of the start time in milliseconds, e.g. 1000000 gives "lfls", so job names from an
     * earlier run don't match this run's rows in taskstore.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String TMP = IMEnvBase.getEnv("TMP");
    /**
     * Shared by study() and job(): each call moves it on, so a study and a job made in turn never
     * get the same number.
     */
    private static int count = 0;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * The counter keeps two studies made within the same millisecond apart.
     */
    private static String study() {
        return "1.2.826.0." + System.currentTimeMillis() + "." + (++count);
    }

    private static String job() {
        return "sreg" + RUN + (++count);
    }

    private static String repo(String study) {
        return IMEnvBase.getEnv("REPOSITORY_DICOM_DATA") + "/" + study;
    }

    /** Writes the object into $IMAGE_TMP as the receiver leaves it. */
    private static File obj(String study, String file, DicomWriter w) throws Exception {
        // The file is named study + "_" + object name; the tests pass that same study and name
        // through -s and -f.
        File f = new File(IMEnvBase.getEnv("IMAGE_TMP") + "/" + study + "_" + file);
        w.write(f);
        return f;
    }

    /** A presentation state (implicit VR) with its date, status (f215,1002) and edit sequence item. */
    private static DicomWriter pbr(String date, String status, String edit) {
        // The date goes into f215,1015, which presentationStates reads back to see which version
        // the repository kept; the edit value sits in an item of the f215,1062 sequence.
        return new DicomWriter(true).text(0xF2151002, "LO", status).text(0xF2151015, "LO", date)
                .text(0xF2151016, "LO", "120000").seq(0xF2151062, false, new DicomWriter(true).text(0xF2151020, "LO", edit));
    }

    /** Runs StorescpReg directly as task T1 of the job; @return its result */
    private static int run(String job, String... args) {
        StorescpReg script = new StorescpReg();
        Properties prp = new Properties();
        // The test fails here, before the task runs, if the arguments are rejected; the properties
        // parseArguments fills are then passed to runCommand.
        assertTrue(script.parseArguments(args, prp));
        // The task name has the same form as the one storesObjectThroughTaskd drops, so the child
        // tasks can be found under the job in taskstore.
        return script.runCommand(prp, 0, new IMScriptContext(Taskd.createTaskObjectFromName("0100.20260101000000." + job + ".S0.T1.R0.class")));
    }

    /** @return the contents of the stored tasks of the job, one a line */
    private static String tasks(String job) {
        StringBuilder ret = new StringBuilder();
        // Each CONTENT ends with '\n', so an empty result means the job stored no tasks.
        for(String[] row : TestServer.rows("select CONTENT from taskstore where JOB='" + job + "'"))
            ret.append(row[0]).append('\n');
        return ret.toString();
    }

    /** The job through Taskd: object moved, store state, references, child tasks, task gone. */
    @Test
    public void storesObjectThroughTaskd() throws Exception {
        String study = study();
        String job = job();
        File tmp = obj(study, "IMG.1", new DicomWriter(false).text(0x00080060, "CS", "CT"));
        // Dropping the task file lets Taskd pick up and run the job, covering the whole path
        // rather than calling runCommand directly.
        TestServer.drop("0100.20260101000000." + job + ".S0.T1.R0.class", "cases.StorescpReg -s " + study + " -f IMG.1 -i 10.9.9.9 -a SCU");
        // Waits up to 30000 ms until a Dcreg child exists and the StorescpReg task itself has left
        // taskstore.
        assertTrue(TestServer.waitFor(() -> tasks(job).contains(".Dcreg") && !tasks(job).contains("StorescpReg"), 30000));
        assertTrue(Helper.filesAreIdentical(tmp, new File(repo(study) + "/IMG.1")));
        IMProperties state = new IMProperties();
        state.recRead(repo(study) + "/.info/storestate");
        // The expected mode is the ProcessMode of self.rec, "Process" when it is not set there.
        assertEquals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process"), state.getProperty("ProcessMode"));
        assertEquals("yes", state.getProperty("StudyOwner"));
        String var = IMEnvBase.getEnv("VAR");
        assertTrue(new File(var + "/refcount/STUDYDIR/" + study + "/file").exists());
        assertTrue(new File(var + "/refcount/OBJECTFILE/" + study + "/IMG.1/autofwd").exists());
        String tasks = tasks(job);
        // The sender as passed to every child task, built from the -i and -a values.
        String from = " -H \"10.9.9.9:SCU\"";
        assertTrue(tasks, tasks.contains("cases.CommitmentSender -s \"" + study + "\" -o \"IMG.1\"" + from + "\n"));
        assertTrue(tasks, tasks.contains("cases.Dcreg -s \"" + study + "\" -f \"IMG.1\"" + from + "\n"));
        assertTrue(tasks, tasks.contains("cases.DcAutoForward -f \"IMG.1\" -s \"" + study + "\"" + from + "\n"));
    }

    /** The same object again: dropped as similar, the commitment is forced, nothing registered. */
    @Test
    public void sameObjectAgainIsDropped() throws Exception {
        String study = study();
        String job = job();
        obj(study, "IMG.2", new DicomWriter(false).text(0x00080060, "CS", "MR"));
        String[] args = {"-s", study, "-f", "IMG.2", "-i", "10.9.9.9", "-a", "SCU"};
        // The first run, under another job, stores the object; the second, under job, sees the
        // same object, so job holds only a forced (-f) CommitmentSender.
        assertEquals(0, run(job(), args));
        assertEquals(0, run(job, args));
        assertEquals("cases.CommitmentSender -f -s \"" + study + "\" -o \"IMG.2\" -H \"10.9.9.9:SCU\"\n", tasks(job));
    }

    /** Presentation states: edited one stored, an older one dropped, a newer unedited one, an order. */
    @Test
    public void presentationStates() throws Exception {
        String study = study();
        String[] args = {"-s", study, "-f", "PbR.1", "-i", "10.9.9.9", "-a", "SCU"};
        obj(study, "PbR.1", pbr("20260102", "10", "A"));
        String job = job();
        assertEquals(0, run(job, args));
        assertTrue(tasks(job).contains(".DcAutoForward -E -f \"PbR.1\""));
        assertTrue(tasks(job).contains(".AutoRetrieve -s \"" + study + "\""));
        // An older state with another edit value: only the forced commitment is stored, and the
        // repository keeps the earlier date.
        obj(study, "PbR.1", pbr("20260101", "10", "B"));
        job = job();
        assertEquals(0, run(job, args));
        assertEquals("cases.CommitmentSender -f -s \"" + study + "\" -o \"PbR.1\" -H \"10.9.9.9:SCU\"\n", tasks(job));
        assertEquals("20260102", Helper.readTagValueFromFile(repo(study) + "/PbR.1", "f215,1015"));
        // A newer state with the first edit value replaces the stored one and is forwarded without
        // -E.
        obj(study, "PbR.1", pbr("20260103", "10", "A"));
        job = job();
        assertEquals(0, run(job, args));
        assertTrue(tasks(job).contains(".DcAutoForward -f \"PbR.1\""));
        assertEquals("20260103", Helper.readTagValueFromFile(repo(study) + "/PbR.1", "f215,1015"));
        // None of the status-10 states created an order file.
        assertFalse(new File(repo(study) + "/.info/order").exists());

        String order = study();
        // Status -1 instead of 10, run without -i and -a: the order file is created and the object
        // is still stored.
        obj(order, "PbR.2", pbr("20260101", "-1", "A"));
        assertEquals(0, run(job(), "-s", order, "-f", "PbR.2"));
        assertTrue(new File(repo(order) + "/.info/order").exists());
        assertTrue(new File(repo(order) + "/PbR.2").exists());
    }

    /** -r: registration with autoforward; -x: with integrity check, no autoforward; -e: none of them. */
    @Test
    public void reindexModes() {
        String study = study();
        for(String mode : new String[] {"r", "x", "e"}) {
            String job = job();
            // Every mode uses the same study with its own file and job; no -i or -a is given, and
            // no commitment is expected.
            assertEquals(0, run(job, "-s", study, "-f", "IMG." + mode, "-" + mode));
            String tasks = tasks(job);
            assertTrue(tasks, tasks.contains("cases.Dcreg -s \"" + study + "\" -f \"IMG." + mode + "\" -r"
                    + ("x".equals(mode) ? " -t \"DELTA_DCREG_CHECKINTEGRITY\"" : "") + "\n"));
            assertEquals("r".equals(mode), tasks.contains(".DcAutoForward"));
            assertFalse(tasks.contains("CommitmentSender"));
        }
        // The STUDYDIR reference exists after the loop, so mode e still counts the study.
        assertTrue(new File(IMEnvBase.getEnv("VAR") + "/refcount/STUDYDIR/" + study + "/file").exists());
    }

    /** A valid moveto flag or a newer nuke flag: the object goes to $TMP/obsolete, nothing registered. */
    @Test
    public void movetoAndNukeFlags() throws Exception {
        String study = study();
        String job = job();
        File uid = new File(TMP + "/uid." + study);
        File mod = new File(TMP + "/mod." + study);
        uid.getParentFile().mkdirs();
        uid.createNewFile();
        mod.createNewFile();
        // The moveto flag names the uid and mod files created just above, which the test treats as
        // a valid flag.
        Files.write(new File(TMP + "/moveto." + study).toPath(), ("NewStudyUID=1.2.3\nUIDFile=" + uid + "\nModFile=" + mod + "\n").getBytes());
        obj(study, "IMG.m", new DicomWriter(false).text(0x00080060, "CS", "CT"));
        assertEquals(0, run(job, "-s", study, "-f", "IMG.m"));
        assertTrue(new File(TMP + "/obsolete/" + study + "/IMG.m").exists());
        assertFalse(new File(repo(study) + "/IMG.m").exists());
        // The single stored task passes the object and study in single quotes.
        assertEquals(IMEnvBase.getEnv("CASES_HOME") + "/moveLateObjects.sh 'IMG.m' '" + study + "'\n", tasks(job));
        // a PbR that can't be parsed holds no obsolescence information: it is a late object too
        job = job();
        // Raw bytes instead of obj, so the file can't be parsed as DICOM.
        Files.write(new File(IMEnvBase.getEnv("IMAGE_TMP") + "/" + study + "_PbR.m").toPath(), "not DICOM".getBytes());
        assertEquals(0, run(job, "-s", study, "-f", "PbR.m"));
        assertTrue(new File(TMP + "/obsolete/" + study + "/PbR.m").exists());
        assertEquals(IMEnvBase.getEnv("CASES_HOME") + "/moveLateObjects.sh 'PbR.m' '" + study + "'\n", tasks(job));

        study = study();
        job = job();
        // Set 60000 ms back, so the object is older than the nuke flag created next and
        // ObsolescenceInfo's lastModified check holds.
        obj(study, "IMG.n", new DicomWriter(false).text(0x00080060, "CS", "CT")).setLastModified(System.currentTimeMillis() - 60000);
        new File(TMP + "/nuke." + study).createNewFile();
        assertEquals(0, run(job, "-s", study, "-f", "IMG.n"));
        assertTrue(new File(TMP + "/obsolete/" + study + "/IMG.n").exists());
        assertFalse(new File(repo(study) + "/IMG.n").exists());
        // Unlike the moveto case, a nuked object leaves no task at all.
        assertEquals("", tasks(job));
    }

    /** Missing -s or -f: 125. */
    @Test
    public void missingStudyOrFile() {
        // Either a missing -s or a missing -f gives result 125.
        assertEquals(125, run(job(), "-f", "IMG.1"));
        assertEquals(125, run(job(), "-s", study()));
    }
}
