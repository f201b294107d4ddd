/*
 * Exercises the shared test server by dropping task files with TestServer.drop, then polls the
 * taskstore table and the probe output files to see how the tasks ran. ProbeScript writes start,
 * end and cleanup lines into files under DIR, and their timestamps let tests check ordering under
 * resource limits. Other tests call Taskd, ResourceManager and ScheduledTree directly to check
 * name parsing, retries, subjobs and the ordering of the scheduled tree. Each test uses its own
 * job names so rows from different tests don't mix.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The task server: tasks through the running server, and the rules its scheduling rests on */
public class TaskdTest {
    /**
     * Probe output directory; it is emptied before the class runs so old lines can't satisfy stamp
     * or contains.
     */
    private static final String DIR = IMEnvBase.getEnv("VAR") + "/../probe/";
    private static final String PROBE = "mellevex.taskd.ProbeScript ";

    @BeforeClass
    public static void start() throws Exception {
        new File(DIR).mkdirs();
        for(File f : new File(DIR).listFiles())
            f.delete();
        Files.write(new File(DIR, "resources.cfg").toPath(), "Test.ONE=1\n".getBytes());
        // Loads the config written just above, which allows one thread for Test.ONE; the relative
        // path must resolve to that same file from the working directory.
        ResourceManager.initFromFile("../target/run/probe/resources.cfg");
        TestServer.start();
    }

    private static List<String[]> stored(String job) {
        // Ordering by name keeps index-based checks repeatable; the columns are queue, name and
        // subjob.
        return TestServer.rows("SELECT QUEUE, NAME, SUBJOB FROM taskstore WHERE JOB = '" + job + "' ORDER BY NAME");
    }

    /** @return the time of the first line "what ms" of the probe file, -1 when there is none */
    private static long stamp(String file, String what) {
        try {
            // Only the first matching line counts, so a task that ran twice reports its first
            // start.
            for(String line : Files.readAllLines(new File(DIR + file).toPath())) {
                if(line.startsWith(what + " "))
                    return Long.parseLong(line.substring(what.length() + 1));
            }
        } catch(Exception e) {
            // not written yet
        }
        // A missing or unreadable file gives -1 just as a missing line does, so polling treats it
        // as not yet written.
        return -1;
    }

    private static boolean contains(String file, String text) {
        try {
            return new String(Files.readAllBytes(new File(DIR + file).toPath())).contains(text);
        } catch(Exception e) {
            return false;
        }
    }

    @Test
    public void droppedTasksRunAndAreDeleted() throws Exception {
        // The sh task writes done, and the class task's cleanup line shows the script's last step
        // ran; both rows must also be gone.
        TestServer.drop("0100.20260101000000.core1.S0.T1.R0.sh", "echo done > " + DIR + "sh.out");
        TestServer.drop("0100.20260101000000.core1.S0.T2.R0.class", PROBE + "-o " + DIR + "class.out");
        assertTrue(TestServer.waitFor(() -> contains("sh.out", "done") && contains("class.out", "cleanup")
                && stored("core1").isEmpty(), 10000));
    }

    @Test
    public void resultsRetryOrFail() throws Exception {
        // The current time in task date form, used to show the retry is rescheduled later.
        long before = Long.parseLong(Taskd.addSecondsToNow(0));
        // Four ways a task can end: a nonzero shell exit, a -1 result, a missing class and an
        // unknown option; three end as failed and exactly one is kept for retry.
        TestServer.drop("0100.20260101000000.core2.S0.T1.R0.sh", "exit 3");
        TestServer.drop("0100.20260101000000.core2.S0.T2.R0.class", PROBE + "-r -1");
        TestServer.drop("0100.20260101000000.core2.S0.T3.R0.class", "mellevex.taskd.NoSuchScript");
        TestServer.drop("0100.20260101000000.core2.S0.T4.R0.class", PROBE + "-z");
        assertTrue(TestServer.waitFor(() -> stored("core2").size() == 4
                && stored("core2").stream().filter(r -> r[0].equals("failed")).count() == 3, 10000));
        String[] retry = stored("core2").stream().filter(r -> r[0].equals("retry")).findFirst().get();
        // The retry row's name carries the retry count and a later date.
        TaskObject retried = Taskd.createTaskObjectFromName(retry[1]);
        assertEquals(1, retried.getTaskRetry());
        assertTrue(Long.parseLong(retried.getDateTime()) > before);
        // it runs again when its date is reached
        assertTrue(TestServer.waitFor(() -> stored("core2").stream().anyMatch(r -> r[1].contains("_2.core2")),
                TaskThread.RETRYSECONDS * 2000));
        Taskd.delete("core2", null, null);
    }

