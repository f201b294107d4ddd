package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Takes tasks over a socket on loopback, port TASKD_PORT: each line "taskName content" is added
 * with Taskd.addTask and answered "OK" or "ERROR reason". Ends when Taskd stops.
 */
public class TaskdListener implements Runnable {

    /** How often (ms) the accept loop looks at the stop flag */
    private static final int ACCEPT_TIMEOUT = 1000;

    public void run() {
        int port = Integer.parseInt(IMEnvBase.getEnv("TASKD_PORT"));
        try(ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(ACCEPT_TIMEOUT);
            Helper.DEBUG("TaskdListener", "listening on port " + port);
            while(!Taskd.isStopped()) {
                try {
                    final Socket client = server.accept();
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            serve(client);
                        }
                    }, "TaskdListener-client");
                    thread.setDaemon(true);
                    thread.start();
                } catch(SocketTimeoutException e) {
                    // look at the stop flag again
                }
            }
        } catch(IOException e) {
            Helper.ERRORLOG("TaskdListener", "EXCEPTION: " + Helper.throwable2String(e));
        }
        Helper.DEBUG("TaskdListener", "ended");
    }

    /** Answers the lines of one connection until it closes */
    private void serve(Socket client) {
        try(Socket socket = client;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while((line = in.readLine()) != null) {
                out.write(handleLine(line) + "\n");
                out.flush();
            }
        } catch(IOException e) {
            Helper.ERRORLOG("TaskdListener", "EXCEPTION: " + Helper.throwable2String(e));
        }
    }

    /** Adds the task of one line; @return the answer */
    private String handleLine(String line) {
        int space = line.indexOf(' ');
        if(space <= 0 || space == line.length() - 1)
            return "ERROR expected: <taskName> <content>";
        String taskName = line.substring(0, space);
        // addTask only logs a name it can't parse, so it is checked here to answer it
        if(Taskd.createTaskObjectFromName(taskName) == null)
            return "ERROR invalid task name: " + taskName;
        try {
            Taskd.addTask(taskName, line.substring(space + 1));
            return "OK";
        } catch(Exception e) {
            Helper.ERRORLOG("TaskdListener", "EXCEPTION adding " + taskName + ": " + Helper.throwable2String(e));
            return "ERROR " + e;
        }
    }
}
