package com.velvano.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-ins of the outside services the app reaches, on the API stand-in's server: Facebook's Graph at
 * {@code <root>/graph/}, Twitter at {@code <root>/twitter/}, and, for requests that come through the server as an
 * HTTP proxy (runs set http.proxyHost/http.proxyPort to it), bit.ly's {@code http://api.bit.ly/v3/shorten} and the
 * plain-http addresses of Graph ({@code graph.facebook.com}, e.g. pictures) and Twitter ({@code api.twitter.com}).
 * ApiServer registers them with one line; tests reach their state through {@link #of(ApiServer)}.
 */
public class OutsideServices {

    private static final Map<ApiServer, OutsideServices> ALL = Collections.synchronizedMap(new WeakHashMap<ApiServer, OutsideServices>());
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final FacebookGraph facebook = new FacebookGraph();
    private final TwitterService twitter = new TwitterService();
    private final BitlyService bitly = new BitlyService();

    static void register(ApiServer server) {
        final OutsideServices services = new OutsideServices();
        ALL.put(server, services);
        HttpServer http = server.http();
        http.createContext("/graph/", ex -> services.facebook.handle(ex, subPath(ex, "/graph/"), base(ex) + "graph/"));
        http.createContext("/twitter/", ex -> services.twitter.handle(ex, subPath(ex, "/twitter/"), base(ex) + "twitter/"));
        http.createContext("/", services::proxied);
    }

    /** The stand-ins registered on this server. */
    public static OutsideServices of(ApiServer server) {
        return ALL.get(server);
    }

    public FacebookGraph facebook() {
        return facebook;
    }

    public TwitterService twitter() {
        return twitter;
    }

    public BitlyService bitly() {
        return bitly;
    }

    /** A proxied request names its host in the request line; bit.ly is also found by its path alone. */
    private void proxied(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        String path = uri.getPath().substring(1);
        if ("graph.facebook.com".equals(host)) {
            facebook.handle(ex, path, "http://graph.facebook.com/");
        } else if ("api.twitter.com".equals(host)) {
            twitter.handle(ex, path, "http://api.twitter.com/");
        } else if (path.startsWith("v3/")) {
            bitly.handle(ex, path);
        } else {
            send(ex, Answer.text(404, "text/plain; charset=UTF-8", "No stand-in answers " + uri));
        }
    }

    private static String subPath(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    /** This server's root as the client addressed it, e.g. http://127.0.0.1:8787/ */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    // ---------------------------------------------------------------- shared by the stand-ins

    /** Query and url-encoded form fields together (form fields win). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    static void parse(String encoded, Map<String, String> into) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    static void send(HttpExchange ex, Answer answer) throws IOException {
        try {
            readAll(ex.getRequestBody());
            ex.getResponseHeaders().set("Content-Type", answer.contentType);
            for (Map.Entry<String, String> h : answer.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(answer.body);
            out.close();
        } finally {
            ex.close();
        }
    }

    /** One answer of a stand-in. */
    static class Answer {
        int status;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        static Answer text(int status, String contentType, String text) {
            return bytes(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(int status, JsonElement json) {
            return text(status, "application/json; charset=UTF-8", GSON.toJson(json));
        }

        static Answer bytes(int status, String contentType, byte[] body) {
            Answer a = new Answer();
            a.status = status;
            a.contentType = contentType;
            a.body = body;
            return a;
        }

        static Answer redirect(String location) {
            Answer a = text(302, "text/html; charset=UTF-8", "");
            a.headers.put("Location", location);
            return a;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A square PNG of one colour, the picture the stand-ins answer for a person. */
    static byte[] png(int size, int rgb) {
        try {
            byte[] raw = new byte[size * (1 + size * 3)];
            for (int y = 0, i = 0; y < size; y++) {
                raw[i++] = 0;
                for (int x = 0; x < size; x++) {
                    raw[i++] = (byte) (rgb >> 16);
                    raw[i++] = (byte) (rgb >> 8);
                    raw[i++] = (byte) rgb;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            while (!deflater.finished()) {
                idat.write(b, 0, deflater.deflate(b));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, size);
            writeInt(ihdr, size);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
