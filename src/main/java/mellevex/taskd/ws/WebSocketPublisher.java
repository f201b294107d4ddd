/*
 * Serves the taskd facade over WebSocket through one shared instance. exportTaskdFacade starts a
 * Server and blocks on its latch, which is released either by onStart or by onError with no
 * connection; in the second case it throws the stored error, so m_server is set only once the
 * server listens. Each text message goes to call, which looks up the facade method by name and
 * argument count, converts the JSON arguments with Gson, runs it, and wraps the return value or
 * the error in a JSON answer. The answer goes back on the same connection.
 */
package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * Serves the taskd facade over WebSocket on 127.0.0.1:WS_PORT. A text message
 * {"method": name, "args": [...]} calls the facade method of that name and argument count
 * (arguments converted to its parameter types); the answer is {"result": ...} or {"error": ...}.
 * A web page's handshake (it carries an Origin) is refused.
 */
public class WebSocketPublisher {

    private static final WebSocketPublisher INSTANCE = new WebSocketPublisher();

    /**
     * Because of serializeNulls, a method that returns null answers {"result":null}, so the
     * "result" key is there even then.
     */
    private final Gson m_gson = new GsonBuilder().serializeNulls().create();
    private Server m_server;

    public static WebSocketPublisher getInstance() {
        return INSTANCE;
    }

    /** Starts serving the facade and returns once the server listens */
    public synchronized void exportTaskdFacade(TaskdFacade facade) throws IOException, InterruptedException {
        int port = Integer.parseInt(IMEnvBase.getEnv("WS_PORT"));
        Server server = new Server(new InetSocketAddress("127.0.0.1", port), facade);
        server.setReuseAddr(true);
        server.start();
        // Blocks until onStart or a server-level onError releases the latch.
        server.m_started.await();
        if(server.m_startError != null)
            throw new IOException("WebSocket server can't start on port " + port, server.m_startError);
        m_server = server;
    }

    /** Stops the server */
    public synchronized void stop() throws InterruptedException {
        if(m_server != null)
            m_server.stop();
        m_server = null;
    }

    /** Runs one request on the facade; @return the answer */
    private String call(TaskdFacade facade, String message) {
        JsonObject answer = new JsonObject();
        try {
            JsonObject request = m_gson.fromJson(message, JsonObject.class);
            String name = request.get("method").getAsString();
            // A request without "args" is matched only against methods with no parameters.
            JsonArray args = request.has("args") ? request.getAsJsonArray("args") : new JsonArray();
            Method method = null;
            // When several facade methods share a name and parameter count, the last one in
            // getMethods order is used.
            for(Method m : TaskdFacade.class.getMethods()) {
                if(m.getName().equals(name) && m.getParameterCount() == args.size())
                    method = m;
            }
            if(method == null) {
                answer.addProperty("error", "unknown method: " + name + " with " + args.size() + " arguments");
            } else {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for(int i = 0; i < types.length; i++)
                    values[i] = m_gson.fromJson(args.get(i), types[i]);
                answer.add("result", m_gson.toJsonTree(method.invoke(facade, values)));
            }
        } catch(InvocationTargetException e) {
            Helper.ERRORLOG("WebSocketPublisher", "EXCEPTION: " + Helper.throwable2String(e.getCause()));
            answer.addProperty("error", String.valueOf(e.getCause()));
        } catch(Exception e) {
            answer.addProperty("error", e.toString());
        }
        return m_gson.toJson(answer);
    }

    /** The WebSocket server of one exported facade */
    private class Server extends WebSocketServer {

        private final TaskdFacade m_facade;
        /**
         * Counted down once by whichever happens first: onStart, or onError with a null
         * connection.
         */
        private final CountDownLatch m_started = new CountDownLatch(1);
        /**
         * Written by the server's thread and read by exportTaskdFacade only after the latch opens.
         */
        private volatile Exception m_startError;

        Server(InetSocketAddress address, TaskdFacade facade) {
            super(address);
            m_facade = facade;
        }

        public void onStart() {
            m_started.countDown();
        }

        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            // Throwing here rejects the handshake with the policy-validation close code, so no
            // connection opens.
            if(request.hasFieldValue("Origin"))
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no calls from web pages");
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Helper.DEBUG("WebSocketPublisher", "connection from " + conn.getRemoteSocketAddress());
        }

        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        public void onMessage(WebSocket conn, String message) {
            // One answer is sent for each message, on the connection it came from.
            conn.send(call(m_facade, message));
        }

        public void onError(WebSocket conn, Exception ex) {
            Helper.ERRORLOG("WebSocketPublisher", "EXCEPTION: " + Helper.throwable2String(ex));
            // A null connection marks an error of the server itself; releasing the latch lets
            // exportTaskdFacade return and throw it.
            if(conn == null) {
                // the server itself failed (e.g. the port is taken)
                m_startError = ex;
                m_started.countDown();
            }
        }
    }
}
