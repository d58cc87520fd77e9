package com.velvano.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import com.velvano.stub.OutsideServices.Answer;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of Twitter's service (the real one is out of reach), in memory: accounts, who follows whom, statuses and
 * OAuth 1.0a tokens, answered as twitter4j 3.0.3 reads them, under {@code <root>/twitter/} (and, through the proxy,
 * for {@code http://api.twitter.com/}). OAuth: {@code oauth/request_token}; the sign-in page
 * {@code oauth/authenticate} (or {@code oauth/authorize}) shows the account signed in there
 * ({@link #signInAtAuthorizePage}) a 7-digit PIN in {@code <div id="oauth_pin">}; {@code oauth/access_token} takes that
 * PIN as oauth_verifier and gives an access token {@code <user id>-<random>}. REST 1.1: account/verify_credentials,
 * users/show, statuses/update, friends/ids, friendships/lookup; and the v1 profile_image picture. The OAuth header's
 * token names the caller; signatures are not checked. Tests seed and read the state through the public members.
 */
public class TwitterService {

    public static class Account {
        public final long id;
        public String screenName, name;
        public final long createdOn = System.currentTimeMillis();
        /** The ids this account follows (its "friends"). */
        public final Set<Long> following = new LinkedHashSet<Long>();
        public final List<Status> statuses = new ArrayList<Status>();

        Account(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    public static class Status {
        public final long id, userId, createdOn;
        public final String text;

        Status(long id, long userId, String text) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.createdOn = System.currentTimeMillis();
        }
    }

    public static class AccessToken {
        public final String token, secret;
        public final long userId;

        AccessToken(String token, String secret, long userId) {
            this.token = token;
            this.secret = secret;
            this.userId = userId;
        }
    }

    private static class RequestToken {
        final String token, secret;
        Long userId;
        String verifier;

        RequestToken(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }

    private static class TwitterException extends RuntimeException {
        final int status, code;

        TwitterException(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final int IDS_PAGE = 5000;

    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<String, RequestToken> requestTokens = new LinkedHashMap<String, RequestToken>();
    private final Map<String, AccessToken> accessTokens = new LinkedHashMap<String, AccessToken>();
    private final SecureRandom random = new SecureRandom();
    private Long pageAccount;
    private long nextStatusId = 1000;

    // ---------------------------------------------------------------- state, for tests

    public synchronized Account addAccount(long id, String screenName, String name) {
        Account a = new Account(id, screenName, name);
        accounts.put(id, a);
        return a;
    }

    public synchronized Account account(long id) {
        return accounts.get(id);
    }

    public synchronized void follow(long who, long whom) {
        accounts.get(who).following.add(whom);
    }

    /** The account signed in at the sign-in page; null: nobody, and the page shows no PIN. */
    public synchronized void signInAtAuthorizePage(Long accountId) {
        pageAccount = accountId;
    }

    /** An access token as oauth/access_token gives it. */
    public synchronized AccessToken issueAccessToken(long accountId) {
        AccessToken t = new AccessToken(accountId + "-" + randomText(20), randomText(20), accountId);
        accessTokens.put(t.token, t);
        return t;
    }

    /** The account an access token belongs to, or null. */
    public synchronized Long accountForToken(String token) {
        AccessToken t = token != null ? accessTokens.get(token) : null;
        return t != null ? t.userId : null;
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP

    /** path: below the Twitter root, e.g. "1.1/users/show.json"; base: that root as the client addressed it. */
    void handle(HttpExchange ex, String path, String base) throws IOException {
        Map<String, String> params = OutsideServices.params(ex);
        Map<String, String> oauth = new LinkedHashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                oauth.put(m.group(1), OutsideServices.decode(m.group(2)));
            }
        }
        Answer answer;
        synchronized (this) {
            try {
                answer = route(ex.getRequestMethod(), path, params, oauth, base);
            } catch (TwitterException e) {
                if (path.startsWith("oauth/")) {
                    answer = Answer.text(e.status, "text/plain; charset=UTF-8", e.getMessage());
                } else {
                    JsonObject error = Json.obj("message", e.getMessage(), "code", e.code);
                    answer = Answer.json(e.status, Json.obj("errors", Json.arr(java.util.Collections.singletonList(error))));
                }
            }
        }
        OutsideServices.send(ex, answer);
    }

    private Answer route(String method, String path, Map<String, String> params, Map<String, String> oauth, String base) {
        if (path.equals("oauth/request_token") && method.equals("POST")) {
            if (oauth.get("oauth_consumer_key") == null) {
                throw new TwitterException(401, 32, "Failed to validate oauth signature and token");
            }
            RequestToken t = new RequestToken(randomText(32), randomText(32));
            requestTokens.put(t.token, t);
            return form("oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
        }
        if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
            return signInPage(params.get("oauth_token"));
        }
        if (path.equals("oauth/access_token") && method.equals("POST")) {
            return accessToken(oauth, params);
        }
        if (path.startsWith("1/users/profile_image")) {
            String screenName = path.startsWith("1/users/profile_image/") ? path.substring("1/users/profile_image/".length())
                    : params.get("screen_name");
            return profileImage(screenName, params.get("size"));
        }
        Account me = caller(oauth);
        if (path.equals("1.1/account/verify_credentials.json") && method.equals("GET")) {
            return Answer.json(200, user(me, base));
        }
        if (path.equals("1.1/users/show.json") && method.equals("GET")) {
            return Answer.json(200, user(find(params), base));
        }
        if (path.equals("1.1/statuses/update.json") && method.equals("POST")) {
            return Answer.json(200, update(me, params.get("status"), base));
        }
        if (path.equals("1.1/friends/ids.json") && method.equals("GET")) {
            Account of = params.containsKey("user_id") || params.containsKey("screen_name") ? find(params) : me;
            return Answer.json(200, friendIds(of, params.get("cursor")));
        }
        if (path.equals("1.1/friendships/lookup.json") && method.equals("GET")) {
            return Answer.json(200, lookup(me, params));
        }
        throw new TwitterException(404, 34, "Sorry, that page does not exist");
    }

    private static Answer form(String body) {
        return Answer.text(200, "text/html; charset=utf-8", body);
    }

    /** The page shows the signed-in account a PIN bound to the request token. */
    private Answer signInPage(String token) {
        RequestToken t = token != null ? requestTokens.get(token) : null;
        if (t == null) {
            return page(401, "<p>This page is no longer valid. The request token is invalid or has been used.</p>");
        }
        if (pageAccount == null || !accounts.containsKey(pageAccount)) {
            return page(200, "<p>Sign in to Twitter to authorize the application.</p>");
        }
        t.userId = pageAccount;
        t.verifier = String.valueOf(1000000 + random.nextInt(9000000));
        return page(200, "<p>You've granted access to the application as @" + accounts.get(t.userId).screenName
                + ". Enter this PIN to complete the authorization process:</p><div id=\"oauth_pin\">" + t.verifier + "</div>");
    }

    private static Answer page(int status, String body) {
        return Answer.text(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Twitter / Authorize an application"
                + "</title></head><body>" + body + "</body></html>");
    }

    /** The request token of the header, signed in at the page, and its PIN give an access token, once. */
    private Answer accessToken(Map<String, String> oauth, Map<String, String> params) {
        RequestToken t = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
        if (t == null || t.userId == null) {
            throw new TwitterException(401, 89, "Invalid / expired Token");
        }
        String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
        if (!t.verifier.equals(verifier)) {
            throw new TwitterException(401, 32, "Error processing your OAuth request: Invalid oauth_verifier parameter");
        }
        requestTokens.remove(t.token);
        AccessToken a = issueAccessToken(t.userId);
        return form("oauth_token=" + a.token + "&oauth_token_secret=" + a.secret + "&user_id=" + a.userId
                + "&screen_name=" + accounts.get(a.userId).screenName);
    }

    private Account caller(Map<String, String> oauth) {
        String token = oauth.get("oauth_token");
        if (token == null) {
            throw new TwitterException(400, 215, "Bad Authentication data");
        }
        AccessToken t = accessTokens.get(token);
        if (t == null || !accounts.containsKey(t.userId)) {
            throw new TwitterException(401, 89, "Invalid or expired token");
        }
        return accounts.get(t.userId);
    }

    private Account find(Map<String, String> params) {
        String id = params.get("user_id");
        String screenName = params.get("screen_name");
        for (Account a : accounts.values()) {
            if ((id != null && id.equals(String.valueOf(a.id))) || (screenName != null && screenName.equalsIgnoreCase(a.screenName))) {
                return a;
            }
        }
        throw new TwitterException(404, 50, "User not found.");
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JsonObject user(Account a, String base) {
        int followers = 0;
        for (Account other : accounts.values()) {
            followers += other.following.contains(a.id) ? 1 : 0;
        }
        return Json.obj("id", a.id, "id_str", String.valueOf(a.id), "name", a.name, "screen_name", a.screenName,
                "created_at", date(a.createdOn), "followers_count", followers, "friends_count", a.following.size(),
                "statuses_count", a.statuses.size(), "protected", false, "lang", "en",
                "profile_image_url", base + "1/users/profile_image?screen_name=" + a.screenName + "&size=normal");
    }

    /** A new status; empty, over 140 characters or the same as the latest one is refused. */
    private JsonObject update(Account me, String text, String base) {
        if (text == null || text.trim().isEmpty()) {
            throw new TwitterException(403, 170, "Missing required parameter: status");
        }
        if (text.codePointCount(0, text.length()) > 140) {
            throw new TwitterException(403, 186, "Status is over 140 characters.");
        }
        if (!me.statuses.isEmpty() && me.statuses.get(me.statuses.size() - 1).text.equals(text)) {
            throw new TwitterException(403, 187, "Status is a duplicate.");
        }
        Status s = new Status(nextStatusId++, me.id, text);
        me.statuses.add(s);
        JsonObject entities = Json.obj("hashtags", new JsonArray(), "urls", new JsonArray(), "user_mentions", new JsonArray());
        return Json.obj("id", s.id, "id_str", String.valueOf(s.id), "text", s.text, "created_at", date(s.createdOn),
                "source", "web", "truncated", false, "favorited", false, "retweet_count", 0,
                "entities", entities, "user", user(me, base));
    }

    /** Pages of 5000 ids; cursor -1 is the first page, a cursor 0 means there is none. */
    private JsonObject friendIds(Account of, String cursor) {
        long offset;
        try {
            offset = cursor == null || cursor.equals("-1") ? 0 : Long.parseLong(cursor);
        } catch (NumberFormatException e) {
            throw new TwitterException(400, 44, "cursor parameter is invalid");
        }
        List<Long> all = new ArrayList<Long>(of.following);
        List<Long> page = all.subList((int) Math.min(offset, all.size()), (int) Math.min(offset + IDS_PAGE, all.size()));
        long next = offset + IDS_PAGE < all.size() ? offset + IDS_PAGE : 0;
        long previous = offset == 0 ? 0 : offset > IDS_PAGE ? offset - IDS_PAGE : -1;
        return Json.obj("ids", Json.arr(page), "next_cursor", next, "next_cursor_str", String.valueOf(next),
                "previous_cursor", previous, "previous_cursor_str", String.valueOf(previous));
    }

    /** For each known account asked for (at most 100): whether the caller follows it and it follows the caller. */
    private JsonArray lookup(Account me, Map<String, String> params) {
        List<String> asked = new ArrayList<String>();
        for (String key : new String[] {"user_id", "screen_name"}) {
            if (params.get(key) != null && !params.get(key).isEmpty()) {
                for (String v : params.get(key).split(",")) {
                    asked.add(v.trim().toLowerCase());
                }
            }
        }
        if (asked.size() > 100) {
            throw new TwitterException(403, 195, "Too many terms specified in query.");
        }
        JsonArray result = new JsonArray();
        for (Account a : accounts.values()) {
            if (asked.contains(String.valueOf(a.id)) || asked.contains(a.screenName.toLowerCase())) {
                List<String> connections = new ArrayList<String>();
                if (me.following.contains(a.id)) {
                    connections.add("following");
                }
                if (a.following.contains(me.id)) {
                    connections.add("followed_by");
                }
                if (connections.isEmpty()) {
                    connections.add("none");
                }
                result.add(Json.obj("name", a.name, "screen_name", a.screenName, "id", a.id, "id_str", String.valueOf(a.id),
                        "connections", connections));
            }
        }
        return result;
    }

    /** The v1 profile picture of a screen name: mini 24 px, normal 48, bigger 73, original 128. */
    private Answer profileImage(String screenName, String size) {
        Account a = null;
        for (Account x : accounts.values()) {
            if (x.screenName.equalsIgnoreCase(String.valueOf(screenName))) {
                a = x;
            }
        }
        if (a == null) {
            throw new TwitterException(404, 50, "User not found.");
        }
        int px = "mini".equals(size) ? 24 : "bigger".equals(size) ? 73 : "original".equals(size) ? 128 : 48;
        return Answer.bytes(200, "image/png", OutsideServices.png(px, (int) (a.id * 2654435761L) & 0xffffff));
    }
}