    /** schedule goes on past a retry task that can't be moved: the rest of the job runs again */
    @Test
    public void scheduleGoesPastARetryTaskThatCantMove() throws Exception {
        TestServer.drop("0100.20260101000000.core11.S0.T1.R0.sh", "exit 3");
        TestServer.drop("0100.20260101000000.core11.S0.T2.R0.sh", "exit 3");
        TestServer.drop("0100.20260101000000.core11.S0.T3.R0.class", PROBE + "-r -1 -o " + DIR + "failed.out");
        assertTrue(TestServer.waitFor(() -> stored("core11").stream().filter(r -> r[0].equals("retry")).count() == 2
                && stored("core11").stream().anyMatch(r -> r[0].equals("failed")), 10000));
        // the first retry task of the tree loses its row
        String first = stored("core11").stream().filter(r -> r[0].equals("retry")).findFirst().get()[1];
        try(Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate("DELETE FROM taskstore WHERE NAME = '" + first + "'");
        }
        // schedule must still return true and go on to the later tasks of the job.
        assertTrue(Taskd.schedule("core11", null, null));
        // the failed task, behind the retry tasks, runs again
        assertTrue(TestServer.waitFor(() -> {
            try {
                // Two start lines mean the failed probe ran once more after schedule.
                return Files.readAllLines(new File(DIR + "failed.out").toPath()).stream()
                        .filter(line -> line.startsWith("start ")).count() == 2;
            } catch(Exception e) {
                return false;
            }
        }, 5000));
        Taskd.delete("core11", null, null);
    }

    @Test
    public void futureTasksWaitAndDuplicatesCollapse() throws Exception {
        TestServer.drop("0100.20260101000000.core3.S0.T1.R0.sh_future_3", "echo done > " + DIR + "future.out");
        // With a three-second future suffix, nothing may be written after 1.5 s; the output must
        // then appear within five more seconds.
        Thread.sleep(1500);
        assertFalse(contains("future.out", "done"));
        assertTrue(TestServer.waitFor(() -> contains("future.out", "done"), 5000));

        // a plain duplicate of a waiting task is dropped, a post one replaces it
        TestServer.drop("0100.20260101000000.core4.S0.T1.R0.sh_future_60", "true duplicate");
        TestServer.drop("0100.20260101000000.core4.S0.T2.R0.sh_future_60", "true duplicate");
        assertTrue(TestServer.waitFor(() -> !stored("core4").isEmpty(), 5000));
        // Gives the second drop time to be handled, so a late second row would still be counted.
        Thread.sleep(1000);
        assertEquals(1, stored("core4").size());
        assertTrue(stored("core4").get(0)[1].contains(".T1."));
        // A futurepost task with the same command replaces the waiting T1 instead of being
        // dropped.
        TestServer.drop("0100.20260101000000.core4.S0.T3.R0.sh_futurepost_60", "true duplicate");
        assertTrue(TestServer.waitFor(() -> stored("core4").size() == 1
                && stored("core4").get(0)[1].contains(".T3."), 5000));
        Taskd.delete("core4", null, null);
    }

    @Test
    public void resourceLimitsAndPriorities() throws Exception {
        // Task a holds Test.ONE for two seconds, and the wait makes sure it has started before the
        // others are dropped.
        TestServer.drop("0100.20260101000000.core5.S0.T1.R0.class", PROBE + "-R Test.ONE -w 2000 -o " + DIR + "a.out");
        assertTrue(TestServer.waitFor(() -> stamp("a.out", "start") > 0, 5000));
        // core6 is queued first with priority 0300 but must wait behind core7's 0200, which
        // arrives later.
        TestServer.drop("0300.20260101000000.core6.S0.T1.R0.class", PROBE + "-R Test.ONE -o " + DIR + "b.out");
        assertTrue(TestServer.waitFor(() -> !stored("core6").isEmpty(), 5000));
        TestServer.drop("0200.20260101000000.core7.S0.T1.R0.class", PROBE + "-R Test.ONE -o " + DIR + "c.out");
        TestServer.drop("0400.20260101000000.core8.S0.T1.R0.class", PROBE + "-R Test.TWO -o " + DIR + "d.out");
        assertTrue(TestServer.waitFor(() -> stamp("b.out", "start") > 0, 10000));
        // The end of a is the moment Test.ONE becomes free.
        long aEnd = stamp("a.out", "end");
        // another resource runs beside; the lower priority number runs first, one at a time
        assertTrue(stamp("d.out", "end") < aEnd);
        assertTrue(stamp("c.out", "start") >= aEnd);
        // b starts only after c ends, which shows one thread on Test.ONE and that the lower number
        // ran first despite arriving later.
        assertTrue(stamp("b.out", "start") >= stamp("c.out", "end"));

        // each prefix of a resource is shared, most specific first; a resource not listed is unlimited
        List<ResourceThreadObject> objects = ResourceManager.getResourceThreadObjects("Test.ONE.x");
        assertEquals("Test.ONE.x", objects.get(0).getName());
        assertEquals("Test", objects.get(2).getName());
        assertEquals(1, objects.get(1).getMaxThreadNum());
        assertEquals(-1, objects.get(2).getMaxThreadNum());
        // The identity check shows one shared object backs Test.ONE, whether it is reached
        // directly or as a prefix.
        assertTrue(objects.get(1) == ResourceManager.getResourceThreadObjects("Test.ONE").get(0));
    }

