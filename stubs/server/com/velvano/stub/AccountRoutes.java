package com.velvano.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.velvano.stub.ApiServer.ApiException;
import com.velvano.stub.ApiServer.Call;
import com.velvano.stub.ApiServer.Part;
import com.velvano.stub.ApiServer.Reply;
import com.velvano.stub.Store.ActivityRec;
import com.velvano.stub.Store.UserRec;

/** API stand-in routes: init, sign-in, sign-up, sign-out, account settings, push, recent activity, matching. */
final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(ApiServer s) {
        s.route("GET", "/init/android/", false, AccountRoutes::init);

        s.route("POST", "/account/signin/with-facebook/", false, AccountRoutes::signInWithFacebook);
        s.route("POST", "/account/signin/", false, AccountRoutes::signInWithFacebook);
        s.route("POST", "/account/signin/with-twitter/", false, c -> {
            UserRec u = c.store.byTwitterId(longField(c, "twitterId"));
            if (u == null || !u.registered) {
                throw new ApiException(404, "ACCOUNT_DOES_NOT_EXIST", "There is no account for this Twitter user.");
            }
            u.twitterOAuthToken = c.required("twitterOAuthToken");
            u.twitterOAuthTokenSecret = c.required("twitterOAuthTokenSecret");
            return signedIn(c, u);
        });
        s.route("POST", "/account/signin/with-email-or-username/", false, c -> {
            String name = c.required("userNameOrEmail");
            UserRec u = c.store.userByName(name) != null ? c.store.userByName(name) : c.store.byEmail(name);
            if (u == null || !u.registered) {
                throw new ApiException(404, "ACCOUNT_DOES_NOT_EXIST", "There is no account with that user name or email.");
            } else if (u.password == null) {
                throw u.facebookId != null
                        ? new ApiException(401, "NO_PASSWORD_CREATED_WITH_FACEBOOK", "This account signs in with Facebook.")
                        : new ApiException(401, "NO_PASSWORD_CREATED_WITH_TWITTER", "This account signs in with Twitter.");
            } else if (!u.password.equals(c.param("password"))) {
                throw new ApiException(401, "INVALID_CREDENTIALS", "Wrong password.");
            }
            return signedIn(c, u);
        });

        s.route("POST", "/account/create/with-facebook/", false, c -> signedIn(c, createAccount(c, "facebook")));
        s.route("POST", "/account/create/", false, c -> signedIn(c, createAccount(c, "facebook")));
        s.route("POST", "/account/create/with-twitter/", false, c -> signedIn(c, createAccount(c, "twitter")));
        s.route("POST", "/account/create/with-email/", false, c -> signedIn(c, createAccount(c, "email")));

        s.route("POST", "/account/signout/", false, c -> {
            String token = c.cookie("TVSESSIONID");
            if (token != null) {
                c.store.signOut(token);
            }
            return Reply.json(200, Json.obj("user", c.me != null ? c.views().user(c.me) : null))
                    .header("Set-Cookie", "TVSESSIONID=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        });

        s.route("POST", "/account/update/", true, c -> {
            UserRec me = c.me;
            String userName = c.param("userName") != null ? c.param("userName").trim() : me.userName;
            checkUserName(c, userName, me);
            String email = c.param("email") != null ? checkEmail(c, c.param("email"), me) : me.email;
            String phone = c.param("phoneNumber") != null ? checkPhone(c, c.param("phoneNumber"), me) : me.phone;
            me.userName = userName;
            me.email = email;
            me.phone = phone;
            if (c.param("firstName") != null) {
                me.firstName = c.param("firstName").trim();
            }
            if (c.param("lastName") != null) {
                me.lastName = c.param("lastName").trim();
            }
            if (c.param("biography") != null) {
                me.biography = c.param("biography");
            }
            setPicture(c, me);
            return Reply.ok("user", c.views().user(me));
        });
        s.route("POST", "/account/connection-request-mode/", true, c -> {
            String mode = c.required("mode");
            if (!mode.equals("PUBLIC") && !mode.equals("PRIVATE")) {
                throw new ApiException(400, "INVALID_DATA", "mode is PUBLIC or PRIVATE");
            }
            c.me.connectionRequestMode = mode;
            return Reply.ok("connectionRequestMode", mode);
        });
        s.route("GET", "/account/notification-settings/", true,
                c -> Reply.ok("userNotificationSettings", Views.notificationSettings(c.me)));
        s.route("POST", "/account/notification-settings/", true, c -> {
            String[] fields = {"connectionRequestsEnabled", "newMessageEnabled", "newSubscribersEnabled",
                    "newLikesEnabled", "repliesEnabled", "mentionsEnabled", "worldMessageFromBlokeEnabled"};
            for (int i = 0; i < fields.length; i++) {
                if (c.param(fields[i]) != null) {
                    c.me.notificationSettings.put(Store.NOTIFICATION_TYPES[i], c.flag(fields[i]));
                }
            }
            return Reply.ok("userNotificationSettings", Views.notificationSettings(c.me));
        });

        s.route("POST", "/account/social-accounts/facebook/connect/", true, c -> {
            long id = longField(c, "facebookid");
            UserRec owner = c.store.byFacebookId(id);
            if (owner != null && owner.id != c.me.id && owner.registered) {
                throw new ApiException(400, "FACEBOOK_ID_TAKEN", "This Facebook account is linked to another user.");
            }
            c.me.facebookId = id;
            c.me.facebookAccessToken = c.required("fbaccesstoken");
            c.me.facebookSharingEnabled = true;
            return Reply.ok("user", c.views().user(c.me));
        });
        s.route("POST", "/account/social-accounts/twitter/connect/", true, c -> {
            long id = longField(c, "twitterId");
            UserRec owner = c.store.byTwitterId(id);
            if (owner != null && owner.id != c.me.id && owner.registered) {
                throw new ApiException(400, "TWITTER_ID_TAKEN", "This Twitter account is linked to another user.");
            }
            c.me.twitterId = id;
            c.me.twitterOAuthToken = c.required("twitterOAuthToken");
            c.me.twitterOAuthTokenSecret = c.required("twitterOAuthTokenSecret");
            c.me.twitterSharingEnabled = true;
            return Reply.ok("user", c.views().user(c.me));
        });
        s.route("GET", "/account/social-accounts/facebook/sharing-enabled/", true,
                c -> Reply.ok("facebookSharingEnabled", c.me.facebookSharingEnabled));
        s.route("POST", "/account/social-accounts/facebook/sharing-enabled/", true, c -> {
            c.me.facebookSharingEnabled = Boolean.parseBoolean(c.required("facebookSharingEnabled"));
            return Reply.ok("user", c.views().user(c.me));
        });
        s.route("GET", "/account/social-accounts/twitter/sharing-enabled/", true,
                c -> Reply.ok("twitterSharingEnabled", c.me.twitterSharingEnabled));
        s.route("POST", "/account/social-accounts/twitter/sharing-enabled/", true, c -> {
            c.me.twitterSharingEnabled = Boolean.parseBoolean(c.required("twitterSharingEnabled"));
            return Reply.ok("user", c.views().user(c.me));
        });

        s.route("POST", "/notifications/gcm/register/", true, AccountRoutes::registerPush);
        s.route("POST", "/notifications/c2dm/register/", true, AccountRoutes::registerPush);

        s.route("GET", "/account/recent-activity/", true, c -> {
            long start = c.number("startIndex", 0);
            List<ActivityRec> mine = c.store.activitiesOf(c.me.id);
            if (start == 0) {
                c.me.activitySeenAt = c.store.now();
            }
            Views v = c.views();
            return Reply.ok("pagedRecentActivities", Views.page(mine, start, c.number("pageSize", 30), false, v::activity));
        });
        s.route("GET", "/account/recent-activity/anything-new/", true, c -> {
            boolean news = false;
            for (ActivityRec a : c.store.activitiesOf(c.me.id)) {
                news |= a.createdOn > c.me.activitySeenAt;
            }
            return Reply.ok("iCanHasNewActivity", news);
        });

        s.route("POST", "/account/facebook-friends/match/", true, c -> {
            c.me.facebookFriends.clear();
            for (JsonElement f : c.jsonField("facebookFriends").getAsJsonArray("facebookFriends")) {
                c.me.facebookFriends.add(f.getAsJsonObject().get("id").getAsLong());
            }
            List<UserRec> found = new ArrayList<UserRec>();
            for (UserRec u : c.store.users.values()) {
                if (u.id != c.me.id && u.registered && c.store.matchedOnFacebook(c.me, u)) {
                    found.add(u);
                }
            }
            return Reply.ok("users", users(c, found));
        });
        s.route("POST", "/account/twitter-friends/match/", true, c -> {
            c.me.twitterFriends.clear();
            for (JsonElement f : c.jsonField("twitterFriends").getAsJsonArray("twitterFriends")) {
                c.me.twitterFriends.add(f.getAsJsonObject().get("id").getAsLong());
            }
            List<UserRec> found = new ArrayList<UserRec>();
            for (UserRec u : c.store.users.values()) {
                if (u.id != c.me.id && u.registered && c.store.matchedOnTwitter(c.me, u)) {
                    found.add(u);
                }
            }
            return Reply.ok("users", users(c, found));
        });
        s.route("POST", "/account/find-facebook-friends/", true, c -> {
            List<UserRec> found = new ArrayList<UserRec>();
            for (String id : c.required("facebookIds").split(",")) {
                UserRec u = id.trim().matches("\\d+") ? c.store.byFacebookId(Long.parseLong(id.trim())) : null;
                if (u != null && u.registered && !found.contains(u)) {
                    found.add(u);
                }
            }
            return Reply.ok("users", users(c, found));
        });
        s.route("POST", "/account/contacts/match/lame/", true, AccountRoutes::matchAddressBook);

        // the debug screen's UTF-8 round trip
        s.route("GET", "/internal/utf8/", false, c -> Reply.json(200, Json.obj("name", c.store.utf8Name)));
        s.route("POST", "/internal/utf8/", false, AccountRoutes::utf8);
        s.route("POST", "/internal/utf8-multipart/", false, AccountRoutes::utf8);
    }

    private static Reply init(Call c) {
        Store st = c.store;
        if (st.maintenance) {
            throw new ApiException(503, "UNKNOWN", st.maintenanceMessage);
        }
        return Reply.ok("initialization", Json.obj("showVoluntaryUpgrade", st.showVoluntaryUpgrade,
                "minimumSupportedVersion", Json.obj("android", Json.obj("buildNumber", st.minimumBuild, "version", st.minimumVersion)),
                "voluntaryUpgradeMessage", st.voluntaryUpgradeMessage, "forcedUpgradeMessage", st.forcedUpgradeMessage,
                "currentVersion", Json.obj("android", Json.obj("buildNumber", st.currentBuild, "version", st.currentVersion)),
                "systemStatus", Json.obj("mode", "InOperation", "estimate", 0L)));
    }

    private static Reply signInWithFacebook(Call c) {
        UserRec u = c.store.byFacebookId(longField(c, "facebookid"));
        if (u == null || !u.registered) {
            throw new ApiException(404, "ACCOUNT_DOES_NOT_EXIST", "There is no account for this Facebook user.");
        }
        u.facebookAccessToken = c.required("fbaccesstoken");
        return signedIn(c, u);
    }

    /** Opens a session: the TVSESSIONID cookie (the only Set-Cookie) and the user. */
    private static Reply signedIn(Call c, UserRec u) {
        String token = c.store.signIn(u.id);
        return Reply.ok("user", new Views(c.store, u, c.server.root(), c.skinny()).user(u))
                .header("Set-Cookie", "TVSESSIONID=" + token + "; Path=/");
    }

    /**
     * Makes an account from the sign-up form. A person already known only by phone or email (invited before)
     * becomes this account, keeping the messages and groups they were given.
     */
    private static UserRec createAccount(Call c, String kind) {
        String userName = c.required("userName");
        checkUserName(c, userName, null);
        String email = checkEmail(c, c.param("email"), null);
        String phone = checkPhone(c, c.param("phoneNumber"), null);
        Long facebookId = null, twitterId = null;
        if (kind.equals("facebook")) {
            facebookId = longField(c, "facebookid");
            if (c.store.byFacebookId(facebookId) != null) {
                throw new ApiException(400, "FACEBOOK_ID_TAKEN", "This Facebook account already has an account of the app.");
            }
        } else if (kind.equals("twitter")) {
            twitterId = longField(c, "twitterId");
            if (c.store.byTwitterId(twitterId) != null) {
                throw new ApiException(400, "TWITTER_ID_TAKEN", "This Twitter account already has an account of the app.");
            }
        } else if (email == null) {
            throw new ApiException(400, "INVALID_EMAIL_ADDRESS", "An email address is needed.");
        }
        UserRec u = phone != null && c.store.byPhone(phone) != null ? c.store.byPhone(phone)
                : email != null && c.store.byEmail(email) != null ? c.store.byEmail(email) : c.store.newUser(true);
        u.registered = true;
        u.userName = userName;
        u.firstName = c.param("firstName");
        u.lastName = c.param("lastName");
        u.email = email;
        u.phone = phone;
        u.facebookId = facebookId;
        u.facebookAccessToken = c.param("fbaccesstoken");
        u.twitterId = twitterId;
        u.twitterOAuthToken = c.param("twitterOAuthToken");
        u.twitterOAuthTokenSecret = c.param("twitterOAuthTokenSecret");
        u.password = kind.equals("email") ? c.param("password") : null;
        if (c.param("birthday") != null && !c.param("birthday").isEmpty()) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                u.dateOfBirth = f.parse(c.param("birthday")).getTime();
            } catch (ParseException e) {
                throw new ApiException(400, "INVALID_DATA", "birthday is yyyy-MM-dd");
            }
        }
        setPicture(c, u);
        c.store.announceJoined(u);
        return u;
    }

    private static void checkUserName(Call c, String userName, UserRec me) {
        if (!userName.matches("[\\p{L}\\p{N}_.]+") || userName.matches("\\d+")
                || userName.matches("(?i)me|suggested|search")) {
            throw new ApiException(400, "INVALID_DATA", "User names are letters, digits, '_' and '.', not only digits.");
        }
        UserRec owner = c.store.userByName(userName);
        if (owner != null && owner != me) {
            throw new ApiException(400, "USERNAME_TAKEN", "The user name " + userName + " is taken.");
        }
    }

    /** The normalized email, or null for none; a registered account of someone else holding it is refused. */
    private static String checkEmail(Call c, String email, UserRec me) {
        String e = Store.email(email);
        if (e != null && !e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiException(400, "INVALID_EMAIL_ADDRESS", email + " is not an email address.");
        }
        UserRec owner = c.store.byEmail(e);
        if (owner != null && owner != me && owner.registered) {
            throw new ApiException(400, "EMAIL_TAKEN", "The email address " + e + " is taken.");
        }
        return e;
    }

    private static String checkPhone(Call c, String phone, UserRec me) {
        String p = Store.digits(phone);
        if (p != null && p.length() < 6) {
            throw new ApiException(400, "INVALID_DATA", phone + " is not a phone number.");
        }
        UserRec owner = c.store.byPhone(p);
        if (owner != null && owner != me && owner.registered) {
            throw new ApiException(400, "PHONE_NUMBER_TAKEN", "The phone number " + p + " is taken.");
        }
        return p;
    }

    private static void setPicture(Call c, UserRec u) {
        Part picture = c.files.get("pictureData");
        if (picture != null && picture.data.length > 0) {
            u.picture = picture.data;
            u.pictureType = picture.contentType.equals("application/octet-stream") ? "image/jpeg" : picture.contentType;
        }
    }

    static long longField(Call c, String name) {
        String v = c.required(name);
        if (!v.matches("-?\\d+")) {
            throw new ApiException(400, "INVALID_DATA", name + " is not a number");
        }
        return Long.parseLong(v);
    }

    static JsonArray users(Call c, List<UserRec> list) {
        Views v = c.views();
        JsonArray a = new JsonArray();
        for (UserRec u : list) {
            a.add(v.user(u));
        }
        return a;
    }

    private static Reply registerPush(Call c) {
        String id = c.required("registrationId");
        c.me.pushRegistrations.add(id);
        return Reply.ok("registrationId", id);
    }

    /**
     * Takes address-book contacts ({"addressBook":[Contact]}), keeps their numbers and emails for matching, and
     * answers the members among them (the caller too, whom the number look-ups tell apart) as a top-level array
     * of {"addressBookMatch":{"contact","user"}}.
     */
    private static Reply matchAddressBook(Call c) {
        JsonArray answer = new JsonArray();
        Views v = c.views();
        for (JsonElement e : c.jsonField("addressBook").getAsJsonArray("addressBook")) {
            JsonObject contact = e.getAsJsonObject();
            String phone = Store.digits(ChatRoutes.phoneOf(contact));
            String email = Store.email(ChatRoutes.emailOf(contact));
            if (phone != null) {
                c.me.addressBook.add(phone);
            }
            if (email != null) {
                c.me.addressBook.add(email);
            }
            UserRec u = phone != null ? c.store.byPhone(phone) : null;
            u = u == null && email != null ? c.store.byEmail(email) : u;
            if (u != null && u.registered) {
                answer.add(Json.obj("addressBookMatch", Json.obj("contact", contact, "user", v.user(u))));
            }
        }
        return Reply.json(200, answer);
    }

    private static Reply utf8(Call c) {
        String name = (c.param("firstName") != null ? c.param("firstName") : "") + " "
                + (c.param("lastName") != null ? c.param("lastName") : "");
        c.store.utf8Name = name.trim();
        return Reply.json(200, Json.obj("result", c.store.utf8Name, "name", c.store.utf8Name));
    }
}
