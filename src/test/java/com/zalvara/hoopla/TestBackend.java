package com.zalvara.hoopla;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend as API.md describes it, on a free port of this machine, answering what each test
 * sets: the answer of the longest registered "path?query" prefix of a request, else 404.
 */
public class TestBackend {

    private final HttpServer server;
    /**
     * Keyed by prefix, each value is {status, body, next path or null}. The handler runs on the
     * server's thread while tests add answers, so iteration locks the map.
     */
    private final Map<String, String[]> answers = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    /** "METHOD path?query" of every request, and the body of every POST, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

    public TestBackend() throws IOException {
        // Port 0 takes any free port; url() reads the one chosen. Backlog 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Drops the leading "/", so "/games?page=2" is recorded and matched as
                // "games?page=2".
                String request = exchange.getRequestURI().toString().substring(1);
                requests.add(exchange.getRequestMethod() + " " + request);
                // One entry for every request, not only POSTs, so bodies stays aligned with
                // requests by index.
                bodies.add(read(exchange.getRequestBody()));
                String[] answer = null;
                int longest = -1;
                synchronized (answers) {
                    for (Map.Entry<String, String[]> entry : answers.entrySet()) {
                        // Longest prefix wins: for "games?page=2", key "games?page=2" beats
                        // "games". Keys are unique, so there are no ties.
                        if (request.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
                            longest = entry.getKey().length();
                            answer = entry.getValue();
                        }
                    }
                }
                if (answer == null) {
                    answer = new String[]{"404", "{\"error\": \"not found\"}", null};
                }
                if (answer[2] != null) {
                    exchange.getResponseHeaders().add("Link", "<" + url() + answer[2] + ">; rel=\"next\"");
                }
                byte[] body = answer[1].getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // With this API a length of 0, from an empty body, means chunked encoding; nothing
                // breaks since nothing is written.
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The base URL, to be stored as the app's "serverUrl" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers requests that start with prefix with status 200 and body. */
    public TestBackend answer(String prefix, String body) {
        return answer(prefix, 200, body, null);
    }

    /** As answer(prefix, body), and a Link header with rel="next" to the relative next path. */
    public TestBackend answer(String prefix, String body, String next) {
        return answer(prefix, 200, body, next);
    }

    public TestBackend answer(String prefix, int status, String body, String next) {
        // Registering a prefix again replaces its earlier answer.
        answers.put(prefix, new String[]{String.valueOf(status), body, next});
        return this;
    }

    /**
     * Afterwards every request gets the 404 answer.
     */
    public void clear() {
        answers.clear();
    }

    /** The requests made so far whose "METHOD path?query" starts with the given text. */
    public int count(String start) {
        // A prefix match: count("GET games") also counts "GET games/11/ranks".
        int count = 0;
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(start)) {
                    count++;
                }
            }
        }
        return count;
    }

    public void stop() {
        // Stops at once. url() still gives the old port, which then refuses connections.
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
