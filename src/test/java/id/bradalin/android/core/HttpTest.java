/*
 * Exercises Http.get and Http.post against a real HttpServer on a local port, with a Mockito mock
 * as the callback. The default handler records the method and body in received, then answers with
 * a length, or with 404 for /missing. Tests wait in finish until onFinish has been called and then
 * read its argument. The onProgress reports are rendered into one string, so their order and
 * percentages can be compared in a single assertion.
 */
package id.bradalin.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import com.sun.net.httpserver.HttpServer;

import id.bradalin.android.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.Invocation;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;

    private String url;

    /**
     * Written by the handler on the server's thread and read by tests after finish returns.
     */
    private String received;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // The 200 reply names the length of the recorded request line, so a test can tell that
            // the whole body arrived.
            byte[] reply = (missing ? "no such thing" : "ok " + received.length()).getBytes("UTF-8");
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The result handed to onFinish, once it came. */
    private static String finish(Http.Callback callback) throws Exception {
        // Store.until keeps polling while the request runs on its own thread; only the first
        // onFinish argument is returned.
        Store.until(() -> calls(callback, "onFinish").size() > 0);
        return (String) calls(callback, "onFinish").get(0)[0];
    }

    private static List<Object[]> calls(Http.Callback callback, String name) {
        List<Object[]> calls = new ArrayList<>();
        // The invocation list is copied before the loop because the request thread may still be
        // adding calls to the mock.
        for (Invocation invocation : new ArrayList<>(mockingDetails(callback).getInvocations())) {
            if (invocation.getMethod().getName().equals(name)) {
                calls.add(invocation.getArguments());
            }
        }
        return calls;
    }

    /** Steps with their percentages; the receiving percentages rest on available() and are left out. */
    private static String steps(Http.Callback callback) {
        StringBuilder steps = new StringBuilder();
        for (Object[] call : calls(callback, "onProgress")) {
            // Only the RECEIVING_RESPONDS report at 0 is kept.
            if (!call[0].toString().equals("RECEIVING_RESPONDS") || (int) call[1] == 0) {
                steps.append(call[0]).append(' ').append(call[1]).append(", ");
            }
        }
        return steps.toString();
    }

    @Test
    public void postSendsTheBodyAndReportsEveryStep() throws Exception {
        Http.Callback callback = mock(Http.Callback.class);
        // The body is 11 opening characters, 587 x's and 2 closing characters, 600 in all; POST, a
        // space and the body make 605, the number echoed back.
        String body = "{\"origin\":\"" + "x".repeat(587) + "\"}";
        Http.post(RuntimeEnvironment.getApplication(), url + "/cost", body, callback);

        assertEquals("ok 605", finish(callback));
        assertEquals("POST " + body, received);
        // The sending reports 42 and 85 equal 256 and 512 of the 600 bytes as truncated
        // percentages.
        assertEquals("STARTING 0, CONNECTING 0, CONNECTED 0, SENDING_REQUEST 0, SENDING_REQUEST 42, "
                + "SENDING_REQUEST 85, SENDING_REQUEST 100, REQUEST_SENT 0, RECEIVING_RESPONDS 0, "
                + "RESPONDS_RECEIVED 0, DISCONNECTING 0, DISCONNECTED 0, FINISH 100, ", steps(callback));
    }

    @Test
    public void getOfAnErrorStatusGivesItsBody() throws Exception {
        Http.Callback callback = mock(Http.Callback.class);
        Http.get(RuntimeEnvironment.getApplication(), url + "/missing", callback);

        assertEquals("no such thing", finish(callback));
        assertEquals("GET ", received);
        // A GET has no body, so the CONNECTED and SENDING_REQUEST steps of the POST run are
        // absent; a 404 still ends in FINISH 100, with the error body as the result.
        assertEquals("STARTING 0, CONNECTING 0, REQUEST_SENT 0, RECEIVING_RESPONDS 0, RESPONDS_RECEIVED 0, "
                + "DISCONNECTING 0, DISCONNECTED 0, FINISH 100, ", steps(callback));
    }

    @Test
    public void replyKeepsCharactersAcrossSlices() throws Exception {
        // Each é takes two bytes in UTF-8, and the leading x puts them at odd offsets, so any even
        // slice boundary falls inside a character.
        String text = "x" + "\u00e9".repeat(300);
        server.createContext("/utf", exchange -> {
            byte[] reply = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        Http.Callback callback = mock(Http.Callback.class);
        Http.get(RuntimeEnvironment.getApplication(), url + "/utf", callback);
        assertEquals(text, finish(callback));
    }

    @Test
    public void failureGivesNull() throws Exception {
        Http.Callback callback = mock(Http.Callback.class);
        // Nothing is expected to listen on port 1, so the connection fails and onFinish receives
        // null.
        Http.get(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/", callback);
        assertNull(finish(callback));
    }
}
