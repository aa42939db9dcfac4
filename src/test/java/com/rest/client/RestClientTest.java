/*
 * Exercises RetryRequest over DefaultTransport against a loopback HttpServer, checking what
 * execute returns for a success, a read timeout, an HTTP error with a body, one without a body and
 * a refused connection. The transport subclass records each RequestException passed to handleError
 * before delegating, so errors shows which failures reached the transport and in what order; an
 * HTTP error with a body returns a Response and records nothing.
 */
package com.rest.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RestClientTest {

    private HttpServer server;
    private String base;
    private final List<RequestException> errors = new ArrayList<>();
    private final DefaultTransport transport = new DefaultTransport() {
        @Override
        public boolean handleError(RequestException e) {
            errors.add(e);
            return super.handleError(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The reply echoes the X-Token header, so the body proves the header set on the
            // request was sent.
            byte[] body = ("hello " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/slow")) {
                try {
                    // Sleeping 1500 ms exceeds the 700 ms read timeout the first test sets.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (path.equals("/error")) {
                body = "broken".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, body.length);
            } else if (path.equals("/gone")) {
                // A 404 with length -1 has no body; returning here skips the body write below.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aGetReturnsStatusAndBodyWithTheHeadersAndTimeoutsApplied() {
        RetryRequest request = new RetryRequest(null, base, transport);
        request.setHeader("X-Token", "abc");
        request.setConnectTimeout(1234);
        request.setReadTimeout(700);
        final List<Integer> timeouts = new ArrayList<>();
        request.setDebugListener(new DefaultDebugListener() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void onRequest(HttpURLConnection connection, Object body) {
                // Read from the connection itself, so these prove the two setters reached
                // HttpURLConnection.
                timeouts.add(connection.getConnectTimeout());
                timeouts.add(connection.getReadTimeout());
            }
        });
        Response response = request.execute("/hello", request.newResponseHandler());
        assertEquals(200, response.getStatus());
        assertArrayEquals("hello abc".getBytes(StandardCharsets.UTF_8), response.getBody());
        assertEquals(List.of(1234, 700), timeouts);

        // The /hello call above recorded no error, so this timeout is at index 0.
        assertNull("past the read timeout", request.execute("/slow", request.newResponseHandler()));
        assertTrue(errors.get(0).getCause() instanceof SocketTimeoutException);
    }

    @Test
    public void anHttpErrorWithABodyComesBackAsAResponse() {
        RetryRequest request = new RetryRequest(null, base, transport);
        Response response = request.execute("/error", request.newResponseHandler());
        assertEquals(500, response.getStatus());
        assertEquals("broken", new String(response.getBody(), StandardCharsets.UTF_8));
        // A 500 whose body was read is returned like a success and never reaches handleError.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aFailureWithNoBodyGoesToTheTransportAndExecuteReturnsNull() throws Exception {
        RetryRequest request = new RetryRequest(null, base, transport);
        assertNull(request.execute("/gone", request.newResponseHandler()));
        assertEquals(404, errors.get(0).getResponse().getStatus());
        // A bodiless failure still hands handleError a Response, with status 404 and body length
        // 0.
        assertEquals(0, errors.get(0).getResponse().getBodyLength());

        int closed;
        // Closing the socket at once leaves its port with no listener, so connecting is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        RetryRequest refused = new RetryRequest(null, "http://localhost:" + closed, transport);
        assertNull(refused.execute("/hello", refused.newResponseHandler()));
        // Index 1 because the 404 above is index 0; a refused connection has no Response, only its
        // ConnectException cause.
        assertNull(errors.get(1).getResponse());
        assertTrue(errors.get(1).getCause() instanceof ConnectException);
    }
}
