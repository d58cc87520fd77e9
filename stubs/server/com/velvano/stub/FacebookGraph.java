package com.velvano.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import com.velvano.stub.OutsideServices.Answer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of Facebook's Graph service (the real one is out of reach), in memory: accounts, friends, friend lists,
 * access tokens, feed posts and Open Graph actions. Served under {@code <root>/graph/} (and, through the proxy, for
 * {@code http://graph.facebook.com/}). The sign-in dialog ({@code dialog/oauth}) grants a token to the account signed
 * in there ({@link #signInAtDialog}), as a person would by signing in and accepting; with nobody signed in it answers
 * as a person who declined. Errors are Graph's {"error":{message,type,code}} with status 400. Tests seed and read the
 * state through the public members.
 */
public class FacebookGraph {

    /** Token lifetime without offline_access (seconds); offline_access tokens never expire. */
    static final long TOKEN_SECONDS = 5183999;

    public static class Account {
        public final long id;
        public String firstName, lastName, username, gender, email, thirdPartyId, locationName;
        public String locale = "en_US";
        /** MM/dd/yyyy, as Graph gives it. */
        public String birthday;
        public Long locationId;
        public Double timezone;
        public final Set<Long> friends = new LinkedHashSet<Long>();

        Account(long id, String firstName, String lastName) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    public static class Token {
        public final String value;
        public final long userId;
        public final String appId;
        public final Set<String> scope;
        /** Milliseconds since the epoch; 0 = never. */
        public final long expires;
        boolean revoked;

        Token(String value, long userId, String appId, Set<String> scope, long expires) {
            this.value = value;
            this.userId = userId;
            this.appId = appId;
            this.scope = scope;
            this.expires = expires;
        }

        boolean valid() {
            return !revoked && (expires == 0 || System.currentTimeMillis() < expires);
        }
    }

    public static class FriendList {
        public final long id, ownerId;
        public final String name, listType;
        public final Set<Long> members = new LinkedHashSet<Long>();

        FriendList(long id, long ownerId, String name, String listType) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.listType = listType;
        }
    }

    /** A feed post (type "feed", to a wall) or an Open Graph action (type its name, e.g. "og.likes"). */
    public static class Post {
        public final String id, type;
        public final long fromId, toId;
        public final Map<String, String> fields;

        Post(String id, String type, long fromId, long toId, Map<String, String> fields) {
            this.id = id;
            this.type = type;
            this.fromId = fromId;
            this.toId = toId;
            this.fields = fields;
        }
    }

    private static class GraphException extends RuntimeException {
        final int code;
        final String type;

        GraphException(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    private static final Set<String> PUBLIC_FIELDS = new LinkedHashSet<String>(Arrays.asList(
            "id", "name", "first_name", "last_name", "username", "gender", "locale", "link", "picture"));
    private static final Set<String> NOT_ACTION_PARAMS = new LinkedHashSet<String>(Arrays.asList(
            "access_token", "format", "method"));

    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    private final Map<Long, FriendList> lists = new LinkedHashMap<Long, FriendList>();
    private final List<Post> posts = new ArrayList<Post>();
    private final SecureRandom random = new SecureRandom();
    private Long dialogAccount;
    private long nextId = 1000;

    // ---------------------------------------------------------------- state, for tests

    public synchronized Account addAccount(long id, String firstName, String lastName) {
        Account a = new Account(id, firstName, lastName);
        accounts.put(id, a);
        return a;
    }

    public synchronized Account account(long id) {
        return accounts.get(id);
    }

    public synchronized void befriend(long a, long b) {
        accounts.get(a).friends.add(b);
        accounts.get(b).friends.add(a);
    }

    /** A friend list of the owner's, e.g. listType "close_friends"; returns its id. */
    public synchronized long addFriendList(long ownerId, String listType, String name, long... members) {
        FriendList list = new FriendList(nextId++, ownerId, name, listType);
        for (long m : members) {
            list.members.add(m);
        }
        lists.put(list.id, list);
        return list.id;
    }

    /** The account signed in at the sign-in dialog; null: nobody, and the dialog is declined. */
    public synchronized void signInAtDialog(Long accountId) {
        dialogAccount = accountId;
    }

    /** A token as the dialog grants it; offline_access in the scope makes it never expire. */
    public synchronized Token issueToken(long accountId, String appId, String... scope) {
        Set<String> perms = new LinkedHashSet<String>(Arrays.asList(scope));
        long expires = perms.contains("offline_access") ? 0 : System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder value = new StringBuilder("AAA");
        for (byte x : b) {
            value.append(String.format("%02x", x));
        }
        Token t = new Token(value.toString(), accountId, appId, perms, expires);
        tokens.put(t.value, t);
        return t;
    }

    /** The account a valid token belongs to, or null. */
    public synchronized Long accountForToken(String token) {
        Token t = token != null ? tokens.get(token) : null;
        return t != null && t.valid() ? t.userId : null;
    }

    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts);
    }

    // ---------------------------------------------------------------- HTTP

    /** path: below the Graph root, e.g. "me/friends"; base: the Graph root as the client addressed it. */
    void handle(HttpExchange ex, String path, String base) throws IOException {
        Map<String, String> params = OutsideServices.params(ex);
        String method = ex.getRequestMethod();
        if (method.equals("POST") && params.containsKey("method")) {
            method = params.get("method").toUpperCase();
        }
        Answer answer;
        synchronized (this) {
            answer = answer(method, path, params, base);
        }
        OutsideServices.send(ex, answer);
    }

    private Answer answer(String method, String path, Map<String, String> params, String base) {
        try {
            return route(method, path.replaceAll("^/+|/+$", ""), params, base);
        } catch (GraphException e) {
            JsonObject error = Json.obj("message", e.getMessage(), "type", e.type, "code", e.code);
            return Answer.json(400, Json.obj("error", error));
        }
    }

    private Answer route(String method, String path, Map<String, String> params, String base) {
        String[] seg = path.isEmpty() ? new String[0] : path.split("/");
        if (seg.length == 2 && seg[0].equals("dialog") && seg[1].equals("oauth")) {
            return dialog(params);
        }
        if (seg.length == 2 && seg[0].equals("oauth") && seg[1].equals("access_token")) {
            return exchangeToken(params);
        }
        if (seg.length == 2 && seg[1].equals("picture") && method.equals("GET")) {
            return picture(seg[0], params.get("type"));
        }
        Token token = token(params);
        if (seg.length == 0 && method.equals("POST") && params.containsKey("batch")) {
            return batch(token, params.get("batch"), base);
        }
        if (seg.length == 0) {
            throw new GraphException(100, "GraphMethodException", "Unsupported " + method.toLowerCase() + " request.");
        }
        if (seg.length == 1 && method.equals("GET")) {
            return Answer.json(200, user(token, node(token, seg[0]), params.get("fields"), base));
        }
        if (seg.length == 2 && seg[1].equals("friends") && method.equals("GET")) {
            Account me = node(token, seg[0]);
            if (me.id != token.userId) {
                throw new GraphException(604, "OAuthException", "(#604) Can't lookup all friends of " + me.id
                        + ". Can only lookup for the logged in user");
            }
            return page(token, me.friends, path, params, base);
        }
        if ((seg.length == 2 || seg.length == 3) && seg[1].equals("friendlists") && method.equals("GET")) {
            return friendLists(token, node(token, seg[0]), seg.length == 3 ? seg[2] : null);
        }
        if (seg.length == 2 && seg[1].equals("members") && method.equals("GET")) {
            FriendList list = seg[0].matches("\\d+") ? lists.get(Long.parseLong(seg[0])) : null;
            if (list == null || list.ownerId != token.userId) {
                throw new GraphException(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + seg[0]);
            }
            return page(token, list.members, path, params, base);
        }
        if (seg.length == 2 && seg[1].equals("feed") && method.equals("POST")) {
            return feedPost(token, node(token, seg[0]), params);
        }
        if (seg.length == 2 && seg[1].equals("permissions") && method.equals("DELETE")) {
            node(token, seg[0]);
            for (Token t : tokens.values()) {
                if (t.userId == token.userId && t.appId.equals(token.appId)) {
                    t.revoked = true;
                }
            }
            return Answer.text(200, "text/javascript; charset=UTF-8", "true");
        }
        if (seg.length == 2 && (seg[1].contains(".") || seg[1].contains(":")) && method.equals("POST")) {
            return action(token, node(token, seg[0]), seg[1], params);
        }
        throw new GraphException(2500, "OAuthException", "Unknown path components: /" + path);
    }

    private Token token(Map<String, String> params) {
        String value = params.get("access_token");
        if (value == null || value.isEmpty()) {
            throw new GraphException(2500, "OAuthException",
                    "An active access token must be used to query information about the current user.");
        }
        Token t = tokens.get(value);
        if (t == null || !t.valid()) {
            throw new GraphException(190, "OAuthException", "Error validating access token: the session is invalid or has expired.");
        }
        return t;
    }

    private Account node(Token token, String id) {
        Account a = id.equals("me") ? accounts.get(token.userId) : id.matches("\\d+") ? accounts.get(Long.parseLong(id)) : null;
        if (a == null) {
            throw new GraphException(803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + id);
        }
        return a;
    }

    private static void need(Token token, String... anyOf) {
        for (String perm : anyOf) {
            if (token.scope.contains(perm)) {
                return;
            }
        }
        throw new GraphException(200, "OAuthException", "(#200) Requires extended permission: " + anyOf[0]);
    }

    /** The sign-in dialog: back to redirect_uri with a token in the fragment, or with access_denied. */
    private Answer dialog(Map<String, String> params) {
        String appId = params.get("client_id");
        String redirect = params.get("redirect_uri");
        if (appId == null || appId.isEmpty()) {
            throw new GraphException(101, "OAuthException", "Missing client_id parameter.");
        }
        if (redirect == null || redirect.isEmpty()) {
            throw new GraphException(191, "OAuthException", "Missing redirect_uri parameter.");
        }
        if (dialogAccount == null || !accounts.containsKey(dialogAccount)) {
            return Answer.redirect(redirect + "?error_reason=user_denied&error=access_denied"
                    + "&error_description=The+user+denied+your+request.");
        }
        String scope = params.get("scope");
        Token t = issueToken(dialogAccount, appId, scope == null || scope.isEmpty() ? new String[0] : scope.split(","));
        return Answer.redirect(redirect + "#access_token=" + t.value + "&expires_in=" + seconds(t));
    }

    private static long seconds(Token t) {
        return t.expires == 0 ? 0 : Math.max(1, (t.expires - System.currentTimeMillis()) / 1000L);
    }

    /** grant_type=fb_exchange_token: a fresh token of the same account, app and permissions. */
    private Answer exchangeToken(Map<String, String> params) {
        if (!"fb_exchange_token".equals(params.get("grant_type"))) {
            throw new GraphException(100, "OAuthException", "Unsupported grant_type: " + params.get("grant_type"));
        }
        Token old = tokens.get(String.valueOf(params.get("fb_exchange_token")));
        if (old == null || !old.valid() || !old.appId.equals(params.get("client_id"))) {
            throw new GraphException(190, "OAuthException", "Error validating access token: the session is invalid or has expired.");
        }
        Token t = issueToken(old.userId, old.appId, old.scope.toArray(new String[0]));
        return Answer.text(200, "text/plain; charset=UTF-8", "access_token=" + t.value + "&expires=" + seconds(t));
    }

    /** A square picture of a colour drawn from the id; type square/small 50 px, normal 100, large 200. */
    private Answer picture(String id, String type) {
        int size = "large".equals(type) ? 200 : "normal".equals(type) ? 100 : 50;
        return Answer.bytes(200, "image/png", OutsideServices.png(size, id.hashCode() & 0xffffff));
    }

    private JsonObject user(Token token, Account a, String fields, String base) {
        Set<String> wanted = fields == null || fields.isEmpty()
                ? new LinkedHashSet<String>(Arrays.asList("id", "name", "first_name", "last_name", "link", "username", "gender", "locale"))
                : new LinkedHashSet<String>(Arrays.asList(fields.split(",")));
        boolean self = a.id == token.userId;
        JsonObject o = new JsonObject();
        for (String f : wanted) {
            f = f.trim();
            if (!self && !PUBLIC_FIELDS.contains(f)) {
                continue;
            }
            Object v = null;
            if (f.equals("id")) {
                v = String.valueOf(a.id);
            } else if (f.equals("name")) {
                v = a.name();
            } else if (f.equals("first_name")) {
                v = a.firstName;
            } else if (f.equals("last_name")) {
                v = a.lastName;
            } else if (f.equals("username")) {
                v = a.username;
            } else if (f.equals("gender")) {
                v = a.gender;
            } else if (f.equals("locale")) {
                v = a.locale;
            } else if (f.equals("link")) {
                v = "http://www.facebook.com/" + (a.username != null ? a.username : "profile.php?id=" + a.id);
            } else if (f.equals("picture")) {
                v = base + a.id + "/picture";
            } else if (f.equals("third_party_id")) {
                v = a.thirdPartyId;
            } else if (f.equals("timezone")) {
                v = a.timezone;
            } else if (f.equals("email") && token.scope.contains("email")) {
                v = a.email;
            } else if (f.equals("birthday") && token.scope.contains("user_birthday")) {
                v = a.birthday;
            } else if (f.equals("location") && token.scope.contains("user_location") && a.locationName != null) {
                v = Json.obj("id", String.valueOf(a.locationId), "name", a.locationName);
            }
            if (v != null) {
                o.add(f, Json.val(v));
            }
        }
        return o;
    }

    /** A page of people (offset, limit), with paging.next while more remain. */
    private Answer page(Token token, Set<Long> ids, String path, Map<String, String> params, String base) {
        int offset = number(params.get("offset"), 0);
        int limit = number(params.get("limit"), 5000);
        List<Long> all = new ArrayList<Long>(ids);
        JsonArray data = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            Account a = accounts.get(all.get(i));
            if (a != null) {
                String fields = params.get("fields");
                data.add(user(token, a, fields == null || fields.isEmpty() ? "id,name" : fields, base));
            }
        }
        JsonObject paging = new JsonObject();
        if (offset + limit < all.size()) {
            Map<String, String> next = new LinkedHashMap<String, String>(params);
            next.remove("method");
            next.put("limit", String.valueOf(limit));
            next.put("offset", String.valueOf(offset + limit));
            StringBuilder url = new StringBuilder(base).append(path).append('?');
            for (Map.Entry<String, String> e : next.entrySet()) {
                url.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            paging.addProperty("next", url.substring(0, url.length() - 1));
        }
        return Answer.json(200, Json.obj("data", data, "paging", paging));
    }

    private static int number(String v, int dflt) {
        try {
            return v == null || v.isEmpty() ? dflt : Math.max(0, Integer.parseInt(v));
        } catch (NumberFormatException e) {
            throw new GraphException(100, "OAuthException", "(#100) Not a number: " + v);
        }
    }

    private Answer friendLists(Token token, Account owner, String listType) {
        need(token, "read_friendlists");
        if (owner.id != token.userId) {
            throw new GraphException(200, "OAuthException", "(#200) Can only read the friend lists of the logged in user");
        }
        JsonArray data = new JsonArray();
        for (FriendList l : lists.values()) {
            if (l.ownerId == owner.id && (listType == null || listType.equals(l.listType))) {
                data.add(Json.obj("id", String.valueOf(l.id), "name", l.name, "list_type", l.listType));
            }
        }
        return Answer.json(200, Json.obj("data", data));
    }

    /** A post to one's own wall or a friend's; it needs a message or a link. */
    private Answer feedPost(Token token, Account to, Map<String, String> params) {
        need(token, "publish_stream", "publish_actions");
        if (to.id != token.userId && !to.friends.contains(token.userId)) {
            throw new GraphException(210, "OAuthException", "(#210) User not visible");
        }
        if (empty(params.get("message")) && empty(params.get("link"))) {
            throw new GraphException(100, "OAuthException", "(#100) Missing message or attachment");
        }
        Post p = new Post(to.id + "_" + nextId++, "feed", token.userId, to.id, fields(params));
        posts.add(p);
        return Answer.json(200, Json.obj("id", p.id));
    }

    /** An Open Graph action (og.likes, or namespace:action) of the user; it needs an object URL. */
    private Answer action(Token token, Account actor, String type, Map<String, String> params) {
        need(token, "publish_actions", "publish_stream");
        if (actor.id != token.userId) {
            throw new GraphException(200, "OAuthException", "(#200) Actions can only be published for the logged in user");
        }
        Map<String, String> fields = fields(params);
        boolean reference = false;
        for (String v : fields.values()) {
            reference |= v.startsWith("http://") || v.startsWith("https://");
        }
        if (!reference) {
            throw new GraphException(100, "OAuthException", "(#100) Action requires at least one reference");
        }
        Post p = new Post(String.valueOf(nextId++), type, actor.id, actor.id, fields);
        posts.add(p);
        return Answer.json(200, Json.obj("id", p.id));
    }

    private static Map<String, String> fields(Map<String, String> params) {
        Map<String, String> fields = new LinkedHashMap<String, String>(params);
        fields.keySet().removeAll(NOT_ACTION_PARAMS);
        return fields;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A batch: each entry {method, relative_url, body} runs with the batch's token unless it names its own. */
    private Answer batch(Token token, String batch, String base) {
        JsonArray entries;
        try {
            entries = new JsonParser().parse(batch).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new GraphException(100, "OAuthException", "(#100) The parameter batch must be a JSON array");
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : entries) {
            JsonObject entry = e.getAsJsonObject();
            String method = entry.has("method") ? entry.get("method").getAsString().toUpperCase() : "GET";
            String url = entry.has("relative_url") ? entry.get("relative_url").getAsString() : "";
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("access_token", token.value);
            int q = url.indexOf('?');
            if (q >= 0) {
                OutsideServices.parse(url.substring(q + 1), params);
                url = url.substring(0, q);
            }
            if (entry.has("body")) {
                OutsideServices.parse(entry.get("body").getAsString(), params);
            }
            Answer a = answer(method, url, params, base);
            JsonArray headers = new JsonArray();
            headers.add(Json.obj("name", "Content-Type", "value", a.contentType));
            results.add(Json.obj("code", a.status, "headers", headers, "body", new JsonPrimitive(a.bodyText())));
        }
        return Answer.json(200, results);
    }
}
