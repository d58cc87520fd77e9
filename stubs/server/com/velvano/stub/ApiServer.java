package com.velvano.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the app's own HTTP API server (the real one can't be had): a small in-memory server on the JDK's
 * com.sun.net.httpserver with Gson. Every route of the app sits under {@code /api/}; the stored sound and picture files
 * are served under {@code /files/}. State lives in one {@link Store}, which tests may seed and read.
 * Start: {@code ApiServer.start(0)} (a free port) in tests, {@code main} on 127.0.0.1:8787 (or args[0]).
 */
public class ApiServer {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<Route>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        AccountRoutes.register(this);
        PeopleRoutes.register(this);
        ChatRoutes.register(this);
        WorldRoutes.register(this);
        http.createContext("/api/", this::dispatch);
        http.createContext("/files/", this::serveFile);
        page("/support/", "Support", "Help with the app: write to the support team.");
        page("/privacy/", "Privacy policy", "How the app keeps and uses what you share.");
        page("/terms/", "Terms of service", "The terms under which you use the app.");
        // Outside services (Twitter, Graph, Crashlytics, bit.ly) add their contexts here, one line each, through http().
        CrashlyticsRoutes.register(this);
        OutsideServices.register(this);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("API stand-in listening on " + server.apiUrl());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server root, e.g. http://127.0.0.1:8787 */
    public String root() {
        return "http://127.0.0.1:" + port();
    }

    public String apiUrl() {
        return root() + "/api";
    }

    public Store store() {
        return store;
    }

    /** The underlying HttpServer, for contexts of outside services. */
    public HttpServer http() {
        return http;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Reply handle(Call c);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String template, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(template.replaceAll("\\{[a-zA-Z]+\\}", "([^/]+)"));
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** Adds a route under /api; {name} matches one path segment. auth: the TVSESSIONID session is required. */
    void route(String method, String template, boolean auth, Handler handler) {
        routes.add(new Route(method, template, auth, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().substring("/api".length());
            if (!path.endsWith("/")) {
                path += "/";
            }
            Call call = new Call(this, ex);
            reply = null;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (r.method.equals(ex.getRequestMethod()) && m.matches()) {
                    call.match = m;
                    synchronized (store) {
                        call.me = store.sessionUser(call.cookie("TVSESSIONID"));
                        if (r.auth && call.me == null) {
                            throw new ApiException(401, "INVALID_CREDENTIALS", "Your session has expired. Please sign in again.");
                        }
                        reply = r.handler.handle(call);
                    }
                    break;
                }
            }
            if (reply == null) {
                throw new ApiException(404, "UNKNOWN", "No such resource: " + ex.getRequestMethod() + " " + path);
            }
        } catch (ApiException e) {
            JsonObject error = Json.obj("code", e.code, "details", e.getMessage());
            reply = Reply.json(e.status, Json.obj("error", error));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.obj("error", Json.obj("code", "UNKNOWN", "details", String.valueOf(e))));
        }
        send(ex, reply);
    }

