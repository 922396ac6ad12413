/*
 * Serves tests a loopback HTTP server whose answers come off a queue given at construction and
 * whose requests are kept, in arrival order, in received. The server's handler thread writes the
 * list and the test thread reads it after its client has the response.
 */
package io.jenkins.plugins.appcircle.publish;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 that answers requests in turn from a script and records each one. An
 * answer is "STATUS BODY"; for a 3xx status the rest is the Location header. Unscripted requests
 * get a 500.
 */
final class ScriptedServer implements AutoCloseable {

    /**
     * authorization is null when the header is absent, which tests use to show a token was not
     * passed on.
     */
    record Received(String method, String uri, String authorization, String body) {
    }

    /**
     * Appended on the server's thread and read on the test's, hence a copy-on-write list.
     */
    final List<Received> received = new CopyOnWriteArrayList<>();
    private final Deque<String> answers;
    private final HttpServer server;

    ScriptedServer(String... answers) throws IOException {
        this.answers = new ArrayDeque<>(Arrays.asList(answers));
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Recorded before answering, so a request still shows up even if the answer makes the
        // client fail.
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // Once the script runs out, each further request gets "500 " and no body.
        String answer = answers.isEmpty() ? "500 " : answers.poll();
        // The status is the first three characters and the text after the fourth is the body: "200
        // ok" gives 200 with body ok, "401 " gives 401 with none, so every answer needs the space.
        int status = Integer.parseInt(answer.substring(0, 3));
        byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
        // For a redirect the text is the Location, e.g. "302 /next", and no body is sent.
        if (status / 100 == 3) {
            exchange.getResponseHeaders().add("Location", answer.substring(4));
            body = new byte[0];
        }
        // For HttpServer, -1 means no body, while 0 would start a chunked body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
