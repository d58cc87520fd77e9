package com.velvano.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.velvano.stub.ApiServer.ApiException;
import com.velvano.stub.ApiServer.Call;
import com.velvano.stub.ApiServer.Reply;
import com.velvano.stub.Store.RequestRec;
import com.velvano.stub.Store.SubscriptionRec;
import com.velvano.stub.Store.UserRec;

/** API stand-in routes: users and pictures, subscriptions, connections and friend requests, social suggestions. */
final class PeopleRoutes {

    private PeopleRoutes() {
    }

    static void register(ApiServer s) {
        s.route("GET", "/user/me/", true, c -> Reply.ok("user", c.views().user(c.me)));
        s.route("GET", "/user/suggested/", true, c -> {
            List<UserRec> list = new ArrayList<UserRec>();
            for (UserRec u : c.store.users.values()) {
                if (u.registered && u.id != c.me.id && !c.store.subscribed(c.me.id, u.id)) {
                    list.add(u);
                }
            }
            // people the member knows come first, then the most followed, then the newest
            final Store st = c.store;
            final UserRec me = c.me;
            Collections.sort(list, Comparator.comparing((UserRec u) -> !(st.matchedOnFacebook(me, u)
                    || st.matchedOnTwitter(me, u) || st.matchedOnAddressBook(me, u)))
                    .thenComparing(u -> -st.subscribersOf(u.id).size())
                    .thenComparing(u -> -u.createdOn));
            Views v = c.views();
            return Reply.ok("pagedSuggestedUsers", Views.page(list, c.number("startIndex", 0), c.number("pageSize", 30), false, v::user));
        });
        s.route("POST", "/user/search/", true, c -> {
            String q = c.required("searchQuery").toLowerCase(Locale.ROOT);
            List<UserRec> list = new ArrayList<UserRec>();
            for (UserRec u : c.store.users.values()) {
                String text = (u.userName + " " + u.firstName + " " + u.lastName + " " + u.displayName()).toLowerCase(Locale.ROOT);
                if (u.registered && u.id != c.me.id && text.contains(q)) {
                    list.add(u);
                }
            }
            Views v = c.views();
            return Reply.ok("pagedUsers", Views.page(list, c.number("startIndex", 0), c.number("pageSize", 30), false, v::user));
        });
        s.route("GET", "/user/{user}/", true, c -> Reply.ok("user", c.views().user(user(c, 1))));
        s.route("GET", "/user/{id}/picture/", false, c -> {
            UserRec u = user(c, 1);
            if (u.picture == null) {
                throw new ApiException(404, "UNKNOWN", "No picture");
            }
            String location = c.server.root() + "/files/pictures/" + u.id;
            return Reply.redirect(location);
        });

        // subscriptions (following)
        s.route("GET", "/user/{id}/subscriptions/", true, c -> {
            Views v = c.views();
            return Reply.ok("pagedSubscriptions", Views.page(subscriptions(c, user(c, 1).id, true),
                    c.number("startIndex", 0), c.number("pageSize", 30), false, v::subscription));
        });
        s.route("GET", "/user/{id}/subscriptions/user-names/", true, c -> {
            List<String> names = new ArrayList<String>();
            for (UserRec u : c.store.subscriptionsOf(user(c, 1).id)) {
                names.add(u.userName);
            }
            return Reply.ok("subscriptionsUserNames", names);
        });
        s.route("GET", "/user/{id}/subscriptions/all/", true, c -> {
            Views v = c.views();
            List<Object> all = new ArrayList<Object>();
            for (SubscriptionRec sub : subscriptions(c, user(c, 1).id, true)) {
                all.add(v.subscription(sub));
            }
            return Reply.ok("subscriptions", all);
        });
        s.route("GET", "/user/{id}/subscribers/", true, c -> {
            Views v = c.views();
            return Reply.ok("pagedSubscribers", Views.page(subscriptions(c, user(c, 1).id, false),
                    c.number("startIndex", 0), c.number("pageSize", 30), false, v::subscription));
        });
        s.route("POST", "/user/{id}/subscribe/", true, c -> {
            UserRec u = user(c, 1);
            if (u.id == c.me.id || !u.registered) {
                throw new ApiException(400, "INVALID_DATA", "You can't subscribe to this user.");
            }
            return Reply.ok("subscription", c.views().subscription(c.store.subscribe(c.me, u)));
        });
        s.route("POST", "/user/{id}/unsubscribe/", true, c -> {
            SubscriptionRec sub = c.store.subscription(c.me.id, user(c, 1).id);
            if (sub == null) {
                throw new ApiException(400, "INVALID_DATA", "You are not subscribed to this user.");
            }
            c.store.subscriptions.remove(sub);
            return Reply.ok("subscription", c.views().subscription(sub));
        });

        // connections (friends) and friend requests
        s.route("GET", "/user/me/connections/", true, c -> {
            Views v = c.views();
            List<Object> list = new ArrayList<Object>();
            for (UserRec u : c.store.users.values()) {
                if (c.store.connected(c.me.id, u.id)) {
                    list.add(v.contactConnection(u));
                }
            }
            return Reply.ok(c.skinny() ? "skinnyConnections" : "connections", list);
        });
        s.route("GET", "/user/me/social-connections/", true, c -> {
            Views v = c.views();
            List<Object> list = new ArrayList<Object>();
            for (UserRec u : c.store.users.values()) {
                if (u.registered && u.id != c.me.id && !c.store.connected(c.me.id, u.id)
                        && (c.store.matchedOnFacebook(c.me, u) || c.store.matchedOnTwitter(c.me, u)
                        || c.store.matchedOnAddressBook(c.me, u))) {
                    list.add(v.socialConnection(u));
                }
            }
            return Reply.ok(c.skinny() ? "skinnySocialConnections" : "socialConnections", list);
        });
        s.route("GET", "/user/me/connection-requests/", true, c -> {
            List<RequestRec> pending = new ArrayList<RequestRec>();
            for (RequestRec r : c.store.requests) {
                if (r.targetId == c.me.id && r.status.equals("PENDING")) {
                    pending.add(0, r);
                }
            }
            Views v = c.views();
            return Reply.ok("pagedConnectionRequests", Views.page(pending, c.number("startIndex", 0), c.number("pageSize", 30), false, v::request));
        });
        s.route("POST", "/user/{id}/connect/", true, PeopleRoutes::connect);
        s.route("POST", "/user/me/connection-requests/{requesterId}/approve/", true, c -> {
            RequestRec r = pending(c);
            c.store.approve(r);
            return Reply.ok("connectionRequest", c.views().request(r));
        });
        s.route("POST", "/user/me/connection-requests/{requesterId}/deny/", true, c -> {
            RequestRec r = pending(c);
            r.status = "DENIED";
            return Reply.ok("connectionRequest", c.views().request(r));
        });
        s.route("POST", "/user/me/connections/{id}/delete/", true, c -> {
            UserRec u = user(c, 1);
            if (!c.store.connections.remove(Store.pair(c.me.id, u.id))) {
                throw new ApiException(400, "NOT_CONNECTED_TO_USER", "You are not friends with this user.");
            }
            return Reply.ok("user", c.views().user(u));
        });
    }

