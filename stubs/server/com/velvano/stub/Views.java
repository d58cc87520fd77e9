package com.velvano.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.velvano.stub.Store.ActivityRec;
import com.velvano.stub.Store.GroupRec;
import com.velvano.stub.Store.MessageRec;
import com.velvano.stub.Store.RequestRec;
import com.velvano.stub.Store.SubscriptionRec;
import com.velvano.stub.Store.UserRec;

/**
 * The API stand-in's JSON shapes, named as the app's entity fields, as seen by one viewer (the session user).
 * Dates are epoch milliseconds. With skinny set (the v1.1.0 Accept value) nested users and groups take their
 * Skinny* form and message discriminators their "S" form.
 */
class Views {

    final Store store;
    final UserRec viewer;
    final String root;
    final boolean skinny;

    Views(Store store, UserRec viewer, String root, boolean skinny) {
        this.store = store;
        this.viewer = viewer;
        this.root = root;
        this.skinny = skinny;
    }

    // ---------------------------------------------------------------- users

    /** The full User, with the viewer's connection and subscription status; contact data for self and friends. */
    JsonObject user(UserRec u) {
        boolean self = viewer != null && viewer.id == u.id;
        JsonObject o = Json.obj("id", u.id, "firstName", u.firstName, "middleName", u.middleName, "lastName", u.lastName,
                "userName", u.userName, "biography", u.biography, "dateOfBirth", u.dateOfBirth,
                "facebookId", u.facebookId != null ? u.facebookId : -1L,
                "twitterId", u.twitterId != null ? u.twitterId : -1L, "twitterScreenName", u.twitterScreenName,
                "statistics", statistics(u),
                "subscriptionStatus", viewer != null && store.subscribed(viewer.id, u.id) ? "SUBSCRIBED" : "NOT_SUBSCRIBED",
                "connectionRequestMode", u.connectionRequestMode,
                "connectionStatus", store.connectionStatus(viewer, u),
                "completedOnboarding", u.completedOnboarding, "facebookSharingEnabled", u.facebookSharingEnabled,
                "twitterSharingEnabled", u.twitterSharingEnabled, "registered", u.registered, "verified", u.verified);
        if (self || (viewer != null && store.connected(viewer.id, u.id))) {
            if (u.phone != null) {
                o.add("phoneNumber", phone(u.phone));
            }
            if (u.email != null) {
                o.add("email", Json.obj("address", u.email));
            }
        }
        if (self) {
            o.add("notificationSettings", notificationSettings(u));
        }
        if (u.picture != null) {
            o.addProperty("pictureFileUrl", root + "/api/user/" + u.id + "/picture/");
            o.addProperty("pictureCDNUrl", root + "/files/pictures/" + u.id);
        }
        return o;
    }

    /** SkinnyUser: id, names and whether the person has an account. */
    JsonObject skinnyUser(UserRec u) {
        return Json.obj("id", u.id, "firstName", u.firstName, "lastName", u.lastName, "userName", u.userName,
                "registered", u.registered);
    }

    /** A user inside another object: skinny or full by the request's Accept. */
    JsonObject nested(UserRec u) {
        return skinny ? skinnyUser(u) : user(u);
    }

    JsonObject statistics(UserRec u) {
        long likes = 0, posts = 0;
        for (MessageRec m : store.messages.values()) {
            if (m.isWorld() && !m.deleted) {
                likes += m.likes.containsKey(u.id) ? 1 : 0;
                posts += m.senderId == u.id ? 1 : 0;
            }
        }
        return Json.obj("numberOfLikes", likes, "numberOfSubscribers", store.subscribersOf(u.id).size(),
                "numberOfSubscriptions", store.subscriptionsOf(u.id).size(), "numberOfWorldMessages", posts);
    }

    /** PhoneNumber from its digits. */
    static JsonObject phone(String digits) {
        String formatted = digits.length() >= 7
                ? String.format("(%s) %s-%s", digits.substring(0, 3), digits.substring(3, 6), digits.substring(6))
                : digits;
        return Json.obj("phoneNumber", digits, "unformatted", digits, "formatted", formatted, "fullNumber", digits,
                "label", "", "verified", false, "primary", true);
    }

    static JsonArray notificationSettings(UserRec u) {
        JsonArray a = new JsonArray();
        int i = 0;
        for (String type : Store.NOTIFICATION_TYPES) {
            a.add(Json.obj("id", u.id * 10 + i++, "type", type, "enabled", u.notificationSettings.get(type)));
        }
        return a;
    }

    JsonObject contactConnection(UserRec u) {
        JsonObject o = Json.obj("id", u.id, "contact", skinny ? skinnyUser(u) : user(u));
        o.addProperty("matchedOnTwitter", store.matchedOnTwitter(viewer, u));
        o.addProperty("matchedOnFacebook", store.matchedOnFacebook(viewer, u));
        o.addProperty("matchedOnAddressBook", store.matchedOnAddressBook(viewer, u));
        return o;
    }

