/*
 * Drives a running task server from outside. Tasks go in as lines on the listener socket, and the
 * same facade commands are then called through the RMI registry and as JSON over WebSocket, so
 * each side must see the changes the other makes. TestServer.start runs once before the tests, so
 * they all share one server and its task store table. Requests that should fail are checked for
 * their error replies, and a handshake carrying an Origin header is expected to be refused.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.connector.Connector;

import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remote side of the running server: the task listener, RMI and WebSocket.
 */
public class FacadeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** A listener line stores the task; RMI and WebSocket reach the same commands on its job */
    @Test
    public void listenerTaskManagedOverRmiAndWebSocket() throws Exception {
        // The time-based job name keeps runs apart in the shared task store, so a row left from an
        // earlier run can't satisfy the count of one.
        String job = "facade" + System.currentTimeMillis();
        String stored = "SELECT NAME FROM " + IMEnvBase.getEnv("TASKSTORETBL") + " WHERE JOB='" + job + "'";
        // The listener answers each task line with one line, and the _future_3600 suffix keeps the
        // task waiting in the store while the commands below run.
        assertEquals("[OK]", send("0005.20240101120000." + job + ".S0.T1.R0.sh_future_3600 echo " + job).toString());
        // The row may appear after the answer, so it is polled for up to ten seconds.
        assertTrue(TestServer.waitFor(() -> TestServer.rows(stored).size() == 1, 10000));

        TaskdFacade rmi = rmiFacade();
        // RMI stubs are dynamic proxies, so this shows the lookup returned a remote stub and not
        // the in-process object.
        assertTrue(Proxy.isProxyClass(rmi.getClass()));
        WsClient ws = new WsClient();
        try {
            // A priority set over RMI is read back over WebSocket, and the reverse, which shows
            // both reach the same task; WebSocket replies wrap the value under a result key.
            assertTrue(rmi.changeRelPriority(job, 3, null, null));
            assertEquals("{\"result\":\"3\"}", ws.call("getRelPriority", "\"" + job + "\""));
            assertEquals("{\"result\":true}", ws.call("changeRelPriority", "\"" + job + "\",5,null,null"));
            assertEquals("5", rmi.getRelPriority(job));

            // info begins with a tab-separated header, and over WebSocket the tabs arrive
            // JSON-escaped as backslash-t.
            assertTrue(rmi.info().startsWith("1QUE\t1DAT\t1PRI\t1RPR"));
            assertTrue(ws.call("info", "").startsWith("{\"result\":\"1QUE\\t1DAT\\t1PRI\\t1RPR"));

            // Deleting over RMI removes the stored row; that is polled too, since it may lag
            // behind the reply.
            assertTrue(rmi.delete(job, null, null));
            assertTrue(TestServer.waitFor(() -> TestServer.rows(stored).isEmpty(), 10000));
        } finally {
            // Closed in finally so that a failed assertion doesn't leave the socket open.
            ws.close();
        }
    }

    /** Unknown WebSocket method and bad listener lines are answered with an error */
    @Test
    public void badRequestsAnsweredWithError() throws Exception {
        WsClient ws = new WsClient();
        try {
            // Any reply that starts with an error key passes; the message text is not checked.
            assertTrue(ws.call("noSuchCommand", "1").startsWith("{\"error\":"));
            // right name, wrong argument count
            assertTrue(ws.call("getRelPriority", "").startsWith("{\"error\":"));
        } finally {
            ws.close();
        }
        // One line without the name-and-command shape, one name with too few dot fields, one with
        // nothing after the name; each gets its own answer line, so there must be three.
        List<String> answers = send("no-content-line", "0005.2024.bad.name echo x", "0005.20240101120000.j.S0.T1.R0.sh ");
        assertEquals(3, answers.size());
        for(String answer : answers)
            assertTrue(answer, answer.startsWith("ERROR "));

        // a task that can't be stored (its name is taken) is not answered OK
        String name = "0005.20240101120000.facadedup.S0.T1.R0.sh_future_3600 ";
        // Both lines carry the same name, so the second can't be stored; the job is deleted before
        // the asserts, so a failing assert leaves no row behind.
        answers = send(name + "echo a", name + "echo b");
        Taskd.delete("facadedup", null, null);
        assertEquals("OK", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).startsWith("ERROR "));
    }

    /** A web page's handshake (it carries an Origin) is refused */
    @Test
    public void webSocketFromAPageRefused() {
        try {
            // The JDK client reports a refused upgrade as a WebSocketHandshakeException wrapped in
            // the CompletionException thrown by join.
            HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", "http://example.com")
                    .buildAsync(URI.create("ws://127.0.0.1:" + IMEnvBase.getEnv("WS_PORT")), new WebSocket.Listener() {
                    }).join();
            fail("handshake accepted");
        } catch(CompletionException e) {
            assertTrue(e.getCause() instanceof WebSocketHandshakeException);
        }
    }

    /** A facade reached through the RMI registry (the in-process local object set aside for the lookup) */
    private static TaskdFacade rmiFacade() {
        // Clearing the local facade makes Connector look the facade up in the registry; finally
        // puts the local object back for the rest of the run.
        TaskdFacade local = TaskdFacade.Caller.getLocal();
        TaskdFacade.Caller.setLocal(null);
        try {
            return (TaskdFacade) Connector.getInstance().get(TaskdFacade.Caller);
        } finally {
            TaskdFacade.Caller.setLocal(local);
        }
    }

    /** Sends lines to the task listener, returns its answers */
    private static List<String> send(String... lines) throws Exception {
        List<String> answers = new ArrayList<String>();
        int port = Integer.parseInt(IMEnvBase.getEnv("TASKD_PORT"));
        // One loopback connection serves all lines, and each answer is read before the next line
        // is sent, so answers line up with lines by index.
        try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            // The ten-second read timeout makes a silent listener fail the test with an exception
            // instead of hanging it.
            socket.setSoTimeout(10000);
            for(String line : lines) {
                out.write(line + "\n");
                out.flush();
                answers.add(in.readLine());
            }
        }
        return answers;
    }

    /** A plain WebSocket client (the JDK's) sending one request at a time */
    private static class WsClient implements WebSocket.Listener {
        /**
         * Filled on the listener thread and drained by call, this queue hands each complete
         * message across threads.
         */
        private final BlockingQueue<String> m_answers = new LinkedBlockingQueue<String>();
        /**
         * Gathers the fragments of one text message until last is true.
         */
        private final StringBuilder m_text = new StringBuilder();
        private final WebSocket m_socket;

        WsClient() {
            m_socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + IMEnvBase.getEnv("WS_PORT")), this).join();
        }

        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            m_text.append(data);
            if(last) {
                m_answers.add(m_text.toString());
                m_text.setLength(0);
            }
            // The JDK WebSocket delivers frames only as they are requested, so without this no
            // later message would arrive.
            socket.request(1);
            return null;
        }

        String call(String method, String args) throws InterruptedException {
            m_socket.sendText("{\"method\":\"" + method + "\",\"args\":[" + args + "]}", true).join();
            // Waits up to twenty seconds; with one request in flight at a time, the next answer
            // belongs to this call.
            String answer = m_answers.poll(20, TimeUnit.SECONDS);
            assertTrue("no answer to " + method, answer != null);
            return answer;
        }

        void close() {
            // Sends a normal close frame and waits only until it has been sent.
            m_socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