    /**
     * A friend request. A PRIVATE user takes requests only from someone who gives their phone number or email;
     * a request that crosses one from the target connects both at once.
     */
    private static Reply connect(Call c) {
        UserRec target = user(c, 1);
        if (target.id == c.me.id || !target.registered) {
            throw new ApiException(400, "INVALID_DATA", "You can't send this user a friend request.");
        } else if (c.store.connected(c.me.id, target.id)) {
            throw new ApiException(400, "INVALID_DATA", "You are already friends with this user.");
        }
        RequestRec theirs = c.store.pendingRequest(target.id, c.me.id);
        if (theirs != null) {
            c.store.approve(theirs);
            return Reply.ok("connectionRequest", c.views().request(theirs));
        }
        RequestRec r = c.store.pendingRequest(c.me.id, target.id);
        if (r == null) {
            if (target.connectionRequestMode.equals("PRIVATE")) {
                String phone = Store.digits(c.param("phoneNumber"));
                String email = Store.email(c.param("emailAddress"));
                if (!((phone != null && phone.equals(target.phone)) || (email != null && email.equals(target.email)))) {
                    throw new ApiException(400, "INVALID_DATA", "The email or phone number you entered is not this user's.");
                }
            }
            r = c.store.addRequest(c.me, target);
        }
        return Reply.ok("connectionRequest", c.views().request(r));
    }

    private static RequestRec pending(Call c) {
        RequestRec r = c.store.pendingRequest(c.pathId(1), c.me.id);
        if (r == null) {
            throw new ApiException(404, "INVALID_DATA", "There is no friend request from this user.");
        }
        return r;
    }

    /** The subscriptions of a user (following) or to a user (subscribers), newest first. */
    private static List<SubscriptionRec> subscriptions(Call c, long userId, boolean following) {
        List<SubscriptionRec> list = new ArrayList<SubscriptionRec>();
        for (SubscriptionRec sub : c.store.subscriptions) {
            if ((following ? sub.subscriberId : sub.userId) == userId) {
                list.add(0, sub);
            }
        }
        return list;
    }

    /** The user named by path group n: "me", an id, or a user name. */
    static UserRec user(Call c, int n) {
        String key = c.path(n);
        UserRec u = key.equals("me") ? c.me
                : key.matches("-?\\d+") ? c.store.users.get(Long.parseLong(key)) : c.store.userByName(key);
        if (u == null) {
            throw new ApiException(404, "ACCOUNT_DOES_NOT_EXIST", "There is no user " + key + ".");
        }
        return u;
    }
}
