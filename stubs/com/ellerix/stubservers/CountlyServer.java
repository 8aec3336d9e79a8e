// Stand-in for the Countly analytics server (a server that can't be had here): answers the /i
// endpoint that ly.count.android.api.ConnectionProcessor calls, GET with the query or POST with a
// form body, and records every request's parameters. Start it on this machine with
//   java -cp <classes> com.ellerix.stubservers.CountlyServer [port]
// and point the app's Countly server URL at http://127.0.0.1:<port>.
package com.ellerix.stubservers;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CountlyServer {
    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public CountlyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/i", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), "UTF-8");
                    query = query == null || query.length() == 0 ? body : query + "&" + body;
                }
                Map<String, String> params = parse(query);
                int code;
                String answer;
                if (params.get("app_key") == null || params.get("device_id") == null) {
                    code = 400;
                    answer = "{\"result\":\"Missing parameter \\\"app_key\\\" or \\\"device_id\\\"\"}";
                } else {
                    synchronized (requests) {
                        requests.add(params);
                        requests.notifyAll();
                    }
                    code = 200;
                    answer = "{\"result\":\"Success\"}";
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * @return the decoded parameters of each accepted request, in arrival order
     */
    public List<Map<String, String>> getRequests() {
        synchronized (requests) {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(requests));
        }
    }

    /**
     * Waits until at least count requests have arrived or the time is up.
     * @return the requests received so far
     */
    public List<Map<String, String>> awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            long left;
            while (requests.size() < count && (left = end - System.currentTimeMillis()) > 0) {
                requests.wait(left);
            }
        }
        return getRequests();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        CountlyServer server = new CountlyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Countly stand-in listening on " + server.getUrl() + "/i");
    }
}
