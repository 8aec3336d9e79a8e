// Stand-in for the Primo tracker server (a server that can't be had here): answers the handshake
// and report calls of com.fenbenor.primo.session.SessionWebservice (POST /handshake and POST
// /report, JSON bodies) and records every request body. The handshake answer carries ids for the
// application and the device, a configuration that points the app back at this server (merged
// with whatever setConfiguration gave) and, once setLaunchCampaign was called, that campaign.
// Reports are answered with the session's visit id, or a new numeric one when the session has
// none. Start it on this machine with
//   java -cp <classes> com.ellerix.stubservers.PrimoServer [port]
// and run the app with -Dprimo.url=http://127.0.0.1:<port>.
package com.ellerix.stubservers;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimoServer {
    /** One request as received: its path and JSON body. */
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private JSONObject configuration = new JSONObject();
    private JSONObject launchCampaign;
    private long nextDeviceId = 1;
    private long nextVisitId = 1;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public PrimoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/handshake", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject body = receive(exchange);
                if (body == null) {
                    return;
                }
                try {
                    answer(exchange, 200, handshake(body));
                } catch (JSONException e) {
                    answer(exchange, 500, error(e.getMessage()));
                }
            }
        });
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject body = receive(exchange);
                if (body == null) {
                    return;
                }
                try {
                    if (!body.has("session")) {
                        answer(exchange, 400, error("no session"));
                    } else {
                        JSONObject session = body.getJSONObject("session");
                        answer(exchange, 200, new JSONObject().put("visit", new JSONObject().put("id", session.has("id") ? session.get("id") : nextVisitId())));
                    }
                } catch (JSONException e) {
                    answer(exchange, 500, error(e.getMessage()));
                }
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
     * Settings sent in the handshake's "configuration" (e.g. "reports": {"asap": [...]}); the domain
     * and protocol of this server are added unless given here.
     */
    public synchronized void setConfiguration(JSONObject configuration) {
        this.configuration = configuration != null ? configuration : new JSONObject();
    }

    /**
     * A campaign (id, url or popup, delay…) sent as the handshake's "launch_campaign".
     */
    public synchronized void setLaunchCampaign(JSONObject campaign) {
        this.launchCampaign = campaign;
    }

    /**
     * @return the requests received so far, in arrival order
     */
    public List<Request> getRequests() {
        synchronized (requests) {
            return Collections.unmodifiableList(new ArrayList<Request>(requests));
        }
    }

    /**
     * Waits until a request to the path has arrived or the time is up.
     * @return the first such request, or null
     */
    public Request awaitRequest(String path, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (request.path.equals(path)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject handshake(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject application = request.optJSONObject("application");
        String applicationId = application != null && application.has("id") ? application.getString("id") : "1";
        answer.put("application", new JSONObject().put("id", Long.parseLong(applicationId)));
        JSONObject device = request.optJSONObject("device");
        long deviceId = device != null && device.has("id") ? device.getLong("id") : nextDeviceId++;
        answer.put("device", new JSONObject().put("id", deviceId).put("public_uuid", UUID.nameUUIDFromBytes(("device" + deviceId).getBytes()).toString()));
        JSONObject config = new JSONObject(configuration.toString());
        if (!config.has("domain")) {
            config.put("domain", "127.0.0.1:" + getPort());
        }
        if (!config.has("protocol")) {
            config.put("protocol", "http");
        }
        answer.put("configuration", config);
        if (launchCampaign != null) {
            answer.put("launch_campaign", launchCampaign);
        }
        return answer;
    }

    private synchronized long nextVisitId() {
        return nextVisitId++;
    }

    private JSONObject receive(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, error("POST only"));
            return null;
        }
        String text = new String(ByteStreams.toByteArray(exchange.getRequestBody()), "UTF-8");
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            answer(exchange, 400, error("malformed JSON"));
            return null;
        }
        synchronized (requests) {
            requests.add(new Request(exchange.getRequestURI().getPath(), body));
            requests.notifyAll();
        }
        return body;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", String.valueOf(message)));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        PrimoServer server = new PrimoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Primo stand-in listening on " + server.getUrl());
    }
}