    @Test
    public void infoTableFollowsTheTask() throws Exception {
        TestServer.drop("0100.20260101000000.core9.S0.T1.R0.class", PROBE + "-w 2500");
        String sql = "SELECT QUEUE FROM taskinfo WHERE JOBID = 'core9'";
        // taskinfo holds one running row while the 2.5-second probe sleeps, and the row is cleared
        // after the probe ends.
        assertTrue(TestServer.waitFor(() -> TestServer.rows(sql).size() == 1
                && TestServer.rows(sql).get(0)[0].equals("running"), 5000));
        assertTrue(TestServer.waitFor(() -> TestServer.rows(sql).isEmpty(), 8000));
    }

    @Test
    public void childTasksGetADerivedSubjob() throws Exception {
        // The parent creates a child that returns -1; once the parent's row is gone, the single
        // failed row belongs to the child.
        TestServer.drop("0100.20260101000000.core10.S1_4.T1.R0.class", PROBE + "-c \"" + PROBE + "-r -1\"");
        assertTrue(TestServer.waitFor(() -> stored("core10").size() == 1
                && stored("core10").get(0)[0].equals("failed"), 8000));
        String subjob = stored("core10").get(0)[2];
        // The child's subjob begins with 2_4 here, and isDerivedFrom links it back to the parent's
        // 1_4.
        assertEquals("2_4", subjob.substring(0, 3));
        assertTrue(Taskd.isDerivedFrom(subjob, "1_4"));
    }

    @Test
    public void namesRoundTripAndOrderIsTotal() {
        // The names cover a date with a retry suffix, a negative relative priority, delay,
        // futurepost and post suffixes, and an empty job; each must parse and regenerate
        // unchanged.
        String[] names = { "0100.20260101000000.j.S0.T1.R0.sh", "0050.20260101000000_3.j.S1_2.T7.R-5.class",
                "0100.20260101000000.j.S0.T1.R0.sh_delay_9", "0100.20260101000000.j.S0.T1.R2.class_futurepost_20",
                "0100.20260101000000..S0.T1.R0.sh_post_4" };
        for(String name : names)
            assertEquals(name, Taskd.createTaskObjectFromName(name).generateFileName());
        TaskObject late = Taskd.createTaskObjectFromName("0100.20260102000000.j.S0.T1.R0.sh");
        TaskObject early = Taskd.createTaskObjectFromName("0100.20260101000000.j.S0.T2.R0.sh");
        // boosted has a higher priority number and a later date than the others, yet R10 puts it
        // first, so relative priority outweighs both.
        TaskObject boosted = Taskd.createTaskObjectFromName("0105.20260103000000.j.S0.T3.R10.sh");
        TaskObject twin = Taskd.createTaskObjectFromName("0100.20260101000000.j.S0.T4.R0.sh");
        TreeSet<TaskObject> tree = new ScheduledTree().m_tree;
        tree.add(late);
        tree.add(early);
        tree.add(boosted);
        tree.add(twin);
        // early and twin share priority and date; the tree keeps both, so compareByDate must not
        // call them equal, as checked below.
        assertEquals(4, tree.size());
        assertTrue(tree.first() == boosted);
        // late has the latest date and comes last.
        assertTrue(tree.last() == late);
        assertNotEquals(0, early.compareByDate(twin));
    }
}
