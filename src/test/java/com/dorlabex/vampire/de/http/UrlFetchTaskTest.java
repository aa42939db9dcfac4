/*
 * Runs UrlFetchTask on the test thread against a loopback HttpServer on a free port, recording
 * every request the server sees and every callback the ResultListener gets. The success test
 * checks the request line, form encoding and extra header, and that no callback arrives; the
 * failure test checks that a refused port, an unresolvable host and a slow reply each report their
 * own status followed by onFinished, in call order.
 */
package com.dorlabex.vampire.de.http;

import static org.junit.Assert.assertEquals;

import com.rest.client.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrlFetchTaskTest {

    private HttpServer server;
    private final List<String> seen = new ArrayList<>();
    /**
     * Statuses and the "finished" marker share one list so their order across callbacks can be
     * asserted.
     */
    private final List<Object> told = new ArrayList<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onStatus(TransferStatus status) {
            told.add(status);
        }

        @Override
        public void onFinished() {
            told.add("finished");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records method, URI with query, Content-Type, X-App header and decoded body as one
            // line per request.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("X-App") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // 1500 ms is three times the 500 given to every fetch, so /slow ends in a
                    // timeout.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void fetch(String host, String path) {
        // "7&8" must be encoded as 7%268 so its "&" does not split the form, and the space in the
        // name becomes "+".
        RequestParams form = new RequestParams().put("name", "Mina Harker").put("id", "7&8");
        // Calling run directly completes the request before the test's assertions read seen and
        // told.
        new UrlFetchTask("http", host, path, form, 500, Map.of("X-App", "vampire"), listener).run();
    }

    @Test
    public void itPostsItsFormAndHeadersAndTellsNothingOnSuccess() {
        fetch("localhost:" + server.getAddress().getPort(), "/r?_r=report");
        assertEquals(List.of("POST /r?_r=report application/x-www-form-urlencoded vampire name=Mina+Harker&id=7%268"), seen);
        // A successful fetch calls neither onStatus nor onFinished.
        assertEquals(List.of(), told);
    }

    @Test
    public void connectionFailuresAreToldWithTheirCauseThenFinished() throws Exception {
        int closed;
        // The port is taken from a socket that is closed at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        fetch("localhost:" + closed, "/r");
        // The .invalid top-level name is reserved and never resolves, giving the host-not-found
        // status.
        fetch("no-such-host.invalid", "/r");
        fetch("localhost:" + server.getAddress().getPort(), "/slow");
        assertEquals(List.of(
                ResultListener.TransferStatus.THM_Connection_Error, "finished",
                ResultListener.TransferStatus.THM_HostNotFound_Error, "finished",
                ResultListener.TransferStatus.THM_NetworkTimeout_Error, "finished"), told);
    }
}
