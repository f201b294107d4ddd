/*
 * Starts Taskd as a child JVM with its own table, ports and var directory, drops one shell task
 * into its unscheduled directory, then sends stop over WebSocket. The process is expected to end
 * within a minute with exit code 0, only after the task has written its marker file and its stored
 * row is gone. The separate table and ports keep this process apart from the shared test server.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Taskd as its own process: a stop call lets the running task end, then the process exits with 0 */
public class StopTest {

    @Test
    public void stopEndsTheProcessAfterTheRunningTask() throws Exception {
        String run = IMEnvBase.getEnv("VAR") + "/../stop";
        File marker = new File(run, "done");
        new File(run, "var/taskd/unscheduled").mkdirs();
        // Removes the marker left by an earlier run, so its existence later proves that this run's
        // task finished.
        marker.delete();
        Statement st = IMEnv.getDB().createStatement();
        // A copy of the taskstore layout, emptied, so only this process's rows are counted.
        st.executeUpdate("CREATE TABLE IF NOT EXISTS taskstore_stop LIKE taskstore");
        st.executeUpdate("DELETE FROM taskstore_stop");
        st.close();

        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "mellevex.taskd.Taskd");
        Map<String, String> env = pb.environment();
        env.put("TASKSTORETBL", "taskstore_stop");
        env.put("VAR", run + "/var");
        env.put("RMI_PORT", "21199");
        env.put("TASKD_PORT", "21200");
        env.put("WS_PORT", "21201");
        File log = new File(run, "taskd.log");
        // Output goes to a log that is polled for the startup line, which shows the WebSocket port
        // is ready.
        Process taskd = pb.redirectErrorStream(true).redirectOutput(log).start();
        try {
            assertTrue(TestServer.waitFor(() -> read(log).contains("Taskd exported to WebSocket"), 30000));
            File task = new File(run, "var/taskd/unscheduled/.t");
            // The task is written under a hidden name and then renamed to the task name, so its
            // full content appears at once.
            Files.write(task.toPath(), ("sleep 2; echo done > " + marker).getBytes());
            assertTrue(task.renameTo(new File(run, "var/taskd/unscheduled/0100.20260101000000.stop.S0.T1.R0.sh")));
            assertTrue(TestServer.waitFor(() -> !TestServer.rows("SELECT NAME FROM taskstore_stop").isEmpty(), 10000));

            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:21201"), new WebSocket.Listener() {
                    }).join();
            ws.sendText("{\"method\": \"stop\", \"args\": []}", true).join();
            assertTrue(taskd.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, taskd.exitValue());
            // The marker shows the two-second task finished before the exit and was not cut off.
            assertTrue(marker.exists());
            assertTrue(TestServer.rows("SELECT NAME FROM taskstore_stop").isEmpty());
        } finally {
            // Kills the child if an assertion failed first; it does no harm when the process has
            // already exited.
            taskd.destroyForcibly();
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch(Exception e) {
            return "";
        }
    }
}
