package com.velvano.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import com.velvano.stub.OutsideServices.Answer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of bit.ly's v3 shorten service (the real one is out of reach), reached through the server as an HTTP proxy
 * for {@code http://api.bit.ly/v3/shorten}. It makes short links of its own, {@code http://bit.ly/<hash>}: one hash
 * per login and long URL (new_hash 1 the first time), one global hash per long URL. Answers in bit.ly's formats
 * (json, the default; xml, which bitlyj asks for; txt); errors are status_code 500 with bit.ly's status_txt.
 */
public class BitlyService {

    public static class Link {
        public final String hash, globalHash, longUrl, login;

        Link(String hash, String globalHash, String longUrl, String login) {
            this.hash = hash;
            this.globalHash = globalHash;
            this.longUrl = longUrl;
            this.login = login;
        }

        public String shortUrl() {
            return "http://bit.ly/" + hash;
        }
    }

    private final Map<String, Link> byUserUrl = new LinkedHashMap<String, Link>();
    private final Map<String, String> globalHashes = new LinkedHashMap<String, String>();
    private final Map<String, Link> byHash = new LinkedHashMap<String, Link>();
    private long next = 1;

    /** The link of a short URL's hash, or null. */
    public synchronized Link link(String hash) {
        return byHash.get(hash);
    }

    void handle(HttpExchange ex, String path) throws IOException {
        Map<String, String> params = OutsideServices.params(ex);
        String format = params.containsKey("format") ? params.get("format") : "json";
        Answer answer;
        if (!path.equals("v3/shorten")) {
            answer = reply(format, 404, "NOT_FOUND", null);
        } else {
            synchronized (this) {
                answer = shorten(params, format);
            }
        }
        OutsideServices.send(ex, answer);
    }

    private Answer shorten(Map<String, String> params, String format) {
        String login = params.get("login");
        String longUrl = params.get("longUrl");
        if (login == null || login.isEmpty()) {
            return reply(format, 500, "MISSING_ARG_LOGIN", null);
        }
        if (params.get("apiKey") == null || params.get("apiKey").isEmpty()) {
            return reply(format, 500, "MISSING_ARG_APIKEY", null);
        }
        if (longUrl == null || longUrl.isEmpty()) {
            return reply(format, 500, "MISSING_ARG_URI", null);
        }
        if (!longUrl.matches("(?i)https?://[^/\\s]+.*")) {
            return reply(format, 500, "INVALID_URI", null);
        }
        Link link = byUserUrl.get(login + " " + longUrl);
        boolean isNew = link == null;
        if (isNew) {
            String global = globalHashes.get(longUrl);
            if (global == null) {
                global = hash();
                globalHashes.put(longUrl, global);
            }
            link = new Link(hash(), global, longUrl, login);
            byUserUrl.put(login + " " + longUrl, link);
            byHash.put(link.hash, link);
        }
        JsonObject data = Json.obj("long_url", link.longUrl, "url", link.shortUrl(), "hash", link.hash,
                "global_hash", link.globalHash, "new_hash", isNew ? 1 : 0);
        return reply(format, 200, "OK", data);
    }

    /** Six base-62 characters from a counter. */
    private String hash() {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (long n = next++ * 7919 + 916132832L; sb.length() < 6; n /= 62) {
            sb.append(chars.charAt((int) (n % 62)));
        }
        return sb.toString();
    }

    private static Answer reply(String format, int statusCode, String statusTxt, JsonObject data) {
        if (format.equals("xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status_code>")
                    .append(statusCode).append("</status_code><status_txt>").append(statusTxt).append("</status_txt><data>");
            if (data != null) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : data.entrySet()) {
                    xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue().getAsString()))
                            .append("</").append(e.getKey()).append('>');
                }
            }
            return Answer.text(200, "application/xml; charset=utf-8", xml.append("</data></response>\n").toString());
        }
        if (format.equals("txt")) {
            return Answer.text(statusCode, "text/plain; charset=utf-8", (data != null ? data.get("url").getAsString() : statusTxt) + "\n");
        }
        return Answer.json(200, Json.obj("status_code", statusCode, "status_txt", statusTxt,
                "data", data != null ? data : new JsonArray()));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