    /** SocialConnection: the contact always carries connectionStatus and connectionRequestMode. */
    JsonObject socialConnection(UserRec u) {
        JsonObject o = contactConnection(u);
        JsonObject contact = o.getAsJsonObject("contact");
        contact.addProperty("connectionStatus", store.connectionStatus(viewer, u));
        contact.addProperty("connectionRequestMode", u.connectionRequestMode);
        return o;
    }

    JsonObject request(RequestRec r) {
        return Json.obj("id", r.id, "user", user(store.users.get(r.requesterId)), "createdOn", r.createdOn);
    }

    JsonObject subscription(SubscriptionRec s) {
        return Json.obj("id", s.id, "user", user(store.users.get(s.userId)),
                "subscriber", user(store.users.get(s.subscriberId)), "createdOn", s.createdOn);
    }

    JsonObject activity(ActivityRec a) {
        MessageRec target = a.messageId != null ? store.messages.get(a.messageId) : null;
        return Json.obj("id", a.id, "actor", user(store.users.get(a.actorId)), "notificationType", a.type,
                "messageTarget", target != null && !target.deleted ? world(target, true) : null,
                "createdOn", a.createdOn);
    }

    // ---------------------------------------------------------------- groups

    JsonObject group(GroupRec g) {
        List<JsonElement> members = new ArrayList<JsonElement>();
        for (long id : g.members) {
            members.add(user(store.users.get(id)));
        }
        return Json.obj("id", g.id, "name", g.name, "owner", user(store.users.get(g.ownerId)), "members", members,
                "memberCount", g.members.size(), "isPublic", g.isPublic, "closed", g.closed, "createdOn", g.createdOn,
                "notificationSetting", viewer == null || !Boolean.FALSE.equals(viewer.groupNotifications.get(g.id)));
    }

    JsonObject skinnyGroup(GroupRec g) {
        return Json.obj("id", g.id, "name", g.name, "closed", g.closed, "memberIds", new ArrayList<Long>(g.members));
    }

    // ---------------------------------------------------------------- messages

    /** Any message, in the shape of its kind. */
    JsonObject message(MessageRec m) {
        if (m.isWorld()) {
            return world(m, true);
        }
        UserRec sender = store.users.get(m.senderId);
        Object recipient;
        if (m.isGroup()) {
            GroupRec g = store.groups.get(m.groupId);
            recipient = skinny ? Json.obj("id", g.id, "name", g.name, "owner", skinnyUser(store.users.get(g.ownerId)),
                    "memberCount", g.members.size(), "isPublic", g.isPublic, "closed", g.closed) : group(g);
        } else {
            recipient = nested(store.users.get(m.recipientId));
        }
        JsonObject o = Json.obj("id", m.id, "discriminator", skinny ? "S" + m.kind : m.kind, "sender", nested(sender),
                "recipient", recipient, "createdOn", m.createdOn, "isError", false);
        if (m.sound != null) {
            o.addProperty("duration", m.duration);
            o.addProperty("hasBeenListenedTo", viewer != null && viewer.id == m.senderId
                    ? !m.listenedBy.isEmpty() : viewer != null && m.listenedBy.contains(viewer.id));
        } else if (m.kind.equals("GAM")) {
            o.addProperty("activityMessage", m.text);
        } else {
            o.addProperty("text", m.text);
        }
        return o;
    }

    /** A WorldMessage; it carries no recipient. The parent is given one level deep. */
    JsonObject world(MessageRec m, boolean withParent) {
        MessageRec parent = m.parentId != null ? store.messages.get(m.parentId) : null;
        long replies = 0;
        boolean repliedToByParentSender = false;
        for (MessageRec r : store.messages.values()) {
            if (r.parentId != null && r.parentId == m.id && !r.deleted) {
                replies++;
                repliedToByParentSender |= parent != null && r.senderId == parent.senderId;
            }
        }
        return Json.obj("id", m.id, "discriminator", "WM", "sender", nested(store.users.get(m.senderId)),
                "createdOn", m.createdOn, "isError", false, "snippet", m.text, "likeCount", m.likes.size(),
                "replyCount", replies,
                "parent", withParent && parent != null && !parent.deleted ? world(parent, false) : null,
                "liked", viewer != null && m.likes.containsKey(viewer.id), "reply", m.parentId != null,
                "repliedToByParentSender", repliedToByParentSender,
                "hasBeenListenedTo", viewer != null && m.listenedBy.contains(viewer.id), "duration", m.duration);
    }

    // ---------------------------------------------------------------- conversations ("u:<userId>" or "g:<groupId>")