    /** One plain web page that the app opens (support, privacy policy, terms of service). */
    private void page(String path, String title, String line) {
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + line + "</p></body></html>";
        http.createContext(path, ex -> send(ex, Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8")));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        Reply reply = null;
        if (parts.length >= 4 && parts[3].matches("\\d+")) {
            long id = Long.parseLong(parts[3]);
            synchronized (store) {
                if (parts[2].equals("sounds") && store.message(id) != null && store.message(id).sound != null) {
                    reply = Reply.bytes(store.message(id).sound, store.message(id).soundType);
                } else if (parts[2].equals("pictures") && store.user(id) != null && store.user(id).picture != null) {
                    reply = Reply.bytes(store.user(id).picture, store.user(id).pictureType);
                }
            }
        }
        send(ex, reply != null ? reply : Reply.json(404, Json.obj("error", Json.obj("code", "UNKNOWN", "details", "No such file"))));
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        try {
            drain(ex.getRequestBody());
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } finally {
            ex.close();
        }
    }

    private static byte[] drain(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- one request

    /** An uploaded file part of a multipart body. */
    static class Part {
        String fileName;
        String contentType;
        byte[] data;
    }

    /** One request: path groups, query and form fields, file parts, cookie, Accept, and the session user. */
    static class Call {
        final ApiServer server;
        final Store store;
        final HttpExchange ex;
        final Map<String, String> query = new LinkedHashMap<String, String>();
        final Map<String, String> form = new LinkedHashMap<String, String>();
        final Map<String, Part> files = new LinkedHashMap<String, Part>();
        Matcher match;
        Store.UserRec me;

        Call(ApiServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.store = server.store;
            this.ex = ex;
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = drain(ex.getRequestBody());
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type, body);
            } else if (body.length > 0) {
                parseUrlEncoded(decode(body), form);
            }
        }

        /** The n-th {placeholder} of the route. */
        String path(int n) {
            return match.group(n);
        }

        long pathId(int n) {
            try {
                return Long.parseLong(path(n));
            } catch (NumberFormatException e) {
                throw new ApiException(404, "INVALID_DATA", "Not an id: " + path(n));
            }
        }

        /** A query or form field, or null when absent. */
        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        String required(String name) {
            String v = param(name);
            if (v == null || v.trim().isEmpty()) {
                throw new ApiException(400, "INVALID_DATA", "Missing field: " + name);
            }
            return v.trim();
        }

        /** A number field; absent, empty or "null" gives the default. */
        long number(String name, long dflt) {
            String v = param(name);
            try {
                return v == null || v.isEmpty() || v.equals("null") ? dflt : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiException(400, "INVALID_DATA", "Not a number: " + name);
            }
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(param(name));
        }

        JsonObject jsonField(String name) {
            try {
                JsonElement e = new JsonParser().parse(required(name));
                return e.getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiException(400, "INVALID_DATA", "Field " + name + " is not a JSON object");
            }
        }

        String cookie(String name) {
            List<String> lines = ex.getRequestHeaders().get("Cookie");
            if (lines != null) {
                for (String line : lines) {
                    for (String pair : line.split(";")) {
                        String[] kv = pair.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equalsIgnoreCase(name) && !kv[1].isEmpty()) {
                            return kv[1].replace("\"", "");
                        }
                    }
                }
            }
            return null;
        }

        /** True when any Accept value asks for the v1.1.0 ("skinny") shapes. */
        boolean skinny() {
            List<String> accepts = ex.getRequestHeaders().get("Accept");
            if (accepts != null) {
                for (String a : accepts) {
                    if (a.contains("vnd.hallo.api-v1.1.0")) {
                        return true;
                    }
                }
            }
            return false;
        }

        Views views() {
            return new Views(store, me, server.root(), skinny());
        }

        private static String decode(byte[] body) {
            try {
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(body)).toString();
            } catch (CharacterCodingException e) {
                return new String(body, StandardCharsets.ISO_8859_1);
            }
        }

        private static void parseUrlEncoded(String text, Map<String, String> into) {
            if (text == null) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                into.put(urlDecode(kv[0]), kv.length > 1 ? urlDecode(kv[1]) : "");
            }
        }

        private static String urlDecode(String s) {
            // Bytes first, then UTF-8; the legacy blocking posts encode ISO-8859-1, which the fallback reads.
            return decode(URLDecoder.decode(s, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1));
        }

        private void parseMultipart(String type, byte[] body) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!bm.find()) {
                return;
            }
            byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start);
                if (headersEnd < 0 || next < 0 || headersEnd > next) {
                    break;
                }
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(end, headersEnd + 4));
                String name = headerParam(headers, "name");
                if (name != null) {
                    String fileName = headerParam(headers, "filename");
                    if (fileName != null) {
                        Part p = new Part();
                        p.fileName = fileName;
                        Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                        p.contentType = ct.find() ? ct.group(1).trim() : "application/octet-stream";
                        p.data = data;
                        files.put(name, p);
                    } else {
                        form.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String headerParam(String headers, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    // ---------------------------------------------------------------- answers

    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        static Reply json(int status, JsonElement body) {
            Reply r = new Reply();
            r.status = status;
            r.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        /** 200 with a body of one wrapper key, the shape every reader expects. */
        static Reply ok(String key, Object value) {
            return json(200, Json.obj(key, value == null ? com.google.gson.JsonNull.INSTANCE : value));
        }

        static Reply bytes(byte[] data, String type) {
            Reply r = new Reply();
            r.body = data;
            r.contentType = type != null ? type : "application/octet-stream";
            return r;
        }

        /** A redirect whose Location names the file; readers take the header and fetch it themselves. */
        static Reply redirect(String location) {
            Reply r = ok("location", location).header("Location", location);
            r.status = 302;
            return r;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An API error answered as {"error":{"code":..., "details":...}}; code is an APIErrorCode name. */
    static class ApiException extends RuntimeException {
        final int status;
        final String code;

        ApiException(int status, String code, String details) {
            super(details);
            this.status = status;
            this.code = code;
        }
    }
}
