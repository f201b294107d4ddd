package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The task server of the tests: Taskd.main, started once in this JVM against the test database */
public class TestServer {
    /**
     * This flag is static, so all test classes in the JVM share one server.
     */
    private static boolean m_started = false;

    /** Starts the server with an empty task store (once) and waits until its listener answers */
    public static synchronized void start() throws Exception {
        if(m_started)
            return;
        // Emptying the store means leftover tasks from earlier runs are not scheduled at start.
        Statement st = IMEnv.getDB().createStatement();
        st.executeUpdate("DELETE FROM " + IMEnvBase.getEnv("TASKSTORETBL"));
        st.close();
        Thread main = new Thread(() -> Taskd.main(new String[0]), "TaskdMain");
        // As a daemon, the server thread lets the JVM exit when the tests end.
        main.setDaemon(true);
        main.start();
        m_started = waitFor(() -> {
            // The server counts as ready once the listener port accepts a connection.
            try(Socket socket = new Socket("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("TASKD_PORT")))) {
                return true;
            } catch(Exception e) {
                return false;
            }
        }, 30000);
        if(!m_started)
            throw new IllegalStateException("Taskd did not start");
    }

    /** Drops a task into the unscheduled folder as a writer does: .name, then renamed */
    public static void drop(String taskName, String content) throws Exception {
        File dir = new File(IMEnvBase.getEnv("VAR") + "/taskd/unscheduled");
        dir.mkdirs();
        // The task only gets its real name once the file is complete.
        File tmp = new File(dir, "." + taskName);
        Files.write(tmp.toPath(), content.getBytes());
        // renameTo returns false instead of throwing, so a failed rename is turned into an
        // exception here.
        if(!tmp.renameTo(new File(dir, taskName)))
            throw new IllegalStateException("couldn't drop " + taskName);
    }

    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even with millis 0, and then every 100 ms.
        while(!cond.getAsBoolean()) {
            if(System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                // An interrupt ends the wait as not met.
                return false;
            }
        }
        return true;
    }

    /** @return the rows of the query, each as strings */
    public static List<String[]> rows(String sql) {
        List<String[]> ret = new ArrayList<String[]>();
        try(Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while(rs.next()) {
                String[] row = new String[n];
                for(int i = 0; i < n; i++)
                    row[i] = rs.getString(i + 1);
                ret.add(row);
            }
        } catch(Exception e) {
            // The exception is made unchecked, so the lambdas passed to waitFor can call rows
            // without a try.
            throw new IllegalStateException(e);
        }
        return ret;
    }
}