    /** The full Conversation (OneToOneConversation DMC, or a group one GC) with its latest message. */
    JsonObject conversation(String key) {
        List<MessageRec> msgs = store.conversationMessages(viewer, key);
        List<JsonElement> last = new ArrayList<JsonElement>();
        if (!msgs.isEmpty()) {
            last.add(message(msgs.get(msgs.size() - 1)));
        }
        JsonObject o = Json.obj("id", store.conversationId(key(key)), "newMessageCount", store.newMessageCount(viewer, key),
                "sender", user(viewer), "mostRecentActivityDate", store.mostRecentActivity(viewer, key), "messages", last);
        if (key.startsWith("u:")) {
            UserRec other = store.users.get(Long.parseLong(key.substring(2)));
            o.addProperty("discriminator", "DMC");
            o.addProperty("name", other.displayName());
            o.add("recipient", user(other));
            if (other.picture != null) {
                o.addProperty("conversationPictureUrl", root + "/api/user/" + other.id + "/picture/");
            }
        } else {
            GroupRec g = store.groups.get(Long.parseLong(key.substring(2)));
            o.addProperty("discriminator", "GC");
            o.addProperty("name", g.name);
            o.add("recipient", group(g));
        }
        return o;
    }

    /** SkinnyConversation: discriminator, name, SkinnyUser or SkinnyGroup, counts and the epoch-ms date. */
    JsonObject skinnyConversation(String key) {
        boolean oneToOne = key.startsWith("u:");
        long id = Long.parseLong(key.substring(2));
        return Json.obj("id", store.conversationId(key(key)), "discriminator", oneToOne ? "DMC" : "GC",
                "name", oneToOne ? store.users.get(id).displayName() : store.groups.get(id).name,
                "recipient", oneToOne ? skinnyUser(store.users.get(id)) : skinnyGroup(store.groups.get(id)),
                "newMessageCount", store.newMessageCount(viewer, key),
                "mostRecentActivityDate", store.mostRecentActivity(viewer, key));
    }

    /** The viewer-independent key of a conversation, for its id. */
    private String key(String key) {
        return key.startsWith("u:") ? "u:" + Store.pair(viewer.id, Long.parseLong(key.substring(2))) : key;
    }

    // ---------------------------------------------------------------- pages

    /** {"results", "cursor"} with the Long cursor (nextIndex 0 at the end) or the String one (null at the end). */
    static <T> JsonObject page(List<T> all, long start, long size, boolean stringCursor, Function<T, JsonElement> view) {
        List<JsonElement> results = new ArrayList<JsonElement>();
        for (long i = Math.max(start, 0); i < all.size() && i < start + size; i++) {
            results.add(view.apply(all.get((int) i)));
        }
        boolean more = start + size < all.size();
        JsonObject cursor = stringCursor
                ? Json.obj("currentIndex", String.valueOf(start), "nextIndex", more ? String.valueOf(start + size) : null,
                        "estimatedNumberOfResults", all.size())
                : Json.obj("currentIndex", start, "nextIndex", more ? start + size : 0L, "estimatedNumberOfResults", all.size());
        return Json.obj("results", results, "cursor", cursor);
    }

    /** A newest-first page of messages dated within [startDate, endDate]; nextIndex is the next endDate, 0 at the end. */
    JsonObject datePage(List<MessageRec> newestFirst, long startDate, long endDate, long start, long size) {
        List<MessageRec> inRange = new ArrayList<MessageRec>();
        for (MessageRec m : newestFirst) {
            if (m.createdOn >= startDate && m.createdOn <= endDate) {
                inRange.add(m);
            }
        }
        List<JsonElement> results = new ArrayList<JsonElement>();
        long oldest = 0;
        for (long i = Math.max(start, 0); i < inRange.size() && i < start + size; i++) {
            results.add(world(inRange.get((int) i), true));
            oldest = inRange.get((int) i).createdOn;
        }
        boolean more = start + size < inRange.size();
        return Json.obj("results", results, "cursor", Json.obj("currentIndex", endDate, "nextIndex", more ? oldest - 1 : 0L,
                "estimatedNumberOfResults", inRange.size()));
    }

    /** A conversation page: startIndex 0 is the newest page, each page in chronological order. */
    JsonObject conversationPage(List<MessageRec> chronological, long start, long size) {
        List<MessageRec> newestFirst = new ArrayList<MessageRec>(chronological);
        Collections.reverse(newestFirst);
        JsonObject page = page(newestFirst, start, size, false, this::message);
        JsonArray results = page.getAsJsonArray("results");
        JsonArray ordered = new JsonArray();
        for (int i = results.size() - 1; i >= 0; i--) {
            ordered.add(results.get(i));
        }
        page.add("results", ordered);
        return page;
    }
}
