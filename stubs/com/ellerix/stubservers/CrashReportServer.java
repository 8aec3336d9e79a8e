/*
 * Stand-in for the brand's crash report web service (not reachable): a small working server on
 * com.sun.net.httpserver for CrashReportUploader and the crash report page.
 *   POST <base>      multipart/form-data with a part "upload" -> 200 {"reportId":"<id>"}
 *   GET  <base><id>  -> 200 the uploaded report as text/plain, 404 for an unknown id
 * Every request must carry "Authorization: IM <accessKeyId>:<signature>" and "x-im-date"; the
 * signature is checked as AuthStringEncoder makes it: Base64(HMAC-SHA256(secretKey,
 * verb + " " + date + " " + url + " " + body)), the url cut to its part from "/api/" when it has
 * one; the apps use their package name as the secret key. Refusals answer 401 with an "ERROR:" line.
 * It also stands in for HockeyApp's crash upload (vendor host not reachable), unsigned, as HockeySDK
 * 4.1.3's CrashManager sends it:
 *   POST /hockeyapp/api/2/apps/<appId>/crashes/  form fields raw (the stack trace), userID, contact,
 *   description, sdk, sdk_version -> 201; the raw stack traces are kept (getHockeyAppCrashes)
 * Start: java -cp <classes> com.ellerix.stubservers.CrashReportServer <port> <accessKeyId> <secretKey>
 * (base URL then http://<host>:<port>/crashreports/, the app's crashreport.url; the app's
 * hockeyapp.url is http://<host>:<port>/hockeyapp/).
 */
package com.ellerix.stubservers;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CrashReportServer {

    public static final String BASE_PATH = "/crashreports/";
    public static final String HOCKEYAPP_PATH = "/hockeyapp/";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String accessKeyId;
    private final String secretKey;
    private final Map<String, String> reports = new ConcurrentHashMap<String, String>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final List<String> hockeyAppCrashes = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    public CrashReportServer(String accessKeyId, String secretKey) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    /** Starts on the given address and port (0 picks a free port). */
    public void start(InetAddress address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestURI().getPath().startsWith(HOCKEYAPP_PATH)) {
                        serveHockeyApp(exchange);
                    } else {
                        serve(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        };
        server.createContext(BASE_PATH, handler);
        server.createContext(HOCKEYAPP_PATH, handler);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + BASE_PATH;
    }

    /** The base of the HockeyApp stand-in, the app's hockeyapp.url. */
    public String getHockeyAppUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + HOCKEYAPP_PATH;
    }

    /** The stored text of one report, or null. */
    public String getReport(String reportId) {
        return reports.get(reportId);
    }

    /** The stack traces of the HockeyApp crash uploads received so far. */
    public List<String> getHockeyAppCrashes() {
        return hockeyAppCrashes;
    }

    private void serveHockeyApp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches(HOCKEYAPP_PATH + "api/2/apps/[0-9a-f]+/crashes/")) {
            answer(exchange, 404, "text/plain", "ERROR: unsupported " + exchange.getRequestMethod() + " " + path);
            return;
        }
        for (String field : new String(ByteStreams.toByteArray(exchange.getRequestBody()), UTF8).split("&")) {
            if (field.startsWith("raw=")) {
                hockeyAppCrashes.add(URLDecoder.decode(field.substring("raw=".length()), "UTF-8"));
                answer(exchange, 201, "application/json", "{}");
                return;
            }
        }
        answer(exchange, 400, "text/plain", "ERROR: no form field raw");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String uri = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());

        String problem = checkSignature(exchange, method, uri, new String(body, UTF8));
        if (problem != null) {
            answer(exchange, 401, "text/plain", "ERROR: " + problem);
            return;
        }

        String id = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        if ("POST".equals(method) && id.isEmpty()) {
            String report = uploadedPart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (report == null) {
                answer(exchange, 400, "text/plain", "ERROR: no multipart part named upload");
                return;
            }
            String reportId = Integer.toString(nextId.getAndIncrement());
            reports.put(reportId, report);
            answer(exchange, 200, "application/json", "{\"reportId\":\"" + reportId + "\"}");
        } else if ("GET".equals(method) && !id.isEmpty()) {
            String report = reports.get(id);
            if (report == null) {
                answer(exchange, 404, "text/plain", "ERROR: no such report\nid=" + id);
            } else {
                answer(exchange, 200, "text/plain", report);
            }
        } else {
            answer(exchange, 405, "text/plain", "ERROR: unsupported " + method + " " + uri);
        }
    }

    /** Returns null when the request is signed by accessKeyId/secretKey, otherwise the reason. */
    private String checkSignature(HttpExchange exchange, String method, String url, String body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("x-im-date");
        String prefix = "IM " + accessKeyId + ":";
        if (authorization == null || !authorization.startsWith(prefix)) {
            return "missing or foreign Authorization";
        }
        if (date == null) {
            return "missing x-im-date";
        }
        int apiIndex = url.indexOf("/api/");
        String path = apiIndex != -1 ? url.substring(apiIndex) : url;
        String expected = sign(method + " " + date + " " + path + " " + body, secretKey);
        if (!expected.equals(authorization.substring(prefix.length()))) {
            return "bad signature";
        }
        return null;
    }

    public static String sign(String value, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(UTF8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(value.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content of the part named "upload" of a multipart/form-data body, or null. */
    static String uploadedPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) {
            return null;
        }
        int b = contentType.indexOf("boundary=");
        if (b == -1) {
            return null;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        String text = new String(body, UTF8);
        String delimiter = "--" + boundary;
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd == -1) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("name=\"upload\"")) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String accessKeyId = args.length > 1 ? args[1] : "YOUR_WEB_SERVICES_ACCESS_KEY_ID";
        String secretKey = args.length > 2 ? args[2] : "com.ellerix.makeupgeniusandroid";
        CrashReportServer server = new CrashReportServer(accessKeyId, secretKey);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("Crash report server at port " + port + BASE_PATH);
    }
}
